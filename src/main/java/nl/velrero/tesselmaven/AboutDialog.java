/*
 * Builds an information dialog with a single OK button and a centred column of text labels. The
 * constructor only sets the title, so Exec must be called before the dialog is shown to add the
 * button and content.
 */
package nl.velrero.tesselmaven;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public class AboutDialog extends Dialog<String> {
	public AboutDialog() {
		setTitle("About");
	}

	public void Exec() {
		ButtonType okButtonType = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
		getDialogPane().getButtonTypes().addAll(new ButtonType[]{okButtonType});

		VBox vBoxPane = new VBox(4);
		vBoxPane.setAlignment(Pos.CENTER);
		vBoxPane.getChildren().addAll(new Node[]{new Label("TISSELLATOR by Sam Example"),
				new Label("(c) 2021-2024"),
				new Label("www.tiling-studio.example"),
				new Label("Version: 1.9.8")
				});
		getDialogPane().setContent(vBoxPane);

		// Whichever button closes the dialog, the converter returns null, so the dialog never
		// yields a result value.
		setResultConverter(dialogButton -> {
			if (dialogButton == okButtonType) {
				return null;
			}
			return null;
		});
	}

}
