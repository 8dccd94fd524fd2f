package nl.velrero.tesselmaven;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

/**
 * Asks for the number of images. Returns the trimmed text unparsed, or null on cancel, so the
 * caller must parse and validate it.
 */
public class SpiralMultiDialog extends Dialog<String> {
    
    public SpiralMultiDialog(){
        setTitle("Multi Tessellation");
        setHeaderText("Enter number of images:");
    }

    /**
     * mMulti only prefills the field. Call once per instance before showing, since each call adds
     * the buttons again.
     */
    public void Exec(int mMulti){
        ButtonType okButtonType = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
        // Set the button types.
        getDialogPane().getButtonTypes().addAll(okButtonType, ButtonType.CANCEL);

        // Create the label and field for the number of images.
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 150, 10, 10));

        TextField tf_multi = new TextField();
        tf_multi.setText(""+mMulti);
        grid.add(new Label("Number :"), 0, 0);
        grid.add(tf_multi, 1, 0);

        getDialogPane().setContent(grid);

        // Request focus on the number field by default.
        Platform.runLater(() -> tf_multi.requestFocus());

        // On OK, return the entered number as trimmed text.
        this.setResultConverter(dialogButton -> {
            if (dialogButton == okButtonType) {
                return tf_multi.getText().trim();
            }
            return null;
        });
    }
    
}
