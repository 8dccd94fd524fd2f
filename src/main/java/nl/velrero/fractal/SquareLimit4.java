/*
 * Builds a two-prototile substitution fractal on a right isosceles triangle and lists its pieces
 * for drawing. Construct fills the inherited corner, prototile, kid-set, side, frame and point
 * arrays, picking side substitutions by the minor variant, then calls Prepare. MakeList seeds four
 * quarter-turned edge pieces and expands them breadth-first, each piece spawning two half-area
 * kids, until kids fall below the size threshold or a side counter runs out. Construct must run
 * before MakeList, because MakeList reads the kid sets and scale built there.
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

public class SquareLimit4 extends Fractal {
	/**
	 * Corner and side counts of prototiles 0 and 1; both store their corners back to back in the
	 * shared arrays, so prototile 1 starts at index nf0.
	 */
	private int nf0 = 4;
	private int nf1 = 4;
	
	public SquareLimit4(
		int nIters, 
		double aCenterX,
		double aCenterY,
		int minor
		) 
	{
		super(
			2,
			nIters,
			aCenterX,
			aCenterY
		);
		// mMinor picks the side-substitution case in Construct and the kid prototile rule in
		// MakeList; only 404, 419, 421, 422 and 423 have side cases.
		mMinor = minor;
	}

	@Override
	public void Construct() {
		mScale = 200;
		// Each kid is scaled by 1/√2 ≈ 0.707, so its area is half the parent's and two kids match
		// the parent's area.
		double dReplication = Math.sqrt(0.5);

		int noc = GetNoc();
		maCorners = new Point2D[noc];
		// Both prototiles share one shape: a right isosceles triangle with apex (0,0) and
		// hypotenuse from (-mScale,-mScale) to (mScale,-mScale), whose midpoint (0,-mScale) is the
		// fourth corner.
		maCorners[0] = new Point2D(0,0);
		maCorners[1] = new Point2D(-mScale, -mScale);
		maCorners[2] = new Point2D(0, -mScale);
		maCorners[3] = new Point2D(mScale, -mScale);
		maCorners[4] = new Point2D(0,0);
		maCorners[5] = new Point2D(-mScale, -mScale);
		maCorners[6] = new Point2D(0, -mScale);
		maCorners[7] = new Point2D(mScale, -mScale);

		maPrototiles = new Prototile[nofPrototiles];
		int nfp = 0;
		Prototile p = maPrototiles[0] = new Prototile(0, 4, nf0);
		for (int c = 0; c < nf0; c++) {
			maPrototiles[0].maCorners[c] = maCorners[c];
		}
		nfp = nfp + nf0;
		p = maPrototiles[1] = new Prototile(0, 4, nf1);
		for (int c = 0; c < nf1; c++) {
			maPrototiles[1].maCorners[c] = maCorners[nfp+c];
		}

		maKidSets[0] = new KidSet(2);
		KidSet kidSet = maKidSets[0];
		// Both kids are placed about corner 2, the hypotenuse midpoint, one turned by -45° and the
		// other by +45°.
		MyAffine affine0 = new MyAffine(dReplication, Math.toRadians(-45), maPrototiles[0].maCorners[2]);
		MyAffine affine1 = new MyAffine(dReplication, Math.toRadians(45), maPrototiles[0].maCorners[2]);
		kidSet.maKids[0] = new Kid(1, 0, affine0);
		kidSet.maKids[1] = new Kid(1, 1, affine1);
		
		maKidSets[1] = new KidSet(2);
		kidSet = maKidSets[1];
		MyAffine affine2 = new MyAffine(dReplication, Math.toRadians(-45), maPrototiles[1].maCorners[2]);
		MyAffine affine3 = new MyAffine(dReplication, Math.toRadians(45), maPrototiles[1].maCorners[2]);
		kidSet.maKids[0] = new Kid(0, 0, affine2);
		kidSet.maKids[1] = new Kid(0, 1, affine3);
		
		mNoFrames = nofPrototiles;
		maFrames = new TsFrame[mNoFrames];
		
		maSides = new TsSideSubst[noc];
		nfp = 0;
		// Java evaluates the index and then the arguments left to right, so with sic 0 the call
		// stores at maSides[0] and gets (0, 0, 1, ...); side i thus joins corner i to corner i+1,
		// and the fourth side of each frame passes nfp to close back to that frame's first corner.
		int sic = nfp;
		switch (mMinor) {
		case 404:
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 1, 0, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 5, 0, 0, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 6, 0, 0, 0);
			maSides[sic] = new TsSideSubst(sic, sic, nfp, 7, 0, 0, 0);
			// Moving nfp to nf0 makes sides 4 to 7 belong to prototile 1's frame.
			nfp = nfp + nf0;
			sic = nfp;
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 6, 0, 1, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 1, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 1, 0);
			maSides[sic] = new TsSideSubst(sic, sic, nfp, 5, 0, 1, 0);
			break;
		case 419:
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 1, 0, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 5, 0, 0, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 6, 0, 0, 0);
			maSides[sic] = new TsSideSubst(sic, sic, nfp, 5, 0, 0, 0);
			nfp = nfp + nf0;
			sic = nfp;
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 6, 0, 1, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 5, 0, 1, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 6, 0, 1, 0);
			maSides[sic] = new TsSideSubst(sic, sic, nfp, 7, 0, 1, 0);
			break;
		case 421:
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 1, 0, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 6, 0, 0, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 5, 0, 0, 0);
			maSides[sic] = new TsSideSubst(sic, sic, nfp, 7, 0, 0, 0);
			nfp = nfp + nf0;
			sic = nfp;
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 5, 0, 1, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 1, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 1, 0);
			maSides[sic] = new TsSideSubst(sic, sic, nfp, 6, 0, 1, 0);
			break;
		case 422:
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 1, 0, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 0, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 0, 0);
			maSides[sic] = new TsSideSubst(sic, sic, nfp, 7, 0, 0, 0);
			nfp = nfp + nf0;
			sic = nfp;
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 1, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 1, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 1, 0);
			maSides[sic] = new TsSideSubst(sic, sic, nfp, 4, 0, 1, 0);
			break;
		case 423:
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 0, 0, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 1, 0, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 1, 0, 0);
			maSides[sic] = new TsSideSubst(sic, sic, nfp, 7, 0, 0, 0);
			nfp = nfp + nf0;
			sic = nfp;
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 1, 1, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 1, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 1, 0);
			maSides[sic] = new TsSideSubst(sic, sic, nfp, 4, 1, 1, 0);
			break;
		}
		
		maFrames[0] = new TsFrame(nf0);
		for (int s = 0; s < nf0; s++) {
			maFrames[0].maSides[s] = maSides[s];
		}
		maFrames[1] = new TsFrame(nf1);
		for (int s = 0; s < nf1; s++) {
			maFrames[1].maSides[s] = maSides[nf0+s];
		}
		
		// Each maPoints entry is a pair of corners of prototile 0; variant 423 adds a second pair,
		// matching GetNop returning 2 for it.
		maPoints = new List[GetNop()];
		int p0 = 0;
		maPoints[p0] = new ArrayList<>();
		maPoints[p0].add(new MyPointX(1, maPrototiles[0].maCorners[0]));
		maPoints[p0].add(new MyPointX(1, maPrototiles[0].maCorners[1]));
		
		if (mMinor == 423) {
			p0++;
			maPoints[p0] = new ArrayList<>();
			maPoints[p0].add(new MyPointX(1, maPrototiles[0].maCorners[1]));
			maPoints[p0].add(new MyPointX(1, maPrototiles[0].maCorners[2]));
		}
		
		Prepare();
	}
	
	@Override
	public void MakeList(
		double curZoom,
		int width, 
		int height,
		double threshold
	) {
		Init();
		// Variant 419 seeds the quarter-turn and three-quarter-turn edges with prototile 1 instead
		// of 0.
		int pix = mMinor == 419 ? 1 : 0;
		int[] newIds = GetCcsInit();
		//add the four edges of the square
		FractalEntry fe1 = new FractalEntry(0, 0, newIds[0], new MyMatrix(), 2);
		// mfLeft and mfRight start at 3 and count how many more consecutive child-0 or child-1
		// steps a branch may take.
		fe1.mfLeft = 3;
		fe1.mfRight = 3;
		maFractalEntrys.add(fe1);
		MyMatrix m2 = MyMatrix.Rotate(Math.PI/2);
		FractalEntry fe2 = new FractalEntry(0, pix, newIds[1], m2, 2);
		fe2.mfLeft = 3;
		fe2.mfRight = 3;
		maFractalEntrys.add(fe2);
		MyMatrix m3 = MyMatrix.Rotate(Math.PI);
		FractalEntry fe3 = new FractalEntry(0, 0, newIds[2], m3, 2);
		fe3.mfLeft = 3;
		fe3.mfRight = 3;
		maFractalEntrys.add(fe3);
		MyMatrix m4 = MyMatrix.Rotate(3*Math.PI/2);
		FractalEntry fe4 = new FractalEntry(0, pix, newIds[3], m4, 2);
		fe4.mfLeft = 3;
		fe4.mfRight = 3;
		maFractalEntrys.add(fe4);

		// Entries are taken from the front and kids appended at the end, so pieces are handled
		// breadth-first; the loop stops after 300000 entries even if some remain queued.
		for (int i = 0; i < 300000; i++) {
			if (maFractalEntrys.size() == 0) {
				break;
			}
			FractalEntry fa = maFractalEntrys.remove(0);
			FractalRecord fr = new FractalRecord(fa.mIx, fa.mId, fa.mMatrix);
			// Every dequeued entry is recorded at its level, including those that get no kids.
			maaFractalRecords[fa.mLevel].add(fr);
			// A zero counter ends the branch. Example: from 3/3, three child-0 steps give 2/3, 1/3
			// and 0/3, and that last piece is recorded but not expanded.
			if ((fa.mfLeft == 0) || (fa.mfRight == 0)) {
				continue;
			}
			KidSet ks;
			Kid kid;
			MyMatrix mm;
			int kid_ix;
			int j;
			int kidid;
			double ds;
			//first look for child 0 and then for child 1
			ks = maKidSets[fa.mIx];
			j = 0;
			kid = ks.maKids[j];
			// The kid's affine matrix is composed with the parent's, so placements accumulate down
			// the tree.
			mm = kid.mAffine.mMatrix.preMul(fa.mMatrix);
			// Outside variant 419 a kid uses the other prototile than its parent; in 419 child 0
			// is always prototile 1 and child 1 always prototile 0.
			kid_ix = mMinor == 419 ? 1 : (1 - fa.mIx);
			// With mScale 200 and curZoom 1, a threshold of 2 keeps only kids whose matrix radius
			// exceeds 0.01.
			ds = mScale * mm.GetRadius()*curZoom;
			if (ds > threshold) {
				kidid = GetCcs(fa, kid_ix, j);
				FractalEntry fek = new FractalEntry(fa.mLevel + 1, kid_ix, kidid, mm, fa.mId);
				fek.mfLeft = fa.mfLeft - 1;
				// Taking child 0 spends one left step and returns one right step, capped at 3;
				// child 1 below does the mirror.
				fek.mfRight = Math.min(3, fa.mfRight + 1);
				maFractalEntrys.add(fek);
			}
			j = 1;
			kid = ks.maKids[j];
			mm = kid.mAffine.mMatrix.preMul(fa.mMatrix);
			kid_ix = mMinor == 419 ? 0 : (1 - fa.mIx);
			ds = mScale * mm.GetRadius()*curZoom;
			if (ds > threshold) {
				kidid = GetCcs(fa, kid_ix, j);
				FractalEntry fek = new FractalEntry(fa.mLevel + 1, kid_ix, kidid, mm, fa.mId);
				fek.mfLeft = Math.min(3, fa.mfLeft + 1);
				fek.mfRight = fa.mfRight - 1;
				maFractalEntrys.add(fek);
			}
		}
		
	}
	
	@Override
	public int GetNof() {
		// GetNof, GetNoc and GetNos all return nf0+nf1 = 8; GetNoc sizes maCorners and maSides in
		// Construct.
		return nf0+nf1;
	}

	@Override
	public int GetNoc() {
		return nf0+nf1;
	}
	
	@Override
	public int GetNos() {
		return nf0+nf1;
	}

	@Override
	public int GetNop() {
		// Matches the one or two point pairs Construct puts in maPoints.
		return mMinor == 423 ? 2 : 1;
	}

	@Override
	public int GetNom() {
		return 4;
	}

	@Override
	public int GetNofOrientations() {
		return 4;
	}

}
