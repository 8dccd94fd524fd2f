/*
 * Builds a sevenfold triangle substitution from six triangular prototiles in three mirror pairs.
 * Each prototile is split into kids that are scaled by 1 / (1 + 2·cos(π/7)) and turned by
 * multiples of π/7. Construct fills one shared corner array first, and the prototiles, kid
 * placements, frame sides and point lists all read from it; it ends by calling Prepare.
 * InitConfiguration, chosen by the substitution type given to the constructor, seeds the record
 * list with either one tile at an identity matrix or 14 records turned in steps of π/7. Its
 * half-frame cases read maCorners, so Construct has to run before them.
 */
package nl.velrero.subst;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Point2D;

import nl.velrero.gen.MyMatrix;
import nl.velrero.tesselmaven.MyPointX;
import nl.velrero.tesselmaven.MyUtil;
import nl.velrero.tesselmaven.TsFrame;

public class Subst_DanzerOriginal extends Subst {
    /**
     * Corner count of prototile 0. All six counts are 3, so every prototile is a triangle. The
     * counts also fix where each tile's corners and sides start in the flat arrays built by
     * Construct, and GetNof, GetNoc and GetNos each add them up to 18.
     */
    private int nf0 = 3;//TILE 0
    private int nf1 = 3;//TILE 1
    private int nf2 = 3;//TILE 2
    private int nf3 = 3;//TILE 3
    private int nf4 = 3;//TILE 4
    private int nf5 = 3;//TILE 5
    /**
     * The 6 passed up equals the number of prototiles, kid sets and frames that Construct fills
     * in.
     */
    public Subst_DanzerOriginal(int nIters, double aCenterX, double aCenterY, int substType) {
        super(6, nIters, aCenterX, aCenterY);
        mSubstType = substType;
    }
    /**
     * Seeds the start records from mSubstType. Type 1 gives 14 records of tile 2, type 2 gives 14
     * records alternating tiles 2 and 3, and any other type gives a single record.
     */
    @Override
    public void InitConfiguration(List<SubstRecord> laRecords) {
        switch (mSubstType) {
            case 1:         //HALF-FRAME C1
                InitConfiguration_C1(laRecords);
                break;
            case 2:         //HALF-FRAME C2
                InitConfiguration_C2(laRecords);
                break;
            default:        //FULL FRAME
            {
                // Its first argument is mSubstType - 2, so type 3 yields 1 and type 7 yields 5,
                // with orientation 0 and an identity matrix.
                SubstRecord sr = new SubstRecord(mSubstType - 2, 0, new MyMatrix());
                laRecords.add(sr);
            }
            break;
        }
    }
    public void InitConfiguration_C1(List<SubstRecord> laRecords) {
        SubstRecord newSr = null;
        // Corner 6 is the origin and corner 8 is (dSide, 0), so ref is (dSide, 0). This needs
        // maCorners already built by Construct.
        Point2D ref = new Point2D(maCorners[8].getX() - maCorners[6].getX(), maCorners[8].getY() - maCorners[6].getY());
        for (int i = 0; i < 14; i++) {
            // Steps of 2π/14 = π/7 give i = 0..13, matching the 14 orientations that
            // GetNofOrientations reports.
            double angle = i * 2.0 * Math.PI / 14.0;
            MyMatrix mr = MyMatrix.Rotate(angle);
            Point2D cp = mr.postMul(ref);
            // Turning by π + angle maps ref onto -cp, so the tile's direction from corner 6 to
            // corner 8 points opposite cp.
            MyMatrix mr2 = MyMatrix.Rotate(Math.PI + angle);
            mr2.AddTranslate(cp);
            // The second argument is the step index 0..13, and every record uses tile 2.
            newSr = new SubstRecord(2, i, mr2);
            laRecords.add(newSr);
        }
    }
    public void InitConfiguration_C2(List<SubstRecord> laRecords) {
        SubstRecord newSr = null;
        Point2D ref = new Point2D(maCorners[8].getX() - maCorners[6].getX(), maCorners[8].getY() - maCorners[6].getY());
        // Seven steps of 2π/7, each adding two records, give 14 in all, with second arguments 2i
        // and 2i + 1 running 0..13.
        for (int i = 0; i < 7; i++) {
            double angle = i * 2.0 * Math.PI / 7.0;
            MyMatrix mr = MyMatrix.Rotate(angle);
            Point2D cp = mr.postMul(ref);
            MyMatrix mr2 = MyMatrix.Rotate(Math.PI + angle);
            mr2.AddTranslate(cp);
            newSr = new SubstRecord(2, 2 * i, mr2);
            laRecords.add(newSr);
            // Tiles 2 and 3 are mirror images that share the edge from (0,0) to (dSide, 0), so one
            // matrix places them on opposite sides of that edge.
            newSr = new SubstRecord(3, 2 * i + 1, mr2);
            laRecords.add(newSr);
        }
    }
    @Override
    public int GetNof() {
        // With all counts at 3 this returns 18.
        return nf0 + nf1 + nf2 + nf3 + nf4 + nf5;
    }
    @Override
    public int GetNoc() {
        return nf0 + nf1 + nf2 + nf3 + nf4 + nf5;
    }
    @Override
    public int GetNos() {
        return nf0 + nf1 + nf2 + nf3 + nf4 + nf5;
    }
    @Override
    public int GetNop() {
        // Number of reference point lists that Construct allocates in maPoints.
        return 3;
    }
    @Override
    public int GetNom() {
        return 12;
    }
    @Override
    public int GetNofOrientations() {
        // One orientation per π/7 step of a full turn.
        return 14;
    }
    @Override
    public void Construct() {
        // Every angle below is a multiple of π/7.
        double angle7 = Math.PI / 7.0;
        double sin7 = Math.sin(angle7);
        double cos7 = Math.cos(angle7);
        // 1 + 2·cos(π/7) ≈ 1 + 2·0.90097 ≈ 2.80194.
        double inflate = 1.0 + 2.0 * cos7;
        // 3π/7 (about 77.1°), i.e. 3·angle7.
        double angle3_7 = 3.0 * Math.PI / 7.0;
        double sin3_7 = Math.sin(angle3_7);
        double cos3_7 = Math.cos(angle3_7);
        // Base edge length; every corner and anchor point scales with mScale.
        double dSide = mScale * 1.0;
        double lSide = 0.0;
        double hSide = 0.0;
        {
            //          /\
            //         /  \
            //      h /    \
            //       /      \
            //      /      l \
            //      \________/
            //           a
            lSide = dSide * Math.sin(2.0 * angle7) / Math.sin(angle3_7);
            hSide = lSide / (inflate - 1.0);
            // These two lines set the lengths actually used. lSide = dSide·0.5 / cos(2π/7) ≈
            // 0.80194·dSide, which equals (inflate − 2)·dSide, so dSide + lSide = (inflate −
            // 1)·dSide.
            lSide = dSide * 0.5 / Math.cos(2.0 * angle7);
            // hSide = 2·dSide·cos(3π/7) ≈ 0.44504·dSide. So dSide : lSide : hSide = sin(3π/7) :
            // sin(2π/7) : sin(π/7).
            hSide = 2.0 * dSide * Math.cos(angle3_7);
        }
        int noc = GetNoc();
        int mic = 0;
        // Flat corner array, three entries per tile, so tile t owns indices 3t to 3t + 2.
        maCorners = new Point2D[noc];
        // Tile 0 has sides dSide and lSide meeting at the origin at angle π/7. By the sine ratios
        // that gives a third side hSide and angles π/7, 2π/7 and 4π/7.
        maCorners[mic++] = new Point2D(0.0, 0.0);
        maCorners[mic++] = new Point2D(dSide, 0.0);
        maCorners[mic++] = new Point2D(lSide * cos7, lSide * sin7);
        // Tile 1 is tile 0 mirrored in the x axis, with its corners listed in reverse turning
        // order.
        maCorners[mic++] = new Point2D(0.0, 0.0);
        maCorners[mic++] = new Point2D(lSide * cos7, -lSide * sin7);
        maCorners[mic++] = new Point2D(dSide, 0.0);
        // Tile 2 has sides hSide and dSide meeting at 3π/7. That makes an isosceles triangle with
        // sides dSide, dSide, hSide and apex angle π/7.
        maCorners[mic++] = new Point2D(0.0, 0.0);
        maCorners[mic++] = new Point2D(hSide * cos3_7, -hSide * sin3_7);
        maCorners[mic++] = new Point2D(dSide, 0.0);
        // Tile 3 is tile 2 mirrored in the x axis.
        maCorners[mic++] = new Point2D(0.0, 0.0);
        maCorners[mic++] = new Point2D(dSide, 0.0);
        maCorners[mic++] = new Point2D(hSide * cos3_7, hSide * sin3_7);
        // Tile 4 has sides lSide and dSide at ±π/7, 2π/7 apart. The law of cosines gives a third
        // side of lSide, so the triangle is isosceles with sides lSide, lSide, dSide.
        maCorners[mic++] = new Point2D(0.0, 0.0);
        maCorners[mic++] = new Point2D(lSide * cos7, -lSide * sin7);
        maCorners[mic++] = new Point2D(dSide * cos7, dSide * sin7);
        // Tile 5 is tile 4 mirrored in the x axis.
        maCorners[mic++] = new Point2D(0.0, 0.0);
        maCorners[mic++] = new Point2D(dSide * cos7, -dSide * sin7);
        maCorners[mic++] = new Point2D(lSide * cos7, lSide * sin7);
        //**************************************************************
        int nfp = 0;
        /*
         * Prototiles/frames
         */
        //Bullet
        maPrototiles[0] = new Prototile(0, 11, nf0);
        // Each prototile takes its three entries from the shared array, so both hold the same
        // Point2D instances.
        for (int c = 0; c < nf0; c++) {
            maPrototiles[0].maCorners[c] = maCorners[c];
        }
        // nfp is the running offset of the next tile's first corner: 0, 3, 6, 9, 12, 15.
        nfp += nf0;
        //Knife
        maPrototiles[1] = new Prototile(1, 11, nf1);
        for (int c = 0; c < nf1; c++) {
            maPrototiles[1].maCorners[c] = maCorners[nfp + c];
        }
        nfp += nf1;
        // The middle argument (11, 11, 8, 8, 6, 6 for tiles 0 to 5) equals how many Kid entries of
        // that tile type the kid sets below hold. Each Kid's second argument numbers those entries
        // from 0 up to that count minus one.
        maPrototiles[2] = new Prototile(2, 8, nf2);
        for (int c = 0; c < nf2; c++) {
            maPrototiles[2].maCorners[c] = maCorners[nfp + c];
        }
        nfp += nf2;
        maPrototiles[3] = new Prototile(3, 8, nf3);
        for (int c = 0; c < nf3; c++) {
            maPrototiles[3].maCorners[c] = maCorners[nfp + c];
        }
        nfp += nf3;
        maPrototiles[4] = new Prototile(4, 6, nf4);
        for (int c = 0; c < nf4; c++) {
            maPrototiles[4].maCorners[c] = maCorners[nfp + c];
        }
        nfp += nf4;
        maPrototiles[5] = new Prototile(5, 6, nf5);
        for (int c = 0; c < nf5; c++) {
            maPrototiles[5].maCorners[c] = maCorners[nfp + c];
        }
        //**************************************************************
        double dReplication = 1.0 / inflate;
        //**************************************************************
        //Bullet (dls8)
        //**************************************************************
        maKidSets[0] = new KidSet(6);
        // Tile 0 splits into 6 kids: three of type 0, one of type 3 and two of type 4. Each is
        // scaled by dReplication = 1 / inflate ≈ 0.35689.
        KidSet k = maKidSets[0];
        // Anchor taken between corners 0 and 1 with weights dSide + lSide and dSide. The same
        // weight pair sets the main anchor of every kid set.
        Point2D pk0 = MyUtil.Interpolate(maCorners[0], dSide + lSide,
                maCorners[1], dSide);
        double xf0 = pk0.getX();
        double yf0 = pk0.getY();
        // The three type-0 kids share anchor pk0 and are turned 0, 3π/7 and 6π/7.
        MyAffine affine0 = new MyAffine(dReplication, 0.0, xf0, yf0);
        MyAffine affine1 = new MyAffine(dReplication, angle3_7, xf0, yf0);
        MyAffine affine2 = new MyAffine(dReplication, 2.0 * angle3_7, xf0, yf0);
        Point2D pk1 = MyUtil.Interpolate(maCorners[0], dSide,
                maCorners[2], lSide + hSide);
        // The type-3 kid has its own anchor between corners 0 and 2, and is turned π + π/7.
        MyAffine affine3 = new MyAffine(dReplication, Math.PI + angle7, pk1.getX(), pk1.getY());
        MyAffine affine4 = new MyAffine(dReplication, 2.0 * angle7, xf0, yf0);
        MyAffine affine5 = new MyAffine(dReplication, 5.0 * angle7, xf0, yf0);
        // Kid arguments are tile type, that type's running index, and placement.
        k.maKids[0] = new Kid(0, 0, affine0);
        k.maKids[1] = new Kid(0, 1, affine1);
        k.maKids[2] = new Kid(0, 2, affine2);
        k.maKids[3] = new Kid(3, 0, affine3);
        k.maKids[4] = new Kid(4, 0, affine4);
        k.maKids[5] = new Kid(4, 1, affine5);
        //**************************************************************
        //Knife (dls6)
        //**************************************************************
        maKidSets[1] = new KidSet(6);
        // This set mirrors set 0. Angles are negated and tile types swap 0→1, 3→2 and 4→5, while
        // the running indices stay the same.
        k = maKidSets[1];
        Point2D pk2 = MyUtil.Interpolate(maCorners[3], dSide + lSide, maCorners[5], dSide);
        double xf2 = pk2.getX();
        double yf2 = pk2.getY();
        Point2D pk3 = MyUtil.Interpolate(maCorners[3], dSide, maCorners[4], lSide + hSide);
        affine0 = new MyAffine(dReplication, 0.0, xf2, yf2);
        affine1 = new MyAffine(dReplication, -angle3_7, xf2, yf2);
        affine2 = new MyAffine(dReplication, -2.0 * angle3_7, xf2, yf2);
        affine3 = new MyAffine(dReplication, Math.PI - angle7, pk3.getX(), pk3.getY());
        affine4 = new MyAffine(dReplication, -2.0 * angle7, xf2, yf2);
        affine5 = new MyAffine(dReplication, -5.0 * angle7, xf2, yf2);
        k.maKids[0] = new Kid(1, 0, affine0);
        k.maKids[1] = new Kid(1, 1, affine1);
        k.maKids[2] = new Kid(1, 2, affine2);
        k.maKids[3] = new Kid(2, 0, affine3);
        k.maKids[4] = new Kid(5, 0, affine4);
        k.maKids[5] = new Kid(5, 1, affine5);
        //**************************************************************
        //Whale bullet (dl10a)
        //**************************************************************             
        maKidSets[2] = new KidSet(8);
        // Tile 2 splits into 8 kids: two of type 0, one of type 1, two of type 2, two of type 3
        // and one of type 4.
        k = maKidSets[2];
        Point2D pk4 = MyUtil.Interpolate(maCorners[6], dSide + lSide,
                maCorners[8], dSide);
        Point2D pk5 = MyUtil.Interpolate(maCorners[7], dSide + lSide,
                maCorners[8], dSide);
        Point2D pk6a = MyUtil.Interpolate(maCorners[6], hSide,
                maCorners[7], lSide);
        // pk6 is found in two stages: first a point on the edge from corner 6 to corner 7, then a
        // blend of that point with pk5.
        Point2D pk6 = MyUtil.Interpolate(pk6a, lSide,
                pk5, dSide);
        double xf5 = pk5.getX();
        double yf5 = pk5.getY();
        double xf6 = pk6.getX();
        double yf6 = pk6.getY();
        affine0 = new MyAffine(dReplication, Math.PI + angle7, pk4.getX(), pk4.getY());
        affine1 = new MyAffine(dReplication, Math.PI, xf5, yf5);
        affine2 = new MyAffine(dReplication, Math.PI - angle7, xf6, yf6);
        // affine3 repeats affine1's values and affine5 repeats affine2's. The kids using them
        // differ in tile type, so one placement carries two different triangles.
        affine3 = new MyAffine(dReplication, Math.PI, xf5, yf5);
        affine4 = new MyAffine(dReplication, +angle7, xf5, yf5);
        affine5 = new MyAffine(dReplication, Math.PI - angle7, xf6, yf6);
        MyAffine affine6 = new MyAffine(dReplication, Math.PI + 2.0 * angle7, xf6, yf6);
        MyAffine affine7 = new MyAffine(dReplication, Math.PI + angle7, xf6, yf6);
        k.maKids[0] = new Kid(1, 3, affine0);
        k.maKids[1] = new Kid(0, 3, affine1);
        k.maKids[2] = new Kid(0, 4, affine2);
        k.maKids[3] = new Kid(2, 1, affine3);
        k.maKids[4] = new Kid(3, 1, affine4);
        k.maKids[5] = new Kid(2, 2, affine5);
        k.maKids[6] = new Kid(3, 2, affine6);
        k.maKids[7] = new Kid(4, 2, affine7);
        //**************************************************************
        //Knife left wing (dls6a) 
        //**************************************************************
        maKidSets[3] = new KidSet(8);
        // Tile 3 splits into 8 kids, with anchors built from corners 9 to 11 the same way tile 2's
        // are built from corners 6 to 8.
        k = maKidSets[3];
        Point2D pk7 = MyUtil.Interpolate(maCorners[9], dSide + lSide, maCorners[10], dSide);
        Point2D pk8 = MyUtil.Interpolate(maCorners[11], dSide + lSide, maCorners[10], dSide);
        Point2D pk9a = MyUtil.Interpolate(maCorners[9], hSide, maCorners[11], lSide);
        Point2D pk9 = MyUtil.Interpolate(pk9a, lSide, pk8, dSide);
        double xf8 = pk8.getX();
        double yf8 = pk8.getY();
        double xf9 = pk9.getX();
        double yf9 = pk9.getY();
        affine0 = new MyAffine(dReplication, Math.PI - angle7, pk7.getX(), pk7.getY());
        affine1 = new MyAffine(dReplication, Math.PI, xf8, yf8);
        affine2 = new MyAffine(dReplication, Math.PI + angle7, xf9, yf9);
        affine3 = new MyAffine(dReplication, -angle7, xf8, yf8);
        // affine4 repeats affine1 and affine6 repeats affine2, again pairing kids of different
        // types under one placement.
        affine4 = new MyAffine(dReplication, Math.PI, xf8, yf8);
        affine5 = new MyAffine(dReplication, +5.0 * angle7, xf9, yf9);
        affine6 = new MyAffine(dReplication, Math.PI + angle7, xf9, yf9);
        affine7 = new MyAffine(dReplication, Math.PI - angle7, xf9, yf9);
        k.maKids[0] = new Kid(0, 5, affine0);
        k.maKids[1] = new Kid(1, 4, affine1);
        k.maKids[2] = new Kid(1, 5, affine2);
        k.maKids[3] = new Kid(2, 3, affine3);
        k.maKids[4] = new Kid(3, 3, affine4);
        k.maKids[5] = new Kid(2, 4, affine5);
        k.maKids[6] = new Kid(3, 4, affine6);
        k.maKids[7] = new Kid(5, 2, affine7);
        //**************************************************************
        //Knife Tip right wing Small Nose(dls11)
        //**************************************************************
        maKidSets[4] = new KidSet(11);
        // Tile 4 splits into 11 kids: five of type 1, three of type 2 and three of type 5.
        k = maKidSets[4];
        Point2D pk10 = MyUtil.Interpolate(maCorners[12], dSide + lSide, maCorners[14], dSide);
        // pk11 depends on pk10, so the two anchors must be computed in this order.
        Point2D pk11 = MyUtil.Interpolate(maCorners[13], dSide, pk10, lSide);
        Point2D pk12 = MyUtil.Interpolate(maCorners[13], dSide, maCorners[14], lSide + hSide);
        Point2D pk13 = MyUtil.Interpolate(maCorners[12], dSide, maCorners[13], lSide + hSide);
        Point2D pk14 = MyUtil.Interpolate(maCorners[12], dSide, pk11, lSide);
        double xf10 = pk10.getX();
        double yf10 = pk10.getY();
        double xf11 = pk11.getX();
        double yf11 = pk11.getY();
        affine0 = new MyAffine(dReplication, angle7, xf10, yf10);
        affine1 = new MyAffine(dReplication, -2.0 * angle7, xf10, yf10);
        affine2 = new MyAffine(dReplication, -5.0 * angle7, xf10, yf10);
        affine3 = new MyAffine(dReplication, -3.0 * angle7, xf11, yf11);
        affine4 = new MyAffine(dReplication, Math.PI + angle7, xf11, yf11);
        affine5 = new MyAffine(dReplication, -4.0 * angle7, pk12.getX(), pk12.getY());
        affine6 = new MyAffine(dReplication, Math.PI - angle7, pk13.getX(), pk13.getY());
        affine7 = new MyAffine(dReplication, Math.PI, pk14.getX(), pk14.getY());
        MyAffine affine8 = new MyAffine(dReplication, -angle7, xf10, yf10);
        MyAffine affine9 = new MyAffine(dReplication, -4.0 * angle7, xf10, yf10);
        MyAffine affine10 = new MyAffine(dReplication, -5.0 * angle7, xf11, yf11);
        k.maKids[0] = new Kid(1, 6, affine0);
        k.maKids[1] = new Kid(1, 7, affine1);
        k.maKids[2] = new Kid(1, 8, affine2);
        k.maKids[3] = new Kid(1, 9, affine3);
        k.maKids[4] = new Kid(1, 10, affine4);
        k.maKids[5] = new Kid(2, 5, affine5);
        k.maKids[6] = new Kid(2, 6, affine6);
        k.maKids[7] = new Kid(2, 7, affine7);
        k.maKids[8] = new Kid(5, 3, affine8);
        k.maKids[9] = new Kid(5, 4, affine9);
        k.maKids[10] = new Kid(5, 5, affine10);
        //**************************************************************
        //Knife Tip left wing Small Nose(dls11)
        //**************************************************************
        maKidSets[5] = new KidSet(11);
        // This set mirrors set 4. Angles are negated and types swap 1→0, 2→3 and 5→4, while the
        // running indices stay the same.
        k = maKidSets[5];
        Point2D pk15 = MyUtil.Interpolate(maCorners[15], dSide + lSide, maCorners[16], dSide);
        Point2D pk16 = MyUtil.Interpolate(maCorners[17], dSide, pk15, lSide);
        Point2D pk17 = MyUtil.Interpolate(maCorners[17], dSide, maCorners[16], lSide + hSide);
        Point2D pk18 = MyUtil.Interpolate(maCorners[15], dSide, maCorners[17], lSide + hSide);
        Point2D pk19 = MyUtil.Interpolate(maCorners[15], dSide, pk16, lSide);
        double xf15 = pk15.getX();
        double yf15 = pk15.getY();
        double xf16 = pk16.getX();
        double yf16 = pk16.getY();
        affine0 = new MyAffine(dReplication, -angle7, xf15, yf15);
        affine1 = new MyAffine(dReplication, 2.0 * angle7, xf15, yf15);
        affine2 = new MyAffine(dReplication, 5.0 * angle7, xf15, yf15);
        affine3 = new MyAffine(dReplication, 3.0 * angle7, xf16, yf16);
        affine4 = new MyAffine(dReplication, Math.PI - angle7, xf16, yf16);
        affine5 = new MyAffine(dReplication, 4.0 * angle7, pk17.getX(), pk17.getY());
        affine6 = new MyAffine(dReplication, Math.PI + angle7, pk18.getX(), pk18.getY());
        affine7 = new MyAffine(dReplication, Math.PI, pk19.getX(), pk19.getY());
        affine8 = new MyAffine(dReplication, angle7, xf15, yf15);
        affine9 = new MyAffine(dReplication, 4.0 * angle7, xf15, yf15);
        affine10 = new MyAffine(dReplication, 5.0 * angle7, xf16, yf16);
        k.maKids[0] = new Kid(0, 6, affine0);
        k.maKids[1] = new Kid(0, 7, affine1);
        k.maKids[2] = new Kid(0, 8, affine2);
        k.maKids[3] = new Kid(0, 9, affine3);
        k.maKids[4] = new Kid(0, 10, affine4);
        k.maKids[5] = new Kid(3, 5, affine5);
        k.maKids[6] = new Kid(3, 6, affine6);
        k.maKids[7] = new Kid(3, 7, affine7);
        k.maKids[8] = new Kid(4, 3, affine8);
        k.maKids[9] = new Kid(4, 4, affine9);
        k.maKids[10] = new Kid(4, 5, affine10);
        //**************************************************************
        mNoFrames = 6;
        maFrames = new TsFrame[mNoFrames];
        int noSides = nf0;
        noSides += nf1;
        noSides += nf2;
        noSides += nf3;
        noSides += nf4;
        noSides += nf5;
        // 18 sides in one flat array, using the same per-tile offsets as the corners.
        maSides = new TsSideSubst[noSides];
        int sic;
        //Bullet frame0
        nfp = 0;
        sic = nfp;
        //associate sides and frames
        maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 0, 0, 0);//prod0
        maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 0, 0, 0);//prod1
        // The third argument is the next side's index. The last side points back to the frame's
        // first side (here 0), so each frame's three sides form a cycle.
        maSides[sic] = new TsSideSubst(sic, sic, 0, 1, 0, 0, 0);//prod2
        nfp += nf0;
        //Knife frame1
        sic = nfp;
        // Same pattern from offset 3: sides 3→4, 4→5, 5→3.
        maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 2, 1, 0);//prod0
        maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 1, 1, 0);//prod1
        maSides[sic] = new TsSideSubst(sic, sic, nfp, 7, 0, 1, 0);//prod2
        nfp += nf1;
        //Whale bullet frame2
        sic = nfp;
        maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 1, 2, 0);//prod0
        maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 2, 0);//prod1
        // Each frame's last side closes the cycle through nfp, which still holds the frame's first
        // side index.
        maSides[sic] = new TsSideSubst(sic, sic, nfp, 7, 0, 2, 0);//prod2
        nfp += nf2;
        //Right wing frame3
        sic = nfp;
        maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 3, 0);//prod0
        maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 3, 0);//prod1
        maSides[sic] = new TsSideSubst(sic, sic, nfp, 7, 1, 3, 0);//prod2
        nfp += nf3;
        //Right wing Small Nose frame4
        sic = nfp;
        maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 2, 4, 0);//prod0
        maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 2, 4, 0);//prod1
        maSides[sic] = new TsSideSubst(sic, sic, nfp, 7, 0, 4, 0);//prod2
        nfp += nf4;
        //Left wing Small Nose frame5
        sic = nfp;
        maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, 5, 0);//prod0
        maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 2, 5, 0);//prod1
        // Frame 5 covers sides 15, 16 and 17, with 17 pointing back to 15.
        maSides[sic] = new TsSideSubst(sic, sic, nfp, 4, 2, 5, 0);//prod2
        //Bullet
        maFrames[0] = new TsFrame(nf0);
        // Each frame receives its three sides from the flat array at the sum of the earlier tiles'
        // counts.
        for (int s = 0; s < nf0; s++) {
            maFrames[0].maSides[s] = maSides[s];
        }
        //Knife
        maFrames[1] = new TsFrame(nf1);
        for (int s = 0; s < nf1; s++) {
            maFrames[1].maSides[s] = maSides[nf0 + s];
        }
        //Whale bullet
        maFrames[2] = new TsFrame(nf2);
        for (int s = 0; s < nf2; s++) {
            maFrames[2].maSides[s] = maSides[nf0 + nf1 + s];
        }
        //Right wing
        maFrames[3] = new TsFrame(nf3);
        for (int s = 0; s < nf3; s++) {
            maFrames[3].maSides[s] = maSides[nf0 + nf1 + nf2 + s];
        }
        //rwsn
        maFrames[4] = new TsFrame(nf4);
        for (int s = 0; s < nf4; s++) {
            maFrames[4].maSides[s] = maSides[nf0 + nf1 + nf2 + nf3 + s];
        }
        //lwsn
        maFrames[5] = new TsFrame(nf5);
        for (int s = 0; s < nf5; s++) {
            maFrames[5].maSides[s] = maSides[nf0 + nf1 + nf2 + nf3 + nf4 + s];
        }
        //Reference point lists
        maPoints = new List[GetNop()];
        //Bullet      
        maPoints[0] = new ArrayList();
        // Three point lists (GetNop), each holding two corners with weight 1. List 0 is tile 0's
        // base from (0,0) to (dSide, 0).
        maPoints[0].add(new MyPointX(1, maCorners[0]));
        maPoints[0].add(new MyPointX(1, maCorners[1]));
        //Knife      
        maPoints[1] = new ArrayList();
        maPoints[1].add(new MyPointX(1, maCorners[1]));
        maPoints[1].add(new MyPointX(1, maCorners[2]));
        //Whale Bullet-Big Nose      
        maPoints[2] = new ArrayList();
        // Corner 3 is tile 1's origin, so this list runs from tile 0's apex to (0,0).
        maPoints[2].add(new MyPointX(1, maCorners[2]));
        maPoints[2].add(new MyPointX(1, maCorners[3]));
        // Called last, after every corner, prototile, kid set, side, frame and point list above
        // has been assigned.
        Prepare();
    }
}
