package nl.velrero.tesselmaven;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import javafx.application.Platform;
import javafx.geometry.Point2D;
import javafx.scene.image.Image;
import javafx.scene.image.PixelReader;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;

/**
 * Transform › Background image: each transform run as the (unregistered / default) menu handler
 * runs it, with nearest sampling (mAntiAliasing 0), on a 64x48 four-colour input.
 */
class TransformTest {

	static final int W = 64, H = 48;
	static final int[] COLOURS = { 0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFF00 };

	@BeforeAll
	static void Setup() {
		try {
			Platform.startup(() -> {});
		} catch (IllegalStateException e) {
			// already started by another test
		}
	}

	/** Four flat quadrants: red, green / blue, yellow. */
	static WritableImage Input() {
		WritableImage img = new WritableImage(W, H);
		PixelWriter pw = img.getPixelWriter();
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++)
				pw.setArgb(x, y, COLOURS[(x < W / 2 ? 0 : 1) + (y < H / 2 ? 0 : 2)]);
		return img;
	}

	/** Background coordinates as the handlers set them; Circle alone flips to bottom-left. */
	static <T extends MyTransform> T Coords(T mtr, Image in, boolean circle) {
		Point2D origin = new Point2D(0.0, 0.0);
		Point2D dh = new Point2D((int) in.getWidth(), 0.0);
		Point2D dv = new Point2D(0.0, (int) in.getHeight());
		if (circle) {
			origin = origin.add(dv);
			dv = dv.multiply(-1.0);
		}
		mtr.SetCoordinates(origin, dh, dv);
		return mtr;
	}

	static WritableImage CircleInversion(Image in) {
		String[] as = Dlg_Tr_Inversion.GetDefaultParameters().split(" ");
		int nBorder = Integer.parseInt(as[0]);
		double alpha = Double.parseDouble(as[1]);
		MyImage mim = new MyImage(MyImage.MakeWritableImage(in));
		mim = mim.CircleInversion(nBorder, alpha, 0);
		if (Integer.parseInt(as[2]) > 0) {
			mim.FillGaps();
		}
		return mim.mImg;
	}

	/** The default line with its leading size fields (1250 [960]) shrunk to 200 [150], for speed. */
	static String Small(String line, int nSizeFields) {
		String[] as = line.split(" ", nSizeFields + 1);
		return (nSizeFields == 2 ? "200 150 " : "200 ") + as[nSizeFields];
	}

	static Stream<Arguments> Transforms() {
		String inv = Dlg_Tr_Inversion.GetDefaultParameters();
		int invSize = Math.min(W, H) + 2 * Integer.parseInt(inv.split(" ")[0]);
		return Stream.of(
			Arguments.of("Circle", Small(TransformCircle.GetDefaultParameters(), 2), -1,
				(BiFunction<Image, String, WritableImage>) (in, p) -> Coords(new TransformCircle(in, 0), in, true).Exec(p)),
			Arguments.of("Spiral", Small(TransformSpiral.GetDefaultParameters(), 2), -1,
				(BiFunction<Image, String, WritableImage>) (in, p) -> Coords(new TransformSpiral(in, 0), in, false).Exec(p)),
			Arguments.of("DoubleSpiral", Small(TransformDoubleSpiral.GetDefaultParameters(), 2), -1,
				(BiFunction<Image, String, WritableImage>) (in, p) -> Coords(new TransformDoubleSpiral(in, 0), in, false).Exec(p)),
			Arguments.of("MultiSpiral", Small(TransformMultiSpiral.GetDefaultParameters(), 2), -1,
				(BiFunction<Image, String, WritableImage>) (in, p) -> Coords(new TransformMultiSpiral(in, 0), in, false).Exec(p)),
			Arguments.of("PolySpiral", Small(TransformPolySpiral.GetDefaultParameters(), 2), -1,
				(BiFunction<Image, String, WritableImage>) (in, p) -> Coords(new TransformPolySpiral(in, 0), in, false).Exec(p)),
			Arguments.of("SphereSpiral", Small(TransformSphereSpiral.GetDefaultParameters(), 1), -2,
				(BiFunction<Image, String, WritableImage>) (in, p) -> Coords(new TransformSphereSpiral(in, 0), in, false).Exec(p)),
			// Droste gets no SetCoordinates call in the handler.
			Arguments.of("Droste", Small(TransformDroste.GetDefaultParameters(), 2), -1,
				(BiFunction<Image, String, WritableImage>) (in, p) -> new TransformDroste(in, 0).Exec(p)),
			Arguments.of("CircleInversion", invSize + " " + invSize, -1,
				(BiFunction<Image, String, WritableImage>) (in, p) -> CircleInversion(in)));
	}

	/**
	 * sizeMode -1: the line starts with width and height; -2: width only, square output.
	 */
	@ParameterizedTest(name = "{0}")
	@MethodSource("Transforms")
	void BackgroundTransformFillsRequestedSizeWithInputColours(String name, String pars, int sizeMode,
			BiFunction<Image, String, WritableImage> exec) {
		String[] as = pars.split(" ");
		int w = Integer.parseInt(as[0]);
		int h = sizeMode == -2 ? w : Integer.parseInt(as[1]);

		WritableImage out = exec.apply(Input(), pars);

		assertNotNull(out, name + " returned no image");
		assertEquals(w, (int) out.getWidth(), name + " width");
		assertEquals(h, (int) out.getHeight(), name + " height");

		Set<Integer> allowed = new HashSet<>();
		for (int c : COLOURS) allowed.add(c);
		Set<Integer> seen = new HashSet<>();
		PixelReader pr = out.getPixelReader();
		int filled = 0;
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				int argb = pr.getArgb(x, y);
				if ((argb >>> 24) == 0) continue;
				filled++;
				assertTrue(allowed.contains(argb),
					String.format("%s pixel (%d,%d) = %08X is not an input colour", name, x, y, argb));
				seen.add(argb);
			}
		assertTrue(filled >= 0.9 * w * h, name + ": only " + filled + " of " + (w * h) + " pixels filled");
		assertEquals(COLOURS.length, seen.size(), name + " should use every input colour, used " + seen.size());
	}
}
