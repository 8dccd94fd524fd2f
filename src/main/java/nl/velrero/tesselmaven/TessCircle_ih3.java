/*
 * Builds a six-corner tile from the shared sigma rotation, reusing ih1a's matrix setup and
 * crossing checks. Because ih1a's ComputeParameters calls ComputeCorners through dynamic dispatch,
 * those checks test the corners built here. The array form of TimesTau is replaced by a mirror
 * followed by a matrix made from corners 5 and 1.
 */
package nl.velrero.tesselmaven;

import javafx.geometry.Point2D;

import nl.velrero.gen.MyMatrix;

public class TessCircle_ih3 extends TessCircle_ih1a {

	public TessCircle_ih3(int nofRadials, double factor, double skew, double top_factor, double top_skew) {
		super(nofRadials, factor, skew, top_factor, top_skew);
	}

	@Override
	public Point2D[] ComputeCorners(double scale) {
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

		ms = MyMatrix.Rotate(mTopSkew);
		ms.AddScale(1.0 / mTopFactor);
		// Corner 1 starts from base, the same point as corner 2, with the top rotation but the
		// reciprocal top scale.
		aCorners[1] = ms.postMul(base);
		
		return aCorners;
	} // Done ih3.ComputeCorners.
	
	// Mirror all points in the line through the origin and the first point.
    public Point2D[] MirrorHorizontal(Point2D[] pts) {
		int n = pts.length;
        Point2D[] npts = new Point2D[n];
        
        Point2D p_org = new Point2D(0.0, 0.0);
        Point2D p_0 = new Point2D(pts[0].getX(), pts[0].getY());

        for (int i = 0; i < n; i++) {
			npts[i] = MyUtil.PointMirror(p_org, p_0, pts[i]);
		}

        return npts;
    }
	
	@Override
	public Point2D[] TimesTau(Point2D[] pts) {
		int n = pts.length;
		// Needs at least six points, since points 5 and 1 are read; the single-point TimesTau
		// still uses matTau.
		Point2D[] npts = MirrorHorizontal(pts);
		
		MyMatrix m51 = MyMatrix.Multiply(pts[5], pts[1]);		
	    for (int i = 0; i < n; i++) {
			npts[i] = m51.postMul(npts[i]);
		}
	    
	    return npts;
	}  // Done ih3.TimesTau.
	
	// Only tau-colorings are possible in this form now (mirror group).
	@Override
	public int[] ComputeNofColorsCircle() {
		int cr0 = 4;
		for (int c = 4; c < 31; c += 2) {
			int cc = c / 2;
			if ( ( (mNofRadials - 1) % cc ) != 0 ) {
				cr0 = c;
				break;
			}	
		}
		int cr1 = 3;
		for (int c = 3; c < 31; c += 2) {
			if ( ( (mNofRadials - 1) % c ) != 0 ) {
				cr1 = c;
				break;
			}	
		}
		// Example with 7 radials: cr0 becomes 8 (6 mod 4 is 2) and cr1 becomes 5; 8 is below 10,
		// so 8 colors are returned.
		if (cr0 < 2 * cr1) {
			cr1 = cr0;
		}
		return new int[] { cr1, 1, 1 };
	}
	
} // Done ih3.
