/*
 * One matrix with its index and id; Fractal.GetFrameMatrix reads mMatrix from these per-iteration
 * lists, while the constructor leaves both rix fields at zero.
 */
package nl.velrero.fractal;

import nl.velrero.gen.MyMatrix;

public class FractalRecord
{
	public int mIx;
	public int mId;
	public MyMatrix mMatrix;
	public int my_rix;
	public int pa_rix;
	public FractalRecord( int ix, int id, MyMatrix matrix )
	{
		mIx= ix;
		mId= id;
		mMatrix= matrix;
	}
}
