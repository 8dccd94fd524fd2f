/*
 * Asks for the number of leaf triangles and returns it as a string. Exec works out the minimum
 * count from the minor value, builds the single-field form and installs the converter, and it must
 * run before the dialog is shown. Input that is too small or does not parse is raised to that
 * minimum instead of being rejected.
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

public class NewSpiral_SA_Dialog extends Dialog<String> {

    private int mMajor = 0;
    private int mMinor = 0;
    private int mMinN;
    private int mN;

    public NewSpiral_SA_Dialog(int major, int minor) {
        mMajor = major;
        mMinor = minor;

        String[] ss = TsConfig.GetName(major, minor);
        setTitle(ss[0]);
        setHeaderText("Enter parameters.");
    }

    public void Exec() {
        // Minimum number of leaf triangles depends on the variant
        switch (mMinor) {
            case 4:
                mMinN = 3;
                break;
            case 5:
                mMinN = 4;
                break;
            case 6:
                mMinN = 5;
                break;
        }
        // For any minor other than 4, 5 or 6, mMinN keeps its int default of 0, so the floor is 0.
        mN = mMinN;

        ButtonType okButtonType = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
        getDialogPane().getButtonTypes().addAll(okButtonType, ButtonType.CANCEL);

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 150, 10, 10));

        TextField nof_leaves = new TextField();
        nof_leaves.setText("" + mN);
        // The label shows the computed minimum, for example "Number (>=4)" when the minor is 5.
        String sLabel = String.format("Number (>=%d) of leaf triangles :", mMinN);
        grid.add(new Label(sLabel), 0, 0);

        grid.add(nof_leaves, 1, 0);

        getDialogPane().setContent(grid);

        Platform.runLater(() -> nof_leaves.requestFocus());

        setResultConverter(dialogButton -> {
            if (dialogButton != okButtonType)
                return null;

            try {
                // When parsing fails, mN keeps the value set in Exec, which is mMinN, so OK still
                // returns a number.
                mN = Integer.parseInt(nof_leaves.getText().trim());
            } catch (Exception ex) {
                Common.println(ex.getMessage());
            }
            // Values below the floor are raised, not rejected: with minor 5, typing 2 returns "4".
            if (mN < mMinN)
                mN = mMinN;

            return "" + mN;
        });
    }
}
