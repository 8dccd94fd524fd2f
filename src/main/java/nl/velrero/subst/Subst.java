/*
 * Builds a substitution tiling and then picks a tile near a chosen point of it to serve as the
 * view's center. Steps seeds one record, and each Step replaces every record by one new record per
 * kid of that record's kid set, composing the kid's affine matrix with the parent's matrix and
 * assigning a color id through the color cycle scheme. Optional sorting and purging merge records
 * that coincide. GetMiddleTile then bounds all tile centers and picks, per frame, the record
 * closest to a point set by the center factors. The static mCenterMatrixIndex it stores is shared
 * by every instance until Reset.
 */
package nl.velrero.subst;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.geometry.Point2D;

import nl.velrero.gen.MyMatrix;
import nl.velrero.tesselmaven.ColorCycleScheme;
import nl.velrero.tesselmaven.Common;
import nl.velrero.tesselmaven.MyUtil;
import nl.velrero.tesselmaven.Tessellation;
import nl.velrero.tesselmaven.TsFrame;

/**
 * A substitution tessellation: every iteration replaces each record by the kids of its kid set.
 */

public class Subst extends Tessellation
{
	/**
	 * Sentinel start value for the bounding box minima and maxima and for the nearest-distance
	 * search.
	 */
	protected static double HUGE = 1e8;
	
	public static int mCenterMatrixIndex = -1;
	public int mNofIterations = 4;
	public double mCenterFactorX = 0.5;
	public double mCenterFactorY = 0.5;
	public int mSubstType = 0;
	public boolean mPurge = false;
	public double mScale = 100.0;

	public List<SubstRecord> maRecords = null;

	protected int maMiddleIndices[] = null;
	protected Point2D maMiddles[] = null;
	protected Point2D mAttractor1 = null;
	protected Point2D mAttractor2 = null;

	public Subst(int nIters, double aCenterX, double aCenterY)
	{
		this(1, nIters, aCenterX, aCenterY);
	}

	public Subst(int nof, int nIters, double aCenterX, double aCenterY)
	{
		super(nof);
		mNofIterations = nIters;
		mCenterFactorX = aCenterX;
		mCenterFactorY = aCenterY;
		maMiddleIndices = new int[nof];
		// One extra slot: index 0 holds the bounding-box target point, and index f+1 holds frame
		// f's result.
		maMiddles = new Point2D[nof + 1];
		mColorCycleScheme = new ColorCycleScheme();
	}

	public Subst(int nof, double aCenterX, double aCenterY, int nodirs)
	{
		super(nof);
		mCenterFactorX = aCenterX;
		mCenterFactorY = aCenterY;
		maMiddleIndices = new int[nof];
		maMiddles = new Point2D[nof + 1];
		mColorCycleScheme = new ColorCycleScheme();
	}

	// --------------------------------------------
	// Basic Set Up
	// --------------------------------------------

	public static void Reset()
	{
		mCenterMatrixIndex = -1;
	}

	public void Construct()
	{
		// subclass
	}

	/**
	 * Fixed table of substitution variant counts per minor number; any minor not listed has a
	 * single variant, and 12 and 13 share a count.
	 */
	public static int GetNofSubstTypes(int minor)
	{
		switch (minor)
		{
		case 2:
			return 3;
		case 3:
			return 3;
		case 4:
			return 2;
		case 7:
			return 9;
		case 8:
			return 10;
		case 9:
			return 4;
		case 10:
			return 11;
		case 11:
			return 8;
		case 12:
		case 13:
			return 4;
		}
		return 1;
	}

	public int GetNofPicIxs()
	{
		return 1;
	}

	public int GetFrameFromPicIx(int pic)
	{
		return pic;
	}

	public void FillSides(int mNos)
	{
		// Frame 0 gets the first mNos side references; any other frames of the new array stay
		// null.
		maFrames = new TsFrame[mNoFrames];
		maFrames[0] = new TsFrame(mNos);

		for (int i = 0; i < mNos; i++)
		{
			maFrames[0].maSides[i] = maSides[i];
		}
	}

	public Point2D GetCornerMid(int ix1, int ix2)
	{
		Point2D[] maCorners = GetCorners();
		// Midpoint of two corners, e.g. corners (0,0) and (2,4) give (1,2).
		Point2D mid = maCorners[ix1].add(maCorners[ix2]);
		mid = mid.multiply(0.5); 
		return mid;
	}	

	// --------------------------------------------
	// Prototiling
	// --------------------------------------------

	@Override
	public void Prepare()
	{
		Prepare(nofPrototiles);
	}

	@Override
	public void Prepare(int nofKidSets)
	{
		// Calls Construct on every kid's affine in the first nofKidSets kid sets, ahead of the
		// stepping that reads kid.mAffine.mMatrix.
		for (int i = 0; i < nofKidSets; i++)
		{
			KidSet ks = maKidSets[i];

			for (int j = 0; j < ks.mNofKids; j++)
			{
				ks.maKids[j].mAffine.Construct();
			}
		}
	}

	// --------------------------------------------
	// Subst iteration
	// --------------------------------------------

	public void Init()
	{
		maRecords = new ArrayList<SubstRecord>();
	}

	public void InitConfiguration(List<SubstRecord> laRecords)
	{
		// Seed configuration: a single record of prototile 0 with color id 0 and a
		// default-constructed matrix.
		SubstRecord sr = new SubstRecord(0, 0, new MyMatrix());
		laRecords.add(sr);
	}

	public static int mCcsModulo = 0;
	public static double mCcsCacheAngle = 0.0;
	public static double mCcsCacheAngleDelta = 0.0;
	private static final double EPS_T = 0.0001;

	public void CcsPrepare()
	{
		// Case 7 of the color scheme buckets orientations into mCcsModulo steps of 2π/mCcsModulo,
		// measured from the first record's angle so ids are relative to that record.
		mCcsModulo = GetNofOrientations();	
		
		// only used in CCS 7
		mCcsCacheAngle = 0.0;
		mCcsCacheAngleDelta = 0.0;
		
		if (mCcsModulo > 0)
		{
			mCcsCacheAngleDelta =  2.0 * Math.PI / mCcsModulo;  // only used in CCS 7
		}
		
		int nr = maRecords.size();
		
		if (nr > 0)	
		{
			SubstRecord sr0 = maRecords.get(0);		
			mCcsCacheAngle = sr0.mMatrix.GetAngle();
		}		
	}

	/**
	 * Single-kid variant: scheme 1 uses the kid's tile index, and every other scheme falls back to
	 * its prid.
	 */
	public int CcsCompute(Kid kid)
	{
		int newId = 0;

		switch (mColorCycleScheme.mCcs)
		{
		case 1: // tile
			newId = kid.mIx;
			break;
		case 2: // prid
		case 3: {
			newId = kid.mPrid;
			break;
		}
		default:
			newId = kid.mPrid; 
			break;
		}

		return newId;
	}

	public int CcsCompute(Kid kid, SubstRecord sr, MyMatrix mm)
	{
		int newId = 0;

		switch (mColorCycleScheme.mCcs)
		{
		case 1: // tile
			newId = kid.mIx;
			break;
		case 2: // prid
			newId = kid.mPrid;
			break;
		case 3:
			// Parent id plus kid prid plus offset, folded into the prototile's id count, so colors
			// shift from generation to generation.
			newId = MyUtil.PosMod(sr.mId + kid.mPrid + mColorCycleScheme.mOffset, maPrototiles[kid.mIx].mNofIds);
			break;
		case 4:
			newId = MyUtil.PosMod(sr.mId + kid.mPrid + mColorCycleScheme.mOffset, GetNom());
			break;
		case 7: {
			double mmmAngle = mm.GetAngle();
			double da = mmmAngle - mCcsCacheAngle;
			// Rounding to the nearest step absorbs small angle noise, e.g. with 4 orientations a
			// difference of π gives 2, and -π/2 gives -1, which PosMod then folds into range.
			int dax = (int) Math.round(da / mCcsCacheAngleDelta);
			newId = MyUtil.PosMod(dax, mCcsModulo);
			break;
		}
		}

		return newId;
	}

	/**
	 * Same as CcsCompute except that schemes 1 and 2 keep the parent record's id instead of taking
	 * one from the kid. Any scheme without a case yields 0 in both.
	 */
	public int CcsCompute2(Kid kid, SubstRecord sr, MyMatrix mm)
	{
		int newId = 0;

		switch (mColorCycleScheme.mCcs)
		{
		case 1: // tile
		case 2: // prid		
			newId = sr.mId;
			break;
		case 3:
			newId = MyUtil.PosMod(sr.mId + kid.mPrid + mColorCycleScheme.mOffset, maPrototiles[kid.mIx].mNofIds);
			break;
		case 4:
			newId = MyUtil.PosMod(sr.mId + kid.mPrid + mColorCycleScheme.mOffset, GetNom());
			break;
		case 7: {
			double mmmAngle = mm.GetAngle();
			double da = mmmAngle - mCcsCacheAngle;
			int dax = (int) Math.round(da / mCcsCacheAngleDelta);
			newId = MyUtil.PosMod(dax, mCcsModulo);
			break;
		}
		}

		return newId;
	}

	public void Step(int step)
	{
		// Each record expands into ks.mNofKids records, so with one seed and three kids per set,
		// four steps give 81 records before any purge.
		List<SubstRecord> maNewRecords = new ArrayList<SubstRecord>();

		// The reference angle is taken from the current first record before it is replaced.
		CcsPrepare();

		for (int i = 0; i < maRecords.size(); i++)
		{
			SubstRecord sr = maRecords.get(i);
			KidSet ks = maKidSets[sr.mIx];

			for (int j = 0; j < ks.mNofKids; j++)
			{
				Kid kid = ks.maKids[j];

				MyMatrix mm = kid.mAffine.mMatrix.preMul(sr.mMatrix);
				int newId = CcsCompute(kid, sr, mm);
				SubstRecord newSr = new SubstRecord(kid.mIx, newId, mm);
				maNewRecords.add(newSr);
			}
		}

		// remove duplicate records
		if (mPurge)
		{
			// Sorting first groups records by prototile index and matrix order, which the
			// neighbour scan in PurgeList depends on.
			SortList(maNewRecords);
			Common.println(String.format("SortList: %d", maNewRecords.size()));

			PurgeList(maNewRecords);
			Common.println(String.format("PurgeList: %d", maNewRecords.size()));
		}

		maRecords = maNewRecords;
	}

	// ----------------------------------------------------

	private void SortList(List<SubstRecord> srs)
	{
		Collections.sort(srs); // <== class SR must be 'comparable'
	}

	private void PurgeList(List<SubstRecord> srs)
	{
		int n = srs.size();

		// Walks backwards so that removing entry i never shifts the entries still to be visited
		// below it.
		for (int i = n - 1; i > 0; i--)
		{
			SubstRecord sr2 = srs.get(i);		
			double v2 = sr2.mMatrix.m_tx;

			for (int j = i - 1; j >= 0; j--)
			{
				SubstRecord sr1 = srs.get(j);
				double v1 = sr1.mMatrix.m_tx;

				// The scan only looks back through the run of earlier entries whose x translation
				// lies within EPS_T, stopping at the first one outside it.
				if (Math.abs(v1 - v2) > EPS_T)
				{
					break;
				}
				if (SubstRecord.equals(sr1, sr2))
				{
					// full comparison
					String si = (sr1.mId < sr2.mId) ? "-" : (sr1.mId == sr2.mId) ? "=" : "*";

					// copy the color
					sr1.mId = Math.min(sr1.mId, sr2.mId);																						

					srs.remove(i);
					break;
				}
			}
		}
	}

	/**
	 * Debug dump of each record's index, prototile index, translation and the four linear matrix
	 * entries.
	 */
	private void PrintList(List<SubstRecord> srs)
	{
		int n = srs.size();

		Common.println(String.format("PrintList: %d", n));

		for (int i = 0; i < n; i++)
		{
			SubstRecord sr = srs.get(i);

			Common.println(String.format("[%d] %d  %10.6f %10.6f %10.6f %10.6f %10.6f %10.6f", i, sr.mIx,
					sr.mMatrix.m_tx, sr.mMatrix.m_ty,
					sr.mMatrix.m_xx, sr.mMatrix.m_xy, sr.mMatrix.m_yx, sr.mMatrix.m_yy));
		}
	}

	// ----------------------------------------------------

	public void Steps(int nof, int viewWidth, int viewHeight)
	{
		Init();

		// With a negative count the record list stays empty, so the middle-tile search below marks
		// every frame with -1.
		if (nof >= 0)
		{
			InitConfiguration(maRecords);

			for (int i = 0; i < nof; i++)
			{
				Step(i);
			}
		}

		GetMiddleTile(viewWidth, viewHeight);
	}

	public void StepsMG(double curZoom, Point2D curOffset, int imageWidth, int imageHeight, int viewWidth, int viewHeight)
	{

	}

	/**
	 * Called from Steps()
	 */
	public void GetMiddleTile(int viewWidth, int viewHeight)
	{
		// Prep must run first, because each Calc call reads the target point that Prep stores in
		// maMiddles[0].
		GetMiddleTilePrep(viewWidth, viewHeight);

		for (int f = 0; f < mNoFrames; f++)
		{
			GetMiddleTileCalc(f);
		}

		// take the first frame that has a middle tile
		for (int f = 0; f < mNoFrames; f++)
		{
			int mix = GetMiddleTile(f);

			// mCenterMatrixIndex changes only when some frame has a middle tile; if none has one,
			// it keeps its earlier value.
			if (mix >= 0)
			{
				mCenterMatrixIndex = mix;
				break;
			}
		}

		Common.println(String.format("GetMiddleTile mCenterMatrixIndex: %d", mCenterMatrixIndex));
	}

	/**
	 * Called from GetMiddleTile
	 */
	public int GetMiddleTile(int frameIndex)
	{
		return maMiddleIndices[frameIndex];
	}

	/**
	 * Called from GetMiddleTile
	 */
	public void GetMiddleTilePrep(int viewWidth, int viewHeight)
	{
		Common.println(String.format("GetMiddleTilePrep w: %d h : %d", viewWidth, viewHeight));
		if (maRecords == null || maRecords.size() == 0) return;

		// Every record is mapped using prototile 0's average point, whatever its own prototile.
		Point2D pcm = maPrototiles[0].GetAverage();
		Common.println(String.format("mTile x0: %8.3f y: %8.3f", pcm.getX(), pcm.getY()));

		Common.println(String.format("mTile -------"));
		
		double xmin = HUGE;
		double xmax = -HUGE;
		double ymin = HUGE;
		double ymax = -HUGE;

		int n = maRecords.size(); 

		// get the total image BB
		for (int i = 0; i < n; i++)
		{
			SubstRecord sr = maRecords.get(i);
			Point2D pt = sr.mMatrix.postMul(pcm);
			xmin = Math.min(xmin, pt.getX());
			xmax = Math.max(xmax, pt.getX());
			ymin = Math.min(ymin, pt.getY());
			ymax = Math.max(ymax, pt.getY());
		}

		Common.println(String.format("xr: %8.3f - %8.3f  yr: %8.3f - %8.3f", xmin, xmax, ymin, ymax));

		// get the point of the BB given by the center factors (can be far off base pt)	
		Point2D pac = new Point2D(xmin + (mCenterFactorX * (xmax - xmin)),
				ymin + (mCenterFactorY * (ymax - ymin)));

		Common.println(String.format("PrepPac xr: %8.3f yr: %8.3f", pac.getX(), pac.getY()));

		// store only for frame 0
		maMiddles[0] = pac;
	}

	/**
	 * Called from GetMiddleTile
	 */
	public int GetMiddleTileCalc(int frameIndex)
	{
		if (maRecords == null || maRecords.size() == 0)
		{
			maMiddleIndices[frameIndex] = -1;
			return -1;
		}

		Point2D pcm = maPrototiles[frameIndex].GetAverage();
		Point2D pac = maMiddles[0];  // fetch prep

		// get position which is closest to the pac
		int lCenterMatrixIndex = -1;
		double d0 = HUGE;
		int n = maRecords.size();

		for (int i = 0; i < n; i++)
		{
			SubstRecord sr = maRecords.get(i);
			// Only records of this frame's prototile are candidates; ties keep the earliest index
			// because the comparison is strict.
			if (sr.mIx == frameIndex)
			{
				Point2D pt = sr.mMatrix.postMul(pcm);
				double d = pt.distance(pac);

				if (d < d0)
				{
					d0 = d;
					lCenterMatrixIndex = i;
				}
			}
		}

		// fill the index (there could be more indices for one tile Id)
		maMiddleIndices[frameIndex] = lCenterMatrixIndex;
				
		// store the matrix's target pt
		if (lCenterMatrixIndex == -1)
		{
			// this means that THIS frame (Index) does not exist in the SubstList!
			maMiddles[frameIndex + 1] = pac; 
		}
		else
		{
			SubstRecord sr = maRecords.get(lCenterMatrixIndex);			
			Point2D pt = sr.mMatrix.postMul(pcm);
			// Halfway between the chosen tile's center and the target point.
			maMiddles[frameIndex + 1] = pt.add(pac).multiply(0.5);
		}		
		
		return lCenterMatrixIndex;
	}

	public MyMatrix GetMiddleTileMatrix() {
		// With no center index a default-constructed matrix is returned instead of indexing into
		// the records.
		if (mCenterMatrixIndex < 0) return new MyMatrix();
		SubstRecord sr = maRecords.get(mCenterMatrixIndex);
		MyMatrix msr = sr.mMatrix;
		return msr;
	}

	@Override
	public MyMatrix GetFrameMatrix(int frame) {
		MyMatrix mcm = GetMiddleTileMatrix();
		// Composing the frame's middle-tile matrix with the inverse of the center tile's matrix
		// expresses that tile relative to the center tile. The result is null when the frame has
		// no record.
		MyMatrix subst_inv = mcm.Invert();
		
		int fix = GetMiddleTile(frame);
	
		if (fix<0) return null;
		MyMatrix mm = maRecords.get(fix).mMatrix;
		mm = mm.preMul(subst_inv);
		return mm;
	}	

}
