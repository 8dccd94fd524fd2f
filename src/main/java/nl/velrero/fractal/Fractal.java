package nl.velrero.fractal;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Point2D;

import nl.velrero.gen.MyMatrix;
import nl.velrero.tesselmaven.ColorCycleScheme;
import nl.velrero.tesselmaven.Tessellation;

// Maintains a list of all fractal points 
// and their orientations,
// specialised derived classes are responsible for
// Operations on them.
public class Fractal extends Tessellation
{
	/**
	 * Fixes the size of maaFractalRecords built in Init, so any iteration or frame index used with
	 * it must stay below this.
	 */
	static public int MAX_FRACTAL_RECORDS =  50;
	
	static public double STOP_THRESHOLD_SCREEN= 4.0;  // in current pixels
	static public double STOP_THRESHOLD_OUTPUT= 0.4;  // in output pixels
	//
	public int mNofIterations= 4;
	public int mSubstType = 0;  // Determines the type of substitution
	//
	public double mScale= 100.0;  // Is set by caller: Scaling between current pixels and recursion frames
	//
	// A list of all sketched fractal entries
	public List<FractalEntry> maFractalEntrys= null;
	public List<FractalEntry> maFractalEntrysDouble= null;  // This list holds two or more outermost iterations (May differ for different types of fractals)
	// A list of the fractal entries that build the current image
	public List<FractalRecord> maRecords= null;  // The selected records for sketching
	// A list of the fractal entries in each planned iteration
	public List<FractalRecord>[] maaFractalRecords= null;
	//
	protected int[] maMiddleIndices= null;  // IData: Indices of the parentPoints used to calculate middle positions
	protected Point2D maMiddles[]= null; // Intermediate data: Middle coordinate in each edge/subframe
	//
	protected Point2D mAttractor1=null;
	protected Point2D mAttractor2=null;
	//
	public Fractal( int nof, int nIters, double aCenterX, double aCenterY )
	{
		super( nof );
		mNofIterations= nIters;
		maMiddleIndices= new int[nof]; 
		// One slot more than maMiddleIndices. The center coordinates are not stored.
		maMiddles= new Point2D[nof+1];
		//
		mColorCycleScheme= new ColorCycleScheme( 4, 0 );
	}
	public void Construct()
	{
	}
	public void Init()
	{
		maFractalEntrys= new ArrayList<FractalEntry>();
		// Java cannot create a generic array, so a raw array is filled with fresh lists. Each call
		// discards all earlier entries and records, but leaves maFractalEntrysDouble and maRecords
		// as they are.
		maaFractalRecords= new ArrayList[MAX_FRACTAL_RECORDS];
		for( int i= 0; i < MAX_FRACTAL_RECORDS; i++ )
			maaFractalRecords[i]= new ArrayList<FractalRecord>();
	}
	public void MakeList( double curZoom, int width, int height, double threshold )
	{
		// Only resets the lists; zoom, size and threshold are not used at this level.
		Init();
	}
	/**
	 * Needs Init and filled record lists first; an index past the end of a list throws.
	 */
	@Override
	public MyMatrix GetFrameMatrix( int frame )
	{
		switch( mMinor )
		{
		case 409:  // Standard Recursion based on center, same for each frame
		case 419:  // Julia standard Recursion based on parent, has alternative for frame 1
		case 429:  // Random Recursion based on parent, same for each frame
		case 439:  // Random Recursion based on parent, same for each frame
		case 455:  // Only one frame 
		case 466:  // Standard recursion based on parentframe shifted by a an attractor
		case 476:  // Recursion based on nm scheme
		case 506:  // Shift last vert to rem
		case 526:  // Segway
		case 527:  // Gong
			// All frames read iteration 0, indexed by frame, so it must hold at least frame+1
			// records.
			return maaFractalRecords[0].get( frame ).mMatrix;
			//
		case 402:  // Standard Recursion based on parent, same for each frame
		case 404:  // Random Recursion based on parent, same for each frame
		case 408:  // Julia (option NU) Recursion based on parent, has alternative for frame 1
		case 411:  // Mandala based on center, different cluster for each frame
		case 412:  // Mandala based on center attractor  different cluster for each frame
		case 413:  // Mandala, different cluster for each frame
		case 421:  // Mandala, different cluster for each frame
		case 422:  // Mandala on center, different cluster for each frame
		case 423:  // Mandala, different cluster for each frame
		case 441:  // Mandala, different cluster for each frame
		case 442:  // Mandala, different cluster for each frame
		case 443:  // Mandala, different cluster for each frame
			 // Frame 0 reads record 0 of iteration 0. Other frames read record 2 of their own
			 // iteration, which must hold at least three records.
			 if( frame == 0)
				 return maaFractalRecords[frame].get( 0 ).mMatrix;
			 else
				 return maaFractalRecords[frame].get( 2 ).mMatrix;
		case 452:  // Mandala, different cluster for each frame
		case 453:  // Mandala, different cluster for each frame
		case 454:  // Mandala, different cluster for each frame
			 // Same pattern, but later frames need at least five records.
			 if( frame == 0)
				 return maaFractalRecords[frame].get( 0 ).mMatrix;
			 else
				 return maaFractalRecords[frame].get( 4 ).mMatrix;
		//
		case 481:  // Julia (option NU) Recursion based on parent, has alternative for frame 1
		case 482:  // Julia (Default frame 1) Recursion based on parent, has alternative for frame 1
		case 486:  // Flapp
		case 511:  // Star Recursion based on parent, same for each frame
		case 512:  // Geopent Recursion based on parent, same for each frame
		case 513:  // Geokids Recursion based on parent, same for each frame
		case 514:  // Geokidslong Recursion based on parent, same for each frame
		case 515:  // Random Recursion based on parent, same for each frame
 			 // Frame 0 takes the second record of iteration 0, later frames the first record of
 			 // their own iteration.
 			 if( frame == 0 )
				 return maaFractalRecords[frame].get( 1 ).mMatrix;
			 else
				 return maaFractalRecords[frame].get( 0 ).mMatrix;
			//
		case 516:  // Ovio Recursion based on parent, same for each frame
		case 485:  // Two frames, Julia, equal x
 			 // Only frames 0 and 1 are valid, and they swap: frame 0 gets record 1, frame 1 gets
 			 // record 0. Frame 2 would give index -1.
 			 return maaFractalRecords[0].get( 1 - frame ).mMatrix;
			//
		default:
			 // frame selects the iteration, so it must be below MAX_FRACTAL_RECORDS.
			 return maaFractalRecords[frame].get( 0 ).mMatrix;
		}
	}
	/**
	 * Start ids. The named schemes always return four ids whatever the number of orientations;
	 * other schemes get 0..n-1.
	 */
	public int[] GetCcsInit()
	{
		int newId0= 0;
		int newId1= 1;
		int newId2= 2;
		int newId3= 3;
		int nof;
		switch( mColorCycleScheme.mCcs )
		{
 			 // Monochrome
			case 1:
			case 2:
				newId1= 0;
				newId2= 0;
				newId3= 0;
				return( new int[]{ newId0, newId1, newId2, newId3 } );
				//
			// Cycle0, cycle1, cycle2
			case 4:
				newId1= 1;
				newId2= 2;
				newId3= 3;
				return( new int[]{ newId0, newId1, newId2, newId3 } );
				//
			// Cycle 1,2,1, for cross grid
			case 13:
				// Gives 0,1,0,1.
				newId1= 1;
				newId2= 0;
				newId3= 1;
				return( new int[]{ newId0, newId1, newId2, newId3 } );
			case 14:
				newId1= 1;
				newId2= 0;
				newId3= 1;
				return( new int[]{ newId0, newId1, newId2, newId3 } );
				//
			default:
				// One id per orientation
				nof= GetNofOrientations();
				// nof is only assigned here; every other branch returns first.
				break;
		}
		int[] rv= new int[nof];
		for( int i= 0; i < nof; i++ )
		{
			rv[i]= i;
		}
		return( rv );
	}
	//
	//
	public int GetCcs( FractalEntry fy, int ix, int j_kid )
	{
		int newId= 0;
		switch( mColorCycleScheme.mCcs )
		{
			// Monochrome
			case 1:
				// Ignores the entry; the colour follows the vertex index.
				newId= ix;  // Vertex each differs in color: Select based on its index
				break;
			case 2:
				newId= j_kid;
				break;
			// Cycle0, cycle1, cycle2
			case 4:
				// Example: mId 2, j_kid 1, GetNom() 3 gives 4 % 3 = 1, so kids step on from the
				// parent's id.
				newId= ( fy.mId + 1 + j_kid ) % GetNom();
				break;
			// Cycle 1,2,1, for cross grid
			case 13:
				// Example: mId 1, j_kid 2 gives 4 % 3 = 1.
				newId= ( fy.mId + 1 + j_kid ) % 3;
				break;
			case 14:
				// Ids other than 0, 1 and 2 keep id 0.
				switch( fy.mId )
				{
				case 0:   // Cols alternate
					// The two kids swap colours on every other level.
					if( fy.mLevel % 2 == 0 ) 
						 newId= ( j_kid == 0 ) ? 1 : 2;
					else newId= ( j_kid == 0 ) ? 2 : 1;
					break;
				case 1:   // Cols alternate
					if( fy.mLevel % 2 == 0 ) 
						 newId= ( j_kid == 0 ) ? 0 : 2;
					else newId= ( j_kid == 0 ) ? 2 : 0;
					break;
				case 2:   // New easy: Same as parent
					// Expects mPa to be 0 or 1, so that 1 - mPa flips it.
					if( j_kid == 0 ) 
						 newId= fy.mPa;
					else newId= 1 - fy.mPa;
					break;
				}
				break;
			default:
				break;
		}
		// Unlisted schemes give 0.
		return( newId );
	}
	public int GetCcsNeighbour( FractalEntry fy, int ix, int j_kid )
	{
		int newId= 0;
		switch( mColorCycleScheme.mCcs )
		{
			// Prev-Cur, for triads, or hexagonals??
			case 14:
				// With ids 0, 1, 2 and mId unequal to mPa, this yields the remaining id: mId 0,
				// mPa 2 gives 1.
				if( j_kid == 0 ) 
					 newId= fy.mPa;
				else newId= 3 - ( fy.mId + fy.mPa );
				break;
			default:
				newId= GetCcs( fy, ix, j_kid );
				break;
		}
		return( newId );
	}
}
