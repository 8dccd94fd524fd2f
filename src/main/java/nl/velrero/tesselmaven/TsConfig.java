package nl.velrero.tesselmaven;

import java.io.BufferedReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Point2D;

import nl.velrero.fractal.Fractal;
import nl.velrero.gen.MyMatrix;
import nl.velrero.subst.Subst;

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
	private boolean[] maInternal = null;		// derived side is a symmetry of the tile itself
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
			if (mValid) FinishInit();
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
		case 1: s1 = "Triangle"; s0 = IhName(minor); s2 = "isohedral"; break;
		case 2: s1 = "Quadrilateral"; s0 = IhName(minor); s2 = "isohedral"; break;
		case 3: s1 = "Pentagon"; s0 = IhName(minor); s2 = "isohedral"; break;
		case 4: s1 = "Hexagon"; s0 = IhName(minor); s2 = "isohedral"; break;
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
			case 9: s0 = "Hexagon"; s2 = "4 corners"; break;
			case 10: s0 = "HexagonV"; break;
			case 11: s0 = "HexagonV"; s2 = "4 corners"; break;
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
			case 3001: s0 = "MultiGridOne"; s1 = "Multigrid"; break;
			case 3002: s0 = "MultiGridAll"; s1 = "Multigrid"; break;
			case 3003: s0 = "MultiGridTwo"; s1 = "Multigrid"; break;
			case 3004: s0 = "MultiGridTwo"; s1 = "Multigrid"; s2 = "symmetric"; break;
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
			if (minor == 409) return "Symmetric2";
			boolean escher = minor == 402 || minor == 404 || minor == 407 || minor == 408;
			return (escher ? "Escher" : "Basic") + lo;
		}
		if (minor >= 411 && minor <= 443) {
			int cls = new int[] { 0, 2, 4, 7, 8 }[Math.min(4, hi - 40)];
			switch (lo) {
			case 1: return "DuoV" + cls;
			case 2: return "DuoW" + cls;
			case 3: return "Duo" + cls;
			case 9: return "Symmetric" + cls;
			}
		}
		if (minor >= 451 && minor <= 459) return "FSquare" + lo;
		if (minor >= 481 && minor <= 489) return "FSquareFc" + lo;
		if (minor >= 461 && minor <= 469) return "FHexagon" + lo;
		if (minor >= 471 && minor <= 479) return "FHexagonFc" + lo;
		if (minor >= 501 && minor <= 509) return "HexLimit" + lo;
		if (minor >= 511 && minor <= 519) return "HexLimitFc" + lo;
		if (minor >= 521 && minor <= 529) return "Vshaped" + lo;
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
		for (int i = 0; i < p.length; i++) p[i] = new Point2D(sc * xy[2 * i], sc * xy[2 * i + 1]);
		return p;
	}

	private void InitTriangle() {
		Point2D[] c39 = Pts(50, 50 / Math.sqrt(3), 0, 0, 100, 0);	// 30-30-120, apex c0
		Point2D[] c79 = Pts(0, 0, 100, 0, 0, 100);					// right isosceles, right angle c0
		int[][] rot = { { F, 0 }, { S, 1 }, { R, 0 } };
		switch (mMinor) {
		case 39:
		case 90:
			SetPolygonType(25, 6, 6, 6, 2, 6, 2);
			InitPolygon(c39, rot);
			break;
		case 79:
		case 179:
			SetPolygonType(mMinor == 79 ? 22 : 122, 4, 8, 4, 2, 4, 2);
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
			SetPolygonType(24, 6, 6, 6, 2, 6, 2);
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
			SetPolygonType(15, 2, 4, 2, 2, 2, 2);
			InitPolygon(Pts(0, 0, 100, 0, 130, 80, 30, 80), new int[][] { { F, 0 }, { S, 1 }, { T, 0 }, { S, 3 } });
			mCornerRule = CORNER_PARALLELOGRAM;
			break;
		case 66:
			SetPolygonType(16, 2, 4, 2, 2, 2, 2);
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
			SetPolygonType(6, 4, 4, 4, 4, 4, 4);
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
			SetPolygonType(52, 2, 4, 2, 2, 2, 2);
			InitPolygon(house, new int[][] { { S, 0 }, { F, 1 }, { S, 2 }, { S, 3 }, { T, 1 } });
			break;
		case 25:
			SetPolygonType(53, 4, 8, 2, 4, 2, 4);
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
			SetPolygonType(31, 1, 3, 1, 1, 3, 3);
			InitPolygon(hex, new int[][] { { F, 0 }, { F, 1 }, { F, 2 }, { T, 0 }, { T, 1 }, { T, 2 } });
			mCornerRule = CORNER_CENTRAL;
			break;
		case 12:
			// mirror in the line c1c4: side 1 mirrors side 0
			SetPolygonType(40, 1, 3, 1, 1, 2, 3);
			InitPolygon(hex, new int[][] { { F, 0 }, { MI, 0, INTERNAL }, { F, 2 }, { T, 0 }, { T, 1 }, { T, 2 } });
			break;
		case 2:
			SetPolygonType(41, 2, 4, 2, 2, 2, 2);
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
			SetPolygonType(37, 3, 3, 3, 1, 3, 4);
			InitPolygon(hex, new int[][] { { F, 0 }, { F, 1 }, { R, 1 }, { F, 3 }, { R, 3 }, { R, 0 } });
			break;
		case 16:
			// sides 0 and 3 are symmetric in their perpendicular bisectors
			SetPolygonType(39, 3, 3, 3, 1, 3, 4);
			InitPolygon(hex, new int[][] { { M, 0 }, { F, 1 }, { R, 1 }, { M, 3 }, { R, 3 }, { R, 0 } });
			break;
		case 10:
		case 11:
			// C3-symmetric tile: it tiles by translation (repeat 38) and by the turns about c0, c2,
			// c4 (39, the hyperbolic template). One base side.
			SetPolygonType(38, 3, 3, 1, 1, 2, 3);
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

	private void InitSpiral() {
		SetInvalid("Spiral tessellations are not available yet");
	}

	private void InitCircle() {
		SetInvalid("Circle tessellations are not available yet");
	}

	private void InitSubst() {
		SetInvalid("Non-periodic tessellations are not available yet");
	}

	private void InitFractal() {
		SetInvalid("Fractal tessellations are not available yet");
	}

	/** Called by LoadData after the saved corners replaced the constructed ones. */
	private void AfterCornersLoaded() {
		if (mTessellation != null) {
			mTessellation.SyncCorners(maCorners);
		}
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
		maInternal = new boolean[n];
		boolean[] swapped = new boolean[n];
		boolean[] done = new boolean[n];
		for (int i = 0; i < n; i++) PolygonSwap(sides, i, swapped, done, 0);
		for (int i = 0; i < n; i++) {
			int type = sides[i][0];
			int other = IsDerived(type) ? sides[i][1] : i;
			int c1 = swapped[i] ? (i + 1) % n : i;
			int c2 = swapped[i] ? i : (i + 1) % n;
			maSides[i] = new TsSide(i, c1, c2, type, other);
			maSideStart[i] = i;
			maInternal[i] = sides[i].length > 2 && sides[i][2] == INTERNAL;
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
		if (done[i]) return swapped[i];
		int type = sides[i][0];
		boolean sw = false;
		if (IsDerived(type) && depth <= sides.length) {
			boolean internal = sides[i].length > 2 && sides[i][2] == INTERNAL;
			boolean opposite = type == G || type == MI;
			boolean methodToC2 = type == R || type == G;	// the ET_ map sends the other C1 to C2
			boolean needC2 = internal ? opposite : !opposite;
			if (PolygonSwap(sides, sides[i][1], swapped, done, depth + 1)) needC2 = !needC2;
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
			for (int i = 0; i < sidesPerFrame[f]; i++) maFrames[f].maSides[i] = maSides[k++];
		}
	}

	/** Straight default control lists for every base side. */
	@SuppressWarnings("unchecked")
	private void InitBasePoints() {
		maaPoints = new List[maSides.length];
		for (int s = 0; s < maSides.length; s++) {
			TsSide ts = maSides[s];
			if (IsDerived(ts.mType)) continue;
			List<MyPointX> l = new ArrayList<MyPointX>();
			Point2D p1 = maCorners[ts.mIxC1], p2 = maCorners[ts.mIxC2];
			l.add(new MyPointX(MyPointX.TYPE_CORNER, p1));
			if (ts.mType == S) l.add(new MyPointX(MyPointX.TYPE_MIDSYM, p1.midpoint(p2)));
			if (ts.mType == M) l.add(new MyPointX(MyPointX.TYPE_MIDMIR, p1.midpoint(p2)));
			l.add(new MyPointX(MyPointX.TYPE_CORNER, p2));
			maaPoints[s] = l;
		}
	}

	/** Common completion after the family init. */
	@SuppressWarnings("unchecked")
	private void FinishInit() {
		if (maCorners == null || maSides == null) {
			SetInvalid("Tessellation without corners or sides");
			return;
		}
		if (maRefCorners == null) maRefCorners = MyUtil.PointCopy(maCorners);
		if (maFrames == null) InitFrames(maSides.length);
		if (maSideStart == null) {
			maSideStart = new int[maSides.length];
			for (int s = 0; s < maSides.length; s++) maSideStart[s] = maSides[s].mIxC1;
		}
		if (maInternal == null) maInternal = new boolean[maSides.length];
		if (maaPoints == null) InitBasePoints();
		if (mNos == 0) mNos = maSides.length;
		if (mNof == 0) mNof = Math.min(maSides.length, maCorners.length);
		if (mNoc == 0) mNoc = maCorners.length;
		if (mNom < 1) mNom = 1;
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
		for (MyPointX x : l) r.add(new MyPointX(x.t, f.apply(x.p)));
		if (reverse) java.util.Collections.reverse(r);
		return r;
	}

	/**
	 * Control points of side s running from maCorners[mIxC1] to maCorners[mIxC2]; for a derived
	 * side the image of those of its other side. Frame-local coordinates.
	 */
	private List<MyPointX> GetControlList(int s) {
		return GetControlList(s, 0);
	}

	private List<MyPointX> GetControlList(int s, int depth) {
		if (IsBase(s)) return maaPoints[s];
		TsSide ts = maSides[s];
		if (!IsDerived(ts.mType) || depth > maSides.length || ts.mOtherSide == s) return Straight(s);
		List<MyPointX> lo = GetControlList(ts.mOtherSide, depth + 1);
		return MapList(lo, p -> MapToSide(s, p), MapReverses(s));
	}

	private List<MyPointX> Straight(int s) {
		List<MyPointX> l = new ArrayList<MyPointX>();
		l.add(new MyPointX(MyPointX.TYPE_CORNER, maCorners[maSides[s].mIxC1]));
		l.add(new MyPointX(MyPointX.TYPE_CORNER, maCorners[maSides[s].mIxC2]));
		return l;
	}

	/** Rendered outline of side s from maCorners[mIxC1] to maCorners[mIxC2]. */
	private List<MyPointX> GetCurveList(int s, int depth) {
		if (IsBase(s)) return Expand(maaPoints[s]);
		TsSide ts = maSides[s];
		if (!IsDerived(ts.mType) || depth > maSides.length || ts.mOtherSide == s) return Straight(s);
		List<MyPointX> lo = GetCurveList(ts.mOtherSide, depth + 1);
		return MapList(lo, p -> MapToSide(s, p), MapReverses(s));
	}

	/** Rendered outline of side s in boundary order. */
	private List<MyPointX> GetBoundaryList(int s) {
		List<MyPointX> l = GetCurveList(s, 0);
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
			int n = GetControlList(s).size();
			if (MapReverses(s)) j = n - 1 - j;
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
		if (k <= 0 || k >= n - 1) return false;
		int t = l.get(k).t;
		if (t == MyPointX.TYPE_CUBIC) return true;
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
		if (n == 0) return r;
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
		for (int i = 0; i < f; i++) s += maFrames[i].maSides.length;
		return s + k;
	}

	private int FrameOfSide(int s) {
		int fcum = 0;
		for (int f = 0; f < mNoFrames; f++) {
			fcum += maFrames[f].maSides.length;
			if (s < fcum) return f;
		}
		return -1;
	}

	/** Rebuilds maFrames[f].mPointsPerSide of all frames from corners and control points. */
	@SuppressWarnings("unchecked")
	public void MakeAllPointsLists() {
		if (maFrames == null || maSides == null) return;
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
		if (maSides == null || side < 0 || side >= maSides.length || j < 0) return null;
		List<MyPointX> l = GetControlList(side);
		if (j >= l.size()) return null;
		return l.get(j);
	}

	/** The control points (corners included) of the sides of one frame. */
	public List<MyPointX> GetAllCrosses(int frame) {
		List<MyPointX> l = new ArrayList<MyPointX>();
		if (maFrames == null || frame < 0 || frame >= mNoFrames) return l;
		for (int k = 0; k < maFrames[frame].maSides.length; k++) {
			l.addAll(GetControlList(FlatIndex(frame, k)));
		}
		return l;
	}

	// ------------------------------------------------------------------------------------------
	// World / frame-local coordinates (majors 13, 14)
	// ------------------------------------------------------------------------------------------

	private MyMatrix FrameMatrix(int f) {
		if ((mMajor == 13 || mMajor == 14) && mTessellation != null && f >= 0) {
			return mTessellation.GetFrameMatrix(f);
		}
		return null;
	}

	private Point2D ToLocal(int side, Point2D p) {
		MyMatrix mm = FrameMatrix(FrameOfSide(side));
		return mm == null ? p : mm.Invert().postMul(p);
	}

	// ------------------------------------------------------------------------------------------
	// Editing
	// ------------------------------------------------------------------------------------------

	/** True when points can be added to or edited on side s (through its base side). */
	private boolean IsEditable(int s) {
		int[] b = ResolveIndex(s, 0);
		if (!IsBase(b[0])) return false;
		int type = maSides[b[0]].mType;
		return type != TsSide.TYPE_BASE_FIXED;
	}

	/**
	 * The side and index at which a new point at p would be inserted: the nearest outline segment
	 * within a small distance. Null when p is not near an editable side.
	 */
	public MyIntPair CheckInsertPoint(Point2D p) {
		if (maSides == null) return null;
		MyIntPair best = null;
		double dbest = INSERT_DISTANCE;
		for (int s = 0; s < Math.min(mNos, maSides.length); s++) {
			if (!IsEditable(s)) continue;
			Point2D pl = ToLocal(s, p);
			List<MyPointX> cl = GetControlList(s);
			for (int k = 0; k < cl.size() - 1; k++) {
				List<MyPointX> seg = SegmentCurve(cl, k);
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

	/** Outline points of control segment k (from point k to k+1). */
	private static List<MyPointX> SegmentCurve(List<MyPointX> cl, int k) {
		List<MyPointX> all = Expand(cl);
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
		if (len2 == 0) return p.distance(a);
		double t = p.subtract(a).dotProduct(ab) / len2;
		if (t <= 0) return p.distance(a);
		if (t >= 1) return p.distance(b);
		// |MyUtil.PointDistance| is the perpendicular distance divided by |ab|
		return Math.abs(MyUtil.PointDistance(a, b, p)) * Math.sqrt(len2);
	}

	/** Inserts a point of type (2 straight, 3 curved) at p before control point at.j of side at.i. */
	public void ExecInsertPoint(MyIntPair at, Point2D p, int type) {
		if (at == null || maSides == null || at.i < 0 || at.i >= maSides.length) return;
		int n = GetControlList(at.i).size();
		int s = at.i, j = at.j;
		// resolve the insert position: a reversed map turns "between j-1 and j" into "between n-1-j and n-j"
		Point2D pl = ToLocal(s, p);
		int depth = 0;
		while (!IsBase(s) && IsDerived(maSides[s].mType) && depth++ <= maSides.length) {
			n = GetControlList(s).size();
			if (MapReverses(s)) j = n - j;
			pl = MapFromSide(s, pl);
			s = maSides[s].mOtherSide;
		}
		if (!IsBase(s) || maSides[s].mType == TsSide.TYPE_BASE_FIXED) return;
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
			RebuildSymmetric(s, -1);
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
		if (maSides[s].mType == S) return c1.add(c2).subtract(p);	// half turn about the midpoint
		return MyUtil.GlideInverse(c1, c2, p);							// mirror in the bisector
	}

	/**
	 * Rebuilds the second half of symmetric side s from the first half (and the middle point).
	 * The list is [C1, h1..hk, MID, sym(hk)..sym(h1), C2]. fromSecond >= 0: take the first half
	 * from the second half instead (index of an edited point in the second half).
	 */
	private void RebuildSymmetric(int s, int unused) {
		List<MyPointX> l = maaPoints[s];
		Point2D c1 = maCorners[maSides[s].mIxC1], c2 = maCorners[maSides[s].mIxC2];
		int n = l.size();
		// locate the middle point (type 4/5); the first half precedes it
		int mid = -1;
		for (int i = 1; i < n - 1; i++) {
			int t = l.get(i).t;
			if (t == MyPointX.TYPE_MIDSYM || t == MyPointX.TYPE_MIDMIR) {
				// the first middle point from the centre of the list
				if (mid < 0 || Math.abs(i - (n - 1) / 2.0) < Math.abs(mid - (n - 1) / 2.0)) mid = i;
			}
		}
		List<MyPointX> r = new ArrayList<MyPointX>();
		r.add(new MyPointX(MyPointX.TYPE_CORNER, c1));
		List<MyPointX> half = new ArrayList<MyPointX>();
		int hend = mid < 0 ? (n - 1) / 2 : mid;
		for (int i = 1; i < hend; i++) half.add(l.get(i));
		r.addAll(half);
		Point2D mp = c1.midpoint(c2);
		if (maSides[s].mType == S) {
			r.add(new MyPointX(MyPointX.TYPE_MIDSYM, mp));
		} else {
			Point2D q = mid < 0 ? mp : l.get(mid).p;
			// keep the mirrored mid point on the bisector
			Point2D dir = c2.subtract(c1);
			Point2D nrm = new Point2D(dir.getY(), -dir.getX());
			if (nrm.magnitude() > 0) q = MyUtil.PointProject(mp, mp.add(nrm), q);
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
		if (mip == null || maSides == null || mip.i < 0 || mip.i >= maSides.length) return null;
		int[] b = ResolveIndex(mip.i, mip.j);
		if (!IsBase(b[0])) return null;
		List<MyPointX> l = maaPoints[b[0]];
		if (b[1] <= 0 || b[1] >= l.size() - 1) return null;	// corners are not edited here
		return b;
	}

	/** Moves control point mip to p (world coordinates). Corners and fixed mid points stay. */
	public void UpdatePoint(MyIntPair mip, Point2D p) {
		int[] b = ResolveEditable(mip);
		if (b == null) return;
		int s = b[0], j = b[1];
		List<MyPointX> l = maaPoints[s];
		MyPointX x = l.get(j);
		if (x.t == MyPointX.TYPE_CORNER || x.t == MyPointX.TYPE_MIDSYM) return;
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
			RebuildSymmetric(s, -1);
		} else {
			l.set(j, new MyPointX(x.t, pl));
		}
	}

	/** Switches an interior point between straight (2) and curved (3). */
	public void ToggleTypeOfPoint(MyIntPair mip) {
		int[] b = ResolveEditable(mip);
		if (b == null) return;
		List<MyPointX> l = maaPoints[b[0]];
		MyPointX x = l.get(b[1]);
		int t;
		if (x.t == MyPointX.TYPE_LINEAR) t = MyPointX.TYPE_CUBIC;
		else if (x.t == MyPointX.TYPE_CUBIC) t = MyPointX.TYPE_LINEAR;
		else return;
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
		if (b == null) return;
		List<MyPointX> l = maaPoints[b[0]];
		int j = b[1];
		int t = l.get(j).t;
		if (t != MyPointX.TYPE_LINEAR && t != MyPointX.TYPE_CUBIC) return;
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
		if (b == null) return;
		List<MyPointX> l = maaPoints[b[0]];
		int j = b[1];
		Point2D p = l.get(j).p;
		double d = Math.min(p.distance(l.get(j - 1).p), p.distance(l.get(j + 1).p));
		if (d <= Math.max(radius, 1e-9)) RemovePoint(mip);
	}

	/** Position of the selected corner in world coordinates. */
	public Point2D GetCornerSelected(MyIntPair mip) {
		if (mip == null || maCorners == null) return null;
		if ((mMajor == 13 || mMajor == 14) && mTessellation != null && mTessellation.maPrototiles != null) {
			int c = mip.i;
			for (int f = 0; f < mNoFrames && f < mTessellation.maPrototiles.length; f++) {
				int nc = mTessellation.maPrototiles[f].mNofCorners;
				if (c < nc) {
					Point2D pc = mTessellation.maPrototiles[f].maCorners[c];
					MyMatrix mm = mTessellation.GetFrameMatrix(f);
					return mm == null ? pc : mm.postMul(pc);
				}
				c -= nc;
			}
		}
		if (mip.i < 0 || mip.i >= maCorners.length) return null;
		return maCorners[mip.i];
	}

	/**
	 * Moves corner mip.i to p, keeping the shape the layout needs: free for the types that tile
	 * with any polygon, a parallelogram or a centrally symmetric polygon where only that is
	 * needed, otherwise the whole tile turns and scales (a similarity) so that the corner lands on
	 * p. The control points follow their sides.
	 */
	public void UpdateCorner(MyIntPair mip, Point2D p) {
		if (mip == null || maCorners == null || mip.i < 0 || mip.i >= mNoc) return;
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
			if (old[pivot].distance(old[k]) < 1e-9) pivot = (k + 1) % n;
			for (int i = 0; i < n; i++) nw[i] = MyUtil.ET_Translate(old[pivot], old[k], old[i], old[pivot], p);
			nw[k] = p;
			} break;
		}
		if (!IsSimplePolygon(nw)) {
			Common.println("UpdateCorner: refused, the tile would cross itself");
			return;
		}
		SetCornersKeepPoints(nw);
	}

	/** Corner move for majors 11-14: the whole tile turns and scales about corner 0. */
	private void UpdateCornerFamily(MyIntPair mip, Point2D p) {
		int k = mip.i;
		int pivot = k == 0 ? 1 : 0;
		Point2D pl = p;
		Point2D[] old = MyUtil.PointCopy(maCorners);
		Point2D[] nw = new Point2D[old.length];
		for (int i = 0; i < old.length; i++) nw[i] = MyUtil.ET_Translate(old[pivot], old[k], old[i], old[pivot], pl);
		SetCornersKeepPoints(nw);
		if (mTessellation != null) mTessellation.SyncCorners(maCorners);
	}

	/** Replaces the corners; the interior control points follow the similarity of their side. */
	private void SetCornersKeepPoints(Point2D[] nw) {
		Point2D[] old = maCorners;
		if (maaPoints != null) {
			for (int s = 0; s < maSides.length; s++) {
				if (!IsBase(s)) continue;
				TsSide ts = maSides[s];
				List<MyPointX> l = maaPoints[s];
				List<MyPointX> r = new ArrayList<MyPointX>();
				for (MyPointX x : l) {
					r.add(new MyPointX(x.t, MyUtil.ET_Translate(old[ts.mIxC1], old[ts.mIxC2], x.p, nw[ts.mIxC1], nw[ts.mIxC2])));
				}
				r.set(0, new MyPointX(MyPointX.TYPE_CORNER, nw[ts.mIxC1]));
				r.set(r.size() - 1, new MyPointX(MyPointX.TYPE_CORNER, nw[ts.mIxC2]));
				l.clear();
				l.addAll(r);
			}
		}
		for (int i = 0; i < nw.length; i++) maCorners[i] = nw[i];
	}

	private static boolean IsSimplePolygon(Point2D[] c) {
		int n = c.length;
		for (int i = 0; i < n; i++) {
			if (c[i].distance(c[(i + 1) % n]) < 1e-6) return false;
			for (int j = i + 2; j < n; j++) {
				if (i == 0 && j == n - 1) continue;
				if (SegmentsCross(c[i], c[(i + 1) % n], c[j], c[(j + 1) % n])) return false;
			}
		}
		return true;
	}

	private static boolean SegmentsCross(Point2D a, Point2D b, Point2D c, Point2D d) {
		double d1 = Cross(c, d, a), d2 = Cross(c, d, b), d3 = Cross(a, b, c), d4 = Cross(a, b, d);
		return ((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0));
	}

	private static double Cross(Point2D a, Point2D b, Point2D p) {
		return (b.getX() - a.getX()) * (p.getY() - a.getY()) - (b.getY() - a.getY()) * (p.getX() - a.getX());
	}

	// ------------------------------------------------------------------------------------------
	// Layout helpers
	// ------------------------------------------------------------------------------------------

	/** Translation period of the rendered image in steps of the layout vectors (delta_h, delta_v). */
	public MyIntPair GetGrid(boolean singleOutput) {
		MyIntPair g = singleOutput ? mGridSingle : mGridMulti;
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

	private static String D2S(double d) {
		return Double.toString(d);
	}

	/**
	 * Writes the type, parameters, mNom, corners and control points. Tissellator writes the
	 * background, colour schemes and zoom after these lines.
	 */
	public void SaveData(PrintStream dos) {
		dos.print(String.format("tessellation %d %d\n", mMajor, mMinor));
		if (mParameters != null) dos.print("parameters " + mParameters + "\n");
		dos.print(String.format("nom %d\n", mNom));
		if (maCorners != null) {
			dos.print(String.format("corners %d\n", maCorners.length));
			for (Point2D c : maCorners) dos.print(D2S(c.getX()) + " " + D2S(c.getY()) + "\n");
		}
		if (maaPoints != null) {
			int nl = 0;
			for (int s = 0; s < maaPoints.length; s++) if (maaPoints[s] != null) nl++;
			dos.print(String.format("points %d\n", nl));
			for (int s = 0; s < maaPoints.length; s++) {
				List<MyPointX> l = maaPoints[s];
				if (l == null) continue;
				dos.print(String.format("side %d %d\n", s, l.size()));
				for (MyPointX x : l) dos.print(x.t + " " + D2S(x.p.getX()) + " " + D2S(x.p.getY()) + "\n");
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
		boolean built = false;
		int nom = -1;
		Point2D[] corners = null;
		List<Integer> sides = new ArrayList<Integer>();
		List<List<MyPointX>> lists = new ArrayList<List<MyPointX>>();
		String ccs = null;
		String line;
		while ((line = r.readLine()) != null) {
			if (line.startsWith("#S#")) continue;
			String[] as = line.trim().split("\\s+");
			String key = as[0];
			switch (key) {
			case "tessellation":
				major = Integer.parseInt(as[1]);
				minor = Integer.parseInt(as[2]);
				break;
			case "parameters":
				mParameters = line.substring(line.indexOf("parameters") + "parameters".length()).trim();
				break;
			case "nom":
				nom = Integer.parseInt(as[1]);
				break;
			case "corners": {
				int n = Integer.parseInt(as[1]);
				corners = new Point2D[n];
				for (int i = 0; i < n; i++) corners[i] = ReadPoint(r.readLine().trim().split("\\s+"), 0);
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
				mColorScheme = ColorScheme.Construct(line.substring(line.indexOf("colorscheme") + "colorscheme".length()).trim());
				break;
			case "colorcyclescheme":
				ccs = line.substring(line.indexOf("colorcyclescheme") + "colorcyclescheme".length()).trim();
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
		if (major < 0) return -1;
		mMajor = major;
		mMinor = minor;
		Build();
		built = true;
		if (!mValid) return 0;	// the caller reports GetValidText
		if (nom > 0) mNom = nom;
		if (corners != null && maCorners != null && corners.length == maCorners.length) {
			for (int i = 0; i < corners.length; i++) maCorners[i] = corners[i];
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
		if (built) MakeAllPointsLists();
		return 0;
	}

	private static Point2D ReadPoint(String[] as, int i) {
		return new Point2D(Double.parseDouble(as[i]), Double.parseDouble(as[i + 1]));
	}
}
