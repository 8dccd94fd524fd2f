/*
 * Arrow turns the side pairings of a TsConfig into polygon outlines of arrows. Base mirror and
 * base rotate sides, and sides that share a corner with their partner, get a curved arrow around a
 * centre point; other sides get a straight arrow from a point on the side to a point on its
 * partner side. Render picks the shape and stores the side type in mGlobalType, and GetRadiusBig
 * and GetRadiusSmall read that type to offset the outer and inner edges along the arrow. Each
 * outline is one closed point list: outer edge, head, inner edge walked back, then tail. The
 * constructor tunes rotate_fraction per configuration and Render can change it, and for major 13
 * the corner points are first mapped by ConvertFramePoint.
 */
package nl.velrero.tesselmaven;

import javafx.geometry.Point2D;

import nl.velrero.gen.MyMatrix;
import nl.velrero.subst.TsSideSubst;

public class Arrow {
	/**
	 * Configuration whose sides, corners, major and minor numbers and substitution data drive
	 * every render; it is set once by the constructor.
	 */
	private TsConfig	mTsConfig = null;
	// settings
	public double radius_delta = 7;
	/**
	 * Length of the head and of the tail along the arrow, and also the half-width of the head
	 * across it.
	 */
	public double h_arrow = 12;

	public double u_small = 1.5;
	/**
	 * Half-width, along the body, of the middle window where the mirror profile bulges out to
	 * mirror_big.
	 */
	public double u_mirror = 4;
	public double mirror_big = 18;
	/**
	 * Edge offset in the middle third of the translate profile, which gives the arrow a narrow
	 * waist.
	 */
	public double translate_small = 2;
	/**
	 * Curved arrows are drawn at this fraction of the distance from their centre to their start
	 * point; both the constructor and Render may overwrite it.
	 */
	private double rotate_fraction = 0.28;
	/**
	 * Samples per edge; every outline array has 2*(n_steps+1)+6 entries, which is 508 at the
	 * default.
	 */
	private int n_steps = 250;

	public Arrow(TsConfig ts) {
		mTsConfig = ts;
		// Unlisted majors, and minors whose case breaks without assigning, keep the 0.28 field
		// default.
		switch( ts.mMajor) {
            case 1:
                switch( ts.mMinor) {
                    case 39:
                    case 90:
                        rotate_fraction = 0.4;
                        break;
                    default:
                        rotate_fraction = 0.5;
                        break;
                }
                break;
            case 2:
                switch( ts.mMinor) {
                    case 33:
                        rotate_fraction = 0.4;
                        break;
                    case 34:
                    case 36:
                        rotate_fraction = 0.3;
                        break;
                    case 61:
                    case 62:
                    case 68:
                    case 71:
                    case 73:
                        break;
                    default:
                        rotate_fraction = 0.5;
                        break;
                }
                break;
            case 3:
                switch( ts.mMinor) {
                    case 29:
                        rotate_fraction = 0.37;
                        break;
                    default:
                        rotate_fraction = 0.5;
                        break;
                }
                break;
            case 4:
                switch( ts.mMinor) {
                    case 10:
                    case 11:
                    case 12:
                    case 16:
                        break;
                    default:
                        rotate_fraction = 0.5;
                        break;
                }
                break;
            case 11:
                rotate_fraction = 0.5;
                break;
            case 12:
                switch( ts.mMinor) {
                    case 2681:
                    case 2682:
                        rotate_fraction = 0.3;
                        break;
                    default:
                        rotate_fraction = 0.5;
                        break;
                }
                break;
            case 14:
                rotate_fraction = 0.32;
                break;
        }
	}
	//------------------------------------------------------------------------------------------
	private int mGlobalType = 0;
	/**
	 * Rotation sides use a constant offset, so their arrows have parallel edges 2*radius_delta
	 * apart.
	 */
	private double GetRadiusRotateBig(double length, double x) {
		return radius_delta;
	}
	private double GetRadiusRotateSmall(double length, double x) {
		return -radius_delta;
	}
	//------------------------------------------------------------------------------------------
	private double GetRadiusGlideBig_org(double length, double x) {
		double lu = length / 2 - u_small;
		if( x < lu ) {
			return radius_delta + (u_small - 2*radius_delta) * x / lu;
		} else {
			return radius_delta;
		}
	}
	/**
	 * Folds x onto its distance from the nearer end and scales it so the middle is 1, then narrows
	 * linearly from radius_delta at the ends to 0.5 at the middle. With radius_delta 7 and length
	 * 100, x=25 becomes 0.5 and gives 7-0.5*6.5=3.75.
	 */
	private double GetRadiusGlideBig(double length, double x) {
		double lu = length / 2 - u_small;
		if( x > length / 2 ) {
			x = length - x;
		}
		x = x / (length / 2);
		return radius_delta - x*(radius_delta-0.5);
	}
	/**
	 * Negated and read from the other end; because the fold makes the profile symmetric, this
	 * matches the big edge reflected across the centre line.
	 */
	private double GetRadiusGlideSmall(double length, double x) {
		return - GetRadiusGlideBig(length, length-x);
	}
	//------------------------------------------------------------------------------------------
	private double GetRadiusMirrorBig(double length, double x) {
		if( x < (length / 2 - u_mirror) ) {
			return radius_delta;
		} else if ( x > (length / 2 + u_mirror) ) {
			return radius_delta;
		} else {
			return mirror_big;
		}
	}
	private double GetRadiusMirrorSmall(double length, double x) {
		return -GetRadiusMirrorBig(length, x);
	}
	//------------------------------------------------------------------------------------------
	private double GetRadiusTranslateBig(double length, double x) {
		if( x < (length / 3) ) {
			return radius_delta;
		} else if ( x > (2*length / 3) ) {
			return radius_delta;
		} else {
			return translate_small;
		}
	}
	private double GetRadiusTranslateSmall(double length, double x) {
		return -GetRadiusTranslateBig(length, x);
	}
	//------------------------------------------------------------------------------------------
	private double GetRadiusBig(double length, double x) {
		// length = length of line
		// x = 0..length
		// return Big Radius
		switch(mGlobalType) {
			// Any other type gives a zero offset.
			case TsSide.TYPE_BASE_MIRROR:
			// Glide and base-mirror sides take the bulged GetRadiusMirrorBig profile, while
			// TYPE_MIRROR sides below take the tapered GetRadiusGlideBig profile.
			case TsSide.TYPE_GLIDE:
				return GetRadiusMirrorBig(length, x);
			case TsSide.TYPE_BASE_ROTATE:
			case TsSide.TYPE_ROTATE:
				return GetRadiusRotateBig(length, x);
			case TsSide.TYPE_TRANSLATE:
				return GetRadiusTranslateBig(length, x);
			case TsSide.TYPE_MIRROR:
				return GetRadiusGlideBig(length, x);
			default:
				return 0;
		}
	}
	/**
	 * Same dispatch as GetRadiusBig but returns the negative offsets for the inner edge; both
	 * methods read mGlobalType, which Render sets before drawing.
	 */
	private double GetRadiusSmall(double length, double x) {
		// length = length of line
		// x = 0..length
		// return Small Radius
		switch(mGlobalType) {
			case TsSide.TYPE_BASE_MIRROR:
			case TsSide.TYPE_GLIDE:
				return GetRadiusMirrorSmall(length, x);
			case TsSide.TYPE_BASE_ROTATE:
			case TsSide.TYPE_ROTATE:
				return GetRadiusRotateSmall(length, x);
			case TsSide.TYPE_TRANSLATE:
				return GetRadiusTranslateSmall(length, x);
			case TsSide.TYPE_MIRROR:
				return GetRadiusGlideSmall(length, x);
			default:
				return 0;
		}
	}
	//------------------------------------------------------------------------------------------
	public Point2D[] RenderRotate(Point2D center, Point2D fr, Point2D to, double fraction) {
		Point2D[] pts = null;
		Point2D delta_fr = fr.subtract(center);
		Point2D delta_to = to.subtract(center);
		double angle_fr = Math.atan2(delta_fr.getY(), delta_fr.getX());
		double angle_to = Math.atan2(delta_to.getY(), delta_to.getX());
		// Keeps the sweep in [0, 2π), so the arrow always travels in the increasing-angle
		// direction from fr to to.
		if( angle_to < angle_fr ) {
			angle_to += 2*Math.PI;
		}
		double gamma_angle = angle_to - angle_fr;
		double l_delta_fr = delta_fr.magnitude();
		Point2D n_delta_fr = delta_fr.normalize();
		double rad_mid = fraction * l_delta_fr;
		// Angle whose arc at rad_mid has length h_arrow; this angle is reserved at each end for
		// the tail and the head. Example: distance 100 and fraction 0.5 give rad_mid 50 and
		// angle_arrow 0.24.
		double angle_arrow = h_arrow / rad_mid;
		MyMatrix mRotArrow = MyMatrix.Rotate(angle_arrow);
		double angle_range = gamma_angle - 2*angle_arrow;
		// Arc length of the body, passed to the radius profiles as their length so they vary along
		// the arc as they would along a straight side.
		double angle_length = angle_range * rad_mid;
		// Tail corners: an outer and an inner point one angle_arrow past fr, h_arrow either side
		// of the centre arc.
		Point2D m1 = mRotArrow.postMul(n_delta_fr.multiply(rad_mid + h_arrow)).add(center);
		Point2D m2 = mRotArrow.postMul(n_delta_fr.multiply(rad_mid - h_arrow)).add(center);
		MyMatrix mrot = null;
		// 250 + 1 + 3 + 250 + 1 + 3
		pts = new Point2D[2*(n_steps + 1) + 3 + 3];
		int j = 0;
		for( int i = 0; i <= n_steps; i++ ) {
			double a = angle_range * i / n_steps;
			double x = angle_length * i / n_steps;
			mrot = MyMatrix.Rotate(angle_arrow+a);
			double r = GetRadiusBig(angle_length, x);
			Point2D m = n_delta_fr.multiply(rad_mid + r);
			Point2D mr = mrot.postMul(m).add(center);
			pts[j++] = mr;
		}
		// mrot still holds the last loop angle, gamma_angle-angle_arrow, so m3 and m4 are the
		// head's base corners; the tip m34 sits on the centre arc at the full sweep.
		Point2D m3 = mrot.postMul(n_delta_fr.multiply(rad_mid + h_arrow)).add(center);
		Point2D m4 = mrot.postMul(n_delta_fr.multiply(rad_mid - h_arrow)).add(center);
		mrot = MyMatrix.Rotate(gamma_angle);
		Point2D m34 = mrot.postMul(n_delta_fr.multiply(rad_mid)).add(center);
		pts[j++] = m3;
		pts[j++] = m34;
		pts[j++] = m4;
		// The inner edge is walked back from the head to the tail so the points form one closed
		// outline.
		for( int i = n_steps; i >= 0; i-- ) {
			double a = angle_range * i / n_steps;
			double x = angle_length * i / n_steps;
			mrot = MyMatrix.Rotate(angle_arrow+a);
			double r = GetRadiusSmall(angle_length, x);
			Point2D m = n_delta_fr.multiply(rad_mid + r);
			Point2D mr = mrot.postMul(m).add(center);
			pts[j++] = mr;
		}
		pts[j++] = m2;
		// Tail point on the centre arc, exactly in fr's direction, between the two tail corners.
		pts[j++] = n_delta_fr.multiply(rad_mid).add(center);
		pts[j++] = m1;
		return pts;
	}
	/**
	 * Only major 13 changes the point: it is mapped by the record matrix of the frame's middle
	 * tile, combined through preMul with the inverse of GetMiddleTileMatrix. Other majors return
	 * pt unchanged, and a negative GetMiddleTile index returns null.
	 */
	public Point2D ConvertFramePoint(int frame, Point2D pt) {
		MyMatrix mm = new MyMatrix();
		if( mTsConfig.mMajor == 13 ) {
			int fix = mTsConfig.mSubst.GetMiddleTile(frame);
			if( fix < 0 ) {
				// Error
				return null;
			}
			MyMatrix mcm = mTsConfig.mSubst.GetMiddleTileMatrix();
			MyMatrix subst_inv = mcm.Invert();
			mm = mTsConfig.mSubst.maRecords.get(fix).mMatrix;
			mm = mm.preMul(subst_inv);
			pt = mm.postMul(pt);
		}
		return pt;
	}
	//------------------------------------------------------------------------------------------
	public Point2D[] Render(int ix) {
		Point2D[] pts = null;
		TsSide tsSide = mTsConfig.maSides[ix];
		// Must be set before any RenderRotate or profile call, because GetRadiusBig and
		// GetRadiusSmall switch on it.
		mGlobalType = tsSide.mType;
		// Fraction along this side where a straight arrow starts; the partner side uses
		// 1-midFraction.
		double midFraction = 0.5;
		switch(mGlobalType) {
			case TsSide.TYPE_TRANSLATE:
			case TsSide.TYPE_GLIDE:
				midFraction = 0.56;
				break;
			case TsSide.TYPE_MIRROR:
				midFraction = 0.56;
				break;
			case TsSide.TYPE_ROTATE:
				midFraction = 0.42;
				break;
			// TYPE_BASE_FIXED gets no arrow; types the switch below skips also return null.
			case TsSide.TYPE_BASE_FIXED:
				return null;
		}
		switch( mTsConfig.mMajor ) {
			case 2:
				switch( mTsConfig.mMinor) {
					case 34:
					case 36:
						midFraction = 0.45;
						break;
				}
				break;
			case 3:
				switch( mTsConfig.mMinor) {
					case 29:
						if( mGlobalType == TsSide.TYPE_GLIDE ) {
							midFraction = 0.72;
						}
						break;
				}
				break;
			case 4:
				switch( mTsConfig.mMinor) {
					case 10:
					case 11:
						switch( ix ) {
							case 1:
								// Unlike midFraction, this writes a field, so the smaller radius
								// stays in effect for every later Render call on this Arrow.
								rotate_fraction = 0.17;
								break;
							case 2:
								midFraction = 0.37;
								break;
							case 3:
								midFraction = 0.45;
								break;
							case 4:
								midFraction = 0.63;
								break;
							case 5:
								rotate_fraction = 0.17;
								break;
						}
						break;
					case 16:
						switch( mGlobalType ) {
							case TsSide.TYPE_GLIDE:
								midFraction = 0.30;
								break;
							case TsSide.TYPE_MIRROR:
								midFraction = 0.45;
								break;
						}
						break;
				}
				// falls through
			case 14:
				switch( mTsConfig.mMinor) {
					case 523:
						midFraction = 0.8;
						break;
					case 526:
						midFraction = 0.56;
						break;
				}
				break;
			case 12:
				switch( mTsConfig.mMinor) {
					case 2681:
					case 2682:
						midFraction = 0.5;
						break;
				}
				break;
		}
		double o_midFraction = 1-midFraction;
		switch(mGlobalType) {
			case TsSide.TYPE_BASE_MIRROR:
			case TsSide.TYPE_BASE_ROTATE: {
				// rotate around middle of C1,C2
				Point2D first = mTsConfig.maCorners[tsSide.mIxC1];
				Point2D last = mTsConfig.maCorners[tsSide.mIxC2];
				Point2D mid = first.add(last).multiply(0.5);
				if( mTsConfig.mMajor == 13 ) {
					// With major 13 the sides are cast to TsSideSubst, whose mFrame selects the
					// conversion.
					TsSideSubst tsSideSubst = (TsSideSubst) mTsConfig.maSides[ix];
					mid = ConvertFramePoint(tsSideSubst.mFrame,mid);
					if( mid == null ) {
						return null;
					}
					first = ConvertFramePoint(tsSideSubst.mFrame,first);
					last = ConvertFramePoint(tsSideSubst.mFrame,last);
				}
				// fr and to lie on opposite sides of mid, so the sweep is a half turn; for a side
				// of length 100 the arc radius is 0.5*50=25.
				pts = RenderRotate(mid, first, last, 0.5);
				}
				break;
			case TsSide.TYPE_TRANSLATE:
			case TsSide.TYPE_GLIDE:
			case TsSide.TYPE_MIRROR:
			case TsSide.TYPE_ROTATE: {
				Point2D first = mTsConfig.maCorners[tsSide.mIxC1];
				Point2D last = mTsConfig.maCorners[tsSide.mIxC2];
				int o_side = tsSide.mOtherSide;
				TsSide o_tsSide = mTsConfig.maSides[o_side];
				Point2D o_first = mTsConfig.maCorners[o_tsSide.mIxC1];
				Point2D o_last = mTsConfig.maCorners[o_tsSide.mIxC2];
				boolean bSameFrame = true;
				if( mTsConfig.mMajor == 13 ) {
					TsSideSubst tsSideSubst = (TsSideSubst) mTsConfig.maSides[ix];
					first = ConvertFramePoint(tsSideSubst.mFrame, first);
					if( first == null ) {
						return null;
					}
					last = ConvertFramePoint(tsSideSubst.mFrame, last);
					o_first = ConvertFramePoint(tsSideSubst.mOtherFrame, o_first);
					if( o_first == null ) {
						return null;
					}
					o_last = ConvertFramePoint(tsSideSubst.mOtherFrame, o_last);
					// Corner coincidence is only tested when both sides are in the same frame;
					// otherwise the curved cases below are skipped.
					bSameFrame = (tsSideSubst.mFrame == tsSideSubst.mOtherFrame);
				}
				// Sides meeting at a shared corner get a curved arrow around that corner, from the
				// partner's far end to this side's far end, at rotate_fraction.
				if( bSameFrame && MyUtil.PointEquals(last, o_first) ) {
					return RenderRotate(o_first, o_last, first, rotate_fraction);
				}
				if( bSameFrame && MyUtil.PointEquals(first, o_last) ) {
					return RenderRotate(first, last, o_first, rotate_fraction);
				}
				// Otherwise a straight arrow is drawn. Example: first (0,0), last (100,0) and
				// midFraction 0.56 put mid at (56,0).
				Point2D dmid = last.subtract(first).multiply(midFraction);
				Point2D mid  = first.add(dmid);
				dmid = o_last.subtract(o_first).multiply(o_midFraction);
				Point2D o_mid = o_first.add(dmid);

				Point2D delta_l = o_mid.subtract(mid);
				double delta_size = delta_l.magnitude();
				Point2D delta_n = delta_l.normalize();
				MyMatrix mrot90 = MyMatrix.Rotate(Math.PI/2);
				Point2D perp_n  = mrot90.postMul(delta_n);
				// The body runs from h_arrow to delta_size-h_arrow along the line. Example: mid
				// (0,0), o_mid (100,0) and h_arrow 12 give a body from x=12 to x=88, with
				// delta_range 76.
				Point2D pt_begin = delta_n.multiply(h_arrow).add(mid);
				Point2D pt_end   = delta_n.multiply(delta_size - h_arrow).add(mid);
				double delta_range = delta_size - 2*h_arrow;
				// 250 + 1 + 3 + 250 + 1 + 3
				pts = new Point2D[2*(n_steps + 1) + 3 + 3];
				int j = 0;
				for( int i = 0; i <= n_steps; i++ ) {
					double x = delta_range * i / n_steps;
					double r = GetRadiusBig(delta_range, x);
					Point2D m = perp_n.multiply(r);
					Point2D mr = delta_n.multiply(h_arrow + x).add(mid);
					pts[j++] = mr.add(m);
				}
				// Head corners stand h_arrow either side of the body's end, with the tip at o_mid.
				Point2D mv = perp_n.multiply(h_arrow);
				pts[j++] = pt_end.add(mv);
				pts[j++] = o_mid;
				pts[j++] = pt_end.subtract(mv);
				for( int i = n_steps; i >= 0; i-- ) {
					double x = delta_range * i / n_steps;
					double r = GetRadiusSmall(delta_range, x);
					Point2D m = perp_n.multiply(r);
					Point2D mr = delta_n.multiply(h_arrow + x).add(mid);
					pts[j++] = mr.add(m);
				}
				// Tail corners sit at pt_begin, with the tail point at mid.
				pts[j++] = pt_begin.subtract(mv);
				pts[j++] = mid;
				pts[j++] = pt_begin.add(mv);
			}
			break;
		}
		return pts;
	}
}
