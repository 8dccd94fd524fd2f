/*
 * Asks for the number of substitution steps and returns it as a decimal string. The value is kept
 * in a static field, so each new dialog shows the last accepted number, starting at 2. Exec builds
 * the single field and the result converter, and must run before the dialog is shown.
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

public class Dlg_NofSubst extends Dialog<String> {
    //----------------------------------------------------------------------------
    private static int mNof = 2;
    //----------------------------------------------------------------------------

    public Dlg_NofSubst() {
        // Create the dialog.
        this.setTitle("Number of substitution steps");
        this.setHeaderText("Enter parameters.");
    }

    public void Exec() {
        // Set the button types.
        ButtonType okButtonType = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
        this.getDialogPane().getButtonTypes().addAll(okButtonType, ButtonType.CANCEL);

        // Create the input panel.
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 150, 10, 10));

        int row = 0;

        // Number of steps
        TextField tf_nof = new TextField();
        tf_nof.setText("" + mNof);
        grid.add(new Label("# steps:"), 0, row);
        grid.add(tf_nof, 1, row++);

        this.getDialogPane().setContent(grid);

        // Request focus on the steps field by default.
        Platform.runLater(() -> tf_nof.requestFocus());

        // Convert the result when the OK button is clicked.
        this.setResultConverter(dialogButton -> {
            if (dialogButton == okButtonType) {
                int nof = 0;

                // Text that is not an integer shows a status message and returns null, the same
                // result as Cancel, and leaves mNof unchanged.
                try {
                    nof = Integer.parseInt(tf_nof.getText().trim());
                }
                catch (Exception ex) {
                    Common.println(ex.getMessage());
                    Tissellator.ShowStatus(15, "Error: Bad number.");
                    return null;
                }
                // Zero and negative numbers are rejected as well, so only a value of 1 or more is
                // stored; e.g. " 3 " is trimmed, stored and returned as "3".
                if (nof <= 0) {
                    Tissellator.ShowStatus(15, "Error: Number must be positive.");
                    return null;
                }

                mNof = nof;

                return  String.format("%d", nof);
            }
            return null;
        });
    }
}
