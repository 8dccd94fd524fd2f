/*
 * Maps each output pixel through a function with several zeros, takes its complex logarithm and
 * scales it into spiral coordinates for rendering. Exec parses ten space-separated values and
 * builds centred pixel coordinates. It evaluates cc1·(1 − (cc2/c)^n) at each pixel, takes the log
 * and multiplies by the arm vector, then calls HandleRotations and Render.
 */
package nl.velrero.tesselmaven;

import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;

import nl.velrero.gen.Complex;

public class TransformMultiSpiral extends MyTransform {

	public TransformMultiSpiral(Image inputImage, int antiAliasing) {
		super(inputImage, antiAliasing);
	}
	
	public static String GetDefaultParameters() {
		return mDefaultSize + "5 3 0.5 0.1 0.5 0.5 3 0";
	}

	@Override
	public WritableImage Exec(String parameters) {

		String[] as = parameters.split(" ");

		int nc_out = Integer.parseInt(as[0]);
		int nr_out = Integer.parseInt(as[1]);
		int nArms1 = Integer.parseInt(as[2]);
		int nArms2 = Integer.parseInt(as[3]);
		double pole1x = Double.parseDouble(as[4]);
		double pole1y = Double.parseDouble(as[5]);
		double pole2x = Double.parseDouble(as[6]);
		double pole2y = Double.parseDouble(as[7]);
		int nPower = Integer.parseInt(as[8]);
		int nRotations = Integer.parseInt(as[9]);

		double[] aRows = new double[nr_out];
		double[] aCols = new double[nc_out];

		// Rows and columns are both divided by the row centre so pixels stay square; with nr_out 4
		// the centre is 2.5 and rows run from -0.6 to 0.6.
		double rm_out = (1.0 + nr_out) / 2.0; // Vertical Center
		double cm_out = (1.0 + nc_out) / 2.0; // Horizontal Center

		for (int i = 0; i < nr_out; i++) {
			aRows[i] = (i + 1 - rm_out) / rm_out;
			}

		for (int j = 0; j < nc_out; j++) {
			aCols[j] = (j + 1 - cm_out) / rm_out;
			}

		// a - Parameter vector c1=(q1x + i.q1y)   c2=(q2x + i.q2y)  
		Complex cc1 = new Complex(pole1x, pole1y);
		Complex cc2 = new Complex(pole2x, pole2y);

		Complex cc3 = cc2.power(nPower);
		Complex cc4 = Complex.multiply(cc1, cc3);

		Complex[][] aaLog = new Complex[nr_out][nc_out];
		for (int i=0; i<nr_out; i++){
			for (int j=0;j<nc_out;j++){
				double aaX = aCols[j];
				double aaY = aRows[i];

				Complex c = new Complex(aaX, aaY);
				Complex cn = c.power(nPower);

				// c3 equals cc1·(1 − (cc2/c)^n), which is zero at the n points where c is cc2
				// times an n-th root of unity, so the log below has n singular centres.
				Complex c2 = Complex.divide(cc4, cn);
				Complex c3 = Complex.subtract(cc1, c2);

				aaLog[i][j] = c3.log();
				}
			}

		Complex sp2 = new Complex(nArms1, nArms2);
		sp2 = Complex.divide(sp2, 2 * Math.PI);
		for (int i=0; i<nr_out; i++){
			for (int j=0; j<nc_out; j++){
				aaLog[i][j] = Complex.multiply(aaLog[i][j], sp2);
				}
			}

		HandleRotations(nRotations);

		// rendering...
		return Render(nc_out, nr_out, aaLog);
		}
	}
