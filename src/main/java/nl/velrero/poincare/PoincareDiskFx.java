/*
 * Builds a tiling of the hyperbolic disk as an array of polygons with one color per tile, then
 * paints it on a JavaFX canvas or into a pixel image. init picks one of three builders from
 * par.quasiregular. The layered build sizes the arrays with countPolygons, then determinePolygons
 * grows tiles outward by reflecting earlier tiles across their edges. The border build fans
 * triangles out to the unit circle, and the triangle build works from three angles. P, C, rule,
 * totalPolygons and innerPolygons are shared by all steps, so init must run before update, which
 * dispatches on the static mPaintType.
 */
package nl.velrero.poincare;

import java.awt.Color;
import java.awt.Dimension;
import java.util.Random;
import java.util.Vector;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.Image;

import nl.velrero.tesselmaven.MyUtil;

public class PoincareDiskFx {
  /**
   * When true, update_tis draws no outlines even if par.outline is set.
   */
  public static boolean mbCommandLine = true;
  /**
   * Filled by the triangle build with the iteration and tile counts, and later with the reached
   * radius.
   */
  public static String  mResultString = ""; 

  TileParameters par;
  boolean alternating;
  int mWidth = 100;
  int mHeight = 100;

  /**
   * Tiles in build order: index 0 is the center tile, and each later tile is made from an earlier
   * one; C[i] colors P[i].
   */
  Polygon[] P;
  /**
   * Per-tile rule code that applyRule reads to decide how many neighbours the tile gets and where
   * they start.
   */
  int[] rule;
  int totalPolygons;
  /**
   * Number of tiles before the last layer; only these are expanded, so the outermost layer gets no
   * children.
   */
  int innerPolygons;
  Color[] C;

  public PoincareDiskFx(TileParameters par) {
    this.par = par;
  }

  public void init(int w, int h) {
    mWidth = w;
    mHeight = h;

    // Zero layers means automatic: 10 layers are planned and Polygon.mAutoLayers lets the triangle
    // build stop early.
    if (par.layers == 0) {
      par.layers = 10;
      Polygon.mAutoLayers = true;
    } else {
      Polygon.mAutoLayers = false;
    }

    // Two colors can alternate around a vertex only when an even number of tiles meet there.
    alternating = par.alternating && par.k % 2 == 0;

    switch (par.quasiregular) {
    default:
      countPolygons(par.layers);
      determinePolygons();
      if (par.truncate) {
        truncatePolygons(par.truncateFraction);
      }

      // Seeds above 100 turn each tile by a random step of 0 to 3, and the same seed repeats the
      // same turns.
      if (par.randomSeed > 100) {
        rotatePolygons();
      }

      // Colors are filled after construction because truncation and the triangle build change
      // totalPolygons. Alternating colors from applyRule are kept unless truncation replaced the
      // polygons.
      if (!alternating || par.truncate) {
        fillRandomColors();
      }
      break;
    case 4:
      // Border tiling
      countBorderPolygons(par.layers);
      determineBorderPolygons();
      fillRandomColors();
      break;
    case 3:
      // Triangle tiling
      handleTrianglePolygons();
      fillRandomColors();

      // Somehow these triangles need extra handling ...
      syncTrianglePolygons();

      break;
    }
  }

  static double sqrt2 = Math.sqrt(2.);

  private void truncatePolygons(double fraction) {
    // Room for twelve triangles per tile is reserved; MakeNewTriangles returns how many it wrote,
    // so ix becomes the real count.
    int newTotalPolygons = 12 * totalPolygons;
    Polygon[] newP = new Polygon[newTotalPolygons];
    int ix = 0;
    for (int i = 0; i < totalPolygons; i++) {
      int np = P[i].MakeNewTriangles(newP, ix, fraction);
      ix += np;
    }
    P = newP;
    totalPolygons = ix;

    // Divide into 9 sectors
    Truncater truncater = new Truncater();
    // Sets the sector of each tile; update_tis copies mSector onto the drawn copy and paints only
    // tiles whose SectorOK holds.
    truncater.MakeSectors(P, totalPolygons, 9);
  }

  private void rotatePolygons() {
    long randomSeed = 154768921;  // anything
    randomSeed = par.randomSeed;  
    Random randomGenerator = new Random(randomSeed);

    System.out.println(String.format("HACK: rotatePolygons !!!!: %d", randomSeed));
    for (int i = 0; i < totalPolygons; i++) {
      int r = randomGenerator.nextInt(4);
      P[i].Rotate(r);
    }
  }


  /**
   * Each layer adds a + b tiles, and the pair is advanced by a linear recurrence that depends on n
   * and k; innerPolygons keeps the total reached before the last layer.
   */
  private void countPolygons(int layer) {
    totalPolygons = 1;
    innerPolygons = 0;

    int a = par.n * (par.k - 3);      // initial a,b
    int b = par.n;

    if (par.k == 3) {
      for (int l = 1; l <= layer; l++) {
        innerPolygons = totalPolygons;
        int next_a = a + b;
        int next_b = (par.n - 6) * a + (par.n - 5) * b;
        totalPolygons += a + b;
        System.out.println(String.format("a %d  b %d  Polygons %d", a, b, totalPolygons));
        a = next_a;
        b = next_b;
      }
    } else {
      // Example n=4, k=5: a=8 and b=4, so layer 1 adds 12 (total 13); next a = 3*8+1*4 = 28 and
      // next b = 2*8+1*4 = 20, so layer 2 adds 48 (total 61).
      for (int l = 1; l <= layer; l++) {
        innerPolygons = totalPolygons;
        int next_a = ((par.n - 2) * (par.k - 3) - 1) * a + ((par.n - 3) * (par.k - 3) - 1) * b;
        int next_b = (par.n - 2) * a + (par.n - 3) * b;
        totalPolygons += a + b;
        System.out.println(String.format("a %d  b %d  Polygons %d", a, b, totalPolygons));
        a = next_a;
        b = next_b;
      }
    }
  }

  int tis_q = 0;
  /**
   * Count of extra tiles chained around a vertex after each edge neighbour; for the regular build
   * it is k-3.
   */
  int nof_create = 1;

  public static final int PAINT_TYPE_ORG        = 1;    // painting from the disk
  public static final int PAINT_TYPE_HYPER      = 2;    // painting from subpixel
  public static final int PAINT_TYPE_HYPER_FILE = 3;    // image for a file; HyperFile and the command line write it to TisWriter.sHyper

  private void determinePolygons() {
    // The arrays are sized from countPolygons, and applyRule fills them in the same order as that
    // count.
    P = new Polygon[totalPolygons];
    rule = new int[totalPolygons];
    C = new Color[totalPolygons];

    int par_skip_offset = 3;
    par_skip_offset = par.skipNumber;
    tis_q = par.quasiregular;

    P[0] = Polygon.constructCenterPolygon(par.n, par.k, par.quasiregular, par_skip_offset, par.triangles);
    rule[0] = 0;
    C[0] = randomColor();

    nof_create = par.k - 3;

    int j = 1;
    for (int i = 0; i < innerPolygons; i++) {
      // For the quasiregular case, the chain length is reread for each tile from the angle table
      // in Polygon, indexed by the type of vertex 1 of the last tile built (types start at 1).
      if (par.quasiregular == 3) {
        Point pv = P[j - 1].getVertex(1);
        int tp = pv.type;
        nof_create = Polygon.nof_angles[tp - 1];
      }

      j = applyRule(i, j);
    }
  }

  /**
   * Gives tile i its children, writing them from slot j on, and returns the next free slot. Rule 1
   * behaves as rule 2 but skips two vertex tiles per edge, and rule 4 starts one edge later.
   */
  private int applyRule(int i, int j) {
    int r = rule[i];
    boolean special = r == 1;
    if (special) {
      r = 2;
    }
    int start = r == 4 ? 3 : 2;
    // Example n=4, k=5, center tile (r=0): start 2 and quantity 4, so edges 2, 3, 0 and 1 each get
    // a neighbour plus 2 vertex tiles, making 12 children, which matches the first layer counted
    // by countPolygons.
    int quantity = (par.k == 3 && r != 0) ? par.n - r - 1 : par.n - r;

    for (int s = start; s < start + quantity; s++) {
      P[j] = createNextPolygon(P[i], s % par.n);
      // Only the first edge child of a non-center tile with k=3 gets rule 4; all others get 3.
      rule[j] = (par.k == 3 && s == start && r != 0) ? 4 : 3;
      // The j>1 test makes slot 1 take a random color, so C[0] and C[1] become the two colors that
      // every later tile switches between.
      if (alternating && j > 1) {
        C[j] = C[i] == C[0] ? C[1] : C[0];
      } else {
        C[j] = randomColor();
      }
      j++;

      int m;
      // The center chains the full nof_create tiles. The first edge of another tile chains one
      // fewer, and rule-1 tiles chain two fewer.
      if (special) {
        m = 2;
      } else if (s == 2 && r != 0) {
        m = 1;
      } else {
        m = 0;
      }

      for (; m < nof_create; m++) {
        // Each vertex tile is built off the tile just made, across its edge 1, not off tile i.
        P[j] = createNextPolygon(P[j - 1], 1);
        // In triangle tilings the last tile of a chain gets rule 1, so its own expansion is
        // shortened.
        rule[j] = par.n == 3 && m == nof_create - 1 ? 1 : 2;
        if (alternating) {
          C[j] = C[j - 1] == C[0] ? C[1] : C[0];
        } else {
          C[j] = randomColor();
        }
        j++;
      }
    }
    return j;
  }

  /**
   * Reflects every vertex of P across the line through its vertices s and s+1. The index map sends
   * vertex s to 1 and s+1 to 0, so the shared edge becomes edge 0-1 of the new tile.
   */
  private Polygon createNextPolygon(Polygon P, int s) {
    Polygon Q = new Polygon(par.n);

    Line C = new Line(P.getVertex(s), P.getVertex((s + 1) % par.n));

    for (int i = 0; i < par.n; i++) {
      // Example n=4, s=2: i=2 goes to 1, i=3 to 0, i=0 to 3 and i=1 to 2.
      int j = (par.n + s - i + 1) % par.n;
      Q.setVertex(j, C.reflect(P.getVertex(i)));
    }

    return Q;
  }

  /**
   * Gray scale uses hue and saturation 0 with a random brightness; otherwise hue and saturation
   * are random and brightness is full.
   */
  private Color randomColor() {
    float hue = par.grayScale ? 0 : (float) (Math.random() * 1.0);
    float sat = par.grayScale ? 0 : (float) Math.random();
    float val = par.grayScale ? (float) Math.random() : 1;

    int c = Color.HSBtoRGB(hue, sat, val);
    return new Color(c);
  }

  // BORDER PART

  private void countBorderPolygons(int layer) {
    // Only n=3 is counted: each layer doubles, so 3 layers give 3*(1+2+4) = 21 inner tiles and 22
    // in all; other n leave one tile.
    totalPolygons = 1;
    innerPolygons = 0;

    if (par.n == 3) {
      int ln = 1;
      for (int l = 1; l <= layer; l++) {
        innerPolygons += ln;
        ln *= 2;
      }
      innerPolygons *= 3;
      totalPolygons = 1 + innerPolygons;
    }
  }

  private void determineBorderPolygons() {
    P = new Polygon[totalPolygons];
    rule = new int[totalPolygons];
    C = new Color[totalPolygons];

    tis_q = par.quasiregular;
    P[0] = Polygon.constructBorderCenterPolygon();
    rule[0] = 0;
    C[0] = randomColor();

    int npol = 1;
    int ln = 1;
    int last = 1;
    int first = 0;
    // With 22 tiles: layer 1 fills slots 1 to 3, layer 2 gives tiles 1 to 3 two children each
    // (slots 4 to 9), and layer 3 fills slots 10 to 21 from tiles 4 to 9; the loop then ends
    // because npol=22 is not below 21.
    for (int l = 1; npol < innerPolygons; l++) {
      last = npol;
      if (l == 1) {
        addBorderPolygon(npol++, P[0].getVertex(0), P[0].getVertex(1));
        addBorderPolygon(npol++, P[0].getVertex(1), P[0].getVertex(2));
        addBorderPolygon(npol++, P[0].getVertex(2), P[0].getVertex(0));
      } else {
        for (int ix = first; ix < last; ix++) {
          addBorderPolygon(npol++, P[ix].getVertex(0), P[ix].getVertex(2));
          addBorderPolygon(npol++, P[ix].getVertex(2), P[ix].getVertex(1));
        }
      }
      first = last;
    }
  }

  private void addBorderPolygon(int pix, Point p1, Point p2) {
    double radius = 1.;
    // The new vertex lies on the unit circle at the mean angle of p1 and p2. Example: 170 and -170
    // degrees average to 0, but since they differ by more than pi the mean is turned to 180
    // degrees.
    double a1 = Math.atan2(p1.y, p1.x);
    double a2 = Math.atan2(p2.y, p2.x);
    double theta = (a1 + a2) / 2.;
    double da = Math.abs(a2 - a1);
    if (da > Math.PI) {
      theta += Math.PI;
    }

    Point pn = new Point(radius * Math.cos(theta), radius * Math.sin(theta));
    // Types are 1, 2 and 3, which add up to 6, so two distinct types give the third.
    pn.type = 6 - (p1.type + p2.type);
    Polygon Q = new Polygon(par.n);
    Q.setVertex(0, p1);
    Q.setVertex(1, p2);
    Q.setVertex(2, pn);
    P[pix] = Q;
  }

  /**
   * Euclid's algorithm on the absolute values; for example (12, -18) goes 18,12 then 12,6 then 6,0
   * and returns 6, and (0, 0) returns 0.
   */
  private int gcd(int m, int n) {
    int temp;
    if (m < 0) {
      m = -m;
    }
    if (n < 0) {
      n = -n;
    }
    if (m > n) {
      temp = m;
      m = n;
      n = temp;
    }
    while (m != 0) {
      temp = n;
      n = m;
      m = temp % m;
    }
    return n;
  }

  public static int mPaintType = PAINT_TYPE_ORG;
  public static int mImageSizeWidth = 800;
  public static int mImageSizeHeight = 800;

  /**
   * g may be null when only an image is wanted; the returned image is null for the disk paint
   * type.
   */
  public Image update(GraphicsContext g, TisUtil tu) {
    Image lImage = null;

    if (g != null)
      g.setLineWidth(1.0); // HACK!

    switch (mPaintType) {
    case PAINT_TYPE_ORG:
      update_org(g);
      break;
    case PAINT_TYPE_HYPER:
      lImage = update_tis(g, false, tu);
      break;
    case PAINT_TYPE_HYPER_FILE:
      lImage = update_tis(g, true, tu);
      break;
    default:
      break;
    }

    return lImage;
  }

  /**
   * Carries only red, green and blue from the AWT color into a JavaFX fill.
   */
  private void g_setFill(GraphicsContext gc, Color awtc) {
    int r = awtc.getRed();
    int g = awtc.getGreen();
    int b = awtc.getBlue();
    javafx.scene.paint.Color fxc = javafx.scene.paint.Color.rgb(r, g, b);
    gc.setFill(fxc);
  }

  public void update_org(GraphicsContext g) {
    // The disk fits the smaller half-size of the canvas and is centered in it.
    int x_center = mWidth / 2;
    int y_center = mHeight / 2;
    int radius = Math.min(x_center, y_center);
    int diameter = 2 * radius;

    g_setFill(g, par.bgColor);
    g.fillRect(0, 0, mWidth, mHeight);

    g_setFill(g, par.diskColor);
    g.fillOval(x_center - radius, y_center - radius, diameter, diameter);

    int stars =  1 ; // Test filling the star polygons
    int nof_points_polygon = par.n;
    if (par.truncate) {
      nof_points_polygon = 3;
    }
    // With one star this equals the vertex count, so each copy simply repeats the tile's first
    // vertices; truncated tiles are triangles.
    int pointsPerStar = nof_points_polygon / stars;

    Dimension d = new Dimension(mWidth, mHeight);

    for (int i = 0; i < totalPolygons; i++) {

      if (par.fill) {
        g_setFill(g, C[i]);
        for (int s = 0; s < stars; s++) {
          Polygon Q = new Polygon(pointsPerStar);
          for (int j = 0; j < pointsPerStar; j++) {
            Q.setVertex(j, P[i].getVertex((j % par.n) + s));
          }
          Q.fill(g, d);
        }
      }

      // Outlines are black when asked for; an unfilled tile is outlined in its own color so it
      // still shows.
      if (par.outline || !par.fill) {
        if (par.outline) {
          g_setFill(g, Color.black);
        } else {
          g_setFill(g, C[i]);
        }
        for (int s = 0; s < stars; s++) {
          Polygon Q = new Polygon(pointsPerStar);
          for (int j = 0; j < pointsPerStar; j++) {
            Q.setVertex(j, P[i].getVertex((j % par.n) + s));
          }

          Q.draw(g, d);
        }
      }
    }
  }


  public Image update_tis(GraphicsContext g, boolean bFile, TisUtil tu) {
    Dimension d = new Dimension(mWidth, mHeight);
    // A file image takes the size from the static fields, while a canvas image stores its size
    // back into them.
    if (bFile) {
      d.width = mImageSizeWidth;
      d.height = mImageSizeHeight;
    } else {
      mImageSizeWidth = d.width;
      mImageSizeHeight = d.height;
    }
    TisWriter tw = new TisWriter();
    tw.PixelImagePrepare(d.width, d.height);

    double x_center = d.width / 2.0;
    double y_center = d.height / 2.0;
    double radius = Math.min(x_center, y_center);
    double diameter = 2. * radius;

    if (g != null) {
      g_setFill(g, par.bgColor);
      g.fillRect(0, 0, d.width, d.height);

      g_setFill(g, par.diskColor);
      g_setFill(g, Color.BLACK); // HACK!
      g.fillOval((int) Math.round(x_center - radius), (int) Math.round(y_center - radius), (int) Math.round(diameter),
          (int) Math.round(diameter));
    }

    // In band mode the height is the width divided by mBandValue; for example 800/4 gives 200 and
    // a radius of 100.
    if (Polygon.mbBand) {
      mImageSizeHeight = mImageSizeWidth / Polygon.mBandValue;
      radius = mImageSizeHeight / 2;
    }

    int stars = 1 ; // Test filling the star polygons
    int nof_points_polygon = par.n;
    if (par.truncate) {
      nof_points_polygon = 3;
    }
    int pointsPerStar = nof_points_polygon / stars;

    for (int i = 0; i < totalPolygons; i++) {
      if (P[i] == null) {
        System.out.println("null p" + i);
      }
      // Only tiles in the selected sectors are painted.
      if (P[i].SectorOK()) {

        if (par.fill) {
          if (g != null)
            g_setFill(g, C[i]);

          Polygon Q = new Polygon(pointsPerStar);

          Q.clockwise = P[i].clockwise;
          for (int j = 0; j < pointsPerStar; j++) {
            Q.setVertex(j, P[i].getVertex(j));
          }

          Q.mSector = P[i].mSector;

          // Mirroring/highlight the Polygons does not work nicely yet!
          if (!Polygon.mbMirror) {
            if (!P[i].clockwise) {
              // Counter-clockwise polygon: swap the vertex types 2 and 3
              int t2 = 0;
              int t3 = 0;
              for (int j = 0; j < pointsPerStar; j++) {
                // If no vertex has type 2 or 3, the index stays 0, so vertex 0 gets the swapped
                // type.
                if (Q.getVertex(j).type == 2 ) t2 = j;
                if (Q.getVertex(j).type == 3 ) t3 = j;
              }
              Q.getVertex(t2).type = 3;
              Q.getVertex(t3).type = 2;
            }
          }

          // The file path draws only into the TisWriter image; the canvas path also gets g.
          if (bFile) {
            Q.fill_image(tu, tw, x_center, y_center, radius);
          } else {
            Q.fill_image(g, tu, tw, x_center, y_center, radius);
          }
        }

        if (!mbCommandLine && (par.outline || !par.fill)) {
          if (par.outline) {
            g_setFill(g, Color.RED);
          } else {
            g_setFill(g, C[i]);
          }
          for (int s = 0; s < stars; s++) {
            Polygon Q = new Polygon(pointsPerStar);
            Q.clockwise = P[i].clockwise;
            for (int j = 0; j < pointsPerStar; j++) {
              Q.setVertex(j, P[i].getVertex((j % par.n) + s));
            }

            if (!Polygon.mbBand) {
              Q.draw(g, d);
            }
          }
        }
      }
    }

    // A file image is saved through TisWriter, while a canvas image is only fetched.
    Image lImage = null;
    if (bFile) {
      lImage = tw.PixelImageSave();
    } else {
      lImage = tw.PixelImageGet();
    }

    return lImage;
  }

  // Special TRIANGLE part

  public static int[] nof_angles = new int[3];
  public static final int NOF_POLYGONS_MAXIMUM = 500000;

  private void handleTrianglePolygons() {
    // par.triangles holds space-separated angles in degrees, each turned into a copy count: "45"
    // gives 360/45 = 8 and an angle of 2*pi/8. Only three entries fit nof_angles.
    String angles[] = par.triangles.split(" ");
    for (int j = 0; j < angles.length; j++) {
      double angle = Double.parseDouble(angles[j]);
      nof_angles[j] = (int) Math.round(360. / angle);
    }

    System.out.println(String.format("TRIANGLE nof_angles: %d  %d  %d", nof_angles[0], nof_angles[1], nof_angles[2]));

    double ANGLE_A = 2 * Math.PI / nof_angles[0];
    double ANGLE_B = 2 * Math.PI / nof_angles[1];
    double ANGLE_C = 2 * Math.PI / nof_angles[2];
    double ca = 180 / Math.PI;
    System.out.println(String.format("TRIANGLE angles: %8.3f  %8.3f  %8.3f", ANGLE_A * ca, ANGLE_B * ca, ANGLE_C * ca));

    double h_dist_b = TisUtil.hyperbolic_distance(ANGLE_B, ANGLE_A, ANGLE_C);
    double e_dist_b = TisUtil.h2e_distance(h_dist_b);
    double h_dist_b2 = TisUtil.e2h_distance(e_dist_b);
    System.out.println(String.format("TRIANGLE h_dist_b: %12.5f  e_dist_b: %12.5f  h_dist_b2: %12.5f", h_dist_b, e_dist_b, h_dist_b2));
    double h_dist_c = TisUtil.hyperbolic_distance(ANGLE_C, ANGLE_A, ANGLE_B);
    double e_dist_c = TisUtil.h2e_distance(h_dist_c);
    System.out.println(String.format("h_dist_c: %12.5f  e_dist_c: %12.5f", h_dist_c, e_dist_c));

    int max_el = Math.max(nof_angles[0], nof_angles[1]);
    max_el = Math.max(max_el, nof_angles[2]);

    // The first ring has one edge per copy of angle A, with types alternating 2 and 3.
    int el = nof_angles[0];
    int[] edge_types = new int[el];
    int[] alt_types = new int[2];
    int alt_ix = 0;
    alt_types[0] = 2;
    alt_types[1] = 3;
    for (int k = 0; k < el; k++) {
      edge_types[k] = alt_types[alt_ix];
      alt_ix = 1 - alt_ix;
    }
    innerPolygons = 0;
    totalPolygons = el;
    System.out.println(String.format("Cum.Layer Polygons %d", totalPolygons));

    // Only the counts are estimated here: each layer adds the old and the new edge counts to the
    // total.
    for (int l = 1; l <= par.layers; l++) {
      innerPolygons = totalPolygons;
      int[] new_edge_types = new int[el * max_el];

      int old_el = el;
      el = determine_edge_types(edge_types, new_edge_types);

      edge_types = new int[el];
      System.arraycopy(new_edge_types, 0, edge_types, 0, el);

      totalPolygons += old_el + el;

      {
        System.out.println(String.format("Cum.Layer[%d] +%d  -->  Polygons %d", l, el, totalPolygons));
      }

      // Stops the count once it passes the cap, so the arrays stay bounded.
      if (totalPolygons > NOF_POLYGONS_MAXIMUM) {
        System.out.println(String.format("EXCEEDED: %d", NOF_POLYGONS_MAXIMUM));
        break;
      }
    }

    // P gets 400 spare slots because the construction loop below may write past totalPolygons.
    P = new Polygon[totalPolygons+400];
    C = new Color[totalPolygons];
    int nof_Polygons = 0;
    nof_Polygons = Polygon.constructCenterTriangles(P, e_dist_b, e_dist_c, ANGLE_A, nof_angles);

    int nof_inner = nof_Polygons;
    Polygon.RadiiInit();
    Polygon.mNofSame = 0;
    int index_Polygons = 0;
    int nof_iterations = 1;

    mResultString = String.format("#iterations: %d, #tiles: %d", par.layers, totalPolygons);

    // Expands tiles in order; reaching nof_inner closes a ring, which updates the iteration count
    // and the result text and resets the radius stats.
    while (nof_Polygons < totalPolygons) {
      nof_Polygons = Polygon.constructNextTriangles(P, index_Polygons, nof_Polygons, nof_angles);
      index_Polygons++;
      if (index_Polygons == nof_inner) {
        nof_iterations++;

        mResultString = String.format("#iterations: %d, #tiles: %d, radius:%s", nof_iterations-1, nof_Polygons, MyUtil.Double2String73(Polygon.RadiusMax()));

        System.out.println(String.format("innner %d --> nof_Polygons %d", index_Polygons, nof_Polygons));
        Polygon.RadiiShow();
        // Automatic mode ends at the tile threshold or when Polygon.RadiusStop holds, shrinking
        // totalPolygons to what was built.
        if (Polygon.mAutoLayers && (nof_Polygons > Polygon.NOF_POLYGONS_THRESHOLD || Polygon.RadiusStop())) {
          System.out.println(String.format("STOP layers #%d\n", nof_Polygons));
          totalPolygons = nof_Polygons;
          break;
        }
        nof_inner = nof_Polygons;
        Polygon.RadiiInit();
      }
    }
    System.out.println(String.format("mNofSame %d\n", Polygon.mNofSame));

    System.out.println(String.format("innerPolygons %d index_Polygons %d", innerPolygons, index_Polygons));
  }

  private void fillRandomColors() {
    // C is grown when a build produced more tiles than it was sized for; then every slot up to
    // totalPolygons gets a new color.
    int l = C.length;
    if (l < totalPolygons) {
      Color[] nC = new Color[totalPolygons];
      System.arraycopy(C, 0, nC, 0, l);
      C = nC;
    }
    for (int i = 0; i < totalPolygons; i++) {
      C[i] = randomColor();
    }
  }

  // THE CODING NEXT PART IS VERY HACK-ISH
  private static int VX90 = 10;    // for encoding the 90 degree case
  private static final int NOF_CORNERS = 3;

  /**
   * Builds the next ring of edge types from the current one into new_edge_types and returns how
   * many were written. A code's value mod VX90 is the vertex type; a minus sign and an added VX90
   * mark edges written as next_type, the VX90 for a right type with four copies.
   */
  private int determine_edge_types(int[] edge_types, int[] new_edge_types) {
    int n = edge_types.length;
    int[] alt_types = new int[2];
    int alt_ix = 0;
    int j = 0;
    for (int i = 0; i < n; i++) {
      int left_type = edge_types[i];
      int right_type = edge_types[(i + 1) % n];
      // Decodes the types of the two vertices on either side of edge i; the ring wraps around.
      int al = Math.abs(left_type) % VX90;
      int ar = Math.abs(right_type) % VX90;

      // The new vertex takes the third type, as in addBorderPolygon.
      int next_type = 6 - al - ar;
      int x90 = 0;

      if (nof_angles[ar - 1] == 4) {
        x90 += VX90;
      }

      new_edge_types[j++] = -(next_type + x90);

      alt_types[0] = al;
      alt_types[1] = next_type;

      // The edge just written is dropped when the left type has four copies, or when it repeats
      // the previous edge.
      if (nof_angles[al - 1] == 4) {
        j--;
      } else if (j >= 2 && new_edge_types[j - 1] == new_edge_types[j - 2]) {
        System.out.println(String.format("HACK at j: %d", j));
        j--;
      }

      // The number of alternating edges around the right vertex is its copy count minus 5, one
      // fewer for a marked edge and one more fewer for a four-copy mark; for example 8 copies with
      // a plain edge give 3 edges: al, next, al.
      int ni = nof_angles[ar - 1] - 4 - 1;

      if (right_type < 0) {
        ni--;
        if (right_type < -VX90) { // 90 degree-edge
          ni--;
        }
      }
      alt_ix = 0;
      for (int k = 0; k < ni; k++) {
        new_edge_types[j++] = alt_types[alt_ix];
        alt_ix = 1 - alt_ix;
      }
    }
    // The ring is circular, so a last edge equal to the first is dropped.
    if (new_edge_types[j - 1] == new_edge_types[0]) {
      System.out.println(String.format("HACK 2 at j: %d", j));
      j--;
    }

    return ( j);
  }

  private void syncTrianglePolygons() {
    // Files every corner of every tile into a Quarter tree, each tagged with its tile and corner
    // index, and then runs Quarter.Correct on P.
    Point pm = P[0].getVertex(0);
    IPoint ipc = new IPoint(0, 0);   // Match with center point
    Quarter center = new Quarter(pm, ipc);

    for (int j = 1; j < NOF_CORNERS; j++) {
      pm  = P[0].getVertex(j);
      center.Add(pm,  new IPoint(0,j));
    }
    for (int i = 1; i < totalPolygons; i++) {
      for (int j = 0; j < NOF_CORNERS; j++) {
        pm  = P[i].getVertex(j);
        center.Add(pm,  new IPoint(i,j));
      }
    }

    // The static counters are cleared so that they count only this pass.
    Quarter.nof_correct = 0;
    Quarter.nof_depth = 0;
    Quarter.max_depth = 0;
    center.Correct(P);
  }      

  private boolean mabDone[][];
  private Vector<IPoint> maIpoints;
  /**
   * Pairwise version: for each corner not yet matched, later corners that IsSame finds equal are
   * collected, averaged and written back to every tile in the group.
   */
  private void syncTrianglePolygons_0() {
    mabDone = new boolean[totalPolygons][NOF_CORNERS];
    for (int i = 0; i < totalPolygons; i++) {
      for (int j = 0; j < NOF_CORNERS; j++) {
        mabDone[i][j] = false;
      }
    }

    for (int i = 0; i < totalPolygons; i++) {
      for (int j = 0; j < NOF_CORNERS; j++) {
        mabDone[i][j] = true;
        Point pm = P[i].getVertex(j);
        Point sum  = new Point(pm);
        int nsum = 1;
        maIpoints = new Vector<>();
        maIpoints.add(new IPoint(i,j));

        for (int k = i+1; k < totalPolygons; k++) {
          for (int l = 0; l < NOF_CORNERS; l++) {
            Point po = P[k].getVertex(l);
            // mabDone keeps a corner in at most one group, so it is never averaged twice.
            if (!mabDone[k][l] && pm.IsSame(po)) {
              mabDone[k][l] = true;
              sum.x += po.x;
              sum.y += po.y;
              nsum++;
              maIpoints.add(new IPoint(k,l));
            }
          }
        }
        if (nsum > 1) {
          // Move all coinciding vertices to their average
          sum.x /= nsum;
          sum.y /= nsum;
          for (IPoint ip: maIpoints) {
            P[ip.x].updateCoords(ip.y, sum);
          }
        }
      }
    }
  }

}
