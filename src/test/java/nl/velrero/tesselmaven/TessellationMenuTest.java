/*
 * Drives the running, unregistered program through the Tessellation menu and the toolbar's Subst
 * button, on PNG backgrounds written into the class's temporary home. Each test begins with File ›
 * New through the harness, which also dismisses an unsaved-data prompt left by an earlier test,
 * since every test in the class shares one started program. Menu items are fired as futures; Java
 * dialogs are answered by title with sH.Answer, and native file choosers with ChooseNative, which
 * also waits for the handler to return. Results are checked by reading the written PNG, SVG and
 * .tis files back and by reading program fields through reflection.
 */
package nl.velrero.tesselmaven;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import nl.velrero.subst.Subst;

import javafx.application.Platform;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.image.Image;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;
import javafx.stage.Stage;

/**
 * The Tessellation menu's jobs and the toolbar's Subst button as a user does them in the running
 * (unregistered) program, on backgrounds the test makes; native file dialogs are answered with
 * xdotool.
 */
class TessellationMenuTest extends TissellatorHarness.Started {

	static final int RED = 0xffc03020, BLUE = 0xff2040c0, GREEN = 0xff30a040, YELLOW = 0xffe0c020,
			PURPLE = 0xffa030b0;

	/** A 960×640 PNG (the view's size) in sHome, a board of 8×8 squares of colours a and b. */
	static Path Background(String name, int a, int b) throws Exception {
		// Pixel (x, y) takes a when x / 8 + y / 8 is even: (8, 0) gives 1, so b, and (8, 8) gives
		// 2, so a; with a equal to b the image is plain.
		return TissellatorHarness.WritePng(sHome.resolve(name), 960, 640, (x, y) -> (x / 8 + y / 8) % 2 == 0 ? a : b);
	}

	/** The colours (ARGB) of the rows of a saved PNG above its watermark (the lowest 100 rows). */
	static Set<Integer> Colours(BufferedImage bi) {
		// A set, so each colour counts once however many pixels carry it.
		Set<Integer> cs = new TreeSet<>();
		// For a 640-row image this reads rows 0 to 539; an image of 100 rows or fewer gives an
		// empty set.
		for (int y = 0; y < bi.getHeight() - 100; y++) {
			for (int x = 0; x < bi.getWidth(); x++) {
				cs.add(bi.getRGB(x, y));
			}
		}
		return cs;
	}

	/** The colour of an image's top left pixel. */
	static int Colour(Image img) throws Exception {
		return TissellatorHarness.OnFx(() -> img.getPixelReader().getArgb(0, 0));
	}

	/** The pixels of the canvas the tiles are drawn on. */
	static int[] Drawing() throws Exception {
		Canvas c = sH.Get("mCanvasPt");
		return TissellatorHarness.OnFx(() -> {
			// Snapshots must be taken on the FX thread, hence OnFx.
			WritableImage wi = c.snapshot(null, null);
			int w = (int) wi.getWidth(), h = (int) wi.getHeight();
			int[] px = new int[w * h];
			// The scanline stride is w, so pixel (x, y) ends up at index y * w + x.
			wi.getPixelReader().getPixels(0, 0, w, h, PixelFormat.getIntArgbInstance(), px, 0, w);
			return px;
		});
	}

	/** A well-formed SVG's viewBox followed by the x, y of every point of its polylines. */
	static List<String> Svg(Path svg) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		// Keeps the parser from fetching a DTD that the SVG may declare.
		f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Element root = f.newDocumentBuilder().parse(svg.toFile()).getDocumentElement();
		// Copied into an ArrayList because List.of is unmodifiable; index 0 stays the viewBox and
		// every later entry is one "x,y" token.
		List<String> out = new ArrayList<>(List.of(root.getAttribute("viewBox")));
		NodeList pls = root.getElementsByTagName("polyline");
		for (int i = 0; i < pls.getLength(); i++) {
			out.addAll(List.of(((Element) pls.item(i)).getAttribute("points").trim().split("\\s+")));
		}
		return out;
	}

	/** File › New quadrilateral 2/41, then Tessellation › Load Background of a two-colour PNG. */
	static Path QuadOnBackground(String name) throws Exception {
		sH.New(2, 41).get(TissellatorHarness.TIMEOUT_S, TimeUnit.SECONDS);
		Path bg = Background(name, RED, BLUE);
		// ChooseNative returns only after the Load Background handler has returned, so the
		// background is in place for the caller.
		TissellatorHarness.ChooseNative("Select image", bg, sH.Fire("Load Background"));
		return bg;
	}

	@Test
	void LoadBackgroundThenSaveOutlineImageKeepsItsConfigByThePngName() throws Exception {
		Path bg = QuadOnBackground("bg6.png");
		Path png = sHome.resolve("mypng.png");
		TissellatorHarness.ChooseNative("Save Outline", png, sH.Fire("Save Outline Image"));

		BufferedImage bi = ImageIO.read(png.toFile());
		assertEquals(960, bi.getWidth());
		assertEquals(640, bi.getHeight());
		assertTrue(Colours(bi).contains(0xffff0000), "the outline drawn in red");
		// The configuration is matched by an 8-digit and 6-digit numeric prefix followed by the
		// PNG's base name.
		File[] tis = sHome.resolve(Common.mProgramFilename).toFile().listFiles((d, n) -> n.matches("\\d{8}_\\d{6}_mypng\\.tis"));
		assertEquals(1, tis.length, "the outline's configuration in the user directory");
		String saved = Files.readString(tis[0].toPath());
		assertTrue(saved.startsWith("version 1 # TISSELLATOR\n" + TsConfigTestUtil.Saved(sH.Get("mTsConfig"))), saved);
		assertTrue(saved.contains("\nbackground " + bg + "\n"), saved);
	}

	@Test
	void CreateTessellationTilesTheBackgroundsColoursAtTheUnregisteredSize() throws Exception {
		QuadOnBackground("bg7.png");
		Path png = sHome.resolve("tess.png");
		TissellatorHarness.ChooseNative("Save Tessellation", png, sH.Fire("Create Tessellation"));

		BufferedImage bi = ImageIO.read(png.toFile());
		// The written size differs from the 960×640 view.
		assertEquals(1250, bi.getWidth());
		assertEquals(960, bi.getHeight());
		// Equality, not containment: above the watermark no colour but the two background colours
		// may appear.
		assertEquals(Set.of(RED, BLUE), Colours(bi));
	}

	@Test
	void MultiBackgroundsLoadCycleSurviveARefusedListAndTileTheSpiral() throws Exception {
		CompletableFuture<Void> nw = sH.New(11, 4);
		// No texts: the type's parameter dialog is accepted with its values as shown.
		sH.Answer(TsConfig.GetName(11, 4)[0], nw);
		nw.get(TissellatorHarness.TIMEOUT_S, TimeUnit.SECONDS);
		// The spiral of 3 leaves has 2 images by its own rule; the user asks for 3.
		String[] bgs = { Background("multiA.png", GREEN, GREEN).toString(),
				Background("multiB.png", YELLOW, YELLOW).toString(), Background("multiC.png", PURPLE, PURPLE).toString() };

		CompletableFuture<Void> load = sH.Fire("Load Multi Background");
		// The first dialog takes the count; the second takes one path per text field, in order.
		sH.Answer("Multi Tessellation", load, "3");
		sH.Answer("Multi background images", load, bgs);
		load.get(TissellatorHarness.TIMEOUT_S, TimeUnit.SECONDS);
		// The first listed image becomes the input, and each Cycle moves on to the next.
		assertEquals(GREEN, Colour(sH.Get("mInputImage")));
		sH.Fire("Cycle Multi Background").get(TissellatorHarness.TIMEOUT_S, TimeUnit.SECONDS);
		assertEquals(YELLOW, Colour(sH.Get("mInputImage")));
		// A list whose fourth file does not load is refused and keeps the list and count.
		load = sH.Fire("Load Multi Background");
		sH.Answer("Multi Tessellation", load, "4");
		// The paths dialog is accepted as it stands, so with a count of 4 the fourth entry names
		// no file that loads.
		sH.Answer("Multi background images", load);
		// The refusal alert carries the menu item's title and is closed with OK.
		sH.Answer("Load Multi Background", load);	// the alert
		load.get(TissellatorHarness.TIMEOUT_S, TimeUnit.SECONDS);
		assertEquals(List.of(bgs), sH.Get("mMultiBkgr"));
		assertEquals(3, ((TsConfig) sH.Get("mTsConfig")).mNom);

		Path png = sHome.resolve("multi.png");
		TissellatorHarness.ChooseNative("Save Multi Tessellation", png, sH.Fire("Create Multi Tessellation"));
		BufferedImage bi = ImageIO.read(png.toFile());
		assertEquals(1250, bi.getWidth());
		assertTrue(Colours(bi).containsAll(Set.of(GREEN, YELLOW, PURPLE)), "tiles of the 3 backgrounds");
	}

	@Test
	void TilesExportAsSvgInsideTheAreaAndSubstRedrawsWithNewIterations() throws Exception {
		// The type's name is also the title of its parameter dialog.
		String chair = TsConfig.GetName(13, 1)[0];
		CompletableFuture<Void> nw = sH.New(13, 1);
		// 3 iterations, which give the 64 records checked below (4 × 4 × 4).
		sH.Answer(chair, nw, "3");
		nw.get(TissellatorHarness.TIMEOUT_S, TimeUnit.SECONDS);

		CompletableFuture<Void> export = sH.Fire("Export Tiles as SVG");
		Stage d = sH.AwaitTitled("Export Tiles as SVG", export);
		TissellatorHarness.OnFx(() -> {
			// "Fully inside area"
			TissellatorHarness.Find(TissellatorHarness.Pane(d).getContent(), ChoiceBox.class).getSelectionModel().select(3);
			return null;
		});
		// Width and height of the area; the viewBox is expected to echo them.
		sH.Answer("Export Tiles as SVG", export, "800", "600");
		Path svg = sHome.resolve("tiles.svg");
		TissellatorHarness.ChooseNative("Export Tiles as SVG", svg, export);
		List<String> tiles = Svg(svg);
		assertEquals("0 0 800 600", tiles.get(0));
		assertTrue(tiles.size() > 1, "tiles written");
		for (String xy : tiles.subList(1, tiles.size())) {
			double x = Double.parseDouble(xy.split(",")[0]), y = Double.parseDouble(xy.split(",")[1]);
			// Each point must lie in [0, 800) × [0, 600), with the upper bounds excluded.
			assertTrue(x >= 0 && x < 800 && y >= 0 && y < 600, xy);
		}

		int[] before = Drawing();
		// The same Subst object is read again after the press, so the test expects its records to
		// be replaced in place.
		Subst chairs = ((TsConfig) sH.Get("mTsConfig")).mSubst;
		assertEquals(64, chairs.maRecords.size(), "a chair splits into 4 chairs 3 times");
		Button subst = sH.Get("mBtSubst");
		// The button is fired on the FX thread, and the future completes when its handler returns,
		// as Fire does for menu items.
		CompletableFuture<Void> press = CompletableFuture.runAsync(subst::fire, Platform::runLater);
		// 2 iterations: 4 × 4 gives 16 records.
		sH.Answer(chair, press, "2");
		press.get(TissellatorHarness.TIMEOUT_S, TimeUnit.SECONDS);
		assertEquals(16, chairs.maRecords.size(), "a chair splits into 4 chairs 2 times");
		assertFalse(Arrays.equals(before, Drawing()), "the drawing changed");
	}
}
