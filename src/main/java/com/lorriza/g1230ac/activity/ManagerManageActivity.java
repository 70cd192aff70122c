/*
 * Lists an institute's managers in an expandable list, where each manager group holds its division
 * mappings, and adds new managers through a dialog. setList reloads the list on a worker thread,
 * parses the XML replies and then, on the UI thread, builds a fresh adapter and restores which
 * groups were expanded. All worker threads report back through mMainHandler with integer codes: 5
 * shows the progress indicator, 0 reloads the list, and the remaining codes stop the indicator and
 * show an error dialog. getDivisions must run before setList so that the division arrays handed to
 * the adapter are set.
 */
package com.lorriza.g1230ac.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lorriza.g1230ac.AndromedaApplication;
import com.lorriza.g1230ac.DBHandler;
import com.lorriza.g1230ac.Helper;
import com.lorriza.g1230ac.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ManagerManageActivity extends Activity{
	/**
	 * Replaced with a new list on every reload; it stays null until the first reload has run.
	 */
	public ArrayList<ManagerData> list = null;
	public BaseExpandableListAdapter listAdapter;
	public ExpandableListView mListView;
	/**
	 * Division XML passed in by the launching Intent and parsed by getDivisions.
	 */
	public String divisionInfo = "";
	/**
	 * Stays -1 when neither the Intent nor a saved state supplies an ID.
	 */
	public int myInstituteID = -1;
	AndromedaApplication myApp = null;
	/**
	 * Created in onCreate before setBtn and setList, because both post messages to it from worker
	 * threads.
	 */
	private Handler mMainHandler = null;

	/**
	 * Saves only the institute ID and division text, since the manager list is fetched again in
	 * onCreate.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		
		outState.putInt("InstituteID", myInstituteID);
		
		outState.putString("divisionInfo", divisionInfo);
	}
	
	/**
	 * Reads the same two keys again; onCreate has already restored them from the bundle before
	 * this runs.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);
		
		myInstituteID = savedInstanceState.getInt("InstituteID", -1);
		
		divisionInfo = savedInstanceState.getString("divisionInfo");
	}
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manager_group);
        myApp = (AndromedaApplication)getApplication();
        mListView = (ExpandableListView)findViewById(R.id.iv_manager);
        mListView.setDividerHeight(0);
        
		// A fresh launch reads the Intent extras, while a re-creation takes the values from the
		// saved bundle instead.
		if(savedInstanceState == null)
    	{
			Intent i = getIntent();
			if(i != null) {
				myInstituteID = i.getIntExtra("InstituteID", myInstituteID); 
				divisionInfo = i.getStringExtra("divisionInfo"); 
			}
    	}else{
    		myInstituteID =  savedInstanceState.getInt("InstituteID", myInstituteID);
    		divisionInfo = savedInstanceState.getString("divisionInfo");
    	}
		
		mMainHandler = new Handler(){
			@SuppressWarnings("deprecation")
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Code 5 creates a new progress indicator that every other code stops, so it must
				// arrive before any of them.
				case 5:
					isWorking = true;
					mSnsProgress = new SnsProgress(ManagerManageActivity.this);
					mSnsProgress.start();
					break;
				// Codes 2, 3, 4, 1 and 6 differ only in the error text shown after the indicator
				// is stopped.
				case 2:
			    	mSnsProgress.stop();
			    	isWorking = false;
			        new AlertDialog.Builder(ManagerManageActivity.this)
			        .setTitle(getResources().getString(R.string.wrong))
			        .setMessage(getResources().getString(R.string.failtomodify))
			        .setPositiveButton(getResources().getString(R.string.confirm), null)
			        .show();
			        break;
				case 3:
			    	mSnsProgress.stop();
			    	isWorking = false;
			        new AlertDialog.Builder(ManagerManageActivity.this)
			        .setTitle(getResources().getString(R.string.wrong))
			        .setMessage(getResources().getString(R.string.failtodelete))
			        .setPositiveButton(getResources().getString(R.string.confirm), null)
			        .show();
					break;
				case 4:
			    	mSnsProgress.stop();
			    	isWorking = false;
			    	new AlertDialog.Builder(ManagerManageActivity.this)
			    	.setTitle(getResources().getString(R.string.wrong))
			    	.setMessage(getResources().getString(R.string.failtoadd))
			    	.setPositiveButton(getResources().getString(R.string.confirm), null)
			    	.show();
					break;
				// Code 0 is sent after a successful add and starts a full reload through setList.
				case 0:
					setList();
					listAdapter.notifyDataSetChanged();
			    	mSnsProgress.stop();
			    	isWorking = false;
					break;
				case 1:
					mSnsProgress.stop();
					isWorking = false;
			        new AlertDialog.Builder(ManagerManageActivity.this)
			        .setTitle(getResources().getString(R.string.wrong))
			        .setMessage(getResources().getString(R.string.failtocreate))
			        .setPositiveButton(getResources().getString(R.string.confirm), null)
			        .show();
					break;
				case 6:
					mSnsProgress.stop();
					isWorking = false;
			        new AlertDialog.Builder(ManagerManageActivity.this)
			        .setTitle(getResources().getString(R.string.wrong))
			        .setMessage(getResources().getString(R.string.deleteprivfirst))
			        .setPositiveButton(getResources().getString(R.string.confirm), null)
			        .show();
					break;
				}
			}
		};
		
		
    	setBtn();
    	getDivisions();
    	setList();
    }
    
    SnsProgress mSnsProgress = null;
    /**
     * Set while a request is in progress and cleared whenever the indicator stops.
     */
    boolean isWorking = false;
    /**
     * Parallel arrays: divisionNames[j] is the name for divisionIDs[j].
     */
    public int[] divisionIDs = null;
    public String[] divisionNames = null;
    /**
     * Following the InputFilter contract, returning "" drops the inserted text and null keeps it
     * unchanged. Matcher.matches() tests the whole inserted chunk, so a pasted string is rejected
     * only if all of it matches the pattern.
     */
    public InputFilter filterAlphaNum = new InputFilter() {
		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			Pattern ps = Pattern.compile(Helper.specialCharacters);
			Matcher ms = ps.matcher(source);
			if (ms.matches()) {

				Toast.makeText(ManagerManageActivity.this, getResources().getString(R.string.nospecialcharacters), Toast.LENGTH_SHORT).show();
				return "";
			}
			return null;
		}
    };
    
    /**
     * Fetches the managers, then the manager-to-division rows, and attaches each row to its
     * manager. Expansion is remembered by manager ID rather than by position, so it survives
     * reordering.
     */
    public void setList() {
    	new Thread(new Runnable(){
    		public void run(){
    			boolean []wasExpanded = null;
    			int[] oldManagerIDs = null;
    			int oldCount = 0;
    			// Snapshots the expansion state before the list is replaced, because the new
    			// adapter starts with every group collapsed.
    			if(list!=null && list.size()>0) {
	    			wasExpanded = new boolean[list.size()];
	    			oldManagerIDs = new int[list.size()];
	    			oldCount = list.size();
	    			for(int i=0;i<list.size();i++){
	    				wasExpanded[i] = mListView.isGroupExpanded(i);
	    				oldManagerIDs[i] = list.get(i).managerID;
	    			}
    			}
    			mMainHandler.sendEmptyMessage(5);
		    	String xml = DBHandler.SelectManagerList("http://api.example" ,myInstituteID, myApp.myInstituteAccessKey); 
		        list = new ArrayList<ManagerData>();
		        NodeList managers = Helper.getXMLNodeList(xml);
		        // If there are no managers, the mapping request is skipped and the list stays
		        // empty.
		        if (managers == null || managers.getLength() == 0) {
		        } else {
			        for (int j = 0; j < managers.getLength(); j++) {
			            NamedNodeMap Attrs = managers.item(j).getAttributes();
			            ManagerData data = new ManagerData();
			            // Manager attributes are read by position: 0 is the ID, 1 the name and 2
			            // the key.
			            data.managerID = Integer.parseInt(Attrs.item(0).getNodeValue());
			            data.managerName = Attrs.item(1).getNodeValue();
			            data.managerKey = Attrs.item(2).getNodeValue();
			            data.mDetail = new ArrayList<MappingData>();
			            list.add(data);
			        }
			        // Mapping attributes are read by position as well: 0 is the manager ID, 4 the
			        // mapping ID, 5 the division ID and 6 the division name.
			        NodeList divisions = Helper.getXMLNodeList(DBHandler.SelectManagerInfoList("http://api.example" ,myInstituteID, myApp.myInstituteAccessKey));
			        if(divisions != null && divisions.getLength() != 0){
			        	for (int j = 0; j < divisions.getLength(); j++) {
				            NamedNodeMap Attrs = divisions.item(j).getAttributes();
				            for(int k=0;k<list.size();k++){
				            	// Each row goes to the first manager with the same ID; a row whose
				            	// manager ID is not in the list is dropped.
				            	if(list.get(k).managerID==Integer.parseInt(Attrs.item(0).getNodeValue())){
				            		MappingData mapping = new MappingData(
					            			Integer.parseInt(Attrs.item(4).getNodeValue()),
					            			Integer.parseInt(Attrs.item(0).getNodeValue()),
					            			Integer.parseInt(Attrs.item(5).getNodeValue()),
					            			Attrs.item(6).getNodeValue()
				            		);
					            	
					            	list.get(k).mDetail.add(mapping);
					            	break;
				            	}
				            }
				        }
			        }
		        }
		        // Final copies so that the UI runnable can capture them.
		        final boolean []fWasExpanded = wasExpanded;
		        final int[] fOldManagerIDs = oldManagerIDs;
		        final int fOldCount = oldCount;
		        runOnUiThread(new Runnable(){
	                public void run(){
	                	// Builds a new adapter on every reload rather than refreshing the old one.
	                	listAdapter = new ManagerExpandableListAdapter(ManagerManageActivity.this, list, mMainHandler, myInstituteID, myApp.myInstituteAccessKey, divisionIDs, divisionNames);
	                	mListView.setAdapter(listAdapter);
		                // For example, if the old IDs were [7, 9] with only 9 expanded and the new
		                // list is [9, 7, 12], only group 0 is expanded.
		                for(int i=0;i<list.size();i++){
		                	for(int j=0;j<fOldCount;j++){
		                		if(fOldManagerIDs[j]==list.get(i).managerID){
		                			if(fWasExpanded[j]) mListView.expandGroup(i);
		                			break;
		                		}
		                	}
		                }
	                    listAdapter.notifyDataSetChanged();
	                	mSnsProgress.stop();
	                	isWorking = false;
	                }
	            });
    		}
    	}).start();
        
    } 
	
	/**
	 * Adds a confirm-and-cancel dialog to the add button. The network insert runs off the main
	 * thread and reports code 0 or 1.
	 */
	public void setBtn() {
		Button btnAdd = (Button)findViewById(R.id.btnManagerAdd);
		btnAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final LinearLayout linear = (LinearLayout)View.inflate(ManagerManageActivity.this, R.layout.groupadd_dialog, null);
				EditText et = (EditText)linear.findViewById(R.id.et_content);
				InputFilter[] filters = { filterAlphaNum };
				et.setFilters(filters);
	            new AlertDialog.Builder(ManagerManageActivity.this)
	            .setTitle(getResources().getString(R.string.addmanager))
	            .setView(linear)
	            .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
				    	// Shows the progress indicator before the thread starts, so it appears
				    	// right away.
				    	mMainHandler.sendEmptyMessage(5);
						new Thread(new Runnable(){
				    		public void run(){
				    			EditText et = (EditText)linear.findViewById(R.id.et_content);
				    			String str = et.getText().toString();
				    			// The name is URL-encoded as UTF-8; if encoding throws, the raw
				    			// text is sent.
				    			try {
									str = URLEncoder.encode(str, "UTF-8");
								} catch (UnsupportedEncodingException e) {
								}
				    			// Every '0' in the 8-character key becomes 'Z' and every '5'
				    			// becomes 'W'.
				    			String key = Helper.RandomStringZGenerator(8);
				    			key = key.replace('0', 'Z').replace('5', 'W');
				                String resultStr = DBHandler.InsertManager("http://api.example", str, key ,myInstituteID);
				                // Any reply beginning with "ok" counts as success; any other reply
				                // shows the failure dialog.
				                if(resultStr.startsWith("ok")) {
				                	mMainHandler.sendEmptyMessage(0);
				                }
				                else {
				                	mMainHandler.sendEmptyMessage(1);
				                }
				    		}
			    		}).start();
					}
				})
	            .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				})
	            .show();
			}
		});
	}
	
	/**
	 * Runs on the calling thread, with no network access.
	 */
	public void getDivisions() 
	{
		NodeList divisions = Helper.getXMLNodeList(divisionInfo);
		// Empty or missing data yields zero-length arrays, so the adapter always receives non-null
		// arrays.
		if (divisions == null || divisions.getLength() == 0) {
			divisionIDs = new int[0];
			divisionNames = new String[0];
		}
		else {
			divisionIDs = new int[divisions.getLength()];
			divisionNames = new String[divisions.getLength()];
			for(int j=0;j<divisions.getLength();j++)
			{
				Node item = divisions.item(j);
				NamedNodeMap Attrs = item.getAttributes();
				
		        // Attribute 0 is parsed as the ID and attribute 1 is taken as the name.
		        divisionIDs[j] = Integer.parseInt(Attrs.item(0).getNodeValue());
		        divisionNames[j] = Attrs.item(1).getNodeValue();
				
				
			}
		}
	}
}
