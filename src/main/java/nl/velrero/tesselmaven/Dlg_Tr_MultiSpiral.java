/*
 * Shows a modal form for the multi spiral transform and turns the accepted values into one
 * space-separated parameter string. The form asks for width, height, two arm counts, two (x,y)
 * constants, a power, image rotations and an animation flag. The static fields carry the last
 * accepted values from one dialog instance to the next, so each new form opens prefilled with
 * them. The caller constructs the dialog and calls Exec before showing it. The result is the
 * string, or null when input is bad or the dialog is cancelled.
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

/**
 * The String result comes from the converter set in Exec, so it stays null until Exec has run.
 */
public class Dlg_Tr_MultiSpiral extends Dialog<String> {
	/**
	 * These statics are shared by every instance; they seed the text fields and are overwritten
	 * only after a complete, successful parse.
	 */
	static private   int mWidth = 2000;
	static private   int mHeight = 1500;
  static private   int mNofArms1 = 5;
  static private   int mNofArms2 = 3;
  static private   double mPole1x = 0.5;
  static private   double mPole1y = 0.1;
  static private   double mPole2x = 0.5;
  static private   double mPole2y = 0.5;
  static private   int     mPower = 3;
  static private   int     mRotations = 0;
  static private   int   mAnimation = 0;

  public Dlg_Tr_MultiSpiral() {
      this.setTitle("Transform into multi spiral");
      this.setHeaderText("Enter parameters.");
   }
	 
  /**
   * Adds the buttons, the field grid and the result converter, so it must run before the dialog is
   * shown.
   */
  public void Exec() {
  	ButtonType okButtonType = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
  	getDialogPane().getButtonTypes().addAll(okButtonType, ButtonType.CANCEL);
  	// Create the parameter labels and fields.
  	GridPane grid = new GridPane();
  	grid.setHgap(10);
  	grid.setVgap(10);
  	grid.setPadding(new Insets(20, 150, 10, 10));
  	// Each label and value pair fills one row; the post-increment on the value cell moves the next
  	// pair to the following row.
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
  	String sPole = String.format("Constant1 (x,y):");
  	grid.add(new Label(sPole), 0, row);
  	final TextField t_pole1x = new TextField();
  	t_pole1x.setText(mPole1x + "");
  	// The x field goes in column 1 without advancing row, so the y field lands beside it in column
  	// 2 and advances instead.
  	grid.add(t_pole1x, 1, row);
    final TextField t_pole1y = new TextField();
  	t_pole1y.setText(mPole1y + "");
  	grid.add(t_pole1y, 2, row++);
  	sPole = String.format("Constant2 (x,y):");
  	grid.add(new Label(sPole), 0, row);
  	final TextField t_pole2x = new TextField();
  	t_pole2x.setText(mPole2x + "");
  	grid.add(t_pole2x, 1, row);
    final TextField t_pole2y = new TextField();
  	t_pole2y.setText(mPole2y + "");
  	grid.add(t_pole2y, 2, row++);
  	sPole = String.format("Power:");
  	grid.add(new Label(sPole), 0, row);
  	final TextField nof_power = new TextField();
  	nof_power.setText(mPower + "");
  	grid.add(nof_power, 1, row++);
  	String sRots = String.format("Image rotations:");
  	grid.add(new Label(sRots), 0, row);
  	ComboBox<Integer> nof_rots = new ComboBox<Integer>();
  	// Rotations are limited to 0 to 3; mRotations is only ever set from this box, so setValue
  	// always matches one of the items.
  	nof_rots.getItems().addAll(0,1,2,3);
  	nof_rots.setValue(mRotations);
  	grid.add(nof_rots, 1, row++);
  	String sAnimation = String.format("Create animation:");
  	grid.add(new Label(sAnimation), 0, row);
  	final CheckBox cbAnimation = new CheckBox("");
  	cbAnimation.setIndeterminate(false);
  	// The flag is kept as an int, where 1 means checked and 0 means unchecked.
  	cbAnimation.setSelected(mAnimation > 0);	
  	grid.add(cbAnimation, 1, row++);
  	getDialogPane().setContent(grid);
  	// Request focus on the arms-1 field by default.
  	Platform.runLater(() -> nof_arms1.requestFocus());
  	// Convert the result to a parameter string when the OK button is clicked.
  	setResultConverter(dialogButton -> {
  		// The converter is called for every closing button; only OK builds a string, and Cancel
  		// reaches the final return null.
  		if (dialogButton == okButtonType) {
  			int width = 0;
  			int height = 0;
  			int nArms1 = 0;
  			int nArms2 = 0;
  			double pole1x = 0.5;
  			double pole1y = 0.0;
  			double pole2x = -0.5;
			  double pole2y = 0.0;
  			int nPower = 0;
  			int nRots = 0;
  			int nAni = 0;
  			try {
  				// Fields are parsed in screen order, and the first failure logs the exception,
  				// shows a status message and returns null. No static is touched in that case, so
  				// the next dialog reopens with the old values. trim lets " 2000 " parse as 2000.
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
  				pole1x = Double.parseDouble(t_pole1x.getText().trim());
  			}
  			catch(Exception ex) {
  				Common.println(ex.getMessage());
  				Tissellator.ShowStatus(15, "Error: Bad constant1 X-coordinate.");
  				return null;
  			}
  			try {
  				pole1y = Double.parseDouble(t_pole1y.getText().trim());
  			}
  			catch(Exception ex) {
  				Common.println(ex.getMessage());
  				Tissellator.ShowStatus(15, "Error: Bad constant1 Y-coordinate.");
  				return null;
  			}
  			try {
  				pole2x = Double.parseDouble(t_pole2x.getText().trim());
  			}
  			catch(Exception ex) {
  				Common.println(ex.getMessage());
  				Tissellator.ShowStatus(15, "Error: Bad constant2 X-coordinate.");
  				return null;
  			}
  			try {
  				pole2y = Double.parseDouble(t_pole2y.getText().trim());
  			}
  			catch(Exception ex) {
  				Common.println(ex.getMessage());
  				Tissellator.ShowStatus(15, "Error: Bad constant2 Y-coordinate.");
  				return null;
  			}
  			try {
  				nPower = Integer.parseInt(nof_power.getText().trim());
  			}
  			catch(Exception ex) {
  				Common.println(ex.getMessage());
  				Tissellator.ShowStatus(15, "Error: Bad power.");
  				return null;
  			}
  			// Committing here, after every parse has passed, keeps the statics from holding a
  			// half-updated set.
  			mWidth = width;
	  	  mHeight = height;
	  	  mNofArms1 = nArms1;
	  	  mNofArms2 = nArms2;
	  	  mPole1x = pole1x;
	  	  mPole1y = pole1y;
	  	  mPole2x = pole2x;
	  	  mPole2y = pole2y;
	  	  mPower = nPower;
	  	  // The chained assignment unboxes the combo value once into both the static and the local
	  	  // written to the string.
	  	  mRotations = nRots = nof_rots.getValue();	
	  	  mAnimation = cbAnimation.isSelected() ? 1 : 0;
	  	  // When the registration flag is false, the typed size is replaced by MyTransform's
	  	  // defaults, or by its animation defaults if the box is checked. Those defaults are also
	  	  // written back to mWidth and mHeight, so the next form shows them instead of what was
	  	  // typed.
	  	  if(!Common.mRegistration.mRegistered) {
	  	  	width = MyTransform.mDefaultWidth;
	  	  	height = MyTransform.mDefaultHeight;
	  	  	if(mAnimation > 0) {
	  	  		width = MyTransform.mDefaultAniWidth;
	  	  		height = MyTransform.mDefaultAniHeight;
	  	  	}
	  	  	mWidth = width;
	  	  	mHeight = height;
	  	  }	
	  	  // The string has eleven tokens, and the arms-2 count comes before arms-1. With the
	  	  // unregistered branch skipped and the default fields accepted, it starts "2000 1500 3 5"
	  	  // and ends "3 0 -". A trailing "+" marks animation.
	  	  return String.format("%d %d %d %d %s %s %s %s %d %d %s", width, height, nArms2, nArms1, 
	  	  		MyUtil.Double2String(pole1x), MyUtil.Double2String(pole1y), MyUtil.Double2String(pole2x), MyUtil.Double2String(pole2y), nPower, nRots, mAnimation > 0 ? "+" : "-");
  		}
  		return null;
  		});
   	}
   }
