/*
 * Asks for a radial count, a radial ratio, a radial skew and a middle skew, and returns them as
 * one space-separated parameter string with a middle ratio inserted. The middle ratio has no
 * field: it is the square root of the entered radial ratio. Exec adds the buttons, the four-field
 * grid and the converter, so it belongs before the dialog is shown. Accepted values are kept in
 * static fields that all instances share, and they pre-fill the next dialog.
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

public class NewCircle_6middle_Dialog extends Dialog<String> {
    private int mMajor = 0;
    private int mMinor = 0;
    private static int mNofRadials = 9;
    private static double mRatio = 1.3;
    private static double mSkew = 0.0;
    /**
     * Static initializers run in declaration order, so this sees mRatio as 1.3 and starts near
     * 1.140.
     */
    private static double mMiddleRatio = Math.sqrt(mRatio);
    /**
     * Computed once at class load from the initial 9 radials, which gives 10.0. After that it
     * holds the last accepted middle skew and is not recomputed from the radial count.
     */
    private static double mMiddleSkew = 90.0/mNofRadials;

    public NewCircle_6middle_Dialog(int major, int minor) {
        mMajor = major;
        mMinor = minor;
        String[] ss = TsConfig.GetName(mMajor,mMinor);
        setTitle(ss[0]);
        setHeaderText("Enter parameters.");
    }
    public void Exec() {
        ButtonType okButtonType = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
        getDialogPane().getButtonTypes().addAll(okButtonType, ButtonType.CANCEL);
        // Create the labels and fields.
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 150, 10, 10));

        String sArms1 = String.format("Number of radials:");
        grid.add(new Label(sArms1), 0, 0);
        TextField nof_arms1 = new TextField();
        nof_arms1.setText(""+mNofRadials);
        grid.add(nof_arms1, 1, 0);

        String sRatio1 = String.format("Radial ratio:");
        grid.add(new Label(sRatio1), 0, 1);
        TextField ratio1 = new TextField();
        ratio1.setText(""+mRatio);
        grid.add(ratio1, 1, 1);

        String sSkew = String.format("Radial skew in degrees:");
        grid.add(new Label(sSkew), 0, 2);
        TextField skew = new TextField();
        skew.setText(""+mSkew);
        grid.add(skew, 1, 2);

        String sMiddleSkew = String.format("Middle skew in degrees:");
        grid.add(new Label(sMiddleSkew), 0, 3);
        TextField Middle_skew = new TextField();
        Middle_skew.setText(""+mMiddleSkew);
        grid.add(Middle_skew, 1, 3);

        getDialogPane().setContent(grid);

        // Request focus on the radials field by default.
        Platform.runLater(() -> nof_arms1.requestFocus());
        // Convert the result to a parameter string when the OK button is clicked.
        setResultConverter(dialogButton -> {
            if (dialogButton == okButtonType) {
                int nRadials = 0;
                // These starting values are always replaced by a parse or dropped by an early
                // return, so they never reach the result.
                double aRatio = 1.0;
                double aSkew = 1.0;
                double aMiddleRatio = 1.0;
                double aMiddleSkew = 1.0;

                //DO ALL INPUT CHECKING HERE.
                try {
                    // Fields are parsed in screen order. The first failure shows its own status
                    // message and returns null, so the caller gets no result; an empty field also
                    // fails, because parsing an empty string throws.
                    nRadials = Integer.parseInt(nof_arms1.getText().trim());
                }
                catch (Exception ex) {
                    Common.println(ex.getMessage());
                    Tissellator.ShowStatus(15,"Error: Bad number of radials.");
                    return null;
                }
                try {
                    aRatio = Double.parseDouble(ratio1.getText().trim());
                }
                catch (Exception ex) {
                    Common.println(ex.getMessage());
                    Tissellator.ShowStatus(15,"Error: Bad radial ratio.");
                    return null;
                }
                try {
                    aSkew  = Double.parseDouble(skew.getText().trim());
                }
                catch (Exception ex) {
                    Common.println(ex.getMessage());
                    Tissellator.ShowStatus(15,"Error: Bad radial skew.");
                    return null;
                }
                try {
                    aMiddleSkew  = Double.parseDouble(Middle_skew.getText().trim());
                }
                catch (Exception ex) {
                    Common.println(ex.getMessage());
                    Tissellator.ShowStatus(15,"Error: Bad middle skew.");
                    return null;
                }
                // Stored only after all four parses succeed, so a rejected entry never changes the
                // remembered defaults.
                mNofRadials = nRadials;
                mRatio = aRatio;
                mSkew = aSkew;
                // Derived from the ratio, not read from a field: a ratio of 1.69 gives a middle
                // ratio of 1.3.
                mMiddleRatio = Math.sqrt(mRatio);
                mMiddleSkew = aMiddleSkew;

                // The order is radials, ratio, skew, middle ratio, middle skew; each double is
                // formatted by MyUtil.Double2String, not copied from the typed text.
                return String.format("%d %s %s %s %s", nRadials, MyUtil.Double2String(aRatio), MyUtil.Double2String(aSkew), MyUtil.Double2String(mMiddleRatio), MyUtil.Double2String(aMiddleSkew));
            }
            return null;
        });
    }
}
