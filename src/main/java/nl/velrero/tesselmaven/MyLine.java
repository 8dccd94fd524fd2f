/*
 * Line through two points, stored as direction (dx,dy) and offset dc. Where(x,y) is zero on the
 * line, and its sign tells which side a point is on.
 */
package nl.velrero.tesselmaven;

import javafx.geometry.Point2D;

public class MyLine{

    public double dy;
    public double dx;
    public double dc;
    public double dl;   // projection of the start point on the line direction, used to locate a point along the line
    private final static double THRES = 0.000001;

    public MyLine(Point2D p1, Point2D p2){
    dy = p2.getY()-p1.getY();
    dx = p2.getX()-p1.getX();
    dc = p1.getY()*dx-p1.getX()*dy;
    dl=  p1.getX()*dx+p1.getY()*dy;
    }

    public double Where(double x, double y){
        return x*dy-y*dx+dc;
    }

    public boolean AtInside(double x, double y){
        return Where(x,y)>= -THRES;
        }
        
    /**
     * Adds the perpendicular distance to how far the projection lies beyond the segment ends. For
     * p1=(0,0), p2=(2,0) and point (3,1): 1 + 0.5*2 = 2.
     */
    public double Distance(double x, double y){
        double dr = Math.sqrt(dx*dx+dy*dy);
        double dPerpendicular = -Where(x,y)/dr;
        dPerpendicular = Math.abs(dPerpendicular);
        
        double labda = (x*dx+y*dy-dl)/(dr*dr);
        if(labda<0)
            dPerpendicular+=-labda*dr;
        else if(labda>1.0)
            dPerpendicular+=(labda-1.0)*dr;
            
        return dPerpendicular;
    }        
};
