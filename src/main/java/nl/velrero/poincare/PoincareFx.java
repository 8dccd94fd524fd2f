/*
 * Loads pictures, lets the user mark corner points on them over a zoomable, pannable view, and
 * renders a tiled image through PoincareDiskFx from those pictures and the settings in par. init
 * prepares par, the disk and a fixed array of Timage slots, each holding a picture name, the
 * loaded Image and its point list. In command-line mode it renders straight to a PNG and exits.
 * Otherwise start builds the controls, and mouse handlers on an overlay canvas edit mPoints, the
 * list of the slot being shown. ExecUse copies the slots into TisUtil objects registered with
 * Polygon, which must happen before a Compute or HyperFile render. Points files store slots and
 * settings as one keyword per line, written by SaveConfig and read back by Exec_LoadPoints.
 */
package nl.velrero.poincare;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javafx.application.Application;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Pair;

import javax.imageio.ImageIO;
import nl.velrero.tesselmaven.MyUtil;

public class PoincareFx extends Application {
  /**
   * Each "-" or "+" press divides or multiplies mCurZoom by this factor, clamped to [mMinZoom,
   * mMaxZoom]. Starting at 1.0, two "+" presses give 1.17 and then 1.3689.
   */
  private static final double ZOOM_FACTOR = 1.17;
  /**
   * Length of mTimages, so valid slot indices are 0 to 12; the Truncate checkbox also compares its
   * slot count 2n+k against this bound.
   */
  protected static final int MAX_IMAGES = 13;

  /**
   * Settings shared with the disk, which receives this same object in init. collectPars fills it
   * from the controls and Exec_LoadPoints fills it from a points file.
   */
  protected TileParameters par = new TileParameters();
  protected PoincareDiskFx disk;
  /**
   * Holds the number from the "version" line of the last points file read.
   */
  private int mVersion = 1;
  Stage mStage;
  /**
   * One slot per source picture, each holding a name, an Image and a point list. Slot 0 is the one
   * ExecUse passes to mTisUtil; the other used slots get their own TisUtil in ExecUse2.
   */
  protected Timage mTimages[];
  /**
   * Slot currently shown and edited. mPoints belongs to this slot, and switching slots first
   * writes mPoints back into it.
   */
  protected int mTimageIndex = 0;
  /**
   * Number of slots in use. ExecUse2 registers slots 0 to mTimageSize-1, and SaveConfig writes the
   * same range.
   */
  protected int mTimageSize = 1;

  /**
   * Name of the last points file chosen; file dialogs offer it as the initial name.
   */
  private String mPointsFile = null;
  /**
   * Folder of the last file chosen in any dialog, reused as the start folder of the next one.
   */
  private String mDirectory = null;
  private String mInputName = "D:\\TIS\\PHOTO\\KLIKO\\kliko.jpg";
  /**
   * Picture of the current slot together with its pixel size. The size bounds the zoom range, the
   * point crosses and the slot triangles built by the Fill methods.
   */
  protected Image mInputImage = null;
  protected int mImageWidth = 0;
  protected int mImageHeight = 0;

  /**
   * Last image returned by disk.update. Toggle and Save Image use it, and Toggle does nothing
   * while it is null.
   */
  private Image mOutputImage = null;

  /**
   * Pixel size of the image view and of the overlay canvas; do_disk_exec also passes it to
   * disk.init.
   */
  private int fitHeight = 720;
  private int fitWidth = 720;
  /**
   * View mapping used by screen2real: image point = offset + screen point * zoom. With zoom 2 and
   * offset (100, 50), screen (10, 10) maps to image (120, 70). Zoom therefore counts image pixels
   * per screen pixel.
   */
  private Point2D mCurOffset = new Point2D(0, 0);
  private double mCurZoom = 1.0;
  /**
   * Zoom limits set by ResetZoom from the picture size; they also bound the slider.
   */
  private double mMaxZoom = 1.0;
  private double mMinZoom = 1.0;

  // pan states
  private final static int PANS_NONE = 0;
  /**
   * A pan lasts from mouse press to release while mbPan is set; mPanState is PANS_BUSY during that
   * time.
   */
  private final static int PANS_BUSY = 1;
  private int mPanState = PANS_NONE;

  // points states
  protected final static int PS_NONE = 0;
  /**
   * Point editing states. PS_NONE ignores clicks. PS_FIRST makes the next click start the list.
   * PS_NEXT adds a point or selects a nearby one. PS_SELECT moves the selected point to the next
   * click.
   */
  protected final static int PS_FIRST = 1;
  protected final static int PS_NEXT = 2;
  protected final static int PS_SELECT = 3;
  protected int mPointsState = PS_NONE;

  /**
   * Point list of the current slot, in image coordinates. It may be the very list stored in the
   * slot or a detached clone, so changes reach the slot only when it is copied back.
   */
  protected Vector<Point2D> mPoints;
  /**
   * Anchor points in image coordinates. P1 is the pan anchor or last click, and P2 is the drag or
   * cursor position used for the pink rubber-band line.
   */
  private Point2D mPointP1, mPointP2;
  /**
   * The stack pane holds ivBase and the overlay canvas; the child added last lies on top. mGcPt
   * must always belong to the current mCanvasPt, and RefreshCanvas replaces both together.
   */
  private StackPane mStackPane;
  private Canvas mCanvasBg;
  private Canvas mCanvasPt;
  private GraphicsContext mGcPt;
  /**
   * mTisUtil serves slot 0. mTisUtil2 holds the TisUtil most recently built for a later slot in
   * ExecUse2.
   */
  protected TisUtil mTisUtil;
  protected TisUtil mTisUtil2;

  /**
   * True while the input picture is shown, so the next Toggle press switches to the output image.
   */
  private boolean mbToggleInput = true; // show input
  /**
   * Flipped by the Show button; when false, RedrawPoints only clears the overlay.
   */
  private boolean mbShowPoints = true;

  Button mBtDelete;
  Button mBtTransform;
  Button mBtToggle;
  Button mBtShow;
  Button mBtPan;

  /**
   * True makes the mouse pan the view; false makes it edit points. The Pan button label names the
   * mode that is active.
   */
  private boolean mbPan = true; // use Pan

  Label mZoomValue;
  Slider mZoomLevel;
  Rectangle rect;
  /**
   * The two numbers parsed from the translate text in do_disk_exec and handed to Polygon as a
   * Point.
   */
  double mPtTranslatex = 0.0;
  double mPtTranslatey = 0.0;

  /**
   * Parameter controls built in MakeGridPaneControls. collectPars reads them into par, and
   * Post_LoadPoints and checkPars write par values back into them.
   */
  Button mBtDraw;
  Button mBtCompute;
  TextField mTfImageSize;
  Button mBtHyperFile;
  CheckBox mDoTranslate;
  TextField mTfTranslate;
  CheckBox mCbMirror;
  CheckBox mCbLinear;
  TextField mTfTriangleAngles;
  ChoiceBox<String> mCcbQuasi;
  ChoiceBox<String> mCcbAlt;
  Label mLbN;
  ScrollBar mSbN;
  Label mLbK;
  ScrollBar mSbK;
  Label mLbSkip;
  ScrollBar mSbSkip;
  Label mLbLayers;
  ScrollBar mSbLayers;
  Button mBtTimages;
  TextField mTfRandomSeed;
  CheckBox mCbMultic;
  TextField mTfMulticValue;
  CheckBox mCbTruncate;
  TextField mTfTruncateFraction;
  ChoiceBox<String> mCcbBand;
  ImageView ivXform;
  ImageView ivBase;
  ImageView iv3;
  Label mStatus;

  /**
   * @param args the command line arguments
   */
  public static void main(String[] args) {
    // JavaFX calls init and then start on the application thread; in command-line mode init exits
    // first, so start never runs.
    launch(args);
  }

  @Override
  public void init() {
    System.out.println(String.format("init\n"));

    // Runs before any window exists, so nothing here may touch the controls. getPars must fill par
    // before PoincareDiskFx is built, because the disk receives par itself.
    mPointsState = PS_NONE;
    mPoints = new Vector<Point2D>();
    getPars();
    disk = new PoincareDiskFx(par);

    mTimageSize = 1;
    mTimageIndex = 0;
    // All MAX_IMAGES slots are created up front, so later code can index any slot without a null
    // check; slot 0 starts with the default picture name.
    mTimages = new Timage[MAX_IMAGES];
    for (int t = 0; t < MAX_IMAGES; t++) {
      mTimages[t] = new Timage();
    }
    mTimages[mTimageIndex].mName = mInputName;

    mTisUtil = new TisUtil();

    // command line test
    Parameters pars = this.getParameters();
    // getNamed returns the arguments given in the form --key=value.
    Map<String, String> pars_map = pars.getNamed();

    String v_in = pars_map.get("i");
    System.out.println(String.format("in: %s", v_in));
    // Command-line mode: given a named parameter i (--i=file), the points file is rendered without
    // showing a window, written as PNG to TisWriter.sHyper (--o=file) and the program exits.
    // bImageOnly is true because LoadImage updates controls that start() has not built yet.
    if (v_in != null) {
      PoincareDiskFx.mbCommandLine = true;

      String v_out = pars_map.get("o");
      if (v_out != null) {
        System.out.println(String.format("out: %s", v_out));
        // SaveHyper writes to TisWriter.sHyper; without --o the value it already holds is used.
        TisWriter.sHyper = v_out;
      }
      File file = new File(v_in);
      // The points file sets par, the slots and their pictures, and ExecUse then registers them
      // with Polygon before the render.
      Exec_LoadPoints(file, true);
      ExecUse();
      PoincareDiskFx.mPaintType = PoincareDiskFx.PAINT_TYPE_HYPER_FILE;
      // With a band value the output height is divided by it: image size 1000 with band 4 gives a
      // 1000 x 250 image.
      PoincareDiskFx.mImageSizeWidth = par.imageSize;
      PoincareDiskFx.mImageSizeHeight = par.imageSize;
      if (par.bandValue > 0) {
        PoincareDiskFx.mImageSizeHeight = PoincareDiskFx.mImageSizeHeight / par.bandValue;
        Polygon.SetBand(par.bandValue);
      }
      // Exit status is 0 when the PNG was written and 1 when QuickSave threw an IOException.
      System.exit(SaveHyper(do_disk_init()) ? 0 : 1);
    }
  }

  @Override
  public void start(Stage stage) {
    // The stage is kept so the file dialogs can use it as their owner.
    mStage = stage;
    // The window shows each result and its outlines; the command line and the wrapper have no view.
    PoincareDiskFx.mbCommandLine = false;
    // initializePanels loads the default picture, then do_disk_exec renders once using the getPars
    // defaults. par.checkPars is not run for this first render.
    initializePanels();
    do_disk_exec();
  }

  /**
   * Copies the control values into par. A field that is not a number throws NumberFormatException
   * out of the button handler before anything is drawn. The multic count is read from its field
   * only while the Multic box is ticked and is 0 otherwise. trim also removes the leading space
   * that Post_LoadPoints puts before the seed.
   */
  private void collectPars() {
    par.imageSize = Integer.parseInt(mTfImageSize.getText().trim());
    par.randomSeed = Long.parseLong(mTfRandomSeed.getText().trim());
    par.bTranslate = mDoTranslate.isSelected();
    par.sTranslate = mTfTranslate.getText().trim();
    par.bMirror = mCbMirror.isSelected();
    par.bLinear = mCbLinear.isSelected();
    par.triangles = mTfTriangleAngles.getText().trim();
    par.multic = 0;
    if (mCbMultic.isSelected()) {
      par.multic = Integer.parseInt(mTfMulticValue.getText().trim());
    }
    par.truncate = mCbTruncate.isSelected();
    par.truncateFraction = Double.parseDouble(mTfTruncateFraction.getText().trim());
    // The band choice holds only "0" to "4", so parseInt always succeeds here.
    par.bandValue = Integer.parseInt(mCcbBand.getValue());
  }

  /**
   * param is always null, so every ternary takes its default: n 3, k 7, quasiregular 0, layers 4,
   * skipNumber 1, fill and outline true, grayScale false and alternating false.
   */
  protected void getPars() {
    String param = null;
    par.n = (param == null ? 3 : Integer.parseInt(param));
    par.k = (param == null ? 7 : Integer.parseInt(param));
    par.quasiregular = (param == null ? 0 : Integer.parseInt(param));
    par.layers = (param == null ? 4 : Integer.parseInt(param));
    par.skipNumber = (param == null ? 1 : Integer.parseInt(param));
    par.bgColor = Color.BLACK;
    par.diskColor = Color.BLACK;
    par.fill = (param == null ? true : (param.equalsIgnoreCase("yes") || param.equalsIgnoreCase("true")));
    par.outline = (param == null ? true : (param.equalsIgnoreCase("yes") || param.equalsIgnoreCase("true")));
    par.outline = true;
    par.grayScale = (param == null ? false : (param.equalsIgnoreCase("yes") || param.equalsIgnoreCase("true")));
    par.alternating = (param != null && par.k % 2 != 1 ? (param.equalsIgnoreCase("yes") || param.equalsIgnoreCase("true")) : false);
  }

  // color utilities
  static String[] colorName = {"black", "blue", "cyan", "darkGray", "gray", "green", "lightGray", "magenta",
    "orange", "pink", "red", "white", "yellow"};
  /**
   * Parallel arrays of 13 entries each: colorName[i] is the name that parseColor maps to
   * constColor[i].
   */
  static Color[] constColor = {Color.black, Color.blue, Color.cyan, Color.darkGray, Color.gray,
    Color.green, Color.lightGray, Color.magenta, Color.orange, Color.pink, Color.red, Color.white, Color.yellow};

  /**
   * Tries three forms in order. A known name returns the matching constant. Next, a hex number
   * such as "ff0000" becomes red through new Color(int). Last, "h,s,b" gives hue in degrees and
   * saturation and brightness in percent. "none", "0" and null return null before the hex attempt,
   * and an incomplete or non-numeric triple also returns null.
   */
  Color parseColor(String str) {
    if (str == null || "none".equals(str) || "0".equals(str)) {
      return null;
    }
    for (int i = 0; i < colorName.length; i++) {
      if (colorName[i].equals(str)) {
        return constColor[i];
      }
    }
    try {
      int cv = Integer.parseInt(str, 16);
      return new Color(cv);
    } catch (NumberFormatException e) {
      StringTokenizer t = new StringTokenizer(str, ",");
      if (!t.hasMoreTokens()) {
        return null;
      }
      try {
        // "120,100,50" yields hue 120/360, saturation 1.0 and brightness 0.5, a half-bright green.
        float hue = (float) (Integer.parseInt(t.nextToken()) / 360.0); // int
        if (!t.hasMoreTokens()) {
          return null;
        }
        float sat = (float) (Integer.parseInt(t.nextToken()) / 100.0); // int
        if (!t.hasMoreTokens()) {
          return null;
        }
        float bri = (float) (Integer.parseInt(t.nextToken()) / 100.0); // int
        return new Color(Color.HSBtoRGB(hue, sat, bri));
      } catch (NumberFormatException exc) {
        return null;
      }
    }
  }

  private void initializePanels() {

    mBtDelete = new Button();
    mBtDelete.setText("Delete");
    mBtDelete.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent e) {
        // Acts only while a point is selected. DeletePoint1 removes the first point within
        // POINT_THRESHOLD of the click, then the last remaining point becomes the anchor. If none
        // remain, the next click starts a new list.
        switch (mPointsState) {
          case PS_SELECT:
            DeletePoint1(mPointP1);
            int n = mPoints.size();
            if (n > 0) {
              mPointP1 = mPoints.get(n - 1);
              mPointsState = PS_NEXT;
            } else {
              mPointsState = PS_FIRST;
            }
            RedrawPoints();
            mBtDelete.setText("Delete");
            break;

          default:
            break;
        }
      }
    });

    mBtTransform = new Button();
    mBtTransform.setText("Transform");
    mBtTransform.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent e) {
      }
    });

    mBtToggle = new Button();
    mBtToggle.setText("Toggle");
    mBtToggle.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent e) {
        // Removing and re-adding ivBase moves it to the top of the stack pane. Showing the output
        // therefore covers the overlay canvas. Going back to the input builds a new canvas on top,
        // gives it mouse handlers and redraws the outline.
        if (mOutputImage != null) {
          mStackPane.getChildren().remove(ivBase);
          if (mbToggleInput) {
            System.out.println("mOutputImage");
            ivBase.setImage(mOutputImage);
            mStackPane.getChildren().add(ivBase);
          } else {
            System.out.println("mInputImage");
            ivBase.setImage(mInputImage);
            mStackPane.getChildren().add(ivBase);
            RefreshCanvas();
            AddCanvasPoints();
            RedrawPoints();
          }
          mbToggleInput = !mbToggleInput;
        }
      }
    });

    mBtShow = new Button();
    mBtShow.setText("Show");
    mBtShow.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent e) {
        // Only redraws; the points themselves stay as they are.
        mbShowPoints = !mbShowPoints;
        RedrawPoints();
      }
    });

    mBtPan = new Button();
    mBtPan.setText("Pan");
    mBtPan.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent e) {
        // The label names the mode now active, and the mouse handlers read mbPan on each event.
        if (mbPan) {
          mbPan = false;
          mBtPan.setText("Points");
        } else {
          mbPan = true;
          mBtPan.setText("Pan");
        }
      }
    });

    Button mBtZoomMin = new Button();
    mBtZoomMin.setText("-");
    mBtZoomMin.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent e) {
        // Division by 1.17 moves toward mMinZoom and never below it; ExecZoom then updates the
        // viewport, label and slider.
        mCurZoom = Math.max(mMinZoom, mCurZoom / ZOOM_FACTOR);
        ExecZoom();
      }
    });

    Button mBtZoomPlus = new Button();
    mBtZoomPlus.setText("+");
    mBtZoomPlus.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent e) {
        mCurZoom = Math.min(mMaxZoom, mCurZoom * ZOOM_FACTOR);
        ExecZoom();
      }
    });

    // zoom slider
    mZoomLevel = new Slider();
    // The range starts at 1.0 to 1.0; ResetZoom widens it once a picture is loaded. When the
    // listener calls ExecZoom, ExecZoom sets the slider to the value it already has, which fires
    // no further change.
    mZoomLevel.setMax(mMaxZoom);
    mZoomLevel.setMin(mMinZoom);
    mZoomLevel.setValue(mCurZoom);
    mZoomLevel.setMaxWidth(200);
    mZoomLevel.setMinWidth(200);
    Label zoomLabel = new Label("Zoom Level");
    mZoomValue = new Label("1.0");
    mZoomLevel.valueProperty().addListener(e -> {
      mCurZoom = mZoomLevel.getValue();
      ExecZoom();
    });

    HBox zoomBox2 = new HBox(10);
    zoomBox2.setStyle(
            "-fx-padding: 10;"
            + "-fx-border-style: solid inside;"
            + "-fx-border-width: 2;"
            + "-fx-border-insets: 5;"
            + "-fx-border-radius: 5;"
            + "-fx-border-color: blue;"
    );
    // Zoom row: caption, step buttons, slider and the rounded zoom value.
    zoomBox2.getChildren().addAll(zoomLabel, mBtZoomMin, mBtZoomPlus, mZoomLevel, mZoomValue);

    // Status line written by ShowStatus; it shows load results, errors and the cursor position
    // while points are edited.
    mStatus = new Label();
    mStatus.setStyle(
            "-fx-padding: 4;"
            + "-fx-border-insets: 5;"
            + "-fx-border-color: red;"
    );

    VBox vAllBoxPane = new VBox(10);
    // The root must stay a VBox, because build_menu casts scene.getRoot() to VBox to insert the
    // menu bar.
    final Scene scene = new Scene(vAllBoxPane, 1200, 800);

    // menu bar
    build_menu(scene);

    HBox buttons = new HBox(5);
    // Buttons that act on the point list and on which image is visible.
    buttons.getChildren().addAll(mBtDelete, mBtTransform, mBtToggle, mBtShow, mBtPan);

    mStage.setScene(scene);
    ivBase = new ImageView();
    ivBase.setSmooth(true);
    ivBase.setCache(true);

    // The overlay canvas has the same size as the image view, so both share one screen coordinate
    // system.
    mCanvasPt = new Canvas(fitWidth, fitHeight);
    mGcPt = mCanvasPt.getGraphicsContext2D();
    mGcPt.setFill(javafx.scene.paint.Color.BLUE);
    mGcPt.fillRect(10, 20, 30, 40);

    mStackPane = new StackPane();
    // Children added later lie above earlier ones: the canvas over ivBase receives the mouse
    // events. TOP_LEFT gives both the same origin.
    mStackPane.getChildren().add(ivBase);
    mStackPane.getChildren().add(mCanvasPt);
    mStackPane.setAlignment(Pos.TOP_LEFT);
    mStackPane.setStyle(
            "-fx-padding: 1;"
            + "-fx-border-style: solid inside;"
            + "-fx-border-width: 2;"
            + "-fx-border-insets: 2;"
            + "-fx-border-radius: 1;"
            + "-fx-border-color: black;"
    );
    // Handlers for this first canvas; RefreshCanvas removes them again before it discards the
    // canvas.
    AddCanvasPoints();

    double sw = scene.getWidth();
    double sh = scene.getHeight();
    System.out.println(String.format("w: %8.1f  h: %8.1f", sw, sh));
    GridPane gridpaneControl = MakeGridPaneControls();
    VBox paneControl = new VBox(10);
    // Left column: action buttons, zoom row, status line and the parameter grid; the picture view
    // goes to the right.
    paneControl.getChildren().addAll(buttons, zoomBox2, mStatus, gridpaneControl);
    HBox hBoxPane = new HBox(10);
    hBoxPane.getChildren().addAll(paneControl, mStackPane);

    vAllBoxPane.getChildren().add(hBoxPane);

    // LoadImage needs mBtTimages and mZoomLevel, which are built above. RefreshCanvas then
    // replaces the initial canvas, dropping the blue rectangle drawn on it, and AddCanvasPoints
    // gives the new canvas its mouse handlers.
    LoadImage();
    RefreshCanvas();
    AddCanvasPoints();
    mTisUtil.LoadImage();
    mStage.setTitle("ImageView");
    mStage.show();
  }

  /**
   * Falls back to standard output while the status label does not exist, as in init and
   * command-line mode.
   */
  private void ShowStatus(String s) {
    if (mStatus != null) {
      mStatus.setText(s);
    } else {
      System.out.println(s);
    }
  }

  private GridPane MakeGridPaneControls() {
    // pars gridpane
    GridPane gridpane = new GridPane();
    // Two-column grid: each entry in column 2 is followed by row++, so pairs share one row.
    gridpane.setHgap(5);
    gridpane.setVgap(15);
    int row = 0;

    mBtDraw = new Button("Draw");
    mBtDraw.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent e) {
        // A fresh, cleared canvas replaces the old outline before painting. PAINT_TYPE_ORG renders
        // without calling ExecUse first, using whatever images Polygon already holds.
        RefreshCanvas();
        AddCanvasPoints();

        PoincareDiskFx.mPaintType = PoincareDiskFx.PAINT_TYPE_ORG;
        collectPars();
        do_disk();
      }
    });
    gridpane.add(mBtDraw, 1, row);

    mBtCompute = new Button("Compute");
    mBtCompute.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent e) {
        // ExecUse runs first so the current points and pictures are registered before the
        // PAINT_TYPE_HYPER render.
        ExecUse();
        PoincareDiskFx.mPaintType = PoincareDiskFx.PAINT_TYPE_HYPER;
        collectPars();
        do_disk();
      }
    });
    gridpane.add(mBtCompute, 2, row++);

    // Output image size in pixels used by HyperFile; collectPars parses it as an integer.
    mTfImageSize = new TextField("1000");
    gridpane.add(mTfImageSize, 1, row);

    mBtHyperFile = new Button("HyperFile");
    mBtHyperFile.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent e) {
        // Same band arithmetic as the command-line path in init. The result goes to
        // TisWriter.sHyper, and success or failure is printed on standard output.
        ExecUse();
        PoincareDiskFx.mPaintType = PoincareDiskFx.PAINT_TYPE_HYPER_FILE;
        collectPars();
        PoincareDiskFx.mImageSizeWidth = par.imageSize;
        PoincareDiskFx.mImageSizeHeight = par.imageSize;
        if (par.bandValue > 0) {
          PoincareDiskFx.mImageSizeHeight = PoincareDiskFx.mImageSizeHeight / par.bandValue;
          Polygon.SetBand(par.bandValue);
        }
        SaveHyper(do_disk());
      }
    });
    gridpane.add(mBtHyperFile, 2, row++);

    mDoTranslate = new CheckBox("Translate");
    mDoTranslate.setIndeterminate(false);
    gridpane.add(mDoTranslate, 1, row);
    // The translate text needs at least two numbers; do_disk_exec collapses repeated spaces and
    // reads the first two.
    mTfTranslate = new TextField("0.3 0.4");
    gridpane.add(mTfTranslate, 2, row++);

    mCbMirror = new CheckBox("Mirror");
    mCbMirror.setIndeterminate(false);
    mCbMirror.setSelected(true);
    gridpane.add(mCbMirror, 1, row);
    mCbLinear = new CheckBox("Linear");
    mCbLinear.setIndeterminate(false);
    mCbLinear.setSelected(true);
    gridpane.add(mCbLinear, 2, row++);

    Label triangles_label = new Label("Triangles");
    gridpane.add(triangles_label, 1, row);
    // Triangle angles as text; checkPars collapses repeated spaces in it when Triangles is chosen.
    mTfTriangleAngles = new TextField("45 30 90");
    gridpane.add(mTfTriangleAngles, 2, row++);

    mCcbQuasi = new ChoiceBox<>();
    mCcbQuasi.getItems().addAll("Regular", "Quasi", "Tis", "Triangles", "Borders");
    mCcbQuasi.setValue("Regular");
    gridpane.add(mCcbQuasi, 1, row);
    // Maps the five labels to quasiregular 0 to 4 in list order, the same mapping checkPars uses
    // in reverse. The setValue in checkPars writes back the same label, so no further change event
    // follows.
    mCcbQuasi.valueProperty().addListener(e -> {
      String v = mCcbQuasi.getValue();
      switch (v) {
        case "Regular":
          par.quasiregular = 0;
          break;
        case "Quasi":
          par.quasiregular = 1;
          break;
        case "Tis":
          par.quasiregular = 2;
          break;
        case "Triangles":
          par.quasiregular = 3;
          break;
        case "Borders":
          par.quasiregular = 4;
          break;
        default:
          break;
      }
      checkPars();
    });

    mCcbAlt = new ChoiceBox<>();
    mCcbAlt.getItems().addAll("Random", "Alternating");
    mCcbAlt.setValue("Random");
    gridpane.add(mCcbAlt, 2, row++);
    // checkPars disables this choice when k is odd.
    mCcbAlt.valueProperty().addListener(e -> {
      String v = mCcbAlt.getValue();
      switch (v) {
        case "Random":
          par.alternating = false;
          break;
        case "Alternating":
          par.alternating = true;
          break;
        default:
          break;
      }
      checkPars();
    });

    mLbN = new Label("");
    gridpane.add(mLbN, 1, row);
    // Values run from 3 to 21 and are truncated to int, so 7.6 becomes 7. checkPars writes par
    // back into the bar; that write fires the listener again only when the value actually changes.
    mSbN = new ScrollBar();
    mSbN.setOrientation(Orientation.HORIZONTAL);
    mSbN.setMin(3);
    mSbN.setMax(21);
    mSbN.setUnitIncrement(1); // step by one
    gridpane.add(mSbN, 2, row++);
    mSbN.valueProperty().addListener(e -> {
      par.n = (int) mSbN.getValue();
      checkPars();
    });

    mLbK = new Label("");
    gridpane.add(mLbK, 1, row);
    mSbK = new ScrollBar();
    mSbK.setOrientation(Orientation.HORIZONTAL);
    mSbK.setMin(3);
    mSbK.setMax(21);
    mSbK.setUnitIncrement(1); // step by one
    gridpane.add(mSbK, 2, row++);
    mSbK.valueProperty().addListener(e -> {
      par.k = (int) mSbK.getValue();
      checkPars();
    });

    mLbSkip = new Label("");
    gridpane.add(mLbSkip, 1, row);
    // The upper bound is reset to par.k by every checkPars call.
    mSbSkip = new ScrollBar();
    mSbSkip.setOrientation(Orientation.HORIZONTAL);
    mSbSkip.setMin(0);
    mSbSkip.setMax(21);
    mSbSkip.setUnitIncrement(1); // step by one
    gridpane.add(mSbSkip, 2, row++);
    mSbSkip.valueProperty().addListener(e -> {
      par.skipNumber = (int) mSbSkip.getValue();
      checkPars();
    });

    mLbLayers = new Label("");
    gridpane.add(mLbLayers, 1, row);
    // Upper bound taken from TileParameters.NOF_LAYERS.
    mSbLayers = new ScrollBar();
    mSbLayers.setOrientation(Orientation.HORIZONTAL);
    mSbLayers.setMin(0);
    mSbLayers.setMax(TileParameters.NOF_LAYERS);
    mSbLayers.setUnitIncrement(1); // step by one
    gridpane.add(mSbLayers, 2, row++);
    mSbLayers.valueProperty().addListener(e -> {
      par.layers = (int) mSbLayers.getValue();
      checkPars();
    });

    // next image
    mBtTimages = new Button();
    // Cycles through the used slots: the current points are saved into their slot, the index
    // advances modulo mTimageSize, and that slot's name, picture and points become current. With 3
    // slots, index 2 goes back to 0. The label shows the index plus one.
    mBtTimages.setText("Timage 1");
    mBtTimages.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent e) {
        if (mTimageSize < 2) {
          ShowStatus("*** ERROR: Only 1 image");
          return;
        }
        mTimages[mTimageIndex].mPoints = mPoints;
        mStackPane.getChildren().remove(ivBase);
        mTimageIndex = (mTimageIndex + 1) % mTimageSize;
        String si = "" + (mTimageIndex + 1);
        System.out.println("to Image-" + si);
        mBtTimages.setText("Timage " + si);
        mInputName = mTimages[mTimageIndex].mName;
        mInputImage = mTimages[mTimageIndex].mImage;
        mPoints = mTimages[mTimageIndex].mPoints;
        ivBase.setImage(mInputImage);
        mStackPane.getChildren().add(ivBase);
        RefreshCanvas();
        AddCanvasPoints();
        RedrawPoints();
      }
    });
    gridpane.add(mBtTimages, 1, row);

    mTfRandomSeed = new TextField("1");
    gridpane.add(mTfRandomSeed, 2, row++);

    mCbMultic = new CheckBox("Multic");
    mCbMultic.setIndeterminate(false);
    mCbMultic.setSelected(false);
    gridpane.add(mCbMultic, 1, row);
    mTfMulticValue = new TextField("0");
    gridpane.add(mTfMulticValue, 2, row++);
    // The count typed in the field becomes both the slot count and Polygon.mNofSectors.
    // PrepareMulticImages splits the current picture into triangles only for 6 or 8; other counts
    // leave the slots unchanged. A field that is not a number throws before Polygon is touched.
    mCbMultic.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent e) {
        if (mCbMultic.isSelected()) {
          Polygon.SetMulticImages(true);
          String xv = mTfMulticValue.getText().trim();
          mTimageSize = Integer.parseInt(xv);
          Polygon.mNofSectors = mTimageSize;
          PrepareMulticImages();
        } else {
          mTfMulticValue.setText("0");
          Polygon.SetMulticImages(false);
          System.out.println("mCbMultic NOT selected");
        }
      }
    });

    mCbTruncate = new CheckBox("Truncate");
    mCbTruncate.setIndeterminate(false);
    mCbTruncate.setSelected(false);
    gridpane.add(mCbTruncate, 1, row);
    mTfTruncateFraction = new TextField("0");
    gridpane.add(mTfTruncateFraction, 2, row++);
    // With one or two slots, truncation needs 2n+k slots. n 3 and k 7 give 13 and pass; n 4 and k
    // 6 give 14, and the box is unticked again. PrepareTruncateImages builds slots only when the
    // slot count is 1 or 2.
    mCbTruncate.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent e) {
        if (mCbTruncate.isSelected()) {
          if (mTimageSize <= 2 && 2 * par.n + par.k > MAX_IMAGES) {
            ShowStatus("*** Too many images for Truncate");
            mCbTruncate.setSelected(false);
            return;
          }
          Polygon.SetTruncate(true);
          String tv = mTfTruncateFraction.getText().trim();
          par.truncateFraction = Double.parseDouble(tv);
          PrepareTruncateImages();
        } else {
          Polygon.SetTruncate(false);
          System.out.println("mCbTruncate NOT selected");
        }
      }
    });

    mCcbBand = new ChoiceBox<>();
    mCcbBand.getItems().addAll("0", "1", "2", "3", "4");
    mCcbBand.setValue("0");
    gridpane.add(mCcbBand, 1, row);
    // The band value is passed to Polygon at once, not only at the next render.
    mCcbBand.valueProperty().addListener(e -> {
      par.bandValue = Integer.parseInt(mCcbBand.getValue());
      Polygon.SetBand(par.bandValue);
    });

    // control panel
    return gridpane;
  }

  /**
   * Splits the picture into six triangles around its centre, all sharing the centre point. When
   * the picture is wider than the hexagon, the side points are pulled in. The result is then a
   * regular hexagon of side w2 = height/√3. For a 1000 x 600 picture, w2 is about 346.4, so zeroX
   * is about 153.1 and endX about 845.9. Points are stored as centre, p3, p2.
   */
  private void FillTimages6() {
    double zeroX = 0;
    double zeroY = 0;
    double endX = mImageWidth - 1;
    double endY = mImageHeight - 1;
    double centerX = (mImageWidth - 1.0) / 2.0;
    double centerY = (mImageHeight - 1.0) / 2.0;
    double centerXL = centerX / 2;
    double centerXR = 3 * centerX / 2;
    double w2 = mImageHeight / Math.sqrt(3);
    double wdelta = (mImageWidth / 2.0) - w2;
    // The correction applies only when at least one pixel would be left on each side; narrower
    // pictures keep the full width.
    if (wdelta >= 1) { // correct center
      zeroX = centerX - w2;
      endX = centerX + w2;
      centerXL = centerX - (w2 / 2);
      centerXR = centerX + (w2 / 2);
    }
    for (int j = 0; j < mTimageSize; j++) {
      Point2D p1 = null;
      Point2D p2 = null;
      Point2D p3 = null;
      mTimages[j].mName = mInputName;
      switch (j) {
        case 0:
          p1 = new Point2D(centerX, centerY);
          p2 = new Point2D(centerXR, zeroY);
          p3 = new Point2D(centerXL, zeroY);
          break;
        case 1:
          p1 = new Point2D(centerX, centerY);
          p2 = new Point2D(centerXR, zeroY);
          p3 = new Point2D(endX, centerY);
          break;
        case 2:
          p1 = new Point2D(centerX, centerY);
          p2 = new Point2D(centerXR, endY);
          p3 = new Point2D(endX, centerY);
          break;
        case 3:
          p1 = new Point2D(centerX, centerY);
          p2 = new Point2D(centerXR, endY);
          p3 = new Point2D(centerXL, endY);
          break;
        case 4:
          p1 = new Point2D(centerX, centerY);
          p2 = new Point2D(zeroX, centerY);
          p3 = new Point2D(centerXL, endY);
          break;
        case 5:
          p1 = new Point2D(centerX, centerY);
          p2 = new Point2D(zeroX, centerY);
          p3 = new Point2D(centerXL, zeroY);
          break;
        default:
          break;
      }
      Vector lPoints = new Vector();
      lPoints.addElement(p1);
      lPoints.addElement(p3);
      lPoints.addElement(p2);
      mTimages[j].mImage = mInputImage;
      mTimages[j].mPoints = lPoints;
    }
  }

  /**
   * Splits the picture into eight triangles that share its centre. Each has one vertex at the
   * middle of an edge and one at a corner, so together they cover the rectangle. Points are stored
   * as centre, corner, edge middle.
   */
  private void FillTimages8() {
    double zeroX = 0;
    double zeroY = 0;
    double endX = mImageWidth - 1;
    double endY = mImageHeight - 1;
    double centerX = (mImageWidth - 1.0) / 2.0;
    double centerY = (mImageHeight - 1.0) / 2.0;
    for (int j = 0; j < mTimageSize; j++) {
      Point2D p1 = null;
      Point2D p2 = null;
      Point2D p3 = null;
      mTimages[j].mName = mInputName;
      switch (j) {
        case 0:
          p1 = new Point2D(centerX, centerY);
          p2 = new Point2D(centerX, zeroY);
          p3 = new Point2D(zeroX, zeroY);
          break;
        case 1:
          p1 = new Point2D(centerX, centerY);
          p2 = new Point2D(centerX, zeroY);
          p3 = new Point2D(endX, zeroY);
          break;
        case 2:
          p1 = new Point2D(centerX, centerY);
          p2 = new Point2D(endX, centerY);
          p3 = new Point2D(endX, zeroY);
          break;
        case 3:
          p1 = new Point2D(centerX, centerY);
          p2 = new Point2D(endX, centerY);
          p3 = new Point2D(endX, endY);
          break;
        case 4:
          p1 = new Point2D(centerX, centerY);
          p2 = new Point2D(centerX, endY);
          p3 = new Point2D(endX, endY);
          break;
        case 5:
          p1 = new Point2D(centerX, centerY);
          p2 = new Point2D(centerX, endY);
          p3 = new Point2D(zeroX, endY);
          break;
        case 6:
          p1 = new Point2D(centerX, centerY);
          p2 = new Point2D(zeroX, centerY);
          p3 = new Point2D(zeroX, endY);
          break;
        case 7:
          p1 = new Point2D(centerX, centerY);
          p2 = new Point2D(zeroX, centerY);
          p3 = new Point2D(zeroX, zeroY);
          break;
        default:
          break;
      }

      Vector lPoints = new Vector();
      lPoints.addElement(p1);
      lPoints.addElement(p3);
      lPoints.addElement(p2);
      mTimages[j].mImage = mInputImage;
      mTimages[j].mPoints = lPoints;
    }
  }

  /**
   * Fills the slots for 6 or 8 triangles from mInputImage, then makes slot 0 current. Its points
   * become mPoints, while mInputImage and the button label stay as they were.
   */
  protected void PrepareMulticImages() {
    mTimageIndex = 0;
    switch (mTimageSize) {
      case 6:
        FillTimages6();
        break;
      case 8:
        FillTimages8();
        break;
      default:
        break;
    }
    mTimageIndex = 0;
    mPoints = mTimages[mTimageIndex].mPoints;
  }

  /**
   * Covers the same eight triangles as FillTimages8, but slot j starts at the outer vertex where
   * slot j-1 ended. Each slot lists its outer vertices in the same turning order; slot 0 is
   * centre, top middle, top-right corner.
   */
  private void FillTimages8Truncate() {
    double zeroX = 0;
    double zeroY = 0;
    double endX = mImageWidth - 1;
    double endY = mImageHeight - 1;
    double centerX = (mImageWidth - 1.0) / 2.0;
    double centerY = (mImageHeight - 1.0) / 2.0;
    for (int j = 0; j < mTimageSize; j++) {
      Point2D p1 = null;
      Point2D p2 = null;
      Point2D p3 = null;
      mTimages[j].mName = mInputName;
      switch (j) {
        case 0:
          p1 = new Point2D(centerX, centerY);
          p3 = new Point2D(centerX, zeroY);
          p2 = new Point2D(endX, zeroY);
          break;
        case 1:
          p1 = new Point2D(centerX, centerY);
          p2 = new Point2D(endX, centerY);
          p3 = new Point2D(endX, zeroY);
          break;
        case 2:
          p1 = new Point2D(centerX, centerY);
          p3 = new Point2D(endX, centerY);
          p2 = new Point2D(endX, endY);
          break;
        case 3:
          p1 = new Point2D(centerX, centerY);
          p2 = new Point2D(centerX, endY);
          p3 = new Point2D(endX, endY);
          break;
        case 4:
          p1 = new Point2D(centerX, centerY);
          p3 = new Point2D(centerX, endY);
          p2 = new Point2D(zeroX, endY);
          break;
        case 5:
          p1 = new Point2D(centerX, centerY);
          p2 = new Point2D(zeroX, centerY);
          p3 = new Point2D(zeroX, endY);
          break;
        case 6:
          p1 = new Point2D(centerX, centerY);
          p3 = new Point2D(zeroX, centerY);
          p2 = new Point2D(zeroX, zeroY);
          break;
        case 7:
          p1 = new Point2D(centerX, centerY);
          p2 = new Point2D(centerX, zeroY);
          p3 = new Point2D(zeroX, zeroY);
          break;
        default:
          break;
      }

      Vector lPoints = new Vector();
      lPoints.addElement(p1);
      lPoints.addElement(p3);
      lPoints.addElement(p2);
      mTimages[j].mImage = mInputImage;
      mTimages[j].mPoints = lPoints;
    }
  }

  /**
   * Builds an octagon by cutting each corner of a width x height area by fraction*width across and
   * fraction*height down. Slot j gets the triangle from the centre to octagon edge j, with points
   * stored as centre, p2, p3. With width 500 and fraction 0.2, deltaX is 100, so slot 0 spans
   * (100, 0) to (399, 0). Only slots below mTimageSize are written.
   */
  private void FillTimages8Truncate(double fraction, int width, int height) {
    double zeroX = 0.0;
    double zeroY = 0.0;
    double endX = width - 1;
    double endY = height - 1;
    double centerX = (width - 1) / 2.0;
    double centerY = (height - 1) / 2.0;
    double deltaX = fraction * width;
    double deltaY = fraction * height;
    for (int j = 0; j < mTimageSize; j++) {
      Point2D p1 = null;
      Point2D p2 = null;
      Point2D p3 = null;
      mTimages[j].mName = mInputName;
      switch (j) {
        case 0:
          p1 = new Point2D(centerX, centerY);
          p2 = new Point2D(deltaX, zeroY);
          p3 = new Point2D(endX - deltaX, zeroY);
          break;
        case 1:
          p1 = new Point2D(centerX, centerY);
          p2 = new Point2D(endX - deltaX, zeroY);
          p3 = new Point2D(endX, deltaY);
          break;
        case 2:
          p1 = new Point2D(centerX, centerY);
          p2 = new Point2D(endX, deltaY);
          p3 = new Point2D(endX, endY - deltaY);
          break;
        case 3:
          p1 = new Point2D(centerX, centerY);
          p2 = new Point2D(endX, endY - deltaY);
          p3 = new Point2D(endX - deltaX, endY);
          break;
        case 4:
          p1 = new Point2D(centerX, centerY);
          p2 = new Point2D(endX - deltaX, endY);
          p3 = new Point2D(deltaX, endY);
          break;
        case 5:
          p1 = new Point2D(centerX, centerY);
          p2 = new Point2D(deltaX, endY);
          p3 = new Point2D(zeroX, endY - deltaY);
          break;
        case 6:
          p1 = new Point2D(centerX, centerY);
          p2 = new Point2D(zeroX, endY - deltaY);
          p3 = new Point2D(zeroX, deltaY);
          break;
        case 7:
          p1 = new Point2D(centerX, centerY);
          p2 = new Point2D(zeroX, deltaY);
          p3 = new Point2D(deltaX, zeroY);
          break;
        default:
          break;
      }

      Vector lPoints = new Vector();
      lPoints.addElement(p1);
      lPoints.addElement(p2);
      lPoints.addElement(p3);
      mTimages[j].mImage = mInputImage;
      mTimages[j].mPoints = lPoints;
    }
  }

  /**
   * Writes a fan of nof_sectors triangles around (centerX, centerY) into slots sector_offset
   * onward. Each vertex lies at (cx + r·sin a, cy + r·cos a), so angle π is straight above the
   * centre. Each step of -2π/n moves clockwise on screen, and each triangle starts where the
   * previous one ended. With n 4 and start angle 0 the outer vertices go top, right, bottom, left
   * and back to top.
   */
  private void FillTruncateImages(int sector_offset, int nof_sectors, double start_angle, double centerX, double centerY, double radius, String name1, Image image1) {
    double delta_angle = -Math.PI * 2.0 / nof_sectors;
    double angle = Math.PI + start_angle;
    Point2D p1 = new Point2D(centerX, centerY);
    Point2D p2 = new Point2D(centerX + radius * Math.sin(angle), centerY + radius * Math.cos(angle));

    for (int j = 0; j < nof_sectors; j++) {
      angle += delta_angle;
      Point2D p3 = new Point2D(centerX + radius * Math.sin(angle), centerY + radius * Math.cos(angle));
      Vector lPoints = new Vector();
      lPoints.addElement(new Point2D(p1.getX(), p1.getY()));
      lPoints.addElement(new Point2D(p2.getX(), p2.getY()));
      lPoints.addElement(p3);
      mTimages[sector_offset + j].mName = name1;
      mTimages[sector_offset + j].mImage = image1;
      mTimages[sector_offset + j].mPoints = lPoints;
      p2 = p3;
    }
  }

  /**
   * Only one or two loaded slots lead to truncation slots; any other count leaves the slots
   * untouched.
   */
  private void PrepareTruncateImages() {
    switch (mTimageSize) {
      case 1:
        PrepareTruncateImages1();
        break;
      case 2:
        PrepareTruncateImages2();
        break;
    }
  }

  /**
   * Uses one picture for everything. The 2n octagon triangles are built on its top-left quarter,
   * and k fan triangles follow in slots 2n to 2n+k-1. Example with a width of 800 and fraction
   * 0.25: tl_width 400, r_clock1 212.13, r_clock2 97.32, radius 120.30 and fan centre xy2 418.82
   * on both axes. tl_width / 2 is integer division.
   */
  private void PrepareTruncateImages1() {
    mTimageSize = 2 * par.n;
    mInputName = mTimages[0].mName;
    mInputImage = mTimages[0].mImage;
    int tl_width = mImageWidth / 2;
    int tl_height = mImageHeight / 2;
    FillTimages8Truncate(par.truncateFraction, tl_width, tl_height);
    double start_angle = Math.PI / 20;
    double r_clock1 = 0.5 * Math.sqrt(2.0) * tl_width * (1.0 - par.truncateFraction);
    double r_clock2 = 0.5 * Math.sqrt(2.0) * tl_width * par.truncateFraction / Math.tan(Math.PI / 5);
    double radius = r_clock2 / Math.cos(Math.PI / 5);
    double xy2 = (tl_width / 2) + 0.5 * Math.sqrt(2.0) * (r_clock1 + r_clock2);
    FillTruncateImages(2 * par.n, par.k, start_angle, xy2, xy2, radius, mInputName, mInputImage);

    mTimageSize = 2 * par.n + par.k;
    mTimageIndex = 0;
    mInputName = mTimages[0].mName;
    mPoints = mTimages[0].mPoints;
    mBtTimages.setText("Timage 1");
  }

  private void PrepareTruncateImages2() {
    // Slot 1's name and picture are saved first, because FillTimages8Truncate overwrites slots 0
    // to 2n-1 and so replaces slot 1.
    String Name1 = mTimages[1].mName;
    Image Image1 = mTimages[1].mImage;

    mTimageSize = 2 * par.n;
    mInputName = mTimages[0].mName;
    mInputImage = mTimages[0].mImage;
    // Slot 0's picture gives the 2n octagon triangles over its full size. Slot 1's picture gives
    // the k fan triangles around its centre, with a radius of half the picture height.
    FillTimages8Truncate(par.truncateFraction, mImageWidth, mImageHeight);
    FillTruncateImages(2 * par.n, par.k, 0.0, (mImageWidth - 1.0) / 2.0, (mImageHeight - 1.0) / 2.0, (mImageHeight - 1.0) / 2.0, Name1, Image1);

    mTimageSize = 2 * par.n + par.k;
    mTimageIndex = 0;
    mInputName = mTimages[0].mName;
    mPoints = mTimages[0].mPoints;
    mBtTimages.setText("Timage 1");
  }
  /**
   * Counts finished renders; do_disk_exec increments it once per call.
   */
  private static int mNof_ready = 0;

  /**
   * Renders without par.checkPars, which keeps the values read from the points file as they are;
   * the command-line path uses it.
   */
  protected Image do_disk_init() {
    return do_disk_exec();
  }

  /**
   * Writes the hyperbolic image as PNG to TisWriter.sHyper (HyperFile and command-line mode).
   */
  protected boolean SaveHyper(Image img) {
    try {
      MyUtil.QuickSave(img, new File(TisWriter.sHyper));
      System.out.println(String.format("written: %s", TisWriter.sHyper));
      return true;
    } catch (IOException ex) {
      System.out.println(ex.getMessage());
      return false;
    }
  }

  /**
   * par.checkPars runs before each render started from the controls.
   */
  protected Image do_disk() {
    par.checkPars();
    return do_disk_exec();
  }

  /**
   * Copies par into the static settings of Polygon and TisUtil, then renders through the disk. The
   * result becomes mOutputImage and, in window mode, the displayed image; a null result leaves the
   * view as it was.
   */
  private Image do_disk_exec() {

    Polygon.mbTranslate = par.bTranslate;
    if (Polygon.mbTranslate) {
      String s = par.sTranslate;
      s = s.trim();
      // Repeats replace until nothing changes: "0.3   0.4" becomes "0.3  0.4" and then "0.3 0.4".
      // The text must then contain two numbers separated by a space, or the split or the parse
      // throws.
      for (String s2 = ""; !s.equals(s2);) {
        s2 = s;
        s = s2.replace("  ", " ");
        System.out.println(String.format("'%s' --> '%s'", s2, s));
      }
      String sc[] = s.split(" ");
      mPtTranslatex = Double.parseDouble(sc[0]);
      mPtTranslatey = Double.parseDouble(sc[1]);
      Polygon.PtTranslate = new Point(mPtTranslatex, mPtTranslatey);
      System.out.println(String.format("Translate: x= %8.3f y= %8.3f", mPtTranslatex, mPtTranslatey));
    }
    Polygon.mbMirror = par.bMirror;
    // Checked Linear selects linear interpolation, and unchecked selects nearest neighbour.
    TisUtil.IpolMode = (par.bLinear ? TisUtil.IpolMode_linear : TisUtil.IpolMode_nearest);
    Polygon.SetRandomSeed(par.randomSeed);
    Polygon.mSectorOk2 = par.multic;
    // The disk is set up for the view size on each render, and update draws on the overlay through
    // mGcPt.
    disk.init(fitWidth, fitHeight);
    mOutputImage = disk.update(mGcPt, mTisUtil);
    if (!PoincareDiskFx.mbCommandLine) {
      if (mOutputImage != null) {
        ivBase.setImage(mOutputImage);
      }
    }
    System.out.println(String.format("nof_correct %d,  max_depth %d", Quarter.nof_correct, Quarter.max_depth));
    mNof_ready++;
    return mOutputImage;
  }

  /**
   * Brings par into a valid state and writes it back to the labels, bars and choices, so the
   * controls show what will be rendered. Its setValue calls can fire the control listeners, which
   * call checkPars again until the values match.
   */
  private void checkPars() {
    par.checkPars();
    mLbN.setText("n = " + par.n);
    mSbN.setValue(par.n);
    mLbK.setText("k = " + par.k);
    mSbK.setValue(par.k);
    mLbSkip.setText("skip=" + par.skipNumber);
    mSbSkip.setValue(par.skipNumber);
    mSbSkip.setMax(par.k);
    mLbLayers.setText("layers=" + par.layers);
    mSbLayers.setValue(par.layers);

    switch (par.quasiregular) {
      case 0:
        mCcbQuasi.setValue("Regular");
        break;
      case 1:
        mCcbQuasi.setValue("Quasi");
        break;
      case 2:
        mCcbQuasi.setValue("Tis");
        break;
      case 3:
        mCcbQuasi.setValue("Triangles");
        // For Triangles, the angle text is normalised to single spaces and stored in
        // par.triangles.
        String s = mTfTriangleAngles.getText().trim();
        for (String s2 = ""; !s.equals(s2);) {
          s2 = s;
          s = s2.replace("  ", " ");
          System.out.println(String.format("Triangles: '%s' --> '%s'", s2, s));
        }
        par.triangles = s;
        break;
      case 4:
        mCcbQuasi.setValue("Borders");
        break;
      default:
        break;
    }
    // Line.mbCorners is true only for Borders (4).
    Line.mbCorners = (par.quasiregular == 4);
    mCcbAlt.setValue(par.alternating ? "Alternating" : "Random");
    // Alternating is offered only for even k: k 7 disables it and k 8 enables it.
    mCcbAlt.setDisable(par.k % 2 != 0);
  }

  /**
   * r is the larger ratio of picture size to view size. A 3600 x 2400 picture in a 720 view gives
   * r 5, so zoom runs from 0.2 to 5. A 7200-wide picture gives r 10 and a range of 0.1 to 10. Zoom
   * returns to 1 and the offset to the top-left corner.
   */
  private void ResetZoom() {
    mCurZoom = 1.0;
    double wr = ((double) mImageWidth / (double) fitWidth);
    double hr = ((double) mImageHeight / (double) fitHeight);
    double r = Math.max(wr, hr);
    mMaxZoom = Math.max(5.0, r);
    mMinZoom = Math.min(0.2, 1.0 / r);
    mCurOffset = new Point2D(0, 0);
    mZoomLevel.setMax(mMaxZoom);
    mZoomLevel.setMin(mMinZoom);
  }

  private void ExecZoom() {
    // The label shows the zoom cut to one decimal: 1.3689 shows as "1.3".
    double newValue = (int) (mCurZoom * 10) / 10.0;
    mZoomValue.setText(newValue + "");
    mZoomLevel.setValue(mCurZoom);
    // The viewport is the picture region of fitWidth·zoom by fitHeight·zoom pixels at the offset,
    // scaled into the fixed 720 x 720 view.
    ivBase.setViewport(new Rectangle2D(mCurOffset.getX(), mCurOffset.getY(), fitWidth * mCurZoom, fitHeight * mCurZoom));
    // Points are kept in image coordinates, so they are redrawn after each change of the view.
    if (mbShowPoints) {
      RedrawPoints();
    }
  }

  /**
   * Reads mInputName into the current slot and records the picture size, without touching any
   * control, which makes it usable from init. A missing file returns null. On other I/O errors it
   * returns whatever mInputImage already holds.
   */
  private Image LoadImageOnly() {
    try (FileInputStream fis = new FileInputStream(mInputName)) {
      mInputImage = new Image(fis);
      mTimages[mTimageIndex].mImage = mInputImage;
      mImageWidth = (int) mInputImage.getWidth();
      mImageHeight = (int) mInputImage.getHeight();
      System.out.println(String.format("w: %d  h: %d", mImageWidth, mImageHeight));
    } catch (FileNotFoundException e) {
      ShowStatus("*** Bad file: " + mInputName);
      e.printStackTrace();
      return null;
    } catch (IOException e) {
      e.printStackTrace();
    }
    return mInputImage;
  }

  /**
   * Adds the view updates to LoadImageOnly and needs mBtTimages and mZoomLevel to exist. Re-adding
   * ivBase moves it above the overlay canvas, which is why callers follow with RefreshCanvas and
   * AddCanvasPoints.
   */
  private Image LoadImage() {
    Image image = LoadImageOnly();
    if (image != null) {
      mInputImage = image;
      String si = "" + (mTimageIndex + 1);
      System.out.println("to Image-" + si);
      mBtTimages.setText("Timage " + si);
      ResetZoom();

      mStackPane.getChildren().remove(ivBase);
      mStackPane.getChildren().add(ivBase);
      ivBase.setImage(mInputImage);
      // Aspect ratio is not kept, so the viewport region fills the whole view.
      ivBase.setPreserveRatio(false);
      ivBase.setFitWidth(fitWidth);
      ivBase.setFitHeight(fitHeight);

      ExecZoom();
      ShowStatus("File: " + mInputName);
    }
    return image;
  }

//
// Widget showing
//
  private BooleanProperty widgetShowing;

  /**
   * Property created on first access through widgetShowingProperty, starting at true.
   */
  public final boolean isWidgetShowing() {
    return widgetShowing.get();
  }

  public final void setWidgetShowing(boolean value) {
    widgetShowingProperty().set(value);
  }

  public final BooleanProperty widgetShowingProperty() {
    if (widgetShowing == null) {
      widgetShowing = new SimpleBooleanProperty(this, "widgetShowing", true);
    }
    return widgetShowing;
  }

//
// menu bar
//  
  private void build_menu(Scene scene) {
    // Builds the File, Edit, Extra and Images menus and inserts the bar into the root VBox under
    // the main content.
    MenuBar menuBar = new MenuBar();

    // --- Menu File
    Menu menuFile = new Menu("File");

    // Starts over with one slot holding the chosen picture and resets Polygon's two-picture and
    // more-picture modes. The current point list is kept and applies to the new picture.
    MenuItem mi_open = new MenuItem("Load Image");
    mi_open.setAccelerator(KeyCombination.keyCombination("Ctrl+O"));
    mi_open.setOnAction((ActionEvent e) -> {
      System.out.println(String.format("open"));

      FileChooser fileChooser = new FileChooser();
      fileChooser.setTitle("Select Picture");
      if (mDirectory != null) {
        fileChooser.setInitialDirectory(new File(mDirectory));
      }
      File file = fileChooser.showOpenDialog(mStage);
      if (file != null) {
        mDirectory = file.getParent();
        mInputName = file.getAbsolutePath();
        System.out.println(String.format("file: %s", mInputName));
        mTimageSize = 1;
        mTimageIndex = 0;
        mTimages[mTimageIndex].mName = mInputName;
        LoadImage();
        RefreshCanvas();
        AddCanvasPoints();
        Polygon.Clear2Images();
        Polygon.ClearMoreImages();
      }
    });
    // Keeps the current points in their slot and continues with a clone in slot 1, so the second
    // picture starts from the same outline without changing slot 0's list. Polygon is set to
    // two-picture mode.
    MenuItem mi_open2 = new MenuItem("Load Image-2");
    mi_open2.setAccelerator(KeyCombination.keyCombination("Ctrl+P"));
    mi_open2.setOnAction((ActionEvent e) -> {
      System.out.println(String.format("open2"));
      FileChooser fileChooser = new FileChooser();
      fileChooser.setTitle("Select Picture");
      if (mDirectory != null) {
        fileChooser.setInitialDirectory(new File(mDirectory));
      }
      File file = fileChooser.showOpenDialog(mStage);
      if (file != null) {
        mDirectory = file.getParent();
        mInputName = file.getAbsolutePath();
        System.out.println(String.format("file: %s", mInputName));
        mTimages[mTimageIndex].mPoints = mPoints;
        mPoints = (Vector) mPoints.clone();
        mTimageSize = 2;
        mTimageIndex = 1;
        mTimages[mTimageIndex].mName = mInputName;
        LoadImage();
        RefreshCanvas();
        AddCanvasPoints();
        Polygon.Set2Images();
        Polygon.ClearMoreImages();
      }
    });
    // Loads the same file into slots 0 and 1; slot 1 gets a clone of the point list, as in Load
    // Image-2.
    MenuItem mi_open3 = new MenuItem("Load Image-both");
    mi_open3.setAccelerator(KeyCombination.keyCombination("Ctrl+B"));
    mi_open3.setOnAction((ActionEvent e) -> {
      System.out.println(String.format("open3"));

      FileChooser fileChooser = new FileChooser();
      fileChooser.setTitle("Select Picture");
      if (mDirectory != null) {
        fileChooser.setInitialDirectory(new File(mDirectory));
      }
      File file = fileChooser.showOpenDialog(mStage);
      if (file != null) {
        mDirectory = file.getParent();
        mInputName = file.getAbsolutePath();
        System.out.println(String.format("file: %s", mInputName));
        mTimageSize = 1;
        mTimageIndex = 0;
        mTimages[mTimageIndex].mName = mInputName;
        LoadImage();

        mTimages[mTimageIndex].mPoints = mPoints;
        mPoints = (Vector) mPoints.clone();
        mTimageSize = 2;
        mTimageIndex = 1;
        mTimages[mTimageIndex].mName = mInputName;
        LoadImage();
        Polygon.Set2Images();
        Polygon.ClearMoreImages();
        RefreshCanvas();
        AddCanvasPoints();
      }
    });
    // A missing ".png" ending is added; mOutputImage is written through SwingFXUtils and ImageIO,
    // and a write error is only printed.
    MenuItem mi_save = new MenuItem("Save Image");
    mi_save.setAccelerator(KeyCombination.keyCombination("Ctrl+S"));
    mi_save.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent e) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save Image");
        if (mDirectory != null) {
          fileChooser.setInitialDirectory(new File(mDirectory));
        }
        File file = fileChooser.showSaveDialog(mStage);
        if (file != null) {
          mDirectory = file.getParent();
          String fn = file.getAbsolutePath();
          if (!fn.endsWith(".png")) {
            fn += ".png";
            file = new File(fn);
          }
          try {
            ImageIO.write(SwingFXUtils.fromFXImage(mOutputImage, null), "png", file);
          } catch (IOException ex) {
            System.out.println(ex.getMessage());
          }
        }
      }
    });
    MenuItem mi_exit = new MenuItem("Exit");
    mi_exit.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent t) {
        System.exit(0);    // exit the program
      }
    });
    menuFile.getItems().addAll(mi_open, mi_open2, mi_open3, new SeparatorMenuItem(), mi_save, mi_exit);

    // --- Menu Edit
    Menu menuEdit = new Menu("Edit");

    // Starts a new, empty list. It reaches the slot only when ExecUse, a slot switch or a save
    // copies mPoints back.
    MenuItem mi_start = new MenuItem("Start");
    mi_start.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent t) {
        mPointsState = PS_FIRST;
        mPoints = new Vector<Point2D>();
        RefreshPoints();
      }
    });
    MenuItem mi_end = new MenuItem("End");
    mi_end.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent t) {
        // Leaves editing; clicks are ignored until Start, Clear or Change.
        mPointsState = PS_NONE;
        RedrawPoints();
      }
    });
    MenuItem mi_clear = new MenuItem("Clear");
    mi_clear.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent t) {
        // Same as Start but also clears the overlay at once.
        mPointsState = PS_FIRST;
        mPoints = new Vector<Point2D>();
        mGcPt.clearRect(0, 0, mCanvasPt.getWidth(), mCanvasPt.getHeight());
      }
    });

    MenuItem mi_use = new MenuItem("Use");
    mi_use.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent t) {
        ExecUse();
      }
    });
    MenuItem mi_change = new MenuItem("Change");
    mi_change.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent t) {
        // Resumes editing of the existing list with its last point as anchor, or starts a new list
        // when it is empty.
        int n = mPoints.size();
        if (n > 0) {
          mPointP1 = mPoints.get(n - 1);
          mPointsState = PS_NEXT;
        } else {
          mPointsState = PS_FIRST;
        }
        RefreshPoints();
        RedrawPoints();
      }
    });
    MenuItem mi_rotate = new MenuItem("Rotate");
    mi_rotate.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent t) {
        // Moves the first point to the end: A, B, C, D becomes B, C, D, A. RedrawPoints names
        // points by position, so every label shifts by one.
        int n = mPoints.size();
        if (n > 0) {
          Vector<Point2D> mPoints2 = new Vector<Point2D>();
          for (int i = 1; i < n; i++) {
            mPoints2.add(mPoints.get(i));
          }
          mPoints2.add(mPoints.get(0));
          mPoints = mPoints2;
          mPointP1 = mPoints.get(n - 1);
          mPointsState = PS_NEXT;
        } else {
          mPointsState = PS_FIRST;
        }
        RefreshPoints();
        RedrawPoints();
      }
    });
    MenuItem mi_swap = new MenuItem("Swap");
    mi_swap.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent t) {
        // Reverses the order: A, B, C becomes C, B, A.
        int n = mPoints.size();
        if (n > 0) {
          Vector<Point2D> mPoints2 = new Vector<Point2D>();
          for (int i = n - 1; i >= 0; i--) {
            mPoints2.add(mPoints.get(i));
          }
          mPoints = mPoints2;
          mPointP1 = mPoints.get(n - 1);
          mPointsState = PS_NEXT;
        } else {
          mPointsState = PS_FIRST;
        }
        RefreshPoints();
        RedrawPoints();
      }
    });

    MenuItem mi_save_points = new MenuItem("Save Points");
    mi_save_points.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent e) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save Points");
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("Text Files", "*.txt"),
                new FileChooser.ExtensionFilter("All Files", "*.*"));

        if (mPointsFile != null) {
          fileChooser.setInitialFileName(mPointsFile);
        }
        if (mDirectory != null) {
          fileChooser.setInitialDirectory(new File(mDirectory));
        }
        File file = fileChooser.showSaveDialog(mStage);
        if (file != null) {
          mPointsFile = file.getName();
          mDirectory = file.getParent();
          // collectPars runs first so the file holds the control values, not only what the last
          // render used.
          collectPars();
          SaveConfig(file);
        }
      }
    });
    MenuItem mi_load_points = new MenuItem("Load Points");
    mi_load_points.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent e) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Load Points");
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("Text Files", "*.txt"),
                new FileChooser.ExtensionFilter("All Files", "*.*"));

        if (mPointsFile != null) {
          fileChooser.setInitialFileName(mPointsFile);
        }
        if (mDirectory != null) {
          fileChooser.setInitialDirectory(new File(mDirectory));
        }
        File file = fileChooser.showOpenDialog(mStage);
        if (file != null) {
          mPointsFile = file.getName();
          mDirectory = file.getParent();
          String fn = file.getAbsolutePath();
          try {
            // Reads the file, fills the controls from par, then registers the slots and redraws.
            // Any exception, including parse errors, is printed and leaves whatever state was
            // already changed.
            Exec_LoadPoints(file, false);
            Post_LoadPoints();
            Post2_LoadPoints();
          } catch (Exception ex) {
            System.out.println(String.format("ERROR: Load Points from: %s", fn));
            ex.printStackTrace();
          }
        }
      }
    });
    menuEdit.getItems().addAll(mi_start, mi_end, new SeparatorMenuItem(), mi_clear, mi_use, mi_change, mi_rotate, mi_swap,
            new SeparatorMenuItem(), mi_load_points, mi_save_points);

    // --- Menu Extra
    Menu menuExtra = new Menu("Extra");
    MenuItem mi_grid = new MenuItem("Grid");
    mi_grid.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent t) {
        // The response key must be an integer and the value two integers separated by one space;
        // otherwise parseInt throws inside the callback.
        MyDialog cd = new MyDialog();
        cd.Exec();
        cd.showAndWait().ifPresent(response -> {
          Pair<String, String> pss = response;
          System.out.println("pss: " + pss.toString());
          int radius = Integer.parseInt(pss.getKey());
          String hv = pss.getValue();
          String shv[] = hv.split(" ");
          int nof_horz = Integer.parseInt(shv[0]);
          int nof_vert = Integer.parseInt(shv[1]);
        });
      }
    });
    MenuItem mi_reset = new MenuItem("Reset");
    mi_reset.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent t) {
        // Zoom 1 and offset zero, with limits recomputed from the picture.
        ResetZoom();
        ExecZoom();
      }
    });
    MenuItem mi_hyper = new MenuItem("Hyper");
    mi_hyper.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent t) {
      }
    });
    menuExtra.getItems().addAll(mi_grid, mi_reset, mi_hyper);

    // --- Menu Images
    Menu menuImages = new Menu("Images");

    // Each item sets the slot count to its number and switches Polygon to more-picture mode; no
    // picture is loaded.
    Menu mi_nofImages = new Menu("Nof Images");
    MenuItem sm_nofImages_1 = new MyMenuItemNofImages(1);
    MenuItem sm_nofImages_2 = new MyMenuItemNofImages(2);
    MenuItem sm_nofImages_3 = new MyMenuItemNofImages(3);
    MenuItem sm_nofImages_4 = new MyMenuItemNofImages(4);
    MenuItem sm_nofImages_5 = new MyMenuItemNofImages(5);
    MenuItem sm_nofImages_6 = new MyMenuItemNofImages(6);
    mi_nofImages.getItems().addAll(sm_nofImages_1, sm_nofImages_2, sm_nofImages_3, sm_nofImages_4, sm_nofImages_5, sm_nofImages_6);

    // Each item loads a file into the slot numbered one lower than its label.
    Menu mi_loadImages = new Menu("Load Images");
    MenuItem sm_loadImages_1 = new MyMenuItemLoadImages(1);
    MenuItem sm_loadImages_2 = new MyMenuItemLoadImages(2);
    MenuItem sm_loadImages_3 = new MyMenuItemLoadImages(3);
    MenuItem sm_loadImages_4 = new MyMenuItemLoadImages(4);
    MenuItem sm_loadImages_5 = new MyMenuItemLoadImages(5);
    MenuItem sm_loadImages_6 = new MyMenuItemLoadImages(6);
    mi_loadImages.getItems().addAll(sm_loadImages_1, sm_loadImages_2, sm_loadImages_3, sm_loadImages_4, sm_loadImages_5, sm_loadImages_6);

    menuImages.getItems().addAll(mi_nofImages, mi_loadImages);

    // Add menu to menu bar
    menuBar.getMenus().addAll(menuFile, menuEdit, menuExtra, menuImages);

    // Add menu bar to VBox
    ((VBox) scene.getRoot()).getChildren().addAll(menuBar);
  }

  /**
   * Reads a points file line by line, dispatching on the first space-separated token; unknown keys
   * and blank lines are skipped. multic, truncate and band are reset, and mirror is set to true,
   * before reading, so a file without these keys gets those values. Other par fields keep their
   * earlier values. bImageOnly picks LoadImageOnly, which updates no control.
   */
  private void Exec_LoadPoints(File file, boolean bImageOnly) {
    try (FileInputStream fis = new FileInputStream(file)) {
      BufferedInputStream bis = new BufferedInputStream(fis);
      BufferedReader r = new BufferedReader(new InputStreamReader(bis, StandardCharsets.UTF_8));
      String line;
      String as[];
      par.multic = 0;
      Polygon.SetMulticImages(false);
      Polygon.SetTruncate(false);
      Polygon.SetBand(0);
      par.bMirror = true;
      while ((line = r.readLine()) != null) {
        System.out.println(line);
        as = line.split(" ");
        switch (as[0]) {
          case "version":
            mVersion = Integer.parseInt(as[1]);
            break;
          // Restarts at a single slot 0 and reads the given number of "x y" lines into a new list;
          // a short file gives a null line and throws.
          case "nof_points":
            mTimageSize = 1;
            mTimageIndex = 0;
            mPointsState = PS_NONE;
            mPoints = new Vector<Point2D>();
            int nof_points = Integer.parseInt(as[1]);
            for (int k = 0; k < nof_points; k++) {
              line = r.readLine();
              as = line.split(" ");
              double p1x = Double.parseDouble(as[0]);
              double p1y = Double.parseDouble(as[1]);
              mPoints.addElement(new Point2D(p1x, p1y));
            }
            mTimages[mTimageIndex].mPoints = mPoints;
            break;
          // Loads into the current slot, so an image line must follow the nof_points block it
          // belongs to, as SaveConfig writes them.
          case "image":
            Polygon.Clear2Images();
            Polygon.ClearMoreImages();
            mInputName = as[1];
            mTimages[mTimageIndex].mName = mInputName;
            if (bImageOnly) {
              LoadImageOnly();
            } else {
              LoadImage();
            }
            break;
          case "nof_points2":
          case "nof_pointsn":
            // Each further block appends a slot: nof_points, nof_points2 and nof_pointsn give
            // sizes 1, 2 and 3 with indices 0, 1 and 2.
            mTimageSize += 1;
            mTimageIndex = mTimageSize - 1;
            mPointsState = PS_NONE;
            mPoints = new Vector<Point2D>();
            int nof_points2 = Integer.parseInt(as[1]);
            for (int k = 0; k < nof_points2; k++) {
              line = r.readLine();
              as = line.split(" ");
              double p1x = Double.parseDouble(as[0]);
              double p1y = Double.parseDouble(as[1]);
              mPoints.addElement(new Point2D(p1x, p1y));
            }
            mTimages[mTimageIndex].mPoints = mPoints;
            break;
          case "image2":
            Polygon.Set2Images();
            mInputName = as[1];
            mTimages[mTimageIndex].mName = mInputName;
            if (bImageOnly) {
              LoadImageOnly();
            } else {
              LoadImage();
            }
            break;
          case "imagen":
            mInputName = as[1];
            mTimages[mTimageIndex].mName = mInputName;
            if (bImageOnly) {
              LoadImageOnly();
            } else {
              LoadImage();
            }
            break;
          case "imageRandom":
            Polygon.Clear2Images();
            Polygon.SetMoreImages();
            break;
          case "imageRandomSeed":
            par.randomSeed = Long.parseLong(as[1]);
            // Sets the seed both in par and directly in Polygon.
            Polygon.mRandomSeed = par.randomSeed;
            break;
          case "imageSize":
            par.imageSize = Integer.parseInt(as[1]);
            break;
          case "translate":
            int btranslate = Integer.parseInt(as[1]);
            par.bTranslate = (btranslate == 1);
            // Expects "translate flag x y" and rebuilds the text as "x y".
            par.sTranslate = as[2] + " " + as[3];
            break;
          case "mirror":
            int intmir = Integer.parseInt(as[1]);
            par.bMirror = (intmir == 1);
            break;
          case "linear":
            int intlin = Integer.parseInt(as[1]);
            par.bLinear = (intlin == 1);
            break;
          case "triangles":
            // Expects three angle tokens and joins them with single spaces.
            par.triangles = as[1] + " " + as[2] + " " + as[3];
            break;
          case "n":
            par.n = Integer.parseInt(as[1]);
            break;
          case "k":
            par.k = Integer.parseInt(as[1]);
            break;
          case "quasiregular":
            par.quasiregular = Integer.parseInt(as[1]);
            break;
          case "layers":
            par.layers = Integer.parseInt(as[1]);
            break;
          case "skipNumber":
            par.skipNumber = Integer.parseInt(as[1]);
            break;
          case "alternating":
            par.alternating = (1 == Integer.parseInt(as[1]));
            break;
          case "multic":
            int multic = Integer.parseInt(as[1]);
            // The slot count comes from the point blocks already read, so this line must follow
            // them. PrepareMulticImages splits the current picture only when that count is 6 or 8.
            if (multic > 0) {
              if (multic != mTimageSize) {
                System.out.println(String.format("BUGGY: multic %d != mTimageSize %d", multic, mTimageSize));
              }
              Polygon.SetMulticImages(true);
              par.multic = multic;
              Polygon.mNofSectors = multic;
              PrepareMulticImages();
            }
            break;
          case "truncate":
            // A fraction of 0 turns truncation off; the slots are taken from the file as they are,
            // not rebuilt.
            par.truncateFraction = Double.parseDouble(as[1]);
            par.truncate = (par.truncateFraction != 0.0);
            Polygon.SetTruncate(par.truncate);
            break;
          case "random":
            par.randomSeed = Long.parseLong(as[1]);
            break;
          case "band":
            par.bandValue = Integer.parseInt(as[1]);
            // Sets Polygon.mbBand directly; SetBand runs later when Post_LoadPoints sets the band
            // choice.
            Polygon.mbBand = (par.bandValue) > 0;
            break;
        }
      }
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Copies par into the controls after a load. setSelected on the Multic and Truncate boxes fires
   * no action, so their slot preparation is not redone here. Setting the band choice does fire its
   * listener and so calls Polygon.SetBand.
   */
  private void Post_LoadPoints() {
    mTfImageSize.setText("" + par.imageSize);
    // The seed is written with a leading space, which collectPars removes with trim.
    mTfRandomSeed.setText(" " + par.randomSeed);
    mDoTranslate.setSelected(par.bTranslate);
    mTfTranslate.setText(par.sTranslate);
    mCbMirror.setSelected(par.bMirror);
    mCbLinear.setSelected(par.bLinear);
    mTfTriangleAngles.setText(par.triangles);
    if (par.multic > 0) {
      mCbMultic.setSelected(true);
      mTfMulticValue.setText("" + par.multic);
    } else {
      mCbMultic.setSelected(false);
      mTfMulticValue.setText("0");
    }
    mCbTruncate.setSelected(par.truncate);
    mTfTruncateFraction.setText("" + par.truncateFraction);
    mCcbBand.setValue("" + par.bandValue);
  }

  /**
   * Order matters: ExecUse registers the loaded slots, checkPars syncs the controls, and only then
   * is a fresh canvas built and the outline drawn.
   */
  private void Post2_LoadPoints() {
    ExecUse();
    checkPars();
    RefreshCanvas();
    AddCanvasPoints();
    RedrawPoints();
  }

  /**
   * Stores mPoints into the current slot, then gives slot 0's picture and points to mTisUtil.
   * Fewer than three points leave mTisUtil with whatever it held before, and only the status line
   * reports it.
   */
  protected void ExecUse() {
    mTimages[mTimageIndex].mPoints = mPoints;
    mTisUtil.UseImage(mTimages[0].mImage);
    if (mTimages[0].mPoints.size() >= 3) {
      mTisUtil.UsePoints(mTimages[0].mPoints);
    } else {
      ShowStatus("*** Not enough points !!!");
    }
    ExecUse2();
  }

  /**
   * Registers slot 0 at index 0 and each later slot with at least three points at its own index;
   * slot 1 is also passed as the second picture. In random-picture mode, extra entries follow the
   * slots in two steps.
   */
  protected void ExecUse2() {
    Polygon.SetInitImage(mTimageSize);
    // special case 1st time
    Polygon.SetNextImage(0, mTisUtil);
    for (int j = 1; j < mTimageSize; j++) {
      mTisUtil2 = new TisUtil();
      mTisUtil2.UseImage(mTimages[j].mImage);
      if (mTimages[j].mPoints.size() >= 3) {
        mTisUtil2.UsePoints(mTimages[j].mPoints);
        Polygon.SetNextImage(j, mTisUtil2);
        if (j == 1) {
          // special case for 2 images
          Polygon.Set2Images(mTisUtil, mTisUtil2);
        }
      } else {
        ShowStatus("*** Not enough points2 !!!");
      }
    }

    if (Polygon.mbRandomImages) {
      // For a slot with n points, n-1 rotations are added: A, B, C, D yields B, C, D, A, then C,
      // D, A, B, then D, A, B, C. Two slots of four points give 2 + 6 = 8 entries.
      int imageIndex = mTimageSize;
      for (int j = 0; j < mTimageSize; j++) {
        Vector<Point2D> currentPoints = mTimages[j].mPoints;
        int nPoints = currentPoints.size();
        for (int k = 1; k < nPoints; k++) {
          TisUtil tisUtilRandom = new TisUtil();
          tisUtilRandom.UseImage(mTimages[j].mImage);
          Vector points2 = new Vector();
          for (int l = 1; l < nPoints; l++) {
            points2.add(currentPoints.get(l));
          }
          points2.add(currentPoints.get(0));
          if (points2.size() >= 3) {
            tisUtilRandom.UsePoints(points2);
            Polygon.SetNextImage(imageIndex++, tisUtilRandom);
            currentPoints = points2; // next cycle new order
          } else {
            ShowStatus("*** Not enough points2 !!!");
          }
        }
      }
      System.out.println(String.format("## RandomImages = %d", imageIndex));

      // Each entry so far then gets a swapped copy appended, doubling the count: 8 becomes 16. The
      // loop bound is read once before the loop, so the new entries are not swapped again.
      Polygon.mNofTisUtilsRandom = imageIndex;
      for (int j = 0; j < Polygon.mNofTisUtilsRandom; j++) {
        TisUtil existTisUtil = Polygon.maTisUtils[j];
        TisUtil tisUtilRandom = existTisUtil.GetSwapped();
        Polygon.SetNextImage(imageIndex++, tisUtilRandom);
      }
      System.out.println(String.format("## RandomImages = %d", imageIndex));
      Polygon.mNofTisUtilsRandom = imageIndex;
    }
  }

  /**
   * Writes the format Exec_LoadPoints reads: version, slot 0 points and picture, one block per
   * further slot, then the settings. The current slot is updated first so unsaved edits are
   * included. PrintStream does not throw on write errors, so only a failure to open the file is
   * reported.
   */
  private void SaveConfig(File file) {
    String fn = file.getAbsolutePath();
    try {
      FileOutputStream fos = new FileOutputStream(file);
      BufferedOutputStream bos = new BufferedOutputStream(fos);
      PrintStream dos = new PrintStream(bos, false, StandardCharsets.UTF_8);

      mTimages[mTimageIndex].mName = mInputName;
      mTimages[mTimageIndex].mPoints = mPoints;

      String s = "version 2\n";
      dos.print(s);
      int n = mTimages[0].mPoints.size();
      s = String.format("nof_points %d\n", n);
      dos.print(s);
      for (Point2D pp : mTimages[0].mPoints) {
        s = String.format("%s %s\n", Double2String(pp.getX()), Double2String(pp.getY()));
        dos.print(s);
      }
      s = String.format("image %s\n", mTimages[0].mName);
      dos.print(s);

      for (int j = 1; j < mTimageSize; j++) {
        // Slot 1 is written with the suffix "2" and later slots with "n", which the loader treats
        // the same way, appending one slot per block.
        char c = (j == 1 ? '2' : 'n');
        n = mTimages[j].mPoints.size();
        s = String.format("nof_points%c %d\n", c, n);
        dos.print(s);
        for (Point2D pp : mTimages[j].mPoints) {
          s = String.format("%s %s\n", Double2String(pp.getX()), Double2String(pp.getY()));
          dos.print(s);
        }
        s = String.format("image%c %s\n", c, mTimages[j].mName);
        dos.print(s);
      }
      s = String.format("imageSize %d\n", par.imageSize);
      dos.print(s);

      if (Polygon.mbRandomImages) {
        s = String.format("imageRandom\n");
        dos.print(s);
        s = String.format("imageRandomSeed %d\n", par.randomSeed);
        dos.print(s);
      }

      s = String.format("translate %d %s\n", (par.bTranslate ? 1 : 0), par.sTranslate);
      dos.print(s);
      s = String.format("mirror %d\n", (par.bMirror ? 1 : 0));
      dos.print(s);
      s = String.format("linear %d\n", (par.bLinear ? 1 : 0));
      dos.print(s);
      s = String.format("triangles %s\n", par.triangles);
      dos.print(s);

      s = String.format("n %d\n", par.n);
      dos.print(s);
      s = String.format("k %d\n", par.k);
      dos.print(s);
      s = String.format("quasiregular %d\n", par.quasiregular);
      dos.print(s);
      s = String.format("layers %d\n", par.layers);
      dos.print(s);
      s = String.format("skipNumber %d\n", par.skipNumber);
      dos.print(s);
      s = String.format("alternating %d\n", (par.alternating ? 1 : 0));
      dos.print(s);

      s = String.format("multic %d\n", par.multic);
      dos.print(s);
      // Truncation is written as fraction 0 when switched off, so loading the file turns it off
      // again.
      double sd = 0;
      if (par.truncate) {
        sd = par.truncateFraction;
      }
      s = String.format("truncate %s\n", Double2String(sd));
      dos.print(s);
      s = String.format("random %d\n", par.randomSeed);
      dos.print(s);
      s = String.format("band %d\n", par.bandValue);
      dos.print(s);

      dos.flush();
      dos.close();

    } catch (FileNotFoundException e1) {
      System.out.println(String.format("ERROR: Save Points to: %s", fn));
      e1.printStackTrace();
    }
  }

  /**
   * Inverse of real2screen: screen (10, 10) with offset (100, 50) and zoom 2 gives image (120,
   * 70), and real2screen maps it back.
   */
  private Point2D screen2real(Point2D in) {
    double x = mCurOffset.getX() + in.getX() * mCurZoom;
    double y = mCurOffset.getY() + in.getY() * mCurZoom;
    return new Point2D(x, y);
  }

  private Point2D real2screen(Point2D in) {
    double x = (in.getX() - mCurOffset.getX()) / mCurZoom;
    double y = (in.getY() - mCurOffset.getY()) / mCurZoom;
    return new Point2D(x, y);
  }

  /**
   * Six decimals, with any comma turned into a dot, so files read the same under every locale:
   * 12.5 becomes "12.500000".
   */
  public static String Double2String(double f) {
    String sf = String.format("%f", f);
    sf = sf.replace(',', '.');
    return sf;
  }

  /**
   * Removes only the first point within POINT_THRESHOLD image pixels of p. At zoom 2 that is 12.5
   * screen pixels.
   */
  private void DeletePoint1(Point2D p) {
    for (int i = 0; i < mPoints.size(); i++) {
      Point2D pp = mPoints.get(i);
      if (pp.distance(p) < POINT_THRESHOLD) {
        mPoints.remove(i);
        return; // 1st only
      }
    }
  }

  /**
   * Replaces the point at the index CheckNearPoint found on the previous click, then makes the
   * last point the anchor.
   */
  private void UpdatePoint1(Point2D p, Point2D q) {
    mPoints.remove(mCheckNearPoint);
    mPoints.insertElementAt(q, mCheckNearPoint);
    mPointP1 = mPoints.get(mPoints.size() - 1);
  }

  /**
   * Clears an area of the picture's size, shows the input picture and re-registers the mouse
   * handlers.
   */
  private void RefreshPoints() {
    mGcPt.clearRect(0, 0, mImageWidth - 1, mImageHeight - 1);
    mGcPt.setLineWidth(2);
    ivBase.setImage(mInputImage);
    RemoveCanvasPoints();
    AddCanvasPoints();
  }

  /**
   * Draws the closed outline. prev starts at the last point, so the first segment joins it to the
   * first. Each vertex is drawn blue and then red at the end of its segment, so it ends up red.
   */
  private void RedrawPoints() {
    mGcPt.clearRect(0, 0, mCanvasPt.getWidth(), mCanvasPt.getHeight());
    mGcPt.setLineWidth(3);
    if (mbShowPoints) {
      int n = mPoints.size();
      if (n > 0) {
        Point2D sum = new Point2D(0, 0);
        Point2D prev = mPoints.get(n - 1);
        for (int i = 0; i < n; i++) {
          Point2D pp = mPoints.get(i);
          sum = sum.add(pp);
          DrawPoint(pp, javafx.scene.paint.Color.BLUE);
          DrawPointPair(prev, pp);
          prev = pp;
        }
        if (n >= 2) { // names
          mGcPt.setLineWidth(1);
          mGcPt.setStroke(javafx.scene.paint.Color.YELLOW);
          mGcPt.setFill(javafx.scene.paint.Color.BLACK); // no effect...
          // Each letter sits 10% further from the centroid than its point. Centroid (100, 100) and
          // point (200, 100) put the label at (210, 100) in image coordinates, before the mapping
          // to the screen.
          sum = sum.multiply(1.0 / n);
          for (int i = 0; i < n; i++) {
            Point2D pp = mPoints.get(i);
            Point2D h = pp.subtract(sum);
            h = h.multiply(0.1);
            h = pp.add(h);
            h = real2screen(h);
            char c = (char) ('A' + i);
            mGcPt.strokeText("" + c, h.getX(), h.getY());
          }
        }
      }
    }
  }

  /**
   * Removes the handlers from the old canvas, then puts a new canvas of view size on top of the
   * stack pane. The caller must run AddCanvasPoints afterwards, or the new canvas gets no mouse
   * input.
   */
  private void RefreshCanvas() {
    RemoveCanvasPoints();
    mStackPane.getChildren().remove(mCanvasPt);
    mCanvasPt = new Canvas(fitWidth, fitHeight);
    mGcPt = mCanvasPt.getGraphicsContext2D();
    mStackPane.getChildren().add(mCanvasPt);
    mGcPt.setLineWidth(3);
  }

  /**
   * Removes only the handler instances held in the fields, that is, those from the last
   * AddCanvasPoints call.
   */
  private void RemoveCanvasPoints() {
    if (mEventHandler_MOUSE_PRESSED != null) {
      mCanvasPt.removeEventHandler(MouseEvent.MOUSE_PRESSED, mEventHandler_MOUSE_PRESSED);
    }
    if (mEventHandler_MOUSE_DRAGGED != null) {
      mCanvasPt.removeEventHandler(MouseEvent.MOUSE_DRAGGED, mEventHandler_MOUSE_DRAGGED);
    }
    if (mEventHandler_MOUSE_MOVED != null) {
      mCanvasPt.removeEventHandler(MouseEvent.MOUSE_MOVED, mEventHandler_MOUSE_MOVED);
    }
    if (mEventHandler_MOUSE_RELEASED != null) {
      mCanvasPt.removeEventHandler(MouseEvent.MOUSE_RELEASED, mEventHandler_MOUSE_RELEASED);
    }
  }

  /**
   * The handlers most recently added to mCanvasPt, kept so RemoveCanvasPoints can take exactly
   * those off again.
   */
  EventHandler_MOUSE_PRESSED mEventHandler_MOUSE_PRESSED;
  EventHandler_MOUSE_DRAGGED mEventHandler_MOUSE_DRAGGED;
  EventHandler_MOUSE_MOVED mEventHandler_MOUSE_MOVED;
  EventHandler_MOUSE_RELEASED mEventHandler_MOUSE_RELEASED;

  /**
   * Creates and registers new handler instances. Each call must follow RemoveCanvasPoints or a
   * fresh canvas, otherwise the canvas would get two sets and handle each event twice.
   */
  private void AddCanvasPoints() {
    mEventHandler_MOUSE_PRESSED = new EventHandler_MOUSE_PRESSED();
    mCanvasPt.addEventHandler(MouseEvent.MOUSE_PRESSED, mEventHandler_MOUSE_PRESSED);

    mEventHandler_MOUSE_DRAGGED = new EventHandler_MOUSE_DRAGGED();
    mCanvasPt.addEventHandler(MouseEvent.MOUSE_DRAGGED, mEventHandler_MOUSE_DRAGGED);

    mEventHandler_MOUSE_MOVED = new EventHandler_MOUSE_MOVED();
    mCanvasPt.addEventHandler(MouseEvent.MOUSE_MOVED, mEventHandler_MOUSE_MOVED);

    mEventHandler_MOUSE_RELEASED = new EventHandler_MOUSE_RELEASED();
    mCanvasPt.addEventHandler(MouseEvent.MOUSE_RELEASED, mEventHandler_MOUSE_RELEASED);
  }

  /**
   * Pick distance in image pixels, used by CheckNearPoint and DeletePoint1. POINT_HALF is the arm
   * length of the drawn cross in screen pixels.
   */
  private double POINT_THRESHOLD = 25.0;
  private final static double POINT_HALF = 3.0;

  /**
   * Returns the index of the first point closer than the threshold, so among overlapping points
   * the earliest wins, or -1 when none is close.
   */
  private int CheckNearPoint(Point2D p) {
    for (int i = 0; i < mPoints.size(); i++) {
      Point2D pp = mPoints.get(i);
      double d = pp.distance(p);
      System.out.println(String.format("distance %8.2f", d));
      if (d < POINT_THRESHOLD) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Draws a cross of arm POINT_HALF at the point's screen position. The arms are clipped to 0 and
   * the picture size, compared in screen coordinates.
   */
  private void DrawPoint(Point2D p1, javafx.scene.paint.Color color) {
    p1 = real2screen(p1);
    double x = p1.getX();
    double y = p1.getY();
    double x1 = Math.max(0, x - POINT_HALF);
    double x2 = Math.min(mImageWidth, x + POINT_HALF);
    double y1 = Math.max(0, y - POINT_HALF);
    double y2 = Math.min(mImageHeight, y + POINT_HALF);
    mGcPt.setStroke(color);
    mGcPt.strokeLine(x1, y, x2, y);
    mGcPt.strokeLine(x, y1, x, y2);
  }

  private void DrawLine(Point2D p1, Point2D p2, javafx.scene.paint.Color color) {
    p1 = real2screen(p1);
    p2 = real2screen(p2);
    mGcPt.setStroke(color);
    mGcPt.strokeLine(p1.getX(), p1.getY(), p2.getX(), p2.getY());
  }

  /**
   * Draws the white segment and then marks its end point red.
   */
  private void DrawPointPair(Point2D p1, Point2D p2) {
    DrawLine(p1, p2, javafx.scene.paint.Color.WHITE);
    DrawPoint(p2, javafx.scene.paint.Color.RED);
  }

  /**
   * Index found by the last PS_NEXT click, kept for the following PS_SELECT click that moves that
   * point.
   */
  private int mCheckNearPoint = -1;

  /**
   * Press handler. In pan mode it stores the anchor. In point mode it advances the editing states:
   * the first click starts the list, later clicks add a point or select a near one, and after a
   * selection the next click moves it.
   */
  class EventHandler_MOUSE_PRESSED implements EventHandler<MouseEvent> {

    @Override
    public void handle(MouseEvent me) {
      double x = me.getX();
      double y = me.getY();
      System.out.println(String.format("MOUSE_CLICKED"));
      System.out.println(String.format("x: %8.1f  y: %8.1f", x, y));

      Point2D rc = screen2real(new Point2D(x, y));
      System.out.println(String.format("xt: %8.1f  yt: %8.1f", rc.getX(), rc.getY()));
      if (mbPan) { // Pan
        switch (mPanState) {
          case PANS_NONE:
            mPointP1 = rc;
            mPanState = PANS_BUSY;
            break;
        }
      } else { // Points
        switch (mPointsState) {
          case PS_FIRST: // first point
            mPointP1 = rc;
            mPoints.add(mPointP1);
            RedrawPoints();
            mPointsState = PS_NEXT;
            mBtDelete.setText("Delete");
            break;

          case PS_NEXT: // next point
            mPointP1 = rc;
            // A click near an existing point selects it instead of adding one; the Delete button
            // then reads "Delete 1".
            mCheckNearPoint = CheckNearPoint(mPointP1); // point? select!
            switch (mCheckNearPoint) {
              case -1:
                mPoints.add(mPointP1); // else add new
                RedrawPoints();
                mBtDelete.setText("Delete");
                break;

              default:
                mPointsState = PS_SELECT;
                mBtDelete.setText("Delete 1");
                break;
            }
            break;

          case PS_SELECT:
            UpdatePoint1(mPointP1, rc); // move
            mPointsState = PS_NEXT;
            RedrawPoints();
            mBtDelete.setText("Delete");
            break;
        }
      }
    }
  }

  /**
   * Drag handler for panning. The offset moves back by the image-space distance dragged, and the
   * anchor is recomputed with the new offset. At zoom 1, pressing at (100, 100) and dragging to
   * (110, 100) sets the offset to (-10, 0) and the anchor back to (100, 100), so the picture point
   * under the cursor stays under it.
   */
  class EventHandler_MOUSE_DRAGGED implements EventHandler<MouseEvent> {

    @Override
    public void handle(MouseEvent me) {
      double x = me.getX();
      double y = me.getY();
      System.out.println(String.format("MOUSE_DRAGGED"));
      System.out.println(String.format("x: %8.1f  y: %8.1f", x, y));

      Point2D rc = screen2real(new Point2D(x, y));
      System.out.println(String.format("xt: %8.1f  yt: %8.1f", rc.getX(), rc.getY()));
      if (mbPan) { // Pan
        switch (mPanState) {
          case PANS_BUSY: // drag
            mPointP2 = rc;
            Point2D d1 = mPointP2.subtract(mPointP1);
            System.out.println(String.format("dx: %8.1f  dy: %8.1f", d1.getX(), d1.getY()));
            mCurOffset = mCurOffset.subtract(d1);
            System.out.println(String.format("PANS_DRAG: %8.1f  y: %8.1f", mCurOffset.getX(), mCurOffset.getY()));
            mPointP1 = screen2real(new Point2D(x, y));
            ExecZoom();
            break;
        }
      }
    }
  }

  /**
   * Move handler in point mode. The status line shows the image position with F, N or D for the
   * state. In PS_NEXT a pink line joins the last click to the cursor on top of the redrawn
   * outline.
   */
  class EventHandler_MOUSE_MOVED implements EventHandler<MouseEvent> {

    @Override
    public void handle(MouseEvent me) {
      double x = me.getX();
      double y = me.getY();

      Point2D rc = screen2real(new Point2D(x, y));
      String s = String.format("x: %8.1f  y: %8.1f", rc.getX(), rc.getY());
      if (!mbPan) { // Points
        switch (mPointsState) {
          case PS_FIRST:
            System.out.println(String.format("MOUSE_MOVED PS_FIRST"));
            ShowStatus("F " + s);
            break;

          case PS_NEXT:
            ShowStatus("N " + s);
            mPointP2 = rc;
            RedrawPoints();
            DrawLine(mPointP1, mPointP2, javafx.scene.paint.Color.PINK);
            break;

          default:
            ShowStatus("D " + s);
            break;
        }
      }
    }
  }

  /**
   * Release ends a pan so the next press sets a new anchor.
   */
  class EventHandler_MOUSE_RELEASED implements EventHandler<MouseEvent> {

    @Override
    public void handle(MouseEvent me) {
      double x = me.getX();
      double y = me.getY();
      System.out.println(String.format("MOUSE_RELEASED"));
      System.out.println(String.format("x: %8.1f  y: %8.1f", x, y));

      Point2D rc = screen2real(new Point2D(x, y));
      System.out.println(String.format("xt: %8.1f  yt: %8.1f", rc.getX(), rc.getY()));
      if (mbPan) { // Pan
        switch (mPanState) {
          case PANS_BUSY: // end
            mPanState = PANS_NONE;
            break;
        }
      }
    }
  }

  /**
   * Menu item that sets the slot count to its number and switches Polygon to more-picture mode.
   */
  class MyMenuItemNofImages extends MenuItem {

    private int mNof = 0;

    public MyMenuItemNofImages(int nof) {
      super("" + nof);
      mNof = nof;

      setOnAction(new EventHandler<ActionEvent>() {
        @Override
        public void handle(ActionEvent t) {
          mTimageSize = mNof;
          Polygon.Clear2Images();
          Polygon.SetMoreImages();
        }
      });
    }
  }

  /**
   * Menu item that loads a file into one slot. mIndex is zero-based, so item "3" fills slot 2.
   */
  class MyMenuItemLoadImages extends MenuItem {

    private int mIndex = 0;

    public MyMenuItemLoadImages(int index) {
      super("" + index);
      mIndex = index - 1;

      setOnAction((ActionEvent e) -> {
        System.out.println(String.format("MyMenuItemLoadImages: " + index));

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Select Picture");
        if (mDirectory != null) {
          fileChooser.setInitialDirectory(new File(mDirectory));
        }
        File file = fileChooser.showOpenDialog(mStage);
        if (file != null) {
          mDirectory = file.getParent();
          mInputName = file.getAbsolutePath();
          System.out.println(String.format("file: %s", mInputName));
          // The current points are kept in their slot, and the new slot starts from a clone of
          // them. mTimageSize is left unchanged, so a slot at or beyond it is not used by ExecUse2
          // until Nof Images raises the count.
          mTimages[mTimageIndex].mPoints = mPoints;
          mPoints = (Vector) mPoints.clone();
          mTimageIndex = mIndex;
          mTimages[mTimageIndex].mName = mInputName;
          LoadImage();
          RefreshCanvas();
          AddCanvasPoints();
        }
      });
    }
  }
}
