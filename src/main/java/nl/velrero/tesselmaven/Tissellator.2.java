package nl.velrero.tesselmaven;
import java.util.Vector;

import javafx.application.Application;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.Screen;
import javafx.stage.Stage;
import nl.velrero.subst.MultiGrid;
import nl.velrero.subst.Subst;

public class Tissellator extends Application {

	private String mInputName = null;
	private String mNewPars = null;
	private int fitWidth = 960;
	private int fitHeight = 640;

	private double mRadius_point = 5;
	private double mRadius_corner = 25;
	private String mColor_outline = MyUtil.Color2Hex(Color.LIGHTGREY);

	private double mTess_offset_x = 0;
	private double mTess_offset_y = 0;
	private int mFillGaps = 1000000;
	private int mAntiAliasing = 1;
	private int mAutoTiles = 1;
	private int mNofHorTiles = 8, mNofVerTiles = 8;
	private int mCommandLogging = 0;
	private int mSettingsLogging = 0;
	private double mCurZoom = 1.0;
	private double mMaxZoom = 10, mMinZoom = 0.1;
	private Color mColorLine = Color.web(mColor_outline);

	private int mFrameState = 0;
	private int mPointsState = 0; // points: 3: point selected; 4: corner selected
	private Point2D mPointSelected = null; // currently selected point
	private Vector<PointPair> mPoints; // input points
	private MyIntPair mIpPointP1; // index of selected point

	private StackPane mStackPane;
	private Canvas mCanvasPt;
	private GraphicsContext mGcPt;
	Button mBtDelete, mBtUnselect, mBtJoin, mBtPtType, mBtZoomMin, mBtZoomPlus, mBtPan, mBtFrame, mBtSubst;

	private boolean mbPan = false;

	private int mPointType = 3;
	private int mSubstNofIterations = 3;

	Label mZoomValue;
	Slider mZoomLevel;
	ImageView ivBase;
	static Label mStatus;

	private boolean mKeyControlDown = false, mKeyShiftDown = false;

	private TsConfig mTsConfig;
	private RecentFiles mRecentFiles = null;

	private boolean mbZoomBup = true;

	/**
	 * Settings are checked and loaded before the defaults above are overwritten. mColorLine is
	 * rebuilt because its initializer used the default outline color.
	 */
	private void ReallyStart(Stage stage) {
		Rectangle2D bounds = Screen.getPrimary().getBounds();
		Common.println(bounds.toString());
		Common.println("Sw: " + Screen.getPrimary().getVisualBounds().getWidth() + "Sh: "
				+ Screen.getPrimary().getVisualBounds().getHeight());

		Settings.Check();
		Settings.Load();

		fitWidth = Settings.fitWidth;
		fitHeight = Settings.fitHeight;
		mRadius_point = Settings.radius_point;
		mRadius_corner = Settings.radius_corner;
		mColor_outline = Settings.color_outline;
		mColorLine = Color.web(mColor_outline);
		mTess_offset_x = Settings.tess_offset_x;
		mTess_offset_y = Settings.tess_offset_y;
		mFillGaps = Settings.fillGaps;
		mAntiAliasing = Settings.antiAliasing;
		mAutoTiles = Settings.autoTiles;
		mNofHorTiles = Settings.nofHorTiles;
		mNofVerTiles = Settings.nofVerTiles;
		mCommandLogging = Settings.commandLogging;
		mSettingsLogging = Settings.settingsLogging;

		// Logging is enabled or disabled before the log is opened.
		Command.Enable(mCommandLogging > 0);

		mPoints = new Vector<PointPair>();

		Command.OpenLog();

		// tool bar
		mBtDelete = CreateImageButton("scissors.png", 32);
		mBtDelete.setTooltip(new Tooltip("Delete selected point"));
		// With an empty ellipsis string, no "..." is shown when the button is too narrow for its
		// content.
		mBtDelete.setEllipsisString("");
		mBtDelete.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				ExecDeletePoint();
			}
		});

		mBtUnselect = CreateImageButton("unselect.png", 32);
		mBtUnselect.setTooltip(new Tooltip("Unselect selected point"));
		mBtUnselect.setEllipsisString("");
		mBtUnselect.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				ExecUnselectPoint();
			}
		});

		mBtJoin = CreateImageButton("join.png", 32);
		mBtJoin.setTooltip(new Tooltip("Join selected point"));
		mBtJoin.setEllipsisString("");
		mBtJoin.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				ExecJoinPoint();
			}
		});

		mBtPtType = CreateImageButton("cubic.png", 32);
		mBtPtType.setTooltip(new Tooltip("Add curved segment"));
		mBtPtType.setEllipsisString("");
		mPointType = 3;
		mBtPtType.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				// The button toggles the type for new segments: 3 for curved, 2 for straight. Its
				// image shows the type now in effect.
				if (mPointType == 3) {
					ChangeImageButton(mBtPtType, "linear.png", 32);
					mBtPtType.setTooltip(new Tooltip("Add straight segment"));
					mPointType = 2;
				} else {
					ChangeImageButton(mBtPtType, "cubic.png", 32);
					mBtPtType.setTooltip(new Tooltip("Add curved segment"));
					mPointType = 3;
				}
			}
		});

		mBtZoomMin = CreateImageButton("zoom_in.png", 24);
		mBtZoomMin.setTooltip(new Tooltip("Zoom in"));
		mBtZoomMin.setEllipsisString("");
		mBtZoomMin.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				// Each press multiplies the zoom by 1.05, capped at mMaxZoom. From 1.0 it goes to
				// 1.05, and from 9.8 it stops at 10.
				mCurZoom = Math.min(mMaxZoom, mCurZoom * 1.05);
				ChangeZoomExec();
			}
		});

		mBtZoomPlus = CreateImageButton("zoom_out.png", 24);
		mBtZoomPlus.setTooltip(new Tooltip("Zoom out"));
		mBtZoomPlus.setEllipsisString("");
		mBtZoomPlus.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				// Dividing by the same 1.05 used for zooming in makes one press of each return to
				// the same zoom, down to mMinZoom.
				mCurZoom = Math.max(mMinZoom, mCurZoom / 1.05);
				ChangeZoomExec();
			}
		});

		// zoom level
		mZoomLevel = new Slider();
		// The slider works in log10 of the zoom, so zoom 0.1..10 maps to -1..1 and zoom 1 sits at
		// 0. Slider value 0.5 gives zoom 10^0.5, about 3.162.
		mZoomLevel.setMax(Math.log10(mMaxZoom));
		mZoomLevel.setMin(Math.log10(mMinZoom));
		mZoomLevel.setValue(Math.log10(mCurZoom));
		mZoomLevel.setMaxWidth(200);
		mZoomLevel.setMinWidth(200);
		mZoomValue = new Label("1.00");
		// The flag lets a caller skip ConfigBupAdd for one slider change; it is set back to true
		// at once, so only the next change is affected.
		mZoomLevel.valueProperty().addListener((observable) -> {
			// Slider value v becomes zoom 10^v, so equal slider moves scale the zoom by equal
			// factors.
			mCurZoom = Math.pow(10, mZoomLevel.getValue());
			Common.println(String.format("zl %6.3f", mCurZoom));
			ExecZoom();
			if (mbZoomBup)
				ConfigBupAdd();
			mbZoomBup = true;
		});

		HBox zoomBox = new HBox(10);
		HBox zoomBox2 = new HBox(10);
		zoomBox2.setStyle(
				"-fx-padding: 2 4 0 4;-fx-border-style: solid inside;-fx-border-width: 2;-fx-border-insets: 0 5 0 0;-fx-border-radius: 2;-fx-border-color: blue;");
		HBox.setMargin(mZoomLevel, new Insets(10, 0, 0, 0));
		HBox.setMargin(mZoomValue, new Insets(8, 0, 0, 0));
		zoomBox2.getChildren().addAll(mBtZoomMin, mBtZoomPlus, mZoomLevel, mZoomValue);
		zoomBox.getChildren().addAll(mBtPtType, zoomBox2);

		// pan
		mBtPan = CreateImageButton("points.png", 32);
		mBtPan.setTooltip(new Tooltip("Edit points, or pan"));
		mBtPan.setEllipsisString("");
		mbPan = false;
		mBtPan.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				if (mbPan) {
					ChangeImageButton(mBtPan, "points.png", 32);
					mbPan = false;
				} else {
					ChangeImageButton(mBtPan, "pan.png", 32);
					mbPan = true;
				}
			}
		});

		// frame
		mBtFrame = CreateImageButton("outline.png", 32);
		mBtFrame.setTooltip(new Tooltip("Edit outline or frame"));
		mBtFrame.setEllipsisString("");
		mFrameState = 0;
		mBtFrame.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				// Switching between outline and frame editing clears the selection state before
				// the redraw.
				if (mFrameState == 0) {
					ChangeImageButton(mBtFrame, "frame.png", 32);
					mFrameState = 1;
				} else {
					ChangeImageButton(mBtFrame, "outline.png", 32);
					mFrameState = 0;
				}
				ResetState();
				RedrawPoints();
			}
		});

		// subst text
		mBtSubst = CreateTextImageButton("subst_move.png", "" + mSubstNofIterations, 300, 32);
		mBtSubst.setTooltip(new Tooltip("Change non-periodic parameters"));
		mBtSubst.setEllipsisString("");
		mBtSubst.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				if (mTsConfig == null) {
					ShowStatus("Warning: Select non-periodic tiling.");
					return;
				}

				if (mTsConfig != null && mTsConfig.mSubst == null) {
					ShowStatus("Warning: Select non-periodic tiling.");
					return;
				}

				switch (mTsConfig.mMinor) {
				// multigrid tilings
				case 3001:
				case 3002:
				case 3003:
				case 3004: {
					MultiGrid mg = (MultiGrid) mTsConfig.mSubst;
					NewMultiGrid_Dialog.mNofDirections = mg.GetNoDirections();
					NewMultiGrid_Dialog.mCenterX = mg.mCenterFactorX;
					NewMultiGrid_Dialog.mCenterY = mg.mCenterFactorY;
					NewMultiGrid_Dialog.maGammas = mg.GetGammas();
					NewMultiGrid_Dialog sd = new NewMultiGrid_Dialog(13, 0);
					sd.Exec();
					sd.showAndWait().ifPresent(response -> {
						final String pss = response;
						Common.println("mNewPars: " + pss.toString());
						mNewPars = pss;
					});

					if (mNewPars == null) {
						return;
					}
					// The response must hold at least three space-separated fields. Fields 1 and 2
					// are the center factors, so a shorter string makes the indexing throw.
					String[] as = mNewPars.split(" ");
					mTsConfig.mParameters = mNewPars;
					mg.mCenterFactorX = Double.parseDouble(as[1]);
					mg.mCenterFactorY = Double.parseDouble(as[2]);
				}
					break;
				default: {
					int mnr = mTsConfig.mMinor;
					NewSubst_Dialog.mNofIterations = mTsConfig.mSubst.mNofIterations;
					NewSubst_Dialog.mCenterX = mTsConfig.mSubst.mCenterFactorX;
					NewSubst_Dialog.mCenterY = mTsConfig.mSubst.mCenterFactorY;
					// Dialog inputs go through static fields, so they are set before the dialog is
					// built and shown.
					NewSubst_Dialog.mNofSubstTypes = 0;
					NewSubst_Dialog.mSubstType = mTsConfig.mSubst.mSubstType;
					NewSubst_Dialog sd = new NewSubst_Dialog(13, mnr);
					sd.Exec();
					sd.showAndWait().ifPresent(response -> {
						final String pss = response;
						Common.println("mNewPars: " + pss.toString());
						mNewPars = pss;
					});

					if (mNewPars == null) {
						return;
					}
					String[] as = mNewPars.split(" ");
					// Field 0 is the iteration count, and the button text is refreshed from it.
					mSubstNofIterations = Integer.parseInt(as[0]);
					UpdateSubstButton();

					mTsConfig.mParameters = mNewPars;
					mTsConfig.mSubst.mNofIterations = mSubstNofIterations;
					mTsConfig.mSubst.mCenterFactorX = Double.parseDouble(as[1]);
					mTsConfig.mSubst.mCenterFactorY = Double.parseDouble(as[2]);
					NewSubst_Dialog.mNofSubstTypes = Subst.GetNofSubstTypes(mTsConfig.mMinor);
				}
					break;
				}
				// After new parameters are stored, Subst is reset before the redraw.
				Subst.Reset();
				RedrawPoints();
			}
		});

		// overall pane
		VBox vBoxPane = new VBox(4);
		Scene scene = new Scene(vBoxPane, 980, 800);
		build_menu(scene);

		// tool bar box
		HBox buttons = new HBox(2);
		HBox.setMargin(mBtDelete, new Insets(0, 0, 0, 5));
		HBox.setMargin(mBtUnselect, new Insets(0, 0, 0, 5));
		HBox.setMargin(mBtJoin, new Insets(0, 0, 0, 5));
		HBox.setMargin(mBtPtType, new Insets(0, 0, 0, 5));
		HBox.setMargin(mBtFrame, new Insets(0, 0, 0, 5));
		HBox.setMargin(mBtSubst, new Insets(0, 0, 0, 5));
		buttons.getChildren().addAll(mBtDelete, mBtUnselect, mBtJoin, zoomBox, mBtPan, mBtFrame, mBtSubst);

		vBoxPane.getChildren().add(buttons);
		stage.setScene(scene);

		// image
		ivBase = new ImageView();
		ivBase.setSmooth(true);
		ivBase.setCache(true);

		// canvas
		mCanvasPt = new Canvas(fitWidth, fitHeight);
		mGcPt = mCanvasPt.getGraphicsContext2D();

		// status
		mStatus = new Label();
		mStatus.setStyle("-fx-border-insets: 0 0 0 5;-fx-padding: 0 5 0 5;-fx-border-color: red;");

		// stack pane, image on top of canvas
		mStackPane = new StackPane();
		mStackPane.getChildren().add(mCanvasPt);
		mStackPane.getChildren().add(ivBase);
		mStackPane.setAlignment(Pos.TOP_LEFT);
		mStackPane.setStyle(
				"-fx-padding: 1;" + "-fx-border-style: solid inside;" + "-fx-border-width: 2;" + "-fx-border-insets: 2;" + "-fx-border-radius: 1;" + "-fx-border-color: black;");

		mStackPane.setPrefSize(fitWidth, fitHeight);
		// NEGATIVE_INFINITY is the value of Region.USE_PREF_SIZE, so the pane keeps its preferred
		// fitWidth x fitHeight size instead of growing with the window.
		mStackPane.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);

		// Without the clip, a zoomed image would draw outside the bordered pane.
		clipChildren(mStackPane);

		double sw = scene.getWidth();
		double sh = scene.getHeight();
		Common.println(String.format("scene  w: %8.1f  h: %8.1f", sw, sh));

		HBox box = new HBox(5);
		box.getChildren().add(mStackPane);

		vBoxPane.getChildren().add(box);
		vBoxPane.getChildren().add(mStatus);

		// With no input name, the first image is loaded; otherwise the named one is.
		if (mInputName == null)
			LoadFirstImage();
		else
			LoadImage();
		// Zoom is reset only after an image is in place, and before the points are added.
		ResetZoom();
		AddCanvasPoints();

		stage.setTitle("Tissellator");
		stage.show();

		if (Common.mRegistration.mRegistered)
			Gen.ShowInfo("Registered user", Common.mRegistration.GetRegInfo().GetFullName());
		else
			Gen.ShowInfo("Unregistered user", "For full functionality, register at: https://www.registration.example");

		scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent event) {
				// Both press and release read the modifiers from the event, so the flags show the
				// state after every key change, including when a modifier is released.
				mKeyControlDown = event.isControlDown();
				mKeyShiftDown = event.isShiftDown();
			}
		});

		scene.setOnKeyReleased(new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent event) {
				mKeyControlDown = event.isControlDown();
				mKeyShiftDown = event.isShiftDown();
			}
		});
	}

	@Override
	public void stop() {
		HandleExit();
	}

	/**
	 * Recent files are saved and #EXIT is logged before the log is closed. System.exit then ends
	 * the JVM.
	 */
	private void HandleExit() {
		mRecentFiles.Exit();
		Command.AddLog("#EXIT");
		Command.CloseLog();
		Common.println("Tissellator exits");
		System.exit(0);
	}

	public void clipChildren_v1(Region region) {
		final Rectangle outputClip = new Rectangle();
		region.setClip(outputClip);

		region.layoutBoundsProperty().addListener((ov, oldValue, newValue) -> {
			outputClip.setWidth(newValue.getWidth());
			outputClip.setHeight(newValue.getHeight());
		});
	}

	/**
	 * Clips the region to its own size. The clip's width and height are bound, so it follows every
	 * resize.
	 */
	private void clipChildren(Region region) {
		final Rectangle clip = new Rectangle();
		clip.widthProperty().bind(region.widthProperty());
		clip.heightProperty().bind(region.heightProperty());
		region.setClip(clip);
	}

	/**
	 * Loads a resource image, writes text on it at size isz, and scales it to height sz keeping
	 * its ratio. Returns null when the resource can't be loaded, because the failed lookup lands
	 * in the catch.
	 */
	public Button CreateTextImageButton(String filename, String text, int isz, double sz) {
		// String concatenation turns a null filename into the text "null".
		filename = "" + filename;
		Button button = null;
		Image img = null;

		try {
			img = new Image(getClass().getResource(filename).toString());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		WritableImage wimg = MyImage.MakeWritableImage(img);
		MyImage mim = new MyImage(wimg);
		mim.putText(text, isz);

		ImageView view = new ImageView(mim.mImg);
		view.setFitHeight(sz);
		view.setPreserveRatio(true);

		button = new Button();
		button.setPrefSize(sz, sz);
		button.setGraphic(view);

		return button;
	}

	/**
	 * Same as CreateTextImageButton, but replaces the graphic of an existing button; on a load
	 * failure the button is left unchanged.
	 */
	public void ChangeTextImageButton(Button button, String filename, String text, int isz, double sz) {
		filename = "" + filename;
		Image img = null;

		try {
			img = new Image(getClass().getResource(filename).toString());
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		WritableImage wimg = MyImage.MakeWritableImage(img);
		MyImage mim = new MyImage(wimg);
		mim.putText(text, isz);

		ImageView view = new ImageView(mim.mImg);
		view.setFitHeight(sz);
		view.setPreserveRatio(true);

		button.setGraphic(view);
	}

	/**
	 * Returns null when the image resource can't be loaded.
	 */
	public Button CreateImageButton(String filename, double sz) {
		filename = "" + filename;
		Button button = null;
		Image img = null;

		try {
			img = new Image(getClass().getResource(filename).toString());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		ImageView view = new ImageView(img);
		view.setFitHeight(sz);
		view.setPreserveRatio(true);

		button = new Button();
		button.setPrefSize(sz, sz);
		button.setGraphic(view);

		return button;
	}

	/**
	 * On a load failure the button keeps its current graphic.
	 */
	public void ChangeImageButton(Button button, String filename, double sz) {
		filename = "" + filename;
		Image img = null;

		try {
			img = new Image(getClass().getResource(filename).toString());
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		ImageView view = new ImageView(img);
		view.setFitHeight(sz);
		view.setPreserveRatio(true);

		button.setGraphic(view);
	}

	/**
	 * Only a selected point (state 3) can be deleted. Mirror points (t == 5) and corners (state 4)
	 * are refused. After a delete, the state returns to 1 with no selection.
	 */
	private void ExecDeletePoint() {

		switch (mPointsState) {
		// delete point
		case 3:
			MyPointX spt = GetTsPoint(mIpPointP1.i, mIpPointP1.j);
			if (spt.t == 5) {
				ShowStatus("Error: Mirror-point can not be deleted.");
				return;
			}
			ShowStatus(20, String.format("Deleted point: [%d,%d]", mIpPointP1.i, mIpPointP1.j));
			DeletePoint(mIpPointP1);
			mPointsState = 1;
			mPointSelected = null;
			RedrawPoints();
			break;
		case 4:
			ShowStatus("Error: Corner can not be deleted.");
			break;
		default:
			ShowStatus("Warning: Select a point first.");
			break;
		}
	}

	/**
	 * Works in states 3 and 4. A corner is reported by its first index only. The status message is
	 * skipped when no index is set, but the selection is cleared either way.
	 */
	private void ExecUnselectPoint() {

		switch (mPointsState) {
		// unselect point
		case 3:
		case 4:
			if (mIpPointP1 != null) {
				switch (mPointsState) {
				case 3:
					ShowStatus(20, String.format("Un-selected point: [%d,%d]", mIpPointP1.i, mIpPointP1.j));
					break;
				case 4:
					ShowStatus(20, String.format("Un-selected corner: [%d]", mIpPointP1.i));
					break;
				}
			}
			mPointsState = 1;
			mPointSelected = null;
			RedrawPoints();
			break;
		default:
			ShowStatus("Warning: Select a point first.");
			break;
		}
	}

}
