/*
 * Builds a spiral pattern by passing each scaled, rotated pixel position through the complex
 * tangent and then the complex logarithm. Exec parses eight space-separated values and maps pixels
 * to centred coordinates. It multiplies them by a rotation of muxAngle degrees scaled by
 * frequency·π/4 over muxRadius, adds π/4, and applies tan and log. It then multiplies by the arm
 * vector before HandleRotations and Render. SetCoordinates only stores its three points in
 * inherited fields.
 */
package nl.velrero.tesselmaven;

import javafx.geometry.Point2D;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;

import nl.velrero.gen.Complex;

public class TransformPolySpiral extends MyTransform {

	public TransformPolySpiral(Image inputImage, int antiAliasing) {
		super(inputImage, antiAliasing);
	}

	public static String GetDefaultParameters() {
		return mDefaultSize + "5 3 2.0 1.0 0.0 0";
	}

	@Override
	public void SetCoordinates(Point2D Origin, Point2D Delta_h, Point2D Delta_v) {
		mOrigin  =  Origin;
		mDelta_h = Delta_h;
		mDelta_v = Delta_v;
		}

	@Override
	public WritableImage Exec(String parameters) {
			String[] as = parameters.split(" ");

			int nc_out = Integer.parseInt(as[0]);
			int nr_out = Integer.parseInt(as[1]);
			int nArms1 = Integer.parseInt(as[2]);
			int nArms2 = Integer.parseInt(as[3]);
			double frequency = Double.parseDouble(as[4]);
			double muxRadius = Double.parseDouble(as[5]);
			double muxAngle  = Double.parseDouble(as[6]);
			
			int    nRotations  = Integer.parseInt(as[7]);
			
			
			double[] aRows = new double[nr_out];
			double[] aCols = new double[nc_out];
	
			double rm_out = (1.0 + nr_out) / 2.0;
			double cm_out = (1.0 + nc_out) / 2.0;
	
			for (int i = 0; i < nr_out; i++) {
				aRows[i] = (i + 1 - rm_out) / rm_out;
				}
	
			for (int j=0; j<nc_out; j++) {
				aCols[j] = (j + 1 - cm_out) / rm_out;
				}

			// f is Winkel in rad
			double f2 = Math.PI / 4; // Spiralfaktor
			// With frequency 2 and muxRadius 1 the scale is π/2, so a pixel at coordinate 1 lands
			// at π/2 times the rotation, plus π/4, before tan.
			double f1 = f2 * frequency;
			double ma = Math.toRadians(muxAngle);
			Complex cMux = new Complex(Math.cos(ma), Math.sin(ma));
			
			Complex cTotalMultiply = Complex.multiply(cMux, f1 / muxRadius);
	
			Complex[][] aaLog = new Complex[nr_out][nc_out];
			
			for (int i=0; i<nr_out; i++) {
				for (int j=0; j<nc_out; j++) {
					// Zu komplexen Zahlen machen
					double aaX = aCols[j];
					double aaY = aRows[i];
	
					Complex c = new Complex(aaX, aaY);
					Complex c2 = Complex.multiply(c, cTotalMultiply);
					Complex c3 = Complex.add(c2, f2);
					c = c3.tan();
	
					aaLog[i][j] = c.log();
					}
				}
	
			// Log gives ln r + iθ; multiplying by (nArms1 + i·nArms2)/2π makes one full turn of θ
			// add the integer step (−nArms2, nArms1).
			Complex sp2 = new Complex(nArms1, nArms2);
			sp2 = Complex.divide(sp2, 2 * Math.PI);
	
			for (int i=0; i<nr_out; i++) {
				for (int j=0; j<nc_out; j++) {
					aaLog[i][j] = Complex.multiply(aaLog[i][j], sp2);
					}
				}
	
			HandleRotations(nRotations);
	
			// render...
			return Render(nc_out, nr_out, aaLog);
	
	}

}
