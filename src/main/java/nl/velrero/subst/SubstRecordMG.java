/*
 * Extends a substitution record with four integer indices and a tile number, and uses the
 * difference of the first and third indices to decide whether the tile is thin or thick. The edge
 * methods take mEdge as the edge facing south and, using the thin or thick table, derive the edges
 * facing other directions. FillEdgeFromRef sets mEdge from a neighbour, and CheckNeighbours prints
 * every link where the two sides disagree.
 */
package nl.velrero.subst;

import nl.velrero.gen.MyMatrix;

public class SubstRecordMG extends SubstRecord
{		
	public static int mRecordCounter = 0;
	
	
	public int mgI;
	public int mgK;
	public int mgJ;
	public int mgL;
	public int mTix;
	
	public SubstRecordMG(int ix, int id, MyMatrix matrix, int i, int k, int j, int l)
	{
		super(ix, id, matrix);
		mgI = i;
		mgK = k;
		mgJ = j;
		mgL = l;
		mTix = -1;
	}	
	
	/**
	 * Exchanges the (i, k) pair with the (j, l) pair; since |i - j| is unchanged, IsThin gives the
	 * same answer afterwards.
	 */
	public void SwapIndexes()
	{
		int i1 = mgI;
		int k1 = mgK;
		int j1 = mgJ;
		int l1 = mgL;
		
		mgI = j1;
		mgK = l1;
		mgJ = i1;
		mgL = k1;
	}
	
	public boolean IsThin() {
		
		// Differences of 1 or 4 mean thin and 2 or 3 mean thick, e.g. i=0, j=4 is thin; any other
		// difference prints a message and counts as thick.
		int d = Math.abs(mgI - mgJ);
		
		switch (d)
		{
			case 1:
			case 4: return true;
			case 2:
			case 3: return false;
		}	
		System.out.println(String.format("BUG IsThin: %d, %d", mgI, mgJ));
		return false;
	}
	
	public int EdgeOpposite(int edge) 
	{
		if (IsThin()) return SubstRecord.EdgeOppositeThin(edge);
		else return SubstRecord.EdgeOppositeThick(edge);
	}	
		

	public int EdgeOther(int dir, int edge, int other_dir) 
	{
		if (IsThin()) edge =  SubstRecord.EdgeOtherThin(dir, edge, other_dir);
		else edge =  SubstRecord.EdgeOtherThick(dir, edge, other_dir);		
	
		return edge;
	}
	
	public int EdgeAtDir(int dir) 
	{
		// reference
		return EdgeOther(RDIR_S, mEdge, dir);	
	}	
	
	public int EdgeAtDirOpposite(int dir) 
	{
		int edge = EdgeAtDir(dir);
		return EdgeOpposite(edge);	
	}	

	public int GetEdgeNorth()
	{
		if (IsThin()) return SubstRecord.EdgeOppositeThin(mEdge);
		else return SubstRecord.EdgeOppositeThick(mEdge);
	}
	
	public int GetEdgeEast()
	{
		if (IsThin())
		{
			switch (mEdge)
			{
				case EDGE_A: return EDGE_C;
				case EDGE_B: return EDGE_D;
				case EDGE_C: return EDGE_B;
				case EDGE_D: return EDGE_A;			
			}
		}
		else
		{
			switch (mEdge)
			{
				case EDGE_A: return EDGE_C;
				case EDGE_B: return EDGE_A;
				case EDGE_C: return EDGE_D;
				case EDGE_D: return EDGE_B;				
			}
		}
	
		System.out.println(String.format("BUG GetEdgeEast: %d", mEdge));
		return EDGE_0;
	}
	
	public int GetEdgeWest()
	{
		if (IsThin())
		{
			switch (mEdge)
			{
				case EDGE_A: return EDGE_D;
				case EDGE_B: return EDGE_C;
				case EDGE_C: return EDGE_A;
				case EDGE_D: return EDGE_B;				
			}		
		}
		else
		{
			switch (mEdge)
			{
				case EDGE_A: return EDGE_B;
				case EDGE_B: return EDGE_D;
				case EDGE_C: return EDGE_A;
				case EDGE_D: return EDGE_C;				
			}		
		}
	
		System.out.println(String.format("BUG GetEdgeWest: %d", mEdge));
		return EDGE_0;
	}		
	
	public void FillEdgeFromRef(int rdir, SubstRecordMG srmg)
	{
		if (srmg != null)
		{
			// Takes the opposite of the neighbour's edge at rdir and conjugates it to get this
			// tile's edge facing rdir, then rotates that back to the south reference before
			// storing it.
			int edgeOld = srmg.EdgeAtDirOpposite(rdir);
			int edgeNew = SubstRecord.EdgeConjugate(edgeOld);			
			mEdge = EdgeOther(rdir, edgeNew, RDIR_S);
		}
		
	}
	
	//-------
	
	public void CheckNeighbours()
	{		
		SubstRecordMG nb = null;

		for (int d=0; d<4; d++)
		{
			switch (d)
			{
				// Each neighbour link must point to a SubstRecordMG, or the cast throws
				// ClassCastException.
				case RDIR_N: nb = (SubstRecordMG)mrN; break;
				case RDIR_E: nb = (SubstRecordMG)mrE; break;
				case RDIR_S: nb = (SubstRecordMG)mrS; break;
				case RDIR_W: nb = (SubstRecordMG)mrW; break;
			}
			
			if (nb != null)
			{		
				// Recomputes the edge this tile should present toward direction d and compares its
				// conjugate with what the neighbour reports; a mismatch is only printed, and no
				// field changes.
				int edge2 = EdgeOther(RDIR_S, this.mEdge, d);
				int edge3a = SubstRecord.EdgeConjugate(edge2);
				int edge3b = nb.EdgeAtDirOpposite(d);
		
				if (edge3a != edge3b)
				{
					System.out.println(String.format("Cnb [%d] --> [%d] DIR %d  Edge1: %d Edge2 %d", mTix, nb.mTix, d, edge3a, edge3b));
				}
			}						
		}
	}

}
