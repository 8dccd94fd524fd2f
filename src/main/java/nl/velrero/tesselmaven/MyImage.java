/*
 * Wraps a JavaFX WritableImage together with its size and provides pixel helpers for building
 * tiled pictures. These cover geometric copies (quarter turns, flips, and rotations and matrix
 * transforms sampled back from the output), flood-fill masks and masked copies, and pasting one
 * image onto another through a matrix with optional weighted blending. They also cover gap
 * filling, circle inversion, line rasterising, watermarks and rendered text. Most operations read
 * mImg through a PixelReader and write either a new image or mImg itself. Integer masks are
 * indexed [x][y], and positive entries count as selected. The merge methods place a source image
 * by its mReference point, and MergeMaskedTransform2 keeps running blend weights in mFractions
 * across calls, so its results depend on the earlier merges.
 */
package nl.velrero.tesselmaven;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javafx.geometry.Point2D;
import javafx.scene.image.Image;
import javafx.scene.image.PixelReader;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import nl.velrero.gen.MyMatrix;

public class MyImage {
	
	/**
	 * Pixel width and height of mImg; every loop below uses these as bounds, so they must match
	 * the image.
	 */
	public int mw, mh;
	public WritableImage mImg;
	/**
	 * Anchor point in this image's pixel space; MergeMaskedTransform and MergeMaskedTransform2 map
	 * the source's anchor onto their target point.
	 */
	public Point2D mReference = null;
	
	/**
	 * Accumulated blend weight per pixel, indexed [x][y]; it starts at 0 and only
	 * MergeMaskedTransform2 updates it.
	 */
	private float[][] mFractions = null;

	/**
	 * Creates a blank image of the given size along with a matching weight grid.
	 */
	public MyImage(int w, int h) {
		mw = w;
		mh = h;
		mImg = new WritableImage(mw, mh);
		mFractions = new float[mw][mh];
	}

	/**
	 * Wraps the given image itself rather than a copy, so writes through this object change the
	 * caller's image; the size is truncated to int.
	 */
	public MyImage(WritableImage img) {
		mImg = img;
		mw = (int) mImg.getWidth();
		mh = (int) mImg.getHeight();
		mFractions = new float[mw][mh];
		
	}
	
	/**
	 * Returns a new image with each channel scaled by its own factor and opacity kept. The Color
	 * constructor rejects components outside 0 to 1, so factors above 1 only work where the
	 * products stay in range. The anchor point is carried over to the copy.
	 */
	public MyImage Brightness(double vr, double vg, double vb) {
		MyImage si = new MyImage(mw, mh);
		si.mReference = mReference;
		PixelReader pr = mImg.getPixelReader();
		PixelWriter pixelWriter = si.mImg.getPixelWriter();
		for (int readY = 0; readY < mh; readY++) {
			for (int readX = 0; readX < mw; readX++) {
				Color color = pr.getColor(readX, readY);
				Color nc = new Color(color.getRed() * vr, color.getGreen() * vg, color.getBlue() * vb, color.getOpacity());
				pixelWriter.setColor(readX, readY, nc);
			}
		}
		return si;
	}

	/**
	 * Returns a copy turned by k quarter turns. Case 1 sends (x, y) to (y, w-1-x), so for a 4 by 3
	 * image the top-right pixel (3, 0) lands at (0, 0) of a 3 by 4 result, a counter-clockwise
	 * turn on screen. Case 3 sends (x, y) to (h-1-y, x), the clockwise turn, and case 2 is a half
	 * turn.
	 */
	public WritableImage Rotate90(int k) {
		// The switch below handles only 0 to 3; any other value leaves the result null.
		k = MyUtil.PosMod(k, 4);
		PixelReader pr = mImg.getPixelReader();
		PixelWriter pixelWriter;
		int w = mw, h = mh, w1 = w-1, h1 = h-1;
		WritableImage wImage = null;
		int readX, readY;
		Color color;
		switch (k) {
		case 0:
			wImage = new WritableImage(w, h);
			pixelWriter = wImage.getPixelWriter();
			for (readY = 0; readY < h; readY++) {
				for (readX = 0; readX < w; readX++) {
					color = pr.getColor(readX, readY);
					pixelWriter.setColor(readX, readY, color);

				}
			}
			break;
		case 1:
			wImage = new WritableImage(h, w);
			pixelWriter = wImage.getPixelWriter();
			for (readY = 0; readY < h; readY++) {
				for (readX = 0; readX < w; readX++) {
					color = pr.getColor(readX, readY);
					pixelWriter.setColor(readY, w1-readX, color);
				}
			}
			break;
		case 2:
			wImage = new WritableImage(w, h);
			pixelWriter = wImage.getPixelWriter();
			for (readY = 0; readY < h; readY++) {
				for (readX = 0; readX < w; readX++) {
					color = pr.getColor(readX, readY);
					pixelWriter.setColor(w1-readX, h1-readY, color);
				}
			}
			break;
		case 3:
			wImage = new WritableImage(h, w);
			pixelWriter = wImage.getPixelWriter();
			for (readY = 0; readY < h; readY++) {
				for (readX = 0; readX < w; readX++) {
					color = pr.getColor(readX, readY);
					pixelWriter.setColor(h1-readY, readX, color);
				}
			}
			break;
		}
		return wImage;
	}


	/**
	 * Mirror left to right: column x goes to column w-1-x.
	 */
	public WritableImage FlipHorizontal() {
		PixelReader pr = mImg.getPixelReader();
		PixelWriter pixelWriter;
		int w = mw, h = mh, w1 = w-1;
		WritableImage wImage = new WritableImage(w, h);
		pixelWriter = wImage.getPixelWriter();
		Color color;
		for (int readY = 0; readY < h; readY++) {
			for (int readX = 0; readX < w; readX++) {
				color = pr.getColor(readX, readY);
				pixelWriter.setColor(w1-readX, readY, color);
			}
		}
		return wImage;
	}

	/**
	 * Mirror top to bottom: row y goes to row h-1-y.
	 */
	public WritableImage FlipVertical() {
		PixelReader pr = mImg.getPixelReader();
		PixelWriter pixelWriter;
		int w = mw, h = mh, h1 = h-1;
		WritableImage wImage = new WritableImage(w, h);
		pixelWriter = wImage.getPixelWriter();
		Color color;
		for (int readY = 0; readY < h; readY++) {
			for (int readX = 0; readX < w; readX++) {
				color = pr.getColor(readX, readY);
				pixelWriter.setColor(readX, h1-readY, color);
			}
		}
		return wImage;
	}

	/**
	 * Copies the pixels whose mask entry is positive and makes all others fully transparent (ARGB
	 * 0); the mask is indexed [x][y] and must be at least as large as the image.
	 */
	public WritableImage UseMask(int[][] mask) {
		PixelReader pr = mImg.getPixelReader();
		PixelWriter pixelWriter;
		int w = mw, h = mh;
		WritableImage wImage = new WritableImage(w, h);
		pixelWriter = wImage.getPixelWriter();
		Color color;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				if (mask[x][y] <= 0) {
					pixelWriter.setArgb(x, y, 0);
				} else {
					color = pr.getColor(x, y);
					pixelWriter.setColor(x, y, color);
				}
			}
		}
		return wImage;
	}
	
	/**
	 * Flood-fills from the four neighbours of (x0, y0) over 4-connected pixels whose Color equals
	 * the seed's exactly. Result entries are 1 for matched pixels, -1 for visited pixels of
	 * another colour (the region's edge) and 0 for pixels never reached. The seed itself is set
	 * only when a matching neighbour reaches it back, so a seed with no matching neighbour stays
	 * 0.
	 */
	public int[][] FillMask(int x0, int y0) {
		Common.println(String.format("FillMask w: %d  h: %d (%d,%d)", mw, mh, x0, y0));
		// index always equals points.size(); the list works as a stack, so the fill runs depth
		// first without recursion.
		int index = 0;
		List<MyIntPair> points = new ArrayList<MyIntPair>();
		PixelReader pr = mImg.getPixelReader();
		Color color0 = pr.getColor(x0, y0);
		int w = mw, h = mh, w1 = w-1, h1 = h-1;
		Color color;
		MyIntPair mip;
		int[][] mask = new int[w][h];
		for (int y = 0; y < h; y++) 
			for (int x = 0; x < w; x++) 
				mask[x][y] = 0;
		
		// Each neighbour of the seed is tested only if it lies inside the image.
		if (x0 > 0) {
			color = pr.getColor(x0-1, y0);
			if (color.equals(color0)) {
				points.add(new MyIntPair(x0-1, y0));
				index += 1;
				mask[x0-1][y0] = 1;
			} else
				mask[x0-1][y0] = -1;
		}
		
		if (x0 < w1) {
			color = pr.getColor(x0+1, y0);
			if (color.equals(color0)) {
				points.add(new MyIntPair(x0+1, y0));
				index += 1;
				mask[x0+1][y0] = 1;
			} else
				mask[x0+1][y0] = -1;
		}
		
		if (y0 > 0) {
			color = pr.getColor(x0, y0-1);
			if (color.equals(color0)) {
				points.add(new MyIntPair(x0 , y0-1));
				index += 1;
				mask[x0][y0-1] = 1;
			} else
				mask[x0][y0-1] = -1;
		}
		
		if (y0 < h1) {
			color = pr.getColor(x0, y0+1);
			if (color.equals(color0)) {
				points.add(new MyIntPair(x0 , y0+1));
				index += 1;
				mask[x0][y0+1] = 1;
			} else
				mask[x0][y0+1] = -1;
		}
		
		int x1, y1, x2, y2;
		// Pops the last pushed pixel and tests its unvisited neighbours. A pixel is marked when it
		// is pushed, so it is never pushed twice and the loop ends after at most w*h pushes.
		while (index > 0) {
			index--;
			mip = points.remove(index);
			x1 = mip.i;
			y1 = mip.j;

			if (x1 > 0) {
				x2 = x1 - 1;
				y2 = y1;
				if (mask[x2][y2] == 0) {
					color = pr.getColor(x2, y2);
					if (color.equals(color0)) {
						points.add(new MyIntPair(x2, y2));
						index += 1;
						mask[x2][y2] = 1;
					} else
						mask[x2][y2] = -1;
				}
			}
			
			if (x1 < w1) {
				x2 = x1 + 1;
				y2 = y1;
				if (mask[x2][y2] == 0) {
					color = pr.getColor(x2, y2);
					if (color.equals(color0)) {
						points.add(new MyIntPair(x2, y2));
						index += 1;
						mask[x2][y2] = 1;
					} else
						mask[x2][y2] = -1;
				}
			}
			
			if (y1 > 0) {
				x2 = x1;
				y2 = y1 - 1;
				if (mask[x2][y2] == 0) {
					color = pr.getColor(x2, y2);
					if (color.equals(color0)) {
						points.add(new MyIntPair(x2, y2));
						index += 1;
						mask[x2][y2] = 1;
					} else
						mask[x2][y2] = -1;
				}
			}
			
			if (y1 < h1) {
				x2 = x1;
				y2 = y1 + 1;
				if (mask[x2][y2] == 0) {
					color = pr.getColor(x2, y2);
					if (color.equals(color0)) {
						points.add(new MyIntPair(x2, y2));
						index += 1;
						mask[x2][y2] = 1;
					} else
						mask[x2][y2] = -1;
				}
			}
		}
		
		return mask;
		
	}

	/**
	 * Selects what FillMask did not match: matched (positive) entries become 0, and both edge (-1)
	 * and unreached (0) entries become 1.
	 */
	public static int[][] InvertMask(int[][] mask, int w, int h) {
		int[][] imask = new int[w][h];
		for (int y = 0; y < h; y++) 	
			for (int x = 0; x < w; x++) 
				imask[x][y] = mask[x][y] > 0 ? 0 : 1;
		return imask;
	}
	
	/**
	 * Same rule as UseMask: positive entries keep this image's pixel and the rest become
	 * transparent.
	 */
	public WritableImage ExecuteMask(int[][] mask) {
		PixelReader pr = mImg.getPixelReader();
		WritableImage wImage = new WritableImage(mw, mh);
		PixelWriter pixelWriter = wImage.getPixelWriter();
		for (int y = 0; y < mh; y++) {
			for (int x = 0; x < mw; x++) {
				if (mask[x][y] <= 0) 
					pixelWriter.setArgb(x, y, 0);
				else
					pixelWriter.setColor(x, y, pr.getColor(x, y));
			}
		}
		return wImage;
	}

	/**
	 * Like the one-argument form but takes its colours from inputImage; the output has this
	 * image's size, so inputImage must be at least that large.
	 */
	public WritableImage ExecuteMask(int[][] mask, Image inputImage) {
		PixelReader pr = inputImage.getPixelReader();
		WritableImage wImage = new WritableImage(mw, mh);
		PixelWriter pixelWriter = wImage.getPixelWriter();
		Color c;
		for (int y = 0; y < mh; y++) {
			for (int x = 0; x < mw; x++) {
				if (mask[x][y] <= 0) {
					pixelWriter.setArgb(x, y, 0);
				} else {
					c = pr.getColor(x, y);
					pixelWriter.setColor(x, y, c);
				}
			}
		}
		return wImage;
	}
	
	/**
	 * Writes inputImage's pixel into mImg only where the mask is positive and leaves every other
	 * pixel unchanged.
	 */
	public void ExecuteMaskOverwrite(int[][] mask, Image inputImage) {
		PixelReader pr = inputImage.getPixelReader();
		PixelWriter pixelWriter = mImg.getPixelWriter();
		Color c;
		for (int y = 0; y < mh; y++) {
			for (int x = 0; x < mw; x++) {
				if (mask[x][y] > 0) {
					c = pr.getColor(x, y);
					pixelWriter.setColor(x, y, c);
				}
			}
		}
	}
	
	public void DrawOutline(List<MyPointX>[] aPoints, Color color) {
	}

	/**
	 * Bresenham line for slopes between -1 and 1; it requires x0 <= x1 and returns one point per
	 * column. D tracks twice the vertical error. For (0,0) to (4,2), dx=4 and dy=2, D starts at 0
	 * and alternates 4, 0, so the points are (0,0), (1,0), (2,1), (3,1), (4,2).
	 */
	public List<MyIntPair> DrawLineLow(int x0, int y0, int x1, int y1) {
		List<MyIntPair> aps = new ArrayList<MyIntPair>();
		int dx = x1 - x0;
		int dy = y1 - y0;
		int yi = 1;
		// A falling line steps y downward while the error arithmetic uses the absolute rise.
		if (dy < 0) {
			yi = -1;
			dy = -dy;
		}
		int D = 2*dy - dx;
		int y = y0;
		int Dd1 = 2 * (dy - dx);
		int Dd2 = 2 * (dy);
		for (int x = x0; x <= x1; x++) {
			aps.add(new MyIntPair(x, y));
			if (D > 0) {
				y = y + yi;
				D = D + Dd1;
			} else 
				D = D + Dd2;
		}
		return aps;
	}
	
	/**
	 * Counterpart of DrawLineLow for steep lines, with the roles of x and y swapped; it requires
	 * y0 <= y1 and returns one point per row.
	 */
	public List<MyIntPair> DrawLineHigh(int x0, int y0, int x1, int y1) {
		List<MyIntPair> aps = new ArrayList<MyIntPair>();
		int dx = x1 - x0;
		int dy = y1 - y0;
		int xi = 1;
		if (dx < 0) {
			xi = -1;
			dx = -dx;
		}
		int D = 2*dx - dy;
		int Dd1 = 2 * (dx - dy);
		int Dd2 = 2 * (dx);
		int x = x0;
		for (int y = y0; y <= y1; y++) {
			aps.add(new MyIntPair(x, y));
			if (D > 0) {
				x = x + xi;
				D = D + Dd1;
			} else 
				D = D + Dd2;
		}
		return aps;
	}
	
	/**
	 * Picks the rasteriser by the dominant axis and swaps the endpoints so the loop runs upward;
	 * equal |dx| and |dy| use the steep form. Both endpoints are included in the points.
	 */
	public List<MyIntPair> DrawLine(int x0, int y0, int x1, int y1) {
		int dx = x1 - x0;
		int dy = y1 - y0;
		int adx = (dx > 0 ? dx: -dx);
		int ady = (dy > 0 ? dy: -dy);
		if (ady < adx) {
			if (x0 > x1)
				return DrawLineLow(x1, y1, x0, y0);
			else
				return DrawLineLow(x0, y0, x1, y1);
		} else {
			if (y0 > y1)
				return DrawLineHigh(x1, y1, x0, y0);
			else
				return DrawLineHigh(x0, y0, x1, y1);
		}
	}

	/**
	 * Paints every rasterised point in color with no bounds check, so both endpoints are expected
	 * to lie inside the image.
	 */
	public void DrawLine(int x0, int y0, int x1, int y1, Color color) {
		List<MyIntPair> mips = DrawLine(x0, y0, x1, y1);
		PixelWriter pixelWriter = mImg.getPixelWriter();
		for (MyIntPair mip: mips) {
			pixelWriter.setColor(mip.i, mip.j, color);
		}
		
	}

	
	/**
	 * Shifts one packed ARGB colour by a pattern based on the pixel's place in a w by h frame. Red
	 * gets a sine of the distance from the centre, three full waves per half-width, of up to plus
	 * or minus 180. Green gains up to 128 towards the edges. Blue gets a seven-lobed sine of the
	 * angle around the centre, of up to plus or minus 128. Each channel is clamped to 0..255 and
	 * alpha is kept.
	 */
	private int HackColor(int clr, int x, int y, int w, int h) {
		int ca, cr, cg, cb;
		// ARGB
		ca = (clr >> 24) & 0xFF;
		cr = (clr >> 16) & 0xFF;
		cg = (clr >>  8) & 0xFF;
		cb = (clr      ) & 0xFF;
		
		String s = String.format("y %3d, x %3d, (%3d) %3d %3d %3d", x,y,ca,cr,cg,cb);
		
		// dx and dy run from 0 at the centre to 1 at the frame edge; at ds = 1/12 the red term
		// peaks at sin(pi/2)*180 = 180.
		double dx = Math.abs(x * 2.0 / w - 1.0);
		double dy = Math.abs(y * 2.0 / h - 1.0);
		double ds = Math.sqrt(dx*dx+dy*dy);
		double dr = Math.sin(ds*6.0*Math.PI);
		dr *= 180.0;
		cr = (int) Math.max(0, Math.min(255, cr + dr));
		double dg = Math.max(dx, dy) * 128;
		cg = (int) Math.min(255, cg + dg);
		double phi = Math.atan2(y-h/2.0,x-w/2.0);
		double db = Math.sin(7.0*phi+1.655619328441821) * 128;
		cb = (int) Math.max(0, Math.min(255, cb + db));
		
		// Addition binds tighter than shift, so this is ((ca<<8)+cr)<<8 and so on, giving ca<<24 |
		// cr<<16 | cg<<8 | cb.
		int c = ((((ca<<8)+cr<<8)+cg<<8)+cb);
		
		return c;
	}

	/**
	 * Pastes img onto mImg so that img's point (xs, ys) lands on (xr, yr), skipping pixels whose
	 * ARGB is exactly 0. The offset is truncated toward zero. Clipping adjusts the loop range
	 * instead of testing each pixel: with tx = -3 the copy starts at column u = 3, so tx + x is
	 * never negative, and w is cut to mw - tx so tx + x stays below mw.
	 */
	public void MergeMasked(double xr, double yr, Image img, double xs, double ys) {
		int w = (int) img.getWidth();
		int h = (int) img.getHeight();
			
		int u = 0, v = 0;
		int tx = (int) (xr - xs);
		int ty = (int) (yr - ys);
		if (tx < 0) 
			u -= tx;
		if (ty < 0) 
			v -= ty;
		if (tx + w > mw) 
			w = mw - tx;
		if (ty + h > mh) 
			h = mh - ty;
		int x, y, c;
		PixelReader pr = img.getPixelReader();
		PixelWriter pixelWriter = mImg.getPixelWriter();
		for (y = v; y < h; y++) {
			for (x = u; x < w; x++) {
				c = pr.getArgb(x, y);
				if (c != 0)
					pixelWriter.setArgb(tx + x, ty + y, c);
			}
		}
	}
	
	/**
	 * Maps the four corners of an imw by imh destination through the inverse matrix into source
	 * coordinates. It reports whether their bounding box misses the mmw by mmh source rectangle
	 * entirely. For an affine map the corners' bounding box contains the whole mapped rectangle,
	 * so true means no destination pixel can sample the source.
	 */
	private 
	boolean CheckCornersOutside(int imw, int imh, MyMatrix imv_nm, int mmw, int mmh) {

		Point2D[] cs = new Point2D[4];
		Point2D pt;
		
		cs[0] = new Point2D(0,0);
		cs[1] = new Point2D(0,imh-1);
		cs[2] = new Point2D(imw-1,0);
		cs[3] = new Point2D(imw-1,imh-1);

		// Start values large enough that the first corner replaces them.
		double HUGE = 1.0e8;
		double xmin = HUGE, xmax = -HUGE, ymin = HUGE, ymax = -HUGE;
		for (int i = 0; i < 4; i++) {
			pt = cs[i];
			pt = imv_nm.postMul(pt);
			xmin = Math.min(xmin, pt.getX());
			xmax = Math.max(xmax, pt.getX());
			ymin = Math.min(ymin, pt.getY());
			ymax = Math.max(ymax, pt.getY());
		}
		if (xmax < 0) return true;
		if (xmin >= mmw) return true;
		if (ymax < 0) return true;
		if (ymin >= mmh) return true;
		return false;
	}
	
	/**
	 * Shared generator with a fixed seed, so each run repeats the same sequence of brightness
	 * factors for the same order of calls.
	 */
	static Random myRandom = new Random(543216L);
	
	/**
	 * Applies Brightness with three independent random factors in [0.8, 1.0), which keeps every
	 * channel within the Color range.
	 */
	public MyImage ExecBrightness() {
		double d1 = 0.8;
		double d2 = 1 - d1;
		double vr = d1 + d2 * myRandom.nextDouble();
		double vg = d1 + d2 * myRandom.nextDouble();
		double vb = d1 + d2 * myRandom.nextDouble();
		return Brightness(vr, vg, vb);
	}
	
	/**
	 * Stamps mtp onto this image through mm, shifted so that mtp's anchor point lands on target.
	 * Each destination pixel is mapped back through the inverse matrix and takes the nearest
	 * source pixel if that pixel's opacity is nonzero. Returns how many pixels were written, or 0
	 * at once when the mapped image cannot overlap the source.
	 */
	public int MergeMaskedTransform(MyImage mtp, MyMatrix mm, Point2D target) {
		int NofFilled = 0;
		Point2D pref = mtp.mReference;
		// t_pref is where mm puts the anchor; adding target - t_pref as a translation moves the
		// anchor onto target.
		Point2D t_pref = mm.postMul(pref);
		Point2D total_ref = target.subtract(t_pref);
		MyMatrix nm = mm.Clone();
		nm.AddTranslate(total_ref);
		MyMatrix imv_nm = nm.Invert();
		
		if (CheckCornersOutside(mw, mh, imv_nm, mtp.mw, mtp.mh)) 
			return 0;
		
		Point2D p, q;
		Color color;
		PixelReader pr = mtp.mImg.getPixelReader();
		PixelWriter pixelWriter = mImg.getPixelWriter();
		for (int y = 0; y < mh; y++) {
			for (int x = 0; x < mw; x++) {
				p = new Point2D(x, y);
				q = imv_nm.postMul(p);
				int ix = (int) Math.round(q.getX());
				int iy = (int) Math.round(q.getY());
				if (ix >= 0 && ix < mtp.mw && iy >= 0 && iy < mtp.mh) {
					color = pr.getColor(ix, iy);
					if (color.getOpacity() != 0) {
						pixelWriter.setColor(x, y, color);
						NofFilled++;
					}
				}
			}
		}
		return NofFilled;
	}
	
	/**
	 * Bilinear version of MergeMaskedTransform that blends into earlier merges using mFractions.
	 * For each pixel the source weights and weighted channels are summed, then combined with the
	 * existing colour weighted by its stored fraction. For an existing red of 200 with fraction
	 * 1.0 and a new contribution of 50 at weight 0.5, red becomes (200 + 50) / 1.5 = 167 and the
	 * fraction becomes 1.5. Every pixel of mImg is rewritten on each call, and those whose total
	 * weight is still at most 0.05 become ARGB 0. Returns the count of pixels that got any source
	 * weight.
	 */
	public int MergeMaskedTransform2(MyImage mtp, MyMatrix mm, Point2D target) {
		int NofFilled = 0;
		Point2D pref = mtp.mReference;
		Point2D t_pref = mm.postMul(pref);
		Point2D total_ref = target.subtract(t_pref);
		MyMatrix nm = mm.Clone();
		nm.AddTranslate(total_ref);
		MyMatrix imv_nm = nm.Invert();
		
		if (CheckCornersOutside(mw, mh, imv_nm, mtp.mw, mtp.mh))
			return 0;
		
		Point2D p, q;
		PixelReader pr = mtp.mImg.getPixelReader();
		PixelWriter pixelWriter = mImg.getPixelWriter();
		PixelReader pixelReader = mImg.getPixelReader();

		int lx, ly; 
		double qx, qy, frx2, frx1, fry2, fry1, vb, vg, vr, sfr;
		double ex_vb, ex_vg, ex_vr;
		float ex_fr;
		int argb = 0, ex_argb = 0;
		for (int y = 0; y < mh; y++) {
			for (int x = 0; x < mw; x++) {
				p = new Point2D(x, y);
				q = imv_nm.postMul(p);
				
				qx = q.getX();
				qy = q.getY();

				// bilinear interpolation over the four neighbouring source pixels
				lx = (int) Math.floor(qx);
				ly = (int) Math.floor(qy);
				frx2 = qx - lx;
				frx1 = 1 - frx2;
				fry2 = qy - ly;
				fry1 = 1 - fry2;
				vb = vg = vr = sfr = 0;
				argb = 0;
				// Each of the four corners counts only if it lies inside the source and its ARGB
				// is not exactly 0; alpha is not used as a weight.
				if (lx >= 0 && lx < mtp.mw && ly >= 0 && ly < mtp.mh) {
					argb = pr.getArgb(lx, ly);
					if (argb != 0) {
						vb += (argb & 0xFF) * frx1 * fry1;
						// The shift-assignments walk argb down one byte per channel, from blue to
						// green to red.
						vg += ((argb >>= 8) & 0xFF) * frx1 * fry1;
						vr += ((argb >>= 8) & 0xFF) * frx1 * fry1;
						sfr += frx1 * fry1;
					}
				}
				if (lx+1 >= 0 && lx+1 < mtp.mw && ly >= 0 && ly < mtp.mh) {
					argb = pr.getArgb(lx+1, ly);
					if (argb != 0) {
						vb += (argb & 0xFF) * frx2 * fry1;
						vg += ((argb >>= 8) & 0xFF) * frx2 * fry1;
						vr += ((argb >>= 8) & 0xFF) * frx2 * fry1;
						sfr += frx2 * fry1;
					}
				}
				if (lx >= 0 && lx < mtp.mw && ly+1 >= 0 && ly+1 < mtp.mh) {
					argb = pr.getArgb(lx, ly+1);
					if (argb != 0) {
						vb += (argb & 0xFF) * frx1 * fry2;
						vg += ((argb >>= 8) & 0xFF) * frx1 * fry2;
						vr += ((argb >>= 8) & 0xFF) * frx1 * fry2;
						sfr += frx1 * fry2;
					}
				}
				if (lx+1 >= 0 && lx+1 < mtp.mw && ly+1 >= 0 && ly+1 < mtp.mh) {
					argb = pr.getArgb(lx+1, ly+1);
					if (argb != 0) {
						vb += (argb & 0xFF) * frx2 * fry2;
						vg += ((argb >>= 8) & 0xFF) * frx2 * fry2;
						vr += ((argb >>= 8) & 0xFF) * frx2 * fry2;
						sfr += frx2 * fry2;
					}
				}
				if (sfr > 0) 
					NofFilled++;

				// The existing colour is weighted by its accumulated fraction, so a pixel never
				// blended before (fraction 0) contributes nothing.
				ex_argb = pixelReader.getArgb(x, y);
				ex_vb = ex_argb & 0xFF;
				ex_vg = (ex_argb >>= 8) & 0xFF;
				ex_vr = (ex_argb >>= 8) & 0xFF;
				ex_fr = mFractions[x][y];
				ex_vb *= ex_fr;
				ex_vg *= ex_fr;
				ex_vr *= ex_fr;
				ex_vb += vb; 
				ex_vg += vg;
				ex_vr += vr;
				sfr += mFractions[x][y];
				mFractions[x][y] = (float) sfr;

				int wc = 0;
				// The averaged channels are packed as fully opaque ARGB.
				if (sfr > 0.05) {
					ex_vb /= sfr;
					ex_vg /= sfr;
					ex_vr /= sfr;
					int ib = (int) Math.round(ex_vb);
					int ig = (int) Math.round(ex_vg);
					int ir = (int) Math.round(ex_vr);
					// wc ARGB
					ib &= 0xFF; ig &= 0xFF; ir &= 0xFF;
					wc = 0xFF000000 + ib + (ig << 8) + (ir << 16);
				} 
				pixelWriter.setArgb(x,y,wc);
			}
		}
		return NofFilled;
	}
	
	/**
	 * Produces a rotated copy of size o_w by o_h, sampled by nearest neighbour, in which the
	 * output point center maps back to the source point pivot. Output (x, y) reads source (cos a *
	 * x + sin a * y + fx, cos a * y - sin a * x + fy). Samples that fall outside the source become
	 * transparent.
	 */
	public 
	WritableImage Rotate(double alpha, Point2D pivot, Point2D center, int o_w, int o_h) {
		PixelReader pr = mImg.getPixelReader();
		PixelWriter pixelWriter;
		int w = mw, h = mh;
		double Ca = Math.cos(alpha);
		double Sa = Math.sin(alpha);
		
		// One table serves both axes, so it must cover the larger output dimension.
		int wh = Math.max(o_w, o_h);
		double[] a_cos = new double[wh];
		double[] a_sin = new double[wh];
		for (int x = 0; x < wh; x++) {
			a_cos[x] = Ca * x;
			a_sin[x] = Sa * x;
		}
		// fx and fy subtract the rotated centre, so that x = center.x, y = center.y gives exactly
		// pivot.
		double cx = Ca * center.getX() + Sa * center.getY(); 
		double cy = Ca * center.getY() - Sa * center.getX(); 
		double fx = pivot.getX() - cx;
		double fy = pivot.getY() - cy;
		Color color;
		
		WritableImage wImage = new WritableImage(o_w, o_h);
		pixelWriter = wImage.getPixelWriter();
		for (int y = 0; y < o_h; y++) {
			for (int x = 0; x < o_w; x++) {
				double p = + a_cos[x] + a_sin[y] + fx;
				double q = + a_cos[y] - a_sin[x] + fy;
				int ip = (int) Math.round(p); 
				int iq = (int) Math.round(q); 
				if ((ip >= 0) && (ip < w) && (iq >= 0) && (iq < h)) {
					color = pr.getColor(ip, iq);
					pixelWriter.setColor(x, y, color);
				} else 
					pixelWriter.setArgb(x, y, 0);
			}
		}
		return wImage;
	}
	
	/**
	 * Forward counterpart of the image Rotate: turns refPt about pivot by alpha and places the
	 * result relative to center, giving where a source point appears in the rotated image. With
	 * alpha = pi/2, pivot (0, 0), center (10, 10) and refPt (1, 0), the offset (1, 0) turns to (0,
	 * 1) and the result is (10, 11).
	 */
	public Point2D Rotate(double alpha, Point2D pivot, Point2D center, Point2D refPt) {
		double Ca = Math.cos(alpha);
		double Sa = Math.sin(alpha);
		
		Point2D d = refPt.subtract(pivot);
		
		double px = Ca * d.getX() - Sa * d.getY();
		double py = Sa * d.getX() + Ca * d.getY();
		
		Point2D np = new Point2D(px, py);
		np = np.add(center);
		return np;
	}
	
	/**
	 * General affine form of Rotate: each output pixel is sent through the inverse of mat. pivot
	 * and center shift the result so that the output point center lands on pivot plus the
	 * inverse's own translation. Per-column and per-row products are tabulated so the inner loop
	 * only adds. Sampling is nearest neighbour, and misses become transparent.
	 */
	public 
	WritableImage Transform(MyMatrix mat, Point2D pivot, Point2D center, int o_w, int o_h) {
		PixelReader pr = mImg.getPixelReader();
		PixelWriter pixelWriter;
		int w = mw, h = mh;
		MyMatrix inv_mat = mat.Invert();
		double[] a_xx = new double[o_w];
		double[] a_xy = new double[o_h];
		double[] a_yx = new double[o_w];
		double[] a_yy = new double[o_h];
		for (int x = 0; x < o_w; x++) {
			a_xx[x] = inv_mat.m_xx * x;  
			a_yx[x] = inv_mat.m_yx * x; 
		}
		for (int y = 0; y < o_h; y++) {
			a_xy[y] = inv_mat.m_xy * y; 
			a_yy[y] = inv_mat.m_yy * y; 
		}
		double fx = pivot.getX() - (inv_mat.m_xx * center.getX() + inv_mat.m_xy * center.getY());
		double fy = pivot.getY() - (inv_mat.m_yx * center.getX() + inv_mat.m_yy * center.getY());
		Color color;
		
		WritableImage wImage = new WritableImage(o_w, o_h);
		pixelWriter = wImage.getPixelWriter();
		for (int y = 0; y < o_h; y++) {
			for (int x = 0; x < o_w; x++) {
				double p = a_xx[x] + a_xy[y] + inv_mat.m_tx + fx;
				double q = a_yx[x] + a_yy[y] + inv_mat.m_ty + fy;
				int ip = (int) Math.round(p); 
				int iq = (int) Math.round(q); 
				if ((ip >= 0) && (ip < w) && (iq >= 0) && (iq < h)) {
					color = pr.getColor(ip, iq);
					pixelWriter.setColor(x, y, color);
				} else 
					pixelWriter.setArgb(x, y, 0);
			}
		}
		return wImage;
	}
	
	/**
	 * With pivot and center both at the origin, fx and fy are 0 and each output pixel maps through
	 * the plain inverse.
	 */
	public WritableImage Transform(MyMatrix mat, int o_w, int o_h) {
		Point2D nl1 = new Point2D(0, 0);
		return Transform(mat, nl1, nl1, o_w, o_h);
	}
	
	/**
	 * Treats output pixel (x, y) as the point (x + topLeft.x, y + topLeft.y) in mat's target
	 * space, so the output is a window of the transformed image starting at topLeft.
	 */
	public 
	WritableImage Transform(MyMatrix mat, Point2D topLeft, int o_w, int o_h) {
		PixelReader pr = mImg.getPixelReader();
		PixelWriter pixelWriter;
		int w = mw, h = mh;
		MyMatrix inv_mat = mat.Invert();
		double[] a_xx = new double[o_w];
		double[] a_xy = new double[o_h];
		double[] a_yx = new double[o_w];
		double[] a_yy = new double[o_h];
		double tlx = topLeft.getX();
		double tly = topLeft.getY();
		for (int x = 0; x < o_w; x++) {
			a_xx[x] = inv_mat.m_xx * (x+tlx);  
			a_yx[x] = inv_mat.m_yx * (x+tlx); 
		}
		for (int y = 0; y < o_h; y++) {
			a_xy[y] = inv_mat.m_xy * (y+tly); 
			a_yy[y] = inv_mat.m_yy * (y+tly); 
		}
		Color color;
		
		WritableImage wImage = new WritableImage(o_w, o_h);
		pixelWriter = wImage.getPixelWriter();
		for (int y = 0; y < o_h; y++) {
			for (int x = 0; x < o_w; x++) {
				double p = a_xx[x] + a_xy[y] + inv_mat.m_tx;
				double q = a_yx[x] + a_yy[y] + inv_mat.m_ty;
				int ip = (int) Math.round(p); 
				int iq = (int) Math.round(q); 
				if ((ip >= 0) && (ip < w) && (iq >= 0) && (iq < h)) {
					color = pr.getColor(ip, iq);
					pixelWriter.setColor(x, y, color);
				} else 
					pixelWriter.setArgb(x, y, 0);
			}
		}
		return wImage;
	}
	
	/**
	 * The iteration cap is large enough that the fill normally stops only when a round fills
	 * nothing.
	 */
	public void FillGaps() {
		FillGaps(1000000);
	}

	/**
	 * Marks transparent interior pixels that have at least one 4-neighbour with nonzero alpha,
	 * which are the pixels the next fill round may colour. The result is indexed [y][x], unlike
	 * the [x][y] int masks. The outer ring of rows and columns is always false because some of its
	 * neighbours would fall outside the image.
	 */
	private boolean[][] GetMask() {
		boolean[][] mask = new boolean[mh][mw];
		PixelReader pr = mImg.getPixelReader();
		Color color;
		int NofFilled = 0;
		for (int y = 0; y < mh; y++)
			for (int x = 0; x < mw; x++)
				mask[y][x] = false;
		
		for (int y = 1; y < mh-1; y++) {
			for (int x = 1; x < mw-1; x++) {
				boolean t = false;
				color = pr.getColor(x, y);
				if (color.getOpacity() == 0) {
					int argb = 0;
					argb = pr.getArgb(x, y - 1);
					if ((argb & 0xff000000) != 0) {
						t = true;
					}
					argb = pr.getArgb(x - 1, y);
					if ((argb & 0xff000000) != 0) {
						t = true;
					}
					argb = pr.getArgb(x + 1, y);
					if ((argb & 0xff000000) != 0) {
						t = true;
					}
					argb = pr.getArgb(x, y + 1);
					if ((argb & 0xff000000) != 0) {
						t = true;
					}
					mask[y][x] = t;
					if (t)
						NofFilled++;
				}
			}
		}
		return mask;
	}
	
	/**
	 * Start offsets for four passes with step 2. The offsets (1,1), (2,2), (2,1) and (1,2) split
	 * the interior into four interleaved grids in which no two pixels are 4-neighbours. A pass
	 * therefore never reads a pixel it writes, while later passes can read what earlier passes
	 * filled.
	 */
	private
	int[] x0s = { 1,2,2,1 }, y0s = { 1,2,1,2 };

	/**
	 * Grows opaque areas into transparent interior pixels for up to nit rounds, or until a round
	 * fills nothing, then patches the border rows and columns. Any transparent pixel is eligible
	 * in each pass, so one round can spread colour by more than one pixel.
	 */
	public void FillGaps1(int nit) {
		PixelReader pr = mImg.getPixelReader();
		PixelWriter pixelWriter = mImg.getPixelWriter();
		Color color;
		int NofFilled = 0;
		int x0, y0;
		for (int it = 0; it < nit; it++) {
			NofFilled = 0;

			for (int r = 0; r < 4; r++) {
				x0 = x0s[r]; y0 = y0s[r];
				for (int y = y0; y < mh - 1; y += 2) {
					for (int x = x0; x < mw - 1; x += 2) {
						color = pr.getColor(x, y);
						if (color.getOpacity() == 0) {
							// Averages the RGB of the opaque 4-neighbours using integer division.
							int vr = 0, vb = 0, vg = 0, vn = 0, argb = 0;
							argb = pr.getArgb(x, y - 1);
							if ((argb & 0xff000000) != 0) {
								vb += (argb & 0xFF);
								vg += ((argb >>= 8) & 0xFF);
								vr += ((argb >>= 8) & 0xFF);
								vn++;
							}
							argb = pr.getArgb(x - 1, y);
							if ((argb & 0xff000000) != 0) {
								vb += (argb & 0xFF);
								vg += ((argb >>= 8) & 0xFF);
								vr += ((argb >>= 8) & 0xFF);
								vn++;
							}
							argb = pr.getArgb(x + 1, y);
							if ((argb & 0xff000000) != 0) {
								vb += (argb & 0xFF);
								vg += ((argb >>= 8) & 0xFF);
								vr += ((argb >>= 8) & 0xFF);
								vn++;
							}
							argb = pr.getArgb(x, y + 1);
							if ((argb & 0xff000000) != 0) {
								vb += (argb & 0xFF);
								vg += ((argb >>= 8) & 0xFF);
								vr += ((argb >>= 8) & 0xFF);
								vn++;
							}
							if (vn > 0) {
								vb /= vn;
								vg /= vn;
								vr /= vn;
								// The packed average has alpha 0, and subtracting 0x01000000 wraps
								// it to 0xFF000000 plus the colour, an opaque pixel. An average of
								// exactly 0 (black) is not written.
								argb = vb + (vg << 8) + (vr << 16);
								if (argb != 0) {
									argb -= 0x01000000;
									pixelWriter.setArgb(x, y, argb);
									NofFilled++;
								}
							}
						}
					}
				}
			}
			Common.println(String.format("FillGaps [%d] : %d", it, NofFilled));
			if (NofFilled == 0)
				break;
		}
		int dx, dy;
		dx = 1;
		// The step of mw-1 visits only column 0 and column mw-1; dx points inward, so each
		// transparent edge pixel copies its inner neighbour.
		for (int x = 0; x < mw; x += mw-1) {
			for (int y = 0; y < mh; y++) {
				color = pr.getColor(x, y);
				if (color.getOpacity() == 0) {
					color = pr.getColor(x+dx, y);
					pixelWriter.setColor(x, y, color);
				}
			}
			dx = -1;
		}
		dy = 1;
		// Same for the top and bottom rows, each copying from the row next to it.
		for (int y = 0; y < mh; y += mh-1) {
			for (int x = 0; x < mw; x++) {
				color = pr.getColor(x, y);
				if (color.getOpacity() == 0) {
					color = pr.getColor(x, y+dy);
					pixelWriter.setColor(x, y, color);
				}
			}
			dy = -1;
		}
	}
	

	/**
	 * Fills with the same averaging as FillGaps1, but only the pixels GetMask flags at the start
	 * of each round are coloured, so each round grows the opaque area by about one pixel. The
	 * border is patched before the rounds so that interior pixels next to it can draw on it, and
	 * again afterwards.
	 */
	public void FillGaps(int nit) {
		PixelReader pr = mImg.getPixelReader();
		PixelWriter pixelWriter = mImg.getPixelWriter();
		Color color;
		int NofFilled = 0;
		int dx, dy;
		dx = 1;
		for (int x = 0; x < mw; x += mw-1) {
			for (int y = 0; y < mh; y++) {
				color = pr.getColor(x, y);
				if (color.getOpacity() == 0) {
					color = pr.getColor(x+dx, y);
					pixelWriter.setColor(x, y, color);
				}
			}
			dx = -1;
		}
		dy = 1;
		for (int y = 0; y < mh; y += mh-1) {
			for (int x = 0; x < mw; x++) {
				color = pr.getColor(x, y);
				if (color.getOpacity() == 0) {
					color = pr.getColor(x, y+dy);
					pixelWriter.setColor(x, y, color);
				}
			}
			dy = -1;
		}

		int x0, y0;
		for (int it = 0; it < nit; it++) {
			// Recomputed each round because the previous round changed which pixels border opaque
			// ones.
			boolean[][] msk = GetMask();
			NofFilled = 0;

			for (int r = 0; r < 4; r++) {
				x0 = x0s[r]; 
				y0 = y0s[r];
				for (int y = y0; y < mh - 1; y += 2) {
					for (int x = x0; x < mw - 1; x += 2) {
						color = pr.getColor(x, y);
						if (msk[y][x])
						{
							int vr = 0, vb = 0, vg = 0, vn = 0, argb = 0;
							argb = pr.getArgb(x, y - 1);
							if ((argb & 0xff000000) != 0) {
								vb += (argb & 0xFF);
								vg += ((argb >>= 8) & 0xFF);
								vr += ((argb >>= 8) & 0xFF);
								vn++;
							}
							argb = pr.getArgb(x - 1, y);
							if ((argb & 0xff000000) != 0) {
								vb += (argb & 0xFF);
								vg += ((argb >>= 8) & 0xFF);
								vr += ((argb >>= 8) & 0xFF);
								vn++;
							}
							argb = pr.getArgb(x + 1, y);
							if ((argb & 0xff000000) != 0) {
								vb += (argb & 0xFF);
								vg += ((argb >>= 8) & 0xFF);
								vr += ((argb >>= 8) & 0xFF);
								vn++;
							}
							argb = pr.getArgb(x, y + 1);
							if ((argb & 0xff000000) != 0) {
								vb += (argb & 0xFF);
								vg += ((argb >>= 8) & 0xFF);
								vr += ((argb >>= 8) & 0xFF);
								vn++;
							}
							if (vn > 0) {
								vb /= vn;
								vg /= vn;
								vr /= vn;
								argb = vb + (vg << 8) + (vr << 16);
								if (argb != 0) {
									argb -= 0x01000000;
									pixelWriter.setArgb(x, y, argb);
									NofFilled++;
								}
							}
						}
					}
				}
			}
			Common.println(String.format("FillGaps [%d] : %d", it, NofFilled));
			if (NofFilled == 0)
				break;
		}
		dx = 1;
		for (int x = 0; x < mw; x += mw-1) {
			for (int y = 0; y < mh; y++) {
				color = pr.getColor(x, y);
				if (color.getOpacity() == 0) {
					color = pr.getColor(x+dx, y);
					pixelWriter.setColor(x, y, color);
				}
			}
			dx = -1;
		}
		dy = 1;
		for (int y = 0; y < mh; y += mh-1) {
			for (int x = 0; x < mw; x++) {
				color = pr.getColor(x, y);
				if (color.getOpacity() == 0) {
					color = pr.getColor(x, y+dy);
					pixelWriter.setColor(x, y, color);
				}
			}
			dy = -1;
		}
		// Corners that are still transparent after both edge passes take the colour of their
		// diagonal inner neighbour.
		for (int y = 0; y < mh; y+=mh-1) {
			for (int x = 0; x < mw; x+=mw-1) {
				color = pr.getColor(x, y);
				if (color.getOpacity() == 0) {
					dx = x==0 ? 1: -1;
					dy = y==0 ? 1: -1;
					color = pr.getColor(x+dx, y+dy);
					pixelWriter.setColor(x, y, color);
				}
			}
		}
	}
	
	/**
	 * Full-size copy of image.
	 */
	public static WritableImage MakeWritableImage(Image image) {
		int w = (int) image.getWidth();
		int h = (int) image.getHeight();
		 return MakeWritableImage(image, w, h);
	}
	
	/**
	 * Copies the top-left region of image, limited to min(w, width) by min(h, height), into a new
	 * writable image pixel by pixel.
	 */
	public static WritableImage MakeWritableImage(Image image, int w, int h) {
		Color c;
		int wi, hi;
		wi = (int) image.getWidth();
		hi = (int) image.getHeight();
		w = Math.min(w, wi);
		h = Math.min(h, hi);
		
		WritableImage wImage = new WritableImage(w, h);
		PixelWriter pixelWriter = wImage.getPixelWriter();
		PixelReader pr = image.getPixelReader();
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				c = pr.getColor(x, y);
				pixelWriter.setColor(x, y, c);
			}
		}
		
		return wImage;
	}

	/**
	 * Trims 5 pixels from the left and top and 6 from the right and bottom: a 100-pixel-wide image
	 * keeps columns 5 to 93 and becomes 89 wide.
	 */
	public static WritableImage Crop1(Image image) {
		Color c;
		int w = (int) image.getWidth();
		int h = (int) image.getHeight();
		
		int d = 5;
		
		WritableImage wImage = new WritableImage(w - (2 * d) - 1, h - (2 * d) - 1);
		PixelWriter pixelWriter = wImage.getPixelWriter();
		PixelReader pr = image.getPixelReader();
		for (int y = d; y < h - d - 1; y++) {
			for (int x = d; x < w - d - 1; x++) {
				c = pr.getColor(x, y);
				pixelWriter.setColor(x - d, y - d, c);
			}
		}
		
		return wImage;
	}
	
	/**
	 * Cuts a viewWidth by viewHeight window using one margin d for both axes, the smaller of the
	 * two half-differences. For a 120 by 90 image and a 100 by 80 view, dw = 10 and dh = 5, so d =
	 * 5 and columns 5 to 104 are taken. The window is centred only when both margins match, and
	 * the view must fit inside the image when starting from d.
	 */
	public static WritableImage Crop1(Image image, int viewWidth, int viewHeight) {
		Color c;
		int w = (int) image.getWidth();
		int h = (int) image.getHeight();
		
		int d = 5, dw, dh;
		
		dw = (int)Math.floor(0.5* (w - viewWidth));
		dh = (int)Math.floor(0.5* (h - viewHeight));
		d = Math.min(dw, dh);

		WritableImage wImage = new WritableImage(viewWidth, viewHeight);
		PixelWriter pixelWriter = wImage.getPixelWriter();
		PixelReader pr = image.getPixelReader();
		for (int y = d; y < d + viewHeight; y++) {
			for (int x = d; x < d + viewWidth; x++) {
				c = pr.getColor(x, y);
				pixelWriter.setColor(x - d, y - d, c);
			}
		}
		
		return wImage;
	}

	/**
	 * Resource names that Watermark resolves relative to this class.
	 */
	public static String mWatermarkName = "wmark.png";
	public static String mWatermarkAniName = "wmark_ani.png";
	
	public void Watermark() {
		Watermark("" + mWatermarkName);
	}
	public void WatermarkAni() {
		Watermark("" + mWatermarkAniName);
	}

	/**
	 * Loads the named resource next to this class and stamps its opaque shape into mImg, at the
	 * left edge with its bottom 10 pixels above the image's bottom edge. Each stamped pixel is
	 * 0.25 times the colour read from this image at (x, y), near the top, plus up to 0.2 of noise
	 * per channel from Gen.mRandom. Channels therefore stay below 0.45, giving a dark speckle. Row
	 * 0 and column 0 of the watermark are skipped.
	 */
	public void Watermark(String filename) {
		PixelReader pr = mImg.getPixelReader();
		PixelWriter pixelWriter = mImg.getPixelWriter();
		Image wmark = new Image(getClass().getResource(filename).toString());
		int w = (int) wmark.getWidth();
		int h = (int) wmark.getHeight();
		PixelReader prwm = wmark.getPixelReader();
		Color c;
		double f1 = 0.25;
		double f2 = 0.2;
		int h0 = mh - h - 10;
		for (int y = 1; y < h; y++) {
			for (int x = 1; x < w; x++) {
				c = prwm.getColor(x, y);
				if (c.getOpacity() != 0) {
					c = pr.getColor(x, y);
					double cr = c.getRed();
					double cg = c.getGreen();
					double cb = c.getBlue();
					cr = f1 * cr + f2 * Gen.mRandom.nextDouble();
					cg = f1 * cg + f2 * Gen.mRandom.nextDouble();
					cb = f1 * cb + f2 * Gen.mRandom.nextDouble();
					c = Color.color(cr, cg, cb);
					pixelWriter.setColor(x, h0 + y, c);
				}
			}
		}
	}
	
	/**
	 * Stamps the watermark at the top-left corner using its own colours, premultiplied by their
	 * opacity and written fully opaque: a white pixel at opacity 0.5 becomes mid grey. Row 0 and
	 * column 0 are skipped.
	 */
	public void Watermark_tis(String filename) {
		PixelReader pr = mImg.getPixelReader();
		PixelWriter pixelWriter = mImg.getPixelWriter();
		Image wmark = new Image(getClass().getResource(filename).toString());
		int w = (int) wmark.getWidth();
		int h = (int) wmark.getHeight();
		PixelReader prwm = wmark.getPixelReader();
		Color c;
		double f1 = 0.25;
		double f2 = 0.2;
		int h0 = mh - h - 10;
		h0 = 0;
		for (int y = 1; y < h; y++) {
			for (int x = 1; x < w; x++) {
				c = prwm.getColor(x, y);
				if (c.getOpacity() != 0) {
					double ca = c.getOpacity();
					double cr = ca * c.getRed();
					double cg = ca * c.getGreen();
					double cb = ca * c.getBlue();
					c = Color.color(cr, cg, cb);
					pixelWriter.setColor(x, h0 + y, c);
				}
			}
		}
	}

	/**
	 * Reflects everything outside the largest centred circle of the square size = min(mw, mh) into
	 * that circle by circle inversion, turned by alpha degrees. A point at offset d from the
	 * centre samples the source at centre + (r^2 / |d|^2) * R(alpha) * d, which lies inside the
	 * circle. With size 101 (centre 50, r^2 = 2500) and alpha 0, pixel (100, 0) has |d|^2 = 5000
	 * and samples (75, 25). Pixels inside the circle keep their colour.
	 */
	public
	MyImage CircleInversion(int border, double alpha, int antiAliasing) {
		int size = Math.min(mw, mh);
		double cx = 0.5 * (size-1.0), cy = 0.5*(size-1.0);
		double dr2 = cx*cx, dxy;
		int x, y;
		double qx, qy;
		int lx, ly;
		double bcx = border + cx, bcy = border + cy;
		double dy, dx, dy2, dx2;
		int wiw, wih;
		int[] rvl;
		int[] rvc;

		wiw = size + 2 * border;
		wih = size + 2 * border;
		double alpha_rad = Math.toRadians(alpha);
		double cos_a = Math.cos(alpha_rad);
		double sin_a = Math.sin(alpha_rad);
		
		Color color;
		PixelReader pr = mImg.getPixelReader();
		MyImage new_mi = this;
		WritableImage new_img = null;
		PixelWriter pixelWriter;
		
		boolean bCopyPixel;
		// A square image with no border is changed in place. Outside pixels only read inside
		// pixels, which are never written, so reading and writing the same image gives the same
		// result as writing a copy.
		if ((border == 0) && (size == mw) && (size == mh)) {
			new_img = mImg;
			bCopyPixel = false;
		} else {
			// Otherwise the result is a new square of side size + 2*border, and inside pixels are
			// copied across shifted by the border.
			new_mi = new MyImage(wiw, wih);
			new_img = new_mi.mImg;
			bCopyPixel = true;
		}
		
		pixelWriter = new_img.getPixelWriter();
		for (y = 0; y < wih; y++) {
			dy = y - bcy;
			dy2 = dy * dy;
			for (x = 0; x < wiw; x++) {
				dx = x - bcx;
				dx2 = dx * dx;
				dxy = dx2 + dy2;
				if (dxy <= dr2) {
					if (bCopyPixel) {
						color = pr.getColor(x-border, y-border);
						pixelWriter.setColor(x, y, color);
					}
				} else {
					dxy = dr2 / dxy;
					qx = cx + dxy * (cos_a * dx - sin_a * dy);
					qy = cy + dxy * (sin_a * dx + cos_a * dy);
					// The three modes differ only in how the fractional sample point is read; the
					// interpolated modes leave the pixel as it was when they find no usable
					// colour.
					switch (antiAliasing) {
					case Common.ANTIALIASING_NONE:
						lx = (int) Math.round(qx);
						ly = (int) Math.round(qy);
						color = pr.getColor(lx, ly);
						pixelWriter.setColor(x, y, color);
						break;
					case Common.ANTIALIASING_LINEAR:
						rvl = ComputeColorLinear(qx, qy, pr, size, size);
						if (rvl[0] > 0) {
							pixelWriter.setArgb(x, y, rvl[1]);
						}
						break;
					case Common.ANTIALIASING_CUBIC:
						rvc = ComputeColorCubic(qx, qy, pr, size, size);
						if (rvc[0] > 0) {
							pixelWriter.setArgb(x, y, rvc[1]);
						}
						break;
					}
				}
			}
		}
		
		return new_mi;
	}
	
	/**
	 * Catmull-Rom bicubic sample at (qx, qy) over a 4 by 4 neighbourhood, with indices clamped to
	 * the wiw by wih edge. Pixels whose ARGB is exactly 0 are left out and the remaining weights
	 * are renormalised. Returns {1, opaque ARGB} on success, or {0, 0} when no neighbour has alpha
	 * or the weights nearly cancel.
	 */
	public 
	int[] ComputeColorCubic(double qx, double qy, PixelReader pr, int wiw, int wih) {
		int[] rv = {0,0};
		int lx, ly;
		lx = (int) Math.floor(qx);
		ly = (int) Math.floor(qy);
		double dx, dy, dx2, dy2;
		double vr, vb, vg, sfr, va, vfrx, vfry;
		dx = qx - lx;
		dy = qy - ly;
		dx2 = dx*dx;
		dy2 = dy*dy;
		int lx0 = Math.min(Math.max(lx-1,0),wiw-1), lx1 = Math.min(Math.max(lx-0,0),wiw-1), lx2 = Math.min(Math.max(lx+1,0),wiw-1), lx3 = Math.min(Math.max(lx+2,0),wiw-1);
		int[] alx = {lx0,lx1,lx2,lx3};
		int ly0 = Math.min(Math.max(ly-1,0),wih-1), ly1 = Math.min(Math.max(ly-0,0),wih-1), ly2 = Math.min(Math.max(ly+1,0),wih-1), ly3 = Math.min(Math.max(ly+2,0),wih-1);
		int[] aly = {ly0,ly1,ly2,ly3};
		double[] frx = new double[4];
		// At dx = 0 the weights are 0, 1, 0, 0, so a whole-pixel point returns that pixel exactly;
		// for any dx the four weights sum to 1.
		frx[0] = 0.5*(dx*(-1+dx*(2-dx))); frx[1] = 1+0.5*(dx2*(-5+3*dx)); frx[2] = 0.5*(dx*(1+dx*(4-3*dx))); frx[3] = 0.5*(dx2*(-1+dx));
		double[] fry = new double[4];
		fry[0] = 0.5*(dy*(-1+dy*(2-dy))); fry[1] = 1+0.5*(dy2*(-5+3*dy)); fry[2] = 0.5*(dy*(1+dy*(4-3*dy))); fry[3] = 0.5*(dy2*(-1+dy));
		vb = vg = vr = va = sfr = 0;
		int argb = 0;
		for (int iy = 0; iy < 4; iy++) {
			vfry = fry[iy];
			for (int ix = 0; ix < 4; ix++) {
				argb = pr.getArgb(alx[ix], aly[iy]);
				if (argb != 0) {
					vfrx = frx[ix];
					vb += (argb & 0xFF) * vfrx * vfry;
					vg += ((argb >>= 8) & 0xFF) * vfrx * vfry;
					vr += ((argb >>= 8) & 0xFF) * vfrx * vfry;
					va += ((argb >>= 8) & 0xFF);
					sfr += vfrx * vfry;
				}
			}
		}
		
		// The outer weights can be negative, so the sum is tested by magnitude and the results are
		// clamped to 0..255 against overshoot.
		if ((va > 0) && (Math.abs(sfr) > 0.05)) {
			vb /= sfr;
			vg /= sfr;
			vr /= sfr;
			vb = Math.max(0, Math.min(vb,255));
			vg = Math.max(0, Math.min(vg,255));
			vr = Math.max(0, Math.min(vr,255));
			int wc = 0;
			int ib = (int) Math.round(vb);
			int ig = (int) Math.round(vg);
			int ir = (int) Math.round(vr);
			// wc ARGB
			ib &= 0xFF; ig &= 0xFF; ir &= 0xFF;
			wc = 0xFF000000 + ib + (ig << 8) + (ir << 16);
			rv[0] = 1;
			rv[1] = wc;
		}
		return rv;
		
	}
	
	/**
	 * Bilinear sample at (qx, qy): neighbours outside wiw by wih or with ARGB exactly 0 are
	 * dropped and the rest are renormalised. For (2.25, 3.5) the weights are 0.375 for (2,3) and
	 * (2,4) and 0.125 for (3,3) and (3,4). Returns {1, opaque ARGB}, or {0, 0} when no neighbour
	 * has alpha or the kept weight is at most 0.05.
	 */
	public 
	int[] ComputeColorLinear(double qx, double qy, PixelReader pr, int wiw, int wih) {
		int[] rv = {0,0};
		int lx, ly;
		lx = (int) Math.floor(qx);
		ly = (int) Math.floor(qy);
		double frx1, frx2;
		double fry1, fry2;
		double vr, vb, vg, sfr, va;
		frx2 = qx - lx;
		frx1 = 1-frx2;
		fry2 = qy - ly;
		fry1 = 1-fry2;
		vb = vg = vr = va = sfr = 0;
		int argb = 0;
		if ((lx >= 0) && (lx < wiw) && (ly >= 0) && (ly < wih)) {
			argb = pr.getArgb(lx, ly);
			if (argb != 0) {
				vb += (argb & 0xFF) * frx1 * fry1;
				vg += ((argb >>= 8) & 0xFF) * frx1 * fry1;
				vr += ((argb >>= 8) & 0xFF) * frx1 * fry1;
				va += ((argb >>= 8) & 0xFF);
				sfr += frx1 * fry1;
			}
		}
		if (((lx + 1) >= 0) && ((lx + 1) < wiw) && (ly >= 0) && (ly < wih)) {
			argb = pr.getArgb(lx + 1, ly);
			if (argb != 0) {
				vb += (argb & 0xFF) * frx2 * fry1;
				vg += ((argb >>= 8) & 0xFF) * frx2 * fry1;
				vr += ((argb >>= 8) & 0xFF) * frx2 * fry1;
				va += ((argb >>= 8) & 0xFF);
				sfr += frx2 * fry1;
			}
		}
		if ((lx >= 0) && (lx < wiw) && ((ly + 1) >= 0) && ((ly + 1) < wih)) {
			argb = pr.getArgb(lx, ly + 1);
			if (argb != 0) {
				vb += (argb & 0xFF) * frx1 * fry2;
				vg += ((argb >>= 8) & 0xFF) * frx1 * fry2;
				vr += ((argb >>= 8) & 0xFF) * frx1 * fry2;
				va += ((argb >>= 8) & 0xFF);
				sfr += frx1 * fry2;
			}
		}
		if (((lx + 1) >= 0) && ((lx + 1) < wiw) && ((ly + 1) >= 0) && ((ly + 1) < wih)) {
			argb = pr.getArgb(lx + 1, ly + 1);
			if (argb != 0) {
				vb += (argb & 0xFF) * frx2 * fry2;
				vg += ((argb >>= 8) & 0xFF) * frx2 * fry2;
				vr += ((argb >>= 8) & 0xFF) * frx2 * fry2;
				va += ((argb >>= 8) & 0xFF);
				sfr += frx2 * fry2;
			}
		}
		if ((va > 0) && (sfr > 0.05)) {
			vb /= sfr;
			vg /= sfr;
			vr /= sfr;
			int wc = 0;
			int ib = (int) Math.round(vb);
			int ig = (int) Math.round(vg);
			int ir = (int) Math.round(vr);
			// wc ARGB
			ib &= 0xFF; ig &= 0xFF; ir &= 0xFF;
			wc = 0xFF000000 + ib + (ig << 8) + (ir << 16);
			rv[0] = 1;
			rv[1] = wc;
		}
		return rv;
		
	}
	
	/**
	 * Renders text in bold Verdana at a font size of 7/8 of w, black on the snapshot's default
	 * background, and returns the snapshot; snapshotting a node must happen on the JavaFX
	 * application thread.
	 */
	public static Image textToImage(String text, int w) { 
	    Text  label = new Text(text); 
	    label.setFont(Font.font("Verdana", FontWeight.BOLD, w*7/8)); 
	    label.setFill(Color.BLACK); 
	    label.maxWidth(w);
	    return label.snapshot(null, null); 
	}
	
	/**
	 * Returns a w by h canvas filled with img's top-left colour, taken as the background, with img
	 * copied to its centre; img must not be larger than w by h.
	 */
	private 
	WritableImage EnlargeImage(Image img, int w, int h) {
		WritableImage wimg = new WritableImage(w, h);
		PixelWriter pixelWriter = wimg.getPixelWriter();
		PixelReader pr = img.getPixelReader();
		Color color = pr.getColor(0, 0);
		int x, y;
		for (y = 0; y < h; y++) {
			for (x = 0; x < w; x++) {
				pixelWriter.setColor(x, y, color);
			}
		}

		int nw = (int)Math.floor(img.getWidth());
		int nh = (int)Math.floor(img.getHeight());
		int dx = (w - nw) / 2;
		int dy = (h - nh) / 2;
		for (y = 0; y < nh; y++) {
			for (x = 0; x < nw; x++) {
				color = pr.getColor(x, y);
				pixelWriter.setColor(dx+x, dy+y, color);
			}
		}
		return wimg;
	}
	
	/**
	 * Draws text into the top-left w by w square of this image, which must be at least that large.
	 * The font is shrunk by 7/8 per try until the snapshot is strictly smaller than w in both
	 * directions, then centred on a square of its background colour. Flooding from corner (0, 0)
	 * matches the background connected to the edge. Inverting that mask selects the glyph pixels,
	 * including anti-aliased edges and background areas enclosed by glyphs, and only those are
	 * copied into mImg.
	 */
	public void putText(String text, int w) { 
	    Image img = null; 
	    int wt = w;
	    int nw, nh;
	    // shrink the font until the rendered text fits inside w x w
	    do {
			Common.println(String.format("putText: %d", wt));
	    	img = textToImage(text, wt);
		    nw = (int)Math.floor(img.getWidth());
		    nh = (int)Math.floor(img.getHeight());
		    // With w = 64, wt goes 64, 56, 49, so the tries use font sizes 56, 49, 42 and so on.
		    wt = wt*7/8;
	    } while ((nw >= w) || (nh >= w));
	    
	    WritableImage wimg = EnlargeImage(img, w, w);
	    MyImage mim = new MyImage(wimg);
	    int[][] aaMask = mim.FillMask(0, 0);
	    aaMask = InvertMask(aaMask, w, w);
	    ExecuteMaskOverwrite(aaMask, mim.mImg);
	}
	
}
