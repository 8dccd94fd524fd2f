/*
 * Builds and walks a substitution fractal made of one or two triangle-shaped prototiles, each
 * split into three half-size rotated kids. The minor number picks the variant: 501 uses a single
 * prototile, while 502 to 506 use two that largely alternate from one generation to the next.
 * Construct fills the corners, prototiles, kid sets, sides, frames and points, and MakeList later
 * reads the kid sets and mScale it sets. MakeList seeds six rotated roots and expands a FIFO queue
 * breadth-first into per-level records. A C/R/L/S state table and a size threshold decide which
 * kids are spawned, and GetCcsInit and GetCcs assign their color ids.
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

public class HexagonLimit extends Fractal {
	private int nf0 = 4; // number of nodes tile0
	private int nf1 = 4; // number of nodes tile1

	// Kid Key: Transition in Kid-list
	private static final int STATE_NONE = 0;
	/**
	 * These four values must stay consecutive, because MakeList subtracts STATE_C to index
	 * transes; STATE_NONE lies outside that range and marks a kid that is never spawned.
	 */
	private static final int STATE_C = 1000;
	private static final int STATE_R = 1001;
	private static final int STATE_L = 1002;
	private static final int STATE_S = 1003;

	public HexagonLimit(int nIters, double aCenterX, double aCenterY, int minor) {
		// Passes 1 for minor 501 and 2 for any other minor, matching the one or two prototiles,
		// kid sets and frames that Construct fills.
		super(minor==501?1:2, nIters, aCenterX, aCenterY);
		mMinor = minor;
	}

	public void Construct() {
		double hsq3 = 0.5 * Math.sqrt(3.0);
		// Chosen so that mScale * hsq3 = 200: the far corners land on y = 200, at x = 115.47, 0
		// and -115.47.
		mScale = 200.0 / hsq3;
		int noc = GetNoc();
		maCorners = new Point2D[noc];

		// Points, triangle with inner corner at (0, 0)
		maCorners[0] = new Point2D(0.0, 0.0);
		// Corners 1 to 3 form the far edge of an equilateral triangle with side mScale, and corner
		// 2 is that edge's midpoint, which gives four nodes.
		maCorners[1] = new Point2D(mScale / 2.0, mScale * hsq3);
		maCorners[2] = new Point2D(0.0, mScale * hsq3);
		maCorners[3] = new Point2D(-mScale / 2.0, mScale * hsq3);
		if(mMinor!=501) {
			// The second prototile reuses the same coordinates, so the two prototiles differ only
			// in their sides, states and colors.
			maCorners[4] = new Point2D(0.0, 0.0);
			maCorners[5] = new Point2D(mScale / 2.0, mScale * hsq3);
			maCorners[6] = new Point2D(0.0, mScale * hsq3);
			maCorners[7] = new Point2D(-mScale / 2.0, mScale * hsq3);
		}
		
		// Prototile
		int nfp = 0;

		Prototile p;
		maPrototiles[0] = p = new Prototile(0, 4, nf0);
		for (int c = 0; c < nf0; c++) {
			maPrototiles[0].maCorners[c] = maCorners[c];
		}

		// Prototile 1
		if(mMinor!=501) {
			// Offsets into the shared maCorners array, so prototile 1 takes corners 4 to 7.
			nfp += nf0;
			maPrototiles[1] = p = new Prototile(0, 4, nf1);
			for (int c = 0; c < nf1; c++) {
				maPrototiles[1].maCorners[c] = maCorners[nfp + c];
			}
		}
		
		// Kid-list 0: three half-size kids rotated by -60, 0 and 60 degrees
		double dScale = 0.5;

		maKidSets[0] = new KidSet(3);
		KidSet k;

		k = maKidSets[0];

		// All three kids scale by 0.5 and share corner 2 as their point; kid j uses the angle (j -
		// 1) * 60 degrees, and j is the kid index that MakeList and GetCcs use.
		MyAffine affine0 = new MyAffine( dScale, Math.toRadians(-60.0), maPrototiles[0].maCorners[2]);
		MyAffine affine1 = new MyAffine( dScale, Math.toRadians(0.0), maPrototiles[0].maCorners[2]);
		MyAffine affine2 = new MyAffine( dScale, Math.toRadians(60.0), maPrototiles[0].maCorners[2]);


		k.maKids[0] = new Kid(0, 0, affine0);
		k.maKids[1] = new Kid(0, 1, affine1);
		k.maKids[2] = new Kid(0, 2, affine2);

		// Kid-list 1
		if(mMinor!=501) {
			maKidSets[1] = new KidSet(3);
			k = maKidSets[1];

			MyAffine saffine0 = new MyAffine( dScale, Math.toRadians(-60.0), maPrototiles[1].maCorners[2]);
			MyAffine saffine1 = new MyAffine( dScale, Math.toRadians(0.0), maPrototiles[1].maCorners[2]);
			MyAffine saffine2 = new MyAffine( dScale, Math.toRadians(60.0), maPrototiles[1].maCorners[2]);


			k.maKids[0] = new Kid(0, 0, saffine0);
			k.maKids[1] = new Kid(0, 1, saffine1);
			k.maKids[2] = new Kid(0, 2, saffine2);
		}

		// Frames & Sides
		mNoFrames = nofPrototiles;
		maFrames = new TsFrame[mNoFrames];
		maSides = new TsSideSubst[noc];
		nfp = 0;

		// Java evaluates arguments left to right, so (sic, sic++, sic) passes 0, 0, 1 when sic =
		// 0: each side joins corner sic to the next corner.
		int sic = nfp;
		switch(mMinor) {
		case 501:
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 1, 0, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 0, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 0, 0);
			// The last side of each prototile wraps from its fourth corner back to nfp, its first
			// corner.
			maSides[sic] = new TsSideSubst(sic, sic, nfp, 7, 0, 0, 0);
			
			break;
		case 502:
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 1, 0, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 5, 0, 0, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 6, 0, 0, 0);
			maSides[sic] = new TsSideSubst(sic, sic, nfp, 7, 0, 0, 0);

			// nfp is now 4, so this block fills sides 4 to 7 for prototile 1.
			nfp += nf0;
			sic = nfp;
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 6, 0, 1, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 1, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 1, 0);
			maSides[sic] = new TsSideSubst(sic, sic, nfp, 5, 0, 1, 0);
			break;
		case 503:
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
		case 504:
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
		case 505:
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
		case 506:
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 1, 0, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 5, 0, 0, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 0, 0);
			maSides[sic] = new TsSideSubst(sic, sic, nfp, 5, 0, 0, 0);

			nfp += nf0;
			sic = nfp;
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 6, 0, 1, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 1, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 6, 0, 1, 0);
			maSides[sic] = new TsSideSubst(sic, sic, nfp, 7, 0, 1, 0);
			break;
		}
		// Each frame takes its prototile's sides in order: frame 0 gets sides 0 to 3, and frame 1
		// gets sides 4 to 7.
		maFrames[0] = new TsFrame(nf0);
		for (int s = 0; s < nf0; s++) {
			maFrames[0].maSides[s] = maSides[s];
		}

		if(mMinor!=501) {
			maFrames[1] = new TsFrame(nf1);
			for (int s = 0; s < nf1; s++) {
				maFrames[1].maSides[s] = maSides[nf0 + s];
			}
		}
		
		// Points
		maPoints = new List[GetNop()];

		maPoints[0] = new ArrayList<MyPointX>();
		maPoints[0].add(new MyPointX(1, maPrototiles[0].maCorners[0]));
		maPoints[0].add(new MyPointX(1, maPrototiles[0].maCorners[1]));
		// Only minor 503 has a second point list (see GetNop), which holds corners 1 and 2 instead
		// of corners 0 and 1.
		if(mMinor==503) {
			maPoints[1] = new ArrayList<MyPointX>();
			maPoints[1].add(new MyPointX(1, maPrototiles[0].maCorners[1]));
			maPoints[1].add(new MyPointX(1, maPrototiles[0].maCorners[2]));
		}

		

		Prepare();
	}

	/**
	 * Entry j gives the state of kid j. A C parent yields L, C, R, while an S parent yields no
	 * kids, so S branches stop after one level.
	 */
	private final static int TRANS_C[] = new int[] { STATE_L, STATE_C, STATE_R };
	private final static int TRANS_R[] = new int[] { STATE_L, STATE_R, STATE_S };
	private final static int TRANS_L[] = new int[] { STATE_S, STATE_L, STATE_R };
	private final static int TRANS_S[] = new int[] { STATE_NONE, STATE_NONE, STATE_NONE };
	// Indexed by state - STATE_C, so in order C,R,L,S
	private final static int transes[][] = new int[][] { TRANS_C, TRANS_R, TRANS_L, TRANS_S };

	public void MakeList(double curZoom, int width, int height, double threshold) {
		Init();

		// For minor 506, roots with odd i start on prototile 1; every other root starts on
		// prototile 0.
		int fix = (mMinor==506)? 1:0;
	
		// Six root entries, one per 60-degree rotation
		int[] newIds = GetCcsInit();
		for (int i = 0; i < 6; i++) {
			MyMatrix m = MyMatrix.Rotate((i * Math.PI) / 3.0);
			int ffix = ((0 == (i % 2))?0:fix);
			FractalEntry fe1 = new FractalEntry(0, ffix, newIds[i], m);
			fe1.mfLeft = STATE_C;
			
			// Parent index -1 to -6 marks root i, and it cannot clash with real record indices,
			// which start at 0.
			fe1.pa_rix = -1 - i;
			maFractalEntrys.add(fe1);
		}

		
		// remove(0) makes this a breadth-first FIFO, and the loop stops after 300000 entries even
		// if the queue still holds some.
		for (int i = 0; i < 300000; i++) {
			if (0 == maFractalEntrys.size()) {
				break;
			}
			FractalEntry fa = maFractalEntrys.remove(0);

			FractalRecord fr = new FractalRecord(fa.mIx, fa.mId, fa.mMatrix);
			// This is the record's index within its level's list; the kids store it as pa_rix.
			int my_rix = maaFractalRecords[fa.mLevel].size();
			fr.my_rix = my_rix;
			fr.pa_rix = fa.pa_rix;
			maaFractalRecords[fa.mLevel].add(fr);

			
			switch (fa.mfLeft) {
			case STATE_C:
			case STATE_R:
			case STATE_L:
			case STATE_S:
				int nofKids = 3;

				KidSet ks = maKidSets[fa.mIx];

				int[] trans = transes[fa.mfLeft - STATE_C];

				int kid_ixs[] = new int[nofKids]; // prototile ixs of the kids, depending on current ix
				// The ternary binds more loosely than the minus, so this reads (minor 501) ? 0 :
				// (1 - mIx), which flips 0 and 1 for two-prototile variants.
				int kv = (mMinor==501)?0:1 - fa.mIx;
				for (int k = 0; k < nofKids; k++)
					kid_ixs[k] = kv;
				
				switch(mMinor) {
				// Falls through to default; for minor 506 the middle kid keeps its parent's
				// prototile.
				case 506:
					kid_ixs[1] = fa.mIx;
				default:
					break;
				}
				
				int j = 0;
				for (j = 0; j < nofKids; j++) {
					Kid kid = ks.maKids[j];

					MyMatrix mm = kid.mAffine.mMatrix.preMul(fa.mMatrix);
					// Approximate on-screen size of the kid. Kids at or below the threshold are
					// pruned, along with everything beneath them.
					double ds = mScale * mm.GetRadius() * curZoom;
					if (STATE_NONE == trans[j] || ds <= threshold) {
						continue;
					}

					int kidid = GetCcs(fa, kid_ixs[j], j);

					FractalEntry fek = new FractalEntry(fa.mLevel + 1, kid_ixs[j], kidid, mm, fa.mId);
					fek.mfLeft = trans[j];
					fek.pa_rix = my_rix;
					maFractalEntrys.add(fek);
				}
				break;
			}
		}
	}
	
	static final int aid0[] = new int[] { 0, 0, 0, 0, 0, 0 };

	/**
	 * Gives the six root ids: 0 to 5 by default, 0,1,0,1,0,1 for scheme 12, and 0,1,2,0,1,2 for
	 * scheme 13.
	 */
	public int[] GetCcsInit() {
		int[] aid = new int[] { 0, 1, 2, 3, 4, 5 };

		switch (mColorCycleScheme.mCcs) {
		case 1:
			// Cloning keeps the shared static aid0 unchanged when the 506 entries are set.
			aid = aid0.clone();
			if(mMinor==506) {
				aid[5] = 1;
				aid[3] = 1;
				aid[1] = 1;
			}
			break;
		case 12:
			for (int j = 0; j < 6; j++) {
				aid[j] = aid[j] % (2);
			}
			break;
		case 13:
			for (int j = 0; j < 6; j++) {
				aid[j] = aid[j] % (3);
			} 
			break;
		}
		return aid;
	}

	public int GetCcs(FractalEntry _f, int ix, int j_kid) {
		int newId = 0;
		switch (mColorCycleScheme.mCcs) {
		case 4:
		case 12:
		case 13:
			int mv = 6;
			switch (mColorCycleScheme.mCcs) {
			case 4: mv = 6; break;
			case 12: mv = 2; break;
			case 13: mv = 3; break;
			}

			switch (_f.mfLeft) {
			case STATE_C:
			case STATE_R:
			case STATE_L:		
				int ki = _f.mId;
				// The offset depends on the parent's level parity. Example with scheme 4, parent
				// id 2 at level 1, kid 1: kd = 6, so (2 + 6) % 6 = 2; at level 0, kid 0 gives kd =
				// 7, so the id is 3.
				int kd = (_f.mLevel % 2)!=0 ? 5+j_kid : 7 - j_kid;
				newId = (ki + kd) % mv;
				break;
			}
			// For a parent in any other state, newId stays 0.
			newId = newId % GetNom();
			break;
		default:
			newId = super.GetCcs(_f, ix, j_kid);
			break;
		}
		return newId;
	}

	public int GetNof() {
		// Four nodes for one prototile or eight for two; the corner and side counts reuse this
		// value.
		return (mMinor==501)?nf0 : nf0 + nf1;
	}

	public int GetNoc() {
		return GetNof();
	}

	public int GetNos() {
		return GetNof();
	}
	
	public int GetNop() {
		return (mMinor==503)?2:1;
	}
	public int GetNom() {
		return 6;
	}	
	public int GetNofOrientations() {
		return 6;
	}
}
