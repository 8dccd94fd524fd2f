/*
 * Base for image transforms that fill an output image by sampling an input image at per-pixel
 * coordinates held in a Complex array indexed [row][column]. SetCoordinates fixes a parallelogram
 * cell in input pixels, an origin plus two edge vectors, and must come before Render or
 * HandleRotations. Render keeps only the fractional part of each coordinate, places it inside that
 * cell and wraps the pixel index. NormalRender uses the coordinates directly as input pixel
 * positions. The antiAliasing flag picks bilinear over nearest-neighbour sampling.
 */
package nl.velrero.tesselmaven;

import javafx.geometry.Point2D;
import javafx.scene.image.Image;
import javafx.scene.image.PixelReader;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;

import nl.velrero.gen.Complex;

public class MyTransform{

    static protected int mDefaultWidth = 1250;
    static protected int mDefaultHeight = 960;
    static protected String mDefaultSize = "1250 960 ";
    static protected int mDefaultAniWidth = 600;
    static protected int mDefaultAniHeight = 480;
    static protected String mDefaultAniSize = "600 480 ";
    static protected String mDefaultParameters = null;

    protected Image mInputImage = null;
    protected int mInputWidth = 0;
    protected int mInputHeight = 0;
    protected boolean mbAntiAliasing = false;
    

    /**
     * The cell frame is set by SetCoordinates and changed by HandleRotations; all three fields are
     * null until SetCoordinates runs.
     */
    protected Point2D mOrigin;
    protected Point2D mDelta_h;
    protected Point2D mDelta_v;
    
    public MyTransform(Image image, int antiAliasing){
        
        mInputImage = image;
        mInputWidth = (int)mInputImage.getWidth();
        mInputHeight = (int)mInputImage.getHeight();
        // Width and height are truncated to int; any antiAliasing value above 0 selects bilinear
        // sampling.
        mbAntiAliasing = (antiAliasing>0);
    }

    public void SetCoordinates(Point2D Origin, Point2D Delta_h, Point2D Delta_v){
        mOrigin = Origin;
        mDelta_h = Delta_h;
        mDelta_v = Delta_v;
    }


    public WritableImage Exec(String args){
        return null;
    }
    
    public WritableImage Exec(String args, double fraction){
        return null;
    }

    /**
     * Returns the fractional part in [0,1), also for negatives: -0.25 gives -0.25-(-1) = 0.75, so
     * coordinates repeat with period 1.
     */
    protected double DoubleRest(double v){
        double f = Math.floor(v);
        return v-f;
    }
    

    protected int GetInRange(int lv, int range){

        return MyUtil.PosMod(lv,range);
    }
    
    /**
     * Starts the cell at another corner and turns both edge vectors a quarter turn per step, so
     * the same parallelogram is sampled rotated. With origin (0,0), h=(1,0), v=(0,1), one step
     * gives origin (1,0), h=(0,1), v=(-1,0), which has the same four corners. Values other than 1
     * to 3 leave the frame unchanged.
     */
    protected void HandleRotations(int nRotations){
        
        switch(nRotations){
        case 1:
            mOrigin = mOrigin.add(mDelta_h);
            Point2D Delta_h1 = mDelta_v;
            Point2D Delta_v1 = mDelta_h.multiply(-1.0);
            mDelta_h = Delta_h1; mDelta_v = Delta_v1;
            break;
        case 2:
            mOrigin = mOrigin.add(mDelta_h).add(mDelta_v);
            mDelta_h = mDelta_h.multiply(-1.0);
            mDelta_v = mDelta_v.multiply(-1.0);
            break;
        case 3:
            mOrigin = mOrigin.add(mDelta_v);
            Delta_h1 = mDelta_v.multiply(-1.0);
            Delta_v1 = mDelta_h;
            mDelta_h = Delta_h1; mDelta_v = Delta_v1;
            break;
        default:
            break;
        }
    }
  
      /**
       * Nearest-neighbour sampling: the fractional pair (vx,vy) maps to origin+vx*h+vy*v. That
       * point is rounded and passed through GetInRange, and the pixel's Color is read.
       */
      protected WritableImage RenderNN( int nc_out, int nr_out, Complex [][] aaLog)
      {
       
        PixelReader pr = mInputImage.getPixelReader();
        
        WritableImage wImage = new WritableImage(nc_out, nr_out);
        PixelWriter pixelWriter = wImage.getPixelWriter();

        // i runs over output rows and j over columns, matching aaLog[i][j] and setColor(j,i).
        for(int i=0; i<nr_out; i++)
        for(int j=0; j<nc_out; j++)
        {
            double ax = aaLog[i][j].x;
            double ay = aaLog[i][j].y;

            //Modulo real
            double vx = DoubleRest(ax);
            double vy = DoubleRest(ay);
            
            Point2D ph = mDelta_h.multiply(vx);
            Point2D pv = mDelta_v.multiply(vy);
            Point2D pxy = mOrigin.add(ph).add(pv);
            int ix = (int)Math.round(pxy.getX());
            int iy = (int)Math.round(pxy.getY());
            
            ix = GetInRange(ix, mInputWidth);
            iy = GetInRange(iy, mInputHeight);

                Color color;
                color = pr.getColor(ix, iy);
                pixelWriter.setColor(j, i, color);

           }            
      
        return wImage;
        
      }


      /**
       * Bilinear version of RenderNN: blends the four pixels around the mapped point, passing each
       * neighbour index through GetInRange separately.
       */
      protected WritableImage RenderLin( int nc_out, int nr_out, Complex [][] aaLog)
      {
       
        PixelReader pr = mInputImage.getPixelReader();
        
        WritableImage wImage = new WritableImage(nc_out, nr_out);
        PixelWriter pixelWriter = wImage.getPixelWriter();

        for(int i=0; i<nr_out; i++)
        for(int j=0; j<nc_out; j++)
        {
            double ax = aaLog[i][j].x;
            double ay = aaLog[i][j].y;

            //Modulo real
            double vx = DoubleRest(ax);
            double vy = DoubleRest(ay);
            
            Point2D ph = mDelta_h.multiply(vx);
            Point2D pv = mDelta_v.multiply(vy);
            Point2D pxy = mOrigin.add(ph).add(pv);
            double qx = pxy.getX();
            double qy = pxy.getY();

            int lx = (int)Math.floor(qx);
            int ly = (int)Math.floor(qy);

            // These are the weights for the floor pixel and its right and lower neighbours. For
            // example, qx=10.25 gives lx=10, frx1=0.75 and frx2=0.25; the four products frx*fry
            // sum to 1.
            double frx2 = qx-lx;
            double frx1 = 1.0-frx2;
            double fry2 = qy-ly;
            double fry1 = 1.0-fry2;

            
            double vb = 0.0;
            double vg = 0.0;
            double vr = 0.0;
            int argb = 0;

            int lx2, ly2;
            lx2 = GetInRange(lx, mInputWidth);
            ly2 = GetInRange(ly, mInputHeight);
            argb = pr.getArgb(lx2, ly2);
            // getArgb packs blue in the low byte, then green, then red; alpha is never read.
            vb+= (argb&255)*frx1*fry1; argb>>=8;
            vg+= (argb&255)*frx1*fry1; argb>>=8;
            vr+= (argb&255)*frx1*fry1;
            lx2 = GetInRange(lx+1, mInputWidth);
            ly2 = GetInRange(ly, mInputHeight);
            argb = pr.getArgb(lx2, ly2);
            vb+= (argb&255)*frx2*fry1; argb>>=8;
            vg+= (argb&255)*frx2*fry1; argb>>=8;
            vr+= (argb&255)*frx2*fry1;
            lx2 = GetInRange(lx, mInputWidth);
            ly2 = GetInRange(ly+1, mInputHeight);
            argb = pr.getArgb(lx2, ly2);
            vb+= (argb&255)*frx1*fry2; argb>>=8;
            vg+= (argb&255)*frx1*fry2; argb>>=8;
            vr+= (argb&255)*frx1*fry2;
            lx2 = GetInRange(lx+1, mInputWidth);
            ly2 = GetInRange(ly+1, mInputHeight);
            argb = pr.getArgb(lx2, ly2);
            vb+= (argb&255)*frx2*fry2; argb>>=8;
            vg+= (argb&255)*frx2*fry2; argb>>=8;
            vr+= (argb&255)*frx2*fry2;

            int ib = (int)Math.round(vb);
            int ig = (int)Math.round(vg);
            int ir = (int)Math.round(vr);
            
            // Masking keeps each channel to 8 bits. Adding -16777216 (0xFF000000) makes the output
            // fully opaque whatever the input alpha.
            ib &= 255; ig&=255; ir&=255;
            int wc = -16777216+ib+(ig<<8)+(ir<<16);
            pixelWriter.setArgb(j, i, wc);
           }            
      
        return wImage;
        
      }


      /**
       * Logs both edge vectors and the angle between them in degrees (ComputeAbsAngle scaled by
       * 180/pi), then picks the sampler by mbAntiAliasing.
       */
      protected WritableImage Render( int nc_out, int nr_out, Complex [][] aaLog)
      {

        Common.println(String.format("mDelta_h %8.3f %8.3f", mDelta_h.getX(), mDelta_h.getY()));
        Common.println(String.format("mDelta_v %8.3f %8.3f", mDelta_v.getX(), mDelta_v.getY()));
        Common.println(String.format("Delta angle %8.3f degrees", MyUtil.ComputeAbsAngle(mDelta_h, new Point2D(0.0,0.0), mDelta_v)*180.0/Math.PI));
     
        if(mbAntiAliasing)
        return RenderLin(nc_out, nr_out, aaLog);
        else
        return RenderNN(nc_out, nr_out, aaLog);
        
      }


      /**
       * Rounds each coordinate straight to an input pixel with no cell mapping and no GetInRange,
       * so the rounded coordinates have to lie inside the image.
       */
      protected WritableImage NormalRenderNN( int nc_out, int nr_out, Complex [][] aaLog)
      {
       
        PixelReader pr = mInputImage.getPixelReader();
        
        WritableImage wImage = new WritableImage(nc_out, nr_out);
        PixelWriter pixelWriter = wImage.getPixelWriter();

        for(int i=0; i<nr_out; i++)
        for(int j=0; j<nc_out; j++)
        {
            double ax = aaLog[i][j].x;
            double ay = aaLog[i][j].y;

            int ix = (int)Math.round(ax);
            int iy = (int)Math.round(ay);
            
                Color color;
                color = pr.getColor(ix, iy);
                pixelWriter.setColor(j, i, color);


           }            
      
        return wImage;
        
      }


      /**
       * Uses the same bilinear blend as RenderLin, but takes the coordinates as input pixel
       * positions directly; only the four neighbour indices go through GetInRange.
       */
      protected WritableImage NormalRenderLin( int nc_out, int nr_out, Complex [][] aaLog)
      {
       
        PixelReader pr = mInputImage.getPixelReader();
        
        WritableImage wImage = new WritableImage(nc_out, nr_out);
        PixelWriter pixelWriter = wImage.getPixelWriter();

        for(int i=0; i<nr_out; i++)
        for(int j=0; j<nc_out; j++)
        {
            double qx = aaLog[i][j].x;
            double qy = aaLog[i][j].y;
            

            int lx = (int)Math.floor(qx);
            int ly = (int)Math.floor(qy);

            double frx2 = qx-lx;
            double frx1 = 1.0-frx2;
            double fry2 = qy-ly;
            double fry1 = 1.0-fry2;

            
            double vb = 0.0;
            double vg = 0.0;
            double vr = 0.0;

            int argb = 0;

            int lx2, ly2;
            lx2 = GetInRange(lx, mInputWidth);
            ly2 = GetInRange(ly, mInputHeight);
            argb = pr.getArgb(lx2, ly2);
            vb+= (argb&255)*frx1*fry1; argb>>=8;
            vg+= (argb&255)*frx1*fry1; argb>>=8;
            vr+= (argb&255)*frx1*fry1;
            lx2 = GetInRange(lx+1, mInputWidth);
            ly2 = GetInRange(ly, mInputHeight);
            argb = pr.getArgb(lx2, ly2);
            vb+= (argb&255)*frx2*fry1; argb>>=8;
            vg+= (argb&255)*frx2*fry1; argb>>=8;
            vr+= (argb&255)*frx2*fry1;
            lx2 = GetInRange(lx, mInputWidth);
            ly2 = GetInRange(ly+1, mInputHeight);
            argb = pr.getArgb(lx2, ly2);
            vb+= (argb&255)*frx1*fry2; argb>>=8;
            vg+= (argb&255)*frx1*fry2; argb>>=8;
            vr+= (argb&255)*frx1*fry2;
            lx2 = GetInRange(lx+1, mInputWidth);
            ly2 = GetInRange(ly+1, mInputHeight);
            argb = pr.getArgb(lx2, ly2);
            vb+= (argb&255)*frx2*fry2; argb>>=8;
            vg+= (argb&255)*frx2*fry2; argb>>=8;
            vr+= (argb&255)*frx2*fry2;

            int ib = (int)Math.round(vb);
            int ig = (int)Math.round(vg);
            int ir = (int)Math.round(vr);
            
            ib &= 255; ig&=255; ir&=255;
            int wc = -16777216+ib+(ig<<8)+(ir<<16);
            pixelWriter.setArgb(j, i, wc);
           }            
      
        return wImage;
        
      }


      /**
       * Chooses between the two direct samplers by the antiAliasing flag, without the logging that
       * Render does.
       */
      protected WritableImage NormalRender( int nc_out, int nr_out, Complex [][] aaLog)
      {
     
        if(mbAntiAliasing)
        return NormalRenderLin(nc_out, nr_out, aaLog);
        else
        return NormalRenderNN(nc_out, nr_out, aaLog);
        
      }

}
