package nl.velrero.tesselmaven;

import java.io.File;

/**
 * Undo/redo position over numbered backup files in the user directory.
 */
public class TsConfigBup {
	
	private int mCurrentIndex = -1;
	private int mMaxIndex = -1;
	private int mSaveIndex = 0;
	
	public TsConfigBup() {
		mCurrentIndex = -1;
		mMaxIndex = -1;
		mSaveIndex = 0;
	}
	
	/**
	 * The first call gives index 0. Adding after an undo discards redo steps beyond the new index.
	 */
	public File AddFile() {
		
		// after a restore, the new file should be placed at the current index
		mCurrentIndex += 1;
		
		// and nothing beyond it can be re-done anymore
		mMaxIndex = mCurrentIndex;
		
		// The Max Index defines the number of steps that can be re-done afterwards

		String fName = MyFilename(mCurrentIndex);
		return Common.GetFileInUserDir(fName);
	}
	
	public File RestoreFile() {
		File f = null;
		// Index 0 is never left backwards; null means nothing to undo.
		if (mCurrentIndex >= 1) {
			mCurrentIndex -= 1;
			String fName = MyFilename(mCurrentIndex);
			f = Common.GetFileInUserDir(fName);
		}
		return f;
	}
	
	public File RedoFile() {
		File f = null;
		// null means nothing to redo.
		if (mCurrentIndex < mMaxIndex) {
			mCurrentIndex += 1;
			String fName = MyFilename(mCurrentIndex);
			f = Common.GetFileInUserDir(fName);
		}
		return f;
	}
	public void Save() {
		mSaveIndex =  mCurrentIndex;
	}
	
	public int IsSaved() {
		Common.println(String.format("Saved? current=%d save=%d", mCurrentIndex, mSaveIndex));
		// 0 when the current index is the saved one. Before any AddFile this is 1.
		return mSaveIndex - mCurrentIndex;
	}
	
	private String MyFilename(int ix) {
		return String.format("%s_%d_%d%s", Common.mProgramFilename, Common.mSession, ix , Common.TIS_EXTENSION);
	}
}
