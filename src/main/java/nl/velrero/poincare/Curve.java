/*
 * Defines a parametric curve x(t), y(t) over [0..1] and maps it to pixels around a centre and
 * radius that setScreen must set before drawing. interpolate adaptively splits a parameter range
 * and grows an SCL chain of pixel points.
 */
package nl.velrero.poincare;

public abstract class Curve {  // define a curve in the format { x=x(t), y=y(t) | t in [0..1] }
    public int  x_center;
    public int  y_center;
    public int  radius;

    public abstract double x(double t);
    public abstract double y(double t);

    public void setScreen(int x_center, int y_center, int radius) {
        this.x_center = x_center;
        this.y_center = y_center;
        this.radius = radius;
    }

    private int xScreen(double t) {
        return (int) Math.round( x_center+radius*x(t) );
    }

    private int yScreen(double t) {
        return (int) Math.round( y_center+radius*y(t) );
    }

    /**
     * Excess is how much longer the pixel path a→c→b is than a→b. Above 0.03 both halves are split
     * again and the grown list is returned; otherwise the same list returns, which is how
     * interpolate sees no bend.
     */
    private SCL bent(double a, double b, double c, SCL list) {
        int  a1 = xScreen(a);
        int  a2 = yScreen(a);
        int  b1 = xScreen(b);
        int  b2 = yScreen(b);
        int  c1 = xScreen(c);
        int  c2 = yScreen(c);
        double excess = Math.sqrt((a1-c1)*(a1-c1)+(a2-c2)*(a2-c2))
                + Math.sqrt((b1-c1)*(b1-c1)+(b2-c2)*(b2-c2))
                - Math.sqrt((a1-b1)*(a1-b1)+(a2-b2)*(a2-b2));

        if( excess>0.03 ) {  // left to c, right to b
            list = interpolate(list, a, c );
            list = interpolate(list, c, b);
        }
        return list;
    }

    public SCL interpolate(SCL list, double a, double b) {
        SCL result;
        result = bent(a, b, (a+b)/2, list);
        if( result!=list ) return result;

        // A midpoint can lie on the chord while the curve still bends, so up to four random points
        // are tried, making output vary between runs.
        for( int i=0; i<4; i++ ) {
            double t = Math.random();
            result = bent( a, b, t*a + (1-t)*b, list );
            if( result!=list ) return result;
        }

        // no interpolation required anymore, add last segment
        int  b1 = xScreen(b);
        // list must be non-null; b is added only when its pixel differs from the list's x, y.
        int  b2 = yScreen(b);
        if( (list.x!=b1 || list.y!=b2) && b1!=Double.NaN && b2!=Double.NaN ) list = new SCL(list, b1, b2);

        return list;
    }
}
