/*
 * Holds an index, an mPrid value and an affine transform; MoveCorner replaces the transform with
 * the result of PreMul.
 */
package nl.velrero.subst;

import javafx.geometry.Point2D;

/**
 * A substituting tile consists of Kids
 */
public class Kid {
	public int mIx;
	public int mPrid;
	public MyAffine mAffine;
	public Kid( int ix, int prid, MyAffine affine ) {
		mIx = ix;
		mPrid = prid;
		mAffine = affine;
	}
	public void MoveCorner( double scale, double alpha, Point2D pivot ) {
		mAffine = mAffine.PreMul(scale, alpha, pivot);
	}
}
