package nl.velrero.tesselmaven;

import javafx.geometry.Point2D;

import nl.velrero.gen.MyMatrix;

/**
 * Circle tessellation of isohedral type 68, variant b (minor 2682). Written for the missing class
 * of NewCircle_ratio_Dialog's minors; [E] marks what the code forces, [W] what was chosen:
 * - parameters "radials ratio" of NewCircle_ratio_Dialog, no skew [E: dialog format];
 * - one identity matrix in TesselImage, DrawCircleNormal (repeat 70) [E];
 * - corners as TessCircle_ih41b with skew 0: tau turns by half a radial step, so the tile is a
 *   kite c0, c1, c2, c3 with c1 (outer tip) and c3 (inner tip) on the bisector ray of c0 and c2.
 *   The kite is symmetric in that ray: side 1 is the mirror image of side 0 and side 3 that of
 *   side 2, each pair sharing a tip corner. Arrow draws such corner-sharing pairs as arcs with
 *   rotate_fraction 0.3 for 2681/2682 (Arrow.java constructor) [E for Arrow, W for the match].
 */
public class TessCircle_ih68b extends TessCircle {

	public TessCircle_ih68b(int nofRadials, double factor) {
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

		mAngle = 2.0 * Math.PI / mNofRadials;
		mValid = true;
		mValidText = "";
		matSigma = MyMatrix.Rotate(mAngle);
		matSigmaInv = matSigma.Invert();
		// Tau-inverse turns by half a radial step and scales by mFactor (skew 0).
		matTauInv = MyMatrix.Rotate(mAngle / 2 + mSkew);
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

	// Kite: c0 = base, c1 = outer tip, c2 = base one radial step on, c3 = inner tip.
	@Override
	public Point2D[] ComputeCorners(double scale) {
		Point2D[] aCorners = new Point2D[4];
		Point2D base = new Point2D(scale, 0);
		aCorners[0] = base;
		aCorners[1] = TimesTauInv(base);
		aCorners[2] = TimesSigma(base);
		aCorners[3] = TimesTau(aCorners[2]);
		return aCorners;
	}

	// Every neighbour lies in the previous or next ring (tau, tau*sigma), so colouring by ring
	// parity is proper: {2 colours, modW 0, iterFactor 1}, as TessCircle_ih41b.
	@Override
	public int[] ComputeNofColorsCircle() {
		int noc = 2;
		return new int[] { noc, 0, 1 };
	}
}
