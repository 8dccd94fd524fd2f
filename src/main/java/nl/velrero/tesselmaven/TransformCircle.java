package nl.velrero.tesselmaven;

import javafx.geometry.Point2D;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;

import nl.velrero.gen.Complex;

public class TransformCircle extends MyTransform {

  public TransformCircle( Image image, int antiAliasing ) { super( image, antiAliasing ); }

  /**
   * After the size: center 0 0, 7 radials, 0 rotations; Exec reads only tokens 0-5, so the
   * trailing "-" is ignored.
   */
  public static String GetDefaultParameters() { return mDefaultSize + "0 0 7 0 -"; }



  @Override
  public WritableImage Exec( String args ) {
    // arg : Center coordinates relative to the center of the image and spread them from -1 to 1
    // arg : The number of radials
    // arg : The number of full rotations of the spiral while it goes up/down

    String[] as = args.split(" ");
    // Tokens must be separated by single spaces; a doubled space yields an empty token and the
    // parse throws.
    int nc_out         = Integer.parseInt( as[0] );
    int nr_out         = Integer.parseInt( as[1] );
    double Centerx     = Double.parseDouble( as[2] );
    double Centery     = Double.parseDouble( as[3] );
    int nRadials     = Integer.parseInt( as[4] );
    int nRotations     = Integer.parseInt( as[5] );

    // Working space       Size based on the output
    double[] aRows = new double[nr_out];
    double[] aCols = new double[nc_out];


    // 1-based row midpoint. With 5 rows it is 3, so rows run -0.667 to 0.667. Columns are also
    // divided by it, keeping pixels square.
    double rm_out = ( 1 + nr_out ) / 2.0;
    double cm_out = ( 1 + nc_out ) / 2.0;

    // center adjustment
    double xy_ref = nr_out/2.0;
    // The center is given in pixels relative to half the height. Centerx 50 with 200 rows shifts
    // by 0.5.
    double cx = Centerx / xy_ref;
    double cy = Centery / xy_ref;

    // populate working space
    for ( int i=0; i<nr_out; i++ ) aRows[i] = ( i+1 - ( rm_out ) ) / rm_out + cy;
    for ( int j=0; j<nc_out; j++ ) aCols[j] = ( j+1 - ( cm_out ) ) / rm_out - cx;


    // Handle rotations
    HandleRotations( nRotations );
    // use projections ...
    double h_norm2    = mDelta_h.dotProduct( mDelta_h );
    double p_ip   = mDelta_h.dotProduct( mDelta_v );
    double h_fraction = p_ip / h_norm2;
    Point2D pproj = MyUtil.PointProject( new Point2D( 0,0 ), mDelta_h, mDelta_v );
    // p_vert is the part of mDelta_v perpendicular to mDelta_h; h_fraction is how far one vertical
    // step leans horizontally.
    Point2D p_vert = mDelta_v.subtract( pproj );
    double h_norm = Math.sqrt( h_norm2 );
    double v_norm = p_vert.magnitude();
    double radial_angle = 2*Math.PI / nRadials;
    double alpha = 2*Math.PI * v_norm / (  nRadials  * h_norm );
    Common.println( String.format("Circle alpha: %7.3f", alpha ) );

    // Populate working space for the image
    Complex[][] aaLog = new Complex[nr_out][nc_out];

    for ( int i=0; i<nr_out; i++ ) {
      for ( int j=0; j<nc_out; j++ ) {
        double aaX = aCols[j];
        double aaY = aRows[i];
        Complex c = new Complex( aaX, aaY );
        // map to log-polar coordinates: radial fraction and log radius
        double radius = c.norm();
        // A pixel exactly at the center has radius 0, and the log is -Infinity.
        double fry = Math.log(radius)/alpha;
        double angle = c.arg();
        double frx = angle/radial_angle;
        // Shears out the horizontal lean so a vertical step lines up with mDelta_v.
        frx -= fry * h_fraction;
        aaLog[i][j] = new Complex( frx, fry );
      }
    }

    return Render( nc_out, nr_out, aaLog );
  }

}
