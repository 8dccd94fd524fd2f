package nl.velrero.tesselmaven;

import javafx.geometry.Point2D;

//
// Class to hold the corners for one tile
//

public class FathQuad {
	public int n_tri = 5;  // Period of quad
	public Point2D B;
	public Point2D D;
	public Point2D C;
	public Point2D A;
	public Point2D E;
	public Point2D F;
	
	public double side_a;   
	public double side_b;   
	public double side_c;   
	public double side_d;   
	public double angle_a;   
	public double angle_b;   
	public double angle_c;   
	public double angle_d;
	public double s;    
	
	public boolean mValid;
	public String  mValidText;

	/**
	 * Angle A is in degrees, n is the period, and side d is fixed at 1. Angle C lies strictly
	 * between 0 and PI only when A is between 180/n and 360/n degrees, which is 36 to 72 for n =
	 * 5. Example: n = 5, A = 45, b = 2 give C = 45, B = D = 135, a = 1 and c ≈ 0.586.
	 */
	public FathQuad( int nn, double in_angle_a, double in_side_b ) {
		mValid = true; mValidText = "";
		// Side d is assumed to be unity
		n_tri = nn;
		angle_a  = Math.toRadians(in_angle_a);
		
		angle_c  = n_tri*angle_a - Math.PI; 	// Law of angle sums
		angle_d  = Math.PI - angle_a;			// Angle A and D are supplementary
		angle_b  = Math.PI - angle_c;			// Angle C and B are supplementary

		side_d = 1.0;			// Unit scale
		side_b = in_side_b;
		// Law of sines
		side_a = (Math.sin(angle_b) - side_b*Math.sin(angle_a+angle_b))/Math.sin(angle_a);
		side_c = (side_b*Math.sin(angle_c) - Math.sin(angle_a+angle_c))/Math.sin(angle_a);
    	// Solve s from a*x^n+b*x-1=0
		// Numeric solution, traverse from 0 to 1
    	int n=100;
    	// The grid covers 0 to 0.99 in steps of 0.01. x = 0 already beats the initial minimum, so
    	// the start value 1.0 is always replaced.
    	double min_ssa=1000.0, min_s=1.0;
    	for( int i=0; i < n; i++ ) {
    		double x = (double)i/(double)n;
    		double ssa = side_a*Math.pow(x, n_tri) + side_b*x - 1.0;
    		ssa = Math.abs(ssa);
    		if ( ssa < min_ssa ) {
    			min_ssa = ssa;
    			min_s = x;
    		}
    	}

    	s = min_s;
    	// Newton-Raphson refinement of the solution
   	for( int j=0; j<10; j++ ) {
   	   double s_to_n = Math.pow(s, n_tri);
   	   double fs  = (side_a*s+side_c)*s_to_n + side_b*s - 1.0;
   	   double dfs = (side_a*(n_tri+1) + side_c*n_tri/s)*s_to_n + side_b;
   	   double ds = fs/dfs;
   	   s-=ds;
   	}
    	
 		Common.println( String.format("Angle A: %7.3f, Angle B: %7.3f, Angle C: %7.3f, Angle D: %7.3f, s: %7.3f", angle_a*180.0/Math.PI, angle_b*180.0/Math.PI, angle_c*180.0/Math.PI, angle_d*180.0/Math.PI, s ) );
 		Common.println( String.format("Side A: %7.3f, Side B: %7.3f, Side C: %7.3f, Side D: %7.3f", side_a, side_b, side_c, side_d) );
 	
 		// Check the range of b: 
 		// Lower bound: Angle C must be non-negative: s/sin(c)-sin(c+a)/b>=0. 
 		//   	And this becomes: b_lower_bound <= b, where b_lower_bound = sin(a+c)/sin(c)
 		// Upper bound: Side a must be non-negative: sin(b)/sin(a)-s*sin(a+b)/(b*sin(a))>=0.
 		//		And this becomes: b <= b_upper_bound, where b_upper_bound = sin(b)/sin(a+b)
 		//		Indeed, if b approaches its upper bound, then a tends to vanish.
 		//
 		double b_lower_bound = Math.sin(angle_a+angle_c)/Math.sin(angle_c);
 		double b_upper_bound = Math.sin(angle_b)/Math.sin(angle_a+angle_b);
 		Common.println( String.format("range b: %7.3f - %7.3f", b_lower_bound,b_upper_bound) );
 		CheckValid();
	}

	public void Print() {
 		Common.println( String.format("QUAD PRINT: %d", n_tri ) );
 		Common.println( String.format("Angle A: %12.8f, Angle B: %12.8f, Angle C: %12.8f, Angle D: %12.8f, s: %12.8f", angle_a*180.0/Math.PI, angle_b*180.0/Math.PI, angle_c*180.0/Math.PI, angle_d*180.0/Math.PI, s ) );
 		Common.println( String.format("Side A: %12.8f, Side B: %12.8f, Side C: %12.8f, Side D: %12.8f", side_a, side_b, side_c, side_d) );
	}

	/**
	 * A later failure overwrites the earlier message, so mValidText holds the last one, and it is
	 * null when all checks pass.
	 */
	private void CheckValid() {
		boolean rv=true; 
		String s=null;
		// Check that all angles are within PI
		if ( angle_a >= Math.PI ) { 
			s = String.format("Angle A too big: %7.3f", angle_a*180.0/Math.PI ); 
			rv=false;	
		} 
		if ( angle_b >= Math.PI ) {
			s = String.format("Angle B too big: %7.3f", angle_b*180.0/Math.PI ); 
			rv=false;	
		}
		if ( angle_c >= Math.PI ) {
			s = String.format("Angle C too big: %7.3f", angle_c*180.0/Math.PI ); 
			rv=false;	
		}
		if ( angle_d >= Math.PI ) {
			s = String.format("Angle D too big: %7.3f", angle_d*180.0/Math.PI ); 
			rv=false;	
		}
		if ( angle_c <=0 ) {
			s = String.format("Angle C too small: %7.3f", angle_c*180.0/Math.PI ); 
			rv=false;	
		}
		// Side a shrinks to zero as b nears its upper bound, hence the message names side b.
		if ( side_a <=0 ) {
			s = String.format("Side B too big: %7.3f", side_b ); 
			rv=false;	
		}
		if ( side_c <=0 ) {
			s = String.format("Side B too small: %7.3f", side_b ); 
			rv=false;	
		}

		mValidText = s;
		mValid = rv;
		return;		
	}
	
	public boolean IsValid() {
		return mValid;
	}
	
	/**
	 * Corners go out as B, D, C, A, E, F and are also kept in the fields. D is C plus scale*a
	 * along angle C. E lies on AB at fraction c*s^n from A, and F on BA at fraction b*s from B.
	 * Both are taken after the shift, which leaves those fractions unchanged.
	 */
	public Point2D[] ComputeCorners( double scale ) {
		Point2D[] aCorners = new Point2D[6];
		
		A = new Point2D(0,0);
		C = new Point2D(-side_b*scale, 0);
		B = new Point2D(-scale*Math.cos(angle_a), -scale*Math.sin(angle_a));  
		Point2D dh = new Point2D(-Math.cos(Math.PI-angle_c), -Math.sin(Math.PI-angle_c));
		dh = dh.multiply(scale*side_a);
		D = C.add(dh);
		// Center
		Point2D dmove = new Point2D(0,scale/2);
		aCorners[0] = B = B.add(dmove);
		aCorners[1] = D = D.add(dmove);
		aCorners[2] = C = C.add(dmove);
		aCorners[3] = A = A.add(dmove);
		E = B.subtract(A);
		E = E.multiply(side_c*Math.pow(s,n_tri));
		aCorners[4] = E = A.add(E);
		F = A.subtract(B);
		F = F.multiply(side_b*s);
		aCorners[5] = F = B.add(F);

		return aCorners;	
	}

	
	
}
