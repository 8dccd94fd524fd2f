/*
 * Fractal frame: stores an id and corner count, passes the count to the TsFrame base, and
 * allocates a same-sized corner array whose entries start null.
 */
package nl.velrero.fractal;

import javafx.geometry.Point2D;

import nl.velrero.tesselmaven.TsFrame;

// TsFrame specialized for fractals
public class FractalFrame extends TsFrame
{
	public int mId;
	public int mNofCorners= 3;
	public Point2D[] maCorners= null;
	public FractalFrame( int id, int nofids, int nofc )
	{
		super( nofc );
		mId= id;
		mNofCorners= nofc;

		maCorners= new Point2D[nofc];
	}
}
