/*
 * Shows one student's content entries as a paged list, fetched as XML from a content server, with
 * thumbnails loaded in the background. onCreate reads the student's identity from the intent or
 * from saved state. It then runs `initialization` on a daemon thread; the XML it fetches goes
 * through `handler` to setContentList on the main thread, which parses each row into a ContentData
 * in `list` and queues thumbnails that come back through imageHandler by list index. Scrolling to
 * the "more" row loads the next page after `contentID`, and an update pulls entries newer than the
 * first item. Writing and Contents report edits back through onActivityResult. Non-admin users can
 * also add or switch students kept in shared preferences and in pref.sto.
 */
package com.lorriza.g1230ac.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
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
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MainList extends Activity {
	private final static String TAG = "MainList";	
	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them to tell a new
	 * entry from Writing apart from an edit, save or delete in Contents.
	 */
	private final static int WRITING = 0;
	private final static int CONTENT = 2;
	private final static String SERVER = "http://content-host.example";
	public static MainList context = null;
	
	/**
	 * Backing list shared by reference with listAdapter, newest entry at index 0. After a full
	 * page it ends in a bMore placeholder row. Positions double as keys for thumbnail callbacks
	 * and as the Index extra sent to Contents, so an insert at the top shifts every key by one.
	 */
	public ArrayList<ContentData> list = null;

	public MainListAdapter listAdapter;
	public ListView mListView;

	/**
	 * Identity of the shown student, filled in onCreate from the intent or from the saved bundle
	 * and passed on to Writing and Contents.
	 */
	public String studentName = "", studentKey = "";
	public int studentID = -1, myInstituteID;
	public int divisionID = -1;
	public String divisionName = "", student_data_xml;
	/**
	 * Set true only after CleanUp's refetch; together with bWriting and bForceUpdate it chooses
	 * RESULT_OK over RESULT_CANCELED.
	 */
	public boolean bModified = false;
	/**
	 * Derived from myApp.iLevel: levels 1 and 3 give true, any other level gives false. It picks
	 * the server query, the attribute layout that is parsed, the Writing button look, and whether
	 * the add/switch controls are set up.
	 */
	public boolean bAdmin = true;
	/**
	 * Set after Writing returns an entry, so that Back refetches the institute data before it
	 * finishes.
	 */
	public boolean bWriting = false;
	/**
	 * True when the last page came back full (16 rows), meaning a placeholder "more" row was
	 * appended.
	 */
	private boolean bListAdd = false;

	/**
	 * Paging cursor: the id of the last row parsed by setContentList, sent with the next page
	 * request. It starts at 0 for the first page.
	 */
	private int contentID = 0;
	/**
	 * Cursor value of the last "more" load that was started. onScroll fires repeatedly at the
	 * bottom, and this stops one cursor from being loaded twice.
	 */
	private int oldContentID = 0;
	
	/**
	 * Counters handed to Writing and Contents and taken back from their results, with local
	 * increments as fallbacks.
	 */
	public int ContentsCount = 0, SaveCount = 0;
	/**
	 * Set when Contents reports a delete or a save, so that Back refetches the institute data as
	 * it does after writing.
	 */
	public boolean bForceUpdate = false;

	AndromedaApplication myApp = null;
	Thread mThread = null;
	/**
	 * Created on the main thread in onCreate, so runnables posted from workers (adapter refresh,
	 * CleanUp continuation) run on the UI thread.
	 */
	private Handler listHandler = null;
	
	
	/**
	 * Filled by the switch-student worker from the server reply and read by mMainHandler case 6 to
	 * start MainListTab for that student.
	 */
	String divisionInfo = "";
	int switchStudentID = 0;
	String switchStudentName = "";
	int switchDivisionID = 0;
	String switchDivisionName = "";
	int switchInstituteID = 0;
	String switchKeyRecorded = "";
	
	/**
	 * Main-thread handler for the add and switch flows. The codes are: 0 duplicate key, 1 wrong
	 * key or no rows, 2 add succeeded, 3 server unreachable (closes the list), 5 show progress, 6
	 * open MainListTab with the switched student.
	 */
	private Handler mMainHandler = null;
	/**
	 * Created only by message 5 and stopped by codes 0, 1, 2, 3 and 6. Each flow sends 5 from the
	 * UI thread before starting its worker, so it is queued ahead of any reply.
	 */
	SnsProgress mSnsProgress = null;
	
	@Override
	public void onResume() {
		super.onResume();
		// Clears the push notification with id NEW_MESSAGE now that the list is in front.
		NotificationManager nm = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
		
		nm.cancel(GCMIntentService.NEW_MESSAGE);

		// bRefresh is set outside this class. It is cleared right after the update thread starts,
		// so one request causes one fetch.
		if(myApp.bRefresh)
		{
			startThreadUpdateItem();
			myApp.bRefresh = false;
		}
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		boolean bRefresh = intent.getBooleanExtra("Refresh", false);
		if(bRefresh)
		{
			// The flag is raised and lowered around the call. startThreadUpdateItem only starts a
			// thread, so the flag is already false again when the worker runs.
			myApp.bRefresh = true;
			startThreadUpdateItem();
			myApp.bRefresh = false;
		}

	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
    	super.onSaveInstanceState(outState);
		
		outState.putInt("InstituteID", myInstituteID);
	    outState.putString("StudentName", studentName);
        outState.putString("StudentKey", studentKey);
	    outState.putInt("StudentID", studentID);
	    outState.putInt("DivisionID", divisionID);
        outState.putString("DivisionName", divisionName);
        
        outState.putInt("ContentsCount", ContentsCount);
        outState.putInt("SaveCount", SaveCount);

        outState.putString("divisionInfo", divisionInfo);
        
        // Level and institute access key live on myApp, not on this activity. onCreate and
        // onRestoreInstanceState write them back into myApp.
        outState.putString("InstituteAccessKey", myApp.myInstituteAccessKey);
		outState.putInt("iLevel", myApp.iLevel);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restore UI state from the savedInstanceState.
        // This bundle has also been passed to onCreate.
    	super.onRestoreInstanceState(savedInstanceState);
    	
		myInstituteID = savedInstanceState.getInt("InstituteID", -1);
		studentName = savedInstanceState.getString("StudentName");
		studentKey = savedInstanceState.getString("StudentKey");
		studentID = savedInstanceState.getInt("StudentID", -1);
		divisionID = savedInstanceState.getInt("DivisionID", -1);
		divisionName = savedInstanceState.getString("DivisionName");
		
        
        ContentsCount = savedInstanceState.getInt("ContentsCount", 0);
        SaveCount = savedInstanceState.getInt("SaveCount", 0);
        divisionInfo = savedInstanceState.getString("divisionInfo");

		myApp.myInstituteAccessKey = savedInstanceState.getString("InstituteAccessKey");
    	myApp.iLevel = savedInstanceState.getInt("iLevel", myApp.iLevel);

		// Recomputes the role from the restored level with the same 1-or-3 rule as onCreate. This
		// runs after onCreate, which has already used bAdmin to build the screen.
		if((myApp.iLevel == 1) || (myApp.iLevel == 3))
		{
			bAdmin = true;
		}
		else
		{
			bAdmin = false;
		}

    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// myApp must be set before anything else, because the lifecycle callbacks and the result
		// handling dereference it.
		myApp = ((AndromedaApplication) getApplication());
		myApp.bRefresh = false;
		bWriting = false;
		
		// Bound to the main thread's looper because onCreate runs there; setListUpdate and CleanUp
		// rely on that.
		listHandler = new Handler();
		
		if (savedInstanceState == null) {

			// Fresh start: the role comes from the level currently held by the application.
			if((myApp.iLevel == 1) || (myApp.iLevel == 3))
			{
				bAdmin = true;
			}
			else
			{
				bAdmin = false;
			}
			
			// retrieve data using helper
			Intent i = getIntent();
			
			if (i != null) {
				// The int defaults are the fields' current values. A missing StudentID or
				// DivisionID therefore stays -1, and a missing InstituteID stays 0.
				myInstituteID = i.getIntExtra("InstituteID", myInstituteID);
				studentName = i.getStringExtra("StudentName");
				studentKey = i.getStringExtra("StudentKey");
				studentID = i.getIntExtra("StudentID", studentID);
				divisionID = i.getIntExtra("DivisionID", divisionID);
				divisionName = i.getStringExtra("DivisionName");

		        ContentsCount = i.getIntExtra("ContentsCount", 0);
		        SaveCount = i.getIntExtra("SaveCount", 0);

		        divisionInfo = i.getStringExtra("divisionInfo");
			}
		} else {			
			myInstituteID = savedInstanceState.getInt("InstituteID", -1);
			studentName = savedInstanceState.getString("StudentName");
			studentKey = savedInstanceState.getString("StudentKey");
			studentID = savedInstanceState.getInt("StudentID", -1);
			divisionID = savedInstanceState.getInt("DivisionID", -1);
			divisionName = savedInstanceState.getString("DivisionName");

	    	// Read twice with different defaults. If "iLevel" is absent, the first read sets 1 and
	    	// the second keeps it, so a bundle without a level restores an admin view.
	    	myApp.iLevel = savedInstanceState.getInt("iLevel", 1);
			
	        ContentsCount = savedInstanceState.getInt("ContentsCount", 0);
	        SaveCount = savedInstanceState.getInt("SaveCount", 0);
	        
	        divisionInfo = savedInstanceState.getString("divisionInfo");

			myApp.myInstituteAccessKey = savedInstanceState.getString("InstituteAccessKey");
	    	myApp.iLevel = savedInstanceState.getInt("iLevel", myApp.iLevel);

			if((myApp.iLevel == 1) || (myApp.iLevel == 3))
			{
				bAdmin = true;
			}
			else
			{
				bAdmin = false;
			}
		}

		mMainHandler = new Handler()
		{
		    public void handleMessage(Message msg) 
		    {
		       switch (msg.what) 
		       {
		       case 0:

					// Each reply code first stops the progress that message 5 created earlier.
					mSnsProgress.stop();
					new AlertDialog.Builder(MainList.this)
								  .setTitle(getResources().getString(R.string.wrong))
								  .setMessage(getResources().getString(R.string.alreadyregisered))
								  .setPositiveButton(getResources().getString(R.string.confirm), null)
								  .show();
					
					break;
		       case 1:

					mSnsProgress.stop();
					new AlertDialog.Builder(MainList.this)
								  .setTitle(getResources().getString(R.string.wrong))
								  .setMessage(getResources().getString(R.string.wrongkey))
								  .setPositiveButton(getResources().getString(R.string.confirm), null)
								  .show();
					
					break;
		       case 2:

					mSnsProgress.stop();
					Toast.makeText(MainList.this, getResources().getString(R.string.addsuccess), Toast.LENGTH_SHORT).show();

					// After a successful add there are at least two students, so switching becomes
					// possible even though the switch button started hidden.
					Button btnSwitch = (Button) findViewById(R.id.btnSwitch);
					btnSwitch.setVisibility(View.VISIBLE);
										
					break;
		       case 3:
					mSnsProgress.stop();
					
					new AlertDialog.Builder(MainList.this)
					.setTitle("Warning")
					.setMessage(getResources().getString(R.string.serverunavailable))
					.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Confirming the dialog closes the list, because the chosen student
							// could not be loaded.
							finish();
						}
					}).show();
					
					break;
		       case 5:

					// A new progress object each time; the previous one has already been stopped
					// by its reply code.
					mSnsProgress = new SnsProgress(MainList.this);
					mSnsProgress.start();
					
					break;
		       case 6:

					mSnsProgress.stop();
					
					// The switch* fields were written on the worker before message 6 was sent.
					// This list closes, and MainListTab is started single-top with the new
					// student's identity.
					MainList.this.finish();
			       	Intent intent = new Intent(MainList.this, MainListTab.class);
			       	intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.putExtra("StudentName", switchStudentName);
					intent.putExtra("StudentKey", switchKeyRecorded);
					intent.putExtra("StudentID", switchStudentID);
					intent.putExtra("DivisionID", switchDivisionID);
					intent.putExtra("DivisionName", switchDivisionName);
					intent.putExtra("InstituteID", switchInstituteID);
					startActivity(intent);
					
					break;
		       }
		    }
		};

		// The layout must be set before any findViewById below.
		setContentView(R.layout.mainlist);

		TextView tvName = (TextView) findViewById(R.id.name);
		tvName.setText(studentName);

		// Only the button background depends on the role; the click action below is the same for
		// both.
		if (!bAdmin) {
			Button btnWriting = (Button) findViewById(R.id.btnWriting);
			btnWriting.setBackgroundResource(R.drawable.sel_mompic);
		}
		else
		{
			Button btnWriting = (Button) findViewById(R.id.btnWriting);
			btnWriting.setBackgroundResource(R.drawable.sel_writing);
		}
		
		Button btnWriting = (Button) findViewById(R.id.btnWriting);

		// Opens Writing with the current counters. The new entry comes back through the WRITING
		// case of onActivityResult.
		btnWriting.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				Intent intent = new Intent(MainList.this, Writing.class);
				intent.putExtra("ContentsCount", ContentsCount);
				intent.putExtra("SaveCount", SaveCount);
				intent.putExtra("StudentName", studentName);
				intent.putExtra("StudentID", studentID);
				intent.putExtra("InstituteID", myInstituteID);
				startActivityForResult(intent, WRITING);
			}
		});

		// Non-admin users get controls to add another student by access key and to switch between
		// the stored ones.
		if (!bAdmin) {
			LinearLayout ml = (LinearLayout) findViewById(R.id.MainLayout);
			LinearLayout ll = (LinearLayout) findViewById(R.id.btnLayout);
			// When the lowest bit of the app's Customization value is set, the whole button row is
			// removed from the main layout.
			if((((AndromedaApplication) getApplication()).Customization & 0x00000001) != 0)
			{
				ml.removeView(ll);
			}

			// registered student names are stored joined with "_And_Ro_"
			SharedPreferences pref = getSharedPreferences("G1230AC560", MODE_PRIVATE);
            String studentNames = pref.getString("myStudentName", "");
            // An empty preference splits into one empty name, so the switch button stays hidden
            // until two names exist; for example "A_And_Ro_B" gives 2 and shows it.
            String[] nameList = studentNames.split("_And_Ro_");
            
			Button btnSwitch = (Button) findViewById(R.id.btnSwitch);
            
            if(nameList.length >= 2)
            {
            	btnSwitch.setVisibility(View.VISIBLE);
            }

            btnSwitch.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				
    				// Preferences are re-read on each click because the add flow may have appended
    				// a student since onCreate.
    				SharedPreferences pref = getSharedPreferences("G1230AC560", MODE_PRIVATE);
    	            String accessKeys = pref.getString("myAccessKey", "");
    	            String studentNames = pref.getString("myStudentName", "");
    	            final String[] nameList = studentNames.split("_And_Ro_");
    	            
            	    AlertDialog.Builder alt_bld = new AlertDialog.Builder(MainList.this);
            	    
        	    	// The only button is labelled cancel and just closes the chooser.
        	    	alt_bld.setPositiveButton(getResources().getString(R.string.cancel),
        	    			new DialogInterface.OnClickListener() {
        	    			public void onClick(DialogInterface dialog, int whichButton) {
        	    				dialog.dismiss();
        	    			}
        	    	});
            	    
            	    alt_bld.setIcon(R.drawable.icon);
            	    alt_bld.setTitle(getResources().getString(R.string.choosekid));
            	    // Nothing is preselected (-1). The picked position indexes the "_"-separated
            	    // key list, so names and keys must be stored in the same order. For example,
            	    // keys "k1_k2" with names "A_And_Ro_B" and a pick of 1 selects k2.
            	    alt_bld.setSingleChoiceItems(nameList, -1, new DialogInterface.OnClickListener() {
            	        public void onClick(DialogInterface dialog, int item) {
            	        	dialog.dismiss();
            	        	
        	            	final String[] keyList = accessKeys.split("_");
            	        	// Final copy for the worker; switchKeyRecorded keeps the same key for
            	        	// case 6.
            	        	final String keyRecorded = keyList[item];
            	        	
            	        	switchKeyRecorded = keyList[item];
            	        	mMainHandler.sendEmptyMessage(5);
            	        	
            				Thread tr1 = new Thread(new Runnable() {
            					public void run() {
        							
            						// The Q query is tried first and the other one only if the
            						// reply is empty. If both are empty the server is treated as
            						// unreachable (code 3), which ends this activity.
            						String xml = DBHandler.SelectStudentInfoByKeyQ(SERVER, keyRecorded, 5);

            						if(xml == "")
            	    		  		{
            	    		  			xml = DBHandler.SelectStudentInfoByKey(SERVER, keyRecorded, 5);
            	    		  		}
            						
            	    		  		if(xml == "")
            	    			   	{
            	    			   		mMainHandler.sendEmptyMessage(3);
            	    		  		}
            				   		else
            				   		{
            				   			NamedNodeMap Attrs;
        				           
        				   				// Only the first returned node is used, and its attributes
        				   				// are read by position: 0 student id, 1 name, 2 division
        				   				// id, 3 division name, 4 institute id.
        				   				NodeList institutes = Helper.getXMLNodeList(xml);

        				   				// A reply with no rows means the stored key matched
        				   				// nothing, reported as code 1.
        				   				if(institutes == null || institutes.getLength() == 0)
										{
                	            			mMainHandler.sendEmptyMessage(1);
        				           			return;
        			     				}

        				   				Node item = institutes.item(0);
        				   				
        				   				Attrs = item.getAttributes();
        				   					
        								switchStudentID = Integer.parseInt(Attrs.item(0).getNodeValue());
        								switchStudentName = Attrs.item(1).getNodeValue();
        								switchDivisionID = Integer.parseInt(Attrs.item(2).getNodeValue());
        								switchDivisionName = Attrs.item(3).getNodeValue();
        								switchInstituteID =  Integer.parseInt(Attrs.item(4).getNodeValue());

					           			mMainHandler.sendEmptyMessage(6);
            				   		}
            					}
            	    		});
                			tr1.start();
            	        }});

    	           	AlertDialog alert = alt_bld.create();
    	        	alert.show();

    			}
    		});
            
            Button btnAddAdditional = (Button) findViewById(R.id.btnAdd);
            
            // The add button is hidden by default in the layout and shown only for non-admin
            // users.
            btnAddAdditional.setVisibility(View.VISIBLE);

            btnAddAdditional.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {

    				// The dialog view is inflated once; the worker later reads the typed key from
    				// this same captured view after the dialog has closed.
    				LinearLayout linear = (LinearLayout) View.inflate(MainList.this, R.layout.groupadd_dialog, null);

            	    EditText et = (EditText)linear.findViewById(R.id.et_content);
            	    
                	// Rejects typed or pasted text that matches Helper.specialCharacters, so keys
                	// cannot carry those characters.
                	InputFilter[] filters = {filterAlphaNum};

    				et.setFilters(filters);

					new AlertDialog.Builder(MainList.this)
    				.setTitle(getResources().getString(R.string.addkid))
    				.setView(linear)
    				.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {

    					public void onClick(DialogInterface dialog, int whichButton) {
    						
    						dialog.dismiss();
    		        		mMainHandler.sendEmptyMessage(5);

    						Thread tr1 = new Thread(new Runnable() {
    							public void run() {
    								
    		            	    	EditText et = (EditText)linear.findViewById(R.id.et_content);
    		            			String newKey = et.getText().toString();
    		                    	
    		    				   	try {
    										// The key is URL-encoded before both the lookup and
    										// storage. Stored keys and the duplicate check below
    										// therefore use the encoded form.
    										newKey = URLEncoder.encode(newKey, "UTF-8");
    										
    									} catch (UnsupportedEncodingException e) {								
    									}
    		            				// Same two-step lookup as the switch flow, but here an
    		            				// empty reply is reported as a wrong key (code 1), not as
    		            				// a server failure.
    		            				String xml = DBHandler.SelectStudentInfoByKeyQ(SERVER, newKey, 5);

    		            				if(xml == "")
    		            	    		  {
    		            	    			  xml = DBHandler.SelectStudentInfoByKey(SERVER, newKey, 5);
    		            	    		  }
    		            				
    		            	    		  if(xml == "")
    		            	    		  {
    		            	    			  mMainHandler.sendEmptyMessage(1);
    		            	    		  }
    		    				   		  else
    		            	    		  {
    		    				   			NamedNodeMap Attrs;
    		            				           
		            				NodeList institutes = Helper.getXMLNodeList(xml);
		            				if(institutes == null || institutes.getLength() == 0)
		            				{
		            					mMainHandler.sendEmptyMessage(1);
		            					return;
		            				}

		            				Node item = institutes.item(0);
		            				
		            				Attrs = item.getAttributes();
		            					
		            				// Attributes are read by the same positions as in the switch
		            				// flow; only the ids and the name are kept for storage.
		            				int additionalStudentID = Integer.parseInt(Attrs.item(0).getNodeValue());
									String additionalStudentName = Attrs.item(1).getNodeValue();
									int additionalDivisionID = Integer.parseInt(Attrs.item(2).getNodeValue());
									Attrs.item(3).getNodeValue();
									int additionalInstituteID = Integer.parseInt(Attrs.item(4).getNodeValue());

    	    							   		SharedPreferences pref = getSharedPreferences("G1230AC560", MODE_PRIVATE);
    	    						
    	    							   		// All five default to empty, so a missing or short
    	    							   		// pref.sto leaves the later fallbacks empty instead
    	    							   		// of null.
    	    							   		String line2="", line3="", line4="", line5="", line6="";
    	    							   		
    	    							   	   	try {
    	    							   	   		FileInputStream input = openFileInput("pref.sto");
    	    									   	DataInputStream in = new DataInputStream(input);
    	    									   	
    	    									   	BufferedReader br = new BufferedReader(new InputStreamReader(in));
    	    									    
    	    									   	// The level line is skipped, because the file is
    	    									   	// always rewritten with level 5 below.
    	    									   	br.readLine();	// level

    	    									   	line2 = br.readLine();	// access_key
    	    									   	line3 = br.readLine();	// student_names
    	    									   	line4 = br.readLine();	// student_ids
    	    									   	line5 = br.readLine();	// division_ids
    	    									   	line6 = br.readLine();	// institute_ids
    	    									   	br.close();
    	    									    
    	    									   	// readLine returns null past the end of the file;
    	    									   	// those lines are turned into empty strings.
    	    									   	if(line2 == null) line2 = "";
    	    									   	if(line3 == null) line3 = "";
    	    									   	if(line4 == null) line4 = "";
    	    									   	if(line5 == null) line5 = "";
    	    									   	if(line6 == null) line6 = "";
    	    									   	
    	    							   	   	}
    	    								   	catch(IOException ioe)
    	    								   	{	
    	    								   	}
    	    							   	
    	    							   	String accessKeys = pref.getString("myAccessKey", "");
    	    							   	String studentNames = pref.getString("myStudentName", "");
    		            			   		String studentIDs = pref.getString("myStudentID", "");
    				            			String divisionIDs = pref.getString("myDivisionID", "");
    				            			String instituteIDs = pref.getString("myInstituteID", "");

    	    							   	// Preferences win. pref.sto only fills in a list that
    	    							   	// is empty in preferences, which makes the file a
    	    							   	// backup copy of the same data.
    	    							   	if(accessKeys.equals("")) accessKeys = line2;
    	    							   	if(studentNames.equals("")) studentNames = line3;
    	    							   	if(studentIDs.equals("")) studentIDs = line4;
    	    							   	if(divisionIDs.equals("")) divisionIDs = line5;
    	    							   	if(instituteIDs.equals("")) instituteIDs = line6;
    	    							   	
    		            			   		// Compares the encoded new key with every stored key.
    		            			   		// A match sends code 0 and stores nothing.
    		            			   		String[] keyList = accessKeys.split("_");

    		            			   		for (String key : keyList)
    		            			   		{
    		            			   			if(key.equals(newKey))
    		            			   			{
    						       	            	mMainHandler.sendEmptyMessage(0);
    						       	                return;
    		            			   			}
    		            			   		}
    		                  
						       	            SharedPreferences.Editor edit = pref.edit();

	    						       	    // Appends to five parallel lists so that position i
	    						       	    // names one student in all of them. For example, keys
	    						       	    // "k1" plus k2 give "k1_k2" and names "A" plus B give
	    						       	    // "A_And_Ro_B". From an empty start both begin with a
	    						       	    // separator ("_k2", "_And_Ro_B"), and the positions
	    						       	    // still line up.
	    						       	    accessKeys=accessKeys + "_" + newKey;
	    						       	    studentNames=studentNames + "_And_Ro_" + additionalStudentName;
	    						       	    studentIDs=studentIDs + "_" + additionalStudentID;
	    						       	    divisionIDs=divisionIDs + "_" + additionalDivisionID;
	    						       	    instituteIDs=instituteIDs + "_" + additionalInstituteID;

		            		                // The level is stored as 5 together with the lists;
		            		                // commit is synchronous, which is acceptable here
		            		                // because this runs on the worker.
		            		                edit.putInt("iLevel", 5);
		            		                edit.putString("myAccessKey", accessKeys);
		            		                edit.putString("myStudentName", studentNames);
		            		                edit.putString("myStudentID", studentIDs);
		            		                edit.putString("myDivisionID", divisionIDs);	
		            		                edit.putString("myInstituteID", instituteIDs);	
		        					      	edit.commit();				       	                

		            		                // Mirrors the preferences into pref.sto in the same
		            		                // line order the reader above expects: level, keys,
		            		                // names, student ids, division ids, institute ids.
		            		                String fileText = "5\n" + accessKeys + "\n" + studentNames + "\n" + studentIDs + "\n" + divisionIDs + "\n" + instituteIDs;

		            		                try {
		            								File prefFile = new File(getFilesDir().getAbsolutePath(), "pref.sto");
		            								
		            							    if(!prefFile.exists())
		            							    {
		            						       	    prefFile.createNewFile();
		            							    }
		            							    
		            								// openFileOutput with MODE_PRIVATE replaces the
		            								// whole file, so it always holds just the latest six
		            								// lines. getBytes uses the platform default charset.
		            								FileOutputStream output = openFileOutput("pref.sto", MODE_PRIVATE);
		            		
		            								byte[] outBytes = fileText.getBytes(); 
		            								output.write(outBytes); 
		            								output.close();
		            							}
		            							catch(IOException ioe){}
		            								    								
		            							// Registers the new student with the push service
		            							// under this device's current GCM registration id,
		            							// then reports success.
		            							final String regId = GCMRegistrar.getRegistrationId(getApplicationContext());
		            				            DBHandler.InsertPushItem(SERVER, regId, additionalStudentID, additionalDivisionID, additionalInstituteID);

		            				            mMainHandler.sendEmptyMessage(2);
    		            			}
    		            		}
    						});
    						tr1.start();
    					}
    				})
    				.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int whichButton) {
    						
    						dialog.dismiss();
    					}
    				}).show();
    			}
    		});
		}
		
		LinearLayout llayout = (LinearLayout) findViewById(R.id.llayout);
		TextView vi = (TextView) findViewById(R.id.group_name);
		// The group title view is not used on this screen and is removed from its parent.
		llayout.removeView(vi);

		mListView = (ListView) findViewById(R.id.iv_member);
		mListView.setDividerHeight(0);

		// The adapter holds this same ArrayList, so changes to `list` appear after
		// notifyDataSetChanged.
		list = new ArrayList<ContentData>();
		listAdapter = new MainListAdapter(MainList.this, list);
		mListView.setAdapter(listAdapter);

		// First page load. The daemon thread posts its XML to `handler`, and parsing then happens
		// on the main thread.
		mThread = new Thread(initialization);
		mThread.setDaemon(true);
		mThread.start();
		
		// When the app was started from a share, Writing opens at once; this method does not clear
		// fromShare.
		if(myApp.fromShare)
		{
			Intent intent = new Intent(MainList.this, Writing.class);
			intent.putExtra("ContentsCount", ContentsCount);
			intent.putExtra("SaveCount", SaveCount);
			intent.putExtra("StudentName", studentName);
			intent.putExtra("StudentID", studentID);
			intent.putExtra("InstituteID", myInstituteID);
			startActivityForResult(intent, WRITING);			
		}
	}

    /**
     * Returning "" drops the typed chunk and returning null accepts it unchanged. matches() tests
     * the whole chunk against the pattern, which is compiled again on every keystroke.
     */
    public InputFilter filterAlphaNum = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend ) {
                                
        	Pattern ps = Pattern.compile(Helper.specialCharacters);
        	
            if (ps.matcher(source).matches()) {
            	
				Toast.makeText(MainList.this, getResources().getString(R.string.nospecialcharacters), Toast.LENGTH_SHORT).show();
				return "";
            }
            
            return null;
        }
    };

	/**
	 * Installed when the "more" row is bound. onScroll fires often, so a load is requested
	 * whenever the last item is visible. For example, with 16 items (15 plus more), first visible
	 * 10 and 6 visible, 10+6 equals 16 and a load starts; startThreadMoreItem drops the repeats.
	 */
	public void setListViewScroll(final View viewMore) {
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				if (totalItemCount > 0) {
					if (firstVisibleItem + visibleItemCount == totalItemCount) {
						startThreadMoreItem(viewMore);
					}
				}
			}
		});
	}
	
	/**
	 * Network work runs on the calling worker; only the result string crosses to the main thread,
	 * as `what` 0 for a page.
	 */
	private Runnable initialization = new Runnable() {
		public void run() {
			handler.sendMessage(Message.obtain(handler, 0, 0, 0, setDownloadData()));
		}
	};

	/**
	 * Same as initialization, but with `what` 1 for newer entries, which go to
	 * setContentListUpdate.
	 */
	private Runnable initializationUpdate = new Runnable() {
		public void run() {
			handler.sendMessage(Message.obtain(handler, 1, 0, 0, setDownloadUpdateData()));
		}
	};

	/**
	 * Created during activity construction on the main thread, so parsing and list changes both
	 * happen on the UI thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				setContentList((String) msg.obj);
				break;
			case 1:
				setContentListUpdate((String) msg.obj);
				break;
			}
		}
	};
	
	/**
	 * Runs on a worker. The newest known id is the first item's contentID, or -1 when the list is
	 * empty, which asks the server for everything newer than nothing.
	 */
	private String setDownloadUpdateData() {
		
	  	int latestContentID = -1;
		
  		if (list.size() > 0)
  		{
			latestContentID = list.get(0).contentID;		
  		}
		
		String xml = DBHandler.SelectUpdatedContents(SERVER, studentID, latestContentID);
		
		return xml;
	}

	/**
	 * Parses entries newer than the top of the list and places them at the top. An empty reply
	 * shows the network-failure dialog, and the loading bar is hidden either way.
	 */
	public void setContentListUpdate(final String xml) {
		if(xml != "")
		{
			NamedNodeMap Attrs;
			int cnt, last;
	           
			// Any exception while parsing ends processing silently. Rows already inserted stay in
			// the list, and the loading bar is still hidden below.
			try
			{
				NodeList contents = Helper.getXMLNodeList(xml);
				
				if (contents != null && contents.getLength() != 0)
				{
					cnt = contents.getLength();
					last = contents.getLength() - 1;
					
					// Rows are walked last to first and each is inserted at 0, so server order is
					// kept at the top. For example, rows r0, r1, r2 are inserted as r2, then r1,
					// then r0, and the list starts r0, r1, r2.
					for (int j = last; j >= 0; j--) {
						String title, datetime, fileName, feedback;
						int cID, review, contentType, mPicCount;
						
						Node item = contents.item(j);
						
						Attrs = item.getAttributes();
						
						// Positional layout: 0 id, 1 title, 2 date, 3 file, 4 view count, 5
						// feedback, 6 content type, 7 picture count, 8 isSent, 9 feedback2, 10
						// bPar.
						cID = Integer.parseInt(Attrs.item(0).getNodeValue());
						title = Attrs.item(1).getNodeValue();
						datetime = Attrs.item(2).getNodeValue();
						fileName = Attrs.item(3).getNodeValue();
						review = Integer.parseInt(Attrs.item(4).getNodeValue());
						
						feedback = Attrs.item(5).getNodeValue();
						contentType = Integer.parseInt(Attrs.item(6).getNodeValue());
						mPicCount = Integer.parseInt(Attrs.item(7).getNodeValue());
						
						int isSent = Integer.parseInt(Attrs.item(8).getNodeValue());
						String feedback2 = Attrs.item(9).getNodeValue();
						
						ContentData cond = new ContentData(feedback2, cID, title,
								datetime, fileName, review, contentType, feedback, mPicCount, isSent);

						cond.bPar = Integer.parseInt(Attrs.item(10).getNodeValue());
								
						list.add(0, cond);
					}

			         mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
			         setListUpdate();
			         
					ImageDownloader imgDownloader = ImageDownloader.getInstance();

					// The new rows occupy positions 0 to cnt-1 after the inserts, so thumbnails
					// are queued for exactly those indices.
					for (int i = 0; i < cnt; i++)
						{
							ContentData data = list.get(i);
							String imageurl;
							
							// Type 0 entries belong to this student's image folder; any other type
							// uses the shared Bulletin/All folder.
							if(data.ContentType == 0)    
							{
								imageurl = SERVER + "/images/" + myInstituteID + "/" + studentID + "/small/" + data.fileName;
							}
							else
							{
								imageurl = SERVER + "/images/" + myInstituteID + "/" + "Bulletin" + "/All" + "/small/" + data.fileName;
							}
					
							imgDownloader.addQueue(new ImageDownloader.ImageVO(imageurl, MainList.this, i, imageHandler));
						}
				}

			} catch(Exception e) {	}
		}
		else
		{
			new AlertDialog.Builder(this)
    		.setTitle("Warning")
    		.setMessage(getResources().getString(R.string.networkfail))
    		.setPositiveButton(getResources().getString(R.string.confirm), null)
    		.show();

		}
		
		ProgressBar progBar = (ProgressBar) findViewById(R.id.loading);
		progBar.setVisibility(View.GONE);
	}

	/**
	 * Runs on a worker. bFirst tells the server whether this is the first page; with contentID as
	 * the cursor it asks for up to 16 rows, using the with-save query for admins.
	 */
	private String setDownloadData() {

		boolean bFirst = false;
		if(list.size() <= 0)
		{
			bFirst = true;
		}
		
		String xml;

		if (bAdmin)
		{
	        xml = DBHandler.SelectContentsWithSave(SERVER, 16, studentID, bFirst, contentID);
		} else {
			xml = DBHandler.SelectContents(SERVER, 16, studentID, bFirst, contentID);
		}

		return xml;
	}

	/**
	 * Appends one page of entries and maintains the trailing "more" row. An empty reply shows the
	 * network-failure dialog, and the loading bar is hidden in all cases.
	 */
	public void setContentList(final String xml) {
		
		if(xml != "")
		{
			NamedNodeMap Attrs;
			int cnt;
	           
			try
			{
				NodeList contents = Helper.getXMLNodeList(xml);
				
				if (contents != null && contents.getLength() != 0)
				{
					cnt = contents.getLength();
					
					// 16 rows are requested; a 16th row means more items exist, so show 15 and a "more" row
					if(cnt == 16) { bListAdd = true; cnt = 15; } 
					else { bListAdd = false; }
					
					boolean bFirst = false;
					
					int size = list.size();

					// An empty list means this is the first page. Otherwise the last element is
					// the "more" placeholder from the previous page, and it is removed before the
					// new rows are appended.
					if (size <= 0)
					{
						bFirst = true;
						
					} else {
						
						list.remove(size - 1);
					}
			
					int cID = 0;

					// The admin layout has isSent at 8, feedback2 at 9 and bPar at 10. The
					// non-admin layout has no isSent, so feedback2 is at 8 and bPar at 9.
					for (int j = 0; j < cnt; j++) {
						
						String title, datetime, fileName, feedback;
						int review, contentType, mPicCount;
						
						Node item = contents.item(j);
						
						Attrs = item.getAttributes();

						cID = Integer.parseInt(Attrs.item(0).getNodeValue());
						title = Attrs.item(1).getNodeValue();
						datetime = Attrs.item(2).getNodeValue();
						fileName = Attrs.item(3).getNodeValue();
						review = Integer.parseInt(Attrs.item(4).getNodeValue());
						
						feedback = Attrs.item(5).getNodeValue();
						contentType = Integer.parseInt(Attrs.item(6).getNodeValue());
						mPicCount = Integer.parseInt(Attrs.item(7).getNodeValue());
						
						if(bAdmin)
						{
							int isSent = Integer.parseInt(Attrs.item(8).getNodeValue());
							String feedback2 = Attrs.item(9).getNodeValue();
							
							ContentData cond = new ContentData(feedback2, cID, title,
									datetime, fileName, review, contentType, feedback, mPicCount, isSent);
							
							cond.bPar = Integer.parseInt(Attrs.item(10).getNodeValue());
									
							list.add(cond);
						}
						else
						{
							String feedback2 = Attrs.item(8).getNodeValue();

							ContentData cond = new ContentData(feedback2, cID, title,
									datetime, fileName, review, contentType, feedback, mPicCount);
							
							cond.bPar = Integer.parseInt(Attrs.item(9).getNodeValue());
									
							list.add(cond);
						}

						// On later pages the adapter is told right after the first appended row,
						// with normal transcript mode.
						if (!bFirst && (j == 0)) {
				  	         mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
				  	         setListUpdate();
						}
					}
					
					if(bListAdd)
					{
						// Placeholder with bMore true; getView renders it as the "more" row, whose
						// scroll listener fetches the next page.
						ContentData cond = new ContentData(0, "", "", "", 0, 0, "", true, 0);
					
						list.add(cond);
					}

			         // The first page just refreshes. Later pages disable transcript mode so that
			         // appended rows do not pull the list to the bottom.
			         if (bFirst)
			         {
			  	         setListUpdate();
			         }
			         else
			         {
			        	 mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
			         }

					// Cursor for the next page. For example, if the 15th parsed row has id 120,
					// the next request sends 120.
					contentID = cID;
			         
					ImageDownloader imgDownloader = ImageDownloader.getInstance();

					// Index range of this page's rows. The first page uses 0 to cnt-1. Later pages
					// start at size-1 because the old placeholder was removed; for example, size
					// 16 (15 items plus more) and cnt 15 give indices 15 to 29.
					int iSrt=0, iEnd=cnt;
						
					if( !bFirst )
					{
						iSrt = size - 1;
						iEnd = cnt + size - 1;
					}
					
					for (int i = iSrt; i < iEnd; i++) {
						ContentData data = list.get(i);				
						
						String imageurl;
						
						if(data.ContentType == 0)   
						{
							imageurl = SERVER + "/images/" + myInstituteID + "/" + studentID + "/small/" + data.fileName;
						}
						else
						{
							imageurl = SERVER + "/images/" + myInstituteID + "/" + "Bulletin" + "/All" + "/small/" + data.fileName;
						}
				
						imgDownloader.addQueue(new ImageDownloader.ImageVO(imageurl, MainList.this, i, imageHandler));
					}
				}

			} catch(Exception e) {	}
		}
		else
		{
			new AlertDialog.Builder(this)
    		.setTitle("Warning")
    		.setMessage(getResources().getString(R.string.networkfail))
    		.setPositiveButton(getResources().getString(R.string.confirm), null)
    		.show();

		}
		
		ProgressBar progBar = (ProgressBar) findViewById(R.id.loading);
		progBar.setVisibility(View.GONE);
	}
	
	/**
	 * Thumbnail callback: msg.what is the list index and msg.obj the bitmap. The bitmap is stored
	 * on the item so later binds reuse it. Only a visible row whose ThumbnailView carries that
	 * index is updated now; off-screen rows pick the bitmap up when they are next bound.
	 */
	public Handler imageHandler = new Handler() {

		public void handleMessage(Message msg) {
			Bitmap bitmap = (Bitmap) msg.obj;
			if (bitmap != null) {
				int position = msg.what;
				ContentData data = list.get(position);

				data.bitmap = bitmap;

				int size = mListView.getChildCount();
				for (int i = 0; i < size; i++) {
					View view = mListView.getChildAt(i);
					if (view != null) {
						ThumbnailView iv_img = (ThumbnailView) view.findViewById(R.id.iv_img);
						if (iv_img.getDataIndex() == position) {
							Drawable draw = new BitmapDrawable(data.bitmap);
							iv_img.setThumbnailImage(position, draw);
							break;
						}
					}
				}
			}

		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Checked for every returning activity, whatever the result code, so a refresh requested
		// elsewhere still runs.
		if(myApp.bRefresh)
		{
			startThreadUpdateItem();
			myApp.bRefresh = false;
		}
		
		if (resultCode == RESULT_OK) {

			switch (requestCode) {
			
			case WRITING:
				
				String title, date_time, fileName;
				int contentID, morePicCount;
				
				// Builds the new entry from Writing's extras. IsSent defaults to 1, meaning an
				// entry without the extra shows no save indicator.
				contentID = data.getIntExtra("ContentID", -1);
				title = data.getStringExtra("Title");
				date_time = data.getStringExtra("Date_Time");
				fileName = data.getStringExtra("FileName");
				morePicCount = data.getIntExtra("MorePicCount", 0);
				int isSent = data.getIntExtra("IsSent", 1);
				
				ContentData cond = new ContentData(contentID, title, date_time, fileName, 0, 0, "", morePicCount, isSent);

				// bPar is 1 for non-admin authors; getView then hides the view-count widgets for
				// that row.
				if(bAdmin) {
					cond.bPar = 0;
				}
				else
				{
					cond.bPar = 1;
				}
				
				// The new entry goes to the top, so every existing index shifts by one; its
				// thumbnail is queued for index 0.
				list.add(0, cond);
				
				try
				{
					setListUpdate();
				}
				catch(Exception e)
				{
				    Toast.makeText(MainList.this, e.getStackTrace().toString(), Toast.LENGTH_LONG).show();
				}
				
				ImageDownloader imgDownloader = ImageDownloader.getInstance();
				String imageurl = SERVER + "/images/" + myInstituteID + "/" + studentID + "/small/" + fileName;
				imgDownloader.addQueue(new ImageDownloader.ImageVO(imageurl, MainList.this, 0, imageHandler));
				
				bWriting = true;
		        // Extras win, and the defaults just count locally. For example, ContentsCount 7
		        // with no extra becomes 8. SaveCount changes only for entries saved but not sent
		        // (isSent 0).
		        ContentsCount = data.getIntExtra("ContentsCount", ContentsCount + 1);
		        if(isSent == 0)
		        {
		        	SaveCount = data.getIntExtra("SaveCount", SaveCount + 1);
		        }
				
				break;
			
			
			case CONTENT:
				
				// Index is the row position that getView put into the Contents intent. The size
				// check skips the removal when Index lies past the end, and a delete returns
				// before the save or edit handling.
				boolean bDeleted = data.getBooleanExtra("bDeleted", false);
				if(bDeleted) 
				{
			        ContentsCount = data.getIntExtra("ContentsCount", ContentsCount - 1);
			        SaveCount = data.getIntExtra("SaveCount", SaveCount);
			        
					int index = data.getIntExtra("Index", -1);
					if(list.size() > index)
						list.remove(index);
					setListUpdate();
					
					bForceUpdate = true;
					
					break;
				}

				// A save marks the row as sent, hiding its indicator. There is no break, so
				// modified or feedback data in the same result is also applied.
				boolean bSave = data.getBooleanExtra("bSaved", false);
				if(bSave) 
				{
					int index = data.getIntExtra("Index", -1);
			        SaveCount = data.getIntExtra("SaveCount", SaveCount + 1);
			        
					if(list.size() > index)
						list.get(index).isSent = 1;
					
					bForceUpdate = true;
				}

				// This local shadows the field, so the activity-level bModified is not changed
				// here. title, date_time, fileName, imgDownloader and imageurl are the locals
				// declared in the WRITING case, which share the switch block's scope.
				boolean bModified = data.getBooleanExtra("bModified", false);
				int index = data.getIntExtra("Index", -1);
				if(bModified)
				{
					title = data.getStringExtra("Title");
					date_time = data.getStringExtra("Date_Time");
					fileName = data.getStringExtra("FileName");
					morePicCount = data.getIntExtra("MorePicCount", 0);
					if(list.size() > index)
					{
						list.get(index).title = title;
						list.get(index).fileName = fileName;
						list.get(index).datetime = date_time;
						list.get(index).morePicCount = morePicCount;
						
						imgDownloader = ImageDownloader.getInstance();
						imageurl = SERVER + "/images/" + myInstituteID + "/" + studentID + "/small/" + fileName;
						imgDownloader.addQueue(new ImageDownloader.ImageVO(imageurl, MainList.this, index, imageHandler));
					}
				}
				else
				{
					// Without an edit, only the feedback texts and the view count sent back by
					// Contents are copied onto the row.
					if(list.size() > index)
					{
						String feedback = data.getStringExtra("Feedback");
						list.get(index).feedback = feedback;
						String feedback2 = data.getStringExtra("Feedback2");
						list.get(index).feedback2 = feedback2;
						
						int ViewCount = data.getIntExtra("ViewCount", 0);
						list.get(index).review = ViewCount;
					}
				}
				setListUpdate();

				break;

			}
		}
	}

	/**
	 * mItem is the activity's `list` itself, not a copy, so positions here match the indices used
	 * by imageHandler and onActivityResult.
	 */
	public class MainListAdapter extends ArrayAdapter {
		
		public LayoutInflater mLi = null;
		public ArrayList<ContentData> mItem;

		public MainListAdapter(Activity a, ArrayList<ContentData> data) {
			super(a, 0, data);
			mLi = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mItem = data;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Views are recycled between real rows and the "more" row, so every visibility and
			// listener is set again on each bind.
			View view = convertView;
			
			final ContentData data = mItem.get(position);


			if (view == null)
				view = mLi.inflate(R.layout.mainlist_item, parent, false);

			if (!data.bMore) {

				final RelativeLayout rLayout;
				rLayout = (RelativeLayout) view.findViewById(R.id.layout_item);
				rLayout.setVisibility(View.VISIBLE);

				LinearLayout lLayout;
				lLayout = (LinearLayout) view.findViewById(R.id.layout_more);
				lLayout.setVisibility(View.GONE);

				// Resets the widgets that a previous bPar row may have hidden.
				view.findViewById(R.id.iv_ok).setVisibility(View.VISIBLE);
				view.findViewById(R.id.hit_text).setVisibility(View.VISIBLE);
				view.findViewById(R.id.iv_1).setVisibility(View.VISIBLE);
				view.findViewById(R.id.iv_3).setVisibility(View.VISIBLE);
				
				// Titles that start with the movieupdate string show only the text after the
				// "----------" marker, skipping its ten dashes and two more characters. For a
				// marker at index 5, the text shown starts at 17.
				if(data.title.startsWith(getResources().getString(R.string.movieupdate)))
				{
					TextView tv_t = (TextView) view.findViewById(R.id.tv_text);
					tv_t.setText(data.title.substring(data.title.indexOf("----------") + 12));
				}
				else
				{
					TextView tv_t = (TextView) view.findViewById(R.id.tv_text);
					tv_t.setText(data.title);
				}

				// The count is capped at 99, and single digits get a padding space. For example,
				// 150 shows as views+"99" and 7 as views+" 7".
				if (data.review > 0) {
					((ImageView) view.findViewById(R.id.iv_ok)).setBackgroundResource(R.drawable.list_o);
					int count = data.review;
					if(count > 99) count = 99;
					if(count >= 10)
					{
						((TextView) view.findViewById(R.id.hit_text)).setText(getResources().getString(R.string.views) + count);
					}
					else
					{
						((TextView) view.findViewById(R.id.hit_text)).setText(getResources().getString(R.string.views) + " " + count);
					}
				} else {
					((ImageView) view.findViewById(R.id.iv_ok)).setBackgroundResource(R.drawable.list_x);
					((TextView) view.findViewById(R.id.hit_text)).setText(getResources().getString(R.string.views) + " 0");
				}

				((TextView) view.findViewById(R.id.cal_text)).setText(getResources().getString(R.string.writedate) + data.datetime.substring(0, 10));

    			// The indicator marks entries that are saved but not sent.
    			if(data.isSent == 1)
    			{
    				View t1 = view.findViewById(R.id.save_indicator);
    				t1.setVisibility(View.GONE);
    			}
    			else
    			{
    				View t1 = view.findViewById(R.id.save_indicator);
    				t1.setVisibility(View.VISIBLE);
    			}
    			
				// Admins watch `feedback` and other users `feedback2`; a non-empty text shows the
				// reply icon.
				if(bAdmin)
				{
					if(data.feedback.length() > 0)
					{
						((ImageView) view.findViewById(R.id.re_feedback)).setVisibility(View.VISIBLE);
					}
					else
					{
						((ImageView) view.findViewById(R.id.re_feedback)).setVisibility(View.GONE);
					}
				}
				else
				{
					if(data.feedback2.length() > 0)
					{
						((ImageView) view.findViewById(R.id.re_feedback)).setVisibility(View.VISIBLE);
					}
					else
					{
						((ImageView) view.findViewById(R.id.re_feedback)).setVisibility(View.GONE);
					}
				}
				
    			// bPar 1 overrides the checks above: the reply icon is forced visible with its
    			// second image, and the view-count widgets are hidden.
    			if(data.bPar == 1)
    			{
    				view.findViewById(R.id.re_feedback).setVisibility(View.VISIBLE);

    				view.findViewById(R.id.iv_ok).setVisibility(View.GONE);
    				view.findViewById(R.id.hit_text).setVisibility(View.GONE);
    				view.findViewById(R.id.iv_1).setVisibility(View.GONE);
    				view.findViewById(R.id.iv_3).setVisibility(View.GONE);
    				
    				((ImageView) view.findViewById(R.id.re_feedback)).setImageDrawable(getResources().getDrawable(R.drawable.re_icon2));
    			}
    			else
    			{
    				((ImageView) view.findViewById(R.id.re_feedback)).setImageDrawable(getResources().getDrawable(R.drawable.re_icon));
    			}
				
				// The thumbnail carries the row position, which imageHandler compares with the
				// index of an arriving bitmap.
				ThumbnailView iv = (ThumbnailView) view.findViewById(R.id.iv_img);
				if (data.bitmap != null)
				{
					Drawable draw = new BitmapDrawable(data.bitmap);
					iv.setThumbnailImage(position, draw);
				}
				else
				{
					iv.setThumbnailImage(position, null);
				}

				// Every touch event is consumed (returns true), and Contents opens on ACTION_UP.
				// The activity gets the row's full data and position, and its edits return through
				// the CONTENT case.
				view.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {

						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							v.setBackgroundColor(Color.TRANSPARENT);
						} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
						} else if (event.getAction() == MotionEvent.ACTION_UP) {

							v.setBackgroundColor(Color.TRANSPARENT);

							final Intent intent = new Intent(MainList.this, Contents.class);
							intent.putExtra("ContentID", data.contentID);
							intent.putExtra("StudentID", studentID);
							intent.putExtra("InstituteID", myInstituteID);
							intent.putExtra("Title", data.title);
							intent.putExtra("Date_Time", data.datetime);
							intent.putExtra("FileName", data.fileName);
							intent.putExtra("ViewCount", data.review);
							intent.putExtra("Index", position);
					        intent.putExtra("ContentsCount", ContentsCount);
					        intent.putExtra("SaveCount", SaveCount);
							intent.putExtra("ContentType", data.ContentType);
							intent.putExtra("Feedback", data.feedback);
							intent.putExtra("Feedback2", data.feedback2);
							intent.putExtra("MorePicCount", data.morePicCount);
							intent.putExtra("IsSent", data.isSent);
							intent.putExtra("bPar", data.bPar);
							// isFirst is added only for the top row.
							if(position == 0)
							{
								intent.putExtra("isFirst", true);
							}
							startActivityForResult(intent, CONTENT);

						} else {
							v.setBackgroundColor(Color.TRANSPARENT);
						}

						return true;
					}
				});

			} else {

				setMoreItem(view);

			}

			return view;
		}
	}

	/**
	 * Turns a recycled row into the "more" row. It installs the list's scroll listener, which does
	 * the loading, and consumes touches so that tapping this row does nothing.
	 */
	public void setMoreItem(View view) {

		RelativeLayout rLayout;
		rLayout = (RelativeLayout) view.findViewById(R.id.layout_item);
		rLayout.setVisibility(View.GONE);

		LinearLayout lLayout;
		lLayout = (LinearLayout) view.findViewById(R.id.layout_more);
		lLayout.setVisibility(View.VISIBLE);

		view.setBackgroundColor(Color.TRANSPARENT);
		setListViewScroll(view);

		view.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundColor(Color.TRANSPARENT);
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {

				} else if (event.getAction() == MotionEvent.ACTION_UP) {

					v.setBackgroundColor(Color.TRANSPARENT);

				} else {
					v.setBackgroundColor(Color.TRANSPARENT);
				}
				return true;
			}
		});
	}

	/**
	 * Starts a page load only for a cursor not loaded yet. For example, with contentID 120 and
	 * oldContentID 0 a load starts and old becomes 120; further onScroll calls skip until
	 * setContentList moves the cursor. Only the newest thread is kept in mThread.
	 */
	public void startThreadMoreItem(View view) {

		if(oldContentID != contentID)
		{
			oldContentID = contentID;		
			mThread = new Thread(initialization);
			mThread.setDaemon(true);
			mThread.start();
		}
	}

	/**
	 * No guard here: each call starts another fetch of entries newer than the top item.
	 */
	public void startThreadUpdateItem() {
		
		mThread = new Thread(initializationUpdate);
		mThread.setDaemon(true);
		mThread.start();
	}

	/**
	 * Stops the current thread and the image queue, then finishes. For admins it first hands back
	 * a result and the refreshed institute data when something changed.
	 */
	public void CleanUp() {
		
		if (mThread != null && mThread.isAlive()) {
			mThread.interrupt();
		}

		ImageDownloader imgDownloader = ImageDownloader.getInstance();
		if (imgDownloader != null) {
			imgDownloader.stopDownload();
		}

		if(bAdmin)
		{
			Intent i = new Intent();
			
			// After a write, delete or save, finishing is deferred until the institute data has
			// been fetched again. The completion clears these flags, sets bModified and calls
			// CleanUp again, which then reaches the result path below.
			if(bWriting || bForceUpdate)
			{
				final SnsProgress mSnsProgress = new SnsProgress(this);
				mSnsProgress.start();
		
				// The list is fetched on a worker; with it, Back runs again and hands it on as a change.
				new Thread(new Runnable() {
					public void run() {
						student_data_xml = DBHandler.SelectInstitutesInfoData(SERVER, myInstituteID, myApp.bNameSort, myApp.myInstituteAccessKey, myApp.iLevel);
						listHandler.post(new Runnable() {
							public void run() {
								mSnsProgress.stop();
								// The flags are cleared before the call again; otherwise the call
								// would restart the fetch endlessly.
								bWriting = bForceUpdate = false;
								bModified = true;
								CleanUp();
							}
						});
					}
				}).start();
				return;
			}

			i.putExtra("divisionInfo", divisionInfo);

			// Handed to the caller through the application object, not through the intent. It
			// stays null unless the refetch ran in this activity instance.
			myApp.t_student_data_xml = student_data_xml;

			// After a refetch bModified is true, so that path always returns RESULT_OK.
			if(bModified || bWriting || bForceUpdate)
			{
				setResult(RESULT_OK, i);
			}
			else
			{
				setResult(RESULT_CANCELED, i);
			}

			finish();
		}
		else
		{
			finish();
		}
	}

	@Override
	public void onBackPressed() {

		// super.onBackPressed is not called; CleanUp decides when and with what result the
		// activity finishes.
		CleanUp();
	}

	@Override
	public void onDestroy() {

		// The same thread and download stops as in CleanUp, for when the activity is destroyed
		// without going through Back.
		if (mThread != null && mThread.isAlive()) {
			mThread.interrupt();
		}

		ImageDownloader imgDownloader = ImageDownloader.getInstance();
		if (imgDownloader != null) {
			imgDownloader.stopDownload();
		}
			
		super.onDestroy();
	}
	
	public void setListUpdate() {

		// Always posted to the main thread, even by main-thread callers, so the refresh runs after
		// the current message finishes changing the list.
		listHandler.post(new Runnable() {
			public void run() {
				listAdapter.notifyDataSetChanged();
			}
		});
	}
}
