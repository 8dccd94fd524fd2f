package nl.velrero.poincare;

/**
 * Reference to one vertex: x is the index of a polygon, y the index of a vertex in that polygon.
 */
public class IPoint {
	public int x;
	public int y;

	public IPoint(int i, int j) {
		x = i;
		y = j;
	}
}
