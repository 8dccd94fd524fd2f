package nl.velrero.tesselmaven;

import javafx.geometry.Point2D;

import nl.velrero.gen.MyMatrix;

public class TessCircle_ih1b extends TessCircle_ih1a {

	public TessCircle_ih1b(int nofRadials, double factor, double skew, double top_factor, double top_skew) {
		super(nofRadials, factor, skew, top_factor, top_skew);
	}

	@Override
	protected void ComputeParameters() {
		mValid = false;

		mAngle = (2.0 * Math.PI) / (double) mNofRadials;
		mValid = true;

		matSigma = MyMatrix.Rotate(mAngle);
		matSigmaInv = matSigma.Invert();

		// The horizontal side0-1 is half the horizontal side 3-4.
		// The angle(1-2, x-as) should equal angle(1-2, 0-1), etc.
		// Thus the angle(1-3) is half 720 degrees - angle(3-4 , 0-1).
		// The matrix Sigma-1 should map side 3-4 on side 5-0.
		// Note that this angle is the same as angle(0-1, 5-0).
		double alpha = (mAngle - mSkew - 2 * mTopSkew) / 2.0;
		// Unlike ih1a, tau-inverse here scales by mTopFactor alone.
		matTauInv = MyMatrix.Rotate(alpha + mSkew + mTopSkew);
		matTauInv.AddScale(mTopFactor);
		matTau = matTauInv.Invert();

		// Check the six sides.
		Point2D[] corners = ComputeCorners(100.0);
		// Side 0,5 and side 3,4 are parallel.
		// Side 1,2 must not cross side 0,5.
		if (MyUtil.LineLine(corners[1], corners[2], corners[0], corners[5])) {
			mValidText = String.format("Side 1-2 crosses side 0-5");
			mValid = false;
		}

		// Side 2,3 must not cross side 4,5.
		if (MyUtil.LineLine(corners[2], corners[3], corners[4], corners[5])) {
			mValidText = String.format("Side 2-3 crosses side 4-5");
			mValid = false;
		}

	} // Done ComputeParameters.

	// Create the six corner points for these parameters.
	// Start point is at East side of rhombus.
	@Override
	public Point2D[] ComputeCorners(double scale) {
		// Must match the alpha used in ComputeParameters, or the corners and tau disagree.
		double alpha = (mAngle - mSkew - 2 * mTopSkew) / 2.0;
		MyMatrix msa = MyMatrix.Rotate(alpha);

		Point2D[] aCorners = new Point2D[6];

		Point2D base = new Point2D(scale, 0);
		aCorners[1] = base;
		aCorners[0] = msa.postMul(aCorners[1]);
		MyMatrix ms = MyMatrix.Rotate(mSkew);
		ms.AddScale(mFactor);
		aCorners[3] = ms.postMul(aCorners[1]);
		aCorners[4] = msa.postMul(aCorners[3]);

		// Corner 2 uses the negative top skew, and corner 5 undoes that same map from corner 4.
		MyMatrix mss = MyMatrix.Rotate(-mTopSkew);
		mss.AddScale(mTopFactor);
		aCorners[2] = mss.postMul(aCorners[1]);
		aCorners[5] = mss.Invert().postMul(aCorners[4]);

		return aCorners;
	} // Done Corners().

	// Only tau-colorings are good (no color can be mapped to double tiles).
	// < 31 colors (1 group).
	@Override
	public int[] ComputeNofColorsCircle() {
		// A fixed 3 colors with modW 0, whatever the number of radials.
		return new int[] { 3, 0, 1 };
	}

}
