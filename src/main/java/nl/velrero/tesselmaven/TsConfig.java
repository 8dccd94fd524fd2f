package nl.velrero.tesselmaven;

import java.io.BufferedReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Point2D;

import nl.velrero.fractal.Fractal;
import nl.velrero.subst.Subst;

/**
 * Model of one tessellation: type, corners, sides, control points, frames and the family object.
 */
public class TsConfig {

	public int mMajor = 0;
	public int mMinor = 0;
	public int mRepeat = 0;
	public int mNoc = 0;
	public int mNos = 0;
	public int mNof = 0;
	public int mNom = 1;
	public int mNoFrames = 1;

	public Point2D[] maCorners = null;
	public Point2D[] maRefCorners = null;
	public int[] maRefIndices = null;
	public TsSide[] maSides = null;
	public TsFrame[] maFrames = null;

	public Tessellation mTessellation = null;
	public Subst mSubst = null;
	public Fractal mFractal = null;
	public TessCircle mTessCircle = null;
	public FathMirror mFathMirror = null;
	public FathQuad mFathQuad = null;
	public FathTriangle mFathTriangle = null;
	public FathSpiralDouble mFathSpiralDouble = null;
	public FathSpiralHexagon mFathSpiralHexagon = null;

	public String mParameters = null;
	public String mBackground = null;
	public List<String> mMultiBkgr = null;
	public ColorScheme mColorScheme = null;
	public double mCurZoom = 1.0;
	public Point2D mCurOffset = new Point2D( 480, 320 );

	public TsConfig() {
	}

	public TsConfig( int major, int minor, String pars ) {
		mMajor = major;
		mMinor = minor;
		mParameters = pars;
	}

	public static String[] GetName( int major, int minor ) {
		return new String[] { "" + minor, "", "" };
	}

	public String[] GetName() {
		return GetName( mMajor, mMinor );
	}

	public boolean IsValid() { return false; }

	public String GetValidText() { return "Not implemented"; }

	public boolean IsMultiArm() { return false; }

	public void SaveData( PrintStream dos ) {
	}

	public int LoadData( BufferedReader r ) throws Exception {
		return 1;
	}

	public MyIntPair CheckInsertPoint( Point2D p ) { return null; }

	public void ExecInsertPoint( MyIntPair at, Point2D p, int type ) {
	}

	public Point2D GetCornerSelected( MyIntPair mip ) { return maCorners[mip.i]; }

	public void UpdatePoint( MyIntPair mip, Point2D p ) {
	}

	public void UpdateCorner( MyIntPair mip, Point2D p ) {
	}

	public void ToggleTypeOfPoint( MyIntPair mip ) {
	}

	public void RemovePoint( MyIntPair mip ) {
	}

	public void JoinPoint( MyIntPair mip, double radius ) {
	}

	public MyPointX GetPoint( int side, int j ) { return null; }

	public void MakeAllPointsLists() {
	}

	@SuppressWarnings("unchecked")
	public List<MyPointX>[] MakePointsLists() {
		return new List[0];
	}

	public List<MyPointX> GetAllCrosses( int frame ) { return new ArrayList<MyPointX>(); }

	public MyIntPair GetGrid( boolean singleOutput ) { return new MyIntPair( 1, 1 ); }

	public Point2D GetCornerMid( int i, int j ) {
		return maCorners[i].add( maCorners[j] ).multiply( 0.5 );
	}

	public int GetCreatePatterns() { return 1; }
}
