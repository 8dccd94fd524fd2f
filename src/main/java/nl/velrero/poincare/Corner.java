package nl.velrero.poincare;

public class Corner {
    public int index = -1;		// pt = polygon[index]
    public Point pt;			// Original point in polygon[index]
    public Point pt_r;			// Aligned to R=1 disc
    public Point pt_h;			// Aligned to halfway disc

    public boolean  mbIsIn[];
    public double   mDistanceIn[];

    public Corner (int ix, Point p) {
        index = ix;
        pt = p;
    }

    /**
     * Visits the n-2 edges other than index and index-1 (mod n); those two entries stay false and
     * 0. Nothing is visited when n < 3.
     */
    public void Prepare(Polygon pg, Edge[] edges) {
        int n = edges.length;
        mbIsIn = new boolean[n];
        mDistanceIn = new double[n];
        int j = (index+1) % n;
        for( int k=2; k<n; k++ ) {
            mbIsIn[j] = edges[j].isIn(pt);
            mDistanceIn[j] = edges[j].DistanceIn(pt);
            j = (j + 1) % n;
        }
    }

    //===========================================
    // Transform the original pt for this corner to screen
    // co-ordinates (pt_r) and to the halfway transformation (pt_h).
    //===========================================
    public void corner_r2coord(double x_center, double y_center, double radius, int bandValue) {
        pt_r = pt.r2coord(x_center, y_center, radius);
        pt_h = pt.h2coord(radius, bandValue);
    }

    //===========================================
    // Calculate the check_in value of point Q against the
    // edges not adjacent to this corner
    //===========================================
    public double CheckIn(Point Q, Edge[] edges) {
        int n = edges.length;
        double dmin = 1e6;
        int j = (index+1) % n;
        for( int k=2; k<n; k++ ) {
            double d = edges[j].CheckIn(Q, mbIsIn[j], pt);
            if( d<0 ) return d;
            dmin = Math.min(dmin, d);
            j = (j + 1) % n;
        }
        return dmin;
    }

    private int    mEdgeIx = 0;
    private double mEdgeFraction = 0;  // fraction along the edge found by Project

    // return projection of point Q onto the non-adjacent edge
    // whose foot point lies closest to the range [0..1]
    public Point Project(Point Q, Edge[] edges) {
        int n = edges.length;
        mEdgeIx = -1;
        mEdgeFraction = 0;
        double opt_afraction = 1.e6;
        Point opt_foot = null;
        int j = (index+1) % n;
        for( int k=2; k<n; k++ ) {
            Point foot = edges[j].Project(pt, Q);
            if( foot!=null ) {
                double fr = edges[j].ComputeFraction(foot);
                double a = 0;
                // Distance of the fraction outside [0,1]. For example, fr = 1.3 gives 0.3, and
                // inside the range it is 0. Strict < keeps the first of equal candidates.
                if( fr<0 ) a = -fr;
                else if( fr>1 ) a = fr-1;
                if( a<opt_afraction ) {
                    opt_afraction = a;
                    opt_foot = foot;
                    mEdgeFraction = fr;
                    mEdgeIx = j;
                }
            }
            j = (j + 1) % n;
        }
        return opt_foot;
    }

    public int ProjectEdge() {
        return mEdgeIx;
    }

    public  double ProjectFraction() {
        return mEdgeFraction;
    }
}
