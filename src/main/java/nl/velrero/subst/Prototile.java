/*
 * Holds a prototile's id, id count and corner points, and computes their centroid.
 */
package nl.velrero.subst;

import javafx.geometry.Point2D;

public class Prototile {

    public int mId = 0,
            mNofIds = 2,
            mNofCorners = 3;
    public Point2D maCorners[] = null;

    public Prototile(int id, int nofids, int nofc) {
        mId = id;
        mNofIds = nofids;
        mNofCorners = nofc;
        maCorners = new Point2D[nofc];
    }

    /**
     * Every corner must be set; for example, (0,0), (2,0), (2,2) and (0,2) average to (1,1).
     */
    public Point2D GetAverage() {
        Point2D sum = new Point2D(0, 0);
        int n = maCorners.length;
        for (Point2D p : maCorners) {
            sum = sum.add(p);
        }
        sum = sum.multiply(1 / (double) n);
        return sum;
    }

}
