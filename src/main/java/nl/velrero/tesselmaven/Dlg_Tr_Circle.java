/*
 * Gathers the parameters for turning a tessellation into a circle: output width and height, centre
 * coordinates, number of radials, image rotations and whether to make an animation. All values
 * live in static fields, so each dialog starts from the values last accepted. Exec builds the form
 * and a converter that parses the text fields in order and stores the results. When the program is
 * not registered, the converter then forces a default output size. It returns everything as one
 * space-separated string. Exec must run before the dialog is shown.
 */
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

public class Dlg_Tr_Circle extends Dialog<String> {
    //-------------------------------------------------
    private static int    mWidth      = 2000;
    private static int    mHeight     = 1500;
    private static double mCenterX    = 0;
    private static double mCenterY    = 0;
    private static int    mNofRadials = 7;
    private static int    mRotations  = 0;
    private static int    mAnimation  = 0;
    //-------------------------------------------------

    public Dlg_Tr_Circle() {
        // Create the custom dialog.
        this.setTitle("Transform into circle");
        this.setHeaderText("Enter parameters.");
    }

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

        // Width of resulting tesselation
        TextField horizontal = new TextField();
        horizontal.setText("" + mWidth);
        grid.add(new Label("Width:"), 0, row);
        grid.add(horizontal, 1, row++);

        // Height of resulting tesselation
        TextField vertical = new TextField();
        vertical.setText("" + mHeight);
        grid.add(new Label("Height:"), 0, row);
        grid.add(vertical, 1, row++);

        // Center (x,y)
        String sCenter = String.format("Center (x,y):");
        grid.add(new Label(sCenter), 0, row);
        TextField t_Centerx = new TextField();
        t_Centerx.setText("" + mCenterX);
        grid.add(t_Centerx, 1, row);
        TextField t_Centery = new TextField();
        t_Centery.setText("" + mCenterY);
        // The x and y fields of the centre share one row, in columns 1 and 2.
        grid.add(t_Centery, 2, row++);

        // Number of radials
        String sRadials = String.format("Number of radials:");
        grid.add(new Label(sRadials), 0, row);
        TextField nof_radials = new TextField();
        nof_radials.setText("" + mNofRadials);
        grid.add(nof_radials, 1, row++);

        // Number of image rotations
        String sRots = String.format("Image rotations:");
        grid.add(new Label(sRots), 0, row);
        ComboBox<Integer> nof_rots = new ComboBox<Integer>();
        // Rotations are a fixed choice from 0 to 3, so the converter reads this value without
        // parsing. It is preset from the stored count.
        nof_rots.getItems().addAll(0, 1, 2, 3);
        nof_rots.setValue(mRotations);
        grid.add(nof_rots, 1, row++);

        // Create animation ?
        String sAnimation = String.format("Create animation:");
        grid.add(new Label(sAnimation), 0, row);
        CheckBox cbAnimation = new CheckBox("");
        cbAnimation.setIndeterminate(false);
        // The animation flag is stored as an int, 1 when checked and 0 otherwise, and the box
        // starts checked for any positive stored value.
        cbAnimation.setSelected((mAnimation > 0));
        grid.add(cbAnimation, 1, row++);

        this.getDialogPane().setContent(grid);

        // Request focus on the radials field by default.
        Platform.runLater(() -> nof_radials.requestFocus());

        // Convert the result when the OK button is clicked.
        this.setResultConverter(dialogButton -> {
            if (dialogButton == okButtonType) {
                int    width = 0;
                int    height = 0;
                double CenterX = 0;
                double CenterY = 0;
                int    nRadials = 0;
                int    nRots  = 0;
                int    nAni   = 0;

                // Fields are parsed in form order. The first failure shows its own status message
                // and returns null, as Cancel does, so no stored value changes.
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

                try {
                    CenterX = Double.parseDouble(t_Centerx.getText().trim());
                }
                catch (Exception ex) {
                    Common.println(ex.getMessage());
                    Tissellator.ShowStatus(15, "Error: Bad center X-coordinate.");
                    return null;
                }
                try {
                    CenterY = Double.parseDouble(t_Centery.getText().trim());
                }
                catch (Exception ex) {
                    Common.println(ex.getMessage());
                    Tissellator.ShowStatus(15, "Error: Bad center Y-coordinate.");
                    return null;
                }

                try {
                    nRadials = Integer.parseInt(nof_radials.getText().trim());
                }
                catch (Exception ex) {
                    Common.println(ex.getMessage());
                    Tissellator.ShowStatus(15, "Error: Bad number of radials.");
                    return null;
                }

                // Values are stored only after every parse has succeeded. mAnimation must be set
                // before the registration check below, because that check chooses the size from
                // it.
                mWidth      = width;
                mHeight     = height;
                mCenterX    = CenterX;
                mCenterY    = CenterY;
                mNofRadials = nRadials;
                // The combo value is either the stored count or one of its four fixed items, so it
                // is not null here.
                mRotations  = nRots = nof_rots.getValue().intValue();
                mAnimation  = (cbAnimation.isSelected()) ? 1 : 0;

                // When not registered, the entered size is replaced by MyTransform's default size,
                // or by its animation size when animation is on. The replaced size is also stored,
                // so the next dialog shows it.
                if (!Common.mRegistration.mRegistered) {
                    // When not registered, set it to default size
                    width = MyTransform.mDefaultWidth;
                    height = MyTransform.mDefaultHeight;
                    if (mAnimation > 0) {
                        width  = MyTransform.mDefaultAniWidth;
                        height = MyTransform.mDefaultAniHeight;
                    }
                    mWidth  = width;
                    mHeight = height;
                }

                // The fields are width, height, both centre coordinates formatted by
                // MyUtil.Double2String, radials, rotations, and then "+" with animation or "-"
                // without. For example, a registered run with the defaults starts "2000 1500" and
                // ends "7 0 -".
                return String.format("%d %d %s %s %d %d %s",
                    width, height,
                    MyUtil.Double2String(CenterX),
                    MyUtil.Double2String(CenterY),
                    nRadials, nRots, (mAnimation > 0) ? "+" : "-");
            }
            return null;
        });
    }
}
