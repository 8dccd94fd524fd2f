/*
 * Collects the parameters for the spiral transform in a JavaFX dialog and turns them into one
 * space-separated result string. Exec must be called before the dialog is shown: it adds the OK
 * and Cancel buttons, builds the grid of fields pre-filled from the static fields, and installs
 * the result converter. On OK the converter parses the text fields in a fixed order. At the first
 * one that fails it shows a status message and returns null; otherwise it stores the values back
 * into the statics and formats them. Cancel also yields null.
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

public class Dlg_Tr_Spiral extends Dialog<String> {
	// Static, so the last entered values are kept between dialogs
	private static int mWidth = 2000;
	private static int mHeight = 1500;
	private static double mCenterX = 0.0;
	private static double mCenterY = 0.0;
	private static int mNofArms1 = 5;
	private static int mNofArms2 = 3;
	/**
	 * Chosen value of the rotations combo box, one of 0 to 3.
	 */
	private static int mRotations = 0;
	/**
	 * Animation flag kept as 1 or 0 and turned back into a check box state with mAnimation>0.
	 */
	private static int mAnimation = 0;
	
	public Dlg_Tr_Spiral() {
	    setTitle("Transform into spiral");
	    setHeaderText("Enter parameters.");
	}
	
	public void Exec() {
	    // Set the button types.
	    ButtonType okButtonType = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
	    getDialogPane().getButtonTypes().addAll(okButtonType, ButtonType.CANCEL);
		
	    // Create the layout
	    GridPane grid = new GridPane();
	    grid.setHgap(10);    	grid.setVgap(10);
	    grid.setPadding(new Insets(20, 150, 10, 10));

	    // Post-incremented after each field, so every parameter gets its own grid row; only the
	    // center row fills column 2 as well.
	    int row = 0;
	    // Destination width
	    TextField horizontal = new TextField();
	    horizontal.setText(""+mWidth);
	    grid.add(new Label("Width:"), 0, row);
	    grid.add(horizontal, 1, row++);

	    // Destination height
	    TextField vertical = new TextField();
	    vertical.setText(""+mHeight);
	    grid.add(new Label("Height:"), 0, row);
	    grid.add(vertical, 1, row++);

    	String sCenter = String.format("Center (x,y):");	
		grid.add(new Label(sCenter), 0, row); 	
		TextField t_Centerx = new TextField();		t_Centerx.setText(""+ mCenterX);   
	    grid.add(t_Centerx, 1, row);
    	TextField t_Centery = new TextField();		t_Centery.setText(""+ mCenterY);   
		grid.add(t_Centery, 2, row++);

		String sArms1 = String.format("Number of arms-1:");	
		grid.add(new Label(sArms1), 0, row); 	
	    TextField nof_arms1 = new TextField();	nof_arms1.setText(""+ mNofArms1);      
		grid.add(nof_arms1, 1, row++);

		String sArms2 = String.format("Number of arms-2:");	
		grid.add(new Label(sArms2), 0, row); 	
	    TextField nof_arms2 = new TextField();	nof_arms2.setText(""+ mNofArms2);      
		grid.add(nof_arms2, 1, row++);

	    // Image rotations
		String sRots = String.format("Image rotations:");	
	    grid.add(new Label(sRots), 0, row); 
	    ComboBox<Integer> nof_rots = new ComboBox<>();
	    nof_rots.getItems().addAll(0, 1, 2, 3);
	    nof_rots.setValue(mRotations);
	    grid.add(nof_rots, 1, row++);

		String sAnimation = String.format("Create animation:");	
	    grid.add(new Label(sAnimation), 0, row); 
	    CheckBox cbAnimation = new CheckBox(""); 
	    cbAnimation.setIndeterminate(false);
	    cbAnimation.setSelected(mAnimation>0);
	    grid.add(cbAnimation, 1, row++);
	    
	    getDialogPane().setContent(grid);

	    // Deferred to the FX event queue so the focus request runs after the current pass, once
	    // the pane content is set.
	    Platform.runLater(()->nof_arms1.requestFocus());
	    setResultConverter(dialogButton -> {
	        if (dialogButton == okButtonType ) {
	        	// These start at zero, but each one is overwritten by its parse or the converter
	        	// returns before it is used.
	        	int width=0, height=0;
	        	double CenterX=0.0, CenterY=0.0;
	        	int nArms1=0, nArms2=0, nRots=0, nAni=0;
	    		try {
	    			width = Integer.parseInt(horizontal.getText().trim());
	    		} catch (Exception ex) { 
	    			Common.println( ex.getMessage() ); 
	    			Tissellator.ShowStatus( 15, "Error: Bad width." );
	    			return null;
	    		}
	    		try {
	    			height = Integer.parseInt(vertical.getText().trim());
	    		} catch (Exception ex) { 
	    			Common.println( ex.getMessage() );
	    			Tissellator.ShowStatus( 15, "Error: Bad height." );
	    			return null;
	    		}
	    		try {
	    			CenterX = Double.parseDouble( t_Centerx.getText().trim() );
	    		} catch (Exception ex) { 
	    			Common.println( ex.getMessage() );
	    			Tissellator.ShowStatus( 15, "Error: Bad center X-coordinate." );
	    			return null;
	    		}
	    		try {
	    			CenterY = Double.parseDouble( t_Centery.getText().trim() );
	    		} catch (Exception ex) { 
	    			Common.println( ex.getMessage() ); 
	    			Tissellator.ShowStatus( 15, "Error: Bad center Y-coordinate." );
	    			return null;
	    		}
	    		try {
	    			nArms1 = Integer.parseInt( nof_arms1.getText().trim() );
	    		} catch (Exception ex) { 
	    			Common.println( ex.getMessage() ); 
	    			Tissellator.ShowStatus( 15, "Error: Bad number of arms-1." );
	    			return null;
	    		}
	    		try {
	    			nArms2 = Integer.parseInt( nof_arms2.getText().trim() );
	    		} catch (Exception ex) { 
	    			Common.println( ex.getMessage() ); 
	    			Tissellator.ShowStatus( 15, "Error: Bad number of arms-2." );
	    			return null;
	    		}
	    		
	    		// Reached only after all six parses succeed, so a bad entry leaves the previous
	    		// values in place for the next dialog.
	    		mWidth = width;		mHeight = height;
	    		mCenterX = CenterX;	mCenterY = CenterY;
	    		mNofArms1 = nArms1;	mNofArms2 = nArms2;		
	    		// The combo box always holds a value, since it is set from mRotations and limited
	    		// to items 0 to 3.
	    		mRotations = nRots = nof_rots.getValue();
	    		mAnimation = cbAnimation.isSelected() ? 1 : 0;
	    		

		    	// Unregistered: fall back to the default sizes
		    	if ( ! Common.mRegistration.mRegistered ) {
					width  = MyTransform.mDefaultWidth;
					height = MyTransform.mDefaultHeight;
					if ( mAnimation > 0 ) {
						width	= MyTransform.mDefaultAniWidth;
						height  = MyTransform.mDefaultAniHeight;
					}		
					// Overwriting the statics makes the next dialog open with the default size
					// instead of the typed one; the animation defaults win when the check box is
					// set.
					mWidth=width;	mHeight = height;
		    	}

		    	// Arms-2 comes before arms-1 in the output. For example, 2000, 1500, center 0,0,
		    	// arms 5 and 3, no rotation and no animation give "2000 1500 x y 3 5 0 -", with x
		    	// and y formatted by MyUtil.Double2String.
		    	return String.format( "%d %d %s %s %d %d %d %s", width, height, MyUtil.Double2String(CenterX), MyUtil.Double2String(CenterY), nArms2, nArms1, nRots, mAnimation>0?"+":"-");
	        }
	        return null;
	    });

	}

}
