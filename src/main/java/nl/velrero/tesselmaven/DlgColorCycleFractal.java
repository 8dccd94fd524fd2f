/*
 * Lets the user choose a color-cycle scheme for a fractal tessellation, with the choices on offer
 * depending on the minor code passed to Exec. The scheme lives in a static field shared by every
 * instance. The one-argument constructor replaces it, while the no-argument constructor keeps
 * whatever an earlier dialog left there. Exec preselects a radio button from that scheme, hides
 * the options the minor code does not offer, and installs a result converter. On OK the converter
 * builds a new scheme, stores it back in the static field and returns its ToString form; otherwise
 * it returns null and the field is left as it was.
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

public class DlgColorCycleFractal extends Dialog<String>
{
    /**
     * Static, so the last accepted scheme persists from one dialog instance to the next within the
     * program run.
     */
    private static ColorCycleScheme mCs = new ColorCycleScheme();

    //============================================================
    public DlgColorCycleFractal()
    {
        setTitle("Color scheme fractal tessellation");
        setHeaderText("Enter parameters.");
    }

    public DlgColorCycleFractal(ColorCycleScheme cs)
    {
        // Stores the caller's object itself. A later OK replaces this reference with a new object
        // rather than changing cs.
        mCs = cs;
        setTitle("Color scheme fractal tessellation");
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
        RadioButton h_radioButton3 = new RadioButton("Cycle modulo number of images");
        RadioButton h_radioButton4 = new RadioButton("Cycle modulo 3");
        RadioButton h_radioButton5 = new RadioButton("Cycle modulo 3 SquareLimit");
        RadioButton h_radioButton6 = new RadioButton("Cycle modulo 2");
        RadioButton h_radioButton7 = new RadioButton("Sector");
        ToggleGroup h_radioGroup = new ToggleGroup();
        h_radioButton1.setToggleGroup(h_radioGroup);
        h_radioButton2.setToggleGroup(h_radioGroup);
        h_radioButton3.setToggleGroup(h_radioGroup);
        h_radioButton4.setToggleGroup(h_radioGroup);
        h_radioButton5.setToggleGroup(h_radioGroup);
        h_radioButton6.setToggleGroup(h_radioGroup);
        h_radioButton7.setToggleGroup(h_radioGroup);
        // Each button maps to the mCcs code the result converter below sets for it. If mCcs
        // matches none of them, no button starts selected.
        h_radioButton1.setSelected(mCs.mCcs == ColorCycleScheme.CCS_FRAME);
        h_radioButton2.setSelected(mCs.mCcs == ColorCycleScheme.CCS_KID);
        h_radioButton3.setSelected(mCs.mCcs == ColorCycleScheme.CCS_CYCLE_MOD_IMAGES);
        h_radioButton4.setSelected(mCs.mCcs == ColorCycleScheme.CCS_CYCLE_MOD_3);
        h_radioButton5.setSelected(mCs.mCcs == ColorCycleScheme.CCS_CYCLE_MOD_3_SQL);
        h_radioButton6.setSelected(mCs.mCcs == ColorCycleScheme.CCS_CYCLE_MOD_2);
        h_radioButton7.setSelected(mCs.mCcs == ColorCycleScheme.CCS_SECTOR);

        grid.add(new Label("Cycle scheme :"), 0, row);
        VBox h_vbox = new VBox(15);
        // Decides which buttons appear and in what order. The first group leaves out "modulo 2".
        // The second offers only prototile, kid, modulo images and sector. The third leaves out
        // SquareLimit and lists modulo 2 before modulo 3. Any other minor shows all seven; for
        // example, minor 455 shows four choices.
        switch (minor)
        {
            case 401:
            case 402:
            case 403:
            case 404:
            case 405:
            case 406:
            case 407:
            case 408:
            case 409:
            case 411:
            case 412:
            case 413:
            case 419:
            case 421:
            case 422:
            case 423:
            case 429:
            case 431:
            case 432:
            case 433:
            case 439:
            case 441:
            case 442:
            case 443:
                h_vbox.getChildren().addAll(h_radioButton1, h_radioButton2, h_radioButton3, h_radioButton4, h_radioButton5, h_radioButton7);
                break;
            case 451:
            case 452:
            case 453:
            case 454:
            case 455:
            case 456:
            case 481:
            case 482:
            case 485:
            case 486:
                h_vbox.getChildren().addAll(h_radioButton1, h_radioButton2, h_radioButton3, h_radioButton7);
                break;
            case 461:
            case 462:
            case 463:
            case 464:
            case 465:
            case 466:
            case 471:
            case 472:
            case 473:
            case 476:
            case 501:
            case 502:
            case 503:
            case 506:
            case 511:
            case 512:
            case 513:
            case 516:
            case 521:
            case 522:
            case 523:
            case 526:
            case 527:
                h_vbox.getChildren().addAll(h_radioButton1, h_radioButton2, h_radioButton3, h_radioButton6, h_radioButton4, h_radioButton7);
                break;
            default:
                h_vbox.getChildren().addAll(h_radioButton1, h_radioButton2, h_radioButton3, h_radioButton4, h_radioButton5, h_radioButton6, h_radioButton7);
                break;
        }
        grid.add(h_vbox, 1, row++);
        // A stored scheme that this minor does not offer starts with no button selected.
        if (h_radioGroup.getSelectedToggle() != null && !h_vbox.getChildren().contains(h_radioGroup.getSelectedToggle()))
            h_radioGroup.getSelectedToggle().setSelected(false);

        getDialogPane().setContent(grid);

        setResultConverter(dialogButton ->
        {
            if (dialogButton == okButtonType)
            {
                // Fields other than mCcs come from the ColorCycleScheme constructor, not from the
                // previous mCs. If no button is selected, mCcs keeps that constructor default as
                // well.
                ColorCycleScheme hcs = new ColorCycleScheme();

                // The toggle group allows at most one selected button, so at most one of these
                // assignments takes effect.
                if (h_radioButton1.isSelected())
                    hcs.mCcs = ColorCycleScheme.CCS_FRAME;
                if (h_radioButton2.isSelected())
                    hcs.mCcs = ColorCycleScheme.CCS_KID;
                if (h_radioButton3.isSelected())
                    hcs.mCcs = ColorCycleScheme.CCS_CYCLE_MOD_IMAGES;
                if (h_radioButton4.isSelected())
                    hcs.mCcs = ColorCycleScheme.CCS_CYCLE_MOD_3;
                if (h_radioButton5.isSelected())
                    hcs.mCcs = ColorCycleScheme.CCS_CYCLE_MOD_3_SQL;
                if (h_radioButton6.isSelected())
                    hcs.mCcs = ColorCycleScheme.CCS_CYCLE_MOD_2;
                if (h_radioButton7.isSelected())
                    hcs.mCcs = ColorCycleScheme.CCS_SECTOR;

                mCs = hcs;

                return hcs.ToString();
            }
            // Cancel, or any other button, yields null and leaves mCs untouched.
            return null;
        });
    }
}
