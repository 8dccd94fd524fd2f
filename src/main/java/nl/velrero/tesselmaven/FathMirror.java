/*
 * Builds a triangle from angle A in degrees and side b, with side c fixed at 1, using the law of
 * cosines. It then derives the split factors s and t. ComputeCorners places six points from these
 * values at a given scale and shifts them down by half the scale. It also overwrites the point
 * fields with the shifted values.
 */
package nl.velrero.tesselmaven;

import javafx.geometry.Point2D;

//
// Class to hold the corners for a mirrored pair of tiles
//

public class FathMirror {
	public Point2D F;
	public Point2D B;
	public Point2D C;
	public Point2D A;
	public Point2D D;
	public Point2D E;

	public double side_a;   
	public double side_b;   
	public double side_c;   
	public double angle_a;   
	public double angle_b;   
	public double angle_c;   

	public double s;    
	public double t;    

	public FathMirror( double in_angle_a, double in_side_b ) {
		// Side c is assumed to be unity
		angle_a  = Math.toRadians(in_angle_a);
		side_b = in_side_b; 
		side_c = 1.0;

    	// Law of cosines
		side_a  = Math.sqrt(side_b*side_b + side_c*side_c - 2.0*side_b*side_c*Math.cos(angle_a));

    	// Law of cosines
    	angle_b = Math.acos((side_a*side_a + side_c*side_c - side_b*side_b)/(2.0*side_a*side_c));

    	// Angles are kept in radians; only the printed output converts them to degrees.
    	angle_c = Math.PI - angle_a - angle_b;   
    	
    	// Solve s and t
       	double g = side_a*side_a+side_b*side_b+side_c*side_c;
       	double d = Math.sqrt(g*g-4.0*side_a*side_a);
       	// s is the smaller root of a*x^2 - g*x + a = 0, whose two roots multiply to 1. t then
       	// makes a*s + b*t = 1. For angle A 90 and b 1: a≈1.414, g=4, d≈2.828, s≈0.414, t≈0.414.
       	s = (g-d)/(2.0*side_a);
    	t = (1.0 - side_a*s)/side_b;
  
 		Common.println( String.format("Angle A: %7.3f, Angle B: %7.3f, Angle C: %7.3f, s: %7.3f, t: %7.3f",
 				angle_a*180.0/Math.PI, angle_b*180.0/Math.PI, angle_c*180.0/Math.PI, s, t ) );
 		Common.println( String.format("Side A: %7.3f, Side B: %7.3f, Side C: %7.3f", side_a, side_b, side_c) );
	}

	public void Print() {
 		Common.println( String.format("MIRROR PRINT:") );
 		Common.println( String.format("Angle A: %12.8f, Angle B: %12.8f, Angle C: %12.8f", angle_a*180.0/Math.PI, angle_b*180.0/Math.PI, angle_c*180.0/Math.PI) );
 		Common.println( String.format("Side A: %12.8f, Side B: %12.8f, Side C: %12.8f", side_a, side_b, side_c) );
	}

	public Point2D[] ComputeCorners( double scale ) {
		Point2D[] aCorners = new Point2D[7];
		
		A = new Point2D(0,0);
		C = new Point2D(-side_b*scale, 0);
		B = new Point2D(-scale*Math.cos(angle_a), -scale*Math.sin(angle_a));  
		D = B.subtract(A);
		// D lies on segment AB, at fraction a*s of its length from A.
		D = D.multiply(side_a*s);
		D = D.add(A);
		F = B.add(t*scale, 0);
		E = F.subtract(D);
		E = E.multiply(s/side_a);
		E = E.add(D);
		// Center
		Point2D dmove = new Point2D(0,scale/2);
		aCorners[0] = F = F.add(dmove);
		aCorners[1] = B = B.add(dmove);
		aCorners[2] = C = C.add(dmove);
		aCorners[3] = A = A.add(dmove);
		aCorners[4] = D = D.add(dmove);
		aCorners[5] = E = E.add(dmove);
		// B is repeated at the end so the seven points close the outline F, B, C, A, D, E, B.
		aCorners[6] = B;

		return aCorners;	
	}


}
