/*
 * Holds one side of a tile: its side index, two control-point indices, a TYPE_ code and the index
 * of a paired side. All fields are public and are set by the constructor.
 */
package nl.velrero.tesselmaven;

public class TsSide {
  public int    mSide;		// side in tile
  public int    mIxC1;		// control point for side
  public int    mIxC2;
  public int    mType;		// one of the TYPE_ constants below
  public int    mOtherSide;
	
  public final static int TYPE_NONE			=	0;
  public final static int TYPE_BASE_FREE	=	1;
  public final static int TYPE_BASE_MIRROR	=	2;
  public final static int TYPE_BASE_ROTATE	=	3;
  public final static int TYPE_TRANSLATE	=	4;
  public final static int TYPE_GLIDE		=	5;
  public final static int TYPE_MIRROR		=	6;
  public final static int TYPE_ROTATE		=	7;
  public final static int TYPE_FATH_TRIANGLE = 8;
  public final static int TYPE_BASE_FREE_REF	=	9;
  public final static int TYPE_BASE_FIXED	= 11;

  /**
   * The ix argument becomes mType, so callers pass one of the TYPE_ values; nothing checks it.
   */
  public TsSide(int mySide, int ixc1, int ixc2, int ix, int otherSide) {
    mSide = mySide;
    mIxC1 = ixc1;
    mIxC2 = ixc2;
    mType = ix;
    mOtherSide = otherSide;
  }
}
