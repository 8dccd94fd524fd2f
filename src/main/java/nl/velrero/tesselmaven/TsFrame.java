/*
 * Holds a frame's sides; the constructor sizes the side array to the given count, leaving every
 * slot null.
 */
package nl.velrero.tesselmaven;

import java.util.List;

import javafx.geometry.Point2D;

public class TsFrame {
	
	public  int nPoints;
	
	public List<MyPointX>[] mPointsPerSide;
	
	public TsSide[] maSides;
	public int mNoSides;
	
	
	public List<Point2D>[] aPoints2dPerSide;
	
	
	
	public TsFrame(int nos) {
		mNoSides = nos;
		maSides = new TsSide[mNoSides];
	}


}
