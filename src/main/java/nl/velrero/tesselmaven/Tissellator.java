package nl.velrero.tesselmaven;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javafx.application.Application;
import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Screen;
import nl.velrero.subst.MultiGrid;
import nl.velrero.subst.Subst;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.util.Pair;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.KeyCombination;
import javafx.stage.FileChooser;
import javax.imageio.ImageIO;
import nl.velrero.poincare.PoincareDiskFx;
import nl.velrero.poincare.PoincareFxWrapper;
import com.madgag.gif.fmsware.AnimatedGifEncoder;
import java.awt.image.BufferedImage;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Random;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import javafx.scene.input.MouseEvent;
import nl.velrero.gen.MyMatrix;
import nl.velrero.subst.Prototile;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Polygon;
import javafx.scene.transform.Translate;
import nl.velrero.subst.SubstRecord;
import nl.velrero.fractal.Fractal;
import nl.velrero.fractal.FractalRecord;
import nl.velrero.subst.SubstRecordMG;

public class Tissellator extends Application {

    public static boolean print_points = false;

    /**
     * The zoom bounds span a hundredfold range, 0.1 to 10.0. mMaxZoom and mMinZoom start at these
     * limits.
     */
    private static final double ZOOM_MAX = 10.0;
    private static final double ZOOM_MIN = 0.1;
    private static final double ZOOM_FACTOR = 1.05;

    private static final int VERSION  = 1;

    private static final int WIDTH_UNREG = 1250;
    private static final int HEIGHT_UNREG = 960;
    private static final int WIDTH_UNREG_FRACTAL = 960;
    private static final int HEIGHT_UNREG_FRACTAL = 960;

    Stage mStage;

    private String mDirectory = null;
    private String mInputFirstName = "pots.jpg";
    private String mInputName = null;
    private String mFileNameBackground = null;
    private int mNewMajor = 11;
    private int mNewMinor = 3;
    private String mNewPars = null;
    private String mNewParsDroste = null;
    private String mAniPars = null;
    private File mSaveFile = null;
    private boolean mbReturn = false;

    private Image mInputImage = null;
    private int mImageWidth = 960;
    private int mImageHeight = 640;

    private Image mOutputImage = null;

    private int fitWidth = 960;
    private int fitHeight = 640;

    private double mRadius_point = 5.0;
    private double mRadius_corner = 25.0;
    private String mColor_outline = MyUtil.Color2Hex(Color.LIGHTGREY);

    private double mTess_offset_x = 0.0;
    private double mTess_offset_y = 0.0;

    private int mFillGaps = 1000000;
    private int mAntiAliasing = 1;
    /**
     * 1 selects automatic tiling. mNofHorTiles and mNofVerTiles give the explicit counts.
     */
    private int mAutoTiles = 1;    // defaults to auto
    private int mNofHorTiles = 8;
    private int mNofVerTiles = 8;
    private int mCommandLogging = 0;
    private int mSettingsLogging = 0;

    private Point2D mCurOffset = new Point2D(0.0, 0.0);
    private double mCurZoom = 1.0;
    private double mMaxZoom = ZOOM_MAX;
    private double mMinZoom = ZOOM_MIN;
    private Point2D mOutputOffset = new Point2D(0.0, 0.0);
    private int mOutputWidth = 2000;
    private int mOutputHeight = 1500;

    private ColorScheme mColorScheme = new ColorScheme(0, 1, 1, 0, 2, 2);

    /**
     * Relies on mColor_outline being declared and initialised above. It turns the hex string from
     * Color2Hex back into a Color.
     */
    private Color mColorLine = Color.web(mColor_outline);
    private Color mColorCorner = Color.GREEN;
    private Color mColorFrame = Color.BLACK;
    private Color mColorLinear = Color.BLUE;
    private Color mColorCubic = Color.RED;
    private Color mColorMidSym = Color.LIGHTGREEN;
    private Color mColorMidMir = Color.CYAN;

    /**
     * Sixteen entries, the same count as mFillColorsParm.
     */
    private Color[] mFillColors = {Color.ORANGE, Color.BROWN, Color.YELLOWGREEN, Color.YELLOW,
                                    Color.ORANGERED, Color.CYAN, Color.SKYBLUE, Color.PURPLE,
                                    Color.DARKGRAY, Color.LIGHTGRAY, Color.DARKGREEN, Color.LIGHTGREEN,
                                    Color.DARKBLUE, Color.LIGHTBLUE, Color.DARKRED, Color.LIGHTSALMON};
    /**
     * These fields must stay declared above mFillColorsParm. Field initializers run in textual
     * order, and naming a later field by simple name is an illegal forward reference.
     */
    int fc1 = 191;
    int fc2 = 134;
    int fc3 = 96;

    private Color[] mFillColorsParm = {
        Color.rgb(255, 128, 128),  /*  0: peach                        */
        Color.rgb(255, 179, 179),  /*  1: lighter peach                */
        Color.rgb(255, 128, 255),  /*  2: pink                         */
        Color.rgb(255, 179, 255),  /*  3: lighter pink                 */
        Color.rgb(128, 255, 128),  /*  4: green                        */
        Color.rgb(179, 255, 179),  /*  5: lighter green                */
        Color.rgb(128, 255, 255),  /*  6: cyan                         */
        Color.rgb(179, 255, 255),  /*  7: lighter cyan                 */
        Color.rgb(fc1, fc3, fc3),  /*  8: peachish                     */
        Color.rgb(fc1, fc2, fc2),  /*  9: lighter peachish             */
        Color.rgb(fc1, fc3, fc1),  /* 10: purplish                     */
        Color.rgb(fc1, fc2, fc1),  /* 11: lighter purplish             */
        Color.rgb(fc3, fc1, fc3),  /* 12: greenish                     */
        Color.rgb(fc2, fc1, fc2),  /* 13: lighter greenish             */
        Color.rgb(fc3, fc1, fc1),  /* 14: cyanish                      */
        Color.rgb(fc2, fc1, fc1)   /* 15: lighter cyanish              */
    };

    private Color mColorArrowFrame = Color.BLACK;
    private Color[] mFillColorsArrow = {Color.GREENYELLOW,
                                        Color.CYAN,
                                        Color.MEDIUMPURPLE,
                                        Color.SALMON,
                                        Color.RED,
                                        Color.DARKBLUE,
                                        Color.ANTIQUEWHITE,
                                        Color.BEIGE,
                                        Color.BROWN,
                                        Color.DARKGREEN,
                                        Color.DARKGREY,
                                        Color.FUCHSIA,
                                        Color.GOLD,
                                        Color.LIGHTGREY,
                                        Color.LIGHTYELLOW,
                                        Color.LAVENDER,
                                        Color.CADETBLUE,
                                        Color.ORANGE,
                                        Color.OLIVE,
                                        Color.CHOCOLATE,
                                        Color.DEEPPINK};

    private static final int PANS_NONE = 0;
    private static final int PANS_BUSY = 1;
    private int mPanState = PANS_NONE;
    private long mPanTime = 0;

    private static final int FRAME_OUTLINE = 0;
    private static final int FRAME_CORNERS = 1;
    private int mFrameState = FRAME_OUTLINE;

    private boolean mShowArrows = false;

    private static final int PS_NONE = 0;
    private static final int PS_BUSY = 1;
    private static final int PS_SECOND = 2;
    private static final int PS_SELECT_1 = 3;
    private static final int PS_SELECT_2 = 4;
    private int mPointsState = PS_NONE;
    private Point2D mPointSelected = null;

    private static final int FS_NONE = 0;
    private static final int FS_SINGLE = 1;
    private static final int FS_FULL = 2;   // fill remainders, thus color specifications

    private int mFillState = FS_FULL;

    private Vector<PointPair> mPoints;
    private MyIntPair mIpPointP1;
    private Point2D mPointP1;
    private Point2D mPointP2;
    private Point2D mPointPnew = null;

    private StackPane mStackPane;
    private Canvas mCanvasPt;
    private GraphicsContext mGcPt;

    private boolean mBok = false;

    private int mNomImages = 7;
    private boolean mbToggleInput = true;
    private boolean mbShowPoints = true;
    Button mBtDelete;
    Button mBtUnselect;
    Button mBtJoin;
    Button mBtToggle;
    Button mBtPtType;
    Button mBtZoomIn;
    Button mBtZoomOut;
    Button mBtPan;
    Button mBtFrame;
    Button mBtSubst;
    private boolean mbPan = false;
    private int mPointType = 3;
    private int mSubstNofIterations = 3;

    Label mZoomValue;
    Slider mZoomLevel;
    Rectangle rect;
    ImageView ivXform;
    ImageView ivBase;
    ImageView iv3;
    static Label mStatus;
    private boolean mKeyControlDown = false;
    private boolean mKeyShiftDown = false;

    private static final int SVG_STATE_NONE = 0;
    private static final int SVG_STATE_OUTLINE = 1;
    private static final int SVG_STATE_TILES = 2;
    private int mSvgState = SVG_STATE_NONE;
    /*
     *  SvgType: specifies what part of the tesselation shall be stored
     *
     *      SVG_TYPE_ALL        : whole tesselation
     *      SVG_TYPE_PART       : square or hexagon or rhombus
     *      SVG_TYPE_BORDER     : just the tile border
     *      SVG_TYPE_INSIDE     : the generated curves inside the tile.
     */
    private static final int SVG_TYPE_ALL = 0;
    private static final int SVG_TYPE_PART = 1;
    private static final int SVG_TYPE_BORDER = 2;
    private static final int SVG_TYPE_INSIDE = 3;
    /**
     * By default only the generated curves inside the tile are written.
     */
    private int mSvgType = SVG_TYPE_INSIDE;
    private PrintStream mSvgDos = null;
    private TsConfig mTsConfig;
    private TsConfigBup mTsConfigBup;

    private static final int TYPE_OUTPUT_SCREEN = 0;
    private static final int TYPE_OUTPUT_OUTLINE = 1;
    private static final int TYPE_OUTPUT_TESSELLATION = 2;
    private static final int TYPE_OUTPUT_MULTI_TESSELLATION = 3;
    private int mOutputType = TYPE_OUTPUT_SCREEN;
    private int mNofTI = 1;
    private TesselImage mTesselImage = null;
    private int mTesselRepeat = 0;
    private MyImage mTesselResult = null;
    private TesselImage mTesselOutline = null;
    private WritableImage mTessellationImage = null;
    private List<String> mMultiBkgr = null;
    private int mMultiCycle = 0;

    private RecentFiles mRecentFiles = null;
    private int mNofSpiralIterMax = 500;
    private int mNofSpiralIterMin = 250;

    /*
     * Storage for fast hexagon methodology.
     *
     * h' and v' indicate h and v transformations of h and v
     */
    private Point2D mStorageDelta_h2 = null;
    private Point2D mStorageDelta_v2 = null;
    private MyIntPair mStorageV = null;
    private Point2D mStorageDelta_h = null;
    private Point2D mStorageDelta_v = null;
    private WritableImage mStorageImage = null;

    private int mUseStorageImageOutputType = TYPE_OUTPUT_SCREEN;
    private MyIntPair mUseStorageV = null;
    private Point2D mUseStorageDelta_h = null;
    private Point2D mUseStorageDelta_v = null;

    /*
     *
     * Hexagon Line: range
     */
    private Point2D mUseCurOffset = new Point2D(0.0, 0.0);
    private double mUseCurZoom = 1.0;
    private boolean mHbRange = false;
    private int mHbTrianglePart = 0;
    private Point2D mTmpHbTarget = null;
    private Point2D mUseHbTarget = null;
    private Point2D mTmpHbTargetExtra = null;
    private Point2D mUseHbTargetExtra = null;
    private Point2D[] mTmpHexagonOffset = null;
    private Point2D[] mUseHexagonOffset = null;
    private Vector<Point2D> mTmpHbPoints = null;
    private Vector<Point2D> mUseHbPoints = null;
    private List<String> mUseMultiBkgr = null;

    public static final int SHOW_LEVEL_NONE       = 0;
    public static final int SHOW_LEVEL_ERROR      = 5;
    public static final int SHOW_LEVEL_WARNING    = 10;
    public static final int SHOW_LEVEL_INFO       = 15;
    public static final int SHOW_LEVEL_VERBOSE    = 20;
    public static final int SHOW_LEVEL_DEBUG      = 30;

    public static void main(String[] args) {
        launch(args);
    }

    @Override
    public void init() {
        Common.println(String.format("init\n"));
        Common.PrepareUserDir();
        Common.UpdateSession();
        Common.DebugCheck();

        Common.mRegistration = new Registration();
        Common.mRegistration.Load();

        mRecentFiles = new RecentFiles();
        mRecentFiles.Init();

        int rvp = -1;

        Application.Parameters pars = getParameters();
        Map<String,String> pars_map = pars.getNamed();

        String v_in = pars_map.get("i");
        Common.println(String.format("in: %s", v_in));
        // The named parameter "i" (given as --i=path) switches to a command-line mode. The "o",
        // "p" and "n" values are only logged.
        if (v_in != null) {

            String v_out = pars_map.get("o");
            Common.println(String.format("out: %s", v_out));

            String v_points = pars_map.get("p");
            Common.println(String.format("points: %s", v_points));

            String v_nxy = pars_map.get("n");
            Common.println(String.format("nxy: %s", v_nxy));

            try (FileInputStream fis = new FileInputStream(v_in)) {
                mInputImage = new Image(fis);
                mImageWidth = (int) mInputImage.getWidth();
                mImageHeight = (int) mInputImage.getHeight();
                Common.println(String.format("Image w: %d  h: %d", mImageWidth, mImageHeight));
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The process always ends here in this mode, whether or not the image loaded, so start
            // is never reached. rvp is still -1.
            System.exit(rvp);
        }
    }

    /**
     * Saves the backup config first, then rebuilds on mStage rather than on the stage passed in.
     */
    private void ExecRestart(Stage stage) {
        if (mTsConfigBup != null) {
            mTsConfigBup.Save();
        }
        ReallyStart(mStage);
    }

    @Override
    public void start(Stage stage) {
        Common.println(String.format("start\n"));

        // Installed only on the thread running start, which is the JavaFX application thread.
        // Exceptions thrown on other threads do not reach this handler.
        Thread.currentThread().setUncaughtExceptionHandler((thread, throwable) -> {
            System.out.println("Handler caught exception: " + throwable.getMessage());


            MyUtil.ShowAlert("Unexpected exception.", "Please, report to support@tessel.example:\n" + throwable.getMessage());

            StringWriter  sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            throwable.printStackTrace(pw);
            String s_ex = sw.toString();

            // Write the stack trace to a time-stamped file in the user directory
            String sNow = MyUtil.GetDateTime();
            // The file name is the GetDateTime text followed by "_exception.txt", so each failure
            // gets its own file in the user directory.
            sNow += "_exception.txt";
            File file2 = Common.GetFileInUserDir(sNow);
            try {
                FileOutputStream fos2 = new FileOutputStream(file2);
                BufferedOutputStream bos2 = new BufferedOutputStream(fos2);
                PrintStream dos2 = new PrintStream(bos2);
                dos2.print(s_ex);
                dos2.flush();
                dos2.close();
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            }

        });

        mStage = stage;

        ReallyStart(mStage);

		// The filter runs before the default close handling, so a consumed request leaves the
		// window open whatever the dialog answers.
		EventHandler closeWindowEvent = new EventHandler<WindowEvent>() {
			@Override
			public void handle(WindowEvent event) {
				Common.println("Filtering out event " + event.getEventType());
                if (mTsConfigBup != null) {

                    // Reset on every close request. The dialog callback below is a lambda, which
                    // cannot assign a local variable, so the cancel decision goes through this
                    // field.
                    mbReturn = false;
                    int sv = mTsConfigBup.IsSaved();
                    // The dialog only appears when IsSaved reports a nonzero state; with zero, the
                    // window goes straight to HandleExit.
                    if (sv != 0) {
                        DialogAskSave das = new DialogAskSave();

                        das.Exec();
                        // showAndWait blocks until the dialog is answered. If it closes with no
                        // result, ifPresent skips the switch, mbReturn stays false and the exit
                        // goes ahead.
                        das.showAndWait().ifPresent(response -> {
                            String pss = response;
                            switch(pss) {
                                case "0": {
                                    //No
                                    break;
                                }
                                case "-1": {
                                    //Cancel
                                    mbReturn = true;
                                    break;
                                }
                                // Being the last case, it needs no break. A save that returns
                                // false turns the answer into a cancel, so unsaved work is not
                                // dropped on exit.
                                case "1": {
                                    //Yes
                                    if (!ExecSaveAuto()) {
                                        mbReturn = true;
                                    }
                                }
                            }
                        });
                    }
                    if (mbReturn) {
                        event.consume();
                        return;
                    }
                }
                // The request is consumed on this path as well, so the platform never closes the
                // window by itself and shutting down is left to HandleExit.
                HandleExit();
                event.consume();
			}
		};
        // mStage.getScene() must be non-null here, so ReallyStart has to have set a scene on the
        // stage before the filter is added.
        mStage.getScene().getWindow().addEventFilter(WindowEvent.WINDOW_CLOSE_REQUEST, closeWindowEvent);

    }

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

		mBtZoomIn = CreateImageButton("zoom_in.png", 24);
		mBtZoomIn.setTooltip(new Tooltip("Zoom in"));
		mBtZoomIn.setEllipsisString("");
		mBtZoomIn.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				// Each press multiplies the zoom by 1.05, capped at mMaxZoom. From 1.0 it goes to
				// 1.05, and from 9.8 it stops at 10.
				mCurZoom = Math.min(mMaxZoom, mCurZoom * ZOOM_FACTOR);
				ChangeZoomExec();
			}
		});

		mBtZoomOut = CreateImageButton("zoom_out.png", 24);
		mBtZoomOut.setTooltip(new Tooltip("Zoom out"));
		mBtZoomOut.setEllipsisString("");
		mBtZoomOut.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				// Dividing by the same 1.05 used for zooming in makes one press of each return to
				// the same zoom, down to mMinZoom.
				mCurZoom = Math.max(mMinZoom, mCurZoom / ZOOM_FACTOR);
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
		zoomBox2.getChildren().addAll(mBtZoomIn, mBtZoomOut, mZoomLevel, mZoomValue);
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
		mFrameState = FRAME_OUTLINE;
		mBtFrame.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				// Switching between outline and frame editing clears the selection state before
				// the redraw.
				if (mFrameState == FRAME_OUTLINE) {
					ChangeImageButton(mBtFrame, "frame.png", 32);
					mFrameState = FRAME_CORNERS;
				} else {
					ChangeImageButton(mBtFrame, "outline.png", 32);
					mFrameState = FRAME_OUTLINE;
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
					mNewPars = null;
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
					mNewPars = null;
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
		case PS_SELECT_1:
			MyPointX spt = GetTsPoint(mIpPointP1.i, mIpPointP1.j);
			if (spt.t == 5) {
				ShowStatus("Error: Mirror-point can not be deleted.");
				return;
			}
			ShowStatus(20, String.format("Deleted point: [%d,%d]", mIpPointP1.i, mIpPointP1.j));
			DeletePoint(mIpPointP1);
			mPointsState = PS_BUSY;
			mPointSelected = null;
			RedrawPoints();
			break;
		case PS_SELECT_2:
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
		case PS_SELECT_1:
		case PS_SELECT_2:
			if (mIpPointP1 != null) {
				switch (mPointsState) {
				case PS_SELECT_1:
					ShowStatus(20, String.format("Un-selected point: [%d,%d]", mIpPointP1.i, mIpPointP1.j));
					break;
				case PS_SELECT_2:
					ShowStatus(20, String.format("Un-selected corner: [%d]", mIpPointP1.i));
					break;
				}
			}
			mPointsState = PS_BUSY;
			mPointSelected = null;
			RedrawPoints();
			break;
		default:
			ShowStatus("Warning: Select a point first.");
			break;
		}
	}

    private void ExecJoinPoint()
    {
        switch (mPointsState) {
        case PS_SELECT_1:
        {
            JoinPoint(mIpPointP1);
            // The state drops back to 1 and the selection is cleared, so the next action needs a
            // new selection.
            mPointsState = PS_BUSY;
            mPointSelected = null;
            RedrawPoints();
        } break;
        case PS_SELECT_2:
        {
            ShowStatus("Error: Corner can not be joined.");            
        } break;
        default:
        {
            ShowStatus("Warning: Select a point first.");          
        }          
        }            

    }
    
    private void ExecToggleModePoint()
    {
        switch (mPointsState) {
        case PS_SELECT_2:
            ShowStatus("Error: Mode of corner can not be changed.");
            break;
        case PS_SELECT_1:
        {
            MyPointX spt = GetTsPoint(mIpPointP1.i, mIpPointP1.j);
            // type 5 marks a mirror point
            if (spt.t == 5){
                ShowStatus("Error: Mirror-point can not be toggled.");                    
                return;
            }

            if (mIpPointP1 != null) {
                switch (mPointsState) {
                case PS_SELECT_1:
                    ShowStatus(20, String.format("Toggled mode point: [%d,%d]",
                            mIpPointP1.i, mIpPointP1.j));                    
                    break;
                default:
                    break;
                }
            }

            ToggleTypeOfPoint(mIpPointP1);
            mPointsState = PS_BUSY;
            mPointSelected = null;
            RedrawPoints();
        } break;
        default:
        {
            ShowStatus("Warning: Select a point first.");          
        }          
        }            
    }
    
    
    private void ExecMovePoint(Point2D OldPoint)
    {
        // Only state 3 is labelled as a point; every other state is labelled as a corner.
        String sh = mPointsState == PS_SELECT_1 ? "Move Point To.." : "Move Corner To..";
        MovePointDialog cd = new MovePointDialog(sh);
        cd.Exec(OldPoint);
        
        // mBok is cleared before the dialog and set only inside the callback, after both fields
        // parse as doubles. If the dialog is cancelled or the input is bad, it stays false and
        // nothing is updated.
        mBok = false;        
        cd.showAndWait().ifPresent(response -> {
            Pair<String, String> pss = response;
            Common.println("pss: " + pss.toString());
            
            try
            {
                double px = Double.parseDouble(pss.getKey());
                double py = Double.parseDouble(pss.getValue());
                    
                mPointPnew = new Point2D(px,py);
                mBok = true;
            }
            catch(Exception e)
            {
                ShowStatus("Error: Invalid coordinates entered");
            }
        });        
        
        if (mBok)
        {
            String sr = mPointsState == PS_SELECT_1 ? "Point" : "Corner";
            ShowStatus(20, String.format("%s moved to: (%s)", sr, GetPointString(mPointPnew)));
            
            // mFrameState 0 means the points frame, so the point is updated; any other value
            // updates a corner.
            if (mFrameState == FRAME_OUTLINE){
                mTsConfig.UpdatePoint(mIpPointP1, mPointPnew);
            }
            else {
                mTsConfig.UpdateCorner(mIpPointP1, mPointPnew);                
            }
            ConfigBupAdd();
            
            mPointsState = PS_BUSY;
            mPointSelected = null;
            RedrawPoints();
        }
    }
    
    private static int mShowLevel = 20;
    
    private void ShowStatus(String s)
    {
        mStatus.setText(s);
    }
    
    public static void ShowStatus(int level, String s)
    {
        // Messages above mShowLevel are dropped; level 20 is shown with the default of 20.
        if (level <= mShowLevel){
            mStatus.setText(s);            
        }
    }

    public static void ShowStatusRegister()
    {
        ShowStatusInfo("Sorry", "For full functionality, register at https://www.tiles.example");        
    }
    
    public static void ShowStatusInfo(String header, String txt)
    {
        mStatus.setText(String.format("%s: %s", header, txt));        
        MyUtil.ShowAlertInfo(header, txt);
    }
    
    public static void ShowStatusError(String header, String txt)
    {
        mStatus.setText(String.format("%s: %s", header, txt));        
        MyUtil.ShowAlert(header, txt);
    }
       
    private String GetPointString(Point2D p)
    {
        // Coordinates are rounded to whole numbers for display, e.g. (12.6, 3.4) gives "13,3".
        int px = (int)Math.round(p.getX());
        int py = (int)Math.round(p.getY());
        return String.format("%d,%d", px, py);
    }
    
    private void ResetState()
    {
        mPointsState = PS_BUSY;
        mPointSelected = null;
    }

    private void ResetZoom()
    {
        // Integer division puts the offset at the centre of the fit area, (480, 320) for 960x640.
        ResetZoom(1.0, new Point2D(fitWidth/2, fitHeight/2));
    }
    
    private void ResetZoom(double zoom, Point2D offset)
    {
        mCurZoom = zoom;
        mCurOffset = offset;
    }
    
    private void ChangeZoom()
    {                    
        mbZoomBup = false;
        ChangeZoomExec();
        // The slider's listener runs only when its value changes. When it did not run, the view
        // is redrawn here and the next zoom step is recorded again.
        if (!mbZoomBup) {
            ExecZoom();
            mbZoomBup = true;
        }
    }
    
    private void ChangeZoomExec()
    {
        Common.println(String.format("zc %6.3f", mCurZoom));
        // The slider works on a log10 scale of the zoom: 1.0 maps to 0, 10 to 1 and 0.1 to -1.
        mZoomLevel.setValue(Math.log10(mCurZoom));
    }
   
    private void ExecZoom()
    {
        // Truncates the zoom to two decimals for the label, e.g. 1.4567 becomes 145 / 100.0 =
        // 1.45.
        double newValue = (int)(mCurZoom * 100) / 100.0;
        mZoomValue.setText(newValue+"");    

        if (mTsConfig != null){
            RedrawPoints();            
        }
    }

        
    private BooleanProperty widgetShowing;
    public final BooleanProperty widgetShowingProperty() {
        // The property is created on first access with a default of true.
        if (widgetShowing == null) {
            widgetShowing = new SimpleBooleanProperty(this, "widgetShowing", true);
        }
        return widgetShowing;
   }
    public final boolean isWidgetShowing() {
        return widgetShowing.get();
    }
    public final void setWidgetShowing(boolean value) {
        widgetShowingProperty().set(value);
    }

    private boolean mbRangesOutlineOk = true;

    private void build_menu(Scene scene) {

        MenuBar menuBar = new MenuBar();

        // File
        Menu menuFile = new Menu("File");
        MenuItem mi_new = new MenuItem("New");
        mi_new.setAccelerator(KeyCombination.keyCombination("Shortcut+N"));
        mi_new.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent t) {
                // A lambda cannot assign a local, so the answer leaves the dialog through the
                // field mbReturn. "-1" cancels the action, "1" saves first and cancels if saving
                // fails, and "0" or any other answer goes on without saving. Closing the dialog
                // without an answer leaves mbReturn false, so the action goes on. The prompt
                // appears only when IsSaved() is non-zero.
                if (mTsConfigBup != null) {
                    mbReturn = false;
                    int sv = mTsConfigBup.IsSaved();
                    if (sv != 0) {
                        DialogAskSave das = new DialogAskSave();
                        das.Exec();
                        das.showAndWait().ifPresent(response -> {
                            String pss = response;
                            switch (pss) {
                                case "-1":
                                    mbReturn = true;
                                    break;

                                case "1":
                                    if (!ExecSaveAuto()) {
                                        mbReturn = true;
                                    }
                                    break;

                                case "0":
                                default:
                                    break;
                            }
                        });
                    }
                    if (mbReturn) {
                        return;
                    }
                }
                ShowStatus("Info: New project");
                NewDialog cd = new NewDialog();
                cd.Init();
                cd.Exec();
                cd.showAndWait().ifPresent(response -> {
                    String pss = response;
                    Common.println("mNewMajor: " + pss.toString());
                    // The reply is the chosen major as text; non-numeric text throws
                    // NumberFormatException. Every new project starts at minor 1.
                    mNewMajor = Integer.parseInt(pss);
                    mNewMinor = 1;
                    HandleNewMajor();
                });
            }
        });

        MenuItem mi_open_project = new MenuItem("Open");
        mi_open_project.setAccelerator(KeyCombination.keyCombination("Shortcut+O"));
        mi_open_project.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent e) {
                // This is the same save prompt as for New; Open goes on unless it was cancelled or
                // the save failed.
                if (mTsConfigBup != null) {
                    mbReturn = false;
                    int sv = mTsConfigBup.IsSaved();
                    if (sv != 0) {
                        DialogAskSave das = new DialogAskSave();
                        das.Exec();
                        das.showAndWait().ifPresent(response -> {
                            String pss = response;
                            switch (pss) {
                                case "-1":
                                    mbReturn = true;
                                    break;

                                case "1":
                                    if (!ExecSaveAuto()) {
                                        mbReturn = true;
                                    }
                                    break;

                                case "0":
                                default:
                                    break;
                            }
                        });
                    }
                    if (mbReturn) {
                        return;
                    }
                }
                ShowStatus("Info: Open project");
                FileChooser fileChooser = SetFileChooser("Open Project");
                fileChooser.getExtensionFilters().addAll(
                        new FileChooser.ExtensionFilter("Tissellator Files", "*.tis"),
                        new FileChooser.ExtensionFilter("All Files", "*.*"));
                // A cancelled chooser returns null, and nothing is opened.
                File file = fileChooser.showOpenDialog(mStage);
                if (file != null) {
                    OpenFile(file);
                }
            }
        });

        Menu mi_recent_project = new Menu("Recent");
        mi_recent_project.setAccelerator(KeyCombination.keyCombination("Shortcut+R"));
        // The recent-file entries are added to the submenu before the list is refreshed.
        mRecentFiles.SetMenu(mi_recent_project);
        UpdateRecentFileItems();

        MenuItem mi_save_project = new MenuItem("Save");
        mi_save_project.setAccelerator(KeyCombination.keyCombination("Shortcut+S"));
        mi_save_project.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent e) {
                if (mTsConfig == null) {
                    MyUtil.ShowAlert("Save", "Please select tessellation configuration first.");
                    return;
                }
                ExecSaveAuto();
            }
        });

        MenuItem mi_saveas_project = new MenuItem("Save As");
        mi_saveas_project.setAccelerator(KeyCombination.keyCombination("Shortcut+Shift+S"));
        mi_saveas_project.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent e) {
                if (mTsConfig == null) {
                    MyUtil.ShowAlert("Save As", "Please select tessellation configuration first.");
                    return;
                }
                ExecSave();
            }
        });

        MenuItem mi_export = new MenuItem("Export Image");
        mi_export.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent e) {
                FileChooser fileChooser = SetFileChooser("Export Image");
                fileChooser.getExtensionFilters().addAll(
                        new FileChooser.ExtensionFilter("Image Files", "*.png"),
                        new FileChooser.ExtensionFilter("All Files", "*.*"));
                File file = fileChooser.showSaveDialog(mStage);
                if (file != null) {
                    mDirectory = file.getParent();
                    String fn = file.getAbsolutePath();
                    if (!fn.endsWith(".png")) {
                        fn = fn + ".png";
                        file = new File(fn);
                    }
                    try {
                        // The whole stack pane is snapshotted and cropped to the view size. Write
                        // failures are only logged, with no alert.
                        WritableImage wImage = mStackPane.snapshot(null, null);
                        wImage = MyImage.Crop1(wImage, fitWidth, fitHeight);
                        // Save the image
                        ImageIO.write(SwingFXUtils.fromFXImage(wImage, null), "png", file);
                    } catch (IOException ex) {
                        Common.println(ex.getMessage());
                    }
                }
            }
        });

        String sExportSvg = "Export Outline as SVG";
        MenuItem mi_export_svg = new MenuItem(sExportSvg);
        mi_export_svg.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent t) {
                if (mTsConfig == null) {
                    MyUtil.ShowAlert(sExportSvg, "Please select tessellation configuration first.");
                    return;
                }
                // SVG export needs the whole outline inside the view. The ranges are converted to
                // screen pixels before they size the dialog.
                double[] ranges = GetPointRanges();
                if (mbRangesOutlineOk && OutlineInsideView(ranges)) {
                    ranges = real2screen(ranges);
                    SvgDialog cd = new SvgDialog(sExportSvg);
                    cd.SetSizes(ranges[0], ranges[1], ranges[2], ranges[3]);
                    cd.Exec();

                    cd.showAndWait().ifPresent(response -> {
                        Properties props = response;
                        FileChooser fileChooser = SetFileChooser(sExportSvg);
                        fileChooser.getExtensionFilters().addAll(
                                new FileChooser.ExtensionFilter("SVG Files", "*.svg"),
                                new FileChooser.ExtensionFilter("All Files", "*.*"));
                        File file = fileChooser.showSaveDialog(mStage);
                        if (file != null) {
                            mDirectory = file.getParent();
                            String path = file.getPath();
                            if (!path.endsWith(".svg")) {
                                path = path + ".svg";
                                file = new File(path);
                            }
                            String fn = file.getAbsolutePath();
                            try {
                                FileOutputStream fos = new FileOutputStream(file);
                                BufferedOutputStream bos = new BufferedOutputStream(fos);
                                PrintStream dos = new PrintStream(bos);
                                // mSvgState tells the drawing code which SVG is being written: 1
                                // for the outline, 2 for tiles. It is reset to 0 right after
                                // WriteSvg returns.
                                mSvgState = SVG_STATE_OUTLINE;
                                WriteSvg(dos, props);
                                mSvgState = SVG_STATE_NONE;
                                dos.flush();
                                dos.close();
                            } catch (FileNotFoundException e1) {
                                Common.println(String.format("ERROR: Write SVG to: %s", fn));
                                e1.printStackTrace();
                            }
                        }
                    });
                }
                else {
                    MyUtil.ShowAlert(sExportSvg, "Outline must be fully visible");
                }
            }
        });

        MenuItem mi_exit = new MenuItem("Exit");
        mi_exit.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent t) {
                // This is the same save prompt; HandleExit runs unless it was cancelled or the
                // save failed.
                if (mTsConfigBup != null) {
                    mbReturn = false;
                    int sv = mTsConfigBup.IsSaved();
                    if (sv != 0) {
                        DialogAskSave das = new DialogAskSave();
                        das.Exec();
                        das.showAndWait().ifPresent(response -> {
                            String pss = response;
                            switch (pss) {
                                case "-1":
                                    mbReturn = true;
                                    break;

                                case "1":
                                    if(!ExecSaveAuto()) {
                                        mbReturn = true;
                                    }
                                    break;

                                case "0":
                                default:
                                    break;
                            }
                        });
                    }
                    if (mbReturn) {
                        return;
                    }
                }
                HandleExit();
            }
        });

        menuFile.getItems().addAll(mi_new, mi_open_project, mi_recent_project, new SeparatorMenuItem(),
                mi_save_project, mi_saveas_project, new SeparatorMenuItem(),
                mi_export, mi_export_svg, new SeparatorMenuItem(),
                mi_exit);

        // Edit
        Menu menuEdit = new Menu("Edit");

        MenuItem mi_fill = new MenuItem("Toggle fill");
        mi_fill.setAccelerator(KeyCombination.keyCombination("Shortcut+F"));
        mi_fill.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent t) {
                // The fill state cycles 0 → 1 → 2 → 0. Subst.Reset() runs before the redraw.
                mFillState = (mFillState + 1) % 3;
                Subst.Reset();
                RedrawPoints();
            }
        });

        MenuItem mi_outline = new CheckMenuItem("Hide outline");
        mi_outline.setAccelerator(KeyCombination.keyCombination("Shortcut+H"));
        mi_outline.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent t) {
                if (mTsConfig == null) {
                    MyUtil.ShowAlert("Hide outline", "Please select tessellation configuration first.");
                    // The refused toggle puts the check mark back, so it keeps following the
                    // outline.
                    ((CheckMenuItem) mi_outline).setSelected(!mbShowPoints);
                    return;
                }
                // Hiding the outline also blocks both Create commands until it is shown again.
                mbShowPoints = !mbShowPoints;
                RedrawPoints();
            }
        });
        setWidgetShowing(false);

        MenuItem mi_undo = new MenuItem("Undo");
        mi_undo.setAccelerator(KeyCombination.keyCombination("Shortcut+Z"));
        mi_undo.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent t) {
                // A negative result means there is nothing to restore. After a restore, state is
                // reset, then the zoom is recomputed and applied, in that order.
                if (ConfigBupRestore() >= 0) {
                    ResetState();
                    ChangeZoom();
                    ExecZoom();
                    ShowStatus("Info: Project restored");
                }
                else {
                    ShowStatus("Warning: Can not restore project");
                }
            }
        });

        MenuItem mi_redo = new MenuItem("Redo");
        mi_redo.setAccelerator(KeyCombination.keyCombination("Shortcut+Y"));
        mi_redo.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent t) {
                // Redo follows the same rules as Undo.
                if (ConfigBupRedo() >= 0) {
                    ResetState();
                    ChangeZoom();
                    ExecZoom();
                    ShowStatus("Info: Project restored");
                }
                else {
                    ShowStatus("Warning: Can not redo project");
                }
            }
        });

        MenuItem mi_deletePoint = new MenuItem("Delete Point");
        mi_deletePoint.setAccelerator(KeyCombination.keyCombination("Shortcut+D"));
        mi_deletePoint.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent t) {
                ExecDeletePoint();
            }
        });

        MenuItem mi_unselectPoint = new MenuItem("Unselect Point");
        mi_unselectPoint.setAccelerator(KeyCombination.keyCombination("Shortcut+U"));
        mi_unselectPoint.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent t) {
                ExecUnselectPoint();
            }
        });

        MenuItem mi_joinPoint = new MenuItem("Join 2 Points");
        mi_joinPoint.setAccelerator(KeyCombination.keyCombination("Shortcut+J"));
        mi_joinPoint.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent t) {
                ExecJoinPoint();
            }
        });

        MenuItem mi_modePoint = new MenuItem("Toggle Point Mode");
        mi_modePoint.setAccelerator(KeyCombination.keyCombination("Shortcut+L"));
        mi_modePoint.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent t) {
                ExecToggleModePoint();
            }
        });

        MenuItem mi_movePoint = new MenuItem("Move Point To ..");
        mi_movePoint.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent t) {
                // Only point states 3 and 4 have a selected point to move.
                switch (mPointsState) {
                    case PS_SELECT_1:
                    case PS_SELECT_2:
                        ExecMovePoint(mPointSelected);
                        break;

                    default:
                        ShowStatus("Warning: Select a point first.");
                        break;
                }
            }
        });

        MenuItem mi_reset = new MenuItem("Reset zoom");
        mi_reset.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent t) {
                ResetZoom();
                ChangeZoom();
            }
        });

        MenuItem mi_showtrafo = new CheckMenuItem("Show transformations");
        mi_showtrafo.setAccelerator(KeyCombination.keyCombination("Shortcut+Shift+T"));
        mi_showtrafo.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent t) {
                mShowArrows = !mShowArrows;
                RedrawPoints();
            }
        });

        menuEdit.getItems().addAll(mi_undo, mi_redo, new SeparatorMenuItem(),
                mi_deletePoint, mi_unselectPoint, mi_joinPoint, mi_modePoint, mi_movePoint, new SeparatorMenuItem(),
                mi_fill, mi_outline, new SeparatorMenuItem(),
                mi_reset, new SeparatorMenuItem(),
                mi_showtrafo);

        // Tessellation
        Menu menuTessellation = new Menu("Tessellation");

        MenuItem mi_background = new MenuItem("Load Background");
        mi_background.setAccelerator(KeyCombination.keyCombination("Shortcut+B"));
        mi_background.setOnAction(e -> {
            Common.println(String.format("Background image"));
            FileChooser fileChooser = SetFileChooser("Select image");
            fileChooser.getExtensionFilters().addAll(
                    new FileChooser.ExtensionFilter("Image Files", "*.png", "*.jpg", "*.gif"),
                    new FileChooser.ExtensionFilter("All Files", "*.*"));
            if (mFileNameBackground != null) {
                fileChooser.setInitialFileName(mFileNameBackground);
            }
            File file = fileChooser.showOpenDialog(mStage);
            if (file != null) {
                mDirectory = file.getParent();
                String lInputName = mInputName;
                mInputName = file.getAbsolutePath();
                mFileNameBackground = file.getName();
                Common.println(String.format("file: %s", mInputName));

                Command.AddLog(Command.sLoadBackground, mInputName);
                if (LoadImage()) {
                    // Slot 0 of a multi list follows the newly loaded background, so cycling comes
                    // back to it.
                    if (mMultiBkgr != null) {
                        mMultiBkgr.set(0, mInputName);
                    }
                    // Clearing the snapshot stops transforms running on a result made from the
                    // previous background.
                    mUseHbPoints= null;
                    mUseStorageV = null;
                    if (mTsConfigBup != null) {
                        ConfigBupAdd();
                    }
                }
                else {
                    // A failed load keeps the previous name, so snapshots and Save keep writing
                    // the background that is still shown.
                    mInputName = lInputName;
                }
                RedrawPoints();
            }
        });

        MenuItem mi_toggle_background = new CheckMenuItem("Toggle Background");
        mi_toggle_background.setAccelerator(KeyCombination.keyCombination("Shortcut+T"));
        mi_toggle_background.setOnAction(e -> {
            // Without a background image the toggle does nothing, and the flag stays as it was.
            if (mInputImage != null) {
                mbToggleInput = !mbToggleInput;
                ivBase.setVisible(mbToggleInput);
            }
        });

        MenuItem mi_save_outline = new MenuItem("Save Outline Image");
        mi_save_outline.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent t) {
                if (mTsConfig == null) {
                    MyUtil.ShowAlert("Save Outline Image", "Please select tessellation configuration first.");
                    return;
                }
                ShowStatus("Info: Save Outline Image");
                double[] xymm = GetPointRanges(); // xm xM ym yM
                if (mbRangesOutlineOk && OutlineInsideView(xymm)) {
                    mTesselOutline = new TesselImage(mTsConfig);
                    // The outline is drawn in red at the current zoom and offset, at view size.
                    MyImage moi = mTesselOutline.CreateOutlineImage(fitWidth, fitHeight, mCurZoom, mCurOffset, Color.RED);
                    ShowStatus("Info: Saving Outline");
                    FileChooser fileChooser = SetFileChooser("Save Outline");
                    fileChooser.getExtensionFilters().addAll(
                            new FileChooser.ExtensionFilter("Image Files", "*.png"),
                            new FileChooser.ExtensionFilter("All Files", "*.*"));
                    File file = fileChooser.showSaveDialog(mStage);
                    if (file != null) {
                        mDirectory = file.getParent();
                        String fn = file.getAbsolutePath();
                        if (!fn.endsWith(".png")) {
                            fn = fn + ".png";
                            file = new File(fn);
                        }
                        QuickSave(moi.mImg, file);
                        Command.AddLog(Command.sSaveOutline, fn);

                        // Besides the PNG, the configuration is saved in the user directory under
                        // a name made from a date-time prefix and the PNG name with .tis.
                        String sNow = MyUtil.GetDateTime();
                        String fn2 = file.getName();
                        fn2 = fn2.replaceAll("\\.png$", ".tis");
                        fn2 = sNow + "_" + fn2;
                        File file2 = Common.GetFileInUserDir(fn2);
                        SaveConfig(file2, false);
                    }
                }
                else {
                    MyUtil.ShowAlert("Save Outline Image", "Outline must be fully visible");
                }
            }
        });

        MenuItem mi_gen_tess = new MenuItem("Create Tessellation");
        mi_gen_tess.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent t) {
                if (mTsConfig == null) {
                    MyUtil.ShowAlert("Create Tessellation", "Please select tessellation configuration first.");
                    return;
                }
                // Create refuses to run while the outline is hidden.
                if (!mbShowPoints) {
                    MyUtil.ShowAlert("Create Tessellation", "Show the outline again.");
                    return;
                }

                ShowStatus("Info: Create Tessellation");
                double[] xymm = GetPointRanges(); // xm xM ym yM

                if (mbRangesOutlineOk && OutlineInsideView(xymm)) {
                    // Without a background image the current base view is snapshotted as the
                    // source. Otherwise the input image is turned into a fitWidth × fitHeight
                    // writable image.
                    if (mInputImage == null) {
                        mTessellationImage = ivBase.snapshot(null, null);
                    }
                    else {
                        mTessellationImage = MyImage.MakeWritableImage(mInputImage, fitWidth, fitHeight);
                    }

                    // Check sizes
                    if (Common.mRegistration.mRegistered) {
                        OutputSizeDialog cd = new OutputSizeDialog("Create Tessellation");
                        cd.SetSizes(mOutputWidth, mOutputHeight);
                        cd.Exec();

                        // mBok carries the dialog result out of the lambda. It stays false when
                        // the dialog is cancelled or either size fails to parse, and then the
                        // create stops.
                        mBok = false;
                        cd.showAndWait().ifPresent(response -> {
                            Pair<String, String> pss = response;
                            Common.println("sizes: " + pss.toString());
                            try {
                                mOutputWidth = Integer.parseInt(pss.getKey());
                                mOutputHeight = Integer.parseInt(pss.getValue());
                                mBok = true;
                            }
                            catch(Exception ex) {
                                MyUtil.ShowAlert("Create Tessellation", "Invalid sizes");
                            }
                        });
                        if (!mBok) {
                            return;
                        }
                        // With repeat 81 the output may not be smaller than the view. Smaller
                        // values are raised and reported, e.g. 800×600 in a 960×640 view becomes
                        // 960×640 with "Width: 800 --> 960, Height: 600 --> 640".
                        switch(mTsConfig.mRepeat) {
                            case 81:
                                String stxt = "";
                                if (mOutputWidth < fitWidth) {
                                    stxt = String.format("Width: %d --> %d",  mOutputWidth, fitWidth);
                                    mOutputWidth = fitWidth;
                                }
                                if (mOutputHeight < fitHeight) {
                                    if (stxt.length() > 0) {
                                        stxt = stxt + ", ";
                                    }
                                    stxt = stxt + String.format("Height: %d --> %d",  mOutputHeight, fitHeight);
                                    mOutputHeight = fitHeight;
                                }
                                if (stxt.length() > 0) {
                                    MyUtil.ShowAlertInfo("Create Tessellation", stxt);
                                }
                                break;

                            default:
                                break;
                        }
                    }
                    else {
                        // Unregistered output size is fixed: 960×960 for major 14, 1250×960
                        // otherwise.
                        switch (mTsConfig.mMajor) {
                            case 14:
                                mOutputWidth = 960;
                                mOutputHeight = 960;
                                break;

                            default:
                                mOutputWidth = 1250;
                                mOutputHeight = 960;
                                break;
                        }
                    }

                    Image ti = mInputImage;
                    int w = (int)ti.getWidth();
                    int h = (int)ti.getHeight();
                    Common.println(String.format("BkgrImage  w: %d  h: %d", w, h));

                    double[] xyRanges = real2screen(xymm);

                    // The background must reach past the outline's rightmost and lowest screen
                    // coordinate; equality fails. xyRanges holds xm, xM, ym, yM in screen pixels,
                    // so [1] and [3] are the maxima.
                    if (w <= xyRanges[1]) {
                        MyUtil.ShowAlert("Create Tessellation", "Width insufficient of background image");
                        return;
                    }
                    if (h <= xyRanges[3]) {
                        MyUtil.ShowAlert("Create Tessellation", "Height insufficient of background image");
                        return;
                    }
                    ShowStatus("Info: Computing Tessellation...");
                    mOutputOffset = ComputeOutputOffset(mOutputWidth, mOutputHeight);
                    mTesselResult = new MyImage(mOutputWidth, mOutputHeight);
                    // ProcessPoints runs with fill state 2 and the output type of this menu. Both
                    // are restored before the result is checked, so the view settings are back to
                    // what they were whether the render worked or not.
                    int OldFillState = mFillState;
                    mFillState = FS_FULL;
                    mOutputType = TYPE_OUTPUT_TESSELLATION; // Special tessellation image
                    boolean rvp = ProcessPoints();
                    Common.println(rvp ? "ready": "failed");
                    mFillState = OldFillState;
                    mOutputType = TYPE_OUTPUT_SCREEN;
                    if (!rvp) {
                        return;
                    }
                    // Gap filling runs only for a positive setting; 0 skips it.
                    if (mFillGaps > 0) {
                        mTesselResult.FillGaps(mFillGaps);
                    }
                    // Unregistered results are watermarked before they are stored, so transforms
                    // made from mStorageImage start from the watermarked image.
                    if (!Common.mRegistration.mRegistered) {
                        mTesselResult.Watermark();
                    }
                    // This is a snapshot of the geometry behind this image. The tessellation
                    // transforms read only the mUse* copies, so later edits to the outline or view
                    // do not move them until the next Create. Output type 2 marks a
                    // single-background result.
                    mStorageImage = mTesselResult.mImg;
                    mUseStorageV = mStorageV;
                    mUseStorageDelta_h = mStorageDelta_h;
                    mUseStorageDelta_v = mStorageDelta_v;
                    mUseCurOffset = mCurOffset;
                    mUseCurZoom = mCurZoom;
                    mUseStorageImageOutputType = TYPE_OUTPUT_TESSELLATION;
                    mUseHbPoints = mTmpHbPoints;
                    mUseHbTarget = mTmpHbTarget;
                    mUseHbTargetExtra = mTmpHbTargetExtra;
                    mUseHexagonOffset = mTmpHexagonOffset;
                    ShowStatus("Info: Saving Tessellation");
                    FileChooser fileChooser = SetFileChooser("Save Tessellation");
                    fileChooser.getExtensionFilters().addAll(
                            new FileChooser.ExtensionFilter("Image Files", "*.png"),
                            new FileChooser.ExtensionFilter("All Files", "*.*"));
                    File file = fileChooser.showSaveDialog(mStage);
                    // The render and the snapshot are kept even when the save dialog is cancelled;
                    // only the file write is skipped.
                    if (file != null) {
                        mDirectory = file.getParent();
                        String fn = file.getAbsolutePath();
                        if (!fn.endsWith(".png")) {
                            fn = fn + ".png";
                            file = new File(fn);
                        }
                        QuickSave(mTesselResult.mImg, file);
                        String opars = String.format("%d %d %s", mOutputWidth, mOutputHeight, fn);
                        Command.AddLog(Command.sCreateTesselation, opars);
                    }
                }
                else {
                    MyUtil.ShowAlert("Create Tessellation", "Outline must be fully visible.");
                }
            }
        });


        MenuItem mi_multiload = new MenuItem("Load Multi Background");
        mi_multiload.setAccelerator(KeyCombination.keyCombination("Shortcut+M"));
        mi_multiload.setOnAction(e -> {
            Common.println((String.format("Load Multi background image")));
            if (mTsConfig == null) {
                MyUtil.ShowAlert("Load Multi Background", "Please select tessellation configuration first.");
                return;
            }

            // The image count comes from the config. Major 4 with minors 7, 10, 11 and 16 uses
            // four slots, and majors 11 and 12 ask the user.
            mNomImages = mTsConfig.mNom;
            switch(mTsConfig.mMajor) {
                case 4:
                    switch(mTsConfig.mMinor) {
                        case 7:
                        case 10:
                        case 11:
                        case 16:
                            mNomImages = 4;
                            break;

                        default:
                            break;
                    }
                    break;

                case 11:
                case 12: {
                    SpiralMultiDialog cd = new SpiralMultiDialog();
                    cd.Exec(mNomImages);
                    mBok = false;
                    cd.showAndWait().ifPresent(response -> {
                        if (response != null) {
                            try {
                                // The count must be positive. It is written back to
                                // mTsConfig.mNom once the list is accepted, so Create Multi
                                // Tessellation uses it.
                                mNomImages = Integer.parseInt(response);
                                if (mNomImages > 0) {
                                    mBok = true;
                                } else {
                                    ShowStatus("Error: Invalid number of images.");
                                }
                            } catch (Exception ine) {
                                ShowStatus("Error: Invalid input.");
                            }
                        }
                    });
                    if (!mBok) {
                        return;
                    }
                }
                    break;

                default:
                    break;
            }

            NewMulti_Dialog cd = new NewMulti_Dialog(mNomImages, mTsConfig.mMajor, mTsConfig.mMinor);

            ColorScheme inColorScheme = mColorScheme;
            ColorCycleScheme inColorCycleScheme = null;
            // Multi-arm configs always pass a ColorScheme: the current one, or a default with
            // entry 0 enabled. Other configs pass none; majors 13 and 14 pass the tessellation's
            // ColorCycleScheme instead.
            if (mTsConfig.IsMultiArm()) {
                if (inColorScheme == null) {
                    inColorScheme = new ColorScheme(0, 1, 1, 0, 2, 2);
                    inColorScheme.Enable(0);
                }
            }
            else {
                inColorScheme = null;
                switch(mTsConfig.mMajor) {
                    case 13:
                    case 14:
                        inColorCycleScheme = mTsConfig.mTessellation.mColorCycleScheme;
                        break;

                    default:
                        break;
                }
            }
            cd.Exec(mDirectory, mStage, mMultiBkgr, inColorScheme, inColorCycleScheme);
            mBok = false;
            // The reply replaces the whole list. A cancelled dialog leaves the old list, and so
            // does a refused one below.
            List<String> lMultiBkgr = mMultiBkgr;
            cd.showAndWait().ifPresent(response -> {
                mMultiBkgr = response;
                mBok = true;
            });
            if (!mBok) {
                return;
            }
            if (mMultiBkgr == null) {
                return;
            }
            Common.println("Multi-Load: " + mMultiBkgr.toString());
            // Clearing these invalidates any earlier tessellated result for the transforms.
            mUseHbPoints = null;
            mUseStorageV = null;

            switch(mTsConfig.mMajor) {
                case 4:
                    switch(mTsConfig.mMinor) {
                        case 7:
                        case 10:
                        case 11:
                        case 16:
                            // For these minors the fourth slot is optional: an empty entry there
                            // is dropped and the count follows the list length, so 3 or 4 images
                            // are accepted. The list must hold at least four entries at this
                            // point.
                            if (mMultiBkgr.get(3).equals("")) {
                                // Eliminate last entry if empty
                                mMultiBkgr.remove(3);
                            }
                            mNomImages = mMultiBkgr.size();
                            break;

                        default:
                            break;
                    }
                    break;

                default:
                    break;
            }

            // Each file is opened once to check that it loads. The first failure aborts with its
            // 1-based index, before any colour scheme is applied or the backup is recorded.
            for (int f = 0; f < mNomImages; f++) {
                try (FileInputStream fis = new FileInputStream(mMultiBkgr.get(f))) {
                    Image ti = new Image(fis);
                    int w = (int) ti.getWidth();
                    int h = (int) ti.getHeight();
                    Common.println(String.format("Image[%d]  w: %d  h: %d", f, w, h));
                    Command.AddLog(Command.sLoadMultiBackground, mMultiBkgr.get(f));
                } catch (IOException fnfe) {
                    fnfe.printStackTrace();
                    MyUtil.ShowAlert("Load Multi Background", "Can not load file with index: " + (f + 1));
                    mMultiBkgr = lMultiBkgr;
                    return;
                }
            }
            // The accepted list sets the count and restarts cycling at the first image.
            mTsConfig.mNom = mNomImages;
            mMultiCycle = 0;

            // An entry after the images, if present, is a colour-scheme string. Majors 13 and 14
            // parse it as a cycle scheme, others as a ColorScheme. It is then removed so the list
            // holds only image paths, which the cycle menu depends on.
            if (mMultiBkgr.size() > mNomImages) {
                String sColorScheme = mMultiBkgr.get(mNomImages);
                if (sColorScheme != null) {
                    switch (mTsConfig.mMajor) {
                        case 13:
                        case 14:
                            mTsConfig.mTessellation.mColorCycleScheme = ColorCycleScheme.Construct(sColorScheme);
                            break;

                        default:
                            mColorScheme = ColorScheme.Construct(sColorScheme);
                            break;
                    }
                }
                mMultiBkgr.remove(mNomImages);
            }

            // The first image becomes the current background. The backup is recorded before it is
            // loaded.
            mInputName = mMultiBkgr.get(0);
            ConfigBupAdd();
            if (LoadImage()) {
            }
            RedrawPoints();
        });

        MenuItem mi_cyclemulti = new MenuItem("Cycle Multi Background");
        mi_cyclemulti.setAccelerator(KeyCombination.keyCombination("Shortcut+C"));
        mi_cyclemulti.setOnAction(e -> {
            Common.println((String.format("Cycle Multi background image")));
            if (mMultiBkgr != null) {
                // The index wraps over all paths. Loading starts at 0, so with three images the
                // cycle shows 1, 2, 0 and so on.
                mMultiCycle = (mMultiCycle + 1) % mMultiBkgr.size();
                mInputName = mMultiBkgr.get(mMultiCycle);
                if (LoadImage()) {
                }
                RedrawPoints();
            }
            else {
                MyUtil.ShowAlert("Cycle Multi Background", "No multi background images");
            }
        });

        MenuItem mi_gen_multi_tess = new MenuItem("Create Multi Tessellation");
        mi_gen_multi_tess.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent t) {
                if (mTsConfig == null) {
                    MyUtil.ShowAlert("Create Multi Tessellation", "Please select tessellation configuration first.");
                    return;
                }
                if (!mbShowPoints) {
                    MyUtil.ShowAlert("Create Tessellation", "Show the outline again.");
                    return;
                }

                ShowStatus("Info: Create Multi Tessellation");
                double[] xymm = GetPointRanges(); // xm xM ym yM

                if (mbRangesOutlineOk && OutlineInsideView(xymm)) {
                    if (mMultiBkgr == null) {
                        MyUtil.ShowAlert("Create Multi Tessellation", "Select multi background images first");
                        return;
                    }

                    double[] xyRanges = real2screen(xymm);
                    // Every background up to mNom is opened once to check that it exists and is
                    // large enough before any rendering. The first failure aborts and reports its
                    // 1-based index.
                    for (int f = 0; f < mTsConfig.mNom; f++) {
                        try (FileInputStream fis = new FileInputStream(mMultiBkgr.get(f))) {
                            Image ti = new Image(fis);
                            int w = (int) ti.getWidth();
                            int h = (int) ti.getHeight();
                            Common.println(String.format("Image[%d]  w: %d  h: %d", f, w, h));
                            // Here a background exactly as large as the outline maximum is
                            // accepted; the single create requires strictly more.
                            if (w < xyRanges[1]) {
                                MyUtil.ShowAlert("Create Multi Tessellation", "Width insufficient of background image: " + (f + 1));
                                return;
                            }
                            if (h < xyRanges[3]) {
                                MyUtil.ShowAlert("Create Multi Tessellation", "Height insufficient of background image: " + (f + 1));
                                return;
                            }
                        } catch (IOException fnfe) {
                            fnfe.printStackTrace();
                            MyUtil.ShowAlert("Create Multi Tessellation", "Can not load file with index: " + (f + 1));
                            return;
                        }
                    }

                    // Check sizes
                    if (Common.mRegistration.mRegistered) {
                        OutputSizeDialog cd = new OutputSizeDialog("Create Multi Tessellation");
                        cd.SetSizes(mOutputWidth, mOutputHeight);
                        cd.Exec();

                        mBok = false;
                        cd.showAndWait().ifPresent(response -> {
                            Pair<String, String> pss = response;
                            Common.println("sizes: " + pss.toString());
                            try {
                                mOutputWidth = Integer.parseInt(pss.getKey());
                                mOutputHeight = Integer.parseInt(pss.getValue());
                                mBok = true;
                            }
                            catch(Exception ex) {
                                MyUtil.ShowAlert("Create Multi Tessellation", "Invalid sizes");
                            }
                        });
                        if (!mBok) {
                            return;
                        }
                        switch(mTsConfig.mRepeat) {
                            case 81:
                                String stxt = "";
                                if (mOutputWidth < fitWidth) {
                                    stxt = String.format("Width: %d --> %d",  mOutputWidth, fitWidth);
                                    mOutputWidth = fitWidth;
                                }
                                if (mOutputHeight < fitHeight) {
                                    if (stxt.length() > 0) {
                                        stxt = stxt + ", ";
                                    }
                                    stxt = stxt + String.format("Height: %d --> %d",  mOutputHeight, fitHeight);
                                    mOutputHeight = fitHeight;
                                }
                                if (stxt.length() > 0) {
                                    MyUtil.ShowAlertInfo("Create Multi Tessellation", stxt);
                                }
                                break;

                            default:
                                break;
                       }
                    }
                    else {
                        switch (mTsConfig.mMajor) {
                            case 14:
                                mOutputWidth = 960;
                                mOutputHeight = 960;
                                break;

                            default:
                                mOutputWidth = 1250;
                                mOutputHeight = 960;
                                break;
                        }
                    }

                    ShowStatus("Info: Computing Multi Tessellation...");
                    mOutputOffset = ComputeOutputOffset(mOutputWidth, mOutputHeight);
                    mTesselResult = new MyImage(mOutputWidth, mOutputHeight);
                    // Same as the single create, but with output type 3.
                    int OldFillState = mFillState;
                    mFillState = FS_FULL;
                    mOutputType = TYPE_OUTPUT_MULTI_TESSELLATION; // Special tessellation image
                    boolean rvp = ProcessPoints();
                    Common.println(rvp ? "ready": "failed");
                    mFillState = OldFillState;
                    mOutputType = TYPE_OUTPUT_SCREEN;
                    if (!rvp) {
                        return;
                    }
                    if (mFillGaps > 0) {
                        mTesselResult.FillGaps(mFillGaps);
                    }
                    if (!Common.mRegistration.mRegistered) {
                        mTesselResult.Watermark();
                    }
                    mStorageImage = mTesselResult.mImg;
                    mUseStorageV = mStorageV;
                    mUseStorageDelta_h = mStorageDelta_h;
                    mUseStorageDelta_v = mStorageDelta_v;
                    mUseCurOffset = mCurOffset;
                    mUseCurZoom = mCurZoom;
                    // Output type 3 marks a multi result. The hyperbolic transform uses it to
                    // decide whether to build a template.
                    mUseStorageImageOutputType = TYPE_OUTPUT_MULTI_TESSELLATION;
                    mUseHbPoints = mTmpHbPoints;
                    mUseHbTarget = mTmpHbTarget;
                    mUseHbTargetExtra = mTmpHbTargetExtra;
                    mUseHexagonOffset = mTmpHexagonOffset;
                    // Only the multi create records its background list for the hyperbolic
                    // transform.
                    mUseMultiBkgr = mMultiBkgr;
                    ShowStatus("Info: Saving Multi Tessellation");
                    FileChooser fileChooser = SetFileChooser("Save Multi Tessellation");
                    fileChooser.getExtensionFilters().addAll(
                            new FileChooser.ExtensionFilter("Image Files", "*.png"),
                            new FileChooser.ExtensionFilter("All Files", "*.*"));
                    File file = fileChooser.showSaveDialog(mStage);
                    if (file != null) {
                        mDirectory = file.getParent();
                        String fn = file.getAbsolutePath();
                        if (!fn.endsWith(".png")) {
                            fn = fn + ".png";
                            file = new File(fn);
                        }
                        QuickSave(mTesselResult.mImg, file);

                        String opars = String.format("%d %d %s", mOutputWidth, mOutputHeight, fn);
                        Command.AddLog(Command.sCreateMultiTesselation, opars);
                    }
                }
                else {
                    MyUtil.ShowAlert("Create Multi Tessellation", "Outline must be fully visible");
                }
            }
        });

        String sExportSvgTiles = "Export Tiles as SVG";
        MenuItem mi_export_svg_tiles = new MenuItem(sExportSvgTiles);
        mi_export_svg_tiles.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent t) {
                if (mTsConfig == null) {
                    MyUtil.ShowAlert(sExportSvgTiles, "Please select tessellation configuration first.");
                    return;
                }
                double[] ranges = GetPointRanges();
                if (mbRangesOutlineOk && OutlineInsideView(ranges)) {
                    ranges = real2screen(ranges);
                    SvgDialogTiles cd = new SvgDialogTiles(sExportSvgTiles);
                    cd.Exec();

                    cd.showAndWait().ifPresent(response -> {
                        Properties props = response;
                        FileChooser fileChooser = SetFileChooser(sExportSvgTiles);
                        fileChooser.getExtensionFilters().addAll(
                                new FileChooser.ExtensionFilter("SVG Files", "*.svg"),
                                new FileChooser.ExtensionFilter("All Files", "*.*"));
                        File file = fileChooser.showSaveDialog(mStage);
                        if (file != null) {
                            mDirectory = file.getParent();
                            String path = file.getPath();
                            if (!path.endsWith(".svg")) {
                                path = path + ".svg";
                                file = new File(path);
                            }
                            String fn = file.getAbsolutePath();
                            try {
                                FileOutputStream fos = new FileOutputStream(file);
                                BufferedOutputStream bos = new BufferedOutputStream(fos);
                                PrintStream dos = new PrintStream(bos);
                                // Tile export forces fill state 2 while writing and puts the
                                // previous state back afterwards.
                                int OldFillState = mFillState;
                                mFillState = FS_FULL;
                                mSvgState = SVG_STATE_TILES;
                                WriteSvg(dos, props);
                                mSvgState = SVG_STATE_NONE;
                                mFillState = OldFillState;
                                dos.flush();
                                dos.close();
                            } catch (FileNotFoundException e1) {
                                Common.println(String.format("ERROR: Write SVG to: %s", fn));
                                e1.printStackTrace();
                            }
                        }
                    });
                }
                else {
                    MyUtil.ShowAlert("Export Tiles as SVG", "Outline must be fully visible");
                }
            }
        });

        menuTessellation.getItems().addAll(mi_save_outline, mi_background, mi_toggle_background, mi_gen_tess,
                new SeparatorMenuItem(),
                mi_multiload, mi_cyclemulti, mi_gen_multi_tess,
                new SeparatorMenuItem(),
                mi_export_svg_tiles);

        // Transform
        Menu menuTransform = new Menu("Transform");
        Menu menuTrBackground = new Menu("Background image");
        Menu menuTrTessellation = new Menu("Tessellated image");

        MenuItem mi_tr_bkgr_circle = new MenuItem("Circle Background");
        mi_tr_bkgr_circle.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent t) {
                ShowStatus(15, "Circle Background");
                // mNewPars is cleared first; a cancelled dialog leaves it null and the handler
                // stops.
                mNewPars = null;
                Dlg_Tr_Circle sd = new Dlg_Tr_Circle();
                sd.Exec();

                sd.showAndWait().ifPresent(response -> {
                    String pss = response;
                    Common.println("mNewPars: " + pss.toString());
                    mNewPars = pss;
                });
                if (mNewPars == null) {
                    return;
                }

                // Background transforms span the whole input image. Circle alone moves the origin
                // to the bottom-left corner and flips Delta_v, so the vertical axis runs upward:
                // an 800×600 image gives Origin (0,600) and Delta_v (0,−600).
                Point2D Origin = new Point2D(0.0,0.0);
                Point2D Delta_h = new Point2D((int)mInputImage.getWidth(),0.0);
                Point2D Delta_v = new Point2D(0.0,(int)mInputImage.getHeight());

                Origin = Origin.add(Delta_v);
                Delta_v = Delta_v.multiply(-1.0);

                Command.AddLog(Command.sTransformBackground, Command.sTransformCircle, mNewPars);
                // A trailing "+" selects the animated version; the single-image path, the
                // watermark and SaveTransform are skipped.
                if (mNewPars.endsWith("+")) {
                    ExecAniTransformBkgr(1, mNewPars, Origin, Delta_h, Delta_v);
                    return;
                }

                TransformCircle mtr = new TransformCircle(mInputImage, mAntiAliasing);
                mtr.SetCoordinates(Origin, Delta_h, Delta_v);

                WritableImage wi = mtr.Exec(mNewPars);
                if (!Common.mRegistration.mRegistered) {
                    MyImage mim = new MyImage(wi);
                    mim.Watermark();
                    wi = mim.mImg;
                }
                SaveTransform(wi);
            }
        });

        MenuItem mi_tr_bkgr_spiral = new MenuItem("Spiral Background");
        mi_tr_bkgr_spiral.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent t) {
                ShowStatus(15, "Spiral Background");
                // Unregistered users skip the dialog and get the default spiral parameters.
                if (Common.mRegistration.mRegistered) {
                    mNewPars = null;
                    Dlg_Tr_Spiral sd = new Dlg_Tr_Spiral();
                    sd.Exec();

                    sd.showAndWait().ifPresent(response -> {
                        String pss = response;
                        Common.println("mNewPars: " + pss.toString());
                        mNewPars = pss;
                    });
                    if (mNewPars == null) {
                        return;
                    }
                }
                else {
                    // Unregistered users skip the dialog and get the default parameters.
                    mNewPars = TransformSpiral.GetDefaultParameters();
                }

                Point2D Origin = new Point2D(0.0,0.0);
                Point2D Delta_h = new Point2D((int)mInputImage.getWidth(),0.0);
                Point2D Delta_v = new Point2D(0.0,(int)mInputImage.getHeight());

                Command.AddLog(Command.sTransformBackground, Command.sTransformSpiral, mNewPars);
                if (mNewPars.endsWith("+")) {
                    ExecAniTransformBkgr(2, mNewPars, Origin, Delta_h, Delta_v);
                    return;
                }
                TransformSpiral mtr = new TransformSpiral(mInputImage, mAntiAliasing);
                mtr.SetCoordinates(Origin, Delta_h, Delta_v);

                WritableImage wi = mtr.Exec(mNewPars);
                if (!Common.mRegistration.mRegistered) {
                    MyImage mim = new MyImage(wi);
                    mim.Watermark();
                    wi = mim.mImg;
                }
                SaveTransform(wi);
            }
        });

        MenuItem mi_tr_bkgr_dspiral = new MenuItem("Double Spiral Background");
        mi_tr_bkgr_dspiral.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent t) {
                ShowStatus(15, "Double Spiral Background");
                mNewPars = null;
                Dlg_Tr_DoubleSpiral sd = new Dlg_Tr_DoubleSpiral();
                sd.Exec();

                sd.showAndWait().ifPresent(response -> {
                    String pss = response;
                    Common.println("mNewPars: " + pss.toString());
                    mNewPars = pss;
                });
                if (mNewPars == null) {
                    return;
                }

                Point2D Origin = new Point2D(0.0,0.0);
                Point2D Delta_h = new Point2D((int)mInputImage.getWidth(),0.0);
                Point2D Delta_v = new Point2D(0.0,(int)mInputImage.getHeight());

                Command.AddLog(Command.sTransformBackground, Command.sTransformDouble, mNewPars);
                if (mNewPars.endsWith("+")) {
                    ExecAniTransformBkgr(3, mNewPars, Origin, Delta_h, Delta_v);
                    return;
                }

                TransformDoubleSpiral mtr = new TransformDoubleSpiral(mInputImage, mAntiAliasing);
                mtr.SetCoordinates(Origin, Delta_h, Delta_v);

                WritableImage wi = mtr.Exec(mNewPars);
                if (!Common.mRegistration.mRegistered) {
                    MyImage mim = new MyImage(wi);
                    mim.Watermark();
                    wi = mim.mImg;
                }
                SaveTransform(wi);
            }
        });

        MenuItem mi_tr_bkgr_mspiral = new MenuItem("Multi Spiral Background");
        mi_tr_bkgr_mspiral.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent t) {
                ShowStatus(15, "Multi Spiral Background");
                mNewPars = null;
                Dlg_Tr_MultiSpiral sd = new Dlg_Tr_MultiSpiral();
                sd.Exec();

                sd.showAndWait().ifPresent(response -> {
                    String pss = response;
                    Common.println("mNewPars: " + pss.toString());
                    mNewPars = pss;
                });
                if (mNewPars == null) {
                    return;
                }

                Point2D Origin = new Point2D(0.0,0.0);
                Point2D Delta_h = new Point2D((int)mInputImage.getWidth(),0.0);
                Point2D Delta_v = new Point2D(0.0,(int)mInputImage.getHeight());

                Command.AddLog(Command.sTransformBackground, Command.sTransformMulti, mNewPars);
                if (mNewPars.endsWith("+")) {
                    ExecAniTransformBkgr(4, mNewPars, Origin, Delta_h, Delta_v);
                    return;
                }

                TransformMultiSpiral mtr = new TransformMultiSpiral(mInputImage, mAntiAliasing);
                mtr.SetCoordinates(Origin, Delta_h, Delta_v);

                WritableImage wi = mtr.Exec(mNewPars);
                if (!Common.mRegistration.mRegistered) {
                    MyImage mim = new MyImage(wi);
                    mim.Watermark();
                    wi = mim.mImg;
                }

                SaveTransform(wi);
            }
        });

        MenuItem mi_tr_bkgr_pspiral = new MenuItem("Poly Spiral Background");
        mi_tr_bkgr_pspiral.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent t) {
                ShowStatus(15, "Poly Spiral Background");
                if (!Common.mRegistration.mRegistered) {
                    ShowStatusRegister();
                    return;
                }
                if (Common.mRegistration.mRegistered) {
                    mNewPars = null;
                    Dlg_Tr_PolySpiral sd = new Dlg_Tr_PolySpiral();
                    sd.Exec();

                    sd.showAndWait().ifPresent(response -> {
                        String pss = response;
                        Common.println("mNewPars: " + pss.toString());
                        mNewPars = pss;
                    });
                    if (mNewPars == null) {
                        return;
                    }
                }
                else {
                    mNewPars = TransformPolySpiral.GetDefaultParameters();
                }

                Point2D Origin = new Point2D(0.0,0.0);
                Point2D Delta_h = new Point2D((int)mInputImage.getWidth(),0.0);
                Point2D Delta_v = new Point2D(0.0,(int)mInputImage.getHeight());

                Command.AddLog(Command.sTransformBackground, Command.sTransformPoly, mNewPars);
                if (mNewPars.endsWith("+")) {
                    ExecAniTransformBkgr(5, mNewPars, Origin, Delta_h, Delta_v);
                    return;
                }
                TransformPolySpiral mtr = new TransformPolySpiral(mInputImage, mAntiAliasing);
                mtr.SetCoordinates(Origin, Delta_h, Delta_v);

                WritableImage wi = mtr.Exec(mNewPars);
                if (!Common.mRegistration.mRegistered) {
                    MyImage mim = new MyImage(wi);
                    mim.Watermark();
                    wi = mim.mImg;
                }
                SaveTransform(wi);
            }
        });

        MenuItem mi_tr_bkgr_espiral = new MenuItem("Sphere Spiral Background");
        mi_tr_bkgr_espiral.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent t) {
                ShowStatus(15, "Sphere Spiral Background");
                if (Common.mRegistration.mRegistered) {
                    mNewPars = null;
                    Dlg_Tr_SphereSpiral sd = new Dlg_Tr_SphereSpiral();
                    sd.Exec();

                    sd.showAndWait().ifPresent(response -> {
                        String pss = response;
                        Common.println("mNewPars: " + pss.toString());
                        mNewPars = pss;
                    });
                    if (mNewPars == null) {
                        return;
                    }
                }
                else {
                    mNewPars = TransformSphereSpiral.GetDefaultParameters();
                }

                Point2D Origin = new Point2D(0.0,0.0);
                Point2D Delta_h = new Point2D((int)mInputImage.getWidth(),0.0);
                Point2D Delta_v = new Point2D(0.0,(int)mInputImage.getHeight());

                Command.AddLog(Command.sTransformBackground, Command.sTransformEarth, mNewPars);
                if (mNewPars.endsWith("+")) {
                    ExecAniTransformBkgr(6, mNewPars, Origin, Delta_h, Delta_v);
                    return;
                }
                TransformSphereSpiral mtr = new TransformSphereSpiral(mInputImage, mAntiAliasing);
                mtr.SetCoordinates(Origin, Delta_h, Delta_v);

                WritableImage wi = mtr.Exec(mNewPars);
                if (!Common.mRegistration.mRegistered) {
                    MyImage mim = new MyImage(wi);
                    mim.Watermark();
                    wi = mim.mImg;
                }
                SaveTransform(wi);
            }
        });

        MenuItem mi_tr_bkgr_inversion = new MenuItem("Circle Inversion Background");
        mi_tr_bkgr_inversion.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent t) {
                ShowStatus(15, "Circle Inversion");
                mNewPars = null;
                Dlg_Tr_Inversion sd = new Dlg_Tr_Inversion();
                sd.Exec();

                sd.showAndWait().ifPresent(response -> {
                    String pss = response;
                    Common.println("mNewPars: " + pss.toString());
                    mNewPars = pss;
                });
                if (mNewPars == null) {
                    return;
                }

                Command.AddLog(Command.sTransformBackground, Command.sTransformInversion, mNewPars);
                // The reply has three space-separated fields: border, alpha and gap-fill flag.
                // Fewer fields or non-numeric text throw.
                String [] as = mNewPars.split(" ");
                int nBorder = Integer.parseInt(as[0]);
                double alpha = Double.parseDouble(as[1]);
                boolean bFillGaps = Integer.parseInt(as[2]) > 0;

                WritableImage wi = MyImage.MakeWritableImage(mInputImage);
                MyImage mim = new  MyImage(wi);
                // CircleInversion returns a new MyImage, which replaces mim; gap filling runs only
                // when the third field is positive.
                mim = mim.CircleInversion(nBorder, alpha, mAntiAliasing);
                if (bFillGaps) {
                    mim.FillGaps();
                }
                wi = mim.mImg;

                if (!Common.mRegistration.mRegistered) {
                    mim.Watermark();
                    wi = mim.mImg;
                }
                SaveTransform(wi);
            }
        });

        MenuItem mi_tr_bkgr_droste = new MenuItem("Droste effect Background");
        mi_tr_bkgr_droste.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent t) {
                ShowStatus(15, "Droste effect Background");
                mNewParsDroste = null;
                // Unregistered users get the default Droste parameters and never see the
                // twin-circle dialog.
                if (Common.mRegistration.mRegistered) {
                    mNewPars = null;
                    Dlg_Tr_Droste sd = new Dlg_Tr_Droste();
                    sd.Exec();

                    sd.showAndWait().ifPresent(response -> {
                        String pss = response;
                        Common.println("mNewPars: " + pss.toString());
                        mNewPars = pss;
                    });
                    if (mNewPars == null) {
                        return;
                    }
                    // Field 4 of the reply selects the twin-circle variant; when it is positive,
                    // cancelling the second dialog aborts.
                    String[] as = mNewPars.split(" ");
                    int tTwin = Integer.parseInt(as[4]);
                    if (tTwin > 0) {
                        Dlg_Tr_DrosteTwinCircle dtc = new Dlg_Tr_DrosteTwinCircle();
                        dtc.Exec();
                        dtc.showAndWait().ifPresent(response -> {
                            String pss = response;
                            Common.println("mNewParsDroste: " + pss.toString());
                            mNewParsDroste = pss;
                        });
                        if (mNewParsDroste == null) {
                            return;
                        }
                    }
                }
                else {
                    mNewPars = TransformDroste.GetDefaultParameters();
                }

                // The twin-circle reply, if any, is appended to the main parameters with one space
                // between.
                String newPars2 = mNewPars;
                if (mNewParsDroste != null) {
                    newPars2 = mNewPars + " " + mNewParsDroste;
                }

                Point2D Origin = new Point2D(0.0,0.0);
                Point2D Delta_h = new Point2D((int)mInputImage.getWidth(),0.0);
                Point2D Delta_v = new Point2D(0.0,(int)mInputImage.getHeight());

                Command.AddLog(Command.sTransformBackground, Command.sTransformDroste, newPars2);
                if (mNewPars.endsWith("+")) {
                    // The animated Droste gets Delta_v before Delta_h.
                    ExecAniTransformBkgr(7, newPars2, Origin, Delta_v, Delta_h);
                    return;
                }

                // Unlike the other background transforms, Droste gets no SetCoordinates call and
                // works from the parameter string alone.
                TransformDroste mtr = new TransformDroste(mInputImage, mAntiAliasing);
                WritableImage wi = mtr.Exec(newPars2);
                if (!Common.mRegistration.mRegistered) {
                    MyImage mim = new MyImage(wi);
                    mim.Watermark();
                    wi = mim.mImg;
                }
                SaveTransform(wi);
            }
        });

        MenuItem mi_tr_circle = new MenuItem("Circle Tessellation");
        mi_tr_circle.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent t) {
                String sMenu = "Circle Tessellation";
                ShowStatus(15, sMenu);
                // mUseStorageV is set only after a successful Create (Multi) Tessellation and is
                // cleared by loading a background. Null means there is no current tessellated
                // image to transform.
                if (mUseStorageV == null) {
                    MyUtil.ShowAlert(sMenu, "Please create (multi) tessellated image of polygon tessellation first.");
                    return;
                }
                if (!TessOffsetZero(sMenu)) {
                    return;
                }
                if (!HexColorCheck(sMenu)) {
                    return;
                }
                if (Common.mRegistration.mRegistered) {
                    mNewPars = null;
                    Dlg_Tr_Circle sd = new Dlg_Tr_Circle();
                    sd.Exec();

                    sd.showAndWait().ifPresent(response -> {
                        String pss = response;
                        Common.println("mNewPars: " + pss.toString());
                        mNewPars = pss;
                    });
                    if (mNewPars == null) {
                        return;
                    }
                }
                else {
                    mNewPars = TransformCircle.GetDefaultParameters();
                }

                // Origin is (0,0) scaled and then shifted, so it always equals mUseCurOffset. All
                // values come from the snapshot of the last Create, not the live view. The delta
                // vectors span one repeat block: storage delta × zoom × repeat count. Example:
                // delta_h (100,0), zoom 1.5 and i = 4 give (600,0).
                Point2D Origin = new Point2D(0.0,0.0);
                Origin = Origin.multiply(mUseCurZoom);
                Origin = Origin.add(mUseCurOffset);
                Point2D Delta_h = mUseStorageDelta_h.multiply(mUseCurZoom * mUseStorageV.i);
                Point2D Delta_v = mUseStorageDelta_v.multiply(mUseCurZoom * mUseStorageV.j);

                Command.AddLog(Command.sTransformTessellated, Command.sTransformCircle, mNewPars);
                // A parameter string ending in "+" selects the animated variant. It returns before
                // the single-image path, so the watermark and SaveTransform below do not run for
                // it.
                if (mNewPars.endsWith("+")) {
                    // Circle passes Delta_v before Delta_h, both here and to SetCoordinates, while
                    // the spiral variants pass Delta_h first. A change to either order has to
                    // match the transform's parameter order.
                    ExecAniTransformTess(1, mNewPars, Origin, Delta_v, Delta_h);
                    return;
                }

                // HandleTransformOrigin can return null, which aborts the transform. The animated
                // path above skips this step and uses the unadjusted origin.
                Origin = HandleTransformOrigin(Origin, Delta_h, Delta_v);
                if (Origin == null) {
                    return;
                }

                TransformCircle mtr = new TransformCircle(mStorageImage, mAntiAliasing);
                mtr.SetCoordinates(Origin, Delta_v, Delta_h);

                WritableImage wi = mtr.Exec(mNewPars);
                if (!Common.mRegistration.mRegistered) {
                    MyImage mim = new MyImage(wi);
                    mim.Watermark();
                    wi = mim.mImg;
                }

                SaveTransform(wi);
            }
        });

        MenuItem mi_tr_spiral = new MenuItem("Spiral Tessellation");
        mi_tr_spiral.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent t) {
                String sMenu = "Spiral Tessellation";
                ShowStatus(15, sMenu);
                if (mUseStorageV == null) {
                    MyUtil.ShowAlert(sMenu, "Please create (multi) tessellated image of polygon tessellation first.");
                    return;
                }
                if (!TessOffsetZero(sMenu)) {
                    return;
                }
                if (!HexColorCheck(sMenu)) {
                    return;
                }
                // Unlike the other tessellation transforms, Spiral always shows its dialog,
                // whether registered or not.
                mNewPars = null;
                Dlg_Tr_Spiral sd = new Dlg_Tr_Spiral();
                sd.Exec();

                sd.showAndWait().ifPresent(response -> {
                    String pss = response;
                    Common.println("mNewPars: " + pss.toString());
                    mNewPars = pss;
                });
                if (mNewPars == null) {
                    return;
                }

                Point2D Origin = new Point2D(0.0,0.0);
                Origin = Origin.multiply(mUseCurZoom);
                Origin = Origin.add(mUseCurOffset);
                Point2D Delta_h = mUseStorageDelta_h.multiply(mUseCurZoom * mUseStorageV.i);
                Point2D Delta_v = mUseStorageDelta_v.multiply(mUseCurZoom * mUseStorageV.j);
                // MakeRectangular replaces Delta_v before both the animated and the single-image
                // path. Circle and Droste use the unmodified Delta_v.
                Delta_v = MakeRectangular(Delta_h, Delta_v);

                Command.AddLog(Command.sTransformTessellated, Command.sTransformSpiral, mNewPars);
                if (mNewPars.endsWith("+")) {
                    ExecAniTransformTess(2, mNewPars, Origin, Delta_h, Delta_v);
                    return;
                }
                Origin = HandleTransformOrigin(Origin, Delta_h, Delta_v);
                if (Origin == null) {
                    return;
                }

                TransformSpiral mtr = new TransformSpiral(mStorageImage, mAntiAliasing);
                mtr.SetCoordinates(Origin, Delta_h, Delta_v);

                WritableImage wi = mtr.Exec(mNewPars);
                if (!Common.mRegistration.mRegistered) {
                    MyImage mim = new MyImage(wi);
                    mim.Watermark();
                    wi = mim.mImg;
                }

                SaveTransform(wi);
            }
        });

        MenuItem mi_tr_dspiral = new MenuItem("Double Spiral Tessellation");
        mi_tr_dspiral.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent t) {
                String sMenu = "Double Spiral Tessellation";
                ShowStatus(15, sMenu);
                if (mUseStorageV == null) {
                    MyUtil.ShowAlert(sMenu,"Please create (multi) tessellated image of polygon tessellation first.");
                    return;
                }
                if (!TessOffsetZero(sMenu)) {
                    return;
                }
                if (!HexColorCheck(sMenu)) {
                    return;
                }
                if (Common.mRegistration.mRegistered) {
                    mNewPars = null;
                    Dlg_Tr_DoubleSpiral sd = new Dlg_Tr_DoubleSpiral();
                    sd.Exec();

                    sd.showAndWait().ifPresent(response -> {
                        String pss = response;
                        Common.println("mNewPars: " + pss.toString());
                        mNewPars = pss;
                    });
                    if (mNewPars == null) {
                        return;
                    }
                }
                else {
                    mNewPars = TransformDoubleSpiral.GetDefaultParameters();
                }

                Point2D Origin = new Point2D(0.0,0.0);
                Origin = Origin.multiply(mUseCurZoom);
                Origin = Origin.add(mUseCurOffset);
                Point2D Delta_h = mUseStorageDelta_h.multiply(mUseCurZoom * mUseStorageV.i);
                Point2D Delta_v = mUseStorageDelta_v.multiply(mUseCurZoom * mUseStorageV.j);
                Delta_v = MakeRectangular(Delta_h, Delta_v);

                Command.AddLog(Command.sTransformTessellated, Command.sTransformDouble, mNewPars);
                if (mNewPars.endsWith("+")) {
                    ExecAniTransformTess(3, mNewPars, Origin, Delta_h, Delta_v);
                    return;
                }
                Origin = HandleTransformOrigin(Origin, Delta_h, Delta_v);
                if (Origin == null) {
                    return;
                }

                TransformDoubleSpiral mtr = new TransformDoubleSpiral(mStorageImage, mAntiAliasing);
                mtr.SetCoordinates(Origin, Delta_h, Delta_v);

                WritableImage wi = mtr.Exec(mNewPars);
                if (!Common.mRegistration.mRegistered) {
                    MyImage mim = new MyImage(wi);
                    mim.Watermark();
                    wi = mim.mImg;
                }
                SaveTransform(wi);
            }
        });

        MenuItem mi_tr_mspiral = new MenuItem("Multi Spiral Tessellation");
        mi_tr_mspiral.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent t) {
                String sMenu = "Multi Spiral Tessellation";
                ShowStatus(15, sMenu);
                // Multi Spiral is refused for unregistered users before any other check runs.
                if (!Common.mRegistration.mRegistered) {
                    ShowStatusRegister();
                    return;
                }
                if (mUseStorageV == null) {
                    MyUtil.ShowAlert(sMenu,"Please create (multi) tessellated image of polygon tessellation first.");
                    return;
                }
                if (!TessOffsetZero(sMenu)) {
                    return;
                }
                if (!HexColorCheck(sMenu)) {
                    return;
                }
                if (Common.mRegistration.mRegistered) {
                    mNewPars = null;
                    Dlg_Tr_MultiSpiral sd = new Dlg_Tr_MultiSpiral();
                    sd.Exec();

                    sd.showAndWait().ifPresent(response -> {
                        String pss = response;
                        Common.println("mNewPars: " + pss.toString());
                        mNewPars = pss;
                    });
                    if (mNewPars == null) {
                        return;
                    }
                }
                else {
                    mNewPars =  TransformMultiSpiral.GetDefaultParameters();
                }

                Point2D Origin = new Point2D(0.0,0.0);
                Origin = Origin.multiply(mUseCurZoom);
                Origin = Origin.add(mUseCurOffset);
                Point2D Delta_h = mUseStorageDelta_h.multiply(mUseCurZoom * mUseStorageV.i);
                Point2D Delta_v = mUseStorageDelta_v.multiply(mUseCurZoom * mUseStorageV.j);
                Delta_v = MakeRectangular(Delta_h, Delta_v);

                Command.AddLog(Command.sTransformTessellated, Command.sTransformMulti, mNewPars);
                if (mNewPars.endsWith("+")) {
                    ExecAniTransformTess(4, mNewPars, Origin, Delta_h, Delta_v);
                    return;
                }

                Origin = HandleTransformOrigin(Origin, Delta_h, Delta_v);
                if (Origin == null) {
                    return;
                }

                TransformMultiSpiral mtr = new TransformMultiSpiral(mStorageImage, mAntiAliasing);
                mtr.SetCoordinates(Origin, Delta_h, Delta_v);

                WritableImage wi = mtr.Exec(mNewPars);
                if (!Common.mRegistration.mRegistered) {
                    MyImage mim = new MyImage(wi);
                    mim.Watermark();
                    wi = mim.mImg;
                }

                SaveTransform(wi);
            }
        });

        MenuItem mi_tr_pspiral = new MenuItem("Poly Spiral Tessellation");
        mi_tr_pspiral.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent t) {
                String sMenu = "Poly Spiral Tessellation";
                ShowStatus(15, sMenu);
                if (mUseStorageV == null) {
                    MyUtil.ShowAlert(sMenu,"Please create (multi) tessellated image of polygon tessellation first.");
                    return;
                }
                if (!TessOffsetZero(sMenu)) {
                    return;
                }
                if (!HexColorCheck(sMenu)) {
                    return;
                }
                if (Common.mRegistration.mRegistered) {
                    mNewPars = null;
                    Dlg_Tr_PolySpiral sd = new Dlg_Tr_PolySpiral();
                    sd.Exec();

                    sd.showAndWait().ifPresent(response -> {
                        String pss = response;
                        Common.println("mNewPars: " + pss.toString());
                        mNewPars = pss;
                    });
                    if (mNewPars == null) {
                        return;
                    }
                }
                else {
                    mNewPars = TransformPolySpiral.GetDefaultParameters();
                }

                Point2D Origin = new Point2D(0.0,0.0);
                Origin = Origin.multiply(mUseCurZoom);
                Origin = Origin.add(mUseCurOffset);
                Point2D Delta_h = mUseStorageDelta_h.multiply(mUseCurZoom * mUseStorageV.i);
                Point2D Delta_v = mUseStorageDelta_v.multiply(mUseCurZoom * mUseStorageV.j);
                Delta_v = MakeRectangular(Delta_h, Delta_v);

                Command.AddLog(Command.sTransformTessellated, Command.sTransformPoly, mNewPars);
                if (mNewPars.endsWith("+")) {
                    ExecAniTransformTess(5, mNewPars, Origin, Delta_h, Delta_v);
                    return;
                }
                Origin = HandleTransformOrigin(Origin, Delta_h, Delta_v);
                if (Origin == null) {
                    return;
                }

                TransformPolySpiral mtr = new TransformPolySpiral(mStorageImage, mAntiAliasing);
                mtr.SetCoordinates(Origin, Delta_h, Delta_v);

                WritableImage wi = mtr.Exec(mNewPars);
                if (!Common.mRegistration.mRegistered) {
                    MyImage mim = new MyImage(wi);
                    mim.Watermark();
                    wi = mim.mImg;
                }

                SaveTransform(wi);
            }
        });

        MenuItem mi_tr_espiral = new MenuItem("Sphere Spiral Tessellation");
        mi_tr_espiral.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent t) {
                String sMenu = "Sphere Spiral Tessellation";
                ShowStatus(15, sMenu);
                // Sphere Spiral is refused for unregistered users before any other check runs.
                if (!Common.mRegistration.mRegistered) {
                    ShowStatusRegister();
                    return;
                }
                if (mUseStorageV == null) {
                    MyUtil.ShowAlert(sMenu,"Please create (multi) tessellated image of polygon tessellation first.");
                    return;
                }
                if (!TessOffsetZero(sMenu)) {
                    return;
                }
                if (!HexColorCheck(sMenu)) {
                    return;
                }
                if (Common.mRegistration.mRegistered) {
                    mNewPars = null;
                    Dlg_Tr_SphereSpiral sd = new Dlg_Tr_SphereSpiral();
                    sd.Exec();

                    sd.showAndWait().ifPresent(response -> {
                        String pss = response;
                        Common.println("mNewPars: " + pss.toString());
                        mNewPars = pss;
                    });
                    if (mNewPars == null) {
                        return;
                    }
                }
                else {
                    mNewPars = TransformSphereSpiral.GetDefaultParameters();
                }

                Point2D Origin = new Point2D(0.0,0.0);
                Origin = Origin.multiply(mUseCurZoom);
                Origin = Origin.add(mUseCurOffset);
                Point2D Delta_h = mUseStorageDelta_h.multiply(mUseCurZoom * mUseStorageV.i);
                Point2D Delta_v = mUseStorageDelta_v.multiply(mUseCurZoom * mUseStorageV.j);
                Delta_v = MakeRectangular(Delta_h, Delta_v);

                Command.AddLog(Command.sTransformTessellated, Command.sTransformEarth, mNewPars);
                if (mNewPars.endsWith("+")) {
                    ExecAniTransformTess(6, mNewPars, Origin, Delta_h, Delta_v);
                    return;
                }
                Origin = HandleTransformOrigin(Origin, Delta_h, Delta_v);
                if (Origin == null) {
                    return;
                }

                TransformSphereSpiral mtr = new TransformSphereSpiral(mStorageImage, mAntiAliasing);
                mtr.SetCoordinates(Origin, Delta_h, Delta_v);

                WritableImage wi = mtr.Exec(mNewPars);
                if (!Common.mRegistration.mRegistered) {
                    MyImage mim = new MyImage(wi);
                    mim.Watermark();
                    wi = mim.mImg;
                }

                SaveTransform(wi);
            }
        });

        MenuItem mi_tr_hyperbolic = new MenuItem("Hyperbolic Tessellation");
        mi_tr_hyperbolic.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent t) {
                String sMenu = "Hyperbolic Tessellation";
                ShowStatus(15, sMenu);
                if (mTsConfig == null) {
                    MyUtil.ShowAlert(sMenu, "Please select tessellation configuration first.");
                    return;
                }
                if (!TessOffsetZero(sMenu)) {
                    return;
                }
                // Only the listed minors support the hyperbolic transform. All others reach the
                // alert in the default case.
                switch(mTsConfig.mMinor) {
                    case 7:
                    case 10:
                    case 11:
                    case 16:
                    case 21:
                    case 28:
                    case 29:
                    case 31:
                    case 33:
                    case 34:
                    case 36:
                    case 39:
                    case 55:
                    case 61:
                    case 62:
                    case 71:
                    case 79:
                    case 88:
                    case 90:
                    case 121:
                    case 179:
                        // The first three entries of mUseHbPoints are required. The list is null
                        // until a Create (Multi) Tessellation succeeds, and loading a background
                        // or a multi background clears it again.
                        if (mUseHbPoints == null) {
                            MyUtil.ShowAlert("Hyperbolic Tessellation", "Please create (multi) tessellated image of polygon tessellation first.");
                            return;
                        }
                        switch (mTsConfig.mMinor) {
                            case 10:
                            case 11:
                                // For a single-background result of minors 10/11, mUseMultiBkgr is
                                // filled first: with the current multi list if there is one,
                                // otherwise with a one-entry list holding the loaded background.
                                // With neither, the transform is refused.
                                if (mUseStorageImageOutputType == TYPE_OUTPUT_TESSELLATION) {
                                    if (mMultiBkgr != null) {
                                        mUseMultiBkgr = mMultiBkgr;
                                    } else if (mInputName == null) {
                                        MyUtil.ShowAlert("Hyperbolic Tessellation", "Please load your own background image.");
                                        return;
                                    } else {
                                        mUseMultiBkgr = new ArrayList<>();
                                        mUseMultiBkgr.add(mInputName);
                                    }
                                }
                                break;

                            default:
                                break;
                        }
                        if (Common.mRegistration.mRegistered) {
                            mNewPars = null;
                            Dlg_Tr_Hyperbolic sd = new Dlg_Tr_Hyperbolic();
                            sd.Exec();

                            sd.showAndWait().ifPresent(response -> {
                                String pss = response;
                                Common.println("mNewPars: " + pss.toString());
                                mNewPars = pss;
                            });
                            if (mNewPars == null) {
                                return;
                            }
                        } else {
                            mNewPars = Dlg_Tr_Hyperbolic.GetDefaultParameters();
                        }

                        PoincareFxWrapper pfw = new PoincareFxWrapper();

                        // p0..p2 are taken here for the direct path. Every template branch reloads
                        // them from mUseHbPoints, so the shift applied in the direct path never
                        // reaches a template.
                        Point2D p0 = mUseHbPoints.get(0);
                        Point2D p1 = mUseHbPoints.get(1);
                        Point2D p2 = mUseHbPoints.get(2);
                        // bConstruct chooses between feeding the stored tessellation image
                        // straight to the wrapper (false) and assembling a template from fresh
                        // renderings (true). A single-background result (output type 2) never
                        // constructs, except for minors 10/11 below. A multi result (type 3)
                        // constructs unless repeat is 19; for repeats 22 and 122 it constructs
                        // only when HbHas2colors() is false.
                        boolean bConstruct = false;
                        if (mUseStorageImageOutputType == TYPE_OUTPUT_MULTI_TESSELLATION) {
                            bConstruct = true;
                            switch (mTsConfig.mRepeat) {
                                case 19:
                                    bConstruct = false;
                                    break;

                                case 22:
                                case 122:
                                    bConstruct = !HbHas2colors();
                                    break;

                                default:
                                    break;
                            }
                        }
                        // Minors 10 and 11 are rewritten to 110/111 with repeat 39. The template
                        // switch below then takes case 39, and its colour-index switch sees
                        // 110/111. bConstruct is forced true for both, so the HyperbolicCorners
                        // early return in the direct branch cannot be reached while mTsConfig
                        // holds the rewritten values.
                        switch (mTsConfig.mMinor) {
                            case 10:
                                mTsConfig.mMinor = 110;
                                mTsConfig.mRepeat = 39;
                                bConstruct = true;
                                break;

                            case 11:
                                mTsConfig.mMinor = 111;
                                mTsConfig.mRepeat = 39;
                                bConstruct = true;
                                break;

                            default:
                                break;
                        }
                        Point2D p3;

                        // In the direct path all three stored corners move by the same vector, so
                        // p0 lands on mUseHbTarget. Then all three move by the optional extra
                        // offset. Example: p0 (40,30) and target (100,80) give pd (60,50), so p1
                        // at (90,30) becomes (150,80).
                        if (!bConstruct) {
                            pfw.SetImages(2, mStorageImage);
                            Point2D pd = mUseHbTarget.subtract(p0);
                            p0 = p0.add(pd);
                            p1 = p1.add(pd);
                            p2 = p2.add(pd);
                            if (mUseHbTargetExtra != null) {
                                p0 = p0.add(mUseHbTargetExtra);
                                p1 = p1.add(mUseHbTargetExtra);
                                p2 = p2.add(mUseHbTargetExtra);
                            }
                            // The fourth corner comes from the other three through
                            // MyUtil.PointMirror. It is computed after the shift, so all four
                            // corners share one frame.
                            p3 = MyUtil.PointMirror(p0, p1, p2);
                            if (!HyperbolicCorners(p0, p1, p2, p3)) {
                                return;
                            }
                        }
                        else {
                            double[] ranges = GetPointRanges(); // xm xM ym yM of outline
                            // Template renderings are six times the outline's extent, scaled by
                            // the zoom saved at the last Create. Example: outline x from 120 to
                            // 270 at zoom 1.5 gives 6 × 150 × 1.5 = 1350 pixels wide.
                            int hb_OutputWidth = (int) (6 * (ranges[1] - ranges[0]) * mUseCurZoom);
                            int hb_OutputHeight = (int) (6 * (ranges[3] - ranges[2]) * mUseCurZoom);
                            String mOutput = "D:\\TIS\\PHOTO\\TISSELLATOR\\WEG\\";
                            MyImage HyperTemplate = null;
                            Point2D pts_mid;
                            Point2D t_a1, t_a2, t_b0, t_b1, t_b2, t_z1, t_z2, t_z3;
                            Point2D t_32, t_42, t_41, t_1, t_31, t_43, t_2, t_2_render, tt_dw, t_31_render, t_32_render;
                            Point2D t_d10, t_d31, t_d30, tt_x, d_43, d_44;
                            Point2D t_a3, t_a0;
                            Point2D t_sd1, t_sd2, t_up, t_dw;
                            Point2D dp_12, dp_30, dp_10;
                            Point2D q;
                            switch (mTsConfig.mRepeat) {
                                case 22:
                                case 122: {
                                        // For repeats 22 and 122 the corners are recentred on the
                                        // target point, not on the template centre, and the
                                        // template comes from CreateHb79.
                                        HyperTemplate = CreateHb79(hb_OutputWidth, hb_OutputHeight);
                                        p0 = mUseHbPoints.get(0);
                                        p1 = mUseHbPoints.get(1);
                                        p2 = mUseHbPoints.get(2);
                                        p3 = MyUtil.PointMirror(p0, p1, p2);

                                        Point2D target = mTmpHbTarget;
                                        if (mUseHbTargetExtra != null) {
                                            target = target.add(mUseHbTargetExtra);
                                        }

                                        pts_mid = p2.add(p3).multiply(0.5);
                                        p0 = p0.subtract(pts_mid).add(target);
                                        p1 = p1.subtract(pts_mid).add(target);
                                        p2 = p2.subtract(pts_mid).add(target);
                                        p3 = p3.subtract(pts_mid).add(target);
                                    }
                                    break;

                                case 25: {
                                        MyImage mTesselResultA1 = CreateHbHexagon(hb_OutputWidth, hb_OutputHeight, 1, 3, 4, 5, 0, 2);
                                        String fno = String.format("%sHB_%d_a1.png", mOutput, Common.mSession);
                                        QuickSave(mTesselResultA1.mImg, fno);

                                        MyImage mTesselResultA2 = CreateHbHexagon(hb_OutputWidth, hb_OutputHeight, 0, 5, 1, 2, 4, 3);
                                        fno = String.format("%sHB_%d_a2.png", mOutput, Common.mSession);
                                        QuickSave(mTesselResultA2.mImg, fno);

                                        MyImage mTesselResultB1 = CreateHbHexagon(hb_OutputWidth, hb_OutputHeight, 4, 2, 0, 3, 1, 5);
                                        fno = String.format("%sHB_%d_b1.png", mOutput, Common.mSession);
                                        QuickSave(mTesselResultB1.mImg, fno);

                                        p0 = mUseHbPoints.get(0);
                                        p1 = mUseHbPoints.get(1);
                                        p2 = mUseHbPoints.get(2);
                                        p3 = MyUtil.PointMirror(p0, p1, p2);
                                        Point2D[] pts = new Point2D[4];
                                        pts[0] = p0;
                                        pts[1] = p1;
                                        pts[2] = p2;
                                        pts[3] = p3;
                                        double[] pts_ranges = MyUtil.GetPointRanges(pts); // xm xM ym yM
                                        // The template is the corner span plus a 3-pixel margin,
                                        // then made odd so there is one centre pixel. Example: a
                                        // span of 37.6 gives (int)40.6 = 40, then 2 × 20 + 1 = 41.
                                        int w_hex = (int) (pts_ranges[1] - pts_ranges[0] + 3);
                                        w_hex = 2 * (w_hex / 2) + 1; // zorg dat het oneven is
                                        int h_hex = (int) (pts_ranges[3] - pts_ranges[2] + 3);
                                        h_hex = 2 * (h_hex / 2) + 1; // zorg dat het oneven is
                                        // w_hex / 2 is integer division done before widening to
                                        // double. So 41 gives a centre of 20.0, with 20 pixels on
                                        // each side, not 20.5.
                                        double xm_hex = w_hex / 2;
                                        double ym_hex = h_hex / 2;
                                        Point2D mid_hex = new Point2D(xm_hex, ym_hex);
                                        HyperTemplate = new MyImage(w_hex, h_hex);

                                        Point2D target = mTmpHbTarget;
                                        if (mUseHbTargetExtra != null) {
                                            target = target.add(mUseHbTargetExtra);
                                        }

                                        // Positions move from stored-outline coordinates into
                                        // template coordinates: the midpoint of p2 and p3 goes to
                                        // the template centre. Example: p2 (10,40) and p3 (50,40)
                                        // give pts_mid (30,40); with mid_hex (20,20), a corner at
                                        // (30,10) lands at (20,-10).
                                        pts_mid = p2.add(p3).multiply(0.5);
                                        t_a1 = p1.subtract(pts_mid).add(mid_hex);
                                        HyperTemplate.MergeMasked(t_a1.getX(), t_a1.getY(), mTesselResultA1.mImg, target.getX(), target.getY());

                                        t_a2 = p3.subtract(pts_mid).add(mid_hex);
                                        HyperTemplate.MergeMasked(t_a2.getX(), t_a2.getY(), mTesselResultA2.mImg, target.getX(), target.getY());
                                        t_b0 = p2.subtract(pts_mid).add(mid_hex);
                                        HyperTemplate.MergeMasked(t_b0.getX(), t_b0.getY(), mTesselResultA2.mImg, target.getX(), target.getY());

                                        t_b1 = p0.subtract(pts_mid).add(mid_hex);
                                        HyperTemplate.MergeMasked(t_b1.getX(), t_b1.getY(), mTesselResultB1.mImg, target.getX(), target.getY());
                                        // t_d10, t_d31 and t_d30 are edge vectors between corners.
                                        // Adding or subtracting one places another copy of a
                                        // rendering one edge away from a corner.
                                        t_d10 = p1.subtract(p0);
                                        t_z2 = p3.add(t_d10).subtract(pts_mid).add(mid_hex);
                                        HyperTemplate.MergeMasked(t_z2.getX(), t_z2.getY(), mTesselResultB1.mImg, target.getX(), target.getY());

                                        t_z1 = p1.add(t_d10).subtract(pts_mid).add(mid_hex);
                                        HyperTemplate.MergeMasked(t_z1.getX(), t_z1.getY(), mTesselResultA2.mImg, target.getX(), target.getY());
                                        t_b2 = p3.subtract(t_d10).subtract(pts_mid).add(mid_hex);
                                        HyperTemplate.MergeMasked(t_b2.getX(), t_b2.getY(), mTesselResultA2.mImg, target.getX(), target.getY());

                                        t_a0 = p2.add(t_d10).subtract(pts_mid).add(mid_hex);
                                        HyperTemplate.MergeMasked(t_a0.getX(), t_a0.getY(), mTesselResultB1.mImg, target.getX(), target.getY());
                                        t_d31 = p3.subtract(p1);
                                        t_a3 = p3.add(t_d31).subtract(pts_mid).add(mid_hex);
                                        HyperTemplate.MergeMasked(t_a3.getX(), t_a3.getY(), mTesselResultB1.mImg, target.getX(), target.getY());

                                        t_d30 = p3.subtract(p0);
                                        t_z3 = p3.add(t_d30).subtract(pts_mid).add(mid_hex);
                                        HyperTemplate.MergeMasked(t_z3.getX(), t_z3.getY(), mTesselResultA1.mImg, target.getX(), target.getY());

                                        // From here p0..p3 are template coordinates. The wrapper
                                        // gets HyperTemplate as its image, and the corner lists
                                        // built after this switch must point at pixels in it.
                                        p0 = t_b1;
                                        p1 = t_a1;
                                        p2 = t_b0;
                                        p3 = t_a2;
                                    }
                                    break;

                                case 37:
                                case 39: {
                                        String fno = "";

                                        int ci0 = 0;
                                        int ci1 = 1;
                                        int ci2 = 2;
                                        int cix = 0;
                                        // These are the index arguments handed to CreateHbHexagon.
                                        // A single-background result rewritten to minor 110/111
                                        // uses 0 for all of them. A multi result sends the last
                                        // two renderings to the last list entry, e.g. four
                                        // backgrounds give cix 3. Other single results keep 0, 1,
                                        // 2 and 0.
                                        if (mUseStorageImageOutputType == TYPE_OUTPUT_TESSELLATION) {
                                            switch (mTsConfig.mMinor) {
                                                case 110:
                                                case 111:
                                                    cix = 0;
                                                    ci2 = 0;
                                                    ci1 = 0;
                                                    ci0 = 0;
                                                    break;

                                                default:
                                                    break;
                                            }
                                        }
                                        else {
                                            // mUseMultiBkgr must be non-null for a multi result
                                            // here. Create Multi Tessellation stores it together
                                            // with output type 3.
                                            cix = mUseMultiBkgr.size() - 1;
                                        }

                                        // mHbTrianglePart is a field, not an argument, so each
                                        // CreateHbHexagon call sees the value assigned last. It
                                        // has to be set before the call it is meant for, and it
                                        // stays in force for any later call that does not set it
                                        // again.
                                        mHbTrianglePart = 1;
                                        MyImage mTesselResultUp = CreateHbHexagon(hb_OutputWidth, hb_OutputHeight, ci0, ci0);
                                        fno = String.format("%sHB_%d_up.png", mOutput, Common.mSession);
                                        QuickSave(mTesselResultUp.mImg, fno);

                                        mHbTrianglePart = 2;
                                        MyImage mTesselResultDown = CreateHbHexagon(hb_OutputWidth, hb_OutputHeight, ci1, ci1);
                                        fno = String.format("%sHB_%d_dw.png", mOutput, Common.mSession);
                                        QuickSave(mTesselResultDown.mImg, fno);

                                        mHbTrianglePart = 3;
                                        MyImage mTesselResultSideL = CreateHbHexagon(hb_OutputWidth, hb_OutputHeight, ci2, ci2);
                                        fno = String.format("%sHB_%d_sdl.png", mOutput, Common.mSession);
                                        QuickSave(mTesselResultSideL.mImg, fno);

                                        mHbTrianglePart = 4;
                                        MyImage mTesselResultSideR = CreateHbHexagon(hb_OutputWidth, hb_OutputHeight, cix, cix);
                                        fno = String.format("%sHB_%d_sdr.png", mOutput, Common.mSession);
                                        QuickSave(mTesselResultSideR.mImg, fno);

                                        mHbTrianglePart = 5;
                                        MyImage mTesselResultSideX = CreateHbHexagon(hb_OutputWidth, hb_OutputHeight, cix, cix);
                                        fno = String.format("%sHB_%d_sdx.png", mOutput, Common.mSession);
                                        QuickSave(mTesselResultSideX.mImg, fno);

                                        p0 = mUseHbPoints.get(0);
                                        p1 = mUseHbPoints.get(1);
                                        p2 = mUseHbPoints.get(2);
                                        p3 = MyUtil.PointMirror(p0, p1, p2);
                                        Point2D[] pts = new Point2D[4];
                                        pts[0] = p0;
                                        pts[1] = p1;
                                        pts[2] = p2;
                                        pts[3] = p3;
                                        double[] pts_ranges = MyUtil.GetPointRanges(pts); // xm xM ym yM
                                        int w_hex = (int) (pts_ranges[1] - pts_ranges[0] + 3);
                                        w_hex = 2 * (w_hex / 2) + 1; // zorg dat het oneven is
                                        int h_hex = (int) (pts_ranges[3] - pts_ranges[2] + 3);
                                        h_hex = 2 * (h_hex / 2) + 1; // zorg dat het oneven is
                                        double xm_hex = w_hex / 2;
                                        double ym_hex = h_hex / 2;
                                        Point2D mid_hex = new Point2D(xm_hex, ym_hex);
                                        HyperTemplate = new MyImage(w_hex, h_hex);

                                        // Unlike the 22/122, 25 and default branches, no extra
                                        // target offset is added here, so mUseHbTargetExtra has no
                                        // effect for repeats 37 and 39.
                                        Point2D target = mTmpHbTarget;
                                        pts_mid = p2.add(p3).multiply(0.5);
                                        t_41 = p1.add(p3).multiply(0.5).subtract(pts_mid).add(mid_hex);
                                        HyperTemplate.MergeMasked(t_41.getX(), t_41.getY(), mTesselResultSideR.mImg, target.getX(), target.getY());

                                        t_1 = p0.subtract(pts_mid).add(mid_hex);
                                        HyperTemplate.MergeMasked(t_1.getX(), t_1.getY(), mTesselResultUp.mImg, target.getX(), target.getY());

                                        t_2 = p1.subtract(pts_mid).add(mid_hex);
                                        // The Down and SideL renderings are anchored half an edge
                                        // away from a corner. dp_10, dp_12 and dp_30 are half edge
                                        // vectors. Example: p0 (0,0) and p1 (40,0) give dp_10
                                        // (20,0).
                                        dp_10 = p1.subtract(p0).multiply(0.5);
                                        t_2_render = t_2.add(dp_10);
                                        HyperTemplate.MergeMasked(t_2_render.getX(), t_2_render.getY(), mTesselResultDown.mImg, target.getX(), target.getY());
                                        // tt_dw is offset from the first Down copy by (p0 − p1) +
                                        // (p3 − p1), which places a second copy of the same
                                        // rendering.
                                        tt_dw = p0.subtract(p1).add(p3).subtract(p1);
                                        tt_dw = t_2_render.add(tt_dw);
                                        HyperTemplate.MergeMasked(tt_dw.getX(), tt_dw.getY(), mTesselResultDown.mImg, target.getX(), target.getY());

                                        t_31 = p2.subtract(pts_mid).add(mid_hex);
                                        dp_12 = p1.subtract(p2).multiply(0.5);
                                        t_31_render = t_31.add(dp_12);
                                        HyperTemplate.MergeMasked(t_31_render.getX(), t_31_render.getY(), mTesselResultSideL.mImg, target.getX(), target.getY());
                                        t_32 = p3.subtract(pts_mid).add(mid_hex);
                                        dp_30 = p3.subtract(p0).multiply(0.5);
                                        t_32_render = t_32.add(dp_30);
                                        HyperTemplate.MergeMasked(t_32_render.getX(), t_32_render.getY(), mTesselResultSideL.mImg, target.getX(), target.getY());

                                        // 2·p1 − p3 is p3 reflected through p1. Another SideR copy
                                        // goes there.
                                        t_42 = p1.add(p1).subtract(p3).subtract(pts_mid).add(mid_hex);
                                        HyperTemplate.MergeMasked(t_42.getX(), t_42.getY(), mTesselResultSideR.mImg, target.getX(), target.getY());

                                        d_43 = p2.subtract(p3).multiply(0.5);
                                        t_43 = p0.add(d_43).subtract(pts_mid).add(mid_hex);
                                        HyperTemplate.MergeMasked(t_43.getX(), t_43.getY(), mTesselResultSideR.mImg, target.getX(), target.getY());

                                        // d_44 is half of p1 − p2 plus the p0→p1 edge. The SideX
                                        // rendering goes at p1 shifted by it.
                                        d_44 = p1.subtract(p2).multiply(0.5).add(p1).subtract(p0);
                                        tt_x = p1.add(d_44).subtract(pts_mid).add(mid_hex);
                                        HyperTemplate.MergeMasked(tt_x.getX(), tt_x.getY(), mTesselResultSideX.mImg, target.getX(), target.getY());

                                        // The corner lists use the unshifted corner anchors (t_1,
                                        // t_2, t_31, t_32), not the half-edge render positions.
                                        p0 = t_1;
                                        p1 = t_2;
                                        p2 = t_31;
                                        p3 = t_32;
                                    }
                                    break;

                                case 55:
                                case 56: {
                                        String fno = "";

                                        mHbTrianglePart = 1;
                                        MyImage mTesselResultUp = CreateHbHexagon(hb_OutputWidth, hb_OutputHeight, 0, 0);
                                        fno = String.format("%sHB_%d_up.png", mOutput, Common.mSession);
                                        QuickSave(mTesselResultUp.mImg, fno);

                                        MyImage mTesselResultDown = CreateHbHexagon(hb_OutputWidth, hb_OutputHeight, 1, 1);
                                        fno = String.format("%sHB_%d_dw.png", mOutput, Common.mSession);
                                        QuickSave(mTesselResultDown.mImg, fno);

                                        MyImage mTesselResultSideL = CreateHbHexagon(hb_OutputWidth, hb_OutputHeight, 3, 2);
                                        fno = String.format("%sHB_%d_sdl.png", mOutput, Common.mSession);
                                        QuickSave(mTesselResultSideL.mImg, fno);

                                        MyImage mTesselResultSideR = CreateHbHexagon(hb_OutputWidth, hb_OutputHeight, 2, 3);
                                        fno = String.format("%sHB_%d_sdr.png", mOutput, Common.mSession);
                                        QuickSave(mTesselResultSideR.mImg, fno);
                                        p0 = mUseHbPoints.get(0);
                                        p1 = mUseHbPoints.get(1);
                                        p2 = mUseHbPoints.get(2);
                                        p3 = MyUtil.PointMirror(p0, p1, p2);
                                        Point2D[] pts = new Point2D[4];
                                        pts[0] = p0;
                                        pts[1] = p1;
                                        pts[2] = p2;
                                        pts[3] = p3;
                                        double[] pts_ranges = MyUtil.GetPointRanges(pts); // xm xM ym yM
                                        int w_hex = (int) (pts_ranges[1] - pts_ranges[0] + 3);
                                        w_hex = 2 * (w_hex / 2) + 1; // zorg dat het oneven is
                                        int h_hex = (int) (pts_ranges[3] - pts_ranges[2] + 3);
                                        h_hex = 2 * (h_hex / 2) + 1; // zorg dat het oneven is
                                        double xm_hex = w_hex / 2;
                                        double ym_hex = h_hex / 2;
                                        Point2D mid_hex = new Point2D(xm_hex, ym_hex);
                                        HyperTemplate = new MyImage(w_hex, h_hex);

                                        Point2D target = mTmpHbTarget;
                                        pts_mid = p2.add(p3).multiply(0.5);
                                        Common.println(String.format("HB target x: %7.3f  y: %7.3f", target.getX(), target.getY()));
                                        // Here the corners are recentred in place instead of
                                        // through separate t_ variables. The merges and the corner
                                        // lists both use the recentred values.
                                        p0 = p0.subtract(pts_mid).add(mid_hex);
                                        p1 = p1.subtract(pts_mid).add(mid_hex);
                                        p2 = p2.subtract(pts_mid).add(mid_hex);
                                        p3 = p3.subtract(pts_mid).add(mid_hex);
                                        HyperTemplate.MergeMasked(p2.getX(), p2.getY(), mTesselResultSideL.mImg, target.getX(), target.getY());
                                        HyperTemplate.MergeMasked(p3.getX(), p3.getY(), mTesselResultSideR.mImg, target.getX(), target.getY());
                                        HyperTemplate.MergeMasked(p1.getX(), p1.getY(), mTesselResultDown.mImg, target.getX(), target.getY());
                                        HyperTemplate.MergeMasked(p0.getX(), p0.getY(), mTesselResultUp.mImg, target.getX(), target.getY());

                                        // Unlike every other branch, p0 and p1 reach the wrapper
                                        // swapped. The first corner list is then (old p1, old p0,
                                        // p2) in template coordinates.
                                        Point2D ph = p0;
                                        p0 = p1;
                                        p1 = ph;
                                    }
                                    break;

                                case 151: {
                                        String fno = "";

                                        mHbTrianglePart = 1;
                                        // These are the six-index calls to CreateHbHexagon. The
                                        // three renderings differ only in index order, and only
                                        // the first is preceded by setting mHbTrianglePart, which
                                        // is then 1 for all three.
                                        MyImage mTesselResultP0 = CreateHbHexagon(hb_OutputWidth, hb_OutputHeight, 4, 3, 4, 5, 4, 1);
                                        fno = String.format("%sHB_%d_p0.png", mOutput, Common.mSession);
                                        QuickSave(mTesselResultP0.mImg, fno);

                                        MyImage mTesselResultP1 = CreateHbHexagon(hb_OutputWidth, hb_OutputHeight, 2, 1, 2, 3, 2, 5);
                                        fno = String.format("%sHB_%d_p1.png", mOutput, Common.mSession);
                                        QuickSave(mTesselResultP1.mImg, fno);

                                        MyImage mTesselResultP2 = CreateHbHexagon(hb_OutputWidth, hb_OutputHeight, 0, 5, 0, 1, 0, 3);
                                        fno = String.format("%sHB_%d_p2.png", mOutput, Common.mSession);
                                        QuickSave(mTesselResultP2.mImg, fno);
                                        p0 = mUseHbPoints.get(0);
                                        p1 = mUseHbPoints.get(1);
                                        p2 = mUseHbPoints.get(2);
                                        p3 = MyUtil.PointMirror(p0, p1, p2);
                                        Point2D[] pts = new Point2D[4];
                                        pts[0] = p0;
                                        pts[1] = p1;
                                        pts[2] = p2;
                                        pts[3] = p3;
                                        double[] pts_ranges = MyUtil.GetPointRanges(pts); // xm xM ym yM
                                        int w_hex = (int) (pts_ranges[1] - pts_ranges[0] + 3);
                                        w_hex = 2 * (w_hex / 2) + 1; // zorg dat het oneven is
                                        int h_hex = (int) (pts_ranges[3] - pts_ranges[2] + 3);
                                        h_hex = 2 * (h_hex / 2) + 1; // zorg dat het oneven is
                                        double xm_hex = w_hex / 2;
                                        double ym_hex = h_hex / 2;
                                        Point2D mid_hex = new Point2D(xm_hex, ym_hex);
                                        HyperTemplate = new MyImage(w_hex, h_hex);

                                        Point2D target = mTmpHbTarget;
                                        pts_mid = p2.add(p3).multiply(0.5);
                                        Common.println(String.format("HB target x: %7.3f  y: %7.3f", target.getX(), target.getY()));
                                        p0 = p0.subtract(pts_mid).add(mid_hex);
                                        p1 = p1.subtract(pts_mid).add(mid_hex);
                                        p2 = p2.subtract(pts_mid).add(mid_hex);
                                        p3 = p3.subtract(pts_mid).add(mid_hex);
                                        // The P2 rendering is merged at both p2 and p3. P0 goes at
                                        // p1 and P1 at p0.
                                        HyperTemplate.MergeMasked(p1.getX(), p1.getY(), mTesselResultP0.mImg, target.getX(), target.getY());
                                        HyperTemplate.MergeMasked(p0.getX(), p0.getY(), mTesselResultP1.mImg, target.getX(), target.getY());
                                        HyperTemplate.MergeMasked(p2.getX(), p2.getY(), mTesselResultP2.mImg, target.getX(), target.getY());
                                        HyperTemplate.MergeMasked(p3.getX(), p3.getY(), mTesselResultP2.mImg, target.getX(), target.getY());
                                    }
                                    break;

                                default: {
                                        MyImage mTesselResultUp = null;
                                        MyImage mTesselResultDown = null;
                                        MyImage mTesselResultSideL = null;
                                        MyImage mTesselResultSideR = null;
                                        MyImage mTesselResultDown4 = null, mTesselResultDown5 = null;
                                        String fno = "";
                                        switch (mTsConfig.mRepeat) {
                                            case 10:
                                            case 11:
                                                mHbTrianglePart = 1;
                                                mTesselResultUp = CreateHbHexagon(hb_OutputWidth, hb_OutputHeight, 0, 0);
                                                fno = String.format("%sHB_%d_up.png", mOutput, Common.mSession);
                                                QuickSave(mTesselResultUp.mImg, fno);

                                                mHbTrianglePart = 2;
                                                mTesselResultDown = CreateHbHexagon(hb_OutputWidth, hb_OutputHeight, 2, 2);
                                                fno = String.format("%sHB_%d_dw.png", mOutput, Common.mSession);
                                                QuickSave(mTesselResultDown.mImg, fno);

                                                mHbTrianglePart = 3;
                                                mTesselResultSideL = CreateHbHexagon(hb_OutputWidth, hb_OutputHeight, 3, 1);
                                                fno = String.format("%sHB_%d_sdl.png", mOutput, Common.mSession);
                                                QuickSave(mTesselResultSideL.mImg, fno);

                                                mTesselResultSideR = CreateHbHexagon(hb_OutputWidth, hb_OutputHeight, 1, 3);
                                                fno = String.format("%sHB_%d_sdr.png", mOutput, Common.mSession);
                                                QuickSave(mTesselResultSideR.mImg, fno);
                                                break;

                                            case 24:
                                                mHbTrianglePart = 1;
                                                mTesselResultUp = CreateHbHexagon(hb_OutputWidth, hb_OutputHeight, 2, 1);
                                                fno = String.format("%sHB_%d_up.png", mOutput, Common.mSession);
                                                QuickSave(mTesselResultUp.mImg, fno);

                                                mHbTrianglePart = 2;
                                                mTesselResultDown = CreateHbHexagon(hb_OutputWidth, hb_OutputHeight, 4, 5);
                                                fno = String.format("%sHB_%d_dw.png", mOutput, Common.mSession);
                                                QuickSave(mTesselResultDown.mImg, fno);

                                                mHbTrianglePart = 4;
                                                mTesselResultDown4 = CreateHbHexagon(hb_OutputWidth, hb_OutputHeight, 4, 3);
                                                fno = String.format("%sHB_%d_dw4.png", mOutput, Common.mSession);
                                                QuickSave(mTesselResultDown4.mImg, fno);

                                                mHbTrianglePart = 5;
                                                mTesselResultDown5 = CreateHbHexagon(hb_OutputWidth, hb_OutputHeight, 4, 5);
                                                fno = String.format("%sHB_%d_dw5.png", mOutput, Common.mSession);
                                                QuickSave(mTesselResultDown5.mImg, fno);

                                                mHbTrianglePart = 3;
                                                mTesselResultSideL = CreateHbHexagon(hb_OutputWidth, hb_OutputHeight, 0, 3);
                                                fno = String.format("%sHB_%d_sd.png", mOutput, Common.mSession);
                                                QuickSave(mTesselResultSideL.mImg, fno);

                                                // Repeat 24 and the default share one side rendering
                                                // for both sides, so SideR is the same object as
                                                // SideL.
                                                mTesselResultSideR = mTesselResultSideL;
                                                break;

                                            default:
                                                mHbTrianglePart = 1;
                                                mTesselResultUp = CreateHbHexagon(hb_OutputWidth, hb_OutputHeight, 2, 1);
                                                fno = String.format("%sHB_%d_up.png", mOutput, Common.mSession);
                                                QuickSave(mTesselResultUp.mImg, fno);

                                                mHbTrianglePart = 2;
                                                mTesselResultDown = CreateHbHexagon(hb_OutputWidth, hb_OutputHeight, 4, 5);
                                                fno = String.format("%sHB_%d_dw.png", mOutput, Common.mSession);
                                                QuickSave(mTesselResultDown.mImg, fno);

                                                mHbTrianglePart = 3;
                                                mTesselResultSideL = CreateHbHexagon(hb_OutputWidth, hb_OutputHeight, 0, 3);
                                                fno = String.format("%sHB_%d_sd.png", mOutput, Common.mSession);
                                                QuickSave(mTesselResultSideL.mImg, fno);

                                                mTesselResultSideR = mTesselResultSideL;
                                                break;
                                        }
                                        p0 = mUseHbPoints.get(0);
                                        p1 = mUseHbPoints.get(1);
                                        p2 = mUseHbPoints.get(2);
                                        p3 = MyUtil.PointMirror(p0, p1, p2);
                                        Point2D[] pts = new Point2D[4];
                                        pts[0] = p0;
                                        pts[1] = p1;
                                        pts[2] = p2;
                                        pts[3] = p3;
                                        double[] pts_ranges = MyUtil.GetPointRanges(pts); // xm xM ym yM
                                        int w_hex = (int) (pts_ranges[1] - pts_ranges[0] + 3);
                                        w_hex = 2 * (w_hex / 2) + 1; // zorg dat het oneven is
                                        int h_hex = (int) (pts_ranges[3] - pts_ranges[2] + 3);
                                        h_hex = 2 * (h_hex / 2) + 1; // zorg dat het oneven is
                                        double xm_hex = w_hex / 2;
                                        double ym_hex = h_hex / 2;
                                        Point2D mid_hex = new Point2D(xm_hex, ym_hex);
                                        HyperTemplate = new MyImage(w_hex, h_hex);

                                        Point2D target = mTmpHbTarget;
                                        if (mUseHbTargetExtra != null) {
                                            target = target.add(mUseHbTargetExtra);
                                        }

                                        pts_mid = p2.add(p3).multiply(0.5);
                                        t_sd1 = p2.subtract(pts_mid).add(mid_hex);
                                        HyperTemplate.MergeMasked(t_sd1.getX(), t_sd1.getY(), mTesselResultSideL.mImg, target.getX(), target.getY());
                                        t_sd2 = p3.subtract(pts_mid).add(mid_hex);
                                        HyperTemplate.MergeMasked(t_sd2.getX(), t_sd2.getY(), mTesselResultSideR.mImg, target.getX(), target.getY());
                                        t_up = p0.subtract(pts_mid).add(mid_hex);
                                        HyperTemplate.MergeMasked(t_up.getX(), t_up.getY(), mTesselResultUp.mImg, target.getX(), target.getY());
                                        t_dw = p1.subtract(pts_mid).add(mid_hex);
                                        HyperTemplate.MergeMasked(t_dw.getX(), t_dw.getY(), mTesselResultDown.mImg, target.getX(), target.getY());

                                        p0 = t_up;
                                        p1 = t_dw;
                                        p2 = t_sd1;
                                        p3 = t_sd2;

                                        // After the four base merges, some repeats add more
                                        // copies. p0..p3 already hold template coordinates at this
                                        // point.
                                        switch(mTsConfig.mRepeat) {
                                            case 10:
                                                // Each q = 2a − b is b reflected through a. Example:
                                                // a (10,10) and b (4,6) give q (16,14). Each of the
                                                // four renderings is repeated at the reflection of
                                                // its own corner through each of the other three
                                                // corners.
                                                q = p2.add(p2).subtract(p0);
                                                HyperTemplate.MergeMasked(q.getX(), q.getY(), mTesselResultUp.mImg, target.getX(), target.getY());
                                                q = p3.add(p3).subtract(p0);
                                                HyperTemplate.MergeMasked(q.getX(), q.getY(), mTesselResultUp.mImg, target.getX(), target.getY());
                                                q = p1.add(p1).subtract(p0);
                                                HyperTemplate.MergeMasked(q.getX(), q.getY(), mTesselResultUp.mImg, target.getX(), target.getY());

                                                q = p2.add(p2).subtract(p1);
                                                HyperTemplate.MergeMasked(q.getX(), q.getY(), mTesselResultDown.mImg, target.getX(), target.getY());
                                                q = p3.add(p3).subtract(p1);
                                                HyperTemplate.MergeMasked(q.getX(), q.getY(), mTesselResultDown.mImg, target.getX(), target.getY());
                                                q = p0.add(p0).subtract(p1);
                                                HyperTemplate.MergeMasked(q.getX(), q.getY(), mTesselResultDown.mImg, target.getX(), target.getY());

                                                q = p0.add(p0).subtract(p2);
                                                HyperTemplate.MergeMasked(q.getX(), q.getY(), mTesselResultSideL.mImg, target.getX(), target.getY());
                                                q = p3.add(p3).subtract(p2);
                                                HyperTemplate.MergeMasked(q.getX(), q.getY(), mTesselResultSideL.mImg, target.getX(), target.getY());
                                                q = p1.add(p1).subtract(p2);
                                                HyperTemplate.MergeMasked(q.getX(), q.getY(), mTesselResultSideL.mImg, target.getX(), target.getY());

                                                q = p0.add(p0).subtract(p3);
                                                HyperTemplate.MergeMasked(q.getX(), q.getY(), mTesselResultSideR.mImg, target.getX(), target.getY());
                                                q = p2.add(p2).subtract(p3);
                                                HyperTemplate.MergeMasked(q.getX(), q.getY(), mTesselResultSideR.mImg, target.getX(), target.getY());
                                                q = p1.add(p1).subtract(p3);
                                                HyperTemplate.MergeMasked(q.getX(), q.getY(), mTesselResultSideR.mImg, target.getX(), target.getY());
                                                break;

                                            case 24:
                                                // For repeat 24, two more renderings are stacked at
                                                // the Down position after Down itself.
                                                HyperTemplate.MergeMasked(t_dw.getX(), t_dw.getY(), mTesselResultDown4.mImg, target.getX(), target.getY());
                                                HyperTemplate.MergeMasked(t_dw.getX(), t_dw.getY(), mTesselResultDown5.mImg, target.getX(), target.getY());
                                                break;

                                            case 51: {
                                                    // d10 is the p0→p1 edge. Up copies go one edge
                                                    // forward from p2 and p3; Down copies go one edge
                                                    // back.
                                                    Point2D d10 = p1.subtract(p0);
                                                    q = p2.add(d10);
                                                    HyperTemplate.MergeMasked(q.getX(), q.getY(), mTesselResultUp.mImg, target.getX(), target.getY());
                                                    q = p3.add(d10);
                                                    HyperTemplate.MergeMasked(q.getX(), q.getY(), mTesselResultUp.mImg, target.getX(), target.getY());

                                                    q = p2.subtract(d10);
                                                    HyperTemplate.MergeMasked(q.getX(), q.getY(), mTesselResultDown.mImg, target.getX(), target.getY());
                                                    q = p3.subtract(d10);
                                                    HyperTemplate.MergeMasked(q.getX(), q.getY(), mTesselResultDown.mImg, target.getX(), target.getY());
                                                }
                                                break;

                                            default:
                                                break;
                                        }
                                    }
                                    break;
                            }

                            // The assembled template is gap-filled and written out, then handed to
                            // the wrapper in slot 2. The direct path fills that same slot with
                            // mStorageImage.
                            HyperTemplate.FillGaps(10);
                            String fna = String.format("%sHBHEX_%d_all.png", mOutput, Common.mSession);
                            QuickSave(HyperTemplate.mImg, fna);

                            pfw.SetImages(2, HyperTemplate.mImg);
                        }
                        // The two corner triangles share the p0–p1 edge: (p0, p1, p2) for slot 0
                        // and (p0, p1, p3) for slot 1. Whatever p0..p3 hold at this point, in
                        // either path, becomes those corners.
                        Vector<Point2D> hb_corners = new Vector<>();
                        hb_corners.add(p0);
                        hb_corners.add(p1);
                        hb_corners.add(p2);
                        pfw.SetImagePoints(0,hb_corners);
                        Vector<Point2D> hb_corners2 = new Vector<>();
                        hb_corners2.add(p0);
                        hb_corners2.add(p1);
                        hb_corners2.add(p3);
                        pfw.SetImagePoints(1,hb_corners2);
                        Common.println(String.format("HB p0 x: %7.3f  y: %7.3f", p0.getX(), p0.getY()));
                        Common.println(String.format("HB p1 x: %7.3f  y: %7.3f", p1.getX(), p1.getY()));
                        Common.println(String.format("HB p2 x: %7.3f  y: %7.3f", p2.getX(), p2.getY()));
                        Common.println(String.format("HB p3 x: %7.3f  y: %7.3f", p3.getX(), p3.getY()));

                        Command.AddLog(Command.sTransformTessellated, Command.sTransformHyper, mNewPars);
                        // The reply has ten space-separated fields: width, three triangle counts,
                        // x and y translation, layer count, inversion flag, gap-fill flag and
                        // inversion border. Fewer fields throw ArrayIndexOutOfBoundsException; a
                        // non-numeric field throws NumberFormatException.
                        String [] as = mNewPars.split(" ");

                        int width = Integer.parseInt(as[0]);
                        int nTriangle1 = Integer.parseInt(as[1]);
                        int nTriangle2 = Integer.parseInt(as[2]);
                        int nTriangle3 = Integer.parseInt(as[3]);
                        double  translatex = Double.parseDouble(as[4]);
                        double  translatey = Double.parseDouble(as[5]);
                        int nIterations = Integer.parseInt(as[6]);
                        boolean bCircleInversion = Integer.parseInt(as[7]) > 0;
                        boolean bFillGaps = Integer.parseInt(as[8]) > 0;
                        int nBorder = Integer.parseInt(as[9]);

                        // Translation is off only when both offsets are exactly 0; any non-zero
                        // value in either turns it on.
                        int bTranslate = (translatex == 0) && (translatey == 0) ? 0 : 1;

                        // Triangle counts become angles in degrees, rounded for the "triangles"
                        // parameter. Example: 4 gives 90, and 7 gives 51.43, sent as 51. A count
                        // of 0 gives Infinity, which Math.round turns into Long.MAX_VALUE.
                        double angle1 = 360.0 / nTriangle1;
                        double angle2 = 360.0 / nTriangle2;
                        double angle3 = 360.0 / nTriangle3;
                        // PrepareParameters runs before any SetParameter call. Apart from size,
                        // translation, smoothing, angles and layers, the parameters are fixed.
                        pfw.PrepareParameters();
                        pfw.SetParameter(String.format("imageSize %d", width));
                        pfw.SetParameter(String.format("translate %d %s %s", bTranslate, MyUtil.Double2String(translatex), MyUtil.Double2String(translatey)));
                        pfw.SetParameter("mirror 1");
                        pfw.SetParameter(String.format("linear %d", mAntiAliasing));
                        pfw.SetParameter(String.format("triangles %d %d %d", Math.round(angle1), Math.round(angle2), Math.round(angle3)));
                        pfw.SetParameter("n 3");
                        pfw.SetParameter("k 8");
                        pfw.SetParameter("quasiregular 3");
                        pfw.SetParameter(String.format("layers %d", nIterations));
                        pfw.SetParameter("skipNumber 0");
                        pfw.SetParameter("alternating 0");
                        pfw.SetParameter("multic 0");
                        WritableImage wi = (WritableImage)pfw.Execute();

                        MyImage mim = new MyImage(wi);
                        // In this path gap filling depends on circle inversion: with inversion
                        // off, the fill flag is ignored. Inversion here always uses alpha 0.
                        if (bCircleInversion) {
                            mim = mim.CircleInversion(nBorder, 0, mAntiAliasing);
                            if (bFillGaps) {
                                mim.FillGaps();
                            }
                        }

                        // This undoes the rewrite made before template construction: 110 goes back
                        // to 10 and 111 to 11. mRepeat is set to 38, not to the value it held
                        // before the rewrite. It runs only after the wrapper has rendered, so a
                        // return added between the two switches would leave mTsConfig rewritten.
                        switch(mTsConfig.mMinor) {
                            case 110:
                                mTsConfig.mMinor = 10;
                                mTsConfig.mRepeat = 38;
                                break;

                            case 111:
                                mTsConfig.mMinor = 11;
                                mTsConfig.mRepeat = 38;
                                break;

                            default:
                                break;
                        }
                        if (!Common.mRegistration.mRegistered) {
                            mim.Watermark();
                            wi = mim.mImg;
                        }

                        // The save reads mim.mImg rather than wi, and the status text carries
                        // PoincareDiskFx.mResultString from this run.
                        String hbt = String.format("Info: Saving Transform (%s)", PoincareDiskFx.mResultString);
                        SaveTransform(mim.mImg, hbt);
                        break;

                    default:
                        MyUtil.ShowAlert("Hyperbolic Tessellation", "Hyperbolic transformation is not supported for this kind of tessellation configuration.");
                        return;
                }
            }
        });

        MenuItem mi_tr_droste = new MenuItem("Droste effect Tessellation");
        mi_tr_droste.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent t) {
                String sMenu = "Droste effect Tessellation";
                ShowStatus(15, sMenu);
                if (mUseStorageV == null) {
                    MyUtil.ShowAlert(sMenu,"Please create (multi) tessellated image of polygon tessellation first.");
                    return;
                }
                if (!TessOffsetZero(sMenu)) {
                    return;
                }
                // This is reset so a twin-circle answer from an earlier run is not appended to
                // this one.
                mNewParsDroste = null;
                if (Common.mRegistration.mRegistered) {
                    mNewPars = null;
                    Dlg_Tr_Droste sd = new Dlg_Tr_Droste();
                    sd.Exec();

                    sd.showAndWait().ifPresent(response -> {
                        String pss = response;
                        Common.println("mNewPars: " + pss.toString());
                        mNewPars = pss;
                    });
                    if (mNewPars == null) {
                        return;
                    }
                    // Field 4 of the Droste reply selects the twin-circle variant. When it is
                    // positive, a second dialog has to answer, and its reply is appended after a
                    // space. Cancelling either dialog aborts.
                    String [] as = mNewPars.split(" ");
                    int tTwin = Integer.parseInt(as[4]);
                    if (tTwin > 0) {
                        Dlg_Tr_DrosteTwinCircle dtc = new Dlg_Tr_DrosteTwinCircle();
                        dtc.Exec();
                        dtc.showAndWait().ifPresent(response -> {
                            String pss = response;
                            Common.println("mNewParsDroste: " + pss.toString());
                            mNewParsDroste = pss;
                        });
                        if (mNewParsDroste == null) {
                            return;
                        }
                    }
                }
                else {
                    mNewPars = TransformDroste.GetDefaultParameters();
                }

                String newPars2 = mNewPars;
                if (mNewParsDroste != null) {
                    newPars2 = mNewPars + " " + mNewParsDroste;
                }

                Point2D Origin = new Point2D(0.0,0.0);
                Origin = Origin.multiply(mUseCurZoom);
                Origin = Origin.add(mUseCurOffset);

                Point2D Delta_h = mUseStorageDelta_h.multiply(mUseCurZoom * mUseStorageV.i);
                Point2D Delta_v = mUseStorageDelta_v.multiply(mUseCurZoom * mUseStorageV.j);

                Command.AddLog(Command.sTransformTessellated, Command.sTransformDroste, newPars2);
                if (mNewPars.endsWith("+")) {
                    // Droste passes Delta_v before Delta_h, like Circle, and only SetCoordinates
                    // and the animation receive that order.
                    ExecAniTransformTess(7, newPars2, Origin, Delta_v, Delta_h);
                    return;
                }

                Origin = HandleTransformOrigin(Origin, Delta_h, Delta_v);
                if (Origin == null) {
                    return;
                }

                TransformDroste mtr = new TransformDroste(mStorageImage, mAntiAliasing);
                mtr.SetCoordinates(Origin, Delta_v, Delta_h);

                WritableImage wi = mtr.Exec(newPars2);
                if (!Common.mRegistration.mRegistered) {
                    MyImage mim = new MyImage(wi);
                    mim.Watermark();
                    wi = mim.mImg;
                }
                SaveTransform(wi);
            }
        });

        menuTrBackground.getItems().addAll(mi_tr_bkgr_circle, mi_tr_bkgr_spiral, mi_tr_bkgr_dspiral, mi_tr_bkgr_mspiral,
                mi_tr_bkgr_pspiral, mi_tr_bkgr_espiral, mi_tr_bkgr_inversion, mi_tr_bkgr_droste);
        menuTrTessellation.getItems().addAll(mi_tr_circle, mi_tr_spiral, mi_tr_dspiral, mi_tr_mspiral,
                mi_tr_pspiral, mi_tr_espiral, mi_tr_hyperbolic, mi_tr_droste);
        menuTransform.getItems().addAll(menuTrBackground, menuTrTessellation);

        // Extra
        Menu menuExtra = new Menu("Extra");

        MenuItem mi_about = new MenuItem("About");
        mi_about.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent t) {
                AboutDialog cd = new AboutDialog();
                cd.Exec();
                // With Cancel removed, the dialog offers only OK; the reply is not used.
                cd.getDialogPane().getButtonTypes().remove(ButtonType.CANCEL);

                cd.showAndWait().ifPresent(response -> {
                    String pss = response;
                });
            }
        });

        MenuItem mi_settings = new MenuItem("Settings");
        mi_settings.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent t) {
                SettingsDialog cd = new SettingsDialog();
                cd.SetSizes(fitWidth, fitHeight, mRadius_point, mRadius_corner, mColor_outline,
                            mTess_offset_x, mTess_offset_y, mFillGaps, mAntiAliasing, mAutoTiles, mNofHorTiles, mNofVerTiles,
                            mCommandLogging, mSettingsLogging);
                cd.Exec();

                // mbReturn starts true, so a cancelled dialog causes no restart. A changed view
                // size needs a restart through ExecRestart after the save prompt; all other
                // settings apply at once. Color.web throws IllegalArgumentException for colour
                // text it cannot parse.
                mbReturn = true;
                cd.showAndWait().ifPresent(response -> {
                    List<Pair<String, String>> pss = response;
                    Common.println("pss: " + pss.toString());
                    if (response == null) {
                        mbReturn = true;
                    }
                    else {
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
                        // Command logging follows the new setting at once.
                        Command.Enable(mCommandLogging > 0);
                        if ((fitWidth == Settings.fitWidth) && (fitHeight == Settings.fitHeight)) {
                            RedrawPoints();
                            mbReturn = true;
                        }
                        else {
                            mbReturn = false;
                        }
                    }
                });
                if (!mbReturn) {
                    // This is the same save prompt as for New, here guarding the restart a size
                    // change needs.
                    if (mTsConfigBup != null) {
                        mbReturn = false;
                        int sv = mTsConfigBup.IsSaved();
                        if (sv != 0) {
                            DialogAskSave das = new DialogAskSave();
                            das.Exec();
                            das.showAndWait().ifPresent(response -> {
                                String pss = response;
                                switch (pss) {
                                    case "-1":
                                        mbReturn = true;
                                        break;

                                    case "1":
                                        if(!ExecSaveAuto()) {
                                            mbReturn = true;
                                        }
                                        break;

                                    case "0":
                                    default:
                                        break;
                                }
                            });
                        }
                        if (mbReturn) {
                            return;
                        }
                    }
                    ExecRestart(mStage);
                    ChangeZoom();
                }
            }
        });

        MenuItem mi_userinfo = new MenuItem("User Info");
        mi_userinfo.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent t) {
                DlgUserInfo cd = new DlgUserInfo();
                cd.Exec(Common.mRegistration.GetRegInfo());
                // As with About, only OK is offered and the reply is not used.
                cd.getDialogPane().getButtonTypes().remove(ButtonType.CANCEL);

                cd.showAndWait().ifPresent(response -> {
                    String pss = response;
                });
            }
        });

        MenuItem mi_register = new MenuItem("Register");
        mi_register.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent t) {
                DlgRegister cd = new DlgRegister();
                cd.Exec(mStage);

                cd.showAndWait().ifPresent(response -> {
                    Pair<String, String> pss = response;
                    Common.println("pss: " + pss.toString());
                    String filename = pss.getKey();
                    String regcode = pss.getValue();
                    byte [] bts = MyUtil.ReadBytes(filename);
                    if (bts != null) {
                        // A new Registration replaces the global one before Check runs, but only
                        // when the file bytes could be read.
                        Common.mRegistration = new Registration();
                        Common.mRegistration.Check(bts,regcode);
                    }
                });
            }
        });

        menuExtra.getItems().addAll(mi_about, mi_settings, mi_userinfo, mi_register);

        // Build menu:
        menuBar.getMenus().addAll(menuFile, menuEdit, menuTessellation, menuTransform, menuExtra);
        ((VBox) scene.getRoot()).getChildren().addAll(menuBar);
    }

	/**
	 * Exact comparison; any nonzero offset, however small, is refused.
	 */
	private boolean TessOffsetZero (final String tes_txt) {
		if ((mTess_offset_x == 0.0) &&
			(mTess_offset_y == 0.0)) return true;
        MyUtil.ShowAlert (tes_txt, "This transformation is only allowed without " +
        		"tessellation offset." );
        return false;
	}

	/**
	 * With hexagon storage output, minors 7 and 16 are rejected when four colors are set.
	 */
	private boolean HexColorCheck (final String tes_txt) {
		switch (mTsConfig.mMinor) {
		case 7:
		case 16:
			if (mUseStorageImageOutputType == TYPE_OUTPUT_MULTI_TESSELLATION) {
				if (mTsConfig.mNom == 4) {
			        MyUtil.ShowAlert (tes_txt, "This transformation is only allowed with " +
			        		"3 colors instead of 4 colors." );
			        return false;
				}
			}
			break;
		default:
			break;
		}
		return true;
	}

    /**
     * A missing or failing directory falls back to a chooser without an initial directory; the
     * title is set in every case.
     */
    private FileChooser SetFileChooser(final String title) {
        FileChooser fileChooser = new FileChooser();
        if (mDirectory!=null) {
        	try {
            	File fdir = new File (mDirectory);
            	if (fdir.exists()) fileChooser.setInitialDirectory(new File(mDirectory));
            	else {
            		ShowStatus("Info: Bad directory ignored.");
            		fileChooser = new FileChooser();
            	}
        	} catch (Exception ex) {
        		ShowStatus("Info: Wrong directory ignored.");
        		ex.printStackTrace();
        		fileChooser = new FileChooser();
        	}
        }
        fileChooser.setTitle(title);
        return fileChooser;
    }

	private Point2D ComputeOutputOffset(int OutputWidth, int OutputHeight) {
		// Integer division, so an odd size rounds down; width 401 gives center x 200.
		Point2D center = new Point2D (OutputWidth/2, OutputHeight/2);
		Point2D OutputOffset = center.subtract(mCurOffset);
		Common.println (String.format("CompOutputOffset:  %8.3f, %8.3f",
				OutputOffset.getX(), OutputOffset.getY()));
		return OutputOffset;
	}

	/**
	 * Only repeat type 24 adds a hexagon offset; triangle parts 2, 4 and 5 share index 1, so
	 * mUseHexagonOffset needs at least three entries there.
	 */
	private Point2D ComputeOutputOffsetXtra(Point2D pin) {
		switch (mTsConfig.mRepeat) {
		case 24:
			break;
		default:
			return pin;
		}
		switch (mHbTrianglePart) {
		case 1:
			return pin.add(mUseHexagonOffset[0]);
		case 3:
			return pin.add(mUseHexagonOffset[2]);
		case 2:
		case 4:
		case 5:
			return pin.add(mUseHexagonOffset[1]);
		default:
			break;
		}
		return pin;
	}

	/**
	 * Temporarily switches to filling-state 2, hexagon output and Hb range, and gives
	 * ProcessPoints the mUseMultiBkgr list as mMultiBkgr; the fill state and list are restored
	 * afterwards, and the output type always goes back to 0.
	 */
	private boolean CreateHbExec(int hb_OutputWidth, int hb_OutputHeight) {
		mOutputOffset = new Point2D(hb_OutputWidth / 2.0, hb_OutputHeight / 2.0);
		// Center of output image
		Point2D p0 = (mTsConfig.maCorners[0].multiply(mCurZoom)).add(mCurOffset);
		// current coord of B.L.
		mOutputOffset = mOutputOffset.subtract(p0);
		// now mOutputOffset is offset of B.L. of original to center of hexagon/triangle
		mOutputOffset = ComputeOutputOffsetXtra(mOutputOffset);

		// A new image each call, so a result returned earlier is not overwritten by the next run.
		this.mTesselResult = new MyImage (hb_OutputWidth, hb_OutputHeight);

		final int OldFillState = this.mFillState;
		this.mFillState = FS_FULL;
		this.mOutputType = TYPE_OUTPUT_MULTI_TESSELLATION;
		this.mHbRange = true;

		final List<String> mMultiBkgr_org = mMultiBkgr;
		mMultiBkgr = mUseMultiBkgr;
		final boolean rvp = ProcessPoints();
		mMultiBkgr = mMultiBkgr_org;

		this.mHbRange = false;
		Common.println(rvp ? "ready" : "failed");
		this.mFillState = OldFillState;
		this.mOutputType = TYPE_OUTPUT_SCREEN;

		return rvp;
	}
	/**
	 * Builds six backgrounds alternating cix1 and cix2; for example 0 and 2 give b0, b2, b0, b2,
	 * b0, b2. Returns null when processing fails.
	 */
	private MyImage CreateHbHexagon(int hb_OutputWidth, int hb_OutputHeight, int cix1, int cix2) {
		List<String> mMultiBkgr_org = mUseMultiBkgr;
		List<String> multiBkgr1 = new ArrayList<>();
		for (int s=0; s<3; s++) {
			multiBkgr1.add(mMultiBkgr_org.get(cix1));
			multiBkgr1.add(mMultiBkgr_org.get(cix2));
		}
		mUseMultiBkgr = multiBkgr1;
		boolean rvp = CreateHbExec(hb_OutputWidth, hb_OutputHeight);
		mUseMultiBkgr = mMultiBkgr_org;
    	if (!rvp) return null;
    	return mTesselResult;
	}

	/**
	 * Uses the six given indices in order; mUseMultiBkgr is restored before returning.
	 */
	private MyImage CreateHbHexagon(int hb_OutputWidth, int hb_OutputHeight,
    		int cix1, int cix2, int cix3, int cix4, int cix5, int cix6) {
		final List<String> mMultiBkgr_org = mUseMultiBkgr;
		List<String> multiBkgr1 = new ArrayList<>();
		multiBkgr1.add(mMultiBkgr_org.get(cix1));
		multiBkgr1.add(mMultiBkgr_org.get(cix2));
		multiBkgr1.add(mMultiBkgr_org.get(cix3));
		multiBkgr1.add(mMultiBkgr_org.get(cix4));
		multiBkgr1.add(mMultiBkgr_org.get(cix5));
		multiBkgr1.add(mMultiBkgr_org.get(cix6));
		mUseMultiBkgr = multiBkgr1;
		boolean p = CreateHbExec(hb_OutputWidth, hb_OutputHeight);
		mUseMultiBkgr = mMultiBkgr_org;
    	if (!p) return null;
    	return mTesselResult;
	}

	/**
	 * Eight backgrounds mirrored as 0,1,2,3,3,2,1,0; needs at least four entries.
	 */
	private MyImage CreateHb79(int hb_OutputWidth, int hb_OutputHeight) {
		final List<String> mMultiBkgr_org = mUseMultiBkgr;
		List<String> multiBkgr1 = new ArrayList<>();
		for (int s=0; s<4; s++) multiBkgr1.add(mMultiBkgr_org.get(s));
		for (int s=0; s<4; s++) multiBkgr1.add(mMultiBkgr_org.get(3-s));
		mUseMultiBkgr = multiBkgr1;
		boolean p = CreateHbExec(hb_OutputWidth, hb_OutputHeight);
		mUseMultiBkgr = mMultiBkgr_org;
    	if (!p) return null;
    	return mTesselResult;
	}

	/**
	 * Transforms the input image; ani outside 1 to 7 gives null.
	 */
	private MyTransform GetAniTransformBkgr(int ani) {
		MyTransform mtr=null;
		switch (ani) {
		case 1: mtr = new TransformCircle(mInputImage, mAntiAliasing); break;
		case 2: mtr = new TransformSpiral(mInputImage, mAntiAliasing); break;
		case 3: mtr = new TransformDoubleSpiral(mInputImage, mAntiAliasing); break;
		case 4: mtr = new TransformMultiSpiral(mInputImage, mAntiAliasing); break;
		case 5: mtr = new TransformPolySpiral(mInputImage, mAntiAliasing); break;
		case 6: mtr = new TransformSphereSpiral(mInputImage, mAntiAliasing); break;
		case 7: mtr = new TransformDroste(mInputImage, mAntiAliasing); break;
		}
		return mtr;
	}

	/**
	 * Same mapping as the background version, but it transforms the stored tessellation image.
	 */
	private MyTransform GetAniTransformTess(int ani) {
		MyTransform mtr=null;
		switch (ani) {
		case 1: mtr = new TransformCircle(mStorageImage, mAntiAliasing); break;
		case 2: mtr = new TransformSpiral(mStorageImage, mAntiAliasing); break;
		case 3: mtr = new TransformDoubleSpiral(mStorageImage, mAntiAliasing); break;
		case 4: mtr = new TransformMultiSpiral(mStorageImage, mAntiAliasing); break;
		case 5: mtr = new TransformPolySpiral(mStorageImage, mAntiAliasing); break;
		case 6: mtr = new TransformSphereSpiral(mStorageImage, mAntiAliasing); break;
		case 7: mtr = new TransformDroste(mStorageImage, mAntiAliasing); break;
		}
		return mtr;
	}

	/**
	 * Single letter used in the animation file names.
	 */
	private String GetAniTransformChar(int ani) {
		String sa = null;
		switch (ani) {
		case 1: sa = "C"; break;
		case 2: sa = "S"; break;
		case 3: sa = "D"; break;
		case 4: sa = "M"; break;
		case 5: sa = "P"; break;
		case 6: sa = "E"; break;
		case 7: sa = "R"; break;
		}
		return sa;
	}

	/**
	 * Java's % keeps the sign of v, so a negative remainder is shifted up by m to land in [0, m)
	 * for positive m; for example v = -1.5, m = 4 gives -1.5 and then 2.5.
	 */
	private double MyDoubleMod(double v, double m) {
		v = v % m;
		if (v<0) v += m;
		return v;
	}

	/**
	 * Eight unit directions in 45 degree steps, read pairwise by index with anVerticals; both
	 * arrays must keep the same length.
	 */
	int anHorizontals[] = {1,1,0,-1,-1,-1,0,1};
	int anVerticals[] =   {0,1,1,1,0,-1,-1,-1};

	private void ExecAniTransformBkgr(int ani, final String newPars, Point2D Origin, Point2D Delta_h, Point2D Delta_v) {
		ExecAniTransformBkgr0(ani, newPars, Origin, Delta_h, Delta_v);
	}

	private void ExecAniTransformBkgr0(int ani, final String newPars, Point2D Origin, Point2D Delta_h, Point2D Delta_v) {
		this.mAniPars=null;
		Dlg_Animation ad = new Dlg_Animation();
		ad.Exec(ani);
        ad.showAndWait().ifPresent(response -> {
        	String pss = response;
        	Common.println("mAniPars: " + pss.toString());
        	this.mAniPars = pss;
        });
        // mAniPars stays null when the dialog is cancelled; otherwise it holds five space
        // separated integers.
        if (mAniPars==null) return;
	    String[] as = mAniPars.split(" ");
	    int nDuration = Integer.parseInt(as[0]);
	    int nCycles = Integer.parseInt(as[1]);
	    int nFrames = Integer.parseInt(as[2]);
	    int nHorizontal = Integer.parseInt(as[3]);
	    int nVertical = Integer.parseInt(as[4]);
	    int nTotalFrames = nCycles*nFrames;
	    // Integer division spreads the duration over all frames; for example 2000 / (2 cycles * 10
	    // frames) gives a delay of 100 per frame. A zero cycle or frame count makes this divide by
	    // zero.
	    int nDelay = nDuration/nTotalFrames;
		// The direction is negated, so the origin moves against the chosen horizontal and vertical
		// direction.
		nHorizontal = -nHorizontal;
		nVertical = -nVertical;
	    Point2D AniDelta_h = Delta_h.multiply((double)nHorizontal);
	    Point2D AniDelta_v = Delta_v.multiply((double)nVertical);
		String file_tmpl = String.format("ani_%d.gif", Common.mSession);
		File fan = Common.GetFileInUserDir (file_tmpl);
		file_tmpl = fan.getAbsolutePath();
	    AnimatedGifEncoder age = new AnimatedGifEncoder();
	    age.start(file_tmpl);
		age.setDelay(nDelay);
		// A repeat count of 0 makes the GIF loop forever.
		age.setRepeat(0);
    	for (int jf=0; jf<nTotalFrames; jf++) {
    		// A new transform is built for each frame, so no state carries over between frames.
    		MyTransform mtr = GetAniTransformBkgr(ani);
    		// afac grows by 1 every nFrames frames, so each cycle shifts the origin by one whole
    		// Delta_h * nHorizontal plus Delta_v * nVertical; for example with 10 frames, frame 15
    		// is moved by 1.5 steps.
    		double afac = (double)jf/(double)nFrames;
   			Point2D Offset_h = AniDelta_h.multiply(afac);
   			Point2D Origin2 = Origin.add(Offset_h);
   			Point2D Offset_v = AniDelta_v.multiply(afac);
   			Origin2 = Origin2.add(Offset_v);
   			mtr.SetCoordinates(Origin2, Delta_h, Delta_v);
   			WritableImage wi;
   			if (ani == 7) {
   				// For ani 7 the fraction counts down when nVertical is 0 and up otherwise. With 10
   				// frames and nVertical nonzero, frame 0 gives 0.1 and frame 9 wraps to 0.0; the
   				// result always stays in [0, 1).
   				int nmr=nVertical==0 ? (nTotalFrames-1-jf) : (jf+1);
   				double fraction = (double)(nmr%nFrames)/(double)nFrames;
   				wi = mtr.Exec(newPars, fraction);
   			}
   			else {
   	        	wi = mtr.Exec(newPars);
   			}

   			// The watermark is applied before the frame is written both as PNG and as a GIF frame.
   			if (!Common.mRegistration.mRegistered) {
	            MyImage mim = new MyImage(wi);
	            mim.WatermarkAni();
	            wi = mim.mImg;
   			}

   			String mOutput = "D:\\TIS\\PHOTO\\TISSELLATOR\\WEG\\anib0";
   			String fno = String.format("%s_%d_%s_%03d.png", mOutput, Common.mSession, 
   					GetAniTransformChar(ani), jf);
   	        QuickSave (wi, fno);
   	        BufferedImage bim = SwingFXUtils.fromFXImage(wi, null);
   	        age.addFrame(bim);
    	}
    	age.finish();
		SaveGif(file_tmpl);
	}

	private void ExecAniTransformBkgr1(int ani, final String newPars, Point2D Origin, Point2D Delta_h, Point2D Delta_v) {
		this.mAniPars=null;
		Dlg_Animation ad = new Dlg_Animation();
		ad.Exec(ani);
        ad.showAndWait().ifPresent(response -> {
        	String pss = response;
        	Common.println("mAniPars: " + pss.toString());
        	this.mAniPars = pss;
        });
        if (mAniPars==null) return;
	    String[] as = mAniPars.split(" ");
	    int nDuration = Integer.parseInt(as[0]);
	    int nCycles = Integer.parseInt(as[1]);
	    int nFrames = Integer.parseInt(as[2]);
	    int nHorizontal = Integer.parseInt(as[3]);
	    int nVertical = Integer.parseInt(as[4]);
	    int nTotalFrames = nCycles*nFrames;
	    int nDelay = nDuration/nTotalFrames;
		String file_tmpl = String.format("ani_bg_%d.gif", Common.mSession);
		File fan = Common.GetFileInUserDir (file_tmpl);
		file_tmpl = fan.getAbsolutePath();
	    AnimatedGifEncoder age = new AnimatedGifEncoder();
	    age.start(file_tmpl);
		age.setDelay(nDelay);
		age.setRepeat(0);

    	int imgc = 0;
		// Every direction is appended to the same GIF, and imgc keeps counting across directions
		// so PNG names stay unique.
		for (int r=0; r<anHorizontals.length; r++) {

			nHorizontal = anHorizontals[r];
			nVertical = anVerticals[r];
			nHorizontal = -nHorizontal;
			nVertical = -nVertical;
		    Point2D AniDelta_h = Delta_h.multiply((double)nHorizontal);
		    Point2D AniDelta_v = Delta_v.multiply((double)nVertical);

	    	for (int jf=0; jf<nTotalFrames; jf++) {
	    		MyTransform mtr = GetAniTransformBkgr(ani);
	    		double afac = (double)jf/(double)nFrames;
	   			Point2D Offset_h = AniDelta_h.multiply(afac);
	   			Point2D Origin2 = Origin.add(Offset_h);
	   			Point2D Offset_v = AniDelta_v.multiply(afac);
	   			Origin2 = Origin2.add(Offset_v);
	   			mtr.SetCoordinates(Origin2, Delta_h, Delta_v);
	   			WritableImage wi;
	   			if (ani == 7) {
	   				int nmr=nVertical==0 ? (nTotalFrames-1-jf) : (jf+1);
	   				double fraction = (double)(nmr%nFrames)/(double)nFrames;
	   				wi = mtr.Exec(newPars, fraction);
	   			}
	   			else {
	   	        	wi = mtr.Exec(newPars);
	   			}
	   			if (!Common.mRegistration.mRegistered) {
		            MyImage mim = new MyImage(wi);
		            mim.WatermarkAni();
		            wi = mim.mImg;
	   			}

	   			String mOutput = "D:\\TIS\\PHOTO\\TISSELLATOR\\WEG\\anib1";
	   			String fno = String.format("%s_%d_%s_%03d.png", mOutput, Common.mSession, 
	   					GetAniTransformChar(ani), imgc++);
	   	        QuickSave (wi, fno);
	   	        BufferedImage bim = SwingFXUtils.fromFXImage(wi, null);
	   	        age.addFrame(bim);
	    	}
		}
    	age.finish();
		SaveGif(file_tmpl);
	}

	private void ExecAniTransformBkgr8(int ani, final String newPars, Point2D Origin, Point2D Delta_h, Point2D Delta_v) {
		this.mAniPars=null;
		Dlg_Animation ad = new Dlg_Animation();
		ad.Exec(ani);
        ad.showAndWait().ifPresent(response -> {
        	String pss = response;
        	Common.println("mAniPars: " + pss.toString());
        	this.mAniPars = pss;
        });
        if (mAniPars==null) return;
	    String[] as = mAniPars.split(" ");
	    int nDuration = Integer.parseInt(as[0]);
	    int nCycles = Integer.parseInt(as[1]);
	    int nFrames = Integer.parseInt(as[2]);
	    int nHorizontal = Integer.parseInt(as[3]);
	    int nVertical = Integer.parseInt(as[4]);
	    int nTotalFrames = nCycles*nFrames;
	    int nDelay = nDuration/nTotalFrames;

    	int imgc = 0;
		// One GIF per direction, numbered 1 to 8 in the file name; the parsed horizontal and
		// vertical values are replaced by the table entries.
		for (int r=0; r<anHorizontals.length; r++) {
			String file_tmpl = String.format("anib8_%d_%s_or_%d.gif", 
					Common.mSession, GetAniTransformChar(ani), r+1);
			File fan = Common.GetFileInUserDir (file_tmpl);
			file_tmpl = fan.getAbsolutePath();
		    AnimatedGifEncoder age = new AnimatedGifEncoder();
		    age.start(file_tmpl);
			age.setDelay(nDelay);
			age.setRepeat(0);
			nHorizontal = anHorizontals[r];
			nVertical = anVerticals[r];
			nHorizontal = -nHorizontal;
			nVertical = -nVertical;
		    Point2D AniDelta_h = Delta_h.multiply((double)nHorizontal);
		    Point2D AniDelta_v = Delta_v.multiply((double)nVertical);

	    	for (int jf=0; jf<nTotalFrames; jf++) {
	    		MyTransform mtr = GetAniTransformBkgr(ani);
	    		double afac = (double)jf/(double)nFrames;
	   			Point2D Offset_h = AniDelta_h.multiply(afac);
	   			Point2D Origin2 = Origin.add(Offset_h);
	   			Point2D Offset_v = AniDelta_v.multiply(afac);
	   			Origin2 = Origin2.add(Offset_v);
	   			mtr.SetCoordinates(Origin2, Delta_h, Delta_v);
	   			WritableImage wi;
	   			if (ani == 7) {
	   				int nmr=nVertical==0 ? (nTotalFrames-1-jf) : (jf+1);
	   				double fraction = (double)(nmr%nFrames)/(double)nFrames;
	   				wi = mtr.Exec(newPars, fraction);
	   			}
	   			else {
	   	        	wi = mtr.Exec(newPars);
	   			}
	   			if (!Common.mRegistration.mRegistered) {
		            MyImage mim = new MyImage(wi);
		            mim.WatermarkAni();
		            wi = mim.mImg;
	   			}
	   			String mOutput = "D:\\TIS\\PHOTO\\TISSELLATOR\\WEG\\anib8";
	   			String fno = String.format("%s_%d_%s_%d_%03d.png", 
	   					mOutput, Common.mSession, GetAniTransformChar(ani), r+1, jf);
	   	        QuickSave (wi, fno);
	   	        BufferedImage bim = SwingFXUtils.fromFXImage(wi, null);
	   	        age.addFrame(bim);
	    	}
	    	age.finish();
		}
	}

	private void ExecAniTransformTess(int ani, final String newPars, Point2D Origin, Point2D Delta_h, Point2D Delta_v) {
		ExecAniTransformTess0(ani, newPars, Origin, Delta_h, Delta_v);
	}

    // Animation in the single direction chosen in the dialog
    private void ExecAniTransformTess0(int ani, final String newPars, Point2D Origin, Point2D Delta_h, Point2D Delta_v) {
        mAniPars = null;
        Dlg_Animation ad = new Dlg_Animation();
        ad.Exec(ani);
        // mAniPars is a field because a lambda cannot assign a local variable. It was reset to
        // null just before, so a cancelled dialog leaves it null and the method returns.
        ad.showAndWait().ifPresent(response -> {
            String pss = response;
            Common.println("mAniPars: " + pss.toString());
            mAniPars = pss;
        });

        if (mAniPars == null) return;
        // Expects five space-separated integers: duration, cycles, frames per cycle, horizontal
        // and vertical direction. Fewer items or non-integers throw.
        String[] as = mAniPars.split(" ");

        int nDuration = Integer.parseInt(as[0]);
        int nCycles = Integer.parseInt(as[1]);
        int nFrames = Integer.parseInt(as[2]);
        int nHorizontal = Integer.parseInt(as[3]);
        int nVertical = Integer.parseInt(as[4]);
        int nTotalFrames = nCycles * nFrames;
        // Integer division gives the delay per frame. Example: 2000 over 2 cycles of 10 frames
        // gives 100. A zero cycle or frame count makes this throw.
        int nDelay = nDuration / nTotalFrames;

        //nMovement has a default direction,
        // For transform this must be reversed since we move the coordinates
        nHorizontal = -nHorizontal;
        nVertical = -nVertical;

        //enlarge the deltas in the directions of movement
        int horFactor = (nHorizontal == 0 ? 1 : 2);
        int verFactor = (nVertical == 0 ? 1 : 2);

        //compute new coordinates, have to offset the center
        Point2D ExDelta_h = Delta_h.multiply(horFactor);
        Point2D ExDelta_v = Delta_v.multiply(verFactor);

        Origin = HandleTransformOrigin(Origin, ExDelta_h, ExDelta_v);
        if (Origin == null) return;

        Command.AddLog(Command.sAnimation, mAniPars);

        // The GIF is written to this file in the user directory first, then copied to the chosen
        // location by SaveGif. Every run in the same session reuses the name.
        String file_tmpl = String.format("ani_%d.gif", Common.mSession);
        File fan = Common.GetFileInUserDir(file_tmpl);
        file_tmpl = fan.getAbsolutePath();

        AnimatedGifEncoder age = new AnimatedGifEncoder();
        age.start(file_tmpl);
        age.setDelay(nDelay);
        // Repeat 0 makes the GIF loop forever.
        age.setRepeat(0);

        WritableImage wi = null;
        for (int jf = 0; jf < nTotalFrames; ++jf) {
            MyTransform mtr = this.GetAniTransformTess(ani);
            // afac counts elapsed cycles. Example: jf 15 with nFrames 10 gives 1.5. Multiplied by
            // the direction (-1, 0 or 1), it scales Delta_h and Delta_v to offset the origin each
            // frame.
            double afac = (double) jf / nFrames;

            double afac_h = afac * nHorizontal;
            afac_h = MyDoubleMod(afac_h, 1);
            double afac_v = afac * nVertical;
            afac_v = MyDoubleMod(afac_v, 1);
            Point2D Offset_h = Delta_h.multiply(afac_h);
            Point2D Origin2 = Origin.add(Offset_h);
            Point2D Offset_v = Delta_v.multiply(afac_v);
            Origin2 = Origin2.add(Offset_v);
            mtr.SetCoordinates(Origin2, Delta_h, Delta_v);

            if (ani == 7) {
                //nmr is for flow up or down, depending on nVertical
                int nmr = (nVertical == 0 ? nTotalFrames - 1 - jf : jf + 1);
                double fraction = (double) (nmr % nFrames) / nFrames;
                wi = mtr.Exec(newPars, fraction);
            } else {
                wi = mtr.Exec(newPars);
            }
            // Unregistered sessions get a watermark on every frame before it is encoded.
            if (!Common.mRegistration.mRegistered) {
                MyImage mim = new MyImage(wi);
                mim.WatermarkAni();
                wi = mim.mImg;
            }
            //FULLDEBUG: MESSAGE ANIMATION
            String mOutput = "D:\\TIS\\PHOTO\\TISSELLATOR\\WEG\\anit0";
            String fno = String.format("%s_%d_%s_%03d.png", mOutput, Common.mSession, GetAniTransformChar(ani), jf);
            QuickSave(wi, fno);

            // Passing null makes SwingFXUtils create a new BufferedImage for each frame.
            BufferedImage bim = SwingFXUtils.fromFXImage(wi, null);
            age.addFrame(bim);
        }
        age.finish();

        SaveGif(file_tmpl);
    }

    // For the 8 Rotations, all in one animation file
    private void ExecAniTransformTess1(int ani, final String newPars, Point2D Origin, Point2D Delta_h, Point2D Delta_v) {
        mAniPars = null;
        Dlg_Animation ad = new Dlg_Animation();
        ad.Exec(ani);
        ad.showAndWait().ifPresent(response -> {
            String pss = response;
            Common.println("mAniPars: " + pss.toString());
            mAniPars = pss;
        });

        if (mAniPars == null) return;
        String[] as = mAniPars.split(" ");

        int nDuration = Integer.parseInt(as[0]);
        int nCycles = Integer.parseInt(as[1]);
        int nFrames = Integer.parseInt(as[2]);
        int nHorizontal = Integer.parseInt(as[3]);
        int nVertical = Integer.parseInt(as[4]);
        int nTotalFrames = nCycles * nFrames;
        int nDelay = nDuration / nTotalFrames;

        String file_tmpl = String.format("ani_%d.gif", Common.mSession);
        File fan = Common.GetFileInUserDir(file_tmpl);
        file_tmpl = fan.getAbsolutePath();

        AnimatedGifEncoder age = new AnimatedGifEncoder();
        age.start(file_tmpl);
        age.setDelay(nDelay);
        age.setRepeat(0);

        //enlarge the deltas in both directions
        int horFactor = 2;
        int verFactor = 2;

        //compute new coordinates, have to offset the center
        Point2D ExDelta_h = Delta_h.multiply(horFactor);
        Point2D ExDelta_v = Delta_v.multiply(verFactor);

        Origin = HandleTransformOrigin(Origin, ExDelta_h, ExDelta_v);
        // The encoder was already started here, unlike in ExecAniTransformTess0, so it is finished
        // before returning.
        if (Origin == null) {
            age.finish();
            return;
        }

        // imgc keeps counting across directions so frame file names stay unique.
        int imgc = 0;
        // All eight directions go into one GIF with the same per-frame delay, so it plays eight
        // times the chosen duration. The directions from the dialog are replaced by the table.
        for (int r = 0; r < anHorizontals.length; ++r) {
            nHorizontal = anHorizontals[r];
            nVertical = anVerticals[r];
            //nMovement has a default direction,
            // For transform this must be reversed since we move the coordinates
            nHorizontal = -nHorizontal;
            nVertical = -nVertical;
            for (int jf = 0; jf < nTotalFrames; ++jf) {
                MyTransform mtr = GetAniTransformTess(ani);
                double afac = (double) jf / nFrames;

                double afac_h = afac * nHorizontal;
                afac_h = MyDoubleMod(afac_h, 1);
                double afac_v = afac * nVertical;
                afac_v = MyDoubleMod(afac_v, 1);
                Point2D Offset_h = Delta_h.multiply(afac_h);
                Point2D Origin2 = Origin.add(Offset_h);
                Point2D Offset_v = Delta_v.multiply(afac_v);
                Origin2 = Origin2.add(Offset_v);
                mtr.SetCoordinates(Origin2, Delta_h, Delta_v);

                WritableImage wi;
                if (ani == 7) {
                    //nmr is for flow up or down, depending on nVertical
                    int nmr = (nVertical == 0 ? nTotalFrames - 1 - jf : jf + 1);
                    double fraction = (double) (nmr % nFrames) / nFrames;
                    wi = mtr.Exec(newPars, fraction);
                } else {
                    wi = mtr.Exec(newPars);
                }
                if (!Common.mRegistration.mRegistered) {
                    MyImage mim = new MyImage(wi);
                    mim.WatermarkAni();
                    wi = mim.mImg;
                }
                //FULLDEBUG: MESSAGE ANIMATION
                String mOutput = "D:\\TIS\\PHOTO\\TISSELLATOR\\WEG\\anit1";
                String fno = String.format("%s_%d_%s_%03d.png", mOutput, Common.mSession, GetAniTransformChar(ani), imgc++);
                QuickSave(wi, fno);
                BufferedImage bim = SwingFXUtils.fromFXImage(wi, null);
                age.addFrame(bim);
            }
        }
        age.finish();
        SaveGif(file_tmpl);
    }

    // For the 8 Rotations, one animation file per direction
    private void ExecAniTransformTess8(int ani, final String newPars, Point2D Origin, Point2D Delta_h, Point2D Delta_v) {
        mAniPars = null;
        Dlg_Animation ad = new Dlg_Animation();
        ad.Exec(ani);
        ad.showAndWait().ifPresent(response -> {
            String pss = response;
            Common.println("mAniPars: " + pss.toString());
            mAniPars = pss;
        });

        if (mAniPars == null) return;
        String[] as = mAniPars.split(" ");

        int nDuration = Integer.parseInt(as[0]);
        int nCycles = Integer.parseInt(as[1]);
        int nFrames = Integer.parseInt(as[2]);
        int nHorizontal = Integer.parseInt(as[3]);
        int nVertical = Integer.parseInt(as[4]);
        int nTotalFrames = nCycles * nFrames;
        int nDelay = nDuration / nTotalFrames;

        //enlarge the deltas in both directions
        int horFactor = 2;
        int verFactor = 2;

        //compute new coordinates, have to offset the center
        Point2D ExDelta_h = Delta_h.multiply(horFactor);
        Point2D ExDelta_v = Delta_v.multiply(verFactor);

        Origin = HandleTransformOrigin(Origin, ExDelta_h, ExDelta_v);
        if (Origin == null) return;

        int imgc = 0;
        for (int r = 0; r < anHorizontals.length; ++r) {
            // One GIF per direction, numbered 1 to 8. Each stays in the user directory, and no
            // save dialog is shown for them.
            String file_tmpl = String.format("anit8_%d_%s_or_%d.gif", Common.mSession, GetAniTransformChar(ani), (r + 1));
            File fan = Common.GetFileInUserDir(file_tmpl);
            file_tmpl = fan.getAbsolutePath();

            AnimatedGifEncoder age = new AnimatedGifEncoder();
            age.start(file_tmpl);
            age.setDelay(nDelay);
            age.setRepeat(0);

            nHorizontal = anHorizontals[r];
            nVertical = anVerticals[r];
            //nMovement has a default direction,
            // For transform this must be reversed since we move the coordinates
            nHorizontal = -nHorizontal;
            nVertical = -nVertical;
            for (int jf = 0; jf < nTotalFrames; ++jf) {
                MyTransform mtr = GetAniTransformTess(ani);
                double afac = (double) jf / nFrames;

                double afac_h = afac * nHorizontal;
                afac_h = MyDoubleMod(afac_h, 1);
                double afac_v = afac * nVertical;
                afac_v = MyDoubleMod(afac_v, 1);
                Point2D Offset_h = Delta_h.multiply(afac_h);
                Point2D Origin2 = Origin.add(Offset_h);
                Point2D Offset_v = Delta_v.multiply(afac_v);
                Origin2 = Origin2.add(Offset_v);
                mtr.SetCoordinates(Origin2, Delta_h, Delta_v);

                WritableImage wi;
                if (ani == 7) {
                    //nmr is for flow up or down, depending on nVertical
                    int nmr = (nVertical == 0 ? nTotalFrames - 1 - jf : jf + 1);
                    double fraction = (double) (nmr % nFrames) / nFrames;
                    wi = mtr.Exec(newPars, fraction);
                } else {
                    wi = mtr.Exec(newPars);
                }
                if (!Common.mRegistration.mRegistered) {
                    MyImage mim = new MyImage(wi);
                    mim.WatermarkAni();
                    wi = mim.mImg;
                }
                //FULLDEBUG: MESSAGE ANIMATION
                String mOutput = "D:\\TIS\\PHOTO\\TISSELLATOR\\WEG\\anit8";
                String fno = String.format("%s_%d_%s_%d_%03d.png", mOutput, Common.mSession, GetAniTransformChar(ani), (r + 1), jf);
                QuickSave(wi, fno);
                BufferedImage bim = SwingFXUtils.fromFXImage(wi, null);
                age.addFrame(bim);
            }
            // Each direction's encoder is finished before the next one starts.
            age.finish();
        }
    }

    //Shorten delta_v as far as possible by subtracting or adding delta_h
    private Point2D MakeRectangular(Point2D delta_h, Point2D delta_v) {
        // Adds or subtracts whole multiples of delta_h, so the lattice is unchanged and only the
        // shape of the cell changes. Example: delta_h (10,0) and delta_v (25,8) go to (15,8), then
        // (5,8), length 9.43. (-5,8) is not strictly shorter, so the loop stops. The strict "<"
        // ends the loops on ties. A zero delta_h returns delta_v unchanged.
        double lv = delta_v.magnitude();
        boolean ok;
        do {
            ok = false;
            Point2D newDelta_v = delta_v.subtract(delta_h);
            double nlv = newDelta_v.magnitude();
            if (nlv < lv) {
                Common.println(String.format("MakeRectangular sub1 %8.3f %8.3f", delta_v.getX(), delta_v.getY()));
                delta_v = newDelta_v;
                lv = nlv;
                ok = true;
                Common.println(String.format("MakeRectangular sub2 %8.3f %8.3f", delta_v.getX(), delta_v.getY()));
            }
        } while (ok);

        do {
            ok = false;
            Point2D newDelta_v = delta_v.add(delta_h);
            double nlv = newDelta_v.magnitude();
            if (nlv < lv) {
                Common.println(String.format("MakeRectangular add1 %8.3f %8.3f", delta_v.getX(), delta_v.getY()));
                delta_v = newDelta_v;
                lv = nlv;
                ok = true;
                Common.println(String.format("MakeRectangular add1 %8.3f %8.3f", delta_v.getX(), delta_v.getY()));
            }
        } while (ok);
        return delta_v;
    }

    /**
     * Shifts Origin so the cell spanned by Origin, Origin+delta_h, Origin+delta_v and
     * Origin+delta_h+delta_v has its smallest x and y at 1, then checks that it fits. Example:
     * Origin (50,40) and delta_h (-20,0) give min_x 30, so x becomes 20+1 = 21. A span of 100
     * needs a width of at least 102: one pixel of margin on each side. Shows an alert and returns
     * null when the image is too small, and callers stop on null. mStorageImage must be set.
     */
    private Point2D HandleTransformOrigin(Point2D Origin, Point2D delta_h, Point2D delta_v) {

        //HORIZONTAL BOUNDS
        Point2D O_h = Origin.add(delta_h);
        Point2D O_v = Origin.add(delta_v);
        Point2D O_hv = O_v.add(delta_h);

        double min_x1 = Math.min(Origin.getX(), O_h.getX());
        double min_x2 = Math.min(O_v.getX(), O_hv.getX());
        min_x1 = Math.min(min_x1, min_x2);
        double max_x1 = Math.max(Origin.getX(), O_h.getX());
        double max_x2 = Math.max(O_v.getX(), O_hv.getX());
        max_x1 = Math.max(max_x1, max_x2);

        //Adapt Origin for min_x, this must be zero
        Origin = Origin.subtract(min_x1, 0);

        //now move a pixel to the right to compensate for linear interpolation
        Origin = Origin.add(1, 0);

        if (max_x1 - min_x1 + 2 > mStorageImage.getWidth()) {
            Common.println(String.format("Template Width %8.3f > Image Width %8.3f", max_x1 - min_x1 + 2, mStorageImage.getWidth()));
            int ww = (int) Math.ceil(max_x1 - min_x1 + 2);
            MyUtil.ShowAlert("Spiral Tessellation", String.format("Tessellation input image too small in width: must be >= %d.", ww));
            return null;
        }

        //VERTICAL BOUNDS
        double min_y1 = Math.min(Origin.getY(), O_h.getY());
        double min_y2 = Math.min(O_v.getY(), O_hv.getY());
        min_y1 = Math.min(min_y1, min_y2);
        double max_y1 = Math.max(Origin.getY(), O_h.getY());
        double max_y2 = Math.max(O_v.getY(), O_hv.getY());
        max_y1 = Math.max(max_y1, max_y2);

        //Adapt Origin for min_y, this must be zero
        Origin = Origin.subtract(0, min_y1);

        //now move a pixel down to compensate for linear interpolation
        Origin = Origin.add(0, 1);

        if (max_y1 - min_y1 + 2 > mStorageImage.getHeight()) {
            Common.println(String.format("Template Height %8.3f > Image Height %8.3f", max_y1 - min_y1 + 2, mStorageImage.getHeight()));
            int wh = (int) Math.ceil(max_y1 - min_y1 + 2);
            MyUtil.ShowAlert("Spiral Tessellation", String.format("Tessellation input image too small in height: must be >= %d.", wh));
            return null;
        }

        return Origin;

    }

    /**
     * Unlike HandleTransformOrigin, this does not move the corners. All four must lie in x
     * 0..width-2 and y 0..height-2, or an alert suggests a larger size and false is returned.
     */
    private boolean HyperbolicCorners(Point2D p0, Point2D p1, Point2D p2, Point2D p3) {
        // Check that the corners fit inside the input image;
        // otherwise report a suggested larger image size
        //
        //HORIZONTAL BOUNDS
        double min_x1 = Math.min(p0.getX(), p1.getX());
        double min_x2 = Math.min(p2.getX(), p3.getX());
        min_x1 = Math.min(min_x1, min_x2);
        double max_x1 = Math.max(p0.getX(), p1.getX());
        double max_x2 = Math.max(p2.getX(), p3.getX());
        max_x1 = Math.max(max_x1, max_x2);

        if (max_x1 - min_x1 + 2 > mStorageImage.getWidth()) {
            Common.println(String.format("Template Width %8.3f > Image Width %8.3f", max_x1 - min_x1 + 2, mStorageImage.getWidth()));
            // The suggested size adds 25% plus 200 pixels. Example: a span of 400 suggests
            // ceil(400*1.25+200) = 700.
            int ww = (int) Math.ceil((max_x1 - min_x1) * 1.25 + 200);
            if (min_x1 < 0) {
                // With a negative minimum, the suggestion grows by twice the overhang. Example:
                // width 800 and min_x -50 give 1000+100+200 = 1300.
                int ww2 = (int) Math.ceil(mStorageImage.getWidth() * 1.25 - 2 * min_x1 + 200);
                ww = Math.max(ww, ww2);
            }
            MyUtil.ShowAlert("Hyperbolic Tessellation", String.format("Tessellation input image too small in width: must be >= %d.", ww));
            return false;
        } else if (min_x1 < 0) {
            Common.println(String.format("Template Minx %8.3f < 0", min_x1));
            int ww = (int) Math.ceil(mStorageImage.getWidth() * 1.25 - 2 * min_x1 + 200);
            MyUtil.ShowAlert("Hyperbolic Tessellation", String.format("Tessellation input image too small in width: must be >= %d.", ww));
            return false;
        } else if (max_x1 + 2 > mStorageImage.getWidth()) {
            Common.println(String.format("Template Maxx %8.3f > Image Width %8.3f", max_x1 + 2, mStorageImage.getWidth()));
            int ww = (int) Math.ceil(max_x1 * 1.25 + 200);
            MyUtil.ShowAlert("Hyperbolic Tessellation", String.format("Tessellation input image too small in width: must be >= %d.", ww));
            return false;

        }

        //VERTICAL BOUNDS
        double min_y1 = Math.min(p0.getY(), p1.getY());
        double min_y2 = Math.min(p2.getY(), p3.getY());
        min_y1 = Math.min(min_y1, min_y2);
        double max_y1 = Math.max(p0.getY(), p1.getY());
        double max_y2 = Math.max(p2.getY(), p3.getY());
        max_y1 = Math.max(max_y1, max_y2);

        if (max_y1 - min_y1 + 2 > mStorageImage.getHeight()) {
            Common.println(String.format("Template Height %8.3f > Image Height %8.3f", max_y1 - min_y1 + 2, mStorageImage.getHeight()));
            int wh = (int) Math.ceil((max_y1 - min_y1) * 1.25 + 200);
            if (min_y1 < 0) {
                int wh2 = (int) Math.ceil(mStorageImage.getHeight() * 1.25 - 2 * min_y1 + 200);
                wh = Math.max(wh, wh2);
            }
            MyUtil.ShowAlert("Hyperbolic Tessellation", String.format("Tessellation input image too small in height: must be >= %d.", wh));
            return false;
        } else if (min_y1 < 0) {
            Common.println(String.format("Template Miny %8.3f < 0", min_y1));
            int ww = (int) Math.ceil(mStorageImage.getHeight() * 1.25 - 2 * min_y1 + 200);
            MyUtil.ShowAlert("Hyperbolic Tessellation", String.format("Tessellation input image too small in height: must be >= %d.", ww));
            return false;
        } else if (max_y1 + 2 > mStorageImage.getHeight()) {
            Common.println(String.format("Template Maxy %8.3f > Image Height %8.3f", max_y1 + 2, mStorageImage.getHeight()));
            int ww = (int) Math.ceil(max_y1 * 1.25 + 200);
            MyUtil.ShowAlert("Hyperbolic Tessellation", String.format("Tessellation input image too small in height: must be >= %d.", ww));
            return false;
        }

        return true;
    }

    private void SaveTransform(WritableImage wi) {
        SaveTransform(wi, "Info: Saving Transform");
    }

    private void SaveTransform(WritableImage wi, String txt) {
        ShowStatus(txt);
        FileChooser fileChooser = SetFileChooser("Save Transform");
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("Image Files", "*.png"),
                new FileChooser.ExtensionFilter("All Files", "*.*"));
        File file = fileChooser.showSaveDialog(mStage);
        if (file != null) {
            // The folder of the last save is kept in mDirectory.
            mDirectory = file.getParent();
            String fn = file.getAbsolutePath();
            // A missing .png suffix is appended, and file is rebuilt so QuickSave writes the
            // suffixed name.
            if (!fn.endsWith(".png")) {
                fn += ".png";
                file = new File(fn);
            }
            Command.AddLog(Command.sFileTransform, fn);
            QuickSave(wi, file);
        }
    }

    /**
     * Copies the finished temporary GIF to the chosen file. REPLACE_EXISTING overwrites an
     * existing target, and COPY_ATTRIBUTES keeps the file attributes. Cancelling leaves only the
     * temporary file. Any failure shows an alert.
     */
    private void SaveGif(String fn_ani) {
        ShowStatus("Info: Saving Animation");
        FileChooser fileChooser = SetFileChooser("Save Animation");
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("Image Files", "*.gif"),
                new FileChooser.ExtensionFilter("All Files", "*.*"));
        File file = fileChooser.showSaveDialog(mStage);
        if (file != null) {
            mDirectory = file.getParent();
            String fn = file.getAbsolutePath();
            // The extension is appended only after the dialog, so the copy target may differ from
            // the name that was picked.
            if (!fn.endsWith(".gif")) {
                fn += ".gif";
                file = new File(fn);
            }
            try {
                Path from = Paths.get(fn_ani);
                Path to = Paths.get(file.getAbsolutePath());
                CopyOption[] options = new CopyOption[]{
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.COPY_ATTRIBUTES
                };
                Files.copy(from, to, options);
            } catch (Exception ex) {
                MyUtil.ShowAlert("Animation file", "Can not create file");
                ex.printStackTrace();
            }
        }
    }

	public void OpenFile(File file) {
		mDirectory = file.getParent();

		// Only a return of 0 loads the file. Otherwise only mDirectory has changed.
		int rp = ReadConfig(file);
		if (rp == 0) {	
			String fn = file.getAbsolutePath();
			UpdateRecentFiles(fn);
			Command.AddLog(Command.sFileOpen, fn);

			mNewMajor = mTsConfig.mMajor;
			mNewMinor = mTsConfig.mMinor;

			ResetState();
	        ivBase.setImage(mInputImage);
	        
	        ShowTitle(file.getName());
	        
	        // The zoom and offset stored in the file are restored before the zoom is recomputed
	        // and applied.
	        ResetZoom(mTsConfig.mCurZoom, mTsConfig.mCurOffset);
			ChangeZoom();

			ExecZoom();

			// Each opened file starts a fresh backup history, seeded with its loaded state.
			mTsConfigBup = new TsConfigBup();

			ConfigBupAdd();
			mbZoomBup = true;

			mSaveFile = file;
			
			mUseHbPoints = null;
		}
	}
	
	private void ShowTitle(String filename) {
        String[] ss = mTsConfig.GetName();
        String ss0 = ss[0];
        // GetName must return at least three strings. The third is appended only when it is not
        // empty.
        if (mTsConfig != null && mTsConfig.mSubst != null) {
        	if (mTsConfig.mSubst.mSubstType > 0) {
        		ss0 = String.format("%s [%d]", ss0, mTsConfig.mSubst.mSubstType);
        	}
        }
        String st = String.format("Tessellation: %s,   %s", ss0, ss[1]);
        if (ss[2].length() > 0) st = String.format("%s (%s)", st, ss[2]);
        if (filename != null) st = String.format("%s  :  %s", st, filename); 
        mStage.setTitle(st);

		return;
	}
	
	/**
	 * Save config in current name, or proceed to Save As dialog.
	 */
	private boolean ExecSaveAuto() {
		// Returns false when the Save As dialog is cancelled or the file can't be written.
		if (mSaveFile == null) {
			return ExecSave();
		} else {
			if (!SaveConfig(mSaveFile)) {
				return false;
			}
	        mTsConfigBup.Save();
			return true;
		}
	}
	
	/**
	 * Save config in specified file.
	 */
	private boolean ExecSave() {
		boolean bOk = false;
		FileChooser fileChooser = SetFileChooser("Save Project");

		if (mSaveFile != null) fileChooser.setInitialFileName(mSaveFile.getName());

		fileChooser.getExtensionFilters().addAll(
		         new FileChooser.ExtensionFilter("Tissellator Files", "*.tis"),
		         new FileChooser.ExtensionFilter("All Files", "*.*"));
		
		File file = fileChooser.showSaveDialog(mStage);
		if (file != null) {
			mDirectory = file.getParent();
			
			String fn = file.getAbsolutePath();
			// The extension is forced, so the recent-files list, the log and the saved file all
			// use the ".tis" name.
			if (!fn.endsWith(Common.TIS_EXTENSION)) {
				fn = fn + Common.TIS_EXTENSION;
				file = new File(fn); 
			}
			
			UpdateRecentFiles(fn);
			
			Command.AddLog(Command.sFileSave, fn);
			
			if (SaveConfig(file)) {
				mSaveFile = file;
		        mTsConfigBup.Save();
				bOk = true;
			}
		}
	    return bOk;
	}
	
	private void HandleNewMajor() {
		
		// Zero means no choice was made. It stays zero if a chooser is closed without an answer.
		// Any answer must parse as an integer.
		mNewMinor = 0;
		mNewPars = null;
		switch (mNewMajor) {
		case 1: case 2: case 3: case 4:
		case 11: case 12: case 13: case 14:
			NewMinorDialog qd = new NewMinorDialog(mNewMajor);
			qd.Exec();
			qd.showAndWait().ifPresent(response -> {
		        		String pss = response;
		        		Common.println("mNewMinor: "+pss.toString());
			        	mNewMinor = Integer.parseInt(pss);
		        	});
			break;
		default:
			break;
		}

		switch (mNewMinor) {			
		case 0:
			return;
		// These minors open a second chooser. mNewMinor is cleared first, so closing that chooser
		// without an answer ends at the zero check below.
		case 4001: case 4002: case 4003: case 4004: case 4005: case 4006:
		case 4101:
		case 4601:	case 4602:
		case 4701:
			NewMinorDialog qd = new NewMinorDialog(mNewMinor);
			mNewMinor = 0;
			qd.Exec();
			qd.showAndWait().ifPresent(response -> {
		        		String pss = response;
		        		Common.println("mNewMinor: "+pss.toString());
			        	mNewMinor = Integer.parseInt(pss);
		        	});
			break;
		default:
			break;
		}
		if (mNewMinor == 0) return; 
		
		// Points and canvas are cleared before the parameter dialogs. A cancelled dialog therefore
		// redraws an empty point set and returns.
		ResetState();
		mPoints = new Vector<PointPair>();
		mGcPt.clearRect(0, 0, fitWidth-1, fitHeight-1);
		mGcPt.setLineWidth(3.0);
		
		switch (mNewMajor) {
		case 11:
			switch (mNewMinor) {
			case 2:
				NewSpiral_Quad_Dialog sd = new NewSpiral_Quad_Dialog(mNewMajor, mNewMinor);
				sd.Exec();
				sd.showAndWait().ifPresent(response -> {
						String pss = response;
						Common.println("mNewPars: "+pss.toString());
						mNewPars = pss;
					});
				break;
			case 3:
				NewSpiral_Mirror_Dialog sd2 = new NewSpiral_Mirror_Dialog(mNewMajor, mNewMinor);
				sd2.Exec();
				sd2.showAndWait().ifPresent(response -> {
						String pss = response;
						Common.println("mNewPars: "+pss.toString());
						mNewPars = pss;
					});
				break;
			case 4: case 5: case 6:
				NewSpiral_SA_Dialog sd3 = new NewSpiral_SA_Dialog(mNewMajor, mNewMinor);
				sd3.Exec();
				sd3.showAndWait().ifPresent(response -> {
						String pss = response;
						Common.println("mNewMinor: "+pss.toString());
						mNewPars = String.format("%d %s", mNewMinor, pss);
					});
				break;
			case 7:
				NewSpiral_Double_Dialog sd4 = new NewSpiral_Double_Dialog(mNewMajor, mNewMinor);
				sd4.Exec();
				sd4.showAndWait().ifPresent(response -> {
						String pss = response;
						Common.println("mNewPars: "+pss.toString());
						mNewPars = pss;
					});
				break;
			case 8:
				NewSpiral_Hexagon_Dialog sd5 = new NewSpiral_Hexagon_Dialog(mNewMajor, mNewMinor);
				sd5.Exec();
				sd5.showAndWait().ifPresent(response -> {
					String pss = response;
					Common.println("mNewPars: "+pss.toString());
					mNewPars = pss;
				});
				break;
			case 10:
				NewSpiral_Hexagonv_Dialog sd6 = new NewSpiral_Hexagonv_Dialog(mNewMajor, mNewMinor);
				sd6.Exec();
				sd6.showAndWait().ifPresent(response -> {
					String pss = response;
					Common.println("mNewPars: "+pss.toString());
					mNewPars = pss;
				});
				break;
			default:
				break;
			}
			if (mNewPars == null) {
				RedrawPoints();
				return;
			}
			break;
		case 12:
			switch (mNewMinor) {
			case 2011: case 2021: case 2031:
				NewCircle_6top_Dialog sd6 = new NewCircle_6top_Dialog(mNewMajor, mNewMinor);
				sd6.Exec();
				sd6.showAndWait().ifPresent(response -> {
					String pss = response;
					Common.println("mNewPars: "+pss.toString());
					mNewPars = pss;
				});
				break;
			case 2012:
				NewCircle_6middle_Dialog sd5 = new NewCircle_6middle_Dialog(mNewMajor, mNewMinor);
				sd5.Exec();
				sd5.showAndWait().ifPresent(response -> {
					String pss = response;
					Common.println("mNewPars: "+pss.toString());
					mNewPars = pss;
				});
				break;
			case 2681: case 2682:
				NewCircle_ratio_Dialog sd7 = new NewCircle_ratio_Dialog(mNewMajor, mNewMinor);
				sd7.Exec();
				sd7.showAndWait().ifPresent(response -> {
					String pss = response;
					Common.println("mNewPars: "+pss.toString());
					mNewPars = pss;
				});
				break;
			default:
				NewCircle_Dialog sd2 = new NewCircle_Dialog(mNewMajor, mNewMinor);
				sd2.Exec();
				sd2.showAndWait().ifPresent(response -> {
					String pss = response;
					Common.println("mNewPars: "+pss.toString());
					mNewPars = pss;
				});
				break;
			}
			if (mNewPars == null) {
				RedrawPoints();
				return;
			}
			break;
		case 13:
			switch (mNewMinor) {
			case 3001: case 3002: case 3003:
				NewMultiGrid_Dialog sd4 = new NewMultiGrid_Dialog(mNewMajor, mNewMinor);
				sd4.Exec();
				sd4.showAndWait().ifPresent(response -> {
					String pss = response;
					Common.println("mNewPars: "+pss.toString());
					mNewPars = pss;

					// For 3003 the last character of the answer is a flag, not a parameter. It is
					// stripped off, and "Y" turns the choice into 3004. The answer must not be
					// empty.
					if (mNewMinor == 3003) {
						int lp = mNewPars.length();
						String lc = mNewPars.substring(lp-1);
						mNewPars = mNewPars.substring(0, lp-1);
						if (lc.equals("Y")) mNewMinor = 3004;
					}
				});
				break;
			default:
				NewSubst_Dialog.mNofSubstTypes = Subst.GetNofSubstTypes(mNewMinor);
				NewSubst_Dialog.mNofIterations = mSubstNofIterations;
				NewSubst_Dialog sd5 = new NewSubst_Dialog(mNewMajor, mNewMinor);
				sd5.Exec();
				sd5.showAndWait().ifPresent(response -> {
					String pss = response;
					Common.println("mNewPars: "+pss.toString());
					mNewPars = pss;
				});
				break;
			}
			if (mNewPars == null) {
				RedrawPoints();
				return;
			}
			switch (mNewMinor) {
			case 3001: case 3002: case 3003: case 3004:
				break;
			default:
			//It's Subst dialog
				String[] as = mNewPars.split(" ");
				mSubstNofIterations = Integer.parseInt(as[0]);
				UpdateSubstButton();
				break;
			}
			Subst.Reset();
			break;
		case 14:
			switch (mNewMinor) {
			case 521: case 522: case 523:
			case 526: case 527:
				// Only these minors take extra parameters. Other minors of major 14 go on with
				// mNewPars still null.
				NewAnyLimit_Dialog sd4 = new NewAnyLimit_Dialog(mNewMajor, mNewMinor);
				sd4.Exec();
				sd4.showAndWait().ifPresent(response -> {
					String pss = response;
					Common.println("mNewPars: "+pss.toString());
					mNewPars = pss;
				});
				if (mNewPars == null) {
					RedrawPoints();
					return;
				}
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		String shs = String.format("%d %d", mNewMajor, mNewMinor);
		if (mNewPars != null) shs = shs + " " + mNewPars;
		ShowStatus("New tessellation: "+shs);
		Command.AddLog(Command.sFileNew, shs);

		TsConfig lTsConfig = new TsConfig(mNewMajor, mNewMinor, mNewPars);
		if (!lTsConfig.IsValid()) {
			RedrawPoints();
			ShowStatusError("Invalid tessellation", lTsConfig.GetValidText());
			return;
		}
		// Building the config can change the minor for major 11 to 9 or 11. mNewMinor is copied
		// back so it matches mTsConfig.
		if (mNewMajor == 11) {
		    if (lTsConfig.mMinor == 9) mNewMinor = 9;
		    else if (lTsConfig.mMinor == 11) mNewMinor = 11;
		}
		mTsConfig = lTsConfig;

		// A new tessellation drops the background list and colour scheme left from the previous
		// one.
		mMultiBkgr = null;
		mColorScheme = null;

		ShowTitle(null);
	
		ResetState();
	    
	    ResetZoom();
		ChangeZoom();
		
		ExecZoom();
		
		mTsConfigBup = new TsConfigBup();

		ConfigBupAdd();
		mbZoomBup = true;

		// With no file set, the next automatic save opens the Save As dialog.
		mSaveFile = null;
		
		mUseHbPoints = null;
	
		return;
	}
	
	/**
	 * Inverse of real2screen: real = (screen - offset) / zoom, so mCurZoom must not be zero. With
	 * offset (100,50) and zoom 2, screen (120,90) maps to real (10,20).
	 */
	private Point2D screen2real(Point2D in) {
		double x = (in.getX()-mCurOffset.getX())/mCurZoom;
		double y = (in.getY()-mCurOffset.getY())/mCurZoom;
		return new Point2D(x,y);
	}
	
	/**
	 * Maps a real coordinate to the screen as offset + real * zoom. With offset (100,50) and zoom
	 * 2, real (10,20) becomes (120,90).
	 */
	private Point2D real2screen(Point2D in) {
		double x = mCurOffset.getX() + (in.getX()*mCurZoom);
		double y = mCurOffset.getY() + (in.getY()*mCurZoom);
		return new Point2D(x,y);
	}
	
	/**
	 * Indices 0 and 1 hold x values and take the x offset; 2 and 3 hold y values and take the y
	 * offset. The input needs at least four elements.
	 */
	private double[] real2screen(double[] xymm) {
		double[] xys = new double[4];
		xys[0] = mCurOffset.getX() + (xymm[0]*mCurZoom);
		xys[1] = mCurOffset.getX() + (xymm[1]*mCurZoom);
		xys[2] = mCurOffset.getY() + (xymm[2]*mCurZoom);
		xys[3] = mCurOffset.getY() + (xymm[3]*mCurZoom);
		return xys;
	}
	
	private double mSvgScale = 1.0;
	/**
	 * The view box follows the size rule: 480 mm * 3.54 is about 1699, rounded to 1700.
	 */
	private int mSvgWidthMM = 480;
	private int mSvgHeightMM = 480;
	private int mSvgWidthVB = 1700;		// in mm * 3.54
	private int mSvgHeightVB = 1700;
	
	private void WriteSvg(PrintStream dos, Properties props) {
		String s = "<?xml version=\"1.0\" standalone=\"no\"?>\n";
		dos.print(s);
		s = "<!-- SVG File created by Tessellator -->\n";
		dos.print(s);
		s = "<!DOCTYPE svg PUBLIC \"-//W3C//DTD SVG 1.1//EN\"\n";
		dos.print(s);
		s = "\"http://www.w3.org/Graphics/SVG/1.1/DTD/svg11.dtd\">\n";
		dos.print(s);
				
		// Every property read here must be present and numeric, or parsing throws before the svg
		// element is written.
		String sp_scale   = (String)props.get("scale");
		mSvgScale = Double.parseDouble(sp_scale);
		String sp_size_mm = (String)props.get("size_mm");
		String sp_size_vb = (String)props.get("size_vb");
		String my_width  = (String)props.get("width");
		String my_height = (String)props.get("height");
		
		// State 2 writes tiles sized only by a pixel view box, and also sets the output size and
		// area type. Other states write an outline with a physical size in mm.
		if (mSvgState == SVG_STATE_TILES) {
			Intercept_prepare();
			s = String.format("<svg viewBox=\"0 0 %s %s\"\n", 
									my_width, my_height);
			mOutputWidth = Integer.parseInt(my_width);
			mOutputHeight = Integer.parseInt(my_height);
			String in_area = (String)props.get("in_area");
			mSvgType = Integer.parseInt(in_area);
		} else {
			s = String.format("<svg width=\"%smm\" height=\"%smm\" viewBox=\"0 0 %s %s\"\n", 
					sp_size_mm, sp_size_mm, sp_size_vb, sp_size_vb);
		}
		dos.print(s);
		s = "xmlns=\"http://www.w3.org/2000/svg\" version=\"1.1\">\n";
		dos.print(s);
		if (mSvgState == SVG_STATE_TILES) {
			s = "<title>SVG Tiles from Tessellator</title>\n";
		} else {
			s = "<title>SVG Outline from Tessellator</title>\n";
		}
		dos.print(s);
		s = "<g>\n";
		dos.print(s);

		// While mSvgDos is set, ProcessPoints writes into the SVG stream. It is cleared again
		// before the closing tags are written.
		mSvgDos = dos;
		ProcessPoints();
		if (mSvgState == SVG_STATE_TILES) {
			Intercept_undouble();
			Intercept_export();
		}
		mSvgDos = null;
	
		s = "</g>\n";
		dos.print(s);
		s = "</svg>\n";
		dos.print(s);
				
		return;
	}

	private long mRandomSeed = 1234;
	
	private void ExecGrid(int radius, int nx, int ny) {
		mPoints = new Vector<PointPair>();
		
		Common.println(String.format("mImageHeight: %d ", mImageHeight));
		// A fixed seed gives the same displacements on every run.
		Random myRandom = new Random(mRandomSeed);
		
		// Only interior lattice positions are used, so the border rows and columns stay empty.
		// With width 960 and nx 4, x is 240, 480 and 720. With nx or ny below 2, no points are
		// made.
		int s = 1;
		for (int i=s;i<=ny-s;++i) {
			// Multiplying before dividing keeps integer rounding to a single step.
			int y = i*mImageHeight/ny;

			for (int j=s;j<=nx-s;++j) {
				
				double angle = myRandom.nextDouble();
				angle *= 2.0*Math.PI;
				double dx = radius*Math.cos(angle);
				double dy = radius*Math.sin(angle);
				
				int x = j*mImageWidth/nx;
			
				Point2D pg = new Point2D(x, y);
				// The second point lies at distance radius from the grid point, in a random
				// direction.
				Point2D pn = new Point2D(x+dx, y+dy);
				mPoints.add(new PointPair(pg, pn));
			}
			Common.println(String.format("y: %d ", y));
		}
	
		RedrawPoints();
		return;
	}

	private void AddCanvasPoints() {
	
		{	// remove previous
			// The old canvas and its handlers are discarded; the new one is sized to the fit area
			// and gets fresh handlers.
			mStackPane.getChildren().remove(mCanvasPt);

			// create canvas
			mCanvasPt = new Canvas(fitWidth,fitHeight);
			mGcPt = mCanvasPt.getGraphicsContext2D();
			mStackPane.getChildren().add(mCanvasPt);

			mGcPt.setLineWidth(3);
		}
		

		mCanvasPt.addEventHandler(MouseEvent.MOUSE_PRESSED, 
				new EventHandler<MouseEvent>() {
					@Override
					public void handle(MouseEvent me) {
						double x = me.getX(); double y = me.getY();
						Common.println(String.format("MOUSE_CLICKED"));
						Common.println(String.format("x: %8.1f  y: %8.1f", x,y));
						Point2D rc = screen2real(new Point2D(x,y));
						Common.println(String.format("xt: %8.1f  yt: %8.1f", rc.getX(),rc.getY()));
						if (mbPan) {
							switch (mPanState) {
							case PANS_NONE:
								mPointP1 = rc;
								mPanState = PANS_BUSY;
								mPanTime = Gen.GetMilliSecs();
								ShowStatus(20,
										String.format("Pan: (%s)", GetPointString(mPointP1)));
								break;
							}
						} else {
							// State 1 picks a point or corner; states 3 and 4 mean one is
							// selected, and the next click moves it there.
							switch (mPointsState) {
							case PS_BUSY:
								mPointP1 = rc;
								if (mFrameState==FRAME_OUTLINE) {
									// A click near an existing point selects it; only a click away
									// from all points tries to insert one.
									mIpPointP1 = CheckNearPoint(mPointP1);
									if (mIpPointP1==null) {
										MyIntPair cmip = mTsConfig.CheckInsertPoint(mPointP1);
										if (cmip==null) {
											ShowStatus(5,
													String.format("Error: Can not add point on this edge.")); 
										} else {
											ShowStatus(20,
													String.format("Add point [%d,%d]: (%s)",cmip.i,cmip.j, GetPointString(mPointP1))); 
											DrawPoint(mPointP1,Color.BLACK);
											Point2D pps = mPointP1;
											mTsConfig.ExecInsertPoint(cmip, pps, mPointType);
											ConfigBupAdd();
											RedrawPoints();
										}
									} else {
										MyPointX spt = GetTsPoint(mIpPointP1.i,mIpPointP1.j);
										switch (spt.t) {
										case 1: ShowStatus("Warning: Switch to mode for editing corners.");		break;
										case 4: ShowStatus("Warning: Mid-point can not be edited.");		break;
										case 2:
										case 3: {
											// Control deletes, Shift toggles the point type, a
											// plain click selects. The click's own modifiers count:
											// the scene misses a key release made while a dialog
											// (e.g. after Ctrl+N or Ctrl+B) had the focus.
											if (me.isControlDown()) {
												DeletePoint(mIpPointP1);
												RedrawPoints();
											} else if (me.isShiftDown()) {
												ToggleTypeOfPoint(mIpPointP1);
												RedrawPoints();
											} else {
												mPointsState=PS_SELECT_1;	
												mPointSelected = spt.p;
												DrawSelectedPoint(mPointSelected);
												ShowStatus(20,
														String.format("Selected point [%d,%d] : (%s)",
																mIpPointP1.i,mIpPointP1.j,GetPointString(spt.p)));
											}
										} break;
										case 5: {
											mPointsState=PS_SELECT_1;	
											mPointSelected = spt.p;
											DrawSelectedPoint(mPointSelected);
											ShowStatus(20,
													String.format("Selected point [%d,%d] : (%s)",
															mIpPointP1.i,mIpPointP1.j,GetPointString(spt.p)));
										} break;
										}
									}
								} 
								else
								{ // selecting corner
									mIpPointP1 = CheckNearCorner(mPointP1);
									if (mIpPointP1==null) {
										// not close to a corner.
									} else {
										mPointsState=PS_SELECT_2;	
										mPointSelected = mTsConfig.GetCornerSelected(mIpPointP1);
										DrawSelectedPoint(mPointSelected);
										ShowStatus(20,
												String.format("Selected corner [%d] : (%s)",
														mIpPointP1.i,GetPointString(mTsConfig.maCorners[mIpPointP1.i])));
									}
								}
								break;
							case PS_SELECT_1:
							case PS_SELECT_2: {
								Point2D pps = rc;
								if (mFrameState==FRAME_OUTLINE) {
									ShowStatus(20,
											String.format("Moved point to: (%s)", GetPointString(rc)));
									mTsConfig.UpdatePoint(mIpPointP1,pps);
								} else {
									ShowStatus(20,
											String.format("Moved corner to: (%s)", GetPointString(rc)));
									mTsConfig.UpdateCorner(mIpPointP1,pps);									
								}
								// The backup is taken after the update so it holds the moved
								// position.
								ConfigBupAdd();
								mPointsState=PS_BUSY;
								mPointSelected=null;
								RedrawPoints(); 
							} break;
							}
						}
					}
				});
		mCanvasPt.addEventHandler(MouseEvent.MOUSE_DRAGGED, 
				new EventHandler<MouseEvent>() {
					@Override
					public void handle(MouseEvent me) {
						double x = me.getX(); double y = me.getY();
						Common.println(String.format("MOUSE_DRAGGED"));
						Common.println(String.format("x: %8.1f  y: %8.1f PANSTATE %d", x,y, mPanState));
						Point2D rc = screen2real(new Point2D(x,y));
						Common.println(String.format("xt: %8.1f  yt: %8.1f", rc.getX(),rc.getY()));
						if (mbPan) {
							switch (mPanState) {
							case PANS_BUSY:
								long tNow = Gen.GetMilliSecs();
								// Apply a pan step at most once every 40 ms; drag events in
								// between are dropped and their motion is picked up by the next
								// accepted step.
								if ((tNow-mPanTime)>40) {
									mPointP2 = rc;
									ShowStatus(20,
											String.format("Pan: -> (%s)", GetPointString(mPointP2)));
									Point2D d1 = mPointP2.subtract(mPointP1);
									// The real-space delta is scaled by the zoom before it is
									// added to the offset, e.g. a 10-unit move at zoom 2.0 shifts
									// the offset by 20.
									d1 = d1.multiply(mCurZoom);
									Common.println(String.format("dx: %8.1f  dy: %8.1f", d1.getX(),d1.getY()));
									mCurOffset = mCurOffset.add(d1);
									Common.println(String.format("PANS_DRAG: %8.1f  y: %8.1f" , mCurOffset.getX() , mCurOffset.getY() ));

									// Re-map the cursor under the offset just changed, rather than
									// reusing rc, so the next drag step measures its delta from
									// where the cursor now lands.
									mPointP1 = screen2real(new Point2D(x,y));
									ExecZoom();
									mPanTime = Gen.GetMilliSecs();
								}
								break;
							}
						}
					}
				});
		mCanvasPt.addEventHandler(MouseEvent.MOUSE_RELEASED, 
				new EventHandler<MouseEvent>() {
					@Override
					public void handle(MouseEvent me) {
						double x = me.getX(); double y = me.getY();
						Common.println(String.format("MOUSE_RELEASED"));
						Common.println(String.format("x: %8.1f  y: %8.1f", x,y));
						Point2D rc = screen2real(new Point2D(x,y));
						Common.println(String.format("xt: %8.1f  yt: %8.1f", rc.getX(),rc.getY()));
						if (mbPan) {
							switch (mPanState) {
							case PANS_BUSY:
								// One backup per pan gesture, taken on release, not one per drag
								// step.
								ConfigBupAdd();
								mPanState=PANS_NONE;
								break;
							}
						}
					}
				});
	}

	private static double POINT_HALF = 3;
	private static final double POINT_RECT = 7;

	private boolean LoadFirstImage() {
		try {
			String filename = ""+mInputFirstName;
			// Loaded from the classpath; a missing resource makes getResource return null, which
			// the catch turns into false.
			mInputImage = new Image(getClass().getResource(filename).toString());

			mImageWidth  = (int)mInputImage.getWidth();
			mImageHeight = (int)mInputImage.getHeight();

			ivBase.setImage(mInputImage);

			ivBase.setPreserveRatio(true);
			ivBase.setFitWidth(fitWidth);
			ivBase.setFitHeight(fitHeight);
			ivBase.setViewport(new Rectangle2D(0,0, fitWidth, fitHeight));

			Common.println(String.format("Image w: %d  h: %d", mImageWidth,mImageHeight));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	private boolean LoadImage() {
		Image newImage = null;
		int newWidth = 0;
		int newHeight = 0;
		try (FileInputStream fis = new FileInputStream(mInputName)) {
			newImage = new Image(fis);
			// A null pixel reader means the image could not be decoded; for a GIF this is reported
			// as a likely animation.
			if (newImage.getPixelReader()==null ) {
				if (mInputName.endsWith("gif")) {
					MyUtil.ShowAlert("Load Image", "Image may not be GIF animation!");
					return false;
				} else {
					MyUtil.ShowAlert("Load Image", "Image not loaded successfully!");
					return false;					
				}
			}

			newWidth  = (int)newImage.getWidth();
			newHeight = (int)newImage.getHeight();
			if(newWidth==0 || newHeight==0 ) {
        		MyUtil.ShowAlert("Load Image", "Image not loaded successfully.");
        		return false;	
        	}

			ivBase.setImage(newImage);

			ivBase.setPreserveRatio(true);
			ivBase.setFitWidth(fitWidth);
			ivBase.setFitHeight(fitHeight);
			ivBase.setViewport(new Rectangle2D(0,0, fitWidth, fitHeight));

			Common.println(String.format("Image w: %d  h: %d", newWidth,newHeight));

	        ShowStatus("Info: Loaded image: "+mInputName);
		} catch (IOException e) {
			e.printStackTrace();
			ShowStatus("Error: Can not load image: "+mInputName);
			return false;
		}
		// Fields are assigned only after every check passes, so a failed load keeps the previous
		// image and size.
		mInputImage  = newImage;
		mImageWidth  = newWidth;
		mImageHeight = newHeight;
		return true;
	}

	private void UpdateRecentFiles(String sFilename) {
		mRecentFiles.AddFile(sFilename);
		UpdateRecentFileItems();		
	}

	public void UpdateRecentFileItems() {

		mRecentFiles.mObMenu.getItems().clear();
		int n = mRecentFiles.size(); 
		// At most 20 recent files are listed.
		n = Math.min(n,20);
		for (int i=0; i<n; i++) {
			String s = mRecentFiles.Give(i);
			MenuItem mi = new MenuItem(s);
			mi.setOnAction(
					new EventHandler<ActionEvent>() {
						@Override
						public void handle(ActionEvent t) {
							// mbReturn is a field because the dialog lambda cannot assign a local.
							// "-1" cancels, "1" saves first and cancels if that fails, "0" opens
							// without saving.
							if (mTsConfigBup!=null) {
								mbReturn=false;
								int sv = mTsConfigBup.IsSaved();
								if (sv!=0) {
									DialogAskSave das = new DialogAskSave();
									das.Exec();		
									das.showAndWait().ifPresent(response -> {
										String pss = response;
										switch (pss) {
										case "-1": mbReturn=true; break;
										case "1": {
											if (!ExecSaveAuto()) mbReturn=true;
										} break;
										case "0": break;
										}
									});
								}
								if (mbReturn) return;
							}
							
							File file = new File(s);
							OpenFile(file);
						}
					}
					);
			mRecentFiles.mObMenu.getItems().add(mi);
		}
	}

	private boolean SaveConfig(File file) {
		return SaveConfig(file, true);
	}
	/**
	 * Returns false when the file can't be written; the alert has then been shown.
	 */
	private boolean SaveConfig(File file, boolean bShow) {
		try {
			FileOutputStream fos = new FileOutputStream(file);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			PrintStream dos = new PrintStream(bos, false, StandardCharsets.UTF_8);
			String sp;
			sp = String.format("version %d # TISSELLATOR\n",VERSION);	
			dos.print(sp);
			mTsConfig.SaveData(dos);
			// A multi-background list is written instead of the single background, never both.
			if (mMultiBkgr!=null) {
				int mof = mMultiBkgr.size();
				sp = String.format("multibackground %d\n",mof);	
				dos.print(sp);
				for (int m=0; m<mof; m++) {
					sp = String.format("%s\n",mMultiBkgr.get(m));	
					dos.print(sp);
				}
			} else {
				if (mInputName!=null) {
					sp = String.format("background %s\n",mInputName);	
					dos.print(sp);
				}
			}	
			if (mColorScheme!=null) {
				sp = String.format("colorscheme %s\n",
						mColorScheme.ToString());	
				dos.print(sp);
			}
			// Only majors 13 and 14 carry a color cycle scheme.
			switch (mTsConfig.mMajor) {
			case 13:
			case 14: sp = String.format("colorcyclescheme %s\n",
					mTsConfig.mTessellation.mColorCycleScheme.ToString());	
			dos.print(sp);
			default: break;
			}
			sp = String.format("zoom %s %s %s\n",
					MyUtil.Double2String(mCurZoom), MyUtil.Double2String(mCurOffset.getX()), MyUtil.Double2String(mCurOffset.getY()));
			dos.print(sp);
			// Settings are appended only when logging is enabled.
			if (mSettingsLogging>0) {
				Settings.Save2Tis(dos);
			}
			dos.flush();
			dos.close();
			if (bShow) ShowTitle(file.getName());
			return true;
		} catch (FileNotFoundException e1) {
			String fn = file.getAbsolutePath();
			String sh = "Saving project";
			String sm = "Can't save project to:"+fn;
			MyUtil.ShowAlert(sm, sh);
			Common.println(String.format("ERROR: %s",sm));
			e1.printStackTrace();
			return false;
		}		
	}
	
	private int ReadConfig(File file) {
		Subst.Reset();
		int rv=0;			
		String fn = file.getAbsolutePath();
		try {
			FileInputStream fis = new FileInputStream(file);
			BufferedInputStream bis = new BufferedInputStream(fis);
			BufferedReader r = new BufferedReader(new InputStreamReader(bis, StandardCharsets.UTF_8));
			String line;
			// An empty file leaves rv at 0, so the header check is skipped and LoadData decides.
			if ((line = r.readLine()) != null) {
				if (print_points) Common.println(line);

				String sp = "version ";
				if (line.length()<sp.length()) {
					rv=-100;
				} else {
					String sv = line.substring(0,sp.length()); 
					if (!sv.equals(sp)) {
						rv=-110;
					} else {
						// The header must be exactly four space-separated tokens: "version", an
						// integer, "#", "TISSELLATOR". A non-numeric version throws and ends up as
						// -3.
						String[] as = line.split(" ");
						if (as.length!=4) {
							rv=-120;
						} else {
							Integer.parseInt(as[1]);
							if (!as[2].equals("#")) {
								rv=-130;
							}
							if (!as[3].equals("TISSELLATOR")) {
								rv=-140;
							}
						}
					}
				}
			}
			// Parse into a local config and adopt it only after every check passes, so a failed
			// read leaves the current tessellation untouched.
			TsConfig lTsConfig = new TsConfig();
			if (rv==0) {
				if (lTsConfig.LoadData(r)!=0) {
					rv=-3;
				}
			}

			if (rv== 0) {
				boolean ok = true;
				if (!Common.mRegistration.mRegistered) {    				
					ok = NewMinorDialog.CheckConfiguration(lTsConfig.mMajor, lTsConfig.mMinor);  			
					if (!ok) {
						ShowStatusInfo("Sorry", 					
								"This tessellation opens only after being registered.");
						rv=-1;
					}
				}
				if (ok) {
					if (!lTsConfig.IsValid()) {
						ShowStatusError("Invalid spiral",
								lTsConfig.GetValidText());
						ok=false;
						rv = -2;
					}
				}
				if (ok) {    				
					mTsConfig = lTsConfig;
					mCurZoom   = mTsConfig.mCurZoom;
					mCurOffset = mTsConfig.mCurOffset;
					mMultiBkgr = null;
					if (mTsConfig.mBackground!=null) {
						mInputName   = mTsConfig.mBackground;
						LoadImage();
					}
					// A multi-background list overrides a single background; its first entry is
					// shown and the cycle restarts at 0.
					if (mTsConfig.mMultiBkgr!=null) {
						mMultiBkgr =  mTsConfig.mMultiBkgr;
						mInputName   = mMultiBkgr.get(0);
						mMultiCycle = 0;
						LoadImage();
					}
					{
						// A file without a color scheme clears the current one rather than keeping
						// it.
						mColorScheme = null;
						if (mTsConfig.mColorScheme!=null) 
							mColorScheme = mTsConfig.mColorScheme;
					}

					switch (mTsConfig.mRepeat) {
					case 'P': {
						mSubstNofIterations = mTsConfig.mSubst.mNofIterations;
						UpdateSubstButton();
					} break;
					default: break;

					}
				}			
			}
			// Reached only on success; an exception skips the close.
			fis.close();

		} catch (Exception ex) {
			ex.printStackTrace();
			rv = -3;
		}

		// Header errors (-100 to -140) and load failures (-3) get this generic message; -1 and -2
		// have already shown their own.
		if (rv<=-3) {
			String sh = "Reading project";
			String sm = "Can't read project from: "+fn;
			ShowStatusError(sh, sm);
			Common.println(String.format("ERROR: %s",sm));					
		}
		return rv;
	}

	private void UpdateSubstButton() {
		ChangeTextImageButton(mBtSubst,
				"subst_move.png",
				""+mSubstNofIterations,300,32);
		
	}

	/**
	 * Snapshot the current state after each edit; bShow is false so the window title keeps the
	 * project name.
	 */
	private void ConfigBupAdd() {
		// No project is open yet.
		if (mTsConfigBup == null) {
			return;
		}
		File f = mTsConfigBup.AddFile();
		SaveConfig(f, false);
	}

	/**
	 * Returns -1 when there is nothing to restore, otherwise the ReadConfig result.
	 */
	private int ConfigBupRestore() {
		int rv = -1;
		if (mTsConfigBup == null) {
			return rv;
		}
		File f = mTsConfigBup.RestoreFile();
		if (f != null) {
			rv = ReadConfig(f);
		}
		return rv;
	}

	/**
	 * Returns -1 when there is nothing to redo, otherwise the ReadConfig result.
	 */
	private int ConfigBupRedo() {
		int rv = -1;
		if (mTsConfigBup == null) {
			return rv;
		}
		File f = mTsConfigBup.RedoFile();
		if (f != null) {
			rv = ReadConfig(f);
		}
		return rv;
	}
    /**
     * Draws a cross of half size POINT_HALF, clipped to the canvas [0, fitWidth] x [0, fitHeight],
     * so the arms are cut near the edges.
     */
    private void
      DrawPoint(Point2D p1, Color color)
    {
      p1 = real2screen(p1);
      double x = p1.getX();
      double y = p1.getY();

      double x1 = Math.max(0., x-POINT_HALF);
      double x2 = Math.min(fitWidth, x+POINT_HALF);

      double y1 = Math.max(0., y-POINT_HALF);
      double y2 = Math.min(fitHeight, y+POINT_HALF);

      mGcPt.setStroke(color);
      mGcPt.strokeLine(x1, y, x2, y);
      mGcPt.strokeLine(x, y1, x, y2);
    }

    private void
      DrawLine(Point2D p1, Point2D p2, Color color)
    {
      p1 = real2screen(p1);
      p2 = real2screen(p2);

      mGcPt.setStroke(color);
      mGcPt.strokeLine(p1.getX(), p1.getY(), p2.getX(), p2.getY());
    }


    private void
      DrawSelectedPoint(Point2D p1)
    {
      p1 = real2screen(p1);
      double x = p1.getX();
      double y = p1.getY();

      double x1 = Math.max(0., x-POINT_RECT);
      double x2 = Math.min(fitWidth, x+POINT_RECT);

      double y1 = Math.max(0., y-POINT_RECT);
      double y2 = Math.min(fitHeight, y+POINT_RECT);

      mGcPt.setLineWidth(5);
      mGcPt.setStroke(Color.WHITE);
      for (int d=1; d<=2; d++)
      {
        mGcPt.strokeLine(x1, y1, x2, y1);
        mGcPt.strokeLine(x2, y1, x2, y2);
        mGcPt.strokeLine(x2, y2, x1, y2);
        mGcPt.strokeLine(x1, y2, x1, y1);
        double e = 3;
        x1+=e; x2-=e; y1+=e; y2-=e;
        mGcPt.setStroke(Color.BLACK);
      }
    }

    private int mSvgPointCount = 0;

    /**
     * Must be called before each new point list so that the five-per-line wrapping starts fresh.
     */
    private void SvgAddPointInit()
    {
      mSvgPointCount = 0;
    }

    /**
     * Writes "x,y" in scaled screen units, separated by spaces, with a newline after every fifth
     * pair.
     */
    private void SvgAddPoint(Point2D pt)
    {
      pt = real2screen(pt);
      pt = pt.multiply(mSvgScale);
      mSvgDos.print(String.format("%s,%s",
          MyUtil.Double2String(pt.getX()),
          MyUtil.Double2String(pt.getY())));
      if (++mSvgPointCount >= 5)
      {
        SvgAddPointInit();
        mSvgDos.print("\n");
      }
      else
      {
        mSvgDos.print(" ");
      }
    }

    private void SvgAddCorner(int ix, Point2D pp)
    {
      pp = real2screen(pp);
      pp = pp.multiply(mSvgScale);
      String s = String.format("<!-- Corner[%d] %s,%s -->\n",
        ix,
        MyUtil.Double2String(pp.getX()),
        MyUtil.Double2String(pp.getY()));
      mSvgDos.print(s);
    }


    /**
     * Type codes 1 to 5 map to the configured colours, and any other code falls back to black.
     */
    private Color
    GetPointColor(MyPointX p)
    {
      Color c = Color.BLACK;

      switch(p.t)
      {
      case MyPointX.TYPE_CORNER: c = mColorCorner; break;
      case MyPointX.TYPE_LINEAR: c = mColorLinear; break;
      case MyPointX.TYPE_CUBIC: c = mColorCubic; break;
      case MyPointX.TYPE_MIDSYM: c = mColorMidSym; break;
      case MyPointX.TYPE_MIDMIR: c = mColorMidMir; break;
      default: break;
      }
      return c;
    }

    // Check If any point is near, to decide if this area should be moved of selected.
    private double POINT_THRESHOLD = 5.;

    /**
     * Returns the nearest shown point as (side, index), or null when points are hidden, there is
     * no config, or nothing lies within the threshold. The threshold shrinks to each hit's
     * distance, so the closest point wins and an equal distance keeps the earlier one.
     */
    private MyIntPair
      CheckNearPoint(Point2D p)
    {
      MyIntPair ip = null;

      // The pick radius is divided by the zoom and clamped to [1, mRadius_point]. With radius 5:
      // zoom 2 gives 2.5, zoom 10 gives 0.5 and is raised to 1, and zoom 0.5 gives 10 and is cut
      // to 5.
      double threshold = mRadius_point / mCurZoom;
      threshold = Math.max(1., threshold);
      threshold = Math.min(mRadius_point, threshold);

      if (mbShowPoints && mTsConfig != null)
      {
        // Config major 13 numbers its sides per frame, so the search goes through the frame-aware
        // variant.
        if (mTsConfig.mMajor == 13)
        {
          return CheckNearPointSubst(p, threshold);
        }
        for (int i=0; i < mTsConfig.mNos; i++)
        {
          MyPointX p2 = null;
          // GetTsPoint returns null past the last point of a side, which ends this loop.
          for (int j=0; (p2=GetTsPoint(i, j)) != null; j++)
          {
            Point2D p2p = p2.p;
            double thr = p2p.distance(p);
            if (thr < threshold)
            {
              ip = new MyIntPair(i, j);
              threshold = thr;
              Common.println(String.format("CheckNearPoint ( %d, %d )", ip.i, ip.j));
            }
          }
        }
      }
      return ip;
    }

    public MyIntPair
      CheckNearPointSubst(Point2D p, double threshold)
    {
      MyIntPair ip = null;
      // si is a running side index across all frames and must match the side numbering GetTsPoint
      // uses.
      int si = 0;
      for (int f=0; f<mTsConfig.mNoFrames; f++)
      {
        int nSides = mTsConfig.mSubst.maFrames[f].maSides.length;

        int fix = mTsConfig.mSubst.GetMiddleTile(f);
        // Frames without a middle tile are not searched, but their sides are still counted so that
        // later si values stay aligned.
        if (fix < 0)
        {
          si += nSides;
          continue;
        }

        for (int i=0; i<nSides; i++, si++)
        {
          MyPointX p2 = null;
          for (int j=0; (p2=GetTsPoint(si, j)) != null; j++)
          {
            Point2D p2p = p2.p;
            double thr = p2p.distance(p);
            if (thr < threshold)
            {
              ip = new MyIntPair(si, j);
              threshold = thr;
              Common.println(String.format("CheckNearPointSubst ( %d, %d )", ip.i, ip.j));
            }
          }
        }
      }
      return ip;
    }

    private double POINT_THRESHOLD_CORNER = 25.;

    private MyIntPair
      CheckNearCorner(Point2D p)
    {
      double threshold = mRadius_corner / mCurZoom;
      threshold = Math.max(1., threshold);
      threshold = Math.min(mRadius_corner, threshold);

      MyIntPair ip = null;

      // In the frame modes (13, 14) the returned i is a flat corner index over all frames in
      // order, with j always 0. In the default mode it indexes maCorners.
      if (mbShowPoints && mTsConfig != null)
      {
        switch(mTsConfig.mMajor)
        {
        case 13:
          int si = 0;
          for (int f=0; f<mTsConfig.mNoFrames; f++)
          {
            Prototile pr = mTsConfig.mTessellation.maPrototiles[f];
            MyMatrix mm = mTsConfig.mTessellation.GetFrameMatrix(f);
            // A frame with no matrix is skipped, but its corners are still counted in si.
            if (mm != null)
            {
              for (int j=0; j<pr.mNofCorners; j++)
              {
                Point2D pc = pr.maCorners[j];
                pc = mm.postMul(pc);
                double thr = pc.distance(p);
                if (thr < threshold)
                {
                  ip = new MyIntPair(si, 0);
                  threshold = thr;
                }
                si++;
              }
            }
            else
              si += pr.mNofCorners;
          }
          break;
        case 14:
          si = 0;
          for (int f=0; f<mTsConfig.mNoFrames; f++)
          {
            Prototile pr = mTsConfig.mTessellation.maPrototiles[f];
            MyMatrix mm = mTsConfig.mTessellation.GetFrameMatrix(f);
            for (int j=0; j<pr.mNofCorners; j++)
            {
              Point2D pc = pr.maCorners[j];
              pc = mm.postMul(pc);
              double thr = pc.distance(p);
              if (thr < threshold)
              {
                ip = new MyIntPair(si, 0);
                threshold = thr;
              }
              si++;
            }
          }
          break;
        default:
          for (int i=0; i < mTsConfig.mNoc; i++)
          {
            Point2D pc = mTsConfig.maCorners[i];
            double thr = pc.distance(p);
            if (thr < threshold)
            {
              ip = new MyIntPair(i, 0);
              threshold = thr;
            }
          }
        break;
        }
      }
      return ip;
    }

    private void
      ToggleTypeOfPoint(MyIntPair mip)
    {
      // Each edit is applied first and then ConfigBupAdd is called, so the snapshot it makes
      // includes the change.
      mTsConfig.ToggleTypeOfPoint(mip);
      ConfigBupAdd();
    }

    private void
      DeletePoint(MyIntPair mip)
    {
      mTsConfig.RemovePoint(mip);
      ConfigBupAdd();
    }

    private void
      JoinPoint(MyIntPair mip)
    {
      mTsConfig.JoinPoint(mip, mRadius_point);
      ConfigBupAdd();
    }

    private MyPointX
      GetTsPoint(int side, int j)
    {
      MyPointX p = mTsConfig.GetPoint(side, j);
      if (p != null)
      {
        // Compute matrix
        MyMatrix mm = new MyMatrix(); // Unity

        switch(mTsConfig.mMajor)
        {
        case 13:
        case 14:
        {
          int f = mTsConfig.mTessellation.GetFrameIndex(side);
          mm = mTsConfig.mTessellation.GetFrameMatrix(f);
          break;
        }
        default:
          break;
        }
        Point2D p1p = mm.postMul(p.p);
        p = new MyPointX(p.t, p1p);
      }

      return p;
    }


    private boolean
      ComputeInBox(int w, int h, Point2D pt)
    {
      if (pt.getX() < 0.) return false;
      if (pt.getY() < 0.) return false;
      if (pt.getX() > w) return false;
      if (pt.getY() > h) return false;
      return true;
    }

    /**
     * Walks the lattice from mCurOffset in all four step directions and records the largest step
     * count that still lands inside the w x h box. Because the result is the maximum of both
     * directions, a symmetric loop from -i to i covers the view.
     */
    private MyIntPair
      ComputeXyRanges(int w, int h, Point2D delta_h, Point2D delta_v)
    {
      MyIntPair sizes = new MyIntPair();
      double wh = Math.sqrt(w*w+h*h);

      Point2D zdelta_h = delta_h.multiply(mCurZoom);
      double dx = Math.max(Math.abs(zdelta_h.getX()), Math.abs(zdelta_h.getY()));
      // The step count is bounded by the view diagonal over the largest component of the zoomed
      // step, plus 3 for margin. For 960x640 the diagonal is about 1153.8, and a step of (100,0)
      // at zoom 1 gives ceil(11.54)+3 = 15.
      int nx = (int) Math.ceil(wh/dx) + 3;

      Point2D zdelta_v = delta_v.multiply(mCurZoom);
      double dy = Math.max(Math.abs(zdelta_v.getX()), Math.abs(zdelta_v.getY()));
      int ny = (int) Math.ceil(wh/dy) + 3;

      int ix, iy;

      int ix_all_plus = 0;
      int ix_all_minus = 0;
      Point2D pt_yy = mCurOffset;

      for (iy = 0; iy <= ny; iy++)
      {
        Point2D pt_x = pt_yy;
        for (ix = 0; ix <= nx; ix++)
        {
          if (ComputeInBox(w, h, pt_x))
          {
            ix_all_plus = Math.max(ix_all_plus, ix);
          }
          pt_x = pt_x.add(zdelta_h); // For positive one
        }
        pt_x = pt_yy;
        for (ix = 0; ix <= nx; ix++)
        {
          if (ComputeInBox(w, h, pt_x))
          {
            ix_all_minus = Math.max(ix_all_minus, ix);
          }
          pt_x = pt_x.subtract(zdelta_h); // For negative one
        }
        pt_yy = pt_yy.add(zdelta_v);
      }

      // Second pass repeats the horizontal scan on rows below the offset.
      pt_yy = mCurOffset;

      for (iy = 0; iy <= ny; iy++)
      {
        Point2D pt_x = pt_yy;
        for (ix = 0; ix <= nx; ix++)
        {
          if (ComputeInBox(w, h, pt_x))
          {
            ix_all_plus = Math.max(ix_all_plus, ix);
          }
          pt_x = pt_x.add(zdelta_h); // For positive one
        }
        pt_x = pt_yy;
        for (ix = 0; ix <= nx; ix++)
        {
          if (ComputeInBox(w, h, pt_x))
          {
            ix_all_minus = Math.max(ix_all_minus, ix);
          }
          pt_x = pt_x.subtract(zdelta_h); // For negative one
        }
        pt_yy = pt_yy.subtract(zdelta_v);
      }

      int iy_all_plus = 0;
      int iy_all_minus = 0;
      Point2D pt_xx = mCurOffset;

      for (ix = 0; ix <= nx; ix++)
      {
        Point2D pt_y = pt_xx;
        for (iy = 0; iy <= ny; iy++)
        {
          if (ComputeInBox(w, h, pt_y))
          {
            iy_all_plus = Math.max(iy_all_plus, iy);
          }
          pt_y = pt_y.add(zdelta_v);
        }

        pt_y = pt_xx;
        for (iy = 0; iy <= ny; iy++)
        {
          if (ComputeInBox(w, h, pt_y))
          {
            iy_all_minus = Math.max(iy_all_minus, iy);
          }
          pt_y = pt_y.subtract(zdelta_v);
        }

        pt_xx = pt_xx.add(zdelta_h);
      }


      // Second pass repeats the vertical scan on columns to the left of the offset.
      pt_xx = mCurOffset;

      for (ix = 0; ix <= nx; ix++)
      {
        Point2D pt_y = pt_xx;
        for (iy = 0; iy <= ny; iy++)
        {
          if (ComputeInBox(w, h, pt_y))
          {
            iy_all_plus = Math.max(iy_all_plus, iy);
          }
          pt_y = pt_y.add(zdelta_v); // For positive one
        }
        pt_y = pt_xx;
        for (iy = 0; iy <= ny; iy++)
        {
          if (ComputeInBox(w, h, pt_y))
          {
            iy_all_minus = Math.max(iy_all_minus, iy);
          }
          pt_y = pt_y.subtract(zdelta_v); // For negative one
        }
        pt_xx = pt_xx.subtract(zdelta_h);
      }

      sizes.i = Math.max(ix_all_minus, ix_all_plus);
      sizes.j = Math.max(iy_all_minus, iy_all_plus);

      return sizes;
    }

    /**
     * Gives a colour class in 0..2 from (ix - iy) mod 3, with the +3 keeping the sum non-negative
     * before %. For example, ix=4 and iy=2 give 1 + (3-2) = 2. A step of one in both ix and iy
     * keeps the class, and a step in ix alone changes it.
     */
    private int
      HexFillColor(int ix, int iy)
    {
      int xMod3 = MyUtil.PosMod(ix, 3);
      int yMod3 = MyUtil.PosMod(iy, 3);
      xMod3 = (xMod3 + (3-yMod3))%3;
      return xMod3;
    }

    private int
      MyMergeMaskedTransform(MyImage mtp, MyMatrix mm, Point2D target)
    {
      int rv;
      // Any mAntiAliasing above 0 selects the second merge variant. Zero or negative selects the
      // first.
      if (mAntiAliasing > 0)
      {
        rv = mTesselResult.MergeMaskedTransform2(mtp, mm, target);
      }
      else
      {
        rv = mTesselResult.MergeMaskedTransform(mtp, mm, target);
      }
      return rv;
    }


    // Three corners, zoomed and offset to screen coordinates
    private Vector<Point2D>
    GetHbCorners(int idx0, int idx1, int idx2)
    {
      Vector<Point2D> points = new Vector<Point2D>();
      Point2D p0 = mTsConfig.maCorners[idx0].multiply(mCurZoom).add(mCurOffset);
      Point2D p1 = mTsConfig.maCorners[idx1].multiply(mCurZoom).add(mCurOffset);
      Point2D p2 = mTsConfig.maCorners[idx2].multiply(mCurZoom).add(mCurOffset);
      points.add(p0);
      points.add(p1);
      points.add(p2);
      return points;
    }

    private Vector<Point2D>
    GetHbCorners7_multi()
    {
      Vector<Point2D> points = new Vector<Point2D>();
      Point2D p0 = mTsConfig.maCorners[0].multiply(mCurZoom).add(mCurOffset);

      Point2D d40 = mTsConfig.maCorners[4].subtract(mTsConfig.maCorners[0]);
      Point2D p1 = mTsConfig.maCorners[0].subtract(d40).subtract(d40);
      p1 = p1.multiply(mCurZoom).add(mCurOffset);

      Point2D d24 = mTsConfig.maCorners[2].subtract(mTsConfig.maCorners[4]);
      Point2D p2 = mTsConfig.maCorners[0].add(d24).add(d24);
      p2 = p2.multiply(mCurZoom).add(mCurOffset);

      points.add(p0);
      points.add(p1);
      points.add(p2);
      return points;
    }


    private Vector<Point2D>
    GetHbCorners21()
    {
      Vector<Point2D> points = new Vector<Point2D>();

      Point2D d23 = mTsConfig.maCorners[2].subtract(mTsConfig.maCorners[3]);
      Point2D p0 = mTsConfig.maCorners[1].add(d23);
      p0 = p0.multiply(mCurZoom).add(mCurOffset);

      Point2D p1 = mTsConfig.maCorners[3].multiply(mCurZoom).add(mCurOffset);
      Point2D p2 = mTsConfig.maCorners[0].multiply(mCurZoom).add(mCurOffset);

      points.add(p0);
      points.add(p1);
      points.add(p2);
      return points;
    }

    private Vector<Point2D>
    GetHbCorners21_multi()
    {
      Vector<Point2D> points = new Vector<Point2D>();
      Point2D p2 = mTsConfig.maCorners[0].multiply(mCurZoom).add(mCurOffset);

      Point2D d10 = mTsConfig.maCorners[1].subtract(mTsConfig.maCorners[0]);
      Point2D p0 = mTsConfig.maCorners[2].add(d10);
      p0 = p0.multiply(mCurZoom).add(mCurOffset);

      // p1 is p2 plus (p0 - p2) rotated by 60 degrees, so the three points form an equilateral
      // triangle. The rotation is done after zoom and offset, which is valid because the zoom is
      // uniform.
      Point2D dp02 = p0.subtract(p2);
      MyMatrix rot60 = MyMatrix.Rotate(Math.PI/3);
      Point2D rdp02 = rot60.postMul(dp02);
      Point2D p1 = p2.add(rdp02);

      points.add(p0);
      points.add(p1);
      points.add(p2);
      return points;
    }

    private Vector<Point2D>
    GetHbCorners21m()
    {
      Vector<Point2D> points = new Vector<Point2D>();

      Point2D d10 = mTsConfig.maCorners[1].subtract(mTsConfig.maCorners[0]);
      Point2D p0 = mTsConfig.maCorners[2].add(d10);
      p0 = p0.multiply(mCurZoom).add(mCurOffset);

      Point2D p1 = mTsConfig.maCorners[0].multiply(mCurZoom).add(mCurOffset);
      Point2D p2 = mTsConfig.maCorners[3].multiply(mCurZoom).add(mCurOffset);

      points.add(p0);
      points.add(p1);
      points.add(p2);
      return points;
    }

    private Vector<Point2D>
    GetHbCorners21m_multi()
    {
      Vector<Point2D> points = new Vector<Point2D>();
      Point2D p2 = mTsConfig.maCorners[3].multiply(mCurZoom).add(mCurOffset);

      Point2D d23 = mTsConfig.maCorners[2].subtract(mTsConfig.maCorners[3]);
      Point2D p0 = mTsConfig.maCorners[1].add(d23);
      p0 = p0.multiply(mCurZoom).add(mCurOffset);

      Point2D dp02 = p0.subtract(p2);
      MyMatrix rot60 = MyMatrix.Rotate(Math.PI/3);
      Point2D rdp02 = rot60.postMul(dp02);
      Point2D p1 = p2.add(rdp02);

      points.add(p0);
      points.add(p1);
      points.add(p2);
      return points;
    }


    private Vector<Point2D>
    GetHbCorners29()
    {
      Vector<Point2D> points = new Vector<Point2D>();

      Point2D p0 = mTsConfig.maCorners[0].multiply(mCurZoom).add(mCurOffset);

      Point2D d10 = mTsConfig.maCorners[1].subtract(mTsConfig.maCorners[0]);
      Point2D p1 = mTsConfig.maCorners[2].add(d10).multiply(mCurZoom).add(mCurOffset);
      Point2D p2 = mTsConfig.maCorners[3].multiply(mCurZoom).add(mCurOffset);

      points.add(p0);
      points.add(p1);
      points.add(p2);
      return points;
    }

    private Vector<Point2D>
    GetHbCorners29_multi()
    {
      Vector<Point2D> points = new Vector<Point2D>();

      Point2D d10 = mTsConfig.maCorners[1].subtract(mTsConfig.maCorners[0]);
      Point2D d23 = mTsConfig.maCorners[2].subtract(mTsConfig.maCorners[3]);
      Point2D d = d10.add(d23);

      Point2D p0 = mTsConfig.maCorners[0].multiply(mCurZoom).add(mCurOffset);
      Point2D p1 = mTsConfig.maCorners[0].add(d).add(d).multiply(mCurZoom).add(mCurOffset);
      Point2D p2 = mTsConfig.maCorners[3].add(d).multiply(mCurZoom).add(mCurOffset);

      points.add(p1);
      points.add(p0);
      points.add(p2);
      return points;
    }


    private Vector<Point2D>
    GetHbCorners31()
    {
      Vector<Point2D> points = new Vector<Point2D>();
      Point2D p0 = mTsConfig.maCorners[0].multiply(mCurZoom).add(mCurOffset);
      Point2D d10 = mTsConfig.maCorners[1].subtract(mTsConfig.maCorners[0]);
      Point2D p1 = mTsConfig.maCorners[1].add(d10);
      p1 = p1.multiply(mCurZoom).add(mCurOffset);
      Point2D d30 = mTsConfig.maCorners[3].subtract(mTsConfig.maCorners[0]);
      Point2D p2 = mTsConfig.maCorners[3].add(d30);
      p2 = p2.multiply(mCurZoom).add(mCurOffset);
      points.add(p0);
      points.add(p1);
      points.add(p2);
      return points;
    }


    // Also stores the zoomed corner 0 -> 1 step in mTmpHbTargetExtra
    private Vector<Point2D>
    GetHbCorners33()
    {
      Vector<Point2D> points = new Vector<Point2D>();
      Point2D p0 = mTsConfig.maCorners[1].multiply(mCurZoom).add(mCurOffset);
      Point2D p1 = mTsConfig.maCorners[3].multiply(mCurZoom).add(mCurOffset);

      // p2 is corner 2 mirrored through corner 0: c0 + (c0 - c2).
      Point2D d02 = mTsConfig.maCorners[0].subtract(mTsConfig.maCorners[2]);
      Point2D p2 = mTsConfig.maCorners[0].add(d02);
      p2 = p2.multiply(mCurZoom).add(mCurOffset);

      points.add(p0);
      points.add(p1);
      points.add(p2);
      Point2D d10 = mTsConfig.maCorners[1].subtract(mTsConfig.maCorners[0]);
      // This is a displacement rather than a position, so it is zoomed but not offset.
      mTmpHbTargetExtra = d10.multiply(mCurZoom);
      return points;
    }

	private Vector<Point2D> GetHbCorners39() {
		Vector<Point2D> points = new Vector<Point2D>();

		// Model corners map to the screen by scaling with mCurZoom first, then adding mCurOffset.
		Point2D p0 = mTsConfig.maCorners[1].multiply(mCurZoom).add(mCurOffset);
		Point2D p1 = mTsConfig.maCorners[2].multiply(mCurZoom).add(mCurOffset);

		Point2D pm = mTsConfig.maCorners[1].add(mTsConfig.maCorners[2]).multiply(0.5);

		Point2D d0m = mTsConfig.maCorners[0].subtract(pm);
		// p2 = 3*c0 - 2*pm. E.g. c1 (0,0), c2 (2,0), c0 (1,1) give pm (1,0) and p2 (1,3).
		Point2D p2  = mTsConfig.maCorners[0].add(d0m).add(d0m);
		p2 = p2.multiply(mCurZoom).add(mCurOffset);

		points.add(p0);
		points.add(p1);
		points.add(p2);

		Point2D d20 = mTsConfig.maCorners[2].subtract(mTsConfig.maCorners[0]);
		// Only scaled, not offset, because this is a displacement, not a position. GetHbCorners71
		// and GetHbCorners88_multi overwrite the same field.
		mTmpHbTargetExtra = d20.multiply(mCurZoom);

		return points;		
	}

	private Vector<Point2D> GetHbCorners55() {
		Vector<Point2D> points = new Vector<Point2D>();

		Point2D p0 = mTsConfig.maCorners[0].multiply(mCurZoom).add(mCurOffset);

		Point2D d20 = mTsConfig.maCorners[2].subtract(mTsConfig.maCorners[0]);
		// p1 and p2 mirror corner 0 through corners 2 and 3: 2*c2 - c0 and 2*c3 - c0.
		Point2D p1  = mTsConfig.maCorners[2].add(d20);
		p1 = p1.multiply(mCurZoom).add(mCurOffset);

		Point2D d30 = mTsConfig.maCorners[3].subtract(mTsConfig.maCorners[0]);
		Point2D p2  = mTsConfig.maCorners[3].add(d30);
		p2 = p2.multiply(mCurZoom).add(mCurOffset);


		points.add(p0);
		points.add(p1);
		points.add(p2);

		return points;		
	}

	private Vector<Point2D> GetHbCorners71() {
		Vector<Point2D> points = new Vector<Point2D>();

		Point2D p0 = mTsConfig.maCorners[1].multiply(mCurZoom).add(mCurOffset);

		// p1 is corner 1 mirrored through corner 3: 2*c3 - c1. p2 likewise mirrors corner 1
		// through corner 0.
		Point2D d31 = mTsConfig.maCorners[3].subtract(mTsConfig.maCorners[1]);
		Point2D p1  = mTsConfig.maCorners[3].add(d31);
		p1 = p1.multiply(mCurZoom).add(mCurOffset);

		Point2D d01 = mTsConfig.maCorners[0].subtract(mTsConfig.maCorners[1]);
		Point2D p2  = mTsConfig.maCorners[0].add(d01);
		p2 = p2.multiply(mCurZoom).add(mCurOffset);
		
		
		points.add(p0);
		points.add(p1);
		points.add(p2);
		
		Point2D d30 = mTsConfig.maCorners[3].subtract(mTsConfig.maCorners[0]);
		mTmpHbTargetExtra = d30.multiply(mCurZoom); 

		return points;		
	}

	
	
	/**
	 * True when the list is null, has two or fewer entries, or holds at most two distinct strings.
	 * With three or more entries, the entry at index 0 must not be null.
	 */
	private boolean HbHas2colors() {
		if (mMultiBkgr==null) return true;
		int ns = mMultiBkgr.size();
		if (ns <= 2) return true;
		
		String s1 = mMultiBkgr.get(0);
		String s2 = null;
		String s3 = null;
		int    n  = 1;
		
		int k = 1;
		for ( ; k < ns; k++) {
			s2 = mMultiBkgr.get(k);
			if (s1.equals(s2) == false) {
				n++;
				break;
			}
		}
		
		// Only one color? 2 is always OK
		if (n == 1) return true;
		
		// Resume at k, the index of s2; that entry equals s2 and is skipped, so this loop only
		// looks for a value differing from both. E.g. a,a,b,a,c finds c and returns false; a,b,a,b
		// returns true.
		for ( ; k < ns; k++) {
			s3 = mMultiBkgr.get(k);
			if (s1.equals(s3) == false && s2.equals(s3) == false) {
				n++;
				break;
			}
		}
		
		// No third distinct color found
		if (n <= 2) return true;
		
		return false;
	}
	
	private Vector<Point2D> GetHbCorners79_single() {
		Vector<Point2D> points = new Vector<Point2D>();

		Point2D d12 = mTsConfig.maCorners[1].add(mTsConfig.maCorners[2]);
		Point2D p0  = d12.multiply(0.5);  // center of 1+2
		p0 = p0.multiply(mCurZoom).add(mCurOffset);

		Point2D p1 = mTsConfig.maCorners[0].multiply(mCurZoom).add(mCurOffset);
		Point2D p2 = mTsConfig.maCorners[1].multiply(mCurZoom).add(mCurOffset);

		points.add(p0);
		points.add(p1);
		points.add(p2);

		Common.println(String.format("HB79 p0 x: %7.3f  y: %7.3f", p0.getX(), p0.getY()));
		Common.println(String.format("HB79 p1 x: %7.3f  y: %7.3f", p1.getX(), p1.getY()));
		Common.println(String.format("HB79 p2 x: %7.3f  y: %7.3f", p2.getX(), p2.getY()));
		
		return points;		
	}

	private Vector<Point2D> GetHbCorners79_multi() {
		Vector<Point2D> points = new Vector<Point2D>();
		
		Point2D p1 = mTsConfig.maCorners[1].multiply(mCurZoom).add(mCurOffset);

		Point2D d10 = mTsConfig.maCorners[1].subtract(mTsConfig.maCorners[0]);
		// Corner 1 mirrored through corner 0: 2*c0 - c1.
		Point2D p0  = mTsConfig.maCorners[0].subtract(d10);
		
		p0 = p0.multiply(mCurZoom).add(mCurOffset);
		
		Point2D p2 = mTsConfig.maCorners[2].multiply(mCurZoom).add(mCurOffset);

		points.add(p0);
		points.add(p1);
		points.add(p2);

		Common.println(String.format("HB79 p0 x: %7.3f  y: %7.3f", p0.getX(), p0.getY()));
		Common.println(String.format("HB79 p1 x: %7.3f  y: %7.3f", p1.getX(), p1.getY()));
		Common.println(String.format("HB79 p2 x: %7.3f  y: %7.3f", p2.getX(), p2.getY()));
		
		return points;		
	}
	
	private Vector<Point2D> GetHbCorners88_multi() {
		Vector<Point2D> points = new Vector<Point2D>();
		
		Point2D p1 = mTsConfig.maCorners[1].multiply(mCurZoom).add(mCurOffset);

		Point2D d10 = mTsConfig.maCorners[1].subtract(mTsConfig.maCorners[0]);
		Point2D p0  = mTsConfig.maCorners[0].subtract(d10);
		
		p0 = p0.multiply(mCurZoom).add(mCurOffset);
		
		Point2D d21 = mTsConfig.maCorners[2].subtract(mTsConfig.maCorners[1]);
		// Corner 1 mirrored through corner 2: 2*c2 - c1.
		Point2D p2  = mTsConfig.maCorners[2].add(d21);
		
		p2 = p2.multiply(mCurZoom).add(mCurOffset);

		points.add(p0);
		points.add(p1);
		points.add(p2);

		mTmpHbTargetExtra = d10.multiply(mCurZoom);
		
		// A new array on every call. The offsets are scaled but not shifted, and the third is
		// zero, matching corner 0 minus itself.
		mTmpHexagonOffset = new Point2D[3];
		mTmpHexagonOffset[0] = mTsConfig.maCorners[1].subtract(mTsConfig.maCorners[0]).multiply(mCurZoom);
		mTmpHexagonOffset[1] = mTsConfig.maCorners[2].subtract(mTsConfig.maCorners[0]).multiply(mCurZoom);
		mTmpHexagonOffset[2] = new Point2D(0,0);
		
		Common.println(String.format("HB88 p0 x: %7.3f  y: %7.3f", p0.getX(), p0.getY()));
		Common.println(String.format("HB88 p1 x: %7.3f  y: %7.3f", p1.getX(), p1.getY()));
		Common.println(String.format("HB88 p2 x: %7.3f  y: %7.3f", p2.getX(), p2.getY()));
		
		Common.println(String.format("HB88 Extra x: %7.3f  y: %7.3f", mTmpHbTargetExtra.getX(), mTmpHbTargetExtra.getY()));
		
		return points;		
	}

	
	

	/**
	 * Always draws on the canvas. The same point arrays also go to Intercept_polygon, but only
	 * while mSvgState is 2.
	 */
	private void my_fillPolygon(GraphicsContext gcPt, double[] xPoints, double[] yPoints, int nPoints) {
		gcPt.fillPolygon(xPoints, yPoints, nPoints);
		if (mSvgState == SVG_STATE_TILES) {
			Intercept_polygon(xPoints, yPoints, nPoints);
		}
	}

	Random myRandom_2 = new Random();
	int mRotTarget = 0;
	int mCountAdd6_no = 0;
	int mCountAdd6_yes = 0;

	static final double SPIRAL_CENTER_DST = 0.4;

	/**
	 * Renders the current configuration. When mSvgState is 1 it writes every frame as an SVG
	 * polygon plus the corners, then returns early. Otherwise it fills copies of frame 0's outline
	 * over an ix/iy grid, or calls a type-specific drawing routine, then draws outlines, crosses
	 * or frames, arrows and the selected point. Returns false only when multi-pattern output
	 * creates no patterns.
	 */
	private boolean ProcessPoints() {
		
		// Cleared first so a repeat type that does not set HB data leaves null rather than the
		// previous run's values.
		mTmpHbPoints = null;
		mTmpHbTarget = null;
		mTmpHbTargetExtra = null;
		
		int nPoints = 0;
		List<MyPointX>[] aPointsPerSide = null;
		
		// The point lists must be rebuilt before mPointsPerSide is read below.
		mTsConfig.MakeAllPointsLists();

		///////////////////////////////////////////////////////////////////////////
		/////  SVG 
		///////////////////////////////////////////////////////////////////////////
		
		if (mSvgState == SVG_STATE_OUTLINE) {
			SvgAddPointInit();
			for (int f = 0; f < mTsConfig.mNoFrames; f++) {
				
				Color c = mFillColors[f];
				String sclr = MyUtil.Color2Hex(c);
				String s = String.format("<polygon fill=\"#%s\" stroke=\"#000000\" stroke-width=\"1\" points = \"\n", sclr);
				mSvgDos.print(s);

				MyMatrix mm = new MyMatrix();
				// The identity matrix is used unless major 13 or 14 supplies a per-frame matrix.
				switch(mTsConfig.mMajor) {
				case 13:
					mm = mTsConfig.mTessellation.GetFrameMatrix(f);
					if (mm == null) {continue;}
					break;
				case 14:
					mm = mTsConfig.mTessellation.GetFrameMatrix(f);
					break;
				}

				aPointsPerSide = mTsConfig.maFrames[f].mPointsPerSide;
				
				for(int  i = 0; i <  mTsConfig.maFrames[f].mNoSides; i++) {
					int n = aPointsPerSide[i].size();
					// Each side's last point is left out of the SVG path. The outline is closed by
					// appending the first point of side 0 after the loop.
					for (int j = 0; j < n-1; j++) {
						MyPointX p = aPointsPerSide[i].get(j);
						Point2D pp = mm.postMul(p.p);
						SvgAddPoint(pp);
					}
					// A line break and a fresh point run go between sides, but not after the last
					// one.
					if (i < mTsConfig.maFrames[f].mNoSides - 1) {
						mSvgDos.print("\n");
						SvgAddPointInit();
					}
				}
				mSvgDos.print("\n");
				MyPointX p0 = aPointsPerSide[0].get(0);
				Point2D pp0 = mm.postMul(p0.p);
				SvgAddPoint(pp0);
				s = "\"\n";
				mSvgDos.print(s);
				s = "/>\n";
				mSvgDos.print(s);

			}
			SvgAddPointInit();
			for (int i = 0; i < mTsConfig.mNof; i++) {
				Point2D pp = mTsConfig.maCorners[i];
				SvgAddCorner(i, pp);
			}
			
			return true;
		}
		
		///////////////////////////////////////////////////////////////////////////
		/////  REGULAR
		///////////////////////////////////////////////////////////////////////////
		
		// collect points
		
			aPointsPerSide = mTsConfig.maFrames[0].mPointsPerSide;
			
			// Unlike the SVG path, the fill polygon keeps every point of every side, end points
			// included.
			for(int  i = 0; i <  mTsConfig.maFrames[0].mNoSides; i++) {
				nPoints += aPointsPerSide[i].size();
			}

			double[] xPoints = new double[nPoints];
			double[] yPoints = new double[nPoints];
			Point2D[] aPoints = new Point2D[nPoints];
			int pl = 0;
			
			for(int  i = 0; i <  mTsConfig.maFrames[0].mNoSides; i++) {
				int m = aPointsPerSide[i].size();
				for (int j = 0; j < m; j++) {
					MyPointX p = aPointsPerSide[i].get(j);
					xPoints[pl] =  p.p.getX();
					yPoints[pl] =  p.p.getY();
					aPoints[pl] = p.p;
					pl++;
				}
			}

			// A new TesselImage is built on every call with the current zoom and offset. Its
			// mTesselMatrices and mTesselPatterns are indexed by mTesselRepeat in the tile loop.
			mTesselImage = new TesselImage(mTsConfig);
			mTesselImage.CreateTransform(mCurZoom, mCurOffset);
			
			// Type 2 masks the tessellation image into patterns. Type 3 builds patterns from the
			// background list sized to the fit area. A count of 0 returns false before anything is
			// drawn.
			switch(mOutputType) {
			case TYPE_OUTPUT_TESSELLATION:
				mTesselImage.CreateMaskedImage(mTessellationImage);
				mTesselImage.CreatePatterns();
				break;
			case TYPE_OUTPUT_MULTI_TESSELLATION:
				mNofTI = mTesselImage.CreatePatterns(mMultiBkgr, fitWidth, fitHeight);
				if (mNofTI == 0) return false;
				break;
			}

			
			// Cleared for types 60, 70, 71, 80, 81 and 91, which draw through their own routines
			// instead of the tile grid.
			boolean bGrid = true;
			
			Paint paint = mFillColors[0];
			
			// Default tiling vectors run from corner 0 to 1 and from corner 1 to 2. Most cases
			// below override them.
			Point2D delta_h = mTsConfig.maCorners[1].subtract(mTsConfig.maCorners[0]);
			Point2D delta_v = mTsConfig.maCorners[2].subtract(mTsConfig.maCorners[1]);
			
			Point2D v_x_reverse = new Point2D(0,0);
			
			Point2D delta_h_odd = new Point2D(0,0);
			Point2D delta_v_odd = new Point2D(0,0);
			Point2D delta_hv_odd = new Point2D(0,0);
			Point2D delta_rot = new Point2D(0,0);
		
			Point2D[] delta_hs = null;
			Point2D[] delta_vs = null;
			
			Point2D delta_tr4_1 = null;
			Point2D delta_tr4_2 = null;
			Point2D delta_tr4_3 = null;
			
			Point2D delta_null = new Point2D(0,0);
			Point2D[] delta_xy = null;
									
			// Reset here so the grid storage falls back to delta_h and delta_v unless the repeat
			// case below sets both.
			mStorageDelta_h2 = null;
			mStorageDelta_v2 = null;
			
			switch (mTsConfig.mRepeat) {
			case 1:
				// Removes from delta_v its projection on delta_h, leaving delta_v perpendicular to
				// the rows. v_x_reverse keeps the removed part and is added back on odd rows.
				// Example: delta_h=(10,0) and delta_v=(3,4) give dip=30, dlen=100,
				// v_x_reverse=(3,0) and delta_v=(0,4). Corners 0 and 1 must differ, or dlen is 0.
				double dip = delta_v.dotProduct(delta_h);
				double dlen = delta_h.dotProduct(delta_h);
				v_x_reverse = delta_h.multiply(dip/dlen);
				delta_v = delta_v.subtract(v_x_reverse);
				break;
			case 3:
				// delta_h is the diagonal from corner 0 to 2, and delta_v is half the diagonal
				// from 1 to 3. v_x_reverse runs from corner 0 to the midpoint of corners 1 and 3
				// and is added on odd rows.
				delta_h = mTsConfig.maCorners[2].subtract(mTsConfig.maCorners[0]);
				delta_v = mTsConfig.maCorners[3].subtract(mTsConfig.maCorners[1]);
				delta_v = delta_v.multiply(0.5);
				Point2D mid = mTsConfig.maCorners[3].add(mTsConfig.maCorners[1]);
				mid = mid.multiply(0.5);
				v_x_reverse = mid.subtract(mTsConfig.maCorners[0]);
				break;
			case 5:
				ArrayList<Point2D> cl = new ArrayList<Point2D>();
				ArrayList<Point2D> ncl = null;
				cl.add(mTsConfig.maCorners[2]);
				
				ncl = MyUtil.UpdateCornerPoints(mTsConfig.maCorners[0], mTsConfig.maCorners[3], 
					mTsConfig.maCorners[1], mTsConfig.maCorners[2], cl);
				
				Point2D c2tr  = ncl.get(0);
				Point2D c2mir = MyUtil.GlideInverse(mTsConfig.maCorners[1],mTsConfig.maCorners[2],  c2tr);

				delta_h = c2mir.subtract(mTsConfig.maCorners[0]);
				delta_h = delta_h.multiply(0.5);
				Point2D d03 = mTsConfig.maCorners[0].subtract(mTsConfig.maCorners[3]);
				Point2D d12 = mTsConfig.maCorners[1].subtract(mTsConfig.maCorners[2]);
				delta_v =  d03.add(d12);
				delta_v = delta_v.multiply(0.5);

				// delta_xy[0] is zero. Indices 1..3 pair with mTesselMatrices[1..3] and are chosen
				// by ixv + 2*iyv in the tile loop.
				delta_xy = new Point2D[4]; 
				delta_xy[0] = new Point2D(0,0);
				delta_xy[1] = mTsConfig.maCorners[2].subtract(mTsConfig.maCorners[0]).subtract(delta_h);
				delta_xy[2] = mTsConfig.maCorners[1].subtract(mTsConfig.maCorners[0]).add(delta_v);
				delta_xy[3] = mTsConfig.maCorners[3].subtract(mTsConfig.maCorners[0]).add(delta_h).subtract(delta_v);
			
				break;
				
			case 6:
				Point2D d10 = mTsConfig.maCorners[1].subtract(mTsConfig.maCorners[0]);
				Point2D r10 = mTsConfig.maCorners[3].subtract(mTsConfig.maCorners[0]);
				Point2D d21 = mTsConfig.maCorners[2].subtract(mTsConfig.maCorners[1]);
				Point2D d32 = mTsConfig.maCorners[3].subtract(mTsConfig.maCorners[2]);
				Point2D mc0 = mTsConfig.maCorners[1].add(r10);
				Point2D c2_mirrored = MyUtil.PointMirror(mTsConfig.maCorners[0], mc0, mTsConfig.maCorners[2]);
				Point2D r21 = c2_mirrored.subtract(mTsConfig.maCorners[3]);					
				Point2D r32 = mTsConfig.maCorners[1].subtract(c2_mirrored);					

				// delta_hs and delta_vs are the single steps inside a 4x4 block. delta_h and
				// delta_v are the sums of their four steps, so they span one whole block; the tile
				// loop multiplies them by ix/4 and iy/4.
				delta_hs = new Point2D[4]; 
				delta_hs[0] = d10;	
				delta_hs[1] = d32.multiply(-1);	
				delta_hs[2] = d10;	
				delta_hs[3] = r21;	
				
				delta_h = d10.subtract(d32).add(d10).add(r21);

				delta_vs = new Point2D[4]; 
				delta_vs[0] = r10;	
				delta_vs[1] = d21;	
				delta_vs[2] = r10;	
				delta_vs[3] = r32.multiply(-1);	
				
				delta_v = r10.add(d21).add(r10).subtract(r32);

				delta_rot = mTsConfig.maCorners[2].subtract(mTsConfig.maCorners[0]);
				
				Point2D t20 = mTsConfig.maCorners[2].subtract(mTsConfig.maCorners[0]);
				Point2D t20c	= c2_mirrored.subtract(mTsConfig.maCorners[0]);
				mStorageDelta_h2 = t20.add(t20c);
				mStorageDelta_v2  = mTsConfig.maCorners[1].subtract(mTsConfig.maCorners[3]).multiply(2.0);
				break;
			case 15:
			case 16:
				// Only index 1 is filled and read; the loop adds delta_xy[1] on the shifted
				// parity.
				delta_xy = new Point2D[2]; 
				delta_xy[1] = delta_h.add(delta_v);
				break;
			case 17:
				d10 = mTsConfig.maCorners[1].subtract(mTsConfig.maCorners[0]);
				Point2D d23 = mTsConfig.maCorners[2].subtract(mTsConfig.maCorners[3]);
				delta_h = d10.add(d23);
				delta_h = delta_h.multiply(0.5);
				// delta_h averages the two opposite sides. delta_h_odd, delta_v_odd and
				// delta_hv_odd correct odd columns, rows or both back to the real corners.
				delta_h_odd = d10.subtract(delta_h);
				Point2D d30 = mTsConfig.maCorners[3].subtract(mTsConfig.maCorners[0]);
				d21 = mTsConfig.maCorners[2].subtract(mTsConfig.maCorners[1]);
				delta_v = d30.add(d21);
				delta_v = delta_v.multiply(0.5);
				delta_v_odd = d30.subtract(delta_v);
				delta_rot = mTsConfig.maCorners[2].subtract(mTsConfig.maCorners[0]);
				delta_hv_odd = delta_rot.subtract(delta_h).subtract(delta_v);
				break;
			case 18:
				//Rhs
				Point2D h1 = mTsConfig.maCorners[1].subtract(mTsConfig.maCorners[0]);
				Point2D h2 = mTsConfig.maCorners[1].subtract(mTsConfig.maCorners[2]);
				Point2D h3 = mTsConfig.maCorners[2].subtract(mTsConfig.maCorners[3]);
				Point2D h4 = mTsConfig.maCorners[0].subtract(mTsConfig.maCorners[3]);
				Point2D h5 = h1.add(h2).add(h3).add(h4);
				delta_h = h5.multiply(1/6.0);
				delta_v = h1.multiply(2.0);
				delta_xy = new Point2D[6]; 
				// delta_xy[r] is -r*delta_h for r<3 and (6-r)*delta_h for r>=3. Multiples for
				// r=0..5: 0, -1, -2, 3, 2, 1.
				for (int r = 0; r < 6; r++) {
					int rm = -r;
					if (r >= 3) {rm += 6;}
					delta_xy[r] = delta_h.multiply((double)rm);
				}
				
				mTmpHbPoints = GetHbCorners31();
				break;
			case 19:
				// Rhs
				h1 = mTsConfig.maCorners[1].subtract(mTsConfig.maCorners[3]);
				h2 = mTsConfig.maCorners[1].subtract(mTsConfig.maCorners[0]);
				h3 = mTsConfig.maCorners[2].subtract(mTsConfig.maCorners[0]);
				// delta_xy[r] = -r*delta_h, giving 0, -1 and -2 times delta_h.
				delta_h = h1.multiply(1/3.0);
				delta_v = h2.add(h3);
				delta_xy = new Point2D[3]; 
				for (int r = 0; r < 3; r++) {
					delta_xy[r] = delta_h.multiply((double)-r);
				}
				if (mOutputType == TYPE_OUTPUT_MULTI_TESSELLATION) {
					mTmpHbPoints = GetHbCorners33();
				} else {
					mTmpHbPoints = GetHbCorners(0,2,3);
				}
				break;
			case 21:
				delta_h = mTsConfig.maCorners[1].subtract(mTsConfig.maCorners[0]);
				delta_h = delta_h.multiply(0.5);
				delta_v = mTsConfig.maCorners[2].subtract(mTsConfig.maCorners[0]);
				delta_hv_odd = delta_h.add(delta_v);
				break;
			case 22:
			case 122:
				delta_h = mTsConfig.maCorners[1].subtract(mTsConfig.maCorners[0]);
				delta_h = delta_h.multiply(0.5);
				delta_v = mTsConfig.maCorners[2].subtract(mTsConfig.maCorners[0]);
				// The three offsets serve ixr 1, 2 and 3 in the tile loop: ixr 1 takes delta_h +
				// delta_v, ixr 2 takes delta_v and ixr 3 takes delta_h.
				delta_tr4_1 = delta_h.add(delta_v);
				delta_tr4_2 = delta_v;
				delta_tr4_3 = delta_h;
				
				mStorageDelta_h2  = mTsConfig.maCorners[1].subtract(mTsConfig.maCorners[0]);
				mStorageDelta_h2  = mStorageDelta_h2.add(delta_v);
				mStorageDelta_v2  = mTsConfig.maCorners[1].subtract(mTsConfig.maCorners[2]);

				
				if (mOutputType == TYPE_OUTPUT_MULTI_TESSELLATION) {
					if (HbHas2colors()) {
						mTmpHbPoints = GetHbCorners(1,2,0); // multicolor justfill
					} else {
						mTmpHbPoints = GetHbCorners79_multi(); // multicolor
					}
				} else {
					mTmpHbPoints = GetHbCorners79_single(); // singlecolor
				}
				break;
			case 23:
				//Rhs
				delta_h = mTsConfig.maCorners[1].subtract(mTsConfig.maCorners[2]);
				delta_h = delta_h.multiply(1/2.0);
				delta_v = mTsConfig.GetCornerMid(1,2).subtract(mTsConfig.maCorners[0]);
				// Both offsets are the same vector. Tiles with odd ix and odd iy get no extra
				// offset.
				delta_tr4_1 = delta_v;
				delta_tr4_2 = delta_v;
				break;
			case 24:
				//Rhs
				delta_h = mTsConfig.maCorners[1].subtract(mTsConfig.maCorners[2]);
				delta_h = delta_h.multiply(1/2.0);
				delta_v = mTsConfig.GetCornerMid(1,2).subtract(mTsConfig.maCorners[0]);
				
				// delta_xy is indexed by the column position ixr after the odd-row shift, not by
				// the rotation index.
				delta_xy = new Point2D[6]; 
				delta_xy[0] = delta_null;
				delta_xy[1] = delta_h.multiply(-1);
				delta_xy[2] = delta_h.add(delta_v);
				delta_xy[3] = delta_v;
				delta_xy[4] = delta_v.subtract(delta_h);
				delta_xy[5] = delta_h;
			
				mStorageDelta_h2  = mTsConfig.maCorners[1].subtract(mTsConfig.maCorners[2]);
				mStorageDelta_h2  = mStorageDelta_h2.add(mTsConfig.maCorners[0]).subtract(mTsConfig.maCorners[2]);
				mStorageDelta_v2  = mTsConfig.maCorners[0].subtract(mTsConfig.maCorners[2]);
				mStorageDelta_v2  =  mStorageDelta_v2.add(mTsConfig.maCorners[0]).subtract(mTsConfig.maCorners[1]);
				
				if (mOutputType == TYPE_OUTPUT_MULTI_TESSELLATION) {
					mTmpHbPoints = GetHbCorners88_multi(); // HB 24
					break;
				}
				mTmpHbPoints = GetHbCorners(0,1,2);
				break;
			case 25:
				//Rhs
				delta_h = mTsConfig.maCorners[1].subtract(mTsConfig.maCorners[2]);
				delta_h = delta_h.multiply(1/6.0);
				// dv is one row step and delta_v spans three of them.
				Point2D dv = mTsConfig.GetCornerMid(1,2).subtract(mTsConfig.maCorners[0]);
				delta_v = dv.multiply(3);
				
				delta_xy = new Point2D[6]; 
				delta_xy[0] = delta_null;
				delta_xy[1] = delta_h.multiply(-1);
				delta_xy[2] = delta_h.subtract(dv);
				delta_xy[3] = dv.multiply(-1);
				delta_xy[4] = dv.add(delta_h).multiply(-1);
				delta_xy[5] = delta_h;
			
				mStorageDelta_h2  = mTsConfig.maCorners[1].subtract(mTsConfig.maCorners[2]);
				mStorageDelta_v2  = mTsConfig.GetCornerMid(1,2).subtract(mTsConfig.maCorners[2]).add(delta_v);
				
				if (mOutputType == TYPE_OUTPUT_MULTI_TESSELLATION) {
					mTmpHbPoints = GetHbCorners39();
				} else {
					mTmpHbPoints = GetHbCorners(1,2,0);
				}
				break;
			case 31:
				//Rhs
				delta_h = mTsConfig.maCorners[1].subtract(mTsConfig.maCorners[0]);
				delta_h = delta_h.add(mTsConfig.maCorners[2].subtract(mTsConfig.maCorners[3]));
				delta_v = mTsConfig.maCorners[2].subtract(mTsConfig.maCorners[0]);

				// Uses corners 4 and 5, so the configuration must have at least six corners; the
				// same holds for types 32-41 and 54.
				Point2D h_2 = mTsConfig.maCorners[2].subtract(mTsConfig.maCorners[4]);
				mStorageDelta_h2  = mTsConfig.maCorners[2].subtract(mTsConfig.maCorners[0]).add(h_2);
				h_2 = mTsConfig.maCorners[1].subtract(mTsConfig.maCorners[3]);
				Point2D v_2 = mTsConfig.maCorners[5].subtract(mTsConfig.maCorners[3]);
				mStorageDelta_v2  = v_2.add(h_2);
				break;
				
			case 32:
				//Rhs
				delta_h = mTsConfig.maCorners[1].subtract(mTsConfig.maCorners[5]);
				Point2D h1_32 = mTsConfig.maCorners[3].subtract(mTsConfig.maCorners[0]);
				Point2D h2_32 = MyUtil.PointMirror(mTsConfig.maCorners[5], mTsConfig.maCorners[1], mTsConfig.maCorners[2]);
				Point2D h3_32 = mTsConfig.maCorners[1].subtract(h2_32);
				h3_32 = h3_32.add(h1_32);
				delta_v = h3_32.multiply(1/2.0);
				
				delta_xy = new Point2D[2]; 
				h1_32 = mTsConfig.maCorners[1].subtract(mTsConfig.maCorners[0]);
				delta_xy[1] = h3_32.add(h1_32).subtract(delta_v);
				break;
				
			case 33:
				//Rhs
				delta_h = mTsConfig.maCorners[0].subtract(mTsConfig.maCorners[4]);
				Point2D h1_33 = MyUtil.PointProject(mTsConfig.maCorners[3], mTsConfig.maCorners[1], mTsConfig.maCorners[5]);
				delta_v = h1_33.subtract(mTsConfig.maCorners[5]);
				
				delta_xy = new Point2D[2]; 
				Point2D h2_33 = mTsConfig.maCorners[2].subtract(mTsConfig.maCorners[4]);
				delta_xy[1] = h2_33.subtract(delta_v).subtract(delta_h).subtract(delta_h);
				break;
			case 34:
				//Rhs
				delta_h = mTsConfig.maCorners[2].subtract(mTsConfig.maCorners[0]);
				Point2D h1_34 = mTsConfig.maCorners[4].subtract(mTsConfig.maCorners[1]);
				Point2D h2_34 = mTsConfig.maCorners[5].subtract(mTsConfig.maCorners[0]);
				delta_v = h2_34.add(h1_34).multiply(1/2.0);
				
				delta_xy = new Point2D[2]; 
				Point2D h3_34 = mTsConfig.maCorners[4].subtract(mTsConfig.maCorners[0]);
				delta_xy[1] = h3_34.add(h2_34).subtract(delta_v);
				break;
			case 35:
				//Rhs
				delta_h = mTsConfig.maCorners[2].subtract(mTsConfig.maCorners[0]);
				Point2D h1_35 = mTsConfig.maCorners[5].subtract(mTsConfig.maCorners[0]);
				Point2D h2_35 = MyUtil.PointMirror(mTsConfig.maCorners[2],  mTsConfig.maCorners[0], mTsConfig.maCorners[5]); 
				Point2D h3_35 = mTsConfig.maCorners[0].subtract(h2_35);
				Point2D h10_35 = MyUtil.PointMirror(mTsConfig.maCorners[2], mTsConfig.maCorners[0], mTsConfig.maCorners[1]); 
				Point2D h11_35 = h10_35.subtract(mTsConfig.maCorners[0]);
				Point2D h6_35 = mTsConfig.maCorners[4].subtract(mTsConfig.maCorners[0]);
				Point2D h7_35 = h6_35.add(h3_35);
				Point2D h8_35 = h7_35.add(h11_35);
				Point2D d43_35 = mTsConfig.maCorners[4].subtract(mTsConfig.maCorners[3]);
				Point2D h9_35 = h8_35.add(h3_35).add(d43_35);
				Point2D h10_35B = h9_35.add(h1_35);
				Point2D d01_35 = mTsConfig.maCorners[0].subtract(mTsConfig.maCorners[1]);
				Point2D h11_35B =  h10_35B.add(d01_35);
				// dy already adds iy*delta_v. delta_xy[k] therefore subtracts k copies of delta_v
				// so that rows 1..3 land on h7_35, h8_35 and h10_35B.
				delta_v = h11_35B.multiply(1/4.0);
				
				delta_xy = new Point2D[4]; 
				delta_xy[1] = h7_35.subtract(delta_v).subtract(delta_h);
				delta_xy[2] = h8_35.subtract(delta_v).subtract(delta_v);
				delta_xy[3] = h10_35B.subtract(delta_v).subtract(delta_v).subtract(delta_v);
				break;
			case 36:
				//Rhs
				Point2D dir21_36 = mTsConfig.maCorners[2].subtract(mTsConfig.maCorners[1]);
				Point2D dir03_36 = mTsConfig.maCorners[0].subtract(mTsConfig.maCorners[3]);
				Point2D dir_d_36 = dir21_36.subtract(dir03_36);
				delta_h = dir_d_36.multiply(0.5);
				
				Point2D dir42_36 = mTsConfig.maCorners[4].subtract(mTsConfig.maCorners[2]);
				Point2D r42_36 = MyUtil.PointMirror(delta_null, dir_d_36,dir42_36);

				Point2D dir51_36 = mTsConfig.maCorners[5].subtract(mTsConfig.maCorners[1]);
				Point2D delta_vv_36 = dir51_36.subtract(r42_36);
				delta_v = delta_vv_36.multiply(0.5);
				
				Point2D h1_36 = mTsConfig.maCorners[1].subtract(mTsConfig.maCorners[0]);
				Point2D h2_36 = mTsConfig.maCorners[0].subtract(mTsConfig.maCorners[5]);
				Point2D h3_36 = MyUtil.PointMirror(delta_null, delta_v,h2_36);
				Point2D h4_36 = mTsConfig.maCorners[2].subtract(mTsConfig.maCorners[0]).add(h3_36);
				Point2D h5_36 = mTsConfig.maCorners[4].subtract(mTsConfig.maCorners[0]);
				
				delta_xy = new Point2D[4];
				delta_xy[1] = h1_36.add(delta_h);
				delta_xy[2] = h4_36.add(delta_v);
				delta_xy[3] = h5_36.subtract(delta_h).subtract(delta_v);
				break;
			case 37:
			case 39:
				// rotations by 120 and 240 degrees
				MyMatrix rot120 = MyMatrix.Rotate(2 * Math.PI / 3);
				MyMatrix rot240 = MyMatrix.Rotate(4 * Math.PI / 3);

				Point2D dir40 = mTsConfig.maCorners[4].subtract(mTsConfig.maCorners[0]);
				Point2D rot_1 = rot120.postMul(dir40);
				Point2D rot_2 = rot240.postMul(dir40);
				Point2D delta_h3 = dir40.subtract(rot_1);
				
				delta_h = delta_h3.multiply(1/3.0);
				delta_v = dir40.subtract(rot_2);

				delta_xy = new Point2D[3]; 

				delta_xy[1] = delta_h3.subtract(delta_h);
				delta_xy[2] = delta_h.add(delta_v);
			
				// With A = dir40 - rot_1 and B = dir40 - rot_2, the stored vectors end up as h2 =
				// 2A and v2 = 2B - A.
				mStorageDelta_h2 = dir40.subtract(rot_1);
				mStorageDelta_v2 = dir40.subtract(rot_2);
				delta_h3 =  mStorageDelta_v2.subtract(mStorageDelta_h2);
				mStorageDelta_v2 = mStorageDelta_v2.add(delta_h3);
				mStorageDelta_h2 = mStorageDelta_h2.add(mStorageDelta_h2);
				
				// Type 39 always uses the multi-color HB corners. Type 37 uses them only when
				// output type is not 2.
				if (mOutputType == TYPE_OUTPUT_TESSELLATION) {
					if (mTsConfig.mRepeat == 39) {
						mTmpHbPoints = GetHbCorners7_multi();
					} else {
						mTmpHbPoints = GetHbCorners(0,2,4); 
					}
				} else {
					mTmpHbPoints = GetHbCorners7_multi();
				}
				break;
				
			case 38:
				Point2D d20 = mTsConfig.maCorners[2].subtract(mTsConfig.maCorners[0]);
				Point2D d24 = mTsConfig.maCorners[2].subtract(mTsConfig.maCorners[4]);
				delta_h = d20.add(d24).multiply(0.5);
				delta_v = mTsConfig.maCorners[4].subtract(mTsConfig.maCorners[0]);
				
				delta_xy = new Point2D[2]; 
				delta_xy[1] = d20.subtract(delta_h);
			
				// With three motifs the vertical storage vector is built from corners 3, 2 and 1;
				// otherwise it is twice the vector from corner 0 to 4.
				if (mTsConfig.mNom == 3) {
					d10 = mTsConfig.maCorners[1].subtract(mTsConfig.maCorners[0]);
					Point2D d25 = mTsConfig.maCorners[2].subtract(mTsConfig.maCorners[5]);
					mStorageDelta_h2  = d10.add(d25);
					d30 = mTsConfig.maCorners[3].subtract(mTsConfig.maCorners[0]);
					d21 = mTsConfig.maCorners[2].subtract(mTsConfig.maCorners[1]);
					mStorageDelta_v2  = d30.add(d21);
				} else {
					d10 = mTsConfig.maCorners[1].subtract(mTsConfig.maCorners[0]);
					Point2D d25 = mTsConfig.maCorners[2].subtract(mTsConfig.maCorners[5]);
					mStorageDelta_h2  = d10.add(d25);
					Point2D d40 = mTsConfig.maCorners[4].subtract(mTsConfig.maCorners[0]);
					mStorageDelta_v2  = d40.add(d40);
				}
				
				mTmpHbPoints = GetHbCorners7_multi();
				break;
				
			case 40:
				h1 = mTsConfig.maCorners[2].subtract(mTsConfig.maCorners[0]);
				h2 = mTsConfig.maCorners[2].subtract(mTsConfig.maCorners[4]);
				h3 = h1.add(h2);
				delta_h = h3.multiply(1/2.0);
				delta_v = mTsConfig.maCorners[4].subtract(mTsConfig.maCorners[0]);
				
				delta_xy = new Point2D[2]; 
				delta_xy[1] = h1.subtract(delta_h);
				h_2 = mTsConfig.maCorners[2].subtract(mTsConfig.maCorners[4]);
				mStorageDelta_h2  = mTsConfig.maCorners[2].subtract(mTsConfig.maCorners[0]).add(h_2);
				h_2 = mTsConfig.maCorners[1].subtract(mTsConfig.maCorners[3]);
				v_2 = mTsConfig.maCorners[5].subtract(mTsConfig.maCorners[3]);
				mStorageDelta_v2  = v_2.add(h_2);
				break;
			
			case 41: // MIRROR
				delta_h = mTsConfig.maCorners[1].subtract(mTsConfig.maCorners[5]);
				Point2D delta_h2 = mTsConfig.maCorners[2].subtract(mTsConfig.maCorners[0]);
				h3 = delta_h.add(delta_h2);
				delta_h = h3.multiply(1/2.0);
				delta_v = mTsConfig.maCorners[4].subtract(mTsConfig.maCorners[0]);
				Point2D h4_41 = mTsConfig.maCorners[2].subtract(mTsConfig.maCorners[0]);
				Point2D h5_41 = mTsConfig.maCorners[3].subtract(mTsConfig.maCorners[0]);
				
				delta_xy = new Point2D[2]; 
				delta_xy[1] = h4_41.add(h5_41).subtract(delta_h);
				
				break;
				
			case 51:
				h1 = mTsConfig.maCorners[0].subtract(mTsConfig.maCorners[1]);
				h2 = mTsConfig.maCorners[0].subtract(mTsConfig.maCorners[2]);
				h3 = h1.add(h2);
				delta_h = h3.multiply(1/6.0);
				// rotation by -60 degrees
				MyMatrix m60 = MyMatrix.Rotate(-Math.PI / 3);
				delta_v = m60.postMul(h3);
				
				delta_xy = new Point2D[6]; 
				// delta_xy[r] = -r*delta_h for r = 0..5.
				for (int r = 0; r < 6; r++) {
					delta_xy[r] = delta_h.multiply((double)-r);
				}
				
				if (mOutputType == TYPE_OUTPUT_TESSELLATION) {
					mTmpHbPoints = GetHbCorners21(); // 21
				} else {
					mTmpHbPoints = GetHbCorners21_multi(); // 21 multi-render
				}
				break;
				
			case 52:
				delta_h =  mTsConfig.maCorners[1].subtract(mTsConfig.maCorners[0]);
				h1 = mTsConfig.maCorners[3].subtract(mTsConfig.maCorners[0]);
				h2 = mTsConfig.maCorners[4].subtract(mTsConfig.maCorners[0]);
				h3 = h1.add(h2);
				delta_v = h3.multiply(1/2.0);
				
				delta_xy = new Point2D[2]; 
				delta_xy[1] = delta_h.add(delta_v);
				break;
			case 53:
				delta_h = mTsConfig.maCorners[1].subtract(mTsConfig.maCorners[0]);
				h1 = MyUtil.PointMirror(mTsConfig.maCorners[0],mTsConfig.maCorners[1], mTsConfig.maCorners[2]);
				h2 = h1.subtract(mTsConfig.maCorners[1]);
				h3 = mTsConfig.maCorners[3].subtract(mTsConfig.maCorners[0]);
				h4 = h3.subtract(h2);
				delta_v = h4.multiply(1/2.0);
				
				delta_xy = new Point2D[4]; 
				delta_xy[1] = h3.subtract(h2).subtract(delta_v);
				delta_xy[2] = delta_xy[1].add(delta_h).subtract(delta_v);
				delta_xy[3] = delta_h.add(delta_v);
				break;
			case 54:
				h1 = mTsConfig.maCorners[2].subtract(mTsConfig.maCorners[0]);
				h2 = mTsConfig.maCorners[3].subtract(mTsConfig.maCorners[4]);
				h3 = mTsConfig.maCorners[0].subtract(mTsConfig.maCorners[4]);
				h4 = h1.add(h2).add(h3);
				delta_h = h4.multiply(1/2.0);
				Point2D h5_54 = mTsConfig.maCorners[3].subtract(mTsConfig.maCorners[0]);
				Point2D h6_54 = mTsConfig.maCorners[2].subtract(mTsConfig.maCorners[1]);
				Point2D h7_54 = mTsConfig.maCorners[0].subtract(mTsConfig.maCorners[1]);
				Point2D h8_54 = h5_54.add(h6_54).add(h7_54);
				delta_v = h8_54.multiply(1/2.0);
				
				delta_xy = new Point2D[4]; 
				delta_xy[1] = h1.subtract(delta_h);
				delta_xy[2] = h5_54.subtract(delta_v);
				Point2D h9_54 = mTsConfig.maCorners[4].subtract(mTsConfig.maCorners[0]).multiply(2.0);
				delta_xy[3] = h9_54.subtract(delta_v).add(delta_h);
				break;
			case 55:
			case 56:
				Point2D h1_56 = mTsConfig.maCorners[3].subtract(mTsConfig.maCorners[0]);
				delta_h = h1_56.multiply(1/2.0);
				// delta_h_odd spans the full distance from corner 0 to 3, which is twice delta_h.
				delta_h_odd = mTsConfig.maCorners[3].subtract(mTsConfig.maCorners[0]);
				Point2D h4_56 = mTsConfig.maCorners[1].subtract(mTsConfig.maCorners[0]);
				Point2D h5_56 = mTsConfig.maCorners[2].subtract(mTsConfig.maCorners[3]);
				delta_v = h4_56.add(h5_56);
				
				delta_xy = new Point2D[4]; 
				Point2D d1a = mTsConfig.maCorners[2].subtract(mTsConfig.maCorners[0]);
				Point2D d1b = mTsConfig.maCorners[1].subtract(mTsConfig.maCorners[0]);
				
				delta_xy[1] = delta_h.multiply(-1);
				// delta_xy[3] equals delta_xy[2] minus one more delta_h.
				delta_xy[2] = d1a.add(d1b).subtract(delta_h).subtract(delta_h);
				delta_xy[3] = d1a.add(d1b).subtract(delta_h).subtract(delta_h).subtract(delta_h);

				if (mOutputType == TYPE_OUTPUT_TESSELLATION) {
					mTmpHbPoints = GetHbCorners29(); // HB 29
				} else {
					mTmpHbPoints = GetHbCorners29_multi(); // HB 29  multi
				}
			
				break;
				
			case 60:
			case 70:
			case 71:
				// mStorageV and mUseStorageV are cleared only for types 60, 70 and 71. Types 80,
				// 81 and 91 keep their previous values.
				bGrid = false;
				mStorageV = null;
				mUseStorageV = null;
				break;
			case 80:
			case 81:
			case 91:
				bGrid = false;
				break;
			case 151:
				h1 = mTsConfig.maCorners[3].subtract(mTsConfig.maCorners[2]);
				h2 = mTsConfig.maCorners[3].subtract(mTsConfig.maCorners[1]);
				h3 = h1.add(h2);
				delta_h = h3.multiply(1/6.0);
				MyMatrix mm60 = MyMatrix.Rotate(-Math.PI / 3);
				delta_v = mm60.postMul(h3);
				d03 = mTsConfig.maCorners[0].subtract(mTsConfig.maCorners[3]);
				m60 = MyMatrix.Rotate(-Math.PI / 3);
				Point2D rd03 = m60.postMul(d03);
				Point2D c3 = mTsConfig.maCorners[3].add(rd03).subtract(mTsConfig.maCorners[0]);
				
				// delta_xy[3] = [1] + [2] and [5] = [3] + [2], so [5] = [1] + 2*[2]; [4] is
				// -4*delta_h.
				delta_xy = new Point2D[6];
				delta_xy[0] = new Point2D(0,0);
				delta_xy[1] = c3.subtract(delta_h);
				delta_xy[2] = delta_h.multiply(-2.0);
				delta_xy[3] = delta_xy[1].add(delta_xy[2]);
				delta_xy[4] = delta_h.multiply(-4.0);
				delta_xy[5] = delta_xy[3].add(delta_xy[2]);
				
				if (mOutputType == TYPE_OUTPUT_TESSELLATION) {
					mTmpHbPoints = GetHbCorners21m();
				} else {
					mTmpHbPoints = GetHbCorners21m_multi();
				}
				break;
			default:
				break;
			}
	
			// Manual range runs -N..N inclusive, so 8 tiles per side draw 17 per axis.
			int iy_max = mNofVerTiles;
			int iy_min = -iy_max;
	
			int ix_max = mNofHorTiles;
			int ix_min = -ix_max;
			
			// The auto range is ComputeXyRanges plus a margin of 9, capped at 100, and mirrored
			// around 0. Example: sizes.i=5 gives ix from -14 to 14. This needs mOutputType 0, 2 or
			// 3, because any other value leaves sizes null.
			if (mAutoTiles > 0) {
				MyIntPair sizes = null;
				switch(mOutputType) {
				case TYPE_OUTPUT_SCREEN:
					sizes = ComputeXyRanges(fitWidth, fitHeight, delta_h, delta_v);
					break;
				case TYPE_OUTPUT_TESSELLATION:
				case TYPE_OUTPUT_MULTI_TESSELLATION:
					sizes = ComputeXyRanges(mOutputWidth, mOutputHeight, delta_h, delta_v);
					break;
				default:
					break;
				}
				int ix_extra = 9;
				int ix_threshold = 100;
				ix_max = sizes.i + ix_extra;
				ix_max = Math.min(ix_max, ix_threshold);
				ix_min = -ix_max;
				iy_max = sizes.j + ix_extra;
				iy_max = Math.min(iy_max, ix_threshold);
				iy_min = -iy_max;
			}
			
			Common.println(String.format("Tessellation sizes hor: %d  ver: %d",ix_max, iy_max));

			// HB mode replaces the range with a small fixed window per repeat type and triangle
			// part. For types 24 and 55/56, parts not listed keep the range computed above.
			if (mHbRange == true) {
				// HB
				switch(mTsConfig.mRepeat) {
				case 10:
					iy_min = -1; iy_max  = 0;
					ix_min = -1; ix_max  = 0;
					break;
				case 11:
					iy_min = 0; iy_max  = 1;
					ix_min = -1; ix_max  = 0;
					break;
				case 18:
					iy_min = 0; iy_max  = 0;
					ix_min = -3; ix_max  = 2;
					switch(mHbTrianglePart) {
					case 1: // YEL
						ix_min = -9;
						ix_max  = 2;
						break;
					case 2: // BLU
						ix_min = -3;
						ix_max  = 8;
						break;
					case 3: // YEL
						ix_min = -4;
						ix_max  = 3;
						break;
					}
					break;
				case 22:
				case 122:
					iy_min = -2; iy_max  = 1;
					ix_min = -4; ix_max  = 3;
					break;
				case 24:
					switch(mHbTrianglePart) {
					case 1: // 2 4
						iy_min = -1; iy_max  = 0;
						ix_min = -1; ix_max  = 1;
						break;
					case 2:
						iy_min = -1; iy_max  = 0;
						ix_min = 1; ix_max  = 5;
						break;
					case 3:
						iy_min = -1; iy_max  = 1;
						ix_min = -1; ix_max  = 3;
						break;
					case 4: // 2 4
						iy_min = -1; iy_max  = 0;
						ix_min = 1; ix_max  = 4;
						break;
					case 5:
						iy_min = -1; iy_max  = 0;
						ix_min = 1; ix_max  = 3;
						break;
					}
					break;
				case 25:
					iy_min = 0; iy_max  = 0;
					ix_min = -4; ix_max  = 1;
					break;
				case 37:
				case 39:
					iy_min = 0; iy_max  = 0;
					ix_min = -1; ix_max  = 1;
					switch(mHbTrianglePart) {
					case 1: // YEL
						iy_min = -1; iy_max  = 0;
						ix_min = -2;
						ix_max  = 0;
						break;
					case 2: // RED
						ix_min = -1;
						ix_max  = 1;
						break;
					case 3: // YEL
						iy_min = -1; iy_max  = 0;
						ix_min = 0;
						ix_max  = 2;
						break;
					case 4: // BLU
						ix_min = -2;
						ix_max  = 0;
						break;
					case 5: // BLU
						ix_min = 0;
						ix_max  = 1;
						break;
					}
					break;
				case 51:
					iy_min = 0; iy_max  = 0;
					ix_min = 0; ix_max  = 5;
					break;
				case 55:
				case 56:
					switch(mHbTrianglePart) {
					case 1: // YELzigzag
						iy_min = -1; iy_max  = 0;
						ix_min = 0;
						ix_max  = 1;
						break;
					case 2: // RED
						iy_min = 0; iy_max  = 0;
						ix_min = 0;
						ix_max  = 0;
						break;
					case 3: // BLU zigzag
						iy_min = 0; iy_max  = 0;
						ix_min = -1;
						ix_max  = 0;
						break;
					case 4: // RED
						iy_min = 0; iy_max  = 0;
						ix_min = 0;
						ix_max  = 1;
						break;
					}
					break;
				default:
					// HB 
					iy_min = 0; iy_max  = 0;
					ix_min = 0; ix_max  = 5;
					break;
				}
			}
	
			// Fill state 0 sets min above max so neither loop runs and nothing is filled. State 1
			// keeps only tile (0,0). Other states keep the range.
			switch (mFillState) {
			case FS_NONE:
				ix_min = 1;
				iy_min = 1;
				ix_max = 0;
				iy_max = 0;
				break;
			case FS_SINGLE:
				ix_max = 0;
				ix_min = 0;
				iy_max = 0;
				iy_min = 0;
				break;
			}
			
			if (bGrid == true) {
				mStorageV = mTsConfig.GetGrid(mOutputType == TYPE_OUTPUT_TESSELLATION);
				
				mStorageDelta_h = delta_h;
				mStorageDelta_v = delta_v;
				
				// Case-specific storage vectors replace the tiling vectors. Every case that sets
				// mStorageDelta_h2 also sets mStorageDelta_v2, so the pair is swapped in together.
				if (mStorageDelta_h2 != null) {
					mStorageDelta_h = mStorageDelta_h2;
					mStorageDelta_v = mStorageDelta_v2;
				}
				
				Common.println(String.format("mStorageDelta_h x: %7.3f  y: %7.3f", 
						mStorageDelta_h.getX(),mStorageDelta_h.getY()));
				Common.println(String.format("mStorageDelta_v x: %7.3f  y: %7.3f", 
						mStorageDelta_v.getX(),mStorageDelta_v.getY()));
	
				int xmulti = 0;
				boolean bShowFill = true;
				double[] xPoints2 = new double[nPoints];
				double[] yPoints2 = new double[nPoints];
				Point2D[] aPoints2 = new Point2D[nPoints];

				for (int ix = ix_min; ix <= ix_max; ix++) {
					for (int iy = iy_min; iy <= iy_max; iy++) {
						
						// Reset on every tile so that values left by the previous tile never leak
						// into this tile's pattern index.
						mTesselRepeat = 0;
						xmulti = 0;
						int ixy = ix + iy;
						// The default paint is a checkerboard by the parity of ix + iy. Cases
						// below may replace it.
						paint = mFillColors[MyUtil.PosMod(ixy, 2)];
						
						// The base placement is ix*delta_h + iy*delta_v; cases add their
						// parity-dependent offsets on top.
						Point2D dx = delta_h.multiply(ix);
						Point2D dy = delta_v.multiply(iy);
						
						Point2D dtot = dy.add(dx);
						
						int ixr,iyr;
						Point2D dtr;
												
						switch (mTsConfig.mRepeat) {
						case 0:
							ixr = MyUtil.PosMod(ix, 2);
							iyr = MyUtil.PosMod(iy, 2);
							
							xmulti = ixr + 2*iyr;
							
							aPoints2 = MyUtil.PointsAdd(aPoints, nPoints, dtot);
							break;
						case 1:
						case 3:
							iyr = MyUtil.PosMod(iy, 2);
							if (iyr > 0) {
								mTesselRepeat = 1;
								dtot = dtot.add(v_x_reverse);
								Point2D top_right = dtot.add(delta_h);
								aPoints2 = mTesselImage.mTesselMatrices[1].postMul(aPoints);
								// Every rotated tile is anchored the same way. dtr = dtot -
								// M*aPoints[0] + aPoints[0], so the transformed first point lands
								// on aPoints[0] + dtot, the same spot an unrotated tile would
								// have. Example: aPoints[0]=(1,0), M*aPoints[0]=(-1,0) and
								// dtot=(5,0) give dtr=(7,0), so the first point ends at (6,0).
								dtr = top_right.subtract(aPoints2[0]).add(aPoints[0]);
								aPoints2 = MyUtil.PointsAdd(aPoints2, nPoints, dtr);
								
							} else {
								aPoints2 = MyUtil.PointsAdd(aPoints, nPoints, dtot);
								mTesselRepeat = 0;
							}
							
							ixr = MyUtil.PosMod(ix, 2);
							xmulti = 2*ixr;

							if (mTsConfig.mRepeat == 3) {
								paint = mFillColors[iyr];
							}
							break;
						case 4:
							int ixv = (ix < 0) ? -ix : ix;
							int iyv = (iy < 0) ? -iy : iy;
							if (iyv % 2 == 1) {
								mTesselRepeat = (ixv % 2 == 1) ? 3 : 1;
							} else {
								mTesselRepeat = (ixv % 2 == 1) ? 2 : 0;
							}

							Point2D mid = mTsConfig.GetCornerMid(0, 2);
							// Rotates about the midpoint of corners 0 and 2. Translating by mid -
							// M*mid maps that midpoint back onto itself, so the tile turns in
							// place before dtot moves it.
							Point2D tmid = mTesselImage.mTesselMatrices[mTesselRepeat].postMul(mid);
							Point2D rmid = mid.subtract(tmid);
							MyMatrix zm = mTesselImage.mTesselMatrices[mTesselRepeat].Clone();
							zm.AddTranslate(rmid);
							aPoints2 = zm.postMul(aPoints);

							aPoints2 = MyUtil.PointsAdd(aPoints2, nPoints, dtot);
							Common.println(String.format("x: %7.3f  y: %7.3f", 
															aPoints2[0].getX(),aPoints2[0].getY()));
							break;
							
						case 5:
							Point2D delta_xy2 = new Point2D(0,0);
							ixv = MyUtil.PosMod(ix, 2);
							iyv = MyUtil.PosMod(iy, 2);
							if (iyv > 0) {
								delta_xy2 = delta_xy[2 + ixv];
								mTesselRepeat = 2 + ixv;
							} else {
								delta_xy2 = delta_xy[ixv];
								mTesselRepeat = ixv;
							}
							if (mTesselRepeat != 0) {
								dtot = dtot.add(delta_xy2);
								aPoints2 = mTesselImage.mTesselMatrices[mTesselRepeat].postMul(aPoints);
								dtr = dtot.subtract(aPoints2[0]).add(aPoints[0]);
								aPoints2 = MyUtil.PointsAdd(aPoints2, nPoints, dtr);

							} else {
								aPoints2 = MyUtil.PointsAdd(aPoints, nPoints, dtot);
							}
							// Color index ixv + 2*iyv runs 0..3, so at least four fill colors are
							// needed.
							paint = mFillColors[ixv + 2*iyv];
							
							Common.println(String.format("x: %7.3f  y: %7.3f", 
									aPoints2[0].getX(),aPoints2[0].getY()));
							break;
							
						case 6:
							int rot = 0;
							ixr = MyUtil.PosMod(ix, 4);
							iyr = MyUtil.PosMod(iy, 4);
							// ixm is ix minus its remainder mod 4, so ixm/4 is exact. Example:
							// ix=6 gives ixr=2 and ixm=4, which is one whole block plus
							// delta_hs[0] and delta_hs[1].
							int ixm = ix - ixr;
							int iym = iy - iyr;
							
							dx = delta_h.multiply(ixm/4);
							dy = delta_v.multiply(iym/4);
							dtot = dy.add(dx);
							
							for (int kx = 0; kx < ixr; kx++) {
								dtot = dtot.add(delta_hs[kx]);
							}
							for (int ky = 0; ky < iyr; ky++) {
								// Vertical steps start at delta_vs[ixr] and wrap mod 4, so the
								// column's phase decides which step comes first.
								dtot = dtot.add(delta_vs[(ixr + ky) % 4]);
							}
							
							mTesselRepeat = (ixr + iyr) % 4;
							mid = null;
							if (mTesselRepeat != 0) {
								switch(mTesselRepeat) {
								case 1:
									mid = mTsConfig.GetCornerMid(0, 2);
									break;
								case 2:
									mid = mTsConfig.GetCornerMid(1, 3);
									break;
								case 3:
									mid = mTsConfig.GetCornerMid(1, 3);
									break;
								}

								tmid = mTesselImage.mTesselMatrices[mTesselRepeat].postMul(mid);
								rmid = mid.subtract(tmid);
								zm = mTesselImage.mTesselMatrices[mTesselRepeat].Clone();
								zm.AddTranslate(rmid);
							
								// For repeat 3 an extra translation moves the transformed corner 2
								// onto corner 0.
								if (mTesselRepeat == 3) {
									Point2D tfc3 = zm.postMul(mTsConfig.maCorners[2]);
									Point2D tfc3d = mTsConfig.maCorners[0].subtract(tfc3);
									zm.AddTranslate(tfc3d);
								}
								
								aPoints2 = zm.postMul(aPoints);
								aPoints2 = MyUtil.PointsAdd(aPoints2, nPoints, dtot);
							} else {
								aPoints2 = MyUtil.PointsAdd(aPoints, nPoints, dtot);
							}
							Common.println(String.format("x: %7.3f  y: %7.3f", 
															aPoints2[0].getX(),aPoints2[0].getY()));
							break;
						
						case 10:
						case 11:
							rot = 0;
							ixv = (ix < 0) ? -ix : ix;
							iyv = (iy < 0) ? -iy : iy;
							
							switch(mTsConfig.mRepeat) {
							case 10:
							case 11:
								// With ix and iy as absolute values, the parities give rot 0 for
								// (even,even), 3 for (odd,even), 1 for (even,odd) and 2 for
								// (odd,odd). Type 11 negates this, giving 0, 1, 3, 2. Adding 4
								// keeps the value in 0..3 before the modulo.
								if (ixv % 2 == 1) {
									rot = (rot - 1);
								}
								if (iyv % 2 == 1) {
									rot = 1 - rot;
								}
								if (mTsConfig.mRepeat == 11) {rot = -rot;}
								rot = (rot + 4) % 4;
								break;
							}
							
							mTesselRepeat = rot;
							if (rot != 0) {
								mid = mTsConfig.GetCornerMid(0, 2);
								tmid = mTesselImage.mTesselMatrices[mTesselRepeat].postMul(mid);
								rmid = mid.subtract(tmid);
								zm = mTesselImage.mTesselMatrices[mTesselRepeat].Clone();
								zm.AddTranslate(rmid);
								
								aPoints2 = zm.postMul(aPoints);
								aPoints2 = MyUtil.PointsAdd(aPoints2, nPoints, dtot);
							} else {
								aPoints2 = MyUtil.PointsAdd(aPoints, nPoints, dtot);
							}
							// The HB corners for types 10 and 11 are picked inside the tile loop,
							// so they are assigned again on every tile. Minors other than 55, 61,
							// 62 and 71 leave them null.
							switch(mTsConfig.mMinor) {
							case 55:
							case 61:
							case 62:
								if (mOutputType == TYPE_OUTPUT_MULTI_TESSELLATION) {
									mTmpHbPoints = GetHbCorners55(); // HB 55
								} else {
									mTmpHbPoints = GetHbCorners(0,2,3); // HB 55
								}
								break;
							case 71:
								if (mOutputType == TYPE_OUTPUT_MULTI_TESSELLATION) {
									mTmpHbPoints = GetHbCorners71(); // HB 71
								} else {
									mTmpHbPoints = GetHbCorners(1,3,0); // HB 71

									Point2D d10T = mTsConfig.maCorners[1].subtract(mTsConfig.maCorners[0]);
									// The extra HB target offset is only set for minor 71 without
									// multi-pattern output. It is scaled by the current zoom.
									mTmpHbTargetExtra = d10T.multiply(mCurZoom);
									
								}
								break;
							}
							break;
						
						case 15:
							rot = 0;
							ixv = MyUtil.PosMod(ix, 2);
							iyv = MyUtil.PosMod(iy, 2);
							// Odd columns get the second orientation with delta_xy[1]; odd rows
							// only change the pattern index. Type 16 below swaps the roles of ix
							// and iy.
							if (ixv > 0) {
								dtot = dtot.add(delta_xy[1]);
								rot = 2;
							}
							if (iyv > 0) {
								xmulti = 2;
							}

							if (rot != 0) {
								mTesselRepeat = 1;
								aPoints2 = mTesselImage.mTesselMatrices[1].postMul(aPoints);
								dtr = dtot.subtract(aPoints2[0]).add(aPoints[0]);
								aPoints2 = MyUtil.PointsAdd(aPoints2, nPoints, dtr);
							} else {
								mTesselRepeat = 0;
								aPoints2 = MyUtil.PointsAdd(aPoints, nPoints, dtot);
							}
							break;
						
						case 16:
							rot = 0;
							ixv = MyUtil.PosMod(ix, 2);
							iyv = MyUtil.PosMod(iy, 2);
							if (iyv > 0) {
								dtot = dtot.add(delta_xy[1]);
								rot = 2;
							}
							if (ixv > 0) {
								xmulti = 2;
							}

							if (rot != 0) {
								mTesselRepeat = 1;
								aPoints2 = mTesselImage.mTesselMatrices[1].postMul(aPoints);
								dtr = dtot.subtract(aPoints2[0]).add(aPoints[0]);
								aPoints2 = MyUtil.PointsAdd(aPoints2, nPoints, dtr);
							} else {
								mTesselRepeat = 0;
								aPoints2 = MyUtil.PointsAdd(aPoints, nPoints, dtot);
							}
							break;
						
						case 17:
							rot = 0;
							ixv = MyUtil.PosMod(ix, 2);
							iyv = MyUtil.PosMod(iy, 2);
							if (ixv > 0) {
								if (iyv > 0) {
									dtot = dtot.add(delta_hv_odd);
								} else {
									rot = 2;
									dtot = dtot.add(delta_h_odd);
								}
							} else {
								if (iyv > 0) {
									rot = 2;
									dtot = dtot.add(delta_v_odd);
								}
							}
							
							if (iyv > 0) {
								xmulti = 2;
							}

							if (rot != 0) {
								mTesselRepeat = 1;
								aPoints2 = mTesselImage.mTesselMatrices[1].postMul(aPoints);
								dtr = dtot.subtract(aPoints2[0]).add(aPoints[0]);
								aPoints2 = MyUtil.PointsAdd(aPoints2, nPoints, dtr);
							} else {
								mTesselRepeat = 0;
								aPoints2 = MyUtil.PointsAdd(aPoints, nPoints, dtot);
							}
							break;
						
						case 18:
							ixr = MyUtil.PosMod(ix, 6);
							if (ixr > 0) {
								mTesselRepeat = ixr;
								dtot = dtot.add(delta_xy[ixr]);
								aPoints2 = mTesselImage.mTesselMatrices[ixr].postMul(aPoints);
								dtr = dtot.subtract(aPoints2[0]).add(aPoints[0]);
								aPoints2 = MyUtil.PointsAdd(aPoints2, nPoints, dtr);
							} else {
								mTesselRepeat = 0;
								aPoints2 = MyUtil.PointsAdd(aPoints, nPoints, dtot);
							}
							// ixr runs 0..5 but colors repeat every three columns.
							paint = mFillColors[ixr % 3];
							break;
						
						case 19:
							ixr = MyUtil.PosMod(ix, 3);
							if (ixr > 0) {
								mTesselRepeat = ixr;
								dtot = dtot.add(delta_xy[ixr]);
								aPoints2 = mTesselImage.mTesselMatrices[ixr].postMul(aPoints);
								dtr = dtot.subtract(aPoints2[0]).add(aPoints[0]);
								aPoints2 = MyUtil.PointsAdd(aPoints2, nPoints, dtr);
							} else {
								mTesselRepeat = 0;
								aPoints2 = MyUtil.PointsAdd(aPoints, nPoints, dtot);
							}
							paint = mFillColors[ixr];
							break;
						
						case 21:
							ixr = MyUtil.PosMod(ix, 2);
							if (ixr > 0) {
								dtot = dtot.add(delta_hv_odd);
								mTesselRepeat = 1;
								aPoints2 = mTesselImage.mTesselMatrices[1].postMul(aPoints);
								dtr = dtot.subtract(aPoints2[0]).add(aPoints[0]);
								aPoints2 = MyUtil.PointsAdd(aPoints2, nPoints, dtr);
							} else {
								mTesselRepeat = 0;
								aPoints2 = MyUtil.PointsAdd(aPoints, nPoints, dtot);
							}
							paint = mFillColors[ixr];
							break;
							
						case 22:
						case 122:
							rot = 0;
							ixr = MyUtil.PosMod(ix, 4);
							iyv = (iy < 0) ? -iy : iy;
							
							// Odd rows shift the column phase by 2 and use patterns 4 and above.
							// Column phase maps to rotation as 1→2, 2→1, 3→3.
							if (iyv % 2 == 1) {
								xmulti = 4;
								ixr = (ixr + 2) % 4;
							} else {
								xmulti = 0;
							}
							
							switch(ixr) {
							case 0:
								rot = 0;
								break;
							case 1:
								rot = 2;
								dtot = dtot.add(delta_tr4_1);
								break;
							case 2:
								rot = 1;
								dtot = dtot.add(delta_tr4_2);
								break;
							case 3:
								rot = 3;
								dtot = dtot.add(delta_tr4_3);
								break;
							}
							
							mTesselRepeat = rot;
							if (rot != 0) {
								aPoints2 = mTesselImage.mTesselMatrices[mTesselRepeat].postMul(aPoints);
								dtr = dtot.subtract(aPoints2[0]).add(aPoints[0]);
								aPoints2 = MyUtil.PointsAdd(aPoints2, nPoints, dtr);
							} else {
								aPoints2 = MyUtil.PointsAdd(aPoints, nPoints, dtot);
							}
							break;
						case 23:
							rot = 0;
							ixv = (ix < 0) ? -ix : ix;
							iyv = (iy < 0) ? -iy : iy;
							if (iyv % 2 == 0) {
								if (ixv % 2 == 0) {
									mTesselRepeat = 0;
								} else {
									mTesselRepeat = 1;
									dtot = dtot.add(delta_tr4_1);
								}
							} else {
								if (ixv % 2 == 0) {
									mTesselRepeat = 2;
									dtot = dtot.add(delta_tr4_2);
								} else {
									mTesselRepeat = 3;
								}
							}
							
							if (mTesselRepeat != 0) {
								aPoints2 = mTesselImage.mTesselMatrices[mTesselRepeat].postMul(aPoints);
								dtr = dtot.subtract(aPoints2[0]).add(aPoints[0]);
								aPoints2 = MyUtil.PointsAdd(aPoints2, nPoints, dtr);
							} else {
								aPoints2 = MyUtil.PointsAdd(aPoints, nPoints, dtot);
							}
							break;
							
						case 24:
							rot = 0;
							ixr = MyUtil.PosMod(ix, 6);
							iyv = (iy < 0) ? -iy : iy;
							if (iyv % 2 == 1) {
								ixr = (ixr + 3) % 6;
							}
							// Column phase maps to rotation with 2 and 4 swapped. The offset uses
							// the phase and the matrix uses the rotation.
							switch(ixr) {
							case 0:
								rot = 0;
								break;
							case 1:
								rot = 1;
								break;
							case 2:
								rot = 4; 
								break;
							case 3:
								rot = 3;
								break;
							case 4:
								rot = 2;
								break;
							case 5:
								rot = 5; 
								break;
							}
							
							mTesselRepeat = rot;
							if (rot != 0) {
								dtot = dtot.add(delta_xy[ixr]);
								aPoints2 = mTesselImage.mTesselMatrices[mTesselRepeat].postMul(aPoints);
								dtr = dtot.subtract(aPoints2[0]).add(aPoints[0]);
								aPoints2 = MyUtil.PointsAdd(aPoints2, nPoints, dtr);
							} else {
								aPoints2 = MyUtil.PointsAdd(aPoints, nPoints, dtot);
							}
							break;
						case 25:
							int cix = 0;
							rot = 0;
							ixr = MyUtil.PosMod(ix, 6);
							iyv = (iy < 0) ? -iy : iy;
							if (iyv % 2 == 1) {
								ixr = (ixr + 3) % 6;
							}
							// Column phase picks both the rotation and one of three colors; each
							// color appears on two phases.
							switch(ixr) {
							case 0:
								rot = 0;
								cix = 0;
								break;
							case 1:
								rot = 4;
								cix = 1;
								break;
							case 2:
								rot = 1;
								cix = 0;
								break;
							case 3:
								rot = 3;
								cix = 2;
								break;
							case 4:
								rot = 5;
								cix = 1;
								break;
							case 5:
								rot = 2;
								cix = 2;
								break;
							}
							
							mTesselRepeat = rot;
							if (rot != 0) {
								dtot = dtot.add(delta_xy[ixr]);
								aPoints2 = mTesselImage.mTesselMatrices[mTesselRepeat].postMul(aPoints);
								dtr = dtot.subtract(aPoints2[0]).add(aPoints[0]);
								aPoints2 = MyUtil.PointsAdd(aPoints2, nPoints, dtr);
							} else {
								aPoints2 = MyUtil.PointsAdd(aPoints, nPoints, dtot);
							}
							paint = mFillColors[cix];
							break;
							
						case 31:
							
							aPoints2 = MyUtil.PointsAdd(aPoints, nPoints, dtot);
							// HexFillColor supplies both the color and the pattern offset.
							ixr = HexFillColor(ix, iy);
							paint = mFillColors[ixr];
							xmulti = ixr;
							
							break;
						case 32:
						case 33:
						case 34:
							ixr = MyUtil.PosMod(ix, 2);
							iyv = (iy < 0) ? -iy : iy;
							if (ixr > 0) {
								xmulti = 2;
							}
							if (iyv % 2 == 1) {
								mTesselRepeat = 1;
								ixr += 2;
								dtot = dtot.add(delta_xy[1]);
								aPoints2 = mTesselImage.mTesselMatrices[1].postMul(aPoints);
								dtr = dtot.subtract(aPoints2[0]).add(aPoints[0]);
								aPoints2 = MyUtil.PointsAdd(aPoints2, nPoints, dtr);
							} else {
								mTesselRepeat = 0;
								aPoints2 = MyUtil.PointsAdd(aPoints, nPoints, dtot);
							}
							// Odd rows add 2, so the color index runs 0..3.
							paint = mFillColors[ixr];
							break;
						case 35:
	
							ixr = MyUtil.PosMod(ix, 2);
							iyr = MyUtil.PosMod(iy, 4);
							
							if (ixr > 0) {
								xmulti = 4;
							}
							mTesselRepeat = iyr;
							switch(iyr) {
							case 0:
								aPoints2 = MyUtil.PointsAdd(aPoints, nPoints, dtot);
								break;
							default:
								dtot = dtot.add(delta_xy[iyr]);
								aPoints2 = mTesselImage.mTesselMatrices[iyr].postMul(aPoints);
								dtr = dtot.subtract(aPoints2[0]).add(aPoints[0]);
								aPoints2 = MyUtil.PointsAdd(aPoints2, nPoints, dtr);
								break;
							}
							iyr += 4 * ixr;
							// Color index iyr + 4*ixr runs 0..7, so eight fill colors are needed.
							// Type 53 below uses the same layout.
							paint = mFillColors[iyr];
							break;
						case 36:
							ixr = MyUtil.PosMod(ix, 2);
							iyr = MyUtil.PosMod(iy, 2);
							
							if (iyr > 0) {
								ixr += 2;
							}
							mTesselRepeat = ixr;
							
							switch(mTesselRepeat) {
							case 0:
								aPoints2 = MyUtil.PointsAdd(aPoints, nPoints, dtot);
								break;
							default:
								dtot = dtot.add(delta_xy[mTesselRepeat]);
								aPoints2 = mTesselImage.mTesselMatrices[mTesselRepeat].postMul(aPoints);
								dtr = dtot.subtract(aPoints2[0]).add(aPoints[0]);
								aPoints2 = MyUtil.PointsAdd(aPoints2, nPoints, dtr);
								break;
							}
								
							paint = mFillColors[ixr];
							
							break;
						case 37:
						case 39:
							ixr = MyUtil.PosMod(ix, 3);
							// The row phase mixes in the column: (3*iy + ixr) mod 4. With four
							// motifs it selects the color, and times GetCreatePatterns() it gives
							// the pattern offset.
							iyr = MyUtil.PosMod(iy * 3 + ixr, 4);
							int icolor = ixr;
							
							if (mTsConfig.mNom == 4) {
								icolor = iyr;
								xmulti = iyr * mTsConfig.GetCreatePatterns();
							}
														
							mTesselRepeat = ixr;
							switch(mTesselRepeat) {
							case 0:
								aPoints2 = MyUtil.PointsAdd(aPoints, nPoints, dtot);
								break;
							default:
								dtot = dtot.add(delta_xy[mTesselRepeat]);
								aPoints2 = mTesselImage.mTesselMatrices[mTesselRepeat].postMul(aPoints);
								dtr = dtot.subtract(aPoints2[0]).add(aPoints[0]);
								aPoints2 = MyUtil.PointsAdd(aPoints2, nPoints, dtr);
								break;
							}
								
							paint = mFillColors[icolor];
							
							break;
						case 38:
							ixr = MyUtil.PosMod(ix, 2);
							if (ixr > 0) {
								dtot = dtot.add(delta_xy[1]);
							}
							
							int icolor2 = ixr;
							if (mTsConfig.mNom == 4) {
								iyr = MyUtil.PosMod(iy, 2);
								// Translation only, without a matrix. With four motifs the color
								// is 2*iyr + ixr; otherwise (iyr + 2*ixr) mod 3, which rotates the
								// three colors on odd columns.
								icolor2 = 2 * iyr + ixr;
							} else {
								iyr = MyUtil.PosMod(iy, 3);
								icolor2 = (iyr + 2 * ixr) % 3;
							}
							
							aPoints2 = MyUtil.PointsAdd(aPoints, nPoints, dtot);
								
							paint = mFillColors[icolor2];
							xmulti = icolor2 * 3;
							break;
						case 40:
							ixr = MyUtil.PosMod(ix, 2);
							iyr = MyUtil.PosMod(iy, 3);
							if (ixr > 0) {
								dtot = dtot.add(delta_xy[1]);
								// Odd columns shift the color row by 2 mod 3.
								iyr = (iyr + 2) % 3;
							}
								
							aPoints2 = MyUtil.PointsAdd(aPoints, nPoints, dtot);
								
							paint = mFillColors[iyr];
							xmulti = iyr;
							break;
						case 41:
							ixr = MyUtil.PosMod(ix, 2);
							iyr = MyUtil.PosMod(iy, 2);
							
							mTesselRepeat = ixr;
							switch(mTesselRepeat) {
							case 0:
								aPoints2 = MyUtil.PointsAdd(aPoints, nPoints, dtot);
								break;
							default:
								dtot = dtot.add(delta_xy[mTesselRepeat]);
								aPoints2 = mTesselImage.mTesselMatrices[mTesselRepeat].postMul(aPoints);
								dtr = dtot.subtract(aPoints2[0]).add(aPoints[0]);
								aPoints2 = MyUtil.PointsAdd(aPoints2, nPoints, dtr);
								break;
							}
							
							if (iyr > 0) {
								xmulti = 2;
								ixr += 2;
							}
							
							paint = mFillColors[ixr];
													
							break;
							
						case 51:
						case 151:
							ixr = MyUtil.PosMod(ix, 6);
							if (ixr > 0) {
								mTesselRepeat = ixr;
								dtot = dtot.add(delta_xy[ixr]);
								aPoints2 = mTesselImage.mTesselMatrices[ixr].postMul(aPoints);
								dtr = dtot.subtract(aPoints2[0]).add(aPoints[0]);
								aPoints2 = MyUtil.PointsAdd(aPoints2, nPoints, dtr);
							} else {
								mTesselRepeat = 0;
								aPoints2 = MyUtil.PointsAdd(aPoints, nPoints, dtot);
							}
							paint = mFillColors[ixr];
							break;
						
						case 52:
							ixr = MyUtil.PosMod(ix, 2);
							iyr = MyUtil.PosMod(iy, 2);
							if (ixr > 0) {
								xmulti = 2;
							}
							if (iyr > 0) {
								mTesselRepeat = iyr;
								dtot = dtot.add(delta_xy[iyr]);
								aPoints2 = mTesselImage.mTesselMatrices[iyr].postMul(aPoints);
								dtr = dtot.subtract(aPoints2[0]).add(aPoints[0]);
								aPoints2 = MyUtil.PointsAdd(aPoints2, nPoints, dtr);
								ixr += 2;
							} else {
								mTesselRepeat = 0;
								aPoints2 = MyUtil.PointsAdd(aPoints, nPoints, dtot);
							}
							paint = mFillColors[ixr];
							break;
							
						case 53:
							ixr = MyUtil.PosMod(ix, 2);
							iyr = MyUtil.PosMod(iy, 4);
							if (ixr > 0) {
								xmulti = 4;
							}
							if (iyr > 0) {
								mTesselRepeat = iyr;
								dtot = dtot.add(delta_xy[iyr]);
								aPoints2 = mTesselImage.mTesselMatrices[iyr].postMul(aPoints);
								dtr = dtot.subtract(aPoints2[0]).add(aPoints[0]);
								aPoints2 = MyUtil.PointsAdd(aPoints2, nPoints, dtr);
							} else {
								mTesselRepeat = 0;
								aPoints2 = MyUtil.PointsAdd(aPoints, nPoints, dtot);
							}
							paint = mFillColors[iyr + 4 *ixr];
							break;
							
						case 54:
							ixr = MyUtil.PosMod(ix, 2);
							iyr = MyUtil.PosMod(iy, 2);
							if (iyr > 0) {
								ixr += 2;
							}
							if (ixr > 0) {
								mTesselRepeat = ixr;
								dtot = dtot.add(delta_xy[ixr]);
								aPoints2 = mTesselImage.mTesselMatrices[ixr].postMul(aPoints);
								dtr = dtot.subtract(aPoints2[0]).add(aPoints[0]);
								aPoints2 = MyUtil.PointsAdd(aPoints2, nPoints, dtr);
							} else {
								mTesselRepeat = 0;
								aPoints2 = MyUtil.PointsAdd(aPoints, nPoints, dtot);
							}
							paint = mFillColors[ixr];
							break;
						case 55:
						case 56:
							ixr = MyUtil.PosMod(ix, 4);
							iyr = MyUtil.PosMod(iy, 2);
							
							if (iyr > 0) {
								ixr = MyUtil.PosMod(ixr + 2, 4);
								dtot.add(delta_h_odd);
							}
							
							if (ixr > 0) {
								mTesselRepeat = ixr;
								dtot = dtot.add(delta_xy[ixr]);
								aPoints2 = mTesselImage.mTesselMatrices[ixr].postMul(aPoints);
								dtr = dtot.subtract(aPoints2[0]).add(aPoints[0]);
								aPoints2 = MyUtil.PointsAdd(aPoints2, nPoints, dtr);
							} else {
								mTesselRepeat = 0;
								aPoints2 = MyUtil.PointsAdd(aPoints, nPoints, dtot);
							}
							
							paint = mFillColors[ixr];

							break;
						}
		
						// Zoom and offset are applied after tile placement: screen point = model
						// point * zoom + offset.
						aPoints2 = MyUtil.PointsMultiply(aPoints2, nPoints, mCurZoom);
						aPoints2 = MyUtil.PointsAdd(aPoints2, nPoints, mCurOffset);
		
						switch (mOutputType) {
						case TYPE_OUTPUT_SCREEN:
							xPoints2 = MyUtil.PointsGetX(aPoints2, nPoints);
							yPoints2 = MyUtil.PointsGetY(aPoints2, nPoints);
		
							mGcPt.setFill(paint);
		
							my_fillPolygon(mGcPt, xPoints2, yPoints2, nPoints);
							bShowFill = true;
		
							break;
						case TYPE_OUTPUT_TESSELLATION:
						case TYPE_OUTPUT_MULTI_TESSELLATION:
							
							// Only multi-pattern output adds xmulti. mTesselPatterns must hold at
							// least mTesselRepeat + xmulti + 1 entries for every tile, e.g. index
							// 3 + 4 = 7 for type 22.
							if (mOutputType == TYPE_OUTPUT_MULTI_TESSELLATION) 
								{mTesselRepeat += xmulti;}
		
							MyImage mtp = mTesselImage.mTesselPatterns[mTesselRepeat];
							// Tile (0,0)'s target is recorded before AddSettingsOffset, so
							// mTmpHbTarget holds only the output offset plus the zoomed point.
							Point2D targetPoint = mOutputOffset.add(aPoints2[0]);
		
							if (ix == 0 && iy == 0) {
								mTmpHbTarget = new Point2D(targetPoint.getX(),targetPoint.getY());
								Common.println(String.format("TARGET x: %7.3f  y: %7.3f", mTmpHbTarget.getX(), mTmpHbTarget.getY()));
							}
							
							targetPoint = AddSettingsOffset(targetPoint);
		
							mTesselResult.MergeMasked(targetPoint.getX(), targetPoint.getY(), 
									mtp.mImg, mtp.mReference.getX(), mtp.mReference.getY());
							break;
						}
					}
				}
				
			} else {

				// Types without a grid draw with their own routines. Type 60 draws only for major
				// 11 and the listed minors.
				switch (mTsConfig.mRepeat) {
					case 60:
						switch(mTsConfig.mMajor) {
						case 11:
							switch(mTsConfig.mMinor) {
							case 2:
								DrawFathQuad(mGcPt,aPointsPerSide);
								break;
							case 3:
								DrawFathMirror(mGcPt);
								break;
							case 4:
							case 5:
							case 6:
								DrawFathTriangle(mGcPt,aPointsPerSide);
								break;
							case 7:
								DrawSpiralDouble(mGcPt, aPointsPerSide);
								break;
							case 8:
							case 9:
							case 10:
							case 11:
								DrawSpiralHexagon(mGcPt, aPointsPerSide);
								break;
							}
							break;
						}
						break;
					case 70:
						DrawCircleNormal(mGcPt,aPointsPerSide);
						break;
					case 71:
						DrawCircleReverse(mGcPt,aPointsPerSide);
						break;
					case 80:
						DrawSubst(mGcPt,aPointsPerSide);
						break;
					case 81:
						DrawMultiGrid(mGcPt, aPointsPerSide);
						break;
					case 91:
						DrawFractal(mGcPt, aPointsPerSide);
						break;
				}
			}
			
			// Outlines of all frames are drawn over the fill. Major 13 skips frames without a
			// matrix.
			int nfr = mTsConfig.mNoFrames;
			
			for (int f = 0; f < nfr; f++) {

				List<MyPointX>[] laPointsPerSide = mTsConfig.maFrames[f].mPointsPerSide;

				MyMatrix mm = new MyMatrix();
				switch(mTsConfig.mMajor) {
				case 13:
					mm = mTsConfig.mTessellation.GetFrameMatrix(f);
					if (mm == null) {
						Common.println(String.format("SUBST skip f: %d",f));
						continue;
					}
					break;
				case 14:
					mm = mTsConfig.mTessellation.GetFrameMatrix(f);
					break;
				}

				// Lines join consecutive points within each side only; no closing line is added
				// here.
				for(int  i = 0; i <  laPointsPerSide.length; i++) {
					
					MyPointX p1 = laPointsPerSide[i].get(0);
					Point2D p1p = mm.postMul(p1.p);
					int m = laPointsPerSide[i].size();
					for (int j = 1; j < m; j++) {
						MyPointX p2 = laPointsPerSide[i].get(j);
						Point2D p2p = mm.postMul(p2.p);
						
						DrawLine(p1p,p2p,mColorLine);
						p1p = p2p;
					}
				}
			}
			
			// Frame state 0 draws crosses and optional arrows. Any other state draws the prototile
			// or corner frames instead.
			if (mFrameState == FRAME_OUTLINE) {
				
				for (int f = 0; f < nfr; f++) {

					MyMatrix mm = new MyMatrix();
					switch(mTsConfig.mMajor) {
					case 13:
						mm = mTsConfig.mTessellation.GetFrameMatrix(f);
						if (mm == null) {
							continue;
						}
						break;
					case 14:
						mm = mTsConfig.mTessellation.GetFrameMatrix(f);
						break;
					}
					
					List<MyPointX> fCrosses = mTsConfig.GetAllCrosses(f);
					
					for (MyPointX px: fCrosses) {
						Point2D pxp = mm.postMul(px.p);
						DrawPoint(pxp, GetPointColor(px));
					}
				}
				
				if (mShowArrows) {
					Color[] mArrowColors = null;
					Color[] mArrowSelfColors = null;
					
					// Arrow count defaults to mNof. The listed major 14 minors override it to 4 or
					// 6.
					int nofArrows = mTsConfig.mNof;
					switch(mTsConfig.mMajor) {
					case 14:
						switch(mTsConfig.mMinor) {
						case 401:
						case 402:
						case 403:
						case 404:
						case 405:
						case 406:
						case 407:
						case 408:
						case 409:
						case 411:
						case 412:
						case 413:
						case 419:
						case 421:
						case 422:
						case 423:
						case 429:
						case 431:
						case 432:
						case 433:
						case 439:
						case 441:
						case 442:
						case 443:
						case 451:
						case 452:
						case 453:
						case 454:
						case 455:
						case 456:
						case 461:
						case 462:
						case 463:
						case 464:
						case 465:
						case 466:
						case 471:
						case 472:
						case 473:
						case 476:
						
						case 481:
						case 482:
						case 485:
						case 486:
						
						case 501:
						case 502:
						case 503:
						case 504:
						case 505:
						case 506:
						
						case 511:
						case 512:
						case 513:
						case 514:
						case 515:
						case 516:  
							nofArrows = 4;
							break;
						case 521:
						case 522:
						case 523:
						case 526:
						case 527:
							nofArrows = 6;
							break;
						}
						break;
					}
					
					Arrow arrow = new Arrow(mTsConfig);
					mArrowColors = new Color[nofArrows];
					mArrowSelfColors = new Color[nofArrows];

					for (int s = 0; s < nofArrows; s++) {
						mArrowColors[s] = null;
						mArrowSelfColors[s] = null;
					}

					// For type 81 colors cycle through mFillColorsArrow and wrap at its length;
					// types 2 and 3 take two consecutive colors. Otherwise the side index picks
					// the color, so the array needs at least nofArrows entries.
					if (mTsConfig.mRepeat == 81) {
						int arrowColor = 0;
						int nAC = mFillColorsArrow.length;
						for (int s = 0; s < nofArrows; s++) {
							switch(mTsConfig.maSides[s].mType) {
							case 1:
								mArrowColors[s] = mFillColorsArrow[arrowColor];
								arrowColor = (arrowColor + 1) % nAC;
								break;
							case 2:
							case 3:
								mArrowColors[s] = mFillColorsArrow[arrowColor];
								arrowColor = (arrowColor + 1) % nAC;
								mArrowSelfColors[s] = mFillColorsArrow[arrowColor];
								arrowColor = (arrowColor + 1) % nAC;
								break;
							}
						}
					} else{
						for (int s = 0; s < nofArrows; s++) {
							switch(mTsConfig.maSides[s].mType) {
							case 1:
								mArrowColors[s] = mFillColorsArrow[s];
								break;
							case 2:
							case 3:
								mArrowColors[s] = mFillColorsArrow[s];
								mArrowSelfColors[s] = mFillColorsArrow[s];
								break;
							}
						}
					}
					
					// Must run after the pass above: sides of type 4-7 copy both colors from their
					// mOtherSide.
					for (int s = 0; s < nofArrows; s++) {
						switch(mTsConfig.maSides[s].mType) {
						case 4:
						case 5:
						case 6:
						case 7:
							int other_s = mTsConfig.maSides[s].mOtherSide;
							mArrowColors[s] = mArrowColors[other_s];
							mArrowSelfColors[s] = mArrowSelfColors[other_s];
							break;
						}
					}

					
					for (int s = 0; s < nofArrows; s++) {
						Point2D[] arrow_pts = arrow.Render(s);
						
						// Sides whose Render returns null get no arrow. The fill uses zoomed
						// points, while DrawLine gets model points, as elsewhere in this method.
						if (arrow_pts != null) {
							int n_arrow_pts = arrow_pts.length;
							Point2D[] arrow_pts2 = MyUtil.PointsMultiply(arrow_pts, n_arrow_pts, mCurZoom);
							arrow_pts2 = MyUtil.PointsAdd(arrow_pts2, n_arrow_pts, mCurOffset);
							
							double[] arrow_xPoints2 = MyUtil.PointsGetX(arrow_pts2, n_arrow_pts);
							double[] arrow_yPoints2 = MyUtil.PointsGetY(arrow_pts2, n_arrow_pts);

							Paint arrow_paint = mArrowColors[s];

							mGcPt.setFill(arrow_paint);
							mGcPt.fillPolygon(arrow_xPoints2, arrow_yPoints2, n_arrow_pts); 

							for (int j = 0; j < n_arrow_pts ; j++) {
								Point2D pc1 = arrow_pts[j];
								// The modulo joins the last point back to the first to close the
								// outline.
								Point2D pc2 = arrow_pts[(j+1) % n_arrow_pts ];
								
								DrawLine(pc1,pc2,mColorArrowFrame);
							}
						}
					}
				}
				
			} else {
				
				switch(mTsConfig.mMajor) {
				case 13:
				case 14:
		
					for (int f = 0; f < mTsConfig.mNoFrames; f++) {
		
						MyMatrix mm = new MyMatrix();
						switch(mTsConfig.mMajor) {
						case 13:
							mm = mTsConfig.mTessellation.GetFrameMatrix(f);
							if (mm == null) {continue;}
							break;
						case 14:
							mm = mTsConfig.mTessellation.GetFrameMatrix(f);
							break;
						}
		
						Prototile pr = mTsConfig.mTessellation.maPrototiles[f];
		
						// Prototile corners are transformed by the frame matrix and closed through
						// the modulo.
						for (int j = 0; j < pr.mNofCorners; j++) {
							Point2D pc1 = pr.maCorners[j];
							pc1 = mm.postMul(pc1);
							Point2D pc2 = pr.maCorners[(j+1) % pr.mNofCorners];
							pc2 = mm.postMul(pc2);
							DrawLine(pc1,pc2,mColorFrame);
						}
		
						for (int j = 0; j < pr.mNofCorners; j++) {
							Point2D pc = pr.maCorners[j];
							pc = mm.postMul(pc);
							DrawPoint(pc, mColorCorner);
						}
					}
		
					break;
					
				default:
					// Other majors draw the closed polygon of the first mNoc configuration
					// corners.
					for (int j = 0; j < mTsConfig.mNoc; j++) {
						Point2D pc1 = mTsConfig.maCorners[j];
						Point2D pc2 = mTsConfig.maCorners[(j+1) % mTsConfig.mNoc];
						DrawLine(pc1,pc2,mColorFrame);
					}
					
					for (int j = 0; j < mTsConfig.mNoc; j++) {
						Point2D pc = mTsConfig.maCorners[j];
						DrawPoint(pc, mColorCorner);
					}
					break;
				}
			}
			
			// Drawn last so the selected point stays on top.
			if (mPointSelected != null) {
				DrawSelectedPoint(mPointSelected);
			}
			
		return true;
	}

    /**
     * Shifts a target point by the tessellation offset settings. It is applied after mOutputOffset
     * when placing pattern images.
     */
    private Point2D AddSettingsOffset(Point2D target) {
        return target.add(mTess_offset_x, mTess_offset_y);
    }

    /**
     * Adds a new ImageView of the input image, clipped to the first n points of the polygon, to
     * the stack pane. The arrays must hold at least n entries.
     */
    private void FillImage(double[] xpoints, double[] ypoints, int n, double x, double y) {
        ImageView imageViewTranslated = new ImageView(mInputImage);

        // Create a polygon shape for clipping
        Polygon polygon = new Polygon() ;
        Double[] dpoints = new Double[2*n];
        for(int i=0; i<n; i++) {
            dpoints[2*i+0] = xpoints[i];
            dpoints[2*i+1] = ypoints[i];
        }
        polygon.getPoints().addAll(dpoints);
        // The clip is in the view's local coordinates, so the translation below moves the image
        // and its clip together.
        imageViewTranslated.setClip(polygon);

        // Translate the ImageView
        Translate translateTransform = new Translate();
        // StackPane still lays out each child by its alignment, so this translation adds to that
        // layout position.
        translateTransform.setX(x);
        translateTransform.setY(y);
        imageViewTranslated.getTransforms().add(translateTransform);

        // Add the translated ImageView to the layout
        mStackPane.getChildren().add(imageViewTranslated);
    }    

    /**
     * Copies the arrays and lists but shares the Point2D objects, which JavaFX keeps immutable.
     * Replacing a side in the copy leaves the source array unchanged.
     */
    private List<Point2D>[] Copy_PointsPerSide(List<Point2D>[] aPointsPerSide){
        List<Point2D> [] aPoints2dPerSide = new List[aPointsPerSide.length];
        for (int i = 0; i<aPointsPerSide.length; i++){
            aPoints2dPerSide[i] = new ArrayList<>();
            for (int j = 0; j<aPointsPerSide[i].size(); j++){
                aPoints2dPerSide[i].add( aPointsPerSide[i].get(j) );
            }
        }
        return aPoints2dPerSide;
    }

    /**
     * Same as Copy_PointsPerSide, but takes the point held in each MyPointX.
     */
    private List<Point2D>[] Copy_PointsPerSideX(List<MyPointX>[] aPointsPerSide){
        List<Point2D> [] aPoints2dPerSide = new List[aPointsPerSide.length];
        for (int i = 0; i<aPointsPerSide.length; i++){
            aPoints2dPerSide[i] = new ArrayList<>();
            for (int j = 0; j<aPointsPerSide[i].size(); j++){
                aPoints2dPerSide[i].add( aPointsPerSide[i].get(j).p );
            }
        }
        return aPoints2dPerSide;
    }

    /**
     * Draws the spiral in two passes per arm: outward with TimesSigma, then inward with
     * TimesSigmaInv. Each arm starts from the base tile moved by TimesTau once more than the
     * previous arm. The code reads sides 0 to 5, each needing at least one point.
     */
    private void DrawSpiralHexagon(GraphicsContext gcPt, List<MyPointX>[] aPointsPerSide){

        List<Point2D> [] aPoints2dPerSide0 = new List[mTsConfig.mNof];
        List<Point2D> [] aPoints2dPerSide = new List[mTsConfig.mNof];

        int nofPatterns = mTsConfig.mNom;
        mTesselRepeat = 0;

        int nPoints = 0;
        // The polygon is all sides joined in order, so its vertex count is the sum of the side
        // sizes. Each copy must keep the same sizes, or aPoints would be filled short or overflow.
        for (int i = 0; i<aPointsPerSide.length; i++){ nPoints += aPointsPerSide[i].size(); }

        // The outward pass may run up to twice the configured maximum, e.g. 500 gives iterations 0
        // to 1000. It normally stops earlier when the spiral converges.
        int iter_max = mNofSpiralIterMax * 2;
        int iter_min = mNofSpiralIterMin;
        int iarm_max = mTsConfig.mFathSpiralHexagon.mNofArms2;

        switch (mFillState){
            case FS_NONE:     //regular
                iter_max = -1;
                iter_min = 1;
                iarm_max = 1;
                break;
            // Draws only the untransformed tile on a single arm: outward iteration 0 and no inward
            // pass.
            case FS_SINGLE:     //generalized
                iter_max = 0;
                iter_min = 0;
                iarm_max = 1;
                break;
            default:
                break;
        }

        // Base tile for the current arm, in unzoomed coordinates. It is advanced by TimesTau after
        // each arm.
        aPoints2dPerSide0 = Copy_PointsPerSideX(aPointsPerSide);
        MyMatrix XformMatrix0 = new MyMatrix();

        for(int iarm = 0; iarm<iarm_max; iarm += 1) {

            // Work on a fresh copy so the sigma steps of this arm do not change the base tile of
            // the next arm.
            aPoints2dPerSide = Copy_PointsPerSide(aPoints2dPerSide0);

            //copy the first point of each side
            Point2D A = MyUtil.PointCopy(aPoints2dPerSide[0].get(0));
            Point2D B = MyUtil.PointCopy(aPoints2dPerSide[1].get(0));
            Point2D C = MyUtil.PointCopy(aPoints2dPerSide[2].get(0));
            Point2D D = MyUtil.PointCopy(aPoints2dPerSide[3].get(0));
            Point2D E = MyUtil.PointCopy(aPoints2dPerSide[4].get(0));
            Point2D F = MyUtil.PointCopy(aPoints2dPerSide[5].get(0));

            // Far-away start value, so the convergence test can never stop at iteration 0.
            Point2D Prev_apoints = new Point2D(1e9, 1e9);
            MyMatrix XformMatrix = XformMatrix0;

            for (int iter = 0; iter<=iter_max; iter += 1) {

                // Iteration 0 draws the arm's base tile as is. Each later step moves every corner
                // by sigma.
                if (iter > 0){
                    Point2D An = mTsConfig.mFathSpiralHexagon.TimesSigma(A);
                    Point2D Bn = mTsConfig.mFathSpiralHexagon.TimesSigma(B);
                    Point2D Cn = mTsConfig.mFathSpiralHexagon.TimesSigma(C);
                    Point2D Dn = mTsConfig.mFathSpiralHexagon.TimesSigma(D);
                    Point2D En = mTsConfig.mFathSpiralHexagon.TimesSigma(E);
                    Point2D Fn = mTsConfig.mFathSpiralHexagon.TimesSigma(F);

                    // Each side is moved using its own first corner and the next side's first
                    // corner. Side 5 wraps around to corner A.
                    aPoints2dPerSide[0] = MyUtil.PointsTranslate(A, B, An, Bn, aPoints2dPerSide[0]);
                    aPoints2dPerSide[1] = MyUtil.PointsTranslate(B, C, Bn, Cn, aPoints2dPerSide[1]);
                    aPoints2dPerSide[2] = MyUtil.PointsTranslate(C, D, Cn, Dn, aPoints2dPerSide[2]);
                    aPoints2dPerSide[3] = MyUtil.PointsTranslate(D, E, Dn, En, aPoints2dPerSide[3]);
                    aPoints2dPerSide[4] = MyUtil.PointsTranslate(E, F, En, Fn, aPoints2dPerSide[4]);
                    aPoints2dPerSide[5] = MyUtil.PointsTranslate(F, A, Fn, An, aPoints2dPerSide[5]);

                    A = An; B = Bn; C = Cn; D = Dn; E = En; F = Fn;
                }

                Point2D[] aPoints = new Point2D[nPoints];

                int pl = 0;
                for(int i = 0; i<aPointsPerSide.length; i++) {
                    int m = aPoints2dPerSide[i].size();
                    for (int j = 0; j < m; j++) {
                        aPoints[pl] = aPoints2dPerSide[i].get(j);
                        pl += 1;
                    }
                }

                //scale
                aPoints = MyUtil.PointsMultiply(aPoints, nPoints, mCurZoom);
                //offset
                aPoints = MyUtil.PointsAdd(aPoints, nPoints, mCurOffset);
                //now can stop here and create the polygon
                double[] xPoints = MyUtil.PointsGetX(aPoints, nPoints);
                double[] yPoints = MyUtil.PointsGetY(aPoints, nPoints);
                Common.println(String.format("x: %7.3f  y: %7.3f", aPoints[0].getX(), aPoints[0].getY()));

                // Example: iter 3, mIterFactor 2, iarm 1, mModW 5 gives 3*2 + 1*5 = 11. An enabled
                // color scheme replaces this value.
                int color_index = iter * mTsConfig.mFathSpiralHexagon.mIterFactor + (iarm * mTsConfig.mFathSpiralHexagon.mModW);
                if (mColorScheme != null && mColorScheme.IsEnabled()){
                    color_index = mColorScheme.Compute(iter, iarm);
                    Common.println(String.format("color_index: %d", color_index));
                }
                // Folds the index into the number of patterns before it selects a fill color or a
                // tessel pattern.
                color_index = MyUtil.PosMod(color_index, nofPatterns);
            
                switch (mOutputType) {
                case TYPE_OUTPUT_SCREEN:
                    // Set the fill color for the polygon
                    color_index = MyUtil.PosMod(color_index, mFillColors.length);
                    Paint paint = mFillColors[color_index];
                    mGcPt.setFill(paint);
                    my_fillPolygon(mGcPt, xPoints, yPoints, nPoints);
                    break;
                case TYPE_OUTPUT_TESSELLATION:
                case TYPE_OUTPUT_MULTI_TESSELLATION:
                    // Type 3 picks the pattern by color index. mTesselRepeat was reset to 0 above,
                    // so type 2 uses pattern 0 throughout.
                    if (mOutputType == TYPE_OUTPUT_MULTI_TESSELLATION){
                        mTesselRepeat = color_index;
                    }
                    MyImage mtp = mTesselImage.mTesselPatterns[mTesselRepeat];
                    // The pattern image is anchored on the first vertex only, after zoom and
                    // offset.
                    Point2D targetPoint = mOutputOffset.add(aPoints[0]);   //using only 1st point for this
                    targetPoint = AddSettingsOffset(targetPoint);
                    MyMergeMaskedTransform(mtp, XformMatrix, targetPoint);
                    // The matrix is advanced after drawing, so iteration 0 uses the arm's start
                    // matrix.
                    XformMatrix = XformMatrix.preMul(mTesselImage.mTesselMatrices[0]);
                    break;
                default:
                    break;
                }

                // Measured after zoom, so the 0.4 limit is in output units. A larger zoom runs
                // more iterations before this stop.
                double dst = Prev_apoints.distance(aPoints[0]);
                Common.println(String.format("SpiralHexagon dst: %7.3f", dst));
                if (dst < SPIRAL_CENTER_DST){
                    Common.println(String.format("Quit-c at iteration: %d", iter));
                    break;
                }
                Prev_apoints = aPoints[0];
            }

            Point2D A0 = MyUtil.PointCopy(aPoints2dPerSide0[0].get(0));
            Point2D B0 = MyUtil.PointCopy(aPoints2dPerSide0[1].get(0));
            Point2D C0 = MyUtil.PointCopy(aPoints2dPerSide0[2].get(0));
            Point2D D0 = MyUtil.PointCopy(aPoints2dPerSide0[3].get(0));
            Point2D E0 = MyUtil.PointCopy(aPoints2dPerSide0[4].get(0));
            Point2D F0 = MyUtil.PointCopy(aPoints2dPerSide0[5].get(0));

            // Advance the base tile to the next arm.
            Point2D An0 = mTsConfig.mFathSpiralHexagon.TimesTau(A0);
            Point2D Bn0 = mTsConfig.mFathSpiralHexagon.TimesTau(B0);
            Point2D Cn0 = mTsConfig.mFathSpiralHexagon.TimesTau(C0);
            Point2D Dn0 = mTsConfig.mFathSpiralHexagon.TimesTau(D0);
            Point2D En0 = mTsConfig.mFathSpiralHexagon.TimesTau(E0);
            Point2D Fn0 = mTsConfig.mFathSpiralHexagon.TimesTau(F0);

            aPoints2dPerSide0[0] = MyUtil.PointsTranslate(A0, B0, An0, Bn0, aPoints2dPerSide0[0]);
            aPoints2dPerSide0[1] = MyUtil.PointsTranslate(B0, C0, Bn0, Cn0, aPoints2dPerSide0[1]);
            aPoints2dPerSide0[2] = MyUtil.PointsTranslate(C0, D0, Cn0, Dn0, aPoints2dPerSide0[2]);
            aPoints2dPerSide0[3] = MyUtil.PointsTranslate(D0, E0, Dn0, En0, aPoints2dPerSide0[3]);
            aPoints2dPerSide0[4] = MyUtil.PointsTranslate(E0, F0, En0, Fn0, aPoints2dPerSide0[4]);
            aPoints2dPerSide0[5] = MyUtil.PointsTranslate(F0, A0, Fn0, An0, aPoints2dPerSide0[5]);

            // Keeps the image transform in step with the tile's TimesTau step. This runs for every
            // output type, so mTesselImage must be set even for type 0.
            XformMatrix0 = XformMatrix0.preMul(mTesselImage.mTesselMatrices[1]);

        }

        //now go 'down','out',negative iteration count

        aPoints2dPerSide0 = Copy_PointsPerSideX(aPointsPerSide);
        // The inward pass restarts from the original tile and start matrix, so its arms line up
        // with the outward ones.
        XformMatrix0 = new MyMatrix();
        MyMatrix inv_Xform = mTesselImage.mTesselMatrices[0].Invert();

        for(int iarm = 0; iarm<iarm_max; iarm += 1) {

            aPoints2dPerSide = Copy_PointsPerSide(aPoints2dPerSide0);

            //copy the first point of each side
            Point2D A = MyUtil.PointCopy(aPoints2dPerSide[0].get(0));
            Point2D B = MyUtil.PointCopy(aPoints2dPerSide[1].get(0));
            Point2D C = MyUtil.PointCopy(aPoints2dPerSide[2].get(0));
            Point2D D = MyUtil.PointCopy(aPoints2dPerSide[3].get(0));
            Point2D E = MyUtil.PointCopy(aPoints2dPerSide[4].get(0));
            Point2D F = MyUtil.PointCopy(aPoints2dPerSide[5].get(0));

            MyMatrix XformMatrix = XformMatrix0;

            int NofStop = 0;
            // Starts at 1 because the outward pass already drew iteration 0. Every step here moves
            // one sigma step inward first.
            for (int iter = 1; iter<iter_min; iter += 1) {

                Point2D An = mTsConfig.mFathSpiralHexagon.TimesSigmaInv(A);
                Point2D Bn = mTsConfig.mFathSpiralHexagon.TimesSigmaInv(B);
                Point2D Cn = mTsConfig.mFathSpiralHexagon.TimesSigmaInv(C);
                Point2D Dn = mTsConfig.mFathSpiralHexagon.TimesSigmaInv(D);
                Point2D En = mTsConfig.mFathSpiralHexagon.TimesSigmaInv(E);
                Point2D Fn = mTsConfig.mFathSpiralHexagon.TimesSigmaInv(F);

                aPoints2dPerSide[0] = MyUtil.PointsTranslate(A, B, An, Bn, aPoints2dPerSide[0]);
                aPoints2dPerSide[1] = MyUtil.PointsTranslate(B, C, Bn, Cn, aPoints2dPerSide[1]);
                aPoints2dPerSide[2] = MyUtil.PointsTranslate(C, D, Cn, Dn, aPoints2dPerSide[2]);
                aPoints2dPerSide[3] = MyUtil.PointsTranslate(D, E, Dn, En, aPoints2dPerSide[3]);
                aPoints2dPerSide[4] = MyUtil.PointsTranslate(E, F, En, Fn, aPoints2dPerSide[4]);
                aPoints2dPerSide[5] = MyUtil.PointsTranslate(F, A, Fn, An, aPoints2dPerSide[5]);

                A = An; B = Bn; C = Cn; D = Dn; E = En; F = Fn;

                Point2D[] aPoints = new Point2D[nPoints];

                int pl = 0;
                for(int i = 0; i<aPointsPerSide.length; i++) {
                    int m = aPoints2dPerSide[i].size();
                    for (int j = 0; j < m; j++) {
                        aPoints[pl] = aPoints2dPerSide[i].get(j);
                        pl += 1;
                    }
                }

                //scale
                aPoints = MyUtil.PointsMultiply(aPoints, nPoints, mCurZoom);
                //offset
                aPoints = MyUtil.PointsAdd(aPoints, nPoints, mCurOffset);
                //now can stop here and create the polygon
                double[] xPoints = MyUtil.PointsGetX(aPoints, nPoints);
                double[] yPoints = MyUtil.PointsGetY(aPoints, nPoints);
                Common.println(String.format("x: %7.3f  y: %7.3f", aPoints[0].getX(), aPoints[0].getY()));

                // Negative iterations continue the outward color sequence, e.g. -3*2 + 1*5 = -1,
                // before it is folded into range.
                int color_index = -iter * mTsConfig.mFathSpiralHexagon.mIterFactor + (iarm * mTsConfig.mFathSpiralHexagon.mModW);
                if (mColorScheme != null && mColorScheme.IsEnabled()){
                    color_index = mColorScheme.Compute(-iter, iarm);
                    Common.println(String.format("color_index: %d", color_index));
                }
                color_index = MyUtil.PosMod(color_index, nofPatterns);
            
                switch (mOutputType) {
                case TYPE_OUTPUT_SCREEN:
                    // Polygons entirely outside the fitWidth by fitHeight area are skipped and
                    // counted toward the stop condition.
                    if (MyUtil.PolygonOutsideRectangle(xPoints, yPoints, nPoints, fitWidth, fitHeight)) {
                        NofStop += 1;
                    }
                    else{
                        NofStop = 0;
                        // Set the fill color for the polygon
                        color_index = MyUtil.PosMod(color_index, mFillColors.length);
                        Paint paint = mFillColors[color_index];
                        mGcPt.setFill(paint);
                        my_fillPolygon(mGcPt, xPoints, yPoints, nPoints);
                    }
                    break;
                case TYPE_OUTPUT_TESSELLATION:
                case TYPE_OUTPUT_MULTI_TESSELLATION:
                    // The inverse step is applied before drawing, since the first inward iteration
                    // is already one step in.
                    XformMatrix = XformMatrix.preMul(inv_Xform);
                    if (mOutputType == TYPE_OUTPUT_MULTI_TESSELLATION){
                        mTesselRepeat = color_index;
                    }
                    MyImage mtp = mTesselImage.mTesselPatterns[mTesselRepeat];
                    Point2D targetPoint = mOutputOffset.add(aPoints[0]);   //using only 1st point for this
                    targetPoint = AddSettingsOffset(targetPoint);
                    int nf = MyMergeMaskedTransform(mtp, XformMatrix, targetPoint);
                    Common.println(String.format("MergeMaskedTransform nof: %d", nf));
                    // A merge that writes nothing counts as an invisible iteration, like an
                    // off-screen polygon.
                    if (nf == 0){
                        NofStop += 1;
                    }
                    else{
                        NofStop = 0;
                    }
                    break;
                default:
                    break;
                }

                // stop once enough consecutive iterations produced nothing visible
                if (NofStop >= (mTsConfig.mFathSpiralHexagon.mNofArms1+1)){
                    Common.println(String.format("Quit at iteration: %d", iter));
                    break;
                }
            }

            Point2D A0 = MyUtil.PointCopy(aPoints2dPerSide0[0].get(0));
            Point2D B0 = MyUtil.PointCopy(aPoints2dPerSide0[1].get(0));
            Point2D C0 = MyUtil.PointCopy(aPoints2dPerSide0[2].get(0));
            Point2D D0 = MyUtil.PointCopy(aPoints2dPerSide0[3].get(0));
            Point2D E0 = MyUtil.PointCopy(aPoints2dPerSide0[4].get(0));
            Point2D F0 = MyUtil.PointCopy(aPoints2dPerSide0[5].get(0));

            Point2D An0 = mTsConfig.mFathSpiralHexagon.TimesTau(A0);
            Point2D Bn0 = mTsConfig.mFathSpiralHexagon.TimesTau(B0);
            Point2D Cn0 = mTsConfig.mFathSpiralHexagon.TimesTau(C0);
            Point2D Dn0 = mTsConfig.mFathSpiralHexagon.TimesTau(D0);
            Point2D En0 = mTsConfig.mFathSpiralHexagon.TimesTau(E0);
            Point2D Fn0 = mTsConfig.mFathSpiralHexagon.TimesTau(F0);

            aPoints2dPerSide0[0] = MyUtil.PointsTranslate(A0, B0, An0, Bn0, aPoints2dPerSide0[0]);
            aPoints2dPerSide0[1] = MyUtil.PointsTranslate(B0, C0, Bn0, Cn0, aPoints2dPerSide0[1]);
            aPoints2dPerSide0[2] = MyUtil.PointsTranslate(C0, D0, Cn0, Dn0, aPoints2dPerSide0[2]);
            aPoints2dPerSide0[3] = MyUtil.PointsTranslate(D0, E0, Dn0, En0, aPoints2dPerSide0[3]);
            aPoints2dPerSide0[4] = MyUtil.PointsTranslate(E0, F0, En0, Fn0, aPoints2dPerSide0[4]);
            aPoints2dPerSide0[5] = MyUtil.PointsTranslate(F0, A0, Fn0, An0, aPoints2dPerSide0[5]);

            XformMatrix0 = XformMatrix0.preMul(mTesselImage.mTesselMatrices[1]);
        }
    }

    /**
     * This draws a double spiral: for each arm it steps outward by sigma until steps shrink below
     * 0.4, then inward by the inverse until tiles stop showing. Arms are rotated by tau.
     */
    private void DrawSpiralDouble(GraphicsContext gcPt, List<MyPointX>[] aPointsPerSide) {
	List<Point2D>[] aPoints2dPerSide0 = new List[mTsConfig.mNof];
	List<Point2D>[] aPoints2dPerSide = new List[mTsConfig.mNof];
	int nofPatterns = mTsConfig.mNom;
	mTesselRepeat = 0;
	int nPoints = 0;
	for (int i = 0; i < aPointsPerSide.length; i++) {
	    nPoints += aPointsPerSide[i].size();
	}
	Point2D[] aPoints;
	int iter_max = mNofSpiralIterMax;
	int iter_min = mNofSpiralIterMin;
	int iarm_max = mTsConfig.mFathSpiralDouble.mNofArms2;
	// State 0 draws no tiles, because neither loop runs. State 1 draws only the base tile. State 2
	// draws every arm both ways.
	switch (mFillState) {
	case FS_NONE:
	    iter_max = -1;
	    iter_min = 1;
	    iarm_max = 1;
	    break;
	case FS_SINGLE:
	    iter_max = 0;
	    iter_min = 0;
	    iarm_max = 1;
	    break;
	case FS_FULL:
	    break;
	}

	// first loop over all iterations arms and size

	aPoints2dPerSide0 = Copy_PointsPerSideX(aPointsPerSide); // for arm
								 // increase
	MyMatrix XformMatrix;
	MyMatrix XformMatrix0 = new MyMatrix();
	for (int iarm = 0; iarm < iarm_max; iarm++) {
	    // This is a working copy, so the sigma steps leave the arm's start shape intact for the
	    // tau rotation below.
	    aPoints2dPerSide = Copy_PointsPerSide(aPoints2dPerSide0); // preserve
								      // aPoint2dPerisd0
	    Point2D A = MyUtil.PointCopy(aPoints2dPerSide[0].get(0));
	    Point2D B = MyUtil.PointCopy(aPoints2dPerSide[1].get(0));
	    Point2D C = MyUtil.PointCopy(aPoints2dPerSide[2].get(0));
	    Point2D D = MyUtil.PointCopy(aPoints2dPerSide[3].get(0));

	    Point2D An, Bn, Cn, Dn;
	    // The far-off start means the first step never meets the stop test below.
	    Point2D Prev_apoints = new Point2D(1e9, 1e9);
	    XformMatrix = XformMatrix0;
	    int color_index;
	    for (int iter = 0; iter <= iter_max; iter++) {
		if (iter > 0) {
		    An = mTsConfig.mFathSpiralDouble.TimesSigma(A);
		    Bn = mTsConfig.mFathSpiralDouble.TimesSigma(B);
		    Cn = mTsConfig.mFathSpiralDouble.TimesSigma(C);
		    Dn = mTsConfig.mFathSpiralDouble.TimesSigma(D);
		    aPoints2dPerSide[0] = MyUtil.PointsTranslate(A, B, An, Bn, aPoints2dPerSide[0]);
		    aPoints2dPerSide[1] = MyUtil.PointsTranslate(B, C, Bn, Cn, aPoints2dPerSide[1]);
		    aPoints2dPerSide[2] = MyUtil.PointsTranslate(C, D, Cn, Dn, aPoints2dPerSide[2]);
		    aPoints2dPerSide[3] = MyUtil.PointsTranslate(D, A, Dn, An, aPoints2dPerSide[3]);
		    A = An;
		    B = Bn;
		    C = Cn;
		    D = Dn;
		}

		aPoints = new Point2D[nPoints];
		int pl = 0;
		// The count nPoints comes from the input sides, so the moved sides must keep their point
		// counts.
		for (int i = 0; i < aPointsPerSide.length; i++) {
		    int m = aPoints2dPerSide[i].size();
		    for (int j = 0; j < m; j++) {
			aPoints[pl] = aPoints2dPerSide[i].get(j);
			pl++;
		    }
		}
		aPoints = MyUtil.PointsMultiply(aPoints, nPoints, mCurZoom); // spannelpoints
									     // zomen
		aPoints = MyUtil.PointsAdd(aPoints, nPoints, mCurOffset);
		double[] xPoints = MyUtil.PointsGetX(aPoints, nPoints);
		double[] yPoints = MyUtil.PointsGetY(aPoints, nPoints);

		Common.println(String.format("x: %7.3f  y: %7.3f", aPoints[0].getX(), aPoints[0].getY()));

		color_index = iter + iarm;
		if (mColorScheme != null && mColorScheme.IsEnabled()) {
		    color_index = mColorScheme.Compute(iter, iarm);
		    Common.println(String.format("color_index: %d", color_index));
		}
		color_index = MyUtil.PosMod(color_index, nofPatterns);
		Paint paint;
		Point2D targetPoint;
		switch (mOutputType) {
		case TYPE_OUTPUT_SCREEN:
		    // The fill colour count can differ from mNom, so the index is reduced again.
		    color_index = MyUtil.PosMod(color_index, mFillColors.length);
		    paint = mFillColors[color_index];
		    mGcPt.setFill(paint);
		    my_fillPolygon(mGcPt, xPoints, yPoints, nPoints);
		    break;
		case TYPE_OUTPUT_TESSELLATION:
		case TYPE_OUTPUT_MULTI_TESSELLATION:
		    if (mOutputType == TYPE_OUTPUT_MULTI_TESSELLATION) {
			// Type 3 picks the pattern by colour index. Type 2 keeps mTesselRepeat, which was
			// reset to 0 above.
			mTesselRepeat = color_index;
		    }
		    MyImage mtp = mTesselImage.mTesselPatterns[mTesselRepeat]; // set
									       // of
									       // images
		    targetPoint = mOutputOffset.add(aPoints[0]);
		    targetPoint = AddSettingsOffset(targetPoint);
		    MyMergeMaskedTransform(mtp, XformMatrix, targetPoint);
		    // The image transform advances by one sigma step, in line with the tile corners.
		    XformMatrix = XformMatrix.preMul(mTesselImage.mTesselMatrices[0]);
		    break;
		default:
		    break;
		}

		double dst = Prev_apoints.distance(aPoints[0]);
		Common.println(String.format("SpiralDouble dst: %7.3f", dst));
		// The distance is measured after zoom and offset, so this is in screen units: a step under
		// 0.4 ends the arm, and zooming in lets more steps run.
		if (dst < SPIRAL_CENTER_DST) { // volgende stap minder dan 1 pixel
		    break;
		}

		Prev_apoints = aPoints[0];
	    }

	    //
	    // next arm rotation
	    //
	    Point2D A0 = MyUtil.PointCopy(aPoints2dPerSide0[0].get(0));
	    Point2D B0 = MyUtil.PointCopy(aPoints2dPerSide0[1].get(0));
	    Point2D C0 = MyUtil.PointCopy(aPoints2dPerSide0[2].get(0));
	    Point2D D0 = MyUtil.PointCopy(aPoints2dPerSide0[3].get(0));
	    Point2D An0 = mTsConfig.mFathSpiralDouble.TimesTau(A0);
	    Point2D Bn0 = mTsConfig.mFathSpiralDouble.TimesTau(B0);
	    Point2D Cn0 = mTsConfig.mFathSpiralDouble.TimesTau(C0);
	    Point2D Dn0 = mTsConfig.mFathSpiralDouble.TimesTau(D0);
	    aPoints2dPerSide0[0] = MyUtil.PointsTranslate(A0, B0, An0, Bn0, aPoints2dPerSide0[0]);
	    aPoints2dPerSide0[1] = MyUtil.PointsTranslate(B0, C0, Bn0, Cn0, aPoints2dPerSide0[1]);
	    aPoints2dPerSide0[2] = MyUtil.PointsTranslate(C0, D0, Cn0, Dn0, aPoints2dPerSide0[2]);
	    aPoints2dPerSide0[3] = MyUtil.PointsTranslate(D0, A0, Dn0, An0, aPoints2dPerSide0[3]);

	    // next in iarm loop
	    XformMatrix0 = XformMatrix0.preMul(mTesselImage.mTesselMatrices[1]); // image
										 // rotation
										 // by
										 // tau
	}

	// again loop over all iterations, arms en size

	aPoints2dPerSide0 = Copy_PointsPerSideX(aPointsPerSide);
	XformMatrix0 = new MyMatrix();
	MyMatrix inv_Xform = mTesselImage.mTesselMatrices[0].Invert();
	for (int iarm = 0; iarm < iarm_max; iarm++) {
	    aPoints2dPerSide = Copy_PointsPerSide(aPoints2dPerSide0); // preserve
								      // for arm
								      // increase
	    Point2D A = MyUtil.PointCopy(aPoints2dPerSide[0].get(0));
	    Point2D B = MyUtil.PointCopy(aPoints2dPerSide[1].get(0));
	    Point2D C = MyUtil.PointCopy(aPoints2dPerSide[2].get(0));
	    Point2D D = MyUtil.PointCopy(aPoints2dPerSide[3].get(0));

	    Point2D An, Bn, Cn, Dn;
	    XformMatrix = XformMatrix0;
	    int NofStop = 0;

	    // This starts at 1 because the forward pass already drew step 0. It draws at most iter_min
	    // - 1 tiles inward.
	    for (int iter = 1; iter < iter_min; iter++) {
		An = mTsConfig.mFathSpiralDouble.TimesSigmaInv(A);
		Bn = mTsConfig.mFathSpiralDouble.TimesSigmaInv(B);
		Cn = mTsConfig.mFathSpiralDouble.TimesSigmaInv(C);
		Dn = mTsConfig.mFathSpiralDouble.TimesSigmaInv(D);
		aPoints2dPerSide[0] = MyUtil.PointsTranslate(A, B, An, Bn, aPoints2dPerSide[0]);
		aPoints2dPerSide[1] = MyUtil.PointsTranslate(B, C, Bn, Cn, aPoints2dPerSide[1]);
		aPoints2dPerSide[2] = MyUtil.PointsTranslate(C, D, Cn, Dn, aPoints2dPerSide[2]);
		aPoints2dPerSide[3] = MyUtil.PointsTranslate(D, A, Dn, An, aPoints2dPerSide[3]);
		A = An;
		B = Bn;
		C = Cn;
		D = Dn;

		aPoints = new Point2D[nPoints];
		int pl = 0;
		for (int i = 0; i < aPointsPerSide.length; i++) {
		    int m = aPoints2dPerSide[i].size();
		    for (int j = 0; j < m; j++) {
			aPoints[pl] = aPoints2dPerSide[i].get(j);
			pl++;
		    }
		}
		aPoints = MyUtil.PointsMultiply(aPoints, nPoints, mCurZoom);
		aPoints = MyUtil.PointsAdd(aPoints, nPoints, mCurOffset);
		double[] xPoints = MyUtil.PointsGetX(aPoints, nPoints);
		double[] yPoints = MyUtil.PointsGetY(aPoints, nPoints);

		Common.println(String.format("x: %7.3f  y: %7.3f", aPoints[0].getX(), aPoints[0].getY()));

		// Indices here go negative (iter 3, arm 1 gives -2), so PosMod has to fold them into the
		// pattern range.
		int color_index = -iter + iarm;
		if (mColorScheme != null && mColorScheme.IsEnabled()) {
		    color_index = mColorScheme.Compute(-iter, iarm);
		    Common.println(String.format("color_index: %d", color_index));
		}
		color_index = MyUtil.PosMod(color_index, nofPatterns);
		Paint paint;
		Point2D targetPoint;
		switch (mOutputType) {
		case TYPE_OUTPUT_SCREEN:
		    if (MyUtil.PolygonOutsideRectangle(xPoints, yPoints, nPoints, fitWidth, fitHeight)) {
			NofStop++;
		    } else {
			NofStop = 0;
			color_index = MyUtil.PosMod(color_index, mFillColors.length);
			paint = mFillColors[color_index];
			mGcPt.setFill(paint);
			my_fillPolygon(mGcPt, xPoints, yPoints, nPoints);
		    }
		    break;
		case TYPE_OUTPUT_TESSELLATION:
		case TYPE_OUTPUT_MULTI_TESSELLATION:
		    // The step back by the inverse comes before drawing, because this loop starts one
		    // sigma step inward. The forward loop steps its matrix after drawing.
		    XformMatrix = XformMatrix.preMul(inv_Xform); // image step
							 // back by sigma
		    if (mOutputType == TYPE_OUTPUT_MULTI_TESSELLATION) {
			mTesselRepeat = color_index;
		    }
		    MyImage mtp = mTesselImage.mTesselPatterns[mTesselRepeat]; // set
									       // of
									       // images
		    targetPoint = mOutputOffset.add(aPoints[0]);
		    targetPoint = AddSettingsOffset(targetPoint);
		    int nf = MyMergeMaskedTransform(mtp, XformMatrix, targetPoint);
		    Common.println(String.format("MergeMaskedTransform nof: %d", nf));
		    if (nf == 0) {
			NofStop++;
		    } else {
			NofStop = 0;
		    }
		    break;
		default:
		    break;
		}

		// The backward arm ends after mNofArms1 steps in a row that drew nothing: off screen for
		// fills, or no merged pixels for images. Any drawn step resets the count. Other output
		// types never count, so they run to iter_min.
		if (NofStop >= mTsConfig.mFathSpiralDouble.mNofArms1) {
		    Common.println(String.format("Quit at iteration: %d", iter));
		    break;
		}
	    }

	    //
	    // next arm rotation by tau
	    //
	    Point2D A0 = MyUtil.PointCopy(aPoints2dPerSide0[0].get(0));
	    Point2D B0 = MyUtil.PointCopy(aPoints2dPerSide0[1].get(0));
	    Point2D C0 = MyUtil.PointCopy(aPoints2dPerSide0[2].get(0));
	    Point2D D0 = MyUtil.PointCopy(aPoints2dPerSide0[3].get(0));
	    Point2D An0 = mTsConfig.mFathSpiralDouble.TimesTau(A0);
	    Point2D Bn0 = mTsConfig.mFathSpiralDouble.TimesTau(B0);
	    Point2D Cn0 = mTsConfig.mFathSpiralDouble.TimesTau(C0);
	    Point2D Dn0 = mTsConfig.mFathSpiralDouble.TimesTau(D0);
	    aPoints2dPerSide0[0] = MyUtil.PointsTranslate(A0, B0, An0, Bn0, aPoints2dPerSide0[0]);
	    aPoints2dPerSide0[1] = MyUtil.PointsTranslate(B0, C0, Bn0, Cn0, aPoints2dPerSide0[1]);
	    aPoints2dPerSide0[2] = MyUtil.PointsTranslate(C0, D0, Cn0, Dn0, aPoints2dPerSide0[2]);
	    aPoints2dPerSide0[3] = MyUtil.PointsTranslate(D0, A0, Dn0, An0, aPoints2dPerSide0[3]);

	    // next in loop for over all arms
	    XformMatrix0 = XformMatrix0.preMul(mTesselImage.mTesselMatrices[1]); // image
										 // rotation
										 // by
										 // tau
	}

    }
	
	private void DrawFathMirror(GraphicsContext gcPt) {
		List<Point2D>[] aPoints2dPerSide;
		double as = mTsConfig.mFathMirror.side_a * mTsConfig.mFathMirror.s;
		double sa = mTsConfig.mFathMirror.s / mTsConfig.mFathMirror.side_a;
		double cos_b = Math.cos(mTsConfig.mFathMirror.angle_b);
		double sin_b = Math.sin(mTsConfig.mFathMirror.angle_b);
		double scos = mTsConfig.mFathMirror.s * cos_b;
		double ssin = mTsConfig.mFathMirror.s * sin_b;
		int nofPatterns = mTsConfig.mNom;
		if (mOutputType == TYPE_OUTPUT_SCREEN) {
			// In fill mode, scheme colours wrap at the number of fill colours rather than at mNom.
			nofPatterns = Math.min(nofPatterns, mFillColors.length);
		}
		mTesselRepeat = 0;
		boolean bStop;
		for (int f = 0; f < mTsConfig.mNoFrames; f++) {	// calculate  aPoints2dPerSide
			int ns = mTsConfig.maFrames[f].mNoSides;
			// Generic arrays cannot be created directly, hence the raw List array and the
			// unchecked cast. The loop runs over mPointsPerSide.length, which must not exceed
			// mNoSides.
			aPoints2dPerSide = (List<Point2D>[]) new List[ns];
			List<MyPointX>[] aPointsPerSide = mTsConfig.maFrames[f].mPointsPerSide;
			int nPoints = 0;
			for (int i = 0; i < aPointsPerSide.length; i++) {
				nPoints += aPointsPerSide[i].size();
				aPoints2dPerSide[i] = new ArrayList<Point2D>();
				for (int j = 0; j < aPointsPerSide[i].size(); j++) {		
					aPoints2dPerSide[i].add(aPointsPerSide[i].get(j).p);
				}
			}
			mTsConfig.maFrames[f].nPoints = nPoints;
			mTsConfig.maFrames[f].aPoints2dPerSide = aPoints2dPerSide;
		}
		// Needs at least two frames with at least four non-empty side lists each. Only the first
		// point of a side serves as a key point.
		Point2D F = MyUtil.PointCopy(mTsConfig.maFrames[1].aPoints2dPerSide[0].get(0));
		Point2D B = MyUtil.PointCopy(mTsConfig.maFrames[0].aPoints2dPerSide[0].get(0));	// B,C =vertices, A,D=edge midpoints
		Point2D C = MyUtil.PointCopy(mTsConfig.maFrames[0].aPoints2dPerSide[1].get(0));	// C,D, ..  rotated
		Point2D A = MyUtil.PointCopy(mTsConfig.maFrames[0].aPoints2dPerSide[2].get(0));
		Point2D D1 = MyUtil.PointCopy(mTsConfig.maFrames[1].aPoints2dPerSide[2].get(0));
		Point2D E = MyUtil.PointCopy(mTsConfig.maFrames[1].aPoints2dPerSide[3].get(0));
		// The centre is the midpoint of A and F in screen coordinates. For example, A (0,0), F
		// (4,2), zoom 2 and offset (10,10) give (14,12), and Center2 is (28,24).
		Point2D Center = A.add(F);Center = Center.multiply(0.5); Center = Center.multiply(mCurZoom); 
		Center = Center.add(mCurOffset);
		// Twice the centre is passed to PointsReverse to build the second copy of every polygon.
		Point2D Center2 = Center.multiply(2.0);
		int iter_max = mNofSpiralIterMax;														// max nof fractal iterations
		int iter_min = mNofSpiralIterMin;														// min  .. 
		// State 0 skips both loops, so nothing is drawn. State 1 draws only iteration 0, and in
		// fill mode without its second copy. Other states use the configured limits.
		switch(mFillState) {
		case FS_NONE: iter_max = -1; iter_min = 1; break;
		case FS_SINGLE: iter_max = 0; iter_min = 0; break;
		default: break;
		}
		// Far-off start value, so the first distance check never stops the loop.
		Point2D Prev_apoints = new Point2D(1e9, 1e9); 
		Point2D An, Bn, Cn, Dn, En, Fn,BA,CA, AC, FD;
		double bx, by, dx, dy;
		MyMatrix XformMatrix = new MyMatrix();
		MyMatrix RotMatrix = MyMatrix.Rotate(Math.PI);
		for (int iter = 0; iter <= iter_max; iter++) {
			if (iter > 0) {
				AC = A.subtract(C);
				dx = AC.getX(); dy = AC.getY();
				// (bx, by) is A - C rotated by -angle_b and scaled by s, so An = A + s·R(-b)(A -
				// C). The other key points shift one role along: Bn = D1, Cn = A, Fn = E.
				bx = dx * scos + dy * ssin; by = dy * scos - dx * ssin;
				An = A.add(bx, by); 
				Bn = MyUtil.PointCopy(D1); Cn= MyUtil.PointCopy(A);
				Fn = MyUtil.PointCopy(E);
				BA = Bn.subtract(An); Dn = BA.multiply(as); Dn = Dn.add(An);
				FD = Fn.subtract(Dn); En = FD.multiply(sa); En = En.add(Dn);
				// Each side list is remapped from its old edge endpoints to the new ones, so all
				// eight calls must read the old A to F; the reassignment of A to F must stay after
				// them.
				mTsConfig.maFrames[0].aPoints2dPerSide[0] = MyUtil.PointsTranslate(B, C, Bn, Cn, mTsConfig.maFrames[0].aPoints2dPerSide[0]);
				mTsConfig.maFrames[0].aPoints2dPerSide[1] = MyUtil.PointsTranslate(C, A, Cn, An, mTsConfig.maFrames[0].aPoints2dPerSide[1]);
				mTsConfig.maFrames[0].aPoints2dPerSide[2] = MyUtil.PointsTranslate(A, D1, An, Dn, mTsConfig.maFrames[0].aPoints2dPerSide[2]);
				mTsConfig.maFrames[0].aPoints2dPerSide[3] = MyUtil.PointsTranslate(D1, B, Dn, Bn, mTsConfig.maFrames[0].aPoints2dPerSide[3]);
				mTsConfig.maFrames[1].aPoints2dPerSide[0] = MyUtil.PointsTranslate(F, B, Fn, Bn, mTsConfig.maFrames[1].aPoints2dPerSide[0]);
				mTsConfig.maFrames[1].aPoints2dPerSide[1] = MyUtil.PointsTranslate(B, D1, Bn, Dn, mTsConfig.maFrames[1].aPoints2dPerSide[1]);
				mTsConfig.maFrames[1].aPoints2dPerSide[2] = MyUtil.PointsTranslate(D1, E, Dn, En, mTsConfig.maFrames[1].aPoints2dPerSide[2]);
				mTsConfig.maFrames[1].aPoints2dPerSide[3] = MyUtil.PointsTranslate(E, F, En, Fn, mTsConfig.maFrames[1].aPoints2dPerSide[3]);
				A = An; B = Bn; C = Cn; D1 = Dn; E = En; F = Fn;
			}
			Point2D[] aPoints = null;
			for (int f = 0; f < mTsConfig.mNoFrames; f++) {
				int nPoints = mTsConfig.maFrames[f].nPoints;
				aPoints2dPerSide = mTsConfig.maFrames[f].aPoints2dPerSide;
				aPoints = new Point2D[nPoints];
				int pl = 0;
				for (int i = 0; i < aPoints2dPerSide.length; i++) {
					int m = aPoints2dPerSide[i].size();
					for (int j = 0; j < m; j++) {
						aPoints[pl] = aPoints2dPerSide[i].get(j);
						pl++;
					}
				}
				aPoints = MyUtil.PointsMultiply(aPoints, nPoints, (mCurZoom));
				aPoints = MyUtil.PointsAdd(aPoints, nPoints, (mCurOffset));
				double[] xPoints = MyUtil.PointsGetX(aPoints, nPoints);
				double[] yPoints = MyUtil.PointsGetY(aPoints, nPoints);
				double[] xPoints2 = MyUtil.PointsReverse(xPoints, nPoints, Center2.getX());
				double[] yPoints2 = MyUtil.PointsReverse(yPoints, nPoints, Center2.getY());
				int color_index = iter;
				switch (mOutputType) {
				case TYPE_OUTPUT_SCREEN: 		// Fill
					// Default fill colour uses four slots per frame: two for the first copy,
					// alternating with the parity of iter, and two for the second copy. For
					// example, f 1 and iter 3 give 5 and 7.
					color_index = 4 * f + MyUtil.PosMod(iter, 2);
					if(mColorScheme != null && mColorScheme.IsEnabled()) {
						color_index = mColorScheme.Compute(0, iter);						// FillColor
						// Scheme colours wrap at nofPatterns, then each frame is offset by 8 and
						// the result is wrapped into mFillColorsParm. For example, Compute 6,
						// nofPatterns 4, f 1 and 16 colours give 2 + 8 = 10.
						color_index = MyUtil.PosMod(color_index, nofPatterns);
						color_index = color_index + f * 8; 
						color_index = MyUtil.PosMod(color_index, mFillColorsParm.length);
						Common.println(String.format("color_index-1: %d", color_index));
					}
					Paint paint = mFillColorsParm[color_index];
					mGcPt.setFill(paint);
					my_fillPolygon(mGcPt, xPoints, yPoints, nPoints);
					if (iter_max > 0) {
						color_index = 4 * f + 2 + MyUtil.PosMod(iter, 2);
						if(mColorScheme != null && mColorScheme.IsEnabled()) {
							color_index = mColorScheme.Compute(1, iter);						// FillColor
							color_index = MyUtil.PosMod(color_index, nofPatterns);
							color_index = color_index + f * 8; 
							color_index = MyUtil.PosMod(color_index, mFillColorsParm.length);
							Common.println(String.format("color_index-1: %d", color_index));
						}
						paint = mFillColorsParm[color_index];
						mGcPt.setFill(paint);
						my_fillPolygon(mGcPt, xPoints2, yPoints2, nPoints);
					}
					break;
				case TYPE_OUTPUT_TESSELLATION:			// Canvas
				case TYPE_OUTPUT_MULTI_TESSELLATION:			// Varying
					// Patterns are placed once per iteration, anchored at the first point of frame
					// 1. In mode 2, mTesselRepeat stays 0, so only the first pattern is used.
					if (f == 1) {
						if (mOutputType == TYPE_OUTPUT_MULTI_TESSELLATION) {
							mTesselRepeat = MyUtil.PosMod(iter, nofPatterns);
							if (mColorScheme != null && mColorScheme.IsEnabled()) {
								color_index = mColorScheme.Compute(0, iter);
								color_index = MyUtil.PosMod(color_index, nofPatterns);
								Common.println(String.format("color_index-1: %d", color_index));
								mTesselRepeat = color_index;
							}
						}
						MyImage mtp = mTesselImage.mTesselPatterns[mTesselRepeat];
						Point2D targetPoint = mOutputOffset.add(aPoints[0]);
						targetPoint = AddSettingsOffset(targetPoint);
						MyMergeMaskedTransform(mtp, XformMatrix, targetPoint);
						if (mOutputType == TYPE_OUTPUT_MULTI_TESSELLATION && mColorScheme != null && mColorScheme.IsEnabled()) {
							color_index = mColorScheme.Compute(1, iter);
							color_index = MyUtil.PosMod(color_index, nofPatterns);
							Common.println(String.format("color_index-2: %d", color_index));
							mTesselRepeat = color_index;
							mtp = mTesselImage.mTesselPatterns[mTesselRepeat];
						}
						// The second copy uses the same accumulated transform, turned by PI.
						MyMatrix XformMatrix2 = XformMatrix.preMul(RotMatrix);
						Point2D targetPoint2 = mOutputOffset.add(xPoints2[0], yPoints2[0]);
						targetPoint2 = AddSettingsOffset(targetPoint2);
						MyMergeMaskedTransform(mtp, XformMatrix2, targetPoint2);
						// After iteration n, the transform holds n products of mTesselMatrices[0].
						// The inward pass restarts from identity and uses the inverse.
						XformMatrix = XformMatrix.preMul(mTesselImage.mTesselMatrices[0]);
					}
					break;
				}
			}
			double dst = Prev_apoints.distance(aPoints[0]); 
			Common.println(String.format("FathMirror dst: %7.3f", dst));
			// The outward spiral stops once the first point of the last frame moves less than 0.4
			// screen units between iterations.
			if (dst < SPIRAL_CENTER_DST) {
				break;
			}
			Prev_apoints = aPoints[0];
		}
		// Reciprocal factors for the inward pass. For example, side_a 0.5 and s 2 give inv_as 1.0
		// and a_inv_s 0.25.
		double inv_as = 1.0 / (mTsConfig.mFathMirror.side_a * mTsConfig.mFathMirror.s);
		double a_inv_s = mTsConfig.mFathMirror.side_a / mTsConfig.mFathMirror.s;
		double inv_scos = cos_b/mTsConfig.mFathMirror.s;
		double inv_ssin = sin_b/mTsConfig.mFathMirror.s;
		mTsConfig.mFathMirror.Print();
		Common.println(String.format("inv_as: %f  a_inv_s: %f", inv_as, a_inv_s));
		Common.println(String.format("inv_scos: %f  inv_ssin: %f", inv_scos, inv_ssin));
		// The outward pass overwrote aPoints2dPerSide, so the base shape is rebuilt from
		// mPointsPerSide. nPoints from the first pass is kept.
		for (int f = 0; f < mTsConfig.mNoFrames; f++) {	// recalculate  aPoints2dPerSide
			int ns = mTsConfig.maFrames[f].mNoSides;
			aPoints2dPerSide = (List<Point2D>[]) new List[ns];
			List<MyPointX>[] aPointsPerSide = mTsConfig.maFrames[f].mPointsPerSide;
			for (int i = 0; i < aPointsPerSide.length; i++) {
				aPoints2dPerSide[i] = new ArrayList<Point2D>();
				for (int j = 0; j < aPointsPerSide[i].size(); j++) {		
					aPoints2dPerSide[i].add(aPointsPerSide[i].get(j).p);
				}
			}
			mTsConfig.maFrames[f].aPoints2dPerSide = aPoints2dPerSide;
		}
		F = MyUtil.PointCopy(mTsConfig.maFrames[1].aPoints2dPerSide[0].get(0));
		B = MyUtil.PointCopy(mTsConfig.maFrames[0].aPoints2dPerSide[0].get(0));	// B,C =vertices, A,D=edge midpoints
		C = MyUtil.PointCopy(mTsConfig.maFrames[0].aPoints2dPerSide[1].get(0));	// C,D rotated
		A = MyUtil.PointCopy(mTsConfig.maFrames[0].aPoints2dPerSide[2].get(0));
		D1 = MyUtil.PointCopy(mTsConfig.maFrames[1].aPoints2dPerSide[2].get(0));
		E = MyUtil.PointCopy(mTsConfig.maFrames[1].aPoints2dPerSide[3].get(0));
		MyMatrix inv_Xform = mTesselImage.mTesselMatrices[0].Invert(); 
		XformMatrix = new MyMatrix();
		// Starts at 1 because iteration 0 was drawn by the outward pass; colours and patterns here
		// use -iter.
		for (int iter = 1; iter < iter_min; iter++) {
			An = MyUtil.PointCopy(C); Dn = MyUtil.PointCopy(B); En = MyUtil.PointCopy(F);
			CA = C.subtract(A); dx = CA.getX();  dy = CA.getY();
			// This inverts the outward step: C - A is rotated by +angle_b and divided by s, and
			// the roles shift back (An = C, Dn = B, En = F).
			bx = dx * inv_scos - dy * inv_ssin; by = dy * inv_scos + dx * inv_ssin;
			Cn = C.add(bx, by); 
					Bn = B.subtract(C); Bn = Bn.multiply(inv_as);Bn = Bn.add(C);
					Fn = En.subtract(Dn); Fn = Fn.multiply(a_inv_s);Fn = Fn.add(Dn);
					mTsConfig.maFrames[0].aPoints2dPerSide[0] = MyUtil.PointsTranslate(B, C, Bn, Cn, mTsConfig.maFrames[0].aPoints2dPerSide[0]);
					mTsConfig.maFrames[0].aPoints2dPerSide[1] = MyUtil.PointsTranslate(C, A, Cn, An, mTsConfig.maFrames[0].aPoints2dPerSide[1]);
					mTsConfig.maFrames[0].aPoints2dPerSide[2] = MyUtil.PointsTranslate(A, D1, An, Dn, mTsConfig.maFrames[0].aPoints2dPerSide[2]);
					mTsConfig.maFrames[0].aPoints2dPerSide[3] = MyUtil.PointsTranslate(D1, B, Dn, Bn, mTsConfig.maFrames[0].aPoints2dPerSide[3]);
					mTsConfig.maFrames[1].aPoints2dPerSide[0] = MyUtil.PointsTranslate(F, B, Fn, Bn, mTsConfig.maFrames[1].aPoints2dPerSide[0]);
					mTsConfig.maFrames[1].aPoints2dPerSide[1] = MyUtil.PointsTranslate(B, D1, Bn, Dn, mTsConfig.maFrames[1].aPoints2dPerSide[1]);
					mTsConfig.maFrames[1].aPoints2dPerSide[2] = MyUtil.PointsTranslate(D1, E, Dn, En, mTsConfig.maFrames[1].aPoints2dPerSide[2]);
					mTsConfig.maFrames[1].aPoints2dPerSide[3] = MyUtil.PointsTranslate(E, F, En, Fn, mTsConfig.maFrames[1].aPoints2dPerSide[3]);
					A = An; B = Bn; C = Cn; D1 = Dn; E = En; F = Fn;
			int NofStop = 0;
			for (int f = 0; f < mTsConfig.mNoFrames; f++) {
				int nPoints = mTsConfig.maFrames[f].nPoints;
				aPoints2dPerSide = mTsConfig.maFrames[f].aPoints2dPerSide;
				Point2D[] aPoints = new Point2D[nPoints];
				int pl = 0;
				for (int i = 0; i < aPoints2dPerSide.length; i++) {
					int m = aPoints2dPerSide[i].size();
					for (int j = 0; j < m; j++) {
						aPoints[pl] = aPoints2dPerSide[i].get(j);
						pl++;
					}
				}
				aPoints = MyUtil.PointsMultiply(aPoints, nPoints, (mCurZoom));
				aPoints = MyUtil.PointsAdd(aPoints, nPoints, (mCurOffset));
				double[] xPoints = MyUtil.PointsGetX(aPoints, nPoints);
				double[] yPoints = MyUtil.PointsGetY(aPoints, nPoints);
				double[] xPoints2 = MyUtil.PointsReverse(xPoints, nPoints, Center2.getX());
				double[] yPoints2 = MyUtil.PointsReverse(yPoints, nPoints, Center2.getY());
				int color_index = -iter;
				switch (mOutputType) {
				case TYPE_OUTPUT_SCREEN: 		// Fill
					// Only the inward pass culls polygons outside the canvas; the outward pass is
					// bounded by distance instead.
					bStop = MyUtil.PolygonOutsideRectangle( xPoints, yPoints, nPoints, fitWidth, fitHeight) ;
					if (bStop) {
						NofStop++;
					} else {
						color_index = 4 * f + MyUtil.PosMod(-iter, 2);
						if(mColorScheme != null && mColorScheme.IsEnabled()) {
							color_index = mColorScheme.Compute(0, -iter);						// FillColor
							color_index = MyUtil.PosMod(color_index, nofPatterns);
							color_index = color_index + f * 8;
							color_index = MyUtil.PosMod(color_index, mFillColorsParm.length);
							Common.println(String.format("color_index-1: %d", color_index));
						}
						Paint paint = mFillColorsParm[color_index];
						mGcPt.setFill(paint);
						my_fillPolygon(mGcPt, xPoints, yPoints, nPoints);
					}
					bStop = MyUtil.PolygonOutsideRectangle( xPoints2, yPoints2, nPoints, fitWidth, fitHeight) ;
					if (bStop) {
						NofStop++;
					} else {
						color_index = 4 * f + 2 + MyUtil.PosMod(-iter, 2);
						if(mColorScheme != null && mColorScheme.IsEnabled()) {
							color_index = mColorScheme.Compute(1, -iter);						// FillColor
							color_index = MyUtil.PosMod(color_index, nofPatterns);
							color_index = color_index + f * 8;
							color_index = MyUtil.PosMod(color_index, mFillColorsParm.length);
							Common.println(String.format("color_index-1: %d", color_index));
						}
						Paint paint2 = mFillColorsParm[color_index];
						mGcPt.setFill(paint2);
						my_fillPolygon(mGcPt, xPoints2, yPoints2, nPoints);
					}
					break;
				case TYPE_OUTPUT_TESSELLATION:			// Canvas
				case TYPE_OUTPUT_MULTI_TESSELLATION:			// Varying
					if (f == 1) {
						// Pre-multiplied before drawing, so inward iteration k applies the inverse
						// k times.
						XformMatrix = XformMatrix.preMul(inv_Xform);					//  an option to pre-calculate and store XformMatrix per iter <---
						if (mOutputType == TYPE_OUTPUT_MULTI_TESSELLATION) {
							mTesselRepeat = MyUtil.PosMod(-iter, nofPatterns);
							if (mColorScheme != null && mColorScheme.IsEnabled()) {
								color_index = mColorScheme.Compute(0, -iter);
								color_index = MyUtil.PosMod(color_index, nofPatterns);
								Common.println(String.format("color_index-1: %d", color_index));
								mTesselRepeat = color_index;
							}						
						}
						MyImage mtp = mTesselImage.mTesselPatterns[mTesselRepeat];
						Point2D targetPoint = mOutputOffset.add(aPoints[0]);
						targetPoint = AddSettingsOffset(targetPoint);
						int nf = MyMergeMaskedTransform(mtp, XformMatrix, targetPoint);
						Common.println(String.format("MergeMaskedTransform-1 nof: %d", nf));
						// A merge that writes nothing counts as two off-screen polygons.
						if (nf == 0)	NofStop += 2;
						if (mOutputType == TYPE_OUTPUT_MULTI_TESSELLATION && mColorScheme != null && mColorScheme.IsEnabled()) {
							color_index = mColorScheme.Compute(1, -iter);
							color_index = MyUtil.PosMod(color_index, nofPatterns);
							Common.println(String.format("color_index-2: %d", color_index));
							mTesselRepeat = color_index;
							mtp = mTesselImage.mTesselPatterns[mTesselRepeat];
						}						
						MyMatrix XformMatrix2 = XformMatrix.preMul(RotMatrix);
						Point2D targetPoint2 = mOutputOffset.add(new Point2D(xPoints2[0], yPoints2[0])) ;
						targetPoint2 = AddSettingsOffset(targetPoint2);
						nf = MyMergeMaskedTransform(mtp, XformMatrix2, targetPoint2);
						Common.println(String.format("MergeMaskedTransform-2 nof: %d", nf));
						if (nf == 0)	NofStop += 2;
					}
					break;
				}
			}
			// Stop once four polygons lie outside the fitWidth x fitHeight rectangle, or two
			// pattern merges wrote nothing. With two frames in fill mode, that means every
			// polygon.
			if (NofStop >= 4) { 
				Common.println(String.format("Quit at iteration: %d", iter));
				break;
			}
		}
	}
	/**
	 * Applies m about c instead of the origin: shift by -c, transform, then shift back by c.
	 */
	private Point2D SpiralPoint(Point2D pt, Point2D c, MyMatrix m) {
		Point2D B1 = pt.subtract(c);
		Point2D B2 = m.postMul(B1);
		return B2.add(c);
	}

    /**
     * Draws a six-sided tile and its spiral copies: first with TransMatrix from step 0, then with
     * its inverse from the restored original tile.
     */
    private void DrawFathQuad(GraphicsContext gcPt, List<MyPointX>[] aPointsPerSide) {
        // turning center point
        double cos_a = Math.cos(mTsConfig.mFathQuad.angle_a);
        double sin_a = Math.sin(mTsConfig.mFathQuad.angle_a);
        // Spiral center in the frame where figure_A is (0,0) and figure_C is (-side_b,0): center =
        // (s - cos a, -sin a) * (1 - side_b*s) / ((s - cos a)^2 + sin^2 a). With s = 0.5, a = 90
        // degrees and side_b = 1: teller 0.5, noemer 1.25, tfactor 0.4, center (0.2, -0.4). With s
        // = 1 and a = 0 the denominator is 0, so the center becomes infinite or NaN.
        double teller = 1.0 - mTsConfig.mFathQuad.side_b * mTsConfig.mFathQuad.s;
        double noemer1 = (mTsConfig.mFathQuad.s - cos_a);
        double noemer = (noemer1) * (noemer1) + (sin_a) * (sin_a);
        double tfactor = teller / noemer;
        double centerx = noemer1 * tfactor;
        double centery = sin_a * tfactor;
        Point2D center = new Point2D(centerx, -centery);
        Point2D figure_A = new Point2D(0, 0);
        Point2D figure_C = new Point2D(-mTsConfig.mFathQuad.side_b, 0);
        Point2D corner2 = mTsConfig.maCorners[2];
        Point2D corner3 = mTsConfig.maCorners[3];
        // The center is carried from the figure frame onto the tile by passing it to ScaleRotate
        // along with figure_C, figure_A and corners 2 and 3.
        Point2D scenter = MyUtil.ScaleRotate(figure_C, figure_A, center,
                corner2, corner3);
        MyMatrix TransMatrix = MyMatrix.Rotate(mTsConfig.mFathQuad.angle_a);
        TransMatrix.AddScale(mTsConfig.mFathQuad.s);
        int nofPatterns = mTsConfig.mNom;
        if(mOutputType == TYPE_OUTPUT_SCREEN) {
            // The clamp keeps iter % nofPatterns inside mFillColors. A zero mNom makes % throw
            // ArithmeticException in modes 0 and 3.
            nofPatterns = Math.min(nofPatterns, mFillColors.length);
        }
        mTesselRepeat = 0;
        // Sized by mNof but filled once per entry of aPointsPerSide, so mNof must be at least
        // aPointsPerSide.length. Sides 0 to 5 must exist and be non-empty, because their first
        // points are the corners.
        List<Point2D>[] aPoints2dPerSide = new List[mTsConfig.mNof];
        int nPoints = 0;
        for (int i = 0; i < aPointsPerSide.length; i++) {
            nPoints += aPointsPerSide[i].size();
            aPoints2dPerSide[i] = new ArrayList<Point2D>();
            for (int j = 0; j < aPointsPerSide[i].size(); j++) {
                aPoints2dPerSide[i].add(aPointsPerSide[i].get(j).p);
            }
        }
        // The first point of each side is its start corner. Side i runs from its corner to the
        // start corner of side i+1, which is the pair each PointsTranslate call receives.
        Point2D B = MyUtil.PointCopy(aPoints2dPerSide[0].get(0));
        Point2D D = MyUtil.PointCopy(aPoints2dPerSide[1].get(0));
        Point2D C = MyUtil.PointCopy(aPoints2dPerSide[2].get(0));
        Point2D A = MyUtil.PointCopy(aPoints2dPerSide[3].get(0));
        Point2D E = MyUtil.PointCopy(aPoints2dPerSide[4].get(0));
        Point2D F = MyUtil.PointCopy(aPoints2dPerSide[5].get(0));
  
        int iter_max = mNofSpiralIterMax;
        int iter_min = mNofSpiralIterMin;
        // 0 skips both loops and 1 draws only the unmoved tile at step 0. Any other value runs
        // both loops up to their caps.
        switch (mFillState) {
            case FS_NONE:// nothing will be drawn
                iter_max = -1;
                iter_min = 1;
                break;
            case FS_SINGLE:// domain will not be fully filled
                iter_max = 0;
                iter_min = 0;
                break;
        }
        // This sentinel lies far from any canvas point, so the first distance test can never end
        // the loop.
        Point2D Prev_apoints = new Point2D(1e9, 1e9);
        MyMatrix XformMatrix = new MyMatrix();
        // draw tesselation for several loops with iteration
        for (int iter = 0; iter <= iter_max; iter++) {
            if (iter > 0) {
                Point2D An = SpiralPoint(A, scenter, TransMatrix);
                Point2D Bn = SpiralPoint(B, scenter, TransMatrix);
                Point2D Cn = SpiralPoint(C, scenter, TransMatrix);
                Point2D Dn = SpiralPoint(D, scenter, TransMatrix);
                Point2D En = SpiralPoint(E, scenter, TransMatrix);
                Point2D Fn = SpiralPoint(F, scenter, TransMatrix);
                aPoints2dPerSide[0] = MyUtil.PointsTranslate(B, D, Bn, Dn,
                        aPoints2dPerSide[0]);
                aPoints2dPerSide[1] = MyUtil.PointsTranslate(D, C, Dn, Cn,
                        aPoints2dPerSide[1]);
                aPoints2dPerSide[2] = MyUtil.PointsTranslate(C, A, Cn, An,
                        aPoints2dPerSide[2]);
                aPoints2dPerSide[3] = MyUtil.PointsTranslate(A, E, An, En,
                        aPoints2dPerSide[3]);
                aPoints2dPerSide[4] = MyUtil.PointsTranslate(E, F, En, Fn,
                        aPoints2dPerSide[4]);
                aPoints2dPerSide[5] = MyUtil.PointsTranslate(F, B, Fn, Bn,
                        aPoints2dPerSide[5]);
                A = An;
                B = Bn;
                C = Cn;
                D = Dn;
                E = En;
                F = Fn;
            }
            // The sides are joined in order into one outline. aPoints has a fixed length of
            // nPoints, so the sides must keep their sizes across steps.
            Point2D[] aPoints = new Point2D[nPoints];
            int pl = 0;
            for (int i = 0; i < aPointsPerSide.length; i++) {
                int m = aPoints2dPerSide[i].size();
                for (int j = 0; j < m; j++) {
                    aPoints[pl] = aPoints2dPerSide[i].get(j);
                    pl++;
                }
            }
            // Model points become canvas points: scaled by mCurZoom, then shifted by mCurOffset.
            aPoints = MyUtil.PointsMultiply(aPoints, nPoints, mCurZoom);
            aPoints = MyUtil.PointsAdd(aPoints, nPoints, mCurOffset);
            double[] xPoints = MyUtil.PointsGetX(aPoints, nPoints);
            double[] yPoints = MyUtil.PointsGetY(aPoints, nPoints);

            Common.println(String.format("x: %7.3f  y: %7.3f",
                    aPoints[0].getX(), aPoints[0].getY()));
            switch (mOutputType) {
                case TYPE_OUTPUT_SCREEN:
                    Paint paint = mFillColors[iter % nofPatterns];
                    mGcPt.setFill(paint);
                    my_fillPolygon(mGcPt, xPoints, yPoints, nPoints);
                    break;

                case TYPE_OUTPUT_TESSELLATION:
                case TYPE_OUTPUT_MULTI_TESSELLATION:
                    // Mode 3 cycles through the tessel patterns. Mode 2 keeps mTesselRepeat at the
                    // 0 set above, so it always uses the first pattern.
                    if (mOutputType == TYPE_OUTPUT_MULTI_TESSELLATION) {
                        mTesselRepeat = iter % nofPatterns;
                    }
                    MyImage mtp = mTesselImage.mTesselPatterns[mTesselRepeat];
                    Point2D targetPoint = mOutputOffset.add(aPoints[0]);
                    targetPoint = AddSettingsOffset(targetPoint);
                    MyMergeMaskedTransform(mtp, XformMatrix, targetPoint);
                    // Applied after the merge, so step k draws with mTesselMatrices[0]
                    // pre-multiplied k times, and step 0 draws with the identity.
                    XformMatrix = XformMatrix.preMul(mTesselImage.mTesselMatrices[0]);
                    break;
                default:
                    break;
            }
            // The spiral stops once the anchor point moves less than 0.4 canvas units in one step.
            // The distance is measured after zoom and offset, so zooming in lets more steps draw.
            // The tile for this step is drawn before the test.
            double dst = Prev_apoints.distance(aPoints[0]);
            Common.println(String.format("FathQuad dst: %7.3f", dst));
            if (dst < SPIRAL_CENTER_DST) {
                break;
            }
            Prev_apoints = aPoints[0];
        }

        // go back to initial state
        for (int i = 0; i < aPointsPerSide.length; i++) {
            aPoints2dPerSide[i] = new ArrayList<Point2D>();
            for (int j = 0; j < aPointsPerSide[i].size(); j++) {
                aPoints2dPerSide[i].add(aPointsPerSide[i].get(j).p);
            }
        }
        // The corners are re-read from the restored sides because the forward loop left A to F at
        // its last spiral step.
        B = MyUtil.PointCopy(aPoints2dPerSide[0].get(0));
        D = MyUtil.PointCopy(aPoints2dPerSide[1].get(0));
        C = MyUtil.PointCopy(aPoints2dPerSide[2].get(0));
        A = MyUtil.PointCopy(aPoints2dPerSide[3].get(0));
        E = MyUtil.PointCopy(aPoints2dPerSide[4].get(0));
        F = MyUtil.PointCopy(aPoints2dPerSide[5].get(0));

        // Inverse steps run the spiral the other way from the original tile, and the image
        // transform is inverted to match.
        MyMatrix InvTransMatrix = TransMatrix.Invert();
        MyMatrix inv_Xform = mTesselImage.mTesselMatrices[0].Invert();
        XformMatrix = new MyMatrix();
        int NofStop = 0;
        // Starts at 1 because step 0 was drawn by the forward loop, so there are at most iter_min
        // - 1 steps. There is no distance test here; the loop ends when n_tri steps in a row draw
        // nothing.
        for (int iter = 1; iter < iter_min; iter++) {
            Point2D An = SpiralPoint(A, scenter, InvTransMatrix);
            Point2D Bn = SpiralPoint(B, scenter, InvTransMatrix);
            Point2D Cn = SpiralPoint(C, scenter, InvTransMatrix);
            Point2D Dn = SpiralPoint(D, scenter, InvTransMatrix);
            Point2D En = SpiralPoint(E, scenter, InvTransMatrix);
            Point2D Fn = SpiralPoint(F, scenter, InvTransMatrix);
            aPoints2dPerSide[0] = MyUtil.PointsTranslate(B, D, Bn, Dn,
                    aPoints2dPerSide[0]);
            aPoints2dPerSide[1] = MyUtil.PointsTranslate(D, C, Dn, Cn,
                    aPoints2dPerSide[1]);
            aPoints2dPerSide[2] = MyUtil.PointsTranslate(C, A, Cn, An,
                    aPoints2dPerSide[2]);
            aPoints2dPerSide[3] = MyUtil.PointsTranslate(A, E, An, En,
                    aPoints2dPerSide[3]);
            aPoints2dPerSide[4] = MyUtil.PointsTranslate(E, F, En, Fn,
                    aPoints2dPerSide[4]);
            aPoints2dPerSide[5] = MyUtil.PointsTranslate(F, B, Fn, Bn,
                    aPoints2dPerSide[5]);
            A = An;
            B = Bn;
            C = Cn;
            D = Dn;
            E = En;
            F = Fn;

            Point2D[] aPoints = new Point2D[nPoints];
            int pl = 0;
            for (int i = 0; i < aPointsPerSide.length; i++) {
                int m = aPoints2dPerSide[i].size();
                for (int j = 0; j < m; j++) {
                    aPoints[pl] = aPoints2dPerSide[i].get(j);
                    pl++;
                }
            }
            aPoints = MyUtil.PointsMultiply(aPoints, nPoints, mCurZoom);
            aPoints = MyUtil.PointsAdd(aPoints, nPoints, mCurOffset);
            double[] xPoints = MyUtil.PointsGetX(aPoints, nPoints);
            double[] yPoints = MyUtil.PointsGetY(aPoints, nPoints);
            Common.println(String.format("x: %7.3f  y: %7.3f",
                    aPoints[0].getX(), aPoints[0].getY()));
            switch (mOutputType) {
                case TYPE_OUTPUT_SCREEN:
                    // A tile fully outside the fitWidth by fitHeight area is not filled and counts
                    // toward stopping. Any visible tile resets the count, so only a run of n_tri
                    // misses ends the loop.
                    if (MyUtil.PolygonOutsideRectangle(xPoints, yPoints, nPoints,
                            fitWidth, fitHeight)) {
                        NofStop++;
                        Common.println(String.format("NofStop: %d", NofStop));
                    } else {
                        NofStop = 0;
                        // Counting with -iter runs the forward color order backwards across step
                        // 0. A plain -iter % nofPatterns would be negative and could not index the
                        // array.
                        Paint paint = mFillColors[MyUtil.PosMod(-iter, nofPatterns)];
                        mGcPt.setFill(paint);
                        my_fillPolygon(mGcPt, xPoints, yPoints, nPoints);
                    }
                    break;

                case TYPE_OUTPUT_TESSELLATION:
                case TYPE_OUTPUT_MULTI_TESSELLATION:
                    if (mOutputType == TYPE_OUTPUT_MULTI_TESSELLATION) {
                        mTesselRepeat = MyUtil.PosMod(-iter, nofPatterns);
                    }
                    // Pre-multiplied before the merge, so step k of this loop uses the inverse k
                    // times, mirroring the forward loop.
                    XformMatrix = XformMatrix.preMul(inv_Xform);
                    MyImage mtp = mTesselImage.mTesselPatterns[mTesselRepeat];
                    Point2D targetPoint = mOutputOffset.add(aPoints[0]);
                    targetPoint = AddSettingsOffset(targetPoint);

                    int nf = MyMergeMaskedTransform(mtp, XformMatrix, targetPoint);
                    Common.println(String.format("MergeMaskedTransform nof: %d", nf));
                    // A merge that reports zero counts as a miss toward n_tri.
                    if (nf == 0) {
                        NofStop++;
                    } else {
                        NofStop = 0;
                    }
                    break;
                default:
                    break;
            }
            // With n_tri at 0 or below, the loop stops after its first step.
            if (NofStop >= mTsConfig.mFathQuad.n_tri) {
                Common.println(String.format("Quit at iteration: %d", iter));
                break;
            }
        }
    }

    /**
     * Same spiral as DrawFathQuad, but for a tile whose four sides start at corners B, C, A and D,
     * using mFathTriangle settings.
     */
    private void DrawFathTriangle(GraphicsContext gcPt, List<MyPointX>[] aPointsPerSide) {
        double cos_a = Math.cos(mTsConfig.mFathTriangle.angle_a);
        double sin_a = Math.sin(mTsConfig.mFathTriangle.angle_a);
        double teller = 1.0 - mTsConfig.mFathTriangle.side_b * mTsConfig.mFathTriangle.s;
        double noemer1 = (mTsConfig.mFathTriangle.s - cos_a);
        double noemer = (noemer1) * (noemer1) + (sin_a) * (sin_a);
        double tfactor = teller / noemer;
        double centerx = noemer1 * tfactor;
        double centery = sin_a * tfactor;
        Point2D center = new Point2D(centerx, -centery);
        Point2D figure_A = new Point2D(0, 0);
        Point2D figure_C = new Point2D(-mTsConfig.mFathTriangle.side_b, 0);
        // The center is mapped with corners 1 and 2, where the quad uses corners 2 and 3.
        Point2D corner1 = mTsConfig.maCorners[1];
        Point2D corner2 = mTsConfig.maCorners[2];
        Point2D scenter = MyUtil.ScaleRotate(figure_C, figure_A, center,
                corner1, corner2);
        MyMatrix TransMatrix = MyMatrix.Rotate(mTsConfig.mFathTriangle.angle_a);
        TransMatrix.AddScale(mTsConfig.mFathTriangle.s);
        int nofPatterns = mTsConfig.mNom;
        if(mOutputType == TYPE_OUTPUT_SCREEN) {
            nofPatterns = Math.min(nofPatterns, mFillColors.length);
        }
        mTesselRepeat = 0;
        List<Point2D>[] aPoints2dPerSide = new List[mTsConfig.mNof];
        int nPoints = 0;
        for (int i = 0; i < aPointsPerSide.length; i++) {
            nPoints += aPointsPerSide[i].size();
            aPoints2dPerSide[i] = new ArrayList<Point2D>();
            for (int j = 0; j < aPointsPerSide[i].size(); j++) {
                aPoints2dPerSide[i].add(aPointsPerSide[i].get(j).p);
            }
        }
        // Sides 0 to 3 must exist and be non-empty. Their first points are the corners, and each
        // side ends where the next one starts.
        Point2D B = MyUtil.PointCopy(aPoints2dPerSide[0].get(0));
        Point2D C = MyUtil.PointCopy(aPoints2dPerSide[1].get(0));
        Point2D A = MyUtil.PointCopy(aPoints2dPerSide[2].get(0));
        Point2D D = MyUtil.PointCopy(aPoints2dPerSide[3].get(0));
        int iter_max = mNofSpiralIterMax;
        int iter_min = mNofSpiralIterMin;
        switch (mFillState) {
            case FS_NONE:// nothing will be drawn
                iter_max = -1;
                iter_min = 1;
                break;
            case FS_SINGLE:// domain will not be fully filled
                iter_max = 0;
                iter_min = 0;
                break;
        }
        Point2D Prev_apoints = new Point2D(1e9, 1e9);

        MyMatrix XformMatrix = new MyMatrix();
        for (int iter = 0; iter <= iter_max; iter++) {
            if (iter > 0) {
                Point2D An = SpiralPoint(A, scenter, TransMatrix);
                Point2D Bn = SpiralPoint(B, scenter, TransMatrix);
                Point2D Cn = SpiralPoint(C, scenter, TransMatrix);
                Point2D Dn = SpiralPoint(D, scenter, TransMatrix);
                aPoints2dPerSide[0] = MyUtil.PointsTranslate(B, C, Bn, Cn,
                        aPoints2dPerSide[0]);
                aPoints2dPerSide[1] = MyUtil.PointsTranslate(C, A, Cn, An,
                        aPoints2dPerSide[1]);
                aPoints2dPerSide[2] = MyUtil.PointsTranslate(A, D, An, Dn,
                        aPoints2dPerSide[2]);
                aPoints2dPerSide[3] = MyUtil.PointsTranslate(D, B, Dn, Bn,
                        aPoints2dPerSide[3]);
                A = An;
                B = Bn;
                C = Cn;
                D = Dn;
            }
            Point2D[] aPoints = new Point2D[nPoints];
            int pl = 0;
            for (int i = 0; i < aPointsPerSide.length; i++) {
                int m = aPoints2dPerSide[i].size();
                for (int j = 0; j < m; j++) {
                    aPoints[pl] = aPoints2dPerSide[i].get(j);
                    pl++;
                }
            }
            aPoints = MyUtil.PointsMultiply(aPoints, nPoints, mCurZoom);
            aPoints = MyUtil.PointsAdd(aPoints, nPoints, mCurOffset);
            double[] xPoints = MyUtil.PointsGetX(aPoints, nPoints);
            double[] yPoints = MyUtil.PointsGetY(aPoints, nPoints);

            Common.println(String.format("x: %7.3f  y: %7.3f",
                    aPoints[0].getX(), aPoints[0].getY()));
            switch (mOutputType) {
                case TYPE_OUTPUT_SCREEN:
                    Paint paint = mFillColors[iter % nofPatterns];
                    mGcPt.setFill(paint);
                    my_fillPolygon(mGcPt, xPoints, yPoints, nPoints);
                    break;

                case TYPE_OUTPUT_TESSELLATION:
                case TYPE_OUTPUT_MULTI_TESSELLATION:
                    if (mOutputType == TYPE_OUTPUT_MULTI_TESSELLATION) {
                        mTesselRepeat = iter % nofPatterns;
                    }
                    MyImage mtp = mTesselImage.mTesselPatterns[mTesselRepeat];
                    Point2D targetPoint = mOutputOffset.add(aPoints[0]);
                    targetPoint = AddSettingsOffset(targetPoint);
                    MyMergeMaskedTransform(mtp, XformMatrix, targetPoint);
                    XformMatrix = XformMatrix.preMul(mTesselImage.mTesselMatrices[0]);
                    break;
                default:
                    break;
            }
            // The loop ends once the anchor moves less than 0.4 canvas units; the sentinel above
            // keeps the first step from ending it.
            double dst = Prev_apoints.distance(aPoints[0]);
            Common.println(String.format("FathTriangle dst: %7.3f", dst));
            if (dst < SPIRAL_CENTER_DST) {
                break;
            }
            Prev_apoints = aPoints[0];
        }

        // go back to initial state
        for (int i = 0; i < aPointsPerSide.length; i++) {
            aPoints2dPerSide[i] = new ArrayList<Point2D>();
            for (int j = 0; j < aPointsPerSide[i].size(); j++) {
                aPoints2dPerSide[i].add(aPointsPerSide[i].get(j).p);
            }
        }
        B = MyUtil.PointCopy(aPoints2dPerSide[0].get(0));
        C = MyUtil.PointCopy(aPoints2dPerSide[1].get(0));
        A = MyUtil.PointCopy(aPoints2dPerSide[2].get(0));
        D = MyUtil.PointCopy(aPoints2dPerSide[3].get(0));

        MyMatrix InvTransMatrix = TransMatrix.Invert();
        MyMatrix inv_Xform = mTesselImage.mTesselMatrices[0].Invert();
        XformMatrix = new MyMatrix();
        int NofStop = 0;
        // Step 0 is not redrawn. Steps end after n_tri misses in a row, or at iter_min - 1.
        for (int iter = 1; iter < iter_min; iter++) {
            Point2D An = SpiralPoint(A, scenter, InvTransMatrix);
            Point2D Bn = SpiralPoint(B, scenter, InvTransMatrix);
            Point2D Cn = SpiralPoint(C, scenter, InvTransMatrix);
            Point2D Dn = SpiralPoint(D, scenter, InvTransMatrix);
            aPoints2dPerSide[0] = MyUtil.PointsTranslate(B, C, Bn, Cn,
                    aPoints2dPerSide[0]);
            aPoints2dPerSide[1] = MyUtil.PointsTranslate(C, A, Cn, An,
                    aPoints2dPerSide[1]);
            aPoints2dPerSide[2] = MyUtil.PointsTranslate(A, D, An, Dn,
                    aPoints2dPerSide[2]);
            aPoints2dPerSide[3] = MyUtil.PointsTranslate(D, B, Dn, Bn,
                    aPoints2dPerSide[3]);
            A = An;
            B = Bn;
            C = Cn;
            D = Dn;

            Point2D[] aPoints = new Point2D[nPoints];
            int pl = 0;
            for (int i = 0; i < aPointsPerSide.length; i++) {
                int m = aPoints2dPerSide[i].size();
                for (int j = 0; j < m; j++) {
                    aPoints[pl] = aPoints2dPerSide[i].get(j);
                    pl++;
                }
            }
            aPoints = MyUtil.PointsMultiply(aPoints, nPoints, mCurZoom);
            aPoints = MyUtil.PointsAdd(aPoints, nPoints, mCurOffset);
            double[] xPoints = MyUtil.PointsGetX(aPoints, nPoints);
            double[] yPoints = MyUtil.PointsGetY(aPoints, nPoints);
            Common.println(String.format("A: %5.1f, %5.1f  B: %5.1f, %5.1f  C: %5.1f, %5.1f", A.getX(), A.getY(), B.getX(), B.getY(), C.getX(), C.getY()));
            switch (mOutputType) {
                case TYPE_OUTPUT_SCREEN:
                    if (MyUtil.PolygonOutsideRectangle(xPoints, yPoints, nPoints,
                            fitWidth, fitHeight)) {
                        NofStop++;
                        Common.println(String.format("OUT at iteration: %d", iter));
                    } else {
                        NofStop = 0;
                        Paint paint = mFillColors[MyUtil.PosMod(-iter, nofPatterns)];
                        mGcPt.setFill(paint);
                        my_fillPolygon(mGcPt, xPoints, yPoints, nPoints);
                    }
                    break;

                case TYPE_OUTPUT_TESSELLATION:
                case TYPE_OUTPUT_MULTI_TESSELLATION:
                    if (mOutputType == TYPE_OUTPUT_MULTI_TESSELLATION) {
                        mTesselRepeat = MyUtil.PosMod(-iter, nofPatterns);
                    }
                    XformMatrix = XformMatrix.preMul(inv_Xform);
                    MyImage mtp = mTesselImage.mTesselPatterns[mTesselRepeat];
                    Point2D targetPoint = mOutputOffset.add(aPoints[0]);
                    targetPoint = AddSettingsOffset(targetPoint);
                    int nf = MyMergeMaskedTransform(mtp, XformMatrix, targetPoint);
                    Common.println(String.format("MergeMaskedTransform2 nof: %d", nf));
                    if (nf == 0) {
                        NofStop++;
                        Common.println(String.format("OUT at iteration: %d", iter));
                    } else {
                        NofStop = 0;
                    }
                    break;
                default:
                    break;
            }
            if (NofStop >= mTsConfig.mFathTriangle.n_tri) {
                Common.println(String.format("Quit at iteration: %d", iter));
                break;
            }
        }
    }


   private boolean OutlineInsideView(double[] xymm) {
      xymm = real2screen(xymm);
      Common.println(String.format("Outline X: %7.3f  -  %7.3f, Y: %7.3f  -  %7.3f", xymm[0], xymm[1], xymm[2], xymm[3]));

      // The whole outline must lie within [0, fitWidth) by [0, fitHeight); xymm holds xmin, xmax,
      // ymin, ymax in screen units.
      if ((xymm[0] < 0.0) || (xymm[1] >= fitWidth) || (xymm[2] < 0.0) || (xymm[3] >= fitHeight)) {
         return false;
      }
      return true;
   }



   //////////////////////////////////////////////
   //  Actually draw the tessellation pattern.
   //  Supports normal tesselation and image tesellation
   private void DrawCircleNormal(GraphicsContext gcPt, List<MyPointX>[] aPointsPerSide) {
      int nofPatterns = mTsConfig.mNom;

      mTesselRepeat = 0;   // used with output types 2 and 3

      List<javafx.geometry.Point2D>[] aPoints2dPerSide0 = new List[mTsConfig.mNof];

      int nPoints = 0;
      for (int i = 0; i < aPointsPerSide.length; i++) {
         nPoints += aPointsPerSide[i].size();
      }

      int iter_max = mNofSpiralIterMax;
      int iter_min = mNofSpiralIterMin;
      int radial_max = mTsConfig.mTessCircle.mNofRadials;
      // Fill state 0 leaves both spiral loops empty; 1 draws only the base tile at iteration 0
      // with one arm; 2 uses the full iteration limits and all radials.
      switch (mFillState) {
         case FS_NONE:
            iter_max = -1;
            iter_min = 1;
            radial_max = 1;
            break;
         case FS_SINGLE:
            iter_max = 0;
            iter_min = 0;
            radial_max = 1;
            break;
         case FS_FULL:
            break;
      }

      aPoints2dPerSide0 = Copy_PointsPerSideX(aPointsPerSide);

      MyMatrix TotalMatrix0 = new MyMatrix(); //  add identity transform
      Point2D Prev_apoints = new Point2D(1e9, 1e9);

      javafx.geometry.Point2D[] aPoints = new javafx.geometry.Point2D[nPoints];

      // Flattens the sides in order into one outline of nPoints points, so aPoints[0] is the first
      // point of side 0.
      int pl = 0;
      for (int i = 0; i < aPointsPerSide.length; i++) {
         int m = aPointsPerSide[i].size();
         for (int j = 0; j < m; j++) {
            aPoints[pl] = aPoints2dPerSide0[i].get(j);
            pl++;
         }
      }
      Point2D[] aPointsUse = MyUtil.PointCopy(aPoints);

      ///////////////////////////////////////////////////////////////////
      //
      //     Zoom outward from [0][0], and apply radial tile rotations
      //
      ///////////////////////////////////////////////////////////////////
      for (int iter = 0; iter <= iter_max; iter++) {

         if (iter > 0) {
            TotalMatrix0 = mTsConfig.mTessCircle.TimesTau(TotalMatrix0);   // scale
         }

         MyMatrix tTotalMatrix = new MyMatrix(TotalMatrix0);
         for (int iarm = 0; iarm < radial_max; iarm++) {
            if (iarm > 0) {
               tTotalMatrix = mTsConfig.mTessCircle.TimesSigma(tTotalMatrix);  // rotate
            }

            // Zoom is applied before the offset, so scaling happens about the origin and the
            // offset stays in screen pixels.
            aPoints = tTotalMatrix.postMul(aPointsUse);
            aPoints = MyUtil.PointsMultiply(aPoints, nPoints, mCurZoom);
            aPoints = MyUtil.PointsAdd(aPoints, nPoints, mCurOffset);

            double[] xPoints = MyUtil.PointsGetX(aPoints, nPoints);
            double[] yPoints = MyUtil.PointsGetY(aPoints, nPoints);


            Common.println(String.format("x: %7.3f  y: %7.3f", aPoints[0].getX(), aPoints[0].getY()));


            int color_index = 0;
            {

               // With mIterFactor 1, mModW 2 and 3 patterns, iter 2 arm 1 gives 4, wrapped to 1.
               // An enabled color scheme replaces this value entirely.
               color_index = iter * mTsConfig.mTessCircle.mIterFactor + iarm * mTsConfig.mTessCircle.mModW;


               // here apply color scheme, if any

               if ((mColorScheme != null) && (mColorScheme.IsEnabled())) {
                  color_index = mColorScheme.Compute(iarm, iter);
                  Common.println(String.format("color_index: %d", color_index));
               }


               color_index = MyUtil.PosMod(color_index, nofPatterns);


               switch (mOutputType) {
                  case TYPE_OUTPUT_SCREEN:  {
                     // normal tesselation, pick fill color out of mFillColors
                     color_index = MyUtil.PosMod(color_index, mFillColors.length);
                     Paint paint = mFillColors[color_index];
                     mGcPt.setFill(paint);

                     my_fillPolygon(mGcPt, xPoints, yPoints, nPoints);
                     break;
                  }
                  case TYPE_OUTPUT_TESSELLATION:
                  case TYPE_OUTPUT_MULTI_TESSELLATION: {
                     // image tesselation, draw image
                     if (mOutputType == TYPE_OUTPUT_MULTI_TESSELLATION) {
                        // color_index is already wrapped to mNom, so mTesselPatterns must hold at
                        // least mNom images for output type 3.
                        mTesselRepeat = color_index;   // fill with multi tessellation images
                     }
                     // For output type 2 mTesselRepeat stays 0, so every tile uses the first
                     // pattern.
                     MyImage mtp = mTesselImage.mTesselPatterns[mTesselRepeat];

                     // The image is anchored at the first point of the transformed outline, which
                     // is the first point of the first side.
                     javafx.geometry.Point2D targetPoint = mOutputOffset.add(aPoints[0]);
                     targetPoint = AddSettingsOffset(targetPoint);
                     MyMergeMaskedTransform(mtp, tTotalMatrix, targetPoint);

                     break;
                  }
               } // switch mOutputType
            }
         } // for radial_max

         // aPoints holds the last arm's points here. The outward spiral stops once its first point
         // moves less than 0.4 between iterations, and the 1e9 start keeps iteration 0 from
         // stopping.
         double dst = Prev_apoints.distance(aPoints[0]);
         Common.println(String.format("CircleNormal dst: %7.3f", dst));
         if (dst < SPIRAL_CENTER_DST) {
            break;
         }

         Prev_apoints = aPoints[0];

      } // for iter

      aPoints2dPerSide0 = Copy_PointsPerSideX(aPointsPerSide);


      ///////////////////////////////////////////////////////////////////
      //
      //     Zoom inward from [0][0], and apply radial tile rotations
      //
      ///////////////////////////////////////////////////////////////////

      TotalMatrix0 = new MyMatrix();
      int NofStop = 0;
      for (int iter = 1; iter < iter_min; iter++) {
         TotalMatrix0 = mTsConfig.mTessCircle.TimesTauInv(TotalMatrix0); // shrink

         MyMatrix tTotalMatrix = new MyMatrix(TotalMatrix0);
         for (int iarm = 0; iarm < radial_max; iarm++) {
            if (iarm > 0) {
               tTotalMatrix = mTsConfig.mTessCircle.TimesSigma(tTotalMatrix);  // rotate
            }

            aPoints = tTotalMatrix.postMul(aPointsUse);
            aPoints = MyUtil.PointsMultiply(aPoints, nPoints, mCurZoom);
            aPoints = MyUtil.PointsAdd(aPoints, nPoints, mCurOffset);

            double[] xPoints = MyUtil.PointsGetX(aPoints, nPoints);
            double[] yPoints = MyUtil.PointsGetY(aPoints, nPoints);

            Common.println(String.format("x: %7.3f  y: %7.3f", aPoints[0].getX(), aPoints[0].getY()));


            int color_index = 0;
            {
               // subtract iter_factor rather than add, as for forward spiral
               color_index = -iter * mTsConfig.mTessCircle.mIterFactor + iarm * mTsConfig.mTessCircle.mModW;


               // here apply color scheme, if any

               if ((mColorScheme != null) && (mColorScheme.IsEnabled())) {
                  color_index = mColorScheme.Compute(iarm, -iter);
                  Common.println(String.format("color_index: %d", color_index));
               }

               color_index = MyUtil.PosMod(color_index, nofPatterns);


               switch (mOutputType) {
                  case TYPE_OUTPUT_SCREEN:  {

                     boolean bOutside = MyUtil.PolygonOutsideRectangle(xPoints, yPoints, nPoints, fitWidth, fitHeight);

                     if (bOutside) {
                        NofStop++;
                        break;   // Don't draw target, entirely outside screen boudaries
                     } else {
                        NofStop = 0;  // reset
                     }

                     // normal tesselation, fill in the polygonial inverse tile
                     color_index = MyUtil.PosMod(color_index, mFillColors.length);
                     Paint paint = mFillColors[color_index];
                     mGcPt.setFill(paint);

                     my_fillPolygon(mGcPt, xPoints, yPoints, nPoints);

                     break;
                  }
                  case TYPE_OUTPUT_TESSELLATION:
                  case TYPE_OUTPUT_MULTI_TESSELLATION: {
                     if (mOutputType == TYPE_OUTPUT_MULTI_TESSELLATION) {
                        mTesselRepeat = color_index;   // fill with multi tessellation images
                     }
                     MyImage mtp = mTesselImage.mTesselPatterns[mTesselRepeat];

                     javafx.geometry.Point2D targetPoint = mOutputOffset.add(aPoints[0]);
                     targetPoint = AddSettingsOffset(targetPoint);

                     int nf = MyMergeMaskedTransform(mtp, tTotalMatrix, targetPoint);
                     Common.println(String.format("MergeMaskedTransform nof: %d", nf));
                     if (nf == 0) {
                        NofStop++;
                     } else {
                        NofStop = 0;   // reset
                     }
                     break;
                  }
               } // switch mOutputType
            }
         } // for radial_max

         // The stop count carries across iterations and resets only when an arm is drawn, so the
         // inward spiral ends once a full ring of mNofRadials consecutive arms has landed off
         // screen or merged nothing.
         if (NofStop >= mTsConfig.mTessCircle.mNofRadials) {
            Common.println(String.format("Quit at iteration: %d", iter));
            break;  // quit searching if target is totally outside of bounds
         }

      } // for iter
   }



   private void DrawCircleReverse(GraphicsContext gcPt, List<MyPointX>[] aPointsPerSide) {
      int ri1 = mTsConfig.maRefIndices[0];
      int ri2 = mTsConfig.maRefIndices[1];

      Point2D c0 = mTsConfig.maCorners[ri1];
      Point2D c4 = mTsConfig.maCorners[ri2];

      MyMatrix tauEven = MyMatrix.Multiply(c4,c0);

      Point2D c0m = mTesselImage.mTesselMatrices[1].postMul(c0);  // transform Tile Corners
      Point2D c4m = mTesselImage.mTesselMatrices[1].postMul(c4);

      // tauOdd is built from the corners after mTesselMatrices[1], so odd steps scale the
      // transformed tile the same way tauEven scales the plain one.
      MyMatrix tauOdd = MyMatrix.Multiply(c4m,c0m);


      int ci_pat = mTsConfig.GetCreatePatterns(); // # plugin Patterns to create, such as from Tile rot
      if (mOutputType == TYPE_OUTPUT_SCREEN) ci_pat = 1; // plain color fill uses a single pattern


      // Each arm steps ci_pat patterns, because every base pattern expands into ci_pat plugin
      // patterns.
      int tsmModW = ci_pat * mTsConfig.mTessCircle.mModW;
      int tsmIterFactor = mTsConfig.mTessCircle.mIterFactor;

      int nofPatterns = mTsConfig.mNom;
      // Output type 3 cycles through the mNofTI tessellation images, while the others cycle
      // through all plugin patterns.
      if (mOutputType == TYPE_OUTPUT_MULTI_TESSELLATION) {
         nofPatterns = mNofTI;
      } else {
         nofPatterns = ci_pat * mTsConfig.mNom;
      }


      mTesselRepeat = 0;   // used with output types 2 and 3

      Common.println(String.format("v=%d  ITER=%d  MODW=%d  nofPatterns=%d", ci_pat, mTsConfig.mTessCircle.mIterFactor, mTsConfig.mTessCircle.mModW, nofPatterns));



      List<javafx.geometry.Point2D>[] aPoints2dPerSide0 = new List[mTsConfig.mNof];

      int nPoints = 0;
      for (int i = 0; i < aPointsPerSide.length; i++) {
         nPoints += aPointsPerSide[i].size();
      }

      int iter_max = mNofSpiralIterMax;
      int iter_min = mNofSpiralIterMin;
      int radial_max = mTsConfig.mTessCircle.mNofRadials;
      // Fill state 0 runs neither loop, 1 draws only the base tile, 2 draws the full spiral.
      switch (mFillState) {
         case FS_NONE:
            iter_max = -1;
            iter_min = 1;
            radial_max = 1;
            break;
         case FS_SINGLE:
            iter_max = 0;
            iter_min = 0;
            radial_max = 1;
            break;
         case FS_FULL:
            break;
      }

      aPoints2dPerSide0 = Copy_PointsPerSideX(aPointsPerSide);


      MyMatrix TotalMatrix0 = new MyMatrix(); //  add identity transform
      Point2D Prev_apoints = new Point2D(1e9, 1e9);

      javafx.geometry.Point2D[] aPoints = new javafx.geometry.Point2D[nPoints];

      int pl = 0;
      for (int i = 0; i < aPointsPerSide.length; i++) {
         int m = aPointsPerSide[i].size();
         for (int j = 0; j < m; j++) {
            aPoints[pl] = aPoints2dPerSide0[i].get(j);
            pl++;
         }
      }
      Point2D[] aPointsEven = MyUtil.PointCopy(aPoints);
      Point2D[] aPointsOdd = mTesselImage.mTesselMatrices[1].postMul(aPoints);

      ///////////////////////////////////////////////
      //
      //     out!
      //
      ////////////////////////////////////////////////
      for (int iter = 0; iter <= iter_max; iter++) {
         // Even iterations place the untransformed tile and odd ones the tile moved by
         // mTesselMatrices[1], matching the alternating tauEven and tauOdd steps.
         Point2D[] aPointsIter = aPointsEven;
         if (iter > 0) {
            if (iter % 2 == 1) {
               TotalMatrix0 = TotalMatrix0.preMul(tauOdd);
               aPointsIter = aPointsOdd;
            } else {
               TotalMatrix0 = TotalMatrix0.preMul(tauEven);
               aPointsIter = aPointsEven;
            }
         }
         MyMatrix tTotalMatrix = new MyMatrix(TotalMatrix0);


         for (int iarm = 0; iarm < radial_max; iarm++) {
            if (iarm > 0) {
               tTotalMatrix = mTsConfig.mTessCircle.TimesSigma(tTotalMatrix);  // rotate
            }

            aPoints = tTotalMatrix.postMul(aPointsIter);
            aPoints = MyUtil.PointsMultiply(aPoints, nPoints, mCurZoom);
            aPoints = MyUtil.PointsAdd(aPoints, nPoints, mCurOffset);

            double[] xPoints = MyUtil.PointsGetX(aPoints, nPoints);
            double[] yPoints = MyUtil.PointsGetY(aPoints, nPoints);


            Common.println(String.format("1x: %7.3f  y: %7.3f", aPoints[0].getX(), aPoints[0].getY()));



            int color_index = 0;
            {

               color_index = iter * tsmIterFactor + iarm * tsmModW;

               // Odd iterations add 1 - tsmIterFactor, so with tsmIterFactor 3 the first arm gets
               // 0, 1, 6, 7 for iter 0 to 3, and each odd ring is one above the even ring before
               // it.
               if (iter % 2 == 1) {
                  color_index += (1 - tsmIterFactor);
               }


               // here apply color scheme, if any

               if ((mColorScheme != null) && (mColorScheme.IsEnabled())) {
                  // The scheme result is wrapped to mNom and then spread over ci_pat plugin
                  // patterns by iteration parity; with ci_pat 2, mNom 3, Compute 5 and iter 3 the
                  // index is 2*2+1 = 5.
                  color_index = mColorScheme.Compute(iarm, iter);
                  color_index = MyUtil.PosMod(color_index, mTsConfig.mNom);
                  color_index = ci_pat * color_index + MyUtil.PosMod(iter, ci_pat);

               }


               switch (mOutputType) {
                  case TYPE_OUTPUT_SCREEN:  {
                     // normal tesselation, pick fill color

                     color_index = MyUtil.PosMod(color_index, nofPatterns);   // make sure positive arg
                     color_index = MyUtil.PosMod(color_index, mFillColors.length);
                     Paint paint = mFillColors[color_index];
                     mGcPt.setFill(paint);

                     my_fillPolygon(mGcPt, xPoints, yPoints, nPoints);

                     break;
                  }
                  case TYPE_OUTPUT_TESSELLATION:
                  case TYPE_OUTPUT_MULTI_TESSELLATION: {
                     // Pattern 0 or 1 follows the iteration parity, matching the even or odd point
                     // set, so mTesselPatterns needs at least two entries here.
                     mTesselRepeat = MyUtil.PosMod(iter, 2);   // fill with 0 or 1 for normal output

                     if (mOutputType == TYPE_OUTPUT_MULTI_TESSELLATION) {
                        mTesselRepeat = MyUtil.PosMod(color_index, mNofTI); // fill with multi tessellation images
                     }
                     MyImage mtp = mTesselImage.mTesselPatterns[mTesselRepeat];


                     javafx.geometry.Point2D targetPoint = mOutputOffset.add(aPoints[0]);
                     targetPoint = AddSettingsOffset(targetPoint);

                     MyMergeMaskedTransform(mtp, tTotalMatrix, targetPoint);
                     break;
                  }
               } // switch mOutputType
            }
         } // for radial_max


         // aPoints holds the last arm's points here. Outward stops once its first point moves
         // under 0.4, and the 1e9 start means iteration 0 never stops.
         double dst = Prev_apoints.distance(aPoints[0]);
         Common.println(String.format("CircleNormal dst: %7.3f", dst));
         if (dst < SPIRAL_CENTER_DST) {
            break;
         }
         Prev_apoints = aPoints[0];
      } // for iter



      //////////////////////////////
      //
      // in!
      //
      ///////////////////////////////

      aPoints2dPerSide0 = Copy_PointsPerSideX(aPointsPerSide);

      MyMatrix tauEvenInv = tauOdd.Invert();
      MyMatrix tauOddInv = tauEven.Invert();

      TotalMatrix0 = new MyMatrix();
      int NofStop = 0;
      for (int iter = 1; iter < iter_min; iter++) {
         Point2D[] aPointsIter = aPointsEven;
         if (iter > 0) {
            if (iter % 2 == 1) {
               TotalMatrix0 = TotalMatrix0.preMul(tauOddInv);
               aPointsIter = aPointsOdd;
            } else {
               TotalMatrix0 = TotalMatrix0.preMul(tauEvenInv);
               aPointsIter = aPointsEven;
            }
         }
         MyMatrix tTotalMatrix = new MyMatrix(TotalMatrix0);

         for (int iarm = 0; iarm < radial_max; iarm++) {
            if (iarm > 0) {
               tTotalMatrix = mTsConfig.mTessCircle.TimesSigma(tTotalMatrix);  // rotate
            }

            aPoints = tTotalMatrix.postMul(aPointsIter);
            aPoints = MyUtil.PointsMultiply(aPoints, nPoints, mCurZoom);
            aPoints = MyUtil.PointsAdd(aPoints, nPoints, mCurOffset);

            double[] xPoints = MyUtil.PointsGetX(aPoints, nPoints);
            double[] yPoints = MyUtil.PointsGetY(aPoints, nPoints);

            Common.println(String.format("2x: %7.3f  y: %7.3f", aPoints[0].getX(), aPoints[0].getY()));



            int color_index = 0;
            {
               color_index = -iter * tsmIterFactor + iarm * tsmModW;
               if (iter % 2 == 1) {
                  color_index += (1 - tsmIterFactor);
               }


               // here apply color scheme, if any

               if ((mColorScheme != null) && (mColorScheme.IsEnabled())) {
                  color_index = mColorScheme.Compute(iarm, -iter);
                  color_index = MyUtil.PosMod(color_index, mTsConfig.mNom);
                  color_index = ci_pat * color_index + MyUtil.PosMod(-iter, ci_pat);
               }


               switch (mOutputType) {
                  case TYPE_OUTPUT_SCREEN:  {

                     boolean bOutside = MyUtil.PolygonOutsideRectangle(xPoints, yPoints, nPoints, fitWidth, fitHeight);

                     if (bOutside) {
                        NofStop++;
                        break;   // Don't draw target, entirely outside screen boudaries
                     }


                     color_index = MyUtil.PosMod(color_index, nofPatterns);   // make sure positive arg
                     color_index = MyUtil.PosMod(color_index, mFillColors.length);
                     NofStop = 0;

                     // normal plugin tesselation, fill in the polygonial inverse tile
                     Paint paint = mFillColors[color_index];
                     mGcPt.setFill(paint);

                     my_fillPolygon(mGcPt, xPoints, yPoints, nPoints);
                     break;
                  }
                  case TYPE_OUTPUT_TESSELLATION:
                  case TYPE_OUTPUT_MULTI_TESSELLATION: {
                     mTesselRepeat = MyUtil.PosMod(-iter, 2);   // fill with 0 or 1 for normal output
                     if (mOutputType == TYPE_OUTPUT_MULTI_TESSELLATION) {
                        mTesselRepeat = MyUtil.PosMod(color_index, mNofTI);  // fill with multi tessellation images
                     }
                     MyImage mtp = mTesselImage.mTesselPatterns[mTesselRepeat];


                     javafx.geometry.Point2D targetPoint = mOutputOffset.add(aPoints[0]);
                     targetPoint = AddSettingsOffset(targetPoint);

                     int nf = MyMergeMaskedTransform(mtp, tTotalMatrix, targetPoint);
                     Common.println(String.format("MergeMaskedTransform nof: %d", nf));
                     if (nf == 0) {
                        NofStop++;
                     } else {
                        NofStop = 0;   // reset
                     }
                     break;
                  }
               } // switch mOutputType
            }
         } // for radial_max


         // The stop count carries across iterations and resets only on an arm that is drawn, so
         // this ends the inward spiral after mNofRadials consecutive misses.
         if (NofStop >= mTsConfig.mTessCircle.mNofRadials) {
            Common.println(String.format("Quit at iteration: %d", iter));
            break;  // quit searching if all points are totally outside of bounds
         }

      } // for iter

   }



   //region SubStBoundaries

   // Compute the maximum range (range of x or y, whichever is greater), of the tile
   private double ComputeMultiGridRange(List<Point2D>[] aPointsPerSide) {

      double xmin=HUGE;
      double xmax=-HUGE;
      double ymin=HUGE;
      double ymax=-HUGE;

      int i;
      for (i = 0; i < aPointsPerSide.length; i++) {

         List<Point2D> tl = aPointsPerSide[i];
         int n = tl.size();
         int j;
         for (j=0; j<n; j++) {
            Point2D p = tl.get(j);

            xmin=Math.min(xmin,p.getX());
            xmax=Math.max(xmax,p.getX());
            ymin=Math.min(ymin,p.getY());
            ymax=Math.max(ymax,p.getY());
         }
      }

      // Points spanning x 0 to 4 and y 1 to 2 give 4. With no points the result is -2e9, from the
      // untouched sentinels.
      double xrange = xmax-xmin;
      double yrange = ymax-ymin;
      return Math.max(xrange, yrange);
   }


   // Check if a substitution position is inside image range
   // Param mPt:   Coordinate of substituion operation

   private boolean IsInSubstRange(Point2D mpt, double range, double curZoom, Point2D curOffset, int imageWidth, int imageHeight) {

      // Applies the same zoom then offset as the tiles, then accepts points inside the image grown
      // by range on every side; with range 10 and width 100, x may run from -10 up to but not
      // including 110.
      Point2D pt = (mpt.multiply(curZoom)).add(curOffset);
      if ((pt.getX() < -range) || (pt.getX() >= (imageWidth+range) ) ) {
         return false;
      }
      if ((pt.getY() < -range) || (pt.getY() >= (imageHeight+range) ) ) {
         return false;
      }
      return true;
   }

   private boolean IsInMultiGridRange(SubstRecord sr, double range, double curZoom, Point2D curOffset, int imageWidth, int imageHeight) {
      // The substitution's position is taken from the translation part of its matrix.
      Point2D mpt = new Point2D(sr.mMatrix.m_tx, sr.mMatrix.m_ty);
      return IsInSubstRange(mpt, range, curZoom, curOffset, imageWidth, imageHeight);
   }

    /**
     * Draws the multigrid one picture index at a time. A record is handled only in the pass whose
     * index equals its mIx, either as a filled polygon or as a merged pattern image.
     */
    private void DrawMultiGrid(GraphicsContext gcPt, List<MyPointX>[] aPointsPerSideWEG) {

        Point2D totalRangeOffset = mCurOffset;
        int notIsInMultiGridRange = 0;

        int mglWidth = fitWidth;
        int mglHeight = fitHeight;

        // Image output (types 2 and 3) and SVG state 2 on screen use the output size, and they
        // shift the range offset by the settings offset.
        boolean bAdapt = false;
        switch (mOutputType) {
            case TYPE_OUTPUT_SCREEN:
                if (mSvgState == SVG_STATE_TILES) {
                    bAdapt = true;
                }
                break;
            case TYPE_OUTPUT_TESSELLATION:
            case TYPE_OUTPUT_MULTI_TESSELLATION:
                bAdapt = true;
                break;
            default:
                break;
        }
        if (bAdapt) {
            mglWidth = mOutputWidth;
            mglHeight = mOutputHeight;
            totalRangeOffset = AddSettingsOffset(totalRangeOffset);
        }

        // The steps are computed before the fill check, so the record list is rebuilt even when
        // nothing is filled.
        mTsConfig.mSubst.StepsMG(mCurZoom, mCurOffset, mglWidth, mglHeight, fitWidth, fitHeight);

        if (mFillState == FS_NONE) {
            return;
        }

        int nofPatterns = mTsConfig.mNom;
        mTesselRepeat = 0;

        int nofPixes = mTsConfig.mSubst.GetNofPicIxs();
        for (int pix = 0; pix < nofPixes; pix++) {
            int f = mTsConfig.mSubst.GetFrameFromPicIx(pix);

            List<MyPointX>[] aPointsPerSide = null;

            aPointsPerSide = mTsConfig.maFrames[f].mPointsPerSide;

            List<Point2D>[] aPoints2dPerSide0 = null;
            List<Point2D>[] aPoints2dPerSide = null;

            int nPoints = 0;
            for (int i = 0; i < aPointsPerSide.length; i++) {
                nPoints += aPointsPerSide[i].size();
            }

            aPoints2dPerSide0 = Copy_PointsPerSideX(aPointsPerSide);

            int r0 = 0;
            int nor = mTsConfig.mSubst.maRecords.size();
            if (mFillState == FS_SINGLE) {
                // In fill state 1 the loop covers only record r0. If GetMiddleTile gives -1, nor
                // becomes 0 while r0 is reset to 0, so no record of this frame is drawn and a
                // message is printed.
                r0 = mTsConfig.mSubst.GetMiddleTile(f);
                nor = r0 + 1;
                if (r0 < 0) {
                    r0 = 0;
                    Common.println(String.format("No frame[%d]", f));
                }
            }

            // Range used to skip tiles outside the visible area
            double mgRange = ComputeMultiGridRange(aPoints2dPerSide0);
            // The range is scaled by the current zoom and doubled as a margin.
            mgRange *= mCurZoom * 2.0;

            int nofOrientations = mTsConfig.mSubst.GetNofOrientations();
            boolean bCacheFirst = true;
            TesselImage cacheTesselImage = new TesselImage(mTsConfig);
            TesselImage[] cacheTesselImages = null;

            for (int r = r0; r < nor; r++) {
                SubstRecordMG sr = (SubstRecordMG) mTsConfig.mSubst.maRecords.get(r);
                if (sr.mIx == pix) {

                    Point2D[] aPoints = new Point2D[nPoints];

                    // Each record gets a fresh copy of the frame outline, so transforming one
                    // record's points never alters aPoints2dPerSide0.
                    aPoints2dPerSide = Copy_PointsPerSide(aPoints2dPerSide0);

                    int pl = 0;
                    for (int i = 0; i < aPointsPerSide.length; i++) {
                        int m = aPoints2dPerSide[i].size();
                        for (int j = 0; j < m; j++) {
                            Point2D px = aPoints2dPerSide[i].get(j);
                            aPoints[pl] = px;
                            pl++;
                        }
                    }
                    aPoints = MyUtil.PointCopy(aPoints, pl);
                    // nPoints becomes the count actually copied, which every later point helper
                    // uses.
                    nPoints = pl;

                    MyMatrix mmm = sr.mMatrix;
                    aPoints = mmm.postMul(aPoints);

                    // Only the first transformed vertex is tested, and before zoom and offset are
                    // applied. A skipped record is counted for the summary printed at the end.
                    if (!IsInSubstRange(aPoints[0], mgRange, mCurZoom, totalRangeOffset, mglWidth, mglHeight)) {
                        notIsInMultiGridRange++;
                        continue;
                    }

                    aPoints = MyUtil.PointsMultiply(aPoints, nPoints, mCurZoom);
                    aPoints = MyUtil.PointsAdd(aPoints, nPoints, mCurOffset);

                    double[] xPoints = MyUtil.PointsGetX(aPoints, nPoints);
                    double[] yPoints = MyUtil.PointsGetY(aPoints, nPoints);

                    int color_index = sr.mId;
                    switch (mOutputType) {
                        case TYPE_OUTPUT_SCREEN:
                            // mId can exceed the palette size, so it is folded with PosMod before
                            // it indexes mFillColors.
                            color_index = MyUtil.PosMod(color_index, mFillColors.length);
                            Paint paint = mFillColors[color_index];
                            mGcPt.setFill(paint);
                            my_fillPolygon(mGcPt, xPoints, yPoints, nPoints);
                            break;
                        case TYPE_OUTPUT_TESSELLATION:
                        case TYPE_OUTPUT_MULTI_TESSELLATION:
                            {
                                mmm = sr.mMatrix;

                                Point2D targetPoint = aPoints[0];

                                targetPoint = AddSettingsOffset(targetPoint);

                                if (nofOrientations > 0) {

                                    if (mOutputType == TYPE_OUTPUT_MULTI_TESSELLATION) {
                                        color_index = MyUtil.PosMod(color_index, nofPatterns);

                                        if (bCacheFirst) {
                                            bCacheFirst = false;

                                            // The first matching record's matrix, with translation
                                            // removed, is baked into the cached images once per
                                            // picture index. Every later record with the same
                                            // index reuses those images and is only moved to its
                                            // own target point.
                                            MyMatrix mmm2 = mmm.RemoveTranslate();

                                            cacheTesselImages = new TesselImage[nofPatterns];

                                            for (int t = 0; t < nofPatterns; t++) {
                                                cacheTesselImages[t] = new TesselImage(mTsConfig);
                                                // Patterns are stored pattern-major at index t *
                                                // mNoFrames + f. With 3 frames, pattern 2 of frame 1
                                                // is entry 7.
                                                cacheTesselImages[t].CreateTransformMG(f, mCurZoom, mCurOffset, 1, mmm2, mTesselImage.mTesselPatterns[t * mTsConfig.mNoFrames + f]);
                                            }
                                        }

                                        MyImage mtp = cacheTesselImages[color_index].mTesselPatterns[0];

                                        mTesselResult.MergeMasked(targetPoint.getX(), targetPoint.getY(), mtp.mImg, mtp.mReference.getX(), mtp.mReference.getY());

                                    } else {

                                        mTesselRepeat = sr.mIx;

                                        if (bCacheFirst) {
                                            bCacheFirst = false;

                                            MyMatrix mmm2 = mmm.RemoveTranslate();

                                            cacheTesselImage.CreateTransformMG(f, mCurZoom, mCurOffset, 1, mmm2, mTesselImage.mTesselPatterns[f]);
                                        }
                                        MyImage mtp = cacheTesselImage.mTesselPatterns[0];

                                        mTesselResult.MergeMasked(targetPoint.getX(), targetPoint.getY(), mtp.mImg, mtp.mReference.getX(), mtp.mReference.getY());
                                    }

                                } else {

                                    if (mOutputType == TYPE_OUTPUT_MULTI_TESSELLATION) {
                                        color_index = MyUtil.PosMod(color_index, nofPatterns);

                                        // This uses the same pattern-major index as the cache:
                                        // colour 2 of frame 1 with 3 frames gives 7.
                                        color_index = color_index * mTsConfig.mNoFrames + f;

                                        mTesselRepeat = color_index;

                                    } else {
                                        mTesselRepeat = f;
                                    }

                                    MyImage mtp = mTesselImage.mTesselPatterns[mTesselRepeat];

                                    MyMergeMaskedTransform(mtp, mmm, targetPoint);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        // Reports the records skipped by the range test across all picture indices, against the
        // total record count.
        Common.println(String.format("Total ! IsInMultiGridRange: %d / %d ",
                notIsInMultiGridRange, mTsConfig.mSubst.maRecords.size()));
    }

    /**
     * Draws fractal records level by level for each prototile. A record is handled only in the
     * pass of the frame equal to its mIx.
     */
    private void DrawFractal(GraphicsContext gcPt, List<MyPointX>[] aPointsPerSideWEG) {

        Point2D totalRangeOffset = mCurOffset;
        double stop_threshold = Fractal.STOP_THRESHOLD_SCREEN;

        int mglWidth = fitWidth;
        int mglHeight = fitHeight;

        boolean bAdapt = false;
        switch (mOutputType) {
            case TYPE_OUTPUT_SCREEN:
                if (mSvgState == SVG_STATE_TILES) {
                    bAdapt = true;
                }
                break;
            case TYPE_OUTPUT_TESSELLATION:
            case TYPE_OUTPUT_MULTI_TESSELLATION:
                bAdapt = true;
                stop_threshold = Fractal.STOP_THRESHOLD_OUTPUT;
                break;
            default:
                break;
        }
        if (bAdapt) {
            mglWidth = mOutputWidth;
            mglHeight = mOutputHeight;
            totalRangeOffset = AddSettingsOffset(totalRangeOffset);
        }

        // The list is built before the fill check. Image output uses the output stop threshold
        // instead of the screen one.
        mTsConfig.mFractal.MakeList(mCurZoom, mglWidth, mglHeight, stop_threshold);

        if (mFillState == FS_NONE) {
            return;
        }

        int nofPatterns = mTsConfig.mNom;
        mTesselRepeat = 0;

        boolean bVeryFirst = false;
        MyMatrix mVeryFirstMatrix = new MyMatrix();

        int noFrames = mTsConfig.mFractal.nofPrototiles;
        for (int f = 0; f < noFrames; f++) {
            // bVeryFirst is armed on frame 1, not frame 0, so frame 0 never captures the reference
            // inverse.
            if (f == 1) {
                bVeryFirst = true;
            }

            List<MyPointX>[] aPointsPerSide = null;

            aPointsPerSide = mTsConfig.maFrames[f].mPointsPerSide;

            List<Point2D>[] aPoints2dPerSide0 = null;
            List<Point2D>[] aPoints2dPerSide = null;

            int nPoints = 0;
            for (int i = 0; i < aPointsPerSide.length; i++) {
                nPoints += aPointsPerSide[i].size();
            }

            aPoints2dPerSide0 = Copy_PointsPerSideX(aPointsPerSide);

            int max_level = Fractal.MAX_FRACTAL_RECORDS;

            for (int lv = 0; lv < max_level; lv++) {

                List<FractalRecord> laFractalRecords = mTsConfig.mFractal.maaFractalRecords[lv];

                int r0 = 0;
                int nor = laFractalRecords.size();
                Common.println(String.format("laFractalRecords[%d]: %d", lv, nor));

                // Levels 0 and 1 are scanned even when empty. From level 2 on, the first empty
                // level ends the scan for this frame.
                if (nor == 0 && lv >= 2) {
                    break;
                }

                // Fill state 1 draws only the first record of level 0.
                if (mFillState == FS_SINGLE) {
                    if (lv > 0) {
                        break;
                    }
                    nor = 1;
                }

                int nofOrientations = mTsConfig.mFractal.GetNofOrientations();
                // The orientation cache is rebuilt per level, so each level's first matching
                // record sets the reference angle.
                boolean bCacheFirst = true;
                double cacheAngle = 0.0;
                double cacheAngleDelta = 0.0;
                TesselImage cacheTesselImage = new TesselImage(mTsConfig);
                TesselImage[] cacheTesselImages = null;

                if (nofOrientations > 0) {
                    // With no orientations the delta stays 0, but the cached branch is then never
                    // taken.
                    cacheAngleDelta = 2 * Math.PI / nofOrientations;
                }

                for (int r = r0; r < nor; r++) {
                    FractalRecord sr = laFractalRecords.get(r);
                    if (sr.mIx == f) {

                        Point2D[] aPoints = new Point2D[nPoints];

                        aPoints2dPerSide = Copy_PointsPerSide(aPoints2dPerSide0);

                        int pl = 0;
                        for (int i = 0; i < aPointsPerSide.length; i++) {
                            int m = aPoints2dPerSide[i].size();
                            for (int j = 0; j < m; j++) {
                                Point2D px = aPoints2dPerSide[i].get(j);
                                aPoints[pl] = px;
                                pl++;
                            }
                        }
                        aPoints = MyUtil.PointCopy(aPoints, pl);
                        nPoints = pl;

                        MyMatrix mmm = sr.mMatrix;
                        aPoints = mmm.postMul(aPoints);

                        aPoints = MyUtil.PointsMultiply(aPoints, nPoints, mCurZoom);
                        aPoints = MyUtil.PointsAdd(aPoints, nPoints, mCurOffset);

                        double[] xPoints = MyUtil.PointsGetX(aPoints, nPoints);
                        double[] yPoints = MyUtil.PointsGetY(aPoints, nPoints);

                        int color_index = sr.mId;
                        switch (mOutputType) {
                            case TYPE_OUTPUT_SCREEN:
                                color_index = MyUtil.PosMod(color_index, mFillColors.length);
                                Paint paint = mFillColors[color_index];
                                mGcPt.setFill(paint);
                                my_fillPolygon(mGcPt, xPoints, yPoints, nPoints);
                                break;
                            case TYPE_OUTPUT_TESSELLATION:
                            case TYPE_OUTPUT_MULTI_TESSELLATION:
                                {
                                    // This is non-zero only for frame 1 and the listed mNewMinor
                                    // values; otherwise no extra rotation is applied.
                                    int HackAngle = 0;

                                    if (f == 1) {
                                        switch (mNewMinor) {
                                            case 402:
                                            case 404:
                                            case 408:
                                            case 411:
                                            case 412:
                                            case 413:
                                            case 421:
                                            case 422:
                                            case 423:
                                            case 441:
                                            case 442:
                                            case 443:
                                                HackAngle = 2;
                                                break;
                                            case 452:
                                            case 453:
                                            case 454:
                                                HackAngle = 1;
                                                break;
                                            default:
                                                break;
                                        }
                                    }

                                    // Unlike the multigrid path, the fractal target point also
                                    // includes mOutputOffset before the settings offset is added.
                                    Point2D targetPoint = mOutputOffset.add(aPoints[0]);

                                    targetPoint = AddSettingsOffset(targetPoint);

                                    if (nofOrientations > 0) {

                                        if (mOutputType == TYPE_OUTPUT_MULTI_TESSELLATION) {
                                            color_index = MyUtil.PosMod(color_index, nofPatterns);

                                            if (bCacheFirst) {
                                                bCacheFirst = false;

                                                cacheAngle = mmm.GetAngle();

                                                MyMatrix mmm2 = mmm.RemoveTranslate();

                                                // The inverse is captured only once, at the first
                                                // cache build on or after frame 1. Every later frame
                                                // and level then reuses it, while frame 0 is built
                                                // with the matrix's initial value.
                                                if (bVeryFirst) {
                                                    bVeryFirst = false;
                                                    mVeryFirstMatrix = mmm2.Invert();
                                                }

                                                mmm2 = mmm2.preMul(mVeryFirstMatrix);

                                                // HackAngle 2 turns the cached images by −π/2 (−90°)
                                                // and HackAngle 1 turns them by −π (−180°).
                                                if (HackAngle != 0) {
                                                    mmm2 = mmm2.preMul(MyMatrix.Rotate(-Math.PI / HackAngle));
                                                }

                                                cacheTesselImages = new TesselImage[nofPatterns];

                                                for (int t = 0; t < nofPatterns; t++) {
                                                    cacheTesselImages[t] = new TesselImage(mTsConfig);
                                                    cacheTesselImages[t].CreateTransformSubst(f, mCurZoom, mCurOffset, nofOrientations, mmm2, mTesselImage.mTesselPatterns[t * mTsConfig.mNoFrames + f]);
                                                }
                                            }

                                            double mmmAngle = mmm.GetAngle();
                                            double da = (mmmAngle - cacheAngle);
                                            // The angle difference is snapped to the nearest
                                            // cached orientation. With 12 orientations the step is
                                            // 2π/12 ≈ 0.524 rad, so a record turned 1.571 rad from
                                            // the cached one gives round(3.0) = 3 and uses image
                                            // 3. PosMod wraps negative or full-turn differences
                                            // back into 0..nofOrientations-1.
                                            int dax = (int) Math.round(da / cacheAngleDelta);
                                            dax = MyUtil.PosMod(dax, nofOrientations);

                                            MyImage mtp = cacheTesselImages[color_index].mTesselPatterns[dax];

                                            mTesselResult.MergeMasked(targetPoint.getX(), targetPoint.getY(), mtp.mImg, mtp.mReference.getX(), mtp.mReference.getY());

                                        } else {

                                            mTesselRepeat = f;

                                            if (bCacheFirst) {
                                                bCacheFirst = false;

                                                cacheAngle = mmm.GetAngle();

                                                MyMatrix mmm2 = mmm.RemoveTranslate();

                                                if (bVeryFirst) {
                                                    bVeryFirst = false;
                                                    mVeryFirstMatrix = mmm2.Invert();
                                                }

                                                mmm2 = mmm2.preMul(mVeryFirstMatrix);

                                                if (HackAngle != 0) {
                                                    mmm2 = mmm2.preMul(MyMatrix.Rotate(-Math.PI / HackAngle));
                                                }

                                                cacheTesselImage.CreateTransformSubst(f, mCurZoom, mCurOffset,
                                                        nofOrientations, mmm2, mTesselImage.mTesselPatterns[mTesselRepeat]);
                                            }

                                            double mmmAngle = mmm.GetAngle();
                                            double da = (mmmAngle - cacheAngle);
                                            // The angle is snapped the same way as in the
                                            // colour-indexed branch, but against the single cached
                                            // image set.
                                            int dax = (int) Math.round(da / cacheAngleDelta);
                                            dax = MyUtil.PosMod(dax, nofOrientations);

                                            MyImage mtp = cacheTesselImage.mTesselPatterns[dax];

                                            mTesselResult.MergeMasked(targetPoint.getX(), targetPoint.getY(), mtp.mImg, mtp.mReference.getX(), mtp.mReference.getY());
                                        }

                                    } else {

                                        if (mOutputType == TYPE_OUTPUT_MULTI_TESSELLATION) {
                                            color_index = MyUtil.PosMod(color_index, nofPatterns);

                                            color_index = color_index * mTsConfig.mNoFrames + f;

                                            mTesselRepeat = color_index;

                                        } else {
                                            mTesselRepeat = f;
                                        }

                                        MyImage mtp = mTesselImage.mTesselPatterns[mTesselRepeat];

                                        MyMergeMaskedTransform(mtp, mmm, targetPoint);
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    private int mCountPols = 0;
    /**
     * Holds the polylines collected for SVG export. Intercept_prepare creates it and must run
     * before any Intercept_polygon call.
     */
    private Vector<Point2D[]> mvInterceptPoints = null;

    private void Intercept_prepare() {
        mCountPols = 0;
        mvInterceptPoints = new Vector<>();
    }

    /**
     * Splits a polygon into polylines at repeated vertices and hands each piece to Intercept_add.
     * It reads xPoints[0], so at least one vertex is needed unless mSvgType 1 or 2 returns first.
     */
    private void Intercept_polygon(double[] xPoints, double[] yPoints, int nPoints) {

        int npo = nPoints;

        int n_inside = 0;
        int n_outside = 0;
        for (int i = 0; i < nPoints; i++) {
            // Inside means 0 ≤ x < mOutputWidth and 0 ≤ y < mOutputHeight, so a point exactly at
            // the width or height counts as outside.
            if (xPoints[i] >= 0 && xPoints[i] < mOutputWidth) {
                if (yPoints[i] >= 0 && yPoints[i] < mOutputHeight) {
                    n_inside++;
                    continue;
                }
            }
            n_outside++;
        }

        switch (mSvgType) {
            case 1:
            case 2:
                if (n_inside == 0) {
                    return;
                }
                break;
            case 3:
                if (n_outside > 0) {
                    return;
                }
                break;
            default:
                break;
        }

        // This is offset by one in both axes so the first vertex never equals it and the first
        // piece never starts empty.
        Point2D previousPt = new Point2D(xPoints[0] + 1, yPoints[0] + 1);

        mCountPols++;
        Common.println(String.format("Intercept_polygon: %d", mCountPols));

        int kps = 0;
        // The buffer is sized for the whole polygon, since a single piece can hold every vertex.
        Point2D[] xyps = new Point2D[npo];

        for (int i = 0; i < nPoints; i++) {
            Point2D currentPt = new Point2D(xPoints[i], yPoints[i]);

            // A vertex repeated immediately marks a break: the points so far become one polyline
            // and the repeated vertex starts the next. A, B, B, C gives [A, B] and [B, C].
            if (MyUtil.PointEquals(currentPt, previousPt)) {
                Point2D[] xy = MyUtil.PointCopy(xyps, kps);
                Intercept_add(xy);
                kps = 0;
            }

            xyps[kps++] = currentPt;
            previousPt = currentPt;

            Common.println(String.format("%12.5f %12.5f", xPoints[i], yPoints[i]));
        }

        Point2D[] xy = MyUtil.PointCopy(xyps, kps);
        Intercept_add(xy);
    }

    private void Intercept_add(Point2D[] xy) {
        // Type 2 keeps a piece only if its first or last point is inside the output area. Pieces
        // from Intercept_polygon always hold at least one point, so lxy is never negative.
        if (mSvgType == 2) {
            int lxy = xy.length - 1;

            if ((xy[0].getX() >= 0 && xy[0].getX() < mOutputWidth
                    && xy[0].getY() >= 0 && xy[0].getY() < mOutputHeight)
                    || (xy[lxy].getX() >= 0 && xy[lxy].getX() < mOutputWidth
                    && xy[lxy].getY() >= 0 && xy[lxy].getY() < mOutputHeight)) {
                mvInterceptPoints.add(xy);
            }

        } else {
            mvInterceptPoints.add(xy);
        }
    }

    /**
     * Only endpoints are compared, in either direction. Interior points are ignored, so two pieces
     * with equal ends count as the same even if their paths differ.
     */
    private boolean Intercept_same(Point2D[] xyps1, Point2D[] xyps2) {
        Point2D pt1b = xyps1[0];
        Point2D pt2b = xyps2[0];
        Point2D pt1e = xyps1[xyps1.length - 1];
        Point2D pt2e = xyps2[xyps2.length - 1];

        if (MyUtil.PointEquals(pt1b, pt2b) && MyUtil.PointEquals(pt1e, pt2e)) {
            return true;
        }
        if (MyUtil.PointEquals(pt1b, pt2e) && MyUtil.PointEquals(pt1e, pt2b)) {
            return true;
        }
        return false;
    }

    /**
     * Drops entries whose endpoints match an earlier kept entry. It compares every pair, so the
     * cost grows with the square of the entry count.
     */
    private void Intercept_undouble() {
        int vs = mvInterceptPoints.size();
        Common.println(String.format("Intercept_undouble before: %d", vs));

        boolean bvs[] = new boolean[vs];
        for (int i = 0; i < vs; i++) {
            bvs[i] = true;
        }

        for (int i = 0; i < vs; i++) {
            Point2D[] xyps1 = mvInterceptPoints.get(i);

            if (bvs[i]) {
                for (int j = i + 1; j < vs; j++) {
                    Point2D[] xyps2 = mvInterceptPoints.get(j);

                    // Each kept entry removes at most its first later match, so of three equal
                    // entries two remain.
                    if (Intercept_same(xyps1, xyps2)) {
                        bvs[j] = false;

                        break;
                    }
                }
            }
        }

        Vector<Point2D[]> mvInterceptPoints2 = new Vector<>();
        for (int i = 0; i < vs; i++) {
            if (bvs[i]) {
                mvInterceptPoints2.add(mvInterceptPoints.get(i));
            }
        }
        // Surviving entries keep their original order.
        mvInterceptPoints = mvInterceptPoints2;

        Common.println(String.format("Intercept_undouble after: %d", mvInterceptPoints.size()));
    }

    /**
     * Writes one SVG polyline per collected entry to mSvgDos, which must be open, with coordinates
     * formatted by Double2String.
     */
    private void Intercept_export() {
        int vs = mvInterceptPoints.size();

        for (int i = 0; i < vs; i++) {
            String s = String.format("<polyline fill=\"none\" stroke=\"#000000\" stroke-width=\"1\" points = \"\n");
            mSvgDos.print(s);

            Point2D[] xyps = mvInterceptPoints.get(i);

            SvgAddPointInit();

            for (int j = 0; j < xyps.length; j++) {
                Point2D pt = xyps[j];

                mSvgDos.print(String.format("%s,%s", MyUtil.Double2String(pt.getX()),
                        MyUtil.Double2String(pt.getY())));

                // Five points per line
                if (++mSvgPointCount >= 5) {
                    SvgAddPointInit();
                    mSvgDos.print("\n");
                } else {
                    mSvgDos.print(" ");
                }
            }

            // This ends a partly filled line so the closing quote starts on a new line.
            if (mSvgPointCount > 0) {
                mSvgDos.print("\n");
            }

            s = "\"\n";
            mSvgDos.print(s);
            s = "/>\n";
            mSvgDos.print(s);
        }
    }

    /**
     * Draws every substitution record either as a filled polygon on the points canvas (type 0) or
     * as pattern images merged into mTesselResult (types 2 and 3).
     */
    private void DrawSubst(GraphicsContext gcPt, List<MyPointX>[] aPointsPerSideWEG) {
        // Determine range
        boolean bComputeRange = true;
        double mgRange = 0;
        Point2D totalRangeOffset = mCurOffset;

        int notIsInMultiGridRange = 0;

        int mglWidth = fitWidth;
        int mglHeight = fitHeight;
        boolean bAdapt = false;
        switch (mOutputType) {
            case TYPE_OUTPUT_SCREEN:
                if (mSvgState == SVG_STATE_TILES) {
                    bAdapt = true;
                }
                break;
            case TYPE_OUTPUT_TESSELLATION:
            case TYPE_OUTPUT_MULTI_TESSELLATION:
                bAdapt = true;
                break;
        }
        // For file output, and for type 0 with mSvgState 2, the range test uses the output image
        // size. Its offset then also includes the output offset and the settings offset.
        if (bAdapt) {
            mglWidth = mOutputWidth;
            mglHeight = mOutputHeight;
            totalRangeOffset = mOutputOffset.add(totalRangeOffset);
            totalRangeOffset = AddSettingsOffset(totalRangeOffset);
        }

        // Let Subst generate SubstRecords
        mTsConfig.mSubst.Steps(mSubstNofIterations, fitWidth, fitHeight);

        // Get inverse substitution matrix to get into SubstRecord coordinates
        MyMatrix mcm = mTsConfig.mSubst.GetMiddleTileMatrix();
        MyMatrix subst_inv = mcm.Invert();
        Common.println(String.format("subst_inv: %s", subst_inv.toString()));

        // Substitution steps have already run, so the records exist even when nothing is filled.
        if (mFillState == FS_NONE) {
            return;
        }
        int nofPatterns = mTsConfig.mNom;

        mTesselRepeat = 0;
        for (int f = 0; f < mTsConfig.mNoFrames; f++) {
            List<MyPointX>[] aPointsPerSide = null;
            aPointsPerSide = mTsConfig.maFrames[f].mPointsPerSide;

            List<Point2D>[] aPoints2dPerSide0 = null;
            List<Point2D>[] aPoints2dPerSide = null;
            int nPoints = 0;
            for (int i = 0; i < aPointsPerSide.length; i++) {
                nPoints += aPointsPerSide[i].size();
            }
            // Keep untransformed points from current frame
            aPoints2dPerSide0 = Copy_PointsPerSideX(aPointsPerSide);

            int r0 = 0;
            int nor = mTsConfig.mSubst.maRecords.size();
            if (mFillState == FS_SINGLE) { // one frame only
                r0 = mTsConfig.mSubst.GetMiddleTile(f);
                // If the frame has no middle tile, r0 is -1 and nor becomes 0. Resetting r0 to 0
                // afterwards leaves the loop empty, so nothing is drawn for this frame.
                nor = r0 + 1;
                if (r0 < 0) {
                    r0 = 0;
                    Common.println(String.format("No frame[%d]", f));
                }
            }

            int nofOrientations = mTsConfig.mSubst.GetNofOrientations();
            boolean bCacheFirst = true;
            double cacheAngle = 0;
            double cacheAngleDelta = 0;
            TesselImage cacheTesselImage = new TesselImage(mTsConfig);
            TesselImage[] cacheTesselImages = null;
            if (nofOrientations > 0) {
                cacheAngleDelta = (2 * Math.PI) / nofOrientations;
            }

            for (int r = r0; r < nor; r++) {
                SubstRecord sr = mTsConfig.mSubst.maRecords.get(r);
                // Normally a record is drawn only with its own frame's outline. When mMinor is 14,
                // every record is drawn with every frame.
                if (sr.mIx == f || mTsConfig.mMinor == 14) {
                    {
                        Point2D[] aPoints = new Point2D[nPoints];
                        // Each record starts from a fresh copy of the frame's untransformed
                        // points.
                        aPoints2dPerSide = Copy_PointsPerSide(aPoints2dPerSide0);
                        int pl = 0;
                        for (int i = 0; i < aPointsPerSide.length; i++) {
                            int m = aPoints2dPerSide[i].size();
                            for (int j = 0; j < m; j++) {
                                Point2D px = aPoints2dPerSide[i].get(j);
                                aPoints[pl] = px;
                                pl++;
                            }
                        }
                        aPoints = MyUtil.PointCopy(aPoints, pl);
                        nPoints = pl;

                        // Transform for MultiGrid
                        MyMatrix mmm = sr.mMatrix.preMul(subst_inv);
                        aPoints = mmm.postMul(aPoints);

                        // The range is computed once per call, not once per frame. It is the
                        // larger of the x and y extents, times twice the zoom. Extents of 3 and 2
                        // at zoom 10 give 60.
                        if (bComputeRange) {
                            bComputeRange = false;
                            double[] mgRanges = GetPointRanges();

                            // Determine maximum range of different patterns
                            double xrange = mgRanges[1] - mgRanges[0];
                            double yrange = mgRanges[3] - mgRanges[2];
                            mgRange = Math.max(xrange, yrange);
                            mgRange *= mCurZoom * 2;
                            Common.println(String.format("mgRange[%d] : %7.3f", f, mgRange));
                        }

                        // Only the first transformed point is tested. Records outside the range
                        // are counted but not drawn.
                        if (!IsInSubstRange(aPoints[0], mgRange, mCurZoom, totalRangeOffset, mglWidth, mglHeight)) {
                            notIsInMultiGridRange++;
                        } else {
                            // Scale first, then shift. Only the view offset is added here, not the
                            // output offset.
                            aPoints = MyUtil.PointsMultiply(aPoints, nPoints, mCurZoom);
                            aPoints = MyUtil.PointsAdd(aPoints, nPoints, mCurOffset);

                            double[] xPoints = MyUtil.PointsGetX(aPoints, nPoints);
                            double[] yPoints = MyUtil.PointsGetY(aPoints, nPoints);

                            {
                                int color_index = sr.mId;
                                switch (mOutputType) {
                                    case TYPE_OUTPUT_SCREEN: {
                                        // PosMod keeps the index inside the palette, even for
                                        // negative or large ids.
                                        color_index = MyUtil.PosMod(color_index, mFillColors.length);
                                        Paint paint = mFillColors[color_index];
                                        mGcPt.setFill(paint);
                                        my_fillPolygon(mGcPt, xPoints, yPoints, nPoints);
                                        break;
                                    }
                                    case TYPE_OUTPUT_TESSELLATION:
                                    case TYPE_OUTPUT_MULTI_TESSELLATION: {
                                        // Without a middle tile for this frame there is no
                                        // reference matrix, so no image is merged.
                                        int fix = mTsConfig.mSubst.GetMiddleTile(f);
                                        if (fix < 0) {
                                            break;
                                        }
                                        // Position in the output image is the output offset, plus
                                        // the screen point, plus the settings offset.
                                        Point2D targetPoint = mOutputOffset.add(aPoints[0]);
                                        targetPoint = AddSettingsOffset(targetPoint);

                                        MyMatrix mm = mTsConfig.mSubst.maRecords.get(fix).mMatrix;

                                        // The record matrix is taken relative to the frame's
                                        // middle tile, not the overall middle-tile matrix used for
                                        // the range.
                                        mm = mm.Invert();
                                        mmm = sr.mMatrix.preMul(mm);

                                        if (nofOrientations > 0) {

                                            if (mOutputType == TYPE_OUTPUT_MULTI_TESSELLATION) {
                                                color_index = MyUtil.PosMod(color_index, nofPatterns);

                                                // The first record drawn in this frame fixes the
                                                // reference angle, and the rotated pattern images
                                                // are built once from it. Later records only pick
                                                // the cached image whose rotation is closest to
                                                // their own.
                                                if (bCacheFirst) {
                                                    bCacheFirst = false;
                                                    cacheAngle = mmm.GetAngle();

                                                    MyMatrix mmm2 = MyMatrix.Rotate(cacheAngle);
                                                    cacheTesselImages = new TesselImage[nofPatterns];
                                                    for (int t = 0; t < nofPatterns; t++) {
                                                        cacheTesselImages[t] = new TesselImage(mTsConfig);
                                                        cacheTesselImages[t].CreateTransformSubst(f, mCurZoom, mCurOffset, nofOrientations, mmm2,
                                                                mTesselImage.mTesselPatterns[t * mTsConfig.mNoFrames + f]);
                                                    }
                                                }

                                                double mmmAngle = mmm.GetAngle();
                                                double da = mmmAngle - cacheAngle;
                                                // Snap the angle difference to the nearest whole
                                                // orientation step and wrap it into
                                                // 0..nofOrientations-1. With 6 orientations the step
                                                // is about 1.047 rad, so da = 2.1 gives 2 and da =
                                                // -1.05 gives -1, which wraps to 5.
                                                int dax = (int) Math.round(da / cacheAngleDelta);
                                                dax = MyUtil.PosMod(dax, nofOrientations);
                                                MyImage mtp = cacheTesselImages[color_index].mTesselPatterns[dax];
                                                mTesselResult.MergeMasked(targetPoint.getX(), targetPoint.getY(),
                                                        mtp.mImg, mtp.mReference.getX(), mtp.mReference.getY());
                                            } else {
                                                mTesselRepeat = f;
                                                if (bCacheFirst) {
                                                    bCacheFirst = false;
                                                    cacheAngle = mmm.GetAngle();

                                                    MyMatrix mmm2 = MyMatrix.Rotate(cacheAngle);
                                                    cacheTesselImage.CreateTransformSubst(f, mCurZoom, mCurOffset, nofOrientations, mmm2,
                                                            mTesselImage.mTesselPatterns[mTesselRepeat]);
                                                }
                                                double mmmAngle = mmm.GetAngle();
                                                double da = mmmAngle - cacheAngle;
                                                int dax = (int) Math.round(da / cacheAngleDelta);
                                                dax = MyUtil.PosMod(dax, nofOrientations);
                                                MyImage mtp = cacheTesselImage.mTesselPatterns[dax];
                                                mTesselResult.MergeMasked(targetPoint.getX(), targetPoint.getY(), mtp.mImg,
                                                        mtp.mReference.getX(), mtp.mReference.getY());
                                            }
                                        } else {
                                            // Without fixed orientations, each record transforms
                                            // its pattern image with the full matrix.
                                            if (mOutputType == TYPE_OUTPUT_MULTI_TESSELLATION) {
                                                color_index = MyUtil.PosMod(color_index, nofPatterns);
                                                color_index = color_index * mTsConfig.mNoFrames + f;
                                                mTesselRepeat = color_index;
                                            } else {
                                                mTesselRepeat = f;
                                            }

                                            MyImage mtp = mTesselImage.mTesselPatterns[mTesselRepeat];

                                            MyMergeMaskedTransform(mtp, mmm, targetPoint);
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Reports how many records fell outside the visible or output range.
        Common.println(String.format("Total ! IsInMultiGridRange: %d / %d ", notIsInMultiGridRange, mTsConfig.mSubst.maRecords.size()));

    }
    /**
     * Start value for min/max searches. If no points are found, the result keeps xmin = 1e9 and
     * xmax = -1e9, so the computed range is negative.
     */
    static final double HUGE = 1e9;

    /**
     * Returns {xmin, xmax, ymin, ymax} of the outline points, in the coordinates that fit mMajor.
     */
    private double[] GetPointRanges() {
        List<MyPointX>[] lPoints = mTsConfig.MakePointsLists();

        double xmin = HUGE;
        double xmax = -HUGE;
        double ymin = HUGE;
        double ymax = -HUGE;

        mbRangesOutlineOk = true;
        switch (mTsConfig.mMajor) {
            case 13: {
                // Inverse substitution matrix
                MyMatrix mcm = mTsConfig.mSubst.GetMiddleTileMatrix();
                MyMatrix subst_inv = mcm.Invert();

                // si indexes the flat list of sides across all frames. It must also advance for
                // skipped frames, or later frames would read the wrong sides.
                int si = 0;
                for (int f = 0; f < mTsConfig.mNoFrames; f++) {
                    int nSides = mTsConfig.mSubst.maFrames[f].maSides.length;
                    // Find substitution matrix (center tile) for frame to determine ranges
                    int fix = mTsConfig.mSubst.GetMiddleTile(f);
                    if (fix < 0) {
                        si += nSides;
                        // Marks that at least one frame had no middle tile and was left out of the
                        // ranges.
                        mbRangesOutlineOk = false;
                        continue;
                    }
                    MyMatrix mm = mTsConfig.mSubst.maRecords.get(fix).mMatrix;

                    // Transform for MultiGrid
                    mm = mm.preMul(subst_inv);
                    for (int i = 0; i < nSides; i++) {
                        int n = lPoints[si].size();
                        for (int j = 0; j < n; j++) {
                            Point2D p = lPoints[si].get(j).p;
                            p = mm.postMul(p);
                            xmin = Math.min(xmin, p.getX());
                            xmax = Math.max(xmax, p.getX());
                            ymin = Math.min(ymin, p.getY());
                            ymax = Math.max(ymax, p.getY());
                        }
                        si++;
                    }
                }
                break;
            }
            // Frames are placed with the tessellation's own frame matrices.
            case 14: {
                for (int f = 0; f < mTsConfig.mNoFrames; f++) {
                    MyMatrix mm = mTsConfig.mTessellation.GetFrameMatrix(f);
                    List<MyPointX>[] aPointsPerSide = mTsConfig.maFrames[f].mPointsPerSide;
                    for (int i = 0; i < mTsConfig.maFrames[f].mNoSides; i++) {
                        int n = aPointsPerSide[i].size();
                        for (int j = 0; j < n; j++) {
                            MyPointX px = aPointsPerSide[i].get(j);
                            Point2D p = mm.postMul(px.p);
                            xmin = Math.min(xmin, p.getX());
                            xmax = Math.max(xmax, p.getX());
                            ymin = Math.min(ymin, p.getY());
                            ymax = Math.max(ymax, p.getY());
                        }
                    }
                }
                break;
            }
            // Raw points of the first mNos lists, without any transformation.
            default: {
                for (int i = 0; i < mTsConfig.mNos; i++) {
                    int n = lPoints[i].size();
                    for (int j = 0; j < n; j++) {
                        Point2D p = lPoints[i].get(j).p;
                        xmin = Math.min(xmin, p.getX());
                        xmax = Math.max(xmax, p.getX());
                        ymin = Math.min(ymin, p.getY());
                        ymax = Math.max(ymax, p.getY());
                    }
                }
                break;
            }
        }
        return new double[]{xmin, xmax, ymin, ymax};
    }

    private void RedrawPoints() {
        mGcPt.clearRect(0, 0, fitWidth - 1, fitHeight - 1);
        mGcPt.setLineWidth(3);
        // The points layer is cleared even when points are hidden, so stale points disappear.
        if (mbShowPoints) {
            if (mTsConfig != null) {
                ProcessPoints();
            }
        }
    }

    // Save image as png
    private void QuickSave(Image rim, File file) {
        // A write failure is only logged; the caller is not told.
        try {
            // Write the image to a file
            ImageIO.write(SwingFXUtils.fromFXImage(rim, null), "png", file);
        } catch (IOException ex) {
            Common.println(ex.getMessage());
        }
    }

    /**
     * This overload leaves writing entirely to MyUtil.QuickSave.
     */
    private void QuickSave(Image rim, String fileName) {
        MyUtil.QuickSave(rim, fileName);
    }
}
