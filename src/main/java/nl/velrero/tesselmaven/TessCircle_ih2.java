package nl.velrero.tesselmaven;

import javafx.geometry.Point2D;

import nl.velrero.gen.MyMatrix;

public class TessCircle_ih2 extends TessCircle_ih1a {

	public TessCircle_ih2(int nofRadials, double factor, double skew, double top_factor, double top_skew) {
		super(nofRadials, factor, skew, top_factor, top_skew);
	}

	@Override
	protected void ComputeParameters() {
		// Sets mValid true directly; any failed check below turns it false.
		mAngle = (2.0 * Math.PI) / (double) mNofRadials;
		mValid = true;

		matSigma = MyMatrix.Rotate(mAngle);
		matSigmaInv = matSigma.Invert();

		// Same alpha and tau as ih1b.
		double alpha = (mAngle - mSkew - 2 * mTopSkew) / 2.0;
		matTauInv = MyMatrix.Rotate(alpha + mSkew + mTopSkew);
		matTauInv.AddScale(mTopFactor);

		matTau = matTauInv.Invert();

		// Check the six sides.
		Point2D[] corners = ComputeCorners(100.0);
		// Side 0,5 and side 3,4 are parallel.
		// Side 0,1 must not cross side 2,3 or side 3,4 or side 4,5.
		if (MyUtil.LineLine(corners[0], corners[1], corners[2], corners[3])) {
			mValidText = String.format("Side 0-1 crosses side 2-3");
			mValid = false;
		}
		if (MyUtil.LineLine(corners[0], corners[1], corners[3], corners[4])) {
			mValidText = String.format("Side 0-1 crosses side 3-4");
			mValid = false;
		}
		if (MyUtil.LineLine(corners[0], corners[1], corners[4], corners[5])) {
			mValidText = String.format("Side 0-1 crosses side 4-5");
			mValid = false;
		}
		// Side 0,5 must not cross side 2,3 or side 3,4 or side 1,2.
		if (MyUtil.LineLine(corners[0], corners[5], corners[2], corners[3])) {
			mValidText = String.format("Side 0-5 crosses side 2-3");
			mValid = false;
		}
		if (MyUtil.LineLine(corners[0], corners[5], corners[3], corners[4])) {
			mValidText = String.format("Side 0-5 crosses side 3-4");
			mValid = false;
		}
		if (MyUtil.LineLine(corners[0], corners[5], corners[1], corners[2])) {
			mValidText = String.format("Side 0-5 crosses side 1-2");
			mValid = false;
		}
		// Side 2,3 must not cross side 4,5.
		if (MyUtil.LineLine(corners[2], corners[3], corners[4], corners[5])) {
			mValidText = String.format("Side 2-3 crosses side 4-5");
			mValid = false;
		}
		// Side 1,2 and side 3,4 are parallel.
		// Side 1,2 must not cross side 3,4.
		if (MyUtil.LineLine(corners[1], corners[2], corners[3], corners[4])) {
			mValidText = String.format("Side 1-2 crosses side 3-4");
			mValid = false;
		}

	} // Done ComputeParameters.

	// Create the six corner points for these parameters.
	// Start point is at East side of rhombus.
	@Override
	public Point2D[] ComputeCorners(double scale) {
		Point2D[] aCorners = new Point2D[6];

		Point2D base = new Point2D(scale, 0);

		// The sides 0-1 and 3-4 must have half the length of 2-3 and 0-2.
		// Thus factor sigma is squareroot of factor Omega.
		double sigma = Math.sqrt(mFactor);

		aCorners[0] = base;

		MyMatrix ms = MyMatrix.Rotate(mSkew);
		ms.AddScale(sigma);
		aCorners[1] = ms.postMul(aCorners[0]);

		// The angle(0-2 , 0-1) is half kappa = angle(0-1 , 3-4).
		double topAngle = (mAngle / 2.0) - mTopSkew;
		MyMatrix mss = MyMatrix.Rotate(topAngle);
		mss.AddScale(mTopFactor);
		// Multiply means first vector then matrix.
		aCorners[2] = mss.postMul(aCorners[1]);

		// The angle(0-1 , 2-3) is 360 ° - 2kappa = 2 angle(0-1 , 3-4) and
		// symmetric to angle(0-1 , 2-3) around 0-1.
		double skew2 = 2.0 * mTopSkew - mSkew;
		MyMatrix ms2 = MyMatrix.Rotate(skew2);

		ms2.AddScale(1.0 / sigma);

		// Remember: forward = multiply with inverse!
		aCorners[3] = ms2.postMul(aCorners[2]);

		// Corners 4 and 5 are corners 2 and 1 pulled toward the origin, e.g. by 1/1.21 ≈ 0.826.
		// This makes side 4-5 parallel to side 1-2.
		aCorners[4] = aCorners[2].multiply(1.0 / mFactor);
		aCorners[5] = aCorners[1].multiply(1.0 / mFactor);

		return aCorners;
	} // Done Corners().

	// Only tau-colorings are good (no color can be mapped to double tiles).
	// < 31 colors (1 group).
	@Override
	public int[] ComputeNofColorsCircle() {
		// A fixed 3 colors with modW 0, whatever the number of radials.
		return new int[] { 3, 0, 1 };
	}

} // Done TessCircle_ih2.
