package nl.velrero.tesselmaven;

import javafx.geometry.Point2D;

import nl.velrero.gen.MyMatrix;

/**
 * Base of the circle tessellations. Subclasses override ComputeParameters, ComputeCorners and
 * ComputeNofColorsCircle. The constructors call ComputeParameters before any subclass constructor
 * body or field initializer runs, so overrides may use only the fields set here.
 */
public class TessCircle {

	public int mNofRadials = 7;
	public double mAngle = 0.0;
	public double mFactor = 1.1;
	public double mSkew = 0.0;

	// Top parameters.
	public double mTopFactor = 1.05;
	public double mTopSkew = 10.0;

	// Transformation matrices.
	public MyMatrix matSigma;
	public MyMatrix matSigmaInv;
	public MyMatrix matTau;
	public MyMatrix matTauInv;

	public boolean mValid = true;
	public String mValidText = "";
	
	// Alternative number of colors info.
	public int mIterFactor = 1;
	public int mModW = 1;

	public TessCircle(int nofRadials, double factor, double skew) {
		this.mNofRadials = nofRadials;
		// Keeps mFactor at 1 or above for positive input, e.g. 0.8 becomes 1.25. Zero gives
		// Infinity, and negative values pass unchanged.
		if (factor < 1.0)
			factor = 1.0 / factor;
		this.mFactor = factor;
		// Skew is given in degrees and stored in radians.
		this.mSkew = Math.toRadians(skew);

		// Order matters: the matrices and the validity must exist before anything calls
		// ComputeCorners. Only modW and iterFactor are kept from the color info; the color count
		// is dropped.
		ComputeParameters();
		
		int[] vw = ComputeNofColorsCircle();
	    mModW = vw[1];
	    mIterFactor = vw[2];

	}

	public TessCircle(int nofRadials, double factor, double skew, double top_factor, double top_skew) {
		this.mNofRadials = nofRadials;
		if (factor < 1.0)
			factor = 1.0 / factor;
		this.mFactor = factor;
		this.mSkew = Math.toRadians(skew);

		this.mTopFactor = top_factor;
		// Top skew is given in degrees and stored in radians.
		this.mTopSkew = Math.toRadians(top_skew);

		ComputeParameters();
		
		int[] vw = ComputeNofColorsCircle();
	    mModW = vw[1];
	    mIterFactor = vw[2];

	}

	// Compute the sigma and tau matrices and check wether they form a tessellation.
	// Must set mValid and mValidText.
	// Note: The matrix semantics map columns. I.e. 
	//   m00 m01 m02           x * m00 + y * m01 + m02
	//   m10 m11 m12 * (x, y)= x * m10 + y * m11 + m12
	//   0   0   1
	protected void ComputeParameters() {
		// The base class never forms a tessellation. Its matrices stay null, so the Times* methods
		// need a subclass that sets them.
		mValid = false;			
	}

	// Whether the sigma and tau matrices form a tessellation.
	public boolean IsValid() {
		return mValid;
	}

	// Apply matrix mSigma to the 2D point.
	public Point2D TimesSigma(Point2D pt) {
		return matSigma.postMul(pt);
	}

	// Apply matrix mTau to the 2D point.
	public Point2D TimesTau(Point2D pt) {
		return matTau.postMul(pt);
	}

	// Apply matrix mSigmaInv to the 2D point.
	public Point2D TimesSigmaInv(Point2D pt) {
		return matSigmaInv.postMul(pt);
	}

	// Apply matrix mTauInv to the 2D point.
	public Point2D TimesTauInv(Point2D pt) {
		return matTauInv.postMul(pt);
	}

	// Apply matrix mSigma to the 2D points in array.
	public Point2D[] TimesSigma(Point2D[] pts) {
		// Returns a new array of the same length and leaves the input untouched. An empty array
		// gives an empty result.
		int n = pts.length;
		Point2D[] npts = new Point2D[n];
		for (int i = 0; i < n; i++) {
			npts[i] = TimesSigma(pts[i]);
		}
		return npts;
	}

	// Apply matrix mTau to the 2D points in array.
	public Point2D[] TimesTau(Point2D[] pts) {
		int n = pts.length;
		Point2D[] npts = new Point2D[n];
		for (int i = 0; i < n; i++) {
			npts[i] = TimesTau(pts[i]);
		}
		return npts;
	}

	// Apply matrix mSigmaInv to the 2D points in array.
	public Point2D[] TimesSigmaInv(Point2D[] pts) {
		int n = pts.length;
		Point2D[] npts = new Point2D[n];
		for (int i = 0; i < n; i++) {
			npts[i] = TimesSigmaInv(pts[i]);
		}
		return npts;
	}

	// Apply matrix mTauInv to the 2D points in array.
	public Point2D[] TimesTauInv(Point2D[] pts) {
		int n = pts.length;
		Point2D[] npts = new Point2D[n];
		for (int i = 0; i < n; i++) {
			npts[i] = TimesTauInv(pts[i]);
		}
		return npts;
	}

	// Apply matrix mSigma to the matrix mm.
	public MyMatrix TimesSigma(MyMatrix mm) {
		return mm.preMul(matSigma);
	}

	// Apply matrix matTau to the matrix mm.
	public MyMatrix TimesTau(MyMatrix mm) {
		return mm.preMul(matTau);
	}

	// Apply matrix matSigmaInv to the matrix mm.
	public MyMatrix TimesSigmaInv(MyMatrix mm) {
		return mm.preMul(matSigmaInv);
	}

	// Apply matrix matTauInv to the matrix mm.
	public MyMatrix TimesTauInv(MyMatrix mm) {
		return mm.preMul(matTauInv);
	}

	// Create the four corner points for these parameters.
	// Start point is at East side of rhombus.
	public Point2D[] ComputeCorners(double scale) {
		// Corners in order: base, tau-inverse of base, sigma of that point, and sigma of base.
		Point2D[] aCorners = new Point2D[4];

		Point2D base = new Point2D(scale, 0);

		aCorners[0] = base;
		aCorners[1] = TimesTauInv(base);
		aCorners[2] = TimesSigma(aCorners[1]);
		aCorners[3] = TimesSigma(base);

		return aCorners;
	} // Done Corners().

	// Number of colors and coloring info { colors, modW, iterFactor }.
	// Default: 7 colors.
	public int[] ComputeNofColorsCircle() {
		int noc = 7;
		return new int[] { noc, 1, 1 };
	}
	
	// Tau-coloring info for the arcs in a circle with the given number of colors.
	// The return value is { c, 0, 1 }.
	public int[] ComputeNofColorsCircle(int c) {
		return new int[] { c, 0, 1 };
	}	

} // Done TessCircle.
