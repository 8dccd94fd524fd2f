/*
 * Builds a substitution tiling from two 14-sided prototiles whose sides have length A or B and
 * point at multiples of 30°, with A² + B² = 1 set by the shape argument. Construct lays out both
 * prototiles, their sides, frames and points, scaled by mScale. InitConfiguration then builds four
 * metiles from differences of prototile corners, places kids by affines and records one entry per
 * kid. Each Step rebuilds the four metiles from the previous four and expands the records one
 * level deeper by composing matrices. Call Construct first, then InitConfiguration, then Step,
 * because each reads what the one before it built.
 */
package nl.velrero.subst;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Point2D;

import nl.velrero.gen.MyMatrix;
import nl.velrero.tesselmaven.Common;
import nl.velrero.tesselmaven.MyPointX;
import nl.velrero.tesselmaven.MyUtil;
import nl.velrero.tesselmaven.TsFrame;

/** Einstein in nf = 14,14
 * 
 *
 */
public class Subst_Einstein extends Subst {

	/**
	 * Corner and side count of each prototile. GetNoc, GetNos and GetNof all return their sum, 28,
	 * so every array built in Construct has room for both prototiles.
	 */
	private int nfh0 = 14;
	private int nfh1 = 14;
	
	/**
	 * Default side lengths, replaced in the constructor by the square roots of shape and 1 −
	 * shape.
	 */
	public static double mSideA = 1.0;
	public static double mSideB = Math.sqrt(3.0);
	public static double mWhat = 0.5;
	public static int mMirror = 0;
	
    /**
     * The four metiles of the current generation. Step and InitConfiguration replace this array
     * with a fresh one.
     */
    private Metile[] maMetiles = null;
    /**
     * The previous generation. Step1 and MakeKids1 read it while maMetiles is rebuilt, so the new
     * metiles can be derived from the old ones.
     */
    private Metile[] maOldMetiles = null;

	/**
	 * A static field written by every constructor call, so all instances share the last `shape` and
	 * `mirror` given.
	 */
	public Subst_Einstein(int nIters, double aCenterX, double aCenterY, int substType, double shape, int mirror) {
		// The superclass receives 2, matching the two prototiles built in Construct.
		super(2, nIters, aCenterX, aCenterY);
		// Selects metile mSubstType − 1 as the source of maRecords, so it must be 1 to 4 or the
		// later index fails.
		mSubstType = substType;
		// `shape` must lie in [0, 1], or one square root is NaN. mSideA² + mSideB² = 1; e.g. shape =
		// 0.25 gives A = 0.5 and B ≈ 0.866.
		mSideA = Math.sqrt(shape);
		mSideB = Math.sqrt(1.0 - shape);
		mMirror = mirror;
		
	}
  
	/** 
	 * Builds the initial metiles and takes the records of the selected substitution type.
	 */
	@Override
	public void InitConfiguration(List<SubstRecord> laRecords) {
		// Step0 does not read maOldMetiles. The shift keeps the previous array reachable until it
		// is replaced.
		maOldMetiles = maMetiles;
	    maMetiles = new Metile[4];
	    Subst_Einstein.this.Step0();
	    // Step0 must run first, since MakeKids0 reads every metile's kid set.
	    Subst_Einstein.this.MakeKids0();
	    // After this step, every record refers to prototile 0 or 1 with its matrix.
	    maRecords = maMetiles[mSubstType-1].maRecords;
	    
	}
	
	@Override
	public void Construct() {

	    // Half-length and half-√3 factors give unit steps at 60° and 30°. Multiplying them by A or
	    // B gives the two side lengths in those directions.
	    double sq3 = Math.sqrt(3.0); 
	    double hf = 0.5;
	    double hsq3 = 0.5 * sq3;
	    double hfA = hf * mSideA;
	    double hsq3A = hsq3 * mSideA;
	    double hfB = hf * mSideB;
	    double hsq3B = hsq3 * mSideB;

	    // Every corner is multiplied by this factor after both outlines are laid out. DeltaCorners
	    // therefore returns scaled vectors.
	    double mScFactor = mScale;

	    // noc is 28: corners 0–13 hold h0 and corners 14–27 hold h1.
	    int noc = GetNoc();
        int mic = 0;
        
        maCorners = new Point2D[noc];
        
		// h0
 
        maCorners[mic++]= new Point2D(0, 0);
       	// Each step is a side of length A or B at a multiple of 30°. (hfA, hsq3A) is length A at
       	// 60°, and (hsq3B, -hfB) is length B at −30°. With shape = 0.5, corner 2 is (1.4142, 0).
       	maCorners[mic++]= new Point2D(mSideA, 0);
        maCorners[mic++]= new Point2D(mSideA+mSideA,0);
        // Tracing every step of h0 gives corner 13 at (−A/2, √3·A/2). The closing side back to
        // corner 0 therefore has length A.
        maCorners[mic] = maCorners[mic-1].add(hfA,hsq3A); mic++;
        maCorners[mic] = maCorners[mic-1].add(hsq3B,-hfB); mic++;
        maCorners[mic] = maCorners[mic-1].add(hsq3B,hfB); mic++;
        maCorners[mic] = maCorners[mic-1].add(-hfA,hsq3A); mic++;
        maCorners[mic] = maCorners[mic-1].add(-mSideA,0); mic++;
        maCorners[mic] = maCorners[mic-1].add(0,mSideB); mic++;
        maCorners[mic] = maCorners[mic-1].add(-hsq3B,hfB); mic++;
        maCorners[mic] = maCorners[mic-1].add(-hfA,-hsq3A); mic++;
        maCorners[mic] = maCorners[mic-1].add(-mSideA,0); mic++;
        maCorners[mic] = maCorners[mic-1].add(0,-mSideB); mic++;
        maCorners[mic] = maCorners[mic-1].add(-hsq3B,-hfB); mic++;

        // An empty kid set. Kids are attached to metiles in Step0 and Step1, not to prototiles.
        maKidSets[0] = new KidSet(0);
        
        // h1

        maCorners[mic++]= new Point2D(0, 0);
       	maCorners[mic++]= new Point2D(mSideA, 0);
        maCorners[mic++]=new Point2D(mSideA,mSideB);
        maCorners[mic] = maCorners[mic-1].add(hsq3B,hfB); mic++;
        maCorners[mic] = maCorners[mic-1].add(-hfA,hsq3A); mic++;
        maCorners[mic] =maCorners[mic-1].add(hfA,hsq3A); mic++;
        maCorners[mic] =maCorners[mic-1].add(-hsq3B,hfB); mic++;
        maCorners[mic] = maCorners[mic-1].add(-hsq3B,-hfB); mic++;
        maCorners[mic] = maCorners[mic-1].add(-hfA,hsq3A); mic++;
        maCorners[mic] = maCorners[mic-1].add(-mSideA,0); mic++;
        maCorners[mic] =maCorners[mic-1].add(0,-mSideB); mic++;
        maCorners[mic] =maCorners[mic-1].add(hsq3B,-hfB); mic++;
        maCorners[mic] = maCorners[mic-1].add(-hfA,-hsq3A); mic++;
        maCorners[mic] = maCorners[mic-1].add(hfA,-hsq3A); mic++;

        // Runs once over all 28 corners, after both outlines are complete. Scaling earlier would
        // break the chained adds, which build each corner from the one before.
        for (int c = 0; c < mic; c++) {
            maCorners[c] = maCorners[c].multiply(mScFactor);
        }

        maKidSets[1] = new KidSet(0);
        
		int coff = 0;

        // h0

        maPrototiles[0] = new Prototile(0, 4, nfh0);
        for (int c = 0; c < nfh0; c++) {
            // Copies references to the shared corners. JavaFX Point2D is immutable, so sharing is
            // harmless.
            maPrototiles[0].maCorners[c] = maCorners[coff+c];
        } coff += nfh0;
   
        // h1

        maPrototiles[1] = new Prototile(1, 4, nfh1);
        for (int c = 0; c < nfh1; c++) {
            maPrototiles[1].maCorners[c] = maCorners[coff+c];
        } coff += nfh1;
   
  		// we have created two prototiles here.

        mNoFrames = 2; // frames are sides of all the Prototiles !
        maFrames = new TsFrame[mNoFrames];
        // One side per corner, 28 in all. The first 14 belong to h0 and the rest to h1.
        maSides = new TsSideSubst[this.GetNos()];

        // define the sides of the prototile frames
       
		int nfp = 0;


        // Edge, endpoints, corrector, kid0, facing (kid of parent !) , prototile, side

		
		// h0

		int sic = nfp;
	
		// Java evaluates arguments left to right, so this passes (sic, sic, sic + 1) and then
		// advances sic. Side i thus runs from corner i to corner i + 1; for example, the first
		// call is (0, 0, 1).
		maSides[sic]= new TsSideSubst(sic,sic++,sic,1,0, 0, 0);
		maSides[sic]= new TsSideSubst(sic,sic++,sic,7,0, 0, 0);
		maSides[sic]= new TsSideSubst(sic,sic++,sic,4,0, 0, 0);
		   
		maSides[sic]= new TsSideSubst(sic,sic++,sic,1,0, 0, 0);
		maSides[sic]= new TsSideSubst(sic,sic++,sic,7,3, 0, 0);
		maSides[sic]= new TsSideSubst(sic,sic++,sic,7,0, 0, 0);
		maSides[sic]= new TsSideSubst(sic,sic++,sic,4,0, 0, 0);
		maSides[sic]= new TsSideSubst(sic,sic++,sic,4,3, 0, 0);
		maSides[sic]= new TsSideSubst(sic,sic++,sic,7,3, 0, 0);
		maSides[sic]= new TsSideSubst(sic,sic++,sic,7,0, 0, 0);
		maSides[sic]= new TsSideSubst(sic,sic++,sic,4,0, 0, 0);
		maSides[sic]= new TsSideSubst(sic,sic++,sic,4,3, 0, 0);
		maSides[sic]= new TsSideSubst(sic,sic++,sic,7,3, 0, 0);
		// The last side of h0 runs from corner 13 back to nfp, corner 0, closing the outline
		// without incrementing sic.
		maSides[sic]= new TsSideSubst(sic,sic,nfp,7,0, 0, 0);
		
	    nfp += nfh0;

	    // h1
	   
		sic = nfp;

		// The sixth argument is now 1, the h1 prototile. Indices continue from 14, so this side
		// runs from corner 14 to corner 15.
		maSides[sic]= new TsSideSubst(sic,sic++,sic,4,0, 1, 0);
		maSides[sic]= new TsSideSubst(sic,sic++,sic,4,3, 1, 0);
		maSides[sic]= new TsSideSubst(sic,sic++,sic,7,3, 1, 0);
		maSides[sic]= new TsSideSubst(sic,sic++,sic,7,0, 1, 0);
		maSides[sic]= new TsSideSubst(sic,sic++,sic,4,0, 1, 0);
		maSides[sic]= new TsSideSubst(sic,sic++,sic,4,3, 1, 0);
		maSides[sic]= new TsSideSubst(sic,sic++,sic,7,3, 1, 0);
		maSides[sic]= new TsSideSubst(sic,sic++,sic,7,0, 1, 0);
		maSides[sic]= new TsSideSubst(sic,sic++,sic,4,0, 1, 0);
		maSides[sic]= new TsSideSubst(sic,sic++,sic,4,3, 1, 0);
		maSides[sic]= new TsSideSubst(sic,sic++,sic,7,3, 1, 0);
		maSides[sic]= new TsSideSubst(sic,sic++,sic,7,0, 1, 0);
		maSides[sic]= new TsSideSubst(sic,sic++,sic,4,0, 1, 0);
		// Closes h1 from corner 27 back to corner 14.
		maSides[sic]= new TsSideSubst(sic,sic,nfp,7,0, 1, 0);
		
		// partition them over the prototiles       
		
		int soff = 0;
		
		maFrames[0]= new TsFrame(nfh0);
		for (int s = 0; s < nfh0; s++) {
			// Frame 0 takes sides 0–13 and frame 1 takes sides 14–27, in the same order as the
			// corners.
			maFrames[0].maSides[s]=maSides[s];
		} soff += nfh0;
		
		maFrames[1]= new TsFrame(nfh1);
		for (int s = 0; s < nfh1; s++) {
			maFrames[1].maSides[s]=maSides[soff+s];
		} soff += nfh1;
		
		// four points: only points 0 and 3 are non-empty

		maPoints = new List[this.GetNop()];
		
		maPoints[0]= new ArrayList<MyPointX>();
		// Point list 0 holds h0 corners 0 and 1, and point list 3 holds h0 corners 3 and 4.
		maPoints[0].add(new MyPointX(1, maCorners[0] ));
		maPoints[0].add(new MyPointX(1, maCorners[1] ));
		
		maPoints[1]= new ArrayList<MyPointX>();
		
		maPoints[2]= new ArrayList<MyPointX>();
		
		maPoints[3]= new ArrayList<MyPointX>();
		maPoints[3].add(new MyPointX(1, maCorners[3] ));
		maPoints[3].add(new MyPointX(1, maCorners[4] ));
		

		// Runs last, once corners, sides, frames and points are all set.
		Prepare();
		
	}

	/**
	 * Returns corner k minus corner l of prototile p in scaled coordinates. For example, with
	 * shape 0.5 and scale 1, DeltaCorners(0, 2, 0) is (1.4142, 0).
	 */
	protected Point2D DeltaCorners(int p, int k, int l) {
		return maPrototiles[p].maCorners[k].subtract(maPrototiles[p].maCorners[l]);
	}

	@Override
	public void Step(int step) {
		// Each call moves one generation: the current metiles become the old ones, Step1 builds
		// new ones from them, and MakeKids1 expands the old records into the new ones.
		maOldMetiles = maMetiles;
		maMetiles = new Metile[4];
		Step1();
		MakeKids1();
	    maRecords = maMetiles[mSubstType-1].maRecords;
	    Common.println(String.format("#Records: %d", maRecords.size()));
	}
	
	/**
	 * Builds the matrix of every kid's affine in all four metiles. It must run after the kid sets
	 * exist and before any mAffine.mMatrix is read.
	 */
	public void PrepareKids( ) {
		for (int i = 0; i < 4; i++) {
			KidSet ks = maMetiles[i].mKidSet;  		
			for (int j = 0; j < ks.mNofKids; j++) {
				Kid kid = ks.maKids[j];
				kid.mAffine.Construct();
			}
		}
	}
	
	/**
	 * Gives each metile one record per kid, holding the kid's prototile index, the id from
	 * CcsCompute and the kid's matrix. After Step0 the counts are 1, 4, 2 and 2.
	 */
	private void MakeKids0() {
		PrepareKids();
		for (int i = 0; i < 4; i++) {
			Metile met = maMetiles[i];
			met.maRecords = new ArrayList<SubstRecord>();
			KidSet ks = met.mKidSet;  		
			for (int j = 0; j < ks.mNofKids; j++) {
				Kid kid = ks.maKids[j];
				MyMatrix mm = kid.mAffine.mMatrix;
				int newId = CcsCompute(kid);	
				SubstRecord newSr = new SubstRecord(kid.mIx, newId, mm);
				met.maRecords.add(newSr);
			}
		}
	}
	
	/**
	 * A new metile gets one record for each record of each kid's old metile. For example, after
	 * Step0 the counts are 1, 4, 2, 2; metile 3's kids point at old metiles 3, 1, 2, 1, 3, 3,
	 * giving 2+4+2+4+2+2 = 16 records.
	 */
	private void MakeKids1() {
        // Runs before the kid matrices and ids are computed, so CcsCompute2 sees prepared state.
        CcsPrepare();
        PrepareKids(); // progress the knowledge of the child on its parent.
        
		for (int i = 0; i < 4; i++) {
			Metile met = maMetiles[i];
			met.maRecords = new ArrayList<SubstRecord>();
			KidSet ks = met.mKidSet;
			for (int j = 0; j < ks.mNofKids; j++) {
				Kid kid = ks.maKids[j];
				MyMatrix mm = kid.mAffine.mMatrix;
				// records of the kid's metile from the previous step
				Metile metKid = maOldMetiles[kid.mIx];
				List<SubstRecord> kidRecords = metKid.maRecords;
				for (int k = 0; k < kidRecords.size(); k++) { 
					SubstRecord kidSr = kidRecords.get(k);
					// Combines the old record's matrix with this kid's matrix. Deeper levels
					// therefore compose into one transform per leaf.
					MyMatrix mmKid = kidSr.mMatrix.preMul(mm);
					int newId = CcsCompute2(kid, kidSr, mmKid);	
					// Keeps the old record's index. Because Step0 records use 0 or 1, every record
					// at every depth still names a prototile.
					SubstRecord newSr = new SubstRecord(kidSr.mIx, newId, mmKid);
					met.maRecords.add(newSr);
				}
			}
		}
	}

	/**
	 * Metiles are built in order 0, 1, 2, 3 because metiles 1 and 2 read metile 0's corners and
	 * metile 3 reads metile 2's. Each kid's first argument is a prototile index, 0 or 1. The
	 * second arguments cover 0 to 8, each once.
	 */
	private void Step0() {

		Metile met;
		Point2D ph3_1, ph3_2, ph3_3, ph3_4, ph4_1, ph4_2, ph5_2;
		Point2D ph3_2a;
		KidSet k;
		int mic;
		
		// h2 
		
		met = maMetiles[0] = new Metile(0, 3);
		mic = 0;
		met.maCorners[mic++] = new Point2D(0, 0);
		// (2-0) + rot(-60) * (10-0)
		Point2D p0_1a = this.DeltaCorners(0, 2, 0);
		Point2D p0_1b = this.DeltaCorners(0, 10, 0);
		// Corner 2 is corner 1 rotated 60° about the origin, so this metile is an equilateral
		// triangle.
		MyMatrix p0_1m = MyMatrix.Rotate(-Math.PI/3.0);
		Point2D p0_1c = p0_1m.postMul(p0_1b);
		met.maCorners[mic++] = p0_1a.add(p0_1c);
		// rot(60) * (1-0)
		MyMatrix p0_2m = MyMatrix.Rotate(Math.PI/3.0);
		met.maCorners[mic++] = p0_2m.postMul(met.DeltaCorners(1,0));
		k = met.mKidSet = new KidSet(1);
		// The single kid is prototile 0 placed unchanged.
		MyAffine affineH2_1 = new MyAffine(1.0);
		k.maKids[0] = new Kid( 0, 0, affineH2_1 );

		// h3 : slightly more complicated.

		met = maMetiles[1] = new Metile(1, 6);
		mic = 0;
		met.maCorners[mic++] = new Point2D(0, 0);
		Point2D p1_1a = maMetiles[0].DeltaCorners(1, 0);
		Point2D p1_1b = this.DeltaCorners(0,4, 2);
		met.maCorners[mic++] = p1_1a.add(p1_1b);
		Point2D p1_2a = this.DeltaCorners(0, 12, 0);
		met.maCorners[mic]=met.maCorners[mic-1].add(p1_2a); mic++;
		// the next three corners step on by earlier edges rotated over 120 degrees
		MyMatrix p1_3m = MyMatrix.Rotate(2*Math.PI/3.0);
		Point2D p1_3a = p1_3m.postMul(met.DeltaCorners(1,0));
		met.maCorners[mic]=met.maCorners[mic-1].add(p1_3a); mic++;
		Point2D p1_4a = p1_3m.postMul(met.DeltaCorners(2,1));
		met.maCorners[mic]=met.maCorners[mic-1].add(p1_4a); mic++;
		Point2D p1_5a = p1_3m.postMul(met.DeltaCorners(3,2));
		met.maCorners[mic]=met.maCorners[mic-1].add(p1_5a); mic++; 
		k = met.mKidSet = new KidSet(4);
		Point2D ph3_1a = this.DeltaCorners(0, 0, 6);
		MyMatrix ph3_1m = MyMatrix.Rotate(-2.0*Math.PI/3.0);
		ph3_1 = ph3_1m.postMul(ph3_1a);
		// The angle given to the affine equals the rotation applied to its translation vector, so
		// the kid turns about the same angle it was placed with.
		MyAffine affineH3_1 = new MyAffine(1.0, -2.0*Math.PI/3.0, ph3_1 );
		ph3_2a = met.DeltaCorners(3, 0);
		Point2D ph3_2b = this.DeltaCorners(0, 0, 4);
		MyMatrix ph3_2m = MyMatrix.Rotate(2.0*Math.PI/3.0);
		Point2D ph3_2c = ph3_2m.postMul(ph3_2b);
		ph3_2 = ph3_2a.add(ph3_2c);
		MyAffine affineH3_2 = new MyAffine(1.0, 2.0*Math.PI/3.0, ph3_2 );
		// Kids 1 and 2 share one translation but turn +120° and −120°.
		ph3_3 = ph3_2;
		MyAffine affineH3_3 = new MyAffine(1.0, -2.0*Math.PI/3.0, ph3_3 );
		Point2D ph3_4a = this.DeltaCorners(0,13, 0);
		MyMatrix ph3_4m = MyMatrix.Rotate(-2.0*Math.PI/3.0);
		Point2D ph3_4b = ph3_4m.postMul(ph3_4a);
		Point2D ph3_4c = this.DeltaCorners(1,0, 9);
		// The last kid is prototile h1 without rotation. Its offset chains from kid 0's
		// translation through a rotated h0 edge and an h1 edge.
		ph3_4 = ph3_1.add(ph3_4b).add(ph3_4c);
		MyAffine affineH3_4 = new MyAffine(1,0,ph3_4);
		k.maKids[0] = new Kid( 0, 1, affineH3_1 );
		k.maKids[1] = new Kid( 0, 2, affineH3_2 );
		k.maKids[2] = new Kid( 0, 3, affineH3_3 );
		k.maKids[3] = new Kid( 1, 8, affineH3_4 ); 

		// h4 : similar to h2

		met = maMetiles[2] = new Metile(2, 4);
		mic = 0;
		met.maCorners[mic++] = new Point2D(0, 0);
		Point2D p2_1a = this.DeltaCorners(0, 4, 2);
		Point2D p2_1b = maMetiles[0].DeltaCorners(1, 0);
		met.maCorners[mic++] = p2_1a.add(p2_1b);
		Point2D p2_2a = this.DeltaCorners(0, 4, 0);
		MyMatrix p2_2m = MyMatrix.Rotate(2.0*Math.PI/3.0);
		Point2D p2_2b = p2_2m.postMul(p2_2a);
		met.maCorners[mic]=met.maCorners[mic-1].add(p2_2b); mic++;
		// Corner 3 is the rotated vector itself, measured from the origin and not added to corner
		// 2.
		met.maCorners[mic++] = new Point2D(p2_2b.getX(), p2_2b.getY());
		k = met.mKidSet = new KidSet(2);
		Point2D ph4_1a = this.DeltaCorners(0, 0, 4);
		MyMatrix ph4_1m = MyMatrix.Rotate(-Math.PI / 3.0);
		ph4_1 = ph4_1m.postMul(ph4_1a);
		MyAffine affineH4_1 = new MyAffine(1.0, -Math.PI / 3.0, ph4_1);
		Point2D ph4_2a = this.DeltaCorners(0,6,4);
		MyMatrix ph4_2m = MyMatrix.Rotate(-Math.PI/3.0);
		ph4_2 = ph4_2m.postMul(ph4_2a);
		MyAffine affineH4_2 = new MyAffine(1.0, 0.0, ph4_2);
		k.maKids[0] = new Kid(0, 4, affineH4_1);
		k.maKids[1] = new Kid(0, 5, affineH4_2);

		// h5 : [* a2 b2 b1] 
		
		met = maMetiles[3] = new Metile(3, 5);
		mic = 0;
		met.maCorners[mic++] = new Point2D(0, 0);
		Point2D p3_1a = this.DeltaCorners(0, 4, 2);
		Point2D p3_1b = this.DeltaCorners(0, 4, 0);
		met.maCorners[mic++] = p3_1a.add(p3_1b);
		Point2D p3_2a = this.DeltaCorners(0, 6, 4);
		met.maCorners[mic]=met.maCorners[mic-1].add(p3_2a); mic++;
		Point2D p3_3a = this.DeltaCorners(0, 8, 6);
		met.maCorners[mic]=met.maCorners[mic-1].add(p3_3a); mic++;
		// Uses metile 2's corner 3, so metile 2 must already exist.
		met.maCorners[mic++] = maMetiles[2].DeltaCorners(3, 0);
		k = met.mKidSet = new KidSet(2);
		// Both kids reuse metile 2's translations with the same angles.
		Point2D ph5_1 = ph4_1;
		MyAffine affineH5_1 = new MyAffine(1,-1.0*Math.PI/3.0,ph5_1);
		ph5_2 = ph4_2; 
		MyAffine affineH5_2 = new MyAffine(1, 0, ph5_2);
		k.maKids[0] = new Kid(0, 6, affineH5_1);
		k.maKids[1] = new Kid(0, 7, affineH5_2);

	}

	/**
	 * Builds metiles in order 3, 2, 1, 0, since each later one reads corners of a new metile built
	 * before it. Every kid's first argument is an old metile index, which MakeKids1 uses. All kid
	 * angles here and in Step0 are multiples of 60°.
	 */
	private void Step1() {
		
		// s4: -- corners -----------------

		Metile met = maMetiles[3] = new Metile(3, 5);
		met.maCorners[0] = new Point2D(0,0);
		Point2D ps4_1a = maOldMetiles[3].DeltaCorners(0,2);
		MyMatrix ps4_1m = MyMatrix.Rotate(-Math.PI/3.0);
		Point2D ps4_1 = ps4_1m.postMul(ps4_1a);
		MyAffine affineS3_1 = new MyAffine(1.0, -Math.PI/3.0, ps4_1);
		Point2D ps4_2a = maOldMetiles[3].DeltaCorners(3,2);
		MyMatrix ps4_2m = MyMatrix.Rotate(-Math.PI/3.0);
		Point2D ps4_2b = ps4_2m.postMul(ps4_2a);
		Point2D ps4_2c = maOldMetiles[1].DeltaCorners(0,5);
		MyMatrix ps4_2n = MyMatrix.Rotate(Math.PI/3.0);
		Point2D ps4_2d = ps4_2n.postMul(ps4_2c);
		Point2D ps4_2 = ps4_2b.add(ps4_2d);
		MyAffine affineS3_2 = new MyAffine(1.0,Math.PI/3.0, ps4_2);
		Point2D ps4_3a = maOldMetiles[2].DeltaCorners(0,3);
		MyMatrix ps4_3m = MyMatrix.Rotate(Math.PI/3.0);
		Point2D ps4_3b = ps4_3m.postMul(ps4_3a);
		// Translations chain: each kid offset adds a rotated edge of an old metile to the previous
		// offset, and kid 6 branches from kid 3's offset.
		Point2D ps4_3 = ps4_2.add(ps4_3b);
		MyAffine affineS3_3 = new MyAffine(1.0,Math.PI/3.0, ps4_3);
		Point2D ps4_4a = maOldMetiles[1].DeltaCorners(0,3);
		MyMatrix ps4_4m = MyMatrix.Rotate(2.0*Math.PI/3.0);
		Point2D ps4_4b = ps4_4m.postMul(ps4_4a);
		Point2D ps4_4 = ps4_3.add(ps4_4b);
		MyAffine affineS3_4 = new MyAffine(1.0,2.0*Math.PI/3.0, ps4_4);
		Point2D ps4_5a = maOldMetiles[3].DeltaCorners(0, 4);
		MyMatrix ps4_5m = MyMatrix.Rotate(2.0*Math.PI/3.0);
		Point2D ps4_5b = ps4_5m.postMul(ps4_5a);
		Point2D ps4_5 = ps4_4.add(ps4_5b);
		MyAffine affineS3_5 = new MyAffine(1,2.0*Math.PI/3.0,ps4_5);
		Point2D ps4_6a = maOldMetiles[1].DeltaCorners(4,3);
		MyMatrix ps4_6m = MyMatrix.Rotate(2.0*Math.PI/3.0);
		Point2D ps4_6b = ps4_6m.postMul(ps4_6a);
		Point2D ps4_6c = maOldMetiles[3].DeltaCorners(0,4);
		Point2D ps4_6 = ps4_3.add(ps4_6b).add(ps4_6c);
		MyAffine affineS4_6 = new MyAffine(1,0,ps4_6);

		Point2D pc3_1a = maOldMetiles[3].DeltaCorners(2,0);
		Point2D pc3_1 = ps4_6.add(pc3_1a);
		met.maCorners[1] = MyUtil.PointCopy(pc3_1);
		met.maCorners[2] = MyUtil.PointCopy(ps4_5);
		Point2D pc3_2a = maOldMetiles[3].DeltaCorners(2,0);
		MyMatrix pc3_2m = MyMatrix.Rotate(2.0*Math.PI/3.0);
		Point2D pc3_2b = pc3_2m.postMul(pc3_2a);
		Point2D pc3_2=ps4_5.add(pc3_2b);
		met.maCorners[3] = MyUtil.PointCopy(pc3_2);
		// corner 4 from the projection of corner 3 onto the line through corners 0 and 1
		double sq3 = Math.sqrt(3); 
		// The vector from the foot point to corner 3 has the height h of an equilateral triangle.
		// Scaling by 2/√3 and rotating 30° gives a side of length 2h/√3; for example, h = √3 gives
		// length 2.
		Point2D pc3_4a = MyUtil.PointProject(met.maCorners[0], met.maCorners[1],met.maCorners[3]);
		Point2D pc3_4b = met.maCorners[3].subtract(pc3_4a).multiply(2.0/sq3);
		MyMatrix pc3_4m = MyMatrix.Rotate(Math.PI / 6.0);
		Point2D pc3_4 = pc3_4m.postMul(pc3_4b);
		met.maCorners[4] = MyUtil.PointCopy(pc3_4);

		KidSet k = met.mKidSet = new KidSet(6);
		k.maKids[0] = new Kid(3, 3, affineS3_1);
		k.maKids[1] = new Kid(1, 4, affineS3_2);
		k.maKids[2] = new Kid(2, 3, affineS3_3);
		k.maKids[3] = new Kid(1, 5, affineS3_4);
		k.maKids[4] = new Kid(3, 4, affineS3_5);
		k.maKids[5] = new Kid(3, 5, affineS4_6);

		// s3: -- corners ----------------------------------------------------------------------

		met = maMetiles[2] = new Metile(2, 4);
		met.maCorners[0] = new Point2D(0,0);
		// Corner 3 minus corner 4 of the new metile 3, followed by copies of those two corners.
		met.maCorners[1] = maMetiles[3].DeltaCorners(3,4);
		
		met.maCorners[2] =MyUtil.PointCopy(maMetiles[3].maCorners[3]);
		met.maCorners[3] =MyUtil.PointCopy(maMetiles[3].maCorners[4]);

		k = met.mKidSet = new KidSet(5);
		// Reuses the first five affines of metile 3 with new second arguments.
		k.maKids[0] = new Kid(3, 6, affineS3_1);
		k.maKids[1] = new Kid(1, 6, affineS3_2);
		k.maKids[2] = new Kid(2, 4, affineS3_3);
		k.maKids[3] = new Kid(1, 7, affineS3_4);
		k.maKids[4] = new Kid(3, 7, affineS3_5);

		// s2 : [* a1 a2 b1] 

		met = maMetiles[1] = new Metile(1, 6);
		met.maCorners[0] = new Point2D(0,0);
		// Metile 1 starts from metile 2's corner 1. ps1_ref anchors the chain of kid offsets
		// below.
		met.maCorners[1] = maMetiles[2].DeltaCorners(1,0);
		Point2D ps1_ref = met.maCorners[1];
		
		Point2D ps2_1a = maOldMetiles[3].DeltaCorners(0,2);
		Point2D ps2_1=ps1_ref.add(ps2_1a);
		MyAffine affineS2_1 = new MyAffine(1,0,ps2_1);
		Point2D ps2_2a = maOldMetiles[3].DeltaCorners(4,0);
		Point2D ps2_2=ps2_1.add(ps2_2a);
		MyAffine affineS2_2 = new MyAffine(1,0,ps2_2);
		Point2D ps2_3a = maOldMetiles[1].DeltaCorners(4,0);
		Point2D ps2_3 = ps2_2.add(ps2_3a);
		MyAffine affineS2_3 = new MyAffine(1,Math.PI,ps2_3);
		Point2D ps2_4a = maOldMetiles[1].DeltaCorners(3,1);
		Point2D ps2_4=ps2_3.add(ps2_4a);
		MyAffine affineS2_4 = new MyAffine(1,-2.0*Math.PI/3.0,ps2_4);
		Point2D ps2_5a = maOldMetiles[1].DeltaCorners(5,0);
		Point2D ps2_5b = maOldMetiles[1].DeltaCorners(0,1);
		Point2D ps2_5 = ps2_2.add(ps2_5a).add(ps2_5b);
		MyAffine affineS2_5 = new MyAffine(1,0,ps2_5);
		Point2D ps2_6a = maOldMetiles[1].DeltaCorners(3,0);
		Point2D ps2_6=ps2_2.add(ps2_6a);
		MyAffine affineS2_6 = new MyAffine(1,-1.0*Math.PI/3.0,ps2_6);
		Point2D ps2_7a = maOldMetiles[3].DeltaCorners(0,4);
		MyMatrix ps2_7m = MyMatrix.Rotate(2.0*Math.PI/3.0);
		Point2D ps2_7b = ps2_7m.postMul(ps2_7a);
		Point2D ps2_7c = maOldMetiles[1].DeltaCorners(2,1);
		Point2D ps2_7 = ps2_6.add(ps2_7b).add(ps2_7c);
		MyAffine affineS2_7 = new MyAffine(1,2.0*Math.PI/3.0, ps2_7);
		Point2D ps2_8a = maOldMetiles[2].DeltaCorners(0,3);
		MyMatrix ps2_8m = MyMatrix.Rotate(-2.0*Math.PI/3.0);
		Point2D ps2_8b = ps2_8m.postMul(ps2_8a);
		Point2D ps2_8=ps2_4.add(ps2_8b);
		MyAffine affineS2_8 = new MyAffine(1,-2.0*Math.PI/3.0,ps2_8);
		Point2D ps2_9a = maOldMetiles[1].DeltaCorners(4,0);
		Point2D ps2_9b = maOldMetiles[3].DeltaCorners(0,4);
		MyMatrix ps2_9m = MyMatrix.Rotate(-2.0*Math.PI/3.0);
		Point2D ps2_9c = ps2_9m.postMul(ps2_9b);
		Point2D ps2_9 = ps2_5.add(ps2_9a).add(ps2_9c);
		MyAffine affineS2_9 = new MyAffine(1,-2.0*Math.PI/3.0,ps2_9);
		Point2D ps2_10a = maOldMetiles[2].DeltaCorners(0,3);
		Point2D ps2_10 = ps2_5.add(ps2_10a);
		MyAffine affineS2_10 = new MyAffine(1,0,ps2_10);

		Point2D pc2_5a = maOldMetiles[3].DeltaCorners(2,0);
		MyMatrix pc2_5m = MyMatrix.Rotate(-2.0*Math.PI/3.0);
		Point2D pc2_5b = pc2_5m.postMul(pc2_5a);
		Point2D pc2_5 = ps2_9.add(pc2_5b);
		// Corner 5 is found first because corners 2 and 4 are built from the edge between corners
		// 0 and 5.
		met.maCorners[5] = MyUtil.PointCopy(pc2_5);
		// (met.maCorners[1]) + rot(2.0*Math.PI/3.0).postMul((met.maCorners[0] - met.maCorners[5]))
		Point2D pc2_2a = met.DeltaCorners(0,5);
		MyMatrix pc2_2m = MyMatrix.Rotate(2.0*Math.PI/3.0);
		Point2D pc2_2b = pc2_2m.postMul(pc2_2a);
		met.maCorners[2]=met.maCorners[1].add(pc2_2b);
		// (met.maCorners[2]) + rot(2.0*Math.PI/3.0).postMul((met.maCorners[1] - met.maCorners[0]))
		Point2D pc2_3a = met.DeltaCorners(1,0);
		MyMatrix pc2_3m = MyMatrix.Rotate(2.0*Math.PI/3.0);
		Point2D pc2_3b = pc2_3m.postMul(pc2_3a);
		met.maCorners[3]=met.maCorners[2].add(pc2_3b);
		// (met.maCorners[3]) + rot(-2.0*Math.PI/3.0).postMul((met.maCorners[0] - met.maCorners[5]))
		Point2D pc2_4a =met.DeltaCorners(0,5);
		MyMatrix pc2_4m = MyMatrix.Rotate(-2.0*Math.PI/3.0);
		Point2D pc2_4b = pc2_4m.postMul(pc2_4a);
		met.maCorners[4]=met.maCorners[3].add(pc2_4b);
		// Ten kids drawn from all four old metiles.
		k = met.mKidSet = new KidSet(10);
		k.maKids[0] = new Kid(3, 0, affineS2_1);
		k.maKids[1] = new Kid(1, 1, affineS2_2);
		k.maKids[2] = new Kid(0, 0, affineS2_3);
		k.maKids[3] = new Kid(1, 2, affineS2_4);
		k.maKids[4] = new Kid(1, 3, affineS2_5);
		k.maKids[5] = new Kid(2, 0, affineS2_6);
		k.maKids[6] = new Kid(3, 1, affineS2_7);
		k.maKids[7] = new Kid(2, 1, affineS2_8);
		k.maKids[8] = new Kid(3, 2, affineS2_9);
		k.maKids[9] = new Kid(2, 2, affineS2_10);

		// s1 : [* a1] 

		met = maMetiles[0] = new Metile(0, 3);
		met.maCorners[0] = new Point2D(0,0);
		Point2D pc1_1a = maMetiles[2].DeltaCorners(1,0);
		Point2D pc1_1b = maMetiles[1].DeltaCorners(4,3);
		// Corner 2 is corner 1 rotated 60°, which again makes an equilateral triangle.
		met.maCorners[1] = pc1_1a.add(pc1_1b); 
		
		Point2D pc1_2a = met.DeltaCorners(1,0);
		MyMatrix pc1_2m = MyMatrix.Rotate(Math.PI/3.0);
		met.maCorners[2] =pc1_2m.postMul(pc1_2a);
		
		Point2D ps1_1a = met.DeltaCorners(2,0);
		Point2D ps1_1fake = maMetiles[1].DeltaCorners(2,0).add(ps1_1a);
		Point2D ps1_1b = maOldMetiles[1].DeltaCorners(1,2);
		Point2D ps1_1c = ps2_7.add(ps1_1b);
		// The kid offset is the sum of the corner-2 vectors of the new metiles 1 and 0, minus
		// ps2_7 shifted by old metile 1's corner 1 minus corner 2.
		Point2D ps1_1 = ps1_1fake.subtract(ps1_1c);
		MyAffine affineS1_1 = new MyAffine(1,2.0*Math.PI/3.0,ps1_1);
		k = met.mKidSet = new KidSet(1);
		k.maKids[0] = new Kid( 1, 0, affineS1_1);
		
	}

	@Override
	public int GetNof() {
		// GetNoc and GetNos must stay equal to it.
		return nfh0 + nfh1;
	}
	
	/**
	 * The three counts are kept equal because Construct creates one side per corner.
	 */
	@Override
	public int GetNoc() {
		return nfh0 + nfh1;
	}
	
	@Override
	public int GetNos() {
		return nfh0 + nfh1;
	}

	@Override
	public int GetNop() {
		// Must match the four point lists filled in Construct.
		return 4;
	}

	@Override
	public int GetNom() {
		return 9;
	}


	@Override
	public int GetNofOrientations() {
		// Matches the six multiples of 60° used as kid angles.
		return 6;
	}
	
}
