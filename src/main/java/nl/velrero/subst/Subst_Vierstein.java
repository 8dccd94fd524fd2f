/*
 * Builds a substitution tiling with five prototiles: a master tile at index 0 with no kids, and at
 * indices qq+0 to qq+3 a sink triangle, a meta hexagon, a meta rhombus and a meta triangle.
 * Construct derives edge lengths from the golden ratio and writes every prototile's corners into
 * one flat maCorners array. It copies each slice into its Prototile, then places kids shrunk by
 * 1/φ² using differences between those corners. Finally it builds sides, frames and master point
 * lists with the same flat indexing. InitConfiguration seeds the start record from mSubstType, and
 * the GetNo* counts must agree with the per-prototile sizes held in the nf fields.
 */
package nl.velrero.subst;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Point2D;

import nl.velrero.gen.MyMatrix;
import nl.velrero.tesselmaven.MyPointX;
import nl.velrero.tesselmaven.TsFrame;

public class Subst_Vierstein extends Subst {
    /**
     * Offset of the four non-master prototiles: the master is index 0 and the others are qq+0 to
     * qq+3, i.e. 1 to 4; kid types, frames and sides all use the same offsets.
     */
    private static int qq = 1;
    /**
     * Corner counts per prototile, also used as side counts because each outline is closed: master
     * 6, sink 3, hexagon 9, rhombus 8, triangle 9, giving 35 in total.
     */
    private int nfq = 6;
    private int nf0 = 3;
    private int nf1 = 9;
    private int nf2 = 8;
    private int nf3 = 9;

    public static double mSideA = 1.0;
    public static double mSideB = Math.sqrt(3.0);

    /**
     * Passes qq + 4 = 5 to the superclass, the same value later given to Prepare and equal to the
     * number of prototiles built in Construct; mSubstType is read only in InitConfiguration.
     */
    public Subst_Vierstein(int nIters, double aCenterX, double aCenterY, int substType) {
        super(qq + 4, nIters, aCenterX, aCenterY);
        mSubstType = substType;
    }

    @Override
    public void InitConfiguration(List<SubstRecord> laRecords) {
        switch (mSubstType) {
            default:
                // The start record uses index qq + mSubstType - 1, so substType 1 gives 1 (the
                // sink triangle) and substType 2 gives 2 (the meta hexagon).
                SubstRecord sr = new SubstRecord(qq + mSubstType - 1, 0, new MyMatrix());
                laRecords.add(sr);
        }
    }

    @Override
    public void Construct() {
        // inflate = φ² ≈ 2.618 is the growth factor per substitution step; its inverse,
        // dReplication ≈ 0.382, is the scale given to every kid.
        double phi = 0.5 * (1 + Math.sqrt(5.0));
        double inflate = phi * phi;
        double sq3 = Math.sqrt(3.0);
        double hf = 0.5;
        double hsq3 = 0.5 * sq3;

        // what are the edge lengths ?
        double mScFactor = mScale * 0.40;
        // For mScale 1, mScFactor is 0.4, so s0_1 ≈ 1.942, s1_1 = 0.4, s1_2 ≈ 2.342, s2_2 ≈ 1.694
        // and s3_3 ≈ 2.094; every length is a multiple of mScFactor, so mScale scales the whole
        // tiling.
        double s0_1 = mScFactor * (3.0 * phi);  // runaway sink center to side midpoint
        double s1_1 = mScFactor * (1.0);        // meta tile base
        double s1_2 = mScFactor * (1.0 + 3.0 * phi);  // meta tile chord
        double s1_3 = s1_1 * 0.5;              // meta tile base x
        double s1_4 = s1_1 * 0.5 * sq3;        // meta tile base y
        double s1_5 = s1_2 * 0.5;              // meta tile chord x
        double s1_6 = s1_2 * 0.5 * sq3;        // meta tile chord y
        double s1_m = mScFactor * (3.0 * phi);      // meta tile left/right
        double s1_ma = s1_m * 0.5;              // meta tile left/right x
        double s1_mb = s1_m * 0.5 * sq3;        // meta tile left/right y
        double s2_1 = s1_2;    // meta meta rhombus short side
        double s2_2 = mScFactor * (1.0 + 2.0 * phi);  // meta meta rhombus long side
        double s2_3 = s2_2 * 0.5;  // meta meta rhombus long side - diagonal  x
        double s2_4 = s2_2 * 0.5 * sq3;  // meta meta rhombus long side - diagonal  y
        double s3_1 = s2_1;        // meta meta meta h1
        double s3_2 = s2_2;    // meta meta meta h2
        double s3_3 = mScFactor * (2.0 + 2.0 * phi); // meta meta meta long side
        double s3_4 = s2_3;    // meta meta meta short side
        double s3_5 = s2_4;    // meta meta meta short side
        // s3_ar, s3_br and s3_bd form a right triangle with legs s3_5 and s3_br; for mScale 1 this
        // gives s3_br = 0.6, s3_bd ≈ 1.585 and s3_de ≈ 0.915.
        double s3_ar = s3_1 - s3_4; // meta meta meta arbitrary
        double s3_br = s3_3 - s3_ar; // meta meta meta b rest
        double s3_bd = Math.sqrt(s3_5 * s3_5 + s3_br * s3_br); // meta meta meta b
        double s3_de = s3_bd / sq3;    // meta meta meta distribute
        double cos_psi = s3_br / s3_bd;
        double psi = Math.acos(cos_psi);
        double xi = 2.6179938779914944 - psi; // 150 degrees minus psi
        // For mScale 1, psi ≈ 67.8° and xi ≈ 82.2°, so the point s3_de away at angle xi has s3_bt
        // ≈ 0.124 and s3_et ≈ 0.907; this sets triangle corner 4 relative to corner 3.
        double s3_bt = s3_de * Math.cos(xi);
        double s3_et = s3_de * Math.sin(xi);

        // corners

        int noc = GetNoc();
        int mic = 0;      // tile corner index

        // Corners are written in prototile order (master 0–5, sink 6–8, hexagon 9–17, rhombus
        // 18–25, triangle 26–34), and every prototile starts at the origin; the copy loops below
        // read the same slices, so both orders must change together.
        maCorners = new Point2D[noc];

        // master tile

        maCorners[mic++] = new Point2D(0.0, 0.0);
        // Corners 1 to 5 all lie on the line x = s0_1, spaced s1_1, s0_1, s2_2 - s1_1 and s3_de
        // apart, so the master outline is a triangle whose right edge is split into four sides.
        maCorners[mic++] = new Point2D(s0_1, 0.0);
        maCorners[mic++] = new Point2D(s0_1, s1_1);
        maCorners[mic++] = new Point2D(s0_1, s1_1 + s0_1);
        maCorners[mic++] = new Point2D(s0_1, s1_1 + s0_1 + (s2_2 - s1_1));
        maCorners[mic++] = new Point2D(s0_1, s1_1 + s0_1 + (s2_2 - s1_1) + s3_de);

        // master tile has no kids

        maKidSets[0] = new KidSet(0);

        // runaway sink tile

        maCorners[mic++] = new Point2D(0.0, 0.0);
        maCorners[mic++] = new Point2D(s0_1, 0.0);
        // Apex of an equilateral triangle with side s0_1.
        maCorners[mic++] = new Point2D(s0_1 * 0.5, s0_1 * 0.5 * sq3);

        // and meta^2, meta^3 tiles

        int mic_meta1 = mic;

        // meta hexagon
        maCorners[mic++] = new Point2D(0.0, 0.0);
        maCorners[mic++] = new Point2D(s1_m, 0.0);
        maCorners[mic++] = new Point2D(s1_2, 0.0);
        // From here on, each corner is an offset from corner mic-1 or mic-2, so the order of these
        // statements cannot change without changing the shape.
        maCorners[mic] = maCorners[mic - 1].add(s1_3, s1_4);
        mic++;
        // Corners 13 and 16 lie s1_m along the edges from 12 to 14 and from 15 to 17, both of
        // which have length s1_2, just as corner 10 lies s1_m along the base from 9 to 11.
        maCorners[mic] = maCorners[mic - 1].add(-s1_ma, s1_mb);
        mic++;
        maCorners[mic] = maCorners[mic - 2].add(-s1_5, s1_6);
        mic++;
        maCorners[mic] = maCorners[mic - 1].add(-s1_1, 0.0);
        mic++;
        maCorners[mic] = maCorners[mic - 1].add(-s1_ma, -s1_mb);
        mic++;
        maCorners[mic] = maCorners[mic - 2].add(-s1_5, -s1_6);
        mic++;

        // meta meta rhombus

        int mic_meta2 = mic;

        maCorners[mic++] = new Point2D(0.0, 0.0);
        maCorners[mic++] = new Point2D(s1_1, 0.0);
        maCorners[mic++] = new Point2D(s2_1, 0.0);
        // Corner 21 lies on the edge from 20 to 22, at distance s2_2 - s1_1 from 20; corner 25
        // lies s1_1 along the edge from 18 to 24.
        maCorners[mic] = maCorners[mic - 1].add(-s2_3 + s1_3, s2_4 - s1_4);
        mic++;
        maCorners[mic] = maCorners[mic - 2].add(-s2_3, s2_4);
        mic++;
        maCorners[mic] = maCorners[mic - 1].add(-s1_1, 0.0);
        mic++;
        maCorners[mic++] = new Point2D(-s2_3, s2_4);
        maCorners[mic++] = new Point2D(-s1_3, s1_4);

        // meta triangle

        maCorners[mic++] = new Point2D(0.0, 0.0);
        maCorners[mic++] = new Point2D(s1_1, 0.0);
        // Corners 27 and 28 split the base from 26 to 29 into the lengths s1_1, s3_3 - 2·s1_1 and
        // s1_1.
        maCorners[mic++] = new Point2D(s3_3 - s1_1, 0.0);
        maCorners[mic++] = new Point2D(s3_3, 0.0);
        maCorners[mic] = maCorners[mic - 1].add(s3_bt, s3_et);
        mic++;

        // remaining triangle corners, filled backwards from the last one

        maCorners[mic + 3] = new Point2D(-s1_3, s1_4);
        maCorners[mic + 2] = new Point2D(-s3_4, s3_5);
        maCorners[mic + 1] = maCorners[mic + 2].add(s0_1, 0.0);
        maCorners[mic] = maCorners[mic + 1].add(s1_1, 0.0);
        mic += 4;

        // set corners for master tiles

        int coff = 0;
        // Each Prototile receives the next slice of maCorners, starting at coff; this copying must
        // finish before any DeltaCorners call, because DeltaCorners reads the copied corners.
        maPrototiles[0] = new Prototile(0, 1, nfq);
        for (int c = 0; c < nfq; c++) {
            maPrototiles[0].maCorners[c] = maCorners[coff + c];
        }
        coff += nfq;

        // runaway sink tile

        maPrototiles[qq + 0] = new Prototile(qq + 0, 1, nf0);
        for (int c = 0; c < nf0; c++) {
            maPrototiles[qq + 0].maCorners[c] = maCorners[coff + c];
        }
        coff += nf0;

        // meta hexagon

        maPrototiles[qq + 1] = new Prototile(qq + 1, 10, nf1);
        for (int c = 0; c < nf1; c++) {
            maPrototiles[qq + 1].maCorners[c] = maCorners[coff + c];
        }
        coff += nf1;

        // meta rhombus

        maPrototiles[qq + 2] = new Prototile(qq + 2, 5, nf2);
        for (int c = 0; c < nf2; c++) {
            maPrototiles[qq + 2].maCorners[c] = maCorners[coff + c];
        }
        coff += nf2;

        // meta triangle

        maPrototiles[qq + 3] = new Prototile(qq + 3, 6, nf3);
        for (int c = 0; c < nf3; c++) {
            maPrototiles[qq + 3].maCorners[c] = maCorners[coff + c];
        }
        coff += nf3;

        // compute affines

        double dReplication = 1.0 / inflate;

        // affine0_1 : runaway sink body replication 
        maKidSets[qq + 0] = new KidSet(1);
        KidSet k = maKidSets[qq + 0];
        // p0_dx and p0_dy are first computed in units of mScFactor at inflated size; multiplying
        // by s0_1 / p0_side, which equals mScFactor / φ², maps them to the parent. For mScale 1,
        // p0_dx ≈ 9.781 becomes ≈ 1.494 and p0_dy ≈ 2.267 becomes ≈ 0.346.
        double p0_e = (2.0 + 3.0 * phi) / 2.0;
        double p0_dx = p0_e + (1.0 + 3.0 * phi) + 0.5;
        double p0_b = 3.0 * phi / (2.0 * sq3);
        double p0_dy = p0_b + 0.5 * sq3;
        double p0_side = 3.0 * phi * inflate;
        // scale to the sink tile side
        p0_dx = s0_1 * p0_dx / p0_side;
        p0_dy = s0_1 * p0_dy / p0_side;
        MyAffine affine0_1 = new MyAffine(dReplication, 120.0 * Math.PI / 180.0, p0_dx, p0_dy);
        // The second Kid argument numbers the kids of each child prototile consecutively across
        // all kid sets: the hexagon is 0 here, 1–3 in the hexagon set, 4–5 in the rhombus set and
        // 6–7 in the triangle set; the other types follow the same pattern.
        k.maKids[0] = new Kid(qq + 1, 0, affine0_1);

        // affine1_1, ..., affine1_10 : meta tile tempered replication
        // 10-kid

        maKidSets[qq + 1] = new KidSet(10);
        k = maKidSets[qq + 1];

        // Offsets are built at kid size inside a parent inflated by φ², then multiplied by
        // dReplication when passed to MyAffine. p1_1 = inflate·(hexagon corner 2 − corner 0) +
        // (triangle corner 0 − corner 4), so adding the triangle's corner 4 to p1_1 lands on the
        // inflated hexagon's corner 2.
        Point2D p1_1a = DeltaCorners(qq + 1, 2, 0);
        Point2D p1_1b = p1_1a.multiply(inflate);
        Point2D p1_1c = DeltaCorners(qq + 3, 0, 4);
        Point2D p1_1 = p1_1b.add(p1_1c);
        MyAffine affine1_1 = new MyAffine(dReplication, 0.0, p1_1.multiply(dReplication));

        Point2D p1_2a = DeltaCorners(qq + 3, 7, 0);
        // Later offsets extend earlier ones: p1_2 from p1_1; p1_3, p1_5 and p1_6 from p1_2; p1_4
        // from p1_3; p1_8 from p1_4; p1_7 from p1_6; p1_9 and p1_10 from p1_5. Changing one offset
        // shifts every kid that builds on it.
        Point2D p1_2 = p1_1.add(p1_2a);
        MyAffine affine1_2 = new MyAffine(dReplication, 0.0, p1_2.multiply(dReplication));

        Point2D p1_3a = DeltaCorners(qq + 1, 6, 0);
        Point2D p1_3 = p1_2.add(p1_3a);
        MyAffine affine1_3 = new MyAffine(dReplication, Math.PI, p1_3.multiply(dReplication));

        Point2D p1_4a = DeltaCorners(qq + 1, 5, 2);
        Point2D p1_4 = p1_3.add(p1_4a);
        MyAffine affine1_4 = new MyAffine(dReplication, -120.0 * Math.PI / 180.0, p1_4.multiply(dReplication));

        Point2D p1_5a = DeltaCorners(qq + 1, 8, 0);
        Point2D p1_5b = DeltaCorners(qq + 1, 0, 2);
        Point2D p1_5 = p1_2.add(p1_5a).add(p1_5b);
        MyAffine affine1_5 = new MyAffine(dReplication, 0.0, p1_5.multiply(dReplication));

        Point2D p1_6a = DeltaCorners(qq + 1, 5, 0);
        Point2D p1_6 = p1_2.add(p1_6a);
        MyAffine affine1_6 = new MyAffine(dReplication, (-60.0 * Math.PI / 180.0), p1_6.multiply(dReplication));

        Point2D p1_7a = DeltaCorners(qq + 3, 0, 7);
        // The triangle difference is turned by 120°, the same angle that affine1_7 gives this
        // triangle kid, so the offset follows that kid's rotated outline.
        MyMatrix p1_7m = MyMatrix.Rotate(120.0 * Math.PI / 180.0);
        Point2D p1_7b = p1_7m.postMul(p1_7a);
        Point2D p1_7c = DeltaCorners(qq + 1, 3, 2);
        Point2D p1_7 = p1_6.add(p1_7b).add(p1_7c);
        MyAffine affine1_7 = new MyAffine(dReplication, 120.0 * Math.PI / 180.0, p1_7.multiply(dReplication));

        Point2D p1_8a = DeltaCorners(qq + 2, 0, 6);
        MyMatrix p1_8m = MyMatrix.Rotate(-120.0 * Math.PI / 180.0);
        Point2D p1_8b = p1_8m.postMul(p1_8a);
        Point2D p1_8 = p1_4.add(p1_8b);
        MyAffine affine1_8 = new MyAffine(dReplication, (-120.0 * Math.PI / 180.0), p1_8.multiply(dReplication));

        Point2D p1_9a = DeltaCorners(qq + 1, 6, 0);
        Point2D p1_9b = DeltaCorners(qq + 3, 0, 7);
        MyMatrix p1_9m = MyMatrix.Rotate(-120.0 * Math.PI / 180.0);
        Point2D p1_9c = p1_9m.postMul(p1_9b);
        Point2D p1_9 = p1_5.add(p1_9a).add(p1_9c);
        MyAffine affine1_9 = new MyAffine(dReplication, (-120.0 * Math.PI / 180.0), p1_9.multiply(dReplication));

        Point2D p1_10a = DeltaCorners(qq + 2, 0, 6);
        Point2D p1_10 = p1_5.add(p1_10a);
        MyAffine affine1_10 = new MyAffine(dReplication, 0.0, p1_10.multiply(dReplication));

        // Kid i uses affine1_(i+1); the child types are three triangles, three hexagons, three
        // rhombi and one sink, which matches the 10 passed to KidSet and to Prototile.
        k.maKids[0] = new Kid(qq + 3, 0, affine1_1);
        k.maKids[1] = new Kid(qq + 1, 1, affine1_2);
        k.maKids[2] = new Kid(qq + 0, 0, affine1_3);
        k.maKids[3] = new Kid(qq + 1, 2, affine1_4);
        k.maKids[4] = new Kid(qq + 1, 3, affine1_5);
        k.maKids[5] = new Kid(qq + 2, 0, affine1_6);
        k.maKids[6] = new Kid(qq + 3, 1, affine1_7);
        k.maKids[7] = new Kid(qq + 2, 1, affine1_8);
        k.maKids[8] = new Kid(qq + 3, 2, affine1_9);
        k.maKids[9] = new Kid(qq + 2, 2, affine1_10);

        // affine2_1, ..., affine2_5
        // 5-kid meta rhombus

        maKidSets[qq + 2] = new KidSet(5);
        k = maKidSets[qq + 2];

        Point2D p2_1a = DeltaCorners(qq + 3, 0, 4);
        MyMatrix p2_1m = MyMatrix.Rotate(-60.0 * Math.PI / 180.0);
        // p2_1 has no earlier offset to extend; the triangle difference is turned by -60°, the
        // angle of kid 0.
        Point2D p2_1 = p2_1m.postMul(p2_1a);
        MyAffine affine2_1 = new MyAffine(dReplication, (-60.0 * Math.PI / 180.0), p2_1.multiply(dReplication));

        Point2D p2_2a = DeltaCorners(qq + 3, 5, 4);
        MyMatrix p2_2m = MyMatrix.Rotate(-60.0 * Math.PI / 180.0);
        Point2D p2_2b = p2_2m.postMul(p2_2a);
        Point2D p2_2c = DeltaCorners(qq + 1, 0, 8);
        MyMatrix p2_2n = MyMatrix.Rotate(60.0 * Math.PI / 180.0);
        Point2D p2_2d = p2_2n.postMul(p2_2c);
        // p2_2 is not built from p2_1: it adds the triangle difference turned by -60° (kid 0's
        // angle) to the hexagon difference turned by +60° (kid 1's angle).
        Point2D p2_2 = p2_2b.add(p2_2d);
        MyAffine affine2_2 = new MyAffine(dReplication, (60.0 * Math.PI / 180.0), p2_2.multiply(dReplication));

        Point2D p2_3a = DeltaCorners(qq + 2, 0, 6);
        MyMatrix p2_3m = MyMatrix.Rotate(60.0 * Math.PI / 180.0);
        Point2D p2_3b = p2_3m.postMul(p2_3a);
        // p2_3, p2_4 and p2_5 each add R·(corner 0 − corner k) of the kid being placed, where R is
        // that kid's own angle, so that p + R·corner k equals the previous offset.
        Point2D p2_3 = p2_2.add(p2_3b);
        MyAffine affine2_3 = new MyAffine(dReplication, +60.0 * Math.PI / 180.0, p2_3.multiply(dReplication));

        Point2D p2_4a = DeltaCorners(qq + 1, 0, 5);
        MyMatrix p2_4m = MyMatrix.Rotate(120.0 * Math.PI / 180.0);
        Point2D p2_4b = p2_4m.postMul(p2_4a);
        Point2D p2_4 = p2_3.add(p2_4b);
        MyAffine affine2_4 = new MyAffine(dReplication, +120.0 * Math.PI / 180.0, p2_4.multiply(dReplication));

        Point2D p2_5a = DeltaCorners(qq + 3, 0, 7);
        MyMatrix p2_5m = MyMatrix.Rotate(120.0 * Math.PI / 180.0);
        Point2D p2_5b = p2_5m.postMul(p2_5a);
        Point2D p2_5 = p2_4.add(p2_5b);
        MyAffine affine2_5 = new MyAffine(dReplication, +120.0 * Math.PI / 180.0, p2_5.multiply(dReplication));

        k.maKids[0] = new Kid(qq + 3, 3, affine2_1);
        k.maKids[1] = new Kid(qq + 1, 4, affine2_2);
        k.maKids[2] = new Kid(qq + 2, 3, affine2_3);
        k.maKids[3] = new Kid(qq + 1, 5, affine2_4);
        k.maKids[4] = new Kid(qq + 3, 4, affine2_5);

        // 6-kid meta triangle: reuses affine2_1 ... affine2_5, plus affine3_6

        maKidSets[qq + 3] = new KidSet(6);
        k = maKidSets[qq + 3];

        Point2D p3_6a = DeltaCorners(qq + 1, 6, 5);
        MyMatrix p3_6m = MyMatrix.Rotate(120.0 * Math.PI / 180.0);
        Point2D p3_6b = p3_6m.postMul(p3_6a);
        Point2D p3_6c = DeltaCorners(qq + 3, 0, 7);
        // p3_6 starts from p2_3, the rhombus kid's offset, then adds the hexagon's corner 6 − 5
        // difference turned by 120° (that hexagon kid's angle) and the unrotated triangle corner 0
        // − 7 difference, since this last kid has rotation 0.
        Point2D p3_6 = p2_3.add(p3_6b).add(p3_6c);
        MyAffine affine3_6 = new MyAffine(dReplication, 0.0, p3_6.multiply(dReplication));

        // The first five kids keep the rhombus set's child types and the same affine objects, but
        // take the next per-type numbers: 5, 6, 4, 7 and 6.
        k.maKids[0] = new Kid(qq + 3, 5, affine2_1);
        k.maKids[1] = new Kid(qq + 1, 6, affine2_2);
        k.maKids[2] = new Kid(qq + 2, 4, affine2_3);
        k.maKids[3] = new Kid(qq + 1, 7, affine2_4);
        k.maKids[4] = new Kid(qq + 3, 6, affine2_5);
        k.maKids[5] = new Kid(qq + 3, 7, affine3_6);

        // NOW BUILD SIDES AND FRAMES FOR THE VIERSTEIN TYPE !

        mNoFrames = 5;
        maFrames = new TsFrame[mNoFrames];
        maSides = new TsSideSubst[GetNos()];

        // frame type 0 -- master prototile ------------------------------------------

        int nfp = 0, sic = nfp;    // frame prototile index, side corner index

        sic = nfp;
        // Java evaluates the array index and the arguments left to right, so with sic = n this
        // makes maSides[n] run from corner n to corner n + 1 and leaves sic at n + 1; for side 0
        // that means corners 0 to 1.
        maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 0, 0, 0); // af1
        maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 0, 0, 0); // af1
        maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 0, 0, 0); // ef
        maSides[sic] = new TsSideSubst(sic, sic++, sic, 3, 0, 0, 0); // effe
        maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 0, 0, 0); // af1
        // The last side of each frame has no increment and closes back to nfp, the frame's first
        // corner: master side 5 runs from corner 5 to 0, and sink side 8 runs from 8 to 6.
        maSides[sic] = new TsSideSubst(sic, sic, nfp, 1, 0, 0, 0); // af1

        nfp += nfq;

        // frame type 1 -- runaway sink center tile ----------------------------------

        sic = nfp;
        // Non-master sides record their own prototile index as frame, and every side in this class
        // passes 0 as otherFrame.
        maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, qq + 0, 0); // ba
        maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, qq + 0, 0); // ba
        maSides[sic] = new TsSideSubst(sic, sic, nfp, 4, 2, qq + 0, 0); // ba

        nfp += nf0;

        // frame type 2 -- meta hexagon ----------------------------------------------

        sic = nfp;
        maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 2, qq + 1, 0); // aa
        maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 1, qq + 1, 0); // ba
        maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 1, qq + 1, 0); // ac
        maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, qq + 1, 0); // cd
        maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 1, qq + 1, 0); // ba
        maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 1, qq + 1, 0); // ac
        maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 2, qq + 1, 0); // aa
        maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 1, qq + 1, 0); // ba
        maSides[sic] = new TsSideSubst(sic, sic, nfp, 7, 1, qq + 1, 0); // ac

        nfp += nf1;

        // frame type 3 -- meta rhombus ----------------------------------------------

        sic = nfp;
        maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 1, qq + 2, 0); // ac
        maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 0, qq + 2, 0); // ba
        maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 3, qq + 2, 0); // br
        maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 1, qq + 2, 0); // ba
        maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 1, qq + 2, 0); // ac
        maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 2, qq + 2, 0); // ba
        maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 3, qq + 2, 0); // br
        maSides[sic] = new TsSideSubst(sic, sic, nfp, 4, 1, qq + 2, 0); // ba

        nfp += nf2;

        // frame type 4 -- meta triangle ---------------------------------------------

        sic = nfp;
        maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 1, qq + 3, 0); // ac
        maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 3, qq + 3, 0); // ee
        maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 1, qq + 3, 0); // ba
        maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 4, qq + 3, 0); // br
        maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 4, qq + 3, 0); // bc
        maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 1, qq + 3, 0); // ac
        maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 2, qq + 3, 0); // ba
        maSides[sic] = new TsSideSubst(sic, sic++, sic, 4, 3, qq + 3, 0); // br
        maSides[sic] = new TsSideSubst(sic, sic, nfp, 4, 1, qq + 3, 0); // ba

        // create frames, use parallel index scheme for sides

        int soff = 0;
        // Frame i's side s is global side soff + s, so frame 2's side 0 is side 9, which starts at
        // corner 9, the hexagon's first corner.
        maFrames[0] = new TsFrame(nfq);
        for (int s = 0; s < nfq; s++) {
            maFrames[0].maSides[s] = maSides[soff + s];
        }
        soff += nfq;

        maFrames[qq + 0] = new TsFrame(nf0);
        for (int s = 0; s < nf0; s++) {
            maFrames[qq + 0].maSides[s] = maSides[soff + s];
        }
        soff += nf0;

        maFrames[qq + 1] = new TsFrame(nf1);
        for (int s = 0; s < nf1; s++) {
            maFrames[qq + 1].maSides[s] = maSides[soff + s];
        }
        soff += nf1;

        maFrames[qq + 2] = new TsFrame(nf2);
        for (int s = 0; s < nf2; s++) {
            maFrames[qq + 2].maSides[s] = maSides[soff + s];
        }
        soff += nf2;

        maFrames[qq + 3] = new TsFrame(nf3);
        for (int s = 0; s < nf3; s++) {
            maFrames[qq + 3].maSides[s] = maSides[soff + s];
        }
        soff += nf3;

        // point lists along the master tile sides; side 3 gets an extra midpoint

        int np = GetNop();
        // One list per master side p, running from corner p to corner p + 1; for p = 5 the end
        // point is maCorners[6], the sink's first corner, which lies at the origin like master
        // corner 0.
        maPoints = new List[np];
        for (int p = 0; p < np; p++) {
            maPoints[p] = new ArrayList<MyPointX>();
            maPoints[p].add(new MyPointX(1, maCorners[p]));
            if (p == 3) {
                // Side 3, from corner 3 to corner 4, is the master side built with type 3, and it
                // is the only one that gets a point between its end corners.
                maPoints[p].add(new MyPointX(4, GetCornerMid(p, p + 1)));
            }
            maPoints[p].add(new MyPointX(1, maCorners[p + 1]));
        }

        // Runs last, after corners, kids, frames and point lists all exist, with the same qq + 4 =
        // 5 that was given to the superclass constructor.
        Prepare(qq + 4);
    }

    /**
     * Vector from corner l to corner k of prototile p, in that prototile's own coordinates; it
     * works only after Construct has copied the corners into maPrototiles. Because corner 0 of
     * every prototile is the origin, DeltaCorners(p, k, 0) is simply corner k.
     */
    protected Point2D DeltaCorners(int p, int k, int l) {
        return maPrototiles[p].maCorners[k].subtract(maPrototiles[p].maCorners[l]);
    }

    @Override
    public int GetNof() {
        // GetNof, GetNoc and GetNos each return 6 + 3 + 9 + 8 + 9 = 35; Construct sizes maCorners
        // and maSides with GetNoc and GetNos, so the flat corner and side indices coincide.
        return nfq + nf0 + nf1 + nf2 + nf3;
    }

    @Override
    public int GetNoc() {
        return nfq + nf0 + nf1 + nf2 + nf3;
    }

    @Override
    public int GetNos() {
        return nfq + nf0 + nf1 + nf2 + nf3;
    }

    @Override
    public int GetNop() {
        // The number of master tile sides given point lists.
        return nfq;
    }

    @Override
    public int GetNom() {
        // Constant 9, equal to nf1 and nf3, the largest corner counts set in this class.
        return 9;
    }

    @Override
    public int GetNofOrientations() {
        // Every rotation used in the kid affines is a multiple of 60° (0, ±60, ±120, 180), which
        // gives six distinct orientations.
        return 6;
    }
}
