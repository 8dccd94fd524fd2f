/*
 * Builds a tiling from a multigrid: mNof families of parallel lines, where line (i,k) passes
 * through mE[i]*(mHamma[i]+k) and runs along mNV[i], and each crossing of line (i,k) with line
 * (j,l) becomes one SubstRecordMG placed by maMatrices[i][j]. A walk along one line fills the
 * shared per-family arrays mLix, mDLix, mDLb and mLabda with FillLixDownward or FillLixUpward,
 * then uses them up one crossing at a time in GetRecordDownward or GetRecordUpward, while
 * ActionPre and ActionAfter slide the running matrix across each tile. StepsMG stores the view
 * geometry and calls InitConfiguration, which crawls to a tile near the view center and then lays
 * ribbons of tiles along grid lines plus side rows toward the next family-0 line, in both senses
 * of mE[0], purging records that repeat a crossing. For minors 3003 and 3004 records are also
 * linked to neighbors, given edges and re-indexed by orientation in TransformMatrices;
 * GetMiddleTilePrep and GetMiddleTileCalc then choose a middle tile per frame.
 */
package nl.velrero.subst;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Point2D;

import nl.velrero.gen.MyMatrix;
import nl.velrero.tesselmaven.ColorCycleScheme;
import nl.velrero.tesselmaven.Common;
import nl.velrero.tesselmaven.MyPointX;
import nl.velrero.tesselmaven.MyUtil;
import nl.velrero.tesselmaven.NewMultiGrid_Dialog;

public class MultiGrid extends Subst
{
	/**
	 * Variant selector: only the values 3003 and 3004 enable neighbor links, edge detection and
	 * TransformMatrices.
	 */
	protected int mMinor;
	protected int mNoDirections;
	/**
	 * Number of line families; mNoDirections is set to the same value in the constructor, and each
	 * per-family array below has this length.
	 */
	protected int		mNof;
	/**
	 * Shares its reference with the array passed to the constructor, so ExecMoveCorners, which
	 * rewrites elements in place, also changes the caller's array.
	 */
	protected Point2D[] mE = null;					// directions
	/**
	 * Direction along which labda runs on a line of family i (see ComputePointOnLine);
	 * GetRecordSide also uses its sign against mE[0] to pick the walk sense.
	 */
	protected Point2D[] mNV = null;
	/**
	 * Grid offsets per family; every line position uses the derived mHamma = 1 - gamma rather than
	 * gamma itself.
	 */
	protected double[]  mGamma = null;
	protected double[]  mHamma = null;
	protected double[]  mQ = null;
	protected double[][] mIn = null;
	protected double[][] mOut = null;
	/**
	 * Coefficient tables for ComputeLabda: lb = (mHamma[j]+l)*mV[i][j] - (mHamma[i]+k)*mU[i][j];
	 * the sign of mV[i][j] decides whether the line index of family j rises or falls as labda
	 * decreases.
	 */
	protected double[][] mU = null;
	protected double[][] mV = null;
	/**
	 * Walk state for the current line (i,k), indexed by the other family j: the line index of the
	 * next crossing with family j.
	 */
	protected int[]     mLix = null;
	/**
	 * Line-index step for family j per crossing, always +1 or -1.
	 */
	protected int[]     mDLix = null;
	/**
	 * Labda change for family j per crossing, matching mDLix.
	 */
	protected double[]  mDLb = null;
	/**
	 * Labda at which the current line meets line mLix[j]; the walk takes the largest value going
	 * down and the smallest going up.
	 */
	protected double[]  mLabda = null;
	/**
	 * Smallest absolute labda gap seen between each pair of families during a walk; only entries
	 * with i < j are updated.
	 */
	protected double[][] mDeltaLabdas = null;
	
	/**
	 * Placement of the tile for crossing family i with family j, before it is combined with the
	 * running matrix; ActionPre and ActionAfter index it as [i][j] for both orders of i and j.
	 */
	protected MyMatrix[][] maMatrices = null; 
	/**
	 * Prototile index stored into each new record for the crossing [i][j].
	 */
	protected int[][] maPicIxs = null;
	protected int[]   maFrameIxs = null;
	/**
	 * Indexed with the lower family first; selects the prototile whose corners give the step
	 * vectors, while the orientation flag decides whether the step is taken before or after the
	 * tile.
	 */
	protected int[][] maPrototilesIxes	= null;
	protected boolean[][] maPrototilesOrientation = null;
	protected int[] maFramesIxes	= null;
	protected int[] maSidesIxes	= null;

	/**
	 * Zero-crossing states: in SEARCH the first crossing with family 0 is recorded and ends the
	 * walk (FOUND lasts only while that record is added); in HAVE any crossing with family 0 ends
	 * the walk without a record.
	 */
	protected static final int ZS_SEARCH_ZERO = 0;
	protected static final int ZS_FOUND_ZERO = 1;
	protected static final int ZS_HAVE_ZERO = 2;
	protected int mZeroState = ZS_SEARCH_ZERO;
	/**
	 * List index of the record made at the most recently found family-0 crossing.
	 */
	protected int mZeroIndex = 0;
	protected static final int N_OUTSIDE = 50;
	
	/**
	 * The count passed to super is n(n-1), e.g. 20 for five directions; directions and gammas are
	 * kept by reference, not copied.
	 */
	public MultiGrid(int minor, int nDirections, double centerFactorX, double centerFactorY, Point2D[] directions, double[] gammas)
	{
		super(nDirections * (nDirections - 1), centerFactorX, centerFactorY, nDirections );
		mColorCycleScheme = new ColorCycleScheme(1, 0);
		
		mMinor = minor;
		mNof = nDirections;
		mNoDirections = mNof;
		NewMultiGrid_Dialog.mNofDirections = mNoDirections;
		mE = directions;
		mGamma = gammas;

		// mHamma[i] = 1 - mGamma[i]; e.g. gamma 0.5 gives 0.5, gamma -2.0 gives 3.0.
		mHamma = new double[mNof];
		for (int i = 0; i < mNof; i++)
			(mHamma[i]) = (1 - (mGamma[i]));
	}

	/**
	 * Construct2 runs before Construct3, which reads maSidesIxes and maCorners.
	 */
	@Override public void Construct()
	{ 
		Construct2();
		Construct3();
	}
		
	/**
	 * Returns nDirections unit vectors spread over a half circle, angle i*PI/n, each coordinate
	 * rounded to nDecimals places; e.g. 5 directions with 3 decimals give (0.809, 0.588) for i = 1
	 * (36 degrees).
	 */
	public static Point2D[] GetDirectionVectors( int nDirections, int nDecimals )
	{
		Point2D[] adv = new Point2D[nDirections];
		double factor = Math.pow(10.0, nDecimals);
		double dAngle = Math.PI / nDirections;
		for ( int i = 0; i < nDirections; ++i )
		{
			double a = i * dAngle;
			double x = Math.cos( a );
			double y = Math.sin( a );
			x = Math.round( x * factor) / factor;
			y = Math.round( y * factor) / factor;
			adv[i] = new Point2D( x, y); 
		}
		return adv;
	}
	
	/**
	 * Produces a space-separated text: all x y pairs of the directions first, then all gammas,
	 * each value preceded by one space.
	 */
	public static String GetDirectionParameter( int nDirections
			, Point2D[] adv, double[] gmm )
	{
		String sadv = "";
		for ( int i = 0; i < nDirections; ++i )
		{
			String sf = String.format(" %s %s"
					, MyUtil.Double2String(adv[i].getX())
					, MyUtil.Double2String(adv[i].getY()) );
			sadv += sf;
		}
		for ( int i = 0; i < nDirections; ++i )
		{
			String sf = String.format(" %s"
					, MyUtil.Double2String(gmm[i]) );
			sadv += sf;
		}
		return sadv;
	}
	
	/**
	 * Every entry is set to 0.5 in both parity branches, then the last entry is reduced by the
	 * running sum so the gammas add to zero; e.g. 5 directions give 0.5, 0.5, 0.5, 0.5, -2.0.
	 */
	public static double[] GetDirectionGammas(int nDirections)
	{
		double mersenne_prime = 13466917.0;
		double big_prime = 10007.0;
		double[] gamma = new double[nDirections];
		double sum_gamma = 0.0;
		if (nDirections % 2 == 0)
		{	
			for (int i = 0; i < nDirections; ++i)
			{
				double g = 0.5 + (i + 1) / (big_prime * (i + 2) );
				gamma[i] = 0.5;
				sum_gamma += gamma[i];
			}
		}
		else
		{
			for (int i = 0; i < nDirections; ++i)
			{
				double g = 1.0/3.0 + (i + 1) / (big_prime * (i + 2) );
				if (i >= 1 && i < nDirections - 1)
				{
					g = 2.0/3.0 + (i + 1) / (big_prime * (i + 2) );
					if (i % 2 == 1)
						g = - g;
				}
				gamma[i] = 0.5;
				sum_gamma += gamma[i];
			}
		}
		gamma[nDirections - 1] -= sum_gamma;
		return gamma;
	}
	
	/**
	 * Returns the same five values for any argument; they add up to 2.0.
	 */
	public static double[] GetDirectionGammas2s_sym(int nDirections)
	{
		double[] gamma = { 0.5, 0.5, 0.5, 0.5, 0.0 };
		return gamma;
	}

	/**
	 * Returns the same five values for any argument; they add up to 0.0.
	 */
	public static double[] GetDirectionGammas2s_no_sym(int nDirections)
	{
		double[] gamma = { 0.4, 0.4, -0.4, -0.4, 0.0 };
		return gamma;
	}

	protected void Construct2()
	{
	}
	/**
	 * Allocates one point list per side, GetNop() = 2n(n-1) lists, then adds the two corners
	 * starting at maSidesIxes[0] to that side's list; the loop bound temp is 1, so only that side
	 * is filled.
	 */
	protected void Construct3()
	{
		int nop = GetNop();
		maPoints = new List[nop];
		for (int i = 0; i < nop; ++i) // init points List
			maPoints[i] = new ArrayList<MyPointX>(); 

		int iip;
		int temp = 1;
		for (int i = 0; i < temp; i++)
		{
			iip = maSidesIxes[i];
			maPoints[iip].add(new MyPointX(1, maCorners[iip + 0]));
			maPoints[iip].add(new MyPointX(1, maCorners[iip + 1]));
		}
	}

	protected void ComputeSides()
	{
	}
	
	/**
	 * View state written by StepsMG: tile coordinates map to view coordinates by zoom, then offset
	 * (see Point2CurView).
	 */
	protected Point2D mgCurOffset = new Point2D(0,0);
	protected double mgCurZoom = 1.0;
	protected int mgImageWidth = 0;
	protected int mgImageHeight = 0;
	protected Point2D mgImageCenter = null;

	protected int mgViewWidth = 0;
	protected int mgViewHeight = 0;
	protected Point2D mgViewCenter = null;
	
	/**
	 * Ribbon search states used by InitConfiguration to decide when enough ribbons have been laid.
	 */
	protected static final int SM_SEARCH = 1;
	protected static final int SM_FOUND = 2;
	protected static final int SM_CHECK = 3;
	protected static final int SM_OUT1 = 4;
	protected static final int SM_OUT2 = 5;
	protected static final int SM_QUIT = 6;

	/**
	 * The view fields must be stored before InitConfiguration runs, because InitMG, IsPointInside
	 * and Point2CurView read them.
	 */
	@Override public void StepsMG(double zoomCoef, Point2D curOffset, int aImageWidth, int aImageHeight, int aViewWidth, int aViewHeight)
	{
		mgCurOffset = curOffset;
		mgCurZoom = zoomCoef;
		mgImageWidth = aImageWidth;
		mgImageHeight = aImageHeight;
		mgViewWidth = aViewWidth;
		mgViewHeight = aViewHeight;
		System.out.println( String.format("PIVOT sizes: w=%d  h=%d", aImageWidth, aImageHeight) );

		Init();
		InitConfiguration(maRecords);
		switch (mMinor)
		{
		case 3003:
		case 3004:
			// Runs after InitConfiguration because it needs the edges that DetermineEdge and the
			// neighbor links set on the records.
			TransformMatrices(maRecords);
			break;
		}
		
		// Comes last so the middle-tile search sees the final mIx values written by
		// TransformMatrices.
		GetMiddleTile( aViewWidth, aViewHeight );		// fill some member fields for further use
	}
	
	/**
	 * Rotates a record's matrix by angle using dv, the difference of prototile corners cix1 and
	 * cix2 mapped through the crossing's matrix, and sets its base index to tix.
	 */
	private void TransformMatrix(SubstRecordMG sr, int cix1, int cix2, double angle, int tix)
	{
		int pic = maPrototilesIxes[sr.mgI][sr.mgJ];
		Point2D dv = maPrototiles[pic].maCorners[cix1].subtract(maPrototiles[pic].maCorners[cix2]);
		dv = maMatrices[sr.mgI][sr.mgJ].postMul(dv);
		sr.mMatrix = sr.mMatrix.TransformRT(angle, dv);
		sr.mIx = tix;
	}

	/**
	 * First pass: by |i - j| and the record's edge, sets a base index 0 or 1 and may rotate the
	 * record via TransformMatrix. Second pass: adds twice the quantized orientation to mIx and,
	 * per color scheme, sets mId.
	 */
	public void TransformMatrices(List<SubstRecord> laRecords)
	{
		// psi is 36 degrees, so 3*psi = 108, -2*psi = -72 and 4*psi = 144 degrees.
		double psi = 2 * Math.PI / 10.0;
		int n = laRecords.size();
		for (int i = 0; i < n; i++)
		{
			SubstRecordMG sr = (SubstRecordMG) laRecords.get(i);
			int pic = maPrototilesIxes[sr.mgI][sr.mgJ];
			// Only differences 1 to 4 have cases; any other difference prints a message and leaves
			// the record unchanged.
			int delta_ix = Math.abs(sr.mgI - sr.mgJ);
			switch (delta_ix)
			{
			case 1:
				switch (sr.mEdge)
				{
				case SubstRecord.EDGE_A:
					sr.mIx = 0;
					break;
				case SubstRecord.EDGE_B:
					TransformMatrix(sr, 2, 0, Math.PI, 0);
					break;
				case SubstRecord.EDGE_C:
					TransformMatrix(sr, 2, 0, Math.PI, 0);
					break;
				case SubstRecord.EDGE_D:
					sr.mIx = 0;
					break;
				default:
					System.out.println( String.format("BUG TransformMatrices1 edge: %d %d", i, sr.mEdge) );
					break;
				}
				break;
			case 2:
				switch (sr.mEdge)
				{
				case SubstRecord.EDGE_A:
					sr.mIx = 1;
					break;
				case SubstRecord.EDGE_B:
					TransformMatrix(sr, 2, 0, Math.PI, 1);
					break;
				case SubstRecord.EDGE_C:
					sr.mIx = 1;
					break;
				case SubstRecord.EDGE_D:
					TransformMatrix(sr, 2, 0, Math.PI, 1);
					break;
				default:
					System.out.println( String.format("BUG TransformMatrices2 edge: %d %d", i, sr.mEdge) );
					break;
				}
				break;
			case 3:
				switch (sr.mEdge)
				{
				case SubstRecord.EDGE_A:
					TransformMatrix(sr, 1, 0, 3*psi, 1);
					break;
				case SubstRecord.EDGE_B:
					TransformMatrix(sr, 1, 0, 3*psi, 1);
					break;
				case SubstRecord.EDGE_C:
					TransformMatrix(sr, 3, 0, -2*psi, 1);
					break;
				case SubstRecord.EDGE_D:
					TransformMatrix(sr, 3, 0, -2*psi, 1);
					break;
				default:
					System.out.println( String.format("BUG TransformMatrices3 edge: %d %d", i, sr.mEdge) );
					break;
				}
				break;
			case 4:
				switch (sr.mEdge)
				{
				case SubstRecord.EDGE_A:
					sr.mIx = 0;
					break;
				case SubstRecord.EDGE_B:
					TransformMatrix(sr, 2, 0, Math.PI, 0);
					break;
				case SubstRecord.EDGE_C:
					TransformMatrix(sr, 3, 0, -psi, 0);
					break;
				case SubstRecord.EDGE_D:
					TransformMatrix(sr, 1, 0, 4*psi, 0);
					break;
				default:
					System.out.println( String.format("BUG TransformMatrices4 edge: %d %d", i, sr.mEdge) );
					break;
				}
				break;
			default:
				System.out.println( String.format("BUG TransformMatrices0: %d ( %d, %d )", i, sr.mgI, sr.mgJ) );
				break;
			}
		}
		int nofOrientations = GetNofOrientations();
		double cacheAngleDelta = 2.0 * Math.PI / nofOrientations;
		for (int i = 0; i < n; i++)
		{
			SubstRecordMG sr = (SubstRecordMG) laRecords.get(i);
			double mmmAngle = sr.mMatrix.GetAngle();
			// Quantizes the matrix angle to the nearest orientation step; e.g. with 10
			// orientations the step is 36 degrees, and an angle of 72 degrees gives dax 2, so mIx
			// grows by 4.
			int dax = (int) Math.round(mmmAngle / cacheAngleDelta);
			dax = MyUtil.PosMod(dax, nofOrientations);
			// Base index 0 or 1 plus an even number keeps the base in the parity of mIx, which the
			// schemes below test.
			sr.mIx += 2 * dax;
			switch (mColorCycleScheme.mCcs)
			{
				case 1:
					sr.mId = GetFrameFromPicIx(sr.mIx);
					break;
				case 4:
					sr.mId = MyUtil.PosMod(sr.mId + mColorCycleScheme.mOffset, GetNom());
					break;
				case 5:
					sr.mId = MyUtil.PosMod(sr.mIx/2 + mColorCycleScheme.mOffset, GetNom());
					break;
				case 1001:
				{
					// Scheme 1001 splits the image into 5 horizontal bands; e.g. image height 500
					// and view y 260 give 2.6, so mId 2. Only odd mIx records are recolored.
					Point2D ptm = Point2CurView(new Point2D(sr.mMatrix.m_tx, sr.mMatrix.m_ty));
					double yi = ptm.getY() / (mgImageHeight / 5.0);
					yi = Math.max( 0.0, yi );
					yi = Math.min( 4.99, yi );
					if (sr.mIx % 2 != 0)
					{
						sr.mId = (int)Math.floor( yi );
						Common.println(String.format("m_ty: %7.2f --> index %d", ptm.getY(), sr.mId  ));
					}
				}
					break;
				
				case 1002:
					if (sr.mIx % 2 != 0)
					{
						// With R = 0.4*height, mu*R and mu*W divided by crit reduce yi to 2*(x/W +
						// y/R), a diagonal band index; e.g. x = 0 and y = R give yi 2, so mId 1.
						// Bands 0 and 1 both map to 0, and 5 or more map to 4.
						double R = 0.4 * mgImageHeight;
						double muh = R/mgImageWidth;
						double mu = 1.0 / ( muh + 1.0/muh );
						double crit = 0.5 / ( 1.0 / (R*R) + 1.0/( mgImageWidth*mgImageWidth) );
						Point2D ptm = Point2CurView(new Point2D(sr.mMatrix.m_tx, sr.mMatrix.m_ty));
						double yi = ptm.dotProduct( mu*R, mu*mgImageWidth );
						yi /= crit;
						yi = Math.max( 0.0, yi );
						int iyi = (int)Math.floor( yi );
						switch (iyi)
						{
						case 0:
						case 1:
							sr.mId = 0;
							break;
						case 2:
						case 3:
						case 4:
							sr.mId = iyi - 1;
							break;
						default:
							sr.mId = 4;
							break;
						}
						Common.println(String.format("m_ty: %7.2f --> index %d", ptm.getY(), sr.mId  ));
					}
					break;
					
				case 1003:
					if (sr.mIx % 2 != 0)
					{
						// Here yi reduces to x/W + y/R with R = 0.3*height; below 1 gives mId 0,
						// otherwise the rest is cut into bands of width 0.7/0.9; e.g. x = 0 and y
						// = 0.6*height give yi 2, (2-1)/0.778 = 1.29, so mId 2.
						double alpha = 0.3;
						double dbeta = (1.0 - alpha) / 3;
						double R = alpha * mgImageHeight;
						double muh = R/mgImageWidth;
						double mu = 1.0 / ( muh + 1.0/muh );
						double crit_1 = 1.0 / ( 1.0 / (R*R) + 1.0/(mgImageWidth*mgImageWidth) );
						Point2D ptm = Point2CurView(new Point2D(sr.mMatrix.m_tx, sr.mMatrix.m_ty));
						double yi = ptm.dotProduct( mu*R, mu*mgImageWidth );
						yi /= crit_1;
						yi = Math.max( 0.0, yi );
						if (yi < 1.0)
							sr.mId = 0;
						else
						{
							yi -= 1.0;
							double ryi = yi / (dbeta * mgImageHeight / R);
							int iyi = (int)Math.floor( ryi );
							switch (iyi)
							{
							case 0:
							case 1:
							case 2:
								sr.mId = iyi + 1;
								break;
							default:
								sr.mId = 4;
								break;
							}
						}
						Common.println(String.format("m_ty: %7.2f --> index %d", ptm.getY(), sr.mId  ));
					}
					break;
					
				case 1004:
					if (sr.mIx % 2 != 0)
					{
						// Scheme 1004 picks one of 5 sectors of 72 degrees around the image
						// center, turned by 18 degrees; e.g. a point right of center gives 18/72 =
						// 0.25, mId 0, and a point below it gives 108/72 = 1.5, mId 1.
						Point2D ptm = Point2CurView(new Point2D(sr.mMatrix.m_tx, sr.mMatrix.m_ty));
						double dy = ptm.getY() - mgImageHeight / 2.0;
						double dx = ptm.getX() - mgImageWidth / 2.0;
						double gamma = Math.atan2( dy, dx);
						gamma += Math.PI / 10.0;
						double ix = gamma / (2.0 * Math.PI / 5.0);
						sr.mId = (int)MyUtil.PosMod(ix, 5.0);
						Common.println(String.format("gamma: %7.2f --> index %d", Math.toDegrees(gamma), sr.mId  ));
					}
					break;
				default:
					break;
			}
		}
	}

	
	/**
	 * Allocates fresh per-family walk arrays on every call, so any walk state from earlier calls
	 * is dropped; image and view centers are half the stored sizes.
	 */
	public void InitMG()
	{
		mgImageCenter = new Point2D(mgImageWidth, mgImageHeight);
		mgImageCenter = mgImageCenter.multiply( 0.5 );
		mgViewCenter = new Point2D(mgViewWidth, mgViewHeight);
		mgViewCenter = mgViewCenter.multiply( 0.5 );
		mLix = new int[mNof];
		mDLix = new int[mNof];
		mDLb = new double[mNof];
		mLabda = new double[mNof];
		mDeltaLabdas = new double[mNof][mNof];
	}

	/**
	 * The list must not be empty, since get(n-1) throws for n = 0.
	 */
	private SubstRecord GetLastRecord(List<SubstRecord> laRecords)
	{
		int n = laRecords.size();
		return laRecords.get(n-1);
	}
	
	/**
	 * Walks 11 crossings upward from the given record into a private list, finds the last thick
	 * record of the first run of thick records followed by a thin one, sets its edge from the two
	 * records' mgJ, then passes edges back down through mrN to the first record.
	 */
	protected void DetermineEdge( SubstRecordMG firstRecord )
	{
		InitMG();
		List<SubstRecord> daRecords = new ArrayList<SubstRecord>();
		int i1 = 0;
		int j1 = i1;
		int k1 = 0;
		int l1 = k1;
		MyMatrix mtc = new MyMatrix();
		daRecords.add(firstRecord);
		int id = 0;
		mZeroIndex = 0;
		SubstRecord refSr = firstRecord;
		
		
		SubstRecordMG sr0 = firstRecord;
		i1 = sr0.mgI;
		k1 = sr0.mgK;
		j1 = sr0.mgJ;
		l1 = sr0.mgL;
		double lb0 = ComputeLabda(i1, k1, j1, l1);
		boolean bUpward = true;
		// Starts upward from the given tile's crossing; the check below advances family jmx once
		// when the walk would otherwise produce the given tile again.
		FillLixUpward(i1, k1, lb0);	// perpendicular from zero tile upwards
		int jmx = GetLixMin(i1);
		if ( jmx == j1 && mLix[jmx] == l1 )
		{
			System.out.println( String.format("UP SKIP %d", jmx ));
			mLix[jmx] += mDLix[jmx];
			mLabda[jmx] += mDLb[jmx];
		}
		
		mtc = sr0.mMatrix;
		mtc = ActionAfter( mtc, i1, j1, bUpward);
		mZeroState = ZS_SEARCH_ZERO;

		int pmax2 = 10;
		for (int p = 0; p <= pmax2; p++)	// upward starting from zero
		{
			mtc = GetRecordUpward(i1, k1, mtc, id++, daRecords, SubstRecord.RDIR_S, refSr);
			refSr = GetLastRecord(daRecords);
		}
		
		int iThick = 0;
		SubstRecordMG srThick = null;
		SubstRecordMG srThin = null;

		boolean bSearchThick = true;
		SubstRecordMG sr = null;
		// Only the first 10 records are scanned: the first thick one starts the search, each
		// following thick one replaces it, and the first thin one ends it.
		for ( int p = 0; p < pmax2; p++ )
		{
			sr = (SubstRecordMG)daRecords.get(p);
			if ( bSearchThick)
			{
				if ( sr.IsThin() == false ) // search first Thick
				{
					srThick = sr;
					iThick = p;
					bSearchThick = false;
				}
			}
			else 
			{
				if ( sr.IsThin() ) // search first Thin after Thick
				{
					srThin = sr;
					break;
				}
				srThick = sr;
				iThick = p;
			}
		}
		// Edge rule: thick mgJ 2 gives EDGE_B if the thin mgJ is 1, else EDGE_C; any other thick
		// mgJ gives EDGE_A if the thin mgJ is 1, else EDGE_D.
		if ( srThick.mgJ == 2 )
		{
			if ( srThin.mgJ == 1 )
				srThick.mEdge = SubstRecord.EDGE_B;
			else
				srThick.mEdge = SubstRecord.EDGE_C;
		}
		else
		{
			if ( srThin.mgJ == 1 )
				srThick.mEdge = SubstRecord.EDGE_A;
			else
				srThick.mEdge = SubstRecord.EDGE_D;
		}
		// Each earlier record takes the conjugate of its north neighbor's edge and maps it through
		// the thin or thick opposite rule, so the edge reaches record 0, the given record.
		for ( int p = iThick - 1; p >= 0; --p )
		{
			sr = (SubstRecordMG)daRecords.get(p);
			SubstRecordMG srN = (SubstRecordMG)sr.mrN;
			int edgeS = srN.mEdge;
			int edgeN = SubstRecord.EdgeConjugate( edgeS );
			if ( sr.IsThin() )
			{
				int myEdgeS = SubstRecord.EdgeOppositeThin( edgeN );
				sr.mEdge = myEdgeS;
			}
			else
			{
				int myEdgeS = SubstRecord.EdgeOppositeThick( edgeN );
				sr.mEdge = myEdgeS;
			}
		}
	}

	/**
	 * Repeatedly probes from the current tile: 7 crossings down, 7 up, and side rows toward +mE[0]
	 * and -mE[0]; the end record of each probe nearest the view center becomes the new center.
	 * Stops when no probe beats the current one and returns that record's index.
	 */
	protected int CrawlToCenter( List<SubstRecord> laRecords )
	{
		// creates configuration near center
		InitMG();
		int i1 = 0;
		int j1;
		int k1 = 0;
		int l1;
		double labda = 0.0;
		MyMatrix mtc = new MyMatrix();

		Point2D p0 = new Point2D( mtc.m_tx, mtc.m_ty );
		Point2D pt0 = Point2CurView(p0);
		System.out.println( String.format("PIVOT: %7.3f  %7.3f", pt0.getX(), pt0.getY() ) );
		// The first reference distance is from the view center to the origin of the identity
		// matrix as seen in the view.
		double minDist2Center = mgViewCenter.distance(pt0);
		int id = 0;
		FillLixDownward(i1, k1, labda);	// fills mLix
		mZeroState = ZS_HAVE_ZERO;
		// The first record lies on line (0,0) of family 0; GetLixMax(0) never returns 0 unless no
		// labda exceeds -1E08, so the HAVE state has no effect here.
		mtc = GetRecordDownward(i1, k1, mtc, id++, laRecords, SubstRecord.RDIR_N, null);
		SubstRecord refSr = GetLastRecord( laRecords );
		boolean bReady = false;
		int saveZeroIndex = 0;
		mZeroIndex = 0;
		while ( bReady == false )
		{
			saveZeroIndex = mZeroIndex; // store
			int centerTile = mZeroIndex;
			
			SubstRecordMG sr0 = (SubstRecordMG)laRecords.get(mZeroIndex);
			i1 = sr0.mgI;
			k1 = sr0.mgK;
			j1 = sr0.mgJ;
			l1 = sr0.mgL;
			double lb0 = ComputeLabda(i1, k1, j1, l1);
			
			boolean bUpward = false;
			FillLixDownward(i1, k1, lb0);		// perpendicular from zero tile downwards
			int jmx = GetLixMax(i1);
			if ( jmx == j1 && mLix[jmx] == l1 )
			{
				System.out.println( String.format("DOWN SKIP %d", jmx ));
				mLix[jmx] += mDLix[jmx];
				mLabda[jmx] += mDLb[jmx];
			}

			mtc = sr0.mMatrix;
			mtc = ActionAfter(mtc, i1, j1, bUpward);
			refSr = sr0;
			mZeroState = ZS_SEARCH_ZERO;

			int pmax = 7;
			for (int p = 0; p < pmax; p++)		// downward from zero
			{
				mtc = GetRecordDownward(i1, k1, mtc, id++, laRecords, SubstRecord.RDIR_N, refSr);
				if (mtc == null)
				{
					System.out.println( String.format("BUG: %d %d  id: %d", i1, k1, id ) );
				}
				refSr = GetLastRecord( laRecords );
			}
			// Only the last record of each probe is compared with the current best distance, not
			// every record in it.
			SubstRecordMG sr1 = (SubstRecordMG)laRecords.get(laRecords.size() - 1);

			Point2D p1 = sr1.GetTranslation();
			Point2D pt1 = Point2CurView(p1);
			double minDist2Center1 = mgViewCenter.distance(pt1);
			if (  minDist2Center1 < minDist2Center )
			{
				minDist2Center = minDist2Center1;
				centerTile = laRecords.size() - 1;
				System.out.println( String.format("Crawl1: %d  %7.3f", centerTile, minDist2Center) );
			}

			bUpward = true;
			FillLixUpward(i1, k1, lb0);
			jmx = GetLixMin(i1);
			if ( jmx == j1 && mLix[jmx] == l1 )
			{
				System.out.println( String.format("UP SKIP %d", jmx ));
				mLix[jmx] += mDLix[jmx];
				mLabda[jmx] += mDLb[jmx];
			}
			mtc = sr0.mMatrix;
			mtc = ActionAfter(mtc, i1, j1, bUpward);
			refSr = sr0;
			mZeroState = ZS_SEARCH_ZERO;

			int pmax2 = 7;
			for (int p = 0; p < pmax2; p++)		// upward starting from zero
			{
				mtc = GetRecordUpward(i1, k1, mtc, id++, laRecords, SubstRecord.RDIR_S, refSr);
				refSr = GetLastRecord(laRecords);
			}
			
			SubstRecordMG sr2 = (SubstRecordMG)laRecords.get(laRecords.size() - 1);
			
			Point2D p2 = sr2.GetTranslation();
			Point2D pt2 = Point2CurView(p2);
			double minDist2Center2 = mgViewCenter.distance(pt2);

			if (  minDist2Center2 < minDist2Center )
			{
				minDist2Center = minDist2Center2;
				centerTile = laRecords.size() - 1;
				System.out.println( String.format("Crawl2: %d  %7.3f", centerTile, minDist2Center) );
			}

			boolean gbPositive = true;
			mZeroState = ZS_SEARCH_ZERO;	// not within peripheral ribbon
			GetRecordSide(saveZeroIndex, laRecords, gbPositive, 0); // along pos E ( not changing mZeroIndex )
			SubstRecordMG sr3 = (SubstRecordMG)laRecords.get(laRecords.size() - 1);
			Point2D p3 = sr3.GetTranslation();
			Point2D pt3 = Point2CurView(p3);
			double minDist2Center3 = mgViewCenter.distance(pt3);
			if (  minDist2Center3 < minDist2Center )
			{
				minDist2Center = minDist2Center3;
				centerTile = laRecords.size() - 1;
				// A side row ends on a family-0 crossing with mgJ 0; swapping indexes puts family
				// 0 in mgI before it is used as the next starting tile.
				sr3.SwapIndexes();
				System.out.println( String.format("Crawl3: %d  %7.3f", centerTile, minDist2Center) );
			}

			gbPositive = false;
			mZeroState = ZS_SEARCH_ZERO;	// not within peripheral ribbon
			GetRecordSide(saveZeroIndex, laRecords, gbPositive, 0); // along neg E
			SubstRecordMG sr4 = (SubstRecordMG)laRecords.get(laRecords.size() - 1);
			Point2D p4 = sr4.GetTranslation();
			Point2D pt4 = Point2CurView(p4);
			double minDist2Center4 = mgViewCenter.distance(pt4);
			if (  minDist2Center4 < minDist2Center )
			{
				minDist2Center = minDist2Center4;
				centerTile = laRecords.size() - 1;
				sr4.SwapIndexes();
				System.out.println( String.format("Crawl4: %d  %7.3f", centerTile, minDist2Center) );
			}

			// The loop ends only when all four probes fail to get closer; otherwise it continues
			// from the closer record.
			if (centerTile == saveZeroIndex)
				bReady = true;
			else
				mZeroIndex = centerTile;
		} // while ( bReady == false )
		return saveZeroIndex;
	}	

	/**
	 * Places the crawl's center record first, then in two passes (toward +mE[0], then -mE[0]) lays
	 * ribbons of tiles along a grid line with side rows to the next family-0 line, advancing
	 * ribbon by ribbon until the search state reaches SM_QUIT.
	 */
	@Override public void InitConfiguration( List<SubstRecord> laRecords )
	{
		// creates configuration near center
		double msDistance1 = 0.0;
		double msDistance2 = 0.0;
		InitMG();
		int i1 = 0;
		int j1;
		int k1 = 0;
		int l1;
		FillLixDownward(i1, k1, 0.0);	// fills mLix
		mZeroState = ZS_SEARCH_ZERO;
		mZeroIndex = 0;
		SubstRecordMG.mRecordCounter = 0;
		MyMatrix mtc = new MyMatrix();
		int cgid = 0;
		
		{	// create center
			List<SubstRecord> maCrawlRecords = new ArrayList<SubstRecord>();
			// Crawl records live in a throwaway list; only the center record is copied into
			// laRecords.
			mZeroIndex = CrawlToCenter(maCrawlRecords);
			SubstRecordMG srCenter = (SubstRecordMG)maCrawlRecords.get(mZeroIndex);
			// Neighbor links made during the crawl point into the throwaway list, so they are
			// cleared.
			srCenter.mrW = null;
			srCenter.mrS = null;
			srCenter.mrE = null;
			srCenter.mrN = null;
			i1 = srCenter.mgI;
			k1 = srCenter.mgK;
			mtc = srCenter.mMatrix;
			
			switch ( mMinor )
			{
			case 3003:
			case 3004:
				DetermineEdge( srCenter );
				break;
			}
			// mZeroIndex = 0 below relies on the center being the first record, so laRecords must
			// be empty on entry.
			laRecords.add( srCenter );	// add center tile
			srCenter.mTix = 1;
		}
		mZeroState = ZS_SEARCH_ZERO;	// not within peripheral ribbon
		mZeroIndex = 0;
		SubstRecordMG.mRecordCounter = 0;
		boolean gbPositive = true;

		boolean firstRibbonSkip = false;
		int firstRibbonIx0 = 0;
		int firstRibbonIxEnd = 0;
		int firstSmSearch = SM_SEARCH;
		int ribbonIx0 = 0;	// index of first Record of ribbon
		int ribbonIxEnd = 0;	// index after last Record of ribbon
		// Cap on ribbons per pass and on steps per half-ribbon.
		int nloop = 50000;
		int pnn = 2;
		for ( int pn = 0; pn < pnn; ++pn )
		{
			boolean bUpward = false;
			int smSearch = firstSmSearch;
			int smax = nloop;
			for ( int s1 = 0; s1 < smax; ++s1 )
			{
				int nInside = 0;
				DeltaLabdasInit();
				j1 = 0;
				l1 = 0;
				// In the second pass the first ribbon, already laid in pass one, is not rebuilt;
				// its range is reused for side rows in the other sense.
				if ( firstRibbonSkip == false )
				{
					SubstRecordMG sr0 = (SubstRecordMG)laRecords.get(mZeroIndex);
					Point2D p0 = new Point2D( sr0.mMatrix.m_tx, sr0.mMatrix.m_ty );
					Point2D pt0 = Point2CurView(p0);
					msDistance2 = mgImageCenter.distance(pt0);
					
					i1 = sr0.mgI;
					k1 = sr0.mgK;
					j1 = sr0.mgJ;
					l1 = sr0.mgL;
					
					double lb0 = ComputeLabda(i1, k1, j1, l1);
					// Records from ribbonIx0 up to ribbonIxEnd form this ribbon.
					ribbonIx0 = laRecords.size();

					// The zero tile itself counts toward nInside.
					if ( IsPointInside(sr0.mMatrix) )
						++nInside;
					
					bUpward = false;
					FillLixDownward(i1, k1, lb0);		// perpendicular from zero tile downwards
					int jmx = GetLixMax(i1);
					// Keeps the zero tile's own crossing from being produced again as the first
					// record of the walk.
					if ( jmx == j1 && mLix[jmx] == l1 )
					{
						mLix[jmx] += mDLix[jmx];
						mLabda[jmx] += mDLb[jmx];
					}
					DeltaLabdasUpdate();
					
					mtc = sr0.mMatrix;
					mtc = ActionAfter(mtc, i1, j1, bUpward);
					SubstRecord refSr = sr0;
					int nOutside = 0;

					// Each half-ribbon stops after more than N_OUTSIDE consecutive positions outside
					// the widened view, or after nloop steps.
					int pmax = nloop;
					for (int p = 0; p < pmax; p++)		// downward from zero
					{
						mtc = GetRecordDownward(i1, k1, mtc, cgid++, laRecords, SubstRecord.RDIR_N, refSr);
						refSr = GetLastRecord(laRecords);
						msDistance2 = GetMinDistance(msDistance2, mtc);
						if ( IsPointInside(mtc) )
						{
							++nInside;
							nOutside = 0;
						}
						else
							if ( ++nOutside > N_OUTSIDE )
								break;
					}

					bUpward = true;
					FillLixUpward(i1, k1, lb0);
					jmx = GetLixMin(i1);
					if ( jmx == j1 && mLix[jmx] == l1 )
					{
						mLix[jmx] += mDLix[jmx];
						mLabda[jmx] += mDLb[jmx];
					}
					DeltaLabdasUpdate();
					
					mtc = sr0.mMatrix;
					mtc = ActionAfter(mtc, i1, j1, bUpward);
					refSr = sr0;
					nOutside = 0;

					int pmax2 = nloop;
					for (int p = 0; p < pmax2; p++)		// upward from zero
					{
						mtc = GetRecordUpward(i1, k1, mtc, cgid++, laRecords, SubstRecord.RDIR_S, refSr);
						refSr = GetLastRecord(laRecords);
						msDistance2 = GetMinDistance(msDistance2, mtc);
						if ( IsPointInside(mtc) )
						{
							++nInside;
							nOutside = 0;
						}
						else
							if ( ++nOutside > N_OUTSIDE )
								break;
					}
					
					ribbonIxEnd = laRecords.size();
					DeltaLabdasReport();

					// SEARCH with nothing visible moves to OUT1; OUT1 quits once the nearest
					// distance grows; FOUND means a ribbon had visible tiles; two empty ribbons
					// after that (CHECK, then QUIT) end the pass.
					if (nInside == 0)
					{
						switch (smSearch)
						{
						case SM_SEARCH:
							msDistance1 = msDistance2;
							smSearch = SM_OUT1;
							break;
						case SM_FOUND:
							smSearch = SM_CHECK;
							break;
						case SM_CHECK:
							smSearch = SM_QUIT;
							break;
						case SM_OUT1:
							System.out.println( String.format("sm SearchD (1) %8.3f (2) %8.3f", msDistance1, msDistance2) );
							if (msDistance2 > msDistance1)
								smSearch = SM_QUIT;
							else
								msDistance1 = msDistance2;
							break;
						}
					}
					else
					{
						smSearch = SM_FOUND;
					}
					System.out.println( String.format("sm Search: %d", smSearch) );
					if ( smSearch == SM_QUIT )
					{
						System.out.println( String.format("sm Quit: %d", s1) );
						break;	// leave the s1 loop
					}
				} //if ( firstRibbonSkip == false )
				else
				{
					firstRibbonSkip = false;
				}
				// The first completed ribbon's range and state are kept for the second pass.
				if ( firstRibbonIxEnd == 0 )
				{
					firstRibbonIx0 = ribbonIx0;
					firstRibbonIxEnd = ribbonIxEnd;
					firstSmSearch = smSearch;
				}
				int newZeroIndex = mZeroIndex;
				// Before any visible ribbon, picks the ribbon record whose offset to the image
				// center has the smallest component along its own mE[mgI].
				if ( smSearch == SM_OUT1 )
				{
					SubstRecordMG srz = (SubstRecordMG)laRecords.get(mZeroIndex);
					Point2D dd = mgImageCenter.subtract( new Point2D( srz.mMatrix.m_tx, srz.mMatrix.m_ty ) );
					double icdel = Math.abs( dd.dotProduct(mE[srz.mgI]) );
					for ( int rr = ribbonIx0; rr < ribbonIxEnd; ++rr )
					{
						SubstRecordMG srr = (SubstRecordMG)laRecords.get(rr);
						Point2D ddd = mgImageCenter.subtract( new Point2D( srr.mMatrix.m_tx, srr.mMatrix.m_ty ) );
						double icd = Math.abs( ddd.dotProduct(mE[srr.mgI]) );
						if ( icd < icdel )
						{
							icdel = icd;
							newZeroIndex = rr;
						}
					}
				}
				else
				{
					// Otherwise averages the positions of the zero tile and the visible ribbon
					// records, then picks the record nearest to that average by the sum of the x
					// and y distances.
					SubstRecordMG srz = (SubstRecordMG)laRecords.get(mZeroIndex);
					double xsum = srz.mMatrix.m_tx;
					double ysum = srz.mMatrix.m_ty;
					int nsum = 1;
					for ( int rr = ribbonIx0; rr < ribbonIxEnd; ++rr )
					{
						SubstRecordMG srr = (SubstRecordMG)laRecords.get(rr);
						if ( IsPointInside( srr.mMatrix ) )
						{
							xsum += srr.mMatrix.m_tx;
							ysum += srr.mMatrix.m_ty;
							++nsum;
						}
					}
					double xaver = xsum / nsum;
					double yaver = ysum / nsum;
					double xydel = Math.abs( srz.mMatrix.m_tx - xaver )
							+ Math.abs( srz.mMatrix.m_ty - yaver );
					for ( int rr = ribbonIx0; rr < ribbonIxEnd; ++rr )
					{
						SubstRecordMG srr = (SubstRecordMG)laRecords.get(rr);
						double xyd = Math.abs( srr.mMatrix.m_tx - xaver )
								+ Math.abs( srr.mMatrix.m_ty - yaver );
						if ( xyd < xydel )
						{
							xydel = xyd;
							newZeroIndex = rr;
						}
					}
				}
				int oldZeroIndex = mZeroIndex;
				// Only records added from here on are checked for duplicates.
				int Purge0 = laRecords.size();
				mZeroState = ZS_SEARCH_ZERO;	// not within peripheral ribbon
				// Starts in SEARCH, so this row stops at the next family-0 crossing and sets
				// mZeroIndex to that record, which starts the next ribbon.
				cgid = GetRecordSide(newZeroIndex, laRecords, gbPositive, cgid); // along E ( not changing mZeroIndex )
				
				if ( oldZeroIndex != newZeroIndex )
				{
					// The first row leaves the state at HAVE, so this row stops before its
					// family-0 crossing without changing mZeroIndex.
					cgid = GetRecordSide(oldZeroIndex, laRecords, gbPositive, cgid); // along E ( not changing mZeroIndex )
				}
				System.out.println( String.format("ZERO start: %d --> ix: %d", newZeroIndex, mZeroIndex) );
				SubstRecordMG sr00 = (SubstRecordMG)laRecords.get(mZeroIndex);
				i1 = sr00.mgI;
				k1 = sr00.mgK;
				j1 = sr00.mgJ;
				l1 = sr00.mgL;
				// Transform this tile by exchanging i <--> j
				sr00.mgI = j1;
				sr00.mgK = l1;
				sr00.mgJ = i1;
				sr00.mgL = k1;
				System.out.println(String.format("ribbons # %d -> %d", ribbonIx0, ribbonIxEnd));
				// Side rows from the rest of the ribbon also run in HAVE state and stop before the
				// family-0 line.
				for (int r = ribbonIx0; r < ribbonIxEnd; ++r)
				{
					if ( r != newZeroIndex )	// is not new zero
						cgid = GetRecordSide(r, laRecords, gbPositive, cgid); // along E
				}
				int PurgeEnd = laRecords.size();
				System.out.println(String.format("PurgeEnd # %d", PurgeEnd));
				PurgeDoubles( laRecords, Purge0, PurgeEnd ); // purge from Purge0 up to PurgeEnd

			} // for (int s1 = 0; s1 < smax; s1++)
			// Second pass: negative sense, starting again from the center record at index 0.
			gbPositive = false;
			firstRibbonSkip = true;
			mZeroIndex = 0;
			ribbonIx0 = firstRibbonIx0;
			ribbonIxEnd = firstRibbonIxEnd;
		} // for ( int pn = 0; pn < pnn; ++pn )
	}

	/**
	 * Within the range, a later record whose (mgI,mgK) and (mgJ,mgL) swap to match an earlier
	 * record's pairs is the same crossing; it is removed after its non-null neighbor links are
	 * moved to the earlier record.
	 */
	protected void PurgeDoubles( List<SubstRecord> laRecords, int purge0, int purgeEnd )
	{
		// Walking r downward means removing record r never shifts a record that is still to be
		// checked.
		for (int r = purgeEnd - 1; r > purge0; --r)
		{
			SubstRecordMG sr = (SubstRecordMG) laRecords.get(r);
			for (int s = r - 1; s >= purge0; --s)
			{
				SubstRecordMG ss = (SubstRecordMG) laRecords.get(s);
				if (sr.mgI == ss.mgJ &&
					sr.mgK == ss.mgL &&
					ss.mgI == sr.mgJ &&
					ss.mgK == sr.mgL )
				{	// ss.mgI, ss.mgJ is equivalent to sr.mgJ, sr.mgI
					SubstRecord snb = null;
					snb = sr.mrN;
					if ( snb != null )
					{
						ss.mrN = snb;
						snb.mrS = ss;
					}
					snb = sr.mrE;
					if ( snb != null )
					{
						ss.mrE = snb;
						snb.mrW = ss;
					}
					snb = sr.mrS;
					if ( snb != null )
					{
						ss.mrS = snb;
						snb.mrN = ss;
					}
					snb = sr.mrW;
					if ( snb != null )
					{
						ss.mrW = snb;
						snb.mrE = ss;
					}
					laRecords.remove(r);
					break;
				}
			}
		}
	 }
	
	/**
	 * Walks along the given tile's (mgJ,mgL) line in the sense of +mE[0] or -mE[0] until
	 * GetRecord* returns null, which happens at a family-0 crossing as set by mZeroState; returns
	 * the next id.
	 */
	private int GetRecordSide( int index, List<SubstRecord> laRecords, boolean bPositive, int gid )
	{		// generate records for a row along vector E
		DeltaLabdasInit();
		int i0 = 0;					// consider direction 0
		SubstRecordMG srLast = (SubstRecordMG)laRecords.get(laRecords.size() - 1);
		// Ids continue from the last record's mId plus one; the gid argument is replaced.
		gid = srLast.mId + 1;
		SubstRecordMG sr = (SubstRecordMG)laRecords.get(index);
		int i1 = sr.mgJ;
		int j1 = sr.mgI;
		int k1 = sr.mgL;
		int l1 = sr.mgK;
		MyMatrix mtc = new MyMatrix( sr.mMatrix );
		double lb0 = ComputeLabda(i1, k1, j1, l1); // use zero tile as first tile
		Point2D ep = mE[i0];
		if ( bPositive == false )
			ep = ep.multiply(-1);
		// The sign of mNV[i1] dotted with the wanted sense picks an upward or downward walk so the
		// row moves that way.
		double inp = mNV[i1].dotProduct( ep );
		int rdir = bPositive ? SubstRecord.RDIR_W : SubstRecord.RDIR_E;
		SubstRecord refSr = sr;
		if ( inp > 0.0 )
		{
		FillLixUpward( i1, k1, lb0);		// perpendicular from zero tile upwards
		int jmx = GetLixMin(i1);
		// Family jmx and line mLix[jmx] equal to the starting tile's (mgI,mgK) would recreate it,
		// so that family is advanced once.
		if ( jmx == sr.mgI && mLix[jmx] == sr.mgK )
			{
				mLix[jmx] += mDLix[jmx];
				mLabda[jmx] += mDLb[jmx];
			}
			DeltaLabdasUpdate();
			
			mtc = ActionAfter( mtc, i1, i0, true );
			do
			{
				mtc = GetRecordUpward(i1, k1, mtc, gid++, laRecords, rdir, refSr );
				refSr = GetLastRecord(laRecords);
				} while (mtc != null);
			}
		else
		{
			FillLixDownward( i1, k1, lb0 );		// perpendicular from zero tile downwards
			int jmx = GetLixMax(i1);
			if ( jmx == sr.mgI && mLix[jmx] == sr.mgK )
			{
				mLix[jmx] += mDLix[jmx];
				mLabda[jmx] += mDLb[jmx];
			}
			DeltaLabdasUpdate();
			mtc = ActionAfter(mtc, i1, i0, false );
			do
			{
				mtc = GetRecordDownward( i1, k1, mtc, gid++, laRecords, rdir, refSr );
				refSr = GetLastRecord( laRecords );
			} while (mtc != null);
		}
		DeltaLabdasReport();
		return gid;
	}

	/**
	 * Returns a copy of mtc, translated by prototile corner 0 minus corner 3 (i < j) or corner 0
	 * minus corner 1 (j < i), mapped through maMatrices[i][j]. For each case exactly one of
	 * ActionPre and ActionAfter translates, by opposite vectors, depending on the orientation flag
	 * and walk sense.
	 */
	public MyMatrix ActionPre(MyMatrix mtc, int i, int j, boolean bUpward)
   {
	   MyMatrix M;
	   int pic;
	   if ( i < j )
	   {
			   pic = maPrototilesIxes[i][j];
			   if (maPrototilesOrientation[i][j])
					   if (bUpward)
					   {
							   M = mtc;
							   mtc = new MyMatrix(M);
					   }
					   else
					   {
							   M = mtc;
							   mtc = new MyMatrix(M);
							   Point2D refCorner =
									   maPrototiles[pic].maCorners[0].subtract(
									   maPrototiles[pic].maCorners[3]     );
							   refCorner = maMatrices[i][j].postMul(refCorner);
							   mtc.AddTranslate( refCorner );
					   }
			   else
					   if (bUpward)
					   {
							   M = mtc;
							   mtc = new MyMatrix(M);
							   Point2D refCorner =
									   maPrototiles[pic].maCorners[0].subtract(
									   maPrototiles[pic].maCorners[3]     );
							   refCorner = maMatrices[i][j].postMul(refCorner);
							   mtc.AddTranslate( refCorner );
					   }
					   else
					   {
							   M = mtc;
							   mtc = new MyMatrix(M);
					   }
	   }
	   else    // j < i
	   {
			   pic = maPrototilesIxes[j][i];
			   if (maPrototilesOrientation[j][i])
					   if (bUpward)
					   {
							   M = mtc;
							   mtc = new MyMatrix(M);
							   Point2D refCorner =
									   maPrototiles[pic].maCorners[0].subtract(
									   maPrototiles[pic].maCorners[1]     );
							   refCorner = maMatrices[i][j].postMul(refCorner);
							   mtc.AddTranslate( refCorner );
					   }
					   else
					   {
							   M = mtc;
							   mtc = new MyMatrix(M);
					   }
			   else
					   if (bUpward)
					   {
							   M = mtc;
							   mtc = new MyMatrix(M);
					   }
					   else
					   {
							   M = mtc;
							   mtc = new MyMatrix(M);
							   Point2D refCorner =
									   maPrototiles[pic].maCorners[0].subtract(
									   maPrototiles[pic].maCorners[1]     );
							   refCorner = maMatrices[i][j].postMul(refCorner);
							   mtc.AddTranslate( refCorner );
					   }
	   }
	   return mtc;
	}

	/**
	 * Mirror of ActionPre: translates by corner 3 minus corner 0 (i < j) or corner 1 minus corner
	 * 0 (j < i) in exactly the cases where ActionPre does not, so one walk step moves the running
	 * matrix across one tile.
	 */
	public MyMatrix ActionAfter(MyMatrix mtc, int i, int j, boolean bUpward)
   {
	   MyMatrix M;
	   int pic;
	   if ( i < j )
	   {
			   pic = maPrototilesIxes[i][j];
			   if (maPrototilesOrientation[i][j])
					   if (bUpward)
					   {
							   M = mtc;
							   mtc = new MyMatrix(M);
							   Point2D refCorner =
									   maPrototiles[pic].maCorners[3].subtract(
									   maPrototiles[pic].maCorners[0]     );
							   refCorner = maMatrices[i][j].postMul(refCorner);
							   mtc.AddTranslate( refCorner );
					   }
					   else
					   {
							   M = mtc;
							   mtc = new MyMatrix(M);
					   }
			   else
					   if (bUpward)
					   {
							   M = mtc;
							   mtc = new MyMatrix(M);
					   }
					   else
					   {
							   M = mtc;
							   mtc = new MyMatrix(M);

							   Point2D refCorner =
									   maPrototiles[pic].maCorners[3].subtract(
									   maPrototiles[pic].maCorners[0]     );
							   refCorner = maMatrices[i][j].postMul(refCorner);
							   mtc.AddTranslate( refCorner );
					   }
	   }
	   else    // j < i
	   {
			   pic = maPrototilesIxes[j][i];
			   if (maPrototilesOrientation[j][i])
					   if (bUpward)
					   {
							   M = mtc;
							   mtc = new MyMatrix(M);
					   }
					   else
					   {
							   M = mtc;
							   mtc = new MyMatrix(M);

							   Point2D refCorner =
									   maPrototiles[pic].maCorners[1].subtract(
									   maPrototiles[pic].maCorners[0]     );
							   refCorner = maMatrices[i][j].postMul(refCorner);
							   mtc.AddTranslate( refCorner );
					   }
			   else
					   if (bUpward)
					   {
							   M = mtc;
							   mtc = new MyMatrix(M);
							   Point2D refCorner =
									   maPrototiles[pic].maCorners[1].subtract(
									   maPrototiles[pic].maCorners[0]     );
							   refCorner = maMatrices[i][j].postMul(refCorner);
							   mtc.AddTranslate( refCorner );
					   }
					   else
					   {
							   M = mtc;
							   mtc = new MyMatrix(M);
					   }
	   }
	   return mtc;
	}

	/**
	 * Takes the family whose next crossing has the largest labda, advances that family, and adds a
	 * record for crossing (i1,k1) with (jmx,l). Returns the matrix for the next step, or null when
	 * a family-0 crossing ends the walk.
	 */
	private MyMatrix GetRecordDownward(int i1, int k1, 
		MyMatrix mtc, int id, 
		List<SubstRecord> laRecords, int rdir, SubstRecord sref )
	{
		boolean bUpward = false;
		int jmx = GetLixMax(i1);
		
		// The record gets the line index before the advance; the advance makes the following call
		// see the next crossing of that family.
		int l = mLix[jmx];
		mLix[jmx] += mDLix[jmx];
		mLabda[jmx] += mDLb[jmx];
		DeltaLabdasUpdate();
		// In SEARCH, a family-0 crossing is recorded and mZeroIndex points to it; in any other
		// state the walk stops here before a record is made.
		if (jmx == 0)
		{
			if (mZeroState != ZS_SEARCH_ZERO)
			{
				return null;
			}
			mZeroState = ZS_FOUND_ZERO;
			mZeroIndex = laRecords.size();
		}
		
		mtc = ActionPre(mtc, i1, jmx, bUpward);
		int pic;
		pic = maPrototilesIxes[i1][jmx];
		// The prototile index stored in the record comes from maPicIxs.
		pic = maPicIxs[i1][jmx];
		MyMatrix trm;
		trm = maMatrices[i1][jmx];
		// Combines the crossing's prototile matrix with the running matrix set by ActionPre.
		trm = trm.preMul(mtc);
		int nid = GetColorValue(pic, id);
		final SubstRecordMG newSr = new SubstRecordMG(pic, nid, trm,  i1, k1, jmx, l );
		switch (mMinor)
		{
		case 3003:
		case 3004:
			newSr.FillRef(rdir, sref);
			newSr.FillEdgeFromRef(rdir, (SubstRecordMG)sref);
			break;
		}
		laRecords.add( newSr );
		// mTix is one-based: the record's position in the list plus one.
		newSr.mTix = laRecords.size();
		// After a family-0 record is added the state becomes HAVE and null is returned, so
		// do-while loops on null end.
		if (mZeroState == ZS_FOUND_ZERO)
		{
			mZeroState = ZS_HAVE_ZERO;
			return null;
		}
		
		mtc = ActionAfter(mtc, i1, jmx, bUpward);
		return mtc;
	} // GetRecordDownward


	/**
	 * Same as GetRecordDownward but takes the smallest labda, walking toward rising labda.
	 */
	private MyMatrix GetRecordUpward(int i1, int k1, 
		MyMatrix mtc, int id, 
		List<SubstRecord> laRecords, int rdir, SubstRecord sref )
	{
		boolean bUpward = true;
		int jmx = GetLixMin(i1);
		
		int l = mLix[jmx];
		mLix[jmx] += mDLix[jmx];
		mLabda[jmx] += mDLb[jmx];
		DeltaLabdasUpdate();
		if (jmx == 0)
		{
			if (mZeroState != ZS_SEARCH_ZERO)
			{
				return null;
			}
			mZeroState = ZS_FOUND_ZERO;
			mZeroIndex = laRecords.size();
		}
		
		mtc = ActionPre(mtc, i1, jmx, bUpward);
		int pic;
		pic = maPrototilesIxes[i1][jmx];
		pic = maPicIxs[i1][jmx];
		MyMatrix trm;
		trm = maMatrices[i1][jmx];
		trm = trm.preMul(mtc);
		int nid = GetColorValue(pic, id);
		final SubstRecordMG newSr = new SubstRecordMG(pic, nid, trm,  i1, k1, jmx, l );
		switch (mMinor)
		{
		case 3003:
		case 3004:
			newSr.FillRef(rdir, sref);
			newSr.FillEdgeFromRef(rdir, (SubstRecordMG)sref);
			break;
		}
		laRecords.add( newSr );
		newSr.mTix = laRecords.size();
		if (mZeroState == ZS_FOUND_ZERO)
		{
			mZeroState = ZS_HAVE_ZERO;
			return null;
		}
		
		mtc = ActionAfter(mtc, i1, jmx, bUpward);
		return mtc;
	} // GetRecordUpward

	/**
	 * Z component of the 2D cross product; e.g. (1,0) and (0,1) give 1.
	 */
	protected double CrossProduct(Point2D v1, Point2D v2)
	{
		return (v1.getX() * v2.getY() - v1.getY() * v2.getX());
	}

	/**
	 * Labda on line (i,k) at its crossing with line (j,l).
	 */
	protected double ComputeLabda(int i, int k, int j, int l)
	{
		return (mHamma[j] + (double) l) * mV[i][j] - (mHamma[i] + (double) k) * mU[i][j];
	}

	/**
	 * Point on line (i,k) at labda lb.
	 */
	protected Point2D ComputePointOnLine(int i, int k, double lb)
	{
		Point2D p1 = mE[i].multiply(mHamma[i] + k);
		Point2D p2 = mNV[i].multiply(lb);
		return p1.add(p2);
	}

	/**
	 * Start values for the max and min searches; if no labda lies past them, index 0 is returned.
	 */
	protected static double MIN_HUGE = -1E08;
	protected static double MAX_HUGE = 1E08;
	
	/**
	 * Scans the other families in cyclic order from i+1, so on ties the first one after i wins; i
	 * itself is never returned unless it is 0 and nothing beats the start value.
	 */
	protected int GetLixMax(int i)
	{
		int imx = 0;
		double dmx = MIN_HUGE;
		for (int ii = 1; ii < mNof; ++ii)
		{
			int jk = (i + ii) % mNof;
			if (mLabda[jk] > dmx)
			{
				imx = jk;
				dmx = mLabda[jk];
			}
		}
		return imx;
	}

	protected int GetLixMin(int i)
	{
		int imx = 0;
		double dmx = MAX_HUGE;
		for ( int ii = 1; ii < mNof; ++ii)
		{
			int jk = (i + ii) % mNof;
			if ( mLabda[jk] < dmx )
			{
				imx = jk;
				dmx = mLabda[jk];
			}
		}
		return imx;
	}

	protected void FillLixDownward(int i, int k, double lb)
	{
		for (int ii = 1; ii < mNof; ++ii)
		{
			int jk = (i + ii) % mNof;
			double dl = ((mHamma[i] + k) * mU[i][jk] + lb) / mV[i][jk]
			- mHamma[jk];
			if (mV[i][jk] > 0)
			{
				mLix[jk] = (int) Math.floor(dl);
				mDLix[jk] = -1;
				mDLb[jk] = -mV[i][jk]; // sign of delta lambda for
				// delta x = -1
			}
			else
			{
				mLix[jk] = (int) Math.ceil(dl);
				mDLix[jk] = 1;
				mDLb[jk] = mV[i][jk]; // sign of delta lambda for delta
				// x = 1
			}
			mLabda[jk] = ComputeLabda(i, k, jk, mLix[jk]);
		} // for ii
	}

	protected void FillLixUpward(int i, int k, double lb)
	{
		FillLixDownward(i, k, lb); // then reverse the steps
		for (int i2 = 1; i2 < mNof; ++i2)
		{
			int jk = (i + i2) % mNof;
			mDLix[jk] = -mDLix[jk];
			mDLb[jk] = -mDLb[jk];
			mLix[jk] += mDLix[jk]; // first intersection for upwards
			mLabda[jk] += mDLb[jk];
		} // for i2
	}

	/**
	 * View coordinate = point * zoom + offset; e.g. zoom 2 and offset (10,0) map (5,5) to (20,10).
	 */
	protected Point2D Point2CurView(Point2D pt)
	{
		   pt = pt.multiply(mgCurZoom).add(mgCurOffset);
		   return pt;
	}

	protected boolean IsPointInside(MyMatrix m)
	{
		Point2D mpt = new Point2D(m.m_tx, m.m_ty);
		return IsPointInside( mpt );
	}
	
	/**
	 * Strict view rectangle; used to require all corners of a middle tile to be visible.
	 */
	protected boolean IsPointInside_strict(Point2D p)
	{
		Point2D pt = Point2CurView(p);
		if ( pt.getX() < 0.0 || pt.getX() >= mgViewWidth )
			return false;
		if (pt.getY() < 0.0 || pt.getY() >= mgViewHeight )
			return false;
		return true;
	}

	/**
	 * Allows a 100-pixel margin around the view, so tiles just outside still count as inside while
	 * ribbons are laid.
	 */
	protected boolean IsPointInside(Point2D p)
	{
		Point2D pt = Point2CurView(p);
		if ( pt.getX() < -100 || pt.getX() >= mgViewWidth + 100 )
			return false;
		if ( pt.getY() < -100 || pt.getY() >= mgViewHeight + 100 )
			return false;
		return true;
	}

	/**
	 * Distance is to the image center, not the view center.
	 */
	protected double GetMinDistance( double d1, MyMatrix m )
	{
		Point2D mpt = new Point2D(m.m_tx, m.m_ty);
		mpt = Point2CurView(mpt); // This is moving with the prototiles
		return Math.min(d1, mgImageCenter.distance(mpt));
	}
	
	protected void DeltaLabdasInit()
	{
		for ( int i = 0; i < mNoDirections; ++i )
		{
			for ( int j = 0; j < mNoDirections; ++j )
			{
				mDeltaLabdas[i][j] = HUGE;
			}
		}
	}
	
	/**
	 * Compares current labdas of each pair of families and keeps the smallest gap seen since
	 * DeltaLabdasInit.
	 */
	protected void DeltaLabdasUpdate()
	{
		for (int i = 0; i < mNoDirections - 1; ++i)
		{
			for ( int j = i + 1; j < mNoDirections; ++j )
			{
				double dlij = Math.abs(mLabda[i] - mLabda[j]);
				if ( dlij < mDeltaLabdas[i][j] )
					mDeltaLabdas[i][j] = dlij;
			}
		}
	}

	/**
	 * Returns the smallest gap over all pairs, or HUGE if none was recorded.
	 */
	protected double DeltaLabdasReport()
	{
		double dall = HUGE;
		for (int i = 0; i < mNoDirections - 1; ++i)
		{
			for ( int j = i + 1; j < mNoDirections; ++j )
			{
				double dlij = mDeltaLabdas[i][j];
				if ( dlij < dall )
					dall = dlij;
		
			}
		}
		return dall;
	}

	@Override public void GetMiddleTilePrep(int currentViewWidth, int currentViewHeight)
	{
		if ((maRecords == null) || (maRecords.size() == 0))
			return;
		// The first running middle is the view point given by the center factors.
		Point2D pac = new Point2D( mCenterFactorX * mgViewWidth, mCenterFactorY * mgViewHeight );
		Common.println(String.format("PrepMG xr: %8.3f yr: %8.3f", pac.getX(), pac.getY() ) );
		maMiddles[0] = pac;
		// Attractors sit half the short side in from each end of the long side; e.g. a 1000x600
		// view gives (300,300) and (700,300).
		if ( mgViewWidth > mgViewHeight )
		{
			double h2 = mgViewHeight / 2.0;
			mAttractor1 = new Point2D(h2, h2);
			mAttractor2 = new Point2D(mgViewWidth - h2, h2);
		}
		else
		{
			double w2 = mgViewWidth / 2.0;
			mAttractor1 = new Point2D(w2, w2);
			mAttractor2 = new Point2D(w2, mgViewHeight - w2);
		}
		Common.println(String.format("mAttractor1 x: %8.3f y: %8.3f", mAttractor1.getX(), mAttractor1.getY() ) );
		Common.println(String.format("mAttractor2 x: %8.3f y: %8.3f", mAttractor2.getX(), mAttractor2.getY() ) );
		return;
	}	

	@Override public int GetMiddleTileCalc(int frameIndex)
	{
		/*
		 * find the record index of a fully visible tile of the given frame that is nearest to
		 * the running average of the middles plus the nearest attractor.
		 */
		if ((maRecords == null) || (maRecords.size() == 0))
			return -1;

		Point2D pcm = new Point2D(0.0,0.0);
		pcm = maPrototiles[frameIndex].GetAverage();

		Point2D pac = new Point2D(0.0, 0.0);
		// Averages the middles of frames 0..frameIndex, so frames must be handled in order from 0
		// for earlier entries to be set.
		for ( int f = 0; f <= frameIndex; ++f )
			pac = pac.add( maMiddles[f] );
		pac = pac.multiply( 1.0 / (1 + frameIndex) );
		
		int lCenterMatrixIndex = -1;
		double d0 = HUGE;								// upper limit of distance

		int n = maRecords.size();
		for (int i = 0; i < n; i++)
		{
			SubstRecord sr = maRecords.get(i);
			// Only records whose mIx equals the frame index and whose corners are all strictly in
			// view are candidates.
			if (sr.mIx == frameIndex)						// first check index
			{
				if (!TileInView( sr ) )
					continue;

				Point2D pt = sr.mMatrix.postMul(pcm);
				pt = Point2CurView(pt);
				
				double d = pt.distance(pac);
				double da1 = pt.distance(mAttractor1);
				double da2 = pt.distance(mAttractor2);
				// Score = distance to the running middle plus distance to the nearer attractor;
				// the lowest score wins.
				d += Math.min(da1,da2);
				if (d < d0)
				{
					d0 = d;
					lCenterMatrixIndex = i;
				}
			}
		}
		maMiddleIndices[frameIndex] = lCenterMatrixIndex;
		// With no candidate the running middle is carried forward so the next frame can still
		// average.
		if ( lCenterMatrixIndex == -1 )
			maMiddles[frameIndex+1] = pac;
		else
		{
			SubstRecord sr = maRecords.get(lCenterMatrixIndex);
			Point2D pt = sr.mMatrix.postMul(pcm);
			pt = Point2CurView(pt);
			maMiddles[frameIndex+1] = pt;
		}
		return lCenterMatrixIndex;
	}
	
	/**
	 * GetFrameFromPicIx returns its argument, so mIx selects the prototile directly.
	 */
	private boolean TileInView(SubstRecord sr)
	{
		int f = GetFrameFromPicIx( sr.mIx );
		Prototile pr = maPrototiles[f];
		for ( int j = 0; j < pr.mNofCorners; ++j )
		{
			Point2D pt = pr.maCorners[j];
			pt = sr.mMatrix.postMul(pt);
			if ( IsPointInside_strict(pt) == false )
				return false;
		}
		return true;
	}

	@Override public MyMatrix GetMiddleTileMatrix()
	{
		return new MyMatrix();
	}

	/**
	 * Scales and rotates every direction about the origin by the ratio and angle between
	 * Center-to-OldPt and Center-to-NewPt; e.g. distances 10 and 20 give scale 2. Then calls
	 * Construct2 and returns the changed array.
	 */
	public Point2D[] ExecMoveCorners( Point2D Center, Point2D OldPt, Point2D NewPt )
   {
		double move_angle = MyUtil.GetAngle(NewPt, Center, OldPt);
		double dp0 = Center.distance(OldPt);
		double dp2 = Center.distance(NewPt);
		double move_scale = dp2 / dp0;
		MyMatrix mrc = MyMatrix.Rotate(move_scale, move_angle, new Point2D(0.0, 0.0));
		for (int c = 0; c < mNof; c++)
			mE[c] = mrc.postMul(mE[c]);

		Construct2();
		return mE;
	}

	/**
	 * Scheme 1 and 5 use the prototile index, 4 and 6 use (id + offset) mod 2n, and any other
	 * scheme gives 0.
	 */
	public int GetColorValue(int pic, int id)
   {
		int newId = 0;
		switch (mColorCycleScheme.mCcs)
		{
		case 1:
			newId = GetFrameFromPicIx(pic);
			break;
		case 4:
		case 6:
			{
				newId = MyUtil.PosMod(id + mColorCycleScheme.mOffset, GetNom());
			}
			break;
		case 5:
			newId = pic;
			break;
		default:
			break;
		}
		return newId;
	}

	public double[] GetGammas()
   {           
		return mGamma;
	}

	public int GetNoDirections()
   {           
		return mNoDirections;
	}

	/**
	 * 2n(n-1); e.g. 40 for five directions.
	 */
	@Override public int GetNof()
	{
		return 4 * mNof * (mNof - 1) / 2;
	}

	@Override public int GetNoc()
	{
		return 4 * mNof * (mNof - 1) / 2;
	}

	@Override public int GetNos()
	{
		return GetNoc();
	}

	@Override public int GetNop()
	{
		return GetNoc();
	}
	
	/**
	 * 2n; e.g. 10 for five directions, which bounds mId in schemes 4 and 5.
	 */
	@Override public int GetNom()
	{
		return 2 * mNof;
	}

	/**
	 * n(n-1)/2, one per unordered pair of families; e.g. 10 for five directions.
	 */
	@Override public int GetNofPicIxs()
	{
		return mNof * (mNof - 1) / 2;
	}

	@Override public int GetFrameFromPicIx(int pic)
	{
		return pic;
	}
	
	@Override public MyMatrix GetFrameMatrix(int i, int j)
	{
		return new MyMatrix();			// dummy, no frames in this tesselation type
	}
}
