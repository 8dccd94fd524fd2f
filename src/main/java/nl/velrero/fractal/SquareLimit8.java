/*
 * Builds and walks a two-prototile substitution. The corners of each prototile trace a right
 * isosceles triangle, with an extra corner at the middle of its long side, and each tile splits
 * into two children scaled by sqrt(0.5) and turned by ±45 degrees; mMinor picks one of five
 * side-matching variants. Construct runs first: it lays out the shared corners, kid sets,
 * per-variant sides, frames and point lists, then calls Prepare. MakeList seeds four copies of the
 * start tile turned by 0, 90, 180 and 270 degrees and expands them breadth-first through a FIFO
 * queue, recording each tile by level with its own index and its parent's. A second pass refines
 * the level-1 tiles with kid set 1's extra kids at a tenth of the threshold, and the two top
 * levels are then removed.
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

public class SquareLimit8 extends Fractal {

    /**
     * Corners and sides per prototile: prototile 0 owns corner and side indices 0..3 and prototile
     * 1 owns 4..7, which is why the sum nf0 + nf1 sizes the shared arrays.
     */
    private int nf0 = 4;
    private int nf1 = 4;

    /**
     * minor selects the side table in Construct and the kid prototile indices in MakeList; values
     * other than 408, 439, 441, 442 and 443 leave every maSides slot unfilled.
     */
    public SquareLimit8(int nIters, double aCenterX, double aCenterY, int minor) {
        super(2, nIters, aCenterX, aCenterY);
        this.mMinor = minor;
    }

    @Override
    public void Construct() {
        this.mScale = 200;
        // Child scale: with mScale 200 the long side from (-200,-200) to (200,-200) is 400 and
        // each short side is 200*sqrt(2) ≈ 282.8, so 400 * sqrt(0.5) ≈ 282.8 fits a child's long
        // side onto a parent's short side.
        double dReplication = Math.sqrt(0.5);
        int noc = this.GetNoc();
        this.maCorners = new Point2D[noc];
        // Corners 0-3 and 4-7 are the same four points, so both prototiles share one shape; the
        // array stays 8 long because sides and frames index into it per prototile.
        this.maCorners[0] = new Point2D(0, 0);
        this.maCorners[1] = new Point2D(-mScale, -mScale); // upper left
        this.maCorners[2] = new Point2D(0, -mScale);
        this.maCorners[3] = new Point2D(mScale, -mScale); // upper right
        this.maCorners[4] = new Point2D(0, 0);
        this.maCorners[5] = new Point2D(-mScale, -mScale); // upper left
        this.maCorners[6] = new Point2D(0, -mScale);
        this.maCorners[7] = new Point2D(mScale, -mScale); // upper right

        this.maPrototiles = new Prototile[this.nofPrototiles];
        int nfp = 0;
        Prototile p = this.maPrototiles[0] = new Prototile(0, 4, nf0);
        for (int c = 0; c < this.nf0; c++) {
            this.maPrototiles[0].maCorners[c] = this.maCorners[c];
        }
        nfp += this.nf0;
        // p is reassigned here, so the extra kids built below take corner 2 of prototile 1, which
        // is the same point (0, -200) as prototile 0's corner 2.
        p = this.maPrototiles[1] = new Prototile(0, 4, nf1);
        for (int c = 0; c < this.nf1; c++) {
            this.maPrototiles[1].maCorners[c] = this.maCorners[nfp + c];
        }
        // 0
        this.maKidSets[0] = new KidSet(2);
        KidSet k = this.maKidSets[0];
        // Kid set 0 serves tiles of prototile 0, since MakeList picks maKidSets[fa.mIx]: two kids,
        // each scaled by sqrt(0.5) and turned by -45 or +45 degrees, with corner 2 (0, -200) as
        // the affine's point.
        MyAffine affine0 = new MyAffine(dReplication, Math.toRadians(-45), maPrototiles[0].maCorners[2]);
        MyAffine affine1 = new MyAffine(dReplication, Math.toRadians(45), maPrototiles[0].maCorners[2]);
        k.maKids[0] = new Kid(1, 0, affine0);
        k.maKids[1] = new Kid(1, 1, affine1);

        // Kid set 1 holds four kids: kids 0 and 1 mirror kid set 0 and are used by both expansion
        // loops, while kids 2 and 3, turned by 135 and 225 degrees, are read only when MakeList
        // starts its second pass from a level-1 tile.
        this.maKidSets[1] = new KidSet(4);
        k = this.maKidSets[1];
        affine0 = new MyAffine(dReplication, Math.toRadians(-45), maPrototiles[1].maCorners[2]);
        affine1 = new MyAffine(dReplication, Math.toRadians(45), maPrototiles[1].maCorners[2]);
        k.maKids[0] = new Kid(0, 0, affine0);
        k.maKids[1] = new Kid(0, 1, affine1);
        MyAffine affineD0 = new MyAffine(dReplication, Math.toRadians(135), p.maCorners[2]);
        MyAffine affineD1 = new MyAffine(dReplication, Math.toRadians(225), p.maCorners[2]);
        k.maKids[2] = new Kid(0, 0, affineD0);
        k.maKids[3] = new Kid(0, 1, affineD1);

        // One frame per prototile; frame 0 later takes sides 0-3 and frame 1 takes sides 4-7.
        this.mNoFrames = this.nofPrototiles;
        this.maFrames = new TsFrame[this.mNoFrames];
        this.maSides = new TsSideSubst[noc];
        nfp = 0;
        int sic = nfp;

        // Each side line relies on Java's left-to-right evaluation: the array index and first
        // argument read sic, sic++ passes the same value and then advances it, and the third
        // argument reads the advanced value. For sic 0 this stores (0, 0, 1, ...) at index 0; the
        // fourth line of each group passes nfp instead, closing the loop, e.g. (3, 3, 0, ...). The
        // sixth argument is 0 for prototile 0's sides and 1 for prototile 1's.
        switch (this.mMinor) {
            case 408:
                this.maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 1, 0, 0);
                this.maSides[sic] = new TsSideSubst(sic, sic++, sic, 5, 0, 0, 0);
                this.maSides[sic] = new TsSideSubst(sic, sic++, sic, 6, 0, 0, 0);
                this.maSides[sic] = new TsSideSubst(sic, sic, nfp, 7, 0, 0, 0);
                // Restart the running index at the first side of prototile 1 so its four sides
                // fill indices 4-7 and its last side closes back to 4.
                nfp += this.nf0;
                sic = nfp;
                this.maSides[sic] = new TsSideSubst(sic, sic++, sic, 6, 0, 1, 0);
                this.maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 1, 0);
                this.maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 1, 0);
                this.maSides[sic] = new TsSideSubst(sic, sic, nfp, 5, 0, 1, 0);
                break;
            case 439:
                this.maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 1, 0, 0);
                this.maSides[sic] = new TsSideSubst(sic, sic++, sic, 5, 0, 0, 0);
                this.maSides[sic] = new TsSideSubst(sic, sic++, sic, 6, 0, 0, 0);
                this.maSides[sic] = new TsSideSubst(sic, sic, nfp, 5, 0, 0, 0);
                nfp += this.nf0;
                sic = nfp;
                this.maSides[sic] = new TsSideSubst(sic, sic++, sic, 6, 0, 1, 0);
                this.maSides[sic] = new TsSideSubst(sic, sic++, sic, 5, 0, 1, 0);
                this.maSides[sic] = new TsSideSubst(sic, sic++, sic, 6, 0, 1, 0);
                this.maSides[sic] = new TsSideSubst(sic, sic, nfp, 7, 0, 1, 0);
                break;
            case 441:
                this.maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 1, 0, 0);
                this.maSides[sic] = new TsSideSubst(sic, sic++, sic, 6, 0, 0, 0);
                this.maSides[sic] = new TsSideSubst(sic, sic++, sic, 5, 0, 0, 0);
                this.maSides[sic] = new TsSideSubst(sic, sic, nfp, 7, 0, 0, 0);
                nfp += this.nf0;
                sic = nfp;
                this.maSides[sic] = new TsSideSubst(sic, sic++, sic, 5, 0, 1, 0);
                this.maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 1, 0);
                this.maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 1, 0);
                this.maSides[sic] = new TsSideSubst(sic, sic, nfp, 6, 0, 1, 0);
                break;
            case 442:
                this.maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 1, 0, 0);
                this.maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 0, 0);
                this.maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 0, 0);
                this.maSides[sic] = new TsSideSubst(sic, sic, nfp, 7, 0, 0, 0);
                nfp += this.nf0;
                sic = nfp;
                this.maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 1, 0);
                this.maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 1, 0);
                this.maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 1, 0);
                this.maSides[sic] = new TsSideSubst(sic, sic, nfp, 4, 0, 1, 0);
                break;
            case 443:
                // Unlike the other variants, 443 sets the fifth argument to 1 on two sides of each
                // prototile, and Construct gives it a second point list.
                this.maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 0, 0, 0);
                this.maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 1, 0, 0);
                this.maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 1, 0, 0);
                this.maSides[sic] = new TsSideSubst(sic, sic, nfp, 7, 0, 0, 0);
                nfp += this.nf0;
                sic = nfp;
                this.maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 1, 1, 0);
                this.maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 1, 0);
                this.maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 1, 0);
                this.maSides[sic] = new TsSideSubst(sic, sic, nfp, 4, 1, 1, 0);
                break;
        }
        // Frames hold the same TsSideSubst objects as maSides, not copies.
        this.maFrames[0] = new TsFrame(this.nf0);
        for (int s = 0; s < nf0; s++) {
            this.maFrames[0].maSides[s] = this.maSides[s];
        }
        this.maFrames[1] = new TsFrame(this.nf1);
        for (int s = 0; s < nf1; s++) {
            this.maFrames[1].maSides[s] = this.maSides[nf0 + s];
        }
        // One point list per GetNop(): list 0 holds corners 0 and 1 of prototile 0, and minor 443
        // adds list 1 with corners 1 and 2.
        this.maPoints = new List[this.GetNop()];
        this.maPoints[0] = new ArrayList<MyPointX>();
        this.maPoints[0].add(new MyPointX(1, this.maPrototiles[0].maCorners[0]));
        this.maPoints[0].add(new MyPointX(1, this.maPrototiles[0].maCorners[1]));
        if (this.mMinor == 443) {
            this.maPoints[1] = new ArrayList<MyPointX>();
            this.maPoints[1].add(new MyPointX(1, this.maPrototiles[0].maCorners[1]));
            this.maPoints[1].add(new MyPointX(1, this.maPrototiles[0].maCorners[2]));
        }
        this.Prepare();
    }

    @Override
    public void MakeList(double curZoom, int width, int height, double threshold) {
        this.Init();
        this.maFractalEntrysDouble = new ArrayList<FractalEntry>();

        // Seed prototile indices: all four seeds use prototile 0, except under 439, where the 90-
        // and 270-degree seeds use prototile 1.
        int pix1 = this.mMinor == 439 ? 1 : 0;
        int pix2 = 0;

        int[] newIds = this.GetCcsInit();
        // Seed pivot: with corner 0 at (0,0), corner 1 at (-200,-200) and corner 3 at (200,-200),
        // pt_q0 = (-200, 200), pt_q3 = (200, 200) and pt_r0 = 2*pt_q0 - pt_q3 = (-600, 200).
        Point2D pt_q0 = this.maCorners[0].add(this.maCorners[0]).subtract(this.maCorners[3]);
        Point2D pt_q3 = this.maCorners[0].add(this.maCorners[0]).subtract(this.maCorners[1]);
        Point2D pt_r0 = pt_q0.add(pt_q0).subtract(pt_q3);
        // Seeds are scaled by 2 and turned in 90-degree steps; each affine's Construct() runs
        // before its mMatrix is handed to a seed entry.
        MyAffine affine0 = new MyAffine(2, Math.toRadians(0), pt_r0);
        affine0.Construct();
        MyAffine affine1 = new MyAffine(2, Math.toRadians(90), pt_r0);
        affine1.Construct();
        MyAffine affine2 = new MyAffine(2, Math.toRadians(180), pt_r0);
        affine2.Construct();
        MyAffine affine3 = new MyAffine(2, Math.toRadians(270), pt_r0);
        affine3.Construct();
        // Seeds start at level 0 with both side counters at 3 and both border flags set; pa_rix -1
        // to -4 tags each seed, and seeds themselves are never recorded.
        FractalEntry fe2 = new FractalEntry(0, pix1, newIds[1], affine1.mMatrix, 2);
        fe2.mfLeft = 3;  // from left of line to right of line -> negative toward right
        fe2.mfRight = 3; // from right of line to right of line -> positive toward right
        fe2.mbLeftBorder = true;
        fe2.mbRightBorder = true;
        fe2.pa_rix = -2;
        // Seeds are queued in the order 90, 180, 270, 0 degrees, which fixes the order in which
        // their descendants are recorded within each level.
        this.maFractalEntrys.add(fe2);

        FractalEntry fe3 = new FractalEntry(0, pix2, newIds[2], affine2.mMatrix, 2);
        fe3.mfLeft = 3;  // from left of line to right of line -> negative toward right
        fe3.mfRight = 3; // from right of line to right of line -> positive toward right
        fe3.mbLeftBorder = true;
        fe3.mbRightBorder = true;
        fe3.pa_rix = -3;
        this.maFractalEntrys.add(fe3);

        FractalEntry fe4 = new FractalEntry(0, pix1, newIds[3], affine3.mMatrix, 2);
        fe4.mfLeft = 3;  // from left of line to right of line -> negative toward right
        fe4.mfRight = 3; // from right of line to right of line -> positive toward right
        fe4.mbLeftBorder = true;
        fe4.mbRightBorder = true;
        fe4.pa_rix = -4;
        this.maFractalEntrys.add(fe4);

        FractalEntry fe1 = new FractalEntry(0, pix2, newIds[0], affine0.mMatrix, 2);
        fe1.mfLeft = 3;  // from left of line to right of line -> negative toward right
        fe1.mfRight = 3; // from right of line to right of line -> positive toward right
        fe1.mbLeftBorder = true;
        fe1.mbRightBorder = true;
        fe1.pa_rix = -1;
        this.maFractalEntrys.add(fe1);

        int i;
        // Breadth-first walk: entries are taken from the front of the queue and children are
        // appended at the back, for at most 300000 removals.
        for (i = 0; i < 300000; i++) {
            if (this.maFractalEntrys.size() == 0) {
                break;
            }
            FractalEntry fa = this.maFractalEntrys.remove(0);
            // my_rix is this entry's index in its level's record list, read before anything is
            // added, so its children can point back at it through pa_rix.
            int my_rix = this.maaFractalRecords[fa.mLevel].size();
            // Only levels 2 and deeper are recorded; level-1 entries are also saved for the second
            // pass, but with no continue they are still expanded here.
            if (fa.mLevel >= 2) {
                FractalRecord fr = new FractalRecord(fa.mIx, fa.mId, fa.mMatrix);
                fr.my_rix = my_rix;
                fr.pa_rix = fa.pa_rix;
                this.maaFractalRecords[fa.mLevel].add(fr);
            } else if (fa.mLevel == 1) {
                this.maFractalEntrysDouble.add(fa);
            }

            // Counter rule: kid 0 lowers mfLeft by one and raises mfRight up to 3, and kid 1 does
            // the reverse; a tile with either counter at 0 is recorded but not expanded. From 3/3,
            // three kid-0 steps give 2/3, 1/3, 0/3 and stop, while alternating kids stays between
            // 2 and 3, so no branch takes the same kid more than three times in a row.
            if (fa.mfLeft == 0 || fa.mfRight == 0) {
                continue;
            }
            KidSet ks = this.maKidSets[fa.mIx];
            int j = 0;
            Kid kid = ks.maKids[j];
            MyMatrix mm = kid.mAffine.mMatrix.preMul(fa.mMatrix);

            // Kid prototile index: normally 1 - fa.mIx, so prototiles alternate by level; under
            // 439, kid 0 gets prototile 0 and kid 1 gets prototile 1, and the pair is swapped for
            // parents at level 2 or deeper.
            int kid_ix = this.mMinor == 439 ? 0 : 1 - fa.mIx;
            if (this.mMinor == 439 && fa.mLevel >= 2) {
                kid_ix = 1;
            }
            // Size test: mScale times the matrix radius times curZoom must exceed threshold, so a
            // larger curZoom lets smaller tiles through.
            double ds = mScale * mm.GetRadius() * curZoom;
            if (ds > threshold) {
                int kidid = this.GetCcs(fa, kid_ix, j);
                FractalEntry fek = new FractalEntry(fa.mLevel + 1, kid_ix, kidid, mm, fa.mId);
                fek.mfLeft = fa.mfLeft - 1;
                fek.mfRight = Math.min(3, fa.mfRight + 1);
                // Kid 0 carries only the left border flag and kid 1 only the right one; the other
                // flag keeps FractalEntry's default.
                fek.mbLeftBorder = fa.mbLeftBorder;
                fek.pa_rix = my_rix;
                this.maFractalEntrys.add(fek);
            }
            j = 1;
            kid = ks.maKids[j];
            mm = kid.mAffine.mMatrix.preMul(fa.mMatrix);

            kid_ix = this.mMinor == 439 ? 1 : 1 - fa.mIx;
            if (this.mMinor == 439 && fa.mLevel >= 2) {
                kid_ix = 0;
            }

            ds = mScale * mm.GetRadius() * curZoom;
            if (ds > threshold) {
                int kidid = this.GetCcs(fa, kid_ix, j);
                FractalEntry fek = new FractalEntry(fa.mLevel + 1, kid_ix, kidid, mm, fa.mId);
                fek.mfLeft = Math.min(3, fa.mfLeft + 1);
                fek.mfRight = fa.mfRight - 1;
                fek.mbRightBorder = fa.mbRightBorder;
                fek.pa_rix = my_rix;
                this.maFractalEntrys.add(fek);
            }
        }
        // The second pass uses a threshold ten times smaller; for example, 2.0 becomes 0.2.
        threshold = threshold / 10;
        int ndf = maFractalEntrysDouble.size();
        for (int df = 0; df < ndf; df++) {
            FractalEntry fad = maFractalEntrysDouble.remove(0);
            int my_rix = this.maaFractalRecords[fad.mLevel].size();
            // Every level-1 tile uses kid set 1's kids 2 and 3 (135 and 225 degrees), whatever its
            // own prototile, while GetCcs is still given j values 0 and 1.
            KidSet ks = this.maKidSets[1]; // KidSet(4):0,1,2,3
            int j = 0;
            Kid kid = ks.maKids[j + 2];
            MyMatrix mm = kid.mAffine.mMatrix.preMul(fad.mMatrix);
            int kid_ix = 0;
            // Exactly one of the two new children continues: with the right border flag, the
            // 135-degree child starts with mfLeft -3 and the other with 0; otherwise the first
            // gets 0 and the second 3. Both are queued without a size test.
            int mleft1 = 0;
            int mleft2 = 0;
            if (fad.mbRightBorder) {
                mleft1 = -3;
            } else {
                mleft2 = 3;
            }
            int kidid = this.GetCcs(fad, kid_ix, j);
            FractalEntry fek = new FractalEntry(fad.mLevel + 1, kid_ix, kidid, mm, fad.mId);
            fek.mfLeft = mleft1;
            fek.pa_rix = my_rix;
            this.maFractalEntrys.add(fek);

            j = 1;
            kid = ks.maKids[j + 2];
            mm = kid.mAffine.mMatrix.preMul(fad.mMatrix);
            // Under 439 the 225-degree child uses prototile 1; otherwise both children use
            // prototile 0.
            kid_ix = this.mMinor == 439 ? 1 : 0;
            int kidid1 = this.GetCcs(fad, kid_ix, j);
            FractalEntry fek1 = new FractalEntry(fad.mLevel + 1, kid_ix, kidid1, mm, fad.mId);
            fek1.mfLeft = mleft2;
            fek1.pa_rix = my_rix;
            this.maFractalEntrys.add(fek1);

            // This inner loop drains the queue before the next level-1 tile is taken and records
            // every entry, so second-pass records follow first-pass ones in each level.
            for (i = 0; i < 300000; i++) {
                if (this.maFractalEntrys.size() == 0) {
                    break;
                }
                FractalEntry fa = this.maFractalEntrys.remove(0);
                my_rix = this.maaFractalRecords[fa.mLevel].size();
                FractalRecord fr = new FractalRecord(fa.mIx, fa.mId, fa.mMatrix);
                fr.my_rix = my_rix;
                fr.pa_rix = fa.pa_rix;
                this.maaFractalRecords[fa.mLevel].add(fr);
                // Here mfLeft only gives a direction: 0 ends the chain, a negative value passes 0
                // to kid 0 and 3 to kid 1, and a positive value passes -3 to kid 0 and 0 to kid 1.
                // Starting from -3, the chain goes -3, 3, -3, ..., adding one leaf child at each
                // step, until the size test fails.
                if (fa.mfLeft == 0) {
                    continue;
                }
                if (fa.mfLeft < 0) {
                    mleft1 = 0;
                    mleft2 = 3;
                } else {
                    mleft1 = -3;
                    mleft2 = 0;

                }
                ks = this.maKidSets[fa.mIx];
                j = 0;
                kid = ks.maKids[j];
                mm = kid.mAffine.mMatrix.preMul(fa.mMatrix);
                // Kid prototile indices here follow 1 - fa.mIx; under 439 they are fixed at 1 for
                // kid 0 and 0 for kid 1.
                kid_ix = this.mMinor == 439 ? 1 : 1 - fa.mIx;

                double ds = mScale * mm.GetRadius() * curZoom;
                if (ds > threshold) {
                    int kidid2 = this.GetCcs(fa, kid_ix, j);
                    FractalEntry fek2 = new FractalEntry(fa.mLevel + 1, kid_ix, kidid2, mm, fa.mId);
                    fek2.mfLeft = mleft1;
                    fek2.pa_rix = my_rix;
                    this.maFractalEntrys.add(fek2);
                }
                j = 1;
                kid = ks.maKids[j];
                mm = kid.mAffine.mMatrix.preMul(fa.mMatrix);
                kid_ix = this.mMinor == 439 ? 0 : 1 - fa.mIx;
                ds = mScale * mm.GetRadius() * curZoom;
                if (ds > threshold) {
                    int kidid2 = this.GetCcs(fa, kid_ix, j);
                    FractalEntry fek2 = new FractalEntry(fa.mLevel + 1, kid_ix, kidid2, mm, fa.mId);
                    fek2.mfLeft = mleft2;
                    fek2.pa_rix = my_rix;
                    this.maFractalEntrys.add(fek2);
                }
            }
        }
        // drop the two top levels, shifting the rest down
        int nl1 = this.maaFractalRecords.length;
        // Records exist only at level 2 and deeper, so after the shift the shallowest recorded
        // level is index 0; for example, with 10 levels, old levels 2-9 move to 0-7 and slots 8
        // and 9 become null. pa_rix values are list positions, and whole levels move together, so
        // they still point at the right parent.
        for (int l = 2; l < nl1; l++) {
            this.maaFractalRecords[l - 2] = this.maaFractalRecords[l];
        }
        this.maaFractalRecords[nl1 - 2] = null;
        this.maaFractalRecords[nl1 - 1] = null;

    }

    @Override
    public int GetNof() {
        // GetNof, GetNoc and GetNos each return nf0 + nf1 = 8, matching the eight corners and
        // sides that Construct allocates.
        return nf0 + nf1;
    }

    @Override
    public int GetNoc() {
        return nf0 + nf1;
    }

    @Override
    public int GetNos() {
        return nf0 + nf1;
    }

    @Override
    public int GetNop() {
        // Matches the point lists Construct fills: two only for minor 443.
        return this.mMinor == 443 ? 2 : 1;
    }

    @Override
    public int GetNom () {
        return 4;
    }
    @Override
    public int GetNofOrientations() { return 4; } }
