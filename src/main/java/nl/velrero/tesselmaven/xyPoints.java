/*
 * Holds x and y coordinate arrays by reference, without copying them.
 */
package nl.velrero.tesselmaven;

public class xyPoints {
  public double[] xp;
  public double[] yp;

  public xyPoints(double x[], double y[]) {
    xp = x;
    yp = y;
  }
}
