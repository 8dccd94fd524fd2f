package nl.velrero.tesselmaven;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javafx.geometry.Point2D;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.MethodSource;

import nl.velrero.gen.MyMatrix;

/**
 * Spirals (11) and circles (12), from the parameter line the New dialogs write (their defaults):
 * after points were edited, every derived side is still the image of its partner under a map that
 * places a copy where the drawer renders one.
 */
class TsConfigFamilySpiralCircleTest {

	static Stream<Arguments> Families() {
		return Stream.of(
				Arguments.of(11, 2, "4 75.000000 0.550000"),		// FathQuad
				Arguments.of(11, 3, "75.000000 0.550000"),		// FathMirror, two frames
				Arguments.of(11, 4, "4 3"),						// FathTriangle
				Arguments.of(11, 7, "5 3 300.000000 1.250000"),	// FathSpiralDouble
				Arguments.of(11, 8, "7 3 0.750000 0.500000 10.000000"),
				Arguments.of(11, 10, "8 3 0.200000 0.800000 20.000000"),
				Arguments.of(12, 2011, "9 1.300000 0.000000 1.200000 10.000000"),
				Arguments.of(12, 2013, "9 1.300000 0.000000"),
				Arguments.of(12, 2021, "9 1.300000 5.000000 1.200000 10.000000"),
				Arguments.of(12, 2031, "9 1.300000 0.000000 1.200000 10.000000"),
				Arguments.of(12, 2412, "9 1.300000 0.000000"),
				Arguments.of(12, 2431, "9 1.300000 0.000000"),
				Arguments.of(12, 2441, "9 1.300000 0.000000"),
				Arguments.of(12, 2681, "9 1.300000"), Arguments.of(12, 2682, "9 1.300000"));
	}

	@ParameterizedTest(name = "{0}/{1} {2}")
	@MethodSource("Families")
	void SidesFollowTheDrawersMaps(int major, int minor, String pars) {
		TsConfig c = new TsConfig(major, minor, pars);
		assertTrue(c.IsValid(), c.GetValidText());
		assertEquals(minor, c.mMinor, "the type keeps its minor (a hexagon spiral: its diameter is not 1)");
		TsConfigTestUtil.EditSomePoints(c);
		c.MakeAllPointsLists();
		List<MyPointX>[] l = c.MakePointsLists();
		List<MyMatrix> layout = Layout(c);
		MyMatrix[] mirror = major == 11 && minor == 3 ? MirrorMaps(c) : null;
		Point2D[] centre = { null };
		for (int s = 0; s < c.maSides.length; s++) {
			TsSide ts = c.maSides[s];
			if (ts.mType < TsSide.TYPE_TRANSLATE || ts.mType > TsSide.TYPE_ROTATE) {
				continue;
			}
			boolean opposite = ts.mType == TsSide.TYPE_GLIDE || ts.mType == TsSide.TYPE_MIRROR;
			boolean ok = false;
			for (int rev = 0; rev < 2 && !ok; rev++) {
				MyMatrix g = SideMap(l[ts.mOtherSide], l[s], opposite, rev == 1);
				if (g == null) {
					continue;
				}
				if (mirror != null) {
					ok = SameMatrix(mirror[s], g);
				} else if (TsConfigTilingTest.MapsTileToItself(c, g)) {
					ok = true;
				} else if (layout != null) {
					for (MyMatrix m : layout) {
						ok |= SameMatrix(m, g);
					}
				} else {
					// Fathauer spirals: every neighbour is a power of one spiral step about one centre
					Point2D f = FixedPoint(g);
					if (centre[0] == null) {
						centre[0] = f;
					}
					ok = f != null && centre[0].distance(f) < 1e-6 * centre[0].magnitude();
				}
			}
			assertTrue(ok, "side " + s + " is no rendered copy of side " + ts.mOtherSide);
		}
	}

	/**
	 * 11/3, by side: the map to the copy DrawFathMirror places across it. Its step S takes the key
	 * points it reads from the frames B, C onto D, A; its second copy is the half turn R about the
	 * midpoint of A and F. A-D (side 2) and D-E (6) are the S-images of B-C (0) and F-B (4), E-F (7)
	 * the R S-image of C-A (1), and D-B (5) is the edge D-B (3) itself.
	 */
	static MyMatrix[] MirrorMaps(TsConfig c) {
		List<MyPointX>[] f0 = c.maFrames[0].mPointsPerSide, f1 = c.maFrames[1].mPointsPerSide;
		Point2D b = f0[0].get(0).p, cc = f0[1].get(0).p, a = f0[2].get(0).p, d = f1[2].get(0).p, f = f1[0].get(0).p;
		MyMatrix step = TsConfigTilingTest.Similarity(b, cc, d, a, false);
		MyMatrix half = new MyMatrix(-1, 0, 0, -1, a.getX() + f.getX(), a.getY() + f.getY());
		return new MyMatrix[] { null, null, step, null, null, new MyMatrix(), step, step.preMul(half) };
	}

	/** The similarity taking outline lo onto ls (reversed: last point to first), or null. */
	static MyMatrix SideMap(List<MyPointX> lo, List<MyPointX> ls, boolean opposite, boolean rev) {
		int n = ls.size();
		if (lo.size() != n) {
			return null;
		}
		Point2D qa = ls.get(rev ? n - 1 : 0).p, qb = ls.get(rev ? 0 : n - 1).p;
		MyMatrix g = TsConfigTilingTest.Similarity(lo.get(0).p, lo.get(n - 1).p, qa, qb, opposite);
		for (int i = 0; i < n; i++) {
			if (!TsConfigTilingTest.Near(g.postMul(lo.get(i).p), ls.get(rev ? n - 1 - i : i).p)) {
				return null;
			}
		}
		return g;
	}

	/**
	 * The copies the drawer places: sigma^i tau^j for DrawCircleNormal and DrawSpiral*; for
	 * DrawCircleReverse rings stepped by tauOdd/tauEven (built from the corners maRefIndices names),
	 * odd rings mirrored by TesselImage's second matrix; null for the Fathauer spirals.
	 */
	static List<MyMatrix> Layout(TsConfig c) {
		List<MyMatrix> l = new ArrayList<>();
		MyMatrix sigma, tau;
		if (c.mTessCircle != null) {
			sigma = c.mTessCircle.matSigma;
			tau = c.mTessCircle.matTau;
		} else if (c.mFathSpiralHexagon != null) {
			sigma = c.mFathSpiralHexagon.matSigma;
			tau = c.mFathSpiralHexagon.matTau;
		} else if (c.mFathSpiralDouble != null) {
			sigma = c.mFathSpiralDouble.matSigma;
			tau = c.mFathSpiralDouble.matTau;
		} else {
			return null;
		}
		if (c.mRepeat != 71) {
			for (int i = -4; i <= 4; i++) {
				for (int j = -4; j <= 4; j++) {
					l.add(Power(tau, j).preMul(Power(sigma, i)));
				}
			}
			return l;
		}
		TesselImage ti = new TesselImage(c);
		ti.CreateTransform(1.0, Point2D.ZERO);
		MyMatrix mirror = ti.mTesselMatrices[1];
		Point2D r0 = c.maCorners[c.maRefIndices[0]], r1 = c.maCorners[c.maRefIndices[1]];
		MyMatrix tauEven = MyMatrix.Multiply(r1, r0), tauOdd = MyMatrix.Multiply(mirror.postMul(r1), mirror.postMul(r0));
		for (int dir = 0; dir < 2; dir++) {
			MyMatrix ring = new MyMatrix();
			for (int k = 0; k <= 3; k++) {
				if (k > 0) {
					ring = ring.preMul(dir == 0 ? (k % 2 == 1 ? tauOdd : tauEven) : (k % 2 == 1 ? tauEven : tauOdd).Invert());
				}
				MyMatrix r = k % 2 == 1 ? mirror.preMul(ring) : ring;
				for (int i = 0; i < c.mTessCircle.mNofRadials; i++) {
					l.add(r.preMul(Power(sigma, i)));
				}
			}
		}
		return l;
	}

	static boolean SameMatrix(MyMatrix a, MyMatrix b) {
		return TsConfigTilingTest.SameLinear(a, b) && Math.hypot(a.m_tx - b.m_tx, a.m_ty - b.m_ty) < 1e-6;
	}

	static MyMatrix Power(MyMatrix m, int k) {
		MyMatrix r = new MyMatrix(), step = k < 0 ? m.Invert() : m;
		for (int i = 0; i < Math.abs(k); i++) {
			r = r.preMul(step);
		}
		return r;
	}

	/** Fixed point of a similarity that is not a translation, else null. */
	static Point2D FixedPoint(MyMatrix g) {
		double a = 1 - g.m_xx, b = -g.m_xy, cc = -g.m_yx, d = 1 - g.m_yy, det = a * d - b * cc;
		if (Math.abs(det) < 1e-9) {
			return null;
		}
		return new Point2D((d * g.m_tx - b * g.m_ty) / det, (a * g.m_ty - cc * g.m_tx) / det);
	}

	@Test
	void AnInvalidParameterSetReportsTheClassesOwnText() {
		TsConfig c = new TsConfig(12, 2011, "9 1.300000 80.000000 1.200000 10.000000");
		assertFalse(c.IsValid());
		String expected = new TessCircle_ih1a(9, 1.3, 80, 1.2, 10).mValidText;
		assertFalse(expected.isEmpty());
		assertEquals(expected, c.GetValidText());
	}

	/** Each four-corner minor fixes its own pair of zero-length sides. */
	@ParameterizedTest(name = "{0} with diameter 1 -> {2}")
	@CsvSource({ "8, 7, 9", "10, 8, 11" })
	void DiameterOneTurnsTheHexagonSpiralIntoItsFourCornerMinor(int minor, int n1, int expected) {
		TsConfig c = new TsConfig(11, minor, n1 + " 3 1.000000 0.500000 10.000000");
		assertTrue(c.IsValid(), c.GetValidText());
		assertEquals(expected, c.mMinor);
		assertEquals("4 corners", c.GetName()[2]);
		// the degenerate hexagon: two zero-length sides, which stay straight (fixed)
		int zero = 0;
		for (TsSide ts : c.maSides) {
			if (c.maCorners[ts.mIxC1].distance(c.maCorners[ts.mIxC2]) < 1e-9) {
				zero++;
				assertEquals(TsSide.TYPE_BASE_FIXED, ts.mType);
			}
		}
		assertEquals(2, zero);
	}
}
