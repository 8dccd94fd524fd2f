/*
 * Cuts a background image into masked tiles for a tessellation described by a TsConfig, and builds
 * rotated, reflected or scaled copies of those tiles. A transform method (CreateTransform,
 * CreateTransformAperiodic, CreateTransformSubst or CreateTransformMG) fills mTesselMatrices and
 * records the zoom and offset that the pattern builders later use to map outline points to pixels.
 * The builders draw each frame's outline into a blank MyImage. They turn it into a mask with
 * FillMask seeded at (0,0) followed by InvertMask, and apply that mask to the background. Each
 * result is stored in mTesselPatterns with a reference point. Copies are made by cloning a matrix,
 * measuring the bounding box of the transformed outline, shifting that box into the image and
 * resampling. Intermediate images are written to files whose names start with mOutput.
 */
package nl.velrero.tesselmaven;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Point2D;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;

import nl.velrero.gen.MyMatrix;

public class TesselImage
{
	/**
	 * Prefix for every file that MyUtil.QuickSave writes in this class; each call appends its own
	 * name and index.
	 */
	private static String mOutput = "D:\\WORKSPACES\\A_TISSELLATOR\\IMAGES\\test_img_";

	private TsConfig mTsConfig;				// this is the tessellations description containing geometric data

	/**
	 * Zoom and offset saved by the transform methods. Every pattern builder maps outline points as
	 * point * zoom + offset with these values, so they must match the view the tiles are meant
	 * for. The defaults are zoom 1 and offset (0,0).
	 */
	private double mOrgCurZoom = 1.0;
	private Point2D mOrgCurOffset = new Point2D(0,0);

	private MyImage mTesselPattern;		// unique tessellation grid in combination with mask;
											//     offset relative to this part of the grid is: mTesselPattern.mReference + offset

	public MyImage[] mTesselPatterns;// array containing transformed versions of mTesselPattern
	
	/**
	 * Stays null until a transform method runs. Slot 0 is the identity in most CreateTransform
	 * cases. CreateTesselPatterns and CreatePatterns index this array by pattern number, so its
	 * length must cover the pattern count that the config reports.
	 */
	public MyMatrix[] mTesselMatrices = null;

	public TesselImage(TsConfig tsConfig)
	{
		mTsConfig = tsConfig;
	}

	
	/**
	 * Chooses the symmetry matrices from mMajor, then mMinor. Unlisted minor values under majors 1
	 * and 3, and any major not listed, leave mTesselMatrices as it was, which is null on a fresh
	 * instance. Under majors 2, 4 and 12, unlisted minors get a single identity matrix. zoom and
	 * offset are stored before the switch, so they are updated even when no case matches.
	 */
	public void CreateTransform(double curZoom, Point2D curOffset)
	{
		mOrgCurZoom = curZoom;
		mOrgCurOffset = curOffset;

		switch(mTsConfig.mMajor)
		{
		case 1 :	
			switch(mTsConfig.mMinor)
			{
			case 39 :	
			case 88 :	
			case 90 :	
				// 6-fold rotational symmetry  
				mTesselMatrices = new MyMatrix[6];
				mTesselMatrices[0] = new MyMatrix();
				for(int r=1 ; r<6 ; r++)
				{
					// For r = 1..5 the angle is 60°, 120°, …, 300°, and it is applied negated. For
					// example, r = 2 gives 2π/3 and a rotation by -120°.
					double angle = (r*Math.PI)/3.0;
					mTesselMatrices[r] = MyMatrix.Rotate(-angle);
				}
			    break;
			case 79 :	
			case 179 :	
				// 4-fold rotational symmetry  
				mTesselMatrices = new MyMatrix[4];
				mTesselMatrices[0] = new MyMatrix();
				for(int r=1 ; r<4 ; r++)
				{
					// For r = 1..3 the angle is 90°, 180° and 270°, each applied as a negative
					// rotation.
					double angle = (r*Math.PI)/2.0;
					mTesselMatrices[r] = MyMatrix.Rotate(-angle);
				}			
				break;
			case  84 :	
			{	
				mTesselMatrices = new MyMatrix[2];
				mTesselMatrices[0] = new MyMatrix();
				double angle = Math.PI;
				mTesselMatrices[1] = MyMatrix.Rotate(angle);
				break;
			}
			case  86 :	
			{	
				mTesselMatrices = new MyMatrix[4];
				mTesselMatrices[0] = new MyMatrix();				// properties:  180 deg rot and V-refl possible
				// The direction from corner 2 to corner 1 sets the axis for the reflection. For
				// example, corners 1 = (0,1) and 2 = (0,0) give dir12 = (0,1) and angle12 = π/2.
				Point2D dir12 = mTsConfig.maCorners[1].subtract(mTsConfig.maCorners[2]);
				double angle12 = Math.atan2(dir12.getY(), dir12.getX());
				MyMatrix mr2a = MyMatrix.Rotate(-angle12);
				MyMatrix mr2b = MyMatrix.FlipVertical();
				MyMatrix mr2c = MyMatrix.Rotate(angle12);
					
				// Rotating by -angle12, flipping and rotating back by angle12 ties the vertical
				// flip to that corner direction instead of to the image axes.
				MyMatrix mr2r = mr2a.preMul(mr2b);
				mTesselMatrices[1] = mr2r.preMul(mr2c);
				mTesselMatrices[2] = MyMatrix.Rotate(Math.PI);
				// Slot 3 is the reflection of slot 1 combined with the half-turn held in slot 2.
				mTesselMatrices[3] = mTesselMatrices[1].preMul(MyMatrix.Rotate(Math.PI));
				break;
			}
			default :	
				break;
			}
			break;
		case 2 :	
			switch(mTsConfig.mMinor)
			{
			case 31 :	
				// 6-fold rotational symmetry  
				mTesselMatrices = new MyMatrix[6];
				mTesselMatrices[0] = new MyMatrix();
				for(int r=1 ; r<6 ; r++)
				{
					double angle = (r*Math.PI)/3.0;
					mTesselMatrices[r] = MyMatrix.Rotate(-angle);
				}
			    break;
			case 33 :	
			case 34 :	
			case 36 :	
				// 3-fold rotational symmetry  
				mTesselMatrices = new MyMatrix[3];
				mTesselMatrices[0] = new MyMatrix();
				for(int r=1 ; r<3 ; r++)
				{
					double angle = (r*2.0*Math.PI)/3.0;
					mTesselMatrices[r] = MyMatrix.Rotate(-angle);
				}
			    break;
			case 43 :	
			case 44 :	
			case 69 :	
			{	// 2-fold rotational symmetry 
				mTesselMatrices = new MyMatrix[2];
				mTesselMatrices[0] = new MyMatrix();	// properties:  180 deg rot and H-refl possible
				
				// maRefIndices picks two corners. Their direction is measured in the current
				// corners and in the reference corners, so the reflection axis follows any
				// rotation the shape has gone through since the reference was taken.
				int ix1 = mTsConfig.maRefIndices[1];
				int ix0 = mTsConfig.maRefIndices[0];
				Point2D dirn = mTsConfig.maCorners[ix1].subtract(mTsConfig.maCorners[ix0]);
				double angle_now = Math.atan2(dirn.getY(), dirn.getX());
				
				Point2D dir0 = mTsConfig.maRefCorners[ix1].subtract(mTsConfig.maRefCorners[ix0]);
				double angle_org = Math.atan2(dir0.getY(), dir0.getX());
			
				Common.println(String.format("dir org: %7.3f deg , now: %7.3f deg",Math.toDegrees(angle_org), Math.toDegrees(angle_now)));
				// The angle is the turn from the current direction back to the reference one. For
				// example, org 90° and now 60° give 30°.
				double angle = angle_org - angle_now;
				
				MyMatrix mat1 = MyMatrix.Rotate(angle);
				MyMatrix mat2 = MyMatrix.FlipHorizontal();
				MyMatrix mat3 = MyMatrix.Rotate(-angle);
				
				// The horizontal flip is wrapped by rotations of +angle and -angle, so the flip
				// acts relative to the reference-corner direction.
				MyMatrix mm2 = mat1.preMul(mat2);
				mTesselMatrices[1] = mm2.preMul(mat3);
				break;
			}
			
			case 46 :	
			case 47 :	
			case 66 :	
			{	// 2-fold rotational symmetry  
				mTesselMatrices = new MyMatrix[2];
				mTesselMatrices[0] = new MyMatrix();	// properties:  180 deg rot 
			    double angle = Math.PI;
				mTesselMatrices[1] = MyMatrix.Rotate(angle);
				break;
			}
	
			case 51 :	
			{	
				mTesselMatrices = new MyMatrix[4];
				mTesselMatrices[0] = new MyMatrix();	// properties:  180 deg rot and H-refl
				// In this case slot 2 is the half-turn and slot 1 is the reflection combined with
				// it. The slot order differs from cases 52, 53 and 25, and callers pick matrices
				// by slot number.
				mTesselMatrices[2] = MyMatrix.Rotate(Math.PI);
			
				
				int ix0 = mTsConfig.maRefIndices[0];
				int ix1 = mTsConfig.maRefIndices[1];
				
				Point2D dir21 = mTsConfig.maCorners[2].subtract(mTsConfig.maCorners[1]);
				Point2D dir30 = mTsConfig.maCorners[3].subtract(mTsConfig.maCorners[0]);
				// The sum of the edges corner 1→2 and corner 0→3 points along their average
				// direction. For example, (1,0) + (1,0.2) = (2,0.2), which gives about 5.7°.
				Point2D dir_t = dir21.add(dir30);
				double angle12 = Math.atan2(dir_t.getY(), dir_t.getX());
				
				MyMatrix mr2a = MyMatrix.Rotate(-angle12);
				MyMatrix mr2b = MyMatrix.FlipVertical();
				MyMatrix mr2c = MyMatrix.Rotate(angle12);
					
				MyMatrix mr2r = mr2a.preMul(mr2b);
				mTesselMatrices[3] = mr2r.preMul(mr2c);
				mTesselMatrices[1] = mTesselMatrices[3].preMul(mTesselMatrices[2]);
					
				
				break;
			}
				
			case 52 :	
			{
				mTesselMatrices = new MyMatrix[4];
				mTesselMatrices[0] = new MyMatrix();	// properties:  180 deg rot and H-refl  
				mTesselMatrices[3] = MyMatrix.Rotate(Math.PI);
			
				
				int ix0 = mTsConfig.maRefIndices[0];
				int ix1 = mTsConfig.maRefIndices[1];
				
				// The axis runs from corner ix1 to corner ix0. Note that the subtraction order is
				// the reverse of cases 43 and 73.
				Point2D dir12 = mTsConfig.maCorners[ix0].subtract(mTsConfig.maCorners[ix1]);
				double angle12 = Math.atan2(dir12.getY(), dir12.getX());
				
				MyMatrix mr2a = MyMatrix.Rotate(-angle12);
				MyMatrix mr2b = MyMatrix.FlipHorizontal();
				MyMatrix mr2c = MyMatrix.Rotate(angle12);
					
				MyMatrix mr2r = mr2a.preMul(mr2b);
				mTesselMatrices[1] = mr2r.preMul(mr2c);
				// Slot 2 is the horizontal reflection of slot 1 combined with the half-turn in
				// slot 3.
				mTesselMatrices[2] = mTesselMatrices[1].preMul(mTesselMatrices[3]);
				
				break;
			}
	
			case 53 :	
			{
				mTesselMatrices = new MyMatrix[4];
				mTesselMatrices[0] = new MyMatrix();	// properties:  180 deg rot 
			    mTesselMatrices[1] = MyMatrix.Rotate(Math.PI);
				
				// The reflection axis is the diagonal from corner 1 to corner 3.
				Point2D dir3 = mTsConfig.maCorners[3].subtract(mTsConfig.maCorners[1]);
				double angle3 = Math.atan2(dir3.getY(), dir3.getX());
				
				MyMatrix mr2a = MyMatrix.Rotate(-angle3);
				MyMatrix mr2b = MyMatrix.FlipHorizontal();
				MyMatrix mr2c = MyMatrix.Rotate(angle3);
					
				MyMatrix mr2r = mr2a.preMul(mr2b);
				mTesselMatrices[2] = mr2r.preMul(mr2c);
				mTesselMatrices[3] = mTesselMatrices[2].preMul(MyMatrix.Rotate(Math.PI));
					
				break;
			}
			case 55 :	
			case 61 :	
			case 62 :	
			case 71 :	
				// 4-fold rotational symmetry  
				mTesselMatrices = new MyMatrix[4];
				mTesselMatrices[0] = new MyMatrix();
				for(int r=1 ; r<4 ; r++)
				{
					double angle = (r*Math.PI)/2.0;
					mTesselMatrices[r] = MyMatrix.Rotate(-angle);
				}			
				break;
			case 73 :	
			{	// 2-fold rotational symmetry + 2-fold non-rotational symmetry
				mTesselMatrices = new MyMatrix[4];
				mTesselMatrices[0] = new MyMatrix();
				int ix1 = mTsConfig.maRefIndices[1];
				int ix0 = mTsConfig.maRefIndices[0];
				Point2D dirn = mTsConfig.maCorners[ix1].subtract(mTsConfig.maCorners[ix0]);
				double angle_now = Math.atan2(dirn.getY(), dirn.getX());
				
				Point2D dir0 = mTsConfig.maRefCorners[ix1].subtract(mTsConfig.maRefCorners[ix0]);
				double angle_org = Math.atan2(dir0.getY(), dir0.getX());
				Common.println(String.format("dir org: %7.3f deg , now: %7.3f deg",Math.toDegrees(angle_org), Math.toDegrees(angle_now)));
				// The angle is the same reference-to-current turn as in cases 43/44/69, but the
				// two reflections below end with rotations that differ by a half-turn (π/2 - angle
				// versus -π/2 - angle).
				double angle = angle_org - angle_now;
				
				MyMatrix mat1 = MyMatrix.Rotate(angle);
				MyMatrix mat2 = MyMatrix.FlipHorizontal();
				MyMatrix mat3 = MyMatrix.Rotate(Math.PI/2-angle);
				
				MyMatrix mm2 = mat1.preMul(mat2);
				mTesselMatrices[1] = mm2.preMul(mat3);
			
				// Slot 2 is a pure half-turn, placed between the two reflected variants in slots 1
				// and 3.
				mTesselMatrices[2] = MyMatrix.Rotate(Math.PI);
				
				MyMatrix mat3r = MyMatrix.Rotate(-Math.PI/2-angle);
				mTesselMatrices[3] = mm2.preMul(mat3r);
				
				break;
			}
	
			
			default :
				mTesselMatrices = new MyMatrix[1];
				mTesselMatrices[0] = new MyMatrix();	// properties:  just identity	
				break;
			}
			break;
		case 3 :	
			switch(mTsConfig.mMinor)
			{
			case 21 :	
			case 121 :	
				// 6-fold rotational symmetry  
				mTesselMatrices = new MyMatrix[6];
				mTesselMatrices[0] = new MyMatrix();
				for(int r=1 ; r<6 ; r++)
				{
					double angle = (r*Math.PI)/3.0;
					mTesselMatrices[r] = MyMatrix.Rotate(-angle);
				}
			    break;
			case 23 :	
			{	// 2-fold rotational symmetry  
				mTesselMatrices = new MyMatrix[2];
				mTesselMatrices[0] = new MyMatrix();	// properties:  180 deg rot and V-refl possible
			    double angle = Math.PI;
				mTesselMatrices[1] = MyMatrix.Rotate(angle);
				break;
			}
			case 25 :	
			{	
				mTesselMatrices = new MyMatrix[4];
				mTesselMatrices[0] = new MyMatrix();	// properties:  180 deg rot and V-refl possible
				
				int ix0 = mTsConfig.maRefIndices[0];
				int ix1 = mTsConfig.maRefIndices[1];
				// The axis runs from the maRefIndices[1] corner to the maRefIndices[0] corner.
				Point2D dir12 = mTsConfig.maCorners[ix0].subtract(mTsConfig.maCorners[ix1]);
				double angle12 = Math.atan2(dir12.getY(), dir12.getX());
				
				MyMatrix mr2a = MyMatrix.Rotate(-angle12);
				MyMatrix mr2b = MyMatrix.FlipVertical();
				MyMatrix mr2c = MyMatrix.Rotate(angle12);
					
				MyMatrix mr2r = mr2a.preMul(mr2b);
				mTesselMatrices[1] = mr2r.preMul(mr2c);
				
				double angle = Math.PI;
				MyMatrix mRot = MyMatrix.Rotate(angle);
				
				// Slot 2 is the reflection combined with the half-turn, and slot 3 is the bare
				// half-turn.
				mTesselMatrices[2] = mTesselMatrices[1].preMul(mRot);
				mTesselMatrices[3] = mRot;
				
				break;
			}
			case 27 :	
			{	
				mTesselMatrices = new MyMatrix[4];
				mTesselMatrices[0] = new MyMatrix();	// properties:  180 deg rot and V-refl possible
				
				// The axis here runs between two derived points, those GetCornerMid returns for
				// corner pairs (0,4) and (1,3), rather than between two plain corners.
				Point2D  ref04 = mTsConfig.GetCornerMid(0, 4);
				Point2D  ref13 = mTsConfig.GetCornerMid(1, 3);
				
				Point2D dir12 = ref13.subtract(ref04);
				double angle12 = Math.atan2(dir12.getY(), dir12.getX());
				
				MyMatrix mr2a = MyMatrix.Rotate(-angle12);
				MyMatrix mr2b = MyMatrix.FlipVertical();
				MyMatrix mr2c = MyMatrix.Rotate(angle12);
					
				MyMatrix mr2r = mr2a.preMul(mr2b);
				mTesselMatrices[1] = mr2r.preMul(mr2c);
				
				double angle = Math.PI;
				MyMatrix mRot = MyMatrix.Rotate(angle);
				
				mTesselMatrices[2] = mTesselMatrices[1].preMul(mRot);
				mTesselMatrices[3] = mRot;
				
				break;
			}
				
			case 28 :	
			case 29 :	
				// 4-fold rotational symmetry  
				mTesselMatrices = new MyMatrix[4];
				mTesselMatrices[0] = new MyMatrix();
				for(int r=1 ; r<4 ; r++)
				{
					double angle = (r*Math.PI)/2.0;
					mTesselMatrices[r] = MyMatrix.Rotate(-angle);
				}			
				break;
	
			
			default :
				break;
			}
			break;
		case 4 :	
			switch(mTsConfig.mMinor)
			{
			case 2 :	
			{	// 2-fold rotational symmetry  
				mTesselMatrices = new MyMatrix[2];
				mTesselMatrices[0] = new MyMatrix();	// properties:  180 deg rot and V-refl possible
				
				int ix0 = mTsConfig.maRefIndices[0];
				int ix1 = mTsConfig.maRefIndices[1];
				// This case has one reflection only: a vertical flip about the maRefIndices corner
				// direction, with no half-turn slot.
				Point2D dir12 = mTsConfig.maCorners[ix0].subtract(mTsConfig.maCorners[ix1]);
				
				double angle12 = Math.atan2(dir12.getY(), dir12.getX());
				
				MyMatrix mr2a = MyMatrix.Rotate(-angle12);
				MyMatrix mr2b = MyMatrix.FlipVertical();
				MyMatrix mr2c = MyMatrix.Rotate(angle12);
					
				MyMatrix mr2r = mr2a.preMul(mr2b);
				mTesselMatrices[1] = mr2r.preMul(mr2c);
					
				break;
			}	
			case 3 :	
			{	// 2-fold rotational symmetry 
				mTesselMatrices = new MyMatrix[2];
				mTesselMatrices[0] = new MyMatrix();	// properties:  180 deg rot and H-refl possible
				int ix0 = mTsConfig.maRefIndices[0];
				int ix1 = mTsConfig.maRefIndices[1];
				// Built like minor 2, but with a horizontal flip.
				Point2D dir12 = mTsConfig.maCorners[ix0].subtract(mTsConfig.maCorners[ix1]);
				double angle12 = Math.atan2(dir12.getY(), dir12.getX());
				MyMatrix mr2a = MyMatrix.Rotate(-angle12);
				MyMatrix mr2b = MyMatrix.FlipHorizontal();
				MyMatrix mr2c = MyMatrix.Rotate(angle12);
				
				MyMatrix mr2r = mr2a.preMul(mr2b);
				mTesselMatrices[1] = mr2r.preMul(mr2c);
				
				break;
			}
			case 4:
			{
				// 2-fold rotational symmetry 
				mTesselMatrices = new MyMatrix[2];
				mTesselMatrices[0] = new MyMatrix();	// properties:  180 deg rot and H-refl possible
				double angle = Math.PI;
				mTesselMatrices[1] = MyMatrix.Rotate(angle);
				break;
			}
			case 5:
			{
				mTesselMatrices = new MyMatrix[4];
				mTesselMatrices[0] = new MyMatrix();	// properties:  180 deg rot and V-refl possible
				
				int ix0 = mTsConfig.maRefIndices[0];
				int ix1 = mTsConfig.maRefIndices[1];
				Point2D dir02 = mTsConfig.maCorners[ix0].subtract(mTsConfig.maCorners[ix1]);
				double angle3 = Math.atan2(dir02.getY(), dir02.getX());
				
				MyMatrix mr2a = MyMatrix.Rotate(-angle3);
				MyMatrix mr2b = MyMatrix.FlipVertical();
				MyMatrix mr2c = MyMatrix.Rotate(angle3);
					
				MyMatrix mr2r = mr2a.preMul(mr2b);
				mTesselMatrices[1] = mr2r.preMul(mr2c);
				
				
				// mr2a and mr2c are reused, so slots 1 and 2 are the vertical and the horizontal
				// flip about the same axis.
				MyMatrix mr3b = MyMatrix.FlipHorizontal();
				MyMatrix mr3r = mr2a.preMul(mr3b);
				mTesselMatrices[2] = mr3r.preMul(mr2c);
				
				mTesselMatrices[3] = MyMatrix.Rotate(Math.PI);
				
				break;
			}
			case 6:
			{
				mTesselMatrices = new MyMatrix[4];
				mTesselMatrices[0] = new MyMatrix();	// properties:  180 deg rot and V-refl possible
				
				mTesselMatrices[1] = MyMatrix.Rotate(Math.PI);
				
				Point2D dir21 = mTsConfig.maCorners[2].subtract(mTsConfig.maCorners[1]);
				Point2D dir03 = mTsConfig.maCorners[0].subtract(mTsConfig.maCorners[3]);
				// dir21 - dir03 equals (c2 - c1) + (c3 - c0), which is the same edge sum that
				// major 2 minor 51 uses for its axis.
				Point2D dir_d = dir21.subtract(dir03);
				double angle3 = Math.atan2(dir_d.getY(), dir_d.getX());
				
				MyMatrix mr2a = MyMatrix.Rotate(-angle3);
				MyMatrix mr2b = MyMatrix.FlipHorizontal();
				MyMatrix mr2c = MyMatrix.Rotate(angle3);
					
				MyMatrix mr2r = mr2a.preMul(mr2b);
				mTesselMatrices[2] = mr2r.preMul(mr2c);
				mTesselMatrices[3] = mTesselMatrices[2].preMul(mTesselMatrices[1]);
				
				break;
			}
			// These minors rotate by +120° and +240°, while the other rotation cases use negative
			// angles.
			case  7 :			case 10 :			case 11 :			case 16 :			case 110 :			case 111 :	
				// 3-fold rotational symmetry  
				mTesselMatrices = new MyMatrix[3];
				mTesselMatrices[0] = new MyMatrix();
				mTesselMatrices[1] = MyMatrix.Rotate(2*Math.PI/3.0);
				mTesselMatrices[2] = MyMatrix.Rotate(4*Math.PI/3.0);
			   break;
			case 13 :	
				// 2-fold rotational symmetry  
				mTesselMatrices = new MyMatrix[2];
				mTesselMatrices[0] = new MyMatrix();
				mTesselMatrices[1] = MyMatrix.Rotate(Math.PI);
			   break;
				
			default :	
				mTesselMatrices = new MyMatrix[1];
				mTesselMatrices[0] = new MyMatrix();
				break;
			}
			break;
		case 11 :	
			switch(mTsConfig.mMinor)
			{
	
			case 2 :	
				// quadrilateral
				mTesselMatrices = new MyMatrix[1];
				// The spiral-type majors have no identity slot. Each matrix is a rotation with
				// AddScale applied, using the angle and ratio fields of the matching config
				// object.
				mTesselMatrices[0] = MyMatrix.Rotate(mTsConfig.mFathQuad.angle_a);
				mTesselMatrices[0].AddScale(mTsConfig.mFathQuad.s);
					

				break;

			case 3 :	
				// mirror
				mTesselMatrices = new MyMatrix[2];
				mTesselMatrices[0] = MyMatrix.Rotate(-mTsConfig.mFathMirror.angle_b);
				mTesselMatrices[0].AddScale(mTsConfig.mFathMirror.s);
					
				break;
			case 4 :	// triangle
			case 5 :	// triangle
			case 6 :	// triangle
				mTesselMatrices = new MyMatrix[1];
				mTesselMatrices[0] = MyMatrix.Rotate(mTsConfig.mFathTriangle.angle_a);
				mTesselMatrices[0].AddScale(mTsConfig.mFathTriangle.s);
				break;
		
			case 7 :	// double spiral
				mTesselMatrices = new MyMatrix[2];
				// The two spiral arms use separate angle and ratio pairs, and the second angle is
				// negated.
				mTesselMatrices[0] = MyMatrix.Rotate(mTsConfig.mFathSpiralDouble.mAngle1);
				mTesselMatrices[0].AddScale(mTsConfig.mFathSpiralDouble.mRatio1);
				mTesselMatrices[1] = MyMatrix.Rotate(-mTsConfig.mFathSpiralDouble.mAngle2);
				mTesselMatrices[1].AddScale(mTsConfig.mFathSpiralDouble.mRatio2);
				break;
			case 8 :	// hexagon spiral
			case 9 :	// hexagon spiral
			case 10 :	// hexagon spiral
			case 11 :	// hexagon spiral
				mTesselMatrices = new MyMatrix[2];	// first sigma, then tau
				// The slots hold the config's own sigma and tau matrix objects, not clones.
				mTesselMatrices[0] = mTsConfig.mFathSpiralHexagon.matSigma;
				mTesselMatrices[1] = mTsConfig.mFathSpiralHexagon.matTau;
				break;
			
			}
			break;
			
			
		case 12 :
			switch(mTsConfig.mMinor)
			{
			case 2021 :	
			case 2031 :	
			case 2431 :	
			{	
				mTesselMatrices = new MyMatrix[2];
				mTesselMatrices[0] = new MyMatrix();
				
				// The axis is the direction of corner 0 seen from the coordinate origin. For
				// example, corner (1,1) gives 45°.
				Point2D pt0 = mTsConfig.maCorners[0];
				double angle0 = Math.atan2(pt0.getY(), pt0.getX());
				
				MyMatrix m3a = MyMatrix.Rotate(-angle0);
				MyMatrix m3b = MyMatrix.FlipVertical();
				MyMatrix m3c = MyMatrix.Rotate(angle0);
					
				MyMatrix m3r = m3a.preMul(m3b);
				mTesselMatrices[1] = m3r.preMul(m3c);
				
				break;
			}
			case 2441 :	
			case 2691 :	
			{	
				mTesselMatrices = new MyMatrix[2];
				mTesselMatrices[0] = new MyMatrix();
				
				// Same as the case above, but it uses corner 1.
				Point2D pt0 = mTsConfig.maCorners[1];
				double angle0 = Math.atan2(pt0.getY(), pt0.getX());
				
				MyMatrix m3a = MyMatrix.Rotate(-angle0);
				MyMatrix m3b = MyMatrix.FlipVertical();
				MyMatrix m3c = MyMatrix.Rotate(angle0);
					
				MyMatrix m3r = m3a.preMul(m3b);
				mTesselMatrices[1] = m3r.preMul(m3c);
				
				break;
			}
			default :
				mTesselMatrices = new MyMatrix[1];
				mTesselMatrices[0] = new MyMatrix();	// properties:  just identity	
				break;
			}
			break;
		}
	}
	
	/**
	 * Draws every frame's outline as one polyline per side into a new w×h image, using the given
	 * zoom, offset and color instead of the saved ones. Under major 13, frames whose frame matrix
	 * is null are skipped. Major 14 uses the frame matrix as returned, and all other majors use
	 * the identity. Each side list must hold at least one point.
	 */
	public MyImage CreateOutlineImage(int w, int h, double zoom, Point2D offset, Color color)
	{
		MyImage mim = new MyImage(w, h);
		List<MyPointX>[] aPointsPerSide = null;
		for(int f=0; f<mTsConfig.mNoFrames ; f++)
		{
			aPointsPerSide = mTsConfig.maFrames[f].mPointsPerSide;
			MyMatrix mm = new MyMatrix();
			switch(mTsConfig.mMajor)
			{
			case 13 :		// aperiodic
				mm = mTsConfig.mTessellation.GetFrameMatrix(f);
				if(mm==null)
					continue;
				break;
			case 14 :		// fractal
				mm = mTsConfig.mTessellation.GetFrameMatrix(f);
			
				break;
			}
			for(int i=0 ; i<mTsConfig.maFrames[f].mNoSides; i++)
			{
				int n = aPointsPerSide[i].size();
				MyPointX p0 = aPointsPerSide[i].get(0);
				
				// The frame matrix is applied before zoom and offset. For example, point (2,3)
				// with zoom 10 and offset (5,5) maps to (25,35), which is then rounded to whole
				// pixels for DrawLine.
				Point2D p0p = mm.postMul(p0.p);
				Point2D pp0 = p0p.multiply(zoom).add(offset);
				
				for(int j=1; j<n ; j++)
				{
					MyPointX p1 = aPointsPerSide[i].get(j);
					
					Point2D p1p = mm.postMul(p1.p);
					Point2D pp1 = p1p.multiply(zoom).add(offset);
					
					mim.DrawLine((int)Math.round(pp0.getX()),(int)Math.round(pp0.getY()),(int)Math.round(pp1.getX()),(int)Math.round(pp1.getY()),color);
					pp0 = pp1;
				}
			}
		}
		return mim;
	}
	
	/**
	 * Starting bounds for the min/max scans. If no points are scanned, the result keeps these
	 * values (xmin 1e9, xmax -1e9).
	 */
	final static double HUGE=1.0e9;
	
	/**
	 * Returns {xmin, xmax, ymin, ymax} of all outline points of all frames after zoom and offset
	 * and then tm. No frame matrix is applied here, unlike the outline drawing.
	 */
	public double[] GetRangeTransformedPoints(MyMatrix tm, double zoom, Point2D offset)
	{
		double xmin= HUGE;
		double xmax=-HUGE;
		double ymin= HUGE;
		double ymax=-HUGE;
		
		List<MyPointX>[] aPointsPerSide = null;
		for(int f=0; f<mTsConfig.mNoFrames ; f++)
		{
			aPointsPerSide = mTsConfig.maFrames[f].mPointsPerSide;
		
			for(int i=0 ; i<mTsConfig.maFrames[f].mNoSides; i++)
			{
				int n = aPointsPerSide[i].size();
				
				for(int j=0; j<n ; j++)
				{
					MyPointX p = aPointsPerSide[i].get(j);
	
					Point2D pp = p.p.multiply(zoom).add(offset);
	
					Point2D tp = Transform(tm,pp);
					
					xmin = Math.min(xmin, tp.getX());
					xmax = Math.max(xmax, tp.getX());
					ymin = Math.min(ymin, tp.getY());
					ymax = Math.max(ymax, tp.getY());
				}
			}
		}
		return new double[] {xmin,xmax, ymin,ymax};
	}
	
	/**
	 * Stores the masked tile as mTesselPattern. CreateTesselPatterns and
	 * CreateTesselPatternsSubst(int) read it as their base image, and CreatePatterns uses its
	 * reference point.
	 */
	public void CreateMaskedImage(WritableImage image)
	{
		mTesselPattern = CreateTesselPattern(image);
	}
	
	/**
	 * Frame f is drawn in color f % 3, so adjacent frames get different colors.
	 */
	private Color[] olColors = {Color.BLUE, Color.GREEN, Color.RED};
	
	/**
	 * Draws all frame outlines at the saved zoom and offset on a blank canvas the size of image,
	 * then keeps only the pixels the inverted mask selects. The reference point is the first point
	 * of side 0 of frame 0, scaled and offset without any frame matrix.
	 */
	public MyImage CreateTesselPattern(WritableImage image)
	{
		MyImage mim = new MyImage((int)image.getWidth(),(int)image.getHeight());
		List<MyPointX>[] aPointsPerSide = null;
		for(int f=0; f<mTsConfig.mNoFrames ; f++)
		{
			aPointsPerSide = mTsConfig.maFrames[f].mPointsPerSide;
			MyMatrix mm = new MyMatrix();
			switch(mTsConfig.mMajor)
			{
			case 13 :		// aperiodic
				mm = mTsConfig.mTessellation.GetFrameMatrix(f);
				if(mm==null)
					continue;
				break;
			case 14 :		// fractal
				mm = mTsConfig.mTessellation.GetFrameMatrix(f);
			
				break;
			}
			
			for(int i=0 ; i<mTsConfig.maFrames[f].mNoSides; i++)
			{
				int n = aPointsPerSide[i].size();
				MyPointX p0 = aPointsPerSide[i].get(0);
				
				Point2D p0p = mm.postMul(p0.p);
				Point2D pp0 = p0p.multiply(mOrgCurZoom).add(mOrgCurOffset);
				
				for(int j=1; j<n ; j++)
				{
					MyPointX p1 = aPointsPerSide[i].get(j);
					
					Point2D p1p = mm.postMul(p1.p);
					Point2D pp1 = p1p.multiply(mOrgCurZoom).add(mOrgCurOffset);
					
					mim.DrawLine((int)Math.round(pp0.getX()),(int)Math.round(pp0.getY()),(int)Math.round(pp1.getX()),(int)Math.round(pp1.getY()),olColors[f%olColors.length]);
					
					pp0 = pp1;
				}
			}
			
		}
		MyUtil.QuickSave(mim.mImg, mOutput+"lines.png");
		
		// FillMask starts at pixel (0,0), and InvertMask flips its result. ExecuteMask then
		// applies the inverted mask to the background.
		int[][] fm = mim.FillMask(0, 0);
		int[][] fmi = MyImage.InvertMask(fm, mim.mw, mim.mh);
		
		WritableImage fImage = mim.ExecuteMask(fmi, image);
		
		MyUtil.QuickSave(fImage, mOutput+"mTesselPatterns0.png");
		aPointsPerSide = mTsConfig.maFrames[0].mPointsPerSide;
		MyPointX p00 = aPointsPerSide[0].get(0);
		Point2D p00ref = p00.p.multiply(mOrgCurZoom).add(mOrgCurOffset);
		
		MyImage tesselPatternImage = new MyImage(fImage);
		tesselPatternImage.mReference = p00ref;
		return tesselPatternImage;
	}
	
	/**
	 * Slot 0 is the untransformed mTesselPattern, so CreateMaskedImage must have run first. Each
	 * further slot r uses a clone of mTesselMatrices[r], which keeps the shared matrix free of the
	 * added translation.
	 */
	private void CreateTesselPatterns(int ntp)
	{
		mTesselPatterns = new MyImage[ntp];
		mTesselPatterns[0] = mTesselPattern;
		
		for(int r=1 ; r<ntp ; r++)
		{
			MyMatrix zm = mTesselMatrices[r].Clone();
			
			double[] xy = GetRangeTransformedPoints(zm, mOrgCurZoom, mOrgCurOffset);
			// Translating by the negated minimum moves the transformed box to start at (0,0). For
			// example, xy = {-30, 70, 10, 50} gives pmin = (30,-10), w2 = 20 + 100 = 120 and h2 =
			// 20 + 40 = 60.
			Point2D pmin = new Point2D(-xy[0],-xy[2]);
			
			int w2 = 20 + (int)Math.round(xy[1] - xy[0]);
			int h2 = 20 + (int)Math.round(xy[3] - xy[2]);
			zm.AddTranslate(pmin);
			
			WritableImage tr_img1 = mTesselPattern.Transform(zm,
					w2, h2);
			mTesselPatterns[r] = new MyImage(tr_img1);
			MyUtil.QuickSave(tr_img1, mOutput+"mTesselPatterns"+r+".png");
			// The reference point goes through the same matrix, translation included, so it stays
			// on the same tile feature in the new image.
			mTesselPatterns[r].mReference = Transform(zm, mTesselPattern.mReference);
		}
	}

///////////////////////////////////////////////////////////////////////////	
	
	private static Point2D Transform(MyMatrix mat, Point2D refPt)
	{
		return(mat.postMul(refPt));
	}
	
	/**
	 * Loads each background file, builds masked tiles and returns how many slots were filled, or 0
	 * after an alert if a file cannot be read. Majors 13 and 14 hand off to
	 * CreateTesselPatternsSubst. Majors 11 and 12, and some major 4 minors (7 and 16 only when
	 * mNom is 4), are treated as non-rectangular. In that case every background is repeated once
	 * per symmetry matrix.
	 */
	public int CreatePatterns(List<String> lMultiBkgr, int maxWidth, int maxHeight)
	{
		boolean bRectangular = true;
		switch(mTsConfig.mMajor)
		{
		case 4:
			switch(mTsConfig.mMinor)
			{
			case  7 :
			case 16 :
				if(mTsConfig.mNom==4)
					bRectangular = false;
				break;
			case 10 :
			case 11 :
			case 110 :
			case 111 :
				bRectangular = false;
				break;
				
			default:
				break;
			}
			break;
		case 11 :
			bRectangular = false;
			break;
		case 12 :
			bRectangular = false;
			break;
			
		case 13 :
			return CreateTesselPatternsSubst(mTsConfig.mSubst.GetNoFrames(), lMultiBkgr, maxWidth, maxHeight);
			
		case 14 :
			return CreateTesselPatternsSubst(mTsConfig.mFractal.GetNoFrames(), lMultiBkgr, maxWidth, maxHeight);
		
		}
		
		int nPatterns = GetCreatePatterns();
			
		int nof = lMultiBkgr.size();
		int nofti = nof;
		
		// For example, nPatterns = 3 and two files give 6 slots. Slot r = 4 uses file 4 / 3 = 1
		// and matrix 4 % 3 = 1. In the rectangular case there is one slot per file, and slot r
		// uses matrix r % nPatterns.
		if(!bRectangular )
			nofti = nPatterns * nof;
		
		mTesselPatterns = new MyImage[nofti];
		
		for(int r=0 ; r<nofti ; r++)
		{
			int m_index = r;
			if(!bRectangular )
				m_index = r / nPatterns;
			
			String filename = lMultiBkgr.get( m_index );
			try (FileInputStream fis = new FileInputStream(filename))
			{
				Image ti = new Image(fis);
				WritableImage wti = MyImage.MakeWritableImage(ti, maxWidth, maxHeight);
				
				mTesselPatterns[r] = CreateTesselPattern(wti);
				
				MyUtil.QuickSave(mTesselPatterns[r].mImg, mOutput+"mTesselPatterns"+r+".png");
						
				// For r == 0 the first background is masked again into mTesselPattern. Its
				// reference point is then used for every later transformed slot.
				if(r==0)
				{
					CreateMaskedImage(wti);

					mTesselPatterns[0] = mTesselPattern;
					
					MyUtil.QuickSave(mTesselPatterns[r].mImg, mOutput+"mTesselPatterns__"+r+".png");
				}
			
				else 		if(mTsConfig.mMajor == 11 || mTsConfig.mMajor == 13)	// no transformed copy needed
					;
					
				else 
				{
					// Slots under major 11 skip this branch and keep the masked image
					// untransformed. Other slots are cloned, shifted and resampled as in
					// CreateTesselPatterns.
					MyMatrix zm = mTesselMatrices[r % nPatterns].Clone();
					
					double[] xy = GetRangeTransformedPoints(zm, mOrgCurZoom, mOrgCurOffset);
					Point2D pmin = new Point2D(-xy[0],-xy[2]);
					
					// The margin is 10 pixels on each side, so the image is the box size plus 20
					// in each direction.
					int w2 = 10 + (int)Math.round(xy[1] - xy[0]) + 10;
					int h2 = 10 + (int)Math.round(xy[3] - xy[2]) + 10;
					zm.AddTranslate(pmin);
					
					WritableImage tr_img1 = mTesselPatterns[r].Transform(zm,
							w2, h2);
					mTesselPatterns[r] = new MyImage(tr_img1);
					MyUtil.QuickSave(tr_img1, mOutput+"TRmTesselPatterns"+r+".png");
					// The reference comes from mTesselPattern (slot 0), not from this slot's own
					// mask. Both masks come from the same outlines at the same zoom and offset.
					mTesselPatterns[r].mReference = Transform(zm, mTesselPattern.mReference);	
				}
			}
			
			catch(IOException fnfe)
			{
				// On a read failure the method returns 0 and leaves earlier slots in
				// mTesselPatterns filled and later ones null.
				fnfe.printStackTrace();
				String sh = "Loading images";
				String sm = "Can't read file: "+(r+1);
				MyUtil.ShowAlert(sh, sm);
				return 0;
			}
		}
		return nofti;
	}
	
	/**
	 * Builds one mask per frame and applies it to every background, rereading the files for each
	 * frame. Slot nofc*noFrames + f holds frame f cut from file nofc. For example, noFrames = 4,
	 * nof = 2, f = 1 and nofc = 1 give slot 5. Under major 13, frames with a null frame matrix are
	 * skipped and their slots stay null, but the returned count is still noFrames*nof.
	 */
	public int CreateTesselPatternsSubst(int noFrames, List<String> lMultiBkgr,  int maxWidth, int maxHeight)
	{
		int nof = lMultiBkgr.size();
		mTesselPatterns = new MyImage[noFrames*nof];	// noFrames images where the mask is applied and also nof for the image
		
		List<MyPointX>[] aPointsPerSide = null;

		for(int f=0; f<noFrames ; f++)
		{
			MyImage mim = new MyImage(maxWidth,maxHeight);
			
			aPointsPerSide = mTsConfig.maFrames[f].mPointsPerSide;
			MyMatrix mm = new MyMatrix();
			switch(mTsConfig.mMajor)
			{
			case 13 :		// aperiodic
				mm = mTsConfig.mTessellation.GetFrameMatrix(f);
				if(mm==null)
					continue;
				break;
			case 14 :		// fractal
				mm = mTsConfig.mTessellation.GetFrameMatrix(f);
			
				break;
			}
			
			for(int i=0 ; i<mTsConfig.maFrames[f].mNoSides; i++)
			{
				int n = aPointsPerSide[i].size();
				MyPointX p0 = aPointsPerSide[i].get(0);
				
				Point2D p0p = mm.postMul(p0.p);
				Point2D pp0 = p0p.multiply(mOrgCurZoom).add(mOrgCurOffset);
				
				for(int j=1; j<n ; j++)
				{
					MyPointX p1 = aPointsPerSide[i].get(j);
					
					Point2D p1p = mm.postMul(p1.p);
					Point2D pp1 = p1p.multiply(mOrgCurZoom).add(mOrgCurOffset);
					
					mim.DrawLine((int)Math.round(pp0.getX()),(int)Math.round(pp0.getY()),(int)Math.round(pp1.getX()),(int)Math.round(pp1.getY()),olColors[f%olColors.length]);
					
					pp0 = pp1;
				}
			}
			MyUtil.QuickSave(mim.mImg, String.format("%slinesS_%02d.png" , mOutput, f));
			
			int[][] fm = mim.FillMask(0, 0);
			int[][] fmi = MyImage.InvertMask(fm, mim.mw, mim.mh);
			
			// The reference point here does include the frame matrix, so each frame's tile is
			// anchored at its own first outline point.
			MyPointX fp00 = aPointsPerSide[0].get(0);
			Point2D fp0p = mm.postMul(fp00.p);
			Point2D fpp0 = fp0p.multiply(mOrgCurZoom).add(mOrgCurOffset);
		
			for(int nofc=0 ; nofc<nof ; nofc++)
			{
				int f_ix = nofc*noFrames + f;
				
				WritableImage wti = null;
				String filename = lMultiBkgr.get( nofc );
				try (FileInputStream fis = new FileInputStream(filename))
				{
					Image ti = new Image(fis);
					wti = MyImage.MakeWritableImage(ti, maxWidth, maxHeight);
				}
				
				catch(IOException fnfe)
				{
					fnfe.printStackTrace();
					String sh = "Loading images";
					String sm = "Can't read file: "+filename;
					MyUtil.ShowAlert(sh, sm);
					return 0;
				}
				
				WritableImage fImage = mim.ExecuteMask(fmi, wti);
				
				MyUtil.QuickSave(fImage, String.format("%smTesselPatternsS_%02d.png" , mOutput, f_ix));
				
				mTesselPatterns[f_ix] = new MyImage(fImage);
				mTesselPatterns[f_ix].mReference = fpp0;
				Common.println(String.format("ref[%d] x: %7.3f y: %7.3f",f_ix, fpp0.getX(), fpp0.getY()));
			}
				
		}
		return noFrames*nof;
	}
	
	/**
	 * Variant without files: each frame's mask is applied to mTesselPattern.mImg, so
	 * mTesselPattern must be set, and the canvas takes its size. Slot f holds frame f, and skipped
	 * frames leave null slots.
	 */
	public  void CreateTesselPatternsSubst(int noFrames)
	{
		mTesselPatterns = new MyImage[noFrames];
		
		WritableImage image = mTesselPattern.mImg;
		
		List<MyPointX>[] aPointsPerSide = null;
		for(int f=0; f<noFrames ; f++)
		{
			MyImage mim = new MyImage((int)image.getWidth(),(int)image.getHeight());
			aPointsPerSide = mTsConfig.maFrames[f].mPointsPerSide;
			MyMatrix mm = new MyMatrix();
			switch(mTsConfig.mMajor)
			{
			case 13 :		// aperiodic
				mm = mTsConfig.mTessellation.GetFrameMatrix(f);
				if(mm==null)
					continue;
				break;
			case 14 :		// fractal
				mm = mTsConfig.mTessellation.GetFrameMatrix(f);
			
				break;
			}
			
			for(int i=0 ; i<mTsConfig.maFrames[f].mNoSides; i++)
			{
				int n = aPointsPerSide[i].size();
				MyPointX p0 = aPointsPerSide[i].get(0);
				
				Point2D p0p = mm.postMul(p0.p);
				Point2D pp0 = p0p.multiply(mOrgCurZoom).add(mOrgCurOffset);
				
				for(int j=1; j<n ; j++)
				{
					MyPointX p1 = aPointsPerSide[i].get(j);
					
					Point2D p1p = mm.postMul(p1.p);
					Point2D pp1 = p1p.multiply(mOrgCurZoom).add(mOrgCurOffset);
					
					mim.DrawLine((int)Math.round(pp0.getX()),(int)Math.round(pp0.getY()),(int)Math.round(pp1.getX()),(int)Math.round(pp1.getY()),olColors[f%olColors.length]);
					
					pp0 = pp1;
				}
			}
			MyUtil.QuickSave(mim.mImg, String.format("%slinesS_%02d.png" , mOutput, f));
			
			int[][] fm = mim.FillMask(0, 0);
			int[][] fmi = MyImage.InvertMask(fm, mim.mw, mim.mh);
			
			WritableImage fImage = mim.ExecuteMask(fmi, mTesselPattern.mImg);
			
			MyUtil.QuickSave(fImage, String.format("%smTesselPatternsS_%02d.png" , mOutput, f));
			MyPointX fp00 = aPointsPerSide[0].get(0);
			Point2D fp0p = mm.postMul(fp00.p);
			Point2D fpp0 = fp0p.multiply(mOrgCurZoom).add(mOrgCurOffset);
			
			mTesselPatterns[f] = new MyImage(fImage);
			mTesselPatterns[f].mReference = fpp0;
			Common.println(String.format("ref[%d] x: %7.3f y: %7.3f",f, fpp0.getX(), fpp0.getY()));
		}
	}
	
	/**
	 * With no background list: majors 13 and 14 mask the current mTesselPattern per frame. Other
	 * majors build transformed copies, one per matrix count the config reports.
	 */
	public void CreatePatterns()
	{
		switch(mTsConfig.mMajor)
		{

		case 13 :		// aperiodic substitution

			CreateTesselPatternsSubst(mTsConfig.mNoFrames);
			break;
			
		case 14 :		// fractal tile 
	
			CreateTesselPatternsSubst(mTsConfig.mNoFrames);
			break;

		default:
			int nocp = GetCreatePatterns();
			CreateTesselPatterns(nocp);
		}

	}
	
	public int GetCreatePatterns()
	{
		return mTsConfig.GetCreatePatterns();
	}
	
	/**
	 * Fills mTesselMatrices with mm followed by repeated rotations, then renders one transformed
	 * copy of tesselPattern per matrix. The step angle is times_pi·π/nDirs. times_pi = 2 covers a
	 * full turn in nDirs steps. Any other value doubles the count. For example, times_pi = 1 and
	 * nDirs = 3 give 60° steps and 6 matrices.
	 */
	public void CreateTransformAperiodic(int times_pi, int frame, double curZoom, Point2D curOffset, int nDirs, 
			MyMatrix mm, MyImage tesselPattern)
	{
	
		mOrgCurZoom = curZoom;
		mOrgCurOffset = curOffset;
		mTesselPattern = tesselPattern;

		double angle = (times_pi*Math.PI) / nDirs;
		MyMatrix rot = MyMatrix.Rotate(angle);

		MyMatrix mmc = mm.Clone();
		
		// a half turn per step range needs twice as many directions
		int nDirs2 = nDirs*(times_pi==2?1:2);
		mTesselMatrices = new MyMatrix[nDirs2];
		for(int r=0 ; r < nDirs2 ; r++)
		{
			// Slot r is mm combined with r rotation steps, built by applying one more step to the
			// previous slot. The first slot is a clone, so later steps start from a copy of mm.
			mTesselMatrices[r] = mmc;
			mmc = mmc.preMul(rot);
		}

		TransformTesselPatternsSubst(frame, nDirs2);
	}
	
	/**
	 * Full-turn case of CreateTransformAperiodic: nDirs directions spaced 2π/nDirs apart.
	 */
	public void CreateTransformSubst(int frame, double curZoom, Point2D curOffset, int nDirs, 
			MyMatrix mm, MyImage tesselPattern)
	{
		CreateTransformAperiodic(2, frame, curZoom, curOffset, nDirs, mm, tesselPattern );
	}
	
	public void CreateTransformMG(int frame, double curZoom, Point2D curOffset, int nDirs, MyMatrix mm, MyImage tesselPattern)
	{

		mOrgCurZoom = curZoom;
		mOrgCurOffset = curOffset;
		mTesselPattern = tesselPattern;
		
		// Only slot 0 is filled, with mm itself.
		mTesselMatrices = new MyMatrix[nDirs];
		mTesselMatrices[0] = mm;

		TransformTesselPatternsSubst(frame, nDirs);
	}

	/**
	 * Static counter appended to saved file names. It is shared by all instances and increases on
	 * every save.
	 */
	private static int dbg_id = 1;

	/**
	 * For each matrix it takes the outline of the given frame at the saved zoom and offset, then
	 * finds its axis-aligned box. It transforms the box's four corners and boxes them again. For a
	 * linear or affine matrix this second box encloses the transformed outline.
	 */
	private void TransformTesselPatternsSubst(int frame, int ntp)
	{
		mTesselPatterns = new MyImage[ntp];
		
		MyUtil.QuickSave(mTesselPattern.mImg, mOutput+"mTesselPatSubstBase.png");
	
		for(int r=0 ; r<ntp ; r++)
		{
			MyMatrix zm = mTesselMatrices[r].Clone();
			
			List<Point2D> []aLists = GetOutlinePoints(frame, mOrgCurZoom, mOrgCurOffset);
			Point2D [] aPts = Lists2Array(aLists);
			
			double xy [] = GetRanges(aPts);
			Point2D  xyPts[] = new Point2D [4];
			Point2D p = new Point2D(xy[0],xy[2]);
			xyPts[0] = zm.postMul(p);
			p = new Point2D(xy[0],xy[3]);
			xyPts[1] = zm.postMul(p);
			p = new Point2D(xy[1],xy[2]);
			xyPts[2] = zm.postMul(p);
			p = new Point2D(xy[1],xy[3]);
			xyPts[3] = zm.postMul(p);
				
			double[] xyt = GetRanges(xyPts);
			
			int dxy = 10;
			// The box is padded by 10 pixels on every side. For example, xyt = {-40, 60, 5, 45}
			// gives a top-left of (-50,-5) and a 120×60 image. The top-left is passed to Transform
			// so that point becomes pixel (0,0).
			Point2D pTopLeft = new Point2D(xyt[0]-dxy,xyt[2]-dxy);

			int w2 = dxy + (int)Math.round(xyt[1] - xyt[0]) + dxy;
			int h2 = dxy + (int)Math.round(xyt[3] - xyt[2]) + dxy;
			
			WritableImage tr_img1 = mTesselPattern.Transform(zm, 
					pTopLeft,
					w2, h2);
			mTesselPatterns[r] = new MyImage(tr_img1);
			MyUtil.QuickSave(tr_img1, mOutput+"mTesselPatSubst"+r+"_"+dbg_id++ +".png");
			
			Point2D tr_ref = zm.postMul(mTesselPattern.mReference);
			// The transformed reference is made relative to the new image's top-left, which keeps
			// it in that image's pixel coordinates.
			mTesselPatterns[r].mReference = tr_ref.subtract(pTopLeft);
		}
	}
	
	/**
	 * Returns {xmin, xmax, ymin, ymax} over aPts. An empty array returns the HUGE sentinels
	 * unchanged.
	 */
	public double[] GetRanges(Point2D[] aPts)
	{
		double xmin= HUGE;
		double xmax=-HUGE;
		double ymin= HUGE;
		double ymax=-HUGE;	
		
		int n = aPts.length;
				
		for(int j=0; j<n ; j++)
		{
			Point2D tp = aPts[j];
			
			xmin = Math.min(xmin, tp.getX());
			xmax = Math.max(xmax, tp.getX());
			ymin = Math.min(ymin, tp.getY());
			ymax = Math.max(ymax, tp.getY());
		}

		return new double[] {xmin,xmax, ymin,ymax};
	}
	
	/**
	 * The first pass counts points so the array can be sized exactly. The second copies the points
	 * in list order, keeping the order of each side.
	 */
	public Point2D[] Lists2Array(List<Point2D>[] aLists)
	{
		int length =aLists.length;
		int np =0;
		for(int i=0 ; i<length ; i++)
			np += aLists[i].size();

		Point2D apts[] = new Point2D[np];
		int ix = 0;
		for(int i=0 ; i<length ; i++)
		{
			int n = aLists[i].size();
			for(int j=0; j<n ; j++)
				apts[ix++] = aLists[i].get(j);
		}
		return apts;
	}
	
	/**
	 * Returns one list per side of frame f, holding every stored point after the frame matrix,
	 * zoom and offset. Under major 13 it returns null when the frame matrix is null.
	 */
	public List<Point2D>[] GetOutlinePoints(int f, double zoom, Point2D offset)
	{
		List<Point2D>[] alpts = null;
		List<MyPointX>[] aPointsPerSide = mTsConfig.maFrames[f].mPointsPerSide;
		MyMatrix mm = new MyMatrix();
		switch(mTsConfig.mMajor)
		{
		case 13 :		// aperiodic
			mm = mTsConfig.mTessellation.GetFrameMatrix(f);
			if(mm==null)
				return alpts;
			break;
		case 14 :		// fractal
			mm = mTsConfig.mTessellation.GetFrameMatrix(f);
		
			break;
		}
		
		int length = mTsConfig.maFrames[f].mNoSides;
		// Java cannot create an array of a generic type, so a raw List array is allocated and
		// filled with ArrayList<Point2D> values.
		alpts = new List[length];
		
		for(int i=0 ; i<length; i++)
		{
			ArrayList<Point2D> aPoints = new ArrayList<Point2D>();
			
			int n = aPointsPerSide[i].size();
			
			for(int j=0; j<n ; j++)
			{
				MyPointX p1 = aPointsPerSide[i].get(j);
				
				Point2D p1p = mm.postMul(p1.p);
				Point2D pp1 = p1p.multiply(zoom).add(offset);
				
				aPoints.add(pp1);
			}
			alpts[i] = aPoints;
		}
		return alpts;
	}

}
