/*
 * Defines a one-prototile substitution fractal and lists its transformed copies per level.
 * Construct sets four corners, four kid affines and the side and point data, then calls Prepare;
 * MakeList reads what Construct sets. MakeList seeds four quarter-turn root copies and expands
 * kids 0 and 1 breadth-first while a copy is large enough. It then grows kids 2 and 3 from each
 * level-1 copy under a tenfold lower threshold.
 */
package nl.velrero.fractal;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Point2D;

import nl.velrero.gen.MyMatrix;
import nl.velrero.subst.Kid;
import nl.velrero.subst.KidSet;
import nl.velrero.subst.MyAffine;
import nl.velrero.subst.Prototile;
import nl.velrero.subst.TsSideSubst;
import nl.velrero.tesselmaven.MyPointX;
import nl.velrero.tesselmaven.TsFrame;

public class SquareLimit6 extends Fractal
{

  /**
   * Serves as the corner, side and frame-side count, and is returned by GetNof, GetNoc and GetNos.
   */
  private int nf0=4;  

  public SquareLimit6(int nIters, double aCenterX, double aCenterY)
  {
    super(1, nIters, aCenterX, aCenterY);    
  }

  @Override
  public void Construct()
  {
    mScale = 200.;

    // Each kid is scaled by 1/√2, so the two kids of a copy together have its area.
    double dReplication = Math.sqrt(0.5);
    
    int noc = GetNoc();
    maCorners = new Point2D[noc];
  
    // Corners 1 to 3 lie on y = -mScale, with corner 2 straight under corner 0; all four kid
    // affines below take corner 2 as their point.
    maCorners[0] = new Point2D(0.0, 0.0);
    maCorners[1] = new Point2D(-mScale, -mScale);
    maCorners[2] = new Point2D(0.0, -mScale);
    maCorners[3] = new Point2D(+mScale, -mScale);

    Prototile p = maPrototiles[0] = new Prototile(0, 4, this.nf0);
    for(int c=0;c<nf0;c++)
      p.maCorners[c] = maCorners[c];

    maKidSets[0] = new KidSet(4);

    KidSet k = maKidSets[0];

    MyAffine affine0 = new MyAffine(dReplication, Math.toRadians(-45.), p.maCorners[2]);
    MyAffine affine1 = new MyAffine(dReplication, Math.toRadians(+45.), p.maCorners[2]);

    k.maKids[0] = new Kid(0, 0, affine0);
    k.maKids[1] = new Kid(0, 1, affine1);

    // Kids 2 and 3 are kids 0 and 1 turned a further 180 degrees; only the second pass of MakeList
    // uses them.
    MyAffine affineD0 = new MyAffine(dReplication,Math.toRadians(180.-45.), p.maCorners[2]);
    MyAffine affineD1 = new MyAffine(dReplication,Math.toRadians(180.+45.), p.maCorners[2]);

    k.maKids[2] = new Kid(0, 0, affineD0);
    k.maKids[3] = new Kid(0, 1, affineD1);

    mNoFrames = nofPrototiles;
    maFrames =  new TsFrame[mNoFrames];

    maSides = new TsSideSubst[noc];

    maSides[0] = new TsSideSubst(0,0,1,1,1,0,0);
    maSides[1] = new TsSideSubst(1,1,2,7,0,0,0);
    maSides[2] = new TsSideSubst(2,2,3,4,0,0,0);
    maSides[3] = new TsSideSubst(3,3,0,7,0,0,0);


    maFrames[0] = new TsFrame(nf0);

    maFrames[0].maSides = maSides;

    maPoints = new List[GetNop()];

    maPoints[0] = new ArrayList<>();
    maPoints[0].add(new MyPointX(1, p.maCorners[0]));
    maPoints[0].add(new MyPointX(1, p.maCorners[1]));
    
    Prepare();
  }


  @Override
  public void MakeList(double curZoom, int width, int height, double threshold)
  {
    FractalEntry fa;

    Init();

    maFractalEntrysDouble = new ArrayList<>();
 
    int newIds[] = GetCcsInit();

    // With mScale 200: pt_q0 = 2·(0,0) − (200,−200) = (−200,200), pt_q3 = (200,200), and pt_r0 =
    // 2·q0 − q3 = (−600,200), the point shared by all four root affines.
    Point2D pt_q0 = maCorners[0].add(maCorners[0]).subtract(maCorners[3]);
    Point2D pt_q3 = maCorners[0].add(maCorners[0]).subtract(maCorners[1]);

    Point2D pt_r0 = pt_q0.add(pt_q0).subtract(pt_q3);

    MyAffine affine0 = new MyAffine(2., Math.toRadians(0.), pt_r0);
    affine0.Construct();

    MyAffine affine1 = new MyAffine(2., Math.toRadians(90.), pt_r0);
    affine1.Construct();

    MyAffine affine2 = new MyAffine(2., Math.toRadians(180.), pt_r0);
    affine2.Construct();

    MyAffine affine3 = new MyAffine(2., Math.toRadians(270.), pt_r0);
    affine3.Construct();

    // Roots are doubled and turned 0, 90, 180 and 270 degrees. Each starts with both counts at 3
    // and both borders set, and carries a pa_rix of −1 to −4 in place of a parent record.
    FractalEntry fe2 = new FractalEntry(0, 0, newIds[1], affine1.mMatrix);
    fe2.mfLeft = 3;
    fe2.mfRight = 3;
    fe2.mbLeftBorder=true;
    fe2.mbRightBorder=true;
    fe2.pa_rix = -2;
    
    maFractalEntrys.add(fe2);

    FractalEntry fe3 = new FractalEntry(0, 0, newIds[2], affine2.mMatrix);
    fe3.mfLeft = 3;
    fe3.mfRight = 3;
    fe3.mbLeftBorder=true;
    fe3.mbRightBorder=true;
    fe3.pa_rix = -3;

    maFractalEntrys.add(fe3);

    FractalEntry fe4 = new FractalEntry(0, 0, newIds[3], affine3.mMatrix);
    fe4.mfLeft = 3;
    fe4.mfRight = 3;
    fe4.mbLeftBorder=true;
    fe4.mbRightBorder=true;
    fe4.pa_rix = -4;
   
    maFractalEntrys.add(fe4);

    FractalEntry fe1 = new FractalEntry(0, 0, newIds[0], affine0.mMatrix);
    fe1.mfLeft = 3;
    fe1.mfRight = 3;
    fe1.mbLeftBorder=true;
    fe1.mbRightBorder=true;
    fe1.pa_rix = -1;

    maFractalEntrys.add(fe1);

    double ds;

    KidSet ks;
    Kid kid;

    // First pass, breadth-first: entries leave the front and children join the back, for at most
    // 300000 iterations; my_rix is the index the entry takes in its level's list.
    for(int i=0;(i<300000)&&(maFractalEntrys.size()!=0);i++)
    {
      fa = maFractalEntrys.remove(0);

      int my_rix = maaFractalRecords[fa.mLevel].size();
      // Levels 2 and up are recorded now, level-1 entries are held for the second pass, and
      // level-0 roots are not recorded.
      if(fa.mLevel>=2)
      {
        FractalRecord fr = new FractalRecord(fa.mIx, fa.mId, fa.mMatrix);
        fr.my_rix = my_rix;
        fr.pa_rix = fa.pa_rix;
        maaFractalRecords[fa.mLevel].add(fr);
      }
      else if(fa.mLevel==1)
        maFractalEntrysDouble.add(fa);


      if((fa.mfLeft==0)||(fa.mfRight==0))
        continue;


      ks = maKidSets[fa.mIx];

      int j=0;

      kid = ks.maKids[j];

      MyMatrix mm = kid.mAffine.mMatrix.preMul(fa.mMatrix);

      int kid_ix = fa.mIx;

      // ds is the child's radius scaled by mScale and curZoom; a child not above threshold is
      // dropped.
      ds = mScale * mm.GetRadius() * curZoom;

      if (ds > threshold)
      {
        int kidid = GetCcs(fa, kid_ix, j);

        FractalEntry fek = new FractalEntry(fa.mLevel + 1, kid_ix, kidid, mm, fa.mId);
        // A kid-0 step lowers mfLeft and raises mfRight up to 3: from (3,3), three kid-0 steps
        // give (2,3), (1,3) and (0,3), and that last entry is not expanded. Only the left border
        // carries over.
        fek.mfLeft = fa.mfLeft - 1;
        fek.mfRight = Math.min(3, fa.mfRight + 1);
        fek.mbLeftBorder = fa.mbLeftBorder;
        fek.pa_rix = my_rix;
        
        maFractalEntrys.add(fek);
      }

      j = 1;

      kid = ks.maKids[j];

      mm = kid.mAffine.mMatrix.preMul(fa.mMatrix);

      ds = mScale * mm.GetRadius() * curZoom;

      if (ds > threshold)
      {
        int kidid = GetCcs(fa, kid_ix, j);

        FractalEntry fek = new FractalEntry(fa.mLevel + 1, kid_ix, kidid, mm, fa.mId);
        // Mirror of kid 0; only the right border carries over.
        fek.mfLeft = Math.min(3, fa.mfLeft + 1);
        fek.mfRight = fa.mfRight - 1;
        fek.mbRightBorder = fa.mbRightBorder;
        fek.pa_rix = my_rix;
        
        maFractalEntrys.add(fek);
      }
    }

    // The second pass uses a tenfold smaller size threshold.
    threshold/=10.;

    int ndf = maFractalEntrysDouble.size();
    
    for(int df=0;df<ndf;df++)
    {    
      FractalEntry fad = maFractalEntrysDouble.remove(0);
      int my_rix = maaFractalRecords[fad.mLevel].size();

      ks = maKidSets[fad.mIx];
      
      int j=0;

      // Kid j+2 supplies the matrix, but GetCcs gets j, as in the first pass.
      kid = ks.maKids[j+2];

      MyMatrix mm = kid.mAffine.mMatrix.preMul(fad.mMatrix);

      int kid_ix = fad.mIx;

      int mleft1 = 0;
      int mleft2 = 0;

     // With the right border set, the kid-2 child gets mfLeft -3 and the kid-3 child 0; otherwise
     // kid 2 gets 0 and kid 3 gets 3. Both are queued without a size test.
     if(fad.mbRightBorder)
        mleft1 = -3;
      else
        mleft2=3;

      int kidid = GetCcs(fad, kid_ix, j);
      
      FractalEntry fek = new FractalEntry(fad.mLevel + 1, kid_ix, kidid, mm, fad.mId);
      fek.mfLeft = mleft1;
      fek.pa_rix = my_rix;
      
      
      maFractalEntrys.add(fek);

      j = 1;                                  

      kid = ks.maKids[j+2];

      mm = kid.mAffine.mMatrix.preMul(fad.mMatrix);

      int kidid1 = GetCcs(fad, kid_ix, j);
           
       FractalEntry fek1 = new FractalEntry(fad.mLevel + 1, kid_ix, kidid1, mm, fad.mId);
       fek1.mfLeft = mleft2;
       fek1.pa_rix = my_rix;

      maFractalEntrys.add(fek1);
      


      // Drains the queue for this level-1 entry before the next one, recording every entry taken,
      // at any level.
      for (int i = 0; (i < 300000) && (maFractalEntrys.size() != 0); i++) {
        fa = maFractalEntrys.remove(0);

        my_rix = maaFractalRecords[fa.mLevel].size();
        
        FractalRecord fr = new FractalRecord(fa.mIx, fa.mId, fa.mMatrix);
        fr.my_rix = my_rix;
        fr.pa_rix = fa.pa_rix;
        maaFractalRecords[fa.mLevel].add(fr);

              
        if(fa.mfLeft==0)
          continue;
        
        // Here mfLeft is 0, 3 or -3: zero ends the chain, and the sign picks the one child that
        // continues. Negative gives kid 0 a stop (0) and kid 1 a 3; positive gives kid 0 a -3 and
        // kid 1 a stop. The path therefore alternates kid 1, kid 0, kid 1 while ds stays above
        // threshold.
        if(fa.mfLeft<0)
        {
          mleft1 = 0;
          mleft2 = 3;
        }
        else
        {
          mleft1 = -3;
          mleft2 = 0;
        }
        
        ks = maKidSets[fa.mIx];
        
        j=0;

        kid = ks.maKids[j];

        mm = kid.mAffine.mMatrix.preMul(fa.mMatrix);

        kid_ix = fa.mIx;

        ds = mScale * mm.GetRadius() * curZoom;

        if (ds > threshold)
        {
          int kidid2 = GetCcs(fa, kid_ix, j);

          FractalEntry fek2 = new FractalEntry(fa.mLevel + 1, kid_ix, kidid2, mm, fa.mId);
          fek2.mfLeft = mleft1;
          fek2.pa_rix = my_rix;
      
          maFractalEntrys.add(fek2);
        }

        j = 1;

        kid = ks.maKids[j];

        mm = kid.mAffine.mMatrix.preMul(fa.mMatrix);

        ds = mScale * mm.GetRadius() * curZoom;

        if (ds > threshold)
        {
          int kidid2 = GetCcs(fa, kid_ix, j);

          FractalEntry fek2 = new FractalEntry(fa.mLevel + 1, kid_ix, kidid2, mm, fa.mId);
          fek2.mfLeft = mleft2;
          fek2.pa_rix = my_rix;
      
          maFractalEntrys.add(fek2);
        }
      }
    }
      

    // Shifts every level list down two places so that level 2 becomes index 0, dropping levels 0
    // and 1 and nulling the top two slots.
    int nl1 = maaFractalRecords.length;

    for (int l = 2; l < nl1; l++)
    {
      maaFractalRecords[l - 2] = maaFractalRecords[l];
    }
    
    maaFractalRecords[nl1 - 2] = null;
    maaFractalRecords[nl1 - 1] = null;

  }

  @Override
  public int GetNof()
  {
    return nf0;
  }

  /**
   * GetNoc sizes maCorners and maSides in Construct.
   */
  @Override
  public int GetNoc()
  {
    return nf0;
  }

 @Override
  public int GetNos()
  {
    return nf0;
  }


  /**
   * One point list, holding corners 0 and 1.
   */
  @Override
  public int GetNop()
  {
    return 1;
  }


  @Override
  public int GetNom()
  {
    return 4;
  }

  @Override
  public int GetNofOrientations()
  {
    return 4;
  }
}
