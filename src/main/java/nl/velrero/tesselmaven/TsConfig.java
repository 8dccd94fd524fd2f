package nl.velrero.tesselmaven;

import java.io.BufferedReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Point2D;

import nl.velrero.gen.MyMatrix;
import nl.velrero.subst.*;
import nl.velrero.fractal.*;

/**
 * Model of one tessellation: its type (mMajor/mMinor), the tile corners, the sides and how they
 * relate, the editable control points of the base sides, and the rendered outline per side in
 * frames. For spirals, circles, substitutions and fractals it also holds the neighbour object that
 * supplies the geometry. After LoadData it carries the view and background state of the file.
 *
 * Sides: TsSide(mySide, ixC1, ixC2, type, otherSide). Base sides (BASE_FREE, BASE_MIRROR,
 * BASE_ROTATE, BASE_FREE_REF, BASE_FIXED) own a control point list that runs from
 * maCorners[mIxC1] to maCorners[mIxC2]. A derived side (TRANSLATE, GLIDE, MIRROR, ROTATE) is the
 * image of side mOtherSide under MyUtil.ET_Translate / ET_Glide / ET_Mirror / ET_Rotate, taking
 * the corners (C1, C2) of the other side to the corners (C1, C2) of this side. The rendered list of
 * a side always runs in boundary order, from corner maSideStart[side].
 */
public class TsConfig {

	public int mMajor = 0;
	public int mMinor = 0;
	public int mRepeat = 0;			// tile layout scheme of ProcessPoints
	public int mNoc = 0;			// corners of the outline polygon
	public int mNos = 0;			// sides served by GetPoint / MakePointsLists (flat over frames)
	public int mNof = 0;			// sides with arrows
	public int mNom = 1;			// images / colours of multi output
	public int mNoFrames = 1;

	public Point2D[] maCorners = null;
	public Point2D[] maRefCorners = null;	// corners as created, never edited
	public int[] maRefIndices = null;		// two corner indices of a reference edge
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
	// Read from a file by LoadData only
	public String mBackground = null;
	public List<String> mMultiBkgr = null;
	public ColorScheme mColorScheme = null;
	public double mCurZoom = 1.0;
	public Point2D mCurOffset = new Point2D(480, 320);

	private boolean mValid = true;
	private String mValidText = "";
	private List<MyPointX>[] maaPoints = null;	// control points per flat side, base sides only
	private int[] maSideStart = null;			// boundary start corner per flat side
	private int mCreatePatterns = 1;
	private MyIntPair mGridSingle = new MyIntPair(1, 1);
	private MyIntPair mGridMulti = new MyIntPair(1, 1);
	private int mCornerRule = CORNER_SIMILAR;

	private static final int CORNER_SIMILAR = 0;		// the whole tile turns and scales
	private static final int CORNER_FREE = 1;			// any polygon
	private static final int CORNER_PARALLELOGRAM = 2;
	private static final int CORNER_CENTRAL = 3;		// centrally symmetric polygon

	private static final int CURVE_STEPS = 10;			// samples per curved segment
	private static final double INSERT_DISTANCE = 10.0;	// model units

	/**
	 * Empty configuration, to be filled by LoadData.
	 */
	public TsConfig() {
		mValid = false;
		mValidText = "No tessellation loaded";
	}

	/**
	 * Configuration of a new tessellation. pars is the parameter string of the New dialog, null
	 * for majors 1-4.
	 */
	public TsConfig(int major, int minor, String pars) {
		mMajor = major;
		mMinor = minor;
		mParameters = pars;
		Build();
	}

	private void Build() {
		mValid = true;
		mValidText = "";
		try {
			switch (mMajor) {
			case 1: InitTriangle(); break;
			case 2: InitQuad(); break;
			case 3: InitPenta(); break;
			case 4: InitHexagon(); break;
			case 11: InitSpiral(); break;
			case 12: InitCircle(); break;
			case 13: InitSubst(); break;
			case 14: InitFractal(); break;
			default: SetInvalid(String.format("Unknown tessellation type %d/%d", mMajor, mMinor)); break;
			}
			if (mValid) {
				FinishInit();
			}
		} catch (Exception e) {
			e.printStackTrace();
			SetInvalid(String.format("Can not create tessellation %d/%d: %s", mMajor, mMinor, e.toString()));
		}
	}

	private void SetInvalid(String text) {
		mValid = false;
		mValidText = text;
	}

	// ------------------------------------------------------------------------------------------
	// Names
	// ------------------------------------------------------------------------------------------

	/**
	 * [0] short name: button label and the %s of the icon name, [1] family, [2] detail (may be
	 * empty).
	 */
	public static String[] GetName(int major, int minor) {
		String s0 = "" + minor, s1 = "", s2 = "";
		switch (major) {
		case 1:
		case 2:
		case 3:
		case 4:
			s1 = new String[] { "Triangle", "Quadrilateral", "Pentagon", "Hexagon" }[major - 1];
			s0 = IhName(minor);
			s2 = "isohedral";
			break;
		case 11:
			s1 = "Spiral";
			switch (minor) {
			case 2: s0 = "Quad"; break;
			case 3: s0 = "Mirror"; break;
			case 4: s0 = "TriangleA"; break;
			case 5: s0 = "TriangleB"; break;
			case 6: s0 = "TriangleC"; break;
			case 7: s0 = "Double"; break;
			case 8: s0 = "Hexagon"; break;
			case 9:
				s0 = "Hexagon";
				s2 = "4 corners";
				break;
			case 10: s0 = "HexagonV"; break;
			case 11:
				s0 = "HexagonV";
				s2 = "4 corners";
				break;
			}
			break;
		case 12:
			s1 = "Circle";
			switch (minor) {
			case 2011: s0 = "IH1a"; break;
			case 2012: s0 = "IH1b"; break;
			case 2013: s0 = "IH1c"; break;
			case 2021: s0 = "IH2"; break;
			case 2031: s0 = "IH3"; break;
			case 2411: s0 = "IH41a"; break;
			case 2412: s0 = "IH41b"; break;
			case 2431: s0 = "IH43"; break;
			case 2441: s0 = "IH44"; break;
			case 2681: s0 = "IH68a"; break;
			case 2682: s0 = "IH68b"; break;
			case 2691: s0 = "IH69"; break;
			}
			break;
		case 13:
			s1 = "Non-periodic";
			switch (minor) {
			case 1: s0 = "Chair"; break;
			case 2: s0 = "AmmannA3"; break;
			case 3: s0 = "AmmannA4"; break;
			case 4: s0 = "AmmannA5"; break;
			case 7: s0 = "PenroseP2"; break;
			case 8: s0 = "PenroseP3"; break;
			case 9: s0 = "Schaad"; break;
			case 10: s0 = "Danzer7Fold"; break;
			case 11: s0 = "Danzer"; break;
			case 12: s0 = "Einstein"; break;
			case 13: s0 = "EinsteinMirror"; break;
			case 14: s0 = "Vierstein"; break;
			case 3001:
				s0 = "MultiGridOne";
				s1 = "Multigrid";
				break;
			case 3002:
				s0 = "MultiGridAll";
				s1 = "Multigrid";
				break;
			case 3003:
				s0 = "MultiGridTwo";
				s1 = "Multigrid";
				break;
			case 3004:
				s0 = "MultiGridTwo";
				s1 = "Multigrid";
				s2 = "symmetric";
				break;
			}
			break;
		case 14:
		case 4001: case 4002: case 4003: case 4004: case 4005: case 4006:
		case 4101: case 4601: case 4602: case 4701:
			s1 = "Fractal";
			s0 = FractalName(minor);
			break;
		}
		return new String[] { s0, s1, s2 };
	}

	private static String IhName(int minor) {
		switch (minor) {
		case 110: return "IH10";
		case 111: return "IH11";
		case 121: return "IH21m";
		case 179: return "IH79m";
		}
		return "IH" + minor;
	}

	private static String FractalName(int minor) {
		switch (minor) {
		case 4001: return "Basic";
		case 4002: return "Escher";
		case 4003: return "DuoV";
		case 4004: return "DuoW";
		case 4005: return "Duo";
		case 4006: return "Symmetric";
		case 4101: return "FtilingSquare";
		case 4601: return "HexagonLimit";
		case 4602: return "FtilingHexagon";
		case 4701: return "Vshaped";
		}
		int hi = minor / 10, lo = minor % 10;
		if (minor >= 401 && minor <= 409) {
			// 401..408: basic and Escher square limits, 409: symmetric
			if (minor == 409) {
				return "Symmetric2";
			}
			boolean escher = minor == 402 || minor == 404 || minor == 407 || minor == 408;
			return (escher ? "Escher" : "Basic") + lo;
		}
		if (minor >= 411 && minor <= 443) {
			// the SquareLimit class of the minor: 41x/409 -> 2, 42x/419 -> 4, 43x/429 -> 7, 44x/439 -> 8
			int[] cls = { 2, 4, 7, 8 };
			switch (lo) {
			case 1: return "DuoV" + cls[Math.min(3, hi - 41)];
			case 2: return "DuoW" + cls[Math.min(3, hi - 41)];
			case 3: return "Duo" + cls[Math.min(3, hi - 41)];
			case 9: return "Symmetric" + cls[Math.min(3, hi - 40)];
			}
		}
		if (minor >= 451 && minor <= 459) {
			return "FSquare" + lo;
		}
		if (minor >= 481 && minor <= 489) {
			return "FSquareFc" + lo;
		}
		if (minor >= 461 && minor <= 469) {
			return "FHexagon" + lo;
		}
		if (minor >= 471 && minor <= 479) {
			return "FHexagonFc" + lo;
		}
		if (minor >= 501 && minor <= 509) {
			return "HexLimit" + lo;
		}
		if (minor >= 511 && minor <= 519) {
			return "HexLimitFc" + lo;
		}
		if (minor >= 521 && minor <= 529) {
			return "Vshaped" + lo;
		}
		return "" + minor;
	}

	public String[] GetName() {
		return GetName(mMajor, mMinor);
	}

	// ------------------------------------------------------------------------------------------
	// Validity
	// ------------------------------------------------------------------------------------------

	public boolean IsValid() {
		return mValid && maCorners != null && maSides != null && maFrames != null;
	}

	public String GetValidText() {
		if (mValidText == null || mValidText.length() == 0) {
			return IsValid() ? "Valid" : "Invalid tessellation";
		}
		return mValidText;
	}

	/**
	 * True for the types whose drawer colours by arm and ring (ColorScheme).
	 */
	public boolean IsMultiArm() {
		switch (mMajor) {
		case 11: return mMinor == 3 || (mMinor >= 7 && mMinor <= 11);
		case 12: return true;
		}
		return false;
	}

	// ------------------------------------------------------------------------------------------
	// Majors 1-4: plain polygons
	// ------------------------------------------------------------------------------------------

	private static final int F = TsSide.TYPE_BASE_FREE;
	private static final int M = TsSide.TYPE_BASE_MIRROR;
	private static final int S = TsSide.TYPE_BASE_ROTATE;
	private static final int X = TsSide.TYPE_BASE_FIXED;
	private static final int T = TsSide.TYPE_TRANSLATE;
	private static final int G = TsSide.TYPE_GLIDE;
	private static final int MI = TsSide.TYPE_MIRROR;
	private static final int R = TsSide.TYPE_ROTATE;
	private static final int INTERNAL = 1;		// third table entry: tile-internal symmetry

	private static final double H3 = Math.sqrt(3.0) / 2;	// 0.866

	private void SetPolygonType(int repeat, int patterns, int nom, int gx, int gy, int mgx, int mgy) {
		mRepeat = repeat;
		mCreatePatterns = patterns;
		mNom = nom;
		mGridSingle = new MyIntPair(gx, gy);
		mGridMulti = new MyIntPair(mgx, mgy);
	}

	private static Point2D[] Pts(double... xy) {
		double sc = 1.5;	// default tile size
		Point2D[] p = new Point2D[xy.length / 2];
		for (int i = 0; i < p.length; i++) {
			p[i] = new Point2D(sc * xy[2 * i], sc * xy[2 * i + 1]);
		}
		return p;
	}

	private void InitTriangle() {
		Point2D[] c39 = Pts(50, 50 / Math.sqrt(3), 0, 0, 100, 0);	// 30-30-120, apex c0
		Point2D[] c79 = Pts(0, 0, 100, 0, 0, 100);					// right isosceles, right angle c0
		int[][] rot = { { F, 0 }, { S, 1 }, { R, 0 } };
		switch (mMinor) {
		case 39:
		case 90:
			SetPolygonType(25, 6, 6, 1, 1, 1, 1);
			InitPolygon(c39, rot);
			break;
		case 79:
		case 179:
			SetPolygonType(mMinor == 79 ? 22 : 122, 4, 8, 1, 1, 2, 2);
			InitPolygon(c79, rot);
			break;
		case 84:
			SetPolygonType(21, 2, 2, 2, 1, 2, 1);
			InitPolygon(Pts(0, 0, 100, 10, 30, 80), new int[][] { { S, 0 }, { S, 1 }, { S, 2 } });
			mCornerRule = CORNER_FREE;
			break;
		case 86:
			SetPolygonType(23, 4, 4, 2, 2, 2, 2);
			InitPolygon(c79, new int[][] { { F, 0 }, { S, 1 }, { G, 0 } });
			break;
		case 88:
			SetPolygonType(24, 6, 6, 1, 1, 1, 1);
			InitPolygon(Pts(0, 0, 100, 0, 50, 100 * H3), rot);
			break;
		default:
			SetInvalid(String.format("Unknown triangle tessellation %d", mMinor));
		}
	}

	private void InitQuad() {
		Point2D[] square = Pts(0, 0, 100, 0, 100, 100, 0, 100);
		Point2D[] rhombus = Pts(0, 0, 100, 0, 150, 100 * H3, 50, 100 * H3);
		Point2D[] rhombus3 = Pts(100, 0, 150, 100 * H3, 50, 100 * H3, 0, 0);	// 120 degrees at c0, c2
		switch (mMinor) {
		case 31:
			SetPolygonType(18, 6, 6, 6, 1, 6, 1);
			InitPolygon(Pts(0, 0, 100, 0, 100, 100 / Math.sqrt(3), 50, 100 * H3),
					new int[][] { { F, 0 }, { F, 1 }, { R, 1 }, { R, 0 } });
			break;
		case 33:
			SetPolygonType(19, 3, 3, 3, 1, 3, 1);
			InitPolygon(rhombus3, new int[][] { { F, 0 }, { F, 1 }, { R, 1 }, { R, 0 } });
			break;
		case 34:
			// one base side: side 2 is the half turn of side 0 about the tile centre
			SetPolygonType(19, 3, 3, 3, 1, 3, 1);
			InitPolygon(rhombus3, new int[][] { { F, 0 }, { R, 2 }, { R, 0, INTERNAL }, { R, 0 } });
			break;
		case 36:
			SetPolygonType(19, 3, 3, 3, 1, 3, 1);
			InitPolygon(rhombus3, new int[][] { { F, 0 }, { S, 1 }, { R, 1 }, { R, 0 } });
			break;
		case 41:
			SetPolygonType(0, 1, 4, 1, 1, 2, 2);
			InitPolygon(Pts(0, 0, 100, 0, 130, 80, 30, 80), new int[][] { { F, 0 }, { F, 1 }, { T, 0 }, { T, 1 } });
			mCornerRule = CORNER_PARALLELOGRAM;
			break;
		case 68:
			// rhombus with a mirror in the diagonal c0c2
			SetPolygonType(0, 1, 4, 1, 1, 2, 2);
			InitPolygon(rhombus, new int[][] { { F, 0 }, { T, 3 }, { T, 0 }, { MI, 0, INTERNAL } });
			break;
		case 43:
		case 44:
		case 69:
			// glide with an axis perpendicular to c0c1 (vertical at creation)
			SetPolygonType(1, 2, 4, 1, 2, 2, 2);
			InitPolygon(rhombus, new int[][] { { F, 0 }, { mMinor == 69 ? M : F, 1 }, { G, 0 }, { T, 1 } });
			maRefIndices = new int[] { 0, 1 };
			mCornerRule = CORNER_PARALLELOGRAM;
			break;
		case 46:
			SetPolygonType(3, 2, 4, 1, 2, 2, 2);
			InitPolygon(Pts(0, 0, 110, 10, 130, 90, -10, 70), new int[][] { { S, 0 }, { S, 1 }, { S, 2 }, { S, 3 } });
			mCornerRule = CORNER_FREE;
			break;
		case 47:
			SetPolygonType(15, 2, 4, 2, 1, 2, 2);
			InitPolygon(Pts(0, 0, 100, 0, 130, 80, 30, 80), new int[][] { { F, 0 }, { S, 1 }, { T, 0 }, { S, 3 } });
			mCornerRule = CORNER_PARALLELOGRAM;
			break;
		case 66:
			SetPolygonType(16, 2, 4, 1, 2, 2, 2);
			InitPolygon(Pts(0, 0, 100, 0, 130, 80, 30, 80), new int[][] { { S, 0 }, { F, 1 }, { S, 2 }, { T, 1 } });
			mCornerRule = CORNER_PARALLELOGRAM;
			break;
		case 51:
			SetPolygonType(5, 4, 4, 2, 2, 2, 2);
			InitPolygon(square, new int[][] { { S, 0 }, { F, 1 }, { S, 2 }, { G, 1 } });
			maRefIndices = new int[] { 0, 1 };
			break;
		case 52:
			SetPolygonType(5, 4, 4, 2, 2, 2, 2);
			InitPolygon(square, new int[][] { { F, 0 }, { S, 1 }, { G, 0 }, { S, 3 } });
			maRefIndices = new int[] { 0, 1 };
			break;
		case 53:
			SetPolygonType(6, 4, 4, 1, 1, 1, 1);
			InitPolygon(square, new int[][] { { F, 0 }, { S, 1 }, { S, 2 }, { G, 0 } });
			break;
		case 55:
			SetPolygonType(10, 4, 4, 2, 2, 2, 2);
			InitPolygon(square, new int[][] { { F, 0 }, { F, 1 }, { R, 1 }, { R, 0 } });
			break;
		case 61:
			SetPolygonType(10, 4, 4, 2, 2, 2, 2);
			InitPolygon(square, new int[][] { { F, 0 }, { S, 1 }, { R, 1 }, { R, 0 } });
			break;
		case 62:
			SetPolygonType(10, 4, 4, 2, 2, 2, 2);
			InitPolygon(square, new int[][] { { S, 0 }, { F, 1 }, { R, 1 }, { R, 0 } });
			break;
		case 71:
			SetPolygonType(11, 4, 4, 2, 2, 2, 2);
			InitPolygon(square, new int[][] { { F, 0 }, { R, 0 }, { F, 2 }, { R, 2 } });
			break;
		case 73:
			SetPolygonType(4, 4, 4, 2, 2, 2, 2);
			InitPolygon(square, new int[][] { { G, 3 }, { S, 1 }, { G, 1 }, { S, 3 } });
			maRefIndices = new int[] { 0, 1 };
			break;
		default:
			SetInvalid(String.format("Unknown quadrilateral tessellation %d", mMinor));
		}
	}

	private void InitPenta() {
		Point2D[] house = Pts(100, 200 * H3, -50, 100 * H3, 0, 0, 100, 0, 150, 100 * H3);
		double a = 100, b = a * (Math.sqrt(3) - 1);
		// Cairo pentagon: 90 degrees at c0 and c3
		Point2D[] cairo = Pts(0, 0, a, 0, a + b / 2, b * H3, a * H3, 1.5 * a, 0, a);
		switch (mMinor) {
		case 21:
			SetPolygonType(51, 6, 6, 6, 1, 6, 1);
			InitPolygon(Pts(0, 0, 100, 0, 125, 50 * H3, 100, 100 * H3, 50, 100 * H3),
					new int[][] { { F, 0 }, { S, 1 }, { F, 2 }, { R, 2 }, { R, 0 } });
			break;
		case 121:
			SetPolygonType(151, 6, 6, 6, 1, 6, 1);
			InitPolygon(Pts(125, 50 * H3, 100, 100 * H3, 50, 100 * H3, 0, 0, 100, 0),
					new int[][] { { F, 0 }, { S, 1 }, { F, 2 }, { R, 2 }, { R, 0 } });
			break;
		case 23:
			SetPolygonType(52, 2, 4, 1, 2, 2, 2);
			InitPolygon(house, new int[][] { { S, 0 }, { F, 1 }, { S, 2 }, { S, 3 }, { T, 1 } });
			break;
		case 25:
			SetPolygonType(53, 4, 8, 1, 4, 2, 4);
			InitPolygon(house, new int[][] { { S, 0 }, { F, 1 }, { F, 2 }, { G, 2 }, { T, 1 } });
			maRefIndices = new int[] { 0, 1 };
			break;
		case 27:
			SetPolygonType(54, 4, 4, 2, 2, 2, 2);
			// Cairo pentagon with the right angles at c1 and c4 and the short side c2c3
			InitPolygon(Pts(0, a, 0, 0, a, 0, a + b / 2, b * H3, a * H3, 1.5 * a),
					new int[][] { { F, 0 }, { F, 1 }, { S, 2 }, { G, 0 }, { G, 1 } });
			break;
		case 28:
			SetPolygonType(55, 4, 4, 4, 2, 4, 2);
			InitPolygon(cairo, new int[][] { { F, 0 }, { S, 1 }, { F, 2 }, { R, 2 }, { R, 0 } });
			break;
		case 29:
			// Cairo pentagon with a mirror through c4: side 2 mirrors side 0, side 1 is straight
			SetPolygonType(56, 4, 4, 4, 2, 4, 2);
			InitPolygon(cairo, new int[][] { { F, 0 }, { X, 1 }, { G, 0, INTERNAL }, { R, 2 }, { R, 0 } });
			break;
		default:
			SetInvalid(String.format("Unknown pentagon tessellation %d", mMinor));
		}
	}

	private void InitHexagon() {
		Point2D[] hex = Pts(0, 0, 100, 0, 150, 100 * H3, 100, 200 * H3, 0, 200 * H3, -50, 100 * H3);
		switch (mMinor) {
		case 1:
			SetPolygonType(31, 1, 3, 1, 1, 1, 1);
			InitPolygon(hex, new int[][] { { F, 0 }, { F, 1 }, { F, 2 }, { T, 0 }, { T, 1 }, { T, 2 } });
			mCornerRule = CORNER_CENTRAL;
			break;
		case 12:
			// mirror in the line c1c4: side 1 mirrors side 0
			SetPolygonType(40, 1, 3, 1, 1, 1, 1);
			InitPolygon(hex, new int[][] { { F, 0 }, { MI, 0, INTERNAL }, { F, 2 }, { T, 0 }, { T, 1 }, { T, 2 } });
			break;
		case 2:
			SetPolygonType(41, 2, 4, 2, 1, 2, 2);
			InitPolygon(hex, new int[][] { { F, 0 }, { F, 1 }, { G, 1 }, { T, 0 }, { F, 4 }, { G, 4 } });
			maRefIndices = new int[] { 1, 3 };
			break;
		case 3:
			SetPolygonType(33, 2, 4, 1, 2, 2, 2);
			InitPolygon(hex, new int[][] { { F, 0 }, { F, 1 }, { F, 2 }, { T, 0 }, { G, 2 }, { G, 1 } });
			maRefIndices = new int[] { 1, 3 };
			break;
		case 4:
			SetPolygonType(32, 2, 4, 1, 2, 2, 2);
			InitPolygon(hex, new int[][] { { S, 0 }, { F, 1 }, { S, 2 }, { S, 3 }, { T, 1 }, { S, 5 } });
			mCornerRule = CORNER_CENTRAL;
			break;
		case 13:
			SetPolygonType(34, 2, 4, 1, 2, 2, 2);
			InitPolygon(hex, new int[][] { { S, 0 }, { S, 1 }, { F, 2 }, { S, 3 }, { S, 4 }, { T, 2 } });
			mCornerRule = CORNER_CENTRAL;
			break;
		case 5:
			SetPolygonType(35, 4, 8, 1, 4, 2, 4);
			InitPolygon(hex, new int[][] { { S, 0 }, { S, 1 }, { F, 2 }, { F, 3 }, { G, 3 }, { T, 2 } });
			maRefIndices = new int[] { 0, 2 };
			break;
		case 6:
			SetPolygonType(36, 4, 4, 2, 2, 2, 2);
			InitPolygon(hex, new int[][] { { S, 0 }, { F, 1 }, { S, 2 }, { F, 3 }, { G, 1 }, { G, 3 } });
			break;
		case 7:
			SetPolygonType(37, 3, 3, 1, 1, 1, 2);
			InitPolygon(hex, new int[][] { { F, 0 }, { F, 1 }, { R, 1 }, { F, 3 }, { R, 3 }, { R, 0 } });
			break;
		case 16:
			// sides 0 and 3 are symmetric in their perpendicular bisectors
			SetPolygonType(39, 3, 3, 1, 1, 1, 2);
			InitPolygon(hex, new int[][] { { M, 0 }, { F, 1 }, { R, 1 }, { M, 3 }, { R, 3 }, { R, 0 } });
			break;
		case 10:
		case 11:
			// C3-symmetric tile: it tiles by translation (repeat 38) and by the turns about c0, c2,
			// c4 (39, the hyperbolic template). One base side.
			SetPolygonType(38, 3, 3, 1, 1, 1, 1);
			InitPolygon(hex, new int[][] { { mMinor == 10 ? F : S, 0 }, { R, 2 }, { R, 0, INTERNAL }, { T, 0 },
					{ R, 2, INTERNAL }, { R, 0 } });
			break;
		default:
			SetInvalid(String.format("Unknown hexagon tessellation %d", mMinor));
		}
	}

	// ------------------------------------------------------------------------------------------
	// Majors 11-14 (spiral, circle, substitution, fractal). The family object supplies corners,
	// and for 13/14 also the sides, frames and control points.
	// ------------------------------------------------------------------------------------------

	/** Model size of the unit side of the Fathauer spirals (FathQuad/Triangle/Mirror: side = 1). */
	private static final double SPIRAL_SCALE = 200.0;
	/** Distance of corner 0 from the centre for the origin-centred spirals and the circles. */
	private static final double CENTER_SCALE = 100.0;
	/** Iterations and centre of the fractals whose New dialog asks nothing (pars == null). */
	private static final int FRACTAL_ITERATIONS = 4;		// Fractal.mNofIterations default
	private static final double FRACTAL_CENTER = 0.5;

	// ------------------------------------------------------------------------------------------
	// 11 spirals.  mRepeat 60: Tissellator.ProcessPoints dispatches on the minor to DrawFathQuad
	// (2), DrawFathMirror (3), DrawFathTriangle (4-6), DrawSpiralDouble (7), DrawSpiralHexagon
	// (8-11). Corners come from the Fath object's ComputeCorners, in its return order, which is
	// the order the drawers read as the first points of sides 0..n-1. Under the drawers' own maps
	// every derived side is the image of its base side under the spiral map, end points swapped
	// (an InitPolygon 'T' entry, which stores such a side swapped).
	// ------------------------------------------------------------------------------------------

	private void InitSpiral() {
		String[] as = Tok(mParameters);
		mRepeat = 60;
		mCreatePatterns = 1;	// one pattern; the spiral drawers index patterns by colour
		switch (mMinor) {
		case 2: {	// quadrilateral: "nQuads angleA baseLength" (NewSpiral_Quad_Dialog)
			if (as.length < 3) {
				SetInvalid("Missing spiral parameters");
				return;
			}
			int n = TokInt(as, 0);
			if (n < 1) {
				SetInvalid("Number of leaf quadrilaterals must be positive");
				return;
			}
			mFathQuad = new FathQuad(n, TokDouble(as, 1), TokDouble(as, 2));
			if (!mFathQuad.IsValid()) {
				SetInvalid(Text(mFathQuad.mValidText, "Invalid spiral"));
				return;
			}
			Point2D[] c = mFathQuad.ComputeCorners(SPIRAL_SCALE);	// B, D, C, A, E, F
			if (!Finite(c)) {
				SetInvalid("Invalid spiral parameters");
				return;
			}
			// s3 = S^n(s0), s4 = S^(n+1)(s1), s5 = S(s2)   (S = DrawFathQuad's spiral step)
			InitPolygon(c, new int[][] { { F, 0 }, { F, 1 }, { F, 2 }, { T, 0 }, { T, 1 }, { T, 2 } });
			mNom = SmallestNonDivisor(n, n + 1);	// colour = iter mod mNom; neighbours at S, S^n, S^(n+1)
			} break;
		case 3: {	// mirror: "angleA baseLength" (NewSpiral_Mirror_Dialog)
			if (as.length < 2) {
				SetInvalid("Missing spiral parameters");
				return;
			}
			double angle = TokDouble(as, 0), b = TokDouble(as, 1);
			if (!(angle > 0 && angle < 180)) {
				SetInvalid("Angle must lie between 0 and 180 degrees");
				return;
			}
			if (!(b > 0)) {
				SetInvalid("Length of the base edge must be positive");
				return;
			}
			mFathMirror = new FathMirror(angle, b);
			Point2D[] c7 = mFathMirror.ComputeCorners(SPIRAL_SCALE);	// F, B, C, A, D, E, B
			if (!Finite(c7) || !(mFathMirror.s > 0) || !(mFathMirror.t > 0)) {
				SetInvalid("Invalid spiral parameters");
				return;
			}
			InitMirrorSpiral(c7);
			mNom = 2;	// consecutive iterations touch; DrawFathMirror colours by iter parity
			} break;
		case 4: case 5: case 6: {	// triangle: "minor n" (Tissellator's New puts the minor first)
			if (as.length < 2) {
				SetInvalid("Missing spiral parameters");
				return;
			}
			int n = TokInt(as, 1);
			int minN = mMinor - 1;	// NewSpiral_SA_Dialog: 3, 4, 5 leaf triangles at least
			if (n < Math.max(minN, 3)) {
				SetInvalid(String.format("Number of leaf triangles must be at least %d", Math.max(minN, 3)));
				return;
			}
			mFathTriangle = new FathTriangle(mMinor, n);
			if (!(mFathTriangle.angle_a > 0 && mFathTriangle.angle_b > 0 && mFathTriangle.angle_c > 0)
					|| !(mFathTriangle.s > 0 && mFathTriangle.s < 1)) {
				SetInvalid("Invalid spiral: no triangle for these parameters");
				return;
			}
			Point2D[] c = mFathTriangle.ComputeCorners(SPIRAL_SCALE);	// B, C, A, D
			// s2 = S^n(s0), s3 = S(s1)
			InitPolygon(c, new int[][] { { F, 0 }, { F, 1 }, { T, 0 }, { T, 1 } });
			mNom = SmallestNonDivisor(n, n);
			} break;
		case 7: {	// double: "arms1 arms2 range ratio" (NewSpiral_Double_Dialog)
			if (as.length < 4) {
				SetInvalid("Missing spiral parameters");
				return;
			}
			int n1 = TokInt(as, 0), n2 = TokInt(as, 1);
			double range = TokDouble(as, 2), ratio = TokDouble(as, 3);
			if (n1 < 1 || n2 < 1) {
				SetInvalid("Number of arms must be positive");
				return;
			}
			if (!(ratio > 0) || ratio == 1.0) {
				SetInvalid("Ratio must be positive and differ from 1");
				return;
			}
			mFathSpiralDouble = new FathSpiralDouble(n1, n2, range, ratio);
			if (!mFathSpiralDouble.IsValid()) {
				SetInvalid(Text(mFathSpiralDouble.mValidText, "Invalid spiral"));
				return;
			}
			Point2D[] c = mFathSpiralDouble.ComputeCorners(CENTER_SCALE);
			// s2 = tau^-1(s0), s3 = sigma(s1)
			InitPolygon(c, new int[][] { { F, 0 }, { F, 1 }, { T, 0 }, { T, 1 } });
			mNom = mFathSpiralDouble.ComputeNofColorsSpiral();
			} break;
		case 8: case 9: case 10: case 11: {	// hexagon: "n1 n2 diameter ratio skew"
			if (as.length < 5) {
				SetInvalid("Missing spiral parameters");
				return;
			}
			int n1 = TokInt(as, 0), n2 = TokInt(as, 1);
			double dia = TokDouble(as, 2), ratio = TokDouble(as, 3), skew = TokDouble(as, 4);
			if (n1 < 1 || n2 < 1) {
				SetInvalid("Number of hexagons and arms must be positive");
				return;
			}
			boolean v = mMinor == 10 || mMinor == 11;
			mFathSpiralHexagon = v ? new FathSpiralHexagon_b(n1, n2, dia, ratio, skew)
					: new FathSpiralHexagon(n1, n2, dia, ratio, skew);
			if (!mFathSpiralHexagon.IsValid()) {
				SetInvalid(Text(mFathSpiralHexagon.mValidText, "Invalid spiral"));
				return;
			}
			// Diameter 1.0: the hexagon degenerates to a quadrilateral (two zero sides) and the
			// class switches to its 4-colouring (FathSpiralHexagon constructor); the minor becomes
			// 9 / 11, which Tissellator's New copies back.
			boolean quad = dia == 1.0;
			mMinor = v ? (quad ? 11 : 10) : (quad ? 9 : 8);
			Point2D[] c = mFathSpiralHexagon.ComputeCorners(CENTER_SCALE);
			int[][] sides = { { F, 0 }, { F, 1 }, { F, 2 }, { T, 0 }, { T, 1 }, { T, 2 } };
			// s3 = sigma tau^2 (s0) (b: sigma tau), s4 = tau(s1), s5 = sigma tau (s2) (b: sigma):
			// all "T"; the zero-length sides of 9 (0, 3) and 11 (2, 5) are fixed.
			if (mMinor == 9) {
				sides[0] = new int[] { X, 0 };
				sides[3] = new int[] { X, 3 };
			}
			if (mMinor == 11) {
				sides[2] = new int[] { X, 2 };
				sides[5] = new int[] { X, 5 };
			}
			InitPolygon(c, sides);
			int[] vw = quad ? mFathSpiralHexagon.ComputeNofColorsSpiralHexagon4()
					: mFathSpiralHexagon.ComputeNofColorsSpiralHexagon();
			mNom = (vw != null && vw[0] > 0) ? vw[0] : 4;
			} break;
		default:
			SetInvalid(String.format("Unknown spiral tessellation %d", mMinor));
			return;
		}
	}

	/**
	 * 11/3: two frames of four sides (DrawFathMirror reads frame 0 = B, C, A, D and frame 1 = F, B,
	 * D, E). Corners F, B, C, A, D, E, B (index 6 repeats B for frame 1),
	 * padded with an 8th entry (copy of F) because mNof = 8 sides and the SVG export writes
	 * maCorners[0..mNof-1]. Outline polygon c0..c5 = F B C A D E (mNoc 6).
	 * Relations, with the drawer's step S and the point reflection R about the midpoint of A and
	 * F that gives the second copy:
	 *   s2 (A->D) = S(s0),  s5 (B->D) = s3 (the shared edge D->B),  s6 (D->E) = S(s4),
	 *   s7 (E->F) = R S(s1).   Base sides: s0 B->C, s1 C->A, s3 D->B, s4 F->B.
	 */
	private void InitMirrorSpiral(Point2D[] c7) {
		Point2D[] c = new Point2D[8];
		for (int i = 0; i < 7; i++) {
			c[i] = c7[i];
		}
		c[7] = c7[0];
		SetCorners(c);
		// {C1, C2} as stored; derived sides (T) with swapped indices: ET_Translate sends the other
		// side's C1 to this side's C1 = its boundary end.
		int[][] tab = {
				{ 1, 2, F, 0 }, { 2, 3, F, 1 }, { 4, 3, T, 0 }, { 4, 1, F, 3 },
				{ 0, 6, F, 4 }, { 4, 6, T, 3 }, { 5, 4, T, 4 }, { 0, 5, T, 1 } };
		int[] start = { 1, 2, 3, 4, 0, 6, 4, 5 };
		maSides = new TsSide[8];
		maSideStart = new int[8];
		for (int s = 0; s < 8; s++) {
			maSides[s] = new TsSide(s < 4 ? s : s - 4, tab[s][0], tab[s][1], tab[s][2], tab[s][3]);
			maSideStart[s] = start[s];
		}
		mNoc = 6;
		mNos = 8;
		mNof = 8;
		InitFrames(4, 4);
		InitBasePoints();
	}

	// ------------------------------------------------------------------------------------------
	// 12 circles. Class = TessCircle_ih<IH><variant> of minor 2<IH><variant>; IH68 (2681, 2682,
	// whose dialog asks no skew) is IH41 a/b with skew 0. Corners from
	// ComputeCorners(CENTER_SCALE); sides c_i -> c_(i+1). mRepeat 71 (DrawCircleReverse, needs
	// mTesselMatrices[1] and maRefIndices) for the five minors that TesselImage gives a mirror
	// matrix, 70 (DrawCircleNormal) for the others. Relations and maRefIndices follow the
	// drawers' placement: 'T' = sigma/tau image, 'G' = image under a mirrored ring (opposite
	// similarity).
	// ------------------------------------------------------------------------------------------

	private void InitCircle() {
		String[] as = Tok(mParameters);
		int n = as.length > 0 ? TokInt(as, 0) : 0;
		if (as.length < 2) {
			SetInvalid("Missing circle parameters");
			return;
		}
		if (n < 2) {
			SetInvalid("Number of radials must be at least 2");
			return;
		}
		double f = TokDouble(as, 1);
		if (!(f > 0) || Double.isInfinite(f)) {
			SetInvalid("Ratio must be positive");
			return;
		}
		int[][] sides;
		int[] ref = { 0, 1 };
		boolean reverse = false;
		switch (mMinor) {
		case 2011: case 2012: case 2021: case 2031: {
			if (as.length < 5) {
				SetInvalid("Missing circle parameters");
				return;
			}
			double skew = TokDouble(as, 2), tf = TokDouble(as, 3), ts = TokDouble(as, 4);
			switch (mMinor) {
			case 2011: mTessCircle = new TessCircle_ih1a(n, f, skew, tf, ts); break;
			case 2012: mTessCircle = new TessCircle_ih1b(n, f, skew, tf, ts); break;
			case 2021: mTessCircle = new TessCircle_ih2(n, f, skew, tf, ts); break;
			default: mTessCircle = new TessCircle_ih3(n, f, skew, tf, ts); break;
			}
			} break;
		case 2013: case 2411: case 2412: case 2431: case 2441: case 2691: {
			if (as.length < 3) {
				SetInvalid("Missing circle parameters");
				return;
			}
			double skew = TokDouble(as, 2);
			switch (mMinor) {
			case 2013: mTessCircle = new TessCircle_ih1c(n, f, skew); break;
			case 2411: mTessCircle = new TessCircle_ih41a(n, f, skew); break;
			case 2412: mTessCircle = new TessCircle_ih41b(n, f, skew); break;
			case 2431: mTessCircle = new TessCircle_ih43(n, f, skew); break;
			case 2441: mTessCircle = new TessCircle_ih44(n, f, skew); break;
			default: mTessCircle = new TessCircle_ih69(n, f, skew); break;
			}
			} break;
		case 2681: mTessCircle = new TessCircle_ih41a(n, f, 0.0); break;
		case 2682: mTessCircle = new TessCircle_ih41b(n, f, 0.0); break;
		default:
			SetInvalid(String.format("Unknown circle tessellation %d", mMinor));
			return;
		}
		if (!mTessCircle.IsValid()) {
			SetInvalid(Text(mTessCircle.mValidText, "Invalid tessellation"));
			return;
		}
		switch (mMinor) {
		case 2011: case 2012: case 2013:	// IH1: three translations
			sides = new int[][] { { F, 0 }, { F, 1 }, { F, 2 }, { T, 0 }, { T, 1 }, { T, 2 } };
			break;
		case 2021:	// s3 = G(s2), s4 = T(s1), s5 = G(s0); tauEven maps c1 onto c0
			sides = new int[][] { { F, 0 }, { F, 1 }, { F, 2 }, { G, 2 }, { T, 1 }, { G, 0 } };
			ref = new int[] { 0, 1 };
			reverse = true;
			break;
		case 2031:	// s3 = G(s1), s4 = G(s0), s5 = T(s2); c0, c4 (names in DrawCircleReverse)
			sides = new int[][] { { F, 0 }, { F, 1 }, { F, 2 }, { G, 1 }, { G, 0 }, { T, 2 } };
			ref = new int[] { 0, 4 };
			reverse = true;
			break;
		case 2411: case 2412:	// IH41: s2 = T(s0), s3 = T(s1)
			sides = new int[][] { { F, 0 }, { F, 1 }, { T, 0 }, { T, 1 } };
			break;
		case 2431:	// s2 = sigma(s0), s3 = G(s1)
			sides = new int[][] { { F, 0 }, { F, 1 }, { T, 0 }, { G, 1 } };
			ref = new int[] { 0, 2 };
			reverse = true;
			break;
		case 2441: case 2691:	// s2 = G(s1), s3 = G(s0); mirror axis through corner 1
			sides = new int[][] { { F, 0 }, { F, 1 }, { G, 1 }, { G, 0 } };
			ref = new int[] { 1, 2 };
			reverse = true;
			break;
		case 2681:	// annular sector symmetric in its bisector: radial sides straight, arcs mirror-symmetric
			sides = new int[][] { { X, 0 }, { M, 1 }, { T, 0 }, { T, 1 } };
			break;
		default:	// 2682 kite symmetric in the ray through c1 and c3: s1, s3 mirror images of s0, s2
			sides = new int[][] { { F, 0 }, { G, 0, INTERNAL }, { T, 0 }, { G, 2, INTERNAL } };
			break;
		}
		Point2D[] c = mTessCircle.ComputeCorners(CENTER_SCALE);
		if (!Finite(c)) {
			SetInvalid("Invalid circle parameters");
			return;
		}
		InitPolygon(c, sides);
		maRefIndices = ref;
		mRepeat = reverse ? 71 : 70;
		mCreatePatterns = reverse ? 2 : 1;	// TesselImage builds 2 matrices exactly for the 71 minors
		int[] vw = mTessCircle.ComputeNofColorsCircle();
		mNom = (vw != null && vw[0] > 0) ? vw[0] : 2;
	}

	// ------------------------------------------------------------------------------------------
	// 13 non-periodic. Parameters: NewSubst_Dialog "iters cx cy type [shape]" (shape for 12 only),
	// NewMultiGrid_Dialog "n cx cy x0 y0 .. x(n-1) y(n-1) g0 .. g(n-1)" (3003's Y/N flag is
	// stripped by Tissellator's New before; tolerated here too). The class builds everything
	// in Construct(); TsConfig takes it over through the Tessellation getters. mRepeat 'P' (80)
	// for DrawSubst, 81 for DrawMultiGrid. The configuration is limited to those the class of the
	// minor accepts (SubstTypesOfClass).
	// ------------------------------------------------------------------------------------------

	private void InitSubst() {
		String[] as = Tok(mParameters);
		Subst.Reset();
		Subst sb;
		switch (mMinor) {
		case 3001: case 3002: case 3003: case 3004: {
			if (as.length > 0) {
				// a trailing symmetry flag (3003 + "Y"/"N") is not a number
				String last = as[as.length - 1];
				if (last.endsWith("Y") || last.endsWith("N")) {
					as[as.length - 1] = last.substring(0, last.length() - 1);
				}
			}
			if (as.length < 3) {
				SetInvalid("Missing multigrid parameters");
				return;
			}
			int n = TokInt(as, 0);
			if (n < 3) {
				SetInvalid("Number of directions must be at least 3");
				return;
			}
			if (as.length < 3 + 3 * n) {
				SetInvalid("Missing multigrid directions");
				return;
			}
			double cx = TokDouble(as, 1), cy = TokDouble(as, 2);
			Point2D[] dirs = new Point2D[n];
			double[] gammas = new double[n];
			for (int i = 0; i < n; i++) {
				dirs[i] = new Point2D(TokDouble(as, 3 + 2 * i), TokDouble(as, 4 + 2 * i));
			}
			for (int i = 0; i < n; i++) {
				gammas[i] = TokDouble(as, 3 + 2 * n + i);
			}
			switch (mMinor) {
			case 3001: sb = new MultiGrid_One(mMinor, n, cx, cy, dirs, gammas); break;
			case 3002: sb = new MultiGrid_All(mMinor, n, cx, cy, dirs, gammas); break;
			default: sb = new MultiGrid_Two(mMinor, n, cx, cy, dirs, gammas); break;	// 3003, 3004
			}
			mRepeat = 81;
			} break;
		default: {
			if (as.length < 3) {
				SetInvalid("Missing non-periodic parameters");
				return;
			}
			int it = TokInt(as, 0);
			double cx = TokDouble(as, 1), cy = TokDouble(as, 2);
			int type = as.length > 3 ? TokInt(as, 3) : 1;
			if (it < 0) {
				SetInvalid("Number of iterations must not be negative");
				return;
			}
			int maxType = SubstTypesOfClass(mMinor);
			if (maxType == 0) {
				SetInvalid(String.format("Unknown non-periodic tessellation %d", mMinor));
				return;
			}
			if (type < 1 || type > maxType) {
				SetInvalid(String.format("Configuration %d is not available (1-%d)", type, maxType));
				return;
			}
			switch (mMinor) {
			case 1: sb = new Subst_Chair(it, cx, cy); break;
			case 2: sb = new Subst_AmmannA3(it, cx, cy, type); break;
			case 3: sb = new Subst_AmmannA4(it, cx, cy, type); break;
			case 4: sb = new Subst_AmmannA5(it, cx, cy, type); break;
			case 7: sb = new Subst_PenroseP2(it, cx, cy, type); break;
			case 8: sb = new Subst_PenroseP3(it, cx, cy, type); break;
			case 9: sb = new Subst_Schaad(it, cx, cy, type); break;
			case 10: sb = new Subst_Danzer7Fold(it, cx, cy, type); break;
			case 11: sb = new Subst_DanzerOriginal(it, cx, cy, type); break;
			case 12: {
				double shape = as.length > 4 ? TokDouble(as, 4) : 0.25;
				if (!(shape >= 0 && shape <= 1)) {
					SetInvalid("Shape must lie in [0, 1]");
					return;
				}
				sb = new Subst_Einstein(it, cx, cy, type, shape, 0);
				} break;
			case 13: sb = new Subst_Einstein(it, cx, cy, type, 0.25, 1); break;
			default: sb = new Subst_Vierstein(it, cx, cy, type); break;	// 14
			}
			mRepeat = 'P';	// 80
			} break;
		}
		sb.Construct();
		mSubst = sb;
		CopyTessellation(sb);
	}

	/**
	 * Highest configuration the class of a subst minor can start from (its InitConfiguration).
	 * Subst.GetNofSubstTypes gives what the dialog offers; where it offers more than the class
	 * accepts (11: 8 offered, DanzerOriginal seeds prototile type-2, so 7 is the last) the extra
	 * choice is reported as invalid instead of failing later in Steps.
	 */
	private static int SubstTypesOfClass(int minor) {
		switch (minor) {
		case 1: return 1;		// Chair: no configuration
		case 2: case 3: return 3;	// AmmannA3 / A4: prototiles 0..2
		case 4: return 4;		// AmmannA5: prototiles 0, 1 and rings 3, 4
		case 7: return 9;		// PenroseP2 C1..C7, B0, B1
		case 8: return 11;		// PenroseP3 C1..C8, B0, B1, D1
		case 9: return 4;		// Schaad: ring C1, prototiles 0..2
		case 10: return 11;		// Danzer7Fold: prototiles 0..5, C1(1), C1(4), C3a, C3b, C3s
		case 11: return 7;		// DanzerOriginal: rings C1, C2, prototiles 1..5
		case 12: case 13: return 4;	// Einstein metiles H, T, P, F
		case 14: return 4;		// Vierstein: prototiles qq+0..qq+3
		}
		return 0;
	}

	// ------------------------------------------------------------------------------------------
	// 14 fractals. The real minor (401..527) picks the class whose constructor/Construct handles
	// it (the case labels of each class); SetMinor is needed for Fractal.GetFrameMatrix. Only
	// 521-527 have a parameter: NewAnyLimit_Dialog's number of directions, which Vshaped takes as
	// its first constructor argument. mRepeat 91 (DrawFractal).
	// ------------------------------------------------------------------------------------------

	private void InitFractal() {
		String[] as = Tok(mParameters);
		int it = FRACTAL_ITERATIONS;
		double cx = FRACTAL_CENTER, cy = FRACTAL_CENTER;
		int m = mMinor;
		Fractal fr;
		switch (m) {
		case 401: fr = new SquareLimit1(it, cx, cy); break;
		case 403: fr = new SquareLimit3(it, cx, cy); break;
		case 405: fr = new SquareLimit5(it, cx, cy); break;
		case 406: fr = new SquareLimit6(it, cx, cy); break;
		case 402: case 409: case 411: case 412: case 413: fr = new SquareLimit2(it, cx, cy, m); break;
		case 404: case 419: case 421: case 422: case 423: fr = new SquareLimit4(it, cx, cy, m); break;
		case 407: case 429: case 431: case 432: case 433: fr = new SquareLimit7(it, cx, cy, m); break;
		case 408: case 439: case 441: case 442: case 443: fr = new SquareLimit8(it, cx, cy, m); break;
		case 451: case 452: case 453: case 454: case 455: case 456: fr = new FtilingSquare(it, cx, cy, m); break;
		case 461: case 462: case 463: case 464: case 465: case 466: fr = new FtilingHexagon(it, cx, cy, m); break;
		case 471: case 472: case 473: case 474: case 475: case 476: fr = new FtilingHexagonFc(it, cx, cy, m); break;
		case 481: case 482: case 483: case 484: case 485: case 486: fr = new FtilingSquareFc(it, cx, cy, m); break;
		case 501: case 502: case 503: case 504: case 505: case 506: fr = new HexagonLimit(it, cx, cy, m); break;
		case 511: case 512: case 513: case 514: case 515: case 516: fr = new HexagonLimitFc(it, cx, cy, m); break;
		case 521: case 522: case 523: case 524: case 525: case 526: case 527: {
			int nd = as.length > 0 ? TokInt(as, 0) : 6;
			if (nd < 3) {
				SetInvalid("Number of directions must be at least 3");
				return;
			}
			if ((m == 526 || m == 527) && nd % 2 != 0) {
				SetInvalid("Number of directions must be even");
				return;
			}
			fr = new Vshaped(nd, cx, cy, m);
			} break;
		default:
			SetInvalid(String.format("Unknown fractal tessellation %d", m));
			return;
		}
		fr.SetMinor(m);
		fr.Construct();
		mFractal = fr;
		mRepeat = 91;
		CopyTessellation(fr);
	}

	/**
	 * Takes over the geometry a Subst/Fractal built in Construct(): corners (through GetCorners(),
	 * Subst_Chair keeps them in its prototile only), sides (TsSideSubst), the frame objects
	 * themselves (Tissellator reads mSubst.maFrames in step with maFrames), counts and the control
	 * point lists (GetPoints(), one list per base side, shared so both objects see edits).
	 */
	private void CopyTessellation(Tessellation ts) {
		mTessellation = ts;
		Point2D[] c = ts.GetCorners();
		SetCorners(c);	// keeps the family's array (SyncCorners shares it)
		maSides = ts.GetSides();
		maFrames = ts.GetFrames();
		mNoFrames = ts.GetNoFrames();
		if (maCorners == null || maSides == null || maFrames == null) {
			SetInvalid("Non-periodic tessellation without geometry");
			return;
		}
		mNoc = Math.min(ts.GetNoc(), maCorners.length);
		mNos = Math.min(ts.GetNos(), maSides.length);
		mNof = Math.min(ts.GetNof(), Math.min(maSides.length, maCorners.length));
		mNom = Math.max(1, ts.GetNom());
		mCreatePatterns = 1;
		maSideStart = new int[maSides.length];
		for (int s = 0; s < maSides.length; s++) {
			maSideStart[s] = maSides[s].mIxC1;
		}
		InitBasePoints();	// straight lists for every base side
		List<MyPointX>[] lp = ts.GetPoints();
		if (lp != null) {
			for (int s = 0; s < lp.length && s < maSides.length; s++) {
				if (maaPoints[s] == null || lp[s] == null || lp[s].size() < 2) {
					continue;
				}
				maaPoints[s] = lp[s];	// the family's own list (with its MIDSYM points)
			}
		}
		if (ts.mColorCycleScheme == null) {
			ts.mColorCycleScheme = new ColorCycleScheme();
		}
	}

	/**
	 * After LoadData copied the saved corners. The family object was rebuilt from mParameters
	 * with its creation corners; a saved subst whose corners were moved differs from them by one
	 * similarity about the origin, which is re-applied to the kids. Multigrids already come back
	 * moved (their directions are in mParameters); spirals, circles and fractals only need the
	 * corners (the drawers read maCorners and the side lists).
	 */
	private void AfterCornersLoaded() {
		if (mTessellation == null) {
			return;
		}
		if (mMajor == 13 && !(mSubst instanceof MultiGrid)) {
			// The family object shares maCorners, which LoadData has just overwritten, so the
			// constructed corners are taken from maRefCorners (copied at construction). The
			// corner farthest from the origin gives the best angle/scale.
			Point2D[] built = maRefCorners;
			int k = -1;
			double dmax = 0;
			for (int i = 0; i < built.length && i < maCorners.length; i++) {
				double d = built[i].magnitude();
				if (d > dmax) {
					dmax = d;
					k = i;
				}
			}
			double[] sim = k < 0 ? null : SimilarityAbout(new Point2D(0, 0), built[k], maCorners[k]);
			mTessellation.SyncCorners(maCorners);
			if (sim != null && (Math.abs(sim[0]) > 1e-9 || Math.abs(sim[1] - 1) > 1e-9)) {
				mTessellation.SyncKids(sim[0], sim[1]);
			}
			mTessellation.Prepare();
		} else if (mMajor == 14) {
			mTessellation.SyncCorners(maCorners);
		}
	}

	// ------------------------------------------------------------------------------------------
	// Helpers (majors 11-14)
	// ------------------------------------------------------------------------------------------

	private static String[] Tok(String pars) {
		if (pars == null || pars.trim().length() == 0) {
			return new String[0];
		}
		return pars.trim().split("\\s+");
	}

	private static int TokInt(String[] as, int i) {
		return Integer.parseInt(as[i]);
	}

	private static double TokDouble(String[] as, int i) {
		return Double.parseDouble(as[i]);
	}

	private static String Text(String t, String dflt) {
		return (t == null || t.length() == 0) ? dflt : t;
	}

	private static boolean Finite(Point2D[] c) {
		for (Point2D p : c) {
			if (p == null || Double.isNaN(p.getX()) || Double.isNaN(p.getY())
					|| Double.isInfinite(p.getX()) || Double.isInfinite(p.getY())) {
				return false;
			}
		}
		return true;
	}

	/** Smallest c >= 2 that divides neither a nor b (colour count for iter-mod colourings). */
	private static int SmallestNonDivisor(int a, int b) {
		for (int c = 2; c < 64; c++) {
			if (a % c != 0 && b % c != 0) {
				return c;
			}
		}
		return 2;
	}

	/** {angle, scale} of the similarity about pivot that takes from to to; null if degenerate. */
	private static double[] SimilarityAbout(Point2D pivot, Point2D from, Point2D to) {
		Point2D a = from.subtract(pivot), b = to.subtract(pivot);
		double ra = a.magnitude(), rb = b.magnitude();
		if (ra < 1e-9 || rb < 1e-9) {
			return null;
		}
		double angle = Math.atan2(b.getY(), b.getX()) - Math.atan2(a.getY(), a.getX());
		return new double[] { angle, rb / ra };
	}

	/** Frame (prototile) of a flat corner index for majors 13/14. */
	private int FrameOfCorner(int c) {
		if (mTessellation == null || mTessellation.maPrototiles == null) {
			return 0;
		}
		for (int f = 0; f < mTessellation.maPrototiles.length; f++) {
			if (mTessellation.maPrototiles[f] == null) {
				break;
			}
			int nc = mTessellation.maPrototiles[f].mNofCorners;
			if (c < nc) {
				return f;
			}
			c -= nc;
		}
		return 0;
	}

	// ------------------------------------------------------------------------------------------
	// Building helpers
	// ------------------------------------------------------------------------------------------

	/** Sets the corners and keeps a copy as the reference (creation) corners. */
	private void SetCorners(Point2D... c) {
		maCorners = c;
		maRefCorners = MyUtil.PointCopy(c);
	}

	/**
	 * One-frame polygon: side i runs from c_i to c_(i+1). Each entry of sides is {type, other} or
	 * {type, other, INTERNAL}. A derived side relates two tiles that meet along it, unless marked
	 * INTERNAL (a symmetry of the tile itself). Its corner indices are stored such that the ET_
	 * method of its type gives that map.
	 */
	private void InitPolygon(Point2D[] corners, int[][] sides) {
		int n = corners.length;
		SetCorners(corners);
		maSides = new TsSide[n];
		maSideStart = new int[n];
		boolean[] swapped = new boolean[n];
		boolean[] done = new boolean[n];
		for (int i = 0; i < n; i++) {
			PolygonSwap(sides, i, swapped, done, 0);
		}
		for (int i = 0; i < n; i++) {
			int type = sides[i][0];
			int other = IsDerived(type) ? sides[i][1] : i;
			int c1 = swapped[i] ? (i + 1) % n : i;
			int c2 = swapped[i] ? i : (i + 1) % n;
			maSides[i] = new TsSide(i, c1, c2, type, other);
			maSideStart[i] = i;
		}
		mNoc = mNos = mNof = n;
		mNoFrames = 1;
		InitFrames(n);
		InitBasePoints();
	}

	/**
	 * Whether side i of a polygon table is stored against boundary order. Two tiles that meet
	 * along a side traverse it in opposite directions, so a direct map (translate, rotate) takes
	 * the start of the other side to the end of this side, an opposite map (glide, mirror) to its
	 * start; a symmetry of the tile itself does the reverse. The other side may be stored swapped
	 * itself.
	 */
	private static boolean PolygonSwap(int[][] sides, int i, boolean[] swapped, boolean[] done, int depth) {
		if (done[i]) {
			return swapped[i];
		}
		int type = sides[i][0];
		boolean sw = false;
		if (IsDerived(type) && depth <= sides.length) {
			boolean internal = sides[i].length > 2 && sides[i][2] == INTERNAL;
			boolean opposite = type == G || type == MI;
			boolean methodToC2 = type == R || type == G;	// the ET_ map sends the other C1 to C2
			boolean needC2 = internal ? opposite : !opposite;
			if (PolygonSwap(sides, sides[i][1], swapped, done, depth + 1)) {
				needC2 = !needC2;
			}
			sw = methodToC2 != needC2;
		}
		swapped[i] = sw;
		done[i] = true;
		return sw;
	}

	/** Frames over the flat maSides, in order. */
	private void InitFrames(int... sidesPerFrame) {
		mNoFrames = sidesPerFrame.length;
		maFrames = new TsFrame[mNoFrames];
		int k = 0;
		for (int f = 0; f < mNoFrames; f++) {
			maFrames[f] = new TsFrame(sidesPerFrame[f]);
			for (int i = 0; i < sidesPerFrame[f]; i++) {
				maFrames[f].maSides[i] = maSides[k++];
			}
		}
	}

	/** Straight default control lists for every base side. */
	@SuppressWarnings("unchecked")
	private void InitBasePoints() {
		maaPoints = new List[maSides.length];
		for (int s = 0; s < maSides.length; s++) {
			TsSide ts = maSides[s];
			if (IsDerived(ts.mType)) {
				continue;
			}
			List<MyPointX> l = new ArrayList<MyPointX>();
			Point2D p1 = maCorners[ts.mIxC1], p2 = maCorners[ts.mIxC2];
			l.add(new MyPointX(MyPointX.TYPE_CORNER, p1));
			if (ts.mType == S) {
				l.add(new MyPointX(MyPointX.TYPE_MIDSYM, p1.midpoint(p2)));
			}
			if (ts.mType == M) {
				l.add(new MyPointX(MyPointX.TYPE_MIDMIR, p1.midpoint(p2)));
			}
			l.add(new MyPointX(MyPointX.TYPE_CORNER, p2));
			maaPoints[s] = l;
		}
	}

	/** Common completion after the family init. */
	private void FinishInit() {
		if (mNos == 0) {
			mNos = maSides.length;
		}
		if (mNof == 0) {
			mNof = Math.min(maSides.length, maCorners.length);
		}
		if (mNoc == 0) {
			mNoc = maCorners.length;
		}
		if (mNom < 1) {
			mNom = 1;
		}
		MakeAllPointsLists();
	}

	private static boolean IsDerived(int type) {
		return type == T || type == G || type == MI || type == R;
	}

	// ------------------------------------------------------------------------------------------
	// Side maps
	// ------------------------------------------------------------------------------------------

	private boolean IsBase(int s) {
		return !IsDerived(maSides[s].mType) && maaPoints != null && s < maaPoints.length && maaPoints[s] != null;
	}

	/** The map of derived side s sends the C1 of its other side to its own C2. */
	private boolean MapReverses(int s) {
		int type = maSides[s].mType;
		return type == R || type == G;
	}

	/** Image on side s of point p of side mOtherSide. */
	private Point2D MapToSide(int s, Point2D p) {
		TsSide ts = maSides[s];
		TsSide to = maSides[ts.mOtherSide];
		return MapPoint(ts.mType, maCorners[to.mIxC1], maCorners[to.mIxC2], p, maCorners[ts.mIxC1], maCorners[ts.mIxC2]);
	}

	/** Inverse of MapToSide: point p of side s taken back to side mOtherSide. */
	private Point2D MapFromSide(int s, Point2D p) {
		TsSide ts = maSides[s];
		TsSide to = maSides[ts.mOtherSide];
		return MapPoint(ts.mType, maCorners[ts.mIxC1], maCorners[ts.mIxC2], p, maCorners[to.mIxC1], maCorners[to.mIxC2]);
	}

	private static Point2D MapPoint(int type, Point2D p0, Point2D p1, Point2D p, Point2D q0, Point2D q1) {
		switch (type) {
		case TsSide.TYPE_TRANSLATE: return MyUtil.ET_Translate(p0, p1, p, q0, q1);
		case TsSide.TYPE_ROTATE: return MyUtil.ET_Rotate(p0, p1, p, q0, q1);
		case TsSide.TYPE_GLIDE: return MyUtil.ET_Glide(p0, p1, p, q0, q1);
		case TsSide.TYPE_MIRROR: return MyUtil.ET_Mirror(p0, p1, p, q0, q1);
		}
		return p;
	}

	private static List<MyPointX> MapList(List<MyPointX> l, java.util.function.UnaryOperator<Point2D> f, boolean reverse) {
		List<MyPointX> r = new ArrayList<MyPointX>(l.size());
		for (MyPointX x : l) {
			r.add(new MyPointX(x.t, f.apply(x.p)));
		}
		if (reverse) {
			java.util.Collections.reverse(r);
		}
		return r;
	}

	/** Control points of side s running from maCorners[mIxC1] to maCorners[mIxC2]. */
	private List<MyPointX> GetControlList(int s) {
		return GetSideList(s, false, 0);
	}

	/**
	 * Control points (expand false) or rendered outline (expand true) of side s from
	 * maCorners[mIxC1] to maCorners[mIxC2]; for a derived side the image of those of its other
	 * side. Frame-local coordinates.
	 */
	private List<MyPointX> GetSideList(int s, boolean expand, int depth) {
		if (IsBase(s)) {
			return expand ? Expand(maaPoints[s]) : maaPoints[s];
		}
		TsSide ts = maSides[s];
		if (!IsDerived(ts.mType) || depth > maSides.length || ts.mOtherSide == s) {
			return Straight(s);
		}
		List<MyPointX> lo = GetSideList(ts.mOtherSide, expand, depth + 1);
		return MapList(lo, p -> MapToSide(s, p), MapReverses(s));
	}

	private List<MyPointX> Straight(int s) {
		List<MyPointX> l = new ArrayList<MyPointX>();
		l.add(new MyPointX(MyPointX.TYPE_CORNER, maCorners[maSides[s].mIxC1]));
		l.add(new MyPointX(MyPointX.TYPE_CORNER, maCorners[maSides[s].mIxC2]));
		return l;
	}

	/** Rendered outline of side s in boundary order. */
	private List<MyPointX> GetBoundaryList(int s) {
		List<MyPointX> l = GetSideList(s, true, 0);
		if (maSideStart != null && maSideStart[s] != maSides[s].mIxC1) {
			l = new ArrayList<MyPointX>(l);
			java.util.Collections.reverse(l);
		}
		return l;
	}

	/**
	 * Resolves control point j of side s to the base side that owns it: {base side, index}.
	 */
	private int[] ResolveIndex(int s, int j) {
		int depth = 0;
		while (!IsBase(s) && IsDerived(maSides[s].mType) && depth++ <= maSides.length) {
			if (MapReverses(s)) {
				j = GetControlList(s).size() - 1 - j;
			}
			s = maSides[s].mOtherSide;
		}
		return new int[] { s, j };
	}

	/** Maps a point on side s back to the base side that owns s's points. */
	private Point2D ResolvePoint(int s, Point2D p) {
		int depth = 0;
		while (!IsBase(s) && IsDerived(maSides[s].mType) && depth++ <= maSides.length) {
			p = MapFromSide(s, p);
			s = maSides[s].mOtherSide;
		}
		return p;
	}

	// ------------------------------------------------------------------------------------------
	// Curves
	// ------------------------------------------------------------------------------------------

	private static boolean IsSmooth(List<MyPointX> l, int k) {
		int n = l.size();
		if (k <= 0 || k >= n - 1) {
			return false;
		}
		int t = l.get(k).t;
		if (t == MyPointX.TYPE_CUBIC) {
			return true;
		}
		if (t == MyPointX.TYPE_MIDSYM || t == MyPointX.TYPE_MIDMIR) {
			return l.get(k - 1).t == MyPointX.TYPE_CUBIC || l.get(k + 1).t == MyPointX.TYPE_CUBIC;
		}
		return false;
	}

	/**
	 * Expands a control list into outline points: a segment next to a curved (cubic) point is a
	 * Hermite curve with Catmull-Rom tangents, other segments stay straight. The expansion commutes
	 * with similarities and with reversing the list, so mapped sides stay exact copies.
	 */
	private static List<MyPointX> Expand(List<MyPointX> l) {
		List<MyPointX> r = new ArrayList<MyPointX>();
		int n = l.size();
		if (n == 0) {
			return r;
		}
		r.add(l.get(0));
		for (int k = 0; k < n - 1; k++) {
			Point2D a = l.get(k).p, b = l.get(k + 1).p;
			boolean sa = IsSmooth(l, k), sb = IsSmooth(l, k + 1);
			if (sa || sb) {
				Point2D chord = b.subtract(a);
				Point2D ma = sa ? l.get(k + 1).p.subtract(l.get(k - 1).p).multiply(0.5) : chord;
				Point2D mb = sb ? l.get(k + 2).p.subtract(l.get(k).p).multiply(0.5) : chord;
				for (int i = 1; i < CURVE_STEPS; i++) {
					double t = (double) i / CURVE_STEPS;
					double t2 = t * t, t3 = t2 * t;
					double h00 = 2 * t3 - 3 * t2 + 1, h10 = t3 - 2 * t2 + t, h01 = -2 * t3 + 3 * t2, h11 = t3 - t2;
					Point2D q = a.multiply(h00).add(ma.multiply(h10)).add(b.multiply(h01)).add(mb.multiply(h11));
					r.add(new MyPointX(MyPointX.TYPE_CUBIC, q));
				}
			}
			r.add(l.get(k + 1));
		}
		return r;
	}

	// ------------------------------------------------------------------------------------------
	// Point lists
	// ------------------------------------------------------------------------------------------

	private int FlatIndex(int f, int k) {
		int s = 0;
		for (int i = 0; i < f; i++) {
			s += maFrames[i].maSides.length;
		}
		return s + k;
	}

	/** Rebuilds maFrames[f].mPointsPerSide of all frames from corners and control points. */
	@SuppressWarnings("unchecked")
	public void MakeAllPointsLists() {
		if (maFrames == null || maSides == null) {
			return;
		}
		for (int f = 0; f < mNoFrames; f++) {
			TsFrame fr = maFrames[f];
			int n = fr.maSides.length;
			fr.mNoSides = n;
			fr.mPointsPerSide = new List[n];
			for (int k = 0; k < n; k++) {
				fr.mPointsPerSide[k] = GetBoundaryList(FlatIndex(f, k));
			}
		}
	}

	/** Rendered outline of every side (flat over frames), frame-local coordinates. */
	@SuppressWarnings("unchecked")
	public List<MyPointX>[] MakePointsLists() {
		int n = maSides == null ? 0 : maSides.length;
		List<MyPointX>[] l = new List[Math.max(n, mNos)];
		for (int s = 0; s < l.length; s++) {
			l[s] = s < n ? GetBoundaryList(s) : new ArrayList<MyPointX>();
		}
		return l;
	}

	/** Control point j of side (flat index), null past the end. Frame-local coordinates. */
	public MyPointX GetPoint(int side, int j) {
		if (maSides == null || side < 0 || side >= maSides.length || j < 0) {
			return null;
		}
		List<MyPointX> l = GetControlList(side);
		if (j >= l.size()) {
			return null;
		}
		return l.get(j);
	}

	/** The control points (corners included) of the sides of one frame. */
	public List<MyPointX> GetAllCrosses(int frame) {
		List<MyPointX> l = new ArrayList<MyPointX>();
		if (maFrames == null || frame < 0 || frame >= mNoFrames) {
			return l;
		}
		for (int k = 0; k < maFrames[frame].maSides.length; k++) {
			l.addAll(GetControlList(FlatIndex(frame, k)));
		}
		return l;
	}

	// ------------------------------------------------------------------------------------------
	// World / frame-local coordinates (majors 13, 14)
	// ------------------------------------------------------------------------------------------

	/** Frame matrix (frame-local -> world) of frame f for majors 13/14; null = identity. */
	private MyMatrix FrameMatrix(int f) {
		if ((mMajor == 13 || mMajor == 14) && mTessellation != null && f >= 0) {
			try {
				return mTessellation.GetFrameMatrix(f);
			} catch (RuntimeException e) {
				return null;	// no records yet: frame-local = world
			}
		}
		return null;
	}

	private Point2D ToLocal(int side, Point2D p) {
		MyMatrix mm = mTessellation == null ? null : FrameMatrix(mTessellation.GetFrameIndex(side));
		return mm == null ? p : mm.Invert().postMul(p);
	}

	// ------------------------------------------------------------------------------------------
	// Editing
	// ------------------------------------------------------------------------------------------

	/** True when points can be added to or edited on side s (through its base side). */
	private boolean IsEditable(int s) {
		int[] b = ResolveIndex(s, 0);
		if (!IsBase(b[0])) {
			return false;
		}
		int type = maSides[b[0]].mType;
		return type != TsSide.TYPE_BASE_FIXED;
	}

	/**
	 * The side and index at which a new point at p would be inserted: the nearest outline segment
	 * within a small distance. Null when p is not near an editable side.
	 */
	public MyIntPair CheckInsertPoint(Point2D p) {
		if (maSides == null) {
			return null;
		}
		MyIntPair best = null;
		double dbest = INSERT_DISTANCE;
		for (int s = 0; s < Math.min(mNos, maSides.length); s++) {
			if (!IsEditable(s)) {
				continue;
			}
			Point2D pl = ToLocal(s, p);
			List<MyPointX> cl = GetControlList(s);
			List<MyPointX> all = Expand(cl);
			for (int k = 0; k < cl.size() - 1; k++) {
				List<MyPointX> seg = SegmentCurve(cl, all, k);
				for (int i = 0; i < seg.size() - 1; i++) {
					double d = SegmentDistance(seg.get(i).p, seg.get(i + 1).p, pl);
					if (d < dbest) {
						dbest = d;
						best = new MyIntPair(s, k + 1);
					}
				}
			}
		}
		return best;
	}

	/** Outline points of control segment k (from point k to k+1); all is the expansion of cl. */
	private static List<MyPointX> SegmentCurve(List<MyPointX> cl, List<MyPointX> all, int k) {
		// find control points k and k+1 in the expansion: the expansion keeps the control point objects
		int i0 = all.indexOf(cl.get(k)), i1 = all.indexOf(cl.get(k + 1));
		if (i0 < 0 || i1 < i0) {
			List<MyPointX> l = new ArrayList<MyPointX>();
			l.add(cl.get(k));
			l.add(cl.get(k + 1));
			return l;
		}
		return all.subList(i0, i1 + 1);
	}

	private static double SegmentDistance(Point2D a, Point2D b, Point2D p) {
		Point2D ab = b.subtract(a);
		double len2 = ab.dotProduct(ab);
		if (len2 == 0) {
			return p.distance(a);
		}
		double t = p.subtract(a).dotProduct(ab) / len2;
		if (t <= 0) {
			return p.distance(a);
		}
		if (t >= 1) {
			return p.distance(b);
		}
		// |MyUtil.PointDistance| is the perpendicular distance divided by |ab|
		return Math.abs(MyUtil.PointDistance(a, b, p)) * Math.sqrt(len2);
	}

	/** Inserts a point of type (2 straight, 3 curved) at p before control point at.j of side at.i. */
	public void ExecInsertPoint(MyIntPair at, Point2D p, int type) {
		if (at == null || maSides == null || at.i < 0 || at.i >= maSides.length) {
			return;
		}
		int s = at.i, j = at.j;
		// resolve the insert position: a reversed map turns "between j-1 and j" into "between n-1-j and n-j"
		Point2D pl = ToLocal(s, p);
		int depth = 0;
		while (!IsBase(s) && IsDerived(maSides[s].mType) && depth++ <= maSides.length) {
			if (MapReverses(s)) {
				j = GetControlList(s).size() - j;
			}
			pl = MapFromSide(s, pl);
			s = maSides[s].mOtherSide;
		}
		if (!IsBase(s) || maSides[s].mType == TsSide.TYPE_BASE_FIXED) {
			return;
		}
		List<MyPointX> l = maaPoints[s];
		j = Math.max(1, Math.min(l.size() - 1, j));
		int type2 = (type == MyPointX.TYPE_LINEAR) ? MyPointX.TYPE_LINEAR : MyPointX.TYPE_CUBIC;
		if (IsSymmetric(s)) {
			int m = (l.size() - 1) / 2;
			if (j > m) {
				j = l.size() - j;
				pl = SymPoint(s, pl);
			}
			l.add(j, new MyPointX(type2, pl));
			RebuildSymmetric(s);
		} else {
			l.add(j, new MyPointX(type2, pl));
		}
		Common.println(String.format("ExecInsertPoint side %d index %d", s, j));
	}

	private boolean IsSymmetric(int s) {
		int type = maSides[s].mType;
		return type == S || type == M;
	}

	/** The partner of p within a symmetric side s. */
	private Point2D SymPoint(int s, Point2D p) {
		Point2D c1 = maCorners[maSides[s].mIxC1], c2 = maCorners[maSides[s].mIxC2];
		if (maSides[s].mType == S) {	// half turn about the midpoint
			return c1.add(c2).subtract(p);
		}
		return MyUtil.GlideInverse(c1, c2, p);	// mirror in the bisector
	}

	/**
	 * Rebuilds the second half of symmetric side s from the first half (and the middle point).
	 * The list is [C1, h1..hk, MID, sym(hk)..sym(h1), C2].
	 */
	private void RebuildSymmetric(int s) {
		List<MyPointX> l = maaPoints[s];
		Point2D c1 = maCorners[maSides[s].mIxC1], c2 = maCorners[maSides[s].mIxC2];
		int n = l.size();
		// locate the middle point (type 4/5); the first half precedes it
		int mid = -1;
		for (int i = 1; i < n - 1; i++) {
			int t = l.get(i).t;
			if (t == MyPointX.TYPE_MIDSYM || t == MyPointX.TYPE_MIDMIR) {
				// the first middle point from the centre of the list
				if (mid < 0 || Math.abs(i - (n - 1) / 2.0) < Math.abs(mid - (n - 1) / 2.0)) {
					mid = i;
				}
			}
		}
		List<MyPointX> r = new ArrayList<MyPointX>();
		r.add(new MyPointX(MyPointX.TYPE_CORNER, c1));
		List<MyPointX> half = new ArrayList<MyPointX>();
		int hend = mid < 0 ? (n - 1) / 2 : mid;
		for (int i = 1; i < hend; i++) {
			half.add(l.get(i));
		}
		r.addAll(half);
		Point2D mp = c1.midpoint(c2);
		if (maSides[s].mType == S) {
			r.add(new MyPointX(MyPointX.TYPE_MIDSYM, mp));
		} else {
			Point2D q = mid < 0 ? mp : l.get(mid).p;
			// keep the mirrored mid point on the bisector
			Point2D dir = c2.subtract(c1);
			Point2D nrm = new Point2D(dir.getY(), -dir.getX());
			if (nrm.magnitude() > 0) {
				q = MyUtil.PointProject(mp, mp.add(nrm), q);
			}
			r.add(new MyPointX(MyPointX.TYPE_MIDMIR, q));
		}
		for (int i = half.size() - 1; i >= 0; i--) {
			MyPointX h = half.get(i);
			r.add(new MyPointX(h.t, SymPoint(s, h.p)));
		}
		r.add(new MyPointX(MyPointX.TYPE_CORNER, c2));
		l.clear();
		l.addAll(r);
	}

	/** Resolves (side, index) to the base list: {base side, index in its list}, or null. */
	private int[] ResolveEditable(MyIntPair mip) {
		if (mip == null || maSides == null || mip.i < 0 || mip.i >= maSides.length) {
			return null;
		}
		int[] b = ResolveIndex(mip.i, mip.j);
		if (!IsBase(b[0])) {
			return null;
		}
		List<MyPointX> l = maaPoints[b[0]];
		if (b[1] <= 0 || b[1] >= l.size() - 1) {	// corners are not edited here
			return null;
		}
		return b;
	}

	/** Moves control point mip to p (world coordinates). Corners and fixed mid points stay. */
	public void UpdatePoint(MyIntPair mip, Point2D p) {
		int[] b = ResolveEditable(mip);
		if (b == null) {
			return;
		}
		int s = b[0], j = b[1];
		List<MyPointX> l = maaPoints[s];
		MyPointX x = l.get(j);
		if (x.t == MyPointX.TYPE_CORNER || x.t == MyPointX.TYPE_MIDSYM) {
			return;
		}
		Point2D pl = ResolvePoint(mip.i, ToLocal(mip.i, p));
		if (IsSymmetric(s)) {
			int n = l.size();
			if (x.t == MyPointX.TYPE_MIDMIR) {
				l.set(j, new MyPointX(x.t, pl));
			} else if (2 * j > n - 1) {
				l.set(n - 1 - j, new MyPointX(x.t, SymPoint(s, pl)));
			} else {
				l.set(j, new MyPointX(x.t, pl));
			}
			RebuildSymmetric(s);
		} else {
			l.set(j, new MyPointX(x.t, pl));
		}
	}

	/** Switches an interior point between straight (2) and curved (3). */
	public void ToggleTypeOfPoint(MyIntPair mip) {
		int[] b = ResolveEditable(mip);
		if (b == null) {
			return;
		}
		List<MyPointX> l = maaPoints[b[0]];
		MyPointX x = l.get(b[1]);
		int t;
		if (x.t == MyPointX.TYPE_LINEAR) {
			t = MyPointX.TYPE_CUBIC;
		} else if (x.t == MyPointX.TYPE_CUBIC) {
			t = MyPointX.TYPE_LINEAR;
		} else {
			return;
		}
		l.set(b[1], new MyPointX(t, x.p));
		if (IsSymmetric(b[0])) {
			int n = l.size();
			int jp = n - 1 - b[1];
			l.set(jp, new MyPointX(t, l.get(jp).p));
		}
	}

	/** Removes an interior point (and its symmetric partner). */
	public void RemovePoint(MyIntPair mip) {
		int[] b = ResolveEditable(mip);
		if (b == null) {
			return;
		}
		List<MyPointX> l = maaPoints[b[0]];
		int j = b[1];
		int t = l.get(j).t;
		if (t != MyPointX.TYPE_LINEAR && t != MyPointX.TYPE_CUBIC) {
			return;
		}
		if (IsSymmetric(b[0])) {
			int n = l.size();
			int jp = n - 1 - j;
			l.remove(Math.max(j, jp));
			l.remove(Math.min(j, jp));
		} else {
			l.remove(j);
		}
	}

	/**
	 * Joins the selected point with a neighbouring control point that lies within radius: the
	 * selected point is dropped, so the two become one.
	 */
	public void JoinPoint(MyIntPair mip, double radius) {
		int[] b = ResolveEditable(mip);
		if (b == null) {
			return;
		}
		List<MyPointX> l = maaPoints[b[0]];
		int j = b[1];
		Point2D p = l.get(j).p;
		double d = Math.min(p.distance(l.get(j - 1).p), p.distance(l.get(j + 1).p));
		if (d <= Math.max(radius, 1e-9)) {
			RemovePoint(mip);
		}
	}

	/** Position of the selected corner in world coordinates. */
	public Point2D GetCornerSelected(MyIntPair mip) {
		if (mip == null || maCorners == null || mip.i < 0 || mip.i >= maCorners.length) {
			return null;
		}
		MyMatrix mm = FrameMatrix(FrameOfCorner(mip.i));
		return mm == null ? maCorners[mip.i] : mm.postMul(maCorners[mip.i]);
	}

	/**
	 * Moves corner mip.i to p, keeping the shape the layout needs: free for the types that tile
	 * with any polygon, a parallelogram or a centrally symmetric polygon where only that is
	 * needed, otherwise the whole tile turns and scales (a similarity) so that the corner lands on
	 * p. The control points follow their sides.
	 */
	public void UpdateCorner(MyIntPair mip, Point2D p) {
		if (mip == null || maCorners == null || mip.i < 0 || mip.i >= mNoc) {
			return;
		}
		if (mMajor > 4) {
			UpdateCornerFamily(mip, p);
			return;
		}
		int n = mNoc;
		int k = mip.i;
		Point2D[] old = MyUtil.PointCopy(maCorners);
		Point2D[] nw = MyUtil.PointCopy(maCorners);
		switch (mCornerRule) {
		case CORNER_FREE:
			nw[k] = p;
			break;
		case CORNER_PARALLELOGRAM:
			nw[k] = p;
			nw[(k + 2) % 4] = nw[(k + 1) % 4].add(nw[(k + 3) % 4]).subtract(p);
			break;
		case CORNER_CENTRAL: {
			Point2D mid = old[k].midpoint(old[(k + n / 2) % n]);
			nw[k] = p;
			nw[(k + n / 2) % n] = mid.multiply(2).subtract(p);
			} break;
		default: {
			int pivot = (k + n / 2) % n;
			if (old[pivot].distance(old[k]) < 1e-9) {
				pivot = (k + 1) % n;
			}
			for (int i = 0; i < n; i++) {
				nw[i] = MyUtil.ET_Translate(old[pivot], old[k], old[i], old[pivot], p);
			}
			nw[k] = p;
			} break;
		}
		if (!IsSimplePolygon(nw)) {
			Common.println("UpdateCorner: refused, the tile would cross itself");
			return;
		}
		SetCornersKeepPoints(nw);
	}

	/**
	 * 11/12: the corners come from the family object, so a move can only turn and scale the
	 * whole tile. The fixed point is the centre of the family's maps: the origin for the
	 * sigma/tau families (11/7-11 and all circles; DrawCircleReverse and TesselImage's mirror
	 * axis also pass through the origin), the centroid for the Fathauer quad/triangle/mirror
	 * spirals (their drawers derive the spiral centre from the corners).
	 * 13: similarity about the origin (corner 0 of the prototiles, where the drawer puts the
	 * centre tile / the grid's zero tile), from the corner as shown to p, applied with
	 * SyncCorners + SyncKids + Prepare (Kid.MoveCorner turns the kid translations about the
	 * origin); multigrids turn and scale their direction vectors with ExecMoveCorners
	 * and mParameters is rewritten so Save/Load rebuilds the same grid.
	 * 14: the fractal layouts are rigid; corner moves are ignored.
	 */
	private void UpdateCornerFamily(MyIntPair mip, Point2D p) {
		int k = mip.i;
		switch (mMajor) {
		case 11:
		case 12: {
			Point2D pivot = new Point2D(0, 0);
			if (mMajor == 11 && mMinor >= 2 && mMinor <= 6) {
				for (int i = 0; i < mNoc; i++) {
					pivot = pivot.add(maCorners[i]);
				}
				pivot = pivot.multiply(1.0 / mNoc);
			}
			if (pivot.distance(maCorners[k]) < 1e-9 || pivot.distance(p) < 1e-9) {
				return;
			}
			Point2D[] nw = new Point2D[maCorners.length];
			for (int i = 0; i < nw.length; i++) {
				nw[i] = MyUtil.ET_Translate(pivot, maCorners[k], maCorners[i], pivot, p);
			}
			SetCornersKeepPoints(nw);
			} break;
		case 13: {
			// Taken in world coordinates: the similarity S about the origin turns every record
			// matrix M into S M S^-1, so the shown corner M c moves to S M c. Frame-local
			// coordinates only agree with that for a frame shown at the origin.
			Point2D w = GetCornerSelected(mip);
			double[] sim = SimilarityAbout(new Point2D(0, 0), w, p);
			if (sim == null) {	// the corner at the fixed point
				return;
			}
			MoveSubstCorners(sim[0], sim[1]);
			} break;
		default:
			break;
		}
	}

	/** Applies the similarity (angle, scale) about the frame-local origin to a Subst/MultiGrid. */
	private void MoveSubstCorners(double angle, double scale) {
		Point2D origin = new Point2D(0, 0);
		MyMatrix sim = MyMatrix.Rotate(scale, angle, origin);
		Point2D[] nw = new Point2D[maCorners.length];
		for (int i = 0; i < nw.length; i++) {
			nw[i] = sim.postMul(maCorners[i]);
		}
		if (mSubst instanceof MultiGrid) {
			MultiGrid mg = (MultiGrid) mSubst;
			// keep the user's control points, mapped with the same similarity
			List<List<MyPointX>> keep = new ArrayList<List<MyPointX>>();
			for (int s = 0; s < maSides.length; s++) {
				keep.add(IsBase(s) ? MapList(maaPoints[s], sim::postMul, false) : null);
			}
			Point2D old = maCorners[1], nwp = nw[1];
			Point2D[] dirs = mg.ExecMoveCorners(origin, old, nwp);	// rebuilds the prototiles (Construct2)
			mg.Construct();
			CopyTessellation(mg);
			for (int s = 0; s < maSides.length && s < keep.size(); s++) {
				if (keep.get(s) != null && maaPoints[s] != null) {
					maaPoints[s].clear();
					maaPoints[s].addAll(keep.get(s));
				}
			}
			int n = mg.GetNoDirections();
			mParameters = String.format("%d %s %s%s", n, MyUtil.Double2String(mg.mCenterFactorX),
					MyUtil.Double2String(mg.mCenterFactorY), MultiGrid.GetDirectionParameter(n, dirs, mg.GetGammas()));
		} else {
			SetCornersKeepPoints(nw);
			mTessellation.SyncCorners(maCorners);
			mTessellation.SyncKids(angle, scale);
			mTessellation.Prepare();
		}
		MakeAllPointsLists();
	}


	/** Replaces the corners; the interior control points follow the similarity of their side. */
	private void SetCornersKeepPoints(Point2D[] nw) {
		Point2D[] old = maCorners;
		if (maaPoints != null) {
			for (int s = 0; s < maSides.length; s++) {
				if (!IsBase(s)) {
					continue;
				}
				TsSide ts = maSides[s];
				List<MyPointX> l = maaPoints[s];
				List<MyPointX> r = MapList(l, p -> MyUtil.ET_Translate(old[ts.mIxC1], old[ts.mIxC2], p, nw[ts.mIxC1], nw[ts.mIxC2]), false);
				r.set(0, new MyPointX(MyPointX.TYPE_CORNER, nw[ts.mIxC1]));
				r.set(r.size() - 1, new MyPointX(MyPointX.TYPE_CORNER, nw[ts.mIxC2]));
				l.clear();
				l.addAll(r);
			}
		}
		for (int i = 0; i < nw.length; i++) {
			maCorners[i] = nw[i];
		}
	}

	private static boolean IsSimplePolygon(Point2D[] c) {
		int n = c.length;
		for (int i = 0; i < n; i++) {
			if (c[i].distance(c[(i + 1) % n]) < 1e-6) {
				return false;
			}
			for (int j = i + 2; j < n; j++) {
				if (i == 0 && j == n - 1) {
					continue;
				}
				if (SegmentsCross(c[i], c[(i + 1) % n], c[j], c[(j + 1) % n])) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Whether segments ab and cd cross at a point inside both: each has its end points strictly on
	 * opposite sides of the other (the sign of MyUtil.PointDistance). Segments that only touch do
	 * not count (MyUtil.LineLine counts them), so only a tile that really crosses itself is refused.
	 */
	private static boolean SegmentsCross(Point2D a, Point2D b, Point2D c, Point2D d) {
		double d1 = MyUtil.PointDistance(c, d, a), d2 = MyUtil.PointDistance(c, d, b);
		double d3 = MyUtil.PointDistance(a, b, c), d4 = MyUtil.PointDistance(a, b, d);
		return ((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0));
	}

	// ------------------------------------------------------------------------------------------
	// Layout helpers
	// ------------------------------------------------------------------------------------------

	/**
	 * Smallest translation period of the created image, in steps of the storage vectors
	 * ProcessPoints keeps: delta_h/delta_v, or mStorageDelta_h2/v2 where the repeat sets them
	 * (6, 22/122, 24, 25, 31, 37/39, 38, 40), which already span whole periods.
	 */
	public MyIntPair GetGrid(boolean singleOutput) {
		MyIntPair g = singleOutput ? mGridSingle : mGridMulti;
		// 37/39 multi: only the four-colour pattern (mNom 4) needs two v-steps
		if (!singleOutput && (mRepeat == 37 || mRepeat == 39) && mNom != 4) {
			return new MyIntPair(1, 1);
		}
		return new MyIntPair(g.i, g.j);
	}

	public Point2D GetCornerMid(int i, int j) {
		return maCorners[i].add(maCorners[j]).multiply(0.5);
	}

	/** Number of differently oriented tile copies (TesselImage.mTesselMatrices used). */
	public int GetCreatePatterns() {
		return mCreatePatterns;
	}

	// ------------------------------------------------------------------------------------------
	// Files
	// ------------------------------------------------------------------------------------------

	/**
	 * Writes the type, parameters, mNom, corners and control points. Tissellator writes the
	 * background, colour schemes and zoom after these lines. Doubles are written in full, not with
	 * MyUtil.Double2String's six decimals, so Load and Undo give back the same points.
	 */
	public void SaveData(PrintStream dos) {
		dos.print(String.format("tessellation %d %d\n", mMajor, mMinor));
		if (mParameters != null) {
			dos.print("parameters " + mParameters + "\n");
		}
		dos.print(String.format("nom %d\n", mNom));
		if (maCorners != null) {
			dos.print(String.format("corners %d\n", maCorners.length));
			for (Point2D c : maCorners) {
				dos.print(c.getX() + " " + c.getY() + "\n");
			}
		}
		if (maaPoints != null) {
			int nl = 0;
			for (int s = 0; s < maaPoints.length; s++) {
				if (maaPoints[s] != null) {
					nl++;
				}
			}
			dos.print(String.format("points %d\n", nl));
			for (int s = 0; s < maaPoints.length; s++) {
				List<MyPointX> l = maaPoints[s];
				if (l == null) {
					continue;
				}
				dos.print(String.format("side %d %d\n", s, l.size()));
				for (MyPointX x : l) {
					dos.print(x.t + " " + x.p.getX() + " " + x.p.getY() + "\n");
				}
			}
		}
	}

	/**
	 * Reads everything after the header line: the lines of SaveData and those Tissellator adds
	 * (multibackground, background, colorscheme, colorcyclescheme, zoom); #S# and unknown lines are
	 * skipped. Returns 0 when a valid type was read.
	 */
	public int LoadData(BufferedReader r) throws Exception {
		int major = -1, minor = -1;
		int nom = -1;
		Point2D[] corners = null;
		List<Integer> sides = new ArrayList<Integer>();
		List<List<MyPointX>> lists = new ArrayList<List<MyPointX>>();
		String ccs = null;
		String line;
		while ((line = r.readLine()) != null) {
			if (line.startsWith("#S#")) {
				continue;
			}
			String[] as = line.trim().split("\\s+");
			String key = as[0];
			String rest = line.trim().substring(key.length()).trim();
			switch (key) {
			case "tessellation":
				major = Integer.parseInt(as[1]);
				minor = Integer.parseInt(as[2]);
				break;
			case "parameters":
				mParameters = rest;
				break;
			case "nom":
				nom = Integer.parseInt(as[1]);
				break;
			case "corners": {
				int n = Integer.parseInt(as[1]);
				corners = new Point2D[n];
				for (int i = 0; i < n; i++) {
					corners[i] = ReadPoint(r.readLine().trim().split("\\s+"), 0);
				}
				} break;
			case "points": {
				int nl = Integer.parseInt(as[1]);
				for (int k = 0; k < nl; k++) {
					String[] hs = r.readLine().trim().split("\\s+");
					sides.add(Integer.parseInt(hs[1]));
					int cnt = Integer.parseInt(hs[2]);
					List<MyPointX> l = new ArrayList<MyPointX>();
					for (int i = 0; i < cnt; i++) {
						String[] ps = r.readLine().trim().split("\\s+");
						l.add(new MyPointX(Integer.parseInt(ps[0]), ReadPoint(ps, 1)));
					}
					lists.add(l);
				}
				} break;
			case "multibackground": {
				int n = Integer.parseInt(as[1]);
				mMultiBkgr = new ArrayList<String>();
				for (int i = 0; i < n; i++) {
					String s = r.readLine();
					mMultiBkgr.add(s == null ? "" : s);
				}
				} break;
			case "background":
				int ib = line.indexOf("background") + "background".length() + 1;
				mBackground = ib <= line.length() ? line.substring(ib) : "";
				break;
			case "colorscheme":
				mColorScheme = ColorScheme.Construct(rest);
				break;
			case "colorcyclescheme":
				ccs = rest;
				break;
			case "zoom":
				mCurZoom = Double.parseDouble(as[1]);
				mCurOffset = new Point2D(Double.parseDouble(as[2]), Double.parseDouble(as[3]));
				break;
			default:
				Common.println("LoadData: skipped line: " + line);
				break;
			}
		}
		if (major < 0) {
			return -1;
		}
		mMajor = major;
		mMinor = minor;
		Build();
		if (!mValid) {	// the caller reports GetValidText
			return 0;
		}
		if (nom > 0) {
			mNom = nom;
		}
		if (corners != null && maCorners != null && corners.length == maCorners.length) {
			for (int i = 0; i < corners.length; i++) {
				maCorners[i] = corners[i];
			}
			AfterCornersLoaded();
		}
		for (int k = 0; k < sides.size(); k++) {
			int s = sides.get(k);
			if (maaPoints != null && s >= 0 && s < maaPoints.length && maaPoints[s] != null) {
				// in place, so lists shared with a family object stay shared
				maaPoints[s].clear();
				maaPoints[s].addAll(lists.get(k));
			}
		}
		if (ccs != null && mTessellation != null) {
			mTessellation.mColorCycleScheme = ColorCycleScheme.Construct(ccs);
		}
		MakeAllPointsLists();
		return 0;
	}

	private static Point2D ReadPoint(String[] as, int i) {
		return new Point2D(Double.parseDouble(as[i]), Double.parseDouble(as[i + 1]));
	}
}
