package nl.velrero.tesselmaven;
import java.io.File;
import java.io.PrintStream;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

import javafx.application.Application;
import javafx.geometry.Point2D;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import nl.velrero.subst.Subst;

public class Tissellator extends Application {

	Stage mStage;

	private String mDirectory = null;

	private int mNewMajor = 11;
	private int mNewMinor = 3;
	private String mNewPars = null;
	private File mSaveFile = null;
		
	private Image mInputImage = null;
	
	private int mImageWidth = 960;
	private int mImageHeight = 640;

	private int fitWidth = 960;
	private int fitHeight = 640;

	private Point2D mCurOffset = new Point2D(0.0,0.0);
	private double mCurZoom = 1.0;
	
	private int mOutputWidth  = 2000;
	private int mOutputHeight = 1500;
	
	private ColorScheme mColorScheme = new ColorScheme(0, 1, 1, 0, 2, 2);
		
	private Vector<PointPair> mPoints;
	private GraphicsContext mGcPt;
		
	private int mSubstNofIterations = 3;
	
	ImageView ivBase;
	
	private int mSvgState = 0;		
	private int mSvgType = 3;
	private PrintStream mSvgDos = null; 
	
	private TsConfig mTsConfig;
	private TsConfigBup mTsConfigBup;
	private List<String> mMultiBkgr = null;

	private Vector<Point2D> mUseHbPoints = null;
	
	private boolean mbZoomBup = true;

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
		// Returns false only when the Save As dialog is cancelled.
		if (mSaveFile == null) {
			return ExecSave();
		} else {
			SaveConfig(mSaveFile);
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
			if (!fn.endsWith(".tis")) {
				fn = fn + ".tis";
				file = new File(fn); 
			}
			
			UpdateRecentFiles(fn);
			
			Command.AddLog(Command.sFileSave, fn);
			
			SaveConfig(file);

			mSaveFile = file;
	        mTsConfigBup.Save();
			bOk = true;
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
		if (mSvgState == 2) {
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
		if (mSvgState == 2) {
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
		if (mSvgState == 2) {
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
}
