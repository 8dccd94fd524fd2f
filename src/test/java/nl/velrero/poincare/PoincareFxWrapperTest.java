package nl.velrero.poincare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javafx.application.Platform;
import javafx.geometry.Point2D;
import javafx.scene.image.PixelReader;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import nl.velrero.tesselmaven.MyUtil;

/**
 * Transform › Tessellated image › Hyperbolic Tessellation: the wrapper driven with the call
 * sequence of Tissellator's handler (direct path), with nearest sampling (linear 0).
 */
class PoincareFxWrapperTest {

	static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF;

	@BeforeAll
	static void Setup() {
		try {
			Platform.startup(() -> {});
		} catch (IllegalStateException e) {
			// already started by another test
		}
	}

	@Test
	void HyperbolicTessellationPaintsDiskWithInputColours() {
		// 120x120 input: top-left red, top-right green, bottom half blue. Triangle p0 p1 p2 lies in
		// the top half (red + green), its mirror p0 p1 p3 in the bottom half (blue).
		WritableImage in = new WritableImage(120, 120);
		PixelWriter pw = in.getPixelWriter();
		for (int y = 0; y < 120; y++)
			for (int x = 0; x < 120; x++)
				pw.setArgb(x, y, y >= 60 ? BLUE : (x < 60 ? RED : GREEN));
		Point2D p0 = new Point2D(20, 60), p1 = new Point2D(100, 60), p2 = new Point2D(60, 20);
		Point2D p3 = MyUtil.PointMirror(p0, p1, p2);

		// Handler's parameter line "W n1 n2 n3 tx ty layers inversion fillgaps border".
		String[] as = "200 8 6 6 0 0 0 0 0 0".split(" ");
		int width = Integer.parseInt(as[0]);
		double tx = Double.parseDouble(as[4]), ty = Double.parseDouble(as[5]);
		int bTranslate = (tx == 0) && (ty == 0) ? 0 : 1;

		PoincareFxWrapper pfw = new PoincareFxWrapper();
		pfw.SetImages(2, in);
		Vector<Point2D> c0 = new Vector<>();
		c0.add(p0); c0.add(p1); c0.add(p2);
		pfw.SetImagePoints(0, c0);
		Vector<Point2D> c1 = new Vector<>();
		c1.add(p0); c1.add(p1); c1.add(p3);
		pfw.SetImagePoints(1, c1);
		pfw.PrepareParameters();
		pfw.SetParameter(String.format("imageSize %d", width));
		pfw.SetParameter(String.format("translate %d %s %s", bTranslate, MyUtil.Double2String(tx), MyUtil.Double2String(ty)));
		pfw.SetParameter("mirror 1");
		pfw.SetParameter("linear 0");
		pfw.SetParameter(String.format("triangles %d %d %d", Math.round(360.0 / Integer.parseInt(as[1])),
			Math.round(360.0 / Integer.parseInt(as[2])), Math.round(360.0 / Integer.parseInt(as[3]))));
		pfw.SetParameter("n 3");
		pfw.SetParameter("k 8");
		pfw.SetParameter("quasiregular 3");
		pfw.SetParameter(String.format("layers %s", as[6]));
		pfw.SetParameter("skipNumber 0");
		pfw.SetParameter("alternating 0");
		pfw.SetParameter("multic 0");
		WritableImage wi = (WritableImage) pfw.Execute();

		assertEquals(width, (int) wi.getWidth());
		assertEquals(width, (int) wi.getHeight());
		PixelReader pr = wi.getPixelReader();
		double c = width / 2.0, r = width / 2.0;
		int inside = 0, exact = 0;
		Map<Integer, Integer> counts = new HashMap<>();
		for (int y = 0; y < width; y++)
			for (int x = 0; x < width; x++) {
				double d = Math.hypot(x + 0.5 - c, y + 0.5 - c);
				int argb = pr.getArgb(x, y);
				if (d > r + 1.5) {
					assertEquals(0, argb >>> 24, String.format("pixel (%d,%d) outside the disk is not transparent", x, y));
				} else if (d < r - 3) {
					inside++;
					if (argb == RED || argb == GREEN || argb == BLUE) {
						exact++;
						counts.merge(argb, 1, Integer::sum);
					}
				}
			}
		assertTrue(exact >= 0.9 * inside, "only " + exact + " of " + inside + " disk pixels have an input colour");
		// Both triangles are used: red/green from slot 0, blue from slot 1, each a fair share.
		for (int col : new int[] { RED, GREEN, BLUE })
			assertTrue(counts.getOrDefault(col, 0) >= 0.05 * inside,
				String.format("colour %08X covers only %d of %d disk pixels", col, counts.getOrDefault(col, 0), inside));
	}
}
