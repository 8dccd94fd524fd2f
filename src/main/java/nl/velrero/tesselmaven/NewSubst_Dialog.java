/*
 * Collects the parameters for a new substitution tiling in a modal dialog and returns them as one
 * space-separated string. The static fields hold the last accepted values, so each new dialog
 * opens with the previous input filled in. The constructor takes its title from TsConfig using the
 * major and minor numbers. Exec builds the grid and installs a result converter that checks the
 * fields in order, shows the first error on the status line and returns null. When every field
 * passes, the converter writes the values back to the static fields and formats them. Exec must
 * run before the dialog is shown, because the buttons and content are added there.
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

public class NewSubst_Dialog extends Dialog<String> {

  /**
   * These static values are shared by all instances and seed the text fields; only a successful OK
   * overwrites them.
   */
  public static int mNofIterations = 4;
  public static double mCenterX = 0.5, mCenterY = 0.5;
  /**
   * With a count of 1 no configuration row is shown, and the result always reports type 1.
   */
  public static int mNofSubstTypes = 1, mSubstType = 1;
  public static double mShape = 0.25;
  public static int mMinor = 0;


  public NewSubst_Dialog(int major, int minor) {
    // Stored statically so that Exec and the result converter can both check for minor 12, which
    // adds the shape row.
    mMinor = minor;
    String[] ss = TsConfig.GetName(major,minor);
    setTitle(ss[0]);

    setHeaderText("Enter parameters.");
  }


  public void Exec() {
    ButtonType okButtonType = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
    getDialogPane().getButtonTypes().addAll(okButtonType, ButtonType.CANCEL);

    GridPane grid = new GridPane();
    grid.setHgap(10);
    grid.setVgap(10);
    grid.setPadding(new Insets(20, 150, 10, 10));

    String sIters = String.format("Number of iterations:");
    grid.add(new Label(sIters), 0, 0);
    TextField nof_iters = new TextField();
    nof_iters.setText("" + mNofIterations);
    grid.add(nof_iters, 1, 0);

    String sCenterX = String.format("X-fraction (0.0 - 1.0):");
    grid.add(new Label(sCenterX), 0, 1);
    TextField centerX = new TextField();
    centerX.setText("" + mCenterX);
    grid.add(centerX, 1, 1);

    String sCenterY = String.format("Y-fraction (0.0 - 1.0):");
    grid.add(new Label(sCenterY), 0, 2);
    TextField centerY = new TextField();
    centerY.setText("" + mCenterY);
    grid.add(centerY, 1, 2);

    // Created even when not placed in the grid so the converter lambda can capture them; they are
    // read only when their rows are shown.
    TextField subst_type = new TextField();

    TextField tfShape = new TextField();
    // Clamps the remembered type into 1..mNofSubstTypes before showing it; for example, 5 with 3
    // types becomes 3.
    if (mNofSubstTypes > 1) {
      if (mSubstType < 1) {
        mSubstType = 1;
      }
      if (mSubstType > mNofSubstTypes) {
        mSubstType = mNofSubstTypes;
      }
      String sTypes = String.format("Configuration (1-%d):", mNofSubstTypes);
      grid.add(new Label(sTypes), 0, 3);
      subst_type.setText("" + mSubstType);
      grid.add(subst_type, 1, 3);
      if (mMinor == 12) {
        String sShape = String.format("Shape (0.0 - 1.0):");
        grid.add(new Label(sShape), 0, 4);
        tfShape.setText(""+mShape);
        grid.add(tfShape,1,4);
      }
    }

    getDialogPane().setContent(grid);

    // Request focus on the iterations field by default.
    Platform.runLater(() -> nof_iters.requestFocus());

    //--- Convert the result to a String when the OK button is clicked.
    setResultConverter(dialogButton -> {
      // Any other button, including Cancel, yields null.
      if (dialogButton == okButtonType) {
        int nIters = 0;
        double aCenterX = 0.5, aCenterY = 0.5;
        int substType = 1;
        double shape = 0.25;

        // Each failure returns null at once, so no static field changes unless every shown field
        // is valid.
        try {
          nIters = Integer.parseInt(nof_iters.getText().trim());
        } catch (Exception ex) {
          Common.println(ex.getMessage());
          Tissellator.ShowStatus(15, "Error: Bad number of iterations.");
          return null;
        }
        // Zero iterations passes this check.
        if (nIters < 0) {
          Tissellator.ShowStatus(15, "Error: Number of iterations must be positive.");
          return null;
        }

        try {
          aCenterX = Double.parseDouble(centerX.getText().trim());
        } catch (Exception ex) {
          Common.println(ex.getMessage());
          Tissellator.ShowStatus(15, "Error: Bad X-fraction.");
          return null;
        }
        if (aCenterX < 0.0) {
          Tissellator.ShowStatus(15, "Error: Bad X-fraction must be positive or zero.");
          return null;
        }
        if (aCenterX > 1.0) {
          Tissellator.ShowStatus(15, "Error: Bad X-fraction must be at most 1.0 .");
          return null;
        }

        try {
          aCenterY = Double.parseDouble(centerY.getText().trim());
        } catch (Exception ex) {
          Common.println(ex.getMessage());
          Tissellator.ShowStatus(15, "Error: Bad Y-fraction.");
          return null;
        }
        if (aCenterY < 0.0) {
          Tissellator.ShowStatus(15, "Error: Bad Y-fraction must be positive or zero.");
          return null;
        }
        if (aCenterY > 1.0) {
          Tissellator.ShowStatus(15, "Error: Bad Y-fraction must be at most 1.0 .");
          return null;
        }

        // With more than one type the parsed text replaces this value; with a count below 1 the
        // remembered type is used without parsing.
        if (mNofSubstTypes != 1) substType = mSubstType;
        if (mNofSubstTypes > 1) {
          try {
            substType = Integer.parseInt(subst_type.getText().trim());
          } catch (Exception ex) {
            Common.println(ex.getMessage());
            Tissellator.ShowStatus(15, "Error: Bad configuration.");
            return null;
          }
          if (substType < 1 || substType > mNofSubstTypes) {
            Tissellator.ShowStatus(15, "Error: Invalid configuration.");
            return null;
          }
          if (mMinor == 12) {
            try {
              shape = Double.parseDouble(tfShape.getText().trim());
            } catch (Exception ex) {
              Common.println(ex.getMessage());
              Tissellator.ShowStatus(15, "Error: Bad shape.");
              return null;
            }
            if (shape < 0.0) {
              Tissellator.ShowStatus(15, "Error: Bad shape must be positive or zero.");
              return null;
            }
            if (shape > 1.0) {
              Tissellator.ShowStatus(15, "Error: Bad shape must be at most 1.0 .");
              return null;
            }
          }
        }

        // When the shape row was not shown, mShape is reset to the default 0.25.
        mNofIterations = nIters;
        mCenterX = aCenterX;
        mCenterY = aCenterY;
        mSubstType = substType;
        mShape = shape;
        // Example: 4 iterations, centre 0.5 and 0.5, and type 2 give "4 x y 2", with the doubles
        // formatted by MyUtil.Double2String; for minor 12 the shape becomes a fifth token.
        String srv = String.format("%d %s %s %d",
          nIters, MyUtil.Double2String(aCenterX),
          MyUtil.Double2String(aCenterY),
          substType);
        if (mMinor == 12) {
          String srvShape = String.format(" %s",
            MyUtil.Double2String(shape));
          srv += srvShape;
        }
        return (srv);
      }
      return (null);
    });
  }
}
