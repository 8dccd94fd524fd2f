package nl.velrero.tesselmaven;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Application;
import javafx.geometry.Point2D;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Paint;
import nl.velrero.gen.MyMatrix;

/**
 * JavaFX application. DrawFathMirror draws two frames as a spiral, first growing outward and then
 * shrinking inward, and pairs each piece with a second copy.
 */
public class Tissellator extends Application {
	private int fitWidth = 960;
	private int fitHeight = 640;
	private Point2D mCurOffset = new Point2D(0.0, 0.0);												// user variable offset
	private double mCurZoom = 1.0;															// user variable zoom
	private Point2D mOutputOffset = new Point2D(0.0, 0.0);											// Output offsets
	private ColorScheme mColorScheme = new ColorScheme(0, 1, 1, 0, 2, 2);
	private int mFillState = 2;
	
	private GraphicsContext mGcPt;
	private TsConfig mTsConfig;
	
	private int mOutputType = 0;																	// 0=Fill, 2=Canvas, 3=Varying
	private TesselImage mTesselImage = null;
	private int mTesselRepeat = 0;
	
	private int mNofSpiralIterMax = 500;															// nof drawn max fractal iterations
	private int mNofSpiralIterMin = 250;															// nof drawn min fractal iterations
	
	private void DrawFathMirror(GraphicsContext gcPt) {
		List<Point2D>[] aPoints2dPerSide;
		double as = mTsConfig.mFathMirror.side_a * mTsConfig.mFathMirror.s;
		double sa = mTsConfig.mFathMirror.s / mTsConfig.mFathMirror.side_a;
		double cos_b = Math.cos(mTsConfig.mFathMirror.angle_b);
		double sin_b = Math.sin(mTsConfig.mFathMirror.angle_b);
		double scos = mTsConfig.mFathMirror.s * cos_b;
		double ssin = mTsConfig.mFathMirror.s * sin_b;
		int nofPatterns = mTsConfig.mNom;
		if (mOutputType == 0) {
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
		case 0: iter_max = -1; iter_min = 1; break;
		case 1: iter_max = 0; iter_min = 0; break;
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
				case 0: 		// Fill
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
				case 2:			// Canvas
				case 3:			// Varying
					// Patterns are placed once per iteration, anchored at the first point of frame
					// 1. In mode 2, mTesselRepeat stays 0, so only the first pattern is used.
					if (f == 1) {
						if (mOutputType == 3) {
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
						if (mOutputType == 3 && mColorScheme != null && mColorScheme.IsEnabled()) {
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
			if (dst < 0.4) {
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
				case 0: 		// Fill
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
				case 2:			// Canvas
				case 3:			// Varying
					if (f == 1) {
						// Pre-multiplied before drawing, so inward iteration k applies the inverse
						// k times.
						XformMatrix = XformMatrix.preMul(inv_Xform);					//  an option to pre-calculate and store XformMatrix per iter <---
						if (mOutputType == 3) {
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
						if (mOutputType == 3 && mColorScheme != null && mColorScheme.IsEnabled()) {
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
		Point2D Bn = B2.add(c);
		return Bn;
	}

}
