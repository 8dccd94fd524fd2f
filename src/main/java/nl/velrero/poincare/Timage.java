/*
 * Holds one image slot: an optional name, the image and its point list.
 */
package nl.velrero.poincare;

import java.util.Vector;

import javafx.geometry.Point2D;
import javafx.scene.image.Image;

public class Timage {
	
	public String mName = null;
	public Image mImage = null;
	public Vector<Point2D> mPoints = null;
	
}
