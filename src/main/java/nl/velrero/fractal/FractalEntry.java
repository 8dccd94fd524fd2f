package nl.velrero.fractal;

import nl.velrero.gen.MyMatrix;

/**
 * One sketched piece: level, index, placement matrix, and the id the colour schemes read.
 */
public class FractalEntry
{
	public int mLevel;
	public int mIx;
	public int mId;
	public MyMatrix mMatrix;
	public int mPa= 0;
	public int mfLeft= 0;
	public int mfRight= 0;
	public boolean mbLeftBorder= false;  // True af the left point of this entry is a border point
	public boolean mbRightBorder= false;
	public int pa_rix= 0;  // Rix in parent iteration of this object
	public FractalEntry( int level, int ix, int id, MyMatrix matrix )
	{
		mLevel= level;
		mIx= ix;
		mId= id;
		mMatrix= matrix;
	}
	/**
	 * Also sets mPa, which scheme 14 reads as a colour id; the other constructor leaves it 0.
	 */
	public FractalEntry( int level, int ix, int id, MyMatrix matrix, int pa )
	{
		mLevel= level;
		mIx= ix;
		mId= id;
		mMatrix= matrix;
		mPa= pa;
	}
}
