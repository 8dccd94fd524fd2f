/*
 * Builds a substitution tiling from one L-shaped prototile: a chair made of three squares scaled
 * by mScale, whose eight corners include the midpoints of its two long edges. Construct fills the
 * shared prototile, kid, side, frame and point arrays and then calls Prepare. The getters only
 * hand back those arrays, so they return whatever Construct left there. The kid set places four
 * half-size chairs by affine transforms that together cover the parent.
 */
package nl.velrero.subst;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Point2D;

import nl.velrero.tesselmaven.MyPointX;
import nl.velrero.tesselmaven.TsFrame;
import nl.velrero.tesselmaven.TsSide;

public class Subst_Chair extends Subst
{
    public Subst_Chair(int nIters, double aCenterX, double aCenterY)
    {
        super( 1, nIters, aCenterX, aCenterY );
    }

    @Override public int GetNof()         { return 8; }
    @Override public int GetNoc()         { return 8; }
    @Override public int GetNos()         { return 8; }
    @Override public int GetNop()         { return 1; }
    @Override public int GetNom()         { return 4; }

    @Override public int GetNofOrientations()
    {
        return 4;
    }

    /**
     * Reads the corners of the single prototile, so it needs Construct to have created
     * maPrototiles[0] first.
     */
    @Override public Point2D[] GetCorners()
    {
        return maPrototiles[0].maCorners;
    }

    @Override public TsSide[] GetSides()
    {
        return maSides;
    }

    @Override public List<MyPointX>[] GetPoints()
    {
        return maPoints;
    }

    @Override public TsFrame[] GetFrames()
    {
        return maFrames;
    }

    @Override public void Construct()
    {
        int noc = GetNoc();

        maPrototiles[0] = new Prototile(0, 4, noc);
        Prototile prototile = maPrototiles[0];
        // Corners run counter-clockwise from the origin; corners 1 and 7 sit mid-edge, splitting
        // each long edge into two segments of length mScale.
        prototile.maCorners[0] = new Point2D( 0.0, 0.0);
        prototile.maCorners[1] = new Point2D( mScale*1, mScale*0);
        prototile.maCorners[2] = new Point2D( mScale*2, mScale*0);
        prototile.maCorners[3] = new Point2D( mScale*2, mScale*1);

        prototile.maCorners[4] = new Point2D( mScale*1, mScale*1);
        prototile.maCorners[5] = new Point2D( mScale*1, mScale*2);
        prototile.maCorners[6] = new Point2D( mScale*0, mScale*2);
        prototile.maCorners[7] = new Point2D( mScale*0, mScale*1);

        maKidSets[0] = new KidSet(4);
        KidSet kidSet = maKidSets[0];

        // Each kid is scaled by 0.5, so its area is a quarter of the parent's: with mScale 1, four
        // kids of area 0.75 fill the parent's area of 3.
        double dReplication = 0.5;
        double dReplicationScale = mScale;
        MyAffine affine0 = new MyAffine( dReplication );
        // Offsets are multiples of mScale so the kids stay aligned when the tile is rescaled; kid
        // 1 is turned 90 degrees with offset equal to corner 2, and kid 3 is turned -90 degrees
        // with offset equal to corner 6.
        MyAffine affine1 = new MyAffine( dReplication,  Math.toRadians(90),     dReplicationScale*2.0, dReplicationScale*0.0 );
        MyAffine affine2 = new MyAffine( dReplication,  Math.toRadians(0),      dReplicationScale*0.5, dReplicationScale*0.5 );
        MyAffine affine3 = new MyAffine( dReplication,  Math.toRadians(-90),    dReplicationScale*0.0, dReplicationScale*2.0 );

        kidSet.maKids[0] = new Kid(  0, 0, affine0 );
        kidSet.maKids[1] = new Kid(  0, 1, affine1 );
        kidSet.maKids[2] = new Kid(  0, 2, affine2 );
        kidSet.maKids[3] = new Kid(  0, 3, affine3 );


        // Frames
        mNoFrames = 1;
        maFrames  = new TsFrame[ mNoFrames ];

        maSides = new TsSideSubst[8];
        // Each side joins one corner index to the next, and side 7 wraps from corner 7 back to
        // corner 0 to close the outline.
        maSides[0] = new TsSideSubst( 0,   0, 1,    3,     1,  0, 0);
        maSides[1] = new TsSideSubst( 1,   1, 2,    4,     0,  0, 0);
        maSides[2] = new TsSideSubst( 2,   2, 3,    4,     0,  0, 0);
        maSides[3] = new TsSideSubst( 3,   3, 4,    4,     0,  0, 0 );

        maSides[4] = new TsSideSubst( 4,   4, 5,    4,     0,  0, 0 );
        maSides[5] = new TsSideSubst( 5,   5, 6,    4,     0,  0, 0 );
        maSides[6] = new TsSideSubst( 6,   6, 7,    4,     0,  0, 0 );
        maSides[7] = new TsSideSubst( 7,   7, 0,    4,     0,  0, 0);

        maFrames[0] = new TsFrame( 8 );
        maFrames[0].maSides = maSides;

        // Points
        maPoints = new List[ GetNop() ];
        maPoints[0] = new ArrayList<>();
        // These points trace side 0 from corner 0, through the midpoint of corners 0 and 1, to
        // corner 1.
        maPoints[0].add( new MyPointX( 1, prototile.maCorners[0] ) );
        maPoints[0].add( new MyPointX( 4, GetCornerMid( 0,1) ) );
        maPoints[0].add( new MyPointX( 1, prototile.maCorners[1] ) );

        // Called only after every array above has been filled.
        Prepare();
    }

}
