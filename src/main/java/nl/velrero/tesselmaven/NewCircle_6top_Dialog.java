/*
 * Asks for a radial count, a radial ratio, a skew, a top ratio and a top skew, and returns them as
 * one space-separated parameter string. For minor code 2021 the skew row gets a different label
 * and its own remembered value, so that code and the others keep separate skew defaults. Exec adds
 * the buttons, the five-field grid and the converter, so it belongs before the dialog is shown.
 * Accepted values are kept in static fields that all instances share, and they pre-fill the next
 * dialog.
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

public class NewCircle_6top_Dialog extends Dialog<String> {
    private int mMajor = 0;
    private int mMinor = 0;
    private static int mNofRadials = 9;
    private static double mRatio = 1.3;
    private static double mSkew = 0.0;
    /**
     * This skew default is used only when the minor code is 2021; other codes read and write
     * mSkew.
     */
    private static double mSkewIH2 = 5.0;
    private static double mTopRatio = 1.2;
    /**
     * Static initializers run in declaration order, so this uses the initial 9 radials and starts
     * at 10.0. It is not recomputed when the radial count changes later.
     */
    private static double mTopSkew = 90.0/mNofRadials;

    public NewCircle_6top_Dialog(int major, int minor) {
        mMajor = major;
        mMinor = minor;
        String[] ss = TsConfig.GetName(mMajor, mMinor);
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

        String sRatio1 = String.format("Radial ratio:");
        grid.add(new Label(sRatio1), 0, 1);
        TextField ratio1 = new TextField();
        ratio1.setText("" + mRatio);
        grid.add(ratio1, 1, 1);

        String sSkew = String.format("Radial skew in degrees:");
        // Chooses which remembered skew pre-fills the row; the converter writes back to the same
        // slot using the same test.
        double lSkew = mSkew;
        if (mMinor == 2021) {
            sSkew = String.format("Skew in degrees:");
            lSkew = mSkewIH2;
        }
        grid.add(new Label(sSkew), 0, 2);
        TextField skew = new TextField();
        skew.setText("" + lSkew);
        grid.add(skew, 1, 2);

        String sTopRatio1 = String.format("Top ratio:");
        grid.add(new Label(sTopRatio1), 0, 3);
        TextField Top_ratio1 = new TextField();
        Top_ratio1.setText("" + mTopRatio);
        grid.add(Top_ratio1, 1, 3);

        String sTopSkew = String.format("Top skew in degrees:");
        grid.add(new Label(sTopSkew), 0, 4);
        TextField Top_skew = new TextField();
        Top_skew.setText("" + mTopSkew);
        grid.add(Top_skew, 1, 4);

        getDialogPane().setContent(grid);

        // Request focus on the radials field by default.
        Platform.runLater(() -> nof_arms1.requestFocus());

        // Convert the result to a parameter string when the OK button is clicked.
        setResultConverter(dialogButton -> {
            if (dialogButton == okButtonType) {
                int nRadials = 0;
                double aRatio = 1.0;
                double aSkew = 1.0;
                double aTopRatio = 1.0;
                double aTopSkew = 1.0;

                //DO ALL INPUT CHECKING HERE.
                try {
                    // Fields are parsed in screen order, and the first failure shows its status
                    // message and returns null. An empty field fails too, because parsing an empty
                    // string throws.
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
                    Tissellator.ShowStatus(15, "Error: Bad radial ratio.");
                    return null;
                }
                try {
                    aSkew = Double.parseDouble(skew.getText().trim());
                } catch (Exception ex) {
                    Common.println(ex.getMessage());
                    Tissellator.ShowStatus(15, "Error: Bad radial skew.");
                    return null;
                }
                try {
                    aTopRatio = Double.parseDouble(Top_ratio1.getText().trim());
                } catch (Exception ex) {
                    Common.println(ex.getMessage());
                    Tissellator.ShowStatus(15, "Error: Bad top ratio.");
                    return null;
                }
                try {
                    aTopSkew = Double.parseDouble(Top_skew.getText().trim());
                } catch (Exception ex) {
                    Common.println(ex.getMessage());
                    Tissellator.ShowStatus(15, "Error: Bad top skew.");
                    return null;
                }
                // Stored only after all five parses succeed, so a rejected entry never changes the
                // remembered defaults.
                mNofRadials = nRadials;
                mRatio = aRatio;
                // Same test as when the row was built, so a skew entered under 2021 never replaces
                // the default shown for the other codes, and the reverse.
                if (mMinor == 2021) {
                    mSkewIH2 = aSkew;
                } else {
                    mSkew = aSkew;
                }
                mTopRatio = aTopRatio;
                mTopSkew = aTopSkew;

                // The order is radials, ratio, skew, top ratio, top skew; the skew is the entered
                // value, whichever slot it was stored in.
                return String.format("%d %s %s %s %s", nRadials, MyUtil.Double2String(aRatio), MyUtil.Double2String(aSkew), MyUtil.Double2String(aTopRatio), MyUtil.Double2String(aTopSkew));
            }
            return null;
        });
    }
}
