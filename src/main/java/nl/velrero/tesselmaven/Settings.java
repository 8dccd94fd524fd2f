/*
 * Holds the program's settings as public static fields, each starting from a private default
 * constant, and keeps them in a plain text file found through GetFile. Load reads that file line
 * by line as a key followed by space-separated values and assigns the matching fields. Save writes
 * the current fields in the same form. Reset copies the defaults back and saves. Check creates the
 * file from the current values when it is missing. Save2Tis writes most of the same lines, each
 * prefixed with "#S# ", into a stream it is given.
 */
package nl.velrero.tesselmaven;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import javafx.scene.paint.Color;

public class Settings {

    /**
     * Written as the first line by Save and Save2Tis; Load parses the stored number but neither
     * keeps nor compares it, so its value only matters when it fails to parse and that failure
     * ends the load.
     */
    private static final int SETTINGS_VERSION = 1;
    private static final int SETTINGS_fitWidth = 960;
    private static final int SETTINGS_fitHeight = 640;
    private static final double SETTINGS_radius_point = 5;
    private static final double SETTINGS_radius_corner = 25;
    /**
     * Kept as text produced by Color2Hex, the same conversion SettingsDialog applies to its colour
     * picker, so Save and Load pass it through as a plain string.
     */
    private static final String SETTINGS_color_outline = MyUtil.Color2Hex(Color.LIGHTGREY);
    private static final double SETTINGS_tess_offset_x = 0.0;
    private static final double SETTINGS_tess_offset_y = 0.0;
    private static final int SETTINGS_fillGaps = 1;
    private static final int SETTINGS_antiAliasing = Common.ANTIALIASING_LINEAR;
    private static final int SETTINGS_autoTiles = 1;
    private static final int SETTINGS_nofHorTiles = 8;
    private static final int SETTINGS_nofVerTiles = 8;
    private static final int SETTINGS_commandLogging = 0;
    private static final int SETTINGS_settingsLogging = 0;

    /**
     * These are the live values. They start at the defaults above and are overwritten by Load,
     * Reset and the OK handler in SettingsDialog.
     */
    public static int fitWidth = SETTINGS_fitWidth;
    public static int fitHeight = SETTINGS_fitHeight;
    public static double radius_point = SETTINGS_radius_point;
    public static double radius_corner = SETTINGS_radius_corner;
    public static String color_outline = SETTINGS_color_outline;

    public static double tess_offset_x = SETTINGS_tess_offset_x;
    public static double tess_offset_y = SETTINGS_tess_offset_y;

    public static int fillGaps = SETTINGS_fillGaps;

    public static int antiAliasing = SETTINGS_antiAliasing;

    /**
     * autoTiles, commandLogging and settingsLogging act as flags: SettingsDialog treats any value
     * above zero as on and writes back 1 or 0.
     */
    public static int autoTiles = SETTINGS_autoTiles;
    public static int nofHorTiles = SETTINGS_nofHorTiles;
    public static int nofVerTiles = SETTINGS_nofVerTiles;

    public static int commandLogging = SETTINGS_commandLogging;
    public static int settingsLogging = SETTINGS_settingsLogging;

    /**
     * It only logs the path and, when the file is missing, creates it by saving the fields as they
     * currently are. It never loads an existing file, so Load has to be called on its own to pick
     * up stored values.
     */
    public static void Check() {
        File file = GetFile();
        String fn = file.getAbsolutePath();
        if (!file.exists()){
            Common.println(String.format("INFO: Settings file created at: %s", fn));
            Save();
        }
        else {
            Common.println(String.format("INFO: Settings file at: %s", fn));
        }
    }

    /**
     * Assigns every field its default and then writes the file, returning Save's result; false
     * means the defaults are live in memory but not stored.
     */
    public static boolean Reset() {
        fitWidth = SETTINGS_fitWidth;
        fitHeight = SETTINGS_fitHeight;
        radius_point = SETTINGS_radius_point;
        radius_corner = SETTINGS_radius_corner;
        color_outline = SETTINGS_color_outline;
        
        tess_offset_x = SETTINGS_tess_offset_x;
        tess_offset_y = SETTINGS_tess_offset_y;

        fillGaps = SETTINGS_fillGaps;
        antiAliasing = SETTINGS_antiAliasing;

        autoTiles = SETTINGS_autoTiles;
        nofHorTiles = SETTINGS_nofHorTiles;
        nofVerTiles = SETTINGS_nofVerTiles;

        commandLogging = SETTINGS_commandLogging;
        settingsLogging = SETTINGS_settingsLogging;
        
        return Save();
    }
    
    /**
     * Returns true once every line has been read. On any exception it alerts and returns false,
     * but fields assigned from earlier lines keep their new values: a file that fails on its fifth
     * line leaves four settings loaded and the rest unchanged.
     */
    public static boolean Load() {
        File file = GetFile();
        try (FileInputStream fis = new FileInputStream(file)) {
            BufferedInputStream bis = new BufferedInputStream(fis);
            BufferedReader r = new BufferedReader(new InputStreamReader(bis, StandardCharsets.UTF_8));
            for (String line; (line = r.readLine()) != null;) {
                // Splits on single spaces, so "radius_point 5" gives ["radius_point", "5"]. A line
                // with a key but no value makes as[1] throw, ending the whole load through the
                // catch. An empty line or unknown key matches no case and is skipped.
                String[] as = line.split(" ");
                switch(as[0]){
                    case "version": Integer.parseInt(as[1]);break;
                    // Save writes viewWidth and viewHeight while SettingsDialog's pairs name them
                    // fitWidth and fitHeight; accepting both names lets either form load into the
                    // same fields.
                    case "fitWidth": 
                    case "viewWidth": fitWidth = Integer.parseInt(as[1]);break;
                    case "fitHeight":
                    case "viewHeight": fitHeight = Integer.parseInt(as[1]);break;
                    case "radius_point": radius_point = Double.parseDouble(as[1]);break;
                    case "radius_corner": radius_corner = Double.parseDouble(as[1]);break;
                    case "color_outline": color_outline = as[1];break;
                        
                    // Both offsets share one line, x then y, matching Save's "tess_offset x y"; a
                    // missing third token throws like any missing value.
                    case "tess_offset": tess_offset_x = Double.parseDouble(as[1]);
                                        tess_offset_y = Double.parseDouble(as[2]);break;

                    case "fillGaps": fillGaps = Integer.parseInt(as[1]);break;
                    case "antiAliasing": antiAliasing = Integer.parseInt(as[1]);break;

                    case "autoTiles": autoTiles = Integer.parseInt(as[1]);break;
                    case "nofHorTiles": nofHorTiles = Integer.parseInt(as[1]);break;
                    case "nofVerTiles": nofVerTiles = Integer.parseInt(as[1]);break;

                    case "commandLogging": commandLogging = Integer.parseInt(as[1]);break;
                    case "settingsLogging": settingsLogging = Integer.parseInt(as[1]);break;

                }
            }
            return true;
        }
        catch(Exception ex) {
            String fn = file.getAbsolutePath();
            Common.println(String.format("ERROR: Load Settings from: %s", fn));
            String sh = "Loading settings";
            String sm = "Can't read from file: " + fn;
            MyUtil.ShowAlert(sm, sh);
            ex.printStackTrace();
            return false;
        }
    }
    
    /**
     * Overwrites the file with one "key value" line per field in a fixed order, converting doubles
     * with Double2String. If an exception is thrown, such as when the file cannot be opened, it
     * shows an alert and returns false.
     */
    public static boolean Save() {
        File file = GetFile();
        try {
            FileOutputStream fos = new FileOutputStream(file);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            PrintStream dos = new PrintStream(bos);
            String sp;
            // Each line ends with "\n" on every platform, which readLine in Load recognises as a
            // line end.
            sp = String.format("version %d\n", SETTINGS_VERSION);
            dos.print(sp);
            
            sp = String.format("viewWidth %d\n", fitWidth);
            dos.print(sp);
            sp = String.format("viewHeight %d\n", fitHeight);
            dos.print(sp);
            
            sp = String.format("radius_point %s\n", MyUtil.Double2String(radius_point));
            dos.print(sp);
            sp = String.format("radius_corner %s\n", MyUtil.Double2String(radius_corner));
            dos.print(sp);

            sp = String.format("color_outline %s\n", color_outline);
            dos.print(sp);
            
            sp = String.format("tess_offset %s %s\n", MyUtil.Double2String(tess_offset_x), MyUtil.Double2String(tess_offset_y));
            dos.print(sp);
            
            sp = String.format("fillGaps %d\n", fillGaps);
            dos.print(sp);
            sp = String.format("antiAliasing %d\n", antiAliasing);
            dos.print(sp);

            sp = String.format("autoTiles %d\n", autoTiles);
            dos.print(sp);
            sp = String.format("nofHorTiles %d\n", nofHorTiles);
            dos.print(sp);
            sp = String.format("nofVerTiles %d\n", nofVerTiles);
            dos.print(sp);
            
            sp = String.format("commandLogging %d\n", commandLogging);
            dos.print(sp);
            sp = String.format("settingsLogging %d\n", settingsLogging);
            dos.print(sp);

            // Flushing and closing push the buffered text into the file; before this the lines may
            // still sit only in the BufferedOutputStream.
            dos.flush();
            dos.close();
            
            return true;
        }
        catch(Exception ex) {
            String fn = file.getAbsolutePath();
            Common.println(String.format("ERROR: Save Settings to: %s", fn));
            String sh = "Saving settings";
            String sm = "Can't write to file: " + fn;
            MyUtil.ShowAlert(sm, sh);
            ex.printStackTrace();
            return false;
        }
    }
    
    /**
     * Writes the same key/value lines as Save, each prefixed with "#S# ", but leaves out the two
     * logging flags. The stream belongs to the caller and is neither flushed nor closed here.
     */
    public static void Save2Tis(PrintStream dos){
        String sp;
        sp = String.format("#S# version %d\n", SETTINGS_VERSION);
        dos.print(sp);
        
        sp = String.format("#S# viewWidth %d\n", fitWidth);
        dos.print(sp);
        sp = String.format("#S# viewHeight %d\n", fitHeight);
        dos.print(sp);
        
        sp = String.format("#S# radius_point %s\n", MyUtil.Double2String(radius_point));
        dos.print(sp);
        sp = String.format("#S# radius_corner %s\n", MyUtil.Double2String(radius_corner));
        dos.print(sp);
        
        sp = String.format("#S# color_outline %s\n", color_outline);
        dos.print(sp);
        
        sp = String.format("#S# tess_offset %s %s\n", MyUtil.Double2String(tess_offset_x), MyUtil.Double2String(tess_offset_y));
        dos.print(sp);

        sp = String.format("#S# fillGaps %d\n", fillGaps);
        dos.print(sp);
        sp = String.format("#S# antiAliasing %d\n", antiAliasing);
        dos.print(sp);
        
        sp = String.format("#S# autoTiles %d\n", autoTiles);
        dos.print(sp);
        sp = String.format("#S# nofHorTiles %d\n", nofHorTiles);
        dos.print(sp);
        sp = String.format("#S# nofVerTiles %d\n", nofVerTiles);
        dos.print(sp);
    }

    /**
     * Every method here goes through this one fixed name, so Load, Save, Reset and Check all act
     * on the same file in the user directory.
     */
    private static File GetFile() {
        String sName = "tissellator.settings";
        return Common.GetFileInUserDir(sName);
    }
    
}
