/*
 * Holds program-wide constants and static helpers that keep per-user files in a folder named by
 * mProgramFilename under the user's home directory. GetHomeDir feeds GetUserDir, PrepareUserDir
 * and GetFileInUserDir, so the debug marker and the session file both resolve inside that folder.
 * The static mDebug flag is set only by DebugCheck and read by println, so println prints nothing
 * until DebugCheck has run and found the marker. UpdateSession reads, advances and writes a small
 * counter. Saving needs the folder to exist, so PrepareUserDir has to succeed first.
 */
package nl.velrero.tesselmaven;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

//
// Common: Non-Gui definitions.
//
public class Common
{

    public static final String mProgramName = "Tissellator";
    public static final String mProgramFilename = "tissellator";
    public static final String TIS_EXTENSION = ".tis";
    public static final String msVersion = "1.9.8";

    public static final int WIDTH_UNREG = 1250;
    public static final int HEIGHT_UNREG = 960;
    /**
     * The fractal view is 290 pixels narrower than the unregistered window: 1250 - 290 = 960 wide
     * by 960 high, a square area.
     */
    public static final int WIDTH_UNREG_FRACTAL = WIDTH_UNREG - 290;
    public static final int HEIGHT_UNREG_FRACTAL = HEIGHT_UNREG;

    // Values for mAntiAliasing
    public static final int ANTIALIASING_NONE = 0;
    public static final int ANTIALIASING_LINEAR = 1;
    public static final int ANTIALIASING_CUBIC = 2;

    public static final int ANI_CIRCLE = 1;
    public static final int ANI_SPIRAL = 2;
    public static final int ANI_DSPIRAL = 3;
    public static final int ANI_MSPIRAL = 4;
    public static final int ANI_PSPIRAL = 5;
    public static final int ANI_ESPIRAL = 6;
    public static final int ANI_DROSTE = 7;

    /**
     * Starts as null, and nothing in this class assigns it.
     */
    public static Registration mRegistration = null;
    /**
     * UpdateSession keeps this in 0..7, but LoadSession stores whatever integer the file holds.
     */
    public static int mSession = 0;

    private static boolean mDebug = false;

    public static void println(String s)
    {
        if (mDebug)
            System.out.println(s);
    }

    // Debug output is enabled when this marker file exists in the user directory.
    public static void DebugCheck()
    {
        final String sName = "tissellator.dbg149";
        File file = GetFileInUserDir(sName);
        // Only the presence of the marker file counts, not its contents. If it is missing, debug
        // output is switched off again.
        mDebug = file.exists();
    }

    //============================================================
    public static String GetHomeDir()
    {
        return System.getProperty("user.home");
    }

    public static String GetUserDir()
    {
        Path path = Paths.get(GetHomeDir(), mProgramFilename);
        return path.toString();
    }

    /**
     * Creates only the last folder level, so the home directory must already exist. If a regular
     * file already has that name, isDirectory is false and createDirectory throws, so this returns
     * false.
     */
    public static boolean PrepareUserDir()
    {
        final String pathname = GetHomeDir();
        Path path = Paths.get(pathname, mProgramFilename);
        if (!(path.toFile().isDirectory()))
        {
            try
            {
                Files.createDirectory(path);
            } catch (IOException e)
            {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    //============================================================
    public static void UpdateSession()
    {
        LoadSession();
        // Wraps modulo 8, so 7 becomes 0. If loading fails, the in-memory value is used, so a
        // first run starting from 0 stores 1.
        mSession = (mSession + 1) % 8;
        SaveSession();
    }

    private static File GetSessionFile()
    {
        // Resolves to the program file name plus ".ses" inside the user folder.
        final String sName = mProgramFilename + ".ses";
        return GetFileInUserDir(sName);
    }

    public static boolean LoadSession()
    {
        File file = GetSessionFile();
        try
        {
            FileInputStream fis = new FileInputStream(file);
            BufferedInputStream bis = new BufferedInputStream(fis);
            String line;
            BufferedReader r = new BufferedReader(new InputStreamReader(bis, StandardCharsets.UTF_8));
            while ((line = r.readLine()) != null)
            {
                // Splits on single spaces, so "session 5" gives ["session", "5"] and sets 5.
                // Unknown keys and empty lines are skipped, and when several session lines appear
                // the last one wins. A bare "session" line or a non-number throws, which is caught
                // below and returns false.
                String[] as = line.split(" ");
                switch (as[0])
                {
                    case "session":
                        mSession = Integer.parseInt(as[1]);
                        break;
                }
            }
            fis.close();
            return true;
        } catch (Exception ex)
        {
            final String fn = file.getAbsolutePath();
            // This error is only visible when debug output is on; otherwise the failure shows up
            // only as the false return.
            Common.println(String.format("ERROR: Load Settings from: %s", fn));
            return false;
        }
    }

    public static boolean SaveSession()
    {
        File file = GetSessionFile();
        try
        {
            //save text file
            FileOutputStream fos = new FileOutputStream(file);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            PrintStream dos = new PrintStream(bos);
            // Writes the single "session N" line that LoadSession parses back.
            String sp = String.format("session %d\n",mSession);
            dos.print(sp);
            dos.flush();
            dos.close();
        } catch (Exception ex)
        {
            final String fn = file.getAbsolutePath();
            Common.println(String.format("ERROR: Save session to: %s", fn));
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    //============================================================
    public static File GetFileInUserDir(String filename)
    {
        // Only builds the path. Nothing is created, and the file may not exist.
        Path path = Paths.get(GetHomeDir(), mProgramFilename, filename);
        return path.toFile();
    }

}
