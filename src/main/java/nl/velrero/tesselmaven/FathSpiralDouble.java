/*
 * Builds two rotation-and-scale matrices, sigma and tau, plus their inverses. Arm group 1 gets
 * mAngle1 per arm and arm group 2 gets mAngle2, and together the two groups turn a full circle.
 * The ratios are chosen so that ratio1^arms1 equals ratio2^arms2. ComputeCorners maps a start
 * point through the inverses to four quad corners. CheckValid uses those corners to reject
 * parameter sets whose opposite sides cross.
 */
package nl.velrero.tesselmaven;

import javafx.geometry.Point2D;

import nl.velrero.gen.MyMatrix;

//
// Class to do the spiral transform (and inverse)
//

public class FathSpiralDouble {

	public int 	   mNofArms1 = 5;
	public int 	   mNofArms2 = 3;
	public double  mAngleRange1 = 300.0;
	public double  mRatio1 = 1.2;
	public double  mAngle1;
	public double  mAngle2;
	public double  mRatio2;
	public MyMatrix matSigma;
	public MyMatrix matTau;
	public MyMatrix matSigmaInv;
	public MyMatrix matTauInv;
	public boolean mValid;
	public String mValidText;
	
	public FathSpiralDouble( int nofArms1, int nofArms2, double angleRange1, double ratio1 ) {
		mValid=true;
		mValidText="";
		mNofArms1 = nofArms1;
		mNofArms2 = nofArms2;
		mAngleRange1 = angleRange1;
		// The ratio is normalized to at most 1, so 1.2 and 1/1.2 give the same spiral.
		if ( ratio1 > 1.0 ) ratio1 = 1/ratio1;
		mRatio1 = ratio1;
		double angle1_rad = Math.toRadians( mAngleRange1 );
		mAngle1 = angle1_rad/mNofArms1;
		double angle2_rad = 2.0*Math.PI - angle1_rad;
		mAngle2 = angle2_rad/mNofArms2; 
		// With the defaults 5 and 3 arms, a 300 degree range and ratio 1/1.2≈0.833: mAngle1=60,
		// mAngle2=20 and mRatio2≈0.738, and both 0.833^5 and 0.738^3 come to about 0.402.
		mRatio2 = Math.pow( mRatio1, (double)mNofArms1 / (double)mNofArms2 );
	
		matSigma = MyMatrix.Rotate(mAngle1);
		matSigma.AddScale( mRatio1 );
		matTau   = MyMatrix.Rotate(-mAngle2);
		matTau.AddScale( mRatio2 );
		
		matSigmaInv = matSigma.Invert();
		matTauInv = matTau.Invert();
		// Must follow the matrix setup, because CheckValid calls ComputeCorners, which uses the
		// inverse matrices.
		CheckValid();
		Common.println( String.format("Angle 1: %7.3f, Angle 2: %7.3f, Ratio 1: %7.3f, Ratio 2: %7.3f", mAngle1*180.0/Math.PI, mAngle2*180.0/Math.PI, mRatio1, mRatio2 ) );
	}
	
	// In the case that the ratios are swapped
	public FathSpiralDouble( int nofArms1, int nofArms2, double angleRange1, double ratio1, boolean swap ) {
		mNofArms1 = nofArms1;
		mNofArms2 = nofArms2;
		if ( ratio1 > 1.0 ) ratio1 = 1/ratio1;
		mRatio2 = ratio1;
		// Here the given range and ratio belong to arm group 2; group 1 is derived from them, so
		// the two groups still share a full turn and a common scale.
		mRatio1 = Math.pow( mRatio2, (double)mNofArms2 / (double)mNofArms1 );
		double angle2_rad = Math.toRadians( angleRange1 );
		mAngle2 = angle2_rad/mNofArms2;
		double angle1_rad = 2.0*Math.PI - angle2_rad;
		mAngle1 = angle1_rad/mNofArms1;
		mAngleRange1 = Math.toDegrees( angle1_rad );
	
		matSigma = MyMatrix.Rotate(mAngle1);
		matSigma.AddScale( mRatio1 );
		matTau   = MyMatrix.Rotate(-mAngle2);
		matTau.AddScale( mRatio2 );
		
		matSigmaInv = matSigma.Invert();
		matTauInv = matTau.Invert();
		CheckValid();
		Common.println( String.format("Angle 1: %7.3f, Angle 2: %7.3f, Ratio 1: %7.3f, Ratio 2: %7.3f", mAngle1*180.0/Math.PI, mAngle2*180.0/Math.PI, mRatio1, mRatio2 ) );
	}
		
	
	private void CheckValid() {
		boolean rv=true; 
		String  s=null;
		// The scale only sets the size of the corners and does not affect whether the sides cross.
		Point2D[] corners = ComputeCorners(100.0);
		// Check line crossings
		if ( MyUtil.LineLine( corners[0], corners[1], corners[2], corners[3]) ) {
			s=String.format("Side 0-1 crosses side 2-3");
			rv=false;
		}
		if ( MyUtil.LineLine( corners[1], corners[2], corners[3], corners[0]) ) {
			s=String.format("Side 1-2 crosses side 0-3");
			rv=false;
		}
		
		// When both tests fail, the second message is the one kept; when the quad is valid the
		// text stays null.
		mValidText = s;
		mValid = rv;
		return;
	}
	
	public boolean IsValid() {
		return mValid;
	}
	
	public Point2D TimesSigma(Point2D pt) {
		return matSigma.postMul(pt);
	}
	
	public Point2D TimesTau(Point2D pt) {
		return matTau.postMul(pt);
	}
	
	public Point2D TimesSigmaInv(Point2D pt) {
		return matSigmaInv.postMul(pt);
	}
	
	public Point2D TimesTauInv(Point2D pt) {
		return matTauInv.postMul(pt);
	}
	
	public Point2D[] ComputeCorners( double scale ) {
		Point2D[] aCorners = new Point2D[4];

		aCorners[0] = new Point2D( scale, 0 );
		// Corner 2 is corner 0 mapped through sigma inverse and then tau inverse; corner 3 is
		// corner 0 mapped through tau inverse alone.
		aCorners[1] = TimesSigmaInv(aCorners[0]);
		aCorners[2] = TimesTauInv(aCorners[1]);
		aCorners[3] = TimesTauInv(aCorners[0]);

		return aCorners;	
	}

	public Point2D[] ComputeCorners( Point2D Corner0 ) {
		Point2D[] aCorners = new Point2D[4];

		aCorners[0] = Corner0;
		aCorners[1] = TimesSigmaInv(aCorners[0]);
		aCorners[2] = TimesTauInv(aCorners[1]);
		aCorners[3] = TimesTauInv(aCorners[0]);

		return aCorners;	
	}

	public int ComputeNofColorsSpiral() {
			// Returns the smallest c from 2 to 30 for which MyUtil.PosMod(v,c) is nonzero, or 2 if
			// none qualifies. For 5 and 3 arms, v=3 gives 2; for 4 and 1 arms, v=4 gives 3.
			int v = mNofArms1-mNofArms2+1;
			for ( int c=2; c < 31; c++ ) {
				if ( MyUtil.PosMod(v,c) != 0 ) {
					return c;
				}
			}
			return 2;
	}


}
