/*
 * Defines short string codes for user commands and, when enabled, records each logged command as a
 * line in a log file created in the user directory with a date-time name. Enable(true) must be
 * called before AddLog or OpenLog write anything. The first write opens the file and emits a
 * header line, and after CloseLog the next logged command opens a new file.
 */
package nl.velrero.tesselmaven;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

public class Command {
	/**
	 * Sub-codes are built by appending a letter to their group letter; for example, sFileOpen is
	 * "FO".
	 */
	public static String sFile = "F";
	public static String sFileNew = sFile + "N";
	public static String sFileOpen = sFile + "O";
	public static String sFileSave = sFile + "S";
	public static String sFileTransform = sFile + "X";

	public static String sTesselation = "T";
	public static String sSaveOutline = sTesselation + "S";
	public static String sLoadBackground = sTesselation + "b";
	public static String sCreateTesselation = sTesselation + "c";
	public static String sLoadMultiBackground = sTesselation + "B";
	public static String sCreateMultiTesselation = sTesselation + "C";

	public static String sTransformBackground = "x";
	public static String sTransformTessellated = "X";
	public static String sTransformCircle = "C";
	public static String sTransformSpiral = "S";
	public static String sTransformDouble = "D";
	public static String sTransformMulti = "M";
	public static String sTransformPoly = "P";
	public static String sTransformEarth = "E";
	public static String sTransformHyper = "H";
	public static String sTransformInversion =	"I";
	public static String sTransformDroste = "R";

	public static String sAnimation = "A";

	private static boolean mbEnable = false;
	private static File LogFile = null;
	private static PrintStream LogPrintStream = null;

	/**
	 * Opens the log lazily on first use. If opening fails, both fields are reset and null is
	 * returned, so the command is dropped and the next call tries again.
	 */
	private static PrintStream GetLogFile() {
		if( LogPrintStream == null ) {
			String fn = MyUtil.GetDateTime() + "_log.txt";
			try {
				LogFile = Common.GetFileInUserDir(fn);
				FileOutputStream fos = new FileOutputStream(LogFile);
				BufferedOutputStream bos = new BufferedOutputStream(fos);
				LogPrintStream = new PrintStream(bos);
				// The header becomes the first line of every newly opened file.
				WriteLog( LogPrintStream, "#Tissellator 1.9.8");
			} catch (Exception ex) {
				LogPrintStream = null;
				LogFile = null;
				ex.printStackTrace();
			}
		}
		return LogPrintStream;
	}
	public static void Enable(boolean b) {
		mbEnable = b;
	}
	/**
	 * cmd and cmd2 are joined with no space before pars is appended; for example, ("F","O","x")
	 * logs "FO x".
	 */
	public static void AddLog(String cmd, String cmd2, String pars) {
		AddLog(cmd + cmd2 + " " + pars);
	}
	public static void AddLog(String cmd, String pars) {
		AddLog(cmd + " " + pars);
	}
	public static void AddLog(String cmd) {
		if( mbEnable) {
			PrintStream ps = GetLogFile();
			if( ps != null ) {
				WriteLog(ps, cmd);
			}
		}
	}
	/**
	 * Flushes after each line, so every command reaches the file immediately despite the buffered
	 * stream.
	 */
	public static void WriteLog(PrintStream ps,  String cmd) {
		try {
			ps.print(cmd);
			ps.print('\n');
			ps.flush();
		} catch (Exception ex) {
			System.out.println(String.format("AddLog exception: '%s'", cmd));
		}
	}
	public static void OpenLog() {
		if( mbEnable ) {
			GetLogFile();
		}
	}
	/**
	 * Runs whether or not logging is enabled, and always clears LogFile.
	 */
	public static void CloseLog() {
		if( LogPrintStream != null ) {
			try {
				LogPrintStream.close();
			} catch (Exception ex) {
				System.out.println(String.format("CloseLog exception"));
			}
			LogPrintStream = null;
		}
		LogFile = null;
	}
}
