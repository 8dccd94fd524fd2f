package nl.velrero.tesselmaven;

import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;

/**
 * Dialog to select a new tessellation
 * 
 * @see Dialog
 */
public class NewDialog extends Dialog<String> {

	/**
	 * Defaults to the triangle code, so pressing OK without clicking any button returns "1".
	 */
	private int mMajor = 1;
	private ToggleButton mTriangleButton;
	private ToggleButton mQuadrilateralButton;
	private ToggleButton mPentagonButton;
	private ToggleButton mHexagonButton;
	private ToggleButton mSpiralButton;
	private ToggleButton mCircleButton;
	private ToggleButton mSubstButton;
	private ToggleButton mFractalButton;


	/**
	 * Constructor
	 * 
	 * @see Dialog
	 */
	public NewDialog() {
		// Create the custom dialog.
		setTitle("New project");
		// Init must be called before Exec, because Exec places the buttons that Init creates into
		// the grid.
		setHeaderText("Choose tessellation type");		
	}

	
	/**
	 * Create the buttons of the dialog
	 */
	public void Init() {

		// Set the icons
		String sTriangle = "triangle.png";
		String sQuadrilateral = "quadrilateral.png";
		String sSpiral = "spiral.png";
		String sPentagon = "pentagon.png";
		String sHexagon = "hexagon.png";
		String sCircle = "circle.png";
		String sSubst = "substitution.png";
		String sFractal = "fractal.png";

		// Each button records a major code on click and returns it at once on double click. The
		// codes 1-4 and 11-14 are the same values that NewMinorDialog switches on, so they must
		// stay in step with it.
		mTriangleButton = CreateImageButton(sTriangle);
		mTriangleButton.setOnAction(event -> mMajor = 1);
		AddDoubleClickReturn(mTriangleButton, 1);

		mQuadrilateralButton = CreateImageButton(sQuadrilateral);
		mQuadrilateralButton.setOnAction(event -> mMajor = 2);
		AddDoubleClickReturn(mQuadrilateralButton, 2);

		mPentagonButton = CreateImageButton(sPentagon);
		mPentagonButton.setOnAction(event -> mMajor = 3);
		AddDoubleClickReturn(mPentagonButton, 3);

		mHexagonButton = CreateImageButton(sHexagon);
		mHexagonButton.setOnAction(event -> mMajor = 4);
		AddDoubleClickReturn(mHexagonButton, 4);

		mSpiralButton = CreateImageButton(sSpiral);
		mSpiralButton.setOnAction(event -> mMajor = 11);
		AddDoubleClickReturn(mSpiralButton, 11);

		mCircleButton = CreateImageButton(sCircle);
		mCircleButton.setOnAction(event -> mMajor = 12);
		AddDoubleClickReturn(mCircleButton, 12);

		mSubstButton = CreateImageButton(sSubst);
		mSubstButton.setOnAction(event -> mMajor = 13);
		AddDoubleClickReturn(mSubstButton, 13);

		mFractalButton = CreateImageButton(sFractal);
		mFractalButton.setOnAction(event -> mMajor = 14);
		AddDoubleClickReturn(mFractalButton, 14);
	}


	/**
	 * Function to add a double click return to this dialog
	 * 
	 * @param tb The toggle button
	 * @param major The major option
	 */
	private void AddDoubleClickReturn(ToggleButton tb, int major) {
		// A press with a click count of 2 or more ends the dialog straight away. The result is set
		// directly, so the result converter is not involved.
		tb.addEventHandler(MouseEvent.MOUSE_PRESSED, new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent me) {
				if (me.getClickCount() >= 2) {
					mMajor = major;
					setResult("" + mMajor);
					close();
				}
			}
		});
	}


	/**
	 * Function to create a button with the given icon
	 * 
	 * @param filename The filename of the icon
	 * @return The created button, or null if the icon could not be loaded
	 */
	private ToggleButton CreateImageButton(String filename) {
		// Concatenation turns a null name into the text "null". That lookup then finds nothing and
		// ends in the catch.
		filename = "" + filename;

		ToggleButton button = null;

		// Create the icon
		Image img = null;
		try {
			// A relative name is resolved against this class's package. A missing icon makes
			// getResource return null, and toString then throws.
			img = new Image(getClass().getResource(filename).toString());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		ImageView view = new ImageView(img);
		// The height is fixed at 80 and the width follows the image's aspect ratio. This keeps the
		// icon inside the 80x80 button.
		view.setFitHeight(80);
		view.setPreserveRatio(true);

		// Create a button
		button = new ToggleButton();
		button.setPrefSize(80, 80);
		button.setGraphic(view);
		return button;
	}


	/**
	 * Build the dialog layout and the result converter
	 */
	public void Exec() {
		// Set the button types.
		ButtonType okButtonType = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
		getDialogPane().getButtonTypes().addAll(okButtonType, ButtonType.CANCEL);
		
		// Create the layout
		GridPane grid = new GridPane();
		grid.setHgap(10);
		grid.setVgap(10);
		// Insets are top, right, bottom, left, so the right margin of 150 is the widest.
		grid.setPadding(new Insets(20, 150, 10, 10));

		// Add the buttons

		int row = 0;
		int col = 0;

		// 1st row: polygons
		grid.add(mTriangleButton, col, 0);
		Label l_triangle = new Label("Triangle");
		grid.add(l_triangle, col++, 1);
		GridPane.setHalignment(l_triangle, HPos.CENTER);
		grid.add(mQuadrilateralButton, col, 0);
		Label l_quadrilateral = new Label("Quadrilateral");
		grid.add(l_quadrilateral, col++, 1);
		GridPane.setHalignment(l_quadrilateral, HPos.CENTER);
		grid.add(mPentagonButton, col, 0);
		Label l_pentagon = new Label("Pentagon");
		grid.add(l_pentagon, col++, 1);
		GridPane.setHalignment(l_pentagon, HPos.CENTER);
		grid.add(mHexagonButton, col, 0);
		Label l_hexagon = new Label("Hexagon");
		grid.add(l_hexagon, col++, 1);
		GridPane.setHalignment(l_hexagon, HPos.CENTER);

		// 2nd row: special
		col = 0;
		row = 2;
		grid.add(mSpiralButton, col, row + 0);
		Label l_spiral = new Label("Spiral");
		grid.add(l_spiral, col++, row + 1);
		GridPane.setHalignment(l_spiral, HPos.CENTER);
		grid.add(mCircleButton, col, row + 0);
		Label l_circle = new Label("Circle");
		grid.add(l_circle, col++, row + 1);
		GridPane.setHalignment(l_circle, HPos.CENTER);
		grid.add(mSubstButton, col, row + 0);
		Label l_subst = new Label("Non-periodic");
		grid.add(l_subst, col++, row + 1);
		GridPane.setHalignment(l_subst, HPos.CENTER);
		grid.add(mFractalButton, col, row + 0);
		Label l_fractal = new Label("Fractal");
		grid.add(l_fractal, col++, row + 1);
		GridPane.setHalignment(l_fractal, HPos.CENTER);

		getDialogPane().setContent(grid);

		// When the OK button is clicked, convert the result to a string
		setResultConverter(dialogButton -> {
			// Only OK yields the selected major as text. Cancel or closing the dialog yields null.
			if (dialogButton == okButtonType) {
				return "" + mMajor;
			}
			return null;
		});
	}
}
