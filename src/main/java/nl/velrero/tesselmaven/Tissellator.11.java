package nl.velrero.tesselmaven;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javafx.application.Application;
import javafx.geometry.Point2D;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import nl.velrero.gen.MyMatrix;
import nl.velrero.subst.Prototile;

/**
 * JavaFX application state for tessellation rendering: view fit size, tile ranges, zoom and
 * offset, colors, output mode, and the grid and HB data left for later steps.
 */
public class Tissellator extends Application {
	private int fitWidth = 960;
	private int fitHeight = 640;

	/**
	 * Above 0, tile ranges are computed from the output size; otherwise mNofHorTiles and
	 * mNofVerTiles are used.
	 */
	private int mAutoTiles = 1;
	private int mNofHorTiles = 8;
	private int mNofVerTiles = 8;
	private Point2D mCurOffset = new Point2D(0,0);
	private double mCurZoom = 1;
	
	private Point2D mOutputOffset = new Point2D(0,0);
	private int mOutputWidth = 2000;
	private int mOutputHeight = 1500;
	
	private Color mColorLine = Color.web(mColor_outline);
	private Color mColorCorner = Color.GREEN;
	private Color mColorFrame = Color.BLACK;
	private Color mColorArrowFrame = Color.BLACK;
	private int mFrameState = 0;
	private boolean mShowArrows = false;
	private Point2D mPointSelected = null;

	/**
	 * 0 fills nothing, 1 fills only tile (0,0), and any other value fills the whole range.
	 */
	private int mFillState = 2;
	
	private GraphicsContext mGcPt;

	private int mSvgState = 0;
	private PrintStream mSvgDos = null;

	private TsConfig mTsConfig;

	/**
	 * 0 draws onto mGcPt; 2 and 3 merge masked patterns into mTesselResult, with 3 adding per-tile
	 * pattern offsets.
	 */
	private int mOutputType = 0;
	private int mNofTI = 1;
	private TesselImage mTesselImage = null;
	private int mTesselRepeat = 0;
	private MyImage mTesselResult = null;
	private WritableImage mTessellationImage = null;
	
	private List<String> mMultiBkgr = null;

	/**
	 * Set by some repeat types; when present they replace delta_h and delta_v as grid storage
	 * vectors.
	 */
	private Point2D mStorageDelta_h2 = null;
	private Point2D mStorageDelta_v2 = null;

	private MyIntPair mStorageV = null;

	private Point2D mStorageDelta_h = null;
	private Point2D mStorageDelta_v = null;
	private MyIntPair mUseStorageV = null;
	
	/**
	 * When true, the tile range is narrowed to a fixed window per repeat type and mHbTrianglePart.
	 */
	private boolean mHbRange = false;
	private int mHbTrianglePart = 0;
	private Point2D mTmpHbTarget = null;
	private Point2D mTmpHbTargetExtra = null;
	private Vector<Point2D> mTmpHbPoints = null;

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
		
		if (mSvgState == 1) {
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
			case 2:
				mTesselImage.CreateMaskedImage(mTessellationImage);
				mTesselImage.CreatePatterns();
				break;
			case 3:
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
				if (mOutputType == 3) {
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

				
				if (mOutputType == 3) {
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
				
				if (mOutputType == 3) {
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
				
				if (mOutputType == 3) {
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
				MyMatrix mTesselMatrices1 = MyMatrix.Rotate(2.0943951023931953);
				MyMatrix mTesselMatrices2 = MyMatrix.Rotate(4.1887902047863905);

				Point2D dir40 = mTsConfig.maCorners[4].subtract(mTsConfig.maCorners[0]);
				Point2D rot_1 = mTesselMatrices1.postMul(dir40);
				Point2D rot_2 = mTesselMatrices2.postMul(dir40);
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
				if (mOutputType == 2) {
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
				MyMatrix m60 = MyMatrix.Rotate(-1.0471975511965976);
				delta_v = m60.postMul(h3);
				
				delta_xy = new Point2D[6]; 
				// delta_xy[r] = -r*delta_h for r = 0..5.
				for (int r = 0; r < 6; r++) {
					delta_xy[r] = delta_h.multiply((double)-r);
				}
				
				if (mOutputType == 2) {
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

				if (mOutputType == 2) {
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
				MyMatrix mm60 = MyMatrix.Rotate(-1.0471975511965976);
				delta_v = mm60.postMul(h3);
				d03 = mTsConfig.maCorners[0].subtract(mTsConfig.maCorners[3]);
				m60 = MyMatrix.Rotate(-1.0471975511965976);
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
				
				if (mOutputType == 2) {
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
				case 0:
					sizes = ComputeXyRanges(fitWidth, fitHeight, delta_h, delta_v);
					break;
				case 2:
				case 3:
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
			case 0:
				ix_min = 1;
				iy_min = 1;
				ix_max = 0;
				iy_max = 0;
				break;
			case 1:
				ix_max = 0;
				ix_min = 0;
				iy_max = 0;
				iy_min = 0;
				break;
			}
			
			if (bGrid == true) {
				mStorageV = mTsConfig.GetGrid(mOutputType == 2);
				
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
								if (mOutputType == 3) {
									mTmpHbPoints = GetHbCorners55(); // HB 55
								} else {
									mTmpHbPoints = GetHbCorners(0,2,3); // HB 55
								}
								break;
							case 71:
								if (mOutputType == 3) {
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
							int trix;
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
								trix = mTesselRepeat;
								aPoints2 = mTesselImage.mTesselMatrices[trix].postMul(aPoints);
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
						case 0:
							xPoints2 = MyUtil.PointsGetX(aPoints2, nPoints);
							yPoints2 = MyUtil.PointsGetY(aPoints2, nPoints);
		
							mGcPt.setFill(paint);
		
							my_fillPolygon(mGcPt, xPoints2, yPoints2, nPoints);
							bShowFill = true;
		
							break;
						case 2:
						case 3:
							
							// Only multi-pattern output adds xmulti. mTesselPatterns must hold at
							// least mTesselRepeat + xmulti + 1 entries for every tile, e.g. index
							// 3 + 4 = 7 for type 22.
							if (mOutputType == 3) 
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
			if (mFrameState == 0) {
				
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



}
