/*
 * Holds a similarity transform as scale, angle and translation plus an accumulated rotation, and
 * builds a MyMatrix from it on demand.
 */
package nl.velrero.subst;

import javafx.geometry.Point2D;

import nl.velrero.gen.MyMatrix;

public class MyAffine {

    public Point2D mAdd = null;
    public double mScale = 1;
    public double mAngle = 0;
    public double mRotation = 0;
    public MyMatrix mMatrix = null;

    public MyAffine(double scale) {
        mScale = scale;
        mAdd = new Point2D(0, 0);
    }

    public MyAffine(double scale, double angle) {
        mScale = scale;
        mAngle = angle;
        mAdd = new Point2D(0, 0);
    }

    public MyAffine(double scale, double angle, double x, double y) {
        mScale = scale;
        mAngle = angle;
        mAdd = new Point2D(x, y);
    }

    public MyAffine(double scale, double angle, Point2D xy) {
        mScale = scale;
        mAngle = angle;
        mAdd = new Point2D(xy.getX(), xy.getY());
    }

    public MyAffine(double scale, double angle, double x, double y, double rotation) {
        mScale = scale;
        mAngle = angle;
        mAdd = new Point2D(x, y);
        mRotation = rotation; 
    }
    
    /**
     * mMatrix stays null until this runs; it is built by calls in the order rotation, scale,
     * translation.
     */
    public void Construct() {
        mMatrix = new MyMatrix();
        MyMatrix rm = MyMatrix.Rotate(mAngle);
        mMatrix = mMatrix.preMul(rm);
        mMatrix.AddScale(mScale);
        mMatrix.AddTranslate(mAdd);
    }

    /**
     * Changes this object's mRotation, then returns a new MyAffine whose translation is mAdd
     * turned and scaled about the origin; the new object's mMatrix stays null until Construct
     * runs.
     */
    public MyAffine PreMul(double scale, double alpha, Point2D pivot) {
        mRotation += alpha;
        MyMatrix mrk = MyMatrix.Rotate(scale, alpha, new Point2D(0, 0));
        Point2D newAdd = mrk.postMul(mAdd);
        return new MyAffine(mScale, mAngle, newAdd.getX(), newAdd.getY(), mRotation);
    }

}
