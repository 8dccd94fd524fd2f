/*
 * Shows a dialog that asks for a set number of background image files and, depending on its
 * inputs, lets the user pick a color scheme or a color cycle scheme, then returns everything as a
 * list of strings. The constructor fixes the row count and the codes. Exec builds one row per file
 * with a Browse button and installs the result converter, and the caller then shows the dialog.
 * Static scheme fields hold the schemes passed to Exec and are replaced by whatever the picker
 * dialogs return, so the converter reports the latest choice.
 */
package nl.velrero.tesselmaven;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

public class NewMulti_Dialog extends Dialog<List<String>>
{
    /**
     * Starting folder for the file chooser; it is updated after each pick so the next Browse opens
     * in the folder of the last chosen file.
     */
    private String mDirectory = null;
    private int mMajor = 0;
    private int mMinor = 0;

    /**
     * Static and overwritten by every constructor call; Exec and the converter both size their
     * loops by it, so they must follow the constructor that set it.
     */
    private static int mNofFiles = 2;
    private static String msColorScheme = null;
    private static ColorScheme mInColorScheme = null;
    private static ColorCycleScheme mInColorCycleScheme = null;

    public NewMulti_Dialog(int nof, int major, int minor)
    {
        mNofFiles = nof;
        mMinor = minor;
        mMajor = major;

        setTitle("Multi background images");
        setHeaderText("Enter file names.");
    }

    /**
     * multiBkgr prefills the file fields by index, and null or a shorter list leaves the remaining
     * fields empty. A null scheme argument hides the matching picker and leaves its entry out of
     * the result.
     */
    public void Exec(String directory, final Stage stage, List<String> multiBkgr, ColorScheme inColorScheme, ColorCycleScheme inColorCycleScheme)
    {
        mInColorScheme = inColorScheme;
        mInColorCycleScheme = inColorCycleScheme;

        mDirectory = directory;
        ButtonType okButtonType = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
        getDialogPane().getButtonTypes().addAll(okButtonType, ButtonType.CANCEL);

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 150, 10, 10));

        final TextField []tf_files = new TextField[mNofFiles];

        for(int f=0;f<mNofFiles;f++)
        {
            String sFilename = String.format("Filename [%d] :", (f + 1));
            grid.add(new Label(sFilename), 0, f);

            tf_files[f] = new TextField();
            tf_files[f].setPrefWidth(500); // This is the width of the TextField
            tf_files[f].setMaxWidth(500); // This is the maximum width of the TextField
            String sfn = "";
            if (multiBkgr != null && f < multiBkgr.size())
            {
                sfn = multiBkgr.get(f);
            }
            tf_files[f].setText(sfn);
            grid.add(tf_files[f], 1, f);

            Button bt_browse = new Button();
            bt_browse.setText("Browse");
            grid.add(bt_browse, 2, f);

            // A copy of the loop index, so each Browse handler writes to its own row.
            final int ff = f;
            bt_browse.setOnAction(new EventHandler<ActionEvent>()
            {
                @Override
                public void handle(ActionEvent e)
                {
                    final FileChooser fileChooser = new FileChooser();
                    fileChooser.setTitle("Select image");
                    if (mDirectory != null)
                    {
                        fileChooser.setInitialDirectory(new File(mDirectory));
                    }
                    fileChooser.getExtensionFilters().addAll(
                            new FileChooser.ExtensionFilter("Image Files", "*.png", "*.jpg", "*.gif"),
                            new FileChooser.ExtensionFilter("All Files", "*.*"));
                    // A cancelled chooser returns null and leaves the field and the directory
                    // unchanged; otherwise the absolute path replaces the field text.
                    File file = fileChooser.showOpenDialog(stage);
                    if (file != null)
                    {
                        mDirectory = file.getParent();
                        String name = file.getAbsolutePath();
                        Common.println(String.format("file: %s", name));

                        tf_files[ff].setText(name);
                    }
                }
            });
        }

        final Button bt_select = new Button();
        bt_select.setText("Select color scheme");

        // The same Select button serves either kind of scheme and sits in the row below the last
        // file.
        if (mInColorScheme != null)
        {
            grid.add(bt_select, 1, mNofFiles);

            bt_select.setOnAction(new EventHandler<ActionEvent>()
            {
                @Override
                public void handle(ActionEvent e)
                {
                    DlgColorScheme cd = new DlgColorScheme(mInColorScheme);
                    cd.Exec(mMinor);

                    // Only a confirmed response replaces the scheme, which is then rebuilt from
                    // the returned text.
                    cd.showAndWait().ifPresent(response ->
                    {
                        msColorScheme = response;
                        mInColorScheme = ColorScheme.Construct(msColorScheme);
                    });
                }
            });
        }
        // bMG is true only for major 13 with minor 3001 to 3004, and it selects the multigrid
        // color cycle editor.
        boolean bMG = false;
        switch(mMajor)
        {
            case  13:
                switch (mMinor)
                {
                    case 3001:
                    case 3002:
                    case 3003:
                    case 3004: bMG = true; break;
                }
                break;
        }
        // Chooses the color cycle editor: major 14 gets the fractal one, the bMG cases the
        // multigrid one, and every other code the substitution one; each passes its answer back
        // through ColorCycleScheme.Construct.
        if (mInColorCycleScheme != null)
        {
            if  (mMajor == 14)
            {
                grid.add(bt_select, 1, mNofFiles);
                bt_select.setOnAction(new EventHandler<ActionEvent>()
                {
                    @Override
                    public void handle(ActionEvent e)
                    {
                        DlgColorCycleFractal cd = new DlgColorCycleFractal(mInColorCycleScheme);
                        cd.Exec(mMinor);

                        cd.showAndWait().ifPresent(response ->
                        {
                            mInColorCycleScheme = ColorCycleScheme.Construct(response);
                        });
                    }
                });
            }
            else if (bMG)
            {
                grid.add(bt_select, 1, mNofFiles);

                bt_select.setOnAction(new EventHandler<ActionEvent>()
                {
                    @Override
                    public void handle(ActionEvent e)
                    {
                        DlgColorCycleMultigrid cd = new DlgColorCycleMultigrid(mInColorCycleScheme);
                        cd.Exec(mMinor);

                        cd.showAndWait().ifPresent(response ->
                        {
                            mInColorCycleScheme = ColorCycleScheme.Construct(response);
                        });
                    }
                });
            }
            else
            {
                grid.add(bt_select, 1, mNofFiles);
                bt_select.setOnAction(new EventHandler<ActionEvent>()
                {
                    @Override
                    public void handle(ActionEvent e)
                    {
                        DlgColorCycleSubst cd = new DlgColorCycleSubst(mInColorCycleScheme);
                        cd.Exec(mMinor);

                        cd.showAndWait().ifPresent(response ->
                        {
                            mInColorCycleScheme = ColorCycleScheme.Construct(response);
                        });
                    }
                });
            }
        }

        getDialogPane().setContent(grid);

        // Focus is requested after the current work finishes, so it lands on the first file field.
        Platform.runLater(()->tf_files[0].requestFocus());

        // On OK the list holds the file texts in row order, empty ones included, then the color
        // scheme string if one is set, then the color cycle scheme string if one is set. Example:
        // two files with only a color scheme give three entries. Cancel yields null.
        setResultConverter(dialogButton ->
        {
            if (dialogButton == okButtonType)
            {
                List<String> result = new ArrayList<>();

                for(int f=0;f<mNofFiles;f++)
                {
                    result.add(tf_files[f].getText());
                }
                if (mInColorScheme != null)
                {
                    result.add(mInColorScheme.ToString());
                }
                if (mInColorCycleScheme != null)
                {
                    result.add(mInColorCycleScheme.ToString());
                }

                return result;
            }
            return null;
        });
    }
}
