package nl.velrero.tesselmaven;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The Extra menu's Register and Settings as a user does them in the running program. */
class ExtraMenuTest extends TissellatorHarness.Started {

	/** Fires the menu item, types the texts into the dialog's text fields in order and presses OK. */
	static void Answer(String item, String title, String... texts) throws Exception {
		CompletableFuture<Void> action = sH.Fire(item);
		sH.Answer(title, action, texts);
		action.get(TissellatorHarness.TIMEOUT_S, TimeUnit.SECONDS);
	}

	@Test
	void RegisterWithAMadeUpFileIsRefused() throws Exception {
		Path file = sHome.resolve("made-up.usr");
		Files.writeString(file, "no registration in here\n");
		List<String> before = sH.UserFiles();

		Answer("Register", "Register", file.toString(), "ABCDE-FGHIJ-KLMNO-PQRST");

		assertEquals("ERROR: Registration; Sorry, invalid Registration-File...", TissellatorHarness.Status());
		assertFalse(Common.mRegistration.mRegistered);
		assertEquals(before, sH.UserFiles(), "nothing written to the user directory");
	}

	@Test
	void SettingsOkWritesTheChangedValueToTheSettingsFile() throws Exception {
		double old = Settings.radius_point;
		try {
			// the third text field is the selection radius for a point
			Answer("Settings", "Tissellator", null, null, "7.25");

			List<String> lines = Files.readAllLines(sHome.resolve(Common.mProgramFilename).resolve("tissellator.settings"));
			assertTrue(lines.contains("radius_point 7.250000"), lines.toString());
			assertEquals(7.25, (double) sH.Get("mRadius_point"));
		} finally {
			// Settings are static: later programs in this JVM start from the old value.
			Settings.radius_point = old;
		}
	}
}
