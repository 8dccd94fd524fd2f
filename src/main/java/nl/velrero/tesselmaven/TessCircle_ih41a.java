package nl.velrero.tesselmaven;

import javafx.geometry.Point2D;

import nl.velrero.gen.MyMatrix;

public class TessCircle_ih41a extends TessCircle {

	public TessCircle_ih41a(int nofRadials, double factor, double skew) {
		super(nofRadials, factor, skew);
	}

	@Override
	protected void ComputeParameters() {
		mValid = false;

		mAngle = (2.0 * Math.PI) / (double) mNofRadials;
		mValid = true;

		matSigma = MyMatrix.Rotate(mAngle);
		matSigmaInv = matSigma.Invert();

		// Tau-inverse rotates by the skew and scales by mFactor. The four corners then form a
		// rhombus.
		matTauInv = MyMatrix.Rotate(mSkew);
		matTauInv.AddScale(mFactor);
		matTau = matTauInv.Invert();

		// Check the four sides.
		Point2D[] corners = ComputeCorners(100.0);
		// Side 0,1 and side 2,3 are parallel.
		// Side 0,1 must not cross side 2,3.
		if (MyUtil.LineLine(corners[0], corners[1], corners[2], corners[3])) {
			mValidText = String.format("Side 0-1 crosses side 2-3");
			mValid = false;
		}
		// Side 1,2 and side 3,0 are also parallel.
		// Side 1,2 must not cross side 3,0.
		if (MyUtil.LineLine(corners[1], corners[2], corners[3], corners[0])) {
			mValidText = String.format("Side 1-2 crosses side 0-3");
			mValid = false;
		}

	} // Done ih41_ComputeParameters.

	// Create the four corner points for these parameters.
	// Start point is East angle of rhombus.
	@Override
	public Point2D[] ComputeCorners(double scale) {
		Point2D[] aCorners = new Point2D[4];

		Point2D base = new Point2D(scale, 0);
		aCorners[0] = base;
		aCorners[1] = TimesTauInv(base);
		aCorners[2] = TimesSigma(aCorners[1]);
		aCorners[3] = TimesSigma(base);

		return aCorners;
	} // Done Corners().

	// Find number of colors such that all tile colorings are unique.
	// Only odd radials will give a good tesselation, thus search only for two colors and a third when possible.
	@Override
	public int[] ComputeNofColorsCircle() {
		int noc = 2; // Might be bad.
		// PosMod keeps the remainder non-negative. Even radials stay at 2 colors. For 7 radials, 7
		// mod 3 = 1 and 7 mod 4 = 3, so noc is 4. With 1 radial every remainder is 1, so noc stays
		// 2.
		if (MyUtil.PosMod(mNofRadials, 2) == 1) {
			for (int c = 3; c < 31; c++) {
				if (MyUtil.PosMod(mNofRadials, c) != 1) {
					noc = c;
					break;
				}
			}
		}
		return new int[] { noc, 1, 1 };
	}

} // Done TessCircle_ih41a.
