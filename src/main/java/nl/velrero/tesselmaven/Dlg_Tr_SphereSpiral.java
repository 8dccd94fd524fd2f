/*
 * Shows a modal form for the sphere spiral transform and encodes its inputs as a space-separated
 * parameter string. It asks for one diameter, two arm counts, an altitude and an azimuth in
 * degrees, image rotations and an animation flag. Altitude must lie in 0 to 90 and azimuth in 0 to
 * 360. The static fields keep the last accepted values and prefill the next instance. Exec must be
 * called before the dialog is shown, and the result is null on cancel or bad input.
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

public class Dlg_Tr_SphereSpiral extends Dialog<String> {
	/**
	 * A single size value serves as the diameter; it is stored and emitted as the width.
	 */
	static private   int mWidth = 1600;
  static private   int mNofArms1 = 11;
  static private   int mNofArms2 = 3;
  static private   double mAzimuth = 20.0;
  static private   double mAltitude = 45.0;
  static private   int     mRotations = 0;
  static private   int   mAnimation = 0;

  public Dlg_Tr_SphereSpiral() {
      this.setTitle("Transform into " + "sphere spiral");
      this.setHeaderText("Enter parameters.");
   }
	 
  public void Exec() {
  	// Buttons, fields and converter exist only after Exec, so it has to run before the dialog is
  	// shown.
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
  	grid.add(new Label("Diameter :"), 0, row);
  	grid.add(horizontal, 1, row++);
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
  	// Altitude is placed above azimuth on screen, but the converter checks azimuth first, so with
  	// both bad the azimuth error is reported.
  	String sAltitude = String.format("Altitude [0-90 degrees]:");
  	grid.add(new Label(sAltitude), 0, row);
  	final TextField t_altitude = new TextField();
  	t_altitude.setText(mAltitude + "");
  	grid.add(t_altitude, 1, row++);
  	String sAzimuth = String.format("Azimuth [0-360 degrees]:");
  	grid.add(new Label(sAzimuth), 0, row);
  	final TextField t_azimuth = new TextField();
  	t_azimuth.setText(mAzimuth + "");
  	grid.add(t_azimuth, 1, row++);
  	String sRots = String.format("Image rotations:");
  	grid.add(new Label(sRots), 0, row);
  	ComboBox<Integer> nof_rots = new ComboBox<Integer>();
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
  		// Any button other than OK falls through to return null.
  		if (dialogButton == okButtonType) {
  			int width = 0;
  			int nArms1 = 0;
  			int nArms2 = 0;
  			double dAzimuth = 0.0;
  			double dAltitude = 0.0;
  			int nRots = 0;
  			int nAni = 0;
  			try {
  				// Each parse failure logs the exception, shows a status and returns null, so no
  				// static changes and no later field is read.
  				width = Integer.parseInt(horizontal.getText().trim());
  			}
  			catch(Exception ex) {
  				Common.println(ex.getMessage());
  				Tissellator.ShowStatus(15, "Error: Bad diameter.");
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
  				dAzimuth = Double.parseDouble(t_azimuth.getText().trim());
  			}
  			catch(Exception ex) {
  				Common.println(ex.getMessage());
  				Tissellator.ShowStatus(15, "Error: Bad azimuth.");
  				return null;
  			}
  			// Both bounds are inclusive: 0 and 360 pass, while 360.5 or -1 return null with a
  			// range message and without logging.
  			if(dAzimuth < 0 || dAzimuth > 360) {
  				Tissellator.ShowStatus(15, "Error: Azimuth must be in the range 0-360 degrees.");
  				return null;
  			}
  			try {
  				dAltitude = Double.parseDouble(t_altitude.getText().trim());
  			}
  			catch(Exception ex) {
  				Common.println(ex.getMessage());
  				Tissellator.ShowStatus(15, "Error: Bad altitude.");
  				return null;
  			}
  			// Same inclusive check for 0 to 90: 90 passes and 90.1 is rejected.
  			if(dAltitude < 0 || dAltitude > 90) {
  				Tissellator.ShowStatus(15, "Error: Altitude must be in the range 0-90 degrees.");
  				return null;
  			}
  			// Statics are committed only once every parse and range check has passed.
  			mWidth = width;
 	  	  mNofArms1 = nArms1;
	  	  mNofArms2 = nArms2;
	  	  mAzimuth = dAzimuth;
	  	  mAltitude = dAltitude;
	  	  mRotations = nRots = nof_rots.getValue();	
	  	  mAnimation = cbAnimation.isSelected() ? 1 : 0;
	  	  // When the registration flag is false, the diameter becomes MyTransform's default width,
	  	  // or its animation width when the box is checked. That value is also written to mWidth,
	  	  // so the next form shows it.
	  	  if(!Common.mRegistration.mRegistered) {
	  	  	width = MyTransform.mDefaultWidth;
	  	  	if(mAnimation > 0) {
	  	  		width = MyTransform.mDefaultAniWidth;
	  	  	}
	  	  	mWidth = width;
	  	  }	
	  	  // Seven tokens, with arms-2 before arms-1 and azimuth before altitude. With the
	  	  // unregistered branch skipped and the defaults accepted, it starts "1600 3 11" and ends
	  	  // "0 -".
	  	  return String.format("%d %d %d %s %s %d %s", width, nArms2, nArms1, 
	  	  		 MyUtil.Double2String(dAzimuth), MyUtil.Double2String(dAltitude),  nRots, mAnimation > 0 ? "+" : "-");
  		}
  		return null;
  		});
   	}
  }
