package nl.velrero.tesselmaven;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javafx.geometry.Point2D;

/** Shared helpers of the TsConfig tests. */
class TsConfigTestUtil {

	/** The minors NewMinorDialog offers for a major. */
	static int[] Minors(int major) throws Exception {
		NewMinorDialog.SetConfiguration(major);
		Field f = NewMinorDialog.class.getDeclaredField("mMinors");
		f.setAccessible(true);
		return ((int[]) f.get(null)).clone();
	}

	/** What SaveData writes (Save, Save As), as text. */
	static String Saved(TsConfig c) {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(bo);
		c.SaveData(ps);
		ps.flush();
		return bo.toString();
	}

	/**
	 * Inserts a curved point near the middle of every editable side (clicked on the outline),
	 * then moves the first inserted point sideways.
	 */
	static void EditSomePoints(TsConfig c) {
		MyIntPair first = null;
		for (int s = 0; s < c.mNos; s++) {
			MyPointX p0 = c.GetPoint(s, 0), p1 = c.GetPoint(s, 1);
			Point2D q = p0.p.add(p1.p.subtract(p0.p).multiply(0.3));
			MyIntPair at = c.CheckInsertPoint(q);
			if (at == null) {
				continue;
			}
			c.ExecInsertPoint(at, q, MyPointX.TYPE_CUBIC);
			if (first == null) {
				first = at;
			}
		}
		if (first != null) {
			MyPointX p = c.GetPoint(first.i, first.j);
			Point2D a = c.GetPoint(first.i, 0).p, b = c.GetPoint(first.i, first.j + 1).p;
			Point2D d = b.subtract(a);
			c.UpdatePoint(first, p.p.add(new Point2D(-d.getY(), d.getX()).multiply(0.15)));
		}
	}
}
