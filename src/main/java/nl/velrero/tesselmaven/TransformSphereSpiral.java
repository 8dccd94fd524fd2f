/*
 * Treats the square output as a view of a hemisphere, projects each point stereographically onto
 * the plane, turns the sphere towards a chosen direction and lays a logarithmic spiral over the
 * result. Exec reads one size for both width and height plus five further values. It applies the
 * projection and the rotation, takes the log and scales by the arm vector, then calls
 * HandleRotations and Render.
 */
package nl.velrero.tesselmaven;

import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;

import nl.velrero.gen.Complex;

public class TransformSphereSpiral extends MyTransform {

	public TransformSphereSpiral(Image inputImage, int antiAliasing) {
		super(inputImage, antiAliasing);
	}
	
    public static String GetDefaultParameters() {
    	return "" + mDefaultWidth + " 11 3 20.0 45.0 0";
    	}
    
	@Override
	public WritableImage Exec(String parameters) {

	String[] as = parameters.split(" ");

	int nc_out = Integer.parseInt(as[0]);
	int nr_out = nc_out;
	int nArms1 = Integer.parseInt(as[1]);
	int nArms2 = Integer.parseInt(as[2]);
	double dAzimuth = Double.parseDouble(as[3]);
	double dAltitude = Double.parseDouble(as[4]);
	int nRotations = Integer.parseInt(as[5]);

	double[] aRows = new double[nr_out];
	double[] aCols = new double[nc_out];

	double rm_out = (1.0 + nr_out) / 2.0; // Vertical Center
	double cm_out = (1.0 + nc_out) / 2.0; // Horizontal Center

	for (int i = 0; i < nr_out; i++) {
		aRows[i] = (i + 1 - rm_out) / rm_out;
	}

	for (int j = 0; j < nc_out; j++) {
		aCols[j] = (j + 1 - cm_out) / rm_out;
	}

	// Viewing direction from azimuth and altitude
	double top_angle = Math.toRadians(180 - dAzimuth);
	double top_x = Math.sin(top_angle);
	double top_y = Math.cos(top_angle);

	Complex hv1 = new Complex(top_x, top_y);

	double u_angle = Math.toRadians(dAltitude);
	// hv1 has length tan(altitude/2) in the direction set by the azimuth; the default azimuth 20
	// and altitude 45 give about 0.414·(0.342, −0.940) ≈ (0.142, −0.389).
	double u = Math.tan(u_angle / 2);
	hv1 = Complex.multiply(hv1, u);
	Complex hv2 = hv1.conjugate();

	Complex[][] aaLog = new Complex[nr_out][nc_out];

	for (int i=0; i<nr_out; i++) {
		for (int j=0; j<nc_out; j++) {
			double aaX = aCols[j];
			double aaY = aRows[i];

			// Outside the unit disk this is the root of a negative number, so Math.sqrt yields NaN
			// for those corner pixels.
			double t1z = Math.sqrt(1.0 - aaX*aaX - aaY*aaY);

			Complex h21 = new Complex(aaX, aaY);
			double h22 = 1.0 + t1z;
			Complex t2 = Complex.divide(h21, h22);

			Complex h31 = Complex.subtract(t2, hv1);
			Complex h32 = Complex.multiply(t2, hv2);

			h32 = Complex.add(h32, 1.0);

			// (t2 − hv1)/(1 + t2·conj(hv1)) sends the point hv1 to zero, where the log below is
			// singular.
			Complex t3 = Complex.divide(h31, h32);

			aaLog[i][j] = t3.log();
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
