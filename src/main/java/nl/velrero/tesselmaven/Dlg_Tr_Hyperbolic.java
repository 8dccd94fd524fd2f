/*
 * Shows a parameter dialog for a Poincaré disk hyperbolic transform and packs the validated inputs
 * into one ten-field parameter string. As in the other transform dialogs, the constructor sets
 * only the title and header. Exec builds the OK/Cancel buttons, a grid of text fields and check
 * boxes pre-filled from static fields, and a result converter. On OK the converter parses and
 * checks the fields in a fixed order and returns null at the first failure. Only when every check
 * passes does it copy all values into the static fields for the next opening and return the
 * string, with the translation scaled to the disk radius.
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

public class Dlg_Tr_Hyperbolic extends Dialog<String>
{
    /**
     * Static state shared by every instance; each field pre-fills one control and is overwritten
     * only after a fully valid OK, so a rejected entry leaves the previous values in place.
     */
    private static int    mWidth       = 1600;
    private static int    mTriangle1   = 8;
    private static int    mTriangle2   = 6;
    private static int    mTriangle3   = 6;
    private static double mtranslatex  = 0.0;
    private static double mtranslatey  = 0.0;
    private static int    mIterations  = 4;
    /**
     * Check boxes are stored as 0 or 1; any value above 0 opens the box ticked.
     */
    private static int    mCircleInversion = 0;
    private static int    mFillGaps    = 0;
    private static int    mBorder      = 0;

    public Dlg_Tr_Hyperbolic()
    {
        // Create the custom dialog.
        setTitle("Transform into Poincaré disk of hyperbolic geometry");
        setHeaderText("Enter parameters.");
    }

    /**
     * The fixed default string has ten space-separated fields, the same count the OK path of Exec
     * produces.
     */
    public static String GetDefaultParameters()
    {
        return "900 8 6 6 0 0 0 0 0 0";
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

        TextField horizontal = new TextField();
        horizontal.setText("" + mWidth);
        // Layout: the label sits in column 0 and inputs follow in columns 1 to 3, one grid row per
        // parameter group; row is incremented only after the last control of a row is added.
        grid.add(new Label("Diameter [pixels]:"), 0, row);
        grid.add(horizontal, 1, row++);

        String sTriangles = String.format("Even number of triangles:");
        grid.add(new Label(sTriangles),0, row);
        TextField triangle1 = new TextField();
        triangle1.setText("" + mTriangle1);
        grid.add(triangle1, 1, row);
        TextField triangle2 = new TextField();
        triangle2.setText("" + mTriangle2);
        grid.add(triangle2, 2, row);
        TextField triangle3 = new TextField();
        triangle3.setText("" + mTriangle3);
        grid.add(triangle3, 3, row++);

        String sTranslate = String.format("Translate (x,y) [pixels]:");
        grid.add(new Label(sTranslate),0, row);
        TextField t_translatex = new TextField();
        t_translatex.setText("" + mtranslatex);
        grid.add(t_translatex, 1, row);
        TextField t_translatey = new TextField();
        t_translatey.setText("" + mtranslatey);
        grid.add(t_translatey, 2, row++);

        String sIters = String.format("Number of iterations:");
        grid.add(new Label(sIters),0, row);
        TextField iterations =  new TextField();
        iterations.setText("" + mIterations);
        grid.add(iterations, 1, row++);

        String sCircleInv = String.format("Circle inversion:");
        grid.add(new Label(sCircleInv),0, row);
        CheckBox cbCircleInv = new CheckBox("");
        // Turning indeterminate off keeps the box strictly ticked or unticked, so isSelected()
        // maps cleanly to 1 or 0 in the converter.
        cbCircleInv.setIndeterminate(false);
        cbCircleInv.setSelected(mCircleInversion > 0);
        grid.add(cbCircleInv, 1, row);

        String sFillGaps = String.format("Fill empty pixels:");
        // Shares the circle-inversion row: its label is in column 2 and its box in column 3, and
        // only this add advances the row.
        grid.add(new Label(sFillGaps),2, row);
        CheckBox cbFillGaps = new CheckBox("");
        cbFillGaps.setIndeterminate(false);
        cbFillGaps.setSelected(mFillGaps > 0);
        grid.add(cbFillGaps, 3, row++);

        String sBorder = String.format("Border:");
        // The border row leaves columns 0 and 1 empty and places its label and field under the
        // fill-gaps pair.
        grid.add(new Label(sBorder),2, row);
        TextField t_border = new TextField();
        t_border.setText("" + mBorder);
        grid.add(t_border, 3, row++);

        getDialogPane().setContent(grid);

        // Request focus on the diameter field by default.
        Platform.runLater(() -> horizontal.requestFocus());

        // Convert the result to a parameter string when the OK button is clicked.
        setResultConverter(dialogButton ->
        {
            // Any button other than OK, including Cancel, skips to the final return and yields
            // null.
            if (dialogButton == okButtonType)
            {
                int width = 0;
                int nTriangle1 = 0;
                int nTriangle2 = 0;
                int nTriangle3 = 0;
                double translatex = 0.0;
                double translatey = 0.0;
                int nIterations = 0;
                // Check-box states are read up front because they cannot fail, unlike the text
                // fields parsed below.
                int circleInversion = cbCircleInv.isSelected() ? 1 : 0;
                int fillGaps = cbFillGaps.isSelected() ? 1 : 0;
                int border = 0;

                // Fetch entered data
                try { width = Integer.parseInt(horizontal.getText().trim()); } catch (Exception ex) { Common.println(ex.getMessage()); Tissellator.ShowStatus(15, "Error: Bad width."); return null; }

                // Each triangle count must parse as an int, be at least 4 and be even; a failed
                // parse only posts a status error, while a failed range or parity check also shows
                // an alert. Example: 5 passes the minimum but fails the even test.
                try { nTriangle1 = Integer.parseInt(triangle1.getText().trim()); } catch (Exception ex) { Common.println(ex.getMessage()); Tissellator.ShowStatus(15, "Error: Bad number of triangles[1]."); return null; }
                if (nTriangle1 < 4)
                {
                    String sa = "Number of triangles[1] must be at least 4.";
                    MyUtil.ShowAlert("Hyperbolic Tessellation", sa);
                    Tissellator.ShowStatus(15, "Error: " + sa);
                    return null;
                }
                if (nTriangle1 % 2 != 0)
                {
                    String sa = "Number of triangles[1] must be even.";
                    MyUtil.ShowAlert("Hyperbolic Tessellation", sa);
                    Tissellator.ShowStatus(15, "Error: " + sa);
                    return null;
                }

                try { nTriangle2 = Integer.parseInt(triangle2.getText().trim()); } catch (Exception ex) { Common.println(ex.getMessage()); Tissellator.ShowStatus(15, "Error: Bad number of triangles[2]."); return null; }
                if (nTriangle2 < 4)
                {
                    String sa = "Number of triangles[2] must be at least 4.";
                    MyUtil.ShowAlert("Hyperbolic Tessellation", sa);
                    Tissellator.ShowStatus(15, "Error: " + sa);
                    return null;
                }
                if (nTriangle2 % 2 != 0)
                {
                    String sa = "Number of triangles[2] must be even.";
                    MyUtil.ShowAlert("Hyperbolic Tessellation", sa);
                    Tissellator.ShowStatus(15, "Error: " + sa);
                    return null;
                }

                try { nTriangle3 = Integer.parseInt(triangle3.getText().trim()); } catch (Exception ex) { Common.println(ex.getMessage()); Tissellator.ShowStatus(15, "Error: Bad number of triangles[3]."); return null; }
                if (nTriangle3 < 4)
                {
                    String sa = "Number of triangles[3] must be at least 4.";
                    MyUtil.ShowAlert("Hyperbolic Tessellation", sa);
                    Tissellator.ShowStatus(15, "Error: " + sa);
                    return null;
                }
                if (nTriangle3 % 2 != 0)
                {
                    String sa = "Number of triangles[3] must be even.";
                    MyUtil.ShowAlert("Hyperbolic Tessellation", sa);
                    Tissellator.ShowStatus(15, "Error: " + sa);
                    return null;
                }

                // Each count n gives an angle of 360/n degrees. For the defaults 8, 6, 6 that is
                // 45 + 60 + 60 = 165, which is accepted.
                double angle1 = 360.0 / nTriangle1;
                double angle2 = 360.0 / nTriangle2;
                double angle3 = 360.0 / nTriangle3;
                double angles = angle1 + angle2 + angle3;
                // The triangle is allowed only when its angle sum is below 180. The 179.9 bound
                // also rejects sums that land just under 180 through rounding. For example, 6, 6,
                // 6 gives 60 * 3 = 180 and 4, 4, 4 gives 270, and both are rejected.
                if (angles >= 179.9)
                {
                    String sa = String.format("Sum of triangle angles (%d) must be less than 180 degrees.", (int)Math.round(angles));
                    MyUtil.ShowAlert("Hyperbolic Tessellation", sa);
                    Tissellator.ShowStatus(15, "Error: " + sa);
                    return null;
                }

                try { translatex = Double.parseDouble(t_translatex.getText().trim()); } catch (Exception ex) { Common.println(ex.getMessage()); Tissellator.ShowStatus(15, "Error: Bad translate X-coordinate."); return null; }
                try { translatey = Double.parseDouble(t_translatey.getText().trim()); } catch (Exception ex) { Common.println(ex.getMessage()); Tissellator.ShowStatus(15, "Error: Bad translate Y-coordinate."); return null; }

                try { nIterations = Integer.parseInt(iterations.getText().trim()); } catch (Exception ex) { Common.println(ex.getMessage()); Tissellator.ShowStatus(15, "Error: Bad number of iterations."); return null; }
                // Only the upper limit is checked here; 21 or more is rejected with an alert.
                if (nIterations > 20)
                {
                    String sa = "Number of iterations may be at most 20.";
                    MyUtil.ShowAlert("Hyperbolic Tessellation", sa);
                    Tissellator.ShowStatus(15, "Error: " + sa);
                    return null;
                }

                try { border = Integer.parseInt(t_border.getText().trim()); } catch (Exception ex) { Common.println(ex.getMessage()); Tissellator.ShowStatus(15, "Error: Bad border."); return null; }

                // Integer division, so an odd diameter rounds down: 1601 gives a radius of 800.
                int width2 = width / 2;
                // Each axis must lie strictly inside (-radius, radius). With diameter 1600, an x
                // of 800 or -800 is rejected.
                if (translatex >= width2) { Tissellator.ShowStatus(15, String.format("Error: Translate X-coordinate must be at most %d.", width2)); return null; }
                if (translatex <= -width2) { Tissellator.ShowStatus(15, String.format("Error: Translate X-coordinate must be at least %d.", -width2)); return null; }
                if (translatey >= width2) { Tissellator.ShowStatus(15, String.format("Error: Translate Y-coordinate must be at most %d.", width2)); return null; }
                if (translatey <= -width2) { Tissellator.ShowStatus(15, String.format("Error: Translate Y-coordinate must be at least %d.", -width2)); return null; }
                // The translation must also lie strictly inside the disk. With radius 800, (600,
                // 600) gives 720000 >= 640000 and is rejected, while (300, 300) gives 180000 and
                // passes.
                if (translatex * translatex + translatey * translatey >= width2 * width2) { Tissellator.ShowStatus(15, String.format("Error: Radius of translate vector must be at most %d.", width2)); return null; }

                // Only this border check comes after the translation checks, so a bad translation
                // is reported before a negative border.
                if (border < 0)
                {
                    String sa = "Border must be 0 or positive.";
                    MyUtil.ShowAlert("Hyperbolic Tessellation", sa);
                    Tissellator.ShowStatus(15, "Error: " +sa);
                    return null;
                }

                // Reached only when every parse and check above has passed, so the stored values
                // always come from one consistent accepted entry.
                mWidth = width;
                mTriangle1 = nTriangle1;
                mTriangle2 = nTriangle2;
                mTriangle3 = nTriangle3;
                mtranslatex = translatex;
                mtranslatey = translatey;
                mIterations = nIterations;
                mCircleInversion = circleInversion;
                mFillGaps = fillGaps;
                // The return that follows divides each translation by the radius: with diameter
                // 1600, a translate x of 200 is sent as 200 / 800 = 0.25. Counts, iterations,
                // check-box flags and border are sent as integers.
                mBorder = border;

                // Translation is passed relative to the disk radius
                return String.format("%d %d %d %d %s %s %d %d %d %d", width, nTriangle1, nTriangle2, nTriangle3, MyUtil.Double2String(translatex / width2), MyUtil.Double2String(translatey / width2), nIterations, circleInversion, fillGaps, border);

            }
            return null;
        });
    }
}
