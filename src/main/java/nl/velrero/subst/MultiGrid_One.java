/*
 * Builds a substitution grid in which only the pairs (0, j) own a parallelogram prototile and
 * frame; every other pair (i, j) reuses the frame of (0, j-i) under a rotation matrix. Construct2
 * fills the corners, orientations and per-pair matrices, then calls ComputeSides to make one
 * four-sided frame per prototile. Construct3 seeds a single point list from the first two corners.
 */
package nl.velrero.subst;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Point2D;

import nl.velrero.gen.MyMatrix;
import nl.velrero.tesselmaven.Common;
import nl.velrero.tesselmaven.MyPointX;
import nl.velrero.tesselmaven.TsFrame;

public class MultiGrid_One extends MultiGrid {

	public MultiGrid_One(int minor, int nDirs, double aCenterX, double aCenterY, Point2D[] aDirs, double[] aGammas) {
		super(minor, nDirs, aCenterX, aCenterY, aDirs, aGammas);
	}

	@Override
	protected void Construct2() {
		// -------------------------------------------------------------------------------------
		// formulae from Grünbaum&Shephard: tilings&patterns: 2.1 Grids 
		// -------------------------------------------------------------------------------------
		mNV = new Point2D[mNof];
		for ( int i = 0; i < mNof; i++ ) {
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
		// -------------------------------------------------------------------------------------
		maMatrices = new MyMatrix[mNof][mNof];
		maPicIxs = new int[mNof][mNof];

		maFrameIxs = new int[ GetNofPicIxs() ];

		// mNof-1 prototiles, one per pair (0, j), with four corners each, matching GetNoc.
		nofPrototiles = mNof-1;
		maPrototiles = new Prototile[nofPrototiles];
		maPrototilesIxes = new int[mNof][mNof];
		maPrototilesOrientation = new boolean[mNof][mNof];

		int noc = GetNoc();
		maCorners = new Point2D[noc];
		int mic = 0;				// maCorners Index
		int pic = 0;				// maPicIx Index
		int frameIx = 0;
		// The loop fixes i at 0 and walks j from 1, so this pass fills row 0 only.
		for ( int i = 0, j = i+1; j < mNof; j++ ) {
			maMatrices[j][i] = maMatrices[i][j] = new MyMatrix();
			maPicIxs[j][i] = maPicIxs[i][j] = pic;
			// frameIx equals j-1 here, the same value the rotated pairs below look up.
			maFrameIxs[pic] = frameIx++;

			maCorners[mic++] = new Point2D(0.0,0.0);
			maCorners[mic++] = new Point2D(mE[i].getX(),mE[i].getY());
			maCorners[mic] = maCorners[mic-1].add(mE[j].getX(),mE[j].getY());
			mic++;
			maCorners[mic++] = new Point2D(mE[j].getX(),mE[j].getY());

			// multiply coords by mScale
			for ( int c = 0; c < 4; c++ ) {
				maCorners[mic-4+c] = maCorners[mic-4+c].multiply(mScale);
			}
			
			if ( CrossProduct(maCorners[mic-3], maCorners[mic-1]) < 0.0 ) {	// clockwise
				maPrototilesOrientation[i][j] = false;
				Common.println(String.format("SUBST Orientation NEG i %d j %d",i,j));
			} else {
				maPrototilesOrientation[i][j] = true;
			}
			maPrototilesOrientation[j][i] = ! maPrototilesOrientation[i][j];
			
			maPrototilesIxes[j][i] = pic;
			maPrototilesIxes[i][j] = pic;
			maPrototiles[pic] = new Prototile(pic,1,4);
			for ( int c = 0; c < 4; c++ ) {
				maPrototiles[pic].maCorners[c] = maCorners[mic-4+c];
			}
			
			pic++;
		}

		double dAngle = Math.PI / mNof;					// the other pairs reuse the frames of row 0, rotated
		for ( int i = 1; i < mNof-1; i++ ) {
			// Restarting frameIx per row gives pair (i, j) frame j-i-1, the frame of (0, j-i);
			// with mNof 5, pair (2, 4) uses frame 1, the one of (0, 2), rotated by 2π/5.
			frameIx = 0;
			for ( int j = i+1; j < mNof; j++ ) {
				maMatrices[j][i] = maMatrices[i][j] = MyMatrix.Rotate(i*dAngle);
				// pic keeps counting across rows, so every pair still gets its own picture index.
				maPicIxs[j][i] = maPicIxs[i][j] = pic;
				maFrameIxs[pic] = frameIx++;
				
				// Orientation and prototile are copied from (0, j-i), and the reverse order again
				// gets the opposite flag.
				maPrototilesOrientation[i][j] = maPrototilesOrientation[0][j-i];
				maPrototilesOrientation[j][i] = ! maPrototilesOrientation[i][j];

				maPrototilesIxes[j][i] = maPrototilesIxes[i][j] = maPrototilesIxes[0][j-i];
				
				pic++;
			}
		}
		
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

		// With GetNop 1 this runs once, seeding the single list with the first prototile's edge
		// from the origin to the scaled mE[0].
		for ( int i = 0; i < nop; i++ ) {
			maPoints[i].add( new MyPointX(1,maCorners[0]) );
			maPoints[i].add( new MyPointX(1,maCorners[1]) );
		}
	}
	
	@Override
	protected void ComputeSides() {
		for ( int i = 0; i < mNoFrames; i++ ) {
			maFrames[i] = new TsFrame(4);								// 4 sides
		}
		
		int noc = GetNoc();
		maSides = new TsSideSubst[noc];
		int sic = 0;
		for ( int i = 0; i < mNoFrames; i++ ) {
			int sic0 = sic;

			// Only frame 0 starts with a type 1 side; all others start with type 4, and all sides
			// report direction 0 and offset 0.
			int tp = (i==0)?1:4;
			// Arguments evaluate left to right: with sic 4 this passes 4, 4, 5, and the fourth
			// side passes sic0 as its next, closing each frame's ring.
			maSides[sic] = new TsSideSubst(sic,sic++,sic,tp,0,i,0);
			maSides[sic] = new TsSideSubst(sic,sic++,sic,4,0,i,0);
			maSides[sic] = new TsSideSubst(sic,sic++,sic,7,0,i,0);
			maSides[sic] = new TsSideSubst(sic,sic,sic0,7,0,i,0);
			sic++;
		
			for ( int s = 0; s < 4; s++ ) {
				maFrames[i].maSides[s] = maSides[sic0+s];
			}
		}
	}

	@Override
	public int GetNof() {
		return 4*(mNof-1);
	}
	@Override
	public int GetNoc() {
		return 4*(mNof-1);
	}
	@Override
	public int GetNos() {
		return GetNoc();
	}
	@Override
	public int GetNop() {
		return 1;
	}
	@Override
	public int GetNom() {
		return mNof;
	}
	@Override
	public int GetNofOrientations() {
		return mNof;
	}

	@Override
	public int GetFrameFromPicIx(int pic) {
		return maFrameIxs[pic];
	}

	@Override
	public MyMatrix GetFrameMatrix( int i, int j ) {
		// Row 0 holds freshly constructed MyMatrix objects; other pairs hold Rotate(i*π/mNof).
		return maMatrices[i][j];
	}
	
}
