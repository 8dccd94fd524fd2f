/*
 * Builds a substitution tiling from an isosceles right triangle with corners (0,0), (-200,-200),
 * (0,-200) and (200,-200), and lists the tiles to draw at a given zoom. Minor 451 uses one
 * prototile, while minors 452 to 456 use two prototiles with identical geometry but different side
 * labels. Construct fills the corners, prototiles, five-kid sets, side substitutions, frames and
 * point lists, then calls Prepare. MakeList seeds four copies rotated in quarter turns and expands
 * them through a FIFO queue. A state machine picks which of the five kids each tile spawns, and
 * kids too small on screen are dropped.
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

public class FtilingSquare extends Fractal {
	
	/**
	 * Four corners and four sides per prototile; these are used as loop bounds and as the offset
	 * (nfp) where the second prototile's corners and sides start.
	 */
	private int nf0 = 4;
	private int nf1 = 4;
	
	/**
	 * The first superclass argument is 1 for minor 451 and 2 otherwise, which matches the one or
	 * two prototiles and kid sets that Construct fills.
	 */
	public FtilingSquare(int nIters, double aCenterX, double aCenterY, int minor) {
		super(minor==451?1:2, nIters, aCenterX, aCenterY);
		mMinor = minor;
	}
	
	
	@Override
	public void Construct() {
		// Corner 0 is the right-angle apex at the origin, corners 1 and 3 end the hypotenuse, and
		// corner 2 is its midpoint.
		mScale = 200;
		int noc = GetNoc();
		maCorners = new Point2D[noc];
		maCorners[0] = new Point2D(0,0);
		maCorners[1] = new Point2D(-mScale,-mScale);
		maCorners[2] = new Point2D(0,-mScale);
		maCorners[3] = new Point2D(mScale,-mScale);
		// The second prototile reuses the same four points at indices 4 to 7, so both prototiles
		// differ only in their side labels.
		if (mMinor != 451) {
			maCorners[4] = new Point2D(0,0);
			maCorners[5] = new Point2D(-mScale,-mScale);
			maCorners[6] = new Point2D(0,-mScale);
			maCorners[7] = new Point2D(mScale,-mScale);
		}
		
		// Prototiles and labeling
		int nfp = 0;
		// The local p is later reassigned to prototile 1 when there are two prototiles;
		// maPoints[0] is built from whichever one p holds last.
		Prototile p = maPrototiles[0] = new Prototile (0, 4, nf0);
		for (int c=0; c<nf0; c++) {
			maPrototiles[0].maCorners[c] = maCorners[c];
		}
		if (mMinor != 451) {
			nfp += nf0;
			p = maPrototiles[1] = new Prototile (0, 4, nf1);
			for (int c=0; c<nf1; c++) {
				maPrototiles[1].maCorners[c] = maCorners[nfp+c];
			}
		}
		// Prepare maKidSets
		// replication
		maKidSets[0] = new KidSet (5);
		KidSet k = maKidSets[0];
		// Scaling by sqrt(0.5) ≈ 0.7071 turns the hypotenuse (length 400) into a leg of length
		// 200·√2·0.7071 = 200, so a scaled triangle fits a half of the parent.
		double dReplication = Math.sqrt(0.5);
		MyAffine affine4;
		// Kids 0 and 1 hang from corner 1 at -45° and +45°, and kids 2 and 3 hang from corner 3;
		// all four use factor √0.5.
		MyAffine affine0 = new MyAffine (dReplication, Math.toRadians(-45), maPrototiles[0].maCorners[1]);
		MyAffine affine1 = new MyAffine (dReplication, Math.toRadians(+45), maPrototiles[0].maCorners[1]);
		MyAffine affine2 = new MyAffine (dReplication, Math.toRadians(-45), maPrototiles[0].maCorners[3]);
		MyAffine affine3 = new MyAffine (dReplication, Math.toRadians(+45), maPrototiles[0].maCorners[3]);
		k.maKids[0] = new Kid(0, 0, affine0);
		k.maKids[1] = new Kid(0, 1, affine1);
		k.maKids[2] = new Kid(0, 2, affine2);
		k.maKids[3] = new Kid(0, 3, affine3);
		// Kid 4 uses factor √0.5·√0.5 = 0.5 with no rotation at the hypotenuse midpoint; MakeList
		// places it two levels down as a grandchild.
		affine4 = new MyAffine (dReplication*dReplication, 0, maPrototiles[0].maCorners[2]);
		k.maKids[4] = new Kid(0, 4, affine4);
		if (mMinor != 451) {
			maKidSets[1] = new KidSet (5);
			k = maKidSets[1];
			MyAffine saffine0 = new MyAffine (dReplication, Math.toRadians(-45), maPrototiles[1].maCorners[1]);
			MyAffine saffine1 = new MyAffine (dReplication, Math.toRadians(+45), maPrototiles[1].maCorners[1]);
			MyAffine saffine2 = new MyAffine (dReplication, Math.toRadians(-45), maPrototiles[1].maCorners[3]);
			MyAffine saffine3 = new MyAffine (dReplication, Math.toRadians(+45), maPrototiles[1].maCorners[3]);
			k.maKids[0] = new Kid(0, 0, saffine0);
			k.maKids[1] = new Kid(0, 1, saffine1);
			k.maKids[2] = new Kid(0, 2, saffine2);
			k.maKids[3] = new Kid(0, 3, saffine3);
			MyAffine sa = new MyAffine (dReplication*dReplication, 0, maPrototiles[1].maCorners[2]);
			k.maKids[4] = new Kid(0, 4, sa);
		}
		
		// Prepare frame
		mNoFrames = nofPrototiles;
		maFrames = new TsFrame[mNoFrames];
		maSides = new TsSideSubst[noc];
		
		nfp = 0;
		int sic = nfp;
		switch (mMinor) {
		// Arguments evaluate left to right, so (sic, sic++, sic, …) with sic=0 passes (0, 0, 1, …)
		// and leaves sic at 1; the fourth side passes nfp as its third argument to close the loop
		// back to the prototile's first corner.
		case 451:
			// 1
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 1, 0, 0);
			// 2
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 0, 0);
			// 3
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 0, 0);
			// 4
			maSides[sic] = new TsSideSubst(sic, sic, nfp, 7, 0, 0, 0);
			break;
		// For two-prototile minors, nfp += nf0 moves sic to 4, so the second prototile's sides
		// occupy maSides[4..7] and close back to index 4.
		case 452:
			// 1
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 1, 0, 0);
			// 2
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 6, 0, 0, 0);
			// 3
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 5, 0, 0, 0);
			// 4
			maSides[sic] = new TsSideSubst(sic, sic, nfp, 7, 0, 0, 0);
			// second prototile
			nfp += nf0; sic = nfp;
			// 1
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 6, 0, 1, 0);
			// 2
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 1, 0);
			// 3
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 1, 0);
			// 4
			maSides[sic] = new TsSideSubst(sic, sic, nfp, 5, 0, 1, 0);
			break;
		case 453:
			// 1
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 1, 0, 0);
			// 2
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 5, 0, 0, 0);
			// 3
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 6, 0, 0, 0);
			// 4
			maSides[sic] = new TsSideSubst(sic, sic, nfp, 7, 0, 0, 0);
			// second prototile
			nfp += nf0; sic = nfp;
			// 1
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 5, 0, 1, 0);
			// 2
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 1, 0);
			// 3
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 1, 0);
			// 4
			maSides[sic] = new TsSideSubst(sic, sic, nfp, 6, 0, 1, 0);
			break;
		case 454:
			// 1
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 1, 0, 0);
			// 2
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 0, 0);
			// 3
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 0, 0);
			// 4
			maSides[sic] = new TsSideSubst(sic, sic, nfp, 7, 0, 0, 0);
			// second prototile
			nfp += nf0; sic = nfp;
			// 1
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 1, 0);
			// 2
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 1, 0);
			// 3
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 1, 0);
			// 4
			maSides[sic] = new TsSideSubst(sic, sic, nfp, 4, 0, 1, 0);
			break;
		case 455:
			// 1
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 1, 0, 0);
			// 2
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 6, 0, 0, 0);
			// 3
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 0, 0);
			// 4
			maSides[sic] = new TsSideSubst(sic, sic, nfp, 5, 0, 0, 0);
			// second prototile
			nfp += nf0; sic = nfp;
			// 1
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 6, 0, 1, 0);
			// 2
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 6, 0, 1, 0);
			// 3
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 1, 0);
			// 4
			maSides[sic] = new TsSideSubst(sic, sic, nfp, 7, 0, 1, 0);
			break;
		case 456:
			// 1
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 0, 0, 0);
			// 2
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 1, 0, 0);
			// 3
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 1, 0, 0);
			// 4
			maSides[sic] = new TsSideSubst(sic, sic, nfp, 7, 0, 0, 0);
			// second prototile
			nfp += nf0; sic = nfp;
			// 1
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 1, 1, 0);
			// 2
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 1, 0);
			// 3
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 1, 0);
			// 4
			maSides[sic] = new TsSideSubst(sic, sic, nfp, 7, 1, 1, 0);
			break;
		}
		// Prepare (Simplify) frame
		maFrames[0] = new TsFrame(nf0);
		// Frame 0 takes maSides[0..3] and frame 1 takes maSides[4..7], mirroring the offset used
		// when filling the sides.
		for (int s=0; s<nf0; s++) {
			maFrames[0].maSides[s] = maSides[s];
		}
		if (mMinor != 451) {
			maFrames[1] = new TsFrame(nf1);
			for (int s=0; s<nf1; s++) {
				maFrames[1].maSides[s] = maSides[nf0+s];
			}
		}
		
		// points
		maPoints = new List[GetNop()];
		// corner
		maPoints[0] = new ArrayList<MyPointX> ();
		// Each point list holds two points built from corners 0 and 1, so the hypotenuse end
		// (-200,-200) and the origin appear.
		maPoints[0].add(new MyPointX(1, p.maCorners[0]));
		maPoints[0].add(new MyPointX(1, p.maCorners[1]));
		// Only minor 456 sizes maPoints to two lists (see GetNop), so only it fills the second
		// list, with corners 1 and 2.
		if (mMinor == 456) {
			maPoints[1] = new ArrayList<MyPointX> ();
			maPoints[1].add(new MyPointX(1, maPrototiles[0].maCorners[1]));
			maPoints[1].add(new MyPointX(1, maPrototiles[0].maCorners[2]));
		}

		
		// Prepare runs last, because it comes after every array above has been filled.
		Prepare();
	}
	
	// kids 0-3 are children, kid 4 is a grandchild
	private final static int STATE_NONE = 0;
	/**
	 * The state values must stay consecutive from STATE_C, because MakeList indexes transes with
	 * mfLeft - STATE_C; STATE_NONE is outside that range and only marks a kid that is not spawned.
	 */
	private final static int STATE_C = 1000;
	private final static int STATE_0_0 = 1001;
	private final static int STATE_0_R = 1002;
	private final static int STATE_R_0 = 1003;
	private final static int STATE_0_L = 1004;
	private final static int STATE_L_0 = 1005;
	private final static int STATE_13 = 1006;
	private final static int STATE_24 = 1007;
	private final static int STATE_14 = 1008;
	private final static int STATE_TICK = 1009;
	private final static int STATE_TICKR = 1010;
	private final static int STATE_TICKL = 1011;
	private final static int STATE_TICKRR = 1012;
	private final static int STATE_TICKLL = 1013;
	private final static int STATE_TICKRRR = 1014;

	// transitions for each state (child i);
	private final static int TRANS_C[] =
		{ STATE_0_0, STATE_TICKLL, STATE_TICKRRR, STATE_NONE, STATE_TICK };
	/**
	 * Each row gives the state of kids 0 to 4 of a tile in that state. For example, in TRANS_C kid
	 * 3 is skipped, kid 2 becomes TICKRRR, which then follows kid 2 through TICKRR and TICKR to
	 * TICK, and kid 1 follows TICKLL, TICKL, TICK.
	 */
	private final static int TRANS_0_0[] =
		{ STATE_0_R, STATE_TICKLL, STATE_TICKRRR, STATE_0_L, STATE_TICK };
	private final static int TRANS_0_R[] =
		{ STATE_24, STATE_TICKLL, STATE_TICKRRR, STATE_R_0, STATE_TICK };
	private final static int TRANS_R_0[] =
		{ STATE_0_R, STATE_TICKLL, STATE_TICKRRR, STATE_13, STATE_TICK };
	private final static int TRANS_0_L[] =
		{ STATE_L_0, STATE_TICKLL, STATE_TICKRRR, STATE_13, STATE_TICK };
	private final static int TRANS_L_0[] =
		{ STATE_24, STATE_TICKLL, STATE_TICKRRR, STATE_0_L, STATE_TICK };
	private final static int TRANS_13[] =
		{ STATE_14, STATE_TICKLL, STATE_TICK, STATE_NONE, STATE_TICK };
	/**
	 * A tile in state 24 spawns nothing from kids 0 and 1.
	 */
	private final static int TRANS_24[] =
		{ STATE_NONE, STATE_NONE, STATE_TICKR, STATE_14, STATE_TICK };
	private final static int TRANS_14[] =
		{ STATE_24, STATE_TICKLL, STATE_TICKRRR, STATE_13, STATE_TICK };

	/**
	 * Tick states keep at most one chain through kid 1 or kid 2 plus kid 4; TICK keeps only kid 4,
	 * whose own state is again TICK.
	 */
	private final static int TRANS_TICK[] =
		{ STATE_NONE, STATE_NONE, STATE_NONE, STATE_NONE, STATE_TICK };
	private final static int TRANS_TICKR[] =
		{ STATE_NONE, STATE_NONE, STATE_TICK, STATE_NONE, STATE_TICK };
	private final static int TRANS_TICKL[] =
		{ STATE_NONE, STATE_TICK, STATE_NONE, STATE_NONE, STATE_TICK };
	private final static int TRANS_TICKRR[] =
		{ STATE_NONE, STATE_NONE, STATE_TICKR, STATE_NONE, STATE_TICK };
	private final static int TRANS_TICKLL[] =
		{ STATE_NONE, STATE_TICKL, STATE_NONE, STATE_NONE, STATE_TICK };
	private final static int TRANS_TICKRRR[] =
		{ STATE_NONE, STATE_NONE, STATE_TICKRR, STATE_NONE, STATE_TICK };
	
	/**
	 * The row order must match the state order: transes[k] belongs to state STATE_C + k.
	 */
	private final static int transes[][] =
		{ TRANS_C, TRANS_0_0, TRANS_0_R, TRANS_R_0, TRANS_0_L, TRANS_L_0,
			TRANS_13, TRANS_24, TRANS_14, TRANS_TICK, TRANS_TICKR, TRANS_TICKL,
			TRANS_TICKRR, TRANS_TICKLL, TRANS_TICKRRR };

	/**
	 * Clears the list with Init, then processes queue entries one by one. Each entry is appended
	 * to the record list of its level and then expanded into kids whose state and on-screen size
	 * allow it.
	 */
	@Override
	public void MakeList(double curZoom, int width, int height, double threshold) {

		// List
		Init();
		
		// Minor 455 seeds the 90° and 270° copies with prototile 1 and the 0° and 180° copies with
		// prototile 0; other minors seed all four with prototile 0.
		int fix = 0;
		switch (mMinor) {
		case 455:
			fix = 1;
			break;
		}

		// The four seeds are the base triangle rotated by 0, 90, 180 and 270 degrees around the
		// shared apex at the origin, and their colour ids come from GetCcsInit.
		int newIds[] = GetCcsInit();
		FractalEntry fe1 = new FractalEntry(0, 0, newIds[0], new MyMatrix());
		fe1.mfLeft = STATE_C;
		fe1.mbLeftBorder = true;
		fe1.mbRightBorder = true;
		// Seeds get parent record indices -1 to -4, which lets them be told apart from kids, whose
		// pa_rix is a non-negative index into the previous level's records.
		fe1.pa_rix = -1;
		maFractalEntrys.add(fe1);
		MyMatrix m2 = MyMatrix.Rotate(Math.PI/2.0);
		FractalEntry fe2 = new FractalEntry(0, fix, newIds[1], m2);
		fe2.mfLeft = STATE_C;
		fe2.mbLeftBorder = true;
		fe2.mbRightBorder = true;
		fe2.pa_rix = -2;
		maFractalEntrys.add(fe2);
		MyMatrix m3 = MyMatrix.Rotate(Math.PI);
		FractalEntry fe3 = new FractalEntry(0, 0, newIds[2], m3);
		fe3.mfLeft = STATE_C;
		fe3.mbLeftBorder = true;
		fe3.mbRightBorder = true;
		fe3.pa_rix = -3;
		maFractalEntrys.add(fe3);
		MyMatrix m4 = MyMatrix.Rotate(Math.PI*1.5);
		FractalEntry fe4 = new FractalEntry(0, fix, newIds[3], m4);
		fe4.mfLeft = STATE_C;
		fe4.mbLeftBorder = true;
		fe4.mbRightBorder = true;
		fe4.pa_rix = -4;
		maFractalEntrys.add(fe4);
		// Entries are taken from the front and kids are appended at the back, so expansion is
		// FIFO. The loop stops when the queue empties or after 300000 entries.
		for (int i=0; i<300000 && maFractalEntrys.size()!=0; i++) {
			// take the first entry of the queue
			FractalEntry fa = maFractalEntrys.remove(0);
			// record entry in higher order list for framing
			FractalRecord fr = new FractalRecord(fa.mIx, fa.mId, fa.mMatrix);
			// my_rix is the record's position within its level list, and each kid stores it as
			// pa_rix to find its parent.
			int my_rix = maaFractalRecords[fa.mLevel].size();
			fr.my_rix = my_rix;
			fr.pa_rix = fa.pa_rix;
			maaFractalRecords[fa.mLevel].add(fr);
			switch (fa.mfLeft) {
			case -1:
			case 0:
			case 1:
			case 6:
			case STATE_C:
			case STATE_0_0:
			case STATE_0_R:
			case STATE_R_0:
			case STATE_0_L:
			case STATE_L_0:
			case STATE_13:
			case STATE_24:
			case STATE_14:
			case STATE_TICKR:
			case STATE_TICKL:
			case STATE_TICKRR:
			case STATE_TICKLL:
			case STATE_TICKRRR:
				// mark right and left border
				{
		   		KidSet ks = maKidSets[fa.mIx];
		   		// For example, STATE_0_R (1002) selects transes[2], which is TRANS_0_R.
		   		int trans[] = transes[fa.mfLeft-STATE_C];  // list of transitions
		   		int j=0;
		   		// get next child by applying map
		   		Kid kid = ks.maKids[j];
		   		MyMatrix mm = kid.mAffine.mMatrix.preMul(fa.mMatrix);
				// get kid index
				int kid_ix = 1-fa.mIx;
				int kid_ix14 = (1-fa.mIx);
				int kid_ix23 = (1-fa.mIx);
				int kid_ix5 = (fa.mIx);
				switch (mMinor) {
				case 451:
		   			kid_ix14 = 0;
		   			kid_ix23 = 0;
		   			kid_ix5 = 0;
					break;
				case 455:
		   			kid_ix14 = 1;
		   			kid_ix23 = 0;
		   			kid_ix5 = 0;
					break;
				}	
			    // ds is the kid's screen size: 200 × the matrix radius × zoom. A kid is queued
			    // only if its transition is not NONE and ds exceeds threshold, which ends each
			    // branch once tiles shrink below it.
			    double ds = mScale * mm.GetRadius() * curZoom;
			    if (STATE_NONE != trans[j] && ds > threshold) { 
			    	// next id according to ccs scheme
			    	int kidid = GetCcs(fa, kid_ix, j);
			    	// Kids 0 and 3 are queued without setting either border flag here.
			    	FractalEntry fek = new FractalEntry(fa.mLevel+1, kid_ix14, kidid, mm, fa.mId);
					fek.mfLeft = trans[j];
		   			fek.pa_rix = my_rix;
			    	maFractalEntrys.add(fek);
			    }
		   		j=1;
		   		kid = ks.maKids[j];
		   		mm = kid.mAffine.mMatrix.preMul(fa.mMatrix);
	    		ds = mScale * mm.GetRadius() * curZoom;
			    if (STATE_NONE != trans[j] && ds > threshold) { 
			    	int kidid = GetCcs(fa, kid_ix, j);
			    	// Kid 1 is marked as a right border.
			    	FractalEntry fek = new FractalEntry(fa.mLevel+1, kid_ix23, kidid, mm, fa.mId);
					fek.mfLeft = trans[j];
					fek.mbRightBorder = true;
		   			fek.pa_rix = my_rix;
			    	maFractalEntrys.add(fek);
			    }
		   		j=2;
			    kid = ks.maKids[j];
		   		mm = kid.mAffine.mMatrix.preMul(fa.mMatrix);
	    		ds = mScale * mm.GetRadius() * curZoom;
			    if (STATE_NONE != trans[j] && ds > threshold) { 
			    	int kidid = GetCcs(fa, kid_ix, j);
			    	// Kid 2 is marked as both a left and a right border.
			    	FractalEntry fek = new FractalEntry(fa.mLevel+1, kid_ix23, kidid, mm, fa.mId);
					fek.mfLeft = trans[j];
					fek.mbRightBorder = true;
					fek.mbLeftBorder = true;
		   			fek.pa_rix = my_rix;
			    	maFractalEntrys.add(fek);
			    }
		   		j=3;
			    kid = ks.maKids[j];
		   		mm = kid.mAffine.mMatrix.preMul(fa.mMatrix);
	    		ds = mScale * mm.GetRadius() * curZoom;
			    if (STATE_NONE != trans[j] && ds > threshold) { 
			    	int kidid = GetCcs(fa, kid_ix, j);
			    	FractalEntry fek = new FractalEntry(fa.mLevel+1, kid_ix14, kidid, mm, fa.mId);
					fek.mfLeft = trans[j];
		   			fek.pa_rix = my_rix;
			    	maFractalEntrys.add(fek);
			    }
		   		j=4;
			    kid = ks.maKids[j];
		   		mm = kid.mAffine.mMatrix.preMul(fa.mMatrix);
	    		ds = mScale * mm.GetRadius() * curZoom;
			    if (STATE_NONE != trans[j] && ds > threshold) { 
			    	int kidid = GetCcs(fa, kid_ix, j);
			    	// Kid 4 is queued at level+2, matching its 0.5 scale of two √0.5 steps.
			    	FractalEntry fek = new FractalEntry(fa.mLevel+2, kid_ix5, kidid, mm, fa.mId);
					fek.mfLeft = trans[j];
		   			fek.pa_rix = my_rix;
			    	maFractalEntrys.add(fek);
			    }
				}
				break;
			// A TICK tile spawns only kid 4, which keeps the parent's prototile, goes two levels
			// down and stays in TICK, until ds drops to the threshold.
			case STATE_TICK:
				{
				KidSet ks = maKidSets[fa.mIx];
		   		int j=4;
		   		Kid kid = ks.maKids[j];
		   		MyMatrix mm = kid.mAffine.mMatrix.preMul(fa.mMatrix);
		   		int kid_ix = fa.mIx; // ccs
			    double ds = mScale * mm.GetRadius() * curZoom;
			    if (ds > threshold) { 
			    	int kidid = GetCcs(fa, kid_ix, j);
			    	FractalEntry fek = new FractalEntry(fa.mLevel+2, kid_ix, kidid, mm, fa.mId);
					fek.mfLeft =  STATE_TICK;
		   			fek.pa_rix = my_rix;
			    	maFractalEntrys.add(fek);
			    }
				}
				break;
			// Any other mfLeft value, including STATE_NONE, is recorded but spawns no kids.
			default:
				break;
			}
		}
	}

	// init
	@Override
	public int[] GetCcsInit() {
		// Default seed ids are 0, 1, 2 and 3 around the centre. Schemes 1 and 2 give all four
		// seeds id 0, scheme 4 gives 0, 3, 2, 1, and schemes 12 to 14 alternate 0, 1, 0, 1.
		int newId0 = 0;
		int newId1 = 1;
		int newId2 = 2;
		int newId3 = 3;
		switch (mColorCycleScheme.mCcs) {
		case 1:
		case 2:
			newId1 = newId2 = newId3 = 0;
			break;
		case 4:
			newId1 = 3;
			newId2 = 2;
			newId3 = 1;
			break;
		case 12:
		case 13:
		case 14:
			newId1 = 1;
			newId2 = 0;
			newId3 = 1;
			break;
		}
		return new int[] { newId0, newId1, newId2, newId3 };
	}


	// next = function(curId, curIx, child)
	@Override
	public int GetCcs(FractalEntry fy, int ix, int j_kid) {
		// Scheme 12 flips a two-valued id for kids 1 and 2 (0 becomes 1, 1 becomes 0) and keeps
		// the parent's id for kids 0, 3 and 4, ignoring ix. All other schemes use the superclass
		// rule.
		int newId = 0;
		switch (mColorCycleScheme.mCcs) {
		case 12:
			switch (j_kid) {
				case 1:
				case 2:
					newId = 1-fy.mId;
					break;
				default:
					newId = fy.mId;
					break;
			}
			break;
		default:
			newId = super.GetCcs(fy, ix, j_kid);
			break;
		}
		return newId;

	}



	@Override
	public int GetNof() {
		// The result is 4 for minor 451 and 8 otherwise; it also sets the corner and side counts
		// through GetNoc and GetNos.
		return (mMinor==451)?nf0:nf0+nf1;
	}


	@Override
	public int GetNoc() {
		// This count sizes maCorners and maSides in Construct.
		return GetNof();
	}


	@Override
	public int GetNos() {
		return GetNof();
	}


	@Override
	public int GetNop() {
		// This count sizes maPoints; only minor 456 uses a second point list.
		return (mMinor==456)?2:1;
	}

	@Override
	public int GetNom() {
		return 4;
	}
	
	@Override
	public int GetNofOrientations() {
		return 8;
	}
}
