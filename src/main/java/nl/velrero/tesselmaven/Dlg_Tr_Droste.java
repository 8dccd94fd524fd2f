package nl.velrero.tesselmaven;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

/**
 * Parameters for the Droste transform. OK yields one space-separated parameter line of 13 tokens:
 * the 12 that TransformDroste.Exec reads, then "+" or "-" for animation. Cancel or bad input
 * yields null. Token 4 is the twin-circle flag; when it is positive the caller asks for the poles
 * with Dlg_Tr_DrosteTwinCircle and appends them, so this dialog never opens that one itself.
 */
public class Dlg_Tr_Droste extends Dialog<String> {
    //-------------------------------------------------
    // Static, so the last accepted values prefill the next dialog. The defaults are those of
    // TransformDroste.GetDefaultParameters().
    private static int    mWidth     = MyTransform.mDefaultWidth;
    private static int    mHeight    = MyTransform.mDefaultHeight;
    private static int    mShape     = TransformDroste.DROSTE_RECTANGLE;
    private static double mBetween   = 3.0;
    private static int    mTwin      = 0;
    private static int    mRotate    = 1;
    private static double mRatio     = 4.0;
    private static int    mFrequency = 1;
    private static double mPreScale  = 1.0;
    private static double mPreAngle  = 0.0;
    private static double mPreShiftX = 0.0;
    private static double mPreShiftY = 0.0;
    private static int    mAnimation = 0;
    //-------------------------------------------------

    // The shapes offered, and the matching TransformDroste codes. Only shapes the transform
    // handles are listed: DROSTE_NONE and DROSTE_TWINCIRCLE have no case there.
    private static final String[] asShapes = { "Circle", "Rectangle", "Squircle", "Free format" };
    private static final int[]    anShapes = { TransformDroste.DROSTE_CIRCLE, TransformDroste.DROSTE_RECTANGLE,
                                               TransformDroste.DROSTE_SQUIRCLE, TransformDroste.DROSTE_FREEFORMAT };

    public Dlg_Tr_Droste() {
        // Create the custom dialog.
        this.setTitle("Transform into Droste effect");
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

        // Shape of the repeated frame
        String sShape = String.format("Shape:");
        grid.add(new Label(sShape), 0, row);
        ChoiceBox<String> cbShape = new ChoiceBox<String>();
        cbShape.getItems().addAll(asShapes);
        int nShapeIndex = 1;
        for (int i = 0; i < anShapes.length; i++) {
            if (anShapes[i] == mShape) {
                nShapeIndex = i;
            }
        }
        // Not editable and started on a listed item, so the selected index is always valid.
        cbShape.getSelectionModel().select(nShapeIndex);
        grid.add(cbShape, 1, row++);

        // Squircle exponent, only used by the squircle shape
        String sBetween = String.format("Squircle exponent:");
        grid.add(new Label(sBetween), 0, row);
        TextField t_between = new TextField();
        t_between.setText("" + mBetween);
        grid.add(t_between, 1, row++);

        // Twin circle: the caller asks for the two poles afterwards
        String sTwin = String.format("Twin circle:");
        grid.add(new Label(sTwin), 0, row);
        CheckBox cbTwin = new CheckBox("");
        cbTwin.setIndeterminate(false);
        cbTwin.setSelected((mTwin > 0));
        grid.add(cbTwin, 1, row++);

        // Spiral twist per level, 0 gives concentric copies
        String sRotate = String.format("Spiral rotations:");
        grid.add(new Label(sRotate), 0, row);
        TextField t_rotate = new TextField();
        t_rotate.setText("" + mRotate);
        grid.add(t_rotate, 1, row++);

        // Scale between successive copies
        String sRatio = String.format("Scale ratio:");
        grid.add(new Label(sRatio), 0, row);
        TextField t_ratio = new TextField();
        t_ratio.setText("" + mRatio);
        grid.add(t_ratio, 1, row++);

        // Frequency (power), 1 skips it
        String sFrequency = String.format("Frequency:");
        grid.add(new Label(sFrequency), 0, row);
        TextField t_frequency = new TextField();
        t_frequency.setText("" + mFrequency);
        grid.add(t_frequency, 1, row++);

        // Pre-scale
        String sPreScale = String.format("Pre-scale:");
        grid.add(new Label(sPreScale), 0, row);
        TextField t_prescale = new TextField();
        t_prescale.setText("" + mPreScale);
        grid.add(t_prescale, 1, row++);

        // Pre-rotation
        String sPreAngle = String.format("Pre-rotation [degrees]:");
        grid.add(new Label(sPreAngle), 0, row);
        TextField t_preangle = new TextField();
        t_preangle.setText("" + mPreAngle);
        grid.add(t_preangle, 1, row++);

        // Pre-shift (x,y)
        String sPreShift = String.format("Pre-shift (x,y) [pixels]:");
        grid.add(new Label(sPreShift), 0, row);
        TextField t_preshiftx = new TextField();
        t_preshiftx.setText("" + mPreShiftX);
        grid.add(t_preshiftx, 1, row);
        TextField t_preshifty = new TextField();
        t_preshifty.setText("" + mPreShiftY);
        grid.add(t_preshifty, 2, row++);

        // Create animation ?
        String sAnimation = String.format("Create animation:");
        grid.add(new Label(sAnimation), 0, row);
        CheckBox cbAnimation = new CheckBox("");
        cbAnimation.setIndeterminate(false);
        cbAnimation.setSelected((mAnimation > 0));
        grid.add(cbAnimation, 1, row++);

        this.getDialogPane().setContent(grid);

        // Request focus on the ratio field by default.
        Platform.runLater(() -> t_ratio.requestFocus());

        // Convert the result to a parameter string when the OK button is clicked.
        this.setResultConverter(dialogButton -> {
            if (dialogButton == okButtonType) {
                int    width     = 0;
                int    height    = 0;
                int    nShape    = TransformDroste.DROSTE_RECTANGLE;
                double between   = 3.0;
                int    nTwin     = 0;
                int    nRotate   = 1;
                double ratio     = 4.0;
                int    nFrequency = 1;
                double prescale  = 1.0;
                double preangle  = 0.0;
                double preshiftx = 0.0;
                double preshifty = 0.0;

                // Fields are parsed in form order, each range check right after its parse. The
                // first failure shows its status message and returns null, the same as Cancel,
                // leaving all stored values unchanged.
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
                nShape = anShapes[cbShape.getSelectionModel().getSelectedIndex()];
                try {
                    between = Double.parseDouble(t_between.getText().trim());
                }
                catch (Exception ex) {
                    Common.println(ex.getMessage());
                    Tissellator.ShowStatus(15, "Error: Bad squircle exponent.");
                    return null;
                }
                if (between <= 0) {
                    Tissellator.ShowStatus(15, "Error: Squircle exponent must be greater than 0.");
                    return null;
                }
                // The caller only tests for a positive value; the transform for non-zero.
                nTwin = (cbTwin.isSelected()) ? 1 : 0;
                try {
                    nRotate = Integer.parseInt(t_rotate.getText().trim());
                }
                catch (Exception ex) {
                    Common.println(ex.getMessage());
                    Tissellator.ShowStatus(15, "Error: Bad spiral rotations.");
                    return null;
                }
                try {
                    ratio = Double.parseDouble(t_ratio.getText().trim());
                }
                catch (Exception ex) {
                    Common.println(ex.getMessage());
                    Tissellator.ShowStatus(15, "Error: Bad scale ratio.");
                    return null;
                }
                // Ratio 1 gives log(ratio) = 0 and a meaningless image.
                if (ratio <= 1) {
                    Tissellator.ShowStatus(15, "Error: Scale ratio must be greater than 1.");
                    return null;
                }
                try {
                    nFrequency = Integer.parseInt(t_frequency.getText().trim());
                }
                catch (Exception ex) {
                    Common.println(ex.getMessage());
                    Tissellator.ShowStatus(15, "Error: Bad frequency.");
                    return null;
                }
                if (nFrequency < 1) {
                    Tissellator.ShowStatus(15, "Error: Frequency must be at least 1.");
                    return null;
                }
                try {
                    prescale = Double.parseDouble(t_prescale.getText().trim());
                }
                catch (Exception ex) {
                    Common.println(ex.getMessage());
                    Tissellator.ShowStatus(15, "Error: Bad pre-scale.");
                    return null;
                }
                // The transform divides the coordinates by the pre-scale.
                if (prescale <= 0) {
                    Tissellator.ShowStatus(15, "Error: Pre-scale must be greater than 0.");
                    return null;
                }
                try {
                    preangle = Double.parseDouble(t_preangle.getText().trim());
                }
                catch (Exception ex) {
                    Common.println(ex.getMessage());
                    Tissellator.ShowStatus(15, "Error: Bad pre-rotation.");
                    return null;
                }
                try {
                    preshiftx = Double.parseDouble(t_preshiftx.getText().trim());
                }
                catch (Exception ex) {
                    Common.println(ex.getMessage());
                    Tissellator.ShowStatus(15, "Error: Bad pre-shift X.");
                    return null;
                }
                try {
                    preshifty = Double.parseDouble(t_preshifty.getText().trim());
                }
                catch (Exception ex) {
                    Common.println(ex.getMessage());
                    Tissellator.ShowStatus(15, "Error: Bad pre-shift Y.");
                    return null;
                }

                // Reached only when every field passed. Stored before the registration check, so
                // for unregistered use the size stored here is replaced just below.
                mWidth     = width;
                mHeight    = height;
                mShape     = nShape;
                mBetween   = between;
                mTwin      = nTwin;
                mRotate    = nRotate;
                mRatio     = ratio;
                mFrequency = nFrequency;
                mPreScale  = prescale;
                mPreAngle  = preangle;
                mPreShiftX = preshiftx;
                mPreShiftY = preshifty;
                mAnimation = (cbAnimation.isSelected()) ? 1 : 0;

                // Unregistered use ignores the entered size. It takes the default size, or the
                // animation default size when animation is on. That size is stored too, so the
                // next dialog shows the size actually used. Both callers show this dialog to
                // registered users only; kept for consistency with the other dialogs.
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

                // Fields are width, height, shape, squircle exponent, twin flag, spiral rotations,
                // ratio, frequency, pre-scale, pre-rotation, pre-shift x, pre-shift y (as[0]..as[11]
                // of TransformDroste.Exec), then "+" or "-" for animation as token 12. The token
                // must always be there: the caller appends the twin poles, which the transform
                // reads as as[13]..as[16]. With the defaults, registered and animation off:
                // "1250 960 2 3.000000 0 1 4.000000 1 1.000000 0.000000 0.000000 0.000000 -".
                return String.format("%d %d %d %s %d %d %s %d %s %s %s %s %s",
                    width, height, nShape,
                    MyUtil.Double2String(between),
                    nTwin, nRotate,
                    MyUtil.Double2String(ratio),
                    nFrequency,
                    MyUtil.Double2String(prescale),
                    MyUtil.Double2String(preangle),
                    MyUtil.Double2String(preshiftx),
                    MyUtil.Double2String(preshifty),
                    (mAnimation > 0) ? "+" : "-");
            }
            return null;
        });
    }
}
