package nl.velrero.poincare;

/**
 * Circle with centre (cx, cy) and radius r; the parameter t is an angle in radians.
 */
public class CircularCurve extends Curve {
	private double mCx;
	private double mCy;
	private double mR;

	public CircularCurve(double cx, double cy, double r) {
		mCx = cx;
		mCy = cy;
		mR = r;
	}

	@Override
	public double x(double t) {
		return mCx + mR * Math.cos(t);
	}

	@Override
	public double y(double t) {
		return mCy + mR * Math.sin(t);
	}
}
