/*
 * Builds a two-prototile substitution fractal and then expands it into per-level records.
 * Construct places four shared corner points twice, defines the scaled and rotated kid maps, picks
 * side links by mMinor, groups the sides into two frames, and ends with Prepare. MakeList starts
 * from four seeds turned by quarter turns about one point and splits entries breadth-first while
 * they are large enough. Along left and right borders it spawns neighbours instead of splitting.
 * Level-1 entries get a second pass with a finer cutoff, and the record levels are then shifted
 * down by two. MakeList reads maCorners and maKidSets, so Construct must run first.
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



public class  SquareLimit7 extends Fractal {
	
	/**
	 * nf0 is the corner and side count of prototile 0 and nf1 the same for prototile 1, whose
	 * entries follow prototile 0's in the shared arrays at offset nf0.
	 */
	private int nf0 = 4; // 4 corners
	private int nf1 = 4;
			
	/**
	 * mMinor selects the side layout in Construct and changes kid prototile choices in MakeList:
	 * 429 swaps choices and 433 adds a second point list.
	 */
	public SquareLimit7(int nIters, double aCenterX, double aCenterY, int minor) {
		super(2, nIters, aCenterX, aCenterY);
		mMinor = minor;
	}
	
	@Override
	public void Construct() {
		
		mScale = 200.0;
		// sqrt(1/2) ≈ 0.7071; applied twice it gives 0.5, so a grandchild is half its
		// grandparent's scale.
		double dReplication = Math.sqrt(1.0/2.0);
		
		int noc = GetNoc();
		maCorners = new Point2D[noc];
		
		// The same four points appear twice, (0,0), (-200,-200), (0,-200) and (200,-200); indices
		// 0–3 feed prototile 0 and 4–7 feed prototile 1.
		maCorners[0] = new Point2D(0.0, 0.0);
		maCorners[1] = new Point2D(-mScale, -mScale);
		maCorners[2] = new Point2D(0.0, -mScale);
		maCorners[3] = new Point2D(mScale, -mScale);
		maCorners[4] = new Point2D(0.0, 0.0);
		maCorners[5] = new Point2D(-mScale, -mScale);
		maCorners[6] = new Point2D(0.0, -mScale);
		maCorners[7] = new Point2D(mScale, -mScale);
		
		maPrototiles = new Prototile[nofPrototiles];		
		int nfp = 0;
		// The array size comes from the superclass's nofPrototiles, and slots 0 and 1 are written,
		// so it needs at least two.
		Prototile p = maPrototiles[0] = new Prototile(0, 4, nf0);
		for (int c = 0; c < nf0; c++) {
			maPrototiles[0].maCorners[c] = maCorners[c];
		}
		nfp += nf0;
		// From here p is prototile 1; its corner 2 is (0,-200), the same point as prototile 0's,
		// so the anchors below match either tile.
		p = maPrototiles[1] = new Prototile(0, 4, nf1);
		for (int c = 0; c < nf1; c++) {
			maPrototiles[1].maCorners[c] = maCorners[nfp+c];
		}
		
		// maKidSets must already have at least two slots. Kids 0 and 1 scale by 0.7071 and turn
		// -45°/+45° about (0,-200). Kids 2–5 keep full scale and are used only along borders in
		// MakeList.
		maKidSets[0] = new KidSet(6);
		KidSet k = maKidSets[0];
		MyAffine affine0 = new MyAffine(dReplication, Math.toRadians(-45), maPrototiles[0].maCorners[2]);
		MyAffine affine1 = new MyAffine(dReplication, Math.toRadians(45), maPrototiles[0].maCorners[2]);
		k.maKids[0] = new Kid(1, 0, affine0);
		k.maKids[1] = new Kid(1, 1, affine1);
		// leftAnchor and RightAnchor are both 2·(0,-200) = (0,-400); the left pair turns 180°/90°
		// and the right pair 180°/-90° about it.
		Point2D leftAnchor = p.maCorners[2].multiply(2.0);
		MyAffine affineL0 = new MyAffine(1.0, Math.toRadians(180), leftAnchor);
		MyAffine affineL1 = new MyAffine(1.0, Math.toRadians(90), leftAnchor);
		k.maKids[2] = new Kid(0, 0, affineL0);
		k.maKids[3] = new Kid(0, 1, affineL1);
		Point2D RightAnchor = p.maCorners[2].multiply(2.0);
		MyAffine affineR0 = new MyAffine(1.0, Math.toRadians(180), RightAnchor);
		MyAffine affineR1 = new MyAffine(1.0, Math.toRadians(-90), RightAnchor);
		k.maKids[4] = new Kid(0, 0, affineR0);
		k.maKids[5] = new Kid(0, 1, affineR1);
		
		// Set 1 serves entries of prototile 1. Kids 0 and 1 repeat set 0's split, while kids 2 and
		// 3 turn 135°/225° and only start the second pass of MakeList.
		maKidSets[1] = new KidSet(4);
		k = maKidSets[1];
		MyAffine affine2 = new MyAffine(dReplication, Math.toRadians(-45), maPrototiles[1].maCorners[2]);
		MyAffine affine3 = new MyAffine(dReplication, Math.toRadians(45), maPrototiles[1].maCorners[2]);
		k.maKids[0] = new Kid(0, 0, affine2);
		k.maKids[1] = new Kid(0, 1, affine3);
		MyAffine affineD0 = new MyAffine(dReplication, Math.toRadians(135), p.maCorners[2]);
		MyAffine affineD1 = new MyAffine(dReplication, Math.toRadians(225), p.maCorners[2]);
		k.maKids[2] = new Kid(0, 0, affineD0);
		k.maKids[3] = new Kid(0, 1, affineD1);
		
		mNoFrames = nofPrototiles;
		maFrames = new TsFrame[mNoFrames];
		maSides = new TsSideSubst[noc];
		
		// Java evaluates the array index first and then the arguments left to right, so sic = 0
		// stores (0, 0, 1, …) at index 0. Each block's fourth call passes nfp as its third
		// argument, linking the last side back to the first corner: (3, 3, 0) for prototile 0 and
		// (7, 7, 4) for prototile 1.
		nfp = 0;
		int sic = nfp;
		// Only the five listed minor values fill maSides; any other value leaves every slot null
		// before the frames copy them.
		switch(mMinor) {
			case 407:
				maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 1, 0, 0);
				maSides[sic] = new TsSideSubst(sic, sic++, sic, 5, 0, 0, 0);
				maSides[sic] = new TsSideSubst(sic, sic++, sic, 6, 0, 0, 0);
				maSides[sic] = new TsSideSubst(sic, sic, nfp, 7, 0, 0, 0);
				nfp += nf0;
				sic = nfp;
				maSides[sic] = new TsSideSubst(sic, sic++, sic, 6, 0, 1, 0);
				maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 1, 0);
				maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 1, 0);
				maSides[sic] = new TsSideSubst(sic, sic, nfp, 5, 0, 1, 0);
				break;
			case 429:
				maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 1, 0, 0);
				maSides[sic] = new TsSideSubst(sic, sic++, sic, 5, 0, 0, 0);
				maSides[sic] = new TsSideSubst(sic, sic++, sic, 6, 0, 0, 0);
				maSides[sic] = new TsSideSubst(sic, sic, nfp, 5, 0, 0, 0);
				nfp += nf0;
				sic = nfp;
				maSides[sic] = new TsSideSubst(sic, sic++, sic, 6, 0, 1, 0);
				maSides[sic] = new TsSideSubst(sic, sic++, sic, 5, 0, 1, 0);
				maSides[sic] = new TsSideSubst(sic, sic++, sic, 6, 0, 1, 0);
				maSides[sic] = new TsSideSubst(sic, sic, nfp, 7, 0, 1, 0);
				break;
			case 431:
				maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 1, 0, 0);
				maSides[sic] = new TsSideSubst(sic, sic++, sic, 6, 0, 0, 0);
				maSides[sic] = new TsSideSubst(sic, sic++, sic, 5, 0, 0, 0);
				maSides[sic] = new TsSideSubst(sic, sic, nfp, 7, 0, 0, 0);
				nfp += nf0;
				sic = nfp;
				maSides[sic] = new TsSideSubst(sic, sic++, sic, 5, 0, 1, 0);
				maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 1, 0);
				maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 1, 0);
				maSides[sic] = new TsSideSubst(sic, sic, nfp, 6, 0, 1, 0);
				break;
			case 432:
				maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 1, 0, 0);
				maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 0, 0);
				maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 0, 0);
				maSides[sic] = new TsSideSubst(sic, sic, nfp, 7, 0, 0, 0);
				nfp += nf0;
				sic = nfp;
				maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 1, 0);
				maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 1, 0);
				maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 1, 0);
				maSides[sic] = new TsSideSubst(sic, sic, nfp, 4, 0, 1, 0);
				break;
			case 433:
				maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 0, 0, 0);
				maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 1, 0, 0);
				maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 1, 0, 0);
				maSides[sic] = new TsSideSubst(sic, sic, nfp, 7, 0, 0, 0);
				nfp += nf0;
				sic = nfp;
				maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 1, 1, 0);
				maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 1, 0);
				maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 1, 0);
				maSides[sic] = new TsSideSubst(sic, sic, nfp, 4, 1, 1, 0);
				break;
		}
		
		// Frame 0 takes sides 0–3 and frame 1 takes sides 4–7, the same split as the corners.
		maFrames[0] = new TsFrame(nf0);
		for(int s=0; s<nf0; s++) {
			maFrames[0].maSides[s] = maSides[s];
		}
		maFrames[1] = new TsFrame(nf1);
		for(int s=0; s<nf1; s++) {
			maFrames[1].maSides[s] = maSides[nf0+s];
		}

		// There is one point list per GetNop(): list 0 joins corners 0 and 1, and for 433 list 1
		// joins corners 1 and 2.
		maPoints = new List [GetNop()];

		maPoints[0] = new ArrayList<MyPointX>();
		maPoints[0].add(new MyPointX(1, maPrototiles[0].maCorners[0]));
		maPoints[0].add(new MyPointX(1, maPrototiles[0].maCorners[1]));
		
		if(mMinor== 433) {
			maPoints[1] = new ArrayList<MyPointX>();
			maPoints[1].add(new MyPointX(1, maPrototiles[0].maCorners[1]));
			maPoints[1].add(new MyPointX(1, maPrototiles[0].maCorners[2]));
		}

		// Prepare runs only after corners, kids, sides and frames are all set.
		Prepare();
	}

	@Override
	public void MakeList(double curZoom, int width, int height, double threshold) {
		
		Init();

		maFractalEntrysDouble = new ArrayList<FractalEntry>();
		// For 429 the 90° and 270° seeds start as prototile 1 and the others as prototile 0; every
		// other minor uses prototile 0 for all four.
		int pix1 = (mMinor == 429? 1: 0);
		int pix2 = 0;
		
		int newIds[] = GetCcsInit();
				
		// With the corners above, pt_q0 = 2·(0,0)−(200,-200) = (-200,200) and pt_q3 = (200,200),
		// so pt_r0 = 2·pt_q0 − pt_q3 = (-600,200), the shared centre of the seeds.
		Point2D pt_q0 = maCorners[0].add(maCorners[0]).subtract(maCorners[3]);
		Point2D pt_q3 = maCorners[0].add(maCorners[0]).subtract(maCorners[1]);
		Point2D pt_r0 = (pt_q0.add(pt_q0)).subtract(pt_q3);
		
		// Each seed has scale 2 and a further quarter turn. Construct is called so that mMatrix
		// exists before it is read below.
		MyAffine affine0 = new MyAffine(2.0, Math.toRadians(0.0), pt_r0);
		affine0.Construct();
		MyAffine affine1 = new MyAffine(2.0, Math.toRadians(90.0), pt_r0);
		affine1.Construct();
		MyAffine affine2 = new MyAffine(2.0, Math.toRadians(180.0), pt_r0);
		affine2.Construct();
		MyAffine affine3 = new MyAffine(2.0, Math.toRadians(270.0), pt_r0);
		affine3.Construct();

		// Seeds sit at level 0 with both border flags set. A negative pa_rix (-1 to -4) marks the
		// 0°, 90°, 180° or 270° seed as parent instead of a record index. They are queued in the
		// order 90°, 180°, 270°, 0°.
		FractalEntry fe2 = new FractalEntry(0, pix1, newIds[1], affine1.mMatrix);
		fe2.mbLeftBorder = true;
		fe2.mbRightBorder = true;
		fe2.pa_rix = -2;
		maFractalEntrys.add(fe2);
		
		FractalEntry fe3 = new FractalEntry(0, pix2, newIds[2], affine2.mMatrix);
		fe3.mbLeftBorder = true;
		fe3.mbRightBorder = true;
		fe3.pa_rix = -3;
		maFractalEntrys.add(fe3);

		FractalEntry fe4 = new FractalEntry(0, pix1, newIds[3], affine3.mMatrix);
		fe4.mbLeftBorder = true;
		fe4.mbRightBorder = true;
		fe4.pa_rix = -4;
		maFractalEntrys.add(fe4);
		
		FractalEntry fe1 = new FractalEntry(0, pix2, newIds[0], affine0.mMatrix);
		fe1.mbLeftBorder = true;
		fe1.mbRightBorder = true;
		fe1.pa_rix = -1;
		maFractalEntrys.add(fe1);
		
		// Processing is breadth-first: entries leave from the front and kids join at the back. The
		// loop stops when the list empties or after 300000 entries.
		for(int i=0; i<300000 && maFractalEntrys.size() != 0; i++) {
			FractalEntry fa = maFractalEntrys.remove(0);
			// my_rix is the index the next record at this level will get, and kids receive it as
			// pa_rix. No record is added at levels 0 and 1, so their kids point at the current
			// list size.
			int my_rix = maaFractalRecords[fa.mLevel].size();
			if(fa.mLevel >= 2) {
				FractalRecord fr = new FractalRecord(fa.mIx, fa.mId, fa.mMatrix);
				fr.my_rix = my_rix;
				fr.pa_rix = fa.pa_rix;
				maaFractalRecords[fa.mLevel].add(fr);
			}
			else if (fa.mLevel == 1) {
				maFractalEntrysDouble.add(fa);
			}
			// mfLeft counts left kids minus right kids along the path; a net count of 2 or -2
			// stops normal splitting. An entry at ±2 without the matching border flag gets no
			// kids.
			if(fa.mfLeft == 2) {
				if(fa.mbLeftBorder) {
					// Border neighbours use full-scale kids 2 and 3 (left) or 4 and 5 (right) of
					// set 0 and stay at the parent's level. The first keeps the ±2 count so the
					// chain continues, and the second carries the border flag on.
					KidSet mKidSetLeftBorder = maKidSets[0];
					int j = 0;
					Kid kid1 = mKidSetLeftBorder.maKids[j+2];
					MyMatrix mm1 = kid1.mAffine.mMatrix.preMul(fa.mMatrix);
					// For 429 the first border neighbour flips prototile 0↔1; otherwise it keeps
					// the parent's.
					int kid_ix1 = (mMinor == 429? 1-fa.mIx: fa.mIx);
					int kidid1 = GetCcsNeighbour(fa, kid_ix1, j);
					FractalEntry fek1 = new FractalEntry(fa.mLevel, kid_ix1, kidid1, mm1, fa.mId);
					fek1.mfLeft = 2;
					fek1.pa_rix = my_rix;
					maFractalEntrys.add(fek1);
	
					j = 1;
					Kid kid2 = mKidSetLeftBorder.maKids[j+2];
					MyMatrix mm2 = kid2.mAffine.mMatrix.preMul(fa.mMatrix);
					int kid_ix2 = fa.mIx;
					int kidid2 = GetCcsNeighbour(fa, kid_ix2, j);
					FractalEntry fek2 = new FractalEntry(fa.mLevel, kid_ix2, kidid2, mm2, fa.mId);
					fek2.mbLeftBorder = true;
					fek2.pa_rix = my_rix;
					maFractalEntrys.add(fek2);
				}
			}
			else if(fa.mfLeft == -2) {
				if(fa.mbRightBorder) {
					KidSet mKidSetRightBorder = maKidSets[0];
					int j = 0;
					Kid kid3 = mKidSetRightBorder.maKids[j+4];
					MyMatrix mm3 = kid3.mAffine.mMatrix.preMul(fa.mMatrix);
					int kid_ix3 = (mMinor == 429? 1-fa.mIx: fa.mIx);
					int kidid3 = GetCcsNeighbour(fa, kid_ix3, j);
					FractalEntry fek3 = new FractalEntry(fa.mLevel, kid_ix3, kidid3, mm3, fa.mId);
					fek3.mfLeft = -2;
					fek3.pa_rix = my_rix;
					maFractalEntrys.add(fek3);
	
					j = 1;
					Kid kid4 = mKidSetRightBorder.maKids[j+4];
					MyMatrix mm4 = kid4.mAffine.mMatrix.preMul(fa.mMatrix);
					int kid_ix4 = fa.mIx;
					int kidid4 = GetCcsNeighbour(fa, kid_ix4, j);
					FractalEntry fek4 = new FractalEntry(fa.mLevel, kid_ix4, kidid4, mm4, fa.mId);
					fek4.mbRightBorder = true;
					fek4.pa_rix = my_rix;
					maFractalEntrys.add(fek4);
				}
			}
			else {
				
				// In a normal split kid 0 adds 1 to mfLeft and inherits the left border, while kid
				// 1 subtracts 1 and inherits the right border.
				KidSet ks = maKidSets[fa.mIx];
			
				int j = 0;
				Kid kid = ks.maKids[j];
				MyMatrix mm = kid.mAffine.mMatrix.preMul(fa.mMatrix);
				// By default the kid's prototile alternates as 1 − parent. For 429, kid 0 gets 0
				// and kid 1 gets 1 below level 2, swapped from level 2 on.
				int kid_ix = (mMinor == 429? 0: 1-fa.mIx);
				if(mMinor == 429 && fa.mLevel >= 2) kid_ix = 1;
				// ds scales the kid matrix's radius by mScale and curZoom, and the kid is queued
				// only when ds > threshold; e.g. radius 0.5 at zoom 1 gives 200·0.5 = 100.
				double ds = mScale * mm.GetRadius() * curZoom;
					if(ds > threshold) {
						int kidid = GetCcs(fa, kid_ix, j);
						FractalEntry fek = new FractalEntry(fa.mLevel + 1, kid_ix, kidid, mm, fa.mId);
						fek.mfLeft = fa.mfLeft + 1;
						fek.mbLeftBorder = fa.mbLeftBorder;
						fek.pa_rix = my_rix;
						maFractalEntrys.add(fek);
					}

				j = 1;
				kid = ks.maKids[j];
				mm = kid.mAffine.mMatrix.preMul(fa.mMatrix);
				kid_ix = (mMinor == 429? 1: 1-fa.mIx);
				if(mMinor == 429 && fa.mLevel >= 2) kid_ix = 0;
				ds = mScale * mm.GetRadius() * curZoom;
					if(ds > threshold) {
						int kidid = GetCcs(fa, kid_ix, j);
						FractalEntry fek = new FractalEntry(fa.mLevel + 1, kid_ix, kidid, mm, fa.mId);
						fek.mfLeft = fa.mfLeft - 1;
						fek.mbRightBorder = fa.mbRightBorder;
						fek.pa_rix = my_rix;
						maFractalEntrys.add(fek);
					}
			} // end if(fa.mfLeft) else
				
		} // end for
		// The second pass uses a tenfold smaller cutoff, so it keeps splitting kids down to
		// threshold/10.
		threshold /= 10.0;
		int ndf = maFractalEntrysDouble.size();
		for(int df=0; df<ndf; df++) {
			// Each saved level-1 entry seeds a fresh run over the same queue.
			FractalEntry fad = maFractalEntrysDouble.remove(0);
			int my_rix = maaFractalRecords[fad.mLevel].size();

			KidSet ks = maKidSets[1];
		
			int j = 0;
			Kid kid = ks.maKids[j+2];
			MyMatrix mm = kid.mAffine.mMatrix.preMul(fad.mMatrix);
			int kid_ix = 0;
			int mleft1 = 0;
			int mleft2 = 0;
			
			// Exactly one starting kid gets a nonzero count: the first gets -3 for right-border
			// entries, otherwise the second gets 3.
			if(fad.mbRightBorder) {
				mleft1 = -3;
			}
			else mleft2 = 3;
			
			// These two kids are queued without a size check.
			int kidid = GetCcs(fad, kid_ix, j);
			FractalEntry fek = new FractalEntry(fad.mLevel + 1, kid_ix, kidid, mm, fad.mId);
			fek.mfLeft = mleft1;
			fek.pa_rix = my_rix;
			maFractalEntrys.add(fek);

			j = 1;
			kid = ks.maKids[j+2];
			mm = kid.mAffine.mMatrix.preMul(fad.mMatrix);
			kid_ix = (mMinor == 429? 1: 0);
			int kidid1 = GetCcs(fad, kid_ix, j);
			FractalEntry fek1 = new FractalEntry(fad.mLevel + 1, kid_ix, kidid1, mm, fad.mId);
			fek1.mfLeft = mleft2;
			fek1.pa_rix = my_rix;
			maFractalEntrys.add(fek1);
			
			// Here, unlike the first pass, every entry is recorded, and an entry splits only while
			// its mfLeft is nonzero.
			for(int i=0; i<300000 && maFractalEntrys.size() != 0; i++) {
				FractalEntry fa = maFractalEntrys.remove(0);
				my_rix = maaFractalRecords[fa.mLevel].size();
				FractalRecord fr = new FractalRecord(fa.mIx, fa.mId, fa.mMatrix);
				fr.my_rix = my_rix;
				fr.pa_rix = fa.pa_rix;
				maaFractalRecords[fa.mLevel].add(fr);

				// A negative count gives 3 to kid 1 and 0 to kid 0, and a positive count gives -3
				// to kid 0 and 0 to kid 1. The nonzero count thus moves to one kid per level, and
				// an entry at 0 stops.
				if(fa.mfLeft != 0) {
					if(fa.mfLeft < 0) {
						mleft1 = 0;
						mleft2 = 3;
					}
					else {
						mleft1 = -3;
						mleft2 = 0;
					}
					ks = maKidSets[fa.mIx];
					j = 0;
					kid = ks.maKids[j];
					mm = kid.mAffine.mMatrix.preMul(fa.mMatrix);
					// For 429, kid 0 is prototile 1 and kid 1 is prototile 0; other minors
					// alternate.
					kid_ix = (mMinor == 429? 1: 1-fa.mIx);
					double ds = mScale * mm.GetRadius() * curZoom;
					if(ds > threshold) {
						int kidid2 = GetCcs(fa, kid_ix, j);
						FractalEntry fek2 = new FractalEntry(fa.mLevel + 1, kid_ix, kidid2, mm, fa.mId);
						fek2.mfLeft = mleft1;
						fek2.pa_rix = my_rix;
						maFractalEntrys.add(fek2);
					}
					
					j = 1;
					kid = ks.maKids[j];
					mm = kid.mAffine.mMatrix.preMul(fa.mMatrix);
					kid_ix = (mMinor == 429? 0: 1-fa.mIx);
					ds = mScale * mm.GetRadius() * curZoom;
					if(ds > threshold) {
						int kidid2 = GetCcs(fa, kid_ix, j);
						FractalEntry fek2 = new FractalEntry(fa.mLevel + 1, kid_ix, kidid2, mm, fa.mId);
						fek2.mfLeft = mleft2;
						fek2.pa_rix = my_rix;
						maFractalEntrys.add(fek2);
					}
				}
			}
		}
		// shift the records down two levels and clear the top two
		int nl1 = maaFractalRecords.length;
		// This method adds no records at levels 0 and 1, so after the shift level 2 becomes level
		// 0. The array needs at least two levels.
		for(int l=2; l<nl1; l++) {
			maaFractalRecords[l-2] = maaFractalRecords[l];
		}
		maaFractalRecords[nl1-2] = null;
		maaFractalRecords[nl1-1] = null;
	}

	/**
	 * All three counts are 8, two prototiles of four. Construct sizes maCorners and maSides with
	 * GetNoc and fills indices 0–7.
	 */
	@Override
	public int GetNof() {
		return nf0 + nf1;
	}

	@Override
	public int GetNoc()  {
		return nf0 + nf1;
	}
	
	@Override
	public int GetNos() {
		return nf0 + nf1;
	}
	
	@Override
	public int GetNop() {
		// Only minor 433 builds a second point list in Construct.
		return (mMinor == 433? 2: 1);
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
