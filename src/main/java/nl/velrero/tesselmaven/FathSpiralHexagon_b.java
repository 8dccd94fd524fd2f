/*
 * A hexagon tile variant that places its corners differently. ComputeParameters repeats the
 * parent's validation and matrix setup and adds a corner scale and a corner angle. ComputeCorners
 * builds all six corners from the point (scale, 0) using the mAngle1 turn, tau and its inverse.
 */
package nl.velrero.tesselmaven;

import javafx.geometry.Point2D;

import nl.velrero.gen.MyMatrix;

public class FathSpiralHexagon_b extends FathSpiralHexagon {

  public double dCornerScale = 0.0;
  public double dCornerAngle = 0.0;

  public FathSpiralHexagon_b(int nofArms1, int nofArms2, double relativeDiameter, double ratio, double skew) {
    super(nofArms1, nofArms2, relativeDiameter, ratio, skew);
    // Java runs this class's field initializers after super returns. That resets dCornerScale and
    // dCornerAngle to 0.0 after the overridden ComputeParameters set them during the parent
    // constructor, so it runs again here.
    ComputeParameters();
  }

  @Override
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

    mAngle1 = (2.0 * Math.PI + mSkew) / (mNofArms1 + 0.5 * mNofArms2); // basis angle

    double Ab = mAngle1 * (1.0 + 2.0 * mNofArms1 / mNofArms2);
    double hb0 = mAngle1 + 2.0 * (mAngle1 * mNofArms1 - 2.0 * Math.PI) / mNofArms2;
    double hb1 = 2.0 * mSkew / mNofArms2;

    Common.println(String.format("hb0 %f  hb1 %f", hb0, hb1));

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

    double Sk = Math.exp(mF * mAngle1 * mNofArms1 / mNofArms2);
    double Sa = (2.0 * Math.PI -  mNofArms1 * mAngle1) / mNofArms2;

    matTau = MyMatrix.Rotate(-Sa);
    matTau.AddScale(Sk);
    matTauInv = matTau.Invert();

    // With 1 - mRelativeDiameter as the exponent, the corner shift ranges from none at a relative
    // diameter of 1 to the full ekb step at 0. For example, ekb ≈ 0.6304 with 0.75 gives
    // 0.6304^0.25 ≈ 0.891, and hb1 is scaled the same way.
    double diameter = 1.0 - mRelativeDiameter;
    dCornerScale = Math.pow(ekb, diameter);

    dCornerAngle = hb1 * diameter;

    Common.println(String.format("dCornerScale: %7.3f, dCornerAngle: %7.3f, ExpFactor: %7.3f, Sk:  %7.3f, Sa:  %7.3f",
        dCornerScale, Math.toDegrees(dCornerAngle), mF, Sk , Math.toDegrees(-Sa)));
  }


  public FathSpiralHexagon_b(int nofArms1, int nofArms2, double relativeDiameter, double ratio, double skew, int iterFactor, int modW) {
    this(nofArms1, nofArms2, relativeDiameter, ratio, skew);
    mIterFactor = iterFactor;
    mModW = modW;
  }


  /**
   * Corners 0, 2 and 4 are the base point, its turn by mAngle1, and the tau image of that turn.
   * Corners 5, 3 and 1 repeat the pattern from the shifted point, with the inverse tau giving
   * corner 1. mDAlpha and mDBeta are not used here.
   */
  @Override
  public Point2D[] ComputeCorners(double scale) {

    Point2D[] aCorners = new Point2D[6];

    Point2D base = new Point2D(scale, 0.0);
    aCorners[0] = base;
    aCorners[2] = HexRotate(aCorners[0], mAngle1);
    aCorners[4] = TimesTau(aCorners[2]);
    MyMatrix mda = MyMatrix.Rotate(dCornerAngle);
    mda.AddScale(dCornerScale);
    aCorners[5] = mda.postMul(base);
    aCorners[3] = HexRotate(aCorners[5], mAngle1);
    aCorners[1] = TimesTauInv(aCorners[5]);

    return aCorners;
  }
}
