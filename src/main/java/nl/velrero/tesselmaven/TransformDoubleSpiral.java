/*
 * Builds a per-pixel map for a double spiral whose poles sit at two given points. Each output
 * pixel goes through the logarithm of (z - pole1)/(z - pole2) and is scaled by the complex arm
 * counts divided by 2π, and the resulting map is passed to Render. The space-separated arguments
 * are the output columns and rows, the two arm counts, the two pole coordinates and a rotation
 * count.
 */
package nl.velrero.tesselmaven;

import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;

import nl.velrero.gen.Complex;

public class TransformDoubleSpiral extends MyTransform {

  public TransformDoubleSpiral( Image image, int antiAliasing ) { super( image, antiAliasing ); }

  public static String GetDefaultParameters() { return mDefaultSize + "5 3 0.5 0.0 -0.5 0.0 0"; }

  @Override
  public WritableImage Exec(String args ) {

    String[] as = args.split(" ");
    int nc_out         = Integer.parseInt( as[0] );
    int nr_out         = Integer.parseInt( as[1] );
    int nArms1       = Integer.parseInt( as[2] );
    int nArms2       = Integer.parseInt( as[3] );
    double pole1x      = Double.parseDouble( as[4] );
    double pole1y      = Double.parseDouble( as[5] );
    double pole2x      = Double.parseDouble( as[6] );
    double pole2y      = Double.parseDouble( as[7] );
    int nRotations     = Integer.parseInt( as[8] );

    // Working space       Size based on the output
    double[] aRows = new double[nr_out];
    double[] aCols = new double[nc_out];


    double rm_out = ( 1 + nr_out ) / 2.0;
    double cm_out = ( 1 + nc_out ) / 2.0;

    // populate working space
    for ( int i=0; i<nr_out; i++ ) aRows[i] = ( i+1 - ( rm_out ) ) / rm_out;
    // Columns are also divided by the row half-size so pixels stay square; for example, 3 rows
    // give rm_out 2 and row values -0.5, 0 and 0.5.
    for ( int j=0; j<nc_out; j++ ) aCols[j] = ( j+1 - ( cm_out ) ) / rm_out;


    Complex cnum = new Complex( pole1x, pole1y );
    Complex cden = new Complex( pole2x, pole2y );

    // Populate working space for the image
    Complex[][] aaLog = new Complex[nr_out][nc_out];

    for ( int i=0; i<nr_out; i++ ) {
      for ( int j=0; j<nc_out; j++ ) {
        double aaX = aCols[j];
        double aaY = aRows[i];
        Complex c = new Complex( aaX, aaY );
        // translate to the spiral

        Complex c2 = Complex.subtract( c , cnum );
        Complex c3 = Complex.subtract( c , cden );
        c = Complex.divide( c2, c3 );
        aaLog[i][j] = c.log();
      }
    }


    // One loop around the first pole adds 2πi to the logarithm, and this factor turns that into a
    // shift of -nArms2 in the real part and nArms1 in the imaginary part.
    Complex sp2 = new Complex( nArms1, nArms2 );
    sp2 = Complex.divide( sp2, 2*Math.PI ); // 2*PI is spiral rotation

    for ( int i=0; i<nr_out; i++ ) {
      for ( int j=0; j<nc_out; j++ ) {
        aaLog[i][j] = Complex.multiply( aaLog[i][j], sp2 );
      }
    }



    HandleRotations( nRotations );

    return Render( nc_out, nr_out, aaLog );
  }

}
