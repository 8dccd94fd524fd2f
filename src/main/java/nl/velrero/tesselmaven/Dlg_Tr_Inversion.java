/*
 * Shows a parameter dialog for a circle-inversion transform and returns a three-field string:
 * border, rotation and a 0/1 fill-gaps flag. The constructor sets only the title and header. Exec
 * builds the OK/Cancel buttons, a grid pre-filled from static fields, and a result converter that
 * parses and checks the inputs. A bad input or Cancel gives null; a valid OK stores the values
 * statically for the next opening.
 */
package nl.velrero.tesselmaven;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;


public class Dlg_Tr_Inversion extends Dialog<String>
{
    private static int mWidth = 1600;
    /**
     * Static, so the last accepted border, rotation and fill-gaps choice are shared across
     * instances and pre-fill the fields; they change only after a valid OK.
     */
    private static int mBorder = 0;
    private static double mRotation = 0.0;
    private static int mFillGaps = 0;

    public Dlg_Tr_Inversion()
    {
        // Create the custom dialog.
        setTitle("Transform into Circle Inversion");
        setHeaderText("Enter parameters.");
    }

    /**
     * A fixed three-field default, the same field count the OK path of Exec produces.
     */
    public static String GetDefaultParameters()
    {
        return "100 0 0";
    }

    public void Exec()
    {
        // Set the button types.
        ButtonType okButtonType = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
        getDialogPane().getButtonTypes().addAll(okButtonType, ButtonType.CANCEL);

        // Create input fields and add them to grid
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 150, 10, 10));

        int row = 0;

        String sBorder = String.format("Border [pixels]:");
        grid.add(new Label(sBorder),0, row);
        TextField t_border = new TextField();
        t_border.setText("" + mBorder);
        grid.add(t_border, 1, row++);

        String sRotation = String.format("Rotation [degrees]:");
        grid.add(new Label(sRotation),0, row);
        TextField t_rotation = new TextField();
        t_rotation.setText("" + mRotation);
        grid.add(t_rotation, 1, row++);

        String sFillGaps = String.format("Fill empty pixels:");
        grid.add(new Label(sFillGaps),0, row);
        CheckBox cbFillGaps = new CheckBox("");
        cbFillGaps.setIndeterminate(false);
        cbFillGaps.setSelected(mFillGaps > 0);
        grid.add(cbFillGaps, 1, row++);

        getDialogPane().setContent(grid);

        // Request focus on the border field by default.
        Platform.runLater(() -> t_border.requestFocus());

        // Convert the result to a parameter string when the OK button is clicked.
        setResultConverter(dialogButton ->
        {
            if (dialogButton == okButtonType)
            {
                int width     = 0;
                int border    = 0;
                double rotation = 0.0;
                // The check-box state is read first because it cannot fail; the text fields follow
                // in border-then-rotation order, and each failure returns null before the statics
                // are touched.
                int fillGaps  = cbFillGaps.isSelected() ? 1 : 0;

                // Fetch entered data
                try { border = Integer.parseInt(t_border.getText().trim()); } catch (Exception ex) { Common.println(ex.getMessage()); Tissellator.ShowStatus(15, "Error: Bad border."); return null; }
                // The border must parse as an int and be 0 or more; a negative value shows an
                // alert as well as a status error.
                if (border < 0)
                {
                    String sa = "Border must be 0 or positive.";
                    MyUtil.ShowAlert("Hyperbolic Tessellation", sa);
                    Tissellator.ShowStatus(15, "Error: " + sa);
                    return null;
                }
                // Rotation is any parseable double; no range is checked, so values such as -90 or
                // 720 pass through unchanged.
                try { rotation = Double.parseDouble(t_rotation.getText().trim()); } catch (Exception ex) { Common.println(ex.getMessage()); Tissellator.ShowStatus(15, "Error: Bad rotation."); return null; }

                mWidth     = width;
                mBorder    = border;
                mRotation  = rotation;
                mFillGaps  = fillGaps;

                // For border 10, rotation 45 and a ticked box, this gives 10, then
                // Double2String(45.0), then 1, separated by single spaces.
                return String.format("%d %s %d", border, MyUtil.Double2String(rotation), fillGaps);
            }
            return null;
        });
    }
}
