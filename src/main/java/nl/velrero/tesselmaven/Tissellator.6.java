package nl.velrero.tesselmaven;

import com.madgag.gif.fmsware.AnimatedGifEncoder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javafx.application.Application;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Point2D;
import javafx.scene.image.WritableImage;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

public class Tissellator extends Application {
    /**
     * Owner window for the save dialogs.
     */
    Stage mStage;
    private String mDirectory = null;
    private String mAniPars = null;
    private WritableImage mStorageImage = null; //internal storage of input/output image

   //horiz and vert array for the 8 movement directions in steps of 45 degrees : for Tessellation
    int[] anHorizontals = {1, 1, 0, -1, -1, -1, 0, 1};
    int[] anVerticals = {0, 1, 1, 1, 0, -1, -1, -1};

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

}
