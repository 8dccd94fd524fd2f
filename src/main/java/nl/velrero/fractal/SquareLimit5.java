/*
 * Builds a fractal from one four-cornered prototile and turns it into per-level lists of placed
 * tiles. Construct fills the corner, kid-set, side, frame and point tables, and MakeList reads
 * them, so Construct must run first. MakeList seeds four quarter-turn copies and expands them
 * breadth-first through a FIFO queue into maaFractalRecords, setting level-1 entries aside. A
 * second pass then grows those entries with kids 6 and 7 and a lower size threshold, and finally
 * shifts the levels down by two.
 */
package nl.velrero.fractal;

import static java.lang.Math.sqrt;
import static java.lang.Math.toRadians;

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

public class SquareLimit5 extends Fractal {

	/**
	 * Used as the corner count, the side count and the frame size, and passed to the prototile.
	 */
	private int nf0 = 4;

	public SquareLimit5(int nIters, double aCenterX, double aCenterY) {
		super(1, nIters, aCenterX, aCenterY);
	}   

	// Overridable methods:

	@Override
	public void Construct() {
		mScale = 200d;
		// Scale for kids 0, 1, 6 and 7; two such steps halve a length, so 200 becomes 100.
		double dReplication = sqrt(0.5);
		int noc = GetNoc();		
		
		// With mScale 200 the corners are (0,0), (-200,-200), (0,-200) and (200,-200); corner 2
		// anchors most kid affines below.
		maCorners = new Point2D[noc];
		maCorners[0] = new Point2D(0d, 0d);
		maCorners[1] = new Point2D(-mScale, -mScale);
		maCorners[2] = new Point2D(0d, -mScale);
		maCorners[3] = new Point2D(mScale, -mScale);

		Prototile p;
		p = maPrototiles[0] = new Prototile(0, 4, nf0);
		for (int c = 0; c < nf0; c++) {
			p.maCorners[c] = maCorners[c];
		}

		// Kids 0 and 1 form the normal pair for subdivision. Pairs 2-3 and 4-5 are same-size
		// border pairs, used when mfLeft reaches 2 or -2. Kids 6 and 7 are read only in the second
		// pass of MakeList.
		maKidSets[0] = new KidSet(8);
		KidSet k = maKidSets[0];
		MyAffine affine0 = new MyAffine(dReplication, toRadians(-45d), p.maCorners[2]);
		MyAffine affine1 = new MyAffine(dReplication, toRadians(45d), p.maCorners[2]);
		k.maKids[0] = new Kid(0, 0, affine0);
		k.maKids[1] = new Kid(0, 1, affine1);
		
		// Twice corner 2, so (0,-400). p3 gets the same value, so kids 2 and 4 are equal and only
		// the 90 versus -90 turns of kids 3 and 5 differ.
		Point2D p2 = p.maCorners[2].multiply(2d);
		
		MyAffine affine2 = new MyAffine(1d, toRadians(180d), p2);
		MyAffine affine3 = new MyAffine(1d, toRadians(90d), p2); 
			k.maKids[2] = new Kid(0, 0, affine2);
		k.maKids[3] = new Kid(0, 1, affine3);
		
		Point2D p3 = p.maCorners[2].multiply(2d);
		
		MyAffine affine4 = new MyAffine(1d, toRadians(180d), p3);
		MyAffine affine5 = new MyAffine(1d, toRadians(-90d), p3); 
		k.maKids[4] = new Kid(0, 0, affine4);
		k.maKids[5] = new Kid(0, 1, affine5);

		// unpredicted two kids:
		MyAffine affine6 = new MyAffine(dReplication, toRadians(135d), p.maCorners[2]);
		MyAffine affine7 = new MyAffine(dReplication, toRadians(225d), p.maCorners[2]);
		k.maKids[6] = new Kid(0, 0, affine6);
		k.maKids[7] = new Kid(0, 1, affine7);		
		
		mNoFrames = nofPrototiles;
		maFrames = new TsFrame[mNoFrames];
		
		maSides = new TsSideSubst[noc];
		// One side per corner; the second and third arguments walk the corners in order and close
		// from 3 back to 0.
		maSides[0] = new TsSideSubst(0, 0, 1, 1, 1, 0, 0);
		maSides[1] = new TsSideSubst(1, 1, 2, 7, 0, 0, 0);
		maSides[2] = new TsSideSubst(2, 2, 3, 4, 0, 0, 0);
		maSides[3] = new TsSideSubst(3, 3, 0, 7, 0, 0, 0);
	
		maFrames[0] = new TsFrame(nf0);
		maFrames[0].maSides = maSides;
		
		// GetNop returns 1, so one list, holding corners 0 and 1 with flag 1.
		maPoints = new List[GetNop()];
		maPoints[0] = new ArrayList<>();		
		maPoints[0].add(new MyPointX(1, p.maCorners[0])); 
		maPoints[0].add(new MyPointX(1, p.maCorners[1])); 

		// Called last, once every table above is filled.
		Prepare();
	}

	@Override
	public void MakeList(double curZoom, int width, int height, double threshold) {

		Init();

		FractalEntry fa, fek, fek1, fek2, fek3, fek4;	
		// Caps the iterations of each drain loop; entries still queued when the cap is reached
		// stay in maFractalEntrys.
		int maxEntries = 300000;  
		maFractalEntrysDouble = new ArrayList<>();		

		// Only ids 0 to 3 are read, one per seed.
		int newIds[] = GetCcsInit();		
		
 		// divide & conquer			 
		Point2D pt_q0 = maCorners[0].add(maCorners[0]).subtract(maCorners[3]);
		Point2D pt_q3 = maCorners[0].add(maCorners[0]).subtract(maCorners[1]);
		Point2D pt_r0 = pt_q0.add(pt_q0).subtract(pt_q3);
		
		double scale = 2d;
		MyAffine affine0 = new MyAffine(scale, toRadians(0d), pt_r0);
		affine0.Construct();		
		MyAffine affine1 = new MyAffine(scale, toRadians(90d), pt_r0);		
		affine1.Construct();
		MyAffine affine2 = new MyAffine(scale, toRadians(180d), pt_r0);
		affine2.Construct();
		MyAffine affine3 = new MyAffine(scale, toRadians(270d), pt_r0);
		affine3.Construct();
		
		// Seeds are queued in the order 90, 180, 270, then 0 degrees. They have both border flags
		// set, and the negative pa_rix values -1 to -4 mark them because they have no parent
		// record.
		fek2 = new FractalEntry(0, 0, newIds[1], affine1.mMatrix);
		fek2.mbLeftBorder = true; 
		fek2.mbRightBorder = true; 
		fek2.pa_rix = -2;
		maFractalEntrys.add(fek2);
		
		fek3 = new FractalEntry(0, 0, newIds[2], affine2.mMatrix);
		fek3.mbLeftBorder = true; 
		fek3.mbRightBorder = true; 
		fek3.pa_rix = -3;
		maFractalEntrys.add(fek3);
		
		fek4 = new FractalEntry(0, 0, newIds[3], affine3.mMatrix);
		fek4.mbLeftBorder = true; 
		fek4.mbRightBorder = true; 
		fek4.pa_rix = -4;
		maFractalEntrys.add(fek4);
		
		fek1 = new FractalEntry(0, 0, newIds[0], affine0.mMatrix);
		fek1.mbLeftBorder = true; 
		fek1.mbRightBorder = true; 
		fek1.pa_rix = -1;
		maFractalEntrys.add(fek1);
		
		// remove(0) makes this a FIFO, so levels come out in order.
		for (int i = 0; i < maxEntries && maFractalEntrys.size() != 0; i++) {
			fa = maFractalEntrys.remove(0);
			// Index this entry's record gets in its level list; kids receive it as pa_rix.
			int my_rix = maaFractalRecords[fa.mLevel].size();
			
			// Levels 0 and 1 are never recorded here; level-1 entries wait for the second pass.
			if (fa.mLevel >= 2) { // 2 level gap
				FractalRecord fr = new FractalRecord(fa.mIx, fa.mId, fa.mMatrix);
				fr.my_rix = my_rix;
				fr.pa_rix = fa.pa_rix;
				maaFractalRecords[fa.mLevel].add(fr);
			}
			else if (fa.mLevel == 1) { 				
				maFractalEntrysDouble.add(fa); 				
			}
			
			// divide & conquer
			if (fa.mfLeft == 2) {
				if (fa.mbLeftBorder) {
					KidSet mKidSetLeftBorder = maKidSets[0];
					for (int j = 0; j < 2; j++) {
						Kid kid = mKidSetLeftBorder.maKids[j+2];
						MyMatrix mm = kid.mAffine.mMatrix.preMul(fa.mMatrix);
						int kid_ix = fa.mIx; // left Kid: always same
						// Border copies take their ids from GetCcsNeighbour, not GetCcs.
						int kidid = GetCcsNeighbour(fa, kid_ix, j); 
						fek = new FractalEntry(fa.mLevel, kid_ix, kidid, mm, fa.mId);
						if (j == 0) fek.mfLeft = 2; else fek.mbLeftBorder = true;
						fek.pa_rix = my_rix;
						maFractalEntrys.add(fek);
					}
				}
			}
			else if (fa.mfLeft == -2) {
				if (fa.mbRightBorder) {					
					KidSet mKidSetRightBorder = maKidSets[0];
					for (int j = 0; j < 2; j++) {
						Kid kid = mKidSetRightBorder.maKids[j+4];
						MyMatrix mm = kid.mAffine.mMatrix.preMul(fa.mMatrix);
						int kid_ix = fa.mIx; // left Kid: always same
						int kidid = GetCcsNeighbour(fa, kid_ix, j); 
						fek = new FractalEntry(fa.mLevel, kid_ix, kidid, mm, fa.mId);
						if (j == 0) fek.mfLeft = -2; else fek.mbRightBorder = true;
						fek.pa_rix = my_rix;
						maFractalEntrys.add(fek);
					}
				}
			}
			else {		
				KidSet ks = maKidSets[fa.mIx];
				for (int j = 0; j < 2; j++) {
					Kid kid = ks.maKids[j];
					MyMatrix mm = kid.mAffine.mMatrix.preMul(fa.mMatrix);
					int kid_ix = fa.mIx; // left Kid: always same
					// Size test: mScale 200, radius 0.05 and zoom 1 give 10, and the kid is kept
					// only if that exceeds threshold.
					double ds = mScale * mm.GetRadius() * curZoom;	
					if (ds > threshold)
					{
						int kidid = GetCcs(fa, kid_ix, j);
						fek = new FractalEntry(fa.mLevel+1, kid_ix, kidid, mm, fa.mId);
						fek.mfLeft = (j == 0) ? fa.mfLeft + 1 : fa.mfLeft - 1;
						if (j == 0) fek.mbLeftBorder = fa.mbLeftBorder; // apply to left Kid				     
						else fek.mbRightBorder = fa.mbRightBorder; // apply to right Kid									
						fek.pa_rix = my_rix;
						maFractalEntrys.add(fek);
					}
				}
			}			
		}

		// The second pass keeps kids down to a tenth of the caller's threshold.
		threshold = threshold / 10.0;
		int ndf = maFractalEntrysDouble.size();
		for (int df = 0; df < ndf; df++) {
			// Each parked level-1 entry seeds its own run, and the inner loop below drains the
			// queue before the next one starts.
			FractalEntry fad = maFractalEntrysDouble.remove(0);
			int my_rix = maaFractalRecords[fad.mLevel].size();
			KidSet ks = maKidSets[fad.mIx];
			
			Kid kid;
			MyMatrix mm;
			
			// Reset for each parked entry. Kid 6 gets -3 when the entry has a right border, else
			// 0. Kid 7 gets 3 without a right border, else 0.
			int mleft1 = 0, mleft2 = 0; 
			//loop 0,1
			for (int j = 0; j < 2; j++) {
				kid = ks.maKids[j+6]; //     unpredicted kids 
				mm = kid.mAffine.mMatrix.preMul(fad.mMatrix);
				int kid_ix = fad.mIx; 
				if (j == 0) {
					if (fad.mbRightBorder) mleft1 = -3; else mleft2 = 3;
					int kidid = GetCcs(fad, kid_ix, j);
					fek = new FractalEntry(fad.mLevel + 1, kid_ix, kidid, mm, fad.mId);
					fek.mfLeft = mleft1;
					fek.pa_rix = my_rix;
					maFractalEntrys.add(fek);
				}
				else {
					int kidid = GetCcs(fad, kid_ix, j);
					fek = new FractalEntry(fad.mLevel + 1, kid_ix, kidid, mm, fad.mId);
					fek.mfLeft = mleft2;
					fek.pa_rix = my_rix;
					maFractalEntrys.add(fek);
				}
			}				
			
			for (int i = 0; i < maxEntries && maFractalEntrys.size() != 0; i++) {
				fa = maFractalEntrys.remove(0);
				my_rix = maaFractalRecords[fa.mLevel].size();
				// Unlike the first pass, every drained entry is recorded, whatever its level.
				FractalRecord fr = new FractalRecord(fa.mIx, fa.mId, fa.mMatrix);
				fr.my_rix = my_rix;
				fr.pa_rix = fa.pa_rix;
				maaFractalRecords[fa.mLevel].add(fr);
				// A counter of 0 stops growth. A negative counter gives the left kid 0 and the
				// right kid 3; a positive one gives -3 and 0, so only one child per step carries a
				// nonzero counter onward.
				if (fa.mfLeft != 0) {
					if (fa.mfLeft < 0) {
						mleft1 = 0; mleft2 = 3;
					}
					else {
						mleft1 = -3; mleft2 = 0; 
					}
					
					ks = maKidSets[fa.mIx];					
					for (int j = 0; j < 2; j++) {
						kid = ks.maKids[j];
						
						mm = kid.mAffine.mMatrix.preMul(fa.mMatrix);				
						int kid_ix = fa.mIx; 
						
						double ds = mScale * mm.GetRadius() * curZoom;		
						if (ds > threshold)
						{					
							int kidid = GetCcs(fa, kid_ix, j);
							fek = new FractalEntry(fa.mLevel+1, kid_ix, kidid, mm, fa.mId);
							fek.mfLeft = (j == 0) ? mleft1 : mleft2;
							fek.pa_rix = my_rix;
							maFractalEntrys.add(fek);
						}
					}
				}
			}	
		}

		// Records start at level 2, so each level list moves down two slots (level 2 goes to slot
		// 0) and the top two slots are cleared. Positions inside each list, and so my_rix and
		// pa_rix, stay valid.
		int nl1 = maaFractalRecords.length;
		for (int l = 2; l < nl1; l++) {
			maaFractalRecords[l-2] = maaFractalRecords[l]; 
		}
		maaFractalRecords[nl1-2] = null;
		maaFractalRecords[nl1-1] = null;		
		
	}
 
	// specific:
    
	@Override
	public int GetNof() {
		// Corners, sides and frame sides all equal nf0.
		return nf0;
	}

	@Override
	public int GetNoc() {
		return nf0;
	}
	
	@Override
	public int GetNos() {
		return nf0;
	}
	
	@Override
	public int GetNop() {
		// Matches the single point list built in Construct.
		return 1;
	}

	@Override
	public int GetNom() {
		return 4;
	}

	@Override
	public int GetNofOrientations() {
		return 4;
	}	

}
