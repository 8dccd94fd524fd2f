/*
 * Holds a colour-cycle mode code and an integer offset, and round-trips them through a
 * space-separated string: ToString writes "mode offset" and Construct parses it back.
 */
package nl.velrero.tesselmaven;

public class ColorCycleScheme {
	public static final int CCS_NONE = 0;
	public static final int CCS_FRAME = 1;
	public static final int CCS_KID = 2;
	public static final int CCS_CYCLE_MOD_PROTOTILE = 3;
	public static final int CCS_CYCLE_MOD_IMAGES = 4;
	public static final int CCS_COMBI = 5;
	public static final int CCS_RANDOM = 6;
	public static final int CCS_ORIENTATION = 7;
	public static final int CCS_SECTOR = 8;

	public static final int CCS_CYCLE_MOD_2 = 12;			// Cycle = 2
	public static final int CCS_CYCLE_MOD_3 = 13;			// Cycle = 3
	public static final int CCS_CYCLE_MOD_3_SQL = 14;		// Cycle mod 3

	public static final int CCS_TIS1 = 1001;
	public static final int CCS_TIS2 = 1002;
	public static final int CCS_TIS3 = 1003;
	public static final int CCS_TIS4 = 1004;

	public int mCcs = CCS_NONE;
	public int mOffset = 0;

	/**
	 * The no-argument constructor selects CCS_KID rather than the CCS_NONE field initializer.
	 */
	public ColorCycleScheme() {
		mCcs = CCS_KID;
	}
	public ColorCycleScheme(int ccs, int offset) {
		mCcs = ccs;
		mOffset = offset;
	}
	/**
	 * Needs at least two single-space-separated integers; fewer tokens throw
	 * ArrayIndexOutOfBoundsException, and doubled spaces give empty tokens that make parseInt
	 * throw.
	 */
	public static ColorCycleScheme Construct(String sColorScheme) {
		String[] ascs = sColorScheme.split(" ");
		return new ColorCycleScheme( Integer.parseInt(ascs[0]), Integer.parseInt(ascs[1]));
	}
	public String ToString() {
		return String.format("%d %d", mCcs, mOffset);
	}
}
