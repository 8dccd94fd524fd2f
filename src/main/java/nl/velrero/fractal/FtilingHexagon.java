/*
 * Builds a substitution fractal on a triangular prototile and expands it, breadth first, into
 * records per level, which are later drawn. Construct sets up the corners, the kid sets, the
 * sides, the frames and the point lists, then calls Prepare. MakeList seeds six rotated copies of
 * prototile 0 and repeatedly replaces each entry by its six half-scale kids. A per-entry state,
 * read from the transition tables, decides which kids survive. GetCcs and GetCcsInit choose colour
 * ids under the colour-cycle scheme, and GetCcs reads the same state and level as the expansion.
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

/**
 * The minor code picks the variant: 461 uses one prototile, and 462 to 466 use two with different
 * side substitutions and kid choices.
 */
public class FtilingHexagon extends Fractal {
	/**
	 * Corner and side counts for prototile 0 and prototile 1. GetNof sums them, so the shared
	 * arrays have 4 or 8 slots.
	 */
	private int nf0 = 4;
	private int nf1 = 4;

	public FtilingHexagon(int nIters, double aCenterX, double aCenterY, int minor) {
		// The first super argument is the prototile count, which must match the maPrototiles and
		// maKidSets slots that Construct fills.
		super(minor == 461 ? 1 : 2, nIters, aCenterX, aCenterY);
		mMinor = minor;
	}
	
	@Override
	public void Construct() {
		double hsq3 = .5 * Math.sqrt(3);
		// The scale is chosen so that mScale * hsq3 equals 200: the triangle is 200 units high and
		// mScale wide, apex at the origin.
		mScale = 200. / hsq3;
		int noc = GetNoc();
		maCorners = new Point2D[noc];
		maCorners[0] =  new Point2D(0., 0.);
		maCorners[1] =  new Point2D(mScale / 2., mScale * hsq3);
		maCorners[2] =  new Point2D(0., mScale * hsq3);
		maCorners[3] =  new Point2D(-mScale / 2., mScale * hsq3);
		if (mMinor != 461) {
			// Prototile 1 reuses the same geometry as prototile 0. Only its sides and its role in
			// the kid choice differ.
			maCorners[4] =  new Point2D(0., 0.);
			maCorners[5] =  new Point2D(mScale / 2., mScale * hsq3);
			maCorners[6] =  new Point2D(0., mScale * hsq3);
			maCorners[7] =  new Point2D(-mScale / 2., mScale * hsq3);
		}
		int nfp = 0;
		Prototile p;
		maPrototiles[0] = p = new Prototile(0, 4, nf0);
		for (int c = 0; c < nf0 ; c++) {
			maPrototiles[0].maCorners[c] = maCorners[c];
		}
		if (mMinor != 461) {
			nfp += nf0;
			maPrototiles[1] = p = new Prototile(0, 4, nf1);
			for (int c = 0; c < nf1 ; c++) {
				maPrototiles[1].maCorners[c] = maCorners[nfp + c];
			}
		}
		
		/*
		 * kidset for prototile 0
		 */
		maKidSets[0] = new KidSet(6);
		{
			KidSet k= maKidSets[0];
			double dReplication = .5;
			// Each kid is the parent scaled by 0.5 and turned by -60, 0 or 60 degrees, pinned at
			// corner 1 for kids 0 to 2 and at corner 3 for kids 3 to 5.
			MyAffine affine0 = new MyAffine(dReplication, Math.toRadians(-60.), maPrototiles[0].maCorners[1]);
			MyAffine affine1 = new MyAffine(dReplication, Math.toRadians(0.), maPrototiles[0].maCorners[1]);
			MyAffine affine2 = new MyAffine(dReplication, Math.toRadians(60), maPrototiles[0].maCorners[1]);
			MyAffine affine3 = new MyAffine(dReplication, Math.toRadians(-60.), maPrototiles[0].maCorners[3]);
			MyAffine affine4 = new MyAffine(dReplication, Math.toRadians(0.), maPrototiles[0].maCorners[3]);
			MyAffine affine5 = new MyAffine(dReplication, Math.toRadians(60), maPrototiles[0].maCorners[3]);
			k.maKids[0] = new Kid(0, 0, affine0);
			k.maKids[1] = new Kid(0, 1, affine1);
			k.maKids[2] = new Kid(0, 2, affine2);
			k.maKids[3] = new Kid(0, 3, affine3);
			k.maKids[4] = new Kid(0, 4, affine4);
			k.maKids[5] = new Kid(0, 5, affine5);
		}
		/*
		 * kidset for prototile 1
		 */
		if (mMinor != 461) {
			maKidSets[1] = new KidSet(6);
			KidSet k= maKidSets[1];
			double dReplication = .5;
			MyAffine saffine0 = new MyAffine(dReplication, Math.toRadians(-60.), maPrototiles[1].maCorners[1]);
			MyAffine saffine1 = new MyAffine(dReplication, Math.toRadians(0.), maPrototiles[1].maCorners[1]);
			MyAffine saffine2 = new MyAffine(dReplication, Math.toRadians(60), maPrototiles[1].maCorners[1]);
			MyAffine saffine3 = new MyAffine(dReplication, Math.toRadians(-60.), maPrototiles[1].maCorners[3]);
			MyAffine saffine4 = new MyAffine(dReplication, Math.toRadians(0.), maPrototiles[1].maCorners[3]);
			MyAffine saffine5 = new MyAffine(dReplication, Math.toRadians(60), maPrototiles[1].maCorners[3]);
			k.maKids[0] = new Kid(0, 0, saffine0);
			k.maKids[1] = new Kid(0, 1, saffine1);
			k.maKids[2] = new Kid(0, 2, saffine2);
			k.maKids[3] = new Kid(0, 3, saffine3);
			k.maKids[4] = new Kid(0, 4, saffine4);
			k.maKids[5] = new Kid(0, 5, saffine5);
		}
		mNoFrames = nofPrototiles;
		maFrames = new TsFrame[mNoFrames];
		maSides = new TsSideSubst[noc];
		nfp = 0;
		// Inside each constructor call sic++ takes effect between arguments, so a side gets (sic,
		// sic, sic + 1). The array slot is picked before the increment. The last side of each
		// frame passes nfp instead, closing the loop back to the frame's first corner.
		int sic = nfp;
		switch (mMinor) {
		case 461:
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 1, 0, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 0, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 0, 0);
			maSides[sic] = new TsSideSubst(sic, sic, nfp, 7, 0, 0, 0);
			break;
		case 462:
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 1, 0, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 6, 0, 0, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 5, 0, 0, 0);
			maSides[sic] = new TsSideSubst(sic, sic, nfp, 7, 0, 0, 0);
			// The sides of prototile 1 start at slot 4, after the four of prototile 0.
			nfp += nf0;
			sic = nfp;
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 6, 0, 1, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 1, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 1, 0);
			maSides[sic] = new TsSideSubst(sic, sic, nfp, 5, 0, 1, 0);
			break;
		case 464:
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 1, 0, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 5, 0, 0, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 6, 0, 0, 0);
			maSides[sic] = new TsSideSubst(sic, sic, nfp, 7, 0, 0, 0);
			nfp += nf0;
			sic = nfp;
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 5, 0, 1, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 1, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 1, 0);
			maSides[sic] = new TsSideSubst(sic, sic, nfp, 6, 0, 1, 0);
			break;
		case 463:
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 0, 0, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 1, 0, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 1, 0, 0);
			maSides[sic] = new TsSideSubst(sic, sic, nfp, 7, 0, 0, 0);
			nfp += nf0;
			sic = nfp;
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 1, 1, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 1, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 1, 0);
			maSides[sic] = new TsSideSubst(sic, sic, nfp, 7, 1, 1, 0);
			break;
		case 465:
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 1, 0, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 0, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 0, 0);
			maSides[sic] = new TsSideSubst(sic, sic, nfp, 7, 0, 0, 0);
			nfp += nf0;
			sic = nfp;
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 1, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 1, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 1, 0);
			maSides[sic] = new TsSideSubst(sic, sic, nfp, 7, 0, 1, 0);
			break;
		case 466:
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 1, 0, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 0, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 5, 0, 0, 0);
			maSides[sic] = new TsSideSubst(sic, sic, nfp, 5, 0, 0, 0);
			nfp += nf0;
			sic = nfp;
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 6, 0, 1, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 6, 0, 1, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 1, 0);
			maSides[sic] = new TsSideSubst(sic, sic, nfp, 7, 0, 1, 0);
			break;
		}
		// Each frame copies references to its prototile's slice of maSides: slots 0 to 3 for frame
		// 0 and 4 to 7 for frame 1.
		maFrames[0] = new TsFrame(nf0);
		for (int s = 0; s < nf0 ; s++) {
			maFrames[0].maSides[s] = maSides[s];
		}
		if (mMinor != 461) {
			maFrames[1] = new TsFrame(nf1);
			for (int s = 0; s < nf1 ; s++) {
				maFrames[1].maSides[s] = maSides[nf0 + s];
			}
		}
		maPoints = new List[GetNop()];
		maPoints[0] = new ArrayList<MyPointX>();
		maPoints[0].add(new MyPointX(1, maPrototiles[0].maCorners[0]));
		maPoints[0].add(new MyPointX(1, maPrototiles[0].maCorners[1]));
		// Only minor 463 has a second point list, which matches GetNop returning 2 for it.
		if (mMinor == 463) {
			maPoints[1] = new ArrayList<MyPointX>();
			maPoints[1].add(new MyPointX(1, maPrototiles[0].maCorners[1]));
			maPoints[1].add(new MyPointX(1, maPrototiles[0].maCorners[2]));
		}
		// Prepare runs last, once all the arrays above are filled.
		Prepare();
	}
	/**
	 * State codes start at 1000 so that STATE_NONE (0) can never clash with a live state. The
	 * tables below map kid index to the kid's next state, and NONE means the kid is dropped.
	 */
	private static final int STATE_NONE = 0; 
	private static final int STATE_C = 1000 + STATE_NONE; 		// C
	private static final int STATE_NR = STATE_C + 1; 	// right part of N
	private static final int STATE_NL = STATE_NR + 1; 	// left part of N
	private static final int STATE_N = STATE_NL + 1; 	// N
	private static final int STATE_TICKR = STATE_N + 1; 		// right part of I
	private static final int STATE_TICKL = STATE_TICKR + 1; 	// left part of I
	private static final int STATE_TICK = STATE_TICKL + 1; 	// I
	private static final int trans_c[] =  {
		STATE_NONE,				// new states for kids 0..5
		STATE_NR, 
		STATE_TICKL,
		STATE_TICKR,
		STATE_NL, 
		STATE_NONE
	};
	private static final int trans_nr[] =  {  
		STATE_NONE, 
		STATE_NR, 
		STATE_TICKL, 
		STATE_TICKR,
		STATE_N, 
		STATE_TICKL, 
	};
	private static final int trans_nl[] =  {  
		STATE_TICKR, 
		STATE_N, 
		STATE_TICKL, 
		STATE_TICKR,
		STATE_NL, 
		STATE_NONE,
	};
	private static final int trans_n[] =  {  
		STATE_TICKR,	// 0 - new states 
		STATE_N,		// 1
		STATE_TICKL,	// 2
		STATE_TICKR,	// 3
		STATE_N,		// 4
		STATE_TICKL, 	// 5 
	};
	private static final int trans_tickr[] =  {  
		STATE_NONE, 
		STATE_NONE, 
		STATE_NONE, 
		STATE_TICK, 
		STATE_NONE, 
		STATE_NONE, 
	};
	private static final int trans_tickl[] =  {  
		STATE_NONE, 
		STATE_NONE, 
		STATE_TICK, 
		STATE_TICK, 
		STATE_NONE, 
		STATE_NONE, 
	};
	private static final int trans_tick[] =  {  
		STATE_NONE, 
		STATE_NONE, 
		STATE_TICK, 
		STATE_NONE, 
		STATE_NONE, 
		STATE_NONE, 
	};
	/**
	 * Row order must follow the numeric order of the state constants, because MakeList indexes
	 * this array by state minus STATE_C.
	 */
	private static final int[][] transes =  {  // indexed by state
		trans_c,
		trans_nr,
		trans_nl,
		trans_n,
		trans_tickr,
		trans_tickl,
		trans_tick
	};
	@Override
	public void MakeList(double curZoom, int width, int height, double threshold) {
		Init();
		// For minor 466, roots at odd angles start on prototile 1.
		int fix = mMinor == 466 ? 1 : 0;
		
		int[] newIds = GetCcsInit(); 
		for (int i = 0; i < 6; i++) {
			MyMatrix m = MyMatrix.Rotate(i * Math.PI / 3.);
			int ffix = (i % 2 == 0) ? 0 : fix;
			FractalEntry fe = new FractalEntry(0, ffix, newIds[i], m);
			fe.mfLeft = STATE_C;
			// Negative parent indices mark the six roots: -1 for i = 0 down to -6 for i = 5.
			fe.pa_rix = - 1 - i;
			maFractalEntrys.add(fe);
		}
		// The list acts as a FIFO queue, so records are produced level by level. The 300000 cap
		// bounds the work even when the threshold never stops growth.
		for (int i = 0; i < 300000 && maFractalEntrys.size() != 0; i++) {
			FractalEntry fa = maFractalEntrys.remove(0);
			FractalRecord fr = new FractalRecord(fa.mIx, fa.mId, fa.mMatrix);
			// my_rix is the record's position in its level's list. Its kids store it as pa_rix so
			// they can find their parent.
			int my_rix = maaFractalRecords[fa.mLevel].size();
			fr.my_rix = my_rix;
			fr.pa_rix = fa.pa_rix;
			maaFractalRecords[fa.mLevel].add(fr);
			switch (fa.mfLeft) {
			case STATE_C:
			case STATE_NR:
			case STATE_NL:
			case STATE_N:
			case STATE_TICKR:
			case STATE_TICKL:
			case STATE_TICK:
			{
				KidSet ks = maKidSets[fa.mIx];
				// State codes start at STATE_C, so subtracting it indexes transes. The order of
				// transes must stay C, NR, NL, N, TICKR, TICKL, TICK.
				int trans[] = transes[fa.mfLeft - STATE_C];
				int kid_ixs[] = new int[6];
				// Minor 461 always uses prototile 0. The others flip between 0 and 1 each
				// generation, so a kid of prototile 0 uses 1 and the reverse.
				int kv = (mMinor == 461) ? 0 : 1 - fa.mIx;
				for (int k = 0; k < 6 ; k++) {
					kid_ixs[k] = kv;
				}
				switch (mMinor) {
				case 466:
					// For 466, kids 1 and 4, which turn by 0 degrees, keep the parent's prototile
					// instead of flipping.
					kid_ixs[1] = kid_ixs[4] = fa.mIx;
					break;
				}
				int j = 0;
				for (j = 0; j < 6; j++) {
					Kid kid = ks.maKids[j];
					// cumulate the matrices and radius and see if it meets threshold
					MyMatrix mm = kid.mAffine.mMatrix.preMul(fa.mMatrix);
					// ds is the kid's approximate size on screen. A kid is queued only if its
					// state is live and it is still larger than threshold, so zooming in lets
					// deeper levels through.
					double ds = mScale * mm.GetRadius() * curZoom;
					// apply cut off if nessecary
					if (STATE_NONE != (trans[j]) && ds > threshold) {
						int kidid = GetCcs(fa, kid_ixs[j], j);
						FractalEntry fek = new FractalEntry(fa.mLevel + 1, kid_ixs[j], kidid, mm, fa.mId);
						fek.mfLeft = trans[j];
						fek.pa_rix = my_rix;
						maFractalEntrys.add(fek);
					}
				}
				break;
			}
			default:
				break;
			}
		}
	}

	final static int aid0[] = {0, 0, 0, 0, 0, 0};
	@Override
	public int[] GetCcsInit() {
		// By default the six roots get ids 0 to 5. Scheme 12 reduces them to 0,1,0,1,0,1 and
		// scheme 13 to 0,1,2,0,1,2.
		int[] aid =  {0, 1, 2, 3, 4, 5};
		switch (mColorCycleScheme.mCcs) {
		case 1:
			// The static template is cloned so that the 466 edit does not change it for later
			// calls.
			aid = aid0.clone();
			if (mMinor == 466) {
				aid[5] = aid[3] = aid[1] = 1;
			}
			break;
		case 12:
			for (int j = 0; j< 6; j++) aid[j] %= 2;
			break;
		case 13:
			for (int j = 0; j< 6; j++) aid[j] %= 3;
			break;
		}
		return aid;
	}
	@Override
	public int GetCcs(FractalEntry fy, int ix, int j_kid) {
		int newId = 0;
		switch (mColorCycleScheme.mCcs) {
		case 4: // ticks
		case 12: 
		case 13:
		{
			int mv = 6;
			int tick_inc = 1;
			switch (mColorCycleScheme.mCcs) {
			case 4: mv = 6; tick_inc = 3; break;
			case 12: mv = 2; break;
			case 13: mv = 3; break;
			}
			switch (fy.mfLeft) {
			case STATE_C:
			case STATE_NR:
			case STATE_NL:
			case STATE_N:
			{
				int ki = fy.mId + 3; // see the 0 as + 3
				int kd = (fy.mLevel % 2 == 0) ? 5 : 1; // 5 for even
				// The kid index skips 3: kids 0 to 2 map to 0 to 2, and kids 3 to 5 map to 4 to 6.
				int mkd = (j_kid <= 2) ? j_kid : j_kid + 1;
				// Example with scheme 4, parent id 0 at level 0 and kid 1: (3 + 1 * 5) % 6 = 2.
				newId = (ki + mkd * kd) % mv;
				break;
			}
			case STATE_TICKR:
			{
				// With mv 6, adding 5 is the same as stepping back 1, so TICKR and TICKL step in
				// opposite directions and swap on odd levels.
				int kdtr = (fy.mLevel % 2 == 0) ? 5 : 1; // 5 for even
				newId = (fy.mId + kdtr) % mv;
				break;
			}
			case STATE_TICKL: {
				int kdtl = (fy.mLevel % 2 == 0) ? 1 : 5; // 1 for even
				newId = (fy.mId + kdtl) % mv;
				break;
			}
			case STATE_TICK: // tick
			{
				// Scheme 4 moves ticks by 3 on a cycle of 6. Schemes 12 and 13 move them by 1.
				newId = (fy.mId + tick_inc) % mv;
				break;
			}
			}
			// This keeps the id below the 6 that GetNom returns.
			newId %= GetNom();
			break;
		}
		default:
			newId = super.GetCcs(fy, ix, j_kid);
		}
		return newId;
	}
	@Override
	public int GetNof() { 
		// One counter serves corners, sides and frame slots: 4 for minor 461 and 8 otherwise.
		return (mMinor == 461) ? nf0 : nf0 + nf1;
	}

	@Override
	public int GetNoc() {
		return GetNof();
	}
	
	@Override
	public int GetNos() {
		return GetNof();
	}
	@Override 
	public int GetNop() {
		return mMinor == 463 ? 2 : 1;
	}

	@Override
	public int GetNom() {
		return 6;
	}
	@Override
	public int GetNofOrientations() {
		return 6;
	}
}
