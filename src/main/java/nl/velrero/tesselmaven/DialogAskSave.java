/*
 * Asks whether unsaved project data should be saved, and turns the pressed button into a string
 * code that becomes the dialog's result. Exec adds the three buttons, the label and the result
 * converter, so it has to be called before the dialog is shown.
 */
package nl.velrero.tesselmaven;

import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;

public class DialogAskSave extends Dialog<String> {

    public DialogAskSave()
        {
        setTitle("There are unsaved data.");
        }

    public void Exec()
        {
        ButtonType okButtonType = new ButtonType("Save", ButtonBar.ButtonData.OK_DONE);
        ButtonType noButtonType = new ButtonType("Don't save", ButtonBar.ButtonData.NO);
        ButtonType cancelButtonType = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
        getDialogPane().getButtonTypes().addAll(noButtonType, okButtonType, cancelButtonType);

        Label lbl = new Label("Save project ?");
        getDialogPane().setContent(lbl);

        // Result: "1" = save, "0" = don't save, "-1" = cancel
        setResultConverter(dialogButton ->
            {
            if (dialogButton == okButtonType)
                {
                return "1";
                }
            else
            if (dialogButton == noButtonType)
                {
                return "0";
                }
            else
            if (dialogButton == cancelButtonType)
                {
                return "-1";
                }
            // Any button other than the three added above falls back to "0", the same as
            // don't-save.
            return "0";
            });
        }
}
