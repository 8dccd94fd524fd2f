package nl.velrero.poincare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javafx.application.Platform;
import javafx.scene.image.Image;

/**
 * PoincareFx without its window: the command line (--i= --o=), Save Points / Load Points, and the
 * PNG written by HyperFile. JavaFX needs a display (xvfb-run on a machine without one).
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
	}

	/** Points file with a triangle inside a 64x64 image dir/in.png, named in the file as image. */
	static Path WriteJob(Path dir, String image) throws Exception {
		BufferedImage bi = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < 64; y++)
			for (int x = 0; x < 64; x++)
				bi.setRGB(x, y, RED);
		ImageIO.write(bi, "png", dir.resolve("in.png").toFile());
		Path pts = dir.resolve("points.txt");
		Files.writeString(pts, "version 2\nnof_points 3\n32 4\n4 60\n60 60\nimage " + image + "\nimageSize 200\nlinear 0\nn 3\nk 7\nlayers 0\n");
		return pts;
	}

	/** Every pixel well inside the disk has the input colour; the corners stay transparent. */
	static void AssertDisk(BufferedImage bi, int size) {
		assertEquals(size, bi.getWidth());
		assertEquals(size, bi.getHeight());
		double c = (size - 1) / 2.0;
		for (int y = 0; y < size; y++)
			for (int x = 0; x < size; x++)
				if (Math.hypot(x - c, y - c) < 0.95 * c)
					assertEquals(RED, bi.getRGB(x, y), String.format("pixel (%d,%d)", x, y));
		assertEquals(0, bi.getRGB(0, 0) >>> 24);
	}

	@Test
	void CommandLineWritesHyperbolicPng(@TempDir Path dir) throws Exception {
		WriteJob(dir, "in.png"); // relative to the working directory
		// JavaFX on the module path, the rest (classes, other jars) on the class path.
		List<String> fx = new ArrayList<>(), other = new ArrayList<>();
		for (String e : System.getProperty("java.class.path").split(File.pathSeparator))
			(Paths.get(e).getFileName().toString().startsWith("javafx-") ? fx : other).add(e);
		ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
			"--module-path", String.join(File.pathSeparator, fx), "--add-modules", "javafx.controls,javafx.swing",
			"-cp", String.join(File.pathSeparator, other), "nl.velrero.poincare.PoincareFx", "--i=points.txt", "--o=out.png");
		pb.directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("log.txt").toFile());
		Process p = pb.start();
		assertTrue(p.waitFor(120, TimeUnit.SECONDS), "command line did not end");
		assertEquals(0, p.exitValue(), Files.readString(dir.resolve("log.txt")));
		AssertDisk(ImageIO.read(dir.resolve("out.png").toFile()), 200);
	}

	static Object Call(PoincareFx pf, String name, Class<?>[] types, Object... args) throws Exception {
		Method m = PoincareFx.class.getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(pf, args);
	}

	@Test
	void SavePointsWritesWhatLoadPointsRead(@TempDir Path dir) throws Exception {
		String img = dir.resolve("in.png").toString();
		WriteJob(dir, img);
		Path a = dir.resolve("a.txt"), b = dir.resolve("b.txt");
		Files.writeString(a, "version 2\nnof_points 3\n32.500000 4.250000\n4.000000 60.000000\n60.000000 60.000000\nimage " + img
			+ "\nnof_points2 3\n1.000000 2.000000\n3.000000 4.000000\n5.000000 6.000000\nimage2 " + img
			+ "\nimageSize 321\ntranslate 1 0.1 -0.2\nmirror 0\nlinear 1\ntriangles 60 45 30\nn 4\nk 5\nquasiregular 1"
			+ "\nlayers 3\nskipNumber 2\nalternating 1\nmultic 0\ntruncate 0.250000\nrandom 7\nband 2\n");
		PoincareFxWrapper pf = new PoincareFxWrapper();
		Call(pf, "Exec_LoadPoints", new Class<?>[] { File.class, boolean.class }, a.toFile(), true);
		Call(pf, "SaveConfig", new Class<?>[] { File.class }, b.toFile());
		assertEquals(Files.readAllLines(a), Files.readAllLines(b));
	}

	@Test
	void HyperFileWritesPngButRenderAloneWritesNone(@TempDir Path dir) throws Exception {
		Path pts = WriteJob(dir, dir.resolve("in.png").toString());
		TisWriter.sHyper = dir.resolve("hyper.png").toString();
		PoincareFxWrapper pf = new PoincareFxWrapper();
		Call(pf, "Exec_LoadPoints", new Class<?>[] { File.class, boolean.class }, pts.toFile(), true);
		// The HyperFile button's steps, without the controls.
		pf.ExecUse();
		PoincareDiskFx.mPaintType = PoincareDiskFx.PAINT_TYPE_HYPER_FILE;
		PoincareDiskFx.mImageSizeWidth = PoincareDiskFx.mImageSizeHeight = pf.par.imageSize;
		Image img = pf.do_disk();
		// do_disk is also the wrapper's render (Execute): it returns the image and writes no file.
		assertFalse(Files.exists(dir.resolve("hyper.png")));
		assertTrue(pf.SaveHyper(img));
		AssertDisk(ImageIO.read(dir.resolve("hyper.png").toFile()), 200);
	}
}
