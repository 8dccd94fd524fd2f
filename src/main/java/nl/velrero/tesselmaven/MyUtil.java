package nl.velrero.tesselmaven;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Point2D;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;

import javax.imageio.ImageIO;

import nl.velrero.gen.MyMatrix;

//------------------------------------------------------------------------------

public class MyUtil
{
    /**
     * "%f" follows the default locale, which may write ',' as the decimal separator; the replace
     * forces '.'. It gives six decimals: 3.5 becomes "3.500000".
     */
    public static String Double2String( double f )
    {
        // Use the locale where decimal separator=='.'
        String sf = String.format("%f", f);
        sf = sf.replace(',', '.');
        return sf;
    }

    /**
     * Width 7 with 3 decimals, padded with leading spaces: 3.14159 becomes "  3.142". Wider
     * numbers are not cut.
     */
    public static String Double2String73( double f )
    {
        // Use the locale where decimal separator=='.'
        String sf = String.format("%7.3f", f);
        sf = sf.replace(',', '.');
        return sf;
    }

    // ------------------------------------------------------------------------------------------------------------
    // TIME: Get the actual date and time as a string.
    // Used for creating unique filenames with a date and time prefix.
    // ------------------------------------------------------------------------------------------------------------

    public static String GetDateTime()
    {
        // Fields are zero-padded, most significant first, so the strings sort by time as text.
        // Resolution is one second, so two calls in the same second give the same string. A new
        // SimpleDateFormat is made per call because instances are not thread-safe.
        Date dNow = new Date();
        SimpleDateFormat ft = new SimpleDateFormat("yyyyMMdd_HHmmss");
        return ft.format(dNow);
    }

    /**
     * Returns the point at fraction f1 / (f1 + f2) of the way from p1 to p2. Example: f1 = 1, f2 =
     * 3 gives a quarter of the way. f1 + f2 must not be zero.
     */
    public static Point2D Interpolate( Point2D p1, double f1, Point2D p2, double f2 )
    {
        Point2D d = p2.subtract( p1 );
        Point2D di = d.multiply( f1 / (f1 + f2) );

        return p1.add( di );
    }

    public static Point2D PointCopy( Point2D p )
    {
        return new Point2D( p.getX(), p.getY() );
    }

    /**
     * Copies only the first n points, so n must not exceed pts.length.
     */
    public static Point2D[] PointCopy( Point2D[] pts, int n )
    {
        Point2D[] npts = new Point2D[n];

        for ( int i = 0; i < n; i++ )
        {
            npts[i] = PointCopy( pts[i] );
        }

        return npts;
    }

    public static Point2D[] PointCopy( Point2D[] pts )
    {
        return PointCopy( pts, pts.length );
    }

    private static double EPS_EQUALS = 0.00001;

    /**
     * The tolerance is per axis, a square rather than a circle, and strict: a difference of
     * exactly EPS_EQUALS is not equal.
     */
    public static boolean PointEquals( Point2D p1, Point2D p2 )
    {
        Point2D d = p1.subtract( p2 );
        double dx = Math.abs( d.getX() );
        double dy = Math.abs( d.getY() );

        return dx < EPS_EQUALS && dy < EPS_EQUALS;
    }

    private static double EPS_EQUALS2 = 0.001;

    /**
     * Same test with the looser tolerance EPS_EQUALS2.
     */
    public static boolean PointEquals2( Point2D p1, Point2D p2 )
    {
        Point2D d = p1.subtract( p2 );
        double dx = Math.abs( d.getX() );
        double dy = Math.abs( d.getY() );

        return dx < EPS_EQUALS2 && dy < EPS_EQUALS2;
    }

    // ------------------------------------------------------------------------------------------------------------
    // POINT: Compute ranges of a set of points and return these as 4 doubles.
    // ------------------------------------------------------------------------------------------------------------

    final static double HUGE = 1e9;

    /**
     * Result order is {xmin, xmax, ymin, ymax}. An empty array returns {HUGE, -HUGE, HUGE, -HUGE},
     * so min > max marks no points. Coordinates are assumed to lie within +-HUGE.
     */
    public static double[] GetPointRanges( Point2D[] lPoints )
    {
        double xmin = HUGE;
        double xmax = -HUGE;
        double ymin = HUGE;
        double ymax = -HUGE;

        int n = lPoints.length;

        for ( int j = 0; j < n; j++ )
        {
            Point2D p = lPoints[j];

            xmin = Math.min( xmin, p.getX() );
            xmax = Math.max( xmax, p.getX() );

            ymin = Math.min( ymin, p.getY() );
            ymax = Math.max( ymax, p.getY() );
        }

        return new double[] { xmin, xmax, ymin, ymax };
    }

    /**
     * Same as above, over the first n entries of both arrays.
     */
    public static double[] GetPointRanges( double[] xpoints, double[] ypoints, int n )
    {
        double xmin = HUGE;
        double xmax = -HUGE;
        double ymin = HUGE;
        double ymax = -HUGE;

        for ( int i = 0; i < n; i++ )
        {
            xmin = Math.min( xmin, xpoints[i] );
            xmax = Math.max( xmax, xpoints[i] );

            ymin = Math.min( ymin, ypoints[i] );
            ymax = Math.max( ymax, ypoints[i] );
        }

        return new double[] { xmin, xmax, ymin, ymax };
    }

    // ------------------------------------------------------------------------------------------------------------
    // FLIP POINT: Mirror point fromP in the perpendicular bisector of (p0 p1).
    // ------------------------------------------------------------------------------------------------------------

    public static Point2D GlideInverse( Point2D p0, Point2D p1, Point2D fromP )
    {
        Point2D q;

        Point2D pmid = p0.add( p1 );
        pmid = pmid.multiply( 0.5 );

        Point2D prel = fromP.subtract( pmid );

        Point2D pdir = p1.subtract( p0 );
        Point2D pnormal = new Point2D( pdir.getY(), -pdir.getX() );

        // project prel onto the normal
        double dip = prel.dotProduct( pnormal );
        double dlen = pnormal.dotProduct( pnormal );

        // When p0 equals p1 there is no bisector. Using q = p0 makes the result 2*p0 - fromP, a
        // point reflection through p0.
        if ( dlen == 0.0 )
            q = p0;
        else
        {
            // Scaling the normal by dip/dlen keeps only the part of prel across the segment.
            // Adding pmid lands on the perpendicular bisector, and 2q - fromP reflects in it, so
            // p0 and p1 swap. Example: p0 = (0,0), p1 = (2,0), fromP = (0,1) gives (2,1).
            q = pnormal.multiply( dip / dlen );
            q = q.add( pmid );
        }

        Point2D pnew = q.add( q ); // shift 2x q
        pnew = pnew.subtract( fromP ); // mirror fromP

        return pnew;
    }

    // ------------------------------------------------------------------------------------------------------------
    // POINT: Compute the projection of a point p vertically onto the segment (p1 p2).
    // ScaleTranslate using 2 points.
    // ------------------------------------------------------------------------------------------------------------


    public static Point2D PointProject( Point2D p0, Point2D p1, Point2D p )
    {
        // Projects onto the infinite line through p0 and p1. labda is not clamped, so the result
        // can lie beyond the segment. Example: p0 = (0,0), p1 = (2,0), p = (3,5) gives labda = 1.5
        // and (3,0). p0 must differ from p1, or labda is NaN.
        Point2D along = p1.subtract( p0 );
        Point2D delta = p.subtract( p0 );
        double dip = along.dotProduct( delta );
        double dlen = along.dotProduct( along );

        double labda = dip / dlen;
        along = along.multiply( labda );

        p = p0.add( along );

        return p;
    }

    // ------------------------------------------------------------------------------------------------------------
    // POINT: Compute the distance of a point P to the segment (p1 p2).
    // ScaleTranslate using 2 points.
    // ------------------------------------------------------------------------------------------------------------

    public static double PointDistance( Point2D p0, Point2D p1, Point2D p )
    {
        // The cross product is divided by the squared length, so the result is the perpendicular
        // distance divided by |p1 - p0|. Example: p0 = (0,0), p1 = (2,0), p = (0,3) gives -6/4 =
        // -1.5. The sign matches PointLiesRight: zero or negative means right.
        Point2D along = p1.subtract( p0 );
        Point2D delta = p.subtract( p0 );
        double dlen = along.dotProduct( along );

        double dcp = along.getY() * delta.getX() - along.getX() * delta.getY();

        return dcp / dlen;
    }

    // ------------------------------------------------------------------------------------------------------------
    // POINT: Compute the mirror of a point p over the segment (p1 p2).
    // ScaleTranslate using 2 points.
    // ------------------------------------------------------------------------------------------------------------

    public static Point2D PointMirror( Point2D p0, Point2D p1, Point2D p )
    {
        // Reflects in the infinite line through p0 and p1, so p0 must differ from p1, as in
        // PointProject.
        Point2D pprojected = PointProject( p0, p1, p );

        // mirror in x direction
        Point2D delta = p.subtract( pprojected );
        p = pprojected.subtract( delta );

        return p;
    }

    // ------------------------------------------------------------------------------------------------------------
    // POINT: Compute the mirror of a point p over the line from the origin to p1.
    // ------------------------------------------------------------------------------------------------------------

    public static Point2D PointMirror( Point2D p1, Point2D p )
    {
        // p1 must not be the origin, otherwise no line is defined.
        Point2D nl1 = new Point2D( 0, 0 );
        return PointMirror( nl1, p1, p );
    }

    // ------------------------------------------------------------------------------------------------------------
    // POINT: Test whether point p lies right of line (p1 p2). "On" the line returns true.
    // ScaleTranslate using 2 points.
    // ------------------------------------------------------------------------------------------------------------

    public static boolean PointLiesRight( Point2D p0, Point2D p1, Point2D p )
    {
        // get the direction of line p0 p1
        Point2D p10 = p1.subtract( p0 );
        // With y pointing down, (dy, -dx) points left of p0->p1, so a dot product of zero or less
        // means right or on the line. Example: p0 = (0,0), p1 = (1,0), p = (0,1) gives dip = -1
        // and true. If p0 equals p1 the normal is zero and every p counts as right.
        Point2D normal = new Point2D( p10.getY(), -p10.getX() );

        // compute if point p lies right of line p0 p1
        Point2D delta = p.subtract( p0 );
        double dip = normal.dotProduct( delta );

        return dip <= 0.0;
    }

    // ------------------------------------------------------------------------------------------------------------
    // POINT: Let point p0 map to q0 in the same way p0p1 maps to q0q1.
    // Let point p1 map to q1.
    // Determine the image of that t-coordinate.
    // The ET is a complex number and this is complex multiplication.
    // You can do rotate, mirror and reverse & rotate with this.
    // "mirror" and "rotate" use the same code, only parameter order differs!
    // ScaleTranslate using 2 points.
    // ------------------------------------------------------------------------------------------------------------

    public static Point2D ET_Translate( Point2D p0, Point2D p1, Point2D fromP, Point2D q0, Point2D q1 )
    {
        //	Coordinate systems has x to the right, y downwards
        Point2D p10 = p1.subtract( p0 );
        // Similarity map (rotate, scale, translate, never reflect) taking p0 to q0 and p1 to q1.
        // Other points keep their place relative to the segment. Example: p0 = (0,0), p1 = (1,0),
        // q0 = (5,5), q1 = (5,7) gives d_ip = 0, d_op = -2, d_aa = 1, and fromP = (1,1) maps to
        // (3,7).
        Point2D q10 = q1.subtract( q0 );

        // complex multiplication
        double d_ip = q10.getX() * p10.getX() + q10.getY() * p10.getY(); // innerproduct
        double d_op = q10.getX() * p10.getY() - q10.getY() * p10.getX(); // outerproduct
        double d_aa = p10.getX() * p10.getX() + p10.getY() * p10.getY(); // euclidian norm

        // With p0 equal to p1 the map has no direction, so every point collapses onto a copy of
        // q0.
        if ( d_aa == 0.0 )
        {
            return new Point2D( q0.getX(), q0.getY() );
        }
        else
        {
            Point2D lp = fromP.subtract( p0 );

            // 	ET = ( q1 - q0 ) / ( p1 - p0 )  = Conjugate(p10)*q10/d_aa
            // = (p10x*q10x + p10y*q10y + j*(p10x*q10y - p10y*q10x))/(p10x*p10x+p10y*p10y)

            double x = (d_ip * lp.getX() + d_op * lp.getY()) / d_aa;
            double y = (d_ip * lp.getY() - d_op * lp.getX()) / d_aa;

            // OK, now we have an image relative to q0
            Point2D pg = new Point2D( x, y );
            pg = q0.add( pg );

            return pg;
        }
    }

    // ------------------------------------------------------------------------------------------------------------
    // POINT: Let point p1 map to q0 and point p2 map to q1 in the same way.
    // You can do glide with this.
    // ScaleTranslate using 2 points.
    // ------------------------------------------------------------------------------------------------------------

    public static Point2D ET_Glide( Point2D p0, Point2D p1, Point2D fromP, Point2D q0, Point2D q1 )
    {
        // The flip must use the same p0, p1 as the translate. It swaps p0 and p1 and reverses
        // orientation, so the net map sends p1 to q0 and p0 to q1 with sides exchanged.
        fromP = GlideInverse( p0, p1, fromP ); // first flip the old p1 to the image p2
        return ET_Translate( p0, p1, fromP, q0, q1 ); // now translate p1 in such a way that p2 fits on q0
    }

    // ------------------------------------------------------------------------------------------------------------
    // POINT: Let point p1 map to q1 and point p2 map to q0 in the same way.
    // Let point fromP be mirrored in (p0 p1).
    // Determine the image p2 of that t-coordinate.
    // You can do mirror/rotate with this.
    // ScaleTranslate using 2 points.
    // ------------------------------------------------------------------------------------------------------------

    public static Point2D ET_Mirror( Point2D p0, Point2D p1, Point2D fromP, Point2D q0, Point2D q1 )
    {
        // After the flip, passing q1 and q0 swapped sends p0 to q0 and p1 to q1 again, but
        // mirrored: points left of p0 p1 end up right of q0 q1.
        fromP = GlideInverse( p0, p1, fromP ); // first flip the old p1 to the image p2
        return ET_Translate( p0, p1, fromP, q1, q0 ); // now transform p1 in such a way that p2 fits exactly
    }

    // ------------------------------------------------------------------------------------------------------------
    // POINT: Let point p0 map to q1 and point p1 map to q0 in the same way.
    // You can do rotate with this.
    // ScaleTranslate using 2 points.
    // ------------------------------------------------------------------------------------------------------------

    public static Point2D ET_Rotate( Point2D p0, Point2D p1, Point2D fromP, Point2D q0, Point2D q1 )
    {
        // Same orientation as ET_Translate with the targets swapped: p0 goes to q1, p1 goes to q0,
        // and nothing is reflected.
        return ET_Translate( p0, p1, fromP, q1, q0 ); // now transform p1 in such a way that p2 fits exactly
    }

    // ------------------------------------------------------------------------------------------------------------
    // POINT: Given 6 points. These define two sets of 3 points.
    // The first set will be mapped to the second set in the following way:
    //  - an arm will be mapped to an arm
    //  - the center will be mapped to the center
    // In practice, this means:
    //  - the first point p will be mapped to q
    //  - a set of points relative to a will be mapped to a set of points relative to b
    //  - an arm is defined by 3 points: a b c
    // This approach also implies we cannot use the ET-function as described in the other steps.
    // ScaleTranslate using 6 points: a,b,c, p,q & the given rotation angle
    // ------------------------------------------------------------------------------------------------------------

    public static Point2D ScaleRotate( Point2D a, Point2D b, Point2D c, Point2D p, Point2D q )
    {
        // Point c will be moved to Point v
        // Distance ac, bc -> points not changed
        // Distance ap, bp, & distance ac, vq -> same

        // Do it with 1 matrix!

        Point2D d = b.subtract( a );
        // a must differ from b and p must differ from q. Either pair being equal makes nmr zero
        // and both coordinates of v NaN.
        Point2D r = q.subtract( p );

        //	Coordinate system has x to the right and y downwards
        //	Complex division: (r / d)
        //	result = (r.x + j*r.y) / (d.x + j*d.y)
        //	result = (r.x + j*r.y) * Conjugate(d.x + j*d.y) / (abs(d.x+j*d.y) * abs(d.x+j*d.y))
        //	result = (r.x + j*r.y) * (d.x - j*d.y) / (d.x*d.x + d.y*d.y))
        //	result = (r.x*d.x + j*r.y*d.x) + (r.x*j*d.y + j*j*r.y*d.y)) / (d.x*d.x + d.y*d.y))
        //	result.x = (r.x*d.x + j*r.y*d.x) + (j*j*r.y*d.y)) / (d.x*d.x + d.y*d.y))
        //	result.y = (j*r.y*d.x)+(r.x*j*d.y))) / (d.x*d.x + d.y*d.y) ))

        double g = r.getX() * d.getY() - r.getY() * d.getX();
        // M turns d into r: with |d|² = dx² + dy², mxx = h/|d|² and mxy = g/|d|², because f2 =
        // |r|²/(|r|²|d|²) reduces to 1/|d|². So a maps to p, b maps to q, and v is the image of c.
        // Example: a = (0,0), b = (1,0), p = (5,5), q = (5,7), c = (1,1) gives g = -2, h = 0, f2 =
        // 1, v = (3,7).
        double h = r.getX() * d.getX() + r.getY() * d.getY();

        double r2 = r.getX() * r.getX() + r.getY() * r.getY();
        double nmr = g * g + h * h;

        double f2 = r2 / nmr;

        double mxx = f2 * h;
        double mxy = f2 * g;
        double myx = -mxy;
        double myy = mxx;

        double tx = p.getX() - (mxx * a.getX() + mxy * a.getY());
        double ty = p.getY() - (myx * a.getX() + myy * a.getY());

        double vx = tx + (mxx * c.getX() + mxy * c.getY());
        double vy = ty + (myx * c.getX() + myy * c.getY());

        return new Point2D( vx, vy );
    }

    // ------------------------------------------------------------------------------------------------------------
    // POINTS: Get the X-part of a list of points and return a double array.
    // ------------------------------------------------------------------------------------------------------------

    public static double[] PointsGetX( Point2D[] points, int n )
    {
        // Uses the first n entries, so n must not exceed points.length. This and the helpers below
        // return new arrays and leave the input unchanged.
        double[] newPoints = new double[n];

        for ( int k = 0; k < n; k++ )
        {
            newPoints[k] = points[k].getX();
        }

        return newPoints;
    }

    // ------------------------------------------------------------------------------------------------------------
    // POINTS: Get the Y-part of a list of points and return a double array.
    // ------------------------------------------------------------------------------------------------------------

    public static double[] PointsGetY( Point2D[] points, int n )
    {
        double[] newPoints = new double[n];

        for ( int k = 0; k < n; k++ )
        {
            newPoints[k] = points[k].getY();
        }

        return newPoints;
    }

    // ------------------------------------------------------------------------------------------------------------
    // POINTS DOUBLES: Add a delta to a list of doubles and return the result.
    // ------------------------------------------------------------------------------------------------------------

    public static double[] PointsAdd( double[] points, int n, double delta )
    {
        double[] newPoints = new double[n];

        for ( int k = 0; k < n; k++ )
        {
            newPoints[k] = points[k] + delta;
        }

        return newPoints;
    }

    // ------------------------------------------------------------------------------------------------------------
    // POINTS: Add a delta to a list of points and return the result.
    // ------------------------------------------------------------------------------------------------------------

    public static Point2D[] PointsAdd( Point2D[] points, int n, Point2D delta )
    {
        Point2D[] newPoints = new Point2D[n];

        for ( int k = 0; k < n; k++ )
        {
            newPoints[k] = points[k].add( delta );
        }

        return newPoints;
    }

    // ------------------------------------------------------------------------------------------------------------
    // POINTS DOUBLES: Multiply a list of doubles with a constant and return the result.
    // ------------------------------------------------------------------------------------------------------------

    public static double[] PointsMultiply( double[] points, int n, double f )
    {
        double[] newPoints = new double[n];

        for ( int k = 0; k < n; k++ )
        {
            newPoints[k] = points[k] * f;
        }

        return newPoints;
    }

    // ------------------------------------------------------------------------------------------------------------
    // POINTS: Multiply a list of points with a constant and return the result.
    // ------------------------------------------------------------------------------------------------------------

    public static Point2D[] PointsMultiply( Point2D[] points, int n, double f )
    {
        Point2D[] newPoints = new Point2D[n];

        for ( int k = 0; k < n; k++ )
        {
            newPoints[k] = points[k].multiply( f );
        }

        return newPoints;
    }

    // ------------------------------------------------------------------------------------------------------------
    // POINTS DOUBLES: Reverse a list of doubles and return the result (newval - oldval).
    // This can be used to mirror a list of points in a flat mirror of a center.
    // ------------------------------------------------------------------------------------------------------------

    public static double[] PointsReverse( double[] points, int n, double newval )
    {
        // With newval = 2*c each value is mirrored in c. Example: newval = 10 sends 3 to 7.
        double[] newPoints = new double[n];

        for ( int k = 0; k < n; k++ )
        {
            newPoints[k] = newval - points[k];
        }

        return newPoints;
    }

    // ------------------------------------------------------------------------------------------------------------
    // POINTS: Mirror a list of points in a real mirror and return the result.
    // Put the mirror in x direction with length 1.
    // ------------------------------------------------------------------------------------------------------------

    public static Point2D[] PointsMirrorReal( double[] xpoints, double[] ypoints, int n, Point2D mirror )
    {
        Point2D[] newPoints = new Point2D[n];

        // Reflects in the line through the origin along mirror itself, as 2 * projection - point.
        // Example: mirror = (1,0) sends (2,3) to (2,-3). Any non-zero length works, since l2
        // divides it out.
        double a = mirror.getX();
        double b = mirror.getY();
        double l2 = a * a + b * b;

        for ( int k = 0; k < n; k++ )
        {
            double ip = (a * xpoints[k] + b * ypoints[k]) / l2;

            double x = 2 * ip * a - xpoints[k];
            double y = 2 * ip * b - ypoints[k];

            newPoints[k] = new Point2D( x, y );
        }

        return newPoints;
    }

    // ------------------------------------------------------------------------------------------------------------
    // POINTS: Mirror a list of points in a flat mirror and return the result.
    // The mirror in the parameter specifies the orientation of the mirror.
    // ------------------------------------------------------------------------------------------------------------

    public static Point2D[] PointsMirror( double[] xpoints, double[] ypoints, int n, Point2D mirror )
    {
        Point2D[] newPoints = new Point2D[n];

        // Turn mirror in direction x
        double a = mirror.getY();
        double b = -mirror.getX();

        double l2 = a * a + b * b;

        for ( int k = 0; k < n; k++ )
        {
            double ip = (a * xpoints[k] + b * ypoints[k]) / l2;

            double x = 2 * ip * a - xpoints[k];
            double y = 2 * ip * b - ypoints[k];

            newPoints[k] = new Point2D( x, y );
        }

        return newPoints;
    }

    // ------------------------------------------------------------------------------------------------------------
    // POINTS: Mirror a list of points in a flat mirror and return the result.
    // The mirror in the parameter specifies the orientation of the mirror.
    // ------------------------------------------------------------------------------------------------------------

    public static Point2D[] PointsMirror( Point2D[] points, int n, Point2D mirror )
    {
        Point2D[] newPoints = new Point2D[n];

        // Turn mirror in direction x
        double a = mirror.getY();
        double b = -mirror.getX();

        double l2 = a * a + b * b;

        for ( int k = 0; k < n; k++ )
        {
            double ip = (a * points[k].getX() + b * points[k].getY()) / l2;

            double x = 2 * ip * a - points[k].getX();
            double y = 2 * ip * b - points[k].getY();

            newPoints[k] = new Point2D( x, y );
        }

        return newPoints;
    }

    // ------------------------------------------------------------------------------------------------------------
    // POINTS: Rotate a list of points around a point and return the result.
    // ------------------------------------------------------------------------------------------------------------

    public static Point2D[] PointsRotate( double[] xpoints, double[] ypoints, int n, Point2D middle,
            int n_rot )
    {
        Point2D[] newPoints = new Point2D[n];

        // Turns in quarter steps. cos(pi/2) is about 6e-17, not 0, so results carry tiny errors.
        // With y pointing down this turns counterclockwise on screen: n_rot = 1 moves (1,0), taken
        // relative to middle, to (0,-1).
        double a = Math.cos( n_rot * Math.PI / 2 );
        double b = Math.sin( n_rot * Math.PI / 2 );

        double mx = middle.getX();
        double my = middle.getY();

        for ( int k = 0; k < n; k++ )
        {
            double x = xpoints[k] - mx;
            double y = ypoints[k] - my;

            double nx = a * x + b * y + mx;
            double ny = a * y - b * x + my;

            newPoints[k] = new Point2D( nx, ny );
        }

        return newPoints;
    }

    // ------------------------------------------------------------------------------------------------------------
    // POINTS: Rotate a list of points around a point and return the result.
    // ------------------------------------------------------------------------------------------------------------

    public static Point2D[] PointsRotate( Point2D[] points, int n, Point2D middle, int n_rot )
    {
        // An int times a double is a double, so this calls the angle overload below, not itself.
        return PointsRotate( points, n, middle, n_rot * Math.PI / 2 );
    }

    public static Point2D[] PointsRotate( Point2D[] points, int n, Point2D middle, double angle )
    {
        Point2D[] newPoints = new Point2D[n];

        // Same sense as the array version: a positive angle turns counterclockwise on a y-down
        // screen.
        double a = Math.cos( angle );
        double b = Math.sin( angle );

        double mx = middle.getX();
        double my = middle.getY();

        for ( int k = 0; k < n; k++ )
        {
            double x = points[k].getX() - mx;
            double y = points[k].getY() - my;

            double nx = a * x + b * y + mx;
            double ny = a * y - b * x + my;

            newPoints[k] = new Point2D( nx, ny );
        }

        return newPoints;
    }

    // ------------------------------------------------------------------------------------------------------------
    // POINTS: Translate a set of points from A to a set from Ap such that B is on Bp.
    // ScaleTranslate using 4 old points and 2 new points.
    // Points A,B on line 1 will be at same position on axis (x) for line 2.
    // All points left & right of line 1 will be left & right on line 2 also.
    // ------------------------------------------------------------------------------------------------------------

    public static List<Point2D> PointsTranslate( Point2D A, Point2D B, Point2D An, Point2D Bn, List<Point2D> p2d )
    {
        // Applies ET_Translate to each point: A goes to An, B to Bn, and sides are kept. Returns a
        // new list in the same order; empty input gives an empty list.
        List<Point2D> np2d = new ArrayList<Point2D>();

        for ( int j = 0; j < p2d.size(); j++ )
        {
            //					 A, B,  Ap, Bp
            Point2D p = ET_Translate( A, B, p2d.get( j ), An, Bn );
            np2d.add( p );
        }

        return np2d;
    }

    // ------------------------------------------------------------------------------------------------------------
    // POINT: Translate a set of points v0->v1 to a set from w0->w1.
    // The points are corner-points of a polygon.
    // ------------------------------------------------------------------------------------------------------------

    public static ArrayList<Point2D> UpdateCornerPoints( Point2D fromV0, Point2D fromV1, Point2D toV0, Point2D toV1,
            ArrayList<Point2D> points )
    {
        // Same transform as ET_Translate, taking fromV0 to toV0 and fromV1 to toV1. Here d_op has
        // the opposite sign, so the signs inside x and y are swapped to match. A new list is
        // returned and points is left as is.
        Point2D v1 = fromV1.subtract( fromV0 );
        Point2D v2 = toV1.subtract( toV0 );

        // complex multiplication
        double d_ip = v1.getX() * v2.getX() + v1.getY() * v2.getY(); // innerproduct
        double d_op = v1.getX() * v2.getY() - v1.getY() * v2.getX(); // outerproduct
        double d_aa = v1.getX() * v1.getX() + v1.getY() * v1.getY(); // euclidian norm

        ArrayList<Point2D> updatedPoints = new ArrayList<Point2D>();
        Point2D lp = new Point2D( 0, 0 );

        for ( int k = 0; k < points.size(); k++ )
        {
            // lp starts at (0,0) and is never changed while d_aa is zero, so every point then
            // lands on toV0.
            if ( d_aa != 0.0 ) // if zero, all points -> q0
            {
                Point2D lpx = points.get( k );
                lp = lpx.subtract( fromV0 ); // translate p0 to origin

                // 	ET = ( q1 - q0 ) / ( p1 - p0 )
                //  ET = Conjugate(p10)*q10 / d_aa
                // ET.x = (p10x*q10x + p10y*q10y) / (p10x*p10x+p10y*p10y)
                // ET.y = (p10x*q10y - p10y*q10x) / (p10x*p10x+p10y*p10y)

                double x = (d_ip * lp.getX() - d_op * lp.getY()) / d_aa;
                double y = (d_op * lp.getX() + d_ip * lp.getY()) / d_aa;

                // OK, now we have an image relative to q0
                lp = new Point2D( x, y );
            }

            Point2D lp2 = lp.add( toV0 );
            updatedPoints.add( lp2 );
        }

        return updatedPoints;
    }

    // ------------------------------------------------------------------------------------------------------------
    // GEOMETRY: Compute the absolute angle of patch in case of bridges.
    // ------------------------------------------------------------------------------------------------------------

    public static double ComputeAbsAngle( Point2D C, Point2D A, Point2D B )
    {
        // Unsigned angle at A between AC and AB, in [0, pi]. atan2 differences can span up to
        // 2*pi, so values over pi are folded back. Example: directions of 170 and -170 degrees
        // differ by 340, returned as 20 degrees.
        Point2D CA = C.subtract( A );
        Point2D BA = B.subtract( A );

        double angle_CA = Math.atan2( CA.getY(), CA.getX() );
        double angle_BA = Math.atan2( BA.getY(), BA.getX() );

        double angle_a = Math.abs( angle_CA - angle_BA ); // absolute difference

        if ( angle_a > Math.PI ) // if angle > 180 degrees
            angle_a = 2 * Math.PI - angle_a;

        return angle_a;
    }

    // ------------------------------------------------------------------------------------------------------------
    // GEOMETRY: Compute the relative angle of this point A in the patch.
    // We always go counterclockwise: BAC.
    // For bridges, the angle can be >180 degrees, this is why ComputeAbsAngle
    // does not suffice in this special case. Bridges result in more than one positive
    // angle of a corner in a patch.
    // ------------------------------------------------------------------------------------------------------------

    public static double GetAngle( Point2D C, Point2D A, Point2D B )
    {
        // The signed difference is lifted by 2*pi when negative, so it is never negative and can
        // exceed pi, unlike ComputeAbsAngle. Example: CA at 90 degrees and BA at 0 gives pi/2;
        // swapped, it gives 3*pi/2.
        Point2D CA = C.subtract( A );
        Point2D BA = B.subtract( A );

        double angle_CA = Math.atan2( CA.getY(), CA.getX() );
        double angle_BA = Math.atan2( BA.getY(), BA.getX() );

        double angle_a = angle_CA - angle_BA;

        if ( angle_a < 0.0 )
            angle_a += (2 * Math.PI);

        return angle_a;
    }

    // ------------------------------------------------------------------------------------------------------------
    // GEOMETRY: Compute the difference of two angles.
    // We move counterclockwise: da=oldA->newA.
    // ------------------------------------------------------------------------------------------------------------

    public static double DeltaAngle( double old_a, double new_a )
    {
        // Wraps the step into [-pi, pi] with a single correction, so the inputs must differ by
        // less than 3*pi, as they do when both come from atan2. Example: old 170 and new -170
        // degrees give +20, not -340.
        double da = new_a - old_a;

        if ( da > Math.PI )
            da -= 2.0 * Math.PI;
        else if ( da < -Math.PI )
            da += 2.0 * Math.PI;

        return da;
    }

    // ------------------------------------------------------------------------------------------------------------
    // GEOMETRY: Compute a point that is at radius r from point F rotated over angle a.
    // In other words, in pixel coordinates, use Point2D D = ComputePoint(A,O,lSizeZ,B_angle);
    // ------------------------------------------------------------------------------------------------------------

    public static Point2D ComputePoint( Point2D from, Point2D to, double r, double a )
    {
        // The result is built around 'to', starting from the direction towards 'from' at length r.
        // from must differ from to, or dlen is zero and d becomes NaN.
        Point2D d = from.subtract( to ); // make unit vector
        double dlen = d.magnitude();
        d = d.multiply( r / dlen ); // times radius

        MyMatrix mm = MyMatrix.Rotate( a );
        Point2D rot_d = mm.postMul( d );

        return to.add( rot_d );
    }

    // ------------------------------------------------------------------------------------------------------------
    // MATH: Compute mathematical MOD, so for negative numbers this
    // is -related_to zero looking at zero. This is interesting when mapping to the surface.
    // ------------------------------------------------------------------------------------------------------------

    public static int PosMod( int value, int mod )
    {
        // Java's % keeps the sign of value, so mod is added once more. Example: value = -7, mod =
        // 3 gives -1, then 2. mod must not be zero.
        return (value % mod + mod) % mod;
    }

    /**
     * Shifts by whole periods into [0, mod). mod must be positive, and each loop runs once per
     * period, so values far out take many passes.
     */
    public static double PosMod( double value, double mod )
    {
        while ( value < 0.0 )
            value += mod;

        while ( value >= mod )
            value -= mod;

        return value;
    }

    // -----------------------------------------------------------------------------------------------
    // MATH: Compute Greatest Common Divisor.
    // -----------------------------------------------------------------------------------------------

    public static int Gcd( int value, int mod )
    {
        // Subtraction form of Euclid's algorithm; both inputs are expected non-negative. Example:
        // 12 and 8 go 12,8 -> 4,8 swapped to 8,4 -> 4,4 -> 0,4 swapped to 4,0, returning 4. If one
        // input is zero, the other is returned.
        int v1 = Math.max( value, mod );
        int v2 = Math.min( value, mod );

        while ( v2 > 0 )
        {
            v1 -= v2;

            if ( v1 < v2 )
            {
                int vh = v1;
                v1 = v2;
                v2 = vh;
            }
        }

        return v1;
    }

    // ------------------------------------------------------------------------------------------------------------
    // COLOR: Transform java FX Color to string.
    // ------------------------------------------------------------------------------------------------------------

    public static String Color2Hex( Color c )
    {
        // Six uppercase hex digits RRGGBB, with no '#' and no alpha. Each channel is rounded, so
        // red 1.0, green 0.5, blue 0.0 gives "FF8000".
        int clr_r = (int)Math.round( c.getRed() * 255.0 );
        int clr_g = (int)Math.round( c.getGreen() * 255.0 );
        int clr_b = (int)Math.round( c.getBlue() * 255.0 );
        return String.format( "%02X%02X%02X", clr_r, clr_g, clr_b );
    }

    private static boolean mDebug = false;

    public static void QuickSave( Image rim, File file ) throws IOException
    {
        // Always writes a PNG and lets IOException reach the caller.
        ImageIO.write( SwingFXUtils.fromFXImage( rim, null ), "png", file );
    }

    public static void QuickSave( Image rim, String fileName )
    {
        // Writes only while mDebug is true. Failures are printed through Common.println, not
        // thrown.
        if ( mDebug )
        {
            try
            {
                File file = new File( fileName );
                ImageIO.write( SwingFXUtils.fromFXImage( rim, null ), "png", file );
            }
            catch ( IOException ex )
            {
                Common.println( ex.getMessage() );
            }
        }
    }

    public static boolean LineLine( Point2D p1, Point2D p2, Point2D p3, Point2D p4 )
    {
        return LineLine( p1.getX(), p1.getY(), p2.getX(), p2.getY(), p3.getX(), p3.getY(), p4.getX(), p4.getY() );
    }

    public static boolean LineLine_org( double x1, double y1, double x2, double y2,
            double x3, double y3, double x4, double y4 )
    {
        // Parametric test that two segments meet, both ends inclusive. Parallel or collinear
        // segments make the denominator zero; the resulting infinity or NaN fails every
        // comparison, so they count as not crossing.
        double uA = ((x4 - x3) * (y1 - y3) - (y4 - y3) * (x1 - x3)) / ((y4 - y3) * (x2 - x1) - (x4 - x3) * (y2 - y1));
        double uB = ((x2 - x1) * (y1 - y3) - (y2 - y1) * (x1 - x3)) / ((y4 - y3) * (x2 - x1) - (x4 - x3) * (y2 - y1));

        if ( uA >= 0 && uA <= 1 && uB >= 0 && uB <= 1 )
        {
            return true;
        }
        else
        {
            return false;
        }

    }

    public static boolean LineLine( double x1, double y1, double x2, double y2,
            double x3, double y3, double x4, double y4 )
    {
        // Same test as LineLine_org, but without the divisions:
        //  uA = ((x4-x3)*(y1-y3) - (y4-y3)*(x1-x3)) / ((y4-y3)*(x2-x1) - (x4-x3)*(y2-y1))
        //  uB = ((x2-x1)*(y1-y3) - (y2-y1)*(x1-x3)) / ((y4-y3)*(x2-x1) - (x4-x3)*(y2-y1))
        //  both uA and uB must lie in [0,1]

        double tA = (x4 - x3) * (y1 - y3) - (y4 - y3) * (x1 - x3);
        double nA = (y4 - y3) * (x2 - x1) - (x4 - x3) * (y2 - y1);

        double tB = (x2 - x1) * (y1 - y3) - (y2 - y1) * (x1 - x3);
        double nB = nA;

        // Same result as LineLine_org without dividing. nA is the common denominator, so nB just
        // reuses it.
        if ( LineLineCheck( tA, nA ) && LineLineCheck( tB, nB ) )
            return true;
        else
            return false;
    }

    /**
     * Tests tc / nc in [0, 1] without dividing: for nc > 0 it needs 0 <= tc <= nc, and for nc < 0
     * the bounds flip. Example: tc = -3, nc = -4 passes (0.75); tc = 5, nc = 4 fails. nc = 0
     * always fails.
     */
    public static boolean LineLineCheck( double tc, double nc )
    {
        if ( nc > 0 )
        {
            return (tc >= 0 && tc <= nc);
        }
        else if ( nc < 0 )
        {
            return (tc <= 0 && tc >= nc);
        }
        else
            return false;
    }

    /**
     * Reports only crossings or touches of the four sides. A segment lying wholly inside the
     * rectangle touches none and gives false.
     */
    public static boolean LineRect( double x1, double y1, double x2, double y2,
            // rectangle position & size
            double rx, double ry, double rw, double rh )
    {
        // check if the line has hit any of the rectangle's sides
        // uses the Line/Line function above
        boolean left = LineLine( x1, y1, x2, y2, rx, ry, rx, ry + rh );
        boolean right = LineLine( x1, y1, x2, y2, rx + rw, ry, rx + rw, ry + rh );
        boolean top = LineLine( x1, y1, x2, y2, rx, ry, rx + rw, ry );
        boolean bottom = LineLine( x1, y1, x2, y2, rx, ry + rh, rx + rw, ry + rh );

        // if ANY of the above are true, the line
        // has hit the rectangle
        if ( left || right || top || bottom )
        {
            return true;
        }
        return false;
    }

    /**
     * The rectangle is [0, rw) by [0, rh) at the origin. A vertex inside settles it first, which
     * covers polygons lying inside, whose edges meet no side.
     */
    public static boolean PolygonOutsideRectangle( double[] xpoints, double[] ypoints, int n,
            double rw, double rh )
    {
        // For all the points, check if the direct line intersects with any of the rectangle's sides.
        // Also check if there is a point inside the rectangle.

        // Check all points
        for ( int i = 0; i < n; i++ )
        {
            // Check points inside the tile
            if ( xpoints[i] >= 0.0 && xpoints[i] < rw && ypoints[i] >= 0.0 && ypoints[i] < rh )
                return false; // nope, not outside
        }

        // Lines & Rect on 4 points?
        double x1 = xpoints[n - 1];
        double y1 = ypoints[n - 1];

        // x1, y1 start at the last vertex, so the first pass checks the closing edge; n must be at
        // least 1.
        for ( int i = 0; i < n; i++ )
        {
            double x2 = xpoints[i];
            double y2 = ypoints[i];

            if ( x1 != x2 || y1 != y2 ) // skip superfluous points
            {
                if ( LineRect( x1, y1, x2, y2, 0, 0, rw, rh ) ) // all 4 sides
                {
                    return false; // nope, not outside
                }

                // x1, y1 only move on a distinct point, so repeated vertices add no zero-length
                // edges.
                x1 = x2;
                y1 = y2;
            }
        }

        return true; // yes, polygon is outside rectangle
    }

    public static Button CreateImageButton( String filename, double sz )
    {
        Button button = null;
        Image img = null;

        try ( FileInputStream fis = new FileInputStream( filename ) )
        {
            // Reads from the file system. A missing file prints the trace and returns null, so
            // callers must check for null.
            img = new Image( fis );
        }
        catch ( FileNotFoundException e )
        {
            e.printStackTrace();
            return null;
        }
        catch ( IOException e )
        {
            e.printStackTrace();
        }

        ImageView view = new ImageView( img );

        view.setFitHeight( sz );
        // Height is fixed at sz; width follows the image's aspect ratio.
        view.setPreserveRatio( true );

        button = new Button();
        button.setPrefSize( sz, sz ); // make OK size for lowres and hires-screen
        button.setGraphic( view );

        return button;
    }

    public static Button CreateImageButton( Tissellator t, String filename, double sz )
    {
        // Concatenation turns a null filename into the text "null".
        filename = "" + filename;
        Button button = null;
        Image img = null;

        try
        {
            // The name is resolved as a resource relative to t's class. Any failure, including a
            // missing resource whose URL is null, is caught and gives null.
            img = new Image( t.getClass().getResource( filename ).toString() );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
            return null;
        }

        ImageView view = new ImageView( img );

        view.setFitHeight( sz );
        view.setPreserveRatio( true );

        button = new Button();
        button.setPrefSize( sz, sz ); // make OK size for lowres and hires-screen
        button.setGraphic( view );

        return button;
    }

    public static void ChangeImageButton( Button button, String filename, double sz )
    {
        Image img = null;

        try ( FileInputStream fis = new FileInputStream( filename ) )
        {
            // If the file is missing, the button keeps its current graphic.
            img = new Image( fis );
        }
        catch ( FileNotFoundException e )
        {
            e.printStackTrace();
            return;
        }
        catch ( IOException e )
        {
            e.printStackTrace();
        }

        ImageView view = new ImageView( img );

        view.setFitHeight( sz );
        view.setPreserveRatio( true );

        button.setGraphic( view );
    }

    public static byte[] ReadBytes( String filename )
    {
        int nRead;
        // Only one read goes into a buffer of nMax bytes, so at most 10000 bytes come back.
        int nMax = 10000;

        byte[] lab = new byte[nMax];

        try ( FileInputStream lFis = new FileInputStream( filename );
              BufferedInputStream mBis = new BufferedInputStream( lFis ) )
        {
            nRead = mBis.read( lab );
        }

        // If the file doesn't exist
        catch ( FileNotFoundException e )
        {
            String sh = "Loading data";
            String sm = "Can't open file: " + filename;

            // Failures show a blocking alert, so this must run on the JavaFX application thread;
            // the method then returns null.
            MyUtil.ShowAlert( sh, sm );
            return null;
        }

        catch ( Exception e )
        {
            String sh = "Loading data";
            String sm = "Can't read from file: " + filename;

            MyUtil.ShowAlert( sh, sm );
            e.printStackTrace();
            return null;
        }

        // read() returns -1 for an empty file
        if ( nRead < 0 )
            nRead = 0;

        // The result is sized to the bytes actually read, not to nMax.
        byte[] lab2 = new byte[nRead];
        Gen.ByteCopy( nRead, 0, lab, 0, lab2 );

        return lab2;
    }

    public static void ShowAlert( String header, String txt )
    {
        // Shows an alert box and waits to confirmation
        Alert a = new Alert( Alert.AlertType.ERROR, txt );

        // Lets the dialog grow to its preferred height so long text is not cut off.
        a.getDialogPane().setMinHeight( Region.USE_PREF_SIZE );

        a.setTitle( header );

        // showAndWait blocks until the dialog is closed and must be called on the JavaFX
        // application thread.
        a.showAndWait()
            .ifPresent( response -> {
                if ( response == ButtonType.OK )
                {
                }
            } );
    }

    public static void ShowAlertInfo( String header, String txt )
    {
        // Shows an alert box and waits to confirmation
        Alert a = new Alert( Alert.AlertType.INFORMATION, txt );

        a.getDialogPane().setMinHeight( Region.USE_PREF_SIZE );

        a.setTitle( header );

        // Same blocking and thread rule as ShowAlert.
        a.showAndWait()
            .ifPresent( response -> {
                if ( response == ButtonType.OK )
                {
                }
            } );
    }

}
