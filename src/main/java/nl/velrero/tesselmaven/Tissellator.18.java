package nl.velrero.tesselmaven;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javafx.application.Application;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Point2D;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.Image;
import javafx.scene.paint.Paint;

import javax.imageio.ImageIO;
import nl.velrero.gen.MyMatrix;
import nl.velrero.subst.SubstRecord;

public class Tissellator extends Application {

    private int fitWidth = 960;                     // Sizes of image on screen
    private int fitHeight = 640;
    private Point2D mCurOffset = new Point2D(0, 0); // Offset of view on image overall
    private double mCurZoom = 1.0;                  // Zoom of image

    private Point2D mOutputOffset = new Point2D(0, 0);  // Offset of image when (re)generating image
    private int mOutputWidth = 2000;                // Size of image when (re)generating image
    private int mOutputHeight = 1500;

    private int mFillState = 2;
    private GraphicsContext mGcPt;
    private boolean mbShowPoints = true;
    private int mSubstNofIterations = 3;
    private int mSvgState = 0;

    private TsConfig mTsConfig;
    private int mOutputType = 0;
    private TesselImage mTesselImage = null;
    private int mTesselRepeat = 0;
    private MyImage mTesselResult = null;

    /**
     * Draws every substitution record either as a filled polygon on the points canvas (type 0) or
     * as pattern images merged into mTesselResult (types 2 and 3).
     */
    private void DrawSubst(GraphicsContext gcPt, List<MyPointX>[] aPointsPerSideWEG) {
        // Determine range
        boolean bComputeRange = true;
        double mgRange = 0;
        Point2D totalRangeOffset = mCurOffset;

        int notIsInMultiGridRange = 0;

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
                break;
        }
        // For file output, and for type 0 with mSvgState 2, the range test uses the output image
        // size. Its offset then also includes the output offset and the settings offset.
        if (bAdapt) {
            mglWidth = mOutputWidth;
            mglHeight = mOutputHeight;
            totalRangeOffset = mOutputOffset.add(totalRangeOffset);
            totalRangeOffset = AddSettingsOffset(totalRangeOffset);
        }

        // Let Subst generate SubstRecords
        mTsConfig.mSubst.Steps(mSubstNofIterations, fitWidth, fitHeight);

        // Get inverse substitution matrix to get into SubstRecord coordinates
        MyMatrix mcm = mTsConfig.mSubst.GetMiddleTileMatrix();
        MyMatrix subst_inv = mcm.Invert();
        Common.println(String.format("subst_inv: %s", subst_inv.toString()));

        // Substitution steps have already run, so the records exist even when nothing is filled.
        if (mFillState == 0) {
            return;
        }
        int nofPatterns = mTsConfig.mNom;

        mTesselRepeat = 0;
        for (int f = 0; f < mTsConfig.mNoFrames; f++) {
            List<MyPointX>[] aPointsPerSide = null;
            aPointsPerSide = mTsConfig.maFrames[f].mPointsPerSide;

            List<Point2D>[] aPoints2dPerSide0 = null;
            List<Point2D>[] aPoints2dPerSide = null;
            int nPoints = 0;
            for (int i = 0; i < aPointsPerSide.length; i++) {
                nPoints += aPointsPerSide[i].size();
            }
            // Keep untransformed points from current frame
            aPoints2dPerSide0 = Copy_PointsPerSideX(aPointsPerSide);

            int r0 = 0;
            int nor = mTsConfig.mSubst.maRecords.size();
            if (mFillState == 1) { // one frame only
                r0 = mTsConfig.mSubst.GetMiddleTile(f);
                // If the frame has no middle tile, r0 is -1 and nor becomes 0. Resetting r0 to 0
                // afterwards leaves the loop empty, so nothing is drawn for this frame.
                nor = r0 + 1;
                if (r0 < 0) {
                    r0 = 0;
                    Common.println(String.format("No frame[%d]", f));
                }
            }

            int nofOrientations = mTsConfig.mSubst.GetNofOrientations();
            boolean bCacheFirst = true;
            double cacheAngle = 0;
            double cacheAngleDelta = 0;
            TesselImage cacheTesselImage = new TesselImage(mTsConfig);
            TesselImage[] cacheTesselImages = null;
            if (nofOrientations > 0) {
                cacheAngleDelta = (2 * Math.PI) / nofOrientations;
            }

            for (int r = r0; r < nor; r++) {
                SubstRecord sr = mTsConfig.mSubst.maRecords.get(r);
                // Normally a record is drawn only with its own frame's outline. When mMinor is 14,
                // every record is drawn with every frame.
                if (sr.mIx == f || mTsConfig.mMinor == 14) {
                    {
                        Point2D[] aPoints = new Point2D[nPoints];
                        // Each record starts from a fresh copy of the frame's untransformed
                        // points.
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

                        // Transform for MultiGrid
                        MyMatrix mmm = sr.mMatrix.preMul(subst_inv);
                        aPoints = mmm.postMul(aPoints);

                        // The range is computed once per call, not once per frame. It is the
                        // larger of the x and y extents, times twice the zoom. Extents of 3 and 2
                        // at zoom 10 give 60.
                        if (bComputeRange) {
                            bComputeRange = false;
                            double[] mgRanges = GetPointRanges();

                            // Determine maximum range of different patterns
                            double xrange = mgRanges[1] - mgRanges[0];
                            double yrange = mgRanges[3] - mgRanges[2];
                            mgRange = Math.max(xrange, yrange);
                            mgRange *= mCurZoom * 2;
                            Common.println(String.format("mgRange[%d] : %7.3f", f, mgRange));
                        }

                        // Only the first transformed point is tested. Records outside the range
                        // are counted but not drawn.
                        if (!IsInSubstRange(aPoints[0], mgRange, mCurZoom, totalRangeOffset, mglWidth, mglHeight)) {
                            notIsInMultiGridRange++;
                        } else {
                            // Scale first, then shift. Only the view offset is added here, not the
                            // output offset.
                            aPoints = MyUtil.PointsMultiply(aPoints, nPoints, mCurZoom);
                            aPoints = MyUtil.PointsAdd(aPoints, nPoints, mCurOffset);

                            double[] xPoints = MyUtil.PointsGetX(aPoints, nPoints);
                            double[] yPoints = MyUtil.PointsGetY(aPoints, nPoints);

                            {
                                int color_index = sr.mId;
                                switch (mOutputType) {
                                    case 0: {
                                        // PosMod keeps the index inside the palette, even for
                                        // negative or large ids.
                                        color_index = MyUtil.PosMod(color_index, mFillColors.length);
                                        Paint paint = mFillColors[color_index];
                                        mGcPt.setFill(paint);
                                        my_fillPolygon(mGcPt, xPoints, yPoints, nPoints);
                                        break;
                                    }
                                    case 2:
                                    case 3: {
                                        // Without a middle tile for this frame there is no
                                        // reference matrix, so no image is merged.
                                        int fix = mTsConfig.mSubst.GetMiddleTile(f);
                                        if (fix < 0) {
                                            break;
                                        }
                                        // Position in the output image is the output offset, plus
                                        // the screen point, plus the settings offset.
                                        Point2D targetPoint = mOutputOffset.add(aPoints[0]);
                                        targetPoint = AddSettingsOffset(targetPoint);

                                        MyMatrix mm = mTsConfig.mSubst.maRecords.get(fix).mMatrix;

                                        // The record matrix is taken relative to the frame's
                                        // middle tile, not the overall middle-tile matrix used for
                                        // the range.
                                        mm = mm.Invert();
                                        mmm = sr.mMatrix.preMul(mm);

                                        if (nofOrientations > 0) {

                                            if (mOutputType == 3) {
                                                color_index = MyUtil.PosMod(color_index, nofPatterns);

                                                // The first record drawn in this frame fixes the
                                                // reference angle, and the rotated pattern images
                                                // are built once from it. Later records only pick
                                                // the cached image whose rotation is closest to
                                                // their own.
                                                if (bCacheFirst) {
                                                    bCacheFirst = false;
                                                    cacheAngle = mmm.GetAngle();

                                                    MyMatrix mmm2 = MyMatrix.Rotate(cacheAngle);
                                                    cacheTesselImages = new TesselImage[nofPatterns];
                                                    for (int t = 0; t < nofPatterns; t++) {
                                                        cacheTesselImages[t] = new TesselImage(mTsConfig);
                                                        cacheTesselImages[t].CreateTransformSubst(f, mCurZoom, mCurOffset, nofOrientations, mmm2,
                                                                mTesselImage.mTesselPatterns[t * mTsConfig.mNoFrames + f]);
                                                    }
                                                }

                                                double mmmAngle = mmm.GetAngle();
                                                double da = mmmAngle - cacheAngle;
                                                // Snap the angle difference to the nearest whole
                                                // orientation step and wrap it into
                                                // 0..nofOrientations-1. With 6 orientations the step
                                                // is about 1.047 rad, so da = 2.1 gives 2 and da =
                                                // -1.05 gives -1, which wraps to 5.
                                                int dax = (int) Math.round(da / cacheAngleDelta);
                                                dax = MyUtil.PosMod(dax, nofOrientations);
                                                MyImage mtp = cacheTesselImages[color_index].mTesselPatterns[dax];
                                                mTesselResult.MergeMasked(targetPoint.getX(), targetPoint.getY(),
                                                        mtp.mImg, mtp.mReference.getX(), mtp.mReference.getY());
                                            } else {
                                                mTesselRepeat = f;
                                                if (bCacheFirst) {
                                                    bCacheFirst = false;
                                                    cacheAngle = mmm.GetAngle();

                                                    MyMatrix mmm2 = MyMatrix.Rotate(cacheAngle);
                                                    cacheTesselImage.CreateTransformSubst(f, mCurZoom, mCurOffset, nofOrientations, mmm2,
                                                            mTesselImage.mTesselPatterns[mTesselRepeat]);
                                                }
                                                double mmmAngle = mmm.GetAngle();
                                                double da = mmmAngle - cacheAngle;
                                                int dax = (int) Math.round(da / cacheAngleDelta);
                                                dax = MyUtil.PosMod(dax, nofOrientations);
                                                MyImage mtp = cacheTesselImage.mTesselPatterns[dax];
                                                mTesselResult.MergeMasked(targetPoint.getX(), targetPoint.getY(), mtp.mImg,
                                                        mtp.mReference.getX(), mtp.mReference.getY());
                                            }
                                        } else {
                                            // Without fixed orientations, each record transforms
                                            // its pattern image with the full matrix.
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
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Reports how many records fell outside the visible or output range.
        Common.println(String.format("Total ! IsInMultiGridRange: %d / %d ", notIsInMultiGridRange, mTsConfig.mSubst.maRecords.size()));

    }

    // Get range of points inside config
    private boolean mbRangesOutlineOk = true;
    /**
     * Start value for min/max searches. If no points are found, the result keeps xmin = 1e9 and
     * xmax = -1e9, so the computed range is negative.
     */
    static final double HUGE = 1e9;

    /**
     * Returns {xmin, xmax, ymin, ymax} of the outline points, in the coordinates that fit mMajor.
     */
    private double[] GetPointRanges() {
        List<MyPointX>[] lPoints = mTsConfig.MakePointsLists();

        double xmin = HUGE;
        double xmax = -HUGE;
        double ymin = HUGE;
        double ymax = -HUGE;

        mbRangesOutlineOk = true;
        switch (mTsConfig.mMajor) {
            case 13: {
                // Inverse substitution matrix
                MyMatrix mcm = mTsConfig.mSubst.GetMiddleTileMatrix();
                MyMatrix subst_inv = mcm.Invert();

                // si indexes the flat list of sides across all frames. It must also advance for
                // skipped frames, or later frames would read the wrong sides.
                int si = 0;
                for (int f = 0; f < mTsConfig.mNoFrames; f++) {
                    int nSides = mTsConfig.mSubst.maFrames[f].maSides.length;
                    // Find substitution matrix (center tile) for frame to determine ranges
                    int fix = mTsConfig.mSubst.GetMiddleTile(f);
                    if (fix < 0) {
                        si += nSides;
                        // Marks that at least one frame had no middle tile and was left out of the
                        // ranges.
                        mbRangesOutlineOk = false;
                        continue;
                    }
                    MyMatrix mm = mTsConfig.mSubst.maRecords.get(fix).mMatrix;

                    // Transform for MultiGrid
                    mm = mm.preMul(subst_inv);
                    for (int i = 0; i < nSides; i++) {
                        int n = lPoints[si].size();
                        for (int j = 0; j < n; j++) {
                            Point2D p = lPoints[si].get(j).p;
                            p = mm.postMul(p);
                            xmin = Math.min(xmin, p.getX());
                            xmax = Math.max(xmax, p.getX());
                            ymin = Math.min(ymin, p.getY());
                            ymax = Math.max(ymax, p.getY());
                        }
                        si++;
                    }
                }
                break;
            }
            // Frames are placed with the tessellation's own frame matrices.
            case 14: {
                for (int f = 0; f < mTsConfig.mNoFrames; f++) {
                    MyMatrix mm = mTsConfig.mTessellation.GetFrameMatrix(f);
                    List<MyPointX>[] aPointsPerSide = mTsConfig.maFrames[f].mPointsPerSide;
                    for (int i = 0; i < mTsConfig.maFrames[f].mNoSides; i++) {
                        int n = aPointsPerSide[i].size();
                        for (int j = 0; j < n; j++) {
                            MyPointX px = aPointsPerSide[i].get(j);
                            Point2D p = mm.postMul(px.p);
                            xmin = Math.min(xmin, p.getX());
                            xmax = Math.max(xmax, p.getX());
                            ymin = Math.min(ymin, p.getY());
                            ymax = Math.max(ymax, p.getY());
                        }
                    }
                }
                break;
            }
            // Raw points of the first mNos lists, without any transformation.
            default: {
                for (int i = 0; i < mTsConfig.mNos; i++) {
                    int n = lPoints[i].size();
                    for (int j = 0; j < n; j++) {
                        Point2D p = lPoints[i].get(j).p;
                        xmin = Math.min(xmin, p.getX());
                        xmax = Math.max(xmax, p.getX());
                        ymin = Math.min(ymin, p.getY());
                        ymax = Math.max(ymax, p.getY());
                    }
                }
                break;
            }
        }
        return new double[]{xmin, xmax, ymin, ymax};
    }

    private void RedrawPoints() {
        mGcPt.clearRect(0, 0, fitWidth - 1, fitHeight - 1);
        mGcPt.setLineWidth(3);
        // The points layer is cleared even when points are hidden, so stale points disappear.
        if (mbShowPoints) {
            if (mTsConfig != null) {
                ProcessPoints();
            }
        }
    }

    // Save image as png
    private void QuickSave(Image rim, File file) {
        // A write failure is only logged; the caller is not told.
        try {
            // Write the image to a file
            ImageIO.write(SwingFXUtils.fromFXImage(rim, null), "png", file);
        } catch (IOException ex) {
            Common.println(ex.getMessage());
        }
    }

    /**
     * This overload leaves writing entirely to MyUtil.QuickSave.
     */
    private void QuickSave(Image rim, String fileName) {
        MyUtil.QuickSave(rim, fileName);
    }
}
