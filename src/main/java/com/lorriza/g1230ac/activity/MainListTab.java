/*
 * Hosts a tabbed screen for one student and institute: a personal list, two bulletin lists
 * (division-only and to-all), and a Q&A tab that is added only when Customization bit 1 is clear.
 * The options menu offers logout, bulk download of the student's files into the device gallery,
 * and optional institute info. An attendance button queries today's check-in and check-out records
 * and can open a photo dialog for them. Network work runs on plain worker threads, and results
 * reach the UI through runOnUiThread or mMainHandler. mSnsProgress is shared between those threads
 * as the single busy indicator.
 */
package com.lorriza.g1230ac.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.lorriza.g1230ac.AndromedaApplication;
import com.lorriza.g1230ac.DBHandler;
import com.lorriza.g1230ac.Helper;
import com.lorriza.g1230ac.R;
import com.google.android.gcm.GCMRegistrar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Tab indices are fixed by the order of addTab calls in onCreate: 0 personal list, 1 division
 * bulletin, 2 to-all bulletin, 3 Q&A; onNewIntent and onTabChanged rely on that order.
 */
public class MainListTab extends TabActivity implements TabHost.OnTabChangeListener {
	TabHost	mTab;
	/**
	 * Assigned on the UI thread inside showPhoto; the close button's listener reads this field,
	 * which works because the listener can only fire after the dialog has been created and shown.
	 */
	Dialog photoDialog = null;

	/**
	 * The -1 and empty defaults are replaced in onCreate from the launching intent or the saved
	 * state; every server query and image path below is built from these values.
	 */
	public int myInstituteID = -1;
	public String studentName = "";
	public int studentID = -1;
	public int divisionID = -1;
	public String  divisionName = "";
	public String studentKey = "";
	/**
	 * Created in onCreate on the main thread, so its messages are handled there: what 0 ends a
	 * progress display, what 1 updates the percent text, and what 2 shows a toast from the "data"
	 * string extra.
	 */
	private Handler mMainHandler = null;
    /**
     * Replaced by a fresh instance each time a long operation starts; the handler and the
     * runOnUiThread blocks stop whichever instance was started last.
     */
    SnsProgress mSnsProgress = null;
	
	/**
	 * Returns true without adding items, so that a menu is allowed; the items themselves are built
	 * in onPrepareOptionsMenu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	/**
	 * Item ids passed to menu.add and matched in onOptionsItemSelected.
	 */
	final int LOGOUT=0;
	final int SAVE_ALL=1;
	final int INSTITUTE_INFO=2;
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt every time it is shown; clearing first keeps the items from being
		// added again on each open.
		menu.clear();
		menu.add(0, LOGOUT, 0, getResources().getString(R.string.logout));
		menu.add(0, SAVE_ALL, 0, getResources().getString(R.string.saveall));
		// The institute-info entry appears only when bit 8 of Customization is set, for example
		// when Customization is 10 but not when it is 2.
		if((((AndromedaApplication)getApplication()).Customization & 8) > 0)
			menu.add(0, INSTITUTE_INFO, 0, getResources().getString(R.string.instinfo));
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each case does its network work on a new thread and always falls through to the
		// superclass call.
		switch (item.getItemId()) {
		case LOGOUT:
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(MainListTab.this);
			builder.setTitle("Warning").setMessage(getResources().getString(R.string.reallydelete))
			.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					mSnsProgress = new SnsProgress(MainListTab.this);
					mSnsProgress.start();
					
					// Wipes every stored value in the "G1230AC560" preferences file before the
					// background cleanup starts.
					SharedPreferences pref = getSharedPreferences("G1230AC560", MODE_PRIVATE);
					SharedPreferences.Editor edit = pref.edit();
					//Edit 삭제
					edit.clear();
					edit.commit();
					
					//Cache 삭제
					new Thread(new Runnable() {
						// Deletes the local pref.sto file, asks the server to drop this device's
						// push registration, unregisters from GCM, and only then closes the screen
						// on the UI thread. A failed file delete is ignored.
						public void run() {
							try {
								File file = new File(getFilesDir().getAbsolutePath(), "pref.sto");
								file.delete();
							}
							catch(Exception e) {}
						
							//Push 삭제
							String regId = GCMRegistrar.getRegistrationId(getApplicationContext());
							// The registration id is read before unregister is called so that the
							// server can still be told which device entry to remove.
							DBHandler.DeletePushItem("http://photos.example", regId);
							if (GCMRegistrar.isRegistered(getApplicationContext())) {
								GCMRegistrar.unregister(getApplicationContext());
							}
							// Stopping the progress indicator and calling finish must happen on
							// the UI thread, so they are posted back from the worker.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mSnsProgress.stop();
								    finish();
								}
							});
						}
					}).start();
					
					dialog.dismiss();
				}
			}).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			}).show();
		}
		break;
		case SAVE_ALL:
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(MainListTab.this);
			builder.setTitle("Warning").setMessage(getResources().getString(R.string.asksaveall))
			.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					mSnsProgress = new SnsProgress(MainListTab.this);
					mSnsProgress.start();
					// Makes the percent label visible; handler message 1 fills it in and message 0
					// hides it again.
					mSnsProgress.tv.setVisibility(View.VISIBLE);
						
					new Thread(new Runnable() {
						public void run() {
							// The server returns file paths separated by "<br>"; each path is
							// appended to the base address to form the download URL.
							String dbData = DBHandler.ReadFileList("http://photos.example", myInstituteID, studentID);
							String[] splitData = dbData.split("<br>");
							
							// The loop stops one short of the array length. With 5 segments it
							// downloads 4, and after the second download the handler computes
							// 2*100/4 = 50%. If there is only one segment the loop is skipped,
							// which also keeps arg2 from ever being 0 in message 1.
							for(int i=0;i<splitData.length-1;i++) {
								Message msg = mMainHandler.obtainMessage();
								msg.arg1 = i+1;
								msg.arg2 = splitData.length-1;
								msg.what = 1;
								mMainHandler.sendMessage(msg);
								
								String imgurl = "http://photos.example/"+splitData[i];
								// The name comes from the current millisecond time. The 300 ms
								// pause at the end of each pass keeps consecutive names distinct.
								String filename = String.valueOf(System.currentTimeMillis()) + ".jpg";
								
							    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
							    String currentDate = sdf.format(new Date());
								// Files go into a folder under the public Pictures directory,
								// named after the app and today's yyyyMMdd date, so each day's
								// bulk download gets its own folder.
								String directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)+"/"+getResources().getString(R.string.app_name)+currentDate;
								File fp = new File(directory);
								if(!fp.isDirectory()) fp.mkdirs();
									
								Uri imageUri = Uri.fromFile(new File(directory, filename));
								String path = imageUri.getPath();
								File fileCacheItem = new File(path);
									
								FileOutputStream out = null;
								InputStream in = null;
								// Helper.imageCopy streams the download directly into the target
								// file. Both streams are closed on success.
								try
								{
									final URL url = new URL(imgurl);
									in = url.openStream();
									out = new FileOutputStream(fileCacheItem);
									Helper.imageCopy(in, out);
									out.flush();
									in.close();
									out.close();
								}
								catch (Exception exception)
								{
									// If the download fails, both streams are closed while
									// ignoring further IO errors, and the loop moves to the next
									// path without adding this file to the gallery.
									try
									{
										if (in != null)
										{
											in.close();
										}
									}
									catch (IOException ioe){}
									try
									{
										if (out != null)
										{
											out.close();
										}
									}
									catch (IOException ioe){}
									// failed download: skip registering this file
									continue;
								}
														
								// Adds the saved file to MediaStore and sends a media-scan
								// broadcast so that it appears in gallery apps.
								if (fileCacheItem != null) {
									ContentValues values = new ContentValues();
									values.put(MediaStore.Images.Media.DATA, fileCacheItem.getAbsolutePath());
									values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg"); // 여기선 이미지.
									values.put(MediaStore.Images.Media.TITLE, getResources().getString(R.string.app_name) );
									getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
									sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageUri));
								}
								
								// Throttles the loop to about three requests per second; an
								// interrupt only shortens the pause.
								try {Thread.sleep(300);} catch (InterruptedException e) {}
							}
							// Sent after the loop even when nothing was downloaded, so the percent
							// label is always hidden and the progress indicator stopped.
							mMainHandler.sendEmptyMessage(0);
						}
					}).start();
					
					dialog.dismiss();
				}
			}).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			}).show();
			
		}
		break;
		case INSTITUTE_INFO:
			// No progress indicator is shown here. The dialog opens with an empty message when the
			// query returns no nodes.
			new Thread(new Runnable() {
				public void run() {
					String dbData = DBHandler.SelectInstituteInfoOnlyByID("http://photos.example", myInstituteID, 5);
					NodeList instituteNodes = Helper.getXMLNodeList(dbData);
					String instinfomessage="";
					if (instituteNodes != null && instituteNodes.getLength() != 0) {
						Node nitem = instituteNodes.item(0);
						// The message is the third attribute, by position, of the first returned
						// node, so it depends on the attribute order in the server's XML.
						instinfomessage = nitem.getAttributes().item(2).getNodeValue();
					}
					final String f_message = instinfomessage;
					runOnUiThread(new Runnable() {
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(MainListTab.this);
							builder.setTitle(getResources().getString(R.string.instinfo)).setMessage(f_message)
							.setPositiveButton(getResources().getString(R.string.confirm), null).show();
						}
					});
				}
			}).start();
		break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The keys saved here are the same ones onCreate and onRestoreInstanceState read back, so the
	 * student and institute survive recreation of the activity.
	 */
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		savedInstanceState.putInt("InstituteID", myInstituteID);
		savedInstanceState.putString("StudentName", studentName);
		savedInstanceState.putInt("StudentID", studentID);
		savedInstanceState.putInt("DivisionID", divisionID);
		savedInstanceState.putString("DivisionName", divisionName);
		savedInstanceState.putString("StudentKey", studentKey);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		// Runs after onCreate has already read the same bundle; it sets the same values again,
		// with -1 as the fallback for missing ints.
		myInstituteID = savedInstanceState.getInt("InstituteID", -1);
		studentName = savedInstanceState.getString("StudentName");
		studentID = savedInstanceState.getInt("StudentID", -1);
		divisionID = savedInstanceState.getInt("DivisionID", -1);
		divisionName = savedInstanceState.getString("DivisionName");
		studentKey = savedInstanceState.getString("StudentKey");
	}
	
	/**
	 * Returns null on any IOException. It also returns null when BitmapFactory cannot decode the
	 * response. The connection is always disconnected in the finally block, and callers treat null
	 * as no picture.
	 */
	public static Bitmap getBitmapFromURL(String src) {
	    HttpURLConnection connection = null;
	    try {
	        URL url = new URL(src);
	        connection = (HttpURLConnection) url.openConnection();
	        connection.setDoInput(true);
	        connection.connect();
	        InputStream input = connection.getInputStream();
	        Bitmap myBitmap = BitmapFactory.decodeStream(input);
	        input.close();
	        return myBitmap;
	    } catch (IOException e) {
	        return null;
	    } finally {
	        if (connection != null) connection.disconnect();
	    }
	}
	/**
	 * Runs on a worker thread: fetches the day's pictures into views not yet shown, then shows
	 * them in a dialog on the main thread.
	 */
	public void showPhoto(int bPhoto) {
		// The view is inflated and filled off the UI thread; it is attached to a dialog only
		// inside the runOnUiThread block at the end.
		LayoutInflater inf = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
    	final View v = inf.inflate(R.layout.photodialog, null);
		ImageView att_view = (ImageView)v.findViewById(R.id.att_photo);	
		ImageView det_view = (ImageView)v.findViewById(R.id.det_photo);
		TextView att_text = (TextView)v.findViewById(R.id.att_photo_txt);	
		TextView det_text = (TextView)v.findViewById(R.id.det_photo_txt);
		
		// Both image views start with the loading drawable. Views whose download fails are hidden
		// with GONE rather than left on that drawable.
		Drawable drawable = getResources().getDrawable(R.drawable.loading_pic);
		att_view.setImageDrawable(drawable);
		drawable = getResources().getDrawable(R.drawable.loading_pic);
		det_view.setImageDrawable(drawable);
		
		Calendar calendar = Calendar.getInstance();	
		// Builds a six-digit yymmdd stamp: year modulo 100, then month (Calendar months start at
		// 0, so +1) and day, each padded to two digits, so month 3 becomes "03".
		String szDate = "" + (calendar.get (Calendar.YEAR)%100);
		if(calendar.get (Calendar.MONTH)+1 < 10)
			szDate += "0" + (calendar.get (Calendar.MONTH)+1);
		else 
			szDate += "" + (calendar.get (Calendar.MONTH)+1);
		if(calendar.get (Calendar.DAY_OF_MONTH)<10)
			szDate += "0" + (calendar.get (Calendar.DAY_OF_MONTH));
		else 
			szDate += "" + (calendar.get (Calendar.DAY_OF_MONTH));
		
		// bPhoto selects which pictures to fetch: 1 only the "in" picture, 2 only the "out"
		// picture, 3 both. The attendance handler computes it as the check-in flag plus twice the
		// check-out flag, so 1 + 2*1 = 3.
		if(bPhoto==1) {
			String imgurl = "http://photos.example/images/"+myInstituteID+"/"+studentID+"/"+studentID+"in"+szDate+".jpg";
			Bitmap bImage = getBitmapFromURL(imgurl);
			if(bImage!=null) {
				att_view.setImageBitmap(bImage);
				att_view.setVisibility(View.VISIBLE);
				att_text.setVisibility(View.VISIBLE);
			}
			else {
				att_view.setVisibility(View.GONE);
				att_text.setVisibility(View.GONE);
			}
			det_view.setVisibility(View.GONE);
			det_text.setVisibility(View.GONE);
		}
		else if(bPhoto==2) {
			String imgurl = "http://photos.example/images/"+myInstituteID+"/"+studentID+"/"+studentID+"out"+szDate+".jpg";
			Bitmap bImage = getBitmapFromURL(imgurl);
			if(bImage!=null) {
				det_view.setImageBitmap(bImage);
				det_view.setVisibility(View.VISIBLE);
				det_text.setVisibility(View.VISIBLE);
			}
			else {
				det_view.setVisibility(View.GONE);
				det_text.setVisibility(View.GONE);
			}
			att_view.setVisibility(View.GONE);
			att_text.setVisibility(View.GONE);
		}
		else if (bPhoto==3) {
			// For a stamp s the two names are studentID+"in"+s+".jpg" and
			// studentID+"out"+s+".jpg", stored under the institute and student folders. Each is
			// fetched and shown or hidden on its own.
			String imgurl1 = "http://photos.example/images/"+myInstituteID+"/"+studentID+"/"+studentID+"in"+szDate+".jpg";
			String imgurl2 = "http://photos.example/images/"+myInstituteID+"/"+studentID+"/"+studentID+"out"+szDate+".jpg";
			
			Bitmap bImage = getBitmapFromURL(imgurl1);
			if(bImage!=null) {
				att_view.setImageBitmap(bImage);
				att_view.setVisibility(View.VISIBLE);
				att_text.setVisibility(View.VISIBLE);
			}
			else {
				att_view.setVisibility(View.GONE);
				att_text.setVisibility(View.GONE);
			}
			bImage = getBitmapFromURL(imgurl2);
			if(bImage!=null) {				
				det_view.setImageBitmap(bImage);
				det_view.setVisibility(View.VISIBLE);
				det_text.setVisibility(View.VISIBLE);
			}
			else {
				det_view.setVisibility(View.GONE);
				det_text.setVisibility(View.GONE);
			}
		}
		
		// The view parameter here shadows the outer view; dismissal goes through the photoDialog
		// field.
		Button btnClose = (Button)v.findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				photoDialog.dismiss();
			}
		});
		
		// Dialog creation and show must run on the UI thread because showPhoto itself is called
		// from a worker thread.
		runOnUiThread(new Runnable() {
			public void run() {
				photoDialog = new Dialog(MainListTab.this);
				photoDialog.setContentView(v);  // 다이얼로그 뷰 설정
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
				// Copies the window's default attributes before show and writes them back after
				// show. The transparent background lets only the inflated layout be seen.
				lp.copyFrom(photoDialog.getWindow().getAttributes());
				photoDialog.show();
				Window window = photoDialog.getWindow();
				window.setAttributes(lp);
				window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.maintab);
		
		mTab = getTabHost();
		     
		// Must exist before any menu action runs, because the bulk download thread posts to it
		// without a null check.
		mMainHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					mSnsProgress.tv.setVisibility(View.GONE);
					mSnsProgress.stop();
					break;
				case 1:
		            // Integer percentage of finished items. For example, 3 of 8 gives 300/8 = 37.
		            int per = (msg.arg1 * 100) / (msg.arg2);
					mSnsProgress.tv.setText(per + "%");	              
					break;
				case 2:
					Toast.makeText(getApplicationContext(), msg.getData().getString("data"), Toast.LENGTH_LONG).show();
					break;
				}
			}
		};
		     
		boolean bShowCheckAttendance=false;
		// The attendance button is visible only when bit 2 of Customization is set. Its click
		// listener is attached either way.
		if((((AndromedaApplication)getApplication()).Customization & 2)==2)
			bShowCheckAttendance = true;
		
		if(bShowCheckAttendance)
			((Button)findViewById(R.id.attend_popup)).setVisibility(View.VISIBLE);
		else
		 ((Button)findViewById(R.id.attend_popup)).setVisibility(View.GONE);
		((Button)findViewById(R.id.attend_popup)).setOnClickListener(new View.OnClickListener() {
			 @Override
			public void onClick(View v) {
				 mSnsProgress = new SnsProgress(MainListTab.this);
				 mSnsProgress.start();
				    
				 // Runs two server queries and shows a single result dialog. The attendance
				 // queries and any later photo fetch all stay off the UI thread.
				 new Thread(new Runnable() {
					public void run() {
						String i_message = "", o_message ="";
						// The last argument selects the record kind. Records from query 1
						// contribute the check-in message and add bP to bPhoto; records from query
						// 0 contribute the check-out message and add bP*2.
						String dbData = DBHandler.SelectLatestAttendanceByStudentID("http://photos.example", myInstituteID, studentID, 1);
						NodeList records = Helper.getXMLNodeList(dbData);
						int bPhoto = 0;
						if (records != null && records.getLength() != 0) 
						{
							Node item = records.item(0);
							NamedNodeMap Attrs = item.getAttributes();
							// Attributes are read by position: 0 date, 1 state, 2 memo, 3 photo
							// flag. A non-numeric state or flag throws NumberFormatException on
							// this thread.
							String date = Attrs.item(0).getNodeValue();
							int state = Integer.parseInt(Attrs.item(1).getNodeValue());
							String memo = Attrs.item(2).getNodeValue();
							int bP = Integer.parseInt(Attrs.item(3).getNodeValue());
							
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
							String currentDate = sdf.format(new Date());
							// A record counts only if its date text begins with today's
							// yyyy-MM-dd. An older latest record leaves the message empty and adds
							// nothing to bPhoto.
							if(date.startsWith(currentDate)) {
								bPhoto += bP;
								i_message = getResources().getString(R.string.attend_short)+memo;
							}
						}
						else i_message = "";
						
						dbData = DBHandler.SelectLatestAttendanceByStudentID("http://photos.example", myInstituteID, studentID, 0);
						records = Helper.getXMLNodeList(dbData);
						if (records != null && records.getLength() != 0) 
						{
							Node item = records.item(0);
							NamedNodeMap Attrs = item.getAttributes();
							String date = Attrs.item(0).getNodeValue();
							int state = Integer.parseInt(Attrs.item(1).getNodeValue());
							String memo = Attrs.item(2).getNodeValue();
							int bP = Integer.parseInt(Attrs.item(3).getNodeValue());
							
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
							String currentDate = sdf.format(new Date());
							if(date.startsWith(currentDate)) {
								// Doubling puts the check-out flag in the second bit, so showPhoto
								// can tell in (1), out (2) and both (3) apart.
								bPhoto += bP*2;
								o_message = getResources().getString(R.string.dettend_short)+memo;
							}
						}
						else o_message = "";
						
						final String f_message;
						final int f_bPhoto;
						// Joins whichever messages are present with a newline, or uses the
						// norecord string when both are empty.
						if(i_message.length()==0 && o_message.length()==0)
				        	f_message = getResources().getString(R.string.norecord);
				        else if(i_message.length()==0)
				        	f_message = o_message;
				        else if(o_message.length()==0)
				        	f_message = i_message;
				        else 
				        	f_message = i_message+"\n"+o_message;
						f_bPhoto = bPhoto;
						
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
							    mSnsProgress.stop();
							    // With no photo flag set, only a confirm button is offered.
							    // Otherwise a picture button is added as the negative button.
							    if(f_bPhoto==0) 
							    {
									AlertDialog.Builder builder = new AlertDialog.Builder(MainListTab.this);
									builder.setTitle(getResources().getString(R.string.attendance)).setMessage(f_message)
									.setPositiveButton(getResources().getString(R.string.confirm), null).show();
							    }
							    else {
									AlertDialog.Builder builder = new AlertDialog.Builder(MainListTab.this);
									builder.setTitle(getResources().getString(R.string.attendance)).setMessage(f_message)
									.setPositiveButton(getResources().getString(R.string.confirm), null)
									.setNegativeButton(getResources().getString(R.string.picture), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
											dialog.dismiss();
											// showPhoto performs blocking downloads, so it is
											// started on a new thread instead of inside the click
											// callback.
											new Thread(new Runnable() {
												public void run() {
													showPhoto(f_bPhoto);
												}
											}).start();
										}
									}).show();
									
							    }
							}
						});
					}
				 }).start();				
			}
		});
	        
		Intent intent = getIntent();
		// A fresh start takes the student and institute from the intent; a recreation takes them
		// from the saved bundle, using the same keys.
		if(savedInstanceState == null) {
		    studentName = intent.getStringExtra("StudentName");
		    studentID = intent.getIntExtra("StudentID", -1);
		    divisionID = intent.getIntExtra("DivisionID", -1);
		    divisionName = intent.getStringExtra("DivisionName");
		    myInstituteID = intent.getIntExtra("InstituteID", -1);
		    studentKey = intent.getStringExtra("StudentKey");
		}
		else {
			studentName = savedInstanceState.getString("StudentName");
			studentID = savedInstanceState.getInt("StudentID",-1);
			divisionID = savedInstanceState.getInt("DivisionID",-1);
			divisionName = savedInstanceState.getString("DivisionName");
			myInstituteID = savedInstanceState.getInt("InstituteID",-1);
			studentKey = savedInstanceState.getString("StudentKey");
		}
		// Each tab's activity receives its own copy of the identifiers as intent extras. Each
		// indicator is a plain Button whose background onTabChanged swaps.
		Intent i = new Intent(this, MainList.class);
		i.putExtra("StudentName",studentName);
		i.putExtra("StudentKey", studentKey);
		i.putExtra("StudentID", studentID);
		i.putExtra("DivisionID", divisionID);
		i.putExtra("DivisionName", divisionName);
		i.putExtra("InstituteID", myInstituteID);
		Button iv1 = new Button(this);
		iv1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)iv1.getLayoutParams();
		lp.weight = 1.0f ;
		mTab.addTab(mTab.newTabSpec(getResources().getString(R.string.myphoto)).setIndicator(iv1).setContent(i));
		
		Intent i2 = new Intent(this, BulletinList.class);
		i2.putExtra("StudentName",studentName);
		i2.putExtra("StudentKey", studentKey);
		i2.putExtra("StudentID", studentID);
		i2.putExtra("DivisionID", divisionID);
		i2.putExtra("DivisionName", divisionName);
		i2.putExtra("InstituteID", myInstituteID);
		// Tabs 1 and 2 launch the same BulletinList activity and differ only in the ToALL extra,
		// false here and true for the next tab.
		i2.putExtra("ToALL", false);
		Button iv2 = new Button(this);
		iv2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		lp = (LinearLayout.LayoutParams)iv2.getLayoutParams();
		lp.weight = 1.0f ;
		mTab.addTab(mTab.newTabSpec(getResources().getString(R.string.divisionphoto)).setIndicator(iv2).setContent(i2));
		
		Intent i3 = new Intent(this, BulletinList.class);
		i3.putExtra("StudentName",studentName);
		i3.putExtra("StudentKey", studentKey);
		i3.putExtra("StudentID", studentID);
		i3.putExtra("DivisionID", divisionID);
		i3.putExtra("DivisionName", divisionName);
		i3.putExtra("InstituteID", myInstituteID);
		i3.putExtra("ToALL", true);
		Button iv3 = new Button(this);
		iv3.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		lp = (LinearLayout.LayoutParams)iv3.getLayoutParams();
		lp.weight = 1.0f ;
		mTab.addTab(mTab.newTabSpec(getResources().getString(R.string.bulletinphoto)).setIndicator(iv3).setContent(i3));
		
		Intent i4 = new Intent(this, QnaListActivity.class);
		i4.putExtra("StudentName",studentName);
		i4.putExtra("StudentKey", studentKey);
		i4.putExtra("StudentID", studentID);
		i4.putExtra("InstituteID", myInstituteID);
		Button iv4 = new Button(this);
		iv4.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		lp = (LinearLayout.LayoutParams)iv4.getLayoutParams();
		lp.weight = 1.0f ;
		// The Q&A tab is added only when bit 1 of Customization is clear, so with bit 1 set there
		// are only three tabs.
		if((((AndromedaApplication)getApplication()).Customization & 1)==0) {
		mTab.addTab(mTab.newTabSpec("Q&A").setIndicator(iv4).setContent(i4));
		}
		mTab.setOnTabChangedListener(this);
		
		// The starting tab follows the intent flags: bQna goes to 3, bTabBulletin goes to 2 or 1
		// depending on ToALL, and anything else goes to 0.
		if(intent!=null)
		{
			if(intent.getBooleanExtra("bQna", false)==true)
				mTab.setCurrentTab(3);
			else if(intent.getBooleanExtra("bTabBulletin", false)==true)
			{
				if(intent.getBooleanExtra("ToALL", false)==true)
					mTab.setCurrentTab(2);
				else mTab.setCurrentTab(1);
			}
			else mTab.setCurrentTab(0);
		}
		// Called directly so the indicator backgrounds are set even when the starting tab is
		// already 0 and the listener does not fire. The tabId argument is ignored.
		onTabChanged("");
	}
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only intents with Refresh true do anything. They show a toast, set the matching refresh
		// flag on the application object, and then select the matching tab.
		boolean bRefresh = intent.getBooleanExtra("Refresh", false);
		boolean bTabBulletin = intent.getBooleanExtra("bTabBulletin", false);
		boolean ToALL = intent.getBooleanExtra("ToALL", false);
		boolean bQna = intent.getBooleanExtra("bQna", false);
		if(bRefresh) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.app_name)+getResources().getString(R.string.newcontent), Toast.LENGTH_LONG).show();
			if(bQna) {
				// When the target tab is already showing, the code first switches to another tab
				// so that the next setCurrentTab call is a real change. Selecting the tab that is
				// already current would not change the tab.
				if(mTab.getCurrentTab()==3) {
					mTab.setCurrentTab(2);
					((AndromedaApplication)getApplication()).bRefreshQna = true;
					mTab.setCurrentTab(3);
				}
				else {
					((AndromedaApplication)getApplication()).bRefreshQna = true;
					mTab.setCurrentTab(3);
				}
			}
			else if(bTabBulletin) {				
				if(ToALL) {
					if(mTab.getCurrentTab()==2) {
						mTab.setCurrentTab(0);
						((AndromedaApplication)getApplication()).bRefreshBulletinToAll = true;
						mTab.setCurrentTab(2);
					}
					else {
						((AndromedaApplication)getApplication()).bRefreshBulletinToAll = true;
						mTab.setCurrentTab(2);
					}
				}
				else {
					if(mTab.getCurrentTab()==1) {
						mTab.setCurrentTab(0);
						((AndromedaApplication)getApplication()).bRefreshBulletin = true;
						mTab.setCurrentTab(1);
					}
					else {
						((AndromedaApplication)getApplication()).bRefreshBulletin = true;
						mTab.setCurrentTab(1);
					}
				}
			}
			else {
				if(mTab.getCurrentTab()==0) {
					mTab.setCurrentTab(1);
					((AndromedaApplication)getApplication()).bRefresh = true;
					mTab.setCurrentTab(0);
				}
				else {
					((AndromedaApplication)getApplication()).bRefresh = true;
					mTab.setCurrentTab(0);
				}
			}
		}
	}
	/**
	 * Gives the current tab's button its selected drawable and the other buttons their "_d"
	 * drawables. Button 3 is touched only when the Q&A tab exists, since getChildAt(3) is absent
	 * otherwise.
	 */
	public void onTabChanged(String tabId) {
		if(mTab.getCurrentTab()==0) {
			((Button)mTab.getTabWidget().getChildAt(0)).setBackgroundResource(R.drawable.inews);
			((Button)mTab.getTabWidget().getChildAt(1)).setBackgroundResource(R.drawable.bbs2_d);
			((Button)mTab.getTabWidget().getChildAt(2)).setBackgroundResource(R.drawable.notice_d);
			// Repeats the same Customization bit 1 test as onCreate, so the check stays consistent
			// with whether tab 3 was added.
			if((((AndromedaApplication)getApplication()).Customization & 1)==0)
				((Button)mTab.getTabWidget().getChildAt(3)).setBackgroundResource(R.drawable.chat_m_d);
		}
		else if (mTab.getCurrentTab()==1) {
			((Button)mTab.getTabWidget().getChildAt(0)).setBackgroundResource(R.drawable.inews_d);
			((Button)mTab.getTabWidget().getChildAt(1)).setBackgroundResource(R.drawable.bbs2);
			((Button)mTab.getTabWidget().getChildAt(2)).setBackgroundResource(R.drawable.notice_d);
			if((((AndromedaApplication)getApplication()).Customization & 1)==0)
				((Button)mTab.getTabWidget().getChildAt(3)).setBackgroundResource(R.drawable.chat_m_d);
		}
		else if (mTab.getCurrentTab()==2) {
			((Button)mTab.getTabWidget().getChildAt(0)).setBackgroundResource(R.drawable.inews_d);
			((Button)mTab.getTabWidget().getChildAt(1)).setBackgroundResource(R.drawable.bbs2_d);
			((Button)mTab.getTabWidget().getChildAt(2)).setBackgroundResource(R.drawable.notice);
			if((((AndromedaApplication)getApplication()).Customization & 1)==0)
				((Button)mTab.getTabWidget().getChildAt(3)).setBackgroundResource(R.drawable.chat_m_d);
		}
		else {
			((Button)mTab.getTabWidget().getChildAt(0)).setBackgroundResource(R.drawable.inews_d);
			((Button)mTab.getTabWidget().getChildAt(1)).setBackgroundResource(R.drawable.bbs2_d);
			((Button)mTab.getTabWidget().getChildAt(2)).setBackgroundResource(R.drawable.notice_d);
			if((((AndromedaApplication)getApplication()).Customization & 1)==0)
				((Button)mTab.getTabWidget().getChildAt(3)).setBackgroundResource(R.drawable.chat_m);
		}
	}
	
	/**
	 * Public so other code can run the same cache management; onDestroy runs it on a separate
	 * thread.
	 */
	public Runnable clean = new Runnable() {
		@Override
		public void run() {
			Helper.manageCache(MainListTab.this);
		}
	};
	
	@Override
	public void onDestroy() {
		// Cache management is started on its own thread before the activity finishes tearing down,
		// so onDestroy does not wait for it.
		Thread mThread = new Thread(clean);
		mThread.start();
		
		super.onDestroy();
	}
}
