/*
 * Picks one of three color-cycle schemes for a multigrid tessellation and returns it as the
 * dialog's string result. The scheme lives in a static field that persists across instances. The
 * one-argument constructor replaces it, and Exec preselects from it, limits the choices by minor
 * code and installs the result converter. OK stores a new scheme and returns its ToString; Cancel
 * returns null.
 */
package nl.velrero.tesselmaven;

import javafx.geometry.Insets;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

public class DlgColorCycleMultigrid extends Dialog<String>
{
    private static ColorCycleScheme mCs = new ColorCycleScheme();

    //============================================================
    public DlgColorCycleMultigrid()
    {
        setTitle("Color scheme multigrid tessellation");
        setHeaderText("Enter parameters.");
    }

    public DlgColorCycleMultigrid(ColorCycleScheme cs)
    {
        // Keeps the caller's object as the shared scheme until an OK replaces it with a new one.
        mCs = cs;
        setTitle("Color scheme multigrid tessellation");
        setHeaderText("Enter parameters.");
    }

    //============================================================
    public void Exec(int minor)
    {
        //-------------------------------------
        // Exec() sets up the dialogbox; on OK the new
        // values are stored in mCs and returned as
        // a string, else mCs keeps the old values.
        //-------------------------------------
        ButtonType okButtonType = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);

        getDialogPane().getButtonTypes().addAll(okButtonType, ButtonType.CANCEL);

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 150, 10, 10));

        int row = 0;

        RadioButton h_radioButton1 = new RadioButton("Prototile identification");
        RadioButton h_radioButton2 = new RadioButton("Combination identification");
        RadioButton h_radioButton3 = new RadioButton("Cycle modulo number of images");
        ToggleGroup h_radioGroup = new ToggleGroup();
        h_radioButton1.setToggleGroup(h_radioGroup);
        h_radioButton2.setToggleGroup(h_radioGroup);
        h_radioButton3.setToggleGroup(h_radioGroup);
        // The codes must match the ones set in the result converter. CCS_COMBI appears only in
        // this dialog.
        h_radioButton1.setSelected(mCs.mCcs == ColorCycleScheme.CCS_FRAME);
        h_radioButton2.setSelected(mCs.mCcs == ColorCycleScheme.CCS_COMBI);
        h_radioButton3.setSelected(mCs.mCcs == ColorCycleScheme.CCS_CYCLE_MOD_IMAGES);

        grid.add(new Label("Cycle scheme :"), 0, row);
        VBox h_vbox = new VBox(15);
        switch (minor)
        {
            case 3001:  // no combination identification
                // Selecting button 1 in the shared toggle group clears button 2. A stored
                // CCS_COMBI therefore shows up as prototile identification here, and OK would
                // return CCS_FRAME.
                if (h_radioButton2.isSelected())
                    h_radioButton1.setSelected(true);
                h_vbox.getChildren().addAll(h_radioButton1, h_radioButton3);
                break;
            default:
                h_vbox.getChildren().addAll(h_radioButton1, h_radioButton2, h_radioButton3);
                break;
        }
        grid.add(h_vbox, 1, row++);

        getDialogPane().setContent(grid);

        setResultConverter(dialogButton ->
        {
            if (dialogButton == okButtonType)
            {
                // A stored code matching none of the three leaves every button unselected. mCcs
                // then stays at the ColorCycleScheme constructor default.
                ColorCycleScheme hcs = new ColorCycleScheme();

                if (h_radioButton1.isSelected())
                    hcs.mCcs = ColorCycleScheme.CCS_FRAME;
                if (h_radioButton2.isSelected())
                    hcs.mCcs = ColorCycleScheme.CCS_COMBI;
                if (h_radioButton3.isSelected())
                    hcs.mCcs = ColorCycleScheme.CCS_CYCLE_MOD_IMAGES;

                mCs = hcs;

                return hcs.ToString();
            }
            // Non-OK buttons return null and mCs keeps its old value.
            return null;
        });
    }
}
