/*
 * Defines a substitution tiling with three prototiles whose outlines have only axis-parallel edges
 * and whose lengths are powers of the golden ratio. Construct fills one shared corner array and
 * slices it into the three prototiles. It then gives each prototile a kid set of children scaled
 * by 1/phi and rotated by quarter turns, builds one frame of side records per prototile, sets two
 * point lists, and finally calls Prepare. The Get counters size those arrays, so nf0, nf1 and nf2
 * must stay in step with the corner blocks, side blocks and copy loops.
 */
package nl.velrero.subst;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Point2D;

import nl.velrero.gen.MyMatrix;
import nl.velrero.tesselmaven.MyPointX;
import nl.velrero.tesselmaven.TsFrame;

public class Subst_AmmannA3 extends Subst
{
	/**
	 * Corner and side count of prototile 0; nf0 is also the offset where prototile 1's corners and
	 * sides begin.
	 */
	private int nf0 = 16;  
	/**
	 * Evaluates to 36-3-4-9 = 20, the corner and side count of prototile 1.
	 */
	private int nf1 = 6*6-1*3-2*2-3*3;
	private int nf2 = 22;

	public Subst_AmmannA3(int nSteps, double aCenterX, double aCenterY, int substType)
	{
		// The 3 matches the three prototiles, kid sets and frames that Construct fills.
		super(3, nSteps, aCenterX, aCenterY);
    	mSubstType = substType;
	}

    public void InitConfiguration(List<SubstRecord> laRecords)
    {
    	// substType is taken as 1-based, since the record gets substType-1, so substType 1 gives
    	// 0. The record is appended, so records already in the list stay.
    	SubstRecord sr = new SubstRecord(mSubstType-1, 0, new MyMatrix());
    	laRecords.add(sr);
    }

    public void Construct() 
    {
    	// Each side length is phi times the one before, and since phi*phi = phi+1, side(k+1) =
    	// side(k) + side(k-1). With mScale 5, side0 to side4 are about 1, 1.618, 2.618, 4.236 and
    	// 6.854.
    	double phi = 0.5*(1+Math.sqrt(5));
    	double side0 = mScale/5.0;
    	double side1 = side0*phi;
    	double side2 = side1*phi;
    	double side3 = side2*phi;
    	double side4 = side3*phi;
    	
    	int noc = GetNoc();
    	int mic = 0;

    	// GetNoc sizes this to 58, exactly the number of entries written below; one more write
    	// would throw ArrayIndexOutOfBoundsException.
    	maCorners = new Point2D[noc];
		// Prototile 0's outline has every step axis-parallel, and several corners lie on one
		// straight edge, such as the six on y = 0, splitting it into pieces of the side lengths.
		maCorners[mic++] = new Point2D(0, 0);
		maCorners[mic++] = new Point2D(side1, 0);
		maCorners[mic++] = new Point2D(side2, 0);
		maCorners[mic++] = new Point2D(side2+side0, 0);
		maCorners[mic++] = new Point2D(side2*2, 0);
		maCorners[mic++] = new Point2D(side4, 0);
		maCorners[mic++] = new Point2D(side4, side1);
		maCorners[mic++] = new Point2D(side4, side1*2);
		maCorners[mic++] = new Point2D(side4, side3);
		maCorners[mic++] = new Point2D(side3+side1, side3);
		maCorners[mic++] = new Point2D(side3, side3);
		maCorners[mic++] = new Point2D(side2, side3);
		maCorners[mic++] = new Point2D(side2, side2);
		maCorners[mic++] = new Point2D(side0, side2);
		maCorners[mic++] = new Point2D(0, side2);
		maCorners[mic++] = new Point2D(0, side1);
		// This closing (0,0) is index 16, which prototile 1 reads as its first corner. The (0,0)
		// closing the next block likewise becomes prototile 2's first corner, so the blocks of 17,
		// 20 and 21 points fill exactly 58 entries.
		maCorners[mic++] = new Point2D(0, 0);

		// Prototile 1's outline continues from the (0,0) at index 16 and spans x from -side2 to
		// side3 and y from 0 to side4.
		maCorners[mic++] = new Point2D(side1, 0);
		maCorners[mic++] = new Point2D(side1*2, 0);
		maCorners[mic++] = new Point2D(side3, 0);
		maCorners[mic++] = new Point2D(side3, side0);
		maCorners[mic++] = new Point2D(side3, side2);
		maCorners[mic++] = new Point2D(side2, side2);
		maCorners[mic++] = new Point2D(side2, side3);
		maCorners[mic++] = new Point2D(side2, side3+side1);
		maCorners[mic++] = new Point2D(side2, side4);
		maCorners[mic++] = new Point2D(side1, side4);
		maCorners[mic++] = new Point2D(0, side4);
		maCorners[mic++] = new Point2D(0, side3+side0);
		maCorners[mic++] = new Point2D(0, side3);
		maCorners[mic++] = new Point2D(-side0, side3);
		maCorners[mic++] = new Point2D(-side2, side3);
		maCorners[mic++] = new Point2D(-side2, side2);
		maCorners[mic++] = new Point2D(-side1, side2);
		maCorners[mic++] = new Point2D(-side1, side1);
		maCorners[mic++] = new Point2D(-side1, 0);
		maCorners[mic++] = new Point2D(0, 0);

		// Prototile 2 starts from the (0,0) at index 36 and repeats prototile 1's next 15 corners,
		// through (-side2, side3). It then reaches out to x = -side3 and returns along y = 0,
		// adding 6 corners where prototile 1 adds 4.
		maCorners[mic++] = new Point2D(side1, 0);
		maCorners[mic++] = new Point2D(side1*2, 0);
		maCorners[mic++] = new Point2D(side3, 0);
		maCorners[mic++] = new Point2D(side3, side0);
		maCorners[mic++] = new Point2D(side3, side2);
		maCorners[mic++] = new Point2D(side2, side2);
		maCorners[mic++] = new Point2D(side2, side3);
		maCorners[mic++] = new Point2D(side2, side3+side1);
		maCorners[mic++] = new Point2D(side2, side4);
		maCorners[mic++] = new Point2D(side1, side4);
		maCorners[mic++] = new Point2D(0, side4);
		maCorners[mic++] = new Point2D(0, side3+side0);
		maCorners[mic++] = new Point2D(0, side3);
		maCorners[mic++] = new Point2D(-side0, side3);
		maCorners[mic++] = new Point2D(-side2, side3);
		maCorners[mic++] = new Point2D(-side3, side3);
		maCorners[mic++] = new Point2D(-side3, side2);
		maCorners[mic++] = new Point2D(-side3, side0);
		maCorners[mic++] = new Point2D(-side3, 0);
		maCorners[mic++] = new Point2D(-2*side1, 0);
		maCorners[mic++] = new Point2D(-side1, 0);


		// Prototiles
		
		
		int c;
		// Each prototile copies its slice of maCorners from offset 0, nf0 = 16 or nf0+nf1 = 36.
		// The second argument (6, 2 and 1) equals how many Kid entries below name that prototile,
		// whose second Kid arguments run 0..5, 0..1 and 0.
		maPrototiles[0] = new Prototile(0            , 6, nf0); 	for (c=0; c<nf0; c++) maPrototiles[0].maCorners[c] = maCorners[c];      
		maPrototiles[1] = new Prototile(1            , 2, nf1); 	for (c=0; c<nf1; c++) maPrototiles[1].maCorners[c] = maCorners[nf0+c]; 	
		maPrototiles[2] = new Prototile(2            , 1, nf2); 	for (c=0; c<nf2; c++) maPrototiles[2].maCorners[c] = maCorners[nf0+nf1+c]; 	


		// Substitution table	
		
		
		int i = 0;

		// Kid set 0 has two children: prototile 2 with no rotation and offsets (side2, 0), and
		// prototile 0 turned 90 degrees with offsets (side4, 0).
		maKidSets[0] = new KidSet(2);    
		KidSet k;
    	k = maKidSets[0];	MyAffine affine0, affine1, affine2, affine3;
     	// Scaling by 1/phi moves each length one step down the side sequence, so side4 becomes
     	// side3; with mScale 5 that is 6.854 to 4.236.
     	double dReplication = 1/phi;
     	// With dReplS at 1, the offsets below are the side lengths unchanged.
     	double dReplS = 1;
    	affine0 = new MyAffine(dReplication, Math.toRadians(0), dReplS*side2, dReplS*0);									
    	affine1 = new MyAffine(dReplication, Math.toRadians(90), dReplS*side4, dReplS*0);									
    	k.maKids[i++] = new Kid(2, 0, affine0);	
    	k.maKids[i++] = new Kid(0, 0, affine1);	
    	
    	i = 0;
		maKidSets[1] = new KidSet(3);   	
    	k = maKidSets[1];	
    	// Kid set 2 repeats these same three affines and adds a fourth.
    	affine0 = new MyAffine(dReplication, Math.toRadians(180), dReplS*0, dReplS*side3);									
    	affine1 = new MyAffine(dReplication);							
    	affine2 = new MyAffine(dReplication, Math.toRadians(90), dReplS*side2, dReplS*side2);									

    	k.maKids[i++] = new Kid(1, 0, affine0);	
    	k.maKids[i++] = new Kid(0, 1, affine1);	
    	k.maKids[i++] = new Kid(0, 2, affine2);	

    	i = 0;
		maKidSets[2] = new KidSet(4);   	
    	k = maKidSets[2];	
    	affine0 = new MyAffine(dReplication, Math.toRadians(180), dReplS*0, dReplS*side3);									
    	affine1 = new MyAffine(dReplication);							
    	affine2 = new MyAffine(dReplication, Math.toRadians(90), dReplS*side2, dReplS*side2);									
    	// This is the only child turned by -90 degrees; its offset -side3 is also prototile 2's
    	// leftmost x.
    	affine3 = new MyAffine(dReplication, Math.toRadians(-90), dReplS*(-side3), dReplS*side3);

    	k.maKids[i++] = new Kid(1, 1, affine0);	
    	k.maKids[i++] = new Kid(0, 3, affine1);	
    	k.maKids[i++] = new Kid(0, 4, affine2);	
    	k.maKids[i++] = new Kid(0, 5, affine3);	
    	
    	
		// Sides
    	
    	mNoFrames = 3;
    	// One frame per prototile, each with as many sides as that prototile has corners.
    	maFrames = new TsFrame[mNoFrames];
    	maSides = new TsSideSubst[nf0+nf1+nf2];

    	// each frame's last side links back to the frame's first side
    	int sic = 0;   	
    	// Java evaluates the index maSides[sic] first and then the arguments left to right. Each
    	// call therefore gets (i, i, i+1) and is stored at index i, and sic ends one higher. The
    	// sixth argument is the frame number, 0 in this block.
    	maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 3, 0, 0);
    	maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 2, 0, 0);
    	maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 1, 0, 0);
    	maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 0, 0);
    	maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 0, 0);
    	maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 0, 0);
    	maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 0, 0);
    	maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 1, 0, 0);
    	maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 1, 0, 0);
    	maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 0, 0);
    	maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 0, 0);
    	maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 0, 0);
    	maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 0, 0);
    	maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 1, 0, 0);
    	maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 1, 0, 0);
    	// sic is not incremented here, so this block writes exactly indices 0 to 15.
    	maSides[sic] = new TsSideSubst(sic, sic  , 0   , 7, 0, 0, 0);

    	// Restarts at 16 so frame 1's sides sit right after frame 0's, matching the nf0 offset
    	// used when copying into maFrames[1].
    	sic = nf0;

    	maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 1, 0);
    	maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 1, 0);
    	maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 1, 1, 0);
    	maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 1, 1, 0);
    	maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 1, 0);
    	maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 1, 0);
    	maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 1, 0);
    	maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 1, 0);
    	maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 1, 1, 0);
    	maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 1, 1, 0);
    	maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 1, 0);
    	maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 1, 0);
    	maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 1, 1, 0);
    	maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 1, 1, 0);
    	maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 1, 0);
    	maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 1, 0);
    	maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 1, 1, 0);
    	maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 1, 1, 0);
    	maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 1, 0);
    	// Last of frame 1's 20 sides, at index 35, linking to 16.
    	maSides[sic] = new TsSideSubst(sic, sic  , nf0+0 , 4, 0, 1, 0);

    	// Frame 2's 22 sides occupy indices 36 to 57.
    	sic = nf0+nf1;

    	maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 2, 0);
    	maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 2, 0);
    	maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 1, 2, 0);
    	maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 1, 2, 0);
    	maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 2, 0);
    	maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 2, 0);
    	maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 2, 0);
    	maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 2, 0);
    	maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 1, 2, 0);
    	maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 1, 2, 0);
    	maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 2, 0);
    	maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 2, 0);
    	maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 1, 2, 0);
    	maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 1, 2, 0);
    	maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 2, 0);
    	maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 2, 0);
    	maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 2, 0);
    	maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 2, 0);
    	maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 1, 2, 0);
    	maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 1, 2, 0);
    	maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 2, 0);
    	// Index 57 links to 36 and completes all 58 entries of maSides.
    	maSides[sic] = new TsSideSubst(sic, sic  , nf0+nf1+0, 4, 0, 2, 0);
    	
		int s;
    	// The frames receive the same TsSideSubst references as maSides, not copies, so a change
    	// made through one is seen through the other.
    	maFrames[0] = new TsFrame(nf0); for (s=0; s<nf0; s++) maFrames[0].maSides[s] = maSides[s];
    	maFrames[1] = new TsFrame(nf1); for (s=0; s<nf1; s++) maFrames[1].maSides[s] = maSides[nf0 + s];
    	maFrames[2] = new TsFrame(nf2); for (s=0; s<nf2; s++) maFrames[2].maSides[s] = maSides[nf0+nf1 + s];
    	
    	
    	// Points    
    	
    	
    	maPoints = new List[GetNop()];

		int l = 0;
						
    	// Each list holds two consecutive corners of prototile 0 on y = 0: (0,0) to (side1,0)
    	// here, and (side1,0) to (side2,0) in the next list.
    	maPoints[l] = new ArrayList<MyPointX>();   	
     	maPoints[l].add(new MyPointX(1, maCorners[0]));     	
     	maPoints[l++].add(new MyPointX(1, maCorners[1]));     	
     	
     	maPoints[l] = new ArrayList<MyPointX>();     
      	maPoints[l].add(new MyPointX(1, maCorners[1]));     
      	maPoints[l++].add(new MyPointX(1, maCorners[2]));     

    	// Called last, after corners, prototiles, kid sets, frames and points are all set.
    	Prepare();
    }


// Num-stuff

    public int GetNof() {
    	// Returns 16+20+22 = 58, the sum over the three prototiles, as GetNoc and GetNos do.
    	return nf0 + nf1 + nf2;
    }

    public int GetNoc() {
    	// Sizes maCorners, whose three blocks in Construct hold 17+20+21 = 58 points, so this must
    	// track them.
    	return nf0 + nf1 + nf2;
    }

    public int GetNos() {
    	// Sizes maSides, whose three blocks in Construct write 16, 20 and 22 entries.
    	return nf0 + nf1 + nf2;
    }

    public int GetNop() {
    	// Must match the two point lists Construct fills; a larger value would leave null entries
    	// in maPoints.
    	return 2; 
    }
    
    public int GetNom() {
    	return 12; 
    }
    
    public int GetNofOrientations() {
    	// The kid affines rotate only by 0, 90, 180 and -90 degrees, which are four quarter-turn
    	// angles.
    	return 4;
    }

}
