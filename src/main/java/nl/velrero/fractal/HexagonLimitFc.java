/*
 * Builds a fractal from one or two equal triangle-shaped prototiles and turns it into per-level
 * tile records. Construct must run first: it fills the corners, the kid sets, the side
 * substitutions chosen by mMinor and the pivot points, then calls Prepare. MakeList reads those
 * arrays and mScale, and runs two breadth-first passes from six rotated root entries. The first
 * pass is steered by the C/R/L/S transition tables and the second by the FC tables, with a
 * threshold ten times smaller; afterwards all record levels move down by one. GetCcsInit and
 * GetCcs give colour ids to the roots and to each kid.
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

/**
 * Minor 511 uses one prototile, whose kids always stay on it; minors 512 to 516 use two
 * prototiles, and the kids switch between them from level to level.
 */
public class HexagonLimitFc extends Fractal {

    /**
     * Corners and sides of prototile 0: the three triangle vertices plus the midpoint of the top
     * edge, hence 4.
     */
    private int nf0=4; // hexagon_limit

    /**
     * Corners and sides of prototile 1, stored right after those of prototile 0; used only when
     * mMinor is not 511.
     */
    private int nf1=4; // hexagon_limit

    public HexagonLimitFc( int nIters, double aCenterX, double aCenterY,int minor) {
        // The first argument is 1 for minor 511 and 2 otherwise, which matches Construct filling
        // index 1 of the prototiles, kid sets and frames only when mMinor is not 511.
        super(minor==511?1:2,nIters, aCenterX, aCenterY);
        mMinor=minor;
    }

    @Override
    public void Construct() {

        //for hexagon
        double hsq3= (1.0/2.0)*Math.sqrt(3.0);
        // Dividing by hsq3 makes the triangle height mScale*hsq3 exactly 200, with mScale about
        // 230.94.
        mScale=200.0/hsq3;
        int noc=GetNoc();
        maCorners = new Point2D[noc];
        // With mScale about 230.94 the corners are (0,0), (115.47,200), (0,200) and (-115.47,200):
        // the apex at the origin, and corner 2 halfway along the top edge.
        maCorners[0]=new Point2D(0,0.0);
        maCorners[1]=new Point2D(mScale/2.0,mScale*hsq3);
        maCorners[2]=new Point2D(0,mScale*hsq3);
        maCorners[3]=new Point2D(-mScale/2.0,mScale*hsq3);

        if (mMinor != 511) {
            // Prototile 1 repeats the same four positions at indices 4 to 7, so both prototiles
            // share one shape and differ only in the sides built below.
            maCorners[4]=new Point2D(0,0.0);
            maCorners[5]=new Point2D(mScale/2.0,mScale*hsq3);
            maCorners[6]=new Point2D(0,mScale*hsq3);
            maCorners[7]=new Point2D(-mScale/2.0,mScale*hsq3);
        }

        // nfp is the index in maCorners of the first corner of the prototile being filled.
        int nfp=0;
        Prototile p = maPrototiles[0] = new Prototile(0,4,nf0);
        for(int c=0;c<nf0;c++)
        {
            maPrototiles[0].maCorners[c] = maCorners[c];
        }

        if (mMinor != 511) {
            nfp+=nf0;
            p = maPrototiles[1] = new Prototile(0, 4, nf1);
            for (int c = 0; c < nf1; c++) {
               maPrototiles[1].maCorners[c] = maCorners[nfp+c];
            }
        }

        // Kids 0 to 2 serve states C, R, L, S and FCC; kids 3 to 5 are read only for the FCCS
        // start state.
        maKidSets[0] = new KidSet(6);
        KidSet k = maKidSets[0];

        // Each kid is half the size of its parent, so a 200-high triangle has 100-high kids.
        double dReplication = 0.5;

        // The three regular kids are turned by -60, 0 and 60 degrees, and each affine also gets
        // corner 2, the top-edge midpoint (0,200).
        MyAffine affine0 = new MyAffine(dReplication, Math.toRadians(-60),  maPrototiles[0].maCorners[2]);
        MyAffine affine1 = new MyAffine(dReplication, Math.toRadians( 0),  maPrototiles[0].maCorners[2]);
        MyAffine affine2 = new MyAffine(dReplication, Math.toRadians( 60),  maPrototiles[0].maCorners[2]);

        k.maKids[0] = new Kid(0, 0, affine0);
        k.maKids[1] = new Kid(0, 1, affine1);
        k.maKids[2] = new Kid(0, 2, affine2);

        // The FC kids are turned by -120, 180 and 120 degrees and use the same corner.
        MyAffine affineFc0 = new MyAffine(dReplication, Math.toRadians(-120),  maPrototiles[0].maCorners[2]);
        MyAffine affineFc1 = new MyAffine(dReplication, Math.toRadians( 180),  maPrototiles[0].maCorners[2]);
        MyAffine affineFc2 = new MyAffine(dReplication, Math.toRadians( 120),  maPrototiles[0].maCorners[2]);
        k.maKids[3] = new Kid(0, 3, affineFc0);
        k.maKids[4] = new Kid(0, 4, affineFc1);
        k.maKids[5] = new Kid(0, 5, affineFc2);

        if (mMinor != 511) {
            maKidSets[1] = new KidSet(6);
            k = maKidSets[1];

            // The kids of prototile 1 are built exactly like those of prototile 0, since the two
            // share corner positions.
            MyAffine saffine0 = new MyAffine(dReplication, Math.toRadians(-60), maPrototiles[1].maCorners[2]);
            MyAffine saffine1 = new MyAffine(dReplication, Math.toRadians(0), maPrototiles[1].maCorners[2]);
            MyAffine saffine2 = new MyAffine(dReplication, Math.toRadians(60), maPrototiles[1].maCorners[2]);

            k.maKids[0] = new Kid(0, 0, saffine0);
            k.maKids[1] = new Kid(0, 1, saffine1);
            k.maKids[2] = new Kid(0, 2, saffine2);

            MyAffine saffineFc0 = new MyAffine(dReplication, Math.toRadians(-120),  maPrototiles[1].maCorners[2]);
            MyAffine saffineFc1 = new MyAffine(dReplication, Math.toRadians( 180),  maPrototiles[1].maCorners[2]);
            MyAffine saffineFc2 = new MyAffine(dReplication, Math.toRadians( 120),  maPrototiles[1].maCorners[2]);
            k.maKids[3] = new Kid(0, 3, saffineFc0);
            k.maKids[4] = new Kid(0, 4, saffineFc1);
            k.maKids[5] = new Kid(0, 5, saffineFc2);
        }


        // One frame per prototile.
        mNoFrames=nofPrototiles;


        maFrames=new TsFrame[mNoFrames];

        // Sides are indexed like corners: sides 0 to 3 belong to prototile 0 and sides 4 to 7 to
        // prototile 1.
        maSides = new TsSideSubst[noc];

        nfp=0;
        int sic;

        // sic is the index of the side being built.
        sic=nfp;

        switch(mMinor) {
            case 511: { // limit C
                // Java evaluates the array index first and then the arguments from left to right.
                // With sic=0 this stores maSides[0] = TsSideSubst(0, 0, 1, ...) and leaves sic at
                // 1, so each side runs from corner s to corner s+1.
                maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 1, 0, 0);  // side 0
                maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 0, 0);  // side 1
                maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 0, 0);  // side 2
                // The last side closes the ring back to nfp, here (3, 3, 0), and leaves sic
                // unchanged.
                maSides[sic] = new TsSideSubst(sic, sic, nfp, 7, 0, 0, 0);  // side 3

            } break;
            case 512: { // limit R

                maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 1, 0, 0);  // side 0
                maSides[sic] = new TsSideSubst(sic, sic++, sic, 5, 0, 0, 0);  // side 1
                maSides[sic] = new TsSideSubst(sic, sic++, sic, 6, 0, 0, 0);  // side 2
                maSides[sic] = new TsSideSubst(sic, sic, nfp, 7, 0, 0, 0);  // side 3

                // This switches to prototile 1: nfp and sic become 4, and its last side closes
                // back to 4 instead of 0.
                nfp += nf0;
                sic = nfp;

                maSides[sic] = new TsSideSubst(sic, sic++, sic, 6, 0, 1, 0);  // side (4)
                maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 1, 0);  // side (5)
                maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 1, 0);  // side (6)
                maSides[sic] = new TsSideSubst(sic, sic, nfp, 5, 0, 1, 0);  // side (7)

            } break;

            case 513: { // limit L
                maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 0, 0, 0);
                maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 1, 0, 0);
                maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 1, 0, 0);
                maSides[sic] = new TsSideSubst(sic, sic, nfp, 7, 0, 0, 0);

                nfp += nf0;
                sic = nfp;

                maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 1, 1, 0);
                maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 1, 0);
                maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 1, 0);
                maSides[sic] = new TsSideSubst(sic, sic, nfp, 4, 1, 1, 0);

            } break;

            case 514: { // limit R
                maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 1, 0, 0);
                maSides[sic] = new TsSideSubst(sic, sic++, sic, 6, 0, 0, 0);
                maSides[sic] = new TsSideSubst(sic, sic++, sic, 5, 0, 0, 0);
                maSides[sic] = new TsSideSubst(sic, sic, nfp, 7, 0, 0, 0);

                nfp += nf0;
                sic = nfp;

                maSides[sic] = new TsSideSubst(sic, sic++, sic, 5, 0, 1, 0);
                maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 1, 0);
                maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 1, 0);
                maSides[sic] = new TsSideSubst(sic, sic, nfp, 6, 0, 1, 0);

            } break;
            case 515: { // limit C
                maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 1, 0, 0);
                maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 0, 0);
                maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 0, 0);
                maSides[sic] = new TsSideSubst(sic, sic, nfp, 7, 0, 0, 0);

                nfp += nf0;
                sic = nfp;

                maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 1, 0);
                maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 1, 0);
                maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 1, 0);
                maSides[sic] = new TsSideSubst(sic, sic, nfp, 4, 0, 1, 0);

            } break;
            case 516: { // limit S
                maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 1, 0, 0);  // side 0
                maSides[sic] = new TsSideSubst(sic, sic++, sic, 5, 0, 0, 0);  // side 1
                maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 0, 0);  // side 2
                maSides[sic] = new TsSideSubst(sic, sic, nfp, 5, 0, 0, 0);  // side 3

                nfp += nf0;
                sic = nfp;

                maSides[sic] = new TsSideSubst(sic, sic++, sic, 6, 0, 1, 0);  // side 0
                maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 1, 0);  // side 1
                maSides[sic] = new TsSideSubst(sic, sic++, sic, 6, 0, 1, 0);  // side 2
                maSides[sic] = new TsSideSubst(sic, sic, nfp, 7, 0, 1, 0);  // side 3

            } break;

            default: {

            } break;

        }


        // Frame 0 takes sides 0 to nf0-1.
        maFrames[0]=new TsFrame(nf0);
        for(int s=0;s<nf0;s++)
        {
            maFrames[0].maSides[s]=maSides[s];
        }

        if (mMinor != 511) {
            // Frame 1 takes sides nf0 to nf0+nf1-1, that is 4 to 7.
            maFrames[1] = new TsFrame(nf1);
            for (int s = 0; s < nf1; s++) {
                maFrames[1].maSides[s] = maSides[nf0 + s];
            }
        }

        // The number of pivot lists must equal GetNop: 2 for minor 513 and 1 otherwise, matching
        // the lists filled below.
        maPoints = new List[GetNop()];
        maPoints[0] = new ArrayList<>();
        // List 0 holds corners 0 and 1, (0,0) and (115.47,200).
        maPoints[0].add(new MyPointX(1, maPrototiles[0].maCorners[0]));
        maPoints[0].add(new MyPointX(1, maPrototiles[0].maCorners[1]));


        if (mMinor == 513) {
            maPoints[1] = new ArrayList<>();
            // Minor 513 adds a second list holding corners 1 and 2.
            maPoints[1].add(new MyPointX(1, maPrototiles[0].maCorners[1]));
            maPoints[1].add(new MyPointX(1, maPrototiles[0].maCorners[2]));
        }

        // Prepare runs only after every array above is filled.
        Prepare();
    }

    /**
     * STATE_NONE in a transition table means that kid is not created; the other states follow on
     * from 1000 so they can index transes.
     */
    private static final int STATE_NONE=0;
    private static final int STATE_C   =1000;
    private static final int STATE_R   =1001;
    private static final int STATE_L   =1002;
    private static final int STATE_S   =1003;

    private static final int STATE_FCCS=1004;
    private static final int STATE_FCC =1005;
    private static final int STATE_FCR =1006;
    private static final int STATE_FCL =1007;

    /**
     * Each table gives the state of kid 0, 1 and 2. For example, a C entry has an L kid, a C kid
     * and an R kid; S has only STATE_NONE, so S entries are leaves.
     */
    private static final int[] TRANS_C   =new int[] {STATE_L   ,STATE_C,STATE_R};
    private static final int[] TRANS_R   =new int[] {STATE_L   ,STATE_R,STATE_S};
    private static final int[] TRANS_L   =new int[] {STATE_S   ,STATE_L,STATE_R};
    private static final int[] TRANS_S   =new int[] {STATE_NONE,STATE_NONE,STATE_NONE};

    /**
     * From FCCS or FCC only the middle kid continues, as FCC, and the outer kids become S leaves,
     * so every FC root grows a single chain with leaves on its sides.
     */
    private static final int[] TRANS_FCCS=new int[] {STATE_S   ,STATE_FCC,STATE_S};
    private static final int[] TRANS_FCC =new int[] {STATE_S   ,STATE_FCC,STATE_S};
    private static final int[] TRANS_FCR =new int[] {STATE_FCL ,STATE_FCR,STATE_S};
    private static final int[] TRANS_FCL =new int[] {STATE_S   ,STATE_FCL,STATE_FCR};

    // indexed by (state - STATE_C)
    private static final int[][] transes=new int[][] {TRANS_C,TRANS_R,TRANS_L,TRANS_S,TRANS_FCCS ,TRANS_FCC ,TRANS_FCR ,TRANS_FCL};
    /**
     * MakeList runs a first pass from six C roots, keeping the roots for reuse. A second pass then
     * restarts from those roots in state FCCS with a tenfold smaller threshold. Finally the record
     * levels are shifted down by one.
     */
    @Override
    public void MakeList(double curZoom,int width, int height, double threshold) {

        Init();

        // fix1 and fix2 are the prototile indexes given to even and odd root positions; both stay
        // 0 for 511 and for any minor not listed.
        int fix1=0;
        int fix2=0;
        switch(mMinor) {
            case 512: { // limit R
                fix1=1;fix2=1;
            } break;
            case 513: { // limit L
                fix1=1;fix2=1;
            } break;
            case 514: { // limit R
                fix1=1;fix2=1;
            } break;
            case 515: { // limit C
                fix1=1;fix2=1;
            } break;
            case 516: { // limit S
                fix1=0;fix2=1;
            } break;
            default: {
            } break;
        }

        // This list keeps the level-0 roots of the first pass so the second pass can reuse their
        // matrices.
        maFractalEntrysDouble = new ArrayList<>();

        FractalEntry fe1;

        int[] newIds=GetCcsInit();
        // pt_dq = (0,0)-(0,200) = (0,-200), so pt_r0 = (0,-400).
        Point2D pt_dq=maCorners[0].subtract(maCorners[2]);
        Point2D pt_r0=maCorners[0].add(pt_dq).add(pt_dq);

        double scale=2;

        // six starting entries, rotated in steps of 60 degrees
        for(int ir=0;ir<6;ir++)
        {

            // Each root is scaled by 2 and turned by ir*60 degrees, so the six roots cover a full
            // turn.
            MyAffine affine0=new MyAffine(scale,(ir-0) * Math.PI/3.0,pt_r0);
            affine0.Construct();
            // Even positions get fix1 and odd positions get fix2. With 516, for example, roots 0,
            // 2 and 4 use prototile 0 and roots 1, 3 and 5 use prototile 1.
            int ffix=ir%2==0?fix1:fix2;
            fe1=new FractalEntry(0,ffix
                    ,newIds[ir],affine0.mMatrix);

            fe1.mfLeft=STATE_C;
            // A negative pa_rix, -1 to -6, marks a root and its position; record indexes are never
            // negative, so the two cannot collide.
            fe1.pa_rix=-1-ir;

            maFractalEntrys.add(fe1);

        }

        int nMaxEntries=300000;
        int i;
        // The queue is worked breadth first, taking from the front and appending kids at the back;
        // nMaxEntries caps the work at 300000 entries.
        for(i=0;i<nMaxEntries && maFractalEntrys.size()!=0;i++)
        {
            // Taking from the front while kids are appended at the back finishes each level before
            // the next one starts.
            FractalEntry fa = maFractalEntrys.remove(0);

            // my_rix is the index this entry's record will get in its level list; kids store it as
            // their pa_rix.
            int my_rix=maaFractalRecords[fa.mLevel].size();

            FractalRecord fr;

            // Only roots have level 0, because kids always get the parent level plus 1. Roots
            // therefore create no record and are kept for the second pass.
            if(fa.mLevel==0) {
                maFractalEntrysDouble.add(fa);
            } else {
                fr = new FractalRecord(fa.mIx, fa.mId, fa.mMatrix);
                fr.my_rix = my_rix;
                fr.pa_rix = fa.pa_rix;
                maaFractalRecords[fa.mLevel].add(fr);
            }

            MyMatrix mm;
            double ds;
            int j;
            switch(fa.mfLeft) {
                case STATE_C:
                case STATE_R:
                case STATE_L:
                case STATE_S: {
                    int nofKids = 3;//hexagon
                    KidSet ks=maKidSets[fa.mIx];
                    // The state minus STATE_C selects the table, so C picks index 0 and S picks
                    // index 3.
                    int[] trans=transes[fa.mfLeft-STATE_C];
                    int[] kid_ixs=new int[nofKids];
                    // For 511 every kid uses kid set 0; otherwise the kids take the other
                    // prototile, with 0 giving 1 and 1 giving 0.
                    int kv=mMinor==511?0:1-fa.mIx;
                    for(int k=0;k<nofKids;k++)
                    {
                        kid_ixs[k]=kv;
                    }
                    switch(mMinor) {
                        // With 516 the middle kid keeps its parent's prototile while the outer
                        // kids switch.
                        case 516: { // limit S
                            kid_ixs[1] = fa.mIx;
                        } break;
                        default: { // nothing
                        } break;

                    }

                    for (j = 0; j < nofKids; j++) {
                        Kid kid=ks.maKids[j];
                        // The kid's affine is combined with the parent's matrix, so the transforms
                        // build up from level to level.
                        mm = kid.mAffine.mMatrix.preMul(fa.mMatrix);

                        // ds estimates the kid's size on screen from the matrix radius, mScale and
                        // the zoom.
                        ds=mScale*mm.GetRadius()*curZoom;

                        // A kid is created only if its table state is not STATE_NONE and it is
                        // still larger than the threshold, so each branch ends once its size falls
                        // below the threshold.
                        if ((STATE_NONE != trans[j]) && (ds > threshold)) {

                            int kidid=GetCcs(fa,kid_ixs[j],j);

                            FractalEntry fek=new FractalEntry(fa.mLevel+1
                                    , kid_ixs[j], kidid, mm,fa.mId);
                            fek.mfLeft = trans[j];
                            fek.pa_rix=my_rix;
                            maFractalEntrys.add(fek);

                        }
                    }
                } break;
                default: {
                } break;

            }


        }

        // For 516 the fixes swap, so every FC root uses the opposite prototile to the first-pass
        // root at the same position.
        switch(mMinor) {
            case 516: { // limit S
                fix1 = 1;
                fix2 = 0;
            } break;
            default: {

            } break;

        }


        // The FC pass goes ten times finer, for example from a threshold of 2 down to 0.2.
        threshold/=10;

        // ndf is at most 6, since only the six roots have level 0, so newIds[df] stays in range.
        int ndf=maFractalEntrysDouble.size();

        for(int df=0;df<ndf;df++) {
            FractalEntry fad=maFractalEntrysDouble.remove(0);

            int ffix=df%2==0?fix1:fix2;
            // The new root reuses the matrix of the stored root at the same position.
            fe1=new FractalEntry(0,ffix,newIds[df],fad.mMatrix);

            fe1.mfLeft=STATE_FCCS;
            fe1.pa_rix=-1-df;

            maFractalEntrys.add(fe1);

            // Each root gets its own cap of nMaxEntries entries; i is reused for it.
            for (i = 0; i < nMaxEntries && maFractalEntrys.size() != 0; i++) {
                 FractalEntry fa = maFractalEntrys.remove(0);
                 int my_rix=maaFractalRecords[fa.mLevel].size();

                 FractalRecord fr;

                 // FC roots are level 0, so, as in the first pass, they make no record.
                 if(fa.mLevel!=0) {
                     fr=new FractalRecord(fa.mIx,fa.mId,fa.mMatrix);
                     fr.my_rix=my_rix;
                     fr.pa_rix=fa.pa_rix;
                     maaFractalRecords[fa.mLevel].add(fr);
                 }

                 MyMatrix mm;
                 double ds;
                 int j;

                switch(fa.mfLeft) {
                    // S entries are leaves and add nothing.
                    case STATE_S: {
                    } break;

                    /* ----------- FC states -----------------*/

                    case STATE_FCC:
                    case STATE_FCCS: {
                        int nofKids = 3;//hexagon
                        KidSet ks=maKidSets[fa.mIx];
                        int[] trans=transes[fa.mfLeft-STATE_C];
                        int[] kid_ixs=new int[nofKids];
                        int kv=mMinor==511?0:1-fa.mIx;
                        for(int k=0;k<nofKids;k++)
                        {
                            kid_ixs[k]=kv;
                        }
                        switch(mMinor) {
                            case 516: { // limit S
                                kid_ixs[1] = fa.mIx;
                            } break;
                            default: { // nothing
                            } break;

                        }
                        // the start state uses the second set of kids (3..5)
                        int jfc=fa.mfLeft==STATE_FCCS?nofKids:0;

                        for (j = 0; j < nofKids; j++) {
                            Kid kid=ks.maKids[j+jfc];
                            mm = kid.mAffine.mMatrix.preMul(fa.mMatrix);

                            ds=mScale*mm.GetRadius()*curZoom;

                            if ((STATE_NONE != trans[j]) && (ds > threshold)) {

                                int kidid=GetCcs(fa,kid_ixs[j],j);

                                FractalEntry fek=new FractalEntry(fa.mLevel+1
                                        , kid_ixs[j], kidid, mm,fa.mId);
                                fek.mfLeft = trans[j];
                                fek.pa_rix=my_rix;
                                maFractalEntrys.add(fek);

                            }
                        }
                    } break;
                    default: {
                        // Any state other than S, FCC and FCCS reaching the second pass is only
                        // reported.
                        System.out.println(String.format("BUG: fa.mfLeft = %d",fa.mfLeft));
                    } break;
                }
            } // for i

        } // for df

        // The level-0 list never gets records, because roots are skipped. Each list therefore
        // moves down one slot, level-1 records end up at index 0, and the last slot is set to
        // null.
        int nl1=maaFractalRecords.length;
        for(int l=1;l<nl1;l++)
        {
            maaFractalRecords[l-1]=maaFractalRecords[l];
        }
        maaFractalRecords[nl1-1]=null;


    }

    /**
     * A template of zeros; it is cloned before use so the shared static array is never written.
     */
    final static int[] aid0= {0,0,0,0,0,0};

    /**
     * Returns the colour id of each of the six root positions; the default is 0 to 5.
     */
    @Override
    public int[] GetCcsInit() {
        int[] aid= {0,1,2,3,4,5};
        switch (mColorCycleScheme.mCcs) {
            case 1: {
                aid=aid0.clone();
                // With scheme 1 and minor 516 the ids become {0,1,0,1,0,1}, following the roots
                // that alternate between the prototiles.
                if (mMinor == 516) {
                    aid[5] = 1;
                    aid[3] = 1;
                    aid[1] = 1;
                }
            } break;
            // Scheme 12 gives {0,1,0,1,0,1}, and scheme 13 below gives {0,1,2,0,1,2}.
            case 12: {
                for (int j=0; j<6; j++)
                    aid[j] = aid[j] % 2;
            } break;
            case 13: {
                for (int j=0; j<6; j++)
                    aid[j] = aid[j] % 3;
            } break;

        }
        return aid;
    }

    /**
     * Schemes 4, 12 and 13 are computed here, modulo mv = 6, 2 and 3; other schemes go to the base
     * class.
     */
    @Override
    public int GetCcs(FractalEntry fy, int ix, int j_kid) {
        int newId=0;
        switch (mColorCycleScheme.mCcs) {
            case 4:
            case 12:
            case 13: {
                int mv=6;
                switch (mColorCycleScheme.mCcs) {
                    case 4: {
                        mv=6;
                    } break;
                    case 12: {
                        mv=2;
                    } break;
                    case 13: {
                        mv=3;
                    } break;
                    default: {
                    } break;
                }

                switch (fy.mfLeft) {

                    case STATE_C:
                    case STATE_R:
                    case STATE_L: {
                        int ki = fy.mId;
                        // Odd levels add 5+j and even levels add 7-j. With mv=6 and mId=2, kid 0
                        // gets 7%6=1 at level 1 and 9%6=3 at level 0.
                        int kd = (fy.mLevel % 2 != 0) ? (5+j_kid) : (7-j_kid);
                        newId = (ki+kd) % mv;
                    } break;
                    // Start kids add j, or 5+j for scheme 13, where mId=1 and j=0 give 6%3=0. The
                    // break after the inner switch leaves the state switch, so nothing falls
                    // through to FCC.
                    case STATE_FCCS: {
                        switch (mColorCycleScheme.mCcs) {
                            case 4:
                            case 12: {
                                int ki = fy.mId;
                                int kd = j_kid;
                                newId = (ki+kd) % mv;
                            } break;
                            case 13: {
                                int ki = fy.mId;
                                int kd = (5 + j_kid);
                                newId = (ki+kd) % 3;
                            }break;
                        } break;
                    }
                    case STATE_FCC: {
                        switch (mColorCycleScheme.mCcs) {
                            case 4:
                            case 12: {
                                int ki = fy.mId;
                                int kd = (fy.mLevel % 2 != 0) ? (5+j_kid) : (7-j_kid);
                                newId = (ki+kd) % mv;
                            } break;
                            case 13: {
                                int ki = fy.mId;
                                // For scheme 13 chain kids add 7-j; for example mId=0 and j=2 give
                                // 5%3=2.
                                int kd = (7-j_kid);
                                newId = (ki+kd) % 3;
                            }break;
                        } break;
                    }
                } // switch fc
                // Since mv is at most 6 and the sums here are not negative, the value already lies
                // below GetNom's 6.
                newId %= GetNom();
            } break;

            default:
                newId = super.GetCcs(fy, ix, j_kid);

        } // switch

        return newId;
    }


    @Override
    public int GetNof() {
        // 4 frame sides for 511, and 8 for the two-prototile minors.
        return mMinor==511?nf0:nf0+nf1;
    }

    @Override
    public int GetNoc() {

        // Each frame has one corner per side, so the counts of corners and sides both equal
        // GetNof.
        return GetNof();
    }

    @Override
    public int GetNos() {
        return GetNof();
    }

    @Override
    public int GetNop() { // number of pivot points
        // Must match the pivot lists filled in Construct.
        return mMinor==513?2:1;

    }

    @Override
    public int GetNom() { // number of orientations (for colors)
        // Six orientations, the 60-degree steps used for the roots and the kids.
        return 6;

    }

    @Override
    public int GetNofOrientations() {
        return 6;
    }


}
