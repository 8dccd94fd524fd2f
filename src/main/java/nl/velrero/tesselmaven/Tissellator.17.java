package nl.velrero.tesselmaven;
import java.io.PrintStream;
import java.util.List;
import java.util.Vector;

import javafx.application.Application;
import javafx.geometry.Point2D;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Paint;

import nl.velrero.fractal.Fractal;
import nl.velrero.fractal.FractalRecord;
import nl.velrero.gen.MyMatrix;
import nl.velrero.subst.SubstRecordMG;

public class Tissellator extends Application {

    private int mNewMinor = 3;

    private int fitWidth = 960;
    private int fitHeight = 640;

    private Point2D mCurOffset = new Point2D(0, 0);
    private double mCurZoom = 1.0;

    private Point2D mOutputOffset = new Point2D(0, 0);
    private int mOutputWidth = 2000;
    private int mOutputHeight = 1500;

    /**
     * 0 only computes the geometry, 1 limits drawing to one record per frame, and 2 draws every
     * record.
     */
    private int mFillState = 2;
    private GraphicsContext mGcPt;

    private int mSvgState = 0;
    /**
     * This selects which polygons Intercept_polygon keeps. Types 1 and 2 need at least one vertex
     * inside the output area, and type 3 needs all vertices inside. Type 2 also filters the split
     * pieces by their endpoints.
     */
    private int mSvgType = 3;
    private PrintStream mSvgDos = null;

    private TsConfig mTsConfig;

    /**
     * 0 fills polygons on mGcPt. 2 and 3 merge pattern images into mTesselResult, and 3 also
     * chooses the pattern by record id.
     */
    private int mOutputType = 0;

    private TesselImage mTesselImage = null;
    private int mTesselRepeat = 0;

    private MyImage mTesselResult = null;

    /**
     * Counts the coordinate pairs written on the current SVG line.
     */
    private int mSvgPointCount = 0;

    /**
     * Draws the multigrid one picture index at a time. A record is handled only in the pass whose
     * index equals its mIx, either as a filled polygon or as a merged pattern image.
     */
    private void DrawMultiGrid(GraphicsContext gcPt, List<MyPointX>[] aPointsPerSideWEG) {

        Point2D totalRangeOffset = mCurOffset;
        int notIsInMultiGridRange = 0;

        int mglWidth = fitWidth;
        int mglHeight = fitHeight;

        // Image output (types 2 and 3) and SVG state 2 on screen use the output size, and they
        // shift the range offset by the settings offset.
        boolean bAdapt = false;
        switch (mOutputType) {
            case 0:
                if (mSvgState == 2) {
                    bAdapt = true;
                }
                break;
            case 2:
            case 3:
                bAdapt = true;
                break;
            default:
                break;
        }
        if (bAdapt) {
            mglWidth = mOutputWidth;
            mglHeight = mOutputHeight;
            totalRangeOffset = AddSettingsOffset(totalRangeOffset);
        }

        // The steps are computed before the fill check, so the record list is rebuilt even when
        // nothing is filled.
        mTsConfig.mSubst.StepsMG(mCurZoom, mCurOffset, mglWidth, mglHeight, fitWidth, fitHeight);

        if (mFillState == 0) {
            return;
        }

        int nofPatterns = mTsConfig.mNom;
        mTesselRepeat = 0;

        int nofPixes = mTsConfig.mSubst.GetNofPicIxs();
        for (int pix = 0; pix < nofPixes; pix++) {
            int f = mTsConfig.mSubst.GetFrameFromPicIx(pix);

            List<MyPointX>[] aPointsPerSide = null;

            aPointsPerSide = mTsConfig.maFrames[f].mPointsPerSide;

            List<Point2D>[] aPoints2dPerSide0 = null;
            List<Point2D>[] aPoints2dPerSide = null;

            int nPoints = 0;
            for (int i = 0; i < aPointsPerSide.length; i++) {
                nPoints += aPointsPerSide[i].size();
            }

            aPoints2dPerSide0 = Copy_PointsPerSideX(aPointsPerSide);

            int r0 = 0;
            int nor = mTsConfig.mSubst.maRecords.size();
            if (mFillState == 1) {
                // In fill state 1 the loop covers only record r0. If GetMiddleTile gives -1, nor
                // becomes 0 while r0 is reset to 0, so no record of this frame is drawn and a
                // message is printed.
                r0 = mTsConfig.mSubst.GetMiddleTile(f);
                nor = r0 + 1;
                if (r0 < 0) {
                    r0 = 0;
                    Common.println(String.format("No frame[%d]", f));
                }
            }

            // Range used to skip tiles outside the visible area
            double mgRange = ComputeMultiGridRange(aPoints2dPerSide0);
            // The range is scaled by the current zoom and doubled as a margin.
            mgRange *= mCurZoom * 2.0;

            int nofOrientations = mTsConfig.mSubst.GetNofOrientations();
            boolean bCacheFirst = true;
            TesselImage cacheTesselImage = new TesselImage(mTsConfig);
            TesselImage[] cacheTesselImages = null;

            for (int r = r0; r < nor; r++) {
                SubstRecordMG sr = (SubstRecordMG) mTsConfig.mSubst.maRecords.get(r);
                if (sr.mIx == pix) {

                    Point2D[] aPoints = new Point2D[nPoints];

                    // Each record gets a fresh copy of the frame outline, so transforming one
                    // record's points never alters aPoints2dPerSide0.
                    aPoints2dPerSide = Copy_PointsPerSide(aPoints2dPerSide0);

                    int pl = 0;
                    for (int i = 0; i < aPointsPerSide.length; i++) {
                        int m = aPoints2dPerSide[i].size();
                        for (int j = 0; j < m; j++) {
                            Point2D px = aPoints2dPerSide[i].get(j);
                            aPoints[pl] = px;
                            pl++;
                        }
                    }
                    aPoints = MyUtil.PointCopy(aPoints, pl);
                    // nPoints becomes the count actually copied, which every later point helper
                    // uses.
                    nPoints = pl;

                    MyMatrix mmm = sr.mMatrix;
                    aPoints = mmm.postMul(aPoints);

                    // Only the first transformed vertex is tested, and before zoom and offset are
                    // applied. A skipped record is counted for the summary printed at the end.
                    if (!IsInSubstRange(aPoints[0], mgRange, mCurZoom, totalRangeOffset, mglWidth, mglHeight)) {
                        notIsInMultiGridRange++;
                        continue;
                    }

                    aPoints = MyUtil.PointsMultiply(aPoints, nPoints, mCurZoom);
                    aPoints = MyUtil.PointsAdd(aPoints, nPoints, mCurOffset);

                    double[] xPoints = MyUtil.PointsGetX(aPoints, nPoints);
                    double[] yPoints = MyUtil.PointsGetY(aPoints, nPoints);

                    int color_index = sr.mId;
                    switch (mOutputType) {
                        case 0:
                            // mId can exceed the palette size, so it is folded with PosMod before
                            // it indexes mFillColors.
                            color_index = MyUtil.PosMod(color_index, mFillColors.length);
                            Paint paint = mFillColors[color_index];
                            mGcPt.setFill(paint);
                            my_fillPolygon(mGcPt, xPoints, yPoints, nPoints);
                            break;
                        case 2:
                        case 3:
                            {
                                mmm = sr.mMatrix;

                                Point2D targetPoint = aPoints[0];

                                targetPoint = AddSettingsOffset(targetPoint);

                                if (nofOrientations > 0) {

                                    if (mOutputType == 3) {
                                        color_index = MyUtil.PosMod(color_index, nofPatterns);

                                        if (bCacheFirst) {
                                            bCacheFirst = false;

                                            // The first matching record's matrix, with translation
                                            // removed, is baked into the cached images once per
                                            // picture index. Every later record with the same
                                            // index reuses those images and is only moved to its
                                            // own target point.
                                            MyMatrix mmm2 = mmm.RemoveTranslate();

                                            cacheTesselImages = new TesselImage[nofPatterns];

                                            for (int t = 0; t < nofPatterns; t++) {
                                                cacheTesselImages[t] = new TesselImage(mTsConfig);
                                                // Patterns are stored pattern-major at index t *
                                                // mNoFrames + f. With 3 frames, pattern 2 of frame 1
                                                // is entry 7.
                                                cacheTesselImages[t].CreateTransformMG(f, mCurZoom, mCurOffset, 1, mmm2, mTesselImage.mTesselPatterns[t * mTsConfig.mNoFrames + f]);
                                            }
                                        }

                                        MyImage mtp = cacheTesselImages[color_index].mTesselPatterns[0];

                                        mTesselResult.MergeMasked(targetPoint.getX(), targetPoint.getY(), mtp.mImg, mtp.mReference.getX(), mtp.mReference.getY());

                                    } else {

                                        mTesselRepeat = sr.mIx;

                                        if (bCacheFirst) {
                                            bCacheFirst = false;

                                            MyMatrix mmm2 = mmm.RemoveTranslate();

                                            cacheTesselImage.CreateTransformMG(f, mCurZoom, mCurOffset, 1, mmm2, mTesselImage.mTesselPatterns[f]);
                                        }
                                        MyImage mtp = cacheTesselImage.mTesselPatterns[0];

                                        mTesselResult.MergeMasked(targetPoint.getX(), targetPoint.getY(), mtp.mImg, mtp.mReference.getX(), mtp.mReference.getY());
                                    }

                                } else {

                                    if (mOutputType == 3) {
                                        color_index = MyUtil.PosMod(color_index, nofPatterns);

                                        // This uses the same pattern-major index as the cache:
                                        // colour 2 of frame 1 with 3 frames gives 7.
                                        color_index = color_index * mTsConfig.mNoFrames + f;

                                        mTesselRepeat = color_index;

                                    } else {
                                        mTesselRepeat = f;
                                    }

                                    MyImage mtp = mTesselImage.mTesselPatterns[mTesselRepeat];

                                    MyMergeMaskedTransform(mtp, mmm, targetPoint);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        // Reports the records skipped by the range test across all picture indices, against the
        // total record count.
        Common.println(String.format("Total ! IsInMultiGridRange: %d / %d ",
                notIsInMultiGridRange, mTsConfig.mSubst.maRecords.size()));
    }

    /**
     * Draws fractal records level by level for each prototile. A record is handled only in the
     * pass of the frame equal to its mIx.
     */
    private void DrawFractal(GraphicsContext gcPt, List<MyPointX>[] aPointsPerSideWEG) {

        Point2D totalRangeOffset = mCurOffset;
        double stop_threshold = Fractal.STOP_THRESHOLD_SCREEN;

        int mglWidth = fitWidth;
        int mglHeight = fitHeight;

        boolean bAdapt = false;
        switch (mOutputType) {
            case 0:
                if (mSvgState == 2) {
                    bAdapt = true;
                }
                break;
            case 2:
            case 3:
                bAdapt = true;
                stop_threshold = Fractal.STOP_THRESHOLD_OUTPUT;
                break;
            default:
                break;
        }
        if (bAdapt) {
            mglWidth = mOutputWidth;
            mglHeight = mOutputHeight;
            totalRangeOffset = AddSettingsOffset(totalRangeOffset);
        }

        // The list is built before the fill check. Image output uses the output stop threshold
        // instead of the screen one.
        mTsConfig.mFractal.MakeList(mCurZoom, mglWidth, mglHeight, stop_threshold);

        if (mFillState == 0) {
            return;
        }

        int nofPatterns = mTsConfig.mNom;
        mTesselRepeat = 0;

        boolean bVeryFirst = false;
        MyMatrix mVeryFirstMatrix = new MyMatrix();

        int noFrames = mTsConfig.mFractal.nofPrototiles;
        for (int f = 0; f < noFrames; f++) {
            // bVeryFirst is armed on frame 1, not frame 0, so frame 0 never captures the reference
            // inverse.
            if (f == 1) {
                bVeryFirst = true;
            }

            List<MyPointX>[] aPointsPerSide = null;

            aPointsPerSide = mTsConfig.maFrames[f].mPointsPerSide;

            List<Point2D>[] aPoints2dPerSide0 = null;
            List<Point2D>[] aPoints2dPerSide = null;

            int nPoints = 0;
            for (int i = 0; i < aPointsPerSide.length; i++) {
                nPoints += aPointsPerSide[i].size();
            }

            aPoints2dPerSide0 = Copy_PointsPerSideX(aPointsPerSide);

            int max_level = Fractal.MAX_FRACTAL_RECORDS;

            for (int lv = 0; lv < max_level; lv++) {

                List<FractalRecord> laFractalRecords = mTsConfig.mFractal.maaFractalRecords[lv];

                int r0 = 0;
                int nor = laFractalRecords.size();
                Common.println(String.format("laFractalRecords[%d]: %d", lv, nor));

                // Levels 0 and 1 are scanned even when empty. From level 2 on, the first empty
                // level ends the scan for this frame.
                if (nor == 0 && lv >= 2) {
                    break;
                }

                // Fill state 1 draws only the first record of level 0.
                if (mFillState == 1) {
                    if (lv > 0) {
                        break;
                    }
                    nor = 1;
                }

                int nofOrientations = mTsConfig.mFractal.GetNofOrientations();
                // The orientation cache is rebuilt per level, so each level's first matching
                // record sets the reference angle.
                boolean bCacheFirst = true;
                double cacheAngle = 0.0;
                double cacheAngleDelta = 0.0;
                TesselImage cacheTesselImage = new TesselImage(mTsConfig);
                TesselImage[] cacheTesselImages = null;

                if (nofOrientations > 0) {
                    // With no orientations the delta stays 0, but the cached branch is then never
                    // taken.
                    cacheAngleDelta = 6.283185307179586 / nofOrientations;
                }

                for (int r = r0; r < nor; r++) {
                    FractalRecord sr = laFractalRecords.get(r);
                    if (sr.mIx == f) {

                        Point2D[] aPoints = new Point2D[nPoints];

                        aPoints2dPerSide = Copy_PointsPerSide(aPoints2dPerSide0);

                        int pl = 0;
                        for (int i = 0; i < aPointsPerSide.length; i++) {
                            int m = aPoints2dPerSide[i].size();
                            for (int j = 0; j < m; j++) {
                                Point2D px = aPoints2dPerSide[i].get(j);
                                aPoints[pl] = px;
                                pl++;
                            }
                        }
                        aPoints = MyUtil.PointCopy(aPoints, pl);
                        nPoints = pl;

                        MyMatrix mmm = sr.mMatrix;
                        aPoints = mmm.postMul(aPoints);

                        aPoints = MyUtil.PointsMultiply(aPoints, nPoints, mCurZoom);
                        aPoints = MyUtil.PointsAdd(aPoints, nPoints, mCurOffset);

                        double[] xPoints = MyUtil.PointsGetX(aPoints, nPoints);
                        double[] yPoints = MyUtil.PointsGetY(aPoints, nPoints);

                        int color_index = sr.mId;
                        switch (mOutputType) {
                            case 0:
                                color_index = MyUtil.PosMod(color_index, mFillColors.length);
                                Paint paint = mFillColors[color_index];
                                mGcPt.setFill(paint);
                                my_fillPolygon(mGcPt, xPoints, yPoints, nPoints);
                                break;
                            case 2:
                            case 3:
                                {
                                    // This is non-zero only for frame 1 and the listed mNewMinor
                                    // values; otherwise no extra rotation is applied.
                                    int HackAngle = 0;

                                    if (f == 1) {
                                        switch (mNewMinor) {
                                            case 402:
                                            case 404:
                                            case 408:
                                            case 411:
                                            case 412:
                                            case 413:
                                            case 421:
                                            case 422:
                                            case 423:
                                            case 441:
                                            case 442:
                                            case 443:
                                                HackAngle = 2;
                                                break;
                                            case 452:
                                            case 453:
                                            case 454:
                                                HackAngle = 1;
                                                break;
                                            default:
                                                break;
                                        }
                                    }

                                    // Unlike the multigrid path, the fractal target point also
                                    // includes mOutputOffset before the settings offset is added.
                                    Point2D targetPoint = mOutputOffset.add(aPoints[0]);

                                    targetPoint = AddSettingsOffset(targetPoint);

                                    if (nofOrientations > 0) {

                                        if (mOutputType == 3) {
                                            color_index = MyUtil.PosMod(color_index, nofPatterns);

                                            if (bCacheFirst) {
                                                bCacheFirst = false;

                                                cacheAngle = mmm.GetAngle();

                                                MyMatrix mmm2 = mmm.RemoveTranslate();

                                                // The inverse is captured only once, at the first
                                                // cache build on or after frame 1. Every later frame
                                                // and level then reuses it, while frame 0 is built
                                                // with the matrix's initial value.
                                                if (bVeryFirst) {
                                                    bVeryFirst = false;
                                                    mVeryFirstMatrix = mmm2.Invert();
                                                }

                                                mmm2 = mmm2.preMul(mVeryFirstMatrix);

                                                // HackAngle 2 turns the cached images by −π/2 (−90°)
                                                // and HackAngle 1 turns them by −π (−180°).
                                                if (HackAngle != 0) {
                                                    mmm2 = mmm2.preMul(MyMatrix.Rotate(-3.141592653589793 / HackAngle));
                                                }

                                                cacheTesselImages = new TesselImage[nofPatterns];

                                                for (int t = 0; t < nofPatterns; t++) {
                                                    cacheTesselImages[t] = new TesselImage(mTsConfig);
                                                    cacheTesselImages[t].CreateTransformSubst(f, mCurZoom, mCurOffset, nofOrientations, mmm2, mTesselImage.mTesselPatterns[t * mTsConfig.mNoFrames + f]);
                                                }
                                            }

                                            double mmmAngle = mmm.GetAngle();
                                            double da = (mmmAngle - cacheAngle);
                                            // The angle difference is snapped to the nearest
                                            // cached orientation. With 12 orientations the step is
                                            // 2π/12 ≈ 0.524 rad, so a record turned 1.571 rad from
                                            // the cached one gives round(3.0) = 3 and uses image
                                            // 3. PosMod wraps negative or full-turn differences
                                            // back into 0..nofOrientations-1.
                                            int dax = (int) Math.round(da / cacheAngleDelta);
                                            dax = MyUtil.PosMod(dax, nofOrientations);

                                            MyImage mtp = cacheTesselImages[color_index].mTesselPatterns[dax];

                                            mTesselResult.MergeMasked(targetPoint.getX(), targetPoint.getY(), mtp.mImg, mtp.mReference.getX(), mtp.mReference.getY());

                                        } else {

                                            mTesselRepeat = f;

                                            if (bCacheFirst) {
                                                bCacheFirst = false;

                                                cacheAngle = mmm.GetAngle();

                                                MyMatrix mmm2 = mmm.RemoveTranslate();

                                                if (bVeryFirst) {
                                                    bVeryFirst = false;
                                                    mVeryFirstMatrix = mmm2.Invert();
                                                }

                                                mmm2 = mmm2.preMul(mVeryFirstMatrix);

                                                if (HackAngle != 0) {
                                                    mmm2 = mmm2.preMul(MyMatrix.Rotate(-3.141592653589793 / HackAngle));
                                                }

                                                cacheTesselImage.CreateTransformSubst(f, mCurZoom, mCurOffset,
                                                        nofOrientations, mmm2, mTesselImage.mTesselPatterns[mTesselRepeat]);
                                            }

                                            double mmmAngle = mmm.GetAngle();
                                            double da = (mmmAngle - cacheAngle);
                                            // The angle is snapped the same way as in the
                                            // colour-indexed branch, but against the single cached
                                            // image set.
                                            int dax = (int) Math.round(da / cacheAngleDelta);
                                            dax = MyUtil.PosMod(dax, nofOrientations);

                                            MyImage mtp = cacheTesselImage.mTesselPatterns[dax];

                                            mTesselResult.MergeMasked(targetPoint.getX(), targetPoint.getY(), mtp.mImg, mtp.mReference.getX(), mtp.mReference.getY());
                                        }

                                    } else {

                                        if (mOutputType == 3) {
                                            color_index = MyUtil.PosMod(color_index, nofPatterns);

                                            color_index = color_index * mTsConfig.mNoFrames + f;

                                            mTesselRepeat = color_index;

                                        } else {
                                            mTesselRepeat = f;
                                        }

                                        MyImage mtp = mTesselImage.mTesselPatterns[mTesselRepeat];

                                        MyMergeMaskedTransform(mtp, mmm, targetPoint);
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    private int mCountPols = 0;
    /**
     * Holds the polylines collected for SVG export. Intercept_prepare creates it and must run
     * before any Intercept_polygon call.
     */
    private Vector<Point2D[]> mvInterceptPoints = null;

    private void Intercept_prepare() {
        mCountPols = 0;
        mvInterceptPoints = new Vector<>();
    }

    /**
     * Splits a polygon into polylines at repeated vertices and hands each piece to Intercept_add.
     * It reads xPoints[0], so at least one vertex is needed unless mSvgType 1 or 2 returns first.
     */
    private void Intercept_polygon(double[] xPoints, double[] yPoints, int nPoints) {

        int npo = nPoints;

        int n_inside = 0;
        int n_outside = 0;
        for (int i = 0; i < nPoints; i++) {
            // Inside means 0 ≤ x < mOutputWidth and 0 ≤ y < mOutputHeight, so a point exactly at
            // the width or height counts as outside.
            if (xPoints[i] >= 0 && xPoints[i] < mOutputWidth) {
                if (yPoints[i] >= 0 && yPoints[i] < mOutputHeight) {
                    n_inside++;
                    continue;
                }
            }
            n_outside++;
        }

        switch (mSvgType) {
            case 1:
            case 2:
                if (n_inside == 0) {
                    return;
                }
                break;
            case 3:
                if (n_outside > 0) {
                    return;
                }
                break;
            default:
                break;
        }

        // This is offset by one in both axes so the first vertex never equals it and the first
        // piece never starts empty.
        Point2D previousPt = new Point2D(xPoints[0] + 1, yPoints[0] + 1);

        mCountPols++;
        Common.println(String.format("Intercept_polygon: %d", mCountPols));

        int kps = 0;
        // The buffer is sized for the whole polygon, since a single piece can hold every vertex.
        Point2D[] xyps = new Point2D[npo];

        for (int i = 0; i < nPoints; i++) {
            Point2D currentPt = new Point2D(xPoints[i], yPoints[i]);

            // A vertex repeated immediately marks a break: the points so far become one polyline
            // and the repeated vertex starts the next. A, B, B, C gives [A, B] and [B, C].
            if (MyUtil.PointEquals(currentPt, previousPt)) {
                Point2D[] xy = MyUtil.PointCopy(xyps, kps);
                Intercept_add(xy);
                kps = 0;
            }

            xyps[kps++] = currentPt;
            previousPt = currentPt;

            Common.println(String.format("%12.5f %12.5f", xPoints[i], yPoints[i]));
        }

        Point2D[] xy = MyUtil.PointCopy(xyps, kps);
        Intercept_add(xy);
    }

    private void Intercept_add(Point2D[] xy) {
        // Type 2 keeps a piece only if its first or last point is inside the output area. Pieces
        // from Intercept_polygon always hold at least one point, so lxy is never negative.
        if (mSvgType == 2) {
            int lxy = xy.length - 1;

            if ((xy[0].getX() >= 0 && xy[0].getX() < mOutputWidth
                    && xy[0].getY() >= 0 && xy[0].getY() < mOutputHeight)
                    || (xy[lxy].getX() >= 0 && xy[lxy].getX() < mOutputWidth
                    && xy[lxy].getY() >= 0 && xy[lxy].getY() < mOutputHeight)) {
                mvInterceptPoints.add(xy);
            }

        } else {
            mvInterceptPoints.add(xy);
        }
    }

    /**
     * Only endpoints are compared, in either direction. Interior points are ignored, so two pieces
     * with equal ends count as the same even if their paths differ.
     */
    private boolean Intercept_same(Point2D[] xyps1, Point2D[] xyps2) {
        Point2D pt1b = xyps1[0];
        Point2D pt2b = xyps2[0];
        Point2D pt1e = xyps1[xyps1.length - 1];
        Point2D pt2e = xyps2[xyps2.length - 1];

        if (MyUtil.PointEquals(pt1b, pt2b) && MyUtil.PointEquals(pt1e, pt2e)) {
            return true;
        }
        if (MyUtil.PointEquals(pt1b, pt2e) && MyUtil.PointEquals(pt1e, pt2b)) {
            return true;
        }
        return false;
    }

    /**
     * Drops entries whose endpoints match an earlier kept entry. It compares every pair, so the
     * cost grows with the square of the entry count.
     */
    private void Intercept_undouble() {
        int vs = mvInterceptPoints.size();
        Common.println(String.format("Intercept_undouble before: %d", vs));

        boolean bvs[] = new boolean[vs];
        for (int i = 0; i < vs; i++) {
            bvs[i] = true;
        }

        for (int i = 0; i < vs; i++) {
            Point2D[] xyps1 = mvInterceptPoints.get(i);

            if (bvs[i]) {
                for (int j = i + 1; j < vs; j++) {
                    Point2D[] xyps2 = mvInterceptPoints.get(j);

                    // Each kept entry removes at most its first later match, so of three equal
                    // entries two remain.
                    if (Intercept_same(xyps1, xyps2)) {
                        bvs[j] = false;

                        break;
                    }
                }
            }
        }

        Vector<Point2D[]> mvInterceptPoints2 = new Vector<>();
        for (int i = 0; i < vs; i++) {
            if (bvs[i]) {
                mvInterceptPoints2.add(mvInterceptPoints.get(i));
            }
        }
        // Surviving entries keep their original order.
        mvInterceptPoints = mvInterceptPoints2;

        Common.println(String.format("Intercept_undouble after: %d", mvInterceptPoints.size()));
    }

    /**
     * Writes one SVG polyline per collected entry to mSvgDos, which must be open, with coordinates
     * formatted by Double2String.
     */
    private void Intercept_export() {
        int vs = mvInterceptPoints.size();

        for (int i = 0; i < vs; i++) {
            String s = String.format("<polyline fill=\"none\" stroke=\"#000000\" stroke-width=\"1\" points = \"\n");
            mSvgDos.print(s);

            Point2D[] xyps = mvInterceptPoints.get(i);

            SvgAddPointInit();

            for (int j = 0; j < xyps.length; j++) {
                Point2D pt = xyps[j];

                mSvgDos.print(String.format("%s,%s", MyUtil.Double2String(pt.getX()),
                        MyUtil.Double2String(pt.getY())));

                // Five points per line
                if (++mSvgPointCount >= 5) {
                    SvgAddPointInit();
                    mSvgDos.print("\n");
                } else {
                    mSvgDos.print(" ");
                }
            }

            // This ends a partly filled line so the closing quote starts on a new line.
            if (mSvgPointCount > 0) {
                mSvgDos.print("\n");
            }

            s = "\"\n";
            mSvgDos.print(s);
            s = "/>\n";
            mSvgDos.print(s);
        }
    }

}
