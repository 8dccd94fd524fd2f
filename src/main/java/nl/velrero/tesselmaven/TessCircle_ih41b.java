/*
 * Builds the transforms for a ring of four-cornered tiles around a centre. Sigma rotates by one
 * radial step, and tau combines a rotation by half a step plus the skew with the factor. The
 * corners come from applying these to a base point on the x axis. ComputeParameters sets the
 * matrices first, then calls ComputeCorners to reject parameters where opposite sides cross.
 */
package nl.velrero.tesselmaven;

import javafx.geometry.Point2D;

import nl.velrero.gen.MyMatrix;

public class TessCircle_ih41b extends TessCircle {

  public TessCircle_ih41b( int nofRadials, @SuppressWarnings("SameParameterValue") double factor, double skew ) {
    super( nofRadials, factor, skew );
  }

  @Override
  protected void ComputeParameters() {

    mValid = false;
    // For example, 6 radials give π/3, so tau starts from a π/6 rotation plus the skew.
    mAngle = 2 * Math.PI / mNofRadials;
    mValid = true;
    matSigma = MyMatrix.Rotate( mAngle );
    matSigmaInv = matSigma.Invert();
    matTauInv = MyMatrix.Rotate( mAngle / 2 + mSkew );
    matTauInv.AddScale( mFactor );
    matTau = matTauInv.Invert();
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
    aCorners[0] = base;
    aCorners[1] = TimesTauInv( base );
    aCorners[2] = TimesSigma( base );
    aCorners[3] = TimesTau( aCorners[2] );
    return aCorners;
  }

  @Override
  public int[] ComputeNofColorsCircle() {
    int noc = 2;
    return new int[] {noc,0,1};
  }
}
