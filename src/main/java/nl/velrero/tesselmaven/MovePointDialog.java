/*
 * Asks the user for new X and Y values of a point. The old point's coordinates, formatted by
 * MyUtil.Double2String73, appear in two editable fields beside labels repeating them. The dialog
 * yields the two raw strings as a Pair. Exec only builds the content, buttons and result
 * converter; the caller then shows the dialog and parses the strings.
 */
package nl.velrero.tesselmaven;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.util.Pair;

public class MovePointDialog extends Dialog<Pair<String, String>> {
    public MovePointDialog(String title) {
        setTitle(title);
        setHeaderText("Enter new coordinates:");
    }
    
    public void Exec(Point2D OldPoint){
        ButtonType okButtonType = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
                    
        getDialogPane().getButtonTypes().addAll(okButtonType, ButtonType.CANCEL);
        // Create the coordinate labels and fields.
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 150, 10, 10));

        // The old values fill both the editable fields and the Previous labels, so pressing OK
        // without edits returns the formatted old coordinates.
        String sx = MyUtil.Double2String73(OldPoint.getX());
        String sy = MyUtil.Double2String73(OldPoint.getY());
       
        TextField coordx = new TextField();
        coordx.setText(sx);
        TextField coordy = new TextField();
        coordy.setText(sy);


        int row = 0;
           
        grid.add(new Label("New X-coordinate :"), 0, row);
        grid.add(coordx, 1, row);
        grid.add(new Label(String.format("( Previous X : %s )", sx)), 2,row);
        row++;

        grid.add(new Label("New Y-coordinate :"), 0, row);
        grid.add(coordy, 1, row);
        grid.add(new Label(String.format("( Previous Y : %s )", sy)), 2, row);
        row++;
      
        getDialogPane().setContent(grid);

        // Request focus on the X-coordinate field by default.
        Platform.runLater(() -> coordx.requestFocus());

        // Convert the result to a coordinate pair when the OK button is clicked.
        setResultConverter(dialogButton -> {
            // OK yields the typed texts unparsed and unchecked; any other button gives null, which
            // the caller has to handle.
            if (dialogButton == okButtonType) {
                return new Pair<>(coordx.getText(), coordy.getText());
            }
            return null;
        });
        
    }
}
