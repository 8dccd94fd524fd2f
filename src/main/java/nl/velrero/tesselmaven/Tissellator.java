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
    Button mBtZoomMin;
    Button mBtZoomPlus;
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

            try {
                mInputImage = new Image(new FileInputStream(v_in));
                mImageWidth = (int) mInputImage.getWidth();
                mImageHeight = (int) mInputImage.getHeight();
                Common.println(String.format("Image w: %d  h: %d", mImageWidth, mImageHeight));
            } catch (FileNotFoundException e) {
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


}
