/*
 * Point tagged with an int kind from the TYPE_ constants; constructors given no kind use
 * TYPE_LINEAR.
 */
package nl.velrero.tesselmaven;

import javafx.geometry.Point2D;

public class MyPointX{
    public static final int TYPE_NONE = 0;
    public static final int TYPE_CORNER = 1;
    public static final int TYPE_LINEAR = 2;
    public static final int TYPE_CUBIC = 3;
    public static final int TYPE_MIDSYM = 4;    // symmetric mid point
    public static final int TYPE_MIDMIR = 5;    // mirrored mid point

    public int t;
    public Point2D p;
    
    public MyPointX(){t=TYPE_LINEAR;}
    public MyPointX(Point2D point) {t=TYPE_LINEAR; p=point;}
    public MyPointX(int type, Point2D point) {t=type; p=point;}
    public MyPointX(int type, double x, double y) {t=type; p=new Point2D(x,y);}
    
    /**
     * add and subtract return a new MyPointX that keeps the kind, and leave this one unchanged.
     */
    public MyPointX add(Point2D dp){
        Point2D pn = p.add(dp);
        return new MyPointX(t,pn);
        }

    public MyPointX subtract(Point2D dp){
        Point2D pn = p.subtract(dp);
        return new MyPointX(t,pn);
        }
};
