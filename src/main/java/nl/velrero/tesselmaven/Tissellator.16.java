package nl.velrero.tesselmaven;
import java.util.List;

import javafx.application.Application;
import javafx.geometry.Point2D;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Paint;
import nl.velrero.gen.MyMatrix;
import nl.velrero.subst.SubstRecord;

public class Tissellator extends Application {

   private int fitWidth = 960;
   private int fitHeight = 640;

   private Point2D mCurOffset = new Point2D(0.0, 0.0);    // translation vector
   private double mCurZoom = 1.0;    // zoom applied to tesselation pattern

   private Point2D mOutputOffset = new Point2D(0.0, 0.0);

   private ColorScheme mColorScheme = new ColorScheme(0, 1, 1, 0, 2, 2);
   /**
    * 0 draws nothing, 1 only the base tile, 2 the full spiral.
    */
   private int mFillState = 2;

   private GraphicsContext mGcPt;
   private TsConfig mTsConfig;

   // 0 = normal tessellation, 1=-, 2 = Image Tessellation, 3=MultiGrid Image
   private int mOutputType = 0;
   private int mNofTI = 1;
   private TesselImage mTesselImage = null;
   /**
    * Index into mTesselPatterns for the tile being drawn; both draw methods reset it to 0.
    */
   private int mTesselRepeat = 0;


   /**
    * Upper limits on outward and inward spiral iterations; both loops may stop earlier.
    */
   private int mNofSpiralIterMax = 500;
   private int mNofSpiralIterMin = 250;


   private boolean OutlineInsideView(double[] xymm) {
      xymm = real2screen(xymm);
      Common.println(String.format("Outline X: %7.3f  -  %7.3f, Y: %7.3f  -  %7.3f", xymm[0], xymm[1], xymm[2], xymm[3]));

      // The whole outline must lie within [0, fitWidth) by [0, fitHeight); xymm holds xmin, xmax,
      // ymin, ymax in screen units.
      if ((xymm[0] < 0.0) || (xymm[1] >= fitWidth) || (xymm[2] < 0.0) || (xymm[3] >= fitHeight)) {
         return false;
      }
      return true;
   }



   //////////////////////////////////////////////
   //  Actually draw the tessellation pattern.
   //  Supports normal tesselation and image tesellation
   private void DrawCircleNormal(GraphicsContext gcPt, List<MyPointX>[] aPointsPerSide) {
      int nofPatterns = mTsConfig.mNom;

      mTesselRepeat = 0;   // used with output types 2 and 3

      List<javafx.geometry.Point2D>[] aPoints2dPerSide0 = new List[mTsConfig.mNof];

      int nPoints = 0;
      for (int i = 0; i < aPointsPerSide.length; i++) {
         nPoints += aPointsPerSide[i].size();
      }

      int iter_max = mNofSpiralIterMax;
      int iter_min = mNofSpiralIterMin;
      int radial_max = mTsConfig.mTessCircle.mNofRadials;
      // Fill state 0 leaves both spiral loops empty; 1 draws only the base tile at iteration 0
      // with one arm; 2 uses the full iteration limits and all radials.
      switch (mFillState) {
         case 0:
            iter_max = -1;
            iter_min = 1;
            radial_max = 1;
            break;
         case 1:
            iter_max = 0;
            iter_min = 0;
            radial_max = 1;
            break;
         case 2:
            break;
      }

      aPoints2dPerSide0 = Copy_PointsPerSideX(aPointsPerSide);

      MyMatrix TotalMatrix0 = new MyMatrix(); //  add identity transform
      Point2D Prev_apoints = new Point2D(1e9, 1e9);

      javafx.geometry.Point2D[] aPoints = new javafx.geometry.Point2D[nPoints];

      // Flattens the sides in order into one outline of nPoints points, so aPoints[0] is the first
      // point of side 0.
      int pl = 0;
      for (int i = 0; i < aPointsPerSide.length; i++) {
         int m = aPointsPerSide[i].size();
         for (int j = 0; j < m; j++) {
            aPoints[pl] = aPoints2dPerSide0[i].get(j);
            pl++;
         }
      }
      Point2D[] aPointsUse = MyUtil.PointCopy(aPoints);

      ///////////////////////////////////////////////////////////////////
      //
      //     Zoom outward from [0][0], and apply radial tile rotations
      //
      ///////////////////////////////////////////////////////////////////
      for (int iter = 0; iter <= iter_max; iter++) {

         if (iter > 0) {
            TotalMatrix0 = mTsConfig.mTessCircle.TimesTau(TotalMatrix0);   // scale
         }

         MyMatrix tTotalMatrix = new MyMatrix(TotalMatrix0);
         for (int iarm = 0; iarm < radial_max; iarm++) {
            if (iarm > 0) {
               tTotalMatrix = mTsConfig.mTessCircle.TimesSigma(tTotalMatrix);  // rotate
            }

            // Zoom is applied before the offset, so scaling happens about the origin and the
            // offset stays in screen pixels.
            aPoints = tTotalMatrix.postMul(aPointsUse);
            aPoints = MyUtil.PointsMultiply(aPoints, nPoints, mCurZoom);
            aPoints = MyUtil.PointsAdd(aPoints, nPoints, mCurOffset);

            double[] xPoints = MyUtil.PointsGetX(aPoints, nPoints);
            double[] yPoints = MyUtil.PointsGetY(aPoints, nPoints);


            Common.println(String.format("x: %7.3f  y: %7.3f", aPoints[0].getX(), aPoints[0].getY()));


            int color_index = 0;
            {

               // With mIterFactor 1, mModW 2 and 3 patterns, iter 2 arm 1 gives 4, wrapped to 1.
               // An enabled color scheme replaces this value entirely.
               color_index = iter * mTsConfig.mTessCircle.mIterFactor + iarm * mTsConfig.mTessCircle.mModW;


               // here apply color scheme, if any

               if ((mColorScheme != null) && (mColorScheme.IsEnabled())) {
                  color_index = mColorScheme.Compute(iarm, iter);
                  Common.println(String.format("color_index: %d", color_index));
               }


               color_index = MyUtil.PosMod(color_index, nofPatterns);


               switch (mOutputType) {
                  case 0:  {
                     // normal tesselation, pick fill color out of mFillColors
                     color_index = MyUtil.PosMod(color_index, mFillColors.length);
                     Paint paint = mFillColors[color_index];
                     mGcPt.setFill(paint);

                     my_fillPolygon(mGcPt, xPoints, yPoints, nPoints);
                     break;
                  }
                  case 2:
                  case 3: {
                     // image tesselation, draw image
                     if (mOutputType == 3) {
                        // color_index is already wrapped to mNom, so mTesselPatterns must hold at
                        // least mNom images for output type 3.
                        mTesselRepeat = color_index;   // fill with multi tessellation images
                     }
                     // For output type 2 mTesselRepeat stays 0, so every tile uses the first
                     // pattern.
                     MyImage mtp = mTesselImage.mTesselPatterns[mTesselRepeat];

                     // The image is anchored at the first point of the transformed outline, which
                     // is the first point of the first side.
                     javafx.geometry.Point2D targetPoint = mOutputOffset.add(aPoints[0]);
                     targetPoint = AddSettingsOffset(targetPoint);
                     MyMergeMaskedTransform(mtp, tTotalMatrix, targetPoint);

                     break;
                  }
               } // switch mOutputType
            }
         } // for radial_max

         // aPoints holds the last arm's points here. The outward spiral stops once its first point
         // moves less than 0.4 between iterations, and the 1e9 start keeps iteration 0 from
         // stopping.
         double dst = Prev_apoints.distance(aPoints[0]);
         Common.println(String.format("CircleNormal dst: %7.3f", dst));
         if (dst < 0.4) {
            break;
         }

         Prev_apoints = aPoints[0];

      } // for iter

      aPoints2dPerSide0 = Copy_PointsPerSideX(aPointsPerSide);


      ///////////////////////////////////////////////////////////////////
      //
      //     Zoom inward from [0][0], and apply radial tile rotations
      //
      ///////////////////////////////////////////////////////////////////

      TotalMatrix0 = new MyMatrix();
      int NofStop = 0;
      for (int iter = 1; iter < iter_min; iter++) {
         TotalMatrix0 = mTsConfig.mTessCircle.TimesTauInv(TotalMatrix0); // shrink

         MyMatrix tTotalMatrix = new MyMatrix(TotalMatrix0);
         for (int iarm = 0; iarm < radial_max; iarm++) {
            if (iarm > 0) {
               tTotalMatrix = mTsConfig.mTessCircle.TimesSigma(tTotalMatrix);  // rotate
            }

            aPoints = tTotalMatrix.postMul(aPointsUse);
            aPoints = MyUtil.PointsMultiply(aPoints, nPoints, mCurZoom);
            aPoints = MyUtil.PointsAdd(aPoints, nPoints, mCurOffset);

            double[] xPoints = MyUtil.PointsGetX(aPoints, nPoints);
            double[] yPoints = MyUtil.PointsGetY(aPoints, nPoints);

            Common.println(String.format("x: %7.3f  y: %7.3f", aPoints[0].getX(), aPoints[0].getY()));


            int color_index = 0;
            {
               // subtract iter_factor rather than add, as for forward spiral
               color_index = -iter * mTsConfig.mTessCircle.mIterFactor + iarm * mTsConfig.mTessCircle.mModW;


               // here apply color scheme, if any

               if ((mColorScheme != null) && (mColorScheme.IsEnabled())) {
                  color_index = mColorScheme.Compute(iarm, -iter);
                  Common.println(String.format("color_index: %d", color_index));
               }

               color_index = MyUtil.PosMod(color_index, nofPatterns);


               switch (mOutputType) {
                  case 0:  {

                     boolean partInside = MyUtil.PolygonOutsideRectangle(xPoints, yPoints, nPoints, fitWidth, fitHeight);

                     if (partInside) {
                        NofStop++;
                        break;   // Don't draw target, entirely outside screen boudaries
                     } else {
                        NofStop = 0;  // reset
                     }

                     // normal tesselation, fill in the polygonial inverse tile
                     color_index = MyUtil.PosMod(color_index, mFillColors.length);
                     Paint paint = mFillColors[color_index];
                     mGcPt.setFill(paint);

                     my_fillPolygon(mGcPt, xPoints, yPoints, nPoints);

                     break;
                  }
                  case 2:
                  case 3: {
                     if (mOutputType == 3) {
                        mTesselRepeat = color_index;   // fill with multi tessellation images
                     }
                     MyImage mtp = mTesselImage.mTesselPatterns[mTesselRepeat];

                     javafx.geometry.Point2D targetPoint = mOutputOffset.add(aPoints[0]);
                     targetPoint = AddSettingsOffset(targetPoint);

                     int nf = MyMergeMaskedTransform(mtp, tTotalMatrix, targetPoint);
                     Common.println(String.format("MergeMaskedTransform nof: %d", nf));
                     if (nf == 0) {
                        NofStop++;
                     } else {
                        NofStop = 0;   // reset
                     }
                     break;
                  }
               } // switch mOutputType
            }
         } // for radial_max

         // The stop count carries across iterations and resets only when an arm is drawn, so the
         // inward spiral ends once a full ring of mNofRadials consecutive arms has landed off
         // screen or merged nothing.
         if (NofStop >= mTsConfig.mTessCircle.mNofRadials) {
            Common.println(String.format("Quit at iteration: %d", iter));
            break;  // quit searching if target is totally outside of bounds
         }

      } // for iter
   }



   private void DrawCircleReverse(GraphicsContext gcPt, List<MyPointX>[] aPointsPerSide) {
      int ri1 = mTsConfig.maRefIndices[0];
      int ri2 = mTsConfig.maRefIndices[1];

      Point2D c0 = mTsConfig.maCorners[ri1];
      Point2D c4 = mTsConfig.maCorners[ri2];

      MyMatrix tauEven = MyMatrix.Multiply(c4,c0);

      Point2D c0m = mTesselImage.mTesselMatrices[1].postMul(c0);  // transform Tile Corners
      Point2D c4m = mTesselImage.mTesselMatrices[1].postMul(c4);

      // tauOdd is built from the corners after mTesselMatrices[1], so odd steps scale the
      // transformed tile the same way tauEven scales the plain one.
      MyMatrix tauOdd = MyMatrix.Multiply(c4m,c0m);


      int ci_pat = mTsConfig.GetCreatePatterns(); // # plugin Patterns to create, such as from Tile rot
      if (mOutputType == 0) ci_pat = 1; // plain color fill uses a single pattern


      // Each arm steps ci_pat patterns, because every base pattern expands into ci_pat plugin
      // patterns.
      int tsmModW = ci_pat * mTsConfig.mTessCircle.mModW;
      int tsmIterFactor = mTsConfig.mTessCircle.mIterFactor;

      int nofPatterns = mTsConfig.mNom;
      // Output type 3 cycles through the mNofTI tessellation images, while the others cycle
      // through all plugin patterns.
      if (mOutputType == 3) {
         nofPatterns = mNofTI;
      } else {
         nofPatterns = ci_pat * mTsConfig.mNom;
      }


      mTesselRepeat = 0;   // used with output types 2 and 3

      Common.println(String.format("v=%d  ITER=%d  MODW=%d  nofPatterns=%d", ci_pat, mTsConfig.mTessCircle.mIterFactor, mTsConfig.mTessCircle.mModW, nofPatterns));



      List<javafx.geometry.Point2D>[] aPoints2dPerSide0 = new List[mTsConfig.mNof];

      int nPoints = 0;
      for (int i = 0; i < aPointsPerSide.length; i++) {
         nPoints += aPointsPerSide[i].size();
      }

      int iter_max = mNofSpiralIterMax;
      int iter_min = mNofSpiralIterMin;
      int radial_max = mTsConfig.mTessCircle.mNofRadials;
      // Fill state 0 runs neither loop, 1 draws only the base tile, 2 draws the full spiral.
      switch (mFillState) {
         case 0:
            iter_max = -1;
            iter_min = 1;
            radial_max = 1;
            break;
         case 1:
            iter_max = 0;
            iter_min = 0;
            radial_max = 1;
            break;
         case 2:
            break;
      }

      aPoints2dPerSide0 = Copy_PointsPerSideX(aPointsPerSide);


      MyMatrix TotalMatrix0 = new MyMatrix(); //  add identity transform
      Point2D Prev_apoints = new Point2D(1e9, 1e9);

      javafx.geometry.Point2D[] aPoints = new javafx.geometry.Point2D[nPoints];

      int pl = 0;
      for (int i = 0; i < aPointsPerSide.length; i++) {
         int m = aPointsPerSide[i].size();
         for (int j = 0; j < m; j++) {
            aPoints[pl] = aPoints2dPerSide0[i].get(j);
            pl++;
         }
      }
      Point2D[] aPointsEven = MyUtil.PointCopy(aPoints);
      Point2D[] aPointsOdd = mTesselImage.mTesselMatrices[1].postMul(aPoints);

      ///////////////////////////////////////////////
      //
      //     out!
      //
      ////////////////////////////////////////////////
      for (int iter = 0; iter <= iter_max; iter++) {
         // Even iterations place the untransformed tile and odd ones the tile moved by
         // mTesselMatrices[1], matching the alternating tauEven and tauOdd steps.
         Point2D[] aPointsIter = aPointsEven;
         if (iter > 0) {
            if (iter % 2 == 1) {
               TotalMatrix0 = TotalMatrix0.preMul(tauOdd);
               aPointsIter = aPointsOdd;
            } else {
               TotalMatrix0 = TotalMatrix0.preMul(tauEven);
               aPointsIter = aPointsEven;
            }
         }
         MyMatrix tTotalMatrix = new MyMatrix(TotalMatrix0);


         for (int iarm = 0; iarm < radial_max; iarm++) {
            if (iarm > 0) {
               tTotalMatrix = mTsConfig.mTessCircle.TimesSigma(tTotalMatrix);  // rotate
            }

            aPoints = tTotalMatrix.postMul(aPointsIter);
            aPoints = MyUtil.PointsMultiply(aPoints, nPoints, mCurZoom);
            aPoints = MyUtil.PointsAdd(aPoints, nPoints, mCurOffset);

            double[] xPoints = MyUtil.PointsGetX(aPoints, nPoints);
            double[] yPoints = MyUtil.PointsGetY(aPoints, nPoints);


            Common.println(String.format("1x: %7.3f  y: %7.3f", aPoints[0].getX(), aPoints[0].getY()));



            int color_index = 0;
            {

               color_index = iter * tsmIterFactor + iarm * tsmModW;

               // Odd iterations add 1 - tsmIterFactor, so with tsmIterFactor 3 the first arm gets
               // 0, 1, 6, 7 for iter 0 to 3, and each odd ring is one above the even ring before
               // it.
               if (iter % 2 == 1) {
                  color_index += (1 - tsmIterFactor);
               }


               // here apply color scheme, if any

               if ((mColorScheme != null) && (mColorScheme.IsEnabled())) {
                  // The scheme result is wrapped to mNom and then spread over ci_pat plugin
                  // patterns by iteration parity; with ci_pat 2, mNom 3, Compute 5 and iter 3 the
                  // index is 2*2+1 = 5.
                  color_index = mColorScheme.Compute(iarm, iter);
                  color_index = MyUtil.PosMod(color_index, mTsConfig.mNom);
                  color_index = ci_pat * color_index + MyUtil.PosMod(iter, ci_pat);

               }


               switch (mOutputType) {
                  case 0:  {
                     // normal tesselation, pick fill color

                     color_index = MyUtil.PosMod(color_index, nofPatterns);   // make sure positive arg
                     color_index = MyUtil.PosMod(color_index, mFillColors.length);
                     Paint paint = mFillColors[color_index];
                     mGcPt.setFill(paint);

                     my_fillPolygon(mGcPt, xPoints, yPoints, nPoints);

                     break;
                  }
                  case 2:
                  case 3: {
                     // Pattern 0 or 1 follows the iteration parity, matching the even or odd point
                     // set, so mTesselPatterns needs at least two entries here.
                     mTesselRepeat = MyUtil.PosMod(iter, 2);   // fill with 0 or 1 for normal output

                     if (mOutputType == 3) {
                        mTesselRepeat = MyUtil.PosMod(color_index, mNofTI); // fill with multi tessellation images
                     }
                     MyImage mtp = mTesselImage.mTesselPatterns[mTesselRepeat];


                     javafx.geometry.Point2D targetPoint = mOutputOffset.add(aPoints[0]);
                     targetPoint = AddSettingsOffset(targetPoint);

                     MyMergeMaskedTransform(mtp, tTotalMatrix, targetPoint);
                     break;
                  }
               } // switch mOutputType
            }
         } // for radial_max


         // aPoints holds the last arm's points here. Outward stops once its first point moves
         // under 0.4, and the 1e9 start means iteration 0 never stops.
         double dst = Prev_apoints.distance(aPoints[0]);
         Common.println(String.format("CircleNormal dst: %7.3f", dst));
         if (dst < 0.4) {
            break;
         }
         Prev_apoints = aPoints[0];
      } // for iter



      //////////////////////////////
      //
      // in!
      //
      ///////////////////////////////

      aPoints2dPerSide0 = Copy_PointsPerSideX(aPointsPerSide);

      MyMatrix tauEvenInv = tauOdd.Invert();
      MyMatrix tauOddInv = tauEven.Invert();

      TotalMatrix0 = new MyMatrix();
      int NofStop = 0;
      for (int iter = 1; iter < iter_min; iter++) {
         Point2D[] aPointsIter = aPointsEven;
         if (iter > 0) {
            if (iter % 2 == 1) {
               TotalMatrix0 = TotalMatrix0.preMul(tauOddInv);
               aPointsIter = aPointsOdd;
            } else {
               TotalMatrix0 = TotalMatrix0.preMul(tauEvenInv);
               aPointsIter = aPointsEven;
            }
         }
         MyMatrix tTotalMatrix = new MyMatrix(TotalMatrix0);

         for (int iarm = 0; iarm < radial_max; iarm++) {
            if (iarm > 0) {
               tTotalMatrix = mTsConfig.mTessCircle.TimesSigma(tTotalMatrix);  // rotate
            }

            aPoints = tTotalMatrix.postMul(aPointsIter);
            aPoints = MyUtil.PointsMultiply(aPoints, nPoints, mCurZoom);
            aPoints = MyUtil.PointsAdd(aPoints, nPoints, mCurOffset);

            double[] xPoints = MyUtil.PointsGetX(aPoints, nPoints);
            double[] yPoints = MyUtil.PointsGetY(aPoints, nPoints);

            Common.println(String.format("2x: %7.3f  y: %7.3f", aPoints[0].getX(), aPoints[0].getY()));



            int color_index = 0;
            {
               color_index = -iter * tsmIterFactor + iarm * tsmModW;
               if (iter % 2 == 1) {
                  color_index += (1 - tsmIterFactor);
               }


               // here apply color scheme, if any

               if ((mColorScheme != null) && (mColorScheme.IsEnabled())) {
                  color_index = mColorScheme.Compute(iarm, -iter);
                  color_index = MyUtil.PosMod(color_index, mTsConfig.mNom);
                  color_index = ci_pat * color_index + MyUtil.PosMod(-iter, ci_pat);
               }


               switch (mOutputType) {
                  case 0:  {

                     boolean partInside = MyUtil.PolygonOutsideRectangle(xPoints, yPoints, nPoints, fitWidth, fitHeight);

                     if (partInside) {
                        NofStop++;
                        break;   // Don't draw target, entirely outside screen boudaries
                     }


                     color_index = MyUtil.PosMod(color_index, nofPatterns);   // make sure positive arg
                     color_index = MyUtil.PosMod(color_index, mFillColors.length);
                     NofStop = 0;

                     // normal plugin tesselation, fill in the polygonial inverse tile
                     Paint paint = mFillColors[color_index];
                     mGcPt.setFill(paint);

                     my_fillPolygon(mGcPt, xPoints, yPoints, nPoints);
                     break;
                  }
                  case 2:
                  case 3: {
                     mTesselRepeat = MyUtil.PosMod(-iter, 2);   // fill with 0 or 1 for normal output
                     if (mOutputType == 3) {
                        mTesselRepeat = MyUtil.PosMod(color_index, mNofTI);  // fill with multi tessellation images
                     }
                     MyImage mtp = mTesselImage.mTesselPatterns[mTesselRepeat];


                     javafx.geometry.Point2D targetPoint = mOutputOffset.add(aPoints[0]);
                     targetPoint = AddSettingsOffset(targetPoint);

                     int nf = MyMergeMaskedTransform(mtp, tTotalMatrix, targetPoint);
                     Common.println(String.format("MergeMaskedTransform nof: %d", nf));
                     if (nf == 0) {
                        NofStop++;
                     } else {
                        NofStop = 0;   // reset
                     }
                     break;
                  }
               } // switch mOutputType
            }
         } // for radial_max


         // The stop count carries across iterations and resets only on an arm that is drawn, so
         // this ends the inward spiral after mNofRadials consecutive misses.
         if (NofStop >= mTsConfig.mTessCircle.mNofRadials) {
            Common.println(String.format("Quit at iteration: %d", iter));
            break;  // quit searching if all points are totally outside of bounds
         }

      } // for iter

   }



   //region SubStBoundaries

   // Compute the maximum range (range of x or y, whichever is greater), of the tile
   private double ComputeMultiGridRange(List<Point2D>[] aPointsPerSide) {

      double xmin=1.0e9;
      double xmax=-1.0e9;
      double ymin=1.0e9;
      double ymax=-1.0e9;

      int i;
      for (i = 0; i < aPointsPerSide.length; i++) {

         List<Point2D> tl = aPointsPerSide[i];
         int n = tl.size();
         int j;
         for (j=0; j<n; j++) {
            Point2D p = tl.get(j);

            xmin=Math.min(xmin,p.getX());
            xmax=Math.max(xmax,p.getX());
            ymin=Math.min(ymin,p.getY());
            ymax=Math.max(ymax,p.getY());
         }
      }

      // Points spanning x 0 to 4 and y 1 to 2 give 4. With no points the result is -2e9, from the
      // untouched sentinels.
      double xrange = xmax-xmin;
      double yrange = ymax-ymin;
      return Math.max(xrange, yrange);
   }


   // Check if a substitution position is inside image range
   // Param mPt:   Coordinate of substituion operation

   private boolean IsInSubstRange(Point2D mpt, double range, double curZoom, Point2D curOffset, int imageWidth, int imageHeight) {

      // Applies the same zoom then offset as the tiles, then accepts points inside the image grown
      // by range on every side; with range 10 and width 100, x may run from -10 up to but not
      // including 110.
      Point2D pt = (mpt.multiply(curZoom)).add(curOffset);
      if ((pt.getX() < -range) || (pt.getX() >= (imageWidth+range) ) ) {
         return false;
      }
      if ((pt.getY() < -range) || (pt.getY() >= (imageHeight+range) ) ) {
         return false;
      }
      return true;
   }

   private boolean IsInMultiGridRange(SubstRecord sr, double range, double curZoom, Point2D curOffset, int imageWidth, int imageHeight) {
      // The substitution's position is taken from the translation part of its matrix.
      Point2D mpt = new Point2D(sr.mMatrix.m_tx, sr.mMatrix.m_ty);
      return IsInSubstRange(mpt, range, curZoom, curOffset, imageWidth, imageHeight);
   }

   //endregion

}
