/*
 * Shows a parameter dialog for a twin-circle Droste transform and turns its four numeric inputs
 * into one space-separated string. The constructor sets only the title and header. Exec then adds
 * the OK/Cancel buttons, a grid of four text fields pre-filled from the static fields, and a
 * result converter, so it runs before the dialog is shown. On OK the converter parses each field
 * and returns null at the first bad number. Otherwise it writes the values back into the static
 * fields, so the next dialog opens with them, and returns pole1x, pole1y, pole2x, pole2y in that
 * order.
 */
package nl.velrero.tesselmaven;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

public class Dlg_Tr_DrosteTwinCircle extends Dialog<String>
{
    /**
     * Static, so the last accepted poles are shared by every instance of this dialog for the rest
     * of the run and pre-fill its fields; they change only after a fully valid OK.
     */
    private static double mPole1x = 0.9;
    private static double mPole1y = 0.3;
    private static double mPole2x = -0.9;
    private static double mPole2y = -0.3;

    public Dlg_Tr_DrosteTwinCircle()
    {
        // Create the custom dialog.
        setTitle("Transform into Twin circle Droste effect");
        setHeaderText("Enter parameters.");
    }

    public void Exec()
    {
        // Set the button types.
        ButtonType okButtonType = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
        getDialogPane().getButtonTypes().addAll(okButtonType, ButtonType.CANCEL);

        // Create input fields and add them to grid
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 150, 10, 10));

        int row = 0;

        String sPole1 = String.format("Pole1 (x,y):");
        grid.add(new Label(sPole1), 0, row);
        TextField t_pole1x = new TextField();
        // Concatenating with "" goes through Double.toString, so the default 0.9 shows as "0.9"
        // and stays parseable by Double.parseDouble below.
        t_pole1x.setText("" + mPole1x);
        grid.add(t_pole1x, 1, row);
        TextField t_pole1y = new TextField();
        t_pole1y.setText("" + mPole1y);
        grid.add(t_pole1y, 2, row++);

        String sPole2 = String.format("Pole2 (x,y):");
        grid.add(new Label(sPole2), 0, row);
        TextField t_pole2x = new TextField();
        t_pole2x.setText("" + mPole2x);
        grid.add(t_pole2x, 1, row);
        TextField t_pole2y = new TextField();
        t_pole2y.setText("" + mPole2y);
        grid.add(t_pole2y, 2, row++);

        getDialogPane().setContent(grid);

        // Request focus on the first field by default.
        Platform.runLater(() -> t_pole1x.requestFocus());

        // Convert the result to a parameter string when the OK button is clicked.
        setResultConverter(dialogButton ->
        {
            // Cancel or closing the dialog skips this branch and yields null; the caller sees null
            // for any outcome other than four valid numbers.
            if (dialogButton == okButtonType)
            {
                double pole1x = 0.9;
                double pole1y = 0.3;
                double pole2x = -0.9;
                double pole2y = -0.3;

                // Fields are parsed in order; the first one that fails logs the exception message,
                // posts a status error and returns null at once, so later fields are not read and
                // the stored poles stay as they were.
                try { pole1x = Double.parseDouble(t_pole1x.getText().trim()); } catch (Exception ex) { Common.println(ex.getMessage()); Tissellator.ShowStatus(15, "Error: Bad pole1 X-coordinate."); return null; }
                try { pole1y = Double.parseDouble(t_pole1y.getText().trim()); } catch (Exception ex) { Common.println(ex.getMessage()); Tissellator.ShowStatus(15, "Error: Bad pole1 Y-coordinate."); return null; }
                try { pole2x = Double.parseDouble(t_pole2x.getText().trim()); } catch (Exception ex) { Common.println(ex.getMessage()); Tissellator.ShowStatus(15, "Error: Bad pole2 X-coordinate."); return null; }
                try { pole2y = Double.parseDouble(t_pole2y.getText().trim()); } catch (Exception ex) { Common.println(ex.getMessage()); Tissellator.ShowStatus(15, "Error: Bad pole2 Y-coordinate."); return null; }

                // Stored only after all four parses succeed, so a half-valid entry never changes
                // what the next dialog pre-fills.
                mPole1x = pole1x;
                mPole1y = pole1y;
                mPole2x = pole2x;
                mPole2y = pole2y;

                // For inputs 0.9, 0.3, -0.9, -0.3 this yields the four values formatted by
                // MyUtil.Double2String and joined by single spaces.
                return String.format("%s %s %s %s", MyUtil.Double2String(pole1x), MyUtil.Double2String(pole1y), MyUtil.Double2String(pole2x), MyUtil.Double2String(pole2y));
            }
            return null;
        });
    }
}
