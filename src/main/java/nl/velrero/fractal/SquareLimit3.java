/*
 * Builds a one-prototile substitution fractal on a 200-unit square and expands it into per-level
 * records. Construct sets four corners, two kids that shrink by sqrt(.5) and rotate by -45 and 45
 * degrees about (0, -200), a closed loop of four sides, one frame and one point list, then calls
 * Prepare. MakeList seeds four roots at quarter-turn rotations and expands a queue breadth first.
 * The counts mfLeft and mfRight limit how many kids in a row can take the same kid index.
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

public class SquareLimit3 extends Fractal {

	private int nf0 = 4;

	public SquareLimit3(int nIters, double aCenterX, double aCenterY) {
		super(1, nIters, aCenterX, aCenterY);
	}

	@Override
	public void Construct() {
		mScale = 200;
		double dReplication = Math.sqrt(.5);
				
		int noc = GetNoc(); // the number of corners
		maCorners = new Point2D[noc];

		maCorners[0] = new Point2D(0, 0);
		maCorners[1] = new Point2D(-mScale, -mScale);
		maCorners[2] = new Point2D(0, -mScale);
		maCorners[3] = new Point2D(mScale, -mScale);

		Prototile p = maPrototiles[0] = new Prototile(0, 4, nf0);

		for (int c = 0; c < nf0; c++) {
			p.maCorners[c] = maCorners[c];
		}

		maKidSets[0] = new KidSet(2);

		KidSet k = maKidSets[0];
		
		MyAffine affine0 = new MyAffine(dReplication, Math.toRadians(-45), //
				p.maCorners[2]);

		MyAffine affine1 = new MyAffine(dReplication, Math.toRadians(45), //
				p.maCorners[2]);

		k.maKids[0] = new Kid(0, 0, affine0);
		k.maKids[1] = new Kid(0, 1, affine1);
	
		mNoFrames = nofPrototiles;
		maFrames = new TsFrame[mNoFrames];

		maSides = new TsSideSubst[noc];

		// Each side runs from corner i to i+1, the last closing back to corner 0.
		maSides[0] = new TsSideSubst(0, 0, 1, 1, 1, 0, 0);
		maSides[1] = new TsSideSubst(1, 1, 2, 7, 0, 0, 0);
		maSides[2] = new TsSideSubst(2, 2, 3, 4, 0, 0, 0);
		maSides[3] = new TsSideSubst(3, 3, 0, 7, 0, 0, 0);

		maFrames[0] = new TsFrame(nf0);
		// The frame holds the same array as maSides, not a copy, so a change to either is seen by
		// both.
		maFrames[0].maSides = maSides;
		
		maPoints = new List[GetNop()];
		maPoints[0] = new ArrayList<MyPointX>();
		maPoints[0].add(new MyPointX(1, p.maCorners[0]));
		maPoints[0].add(new MyPointX(1, p.maCorners[1]));
		Prepare();
	}

	@Override
	public void MakeList(double curZoom, int width, int height, double threshold) {
		
		Init();
		int[] newIds = GetCcsInit();

		FractalEntry fe1 = new FractalEntry(0, 0, newIds[0], new MyMatrix());
		// Both counts start at 3, the cap they can climb back to.
		fe1.mfLeft = 3;
		fe1.mfRight = 3;
		
		maFractalEntrys.add(fe1);
		
		MyMatrix m2 = MyMatrix.Rotate(Math.PI / 2);
		FractalEntry fe2 = new FractalEntry(0, 0, newIds[1], m2);
		fe2.mfLeft = 3;
		fe2.mfRight = 3;
		maFractalEntrys.add(fe2);

		MyMatrix m3 = MyMatrix.Rotate(Math.PI);
		FractalEntry fe3 = new FractalEntry(0, 0, newIds[2], m3);
		fe3.mfLeft = 3;
		fe3.mfRight = 3;
		maFractalEntrys.add(fe3);

		MyMatrix m4 = MyMatrix.Rotate(3 * Math.PI / 2);
		FractalEntry fe4 = new FractalEntry(0, 0, newIds[3], m4);
		fe4.mfLeft = 3;
		fe4.mfRight = 3;
		maFractalEntrys.add(fe4);
		
		// Entries are taken from the front, so they are handled level by level, up to 300000 of
		// them.
		for (int i = 0; i < 300000; i++) {
			if (maFractalEntrys.size() == 0)
				break;
			FractalEntry fe = maFractalEntrys.remove(0);

			FractalRecord fr = new FractalRecord(fe.mIx, fe.mId, fe.mMatrix);
			maaFractalRecords[fe.mLevel].add(fr);

			// an entry with an exhausted left or right count gets no kids
			if (fe.mfLeft != 0 && fe.mfRight != 0) {
				KidSet ks = maKidSets[fe.mIx];
				
				int j = 0;
				Kid kid = ks.maKids[j];
				MyMatrix mm = kid.mAffine.mMatrix.preMul(fe.mMatrix);
				// With one prototile every kid is prototile 0.
				int kid_ix = fe.mIx;
				double ds = mScale * mm.GetRadius() * curZoom;
				if (ds > threshold) {
					int kidid = GetCcs(fe, kid_ix, j);
					FractalEntry fek = new FractalEntry(fe.mLevel + 1, //
							kid_ix, kidid, mm, fe.mId);
					// Each kid lowers its own side's count and raises the other's, capped at 3;
					// e.g. from (3, 3) three kid-0 steps give (0, 3), which gets no kids, while a
					// kid-1 step from (1, 3) gives (2, 2).
					fek.mfLeft = fe.mfLeft -1;
					fek.mfRight = Math.min(3, fe.mfRight + 1);
					maFractalEntrys.add(fek);
				}

				j = 1;
				kid = ks.maKids[j];
				mm = kid.mAffine.mMatrix.preMul(fe.mMatrix);
				ds = mScale * mm.GetRadius() * curZoom;
				
				if (ds > threshold) {
					int kidid = GetCcs(fe, kid_ix, j);
					FractalEntry fek = new FractalEntry(fe.mLevel + 1, //
							kid_ix, kidid, mm, fe.mId);
					fek.mfLeft = Math.min(3, fe.mfLeft + 1);
					fek.mfRight = fe.mfRight - 1;
					maFractalEntrys.add(fek);
				}
			}
		}
	}

	@Override
	public int GetNof() {
		return nf0;
	}

	@Override
	public int GetNoc() {
		return nf0;
	}

	@Override
	public int GetNos() {
		return nf0;
	}

	@Override
	public int GetNop() {
		return 1;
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
