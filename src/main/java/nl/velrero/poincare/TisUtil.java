/*
 * Samples colours from a source image at points derived from three or four control points, and
 * supplies static plane and disk geometry helpers for that sampling. Call UseImage (or LoadImage)
 * before any GetPixel variant, because those variants read the stored pixel reader. The
 * GetPixelFr2, GetPixelFr3 and GetPixelFraction methods map fractional coordinates to a position
 * relative to the triangle ABC (or to mPoints). GetPixelFr2 and GetPixelFr3 then read the colour
 * there. After any point changes, PreparePoints must run again, because it caches mPoints and the
 * three feet that GetPixelFr3 uses. The static helpers keep no state and can be called on their
 * own.
 */
package nl.velrero.poincare;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;

import javafx.geometry.Point2D;
import javafx.scene.image.Image;
import javafx.scene.image.PixelReader;
import javafx.scene.paint.Color;

public class TisUtil{
	 public static int IpolMode_linear  = 0;
	 public static int IpolMode_nearest = 1;

	 /**
	  * Static, so changing the mode affects every instance at once; any value other than
	  * IpolMode_nearest selects bilinear sampling.
	  */
	 public static int IpolMode = IpolMode_linear; 
	 
	private String mInputName = "D:\\TIS\\PHOTO\\HYPER\\standbeelden4.png";
	
	private Image     mInputImage = null;
	private int       mImageWidth   = 0;
	private int       mImageHeight  = 0;
	
	private PixelReader   mPixelReader;


 	// default 1279x720  T1 -> colourful
 	private Point PointA = new Point(601, 20);    // T1
 	private Point PointB = new Point( 40,780);
 	private Point PointC = new Point(1160,780);
 	/**
 	 * PointD stays null unless the constructor or UsePoints sets it; mPoints[3] then holds null.
 	 */
 	private Point PointD,PointE;
 	private Point[]	mPoints;
 	
 	/**
 	 * FootA is A projected onto line BC, FootB is B onto CA, FootC is C onto AB; set only by
 	 * PreparePoints.
 	 */
 	private Point FootA, FootB, FootC;// = foot() over edges to centre
    
	/**
	 * Multiplying a channel in [0,1] by 255.99 and flooring gives 0..255 with 1.0 mapping to 255
	 * (floor 255.99), whereas 256 would push 1.0 to an out-of-range 256.
	 */
	public static final double COLOR_SCALE = 255.99;
	private static final double GEO_EPS = 1e-8;

  
    /**
     * Each assignment block replaces the previous one, so only the last value of each point
     * reaches PreparePoints: A(180,320), B(1052,320), C(1052,1252), D(180,1252).
     */
    public TisUtil(){
    	// default 1279x720  T1 -> colourful
    	PointA = new Point(600, 84);    // T1
	    PointB = new Point(140,715);
	    PointC = new Point(1060,715);

    	// T2 -> soft but 3 colours
    	PointA = new Point(600, 84);
	    PointB = new Point(100,765);
	    PointC = new Point(1100,765);
    	
    	PointA = new Point(178,45);  // U Hawaii
	    PointB = new Point(123,145);
	    PointC = new Point(233,145);
    	
    	PointA = new Point(263,339);  // T250
    	PointB = new Point(268,636);
    	PointC = new Point(480,612);
    	
    	PointA = new Point(287,375);  // T250 x2
    	PointB = new Point(229,626);
    	PointC = new Point(464,603);

    	// test T: 4018 x 3624
    	
    	PointA = new Point(3057,1507);  // T
    	PointB = new Point(2964,2705);
    	PointC = new Point(3795,2602);
    	
    	PointA = new Point(3140,1460);  // T  for Z ?
    	PointB = new Point(2847,2794);
    	PointC = new Point(3795,2602);
    	
    	PointA = new Point(3347,2829);  // T
    	PointB = new Point(2489,1733);
    	PointC = new Point(4265,1733);

    	// a
    	PointA = new Point(4050,2021); 
    	PointB = new Point(3617,1799);
    	PointC = new Point(3707,2314);

    	// a zoom x 2
    	PointA = new Point(4028,2069); 
    	PointB = new Point(3260,2107);
    	PointC = new Point(3555,2399);

    	// q
    	PointA = new Point(2975,1651); 
    	PointB = new Point(2270,2969);
    	PointC = new Point(3663,2969);
    	
    	// e zoom x2
    	PointA = new Point(2980,1611); 
    	PointB = new Point(2423,2700);
    	PointC = new Point(3507,2700);

    	// e zoom x2: only use left part
    	PointA = new Point(2980,1611); 
    	PointB = new Point(2423,2700);
    	PointC = new Point(2980,2700);

    	// q zoom x2: only use left part
    	PointA = new Point(2975,1651); 
    	PointB = new Point(2270,2969);
    	PointC = new Point(2975,2969);

    	PointA = new Point(1142,1840);  // T  for general T
    	PointB = new Point(3756,3678);
    	PointC = new Point(3966,1845);

    	PointA = new Point(2507,1834);  // 3 in T
    	PointB = new Point(3766,3502);
    	PointC = new Point(3966,1845);

    	// 4 in T 
    	PointA = new Point(2507,1834);
    	PointB = new Point(2566,3290);
    	PointC = new Point(3766,3502);
    	PointD = new Point(3966,1845);

    	
    	// Rome1800x2160
    	PointA = new Point(1486,266);
    	PointB = new Point(3358,594);
    	PointC = new Point(2698,3258);
    	PointD = new Point(974,2846);

    	
    	// 2403x2407
    	PointB = new Point(2850, 877);
    	PointC = new Point(3942, 877);
    	PointD = new Point(3942,2850);
    	
    	PointA = new Point(2350,2700); // Temple
    	PointB = new Point(880, 400);
    	PointC = new Point(1670,390);
    	PointD = new Point(1750,1111);
    	
    	PointA = new Point(930, 1180); // 001
    	PointB = new Point(376,  466);
    	PointC = new Point(1527, 395);
    	PointD = new Point(1693,1145);
    	
     	
    	PointA = new Point(571, 1363);  // Libr_1615_1439.png
    	
    	
    	PointA = new Point(559, 180);  // TArena_1535_1571.png
    	PointB = new Point(1643, 745);
    	PointC = new Point(817,1679);

    	PointA = new Point(1861, 889);  // Rome
    	PointB = new Point(3470, 350);
    	PointC = new Point(3001,1950);

    	PointA = new Point(2780, 1570);  // Rome
    	PointB = new Point(3150, 1500);
    	PointC = new Point(3250,2117);
    	PointD = new Point(2963,2107);

    	PointA = new Point(2770, 1465);  // Rome
    	PointB = new Point(3600, 1975);
    	PointC = new Point(3133,2828);
    	PointD = new Point(2338,2285);

    	PointA = new Point(1970, 1980);  // Rome
    	PointB = new Point(2155, 1881);
    	PointC = new Point(2246,2252);
    	
    	// LibraryISA_1942_1867.jpg
    	PointA = new Point(512, 823);
    	PointB = new Point(709, 862);
    	PointC = new Point(699,1188);
    	PointD = new Point(472,1215);
    	
    	PointA = new Point(320, 430);
    	PointB = new Point(1097, 430);
    	PointC = new Point(1097,1132);
    	PointD = new Point(320,1132);
    	
    	PointA = new Point(180, 320);
    	PointB = new Point(1052, 320);
    	PointC = new Point(1052,1252);
    	PointD = new Point(180,1252);
    	
    	PreparePoints();
    }
    
    /**
     * Must run after every change to PointA..PointD, since GetPixelFr3 and the index-based
     * GetPixelFraction read the cached array and feet rather than the points themselves.
     */
    private void PreparePoints(){
	 	mPoints = new Point[4];
	 	mPoints[0] = PointA;
	 	mPoints[1] = PointB;
	   	mPoints[2] = PointC;
	   	mPoints[3] = PointD;
      
	   	FootA = foot(PointA, PointB, PointC);
    	FootB = foot(PointB, PointC, PointA);
    	FootC = foot(PointC, PointA, PointB);
    }


    /**
     * Returns null when the file cannot be opened; on any other IOException it returns whatever
     * mInputImage held by then, which may be the newly created image.
     */
    public Image LoadImage(){
    	try(FileInputStream in = new FileInputStream(mInputName)){
			mInputImage = new Image(in);
			UseImage(mInputImage);
		}
		catch (FileNotFoundException e){
			e.printStackTrace();
			return null;
		}
		catch (IOException e){
			e.printStackTrace();
		}
    	return mInputImage;
	}
    
   /**
    * Must precede every GetPixel call; the width and height are only recorded and printed, and no
    * later bounds check uses them.
    */
   public void UseImage(Image image){
	   mInputImage   = image;
	   mImageWidth   = (int)mInputImage.getWidth();
	   mImageHeight  = (int)mInputImage.getHeight();
	   System.out.println(String.format("w: %d  h: %d", mImageWidth, mImageHeight));

	   mPixelReader = mInputImage.getPixelReader();
   }
    
   /**
    * The parameter shadows the mPoints field. It needs at least three entries. A fourth entry
    * replaces PointD, and otherwise the previous PointD is kept.
    */
   public void UsePoints(Vector<Point2D> mPoints){
	     Point2D p = mPoints.get(0);
	     PointA = new Point(p.getX(), p.getY());
	     p = mPoints.get(1);
	     PointB = new Point(p.getX(), p.getY());
	     p = mPoints.get(2);
	     PointC = new Point(p.getX(), p.getY());
	     if (mPoints.size() > 3){
	     	p = mPoints.get(3);
	    	PointD = new Point(p.getX(), p.getY());
	     }
	     PreparePoints();
   }

   /**
    * The copy shares this image but gets A and C exchanged. Because only three points are passed,
    * its PointD is the constructor default, not this instance's PointD.
    */
   public TisUtil GetSwapped(){
    	TisUtil tu = new TisUtil();
    	tu.UseImage(mInputImage);
	    Vector<Point2D> points = new Vector<>();
	    //A->C, B->B, C->A
	    points.add(new Point2D(PointC.x, PointC.y));
	    points.add(new Point2D(PointB.x, PointB.y));
	    points.add(new Point2D(PointA.x, PointA.y));
	    tu.UsePoints(points);
	    return tu;
    	}

 // try to get the color from the image
    public int GetPixel(int x, int y){
    	int c = 0; // argb
    	try{
    		c = mPixelReader.getArgb(x, y);
    	}
    	catch (IndexOutOfBoundsException e){
			e.printStackTrace();
		}
    	return c;
    }
   
    public int    GetPixel(double x, double y){
    	int c = 0; // argb
    	// Nearest mode rounds to the closest pixel and has no catch, so an out-of-range index
    	// propagates to the caller.
    	if (IpolMode==IpolMode_nearest){
    		Color cnn = mPixelReader.getColor((int)Math.round(x), (int)Math.round(y));
    		int r = (int)Math.floor(cnn.getRed()*COLOR_SCALE);
    		int g = (int)Math.floor(cnn.getGreen()*COLOR_SCALE);
    		int b = (int)Math.floor(cnn.getBlue()*COLOR_SCALE);
    		// Alpha is forced to fully opaque; the source alpha is not carried over.
    		c = 0xFF000000 + (r<<16) + (g<<8) + b;
    		return c;
    	}
    	// bilinear interpolation between the four surrounding pixels
    	int x1 = (int)Math.floor(x);
    	// For x = 10.25: x1 = 10, frx2 = 0.25 and frx1 = 0.75, so column 10 gets three quarters of
    	// the weight and column 11 one quarter.
    	double frx2 = x-x1;
    	double frx1 = 1-frx2;
    	int y1 = (int)Math.floor(y);
    	double fry2 = y-y1;
    	double fry1 = 1-fry2;
    	
    	try{
    		 Color c11 = mPixelReader.getColor( x1,   y1);
    		 Color c12 = mPixelReader.getColor( x1,   y1+1);
    		 // Each column is blended vertically first (r1 from column x1, r2 from column x1+1);
    		 // the horizontal blend of those two follows.
    		 double r1 = fry1*c11.getRed()   + fry2*c12.getRed();
    		 double g1 = fry1*c11.getGreen() + fry2*c12.getGreen();
    		 double b1 = fry1*c11.getBlue()  + fry2*c12.getBlue();
    		 Color c21 = mPixelReader.getColor( x1+1, y1);
    		 Color c22 = mPixelReader.getColor( x1+1, y1+1);
    		 double r2 = fry1*c21.getRed()   + fry2*c22.getRed();
    		 double g2 = fry1*c21.getGreen() + fry2*c22.getGreen();
    		 double b2 = fry1*c21.getBlue()  + fry2*c22.getBlue();
    		 
    		 int r = (int)Math.floor((frx1*r1 + frx2*r2)*COLOR_SCALE);
    		 int g = (int)Math.floor((frx1*g1 + frx2*g2)*COLOR_SCALE);
    		 int b = (int)Math.floor((frx1*b1 + frx2*b2)*COLOR_SCALE);
    		 c = 0xFF000000+ (r<<16) + (g<<8) + b;
    	}
    	catch (IndexOutOfBoundsException e){
			e.printStackTrace();
			c = 0x00000000;
		}

    	return c;
    }
    
    public int GetPixelFr2(double frx, double fry){
    	// use points AB for left, AC for right
    	double sx = PointB.x + frx*(PointC.x-PointB.x);
    	double sy = PointB.y;
	    // fry moves from the base point toward A: fry = 0 stays on the base, fry = 1 lands on A,
	    // and 0.5 gives the midpoint.
	    double x  = sx + fry*(PointA.x-sx);
	    double y  = sy + fry*(PointA.y-sy);

	    return GetPixel((int)Math.round(x), (int)Math.round(y));
    }
    
 public int GetPixelFr3(double fra, double frb, double frc){
	 	// use weighted = proj_distance + parallel
	    Point pa = foot_distance(PointA, FootA, fra);
	    Point pb = foot_distance(PointB, FootB, frb);
	    Point pc = foot_distance(PointC, FootC, frc);
	    
	    // pab is where the line through pa parallel to BC meets the line through pb parallel to
	    // CA; the other two pairs follow the same rotation.
	    Point pab = intersect_along(pa, PointB, PointC, pb, PointC, PointA);
	    Point pbc = intersect_along(pb, PointC, PointA, pc, PointA, PointB);
	    Point pca = intersect_along(pc, PointA, PointB, pa, PointB, PointC);
	    
	    // When the three fractions are consistent, the three intersections coincide. Otherwise
	    // their centroid is used as a compromise.
	    Point np = new Point((pab.x + pbc.x + pca.x)/3, (pab.y + pbc.y + pca.y)/3);
	    
	    return GetPixel((int)Math.round(np.x), (int)Math.round(np.y));
    }
    
    /**
     * Type 1 picks a point at fr1 along BC and then moves from A toward it by fr2. For example,
     * fr1 = 0.5 and fr2 = 1 gives the midpoint of BC, and fr2 = 0 gives A. Any type other than 1
     * to 3 returns null.
     */
    public Point GetPixelFraction(int type, double fr1, double fr2){ 
    Point Z = null;
    switch(type){
      case 1 :  // along BC, A
        Z = point_fraction(PointB, PointC, fr1);
        Z = point_fraction(PointA, Z, fr2);
        break;

      case 2 :  // along CA, B
        Z = point_fraction(PointC, PointA, fr1);
        Z = point_fraction(PointB, Z, fr2);
        break;

      case 3 :  // along AB, C
        Z = point_fraction(PointA, PointB, fr1);
        Z = point_fraction(PointC, Z, fr2);
        break;

      default  :
        break;
    	}
    	return Z;
	}
    
    // point indices are 1-based
    public Point GetPixelFraction(int typeTop, int typeA, int typeB, double fr1, double fr2){ 
	    Point Z = null;
	    // Index 4 selects PointD, which must be set, and indices outside 1..4 throw
	    // ArrayIndexOutOfBoundsException.
	    Z = point_fraction(mPoints[typeA-1], mPoints[typeB-1], fr1);
	    Z = point_fraction(mPoints[typeTop-1], Z, fr2);
	    return Z;
	}


	/**
	 * Fraction 0 gives P and 1 gives Q; values outside [0,1] extrapolate along the line.
	 */
	public static Point point_fraction(Point P, Point Q, double fraction){
		double dx = Q.x - P.x;
		double dy = Q.y - P.y;
		return new Point(P.x + fraction*dx, P.y + fraction*dy);
	}

    
 public static Point foot(Point Q, Point P1, Point P2){
	    // projection of Q onto line P1P2
	    double dx = P2.x - P1.x;
	    double dy = P2.y - P1.y;
	    // la is the parameter of the projection along P1P2, the dot product divided by the squared
	    // length; P1 equal to P2 makes the result NaN.
	    double la = (Q.x - P1.x)*dx + (Q.y - P1.y)*dy;
	    la /= (dx*dx + dy*dy);
	    
	    return new Point(P1.x + la*dx, P1.y + la*dy);
    }

public static Point intersect_along(Point Af, Point Ab, Point Ac, Point Bf, Point Bc, Point Ba){
	    // intersect line AfAb and BfBc by points along Ac->Ab and Ba->Bc
	    double bcx = Ab.x - Ac.x;
	    double bcy = Ab.y - Ac.y;
	    
	    double dx = Bc.x - Ba.x;
	    double dy = Bc.y - Ba.y;
		    
	    double f1 = (Bf.x - Af.x)*dy - (Bf.y - Af.y)*dx;
	    double f2 = bcx*dy - bcy*dx;
	    double la = f1/f2;

	    return new Point(Af.x + la*bcx, Af.y + la*bcy);
	}
    


 /**
  * Fraction 0 returns F, 1 returns Q.
  */
 public static Point foot_distance(Point Q, Point F, double fraction){// distance from F towards Q
	    return new Point(F.x + fraction*(Q.x - F.x), F.y + fraction*(Q.y - F.y));
    }

/**
 * Absolute gap between Q and the circle outline, zero on the circle, positive both inside and
 * outside.
 */
public static double distance2circle(Point C, double r, Point Q){
	    double dx = Q.x - C.x;
	    double dy = Q.y - C.y;
	    double d  = Math.sqrt(dx*dx + dy*dy) - r;
	    
	    d = Math.abs(d);
	    return d;
	}

  /**
   * The cross product is not divided by the length of P1P2, so the value is the perpendicular
   * distance multiplied by that length.
   */
  public static double distance2line(Point P1, Point P2, Point Q){
	    double dx = P2.x - P1.x;
		double dy = P2.y - P1.y;
	    double d  = (Q.x - P1.x)*dy - (Q.y - P1.y)*dx;
	    
	    d = Math.abs(d);
	    return d;
	}

  /**
   * Returns null for parallel lines. la is the parameter along AB and is not limited to [0,1], so
   * the intersection may lie beyond the segment.
   */
  public static Point intersect_line_line(Point A, Point B, Point P, Point Q){
	    
        double bax = B.x - A.x;
        double bay = B.y - A.y;
        double qpx = Q.x - P.x;
        double qpy = Q.y - P.y;
        double pax = P.x - A.x;
        double pay = P.y - A.y;
        
	    double f1 = pax*qpy - pay*qpx;
	    double f2 = bax*qpy - bay*qpx;
	    if (f2 == 0.)
	    	return null;
	    double la = f1/f2;
	    return new Point(A.x + la*bax, A.y + la*bay);
	}

  public static Point[] intersect_line_circle(Point A, Point B, Point C, double r){
	    Point[] ps;
	    // line param la (0,1 in between): D = A+la*(B-A) = A + la*bma
	    // circle: |D-C|^2 = r^2 -> (D-C).(D-C)=r^2 -> D.D - D.C - C.D + C.C = r^2
	    // -> a la^2 + b la + c = 0: a = bma.bma, b = 2bma.(A-C), c = (A-C).(A-C)-r^2
		// |a=fa, |b=2fb, |c=fc
        double bax = B.x - A.x;
        double bay = B.y - A.y;
        double acx = A.x - C.x;
        double acy = A.y - C.y;
        
	    double fa = bax*bax + bay*bay;
	    if (fa == 0.)
	    	return null;
	   
	    double fb = acx*bax + acy*bay;
	    double fc = acx*acx + acy*acy - r*r;
	    
	    // fb is half the usual b coefficient, so fb² - fa·fc is a quarter of the discriminant. For
	    // example, with A(-2,0), B(2,0), C(0,0) and r = 1: fa = 16, fb = -8, fc = 3 and fq = 16.
	    // The roots are la1 = 0.75 and la2 = 0.25, giving x = 1 and x = -1.
	    double fq = fb*fb - fa*fc;
	    if (fq < 0.)
	    	return null;

	    fq = Math.sqrt(fq);

	    double la1 = (-fb+fq)/fa;
	    double la2 = (-fb-fq)/fa;
	    
	    // ps[0] uses the larger parameter la1, and ps[1] the smaller. A tangent line yields two
	    // equal points.
	    ps = new Point[2];
	    ps[0] = new Point (A.x + la1*bax, A.y + la1*bay);
	    ps[1] = new Point (A.x + la2*bax, A.y + la2*bay);
	    return ps;
	}


public static Point[] intersect_circle_circle(Point M, double R, Point C, double r){
	    Point[] ps;
	    // subtracting both circle equations gives a line; intersect it with circle M
		double A = M.x - C.x;
		double B = M.y - C.y;
	    double R2 = R*R;
	    // Subtracting the circle equations gives 2A·x + 2B·y = -D, the line through both
	    // intersections.
	    double D = (R2-r*r-(A*(M.x+C.x)+B*(M.y+C.y)));
	    double x1,x2,y1,y2;
	    // The code divides by whichever of A or B is larger in magnitude, to keep Alpha bounded.
	    // In this branch x = -Alpha·y - hda is substituted into circle M, giving a quadratic in y
	    // with half b coefficient fb.
	    if (Math.abs(A) > Math.abs(B)){
	    	double Alpha = B/A;
	    	double hda = D/(2*A);
	    	double Beta  = M.x+hda;
	    	double fa = Alpha*Alpha+1;
	    	double fb = Alpha*Beta-M.y;
	    	double fc = Beta*Beta + M.y*M.y - R2;
	    	double fq = fb*fb - fa*fc;
	    	if (fq < 0.)
	    		return null;

	 	    fq = Math.sqrt(fq);
	 	    y1 = (-fb+fq)/fa;
	 	    y2 = (-fb-fq)/fa;
	 	    x1 = -y1*Alpha - hda;
	 	    x2 = -y2*Alpha - hda;
	    	}
	     else{
	    	double Alpha = A/B;
	    	double hdb = D/(2*B);
	    	double Beta  = M.y+hdb;
	    	double fa = Alpha*Alpha+1;
	    	double fb = Alpha*Beta-M.x;
	    	double fc = Beta*Beta + M.x*M.x - R2;
	    	double fq = fb*fb - fa*fc;
	    	if (fq < 0.)
	    		return null;

	 	    fq = Math.sqrt(fq);
	 	    x1 = (-fb+fq)/fa;
	 	    x2 = (-fb-fq)/fa;
	 	    y1 = -x1*Alpha - hdb;
	 	    y2 = -x2*Alpha - hdb;
	    }
	    
	    ps = new Point[2];
	    ps[0] = new Point (x1, y1);
	    ps[1] = new Point (x2, y2);
	    return ps;
	}

/**
 * Hyperbolic law of cosines for angles; it returns the side opposite angleA, with arccosh written
 * as log(x + sqrt(x² - 1)).
 */
public static double hyperbolic_distance(double angleA, double angleB, double angleC){
	/* cosh(a) = (cos (A) + cos (B) cos (C)) / (sin (B) sin (C))*/
	double cosh_a = (Math.cos(angleA) + Math.cos(angleB)*Math.cos(angleC)) / (Math.sin(angleB)*Math.sin(angleC));
	return Math.log(cosh_a + Math.sqrt(cosh_a*cosh_a - 1));
}

/**
 * Maps a hyperbolic distance from the unit-disk centre to a Euclidean radius. For example, 0 gives
 * 0, and large distances approach 1.
 */
public static double    h2e_distance(double h_dist){
	return Math.tanh(h_dist/2);
}

/**
 * Inverse of h2e_distance (2·artanh); the input must lie strictly between -1 and 1.
 */
public static double    e2h_distance(double e_dist){
	return Math.log((1+e_dist)/(1-e_dist));
}

public static Point compute_geodesic(Point A, Point B){
	// centre of the geodesic circle through A and B
    double bax = B.x - A.x;
	double bay = B.y - A.y;
	// normal (perp) on AB
	double nx = bay;
	double ny = -bax;
	// The centre G = midpoint + alpha·n lies on the bisector of AB. Requiring 2G·A = 1 + |A|²
	// makes the circle orthogonal to the unit circle, and solving that gives alpha = 0.5·fa/fb.
	double fa = 1 - A.x*B.x - A.y*B.y;
	double fb = A.x*nx + A.y*ny;
	// When A, B and the origin are nearly collinear, fb is close to zero and the geodesic is
	// nearly a diameter. The fixed alpha then puts the centre far away, so the arc approximates a
	// straight line.
	double alpha = 1000.;
	if (Math.abs(fb) > GEO_EPS)
		alpha = 0.5*fa/fb;
	
	double gx = (A.x+B.x)/2;
	double gy = (A.y+B.y)/2;
	return new Point(gx+alpha*nx, gy+alpha*ny);
    }

/**
 * The radius comes from B only, so A is taken to lie on the same circle about M. The points at
 * fraction and at 1 - fraction are placed symmetrically along the arc.
 */
public static Point[] interpolate_truncates(Point A, Point B, Point M, double fraction){
	double bmx = B.x - M.x;
	double bmy = B.y - M.y;
	double bangle = Math.atan2(bmy, bmx);
	double amx = A.x - M.x;
	double amy = A.y - M.y;
	double aangle = Math.atan2(amy, amx);
	
	double r  = Math.sqrt(bmx*bmx + bmy*bmy);
	double dangle = bangle - aangle;
	// Wraps the angle difference into [-π, π] so that the shorter arc between A and B is used. For
	// example, an angle of 350° from A to B becomes -10°.
	if (dangle > Math.PI) dangle -= 2*Math.PI;
	if (dangle < -Math.PI) dangle += 2*Math.PI;
	double angle1 = aangle+dangle*fraction;
	double angle2 = aangle+dangle*(1-fraction);
	
	double p1mx = M.x + r*Math.cos(angle1);
	double p1my = M.y + r*Math.sin(angle1);
	double p2mx = M.x + r*Math.cos(angle2);
	double p2my = M.y + r*Math.sin(angle2);
	Point[] ps = new Point[2];
	   ps[0] = new Point(p1mx, p1my);
	   ps[1] = new Point(p2mx, p2my);
	return ps;
	}
}
