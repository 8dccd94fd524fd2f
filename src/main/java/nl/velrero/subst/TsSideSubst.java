/*
 * Extends TsSide with the frame a side belongs to and a second frame index; Subst_Vierstein passes
 * its prototile index and 0.
 */
package nl.velrero.subst;

import nl.velrero.tesselmaven.TsSide;

public class TsSideSubst extends TsSide {
    public int mFrame;
    public int mOtherFrame;

    public TsSideSubst(int mySide, int ixc1, int ixc2, int type, int otherSide,
                       int frame, int otherFrame) {
        super(mySide, ixc1, ixc2, type, otherSide);
        mFrame = frame;
        mOtherFrame = otherFrame;
    }
}
