package nl.velrero.tesselmaven;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.image.Image;
import javafx.scene.image.PixelReader;
import javafx.stage.Stage;

/**
 * Transform › Background image › Circle Inversion from the menu of the running program, with
 * nearest sampling, on a 64x48 four-colour input. The other background transforms run the
 * MyTransform code that TransformTessellatedTest runs, with other coordinates.
 */
class TransformTest extends TissellatorHarness.Started {

	static final int W = 64, H = 48;
	static final int[] COLOURS = { 0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFF00 };

	/**
	 * Circle Inversion Background on an input the user loaded (Load Background), sampled Nearest
	 * (Extra › Settings), with the dialog's default line: the PNG that Save Transform writes is the
	 * input's square grown by the border on every side. The watermark the unregistered program
	 * stamps into its bottom-left corner is left out of the colour check.
	 */
	@Test
	void CircleInversionFromTheMenuWritesTheInvertedBackground() throws Exception {
		Path in = sHome.resolve("quadrants.png"), saved = sHome.resolve("inverted.png");
		TissellatorHarness.WritePng(in, W, H, (x, y) -> COLOURS[(x < W / 2 ? 0 : 1) + (y < H / 2 ? 0 : 2)]);	// four flat quadrants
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
		Image wm = new Image(MyImage.class.getResource(MyImage.mWatermarkName).toString());
		Rectangle2D mark = new Rectangle2D(0, size - wm.getHeight() - 10, wm.getWidth(), wm.getHeight());
		AssertFilledWithInputColours("CircleInversion", SwingFXUtils.toFXImage(ImageIO.read(saved.toFile()), null), size, size, mark);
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

	/** out has size w x h, is 90% filled, with each input colour and no other (outside skip). */
	static void AssertFilledWithInputColours(String name, Image out, int w, int h, Rectangle2D skip) {
		assertNotNull(out, name + " returned no image");
		assertEquals(w, (int) out.getWidth(), name + " width");
		assertEquals(h, (int) out.getHeight(), name + " height");

		Set<Integer> allowed = new HashSet<>();
		for (int c : COLOURS) allowed.add(c);
		Set<Integer> seen = new HashSet<>();
		PixelReader pr = out.getPixelReader();
		int filled = 0, area = 0;
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				if (skip.contains(x, y)) continue;
				area++;
				int argb = pr.getArgb(x, y);
				if ((argb >>> 24) == 0) continue;
				filled++;
				assertTrue(allowed.contains(argb),
					String.format("%s pixel (%d,%d) = %08X is not an input colour", name, x, y, argb));
				seen.add(argb);
			}
		assertTrue(filled >= 0.9 * area, name + ": only " + filled + " of " + area + " pixels filled");
		assertEquals(COLOURS.length, seen.size(), name + " should use every input colour, used " + seen.size());
	}
}
