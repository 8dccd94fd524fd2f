package nl.velrero.tesselmaven;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.junit.jupiter.api.Test;

import javafx.scene.control.CheckBox;
import javafx.stage.Stage;

/**
 * Transform › Background image › Circle Background with "Create animation", as an unregistered
 * user runs it from the menu: Dlg_Tr_Circle → Dlg_Animation → frames → AnimatedGifEncoder →
 * ~/tissellator/ani_&lt;session&gt;.gif → Save Animation (native dialog, cancelled by xdotool).
 */
class AnimationTest extends TissellatorHarness.Started {

	@Test
	void CircleBackgroundAnimationWritesGifOfCyclesTimesFrames() throws Exception {
		assertTrue(TissellatorHarness.HasXdotool(),
				"xdotool is needed to cancel the native 'Save Animation' file dialog");
		assertFalse(Common.mRegistration.mRegistered, "runs as an unregistered user");
		final int cycles = 2;
		final int frames = 3;

		CompletableFuture<Void> action = sH.Fire("Circle Background");
		try {
			TickCreateAnimation(action);

			// Dlg_Animation: duration, cycles and frames.
			sH.Answer("Animation", action, "600", "" + cycles, "" + frames);

			// The frames are rendered and the GIF finished before SaveGif opens its chooser.
			boolean chooser = TissellatorHarness.AwaitNative("Save Animation", action, 120);
			if (!chooser && action.isDone()) {
				action.get(); // the handler's exception, if it threw
			}
			assertTrue(chooser, "the 'Save Animation' dialog did not open");

			File gif = sHome.resolve("tissellator").resolve(String.format("ani_%d.gif", Common.mSession)).toFile();
			assertTrue(gif.isFile(), "GIF written to " + gif);
			ImageReader r = ImageIO.getImageReadersByFormatName("gif").next();
			try (ImageInputStream in = ImageIO.createImageInputStream(gif)) {
				r.setInput(in);
				assertEquals(cycles * frames, r.getNumImages(true), "GIF frames = cycles x frames");
				// Unregistered: the animation size is forced to the default animation size.
				assertEquals(MyTransform.mDefaultAniWidth, r.getWidth(0), "frame width");
				assertEquals(MyTransform.mDefaultAniHeight, r.getHeight(0), "frame height");
				BufferedImage f0 = r.read(0);
				BufferedImage f1 = r.read(1);
				assertNotNull(f0);
				assertFalse(SamePixels(f0, f1), "the origin moves between frames");
			} finally {
				r.dispose();
			}
		} finally {
			TissellatorHarness.CancelNative("Save Animation", action);
		}
		action.get(TissellatorHarness.TIMEOUT_S, TimeUnit.SECONDS);
		assertEquals("Info: Saving Animation", TissellatorHarness.Status());
	}

	@Test
	void ZeroFramesIsRefusedByTheDialog() throws Exception {
		CompletableFuture<Void> action = sH.Fire("Circle Background");
		TickCreateAnimation(action);
		sH.Answer("Animation", action, null, null, "0");
		action.get(TissellatorHarness.TIMEOUT_S, TimeUnit.SECONDS);
		assertEquals("Error: Number of frames must be positive.", TissellatorHarness.Status());
	}

	/** Dlg_Tr_Circle: "Create animation" ticked, so the parameter line ends in '+', then OK. */
	static void TickCreateAnimation(CompletableFuture<Void> action) throws Exception {
		Stage circle = sH.AwaitTitled("Transform into circle", action);
		TissellatorHarness.OnFx(() -> {
			TissellatorHarness.Find(TissellatorHarness.Pane(circle).getContent(), CheckBox.class).setSelected(true);
			TissellatorHarness.PressOk(circle);
			return null;
		});
	}

	static boolean SamePixels(BufferedImage a, BufferedImage b) {
		if (a.getWidth() != b.getWidth() || a.getHeight() != b.getHeight()) {
			return false;
		}
		for (int y = 0; y < a.getHeight(); y++) {
			for (int x = 0; x < a.getWidth(); x++) {
				if (a.getRGB(x, y) != b.getRGB(x, y)) {
					return false;
				}
			}
		}
		return true;
	}
}
