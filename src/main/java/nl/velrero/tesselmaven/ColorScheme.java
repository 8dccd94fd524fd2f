/*
 * Maps a tangential index t and a radial index r to a colour number by cycling each index through
 * its own range and adding the two results. The settings round-trip through a seven-integer string
 * via ToString and Construct.
 */
package nl.velrero.tesselmaven;

public class ColorScheme {
	public int mEnabled = 1;
	// Tangential
	public int mt_begin = 0;
	public int mt_inc = 1;
	public int mt_end = 2;
	public int mt_mod = 3;
	// Radial
	public int mr_begin = 0;
	public int mr_inc = 2;
	public int mr_end = 4;
	public int mr_mod = 6;

	public ColorScheme(int enabled, int t_begin, int t_inc, int t_end, int r_begin, int r_inc, int r_end) {
		mEnabled = enabled;
		mt_begin = t_begin;
		mt_inc = t_inc;
		mt_end = t_end;
		mr_begin = r_begin;
		mr_inc = r_inc;
		mr_end = r_end;
		// Each modulus is the length of its begin..end range, so begin 1 and end 4 give mod 4.
		// With an increment of 0 the product t*inc is always 0, so that component stays constant.
		if( mt_inc == 0 ) {
			mt_mod = 1;
		} else {
			mt_mod = mt_end + 1 - mt_begin;
		}
		if( mr_inc == 0 ) {
			mr_mod = 1;
		} else {
			mr_mod = mr_end + 1 - mr_begin;
		}
	}
	public ColorScheme(int t_begin, int t_inc, int t_end, int r_begin, int r_inc, int r_end) {
		this(1, t_begin, t_inc, t_end, r_begin, r_inc, r_end);
	}
	/**
	 * Fields are read in ToString's order, with enabled first; the moduli are not stored in the
	 * string and are recomputed by the constructor.
	 */
	public static ColorScheme Construct(String sColorScheme) {
		String[] ascs = sColorScheme.split(" ");
		return new ColorScheme(
				Integer.parseInt(ascs[0]),
				Integer.parseInt(ascs[1]),
				Integer.parseInt(ascs[2]),
				Integer.parseInt(ascs[3]),
				Integer.parseInt(ascs[4]),
				Integer.parseInt(ascs[5]),
				Integer.parseInt(ascs[6]));
	}
	public void Enable(int v) {
		mEnabled = v;
	}
	public boolean IsEnabled() {
		return mEnabled > 0;
	}
	public int ComputeTangential(int t) {
		return mt_begin + MyUtil.PosMod(t * mt_inc, mt_mod);
	}
	public int ComputeRadial(int r) {
		return mr_begin + MyUtil.PosMod(r * mr_inc, mr_mod);
	}
	public int Compute(int t, int r) {
		int vt = ComputeTangential(t);
		int vr = ComputeRadial(r);
		return vt + vr;
	}
	public String ToString() {
		return String.format("%d %d %d %d %d %d %d",
				mEnabled,
				mt_begin, mt_inc, mt_end,
				mr_begin, mr_inc, mr_end
				);
	}
}
