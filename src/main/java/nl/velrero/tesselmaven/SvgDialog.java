/*
 * Asks for SVG export properties (scale, size in millimetres and viewbox size) while showing the
 * drawing's X and Y ranges passed in through SetSizes. The entered texts are kept in static
 * fields, so each new dialog starts with the values from the last OK. They are returned unchecked
 * in a Properties object.
 */
package nl.velrero.tesselmaven;

import java.util.Properties;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

public class SvgDialog extends Dialog<Properties> {

    /**
     * Shared by all instances for the life of the program and changed only on OK; Cancel keeps the
     * previous texts.
     */
    private static String mScale = "1.0";
    private static String mSizeMM = "480";
    private static String mSizeVB = "1700";
    /**
     * Shown only in the range labels; they have no effect on the result.
     */
    private double mMinX, mMaxX, mMinY, mMaxY;

    
    public SvgDialog(String title){
        setTitle(title);
        setHeaderText("Enter Properties.");
    }

    /**
     * Call before Exec, which formats these into the range labels; if it is not called, the labels
     * show zeros.
     */
    public void SetSizes(double minx, double maxx, double miny, double maxy){
        mMinX = minx;
        mMaxX = maxx;
        mMinY = miny;
        mMaxY = maxy;
    }

    public void Exec(){
        ButtonType okButtonType = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
        // Set the button types.
        getDialogPane().getButtonTypes().addAll(okButtonType, ButtonType.CANCEL);

        // Create the labels and fields for the SVG properties.
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 150, 10, 10));

        TextField scale = new TextField();
        scale.setText(mScale);

        TextField size_mm = new TextField();
        size_mm.setText(mSizeMM);

        TextField size_vb = new TextField();
        size_vb.setText(mSizeVB);

        String sx = String.format("X-range: %s - %s",MyUtil.Double2String73(mMinX), MyUtil.Double2String73(mMaxX));
        grid.add(new Label(sx), 0, 0);
        String sy = String.format("Y-range: %s - %s",MyUtil.Double2String73(mMinY), MyUtil.Double2String73(mMaxY));
        grid.add(new Label(sy), 0, 1);
        grid.add(new Label("Scale :"), 0, 2);
        grid.add(scale, 1, 2);
        grid.add(new Label("Size [mm] :"), 0, 3);
        grid.add(size_mm, 1, 3);
        grid.add(new Label("Size viewbox"), 0, 4);
        grid.add(size_vb, 1, 4);

        getDialogPane().setContent(grid);

        // Request focus on the scale field by default.
        Platform.runLater(() -> scale.requestFocus());

        // On OK, remember the entered values and return them as properties.
        this.setResultConverter(dialogButton -> {
            if (dialogButton == okButtonType) {
                // Texts are stored and returned exactly as typed, with no trimming or parsing, so
                // any conversion happens where the properties are used.
                mScale = scale.getText();
                mSizeMM = size_mm.getText();
                mSizeVB = size_vb.getText();
                Properties props = new Properties();
                props.setProperty("scale", mScale);
                props.setProperty("size_mm", mSizeMM);
                props.setProperty("size_vb", mSizeVB);
                return props;
            }
            return null;
        });

    }
    
}
