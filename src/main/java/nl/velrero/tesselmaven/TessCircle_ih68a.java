package nl.velrero.tesselmaven;

import javafx.geometry.Point2D;

import nl.velrero.gen.MyMatrix;

/**
 * Circle tessellation of isohedral type 68, variant a (minor 2681). Written for the missing class
 * of NewCircle_ratio_Dialog's minors; [E] marks what the code forces, [W] what was chosen:
 * - parameters are those of NewCircle_ratio_Dialog ("radials ratio"), so no skew: the
 *   constructor passes skew 0 to TessCircle [E: dialog format "%d %s"];
 * - TesselImage gives 12/2681 a single identity matrix (its default branch) and DrawCircleNormal
 *   (repeat 70) places sigma^i tau^j copies, so the tile relations are sigma/tau similarities plus
 *   the mirror symmetry of the tile itself [E for the drawer, W for the mirror];
 * - the corners are built as in TessCircle_ih41a (annular sector: c1 = tauInv(c0), c2 =
 *   sigma(c1), c3 = sigma(c0)) with tau a pure scaling. Without skew the sector is symmetric in
 *   the bisector ray of c0 and c3; keeping that symmetry makes the radial sides 0 and 2 straight
 *   (they lie on mirror lines of the tiling) and the arc sides 1 and 3 mirror symmetric
 *   (TsSide.TYPE_BASE_MIRROR), which is what Arrow's midFraction 0.5 for 2681/2682 draws
 *   symmetrically.
 */
public class TessCircle_ih68a extends TessCircle {

	public TessCircle_ih68a(int nofRadials, double factor) {
		super(nofRadials, factor, 0.0);
	}

	@Override
	protected void ComputeParameters() {
		mValid = false;
		if (mNofRadials < 3) {
			mValidText = String.format("Number of radials must be at least 3.");
			return;
		}
		if (!(mFactor > 1.0) || Double.isInfinite(mFactor)) {
			mValidText = String.format("Ratio must be positive and differ from 1.");
			return;
		}

		mAngle = (2.0 * Math.PI) / (double) mNofRadials;
		mValid = true;
		mValidText = "";

		matSigma = MyMatrix.Rotate(mAngle);
		matSigmaInv = matSigma.Invert();

		// Tau-inverse only scales by mFactor: the rings are concentric annuli.
		matTauInv = MyMatrix.Rotate(mSkew);
		matTauInv.AddScale(mFactor);
		matTau = matTauInv.Invert();

		Point2D[] corners = ComputeCorners(100.0);
		if (MyUtil.LineLine(corners[0], corners[1], corners[2], corners[3])) {
			mValidText = String.format("Side 0-1 crosses side 2-3");
			mValid = false;
		}
		if (MyUtil.LineLine(corners[1], corners[2], corners[3], corners[0])) {
			mValidText = String.format("Side 1-2 crosses side 0-3");
			mValid = false;
		}
	}

	// Neighbours: sigma^(+-1) in the same ring, tau^(+-1) in the next rings. Colour =
	// iter*1 + arm*1 (mod c): 2 colours for an even number of radials, else the smallest c >= 3
	// with (radials - 1) mod c != 0 (the same rule as TessCircle_ih41a).
	@Override
	public int[] ComputeNofColorsCircle() {
		int noc = 2;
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
}
