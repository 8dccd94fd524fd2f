package nl.velrero.tesselmaven;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Slider;
import javafx.scene.image.Image;
import javafx.scene.image.PixelReader;
import javafx.stage.Stage;

/**
 * The Transform menu of the running program, unregistered, with nearest sampling, on inputs of
 * four flat colours: Background image › Circle Inversion, and Tessellated image › Circle and
 * Hyperbolic from a created tessellation.
 */
class TransformTest extends TissellatorHarness.Started {

	static final int W = 64, H = 48;
	static final List<Integer> COLOURS = List.of(0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFF00);

	/**
	 * Circle Inversion Background on an input the user loaded (Load Background), sampled Nearest
	 * (Extra › Settings), with the dialog's default line: the PNG that Save Transform writes is the
	 * input's square grown by the border on every side.
	 */
	@Test
	void CircleInversionFromTheMenuWritesTheInvertedBackground() throws Exception {
		Path in = sHome.resolve("quadrants.png"), saved = sHome.resolve("inverted.png");
		TissellatorHarness.WritePng(in, W, H, (x, y) -> COLOURS.get((x < W / 2 ? 0 : 1) + (y < H / 2 ? 0 : 2)));	// four flat quadrants
		TissellatorHarness.ChooseNative("Select image", in, sH.Fire("Load Background"));
		String[] as = Dlg_Tr_Inversion.GetDefaultParameters().split(" ");
		int before = Settings.antiAliasing;
		SetAntiAliasing(0);
		try {
			CompletableFuture<Void> action = sH.Fire("Circle Inversion Background");
			String title = "Transform into Circle Inversion";
			Stage dlg = sH.AwaitTitled(title, action);
			TissellatorHarness.OnFx(() -> {
				TissellatorHarness.Find(TissellatorHarness.Pane(dlg).getContent(), CheckBox.class).setSelected(Integer.parseInt(as[2]) > 0);
				return null;
			});
			sH.Answer(title, action, as[0], as[1]);
			TissellatorHarness.ChooseNative("Save Transform", saved, action);
		} finally {
			SetAntiAliasing(before);
		}
		int size = Math.min(W, H) + 2 * Integer.parseInt(as[0]);
		AssertFilledWithColours("CircleInversion", saved, size, size, 0.9, Set.copyOf(COLOURS));
	}

	/**
	 * File › New hexagon 4/7 on a background of 24-pixel blocks, zoomed out with the slider to 0.4
	 * so that one cell of the created tessellation fits its 1250x960 image, then Create
	 * Tessellation, Circle Tessellation and Hyperbolic Tessellation, sampled Nearest. Unregistered,
	 * the transforms ask nothing and take their default lines. Each PNG has the default size
	 * (Hyperbolic: a square disk) and only the colours of the created tessellation, which blends
	 * the input's at its seams.
	 */
	@Test
	void TessellatedTransformsFromTheMenuWriteTheCreatedTessellation() throws Exception {
		sH.New(4, 7).get(TissellatorHarness.TIMEOUT_S, TimeUnit.SECONDS);
		Path in = sHome.resolve("blocks.png"), tess = sHome.resolve("tess.png");
		Path circle = sHome.resolve("circle.png"), hyper = sHome.resolve("hyper.png");
		TissellatorHarness.WritePng(in, 960, 640, (x, y) -> COLOURS.get((x / 24 + y / 24) % 4));
		TissellatorHarness.ChooseNative("Select image", in, sH.Fire("Load Background"));
		Slider zoom = sH.Get("mZoomLevel");
		TissellatorHarness.OnFx(() -> {
			zoom.setValue(Math.log10(0.4));
			return null;
		});
		int before = Settings.antiAliasing;
		SetAntiAliasing(0);
		try {
			TissellatorHarness.ChooseNative("Save Tessellation", tess, sH.Fire("Create Tessellation"));
			TissellatorHarness.ChooseNative("Save Transform", circle, sH.Fire("Circle Tessellation"));
			TissellatorHarness.ChooseNative("Save Transform", hyper, sH.Fire("Hyperbolic Tessellation"));
		} finally {
			SetAntiAliasing(before);
		}
		String[] cs = TransformCircle.GetDefaultParameters().split(" ");
		int d = Integer.parseInt(Dlg_Tr_Hyperbolic.GetDefaultParameters().split(" ")[0]);
		Set<Integer> created = Count(Read(tess), Mark(960)).keySet();
		AssertFilledWithColours("Circle", circle, Integer.parseInt(cs[0]), Integer.parseInt(cs[1]), 0.9, created);
		// the disk fills pi/4 of its square
		AssertFilledWithColours("Hyperbolic", hyper, d, d, 0.75, created);
	}

	/** Extra › Settings: the anti-aliasing choice set to i (0 Nearest), then OK. */
	static void SetAntiAliasing(int i) throws Exception {
		CompletableFuture<Void> action = sH.Fire("Settings");
		Stage dlg = sH.AwaitTitled("Tissellator", action);
		TissellatorHarness.OnFx(() -> {
			TissellatorHarness.Find(TissellatorHarness.Pane(dlg).getContent(), ChoiceBox.class).getSelectionModel().select(i);
			TissellatorHarness.PressOk(dlg);
			return null;
		});
		action.get(TissellatorHarness.TIMEOUT_S, TimeUnit.SECONDS);
	}

	static Image Read(Path p) throws Exception {
		return SwingFXUtils.toFXImage(ImageIO.read(p.toFile()), null);
	}

	/** Where the unregistered program stamps its watermark into an image of height h. */
	static Rectangle2D Mark(int h) {
		Image wm = new Image(MyImage.class.getResource(MyImage.mWatermarkName).toString());
		return new Rectangle2D(0, h - wm.getHeight() - 10, wm.getWidth(), wm.getHeight());
	}

	/** The number of pixels of each colour of img outside skip, all transparent ones as 0. */
	static Map<Integer, Integer> Count(Image img, Rectangle2D skip) {
		Map<Integer, Integer> n = new HashMap<>();
		PixelReader pr = img.getPixelReader();
		for (int y = 0; y < (int) img.getHeight(); y++) {
			for (int x = 0; x < (int) img.getWidth(); x++) {
				int argb = pr.getArgb(x, y);
				if (!skip.contains(x, y)) {
					n.merge((argb >>> 24) == 0 ? 0 : argb, 1, Integer::sum);
				}
			}
		}
		return n;
	}

	/**
	 * The PNG has size w x h and, outside its watermark, is filled for at least share of it, with
	 * allowed colours only and with each input colour.
	 */
	static void AssertFilledWithColours(String name, Path png, int w, int h, double share, Set<Integer> allowed) throws Exception {
		Image out = Read(png);
		assertEquals(w, (int) out.getWidth(), name + " width");
		assertEquals(h, (int) out.getHeight(), name + " height");

		Map<Integer, Integer> n = Count(out, Mark(h));
		int area = n.values().stream().mapToInt(Integer::intValue).sum();
		int filled = area - n.getOrDefault(0, 0);
		n.remove(0);
		assertTrue(filled >= share * area, name + ": only " + filled + " of " + area + " pixels filled");
		Set<Integer> others = new HashSet<>(n.keySet());
		others.removeAll(allowed);
		assertTrue(others.isEmpty(), name + " has " + others.size() + " colours not allowed");
		assertTrue(n.keySet().containsAll(COLOURS), name + " should use every input colour");
	}
}
