/*
 * Asks for an output width and height and returns them as a pair of trimmed strings, leaving
 * parsing and range checks to the caller. SetSizes supplies the starting values and must be called
 * before Exec, which copies them into the fields; Exec must run before the dialog is shown.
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
import javafx.util.Pair;

public class OutputSizeDialog extends Dialog<Pair<String, String>> {

  /**
   * Starting values for the fields; both are 0 unless SetSizes was called.
   */
  private int mWidth, mHeight;


  public OutputSizeDialog(String title) {
    setTitle(title);
    setHeaderText("Enter output size:");
  }


  public void SetSizes(int w, int h) {
    mWidth = w;
    mHeight = h;
  }


  public void Exec() {
    ButtonType okButtonType = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
    getDialogPane().getButtonTypes().addAll(okButtonType, ButtonType.CANCEL);

    GridPane grid = new GridPane();
    grid.setHgap(10);
    grid.setVgap(10);
    grid.setPadding(new Insets(20, 150, 10, 10));

    TextField horizontal = new TextField();
    horizontal.setText("" + mWidth);
    TextField vertical = new TextField();
    vertical.setText("" + mHeight);

    grid.add(new Label("Width :"), 0, 0);
    grid.add(horizontal, 1, 0);
    grid.add(new Label("Height :"), 0, 1);
    grid.add(vertical, 1, 1);

    getDialogPane().setContent(grid);

    // Request focus on the width field by default.
    Platform.runLater(() -> horizontal.requestFocus());

    //--- Convert the result to a width/height pair when the OK button is clicked.
    setResultConverter(dialogButton -> {
      if (dialogButton == okButtonType) {
        // No check is made here, so empty or non-numeric text is passed on as typed.
        return new Pair<>(horizontal.getText().trim(), vertical.getText().trim());
      }
      return null;
    });
  }
}
