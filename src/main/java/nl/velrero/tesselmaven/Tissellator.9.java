package nl.velrero.tesselmaven;
import java.io.PrintStream;
import java.util.Vector;

import javafx.application.Application;
import javafx.geometry.Point2D;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import nl.velrero.gen.MyMatrix;
import nl.velrero.subst.Prototile;

public class Tissellator extends Application
{
  // geometry parameters
  private int fitWidth = 960;
  private int fitHeight = 640;
  private double mRadius_point = 5.;
  private double mRadius_corner = 25.;
  private int mAntiAliasing = 1;
  private Point2D mCurOffset = new Point2D(0., 0.);
  private double mCurZoom = 1.;

  // Colors for drawing
  private Color mColorCorner = Color.GREEN;
  private Color mColorLinear = Color.BLUE;
  private Color mColorCubic = Color.RED;
  private Color mColorMidSym = Color.LIGHTGREEN;
  private Color mColorMidMir = Color.CYAN;

  // point plotter of the screen
  private GraphicsContext mGcPt;

  private boolean mbShowPoints = true;

  private PrintStream mSvgDos = null;


    // Tessellation Configuration
    private TsConfig mTsConfig;
    private MyImage mTesselResult = null;
    private Point2D mTmpHbTargetExtra = null;

    private double mSvgScale = 1.;

    private static double POINT_HALF = 3.;
    /**
     * Draws a cross of half size POINT_HALF, clipped to the canvas [0, fitWidth] x [0, fitHeight],
     * so the arms are cut near the edges.
     */
    private void
      DrawPoint(Point2D p1, Color color)
    {
      p1 = real2screen(p1);
      double x = p1.getX();
      double y = p1.getY();

      double x1 = Math.max(0., x-POINT_HALF);
      double x2 = Math.min(fitWidth, x+POINT_HALF);

      double y1 = Math.max(0., y-POINT_HALF);
      double y2 = Math.min(fitHeight, y+POINT_HALF);

      mGcPt.setStroke(color);
      mGcPt.strokeLine(x1, y, x2, y);
      mGcPt.strokeLine(x, y1, x, y2);
    }

    private void
      DrawLine(Point2D p1, Point2D p2, Color color)
    {
      p1 = real2screen(p1);
      p2 = real2screen(p2);

      mGcPt.setStroke(color);
      mGcPt.strokeLine(p1.getX(), p1.getY(), p2.getX(), p2.getY());
    }


    private void
      DrawSelectedPoint(Point2D p1)
    {
      p1 = real2screen(p1);
      double x = p1.getX();
      double y = p1.getY();

      double x1 = Math.max(0., x-7);
      double x2 = Math.min(fitWidth, x+7);

      double y1 = Math.max(0., y-7);
      double y2 = Math.min(fitHeight, y+7);

      mGcPt.setLineWidth(5);
      mGcPt.setStroke(Color.WHITE);
      for (int d=1; d<=2; d++)
      {
        mGcPt.strokeLine(x1, y1, x2, y1);
        mGcPt.strokeLine(x2, y1, x2, y2);
        mGcPt.strokeLine(x2, y2, x1, y2);
        mGcPt.strokeLine(x1, y2, x1, y1);
        double e = 3;
        x1+=e; x2-=e; y1+=e; y2-=e;
        mGcPt.setStroke(Color.BLACK);
      }
    }

    private int mSvgPointCount = 0;

    /**
     * Must be called before each new point list so that the five-per-line wrapping starts fresh.
     */
    private void SvgAddPointInit()
    {
      mSvgPointCount = 0;
    }

    /**
     * Writes "x,y" in scaled screen units, separated by spaces, with a newline after every fifth
     * pair.
     */
    private void SvgAddPoint(Point2D pt)
    {
      pt = real2screen(pt);
      pt = pt.multiply(mSvgScale);
      mSvgDos.print(String.format("%s,%s",
          MyUtil.Double2String(pt.getX()),
          MyUtil.Double2String(pt.getY())));
      if (++mSvgPointCount >= 5)
      {
        SvgAddPointInit();
        mSvgDos.print("\n");
      }
      else
      {
        mSvgDos.print(" ");
      }
    }

    private void SvgAddCorner(int ix, Point2D pp)
    {
      pp = real2screen(pp);
      pp = pp.multiply(mSvgScale);
      String s = String.format("<!-- Corner[%d] %s,%s -->\n",
        ix,
        MyUtil.Double2String(pp.getX()),
        MyUtil.Double2String(pp.getY()));
      mSvgDos.print(s);
    }


    /**
     * Type codes 1 to 5 map to the configured colours, and any other code falls back to black.
     */
    private Color
    GetPointColor(MyPointX p)
    {
      Color c = Color.BLACK;

      switch(p.t)
      {
      case 1: c = mColorCorner; break;
      case 2: c = mColorLinear; break;
      case 3: c = mColorCubic; break;
      case 4: c = mColorMidSym; break;
      case 5: c = mColorMidMir; break;
      default: break;
      }
      return c;
    }

    // Check If any point is near, to decide if this area should be moved of selected.
    private double POINT_THRESHOLD = 5.;

    /**
     * Returns the nearest shown point as (side, index), or null when points are hidden, there is
     * no config, or nothing lies within the threshold. The threshold shrinks to each hit's
     * distance, so the closest point wins and an equal distance keeps the earlier one.
     */
    private MyIntPair
      CheckNearPoint(Point2D p)
    {
      MyIntPair ip = null;

      // The pick radius is divided by the zoom and clamped to [1, mRadius_point]. With radius 5:
      // zoom 2 gives 2.5, zoom 10 gives 0.5 and is raised to 1, and zoom 0.5 gives 10 and is cut
      // to 5.
      double threshold = mRadius_point / mCurZoom;
      threshold = Math.max(1., threshold);
      threshold = Math.min(mRadius_point, threshold);

      if (mbShowPoints && mTsConfig != null)
      {
        // Config major 13 numbers its sides per frame, so the search goes through the frame-aware
        // variant.
        if (mTsConfig.mMajor == 13)
        {
          return CheckNearPointSubst(p, threshold);
        }
        for (int i=0; i < mTsConfig.mNos; i++)
        {
          MyPointX p2 = null;
          // GetTsPoint returns null past the last point of a side, which ends this loop.
          for (int j=0; (p2=GetTsPoint(i, j)) != null; j++)
          {
            Point2D p2p = p2.p;
            double thr = p2p.distance(p);
            if (thr < threshold)
            {
              ip = new MyIntPair(i, j);
              threshold = thr;
              Common.println(String.format("CheckNearPoint ( %d, %d )", ip.i, ip.j));
            }
          }
        }
      }
      return ip;
    }

    public MyIntPair
      CheckNearPointSubst(Point2D p, double threshold)
    {
      MyIntPair ip = null;
      // si is a running side index across all frames and must match the side numbering GetTsPoint
      // uses.
      int si = 0;
      for (int f=0; f<mTsConfig.mNoFrames; f++)
      {
        int nSides = mTsConfig.mSubst.maFrames[f].maSides.length;

        int fix = mTsConfig.mSubst.GetMiddleTile(f);
        // Frames without a middle tile are not searched, but their sides are still counted so that
        // later si values stay aligned.
        if (fix < 0)
        {
          si += nSides;
          continue;
        }

        for (int i=0; i<nSides; i++, si++)
        {
          MyPointX p2 = null;
          for (int j=0; (p2=GetTsPoint(si, j)) != null; j++)
          {
            Point2D p2p = p2.p;
            double thr = p2p.distance(p);
            if (thr < threshold)
            {
              ip = new MyIntPair(si, j);
              threshold = thr;
              Common.println(String.format("CheckNearPointSubst ( %d, %d )", ip.i, ip.j));
            }
          }
        }
      }
      return ip;
    }

    private double POINT_THRESHOLD_CORNER = 25.;

    private MyIntPair
      CheckNearCorner(Point2D p)
    {
      double threshold = mRadius_corner / mCurZoom;
      threshold = Math.max(1., threshold);
      threshold = Math.min(mRadius_corner, threshold);

      MyIntPair ip = null;

      // In the frame modes (13, 14) the returned i is a flat corner index over all frames in
      // order, with j always 0. In the default mode it indexes maCorners.
      if (mbShowPoints && mTsConfig != null)
      {
        switch(mTsConfig.mMajor)
        {
        case 13:
          int si = 0;
          for (int f=0; f<mTsConfig.mNoFrames; f++)
          {
            Prototile pr = mTsConfig.mTessellation.maPrototiles[f];
            MyMatrix mm = mTsConfig.mTessellation.GetFrameMatrix(f);
            // A frame with no matrix is skipped, but its corners are still counted in si.
            if (mm != null)
            {
              for (int j=0; j<pr.mNofCorners; j++)
              {
                Point2D pc = pr.maCorners[j];
                pc = mm.postMul(pc);
                double thr = pc.distance(p);
                if (thr < threshold)
                {
                  ip = new MyIntPair(si, 0);
                  threshold = thr;
                }
                si++;
              }
            }
            else
              si += pr.mNofCorners;
          }
          break;
        case 14:
          si = 0;
          for (int f=0; f<mTsConfig.mNoFrames; f++)
          {
            Prototile pr = mTsConfig.mTessellation.maPrototiles[f];
            MyMatrix mm = mTsConfig.mTessellation.GetFrameMatrix(f);
            for (int j=0; j<pr.mNofCorners; j++)
            {
              Point2D pc = pr.maCorners[j];
              pc = mm.postMul(pc);
              double thr = pc.distance(p);
              if (thr < threshold)
              {
                ip = new MyIntPair(si, 0);
                threshold = thr;
              }
              si++;
            }
          }
          break;
        default:
          for (int i=0; i < mTsConfig.mNoc; i++)
          {
            Point2D pc = mTsConfig.maCorners[i];
            double thr = pc.distance(p);
            if (thr < threshold)
            {
              ip = new MyIntPair(i, 0);
              threshold = thr;
            }
          }
        break;
        }
      }
      return ip;
    }

    private void
      ToggleTypeOfPoint(MyIntPair mip)
    {
      // Each edit is applied first and then ConfigBupAdd is called, so the snapshot it makes
      // includes the change.
      mTsConfig.ToggleTypeOfPoint(mip);
      ConfigBupAdd();
    }

    private void
      DeletePoint(MyIntPair mip)
    {
      mTsConfig.RemovePoint(mip);
      ConfigBupAdd();
    }

    private void
      JoinPoint(MyIntPair mip)
    {
      mTsConfig.JoinPoint(mip, mRadius_point);
      ConfigBupAdd();
    }

    private MyPointX
      GetTsPoint(int side, int j)
    {
      MyPointX p = mTsConfig.GetPoint(side, j);
      if (p != null)
      {
        // Compute matrix
        MyMatrix mm = new MyMatrix(); // Unity

        switch(mTsConfig.mMajor)
        {
        case 13:
        case 14:
        {
          int f = mTsConfig.mTessellation.GetFrameIndex(side);
          mm = mTsConfig.mTessellation.GetFrameMatrix(f);
          break;
        }
        default:
          break;
        }
        Point2D p1p = mm.postMul(p.p);
        p = new MyPointX(p.t, p1p);
      }

      return p;
    }


    private boolean
      ComputeInBox(int w, int h, Point2D pt)
    {
      if (pt.getX() < 0.) return false;
      if (pt.getY() < 0.) return false;
      if (pt.getX() > w) return false;
      if (pt.getY() > h) return false;
      return true;
    }

    /**
     * Walks the lattice from mCurOffset in all four step directions and records the largest step
     * count that still lands inside the w x h box. Because the result is the maximum of both
     * directions, a symmetric loop from -i to i covers the view.
     */
    private MyIntPair
      ComputeXyRanges(int w, int h, Point2D delta_h, Point2D delta_v)
    {
      MyIntPair sizes = new MyIntPair();
      double wh = Math.sqrt(w*w+h*h);

      Point2D zdelta_h = delta_h.multiply(mCurZoom);
      double dx = Math.max(Math.abs(zdelta_h.getX()), Math.abs(zdelta_h.getY()));
      // The step count is bounded by the view diagonal over the largest component of the zoomed
      // step, plus 3 for margin. For 960x640 the diagonal is about 1153.8, and a step of (100,0)
      // at zoom 1 gives ceil(11.54)+3 = 15.
      int nx = (int) Math.ceil(wh/dx) + 3;

      Point2D zdelta_v = delta_v.multiply(mCurZoom);
      double dy = Math.max(Math.abs(zdelta_v.getX()), Math.abs(zdelta_v.getY()));
      int ny = (int) Math.ceil(wh/dy) + 3;

      int ix, iy;

      int ix_all_plus = 0;
      int ix_all_minus = 0;
      Point2D pt_yy = mCurOffset;

      for (iy = 0; iy <= ny; iy++)
      {
        Point2D pt_x = pt_yy;
        for (ix = 0; ix <= nx; ix++)
        {
          if (ComputeInBox(w, h, pt_x))
          {
            ix_all_plus = Math.max(ix_all_plus, ix);
          }
          pt_x = pt_x.add(zdelta_h); // For positive one
        }
        pt_x = pt_yy;
        for (ix = 0; ix <= nx; ix++)
        {
          if (ComputeInBox(w, h, pt_x))
          {
            ix_all_minus = Math.max(ix_all_minus, ix);
          }
          pt_x = pt_x.subtract(zdelta_h); // For negative one
        }
        pt_yy = pt_yy.add(zdelta_v);
      }

      // Second pass repeats the horizontal scan on rows below the offset.
      pt_yy = mCurOffset;

      for (iy = 0; iy <= ny; iy++)
      {
        Point2D pt_x = pt_yy;
        for (ix = 0; ix <= nx; ix++)
        {
          if (ComputeInBox(w, h, pt_x))
          {
            ix_all_plus = Math.max(ix_all_plus, ix);
          }
          pt_x = pt_x.add(zdelta_h); // For positive one
        }
        pt_x = pt_yy;
        for (ix = 0; ix <= nx; ix++)
        {
          if (ComputeInBox(w, h, pt_x))
          {
            ix_all_minus = Math.max(ix_all_minus, ix);
          }
          pt_x = pt_x.subtract(zdelta_h); // For negative one
        }
        pt_yy = pt_yy.subtract(zdelta_v);
      }

      int iy_all_plus = 0;
      int iy_all_minus = 0;
      Point2D pt_xx = mCurOffset;

      for (ix = 0; ix <= nx; ix++)
      {
        Point2D pt_y = pt_xx;
        for (iy = 0; iy <= ny; iy++)
        {
          if (ComputeInBox(w, h, pt_y))
          {
            iy_all_plus = Math.max(iy_all_plus, iy);
          }
          pt_y = pt_y.add(zdelta_v);
        }

        pt_y = pt_xx;
        for (iy = 0; iy <= ny; iy++)
        {
          if (ComputeInBox(w, h, pt_y))
          {
            iy_all_minus = Math.max(iy_all_minus, iy);
          }
          pt_y = pt_y.subtract(zdelta_v);
        }

        pt_xx = pt_xx.add(zdelta_h);
      }


      // Second pass repeats the vertical scan on columns to the left of the offset.
      pt_xx = mCurOffset;

      for (ix = 0; ix <= nx; ix++)
      {
        Point2D pt_y = pt_xx;
        for (iy = 0; iy <= ny; iy++)
        {
          if (ComputeInBox(w, h, pt_y))
          {
            iy_all_plus = Math.max(iy_all_plus, iy);
          }
          pt_y = pt_y.add(zdelta_v); // For positive one
        }
        pt_y = pt_xx;
        for (iy = 0; iy <= ny; iy++)
        {
          if (ComputeInBox(w, h, pt_y))
          {
            iy_all_minus = Math.max(iy_all_minus, iy);
          }
          pt_y = pt_y.subtract(zdelta_v); // For negative one
        }
        pt_xx = pt_xx.subtract(zdelta_h);
      }

      sizes.i = Math.max(ix_all_minus, ix_all_plus);
      sizes.j = Math.max(iy_all_minus, iy_all_plus);

      return sizes;
    }

    /**
     * Gives a colour class in 0..2 from (ix - iy) mod 3, with the +3 keeping the sum non-negative
     * before %. For example, ix=4 and iy=2 give 1 + (3-2) = 2. A step of one in both ix and iy
     * keeps the class, and a step in ix alone changes it.
     */
    private int
      HexFillColor(int ix, int iy)
    {
      int xMod3 = MyUtil.PosMod(ix, 3);
      int yMod3 = MyUtil.PosMod(iy, 3);
      xMod3 = (xMod3 + (3-yMod3))%3;
      return xMod3;
    }

    private int
      MyMergeMaskedTransform(MyImage mtp, MyMatrix mm, Point2D target)
    {
      int rv;
      // Any mAntiAliasing above 0 selects the second merge variant. Zero or negative selects the
      // first.
      if (mAntiAliasing > 0)
      {
        rv = mTesselResult.MergeMaskedTransform2(mtp, mm, target);
      }
      else
      {
        rv = mTesselResult.MergeMaskedTransform(mtp, mm, target);
      }
      return rv;
    }


    // Three corners, zoomed and offset to screen coordinates
    private Vector<Point2D>
    GetHbCorners(int idx0, int idx1, int idx2)
    {
      Vector<Point2D> points = new Vector<Point2D>();
      Point2D p0 = mTsConfig.maCorners[idx0].multiply(mCurZoom).add(mCurOffset);
      Point2D p1 = mTsConfig.maCorners[idx1].multiply(mCurZoom).add(mCurOffset);
      Point2D p2 = mTsConfig.maCorners[idx2].multiply(mCurZoom).add(mCurOffset);
      points.add(p0);
      points.add(p1);
      points.add(p2);
      return points;
    }

    private Vector<Point2D>
    GetHbCorners7_multi()
    {
      Vector<Point2D> points = new Vector<Point2D>();
      Point2D p0 = mTsConfig.maCorners[0].multiply(mCurZoom).add(mCurOffset);

      Point2D d40 = mTsConfig.maCorners[4].subtract(mTsConfig.maCorners[0]);
      Point2D p1 = mTsConfig.maCorners[0].subtract(d40).subtract(d40);
      p1 = p1.multiply(mCurZoom).add(mCurOffset);

      Point2D d24 = mTsConfig.maCorners[2].subtract(mTsConfig.maCorners[4]);
      Point2D p2 = mTsConfig.maCorners[0].add(d24).add(d24);
      p2 = p2.multiply(mCurZoom).add(mCurOffset);

      points.add(p0);
      points.add(p1);
      points.add(p2);
      return points;
    }


    private Vector<Point2D>
    GetHbCorners21()
    {
      Vector<Point2D> points = new Vector<Point2D>();

      Point2D d23 = mTsConfig.maCorners[2].subtract(mTsConfig.maCorners[3]);
      Point2D p0 = mTsConfig.maCorners[1].add(d23);
      p0 = p0.multiply(mCurZoom).add(mCurOffset);

      Point2D p1 = mTsConfig.maCorners[3].multiply(mCurZoom).add(mCurOffset);
      Point2D p2 = mTsConfig.maCorners[0].multiply(mCurZoom).add(mCurOffset);

      points.add(p0);
      points.add(p1);
      points.add(p2);
      return points;
    }

    private Vector<Point2D>
    GetHbCorners21_multi()
    {
      Vector<Point2D> points = new Vector<Point2D>();
      Point2D p2 = mTsConfig.maCorners[0].multiply(mCurZoom).add(mCurOffset);

      Point2D d10 = mTsConfig.maCorners[1].subtract(mTsConfig.maCorners[0]);
      Point2D p0 = mTsConfig.maCorners[2].add(d10);
      p0 = p0.multiply(mCurZoom).add(mCurOffset);

      // p1 is p2 plus (p0 - p2) rotated by 60 degrees, so the three points form an equilateral
      // triangle. The rotation is done after zoom and offset, which is valid because the zoom is
      // uniform.
      Point2D dp10 = p0.subtract(p2);
      MyMatrix rot60 = MyMatrix.Rotate(Math.PI/3);
      Point2D rdp10 = rot60.postMul(dp10);
      Point2D p1 = p2.add(rdp10);

      points.add(p0);
      points.add(p1);
      points.add(p2);
      return points;
    }

    private Vector<Point2D>
    GetHbCorners21m()
    {
      Vector<Point2D> points = new Vector<Point2D>();

      Point2D d23 = mTsConfig.maCorners[1].subtract(mTsConfig.maCorners[0]);
      Point2D p0 = mTsConfig.maCorners[2].add(d23);
      p0 = p0.multiply(mCurZoom).add(mCurOffset);

      Point2D p1 = mTsConfig.maCorners[0].multiply(mCurZoom).add(mCurOffset);
      Point2D p2 = mTsConfig.maCorners[3].multiply(mCurZoom).add(mCurOffset);

      points.add(p0);
      points.add(p1);
      points.add(p2);
      return points;
    }

    private Vector<Point2D>
    GetHbCorners21m_multi()
    {
      Vector<Point2D> points = new Vector<Point2D>();
      Point2D p2 = mTsConfig.maCorners[3].multiply(mCurZoom).add(mCurOffset);

      Point2D d10 = mTsConfig.maCorners[2].subtract(mTsConfig.maCorners[3]);
      Point2D p0 = mTsConfig.maCorners[1].add(d10);
      p0 = p0.multiply(mCurZoom).add(mCurOffset);

      Point2D dp10 = p0.subtract(p2);
      MyMatrix rot60 = MyMatrix.Rotate(Math.PI/3);
      Point2D rdp10 = rot60.postMul(dp10);
      Point2D p1 = p2.add(rdp10);

      points.add(p0);
      points.add(p1);
      points.add(p2);
      return points;
    }


    private Vector<Point2D>
    GetHbCorners29()
    {
      Vector<Point2D> points = new Vector<Point2D>();

      Point2D p0 = mTsConfig.maCorners[0].multiply(mCurZoom).add(mCurOffset);

      Point2D d10 = mTsConfig.maCorners[1].subtract(mTsConfig.maCorners[0]);
      Point2D p1 = mTsConfig.maCorners[2].add(d10).multiply(mCurZoom).add(mCurOffset);
      Point2D p2 = mTsConfig.maCorners[3].multiply(mCurZoom).add(mCurOffset);

      points.add(p0);
      points.add(p1);
      points.add(p2);
      return points;
    }

    private Vector<Point2D>
    GetHbCorners29_multi()
    {
      Vector<Point2D> points = new Vector<Point2D>();

      Point2D d10 = mTsConfig.maCorners[1].subtract(mTsConfig.maCorners[0]);
      Point2D d23 = mTsConfig.maCorners[2].subtract(mTsConfig.maCorners[3]);
      Point2D d = d10.add(d23);

      Point2D p0 = mTsConfig.maCorners[0].multiply(mCurZoom).add(mCurOffset);
      Point2D p1 = mTsConfig.maCorners[0].add(d).add(d).multiply(mCurZoom).add(mCurOffset);
      Point2D p2 = mTsConfig.maCorners[3].add(d).multiply(mCurZoom).add(mCurOffset);

      points.add(p1);
      points.add(p0);
      points.add(p2);
      return points;
    }


    private Vector<Point2D>
    GetHbCorners31()
    {
      Vector<Point2D> points = new Vector<Point2D>();
      Point2D p0 = mTsConfig.maCorners[0].multiply(mCurZoom).add(mCurOffset);
      Point2D d10 = mTsConfig.maCorners[1].subtract(mTsConfig.maCorners[0]);
      Point2D p1 = mTsConfig.maCorners[1].add(d10);
      p1 = p1.multiply(mCurZoom).add(mCurOffset);
      Point2D d30 = mTsConfig.maCorners[3].subtract(mTsConfig.maCorners[0]);
      Point2D p2 = mTsConfig.maCorners[3].add(d30);
      p2 = p2.multiply(mCurZoom).add(mCurOffset);
      points.add(p0);
      points.add(p1);
      points.add(p2);
      return points;
    }


    // Also stores the zoomed corner 0 -> 1 step in mTmpHbTargetExtra
    private Vector<Point2D>
    GetHbCorners33()
    {
      Vector<Point2D> points = new Vector<Point2D>();
      Point2D p0 = mTsConfig.maCorners[1].multiply(mCurZoom).add(mCurOffset);
      Point2D p1 = mTsConfig.maCorners[3].multiply(mCurZoom).add(mCurOffset);

      // p2 is corner 2 mirrored through corner 0: c0 + (c0 - c2).
      Point2D d02 = mTsConfig.maCorners[0].subtract(mTsConfig.maCorners[2]);
      Point2D p2 = mTsConfig.maCorners[0].add(d02);
      p2 = p2.multiply(mCurZoom).add(mCurOffset);

      points.add(p0);
      points.add(p1);
      points.add(p2);
      Point2D d10 = mTsConfig.maCorners[1].subtract(mTsConfig.maCorners[0]);
      // This is a displacement rather than a position, so it is zoomed but not offset.
      mTmpHbTargetExtra = d10.multiply(mCurZoom);
      return points;
    }


}
