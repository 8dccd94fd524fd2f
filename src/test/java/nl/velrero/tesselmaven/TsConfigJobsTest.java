package nl.velrero.tesselmaven;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.geometry.Point2D;
import javafx.scene.image.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Create (Multi) Tessellation as Tissellator.ProcessPoints drives it, on a Tissellator that was
 * never started (no window), for each layout (mRepeat) of majors 1-4 after a point and a corner
 * were moved: GetGrid is the smallest translation period of the created image in steps of the
 * storage vectors the tessellated-image transforms use, and the created image has no gaps.
 */
class TsConfigJobsTest {

	@TempDir
	static Path sDir;
	static List<String> sMulti = new ArrayList<>();

	@BeforeAll
	static void Setup() throws Exception {
		try {
			Platform.startup(() -> {});
		} catch (IllegalStateException e) {
			// already started by another test
		}
		for (int k = 0; k < 8; k++) {
			int shift = k * 40;
			Path f = TissellatorHarness.WritePng(sDir.resolve("m" + k + ".png"), 960, 640, (x, y) -> 0xff000000 | (shift + x * 7 + y * 13) & 0xffffff);
			sMulti.add(f.toAbsolutePath().toString());
		}
	}

	/**
	 * One minor for each layout: ProcessPoints places the tiles by mRepeat alone. 122, 39 and 56
	 * run the code of 22, 37 and 55.
	 */
	static Stream<Arguments> Layouts() throws Exception {
		Set<Integer> seen = new HashSet<>(List.of(122, 39, 56));
		List<Arguments> l = new ArrayList<>();
		for (int major = 1; major <= 4; major++) {
			for (int minor : TsConfigTestUtil.Minors(major)) {
				if (seen.add(new TsConfig(major, minor, null).mRepeat)) {
					l.add(Arguments.of(major, minor));
				}
			}
		}
		return l.stream();
	}

	record Tile(int pattern, double x, double y) {}

	/**
	 * Create Tessellation (2) and Create Multi Tessellation (3); layouts 37 and 38 also with the
	 * fourth image Load Multi Background takes for them, which changes their multi pattern.
	 */
	@ParameterizedTest(name = "{0}/{1}")
	@MethodSource("Layouts")
	void GridIsTheSmallestPeriodOfTheCreatedImage(int major, int minor) throws Exception {
		int repeat = new TsConfig(major, minor, null).mRepeat;
		CheckGrid(major, minor, 2, -1);
		CheckGrid(major, minor, 3, -1);
		if (repeat == 37 || repeat == 38) {
			CheckGrid(major, minor, 3, 4);
		}
	}

	static void CheckGrid(int major, int minor, int outType, int nom) throws Exception {
		List<Tile> tiles = new ArrayList<>();
		IdentityHashMap<Image, Integer> patterns = new IdentityHashMap<>();
		MyImage recorder = new MyImage(4, 4) {
			@Override
			public void MergeMasked(double xr, double yr, Image img, double xs, double ys) {
				tiles.add(new Tile(patterns.computeIfAbsent(img, i -> patterns.size()), xr, yr));
			}
		};
		Tissellator t = Create(Edited(major, minor, nom), outType, 3000, 3000, recorder);
		MyIntPair grid = TissellatorHarness.Get(t, "mStorageV");
		Point2D sh = TissellatorHarness.Get(t, "mStorageDelta_h"), sv = TissellatorHarness.Get(t, "mStorageDelta_v");
		Lattice lat = new Lattice(tiles);
		String what = "output " + outType + (nom > 0 ? " nom " + nom : "") + ": ";
		assertNotNull(lat.w, what + "no two independent periods found");
		assertEquals(lat.Steps(sh), grid.i, what + "horizontal steps of " + sh);
		assertEquals(lat.Steps(sv), grid.j, what + "vertical steps of " + sv);
	}

	@ParameterizedTest(name = "{0}/{1}")
	@MethodSource("Layouts")
	void CreatedImageHasNoGaps(int major, int minor) throws Exception {
		MyImage result = new MyImage(600, 400);
		Create(Edited(major, minor, -1), 2, 600, 400, result);
		result.FillGaps(1);	// the default "Fill empty pixels" setting closes the one-pixel seams
		int empty = 0;
		for (int y = 0; y < 400; y++) {
			for (int x = 0; x < 600; x++) {
				if (result.mImg.getPixelReader().getArgb(x, y) == 0) {
					empty++;
				}
			}
		}
		assertEquals(0, empty, "uncovered pixels");
	}

	/** A new config with a point inserted and moved on every editable side and corner 1 moved. */
	static TsConfig Edited(int major, int minor, int nom) {
		TsConfig c = new TsConfig(major, minor, null);
		TsConfigTestUtil.EditSomePoints(c);
		Point2D c1 = c.maCorners[1], c2 = c.maCorners[2];
		c.UpdateCorner(new MyIntPair(1, 0), c1.add(c2.subtract(c1).multiply(0.1)).add(3, -4));
		if (nom > 0) {
			c.mNom = nom;
		}
		return c;
	}

	/** Create Tessellation (2) or Create Multi Tessellation (3) at zoom 1 with the multi backgrounds c needs. */
	static Tissellator Create(TsConfig c, int outType, int w, int h, MyImage result) throws Exception {
		return TissellatorHarness.Create(c, 1.0, (x, y) -> (x * 7 + y * 13) & 0xffffff, outType, w, h, result,
				"mMultiBkgr", new ArrayList<>(sMulti.subList(0, c.mNom)));
	}

	/** The translations that map the pasted tiles (pattern and place) onto themselves. */
	static class Lattice {
		final Set<String> mKeys = new HashSet<>();
		final List<Tile> mTiles;
		double mCx, mCy, mR;
		Point2D u, w;

		static String Key(int k, double x, double y) {
			return k + ":" + Math.round(x * 100) + ":" + Math.round(y * 100);
		}

		Lattice(List<Tile> tiles) {
			mTiles = tiles;
			for (Tile t : tiles) {
				mKeys.add(Key(t.pattern, t.x, t.y));
				mCx += t.x / tiles.size();
				mCy += t.y / tiles.size();
			}
			mR = InscribedRadius() - 400;	// margin for the offsets inside a row
			Tile a = null;
			for (Tile t : tiles) {
				if (a == null || Math.hypot(t.x - mCx, t.y - mCy) < Math.hypot(a.x - mCx, a.y - mCy)) {
					a = t;
				}
			}
			List<Point2D> cand = new ArrayList<>();
			for (Tile t : tiles) {
				Point2D d = new Point2D(t.x - a.x, t.y - a.y);
				if (t.pattern == a.pattern && d.magnitude() > 1e-6 && d.magnitude() < mR / 2) {
					cand.add(d);
				}
			}
			cand.sort((p, q) -> Double.compare(p.magnitude(), q.magnitude()));
			// in the plane the shortest period and the shortest one independent of it form a basis
			for (Point2D d : cand) {
				if (u != null && Math.abs(u.getX() * d.getY() - u.getY() * d.getX()) < 1e-6 * u.magnitude() * d.magnitude()) {
					continue;
				}
				if (!IsPeriod(d)) {
					continue;
				}
				if (u == null) {
					u = d;
				} else {
					w = d;
					break;
				}
			}
		}

		boolean IsPeriod(Point2D d) {
			double r = mR - d.magnitude();
			assertTrue(r > 300, "too few tiles around the centre for " + d);
			for (Tile t : mTiles) {
				if (Math.hypot(t.x - mCx, t.y - mCy) <= r && !mKeys.contains(Key(t.pattern, t.x + d.getX(), t.y + d.getY()))) {
					return false;
				}
			}
			return true;
		}

		/** Smallest m with m*s a period (0 if none up to 60). */
		int Steps(Point2D s) {
			double det = u.getX() * w.getY() - u.getY() * w.getX();
			double a = (s.getX() * w.getY() - s.getY() * w.getX()) / det, b = (u.getX() * s.getY() - u.getY() * s.getX()) / det;
			for (int m = 1; m <= 60; m++) {
				if (Math.abs(m * a - Math.rint(m * a)) < 1e-4 && Math.abs(m * b - Math.rint(m * b)) < 1e-4) {
					return m;
				}
			}
			return 0;
		}

		/** Radius of the largest circle about the centre inside the convex hull of the tiles. */
		double InscribedRadius() {
			List<Point2D> p = new ArrayList<>();
			for (Tile t : mTiles) {
				p.add(new Point2D(t.x, t.y));
			}
			p.sort((a, b) -> a.getX() != b.getX() ? Double.compare(a.getX(), b.getX()) : Double.compare(a.getY(), b.getY()));
			Point2D[] h = new Point2D[2 * p.size()];
			int k = 0;
			for (int i = 0; i < p.size(); i++) {
				while (k >= 2 && Cross(h[k - 2], h[k - 1], p.get(i)) <= 0) {
					k--;
				}
				h[k++] = p.get(i);
			}
			for (int i = p.size() - 2, lo = k + 1; i >= 0; i--) {
				while (k >= lo && Cross(h[k - 2], h[k - 1], p.get(i)) <= 0) {
					k--;
				}
				h[k++] = p.get(i);
			}
			double r = Double.MAX_VALUE;
			for (int i = 0; i < k - 1; i++) {
				r = Math.min(r, Math.abs(Cross(h[i], h[i + 1], new Point2D(mCx, mCy))) / h[i].distance(h[i + 1]));
			}
			return r;
		}

		static double Cross(Point2D o, Point2D a, Point2D b) {
			return (a.getX() - o.getX()) * (b.getY() - o.getY()) - (a.getY() - o.getY()) * (b.getX() - o.getX());
		}
	}
}
