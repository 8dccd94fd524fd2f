package nl.velrero.tesselmaven;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import javafx.application.Application;
import javafx.geometry.Point2D;
import javafx.scene.canvas.GraphicsContext;

public class Tissellator extends Application {

	private Point2D mCurOffset = new Point2D(0,0);
	private double  mCurZoom   = 1.0;

	private int	   mSvgState = 0;

	private TsConfig mTsConfig = null;

	private List<String>	mMultiBkgr = null;

	private Point2D		mTmpHbTargetExtra   = null;
	private Point2D []	mTmpHexagonOffset   = null;

	private Vector<Point2D> GetHbCorners39() {
		Vector<Point2D> points = new Vector<Point2D>();

		// Model corners map to the screen by scaling with mCurZoom first, then adding mCurOffset.
		Point2D p0 = mTsConfig.maCorners[1].multiply(mCurZoom).add(mCurOffset);
		Point2D p1 = mTsConfig.maCorners[2].multiply(mCurZoom).add(mCurOffset);

		Point2D pm = mTsConfig.maCorners[1].add(mTsConfig.maCorners[2]).multiply(0.5);

		Point2D d0m = mTsConfig.maCorners[0].subtract(pm);
		// p2 = 3*c0 - 2*pm. E.g. c1 (0,0), c2 (2,0), c0 (1,1) give pm (1,0) and p2 (1,3).
		Point2D p2  = mTsConfig.maCorners[0].add(d0m).add(d0m);
		p2 = p2.multiply(mCurZoom).add(mCurOffset);

		points.add(p0);
		points.add(p1);
		points.add(p2);

		Point2D d20 = mTsConfig.maCorners[2].subtract(mTsConfig.maCorners[0]);
		// Only scaled, not offset, because this is a displacement, not a position. GetHbCorners71
		// and GetHbCorners88_multi overwrite the same field.
		mTmpHbTargetExtra = d20.multiply(mCurZoom);

		return points;		
	}

	private Vector<Point2D> GetHbCorners55() {
		Vector<Point2D> points = new Vector<Point2D>();

		Point2D p0 = mTsConfig.maCorners[0].multiply(mCurZoom).add(mCurOffset);

		Point2D d20 = mTsConfig.maCorners[2].subtract(mTsConfig.maCorners[0]);
		// p1 and p2 mirror corner 0 through corners 2 and 3: 2*c2 - c0 and 2*c3 - c0.
		Point2D p1  = mTsConfig.maCorners[2].add(d20);
		p1 = p1.multiply(mCurZoom).add(mCurOffset);

		Point2D d30 = mTsConfig.maCorners[3].subtract(mTsConfig.maCorners[0]);
		Point2D p2  = mTsConfig.maCorners[3].add(d30);
		p2 = p2.multiply(mCurZoom).add(mCurOffset);


		points.add(p0);
		points.add(p1);
		points.add(p2);

		return points;		
	}

	private Vector<Point2D> GetHbCorners71() {
		Vector<Point2D> points = new Vector<Point2D>();

		Point2D p0 = mTsConfig.maCorners[1].multiply(mCurZoom).add(mCurOffset);

		// Despite its name, d20 holds corner 3 minus corner 1, so p1 is corner 1 mirrored through
		// corner 3: 2*c3 - c1. p2 likewise mirrors corner 1 through corner 0.
		Point2D d20 = mTsConfig.maCorners[3].subtract(mTsConfig.maCorners[1]);
		Point2D p1  = mTsConfig.maCorners[3].add(d20);
		p1 = p1.multiply(mCurZoom).add(mCurOffset);

		Point2D d30 = mTsConfig.maCorners[0].subtract(mTsConfig.maCorners[1]);
		Point2D p2  = mTsConfig.maCorners[0].add(d30);
		p2 = p2.multiply(mCurZoom).add(mCurOffset);
		
		
		points.add(p0);
		points.add(p1);
		points.add(p2);
		
		Point2D d10 = mTsConfig.maCorners[3].subtract(mTsConfig.maCorners[0]);
		mTmpHbTargetExtra = d10.multiply(mCurZoom); 

		return points;		
	}

	
	
	/**
	 * True when the list is null, has two or fewer entries, or holds at most two distinct strings.
	 * With three or more entries, the entry at index 0 must not be null.
	 */
	private boolean HbHas2colors() {
		if (mMultiBkgr==null) return true;
		int ns = mMultiBkgr.size();
		if (ns <= 2) return true;
		
		String s1 = mMultiBkgr.get(0);
		String s2 = null;
		String s3 = null;
		int    n  = 1;
		
		int k = 1;
		for ( ; k < ns; k++) {
			s2 = mMultiBkgr.get(k);
			if (s1.equals(s2) == false) {
				n++;
				break;
			}
		}
		
		// Only one color? 2 is always OK
		if (n == 1) return true;
		
		// Resume at k, the index of s2; that entry equals s2 and is skipped, so this loop only
		// looks for a value differing from both. E.g. a,a,b,a,c finds c and returns false; a,b,a,b
		// returns true.
		for ( ; k < ns; k++) {
			s3 = mMultiBkgr.get(k);
			if (s1.equals(s3) == false && s2.equals(s3) == false) {
				n++;
				break;
			}
		}
		
		// No third distinct color found
		if (n <= 2) return true;
		
		return false;
	}
	
	private Vector<Point2D> GetHbCorners79_single() {
		Vector<Point2D> points = new Vector<Point2D>();

		Point2D d12 = mTsConfig.maCorners[1].add(mTsConfig.maCorners[2]);
		Point2D p0  = d12.multiply(0.5);  // center of 1+2
		p0 = p0.multiply(mCurZoom).add(mCurOffset);

		Point2D p1 = mTsConfig.maCorners[0].multiply(mCurZoom).add(mCurOffset);
		Point2D p2 = mTsConfig.maCorners[1].multiply(mCurZoom).add(mCurOffset);

		points.add(p0);
		points.add(p1);
		points.add(p2);

		Common.println(String.format("HB79 p0 x: %7.3f  y: %7.3f", p0.getX(), p0.getY()));
		Common.println(String.format("HB79 p1 x: %7.3f  y: %7.3f", p1.getX(), p1.getY()));
		Common.println(String.format("HB79 p2 x: %7.3f  y: %7.3f", p2.getX(), p2.getY()));
		
		return points;		
	}

	private Vector<Point2D> GetHbCorners79_multi() {
		Vector<Point2D> points = new Vector<Point2D>();
		
		Point2D p1 = mTsConfig.maCorners[1].multiply(mCurZoom).add(mCurOffset);

		Point2D d10 = mTsConfig.maCorners[1].subtract(mTsConfig.maCorners[0]);
		// Corner 1 mirrored through corner 0: 2*c0 - c1.
		Point2D p0  = mTsConfig.maCorners[0].subtract(d10);
		
		p0 = p0.multiply(mCurZoom).add(mCurOffset);
		
		Point2D p2 = mTsConfig.maCorners[2].multiply(mCurZoom).add(mCurOffset);

		points.add(p0);
		points.add(p1);
		points.add(p2);

		Common.println(String.format("HB79 p0 x: %7.3f  y: %7.3f", p0.getX(), p0.getY()));
		Common.println(String.format("HB79 p1 x: %7.3f  y: %7.3f", p1.getX(), p1.getY()));
		Common.println(String.format("HB79 p2 x: %7.3f  y: %7.3f", p2.getX(), p2.getY()));
		
		return points;		
	}
	
	private Vector<Point2D> GetHbCorners88_multi() {
		Vector<Point2D> points = new Vector<Point2D>();
		
		Point2D p1 = mTsConfig.maCorners[1].multiply(mCurZoom).add(mCurOffset);

		Point2D d10 = mTsConfig.maCorners[1].subtract(mTsConfig.maCorners[0]);
		Point2D p0  = mTsConfig.maCorners[0].subtract(d10);
		
		p0 = p0.multiply(mCurZoom).add(mCurOffset);
		
		Point2D d21 = mTsConfig.maCorners[2].subtract(mTsConfig.maCorners[1]);
		// Corner 1 mirrored through corner 2: 2*c2 - c1.
		Point2D p2  = mTsConfig.maCorners[2].add(d21);
		
		p2 = p2.multiply(mCurZoom).add(mCurOffset);

		points.add(p0);
		points.add(p1);
		points.add(p2);

		mTmpHbTargetExtra = d10.multiply(mCurZoom);
		
		// A new array on every call. The offsets are scaled but not shifted, and the third is
		// zero, matching corner 0 minus itself.
		mTmpHexagonOffset = new Point2D[3];
		mTmpHexagonOffset[0] = mTsConfig.maCorners[1].subtract(mTsConfig.maCorners[0]).multiply(mCurZoom);
		mTmpHexagonOffset[1] = mTsConfig.maCorners[2].subtract(mTsConfig.maCorners[0]).multiply(mCurZoom);
		mTmpHexagonOffset[2] = new Point2D(0,0);
		
		Common.println(String.format("HB88 p0 x: %7.3f  y: %7.3f", p0.getX(), p0.getY()));
		Common.println(String.format("HB88 p1 x: %7.3f  y: %7.3f", p1.getX(), p1.getY()));
		Common.println(String.format("HB88 p2 x: %7.3f  y: %7.3f", p2.getX(), p2.getY()));
		
		Common.println(String.format("HB88 Extra x: %7.3f  y: %7.3f", mTmpHbTargetExtra.getX(), mTmpHbTargetExtra.getY()));
		
		return points;		
	}

	
	

	/**
	 * Always draws on the canvas. The same point arrays also go to Intercept_polygon, but only
	 * while mSvgState is 2.
	 */
	private void my_fillPolygon(GraphicsContext gcPt, double[] xPoints, double[] yPoints, int nPoints) {
		gcPt.fillPolygon(xPoints, yPoints, nPoints);
		if (mSvgState == 2) {
			Intercept_polygon(xPoints, yPoints, nPoints);
		}
	}

	Random myRandom_2 = new Random();
	int mRotTarget = 0;
	int mCountAdd6_no = 0;
	int mCountAdd6_yes = 0;

	static final double SPIRAL_CENTER_DST = 0.4;

}
