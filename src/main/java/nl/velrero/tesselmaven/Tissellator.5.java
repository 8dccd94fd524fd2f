package nl.velrero.tesselmaven;

import com.madgag.gif.fmsware.AnimatedGifEncoder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Application;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Point2D;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.stage.FileChooser;

public class Tissellator extends Application {
	private String mDirectory = null;// Remember directory
	private String mAniPars = null;// = Duration Cycles Frames Horizontal Vertical
	private Image mInputImage=null;
	private double mTess_offset_x = 0.0;
	private double mTess_offset_y = 0.0;
	private int mAntiAliasing = 1; //  1 == Transformed Image with Antialiasing
	private Point2D mCurOffset = new Point2D(0.0, 0.0); // User offset of 1st tess
	private double mCurZoom = 1.0;       // User zoom of 1st tess

	private Point2D mUseHexagonOffset[] = null;

	private Point2D mOutputOffset = new Point2D(0.0, 0.0);
	// Offset which must be applied to B.L. of tessellation to align it with output,
	// in the current filling-state

	private int mFillState = 2;     // Current Tessellation Filling-State

	private TsConfig mTsConfig;

	private int mOutputType = 0;
	// 0 = normal tessellation
	// 3 = create tesselation of hexagons

	private MyImage mTesselResult = null;
	private List<String> mMultiBkgr = null;
	private List<String> mUseMultiBkgr = null;

	private WritableImage mStorageImage = null;
	private int mUseStorageImageOutputType = 0;
	// 0 = normal tessellation
	// 3 = create tesselation of hexagons
	private boolean mHbRange = false;
	private int mHbTrianglePart = 0;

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
			if (mUseStorageImageOutputType == 3) {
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
		this.mFillState = 2;
		this.mOutputType = 3;
		this.mHbRange = true;

		final List<String> mMultiBkgr_org = mMultiBkgr;
		mMultiBkgr = mUseMultiBkgr;
		final boolean rvp = ProcessPoints();
		mMultiBkgr = mMultiBkgr_org;

		this.mHbRange = false;
		Common.println(rvp ? "ready" : "failed");
		this.mFillState = OldFillState;
		this.mOutputType = 0;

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
        	String pss = (String)response;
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
        	String pss = (String)response;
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
        	String pss = (String)response;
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
};
