package nl.velrero.tesselmaven;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

/**
 * Parameters for the double spiral transform. OK yields one space-separated parameter line in the
 * order TransformDoubleSpiral.Exec reads it, followed by "+" or "-" for animation; cancel or bad
 * input yields null.
 */
public class Dlg_Tr_DoubleSpiral extends Dialog<String> {
    //-------------------------------------------------
    // Static, so the last accepted values prefill the next dialog. The defaults are those of
    // TransformDoubleSpiral.GetDefaultParameters().
    private static int    mWidth     = MyTransform.mDefaultWidth;
    private static int    mHeight    = MyTransform.mDefaultHeight;
    private static int    mNofArms1  = 5;
    private static int    mNofArms2  = 3;
    private static double mPole1x    = 0.5;
    private static double mPole1y    = 0.0;
    private static double mPole2x    = -0.5;
    private static double mPole2y    = 0.0;
    private static int    mRotations = 0;
    private static int    mAnimation = 0;
    //-------------------------------------------------

    public Dlg_Tr_DoubleSpiral() {
        // Create the custom dialog.
        this.setTitle("Transform into double spiral");
        this.setHeaderText("Enter parameters.");
    }

    /**
     * Builds the fields and the result converter but does not show the dialog. Call once per
     * instance: each call adds another OK and Cancel button to the pane.
     */
    public void Exec() {
        // Set the button types.
        ButtonType okButtonType = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
        this.getDialogPane().getButtonTypes().addAll(okButtonType, ButtonType.CANCEL);

        // Create the input panel with input fields.
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 150, 10, 10));

        int row = 0;

        // Width of resulting image
        TextField horizontal = new TextField();
        horizontal.setText("" + mWidth);
        grid.add(new Label("Width:"), 0, row);
        grid.add(horizontal, 1, row++);

        // Height of resulting image
        TextField vertical = new TextField();
        vertical.setText("" + mHeight);
        grid.add(new Label("Height:"), 0, row);
        grid.add(vertical, 1, row++);

        // Number of arms around pole 1 and pole 2
        String sArms1 = String.format("Number of arms-1:");
        grid.add(new Label(sArms1), 0, row);
        TextField nof_arms1 = new TextField();
        nof_arms1.setText("" + mNofArms1);
        grid.add(nof_arms1, 1, row++);

        String sArms2 = String.format("Number of arms-2:");
        grid.add(new Label(sArms2), 0, row);
        TextField nof_arms2 = new TextField();
        nof_arms2.setText("" + mNofArms2);
        grid.add(nof_arms2, 1, row++);

        // Pole1 (x,y)
        String sPole1 = String.format("Pole1 (x,y):");
        grid.add(new Label(sPole1), 0, row);
        TextField t_pole1x = new TextField();
        t_pole1x.setText("" + mPole1x);
        grid.add(t_pole1x, 1, row);
        TextField t_pole1y = new TextField();
        t_pole1y.setText("" + mPole1y);
        grid.add(t_pole1y, 2, row++);

        // Pole2 (x,y)
        String sPole2 = String.format("Pole2 (x,y):");
        grid.add(new Label(sPole2), 0, row);
        TextField t_pole2x = new TextField();
        t_pole2x.setText("" + mPole2x);
        grid.add(t_pole2x, 1, row);
        TextField t_pole2y = new TextField();
        t_pole2y.setText("" + mPole2y);
        grid.add(t_pole2y, 2, row++);

        // Number of image rotations
        String sRots = String.format("Image rotations:");
        grid.add(new Label(sRots), 0, row);
        ComboBox<Integer> nof_rots = new ComboBox<Integer>();
        // The list limits rotations to 0 to 3. The combo starts on the stored value, so getValue
        // is set when OK is pressed.
        nof_rots.getItems().addAll(0, 1, 2, 3);
        nof_rots.setValue(mRotations);
        grid.add(nof_rots, 1, row++);

        // Create animation ?
        String sAnimation = String.format("Create animation:");
        grid.add(new Label(sAnimation), 0, row);
        CheckBox cbAnimation = new CheckBox("");
        cbAnimation.setIndeterminate(false);
        cbAnimation.setSelected((mAnimation > 0));
        grid.add(cbAnimation, 1, row++);

        this.getDialogPane().setContent(grid);

        // Request focus on the arms-1 field by default.
        Platform.runLater(() -> nof_arms1.requestFocus());

        // Convert the result to a parameter string when the OK button is clicked.
        this.setResultConverter(dialogButton -> {
            if (dialogButton == okButtonType) {
                int    width  = 0;
                int    height = 0;
                int    nArms1 = 0;
                int    nArms2 = 0;
                double pole1x = 0.5;
                double pole1y = 0.0;
                double pole2x = -0.5;
                double pole2y = 0.0;
                int    nRots  = 0;

                // Fields are parsed in form order. The first failure shows its status message and
                // returns null, the same as Cancel, leaving all stored values unchanged.
                try {
                    width = Integer.parseInt(horizontal.getText().trim());
                }
                catch (Exception ex) {
                    Common.println(ex.getMessage());
                    Tissellator.ShowStatus(15, "Error: Bad width.");
                    return null;
                }
                try {
                    height = Integer.parseInt(vertical.getText().trim());
                }
                catch (Exception ex) {
                    Common.println(ex.getMessage());
                    Tissellator.ShowStatus(15, "Error: Bad height.");
                    return null;
                }
                // Zero or negative sizes would throw in the transform's working arrays.
                if (width <= 0 || height <= 0) {
                    Tissellator.ShowStatus(15, "Error: Width and height must be positive.");
                    return null;
                }
                try {
                    nArms1 = Integer.parseInt(nof_arms1.getText().trim());
                }
                catch (Exception ex) {
                    Common.println(ex.getMessage());
                    Tissellator.ShowStatus(15, "Error: Bad number of arms-1.");
                    return null;
                }
                try {
                    nArms2 = Integer.parseInt(nof_arms2.getText().trim());
                }
                catch (Exception ex) {
                    Common.println(ex.getMessage());
                    Tissellator.ShowStatus(15, "Error: Bad number of arms-2.");
                    return null;
                }
                try {
                    pole1x = Double.parseDouble(t_pole1x.getText().trim());
                }
                catch (Exception ex) {
                    Common.println(ex.getMessage());
                    Tissellator.ShowStatus(15, "Error: Bad pole1 X-coordinate.");
                    return null;
                }
                try {
                    pole1y = Double.parseDouble(t_pole1y.getText().trim());
                }
                catch (Exception ex) {
                    Common.println(ex.getMessage());
                    Tissellator.ShowStatus(15, "Error: Bad pole1 Y-coordinate.");
                    return null;
                }
                try {
                    pole2x = Double.parseDouble(t_pole2x.getText().trim());
                }
                catch (Exception ex) {
                    Common.println(ex.getMessage());
                    Tissellator.ShowStatus(15, "Error: Bad pole2 X-coordinate.");
                    return null;
                }
                try {
                    pole2y = Double.parseDouble(t_pole2y.getText().trim());
                }
                catch (Exception ex) {
                    Common.println(ex.getMessage());
                    Tissellator.ShowStatus(15, "Error: Bad pole2 Y-coordinate.");
                    return null;
                }
                // Equal poles make (z-p1)/(z-p2) constant, so the output would be one flat colour.
                if (pole1x == pole2x && pole1y == pole2y) {
                    Tissellator.ShowStatus(15, "Error: Pole1 and pole2 must differ.");
                    return null;
                }

                // Reached only when every field passed. Stored before the registration check, so
                // for unregistered use the size stored here is replaced just below.
                mWidth     = width;
                mHeight    = height;
                mNofArms1  = nArms1;
                mNofArms2  = nArms2;
                mPole1x    = pole1x;
                mPole1y    = pole1y;
                mPole2x    = pole2x;
                mPole2y    = pole2y;
                // nRots comes from the combo, not from parsed text.
                mRotations = nRots = nof_rots.getValue().intValue();
                mAnimation = (cbAnimation.isSelected()) ? 1 : 0;

                // Unregistered use ignores the entered size. It takes the default size, or the
                // animation default size when animation is on. That size is stored too, so the
                // next dialog shows the size actually used. The background caller shows this
                // dialog to unregistered users as well, so this is the only size limit there.
                if (!Common.mRegistration.mRegistered) {
                    // When not registered, set it to default size
                    width  = MyTransform.mDefaultWidth;
                    height = MyTransform.mDefaultHeight;
                    if (mAnimation > 0) {
                        width  = MyTransform.mDefaultAniWidth;
                        height = MyTransform.mDefaultAniHeight;
                    }
                    mWidth  = width;
                    mHeight = height;
                }

                // Fields are width, height, arms-1, arms-2, pole1 x, pole1 y, pole2 x, pole2 y,
                // rotations (TransformDoubleSpiral.Exec reads as[0]..as[8] in this order), then "+"
                // or "-" for animation. With the defaults, registered and animation off:
                // "1250 960 5 3 0.500000 0.000000 -0.500000 0.000000 0 -".
                return String.format("%d %d %d %d %s %s %s %s %d %s",
                    width, height, nArms1, nArms2,
                    MyUtil.Double2String(pole1x),
                    MyUtil.Double2String(pole1y),
                    MyUtil.Double2String(pole2x),
                    MyUtil.Double2String(pole2y),
                    nRots, (mAnimation > 0) ? "+" : "-");
            }
            return null;
        });
    }
}
