package nl.velrero.poincare;

import java.awt.Dimension;
import java.awt.Graphics;

import nl.velrero.gen.Complex;

/********************************************************************
* This class holds on one class of a Line segment.			*
* The features are a set of memberfields describing a line segment.	*
* A line segment can be (defined as) a line segment, with 2 end point	*
* in which case data fields A and B come into play. Or a circle		*
* segment in which case data fields C, r, theta_a and theta_ab		*
* are used.								*
* The class has public functions to fill and acces the fields as well	*
* as convert itself to screen coordinates.				*
********************************************************************/
public class Line {
  /**
   * Shared by all Lines. When set, CheckIn skips its side test against T for circle segments.
   */
  public static boolean mbCorners = false;
  public boolean     isStraight ;	// is indicates if the line is a straight line segment
  public double      r;		// radius
  public double      r2;		// squared radius
  public double      theta_ab;	// angle
  public double      theta_a;	// theta begin
  public double      theta_b;	// theta end
  public double      wAB;

  public Point A;
  public Point B;
  public Point C;
  public Point P;
  public Point D;

  private static final double POINT_EPS = 0.00000001;

  // Construct the line through A and B: either a straight segment
  // (direction D from P) or a circle arc (center C, radius r).
  public Line(Point A, Point B) {
    double d1,d2 ;

    this.A	= A ;	// line begin
    this.B	= B ;	// line end
    if (A == null || B == null) {
      System.out.println(String.format("bug Null")) ;
    }
    this.wAB = wiki_distance(A,B) ;
    // Zero when A and B are collinear with the origin. The geodesic is then a diameter, so it is
    // drawn straight.
    double den = A.x*B.y-B.x*A.y;

    // set isStraight flag
    isStraight = Math.abs(den) < 1e-10;
    if(!isStraight) {
      // We also need to check if both points are very close
      Complex dab = Point.subtract(A,B);
      d1 = dab.normSquared();
      // A and B lie within 1e-4 of each other.
      if (d1 < POINT_EPS) {
        // Points are very close: treat as a straight line.
        isStraight = true;
      }
    }

    if(isStraight) {
      P = A;
      // A and B must differ, or den is zero here and D is not finite.
      den = Math.sqrt((A.x-B.x)*(A.x-B.x)+(A.y-B.y)*(A.y-B.y));
      D = new Point((B.x-A.x)/den,(B.y-A.y)/den);
    } else {
      d1 = (1+A.x*A.x + A.y*A.y)/2;
      d2 = (1+B.x*B.x + B.y*B.y)/2;
      // Center of the circle through A and B that is orthogonal to the unit circle: C·A = d1 and
      // C·B = d2, solved by Cramer's rule with determinant den. Example A=(0.5,0), B=(0,0.5):
      // den=0.25, d1=d2=0.625, C=(1.25,1.25).
      C = new Point((d1*B.y - d2*A.y)/den,(A.x*d2-B.x*d1)/den);
      // Orthogonality to the unit circle gives |C|² = 1 + r². For the example r2 = 2.125, which
      // equals |C-A|².
      r2 = C.x*C.x+C.y*C.y-1;
      if (r2 <= 0) {
        // Guard against a non-positive squared radius.
        r2 = 1e-16 ;
      }
      r = Math.sqrt(r2);
      theta_a = Math.atan2((A.y-C.y),(A.x-C.x));
      theta_b = Math.atan2((B.y-C.y),(B.x-C.x));
      // Shift one angle by 2π so the two differ by at most π. theta_ab is then the signed sweep of
      // the short arc from A to B.
      if (theta_a-theta_b > Math.PI) theta_b += Math.PI*2;
      else
      if (theta_a-theta_b < -Math.PI) theta_a += Math.PI*2;
      theta_ab = theta_b-theta_a;
    }
  }


  /**
   * Prints C next to a center recomputed from the perpendicular bisector of A-B, for comparison.
   * Needs an arc, since C is null for a straight line.
   */
  public void tisLine() {
    double den = A.x*B.y-B.x*A.y;
    double labda = 0.5*(1- A.x*B.x -A.y*B.y)/den ;
    double mx = 0.5*(A.x+B.x) ;
    double my = 0.5*(A.y+B.y) ;
    double rx = mx + labda*(B.y-A.y) ;
    double ry = my + labda*(A.x-B.x) ;

    System.out.println (String.format ("C (%8.5f,%8.5f) T (%8.5f,%8.5f)",C.x,C.y,rx,ry)) ;
  }


  public String toString() {
    return "["+A+","+B+"]";
  }

  public Point reflect(Point R) {
    Point Q = new Point();
    if(isStraight) {
      double factor = 2*((R.x-P.x)*D.x+(R.y-P.y)*D.y);
      // Mirror of R in the line through P with unit direction D: twice the foot P+tD, minus R,
      // with factor = 2t.
      Q.x = 2*P.x+factor*D.x-R.x;
      Q.y = 2*P.y+factor*D.y-R.y;
    } else {
      // Inversion in the circle puts the image on the ray from C at distance r²/|R-C|, so a point
      // 0.5r from C maps to 2r. R must differ from C.
      double factor = r*r/((R.x-C.x)*(R.x-C.x)+(R.y-C.y)*(R.y-C.y));
      Q.x = C.x+factor*(R.x-C.x);
      Q.y = C.y+factor*(R.y-C.y);
    }
    Q.type = R.type;
    return Q;
  }

  private boolean SamePoint(Point P1,Point P2) {
    if(Math.abs(P1.x-P2.x)>1e-8) return false;
    if(Math.abs(P1.y-P2.y)>1e-8) return false;
    return true;
  }

  // Append this Line to a SCL list; the first point is skipped when it
  // equals the last point already in the list.
  public SCL appendScreenCoordinates(SCL list,Dimension d) {
    int x,y;
    int x_center = d.width/2;
    int y_center = d.height/2;
    int radius = Math.min(x_center,y_center);
    // Convert first point from tis coords to screen coords.
    x = (int) Math.round(A.x*radius + x_center) ;
    y = (int) Math.round(A.y*radius + y_center) ;
    // Skip A when it rounds to the pixel already at the head of the list, so joined segments share
    // one point.
    if (list == null ||
        x != list.x || y != list.y) {
      // if new point place in Screen Coordinate List
      if ( x != Double.NaN && y != Double.NaN) {
        list = new SCL (list, x,y);
      }
    }

    // Now deal with 2nd point from end or whole circle line.
    if (isStraight) {
      x = (int) Math.round(B.x*radius + x_center);
      y = (int) Math.round(B.y*radius + y_center);
      // list is non-null here: the block above adds A whenever list was null.
      if (x != list.x || y != list.y) {
        list = new SCL (list, x,y);
      }
    } else {
      double tterma ;
      double ttermb ;

      // Arc angles of A and B, normalized so the arc takes the short way.
      tterma = Math.atan2(A.y-C.y, A.x-C.x);
      ttermb = Math.atan2(B.y-C.y, B.x-C.x);
      if(Math.abs(ttermb-tterma) > Math.PI) {
        if(ttermb < tterma ) {
          ttermb += 2*Math.PI ;
        } else {
          tterma += 2*Math.PI ;
        }
      }

      // Life is easier. Use CircularCurve.interpolate()
      CircularCurve curve = new CircularCurve(C.x,C.y,r);
      curve.setScreen(x_center,y_center,radius);
      list = curve.interpolate(list,tterma,ttermb);
    }
    return list;
  }

  // Draws nothing; drawing goes through appendScreenCoordinates()
  public void draw(Graphics g,Dimension d) {
    int x_center = d.width/2;
    int y_center = d.height/2;
    Math.min(x_center,y_center);
  }

  /********************************************************************
  * Tells on which side of this line the given point lies. For a	*
  * straight line it is the side left of the direction D, for a	*
  * circle segment it is the inside of the circle.			*
  *									*
  * @param Q	The given point						*
  * @return	if the point is inside/left (not outside/right) True or	*
  * 		False is returned.					*
  ********************************************************************/
  public boolean isIn(Point Q) {
    boolean b ;
    if(isStraight) {
      // Cross product of D with Q-A. Points on the line count as in.
      b = (D.x*(Q.y-A.y)-D.y*(Q.x-A.x) >= 0) ;
    } else {
      double dx = Q.x-C.x ;
      double dy = Q.y-C.y ;

      // Points on the circle count as in.
      b = (dx*dx + dy*dy - r2) <= 0 ;
    }
  return b;
  }

  //-----------------

  // It is convenient to have a fast version of the above isIn to compare the
  // distance to another Line similar to what is currently done with CheckIn.
  public double DistanceIn(Point Q){
    double dx ;
    double dy ;
    double  d ;

    if(isStraight) {
      d = D.x*(Q.y-A.y)-D.y*(Q.x-A.x) ;
      d = Math.abs (d) ;
    } else {
      dx = Q.x-C.x ;
      dy = Q.y-C.y ;
      d = (dx*dx + dy*dy) ;
      // Euclidean distance to the circle, not the hyperbolic one.
      d = Math.sqrt (d)-r ;
      d = Math.abs (d) ;
    }
    return d ;
  }

  //-----------------


  /********************************************************************
  * Distance of the given point to this line, if the point lies on the	*
  * side given by bTop (see isIn).					*
  *									*
  * @param Q	The given point						*
  * @param bTop	The required side					*
  * @param T	Reference point; for a circle segment (unless mbCorners)	*
  * 		Q is rejected when T-C and Q-C point in opposite ways.	*
  * @return	the distance, or -1 if the point is rejected.		*
  ********************************************************************/
  public double CheckIn(Point Q,boolean bTop,Point T) {
    double d ;
    if(isStraight) {
      d = D.x*(Q.y-A.y)-D.y*(Q.x-A.x) ;
      boolean b = (d >= 0) ;
      // -1 marks rejection. Accepted distances are never negative.
      if (b != bTop) return -1.0 ;
      d = Math.abs (d) ;
    } else {
      double dx = Q.x-C.x ;
      double dy = Q.y-C.y ;
      if (!mbCorners) {
        /* Reject Q when the projection of T-C on Q-C is negative. */
        double p = dx*(T.x-C.x) + dy*(T.y-C.y) ;
        if ( p < 0 ) {
          return -1.0 ;
        }
      }

      d = (dx*dx + dy*dy ) ;
      boolean b = (d-r2) <= 0 ;
      if (b != bTop) return -1.0 ;

      d = Math.sqrt (d)-r ;
      d = Math.abs (d) ;
    }
    return d ;
  }

  //-----------------------------------------------------------------

  public Point intersect_line (Point P, Point Q) {
    return TisUtil.intersect_line_line (this.A,this.B,P,Q) ;
  }

  public double ComputeFraction_0(Point Q) {
    double fraction ;
    if(isStraight) {
      // Divide by the larger component of D to avoid a near-zero denominator.
      if(Math.abs(D.x) > Math.abs(D.y)) {
        fraction = (Q.x-A.x)/(B.x-A.x);
      } else {
        fraction = (Q.y-A.y)/(B.y-A.y);
      }
      if(fraction < 0) {
        System.out.println(String.format("BUG ComputeFraction 0: (%8.5f,%8.5f) %8.5f",Q.x,Q.y,fraction));
      }
    } else {
      // Cross product of Q-C and A-C over r². This is the sine of the angle at C when Q lies on
      // the circle.
      double sin_theta = ((Q.x-C.x)*(A.y-C.y)-(Q.y-C.y)*(A.x-C.x)) / (this.r2) ;

      sin_theta = Math.abs (sin_theta) ;
      // Rounding can push the value just above 1, where asin returns NaN.
      if (sin_theta > 1.0) {
        System.out.println(String.format("sin_theta %25.20f",sin_theta)) ;
        sin_theta = 1.0;
      }
      double theta = Math.asin (sin_theta) ;

      fraction = theta / this.theta_ab ;
    }

    // Only logged; the value is returned unclamped.
    if (fraction > 1.0) {
        System.out.println(String.format("BUG ComputeFraction 1: (%8.5f,%8.5f) %8.5f",Q.x,Q.y,fraction));
    }
    return fraction;
  }

  //-----------------------------------------------

  /* Hyperbolic distance from A to Q as a fraction of the length A-B. */

  public double ComputeFraction (Point Q) {
    double fraction ;
    fraction = this.wiki_distance (this.A,Q) ;
    // 0 at A, 1 at B. wAB is zero when A equals B.
    fraction /= this.wAB ;

    return fraction ;
  }

  //-----------------------------------------------

  // Hyperbolic distance between P and Q in the Poincare disk.
  private double wiki_distance (Point P, Point Q ) {
    double d1x,d1y ;
    double pr2,qr2 ;
    double qq,v,r ;
    d1x = Q.x - P.x ;
    d1y = Q.y - P.y  ;
    pr2 = P.x*P.x + P.y*P.y ;
    qr2 = Q.x*Q.x + Q.y*Q.y ;
    qq = 2.0*(d1x*d1x + d1y * d1y) / ((1.0 - pr2)*(1.0 - qr2)) ;
    v = 1 + qq ;
    // arcosh(1+qq) written as a logarithm. Example P=(0,0), Q=(0.5,0): qq=0.667, v=1.667, result
    // ln 3 ≈ 1.099. Both points must lie strictly inside the unit disk.
    r = Math.log (v + Math.sqrt(v*v-1.0)) ;
    return r ;
  }


  public double GetSkew ( ) {
    double dc ;
    Point m ;
    Complex mc ;
    if(isStraight) {
      return 0 ;
    }
    m = new Point ( (A.x + B.x) / 2.0, (A.y + B.y) / 2.0) ;
    mc = Point.subtract (m,C);
    dc = mc.norm ( ) ;
    // Height of the arc above the midpoint of chord A-B. It is 0 for a straight line.
    return (this.r - dc) ;
  }

  /*
   * Make a projection of an arbitrary point T onto this line.
   * We need a second point Q to describe a line going through T.
   */
  public Point Project (Point T, Point Q) {
    Line pq ;
    Point[] isects = null ;
    Point foot = null ;

    // Geodesic through T and Q, intersected with the full line or circle of this Line.
    pq = new Line (T, Q) ;
    if (pq.isStraight) {
      if (this.isStraight) {
        // We have two straight lines
        foot = TisUtil.intersect_line_line (this.A,this.B, T, Q) ;
      } else {
        // We have a straight line and a circle
        isects = TisUtil.intersect_line_circle (T,Q,this.C,this.r) ;
      }
    } else {
      if (this.isStraight) {
        // We have a straight line and a circle
        isects = TisUtil.intersect_line_circle (this.A,this.B,pq.C,pq.r) ;
      } else {
        // We have two circles
        isects = TisUtil.intersect_circle_circle (this.C,this.r,pq.C,pq.r) ;
      }
    }
    if (isects != null) {
      // I would expect two intersections, let's compute the distance to
      // the center of the projected line.
      Point aver = new Point ((A.x + B.x) / 2.0, (A.y + B.y) / 2.0) ;
      Point  p0 = new Point ((aver.x - isects[0].x), (aver.y - isects[0].y));
      Point  p1 = new Point ((aver.x - isects[1].x), (aver.y - isects[1].y));

      // Keep the intersection nearer the Euclidean midpoint of A and B.
      if (p1.normSquared() < p0.normSquared())
        foot = isects[1] ;
      else
        foot = isects[0] ;
    }

    // foot stays null when isects is null and a circle is involved.
    return foot ;
  }

}
