/*
 * Builds a two-prototile substitution tiling from a rhombus with a 45 degree corner and a square,
 * both with edges of length mScale. Construct fills the inherited corner, prototile, kid-set,
 * side, frame and point arrays and then calls Prepare. InitConfiguration chooses the starting
 * records from mSubstType: either one prototile or a ring of rotated copies. Both prototiles have
 * their 45 or 90 degree corner at (0,0), so copies rotated about the origin meet there.
 */
package nl.velrero.subst;

import static java.lang.Math.PI;
import static java.lang.Math.sqrt;
import static java.lang.Math.toRadians;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Point2D;

import nl.velrero.gen.MyMatrix;
import nl.velrero.tesselmaven.MyPointX;
import nl.velrero.tesselmaven.TsFrame;

public class Subst_AmmannA5 extends Subst {


	/*
		Ammann Tile A5.
		Prototile 0 is a rhombus with a 45 degree angle,
		prototile 1 is a square standing on a corner.

		subst_type	3:		8 rotated copies of prototile 0
		subst_type	4:		4 rotated copies of prototile 1
		otherwise:			prototile (subst_type - 1)
	 */

	private int nf0 = 4; // Corners of prototile 0.
	private int nf1 = 4; // Corners of prototile 1.


	public Subst_AmmannA5 (int nIters, double aCenterX, double aCenterY, int substType) {
		// The 2 passed to the base matches prototiles 0 and 1, which Construct fills.
		super(2, nIters, aCenterX, aCenterY);
		mSubstType = substType;
		mPurge = true;
	}

	@Override
	public void InitConfiguration(List<SubstRecord> laRecords) {
		// Cases 3 and 4 build rings. Any other value gives one record for prototile mSubstType -
		// 1, so only 1 and 2 name a built prototile there.
		switch (mSubstType) {
			case 3:
				InitConfiguration_C3(laRecords);
				break;
			case 4:
				InitConfiguration_C4(laRecords);
				break;
			default:
				SubstRecord sr = new SubstRecord(mSubstType - 1, 0, new MyMatrix());
				laRecords.add(sr);
				break;
		}
	}

	public void InitConfiguration_C3(List<SubstRecord> laRecords) {
		// Prototile 0. No. of repetitions around a point is 8.
		for (int i = 0; i < 8; i++) {
			// The angle steps by 2π/8 = 45°, which matches the rhombus corner at the origin. i = 0
			// to 7 gives 0°, 45°, ..., 315°, so the eight copies close the full turn around (0,0).
			MyMatrix rotation = MyMatrix.Rotate(i * 2.0*PI/8);
			SubstRecord newSr = new SubstRecord(0, i, rotation);
			laRecords.add(newSr);
		}
	}

	public void InitConfiguration_C4(List<SubstRecord> laRecords) {
		// Prototile 1. No. of repetitions around a point is 4.
		for (int i = 0; i < 4; i++) {
			// The square's corner at (0,0) is 90°, so four 90° steps close the turn. i also serves
			// as the record's second argument.
			MyMatrix rotation = MyMatrix.Rotate(i * 2.0*PI/4);
			SubstRecord newSr = new SubstRecord(1, i, rotation);
			laRecords.add(newSr);
		}
	}



	@Override
	public void Construct() {
		// sq2 is √2/2 ≈ 0.707. With mScale = 1, side0 = 1 and side1 ≈ 0.707, so the square edge
		// from (0,0) to (side1,side1) has length side1·√2 = side0, the same as the rhombus edge.
		final double sq2 = 0.5 * sqrt(2.0);
		final double side0 = mScale / 1.0;
		final double side1 = side0 * sq2;
		// Create the corners.
		int noc = GetNoc();
		int mic = 0;
		maCorners = new Point2D[noc];
		// Corners 0 to 3 are the rhombus, whose edges to (0,side0) and (-side1,side1) meet at 45°.
		// Corners 4 to 7 are the square standing on (0,0).
		maCorners[mic++] = new Point2D(0.0, 0.0);
		maCorners[mic++] = new Point2D(0.0, side0);
		maCorners[mic++] = new Point2D(-side1, side0 + side1);
		maCorners[mic++] = new Point2D(-side1, side1);
		maCorners[mic++] = new Point2D(0.0, 0.0);
		maCorners[mic++] = new Point2D(side1, side1);
		maCorners[mic++] = new Point2D(0.0, 2.0 * side1);
		maCorners[mic++] = new Point2D(-side1, side1);
		// Define the prototiles, using some of the corners.
		// Rhombus 0.
		maPrototiles[0] = new Prototile(0, 7, nf0);
		// The Prototile counts 7 and 9 equal the kid counts of KidSet(7) and KidSet(9) below.
		for (int c = 0; c < nf0; c++) {
			maPrototiles[0].maCorners[c] = maCorners[c];
		}
		// Square 1.
		maPrototiles[1] = new Prototile(1, 9, nf1);
		for (int c = 0; c < nf1; c++) {
			maPrototiles[1].maCorners[c] = maCorners[nf0 + c];
		}

		// Multiple kids for prototile 0.
		maKidSets[0] = new KidSet(7);
		KidSet k = maKidSets[0];

		// dReplication = 1/(1+√2) ≈ 0.414 scales every kid. The translations are unscaled parent
		// corners: (0,side0) is corner 1, (-side1,side0+side1) is corner 2 and (-side1,side1) is
		// corner 3.
		double dReplication = 1.0 / (1.0 + sqrt(2.0));
		double dReplS = 1.0;
		MyAffine affine0 = new MyAffine(dReplication, toRadians(0.0), 0.0, 0.0);
		MyAffine affine1 = new MyAffine(dReplication, toRadians(90.0), 0.0, side0);
		MyAffine affine2 = new MyAffine(dReplication, toRadians(180.0), -side1, side0+side1);
		MyAffine affine3 = new MyAffine(dReplication, toRadians(180.0), 0.0, side0);
		MyAffine affine4 = new MyAffine(dReplication, toRadians(45.0), 0.0, side0);
		MyAffine affine5 = new MyAffine(dReplication, toRadians(0.0), -side1, side1);
		MyAffine affine6 = new MyAffine(dReplication, toRadians(-135.0), -side1, side1);
		k.maKids[0] = new Kid(0, 0, affine0);
		k.maKids[1] = new Kid(0, 1, affine1);
		k.maKids[2] = new Kid(0, 2, affine2);
		k.maKids[3] = new Kid(1, 0, affine3);
		k.maKids[4] = new Kid(1, 1, affine4);
		k.maKids[5] = new Kid(1, 2, affine5);
		k.maKids[6] = new Kid(1, 3, affine6);


		// Multiple kids for prototile 1.
		maKidSets[1] = new KidSet(9);
		k = maKidSets[1];

		// The offsets (0,0), (side1,side1), (0,2·side1) and (-side1,side1) are the square's
		// corners 4 to 7. Only affine8 sits off the corners, at height side1 + side1·dReplication
		// on the y axis.
		affine0 = new MyAffine(dReplication, toRadians(-45.0), 0.0, 0.0);
		affine1 = new MyAffine(dReplication, toRadians(45.0), side1, side1);
		affine2 = new MyAffine(dReplication, toRadians(-90.0), -side1, side1);
		affine3 = new MyAffine(dReplication, toRadians(0.0), 0.0, 0.0);
		affine4 = new MyAffine(dReplication, toRadians(135.0), side1, side1);
		affine5 = new MyAffine(dReplication, toRadians(-135.0), 0.0, 2.0*side1);
		affine6 = new MyAffine(dReplication, toRadians(135.0), 0.0, 2.0*side1);
		MyAffine affine7 = new MyAffine(dReplication, toRadians(-135.0), -side1, side1);
		MyAffine affine8 = new MyAffine(dReplication, toRadians(180.0), 0.0, side1 + side1*dReplication);
		// Kid numbering continues from set 0, with rhombus kids 3 to 6 and square kids 4 to 8, so
		// each argument pair is unique across both sets.
		k.maKids[0] = new Kid(0, 3, affine0);
		k.maKids[1] = new Kid(0, 4, affine1);
		k.maKids[2] = new Kid(0, 5, affine2);
		k.maKids[3] = new Kid(0, 6, affine3);

		k.maKids[4] = new Kid(1, 4, affine4);
		k.maKids[5] = new Kid(1, 5, affine5);
		k.maKids[6] = new Kid(1, 6, affine6);
		k.maKids[7] = new Kid(1, 7, affine7);
		k.maKids[8] = new Kid(1, 8, affine8);

		// Sides and frames.
		mNoFrames = 2;
		maFrames = new TsFrame[mNoFrames];

		maSides = new TsSideSubst[nf0+nf1];
		// Rhombus 0.
		int sic = 0;
		// The index is evaluated before the arguments, which run left to right, so this stores
		// TsSideSubst(0, 0, 1, ...) at index 0 and moves sic to 1. The last side of each outline
		// closes back to corner 0 or nf0.
		maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 1, 0, 0);
		maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 0, 0);
		maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 0, 0);
		maSides[sic] = new TsSideSubst(sic, sic, 0, 7, 0, 0, 0);
		// Square 1.
		sic = nf0;
		maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 1, 0);
		maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 1, 0);
		maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 1, 0);
		maSides[sic] = new TsSideSubst(sic, sic, nf0+0, 7, 0, 1, 0);
		// Frames.
		maFrames[0] = new TsFrame(nf0);
		// Frame f copies the side slice of prototile f, at offset 0 or nf0.
		for (int s = 0; s < nf0; s++) {
			maFrames[0].maSides[s] = maSides[s];
		}
		maFrames[1] = new TsFrame(nf1);
		for (int s = 0; s < nf1; s++) {
			maFrames[1].maSides[s] = maSides[nf0+s];
		}

		// Points. There is one point of multiplicity 1.
		maPoints = new List[GetNop()];
		maPoints[0] = new ArrayList<>();
		maPoints[0].add(new MyPointX(1, maCorners[0]));
		maPoints[0].add(new MyPointX(1, maCorners[1]));

		// Prepare runs only after all inherited arrays above are filled.
		Prepare();

	}


	@Override
	public int GetNof() {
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
		return 1;
	}

	@Override
	public int GetNom() {
		return 8;
	}

	@Override
	public int GetNofOrientations() {
		// The kid rotations and the InitConfiguration_C3 rotations are all multiples of 45°, eight
		// to a turn.
		return 8;
	}

}
