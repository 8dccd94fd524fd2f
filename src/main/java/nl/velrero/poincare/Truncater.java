/*
 * Buckets clockwise polygons by the grid cell of their first vertex and assigns sector numbers
 * within each bucket. MakeSectors finds a bucket in the 3x3 neighbourhood through map, opens a new
 * Quintet when none is found, and at the end has each Quintet sort its polygons by first-edge
 * direction and number them from a seeded random start.
 */
package nl.velrero.poincare;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Random;

public class Truncater {
	
	private Quintet[] qlist;
	private int qlist_ix;
	private int[][] map = null;
	private static int MAX_QS = 20000;
	private static int MAX_MAP = 4000;
	private static int MAX_MEO = 2;
	/**
	 * MAX_MEO cells of padding on each side keep the r±1, c±1 lookups in bounds: Scale(1.0)+2 =
	 * 4002, so index 4003 still fits in 4004.
	 */
	private static int MAX_MAP2 = MAX_MEO + MAX_MAP + MAX_MEO;

	public Truncater() {
	}
	
	private long mRandomSeed = 12349999;
	private Random myRandom;
	
	public void MakeSectors( Polygon[] ps, int nof_ps, int SectorOffset ) {
		qlist = new Quintet[MAX_QS];
		// Starts at 1 because 0 in map means an empty cell.
		qlist_ix = 1;
		map = new int[MAX_MAP2][MAX_MAP2];
		mOverflow = 0;
		for ( int i = 0; i < nof_ps; i++ ) {
			Polygon p = ps[i];
			
			if ( p.clockwise ) {				// only clockwise
				Point v = p.getVertex(0);
				int r = MAX_MEO + Scale(v.y);	// add MAX_MEO
				int c = MAX_MEO + Scale(v.x);
	
				if ( r <= 0 || c <= 0 ) {
					System.out.println(String.format("[%d] %12.5f %12.5f  %d %d",i,v.x,v.y,c,r));
				}
				
				int ix = GetBoxIndex(r,c);
				if ( ix < 0 ) {
					SetBoxIndex(r,c,qlist_ix);
					Quintet qt = new Quintet(5);
					qlist[qlist_ix++] = qt;
					qt.Add(p);
				} else {
					if ( ! qlist[ix].Add(p) ) {
						// A full bucket leaves the polygon out and gives it sector SectorOffset
						// directly; mOverflow counts these.
						p.mSector = SectorOffset;
					}
				}
			}
		}
		System.out.println( String.format("#OVF %d",mOverflow));
		
		// Reseeding here makes the random start offsets repeat on every run.
		myRandom = new Random(mRandomSeed);
		for ( int i = 1; i < qlist_ix; i++ ) {
			qlist[i].Sort(SectorOffset);
		}
	}

	private static int Scale( double s ) {
		// Example: s = 0 gives floor(1.0*4000/2) = 2000, and s = -1 gives 0.
		return (int)Math.floor((s + 1.0)*MAX_MAP/2);
	}
	
	private int GetBoxIndex( int r, int c ) {
		if ( map[r][c] != 0 ) {
			return map[r][c];
		} else {
			for ( int ri = -1; ri <= 1; ri++ ) {
				for ( int ci = -1; ci <= 1; ci++ ) {
					if ( map[r+ri][c+ci] != 0 ) {
						return map[r+ri][c+ci];
					}
				}
			}
		}
		return -1;
	}

	private void SetBoxIndex( int r, int c, int ix ) {
		for ( int ri = -1; ri <= 1; ri++ ) {
			for ( int ci = -1; ci <= 1; ci++ ) {
				map[r+ri][c+ci] = ix;
			}
		}
	}

	class PolAngle {		// used in Quintet
		public int index;
		public double angle;
		
		public PolAngle( Polygon pol, int ix ) {
			index = ix;
			Point v2 = pol.getVertex(1);
			Point v1 = pol.getVertex(0);
			angle = Math.atan2(v2.y-v1.y,v2.x-v1.x);
		}
	}
	
	class SortByAngle implements Comparator<PolAngle> {
		@Override
		public int compare(PolAngle a, PolAngle b) {
			double d = a.angle - b.angle;
			if ( d > 0.0 ) {
				return +1;
			} else if ( d < 0.0 ) {
				return -1;
			} else {
				return 0;
			}
		}
		
	}
	
	public static int mOverflow = 0;
	
	class Quintet {
		public int nq;
		public int nc;
		public Polygon[] qs;
		
		public Quintet( int k ) {
			nq = k;
			qs = new Polygon[nq];
			nc = 0;
		}
		
		public boolean Add( Polygon q ) {
			if ( nc >= nq ) {
				mOverflow++;
				return false;
			}
			qs[nc++] = q;
			return true;
		}
		
		public void Sort(int SectorOffset) {
			
			// 1. Store angles
			PolAngle[] pa = new PolAngle[nc];
			for ( int i = 0; i < nc; i++ ) {
				pa[i] = new PolAngle(qs[i],i);
			}
			Arrays.sort(pa,new SortByAngle());
			
			// 2. Set Sector Indices
			int six = myRandom.nextInt(nq);				// start index should vary, else always 1, 1, 1, etc
			for ( int i = 0; i < nc; i++ ) {
				// Example with nq 5, nc 3 and six 4: the sorted polygons get SectorOffset+4, +0
				// and +1.
				int ii = (six + i) % nq;
				qs[pa[i].index].mSector = SectorOffset + ii;
			}
		}
	}
	
}
