/*
 * Builds a seven-fold substitution tiling from six prototiles, each an isosceles triangle with
 * legs sSide and base angles of π/7, 2π/7 or 3π/7, four of them with an extra corner on the base.
 * Construct computes the corners, groups them into prototiles, gives each prototile a kid set of
 * copies scaled by 1/(1+2cos π/7) and rotated, builds sides and frames, and then calls Prepare.
 * InitConfiguration uses mSubstType to pick a starting patch: one tile, or a ring of fourteen
 * rotated tiles around the origin. The counts nf0 to nf5 act as running offsets into the flat
 * maCorners and maSides arrays, so they tie corners, sides, frames and the Get counts together.
 */
package nl.velrero.subst;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Point2D;

import nl.velrero.gen.MyMatrix;
import nl.velrero.tesselmaven.MyPointX;
import nl.velrero.tesselmaven.TsFrame;

public class Subst_Danzer7Fold extends Subst {
	/**
	 * Corner counts of prototiles 0 to 5, which are also the side counts of their frames; changing
	 * one shifts every later offset in maCorners, maSides and maFrames.
	 */
	private int nf0 = 4, nf1 = 3, nf2 = 4, nf3 = 4, nf4 = 3, nf5 = 4;

	/**
	 * Passes 6 to super, the number of prototiles and kid sets filled in Construct, and keeps
	 * substType for InitConfiguration to switch on.
	 */
	public Subst_Danzer7Fold(int nIters, double aCenterX, double aCenterY, int substType) {
		super(6, nIters, aCenterX, aCenterY);

		mSubstType = substType;
	}

	@Override
	public
	void InitConfiguration(List<SubstRecord> laRecords) {
		// Types 7 to 11 build rings of rotated tiles; any other value places a single prototile
		// mSubstType-1 with a fresh MyMatrix, and only values 1 to 6 name one of the six
		// prototiles.
		switch(mSubstType )
		{
		case 7:   InitConfiguration_C1(laRecords, 1);
			break;
		case 8:   InitConfiguration_C1(laRecords, 4);
			break;
		case 9:   InitConfiguration_C3a(laRecords, 2);
			break;
		case 10:   InitConfiguration_C3b(laRecords, 5);
			break;
		case 11:   InitConfiguration_C3s(laRecords);
			break;
		default:
			SubstRecord sr = new SubstRecord(mSubstType-1, 0, new MyMatrix());
			laRecords.add(sr);
			break;
		}
	}

	/**
	 * Places 14 copies of prototile ix, which is 1 or 4 from the caller; both are the narrow
	 * triangle with apex angle π/7, and 14·π/7 is one full turn.
	 */
	public void InitConfiguration_C1(List<SubstRecord> laRecords, int ix)
	{
		Point2D pt0 = maPrototiles[ix].maCorners[0].subtract(maPrototiles[ix].maCorners[2]);
		for(int i=0; i<14; i++)
		{
			// Steps of π/7 start at 4 steps: i=0 gives 4π/7 and i=13 gives 17π/7, which is 3π/7
			// modulo 2π.
			MyMatrix mr14 = MyMatrix.Rotate(Math.PI * (i + 4) * 2. / 14.);
			// The translation is the rotated vector from corner 2 to corner 0; corner 0 is (0,0)
			// in every prototile, so this is minus the rotated corner 2.
			Point2D pt1 = mr14.postMul(pt0);
			mr14.AddTranslate(pt1);

			SubstRecord sr = new SubstRecord(ix, i, mr14);
			laRecords.add(sr);
		}
	}

	/**
	 * Same ring as InitConfiguration_C1 with no four-step angle offset, used for prototile 2,
	 * whose corner 2 is (t3side, 0) on the base line.
	 */
	public void InitConfiguration_C3a(List<SubstRecord> laRecords, int ix)
	{
		Point2D pt0 = maPrototiles[ix].maCorners[0].subtract(maPrototiles[ix].maCorners[2]);
		for(int i=0; i<14; i++)
		{
			MyMatrix mr14 = MyMatrix.Rotate(Math.PI * i * 2. / 14.);
			Point2D pt1 = mr14.postMul(pt0);
			mr14.AddTranslate(pt1);

			SubstRecord sr = new SubstRecord(ix, i, mr14);
			laRecords.add(sr);
		}
	}
	
	/**
	 * Fourteen pure rotations of prototile ix about its corner 0 at the origin, with no
	 * translation.
	 */
	public void InitConfiguration_C3b(List<SubstRecord> laRecords, int ix)
	{
		for(int i=0; i<14; i++) {
			MyMatrix mr14 = MyMatrix.Rotate(Math.PI * i * 2. / 14.);

			SubstRecord sr = new SubstRecord(ix, i, mr14);
			laRecords.add(sr);
		}
	}

	public void InitConfiguration_C3s(List<SubstRecord> laRecords)
	{
		// in this case, 1 tile of prototile 2 plus 1 of prototile 5 gives a shortSfold
		Point2D pt0 = maPrototiles[2].maCorners[0].subtract(maPrototiles[2].maCorners[2]);
		{
			// Seven steps of 2π/7 fill the fourteen orientation indices in pairs: 2i for prototile
			// 2 and 2i+1 for prototile 5.
			double da = Math.PI * 2. / 7.;
			for(int i=0; i<7; i++)
			{
				MyMatrix mr7a = MyMatrix.Rotate(i * da);
				SubstRecord sr = new SubstRecord(2, 2*i, mr7a);
				laRecords.add(sr);

				// Prototile 5 is turned a half turn past its partner; its corner 2 is also
				// (t3side, 0), so the offset taken from prototile 2 fits it as well.
				MyMatrix mr7b = MyMatrix.Rotate(i * da + Math.PI);

				Point2D pt1 = mr7b.postMul(pt0);
				mr7b.AddTranslate(pt1);

				SubstRecord sr2 = new SubstRecord(5, 2*i+1, mr7b);
				laRecords.add(sr2);
			}
		}
	}

	@Override
	public void Construct()
	{
		double ang7 = Math.PI / 7.;
		double sin1 = Math.sin(ang7);
		double cos1 = Math.cos(ang7);

		double sin2 = Math.sin(ang7*2.0);
		double cos2 = Math.cos(ang7*2.0);

		double sin3 = Math.sin(ang7*3.0);
		double cos3 = Math.cos(ang7*3.0);

		// sin(2π/7)/sin(π/7) equals 2cos(π/7), so ifr = 1 + 2cos(π/7) ≈ 2.802; its inverse scales
		// every kid.
		double ifr = 1 + sin2/sin1;
		double sSide = mScale * 1;

		// Narrow triangle: the base is 2·sSide·cos(3π/7) ≈ 0.445·sSide, and the apex (t1side1,
		// t1height) lies at distance sSide from the origin, so both legs equal sSide.
		double t1side1 = sSide*cos3;
		double t1side = 2. * t1side1;
		double t1height = sSide *sin3;
		
		// Middle triangle: the base is ≈ 1.247·sSide and the height ≈ 0.782·sSide.
		double t2side1 = sSide*cos2;
		double t2side = 2. * t2side1;
		double t2height = sSide *sin2;

		// Wide triangle: the base is ≈ 1.802·sSide and the height ≈ 0.434·sSide.
		double t3side1 = sSide*cos1;
		double t3side = 2. * t3side1;
		double t3height = sSide *sin1;

		int noc = GetNoc();
		{
			int mic = 0;

			// Holds all 22 corners in prototile order; the prototiles below point at these same
			// Point2D objects through running offsets.
			maCorners = new Point2D[noc];
			// tile 0
			maCorners[mic++] = new Point2D(0.0, 0.0);
			// Extra base corner at t1side splits the middle triangle's base before its end at
			// t2side; the apex comes last.
			maCorners[mic++] = new Point2D(t1side, 0.0);
			maCorners[mic++] = new Point2D(t2side, 0.0);
			maCorners[mic++] = new Point2D(t2side1, t2height);

			// tile 1
			maCorners[mic++] = new Point2D(0.0, 0.0);
			maCorners[mic++] = new Point2D(t1side, 0.0);
			maCorners[mic++] = new Point2D(t1side1, t1height);

			// tile 2
			maCorners[mic++] = new Point2D(0.0, 0.0);
			// t2side - t1side ≈ 0.802·sSide, which equals t3side - sSide.
			maCorners[mic++] = new Point2D(t2side - t1side, 0.0);
			maCorners[mic++] = new Point2D(t3side, 0.0);
			maCorners[mic++] = new Point2D(t3side1, t3height);

			// tile 3
			maCorners[mic++] = new Point2D(0.0, 0.0);
			maCorners[mic++] = new Point2D(t2side - t1side, 0.0);
			maCorners[mic++] = new Point2D(t2side, 0.0);
			maCorners[mic++] = new Point2D(t2side1, t2height);

			// tile 4
			maCorners[mic++] = new Point2D(0.0, 0.0);
			maCorners[mic++] = new Point2D(t1side, 0.0);
			maCorners[mic++] = new Point2D(t1side1, t1height);

			// tile 5
			maCorners[mic++] = new Point2D(0.0, 0.0);
			// t3side - t2side + t1side = 2·sSide·(cos π/7 - cos 2π/7 + cos 3π/7) = sSide, since
			// that cosine sum is 1/2, so this corner is (sSide, 0).
			maCorners[mic++] = new Point2D(t3side - (t2side - t1side)  , 0.0);
			maCorners[mic++] = new Point2D(t3side, 0.0);
			maCorners[mic++] = new Point2D(t3side1, t3height);
		}
		
		{
			// Offsets come out as 0, 4, 7, 11, 15 and 18 for prototiles 0 to 5.
			int nfp = 0;

			// The second argument, 9, equals the size of maKidSets[0]; the later prototiles pass
			// 5, 8, 9, 5 and 8 the same way.
			maPrototiles[0] = new Prototile(0, 9, nf0);
			for(int c=0; c<nf0; c++) {
				maPrototiles[0].maCorners[c] = maCorners[c];
			}
			nfp+=nf0;

			maPrototiles[1] = new Prototile(1, 5, nf1);
			for(int c=0; c<nf1; c++) {
				maPrototiles[1].maCorners[c] = maCorners[nfp+c];
			}
			nfp+=nf1;

			maPrototiles[2] = new Prototile(2, 8, nf2);
			for(int c=0; c<nf2; c++) {
				maPrototiles[2].maCorners[c] = maCorners[nfp+c];
			}
			nfp+=nf2;

			maPrototiles[3] = new Prototile(3, 9, nf3);
			for(int c=0; c<nf3; c++) {
				maPrototiles[3].maCorners[c] = maCorners[nfp+c];
			}
			nfp+=nf3;

			maPrototiles[4] = new Prototile(4, 5, nf4);
			for(int c=0; c<nf4; c++) {
				maPrototiles[4].maCorners[c] = maCorners[nfp+c];
			}
			nfp+=nf4;

			maPrototiles[5] = new Prototile(5, 8, nf5);
			for(int c=0; c<nf5; c++) {
				maPrototiles[5].maCorners[c] = maCorners[nfp+c];
			}
		}

		// ≈ 0.357; t1side equals dReplication·t2side exactly, because cos(3π/7)(1+2cos(π/7)) =
		// cos(2π/7).
		double dReplication = 1. / ifr;

		// kid ids per prototile keep counting over all kid sets
		int id0 = 0;
		int id1 = 0;
		int id2 = 0;
		int id3 = 0;
		int id4 = 0;
		int id5 = 0;

		// Each Kid takes the prototile it becomes, its running id and an affine whose first
		// argument is dReplication; translations come from rotating an edge vector, shifting it
		// along the base and then scaling it.
		maKidSets[0] = new KidSet(9);
		{
			KidSet k = maKidSets[0];

			MyAffine affine0 = new MyAffine(dReplication,0.0, 0.0, 0.0);

			MyAffine affine1 = new MyAffine(dReplication, 3*ang7, dReplication*t2side, 0.0);

			MyMatrix t1_2m = MyMatrix.Rotate(3*ang7);
			// The edge (t2side, 0) is turned by 3π/7, moved right by t2side, and only then scaled,
			// so the shift is in parent units.
			Point2D t1_2a = t1_2m.postMul(new Point2D(t2side, 0.0));
			Point2D t1_2b = t1_2a.add(t2side, 0.0);
			Point2D t1_2 = t1_2b.multiply(dReplication);
			MyAffine affine2 = new MyAffine(dReplication, -4*ang7, t1_2.getX(), t1_2.getY());

			// t2side + sSide ≈ 2.247·sSide, which scaled is ≈ 0.802·sSide, the same x as corner 1
			// of prototiles 2 and 3.
			double t1_3 = t2side + sSide;
			MyAffine affine3 = new MyAffine(dReplication, 4*ang7, dReplication*t1_3, 0.0);
			
			MyAffine affine4 = new MyAffine(dReplication, 0.0, dReplication*t1_3, 0.0);

			MyMatrix t1_5m = MyMatrix.Rotate(4*ang7);
			Point2D t1_5a = t1_5m.postMul(new Point2D(t2side, 0.0));
			Point2D t1_5b = t1_5a.add(t1_3, 0.0);
			Point2D t1_5 = t1_5b.multiply(dReplication);
			MyAffine affine5 = new MyAffine(dReplication, -3*ang7, t1_5.getX(), t1_5.getY());
			
			// This translation is not scaled: it is the apex, corner 3, of prototile 0 itself.
			MyAffine affine6 = new MyAffine(dReplication, -5*ang7, t2side1, t2height);

			
			MyMatrix t1_7m = MyMatrix.Rotate(ang7);
			Point2D t1_7a = t1_7m.postMul(new Point2D(sSide, 0.0));
			Point2D t1_7b = t1_7a.add(t2side, 0.0);
			Point2D t1_7 = t1_7b.multiply(dReplication);
			MyAffine affine7 = new MyAffine(dReplication, 4*ang7, t1_7.getX(), t1_7.getY());
			
			MyMatrix t1_8m = MyMatrix.Rotate(2*ang7);
			Point2D t1_8a = t1_8m.postMul(new Point2D(sSide, 0.0));
			Point2D t1_8b = t1_8a.add(t1_3, 0.0);
			Point2D t1_8 = t1_8b.multiply(dReplication);
			MyAffine affine8 = new MyAffine(dReplication, 5*ang7, t1_8.getX(), t1_8.getY());

			k.maKids[0] = new Kid(0, id0++, affine0);
			k.maKids[1] = new Kid(0, id0++, affine1);

			k.maKids[2] = new Kid(3, id3++, affine2);
			k.maKids[3] = new Kid(1, id1++, affine3);
			k.maKids[4] = new Kid(3, id3++, affine4);
			k.maKids[5] = new Kid(3, id3++, affine5);
			k.maKids[6] = new Kid(5, id5++, affine6);
			k.maKids[7] = new Kid(2, id2++, affine7);
			k.maKids[8] = new Kid(2, id2++, affine8);
		}

		maKidSets[1] = new KidSet(5);
		{
			KidSet k = maKidSets[1];

			MyAffine affine0 = new MyAffine(dReplication,0.0, 0.0, 0.0);

			MyMatrix t2_1m = MyMatrix.Rotate(3*ang7);
			Point2D t2_1a = t2_1m.postMul(new Point2D(t3side, 0.0));
			Point2D t2_1 = t2_1a.multiply(dReplication);
			MyAffine affine1 = new MyAffine(dReplication, -4*ang7, t2_1.getX(), t2_1.getY());

			// (t1side, 0) is corner 1 of prototile 1 at parent size, which is also
			// dReplication·t2side.
			MyAffine affine2 = new MyAffine(dReplication, 4*ang7, t1side, 0.0);

			MyMatrix t2_3m = MyMatrix.Rotate(4*ang7);
			Point2D t2_3a = t2_3m.postMul(new Point2D(t3side, 0.0));
			Point2D t2_3b = t2_3a.add(t2side, 0.0);
			Point2D t2_3 = t2_3b.multiply(dReplication);
			// A half turn, so this kid points back against the base direction.
			MyAffine affine3 = new MyAffine(dReplication, Math.PI, t2_3.getX(), t2_3.getY());

			// Reuses the scaled point t2_1 without rotation.
			MyAffine affine4 = new MyAffine(dReplication, 0.0, t2_1.getX(), t2_1.getY());

			k.maKids[0] = new Kid(0, id0++, affine0);

			k.maKids[1] = new Kid(2, id2++, affine1);

			k.maKids[2] = new Kid(5, id5++, affine2);
			k.maKids[3] = new Kid(1, id1++, affine3);
			k.maKids[4] = new Kid(4, id4++, affine4);
		}

		maKidSets[2] = new KidSet(8);
		{
			KidSet k = maKidSets[2];

			MyMatrix t3_0m = MyMatrix.Rotate(ang7);
			Point2D t3_0a = t3_0m.postMul(new Point2D(t3side, 0));
			Point2D t3_0 = t3_0a.multiply(dReplication);
			MyAffine affine0 = new MyAffine(dReplication, -6*ang7, t3_0.getX(), t3_0.getY());
			
			// dReplication·sSide ≈ 0.357·sSide along the base; kid 0 of this set sits off the
			// origin.
			MyAffine affine1 = new MyAffine(dReplication,0.0, dReplication*sSide, 0.0);
			
			double t3_2 = sSide + t2side;
			MyAffine affine2 = new MyAffine(dReplication, 3*ang7, dReplication*t3_2, 0.0);
			
			MyMatrix t3_3m = MyMatrix.Rotate(3*ang7);
			Point2D t3_3a = t3_3m.postMul(new Point2D(t2side, 0));
			Point2D t3_3b = t3_3a.add(t3_2, 0.0);
			Point2D t3_3 = t3_3b.multiply(dReplication);
			MyAffine affine3 = new MyAffine(dReplication, -4*ang7, t3_3.getX(), t3_3.getY());

			MyAffine affine4 = new MyAffine(dReplication, 0.0, dReplication*t3_2, 0.0);

			// sSide + t2side + t3side ≈ 4.049·sSide, which scaled is ≈ 1.445·sSide.
			double t3_5 = t3_2 + t3side;
			MyAffine affine5 = new MyAffine(dReplication, 3*ang7, dReplication*t3_5, 0.0);

			MyMatrix t3_6m = MyMatrix.Rotate(3*ang7);
			Point2D t3_6a = t3_6m.postMul(new Point2D(t1side, 0));
			Point2D t3_6b = t3_6a.add(t3_5, 0.0);
			Point2D t3_6 = t3_6b.multiply(dReplication);
			MyAffine affine6 = new MyAffine(dReplication, 6*ang7, t3_6.getX(), t3_6.getY());

			// Shares translation t3_6 with affine6 but turns by -4π/7 instead of 6π/7.
			MyAffine affine7 = new MyAffine(dReplication, -4*ang7, t3_6.getX(), t3_6.getY());

			k.maKids[0] = new Kid(2, id2++, affine0);
			k.maKids[1] = new Kid(3, id3++, affine1);
			k.maKids[2] = new Kid(3, id3++, affine2);
			k.maKids[3] = new Kid(0, id0++, affine3);
			k.maKids[4] = new Kid(5, id5++, affine4);
			k.maKids[5] = new Kid(1, id1++, affine5);
			k.maKids[6] = new Kid(2, id2++, affine6);
			k.maKids[7] = new Kid(4, id4++, affine7);
		}

		maKidSets[3] = new KidSet(9);
		{
			KidSet k = maKidSets[3];

			MyAffine affine0 = new MyAffine(dReplication,0.0, 0.0, 0.0);

			MyAffine affine1 = new MyAffine(dReplication, 3*ang7, dReplication*t2side, 0.0);

			MyMatrix t4_2m = MyMatrix.Rotate(3*ang7);
			Point2D t4_2a = t4_2m.postMul(new Point2D(t1side, 0.0));
			Point2D t4_2b = t4_2a.add(t2side, 0.0);
			Point2D t4_2 = t4_2b.multiply(dReplication);
			MyAffine affine2 = new MyAffine(dReplication, -4*ang7, t4_2.getX(), t4_2.getY());

			double t4_3 = t2side + sSide;
			MyAffine affine3 = new MyAffine(dReplication, 4*ang7, dReplication*t4_3, 0.0);
			
			MyAffine affine4 = new MyAffine(dReplication, 0.0, dReplication*t4_3, 0.0);

			MyMatrix t4_5m = MyMatrix.Rotate(4*ang7);
			Point2D t4_5a = t4_5m.postMul(new Point2D(t2side, 0.0));
			Point2D t4_5b = t4_5a.add(t4_3, 0.0);
			Point2D t4_5 = t4_5b.multiply(dReplication);
			MyAffine affine5 = new MyAffine(dReplication, -3*ang7, t4_5.getX(), t4_5.getY());
			
			// Both affine6 and affine7 are placed at the unscaled apex of prototile 3, with
			// rotations of -5π/7 and -4π/7.
			MyAffine affine6 = new MyAffine(dReplication, -5*ang7, t2side1, t2height);
			
			MyAffine affine7 = new MyAffine(dReplication, -4*ang7, t2side1, t2height);
			
			MyMatrix t4_8m = MyMatrix.Rotate(2*ang7);
			Point2D t4_8a = t4_8m.postMul(new Point2D(sSide, 0.0));
			Point2D t4_8b = t4_8a.add(t4_3, 0.0);
			Point2D t4_8 = t4_8b.multiply(dReplication);
			MyAffine affine8 = new MyAffine(dReplication, 5*ang7, t4_8.getX(), t4_8.getY());

			k.maKids[0] = new Kid(0, id0++, affine0);
			k.maKids[1] = new Kid(0, id0++, affine1);

			k.maKids[2] = new Kid(4, id4++, affine2);
			k.maKids[3] = new Kid(0, id0++, affine3);
			k.maKids[4] = new Kid(3, id3++, affine4);
			k.maKids[5] = new Kid(3, id3++, affine5);
			k.maKids[6] = new Kid(5, id5++, affine6);
			k.maKids[7] = new Kid(5, id5++, affine7);
			k.maKids[8] = new Kid(2, id2++, affine8);
		}

		maKidSets[4] = new KidSet(5);
		{
			KidSet k = maKidSets[4];

			MyAffine affine0 = new MyAffine(dReplication,0.0, 0.0, 0.0);

			MyMatrix t5_1m = MyMatrix.Rotate(3*ang7);
			Point2D t5_1a = t5_1m.postMul(new Point2D(t3side, 0.0));
			Point2D t5_1 = t5_1a.multiply(dReplication);
			MyAffine affine1 = new MyAffine(dReplication, -4*ang7, t5_1.getX(), t5_1.getY());

			// As in kid set 1, the unscaled (t1side, 0) is corner 1 of prototile 4.
			MyAffine affine2 = new MyAffine(dReplication, 4*ang7, t1side, 0.0);

			MyMatrix t5_3m = MyMatrix.Rotate(4*ang7);
			Point2D t5_3a = t5_3m.postMul(new Point2D(t3side, 0.0));
			Point2D t5_3b = t5_3a.add(t2side, 0.0);
			Point2D t5_3 = t5_3b.multiply(dReplication);
			MyAffine affine3 = new MyAffine(dReplication, Math.PI, t5_3.getX(), t5_3.getY());

			MyAffine affine4 = new MyAffine(dReplication, 0.0, t5_1.getX(), t5_1.getY());

			k.maKids[0] = new Kid(3, id3++, affine0);
			k.maKids[1] = new Kid(2, id2++, affine1);
			k.maKids[2] = new Kid(5, id5++, affine2);
			k.maKids[3] = new Kid(4, id4++, affine3);
			k.maKids[4] = new Kid(1, id1++, affine4);
		}

		maKidSets[5] = new KidSet(8);
		{
			KidSet k = maKidSets[5];

			// Like set 2, this set has no kid at the origin; its first kid is rotated 4π/7 at
			// dReplication·sSide.
			MyAffine affine0 = new MyAffine(dReplication,4*ang7, dReplication*sSide, 0.0);
			
			MyMatrix t6_1m = MyMatrix.Rotate(4*ang7);
			Point2D t6_1a = t6_1m.postMul(new Point2D(t1side, 0.0));
			Point2D t6_1b = t6_1a.add(sSide, 0.0);
			Point2D t6_1 = t6_1b.multiply(dReplication);
			MyAffine affine1 = new MyAffine(dReplication, -3*ang7, t6_1.getX(), t6_1.getY());
			
			MyAffine affine2 = new MyAffine(dReplication, 0.0, dReplication*sSide, 0.0);
			
			double t6_3 = sSide + t3side;
			MyAffine affine3 = new MyAffine(dReplication, 4*ang7, dReplication*t6_3, 0.0);
			
			MyMatrix t6_4m = MyMatrix.Rotate(4*ang7);
			Point2D t6_4a = t6_4m.postMul(new Point2D(t2side, 0.0));
			Point2D t6_4b = t6_4a.add(t6_3, 0.0);
			Point2D t6_4 = t6_4b.multiply(dReplication);
			MyAffine affine4 = new MyAffine(dReplication, -6*ang7, t6_4.getX(), t6_4.getY());

			// Shares translation t6_4 with affine4 at a different angle.
			MyAffine affine5 = new MyAffine(dReplication, -3*ang7, t6_4.getX(), t6_4.getY());

			MyAffine affine6 = new MyAffine(dReplication, 0.0, dReplication*t6_3, 0.0);
			
			// Unscaled (t3side, 0) is corner 2 of prototile 5 itself.
			MyAffine affine7 = new MyAffine(dReplication, 6*ang7, t3side, 0.0);

			k.maKids[0] = new Kid(1, id1++, affine0);
			k.maKids[1] = new Kid(4, id4++, affine1);
			k.maKids[2] = new Kid(2, id2++, affine2);
			k.maKids[3] = new Kid(3, id3++, affine3);
			k.maKids[4] = new Kid(5, id5++, affine4);
			k.maKids[5] = new Kid(0, id0++, affine5);
			k.maKids[6] = new Kid(0, id0++, affine6);
			k.maKids[7] = new Kid(5, id5++, affine7);
		}

		// After the six sets, id0 to id5 have reached 9, 5, 8, 9, 5 and 8, the same numbers passed
		// as the second Prototile argument and used as the KidSet sizes.
		mNoFrames = 6;
		maFrames = new TsFrame[mNoFrames];

		maSides = new TsSideSubst[noc];

		{
			// The array index is evaluated before the constructor arguments, and the arguments are
			// evaluated left to right, so each call gets start corner sic twice, then sic+1, and
			// leaves sic one higher.
			int nfp = 0, sic;

			// prototile 0
			sic = nfp;
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 0, 0, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 0, 0, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 0, 0, 0);
			// The last side closes back to corner 0, the first corner of prototile 0; the literal
			// 0 equals nfp here.
			maSides[sic] = new TsSideSubst(sic, sic, 0, 7, 2, 0, 0);

			// prototile 1
			nfp+=nf0;
			sic = nfp;
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 1, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 2, 1, 0);
			// nfp points the closing side back at this prototile's first corner, 4.
			maSides[sic] = new TsSideSubst(sic, sic, nfp, 4, 2, 1, 0);

			// prototile 2
			nfp+=nf1;
			sic = nfp;
			// The sixth argument is the prototile index, matching the block heading.
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 1, 2, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 2, 2, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 2, 2, 0);
			maSides[sic] = new TsSideSubst(sic, sic, nfp, 4, 2, 2, 0);

			// prototile 3
			nfp+=nf2;
			sic = nfp;
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 1, 3, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 3, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 2, 3, 0);
			maSides[sic] = new TsSideSubst(sic, sic, nfp, 7, 2, 3, 0);

			// prototile 4
			nfp+=nf3;
			sic = nfp;
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 4, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 2, 4, 0);
			maSides[sic] = new TsSideSubst(sic, sic, nfp, 4, 2, 4, 0);

			// prototile 5
			nfp+=nf4;
			sic = nfp;
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 2, 5, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 1, 5, 0);
			maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 2, 5, 0);
			maSides[sic] = new TsSideSubst(sic, sic, nfp, 7, 2, 5, 0);
		}

		{
			// Each frame takes its prototile's slice of maSides at the same offsets as the
			// corners, so frame 2 starts at 4+3 = 7.
			maFrames[0] = new TsFrame(nf0);
			for(int s=0; s<nf0; s++) {
				maFrames[0].maSides[s] = maSides[s];
			}

			maFrames[1] = new TsFrame(nf1);
			for(int s=0; s<nf1; s++) {
				maFrames[1].maSides[s] = maSides[nf0+s];
			}

			maFrames[2] = new TsFrame(nf2);
			for(int s=0; s<nf2; s++) {
				maFrames[2].maSides[s] = maSides[nf0+nf1+s];
			}

			maFrames[3] = new TsFrame(nf3);
			for(int s=0; s<nf3; s++) {
				maFrames[3].maSides[s] = maSides[nf0+nf1+nf2+s];
			}

			maFrames[4] = new TsFrame(nf4);
			for(int s=0; s<nf4; s++) {
				maFrames[4].maSides[s] = maSides[nf0+nf1+nf2+nf3+s];
			}

			maFrames[5] = new TsFrame(nf5);
			for(int s=0; s<nf5; s++) {
				maFrames[5].maSides[s] = maSides[nf0+nf1+nf2+nf3+nf4+s];
			}
		}

		int nop = GetNop();
		maPoints = new List[nop];

		{
			// Three lists, each pairing consecutive corners of prototile 0: (0,0) to (t1side,0),
			// (t1side,0) to (t2side,0), and (t2side,0) to the apex.
			int hkl = 0;
			maPoints[hkl] = new ArrayList<MyPointX>();
			maPoints[hkl].add(new MyPointX(1, maCorners[0]));
			maPoints[hkl].add(new MyPointX(1, maCorners[1]));

			hkl = 1;
			maPoints[hkl] = new ArrayList<MyPointX>();
			maPoints[hkl].add(new MyPointX(1, maCorners[1]));
			maPoints[hkl].add(new MyPointX(1, maCorners[2]));

			hkl = 2;
			maPoints[hkl] = new ArrayList<MyPointX>();
			maPoints[hkl].add(new MyPointX(1, maCorners[2]));
			maPoints[hkl].add(new MyPointX(1, maCorners[3]));
		}

		// Called only after corners, prototiles, kid sets, sides, frames and points have all been
		// assigned.
		Prepare();
	}

	/**
	 * 4+3+4+4+3+4 = 22; GetNoc and GetNos return the same sum, which sizes maCorners and maSides,
	 * one side per corner.
	 */
	@Override
	public int GetNof() { return nf0+nf1+nf2+nf3+nf4+nf5; }

	@Override
	public int  GetNoc() { return nf0+nf1+nf2+nf3+nf4+nf5; }

	@Override
	public int  GetNos() { return nf0+nf1+nf2+nf3+nf4+nf5; }

	/**
	 * Matches the three lists filled in maPoints.
	 */
	@Override
	public int  GetNop() { return 3; }

	/**
	 * Matches the fourteen π/7 orientations the ring configurations use, with indices 0 to 13.
	 */
	@Override
	public int  GetNom() { return 14; }

	@Override
	public int  GetNofOrientations() { return 14; }
}
