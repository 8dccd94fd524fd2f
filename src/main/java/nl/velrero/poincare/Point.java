/*
 * Represents a point of the Poincaré disk as a complex number with a type tag, and converts it
 * between the unit disk, screen coordinates and a horizontal band model. IsSame compares with a
 * fixed tolerance, reflect maps the point by a quotient built from a second point, r2coord scales
 * into a drawn circle, the h2coord variants send the disk into a band, and coord2h maps band
 * coordinates back.
 */
package nl.velrero.poincare;

import nl.velrero.gen.Complex;

public class Point extends Complex {
	
	public static final int PT_0=0;
	public static final int PT_A=1;
	public static final int PT_B=2;
	public static final int PT_C=3;
	public static final int PT_D=4;

	public int type = PT_0;
	private static final double POINT_EPS = 0.00000001;
	
	
	public Point() {
		x=0;
		y=0;
	}

	public Point(double xVal, double yVal) {
		x=xVal;
		y=yVal;
		// Infinite coordinates are printed, and the null dereference below then throws
		// NullPointerException.
		if ( 	x==Double.POSITIVE_INFINITY || x==Double.NEGATIVE_INFINITY || x==Double.NaN || 
				y==Double.POSITIVE_INFINITY || y==Double.NEGATIVE_INFINITY || y==Double.NaN) {
		  System.out.println("  Point undefined: " + this);
		  Point P = null;
		  P.x=3;
		}
    }

	public Point(Point p) {
		x=p.x;
		y=p.y;
    }



	/**
	 * Each coordinate may differ by at most 1e-8, so (0,0) and (1e-9,0) count as the same point.
	 */
	public boolean IsSame(Point P) {
		if ( Math.abs(x - P.x) > POINT_EPS ) {
			return false;
		}
		if ( Math.abs(y - P.y) > POINT_EPS ) {
			return false;
		}
		return true;
	}
	

	public String toString() {
		return "(" + x + "," + y + ")";
	}

	public String toStringF() {
		return String.format("( %7.3f , %7.3f )", x, y);
	}

	public void print() {
		System.out.println(String.format("%7.3f , %7.3f", x, y));
	}
	
	
	/**
	 * reflect point in line perpendicular to segment OA at A
	 * @param A
	 */
	public Point reflect(Point A) {
		// With t = (1 + |z|²)/2 the result is (z − t·A) / (t − A·conj(z)); for z at the origin
		// this gives −A.
		double t = (1 + normSquared()) / 2;
		Complex numerator = this.minus(A.times(t));
		Complex denominator = Complex.subtract(t, A.times(this.conjugate()));
		Complex C = numerator.over(denominator);
		return new Point( C.x, C.y );
	}
	
	
	/**
	 * Compute cartesian coordinate in Poincare disk
	 * @param x_center
	 * @param y_center
	 * @param radius
	 */
	public Point r2coord(double x_center, double y_center, double radius) {
		// The unit-disk point (0.5,0) with center (500,500) and radius 400 lands at (700,500).
		return new Point( 	x_center + x * radius,  y_center + y * radius );
	}
	
	
	/**
	 * Compute cartesian coordinate in band model
	 * @param hh
	 * @param bandValue
	 */
	public Point h2coord(double hh, int bandValue) {
		// log(1+z) − log(1−z) equals 2·atanh(z), so the result is hh·(4/π)·atanh(z) shifted by
		// (bandValue·hh, hh); the open disk maps to heights strictly between 0 and 2·hh, and the
		// origin to (bandValue·hh, hh).
		Complex z = new Complex(x, y);
		Complex z1t = new Complex(1.0, 0.0);
		Complex z1n = new Complex(1.0, 0.0);
		z1t = Complex.add( z1t, z);
		z1t = z1t.log();
		z1n = Complex.subtract( z1n, z);
		z1n = z1n.log();
		z1t = Complex.subtract( z1t, z1n);
		z1t = Complex.multiply(z1t, 2.0 / Math.PI);
		z1t = Complex.multiply( z1t, hh);
		return new Point( z1t.getReal() + bandValue * hh, z1t.getImaginary() + hh);
	}
	

	/**
	 * Compute cartesian coordinate in band model (trial variant)
	 * @param hh
	 * @param bandValue
	 */
	public Point h2coord_trial(double hh, int bandValue) {
		// Differs from h2coord only in the 1+z term, which uses z multiplied by za = −e^(0.9πi)
		// and has its logarithm multiplied by za again.
		Complex z = new Complex(x, y);
		Complex z1t = new Complex(1.0, 0.0);
		Complex z1n = new Complex(1.0, 0.0);
		double ca = Math.cos(0.9*Math.PI);
		double sa = Math.sin(0.9*Math.PI);
		Complex za = new Complex(-ca, -sa);
		Complex zza = Complex.multiply( z, za);
		z1t = Complex.add( z1t, zza);
		z1t = z1t.log();
		z1t = Complex.multiply( z1t, za);
		z1n = Complex.subtract( z1n, z);
		z1n = z1n.log();
		z1t = Complex.subtract( z1t, z1n);
		z1t = Complex.multiply(z1t, 2.0 / Math.PI);
		z1t = Complex.multiply( z1t, hh);
		return new Point( z1t.getReal() + bandValue * hh, z1t.getImaginary() + hh);
	}


	/**
	 * Compute cartesian coordinate in band model (four-term variant)
	 * @param hh
	 * @param bandValue
	 */
	public Point h2coord4(double hh, int bandValue) {
		Complex z = new Complex(x, y);
		Complex z1t = new Complex(1.0, 0.0);
		Complex z1n = new Complex(1.0, 0.0);
		z1t = Complex.add( z1t, z);
		z1t = z1t.log();
		z1n = Complex.subtract( z1n, z);
		z1n = z1n.log();
		z1t = Complex.subtract( z1t, z1n);
		// Adds the same log difference taken at i·z, multiplied by i, to the atanh term before
		// scaling.
		Complex z1  = new Complex(1.0, 0);
		Complex zi  = new Complex(0, 1.0);
		Complex zz1 = Complex.multiply( z,  zi);
		Complex zzp1 = Complex.add( z1,  zz1);
		zzp1 = zzp1.log();
		Complex zzm1 = Complex.subtract( z1,  zz1);
		zzm1 = zzm1.log();
		zzp1 = Complex.subtract( zzp1, zzm1);
		zzp1 = Complex.multiply( zzp1,  zi);
		
		z1t = Complex.add( z1t, zzp1);
		z1t = Complex.multiply(z1t, 2.0 / Math.PI);
		z1t = Complex.multiply( z1t, hh);
		return new Point( z1t.getReal() + bandValue * hh, z1t.getImaginary() + hh);
	}


	/**
	 * Compute point in Poincare disk from point in band model
	 * @param hh
	 * @param bandValue
	 */
	public Point coord2h(double hh, int bandValue) {
		// Undoes h2coord by removing the offset, dividing by hh, scaling by π/4 and applying tanh,
		// so coord2h after h2coord returns the original point up to rounding.
		Complex z = new Complex(x - bandValue * hh, y - hh );
		z = Complex.multiply(z, 1.0 / hh );
		z = Complex.multiply(z, 0.25 * Math.PI );
		z = z.tanh();
		return new Point(z.getReal(), z.getImaginary());
	}
	
}
