/*
 * Collects one gamma value per direction through a form and returns the raw texts. The constructor
 * fixes the direction count. Exec builds one labelled field per direction, prefilled from the
 * given array, and sets a converter that hands back the field texts on OK. The count and the last
 * gamma array are static, so every instance shares them and a later construction changes what an
 * earlier instance would build. Exec must run before the dialog is shown, since it adds the
 * buttons, the content and the converter.
 */
package nl.velrero.tesselmaven;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

public class DlgGammaScheme extends Dialog<List<String>> {
    //----------------------------------------------------------
    private static int mNofDirs = 2;
    /**
     * Replaced on each Exec call and read there only to prefill the fields.
     */
    private static double aGammas[] = null;
    //----------------------------------------------------------

    public DlgGammaScheme(int nof) {
        mNofDirs = nof;

        // Create the dialog.
        this.setTitle("Multigrid");
        this.setHeaderText("Set gamma values.");
    }

    public void Exec(double gammas[]) {
        aGammas = gammas;

        // Set the button types.
        ButtonType okButtonType = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
        this.getDialogPane().getButtonTypes().addAll(okButtonType, ButtonType.CANCEL);

        // Create the input panel with input fields.
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 150, 10, 10));

        TextField tf_gammas[] = new TextField[mNofDirs];
        for (int f = 0; f < mNofDirs; f++) {
            // Labels are 1-based, so direction index 0 shows as "Gamma [1] :".
            String sGamma = String.format("Gamma [%d] :", (f + 1));
            grid.add(new Label(sGamma), 0, f);

            tf_gammas[f] = new TextField();
            tf_gammas[f].setPrefWidth(100);
            tf_gammas[f].setMaxWidth(100);
            String sfn = "";
            // Fields past the array's length start empty, as do all fields when the array is null;
            // e.g. three directions with a two-element array leave the third field blank.
            if (aGammas != null && aGammas.length > f) {
                sfn = "" + aGammas[f];
            }
            tf_gammas[f].setText(sfn);
            grid.add(tf_gammas[f], 1, f);
        }
        this.getDialogPane().setContent(grid);

        // Request focus on the first field by default.
        Platform.runLater(() -> tf_gammas[0].requestFocus());

        // Convert the result when the OK button is clicked.
        this.setResultConverter(dialogButton -> {
            // Texts come back unparsed and in field order, so callers must convert and check them;
            // any other button yields null.
            if (dialogButton == okButtonType) {
                List<String> result = new ArrayList<>();

                for (int f = 0; f < mNofDirs; f++)
                    result.add(tf_gammas[f].getText());

                return result;
            }
            return null;
        });
    }
}
