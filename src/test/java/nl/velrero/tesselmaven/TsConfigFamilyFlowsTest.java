package nl.velrero.tesselmaven;

import static org.junit.jupiter.api.Assertions.*;

import java.util.stream.Stream;

import javafx.geometry.Point2D;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * The flows a user runs on majors 11-14 in the window, checked on the model: a corner moved in
 * frame mode (the toolbar Frame button: click a corner, click where it goes) lands where it was
 * put, as the drawer shows it after the move.
 */
class TsConfigFamilyFlowsTest {

	static Stream<Arguments> Families() {
		return Stream.of(Arguments.of(11, 4, "4 3"),
				Arguments.of(12, 2411, "2411 9 1.300000 0.000000"));
	}

	@ParameterizedTest(name = "{0}/{1}")
	@MethodSource("Families")
	void AMovedCornerIsShownWhereItWasPut(int major, int minor, String pars) {
		TsConfig c = new TsConfig(major, minor, pars);
		assertTrue(c.IsValid(), c.GetValidText());
		for (int k = 0; k < c.mNoc; k++) {
			if (c.GetCornerSelected(new MyIntPair(k, 0)).magnitude() < 20) {
				continue;	// the fixed point of the move
			}
			MoveAndCheck(c, k);
			return;
		}
		fail("no movable corner");
	}

	/**
	 * Corners of frames the drawer places away from the origin, where frame-local and shown
	 * coordinates differ (3001 corner 9 as in the window: frame 2).
	 */
	@ParameterizedTest(name = "{0}/{1} corner {3}")
	@MethodSource("FramesAwayFromTheOrigin")
	void ACornerOfAFrameAwayFromTheOriginIsShownWhereItWasPut(int major, int minor, String pars, int k) {
		TsConfig c = new TsConfig(major, minor, pars);
		TsConfigFamilySubstFractalTest.Records(c);
		MoveAndCheck(c, k);
	}

	static Stream<Arguments> FramesAwayFromTheOrigin() {
		return Stream.of(Arguments.of(13, 3001, TsConfigFamilySubstFractalTest.PENTAGRID, 9),
				Arguments.of(13, 8, "3 0.500000 0.500000 1", 5));
	}

	private static void MoveAndCheck(TsConfig c, int k) {
		Point2D p = c.GetCornerSelected(new MyIntPair(k, 0)).add(12, -8);
		c.UpdateCorner(new MyIntPair(k, 0), p);
		if (c.mTessellation != null) {
			TsConfigFamilySubstFractalTest.Records(c);	// as the next redraw
		}
		assertEquals(0, c.GetCornerSelected(new MyIntPair(k, 0)).distance(p), 1e-6, "corner " + k);
	}
}
