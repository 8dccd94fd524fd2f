/*
 * Maps each output pixel to the complex logarithm of its position relative to a movable centre,
 * giving a spiral with nArms1 by nArms2 arms. Exec parses seven space-separated values and builds
 * shifted coordinates. It takes the log, scales by the arm vector and passes the grid to Render
 * after HandleRotations.
 */
package nl.velrero.tesselmaven;

import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;

import nl.velrero.gen.Complex;

public class TransformSpiral extends MyTransform {

	public TransformSpiral(Image inputImage, int antiAliasing) {
		super(inputImage, antiAliasing);

	}

	public static String GetDefaultParameters() {
		return mDefaultSize + "0 0 5 3 0";
	}

	@Override
	public WritableImage Exec(String parameters) {

		String[] as = parameters.split(" ");

		int nc_out = Integer.parseInt(as[0]);
		int nr_out = Integer.parseInt(as[1]);
		double Centerx = Double.parseDouble(as[2]);
		double Centery = Double.parseDouble(as[3]);
		int nArms1 = Integer.parseInt(as[4]);
		int nArms2 = Integer.parseInt(as[5]);
		int nRotations = Integer.parseInt(as[6]);

		double[] aRows = new double[nr_out];
		double[] aCols = new double[nc_out];

		double rm_out = (1.0 + nr_out) / 2.0; // Vertical Center
		double cm_out = (1.0 + nc_out) / 2.0; // Horizontal Center

		double xy_ref = nr_out / 2.0;

		// The centre offset is given in pixels and divided by half the row count; with 400 rows
		// and Centerx 100, cx is 0.5, so the log singularity sits where the unshifted column
		// coordinate is 0.5. Rows add cy while columns subtract cx.
		double cx = Centerx / xy_ref;
		double cy = Centery / xy_ref;

		for (int i = 0; i < nr_out; i++) {
			aRows[i] = ((i + 1 - rm_out) / rm_out) + cy;
			}

		// Columns are scaled by the row center to keep the aspect ratio
		for (int j = 0; j < nc_out; j++) {
			aCols[j] = ((j + 1 - cm_out) / rm_out) - cx;
			}

		Complex[][] aaLog = new Complex[nr_out][nc_out];
		for (int i=0; i<nr_out; i++) {
			for (int j=0; j<nc_out; j++){
				// Zu komplexen Zahlen machen
				double aaX = aCols[j];
				double aaY = aRows[i];

				Complex c = new Complex(aaX, aaY);

				aaLog[i][j] = c.log();
				}
			}

		Complex sp2 = new Complex(nArms1, nArms2);
		sp2 = Complex.divide(sp2, 2 * Math.PI);

		for (int i=0; i<nr_out; i++){
			for (int j=0;j<nc_out;j++){
				aaLog[i][j] = Complex.multiply(aaLog[i][j], sp2);
				}
			}

		HandleRotations(nRotations);

		// rendering...
		return Render(nc_out, nr_out, aaLog);
	}
}
