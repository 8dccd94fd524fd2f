/*
 * Works like the other circle tessellations, but here corner 2 is the base point. Corner 0 is one
 * radial step away under sigma, and corners 1 and 3 are the images of the base under tau's inverse
 * and tau.
 */
package nl.velrero.tesselmaven;

import javafx.geometry.Point2D;

import nl.velrero.gen.MyMatrix;

public class TessCircle_ih44 extends TessCircle {

  public TessCircle_ih44( int nofRadials, @SuppressWarnings("SameParameterValue") double factor, double skew ) {
    super( nofRadials, factor, skew );
  }

  @Override
  protected void ComputeParameters() {

    mValid = false;
    mAngle = 2 * Math.PI / mNofRadials;
    mValid = true;
    matSigma = MyMatrix.Rotate( mAngle );
    matSigmaInv = matSigma.Invert();
    matTau = MyMatrix.Rotate( mAngle/2 + mSkew );
    matTau.AddScale( mFactor );
    // The inverse is built directly from the same rotation with the reciprocal factor, rather than
    // by inverting matTau; both use half the radial angle plus the skew.
    matTauInv = MyMatrix.Rotate( mAngle/2 + mSkew );
    matTauInv.AddScale( 1/mFactor );
    // Check for side intersections
    Point2D[] corners = ComputeCorners( 100 );
    // Sides 0-1 against 2-3, and 1-2 against 3-0, are the opposite side pairs of the
    // quadrilateral; if both pairs cross, the second message replaces the first.
    if ( MyUtil.LineLine( corners[0], corners[1], corners[2], corners[3] ) ) {
      mValidText = String.format("Side 0-1 crosses side 2-3");
      mValid = false;
    }
    if ( MyUtil.LineLine( corners[1], corners[2], corners[3], corners[0] ) ) {
      mValidText = String.format("Side 1-2 crosses side 0-3");
      mValid = false;
    }

  }
  @Override
  public Point2D[] ComputeCorners( double scale ) {
    Point2D[] aCorners = new Point2D[4];
    Point2D base = new Point2D( scale, 0 );
    aCorners[2] = base;
    aCorners[0] = TimesSigma( base );
    aCorners[1] = TimesTauInv( aCorners[2] );
    aCorners[3] = TimesTau( aCorners[2] );
    return aCorners;
  }

  @Override
  public int[] ComputeNofColorsCircle() {
    int noc = 2;
    return new int[] {noc,0,1};
  }
}
