/*
 * Shows a modal form for the poly spiral transform and returns its values as one space-separated
 * parameter string. The form asks for width, height, two arm counts, a frequency, a multiplier
 * given as radius and angle in degrees, image rotations and an animation flag. The static fields
 * keep the last accepted values across instances and prefill the next form. Exec must be called
 * before the dialog is shown. The result is null on cancel or on the first field that fails to
 * parse.
 */
package nl.velrero.tesselmaven;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

public class Dlg_Tr_PolySpiral extends Dialog<String> {
	/**
	 * These statics are shared by every instance and change only after all fields parse, so a bad
	 * entry leaves the previous values in place.
	 */
	static private   int mWidth = 2000;
	static private   int mHeight = 1500;
  static private   int mNofArms1 = 5;
  static private   int mNofArms2 = 3;
  static private   double mFrequency = 2.0;
	static private   double mMuxRadius = 1.0;
	static private   double mMuxAngle = 0.0;
  static private   int     mRotations = 0;
  static private   int   mAnimation = 0;

  public Dlg_Tr_PolySpiral() {
      this.setTitle("Transform into poly spiral");
      this.setHeaderText("Enter parameters.");
   }
	 
  public void Exec() {
  	// Exec installs the buttons, grid and converter; showing the dialog without it gives no OK
  	// button and no string result.
  	ButtonType okButtonType = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
  	getDialogPane().getButtonTypes().addAll(okButtonType, ButtonType.CANCEL);
  	// Create the parameter labels and fields.
  	GridPane grid = new GridPane();
  	grid.setHgap(10);
  	grid.setVgap(10);
  	grid.setPadding(new Insets(20, 150, 10, 10));
  	int row = 0;
  	final TextField horizontal = new TextField();
  	horizontal.setText(mWidth + "");
  	grid.add(new Label("Width:"), 0, row);
  	grid.add(horizontal, 1, row++);
  	final TextField vertical = new TextField();
  	vertical.setText(mHeight + "");
  	grid.add(new Label("Height:"), 0, row);
  	grid.add(vertical, 1, row++);
  	String sArms = String.format("Number of arms-1:");
  	grid.add(new Label(sArms), 0, row);
  	final TextField nof_arms1 = new TextField();
  	nof_arms1.setText(mNofArms1 + "");
  	grid.add(nof_arms1, 1, row++);
  	sArms = String.format("Number of arms-2:");
  	grid.add(new Label(sArms), 0, row);
  	final TextField nof_arms2 = new TextField();
  	nof_arms2.setText(mNofArms2 + "");
  	grid.add(nof_arms2, 1, row++);
  	String sFrequency = String.format("Frequency:");
  	grid.add(new Label(sFrequency), 0, row);
  	final TextField t_frequency = new TextField();
  	t_frequency.setText(mFrequency + "");
  	grid.add(t_frequency, 1, row++);
  	String sMuxy = String.format("Multiplier (radius, angle[degrees]):");
  	grid.add(new Label(sMuxy), 0, row);
  	final TextField t_muxradius = new TextField();
  	t_muxradius.setText(mMuxRadius + "");
  	// Radius and angle share one row: radius goes in column 1 without advancing, and the angle
  	// field in column 2 advances the row.
  	grid.add(t_muxradius, 1, row);
  	final TextField t_muxangle = new TextField();
  	t_muxangle.setText(mMuxAngle + "");
  	grid.add(t_muxangle, 2, row++);
  	String sRots = String.format("Image rotations:");
  	grid.add(new Label(sRots), 0, row);
  	ComboBox<Integer> nof_rots = new ComboBox<Integer>();
  	// Rotations are limited to 0 to 3, and mRotations only receives values from this box.
  	nof_rots.getItems().addAll(0,1,2,3);
  	nof_rots.setValue(mRotations);
  	grid.add(nof_rots, 1, row++);
  	String sAnimation = String.format("Create animation:");
  	grid.add(new Label(sAnimation), 0, row);
  	final CheckBox cbAnimation = new CheckBox("");
  	cbAnimation.setIndeterminate(false);
  	cbAnimation.setSelected(mAnimation > 0);	
  	grid.add(cbAnimation, 1, row++);
  	getDialogPane().setContent(grid);
  	// Request focus on the arms-1 field by default.
  	Platform.runLater(() -> nof_arms1.requestFocus());
  	// Convert the result to a parameter string when the OK button is clicked.
  	setResultConverter(dialogButton -> {
  		// Only OK builds a string; other buttons fall through to the final return null.
  		if (dialogButton == okButtonType) {
  			int width = 0;
  			int height = 0;
  			int nArms1 = 0;
  			int nArms2 = 0;
  			double frequency = 2.0;
  			double muxRadius = 1.0;
  			double muxAngle = 0.0;
  			int nRots = 0;
  			int nAni = 0;
  			try {
  				// Parsing follows screen order. The first bad field logs its exception message,
  				// shows a status naming the field and returns null before any later field is read.
  				width = Integer.parseInt(horizontal.getText().trim());
  			}
  			catch(Exception ex) {
  				Common.println(ex.getMessage());
  				Tissellator.ShowStatus(15, "Error: Bad width.");
  				return null;
  			}
  			try {
  				height = Integer.parseInt(vertical.getText().trim());
  			}
  			catch(Exception ex) {
  				Common.println(ex.getMessage());
  				Tissellator.ShowStatus(15, "Error: Bad height.");
  				return null;
  			}
  			try {
  				nArms1 = Integer.parseInt(nof_arms1.getText().trim());
  			}
  			catch(Exception ex) {
  				Common.println(ex.getMessage());
  				Tissellator.ShowStatus(15, "Error: Bad number of arms-1.");
  				return null;
  			}
  			try {
  				nArms2 = Integer.parseInt(nof_arms2.getText().trim());
  			}
  			catch(Exception ex) {
  				Common.println(ex.getMessage());
  				Tissellator.ShowStatus(15, "Error: Bad number of arms-2.");
  				return null;
  			}
  			try {
  				// Double.parseDouble accepts forms such as "2", "2.5" or "1e1" after trimming, so
  				// the frequency need not contain a decimal point.
  				frequency = Double.parseDouble(t_frequency.getText().trim());
  			}
  			catch(Exception ex) {
  				Common.println(ex.getMessage());
  				Tissellator.ShowStatus(15, "Error: Bad frequency.");
  				return null;
  			}
  			try {
  				muxRadius = Double.parseDouble(t_muxradius.getText().trim());
  			}
  			catch(Exception ex) {
  				Common.println(ex.getMessage());
  				Tissellator.ShowStatus(15, "Error: Bad multiplier radius.");
  				return null;
  			}
  			try {
  				muxAngle = Double.parseDouble(t_muxangle.getText().trim());
  			}
  			catch(Exception ex) {
  				Common.println(ex.getMessage());
  				Tissellator.ShowStatus(15, "Error: Bad multiplier angle.");
  				return null;
  			}
  			// Statics are written only here, after every parse has succeeded.
  			mWidth = width;
 	  	  mHeight = height;
	  	  mNofArms1 = nArms1;
	  	  mNofArms2 = nArms2;
	  	  mFrequency = frequency;
	  	  mMuxRadius = muxRadius;
	  	  mMuxAngle = muxAngle;
	  	  // The chained assignment feeds the unboxed combo value to both the static and the local
	  	  // used in the output.
	  	  mRotations = nRots = nof_rots.getValue();	
	  	  mAnimation = cbAnimation.isSelected() ? 1 : 0;
	  	  // Nine tokens with arms-2 before arms-1; the doubles go through MyUtil.Double2String.
	  	  // Unlike the multi spiral form, the typed width and height are always passed through
	  	  // unchanged. With defaults the string starts "2000 1500 3 5" and ends "0 -".
	  	  return String.format("%d %d %d %d %s %s %s %d %s", width, height, nArms2, nArms1, 
	  	  		MyUtil.Double2String(frequency), MyUtil.Double2String(muxRadius), MyUtil.Double2String(muxAngle), nRots, mAnimation > 0 ? "+" : "-");
  		}
  		return null;
  		});
   	}
  }
