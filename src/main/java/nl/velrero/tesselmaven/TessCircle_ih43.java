/*
 * Uses the same scheme as the other circle tessellations, except that tau's rotation is the skew
 * alone and corners 2 and 3 are corners 1 and 0 turned one radial step by sigma. The colour count
 * is not fixed but depends on the radial count.
 */
package nl.velrero.tesselmaven;

import javafx.geometry.Point2D;

import nl.velrero.gen.MyMatrix;

public class TessCircle_ih43 extends TessCircle {

  public TessCircle_ih43( int nofRadials, @SuppressWarnings("SameParameterValue") double factor, double skew ) {
    super( nofRadials, factor, skew );
  }

  @Override
  protected void ComputeParameters() {

    mValid = false;
    mAngle = 2 * Math.PI / mNofRadials;
    mValid = true;
    matSigma = MyMatrix.Rotate( mAngle );
    matSigmaInv = matSigma.Invert();
    matTauInv = MyMatrix.Rotate( mSkew );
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
    aCorners[2] = TimesSigma( aCorners[1] );
    aCorners[3] = TimesSigma( base );
    return aCorners;
  }

  @Override
  public int[] ComputeNofColorsCircle() {
    // Smallest even color count whose half does not divide (radials - 1)
    int cr0 = 4;                    // unless...
    // If every count tried divides, the defaults 4 and 3 stay; with 1 radial this always happens,
    // because 0 is divisible by all of them.
    for (int c=4; c<31; c+=2 ){
      int cc = c/2;
      if ( (mNofRadials-1) % cc != 0 ) {
        cr0 = c;
        break;
      }
    }
    // Smallest odd color count that does not divide (radials - 1)
    int cr1 = 3;
    for (int c=3; c<31; c+=2 ){
      if ( (mNofRadials-1) % c != 0 ) {
        cr1 = c;
        break;
      }
    }
    // The even count is kept unless it is at least twice the odd one. With 7 radials, cr0 = 8 and
    // cr1 = 5, so 8 is used; with 5 radials, cr0 = 6 and cr1 = 3, so 3 stays.
    if ( cr0 < 2 * cr1 ) cr1 = cr0;

    return new int[] {cr1,1,1};
  }
}
