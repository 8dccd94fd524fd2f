/*
 * Lets the user choose a registration file and type a registration code, and returns both as a
 * pair. Exec builds the form: a browse button opens a file chooser and writes the chosen path into
 * the file field. On OK the converter reads the trimmed file field and the cleaned code from
 * GetRegCode. The two text fields are instance state so that the converter and GetRegCode can read
 * them after Exec returns. Call Exec once, before showing the dialog, because it adds the buttons,
 * the content and the result converter.
 */
package nl.velrero.tesselmaven;

import java.io.File;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Pair;

public class DlgRegister extends Dialog<Pair<String, String>> {
    //----------------------------------------
    private TextField mTxfFile;
    private TextField mTxfCode;
    //----------------------------------------

    public DlgRegister() {
        // Create the custom dialog.
        this.setTitle("Register");
    }

    public void Exec(Stage stage) {
        // Set the button types.
        ButtonType okButtonType = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
        this.getDialogPane().getButtonTypes().addAll(okButtonType, ButtonType.CANCEL);

        // Create the registration-data file panel.
        GridPane pnlReg = new GridPane();

        int Row = 1;
        Label j1 = new Label("1. Ask registration information from: www.registration-desk.example");
        pnlReg.add(j1, 0, Row++);
        Label j2 = new Label("2. Enter registration information below");
        pnlReg.add(j2, 0, Row++);

        // Create registration file panel.
        HBox hb_regfile = new HBox(10);
        hb_regfile.setStyle("-fx-border-insets: 10 5 404 0;");
        Label jFile = new Label("Registration-File ");
        mTxfFile = new TextField();
        mTxfFile.setPrefWidth(400);
        mTxfFile.setMaxWidth(400);
        mTxfFile.setPromptText("Click '...' to select file   --->");
        Button btnSelect = new Button(" ... ");
        btnSelect.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(final ActionEvent e) {
                FileChooser fileChooser = new FileChooser();
                fileChooser.setTitle("Select image");

                // The registration filter is added first, so it is the one shown when the chooser
                // opens; the second filter lets any file be picked.
                FileChooser.ExtensionFilter ext1 = new FileChooser.ExtensionFilter("Registration Files", "*.usr");
                FileChooser.ExtensionFilter ext2 = new FileChooser.ExtensionFilter("All Files", "*.*");
                fileChooser.getExtensionFilters().addAll(ext1, ext2);

                // Returns null when the chooser is cancelled, and the field then keeps its current
                // text.
                File file = fileChooser.showOpenDialog(stage);
                if (file != null) {
                    String name = file.getAbsolutePath();
                    Common.println(String.format("file: %s", name));
                    mTxfFile.setText(name);
                }
            }
        });
        hb_regfile.getChildren().addAll(jFile, mTxfFile, btnSelect);
        Row++;

        HBox pnlCodes = new HBox(4);
        Label jCode = new Label("Registration-Code");
        pnlCodes.getChildren().add(jCode);

        //----------------------------------- Code control
        mTxfCode = new TextField();
        mTxfCode.setPrefWidth(200);
        mTxfCode.setMaxWidth(200);
        pnlCodes.getChildren().add(mTxfCode);

        VBox vBoxPane = new VBox(4);
        // This box is the content actually placed on the pane. It stacks the two instruction
        // labels, the file row and the code row in that order.
        vBoxPane.getChildren().addAll(j1, j2, hb_regfile, pnlCodes);
        Row++;

        this.getDialogPane().setContent(vBoxPane);

        // Convert the result when the OK button is clicked.
        this.setResultConverter(dialogButton -> {
            // Cancel or closing yields null. OK yields the pair (trimmed path, code without
            // dashes), and either part can be an empty string if nothing was entered.
            if (dialogButton == okButtonType) {
                return new Pair<>(mTxfFile.getText().trim(), GetRegCode());
            }
            return null;
        });
    }

    /**
     * Trims the typed code and then removes every hyphen anywhere in it, so " AB12-CD34 " becomes
     * "AB12CD34".
     */
    private String GetRegCode() {
        // Strip the "-" separators from the code.
        String s = mTxfCode.getText().trim();
        s = s.replace("-", "");
        return s;
    }
}
