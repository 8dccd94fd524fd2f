/*
 * Builds a square-limit style fractal from one four-cornered prototile and then lists its tiles
 * for drawing. Construct fills the inherited corner, prototile, kid-set, side and point arrays,
 * and must run before MakeList, which reads maKidSets and mScale. MakeList seeds a queue with four
 * copies of the tile, each turned a further quarter turn. It then drains the queue, writing each
 * entry as a FractalRecord at its level. For each entry it queues either two scaled sub-tiles or,
 * at the outer edge, two border tiles with factor 1.
 */
package nl.velrero.fractal;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Point2D;

import nl.velrero.gen.MyMatrix;
import nl.velrero.subst.Kid;
import nl.velrero.subst.KidSet;
import nl.velrero.subst.MyAffine;
import nl.velrero.subst.Prototile;
import nl.velrero.subst.TsSideSubst;
import nl.velrero.tesselmaven.MyPointX;
import nl.velrero.tesselmaven.TsFrame;

public class SquareLimit1 extends Fractal {
    /**
     * Number of corners, sides and frames of the single prototile; the count getters at the end
     * return it as well.
     */
    private int nf0 = 4;

    // ctor
    public SquareLimit1(int nIters, double aCenterX, double aCenterY) {
        super(1, nIters, aCenterX, aCenterY);
    }

    public void Construct() {
        mScale = 200;
        // Factor sqrt(0.5) ≈ 0.7071 shrinks each sub-tile; kids 0 and 1 pair it with turns of -45°
        // and +45°.
        double dReplication = Math.sqrt(0.5);
        int noc = GetNoc();
        maCorners = new Point2D[noc];
        // With mScale 200 the corners are (0,0), (-200,-200), (0,-200) and (200,-200); corner 2
        // anchors every kid transform below.
        maCorners[0] = new Point2D(0, 0);
        maCorners[1] = new Point2D(-mScale, -mScale);
        maCorners[2] = new Point2D(0, -mScale);
        maCorners[3] = new Point2D(mScale, -mScale);
        Prototile p = maPrototiles[0] = new Prototile(0, 4, nf0);
        for (int c = 0; c < nf0; ++c) {
            p.maCorners[c] = maCorners[c];
        }
        // Six kids at fixed offsets that MakeList relies on: 0 and 1 for normal subdivision, 2 and
        // 3 for the left border, 4 and 5 for the right border.
        maKidSets[0] = new KidSet(6);
        KidSet k = maKidSets[0];

        MyAffine affine0 = new MyAffine(dReplication, Math.toRadians(-45), p.maCorners[2]);
        MyAffine affine1 = new MyAffine(dReplication, Math.toRadians(45), p.maCorners[2]);
        k.maKids[0] = new Kid(0, 0, affine0);  // prototiles[0] with matrix0
        k.maKids[1] = new Kid(0, 1, affine1);  // prototiles[0] with matrix1

        // Corner 2 doubled gives (0,-400); the left border kids keep factor 1 and only turn, by
        // 180° and 90°.
        Point2D leftAnchor = p.maCorners[2].multiply(2);
        MyAffine affineL0 = new MyAffine(1, Math.toRadians(180), leftAnchor);
        MyAffine affineL1 = new MyAffine(1, Math.toRadians(90), leftAnchor);
        k.maKids[2] = new Kid(0, 0, affineL0);
        k.maKids[3] = new Kid(0, 1, affineL1);

        // Same anchor (0,-400) as the left pair; the right pair differs only by turning -90°
        // instead of 90°.
        Point2D RightAnchor = p.maCorners[2].multiply(2);
        MyAffine affineR0 = new MyAffine(1, Math.toRadians(180), RightAnchor);
        MyAffine affineR1 = new MyAffine(1, Math.toRadians(-90), RightAnchor);
        k.maKids[4] = new Kid(0, 0, affineR0);
        k.maKids[5] = new Kid(0, 1, affineR1);

        // One frame per prototile; the four side records built next are all assigned to that
        // frame.
        mNoFrames = nofPrototiles;
        maFrames = new TsFrame[mNoFrames];
        maSides = new TsSideSubst[noc];
        maSides[0] = new TsSideSubst(0, 0, 1, 1, 1, 0, 0);
        maSides[1] = new TsSideSubst(1, 1, 2, 7, 0, 0, 0);
        maSides[2] = new TsSideSubst(2, 2, 3, 4, 0, 0, 0);
        maSides[3] = new TsSideSubst(3, 3, 0, 7, 0, 0, 0);

        maFrames[0] = new TsFrame(nf0);
        maFrames[0].maSides = maSides;

        // represent the first two frame corners by MyPointX points
        maPoints = new List[GetNop()];
        maPoints[0] = new ArrayList<>();
        maPoints[0].add(new MyPointX(1, p.maCorners[0]));
        maPoints[0].add(new MyPointX(1, p.maCorners[1]));
        Prepare();
    }

    /**
     * curZoom and threshold set how deep subdivision goes: a kid is kept only while mScale *
     * radius * curZoom is above threshold.
     */
    public void MakeList(double curZoom, int width, int height, double threshold) {
        Init();
        int[] newIds = GetCcsInit();

        FractalEntry fe1 = new FractalEntry(0, 0, newIds[0], new MyMatrix()); // initial tiling matrix
        fe1.mbLeftBorder = true;
        fe1.mbRightBorder = true;
        // Negative parent indices -1 to -4 mark the four roots and tell them apart, since real
        // record indices start at 0.
        fe1.pa_rix = -1;
        maFractalEntrys.add(fe1);

        MyMatrix m2 = MyMatrix.Rotate(Math.PI / 2);
        FractalEntry fe2 = new FractalEntry(0, 0, newIds[1], m2); // initial tiling matrix
        fe2.mbLeftBorder = true;
        fe2.mbRightBorder = true;
        fe2.pa_rix = -2;
        maFractalEntrys.add(fe2);

        MyMatrix m3 = MyMatrix.Rotate(Math.PI);
        FractalEntry fe3 = new FractalEntry(0, 0, newIds[2], m3); // initial tiling matrix
        fe3.mbLeftBorder = true;
        fe3.mbRightBorder = true;
        fe3.pa_rix = -3;
        maFractalEntrys.add(fe3);

        MyMatrix m4 = MyMatrix.Rotate(3 * Math.PI / 2);
        FractalEntry fe4 = new FractalEntry(0, 0, newIds[3], m4); // initial tiling matrix
        fe4.mbLeftBorder = true;
        fe4.mbRightBorder = true;
        fe4.pa_rix = -4;
        maFractalEntrys.add(fe4);

        // At most 300000 entries are processed. Entries are taken from the head of the list, so
        // tiles are handled in the order they were queued (breadth-first).
        for (int i = 0; i < 300000 && maFractalEntrys.size() != 0; ++i) {

            FractalEntry fa = maFractalEntrys.remove(0);

            // Adding record
            FractalRecord fr = new FractalRecord(fa.mIx, fa.mId, fa.mMatrix);
            int my_rix = maaFractalRecords[fa.mLevel].size(); // continuous index for each level
            fr.my_rix = my_rix;  // new record index
            fr.pa_rix = fa.pa_rix;  // parent index
            maaFractalRecords[fa.mLevel].add(fr);

            // mfLeft counts first-child steps minus second-child steps from the root. For example,
            // root 0, its first child 1 and that child's first child 2 reach this branch; -2 is
            // the mirror case.
            if (fa.mfLeft == 2) {
                // at the left border, continue with the border kids instead of subdividing
                if (fa.mbLeftBorder) {

                    // try first child
                    KidSet mKidSetLeftBorder = maKidSets[0];
                    int j = 0;
                    Kid kid1 = mKidSetLeftBorder.maKids[j + 2];
                    MyMatrix mm1 = kid1.mAffine.mMatrix.preMul(fa.mMatrix);
                    int kid_ix1 = fa.mIx;
                    int kidid1 = GetCcsNeighbour(fa, kid_ix1, j);
                    // Border kids stay at the parent's level and keep its mIx. Their ids come from
                    // GetCcsNeighbour instead of GetCcs, and no zoom threshold is checked here.
                    FractalEntry fek1 = new FractalEntry(fa.mLevel, kid_ix1, kidid1, mm1, fa.mId);
                    fek1.mfLeft = 2;
                    fek1.pa_rix = my_rix;  // parent index
                    maFractalEntrys.add(fek1);
                    // try second child
                    j = 1;
                    Kid kid2 = mKidSetLeftBorder.maKids[j + 2];
                    MyMatrix mm2 = kid2.mAffine.mMatrix.preMul(fa.mMatrix);
                    int kid_ix2 = fa.mIx;
                    int kidid2 = GetCcsNeighbour(fa, kid_ix2, j);
                    FractalEntry fek2 = new FractalEntry(fa.mLevel, kid_ix2, kidid2, mm2, fa.mId);
                    // Only the second border kid carries mbLeftBorder forward; the first is marked
                    // by mfLeft = 2 instead.
                    fek2.mbLeftBorder = true;
                    fek2.pa_rix = my_rix;  // parent index
                    maFractalEntrys.add(fek2);
                }
            } else if (fa.mfLeft == -2) {
                // at the right border, continue with the border kids instead of subdividing
                if (fa.mbRightBorder) {

                    // try first child
                    KidSet mKidSetRightBorder = maKidSets[0];
                    int j = 0;
                    Kid kid3 = mKidSetRightBorder.maKids[j + 4];
                    MyMatrix mm3 = kid3.mAffine.mMatrix.preMul(fa.mMatrix);
                    int kid_ix3 = fa.mIx;
                    int kidid3 = GetCcsNeighbour(fa, kid_ix3, j);
                    FractalEntry fek3 = new FractalEntry(fa.mLevel, kid_ix3, kidid3, mm3, fa.mId);
                    fek3.mfLeft = -2;
                    fek3.pa_rix = my_rix;  // parent index
                    maFractalEntrys.add(fek3);
                    // try second child
                    j = 1;
                    Kid kid4 = mKidSetRightBorder.maKids[j + 4];
                    MyMatrix mm4 = kid4.mAffine.mMatrix.preMul(fa.mMatrix);
                    int kid_ix4 = fa.mIx;
                    int kidid4 = GetCcsNeighbour(fa, kid_ix4, j);
                    FractalEntry fek4 = new FractalEntry(fa.mLevel, kid_ix4, kidid4, mm4, fa.mId);
                    // Mirror of the left side: the second kid carries mbRightBorder, the first
                    // keeps mfLeft = -2.
                    fek4.mbRightBorder = true;
                    fek4.pa_rix = my_rix;  // parent index
                    maFractalEntrys.add(fek4);
                }
            } else {
                // try first child
                KidSet ks = maKidSets[fa.mIx];
                int j = 0;
                Kid kid = ks.maKids[j];
                MyMatrix mm = kid.mAffine.mMatrix.preMul(fa.mMatrix);
                int kid_ix = fa.mIx;


                // Example: a kid radius of 0.5 at zoom 1 gives ds = 200 * 0.5 * 1 = 100. With
                // threshold 100 the test is false, so the kid and its whole subtree are dropped.
                double ds = mScale * mm.GetRadius() * curZoom;
                if (ds > threshold) {

                    int kidid = GetCcs(fa, kid_ix, j);
                    FractalEntry fek = new FractalEntry(fa.mLevel + 1, kid_ix, kidid, mm, fa.mId);
                    // The first kid inherits only the left-border flag and raises mfLeft by one;
                    // the second kid below inherits only the right-border flag and lowers it.
                    fek.mfLeft = fa.mfLeft + 1;
                    fek.mbLeftBorder = fa.mbLeftBorder;
                    fek.pa_rix = my_rix;  // parent index
                    maFractalEntrys.add(fek);
                }

                // second sub-tile
                j = 1;
                kid = ks.maKids[j];
                mm = kid.mAffine.mMatrix.preMul(fa.mMatrix);
                ds = mScale * mm.GetRadius() * curZoom;

                if (ds > threshold) {

                    int kidid = GetCcs(fa, kid_ix, j);
                    FractalEntry fek = new FractalEntry(fa.mLevel + 1, kid_ix, kidid, mm, fa.mId);
                    fek.mfLeft = fa.mfLeft - 1;
                    fek.mbRightBorder = fa.mbRightBorder;
                    fek.pa_rix = my_rix;  // parent index
                    maFractalEntrys.add(fek);
                }
            }
        }
    }

    /**
     * Counts read by the base class. Corners, sides and frames all equal nf0. GetNop gives one
     * point list, which sizes maPoints in Construct. The four orientations match the four
     * quarter-turn seeds in MakeList.
     */
    public int GetNof() {return nf0;}
    public int GetNoc() {return nf0;}
    public int GetNos() {return nf0;}
    public int GetNop() {return 1;}
    public int GetNom() {return 4;}
    public int GetNofOrientations() {return 4;}
}
