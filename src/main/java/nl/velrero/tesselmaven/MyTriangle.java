/*
 * Triangle used to test points and map them onto a second triangle. Prepare must run after
 * construction to build the three edge lines and the determinant that Contains and Back rely on.
 * The GetMin and GetMax methods give an integer bounding box rounded outward.
 */
package nl.velrero.tesselmaven;

import javafx.geometry.Point2D;

public class MyTriangle{
    public Point2D mP1;
    public Point2D mP2;
    public Point2D mP3;
    public MyLine mP12;
    public MyLine mP23;
    public MyLine mP31;
    private double mDet;

    
    public MyTriangle(Point2D p1, Point2D p2, Point2D p3) {
        mP1=p1; 
        mP2=p2; 
        mP3=p3;
        }

    public void Prepare(){
        mP12 = new MyLine(mP1,mP2);
        mP23 = new MyLine(mP2,mP3);
        mP31 = new MyLine(mP3,mP1);

        mDet = mP23.dx*mP31.dy-mP23.dy*mP31.dx;
        }

    public int GetMinX(){

        double m = Math.min(mP1.getX(),mP2.getX());
        m = Math.min(m,mP3.getX());

        return (int)(Math.floor(m));
    }        
        
    public int GetMaxX(){

        double m = Math.max(mP1.getX(),mP2.getX());
        m = Math.max(m,mP3.getX());

        return (int)(Math.ceil(m));
    }        

    public int GetMinY(){

        double m = Math.min(mP1.getY(),mP2.getY());
        m = Math.min(m,mP3.getY());

        return (int)(Math.floor(m));
    }

    public int GetMaxY(){

        double m = Math.max(mP1.getY(),mP2.getY());
        m = Math.max(m,mP3.getY());

        return (int)(Math.ceil(m));
    }        

    /**
     * A point is inside when it lies on the non-negative side, within THRES, of all three edges,
     * so vertex order matters. The triangle (0,0),(0,1),(1,0) contains (0.2,0.2), but the reversed
     * order does not.
     */
    public boolean Contains(double x, double y){
       if(!mP12.AtInside(x,y)) return false;
       if(!mP23.AtInside(x,y)) return false;
       if(!mP31.AtInside(x,y)) return false;
       return true;
       }

     // Maps a point via its barycentric coordinates onto the corresponding point of trcircle
     public Point2D Back(double x, double y, MyTriangle trcircle){
         // Barycentric weights are taken relative to mP3: mP1 gives labda1=1, and mP3 puts all
         // weight on labda3. Collinear vertices make mDet 0.
         double delx = x-mP3.getX();
         double dely = y-mP3.getY();

         double labda1 = (mP23.dx*dely-mP23.dy*delx)/mDet;
         double labda2 = (mP31.dx*dely-mP31.dy*delx)/mDet;
         double labda3 = 1-labda1-labda2;
         Point2D pc1 = trcircle.mP1.multiply(labda1);
         Point2D pc2 = trcircle.mP2.multiply(labda2);
         Point2D pc3 = trcircle.mP3.multiply(labda3);
         pc1 = pc1.add(pc2);
         pc1 = pc1.add(pc3);

         return pc1;
        }
};
