/*
 * Builds a substitution grid whose prototiles are rhombi spanned by pairs of direction vectors, on
 * top of the shared state of MultiGrid. Construct2 derives per-pair dot and cross products, makes
 * one scaled rhombus for each pair (0, j), and maps every other pair (i, j) onto the rhombus of
 * (0, j - i) with a rotation. It then calls ComputeSides. Construct3 reads the corners Construct2
 * stored, so it must run afterwards. ComputeSides links sides into closed loops of four and
 * attaches the first two loops to the two frames.
 */
package nl.velrero.subst;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Point2D;

import nl.velrero.gen.MyMatrix;
import nl.velrero.tesselmaven.Common;
import nl.velrero.tesselmaven.MyPointX;
import nl.velrero.tesselmaven.TsFrame;

public class MultiGrid_Two extends MultiGrid {

    public MultiGrid_Two(int minor, int nDirs, double aCenterX, double aCenterY, Point2D[] aDirs, double[] aGammas) {
        super(minor, nDirs, aCenterX, aCenterY, aDirs, aGammas);
    }

    @Override
    protected void Construct2() {
        // Each normal is its direction turned a quarter turn counter-clockwise: (x, y) becomes
        // (-y, x).
        mNV = new Point2D[mNof];
        for (int i = 0; i < mNof; i++) {
            mNV[i] = new Point2D(-mE[i].getY(), mE[i].getX());
        }
        mQ = new double[mNof];
        mIn = new double[mNof][mNof];
        mOut = new double[mNof][mNof];
        for (int i = 0; i < mNof; i++) {
            // mQ holds squared lengths, mIn dot products and mOut the z-part of the 2D cross
            // product, so mOut[j][i] = -mOut[i][j].
            mQ[i] = mE[i].getX() * mE[i].getX() + mE[i].getY() * mE[i].getY();
            for (int j = 0; j < mNof; j++) {
                mIn[i][j] = mE[i].dotProduct(mE[j]);
                mOut[i][j] = mE[i].getX() * mE[j].getY() - mE[i].getY() * mE[j].getX();
            }
        }
        mU = new double[mNof][mNof];
        mV = new double[mNof][mNof];
        for (int i = 0; i < mNof; i++) {
            for (int j = 0; j < mNof; j++) {
                // For example, e_i = (1,0) and e_j = (0,1) give dot 0, cross 1 and squared length
                // 1, so mU is 0 and mV is 1.
                mU[i][j] = mIn[i][j] / mOut[i][j];
                mV[i][j] = mQ[i] / mOut[i][j];
            }
        }

        maMatrices = new MyMatrix[mNof][mNof];
        maPicIxs = new int[mNof][mNof];
        maFrameIxs = new int[GetNofPicIxs()];
        // There is one prototile per pair (0, j), so mNof - 1 in all; every other pair borrows one
        // of these.
        nofPrototiles = mNof - 1;
        maPrototiles = new Prototile[nofPrototiles];
        maPrototilesIxes = new int[mNof][mNof];
        maPrototilesOrientation = new boolean[mNof][mNof];

        int noc = GetNoc();
        maCorners = new Point2D[noc];
        // mic steps through maCorners four at a time, while pic counts the pairs i < j in order
        // and indexes maPicIxs, maFrameIxs and, for i = 0, maPrototiles.
        int mic = 0, pic = 0, frameIx = 0;
        int i = 0;
        for (int j = i + 1; j < mNof; j++) {
            //frames
            maMatrices[j][i]
                    = maMatrices[i][j]
                    = new MyMatrix();
            maPicIxs[j][i] = maPicIxs[i][j] = pic;
            maFrameIxs[pic] = frameIx++;

            //corners
            maCorners[mic++] = new Point2D(0, 0);
            maCorners[mic++] = new Point2D(mE[i].getX(), mE[i].getY());
            maCorners[mic] = maCorners[mic - 1].add(mE[j].getX(), mE[j].getY());
            mic++;
            maCorners[mic++] = new Point2D(mE[j].getX(), mE[j].getY());

            //scale
            for (int c = 0; c < 4; c++) {
                maCorners[mic - 4 + c] = maCorners[mic - 4 + c].multiply(mScale);
            }

            //orientations
            if (CrossProduct(maCorners[mic - 3], maCorners[mic - 1]) < 0) {
                maPrototilesOrientation[i][j] = false;
                Common.println(String.format("SUBST Orientation NEG i %d j %d", i, j));
            } else {
                maPrototilesOrientation[i][j] = true;
            }
            // The reversed pair traces the same rhombus with its edges swapped, so it gets the
            // opposite orientation.
            maPrototilesOrientation[j][i] = !maPrototilesOrientation[i][j];

            maPrototilesIxes[j][i] = maPrototilesIxes[i][j] = pic;
            maPrototiles[pic] = new Prototile(pic, 1, 4);
            for (int c = 0; c < 4; c++) {
                maPrototiles[pic].maCorners[c] = maCorners[mic - 4 + c];
            }
            pic++;

        }
        // Pair (i, j) reuses the tile of (0, j - i) turned by i·dAngle; with mNof 5, pair (1, 3)
        // takes the tile of (0, 2) rotated by π/5.
        double dAngle = Math.PI / mNof;
        for (i = 1; i < mNof - 1; i++) {
            // frameIx restarts for each i, so maFrameIxs holds a position within the row rather
            // than a global count.
            frameIx = 0;
            for (int j = i + 1; j < mNof; j++) {
                maMatrices[j][i]
                        = maMatrices[i][j]
                        = MyMatrix.Rotate(i * dAngle);
                maPicIxs[j][i] = maPicIxs[i][j] = pic;
                maFrameIxs[pic] = frameIx++;
                maPrototilesOrientation[i][j] = maPrototilesOrientation[0][j - i];
                maPrototilesOrientation[j][i] = !maPrototilesOrientation[i][j];
                maPrototilesIxes[j][i] = maPrototilesIxes[i][j] = maPrototilesIxes[0][j - i];
                pic++;
            }
        }
        mNoFrames = nofPrototiles;
        // Two frames are allocated, matching the two side loops ComputeSides attaches and the
        // parity in GetFrameFromPicIx.
        mNoFrames = 2;
        maFrames = new TsFrame[mNoFrames];
        // ComputeSides fills maFrames, so it must follow the allocation above.
        ComputeSides();
    }

    @Override
    protected void Construct3() {
        // Point lists 0 and 2 receive corners of the first rhombus, and list 1 stays empty.
        int nop = GetNop();
        maPoints = new List[nop];
        for (int i = 0; i < nop; i++) {
            maPoints[i] = new ArrayList<>();
        }
        maPoints[0].add(new MyPointX(1, maCorners[0]));
        maPoints[0].add(new MyPointX(1, maCorners[1]));
        // For minor 3003 the side from corner 2 to corner 3 gets no midpoint; otherwise one is
        // inserted between its ends.
        if (mMinor == 3003) {
            maPoints[2].add(new MyPointX(1, maCorners[2]));
            maPoints[2].add(new MyPointX(1, maCorners[3]));
        } else {
            maPoints[2].add(new MyPointX(1, maCorners[2]));
            maPoints[2].add(new MyPointX(4, GetCornerMid(2, 3)));
            maPoints[2].add(new MyPointX(1, maCorners[3]));
        }
    }

    @Override
    protected void ComputeSides() {
        for (int i = 0; i < mNoFrames; i++) {
            maFrames[i] = new TsFrame(4);
        }
        int noc = GetNoc();

        // Sixteen sides are written, so the array holds at least 16 slots even when
        // GetNoc() = 4 * (mNof - 1) is smaller.
        maSides = new TsSideSubst[Math.max(noc, 16)];
        int sic = 0;
        // This uses the same minor test as Construct3.
        int type = mMinor == 3003 ? 1 : 3;
        int sic0 = sic;
        // Java evaluates the index and then the arguments left to right, so with sic 0 this stores
        // side 0 with arguments 0, 0, 1 and leaves sic at 1; each side names itself and its
        // successor.
        maSides[sic] = new TsSideSubst(sic, sic++, sic, 1, 1, 0, 0);
        maSides[sic] = new TsSideSubst(sic, sic++, sic, 7, 0, 0, 0);
        maSides[sic] = new TsSideSubst(sic, sic++, sic, type, 2, 0, 0);
        // The last side of a loop names sic0 as its successor, which closes the loop of four.
        maSides[sic]
                = new TsSideSubst(sic, sic, sic0, 7, 2, 0, 0);
        sic++;
        // Frame 0 takes sides 0-3 and frame 1 sides 4-7; sides 8-15 are built but attached to no
        // frame.
        for (int s = 0; s < 4; s++) {
            maFrames[0].maSides[s] = maSides[sic0 + s];
        }
        sic0 = sic;
        maSides[sic]
                = new TsSideSubst(sic, sic++, sic, 7, 0, 1, 0);
        maSides[sic]
                = new TsSideSubst(sic, sic++, sic, 7, 2, 1, 0);
        maSides[sic]
                = new TsSideSubst(sic, sic++, sic, 4, 2, 1, 0);
        maSides[sic]
                = new TsSideSubst(sic, sic, sic0, 4, 0, 1, 0);
        sic++;
        for (int s = 0; s < 4; s++) {
            maFrames[1].maSides[s] = maSides[sic0 + s];
        }
        sic0 = sic;
        maSides[sic]
                = new TsSideSubst(sic, sic++, sic, 7, 2, 2, 0);
        maSides[sic]
                = new TsSideSubst(sic, sic++, sic, 4, 2, 2, 0);
        maSides[sic]
                = new TsSideSubst(sic, sic++, sic, 4, 0, 2, 0);
        maSides[sic]
                = new TsSideSubst(sic, sic, sic0, 7, 0, 2, 0);
        sic++;
        sic0 = sic;
        maSides[sic]
                = new TsSideSubst(sic, sic++, sic, 7, 0, 3, 0);
        maSides[sic]
                = new TsSideSubst(sic, sic++, sic, 4, 2, 3, 0);
        maSides[sic]
                = new TsSideSubst(sic, sic++, sic, 7, 2, 3, 0);

        maSides[sic]
                = new TsSideSubst(sic, sic, sic0, 4, 0, 3, 0);
        sic++;
    }

    @Override
    public int GetNof() {
        // Four corners for each of the mNof - 1 prototiles; with mNof 5 that is 16.
        return 4 * (mNof - 1);
    }

    @Override
    public int GetNoc() {
        return 4 * (mNof - 1);
    }

    @Override
    public int GetNos() {
        return 8;
    }

    @Override
    public int GetNop() {
        return 3;
    }

    @Override
    public int GetNom() {
        return 2 * mNof;
    }

    @Override
    public int GetNofOrientations() {
        return mNof * 2;
    }

    @Override
    public int GetNofPicIxs() {
        // This is sized for all ordered pairs, but Construct2 fills only the mNof·(mNof - 1)/2
        // indices of pairs i < j.
        return mNof * (mNof - 1);
    }

    @Override
    public int GetFrameFromPicIx(int pic) {
        return pic % 2;
    }

    @Override
    public MyMatrix GetFrameMatrix(int i, int j) {
        // Returns the identity for pairs with 0 and a rotation otherwise; diagonal entries are
        // never set and stay null.
        return maMatrices[i][j];
    }
}
