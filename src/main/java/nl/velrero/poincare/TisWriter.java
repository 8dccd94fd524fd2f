/*
 * Builds an output image pixel by pixel and records which pixels were written. It then fills
 * unwritten pixels from their written four-neighbours. PixelImagePrepare must run first, because
 * it creates the image, writer and hit mask. The fill uses Polygon.mbBand to pick between a
 * whole-image pass and a pass limited to a central disk.
 */
package nl.velrero.poincare;

import javafx.scene.image.Image;
import javafx.scene.image.PixelReader;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;

public class TisWriter{
	
	 public static String sHyper = "hyper.png";
	 
	 WritableImage  mImage       = null;
	 PixelWriter    mPixelWriter;
	 
	 private int mWidth = 0;
	 private int mHeight = 0;
	 
	 private boolean[][] maaHit;

	 /**
	  * Must be called before PixelImage or PixelImageSave; it discards any earlier image and hit
	  * marks.
	  */
	 public void PixelImagePrepare(int w, int h) {
		 mImage = new WritableImage(w, h);
		 mPixelWriter = mImage.getPixelWriter();
		 mWidth = w;
		 mHeight = h;
		 maaHit = new boolean[h][w];
		 for (int j=0; j<h; j++){
			 for (int i=0; i<w; i++){
				 maaHit[j][i] = false;
			 }
		 }
	 }

	 // write a pixel and mark it as hit
	 public void PixelImage(int x, int y, int argb){
		 // x and y must be within the prepared width and height, or the write and the mask index
		 // throw.
		 mPixelWriter.setArgb(x, y, argb);
		 maaHit[y][x] = true;
	 }
	 
	 public Image PixelImageGet(){
		 return mImage;
	 }
	 	 
	 // fills pixels that were not hit with the average of their hit neighbours
	 public Image PixelImageSave(){
		 PixelReader pxr = mImage.getPixelReader();
		 int nf = 0;
		 int nnf= 0;
		 // In disk mode, with w = 801: c = 400 and r = 397 limit the filling, and nr = 390 limits
		 // the inner count nnf. The centre is (c, c) for both axes, so the width sets both.
		 double c = (mWidth-1.)/2;
		 double ff = (c-3)/c;
		  double r = ff*c;
		  double r2 = r*r;
		  double nr =  c-10;
		  double nr2 = nr*nr;
		  int ij = 0; // skip first and last
		  if (Polygon.mbBand)
			  ij = 1;
		  for (int j=ij; j<mHeight-ij; j++){
			  for (int i=ij; i<mWidth-ij; i++){
				  boolean bCheck = true;
				  double dd = 0.;
			     if (!Polygon.mbBand){ // only do for non-band images
			    	 double di = i - c;
			    	 double dj = j - c;
				     dd = di*di + dj*dj;
				     bCheck = dd < r2;
			     }
			    if (bCheck && !maaHit[j][i]){
					  nf++;
					  if (!Polygon.mbBand && dd < nr2)
						  nnf++;
					  int vr = 0;
					  int vb = 0;
					  int vg = 0;
					  int vn = 0;
					  int argb = 0;
					  // Filled pixels are never marked as hit, so a gap is filled only from
					  // originally written neighbours. A pixel with no such neighbour stays
					  // unchanged.
					  if (maaHit[j-1][i]){
						  argb = pxr.getArgb(i, j-1);
						  vb += argb & 0xFF; argb >>= 8;
						  vg += argb & 0xFF; argb >>= 8;
						  vr += argb & 0xFF;
						  vn++;
					  }
					  if (maaHit[j][i-1]){
						  argb = pxr.getArgb(i-1, j);
						  vb += argb & 0xFF; argb >>= 8;
						  vg += argb & 0xFF; argb >>= 8;
						  vr += argb & 0xFF;
						  vn++;
					  }
					  if (maaHit[j][i+1]){
						  argb = pxr.getArgb(i+1, j);
						  vb += argb & 0xFF; argb >>= 8;
						  vg += argb & 0xFF; argb >>= 8;
						  vr += argb & 0xFF;
						  vn++;
					  }
					  if (maaHit[j+1][i]){
						  argb = pxr.getArgb(i, j+1);
						  vb += argb & 0xFF; argb >>= 8;
						  vg += argb & 0xFF; argb >>= 8;
						  vr += argb & 0xFF;
						  vn++;
					  }
					  if (vn > 0){
						  vb /= vn;
						  vg /= vn;
						  vr /= vn;
						  // argb still holds the last neighbour read, shifted right by 16.
						  // Shifting it left by 16 and masking restores that neighbour's alpha,
						  // and the averaged channels are then added below it.
						  argb <<= 16;
						  argb &= 0xFF000000;
						  argb += vb + (vg<<8) + (vr<<16);
						  mPixelWriter.setArgb(i, j, argb);
					  }
				  }
			  }
		  }
		  System.out.println(String.format("#NoHit: %d  ** %d", nf, nnf));
		  return mImage;
	  }
	 }
