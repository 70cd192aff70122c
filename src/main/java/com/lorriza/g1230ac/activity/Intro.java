/*
 * Launch screen that restores a saved login, signs in to a remote database on a background thread
 * as admin, manager or student, and then opens the matching main screen. onCreate stores shared
 * images or text in the application object, reads the login level and access keys from private
 * preferences or the pref.sto file, maps push extras to one key, and then shows the key entry
 * screen, a child chooser, or starts the login thread. The login methods read XML attributes by
 * position, check the app version, save state to both preferences and pref.sto, register with
 * GCMRegistrar and schedule navigation. All UI work goes back to the main thread through numbered
 * mMainHandler messages, and navigation waits until two seconds after login began unless Back was
 * pressed.
 */
package com.lorriza.g1230ac.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lorriza.g1230ac.AndromedaApplication;
import com.lorriza.g1230ac.DBHandler;
import com.lorriza.g1230ac.GCMIntentService;
import com.lorriza.g1230ac.Helper;
import com.lorriza.g1230ac.R;
import com.google.android.gcm.GCMRegistrar;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Intro extends Activity {
	
	/**
	 * startTime is set just before a login starts and endTime when a navigation runnable runs;
	 * their difference enforces the two-second minimum on this screen.
	 */
	private long startTime;
	private long endTime;
	/**
	 * Institute list XML from readListData, handed to the application object before MainTab
	 * starts; readListData treats the empty literal as a failed fetch.
	 */
	private String xmlData;
	
	/**
	 * Built in onCreate on the main thread, so messages sent from the login worker run their
	 * dialogs and view changes on the UI thread.
	 */
	private Handler mMainHandler = null;

	private int myInstituteID = -1;
	private String myInstituteName = "";
	private int myStudentID = -1;
	private String myStudentName = "";
	private String myInstituteStartDate = "201312";
	private int myDivisionID = -1; 
	private String myDivisionName = "";
	int myManagerID = -1;
	private int myInstituteLimit = 10;
	
	private int iLevel = 0;  // 0: From Scratch, 1: After Admin Login, 2: After Student Login, 3: After Manager Login 5: Multiple Student(Parent)
	
	/**
	 * Holds the most recently started login worker; each startThread call replaces it with a new
	 * thread.
	 */
	private Thread mThread = null;  
	
	/**
	 * Access key used by the login thread; at level 5 it first holds all keys joined by "_" until
	 * the chooser or a push match narrows it to one.
	 */
	private String keyRecorded = "";	
	/**
	 * Student names joined by "_And_Ro_", in the same order as the "_"-joined keys, so a chooser
	 * index selects the matching key.
	 */
	private String nameRecorded = "";
	
	/**
	 * These three flags come from the launching intent and are forwarded to MainListTab only when
	 * true.
	 */
	private boolean bTabBulletin = false;
	private boolean toAll = false;
	private boolean bQna = false;
	
	AndromedaApplication myApp = null;
	
	/**
	 * Set when the OK button starts a login and cleared by message 2, so repeated taps while a
	 * login runs start no second thread.
	 */
	private boolean bLogining = false;
	/**
	 * Set by onBackPressed; the navigation runnables check it and finish instead of opening the
	 * next screen.
	 */
	public boolean bBack = false;
	
	/**
	 * Text shown by handler message 8.
	 */
	public String toastMessage = "";
	
	/**
	 * Division XML fetched by readListData for levels 1 and 3 and passed to MainTab as an extra.
	 */
	public String divisionInfo = "";
	
	/**
	 * Set only when push type 1 finds a division matching the pushed ID in a student's data.
	 */
	int fromPushDivisionID = -1;
	String fromPushDivisionName = "";
	
	/**
	 * Node list parsed from the most recent lookup; the login methods read the first node's
	 * attributes by index, so the server's attribute order must not change.
	 */
	NodeList institutes = null;
	
	/**
	 * When true, studentLoginCommon merges the logged-in student into the stored multi-student
	 * lists instead of overwriting them with a single student.
	 */
	boolean noRefreshPreferences = false;
	
	/**
	 * True once an update dialog has been requested; it stops the automatic navigation, and the
	 * Cancel button of the optional-update dialog starts navigation instead.
	 */
	boolean bVersionPopup = false;
	
	/**
	 * Raw response of the most recent admin, student or manager lookup.
	 */
	String xml;
	
	public static String specialCharacters = "({[!@#$%^&*' ~`';:_=+-]})" ;
	/**
	 * Rejects an inserted piece of text only when the whole piece matches specialCharacters as a
	 * regular expression; returning null keeps the input as typed.
	 */
	public InputFilter filterAlphaNum = new InputFilter() {
		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {

			Pattern ps = Pattern.compile(specialCharacters);
			if (ps.matcher(source).matches()) {
				return "";
			}
			return null;

		}
	};	

	/**
	 * Resolves a content URI to its file path through the MediaStore data column, and returns an
	 * empty string when the cursor does not supply that column value.
	 */
	public String getPath(Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        // The cursor is left to the activity's lifecycle instead of being closed here.
        startManagingCursor(cursor);
        int column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        String returnPathstr = "";
        try{
        	returnPathstr = cursor.getString(column_index);
        }catch(IllegalArgumentException e)
        {
        }
        return returnPathstr;
    }
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must come before any setContentView call, because a window feature cannot be requested
        // after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        NotificationManager nMgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);  
        // Clears the new-message notification whenever this screen opens.
        nMgr.cancel(GCMIntentService.NEW_MESSAGE);  

        myApp = (AndromedaApplication)getApplication();
        
        Intent intent =  getIntent();

        Bundle extras = intent.getExtras();
        String action = intent.getAction();
        
        // Reset first, so a share from an earlier launch does not carry over when this launch
        // shares nothing.
        myApp.fromShare = false;
        
        if (Intent.ACTION_SEND.equals(action)) {
            if (extras.containsKey(Intent.EXTRA_STREAM)) {
                    Uri uri = extras.getParcelable(Intent.EXTRA_STREAM);
                    String scheme = uri.getScheme();
                    // Only content URIs can be resolved to a saved file path; other schemes just
                    // show a toast and leave fromShare false.
                    if (scheme.equals( ContentResolver.SCHEME_CONTENT)) {

                        // Uri to path
                        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                        cursor.moveToFirst();
                        String sourcePath = "";
                        
                        try {
                        	sourcePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                        	myApp.shareUri = sourcePath;
                        	myApp.fromShare = true;
                        } catch(IllegalArgumentException e) {
                        	// A provider without a MediaStore data column makes the share invalid
                        	// instead of crashing.
                        	myApp.shareUri = "";
                        	myApp.fromShare = false;
                        }
                        cursor.close();
                        
                    } else { // Other schemes
                    	Toast t = Toast.makeText(this, getResources().getString(R.string.onlysavedimages), Toast.LENGTH_SHORT);
                    	t.show();
                    }
            } else if (extras.containsKey(Intent.EXTRA_TEXT)) {
            	// Shared text is stored in the same field as image paths; fromShare marks that the
            	// field holds something.
            	myApp.shareUri = extras.getString(Intent.EXTRA_TEXT);
            	myApp.fromShare = true;
            }

        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            if ( extras.containsKey(Intent.EXTRA_STREAM) ) {
                    
                    ArrayList<Parcelable> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    
                    
                    // More than four streams are refused with a toast, and fromShare stays false.
                    if ( list.size() > 4 ) {
                    	Toast t = Toast.makeText(this, getResources().getString(R.string.lessthanfour), Toast.LENGTH_SHORT);
                    	t.show();
                    } else {
                    	myApp.shareUri = "";
                    	for ( Parcelable parcel : list ) {
                    		Uri uri = (Uri)parcel;

                    		String sourcepath = getPath(uri);
  	
                    		// Paths are joined with "_And_Ro_"; two images give "p1_And_Ro_p2".
                    		// The length check treats an empty field as the first path.
                    		if ( myApp.shareUri .length() > 1 ) myApp.shareUri += "_And_Ro_" + sourcepath;
                    		else myApp.shareUri = sourcepath;
                    	}
                    	
                    	myApp.fromShare = true;
                    }
                    
            }

        }        
        
        // Checks whether another task of this app is already running so a second launch closes at
        // once.
        ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE); 
        List<RunningTaskInfo> info = am.getRunningTasks(Integer.MAX_VALUE); 
          
        int cntReal = 0;
        
        // A task of this app seen before any other task is skipped without counting. Trace: tasks
        // [this app, other app, this app] skip the first, count the second (cntReal 1), and the
        // third then finishes this activity unless the launch carries a share.
        for(RunningTaskInfo runningTaskInfo : info){ 
			if ( runningTaskInfo.baseActivity.getClassName().startsWith(getPackageName()) ) {
				if ( cntReal == 0 ) {
					continue;
				}
				if ( myApp.fromShare == false ) {
					finish();
					return;
				}
			}
			
			cntReal++;
        } 
        
        // Preferences win; pref.sto is read only when they hold no level, and it supplies fallback
        // values for each field read later.
        SharedPreferences pref = getSharedPreferences("G1230AC560", MODE_PRIVATE); 
        iLevel = pref.getInt("iLevel", 0);
        
        String key = "";
        String sname = "";
        String sid = "";
        String did = "";
        String iid = "";
        
        if ( iLevel == 0 ) {
            try
            {
                // pref.sto holds up to six lines: level, keys, names, student IDs, division IDs,
                // institute IDs. Admin and manager logins write only the first two lines.
                FileInputStream is = openFileInput("pref.sto");
                DataInputStream in = new DataInputStream(is);
                BufferedReader br = new BufferedReader(new InputStreamReader(in));
                
                String strLine1 = br.readLine();
                String strLine2 = br.readLine();
                String strLine3 = br.readLine();
                String strLine4 = br.readLine();
                String strLine5 = br.readLine();
                String strLine6 = br.readLine();
                br.close();
                
                if ( strLine1 != null ) iLevel = Integer.parseInt(strLine1);
                
                if ( strLine2 != null ) key = strLine2;
                if ( strLine3 != null ) sname = strLine3;
                if ( strLine4 != null ) sid = strLine4;
                if ( strLine5 != null ) did = strLine5;
                if ( strLine6 != null ) iid = strLine6;
                
            }
            catch(IOException e)
            {
            }
        }
        
        myApp.iLevel = iLevel;
        
        // Launch flags are read for every level and forwarded later by delayedDisappearStudent.
        bTabBulletin = intent.getBooleanExtra("bTabBulletin", false);
	   	 toAll = intent.getBooleanExtra("ToALL",false);
	   	 bQna = intent.getBooleanExtra("bQna",false);
	   	
	   	boolean bFromPush = false;

	   // For a multi-student account opened from a push, the push's target ID picks which stored
	   // key to log in with, so no chooser is shown.
	   if ( iLevel == 5 ) {
		   bFromPush = intent.getBooleanExtra("bFromPush", false);
		   
		   if ( bFromPush ) {
			   
			   bFromPush = false;
			   
			   String akey = pref.getString("myAccessKey", "");
				// Each stored list falls back to the pref.sto value when the preference is empty,
				// matching how onCreate restored the level.
				if ( akey .equals("" ) ) akey = key;
			   
			   // ct selects which stored ID list aid is matched against: 0 student IDs, 1 division
			   // IDs, 2 institute IDs, 3 student IDs with several pushed IDs.
			   int ct = Integer.parseInt(intent.getStringExtra("ct"));
			   String aid = intent.getStringExtra("aid");
				
				switch(ct) {
				
				case 0:
					String storedIDs = pref .getString("myStudentID", "");
					if ( storedIDs .equals("" ) ) storedIDs = sid;
					
					// Keys and IDs share positions. Trace: IDs "11_42", keys "kA_kB", aid "42"
					// selects index 1 and keyRecorded becomes "kB".
					String[] idList = storedIDs .split("_");
					String[] keyList = akey .split("_");
					
					for ( int idx=0; idx < idList.length; idx++ )
					{
						if ( idList[idx].equals(aid) ) {
							keyRecorded = keyList[idx];
							bFromPush = true;
							break;
						}
					}
					
					break;
				case 1:
					
					if ( "http://dbserver2.service.example".contains("dbserver9") ) {
					
						storedIDs = pref .getString("myStudentID", "");
						if ( storedIDs .equals("" ) ) storedIDs = sid;
						
						idList = storedIDs .split("_");
						keyList = akey .split("_");
						
						for ( int idx=0; idx < idList.length; idx++ )
						{
							// Each stored key is looked up on the server, and the key whose
							// student node has a division attribute equal to the pushed ID is
							// chosen.
							int dID = Integer.parseInt(aid);
							String studentXml = DBHandler.SelectStudentInfoByKeyQ("http://dbserver2.service.example", keyList[idx], 5);
							if ( studentXml == "" ) {
								studentXml = DBHandler.SelectStudentInfoByKey("http://dbserver2.service.example", keyList[idx], 5);
							}
							if ( studentXml != "" ) {
								institutes = Helper.getXMLNodeList(studentXml);
								if (institutes != null && institutes.getLength() != 0) {
									for ( int i = 0; i < institutes.getLength(); i++ ) {
										Node item = institutes.item(i);
										NamedNodeMap Attrs = item.getAttributes();
										int dDiviID = Integer.parseInt(Attrs.item(3).getNodeValue());
										if ( dDiviID == dID ) {
											keyRecorded = keyList[idx];
											bFromPush = true;
											fromPushDivisionID = dID;
											fromPushDivisionName = Attrs.item(3).getNodeValue();
											break;
										}
									}

									if(bFromPush) break;
								}
							}
						}
						
						
					}
					else {
					
						// Matches the pushed ID against stored division IDs and takes the key at
						// the same position.
						storedIDs = pref .getString("myDivisionID", "");
						if ( storedIDs .equals("" ) ) storedIDs = did;
						
						idList = storedIDs .split("_");
						keyList = akey .split("_");
						
						for ( int idx=0; idx < idList.length; idx++ )
						{
							if ( idList[idx].equals(aid) ) {
								keyRecorded = keyList[idx];
								bFromPush = true;
								break;
							}
						}
					}
					
					break;
				case 2:
					storedIDs = pref .getString("myInstituteID", "");
					if ( storedIDs .equals("" ) ) storedIDs = iid;
					
					idList = storedIDs .split("_");
					keyList = akey .split("_");
					
					for ( int idx=0; idx < idList.length; idx++ )
					{
						if ( idList[idx].equals(aid) ) {
							keyRecorded = keyList[idx];
							bFromPush = true;
							break;
						}
					}					
					break;
				case 3:
					storedIDs = pref .getString("myStudentID", "");
					if ( storedIDs .equals("" ) ) storedIDs = sid;
					
					idList = storedIDs .split("_");
					// The pushed ID may list several students joined by "_"; the first stored
					// student found in that list decides the key, and the outer loop stops once
					// one is found.
					String[] pushIDList = aid .split("_");
					keyList = akey .split("_");
					
					for ( int idx=0; idx < idList.length; idx++ )
					{
						for ( int idxx=0; idxx < pushIDList.length; idxx++ )
						{
							if ( idList[idx].equals(pushIDList[idxx]) ) {
								keyRecorded = keyList[idx];
								bFromPush = true;
								break;
							}
						}
						
						if ( bFromPush == true ) break;
					}
					
					break;
				}
		   }
	   }
	   
        // Chooses the first screen: a push match or levels 1 to 3 show the intro layout and log in
        // with the saved key, level 5 without a match also does this and later shows the chooser,
        // and anything else shows key entry.
        switch (iLevel) {
        case 5:
        	nameRecorded = pref.getString("myStudentName", "");
 			if ( nameRecorded .equals("" ) ) nameRecorded = sname;

        	if ( bFromPush == true ) {
    			setContentView(R.layout.intro);
        		// A push match logs in one student of the multi-student account, so the level
        		// drops to 2 and noRefreshPreferences makes the save merge instead of overwrite.
        		iLevel = 2;
        		noRefreshPreferences = true;
        		break;
        	}
        	// fall down..
        case 1:
        case 2:
        case 3:
    		setContentView(R.layout.intro);
			boolean bNameSort = pref.getBoolean("bNameSort", true);
			myApp.bNameSort = bNameSort;
        	
			// At level 5 this loads every stored key joined by "_"; the chooser later picks one by
			// index.
			keyRecorded = pref.getString("myAccessKey", "");
			if ( keyRecorded .equals("" ) ) keyRecorded = key;
			break;
        default:
        	showKeyScreen();
        	break;
        }
         
        
        mMainHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) { 
				// Message codes sent from worker threads: 0, 1, 9, 1000 and 1100 show a blocking
				// dialog that finishes the activity, 2 returns to key entry, 3 and 4 toggle the
				// progress bar, 5 and 6 start navigation, 7 and 17 ask for an update, 8 shows
				// toastMessage.
				switch(msg.what) {
				case 0:

                    new AlertDialog.Builder(Intro.this)
                    .setTitle("Warning")
                    .setMessage(getResources().getString(R.string.networkfail))
                    .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        	finish();
                        }

                    }).show();
					
					break;
				case 1:

                    new AlertDialog.Builder(Intro.this)
                    .setTitle("Warning")
                    .setMessage(getResources().getString(R.string.serverunavailable))
                    .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        	finish();
                        }

                    }).show();
					
					break;
				case 2:
					
					new AlertDialog.Builder(Intro.this)
					.setTitle(getResources().getString(R.string.wrong))
					.setMessage(getResources().getString(R.string.wrongkeytryagain))
					.setPositiveButton(getResources().getString(R.string.confirm), null)
					.show();
					   
					// Clears the in-progress guard and rebuilds the key entry screen, because
					// doInitLogin has already wiped the stored login.
					bLogining = false;
					setContentView(R.layout.intro_sn);
					
					Button btn = (Button)findViewById(R.id.btn_ok);
					btn.setOnClickListener(new View.OnClickListener() {
												 
						@Override
						public void onClick(View v) {
							ProgressBar progressBar = (ProgressBar) findViewById(R.id.loading);
							progressBar.setVisibility(View.VISIBLE);

							if ( bLogining == false ) {
								bLogining = true;
								startThread();
							}
						}
					});
															
					break;
				case 3:
					ProgressBar progressBar = (ProgressBar) findViewById(R.id.loading);
					progressBar.setVisibility(View.VISIBLE);
					break;
				case 4:
					ProgressBar progressBar2 = (ProgressBar) findViewById(R.id.loading);
					progressBar2.setVisibility(View.GONE);
					break;
				case 5:
					// Navigation runs as a runnable so onBackPressed can still remove it.
					mMainHandler.postDelayed(delayedDisappear, 100);
					break;
				case 6:
					mMainHandler.postDelayed(delayedDisappearStudent, 100);
					break;
				case 7:
	
				    AlertDialog.Builder builder = new AlertDialog.Builder(Intro.this).setTitle(getResources().getString(R.string.info)).setMessage(getResources().getString(R.string.forceupdate))
				    		.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
				                   @Override
				                   public void onClick(DialogInterface dialog, int which) {
				                	   // Opens the store page of this package; the app finishes
				                	   // either way because this update is mandatory.
				                	   Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+ getPackageName()));
								    	startActivity(intent);
				                	   finish();
				                   }
				               });
				   builder.show();	
				   
					break;
				case 8:
					Toast t = Toast.makeText(Intro.this, toastMessage, Toast.LENGTH_SHORT);
					t.show();
					break;
				case 9:
					
                    new AlertDialog.Builder(Intro.this)
                    .setTitle("Warning")
                    .setMessage(getResources().getString(R.string.alreadyremoved))
                    .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        	finish();
                        }

                    }).show();
					
					break;
				case 17:
				    AlertDialog.Builder builder2 = new AlertDialog.Builder(Intro.this).setTitle(getResources().getString(R.string.info)).setMessage(getResources().getString(R.string.askupdate))
				    		.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
				                   @Override
				                   public void onClick(DialogInterface dialog, int which) {
				                	   Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+ getPackageName()));
								    	startActivity(intent);
				                	   dialog.dismiss();
				                	   finish();
				                   }
				               })
				    		.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				                   @Override
				                   public void onClick(DialogInterface paramDialogInterface, int paramInt) {
				                	   paramDialogInterface.dismiss();
				                	   
				                	   // Declining the optional update continues to the matching
				                	   // main screen, since the login methods skip navigation
				                	   // while bVersionPopup is true.
				                	   if ( bVersionPopup ) {
				                		   if ( iLevel == 2 || iLevel == 5 ) {
				                			   mMainHandler.postDelayed(delayedDisappearStudent, 100);
				                		   }
				                		   else if ( iLevel > 0 ) {
				                			   mMainHandler.postDelayed(delayedDisappear, 100);
				                		   }
				                	   }
				                   }
				               })
				    		;
				    builder2.show();	
	
					break;
					
				case 1000:
					
                    new AlertDialog.Builder(Intro.this)
                    .setTitle("Warning")
                    .setMessage(getResources().getString(R.string.contactadmin))
                    .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        	finish();
                        }

                    }).show();
					
					break;
					
				case 1100:
					
                    new AlertDialog.Builder(Intro.this)
                    .setTitle("Warning")
                    .setMessage(getResources().getString(R.string.contactinstitute))
                    .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        	finish();
                        }

                    }).show();
					
					break;
				}
			}
		};  
		
		// Only a level-5 account not matched by a push still has level 5 here; a push match has
		// already changed it to 2.
		if ( iLevel == 5 ) {
			
		       String[] kidNames = nameRecorded.split("_And_Ro_");  
		       AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		       alt_bld.setPositiveButton(getResources().getString(R.string.cancel),new DialogInterface.OnClickListener(){
		    		public void onClick(DialogInterface dialog, int id) {
		    			finish();
		    		}
		    	});
		       alt_bld.setIcon(R.drawable.icon);
		       alt_bld.setTitle(getResources().getString(R.string.choosekid));
		       // The chosen index selects the key at the same position in the "_"-joined key list;
		       // the worker then logs in as that single student with merge-on-save.
		       alt_bld.setSingleChoiceItems(kidNames, -1, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int item) {
		               dialog.dismiss();
		               
		               	String[] keyDatas = keyRecorded.split("_");  
		        	   	keyRecorded = keyDatas[item];
		        	   	
		               iLevel = 2;
		               myApp.iLevel = iLevel;
		               noRefreshPreferences = true;
		               startThread();
		           }
		       });
		       AlertDialog alert = alt_bld.create();
		       alert.show();
		}
		else if ( iLevel > 0 ) {
			startThread();
		}

    }
    
	/**
	 * Reads an MMS part's content by ID as UTF-8 and joins its lines with no separator; an empty
	 * string is returned when the stream is null or reading fails.
	 */
	private String getMmsText(String id) {
	    Uri partURI = Uri.parse("content://mms/part/" + id);
	    InputStream is = null;
	    StringBuilder sb = new StringBuilder();
	    try {
	        is = getContentResolver().openInputStream(partURI);
	        if (is != null) {
	            InputStreamReader isr = new InputStreamReader(is, "UTF-8");
	            BufferedReader reader = new BufferedReader(isr);
	            String temp = reader.readLine();
	            while (temp != null) {
	                sb.append(temp);
	                temp = reader.readLine();
	            }
	        }
	    } catch (IOException e) {
	    } finally {
	        if (is != null) {
	            try {
	                is.close();
	            } catch (IOException e) {
	            }
	        }
	    }
	    return sb.toString();
	}    
	
	/**
	 * Builds the key entry layout on the UI thread with an empty field; the OK button shows the
	 * progress bar and starts a login only when none is running.
	 */
	public void showKeyScreen() { 
			new Thread(  
					new Runnable(){
						public void run(){
							final String pkey = "";
							 
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									setContentView(R.layout.intro_sn);
									
									EditText text = (EditText)findViewById(R.id.keyinput);
									text.setText(pkey);
									
									Button btn = (Button)findViewById(R.id.btn_ok);
									btn.setOnClickListener(new View.OnClickListener() {
												 
										@Override
										public void onClick(View v) {
											ProgressBar progressBar = (ProgressBar) findViewById(R.id.loading);
											progressBar.setVisibility(View.VISIBLE);

											if ( bLogining == false ) {
												bLogining = true;
												startThread();
											}
										}
									});
								}
							});
						}
					}
				).start();
	}
					
	/**
	 * Looks up an institute by admin key and returns 1 on success or on a mandatory update, 0 when
	 * no institute matches, -1 on an empty response or failed list fetch, -2 when the institute is
	 * blocked, -3 when the XML cannot be parsed.
	 */
	public int loginAdmin(String akey) {
		xml = DBHandler.SelectInstituteInfoByKeyQ("http://dbserver2.service.example", akey, 5);
		// A result identical to the empty literal makes the second query run; a second empty
		// result counts as a failed lookup.
		if ( xml == "" ) {
			xml = DBHandler.SelectInstituteInfoByKey("http://dbserver2.service.example", akey, 5);
		}

		if ( xml == "" ) return -1;
		else {
			institutes = Helper.getXMLNodeList(xml);
			if (institutes == null);
			else if (institutes.getLength() == 0) return 0;
			else {
				Node item = institutes.item(0);
				NamedNodeMap Attrs = item.getAttributes();

				myInstituteID = Integer.parseInt(Attrs.item(0).getNodeValue());
				myInstituteName = Attrs.item(1).getNodeValue();
				myInstituteLimit = Integer.parseInt(Attrs.item(2).getNodeValue());
				int myInstituteVersion = Integer.parseInt(Attrs.item(3).getNodeValue());
				int myInstituteSoftVersion = Integer.parseInt(Attrs.item(5).getNodeValue());
				myApp.Customization = Integer.parseInt(Attrs.item(6).getNodeValue());
				
				// A negative Customization value stops the login with the contact-admin dialog,
				// which finishes the activity.
				if ( myApp.Customization < 0 ) {
					mMainHandler.sendEmptyMessage(1000);
					return -2;
				}

				myInstituteStartDate = Attrs.item(4).getNodeValue();

				bVersionPopup = false;
				iLevel = 1;
				PackageInfo info = null;
				try {
					info = getPackageManager().getPackageInfo(getApplicationInfo().packageName, 0);
					int currentVersionCode = info.versionCode;
					// A required version above the installed versionCode shows the forced-update
					// dialog and returns before anything is saved; a higher soft version only asks
					// and the login continues.
					if (myInstituteVersion > currentVersionCode) {
						mMainHandler.sendEmptyMessage(7);
						bVersionPopup = true;
						return 1;
					} else if (myInstituteSoftVersion > currentVersionCode) {
						mMainHandler.sendEmptyMessage(17);
						bVersionPopup = true;
					}
				} catch (NameNotFoundException e) {
				}

				SharedPreferences pref = getSharedPreferences("G1230AC560", MODE_PRIVATE); 
				SharedPreferences.Editor edit = pref.edit();
				edit.putInt("iLevel", iLevel);
				edit.putString("myAccessKey", akey);
				edit.putBoolean("bNameSort", myApp.bNameSort);
				myApp.iLevel = iLevel;
				myApp.myInstituteAccessKey = akey;
				edit.commit();

				// Admin state is written to pref.sto as two lines, level then key, so the fallback
				// read in onCreate restores it.
				String level_key = iLevel + "\n" + akey;
				  
				try
		        {
					File f_key = new File( getFilesDir().getAbsolutePath(), "pref.sto" );
					if(!f_key.exists()) { f_key.createNewFile();}
		    	    FileOutputStream output = openFileOutput("pref.sto",MODE_PRIVATE);
		    	    byte[] outBytes = level_key.getBytes();
		    	    output.write(outBytes);
		    	    output.close();
		        }
		        catch(IOException e){}

				
				GCMRegistrar.checkDevice(getApplicationContext());
				GCMRegistrar.checkManifest(getApplicationContext());
				final String regId = GCMRegistrar.getRegistrationId(getApplicationContext());
				// Without a registration ID, the IDs to register with are saved before register is
				// called; admin logins store -1 and the negated institute ID, while student logins
				// store positive IDs.
				if ("".equals(regId)) {
					edit = getSharedPreferences("G1230AC560", MODE_PRIVATE).edit();
					edit.putInt("GCMsID", -1);
					edit.putInt("GCMdID", -1);
					edit.putInt("GCMiID", -myInstituteID);
					edit.commit();
					GCMRegistrar.register(getApplicationContext(), "YOUR_GCM_SENDER_ID");
				} else {
					edit = getSharedPreferences("G1230AC560", MODE_PRIVATE).edit();
					edit.putString("myRegistrationID", regId);
					edit.commit();
				}

				// readListData needs myApp.iLevel and myApp.myInstituteAccessKey, which are set
				// above before this call.
				if(readListData()){
					if(!bVersionPopup) {
						mMainHandler.postDelayed(delayedDisappear, 100);
					}
					return 1;
				}
				else  {
					serverFailAndFinish();
					return -1;
				}
			}
		}

		return -3;
	}
		
	/**
	 * Looks up a student by key, with the same return codes as loginAdmin, except that a missing
	 * student inside a multi-student account returns 1 after removing that student from storage.
	 */
	public int loginStudent(String akey) {
		xml = DBHandler.SelectStudentInfoByKeyQ("http://dbserver2.service.example", akey, 5);
		if ( xml == "" ) {
			xml = DBHandler.SelectStudentInfoByKey("http://dbserver2.service.example", akey, 5);
		}
		
		if ( xml == "" ) return -1;
		else {
			institutes = Helper.getXMLNodeList(xml);
			if (institutes == null) ;
			else if (institutes.getLength() == 0) {
				// During a merge login the chosen student no longer exists on the server, so its
				// entry is removed from every stored list and the already-removed dialog is shown.
				if ( noRefreshPreferences ) {
					
					SharedPreferences pref = 
							getSharedPreferences("G1230AC560", MODE_PRIVATE);
					SharedPreferences.Editor edit = pref.edit();
					
					String sname = "";
					String sid = "";
					String did = "";
					String iid = "";
					String key = "";
					
					try
		            {
		                FileInputStream is = openFileInput("pref.sto");
		                DataInputStream in = new DataInputStream(is);
		                BufferedReader br = new BufferedReader(new InputStreamReader(in));
		                
		                br.readLine();
		                  
		                String strLine2 = br.readLine();
		                String strLine3 = br.readLine();
		                String strLine4 = br.readLine();
		                String strLine5 = br.readLine();
		                String strLine6 = br.readLine();
		                br.close();
		                
		                
		                if ( strLine2 != null ) key = strLine2;
		                if ( strLine3 != null ) sname = strLine3;
		                if ( strLine4 != null ) sid = strLine4;
		                if ( strLine5 != null ) did = strLine5;
		                if ( strLine6 != null ) iid = strLine6;
		                
		            }
		            catch(IOException e)
		            {
		            }
					
					String key2 = pref.getString("myAccessKey", "");
					String sname2 = pref.getString("myStudentName", "");
					String sid2 = pref.getString("myStudentID", "");
					String did2 = pref.getString("myDivisionID", "");
					String iid2 = pref.getString("myInstituteID", "");
					  
					if ( key2 .equals("" ) ) key2 = key;
					if ( sname2 .equals("" ) ) sname2 = sname;
					if ( sid2 .equals("" ) ) sid2 = sid;
					if ( did2 .equals("" ) ) did2 = did;
					if ( iid2 .equals("" ) ) iid2 = iid;
					
					String akey_list[] = key2 .split("_");
					String sid_list[] = sid2 .split("_");
					String sname_list[] = sname2 .split("_And_Ro_");
					String did_list[] = did2 .split("_");
					String iid_list[] = iid2 .split("_");
					
					
					String newKey = "";
					String newSid = "";
					String newSname = "";
					String newDid = "";
					String newIid = "";
					int cnt = 0;
					
					// Keeps every entry whose key differs from the failed one. Trace: keys
					// "kA_kB", akey "kB" builds "_kA", which becomes "kA" after dropping the
					// leading separator, and cnt 1 sets level 2.
					for ( int i=0; i < sid_list.length; i++ )
					{   
						if ( akey_list[i] . compareTo(akey) != 0 ) {
							newKey = newKey + "_" + akey_list[i];
							newSid = newSid + "_" + sid_list[i];
							newSname = newSname + "_And_Ro_" + sname_list[i];
							newDid = newDid + "_" + did_list[i];
							newIid = newIid + "_" + iid_list[i];
							cnt++;
						}
					}
					
					newKey = newKey .substring(1);
					newSid = newSid .substring(1);
					// Eight characters is the length of the leading "_And_Ro_" separator; the
					// other lists drop a one-character "_".
					newSname = newSname .substring(8);
					newDid = newDid .substring(1);
					newIid = newIid .substring(1);
					
					if ( cnt == 1) {
						edit.putInt("iLevel", 2);
					}
					else {
						edit.putInt("iLevel", 5);
					}
					edit.putString("myAccessKey", newKey);
					edit.putString("myStudentName", newSname);
					edit.putString("myStudentID", newSid);
					edit.putString("myDivisionID", newDid);
					edit.putString("myInstituteID", newIid);
					edit.commit();
					
					String level_key = "";
					if ( cnt == 1) {
						level_key = "2\n" + newKey + "\n" + newSname + "\n" + newSid + "\n" + newDid + "\n" + newIid;
					}
					else {
						level_key = "5\n" + newKey + "\n" + newSname + "\n" + newSid + "\n" + newDid + "\n" + newIid;
					}
					
					myApp.fromShare = false;
					
					try
			        {
						File f_key = new File( getFilesDir().getAbsolutePath(), "pref.sto" );
						if(!f_key.exists()) { f_key.createNewFile();}
			    	    FileOutputStream output = openFileOutput("pref.sto",MODE_PRIVATE);
			    	    byte[] outBytes = level_key.getBytes();
			    	    output.write(outBytes);
			    	    output.close();
			        }
			        catch(IOException e){}
					
					
					mMainHandler.sendEmptyMessage(9);
					
					return 1;
				}
				else return 0;
			}
			else {
				Node item = institutes.item(0);
				NamedNodeMap Attrs = item.getAttributes();
	
				// Student attributes are read by position: student ID and name, division ID and
				// name, institute ID and name, hard and soft version, then Customization.
				myStudentID = Integer.parseInt(Attrs.item(0).getNodeValue());
				myStudentName = Attrs.item(1).getNodeValue();
				myDivisionID = Integer.parseInt(Attrs.item(2).getNodeValue());
				myDivisionName = Attrs.item(3).getNodeValue();
				myInstituteID = Integer.parseInt(Attrs.item(4).getNodeValue());
				myInstituteName = Attrs.item(5).getNodeValue();
				int myInstituteVersion = Integer.parseInt(Attrs.item(6).getNodeValue());
				int myInstituteSoftVersion = Integer.parseInt(Attrs.item(7).getNodeValue());
				myApp.Customization = Integer.parseInt(Attrs.item(8).getNodeValue());
				
				if ( myApp.Customization < 0 ) {
					mMainHandler.sendEmptyMessage(1100);
					return -2;
				}
				
				// Version checks, saving, push registration and navigation are shared with the
				// merge path in studentLoginCommon.
				studentLoginCommon(akey, myInstituteVersion, myInstituteSoftVersion);
	
				return 1;
			}
		}

		return -3;
	}
	
	/**
	 * Finishes a student login: checks the app version, saves the student either as the only
	 * account or merged into the multi-student lists, registers for push, and schedules
	 * MainListTab unless an update dialog is showing.
	 */
	public void studentLoginCommon(String akey, int myInstituteVersion, int myInstituteSoftVersion) {
		bVersionPopup = false;
		
		iLevel = 2;
		PackageInfo info = null;
		try {
			info = getPackageManager().getPackageInfo(getApplicationInfo().packageName, 0);
			int currentVersionCode = info.versionCode;
			if (myInstituteVersion > currentVersionCode) {
				mMainHandler.sendEmptyMessage(7);
				bVersionPopup = true;
				// A mandatory update returns before saving, so the stored login stays as it was.
				return;
			} else if (myInstituteSoftVersion > currentVersionCode) {
				mMainHandler.sendEmptyMessage(17);
				bVersionPopup = true;
			}
		} catch (NameNotFoundException e) {
		}

		SharedPreferences pref = 
				getSharedPreferences("G1230AC560", MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();		
		myApp.iLevel = iLevel;
		myApp.fromShare = false;

		// A normal login overwrites storage with this one student at level 2.
		if ( noRefreshPreferences == false ) {
			
			edit.putInt("iLevel", iLevel);
			edit.putString("myAccessKey", akey);
			edit.putString("myStudentName", myStudentName);
			edit.putString("myStudentID", ""+myStudentID);
			edit.putString("myDivisionID", ""+myDivisionID);
			edit.putString("myInstituteID", ""+myInstituteID);
			
			edit.commit();
			
			String level_key = iLevel
					+ "\n"
					+ akey
					+ "\n"
					+ myStudentName
					+ "\n"
					+ myStudentID
					+ "\n"
					+ myDivisionID
					+ "\n"
					+ myInstituteID;
			
			try
			{
				File f_key = new File( getFilesDir().getAbsolutePath(), "pref.sto" );
				if(!f_key.exists()) { f_key.createNewFile();}
				FileOutputStream output = openFileOutput("pref.sto",MODE_PRIVATE);
				byte[] outBytes = level_key.getBytes();
				output.write(outBytes);
				output.close();
			}
			catch(IOException e){}
	
		}
		else {
			
			String sname = "";
			String sid = "";
			String did = "";
			String iid = "";
			String key = "";
			
			try
            {
                FileInputStream is = openFileInput("pref.sto");
                DataInputStream in = new DataInputStream(is);
                BufferedReader br = new BufferedReader(new InputStreamReader(in));
                
                br.readLine();
                  
                String strLine2 = br.readLine();
                String strLine3 = br.readLine();
                String strLine4 = br.readLine();
                String strLine5 = br.readLine();
                String strLine6 = br.readLine();
                br.close();
                
                
                if ( strLine2 != null ) key = strLine2;
                if ( strLine3 != null ) sname = strLine3;
                if ( strLine4 != null ) sid = strLine4;
                if ( strLine5 != null ) did = strLine5;
                if ( strLine6 != null ) iid = strLine6;
                
            }
            catch(IOException e)
            {
            }
			
			String key2 = pref.getString("myAccessKey", "");
			String sname2 = pref.getString("myStudentName", "");
			String sid2 = pref.getString("myStudentID", "");
			String did2 = pref.getString("myDivisionID", "");
			String iid2 = pref.getString("myInstituteID", "");
			  
			if ( key2 .equals("" ) ) key2 = key;
			if ( sname2 .equals("" ) ) sname2 = sname;
			if ( sid2 .equals("" ) ) sid2 = sid;
			if ( did2 .equals("" ) ) did2 = did;
			if ( iid2 .equals("" ) ) iid2 = iid;
			
			String sid_list[] = sid2 .split("_");
			String sname_list[] = sname2 .split("_And_Ro_");
			String did_list[] = did2 .split("_");
			
			
			String newSid = "";
			String newSname = "";
			String newDid = "";
			
			// Rebuilds names and division IDs, replacing only the current student's entries with
			// fresh server values. Trace: IDs "11_42", names "Ann_And_Ro_Bo", student 42 named
			// "Bob" gives "Ann_And_Ro_Bob".
			for ( int i=0; i < sid_list.length; i++ )
			{   
				if ( Integer.parseInt(sid_list[i]) == myStudentID ) {
					newSname = newSname + "_And_Ro_" + myStudentName;
					newDid = newDid + "_" + myDivisionID;
				}
				else {
					newSname = newSname + "_And_Ro_" + sname_list[i];
					newDid = newDid + "_" + did_list[i];
				}
			}
			
			
			newSname = newSname .substring(8);
			newDid = newDid .substring(1);

			// Keys, student IDs and institute IDs are saved unchanged, and the level goes back to
			// 5 so the next launch shows the chooser again.
			edit.putInt("iLevel", 5);
			edit.putString("myAccessKey", key2);
			edit.putString("myStudentName", newSname);
			edit.putString("myStudentID", sid2);
			edit.putString("myDivisionID", newDid);
			edit.putString("myInstituteID", iid2);
			edit.commit();
			
			
			String level_key = "5\n" + key2 + "\n" + newSname + "\n" + sid2 + "\n" + newDid + "\n" + iid2;
			
			myApp.fromShare = false;
			
			try
	        {
				File f_key = new File( getFilesDir().getAbsolutePath(), "pref.sto" );
				if(!f_key.exists()) { f_key.createNewFile();}
	    	    FileOutputStream output = openFileOutput("pref.sto",MODE_PRIVATE);
	    	    byte[] outBytes = level_key.getBytes();
	    	    output.write(outBytes);
	    	    output.close();
	        }
	        catch(IOException e){}
		}
		
		GCMRegistrar.checkDevice(getApplicationContext());
		GCMRegistrar.checkManifest(getApplicationContext());
		final String regId = GCMRegistrar.getRegistrationId(getApplicationContext());
		if ("".equals(regId)) {
			edit = getSharedPreferences("G1230AC560", MODE_PRIVATE).edit();
			edit.putInt("GCMsID", myStudentID);
			edit.putInt("GCMdID", myDivisionID);
			edit.putInt("GCMiID", myInstituteID);
			edit.commit();
			GCMRegistrar.register(getApplicationContext(), "YOUR_GCM_SENDER_ID");
		} else {
			edit = getSharedPreferences("G1230AC560", MODE_PRIVATE).edit();
			edit.putString("myRegistrationID", regId);
			edit.commit();
		}
		
		if(!bVersionPopup) {
			// With an update dialog showing, navigation waits for that dialog's Cancel button.
			mMainHandler.postDelayed(delayedDisappearStudent, 100); 
		}

		return;
	}

	/**
	 * Looks up an institute by manager key, with the same return codes as loginAdmin, and also
	 * records the manager ID used by readListData for division data.
	 */
	public int loginManager(String akey) {
		xml = DBHandler.SelectInstituteInfoByManagerKeyQ("http://dbserver2.service.example", akey, 5);
		if ( xml == "" ) {
			xml = DBHandler.SelectInstituteInfoByManagerKey("http://dbserver2.service.example", akey, 5);
		}

		if ( xml == "" ) return -1;
		else {
			institutes = Helper.getXMLNodeList(xml);
			if (institutes == null);
			else if (institutes.getLength() == 0) return 0;
			else {
				Node item = institutes.item(0);
				NamedNodeMap Attrs = item.getAttributes();

				myInstituteID = Integer.parseInt(Attrs.item(0).getNodeValue());
				myInstituteName = Attrs.item(1).getNodeValue();
				myInstituteLimit = Integer.parseInt(Attrs.item(2).getNodeValue());
				int myInstituteVersion = Integer.parseInt(Attrs.item(3).getNodeValue());
				int myInstituteSoftVersion = Integer.parseInt(Attrs.item(5).getNodeValue());
				myManagerID = Integer.parseInt(Attrs.item(6).getNodeValue());
				myApp.Customization = Integer.parseInt(Attrs.item(7).getNodeValue());

				// A blocked manager login shows the contact-institute dialog, unlike admin, which
				// shows contact-admin.
				if ( myApp.Customization < 0 ) {
					mMainHandler.sendEmptyMessage(1100);
					return -2;
				}

				myInstituteStartDate = Attrs.item(4).getNodeValue();

				bVersionPopup = false;
				iLevel = 3;
				PackageInfo info = null;
				try {
					info = getPackageManager().getPackageInfo(getApplicationInfo().packageName, 0);
					int currentVersionCode = info.versionCode;
					if (myInstituteVersion > currentVersionCode) {
						mMainHandler.sendEmptyMessage(7);
						bVersionPopup = true;
						return 1;
					} else if (myInstituteSoftVersion > currentVersionCode) {
						mMainHandler.sendEmptyMessage(17);
						bVersionPopup = true;
					}
				} catch (NameNotFoundException e) {
				}

				SharedPreferences pref = getSharedPreferences("G1230AC560", MODE_PRIVATE); 
				SharedPreferences.Editor edit = pref.edit();
				edit.putInt("iLevel", iLevel);
				edit.putString("myAccessKey", akey);
				edit.putBoolean("bNameSort", myApp.bNameSort);
				myApp.iLevel = iLevel;
				myApp.myInstituteAccessKey = akey;
				edit.commit();

				String level_key = iLevel + "\n" + akey;
				  
				try
		        {
					File f_key = new File( getFilesDir().getAbsolutePath(), "pref.sto" );
					if(!f_key.exists()) { f_key.createNewFile();}
		    	    FileOutputStream output = openFileOutput("pref.sto",MODE_PRIVATE);
		    	    byte[] outBytes = level_key.getBytes();
		    	    output.write(outBytes);
		    	    output.close();
		        }
		        catch(IOException e){}

				
				GCMRegistrar.checkDevice(getApplicationContext());
				GCMRegistrar.checkManifest(getApplicationContext());
				final String regId = GCMRegistrar.getRegistrationId(getApplicationContext());
				// Manager logins store the negated manager ID as the division value, where admin
				// logins store -1.
				if ("".equals(regId)) {
					edit = getSharedPreferences("G1230AC560", MODE_PRIVATE).edit();
					edit.putInt("GCMsID", -1);
					edit.putInt("GCMdID", -myManagerID);
					edit.putInt("GCMiID", -myInstituteID);
					edit.commit();
					GCMRegistrar.register(getApplicationContext(), "YOUR_GCM_SENDER_ID");
				} else {
					edit = getSharedPreferences("G1230AC560", MODE_PRIVATE).edit();
					edit.putString("myRegistrationID", regId);
					edit.commit();
				}

				if(readListData()){
					if(!bVersionPopup) {
						mMainHandler.postDelayed(delayedDisappear, 100);
					}
					return 1;
				}
				else  {
					serverFailAndFinish();
					return -1;
				}
			}
		}

		return -3;
	}

	
	/**
	 * Clears every trace of a login: unregisters push, resets the level, empties preferences and
	 * deletes pref.sto, then hides progress and shows the wrong-key screen.
	 */
	public void doInitLogin() {
		
		if (GCMRegistrar.isRegistered(getApplicationContext())) {
			GCMRegistrar.unregister(getApplicationContext());
		}
		 
		iLevel = 0;
		
	    SharedPreferences pref = getSharedPreferences("G1230AC560", MODE_PRIVATE);
	    SharedPreferences.Editor edit = pref.edit();
	    edit.clear();
	    edit.commit();
	    
	    File f_key = new File( getFilesDir().getAbsolutePath(), "pref.sto" ); 
					    if( f_key.exists() ){
					    	f_key.delete(); 
					    }
	    
	    // Hide-progress is queued before message 2 so the key entry layout it builds starts with
	    // no spinner showing.
	    mMainHandler.sendEmptyMessage(4);
	    mMainHandler.sendEmptyMessage(2);		
	    
	}
	
	/**
	 * Daemon thread, so a login still running does not keep the process alive.
	 */
	public void startThread() {
		mThread = new Thread(initialization);
		mThread.setDaemon(true);
		mThread.start();
	}
	    
	public Runnable initialization = new Runnable() {
		public void run() {
			// Gives this new worker thread a Looper; each login runs on a new thread, so prepare
			// is called only once per thread.
			Looper.prepare();
			
			ConnectivityManager cmgr =
					(ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);

					NetworkInfo netInfo_wifi = cmgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					NetworkInfo netInfo_3g = cmgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

					// Without Wi-Fi or mobile data, the network-failure dialog is shown and no
					// lookup is made.
					if(netInfo_wifi.isConnected()||(netInfo_3g != null && netInfo_3g.isConnected()))
					{
						// 키체크
						startTime = System.currentTimeMillis();

					switch (iLevel) {
					case 1:
						String akey = keyRecorded;
						int loginResult = loginAdmin(akey);
						// A positive result needs nothing more here: the login method has already
						// scheduled navigation or an update dialog, and -2 has already shown its
						// dialog.
						if ( loginResult > 0 );
						else if ( loginResult == -2 ) return;
						else {
							if ( loginResult < 0 ) {
								networkFailAndFinish();
								return;
							}
							// A zero result means the saved key no longer matches, so the stored
							// login is wiped and the user is asked for a key again.
							doInitLogin();
						}
						
						break;
					case 2:
						akey = keyRecorded;
						loginResult = loginStudent(akey);
						if ( loginResult > 0 );
						else if ( loginResult == -2 ) return;
						else {
							if ( loginResult < 0 ) {
								networkFailAndFinish();
								return;
							}
							doInitLogin();
						}
						break;
					case 3:
						akey = keyRecorded;
						loginResult = loginManager(akey);
						if ( loginResult > 0 );
						else if ( loginResult == -2 ) return;
						else {
							if ( loginResult < 0 ) {
								networkFailAndFinish();
								return;
							}
							doInitLogin();
						}
						break;
					case 0:
					default:
						// A new key is tried as admin, then manager, then student; a zero result
						// moves to the next role, and only a zero from all three wipes state and
						// shows wrong-key.
						EditText key = (EditText)findViewById(R.id.keyinput);
						akey = key.getText().toString() ;
						loginResult = loginAdmin(akey);
						if ( loginResult > 0 );
						else if ( loginResult == -2 ) return;
						else {
							if ( loginResult < 0 ) {
								networkFailAndFinish();
								return;
							}
							loginResult = loginManager(akey);
							if ( loginResult > 0 );
							else if ( loginResult == -2 ) return;
							else {
								if ( loginResult < 0 ) {
									networkFailAndFinish();
									return;
								}
								loginResult = loginStudent(akey);
								if ( loginResult > 0 ) ;
								else if ( loginResult == -2 ) return;
								else {
									if ( loginResult < 0 ) {
										networkFailAndFinish();
										return;
									}
									doInitLogin();
								}
							}
						}
						
						break;
					}
						
					}
					else
					{
						networkFailAndFinish();
					}
				}	
	};
	
	/**
	 * Sends message 0, whose dialog finishes the activity when confirmed.
	 */
	public void networkFailAndFinish() {
		mMainHandler.sendEmptyMessage(0);
	}
	
	public void serverFailAndFinish() {
		mMainHandler.sendEmptyMessage(1);
	}
	
	/**
	 * Opens MainTab for admin and manager logins once two seconds have passed since the login
	 * began. Trace: a login taking 700 ms reposts this runnable after 1300 ms.
	 */
	public Runnable delayedDisappear = new Runnable() {
		public void run() {

			if ( bBack == true ) 
				finish();
			else {
				endTime = System.currentTimeMillis();
				Intent i = new Intent(Intro.this, MainTab.class);
				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); 
				// The institute list goes through the application object while the smaller values
				// travel as intent extras.
				myApp.t_student_data_xml = xmlData;
				
				i.putExtra("InstituteID", myInstituteID);
				i.putExtra("InstituteLimit", myInstituteLimit);
				i.putExtra("InstituteStartDate", myInstituteStartDate);
				i.putExtra("divisionInfo", divisionInfo);
				i.putExtra("ManagerID", myManagerID);
				
	
				if((endTime - startTime) > 2000L) 
				{
					startActivity(i);
					finish();
				}
				else
		        {
		            // Runs again once the two seconds are up; Back removes it meanwhile.
		            mMainHandler.postDelayed(this, 2000L - (endTime - startTime));
		        }
			}
		}
	};

	/**
	 * Opens MainListTab for student logins after the same two-second minimum, first stopping a
	 * running service of this package named AlarmReceiveService.
	 */
	public Runnable delayedDisappearStudent = new Runnable() {
		public void run() {

			if ( bBack == true ) 
				finish();
			else {
				endTime = System.currentTimeMillis();
				
				ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
				List<ActivityManager.RunningServiceInfo> info = manager.getRunningServices(Integer.MAX_VALUE);

				Iterator<ActivityManager.RunningServiceInfo> iterator = info.iterator();
	            while (iterator.hasNext()) {
	                ActivityManager.RunningServiceInfo runningTaskInfo = iterator.next();
	                
	                if (runningTaskInfo.service.getClassName().equals(getPackageName() + ".service.AlarmReceiveService")) {
	                	Intent it = new Intent();
	    				it.setComponent(runningTaskInfo.service);
	    				stopService(it);
	    				break;
	                }
	            }
	            
				Intent i = new Intent(Intro.this, MainListTab.class);
				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); 
				i.putExtra("StudentName", myStudentName); 
				i.putExtra("StudentKey", keyRecorded);
				i.putExtra("StudentID", myStudentID);
				i.putExtra("DivisionID", myDivisionID);
				i.putExtra("DivisionName", myDivisionName);
				i.putExtra("InstituteID", myInstituteID);
				if ( bTabBulletin == true ) i.putExtra("bTabBulletin", true);
				if ( toAll == true ) i.putExtra("ToALL", true);
				if ( bQna == true ) i.putExtra("bQna", true);
				

				if((endTime - startTime) > 2000L) 
				{
					startActivity(i);
					finish();
				}
				else
		        {
		            // Runs again once the two seconds are up; Back removes it meanwhile.
		            mMainHandler.postDelayed(this, 2000L - (endTime - startTime));
		        }
			}
		}
	};
	
	/**
	 * Fetches the institute list using the level and key already stored in myApp, and division
	 * data only for levels 1 and 3; returns false when the list is the empty literal.
	 */
	public boolean readListData() {
		 xmlData = DBHandler.SelectInstitutesInfoData("http://dbserver2.service.example", myInstituteID, myApp.bNameSort, myApp.myInstituteAccessKey, myApp.iLevel);
			
	    if ( myApp.iLevel == 1) {
	    	divisionInfo = DBHandler.SelectDivisionInfoByInstitute("http://dbserver2.service.example", myInstituteID, myApp.iLevel);
	    }
	    else if ( myApp.iLevel == 3) {
	    	divisionInfo = DBHandler.SelectDivisionInfoByManager("http://dbserver2.service.example", myManagerID, myApp.iLevel);
	    }

		 if ( xmlData == "" ) return false;
		 else return true;
	}
	
	@Override  
    public void onBackPressed() {
        super.onBackPressed();  
        bBack = true;
        
        if ( mMainHandler != null ) {
	        mMainHandler.removeCallbacks(delayedDisappear);
	        mMainHandler.removeCallbacks(delayedDisappearStudent);
        }
    }     
}
