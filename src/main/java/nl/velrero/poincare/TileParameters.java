/*
 * Holds tiling options with their defaults; checkPars clamps them before rendering.
 */
package nl.velrero.poincare;

import java.awt.Color;

class TileParameters {
	static public int NOF_LAYERS = 18;
	int n;
	int k;
	int quasiregular = 0;
	int layers;
	int skipNumber;
	Color bgColor;
	Color diskColor;
	boolean fill;
	boolean outline;
	boolean grayScale;
	boolean alternating;
	boolean truncate=false;
	double truncateFraction=0.0;
	String triangles="45 30 90";
	public int imageSize = 1000;
	public boolean bTranslate = false;
	public String sTranslate = "";
	public boolean bMirror = true;
	public boolean bLinear = false;
	public long randomSeed = 1l;
	public int multic = 0;
	public int bandValue = 0;
	
	/**
	 * Keeps n in 3..20, raises k to a minimum that depends on n, then caps k at 20 and layers at
	 * NOF_LAYERS; e.g. n=3, k=4 becomes k=6, and n=25 becomes 20 with k at least 3.
	 */
	public void checkPars() {
		n = Math.max(n,  3);
		n = Math.min(n,  20);
		if ( n == 3 ) {
			k = Math.max(k,  6);
		} else if ( n == 4 ) {
			k = Math.max(k,  5);
		} else if ( n < 7 ) {
			k = Math.max(k, 4);
		} else {
			k = Math.max(k, 3);
		}
		k = Math.min(k,  20);
		if ( n == 3 || k == 3 ) {
			layers = Math.min(layers,  NOF_LAYERS);
		} else {		
			layers = Math.min(layers,  NOF_LAYERS);
		}
	}

	
	@Override
	public String toString() {
		return "[n=" + n + ",k=" + k + ",layers=" + layers + ",quasiregular=" + quasiregular + ",alternating=" + alternating + "]";
	}

}
