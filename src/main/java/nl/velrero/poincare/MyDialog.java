package nl.velrero.poincare;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.util.Pair;

/*
 * Dialog to enter all grid parameters: #cells horizontal & #cells vertical
 * And a radius in pixels.
 */
public class MyDialog extends Dialog<Pair<String, String>> {
  /**
   * Static, so the values persist across dialogs and SetSizes affects every instance. OK does not
   * write the entered values back here.
   */
  private static int mRadius = 25 ;
  private static int mNx = 10 ;
  private static int mNy = 10 ;


  public MyDialog() {

    // Create the custom dialog.
    setTitle("Generate grid deformation");
    setHeaderText("Enter radius in pixels.");
  }

  public void
  SetSizes (int radius, int nx, int ny) {
    mRadius = radius ;
    mNx = nx ;
    mNy = ny ;
  }

  /**
   * Builds the buttons, fields and result converter; call before showing the dialog.
   */
  public void
  Exec ( ) {
    // Set the button types.
    ButtonType okButtonType = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
    getDialogPane().getButtonTypes().addAll(okButtonType, ButtonType.CANCEL);

    // Create the labels and fields.
    GridPane grid = new GridPane();
    grid.setHgap(10);
    grid.setVgap(10);
    grid.setPadding(new Insets(20, 150, 10, 10));

    TextField radius = new TextField();
    radius.setText ("" + mRadius) ;
    TextField horizontal = new TextField();
    horizontal.setText ("" + mNx) ;
    TextField vertical = new TextField();
    vertical.setText ("" + mNy) ;

    grid.add(new Label("# pixels:"), 0, 0);
    grid.add(radius, 1, 0);
    grid.add(new Label("# horizontal cells:"), 0, 1);
    grid.add(horizontal, 1, 1);
    grid.add(new Label("# vertical cells:"), 0, 2);
    grid.add(vertical, 1, 2);

    getDialogPane().setContent(grid);

    // Request focus on the first text field by default.
    Platform.runLater(() -> radius.requestFocus());

    // Convert the result to a (radius, "horizontal vertical") pair when OK is clicked.
    setResultConverter(dialogButton -> {
      if (dialogButton == okButtonType) {
        // Empty fields fall back to "1". The text is not checked to be a number, so the caller
        // must parse it.
        String r = radius.getText().trim();
        if (r.length() == 0)
          r = "1" ;
        String h = horizontal.getText().trim();
        if (h.length() == 0)
          h = "1" ;
        String v = vertical.getText().trim();
        if (v.length() == 0)
          v = "1" ;

        // The key is the radius. The value holds both cell counts separated by one space, for the
        // caller to split.
        return new Pair<>(r, h + " " + v) ;
      }
      // Cancel or closing the dialog yields null.
      return null;
    });
  }
}
