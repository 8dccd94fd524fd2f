/*
 * Builds a quadtree that merges vertex coordinates lying within 1e-8 of each other and snaps each
 * group to its average. Add routes a point into a quadrant relative to the node's first point,
 * with a zero difference counting as right or top; Correct then walks the tree and updates every
 * recorded polygon vertex through updateCoords.
 */
package nl.velrero.poincare;

import java.util.Vector;

public class Quarter {
	public Quarter		leftTop;
	public Quarter		leftBottom;
	public Quarter		rightTop;
	public Quarter		rightBottom;
	public Vector<IPoint> maIpoints = new Vector<IPoint>();
	public Point		mPoint;
	public Point		mSum;
	private static final double POINT_EPSP = 0.00000001;
	private static final double POINT_EPSM = -0.00000001;
	
	public Quarter() {
	}
	
	public Quarter(Point P, IPoint ip) {
		maIpoints.add(ip);
		mPoint = P;
		mSum   = new Point(P);
	}
	
	public void Add(Point P, IPoint ip) {
		double dx = P.x - mPoint.x;
		double dy = P.y - mPoint.y;
		if ( ( Math.abs(dx) < POINT_EPSP ) && ( Math.abs(dy) < POINT_EPSP ) ) {
			mSum.x += P.x;
			mSum.y += P.y;
			maIpoints.add(ip);
		} else if ( dx >= 0 ) {
			if ( dy >= 0 ) {
				if ( rightTop == null ) {
					rightTop = new Quarter(P, ip);
				} else {
					rightTop.Add(P, ip);
				}
			} else {
				if ( rightBottom == null ) {
					rightBottom = new Quarter(P, ip);
				} else {
					rightBottom.Add(P, ip);
				}
			}
		} else {
			if ( dy >= 0 ) {
				if ( leftTop == null ) {
					leftTop = new Quarter(P, ip);
				} else {
					leftTop.Add(P, ip);
				}
			} else {
				if ( leftBottom == null ) {
					leftBottom = new Quarter(P, ip);
				} else {
					leftBottom.Add(P, ip);
				}
			}
		}
	}
	


	static public int nof_correct = 0;
	static public int nof_depth   = 0;
	static public int max_depth   = 0;
	
	/**
	 * Divides mSum by the group size in place, so a second call on the same tree divides again;
	 * e.g. points (1,0) and (1,0.000000004) give (1,0.000000002). The static counters tally calls
	 * and the deepest recursion across all trees.
	 */
	public void Correct(Polygon[] ps){
		nof_correct++;
		nof_depth++;
		if ( nof_depth > max_depth ) {
			max_depth = nof_depth;
		}
		int n = maIpoints.size();
		if ( n > 1 ) {
			mSum.x = mSum.x / n;
			mSum.y = mSum.y / n;
			for (IPoint ip : maIpoints) {
				ps[ip.x].updateCoords(ip.y, mSum);
			}
		}
		if (rightTop != null ) {
			rightTop.Correct(ps);
		}
		if (rightBottom != null ) {
			rightBottom.Correct(ps);
		}
		if (leftTop != null ) {
			leftTop.Correct(ps);
		}
		if (leftBottom != null ) {
			leftBottom.Correct(ps);
		}
		nof_depth--;
	}

}
