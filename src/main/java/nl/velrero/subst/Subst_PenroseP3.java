/*
 * Builds a substitution tiling from two rhombs: a 72°/108° rhomb (prototile 0) and a 36°/144°
 * rhomb (prototile 1). Each rhomb is replaced by smaller copies scaled by 1/phi. Construct fills
 * maCorners, both prototiles, the kid sets that give each rhomb's children, the side and frame
 * tables and two point lists, then calls Prepare. InitConfiguration picks one of eleven seed
 * patches by mSubstType and appends SubstRecords holding a rhomb kind, an index and a placement
 * matrix. Seeds that read maCorners rely on Construct having filled it.
 */
package nl.velrero.subst;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Point2D;

import nl.velrero.gen.MyMatrix;
import nl.velrero.tesselmaven.MyPointX;
import nl.velrero.tesselmaven.TsFrame;

public class Subst_PenroseP3 extends Subst {
    /**
     * Corner and side counts of each rhomb; fat-rhomb data sits at indices 0..nf0-1 of maCorners
     * and maSides, and thin-rhomb data follows at nf0..nf0+nf1-1.
     */
    private int nf0 = 4, nf1 = 4;

    public Subst_PenroseP3( int nIters, double aCenterX, double aCenterY, int substType ) {
        super(2, nIters, aCenterX, aCenterY);
        // mSubstType is read only by InitConfiguration to choose the seed.
        mSubstType = substType;
        mPurge = true;
    }

    @Override
    public void InitConfiguration( List<SubstRecord> laRecords ) {
        // Values outside 1..11 match no case, so the list is left as passed in; 9 and 10 seed a
        // single fat or thin rhomb with the identity matrix, and 11 seeds a ring of ten thin
        // rhombs.
        switch ( mSubstType ) {
            case 1:     InitConfiguration_C1(laRecords); break;
            case 2:     InitConfiguration_C2(laRecords); break;
            case 3:     InitConfiguration_C3(laRecords); break;
            case 4:     InitConfiguration_C4(laRecords); break;
            case 5:     InitConfiguration_C5(laRecords); break;
            case 6:     InitConfiguration_C6(laRecords); break;
            case 7:     InitConfiguration_C7(laRecords); break;
            case 8:     InitConfiguration_C8(laRecords); break;
            case 9:     InitConfiguration_B0(laRecords); break;
            case 10:    InitConfiguration_B1(laRecords); break;
            case 11:    InitConfiguration_D1(laRecords); break;
        }
    }

    public void InitConfiguration_B0( List<SubstRecord> laRecords ) {
        SubstRecord sr = new SubstRecord( 0, 0, new MyMatrix() );
        laRecords.add(sr);
    }

    public void InitConfiguration_B1( List<SubstRecord> laRecords ) {
        SubstRecord sr = new SubstRecord( 1, 0, new MyMatrix() );
        laRecords.add(sr);
    }

    public void InitConfiguration_D1( List<SubstRecord> laRecords ) {
        // Thin-rhomb corners start at index nf0 in maCorners.
        Point2D refCorner1 = maCorners[ nf0+ 0 ].subtract( maCorners[ nf0+3 ] );
        Point2D refCorner2 = maCorners[ nf0+3 ].subtract( maCorners[ nf0+2 ] );

        // Five turns of 72° give ten thin records with indices 2i and 2i+1; each turn's rotation
        // is used twice, once per offset, and that offset is turned by the same rotation before
        // becoming the record's translation.
        for ( int i=0; i<5; i++ ) {
            MyMatrix mr5 = MyMatrix.Rotate( (i*2*Math.PI)/5 );
            MyMatrix mr5c = new MyMatrix( mr5 );

            Point2D refCorner = mr5.postMul( refCorner1 );
            mr5.AddTranslate(refCorner);

            SubstRecord newSr = new SubstRecord(1, 2*i, mr5);
            laRecords.add(newSr);

            refCorner = mr5c.postMul( refCorner2 );
            mr5c.AddTranslate(refCorner);

            newSr = new SubstRecord(1, 2*i+1, mr5c);
            laRecords.add(newSr);
        }
    }

    public void InitConfiguration_C1( List<SubstRecord> laRecords ) {
        // Offset from thin corner 0 to corner 1, (0.951, 0.309) at side 1, turned by 72° and used
        // as the translation of both thin records at -108° and +108°.
        Point2D refCorner2 = maCorners[nf0+1].subtract( maCorners[nf0+0] );

        MyMatrix mr72 = MyMatrix.Rotate( Math.toRadians( 72) );
        refCorner2 = mr72.postMul( refCorner2 );

        MyMatrix mr_m108 = MyMatrix.Rotate( Math.toRadians( -108 ) );
        mr_m108.AddTranslate( refCorner2 );
        SubstRecord sr = new SubstRecord( 1, 0, mr_m108 );
        laRecords.add(sr);

        MyMatrix mr_p108 = MyMatrix.Rotate( Math.toRadians( 108 ) );
        mr_p108.AddTranslate( refCorner2 );
        sr = new SubstRecord( 1, 6, mr_p108 );
        laRecords.add(sr);

        // The fat offset from corner 0 to corner 2 is (0, 1.618) at side 1, since 2·sin54° equals
        // phi; each pass turns it and the running 180° rotation by 72°, giving fat records 1..4 at
        // 252°, 324°, 36° and 108°.
        Point2D refCorner = maCorners[ 0+2 ].subtract( maCorners[ 0 ] );

        MyMatrix mr180 = MyMatrix.Rotate( Math.PI );
        MyMatrix mr5 = MyMatrix.Rotate( 2*Math.PI/5 );

        for ( int i=1; i<5; i++ ) {
            refCorner = mr5.postMul( refCorner );
            mr180 = mr180.preMul( mr5 );

            MyMatrix mr_i = new MyMatrix(mr180);
            mr_i.AddTranslate(refCorner);

            SubstRecord newSr = new SubstRecord(0, i, mr_i);
            laRecords.add(newSr);
        }
    }

    public void InitConfiguration_C2( List<SubstRecord> laRecords ) {
        // Same stepping as the fat part of C1 but starting with index 0 at 180°, so the five fat
        // records sit at 180°, 252°, 324°, 36° and 108°, with the offset (0, 1.618) turned by 72°
        // per index.
        Point2D refCorner = maCorners[ 0+2 ].subtract( maCorners[ 0+0 ] );

        MyMatrix mr180 = MyMatrix.Rotate( Math.PI );
        MyMatrix mr0 = new MyMatrix( mr180 );
        mr0.AddTranslate( refCorner );

        SubstRecord sr = new SubstRecord( 0, 0, mr0 );
        laRecords.add(sr);

        MyMatrix mr5 = MyMatrix.Rotate( 2*Math.PI/5 );

        for ( int i=1; i<5; i++ ) {
            refCorner = mr5.postMul( refCorner );
            mr180 = mr180.preMul( mr5 );

            MyMatrix mr_i = new MyMatrix(mr180);
            mr_i.AddTranslate(refCorner);

            SubstRecord newSr = new SubstRecord(0, i, mr_i);
            laRecords.add(newSr);
        }
    }

    public void InitConfiguration_C3( List<SubstRecord> laRecords ) {
        SubstRecord sr = new SubstRecord(0, 0, new MyMatrix() );
        laRecords.add( sr );

        MyMatrix mr5 = MyMatrix.Rotate( 2*Math.PI/5 );

        // The chain starts from the first record's identity matrix, so records 1..4 carry plain
        // rotations of 72°, 144°, 216° and 288° with no translation.
        MyMatrix mm1 = sr.mMatrix;

        for ( int i=1; i<5; i++ ) {
            mm1 = mr5.preMul( mm1 );

            SubstRecord newSr = new SubstRecord(0, i, mm1 );
            laRecords.add( newSr );
        }
    }

    public void InitConfiguration_C4( List<SubstRecord> laRecords ) {
        SubstRecord sr = new SubstRecord( 0, 0, new MyMatrix() );
        laRecords.add(sr);

        // A fat rhomb at the origin flanked by thin rhombs turned -108° and +108°, none of them
        // translated.
        MyMatrix mr_m108 = MyMatrix.Rotate( Math.toRadians( -108 ) );
        sr = new SubstRecord( 1, 1, mr_m108 );
        laRecords.add(sr);

        MyMatrix mr_p108 = MyMatrix.Rotate( Math.toRadians( 108 ) );
        sr = new SubstRecord( 1, 2, mr_p108 );
        laRecords.add(sr);
    }

    public void InitConfiguration_C5( List<SubstRecord> laRecords ) {
        Point2D refCorner = maCorners[ 0+2 ].subtract( maCorners[ 0+0 ] );

        MyMatrix mr180 = MyMatrix.Rotate( Math.PI );
        MyMatrix mr0 = new MyMatrix( mr180 );
        mr0.AddTranslate( refCorner );

        SubstRecord sr = new SubstRecord( 0, 0, mr0 );
        laRecords.add(sr);

        MyMatrix mr5 = MyMatrix.Rotate( 2*Math.PI/5 );

        // Passes 1..3 build rotations of 252°, 324° and 36° with index i-1; the i != 1 test drops
        // the 252° one, so the fat records kept are index 0 at 180°, index 1 at 324° and index 2
        // at 36°.
        for ( int i=1; i<4; i++ ) {
            refCorner = mr5.postMul( refCorner );
            mr180 = mr180.preMul( mr5 );

            MyMatrix mr_i = new MyMatrix(mr180);
            mr_i.AddTranslate(refCorner);

            SubstRecord newSr = new SubstRecord(0, i-1, mr_i);
            if ( i != 1 )
                laRecords.add(newSr);
        }

        // Thin records 3 and 4 share the offset from thin corner 0 to corner 1; records 5 and 6
        // below share the offset to corner 3, (-0.951, 0.309) at side 1, with the mirrored angles
        // 180° and -36°.
        Point2D refCorner2 = maCorners[nf0+1].subtract( maCorners[nf0+0] );

        mr180 = MyMatrix.Rotate( Math.PI );
        mr180.AddTranslate( refCorner2 );
        sr = new SubstRecord( 1, 3, mr180 );
        laRecords.add(sr);

        MyMatrix mr_p36 = MyMatrix.Rotate( Math.toRadians( 36 ) );
        mr_p36.AddTranslate( refCorner2 );
        sr = new SubstRecord( 1, 4, mr_p36 );
        laRecords.add(sr);


        refCorner2 = maCorners[nf0+3].subtract( maCorners[nf0+0] );

        mr180 = MyMatrix.Rotate( Math.PI );
        mr180.AddTranslate( refCorner2 );
        sr = new SubstRecord( 1, 5, mr180 );
        laRecords.add(sr);

        MyMatrix mr_m36 = MyMatrix.Rotate( Math.toRadians( -36 ) );
        mr_m36.AddTranslate( refCorner2 );
        sr = new SubstRecord( 1, 6, mr_m36 );
        laRecords.add(sr);
    }

    public void InitConfiguration_C6( List<SubstRecord> laRecords ) {
        // Fat rhombs at 180°, 144° and -144° alternate with thin rhombs at 36° and -36°; the
        // +36°/+144° pair is translated by thin corner 1 - corner 0 and the -36°/-144° pair by
        // thin corner 3 - corner 0.
        Point2D refCorner = maCorners[ 0+2 ].subtract( maCorners[ 0+0 ] );

        MyMatrix mr180 = MyMatrix.Rotate( Math.PI );
        mr180.AddTranslate( refCorner );
        SubstRecord sr = new SubstRecord( 0, 0, mr180 );
        laRecords.add(sr);

        Point2D refCorner2 = maCorners[nf0+1].subtract( maCorners[nf0+0] );
        MyMatrix mr_p36 = MyMatrix.Rotate( Math.toRadians( 36 ) );
        mr_p36.AddTranslate( refCorner2 );
        sr = new SubstRecord( 1, 3, mr_p36 );
        laRecords.add(sr);

        MyMatrix mr_p144 = MyMatrix.Rotate( Math.toRadians( 144 ) );
        mr_p144.AddTranslate( refCorner2 );
        sr = new SubstRecord( 0, 1, mr_p144 );
        laRecords.add( sr );

        refCorner2 = maCorners[nf0+3].subtract( maCorners[nf0+0] );
        MyMatrix mr_m36 = MyMatrix.Rotate( Math.toRadians( -36 ) );
        mr_m36.AddTranslate( refCorner2 );
        sr = new SubstRecord( 1, 4, mr_m36 );
        laRecords.add(sr);

        MyMatrix mr_m144 = MyMatrix.Rotate( Math.toRadians( -144 ) );
        mr_m144.AddTranslate( refCorner2 );
        sr = new SubstRecord( 0, 2, mr_m144 );
        laRecords.add(sr);
    }

    public void InitConfiguration_C7( List<SubstRecord> laRecords ) {
        // Three untranslated fat rhombs at 0°, -72° and 72° and one untranslated thin rhomb at
        // 180°.
        SubstRecord sr = new SubstRecord( 0, 0, new MyMatrix() );
        laRecords.add(sr);

        MyMatrix mr_m72 = MyMatrix.Rotate( Math.toRadians( -72 ) );
        sr = new SubstRecord( 0, 1, mr_m72 );
        laRecords.add(sr);

        MyMatrix mr_p72 = MyMatrix.Rotate( Math.toRadians( 72 ) );
        sr = new SubstRecord( 0, 2, mr_p72 );
        laRecords.add(sr);

        MyMatrix mr180 = MyMatrix.Rotate( Math.PI );
        sr = new SubstRecord( 1, 3, mr180 );
        laRecords.add(sr);
    }

    public void InitConfiguration_C8( List<SubstRecord> laRecords ) {
        // The distance from fat corner 0 to corner 1 equals mScale, because cos²54° + sin²54° = 1,
        // so refCorner points one side length straight down.
        double d = maCorners[1].subtract( maCorners[0] ).magnitude() ;
        Point2D refCorner = new Point2D( 0, -d );

        MyMatrix mr_m36 = MyMatrix.Rotate( Math.toRadians( -36 ) );
        mr_m36.AddTranslate( refCorner );
        SubstRecord sr = new SubstRecord( 0, 0, mr_m36 );
        laRecords.add( sr );

        MyMatrix mr_p36 = MyMatrix.Rotate( Math.toRadians( 36 ) );
        mr_p36.AddTranslate( refCorner );
        sr = new SubstRecord( 0, 1, mr_p36 );
        laRecords.add( sr );

        // Thin corner 2 - corner 0 is (0, 0.618) at side 1, because 2·sin18° is 1/phi.
        Point2D refCorner2 = maCorners[nf0+2].subtract( maCorners[nf0+0] );
        MyMatrix mr180 = MyMatrix.Rotate( Math.PI );
        mr180.AddTranslate( refCorner2 );
        sr = new SubstRecord( 1, 2, mr180 );
        laRecords.add( sr );
    }

    @Override
    public void Construct() {
        // phi ≈ 1.618, so each child rhomb is scaled by 1/phi ≈ 0.618 relative to its parent.
        double phi = 0.5 * ( 1 + Math.sqrt( 5 ) );
        double side0 = mScale;

        double sin54 = Math.sin( Math.toRadians( 54 ) );
        double cos54 = Math.cos( Math.toRadians( 54 ) );

        double sin18 = Math.sin( Math.toRadians( 18 ) );
        double cos18 = Math.cos( Math.toRadians( 18 ) );


        int noc = GetNoc(), mic = 0;
        maCorners = new Point2D[ noc ];

        // fat 0-3
        maCorners[ mic++ ] = new Point2D( 0, 0 );
        // Edges leave the origin at 54° from the x axis, 36° either side of the y axis, giving 72°
        // at corners 0 and 2 and 108° at corners 1 and 3; at side 1 the corners are (0,0), (0.588,
        // 0.809), (0, 1.618) and (-0.588, 0.809).
        maCorners[ mic++ ] = new Point2D( side0* cos54, side0*sin54 );
        maCorners[ mic++ ] = new Point2D( 0, 2*side0*sin54 );
        maCorners[ mic++ ] = new Point2D( -side0*cos54, side0*sin54 );

        // thin 4-7
        maCorners[ mic++ ] = new Point2D( 0, 0 );
        // Here edges leave at 18°, 72° either side of the y axis, so corners 4 and 6 have 144° and
        // corners 5 and 7 have 36°; at side 1 the corners are (0,0), (0.951, 0.309), (0, 0.618)
        // and (-0.951, 0.309).
        maCorners[ mic++ ] = new Point2D( side0* cos18, side0*sin18 );
        maCorners[ mic++ ] = new Point2D( 0, 2*side0*sin18 );
        maCorners[ mic++ ] = new Point2D( -side0*cos18, side0*sin18 );


        // Prototile 0 takes maCorners 0..3 and prototile 1 takes maCorners nf0..nf0+3; the second
        // argument, 5 or 4, equals the size of that rhomb's kid set below.
        maPrototiles[0] = new Prototile( 0, 5,nf0 );
        for ( int c=0; c<nf0; c++ )
            maPrototiles[0].maCorners[c] = maCorners[c+ 0 ];

        maPrototiles[1] = new Prototile( 1, 4,nf1 );
        for ( int c=0; c<nf1; c++ )
            maPrototiles[1].maCorners[c] = maCorners[c+nf0 ];


        // The fat rhomb yields five kids: fat kids 0..2 on corners 1, 2 and 3 at 144°, 180° and
        // 216°, and thin kids 0 and 1 on corners 1 and 3 at 36° and -36°; each MyAffine receives
        // the factor 1/phi, an angle and the corner's coordinates.
        maKidSets[0] = new KidSet( 5 );
        KidSet k = maKidSets[0];
        double dRepl = 1.0/phi;
        double dReplS = 1.0;

        MyAffine affine0 = new MyAffine( dRepl, Math.toRadians( 180 - 36 ),
                dReplS * maCorners[ 1 ].getX(), dReplS * maCorners[ 1 ].getY() );
        MyAffine affine1 = new MyAffine( dRepl, Math.toRadians( 180 ),
                dReplS * maCorners[ 2 ].getX(), dReplS * maCorners[ 2 ].getY() );
        MyAffine affine2 = new MyAffine( dRepl, Math.toRadians( 180 + 36 ),
                dReplS * maCorners[ 3 ].getX(), dReplS * maCorners[ 3 ].getY() );
        MyAffine affine3 = new MyAffine( dRepl, Math.toRadians( 36 ),
                dReplS * maCorners[ 1 ].getX(), dReplS * maCorners[ 1 ].getY() );
        MyAffine affine4 = new MyAffine( dRepl, Math.toRadians( -36 ),
                dReplS * maCorners[ 3 ].getX(), dReplS * maCorners[ 3 ].getY() );
        k.maKids[0] = new Kid( 0, 0, affine0 );
        k.maKids[1] = new Kid( 0, 1, affine1 );
        k.maKids[2] = new Kid( 0, 2, affine2 );
        k.maKids[3] = new Kid( 1, 0, affine3 );
        k.maKids[4] = new Kid( 1, 1, affine4 );

        // The thin rhomb yields fat kids 3 and 4 on thin corners 1 and 3 at 108° and -108°, and
        // thin kids 2 and 3 both on thin corner 2 at -108° and 108°; kid indices continue the fat
        // rhomb's numbering for each kind.
        maKidSets[1] = new KidSet( 4 );
        k = maKidSets[1];
        affine0 = new MyAffine( dRepl, Math.toRadians( 108 ),
                dReplS * maCorners[ 1+4 ].getX(), dReplS * maCorners[ 1+4 ].getY() );
        affine1 = new MyAffine( dRepl, Math.toRadians( -108 ),
                dReplS * maCorners[ 3+4 ].getX(), dReplS * maCorners[ 3+4 ].getY() );
        affine2 = new MyAffine( dRepl, Math.toRadians( -108 ),
                dReplS * maCorners[ 2+4 ].getX(), dReplS * maCorners[ 2+4 ].getY() );
        affine3 = new MyAffine( dRepl, Math.toRadians( 108 ),
                dReplS * maCorners[ 2+4 ].getX(), dReplS * maCorners[ 2+4 ].getY() );
        k.maKids[0] = new Kid( 0, 3, affine0 );
        k.maKids[1] = new Kid( 0, 4, affine1 );
        k.maKids[2] = new Kid( 1, 2, affine2 );
        k.maKids[3] = new Kid( 1, 3, affine3 );


        mNoFrames = 2;
        maFrames = new TsFrame[ mNoFrames ];

        int sic = 0;
        // Java evaluates the slot maSides[sic] before the arguments, and the arguments left to
        // right, so the first call stores TsSideSubst(0, 0, 1, ...) in slot 0 and leaves sic at 1;
        // each side gets its index twice plus the next index, and each rhomb's last side passes
        // sic without incrementing and wraps to 0.
        maSides = new TsSideSubst[nf0+nf1];

        // fat
        maSides[sic] = new TsSideSubst( sic, sic++,   sic, 1, 3, 0, 0 );
        maSides[sic] = new TsSideSubst( sic, sic++,   sic, 1, 2, 0, 0 );
        maSides[sic] = new TsSideSubst( sic, sic++,    sic, 7, 1,   0, 0 );
        maSides[sic] = new TsSideSubst( sic, sic,  0,  7, 0,  0, 0 );

        // thin
        sic = nf0;
        // Restarting at nf0 keeps the thin sides in slots 4..7 and wraps the last one to nf0;
        // their sixth argument is 1 where the fat sides pass 0.
        maSides[sic] = new TsSideSubst( sic, sic++,   sic, 4, 0, 1, 0 );
        maSides[sic] = new TsSideSubst( sic, sic++,   sic, 7, 1, 1, 0 );
        maSides[sic] = new TsSideSubst( sic, sic++,   sic, 4, 1, 1, 0 );
        maSides[sic] = new TsSideSubst( sic, sic, nf0+0,  7, 0,  1, 0 );

        // Frame 0 holds fat sides 0..3 and frame 1 holds thin sides 4..7; mNoFrames must stay in
        // step with these two frames.
        maFrames[0] = new TsFrame( nf0 );
        for ( int s=0; s<nf0; s++ )
            maFrames[0].maSides[s] = maSides[ 0+s ];

        maFrames[1] = new TsFrame( nf1 );
        for ( int s=0; s<nf1; s++ )
            maFrames[1].maSides[s] = maSides[ nf0+s ];

        // A raw List array sized by GetNop(), which is 2; the lists hold the fat-corner pairs 0-1
        // and 1-2, each point with the value 1.
        maPoints = new List[ GetNop() ] ;

        maPoints[0] = new ArrayList<MyPointX>();
        maPoints[0].add( new MyPointX( 1,  maCorners[ 0 ] ) );
        maPoints[0].add( new MyPointX( 1,  maCorners[ 1 ] ) );

        maPoints[1] = new ArrayList<MyPointX>();
        maPoints[1].add( new MyPointX( 1,  maCorners[ 1 ] ) );
        maPoints[1].add( new MyPointX( 1,  maCorners[ 2 ] ) );

        // Prepare is called only once corners, prototiles, kid sets, sides, frames and points are
        // all set.
        Prepare();
    }

    /**
     * Tile, corner and side counts all equal nf0+nf1 = 8, four per rhomb.
     */
    @Override
    public int GetNof() { return nf0+nf1; }
    @Override
    public int GetNoc() { return nf0+nf1; }
    @Override
    public int GetNos() { return nf0+nf1;  }
    @Override
    public int GetNop() { return 2; }
    @Override
    public int GetNom() { return 10; }
    /**
     * Every rotation used in this class is a multiple of 36°, which fits these ten orientations.
     */
    @Override
    public int GetNofOrientations() { return 10 ;}
}
