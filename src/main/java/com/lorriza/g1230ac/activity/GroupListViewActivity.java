/*
 * Shows a list of divisions and opens the bulletin list for the division the user taps. The
 * divisions arrive as XML text from the launching intent or the saved state. setList parses that
 * text into DivisionData rows and installs a new groupListAdapter on the ListView. On resume, a
 * new value set on the shared application object replaces the text. If that value is empty, the
 * divisions are fetched again on a background thread, by institute or by manager depending on the
 * level. A handler on the UI thread starts the progress view and stops it after rebuilding the
 * list.
 */
package com.lorriza.g1230ac.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorriza.g1230ac.AndromedaApplication;
import com.lorriza.g1230ac.DBHandler;
import com.lorriza.g1230ac.GCMIntentService;
import com.lorriza.g1230ac.Helper;
import com.lorriza.g1230ac.R;

import java.util.ArrayList;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GroupListViewActivity extends Activity {
	/**
	 * -1 means no institute was passed; the value is sent unchanged to the division lookup and to
	 * the bulletin screen.
	 */
	public int myInstituteID = -1;
	/**
	 * XML text listing the divisions; setList parses it, and onResume may replace it with the
	 * application's newly set value.
	 */
	String divisionInfo = "";
	AndromedaApplication myApp = null;
	public int myManagerID = -1;
	public ArrayList<DivisionData> list;
	public ListView mListView;
	public groupListAdapter listAdapter;
	
	/**
	 * Stores the screen's ids together with the access key and level, which live on the shared
	 * application object, so that all of them can be put back after the activity is recreated.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("InstituteID", myInstituteID);
		outState.putString("divisionInfo", divisionInfo);
		outState.putString("InstituteAccessKey", myApp.myInstituteAccessKey);
        outState.putInt("iLevel", myApp.iLevel);
        outState.putInt("ManagerID", myManagerID);
	}

	/**
	 * Runs after onCreate and before onResume, so it writes the same values again and also
	 * restores the access key, which onCreate does not; the list that onCreate built has already
	 * used the other values.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		myInstituteID = savedInstanceState.getInt("InstituteID", -1);
		divisionInfo = savedInstanceState.getString("divisionInfo");
		myApp.myInstituteAccessKey = savedInstanceState.getString("InstituteAccessKey");
		// Missing keys keep the current level and manager id rather than a fixed default.
		myApp.iLevel = savedInstanceState.getInt("iLevel", myApp.iLevel);
        myManagerID = savedInstanceState.getInt("ManagerID", myManagerID);
	}
	
	private Handler mMainHandler = null;
	// Mutex variable
	boolean isWorking = false;
	SnsProgress mSnsProgress = null;
	@Override
	protected void onResume() {
	    super.onResume();
	    if(myApp.b1d_refresh){//신규설정된 분류정보가 있으면 현시기에 갱신
	        divisionInfo = myApp.t_divisionInfo;
	        // The flag is cleared at once so that later resumes do not apply the same value again.
	        myApp.b1d_refresh = false;
	        // An empty or one-character value counts as missing, so the divisions are fetched
	        // again off the UI thread instead.
	        if(divisionInfo == null || divisionInfo.length() < 2)
	        {
	            Thread t = new Thread(new Runnable(){
	                @Override
	                public void run(){
	                    // Level 1 looks up by institute and level 3 by manager; any other level
	                    // leaves divisionInfo as it was.
	                    if(myApp.iLevel == 1)
	                    {
	                        divisionInfo = DBHandler.SelectDivisionInfoByInstitute("http://dbserver.example", myInstituteID, myApp.iLevel);
	                    }else if(myApp.iLevel == 3)
	                    {
	                        divisionInfo = DBHandler.SelectDivisionInfoByManager("http://dbserver.example", myManagerID, myApp.iLevel);
	                    }
	                    // setList touches views, so after the background fetch it is posted back
	                    // to the UI thread.
	                    runOnUiThread(new Runnable() {
	                        @Override
	                        public void run() {// UI 갱신
	                            setList();
	                        }
	                    });
	                }
	            });
	            t.start();
	        }else
	        {
                setList();
	        }
	    }
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    setContentView(R.layout.groupnews);

	    myApp = (AndromedaApplication)getApplication();
	    
	    mListView = (ListView) findViewById(R.id.iv_member);
	    mListView.setDividerHeight(0);
	    
	    // A fresh start reads the intent extras and a recreation reads the saved bundle; a missing
	    // int extra keeps -1.
	    if(savedInstanceState == null)
	    {
	    	Intent i = this.getIntent();
	        if(i != null)
	        {
	        	myInstituteID = i.getIntExtra("InstituteID", myInstituteID);
	        	divisionInfo = i.getStringExtra("divisionInfo");
	        	myManagerID = i.getIntExtra("ManagerID", myManagerID);
	        }
	    }else
	    {
	    	myInstituteID = savedInstanceState.getInt("InstituteID", -1);
	    	divisionInfo = savedInstanceState.getString("divisionInfo");
	    	myApp.iLevel = savedInstanceState.getInt("iLevel", myApp.iLevel);
	    	myManagerID = savedInstanceState.getInt("ManagerID", myManagerID);
	    }
       
	    // The list is built here, before the handler exists; the first onResume builds it again if
	    // the refresh flag is set.
	    setList();
	    
	    isWorking = false;
		// Receives what codes sent from other threads: 5 starts the progress view and sets
		// isWorking, and 0 rebuilds the list, stops the progress view and clears isWorking.
		mMainHandler = new Handler(){
			@Override
			public void handleMessage(Message msg){
				switch(msg.what){
				case 5:// starts progress.
					isWorking = true;
					mSnsProgress = new SnsProgress(GroupListViewActivity.this);
					mSnsProgress.start();
					break;
				case 0:
					setList();
					listAdapter.notifyDataSetChanged();
					mSnsProgress.stop();
					isWorking = false;
					break;
				}
			}
		};
	}
	
	public void setList(){
        // A new list is built on every call. On unreadable input the method returns early and
        // the list view keeps its previous adapter; a list without classes shows empty.
        list = new ArrayList<DivisionData>();
	    try{
	    	NodeList divisions = Helper.getXMLNodeList(divisionInfo);
	    	if(divisions == null)
	    		return;
	    
	    	for(int j = 0; j < divisions.getLength(); j++)
	    	{
	    		Node divisionNode = divisions.item(j);
	    		NamedNodeMap Attrs = divisionNode.getAttributes();
	    		// first attribute is the division id, second the division name
	    		Node nDivisionID = Attrs.item(0);
	    		Node nDivisionName = Attrs.item(1);
	    		
	    		DivisionData dd = new DivisionData();
	    		// A non-numeric id throws here, and the catch below ends the loop, so the adapter
	    		// is not replaced.
	    		dd.divisionID = Integer.parseInt(nDivisionID.getNodeValue());
	    		dd.divisionName = nDivisionName.getNodeValue();
	    		
	    		list.add(dd);
	    	}
	    	
	    	// The new adapter over the new list replaces the old one; for example, three division
	    	// nodes give three rows.
	    	listAdapter = new groupListAdapter(this, list);
            mListView.setAdapter(listAdapter);
	    }catch(Exception err)
	    {
	    	
	    }
	}

	/**
	 * Shows each division's name in a row and opens that division's bulletin list when the row is
	 * released.
	 */
	public class groupListAdapter extends ArrayAdapter{
		public LayoutInflater mLi = null;
	    public ArrayList<DivisionData> mItem;
	    
	    public groupListAdapter(Activity context, ArrayList<DivisionData> item) {
	        // Resource id 0 is passed because getView inflates its own row layout.
	        super(context, 0, item);
	        mLi = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	        mItem = item;
	    }
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent){
	        View view = convertView;
	        final DivisionData data = mItem.get(position);
	        // A recycled row is reused, and only a missing row is inflated.
	        if (view == null){
	            view = mLi.inflate(R.layout.groupnews_item, parent, false);
	        }
	        
	        ((TextView) view.findViewById(R.id.textTier)).setText(data.divisionName);
	        final int pos = position;
	        // A new listener is set on every call, because a recycled row may now show a different
	        // position.
	        view.setOnTouchListener(new View.OnTouchListener(){

	            @Override
	            public boolean onTouch(View v, MotionEvent event) {
	                // Down and move do nothing, but returning true for every event keeps this
	                // listener receiving the gesture up to the release.
	                if(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE){
	                
	                    
	                }else if(event.getAction() == MotionEvent.ACTION_UP){
	                    DivisionData divisionData = mItem.get(pos);
	                    // Open notice list via a id.
	                    
	                    Intent iBulletinList = new Intent(GroupListViewActivity.this, BulletinListAdmin.class);
	                    iBulletinList.putExtra("InstituteID", myInstituteID);
	                    iBulletinList.putExtra("DivisionID", divisionData.divisionID);
	                    iBulletinList.putExtra("DivisionName", divisionData.divisionName);
	                    iBulletinList.putExtra("BulletinListType", 1);
	                    
	                    GroupListViewActivity.this.startActivity(iBulletinList);
	                }

	                return true;
	            }
	            
	        });

	        return view;
	    }
	}	
	
	@Override
	public void onBackPressed() {
		// Asks before leaving; the cancel button has no listener, so it only closes the dialog.
		new AlertDialog.Builder(this)
		.setTitle(getResources().getString(R.string.quit))
		.setMessage(getResources().getString(R.string.askexit))
		.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The new-message notification is cancelled only when the user confirms the exit.
				GroupListViewActivity.super.onBackPressed();
				NotificationManager notice = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
				notice.cancel(GCMIntentService.NEW_MESSAGE);
				finish();
			}
		})
		.setNegativeButton(getResources().getString(R.string.cancel), null)
		.show();
	}
}
