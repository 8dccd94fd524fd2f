/*
 * Edits animation parameters and returns them as one space-separated string. Exec builds fields
 * for duration, cycles and frames. When ani equals Common.ANI_DROSTE it adds an inwards/outwards
 * radio pair; otherwise it adds a 3x3 grid of image buttons that pick a shift direction. Settings
 * live in static fields, so each new dialog starts from the values last accepted with OK. A
 * direction click only updates a pending pair, which the converter copies into the statics once
 * all three numbers pass validation. Exec must run before the dialog is shown.
 */
package nl.velrero.tesselmaven;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;

public class Dlg_Animation extends Dialog<String> {
    //-----------------------------------------------------------
    private static int[] anHorizontals = {0, 1, 1, 0, -1, -1, -1, 0, 1};
    private static int[] anVerticals   = {0, 0, 1, 1,  1,  0, -1,-1,-1};
    //
    private static int mDuration = 1000;
    private static int mCycles   = 1;
    private static int mFrames   = 25;
    //
    private static int mHorizontal=1, mVertical  =0;
    //-----------------------------------------------------------
    private Button[] AniButtons;

    public Dlg_Animation() {
        // Create the dialog.
        this.setTitle("Animation");
        this.setHeaderText("Enter parameters.");
    }

    public void Exec(int ani) {
        // Set the button types.
        ButtonType okButtonType = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
        this.getDialogPane().getButtonTypes().addAll(okButtonType, ButtonType.CANCEL);

        // Create the input panel with input fields.
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 150, 10, 10));

        int row = 0;

        // Animation duration
        TextField duration = new TextField();
        duration.setText("" + mDuration);
        grid.add(new Label("Duration [milliseconds] :"), 0, row);
        grid.add(duration, 1, row++);

        // Animation cycles
        TextField cycles = new TextField();
        cycles.setText("" + mCycles);
        grid.add(new Label("Number of cycles :"), 0, row);
        grid.add(cycles, 1, row++);

        // Animation frames
        TextField frames = new TextField();
        frames.setText("" + mFrames);
        grid.add(new Label("Number of frames per cycle :"), 0, row);
        grid.add(frames, 1, row++);

        //-----------------------------------------------------------
        GridPane or_grid = new GridPane();
        AniButtons = new Button[9];
        // An array lets the lambdas change the pending direction while the variable itself stays
        // effectively final. The choice is held here until OK, so Cancel leaves the statics
        // untouched.
        final int[] anPending = {mHorizontal, mVertical};
        RadioButton h_radioButton1 = new RadioButton("Inwards");
        RadioButton h_radioButton2 = new RadioButton("Outwards");

        if (ani == Common.ANI_DROSTE) {
            // Put them in a toggle group
            ToggleGroup h_radioGroup = new ToggleGroup();
            h_radioButton1.setToggleGroup(h_radioGroup);
            h_radioButton2.setToggleGroup(h_radioGroup);
            // Inwards is preselected when the stored vertical value is 0, and outwards for any
            // other value.
            h_radioButton1.setSelected((mVertical == 0));
            h_radioButton2.setSelected((mVertical != 0));

            // Put in HBox
            HBox h_hbox = new HBox(15);
            h_hbox.getChildren().addAll(h_radioButton1, h_radioButton2);

            String sDirection = String.format("Direction:");
            grid.add(new Label(sDirection), 0, row);
            grid.add(h_hbox, 1, row++);
        }
        else {
            for (int ori = 0; ori < 9; ++ori) {
                // Horizontal and vertical orientation.
                int nHorizontal = anHorizontals[ori];
                int nVertical = anVerticals[ori];

                String sfn = String.format("or_%d.png", ori);
                AniButtons[ori] = CreateImageButton(sfn, 32);

                final int final_ori = ori;
                AniButtons[ori].setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(final ActionEvent event) {
                        // Finds, from the pending pair, which button now carries the selected
                        // icon; clicking that same button changes nothing.
                        int lci = GetAniIndex(anPending[0], anPending[1]);

                        if (lci != final_ori) {
                            // Make last current-orientation button an orientation button again.
                            String cfn = String.format("or_%d.png", lci);
                            ChangeImageButton(AniButtons[lci], cfn, 32);

                            // Make pressed button a current-orientation button now.
                            String nfn = String.format("sor_%d.png", final_ori);
                            ChangeImageButton(AniButtons[final_ori], nfn, 32);

                            // Remember new current orientation.
                            anPending[0] = nHorizontal;
                            anPending[1] = nVertical;
                        }
                    }
                });
                // Column 1+h and row 1-v put the no-shift button in the middle and positive
                // vertical shifts in the top row; e.g. (1,1) lands at column 2, row 0, the top
                // right.
                or_grid.add(AniButtons[ori], 1 + nHorizontal, 1 - nVertical);
            }

            // Change current-orientation icon.
            int ci = GetAniIndex(mHorizontal, mVertical);
            String cfn = String.format("sor_%d.png", ci);
            ChangeImageButton(AniButtons[ci], cfn, 32);

            grid.add(new Label("Shift :"), 0, row);
            grid.add(or_grid, 1, row++);
        }
        //-----------------------------------------------------------

        this.getDialogPane().setContent(grid);

        // Request focus on the frames field by default.
        Platform.runLater(() -> frames.requestFocus());

        // Convert the result when the OK button is clicked.
        this.setResultConverter(dialogButton -> {
            if (dialogButton == okButtonType) {
                int nDuration = 0;
                int nCycles = 0;
                int nFrames = 0;

                try {
                    nDuration = Integer.parseInt(duration.getText().trim());
                }
                catch (Exception ex) {
                    Common.println(ex.getMessage());
                    Tissellator.ShowStatus(15, "Error: Bad duration.");
                    return null;
                }
                // A zero duration passes (delay 0); cycles and frames must be at least 1, since the
                // animation divides by both. Any failure returns null, the same as Cancel, and
                // leaves the stored values unchanged.
                if (nDuration < 0) {
                    Tissellator.ShowStatus(15, "Error: Duration must be positive.");
                    return null;
                }

                try {
                    nCycles = Integer.parseInt(cycles.getText().trim());
                }
                catch (Exception ex) {
                    Common.println(ex.getMessage());
                    Tissellator.ShowStatus(15, "Error: Bad number of cycles.");
                    return null;
                }
                if (nCycles < 1) {
                    Tissellator.ShowStatus(15, "Error: Number of cycles must be positive.");
                    return null;
                }

                try {
                    nFrames = Integer.parseInt(frames.getText().trim());
                }
                catch (Exception ex) {
                    Common.println(ex.getMessage());
                    Tissellator.ShowStatus(15, "Error: Bad number of frames.");
                    return null;
                }
                if (nFrames < 1) {
                    Tissellator.ShowStatus(15, "Error: Number of frames must be positive.");
                    return null;
                }

                // In the Common.ANI_DROSTE mode no direction buttons exist, so the pending pair
                // still equals the stored values and mHorizontal stays as it was.
                mHorizontal = anPending[0];
                mVertical = anPending[1];

                // The two radio buttons share a toggle group, so the selected one overrides
                // mVertical with 0 for inwards or 1 for outwards.
                if (ani == Common.ANI_DROSTE) {
                    // Direction variables.
                    if(h_radioButton1.isSelected()) {
                        mVertical = 0;
                    }
                    if(h_radioButton2.isSelected()) {
                        mVertical = 1;
                    }
                }

                mDuration = nDuration;
                mCycles   = nCycles;
                mFrames   = nFrames;

                // The order is duration, cycles, frames, horizontal, vertical. With the initial
                // defaults and no edits this gives "1000 1 25 1 0".
                return String.format("%d %d %d %d %d",
                    mDuration, mCycles, mFrames, mHorizontal, mVertical);
            }

            return null;
        });
    }

    /**
     * Searches the direction tables for the pair (h,v) and returns its index. A pair not found in
     * the tables falls back to 0, the no-shift entry.
     */
    private int GetAniIndex(int h, int v) {
        for (int ori = 0; ori < 9; ++ori) {
            // Horizontal and vertical orientation.
            int nHorizontal = anHorizontals[ori];
            int nVertical = anVerticals[ori];

            if (h == nHorizontal &&
                    v == nVertical) {
                return ori;
            }
        }
        return 0;
    }

    /**
     * Loads the named image from this class's resource path, scales it to sz pixels high with the
     * aspect ratio kept, and sets it on a new button of preferred size sz by sz. If loading fails,
     * it prints the stack trace and returns null.
     */
    private Button CreateImageButton(String filename, double sz) {
        filename = "" + filename;

        Button button = null;

        // Create image
        Image img = null;
        try {
            img = new Image(getClass().getResource(filename).toString());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        //
        ImageView view = new ImageView(img);
        view.setFitHeight(sz);
        view.setPreserveRatio(true);
        //
        button = new Button();
        button.setPrefSize(sz, sz);
        button.setGraphic(view);

        return button;
    }

    /**
     * Loads the image the same way as CreateImageButton but only replaces the graphic of an
     * existing button, so its handler and size are kept. If loading fails, the old graphic stays.
     */
    private void ChangeImageButton(Button button, String filename, double sz) {
        filename = "" + filename;

        // Create image
        Image img = null;
        try {
            img = new Image(getClass().getResource(filename).toString());
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        //
        ImageView view = new ImageView(img);
        view.setFitHeight(sz);
        view.setPreserveRatio(true);
        //
        button.setGraphic(view);
    }

}
