/*
 * Computes a ring of quadrilateral tiles: sigma rotates by 2π divided by the radial count, tau
 * pairs a rotation by half that angle plus the skew with the factor, and tau's inverse uses the
 * reciprocal factor. ComputeParameters fills these matrices, then calls ComputeCorners at scale
 * 100 to flag crossing opposite sides in mValid and mValidText.
 */
package nl.velrero.tesselmaven;

import javafx.geometry.Point2D;

import nl.velrero.gen.MyMatrix;

// Same computations as TessCircle_ih44
public class TessCircle_ih69 extends TessCircle {

  public TessCircle_ih69( int nofRadials, double factor, double skew ) {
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
    matTauInv = MyMatrix.Rotate( mAngle/2 + mSkew );
    matTauInv.AddScale( 1/mFactor );
    // Check for side intersections
    Point2D[] corners = ComputeCorners( 100 );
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
    // Corners 1 and 3 both derive from the base point in corner 2, lying on either side of it
    // under tau's inverse and tau.
    aCorners[3] = TimesTau( aCorners[2] );
    return aCorners;
  }

  @Override
  public int[] ComputeNofColorsCircle() {
    int noc = 2;
    return new int[] {noc,0,1};
  }
}
