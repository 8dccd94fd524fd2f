/*
 * Builds a three-prototile substitution tiling. Construct lays out 32 corner points scaled by
 * mScale and splits them into three prototile outlines. It gives each prototile a set of scaled,
 * rotated and shifted kids, then links consecutive corners into sides, with one frame of sides per
 * prototile. Construct fills the inherited arrays maCorners, maPrototiles, maKidSets, maSides,
 * maFrames and maPoints in that order, so each step reads arrays an earlier step made, and it
 * calls Prepare only at the end. InitConfiguration seeds the process with one record, and the
 * count getters size the arrays.
 */
package nl.velrero.subst;

import static java.lang.Math.sqrt;
import static java.lang.Math.toRadians;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Point2D;

import nl.velrero.gen.MyMatrix;
import nl.velrero.tesselmaven.MyPointX;
import nl.velrero.tesselmaven.TsFrame;

public class Subst_AmmannA4 extends Subst {


    /*
	    Ammann Tile A4, built from three prototiles.
	    The substitution starts from prototile (substType - 1).
     */

    private int nf0 = 12;
    /**
     * nf0, nf1 and nf2 are the corner counts of prototiles 0, 1 and 2, and also their side counts.
     * Their sum sizes maCorners and maSides, and the running offsets 0, nf0 and nf0 + nf1 locate
     * each prototile's slice in both arrays.
     */
    private int nf1 = 10;
    private int nf2 = 10;

    public Subst_AmmannA4 (int nIters, double aCenterX, double aCenterY, int substType) {
        // The 3 passed to the base matches the prototile indices 0 to 2 that Construct fills. Only
        // a substType of 1 to 3 names one of those prototiles.
        super(3, nIters, aCenterX, aCenterY);
        mSubstType = substType;
    }

    @Override
    public void InitConfiguration(List<SubstRecord> laRecords) {
        // mSubstType 1 picks prototile 0 and 3 picks prototile 2. The single record starts with a
        // new MyMatrix and 0 as its second argument.
        SubstRecord sr = new SubstRecord(mSubstType - 1, 0, new MyMatrix());
        laRecords.add(sr);
    }

    @Override
    public void Construct() {
        // With mScale = 2: aSide = 1, bSide ≈ 1.414, cSide = aSide + bSide ≈ 2.414 and dSide =
        // aSide + cSide ≈ 3.414. Every corner coordinate is 0 or one of these sums.
        double sqrt2 = sqrt(2.0);
        double aSide = mScale / 2.0;
        double bSide = aSide * sqrt2;
        double cSide = aSide + bSide;
        double dSide = aSide + cSide;
        // Create the corners.
        int noc = GetNoc();
        int mic = 0;
        maCorners = new Point2D[noc];
        // Corners 0 to 11 outline prototile 0 inside the square from (0,0) to (dSide,dSide). With
        // mScale = 2 they run (0,0), (1,0), (2.414,0), (2.414,1) and on round to (0,1). The lines
        // after this one use fixed indices, so mic stays at 1 until it is reset.
        maCorners[mic++] = new Point2D(0.0, 0.0);
        maCorners[1] = new Point2D(aSide, 0.0);
        maCorners[2] = new Point2D(cSide, 0.0);
        maCorners[3] = new Point2D(cSide, aSide);
        maCorners[4] = new Point2D(dSide, aSide);
        maCorners[5] = new Point2D(dSide, cSide);
        maCorners[6] = new Point2D(dSide, dSide);
        maCorners[7] = new Point2D(cSide, dSide);
        maCorners[8] = new Point2D(aSide, dSide);
        maCorners[9] = new Point2D(aSide, cSide);
        maCorners[10] = new Point2D(0.0, cSide);
        maCorners[11] = new Point2D(0.0, aSide);

        // Corners of prototiles 1 and 2.
        mic = nf0;
        // mic restarts at nf0 = 12. Corners 12 to 21 outline prototile 1 and corners 22 to 31
        // outline prototile 2, each within a cSide by dSide box.
        maCorners[mic++] = new Point2D(0.0, 0.0);
        maCorners[mic++] = new Point2D(aSide, 0.0);
        maCorners[mic++] = new Point2D(cSide, 0.0);
        maCorners[mic++] = new Point2D(cSide, aSide);
        maCorners[mic++] = new Point2D(cSide, 2*aSide);
        maCorners[mic++] = new Point2D(cSide, dSide);
        maCorners[mic++] = new Point2D(bSide, dSide);
        maCorners[mic++] = new Point2D(bSide, cSide);
        maCorners[mic++] = new Point2D(0.0, cSide);
        maCorners[mic++] = new Point2D(0.0, aSide);
        maCorners[mic++] = new Point2D(0.0, 0.0);
        maCorners[mic++] = new Point2D(bSide, 0.0);
        maCorners[mic++] = new Point2D(cSide, 0.0);
        maCorners[mic++] = new Point2D(cSide, aSide);
        maCorners[mic++] = new Point2D(cSide, cSide);
        maCorners[mic++] = new Point2D(aSide, cSide);
        maCorners[mic++] = new Point2D(aSide, dSide);
        maCorners[mic++] = new Point2D(0.0, dSide);
        maCorners[mic++] = new Point2D(0.0, 2*aSide);
        maCorners[mic++] = new Point2D(0.0, aSide);

        // Define the prototiles, using part of the corners.
        maPrototiles[0] = new Prototile(0, 7, nf0);
        for (int c = 0; c < nf0; c++) {
            // Each prototile takes its own slice of maCorners at offset 0, nf0 or nf0 + nf1, and
            // holds references to the same Point2D objects.
            maPrototiles[0].maCorners[c] = maCorners[c];
        }
        // The second Prototile argument (7, 5 and 5) equals the kid count of the matching KidSet
        // built below.
        maPrototiles[1] = new Prototile(1, 5, nf1);
        for (int c = 0; c < nf1; c++) {
            maPrototiles[1].maCorners[c] = maCorners[nf0 + c];
		}
        maPrototiles[2] = new Prototile(2, 5, nf2);
        for (int c = 0; c < nf2; c++) {
            maPrototiles[2].maCorners[c] = maCorners[nf0 + nf1 + c];
		}
        // Kids for 0.
        maKidSets[0] = new KidSet(7);
        KidSet k = maKidSets[0];
        // dReplication = dSide / (dSide + 2*cSide) reduces to √2 − 1 ≈ 0.414 for any mScale; with
        // mScale = 2 it is 3.414 / 8.243. Every kid transform scales by it, and each offset is
        // written as dReplication times a sum of side lengths, so the offsets shrink with the
        // kids.
        double tSide = dSide + 2*cSide;
		double dReplication = dSide / tSide;
		MyAffine affine0 = new MyAffine(dReplication);
        MyAffine affine1 = new MyAffine(dReplication, toRadians(90.0), dReplication*(dSide+cSide), dReplication*(cSide));
        MyAffine affine2 = new MyAffine(dReplication, toRadians(0.0), dReplication*2*cSide, dReplication*2*cSide);

		// Kid's first argument takes the values 0 to 2. For each first value, the second argument
		// counts on through all three kid sets: 0 to 6 for first value 0, and 0 to 4 for first
		// values 1 and 2. No pair repeats.
		k.maKids[0] = new Kid(0, 0, affine0);
        k.maKids[1] = new Kid(0, 1, affine1);
        k.maKids[2] = new Kid(0, 2, affine2);

        MyAffine affine3 = new MyAffine(dReplication, toRadians(0.0), dReplication*(dSide+cSide), dReplication*(cSide));
        MyAffine affine4 = new MyAffine(dReplication, toRadians(180.0), dReplication*(cSide), dReplication*(dSide+cSide));
        k.maKids[3] = new Kid(1, 0, affine3);
        k.maKids[4] = new Kid(1, 1, affine4);

        MyAffine affine5 = new MyAffine(dReplication, toRadians(90.0), dReplication*(dSide+cSide), dReplication*(0.0));
        MyAffine affine6 = new MyAffine(dReplication, toRadians(-90.0), dReplication*(cSide), dReplication*(dSide+2*cSide));
        k.maKids[5] = new Kid(2, 0, affine5);
        k.maKids[6] = new Kid(2, 1, affine6);
         // Kids for 1.
        maKidSets[1] = new KidSet(5);
        k = maKidSets[1];
        // The affine variables are reused across kid sets. Each one is reassigned before any Kid
        // of this set reads it.
        affine0 = new MyAffine(dReplication);
        affine1 = new MyAffine(dReplication, toRadians(90.0), dReplication*(dSide+cSide), dReplication*(cSide));
        k.maKids[0] = new Kid(0, 3, affine0);
        k.maKids[1] = new Kid(0, 4, affine1);

        affine3 = new MyAffine(dReplication, toRadians(180.0), dReplication*(cSide), dReplication*(dSide+cSide));
        k.maKids[2] = new Kid(1, 2, affine3);

        affine4 = new MyAffine(dReplication, toRadians(90.0), dReplication*(dSide+cSide), dReplication*(0.0));
        affine5 = new MyAffine(dReplication, toRadians(180.0), dReplication*(dSide+cSide), dReplication*(dSide+2*cSide));
        k.maKids[3] = new Kid(2, 2, affine4);
        k.maKids[4] = new Kid(2, 3, affine5);

        // Kids for 2.
        maKidSets[2] = new KidSet(5);
        k = maKidSets[2];
        affine0 = new MyAffine(dReplication, toRadians(90.0), dReplication*(dSide+cSide), dReplication*(0.0));
        affine1 = new MyAffine(dReplication, toRadians(180.0), dReplication*(dSide), dReplication*(dSide+cSide));
        k.maKids[0] = new Kid(0, 5, affine0);
        k.maKids[1] = new Kid(0, 6, affine1);

        affine3 = new MyAffine(dReplication, toRadians(-90.0), dReplication*(0.0), dReplication*(cSide));
        affine4 = new MyAffine(dReplication, toRadians(180.0), dReplication*(cSide), dReplication*(dSide+2*cSide));
        k.maKids[2] = new Kid(1, 3, affine3);
        k.maKids[3] = new Kid(1, 4, affine4);

        affine5 = new MyAffine(dReplication, toRadians(180.0), dReplication*(dSide+cSide), dReplication*(dSide+cSide));
        k.maKids[4] = new Kid(2, 4, affine5);

        // Sides and frames.
        mNoFrames = 3;
        // There are three frames, one per prototile, and each frame holds only that prototile's
        // sides.
        maFrames = new TsFrame[mNoFrames];

        // There is one side per corner: side k runs from corner k to corner k + 1, and the sixth
        // argument is the frame index. The last side of each outline closes back to corner 0, nf0
        // or nf0 + nf1.
        maSides = new TsSideSubst[nf0+nf1+nf2];
        maSides[0] = new TsSideSubst(0, 0, 1, 1, 2, 0, 0);
        maSides[1] = new TsSideSubst(1, 1, 2, 1, 0, 0, 0);
        maSides[2] = new TsSideSubst(2, 2, 3, 7, 0, 0, 0);
        maSides[3] = new TsSideSubst(3, 3, 4, 4, 0, 0, 0);
        maSides[4] = new TsSideSubst(4, 4, 5, 7, 1, 0, 0);
        maSides[5] = new TsSideSubst(5, 5, 6, 7, 0, 0, 0);
        maSides[6] = new TsSideSubst(6, 6, 7, 4, 0, 0, 0);
        maSides[7] = new TsSideSubst(7, 7, 8, 4, 1, 0, 0);
        maSides[8] = new TsSideSubst(8, 8, 9, 7, 0, 0, 0);
        maSides[9] = new TsSideSubst(9, 9, 10, 4, 0, 0, 0);
        maSides[10] = new TsSideSubst(10, 10, 11, 7, 1, 0, 0);
        maSides[11] = new TsSideSubst(11, 11, 0, 7, 0, 0, 0);
        int sic = nf0;
        // Java evaluates the array index first and then the arguments left to right. With sic =
        // 12, this line stores TsSideSubst(12, 12, 13, ...) at index 12 and leaves sic at 13.
        maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 1, 0);
        maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 1, 1, 0);
        maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 1, 0);
        maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 1, 0);
        maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 1, 1, 0);
        maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 1, 0);
        maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 1, 0);
        maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 1, 1, 0);
        maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 1, 1, 0);
        // The closing side does not increment sic: side 21 runs from corner 21 back to corner 12.
        maSides[sic] = new TsSideSubst(sic, sic, nf0+0, 7, 0, 1, 0);
        sic = nf0 + nf1;
        maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 1, 2, 0);
        maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 2, 0);
        maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 2, 0);
        maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 1, 2, 0);
        maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 1, 2, 0);
        maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 2, 0);
        maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 2, 0);
        maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 1, 2, 0);
        maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 2, 0);
        // Side 31 closes prototile 2 by running from corner 31 back to corner 22.
        maSides[sic] = new TsSideSubst(sic, sic, nf0+nf1+0, 4, 0, 2, 0);
        maFrames[0] = new TsFrame(nf0);
        // Frame slices use the same offsets as the prototile corner slices, so frame f lists the
        // sides of prototile f's outline in order.
        for (int s = 0; s < nf0; s++) {
            maFrames[0].maSides[s] = maSides[s];
        }
        maFrames[1] = new TsFrame(nf1);
        for (int s = 0; s < nf1; s++) {
            maFrames[1].maSides[s] = maSides[nf0+s];
        }
        maFrames[2] = new TsFrame(nf2);
        for (int s = 0; s < nf2; s++) {
            maFrames[2].maSides[s] = maSides[nf0+nf1+s];
        }
        // Points. There are 2 points, both have multiplicity 1.
        maPoints = new List[GetNop()];
        maPoints[0] = new ArrayList<>();
        maPoints[0].add(new MyPointX(1, maCorners[0]));
        maPoints[0].add(new MyPointX(1, maCorners[1]));
        maPoints[1] = new ArrayList<>();
        maPoints[1].add(new MyPointX(1, maCorners[1]));
        maPoints[1].add(new MyPointX(1, maCorners[2]));

        // Prepare runs only after every inherited array above is set.
        Prepare();
    }

    @Override
    public int GetNof() {
        // 12 + 10 + 10 = 32. GetNoc returns the same sum to size maCorners, and maSides uses it as
        // its length.
        return nf0 + nf1 + nf2;
    }

    @Override
    public int GetNoc() {
        return nf0 + nf1 + nf2;
    }

    @Override
    public int GetNos() {
        return nf0 + nf1 + nf2;
    }

    @Override
    public int GetNop() {
        return 2;
    }

    @Override
    public int GetNom() {
        return 12;
    }


    @Override
    public int GetNofOrientations() {
        // The kid rotations in Construct are all 0, 90, 180 or -90 degrees.
        return 4;
    }


}
