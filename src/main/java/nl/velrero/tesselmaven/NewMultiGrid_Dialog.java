/*
 * Collects the settings for a new multigrid pattern in a modal JavaFX dialog and encodes them as
 * one space-separated string. The constructor records the minor code in a static field. Exec then
 * builds the form and installs the result converter, so Exec must run before the dialog is shown.
 * The static fields carry the last accepted values into the next dialog as defaults. GetNofDirs
 * and CheckLengthGammas serve both the gamma button handler and the OK converter, so both see the
 * same direction count and the same gamma array.
 */
package nl.velrero.tesselmaven;

import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

import nl.velrero.subst.MultiGrid;

public class NewMultiGrid_Dialog extends Dialog<String>
{
    /**
     * Static, so these values outlive one dialog: the converter writes them only after all input
     * checks pass, and Exec reads them back as the initial field texts.
     */
    public static int mNofDirections = 5;
    public static double mCenterX = 0.5;
    public static double mCenterY = 0.5;
    /**
     * 1 when the last accepted dialog had the symmetry box checked, else 0; it is only read and
     * written when mMinor is 3003.
     */
    public static int mSymmetry = 0;
    /**
     * Set by each constructor call and read by GetNofDirs and Exec to choose which fields appear
     * and how the direction count is obtained.
     */
    public static int mMinor = 0;
    /**
     * One offset per direction; null means none chosen yet, and CheckLengthGammas then fills in
     * MultiGrid defaults. Because it is static, edits carry over into the next dialog.
     */
    public static double []maGammas = null;

    public NewMultiGrid_Dialog(int major, int minor)
    {
        mMinor = minor;
        String []ss = TsConfig.GetName(major, minor);
        setTitle(ss[0]);
        setHeaderText("Enter parameters.");
    }

    /**
     * Created with the dialog but added to the grid only when mMinor is neither 0 nor 3003; in
     * those two cases GetNofDirs never reads it.
     */
    private TextField nof_dirs = new TextField();

    /**
     * Returns the direction count, or 0 after showing a status message when the entry is rejected.
     * For mMinor 3003 the count is fixed at 5, for 0 it is the stored mNofDirections, and
     * otherwise it is parsed from the text field. A typed 0 passes the negative check but comes
     * back as 0, so both callers treat it as a failure too.
     */
    private int GetNofDirs()
    {
        int rvDirs = 5;
        if (mMinor == 3003)
        {
            rvDirs = 5;
        }
        else if (mMinor != 0)
        {
            try
            {
                rvDirs = Integer.parseInt(nof_dirs.getText().trim());
            }
            catch (Exception ex)
            {
                Common.println(ex.getMessage());
                Tissellator.ShowStatus(15, "Error: Bad number of directions.");
                return 0;
            }
            if (rvDirs < 0)
            {
                Tissellator.ShowStatus(15, "Error: Number of directions must be positive.");
                return 0;
            }
        }
        else
        {
            rvDirs = mNofDirections;
        }
        return rvDirs;
    }

    /**
     * Guarantees an array with at least ndirs entries: null is replaced by the MultiGrid defaults,
     * and a short array is copied into a new one whose extra slots get k * 0.001. Example: a
     * 3-entry array with ndirs 5 becomes {g0, g1, g2, 0.003, 0.004}. A longer or exact array is
     * returned as the same object, so callers must store the return value.
     */
    private double []CheckLengthGammas(double []gmm, int ndirs)
    {
        if (gmm == null)
        {
            gmm = MultiGrid.GetDirectionGammas(ndirs);
        }
        if (gmm.length < ndirs)
        {
            double []gamma = new double[ndirs];
            for(int k=0;k<gmm.length;k++)
            {
                gamma[k] = gmm[k];
            }
            for(int k=gmm.length;k<ndirs;k++)
            {
                gamma[k] = k * 0.001;
            }
            gmm = gamma;
        }
        return gmm;
    }

    /**
     * Builds the form rows top to bottom, with row as the next free grid row, then sets the result
     * converter; the OK path reads the controls created here through the locals captured by the
     * lambdas.
     */
    public void Exec()
    {
        ButtonType okButtonType = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
        getDialogPane().getButtonTypes().addAll(okButtonType, ButtonType.CANCEL);

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 150, 10, 10));

        int row = 0;

        // The direction-count row is shown only in the case where GetNofDirs parses it.
        if (mMinor != 0 && mMinor != 3003)
        {
            String sDirs = String.format("Number of directions:");
            grid.add(new Label(sDirs), 0, row);

            nof_dirs.setText("" + mNofDirections);
            grid.add(nof_dirs, 1, row++);
        }

        String sCenterX = String.format("X-fraction (0.0 - 1.0):");
        grid.add(new Label(sCenterX), 0, row);

        TextField centerX = new TextField();
        centerX.setText("" + mCenterX);
        grid.add(centerX, 1, row++);

        String sCenterY = String.format("Y-fraction (0.0 - 1.0):");
        grid.add(new Label(sCenterY), 0, row);

        TextField centerY = new TextField();
        centerY.setText("" + mCenterY);
        grid.add(centerY, 1, row++);

        CheckBox cbSymmetric = new CheckBox("180 degrees rotation symmetry");
        // For mMinor 3003 the gammas come from two fixed five-direction sets. Toggling the box
        // replaces maGammas with the other set, which discards any values entered earlier through
        // the Gamma's button.
        if (mMinor == 3003)
        {
            if (maGammas == null)
            {
                maGammas = MultiGrid.GetDirectionGammas2s_no_sym(5);
            }
            cbSymmetric.setIndeterminate(false);
            cbSymmetric.setSelected(mSymmetry > 0);
            grid.add(cbSymmetric, 1, row++);
            cbSymmetric.selectedProperty().addListener(new ChangeListener<Boolean>()
            {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
                {
                    if (cbSymmetric.isSelected())
                    {
                        maGammas = MultiGrid.GetDirectionGammas2s_sym(5);
                    }
                    else
                    {
                        maGammas = MultiGrid.GetDirectionGammas2s_no_sym(5);
                    }
                }
            });
        }

        // Any nonzero mMinor gets a button that edits the gammas in a DlgGammaScheme sized to the
        // current direction count.
        if (mMinor != 0)
        {
            Button bt_gammas = new Button();
            bt_gammas.setText("Gamma's");
            grid.add(bt_gammas, 1, row++);

            bt_gammas.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent e)
                {
                    // The count is read at click time, so a changed direction field resizes the
                    // gamma editor; 0 means the entry was rejected and nothing opens.
                    final int nd = GetNofDirs();
                    if (nd != 0)
                    {
                        DlgGammaScheme cd = new DlgGammaScheme(nd);
                        // Padded before it goes to the editor so that indexes 0 to nd-1 exist for
                        // both the editor and the write-back loop.
                        maGammas = CheckLengthGammas(maGammas, nd);
                        cd.Exec(maGammas);

                        Optional<List<String>> oRes = cd.showAndWait();
                        oRes.ifPresent(response ->
                        {
                            // Writes the returned texts back in place. A value that fails to
                            // parse, or a list shorter than nd, throws inside the try; maGammas
                            // then becomes null, dropping the entries already written, and the
                            // next CheckLengthGammas call reinstalls the defaults.
                            for (int f = 0; f < nd; f++)
                            {
                                double d = 0;
                                try
                                {
                                    d = Double.parseDouble(response.get(f).trim());
                                    maGammas[f] = d;
                                }
                                catch(Exception ex)
                                {
                                    Common.println(ex.getMessage());
                                    maGammas = null;
                                    break;
                                }
                            }
                        });
                    }
                }
            });
        }

        getDialogPane().setContent(grid);

        // Focus goes to the first visible field; runLater defers the request until the current
        // work has finished rather than running it while the pane is still being built.
        if (mMinor != 0 && mMinor != 3003)
        {
            Platform.runLater(()->nof_dirs.requestFocus());
        }
        else
        {
            Platform.runLater(()->centerX.requestFocus());
        }

        // Returns null for Cancel or any invalid entry, which leaves the dialog without a result.
        // Each check shows its own status message and stops at the first failure.
        setResultConverter(dialogButton ->
        {
            if (dialogButton == okButtonType)
            {
                int nDirs = 0;
                double aCenterX = 0.5;
                double aCenterY = 0.5;

                nDirs = GetNofDirs();
                if (nDirs == 0)
                {
                    return null;
                }
                // Both fractions must parse and lie in the closed range 0 to 1, so 0.0 and 1.0 are
                // accepted.
                try
                {
                    aCenterX = Double.parseDouble(centerX.getText().trim());
                }
                catch (Exception ex)
                {
                    Common.println(ex.getMessage());
                    Tissellator.ShowStatus(15, "Error: Bad X-fraction.");
                    return null;
                }
                if (aCenterX < 0)
                {
                    Tissellator.ShowStatus(15, "Error: Bad X-fraction must be positive or zero.");
                    return null;
                }
                if (aCenterX > 1)
                {
                    Tissellator.ShowStatus(15, "Error: Bad X-fraction must be at most 1.0 .");
                    return null;
                }


                try
                {
                    aCenterY = Double.parseDouble(centerY.getText().trim());
                }
                catch (Exception ex)
                {
                    Common.println(ex.getMessage());
                    Tissellator.ShowStatus(15, "Error: Bad Y-fraction.");
                    return null;
                }
                if (aCenterY < 0)
                {
                    Tissellator.ShowStatus(15, "Error: Bad Y-fraction must be positive or zero.");
                    return null;
                }
                if (aCenterY > 1)
                {
                    Tissellator.ShowStatus(15, "Error: Bad Y-fraction must be at most 1.0 .");
                    return null;
                }

                // Symmetry is stored and encoded only for mMinor 3003, where it becomes a trailing
                // Y or N.
                String sSym = "";
                if (mMinor == 3003)
                {
                    mSymmetry = cbSymmetric.isSelected() ? 1 : 0;
                    sSym = (mSymmetry > 0) ? "Y" : "N";
                }

                // Persisted only here, after every check has passed, so a rejected entry leaves
                // the previous defaults intact.
                mNofDirections = nDirs;
                mCenterX = aCenterX;
                mCenterY = aCenterY;

                // The gamma array is padded to nDirs before it goes into GetDirectionParameter
                // together with the direction vectors.
                Point2D []adv = MultiGrid.GetDirectionVectors(nDirs, 6);
                maGammas = CheckLengthGammas(maGammas, nDirs);
                String sadv = MultiGrid.GetDirectionParameter(nDirs, adv, maGammas);

                // Layout: the count, then the X and Y fractions separated by spaces, then the
                // direction parameter text appended with no separator, then Y or N for 3003. For
                // example, 5 directions with both fractions at 0.5 gives a string that starts with
                // 5 followed by two Double2String forms of 0.5.
                String sReturn = String.format("%d %s %s%s", nDirs, MyUtil.Double2String(aCenterX),
                        MyUtil.Double2String(aCenterY), sadv);

                if (mMinor == 3003)
                {
                    sReturn += sSym;
                }

                return sReturn;
            }
            return null;
        });
    }
}
