/*
 * Handles file access in three modes tracked by mType: whole-file random access (RafOpen, then
 * RafRead or RafWrite, then RafClose), buffered reading (Open or Load, then Read, then Close), and
 * buffered writing (Save, then Write, then Close). Each read or write call returns null or false
 * unless mType names its mode, so calls must follow that mode's opening step. The static Muffin
 * methods store a byte blob in a file in the user directory through the random-access path.
 */
package nl.velrero.tesselmaven;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileSrv {

  public static final int IDLE = 0;
  public static final int LOAD = 1;
  public static final int SAVE = 2;
  public static final int CLOS = 3;
  public static final int RAF = 4;
  private int mType = IDLE;

  private BufferedInputStream mBis;
  private BufferedOutputStream mBos;
  private String mFilename;
  private RandomAccessFile mRafile;
  private boolean mbError;

  public FileSrv() {
    mFilename = null;
    mRafile = null;
  }


  public FileSrv(String sFilename) {
    mFilename = sFilename;
    mRafile = null;
  }

  public boolean HasError() {
    return mbError;
  }

  public String GetFilename() {
    return mFilename;
  }

  /**
   * A null path gives the pattern *.ext. The last argument to Gen.SetFile is 0 for loading and 1
   * for saving, as in Load and Save. A null result leaves mType unchanged and returns false.
   */
  public boolean Select(String sPath, String sExt, boolean bLoad) {
    String s;
    if (sPath == null) {
      s = "*." + sExt;
    } else {
      s = sPath + "." + sExt;
    }
    int fd =  bLoad ? 0 : 1;
    mFilename = Gen.SetFile(s, "Select file", fd);
    if (mFilename == null) {return false;}
    mType = FileSrv.IDLE;
    return true;
  }


  public boolean RafExist() {
    boolean rv = false;
    if (mFilename != null) {
      File f = new File(mFilename);
      rv = f.exists();
    }
    return rv;
  }

  /**
   * sMode is a RandomAccessFile mode string; with rw, a missing file is created.
   */
  public boolean RafOpen(String sMode) {
    mbError = false;
    if (mFilename != null) {
      try {
        mRafile = new RandomAccessFile(mFilename, sMode);
      } catch (IOException ioe) {
        Gen.ShowError("Opening file", "Can't open file " + GetFilename());
        return false;
      }
    }

    mType = RAF;
    return true;
  }

  public byte[] RafRead() {
    if (mType != RAF) {return null;}
    if (mbError) {return null;}
    byte[] lab = null;
    try {
      // Reads the whole file with a single read call into an array sized by the file length; any
      // exception yields null.
      int n = (int) mRafile.length();
      lab = new byte[n];
      n = mRafile.read(lab);
    } catch (Exception e) {
      return null;
    }
    return lab;
  }

  public boolean RafReset() {
    if (mType != RAF) {return false;}
    try {
      mRafile.seek(0);
      // Truncates the file to its first byte.
      mRafile.setLength(1);
    } catch (Exception e) {
      Gen.ShowError("Writing file", "Can't reset file " + GetFilename());
      return false;
    }
    return true;
  }


  public boolean RafWrite(byte[] ab) {
    if (mType != RAF) {return false;}
    if (mbError) {return false;}
    try {
      mRafile.write(ab);
    } catch (Exception e) {return false;}
    return true;
  }

  public void RafClose() {
    if (mType != RAF) {return;}
    try {
      mRafile.close();
    } catch (Exception e) {
      Gen.ShowError("Closing file", "Can't close file " + GetFilename());
      return;
    }
    mType = IDLE;
  }



  /**
   * Without a stored name, it falls back to Load, which asks for one using the pattern *.
   */
  public boolean Open() {
    if (mFilename == null) {
      return Load("*");
    }
    try {
      FileInputStream lFis = new FileInputStream(mFilename);
      mBis = new BufferedInputStream(lFis);
    } catch (Exception e) {
      Gen.ShowError("Loading file", "Can't read file " + GetFilename());
      return false;
    }
    mType = LOAD;
    return true;
  }

  public boolean Load(String sExt) {
    mFilename = Gen.SetFile(sExt, "Load file", 0);
    if (mFilename == null) {return false;}
    try {
      FileInputStream lFis = new FileInputStream(mFilename);
      mBis = new BufferedInputStream(lFis);
    } catch (Exception e) {
      Gen.ShowError("Loading file", "Can't read file " + GetFilename());
      return false;
    }
    mType = LOAD;
    return true;
  }

  /**
   * The count returned by read is not checked, so the array always has length n and any part past
   * the bytes actually read stays zero.
   */
  public byte[] Read(int n) { // read n bytes

    if (mType != LOAD) {return null;}
    byte[] lab = new byte[n];
    try {
      mBis.read(lab, 0, n);
    } catch (Exception e) {
      Gen.ShowError("Reading file", "Can't read file " + GetFilename());
      return null;
    }
    return lab;
  }


  /**
   * Returns at most 10000 bytes per call, trimmed to the count read. At end of stream, read
   * returns -1 and this method returns an empty array.
   */
  public byte[] Read() { // read max available
    if (mType != LOAD) {return null;}
    int nMax = 10000;
    byte[] lab = new byte[nMax];
    int nRead;
    try {
      nRead = mBis.read(lab);
    } catch (Exception e) {
      Gen.ShowError("Reading file", "Can't read file " + GetFilename());
      return null;
    }
    // end of stream
    if (nRead < 0) {nRead = 0;}
    byte[] lab2 = new byte[nRead];
    Gen.ByteCopy(nRead, 0, lab, 0, lab2);
    return lab2;
  }


  /**
   * RAF mode is left to RafClose. After a failed close, mType is not changed.
   */
  public void Close() {
    try {
      switch (mType) {
        case RAF :
          break;
        case LOAD :
          mBis.close();
          mType = CLOS;
          break;
        case SAVE : {
          mBos.flush();
          mBos.close();
          mType = CLOS;
          break;
        }
        default :
          break;
      }
    } catch (Exception e) {
      Gen.ShowError("Closing file", "Can't close file " + GetFilename());
      return;
    }
  }


  /**
   * Asks for a name only when none is stored. FileOutputStream replaces any earlier content, and
   * the stream stays open in SAVE mode so Write can add more until Close flushes and closes it.
   */
  public boolean Save(String sExt, byte[] oab) {
    if (mFilename == null) {
      mFilename = Gen.SetFile(sExt, "Save file", 1);
      if (mFilename == null) {return false;}
    }
    try {
      FileOutputStream lFos = new FileOutputStream(mFilename);
      mBos = new BufferedOutputStream(lFos);
      mBos.write(oab, 0, oab.length);
      mType = SAVE;
    } catch (Exception e) {
      Gen.ShowError("Saving file", "Can't write to file " + GetFilename());
      return false;
    }
    return true;
  }


  /**
   * Flushes after each write. Returns the same array on success, and null on failure or outside
   * SAVE mode.
   */
  public byte[] Write(byte[] oab) {
    if (mType != SAVE) {return null;}
    try {
      mBos.write(oab, 0, oab.length);
      mBos.flush();
    } catch (Exception e) {
      Gen.pdbg("Write error");
      return null;
    }
    return oab;
  }



  public static String MuffinName() {
    return "tissellator";
  }

  /**
   * Opening with rw creates the file when it is absent, so a first call yields an empty array.
   * Null means the open or the read failed.
   */
  public static byte[] MuffinRead(String sName) {
    byte[] laInput=null;
    File file = Common.GetFileInUserDir(sName);

    FileSrv fs = new FileSrv();
    fs.mFilename = file.getAbsolutePath();
    if (fs.RafOpen("rw")) {
      laInput = fs.RafRead();
      fs.RafClose();
    }
    return laInput;
  }


  public static void MuffinDelete() {
  }

  public static boolean MuffinCreate(String sName, byte[] oaInput) {

    boolean rv = true;
    File file = Common.GetFileInUserDir(sName);
    FileSrv fs = new FileSrv();
    fs.mFilename = file.getPath();

    if (fs.RafOpen("rw")) {
      rv = fs.RafWrite(oaInput);
      if (!rv) {Gen.ShowError("Registration", "Can't write user file");}
      fs.RafClose();
    }

    return rv;
  }

  public static void Initialise() {
  }

}
