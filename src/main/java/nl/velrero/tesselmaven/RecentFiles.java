/*
 * Keeps a list of file paths ordered from oldest to newest and saves it to a UTF-8 text file in
 * the user directory. AddFile moves a repeated path to the end, so Give(0) returns the latest one.
 * Exit writes a count line followed by at most the eight newest paths, oldest first. Init appends
 * the paths in file order, so a saved list reloads in the same order.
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
import java.util.ArrayList;

import javafx.scene.control.Menu;

class RecentFiles extends ArrayList<String> {

  /**
   * File name, resolved against the user directory by Common.GetFileInUserDir.
   */
  private String msName = "tissellator.rfl";

  public Menu mObMenu;

  public RecentFiles() {
  }

  public void SetMenu(Menu obMenu) {
    mObMenu = obMenu;
  }

  /**
   * Removing before adding keeps each path only once and makes it the newest entry; the match is
   * an exact string comparison through equals.
   */
  public void AddFile(String name) {
    if (this.contains(name)) {
      this.remove(name);
    }
    this.add(name);
  }

  /**
   * Counts back from the end: with [a, b, c], Give(0) is c and Give(2) is a; an index outside
   * 0..size-1 throws IndexOutOfBoundsException.
   */
  public String Give(int ix) {
    int n = this.size();
    return (this.get(n - 1 - ix));
  }

  private File GetFile() {
    return (Common.GetFileInUserDir(msName));
  }

  public void Init() {
    File file = GetFile();
    // Writes the current list, which here is empty, so a file holding just "0" exists before it is
    // read.
    if (!file.exists()) {
      Exit();
    }
    FileInputStream fis;
    try {
      fis = new FileInputStream(file);
      BufferedInputStream bis = new BufferedInputStream(fis);
      BufferedReader r = new BufferedReader(new InputStreamReader(bis, StandardCharsets.UTF_8));
      String line;
      if ((line = r.readLine()) != null) {
        // The first line holds the count; each following line is one whole path.
        String[] as = line.split(" ");
        // Only the first space-separated token is used as the count; if fewer lines follow, only
        // the lines present are added.
        int n = Integer.parseInt(as[0]);
        for (int i = 0; i < n; i++) {
          if ((line = r.readLine()) != null) {
            this.add(line);
          }
        }
      }
      fis.close();
    } catch (Exception ex) {
      String fn = file.getAbsolutePath();
      Common.println(String.format("ERROR: Load recent files from: %s", fn));
      ex.printStackTrace();
    }
  }

  public void Exit() {
    File file = GetFile();
    FileOutputStream fos;
    PrintStream dos;
    try {
      fos = new FileOutputStream(file);
      BufferedOutputStream bos = new BufferedOutputStream(fos);
      dos = new PrintStream(bos, false, StandardCharsets.UTF_8);
      int maxNof = 8;
      int n = this.size();
      // Example: with 10 entries k is 8, and the loop writes indices 2 through 9, dropping the two
      // oldest from the file.
      int k = Math.min(n, maxNof);
      String sp = String.format("%d\n", k);
      dos.print(sp);
      for (int i = k; i > 0; i--) {
        String s = this.get(n - i);
        sp = String.format("%s\n", s);
        dos.print(sp);
      }
      dos.flush();
      dos.close();
    } catch (Exception ex) {
      String fn = file.getAbsolutePath();
      Common.println(String.format("ERROR: Save recent files to: %s", fn));
      ex.printStackTrace();
    }
  }
}
