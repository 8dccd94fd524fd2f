/*
 * Reads the number of leaf quadrilaterals, an angle in degrees and a base-edge length, and returns
 * them as a space-separated string. The constructor sets the title. Exec must follow before the
 * dialog is shown, since it installs the buttons, the three-row form and the converter. On OK each
 * field is parsed and must be strictly positive; the first failure posts a status message and
 * returns null. The defaults are instance fields and the converter never assigns them, so every
 * new dialog starts from 4, 75 and 0.55.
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

public class NewSpiral_Quad_Dialog extends Dialog<String> {

    private int mMajor = 0;
    private int mMinor = 0;

    /**
     * These are per instance and only read, which makes them fixed starting values rather than
     * remembered entries.
     */
    private int mNofQuads = 4;
    private double mAngle = 75;
    private double mVSize = 0.55;

    public NewSpiral_Quad_Dialog(int major, int minor) {
        mMajor = major;
        mMinor = minor;

        String[] ss = TsConfig.GetName(major, minor);
        setTitle(ss[0]);
        setHeaderText("Enter spiral parameters.");
    }

    public void Exec() {
        ButtonType okButtonType = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
        getDialogPane().getButtonTypes().addAll(okButtonType, ButtonType.CANCEL);

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 150, 10, 10));

        String sQuads = String.format("Number of leaf quadrilaterals:");
        grid.add(new Label(sQuads), 0, 0);

        TextField nof_quads = new TextField();
        nof_quads.setText("" + mNofQuads);
        grid.add(nof_quads, 1, 0);

        String sAngle = String.format("Angle in degrees:");
        grid.add(new Label(sAngle), 0, 1);

        TextField deg_angle = new TextField();
        deg_angle.setText("" + mAngle);
        grid.add(deg_angle, 1, 1);

        String sLength = String.format("Length base edge:");
        grid.add(new Label(sLength), 0, 2);

        TextField base_length = new TextField();
        base_length.setText("" + mVSize);
        grid.add(base_length, 1, 2);

        getDialogPane().setContent(grid);

        // Focus on the count field is queued for later, after the current handler has finished.
        Platform.runLater(() -> nof_quads.requestFocus());

        setResultConverter(dialogButton -> {
            // Null signals Cancel or a window close, just as it signals a failed check below.
            if (dialogButton != okButtonType)
                return null;

            int nofQuads = 0;
            double aAngle = 0;
            double aVSize = 1.0;

            try {
                // Text such as "4.0" or an empty field makes parseInt throw, and the user sees the
                // bad-number status.
                nofQuads = Integer.parseInt(nof_quads.getText().trim());
            } catch (Exception ex) {
                Common.println(ex.getMessage());
                Tissellator.ShowStatus(15, "Error: Bad number of quadrilaterals.");
                return null;
            }
            if (nofQuads <= 0) {
                Tissellator.ShowStatus(15, "Error: Number of quadrilaterals must be positive.");
                return null;
            }

            try {
                aAngle = Double.parseDouble(deg_angle.getText().trim());
            } catch (Exception ex) {
                Common.println(ex.getMessage());
                Tissellator.ShowStatus(15, "Error: Bad angle.");
                return null;
            }
            // Any positive angle passes; there is no upper bound such as 180 or 360.
            if (aAngle <= 0) {
                Tissellator.ShowStatus(15, "Error: Angle must be positive.");
                return null;
            }

            try {
                aVSize = Double.parseDouble(base_length.getText().trim());
            } catch (Exception ex) {
                Common.println(ex.getMessage());
                Tissellator.ShowStatus(15, "Error: Bad length base edge.");
                return null;
            }
            // Zero and negative lengths are refused; 0.001 passes.
            if (aVSize <= 0) {
                Tissellator.ShowStatus(15, "Error: Length base edge must be positive.");
                return null;
            }

            // The count comes first, then the two doubles; the defaults give "4 " followed by the
            // formatted 75 and 0.55.
            return String.format(
                    "%d %s %s",
                    nofQuads,
                    MyUtil.Double2String(aAngle),
                    MyUtil.Double2String(aVSize));
        });
    }
}
