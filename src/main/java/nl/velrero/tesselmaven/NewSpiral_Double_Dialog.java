/*
 * Asks for the parameters of a two-spiral pattern and returns them as one space-separated string:
 * the arm counts for the clockwise and counterclockwise directions, plus an angle range and a
 * ratio for the clockwise direction. The constructor sets the title from TsConfig, and Exec builds
 * the form and the result converter. Static fields remember the last accepted values as the
 * starting texts for the next dialog.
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

public class NewSpiral_Double_Dialog extends Dialog<String>
{
    private int mMajor = 0;
    private int mMinor = 0;

    /**
     * Defaults for the first dialog, replaced only when OK passes all checks.
     */
    private static int mNofArms1 = 5;
    private static int mNofArms2 = 3;
    private static double mAngleRange1 = 300.0;
    private static double mRatio1 = 1.25;

    public NewSpiral_Double_Dialog(int major, int minor)
    {
        mMajor = major;
        mMinor = minor;
        String []ss = TsConfig.GetName(major, minor);
        setTitle(ss[0]);
        setHeaderText("Enter parameters.");
    }

    /**
     * Lays out four label and field pairs in rows 0 to 3, then installs the converter that
     * validates them.
     */
    public void Exec()
    {
        ButtonType okButtonType = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
        getDialogPane().getButtonTypes().addAll(okButtonType, ButtonType.CANCEL);

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 150, 10, 10));

        String sArms1 = String.format("Number of arms clockwise direction:");
        grid.add(new Label(sArms1), 0, 0);

        TextField nof_arms1 = new TextField();
        nof_arms1.setText("" + mNofArms1);
        grid.add(nof_arms1, 1, 0);

        String sArms2 = String.format("Number of arms counterclockwise direction:");
        grid.add(new Label(sArms2), 0, 1);

        TextField nof_arms2 = new TextField();
        nof_arms2.setText("" + mNofArms2);
        grid.add(nof_arms2, 1, 1);

        String sAngle1 = String.format("Angle range clockwise direction in degrees:");
        grid.add(new Label(sAngle1), 0, 2);

        TextField angle_range1 = new TextField();
        angle_range1.setText("" + mAngleRange1);
        grid.add(angle_range1, 1, 2);

        String sRatio1 = String.format("Ratio clockwise direction:");
        grid.add(new Label(sRatio1), 0, 3);

        TextField ratio1 = new TextField();
        ratio1.setText("" + mRatio1);
        grid.add(ratio1, 1, 3);

        getDialogPane().setContent(grid);

        Platform.runLater(()->nof_arms1.requestFocus());

        // Cancel or any invalid entry returns null, leaving no result. The arm counts and the
        // ratio only need to parse, while the angle range must also be at least 0. Each failure
        // prints the parse message and shows its own status text.
        setResultConverter(dialogButton ->
        {
            if (dialogButton == okButtonType)
            {
                int nArms1 = 0;
                int nArms2 = 0;
                double aRange = 0.0;
                double aRatio = 1.0;

                try
                {
                    nArms1 = Integer.parseInt(nof_arms1.getText().trim());
                }
                catch (Exception ex)
                {
                    Common.println(ex.getMessage());
                    Tissellator.ShowStatus(15, "Error: Bad number of arms spiral-1.");
                    return null;
                }
                try
                {
                    nArms2 = Integer.parseInt(nof_arms2.getText().trim());
                }
                catch (Exception ex)
                {
                    Common.println(ex.getMessage());
                    Tissellator.ShowStatus(15, "Error: Bad number of arms spiral-2.");
                    return null;
                }

                try
                {
                    aRange = Double.parseDouble(angle_range1.getText().trim());
                }
                catch (Exception ex)
                {
                    Common.println(ex.getMessage());
                    Tissellator.ShowStatus(15, "Error: Bad angle range spiral-1.");
                    return null;
                }
                if (aRange < 0)
                {
                    Tissellator.ShowStatus(15, "Error: Angle range must be positive.");
                    return null;
                }

                try
                {
                    aRatio = Double.parseDouble(ratio1.getText().trim());
                }
                catch (Exception ex)
                {
                    Common.println(ex.getMessage());
                    Tissellator.ShowStatus(15, "Error: Bad ratio spiral-1.");
                    return null;
                }

                // Stored after all checks, so a rejected entry keeps the old defaults.
                mNofArms1 = nArms1;
                mNofArms2 = nArms2;
                mAngleRange1 = aRange;
                mRatio1 = aRatio;

                // Example: arm counts 5 and 3 give a string starting with 5 3, followed by the
                // Double2String forms of the range and the ratio.
                return String.format("%d %d %s %s", nArms1, nArms2, MyUtil.Double2String(aRange), MyUtil.Double2String(aRatio));
            }
            return null;
        });
    }
}
