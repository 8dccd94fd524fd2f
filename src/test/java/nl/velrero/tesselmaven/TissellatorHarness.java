package nl.velrero.tesselmaven;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.IntBinaryOperator;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

import com.sun.javafx.application.ParametersImpl;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Runs the real Tissellator in the test JVM, as Application.launch would (init, then start on a new
 * Stage), and drives it through its menu bar and its dialogs.
 *
 * A menu item is fired from a Runnable on the FX thread; its handler runs its dialogs with
 * showAndWait (nested event loops), during which the test thread keeps reaching the FX thread with
 * {@link #OnFx}. The Runnable ends, and {@link #Fire}'s future completes, when the handler returns.
 */
public final class TissellatorHarness {

	static final long TIMEOUT_S = 30;

	final Path mHome;
	Tissellator mApp;
	Stage mStage;
	private Thread.UncaughtExceptionHandler mOldHandler;

	/**
	 * The test classes that drive the running program extend this: it starts once, with a home of
	 * its own, before their tests and is closed after them.
	 */
	abstract static class Started {

		@TempDir
		static Path sHome;

		static TissellatorHarness sH;

		@BeforeAll
		static void StartProgram() throws Exception {
			sH = TissellatorHarness.Start(sHome);
		}

		@AfterAll
		static void CloseProgram() {
			if (sH != null) {
				sH.Close();
			}
		}
	}

	private TissellatorHarness(Path home) {
		mHome = home;
	}

	/** Starts the program with user.home = home (its ~/tissellator is made there by init). */
	static TissellatorHarness Start(Path home) throws Exception {
		System.setProperty("user.home", home.toString());
		try {
			Platform.startup(() -> {});
		} catch (IllegalStateException e) {
			// already started by another test
		}
		// Hiding the program's stage at the end must not end the toolkit for later tests.
		Platform.setImplicitExit(false);
		TissellatorHarness h = new TissellatorHarness(home);
		h.OnFx(() -> {
			h.mOldHandler = Thread.currentThread().getUncaughtExceptionHandler();
			Tissellator app = new Tissellator();
			ParametersImpl.registerParameters(app, new ParametersImpl(new String[0]));
			app.init();
			Stage stage = new Stage();
			app.start(stage);
			h.mApp = app;
			h.mStage = stage;
			return null;
		});
		return h;
	}

	/** Closes what is left open (dialogs of a failed test) and hides the program's stage. */
	void Close() {
		try {
			OnFx(() -> {
				for (Stage s : OtherWindows()) {
					DialogPane dp = Pane(s);
					Optional<Button> cancel = dp == null ? Optional.empty() : Button(dp, ButtonBar.ButtonData.CANCEL_CLOSE);
					if (cancel.isPresent()) {
						cancel.get().fire();
					} else {
						s.hide();
					}
				}
				mStage.hide();
				Thread.currentThread().setUncaughtExceptionHandler(mOldHandler);
				return null;
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Runs c on the FX thread and waits for its result. */
	public static <T> T OnFx(Callable<T> c) throws Exception {
		CompletableFuture<T> f = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				f.complete(c.call());
			} catch (Throwable t) {
				f.completeExceptionally(t);
			}
		});
		return f.get(TIMEOUT_S, TimeUnit.SECONDS);
	}

	/** The menu item with this text, anywhere in the menu bar of the window stage. */
	static MenuItem Item(Stage stage, String text) throws Exception {
		return OnFx(() -> {
			MenuBar mb = Find(stage.getScene().getRoot(), MenuBar.class);
			if (mb == null) {
				throw new AssertionError("no MenuBar in the window's scene");
			}
			for (Menu m : mb.getMenus()) {
				MenuItem mi = FindItem(m, text);
				if (mi != null) {
					return mi;
				}
			}
			throw new AssertionError("no menu item '" + text + "'");
		});
	}

	/**
	 * Fires the menu item with this text in the window stage as a click would; the future
	 * completes when its handler has returned (exceptionally if it threw).
	 */
	public static CompletableFuture<Void> Fire(Stage stage, String text) throws Exception {
		MenuItem mi = Item(stage, text);
		CompletableFuture<Void> f = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				mi.fire();
				f.complete(null);
			} catch (Throwable t) {
				f.completeExceptionally(t);
			}
		});
		return f;
	}

	/** Fires the menu item with this text in the program's menu bar. */
	CompletableFuture<Void> Fire(String text) throws Exception {
		return Fire(mStage, text);
	}

	/**
	 * Waits for the dialog titled title that action opens, sets its text fields to texts in order
	 * (null: left as it is) and presses OK.
	 */
	void Answer(String title, CompletableFuture<?> action, String... texts) throws Exception {
		Stage s = AwaitTitled(title, action);
		OnFx(() -> {
			List<TextField> tfs = FindAll(Pane(s).getContent(), TextField.class);
			for (int i = 0; i < texts.length; i++) {
				if (texts[i] != null) {
					tfs.get(i).setText(texts[i]);
				}
			}
			PressOk(s);
			return null;
		});
	}

	/** A PNG of w x h pixels of colour argb(x, y), written to p. */
	public static Path WritePng(Path p, int w, int h, IntBinaryOperator argb) throws IOException {
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				bi.setRGB(x, y, argb.applyAsInt(x, y));
			}
		}
		ImageIO.write(bi, "png", p.toFile());
		return p;
	}

	/**
	 * File › New as a user picks a type: the major's button in the first "New project" dialog, the
	 * minor's button (known by its icon, named from TsConfig.GetName) in the second, OK in each;
	 * minor 0 clicks no minor, OK takes the one the dialog selected. The future is the handler's,
	 * still running where the type opens a parameter dialog next.
	 */
	CompletableFuture<Void> New(int major, int minor) throws Exception {
		CompletableFuture<Void> action = Fire("New");
		// Edits left by an earlier test bring the save prompt first: "Don't save".
		String unsaved = "There are unsaved data.";
		Stage ask = AwaitWindow("'New project'", s -> List.of("New project", unsaved).contains(s.getTitle()), action);
		OnFx(() -> {
			if (unsaved.equals(ask.getTitle())) {
				Button(Pane(ask), ButtonBar.ButtonData.NO).get().fire();
			}
			return null;
		});
		Stage first = AwaitTitled("New project", action);
		OnFx(() -> {
			List<ToggleButton> bs = FindAll(Pane(first).getContent(), ToggleButton.class);
			bs.get(List.of(1, 2, 3, 4, 11, 12, 13, 14).indexOf(major)).fire();
			PressOk(first);
			return null;
		});
		Stage second = AwaitTitled("New project", action);
		String icon = minor == 0 ? null : "_" + TsConfig.GetName(major, minor)[0] + ".png";
		OnFx(() -> {
			for (ToggleButton b : FindAll(Pane(second).getContent(), ToggleButton.class)) {
				if (icon != null && ((ImageView) b.getGraphic()).getImage().getUrl().endsWith(icon)) {
					b.fire();
				}
			}
			PressOk(second);
			return null;
		});
		return action;
	}

	/** Showing windows other than the program's stage (read on the FX thread). */
	List<Stage> OtherWindows() {
		return Window.getWindows().stream()
				.filter(w -> w != mStage && w.isShowing() && w instanceof Stage)
				.map(w -> (Stage) w)
				.collect(Collectors.toList());
	}

	/** Waits for a showing window (not the program's stage) that matches p. */
	Stage AwaitWindow(String what, Predicate<Stage> p, CompletableFuture<?> action) throws Exception {
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(TIMEOUT_S);
		while (System.nanoTime() < end) {
			Stage s = OnFx(() -> OtherWindows().stream().filter(p).findFirst().orElse(null));
			if (s != null) {
				return s;
			}
			if (action != null && action.isDone()) {
				action.get(); // rethrows the handler's exception, if any
				throw new AssertionError("the menu handler returned without showing " + what);
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	Stage AwaitTitled(String title, CompletableFuture<?> action) throws Exception {
		return AwaitWindow("window '" + title + "'", s -> title.equals(s.getTitle()), action);
	}

	static DialogPane Pane(Stage s) {
		return s.getScene() != null && s.getScene().getRoot() instanceof DialogPane
				? (DialogPane) s.getScene().getRoot() : null;
	}

	/** The dialog button whose type has this ButtonData (e.g. OK_DONE, CANCEL_CLOSE). */
	static Optional<Button> Button(DialogPane dp, ButtonBar.ButtonData data) {
		for (ButtonType bt : dp.getButtonTypes()) {
			if (bt.getButtonData() == data && dp.lookupButton(bt) instanceof Button) {
				return Optional.of((Button) dp.lookupButton(bt));
			}
		}
		return Optional.empty();
	}

	/** Presses the dialog's OK (OK_DONE) button; call on the FX thread. */
	static void PressOk(Stage s) {
		DialogPane dp = Pane(s);
		if (dp == null) {
			throw new AssertionError("'" + s.getTitle() + "' is not a dialog");
		}
		Button(dp, ButtonBar.ButtonData.OK_DONE)
				.orElseThrow(() -> new AssertionError("'" + s.getTitle() + "' has no OK button"))
				.fire();
	}

	/** Depth-first: the first node of this class under n (including n). */
	static <T> T Find(Node n, Class<T> c) {
		List<T> all = FindAll(n, c);
		return all.isEmpty() ? null : all.get(0);
	}

	static <T> List<T> FindAll(Node n, Class<T> c) {
		List<T> out = new ArrayList<>();
		Collect(n, c, out);
		return out;
	}

	private static <T> void Collect(Node n, Class<T> c, List<T> out) {
		if (c.isInstance(n)) {
			out.add(c.cast(n));
		}
		if (n instanceof Parent) {
			for (Node k : ((Parent) n).getChildrenUnmodifiable()) {
				Collect(k, c, out);
			}
		}
	}

	private static MenuItem FindItem(MenuItem mi, String text) {
		if (text.equals(mi.getText()) && !(mi instanceof Menu)) {
			return mi;
		}
		if (mi instanceof Menu) {
			for (MenuItem k : ((Menu) mi).getItems()) {
				MenuItem r = FindItem(k, text);
				if (r != null) {
					return r;
				}
			}
		}
		return null;
	}

	/** A field of the running program, read on the FX thread. */
	<T> T Get(String field) throws Exception {
		return OnFx(() -> Get(mApp, field));
	}

	/** A private field of t. */
	@SuppressWarnings("unchecked")
	static <T> T Get(Tissellator t, String field) throws Exception {
		java.lang.reflect.Field f = Tissellator.class.getDeclaredField(field);
		f.setAccessible(true);
		return (T) f.get(t);
	}

	/** Sets a private field of t. */
	static void Set(Tissellator t, String field, Object v) throws Exception {
		java.lang.reflect.Field f = Tissellator.class.getDeclaredField(field);
		f.setAccessible(true);
		f.set(t, v);
	}

	/** Calls a private method of t; int and Point2D arguments only. */
	static Object Call(Tissellator t, String name, Object... args) throws Exception {
		Class<?>[] types = new Class<?>[args.length];
		for (int i = 0; i < args.length; i++) {
			types[i] = args[i] instanceof Integer ? int.class : args[i].getClass();
		}
		java.lang.reflect.Method m = Tissellator.class.getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(t, args);
	}

	/**
	 * Runs ProcessPoints as Create Tessellation (outType 2) or Create Multi Tessellation (3) runs
	 * it, into result of w x h, on a Tissellator that was never started (no window): the view, at
	 * zoom and centred, shows the background of colour argb(x, y); more are further field name,
	 * value pairs set before.
	 */
	static Tissellator Create(TsConfig c, double zoom, IntBinaryOperator argb, int outType, int w, int h, MyImage result,
			Object... more) throws Exception {
		return OnFx(() -> {
			Tissellator t = new Tissellator();
			int fw = Get(t, "fitWidth");
			int fh = Get(t, "fitHeight");
			WritableImage bg = new WritableImage(fw, fh);
			for (int y = 0; y < fh; y++) {
				for (int x = 0; x < fw; x++) {
					bg.getPixelWriter().setArgb(x, y, 0xff000000 | argb.applyAsInt(x, y));
				}
			}
			Set(t, "mGcPt", new Canvas(fw, fh).getGraphicsContext2D());
			Set(t, "mTsConfig", c);
			Set(t, "mCurZoom", zoom);
			Set(t, "mCurOffset", new Point2D(fw / 2.0, fh / 2.0));
			Set(t, "mTessellationImage", bg);
			Set(t, "mOutputWidth", w);
			Set(t, "mOutputHeight", h);
			Set(t, "mOutputOffset", Call(t, "ComputeOutputOffset", w, h));
			Set(t, "mTesselResult", result);
			Set(t, "mFillState", 2);
			Set(t, "mOutputType", outType);
			for (int i = 0; i < more.length; i += 2) {
				Set(t, (String) more[i], more[i + 1]);
			}
			if (!(boolean) Call(t, "ProcessPoints")) {
				throw new AssertionError("ProcessPoints failed");
			}
			return t;
		});
	}

	/** The status line of the program. */
	static String Status() throws Exception {
		return OnFx(() -> Tissellator.mStatus.getText());
	}

	/**
	 * The files in the program's user directory ~/tissellator with their sizes (JavaFX's own
	 * ~/.openjfx native-library cache is left out).
	 */
	List<String> UserFiles() throws IOException {
		Path dir = mHome.resolve(Common.mProgramFilename);
		try (Stream<Path> s = java.nio.file.Files.walk(dir)) {
			return s.filter(java.nio.file.Files::isRegularFile)
					.map(p -> dir.relativize(p) + " " + p.toFile().length())
					.sorted()
					.collect(Collectors.toList());
		}
	}

	// ---- native (GTK) file dialogs: FileChooser is not a JavaFX window, xdotool reaches it ----

	static boolean HasXdotool() {
		try {
			return Run("xdotool", "version").exitValue() == 0;
		} catch (Exception e) {
			return false;
		}
	}

	private static Process Run(String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		if (!p.waitFor(10, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			throw new IOException("timed out: " + String.join(" ", cmd));
		}
		return p;
	}

	/** X window ids of the windows with exactly this name. */
	static List<String> NativeWindows(String name) throws Exception {
		Process p = Run("xdotool", "search", "--name", "^" + name + "$");
		String out = new String(p.getInputStream().readAllBytes()).trim();
		List<String> ids = new ArrayList<>();
		for (String l : out.split("\\s+")) {
			if (l.matches("\\d+")) {
				ids.add(l);
			}
		}
		return ids;
	}

	/** Waits for a native window with this name; false on timeout or when action ended first. */
	static boolean AwaitNative(String name, CompletableFuture<?> action, long seconds) throws Exception {
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
		while (System.nanoTime() < end) {
			if (!NativeWindows(name).isEmpty()) {
				return true;
			}
			if (action.isDone()) {
				return false;
			}
			Thread.sleep(100);
		}
		return false;
	}

	/**
	 * Answers the native dialog with this name with a path (focus, Ctrl+L for Open's location entry,
	 * the name field selected and typed over, then Return until it closes: the first may only end
	 * the field's completion) and waits for action, the menu handler waiting on it, to return.
	 */
	public static void ChooseNative(String name, Path path, CompletableFuture<?> action) throws Exception {
		if (!AwaitNative(name, action, TIMEOUT_S)) {
			throw new AssertionError("no native dialog '" + name + "'");
		}
		for (String id : NativeWindows(name)) {
			Run("xdotool", "windowfocus", "--sync", id);
			Run("xdotool", "key", "--clearmodifiers", "ctrl+l", "ctrl+a");
			Run("xdotool", "type", "--clearmodifiers", path.toString());
		}
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(TIMEOUT_S);
		while (!NativeWindows(name).isEmpty() && System.nanoTime() < end) {
			Run("xdotool", "key", "--clearmodifiers", "Return");
			Thread.sleep(500);
		}
		action.get(TIMEOUT_S, TimeUnit.SECONDS);
	}

	/**
	 * Cancels the native dialog with this name (focus + Escape; with no window manager it has no
	 * focus of its own) until action, the menu handler waiting on it, has returned.
	 */
	static void CancelNative(String name, CompletableFuture<?> action) throws Exception {
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(TIMEOUT_S);
		while (!action.isDone() && System.nanoTime() < end) {
			for (String id : NativeWindows(name)) {
				Run("xdotool", "windowfocus", "--sync", id);
				Run("xdotool", "key", "--clearmodifiers", "Escape");
			}
			try {
				action.get(500, TimeUnit.MILLISECONDS);
			} catch (java.util.concurrent.TimeoutException e) {
				// not closed yet
			} catch (java.util.concurrent.ExecutionException e) {
				return; // the handler ended (its exception is the caller's to report)
			}
		}
	}

	/** The model point p on the canvas, as the program draws it: mCurOffset + p * mCurZoom. */
	Point2D Screen(Point2D p) throws Exception {
		double zoom = Get("mCurZoom");
		Point2D offset = Get("mCurOffset");
		return offset.add(p.multiply(zoom));
	}

	/** A click of the mouse on the program's canvas at the model point p. */
	void ClickAt(Point2D p) throws Exception {
		Canvas canvas = Get("mCanvasPt");
		Point2D local = Screen(p);
		OnFx(() -> {
			Point2D sc = canvas.localToScene(local), sr = canvas.localToScreen(local);
			for (EventType<MouseEvent> t : List.of(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED)) {
				Event.fireEvent(canvas, new MouseEvent(t, sc.getX(), sc.getY(), sr.getX(), sr.getY(), MouseButton.PRIMARY, 1,
						false, false, false, false, t == MouseEvent.MOUSE_PRESSED, false, false, false, false, true, null));
			}
			return null;
		});
	}
}
