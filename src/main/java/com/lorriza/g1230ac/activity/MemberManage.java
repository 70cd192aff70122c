/*
 * Lets the user edit one student record: rename it, delete it entirely, move it between classes,
 * add it to or remove it from a class, share or copy its install key, resend a push, and open the
 * attendance-key page. onCreate reads the student and the list of all classes from the Intent,
 * then a background loader fetches the install count and the student's current classes and fills
 * the two class pickers. Each change runs DBHandler on a worker thread between handler messages: 4
 * shows progress and sets isWorking, 0 or 1 ends the activity with a result, and 2, 3 or 7 shows
 * an error dialog. After a successful change the refreshed student list goes back through
 * AndromedaApplication.t_student_data_xml and the class XML goes back in the result Intent.
 */
package com.lorriza.g1230ac.activity;

import android.annotation.SuppressLint;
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
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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

public class MemberManage extends Activity implements View.OnClickListener {
	
	/**
	 * Base URL passed to every DBHandler call in this activity.
	 */
	private static final String default_dbserver = "http://dbserver.example";
	
	/**
	 * All classes offered as targets, parsed in onCreate from divisionInfo; IDs and names share
	 * indices, and mSelect indexes both.
	 */
	public int[] divisionIDs=null;
	public String[] divisionNames=null;
	public int divisionCount=0;
	/**
	 * The student's own classes, filled by the loader thread. They stay null until that reply
	 * parses with at least one node, which is why setMoveButtonState and some click cases test for
	 * null first.
	 */
	public int[] cur_divisionIDs=null;
	public String[] cur_divisionNames=null;
	public int cur_divisionCount=0;
	/**
	 * Both stay -1 when the Intent lacks them.
	 */
	public int myInstituteID=-1,myManagerID=-1;
	/**
	 * mSelect picks the target class in divisionIDs (btnGroupBox2); cur_mSelect picks the current
	 * class in cur_divisionIDs (btnGroupBox).
	 */
	public int mSelect=0, cur_mSelect=0;
	/**
	 * Name and install key from the Intent; sKey is used for deletes, the extra-info query, the
	 * share text and the clipboard.
	 */
	public String sName="",sKey="";
	public int sID=-1, dID=-1;
	/**
	 * Student list XML; it starts as the copy held by AndromedaApplication and is replaced by a
	 * fresh fetch after each successful change.
	 */
	public String student_data_xml;
	/**
	 * Result flags, set by handler messages 0 and 1 just before the activity finishes.
	 */
	public boolean bDelete=false;
	public boolean bModified=false;
	AndromedaApplication myApp=null;
	/**
	 * Node count of the student's push items, shown by message 5.
	 */
	public int installCount=0;
	/**
	 * Reused by the loader for both of its responses in turn.
	 */
	public String xml="";
	/**
	 * Attribute 0 of each node in the extra-info reply overwrites this, so the last node's value
	 * is the one shown by message 6.
	 */
	public String checkerCount="";
	
	/**
	 * Created in onCreate before the loader thread starts.
	 */
	private Handler mMainHandler = null;
	/**
	 * Set by message 4 and cleared by messages 0 to 3 and 7; rename, move and full delete do
	 * nothing while it is set.
	 */
	boolean isWorking = false;
	SnsProgress mSnsProgress = null;
	
	/**
	 * Class list XML; refreshed after a change only when iLevel is 1 or 3, and returned to the
	 * caller in the result.
	 */
	public String divisionInfo="";
	
	public TextView tvname;
	public TextView tvkey;
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The student fields are not saved because onCreate reads them again from the same Intent
		// on recreation.
		super.onSaveInstanceState(outState);
		outState.putInt("iLevel", myApp.iLevel);
		outState.putInt("ManagerID", myManagerID);
		outState.putString("divisionInfo", divisionInfo);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// This runs after onCreate, so myApp is already set. The two ints fall back to their
		// current values when missing. The class arrays onCreate built from the Intent are not
		// rebuilt here.
		super.onRestoreInstanceState(savedInstanceState);
		myApp.iLevel = savedInstanceState.getInt("iLevel",myApp.iLevel);
		myManagerID = savedInstanceState.getInt("ManagerID",myManagerID);
		divisionInfo = savedInstanceState.getString("divisionInfo");
	}
	
	/**
	 * Disables the move button when the target is the selected current division, or when the
	 * member already belongs to the target. For example, with current divisions {2,5}, selection 2
	 * and target 5, the button is disabled. Both selections must be in range; before the member's
	 * classes are loaded it does nothing.
	 */
	public void setMoveButtonState() {
		if(cur_divisionIDs==null)
			return;
		if(divisionIDs[mSelect]==cur_divisionIDs[cur_mSelect]) {
			((Button)findViewById(R.id.btnMember_move)).setEnabled(false);
		}
		else {
			((Button)findViewById(R.id.btnMember_move)).setEnabled(true);
			
			// moving into a division the member already belongs to is not allowed
			boolean enabled=true;
			int i=0; 
			// The loop checks every current class, so a target matching any of the student's
			// classes disables the button, not just the selected one.
			for(;i<cur_divisionIDs.length;i++) {
				if(divisionIDs[mSelect]==cur_divisionIDs[i]) {
					enabled = false;
					break;
				}
			}
			if(enabled == false)
				((Button)findViewById(R.id.btnMember_move)).setEnabled(false);
		}
	}
	
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btnModify:
			if(isWorking)
				break;
			// Message 4 starts the progress view and sets isWorking on the UI thread, while the
			// network call runs on the thread below.
			mMainHandler.sendEmptyMessage(4);
			new Thread(new Runnable() {
				public void run() {
					String str=tvname.getText().toString();
					try {
						// The name is URL-encoded as UTF-8 before sending; if encoding threw, the
						// raw text would be sent.
						str = URLEncoder.encode(str, "UTF-8");
					} catch (UnsupportedEncodingException e) {
					}
					String ret = DBHandler.UpdateStudentName(default_dbserver,str,sID);
					// Only a reply starting with "ok" counts as success; any other reply sends
					// message 2 and the activity stays open.
					if(ret.startsWith("ok")) {
						// Refetch the student list and, for level 1 or 3, the class list so the
						// caller gets current data; other levels keep divisionInfo unchanged.
						student_data_xml = DBHandler.SelectInstitutesInfoData(default_dbserver,myInstituteID,myApp.bNameSort,myApp.myInstituteAccessKey,myApp.iLevel);
						
						if(myApp.iLevel==1) {
							divisionInfo = DBHandler.SelectDivisionInfoByInstitute(default_dbserver,myInstituteID,myApp.iLevel);
						}
						else if(myApp.iLevel==3) {
							divisionInfo = DBHandler.SelectDivisionInfoByManager(default_dbserver,myManagerID,myApp.iLevel);
						}
						// The result names the member's own class, not the one picked to move to.
						for(int j=0;j<divisionIDs.length;j++)
							if(divisionIDs[j]==dID)
								mSelect=j;
						
						// Message 0 finishes with bModified set and returns the class name and ID
						// at mSelect.
						mMainHandler.sendEmptyMessage(0);
					}
					else {
						mMainHandler.sendEmptyMessage(2);
					}
				}
			}).start();
			
			break;
		case R.id.btnDelete: 
			{
			// A full delete asks for confirmation first; isWorking is checked inside the confirm
			// handler, when the work would start.
			AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
			alt_bld.setMessage(getResources().getString(R.string.askstrongdelete)).setPositiveButton(getResources().getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
			          public void onClick(DialogInterface dialog, int whichButton) {
			        	  
			        	  if(isWorking)
			  					return;
			        	  mMainHandler.sendEmptyMessage(4);
			        	  
			        	  		new Thread(new Runnable() {
			        	  			public void run() {
			        	  				// Removes the student, identified with its key, from all
			        	  				// classes; success sends message 1 and failure sends
			        	  				// message 3.
			        	  				String ret = DBHandler.DeleteStudentWithKey(default_dbserver,sID,sKey);
			        	  				if(ret.startsWith("ok")) {
			        	  					
			        	  					student_data_xml = DBHandler.SelectInstitutesInfoData(default_dbserver,myInstituteID,myApp.bNameSort,myApp.myInstituteAccessKey,myApp.iLevel);
			        	  					
			        	  					if(myApp.iLevel==1) {
			        	  						divisionInfo = DBHandler.SelectDivisionInfoByInstitute(default_dbserver,myInstituteID,myApp.iLevel);
			        	  					}
			        	  					else if(myApp.iLevel==3) {
			        	  						divisionInfo = DBHandler.SelectDivisionInfoByManager(default_dbserver,myManagerID,myApp.iLevel);
			        	  					}
			        	  					
			        	  					mMainHandler.sendEmptyMessage(1);
			        	  					// When bit 0x10 of Customization is clear, DelFolder
			        	  					// also runs for this student after the result message
			        	  					// has been sent.
			        	  					if((myApp.Customization & 0x10)==0)
			        	  						DBHandler.DelFolder(default_dbserver, myInstituteID, sID, 0);
			        	  				}
			        	  				else {
			        	  					mMainHandler.sendEmptyMessage(3);
			        	  				}
			        	  			}
			        	  		}).start();
			        	  
			        	  
			          }
			          }).setNegativeButton(getResources().getString(R.string.cancel),
				          new DialogInterface.OnClickListener() {
				              public void onClick(DialogInterface dialog, int whichButton) {
				              dialog.dismiss();
				              }
				          });
				      AlertDialog alert = alt_bld.create();
				      alert.show();
				}
			break;
		case R.id.btnGroupBox: 
			{
			// Picks the source class for a move from the student's current classes, as they are at
			// click time.
			final String[] cur_items = cur_divisionNames;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.chooseone)).setItems(cur_items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	// Every pick updates the button label and checks again whether a move is
                	// allowed.
                	cur_mSelect=which;
                	((Button)findViewById(R.id.btnGroupBox)).setText(cur_items[cur_mSelect]);
                	setMoveButtonState();
                }
            }).setNegativeButton(getResources().getString(R.string.cancel), null).show();
			}
			
			break;
		case R.id.btnGroupBox2: 
			{
			// Picks the target class for a move from the full class list.
			final String[] items = divisionNames;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.chooseone)).setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	mSelect=which;
                	((Button)findViewById(R.id.btnGroupBox2)).setText(items[mSelect]);
                	setMoveButtonState();
                }
            }).setNegativeButton(getResources().getString(R.string.cancel), null).show();
			}
			
			break;
		case R.id.btnMember_move: 
			// Not before the member's classes are loaded, nor while a change is running.
			if(isWorking || cur_divisionIDs==null)
				break;
			// Capture both IDs now, so a later pick in either dialog cannot change this request.
			// Example: current {2,5} with cur_mSelect 1 and target 7 sends old 5 and new 7.
			final int old_did=cur_divisionIDs[cur_mSelect];
			final int new_did=divisionIDs[mSelect];
			
			mMainHandler.sendEmptyMessage(4);
			new Thread(new Runnable() {
				public void run() {
					String ret = DBHandler.UpdateStudentDivision(default_dbserver,old_did,new_did,sID);
					if(ret.startsWith("ok")) {
						// When Customization bit 0x10 is clear, the student's push items follow it
						// to the new class.
						if((myApp.Customization & 0x10)==0)
							DBHandler.UpdatePushItemsDivision(default_dbserver,new_did,sID);
						
						student_data_xml = DBHandler.SelectInstitutesInfoData(default_dbserver,myInstituteID,myApp.bNameSort,myApp.myInstituteAccessKey,myApp.iLevel);
						
						if(myApp.iLevel==1) {
							divisionInfo = DBHandler.SelectDivisionInfoByInstitute(default_dbserver,myInstituteID,myApp.iLevel);
						}
						else if(myApp.iLevel==3) {
							divisionInfo = DBHandler.SelectDivisionInfoByManager(default_dbserver,myManagerID,myApp.iLevel);
						}
						
						mMainHandler.sendEmptyMessage(0);
					}
					else {
						mMainHandler.sendEmptyMessage(2);
					}
				}
			}).start();
			
			break;
		case R.id.btnMember_delete: 
				
				// Removes the student from one chosen class only. The picker lists the student's
				// classes, and the loader enables this button only when there are two or more.
				final String[] del_items = cur_divisionNames;
				AlertDialog.Builder del_builder = new AlertDialog.Builder(this);
	            del_builder.setTitle(getResources().getString(R.string.chooseone)).setItems(del_items, new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                	// The dialog rows come from cur_divisionNames, so the index maps directly
	                	// onto cur_divisionIDs.
	                	final int del_did=cur_divisionIDs[which];
	                	mMainHandler.sendEmptyMessage(4);
						new Thread(new Runnable() {
							public void run() {
								// Success sends message 1 and failure sends message 3.
								String ret = DBHandler.DeleteStudentWithKeySingle(default_dbserver,sID,sKey,del_did);
								if(ret.startsWith("ok")) {
									
									student_data_xml = DBHandler.SelectInstitutesInfoData(default_dbserver,myInstituteID,myApp.bNameSort,myApp.myInstituteAccessKey,myApp.iLevel);
									
				        	  		if(myApp.iLevel==1) {
				        	  			divisionInfo = DBHandler.SelectDivisionInfoByInstitute(default_dbserver,myInstituteID,myApp.iLevel);
				        	  		}
				        	  		else if(myApp.iLevel==3) {
				        	  			divisionInfo = DBHandler.SelectDivisionInfoByManager(default_dbserver,myManagerID,myApp.iLevel);
				        	  		}
				        	  		
									mMainHandler.sendEmptyMessage(1);
								}
								else {
									mMainHandler.sendEmptyMessage(3);
								}
							}
						}).start();
	                	
	                }
	            }).setNegativeButton(getResources().getString(R.string.cancel), null).show();
			break;
		case R.id.btnMember_add: 
			{
			// The student's classes are needed to know which classes to leave out.
			if(cur_divisionIDs==null)
				break;
			// The first pass copies each class the student is not in into arrays sized for the
			// worst case. The second pass trims them to valid_cnt so the dialog has no null rows.
			// Example: all {2,5,7} with the student in {5} gives IDs {2,7}.
			final String[] t_add_items_name = new String[divisionIDs.length];	
			final int[] t_add_items_id  = new int[divisionIDs.length];	
			int i=0;
			int valid_cnt=0;
			for(;i<divisionIDs.length;i++) {
				boolean enabled=true;
				int j=0;
				for(;j<cur_divisionIDs.length;j++) {
					if(divisionIDs[i]==cur_divisionIDs[j]) {
						enabled=false;
						break;
					}
				}
				if(enabled==false)
					continue;
				
				t_add_items_name[valid_cnt]=divisionNames[i];
				t_add_items_id[valid_cnt]=divisionIDs[i];
				valid_cnt++;
			}
			final String[] add_items_name = new String[valid_cnt];
			final int[] add_items_id = new int[valid_cnt];
			for(i=0;i<valid_cnt;i++) {
				add_items_name[i]=t_add_items_name[i];
				add_items_id[i]=t_add_items_id[i];
			}
			
			AlertDialog.Builder add_builder = new AlertDialog.Builder(this);
	        add_builder.setTitle(getResources().getString(R.string.chooseone)).setItems(add_items_name, new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    // The row index maps onto add_items_id, which was built in the same order
	                    // as add_items_name.
	                    final int add_did=add_items_id[which];
	                    
	                    mMainHandler.sendEmptyMessage(4);
						new Thread(new Runnable() {
							public void run() {
								// Success sends message 1, the same as a delete, so the result
								// carries bDelete true; failure sends message 7.
								String ret = DBHandler.AddStudentNewDivision(default_dbserver,add_did,sID);
								if(ret.startsWith("ok")) {
									
									student_data_xml = DBHandler.SelectInstitutesInfoData(default_dbserver,myInstituteID,myApp.bNameSort,myApp.myInstituteAccessKey,myApp.iLevel);
				        	  		
				        	  		if(myApp.iLevel==1) {
				        	  			divisionInfo = DBHandler.SelectDivisionInfoByInstitute(default_dbserver,myInstituteID,myApp.iLevel);
				        	  		}
				        	  		else if(myApp.iLevel==3) {
				        	  			divisionInfo = DBHandler.SelectDivisionInfoByManager(default_dbserver,myManagerID,myApp.iLevel);
				        	  		}
				        	  		
									mMainHandler.sendEmptyMessage(1);
								}
								else {
									mMainHandler.sendEmptyMessage(7);
								}
							}
						}).start();
	                }
	            }).setNegativeButton(getResources().getString(R.string.cancel), null).show();
			}
			break;
		case R.id.btnCopy: 
			// The share text is built from resource strings around the student name, app name,
			// package name and install key, and is sent through the system chooser.
			String message;
			if(default_dbserver.contains("dbserver8"))
				message = "안녕하세요?\n체육관에서 제공하는 "+sName+"의 1:1어플입니다.\n\n"+"설치 인증번호는 "+sKey+"입니다.\n\n" 
														+"설치방법은?\n플레이스토어에서 \"샘플앱\" 검색!\n\n" 
														+"아이폰은?\n앱스토어에서 검색하시기 바랍니다.\n감사합니다.";
			else
				message=getResources().getString(R.string.hello)+sName+getResources().getString(R.string.smsinfo1)+ getString(R.string.app_name) + getResources().getString(R.string.smsinfo2)+sName+getResources().getString(R.string.smsinfo3) + getPackageName()+getResources().getString(R.string.smsinfo4)+sKey+getResources().getString(R.string.smsinfo5) + getResources().getString(R.string.smsinfo6) + getResources().getString(R.string.smsinfo4)+sKey+getResources().getString(R.string.smsinfo2)+ getResources().getString(R.string.thankyou);
			
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.choosetosend)));
			
			break;
		case R.id.btnKeycopy: 
			// Copies only the install key.
			setClipboard(getApplicationContext(),sKey);
			Toast.makeText(this, getResources().getString(R.string.copytoclipboard), Toast.LENGTH_SHORT).show();
			break;
		case R.id.btnPush: 
			// Asks before resending a push to this student. The push goes out on a thread, with
			// the student ID as a string, and shows no progress or result.
			AlertDialog.Builder alt_push = new AlertDialog.Builder(this);
			alt_push.setTitle(getResources().getString(R.string.askpushagain)).setPositiveButton(getResources().getString(R.string.confirm),
			new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						new Thread(new Runnable() {
				        	  			public void run() {
				        	  				DBHandler.dopush(default_dbserver, 0, "0", "",""+sID);
				        	  			}
							}).start();
						dialog.dismiss();
					}
			}).setNegativeButton(getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
			AlertDialog alert_push = alt_push.create();
			alert_push.show();
			break;
		case R.id.btnAttModify: 
			// Relative page address carrying the access key, institute, level and manager IDs with
			// an empty iname; InfoView receives it as the URL extra. The button is visible only at
			// level 1.
			String targeturl="m/changeattendancekey.php?showtitle=0&k="+myApp.myInstituteAccessKey+"&iid="+myInstituteID+"&ilevel="+myApp.iLevel+"&mid="+myManagerID+"&iname=";
			
			Intent intent = new Intent(this,InfoView.class);
			intent.putExtra("URL", targeturl);
			startActivity(intent);
			break;
		}
	}
    
	/**
	 * Sets up views and the target class list from the Intent, wires the buttons, then creates the
	 * handler and starts the loader.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.membermanage);
		
		myApp = ((AndromedaApplication) getApplication());
		tvname = (TextView) findViewById(R.id.memberName);
		tvname.setText("");
		tvkey = (TextView) findViewById(R.id.memberKey);
		tvkey.setText("");
		
		mSelect=0;
		
		Intent i = getIntent();
		if(i!=null) {
			
			myInstituteID = i.getIntExtra("InstituteID",myInstituteID);
			sName = i.getStringExtra("StudentName");
			sKey = i.getStringExtra("StudentKey");
			sID = i.getIntExtra("StudentID",sID);
			dID = i.getIntExtra("DivisionID",dID);
			myManagerID = i.getIntExtra("ManagerID",myManagerID);
			divisionInfo = i.getStringExtra("divisionInfo");
			// Back hands this list on unchanged when nothing was modified.
			student_data_xml = myApp.t_student_data_xml;
			
			tvname = (TextView) findViewById(R.id.memberName);
			tvname.setText(sName);
			tvkey = (TextView) findViewById(R.id.memberKey);
			tvkey.setText(sKey);
			
			ArrayList<DivisionData> list = new ArrayList<DivisionData>();
		      
			try {
				// Each node's first attribute is taken as the class ID and its second as the name;
				// a parse error ends the loop and keeps the classes read so far.
				NodeList divisions = Helper.getXMLNodeList(divisionInfo);
				if(divisions==null || divisions.getLength()==0) {
				}
				else { 
				for(int j=0;j<divisions.getLength();j++) {
					Node item = divisions.item(j);
					NamedNodeMap Attrs = item.getAttributes();
				      
				    
					Node nDivisionID = Attrs.item(0);
					Node nDivisionName = Attrs.item(1);
				      
					DivisionData data = new DivisionData();
				      
					data.divisionID = Integer.parseInt(nDivisionID.getNodeValue());
					data.divisionName = nDivisionName.getNodeValue();
				      
					list.add(data);
				}
				}
			  }
			  catch(Exception e) {
			  }
			  
			// Copy into parallel arrays; with no classes both arrays are empty.
			divisionCount = list.size();
			
			divisionIDs = new int[divisionCount];
			divisionNames = new String[divisionCount];
				    
			for(int j=0;j<divisionCount;j++) {
				divisionIDs[j] = list.get(j).divisionID;
				divisionNames[j] = list.get(j).divisionName;
			}
			
			mSelect=0;
			// With no classes, divisionNames[0] throws and the button keeps its layout text.
			try {
				((Button)findViewById(R.id.btnGroupBox2)).setText(divisionNames[mSelect]);
			} catch (Exception e) {
			}
		}
		
		// Bit 0x10 of Customization shows the add-to-class and remove-from-class buttons; when the
		// bit is clear, both are removed from the layout.
		if((myApp.Customization & 0x10)>0) {
			findViewById(R.id.btnMember_delete).setVisibility(View.VISIBLE);
			findViewById(R.id.btnMember_add).setVisibility(View.VISIBLE);
		}
		else {
			findViewById(R.id.btnMember_delete).setVisibility(View.GONE);
			findViewById(R.id.btnMember_add).setVisibility(View.GONE);
		}
		
		((Button)findViewById(R.id.btnPush)).setOnClickListener(this);
		((Button)findViewById(R.id.btnGroupBox)).setOnClickListener(this);
		((Button)findViewById(R.id.btnGroupBox2)).setOnClickListener(this);
		((Button)findViewById(R.id.btnCopy)).setOnClickListener(this);
		((Button)findViewById(R.id.btnKeycopy)).setOnClickListener(this);
		((Button)findViewById(R.id.btnModify)).setOnClickListener(this);
		((Button)findViewById(R.id.btnDelete)).setOnClickListener(this);
		((Button)findViewById(R.id.btnMember_move)).setOnClickListener(this);
		((Button)findViewById(R.id.btnMember_delete)).setOnClickListener(this);
		((Button)findViewById(R.id.btnMember_add)).setOnClickListener(this);
		((Button)findViewById(R.id.btnAttModify)).setOnClickListener(this);
		
		// The attendance-key page is offered only at level 1.
		if(myApp.iLevel!=1)
			findViewById(R.id.btnAttModify).setVisibility(View.GONE);
		else
			findViewById(R.id.btnAttModify).setVisibility(View.VISIBLE);
		
		// Started once mMainHandler below is set, which this worker reports to.
		Thread loader = new Thread(new Runnable() {
			public void run() {
				// First query: the push item count, posted as message 5 because this worker cannot
				// touch views.
				xml = DBHandler.SelectPushItemsByStudentID(default_dbserver,sID);
				
				installCount=0;
				try {
					NodeList contents = Helper.getXMLNodeList(xml);
					if(contents==null || contents.getLength()==0) {
					}
					else { 
						installCount = contents.getLength();
					
					}
				}
				catch(Exception e) {
				}
		
		mMainHandler.sendEmptyMessage(5);
		
		// Second query: the student's classes. Attribute 0 is the checker count, 1 is the class ID
		// and 2 is the name.
		xml = DBHandler.SelectAdditionalStudentInfo(default_dbserver,sID,sKey);
			
		try {
				NodeList contents = Helper.getXMLNodeList(xml);
				if(contents==null || contents.getLength()==0) {
				}
				else { 
					int length = contents.getLength();
					cur_divisionCount = length;
			
					cur_divisionIDs = new int[cur_divisionCount];
					cur_divisionNames = new String[cur_divisionCount];

					for(int j=0;j<length;j++) {
						Node item = contents.item(j);
						NamedNodeMap Attrs = item.getAttributes();
					      
					    
						Node nCheckerCount = Attrs.item(0);
						checkerCount = nCheckerCount.getNodeValue();
						
						Node nDivisionID = Attrs.item(1);
						Node nDivisionName = Attrs.item(2);
					      
						int divID = Integer.parseInt(nDivisionID.getNodeValue());
						String divName = nDivisionName.getNodeValue();
						cur_divisionIDs[j] = divID;
						cur_divisionNames[j] = divName;
						
						// The current-class picker starts on the class the caller opened with; if
						// that ID is absent, cur_mSelect stays 0.
						if(cur_divisionIDs[j]==dID)
							cur_mSelect=j;
					}
		
					// View updates are posted to the UI thread.
					runOnUiThread(new Runnable(){
					    public void run(){
					    	try {
					    		((Button)findViewById(R.id.btnGroupBox)).setText(cur_divisionNames[cur_mSelect]);
							} catch (Exception e) {
							}
					    	// Removing from a single class is enabled only when the student has
					    	// two or more classes.
					    	if(cur_divisionIDs.length<2) 
					    		((Button)findViewById(R.id.btnMember_delete)).setEnabled(false);
					    	else
					    		((Button)findViewById(R.id.btnMember_delete)).setEnabled(true);
					    	
					    	// Same filter as btnMember_add. Example: all {2,5,7} with the student
					    	// in {2,5,7} gives valid_cnt 0, which disables the add button.
					    	int i=0;
							int valid_cnt=0;
							for(;i<divisionIDs.length;i++) {
								boolean enabled=true;
								int j=0;
								for(;j<cur_divisionIDs.length;j++) {
									if(divisionIDs[i]==cur_divisionIDs[j]) {
										enabled=false;
										break;
									}
								}
								if(enabled==false)
									continue;
								valid_cnt++;
							}
					    	if(valid_cnt==0) 
					    		((Button)findViewById(R.id.btnMember_add)).setEnabled(false);
					    	else
					    		((Button)findViewById(R.id.btnMember_add)).setEnabled(true);
					    	
					    	setMoveButtonState();
					    }
					});
				}
			}
			catch(Exception e) {
		}
		
		// Sent even if parsing failed, in which case the view shows checkerCount's initial empty
		// string.
		mMainHandler.sendEmptyMessage(6);
		}});
		
		isWorking=false;
		// Created on the main thread, so handleMessage runs there and can touch views and dialogs.
		mMainHandler = new Handler() {
    		public void handleMessage(Message msg) {
    			switch(msg.what) {
    			case 0:
    				mSnsProgress.stop();
    				isWorking = false;
    				
    				bDelete=false;
    				bModified=true;
    				
    				Intent i = new Intent();
    				((AndromedaApplication) getApplication()).t_student_data_xml = student_data_xml;
    				i.putExtra("bDelete", bDelete);
    				i.putExtra("bModified", bModified);
    				i.putExtra("studentName", tvname.getText().toString());
    				i.putExtra("divisionInfo", divisionInfo);
    				// After a rename, mSelect is the student's own class, set in the rename
    				// worker; after a move, it is the target.
    				i.putExtra("divisionName", divisionNames[mSelect]);
    				i.putExtra("divisionID", divisionIDs[mSelect]);
    				setResult(RESULT_OK,i);
    				finish();
    				break;
    			// Used by full delete, single-class delete and add; it carries no class name or
    			// ID.
    			case 1:
    				mSnsProgress.stop();
    				isWorking = false;
    				
    				bDelete=true;
    				bModified=true;
    				
    				Intent i_delete = new Intent();
    				((AndromedaApplication) getApplication()).t_student_data_xml = student_data_xml;
    				i_delete.putExtra("divisionInfo", divisionInfo);
    				i_delete.putExtra("bDelete", bDelete);
    				i_delete.putExtra("bModified", bModified);
    				setResult(RESULT_OK,i_delete);
    				
    				finish();
    				break;
    			// Error dialogs leave the activity open so the action can be tried again.
    			case 2:
    				mSnsProgress.stop();
    				isWorking = false;
    				
    				new AlertDialog.Builder(MemberManage.this)
    				.setTitle(getResources().getString(R.string.wrong))
    						.setMessage(getResources().getString(R.string.failtomemberinfomodify))
    						.setPositiveButton(getResources().getString(R.string.confirm),
    								null).show();
    				break;
    			case 3:
    				mSnsProgress.stop();
    				isWorking = false;
    				new AlertDialog.Builder(MemberManage.this)
    				.setTitle(getResources().getString(R.string.wrong))
    						.setMessage(getResources().getString(R.string.failtodelete))
    						.setPositiveButton(getResources().getString(R.string.confirm),
    								null).show();
    				break;
    			case 4:
    				isWorking=true;
    				// A new progress view is created for each operation and stopped by the message
    				// that ends it.
    				mSnsProgress = new SnsProgress(MemberManage.this);
    				mSnsProgress.start();
    				break; 
    			case 5:
    				TextView count = (TextView) findViewById(R.id.installCount);
    				// installCount followed by a unit string.
    				count.setText(installCount+getResources().getString(R.string.person));
    				break;
    			case 6:
    				TextView checkerCountTV = (TextView) findViewById(R.id.checkerCount);
    				checkerCountTV.setText(checkerCount);
    				break;
    			case 7:
    				mSnsProgress.stop();
    				isWorking = false;
    				new AlertDialog.Builder(MemberManage.this)
    				.setTitle(getResources().getString(R.string.wrong))
    						.setMessage(getResources().getString(R.string.failtoadd))
    						.setPositiveButton(getResources().getString(R.string.confirm),
    								null).show();
    				break;
    			}
    		}
    	};
		loader.start();
    	
		// At level 3 the full-delete button is hidden but still takes its space.
		if(myApp.iLevel==3)
			((Button)findViewById(R.id.btnDelete)).setVisibility(View.INVISIBLE);
		
		// Checks each edit to the name field with filterAlphaNum.
		InputFilter[] filters = {filterAlphaNum};
		((EditText)findViewById(R.id.memberName)).setFilters(filters);
	}
	
    @Override
	public void onBackPressed() {
    	
    	// Back also returns RESULT_OK with the current student list and class XML, so the caller
    	// reads them the same way as after a change; no bDelete extra is sent.
    	Intent i = new Intent();
    	((AndromedaApplication) getApplication()).t_student_data_xml = student_data_xml;
		i.putExtra("bModified", bModified);
		i.putExtra("divisionInfo",divisionInfo);
		
		setResult(RESULT_OK,i);
		finish();
	}
	
	@SuppressLint("NewApi")
	public void setClipboard(Context context, String text) {
		// Below API 11, the older text ClipboardManager is used; from 11 on, a plain-text ClipData
		// is set as the primary clip.
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(text);
		} else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
			android.content.ClipData clip = android.content.ClipData.newPlainText("Copied Text", text);
			clipboard.setPrimaryClip(clip);
		}
	}
	
	/**
	 * Created with the activity, so it is ready when onCreate applies it to the name field.
	 */
	public InputFilter filterAlphaNum = new InputFilter()
	{
        @Override
        public CharSequence filter(CharSequence source, int start,
                int end, Spanned dest, int dstart, int dend) {
                    // The whole typed or pasted chunk is tested. If it matches Helper.specialCharacters it is
                    // dropped by returning "" and a toast is shown. Returning null keeps the input
                    // as typed. The pattern is compiled again on every edit.
                    Pattern ps = Pattern.compile(Helper.specialCharacters);
                    if (ps.matcher(source).matches()) {
                    	Toast.makeText(MemberManage.this, MemberManage.this.getResources().getString(R.string.nospecialcharacters), Toast.LENGTH_SHORT).show();
                        return "";
                    }
                    return null;
        }
	};
}
