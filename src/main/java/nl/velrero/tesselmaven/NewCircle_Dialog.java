/*
 * Asks for a radial count, a ratio and a skew in degrees, and returns them as one space-separated
 * parameter string. The constructor titles the dialog with the first name TsConfig.GetName gives
 * for the major and minor codes. Exec adds the buttons, the three-field grid and the converter, so
 * it belongs before the dialog is shown. Accepted values are kept in static fields that all
 * instances share, and they pre-fill the next dialog.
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

public class NewCircle_Dialog extends Dialog<String> {
    private int mMajor = 0;
    private int mMinor = 0;
    /**
     * These start at 9, 1.3 and 0.0 and change only when OK is pressed and all three fields parse.
     */
    private static int mNofRadials = 9;
    private static double mRatio = 1.3;
    private static double mSkew = 0.0;

    public NewCircle_Dialog(int major, int minor) {
        mMajor = major;
        mMinor = minor;
        String[] ss = TsConfig.GetName(major, minor);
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
        nof_arms1.setText("" + mNofRadials);
        grid.add(nof_arms1, 1, 0);

        String sRatio1 = String.format("Ratio:");
        grid.add(new Label(sRatio1), 0, 1);
        TextField ratio1 = new TextField();
        ratio1.setText("" + mRatio);
        grid.add(ratio1, 1, 1);

        String sSkew = String.format("Skew in degrees:");
        grid.add(new Label(sSkew), 0, 2);
        TextField skew = new TextField();
        skew.setText("" + mSkew);
        grid.add(skew, 1, 2);

        getDialogPane().setContent(grid);

        // Request focus on the radials field by default.
        Platform.runLater(() -> nof_arms1.requestFocus());

        // Convert the result to a parameter string when the OK button is clicked.
        setResultConverter(dialogButton -> {
            if (dialogButton == okButtonType) {
                int nRadials = 0;
                double aRatio = 1.0;
                double aSkew = 1.0;

                //DO ALL INPUT CHECKING HERE.
                try {
                    // Fields are parsed in screen order. The first failure prints the exception
                    // message, shows a status line and returns null, so the caller gets no result;
                    // an empty field fails the same way.
                    nRadials = Integer.parseInt(nof_arms1.getText().trim());
                } catch (Exception ex) {
                    Common.println(ex.getMessage());
                    Tissellator.ShowStatus(15, "Error: Bad number of radials.");
                    return null;
                }
                try {
                    aRatio = Double.parseDouble(ratio1.getText().trim());
                } catch (Exception ex) {
                    Common.println(ex.getMessage());
                    Tissellator.ShowStatus(15, "Error: Bad ratio.");
                    return null;
                }
                try {
                    aSkew = Double.parseDouble(skew.getText().trim());
                } catch (Exception ex) {
                    Common.println(ex.getMessage());
                    Tissellator.ShowStatus(15, "Error: Bad skew.");
                    return null;
                }
                // Stored only after all three parses succeed, so a rejected entry keeps the
                // previous defaults.
                mNofRadials = nRadials;
                mRatio = aRatio;
                mSkew = aSkew;
                // Example: 12 radials gives a string starting "12 ", followed by the ratio and
                // skew as formatted by MyUtil.Double2String.
                return String.format("%d %s %s", nRadials, MyUtil.Double2String(aRatio), MyUtil.Double2String(aSkew));
            }
            return null;
        });
    }
}
