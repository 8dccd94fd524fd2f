/*
 * Builds a substitution grid with one parallelogram prototile and one frame for every unordered
 * pair of the mNof directions. Construct2 derives the per-pair grid quantities, places each
 * parallelogram's four scaled corners and records its orientation both ways round. It then calls
 * ComputeSides to create the frames and link their four sides in a ring. Construct3 reads
 * maSidesIxes and maCorners, so it only works after Construct2 has run.
 */
package nl.velrero.subst;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Point2D;

import nl.velrero.gen.MyMatrix;
import nl.velrero.tesselmaven.Common;
import nl.velrero.tesselmaven.MyPointX;
import nl.velrero.tesselmaven.TsFrame;

public class MultiGrid_All extends MultiGrid {

	public MultiGrid_All(int minor, int nDirs, double aCenterX, double aCenterY, Point2D[] aDirs, double[] aGammas) {
		super(minor, nDirs, aCenterX, aCenterY, aDirs, aGammas);
	}

	@Override
	protected void Construct2() {
		// -------------------------------------------------------------------------------------
		// formulae from Grünbaum&Shephard: tilings&patterns: 2.1 Grids 
		// -------------------------------------------------------------------------------------
		mNV = new Point2D[mNof];
		for ( int i = 0; i < mNof; i++ ) {
			// mNV[i] is mE[i] turned a quarter turn counterclockwise, e.g. (1,0) becomes (0,1).
			mNV[i] = new Point2D( -mE[i].getY(), mE[i].getX() );
		}
		mQ = new double[mNof];
		mIn = new double[mNof][mNof];
		mOut = new double[mNof][mNof];
		for ( int i = 0; i < mNof; i++ ) {
			mQ[i] = mE[i].getX()*mE[i].getX() + mE[i].getY()*mE[i].getY();
			for ( int j = 0; j < mNof; j++ ) {
				mIn[i][j] = mE[i].dotProduct(mE[j]);									//, in grid
				mOut[i][j] = mE[i].getX()*mE[j].getY() - mE[i].getY()*mE[j].getX();		//, out grid
			}
		}
		mU = new double[mNof][mNof];
		mV = new double[mNof][mNof];
		for ( int i = 0; i < mNof; i++ ) {
			for ( int j = 0; j < mNof; j++ ) {
				mU[i][j] = mIn[i][j] / mOut[i][j];
				mV[i][j] = mQ[i] / mOut[i][j];
			}
		}

		// -------------------------------------------------------------------------------------
		// setup our structures
		// Note: original substitution code assumes that each Prototile frame
		// has one borderline with only short 1s and one borderline with mNof long 4s
		// In the other three borderlines neighbouring frames must all be Mirrors
		// -------------------------------------------------------------------------------------
		maMatrices = new MyMatrix[mNof][mNof];
		maPicIxs = new int[mNof][mNof];

		maFrameIxs = new int[ GetNofPicIxs() ];

		// One prototile per pair i<j: mNof 5 gives 10 prototiles and, at four corners each, 40
		// corners.
		nofPrototiles = mNof*(mNof-1)/2;
		maPrototiles = new Prototile[nofPrototiles];
		maPrototilesIxes = new int[mNof][mNof];
		maPrototilesOrientation = new boolean[mNof][mNof];

		int noc = GetNoc();
		maCorners = new Point2D[noc];
		int mic = 0;				// maCorners Index
		int pic = 0;				// maPicIx Index
		for ( int i = 0; i < mNof; i++ ) {
			for ( int j = i+1; j < mNof; j++ ) {
				// Both index orders share one matrix object and one picture index, so lookups work
				// with i and j either way round.
				maMatrices[j][i] = maMatrices[i][j] = new MyMatrix();
				maPicIxs[j][i] = maPicIxs[i][j] = pic;
				maFrameIxs[pic] = pic;

				maCorners[mic++] = new Point2D(0.0,0.0);
				maCorners[mic++] = new Point2D(mE[i].getX(),mE[i].getY());
				// The four corners run 0, e_i, e_i+e_j, e_j, tracing the parallelogram spanned by
				// the pair.
				maCorners[mic] = maCorners[mic-1].add(mE[j].getX(),mE[j].getY());
				mic++;
				maCorners[mic++] = new Point2D(mE[j].getX(),mE[j].getY());

				// Multiply coords by mScale
				for ( int c = 0; c < 4; c++ ) {
					maCorners[mic-4+c] = maCorners[mic-4+c].multiply(mScale);
				}
				
				// The sign of the cross product of corners 1 and 3 (e_i and e_j after scaling)
				// decides the orientation; the reverse order always gets the opposite flag.
				if ( CrossProduct(maCorners[mic-3], maCorners[mic-1]) < 0.0 ) {	// clockwise
					maPrototilesOrientation[i][j] = false;
					Common.println(String.format("SUBST Orientation NEG i %d j %d",i,j));
				} else {
					maPrototilesOrientation[i][j] = true;
				}
				maPrototilesOrientation[j][i] = ! maPrototilesOrientation[i][j];
				
				maPrototilesIxes[i][j] = maPrototilesIxes[j][i] = pic;
				maPrototiles[pic] = new Prototile(pic,1,4);
				for ( int c = 0; c < 4; c++ ) {
					maPrototiles[pic].maCorners[c] = maCorners[mic-4+c];
				}
				
				pic++;
			}
		}
		// Frames, like prototiles, number one per pair; ComputeSides needs maFrames allocated
		// before it fills it.
		mNoFrames = nofPrototiles;
		maFrames = new TsFrame[mNoFrames];

		ComputeSides();
	}

	@Override
	protected void Construct3() {
		int nop = GetNop();
		maPoints = new List[nop];
		for ( int i = 0; i < nop; i++ ) {
			maPoints[i] = new ArrayList<MyPointX>();
		}

		for ( int i = 0; i < mNof; i++ ) {
			int iip = maSidesIxes[i];
			// Each direction's list gets the two corners starting at its side offset, e.g. corners
			// 4*fic+1 and 4*fic+2 for the last direction.
			maPoints[iip].add( new MyPointX(1,maCorners[iip+0]) );
			maPoints[iip].add( new MyPointX(1,maCorners[iip+1]) );
		}
	}
	
	@Override
	protected void ComputeSides() {
		int fic = 0;
		maFramesIxes = new int[mNof];
		maSidesIxes = new int[mNof];
		// Every pair except the last, (mNof-2, mNof-1), gets a frame here; maFramesIxes[i] keeps
		// the first frame of row i and maSidesIxes[i] its first side.
		for ( int i = 0; i < mNof-2; i++ ) {
			maFramesIxes[i] = fic;
			maSidesIxes[i] = 4*fic;
			for ( int j = i+1; j < mNof; j++ ) {
				maFrames[fic++] = new TsFrame(4);								// 4 sides
			}
		}
		
		// special case the last 

		maFrames[fic] = new TsFrame(4);
		// Both of the last two directions point at that final frame, at side offsets 4*fic and
		// 4*fic+1.
		maFramesIxes[mNof-2] = fic;
		maSidesIxes[mNof-2] = 4*fic;
		maFramesIxes[mNof-1] = fic;
		maSidesIxes[mNof-1] = 4*fic+1;

		int noc = GetNoc();
		maSides = new TsSideSubst[noc];
		int sic = 0;
		fic = 0;
		for ( int i = 0; i < mNof-2; i++ ) {
			for ( int j = i+1; j < mNof; j++ ) {
				int sic0 = sic;

				int tp = (j==i+1)?1:4;		// directions just after one another get 1, otherwise 4
				// Java evaluates arguments left to right, so with sic 0 this passes 0, 0, 1: the
				// side's own index, then the next side; the fourth call passes sic0 instead,
				// closing the ring of four.
				maSides[sic] = new TsSideSubst(sic,sic++,sic,tp,maSidesIxes[i],fic,maFramesIxes[i]);
				maSides[sic] = new TsSideSubst(sic,sic++,sic,4,maSidesIxes[j],fic,maFramesIxes[j]);
				maSides[sic] = new TsSideSubst(sic,sic++,sic,7,maSidesIxes[i],fic,maFramesIxes[i]);
				maSides[sic] = new TsSideSubst(sic,sic,sic0,7,maSidesIxes[j],fic,maFramesIxes[j]);
				sic++;
			
				for ( int s = 0; s < 4; s++ ) {
					maFrames[fic].maSides[s] = maSides[sic0+s];
				}
				fic++;
			}
		}
		int i = mNof-2;
		int j = mNof-1;
		int sic0 = sic;
		// The last pair's first two sides both take type 1.
		maSides[sic] = new TsSideSubst(sic,sic++,sic,1,maSidesIxes[i],fic,maFramesIxes[i]);
		maSides[sic] = new TsSideSubst(sic,sic++,sic,1,maSidesIxes[j],fic,maFramesIxes[j]);
		maSides[sic] = new TsSideSubst(sic,sic++,sic,7,maSidesIxes[i],fic,maFramesIxes[i]);
		maSides[sic] = new TsSideSubst(sic,sic,sic0,7,maSidesIxes[j],fic,maFramesIxes[j]);
		for ( int s = 0; s < 4; s++ ) {
			maFrames[fic].maSides[s] = maSides[sic0+s];
		}
	}

	@Override
	public int GetNof() {
		// Four corners for each of the mNof*(mNof-1)/2 pairs.
		return 4*mNof*(mNof-1)/2;
	}
	@Override
	public int GetNoc() {
		return 4*mNof*(mNof-1)/2;
	}
	@Override
	public int GetNos() {
		return GetNoc();
	}
	@Override
	public int GetNop() {
		return GetNoc();
	}
	@Override
	public int GetNom() {
		return 2*mNof;
	}
}
