package nl.velrero.tesselmaven;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javafx.geometry.Point2D;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import nl.velrero.fractal.Fractal;
import nl.velrero.fractal.FractalRecord;
import nl.velrero.gen.MyMatrix;
import nl.velrero.subst.MultiGrid;
import nl.velrero.subst.SubstRecord;

/**
 * Non-periodic (13) and fractal (14) tessellations, from the parameter line of the New dialog to
 * the records DrawSubst, DrawMultiGrid and DrawFractal read. Points are edited in world
 * coordinates, as the mouse gives them, and land frame-local through the frame matrices.
 */
class TsConfigFamilySubstFractalTest {

	static final String PENTAGRID = "5 0.500000 0.500000 1.000000 0.000000 0.809017 0.587785 0.309017 0.951057"
			+ " -0.309017 0.951057 -0.809017 0.587785 0.500000 0.500000 0.500000 0.500000 -2.000000";

	static Stream<Arguments> Families() {
		return Stream.of(Arguments.of(13, 8, "4 0.500000 0.500000 1", 'P'),	// Subst_PenroseP3, DrawSubst
				Arguments.of(13, 3001, PENTAGRID, 81),							// MultiGrid_One, DrawMultiGrid
				Arguments.of(14, 402, null, 91));								// SquareLimit2, DrawFractal
	}

	/** The families whose corners move: UpdateCorner ignores a fractal's. */
	static Stream<Arguments> MovableFamilies() {
		return Families().limit(2);
	}

	/** Runs the steps the drawer runs and returns the tiles it places: {frame, matrix}. */
	static List<Object[]> Records(TsConfig c) {
		List<Object[]> t = new ArrayList<>();
		if (c.mRepeat == 'P') {
			c.mSubst.Steps(c.mSubst.mNofIterations, 960, 640);
			for (SubstRecord r : c.mSubst.maRecords) {
				t.add(new Object[] { r.mIx, r.mMatrix });
			}
		} else if (c.mRepeat == 81) {
			c.mSubst.StepsMG(1.0, new Point2D(480, 320), 960, 640, 960, 640);
			for (SubstRecord r : c.mSubst.maRecords) {
				t.add(new Object[] { c.mSubst.GetFrameFromPicIx(r.mIx), r.mMatrix });
			}
		} else {
			c.mFractal.MakeList(1.0, 960, 640, Fractal.STOP_THRESHOLD_SCREEN);
			for (List<FractalRecord> l : c.mFractal.maaFractalRecords) {
				for (FractalRecord r : l) {
					t.add(new Object[] { r.mIx, r.mMatrix });
				}
			}
		}
		return t;
	}

	/** Clicks on the first side of frame f (world coordinates), then moves the new point by d. */
	static Point2D EditInFrame(TsConfig c, int f, Point2D d) {
		int s = 0;
		while (c.mTessellation.GetFrameIndex(s) != f) {
			s++;
		}
		MyMatrix m = c.mTessellation.GetFrameMatrix(f);
		Point2D a = c.GetPoint(s, 0).p, b = c.GetPoint(s, 1).p;
		Point2D w = m.postMul(a.add(b.subtract(a).multiply(0.3)));
		MyIntPair at = c.CheckInsertPoint(w);
		assertNotNull(at, "click on side " + s + " of frame " + f);
		c.ExecInsertPoint(at, w, MyPointX.TYPE_CUBIC);
		c.UpdatePoint(at, w.add(d));
		c.MakeAllPointsLists();
		return w.add(d);
	}

	@ParameterizedTest(name = "{0}/{1}")
	@MethodSource("Families")
	void RecordsPlaceTilesWhoseSharedSidesCoincide(int major, int minor, String pars, int repeat) {
		TsConfig c = new TsConfig(major, minor, pars);
		assertTrue(c.IsValid(), c.GetValidText());
		assertEquals(repeat, c.mRepeat);
		Records(c);
		for (int f = 0; f < c.mNoFrames; f++) {
			EditInFrame(c, f, new Point2D(4, -7));
		}
		List<Object[]> tiles = Records(c);
		// every side of every placed tile, indexed by its end points
		List<Point2D[]> sides = new ArrayList<>();
		Map<String, Integer> byEnds = new HashMap<>();
		for (Object[] t : tiles) {
			MyMatrix m = (MyMatrix) t[1];
			for (List<MyPointX> l : c.maFrames[(Integer) t[0]].mPointsPerSide) {
				Point2D[] q = new Point2D[l.size()];
				for (int i = 0; i < q.length; i++) {
					q[i] = m.postMul(l.get(i).p);
				}
				byEnds.put(Key(q[0]) + Key(q[q.length - 1]), sides.size());
				sides.add(q);
			}
		}
		int shared = 0, curved = 0;
		for (Point2D[] q : sides) {
			Integer o = byEnds.get(Key(q[q.length - 1]) + Key(q[0]));
			if (o == null) {
				continue;	// on the border of the patch
			}
			Point2D[] p = sides.get(o);
			assertEquals(q.length, p.length, "neighbours differ in the points of a shared side");
			// 1e-3: the multigrid directions come with the six decimals of the dialog's line
			for (int i = 0; i < q.length; i++) {
				assertEquals(0, q[i].distance(p[q.length - 1 - i]), 1e-3);
			}
			shared++;
			if (q.length > 2) {
				curved++;
			}
		}
		assertTrue(shared > tiles.size(), "tiles meet along sides: " + shared + " of " + sides.size());
		assertTrue(curved > tiles.size() / 2, "the edited sides are shared too");
	}

	@ParameterizedTest(name = "{0}/{1}")
	@MethodSource("Families")
	void APointClickedInTheWorldIsStoredFrameLocal(int major, int minor, String pars, int repeat) {
		TsConfig c = new TsConfig(major, minor, pars);
		Records(c);
		int f = c.mNoFrames - 1;
		MyMatrix m = c.mTessellation.GetFrameMatrix(f);
		assertFalse(TsConfigTilingTest.SameLinear(m, new MyMatrix()) && m.m_tx == 0 && m.m_ty == 0, "frame " + f + " is moved");
		Point2D w = EditInFrame(c, f, new Point2D(3, 5));
		boolean found = false;
		for (MyPointX x : c.GetAllCrosses(f)) {
			found |= m.postMul(x.p).distance(w) < 1e-9;
		}
		assertTrue(found, "frame matrix x stored point = clicked point");
	}

	/**
	 * Load of what Tissellator.SaveConfig writes: SaveData's lines, then the trailer lines it adds
	 * (both background forms, which LoadData reads alike) and a logged settings line. The moved
	 * corners come back where the drawer showed them, each family by its own rule: the kids'
	 * similarity (subst), the parameters (multigrid). A fractal keeps its corners.
	 */
	@ParameterizedTest(name = "{0}/{1}")
	@MethodSource("MovableFamilies")
	void LoadKeepsTheTrailerLinesAndTheMovedCorners(int major, int minor, String pars, int repeat) throws Exception {
		TsConfig c = new TsConfig(major, minor, pars);
		Records(c);
		EditInFrame(c, 0, new Point2D(-6, 2));
		for (int k = 1; k <= 2; k++) {	// two corner moves
			Point2D pk = c.GetCornerSelected(new MyIntPair(k, 0));
			c.UpdateCorner(new MyIntPair(k, 0), pk.multiply(1.05).add(2, 1));
		}
		c.mTessellation.mColorCycleScheme = new ColorCycleScheme(ColorCycleScheme.CCS_CYCLE_MOD_3, 2);
		String saved = TsConfigTestUtil.Saved(c);
		String file = saved + "multibackground 2\n/a b/one.png\n\nbackground /x.png\ncolorscheme 1 2 3 4 5 6 7\n"
				+ "colorcyclescheme " + c.mTessellation.mColorCycleScheme.ToString() + "\nzoom 1.5 100.0 200.0\n#S# version 1\n";
		TsConfig d = new TsConfig();
		assertEquals(0, d.LoadData(new BufferedReader(new StringReader(file))));
		assertTrue(d.IsValid(), d.GetValidText());
		assertEquals(saved, TsConfigTestUtil.Saved(d));
		assertEquals(List.of("/a b/one.png", ""), d.mMultiBkgr);
		assertEquals("/x.png", d.mBackground);
		assertEquals("1 2 3 4 5 6 7", d.mColorScheme.ToString());
		assertEquals(ColorCycleScheme.CCS_CYCLE_MOD_3, d.mTessellation.mColorCycleScheme.mCcs);
		assertEquals(2, d.mTessellation.mColorCycleScheme.mOffset);
		assertEquals(1.5, d.mCurZoom);
		assertEquals(new Point2D(100, 200), d.mCurOffset);
		// the rebuilt family object draws the loaded outline: same records, same tiles
		List<Object[]> tc = Records(c), td = Records(d);
		assertEquals(tc.size(), td.size());
		Point2D p = c.maFrames[0].mPointsPerSide[0].get(1).p;
		Point2D pl = d.maFrames[0].mPointsPerSide[0].get(1).p;
		for (int r = 0; r < tc.size(); r += 7) {
			Point2D pc = ((MyMatrix) tc.get(r)[1]).postMul(p);
			double best = Double.MAX_VALUE;	// the loaded records may come in another order
			for (Object[] t : td) {
				best = Math.min(best, ((MyMatrix) t[1]).postMul(pl).distance(pc));
			}
			assertEquals(0, best, 1e-2, "record " + r);	// parameters keep six decimals
		}
		assertNotEquals(0, new TsConfig().LoadData(new BufferedReader(new StringReader(""))), "no type read");
	}

	/** Minor 3004 as the New dialog sets it up with four directions: fewer corners than its sides. */
	@Test
	void MultiGridOfFourDirectionsPlacesTiles() {
		Point2D[] dirs = MultiGrid.GetDirectionVectors(4, 6);
		TsConfig c = new TsConfig(13, 3004, "4 0.5 0.5" + MultiGrid.GetDirectionParameter(4, dirs, MultiGrid.GetDirectionGammas(4)));
		assertTrue(c.IsValid(), c.GetValidText());
		assertFalse(Records(c).isEmpty());
	}

	static String Key(Point2D p) {
		return Math.round(p.getX() * 1000) + "," + Math.round(p.getY() * 1000) + ";";
	}
}
