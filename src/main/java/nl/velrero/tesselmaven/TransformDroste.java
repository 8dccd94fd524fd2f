package nl.velrero.tesselmaven;

import javafx.scene.image.Image;
import javafx.scene.image.PixelReader;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;

import nl.velrero.gen.Complex;

/**
 * Maps every output pixel to a point of the input image that repeats itself, scaled by Ratio, and
 * renders the resulting coordinates.
 */
public class TransformDroste extends MyTransform {

	/**
	 * Values for tCircle; tTwinShape is only compared with DROSTE_NONE, which turns the pole
	 * mapping off.
	 */
	public static final int DROSTE_NONE = 0;
	public static final int DROSTE_CIRCLE = 1;
	public static final int DROSTE_RECTANGLE = 2;
	public static final int DROSTE_SQUIRCLE = 3;
	public static final int DROSTE_TWINCIRCLE = 4;
	public static final int DROSTE_FREEFORMAT = 5;

	public TransformDroste(Image inputImage, int antiAliasing) {
		super(inputImage, antiAliasing);
	}

	public static String GetDefaultParameters() {
		return mDefaultSize + "2 3.0 0 1 4.0 1 1 0 0 0";
	}

	@Override
	public WritableImage Exec(String parameters) {
		return Exec(parameters, 0.0);
	}

	@Override
	public WritableImage Exec(String parameters, double fraction) {

		// Fields are single-space separated, so a double space gives an empty field and a parse
		// exception. Poles at as[13]..as[16] are read only when tTwinShape is not DROSTE_NONE.
		String[] as = parameters.split(" ");

		int nc_out  = Integer.parseInt(as[0]); // first index = horizontal
		int nr_out  = Integer.parseInt(as[1]); // second index = vertical
		int tCircle = Integer.parseInt(as[2]); // Type of Droste (circle, rectangle, squircle, free format)
		double tBetween = Double.parseDouble(as[3]);
		int tTwinShape  = Integer.parseInt(as[4]);
		int tRotate     = Integer.parseInt(as[5]);
		double Ratio    = Double.parseDouble(as[6]);
		int tFrequency  = Integer.parseInt(as[7]);
		double PreScale    = Double.parseDouble(as[8]);
		double PreAngle    = Double.parseDouble(as[9]);
		double PreShiftX   = Double.parseDouble(as[10]);
		double PreShiftY   = Double.parseDouble(as[11]);

		Complex cAngle = Complex.exp(Math.toRadians(-PreAngle));

		double[] aRows = new double[nr_out];
		double[] aCols = new double[nc_out];

		// Vertical / Horizontal center
		double rm_out = nr_out / 2.0;
		double cm_out = nc_out / 2.0;

		for (int i = 0; i < nr_out; i++) {
			// Both axes divide by rm_out so pixels stay square: 600x400 output, no shift, scale 1
			// gives column 0 at -1.5 and row 0 at -1.0.
			aRows[i] = ((i - rm_out + PreShiftY) / rm_out) / PreScale;
		}

		for (int j = 0; j < nc_out; j++) {
			aCols[j] = ((j - cm_out - PreShiftX) / rm_out) / PreScale;
		}

		Complex[][] aaLog = new Complex[nr_out][nc_out];

		// Apply the pre-rotation (center=0)

		for (int i = 0; i < nr_out; i++) {
			for (int j = 0; j < nc_out; j++) {
				double aaX = aCols[j];
				double aaY = aRows[i];

				Complex c = new Complex(aaX, aaY);
				aaLog[i][j] = Complex.multiply(c, cAngle);
			}
		}

		// Setup Droste Constants

		double log_rho = Math.log(Ratio);

		/* Log Complex Droste Parameter beta */
		double tan_alphb = tRotate * log_rho / (2 * Math.PI);
		// Ratio 4, tRotate 1: log_rho 1.386, tan_alphb 0.221, alphb 0.217 rad. cos of an atan
		// result lies in (0, 1], so dividing by fFactor stays finite.
		double alphb = Math.atan(tan_alphb);
		double fFactor = Math.cos(alphb);
		Complex beta = Complex.exp(alphb);
		beta = Complex.multiply(beta, fFactor);

		double im_scale = Math.exp(beta.getReal() * log_rho);
		double im_angle = beta.getImaginary() * log_rho;
		
		Common.println(String.format("Droste scale: %7.3f  angle (deg): %7.3f", im_scale, im_angle * 180 / Math.PI));


		boolean bRotate = false;
		Complex cRotateAngle = null;


		// fraction 0 skips this step. With poles the fraction becomes a multiplier applied after
		// all powers.
		if (fraction != 0.0) {

			if (tTwinShape == DROSTE_NONE) {
				Complex cf = Complex.exp(-fraction * im_angle);
				// sf equals im_scale to the power -fraction; fraction 1 shrinks by exactly one
				// im_scale.
				double sf = Math.exp(-fraction * beta.getReal() * log_rho);
				cf = Complex.multiply(cf, sf);

				for (int i=0; i< nr_out; i++) {
					for (int j=0; j<nc_out; j++) {
						aaLog[i][j] = Complex.multiply(aaLog[i][j],cf);
						}
					}
				}
			else {
				bRotate = true;
				cRotateAngle = Complex.exp(-fraction * 2 * Math.PI);
				}
			}



		// (z - Pole1)/(z - Pole2) sends Pole1 to 0 and Pole2 to infinity, ahead of the beta_inv
		// power. den is zero for a point exactly on Pole2.
		if (tTwinShape != DROSTE_NONE ) {
			// Poles of the twin shape

			double Pol1X = Double.parseDouble(as[13]);
			double Pol1Y = Double.parseDouble(as[14]);
			double Pol2X = Double.parseDouble(as[15]);
			double Pol2Y = Double.parseDouble(as[16]);

			Complex Pole1 = new Complex(Pol1X, Pol1Y);
			Complex Pole2 = new Complex(Pol2X, Pol2Y);

			for (int i=0; i< nr_out; i++) {
				for (int j=0; j<nc_out; j++) {

					Complex ab = aaLog[i][j];
					Complex num = Complex.subtract(ab,Pole1);

					Complex den = Complex.subtract(ab,Pole2);

					aaLog[i][j] = Complex.divide(num,den);
					}
				}
			}




		// Reciprocal of beta: both the exponential and fFactor are inverted.
		Complex beta_inv = Complex.exp(-alphb);
		beta_inv = Complex.multiply(beta_inv, 1.0 / fFactor);

		for (int i=0; i< nr_out; i++) {
			for (int j=0; j<nc_out; j++) {
				Complex ab = aaLog[i][j];

				aaLog[i][j] = ab.power(beta_inv);
				}
			}

		// Power 1 is the identity, so the loop is skipped then.
		if (tFrequency != 1) {
			for (int i=0; i< nr_out; i++) {
				for (int j=0; j<nc_out; j++) {
					Complex aij = aaLog[i][j];
					aaLog[i][j] = aij.power(tFrequency);
					}
				}
			}

		if (bRotate) {
			for (int i = 0; i < nr_out; i++) {
				for (int j = 0; j < nc_out; j++) {
					Complex aij = aaLog[i][j];
					aaLog[i][j] = Complex.multiply(aij, cRotateAngle);
					}
				}
			}


		// Droste transformation


		// Pixel reader of the input image
		PixelReader pr;

		pr = mInputImage.getPixelReader();

		// Clamping to width-1 and height-1 keeps rounded pixel lookups inside the image.
		double w1 = mInputWidth - 1;
		double h1 = mInputHeight - 1; // allow for roundoff errors
		double cx = 0.5 * mInputWidth; // center coordinates
		double cy = 0.5 * mInputHeight;

		// Half the input size divided by Ratio: 800x600 input, Ratio 4 gives Wds 100, Hds 75.
		double Wds = cx / Ratio; // width of smallest rectangle
		double Hds = cy / Ratio; // height of smallest rectangle


		double xabs, xk_plus_s, xk_only;
		double yabs, yk_plus_s, yk_only;
		double arr, ari, k_only, rk_xy;
		double Mds, rxy, k_plus_s;
		double log_rho_pp, Wpp, Hpp;


		// loop through all pixels of the operator result to transform with the Droste formula
		switch (tCircle) {

		case DROSTE_CIRCLE : /* Circles */
			Mds = Math.min(Wds, Hds); /* mininum of height, width */
			for (int i = 0; i < nr_out; i++) {
				for (int j = 0; j < nc_out; j++) {
					// input point in log(input)
					Complex aij = aaLog[i][j]; // relative to (0,0)= input center

					rxy = aij.norm();
					// The floor puts |r| in [Mds, Mds*Ratio): Mds 100, Ratio 4, rxy 1000 gives
					// k_plus_s 1.66, k_only 1, |r| 250. rxy 0 makes the log negative infinity, and
					// Ratio 1 makes log_rho 0.
					k_plus_s = (Math.log(rxy/Mds)) / log_rho;
					k_only = Math.floor(k_plus_s);
					rk_xy = Math.pow(Ratio, k_only);
					Complex r = Complex.divide(aij, rk_xy); // relative to (0,0)

					// get input column & row
					double rr = cx + r.getReal(); // relative to (0,0)= left,top
					double ri = cy + r.getImaginary(); // relative to (0,0)= left,top

					// stay within image boundaries (brute force, can do better)
					rr = rr < 0 ? 0 :  (rr > w1 ? w1 : rr);
					ri = ri < 0 ? 0 :  (ri > h1 ? h1 : ri);

					aaLog[i][j] = new Complex(rr, ri);
					}
				}
			break;
			
		case DROSTE_RECTANGLE : /* Rectangles */
			for (int i = 0; i < nr_out; i++) {
				for (int j = 0; j < nc_out; j++) {
					// input point in log(input)
					Complex aij = aaLog[i][j];

					// X-direction
					xabs = Math.abs(aij.getReal());
					xk_plus_s = Math.log(xabs/Wds) / log_rho;
					xk_only = Math.floor(xk_plus_s);

					// Y-direction
					yabs = Math.abs(aij.getImaginary());
					yk_plus_s = Math.log(yabs/Hds) / log_rho;
					yk_only = Math.floor(yk_plus_s);

					// Drost
					k_only = Math.max(xk_only, yk_only);
					rk_xy = Math.pow(Ratio, k_only);
					Complex r = Complex.divide(aij, rk_xy); // relative to (0,0)

					// right, top
					double rr = cx + r.getReal();
					double ri = cy + r.getImaginary(); // relative to (0,0)= left,top


					// stay within image boundaries (brute force, can do better)
					rr = rr < 0 ? 0 :  (rr > w1 ? w1 : rr);
					ri = ri < 0 ? 0 :  (ri > h1 ? h1 : ri);

					aaLog[i][j] = new Complex(rr, ri);
					}
				}
			break;

		case DROSTE_SQUIRCLE : /* Squircle */


			// Scaling a point by Ratio multiplies |x|^p/W^p + |y|^p/H^p by Ratio^p, hence log_rho
			// times tBetween. tBetween 2 gives ellipses.
			log_rho_pp = (log_rho * tBetween); 
			Wpp = (Math.pow(Wds, tBetween));
			Hpp = (Math.pow(Hds, tBetween));

			for (int i = 0; i < nr_out; i++) {
				for (int j = 0; j < nc_out; j++) {
					
					// input point in log(input)
					Complex aij = aaLog[i][j];

					arr = Math.abs(aij.getReal());
					ari = Math.abs(aij.getImaginary());
					arr = Math.pow(arr, tBetween) / Wpp;
					ari = Math.pow(ari, tBetween) / Hpp;

					k_plus_s = Math.log(arr + ari) / log_rho_pp;
					k_only = Math.floor(k_plus_s);
					rk_xy = Math.pow(Ratio, k_only);
					Complex r = Complex.divide(aij, rk_xy); // relative to (0,0)

					// get input column & row
					double rr = cx + r.getReal(); // relative to (0,0)= left,top
					double ri = cy + r.getImaginary(); // relative to (0,0)= left,top

					// stay within image boundaries (brute force, can do better)
					rr = rr < 0 ? 0 :  (rr > w1 ? w1 : rr);
					ri = ri < 0 ? 0 :  (ri > h1 ? h1 : ri);

					aaLog[i][j] = new Complex(rr, ri);
					}
				}
			break;
			
		case DROSTE_FREEFORMAT : /* Rectangles, with hole filling */

			for (int i = 0; i < nr_out; i++) {
				for (int j = 0; j < nc_out; j++) {
					// input point in log(input)
					Complex aij = aaLog[i][j];

					// X-direction
					xabs = Math.abs(aij.getReal());
					xk_plus_s = Math.log(xabs/Wds) / log_rho;
					xk_only = Math.floor(xk_plus_s);

					// Y-direction
					yabs = Math.abs(aij.getImaginary());
					yk_plus_s = Math.log(yabs/Hds) / log_rho;
					yk_only = Math.floor(yk_plus_s);

					// Drost
					k_only = Math.max(xk_only, yk_only);
					rk_xy = Math.pow(Ratio, k_only);
					Complex r = Complex.divide(aij, rk_xy); // relative to (0,0)

					// right, top
					double rr = cx + r.getReal();
					double ri = cy + r.getImaginary(); // relative to (0,0)= left,top


					// stay within image boundaries (brute force, can do better)
					rr = rr < 0 ? 0 :  (rr > w1 ? w1 : rr);
					ri = ri < 0 ? 0 :  (ri > h1 ? h1 : ri);

					aaLog[i][j] = new Complex(rr, ri);

					// Check if in hole
					int t = 0;
					// While the pixel under the point is fully transparent, step one copy inward,
					// at most 10 times. After that the last point is used.
					while (t < 10) {
						double ax = aaLog[i][j].x;
						double ay = aaLog[i][j].y;
						
						int ix = (int) Math.round(ax);
						int iy = (int) Math.round(ay);
						
						Color color = pr.getColor(ix, iy);
						if (color.getOpacity() != 0.0) {
							break;
						}

						// Dividing by Ratio moves to the next inner copy.
						r = Complex.divide(r, Ratio);
						rr = cx + r.getReal();
						ri = cy + r.getImaginary(); // relative to (0,0)= left,top

						aaLog[i][j] = new Complex(rr, ri);

						t += 1;
					}            
					}
				}
			break;
		
		}
		return NormalRender(nc_out, nr_out, aaLog);

	} // Exec
} // Class
