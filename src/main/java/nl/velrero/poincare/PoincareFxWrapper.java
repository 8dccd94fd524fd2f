/*
 * Drives a tiling render from JavaFX inputs. The constructor sets up the parameter object, a disk
 * renderer and MAX_IMAGES empty image slots, and resets Polygon's static image modes. Callers load
 * images with SetImages, attach point lists with SetImagePoints, reset options with
 * PrepareParameters and feed text lines to SetParameter, which writes into both par and Polygon's
 * static state. Execute then clamps the parameters, hands slot 0's image and points to the TisUtil
 * helper, runs both execution passes and returns the painted Image.
 */
package nl.velrero.poincare;

import java.util.Vector;

import javafx.geometry.Point2D;
import javafx.scene.image.Image;

public class PoincareFxWrapper extends PoincareFx {

	public PoincareFxWrapper() {
		mPoints = new Vector<>();
		getPars();
		disk = new PoincareDiskFx(par);
		mTimageSize = 1;
		mTimageIndex = 0;
		mTimages = new Timage[MAX_IMAGES];
		for ( int t = 0 ; t < MAX_IMAGES ; t++ ) {
			mTimages[t] = new Timage();
		}
		mTisUtil = new TisUtil();
		mPointsState = 0;
		Polygon.Clear2Images();
		Polygon.ClearMoreImages();
	}

	/**
	 * Puts the same image into the first n slots; an n above MAX_IMAGES throws
	 * ArrayIndexOutOfBoundsException, and an n of 0 fills no slot but still sets the current image
	 * and its size, truncated to whole pixels.
	 */
	public void SetImages(int n, Image image) {
		mTimageSize = n;
		for ( int i = 0; i < n; i++ ) {
			mTimageIndex = i;
			mTimages[mTimageIndex].mImage = image;
		}
		mInputImage = image;
		mImageWidth = (int) mInputImage.getWidth();
		mImageHeight = (int) mInputImage.getHeight();
		System.out.println(String.format("w: %d  h: %d", mImageWidth, mImageHeight));
	}

	/**
	 * Any slot index above 0 switches Polygon into its two-image mode.
	 */
	public void SetImagePoints(int ix, Vector<Point2D> points) {
		mTimages[ix].mPoints = points;
		mTimageIndex = ix;
		mPoints = points;
		if ( ix > 0 ) {
			Polygon.Set2Images();
		}
	}

	public void PrepareParameters() {
		par.multic = 0;
		Polygon.SetMulticImages(false);
		Polygon.SetTruncate(false);
		Polygon.SetBand(0);
		par.bMirror = true;
	}

	public void SetParameter(String line) {
		System.out.println(line);
		// A line is a keyword followed by values separated by single spaces, e.g. "translate 1 0.2
		// 0.3" sets bTranslate and sTranslate "0.2 0.3"; too few values throw
		// ArrayIndexOutOfBoundsException and unknown keywords are ignored.
		String as[] = line.split(" ");
		switch ( as[0] ) {
			case "imageRandom":
				Polygon.Clear2Images();
				Polygon.SetMoreImages();
				break;
			case "imageRandomSeed":
				par.randomSeed = Integer.parseInt(as[1]);
				Polygon.mRandomSeed = par.randomSeed;
				break;

			case "imageSize":
				par.imageSize = Integer.parseInt(as[1]);
				break;
			case "translate":
				int btranslate = Integer.parseInt(as[1]);
				par.bTranslate = ( btranslate == 1 );
				par.sTranslate = as[2] + " " + as[3];
				break;
			case "mirror":
				int intmir = Integer.parseInt(as[1]);
				par.bMirror = ( intmir == 1 );
				break;
			case "linear":
				int intlin = Integer.parseInt(as[1]);
				par.bLinear = ( intlin == 1 );
				break;
			case "triangles":
				par.triangles = as[1] + " " + as[2] + " " + as[3];
				break;
			case "n":
				par.n = Integer.parseInt(as[1]);
				break;
			case "k":
				par.k = Integer.parseInt(as[1]);
				break;
			case "quasiregular":
				par.quasiregular = Integer.parseInt(as[1]);
				break;
			case "layers":
				par.layers = Integer.parseInt(as[1]);
				break;
			case "skipNumber":
				par.skipNumber = Integer.parseInt(as[1]);
				break;
			case "alternating":
				par.alternating = ( 1 == Integer.parseInt(as[1]) );
				break;
			case "multic":
				int multic = Integer.parseInt(as[1]);
				// A count of zero or less leaves the multi-image setting unchanged.
				if ( multic > 0 ) {
					if ( multic != mTimageSize ) {
						System.out.println(String.format("BUGGY: multic %d != mTimageSize %d", multic, mTimageSize));
					}
					Polygon.SetMulticImages(true);
					par.multic = multic;
					Polygon.mNofSectors = multic;
					PrepareMulticImages();
				}
				break;
			case "truncate":
				par.truncateFraction = Double.parseDouble(as[1]);
				par.truncate = ( par.truncateFraction != 0 );
				Polygon.SetTruncate(par.truncate);
				break;
			case "random":
				par.randomSeed = Long.parseLong(as[1]);
				break;
			case "band":
				par.bandValue = Integer.parseInt(as[1]);
				Polygon.mbBand = ( par.bandValue > 0 );
				break;
			default:
				break;
		}
	}


	public Image Execute() {
		par.checkPars();
		mTisUtil.UseImage(mTimages[0].mImage);
		mTisUtil.UsePoints(mTimages[0].mPoints);
		ExecUse2();
		PoincareDiskFx.mPaintType = PoincareDiskFx.PAINT_TYPE_HYPER_FILE;
		PoincareDiskFx.mImageSizeWidth = par.imageSize;
		PoincareDiskFx.mImageSizeHeight = par.imageSize;
		// With a band the output height is the size divided by bandValue, e.g. imageSize 1000 and
		// band 4 give 1000 by 250.
		if ( par.bandValue > 0 ) {
			PoincareDiskFx.mImageSizeHeight /= par.bandValue;
			Polygon.SetBand(par.bandValue);
		}
		ExecUse();
		PoincareDiskFx.mPaintType = PoincareDiskFx.PAINT_TYPE_HYPER_FILE;
		return do_disk();
	}

}
