package nl.velrero.tesselmaven;

import javafx.geometry.Point2D;

import nl.velrero.gen.MyMatrix;

public class TessCircle_ih1a extends TessCircle {

	public TessCircle_ih1a(int nofRadials, double factor, double skew, double top_factor, double top_skew) {
		super(nofRadials, factor, skew, top_factor, top_skew);
	}
	
	@Override
	protected void ComputeParameters() {
		mValid = false;
		
		// The rotation angle per radial, e.g. 7 radials gives 2π/7 ≈ 0.898 rad (about 51.4°).
		mAngle = (2.0 * Math.PI) / (double) mNofRadials;
		mValid = true;

		matSigma = MyMatrix.Rotate(mAngle);
		matSigmaInv = matSigma.Invert();

		// Tau-inverse rotates by both skews together and scales by both factors, e.g. 1.1 * 1.05 =
		// 1.155.
		matTauInv = MyMatrix.Rotate(mSkew + mTopSkew);
		double hf = mFactor * mTopFactor;
		matTauInv.AddScale(hf);		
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
		// Side 1,2 must not cross side 4,5 or side 0,5.
		// Side 2,3 and side 4,5 are parallel.
		if (MyUtil.LineLine(corners[1], corners[2], corners[4], corners[5])) {
			mValidText = String.format("Side 1-2 crosses side 4-5");
			mValid = false;
		}
		if (MyUtil.LineLine(corners[1], corners[2], corners[0], corners[5])) {
			mValidText = String.format("Side 1-2 crosses side 0-5");
			mValid = false;
		}
		// Side 2,3 must not cross side 0,5.
		if (MyUtil.LineLine(corners[2], corners[3], corners[0], corners[5])) {
			mValidText = String.format("Side 2-3 crosses side 0-5");
			mValid = false;
		}		
		
	} // Done ComputeParameters.
	
	// Create the six corner points for these parameters.
	// Start point is at East side of rhombus.
	// Note: the matrices mTau, etc. map columns.
	@Override
	public Point2D[] ComputeCorners(double scale) {
        // Corner 2 is the base and corners 0 and 5 are the sigma images of 2 and 3. Corner 4 is
        // the top map of 3, and corner 1 is the inverse top map of 0.
        Point2D[] aCorners = new Point2D[6];

        Point2D base = new Point2D(scale, 0);
        aCorners[2] = base;
        aCorners[0] = TimesSigma(aCorners[2]);
        MyMatrix ms = MyMatrix.Rotate(mSkew);
        ms.AddScale(mFactor);
        aCorners[3] = ms.postMul(aCorners[2]);
        aCorners[5] = TimesSigma(aCorners[3]);
        ms = MyMatrix.Rotate(mTopSkew);
        ms.AddScale(mTopFactor);
        aCorners[4] = ms.postMul(aCorners[3]);

        // ms still holds the top-skew/top-factor matrix at this point.
        aCorners[1] = ms.Invert().postMul(aCorners[0]);

        return aCorners;
    } // Done Corners().
	
	// Only modulo colorings get enough exculsive groups + colors.
	// Find number of colors such that all tile colorings 
	// are unique. Search over small radials' configurations.
	// (< 31 colors, only tau-colorings, 1 group).
	@Override
	public int[] ComputeNofColorsCircle() {
		// Takes the first c with (n-1) % c != 0, then the first d >= 2 with (n-d) % c != 0. For 7
		// radials: c=3 fails (6 % 3 = 0), c=4 passes, and d=2 gives 5 % 4 = 1, so the result is
		// {4, 1, 1}. Falls back to {3, 1, 1} when no c below 31 fits.
		for (int c = 3; c < 31; c++) {
			if ( ( (mNofRadials - 1) % c ) != 0 ) {
				for (int d = 2; d < c; d++) {
					if ( ( (mNofRadials - d) % c ) != 0) {
						return new int[] { c, 1, d - 1 };
					}
				}
			}
		}
		return new int[] { 3, 1, 1 };
	}

}
