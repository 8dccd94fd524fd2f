package nl.velrero.poincare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.javafx.application.ParametersImpl;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import nl.velrero.tesselmaven.TissellatorHarness;

/**
 * PoincareFx: the command line (--i= --o=) and, in its window with its menu items and buttons
 * fired, Load Points / Save Points, Draw, and Load Image then Compute and HyperFile; its native
 * file dialogs are answered with xdotool. JavaFX needs a display (xvfb-run on a machine without
 * one).
 */
class PoincareFxTest {

	static final int RED = 0xFFCC2200;

	@BeforeAll
	static void Setup() {
		try {
			Platform.startup(() -> {});
		} catch (IllegalStateException e) {
			// already started by another test
		}
		// Hiding a test's window must not end the toolkit for later tests.
		Platform.setImplicitExit(false);
	}

	/** The windows' start cleared it; the wrapper that later tests run has no view. */
	@AfterAll
	static void TearDown() {
		PoincareDiskFx.mbCommandLine = true;
	}

	/** A 64x64 image dir/in.png of one colour, RED. */
	static Path WriteImage(Path dir) throws Exception {
		return TissellatorHarness.WritePng(dir.resolve("in.png"), 64, 64, (x, y) -> RED);
	}

	/** Points file with a triangle inside the image dir/in.png, named in the file as image. */
	static Path WriteJob(Path dir, String image) throws Exception {
		WriteImage(dir);
		Path pts = dir.resolve("points.txt");
		Files.writeString(pts, "version 2\nnof_points 3\n32 4\n4 60\n60 60\nimage " + image + "\nimageSize 200\nlinear 0\nn 3\nk 7\nlayers 0\n");
		return pts;
	}

	/** Every pixel well inside the disk has the input colour; the corners stay transparent. */
	static void AssertDisk(BufferedImage bi, int size) {
		assertEquals(size, bi.getWidth());
		assertEquals(size, bi.getHeight());
		double c = (size - 1) / 2.0;
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				if (Math.hypot(x - c, y - c) < 0.95 * c) {
					assertEquals(RED, bi.getRGB(x, y), String.format("pixel (%d,%d)", x, y));
				}
			}
		}
		assertEquals(0, bi.getRGB(0, 0) >>> 24);
	}

	@Test
	void CommandLineWritesHyperbolicPng(@TempDir Path dir) throws Exception {
		WriteJob(dir, "in.png"); // relative to the working directory
		// JavaFX on the module path, the rest (classes, other jars) on the class path.
		List<String> fx = new ArrayList<>(), other = new ArrayList<>();
		for (String e : System.getProperty("java.class.path").split(File.pathSeparator)) {
			(Paths.get(e).getFileName().toString().startsWith("javafx-") ? fx : other).add(e);
		}
		ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
			"--module-path", String.join(File.pathSeparator, fx), "--add-modules", "javafx.controls,javafx.swing",
			"-cp", String.join(File.pathSeparator, other), "nl.velrero.poincare.PoincareFx", "--i=points.txt", "--o=out.png");
		pb.directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("log.txt").toFile());
		Process p = pb.start();
		assertTrue(p.waitFor(120, TimeUnit.SECONDS), "command line did not end");
		assertEquals(0, p.exitValue(), Files.readString(dir.resolve("log.txt")));
		AssertDisk(ImageIO.read(dir.resolve("out.png").toFile()), 200);
	}

	/** Starts PoincareFx in a window of its own, as Application.launch would (init, then start). */
	static PoincareFx Start() throws Exception {
		// The paint type is static: a fresh program starts with PAINT_TYPE_ORG.
		PoincareDiskFx.mPaintType = PoincareDiskFx.PAINT_TYPE_ORG;
		return TissellatorHarness.OnFx(() -> {
			PoincareFx pf = new PoincareFx();
			ParametersImpl.registerParameters(pf, new ParametersImpl(new String[0]));
			pf.init();
			pf.start(new Stage());
			return pf;
		});
	}

	@Test
	void SavePointsWritesWhatLoadPointsRead(@TempDir Path dir) throws Exception {
		String img = WriteImage(dir).toString();
		Path a = dir.resolve("a.txt"), b = dir.resolve("b.txt");
		Files.writeString(a, "version 2\nnof_points 3\n32.500000 4.250000\n4.000000 60.000000\n60.000000 60.000000\nimage " + img
			+ "\nnof_points2 3\n1.000000 2.000000\n3.000000 4.000000\n5.000000 6.000000\nimage2 " + img
			+ "\nimageSize 321\nimageRandom\nimageRandomSeed 5000000000\ntranslate 1 0.1 -0.2\nmirror 0\nlinear 1"
			+ "\ntriangles 60 45 30\nn 4\nk 5\nquasiregular 1\nlayers 3\nskipNumber 2\nalternating 1\nmultic 0"
			+ "\ntruncate 0.250000\nrandom 5000000000\nband 2\n");
		PoincareFx pf = Start();
		// Load Points puts the file into the controls, Save Points writes what the controls hold.
		TissellatorHarness.ChooseNative("Load Points", a, TissellatorHarness.Fire(pf.mStage, "Load Points"));
		TissellatorHarness.ChooseNative("Save Points", b, TissellatorHarness.Fire(pf.mStage, "Save Points"));
		TissellatorHarness.OnFx(() -> {
			pf.mStage.hide();
			// Random images are static; later drawings use the images in turn again.
			Polygon.ClearMoreImages();
			return null;
		});
		assertEquals(Files.readAllLines(a), Files.readAllLines(b));
	}

	@Test
	void DrawWithAnotherNKChangesTheTiling() throws Exception {
		PoincareFx pf = Start();
		Polygon c = TissellatorHarness.OnFx(() -> {
			pf.mSbN.setValue(5);
			pf.mSbK.setValue(4);
			pf.mBtDraw.fire();
			return pf.disk.P[0];
		});
		// The centre pentagon of {5,4}: vertices at sqrt(cos(pi/5+pi/4)/cos(pi/5-pi/4)) from the
		// centre, a fifth of a turn apart.
		double r = Math.sqrt(Math.cos(Math.PI / 5 + Math.PI / 4) / Math.cos(Math.PI / 5 - Math.PI / 4));
		Point v0 = c.getVertex(0), v1 = c.getVertex(1);
		assertEquals(r, v0.norm(), 1e-9);
		assertEquals(r, v1.norm(), 1e-9);
		assertEquals(Math.cos(2 * Math.PI / 5), (v0.x * v1.x + v0.y * v1.y) / (r * r), 1e-9);

		PoincareDiskFx disk = TissellatorHarness.OnFx(() -> {
			pf.mCcbQuasi.setValue("Tis");
			pf.mCcbAlt.setValue("Alternating");
			// A seed above 100 turns each tile's vertex types by a random step; the Tis tiles run
			// counter-clockwise, so the step counts down.
			pf.mTfRandomSeed.setText("1000");
			pf.mBtDraw.fire();
			pf.mStage.hide();
			return pf.disk;
		});
		Set<java.awt.Color> colours = new HashSet<>();
		for (int i = 0; i < disk.totalPolygons; i++) {
			colours.add(disk.C[i]);
			for (int j = 0; j < 5; j++) {
				int type = disk.P[i].getVertex(j).type;
				assertTrue(type >= 1 && type <= 5, "type " + type + " of tile " + i);
			}
		}
		assertEquals(2, colours.size(), "an even k alternates two colours");
	}

	@Test
	void TruncateRefusesMoreImagesThanItHasSlots() throws Exception {
		PoincareFx pf = Start();
		TissellatorHarness.OnFx(() -> {
			// 2n + k = 14 slots, one more than the program holds.
			pf.mSbN.setValue(3);
			pf.mSbK.setValue(8);
			pf.mCbTruncate.fire();
			pf.mStage.hide();
			return null;
		});
		assertFalse(pf.mCbTruncate.isSelected());
		assertEquals(1, pf.mTimageSize);
		assertEquals("*** Too many images for Truncate", pf.mStatus.getText());
	}

	@Test
	void PanFollowsTheMouse() throws Exception {
		PoincareFx pf = Start();
		Rectangle2D[] views = TissellatorHarness.OnFx(() -> {
			List<Node> layers = ((Pane) pf.ivBase.getParent()).getChildren();
			Node top = layers.get(layers.size() - 1);
			Mouse(top, MouseEvent.MOUSE_PRESSED, 100);
			Mouse(top, MouseEvent.MOUSE_DRAGGED, 110);
			Rectangle2D moved = pf.ivBase.getViewport();
			// The mouse stays where it is: so does the image.
			Mouse(top, MouseEvent.MOUSE_DRAGGED, 110);
			Rectangle2D held = pf.ivBase.getViewport();
			pf.mStage.hide();
			return new Rectangle2D[] { moved, held };
		});
		assertTrue(views[0].getMinX() < 0, "dragged to the right, the view's left edge moves left: " + views[0]);
		assertEquals(views[0], views[1]);
	}

	/** A primary-button mouse event of the given type at (x, 100) on node. */
	static void Mouse(Node node, javafx.event.EventType<MouseEvent> type, double x) {
		Event.fireEvent(node, new MouseEvent(type, x, 100, x, 100, MouseButton.PRIMARY, 1, false, false, false, false, true,
			false, false, false, false, false, null));
	}

	@Test
	void LoadImageThenComputeAndHyperFileMapItOntoTheDisk(@TempDir Path dir) throws Exception {
		Path tri = dir.resolve("tri.txt");
		Files.writeString(tri, "nof_points 3\n32 4\n4 60\n60 60\n");
		PoincareFx pf = Start();
		TissellatorHarness.ChooseNative("Select Picture", WriteImage(dir), TissellatorHarness.Fire(pf.mStage, "Load Image"));
		// The triangle that Compute maps; the file names no image, so the loaded one stays.
		TissellatorHarness.ChooseNative("Load Points", tri, TissellatorHarness.Fire(pf.mStage, "Load Points"));
		// HyperFile writes the disk at the size typed to TisWriter.sHyper, here a file of the test as
		// --o= would name it.
		String hyper = TisWriter.sHyper;
		TisWriter.sHyper = dir.resolve("hyper.png").toString();
		Image out;
		try {
			out = TissellatorHarness.OnFx(() -> {
				pf.mBtCompute.fire();
				Image computed = pf.ivBase.getImage();
				pf.mTfImageSize.setText("150");
				pf.mBtHyperFile.fire();
				pf.mStage.hide();
				return computed;
			});
		} finally {
			TisWriter.sHyper = hyper;
		}
		AssertDisk(ImageIO.read(dir.resolve("hyper.png").toFile()), 150);
		// Compute shows the disk: each painted pixel has the loaded image's colour, or the red of
		// the tiles' outlines.
		int painted = 0;
		for (int y = 0; y < (int) out.getHeight(); y++) {
			for (int x = 0; x < (int) out.getWidth(); x++) {
				int argb = out.getPixelReader().getArgb(x, y);
				if (argb == RED) {
					painted++;
				} else if (argb != 0) {
					assertEquals(0xFFFF0000, argb, String.format("pixel (%d,%d)", x, y));
				}
			}
		}
		assertTrue(painted > 0.8 * Math.PI * 360 * 360, painted + " pixels painted");
	}
}
