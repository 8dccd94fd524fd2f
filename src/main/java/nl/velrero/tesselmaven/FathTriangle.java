/*
 * Builds a triangle from a type and a count, solves for a factor s, then places the triangle and
 * an extra point D on one of its sides. The constructor fixes the angles and side lengths and
 * finds s. ComputeCorners uses those results and overwrites fields A to D on each call.
 */
package nl.velrero.tesselmaven;

import javafx.geometry.Point2D;

public class FathTriangle {

  int n_tri = 5;

  public Point2D B;
  public Point2D C;
  public Point2D A;
  public Point2D D;
  public double side_a;
  public double side_b;
  public double side_c;
  public double angle_a;
  public double angle_b;
  public double angle_c;
  public double s;




  public FathTriangle(int type, int nn) {

    n_tri = nn;
    switch (type) {
      case 4 :
        // Types other than 4, 5 and 6 leave angle_c at 0.
        angle_c = Math.PI * (n_tri - 2.0) / (2.0 * n_tri - 1.0);
        break;
      case 5 :
        angle_c = Math.PI * (n_tri - 3) / (n_tri + 1.0);
        break;
      case 6 :
        angle_c = Math.PI / (n_tri - 2.0);
        break;
    }
    angle_a = (Math.PI + angle_c) / (n_tri-1);
    angle_b = Math.PI - angle_a - angle_c;

    side_c = 1.0;
    // Applies the law of sines with side_c = 1. Type 6 with nn = 5 gives three 60° angles and unit
    // sides, and s ≈ 0.755, the root of s^5 + s = 1.
    double sinrat = Math.sin(angle_c) / side_c;
    side_a = Math.sin(angle_a) / sinrat;
    side_b = Math.sin(angle_b) / sinrat;

    // coarse search in [0, 1) for the root of side_a * s^n + side_b * s = 1
    int n = 100;
    double min_ssa = 1000.0;
    double min_s = 1.0;
    for (int i=0; i<n; i++) {
      double x = (double) i / (double) n;
      double ssa = side_a * Math.pow(x, n_tri) + side_b * x - 1.0;
      ssa = Math.abs(ssa);
      if (ssa < min_ssa) {
        min_ssa = ssa;
        min_s = x;
      }
    }
    s = min_s;
    // refine with Newton iterations
    for (int j=0; j<10; j++) {
      double fs = side_a * Math.pow(s, n_tri) + side_b * s - 1.0;
      double dfs = side_a * n_tri * Math.pow(s, n_tri-1) + side_b;
      double ds = fs / dfs;
      s -= ds;
    }

    Common.println(String.format("Angle A: %7.3f, Angle B: %7.3f, Angle C: %7.3f, s: %7.3f", angle_a * 180.0/Math.PI, angle_b * 180.0/Math.PI, angle_c * 180.0/Math.PI, s));
  }

  public Point2D[] ComputeCorners(double scale) {

    Point2D[] aCorners = new Point2D[4];

    A = new Point2D(0.0, 0.0);
    C = new Point2D(-side_b * scale, 0.0);
    B = new Point2D(-scale * Math.cos(angle_a), -scale * Math.sin(angle_a));

    Point2D dmove = new Point2D(0.5 * scale , 0.5 * scale);

    A = A.add(dmove);
    C = C.add(dmove);
    B = B.add(dmove);

    // D lies on side BA at distance side_b·s·scale from B, because |BA| equals scale.
    D = A.subtract(B);
    D = D.multiply(side_b * s);
    D = B.add(D);

    aCorners[2] = A;
    aCorners[1] = C;
    aCorners[0] = B;
    aCorners[3] = D;

    return aCorners;

  }


}
