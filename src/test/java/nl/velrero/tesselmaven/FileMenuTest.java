package nl.velrero.tesselmaven;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The File menu's jobs as a user does them in the running program; the native file dialogs are
 * answered with xdotool.
 */
class FileMenuTest extends TissellatorHarness.Started {

	/** What Save writes of the model, as text. */
	static String Saved(TsConfig c) throws Exception {
		return TissellatorHarness.OnFx(() -> {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			c.SaveData(new PrintStream(bos));
			return bos.toString();
		});
	}

	@Test
	void SaveAsThenOpenAfterAnotherNewGivesTheSavedOutline() throws Exception {
		sH.New(2, 41).get(TissellatorHarness.TIMEOUT_S, TimeUnit.SECONDS);
		String saved = Saved(sH.Get("mTsConfig"));
		Path file = sHome.resolve("quad.tis");
		TissellatorHarness.ChooseNative("Save Project", file, sH.Fire("Save As"));

		sH.New(4, 7).get(TissellatorHarness.TIMEOUT_S, TimeUnit.SECONDS);
		assertEquals(7, ((TsConfig) sH.Get("mTsConfig")).mMinor);
		CompletableFuture<Void> open = sH.Fire("Open");
		TissellatorHarness.ChooseNative("Open Project", file, open);

		TsConfig c = sH.Get("mTsConfig");
		assertEquals(41, c.mMinor);
		assertEquals(saved, Saved(c));
		sH.Item(file.toString());
	}
}
