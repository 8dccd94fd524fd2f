/*
 * Asks for the SVG tile export settings in a JavaFX dialog and returns them as a Properties
 * object, or null on cancel. The constructor only sets the title and header. Exec builds the
 * buttons, the grid and the result converter, so it runs before the dialog is shown. The static
 * fields carry the values last accepted with OK into the next dialog. Scale and the two sizes sit
 * in fields that are never added to the grid, so their stored values travel back unchanged.
 */
package nl.velrero.tesselmaven;

import java.util.Properties;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

// SVGTiles - Dialogue to ask properties of the SVG Tessellations export.
public class SvgDialogTiles extends Dialog<Properties> {

	// Last entered values, kept between dialogs.
	private static String mScale = "1.0";
	private static String mSizeMM = "480";
	private static String mSizeVB = "1700";
	private static String mWidth = "2000";
	private static String mHeight = "1500";
	/**
	 * Index into the four include-tile choices, with 0 being all generated tiles; it is written
	 * back as the in_area property.
	 */
	private static int mInArea = 0;

	public SvgDialogTiles(String title) {
		this.setTitle(title);
		this.setHeaderText("Enter Properties.");

	} // Done constructor.

	public void Exec() {
		// Set the button types.
		ButtonType okButtonType = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
		this.getDialogPane().getButtonTypes().addAll(okButtonType, ButtonType.CANCEL);

		GridPane grid = new GridPane();
		grid.setHgap(10);
		grid.setVgap(10);
		grid.setPadding(new Insets(20, 150, 10, 10));

		TextField scale = new TextField();
		scale.setText(mScale);
		
		TextField size_mm = new TextField();
		size_mm.setText(mSizeMM);
		
		TextField size_vb = new TextField();
		size_vb.setText(mSizeVB);

		TextField tf_width = new TextField();
		tf_width.setText(mWidth);

		TextField tf_height = new TextField();
		tf_height.setText(mHeight);

		// Each add uses row and then increments it, which puts labels in column 0 and inputs in
		// column 1 on rows 0 to 2.
		int row = 0;
		
		grid.add(new Label("Width area"), 0, row);
		grid.add(tf_width, 1, row++);
		grid.add(new Label("Height area"), 0, row);
		grid.add(tf_height, 1, row++);
		
		grid.add(new Label("Include tiles:"), 0, row);
		ChoiceBox<String> cbInArea = new ChoiceBox<String>();
		cbInArea.getItems().add("All generated tiles");
		cbInArea.getItems().add("Partly and fully inside area");
		cbInArea.getItems().add("Inside area until border");
		cbInArea.getItems().add("Fully inside area");
		cbInArea.getSelectionModel().select(mInArea);
		grid.add(cbInArea, 1, row++);
		
		this.getDialogPane().setContent(grid);

		// Scale and the two sizes are not shown here, so focus goes to the first field shown.
		Platform.runLater(() -> tf_width.requestFocus());

		// Convert the result to properties when the OK button is clicked.
		this.setResultConverter(dialogButton -> {
			// Only the OK type created in this call matches; Cancel or closing the dialog falls
			// through to null and keeps the stored values.
			if (dialogButton == okButtonType) {
				mScale = scale.getText();
				mSizeMM = size_mm.getText();
				mSizeVB = size_vb.getText();
				mWidth = tf_width.getText();
				mHeight = tf_height.getText();
				mInArea = cbInArea.getSelectionModel().getSelectedIndex();
				Properties props = new Properties();
				props.setProperty("scale", mScale);
				props.setProperty("size_mm", mSizeMM);
				props.setProperty("size_vb", mSizeVB);
				props.setProperty("width", mWidth);
				props.setProperty("height", mHeight);
				// Stored as the decimal index, e.g. "2" for the until-border choice.
				props.setProperty("in_area", "" + mInArea);
				return props;
			}
			return null;
		});

	} // Done SvgDialogTiles.Exec.
}
