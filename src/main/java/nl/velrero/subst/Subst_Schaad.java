package nl.velrero.subst;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Point2D;

import nl.velrero.gen.MyMatrix;
import nl.velrero.tesselmaven.MyPointX;
import nl.velrero.tesselmaven.TsFrame;

/**
 * <p>
 * Create a Substitution tiling consisting of three proto-tiles in fourteen
 * orientations.
 * </p>
 *
 */
public class Subst_Schaad extends Subst {
	private int cornerCount0 = 4;
	private int cornerCount1 = 4;
	private int cornerCount2 = 4;

	/**
	 * Creates a single Substitution tile
	 *
	 * @param nIters
	 *            Number of Iterations
	 * @param aCenterX
	 *            X-coordinate of center
	 * @param aCenterY
	 *            Y-cooordinate of center
	 * @param substType
	 *            Substitution type
	 */
	public Subst_Schaad(int nIters, double aCenterX, double aCenterY, int substType) {
		// Construct fills proto-tiles and kid sets 0 to 2, so the first argument should stay in
		// step with that count.
		super(3, nIters, aCenterX, aCenterY);
		mSubstType = substType;
	}

	/**
	 * Generate the desired records for position and orientation of each tile
	 *
	 * @param laRecords
	 *            List of records for Position and orientation
	 */
	@Override
	public void InitConfiguration(List<SubstRecord> laRecords) {
		switch (mSubstType) {
		case 1:
			InitConfiguration_C1(laRecords);
			break;

		default: {
			// Types 2, 3 and 4 select proto-tiles 0, 1 and 2. Any other value besides 1 gives an
			// index outside 0 to 2.
			SubstRecord lRec0 = new SubstRecord(mSubstType - 2, 0, new MyMatrix());
			laRecords.add(lRec0);
		}
			break;
		}
	}

	/**
	 * Generate the desired records for position and orientation of each tile for the
	 * C1 variation
	 *
	 * @param laRecords
	 *            List of records for Position and orientation
	 */
	public void InitConfiguration_C1(List<SubstRecord> laRecords) {
		// Seven copies of proto-tile 1 are turned by multiples of 2π/7 about the origin. Its
		// corner there has angle 2π/7, so they close a full turn.
		for (int k = 0; k < 7; ++k) {
			MyMatrix lAffine = MyMatrix.Rotate(2.0 * k * Math.PI / 7.0);
			SubstRecord lRec = new SubstRecord(1, k, lAffine);
			laRecords.add(lRec);
		}
	}

	/**
	 * Generate the desired records for position and orientation of each tile for the
	 * C2 variation
	 *
	 * @param laRecords
	 *            List of records for Position and orientation
	 */
	public void InitConfiguration_C2(List<SubstRecord> laRecords) {
		// This reads maCorners, so Construct must have run first.
		Point2D l3Corner = maCorners[3];
		// This equals aSide, since corner 3 lies at distance aSide from the origin.
		double ds = maCorners[3].distance(maCorners[0]);
		double angle14 = Math.PI / 14;
		for (int k = 0; k < 7; ++k) {
			double angleOuter = k * 2.0 * Math.PI / 7;
			// offset from center
			Point2D lRefCorner = new Point2D(ds * Math.cos(angleOuter), ds * Math.sin(angleOuter));
			lRefCorner = lRefCorner.add(l3Corner);
			MyMatrix lAffine = MyMatrix.Rotate(angleOuter + angle14);
			lAffine.AddTranslate(lRefCorner);
			// Each k yields two tiles, at orientations 2k and 2k + 1, covering 0 to 13 of the 14
			// orientations.
			SubstRecord lRec1 = new SubstRecord(0, 2 * k, lAffine);
			laRecords.add(lRec1);
			lAffine = MyMatrix.Rotate(angleOuter + Math.PI - angle14);
			lAffine.AddTranslate(lRefCorner);
			SubstRecord lRec2 = new SubstRecord(0, 2 * k + 1, lAffine);
			laRecords.add(lRec2);
		}
	}

	/**
	 * Set the corners and define the mapping to proto-tiles. Each of the three
	 * proto-tiles is a rhombus with one corner at the origin.
	 *
	 */
	@Override
	public void Construct() {
		double angle14 = Math.PI / 14;
		double sin14 = Math.sin(angle14);
		double cos14 = Math.cos(angle14);
		double h = Math.cos(2 * angle14);
		double k = Math.sin(2 * angle14) / sin14;
		double l = Math.sin(4 * angle14);
		double m = Math.cos(4 * angle14);

		double angle25 = 5 * Math.PI / 14;
		double sin25 = Math.sin(angle25);
		double cos25 = Math.cos(angle25);

		double angle15 = 3 * Math.PI / 14;
		double sin15 = Math.sin(angle15);
		double cos15 = Math.cos(angle15);

		// default sides
		double dSideFactor = 1.0;
		double aSide = mScale * dSideFactor;
		int lNoC = GetNoc();
		int cc = 0;
		// Corners 0–3 belong to L1, 4–7 to R2 and 8–11 to L2. The kid transforms and side
		// definitions below use these fixed indices, so they assume each corner count stays 4.
		maCorners = new Point2D[lNoC];
		// per L1 : 4 corners
		maCorners[cc++] = new Point2D(0, 0);
		// Every rhombus has sides of length aSide with its long axis on +y. Here the angle at the
		// origin is π − 2·π/14 = 6π/7, and the y-diagonal is 2·aSide·sin(π/14) ≈ 0.445·aSide.
		maCorners[cc++] = new Point2D(aSide * cos14, aSide * sin14);
		maCorners[cc++] = new Point2D(0, 2 * aSide * sin14);
		maCorners[cc++] = new Point2D(-aSide * cos14, aSide * sin14);

		// per R2 : 4 corners
		cc = cornerCount0;
		maCorners[cc++] = new Point2D(0, 0);
		// The angle at the origin is π − 10π/14 = 2π/7.
		maCorners[cc++] = new Point2D(aSide * cos25, aSide * sin25);
		maCorners[cc++] = new Point2D(0, 2 * aSide * sin25);
		maCorners[cc++] = new Point2D(-aSide * cos25, aSide * sin25);

		// per L2 : 4 corners
		maCorners[cc++] = new Point2D(0, 0);
		// The angle at the origin is π − 6π/14 = 4π/7.
		maCorners[cc++] = new Point2D(aSide * cos15, aSide * sin15);
		maCorners[cc++] = new Point2D(0, 2 * aSide * sin15);
		maCorners[cc++] = new Point2D(-aSide * cos15, aSide * sin15);

		// set proto-tiles
		maPrototiles[0] = new Prototile(0, 3, cornerCount0);
		for (int i = 0; i < cornerCount0; ++i) {
			maPrototiles[0].maCorners[i] = maCorners[i];
		}
		maPrototiles[1] = new Prototile(1, 4, cornerCount1);
		for (int i = 0; i < cornerCount1; ++i) {
			maPrototiles[1].maCorners[i] = maCorners[cornerCount0 + i];
		}
		maPrototiles[2] = new Prototile(2, 4, cornerCount2);
		for (int i = 0; i < cornerCount2; ++i) {
			maPrototiles[2].maCorners[i] = maCorners[cornerCount0 + cornerCount1 + i];
		}

		// Start with L1
		KidSet lKidSet;
		maKidSets[0] = new KidSet(3);
		lKidSet = maKidSets[0];
		// Since k = sin(2π/14)/sin(π/14) = 2cos(π/14) ≈ 1.950, each kid is scaled by about 0.513
		// of its parent.
		double dReplication = 1.0 / k;
		// along x-axis, connected with corner[2]
		MyAffine lAffine1 = new MyAffine(dReplication, angle14, 0, 0);
		MyAffine lAffine2 = new MyAffine(dReplication, 1 * Math.PI - angle14, maCorners[2].getX(),
				maCorners[2].getY());
		MyAffine lAffine3 = new MyAffine(dReplication, -Math.PI / 2, maCorners[3].getX(), maCorners[3].getY());
		lKidSet.maKids[0] = new Kid(0, 0, lAffine1);
		lKidSet.maKids[1] = new Kid(0, 1, lAffine2);
		lKidSet.maKids[2] = new Kid(1, 0, lAffine3);

		// R2
		maKidSets[1] = new KidSet(4);
		lKidSet = maKidSets[1];
		MyAffine lAffine11 = new MyAffine(dReplication, -Math.PI / 2, maCorners[7].getX(), maCorners[7].getY());
		MyAffine lAffine12 = new MyAffine(dReplication, angle14, maCorners[4].getX(), maCorners[4].getY());
		MyAffine lAffine13 = new MyAffine(dReplication, 1 * Math.PI - angle14, maCorners[6].getX(),
				maCorners[6].getY());
		MyAffine lAffine14 = new MyAffine(dReplication, Math.PI / 2, maCorners[5].getX(), maCorners[5].getY());
		lKidSet.maKids[0] = new Kid(0, 2, lAffine11);
		lKidSet.maKids[1] = new Kid(1, 1, lAffine12);
		lKidSet.maKids[2] = new Kid(1, 2, lAffine13);
		lKidSet.maKids[3] = new Kid(2, 0, lAffine14);

		// L2
		maKidSets[2] = new KidSet(4);
		lKidSet = maKidSets[2];
		MyAffine lAffine21 = new MyAffine(dReplication, Math.PI / 2, maCorners[9].getX(), maCorners[9].getY());
		MyAffine lAffine22 = new MyAffine(dReplication, angle14, maCorners[8].getX(), maCorners[8].getY());
		MyAffine lAffine23 = new MyAffine(dReplication, 1 * Math.PI - angle14, maCorners[10].getX(),
				maCorners[10].getY());
		MyAffine lAffine24 = new MyAffine(dReplication, -Math.PI / 2, maCorners[11].getX(),
				maCorners[11].getY());
		lKidSet.maKids[0] = new Kid(1, 3, lAffine21);
		lKidSet.maKids[1] = new Kid(2, 1, lAffine22);
		lKidSet.maKids[2] = new Kid(2, 2, lAffine23);
		lKidSet.maKids[3] = new Kid(2, 3, lAffine24);

		// Construct frames and sides
		mNoFrames = 3;
		maFrames = new TsFrame[mNoFrames];
		maSides = new TsSideSubst[cornerCount0 + cornerCount1 + cornerCount2];

		// L1
		int iSide = 0;
		// Java stores into maSides[iSide] before evaluating the arguments, which run left to
		// right, so each call gets (i, i, i+1) and then advances iSide. For i = 0 that is (0, 0,
		// 1). The fourth side of each tile passes the tile's first corner instead, closing the
		// loop.
		maSides[iSide] = new TsSideSubst(iSide, iSide++, iSide, 1, 0, 0, 0);
		maSides[iSide] = new TsSideSubst(iSide, iSide++, iSide, 1, 0, 0, 0);
		maSides[iSide] = new TsSideSubst(iSide, iSide++, iSide, 7, 1, 0, 0);
		maSides[iSide] = new TsSideSubst(iSide, iSide, 0, 7, 0, 0, 0);

		// R2
		iSide = cornerCount0;
		maSides[iSide] = new TsSideSubst(iSide, iSide++, iSide, 4, 0, 1, 0);
		maSides[iSide] = new TsSideSubst(iSide, iSide++, iSide, 4, 1, 1, 0);
		maSides[iSide] = new TsSideSubst(iSide, iSide++, iSide, 7, 1, 1, 0);
		maSides[iSide] = new TsSideSubst(iSide, iSide, cornerCount0 + 0, 7, 0, 1, 0);

		// L2
		iSide = cornerCount0 + cornerCount1;
		maSides[iSide] = new TsSideSubst(iSide, iSide++, iSide, 4, 0, 2, 0);
		maSides[iSide] = new TsSideSubst(iSide, iSide++, iSide, 4, 1, 2, 0);
		maSides[iSide] = new TsSideSubst(iSide, iSide++, iSide, 7, 1, 2, 0);
		maSides[iSide] = new TsSideSubst(iSide, iSide, cornerCount0 + cornerCount1 + 0, 7, 0, 2, 0);

		// set the side for the frames
		// frame 0 is L1
		maFrames[0] = new TsFrame(cornerCount0);
		for (int i = 0; i < cornerCount0; ++i) {
			maFrames[0].maSides[i] = maSides[i];
		}
		// set the side for the frames
		// frame 1 is R2
		maFrames[1] = new TsFrame(cornerCount1);
		for (int i = 0; i < cornerCount1; ++i) {
			maFrames[1].maSides[i] = maSides[cornerCount0 + i];
		}
		// set the side for the frames
		// frame 2 is L2
		maFrames[2] = new TsFrame(cornerCount2);
		for (int i = 0; i < cornerCount2; ++i) {
			maFrames[2].maSides[i] = maSides[cornerCount0 + cornerCount1 + i];
		}

		// set line type stroke for selected points
		maPoints = new List[GetNop()];
		maPoints[0] = new ArrayList<MyPointX>();
		maPoints[0].add(new MyPointX(1, maCorners[0]));
		maPoints[0].add(new MyPointX(1, maCorners[1]));
		maPoints[1] = new ArrayList<MyPointX>();
		maPoints[1].add(new MyPointX(1, maCorners[1]));
		maPoints[1].add(new MyPointX(1, maCorners[2]));

		// This runs last, once corners, kid sets, frames, sides and point lists are all in place.
		Prepare();
	}

	/**
	 * Number of frames
	 * @return cornercount0 + cornercount 1 + cornercount 2
	 *
	 */
	@Override
	public int GetNof() {
		return cornerCount0 + cornerCount1 + cornerCount2;
	}

	/**
	 * Number of corners
	 * @return Number of corners
	 */
	@Override
	public int GetNoc() {
		// This sizes maCorners and must equal the corner total written in Construct, which is 12.
		return cornerCount0 + cornerCount1 + cornerCount2;
	}

	/**
	 * Number of sides
	 * @return Number of sides
	 */
	@Override
	public int GetNos() {
		return cornerCount0 + cornerCount1 + cornerCount2;
	}

	/**
	 * Number of point lists
	 * @return Number of point lists
	 */
	@Override
	public int GetNop() {
		return 2;
	}

	/**
	 * Number of marks
	 * @return Number of marks
	 */
	@Override
	public int GetNom() {
		return 10;
	}

	/**
	 * Number of cyclic orientations
	 * @return Number of cyclic orientations
	 */
	@Override
	public int GetNofOrientations() {
		// This covers orientation indices 0 to 13 as used by InitConfiguration_C2.
		return 14;
	}
}
