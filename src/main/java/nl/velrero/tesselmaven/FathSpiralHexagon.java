/*
 * Derives the geometry of a hexagon tile for a spiral tiling with two arm counts, and picks a
 * coloring for it. The constructor runs ComputeParameters, which checks the inputs and builds the
 * growth factor mF and the matrices sigma and tau with their inverses. It then runs one color
 * search and keeps the search's step and iteration values in mModW and mIterFactor. ComputeCorners
 * reads those results, so it needs mValid to be true.
 */
package nl.velrero.tesselmaven;

import javafx.geometry.Point2D;

import nl.velrero.gen.MyMatrix;

public class FathSpiralHexagon  {

  public int mNofArms1 = 7;
  public int mNofArms2 = 3;
  public double mRelativeDiameter = 0.75;
  public double mRatio = 0.5;
  public double mSkew = 10.0;
  public double mF = 1.0;
  public double mDAlpha = 0.0;
  public double mDBeta = 0.0;
  public double mAngle1 = 0.0;
  public MyMatrix matSigma, matTau;
  public MyMatrix matSigmaInv, matTauInv;
  public int mIterFactor = 1;
  public int mModW = 1;
  public boolean mValid = true;
  public String mValidText = "";

  public FathSpiralHexagon(int nofArms1, int nofArms2, double relativeDiameter, double ratio, double skew) {
    mNofArms1 = nofArms1;
    mNofArms2 = nofArms2;
    mRelativeDiameter = relativeDiameter;
    mRatio = ratio;
    // Skew arrives in degrees and is kept in radians, the unit every later formula uses.
    mSkew = Math.toRadians(skew);
    ComputeParameters();
    int[] vw;
    if (mRelativeDiameter == 1.0) {
      vw = ComputeNofColorsSpiralHexagon4();
    } else {
      vw = ComputeNofColorsSpiralHexagon();
    }
    mModW = vw[1];
    mIterFactor = vw[2];
  }

  /**
   * Each failed check stores its message in mValidText, prints it and returns with mValid false,
   * leaving the matrices untouched. Example with 7 and 3 arms, skew 0 and ratio 0.5: gb = 1, gdet
   * = 0.3696, ekb ≈ 0.6304, kb ≈ -0.4614, Ab ≈ 4.189, so mF ≈ -0.110.
   */
  protected void ComputeParameters() {
    mValid = false;
    if (mRelativeDiameter < 0.0) {
      mValidText = String.format("Factor diameter must be positive or zero.");
      Common.println(mValidText);
      return;
    }
    if (mRelativeDiameter > 1.0) {
      mValidText = String.format("Factor diameter must be at most 1.0 .");
      Common.println(mValidText);
      return;
    }
    if (mRatio <= 0.0) {
      mValidText = String.format("Radial ratio must be positive.");
      Common.println(mValidText);
      return;
    }

    // Each arm of the second count counts as half an arm, so 7 and 3 arms without skew give 2π/8.5
    // ≈ 0.739 rad.
    mAngle1 = (2.0 * Math.PI + mSkew) / (mNofArms1 + 0.5 * mNofArms2); // basis angle

    // mRelativeDiameter splits the basis angle in two, so 0.75 gives mDBeta ≈ 0.554 rad and
    // mDAlpha ≈ 0.185 rad.
    double kk = mAngle1 * mRelativeDiameter; // distance to move present point
    mDBeta = kk;
    mDAlpha = mAngle1 - kk;

    double Ab = mAngle1 * (1.0 + 2.0 * mNofArms1 / mNofArms2);
    double hb0 = mAngle1 + 2.0 * (mAngle1 * mNofArms1 - 2.0 * Math.PI) / mNofArms2;
    double hb1 = 2.0 * mSkew / mNofArms2;

    Common.println(String.format("hb0 %f  hb1 %f", hb0, hb1));

    // ekb is the smaller root of x² - 2·gb·x + gc; a negative discriminant means the ratio is too
    // small for the skew.
    double gb = Math.cos(hb1);
    double A_ratio = mAngle1 * mRatio;
    double gc = 1.0 - A_ratio * A_ratio;
    double gdet = gb * gb - gc;
    if (gdet < 0.0) {
      // no solution for ekb
      double ratio_min = Math.sqrt(1.0 - gb * gb) / mAngle1;
      mValidText = String.format("Ratio must be bigger than: %s", MyUtil.Double2String73(ratio_min));
      Common.println(mValidText);
      return;
    }

    gdet = Math.sqrt(gdet);
    double ekb = gb - gdet; // = exp(kb)
    double ekb2 = gb + gdet;
    Common.println(String.format("gdet: %7.3f, ekb: %7.3f, ekb2: %7.3f", gdet, ekb, ekb2));
    // With zero skew, ekb = 1 - mAngle1·mRatio, so the ratio must stay below 1/mAngle1 ≈ 1.353,
    // the same value ratio_max gives.
    if (ekb <= 0.0) {
      double ratio_max =  Math.sqrt(1.0 - gb * gb + gb) / mAngle1;
      mValidText = String.format("Ratio must be smaller than: %s", MyUtil.Double2String73(ratio_max));
      Common.println(mValidText);
      return;
    }

    mValid = true;
    double kb = Math.log(ekb);
    mF = kb / Ab;
    matSigma = GetTransformMatrix(mAngle1);
    matSigmaInv = matSigma.Invert();

    // In the example, Sa ≈ 0.370 rad and Sk ≈ 0.827.
    double Sk = Math.exp(mF * mAngle1 * mNofArms1 / mNofArms2);
    double Sa = (2.0 * Math.PI -  mNofArms1 * mAngle1) / mNofArms2;

    matTau = MyMatrix.Rotate(-Sa);
    matTau.AddScale(Sk);
    matTauInv = matTau.Invert();

    Common.println(String.format("mDAlpha: %7.3f, mDBeta: %7.3f, ExpFactor: %7.3f, Sk:  %7.3f, Sa:  %7.3f",
        Math.toDegrees(mDAlpha), Math.toDegrees(mDBeta), mF, Sk , Math.toDegrees(-Sa)));
  }

  public FathSpiralHexagon(int nofArms1, int nofArms2, double relativeDiameter, double ratio, double skew, int iterFactor, int modW) {
    this(nofArms1, nofArms2, relativeDiameter, ratio, skew);
    mIterFactor = iterFactor;
    mModW = modW;
  }

  public boolean IsValid() {
    return mValid;
  }

  public Point2D TimesSigma(Point2D pt) {
    return matSigma.postMul(pt);
  }

  public Point2D TimesTau(Point2D pt) {
    return matTau.postMul(pt);
  }

  public Point2D TimesSigmaInv(Point2D pt) {
    return matSigmaInv.postMul(pt);
  }

  public Point2D TimesTauInv(Point2D pt) {
    return matTauInv.postMul(pt);
  }

  /**
   * Pairs a turn by da with the factor exp(mF·da), so equal turns give equal scale steps along the
   * spiral.
   */
  public MyMatrix GetTransformMatrix(double da) {
    MyMatrix mda = MyMatrix.Rotate(da);
    double sda = Math.exp(mF * da);
    mda.AddScale(sda);
    return mda;
  }

  public Point2D HexRotate(Point2D pt, double da) {
    MyMatrix mda = GetTransformMatrix(da);
    return mda.postMul(pt);
  }


  /**
   * Fills the corners out of index order because corner 2 is built from corner 5, and corner 3
   * from corner 4.
   */
  public Point2D[] ComputeCorners(double scale) {

    Point2D[] aCorners = new Point2D[6];

    Point2D base = new Point2D(scale, 0.0);
    aCorners[0] = base;
    aCorners[1] = HexRotate(base, mDAlpha);

    Point2D Point_S = TimesTau(base);
    aCorners[5] = HexRotate(Point_S, mDAlpha);
    aCorners[2] = HexRotate(aCorners[5], mDBeta);

    Point2D Point_S2 = TimesTau(Point_S);
    aCorners[4] = TimesSigma(Point_S2);
    aCorners[3] = HexRotate(aCorners[4], mDAlpha);

    return aCorners;
  }

  /**
   * Row r below n2 starts at r·w, row n2 starts at n1, and the last row starts at n1 plus w, or at
   * n1 plus n1 when n2 is 1. Even cells get (start + i/2) mod v. The check fails when a cell
   * matches the cell above it, the cell above and two columns left, or the cell two rows up and
   * two columns left.
   */
  private boolean CheckColorsSpiralHexagon(int n1, int n2, int v, int w) {
    int nc = 5;
    int[][] colors = new int[n2 + 2][nc];
    int r;
    for (r=0; r<n2; r++) {
      int offset = r * w;
      for (int i = 0; i < nc; i++) {
        if (i%2 == 0) {
          int c = (offset + i/2) % v;
          colors[r][i] = c;
          if (r > 0) {
            if (colors[r-1][i] == c) {
              return false;
            }
            if (i > 0) {
              if (colors[r-1][i-2] == c) {
                return false;
              }
              if (r > 1) {
                if (colors[r-2][i-2] == c) {
                  return false;
                }
              }
            }
          }
        } else {
          colors[r][i] = -1;
        }
      }
    }
    r = n2;
    int offset = n1;
    for (int i=0; i<nc; i++) {
      if (i%2 == 0) {
        int c = (offset + i/2) % v;
        colors[r][i] = c;
        if (r > 0) {
          if (colors[r-1][i] == c) {
            return false;
          }
          if (i > 0) {
            if (colors[r-1][i-2] == c) {
              return false;
            }
            if (r > 1) {
              if (colors[r-2][i-2] == c) {
                return false;
              }
            }
          }
        }
      } else {
        colors[r][i] = -1;
      }
    }
    r = n2+1;
    offset = n1 + (n2 > 1 ? w : n1);
    for (int i=0; i<nc; i++) {
      if (i%2 == 0) {
        int c = (offset + i/2) % v;
        colors[r][i] = c;
        if (r > 0) {
          if (colors[r-1][i] == c) {
            return false;
          }
          if (i > 0) {
            if (colors[r-1][i-2] == c) {
              return false;
            }
            if (r > 1) {
              if (colors[r-2][i-2] == c) {
                return false;
              }
            }
          }
        }
      } else {
        colors[r][i] = -1;
      }
    }
    return true;
  }

  /**
   * Tries each w up to v-2 before moving to the next v, and returns the first pair that passes as
   * {v, w, 1}, or null if none does. For 7 and 3 arms, the first try, v = 4 and w = 1, passes.
   */
  public int[] ComputeNofColorsSpiralHexagon() {

    for(int v=4; v<20; v++) {
      for(int w=1; w<=v-2; w++) {
        if (CheckColorsSpiralHexagon(mNofArms1, mNofArms2, v, w)) {
          return new int[] {v, w, 1};
        }
      }
    }
    return null;
  }

  /**
   * The check fails exactly when v divides n1, which matches the cell above, or divides n1 + 1,
   * which matches the cell above and to the left.
   */
  private boolean CheckColorsSpiralHexagon4(int n1, int n2, int v) {
    int nc = 5;
    int[][] colors = new int[n2 + 1][nc];
    int r = 0;
    for (int i=0; i<nc; i++) {
      int c = i % v;
      colors[r][i] = c;
    }

    r = 1;
    int offset = n1;
    for (int i=0; i<nc; i++) {
      int c = (offset + i) % v;
      colors[r][i] = c;
      if (colors[r-1][i] == c) {
        return false;
      }
      if (i > 0) {
        if (colors[r-1][i-1] == c) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * With one arm in the second count, it returns the smallest passing v, for example 3 for seven
   * arms, or null if none passes. With more arms, it fixes 2 colors for an even count and 3 for an
   * odd one, with iteration factor 0.
   */
  public int[] ComputeNofColorsSpiralHexagon4() {

    switch (mNofArms2) {
      case 1:
        for (int v = 3; v < 20; v++) {
          if (CheckColorsSpiralHexagon4(mNofArms1, mNofArms2, v)) {
            return new int[]{v, 0, 1};
          }
        }
        return null;
      default:
        // 2, 3, 4 ...
        if (mNofArms2 % 2 == 0) {return new int[]{2, 1, 0};}
        else {return new int[]{3, 1, 0};}
    }
  }
}
