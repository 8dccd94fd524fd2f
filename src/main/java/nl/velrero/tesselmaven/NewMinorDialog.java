/*
 * Shows a grid of image toggle buttons, one for each minor tessellation of a chosen major type,
 * and returns the picked minor as a string, or null on cancel. The constructor only stores the
 * major; Exec then calls Init, which loads that major's minor list and enable flags through
 * SetConfiguration, builds the buttons, and lays them out with a result converter. The minor list
 * and flags are static, so every SetConfiguration call, including those made by
 * CheckConfiguration, replaces the tables that Init and Exec read. A double-click on a button ends
 * the dialog at once without OK.
 */
package nl.velrero.tesselmaven;

import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;

/**
 * Minor dialog to select a new tessellation
 * 
 * @see Dialog
 */
public class NewMinorDialog extends Dialog<String> {

	/**
	 * Number of grid columns before wrapping; Init raises it to 5 for major 2, so its 20 minors
	 * fill 4 rows of 5.
	 */
	private int mNofHorizontal = 4;
	private int mMajor = 2;
	private int mMinor = 0;
	private ToggleButton[] mButtons; 
	/**
	 * Minor ids to show, in display order; index i lines up with mEnables[i], and SetConfiguration
	 * replaces this starting list.
	 */
	private static int[] mMinors = new int[] {
		41,
		69,
	};
	/**
	 * Enable flags parallel to mMinors, set by SetConfiguration; still null until a major with a
	 * case there has been loaded.
	 */
	private static boolean[] mEnables = null;
	/**
	 * Groups the buttons so that only one can be selected at a time.
	 */
	private ToggleGroup mToggleGroup;


	/**
	 * Only stores the major; the header, buttons and layout are built later by Exec.
	 */
	public NewMinorDialog(int major) {
		mMajor = major;

		// Create the custom dialog.
		setTitle("New project");
	}


	private void Init() {
		String sPrefix = "";
		String sHeader = "";
		String sImages = "";

		// Picks the header and an image file pattern whose %s is filled per minor; the fractal
		// sub-majors 4001 to 4701 all reuse the fractal_%s.png pattern, and other majors keep
		// empty strings.
		switch (mMajor) {
		case 1:
			sHeader = "Choose triangle tessellation";
			sImages = sPrefix + "triangle_%s.png";
			break;
		case 2:
			mNofHorizontal = 5;
			sHeader = "Choose quadrilateral tessellation";
			sImages = sPrefix + "quadrilateral_%s.png";
			break;
		case 3:
			sHeader = "Choose pentagon tessellation";
			sImages = sPrefix + "penta_%s.png";
			break;
		case 4:
			sHeader = "Choose hexagon tessellation";
			sImages = sPrefix + "hex_%s.png";
			break;
		case 11:
			sHeader = "Choose spiral tessellation";
			sImages = sPrefix + "spiral_%s.png";
			break;
		case 12:
			sHeader = "Choose circle tessellation";
			sImages = sPrefix + "circle_%s.png";
			break;
		case 13:
			sHeader = "Choose non-periodic tessellation";
			sImages = sPrefix + "subst_%s.png";
			break;
		case 14:
			sHeader = "Choose fractal tessellation";
			sImages = sPrefix + "fractal_%s.png";
			break;
		case 4001:
			sHeader = "Choose Square Limit Basic tessellation";
			sImages = sPrefix + "fractal_%s.png";
			break;
		case 4002:
			sHeader = "Choose Square Limit Escher tessellation";
			sImages = sPrefix + "fractal_%s.png";
			break;
		case 4003:
			sHeader = "Choose Square Limit DuoV tessellation";
			sImages = sPrefix + "fractal_%s.png";
			break;
		case 4004:
			sHeader = "Choose Square Limit DuoW tessellation";
			sImages = sPrefix + "fractal_%s.png";
			break;
		case 4005:
			sHeader = "Choose Square Limit Duo tessellation";
			sImages = sPrefix + "fractal_%s.png";
			break;
		case 4006:
			sHeader = "Choose Square Limit Symmetric tessellation";
			sImages = sPrefix + "fractal_%s.png";
			break;
		case 4101:
			sHeader = "Choose Ftiling Square tessellation";
			sImages = sPrefix + "fractal_%s.png";
			break;
		case 4601:
			sHeader = "Choose Hexagon Limit tessellation";
			sImages = sPrefix + "fractal_%s.png";
			break;
		case 4602:
			sHeader = "Choose Ftiling Hexagon tessellation";
			sImages = sPrefix + "fractal_%s.png";
			break;
		case 4701:
			sHeader = "Choose Vshaped tessellation";
			sImages = sPrefix + "fractal_%s.png";
			break;
		default:
			break;
		}
		
		// Must run before the arrays below are sized, since it sets mMinors and mEnables for this
		// major.
		SetConfiguration(mMajor);

		setHeaderText(sHeader);
		mButtons = new ToggleButton[mMinors.length];
		mToggleGroup = new ToggleGroup();
		
		for (int i = 0; i < mMinors.length; i++ ) {
			int minor = mMinors[i];
			// The first name from TsConfig.GetName serves as the image key here and as the label
			// text in Exec; for major 1 the pattern gives "triangle_" + ss[0] + ".png".
			String[] ss = TsConfig.GetName(mMajor, minor);
			String name = String.format(sImages, ss[0]);
			mButtons[i] = CreateImageButton(name);
			// Unregistered versions only get the enabled minors
			if (!Common.mRegistration.mRegistered) {
				// Only unregistered copies disable buttons, using the flag at the same index, so
				// registered copies can pick every minor.
				mButtons[i].setDisable(!mEnables[i]);
			}
			// minor is a fresh local in each pass, so each lambda keeps its own button's minor
			// rather than the last one.
			mButtons[i].setOnAction(event -> mMinor = minor);
			mButtons[i].addEventHandler(MouseEvent.MOUSE_PRESSED, new EventHandler<MouseEvent>() {
				@Override
				public void handle(MouseEvent me) {
					// A second press on the same button sets the result directly and closes, so
					// the result converter below is not used for this path.
					if (me.getClickCount() >= 2) {
						Common.println(String.format("Minor: " + mMinor));
						mMinor = minor;
						setResult("" + mMinor);
						close();
					}
				}
			});
			mToggleGroup.getToggles().add(mButtons[i]);
		}
		// The first button that can be chosen starts selected, and so is the minor that OK returns.
		for (int i = 0; i < mMinors.length; i++) {
			if (!mButtons[i].isDisabled()) {
				mButtons[i].setSelected(true);
				mMinor = mMinors[i];
				break;
			}
		}
	}


	/**
	 * Loads the icon from the classpath relative to this class and wraps it in a square toggle
	 * button; a failed load prints the stack trace and gives null.
	 */
	private ToggleButton CreateImageButton(String filename) {
		filename = "" + filename;

		ToggleButton button = null;

		// Create the icon
		Image img = null;
		try {
			img = new Image(getClass().getResource(filename).toString());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		ImageView view = new ImageView(img);
		// The same 128 is used for the image height and the button size; keeping the aspect ratio
		// lets the image width follow from its height.
		double sz = 128;
		view.setFitHeight(sz);
		view.setPreserveRatio(true);

		// Create a button
		button = new ToggleButton();
		button.setPrefSize(sz, sz);
		button.setGraphic(view);
		return button;
	}


	/**
	 * Builds everything in one call through Init, so this must run before the dialog is shown.
	 */
	public void Exec() {
		// First init
		Init();
		
		// Set the button types.
		ButtonType okButtonType = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
		getDialogPane().getButtonTypes().addAll(okButtonType, ButtonType.CANCEL);

		// Create the layout
		GridPane grid = new GridPane();
		grid.setHgap(10);
		grid.setVgap(10);
		grid.setPadding(new Insets(20, 150, 10, 10));

		// Add the buttons
		for (int i = 0; i < mMinors.length; i++) {
			// Converts the index into a column and a row; with 5 columns, i = 7 gives h = 2 and v
			// = 1.
			int h = i % mNofHorizontal;
			int v = (i - h) / mNofHorizontal;

			int minor = mMinors[i];
			String[] ss = TsConfig.GetName(mMajor, minor);
			String name = ss[0];

			// Each entry uses two grid rows, the button at row 2v and its label below it, so entry
			// 7 sits in rows 2 and 3.
			grid.add(mButtons[i], h, 2*v);
			Label l_name = new Label(name);
			grid.add(l_name, h, 2*v + 1);
			GridPane.setHalignment(l_name, HPos.CENTER);
		}
		
		getDialogPane().setContent(grid);
		
		// When the OK button is clicked, convert the result to a string
		setResultConverter(dialogButton -> {
			// Only OK returns the selected minor; Cancel or closing the window gives null.
			if (dialogButton == okButtonType) {
				return "" + mMinor;
			}
			return null;
		});
	}

	
	/**
	 * Check if a specific minor should be enabled in this version
	 * 
	 * @param major The major type
	 * @param minor The minor type
	 * @return true if the given combination should be enabled
	 */
	public static boolean CheckConfiguration(int major, int minor) {
		// Initialize the configuration
		SetConfiguration(major);
		
		// Check for a specific minor
		int n = mMinors.length;
		// Loads the tables for this major, then returns the flag of the first matching minor, so
		// later rules only apply to minors that are not in the table.
		for (int i = 0; i < n; i++)
			if (minor == mMinors[i])
				return mEnables[i];
		
		// Minor 3004 of major 13 is not in its table but is still allowed.
		if ((major == 13) && (minor == 3004)) {
			return true;
		}
		// Minors 9 and 11 of major 11 are made from 8 and 10 (diameter 1.0) and share their flag.
		if ((major == 11) && (minor == 9 || minor == 11)) {
			return CheckConfiguration(11, minor - 1);
		}

		// The fractal minors are majors themselves: check them recursively
		if (major == 14) { 
			// The minors of major 14 are themselves majors. This local keeps the major-14 array,
			// because each recursive call replaces mMinors. For example, CheckConfiguration(14,
			// 403) finds no 403 among 4001 to 4701, then tries 4001, whose table has 403 at index
			// 1 with flag true.
			int[] mediors = mMinors;
			
			for (int j = 0; j < mediors.length; j++) {
				if (CheckConfiguration(mediors[j], minor)) {
					return true;
				}
			}
		}
		
		// Reached when no table entry or special rule matches.
		return false;
	}
	
	
	/**
	 * Set the minor types and their enable flags for the given major type
	 * 
	 * @param major The major type
	 */
	public static void SetConfiguration(int major) {
		// Replaces both static tables together, so their lengths match for each major; a major
		// without a case leaves the previous tables in place.
		switch (major) {
		case 1:
			mMinors = new int[] {
					39, 79, 179, 84, 86, 88, 90,
			};

			mEnables = new boolean[] {
					false, true, true, true, false, false, true,
			};

			break;
		case 2:
			mMinors = new int[] {
					31, 33, 34, 36, 41, 43, 44, 46, 47, 51,
					52, 53, 55, 61, 62, 66, 68, 69, 71, 73,
			};

			mEnables = new boolean[] {
					false, true, true, true, true, false, false, false, false, true,
					false, false, true, true, true, false, true, true, false, true,
			};
			
			break;
		case 3:
			mMinors = new int[] {
					21, 121, 23, 25, 27, 28, 29,
			};

			mEnables = new boolean[] {
					false, false, true, false, false, true, true,
			};

			break;
		case 4:
			mMinors = new int[] {
					1, 2, 3, 4, 5, 6, 7, 10, 11, 12, 13, 16,
			};

			mEnables = new boolean[] {
					true, true, false, false, false, false, true, true, true, true, false, true,
			};
			
			break;
		case 11:
			// Array order, not numeric order, sets the grid positions, so minor 4 appears first.
			mMinors = new int[] {
					4, 5, 6, 3, 2, 7, 8, 10,
			};

			mEnables = new boolean[] {
					true, false, false, true, false, true, true, true,
			};

			break;
		case 12:
			mMinors = new int[] {
					2011, 2012, 2013, 2021, 2031, 2411, 2412, 2431, 2441, 2681, 2682, 2691,
			};

			mEnables = new boolean[] {
					true, true, false, false, true, true, false, false, false, false, false, true,
			};

			break;
		case 13:
			// Minors 3001 to 3003 sit between 11 and 12, so they are shown in that place in the
			// grid.
			mMinors = new int[] {
					1, 2, 3, 4, 7, 8, 9, 10, 11, 3001, 3002, 3003, 12, 13, 14,
			};

			mEnables = new boolean[] {
					true, false, false, true, false, true, true, false, false, true, true, true,
					true, true, true,
			};	

			break;
		case 14:
			// Each entry here is a major with its own case below, and CheckConfiguration recurses
			// into these entries.
			mMinors = new int[] {
					4001, 4002, 4005, 4006, 4101, 4601, 4602, 4701,
			};

			mEnables = new boolean[] {
					true, true, true, true, true, true, true, true,
			};	

			break;
		case 4001:
			mMinors = new int[] {
					401, 403, 405, 406,
			};
			
			mEnables = new boolean[] {
					true, true, false, true,
			};

			break;
		case 4002:
			mMinors = new int[] {
					402, 404, 407, 408,
			};

			mEnables = new boolean[] {
					true, true, true, false,
			};
			
			break;
		case 4003:
			mMinors = new int[] {
					411, 421, 431, 441,
			};
			
			mEnables = new boolean[] {
					true, true, true, true,
			};

			break;
		case 4004:
			mMinors = new int[] {
					412, 422, 432, 442,
			};
			
			mEnables = new boolean[] {
					true, true, true, true,
			};

			break;
		case 4005:
			mMinors = new int[] {
					413, 423, 433, 443,
			};
			
			mEnables = new boolean[] {
					false, true, true, false,
			};

			break;
		case 4006:
			mMinors = new int[] {
					409, 419, 429, 439,
			};
			
			mEnables = new boolean[] {
					true, true, false, false,
			};
			
			break;
		case 4101:
			mMinors = new int[] {
					451, 452, 456, 455, 481, 482, 486, 485,
			};
			
			mEnables = new boolean[] {
					true, false, false, true, true, true, false, false,
			};

			break;
		case 4601:
			mMinors = new int[] {
					501, 502, 503, 506, 511, 512, 513, 516,
			};
			
			mEnables = new boolean[] {
					true, false, true, true, true, true, false, false,
			};
			
			break;
		case 4602:
			mMinors = new int[] {
					461, 462, 463, 466, 471, 472, 473, 476,
			};
			
			mEnables = new boolean[] {
					true, false, true, true, false, true, false, false,
			};
			
			break;
		case 4701:
			mMinors = new int[] {
					521, 522, 523, 526, 527,
			};
			
			mEnables = new boolean[] {
					true, false, false, true, false,
			};

			break;
		default:
			break;
		}
	}
}
