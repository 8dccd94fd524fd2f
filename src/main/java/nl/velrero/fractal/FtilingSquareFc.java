/*
 * Builds a substitution fractal on a right isosceles triangle tile that has an extra corner at the
 * midpoint of its hypotenuse, using one prototile for minor 481 and two prototiles with equal
 * coordinates for the other minors. It then walks the fractal breadth first into per-level records
 * for drawing. Construct fills corners, prototiles, ten-kid sets, side substitutions, frames and
 * points and then calls Prepare. MakeList reads the maCorners and maKidSets that Construct built,
 * so Construct must run first. MakeList expands four rotated start tiles through a table-driven
 * state machine, runs a second fractal-closure pass from level-1 entries it kept, and shifts the
 * record levels down by two. GetCcsInit and GetCcs give colour ids to start tiles and kids, and
 * the count getters size the arrays Construct allocates.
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
 * The minor number passed to the constructor selects the variant: 481 uses a single prototile, and
 * 482 to 486 use two prototiles and differ at least in their side substitutions.
 */
public class FtilingSquareFc extends Fractal
{
    /**
     * Number of corners, sides and frame slots per prototile. GetNof adds nf1 only when there is a
     * second prototile, and Construct offsets the second prototile's corners and sides by nf0.
     */
    private int nf0 = 4;
    private int nf1 = 4;

    /**
     * Zero marks a kid that is not generated; MakeList tests STATE_NONE != trans[j], so no real state may
     * be 0.
     */
    private static final int STATE_NONE = 0;
    /**
     * The states must stay numbered 1000, 1001, ... without gaps and in the same order as the rows
     * of transes, because MakeList picks a row as transes[state - STATE_C]; a new state needs both a
     * constant and a row at the matching position.
     */
    private static final int STATE_C = 1000;
    /**
     * Only kid 0 of a start tile gets this state. The level-1 entries in STATE_0_0, at most one
     * per start tile, are therefore exactly the seeds MakeList keeps for the fractal closure.
     */
    private static final int STATE_0_0 = 1001;
    private static final int STATE_0_R = 1002;
    private static final int STATE_R_0 = 1003;
    private static final int STATE_0_L = 1004;
    private static final int STATE_L_0 = 1005;
    private static final int STATE_13 = 1006;
    private static final int STATE_24 = 1007;
    private static final int STATE_14 = 1008;
    /**
     * Entries in STATE_TICK and STATE_TICKFC go to the centre-only branch of MakeList, which
     * passes kid 4 on in STATE_TICK. Each such entry makes a chain of ever smaller centre tiles
     * until the size test fails.
     */
    private static final int STATE_TICK = 1009;
    /**
     * The R and L tick states count down. TICKRRR spawns kid 2 in TICKRR, which spawns kid 2 in
     * TICKR and then TICK. TICKLL spawns kid 1 in TICKL and then TICK. Each of these states also
     * passes kid 4 on in STATE_TICK.
     */
    private static final int STATE_TICKR = 1010;
    private static final int STATE_TICKL = 1011;
    private static final int STATE_TICKRR = 1012;
    private static final int STATE_TICKLL = 1013;
    private static final int STATE_TICKRRR = 1014;
    /**
     * Only the centre kid of a start tile gets this state, which places it at level 2. MakeList
     * leaves such entries out of the level-2 records but still expands their centre kid.
     */
    private static final int STATE_TICKFC = 1015;
    // States of the fractal closure
    private static final int STATE_FCC = 1016;
    /**
     * STATE_FCR and STATE_FCL come only from a closure seed in STATE_FCC, as its kids 1 and 2.
     * Their geometry is taken from closure kids 7 and 6, because MakeList adds five to the kid
     * index for that state.
     */
    private static final int STATE_FCR = 1017;
    private static final int STATE_FCL = 1018;
    private static final int STATE_FCR1 = 1019;
    /**
     * FCR spawns kid 2 in FCR2 and FCR2 spawns kid 3 in FCR; FCL and FCL2 likewise feed each other
     * through kids 1 and 0. These branches end only when the size test or the iteration cap stops
     * them.
     */
    private static final int STATE_FCR2 = 1020;
    private static final int STATE_FCL1 = 1021;
    private static final int STATE_FCL2 = 1022;
    private static final int STATE_FCR21 = 1023;
    private static final int STATE_FCR22 = 1024;
    private static final int STATE_FCR222 = 1025;
    private static final int STATE_FCR11 = 1026;
    private static final int STATE_FCR111 = 1027;
    private static final int STATE_FCL11 = 1028;
    private static final int STATE_FCL21 = 1029;
    private static final int STATE_FCL22 = 1030;

    /**
     * The first base argument is 1 for minor 481 and 2 otherwise, matching the one or two
     * prototiles, kid sets and frames that Construct fills. mMinor is assigned only after super
     * returns.
     */
    public FtilingSquareFc(int nIters, double aCenterX, double aCenterY, int minor)
    {
        super(minor == 481 ? 1 : 2, nIters, aCenterX, aCenterY);
        mMinor = minor;
    }
    
    // <editor-fold defaultstate="collapsed" desc=" Construct() ">
    @Override
    public void Construct()
    {
        // mScale also enters the size test in MakeList, where a kid's screen size is mScale times
        // its matrix radius times the zoom.
        mScale = 100.0;
        int noc = GetNoc();
        maCorners = new Point2D[noc];
        // These four corners form a right isosceles triangle with its right angle at the origin.
        // Corners 1 and 3 end the hypotenuse at y = -mScale, and corner 2 is its midpoint, for
        // example (0, -100) between (-100, -100) and (100, -100).
        maCorners[0] = new Point2D(0.0, 0.0);
        maCorners[1] = new Point2D(-mScale, -mScale);
        maCorners[2] = new Point2D(0.0, -mScale);
        maCorners[3] = new Point2D(mScale, -mScale);
        if (mMinor != 481)
        {
            // The second prototile repeats the same coordinates in corners 4 to 7. Only the side
            // substitutions and the prototile indices given to kids tell the two prototiles apart.
            maCorners[4] = new Point2D(0.0, 0.0);
            maCorners[5] = new Point2D(-mScale, -mScale);
            maCorners[6] = new Point2D(0.0, -mScale);
            maCorners[7] = new Point2D(mScale, -mScale);
        }

        // Prototiles
        int nfp = 0;
        // p is reassigned when the second prototile is built below, so afterwards it refers to the
        // last prototile built.
        Prototile p = maPrototiles[0] = new Prototile(0, 4, nf0);
        for (int c = 0; c < nf0; c++) maPrototiles[0].maCorners[c] = maCorners[c];

        if (mMinor != 481)
        {
            // nfp now equals nf0, so the second prototile copies maCorners[4] to maCorners[7].
            nfp += nf0;
            p = maPrototiles[1] = new Prototile(0, 4, nf1);
            for (int c = 0; c < nf1; c++) maPrototiles[1].maCorners[c] = maCorners[nfp + c];
        }

        // KidSets: four diagonal kids, a centre kid, then the same five for the fractal closure
        maKidSets[0] = new KidSet(10);
        KidSet k = maKidSets[0];

        MyAffine affine0, affine1, affine2, affine3, affine4;
        MyAffine affineFc0, affineFc1, affineFc2, affineFc3, affineFc4;

        // Each diagonal kid scales by sqrt(0.5), about 0.707, and the centre kid by its square,
        // 0.5. MakeList places the centre kid two levels deeper to match.
        double dReplication = Math.sqrt(0.5);

        // Kids 0 and 1 are built on corner 1 and kids 2 and 3 on corner 3, each pair turned by -45
        // and +45 degrees. A kid's index is the j that MakeList uses to pick an entry from a
        // transes row.
        affine0 = new MyAffine(dReplication, Math.toRadians(-45.0), maPrototiles[0].maCorners[1]);
        affine1 = new MyAffine(dReplication, Math.toRadians(45.0), maPrototiles[0].maCorners[1]);
        affine2 = new MyAffine(dReplication, Math.toRadians(-45.0), maPrototiles[0].maCorners[3]);
        affine3 = new MyAffine(dReplication, Math.toRadians(45.0), maPrototiles[0].maCorners[3]);
        k.maKids[0] = new Kid(0, 0, affine0);
        k.maKids[1] = new Kid(0, 1, affine1);
        k.maKids[2] = new Kid(0, 2, affine2);
        k.maKids[3] = new Kid(0, 3, affine3);
        affine4 = new MyAffine(dReplication * dReplication, 0.0, maPrototiles[0].maCorners[2]);
        k.maKids[4] = new Kid(0, 4, affine4);
        //Fractal closure kids
        affineFc0 = new MyAffine(dReplication, Math.toRadians(135.0), maPrototiles[0].maCorners[3]);
        affineFc1 = new MyAffine(dReplication, Math.toRadians(225.0), maPrototiles[0].maCorners[3]);
        affineFc2 = new MyAffine(dReplication, Math.toRadians(135.0), maPrototiles[0].maCorners[1]);
        affineFc3 = new MyAffine(dReplication, Math.toRadians(225.0), maPrototiles[0].maCorners[1]);
        affineFc4 = new MyAffine(dReplication * dReplication, Math.PI, maPrototiles[0].maCorners[2]);
        k.maKids[5] = new Kid(0, 5, affineFc0);
        k.maKids[6] = new Kid(0, 6, affineFc1);
        k.maKids[7] = new Kid(0, 7, affineFc2);
        k.maKids[8] = new Kid(0, 8, affineFc3);
        k.maKids[9] = new Kid(0, 9, affineFc4);
        
        if (mMinor != 481)
        {
            // The second prototile gets the same ten kids, built on its own copies of the corners.
            maKidSets[1] = new KidSet(10);
            k = maKidSets[1];

            affine0 = new MyAffine(dReplication, Math.toRadians(-45.0), maPrototiles[1].maCorners[1]);
            affine1 = new MyAffine(dReplication, Math.toRadians(45.0), maPrototiles[1].maCorners[1]);
            affine2 = new MyAffine(dReplication, Math.toRadians(-45.0), maPrototiles[1].maCorners[3]);
            affine3 = new MyAffine(dReplication, Math.toRadians(45.0), maPrototiles[1].maCorners[3]);
            k.maKids[0] = new Kid(0, 0, affine0);
            k.maKids[1] = new Kid(0, 1, affine1);
            k.maKids[2] = new Kid(0, 2, affine2);
            k.maKids[3] = new Kid(0, 3, affine3);
            affine4 = new MyAffine(dReplication * dReplication, 0.0, maPrototiles[1].maCorners[2]);
            k.maKids[4] = new Kid(0, 4, affine4);
            //Fractal closure kids
            affineFc0 = new MyAffine(dReplication, Math.toRadians(135.0), maPrototiles[1].maCorners[3]);
            affineFc1 = new MyAffine(dReplication, Math.toRadians(225.0), maPrototiles[1].maCorners[3]);
            affineFc2 = new MyAffine(dReplication, Math.toRadians(135.0), maPrototiles[1].maCorners[1]);
            affineFc3 = new MyAffine(dReplication, Math.toRadians(225.0), maPrototiles[1].maCorners[1]);
            affineFc4 = new MyAffine(dReplication * dReplication, Math.PI, maPrototiles[1].maCorners[2]);
            k.maKids[5] = new Kid(0, 5, affineFc0);
            k.maKids[6] = new Kid(0, 6, affineFc1);
            k.maKids[7] = new Kid(0, 7, affineFc2);
            k.maKids[8] = new Kid(0, 8, affineFc3);
            k.maKids[9] = new Kid(0, 9, affineFc4);
        }

        // One frame is created per prototile.
        mNoFrames = nofPrototiles;
        maFrames = new TsFrame[mNoFrames];
        // Side subst
        maSides = new TsSideSubst[noc];
        // sic walks the side slots. In each call the array index and the first argument read sic,
        // the second argument reads it and then post-increments it, and the third reads the new
        // value. So maSides[0] gets (0, 0, 1, ...), and the fourth side of each frame closes back
        // to nfp, for example (3, 3, 0, ...).
        nfp = 0;
        int sic = nfp;
        switch (mMinor)
        {
            // The fourth argument varies per minor and per side. The sixth argument is 0 for the
            // sides of the first frame and 1 for those of the second.
            case 481:
                maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 1, 0, 0);
                maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 0, 0);
                maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 0, 0);
                maSides[sic] = new TsSideSubst(sic, sic, nfp, 7, 0, 0, 0);
                break;
            case 482:
                maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 1, 0, 0);
                maSides[sic] = new TsSideSubst(sic, sic++, sic, 6, 0, 0, 0);
                maSides[sic] = new TsSideSubst(sic, sic++, sic, 5, 0, 0, 0);
                maSides[sic] = new TsSideSubst(sic, sic, nfp, 7, 0, 0, 0);
                // nfp moves on to the second prototile, so its sides fill slots 4 to 7 and the
                // last one closes back to slot 4.
                nfp += nf0;
                sic = nfp;
                maSides[sic] = new TsSideSubst(sic, sic++, sic, 6, 0, 1, 0);
                maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 1, 0);
                maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 1, 0);
                maSides[sic] = new TsSideSubst(sic, sic, nfp, 5, 0, 1, 0);
                break;
            case 483:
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
            case 484:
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
            case 485:
                maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 1, 0, 0);
                maSides[sic] = new TsSideSubst(sic, sic++, sic, 6, 0, 0, 0);
                maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 0, 0);
                maSides[sic] = new TsSideSubst(sic, sic, nfp, 5, 0, 0, 0);
                nfp += nf0;
                sic = nfp;
                maSides[sic] = new TsSideSubst(sic, sic++, sic, 6, 0, 1, 0);
                maSides[sic] = new TsSideSubst(sic, sic++, sic, 6, 0, 1, 0);
                maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 1, 0);
                maSides[sic] = new TsSideSubst(sic, sic, nfp, 7, 0, 1, 0);
                break;
            case 486:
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
            default:
                break;
        }

        // Frame 0 takes sides 0 to nf0 - 1 and frame 1 takes the next nf1, matching the offsets
        // used when the sides were built.
        maFrames[0] = new TsFrame(nf0);
        for (int s = 0; s < nf0; s++) maFrames[0].maSides[s] = maSides[s];

        if (mMinor != 481)
        {
            maFrames[1] = new TsFrame(nf1);
            for (int s = 0; s < nf1; s++) maFrames[1].maSides[s] = maSides[nf0 + s];
        }

        // Points
        maPoints = new List[GetNop()];
        // Corners 0 and 1 of p are the origin and the hypotenuse end (-mScale, -mScale), whichever
        // prototile p refers to.
        maPoints[0] = new ArrayList<>();
        maPoints[0].add(new MyPointX(1, p.maCorners[0]));
        maPoints[0].add(new MyPointX(1, p.maCorners[1]));

        // Only minor 486 gets a second point list, holding corners 1 and 2 of the first prototile;
        // this matches GetNop returning 2 for that minor.
        if (mMinor == 486)
        {
            maPoints[1] = new ArrayList<>();
            maPoints[1].add(new MyPointX(1, maPrototiles[0].maCorners[1]));
            maPoints[1].add(new MyPointX(1, maPrototiles[0].maCorners[2]));
        }

        // Prepare runs last, after corners, kids, sides, frames and points have all been set.
        Prepare();
    }
    // </editor-fold>
    
    // Next state per kid (0..4) for each state; STATE_NONE means the kid is not generated
    private static final int TRANS_C[] = { STATE_0_0, STATE_TICKLL, STATE_TICKRRR, STATE_NONE, STATE_TICKFC };
    /**
     * In each row, position j stands for kid j of the KidSet (kid j + 5 for STATE_FCC), and the
     * value is the state that kid will carry. For example, TRANS_0_0 spawns kid 0 in STATE_0_R and
     * kid 3 in STATE_0_L, while its kids 1, 2 and 4 start tick chains.
     */
    private static final int TRANS_0_0[] = { STATE_0_R, STATE_TICKLL, STATE_TICKRRR, STATE_0_L, STATE_TICK };
    private static final int TRANS_0_R[] = { STATE_24, STATE_TICKLL, STATE_TICKRRR, STATE_R_0, STATE_TICK };
    private static final int TRANS_R_0[] = { STATE_0_R, STATE_TICKLL, STATE_TICKRRR, STATE_13, STATE_TICK };
    private static final int TRANS_0_L[] = { STATE_L_0, STATE_TICKLL, STATE_TICKRRR, STATE_13, STATE_TICK };
    private static final int TRANS_L_0[] = { STATE_24, STATE_TICKLL, STATE_TICKRRR, STATE_0_L, STATE_TICK };
    /**
     * TRANS_13 drops kid 3 and TRANS_24 drops kids 0 and 1, so those kid positions stay empty
     * wherever these states occur.
     */
    private static final int TRANS_13[] = { STATE_14, STATE_TICKLL, STATE_TICK, STATE_NONE, STATE_TICK };
    private static final int TRANS_24[] = { STATE_NONE, STATE_NONE, STATE_TICKR, STATE_14, STATE_TICK };
    private static final int TRANS_14[] = { STATE_24, STATE_TICKLL, STATE_TICKRRR, STATE_13, STATE_TICK };
    /**
     * MakeList sends STATE_TICK and STATE_TICKFC to its centre-only branch and does not index
     * their rows. The rows must still stay in place so that later rows remain at state - STATE_C.
     */
    private static final int TRANS_TICK[] = { STATE_NONE, STATE_NONE, STATE_NONE, STATE_NONE, STATE_TICK };
    private static final int TRANS_TICKR[] = { STATE_NONE, STATE_NONE, STATE_TICK, STATE_NONE, STATE_TICK };
    private static final int TRANS_TICKL[] = { STATE_NONE, STATE_TICK, STATE_NONE, STATE_NONE, STATE_TICK };
    private static final int TRANS_TICKRR[] = { STATE_NONE, STATE_NONE, STATE_TICKR, STATE_NONE, STATE_TICK };
    private static final int TRANS_TICKLL[] = { STATE_NONE, STATE_TICKL, STATE_NONE, STATE_NONE, STATE_TICK };
    private static final int TRANS_TICKRRR[] = { STATE_NONE, STATE_NONE, STATE_TICKRR, STATE_NONE, STATE_TICK };
    private static final int TRANS_TICKFC[] = { STATE_NONE, STATE_NONE, STATE_NONE, STATE_NONE, STATE_TICK };
    /**
     * The closure seed spawns only kids 1 and 2. Its centre entry is STATE_NONE, so no centre kid
     * is added at the seed.
     */
    private static final int TRANS_FCC[] = { STATE_NONE, STATE_FCL, STATE_FCR, STATE_NONE, STATE_NONE };
    private static final int TRANS_FCR[] = { STATE_NONE, STATE_TICK, STATE_FCR2, STATE_FCR1, STATE_TICK };
    private static final int TRANS_FCL[] = { STATE_FCL1, STATE_FCL2, STATE_NONE, STATE_NONE, STATE_TICK };
    private static final int TRANS_FCR1[] = { STATE_NONE, STATE_FCR11, STATE_TICK, STATE_NONE, STATE_TICK };
    private static final int TRANS_FCR2[] = { STATE_NONE, STATE_NONE, STATE_FCR22, STATE_FCR, STATE_TICK };
    private static final int TRANS_FCL1[] = { STATE_NONE, STATE_NONE, STATE_FCL11, STATE_NONE, STATE_TICK };
    private static final int TRANS_FCL2[] = { STATE_FCL, STATE_FCL22, STATE_NONE, STATE_NONE, STATE_TICK };
    private static final int TRANS_FCR21[] = { STATE_NONE, STATE_NONE, STATE_NONE, STATE_NONE, STATE_TICK };
    private static final int TRANS_FCR22[] = { STATE_NONE, STATE_NONE, STATE_TICK, STATE_NONE, STATE_TICK };
    private static final int TRANS_FCR222[] = { STATE_NONE, STATE_NONE, STATE_NONE, STATE_NONE, STATE_TICK };
    private static final int TRANS_FCR11[] = { STATE_NONE, STATE_FCR111, STATE_NONE, STATE_NONE, STATE_TICK };
    private static final int TRANS_FCR111[] = { STATE_NONE, STATE_TICK, STATE_NONE, STATE_NONE, STATE_TICK };
    private static final int TRANS_FCL11[] = { STATE_NONE, STATE_NONE, STATE_TICK, STATE_NONE, STATE_TICK };
    private static final int TRANS_FCL21[] = { STATE_NONE, STATE_NONE, STATE_NONE, STATE_NONE, STATE_TICK };
    private static final int TRANS_FCL22[] = { STATE_NONE, STATE_NONE, STATE_NONE, STATE_NONE, STATE_TICK };
    // Indexed by state - STATE_C
    private static final int transes[][] =
    { TRANS_C, TRANS_0_0, TRANS_0_R, TRANS_R_0, TRANS_0_L, TRANS_L_0, TRANS_13, TRANS_24, TRANS_14,
        TRANS_TICK, TRANS_TICKR, TRANS_TICKL, TRANS_TICKRR, TRANS_TICKLL, TRANS_TICKRRR, TRANS_TICKFC,
        TRANS_FCC, TRANS_FCR, TRANS_FCL, TRANS_FCR1, TRANS_FCR2, TRANS_FCL1, TRANS_FCL2, TRANS_FCR21, TRANS_FCR22, TRANS_FCR222, TRANS_FCR11, TRANS_FCR111, TRANS_FCL11, TRANS_FCL21, TRANS_FCL22 };

    // <editor-fold defaultstate="collapsed" desc=" MakeList(...) ">
    @Override
    public void MakeList(double curZoom, int width, int height, double threshold)
    {
        Init();

        // fix1 and fix2 are the prototile indices for the even and odd start tiles. Only minor 485
        // puts the odd start tiles, and the odd closure seeds, on the second prototile.
        int fix1 = 0;
        int fix2 = 0;
        switch (mMinor)
        {
            case 485:
                fix2 = 1;
                break;
            default:
                break;
        }

        // This list collects the level-1 STATE_0_0 entries during the first pass, and the closure
        // pass empties it again.
        maFractalEntrysDouble = new ArrayList();

        // newIds holds one colour id per start tile. It is indexed by the rotation ir here and by
        // the seed number df in the closure pass.
        int newIds[] = GetCcsInit();
        // With mScale 100, pt_d1 = (200, 0), pt_d2 = (0, 100), pt_d3 = (200, 100) and pt_r0 =
        // (400, 200), which is the point passed to every start tile's affine.
        Point2D pt_d1 = maCorners[3].subtract(maCorners[1]);
        Point2D pt_d2 = maCorners[0].subtract(maCorners[2]);
        Point2D pt_d3 = pt_d1.add(pt_d2);
        Point2D pt_r0 = maCorners[0].add(pt_d3).add(pt_d3);
        double scale = 2.0;
        // Four start tiles, rotated a quarter turn each
        MyAffine affine0;
        int ffix;
        // Start tile ir is turned by ir quarter turns (0, 90, 180 and 270 degrees) at twice the
        // prototile scale. It gets pa_rix -1, -2, -3 or -4, negative values that no record index
        // can take.
        for (int ir = 0; ir < 4; ir++)
        {
            affine0 = new MyAffine(scale, ir * Math.PI / 2.0, pt_r0);
            affine0.Construct();
            ffix = ir % 2 == 0 ? fix1 : fix2;
            FractalEntry fe1 = new FractalEntry(0, ffix, newIds[ir], affine0.mMatrix);
            fe1.mfLeft = STATE_C;
            fe1.pa_rix = -1 - ir;
            maFractalEntrys.add(fe1);
        }

        // The walk is breadth first: entries are taken from the front and kids appended at the
        // back. It is capped at 300000 dequeues, so the loop ends even for a dense view.
        for (int i = 0; i < 300000 && maFractalEntrys.size() != 0; i++)
        {
            FractalEntry fa = maFractalEntrys.remove(0);
            // my_rix is the index this entry's record will get at its level, read before the add.
            // The kids store it as pa_rix to point back to their parent.
            int my_rix = maaFractalRecords[fa.mLevel].size();
            
            FractalRecord fr;

            // Levels 0 and 1 are expanded but not recorded, because the final shift drops them. At
            // level 2 the centre kids of the start tiles (STATE_TICKFC) are left out as well.
            switch (fa.mLevel)
            {
                case 0:
                    break;
                case 1:
                    // Kept for the fractal closure pass
                    if (fa.mfLeft == STATE_0_0) maFractalEntrysDouble.add(fa);
                    break;
                case 2:
                    if (fa.mfLeft != STATE_TICKFC)
                    {
                        fr = new FractalRecord(fa.mIx, fa.mId, fa.mMatrix);
                        fr.my_rix = my_rix;
                        fr.pa_rix = fa.pa_rix;
                        maaFractalRecords[fa.mLevel].add(fr);
                    }
                    break;
                default:
                    fr = new FractalRecord(fa.mIx, fa.mId, fa.mMatrix);
                    fr.my_rix = my_rix;
                    fr.pa_rix = fa.pa_rix;
                    maaFractalRecords[fa.mLevel].add(fr);
                    break;
            }

            // The state picks the branch: table states spawn up to five kids, the tick states
            // spawn only the centre kid, and any other state spawns nothing.
            switch (fa.mfLeft)
            {
                case -1:
                case 0:
                case 1:
                case 6:
                case STATE_C:
                case STATE_0_0:
                case STATE_0_R:
                case STATE_R_0:
                case STATE_0_L:
                case STATE_L_0:
                case STATE_13:
                case STATE_24:
                case STATE_14:
                case STATE_TICKR:
                case STATE_TICKL:
                case STATE_TICKRR:
                case STATE_TICKLL:
                case STATE_TICKRRR:
                {
                    // The parent's prototile index picks the kid set, and its state picks the row
                    // of transes.
                    KidSet ks = maKidSets[fa.mIx];
                    int trans[] = transes[fa.mfLeft - STATE_C];

                    int j = 0;
                    Kid kid = ks.maKids[j];
                    MyMatrix mm = kid.mAffine.mMatrix.preMul(fa.mMatrix);
                    // By default the four diagonal kids switch to the other prototile (1 - mIx)
                    // and the centre kid keeps the parent's. Minor 481 keeps all kids on prototile
                    // 0. Minor 485 puts kids 0 and 3 on prototile 1 and kids 1, 2 and 4 on
                    // prototile 0. In this pass GetCcs always receives kid_ix, the switched index.
                    int kid_ix = 1 - fa.mIx;
                    int kid_ix14 = 1 - fa.mIx;
                    int kid_ix23 = 1 - fa.mIx;
                    int kid_ix5 = fa.mIx;
                    switch (mMinor)
                    {
                        case 481:
                            kid_ix14 = 0;
                            kid_ix23 = 0;
                            kid_ix5 = 0;
                            break;
                        case 485:
                            kid_ix14 = 1;
                            kid_ix23 = 0;
                            kid_ix5 = 0;
                            break;
                        default:
                            break;
                    }

                    // A kid is spawned only when its row entry is not STATE_NONE and its screen
                    // size passes the threshold. For example, with mScale 100, zoom 1 and
                    // threshold 2, the composed matrix needs a radius above 0.02.
                    double ds = mScale * mm.GetRadius() * curZoom;
                    if (STATE_NONE != trans[j] && ds > threshold)
                    {
                        int kidid = GetCcs(fa, kid_ix, j);

                        FractalEntry fek = new FractalEntry(fa.mLevel + 0 + 1, kid_ix14, kidid, mm, fa.mId);
                        fek.mfLeft = trans[j];
                        fek.pa_rix = my_rix;

                        maFractalEntrys.add(fek);
                    }

                    j = 1;
                    kid = ks.maKids[j];
                    mm = kid.mAffine.mMatrix.preMul(fa.mMatrix);
                    ds = mScale * mm.GetRadius() * curZoom;
                    if (STATE_NONE != trans[j] && ds > threshold)
                    {
                        int kidid = GetCcs(fa, kid_ix, j);

                        FractalEntry fek = new FractalEntry(fa.mLevel + 0 + 1, kid_ix23, kidid, mm, fa.mId);
                        fek.mfLeft = trans[j];
                        // Kid 1 is flagged as lying on the right border and kid 2 on both borders.
                        // Kids 0, 3 and 4 get no border flags, and the closure pass sets none at
                        // all.
                        fek.mbRightBorder = true;
                        fek.pa_rix = my_rix;

                        maFractalEntrys.add(fek);

                    }

                    j = 2;
                    kid = ks.maKids[j];
                    mm = kid.mAffine.mMatrix.preMul(fa.mMatrix);
                    ds = mScale * mm.GetRadius() * curZoom;
                    if (STATE_NONE != trans[j] && ds > threshold)
                    {
                        int kidid = GetCcs(fa, kid_ix, j);

                        FractalEntry fek = new FractalEntry(fa.mLevel + 0 + 1, kid_ix23, kidid, mm, fa.mId);
                        fek.mfLeft = trans[j];
                        fek.mbRightBorder = true;
                        fek.mbLeftBorder = true;
                        fek.pa_rix = my_rix;

                        maFractalEntrys.add(fek);
                    }

                    j = 3;
                    kid = ks.maKids[j];
                    mm = kid.mAffine.mMatrix.preMul(fa.mMatrix);
                    ds = mScale * mm.GetRadius() * curZoom;
                    if (STATE_NONE != trans[j] && ds > threshold)
                    {
                        int kidid = GetCcs(fa, kid_ix, j);

                        FractalEntry fek = new FractalEntry(fa.mLevel + 0 + 1, kid_ix14, kidid, mm, fa.mId);
                        fek.mfLeft = trans[j];
                        fek.pa_rix = my_rix;

                        maFractalEntrys.add(fek);
                    }
                    // Centre kid is half the size, so it skips a level
                    j = 4;
                    kid = ks.maKids[j];
                    mm = kid.mAffine.mMatrix.preMul(fa.mMatrix);
                    ds = mScale * mm.GetRadius() * curZoom;
                    if (STATE_NONE != trans[j] && ds > threshold)
                    {
                        int kidid = GetCcs(fa, kid_ix, j);

                        FractalEntry fek = new FractalEntry(fa.mLevel + 1 + 1, kid_ix5, kidid, mm, fa.mId);
                        fek.mfLeft = trans[j];
                        fek.pa_rix = my_rix;

                        maFractalEntrys.add(fek);
                    }
                    break;
                }
                case STATE_TICK:
                case STATE_TICKFC:
                {
                    // Only the centre kid is passed on
                    KidSet ks = maKidSets[fa.mIx];

                    // The centre kid keeps the parent's prototile and goes two levels deeper in
                    // STATE_TICK. No row entry is tested here, because these states always pass
                    // kid 4 on.
                    int j = 4;
                    Kid kid = ks.maKids[j];
                    MyMatrix mm = kid.mAffine.mMatrix.preMul(fa.mMatrix);
                    int kid_ix = fa.mIx;
                    double ds = mScale * mm.GetRadius() * curZoom;

                    if (ds > threshold)
                    {
                        int kidid = GetCcs(fa, kid_ix, j);

                        FractalEntry fek = new FractalEntry(fa.mLevel + 2, kid_ix, kidid, mm, fa.mId);
                        fek.mfLeft = STATE_TICK;
                        fek.pa_rix = my_rix;

                        maFractalEntrys.add(fek);
                    }
                    break;
                }
                default:
                    break;
            }
        } // i

        // Fractal closure
        threshold /= 6.0;
        // The threshold has just been divided by six, so closure tiles are followed down to a
        // sixth of the first pass's size limit; for example, 2 becomes about 0.33. ndf is read
        // once because each step removes an entry.
        int ndf = maFractalEntrysDouble.size();
        for (int df = 0; df < ndf; df++)
        {
            // There are at most four entries here, one per start tile whose kid 0 passed the size
            // test, so newIds[df] stays in range.
            FractalEntry fad = maFractalEntrysDouble.remove(0);
            ffix = df % 2 == 0 ? fix1 : fix2;

            // Each seed reuses the saved entry's matrix at level 1 but restarts in STATE_FCC. Its
            // prototile is chosen by the parity of df, and it gets a negative pa_rix like the
            // start tiles.
            FractalEntry fcfe = new FractalEntry(1, ffix, newIds[df], fad.mMatrix);
            fcfe.mfLeft = STATE_FCC;
            fcfe.pa_rix = -1 - df;

            maFractalEntrys.add(fcfe);
            // Each seed is walked to completion, with its own cap of 300000 dequeues, before the
            // next seed is added.
            for (int i = 0; i < 300000 && maFractalEntrys.size() != 0; i++)
            {
                FractalEntry fa = maFractalEntrys.remove(0);
                int my_rix = maaFractalRecords[fa.mLevel].size();
                switch (fa.mLevel)
                {
                    case 1:
                        // Level 1 is not recorded in this pass
                        break;
                    default:
                    {
                        // Unlike the first pass, this pass records level 2 for every state.
                        FractalRecord fr = new FractalRecord(fa.mIx, fa.mId, fa.mMatrix);
                        fr.my_rix = my_rix;
                        fr.pa_rix = fa.pa_rix;
                        maaFractalRecords[fa.mLevel].add(fr);
                    }
                    break;
                }

                switch (fa.mfLeft)
                {
                    // In this pass only seeds and their descendants reach the queue, and they
                    // carry only the states listed below.
                    default:
                        break;
                    case STATE_TICK:
                    case STATE_TICKFC:
                    {
                        KidSet ks = maKidSets[fa.mIx];
                        int j = 4;
                        Kid kid = ks.maKids[j];
                        MyMatrix mm = kid.mAffine.mMatrix.preMul(fa.mMatrix);
                        int kid_ix = fa.mIx;
                        double ds = mScale * mm.GetRadius() * curZoom;

                        if (ds > threshold)
                        {
                            int kidid = GetCcs(fa, kid_ix, j);

                            FractalEntry fek = new FractalEntry(fa.mLevel + 2, kid_ix, kidid, mm, fa.mId);
                            fek.mfLeft = STATE_TICK;
                            fek.pa_rix = my_rix;

                            maFractalEntrys.add(fek);
                        }
                        break;
                    }
                    case STATE_TICKR:
                    case STATE_TICKL:
                    case STATE_TICKRR:
                    case STATE_TICKLL:
                    case STATE_TICKRRR:
                    case STATE_FCC:
                    case STATE_FCR:
                    case STATE_FCL:
                    case STATE_FCR1:
                    case STATE_FCR2:
                    case STATE_FCL1:
                    case STATE_FCL2:
                    case STATE_FCR21:
                    case STATE_FCR22:
                    case STATE_FCR222:
                    case STATE_FCR11:
                    case STATE_FCR111:
                    case STATE_FCL11:
                    case STATE_FCL21:
                    case STATE_FCL22:
                    {
                        KidSet ks = maKidSets[fa.mIx];
                        int trans[] = transes[fa.mfLeft - STATE_C];

                        // The defaults match the first pass, with these exceptions. Minors 482 and
                        // 486 keep the seed's own prototile for all of the seed's kids. Minor 485
                        // puts kids 0 and 3 on prototile 1, kids 1 and 2 on prototile 1 at the
                        // seed and on prototile 0 afterwards, and the centre kid on prototile 0.
                        int kid_ix14 = 1 - fa.mIx;
                        int kid_ix23 = 1 - fa.mIx;
                        int kid_ix5 = fa.mIx;
                        switch (mMinor)
                        {
                            case 481:
                                kid_ix23 = 0;
                                kid_ix14 = 0;
                                break;
                            case 482:
                            case 486:
                                if (fa.mfLeft == STATE_FCC)
                                {
                                    kid_ix14 = kid_ix23 = fa.mIx;
                                }
                                break;
                            case 485:
                                kid_ix14 = 1;
                                kid_ix23 = fa.mfLeft == STATE_FCC ? 1 : 0;
                                kid_ix5 = 0;
                                break;
                            default:
                                break;
                        }

                        // kid_ixs maps kid position j to its prototile index, so the loop can
                        // treat all five kids alike. Unlike the first pass, GetCcs receives this
                        // per-kid index.
                        int kid_ixs[] = new int[5];
                        kid_ixs[3] = kid_ixs[0] = kid_ix14;
                        kid_ixs[2] = kid_ixs[1] = kid_ix23;
                        kid_ixs[4] = kid_ix5;

                        // The closure start uses the fractal closure kids 5..9
                        int jfc = fa.mfLeft == STATE_FCC ? 5 : 0;
                        // The row entry and the kid number passed to GetCcs stay j in 0..4 even
                        // when the geometry comes from kid j + 5.
                        int j = 0;
                        for (j = 0; j < 5; j++)
                        {
                            Kid kid = ks.maKids[j + jfc];
                            MyMatrix mm = kid.mAffine.mMatrix.preMul(fa.mMatrix);
                            double ds = mScale * mm.GetRadius() * curZoom;
                            if (STATE_NONE != trans[j] && ds > threshold)
                            {
                                int kidid = GetCcs(fa, kid_ixs[j], j);

                                // Centre kid skips a level
                                int xl = j == 4 ? 1 : 0;
                                FractalEntry fek = new FractalEntry(fa.mLevel + 1 + xl, kid_ixs[j], kidid, mm, fa.mId);
                                fek.mfLeft = trans[j];
                                fek.pa_rix = my_rix;

                                maFractalEntrys.add(fek);
                            }
                        }
                        break;
                    }
                }
            }
        }

        // Drop the two start levels
        int nl1 = maaFractalRecords.length;

        // Every level moves down by two, so the first recorded level, 2, becomes level 0. For
        // example, with five levels, levels 2, 3 and 4 move to 0, 1 and 2, and slots 3 and 4
        // become null. The array needs at least two levels.
        for (int l = 2; l < nl1; l++)
        {
            maaFractalRecords[l - 2] = maaFractalRecords[l];
        }
        maaFractalRecords[nl1 - 2] = null;
        maaFractalRecords[nl1 - 1] = null;

    }
    // </editor-fold>

    @Override
    public int[] GetCcsInit()
    {
        // The default ids are 0 to 3 by rotation. Schemes 1 and 2 give all four start tiles id 0,
        // scheme 4 runs them backwards as 0, 3, 2, 1, and schemes 12 to 14 alternate 0, 1, 0, 1.
        int newId0 = 0;
        int newId1 = 1;
        int newId2 = 2;
        int newId3 = 3;
        switch (mColorCycleScheme.mCcs)
        {
            case 1:
            case 2:
                newId1 = 0;
                newId2 = 0;
                newId3 = 0;
                break;
            case 4:
                newId1 = 3;
                newId2 = 2;
                newId3 = 1;
                break;
            case 12:
            case 13:
            case 14:
                newId1 = 1;
                newId2 = 0;
                newId3 = 1;
                break;
        }
        return new int[]
        {
            newId0, newId1, newId2, newId3
        };
    }

    // <editor-fold defaultstate="collapsed" desc=" GetCcs(... j_kid) ">
    @Override
    public int GetCcs(FractalEntry fy, int ix, int j_kid)
    {
        // Scheme 4 counts modulo GetNom, which is 4: a kid gets its parent's id plus its kid
        // number plus one, without the one when the parent is a closure seed. For example, parent
        // 3 and kid 2 give (3 + 1 + 2) % 4 = 2. Scheme 12 gives kids 1 and 2 the id 1 - mId and
        // keeps the parent's id for the others. All other schemes, 13 and 14 included, go to the
        // base class.
        int newId = 0;
        switch (mColorCycleScheme.mCcs)
        {
            case 4:

                int nom = GetNom();
                switch (fy.mfLeft)
                {
                    case STATE_FCC:
                        newId = fy.mId + j_kid;
                        break;
                    default:
                        newId = fy.mId + 1 + j_kid;
                        break;
                }
                newId %= nom;
                break;
            case 12:
                switch (j_kid)
                {
                    case 1:
                    case 2:
                        newId = 1 - fy.mId;
                        break;
                    case 0:
                    case 3:
                    case 4:
                    default:
                        newId = fy.mId;
                        break;
                }
                break;
            default:
                newId = super.GetCcs(fy, ix, j_kid);
                break;
        }
        return newId;
    }
    // </editor-fold>
    
    @Override
    public int GetNof()
    {
        // The count is eight with two prototiles and four with one. GetNoc and GetNos return the
        // same count, so maCorners, maSides and the frames line up.
        return mMinor == 481 ? nf0 : nf0 + nf1;
    }

    @Override
    public int GetNoc()
    {
        return GetNof();
    }

    @Override
    public int GetNos()
    {
        return GetNof();
    }

    @Override
    public int GetNop()
    {
        // Minor 486 has two point lists, both filled by Construct; every other minor has one.
        return mMinor == 486 ? 2 : 1;
    }

    @Override
    public int GetNom()
    {
        // This value is the modulus of colour scheme 4 in GetCcs.
        return 4;
    }

    @Override
    public int GetNofOrientations()
    {
        return 8;
    }
}
