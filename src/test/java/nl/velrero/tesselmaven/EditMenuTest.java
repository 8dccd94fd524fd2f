package nl.velrero.tesselmaven;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.concurrent.TimeUnit;

import javafx.geometry.Point2D;
import javafx.scene.control.Button;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Editing the outline with the mouse on the canvas and the Edit menu, in the running program.
 * Quadrilateral 2/41: side 2 is side 0 translated by corner 3 - corner 0.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EditMenuTest extends TissellatorHarness.Started {

	/** A new 2/41 and the point a third of the way along its side 0. */
	static Point2D NewQuad41() throws Exception {
		sH.New(2, 41).get(TissellatorHarness.TIMEOUT_S, TimeUnit.SECONDS);
		TsConfig c = sH.Get("mTsConfig");
		return c.maCorners[0].add(c.maCorners[1].subtract(c.maCorners[0]).multiply(1 / 3.0));
	}

	static Point2D Point(int side, int j) throws Exception {
		TsConfig c = sH.Get("mTsConfig");
		MyPointX x = c.GetPoint(side, j);
		return x == null ? null : x.p;
	}

	static void AssertNear(Point2D expected, Point2D actual) {
		assertEquals(0, expected.distance(actual), 1e-6, expected + " / " + actual);
	}

	/** First, while the program has no project yet. */
	@Test
	@Order(1)
	void UndoAndRedoBeforeAnyProjectOnlyWarn() throws Exception {
		sH.Fire("Undo").get(TissellatorHarness.TIMEOUT_S, TimeUnit.SECONDS);
		assertEquals("Warning: Can not restore project", TissellatorHarness.Status());
		sH.Fire("Redo").get(TissellatorHarness.TIMEOUT_S, TimeUnit.SECONDS);
		assertEquals("Warning: Can not redo project", TissellatorHarness.Status());
	}

	@Test
	void ClickOnSideAddsPointThatTheNeighboursSideFollowsAndDeletePointRemovesIt() throws Exception {
		Point2D q = NewQuad41();
		sH.ClickAt(q);
		AssertNear(q, Point(0, 1));
		// select the new point, then move it off the straight side
		Point2D moved = q.add(12, -25);
		sH.ClickAt(q);
		sH.ClickAt(moved);
		AssertNear(moved, Point(0, 1));
		TsConfig c = sH.Get("mTsConfig");
		AssertNear(moved.add(c.maCorners[3].subtract(c.maCorners[0])), Point(2, 1));

		sH.ClickAt(moved);
		sH.Fire("Delete Point").get(TissellatorHarness.TIMEOUT_S, TimeUnit.SECONDS);
		assertNull(Point(0, 2));
		assertNull(Point(2, 2));
	}

	@Test
	void UndoAndRedoAnEditAndAZoomStepAfterResetZoom() throws Exception {
		Point2D q = NewQuad41();
		sH.ClickAt(q);
		// Reset zoom at zoom 1 leaves the slider as it is; the zoom step after it is still kept
		// for Undo.
		sH.Fire("Reset zoom").get(TissellatorHarness.TIMEOUT_S, TimeUnit.SECONDS);
		Button zoomIn = sH.Get("mBtZoomIn");
		TissellatorHarness.OnFx(() -> {
			zoomIn.fire();
			return null;
		});
		assertEquals(1.05, (double) sH.Get("mCurZoom"), 1e-9);

		sH.Fire("Undo").get(TissellatorHarness.TIMEOUT_S, TimeUnit.SECONDS);
		assertEquals(1.0, (double) sH.Get("mCurZoom"), 1e-9);
		AssertNear(q, Point(0, 1));
		sH.Fire("Undo").get(TissellatorHarness.TIMEOUT_S, TimeUnit.SECONDS);
		assertNull(Point(0, 2));

		sH.Fire("Redo").get(TissellatorHarness.TIMEOUT_S, TimeUnit.SECONDS);
		AssertNear(q, Point(0, 1));
		assertEquals(1.0, (double) sH.Get("mCurZoom"), 1e-9);
		sH.Fire("Redo").get(TissellatorHarness.TIMEOUT_S, TimeUnit.SECONDS);
		assertEquals(1.05, (double) sH.Get("mCurZoom"), 1e-9);
		AssertNear(q, Point(0, 1));
	}
}
