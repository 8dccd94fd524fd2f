package nl.velrero.tesselmaven;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import javafx.scene.control.DialogPane;
import javafx.stage.Stage;

/**
 * The checks at the head of the Transform menu handlers, fired from the menu of the running
 * program (unregistered, no Create Tessellation): each shows its message, opens no transform
 * dialog or file chooser, and writes nothing.
 */
class TransformMenuTest extends TissellatorHarness.Started {

	record Shown(String title, String text, int windows) {}

	/**
	 * Fires the item, expects exactly one alert, presses its OK and waits for the handler to return
	 * (a transform dialog or a file chooser would keep it waiting).
	 */
	static Shown FireAndAcknowledge(String item) throws Exception {
		CompletableFuture<Void> action = sH.Fire(item);
		Stage alert = sH.AwaitWindow("an alert", s -> TissellatorHarness.Pane(s) != null, action);
		Shown shown = TissellatorHarness.OnFx(() -> {
			DialogPane dp = TissellatorHarness.Pane(alert);
			Shown sh = new Shown(alert.getTitle(), dp.getContentText(), sH.OtherWindows().size());
			TissellatorHarness.PressOk(alert);
			return sh;
		});
		action.get(TissellatorHarness.TIMEOUT_S, TimeUnit.SECONDS);
		assertEquals(0, (int) TissellatorHarness.OnFx(() -> sH.OtherWindows().size()),
				"no window left open after the alert");
		return shown;
	}

	@Test
	void TessellatedTransformWithoutCreatedTessellationIsRefused() throws Exception {
		AssertRefused("Circle Tessellation", "Please create (multi) tessellated image of polygon tessellation first.");
	}

	/**
	 * Hyperbolic checks for a project (TsConfig) before the created tessellation, then refuses the
	 * quadrilateral 2/41, a minor it does not support.
	 */
	@Test
	void HyperbolicRefusesWithoutAProjectAndAMinorItDoesNotSupport() throws Exception {
		AssertRefused("Hyperbolic Tessellation", "Please select tessellation configuration first.");
		sH.New(2, 41).get(TissellatorHarness.TIMEOUT_S, TimeUnit.SECONDS);
		AssertRefused("Hyperbolic Tessellation", "Hyperbolic transformation is not supported for this kind of tessellation configuration.");
	}

	/**
	 * The item shows only an alert, titled as the item, with this message; the status line names
	 * the item, and nothing is written.
	 */
	static void AssertRefused(String item, String message) throws Exception {
		List<String> before = sH.UserFiles();

		Shown shown = FireAndAcknowledge(item);

		assertEquals(1, shown.windows(), "only the alert opened");
		assertEquals(item, shown.title());
		assertEquals(message, shown.text());
		assertEquals(item, TissellatorHarness.Status(), "status line");
		assertEquals(before, sH.UserFiles(), "nothing written");
	}

	@Test
	void UnregisteredUserIsRefusedByTheRegistrationCheck() throws Exception {
		assertFalse(Common.mRegistration.mRegistered, "runs as an unregistered user");
		List<String> before = sH.UserFiles();

		Shown shown = FireAndAcknowledge("Multi Spiral Tessellation");

		assertEquals(1, shown.windows(), "only the alert opened");
		assertEquals("Sorry", shown.title());
		assertTrue(shown.text().startsWith("For full functionality, register at "), shown.text());
		// ShowStatusRegister: "Sorry: " + the same text on the status line.
		assertEquals("Sorry: " + shown.text(), TissellatorHarness.Status(), "status line");
		assertEquals(before, sH.UserFiles(), "nothing written");
	}
}
