package nl.velrero.tesselmaven;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javafx.application.Application;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import nl.velrero.subst.Subst;

public class Tissellator extends Application {
	public static boolean print_points = false; 

	private String mInputFirstName = "pots.jpg";
	private String mInputName = null; 
	
	private boolean mbReturn=false;
	private Image mInputImage = null;
	private int mImageWidth  = 960;
	private int mImageHeight = 640;
	private int fitWidth  = 960;
	private int fitHeight = 640;
	private int mSettingsLogging=0;
	
	private Point2D mCurOffset = new Point2D(0,0);
	private double mCurZoom = 1.0;
	private ColorScheme mColorScheme = new ColorScheme(0, 1, 1, 0, 2, 2);
	
	private int mPanState = 0; // 0:idle 1:pansFirst
	private long mPanTime = 0; // time of last draw
	private int  mFrameState = 0;  // 0: editing points, otherwise editing corners
	private int  mPointsState = 0;  // 1:active 3:point selected 4:corner selected
	private Point2D mPointSelected = null; // selected point
	private MyIntPair   mIpPointP1 ;
	private Point2D   mPointP1 ;
	private Point2D   mPointP2 ;

	
	private StackPane mStackPane;
	private Canvas mCanvasPt ;
	private GraphicsContext mGcPt;
	
	Button mBtSubst;
	
	private boolean mbPan = false;	
	private int mPointType = 3;
	private int mSubstNofIterations = 3;

	ImageView    ivBase;
	
	private boolean mKeyControlDown = false;
	private boolean mKeyShiftDown = false;
	
	private TsConfig mTsConfig;
	private TsConfigBup mTsConfigBup;
	private List<String> mMultiBkgr = null;
	private int mMultiCycle = 0;

	private RecentFiles mRecentFiles = null;

	private void AddCanvasPoints() {
	
		{	// remove previous
			// The old canvas and its handlers are discarded; the new one is sized to the fit area
			// and gets fresh handlers.
			mStackPane.getChildren().remove(mCanvasPt);

			// create canvas
			mCanvasPt = new Canvas(fitWidth,fitHeight);
			mGcPt = mCanvasPt.getGraphicsContext2D();
			mStackPane.getChildren().add(mCanvasPt);

			mGcPt.setLineWidth(3);
		}
		

		mCanvasPt.addEventHandler(MouseEvent.MOUSE_PRESSED, 
				new EventHandler<MouseEvent>() {
					@Override
					public void handle(MouseEvent me) {
						double x = me.getX(); double y = me.getY();
						Common.println(String.format("MOUSE_CLICKED"));
						Common.println(String.format("x: %8.1f  y: %8.1f", x,y));
						Point2D rc = screen2real(new Point2D(x,y));
						Common.println(String.format("xt: %8.1f  yt: %8.1f", rc.getX(),rc.getY()));
						if (mbPan) {
							switch (mPanState) {
							case 0:
								mPointP1 = rc;
								mPanState = 1;
								mPanTime = Gen.GetMilliSecs();
								ShowStatus(20,
										String.format("Pan: (%s)", GetPointString(mPointP1)));
								break;
							}
						} else {
							// State 1 picks a point or corner; states 3 and 4 mean one is
							// selected, and the next click moves it there.
							switch (mPointsState) {
							case 1:
								mPointP1 = rc;
								if (mFrameState==0) {
									// A click near an existing point selects it; only a click away
									// from all points tries to insert one.
									mIpPointP1 = CheckNearPoint(mPointP1);
									if (mIpPointP1==null) {
										MyIntPair cmip = mTsConfig.CheckInsertPoint(mPointP1);
										if (cmip==null) {
											ShowStatus(5,
													String.format("Error: Can not add point on this edge.")); 
										} else {
											ShowStatus(20,
													String.format("Add point [%d,%d]: (%s)",cmip.i,cmip.j, GetPointString(mPointP1))); 
											DrawPoint(mPointP1,Color.BLACK);
											Point2D pps = mPointP1;
											mTsConfig.ExecInsertPoint(cmip, pps, mPointType);
											ConfigBupAdd();
											RedrawPoints();
										}
									} else {
										MyPointX spt = GetTsPoint(mIpPointP1.i,mIpPointP1.j);
										switch (spt.t) {
										case 1: ShowStatus("Warning: Switch to mode for editing corners.");		break;
										case 4: ShowStatus("Warning: Mid-point can not be edited.");		break;
										case 2:
										case 3: {
											// Control deletes, Shift toggles the point type, a
											// plain click selects.
											if (mKeyControlDown) {
												DeletePoint(mIpPointP1);
												RedrawPoints();
											} else if (mKeyShiftDown) {
												ToggleTypeOfPoint(mIpPointP1);
												RedrawPoints();
											} else {
												mPointsState=3;	
												mPointSelected = spt.p;
												DrawSelectedPoint(mPointSelected);
												ShowStatus(20,
														String.format("Selected point [%d,%d] : (%s)",
																mIpPointP1.i,mIpPointP1.j,GetPointString(spt.p)));
											}
										} break;
										case 5: {
											mPointsState=3;	
											mPointSelected = spt.p;
											DrawSelectedPoint(mPointSelected);
											ShowStatus(20,
													String.format("Selected point [%d,%d] : (%s)",
															mIpPointP1.i,mIpPointP1.j,GetPointString(spt.p)));
										} break;
										}
									}
								} 
								else
								{ // selecting corner
									mIpPointP1 = CheckNearCorner(mPointP1);
									if (mIpPointP1==null) {
										// not close to a corner.
									} else {
										mPointsState=4;	
										mPointSelected = mTsConfig.GetCornerSelected(mIpPointP1);
										DrawSelectedPoint(mPointSelected);
										ShowStatus(20,
												String.format("Selected corner [%d] : (%s)",
														mIpPointP1.i,GetPointString(mTsConfig.maCorners[mIpPointP1.i])));
									}
								}
								break;
							case 3:
							case 4: {
								Point2D pps = rc;
								if (mFrameState==0) {
									ShowStatus(20,
											String.format("Moved point to: (%s)", GetPointString(rc)));
									mTsConfig.UpdatePoint(mIpPointP1,pps);
								} else {
									ShowStatus(20,
											String.format("Moved corner to: (%s)", GetPointString(rc)));
									mTsConfig.UpdateCorner(mIpPointP1,pps);									
								}
								// The backup is taken after the update so it holds the moved
								// position.
								ConfigBupAdd();
								mPointsState=1;
								mPointSelected=null;
								RedrawPoints(); 
							} break;
							}
						}
					}
				});
		mCanvasPt.addEventHandler(MouseEvent.MOUSE_DRAGGED, 
				new EventHandler<MouseEvent>() {
					@Override
					public void handle(MouseEvent me) {
						double x = me.getX(); double y = me.getY();
						Common.println(String.format("MOUSE_DRAGGED"));
						Common.println(String.format("x: %8.1f  y: %8.1f PANSTATE %d", x,y, mPanState));
						Point2D rc = screen2real(new Point2D(x,y));
						Common.println(String.format("xt: %8.1f  yt: %8.1f", rc.getX(),rc.getY()));
						if (mbPan) {
							switch (mPanState) {
							case 1:
								long tNow = Gen.GetMilliSecs();
								// Apply a pan step at most once every 40 ms; drag events in
								// between are dropped and their motion is picked up by the next
								// accepted step.
								if ((tNow-mPanTime)>40) {
									mPointP2 = rc;
									ShowStatus(20,
											String.format("Pan: -> (%s)", GetPointString(mPointP2)));
									Point2D d1 = mPointP2.subtract(mPointP1);
									// The real-space delta is scaled by the zoom before it is
									// added to the offset, e.g. a 10-unit move at zoom 2.0 shifts
									// the offset by 20.
									d1 = d1.multiply(mCurZoom);
									Common.println(String.format("dx: %8.1f  dy: %8.1f", d1.getX(),d1.getY()));
									mCurOffset = mCurOffset.add(d1);
									Common.println(String.format("PANS_DRAG: %8.1f  y: %8.1f" , mCurOffset.getX() , mCurOffset.getY() ));

									// Re-map the cursor under the offset just changed, rather than
									// reusing rc, so the next drag step measures its delta from
									// where the cursor now lands.
									mPointP1 = screen2real(new Point2D(x,y));
									ExecZoom();
									mPanTime = Gen.GetMilliSecs();
								}
								break;
							}
						}
					}
				});
		mCanvasPt.addEventHandler(MouseEvent.MOUSE_RELEASED, 
				new EventHandler<MouseEvent>() {
					@Override
					public void handle(MouseEvent me) {
						double x = me.getX(); double y = me.getY();
						Common.println(String.format("MOUSE_RELEASED"));
						Common.println(String.format("x: %8.1f  y: %8.1f", x,y));
						Point2D rc = screen2real(new Point2D(x,y));
						Common.println(String.format("xt: %8.1f  yt: %8.1f", rc.getX(),rc.getY()));
						if (mbPan) {
							switch (mPanState) {
							case 1:
								// One backup per pan gesture, taken on release, not one per drag
								// step.
								ConfigBupAdd();
								mPanState=0;
								break;
							}
						}
					}
				});
	}

	private static double POINT_HALF = 3;
	private static final double POINT_RECT = 7;

	private boolean LoadFirstImage() {
		try {
			String filename = ""+mInputFirstName;
			// Loaded from the classpath; a missing resource makes getResource return null, which
			// the catch turns into false.
			mInputImage = new Image(getClass().getResource(filename).toString());

			mImageWidth  = (int)mInputImage.getWidth();
			mImageHeight = (int)mInputImage.getHeight();

			ivBase.setImage(mInputImage);

			ivBase.setPreserveRatio(true);
			ivBase.setFitWidth(fitWidth);
			ivBase.setFitHeight(fitHeight);
			ivBase.setViewport(new Rectangle2D(0,0, fitWidth, fitHeight));

			Common.println(String.format("Image w: %d  h: %d", mImageWidth,mImageHeight));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	private boolean LoadImage() {
		Image newImage = null;
		int newWidth = 0;
		int newHeight = 0;
		try {
			newImage = new Image(new FileInputStream(mInputName));
			// A null pixel reader means the image could not be decoded; for a GIF this is reported
			// as a likely animation.
			if (newImage.getPixelReader()==null ) {
				if (mInputName.endsWith("gif")) {
					MyUtil.ShowAlert("Load Image", "Image may not be GIF animation!");
					return false;
				} else {
					MyUtil.ShowAlert("Load Image", "Image not loaded successfully!");
					return false;					
				}
			}

			newWidth  = (int)newImage.getWidth();
			newHeight = (int)newImage.getHeight();
			if(newWidth==0 || newHeight==0 ) {
        		MyUtil.ShowAlert("Load Image", "Image not loaded successfully.");
        		return false;	
        	}

			ivBase.setImage(newImage);

			ivBase.setPreserveRatio(true);
			ivBase.setFitWidth(fitWidth);
			ivBase.setFitHeight(fitHeight);
			ivBase.setViewport(new Rectangle2D(0,0, fitWidth, fitHeight));

			Common.println(String.format("Image w: %d  h: %d", newWidth,newHeight));

	        ShowStatus("Info: Loaded image: "+mInputName);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			ShowStatus("Error: Can not load image: "+mInputName);
			return false;
		}
		// Fields are assigned only after every check passes, so a failed load keeps the previous
		// image and size.
		mInputImage  = newImage;
		mImageWidth  = newWidth;
		mImageHeight = newHeight;
		return true;
	}

	private void UpdateRecentFiles(String sFilename) {
		mRecentFiles.AddFile(sFilename);
		UpdateRecentFileItems();		
	}

	public void UpdateRecentFileItems() {

		mRecentFiles.mObMenu.getItems().clear();
		int n = mRecentFiles.size(); 
		// At most 20 recent files are listed.
		n = Math.min(n,20);
		for (int i=0; i<n; i++) {
			String s = mRecentFiles.Give(i);
			MenuItem mi = new MenuItem(s);
			mi.setOnAction(
					new EventHandler<ActionEvent>() {
						@Override
						public void handle(ActionEvent t) {
							// mbReturn is a field because the dialog lambda cannot assign a local.
							// "-1" cancels, "1" saves first and cancels if that fails, "0" opens
							// without saving.
							if (mTsConfigBup!=null) {
								mbReturn=false;
								int sv = mTsConfigBup.IsSaved();
								if (sv!=0) {
									DialogAskSave das = new DialogAskSave();
									das.Exec();		
									das.showAndWait().ifPresent(response -> {
										String pss = response;
										switch (pss) {
										case "-1": mbReturn=true; break;
										case "1": {
											if (!ExecSaveAuto()) mbReturn=true;
										} break;
										case "0": break;
										}
									});
								}
								if (mbReturn) return;
							}
							
							File file = new File(s);
							OpenFile(file);
						}
					}
					);
			mRecentFiles.mObMenu.getItems().add(mi);
		}
	}

	private void SaveConfig(File file) {
		SaveConfig(file, true);
	}
	private void SaveConfig(File file, boolean bShow) {
		try {
			FileOutputStream fos = new FileOutputStream(file);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			PrintStream dos = new PrintStream(bos);
			String sp;
			int version = 1;
			sp = String.format("version %d # TISSELLATOR\n",version);	
			dos.print(sp);
			mTsConfig.SaveData(dos);
			// A multi-background list is written instead of the single background, never both.
			if (mMultiBkgr!=null) {
				int mof = mMultiBkgr.size();
				sp = String.format("multibackground %d\n",mof);	
				dos.print(sp);
				for (int m=0; m<mof; m++) {
					sp = String.format("%s\n",mMultiBkgr.get(m));	
					dos.print(sp);
				}
			} else {
				if (mInputName!=null) {
					sp = String.format("background %s\n",mInputName);	
					dos.print(sp);
				}
			}	
			if (mColorScheme!=null) {
				sp = String.format("colorscheme %s\n",
						mColorScheme.ToString());	
				dos.print(sp);
			}
			// Only majors 13 and 14 carry a color cycle scheme.
			switch (mTsConfig.mMajor) {
			case 13:
			case 14: sp = String.format("colorcyclescheme %s\n",
					mTsConfig.mTessellation.mColorCycleScheme.ToString());	
			dos.print(sp);
			default: break;
			}
			sp = String.format("zoom %s %s %s\n",
					MyUtil.Double2String(mCurZoom), MyUtil.Double2String(mCurOffset.getX()), MyUtil.Double2String(mCurOffset.getY()));
			dos.print(sp);
			// Settings are appended only when logging is enabled.
			if (mSettingsLogging>0) {
				Settings.Save2Tis(dos);
			}
			dos.flush();
			dos.close();
			if (bShow) ShowTitle(file.getName());
		} catch (FileNotFoundException e1) {
			String fn = file.getAbsolutePath();
			String sh = "Saving project";
			String sm = "Can't save project to:"+fn;
			MyUtil.ShowAlert(sm, sh);
			Common.println(String.format("ERROR: %s",sm));
			e1.printStackTrace();
		}		
	}
	
	private int ReadConfig(File file) {
		Subst.Reset();
		int rv=0;			
		String fn = file.getAbsolutePath();
		try {
			FileInputStream fis = new FileInputStream(file);
			BufferedInputStream bis = new BufferedInputStream(fis);
			BufferedReader r = new BufferedReader(new InputStreamReader(bis, StandardCharsets.UTF_8));
			String line;
			// An empty file leaves rv at 0, so the header check is skipped and LoadData decides.
			if ((line = r.readLine()) != null) {
				if (print_points) Common.println(line);

				String sp = "version ";
				if (line.length()<sp.length()) {
					rv=-100;
				} else {
					String sv = line.substring(0,sp.length()); 
					if (!sv.equals(sp)) {
						rv=-110;
					} else {
						// The header must be exactly four space-separated tokens: "version", an
						// integer, "#", "TISSELLATOR". A non-numeric version throws and ends up as
						// -3.
						String[] as = line.split(" ");
						if (as.length!=4) {
							rv=-120;
						} else {
							Integer.parseInt(as[1]);
							if (!as[2].equals("#")) {
								rv=-130;
							}
							if (!as[3].equals("TISSELLATOR")) {
								rv=-140;
							}
						}
					}
				}
			}
			// Parse into a local config and adopt it only after every check passes, so a failed
			// read leaves the current tessellation untouched.
			TsConfig lTsConfig = new TsConfig();
			if (rv==0) {
				if (lTsConfig.LoadData(r)!=0) {
					rv=-3;
				}
			}

			if (rv== 0) {
				boolean ok = true;
				if (!Common.mRegistration.mRegistered) {    				
					ok = NewMinorDialog.CheckConfiguration(lTsConfig.mMajor, lTsConfig.mMinor);  			
					if (!ok) {
						ShowStatusInfo("Sorry", 					
								"This tessellation opens only after being registered.");
						rv=-1;
					}
				}
				if (ok) {
					if (!lTsConfig.IsValid()) {
						ShowStatusError("Invalid spiral",
								lTsConfig.GetValidText());
						ok=false;
						rv = -2;
					}
				}
				if (ok) {    				
					mTsConfig = lTsConfig;
					mCurZoom   = mTsConfig.mCurZoom;
					mCurOffset = mTsConfig.mCurOffset;
					mMultiBkgr = null;
					if (mTsConfig.mBackground!=null) {
						mInputName   = mTsConfig.mBackground;
						LoadImage();
					}
					// A multi-background list overrides a single background; its first entry is
					// shown and the cycle restarts at 0.
					if (mTsConfig.mMultiBkgr!=null) {
						mMultiBkgr =  mTsConfig.mMultiBkgr;
						mInputName   = mMultiBkgr.get(0);
						mMultiCycle = 0;
						LoadImage();
					}
					{
						// A file without a color scheme clears the current one rather than keeping
						// it.
						mColorScheme = null;
						if (mTsConfig.mColorScheme!=null) 
							mColorScheme = mTsConfig.mColorScheme;
					}

					switch (mTsConfig.mRepeat) {
					case 'P': {
						mSubstNofIterations = mTsConfig.mSubst.mNofIterations;
						UpdateSubstButton();
					} break;
					default: break;

					}
				}			
			}
			// Reached only on success; an exception skips the close.
			fis.close();

		} catch (Exception ex) {
			ex.printStackTrace();
			rv = -3;
		}

		// Header errors (-100 to -140) and load failures (-3) get this generic message; -1 and -2
		// have already shown their own.
		if (rv<=-3) {
			String sh = "Reading project";
			String sm = "Can't read project from: "+fn;
			ShowStatusError(sh, sm);
			Common.println(String.format("ERROR: %s",sm));					
		}
		return rv;
	}

	private void UpdateSubstButton() {
		ChangeTextImageButton(mBtSubst,
				"subst_move.png",
				""+mSubstNofIterations,300,32);
		
	}

	/**
	 * Snapshot the current state after each edit; bShow is false so the window title keeps the
	 * project name.
	 */
	private void ConfigBupAdd() {
		File f = mTsConfigBup.AddFile();
		SaveConfig(f, false);
	}

	/**
	 * Returns -1 when there is nothing to restore, otherwise the ReadConfig result.
	 */
	private int ConfigBupRestore() {
		int rv = -1;
		File f = mTsConfigBup.RestoreFile();
		if (f != null) {
			rv = ReadConfig(f);
		}
		return rv;
	}

	/**
	 * Returns -1 when there is nothing to redo, otherwise the ReadConfig result.
	 */
	private int ConfigBupRedo() {
		int rv = -1;
		File f = mTsConfigBup.RedoFile();
		if (f != null) {
			rv = ReadConfig(f);
		}
		return rv;
	}

}
