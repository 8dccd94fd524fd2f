/*
 * A fixed-size array of Kid slots, all null until filled.
 */
package nl.velrero.subst;

public class KidSet {
	public int mNofKids = 0;
	public Kid[] maKids = null;

	public KidSet(int nof) {
		mNofKids = nof;
		maKids = new Kid[nof];
	}
}
