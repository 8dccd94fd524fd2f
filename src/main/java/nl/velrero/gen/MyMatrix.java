/*
 * Holds a 2D affine transform as a 2x2 linear part plus a translation, and builds rotations,
 * uniform scales, flips about a pivot and vector-to-vector mappings. Points go through postMul,
 * which applies the linear part to a column vector and then adds the translation. preMul(MyMatrix)
 * chains two transforms. Most builders return new matrices, but AddScale and AddTranslate change
 * this instance in place.
 */
package nl.velrero.gen;

import javafx.geometry.Point2D;

import nl.velrero.tesselmaven.xyPoints;

public class MyMatrix {  // Matrix procedure to support transformations
    public double m_xx;
    public double m_xy;
    public double m_yx;
    public double m_yy;
    public double m_tx;
    public double m_ty;

    final private static double EPS_XY = 0.00001;
    final private static double EPS_T = 0.0001;

    public MyMatrix()
    {
        m_xx = 1;
        m_xy = 0;
        m_yx = 0;
        m_yy = 1;
        m_ty = 0;
        m_tx = 0;
    }

    public MyMatrix(double xx, double xy, double yx, double yy)
    {
        m_xx = xx;  // Matrix: | XX XY | ..
        m_xy = xy;  // ..... Mx | YX YY | My + T(x.y)
        m_yx = yx;
        m_yy = yy;
        m_ty = 0;
        m_tx = 0;
    }

    public MyMatrix(double xx, double xy, double yx, double yy, double tx, double ty)
    {
        m_xx = xx;  // Matrix: | XX XY TX | ..
        m_xy = xy;  // ........| YX YY TY | ..... Mx | YX YY | My + T(x.y)
        m_yx = yx;
        m_yy = yy;
        m_tx = tx;
        m_ty = ty;
    }

    public MyMatrix(MyMatrix mm)
    {
        m_xx = mm.m_xx;  // Matrix: | XX XY | ..
        m_xy = mm.m_xy;  // ..... Mx | YX YY | My + T(x.y)
        m_yx = mm.m_yx;
        m_yy = mm.m_yy;
        m_tx = mm.m_tx;
        m_ty = mm.m_ty;
    }

    /**
     * Treats the point as a row vector, so it uses the transpose of the linear part: a rotation
     * turns the opposite way from postMul, while the translation is still added unchanged.
     */
    public Point2D preMul( Point2D p ) {
        double u = p.getX()*m_xx+p.getY()*m_yx + m_tx;
        double v = p.getX()*m_xy+p.getY()*m_yy + m_ty;
        return new Point2D(u, v);
    }

    public Point2D postMul( Point2D p ) {
        double u = m_xx*p.getX() + m_xy*p.getY() + m_tx;
        double v = m_yx*p.getX() + m_yy*p.getY() + m_ty;
        return new Point2D(u, v);
    }

    public xyPoints postMul( xyPoints pts ) {
        int n = pts.xp.length;
        double[] xp = new double[n];
        double[] yp = new double[n];
        for(int i=0; i<n; i++) {
            xp[i] = m_xx*pts.xp[i] + m_xy*pts.yp[i] + m_tx;
            yp[i] = m_yx*pts.xp[i] + m_yy*pts.yp[i] + m_ty;
        }
        return new xyPoints(xp, yp);
    }

    public Point2D[] postMul( Point2D[] pts ) {
        int n = pts.length;
        Point2D[] np = new Point2D[n];
        for(int i=0; i<n; i++) {
            np[i] = postMul(pts[i]);
        }
        return np;
    }

    /**
     * Returns pre·this, so the result applied to p equals pre.postMul(this.postMul(p)); the new
     * translation is this translation carried through pre's linear part, plus pre's own.
     */
    public MyMatrix preMul(MyMatrix pre)
    {
        double xx = pre.m_xx*m_xx + pre.m_xy*m_yx;
        double xy = pre.m_xx*m_xy + pre.m_xy*m_yy;
        double yx = pre.m_yx*m_xx + pre.m_yy*m_yx;
        double yy = pre.m_yx*m_xy + pre.m_yy*m_yy;
        double tx = pre.m_xx*m_tx + pre.m_xy*m_ty + pre.m_tx;
        double ty = pre.m_yx*m_tx + pre.m_yy*m_ty + pre.m_ty;
        return new MyMatrix(xx, xy, yx, yy, tx, ty);
    }

    /**
     * Inverts the linear part by swapping and negating entries over the determinant, then sets the
     * translation to that inverse applied to -t; scale 2 with translation (4,0) gives 0.5 and
     * (-2,0). A zero determinant gives infinite or NaN entries.
     */
    public MyMatrix Invert()
    {
        double det = m_xx*m_yy - m_xy*m_yx;
        MyMatrix nm = new MyMatrix(m_yy/det, -m_xy/det, -m_yx/det, m_xx/det);
        Point2D pt = nm.postMul( new Point2D(-m_tx, -m_ty) );
        nm.AddTranslate(pt);
        return nm;
    }

    /**
     * Only the linear part is scaled; the translation stays, so the scaling acts about the origin
     * before the shift.
     */
    public void AddScale(double scale) {  // both co-ordinates
        m_xx *= scale;
        m_xy *= scale;
        m_yx *= scale;
        m_yy *= scale;
    }
    
    public void AddTranslate(Point2D t) {  // both co-ordinates
        m_tx += t.getX();
        m_ty += t.getY();
    }
    
    /**
     * Under postMul, (1,0) goes to (cos a, sin a), which looks clockwise when y points down the
     * screen.
     */
    public static MyMatrix Rotate(double alpha)  // cw, clock-wise
    {
        double Ca = Math.cos(alpha);
        double Sa = Math.sin(alpha);
        return new MyMatrix(Ca, -Sa, Sa, Ca);
    }

    public static MyMatrix Rotate(double scale, double alpha)
    {
        MyMatrix nm = Rotate(alpha);
        nm.AddScale(scale);
        return nm;
    }
 
    /**
     * Adding the translation pivot − M·pivot keeps the pivot fixed; the flips below do the same,
     * so a horizontal flip about (3,0) maps x to 6−x.
     */
    public static MyMatrix Rotate(double scale, double alpha, Point2D pivot)
    {
        MyMatrix nm = Rotate(alpha);
        nm.AddScale(scale);
        Point2D mp = nm.postMul( pivot );
        Point2D mpp = pivot.subtract(mp);
        nm.AddTranslate(mpp);
        return nm;
    }
    
    public static MyMatrix FlipHorizontal()
    {
        return new MyMatrix(-1, 0, 0, 1);
    }

    public static MyMatrix FlipHorizontal(Point2D pivot)
    {
        MyMatrix nm = new MyMatrix(-1, 0, 0, 1);
        Point2D mp = nm.postMul( pivot );
        Point2D mpp = pivot.subtract(mp);
        nm.AddTranslate(mpp);
        return nm;
    }

    public static MyMatrix FlipVertical()
    {
        return new MyMatrix(1, 0, 0, -1);
    }

    public static MyMatrix FlipVertical(Point2D pivot)
    {
        MyMatrix nm = new MyMatrix(1, 0, 0, -1);
        Point2D mp = nm.postMul( pivot );
        Point2D mpp = pivot.subtract(mp);
        nm.AddTranslate(mpp);
        return nm;
    }

    /**
     * The new translation is where the current matrix, translation included, sends offset.
     */
    public MyMatrix Zoom(double factor, Point2D offset)
    {
        Point2D tn = postMul( offset );
        return new MyMatrix(factor*m_xx, factor*m_xy, factor*m_yx, factor*m_yy, tn.getX(), tn.getY());
    }

    public MyMatrix Clone()
    {
        return new MyMatrix(m_xx, m_xy, m_yx, m_yy, m_tx, m_ty);
    }

    /**
     * Rotation and uniform scale that turn from into to: (1,0) to (0,2) gives angle π/2, scale 2,
     * xy −2, yx 2. A zero-length from divides by zero.
     */
    public static MyMatrix Multiply(Point2D from,  Point2D to) {
        double r_from = from.magnitude();
        double a_from = Math.atan2 (from.getY(), from.getX());
        double r_to = to.magnitude();
        double a_to = Math.atan2 (to.getY(), to.getX());
        MyMatrix m = Rotate(a_to - a_from);
        m.AddScale(r_to / r_from);
        return m;
    }

    /**
     * Translation entries get the looser tolerance.
     */
    public static boolean EqualsEps(MyMatrix m1, MyMatrix m2) {
        if( Math.abs(m1.m_tx-m2.m_tx)> EPS_T ) return false;
        if( Math.abs(m1.m_ty-m2.m_ty)> EPS_T ) return false;
        if( Math.abs(m1.m_xx-m2.m_xx)> EPS_XY ) return false;
        if( Math.abs(m1.m_xy-m2.m_xy)> EPS_XY ) return false;
        if( Math.abs(m1.m_yx-m2.m_yx)> EPS_XY ) return false;
        if( Math.abs(m1.m_yy-m2.m_yy)> EPS_XY ) return false;
        return true;
    }

    /**
     * Exact lexicographic order; matrices that pass EqualsEps can still compare unequal here.
     */
    public static int Compare(MyMatrix m1, MyMatrix m2) {
        if( m1.m_tx<m2.m_tx ) return -1;
        if( m1.m_tx>m2.m_tx ) return 1;
        if( m1.m_ty<m2.m_ty ) return -1;
        if( m1.m_ty>m2.m_ty ) return 1;
        if( m1.m_xx<m2.m_xx ) return -1;
        if( m1.m_xx>m2.m_xx ) return 1;
        if( m1.m_xy<m2.m_xy ) return -1;
        if( m1.m_xy>m2.m_xy ) return 1;
        if( m1.m_yx<m2.m_yx ) return -1;
        if( m1.m_yx>m2.m_yx ) return 1;
        if( m1.m_yy<m2.m_yy ) return -1;
        if( m1.m_yy>m2.m_yy ) return 1;
        return 0;
    }

    /**
     * For Rotate(scale, a) with positive scale this returns a.
     */
    public double GetAngle() {
        return Math.atan2(m_yx, m_xx);
    }

    /**
     * A rotation scaled by s has determinant s², giving s; a flip's negative determinant gives
     * NaN.
     */
    public double GetRadius() {
        double r2 = m_xx*m_yy - m_xy*m_yx;
        return Math.sqrt(r2);
    }

    public Point2D GetTranslate() {
        return new Point2D( m_tx, m_ty );
    }

    public MyMatrix RemoveTranslate() {
        return new MyMatrix(m_xx, m_xy, m_yx, m_yy, 0, 0);
    }

    @Override
    public String toString() {
        return String.format("Tx %7.3f Ty %7.3f MM xx %7.3f xy %7.3f yx %7.3f yy %7.3f", m_tx, m_ty, m_xx, m_xy, m_yx, m_yy);
    }

    /**
     * The rotation acts only on the linear part; the old translation is kept and dv added.
     */
    public MyMatrix TransformRT(double angle, Point2D dv) {
        MyMatrix rm = MyMatrix.Rotate(angle);
        MyMatrix tm = new MyMatrix(m_xx, m_xy, m_yx, m_yy, 0, 0);
        tm = tm.preMul(rm);
        tm.AddTranslate(dv);
        tm.AddTranslate( new Point2D(m_tx, m_ty) );
        return tm;
    }

    /**
     * For a rotation scaled by s both row sums are s², so c equals s.
     */
    public MyMatrix RemoveRotation() { // scale by the RMS value of the rows, keep the translation
        double c1 = (m_xx*m_xx + m_xy*m_xy);
        double c2 = (m_yx*m_yx + m_yy*m_yy);
        double c = Math.sqrt((c1 + c2) / 2);
        MyMatrix m = new MyMatrix();  // identity
        m.AddScale(c);
        m.AddTranslate( new Point2D(m_tx, m_ty) );
        return m;
    }
}
