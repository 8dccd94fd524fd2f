package nl.velrero.tesselmaven;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javafx.application.Application;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Pair;

import javax.imageio.ImageIO;
import nl.velrero.poincare.PoincareDiskFx;
import nl.velrero.poincare.PoincareFxWrapper;
import nl.velrero.subst.Subst;

public class Tissellator extends Application {

    Stage mStage;
    private String mDirectory = null;
    private String mInputName = null; // full name including path
    private String mFileNameBackground = null; // Just file name
    private int mNewMajor = 11;
    private int mNewMinor = 3;
    private String mNewPars = null;
    private String mNewParsDroste = null;

    private boolean mbReturn = false;

    private Image mInputImage = null;

    private int fitWidth = 960;
    private int fitHeight = 640;

    private double mRadius_point = 5.0;
    private double mRadius_corner = 25.0;
    private String mColor_outline = MyUtil.Color2Hex(Color.LIGHTGREY);
    private double mTess_offset_x = 0.0;
    private double mTess_offset_y = 0.0;
    private int mFillGaps = 1000000;
    private int mAntiAliasing = 1;
    private int mAutoTiles = 1;
    private int mNofHorTiles = 8;
    private int mNofVerTiles = 8;
    private int mCommandLogging = 0;
    private int mSettingsLogging = 0;

    private Point2D mCurOffset = new Point2D(0.0,0.0);
    private double mCurZoom = 1.0;
    private Point2D mOutputOffset = new Point2D(0.0,0.0);
    private int mOutputWidth = 2000;
    private int mOutputHeight = 1500;
    private ColorScheme mColorScheme = new ColorScheme(0,1,1,0,2,2);
    private Color mColorLine = Color.web(mColor_outline);
    private boolean mShowArrows = false;
    private int mPointsState = 0;
    private Point2D mPointSelected = null;
    private int mFillState = 2;
    private StackPane mStackPane;

    private boolean mBok = false;
    private int mNomImages = 7;

    private boolean mbToggleInput = true;
    private boolean mbShowPoints = true;
    ImageView ivBase;
    private int mSvgState = 0;

    private TsConfig mTsConfig;
    private TsConfigBup mTsConfigBup;

    private int mOutputType = 0;
    private MyImage mTesselResult = null;
    private TesselImage mTesselOutline = null;

    private WritableImage mTessellationImage = null;
    private List<String> mMultiBkgr = null;
    private int mMultiCycle = 0;

    private RecentFiles mRecentFiles = null;

    private MyIntPair mStorageV = null;
    private Point2D mStorageDelta_h = null;
    private Point2D mStorageDelta_v = null;

    private WritableImage mStorageImage = null;
    private int mUseStorageImageOutputType = 0;

    private MyIntPair mUseStorageV = null;
    private Point2D mUseStorageDelta_h = null;
    private Point2D mUseStorageDelta_v = null;
    private Point2D mUseCurOffset = new Point2D(0.0,0.0);
    private double mUseCurZoom = 1.0;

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
        mRecentFiles.AddMenuItems(mi_recent_project);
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
                                mSvgState = 1;
                                WriteSvg(dos, props);
                                mSvgState = 0;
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
                    case 3:
                    case 4:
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
                        fn2 = fn2.replaceAll(".png", ".tis");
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
                    mFillState = 2;
                    mOutputType = 2; // Special tessellation image
                    boolean rvp = ProcessPoints();
                    Common.println(rvp ? "ready": "failed");
                    mFillState = OldFillState;
                    mOutputType = 0;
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
                    mUseStorageImageOutputType = 2;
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
                                // mTsConfig.mNom, so this loop and Create Multi Tessellation use
                                // it.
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
                    mTsConfig.mNom = mNomImages;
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
            // The reply replaces the whole list and restarts cycling at the first image. A
            // cancelled dialog leaves the old list.
            cd.showAndWait().ifPresent(response -> {
                mMultiBkgr = response;
                mMultiCycle = 0;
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
                            mTsConfig.mNom = mNomImages;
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
                try {
                    Image ti = new Image(new FileInputStream(mMultiBkgr.get(f)));
                    int w = (int) ti.getWidth();
                    int h = (int) ti.getHeight();
                    Common.println(String.format("Image[%d]  w: %d  h: %d", f, w, h));
                    Command.AddLog(Command.sLoadMultiBackground, mMultiBkgr.get(f));
                } catch (FileNotFoundException fnfe) {
                    fnfe.printStackTrace();
                    MyUtil.ShowAlert("Load Multi Background", "Can not load file with index: " + (f + 1));
                    return;
                }
            }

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
                        try {
                            Image ti = new Image(new FileInputStream(mMultiBkgr.get(f)));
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
                        } catch (FileNotFoundException fnfe) {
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
                    mFillState = 2;
                    mOutputType = 3; // Special tessellation image
                    boolean rvp = ProcessPoints();
                    Common.println(rvp ? "ready": "failed");
                    mFillState = OldFillState;
                    mOutputType = 0;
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
                    mUseStorageImageOutputType = 3;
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
                                mFillState = 2;
                                mSvgState = 2;
                                WriteSvg(dos, props);
                                mSvgState = 0;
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
                    int tDoubleSpiral = Integer.parseInt(as[4]);
                    if (tDoubleSpiral > 0) {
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

                Command.AddLog(Command.sTransformTessellated, Command.sTransformDroste, newPars2);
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
                                if (mUseStorageImageOutputType == 2) {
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
                        if (mUseStorageImageOutputType == 3) {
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
                                        if (mUseStorageImageOutputType == 2) {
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
                    int tDoubleSpiral = Integer.parseInt(as[4]);
                    if (tDoubleSpiral > 0) {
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
}
