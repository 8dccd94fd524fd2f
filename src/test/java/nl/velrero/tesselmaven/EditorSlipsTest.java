package nl.velrero.tesselmaven;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static nl.velrero.tesselmaven.TissellatorHarness.OnFx;

import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;

/**
 * The slips on the editor's paths (New's default minor, Undo and Redo before any project, recent
 * paths with a space, Reset zoom, a refused Load Multi Background).
 */
class EditorSlipsTest {

	@TempDir
	static Path sHome;

	@BeforeAll
	static void Setup() {
		System.setProperty("user.home", sHome.toString());
		Common.PrepareUserDir();
		Common.mRegistration = new Registration();
		try {
			Platform.startup(() -> {});
		} catch (IllegalStateException e) {
			// already started by another test
		}
	}

	@Test
	void NewMinorDialogOkWithoutClickGivesFirstEnabledMinor() throws Exception {
		CompletableFuture<String> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				NewMinorDialog qd = new NewMinorDialog(1);
				qd.Exec();
				ButtonType ok = qd.getDialogPane().getButtonTypes().get(0);
				result.complete(qd.getResultConverter().call(ok));
			} catch (Throwable t) {
				result.completeExceptionally(t);
			}
		});
		// Unregistered, triangle 39 is disabled: the first that can be chosen is 79.
		assertEquals("79", result.get(20, TimeUnit.SECONDS));
	}

	@Test
	void UndoAndRedoBeforeAnyProjectOnlyWarn() throws Exception {
		TissellatorHarness h = TissellatorHarness.Start(sHome);
		try {
			h.Fire("Undo").get(TissellatorHarness.TIMEOUT_S, TimeUnit.SECONDS);
			assertEquals("Warning: Can not restore project", TissellatorHarness.Status());
			h.Fire("Redo").get(TissellatorHarness.TIMEOUT_S, TimeUnit.SECONDS);
			assertEquals("Warning: Can not redo project", TissellatorHarness.Status());
		} finally {
			h.Close();
		}
	}

	@Test
	void RecentPathWithSpaceSurvivesRestart() {
		String path = new File(sHome.toFile(), "my project.tis").getAbsolutePath();
		RecentFiles rf = new RecentFiles();
		rf.Init();
		rf.add(path);
		rf.Exit();
		RecentFiles rf2 = new RecentFiles();
		rf2.Init();
		assertEquals(path, rf2.get(rf2.size() - 1));
	}

	@Test
	void ResetZoomAtZoomOneKeepsTheNextStepForUndo() throws Exception {
		TissellatorHarness h = TissellatorHarness.Start(sHome);
		try {
			h.New(1, 79).get(TissellatorHarness.TIMEOUT_S, TimeUnit.SECONDS);
			h.Fire("Reset zoom").get(TissellatorHarness.TIMEOUT_S, TimeUnit.SECONDS);
			Button zoomIn = h.Get("mBtZoomMin");
			OnFx(() -> {
				zoomIn.fire();
				return null;
			});
			h.Fire("Undo").get(TissellatorHarness.TIMEOUT_S, TimeUnit.SECONDS);
			assertEquals("Info: Project restored", TissellatorHarness.Status());
			assertEquals(1.0, (double) h.Get("mCurZoom"));
		} finally {
			h.Close();
		}
	}

	/** On a spiral the count is asked first; a list whose files do not load keeps list and count. */
	@Test
	void RefusedMultiBackgroundKeepsListAndCount() throws Exception {
		TissellatorHarness h = TissellatorHarness.Start(sHome);
		try {
			CompletableFuture<Void> create = h.New(11, 4);
			h.Answer(TsConfig.GetName(11, 4)[0], create);
			create.get(TissellatorHarness.TIMEOUT_S, TimeUnit.SECONDS);
			TsConfig c = h.Get("mTsConfig");
			int nom = c.mNom;
			CompletableFuture<Void> action = h.Fire("Load Multi Background");
			h.Answer("Multi Tessellation", action, "" + (nom + 2));
			h.Answer("Multi background images", action);	// empty file names
			h.Answer("Load Multi Background", action);	// the alert
			action.get(TissellatorHarness.TIMEOUT_S, TimeUnit.SECONDS);
			assertEquals(nom, c.mNom);
			assertNull(h.Get("mMultiBkgr"));
		} finally {
			h.Close();
		}
	}
}
