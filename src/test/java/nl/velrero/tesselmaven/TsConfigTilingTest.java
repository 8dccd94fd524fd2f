package nl.velrero.tesselmaven;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javafx.geometry.Point2D;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import nl.velrero.gen.MyMatrix;

/**
 * The rule the tilings of majors 1-4 rest on: every derived side is the image of its partner side
 * under an isometry of the kind its type names, and unless that map is a symmetry of the tile
 * itself, its linear part is one of the symmetry matrices TesselImage builds for the minor. It
 * must still hold after a point was inserted and moved and a corner was moved.
 */
class TsConfigTilingTest {

	static final double EPS = 1e-6;

	static Stream<Arguments> Types() throws Exception {
		List<Arguments> l = new ArrayList<>();
		for (int major = 1; major <= 4; major++) {
			for (int minor : TsConfigTestUtil.Minors(major)) {
				l.add(Arguments.of(major, minor));
			}
		}
		return l.stream();
	}

	@ParameterizedTest(name = "{0}/{1}")
	@MethodSource("Types")
	void DerivedSidesAreImagesOfTheirPartners(int major, int minor) {
		TsConfig c = new TsConfig(major, minor, null);
		assertTrue(c.IsValid(), c.GetValidText());
		CheckPairings(c, "created");
		TsConfigTestUtil.EditSomePoints(c);
		CheckPairings(c, "points edited");
		Point2D c1 = c.maCorners[1];
		Point2D c2 = c.maCorners[2];
		c.UpdateCorner(new MyIntPair(1, 0), c1.add(c2.subtract(c1).multiply(0.1)).add(3, -4));
		assertNotEquals(c1, c.maCorners[1], "corner did not move");
		CheckPairings(c, "corner moved");
	}

	static void CheckPairings(TsConfig c, String state) {
		c.MakeAllPointsLists();
		List<MyPointX>[] lists = c.MakePointsLists();
		TesselImage ti = new TesselImage(c);
		ti.CreateTransform(1.0, new Point2D(0, 0));
		List<MyMatrix> group = new ArrayList<>();
		group.add(new MyMatrix());
		if (ti.mTesselMatrices != null) {
			for (MyMatrix m : ti.mTesselMatrices) {
				if (m != null) {
					group.add(m);
				}
			}
		}
		// the outline is closed and runs in boundary order
		for (int s = 0; s < c.mNos; s++) {
			List<MyPointX> l = lists[s], ln = lists[(s + 1) % c.mNos];
			assertTrue(Near(l.get(l.size() - 1).p, ln.get(0).p), state + ": side " + s + " does not end where the next starts");
			assertTrue(Near(l.get(0).p, c.maCorners[s]), state + ": side " + s + " does not start at its corner");
		}
		for (int s = 0; s < c.maSides.length; s++) {
			TsSide ts = c.maSides[s];
			if (ts.mType < TsSide.TYPE_TRANSLATE || ts.mType > TsSide.TYPE_ROTATE) {
				continue;
			}
			List<MyPointX> ls = lists[s], lo = lists[ts.mOtherSide];
			assertEquals(lo.size(), ls.size(), state + ": side " + s + " and its partner differ in size");
			boolean opposite = ts.mType == TsSide.TYPE_GLIDE || ts.mType == TsSide.TYPE_MIRROR;
			// a straight side is its own image reversed, so both end point assignments are tried
			String fail = null;
			for (int rev = 0; rev < 2; rev++) {
				Point2D a = lo.get(0).p, b = lo.get(lo.size() - 1).p;
				Point2D qa = rev == 0 ? ls.get(0).p : ls.get(ls.size() - 1).p;
				Point2D qb = rev == 0 ? ls.get(ls.size() - 1).p : ls.get(0).p;
				MyMatrix g = Similarity(a, b, qa, qb, opposite);
				fail = Check(c, group, ts, g, lo, ls, rev == 1);
				if (fail == null) {
					break;
				}
			}
			assertNull(fail, state + ": side " + s + " (other " + ts.mOtherSide + "): " + fail);
		}
	}

	static String Check(TsConfig c, List<MyMatrix> group, TsSide ts, MyMatrix g, List<MyPointX> lo, List<MyPointX> ls, boolean rev) {
		for (int i = 0; i < lo.size(); i++) {
			int k = rev ? ls.size() - 1 - i : i;
			if (!Near(g.postMul(lo.get(i).p), ls.get(k).p)) {
				return "not the image of its partner";
			}
		}
		double det = g.m_xx * g.m_yy - g.m_xy * g.m_yx;
		boolean opposite = det < 0;
		if (Math.abs(Math.abs(det) - 1) > 1e-6) {
			return "map is no isometry";
		}
		if (MapsTileToItself(c, g)) {
			return null;
		}
		boolean inGroup = false;
		for (MyMatrix m : group) {
			inGroup |= SameLinear(m, g);
		}
		if (!inGroup) {
			return "map is not a symmetry of the layout: " + g;
		}
		if (ts.mType == TsSide.TYPE_TRANSLATE && !SameLinear(new MyMatrix(), g)) {
			return "no translation";
		}
		if (opposite != (ts.mType == TsSide.TYPE_GLIDE || ts.mType == TsSide.TYPE_MIRROR)) {
			return "wrong orientation";
		}
		return null;
	}

	static MyMatrix Similarity(Point2D a, Point2D b, Point2D qa, Point2D qb, boolean opposite) {
		// z -> k z + t (direct) or k conj(z) + t (opposite), a -> qa, b -> qb
		double ux = b.getX() - a.getX(), uy = b.getY() - a.getY();
		if (opposite) {
			uy = -uy;
		}
		double vx = qb.getX() - qa.getX(), vy = qb.getY() - qa.getY();
		double d = ux * ux + uy * uy;
		double kx = (vx * ux + vy * uy) / d, ky = (vy * ux - vx * uy) / d;
		MyMatrix m = opposite ? new MyMatrix(kx, ky, ky, -kx) : new MyMatrix(kx, -ky, ky, kx);
		Point2D t = qa.subtract(m.postMul(a));
		m.m_tx = t.getX();
		m.m_ty = t.getY();
		return m;
	}

	static boolean MapsTileToItself(TsConfig c, MyMatrix g) {
		for (int i = 0; i < c.mNoc; i++) {
			Point2D p = g.postMul(c.maCorners[i]);
			boolean found = false;
			for (int j = 0; j < c.mNoc; j++) {
				found |= Near(p, c.maCorners[j]);
			}
			if (!found) {
				return false;
			}
		}
		return true;
	}

	static boolean SameLinear(MyMatrix a, MyMatrix b) {
		return Math.abs(a.m_xx - b.m_xx) < EPS && Math.abs(a.m_xy - b.m_xy) < EPS
				&& Math.abs(a.m_yx - b.m_yx) < EPS && Math.abs(a.m_yy - b.m_yy) < EPS;
	}

	static boolean Near(Point2D a, Point2D b) {
		return a.distance(b) < 1e-6 * Math.max(1, a.magnitude());
	}
}
