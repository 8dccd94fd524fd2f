/*
 * Lets the user edit the settings in a form, starting from values handed in through SetSizes
 * rather than read from Settings directly. Exec builds a grid with one labelled row per setting
 * and installs the result converter, which runs when the dialog is closed. The converter keeps the
 * field set and text formats of the settings file, so each returned pair's name and value match a
 * line Load can read.
 */
package nl.velrero.tesselmaven;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;
import javafx.util.Pair;

/**
 * Edits a copy of the settings. OK writes them to Settings, saves them, and returns them as
 * name/value pairs. Cancel, or a numeric field that does not parse, returns null.
 */
public class SettingsDialog extends Dialog<List<Pair<String,String>>> {

    /**
     * Starting values copied in by SetSizes. Exec reads them only to fill the controls, and the
     * result is built from the controls, never from these fields.
     */
    private int mWidth, mHeight;
    private double mRadius_point, mRadius_corner;
    private String mColor_outline;
    private double mTess_offset_x, mTess_offset_y;
    private int mFillGaps;
    private int mAntiAliasing;
    private int mAutoTiles;
    public int mNofHorTiles, mNofVerTiles;
    public int mCommandLogging, mSettingsLogging;
    
    public SettingsDialog(){
        setTitle("Tissellator");
        setHeaderText("Enter Settings:");
    }

    /**
     * Must run before Exec, which reads these fields when creating the controls. co must be a
     * colour string Color.web can parse, or Exec fails while building the colour picker. at, cl
     * and sl count as checked when above zero.
     */
    public void SetSizes(int w, int h, 
                        double rp, double rc, String co,
                        double toffx, double toffy,
                        int fg, int aa,
                        int at, int nht, int nvt,
                        int cl, int sl){
        mWidth = w;
        mHeight = h;
        mRadius_point = rp;
        mRadius_corner = rc;
        mColor_outline = co;
        mTess_offset_x = toffx;
        mTess_offset_y = toffy;
        mFillGaps = fg;
        mAntiAliasing = aa;
        mAutoTiles = at;
        mNofHorTiles = nht;
        mNofVerTiles = nvt;
        mCommandLogging = cl;
        mSettingsLogging = sl;
    }

    /**
     * Does not show the dialog itself; it only fills the pane and sets the converter, so it should
     * be called once before the dialog is shown.
     */
    public void Exec(){
        ButtonType okButtonType = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
        // Set the button types.
        getDialogPane().getButtonTypes().addAll(okButtonType, ButtonType.CANCEL);

        // Create the labels and fields for the settings.
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 150, 10, 10));

        // row moves down after each finished row, so every setting sits on its own grid line.
        int row = 0;
        
        grid.add(new Label("User directory :"), 0, row);
        // The user directory is shown as plain label text and is not part of the result.
        String sud = Common.GetUserDir();
        grid.add(new Label(sud), 1, row++);

        grid.add(new Label("View width :"), 0, row);
        TextField horizontal = new TextField();
        // Numbers are prefilled in Java's default string form, for example 5.0 for a radius of 5,
        // which the parse calls on OK read back unchanged.
        horizontal.setText(""+mWidth);
        grid.add(horizontal, 1, row++);

        grid.add(new Label("View height :"), 0, row);
        TextField vertical = new TextField();
        vertical.setText(""+mHeight);
        grid.add(vertical, 1, row++);

        grid.add(new Label("Selection radius for point :"), 0, row);
        TextField radius_point = new TextField();
        radius_point.setText(""+mRadius_point);
        grid.add(radius_point, 1, row++);

        grid.add(new Label("Selection radius for corner :"), 0, row);
        TextField radius_corner = new TextField();
        radius_corner.setText(""+mRadius_corner);
        grid.add(radius_corner, 1, row++);
        
        grid.add(new Label("Color of outline :"), 0, row);
        ColorPicker cp_outline = new ColorPicker(Color.web(mColor_outline)); 
        grid.add(cp_outline, 1, row++);
        
        grid.add(new Label("Tessellation offset (X,Y) :"), 0, row);
        TextField tf_toffsetX = new TextField();
        tf_toffsetX.setText(""+mTess_offset_x);
        grid.add(tf_toffsetX, 1, row);
        TextField tf_toffsetY = new TextField();
        tf_toffsetY.setText(""+mTess_offset_y);
        // X goes in column 1 and Y in column 2 of the same row; row advances only after Y is
        // placed.
        grid.add(tf_toffsetY, 2, row++);

        grid.add(new Label("Fill empty pixels :"), 0, row);
        TextField fill_gaps = new TextField();
        fill_gaps.setText(""+mFillGaps);
        grid.add(fill_gaps, 1, row++);
        
        grid.add(new Label("Anti-aliasing for transformed\nbackground image:"), 0, row);
        ChoiceBox<String> cbAntiAliasing = new ChoiceBox<>();
        // Keep the item order Nearest, Linear, Cubic: the selected index itself becomes the
        // antiAliasing value, so index 2 is saved as 2 and reselects Cubic the next time.
        cbAntiAliasing.getItems().add("Nearest");
        cbAntiAliasing.getItems().add("Linear");
        cbAntiAliasing.getItems().add("Cubic");
        cbAntiAliasing.getSelectionModel().select(mAntiAliasing);
        grid.add(cbAntiAliasing, 1, row++);

        CheckBox cbAutoTiles = new CheckBox("Automatic horizontal and vertical tiles");
        cbAutoTiles.setIndeterminate(false);
        // Any stored value above zero shows as checked; on OK the box is written back as 1 or 0,
        // so a stored 2 comes back as 1.
        cbAutoTiles.setSelected(mAutoTiles>0);
        grid.add(cbAutoTiles, 1, row++);
        
        grid.add(new Label("User defined\nhorizontal tiles :"), 0, row);
        TextField nofHorTiles = new TextField();
        nofHorTiles.setText(""+mNofHorTiles);
        grid.add(nofHorTiles, 1, row++);
 
        grid.add(new Label("User defined\nvertical tiles :"), 0, row);
        TextField nofVerTiles = new TextField();
        nofVerTiles.setText(""+mNofVerTiles);
        grid.add(nofVerTiles, 1, row++);

        CheckBox cbCommandLogging = new CheckBox("Command logging");
        cbCommandLogging.setIndeterminate(false);
        cbCommandLogging.setSelected(mCommandLogging>0);
        grid.add(cbCommandLogging, 1, row++);

        CheckBox cbSettingsLogging = new CheckBox("Settings logging");
        cbSettingsLogging.setIndeterminate(false);
        cbSettingsLogging.setSelected(mSettingsLogging>0);
        grid.add(cbSettingsLogging, 1, row++);
        
        getDialogPane().setContent(grid);

        // Request focus on the view width field by default.
        Platform.runLater(() -> horizontal.requestFocus());

        // On OK, store and save the settings and return them as name-value pairs.
        this.setResultConverter(dialogButton -> {
            // Any other button, including Cancel, yields null and leaves Settings as it was.
            if (dialogButton == okButtonType) {
                // All fields are parsed before any Settings field is assigned. A field that does
                // not parse leaves Settings unchanged and nothing is saved.
                int w, h, fg, nht, nvt;
                double rp, rc, tox, toy;
                try {
                    w = Integer.parseInt(horizontal.getText());
                    h = Integer.parseInt(vertical.getText());
                    rp = Double.parseDouble(radius_point.getText()); 
                    rc = Double.parseDouble(radius_corner.getText());
                    fg = Integer.parseInt(fill_gaps.getText());
                    tox = Double.parseDouble(tf_toffsetX.getText()); 
                    toy = Double.parseDouble(tf_toffsetY.getText());
                    nht = Integer.parseInt(nofHorTiles.getText());
                    nvt = Integer.parseInt(nofVerTiles.getText());
                } catch (NumberFormatException e) {
                    // Reports the bad input through Tissellator.ShowStatus and returns null, so
                    // the dialog closes with no result.
                    Tissellator.ShowStatus(15, "Error: Bad number.");
                    return null;
                }
                // These controls always give a value, so they are read only after every text field
                // has parsed.
                String co = GetHexColor(cp_outline);
                // getSelectedIndex gives -1 when no item is selected, and that -1 would be stored
                // as is.
                int aa = cbAntiAliasing.getSelectionModel().getSelectedIndex();
                int at = cbAutoTiles.isSelected() ? 1 : 0;
                int cl = cbCommandLogging.isSelected() ? 1 : 0;
                int sl = cbSettingsLogging.isSelected() ? 1 : 0;
                
                // All values are assigned before Save so that the file receives the new ones.
                // Save's boolean result is ignored, so the pairs are returned even if writing the
                // file failed.
                Settings.fitWidth = w;
                Settings.fitHeight = h;
                Settings.radius_point = rp;
                Settings.radius_corner = rc;
                Settings.color_outline = co;
                Settings.tess_offset_x = tox;
                Settings.tess_offset_y = toy;
                Settings.fillGaps = fg;
                Settings.antiAliasing = aa;
                Settings.autoTiles = at;
                Settings.nofHorTiles = nht;
                Settings.nofVerTiles = nvt;
                Settings.commandLogging = cl;
                Settings.settingsLogging = sl;
                Settings.Save();
                
                // Names follow the settings keys, using fitWidth and fitHeight where the file uses
                // viewWidth and viewHeight; Load accepts both. Doubles go through Double2String as
                // in Save, and tess_offset holds x then y in one value separated by a space, as in
                // the file line.
                List<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
                pairs.add(new Pair<String, String>("fitWidth",""+w));
                pairs.add(new Pair<String, String>("fitHeight",""+h));
                pairs.add(new Pair<String, String>("radius_point",MyUtil.Double2String(rp)));
                pairs.add(new Pair<String, String>("radius_corner",MyUtil.Double2String(rc)));
                pairs.add(new Pair<String, String>("color_outline",co));
                String toxy = MyUtil.Double2String(tox) + " " + MyUtil.Double2String(toy);
                pairs.add(new Pair<String, String>("tess_offset", toxy));
                pairs.add(new Pair<String, String>("fillGaps",""+fg));
                pairs.add(new Pair<String, String>("antiAliasing",""+aa));
                pairs.add(new Pair<String, String>("autoTiles",""+at));
                pairs.add(new Pair<String, String>("nofHorTiles",""+nht));
                pairs.add(new Pair<String, String>("nofVerTiles",""+nvt));
                pairs.add(new Pair<String, String>("commandLogging",""+cl));
                pairs.add(new Pair<String, String>("settingsLogging",""+sl));
                return pairs;
            }
            return null;
        });
        
    }

    /**
     * Converts the picker's current colour to the hex text form kept in Settings.color_outline.
     */
    private String GetHexColor(ColorPicker cp) {
        Color c = cp.getValue();
        return MyUtil.Color2Hex(c);
    }

}
