package nl.velrero.tesselmaven;

import java.util.List;

import javafx.geometry.Point2D;

import nl.velrero.gen.MyMatrix;
import nl.velrero.subst.Kid;
import nl.velrero.subst.KidSet;
import nl.velrero.subst.Prototile;

public class Tessellation {

  public int mMinor = 0;
  public int nofPrototiles = 0;
  public Prototile[] maPrototiles = null;
  public KidSet[] maKidSets = null;
  // Format specific
  public Point2D[] maCorners = null;
  public TsSide[] maSides = null;
  public List<MyPointX>[] maPoints;
  public int mNoFrames = 1;         // Frame count
  public TsFrame[] maFrames = null;
  public ColorCycleScheme mColorCycleScheme = null;

  /**
   * Arrays are sized to nof, but every entry stays null until filled by the caller.
   */
  public Tessellation( int nof ) {
    nofPrototiles = nof;
    maPrototiles = new Prototile[nof];
    maKidSets = new KidSet[nof];
  }

  public void SetMinor( int minor ) { mMinor = minor; }

  public void Prepare() {
    // Patch after changes, will take data from maKidSets and put it in the runtime format
    Prepare( nofPrototiles );
  }

  /**
   * Each maKidSets[i] below nofKidSets must be filled, or the loop throws; every kid's affine is
   * rebuilt from its current data.
   */
  public void Prepare( int nofKidSets ) {
    // Patch after changes, will take data from maKidSets and put it in the runtime format
    for ( int i=0; i < nofKidSets; i++ ) {
      KidSet ks = maKidSets[i];
      for ( int j=0; j < ks.mNofKids; j++ ) {
        ks.maKids[j].mAffine.Construct();
      }
    }
  }

  // Sync data based on corner data
  public void SyncCorners( @SuppressWarnings("SameParameterValue") Point2D[] aCorners ) {
    // Keeps the caller's array itself. Corners are consumed in order across prototiles: 4 and 3
    // corners take entries 0-3 and 4-6.
    maCorners = aCorners;
    int c = 0;
    // Fill-in all prototiles
    for ( int i = 0; i < nofPrototiles; i++ ) {
      Prototile pr = maPrototiles[i];
      for (int j = 0; j < pr.mNofCorners; j++) pr.maCorners[j] = aCorners[c++];
    }
  }

  // Move the vertices of the prototile images within the frames without affecting anything else
  public void SyncKids( double move_angle, double move_scale ) {
    int peer = 0;
    for ( int f = 0; f < mNoFrames; f++ ) {
      // Indexed by frame, so maKidSets needs at least mNoFrames entries. Affines are not rebuilt
      // here; Prepare does that.
      KidSet ks = maKidSets[f];
      for (int j = 0; j < ks.mNofKids; j++ ) {
        Kid kd = ks.maKids[j];
        kd.MoveCorner(move_scale, move_angle, maCorners[peer] );
      }
    }
  }
  // Move the vertices of the kids in one set and update their transformation matrices
  public void SyncKids( KidSet ks, double move_angle, double move_scale ) {
    int peer = 0;
    for (int j = 0; j < ks.mNofKids; j++ ) {
      Kid kd = ks.maKids[j];
      kd.MoveCorner(move_scale, move_angle, maCorners[peer] );
      kd.mAffine.Construct();
    }
  }

  /**
   * Sides are numbered consecutively across frames. With 3 and 4 sides, side 5 is in frame 1. Past
   * the total it returns -1.
   */
  public int GetFrameIndex( int side ) {
    int fcum = 0;
    for (int f = 0; f < mNoFrames; f++ ) {
      fcum += maFrames[f].maSides.length;
      if ( side < fcum ){
        return f;
      }
    }
    return -1;
  }

  public int GetFrameNofSides( int frame ) { return maFrames[frame].maSides.length; }

  public int GetFrameFirstSide( int frame ) {
    // Sum of earlier frames' side counts: with 3 and 4 sides, frame 1 starts at 3 and frame 0 at
    // 0.
    int scum = 0;
    for (int f = 0; f < frame; f++ ) {
      scum += maFrames[f].maSides.length;
    }
    return scum;
  }

  public MyMatrix GetFrameMatrix( int frame ) {
    return null;
  }


  public int GetNof(    ) { return 4; }
  public int GetNoc(    ) { return 4; }
  public int GetNos(    ) { return 4; }
  public int GetNop(    ) { return 2; }
  public int GetNom(    ) { return 2; }
  public int GetNofOrientations() { return 0; }
  public MyMatrix GetFrameMatrix( int i, int j ) { return new MyMatrix(); }

  public int GetNoFrames() { return mNoFrames; }
  public Point2D[] GetCorners() { return maCorners; }
  public TsSide[] GetSides() { return maSides; }
  public List<MyPointX>[] GetPoints() { return maPoints; }
  public TsFrame[] GetFrames() { return maFrames; }


}
