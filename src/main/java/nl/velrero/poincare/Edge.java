/*
 * Polygon side that hands every query to its Line, so edge tests, distances and projections come
 * from that Line.
 */
package nl.velrero.poincare;

public class Edge {
    public Line ln;

    public Edge(Point p1, Point p2)	{
        ln = new Line(p1, p2);
    }

    public boolean isIn(Point Q)	{
        return ln.isIn(Q);
    }

    public double DistanceIn(Point Q) {
        return ln.DistanceIn(Q);
    }

    public double GetSkew() {
        return ln.GetSkew();
    }

    public double CheckIn(Point Q, boolean bTop, Point T) {
        return ln.CheckIn(Q, bTop, T);
    }

    // project foot point of Q onto this segment.
    public Point Project(Point T, Point Q)
    {
        // T comes before Q, the order Corner.Project passes them.
        return ln.Project(T, Q);
    }

    public double ComputeFraction(Point Q)
    {
        return ln.ComputeFraction(Q);
    }
}
