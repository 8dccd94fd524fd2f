/*
 * Asks for a single direction count for the pattern named by a major and a minor code, and returns
 * it as a decimal string. The constructor only sets the title and header; Exec adds the buttons,
 * the one-field grid and the result converter, so it belongs before the dialog is shown. The last
 * accepted count is kept in a static field that all instances share, and it pre-fills the next
 * dialog.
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

public class NewAnyLimit_Dialog extends Dialog<String> {
    private int mMajor = 0;
    private int mMinor = 0;
    /**
     * Starts at 5 and changes only when an entry is accepted, so a rejected or cancelled entry
     * keeps the previous default.
     */
    private static int mNofDirections = 5;

    public NewAnyLimit_Dialog(int major, int minor) {
        mMajor = major;
        mMinor = minor;
        String[] ss = TsConfig.GetName(mMajor,mMinor);
        setTitle(ss[0]);
        setHeaderText("Enter parameters.");
    }
    public void Exec() {
        ButtonType okButtonType = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
        getDialogPane().getButtonTypes().addAll(okButtonType, ButtonType.CANCEL);

// Create the directions label and field.
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 150, 10, 10));

        String sEven = "";
        // Minor codes 526 and 527 take only even counts; the label says so here and the converter
        // enforces it below.
        switch (mMinor) {
            case 526:
            case 527:
                sEven = "EVEN ";
                break;
            default:
                break;
        }

        String sDirs1 = String.format("Number of %sdirections:",sEven);
        grid.add(new Label(sDirs1), 0, 0);
        TextField nof_dirs1 = new TextField();
        nof_dirs1.setText(""+mNofDirections);
        grid.add(nof_dirs1, 1, 0);
        getDialogPane().setContent(grid);

// Request focus on the directions field by default.
        Platform.runLater(() -> nof_dirs1.requestFocus());

// Convert the result to a parameter string when the OK button is clicked.
        setResultConverter(dialogButton -> {
            if (dialogButton == okButtonType) {
                int nDirs1 = 0;

                //DO ALL INPUT CHECKING HERE.
                try {
                    nDirs1 = Integer.parseInt(nof_dirs1.getText().trim());
                }
                catch (Exception ex) {
                    Common.println(ex.getMessage());
                    Tissellator.ShowStatus(15,"Error: Bad number of directions.");
                    return null;
                }
                // This check runs before the parity test, so the remainder there is never
                // negative: 2 is rejected here, 5 passes here but fails the even test for 526 or
                // 527, and 6 is accepted.
                if (nDirs1 < 3) {
                    Tissellator.ShowStatus(15,"Error: Number of directions must be at least 3.");
                    return null;
                }
                switch (mMinor) {
                    case 526:
                    case 527:
                        if ((nDirs1 % 2) == 1) {
                            Tissellator.ShowStatus(15,"Error: Number of directions must be even.");
                            return null;
                        }
                        break;
                    default:
                        break;
                }
                // Stored only after every check passes, so a null result never changes the
                // remembered default.
                mNofDirections = nDirs1;

                return String.format("%d", nDirs1);
            }
            return null;
        });
    }
}
