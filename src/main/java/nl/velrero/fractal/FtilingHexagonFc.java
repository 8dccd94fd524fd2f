/*
 * Builds a fractal tiling from one or two copies of an equilateral triangle, each stored with four
 * corners because the base is split at its midpoint. mMinor selects the variant: 471 uses one
 * prototile, and 472 to 476 use two whose kid sets alternate from level to level. Construct fills
 * the corners, kid sets, side substitutions, frames and point lists, then calls Prepare. MakeList
 * grows the tree breadth-first from six root entries rotated about one pivot. The table transes
 * decides which of six kids each entry expands and in what state, and kids whose on-screen size
 * falls below a threshold are dropped. A second pass reruns the same roots in forcecycle states at
 * a tenth of the threshold, and GetCcsInit and GetCcs supply the colour id of every entry.
 */
package nl.velrero.fractal;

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

public class FtilingHexagonFc extends Fractal {

    /**
     * Corner count of each prototile, which is also its side count. nf0 is also the offset at
     * which the second prototile's corners and sides start in the shared arrays.
     */
    private int nf0 = 4;
    private int nf1= 4;

    public FtilingHexagonFc(int nIters, double aCenterX, double aCenterY, int minor ){
        // The first superclass argument is 1 for minor 471 and 2 otherwise, matching the one or
        // two prototiles and kid sets that Construct builds.
        super(minor == 471 ? 1 : 2, nIters, aCenterX, aCenterY);
        mMinor = minor;
    }

    @Override
    public void Construct(){

        // hsq3 is sqrt(3)/2, about 0.866, so mScale is about 230.94 and the triangle height mScale
        // * hsq3 comes out as 200.
        double hsq3 = 0.5d * Math.sqrt(3.0d );
        this.mScale = 200d / hsq3;
        int noc = GetNoc();

        maCorners = new Point2D[ noc ];
        // The apex is at the origin and the base lies at y = 200 from about -115.47 to +115.47, so
        // every side is mScale long. Corner 2 is the base midpoint, which makes the base two sides
        // of the four-sided frame.
        maCorners[0] = new Point2D( 0d, 0d );
        maCorners[1] = new Point2D( this.mScale/2d, this.mScale * hsq3 );
        maCorners[2] = new Point2D( 0, this.mScale * hsq3 );
        maCorners[3] = new Point2D( -this.mScale/2d, this.mScale * hsq3 );
        if( mMinor != 471 ) {
            // The second prototile has exactly the same geometry, stored at corner indices 4 to 7.
            maCorners[4] = new Point2D( 0d, 0d );
            maCorners[5] = new Point2D( this.mScale/2d, this.mScale * hsq3 );
            maCorners[6] = new Point2D( 0, this.mScale * hsq3 );
            maCorners[7] = new Point2D( -this.mScale/2d, this.mScale * hsq3 );
        }

        int nfp = 0;
        // p ends up as the last prototile built, and the lines that replace kids 6 and 7 rely on
        // that.
        Prototile p = maPrototiles[0] = new Prototile( 0, 4, nf0 );
        for( int c = 0; c < nf0; c++ ) maPrototiles[0].maCorners[c] = maCorners[c];

        if(mMinor != 471 ) {
            nfp += nf0;
            p = maPrototiles[1] = new Prototile(0, 4, nf1);
            // nfp is 4 here, so prototile 1 takes corners 4 to 7.
            for (int c = 0; c < nf1; c++) maPrototiles[1].maCorners[c] = maCorners[nfp + c];
        }

        // Every kid is half the size of its parent.
        double dReplication = 0.5d;

        maKidSets[0] = new KidSet( 12 );
        KidSet k = maKidSets[0];
        // Kids 0 to 5 are half-size copies turned -60, 0 and 60 degrees, first about corner 1 (the
        // right base end) and then about corner 3 (the left base end). The normal states in
        // MakeList pick among these with j from 0 to 5.
        MyAffine affine0 = new MyAffine( dReplication, Math.toRadians( -60d ), maPrototiles[0].maCorners[1] );
        MyAffine affine1 = new MyAffine( dReplication, Math.toRadians( 0d ), maPrototiles[0].maCorners[1] );
        MyAffine affine2 = new MyAffine( dReplication, Math.toRadians( 60d ), maPrototiles[0].maCorners[1] );
        MyAffine affine3 = new MyAffine( dReplication, Math.toRadians( -60d ), maPrototiles[0].maCorners[3] );
        MyAffine affine4 = new MyAffine( dReplication, Math.toRadians( 0d ), maPrototiles[0].maCorners[3] );
        MyAffine affine5 = new MyAffine( dReplication, Math.toRadians( 60d ), maPrototiles[0].maCorners[3] );
        k.maKids[0] = new Kid( 0, 0, affine0 );
        k.maKids[1] = new Kid( 0, 1, affine1 );
        k.maKids[2] = new Kid( 0, 2, affine2 );
        k.maKids[3] = new Kid( 0, 3, affine3 );
        k.maKids[4] = new Kid( 0, 4, affine4 );
        k.maKids[5] = new Kid( 0, 5, affine5 );

        // Kids 6 to 11 turn by -120, 180 and 120 degrees instead. MakeList reaches them only from
        // STATE_FCC entries, which add 6 to the kid index.
        affine0 = new MyAffine( dReplication, Math.toRadians( -120d ), maPrototiles[0].maCorners[1] );
        affine1 = new MyAffine( dReplication, Math.toRadians( 180d ), maPrototiles[0].maCorners[1] );
        affine2 = new MyAffine( dReplication, Math.toRadians( 120d ), maPrototiles[0].maCorners[1] );
        affine3 = new MyAffine( dReplication, Math.toRadians( -120d ), maPrototiles[0].maCorners[3] );
        affine4 = new MyAffine( dReplication, Math.toRadians( 180d ), maPrototiles[0].maCorners[3] );
        affine5 = new MyAffine( dReplication, Math.toRadians( 120d ), maPrototiles[0].maCorners[3] );
        k.maKids[6] = new Kid( 0, 6, affine0 );
        k.maKids[7] = new Kid( 0, 7, affine1 );
        k.maKids[8] = new Kid( 0, 8, affine2 );
        k.maKids[9] = new Kid( 0, 9, affine3 );
        k.maKids[10] = new Kid( 0, 10, affine4 );
        k.maKids[11] = new Kid( 0, 11, affine5 );

        if(mMinor != 471 ) {
            // Kid set 1 repeats set 0 using prototile 1's corners, which have the same values as
            // prototile 0's.
            maKidSets[1] = new KidSet(12);
            k = maKidSets[1];
            affine0 = new MyAffine(dReplication, Math.toRadians(-60d), maPrototiles[1].maCorners[1]);
            affine1 = new MyAffine(dReplication, Math.toRadians(0d), maPrototiles[1].maCorners[1]);
            affine2 = new MyAffine(dReplication, Math.toRadians(60d), maPrototiles[1].maCorners[1]);
            affine3 = new MyAffine(dReplication, Math.toRadians(-60d), maPrototiles[1].maCorners[3]);
            affine4 = new MyAffine(dReplication, Math.toRadians(0d), maPrototiles[1].maCorners[3]);
            affine5 = new MyAffine(dReplication, Math.toRadians(60d), maPrototiles[1].maCorners[3]);
            k.maKids[0] = new Kid(0, 0, affine0);
            k.maKids[1] = new Kid(0, 1, affine1);
            k.maKids[2] = new Kid(0, 2, affine2);
            k.maKids[3] = new Kid(0, 3, affine3);
            k.maKids[4] = new Kid(0, 4, affine4);
            k.maKids[5] = new Kid(0, 5, affine5);

            affine0 = new MyAffine( dReplication, Math.toRadians( -120d ), maPrototiles[1].maCorners[1] );
            affine1 = new MyAffine( dReplication, Math.toRadians( 180d ), maPrototiles[1].maCorners[1] );
            affine2 = new MyAffine( dReplication, Math.toRadians( 120d ), maPrototiles[1].maCorners[1] );
            affine3 = new MyAffine( dReplication, Math.toRadians( -120d ), maPrototiles[1].maCorners[3] );
            affine4 = new MyAffine( dReplication, Math.toRadians( 180d ), maPrototiles[1].maCorners[3] );
            affine5 = new MyAffine( dReplication, Math.toRadians( 120d ), maPrototiles[1].maCorners[3] );
            k.maKids[6] = new Kid( 0, 6, affine0 );
            k.maKids[7] = new Kid( 0, 7, affine1 );
            k.maKids[8] = new Kid( 0, 8, affine2 );
            k.maKids[9] = new Kid( 0, 9, affine3 );
            k.maKids[10] = new Kid( 0, 10, affine4 );
            k.maKids[11] = new Kid( 0, 11, affine5 );
        }

        // At this point k and p refer to the last set and prototile built: set 1 for minors 472 to
        // 476, set 0 for 471. Kids 6 and 7 of that set are replaced with 120 and 240 degree turns
        // about corner 2, the base midpoint. FCC entries therefore take these for j = 0 and 1.
        MyAffine affineD0 = new MyAffine( dReplication, Math.toRadians( 120d ), p.maCorners[2] );
        MyAffine affineD1= new MyAffine( dReplication, Math.toRadians( 240d ), p.maCorners[2] );
        k.maKids[6] = new Kid( 0, 0, affineD0 );
        k.maKids[7] = new Kid( 0, 1, affineD1 );

        // There is one frame per prototile.
        mNoFrames = nofPrototiles;
        maFrames = new TsFrame[mNoFrames];
        maSides = new TsSideSubst[ noc ];

        nfp = 0;
        // sic is both the slot being written and a value passed to TsSideSubst. Java evaluates the
        // index maSides[sic] first and then the arguments left to right. The sic++ in the second
        // argument therefore makes each call read (s, s, s+1, ...) and advances sic. For example,
        // the first line of each case stores side 0 as (0, 0, 1, ...).
        int sic = nfp;  // our side index counter
        switch( mMinor ) {
            case 471:
                maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 1, 0, 0);
                maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 0, 0);
                maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 0, 0);
                // The last side of a frame passes nfp as its third argument instead of s+1,
                // closing the ring back to the frame's first side: (3, 3, 0) here.
                maSides[sic] = new TsSideSubst(sic, sic, nfp, 7, 0, 0, 0);
                break;
            case 472:
                maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 1, 0, 0);
                maSides[sic] = new TsSideSubst(sic, sic++, sic, 6, 0, 0, 0);
                maSides[sic] = new TsSideSubst(sic, sic++, sic, 5, 0, 0, 0);
                maSides[sic] = new TsSideSubst(sic, sic, nfp, 7, 0, 0, 0);
                // The second frame's sides start at index nf0 = 4, and its ring closes with (7, 7,
                // 4). In these four sides the sixth argument is 1, where the first four use 0.
                nfp += nf0;
                sic = nfp;
                maSides[sic] = new TsSideSubst(sic, sic++, sic, 6, 0, 1, 0);
                maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 1, 0);
                maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 1, 0);
                maSides[sic] = new TsSideSubst(sic, sic, nfp, 5, 0, 1, 0);
                break;
            case 473:
                maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 0, 0, 0);
                maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 1, 0, 0);
                maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 1, 0, 0);
                maSides[sic] = new TsSideSubst(sic, sic, nfp, 7, 0, 0, 0);
                nfp += nf0;
                sic = nfp;
                maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 1, 1, 0);
                maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 1, 0);
                maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 1, 0);
                maSides[sic] = new TsSideSubst(sic, sic, nfp, 7, 1, 1, 0);
                break;
            case 474:
                maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 1, 0, 0);
                maSides[sic] = new TsSideSubst(sic, sic++, sic, 5, 0, 0, 0);
                maSides[sic] = new TsSideSubst(sic, sic++, sic, 6, 0, 0, 0);
                maSides[sic] = new TsSideSubst(sic, sic, nfp, 7, 0, 0, 0);
                nfp += nf0;
                sic = nfp;
                maSides[sic] = new TsSideSubst(sic, sic++, sic, 5, 0, 1, 0);
                maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 1, 0);
                maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 1, 0);
                maSides[sic] = new TsSideSubst(sic, sic, nfp, 6, 0, 1, 0);
                break;
            case 475:
                maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 1, 0, 0);
                maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 0, 0);
                maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 0, 0);
                maSides[sic] = new TsSideSubst(sic, sic, nfp, 7, 0, 0, 0);
                nfp += nf0;
                sic = nfp;
                maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 1, 0);
                maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 1, 0);
                maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 1, 0);
                maSides[sic] = new TsSideSubst(sic, sic, nfp, 4, 0, 1, 0);
                break;
            case 476:
                maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 1, 0, 0);
                maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 0, 0);
                maSides[sic] = new TsSideSubst(sic, sic++, sic, 5, 0, 0, 0);
                maSides[sic] = new TsSideSubst(sic, sic, nfp, 5, 0, 0, 0);
                nfp += nf0;
                sic = nfp;
                maSides[sic] = new TsSideSubst(sic, sic++, sic, 6, 0, 1, 0);
                maSides[sic] = new TsSideSubst(sic, sic++, sic, 6, 0, 1, 0);
                maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 1, 0);
                maSides[sic] = new TsSideSubst(sic, sic, nfp, 7, 0, 1, 0);
                break;
        }

        // Each frame takes its run of side references by position: frame 0 gets sides 0 to 3 and
        // frame 1 gets sides 4 to 7.
        maFrames[0] = new TsFrame( nf0 );
        for( int s = 0; s < nf0; s++ ) {
            maFrames[0].maSides[s] = maSides[s];
        }
        if( mMinor != 471 ) {
            maFrames[1] = new TsFrame( nf1 );
            for( int s = 0; s < nf1; s++ ) {
                maFrames[1].maSides[s] = maSides[nf0 + s];
            }
        }


        // A raw array is used because Java cannot create arrays of a generic type. Its length
        // comes from GetNop, so only minor 473 gets a second list.
        maPoints = new List[GetNop()];
        maPoints[0] = new ArrayList<>();
        // List 0 runs from corner 0 to corner 1, the right edge of the triangle. For 473, list 1
        // adds corner 1 to corner 2, the right half of the base.
        maPoints[0].add( new MyPointX( 1, maPrototiles[0].maCorners[0]  ) );
        maPoints[0].add( new MyPointX( 1, maPrototiles[0].maCorners[1]  ) );
        if( mMinor == 473 ) {
            maPoints[1] = new ArrayList<>();
            maPoints[1].add( new MyPointX( 1, maPrototiles[0].maCorners[1]  ) );
            maPoints[1].add( new MyPointX( 1, maPrototiles[0].maCorners[2]  ) );
        }

        // Prepare runs only after every array above has been filled.
        Prepare();
    }

    /**
     * Each entry's mfLeft holds one of these states. MakeList uses it to pick a row of transes,
     * and GetCcs uses it to pick how the colour id changes.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_C = 1000;
    private static final int STATE_NR = 1001; // neighbour right
    private static final int STATE_NL = 1002; // neighbour left
    private static final int STATE_N = 1003; // neighbour middle
    private static final int STATE_TICKR = 1004; // tick right
    private static final int STATE_TICKL = 1005; // tick left
    private static final int STATE_TICK = 1006; // tick
    private static final int STATE_FCC = 1007; // forcecycle first center
    private static final int STATE_FCR = 1008; // forcecycle first right
    private static final int STATE_FCL = 1009; // forcecycle first left

    /**
     * Entry j of each row is the state given to kid j. For example, C spawns kids 1 to 4 as NR,
     * TICKL, TICKR and NL and never spawns kids 0 or 5. TICK continues only through kid 2, so it
     * forms a single chain. None of the three tick rows leads back to a growing state.
     */
    private static final int[] TRANS_C = new int[]{ STATE_NONE, STATE_NR, STATE_TICKL, STATE_TICKR, STATE_NL, STATE_NONE };
    private static final int[] TRANS_NR = new int[]{ STATE_NONE, STATE_NR, STATE_TICKL, STATE_TICKR, STATE_N, STATE_TICKL };
    private static final int[] TRANS_NL = new int[]{ STATE_TICKR, STATE_N, STATE_TICKL, STATE_TICKR, STATE_NL, STATE_NONE };
    private static final int[] TRANS_N = new int[]{ STATE_TICKR, STATE_N, STATE_TICKL, STATE_TICKR, STATE_N, STATE_TICKL };
    private static final int[] TRANS_TICKR = new int[]{ STATE_NONE, STATE_NONE, STATE_NONE, STATE_TICK, STATE_NONE, STATE_NONE };
    private static final int[] TRANS_TICKL = new int[]{ STATE_NONE, STATE_NONE, STATE_TICK, STATE_TICK, STATE_NONE, STATE_NONE };
    private static final int[] TRANS_TICK = new int[]{ STATE_NONE, STATE_NONE, STATE_TICK, STATE_NONE, STATE_NONE, STATE_NONE };
    /**
     * The forcecycle rows are used only in the second pass of MakeList. FCC spawns kid 2 as FCL
     * and kid 3 as FCR. FCR renews itself through kid 1 and FCL through kid 4, and both otherwise
     * fall into TICK.
     */
    private static final int[] TRANS_FCC = new int[]{ STATE_NONE, STATE_NONE, STATE_FCL, STATE_FCR, STATE_NONE, STATE_NONE };
    private static final int[] TRANS_FCR = new int[]{ STATE_NONE, STATE_FCR, STATE_TICK, STATE_TICK, STATE_NONE, STATE_NONE };
    private static final int[] TRANS_FCL = new int[]{ STATE_NONE, STATE_NONE, STATE_NONE, STATE_TICK, STATE_FCL, STATE_NONE };

    /**
     * Rows are looked up by mfLeft - STATE_C, so their order must match the STATE values 1000 to
     * 1009. A new state must be appended in the same position. Each row has one entry per kid j,
     * and 0 (STATE_NONE) means that kid is not generated.
     */
    private static final int[][] transes = new int[][]{ TRANS_C, TRANS_NR, TRANS_NL, TRANS_N, TRANS_TICKR, TRANS_TICKL, TRANS_TICK, TRANS_FCC, TRANS_FCR, TRANS_FCL };

    /**
     * Fills maaFractalRecords with one record per kept entry, level by level, after calling Init.
     * Pruning depends only on curZoom and threshold: a kid is kept while mScale * radius * curZoom
     * is greater than threshold.
     */
    public void MakeList( double curZoom, int width, int height, double threshold ) {

        Init();
        // fix1 and fix2 choose the kid set of the even and odd root rotations. With 472 and 473
        // every root starts in set 1, and 476 alternates 0 and 1. Minor 471 and any other minor
        // keep 0, and set 0 is the only set built for 471.
        int fix1 = 0;
        int fix2 = 0;
        switch( mMinor )
        {
            case 472:case 473:
                fix1 = 1;
                fix2 = 1;
                break;
            case 476:
                fix1 = 0;
                fix2 = 1;
                break;
        }
        maFractalEntrysDouble = new ArrayList<>();
        int[] newIds = GetCcsInit();
        // pt_dq is corner 0 minus corner 1, that is (-mScale/2, -200), so pt_r0 is (-mScale,
        // -400). The six roots are doubled in size and turned by multiples of 60 degrees about
        // this common pivot.
        Point2D pt_dq = maCorners[0].subtract(maCorners[1]);
        Point2D pt_r0 = maCorners[0].add(pt_dq).add(pt_dq);
        double scale = 2d;
        for( int ir = 0; ir < 6; ir++ ) {
            MyAffine affine0 = new MyAffine(scale, ir * Math.PI / 3d, pt_r0);
            affine0.Construct();
            int ffix = (ir % 2 == 0) ? fix1 : fix2;
            // Each root's colour id comes from GetCcsInit by rotation index. Setting pa_rix to -1
            // - ir gives the roots -1 to -6, which can never collide with a real record index.
            FractalEntry fe1 = new FractalEntry( 0, ffix, newIds[ir], affine0.mMatrix);
            fe1.mfLeft = STATE_C;
            fe1.pa_rix = -1 - ir;
            maFractalEntrys.add(fe1);
        }

        // tiles that are too tiny are skipped
        // the level 0 entries are placed in maFractalEntrysDouble and handled separately

        for( int i = 0; i < 300000; i++ ) {
            // remove(0) makes the list a FIFO queue, so entries are handled in breadth-first
            // order. The loop handles at most 300000 entries in this pass.
            if( maFractalEntrys.size() == 0 ) break;
            FractalEntry fa = maFractalEntrys.remove(0);

            // my_rix is the index this entry's record takes in its level's list. Each child copies
            // it into pa_rix so it can find its parent.
            int my_rix = maaFractalRecords[fa.mLevel].size();
            // Level-0 entries are not recorded. They are saved so that the second pass can restart
            // from the same roots.
            if( fa.mLevel == 0 ) {
                maFractalEntrysDouble.add(fa);
            } else {
                FractalRecord fr = new FractalRecord(fa.mIx, fa.mId, fa.mMatrix);
                fr.my_rix = my_rix;
                fr.pa_rix = fa.pa_rix;
                maaFractalRecords[fa.mLevel].add(fr);
            }

            switch (fa.mfLeft) {
                case STATE_C:case STATE_NR:case STATE_NL:case STATE_N:case STATE_TICKR:case STATE_TICKL:case STATE_TICK:
                    KidSet ks = maKidSets[fa.mIx];
                    int[] trans = transes[fa.mfLeft-STATE_C];
                    int[] kid_ixs = new int[6];
                    // kv makes children alternate sets: a parent in set 0 gives children in set 1,
                    // and the reverse. For 471 every entry stays in set 0.
                    int kv = (mMinor==471)?0:1-fa.mIx;
                    for( int k = 0; k < 6; k++ ) kid_ixs[k] = kv;
                    switch( mMinor )
                    {
                        case 476:
                            // Minor 476 keeps kids 1 and 4 in the parent's own set.
                            kid_ixs[1] = fa.mIx;
                            kid_ixs[4] = fa.mIx;
                            break;
                    }
                    int j = 0;
                    for( j = 0; j < 6; j++ ) {
                        Kid kid = ks.maKids[j];
                        // The kid's affine is composed with the parent's matrix, and ds is its
                        // estimated size on screen at the current zoom.
                        MyMatrix mm = kid.mAffine.mMatrix.preMul(fa.mMatrix);
                        double ds = mScale * mm.GetRadius() * curZoom;
                        // A kid is skipped when its state is STATE_NONE or its size is not above
                        // threshold. A skipped kid's whole subtree is never visited.
                        if( STATE_NONE != trans[j] ) {
                            if( ds > threshold ) {
                                // The colour id is derived from the parent entry fa, so it uses
                                // the parent's state and level, not the child's.
                                int kidid = GetCcs( fa, kid_ixs[j], j );
                                FractalEntry fek = new FractalEntry(fa.mLevel + 1, kid_ixs[j], kidid, mm, fa.mId);
                                fek.mfLeft = trans[j];
                                fek.pa_rix = my_rix;
                                maFractalEntrys.add(fek);
                            }
                        }
                    }
                    break;
            }
        }

        switch( mMinor )
        {
            // For 476 the second pass puts the even roots in set 1 and the odd roots in set 0, the
            // opposite of the first pass. Other minors keep their first-pass values.
            case 476:
                fix1 = 1;
                fix2 = 0;
                break;
        }

        // Forcecycle chains are followed down to a tenth of the first-pass size.
        threshold /= 10d;
        int ndf = maFractalEntrysDouble.size();
        // ndf is read before the loop because remove(0) shrinks the list. Each saved root starts
        // its own queue, which is drained before the next root begins.
        for( int df = 0; df < ndf; df++  ) {
            FractalEntry fad = maFractalEntrysDouble.remove(0);
            int ffix = (df % 2 == 0) ? fix1 : fix2;
            // Only the saved matrix is reused. The set, colour id and parent index are rebuilt as
            // in the first pass, and the state becomes STATE_FCC.
            FractalEntry fe1 = new FractalEntry(0, ffix, newIds[df], fad.mMatrix);
            fe1.mfLeft = STATE_FCC;
            fe1.pa_rix = -1 - df;
            maFractalEntrys.add(fe1);
            for( int i = 0; i < 300000; i++ ) {
                if( maFractalEntrys.size() == 0 ) break;
                FractalEntry fa = maFractalEntrys.remove(0);

                int my_rix = maaFractalRecords[fa.mLevel].size();
                // As in the first pass, the level-0 entries of the second pass produce no record.
                if (fa.mLevel != 0) {
                    FractalRecord fr = new FractalRecord(fa.mIx, fa.mId, fa.mMatrix);
                    fr.my_rix = my_rix;
                    fr.pa_rix = fa.pa_rix;
                    maaFractalRecords[fa.mLevel].add(fr);
                }

                switch (fa.mfLeft) {
                    case STATE_C:case STATE_NR:case STATE_NL:case STATE_N:case STATE_TICKR:case STATE_TICKL:case STATE_TICK:case STATE_FCC:case STATE_FCL:case STATE_FCR:
                        KidSet ks = maKidSets[fa.mIx];
                        int[] trans = transes[fa.mfLeft-STATE_C];
                        int[] kid_ixs = new int[6];
                        int kv = (mMinor==471)?0:1-fa.mIx;
                        for( int k = 0; k < 6; k++ ) kid_ixs[k] = kv;
                        switch( mMinor )
                        {
                            case 476:
                                kid_ixs[1] = fa.mIx;
                                kid_ixs[4] = fa.mIx;
                                break;
                        }
                        // the forcecycle center uses the second half of the kid set
                        int jfc = (fa.mfLeft==STATE_FCC)?6:0;
                        // jfc is 6 only for FCC entries, so they take kids 6 to 11 of the set,
                        // while trans and GetCcs still receive j from 0 to 5.
                        int j = 0;
                        for( j = 0; j < 6; j++ ) {
                            Kid kid = ks.maKids[j+jfc];
                            MyMatrix mm = kid.mAffine.mMatrix.preMul(fa.mMatrix);
                            double ds = mScale * mm.GetRadius() * curZoom;
                            if( STATE_NONE != trans[j] ) {
                                if( ds > threshold ) {
                                    int kidid = GetCcs( fa, kid_ixs[j], j );
                                    FractalEntry fek = new FractalEntry(fa.mLevel + 1, kid_ixs[j], kidid, mm, fa.mId);
                                    fek.mfLeft = trans[j];
                                    fek.pa_rix = my_rix;
                                    maFractalEntrys.add(fek);
                                }
                            }
                        }
                        break;
                }
            }
        }

        // the first maFractalRecords structure is for entrances,
        // so shift all levels down by one.
        int nl1 = maaFractalRecords.length;
        for (int l = 1; l < nl1; l++ ){
            maaFractalRecords[l-1] = maaFractalRecords[l];
        }
        // After the shift the last slot is null, and the former level 1 sits at index 0.
        maaFractalRecords[nl1-1] = null;
    }

    /**
     * Shared by every call, so GetCcsInit clones it before changing anything. Without the clone,
     * the changes made for 476 would persist in the static array.
     */
    static final int[] aid0 = {0,0,0,0,0,0};

    /**
     * Returns the colour id of each of the six root rotations. The default is 0 to 5. Scheme 1
     * gives all zeros, or 0,1,0,1,0,1 for minor 476. Scheme 12 gives 0,1,0,1,0,1 and scheme 13
     * gives 0,1,2,0,1,2.
     */
    public int[] GetCcsInit(){
        int[] aid = new int[]{0,1,2,3,4,5};

        switch( mColorCycleScheme.mCcs ) {
            case 1:
                aid = aid0.clone();
                if( mMinor == 476 ) {
                    aid[5] = 1; aid[3] = 1; aid[1] = 1;
                };
                break;
            case 12:
                for( int j = 0; j < 6; j++ ) aid[j] %= 2;
                break;
            case 13:
                for( int j = 0; j < 6; j++ ) aid[j] %= 3;
                break;
        }

        return aid;
    }

    /**
     * Derives a kid's colour id from its parent fy and the kid index j_kid. Schemes 4, 12 and 13
     * are handled here and all others are passed to the superclass.
     */
    public int GetCcs( FractalEntry fy, int ix, int j_kid ) {
        int newId = 0;
        switch( mColorCycleScheme.mCcs ) {
            case 4:case 12:case 13:
                // mv is the number of ids the scheme cycles through: 6 for scheme 4, 2 for 12 and
                // 3 for 13. A tick adds 3 in scheme 4 and 1 otherwise.
                int mv = 6;
                int tick_inc = 1;
                switch (mColorCycleScheme.mCcs) {
                    case 4:
                        mv = 6;
                        tick_inc = 3;
                        break;
                    case 12:
                        mv = 2;
                        break;
                    case 13:
                        mv = 3;
                        break;
                }
                int kdtr;
                int kdtl;
                switch( fy.mfLeft ) {
                    case STATE_C:
                    case STATE_NR:
                    case STATE_NL:
                    case STATE_N: // growing
                        // Example with scheme 4, parent id 2, level 0 and kid 3: ki = 5, kd = 5,
                        // mkd = 4, so the new id is (5 + 20) % 6 = 1.
                        int ki = fy.mId + 3;
                        int kd = ((fy.mLevel % 2) == 0) ? 5 : 1;
                        // mkd skips the value 3, so kids 0 to 5 map to multipliers 0, 1, 2, 4, 5,
                        // 6.
                        int mkd = (j_kid <= 2) ? j_kid : j_kid+1;
                        newId = (ki + (mkd * kd)) % mv;
                        break;
                    case STATE_TICKR: // ticking
                        // TICKR and TICKL step by 5 and 1 in opposite order depending on level
                        // parity. With mv = 6, adding 5 is the same as subtracting 1.
                        kdtr = ((fy.mLevel % 2) == 0) ? 5 : 1;
                        newId = (fy.mId + kdtr) % mv;
                        break;
                    case STATE_TICKL:
                        kdtl = ((fy.mLevel % 2) == 0) ? 1 : 5;
                        newId = (fy.mId + kdtl) % mv;
                        break;
                    case STATE_TICK:
                        newId = (fy.mId + tick_inc) % mv;
                        break;
                    case STATE_FCC: // forcecycle centerone
                        // A forcecycle centre keeps its parent's id. FCR and FCL advance it by
                        // tick_inc only on kids 2 and 3.
                        newId = fy.mId;
                        break;
                    case STATE_FCR:
                    case STATE_FCL:
                        switch (j_kid) {
                            case 2:case 3:
                                newId = (fy.mId + tick_inc) % mv;
                                break;
                            default:
                                newId = fy.mId;
                                break;
                        }
                        break;
                }
                // Every id above is already below mv, and mv is at most 6, so this keeps the
                // result within GetNom's range.
                newId %= GetNom(); // just make sure
                break;
            default:
                newId = super.GetCcs(fy, ix, j_kid);
                break;
        }
        return newId;
    }

    @Override
    public int GetNof() {
        // Gives 4 for one prototile and 8 for two.
        return (mMinor == 471 ) ? nf0 : nf0 + nf1;
    }

    @Override
    public int GetNoc(){
        // Each prototile has four corners and four sides, so both counts equal the face count.
        return GetNof();
    }

    @Override
    public int GetNos(){
        return GetNof();
    }

    @Override
    public int GetNop(){
        // Matches the two point lists Construct builds only for minor 473.
        return (mMinor==473) ? 2 : 1;
    }

    @Override
    public int GetNom(){
        // Colour ids run from 0 to 5, which is also the final modulus in GetCcs.
        return 6;
    }

    @Override
    public int GetNofOrientations(){
        // Six orientations, the same count as the root rotations in MakeList.
        return 6;
    }
}
