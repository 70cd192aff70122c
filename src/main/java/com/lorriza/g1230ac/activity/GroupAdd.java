/*
 * Shows the divisions of one institute as a list and lets the user add, rename, delete and reorder
 * them against a remote database through DBHandler. The list is parsed from the divisionInfo XML
 * string. Each change runs on a worker thread gated by isWorking. On an "ok" reply the worker
 * re-fetches both divisionInfo and student_data_xml and posts message 0, which rebuilds the list
 * on the UI thread; a failed reply posts 1 to 4, which show an error dialog. When anything
 * changed, the back press hands the refreshed data back to the caller.
 */
package com.lorriza.g1230ac.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorriza.g1230ac.AndromedaApplication;
import com.lorriza.g1230ac.DBHandler;
import com.lorriza.g1230ac.Helper;
import com.lorriza.g1230ac.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GroupAdd extends Activity {
	/**
	 * Rebuilt from scratch by every setList call; the adapter shares this same list object.
	 */
	public ArrayList<DivisionData> list;
	public ListView mListView;
	public groupListAdapter listAdapter;
	/**
	 * Re-fetched after each successful change and handed back through myApp.t_student_data_xml
	 * when the activity closes with changes.
	 */
	public String student_data_xml;
	/**
	 * XML source that setList parses; replaced by the workers after each successful change.
	 */
	public String divisionInfo="";
	/**
	 * Stays -1 when the starting intent carries no InstituteID extra.
	 */
	public int myInstituteID=-1;
	int myManagerID=-1;
	AndromedaApplication myApp=null;
	private Handler mMainHandler = null;
	/**
	 * Set true only when message 5 is handled on the UI thread, and cleared by messages 0 to 4;
	 * each click handler starts a worker only while it is false.
	 */
	boolean isWorking=false;
	/**
	 * Created anew for each operation by message 5; messages 0 to 4 stop it.
	 */
	SnsProgress mSnsProgress=null;
	/**
	 * Set by any successful add, rename, delete or move; decides whether onBackPressed returns a
	 * result.
	 */
	boolean bModified=false;
	/**
	 * Input filter for the name dialogs. Returning null keeps the typed text; returning "" drops
	 * it. matches() tests the whole inserted chunk, so a pasted chunk is rejected only when all of
	 * it fits Helper.specialCharacters.
	 */
	public InputFilter filterAlphaNum = new InputFilter()
	{
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
		{
			String ret = null;
			// The pattern is compiled again on every edit event, so changes to
			// Helper.specialCharacters apply immediately.
			Pattern ps=Pattern.compile(Helper.specialCharacters);
			if (ps.matcher(source).matches())
			{
				ret="";
				Toast.makeText(GroupAdd.this,getResources().getString(R.string.nospecialcharacters), Toast.LENGTH_SHORT).show();
			}
			return ret;
		}
	};
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones read in onCreate and onRestoreInstanceState.
		outState.putString("student_data", student_data_xml);
		outState.putInt("InstituteID", myInstituteID);
		outState.putString("divisionInfo", divisionInfo);
		// The application-wide access level is saved here so it can be put back on myApp after the
		// process is recreated.
		outState.putInt("iLevel", myApp.iLevel);
		outState.putInt("ManagerID", myManagerID);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// This runs after onCreate, which has already read these same keys and built the list, so
		// the values simply overwrite themselves.
		student_data_xml=savedInstanceState.getString("student_data");
		myInstituteID= savedInstanceState.getInt("InstituteID", -1);
		divisionInfo=savedInstanceState.getString("divisionInfo");
		// Falls back to the current value rather than -1 when the key is missing.
		myManagerID= savedInstanceState.getInt("ManagerID", myManagerID);

		myApp.iLevel= savedInstanceState.getInt("iLevel", myApp.iLevel);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.groupadd);
		myApp=((AndromedaApplication)getApplication());
		mListView = (ListView)findViewById(R.id.iv_member);
		mListView.setDividerHeight(0);
		// On a fresh start the values come from the intent, and the student XML comes from the
		// application field. On a recreate they come from the saved bundle.
		if(savedInstanceState == null){
			Intent i=getIntent();
			if(i!=null){
				myInstituteID=i.getIntExtra("InstituteID", myInstituteID);
				divisionInfo=i.getStringExtra("divisionInfo");
				student_data_xml=myApp.t_student_data_xml;
				myManagerID=i.getIntExtra("ManagerID", myManagerID);
			}
		}
		else{
			myInstituteID=savedInstanceState.getInt("InstituteID", myInstituteID);
			student_data_xml=savedInstanceState.getString("student_data");
			divisionInfo=savedInstanceState.getString("divisionInfo");
			myApp.iLevel= savedInstanceState.getInt("iLevel", myApp.iLevel);
			myManagerID=savedInstanceState.getInt("ManagerID", myManagerID);
		}

		// Builds the first list before the handler exists. This needs no handler, because workers
		// are only started by later clicks.
		setList();
		setBtn();
		isWorking=false;
		// 0: refresh the list, 1-4: show an error dialog, 5: start the progress indicator
		mMainHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {

				switch(msg.what){
				// Success: setList replaces the adapter with one built from the refreshed
				// divisionInfo.
				case 0:
					setList();
					listAdapter.notifyDataSetChanged();
					// mSnsProgress is non-null here because message 5 is queued before the worker
					// starts, and the messages are handled in order.
					mSnsProgress.stop();
					isWorking=false;
					break;
				case 1:
					mSnsProgress.stop();
					isWorking=false;
					new AlertDialog.Builder(GroupAdd.this)  
					.setTitle(getResources().getString(R.string.wrong))  
					.setMessage(getResources().getString(R.string.groupaddfail))  
					.setPositiveButton(getResources().getString(R.string.confirm), null)  
					.show();
					break;
				case 2:
					mSnsProgress.stop();
					isWorking=false;
					new AlertDialog.Builder(GroupAdd.this)  
					.setTitle(getResources().getString(R.string.wrong))  
					.setMessage(getResources().getString(R.string.groupmodifyfail))  
					.setPositiveButton(getResources().getString(R.string.confirm), null)  
					.show();
					break;
				case 3:
					mSnsProgress.stop();
					isWorking=false;
					new AlertDialog.Builder(GroupAdd.this)  
					.setTitle(getResources().getString(R.string.wrong))  
					.setMessage(getResources().getString(R.string.groupdeletefail))  
					.setPositiveButton(getResources().getString(R.string.confirm), null)  
					.show();
					break;
				case 4:
					mSnsProgress.stop();
					isWorking=false;
					new AlertDialog.Builder(GroupAdd.this)  
					.setTitle(getResources().getString(R.string.wrong))  
					.setMessage(getResources().getString(R.string.groupcannotbedeleted))  
					.setPositiveButton(getResources().getString(R.string.confirm), null)  
					.show();
					break;
				// Start of an operation: marks work in progress and shows a new progress
				// indicator.
				case 5:
					isWorking=true;
					mSnsProgress=new SnsProgress(GroupAdd.this);
					mSnsProgress.start();
					break;
				}
			};
		};
	}
	/**
	 * Rebuilds list from divisionInfo. If divisionInfo can't be read, list is emptied but the
	 * ListView keeps its previous adapter.
	 */
	public void setList(){
		list=new ArrayList<DivisionData>();
		Node nDivisionName = null;
		Node nDivisionID=null;
		Node nCount=null;
		NodeList divisions=null;
		// A null NodeList leaves list empty and skips the adapter update, so the ListView keeps
		// showing the old rows.
		divisions = Helper.getXMLNodeList(divisionInfo);
		if(divisions!=null){
			if(divisions.getLength()!=0){
				for(int j=0; j < divisions.getLength(); j++) {

					Node item = divisions.item(j);
					// The attributes are taken by position: index 0 is parsed as the ID, 1 as the
					// name and 2 as the member count. The XML must present them in that order.
					NamedNodeMap Attrs = item.getAttributes();
					nDivisionID = Attrs.item(0);
					nDivisionName = Attrs.item(1);
					nCount=Attrs.item(2);
					DivisionData data=new DivisionData();
					// Integer.parseInt throws NumberFormatException when an ID or count is not
					// numeric.
					data.divisionID=Integer.parseInt(nDivisionID.getNodeValue());
					data.divisionName=nDivisionName.getNodeValue();
					// Entries built here always start with an empty mDetail, which the delete
					// check reads later.
					data.mDetail=new ArrayList<>();
					data.s_count=Integer.parseInt(nCount.getNodeValue());
					list.add(data);			

				}
			}
			// A new adapter is set even when the NodeList is empty, which clears the visible list.
			listAdapter = new groupListAdapter(this,list);
			mListView.setAdapter(listAdapter);
		}
	}
	public void setBtn(){
		Button btnAdd = (Button)findViewById(R.id.btnAdd);
		btnAdd.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// A fresh dialog layout is inflated on each click, so text from an earlier dialog
				// never carries over.
				final LinearLayout linear = (LinearLayout) View.inflate(GroupAdd.this, R.layout.groupadd_dialog, null);
				EditText et=(EditText)linear.findViewById(R.id.et_content);
				InputFilter[] filters = {filterAlphaNum};
				et.setFilters(filters);
				new AlertDialog.Builder(GroupAdd.this)
				.setTitle(getResources().getString(R.string.groupadd))
				.setView(linear)
				.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {  
					public void onClick(DialogInterface dialog, int whichButton) {
						// A second confirm is ignored while an operation is running.
						if(!isWorking){
							   // Queued before the thread starts, so the progress indicator exists
							   // before any result message is handled.
							   mMainHandler.sendEmptyMessage(5);
							Thread thread = new Thread(new Runnable()
							{
								public void run()
								{
									String className=((EditText)linear.findViewById(R.id.et_content)).getText().toString();
									try
									{
										// The name is URL-encoded before it goes into the request.
										// UTF-8 is always supported, so the empty catch is not
										// reached in practice.
										className = URLEncoder.encode(className, "UTF-8");
									}
									catch (UnsupportedEncodingException e)
									{ 
									}
									// Any reply that starts with "ok" counts as success; anything
									// else posts message 1.
									final String reply=DBHandler.InsertDivision("http://db.example", className, myInstituteID);
									if(reply.startsWith("ok")){

										String result=DBHandler.SelectDivisionIDByName("http://db.example", myInstituteID,className);

										// The last character of the reply is dropped before
										// parsing; for example, a reply "37" plus one trailing
										// character gives the ID 37.
										final int divisionID=Integer.parseInt(result.substring(0,result.length()-1));

										student_data_xml=DBHandler.SelectInstitutesInfoData("http://db.example", myInstituteID, myApp.bNameSort, myApp.myInstituteAccessKey, myApp.iLevel);
										// Level 1 loads the divisions by institute and level 3 by
										// manager. Any other level keeps the old divisionInfo, so
										// the list does not change.
										if(myApp.iLevel==1){
											divisionInfo=DBHandler.SelectDivisionInfoByInstitute("http://db.example",myInstituteID,myApp.iLevel);
										}
										else if(myApp.iLevel==3){
											divisionInfo=DBHandler.SelectDivisionInfoByManager("http://db.example",myManagerID,myApp.iLevel);
										}
										bModified=true;
										// The refresh is posted before CreateFolder runs, so the
										// list updates without waiting for the folder call, whose
										// reply is ignored.
										mMainHandler.sendEmptyMessage(0);
										DBHandler.CreateFolder("http://db.example",myInstituteID,divisionID,1);
									}
									else{
										mMainHandler.sendEmptyMessage(1);
									}
								}
							});
							thread.start();
						}
					}}).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							//點擊取消按鈕離開對話盒
							dialog.dismiss();
						}
					}).show();               
			}
		});
	}
	@Override
	public void onBackPressed() {
		// Without changes, the default back behaviour finishes with no result.
		if(bModified){
			Intent i=new Intent();

			// The student XML is passed back through the application object, while divisionInfo
			// travels as an intent extra.
			myApp.t_student_data_xml = student_data_xml;
			i.putExtra("divisionInfo", divisionInfo);
			setResult(Activity.RESULT_OK, i);
			finish();
		}
		else{
			super.onBackPressed();
		}
	}
	/**
	 * Each row has rename, delete, up and down buttons whose actions follow the same
	 * worker-and-handler pattern as adding a division.
	 */
	public class groupListAdapter extends ArrayAdapter {
		public LayoutInflater mLi = null;
		public ArrayList<DivisionData> mItem;

		public groupListAdapter(Activity activity,ArrayList<DivisionData> list){
			// The resource ID 0 is never used for inflation, because getView inflates group_item
			// itself.
			super(activity,0,list);
			mLi  = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Keeps a reference to the list passed in, which is the activity's list field at the
			// time setList ran.
			mItem=list;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			DivisionData data=mItem.get(position);
			final View v;
			// Recycled rows are reused, but every listener below is set again, so a reused view
			// acts on its new position.
			if(convertView == null){
				v = mLi.inflate(R.layout.group_item, parent,false);
			}
			else{
				v = convertView;
			}

			// The label is the name followed by the member count, for example "Math (12" plus the
			// person string plus ")".
			String divisionName=data.divisionName+" ("+data.s_count+getResources().getString(R.string.person)+")";

			TextView textTier = (TextView) v.findViewById(R.id.textTier);
			textTier.setText(divisionName);
			
			
			Button btnGroupNameModify = (Button)v.findViewById(R.id.btn_group_name_modify);
			btnGroupNameModify.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					final LinearLayout linear = (LinearLayout) View.inflate(GroupAdd.this, R.layout.groupadd_dialog, null);
					EditText et=(EditText)linear.findViewById(R.id.et_content);
					InputFilter[] filters = {filterAlphaNum};
					// The text is prefilled before the filter is attached, so the current name is
					// shown even if the filter would reject it.
					et.setText(data.divisionName);
					et.setFilters(filters);
					new AlertDialog.Builder(GroupAdd.this)
					.setTitle(getResources().getString(R.string.groupnamemodify))
					.setView(linear)
					.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {  
						public void onClick(DialogInterface dialog, int whichButton) {
							if(!isWorking){
								   mMainHandler.sendEmptyMessage(5);
								Thread thread = new Thread(new Runnable()
								{
									public void run()
									{

										String className=((EditText)linear.findViewById(R.id.et_content)).getText().toString();
										try
										{
											className = URLEncoder.encode(className, "UTF-8");
										}
										catch (UnsupportedEncodingException e)
										{ 
										}
										// The rename is addressed by the division's ID, so only
										// the name changes.
										final String reply=DBHandler.UpdateDivisionInfo("http://db.example",className,data.divisionID);
										if(reply.startsWith("ok")){
											student_data_xml=DBHandler.SelectInstitutesInfoData("http://db.example", myInstituteID, myApp.bNameSort, myApp.myInstituteAccessKey, myApp.iLevel);
											if(myApp.iLevel==1){
												divisionInfo=DBHandler.SelectDivisionInfoByInstitute("http://db.example",myInstituteID,myApp.iLevel);
											}
											else if(myApp.iLevel==3){
												divisionInfo=DBHandler.SelectDivisionInfoByManager("http://db.example",myManagerID,myApp.iLevel);
											}
											bModified=true;
											mMainHandler.sendEmptyMessage(0);
										}
										else{

											// A failed rename shows the modify-failed message.
											mMainHandler.sendEmptyMessage(2);


										}
									}
								});
								thread.start();
							}}}).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									//點擊取消按鈕離開對話盒
									dialog.dismiss();
								}
							}).show();          
				}
			});
			Button btnGroupNameDelete = (Button)v.findViewById(R.id.btn_group_name_delete);
			btnGroupNameDelete.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(GroupAdd.this)
					.setTitle(getResources().getString(R.string.askdelete))
					.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {  
						public void onClick(DialogInterface dialog, int whichButton) {
							if(!isWorking){
								   mMainHandler.sendEmptyMessage(5);
								Thread thread = new Thread(new Runnable()
								{
									public void run()
									{
										// Rows with detail entries post 3 (delete failed). Rows
										// with a nonzero member count post 4 (cannot be deleted).
										// Only empty divisions reach the server calls.
										if(groupListAdapter.this.mItem.get(position).mDetail.size()>=1){
											mMainHandler.sendEmptyMessage(3);
										}else if(groupListAdapter.this.mItem.get(position).s_count != 0){
											mMainHandler.sendEmptyMessage(4);
										}else{
											// The mappings are removed before the division itself,
											// and the reply of this call is not checked.
											DBHandler.DeleteMappingsByDivision("http://db.example",data.divisionID);
											String reply=DBHandler.DeleteDivision("http://db.example",data.divisionID,myApp.myInstituteAccessKey);
											if(reply.startsWith("ok")){
												// The division's folder is removed only after the
												// division delete reports "ok".
												DBHandler.DelFolder("http://db.example",myInstituteID,data.divisionID,1);
												student_data_xml=DBHandler.SelectInstitutesInfoData("http://db.example", myInstituteID, myApp.bNameSort, myApp.myInstituteAccessKey, myApp.iLevel);
												if(myApp.iLevel==1){
													divisionInfo=DBHandler.SelectDivisionInfoByInstitute("http://db.example",myInstituteID,myApp.iLevel);
												}
												else if(myApp.iLevel==3){
													divisionInfo=DBHandler.SelectDivisionInfoByManager("http://db.example",myManagerID,myApp.iLevel);
												}
												bModified=true;
												mMainHandler.sendEmptyMessage(0);
											}
											else{								
												// A rejected delete reuses message 3.
												mMainHandler.sendEmptyMessage(3);
											}
										}
									}
								});
								thread.start();
							}}}).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									//點擊取消按鈕離開對話盒
									dialog.dismiss();
									// Cancelling also redraws the list, although the data is
									// unchanged.
									listAdapter.notifyDataSetChanged();
								}
							}).show();  
				}
			});
			Button btnup = (Button)v.findViewById(R.id.btn_group_up);
			btnup.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(!isWorking){
						   mMainHandler.sendEmptyMessage(5);
						Thread thread = new Thread(new Runnable()
						{
							public void run()
							{
								int did1;
								int did2;
								String dname1;
								String dname2;
								did1=groupListAdapter.this.mItem.get(position).divisionID;
								// Swaps with the row above. The up button is hidden on row 0, so
								// position-1 is at least 0.
								did2=groupListAdapter.this.mItem.get(position-1).divisionID;
								dname1=groupListAdapter.this.mItem.get(position).divisionName;
								dname2=groupListAdapter.this.mItem.get(position-1).divisionName;
								try
								{
									dname1 = URLEncoder.encode(dname1, "UTF-8");
									dname2 = URLEncoder.encode(dname2, "UTF-8");
								}
								catch (UnsupportedEncodingException e)
								{ 
								}
								// Both IDs and both encoded names are sent, so the server can
								// exchange the two rows in one call.
								final String reply=DBHandler.SwitchDivisions("http://db.example",myInstituteID,did1,did2,dname1,dname2);
								if(reply.startsWith("ok")){
									student_data_xml=DBHandler.SelectInstitutesInfoData("http://db.example", myInstituteID, myApp.bNameSort, myApp.myInstituteAccessKey, myApp.iLevel);
									if(myApp.iLevel==1){
										divisionInfo=DBHandler.SelectDivisionInfoByInstitute("http://db.example",myInstituteID,myApp.iLevel);
									}
									else if(myApp.iLevel==3){
										divisionInfo=DBHandler.SelectDivisionInfoByManager("http://db.example",myManagerID,myApp.iLevel);
									}
									bModified=true;
									mMainHandler.sendEmptyMessage(0);
								}
								else{
									// A failed move shows the same modify-failed message as a
									// rename.
									mMainHandler.sendEmptyMessage(2);
								}
							}
						});
						thread.start();
					}
				}
			});
			Button btndown = (Button)v.findViewById(R.id.btn_group_down);
			btndown.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(!isWorking){
						   mMainHandler.sendEmptyMessage(5);
						Thread thread = new Thread(new Runnable()
						{
							public void run()
							{
								int did1;
								int did2;
								String dname1;
								String dname2;
								did1=groupListAdapter.this.mItem.get(position).divisionID;
								// Swaps with the row below. The down button is hidden on the last
								// row, so position+1 stays in range.
								did2=groupListAdapter.this.mItem.get(position+1).divisionID;
								dname1=groupListAdapter.this.mItem.get(position).divisionName;
								dname2=groupListAdapter.this.mItem.get(position+1).divisionName;
								try
								{
									dname1 = URLEncoder.encode(dname1, "UTF-8");
									dname2 = URLEncoder.encode(dname2, "UTF-8");
								}
								catch (UnsupportedEncodingException e)
								{ 
								}

								final String reply=DBHandler.SwitchDivisions("http://db.example", myInstituteID,did1,did2,dname1,dname2);
								if(reply.startsWith("ok")){
									student_data_xml=DBHandler.SelectInstitutesInfoData("http://db.example", myInstituteID, myApp.bNameSort, myApp.myInstituteAccessKey, myApp.iLevel);
									if(myApp.iLevel==1){
										divisionInfo=DBHandler.SelectDivisionInfoByInstitute("http://db.example",myInstituteID,myApp.iLevel);
									}
									else if(myApp.iLevel==3){
										divisionInfo=DBHandler.SelectDivisionInfoByManager("http://db.example",myManagerID,myApp.iLevel);
									}
									bModified=true;
									mMainHandler.sendEmptyMessage(0);
								}
								else{
									// As with moving up, a failed move reports the modify-failed
									// message.
									mMainHandler.sendEmptyMessage(2);
								}
							}
						});
						thread.start();
					}
				}
			});
			// With three rows, row 0 hides up, row 2 hides down and row 1 shows both; a single row
			// hides both. INVISIBLE keeps the button space, so the rows stay aligned.
			if(position==0||mItem.size()<2){
				btnup.setVisibility(View.INVISIBLE);
			}
			else
				btnup.setVisibility(View.VISIBLE);
			if(position==(mItem.size()-1)||mItem.size()<2)
				btndown.setVisibility(View.INVISIBLE);
			else	
				btndown.setVisibility(View.VISIBLE);
			return v;
		}
	}
}
