/*
 * Shows registration details from a RegInfo as a two-column grid of captions and values, with only
 * an OK button. Exec reads each getter once while building the labels, so later changes to the
 * RegInfo do not show in an open dialog. Exec must run before the dialog is shown.
 */
package nl.velrero.tesselmaven;

import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

public class DlgUserInfo extends Dialog<String> {

    public DlgUserInfo() {
        // Create the custom dialog.
        this.setTitle("User Info");
    }

    public void Exec(RegInfo oRegInfo) {
        // Set the button types.
        ButtonType okButtonType = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
        this.getDialogPane().getButtonTypes().addAll(okButtonType);

        // Create the registration-data panel.
        GridPane pnlReg = new GridPane();

        // Rows start at 1, leaving grid row 0 empty, and each detail moves Row down by one.
        int Row = 1;
        pnlReg.add(new Label("EmailAddress"), 0, Row);
        String s = oRegInfo.GetEmailAddress();
        // Each value is put in column 1 behind a "  :  " separator, beside its caption in column
        // 0.
        pnlReg.add(new Label("  :  " + s), 1, Row);
        Row++;

        pnlReg.add(new Label("Name"), 0, Row);
        s = oRegInfo.GetFullName();
        pnlReg.add(new Label("  :  " + s), 1, Row);
        Row++;

        pnlReg.add(new Label("Street"), 0, Row);
        s = oRegInfo.GetStreetAndNr();
        pnlReg.add(new Label("  :  " + s), 1, Row);
        Row++;

        pnlReg.add(new Label("City"), 0, Row);
        s = oRegInfo.GetCity();
        pnlReg.add(new Label("  :  " + s), 1, Row);
        Row++;

        pnlReg.add(new Label("Zipcode"), 0, Row);
        s = oRegInfo.GetZipcode();
        pnlReg.add(new Label("  :  " + s), 1, Row);
        Row++;

        pnlReg.add(new Label("State/Province"), 0, Row);
        s = oRegInfo.GetState();
        pnlReg.add(new Label("  :  " + s), 1, Row);
        Row++;

        pnlReg.add(new Label("Country"), 0, Row);
        s = oRegInfo.GetCountry();
        pnlReg.add(new Label("  :  " + s), 1, Row);
        Row++;

        this.getDialogPane().setContent(pnlReg);

        // Convert the result when the OK button is clicked.
        this.setResultConverter(dialogButton -> {
            // Both branches return null, so the dialog's result is always null and callers learn
            // only that it was closed.
            if (dialogButton == okButtonType) {
                return null;
            }
            return null;
        });
    }

}
