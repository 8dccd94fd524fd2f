package nl.velrero.tesselmaven;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Application;
import javafx.geometry.Point2D;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Polygon;
import javafx.scene.transform.Translate;
import nl.velrero.gen.MyMatrix;

/**
 * Renders a tessellation by redrawing one hexagonal tile along spiral arms, either as filled
 * polygons (output type 0) or as transformed copies of tessel pattern images (types 2 and 3).
 */
public class Tissellator extends Application {

    private Image mInputImage = null;
    private int fitWidth = 960;
    private int fitHeight = 640;
    private double mTess_offset_x = 0;
    private double mTess_offset_y = 0;
    private Point2D  mCurOffset = new Point2D(0,0);
    private double mCurZoom = 1;
    private Point2D mOutputOffset = new Point2D(0,0);
    private ColorScheme mColorScheme = new ColorScheme(0, 1, 1, 0, 2,2);
    private int mFillState = 2;

    private StackPane mStackPane;
    private GraphicsContext mGcPt;
    private TsConfig  mTsConfig;

    private int mOutputType = 0;

    private TesselImage mTesselImage = null;
    private int mTesselRepeat = 0;

    private int mNofSpiralIterMax = 500;
    private int mNofSpiralIterMin = 250;

    /**
     * Shifts a target point by the tessellation offset settings. It is applied after mOutputOffset
     * when placing pattern images.
     */
    private Point2D AddSettingsOffset(Point2D target) {
        Point2D newTarget = target.add(mTess_offset_x, mTess_offset_y);
        return newTarget;
    }

    /**
     * Adds a new ImageView of the input image, clipped to the first n points of the polygon, to
     * the stack pane. The arrays must hold at least n entries.
     */
    private void FillImage(double[] xpoints, double[] ypoints, int n, double x, double y) {
        ImageView imageViewTranslated = new ImageView(mInputImage);

        // Create a polygon shape for clipping
        Polygon polygon = new Polygon() ;
        Double[] dpoints = new Double[2*n];
        for(int i=0; i<n; i++) {
            dpoints[2*i+0] = xpoints[i];
            dpoints[2*i+1] = ypoints[i];
        }
        polygon.getPoints().addAll(dpoints);
        // The clip is in the view's local coordinates, so the translation below moves the image
        // and its clip together.
        imageViewTranslated.setClip(polygon);

        // Translate the ImageView
        Translate translateTransform = new Translate();
        // StackPane still lays out each child by its alignment, so this translation adds to that
        // layout position.
        translateTransform.setX(x);
        translateTransform.setY(y);
        imageViewTranslated.getTransforms().add(translateTransform);

        // Add the translated ImageView to the layout
        mStackPane.getChildren().add(imageViewTranslated);
    }    

    /**
     * Copies the arrays and lists but shares the Point2D objects, which JavaFX keeps immutable.
     * Replacing a side in the copy leaves the source array unchanged.
     */
    private List<Point2D>[] Copy_PointsPerSide(List<Point2D>[] aPointsPerSide){
        List<Point2D> [] aPoints2dPerSide = new List[aPointsPerSide.length];
        for (int i = 0; i<aPointsPerSide.length; i++){
            aPoints2dPerSide[i] = new ArrayList<>();
            for (int j = 0; j<aPointsPerSide[i].size(); j++){
                aPoints2dPerSide[i].add( aPointsPerSide[i].get(j) );
            }
        }
        return aPoints2dPerSide;
    }

    /**
     * Same as Copy_PointsPerSide, but takes the point held in each MyPointX.
     */
    private List<Point2D>[] Copy_PointsPerSideX(List<MyPointX>[] aPointsPerSide){
        List<Point2D> [] aPoints2dPerSide = new List[aPointsPerSide.length];
        for (int i = 0; i<aPointsPerSide.length; i++){
            aPoints2dPerSide[i] = new ArrayList<>();
            for (int j = 0; j<aPointsPerSide[i].size(); j++){
                aPoints2dPerSide[i].add( aPointsPerSide[i].get(j).p );
            }
        }
        return aPoints2dPerSide;
    }

    /**
     * Draws the spiral in two passes per arm: outward with TimesSigma, then inward with
     * TimesSigmaInv. Each arm starts from the base tile moved by TimesTau once more than the
     * previous arm. The code reads sides 0 to 5, each needing at least one point.
     */
    private void DrawSpiralHexagon(GraphicsContext gcPt, List<MyPointX>[] aPointsPerSide){

        List<Point2D> [] aPoints2dPerSide0 = new List[mTsConfig.mNof];
        List<Point2D> [] aPoints2dPerSide = new List[mTsConfig.mNof];

        int nofPatterns = mTsConfig.mNom;
        mTesselRepeat = 0;

        int nPoints = 0;
        // The polygon is all sides joined in order, so its vertex count is the sum of the side
        // sizes. Each copy must keep the same sizes, or aPoints would be filled short or overflow.
        for (int i = 0; i<aPointsPerSide.length; i++){ nPoints += aPointsPerSide[i].size(); }

        // The outward pass may run up to twice the configured maximum, e.g. 500 gives iterations 0
        // to 1000. It normally stops earlier when the spiral converges.
        int iter_max = mNofSpiralIterMax * 2;
        int iter_min = mNofSpiralIterMin;
        int iarm_max = mTsConfig.mFathSpiralHexagon.mNofArms2;

        switch (mFillState){
            case 0:     //regular
                iter_max = -1;
                iter_min = 1;
                iarm_max = 1;
                break;
            // Draws only the untransformed tile on a single arm: outward iteration 0 and no inward
            // pass.
            case 1:     //generalized
                iter_max = 0;
                iter_min = 0;
                iarm_max = 1;
                break;
            default:
                break;
        }

        // Base tile for the current arm, in unzoomed coordinates. It is advanced by TimesTau after
        // each arm.
        aPoints2dPerSide0 = Copy_PointsPerSideX(aPointsPerSide);
        MyMatrix XformMatrix0 = new MyMatrix();

        for(int iarm = 0; iarm<iarm_max; iarm += 1) {

            // Work on a fresh copy so the sigma steps of this arm do not change the base tile of
            // the next arm.
            aPoints2dPerSide = Copy_PointsPerSide(aPoints2dPerSide0);

            //copy the first point of each side
            Point2D A = MyUtil.PointCopy(aPoints2dPerSide[0].get(0));
            Point2D B = MyUtil.PointCopy(aPoints2dPerSide[1].get(0));
            Point2D C = MyUtil.PointCopy(aPoints2dPerSide[2].get(0));
            Point2D D = MyUtil.PointCopy(aPoints2dPerSide[3].get(0));
            Point2D E = MyUtil.PointCopy(aPoints2dPerSide[4].get(0));
            Point2D F = MyUtil.PointCopy(aPoints2dPerSide[5].get(0));

            // Far-away start value, so the convergence test can never stop at iteration 0.
            Point2D Prev_apoints = new Point2D(1e9, 1e9);
            MyMatrix XformMatrix = XformMatrix0;

            for (int iter = 0; iter<=iter_max; iter += 1) {

                // Iteration 0 draws the arm's base tile as is. Each later step moves every corner
                // by sigma.
                if (iter > 0){
                    Point2D An = mTsConfig.mFathSpiralHexagon.TimesSigma(A);
                    Point2D Bn = mTsConfig.mFathSpiralHexagon.TimesSigma(B);
                    Point2D Cn = mTsConfig.mFathSpiralHexagon.TimesSigma(C);
                    Point2D Dn = mTsConfig.mFathSpiralHexagon.TimesSigma(D);
                    Point2D En = mTsConfig.mFathSpiralHexagon.TimesSigma(E);
                    Point2D Fn = mTsConfig.mFathSpiralHexagon.TimesSigma(F);

                    // Each side is moved using its own first corner and the next side's first
                    // corner. Side 5 wraps around to corner A.
                    aPoints2dPerSide[0] = MyUtil.PointsTranslate(A, B, An, Bn, aPoints2dPerSide[0]);
                    aPoints2dPerSide[1] = MyUtil.PointsTranslate(B, C, Bn, Cn, aPoints2dPerSide[1]);
                    aPoints2dPerSide[2] = MyUtil.PointsTranslate(C, D, Cn, Dn, aPoints2dPerSide[2]);
                    aPoints2dPerSide[3] = MyUtil.PointsTranslate(D, E, Dn, En, aPoints2dPerSide[3]);
                    aPoints2dPerSide[4] = MyUtil.PointsTranslate(E, F, En, Fn, aPoints2dPerSide[4]);
                    aPoints2dPerSide[5] = MyUtil.PointsTranslate(F, A, Fn, An, aPoints2dPerSide[5]);

                    A = An; B = Bn; C = Cn; D = Dn; E = En; F = Fn;
                }

                Point2D[] aPoints = new Point2D[nPoints];

                int pl = 0;
                for(int i = 0; i<aPointsPerSide.length; i++) {
                    int m = aPoints2dPerSide[i].size();
                    for (int j = 0; j < m; j++) {
                        aPoints[pl] = aPoints2dPerSide[i].get(j);
                        pl += 1;
                    }
                }

                //scale
                aPoints = MyUtil.PointsMultiply(aPoints, nPoints, mCurZoom);
                //offset
                aPoints = MyUtil.PointsAdd(aPoints, nPoints, mCurOffset);
                //now can stop here and create the polygon
                double[] xPoints = MyUtil.PointsGetX(aPoints, nPoints);
                double[] yPoints = MyUtil.PointsGetY(aPoints, nPoints);
                Common.println(String.format("x: %7.3f  y: %7.3f", aPoints[0].getX(), aPoints[0].getY()));

                // Example: iter 3, mIterFactor 2, iarm 1, mModW 5 gives 3*2 + 1*5 = 11. An enabled
                // color scheme replaces this value.
                int color_index = iter * mTsConfig.mFathSpiralHexagon.mIterFactor + (iarm * mTsConfig.mFathSpiralHexagon.mModW);
                if (mColorScheme != null && mColorScheme.IsEnabled()){
                    color_index = mColorScheme.Compute(iter, iarm);
                    Common.println(String.format("color_index: %d", color_index));
                }
                // Folds the index into the number of patterns before it selects a fill color or a
                // tessel pattern.
                color_index = MyUtil.PosMod(color_index, nofPatterns);
            
                switch (mOutputType) {
                case 0:
                    // Set the fill color for the polygon
                    color_index = MyUtil.PosMod(color_index, mFillColors.length);
                    Paint paint = mFillColors[color_index];
                    mGcPt.setFill(paint);
                    my_fillPolygon(mGcPt, xPoints, yPoints, nPoints);
                    break;
                case 2:
                case 3:
                    // Type 3 picks the pattern by color index. mTesselRepeat was reset to 0 above,
                    // so type 2 uses pattern 0 throughout.
                    if (mOutputType == 3){
                        mTesselRepeat = color_index;
                    }
                    MyImage mtp = mTesselImage.mTesselPatterns[mTesselRepeat];
                    // The pattern image is anchored on the first vertex only, after zoom and
                    // offset.
                    Point2D targetPoint = mOutputOffset.add(aPoints[0]);   //using only 1st point for this
                    targetPoint = AddSettingsOffset(targetPoint);
                    MyMergeMaskedTransform(mtp, XformMatrix, targetPoint);
                    // The matrix is advanced after drawing, so iteration 0 uses the arm's start
                    // matrix.
                    XformMatrix = XformMatrix.preMul(mTesselImage.mTesselMatrices[0]);
                    break;
                default:
                    break;
                }

                // Measured after zoom, so the 0.4 limit is in output units. A larger zoom runs
                // more iterations before this stop.
                double dst = Prev_apoints.distance(aPoints[0]);
                Common.println(String.format("SpiralHexagon dst: %7.3f", dst));
                if (dst < 0.4){
                    Common.println(String.format("Quit-c at iteration: %d", iter));
                    break;
                }
                Prev_apoints = aPoints[0];
            }

            Point2D A0 = MyUtil.PointCopy(aPoints2dPerSide0[0].get(0));
            Point2D B0 = MyUtil.PointCopy(aPoints2dPerSide0[1].get(0));
            Point2D C0 = MyUtil.PointCopy(aPoints2dPerSide0[2].get(0));
            Point2D D0 = MyUtil.PointCopy(aPoints2dPerSide0[3].get(0));
            Point2D E0 = MyUtil.PointCopy(aPoints2dPerSide0[4].get(0));
            Point2D F0 = MyUtil.PointCopy(aPoints2dPerSide0[5].get(0));

            // Advance the base tile to the next arm.
            Point2D An0 = mTsConfig.mFathSpiralHexagon.TimesTau(A0);
            Point2D Bn0 = mTsConfig.mFathSpiralHexagon.TimesTau(B0);
            Point2D Cn0 = mTsConfig.mFathSpiralHexagon.TimesTau(C0);
            Point2D Dn0 = mTsConfig.mFathSpiralHexagon.TimesTau(D0);
            Point2D En0 = mTsConfig.mFathSpiralHexagon.TimesTau(E0);
            Point2D Fn0 = mTsConfig.mFathSpiralHexagon.TimesTau(F0);

            aPoints2dPerSide0[0] = MyUtil.PointsTranslate(A0, B0, An0, Bn0, aPoints2dPerSide0[0]);
            aPoints2dPerSide0[1] = MyUtil.PointsTranslate(B0, C0, Bn0, Cn0, aPoints2dPerSide0[1]);
            aPoints2dPerSide0[2] = MyUtil.PointsTranslate(C0, D0, Cn0, Dn0, aPoints2dPerSide0[2]);
            aPoints2dPerSide0[3] = MyUtil.PointsTranslate(D0, E0, Dn0, En0, aPoints2dPerSide0[3]);
            aPoints2dPerSide0[4] = MyUtil.PointsTranslate(E0, F0, En0, Fn0, aPoints2dPerSide0[4]);
            aPoints2dPerSide0[5] = MyUtil.PointsTranslate(F0, A0, Fn0, An0, aPoints2dPerSide0[5]);

            // Keeps the image transform in step with the tile's TimesTau step. This runs for every
            // output type, so mTesselImage must be set even for type 0.
            XformMatrix0 = XformMatrix0.preMul(mTesselImage.mTesselMatrices[1]);

        }

        //now go 'down','out',negative iteration count

        aPoints2dPerSide0 = Copy_PointsPerSideX(aPointsPerSide);
        // The inward pass restarts from the original tile and start matrix, so its arms line up
        // with the outward ones.
        XformMatrix0 = new MyMatrix();
        MyMatrix inv_Xform = mTesselImage.mTesselMatrices[0].Invert();

        for(int iarm = 0; iarm<iarm_max; iarm += 1) {

            aPoints2dPerSide = Copy_PointsPerSide(aPoints2dPerSide0);

            //copy the first point of each side
            Point2D A = MyUtil.PointCopy(aPoints2dPerSide[0].get(0));
            Point2D B = MyUtil.PointCopy(aPoints2dPerSide[1].get(0));
            Point2D C = MyUtil.PointCopy(aPoints2dPerSide[2].get(0));
            Point2D D = MyUtil.PointCopy(aPoints2dPerSide[3].get(0));
            Point2D E = MyUtil.PointCopy(aPoints2dPerSide[4].get(0));
            Point2D F = MyUtil.PointCopy(aPoints2dPerSide[5].get(0));

            MyMatrix XformMatrix = XformMatrix0;

            int NofStop = 0;
            // Starts at 1 because the outward pass already drew iteration 0. Every step here moves
            // one sigma step inward first.
            for (int iter = 1; iter<iter_min; iter += 1) {

                Point2D An = mTsConfig.mFathSpiralHexagon.TimesSigmaInv(A);
                Point2D Bn = mTsConfig.mFathSpiralHexagon.TimesSigmaInv(B);
                Point2D Cn = mTsConfig.mFathSpiralHexagon.TimesSigmaInv(C);
                Point2D Dn = mTsConfig.mFathSpiralHexagon.TimesSigmaInv(D);
                Point2D En = mTsConfig.mFathSpiralHexagon.TimesSigmaInv(E);
                Point2D Fn = mTsConfig.mFathSpiralHexagon.TimesSigmaInv(F);

                aPoints2dPerSide[0] = MyUtil.PointsTranslate(A, B, An, Bn, aPoints2dPerSide[0]);
                aPoints2dPerSide[1] = MyUtil.PointsTranslate(B, C, Bn, Cn, aPoints2dPerSide[1]);
                aPoints2dPerSide[2] = MyUtil.PointsTranslate(C, D, Cn, Dn, aPoints2dPerSide[2]);
                aPoints2dPerSide[3] = MyUtil.PointsTranslate(D, E, Dn, En, aPoints2dPerSide[3]);
                aPoints2dPerSide[4] = MyUtil.PointsTranslate(E, F, En, Fn, aPoints2dPerSide[4]);
                aPoints2dPerSide[5] = MyUtil.PointsTranslate(F, A, Fn, An, aPoints2dPerSide[5]);

                A = An; B = Bn; C = Cn; D = Dn; E = En; F = Fn;

                Point2D[] aPoints = new Point2D[nPoints];

                int pl = 0;
                for(int i = 0; i<aPointsPerSide.length; i++) {
                    int m = aPoints2dPerSide[i].size();
                    for (int j = 0; j < m; j++) {
                        aPoints[pl] = aPoints2dPerSide[i].get(j);
                        pl += 1;
                    }
                }

                //scale
                aPoints = MyUtil.PointsMultiply(aPoints, nPoints, mCurZoom);
                //offset
                aPoints = MyUtil.PointsAdd(aPoints, nPoints, mCurOffset);
                //now can stop here and create the polygon
                double[] xPoints = MyUtil.PointsGetX(aPoints, nPoints);
                double[] yPoints = MyUtil.PointsGetY(aPoints, nPoints);
                Common.println(String.format("x: %7.3f  y: %7.3f", aPoints[0].getX(), aPoints[0].getY()));

                // Negative iterations continue the outward color sequence, e.g. -3*2 + 1*5 = -1,
                // before it is folded into range.
                int color_index = -iter * mTsConfig.mFathSpiralHexagon.mIterFactor + (iarm * mTsConfig.mFathSpiralHexagon.mModW);
                if (mColorScheme != null && mColorScheme.IsEnabled()){
                    color_index = mColorScheme.Compute(-iter, iarm);
                    Common.println(String.format("color_index: %d", color_index));
                }
                color_index = MyUtil.PosMod(color_index, nofPatterns);
            
                switch (mOutputType) {
                case 0:
                    // Polygons entirely outside the fitWidth by fitHeight area are skipped and
                    // counted toward the stop condition.
                    if (MyUtil.PolygonOutsideRectangle(xPoints, yPoints, nPoints, fitWidth, fitHeight)) {
                        NofStop += 1;
                    }
                    else{
                        NofStop = 0;
                        // Set the fill color for the polygon
                        color_index = MyUtil.PosMod(color_index, mFillColors.length);
                        Paint paint = mFillColors[color_index];
                        mGcPt.setFill(paint);
                        my_fillPolygon(mGcPt, xPoints, yPoints, nPoints);
                    }
                    break;
                case 2:
                case 3:
                    // The inverse step is applied before drawing, since the first inward iteration
                    // is already one step in.
                    XformMatrix = XformMatrix.preMul(inv_Xform);
                    if (mOutputType == 3){
                        mTesselRepeat = color_index;
                    }
                    MyImage mtp = mTesselImage.mTesselPatterns[mTesselRepeat];
                    Point2D targetPoint = mOutputOffset.add(aPoints[0]);   //using only 1st point for this
                    targetPoint = AddSettingsOffset(targetPoint);
                    int nf = MyMergeMaskedTransform(mtp, XformMatrix, targetPoint);
                    Common.println(String.format("MergeMaskedTransform nof: %d", nf));
                    // A merge that writes nothing counts as an invisible iteration, like an
                    // off-screen polygon.
                    if (nf == 0){
                        NofStop += 1;
                    }
                    else{
                        NofStop = 0;
                    }
                    break;
                default:
                    break;
                }

                // stop once enough consecutive iterations produced nothing visible
                if (NofStop >= (mTsConfig.mFathSpiralHexagon.mNofArms1+1)){
                    Common.println(String.format("Quit at iteration: %d", iter));
                    break;
                }
            }

            Point2D A0 = MyUtil.PointCopy(aPoints2dPerSide0[0].get(0));
            Point2D B0 = MyUtil.PointCopy(aPoints2dPerSide0[1].get(0));
            Point2D C0 = MyUtil.PointCopy(aPoints2dPerSide0[2].get(0));
            Point2D D0 = MyUtil.PointCopy(aPoints2dPerSide0[3].get(0));
            Point2D E0 = MyUtil.PointCopy(aPoints2dPerSide0[4].get(0));
            Point2D F0 = MyUtil.PointCopy(aPoints2dPerSide0[5].get(0));

            Point2D An0 = mTsConfig.mFathSpiralHexagon.TimesTau(A0);
            Point2D Bn0 = mTsConfig.mFathSpiralHexagon.TimesTau(B0);
            Point2D Cn0 = mTsConfig.mFathSpiralHexagon.TimesTau(C0);
            Point2D Dn0 = mTsConfig.mFathSpiralHexagon.TimesTau(D0);
            Point2D En0 = mTsConfig.mFathSpiralHexagon.TimesTau(E0);
            Point2D Fn0 = mTsConfig.mFathSpiralHexagon.TimesTau(F0);

            aPoints2dPerSide0[0] = MyUtil.PointsTranslate(A0, B0, An0, Bn0, aPoints2dPerSide0[0]);
            aPoints2dPerSide0[1] = MyUtil.PointsTranslate(B0, C0, Bn0, Cn0, aPoints2dPerSide0[1]);
            aPoints2dPerSide0[2] = MyUtil.PointsTranslate(C0, D0, Cn0, Dn0, aPoints2dPerSide0[2]);
            aPoints2dPerSide0[3] = MyUtil.PointsTranslate(D0, E0, Dn0, En0, aPoints2dPerSide0[3]);
            aPoints2dPerSide0[4] = MyUtil.PointsTranslate(E0, F0, En0, Fn0, aPoints2dPerSide0[4]);
            aPoints2dPerSide0[5] = MyUtil.PointsTranslate(F0, A0, Fn0, An0, aPoints2dPerSide0[5]);

            XformMatrix0 = XformMatrix0.preMul(mTesselImage.mTesselMatrices[1]);
        }
    }
}
