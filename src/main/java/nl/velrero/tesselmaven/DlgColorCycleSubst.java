/*
 * Edits the color-cycle scheme for a non-periodic tessellation: one of five cycle modes plus an
 * integer increment. The scheme is held in a static field shared by every instance and seeded by
 * the one-argument constructor. Exec fills the radio buttons and the text field from it and
 * installs a converter. On OK the converter accepts the new scheme only if the increment parses,
 * stores it and returns its ToString form. On Cancel or a bad increment it returns null.
 */
package nl.velrero.tesselmaven;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

public class DlgColorCycleSubst extends Dialog<String>
{
    private static ColorCycleScheme mCs = new ColorCycleScheme();

    //============================================================
    public DlgColorCycleSubst()
    {
        setTitle("Color scheme non-periodic tessellation");
        setHeaderText("Enter parameters.");
    }

    public DlgColorCycleSubst(ColorCycleScheme cs)
    {
        // Stores the given object itself. A successful OK swaps in a new object instead of editing
        // this one.
        mCs = cs;
        setTitle("Color scheme non-periodic tessellation");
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
        RadioButton h_radioButton2 = new RadioButton("Kid identification");
        RadioButton h_radioButton3 = new RadioButton("Cycle modulo number of kids");
        RadioButton h_radioButton4 = new RadioButton("Cycle modulo number of images");
        RadioButton h_radioButton5 = new RadioButton("According to orientation");
        ToggleGroup h_radioGroup = new ToggleGroup();
        h_radioButton1.setToggleGroup(h_radioGroup);
        h_radioButton2.setToggleGroup(h_radioGroup);
        h_radioButton3.setToggleGroup(h_radioGroup);
        h_radioButton4.setToggleGroup(h_radioGroup);
        h_radioButton5.setToggleGroup(h_radioGroup);
        // The codes must match the values set in the result converter below.
        h_radioButton1.setSelected(mCs.mCcs == ColorCycleScheme.CCS_FRAME);
        h_radioButton2.setSelected(mCs.mCcs == ColorCycleScheme.CCS_KID);
        // This button is labeled as cycling by number of kids, and the converter below sets the
        // same code, so the two lists must stay aligned.
        h_radioButton3.setSelected(mCs.mCcs == ColorCycleScheme.CCS_CYCLE_MOD_PROTOTILE);
        h_radioButton4.setSelected(mCs.mCcs == ColorCycleScheme.CCS_CYCLE_MOD_IMAGES);
        h_radioButton5.setSelected(mCs.mCcs == ColorCycleScheme.CCS_ORIENTATION);

        grid.add(new Label("Cycle scheme :"), 0, row);
        VBox h_vbox = new VBox(15);
        h_vbox.getChildren().addAll(h_radioButton1, h_radioButton2, h_radioButton3, h_radioButton4, h_radioButton5);
        grid.add(h_vbox, 1, row++);

        grid.add(new Label("Increment:"), 0, row);
        final TextField tf_offset = new TextField();
        // Shows the current increment, so pressing OK unchanged round-trips it.
        tf_offset.setText("" + mCs.mOffset);
        grid.add(tf_offset, 1, row);

        getDialogPane().setContent(grid);

        // The focus request is queued on the FX event queue rather than made while the grid is
        // still being built.
        Platform.runLater(() -> tf_offset.requestFocus());

        setResultConverter(dialogButton ->
        {
            if (dialogButton == okButtonType)
            {
                ColorCycleScheme hcs = new ColorCycleScheme();

                if (h_radioButton1.isSelected())
                    hcs.mCcs = ColorCycleScheme.CCS_FRAME;
                if (h_radioButton2.isSelected())
                    hcs.mCcs = ColorCycleScheme.CCS_KID;
                if (h_radioButton3.isSelected())
                    hcs.mCcs = ColorCycleScheme.CCS_CYCLE_MOD_PROTOTILE;
                if (h_radioButton4.isSelected())
                    hcs.mCcs = ColorCycleScheme.CCS_CYCLE_MOD_IMAGES;
                if (h_radioButton5.isSelected())
                    hcs.mCcs = ColorCycleScheme.CCS_ORIENTATION;

                try
                {
                    // Surrounding spaces are trimmed, so " 3 " gives 3; negative numbers are
                    // accepted. Empty or non-numeric text throws, and the status error is shown.
                    hcs.mOffset = Integer.parseInt(tf_offset.getText().trim());
                } catch (Exception ex)
                {
                    Common.println(ex.getMessage());
                    Tissellator.ShowStatus(15, "Error: Bad increment");
                    // A bad increment returns the same null as Cancel, so a caller cannot tell the
                    // two apart, and mCs stays unchanged.
                    return null;
                }

                // Reached only after the increment parsed, so mCs never holds a half-filled
                // scheme.
                mCs = hcs;

                return hcs.ToString();
            }
            return null;
        });
    }
}
