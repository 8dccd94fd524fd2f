package nl.velrero.tesselmaven;
import java.util.List;

import javafx.application.Application;
import javafx.geometry.Point2D;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Paint;
import nl.velrero.gen.MyMatrix;

public class Tissellator extends Application {
    /**
     * This is the screen rectangle for the off-screen test of the inward fill pass.
     */
    private int fitWidth = 960;
    private int fitHeight = 640;

    private Point2D mCurOffset = new Point2D(0.0, 0.0);
    private double mCurZoom = 1.0;
    private Point2D mOutputOffset = new Point2D(0.0, 0.0);
    private ColorScheme mColorScheme = new ColorScheme(0, 1, 1, 0, 2, 2);
    private GraphicsContext mGcPt;
    private TsConfig mTsConfig;
    private int mOutputType = 0;
    private TesselImage mTesselImage = null;
    private int mTesselRepeat = 0;
    private int mFillState = 2;
    private int mNofSpiralIterMax = 500;
    private int mNofSpiralIterMin = 250;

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
	case 0:
	    iter_max = -1;
	    iter_min = 1;
	    iarm_max = 1;
	    break;
	case 1:
	    iter_max = 0;
	    iter_min = 0;
	    iarm_max = 1;
	    break;
	case 2:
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
		case 0:
		    // The fill colour count can differ from mNom, so the index is reduced again.
		    color_index = MyUtil.PosMod(color_index, mFillColors.length);
		    paint = mFillColors[color_index];
		    mGcPt.setFill(paint);
		    my_fillPolygon(mGcPt, xPoints, yPoints, nPoints);
		    break;
		case 2:
		case 3:
		    if (mOutputType == 3) {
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
		if (dst < 0.4) { // volgende stap minder dan 1 pixel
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
		case 0:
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
		case 2:
		case 3:
		    // The step back by the inverse comes before drawing, because this loop starts one
		    // sigma step inward. The forward loop steps its matrix after drawing.
		    XformMatrix = XformMatrix.preMul(inv_Xform); // image step
							 // back by sigma
		    if (mOutputType == 3) {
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
}
