/*
 * Builds a V-shaped substitution fractal from one or two six-cornered prototiles and expands it
 * into records grouped by level. Construct must run first: it fills the corner, prototile,
 * kid-set, side, frame and point arrays, with side codes and the second prototile chosen by the
 * minor variant, then calls Prepare. MakeList then seeds one root entry per rotation and
 * breadth-first applies each prototile's three half-scale kids. Each processed entry is stored as
 * a record under its level, linked to its parent's record. GetCcsInit and GetCcs give the colour
 * ids of roots and kids under the active colour cycle scheme.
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

public class Vshaped extends Fractal {
	
	// 6 + 6 prototiles :
	private int nf0 = 6;
	/**
	 * The second prototile has as many corners as the first; it is built only when the variant is
	 * not 521.
	 */
	private int nf1 = nf0;

	public Vshaped(int nIters, double aCenterX, double aCenterY, int minor) {
		// Variant 521 passes 1 and every other variant 2, matching the one or two frames and kid
		// sets that Construct fills.
		super((minor == 521 ? 1 : 2), nIters, aCenterX, aCenterY);
		mMinor = minor;
	}

	@Override
	public void Construct() {

		mScale = 200.;
		final double dReplication = 0.5;
		final double angle = 2. * Math.PI / mNofIterations;
		// The outer edges run from the origin to (±mScale·tan, mScale), so the V opens by exactly
		// one rotation step and the rotated roots in MakeList sit side by side. With 6 iterations,
		// angle is 60°, tan 30° ≈ 0.577, and corner 1 ≈ (115.5, 200).
		final double tan_angle2 = Math.tan(angle / 2.);

		final int noc = GetNoc();
		maCorners = new Point2D[noc];
		maCorners[0] = new Point2D(0., 0.);
		maCorners[1] = new Point2D(mScale * tan_angle2, mScale);
		maCorners[2] = new Point2D(mScale * 0.5 * tan_angle2, mScale * 1.5);
		maCorners[3] = new Point2D(0., mScale);
		maCorners[4] = new Point2D(-mScale * 0.5 * tan_angle2, mScale * 1.5);
		maCorners[5] = new Point2D(-mScale * tan_angle2, mScale);
		if (mMinor != 521) {
			// Same coordinates as corners 0..5, so both prototiles share one shape and differ only
			// in side codes and kid choice.
			maCorners[nf0 + 0] = new Point2D(0., 0.);
			maCorners[nf0 + 1] = new Point2D(mScale * tan_angle2, mScale);
			maCorners[nf0 + 2] = new Point2D(mScale * 0.5 * tan_angle2, mScale * 1.5);
			maCorners[nf0 + 3] = new Point2D(0., mScale);
			maCorners[nf0 + 4] = new Point2D(-mScale * 0.5 * tan_angle2, mScale * 1.5);
			maCorners[nf0 + 5] = new Point2D(-mScale * tan_angle2, mScale);
		}

		int nfp = 0;
		Prototile p = maPrototiles[0] = new Prototile(0, 3, nf0);
		for (int c = 0; c < nf0; c++) {
			p.maCorners[c] = maCorners[c];
		}
		if (mMinor != 521) {
			nfp += nf0;
			p = maPrototiles[1] = new Prototile(0, 3, nf1);
			for (int c = 0; c < nf1; c++) {
				p.maCorners[c] = maCorners[nfp + c];
			}
		}

		maKidSets[0] = new KidSet(3);
		KidSet k = maKidSets[0];
		// Three half-scale maps, keyed to corners 1, 3 and 5 of prototile 0.
		MyAffine affine0 = new MyAffine(dReplication, 0., maPrototiles[0].maCorners[1]);
		MyAffine affine1 = new MyAffine(dReplication, 0., maPrototiles[0].maCorners[3]);
		MyAffine affine2 = new MyAffine(dReplication, 0., maPrototiles[0].maCorners[5]);
		k.maKids[0] = new Kid(0, 0, affine0);
		k.maKids[1] = new Kid(0, 1, affine1);
		k.maKids[2] = new Kid(0, 2, affine2);
		if (mMinor != 521) {
			maKidSets[1] = new KidSet(3);
			k = maKidSets[1];
			MyAffine saffine0 = new MyAffine(dReplication, 0., maPrototiles[1].maCorners[1]);
			MyAffine saffine1 = new MyAffine(dReplication, 0., maPrototiles[1].maCorners[3]);
			MyAffine saffine2 = new MyAffine(dReplication, 0., maPrototiles[1].maCorners[5]);
			k.maKids[0] = new Kid(0, 0, saffine0);
			k.maKids[1] = new Kid(0, 1, saffine1);
			k.maKids[2] = new Kid(0, 2, saffine2);
		}

		mNoFrames = nofPrototiles;
		maFrames = new TsFrame[mNoFrames];
		// One side per corner, since GetNos and GetNoc both return GetNof.
		maSides = new TsSideSubst[noc];

		// sic++ in the second argument advances to the next side; the last side closes back to nfp
		nfp = 0;
		int sic = nfp;
		switch (mMinor) {
			case 521:
				// Java evaluates the index and arguments left to right, so with sic 0 slot 0 gets
				// (0, 0, 1) and sic becomes 1. The remaining numeric codes differ per variant.
				maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 1, 0, 0);
				maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 0, 0);
				maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 0, 0);
				maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 0, 0);
				maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 0, 0);
				maSides[sic] = new TsSideSubst(sic, sic, nfp, 7, 0, 0, 0);
			break;
			case 522:
				maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 1, 0, 0);
				maSides[sic] = new TsSideSubst(sic, sic++, sic, 6, 0, 0, 0);
				maSides[sic] = new TsSideSubst(sic, sic++, sic, 5, 0, 0, 0);
				maSides[sic] = new TsSideSubst(sic, sic++, sic, 6, 0, 0, 0);
				maSides[sic] = new TsSideSubst(sic, sic++, sic, 5, 0, 0, 0);
				maSides[sic] = new TsSideSubst(sic, sic, nfp, 7, 0, 0, 0);
	
				// Second prototile: its sides fill slots 6..11, and the sixth argument is 1
				// instead of 0.
				nfp += nf0;
				sic = nfp;
				maSides[sic] = new TsSideSubst(sic, sic++, sic, 6, 0, 1, 0);
				maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 1, 0);
				maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 1, 0);
				maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 1, 0);
				maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 1, 0);
				maSides[sic] = new TsSideSubst(sic, sic, nfp, 5, 0, 1, 0);
			break;
			case 526:
				maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 1, 0, 0);
				maSides[sic] = new TsSideSubst(sic, sic++, sic, 6, 0, 0, 0);
				maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 0, 0);
				maSides[sic] = new TsSideSubst(sic, sic++, sic, 6, 0, 0, 0);
				maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 0, 0);
				maSides[sic] = new TsSideSubst(sic, sic, nfp, 5, 0, 0, 0);
	
				nfp += nf0;
				sic = nfp;
				maSides[sic] = new TsSideSubst(sic, sic++, sic, 6, 0, 1, 0);
				maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 1, 0);
				maSides[sic] = new TsSideSubst(sic, sic++, sic, 5, 0, 1, 0);
				maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 1, 0);
				maSides[sic] = new TsSideSubst(sic, sic++, sic, 5, 0, 1, 0);
				maSides[sic] = new TsSideSubst(sic, sic, nfp, 7, 0, 1, 0);
			break;
			case 527:
				maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 1, 0, 0);
				maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 0, 0);
				maSides[sic] = new TsSideSubst(sic, sic++, sic, 5, 0, 0, 0);
				maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 0, 0);
				maSides[sic] = new TsSideSubst(sic, sic++, sic, 5, 0, 0, 0);
				maSides[sic] = new TsSideSubst(sic, sic, nfp, 5, 0, 0, 0);
	
				nfp += nf0;
				sic = nfp;
				maSides[sic] = new TsSideSubst(sic, sic++, sic, 6, 0, 1, 0);
				maSides[sic] = new TsSideSubst(sic, sic++, sic, 6, 0, 1, 0);
				maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 1, 0);
				maSides[sic] = new TsSideSubst(sic, sic++, sic, 6, 0, 1, 0);
				maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 1, 0);
				maSides[sic] = new TsSideSubst(sic, sic, nfp, 7, 0, 1, 0);
			break;		
			case 523:
				maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 0, 0, 0);
				maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 1, 0, 0);
				maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 1, 0, 0);
				maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 1, 0, 0);
				maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 1, 0, 0);
				maSides[sic] = new TsSideSubst(sic, sic, nfp, 7, 0, 0, 0);
	
				nfp += nf0;
				sic = nfp;
				maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 1, 1, 0);
				maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 1, 0);
				maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 1, 0);
				maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 1, 0);
				maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 1, 0);
				maSides[sic] = new TsSideSubst(sic, sic, nfp, 7, 1, 1, 0);
			break;
		}  // end switch

		// Frame 0 takes side slots 0..5 and frame 1 takes slots 6..11, mirroring the corner split.
		maFrames[0] = new TsFrame(nf0);
		for (int s = 0; s < nf0; s++) {
			maFrames[0].maSides[s] = maSides[s];
		}
		if (mMinor != 521) {
			maFrames[1] = new TsFrame(nf1);
			for (int s = 0; s < nf1; s++) {
				maFrames[1].maSides[s] = maSides[nf0 + s];
			}
		}

		maPoints = new List[GetNop()];

		maPoints[0] = new ArrayList<MyPointX>();
		// p is the last prototile built (1 unless the variant is 521), whose corners 0 and 1 equal
		// those of prototile 0.
		maPoints[0].add(new MyPointX(1, p.maCorners[0]));
		maPoints[0].add(new MyPointX(1, p.maCorners[1]));

		// Only variant 523 has a second point list, matching GetNop returning 2.
		if (mMinor == 523) {
			maPoints[1] = new ArrayList<MyPointX>();
			maPoints[1].add(new MyPointX(1, maPrototiles[0].maCorners[1]));
			maPoints[1].add(new MyPointX(1, maPrototiles[0].maCorners[2]));
		}

		Prepare();
	}

	@Override
	public void MakeList(double curZoom, final int width, final int height, final double threshold) {

		Init();

		// For 526 and 527, odd rotations start on prototile 1 and even ones on prototile 0.
		int fix = 0;
		switch (mMinor) {
			case 526, 527 ->
				fix = 1;
		}

		// one root entry per orientation around the central point
		int[] newIds;
		newIds = GetCcsInit();

		final double angle = 2. * Math.PI / mNofIterations;
		for (int i = 0; i < mNofIterations; i++) {
			int ffix;
			MyMatrix m = MyMatrix.Rotate(i * angle);
			ffix = ((i % 2 == 0) ? 0 : fix);
			FractalEntry fe1 = new FractalEntry(0, ffix, newIds[i], m);
			// Negative parent indices mark roots and stay distinct per rotation (-1, -2, …).
			// mfRight holds the rotation index and is inherited by every descendant.
			fe1.pa_rix = -1 - i;
			fe1.mfLeft = 0;
			fe1.mfRight = i;
			maFractalEntrys.add(fe1);
		}

		// breadth-first expansion, bounded in the number of processed entries
		int i = 0;
		final int maxEntries = 300000;
		// Taking entries from the front gives breadth-first order, so levels fill in increasing
		// order. After 300000 entries the loop stops and leaves the rest unprocessed.
		while ((i++ < maxEntries) && (maFractalEntrys.size() != 0)) {
			FractalEntry fa = maFractalEntrys.remove(0);

			final FractalRecord fr = new FractalRecord(fa.mIx, fa.mId, fa.mMatrix);
			// Index the record gets in its level list; children store it as pa_rix to find their
			// parent.
			final int my_rix = maaFractalRecords[fa.mLevel].size();
			fr.my_rix = my_rix;
			fr.pa_rix = fa.pa_rix;
			maaFractalRecords[fa.mLevel].add(fr);

			KidSet ks = maKidSets[fa.mIx];

			int[] kid_ixs = new int[3];
			int kv;
			kv = fa.mIx;
			// In variants 521 and 526 kids keep the parent's prototile. Otherwise they alternate
			// 0, 1, 0, … by level; for 521 this is always 0.
			switch (mMinor) {
				case 521, 526 -> kv = fa.mIx;
				default -> kv = 1 - fa.mIx;
			}
			for (int k = 0; k < 3; k++) {
				kid_ixs[k] = kv;
			}

			// necessity test
			for (int j = 0; j < 3; j++) {
				Kid kid = ks.maKids[j];
				MyMatrix mm = kid.mAffine.mMatrix.preMul(fa.mMatrix);

				// Kids 1 and 2 set mfLeft to 1, so their own kid 0 is never expanded. Roots and
				// kid-0 entries expand all three.
				if ((j == 0) && (fa.mfLeft == 1)) {
					continue;
				}

				// On-screen size of the kid. For example, if GetRadius gives 0.5 at zoom 1, ds is
				// 200·0.5 = 100, and the kid is queued only if that exceeds threshold.
				double ds = mScale * mm.GetRadius() * curZoom;
				if (ds > threshold) {
					// color id of the kid
					int kidid = GetCcs(fa, kid_ixs[j], j);

					FractalEntry fek = new FractalEntry(fa.mLevel + 1, kid_ixs[j], kidid, mm, fa.mId);
					fek.pa_rix = my_rix;
					fek.mfLeft = (j == 0 ? 0 : 1);
					fek.mfRight = fa.mfRight;
					maFractalEntrys.add(fek);
				}
			}
		}
		return;
	}

	@Override
	public int[] GetCcsInit() {
		// Root ids default to the rotation index. With 6 rotations, scheme 12 gives 0,1,0,1,0,1
		// and scheme 13 gives 0,1,2,0,1,2.
		final int nor = GetNofOrientations();
		int[] aid = new int[nor];

		for (int i = 0; i < nor; i++)
			aid[i] = i;

		switch (mColorCycleScheme.mCcs) {
			case 1 -> {
				// single color
				for (int i = 0; i < nor; i++)
					aid[i] = 0;
				// Under scheme 1, variant 523 alternates 0 and 1 instead of using a single colour.
				if (mMinor == 523) {
					for (int i = 0; i < nor; i++)
						aid[i] = i % 2;
				}
			}
			case 12 -> {
				for (int j = 0; j < nor; j++) {
					aid[j] %= 2;
				}
			}
			case 13 -> {
				for (int j = 0; j < nor; j++) {
					aid[j] %= 3;
				}
			}
		}
		return aid;
	}

	@Override
	public int GetCcs(FractalEntry fy, int ix, int j_kid) {
		int newId = 0;
		// fy is the parent entry. The modulus defaults to the rotation count, and schemes 12 and
		// 13 replace it.
		int mv = GetNom();
		switch (mColorCycleScheme.mCcs) {
			case 4 -> {
				// Parent id 5, kid 2, six rotations gives (5 + 1 + 2) % 6 = 2.
				newId = fy.mId + 1 + j_kid;
				newId = newId % mv;
			}
			case 12 -> {
				newId = fy.mId + 1;
				mv = 2;
				newId = newId % mv;
			}
			case 13 -> {
				// On even parent levels, kid 1 adds 2 and the other kids add 1 (parent id 2 gives
				// 1 for kid 1, 0 otherwise). On odd levels, the id comes from the root rotation,
				// so rotation 4 gives 1.
				if (fy.mLevel % 2 == 0) {
					newId = fy.mId + (j_kid == 1 ? 2 : 1);
				}
				else {
					newId = fy.mfRight;
				}
				mv = 3;
				newId = newId % mv;
			}

			default -> newId = super.GetCcs(fy, ix, j_kid);
		}
		return newId;
	}

	@Override
	public int GetNof() {
		// 6 for the single-prototile variant 521, otherwise 12 for two six-cornered prototiles.
		return ((mMinor == 521) ? nf0 : nf0 + nf1);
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
		// Sizes maPoints in Construct.
		return ((mMinor == 523) ? 2 : 1);
	}

	@Override
	public int GetNom() {
		return mNofIterations;
	}

	@Override
	public int GetNofOrientations() {
		return mNofIterations;
	}

}
