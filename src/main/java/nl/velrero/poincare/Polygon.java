/*
 * Holds an n-vertex polygon in the Poincaré unit disk whose vertices each carry a type from 1 to
 * n, and both builds hyperbolic tilings from such polygons and paints them with a texture. Static
 * builders make a starting polygon or triangle, and then grow a shared array PP by mirroring and
 * turning triangles across their edges; each step tracks sector numbers, duplicate centers and the
 * minimum and maximum squared vertex radii. For painting, Prepare builds Corner and Edge helpers
 * and checks the vertex types; fill_image_g then scans a pixel box, maps each pixel into the disk,
 * blends texture coordinates from every corner and sends the colour to a TisWriter, AWT Graphics
 * or a JavaFX GraphicsContext. Image selection, translation, band mode, turn points and radius
 * bounds are static and shared by every polygon. Prepare must run before the bounding-box, skew
 * and pixel methods, constructCenterTriangles must run before constructNextTriangles, and
 * RadiiInit must run before RadiiAdd.
 */
package nl.velrero.poincare;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import javafx.scene.canvas.GraphicsContext;

import nl.velrero.gen.Complex;

public class Polygon {
    //static
    public static boolean mAutoLayers  = false;
    
    public static boolean mbMirror  = true;
    /**
     * When true, each constructed centre polygon is moved by Möbius addition with PtTranslate, and
     * constructBorderCenterPolygon takes its angle and spread from PtTranslate; PtTranslate must
     * then be non-null.
     */
    public static boolean mbTranslate  = false;
    public static Point PtTranslate;

    /**
     * Only 6 and 8 have sector tables; for any other value, sector_next_B, sector_next_C and every
     * sector_opposite variant return 0, which turns off per-sector image choice.
     */
    public static int mNofSectors  = 8;
    public static int mSectorOk2  = 0;
    /**
     * When set, Prepare recomputes the orientation and fill_image_g paints polygons whose
     * clockwise flag is false with mTisUtil2 instead of the image it was given.
     */
    public static boolean mb2Images = false;
    public static TisUtil mTisUtil2 = null;
    /**
     * SetInitImage sizes maTisUtils to six slots per unit of this count; Clear2Images sets it back
     * to 0 but leaves the array in place.
     */
    public static int mNofTisUtils = 0;
    /**
     * Upper bound for the random index in GetMoreImageUtil. It must be at least 1 and no more than
     * the length of maTisUtils, because Random.nextInt throws for a bound of zero or less.
     */
    public static int mNofTisUtilsRandom = 0;
    /**
     * Indexed either by a random draw or by mSector-1, so sector numbers 1..k need slots 0..k-1
     * filled.
     */
    public static TisUtil[] maTisUtils = null;
    public static boolean mbRandomImages = false;
    public static boolean mbMulticImages = false;
    public static boolean mbTruncate = false;

    public static int mBandValue = 0;
    public static boolean mbBand = false;


    public static long mRandomSeed = 1;

    /**
     * Null until SetMoreImages or SetRandomSeed runs; GetMoreImageUtil depends on it.
     */
    public static Random mRandomGenerator;

    public static void Clear2Images(){
        mb2Images = false;
        mTisUtil2 = null;
        mNofTisUtils = 0;
    }

    public static void Set2Images(){
        mb2Images = true;
    }

    /**
     * Only the second image is stored, because the first one is passed into fill_image by the
     * caller. This method does not set mb2Images; Set2Images() does that.
     */
    public static void Set2Images(TisUtil tu1, TisUtil tu2){
        mTisUtil2 = tu2;
    }

    public static void ClearMoreImages(){
        mbRandomImages = false;
    }

    /**
     * Reseeding with mRandomSeed each time means every enable restarts the same sequence of image
     * picks.
     */
    public static void SetMoreImages(){
        mbRandomImages = true;
        mRandomGenerator = new Random(mRandomSeed);
    }

    public static void SetRandomSeed(long iSeed){
        mRandomSeed = iSeed;
        mRandomGenerator = new Random(mRandomSeed);
    }

    /**
     * Makes room for six images per count, and SetNextImage fills them by index.
     */
    public static void SetInitImage(int n){
        mNofTisUtils = n;
        maTisUtils = new TisUtil[mNofTisUtils*6];
    }
    
    public static void SetNextImage(int ix, TisUtil tu){
        maTisUtils[ix] = tu;
    }
    
    /**
     * Picks one of the first mNofTisUtilsRandom images and prints the chosen index on standard
     * output.
     */
    public static TisUtil GetMoreImageUtil(){
        int ri = mRandomGenerator.nextInt(mNofTisUtilsRandom);
        System.out.println(String.format("GetMoreImageUtil-rnd= %d", ri));
        return maTisUtils[ri];
    }
    
    Random randomGenerator = new Random();
    int randomInt = randomGenerator.nextInt(50)+1;

    
    public static void SetMulticImages(boolean bSet){ mbMulticImages = bSet; };

    public static void SetTruncate(boolean bSet){ mbTruncate = bSet; };

    /**
     * Band mode is on only for a positive value. Zero or a negative value turns it off, but the
     * value is still stored.
     */
    public static void SetBand(int value){ 
        mBandValue = value;
        mbBand = value > 0;
    };


    //end static

    private int n;
    /**
     * Vertices in disk coordinates; each Point's type field labels the vertex and is read by
     * Prepare, the reflections and the texture lookup.
     */
    private Point V[];
    /**
     * Set on a triangle produced by mirroring, so constructNextTriangles never uses it as a source
     * again.
     */
    private boolean mbDone = false;
    /**
     * Marks the last triangle of a turned fan; a later constructNextTriangles from it turns one
     * triangle fewer.
     */
    private boolean mbLast = false;
    private boolean mb90 = false;
    /**
     * Euclidean mean of the vertices, set by CreateCenter and compared with IsSame to detect
     * duplicate polygons.
     */
    private Point Center;
    public int mSector;

    /**
     * V stays null here, so no vertex method may be used on a polygon built this way.
     */
    public Polygon() {
        n = 0;
    }
    
    /**
     * Allocates the slots but leaves them null until setVertex fills them.
     */
    public Polygon(int n) {
        this.n = n;
        V = new Point[n];
    }

    public boolean mbPrint = false;

    public void debug_print(boolean b) {
        mbPrint = b;
    }

    public Point getVertex(int i) {
        return V[i];
    }

    public void setVertex(int i, Point P) {
        V[i] = P;
    }
    
    /**
     * Changes the existing Point in place, so its type and any other holder of that Point see the
     * new position, unlike setVertex, which replaces the object.
     */
    public void updateCoords(int i, Point P) {
        V[i].x = P.x;
        V[i].y = P.y;
    }
    
     public String toString0() {
        String S = "[";
        for(int i=0;i<n;i++) {
            S = S + V[i];
            if( i < (n-1) ) {
                S = S + ",";
            }
        }
        S = S+"]";
        return S;
    }
    @Override
    public String toString() {
        // Prints each vertex as a fixed-width pair with five decimals; toString0 above relies on
        // Point's own text instead.
        String S = "[";
        for(int i=0;i<n;i++) {
            S = S + String.format("(%8.5f,%8.5f)", V[i].x, V[i].y);
            if( i < (n-1) ) {
                S = S + ",";
            }
        }
        S = S+"]";
        return S;
    }
    
    
    //my_triangle, Vertices + Center
    public void CreateCenter() {
        // Plain coordinate average, not a hyperbolic centroid. With n = 0 this gives 0/0, so both
        // coordinates become NaN.
        double x = 0.;
        double y = 0.;
        for(int i=0;i<n;i++) {
            x += V[i].x; 
            y += V[i].y; 
        }
        Center = new Point( x/n, y/n );
    }
    
    public Point GetCenter() {
        return Center;
    }
    
    /**
     * Needs at least three vertices. The sign of the cross product of AB and BC sets clockwise,
     * and types are then handed out cyclically from 1+r mod n, going up when clockwise and down
     * otherwise. For example, with n=3 and r=1, clockwise gives types 2,3,1 and counterclockwise
     * gives 2,1,3, because floorMod(-1,3)=2. It also overwrites mA, mB and mC.
     */
    public void Rotate(int r) {
        mA = V[0]; 
        mB = V[1]; 
        mC = V[2]; 
        double uit = ((mB.x - mA.x)*(mC.y - mB.y) - (mB.y - mA.y)*(mC.x - mB.x));
        clockwise = uit > 0.;
        int dr = 1;
        if( !clockwise )
            dr = -1;
        for( int i = 0; i < n; i++ ) {
            V[i].type = 1 + Math.floorMod(r, n);
            r += dr;
        }
    }

    /**
     * Splits the polygon into n triangles fanning out from its mean center and writes them to Ps
     * starting at ix. Ps needs n free slots; the caller must advance its own index by the returned
     * n, because ix is local.
     */
    public int MakeNewTriangles0(Polygon Ps[], int ix) {
        final int nnp = 4;
        CreateCenter(); 
        for(int i=0;i<n;i++) {
            Polygon np = new Polygon(3);
            np.setVertex(0, new Point(Center));
            np.setVertex(1, new Point(V[i]));
            // Wraps with n, so the fan closes back to V[0].
            np.setVertex(2, new Point(V[(i+1)%n]));
            
            np.getVertex(0).type = 1;       //1
            np.getVertex(1).type = 2;       //2
            np.getVertex(2).type = 3;       //3

            np.CreateCenter();
            np.clockwise = false;
            Ps[ix++] = np;
        }
        return n;
    }
    
    /**
     * Uses only V[0..3], so it needs at least four vertices. Each of the four edges yields a
     * geodesic and two points cut at the given fraction. Eight triangles fan from the center
     * across the resulting octagon with sectors 1..8 and clockwise false, and four corner
     * triangles with clockwise true take sectors 1..4. Ps needs 12 free slots from ix.
     */
    public int MakeNewTriangles(Polygon Ps[], int ix, double fraction) {
        final int nnp = 8;
        final int nnq = 4;
        CreateCenter(); 
        
        Point m1 = TisUtil.compute_geodesic(V[0], V[1]); 
        Point[] ps1 = TisUtil.interpolate_truncates(V[0], V[1], m1, fraction); 
        Point m2 = TisUtil.compute_geodesic(V[1], V[2]); 
        Point[] ps2 = TisUtil.interpolate_truncates(V[1], V[2], m2, fraction); 
        Point m3 = TisUtil.compute_geodesic(V[2], V[3]); 
        Point[] ps3 = TisUtil.interpolate_truncates(V[2], V[3], m3, fraction); 
        Point m4 = TisUtil.compute_geodesic(V[3], V[0]); 
        Point[] ps4 = TisUtil.interpolate_truncates(V[3], V[0], m4, fraction); 
        
        //un-twist: starting at A, even are the truncating point and straight in-edge in clockwise
        Point[] aps = new Point[nnp+1];
        aps[0] = ps1[0]; aps[1] = ps1[1];
        aps[2] = ps2[0]; aps[3] = ps2[1];
        aps[4] = ps3[0]; aps[5] = ps3[1];
        aps[6] = ps4[0]; aps[7] = ps4[1];
        
        // Repeats the first cut point so that pair i, i+1 also closes the last octagon edge, from
        // aps[7] back to aps[0].
        aps[8] = ps1[0];    //end
        
        for(int i=0;i<nnp;i++) {
            Ps[ix++] = MakeNewTriangle( Center, aps[i], aps[i+1], false, i+1 );
        }
        //skewed
        Ps[ix++] = MakeNewTriangle( V[0], ps1[0], ps4[1], true, 1 );
        Ps[ix++] = MakeNewTriangle( V[1], ps2[0], ps1[1], true, 2 );
        Ps[ix++] = MakeNewTriangle( V[2], ps3[0], ps2[1], true, 3 );
        Ps[ix++] = MakeNewTriangle( V[3], ps4[0], ps3[1], true, 4 );

        return nnp+nnq;
    }
    
    /**
     * Copies the points so that later type changes or coordinate updates do not reach the source
     * polygon. The sector is left at 0, so fill_image_g never picks a per-sector image for these
     * triangles.
     */
    private Polygon MakeNewTriangle( Point C, Point A, Point B) {
        Polygon np = new Polygon(3);
        np.setVertex(0, new Point(C));
        np.setVertex(1, new Point(A));
        np.setVertex(2, new Point(B));
        
        np.getVertex(0).type = 1;       //1
        np.getVertex(1).type = 2;       //2
        np.getVertex(2).type = 3;       //3

        np.CreateCenter();
        np.clockwise = false;
        return np;
    }

    private Polygon MakeNewTriangle( Point C, Point A, Point B, boolean clockwise, int sector) {
        Polygon np = new Polygon(3);
        np.setVertex(0, new Point(C));
        np.setVertex(1, new Point(A));
        np.setVertex(2, new Point(B));
        
        np.getVertex(0).type = 1;       //1
        np.getVertex(1).type = 2;       //2
        np.getVertex(2).type = 3;       //3

        np.CreateCenter();
        np.clockwise = clockwise;
        np.mSector = sector;
        return np;
    }

    /**
     * Vertex counts around each of the three corners, filled by the triangular branch of
     * constructCenterPolygon. A string with more than three numbers overruns it.
     */
    public static int nof_angles[] = new int[3];
    
    // center polygon construction:
    public static Polygon constructCenterPolygon(int n, int k, int quasiregular, int offset, String triangles) {
        // Angles π/n and π/k with a right angle at C.
        double angleA = Math.PI/n;
        double angleB = Math.PI/k;
        double angleC = Math.PI*0.5;
        double sinA = Math.sin(angleA);
        double sinB = Math.sin(angleB);
        // Euclidean vertex radius used by the default branch. For n=4 and k=5: sin²A=0.5 and
        // sin²B≈0.3455, so the root is √0.1545≈0.393, and sin 9°≈0.156 gives s≈0.398. When
        // sin²A+sin²B reaches 1, as with n=k=4, the root is zero or negative and s becomes NaN.
        double s = Math.sin(angleC-angleB-angleA)/Math.sqrt(1.-sinB*sinB-sinA*sinA);
        System.out.println(String.format("d(A,B): %12.5f  p/n= %d  q/k= %d", s, n, k));
        // These hyperbolic distances and their Euclidean conversions are only printed here; the
        // triangular branch recomputes them from its own angles.
        double h_dist_b = TisUtil.hyperbolic_distance(angleB, angleA, angleC );
        double e_dist_b = TisUtil.h2e_distance(h_dist_b);
        double h_dist_b2 = TisUtil.e2h_distance(e_dist_b);
        System.out.println( String.format("h_dist_b: %12.5f  e_dist_b: %12.5f  h_dist_b2: %12.5f", h_dist_b, e_dist_b, h_dist_b2) );
        double h_dist_c = TisUtil.hyperbolic_distance(angleC, angleA, angleB );
        double e_dist_c = TisUtil.h2e_distance(h_dist_c);
        System.out.println( String.format("h_dist_c: %12.5f  e_dist_c: %12.5f", h_dist_c, e_dist_c) );

        // Quasiregular mode 2 puts V[0] at the origin and places the others at Euclidean distance
        // s on rays (offset+2i-2)·π/k, so consecutive vertices are 2π/k apart. For offset 0, V[1]
        // lies at angle 0 and V[2] at 2π/k.
        if( quasiregular == 2 ) {
            angleB = Math.PI*2./k;
            double qh_dist_b = TisUtil.hyperbolic_distance(angleB, angleB, angleB );
            s = TisUtil.h2e_distance(qh_dist_b);
            
            Polygon P = new Polygon(n);
            int type = 1;
            P.V[0] = new Point(0.,0.);
            P.V[0].type = type++;
            for(int i=1;i<n;i++) {
                double ab = (offset+2*i-2)*0.5*angleB;
                P.V[i] = new Point( s*Math.cos(ab), s*Math.sin(ab) );
                P.V[i].type = type++;
            }
            if( mbTranslate ) {
                ExecTranslate(P, n);
            }

            return P;
        } else if( quasiregular == 3 ) {
            //triangular
            String[] angles = triangles.split(" ");
            // Each entry is a corner angle in degrees, turned into a vertex count. For "60 45 45"
            // the counts become 6, 8 and 8.
            for(int j=0; j<angles.length; j++) {
                double angle = Double.parseDouble(angles[j]);
                nof_angles[j] = (int) Math.round(360./angle);
            }
            System.out.println(String.format("TRIANGLE nof_angles: %d  %d  %d", nof_angles[0], nof_angles[1], nof_angles[2]));
            // Turns the rounded counts back into radians, so a value like 50° becomes 360/7.2,
            // rounded to 7, which gives about 51.4°.
            angleA = Math.PI*2./nof_angles[0];   
            angleB = Math.PI*2./nof_angles[1];   
            angleC = Math.PI*2./nof_angles[2];
            double ca = 180./Math.PI;
            System.out.println(String.format("TRIANGLE angles: %8.3f  %8.3f  %8.3f", angleA*ca, angleB*ca, angleC*ca));
            h_dist_b = TisUtil.hyperbolic_distance(angleB, angleA, angleC );
            e_dist_b = TisUtil.h2e_distance(h_dist_b);
            h_dist_b2 = TisUtil.e2h_distance(e_dist_b);
            System.out.println( String.format("TRIANGLE h_dist_b: %12.5f  e_dist_b: %12.5f  h_dist_b2: %12.5f", h_dist_b, e_dist_b, h_dist_b2) );
            h_dist_c = TisUtil.hyperbolic_distance(angleC, angleA, angleB );
            e_dist_c = TisUtil.h2e_distance(h_dist_c);
            System.out.println( String.format("h_dist_c: %12.5f  e_dist_c: %12.5f", h_dist_c, e_dist_c) );

            // Only the first three slots are filled, so n must be at least 3 and any further slots
            // stay null. V[1] lies on the x-axis and V[2] on the ray at angleA.
            Polygon P = new Polygon(n);
            int type = 1;
            P.V[0] = new Point(0.,0.);
            P.V[0].type = type++;
            P.V[1] = new Point(e_dist_b, 0.);
            P.V[1].type = type++;
            P.V[2] = new Point( e_dist_c*Math.cos(angleA), e_dist_c*Math.sin(angleA) );
            P.V[2].type = type++;
            if( mbTranslate ) {
                ExecTranslate( P, 3 );
            }
            return P;
        } else {
            // Places the vertices at radius s on rays (offset+2i)·π/n, which are 2π/n apart. In
            // mode 1 each vertex is Möbius-added to pv0, the negated V[0], so V[0] itself lands on
            // the origin: with v=-V[0] the numerator (1-|V|²)(-V)+(1-|V|²)V cancels to zero.
            Polygon P = new Polygon(n);
            int type = 1;
            double ab0 = (offset+0)*angleA;
            Point pv0 = new Point( -s*Math.cos(ab0), -s*Math.sin(ab0) );
            for(int i=0;i<n;i++) {
                double ab = (offset+(2*i))*angleA;
                P.V[i] = new Point( s*Math.cos(ab), s*Math.sin(ab) );
                
                if( quasiregular == 1 ) {
                    P.V[i] = translate_o_to_v( pv0, P.V[i] );
                }
                P.V[i].type = type++;
            }
            if( mbTranslate ) {
                ExecTranslate(P, n);
            }

            return P;
        }
    }
    
    /**
     * Copies each vertex before moving it and writes back through updateCoords, so the vertex
     * types survive. Each move is printed.
     */
    private static void ExecTranslate(Polygon P, int NofVertices) {
        for(int i = 0; i < NofVertices; i++) {
            Point op = new Point(P.V[i]);
            Point np = translate_o_to_v( PtTranslate, op );
            System.out.println(String.format("Translate (%8.5f,%8.5f) -> (%8.5f,%8.5f)", op.x, op.y, np.x, np.y));
            P.updateCoords(i, np);
        }
    }

    /**
     * Möbius addition v ⊕ p in the unit disk. It sends the origin to v: with p=(0,0), t1=t2=t4=1
     * and t3=1-|v|², so the result is v.
     */
    private static Point translate_o_to_v(Point v, Point p) {
        double t1 = (1. + 2.*(v.x*p.x + v.y*p.y));
        double nv = v.normSquared();
        double np = p.normSquared();
        double t2 = t1 + np;
        double t3 = 1. - nv;
        double t4 = t1 + nv*np;

        return new Point( (t2*v.x + t3*p.x)/t4, (t2*v.y + t3*p.y)/t4 );
    }
    // not using constructCenterPolygon for 3 triangles (possible at most)
    public static Polygon constructBorderCenterPolygon() {
        Polygon P = new Polygon(3);
        int type = 1;
        //refactor baseline parameters
        double theta = 20.*Math.PI/180.0;  //alpha
        double dtheta = 120.*Math.PI/180.0;  //b/2
        double radius = 1.;

        // With translation, theta follows PtTranslate's direction. The norm is clamped to 1, and
        // above 0.5 the spread falls linearly from 120° to 90°; at norm 0.75 it is 105°.
        if ( mbTranslate ) {
            theta = Math.atan2( PtTranslate.y, PtTranslate.x );
            // The swapped components do not change the norm, and only the norm is used.
            Complex tc = new Complex( PtTranslate.y, PtTranslate.x );
            double dsize = tc.norm();
            if( dsize > 1. ) {
                dsize = 1.;
            }
            if( dsize > 0.5 ) {
                //start at 120°
                dtheta = (120. - 60.*(dsize-0.5))*Math.PI/180.0;
            }
        }
        System.out.println(String.format("theta %8.3f  dtheta %8.3f", theta*180./Math.PI, dtheta*180./Math.PI));

        P.V[0] = new Point( radius*Math.cos(theta), radius*Math.sin(theta) );
        P.V[0].type = type++;
        double th = theta+dtheta;
        P.V[1] = new Point( radius*Math.cos(th), radius*Math.sin(th) );
        P.V[1].type = type++;
        th = theta-dtheta;
        P.V[2] = new Point( radius*Math.cos(th), radius*Math.sin(th) );
        P.V[2].type = type++;
        return P;
    }

    /**
     * Screen outline rebuilt from scratch by every fill and draw call.
     */
    private int in;
    private int[] ix;
    private int[] iy;
    
    /**
     * Each edge Line appends its screen points to a linked SCL list; the list is counted and then
     * copied into parallel arrays. An empty list leaves in at 0.
     */
    private void setScreenCoordinateArrays(Dimension d) {
        SCL pointList = null;
        for(int i=0;i<n;i++) {
            pointList = (new Line(V[i],V[(i+1)%n])).appendScreenCoordinates(pointList, d);
        }
        in = 0;
        for(SCL pl=pointList; pl!=null; pl=pl.link) {
            in++;
        }

        ix = new int[in];
        iy = new int[in];
        SCL pl = pointList;
        for(int i=0;i<in;i++) {
            ix[i] = pl.x;
            iy[i] = pl.y;
            pl = pl.link;
        }
    }

    public void fill(Graphics g, Dimension d) {
        setScreenCoordinateArrays(d);
        g.fillPolygon(ix, iy, in);
    }
    
    public void draw(Graphics g, Dimension d) {
        setScreenCoordinateArrays(d);
        g.drawPolygon(ix, iy, in);
    }
    
    public void fill(GraphicsContext gc, Dimension d) {
        setScreenCoordinateArrays(d);

        // JavaFX polygon calls take double coordinates, so the integer arrays are widened.
        double[] dx = (Arrays.stream(ix).asDoubleStream()).toArray();
        double[] dy = (Arrays.stream(iy).asDoubleStream()).toArray();

        gc.fillPolygon(dx, dy, in);
    }
    
    public void draw(GraphicsContext gc, Dimension d) {
        setScreenCoordinateArrays(d);

        double[] dx = (Arrays.stream(ix).asDoubleStream()).toArray();
        double[] dy = (Arrays.stream(iy).asDoubleStream()).toArray();
        
        gc.strokePolygon(dx, dy, in);
    }

    /**
     * Chooses where fill_image_g sends pixels. Each fill_image overload overwrites it and it
     * persists afterwards, so calling fill_image_g directly reuses whatever the last overload set.
     */
    private int fill_type = FILL_GFX;
    
    private static final int FILL_FILE = 1;
    private static final int FILL_GFX = 2;
    private static final int FILL_GC = 3;
    
    private Graphics myGraphics = null;
    private GraphicsContext myGraphicsContext = null;

    /**
     * Only the writer receives pixels; no graphics object is needed.
     */
    public void fill_image(TisUtil tu, TisWriter tw, double x_center, double y_center, double radius) {
        fill_type = FILL_FILE;
        fill_image_g(tu, tw, x_center, y_center, radius);
    }

    public void fill_image(Graphics g, TisUtil tu, TisWriter tw, double x_center, double y_center, double radius) {
        fill_type = FILL_GFX;
        myGraphics = g;
        fill_image_g(tu, tw, x_center, y_center, radius);
    }

    /**
     * This mode writes every pixel to the TisWriter as well, so tw must be non-null here too.
     */
    public void fill_image(GraphicsContext gc, TisUtil tu, TisWriter tw, double x_center, double y_center, double radius) {
        fill_type = FILL_GC;
        myGraphicsContext = gc;
        fill_image_g(tu, tw, x_center, y_center, radius);
    }

    /**
     * Prepare failing, for example through bad vertex types, leaves the polygon unpainted. The
     * image choice then runs in order, with each later rule overriding the earlier ones: the
     * second image for counterclockwise polygons, then a random image, then the image for the
     * sector.
     */
    public void fill_image_g(TisUtil tu, TisWriter tw, double x_center, double y_center, double radius) {
        boolean ul = Prepare(x_center, y_center, radius);
        if( !ul )
            return;

        if( mb2Images ) {
            if( !clockwise )
                tu = mTisUtil2;
        }
        if( mbRandomImages ) {
            tu = GetMoreImageUtil();
        }
        if( (mbMulticImages || mbTruncate) && mSector > 0 ) {
            tu = maTisUtils[mSector-1];
        }

        Point ptl, pbr;

        // Band mode takes its box from the corners' pt_h positions, disk mode from their pt_r
        // positions.
        if( mbBand ) {
            ptl = hyp_GetTopLeft();
            pbr = hyp_GetBottomRight();
        } else {
            ptl = GetTopLeft();
            pbr = GetBottomRight();
        }
        
        int x1 = (int) Math.floor(ptl.x);
        int x2 = (int) Math.ceil(pbr.x);
        int y1 = (int) Math.floor(ptl.y);
        int y2 = (int) Math.ceil(pbr.y);
        
        // Margin around the box so that curved edges bulging past the vertices are still scanned.
        // For radius 400 the base is max(25, 20)=25 and is capped at 30% of the box side: a
        // 100-pixel box allows 30, so 25 stays. A skew of 0.05 then raises it to 10+20=30.
        int xy_tra = (int) Math.max(25, radius/20.);

        
        int xy_fra = 30;      //like -(x2-x1)/5, -(y2-y1)/5,
        //keep skew within
        int dx_tra = Math.min( xy_tra, (x2-x1)*xy_fra/100 );   //max %
        int dy_tra = Math.min( xy_tra, (y2-y1)*xy_fra/100 );
        double dskew = GetSkew();
        int idskew = 10 + (int) (radius*dskew);
        dx_tra = Math.max(dx_tra, idskew);
        dy_tra = Math.max(dy_tra, idskew);
        
        x1 -= dx_tra;
        x2 += dx_tra;
        y1 -= dy_tra;
        y2 += dy_tra;
        
        // Band mode doubles the vertical margin and clamps the box to the output image. Disk mode
        // clamps it to the square that encloses the disk.
        if( mbBand ) {
            y1 -= dy_tra;
            y2 += dy_tra;
            x1 = Math.max(x1, 0);
            x2 = Math.min(x2, PoincareDiskFx.mImageSizeWidth-1);
            y1 = Math.max(y1, 0);
            y2 = Math.min(y2, PoincareDiskFx.mImageSizeHeight-1);
        } else {
            x1 = (int) Math.max(x1, x_center-radius);
            x2 = (int) Math.min(x2, x_center+radius-1);
            y1 = (int) Math.max(y1, y_center-radius);
            y2 = (int) Math.min(y2, y_center+radius-1);
        }
        
        int inside = 0;
        
        //getting triangle boundaries
        if( x2-x1 == 1 || y2-y1 == 1 ) {
            x1 = x2 + 1;
        }
        // Each pixel is mapped to disk coordinates, through coord2h in band mode or by scaling
        // about the center otherwise, and points outside the unit disk are skipped.
        for(int x=x1;x<=x2;x++) {
            for(int y=y1;y<=y2;y++) {
                Point p;
                if( mbBand ) {
                    Point ph = new Point(x, y);
                    p = ph.coord2h(radius, mBandValue);
                } else {
                    p = new Point( (x-x_center)/radius, (y-y_center)/radius );
                }
                if( p.normSquared() > 1. )
                    continue;
                int clr;
                if( mbBand ) {
                    //Bandwidth
                    clr = GetRelativeCoordsPixel2(p, tu);
                } else {
                    //Disc
                    clr = GetRelativeCoordsPixel2(p, tu);
                }

                // OUTSIDE means the point fell outside this polygon, so another polygon is left to
                // paint that pixel.
                if( clr != OUTSIDE ) {
                    inside++;
                    switch(fill_type) {
                        case FILL_FILE:
                            tw.PixelImage(x,y,clr);
                            break;
                        case FILL_GFX:
                            // java.awt.Color(int) uses only the low 24 RGB bits, so alpha is
                            // ignored.
                            Color awt_clr = new Color(clr);
                            myGraphics.setColor(awt_clr);
                            myGraphics.fillRect(x,y,1,1);
                            break;
                        case FILL_GC:
                            tw.PixelImage(x,y,clr);
                            gc_setFill(myGraphicsContext, clr);
                            myGraphicsContext.fillRect(x,y,1.,1.);
                            break;
                    }
                }
            }
        }
    }
    
    /**
     * Unpacks the low three bytes as blue, green and red; 0xff336699 becomes rgb(0x33,0x66,0x99),
     * fully opaque.
     */
    private void gc_setFill(GraphicsContext gc, int clr) {
        int b = clr & 0xff;
        clr >>= 8;
        int g = clr & 0xff;
        clr >>= 8;
        int r = clr & 0xff;

        javafx.scene.paint.Color fxc = javafx.scene.paint.Color.rgb(r,g,b);

        gc.setFill(fxc);
    }
    
    /**
     * Built by Prepare; GetTopLeft, the skew and the pixel lookup all need Prepare to have run
     * first.
     */
    private Corner[] mCorners = null; 
    private Edge[] mEdges = null; 

    /**
     * Edge i runs from V[i] to V[i+1 mod n]. Each type from 1 to 4 sets bit 1<<type, which must
     * equal (1<<(n+1))-2, meaning bits 1..n: 14 for a triangle and 30 for a quadrilateral. A
     * repeated or missing type leaves a gap and returns false before the corners are prepared.
     * Types above 4 are never recorded, so n≥5 always fails.
     */
    public boolean Prepare(double x_center, double y_center, double radius) {
        
        int typeBits;
        
        mCorners = new Corner[n]; 
        for(int i=0;i<n;i++) {
            mCorners[i] = new Corner(i, V[i]);
        }
        
        mEdges = new Edge[n]; 
        for(int i=0;i<n;i++) {
            mEdges[i] = new Edge(V[i],V[(i+1)%n]);
        }
        
        typeBits = 0;
        for(int i=0;i<n;i++) {
            switch( V[i].type ) {
                case 1:
                    mA = V[i]; 
                    typeBits |= 1 << V[i].type;
                    break;
                case 2:
                    mB = V[i]; 
                    typeBits |= 1 << V[i].type;
                    break;
                case 3:
                    mC = V[i]; 
                    typeBits |= 1 << V[i].type;
                    break;
                case 4:
                    typeBits |= 1 << V[i].type;
                    break;
                case 0:
                    System.out.println(String.format("bug No type V (%8.5f,%8.5f)", V[i].x, V[i].y));
                    break;
                default:
                    System.out.println(String.format("bug No type V (%8.5f,%8.5f)", V[i].x, V[i].y));
                    break;
            }
        }

        int nt_should = (1 << (n+1)) - 2;
        if( nt_should != typeBits ) {
            System.out.println(String.format("bug No types: %d", typeBits));
            return false;
        }
        // Each corner is prepared against all edges and then converted to pixel and band
        // coordinates.
        for(int i=0;i<n;i++) {
            mCorners[i].Prepare( this, mEdges );
            mCorners[i].corner_r2coord( x_center, y_center, radius, mBandValue ); 
        }
        
        if( mb2Images ) {
            double uit = ((mB.x - mA.x)*(mC.y - mB.y) - (mB.y - mA.y)*(mC.x - mB.x));
            clockwise = uit > 0.;
        }
        
        return true;
    }
    
    /**
     * The 1e6 start value is just a bound larger than any pixel coordinate.
     */
    public Point GetTopLeft() {
        double xMin = 1.e6;
        double yMin = 1.e6;
        for(int i=0;i<n;i++) {
            xMin = Math.min(xMin, mCorners[i].pt_r.x);
            yMin = Math.min(yMin, mCorners[i].pt_r.y);
        }
        return new Point(xMin,yMin);
    }
    
    public Point GetBottomRight() {
        double xMax = -1.e6;
        double yMax = -1.e6;
        for(int i=0;i<n;i++) {
            xMax = Math.max(xMax, mCorners[i].pt_r.x);
            yMax = Math.max(yMax, mCorners[i].pt_r.y);
        }
        return new Point(xMax,yMax);
    }
    
    public Point hyp_GetTopLeft() {
        double xMin = 1.e6;
        double yMin = 1.e6;
        for(int i=0;i<n;i++) {
            xMin = Math.min(xMin, mCorners[i].pt_h.x);
            yMin = Math.min(yMin, mCorners[i].pt_h.y);
        }
        return new Point(xMin,yMin);
    }
    
    public Point hyp_GetBottomRight() {
        double xMax = -1.e6;
        double yMax = -1.e6;
        for(int i=0;i<n;i++) {
            xMax = Math.max(xMax, mCorners[i].pt_h.x);
            yMax = Math.max(yMax, mCorners[i].pt_h.y);
        }
        return new Point(xMax,yMax);
    }
    
    /**
     * Largest edge skew; fill_image_g scales it by the radius to widen the scan margin.
     */
    public double GetSkew() {
        double ds = -1.e6;
        for(int i=0;i<n;i++) {
            ds = Math.max( ds, mEdges[i].GetSkew() );
        }
        return ds;
    }
    
    /**
     * Q counts as inside only if every corner's CheckIn is non-negative. Each corner then projects
     * Q onto an edge, which gives a position along that edge and Q's position along the line from
     * the corner to that foot, both clamped to [0,1]. Each corner yields a texture point, and the
     * points are averaged with weights sin²(fracs2). A fraction of 0.5 weighs about 0.230 and 1
     * weighs about 0.708, so larger fractions count more.
     */
    public int GetRelativeCoordsPixel2(Point Q, TisUtil tu) {
        double[] fracs1 = new double[n];
        double[] fracs2 = new double[n];
        Point[] Z = new Point[n];
        for(int i=0;i<n;i++) {
            double d = mCorners[i].CheckIn( Q, mEdges );
            if( d < 0. )
                return OUTSIDE;
            //d == 0 occurs
        }

        double fft = 0.;
        double zx = 0.;
        double zy = 0.;
        for(int i=0;i<n;i++) {
            Point foot = mCorners[i].Project( Q, mEdges );
            int edgeIndex = mCorners[i].ProjectEdge();
            if( foot == null ) {
                return OUTSIDE;
            }
            
            //always on edge so each i exists
            fracs1[i] = mCorners[i].ProjectFraction();
            fracs1[i] = cutFraction(fracs1[i]);
            
            Line pq = new Line( mCorners[i].pt, foot );
            fracs2[i] = pq.ComputeFraction( Q );
            fracs2[i] = cutFraction(fracs2[i]);
            
            if( tu == null ) {
                System.out.println(String.format("null"));
            }
            // The corner's type and the types of the edge's two endpoints tell the texture which
            // part of its pattern this corner maps to.
            Z[i] = tu.GetPixelFraction(mCorners[i].pt.type, mEdges[edgeIndex].ln.A.type, mEdges[edgeIndex].ln.B.type, fracs1[i], fracs2[i]);
            
            double ffa = fracs2[i];
            double ffa2 = Math.sin(ffa);
            ffa2 *= ffa2;
            fft += ffa2;
            zx += (ffa2*Z[i].x);
            zy += (ffa2*Z[i].y);
        }
        
        zx /= fft;
        zy /= fft;
        
        return tu.GetPixel(zx, zy);
    }
    
    /**
     * Nine opaque ARGB colours, all with alpha ff.
     */
    static int[] mSectorColors = {0xff888888, 0xffffffff, 0xffff0000, 0xffffff00, 0xff00ff00, 0xff00ffff, 0xff0000ff, 0xffff00ff, 0xff000000};

    /**
     * Clamps to [0,1]. NaN passes through unchanged because both comparisons are false.
     */
    private double cutFraction(double f) {
        if( f < 0. )
            return 0.;
        if( f > 1.) 
            return 1.;

        return f;
    }

    /**
     * Takes the first two vertices with a positive type and continues their numbering around the
     * polygon. A difference of ±1 gives the step; n-1 means a wrap such as 1 followed by n, which
     * counts down; anything else counts up. For n=4 with types 3,2 at V[0],V[1], the step is -1,
     * giving 1 and then 0, which wraps to 4, so the types become 3,2,1,4. The n-2 vertices written
     * are exactly the rest only when i1 directly precedes i2.
     */
    public void fillTypes() {
        //check if only 4/5/6 side still have a type
        int i1 = -1;
        int i2 = -1;
        int t, d;
        
        for(int i=0;i<n;i++) {
            t = V[i].type;
            if( t > 0 ) {
                if( i1 < 0 ) {
                    i1 = i;
                } else if( i2 < 0 ) {
                    i2 = i;
                    break;
                }
            }
        }
        if( i2 < 0 ) {
            System.out.println(String.format("bug No types i1: %d", i1));
            return;
        }
        //must be 4/5/6
        d = V[i2].type - V[i1].type;
        t = V[i2].type;
        switch (d) {
            case -1:
            case 1:
                break;
            default:
                if( d == (n-1) )
                    d = -1;
                else
                    d = 1;
                break;
        }
        //copy type of to next-next
        int j = (i2+1)%n;
        for(int i=2;i<n;i++) {
            t += d;
            if( t == 0 ) {
                t = n;
            } else if( t > n ) {
                t = 1;
            }
            V[j].type = t;
            j = (j+1)%n;
        }
    }

    /**
     * Set by Rotate, the triangle builders, GetRelativePrepare and, with two images, Prepare;
     * every reflection flips it. fill_image_g reads it to choose the second image.
     */
    public boolean clockwise = false;

//utilities per triangle

    private Line AB;
    private Line BC;
    private Line CA;
    private boolean bAB_C;
    private boolean bBC_A;
    private boolean bCA_B;
    private double mDistanceA = 0.;
    private double mDistanceB = 0.;
    private double mDistanceC = 0.;
    private Point mA = null;
    private Point mB = null;
    private Point mC = null;
    
    // mirror for pixel conversion
    private Point mAr = null;
    private Point mBr = null;
    private Point mCr = null;

    /**
     * Maps unit-disk coordinates to pixels: with center (400,400) and radius 400, the point
     * (0.5,-0.25) becomes (600,300).
     */
    private Point r2coord(Point p, double x_center, double y_center, double radius) {
        return new Point(x_center+(p.x*radius), y_center+(p.y*radius)); 
    }
    
    public Point GetTopLeft_org() {
        double xMin = Math.min(Math.min(mAr.x, mBr.x), mCr.x);
        double yMin = Math.min(Math.min(mAr.y, mBr.y), mCr.y);
        return new Point(xMin,yMin);
    }
    
    public Point GetBottomRight_org() {
        double xMax = Math.max(Math.max(mAr.x, mBr.x), mCr.x);
        double yMax = Math.max(Math.max(mAr.y, mBr.y), mCr.y);
        return new Point(xMax,yMax);
    }
    
    public double GetSkew_org() {
        double ds = Math.max(AB.GetSkew(), BC.GetSkew());
        return Math.max(ds, CA.GetSkew());
    }
    
    // COLOR FUNCTIONS

    public boolean GetRelativePrepare(double x_center, double y_center, double radius) {
        int typeBits;
        typeBits = 0;
        for(int i=0;i<n;i++) {
            switch( V[i].type ) {
                case 1:
                    mA = V[i]; 
                    typeBits |= 1 << V[i].type;
                    break;
                case 2:
                    mB = V[i]; 
                    typeBits |= 1 << V[i].type;
                    break;
                case 3:
                    mC = V[i]; 
                    typeBits |= 1 << V[i].type;
                    break;
                default:
                    System.out.println(String.format("bug No type V (%8.5f,%8.5f)", V[i].x, V[i].y));
                    break;
            }
        }
        int nt_should = 14;
        if( nt_should != typeBits ) {
            System.out.println(String.format("bug No types: %d", typeBits));
            return false;
        }
        
        AB = new Line(mA,mB);
        BC = new Line(mB,mC);
        CA = new Line(mC,mA);

        bAB_C = AB.isIn(mC);
        bBC_A = BC.isIn(mA);
        bCA_B = CA.isIn(mB);
        
        mDistanceA = BC.DistanceIn( mA );
        mDistanceB = CA.DistanceIn( mB );
        mDistanceC = AB.DistanceIn( mC );

        double uit = ((mB.x - mA.x)*(mC.y - mB.y) - (mB.y - mA.y)*(mC.x - mB.x));
        clockwise = uit > 0.;
        
        //mirror or iso
        
        mAr = r2coord( mA, x_center, y_center, radius );
        mBr = r2coord( mB, x_center, y_center, radius );
        mCr = r2coord( mC, x_center, y_center, radius );

        return true;
    }

    public Point GetRelativeCoords(Point Q) {
        return Q;
    }

    /**
     * Each CheckIn tests Q against one line using the stored side of the opposite vertex; any
     * negative value means outside. The three texture points are blended with weights sin²(1 -
     * d/distance), clamped at 0. When da is a quarter of mDistanceA, ffa is 0.75 and the weight is
     * about 0.465.
     */
    public int GetRelativeCoordsPixel2_org(Point Q, TisUtil tu) {
        //check if values 0 ,1
        //check sum 1
        
        double dc = AB.CheckIn( Q, bAB_C, mC );
        if( dc < 0. )
            return OUTSIDE;

        double da = BC.CheckIn( Q, bBC_A, mA );
        if( da < 0. )
            return OUTSIDE;

        double db = CA.CheckIn( Q, bCA_B, mB );
        if( db < 0. )
            return OUTSIDE;

    /*
    Instead of using distance from in-center, is equivalent(a) to use the reflection on opposite edge
         (a) with fraction on reflection on BC, but is different image orientation
    */
        Point Z_A = ComputeFractionPoint( 1, mA, BC, Q, tu );
        Point Z_B = ComputeFractionPoint( 2, mB, CA, Q, tu );    
        Point Z_C = ComputeFractionPoint( 3, mC, AB, Q, tu );    

        //symmetric-ic
        double ffa = Math.max(0., 1. - da/this.mDistanceA);    //X
        double ffb = Math.max(0., 1. - db/this.mDistanceB);    //Y
        double ffc = Math.max(0., 1. - dc/this.mDistanceC);

        //summed modulation happens to be Blending i.e. the sum is very close to 1 except on Edges
        double ffa2 = Math.sin(ffa);    //sine-modulate for 'swirl'
        double ffb2 = Math.sin(ffb);    //sine-modulate for 'swirl'
        double ffc2 = Math.sin(ffc);
        ffa2 *= ffa2;
        ffb2 *= ffb2;
        ffc2 *= ffc2;
        double fft = ffa2+ffb2+ffc2;

        double zx = (ffa2*Z_A.x + ffb2*Z_B.x + ffc2*Z_C.x)/fft;
        double zy = (ffa2*Z_A.y + ffb2*Z_B.y + ffc2*Z_C.y)/fft;

        return tu.GetPixel(zx, zy);
    }
    
    /**
     * The curve from top through Q, straight or circular, is intersected with the opposite edge,
     * using the matching line or circle routine. When both are straight, the midpoint of the
     * opposite edge stands in as the intersection. Of two candidates, the one nearer that midpoint
     * is kept. fraction1 places it along the edge and fraction2 places Q between top and it, both
     * clamped to [0,1]. It returns null when no intersection exists.
     */
    private Point ComputeFractionPoint(int type, Point top, Line oppo, Point Q, TisUtil tu) {
        Point Z = null;
        Point[] isects = null;
        
        Point isect_pt;
        isect_pt = oppo.intersect_line( top, Q );
        isect_pt = new Point( (oppo.A.x + oppo.B.x)/2., (oppo.A.y + oppo.B.y)/2. );

        Line pq = new Line( top, Q );
        
        
        // less cases, but this is unclear and harder to interpret when not correct
        //   + if mirror then more accuracy because no intersection with edge required
        //   - but intersections required if iso
        if( pq.isStraight ) {
            if( oppo.isStraight ) {
                isects = new Point[2];
                isects[0] = isect_pt;
                isects[1] = isect_pt;
            } else {
                isects = TisUtil.intersect_line_circle( pq.A, pq.B, oppo.C, oppo.r );
            }
        } else {
            if( oppo.isStraight ) {
                isects = TisUtil.intersect_line_circle( oppo.A, oppo.B, pq.C, pq.r );
            } else {
                isects = TisUtil.intersect_circle_circle( oppo.C, oppo.r, pq.C, pq.r );
            }
        }
        if( isects == null ) {
            System.out.println(String.format("GetRelativeCoordsPixel2 BUG: (%8.5f,%8.5f)", Q.x, Q.y));
            return null;
        }

        //take closest-to-isect_pt, always mirror exists, iso-part-of-proof-exist
        Point p0 = new Point( isect_pt.x - isects[0].x, isect_pt.y - isects[0].y );
        Point p1 = new Point( isect_pt.x - isects[1].x, isect_pt.y - isects[1].y );
        if( p1.normSquared() < p0.normSquared() ) {
            isects[0] = isects[1];
        }
        
        double fraction1 = oppo.ComputeFraction( isects[0] );
        if( Double.isNaN(fraction1) ) {
            System.out.println(String.format("NaN: Q (%8.5f,%8.5f)", Q.x, Q.y));
        }

        //iso: limit 
        if( fraction1 > 1. )
            fraction1 = 1.;
        if( fraction1 < 0.) {
            System.out.println(String.format("BUG ComputeFraction 1a0: OPPO %s  PQ %s", oppo.isStraight ? "L" : "C", pq.isStraight ? "L" : "C"));
            fraction1 = 0.;
        }

        Line top_p = new Line( top, isects[0] );
        double fraction2 = top_p.ComputeFraction( Q );
        if( fraction2 > 1. ) {
            System.out.println(String.format("BUG ComputeFraction 1b: OPPO %s  PQ %s", oppo.isStraight ? "L" : "C", pq.isStraight ? "L" : "C"));
            fraction2 = 1.;
        }
        if( fraction2 < 0. ) {
            System.out.println(String.format("BUG ComputeFraction 1b0: OPPO %s  PQ %s", oppo.isStraight ? "L" : "C", pq.isStraight ? "L" : "C"));
            fraction2 = 0.;
        }

        Z = tu.GetPixelFraction(type, fraction1, fraction2);
        return Z;
    }
    
    /**
     * Integer.MAX_VALUE as the marker for a point outside the polygon, so a texture colour with
     * that exact value is treated as outside too.
     */
    private static final int OUTSIDE = Integer.MAX_VALUE;
    
    /**
     * Vertices at corners whose count is 4, collected during mirroring and used to shorten later
     * fans. It is reset only by constructCenterTriangles.
     */
    private static ArrayList<Point> mTurnPoints;

    private static boolean IsInTurnPoints(Point p) {
        for(Point tp : mTurnPoints) {
            if( tp.IsSame(p) ) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Builds the first triangle with V[0] at the origin, V[1] at e_dist_c on the x-axis and V[2]
     * at e_dist_b on the ray at angleA, all in sector 1. It then turns the triangle about the
     * origin nof_angles[0]-1 times. With a count of 6, PP[0..5] are filled and 6 is returned.
     * Duplicates are counted but still stored.
     */
    public static int constructCenterTriangles(Polygon[] PP, double e_dist_b, double e_dist_c, double angleA, int[] nof_angles) {
        mTurnPoints = new ArrayList<Point>();
        Polygon P = new Polygon(3);
        int type = 1;
        P.V[0] = new Point(0.,0.);
        P.V[0].type = type++;
        P.V[1] = new Point( e_dist_c, 0. );
        P.V[1].type = type++;
        P.V[2] = new Point( e_dist_b*Math.cos(angleA), e_dist_b*Math.sin(angleA) );
        P.V[2].type = type++;
        if( mbTranslate ) {
            ExecTranslate(P, 3);
        }

        P.CreateCenter();
        P.mSector = 1;
        P.clockwise = false;
        PP[0] = P;
        
        int n = nof_angles[P.V[0].type-1];
        for(int i=1;i<n;i++) {
            PP[i] = reflect_turn(PP[i-1]);
            PP[i].CreateCenter();
            PP[i].my_print(i-1, "turn", i);
            
            int nbix = InPolygons(PP[i], PP, i);
            if(nbix >= 0) {
                System.out.println(String.format("center-same polygon, index= %d as %d", i, nbix));
                mNofSame++;
            }
        }

        return n;
    }
    // index of an earlier polygon with the same center, or -1
    private static int InPolygons( Polygon pn, Polygon[] PP, int nof ) {
        for(int i=0;i<nof;i++) {
            if( PP[i].Center.IsSame( pn.Center ) ) {
                return i;
            }
        }
        return -1;
    }
    
    private void my_print(int pa, String trans, int index) {
    }
    
    /**
     * Running count of generated triangles whose center matches an earlier one.
     */
    public static int mNofSame = 0;

    /**
     * These hold squared norms, because RadiiAdd feeds normSquared into them.
     */
    private static double mRadiusMin;
    private static double mRadiusMax;
    
    public static final int NOF_POLYGONS_THRESHOLD = 40000;
    /**
     * Compared with squared radii, so the stop happens near Euclidean radii √0.99≈0.995 and
     * √0.995≈0.9975.
     */
    private static final double RADIUS_MIN_THRESHOLD = 0.99;
    private static final double RADIUS_MAX_THRESHOLD = 0.995;

// MIRROR first on BC-edge of triangle

    public static int constructNextTriangles(Polygon[] PP, int index, int nof, int[] nof_angles) {
        if( PP[index].mbDone) 
            return nof;

        //M: mirror first, then turn

        Polygon pnew = reflect_mirror(PP[index]);
        pnew.CreateCenter();
        
        int nbix = InPolygons(pnew, PP, nof);
        if(nbix >= 0) {
            mNofSame++;
        } else {
            // When the source's V[2] corner has count 4, the mirror image's V[2] is recorded as a
            // turn point.
            if( nof_angles[PP[index].V[2].type-1] == 4 ) {
                mTurnPoints.add( pnew.V[2] );
            }

            pnew.mbDone = true;
            pnew.my_print(index, "M", nof);
            PP[nof++] = pnew;
            
            RadiiAdd(pnew);
        }

        int n = nof_angles[pnew.V[0].type-1];
        n -= 4;
        if( IsInTurnPoints(pnew.V[0]) ) {
            n -= 2;
        } else if( PP[index].mbLast )
            n -= 1;
        
        for(int i=1;i<=n;i++) {
            pnew = reflect_turn(pnew);
            pnew.CreateCenter();
            
            nbix = InPolygons(pnew, PP, nof);
            if(nbix >= 0) {
                mNofSame++;
            }

            pnew.my_print(nof-1, "T", nof);
            PP[nof++] = pnew;

            RadiiAdd(pnew);
        }
        
        // The last triangle of a non-empty fan gets mbLast, so the next fan started from it is one
        // shorter.
        if( n > 0 ) {
            PP[nof-1].mbLast = true;
        }

        return nof;
    }

    /**
     * Keeps V[0] and moves the old V[2] into slot 1. The old V[1] is reflected across the Line
     * through V[0] and V[2] into slot 2, with types carried along, so the triangle turns about
     * V[0]. The sector steps using the table for V[0]'s type.
     */
    private static Polygon reflect_turn(Polygon pn) {
        Polygon P = new Polygon(3);
    //c0-bc5: b0
        P.V[0] = new Point(pn.V[0]);
        P.V[0].type = pn.V[0].type;
        P.V[1] = new Point(pn.V[2]);
        P.V[1].type = pn.V[2].type;
        Line C = new Line( pn.V[0], pn.V[2] );
        P.V[2] = C.reflect( pn.V[1] );
        P.V[2].type = pn.V[1].type;
        
        P.clockwise = ! pn.clockwise;
        
        switch ( pn.V[0].type ) 
        {
          case 1 : 
            P.mSector = sector_next(pn.mSector);
            break;
          case 2 : 
            P.mSector = sector_next_B(pn.mSector);
            break;
          case 3 : 
            P.mSector = sector_next_C(pn.mSector);
            break;
          default : 
            P.mSector = 0;
            System.out.println("reflect_turn bug");
            break;
        }
        
        return P;
    }

    /**
     * Reflects V[0] across the V[1]–V[2] line into slot 2, and swaps V[0] and V[2]'s roles. Types
     * travel with their points, and the sector changes by the opposite table chosen by the old
     * V[0]'s type.
     */
    private static Polygon reflect_mirror(Polygon pn) {
        Polygon P = new Polygon(3);
    //c0-bc1: rotate point a
        P.V[0] = new Point(pn.V[2]);
        P.V[0].type = pn.V[2].type;
        P.V[1] = new Point(pn.V[1]);
        P.V[1].type = pn.V[1].type;
        Line C = new Line( pn.V[1], pn.V[2] );
        P.V[2] = C.reflect( pn.V[0] );
        P.V[2].type = pn.V[0].type;
        
        P.clockwise = ! pn.clockwise;
        
        switch ( pn.V[0].type ) 
        {
          case 1 : 
            P.mSector = sector_opposite(pn.mSector);
            break;
          case 2 : 
            P.mSector = sector_opposite_B(pn.mSector);
            break;
          case 3 : 
            P.mSector = sector_opposite_C(pn.mSector);
            break;
          default : 
            P.mSector = 0;
            System.out.println("reflect_mirror bug");
            break;
        }        

        return P;
    }

    /**
     * Always the exact negation of SectorOK, checked for each on/off combination of the two flags.
     */
    public boolean SectorUse() {
        return mbMulticImages && mSectorOk2 == 0;
    }

    public boolean SectorOK() {
        if( !mbMulticImages )
            return(true);
        if( mSectorOk2 == 0)
            return false;
        return true;
    }

    
    /**
     * Cyclic step in 1..mNofSectors: with 8 sectors, 8 becomes 1, and an input of 0 becomes 1.
     */
    private static int sector_next(int sector) {
        sector++;
        if( sector > mNofSectors )
            sector -= mNofSectors;
        return sector;
    }
    
    private static int sector_next_B(int sector) {
        switch ( mNofSectors ) 
        {
          case 6 : 
            return sector_next_B6(sector);
          case 8 : 
            return sector_next_B8(sector);
        }        
        return 0;
    }
    
    private static int sector_next_C(int sector) {
        switch ( mNofSectors ) 
        {
          case 6 : 
            return sector_next_C6(sector);
          case 8 : 
            return sector_next_C8(sector);
        }        
        return 0;
    }

    /**
     * Swaps 1↔6, 2↔3 and 4↔5, so applying it twice returns the original sector.
     */
    private static int sector_next_B6(int sector) {
        //edge nxt B   c0-bc1, c0-bc5
        switch ( sector ) 
        {
          case 1 :  return 6;
          case 2 :  return 3;
          case 3 :  return 2;
          case 4 :  return 5;
          case 5 :  return 4;
          case 6 :  return 1;
        }        
        return 0;
    }
    
    /**
     * Swaps 1↔8 and 4↔5 and cycles 2→7→6→3→2, so applying it twice sends 2 to 6.
     */
    private static int sector_next_B8(int sector) {
        //edge nxt B
        switch ( sector ) 
        {
          case 1 :  return 8;
          case 2 :  return 7;
          case 3 :  return 2;
          case 4 :  return 5;
          case 5 :  return 4;
          case 6 :  return 3;
          case 7 :  return 6;
          case 8 :  return 1;
        }        
        return 0;
    }
    
    /**
     * Steps down cyclically, so 1 becomes mNofSectors, which is 6 on this path.
     */
    private static int sector_next_C6(int sector) {
        //edge nxt C   c0-bc1, c0-bc5, c0-rotate
        if( --sector == 0 )
            sector = mNofSectors;

        return sector;
    }
    
    /**
     * Two four-cycles: 1→8→7→2→1 and 3→6→5→4→3.
     */
    private static int sector_next_C8(int sector) {
        //edge nxt C
        switch ( sector ) 
        {
          case 1 :  return 8;
          case 2 :  return 1;
          case 3 :  return 6;
          case 4 :  return 3;
          case 5 :  return 4;
          case 6 :  return 5;
          case 7 :  return 2;
          case 8 :  return 7;
        }        
        return 0;
    }

/*
  Opposite

1 : 1,4,2,5,6,7       //swap negs            2 of A
2 : 1,4,2,3,5,8     :: 
3 :                 :: A
4 :                 :: C
5 :                 :: B
6 : 
7 : symmetrically 8 -> nof_sectors + 1 - 6 
8 :
 */  
    private static int sector_opposite(int sector) {
        switch ( mNofSectors ) 
        {
          case 6 : 
            return sector_opposite_A6(sector);
          case 8 : 
            return sector_opposite_A8(sector);
        }        
        return 0;
    }

    private static int sector_opposite_B(int sector) {
        switch ( mNofSectors ) 
        {
          case 6 : 
            return sector_opposite_B6(sector);
          case 8 : 
            return sector_opposite_B8(sector);
        }        
        return 0;
    }

    private static int sector_opposite_C(int sector) {
        switch ( mNofSectors ) 
        {
          case 6 : 
            return sector_opposite_C6(sector);
          case 8 : 
            return sector_opposite_C8(sector);
        }        
        return 0;
    }

    /**
     * Same pairing as sector_next_B6: 1↔6, 2↔3, 4↔5.
     */
    private static int sector_opposite_A6(int sector) {
        switch ( sector ) 
        {
          case 1 :  return 6;
          case 2 :  return 3;
          case 3 :  return 2;
          case 4 :  return 5;
          case 5 :  return 4;
          case 6 :  return 1;
        }        
        return 0;
    }

    /**
     * Reverses the order: with 8 sectors, s becomes 9-s, so 1↔8, 2↔7, 3↔6 and 4↔5.
     */
    private static int sector_opposite_A8(int sector) {
        sector = mNofSectors+1-sector;
        return sector;        
    }

    /**
     * Swaps neighbouring pairs, 1↔2, 3↔4 and 5↔6; the eight-sector version adds 7↔8.
     */
    private static int sector_opposite_B6(int sector) {
        switch ( sector ) 
        {
          case 1 :  return 2;
          case 2 :  return 1;
          case 3 :  return 4;
          case 4 :  return 3;
          case 5 :  return 6;
          case 6 :  return 5;
        }        
        return 0;
    }

    private static int sector_opposite_B8(int sector) {
        switch ( sector ) 
        {
          case 1 :  return 2;
          case 2 :  return 1;
          case 3 :  return 4;
          case 4 :  return 3;
          case 5 :  return 6;
          case 6 :  return 5;
          case 7 :  return 8;
          case 8 :  return 7;
        }        
        return 0;
    }

    private static int sector_opposite_C6(int sector) {
        switch ( sector ) 
        {
          case 1 :  return 6;
          case 2 :  return 3;
          case 3 :  return 2;
          case 4 :  return 5;
          case 5 :  return 4;
          case 6 :  return 1;
        }        
        return 0;
    }

    /**
     * Swaps 1↔8, 2↔3, 4↔5 and 6↔7; as with every opposite table, applying it twice returns the
     * original sector.
     */
    private static int sector_opposite_C8(int sector) {
        switch ( sector ) 
        {
          case 1 :  return 8;
          case 2 :  return 3;
          case 3 :  return 2;
          case 4 :  return 5;
          case 5 :  return 4;
          case 6 :  return 7;
          case 7 :  return 6;
          case 8 :  return 1;
        }        
        return 0;
    }

    /**
     * The start values are chosen so that the first RadiiAdd sets a real minimum.
     */
    public static void RadiiInit() {
        mRadiusMin = 1.e9;
        mRadiusMax = 0.;
    }
    /**
     * Takes square roots, so it prints Euclidean radii rather than the stored squared values.
     */
    public static void RadiiShow() {
        System.out.println(String.format("mRadiusMin %8.3f -> mRadiusMax %8.3f", 
                                         Math.sqrt(mRadiusMin), Math.sqrt(mRadiusMax)));
        
    }

    /**
     * Returns the squared radius, not the radius.
     */
    public static double RadiusMax() {
        return mRadiusMax;
    }

    public static boolean RadiusStop() {
        return mRadiusMin > RADIUS_MIN_THRESHOLD && mRadiusMax > RADIUS_MAX_THRESHOLD;
    }

    /**
     * Works on squared norms. A value that lowers the minimum is not also compared against the
     * maximum in the same step, so the first vertex after RadiiInit only sets the minimum.
     */
    public static void RadiiAdd(Polygon p) {
        for(int i=0;i<p.n;i++) {
            double r = p.V[i].normSquared();
            if( r < mRadiusMin ) {
                mRadiusMin = r;
            } else if( r > mRadiusMax ) {
                mRadiusMax = r;
            }
        }
    }
}
