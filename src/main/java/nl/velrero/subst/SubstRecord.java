/*
 * Holds one tile instance of a substitution tiling: its prototile index, color id and placement
 * matrix, plus optional links to its four neighbours and an edge label. The static tables
 * translate edge labels between directions for thin and thick tiles. Sorting and near-equality
 * order records by prototile index first and then by matrix, which lets duplicate records be
 * found.
 */
package nl.velrero.subst;

import javafx.geometry.Point2D;

import nl.velrero.gen.MyMatrix;

public class SubstRecord implements Comparable<SubstRecord>
{

	// orientation
	public static final int RDIR_N = 0;
	public static final int RDIR_E = 1;
	public static final int RDIR_S = 2;
	public static final int RDIR_W = 3;

	public static final int EDGE_0 = 0;
	/**
	 * Edges are paired by conjugation, A with C and B with D (see EdgeConjugate).
	 */
	public static final int EDGE_A = 1; // north 
	public static final int EDGE_B = 2; // south
	public static final int EDGE_C = 3; // west
	public static final int EDGE_D = 4; // east

	public int mIx;
	public int mId;
	public MyMatrix mMatrix;  // merges all transformations (t, r, s, a) linear plus translation

	// reference records 
	// (used in CheckNeighbours)

	// Referenced records (before conjugation)
	public SubstRecord mrN = null;
	public SubstRecord mrE = null;
	public SubstRecord mrS = null;
	public SubstRecord mrW = null;

	// edges of the tile with the orientation (conjugated) 
	public int mEdge = EDGE_0;

	public SubstRecord(int ix, int id, MyMatrix matrix)
	{
		mIx = ix;
		mId = id;
		mMatrix = matrix;
	}

	public SubstRecord Copy()
	{
		return new SubstRecord(mIx, mId, new MyMatrix(mMatrix));
	}

	/**
	 * Each array is the inverse of its EdgeGetIndex method: the position returned for an edge
	 * holds that same edge, e.g. thin A maps to RDIR_S (2), and aThinEdges[2] is EDGE_A.
	 */
	public static int[] aThinEdges = { EDGE_B, EDGE_C, EDGE_A, EDGE_D };
	public static int[] aThickEdges = { EDGE_B, EDGE_D, EDGE_C, EDGE_A };

	public static int EdgeConjugate(int edge)
	{
		switch (edge)
		{
		case EDGE_A:
			return EDGE_C;
		case EDGE_B:
			return EDGE_D;
		case EDGE_C:
			return EDGE_A;
		case EDGE_D:
			return EDGE_B;
		}

		System.out.println(String.format("BUG EdgeConjugate: %d", edge));
		return EDGE_0;
	}

	public static int EdgeOppositeThin(int edge)
	{
		switch (edge)
		{
		case EDGE_A:
			return EDGE_B;
		case EDGE_B:
			return EDGE_A;
		case EDGE_C:
			return EDGE_D;
		case EDGE_D:
			return EDGE_C;
		}

		System.out.println(String.format("BUG EdgeOppositeThin: %d", edge));
		return EDGE_0;
	}

	public static int EdgeOppositeThick(int edge)
	{
		switch (edge)
		{
		case EDGE_A:
			return EDGE_D;
		case EDGE_B:
			return EDGE_C;
		case EDGE_C:
			return EDGE_B;
		case EDGE_D:
			return EDGE_A;
		}

		System.out.println(String.format("BUG EdgeOppositeThick: %d", edge));
		return EDGE_0;
	}
	
	public static int EdgeGetIndexThin(int edge)
	{
		switch (edge)
		{
		case EDGE_A:  // N
			return RDIR_S; 
		case EDGE_B:  // S
			return RDIR_N;
		case EDGE_C:  // W
			return RDIR_E;
		case EDGE_D:  // E
			return RDIR_W;
		}

		System.out.println(String.format("BUG EdgeGetIndexThin: %d", edge));
		return -1;
	}
	
	public static int EdgeGetIndexThick(int edge)
	{
		switch (edge)
		{
		case EDGE_A:  // N
			return RDIR_W; 
		case EDGE_B:  // S
			return RDIR_N;
		case EDGE_C:  // W
			return RDIR_S;
		case EDGE_D:  // E
			return RDIR_E;
		}

		System.out.println(String.format("BUG EdgeGetIndexThick: %d", edge));
		return -1;
	}
	
	/**
	 * Rotates an edge seen from direction dir to direction other_dir by shifting its table
	 * position, e.g. thin, dir S (2), edge A, other dir E (1): index 2 + (-1) gives 1, which is
	 * EDGE_C. The +4 keeps the sum non-negative for direction differences down to -3.
	 */
	public static int EdgeOtherThin(int dir, int edge, int other_dir)
	{
		int index = EdgeGetIndexThin(edge);
		int delta_dir = other_dir-dir;
		int index2 = (index + delta_dir + 4) % 4;
		return aThinEdges[index2];
	}
	
		public static int EdgeOtherThick(int dir, int edge, int other_dir)
	{
		int index = EdgeGetIndexThick(edge);
		int delta_dir = other_dir-dir;
		int index2 = (index + delta_dir + 4) % 4;
		return aThickEdges[index2];			
	}
	
	// ---------------------------------------------------------------

	public void FillRef(int rdir, SubstRecord sref)
	{
		// Links both ways, so a neighbour set to the north of this record gets this record as its
		// south neighbour. A null reference changes nothing.
		if (sref != null)
		{
			switch (rdir)
			{
			case RDIR_N:
				mrN = sref;
				sref.mrS = this;
				break;
			case RDIR_E:
				mrE = sref;
				sref.mrW = this;
				break;
			case RDIR_S:
				mrS = sref;
				sref.mrN = this;
				break;
			case RDIR_W:
				mrW = sref;
				sref.mrE = this;
				break;
			}
		}
	}
	
	// compare
	public static int compare(SubstRecord sr1, SubstRecord sr2)
	{
		if (sr1.mIx == sr2.mIx)
		{
			// Records of the same prototile are ordered by the matrix comparison; otherwise the
			// lower prototile index comes first.
			return MyMatrix.Compare(sr1.mMatrix, sr2.mMatrix);
		}
		return (sr1.mIx < sr2.mIx) ? -1 : 1;
	}

	// equals
	public static boolean equals(SubstRecord sr1, SubstRecord sr2)
	{
		if (sr1.mIx == sr2.mIx)
		{
			// Matrices are compared with a tolerance, so records that differ only by rounding
			// count as equal.
			return MyMatrix.EqualsEps(sr1.mMatrix, sr2.mMatrix);
		}
		return false;
	}

	public Point2D GetTranslation()
	{
		return new Point2D(mMatrix.m_tx, mMatrix.m_ty);
	}

	@Override
	public int compareTo(SubstRecord o) {
		return compare(this, o);
	}
}
