package nl.velrero.tesselmaven;

import javafx.geometry.Point2D;

import nl.velrero.gen.MyMatrix;

public class TessCircle_ih1c extends TessCircle {

	public TessCircle_ih1c(int nofRadials, double factor, double skew) {
		super(nofRadials, factor, skew);
	}

	@Override
	protected void ComputeParameters() {
		mValid = false;

		mAngle = (2.0 * Math.PI) / (double) mNofRadials;
		mValid = true;

		matSigma = MyMatrix.Rotate(mAngle);
		matSigmaInv = matSigma.Invert();

		matTauInv = MyMatrix.Rotate(mAngle / 2.0);
		// Scale grows with the half angle, e.g. 6 radials gives cos 30° ≈ 0.866, and factor 1.1
		// gives about 1.27. Two radials put the cosine near zero and make the scale explode.
		double hf = mFactor / Math.cos(mAngle / 2.0);
		matTauInv.AddScale(hf);
		matTau = matTauInv.Invert();

		// Check the six sides.
		Point2D[] corners = ComputeCorners(100.0);
		// Side 2,3 and side 4,5 are parallel.
		// Side 2,3 must not cross side 4,5.
		if (MyUtil.LineLine(corners[2], corners[3], corners[4], corners[5])) {
			mValidText = String.format("Side 2-3 crosses side 4-5");
			mValid = false;
		}
		// Side 0,5 and side 3,4 are also parallel.
		// Side 0,5 must not cross side 3,4.
		if (MyUtil.LineLine(corners[0], corners[5], corners[3], corners[4])) {
			mValidText = String.format("Side 0-5 crosses side 3-4");
			mValid = false;
		}

	} // Done ComputeParameters.

	// Create the six corner points for these parameters.
	// Start point is at East side of rhombus.
	@Override
	public Point2D[] ComputeCorners(double scale) {
		Point2D[] aCorners = new Point2D[6];

		Point2D base = new Point2D(scale, 0);
		
		aCorners[2] = base;

		MyMatrix ms = MyMatrix.Rotate(mSkew);
		// A skew near ±90° drives cos(mSkew) toward zero and the scale toward infinity.
		double hf = mFactor / Math.cos(mSkew);
		ms.AddScale(hf);
		aCorners[3] = ms.postMul(aCorners[2]);

		aCorners[0] = TimesSigma(aCorners[2]);

		// Corner 1 starts at the midpoint of corners 0 and 2. It then gets the same skew rotation
		// as corner 3, but without mFactor.
		aCorners[1] = (aCorners[0].add(aCorners[2])).multiply(0.5);
		ms = MyMatrix.Rotate(mSkew);
		hf = 1.0 / Math.cos(mSkew);
		ms.AddScale(hf);
		aCorners[1] = ms.postMul(aCorners[1]);

		// Corner 4 comes from tau-inverse, not from the local skew matrix.
		aCorners[4] = TimesTauInv(aCorners[2]);
		aCorners[5] = TimesSigma(aCorners[3]);

		return aCorners;
	} // Done Corners().
	
	// Only modulo colorings get enough exculsive groups + colors.
	// Find number of colors such that all tile colorings 
	// are unique. Search over small radials' configurations.
	// (< 31 colors, only tau-colorings, 1 group).
	@Override
	public int[] ComputeNofColorsCircle() {
		// Same search as ih1a: 7 radials gives {4, 1, 1}.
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

} // Done TessCircle_ih1c.
