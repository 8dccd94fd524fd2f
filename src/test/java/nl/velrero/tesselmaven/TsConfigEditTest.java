/*
 * Tests the editing calls of TsConfig on the model alone. Each test builds a config from a major
 * and minor, clicks a point onto a side, then checks how partner sides, point types, joins,
 * removals and corner moves respond. ExecInsertPoint takes the pair that CheckInsertPoint returns
 * for the same click, so CheckInsertPoint must run first.
 */
package nl.velrero.tesselmaven;

import static org.junit.jupiter.api.Assertions.*;

import javafx.geometry.Point2D;

import org.junit.jupiter.api.Test;

/** The editing jobs on the model, without a window. */
class TsConfigEditTest {

	/** Quadrilateral 41: side 2 is the translate of side 0. */
	private TsConfig Quad41() {
		TsConfig c = new TsConfig(2, 41, null);
		assertTrue(c.IsValid(), c.GetValidText());
		return c;
	}

	/**
	 * Returns the point at fraction f from point 0 toward point 1 of side s. For example, f = 0.25
	 * gives a + 0.25(b − a).
	 */
	private static Point2D OnSide(TsConfig c, int s, double f) {
		Point2D a = c.GetPoint(s, 0).p, b = c.GetPoint(s, 1).p;
		return a.add(b.subtract(a).multiply(f));
	}

	@Test
	void InsertOnDerivedSideAppearsOnItsPartner() {
		TsConfig c = Quad41();
		Point2D q = OnSide(c, 2, 0.25);
		MyIntPair at = c.CheckInsertPoint(q);
		assertNotNull(at);
		c.ExecInsertPoint(at, q, MyPointX.TYPE_LINEAR);
		assertNotNull(c.GetPoint(0, 2));
		// the point lies where it was clicked, and its partner on side 0 moved with the translation
		boolean found = false;
		for (int j = 0; c.GetPoint(2, j) != null; j++) {
			found |= c.GetPoint(2, j).p.distance(q) < 1e-9;
		}
		assertTrue(found);
		// Corner 0 plus this shift gives corner 3. The inserted partner, point 1 of side 0, must
		// land on q after the same shift.
		Point2D shift = c.maCorners[3].subtract(c.maCorners[0]);
		assertEquals(0, c.GetPoint(0, 1).p.add(shift).distance(q), 1e-9);
		assertNull(c.CheckInsertPoint(new Point2D(5000, 5000)), "far from every side");
	}

	@Test
	void ToggleAndJoinAPoint() {
		TsConfig c = Quad41();
		Point2D q = OnSide(c, 0, 0.5);
		c.ExecInsertPoint(c.CheckInsertPoint(q), q, MyPointX.TYPE_CUBIC);
		MyIntPair mip = new MyIntPair(0, 1);
		assertEquals(MyPointX.TYPE_CUBIC, c.GetPoint(0, 1).t);
		c.UpdatePoint(mip, q.add(0, 20));
		// Counts the samples of side 0. A cubic point pulled 20 off the line yields more than
		// three; once linear, the side gives exactly three.
		int curved = c.MakePointsLists()[0].size();
		assertTrue(curved > 3, "a curved point adds samples");
		c.ToggleTypeOfPoint(mip);
		assertEquals(MyPointX.TYPE_LINEAR, c.GetPoint(0, 1).t);
		assertEquals(3, c.MakePointsLists()[0].size());
		c.ToggleTypeOfPoint(new MyIntPair(0, 0));	// a corner keeps its type
		assertEquals(MyPointX.TYPE_CORNER, c.GetPoint(0, 0).t);
		c.JoinPoint(mip, 1.0);						// nothing within the radius
		assertNotNull(c.GetPoint(0, 2));
		// The radius equals the distance to corner 0, so that corner falls inside it and the point
		// merges away.
		c.JoinPoint(mip, c.GetPoint(0, 1).p.distance(c.GetPoint(0, 0).p));	// its neighbour corner within the radius
		assertNull(c.GetPoint(0, 2), "the point is joined away");
	}

	@Test
	void SymmetricSideKeepsItsPartnerPoint() {
		TsConfig c = new TsConfig(1, 84, null);	// every side turns onto itself about its midpoint
		Point2D q = OnSide(c, 0, 0.2);
		c.ExecInsertPoint(c.CheckInsertPoint(q), q, MyPointX.TYPE_CUBIC);
		c.UpdatePoint(new MyIntPair(0, 1), q.add(4, 9));
		Point2D c0 = c.maCorners[0], c1 = c.maCorners[1];
		Point2D a = c.GetPoint(0, 1).p, b = c.GetPoint(0, 3).p;
		assertEquals(MyPointX.TYPE_MIDSYM, c.GetPoint(0, 2).t);
		// A half turn about the side's midpoint (c0 + c1)/2 maps a onto b exactly when a + b = c0
		// + c1.
		assertEquals(0, a.add(b).distance(c0.add(c1)), 1e-9, "half-turn partner");
		c.RemovePoint(new MyIntPair(0, 3));
		assertEquals(3, c.GetAllCrosses(0).size() - 6);	// side 0 back to corner, mid, corner
	}

	@Test
	void CornerMoveKeepsTheShapeAndThePoints() {
		TsConfig c = Quad41();
		Point2D q = OnSide(c, 0, 0.5).add(0, -10);
		c.ExecInsertPoint(c.CheckInsertPoint(OnSide(c, 0, 0.5)), q, MyPointX.TYPE_LINEAR);
		Point2D p = c.maCorners[2].add(15, 7);
		Point2D o0 = c.maCorners[0], o1 = c.maCorners[1];
		c.UpdateCorner(new MyIntPair(2, 0), p);
		Point2D[] k = c.maCorners;
		assertEquals(p, k[2]);
		// The shape is a parallelogram exactly when both diagonals share a midpoint, that is k0 +
		// k2 = k1 + k3.
		assertEquals(0, k[0].add(k[2]).distance(k[1].add(k[3])), 1e-9, "still a parallelogram");
		// Gives the expected place of q once side 0's ends have moved from o0, o1 to k0, k1.
		Point2D e = MyUtil.ET_Translate(o0, o1, q, k[0], k[1]);
		assertEquals(0, c.GetPoint(0, 1).p.distance(e), 1e-9, "the point follows its side");
	}
}
