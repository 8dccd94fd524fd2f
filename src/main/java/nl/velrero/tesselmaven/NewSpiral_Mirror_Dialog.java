/*
 * Prompts for a spiral angle in degrees and a base-edge length, and returns both as a
 * space-separated string. Exec installs the buttons, the two-row form and the converter before the
 * dialog is shown. On OK, a value that fails to parse or is not positive is reported through
 * Tissellator.ShowStatus and gives null; accepted values are kept in static fields as the next
 * defaults.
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

public class NewSpiral_Mirror_Dialog extends Dialog<String> {

    private int mMajor = 0;
    private int mMinor = 0;

    /**
     * Static, so every instance of this dialog shares them as the starting values of its two
     * fields.
     */
    private static double mAngle = 75;
    private static double mBSize = 0.55;

    public NewSpiral_Mirror_Dialog(int major, int minor) {
        mMajor = major;
        mMinor = minor;

        String[] ss = TsConfig.GetName(major, minor);
        // Unlike the other dialogs here, the title has " spiral" appended to the looked-up name.
        setTitle(ss[0] + " spiral");
        setHeaderText("Enter spiral parameters.");
    }

    public void Exec() {
        ButtonType okButtonType = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
        getDialogPane().getButtonTypes().addAll(okButtonType, ButtonType.CANCEL);

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 150, 10, 10));

        String sAngle = String.format("Angle in degrees:");
        grid.add(new Label(sAngle), 0, 0);

        TextField deg_angle = new TextField();
        deg_angle.setText("" + mAngle);
        grid.add(deg_angle, 1, 0);

        String sLength = String.format("Length base edge:");
        grid.add(new Label(sLength), 0, 1);

        TextField base_length = new TextField();
        base_length.setText("" + mBSize);
        grid.add(base_length, 1, 1);

        getDialogPane().setContent(grid);

        Platform.runLater(() -> deg_angle.requestFocus());

        setResultConverter(dialogButton -> {
            if (dialogButton != okButtonType)
                return null;

            double aAngle = 0;
            double aBSize = 1.0;

            try {
                aAngle = Double.parseDouble(deg_angle.getText().trim());
            } catch (Exception ex) {
                Common.println(ex.getMessage());
                Tissellator.ShowStatus(15, "Error: Bad angle.");
                return null;
            }
            // Only zero and negatives are refused; there is no upper bound, so 400 degrees is
            // accepted.
            if (aAngle <= 0) {
                Tissellator.ShowStatus(15, "Error: Angle must be positive.");
                return null;
            }

            try {
                aBSize = Double.parseDouble(base_length.getText().trim());
            } catch (Exception ex) {
                Common.println(ex.getMessage());
                Tissellator.ShowStatus(15, "Error: Bad length base edge.");
                return null;
            }
            // Zero is refused as well, so the edge length must be strictly positive.
            if (aBSize <= 0) {
                Tissellator.ShowStatus(15, "Error: Length base edge must be positive.");
                return null;
            }

            // Reached only after both checks pass, so a rejected entry keeps the previous
            // defaults.
            mAngle = aAngle;
            mBSize = aBSize;

            // With the starting values the string holds 75 and 0.55 as formatted by
            // MyUtil.Double2String.
            return String.format(
                    "%s %s",
                    MyUtil.Double2String(aAngle),
                    MyUtil.Double2String(aBSize));
        });
    }
}
