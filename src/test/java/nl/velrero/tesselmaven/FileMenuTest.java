package nl.velrero.tesselmaven;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;

import javafx.geometry.Point2D;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The File menu's jobs as a user does them in the running program; the native file dialogs are
 * answered with xdotool.
 */
class FileMenuTest extends TissellatorHarness.Started {

	@Test
	void NewWithoutClickingAMinorGivesTheFirstEnabledOne() throws Exception {
		sH.New(1, 0).get(TissellatorHarness.TIMEOUT_S, TimeUnit.SECONDS);
		// Unregistered, triangle 39 is disabled: the first that can be chosen is 79.
		assertEquals(79, ((TsConfig) sH.Get("mTsConfig")).mMinor);
	}

	@Test
	void SaveAsThenOpenAfterAnotherNewGivesTheSavedOutline() throws Exception {
		sH.New(2, 41).get(TissellatorHarness.TIMEOUT_S, TimeUnit.SECONDS);
		String saved = TsConfigTestUtil.Saved(sH.Get("mTsConfig"));
		Path file = sHome.resolve("my quad.tis");
		TissellatorHarness.ChooseNative("Save Project", file, sH.Fire("Save As"));

		sH.New(4, 7).get(TissellatorHarness.TIMEOUT_S, TimeUnit.SECONDS);
		assertEquals(7, ((TsConfig) sH.Get("mTsConfig")).mMinor);
		CompletableFuture<Void> open = sH.Fire("Open");
		TissellatorHarness.ChooseNative("Open Project", file, open);

		TsConfig c = sH.Get("mTsConfig");
		assertEquals(41, c.mMinor);
		assertEquals(saved, TsConfigTestUtil.Saved(c));
		TissellatorHarness.Item(sH.mStage, file.toString());
		// The recent list as the program saves it on exit, read back as the next start does.
		((RecentFiles) sH.Get("mRecentFiles")).Exit();
		RecentFiles next = new RecentFiles();
		next.Init();
		assertEquals(file.toString(), next.Give(0));
	}

	@Test
	void SaveBeforeNewThatCantBeWrittenKeepsTheProject() throws Exception {
		sH.New(2, 41).get(TissellatorHarness.TIMEOUT_S, TimeUnit.SECONDS);
		Path dir = Files.createDirectories(sHome.resolve("stick"));
		TissellatorHarness.ChooseNative("Save Project", dir.resolve("p.tis"), sH.Fire("Save As"));
		// the project's folder is gone, and an edit waits to be saved
		Files.delete(dir.resolve("p.tis"));
		Files.delete(dir);
		TsConfig c = sH.Get("mTsConfig");
		Point2D q = c.maCorners[0].midpoint(c.maCorners[1]);
		sH.ClickAt(q);
		sH.ClickAt(q);
		sH.ClickAt(q.add(10, -20));

		CompletableFuture<Void> action = sH.Fire("New");
		Stage ask = sH.AwaitTitled("There are unsaved data.", action);
		TissellatorHarness.OnFx(() -> {
			TissellatorHarness.PressOk(ask);	// Save
			return null;
		});
		Stage alert = sH.AwaitWindow("the save error", s -> s.getTitle().startsWith("Can't save project"), action);
		TissellatorHarness.OnFx(() -> {
			TissellatorHarness.PressOk(alert);
			return null;
		});
		// New is cancelled: no "New project" dialog, and the edit is still unsaved
		action.get(TissellatorHarness.TIMEOUT_S, TimeUnit.SECONDS);
		assertSame(c, sH.Get("mTsConfig"));
		assertNotEquals(0, ((TsConfigBup) sH.Get("mTsConfigBup")).IsSaved());
	}

	@Test
	void NewThroughMenuWithParameterDialogGivesTheChosenType() throws Exception {
		CompletableFuture<Void> action = sH.New(12, 2411);
		sH.Answer("IH41a", action, "7", "1.5", "0");	// radials, ratio, skew
		action.get(TissellatorHarness.TIMEOUT_S, TimeUnit.SECONDS);

		assertEquals("Tessellation: IH41a,   Circle", TissellatorHarness.OnFx(() -> sH.mStage.getTitle()));
		// a rhombus about the centre: corner 3 is corner 0 turned by a seventh of a turn, corner
		// 1 is corner 0 scaled by the ratio
		Point2D[] k = ((TsConfig) sH.Get("mTsConfig")).maCorners;
		assertEquals(4, k.length);
		assertEquals(360.0 / 7, k[0].angle(k[3]), 1e-9);
		assertEquals(1.5, k[1].magnitude() / k[0].magnitude(), 1e-9);
		assertEquals(0, k[1].angle(k[0]), 1e-9);
	}

	@Test
	void ExportImageWritesThePngOfTheView() throws Exception {
		sH.New(2, 41).get(TissellatorHarness.TIMEOUT_S, TimeUnit.SECONDS);
		Path file = sHome.resolve("view.png");
		TissellatorHarness.ChooseNative("Export Image", file, sH.Fire("Export Image"));

		BufferedImage png = ImageIO.read(file.toFile());
		assertEquals(960, png.getWidth());
		assertEquals(640, png.getHeight());
		// the outline in its default colour (light grey) at the middle of side 0, and the tile
		// and its neighbour across side 1 filled in different colours
		Point2D[] k = ((TsConfig) sH.Get("mTsConfig")).maCorners;
		Point2D side = sH.Screen(k[0].midpoint(k[1]));
		assertEquals(0xFFD3D3D3, png.getRGB((int) side.getX(), (int) side.getY()));
		Point2D tile = sH.Screen(k[0].midpoint(k[2])), next = sH.Screen(k[0].midpoint(k[2]).add(k[1]).subtract(k[0]));
		assertNotEquals(png.getRGB((int) tile.getX(), (int) tile.getY()), png.getRGB((int) next.getX(), (int) next.getY()));
	}

	@Test
	void ExportOutlineAsSvgGivesAPolygonThroughAnEditedPoint() throws Exception {
		sH.New(2, 41).get(TissellatorHarness.TIMEOUT_S, TimeUnit.SECONDS);
		TsConfig c = sH.Get("mTsConfig");
		Point2D q = c.maCorners[0].midpoint(c.maCorners[1]), moved = q.add(10, -20);
		sH.ClickAt(q);
		sH.ClickAt(q);
		sH.ClickAt(moved);

		String title = "Export Outline as SVG";
		CompletableFuture<Void> action = sH.Fire(title);
		Stage dialog = sH.AwaitTitled(title, action);
		TissellatorHarness.OnFx(() -> {
			TissellatorHarness.Find(TissellatorHarness.Pane(dialog).getContent(), TextField.class).setText("2");	// scale
			TissellatorHarness.PressOk(dialog);
			return null;
		});
		Path file = sHome.resolve("outline.svg");
		TissellatorHarness.ChooseNative(title, file, action);

		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		NodeList polygons = f.newDocumentBuilder().parse(file.toFile()).getElementsByTagName("polygon");
		assertEquals(1, polygons.getLength());
		Point2D expected = sH.Screen(moved).multiply(2);
		double nearest = Double.MAX_VALUE;
		for (String xy : ((Element) polygons.item(0)).getAttribute("points").trim().split("\\s+")) {
			String[] v = xy.split(",");
			nearest = Math.min(nearest, expected.distance(Double.parseDouble(v[0]), Double.parseDouble(v[1])));
		}
		assertEquals(0, nearest, 1e-5);
	}
}
