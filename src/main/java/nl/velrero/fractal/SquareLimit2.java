/*
 * Builds a two-prototile substitution fractal on 200-unit squares and expands it into per-level
 * records for drawing. Construct fills corners, prototiles, kid sets, side substitutions chosen by
 * mMinor, frames and point lists, then calls Prepare. MakeList reads maKidSets and mMinor, so it
 * must run after Construct. It seeds four root entries rotated by quarter turns and works through
 * a queue breadth first. Each entry becomes a FractalRecord at its level and pushes either two
 * shrunken child entries or, at a turn count of plus or minus 2, two same-size border entries,
 * with records linked to parents through pa_rix.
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

public class SquareLimit2 extends Fractal {

	/**
	 * Corners, sides and frame slots per prototile; nf0 is also the offset where prototile 1's
	 * corners and sides begin, and the Get counts below return the sum, 8.
	 */
	private int nf0 = 4;
	private int nf1 = 4;

	/**
	 * minor picks one of the side tables in Construct (402, 409, 411, 412 or 413); 409 also
	 * changes prototile choice in MakeList and 413 adds a second point list.
	 */
	public SquareLimit2(int nIters, double aCenterX, double aCenterY, int minor) {
		super(2, nIters, aCenterX, aCenterY);
		mMinor = minor;
	}

	@Override
	public void Construct() {
		mScale = 200;
		// Scale of each subdividing kid: two steps of sqrt(.5) halve a size, e.g. 200 becomes
		// about 141.4 and then 100.
		double dReplication = Math.sqrt(.5);

		int noc = GetNoc(); // the number of corners
		maCorners = new Point2D[noc];

		maCorners[0] = new Point2D(0, 0);
		maCorners[1] = new Point2D(-mScale, -mScale);
		maCorners[2] = new Point2D(0, -mScale);
		maCorners[3] = new Point2D(mScale, -mScale);
		
		// The second prototile gets its own copy of the same four corners at offset nf0, so corner
		// and side indices 4 to 7 belong to it.
		maCorners[4] = new Point2D(0, 0);
		maCorners[5] = new Point2D(-mScale, -mScale);
		maCorners[6] = new Point2D(0, -mScale);
		maCorners[7] = new Point2D(mScale, -mScale);

		maPrototiles = new Prototile[nofPrototiles];

		int nfp = 0;

		Prototile p = maPrototiles[0] = new Prototile(0, 4, nf0);

		for (int c = 0; c < nf0; c++) {
			maPrototiles[0].maCorners[c] = maCorners[c];
		}
		nfp += nf0;
		
		// From here p is prototile 1, so both anchors below come from its corner 2.
		p = maPrototiles[1] = new Prototile(0, 4, nf1);

		for (int c = 0; c < nf1; c++) {
			maPrototiles[1].maCorners[c] = maCorners[nfp + c];
		}

		// Kids 0 and 1 subdivide prototile 0; kids 2 and 3 serve the left border and kids 4 and 5
		// the right border, and MakeList takes border kids from this set whatever the entry's
		// prototile.
		maKidSets[0] = new KidSet(6);

		KidSet k = maKidSets[0];

		MyAffine affine0 = new MyAffine(dReplication, Math.toRadians(-45), //
				maPrototiles[0].maCorners[2]);

		MyAffine affine1 = new MyAffine(dReplication, Math.toRadians(45), //
				maPrototiles[0].maCorners[2]);

		k.maKids[0] = new Kid(1, 0, affine0);
		k.maKids[1] = new Kid(1, 1, affine1);
		
		// Corner 2 is (0, -200), so the anchor is (0, -400); border kids keep scale 1 and only
		// rotate about it, the right ones by -90 instead of 90.
		Point2D leftAnchor = p.maCorners[2].multiply(2);
		MyAffine affineL0 = new MyAffine(1, Math.toRadians(180), //
				leftAnchor);
		MyAffine affineL1 = new MyAffine(1, Math.toRadians(90), //
				leftAnchor);
		
		k.maKids[2] = new Kid(0, 0, affineL0);
		k.maKids[3] = new Kid(0, 1, affineL1);
		
		Point2D RightAnchor = p.maCorners[2].multiply(2);
		MyAffine affineR0 = new MyAffine(1, Math.toRadians(180), //
				RightAnchor);
		MyAffine affineR1 = new MyAffine(1, Math.toRadians(-90), //
				RightAnchor);
		
		k.maKids[4] = new Kid(0, 0, affineR0);
		k.maKids[5] = new Kid(0, 1, affineR1);
		
		maKidSets[1] = new KidSet(2);
		k = maKidSets[1];
		MyAffine affine2 = new MyAffine(dReplication, Math.toRadians(-45), //
				maPrototiles[1].maCorners[2]);

		MyAffine affine3 = new MyAffine(dReplication, Math.toRadians(45), //
				maPrototiles[1].maCorners[2]);

		k.maKids[0] = new Kid(0, 0, affine2);
		k.maKids[1] = new Kid(0, 1, affine3);

		mNoFrames = nofPrototiles;
		maFrames = new TsFrame[mNoFrames];

		maSides = new TsSideSubst[noc];
		nfp = 0;
		// Java evaluates the array index first, then arguments left to right, so with sic 0 the
		// call is TsSideSubst(0, 0, 1, ...) stored at maSides[0] and sic ends at 1; each side runs
		// from corner c to c+1.
		int sic = nfp;
		// Cases differ only in the last four arguments; any other mMinor leaves every maSides
		// entry null.
		switch (mMinor) {
		case 402:
			// first prototile
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 1, 0, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 5, 0, 0, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 6, 0, 0, 0);
			// The last side closes the loop to the prototile's first corner: side 3 runs from
			// corner 3 to 0, and later side 7 from 7 to 4.
			maSides[sic] = new TsSideSubst(sic, sic, nfp, 7, 0, 0, 0);

			nfp += nf0; //second prototile
			sic = nfp;
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 6, 0, 1, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 1, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 1, 0);
			maSides[sic] = new TsSideSubst(sic, sic, nfp, 5, 0, 1, 0);
			break;
		case 409:
			// first prototile
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 1, 0, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 5, 0, 0, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 6, 0, 0, 0);
			maSides[sic] = new TsSideSubst(sic, sic, nfp, 5, 0, 0, 0);

			nfp += nf0; //second prototile
			sic = nfp;
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 6, 0, 1, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 5, 0, 1, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 6, 0, 1, 0);
			maSides[sic] = new TsSideSubst(sic, sic, nfp, 7, 0, 1, 0);
			
			break;
		case 411:
			// first prototile
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 1, 0, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 6, 0, 0, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 5, 0, 0, 0);
			maSides[sic] = new TsSideSubst(sic, sic, nfp, 7, 0, 0, 0);

			nfp += nf0; //second prototile
			sic = nfp;
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 5, 0, 1, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 1, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 1, 0);
			maSides[sic] = new TsSideSubst(sic, sic, nfp, 6, 0, 1, 0);
			break;
		case 412:
			// first prototile
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 1, 0, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 0, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 0, 0);
			maSides[sic] = new TsSideSubst(sic, sic, nfp, 7, 0, 0, 0);

			nfp += nf0; //second prototile
			sic = nfp;
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 1, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 1, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 1, 0);
			maSides[sic] = new TsSideSubst(sic, sic, nfp, 4, 0, 1, 0);
			break;
			
		case 413:
			// first prototile
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 0, 0, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 1, 0, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 1, 0, 0);
			maSides[sic] = new TsSideSubst(sic, sic, nfp, 7, 0, 0, 0);

			nfp += nf0; //second prototile
			sic = nfp;
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 1, 1, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 1, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 1, 0);
			maSides[sic] = new TsSideSubst(sic, sic, nfp, 4, 1, 1, 0);
			break;
		}

		// Frame 0 takes sides 0 to 3 and frame 1 sides 4 to 7, matching the corner offsets.
		maFrames[0] = new TsFrame(nf0);
		for (int s = 0; s < nf0; s++) {
			maFrames[0].maSides[s] = maSides[s];
		}

		maFrames[1] = new TsFrame(nf1);
		for (int s = 0; s < nf1; s++) {
			maFrames[1].maSides[s] = maSides[nf0 + s];
		}

		// List 0 is the segment from (0, 0) to (-200, -200); 413 adds a list from (-200, -200) to
		// (0, -200), which is why GetNop returns 2 for it.
		maPoints = new List[GetNop()];
		maPoints[0] = new ArrayList<MyPointX>();
		maPoints[0].add(new MyPointX(1, maPrototiles[0].maCorners[0]));
		maPoints[0].add(new MyPointX(1, maPrototiles[0].maCorners[1]));

		if (mMinor == 413) {
			maPoints[1] = new ArrayList<MyPointX>();
			maPoints[1].add(new MyPointX(1, maPrototiles[0].maCorners[1]));
			maPoints[1].add(new MyPointX(1, maPrototiles[0].maCorners[2]));
			
		}
		Prepare();
	}

	@Override
	public void MakeList(double curZoom, int width, int height, double threshold) {
		Init();
		// Under 409 the 90 and 270 degree roots start as prototile 1, the other two as prototile
		// 0.
		int pix = mMinor == 409 ? 1 : 0;
		int[] newIds = GetCcsInit();

		FractalEntry fe1 = new FractalEntry(0, 0, newIds[0], new MyMatrix());
		fe1.mbLeftBorder = true;
		fe1.mbRightBorder = true;
		// Root parent indices are -1 to -4, apart from any record index, which starts at 0.
		fe1.pa_rix = -1;
		maFractalEntrys.add(fe1);
		
		MyMatrix m2 = MyMatrix.Rotate(Math.PI / 2);
		FractalEntry fe2 = new FractalEntry(0, pix, newIds[1], m2);
		fe2.mbLeftBorder = true;
		fe2.mbRightBorder = true;
		fe2.pa_rix = -2;
		maFractalEntrys.add(fe2);

		MyMatrix m3 = MyMatrix.Rotate(Math.PI);
		FractalEntry fe3 = new FractalEntry(0, 0, newIds[2], m3);
		fe3.mbLeftBorder = true;
		fe3.mbRightBorder = true;
		fe3.pa_rix = -3;
		maFractalEntrys.add(fe3);

		MyMatrix m4 = MyMatrix.Rotate(3 * Math.PI / 2);
		FractalEntry fe4 = new FractalEntry(0, pix, newIds[3], m4);
		fe4.mbLeftBorder = true;
		fe4.mbRightBorder = true;
		fe4.pa_rix = -4;
		maFractalEntrys.add(fe4);
				
		// The queue is first in, first out, so levels fill breadth first; the loop ends when it
		// empties or after 300000 entries.
		for (int i = 0; i < 300000; i++) {
			if (maFractalEntrys.size() == 0)
				break;
			FractalEntry fe = maFractalEntrys.remove(0);

			FractalRecord fr = new FractalRecord(fe.mIx, fe.mId, fe.mMatrix);
			// The record's position in its level list, taken before the add, becomes pa_rix of
			// every entry pushed from here.
			int my_rix = maaFractalRecords[fe.mLevel].size();
			fr.my_rix = my_rix;
			fr.pa_rix = fe.pa_rix;
			
			maaFractalRecords[fe.mLevel].add(fr);

			// A count of 2 means a net two more kid-0 than kid-1 steps; only left-border entries
			// then get kids, at the same level and scale with no threshold test, and other entries
			// at 2 end here.
			if (fe.mfLeft == 2) {
				if(fe.mbLeftBorder) {
				KidSet mKidSetLeftBorder = maKidSets[0];
				int j = 0;
				Kid kid1 = mKidSetLeftBorder.maKids[j + 2];
				MyMatrix mm1 = kid1.mAffine.mMatrix.preMul(fe.mMatrix);
				// Under 409 this border kid flips between prototiles 0 and 1; otherwise it keeps
				// the parent's.
				int kid_ix1 = mMinor == 409 ? 1 - fe.mIx : fe.mIx;
				int kidid1 = GetCcsNeighbour(fe, kid_ix1, j);
				FractalEntry fek1 = new FractalEntry(fe.mLevel, //
						kid_ix1, kidid1, mm1, fe.mId);
				// fek1 keeps the count at 2 so it returns to this branch, while fek2 carries the
				// left-border flag instead.
				fek1.mfLeft = 2;
				fek1.pa_rix = my_rix;
				maFractalEntrys.add(fek1);

				j = 1;
				Kid kid2 = mKidSetLeftBorder.maKids[j + 2];
				MyMatrix mm2 = kid2.mAffine.mMatrix.preMul(fe.mMatrix);
				int kid_ix2 = fe.mIx;
				int kidid2 = GetCcsNeighbour(fe, kid_ix2, j);
				FractalEntry fek2 = new FractalEntry(fe.mLevel, kid_ix2, kidid2, mm2, fe.mId);
				fek2.mbLeftBorder = true;
				fek2.pa_rix = my_rix;
				maFractalEntrys.add(fek2);
				}
			} else if (fe.mfLeft == -2) {
				// Mirror of the left case for a count of -2, using kids 4 and 5 and the
				// right-border flag.
				if(fe.mbRightBorder) {
				KidSet mKidSetRightBorder = maKidSets[0];
				int j = 0;
				Kid kid3 = mKidSetRightBorder.maKids[j + 4];
				MyMatrix mm3 = kid3.mAffine.mMatrix.preMul(fe.mMatrix);
				int kid_ix3 = mMinor == 409 ? 1 - fe.mIx : fe.mIx; // 0 or 1

				int kidid3 = GetCcsNeighbour(fe, kid_ix3, j);
				FractalEntry fek3 = new FractalEntry(fe.mLevel, //
						kid_ix3, kidid3, mm3, fe.mId);
				fek3.mfLeft = -2;
				fek3.pa_rix = my_rix;
				maFractalEntrys.add(fek3);

				j = 1;
				Kid kid4 = mKidSetRightBorder.maKids[j + 4];
				MyMatrix mm4 = kid4.mAffine.mMatrix.preMul(fe.mMatrix);
				int kid_ix4 = fe.mIx;
				int kidid4 = GetCcsNeighbour(fe, kid_ix4, j);
				FractalEntry fek4 = new FractalEntry(fe.mLevel, kid_ix4, kidid4, mm4, fe.mId);
				fek4.mbRightBorder = true;
				fek4.pa_rix = my_rix;
				maFractalEntrys.add(fek4);
				}
			} else {
				// Interior entries subdivide with their own prototile's kid set; each kid is
				// queued at the next level only while its size ds exceeds threshold.
				KidSet ks = maKidSets[fe.mIx];

				int j = 0;
				Kid kid = ks.maKids[j];
				MyMatrix mm = kid.mAffine.mMatrix.preMul(fe.mMatrix);
				// Outside 409 both kids switch prototile, e.g. mIx 0 gives kids of prototile 1;
				// under 409 kid 0 is always prototile 1 and kid 1 always prototile 0.
				int kid_ix = mMinor == 409 ? 1 :  1 - fe.mIx;
				
				// ds is the composed matrix's radius times the 200-unit scale and the zoom, so
				// subdivision stops once it falls to threshold or below.
				double ds = mScale * mm.GetRadius() * curZoom;
				if (ds > threshold) {

					int kidid = GetCcs(fe, kid_ix, j);
					FractalEntry fek = new FractalEntry(fe.mLevel + 1, //
							kid_ix, kidid, mm, fe.mId);
					// Kid 0 adds one to the count and copies only the left-border flag; kid 1
					// subtracts one and copies only the right one, so a flag passes only along the
					// edge it names.
					fek.mfLeft = fe.mfLeft + 1;
					fek.mbLeftBorder = fe.mbLeftBorder;
					fek.pa_rix = my_rix;

					maFractalEntrys.add(fek);
				}

				j = 1;
				kid = ks.maKids[j];
				mm = kid.mAffine.mMatrix.preMul(fe.mMatrix);
				kid_ix = mMinor == 409 ? 0 : 1 - fe.mIx;
				ds = mScale * mm.GetRadius() * curZoom;
				if (ds > threshold) {

					int kidid = GetCcs(fe, kid_ix, j);
					FractalEntry fek = new FractalEntry(fe.mLevel + 1, //
							kid_ix, kidid, mm, fe.mId);
					fek.mfLeft = fe.mfLeft - 1;
					fek.mbRightBorder = fe.mbRightBorder;
					fek.pa_rix = my_rix;
					
					maFractalEntrys.add(fek);
				}
			}
		}
	}

	@Override
	public int GetNof() {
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

	/**
	 * One point list, or two for 413, matching Construct.
	 */
	@Override
	public int GetNop() {
		return mMinor == 413 ? 2 : 1;
	}

	@Override
	public int GetNom() {
		return 4;
	}

	/**
	 * Four orientations, one per quarter-turn root in MakeList.
	 */
	@Override
	public int GetNofOrientations() {
		return 4;
	}
}
