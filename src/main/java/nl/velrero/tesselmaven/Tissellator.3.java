package nl.velrero.tesselmaven;

import javafx.application.Application;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.Point2D;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.util.Pair;

/**
 * JavaFX application that holds the editor state for selecting, moving and toggling points and
 * corners, the zoom, and the status line.
 */
public class Tissellator extends Application {
    
    private int fitWidth = 960;
    private int fitHeight = 640;
    
    private Point2D mCurOffset = new Point2D(0,0);
    private double mCurZoom = 1.0;

    
    private int mFrameState = 0; // 0 = points, otherwise corners
    // 3 = a point is selected, 4 = a corner is selected
    private int mPointsState = 0;
    
    
    private Point2D mPointSelected = null;

    private MyIntPair mIpPointP1;

    private Point2D mPointPnew = null;

    
    private boolean mBok = false;

    private void ExecJoinPoint()
    {
        switch (mPointsState) {
        case 3:
        {
            JoinPoint(mIpPointP1);
            // The state drops back to 1 and the selection is cleared, so the next action needs a
            // new selection.
            mPointsState = 1;
            mPointSelected = null;
            RedrawPoints();
        } break;
        case 4:
        {
            ShowStatus("Error: Corner can not be joined.");            
        } break;
        default:
        {
            ShowStatus("Warning: Select a point first.");          
        }          
        }            

    }
    
    private void ExecToggleModePoint()
    {
        switch (mPointsState) {
        case 3:
        case 4:
        {
            MyPointX spt = GetTsPoint(mIpPointP1.i, mIpPointP1.j);
            // type 5 marks a mirror point
            if (spt.t == 5){
                ShowStatus("Error: Mirror-point can not be toggled.");                    
                return;
            }

            if (mIpPointP1 != null) {
                switch (mPointsState) {
                case 3:
                    ShowStatus(20, String.format("Toggled mode point: [%d,%d]",
                            mIpPointP1.i, mIpPointP1.j));                    
                    break;
                case 4:
                    ShowStatus("Error: Mode of corner can not be changed.");                      
                    break;
                default:
                    break;
                }
            }

            ToggleTypeOfPoint(mIpPointP1);
            mPointsState = 1;
            mPointSelected = null;
            RedrawPoints();
        } break;
        default:
        {
            ShowStatus("Warning: Select a point first.");          
        }          
        }            
    }
    
    
    private void ExecMovePoint(Point2D OldPoint)
    {
        // Only state 3 is labelled as a point; every other state is labelled as a corner.
        String sh = mPointsState == 3 ? "Move Point To.." : "Move Corner To..";
        MovePointDialog cd = new MovePointDialog(sh);
        cd.Exec(OldPoint);
        
        // mBok is cleared before the dialog and set only inside the callback, after both fields
        // parse as doubles. If the dialog is cancelled or the input is bad, it stays false and
        // nothing is updated.
        mBok = false;        
        cd.showAndWait().ifPresent(response -> {
            Pair<String, String> pss = response;
            Common.println("pss: " + pss.toString());
            
            try
            {
                double px = Double.parseDouble(pss.getKey());
                double py = Double.parseDouble(pss.getValue());
                    
                mPointPnew = new Point2D(px,py);
                mBok = true;
            }
            catch(Exception e)
            {
                ShowStatus("Error: Invalid coordinates entered");
            }
        });        
        
        if (mBok)
        {
            String sr = mPointsState == 3 ? "Point" : "Corner";
            ShowStatus(20, String.format("%s moved to: (%s)", sr, GetPointString(mPointPnew)));
            
            // mFrameState 0 means the points frame, so the point is updated; any other value
            // updates a corner.
            if (mFrameState == 0){
                mTsConfig.UpdatePoint(mIpPointP1, mPointPnew);
            }
            else {
                mTsConfig.UpdateCorner(mIpPointP1, mPointPnew);                
            }
            ConfigBupAdd();
            
            mPointsState = 1;
            mPointSelected = null;
            RedrawPoints();
        }
    }
    
    private static int mShowLevel = 20;
    
    private void ShowStatus(String s)
    {
        mStatus.setText(s);
    }
    
    public static void ShowStatus(int level, String s)
    {
        // Messages above mShowLevel are dropped; level 20 is shown with the default of 20.
        if (level <= mShowLevel){
            mStatus.setText(s);            
        }
    }

    public static void ShowStatusRegister()
    {
        ShowStatusInfo("Sorry", "For full functionality, register at https://www.tiles.example");        
    }
    
    public static void ShowStatusInfo(String header, String txt)
    {
        mStatus.setText(String.format("%s: %s", header, txt));        
        MyUtil.ShowAlertInfo(header, txt);
    }
    
    public static void ShowStatusError(String header, String txt)
    {
        mStatus.setText(String.format("%s: %s", header, txt));        
        MyUtil.ShowAlert(header, txt);
    }
       
    private String GetPointString(Point2D p)
    {
        // Coordinates are rounded to whole numbers for display, e.g. (12.6, 3.4) gives "13,3".
        int px = (int)Math.round(p.getX());
        int py = (int)Math.round(p.getY());
        return String.format("%d,%d", px, py);
    }
    
    private void ResetState()
    {
        mPointsState = 1;
        mPointSelected = null;
    }

    private void ResetZoom()
    {
        // Integer division puts the offset at the centre of the fit area, (480, 320) for 960x640.
        ResetZoom(1.0, new Point2D(fitWidth/2, fitHeight/2));
    }
    
    private void ResetZoom(double zoom, Point2D offset)
    {
        mCurZoom = zoom;
        mCurOffset = offset;
    }
        
    Label mZoomValue;
    Slider mZoomLevel;

    private boolean mbZoomBup = true;
    
    private void ChangeZoom()
    {                    
        mbZoomBup = false;
        ChangeZoomExec();
    }
    
    private void ChangeZoomExec()
    {
        Common.println(String.format("zc %6.3f", mCurZoom));
        // The slider works on a log10 scale of the zoom: 1.0 maps to 0, 10 to 1 and 0.1 to -1.
        mZoomLevel.setValue(Math.log10(mCurZoom));
    }
   
    private void ExecZoom()
    {
        // Truncates the zoom to two decimals for the label, e.g. 1.4567 becomes 145 / 100.0 =
        // 1.45.
        double newValue = (int)(mCurZoom * 100) / 100.0;
        mZoomValue.setText(newValue+"");    

        if (mTsConfig != null){
            RedrawPoints();            
        }
    }
    
    static Label mStatus;

        
    private BooleanProperty widgetShowing;
    public final BooleanProperty widgetShowingProperty() {
        // The property is created on first access with a default of true.
        if (widgetShowing == null) {
            widgetShowing = new SimpleBooleanProperty(this, "widgetShowing", true);
        }
        return widgetShowing;
   }
    public final boolean isWidgetShowing() {
        return widgetShowing.get();
    }
    public final void setWidgetShowing(boolean value) {
        widgetShowingProperty().set(value);
    }
    
    private TsConfig mTsConfig;
}
