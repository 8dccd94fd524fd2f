package nl.velrero.tesselmaven;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Application;
import javafx.geometry.Point2D;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Paint;
import nl.velrero.gen.MyMatrix;

/**
 * JavaFX application that draws spiral tilings. A tile is repeated by rotating and scaling it
 * about a fixed center. In one direction this continues until steps become tiny; in the other it
 * continues until tiles stop landing on the canvas.
 */
public class Tissellator extends Application {
    /**
     * Canvas area used to decide that a polygon is off-screen.
     */
    private int fitWidth = 960;
    private int fitHeight = 640;
    private Point2D mCurOffset = new Point2D(0.0, 0.0);
    private double mCurZoom = 1.0;
    private Point2D mOutputOffset = new Point2D(0.0, 0.0);
    /**
     * 0 draws nothing, 1 draws only the base tile, and 2 (or any other value) draws the full
     * spiral.
     */
    private int mFillState = 2;
    private GraphicsContext mGcPt;
    private TsConfig mTsConfig;
    /**
     * 0 fills polygons from mFillColors, 2 draws the first image pattern and 3 cycles patterns.
     * Other values draw nothing but still iterate.
     */
    private int mOutputType = 0;
    private TesselImage mTesselImage = null;
    private int mTesselRepeat = 0;
    /**
     * Caps on steps per direction. mNofSpiralIterMin is an exclusive bound on the second loop.
     */
    private int mNofSpiralIterMax = 500;
    private int mNofSpiralIterMin = 250;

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
        if(mOutputType == 0) {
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
            case 0:// nothing will be drawn
                iter_max = -1;
                iter_min = 1;
                break;
            case 1:// domain will not be fully filled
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
                case 0:
                    Paint paint = mFillColors[iter % nofPatterns];
                    mGcPt.setFill(paint);
                    my_fillPolygon(mGcPt, xPoints, yPoints, nPoints);
                    break;

                case 2:
                case 3:
                    // Mode 3 cycles through the tessel patterns. Mode 2 keeps mTesselRepeat at the
                    // 0 set above, so it always uses the first pattern.
                    if (mOutputType == 3) {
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
            if (dst < 0.4) {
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
            aPoints2dPerSide[0] = MyUtil.PointsTranslate(B, C, Bn, Cn,
                    aPoints2dPerSide[0]);
            aPoints2dPerSide[1] = MyUtil.PointsTranslate(C, A, Cn, An,
                    aPoints2dPerSide[1]);
            aPoints2dPerSide[2] = MyUtil.PointsTranslate(A, D, An, Dn,
                    aPoints2dPerSide[2]);
            aPoints2dPerSide[3] = MyUtil.PointsTranslate(D, B, Dn, Bn,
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
                case 0:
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

                case 2:
                case 3:
                    if (mOutputType == 3) {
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
        Point2D corner2 = mTsConfig.maCorners[1];
        Point2D corner3 = mTsConfig.maCorners[2];
        Point2D scenter = MyUtil.ScaleRotate(figure_C, figure_A, center,
                corner2, corner3);
        MyMatrix TransMatrix = MyMatrix.Rotate(mTsConfig.mFathTriangle.angle_a);
        TransMatrix.AddScale(mTsConfig.mFathTriangle.s);
        int nofPatterns = mTsConfig.mNom;
        if(mOutputType == 0) {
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
            case 0:// nothing will be drawn
                iter_max = -1;
                iter_min = 1;
                break;
            case 1:// domain will not be fully filled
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
                case 0:
                    Paint paint = mFillColors[iter % nofPatterns];
                    mGcPt.setFill(paint);
                    my_fillPolygon(mGcPt, xPoints, yPoints, nPoints);
                    break;

                case 2:
                case 3:
                    if (mOutputType == 3) {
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
            if (dst < 0.4) {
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
                case 0:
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

                case 2:
                case 3:
                    if (mOutputType == 3) {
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
}
