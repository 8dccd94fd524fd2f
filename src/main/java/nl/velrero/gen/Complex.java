package nl.velrero.gen;

/**
 * Complex number x + iy with public, mutable parts. Every operation returns a new Complex and
 * leaves its operands unchanged; poincare.Point extends this class.
 */
public class Complex {
	public double x;
	public double y;

	public Complex() {
		x = 0;
		y = 0;
	}

	public Complex(double re, double im) {
		x = re;
		y = im;
	}

	public double getReal() {
		return x;
	}

	public double getImaginary() {
		return y;
	}

	/** |z| */
	public double norm() {
		return Math.hypot(x, y);
	}

	/** |z|^2 */
	public double normSquared() {
		return x * x + y * y;
	}

	/** Argument in (-pi, pi]. */
	public double arg() {
		return Math.atan2(y, x);
	}

	public Complex conjugate() {
		return new Complex(x, -y);
	}

	/** Principal logarithm: ln|z| + i Arg z, Arg in (-pi, pi]. */
	public Complex log() {
		return new Complex(Math.log(norm()), arg());
	}

	public Complex tan() {
		// tan(x+iy) = (sin 2x + i sinh 2y) / (cos 2x + cosh 2y)
		double d = Math.cos(2 * x) + Math.cosh(2 * y);
		return new Complex(Math.sin(2 * x) / d, Math.sinh(2 * y) / d);
	}

	public Complex tanh() {
		// tanh(x+iy) = (sinh 2x + i sin 2y) / (cosh 2x + cos 2y)
		double d = Math.cosh(2 * x) + Math.cos(2 * y);
		return new Complex(Math.sinh(2 * x) / d, Math.sin(2 * y) / d);
	}

	/** z^n; a negative n gives 1 / z^-n. */
	public Complex power(int n) {
		Complex r = new Complex(1, 0);
		Complex b = this;
		for (int m = Math.abs(n); m > 0; m >>= 1) {
			if ((m & 1) != 0) {
				r = multiply(r, b);
			}
			b = multiply(b, b);
		}
		return n < 0 ? divide(new Complex(1, 0), r) : r;
	}

	/** exp(w Log z), principal branch. */
	public Complex power(Complex w) {
		Complex l = multiply(w, log());
		double m = Math.exp(l.x);
		return new Complex(m * Math.cos(l.y), m * Math.sin(l.y));
	}

	/** this - w */
	public Complex minus(Complex w) {
		return subtract(this, w);
	}

	public Complex times(double d) {
		return multiply(this, d);
	}

	public Complex times(Complex w) {
		return multiply(this, w);
	}

	/** this / w */
	public Complex over(Complex w) {
		return divide(this, w);
	}

	/** e^(i t) = (cos t, sin t), a rotation by t radians; not e^t. */
	public static Complex exp(double t) {
		return new Complex(Math.cos(t), Math.sin(t));
	}

	public static Complex add(Complex a, Complex b) {
		return new Complex(a.x + b.x, a.y + b.y);
	}

	public static Complex add(Complex a, double d) {
		return new Complex(a.x + d, a.y);
	}

	public static Complex subtract(Complex a, Complex b) {
		return new Complex(a.x - b.x, a.y - b.y);
	}

	public static Complex subtract(double d, Complex b) {
		return new Complex(d - b.x, -b.y);
	}

	public static Complex multiply(Complex a, Complex b) {
		return new Complex(a.x * b.x - a.y * b.y, a.x * b.y + a.y * b.x);
	}

	public static Complex multiply(Complex a, double d) {
		return new Complex(a.x * d, a.y * d);
	}

	public static Complex divide(Complex a, Complex b) {
		double d = b.x * b.x + b.y * b.y;
		return new Complex((a.x * b.x + a.y * b.y) / d, (a.y * b.x - a.x * b.y) / d);
	}

	public static Complex divide(Complex a, double d) {
		return new Complex(a.x / d, a.y / d);
	}
}
