/*
 * Describes a tile by id and a corner array sized at construction; DeltaCorners returns the vector
 * from corner l to corner k, and mKidSet starts null.
 */
package nl.velrero.subst;

import java.util.List;

import javafx.geometry.Point2D;

/**
 * A MetaTile
 */
public class Metile {
	public int mId;
	public int mNofCorners;
	public Point2D[] maCorners;
	public KidSet mKidSet;

	public List<SubstRecord> maRecords;	// mono-substitution

	public Metile(int id, int nofc) {
		mId = id;
		mNofCorners = nofc;
		maCorners = new Point2D[nofc];
		mKidSet = null;
	}

	public Point2D DeltaCorners(int k, int l) {
		return maCorners[k].subtract(maCorners[l]);
	}
}
