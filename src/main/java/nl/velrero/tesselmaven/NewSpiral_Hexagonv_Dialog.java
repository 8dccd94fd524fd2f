/*
 * Asks for the same five spiral parameters as the hexagon dialog, but its own starting defaults
 * are 8, 3, 0.2, 0.8 and 20. After construction, Exec builds the grid, the OK/Cancel buttons and
 * the converter, and it has to be called before the dialog is shown. Pressing OK runs the checks
 * field by field. The first bad field shows a status message and returns null. If all fields pass,
 * the static defaults are updated and a space-separated string is returned.
 */
package nl.velrero.tesselmaven;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

public class NewSpiral_Hexagonv_Dialog extends Dialog<String> {

    private int mMajor = 0;
    private int mMinor = 0;

    /**
     * These are class-wide rather than per dialog, so the last accepted set reappears the next
     * time the dialog opens.
     */
    private static int mNofArms1 = 8;
    private static int mNofArms2 = 3;
    private static double mRelativeDiameter = 0.2;
    private static double mRatio = 0.8;
    private static double mSkew = 20;

    public NewSpiral_Hexagonv_Dialog(int major, int minor) {
        mMajor = major;
        mMinor = minor;

        // The major/minor pair selects the name whose first entry becomes the title.
        String[] ss = TsConfig.GetName(major, minor);
        setTitle(ss[0]);
        setHeaderText("Enter parameters.");
    }

    public void Exec() {
        ButtonType okButtonType = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
        getDialogPane().getButtonTypes().addAll(okButtonType, ButtonType.CANCEL);

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 150, 10, 10));

        String sArms1 = String.format("Number of hexagons per revolution:");
        grid.add(new Label(sArms1), 0, 0);

        TextField nof_arms1 = new TextField();
        nof_arms1.setText("" + mNofArms1);
        grid.add(nof_arms1, 1, 0);

        String sArms2 = String.format("Number of spiral arms:");
        grid.add(new Label(sArms2), 0, 1);

        TextField nof_arms2 = new TextField();
        nof_arms2.setText("" + mNofArms2);
        grid.add(nof_arms2, 1, 1);

        String sFactor = String.format("Factor diameter in range [ 0.0 - 1.0 ]:");
        grid.add(new Label(sFactor), 0, 2);

        TextField diameter_factor = new TextField();
        diameter_factor.setText("" + mRelativeDiameter);
        grid.add(diameter_factor, 1, 2);

        String sRatio1 = String.format("Radial ratio:");
        grid.add(new Label(sRatio1), 0, 3);

        TextField ratio1 = new TextField();
        ratio1.setText("" + mRatio);
        grid.add(ratio1, 1, 3);

        String sSkew = String.format("Skew in degrees:");
        grid.add(new Label(sSkew), 0, 4);

        TextField skew = new TextField();
        skew.setText("" + mSkew);
        grid.add(skew, 1, 4);

        getDialogPane().setContent(grid);

        // Queued with runLater so that the first field gets focus after the code that builds and
        // opens the dialog has run.
        Platform.runLater(() -> nof_arms1.requestFocus());

        setResultConverter(dialogButton -> {
            // Any button other than this OK instance, including Cancel, closes the dialog with a
            // null result.
            if (dialogButton != okButtonType)
                return null;

            int nArms1 = 0;
            int nArms2 = 0;
            double aFactor = 0;
            double aRatio = 1.0;
            double aSkew = 0.0;

            try {
                // Surrounding spaces are trimmed first, so " 8 " parses as 8; empty or non-integer
                // text is reported as a bad number.
                nArms1 = Integer.parseInt(nof_arms1.getText().trim());
            } catch (Exception ex) {
                Common.println(ex.getMessage());
                Tissellator.ShowStatus(15, "Error: Bad number of hexagons.");
                return null;
            }
            if (nArms1 <= 0) {
                Tissellator.ShowStatus(15, "Error: Number of hexagons must be positive.");
                return null;
            }

            try {
                nArms2 = Integer.parseInt(nof_arms2.getText().trim());
            } catch (Exception ex) {
                Common.println(ex.getMessage());
                Tissellator.ShowStatus(15, "Error: Bad number of spiral arms.");
                return null;
            }
            if (nArms2 <= 0) {
                Tissellator.ShowStatus(15, "Error: Number of spiral arms must be positive.");
                return null;
            }

            try {
                aFactor = Double.parseDouble(diameter_factor.getText().trim());
            } catch (Exception ex) {
                Common.println(ex.getMessage());
                Tissellator.ShowStatus(15, "Error: Bad factor diameter.");
                return null;
            }
            // Only values from 0 to 1 inclusive are accepted; -0.1 fails here and 1.5 fails at the
            // next test.
            if (aFactor < 0) {
                Tissellator.ShowStatus(15, "Error: Factor diameter must be positive or zero.");
                return null;
            }
            if (aFactor > 1) {
                Tissellator.ShowStatus(15, "Error: Factor diameter must be at most 1.0 .");
                return null;
            }

            try {
                aRatio = Double.parseDouble(ratio1.getText().trim());
            } catch (Exception ex) {
                Common.println(ex.getMessage());
                Tissellator.ShowStatus(15, "Error: Bad radial ratio.");
                return null;
            }
            // The ratio has no upper limit; 0 and negatives are refused.
            if (aRatio <= 0) {
                Tissellator.ShowStatus(15, "Error: Radial ratio must be positive.");
                return null;
            }

            // Any parseable double is accepted for skew, since no bounds are tested.
            try {
                aSkew = Double.parseDouble(skew.getText().trim());
            } catch (Exception ex) {
                Common.println(ex.getMessage());
                Tissellator.ShowStatus(15, "Error: Bad skew.");
                return null;
            }

            // This is the only place that writes the static defaults, and it is reached only when
            // no earlier check returned null.
            mNofArms1 = nArms1;
            mNofArms2 = nArms2;
            mRelativeDiameter = aFactor;
            mRatio = aRatio;
            mSkew = aSkew;

            // Two integers are followed by three doubles; the defaults give "8 3 " plus the
            // formatted 0.2, 0.8 and 20.
            return String.format(
                    "%d %d %s %s %s",
                    nArms1, nArms2,
                    MyUtil.Double2String(aFactor),
                    MyUtil.Double2String(aRatio),
                    MyUtil.Double2String(aSkew));
        });
    }
}
