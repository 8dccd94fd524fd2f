/*
 * Edits the color scheme for circle and spiral tessellations: an enable flag plus a First, Delta
 * and Last integer for the tangential and radial directions. A static field shared by all
 * instances holds the scheme, and the one-argument constructor replaces it. Exec lays out the
 * check box and six text fields from that scheme and installs a result converter. The converter
 * parses every field, checks their ranges, and only then stores the new scheme and returns its
 * ToString form. Any parse or range failure shows a status error and returns null, the same result
 * as Cancel.
 */
package nl.velrero.tesselmaven;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

public class DlgColorScheme extends Dialog<String>
{
    /**
     * Starting scheme until a caller supplies one. The result object below is built with the same
     * constructor arguments, and its six values are then overwritten from the text fields.
     */
    private static ColorScheme mCs = new ColorScheme(0, 1, 2, 0, 1, 2);

    //============================================================
    public DlgColorScheme()
    {
        setTitle("Color scheme circle/spiral tessellation");
        setHeaderText("Enter parameters.");
    }

    public DlgColorScheme(ColorScheme cs)
    {
        mCs = cs;
        setTitle("Color scheme circle/spiral tessellation");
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

        CheckBox cbEnable = new CheckBox("Enable color scheme");
        cbEnable.setIndeterminate(false);
        // The check box starts from the scheme's current enabled state.
        cbEnable.setSelected(mCs.IsEnabled());
        grid.add(cbEnable, 1, row);
        row++;

        grid.add(new Label("Scheme:"), 0, row);
        grid.add(new Label("First"), 1, row);
        grid.add(new Label("Delta"), 2, row);
        grid.add(new Label("Last"), 3, row);
        row++;
        grid.add(new Label("Tangential"), 0, row);

        final TextField tf_t_begin = new TextField();
        tf_t_begin.setText("" + mCs.mt_begin);
        grid.add(tf_t_begin, 1, row);
        final TextField tf_t_inc = new TextField();
        tf_t_inc.setText("" + mCs.mt_inc);
        grid.add(tf_t_inc, 2, row);
        final TextField tf_t_end = new TextField();
        tf_t_end.setText("" + mCs.mt_end);
        grid.add(tf_t_end, 3, row);
        row++;
        grid.add(new Label("Radial"), 0, row);

        final TextField tf_r_begin = new TextField();
        tf_r_begin.setText("" + mCs.mr_begin);
        grid.add(tf_r_begin, 1, row);
        final TextField tf_r_inc = new TextField();
        tf_r_inc.setText("" + mCs.mr_inc);
        grid.add(tf_r_inc, 2, row);
        final TextField tf_r_end = new TextField();
        tf_r_end.setText("" + mCs.mr_end);
        grid.add(tf_r_end, 3, row);

        getDialogPane().setContent(grid);

        // Puts the cursor in the tangential Delta field.
        Platform.runLater(() -> tf_t_inc.requestFocus());

        setResultConverter(dialogButton ->
        {
            if (dialogButton == okButtonType)
            {
                ColorScheme hcs = new ColorScheme(0, 1, 2, 0, 1, 2);

                // Enable takes an int, so the check box state is passed as 1 or 0.
                int enable = cbEnable.isSelected() ? 1 : 0;

                hcs.Enable(enable);

                // Each field is parsed on its own so the status names the exact field that failed.
                // The first bad field ends the conversion before the later ones are read.
                try
                {
                    hcs.mt_begin = Integer.parseInt(tf_t_begin.getText().trim());
                } catch (Exception ex)
                {
                    Common.println(ex.getMessage());
                    Tissellator.ShowStatus(15, "Error: Bad value of tangential 'First'.");
                    return null;
                }
                try
                {
                    hcs.mt_inc = Integer.parseInt(tf_t_inc.getText().trim());
                } catch (Exception ex)
                {
                    Common.println(ex.getMessage());
                    Tissellator.ShowStatus(15, "Error: Bad value of tangential 'Delta'.");
                    return null;
                }
                try
                {
                    hcs.mt_end = Integer.parseInt(tf_t_end.getText().trim());
                } catch (Exception ex)
                {
                    Common.println(ex.getMessage());
                    Tissellator.ShowStatus(15, "Error: Bad value of tangential 'Last'.");
                    return null;
                }

                try
                {
                    hcs.mr_begin = Integer.parseInt(tf_r_begin.getText().trim());
                } catch (Exception ex)
                {
                    Common.println(ex.getMessage());
                    Tissellator.ShowStatus(15, "Error: Bad value of radial 'First'.");
                    return null;
                }
                try
                {
                    hcs.mr_inc = Integer.parseInt(tf_r_inc.getText().trim());
                } catch (Exception ex)
                {
                    Common.println(ex.getMessage());
                    Tissellator.ShowStatus(15, "Error: Bad value of radial 'Delta'.");
                    return null;
                }
                try
                {
                    hcs.mr_end = Integer.parseInt(tf_r_end.getText().trim());
                } catch (Exception ex)
                {
                    Common.println(ex.getMessage());
                    Tissellator.ShowStatus(15, "Error: Bad value of radial 'Last'.");
                    return null;
                }

                // The range checks run only after all six values parse. Delta may be zero, and
                // Last may equal First: for example, First 2, Delta 0, Last 2 passes, while First
                // 5, Last 3 fails.
                if (hcs.mt_inc < 0)
                {
                    Tissellator.ShowStatus(15, "Error: Bad tangential value of 'Delta', must be >== 0.");
                    return null;
                }
                if (hcs.mt_end < hcs.mt_begin)
                {
                    Tissellator.ShowStatus(15, "Error: Bad tangential values, 'Last' must be >== 'First'.");
                    return null;
                }
                if (hcs.mr_inc < 0)
                {
                    Tissellator.ShowStatus(15, "Error: Bad radial value of 'Delta', must be >== 0.");
                    return null;
                }
                if (hcs.mr_end < hcs.mr_begin)
                {
                    Tissellator.ShowStatus(15, "Error: Bad radial values, 'Last' must be >== 'First'.");
                    return null;
                }

                // mCs is replaced only after every parse and range check has passed.
                Tissellator.ShowStatus(15, "ColorScheme: Valid values.");
                mCs = hcs;

                return hcs.ToString();
            }
            // Cancel returns null and leaves mCs as it was.
            return null;
        });
    }
}
