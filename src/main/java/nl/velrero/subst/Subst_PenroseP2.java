package nl.velrero.subst;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Point2D;

import nl.velrero.gen.MyMatrix;
import nl.velrero.tesselmaven.MyPointX;
import nl.velrero.tesselmaven.TsFrame;

/**
 * Class for the Penrose P2 (kite and dart) substitution model.
 *
 * Class Subst_PenroseP2 is only needed to handle the P2-model specific.
 *
 * @see Subst
 */
public class Subst_PenroseP2 extends Subst {
    /**
     * nf0 and nf1 set the array sizes and the dart's offset nf0 in every combined array, and the
     * Get counts are derived from them.
     */
    private int nf0 = 4;  // #corners in first prototile; the kite
    private int nf1 = 4;  // #corners in second prototile; the dart

    /**
     * Constructor only needing few P2-specifics.
     *
     * @param nIters the #iterations of substitution
     * @param aCenterX the x-position of the center
     * @param aCenterY the y-position of the center
     * @param substType the type of initial configuration
     */
    public Subst_PenroseP2(int nIters, double aCenterX, double aCenterY, int substType) {
        // Construct fills exactly two prototiles and two kid sets, at indices 0 and 1.
        super(2, nIters, aCenterX, aCenterY);
        mSubstType = substType;
        mPurge = true;
    }

    /**
     * Method InitConfiguration creates the initial configuration.
     * Unknown substitution types leave the list untouched.
     *
     * Important: this step is Substitution Type specific.
     * The initial configuration is dependent on the Substitution Type.
     * @param laRecords the List<SubstRecord> that contains the mother tiles to start with.
     *                  Should be initialised when entering.
     */
    @Override
    public void InitConfiguration(List<SubstRecord> laRecords) {
        switch( mSubstType ) {
            case 1: InitConfiguration_C1(laRecords); break;
            case 2: InitConfiguration_C2(laRecords); break;
            case 3: InitConfiguration_C3(laRecords); break;
            case 4: InitConfiguration_C4(laRecords); break;
            case 5: InitConfiguration_C5(laRecords); break;
            case 6: InitConfiguration_C6(laRecords); break;
            case 7: InitConfiguration_C7(laRecords); break;
            // Types 8 and 9 are the single-tile starts: a kite and a dart.
            case 8: InitConfiguration_B0(laRecords); break;
            case 9: InitConfiguration_B1(laRecords); break;
            default: break;
        }
    }

    /**
     * This configuration is a single kite without transformation.
     * @param laRecords the List<SubstRecord> that contains the mother tiles to start with.
     *                  Should be initialised when entering.
     */
    public void InitConfiguration_B0(List<SubstRecord> laRecords) {
        SubstRecord sr = new SubstRecord(0, 0, new MyMatrix());
        laRecords.add(sr);
    }

    /**
     * This configuration is a single dart without transformation.
     * @param laRecords the List<SubstRecord> that contains the mother tiles to start with.
     *                  Should be initialised when entering.
     */
    public void InitConfiguration_B1(List<SubstRecord> laRecords) {
        SubstRecord sr = new SubstRecord(1, 0, new MyMatrix());
        laRecords.add(sr);
    }

    /**
     * This configuration are 5 kites around the origin,
     * rotated by multiples of 72 degrees.
     *
     * @param laRecords the List<SubstRecord> that contains the mother tiles to start with.
     *                  Should be initialised when entering.
     */
    public void InitConfiguration_C1(List<SubstRecord> laRecords) {
        for (int i=0; i<5; i++) {
            // For i = 0..4 this gives 0, 72, 144, 216 and 288 degrees.
            MyMatrix mr5 = MyMatrix.Rotate(i*2*Math.PI/5);
            SubstRecord newSr = new SubstRecord( 0, i, mr5);
            laRecords.add( newSr);
        }
    }

    /**
     * This configuration are 5 darts around the origin,
     * rotated by multiples of 72 degrees.
     *
     * @param laRecords the List<SubstRecord> that contains the mother tiles to start with.
     *                  Should be initialised when entering.
     */
    public void InitConfiguration_C2(List<SubstRecord> laRecords) {
        for (int i=0; i<5; i++) {
            MyMatrix mr5 = MyMatrix.Rotate(i*2*Math.PI/5);
            SubstRecord newSr = new SubstRecord( 1, i, mr5);
            laRecords.add( newSr);
        }
    }

    /**
     * This configuration consists of 3 patches: two kites and one dart.
     *
     * @param laRecords the List<SubstRecord> that contains the mother tiles to start with.
     *                  Should be initialised when entering.
     */
    public void InitConfiguration_C3(List<SubstRecord> laRecords) {
        // Reads maCorners, so Construct must have run before this configuration is built. B0, C1
        // and C2 do not depend on it.
        MyMatrix mr_p36 = MyMatrix.Rotate(Math.toRadians(216));
        // The offset between two kite corners is rotated by the same matrix before it is added as
        // a translation, so the shift follows the tile's new orientation.
        Point2D refCorner = maCorners[0].subtract( maCorners[1]);
        refCorner = mr_p36.postMul(refCorner);
        mr_p36.AddTranslate(refCorner);
        SubstRecord sr = new SubstRecord(0, 0, mr_p36);
        laRecords.add( sr);

        MyMatrix mr_m36 = MyMatrix.Rotate(Math.toRadians(144));
        refCorner = maCorners[0].subtract( maCorners[3]);
        refCorner = mr_m36.postMul(refCorner);
        mr_m36.AddTranslate(refCorner);
        sr = new SubstRecord(0, 1, mr_m36);
        laRecords.add( sr);

        refCorner = maCorners[4].subtract( maCorners[6]);
        MyMatrix mr0 = new MyMatrix();
        mr0.AddTranslate(refCorner);
        sr = new SubstRecord(1, 2, mr0);
        laRecords.add( sr);
    }

    /**
     * This configuration consists of 4 patches: two kites and two darts.
     *
     * @param laRecords the List<SubstRecord> that contains the mother tiles to start with.
     *                  Should be initialised when entering.
     */
    public void InitConfiguration_C4(List<SubstRecord> laRecords) {
        MyMatrix mr_p72 = MyMatrix.Rotate(Math.toRadians(72));
        Point2D refCorner = maCorners[0].subtract( maCorners[2]);
        refCorner = mr_p72.postMul(refCorner);
        mr_p72.AddTranslate(refCorner);
        SubstRecord sr = new SubstRecord(0, 0, mr_p72);
        laRecords.add( sr);

        MyMatrix mr_m72 = MyMatrix.Rotate(Math.toRadians(-72));
        refCorner = maCorners[0].subtract( maCorners[2]);
        refCorner = mr_m72.postMul(refCorner);
        mr_m72.AddTranslate(refCorner);
        sr = new SubstRecord(0, 1, mr_m72);
        laRecords.add( sr);

        MyMatrix mr_p36 = MyMatrix.Rotate(Math.toRadians(216));
        refCorner = maCorners[4].subtract( maCorners[5]);
        refCorner = mr_p36.postMul(refCorner);
        mr_p36.AddTranslate(refCorner);
        sr = new SubstRecord(1, 2, mr_p36);
        laRecords.add( sr);

        MyMatrix mr_m36 = MyMatrix.Rotate(Math.toRadians(144));
        refCorner = maCorners[4].subtract( maCorners[7]);
        refCorner = mr_m36.postMul(refCorner);
        mr_m36.AddTranslate(refCorner);
        sr = new SubstRecord(1, 3, mr_m36);
        laRecords.add( sr);
    }

    /**
     * This configuration consists of 5 patches: three kites and two darts.
     *
     * @param laRecords the List<SubstRecord> that contains the mother tiles to start with.
     *                  Should be initialised when entering.
     */
    public void InitConfiguration_C5(List<SubstRecord> laRecords) {
        MyMatrix mr_m36 = MyMatrix.Rotate(Math.toRadians(-36));
        SubstRecord sr = new SubstRecord(0, 0, mr_m36);
        laRecords.add( sr);

        MyMatrix mr_p36 = MyMatrix.Rotate(Math.toRadians(36));
        sr = new SubstRecord(0, 1, mr_p36);
        laRecords.add( sr);

        Point2D refCorner = maCorners[0].subtract( maCorners[2]);
        MyMatrix mr0 = new MyMatrix();
        mr0.AddTranslate(refCorner);
        sr = new SubstRecord(0, 4, mr0);
        laRecords.add( sr);

        mr_p36 = MyMatrix.Rotate(Math.toRadians(216));
        refCorner = maCorners[4].subtract( maCorners[7]);
        refCorner = mr_p36.postMul(refCorner);
        mr_p36.AddTranslate(refCorner);
        sr = new SubstRecord(1, 2, mr_p36);
        laRecords.add( sr);

        mr_m36 = MyMatrix.Rotate(Math.toRadians(144));
        refCorner = maCorners[4].subtract( maCorners[5]);
        refCorner = mr_m36.postMul(refCorner);
        mr_m36.AddTranslate(refCorner);
        sr = new SubstRecord(1, 3, mr_m36);
        laRecords.add( sr);
    }

    /**
     * This configuration consists of 5 patches: four kites and one dart.
     *
     * @param laRecords the List<SubstRecord> that contains the mother tiles to start with.
     *                  Should be initialised when entering.
     */
    public void InitConfiguration_C6(List<SubstRecord> laRecords) {
        MyMatrix mr_p = MyMatrix.Rotate(Math.PI);
        Point2D refCorner = maCorners[0].subtract( maCorners[1]);
        refCorner = mr_p.postMul(refCorner);
        mr_p.AddTranslate(refCorner);
        SubstRecord sr = new SubstRecord(0, 0, mr_p);
        laRecords.add( sr);

        MyMatrix mr_m = MyMatrix.Rotate(Math.PI);
        refCorner = maCorners[0].subtract( maCorners[3]);
        refCorner = mr_m.postMul(refCorner);
        mr_m.AddTranslate(refCorner);
        sr = new SubstRecord(0, 1, mr_m);
        laRecords.add( sr);

        MyMatrix mr_p36 = MyMatrix.Rotate(Math.toRadians(36));
        refCorner = maCorners[0].subtract( maCorners[1]);
        refCorner = mr_p36.postMul(refCorner);
        mr_p36.AddTranslate(refCorner);
        sr = new SubstRecord(0, 2, mr_p36);
        laRecords.add( sr);

        MyMatrix mr_m36 = MyMatrix.Rotate(Math.toRadians(-36));
        refCorner = maCorners[0].subtract( maCorners[3]);
        refCorner = mr_m36.postMul(refCorner);
        mr_m36.AddTranslate(refCorner);
        sr = new SubstRecord(0, 3, mr_m36);
        laRecords.add( sr);

        sr = new SubstRecord(1, 4, new MyMatrix());
        laRecords.add( sr);
    }

    /**
     * This configuration consists of 5 patches: two kites and three darts.
     *
     * @param laRecords the List<SubstRecord> that contains the mother tiles to start with.
     *                  Should be initialised when entering.
     */
    public void InitConfiguration_C7(List<SubstRecord> laRecords) {
        MyMatrix mr_p = MyMatrix.Rotate(Math.toRadians(108));
        Point2D refCorner = maCorners[0].subtract( maCorners[1]);
        refCorner = mr_p.postMul(refCorner);
        mr_p.AddTranslate(refCorner);
        SubstRecord sr = new SubstRecord(0, 0, mr_p);
        laRecords.add( sr);

        MyMatrix mr_m = MyMatrix.Rotate(Math.toRadians(-108));
        refCorner = maCorners[0].subtract( maCorners[3]);
        refCorner = mr_m.postMul(refCorner);
        mr_m.AddTranslate(refCorner);
        sr = new SubstRecord(0, 1, mr_m);
        laRecords.add( sr);

        sr = new SubstRecord(1, 2, new MyMatrix());
        laRecords.add( sr);

        MyMatrix mr_m72 = MyMatrix.Rotate(Math.toRadians(-72));
        sr = new SubstRecord(1, 3, mr_m72);
        laRecords.add( sr);

        MyMatrix mr_p72 = MyMatrix.Rotate(Math.toRadians(72));
        sr = new SubstRecord(1, 4, mr_p72);
        laRecords.add( sr);
    }

    /**
     * Method Construct generates the prototiles, their subdivision
     * into subf's and how the subf's are distributed into the replacements.
     * The replacements are scaled down by 1/phi.
     */
    @Override
    public void Construct() {
        double phi = 0.5 * (1 + Math.sqrt(5) );
        double side =mScale;
        double sin36 = Math.sin( Math.toRadians(36) );
        double cos36 = Math.cos( Math.toRadians(36) );
        int noc = GetNoc();
        int mic = 0;
        // Corners 0..3 are the kite and 4..7 the dart. The configurations and the kid affines
        // index these positions directly, so this order must not change.
        maCorners = new Point2D[ noc];
        maCorners[mic++] = new Point2D(0,0);
        maCorners[mic++] = new Point2D( side*sin36, side*cos36);
        maCorners[mic++] = new Point2D( 0, side*(1.0) );
        maCorners[mic++] = new Point2D( -side*sin36, side*cos36);

        maCorners[mic++] = new Point2D(0,0);
        maCorners[mic++] = new Point2D( side*sin36, side*cos36);
        // 2*cos36 - 1 equals 1/phi, about 0.618 when side is 1. This places the dart's inner
        // corner below the kite's tip at (0, side).
        maCorners[mic++] = new Point2D( 0, side*(2*cos36 - 1 ) );
        maCorners[mic++] = new Point2D( -side*sin36, side*cos36);

        maPrototiles[0] = new Prototile( 0,3, nf0);
        for (int c=0; c<nf0; c++) maPrototiles[0].maCorners[c] = maCorners[c];

        maPrototiles[1] = new Prototile( 1,4, nf1);
        // The dart's corners are taken from offset nf0 in the shared corner array.
        for (int c=0; c<nf1; c++) maPrototiles[1].maCorners[c] = maCorners[ nf0+c ];

        maKidSets[0] = new KidSet( 4);
        KidSet k = maKidSets[0];
        // Each generation scales the kids by 1/phi, about 0.618. With side 1, the kids' long edges
        // match the parent's short edges.
        double dRepcl = 1/phi;
        // A neutral factor of 1 on the kid translations, which are taken from the parent's
        // corners.
        double dReplS = 1.0;
        // The two rotated kites are anchored at kite corners 1 and 3, and the two darts at corner
        // 0 with opposite turns of 36 degrees.
        MyAffine affine0 = new MyAffine( dRepcl, Math.toRadians(108), dReplS*maCorners[1].getX(),dReplS*maCorners[1].getY());
        MyAffine affine1 = new MyAffine( dRepcl, Math.toRadians(-108), dReplS*maCorners[3].getX(),dReplS*maCorners[3].getY());
        MyAffine affine2 = new MyAffine( dRepcl, Math.toRadians( 36), dReplS*maCorners[0].getX(),dReplS*maCorners[0].getY());
        MyAffine affine3 = new MyAffine( dRepcl, Math.toRadians(-36), dReplS*maCorners[0].getX(),dReplS*maCorners[0].getY());
        k.maKids[0] = new Kid(0, 0, affine0);
        k.maKids[1] = new Kid(0, 1, affine1);
        k.maKids[2] = new Kid(1, 0, affine2);
        k.maKids[3] = new Kid(1, 1, affine3);

        maKidSets[1] = new KidSet( 3);
        k = maKidSets[1];
        // The dart gives one unrotated kite at its corner 4 and two darts anchored at corners 5
        // and 7.
        affine0 = new MyAffine( dRepcl, 0, dReplS*maCorners[4].getX(),dReplS*maCorners[4].getY());
        affine1 = new MyAffine( dRepcl, Math.toRadians(144), dReplS*maCorners[5].getX(),dReplS*maCorners[5].getY());
        affine2 = new MyAffine( dRepcl, Math.toRadians(216), dReplS*maCorners[7].getX(),dReplS*maCorners[7].getY());
        k.maKids[0] = new Kid(0, 2, affine0);
        k.maKids[1] = new Kid(1, 2, affine1);
        k.maKids[2] = new Kid(1, 3, affine2);

        mNoFrames = 2;
        maFrames = new TsFrame[ mNoFrames ];
        // There is one side per corner for each prototile, 8 in total. Frame 1 takes its sides
        // from offset nf0 below.
        maSides = new TsSideSubst[nf0 + nf1];
        int sic = 0;
        // Java evaluates arguments left to right, so with sic=0 this passes (0, 0, 1): the side
        // index, its start corner, then the next corner after the increment. Each kite side runs
        // from one corner to the next.
        maSides[sic] = new TsSideSubst( sic, sic++, sic, 1,3,0,0);
        maSides[sic] = new TsSideSubst( sic, sic++, sic, 1,2,0,0);
        maSides[sic] = new TsSideSubst( sic, sic++, sic, 7,1,0,0);
        // Last kite side: sic is not incremented, and its end corner is set explicitly to 0 to
        // close the loop, giving (3, 3, 0).
        maSides[sic] = new TsSideSubst( sic, sic, 0, 7,0,0,0);
        // sic is still 3 here, so it must be reset to skip to the dart's block of sides starting
        // at nf0.
        sic = nf0;
        maSides[sic] = new TsSideSubst( sic, sic++, sic, 7,0,1,0);
        maSides[sic] = new TsSideSubst( sic, sic++, sic, 7,1,1,0);
        maSides[sic] = new TsSideSubst( sic, sic++, sic, 4,1,1,0);
        // Closes the dart's loop back to its first corner, giving (7, 7, 4).
        maSides[sic] = new TsSideSubst( sic, sic, nf0 + 0, 4,0,1,0);
        maFrames[0] = new TsFrame( nf0);
        for (int s=0; s<nf0; s++) maFrames[0].maSides[s] = maSides[s];

        maFrames[1] = new TsFrame( nf1);
        for (int s=0; s<nf1; s++) maFrames[1].maSides[s] = maSides[nf0 + s];

        // Java cannot create a generic array, so a raw List array is used. It has GetNop()
        // entries, here 2.
        maPoints = new List[ GetNop() ];
        maPoints[0] = new ArrayList<>();
        maPoints[0].add( new MyPointX(1, maCorners[0]) );
        maPoints[0].add( new MyPointX(1, maCorners[1]) );

        maPoints[1] = new ArrayList<>();
        maPoints[1].add( new MyPointX(1, maCorners[1]) );
        maPoints[1].add( new MyPointX(1, maCorners[2]) );

        // Prepare runs last, after corners, prototiles, kid sets, frames and points have all been
        // filled in.
        Prepare();
    }

    @Override
    public int GetNof() {  return nf0+nf1; }
    @Override
    public int GetNoc() { return nf0+nf1; }
    @Override
    public int GetNos() {return nf0+nf1; }
    @Override
    public int GetNop() { return 2; }
    /**
     * All rotations used here are multiples of 36 degrees, and 360/36 gives these 10 orientations.
     */
    @Override
    public int GetNom() { return 10; }
    @Override
    public int GetNofOrientations() { return 10;}

}
