/*
 * A mutable holder for two points, kept in public fields.
 */
package nl.velrero.tesselmaven;

import javafx.geometry.Point2D;

public class PointPair {

  public Point2D mp1, mp2;

  public PointPair(Point2D p1, Point2D p2) {
    mp1 = p1;
    mp2 = p2;
  }

}
