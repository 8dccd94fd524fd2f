/*
 * Asks for a radial count and a ratio and returns them as a space-separated parameter string. The
 * constructor only sets the title and header; Exec adds the buttons, the two-field grid and the
 * converter, so it belongs before the dialog is shown. The last accepted pair is kept in static
 * fields that all instances share, and it pre-fills the next dialog.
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

public class NewCircle_ratio_Dialog extends Dialog<String> {
    private int mMajor = 0;
    private int mMinor = 0;
    /**
     * These start at 9 and 1.3 and change only when OK is pressed and both fields parse.
     */
    private static int mNofRadials = 9;
    private static double mRatio = 1.3;

    public NewCircle_ratio_Dialog(int major, int minor) {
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

        getDialogPane().setContent(grid);

        // Request focus on the radials field by default.
        Platform.runLater(() -> nof_arms1.requestFocus());

        // Convert the result to a parameter string when the OK button is clicked.
        setResultConverter(dialogButton -> {
            if (dialogButton == okButtonType) {
                int nRadials = 0;
                double aRatio = 1.0;

                //DO ALL INPUT CHECKING HERE.
                try {
                    // Any parse failure, including an empty field, shows a status line and returns
                    // null, so the caller gets no result and the stored defaults stay as they
                    // were.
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
                mNofRadials = nRadials;
                mRatio = aRatio;
                // The radial count comes first, then the ratio as formatted by
                // MyUtil.Double2String.
                return String.format("%d %s", nRadials, MyUtil.Double2String(aRatio));
            }
            return null;
        });
    }
}
