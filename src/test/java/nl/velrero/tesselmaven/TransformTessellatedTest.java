package nl.velrero.tesselmaven;

import static nl.velrero.tesselmaven.TissellatorHarness.Call;
import static nl.velrero.tesselmaven.TissellatorHarness.Get;
import static nl.velrero.tesselmaven.TissellatorHarness.Set;
import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.function.BiFunction;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import javafx.application.Platform;
import javafx.geometry.Point2D;
import javafx.scene.image.Image;
import javafx.scene.image.PixelReader;
import javafx.scene.image.WritableImage;
import nl.velrero.poincare.PoincareFxWrapper;

/**
 * Transform › Tessellated image: each transform run as its menu handler runs it, from the image
 * and grid of one Create Tessellation (hexagon 4/7, 1250x960 as forced for unregistered users, no
 * watermark), with nearest sampling (mAntiAliasing 0).
 */
class TransformTessellatedTest {

	static final int OUT_W = 1250, OUT_H = 960, BLOCK = 24;
	static final double ZOOM = 0.4;	// the 4/7 cell at zoom 1 is 1125x1169
	static Tissellator sT;
	static Image sStorage;
	static final Set<Integer> sColours = new HashSet<>();

	@BeforeAll
	static void Setup() throws Exception {
		try {
			Platform.startup(() -> {});
		} catch (IllegalStateException e) { /* already started by another test */ }
		sT = Create(new TsConfig(4, 7, null));
		sStorage = (Image) Get(sT, "mStorageImage");
		PixelReader pr = sStorage.getPixelReader();
		for (int y = 0; y < OUT_H; y++) for (int x = 0; x < OUT_W; x++) sColours.add(pr.getArgb(x, y));
	}

	/**
	 * ProcessPoints as Create Tessellation runs it (output type 2, fill state 2), then the handler's
	 * gap filling and its snapshot into mStorageImage and the mUse* fields. The background has
	 * flat, distinct BLOCK-pixel squares, so nearest-sampling round-off only matters at edges.
	 */
	static Tissellator Create(TsConfig c) throws Exception {
		MyImage result = new MyImage(OUT_W, OUT_H);
		Tissellator t = TissellatorHarness.Create(c, ZOOM, (x, y) -> (x / BLOCK * 0x3b1 + y / BLOCK * 0x1c0d5) * 0x9e37 & 0xffffff, 2,
				OUT_W, OUT_H, result, "mAntiAliasing", 0);
		return TissellatorHarness.OnFx(() -> {
			result.FillGaps((int) Get(t, "mFillGaps"));
			Set(t, "mStorageImage", result.mImg);
			for (String f : new String[] { "StorageV", "StorageDelta_h", "StorageDelta_v", "CurOffset", "CurZoom", "TmpHbPoints",
					"TmpHbTarget", "TmpHbTargetExtra" })
				Set(t, "mUse" + f.replace("Tmp", ""), Get(t, "m" + f));
			Set(t, "mUseStorageImageOutputType", 2);
			return t;
		});
	}

	/**
	 * Origin, Delta_h, Delta_v as the handlers compute them from the mUse* snapshot: MakeRectangular
	 * for the spirals, then HandleTransformOrigin (which must not refuse: the cell fits).
	 */
	static Point2D[] Cell(boolean rectangular) throws Exception {
		double zoom = (double) Get(sT, "mUseCurZoom");
		MyIntPair v = (MyIntPair) Get(sT, "mUseStorageV");
		Point2D origin = new Point2D(0.0, 0.0).multiply(zoom).add((Point2D) Get(sT, "mUseCurOffset"));
		Point2D dh = ((Point2D) Get(sT, "mUseStorageDelta_h")).multiply(zoom * v.i);
		Point2D dv = ((Point2D) Get(sT, "mUseStorageDelta_v")).multiply(zoom * v.j);
		if (rectangular) dv = (Point2D) Call(sT, "MakeRectangular", dh, dv);
		// off the FX thread an unexpected refusal alert throws instead of waiting for a click
		origin = (Point2D) Call(sT, "HandleTransformOrigin", origin, dh, dv);
		assertNotNull(origin, "HandleTransformOrigin refused the cell");
		return new Point2D[] { origin, dh, dv };
	}

	interface Ctor extends BiFunction<Image, Integer, MyTransform> {}

	/** name, constructor, line, size fields, MakeRectangular, SetCoordinates(O, Delta_v, Delta_h), samples the cell. */
	static Stream<Arguments> Transforms() {
		return Stream.of(
			Arguments.of("Circle", (Ctor) TransformCircle::new, TransformCircle.GetDefaultParameters(), 2, false, true, true),
			Arguments.of("Spiral", (Ctor) TransformSpiral::new, TransformSpiral.GetDefaultParameters(), 2, true, false, true),
			Arguments.of("DoubleSpiral", (Ctor) TransformDoubleSpiral::new, TransformDoubleSpiral.GetDefaultParameters(), 2, true, false, true),
			Arguments.of("MultiSpiral", (Ctor) TransformMultiSpiral::new, TransformMultiSpiral.GetDefaultParameters(), 2, true, false, true),
			Arguments.of("PolySpiral", (Ctor) TransformPolySpiral::new, TransformPolySpiral.GetDefaultParameters(), 2, true, false, true),
			Arguments.of("SphereSpiral", (Ctor) TransformSphereSpiral::new, TransformSphereSpiral.GetDefaultParameters(), 1, true, false, true),
			Arguments.of("Droste", (Ctor) TransformDroste::new, TransformDroste.GetDefaultParameters(), 2, false, true, false));
	}

	/** The default line with its leading size fields (1250 [960]) shrunk to 200 [150], for speed. */
	static String Small(String line, int nSizeFields) {
		String[] as = line.split(" ", nSizeFields + 1);
		return (nSizeFields == 2 ? "200 150 " : "200 ") + as[nSizeFields];
	}

	static WritableImage Run(Ctor ctor, String pars, Point2D origin, Point2D dh, Point2D dv, boolean vFirst) {
		MyTransform mtr = ctor.apply(sStorage, 0);	// nearest sampling: mAntiAliasing 0
		mtr.SetCoordinates(origin, vFirst ? dv : dh, vFirst ? dh : dv);
		return mtr.Exec(pars);
	}

	/** An origin from which the cell and the cell moved by s both lie inside the stored image. */
	static Point2D Base(Point2D[] c, Point2D s) {
		double x0 = 0, x1 = 0, y0 = 0, y1 = 0;
		for (Point2D q : new Point2D[] { c[1], c[2], c[1].add(c[2]) })
			for (Point2D r : new Point2D[] { Point2D.ZERO, q, s, q.add(s) }) {
				x0 = Math.min(x0, r.getX()); x1 = Math.max(x1, r.getX());
				y0 = Math.min(y0, r.getY()); y1 = Math.max(y1, r.getY());
			}
		assertTrue(x1 - x0 < OUT_W - 2 && y1 - y0 < OUT_H - 2, "the stored image holds no two cells along " + s);
		return new Point2D((OUT_W - 1 - (x1 - x0)) / 2 - x0, (OUT_H - 1 - (y1 - y0)) / 2 - y0);
	}

	/** Share of the pixels of b whose colour occurs within r pixels of the same place in a. */
	static double SameFraction(WritableImage a, WritableImage b, int r) {
		int w = (int) a.getWidth(), h = (int) a.getHeight(), same = 0;
		PixelReader ra = a.getPixelReader(), rb = b.getPixelReader();
		for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
			boolean found = false;
			for (int dy = -r; dy <= r && !found; dy++) for (int dx = -r; dx <= r && !found; dx++) {
				int u = x + dx, v = y + dy;
				found = u >= 0 && v >= 0 && u < w && v < h && ra.getArgb(u, v) == rb.getArgb(x, y);
			}
			if (found) same++;
		}
		return same / (double) (w * h);
	}

	/** Number of non-transparent pixels; each must have a colour of the created image. */
	static int Opaque(WritableImage img, String name) {
		int n = 0;
		for (int y = 0; y < (int) img.getHeight(); y++) for (int x = 0; x < (int) img.getWidth(); x++) {
			int argb = img.getPixelReader().getArgb(x, y);
			if ((argb >>> 24) == 0) continue;
			n++;
			assertTrue(sColours.contains(argb), String.format("%s (%d,%d) %08X is not in the created image", name, x, y, argb));
		}
		return n;
	}

	@ParameterizedTest(name = "{0}")
	@MethodSource("Transforms")
	void TessellatedTransformSamplesTheCreatedImageAcrossItsSeams(String name, Ctor ctor, String line, int sizeFields,
			boolean rectangular, boolean vFirst, boolean usesCell) throws Exception {
		String pars = Small(line, sizeFields);
		int w = Integer.parseInt(pars.split(" ")[0]), h = sizeFields == 1 ? w : Integer.parseInt(pars.split(" ")[1]);
		Point2D[] c = Cell(rectangular);

		WritableImage out = Run(ctor, pars, c[0], c[1], c[2], vFirst);

		assertEquals(w, (int) out.getWidth(), name + " width");
		assertEquals(h, (int) out.getHeight(), name + " height");
		int filled = Opaque(out, name);
		assertTrue(filled >= 0.9 * w * h, name + ": only " + filled + " of " + (w * h) + " pixels filled");
		for (Point2D p : new Point2D[] { c[1], c[2] }) {
			Point2D o = Base(c, p);
			WritableImage at = Run(ctor, pars, o, c[1], c[2], vFirst);
			if (!usesCell) {
				// Droste maps about the centre of the whole stored image: the cell only gates
				// HandleTransformOrigin, and the output is the same for every cell.
				assertEquals(1.0, SameFraction(out, at, 0), name + " depends on the cell");
				continue;
			}
			double period = SameFraction(at, Run(ctor, pars, o.add(p), c[1], c[2], vFirst), 1);
			double third = SameFraction(at, Run(ctor, pars, o.add(p.multiply(1 / 3.0)), c[1], c[2], vFirst), 1);
			// Seam rule: Delta_h and Delta_v (GetGrid steps of the storage vectors) are periods
			// of the created image, so the output of a cell moved by one of them is the same up to
			// round-off at tile and block edges (colours within one output pixel); a third of a
			// period, not a period, changes most of it.
			assertTrue(period >= 0.98, String.format("%s: the cell moved by %s keeps only %.3f of the output", name, p, period));
			assertTrue(third < 0.6, String.format("%s: a third of %s keeps %.3f, the check has no power", name, p, third));
		}
	}

	/**
	 * Hyperbolic, direct path (output type 2, minor 7 allowed): the corners are the created
	 * tessellation's HB points moved onto its target, p3 mirrored, and must fit (HyperbolicCorners);
	 * the wrapper then renders the disk from the stored image (default line, width 200).
	 */
	@Test
	void HyperbolicUsesTheCornersOfTheCreatedTessellation() throws Exception {
		@SuppressWarnings("unchecked")
		Vector<Point2D> hb = (Vector<Point2D>) Get(sT, "mUseHbPoints");
		assertNotNull(hb, "Create Tessellation set no HB points");
		Point2D pd = ((Point2D) Get(sT, "mUseHbTarget")).subtract(hb.get(0));
		Point2D extra = (Point2D) Get(sT, "mUseHbTargetExtra");
		if (extra != null) pd = pd.add(extra);
		Point2D p0 = hb.get(0).add(pd), p1 = hb.get(1).add(pd), p2 = hb.get(2).add(pd);
		Point2D p3 = MyUtil.PointMirror(p0, p1, p2);
		for (Point2D p : List.of(p0, p1, p2, p3))
			assertTrue(p.getX() >= 0 && p.getY() >= 0 && p.getX() + 2 <= OUT_W && p.getY() + 2 <= OUT_H, "corner " + p);
		assertTrue((boolean) Call(sT, "HyperbolicCorners", p0, p1, p2, p3));

		String[] as = ("200 " + Dlg_Tr_Hyperbolic.GetDefaultParameters().split(" ", 2)[1]).split(" ");
		PoincareFxWrapper pfw = new PoincareFxWrapper();
		pfw.SetImages(2, sStorage);
		pfw.SetImagePoints(0, new Vector<>(List.of(p0, p1, p2)));
		pfw.SetImagePoints(1, new Vector<>(List.of(p0, p1, p3)));
		pfw.PrepareParameters();
		// the handler's lines for this reply (translation 0 0: off; linear = mAntiAliasing 0)
		for (String s : new String[] { "imageSize " + as[0], "translate 0 " + MyUtil.Double2String(0) + " " + MyUtil.Double2String(0),
				"mirror 1", "linear 0", String.format("triangles %d %d %d", Math.round(360.0 / Integer.parseInt(as[1])),
				Math.round(360.0 / Integer.parseInt(as[2])), Math.round(360.0 / Integer.parseInt(as[3]))),
				"n 3", "k 8", "quasiregular 3", "layers " + as[6], "skipNumber 0", "alternating 0", "multic 0" })
			pfw.SetParameter(s);
		WritableImage wi = (WritableImage) pfw.Execute();

		assertEquals(200, (int) wi.getWidth());
		assertEquals(200, (int) wi.getHeight());
		int filled = Opaque(wi, "disk");
		assertTrue(filled > 0.7 * 200 * 200 && filled < 0.85 * 200 * 200, "disk of " + filled + " pixels");
	}
}
