/*
 * Adds a member to one of an institute's divisions. Institute, manager, member limit and an XML
 * list of divisions come from the launching intent or from saved state. The user picks a division
 * and types a name, and the insert request runs on a background thread. Worker threads change no
 * views: they set fields such as memberCount, student_data_xml and divisionInfo, then post a
 * numbered message to mMainHandler, which stops the progress, clears isWorking and updates or
 * finishes the screen. When iLevel is not 1, a count query runs at start-up and closes the screen
 * if the limit is already reached.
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

public class MemberAssign extends Activity implements View.OnClickListener {

	/**
	 * Filled by the startSubmit worker after a successful insert, and copied to the application
	 * object by message 0 just before the screen finishes.
	 */
	public String student_data_xml;
	
	private Handler mMainHandler=null;	

	public TextView tvname;
	
	public int myInstituteID=-1;
	public int myManagerID=-1;

	/**
	 * Parallel arrays built in onCreate from divisionInfo: index j in divisionIDs and in
	 * divisionNames describes the same division, and divisionCount is their shared length.
	 */
	public int[] divisionIDs=null;
	public String[] divisionNames=null;	
	public int divisionCount=0;

	/**
	 * Index of the chosen division in the arrays above; it starts at 0 and only the division
	 * picker changes it.
	 */
	public int mSelect;

	AndromedaApplication myApp=null;

	/**
	 * Set by the submit button and cleared by each handled message, so a second tap while a
	 * request is running starts nothing.
	 */
	boolean isWorking=false;	
	
	SnsProgress mSnsProgress=null;

	/**
	 * XML list of divisions; onCreate takes each element's first attribute as the ID and its
	 * second as the name, in the order the node map returns them.
	 */
	public String divisionInfo="";
	
	public int memberCount=0;
	
	/**
	 * matches() needs the whole inserted text to match Helper.specialCharacters. Returning an
	 * empty string drops that insertion, while returning null keeps it unchanged.
	 */
	public InputFilter filterAlphaNum = new InputFilter() {

		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {

			Pattern ps = Pattern.compile( Helper.specialCharacters );

			if( ps.matcher(source).matches() ) {
				Toast.makeText(MemberAssign.this, getResources().getString(R.string.nospecialcharacters),Toast.LENGTH_SHORT).show();
				return "";
			}

			return null;
		}
	};	

	/**
	 * Limit and Count are copied from the launching intent because no field holds them, so
	 * onCreate can read them back from the bundle on recreation.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("InstituteID", myInstituteID);
		outState.putString("InstituteAccessKey", myApp.myInstituteAccessKey);
		outState.putInt("iLevel", myApp.iLevel);
		outState.putInt("ManagerID", myManagerID);
		outState.putString("divisionInfo", divisionInfo);
		outState.putInt("Limit", getIntent().getIntExtra("Limit", 0));
		outState.putInt("Count", getIntent().getIntExtra("Count", 0));
		}

	/**
	 * Runs after onCreate, which has already read these same keys from the bundle; Limit and Count
	 * are only read there.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		myInstituteID = savedInstanceState.getInt("InstituteID", myInstituteID);
		myApp.myInstituteAccessKey = savedInstanceState.getString("InstituteAccessKey");
		myApp.iLevel = savedInstanceState.getInt("iLevel", myApp.iLevel);
		myManagerID = savedInstanceState.getInt("ManagerID", myManagerID);
		divisionInfo = savedInstanceState.getString("divisionInfo");
	}	
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.memberassign);

		myApp = (AndromedaApplication) getApplication();
		
		tvname = (TextView)findViewById(R.id.memberName);

		mSelect=0;

		isWorking=false;

		// Runs on the main thread. The codes are 0 for a successful insert, 1 for a failed insert,
		// 10 for a count that is ready and 99 for a reached limit.
		mMainHandler=new Handler() {			
			@Override
			public void handleMessage(Message msg){
				switch(msg.what){
				case 0:
					mSnsProgress.stop();
					isWorking=false;
					
					// The result carries divisionInfo as reloaded by startSubmit, or unchanged
					// when iLevel is neither 1 nor 3.
					Intent i = new Intent();
					myApp.t_student_data_xml=student_data_xml;
					i.putExtra("divisionInfo", divisionInfo);
					setResult(RESULT_OK,i);
					finish();	
					break;
				// Sent when there is no division to assign to or when both insert attempts fail;
				// the screen closes as cancelled only after the dialog is confirmed.
				case 1:
					mSnsProgress.stop();
					isWorking=false;
					new AlertDialog.Builder(MemberAssign.this)
					.setTitle(getResources().getString(R.string.wrong))
					.setMessage(getResources().getString(R.string.memberaddfail))
					.setPositiveButton(getResources().getString(R.string.confirm),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											Intent i = new Intent();
											setResult(RESULT_CANCELED, i);
											finish();
										}
									}).show();
					break;
					// Shows memberCount, which the worker thread set before sending this message.
					case 10: 
						mSnsProgress.stop();
						isWorking=false;
						((TextView)findViewById(R.id.count)).setText(""+memberCount);
						break;
					// The stored member count has reached the limit, so the screen closes as
					// cancelled once the notice is confirmed.
					case 99: 
						mSnsProgress.stop();
						isWorking=false;
						new AlertDialog.Builder(MemberAssign.this)
						.setTitle(getResources().getString(R.string.info))
						.setMessage(getResources().getString(R.string.exceedlimit))
						.setPositiveButton(getResources().getString(R.string.confirm),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												Intent i = new Intent();
												setResult(RESULT_CANCELED, i);
												finish();
											}
										}).show();
						break;
				}
			}
		};
		
				// On recreation the values come from the bundle. At level 1 the stored limit and
				// count are shown; other levels show a dash for the limit and run the count query
				// again.
				if (savedInstanceState != null) {
			
			myInstituteID = savedInstanceState.getInt("InstituteID", myInstituteID);
			myManagerID = savedInstanceState.getInt("ManagerID", myManagerID);			
			// Written back before they are read below, in case the application object was rebuilt.
			myApp.myInstituteAccessKey = savedInstanceState.getString("InstituteAccessKey");
			myApp.iLevel = savedInstanceState.getInt("iLevel", myApp.iLevel);
			// Final because the counting thread below reads it.
			final int limit = savedInstanceState.getInt("Limit", 0);
			int count = savedInstanceState.getInt("Count", 0);
			
			if(myApp.iLevel == 1){
			((TextView)findViewById(R.id.limit)).setText(""+limit);
			((TextView)findViewById(R.id.count)).setText(""+count);
			}
			else{
				((TextView)findViewById(R.id.limit)).setText(" - ");				
				
				mSnsProgress = new SnsProgress(MemberAssign.this);
				mSnsProgress.start();
				
				new Thread(new Runnable() {
					public void run() {
						String count_xml = DBHandler.SelectInstitutesStudentCountList("http://db.example", myInstituteID, myApp.myInstituteAccessKey );
						
						try{
    						NodeList students = Helper.getXMLNodeList(count_xml);
    						// The count is the number of nodes in the reply. For example, with a
    						// limit of 30, a reply of 30 nodes sends 99, while 12 nodes sets
    						// memberCount to 12 and sends 10. A missing Limit reads as 0, so any
    						// non-empty reply then sends 99.
    						if (students!=null && students.getLength() != 0){
    							if(students.getLength() >= limit){
    								mMainHandler.sendEmptyMessage(99);
    							}
    							else{
    							memberCount = students.getLength();
    							mMainHandler.sendEmptyMessage(10);
    							}
    						}						
    						else {
    							memberCount = 0;
    							mMainHandler.sendEmptyMessage(10);	   						
    						}
    					}
    					catch(Exception e){
    						// On a parse error memberCount keeps its previous value, which starts at 0.
    						mMainHandler.sendEmptyMessage(10);							
    					}
					}
				}).start();
				
			}

			divisionInfo = savedInstanceState.getString("divisionInfo");

		}
		else{
		// Unlike the restored branch, this branch shows the limit at every level; the count comes
		// from the intent only at level 1.
		Intent i = getIntent();
		if (i!=null){
			myInstituteID=i.getIntExtra("InstituteID", myInstituteID);
			myManagerID=i.getIntExtra("ManagerID", myManagerID);
			final int limit = i.getIntExtra("Limit", 0);
			int count = i.getIntExtra("Count", 0);
			
			((TextView)findViewById(R.id.limit)).setText(""+limit);
			
			if(myApp.iLevel == 1){
			
			((TextView)findViewById(R.id.count)).setText(""+count);
			}
			else{
				
				mSnsProgress = new SnsProgress(MemberAssign.this);
				mSnsProgress.start();
				
				// Same count check as in the restored branch, using the limit from the intent.
				new Thread(new Runnable() {
					public void run() {
						String count_xml = DBHandler.SelectInstitutesStudentCountList("http://db.example", myInstituteID, myApp.myInstituteAccessKey );
						
						try{
    						NodeList students = Helper.getXMLNodeList(count_xml);
    						if (students!=null && students.getLength() != 0){
    							if(students.getLength() >= limit){
    								mMainHandler.sendEmptyMessage(99);
    							}
    							else{
    							memberCount = students.getLength();
    							mMainHandler.sendEmptyMessage(10);
    							}
    						}						
    						else {
    							memberCount = 0;
    							mMainHandler.sendEmptyMessage(10);	   						
    						}
    					}
    					catch(Exception e){
    						mMainHandler.sendEmptyMessage(10);							
    					}
					}
				}).start();
				
			}
			divisionInfo=i.getStringExtra("divisionInfo");
		}
		}



			// If parsing fails partway, the divisions gathered so far are kept; a null or empty
			// list leaves none.
			ArrayList<DivisionData> list = new ArrayList<DivisionData>();
			try{
				NodeList divisions = Helper.getXMLNodeList(divisionInfo);
				if (divisions!=null && divisions.getLength() != 0){
					for(int j=0;j<divisions.getLength();j++){
						Node item = divisions.item(j);
						NamedNodeMap Attrs = item.getAttributes(); 
						Node nDivisionID = Attrs.item(0);
						Node nDivisionName = Attrs.item(1);
						DivisionData data=new DivisionData();
						// A non-numeric first attribute throws here and ends the loop through the
						// catch below.
						data.divisionID = Integer.parseInt(nDivisionID.getNodeValue());
						data.divisionName = nDivisionName.getNodeValue();
						list.add(data);
					}
				}						
			}
			catch(Exception e){

			}

			divisionCount=list.size();
			divisionIDs = new int[divisionCount];
			divisionNames = new String[divisionCount];
			for(int j=0;j<divisionCount;j++){
				divisionIDs[j]=list.get(j).divisionID;
				divisionNames[j]=list.get(j).divisionName;
			}
			// With no divisions, divisionNames[0] throws, and the button keeps the text from its
			// layout.
			try{
				((Button)findViewById(R.id.btnGroup)).setText(divisionNames[mSelect]);
			}
			catch(Exception e){
				
			}
			((Button)findViewById(R.id.btnGroup)).setOnClickListener(this);
			((Button)findViewById(R.id.btnSubmit)).setOnClickListener(this);

			// This is the same view as tvname, which startSubmit reads as the member name.
			InputFilter[] filters = new InputFilter[1];
			filters[0] = filterAlphaNum;   
			((EditText)findViewById(R.id.memberName)).setFilters(filters);
		}

	
	/**
	 * Called only by the submit button, after it has started the progress. The whole exchange runs
	 * on one new thread, and its outcome reaches the screen through message 0 or 1.
	 */
	public void startSubmit(){
		new Thread(new Runnable() {
			public void run() {

				// With no divisions, divisionIDs[mSelect] would be out of range, so the failure is
				// reported instead.
				if(divisionCount<1){
					mMainHandler.sendEmptyMessage(1);
				}
				else{
					int divisionID = divisionIDs[mSelect];				

					// Key layout: two random characters, the last digit of divisionID (7 for ID
					// 47), two more random characters, then the time in ten-second steps modulo
					// 100, written as one or two digits. Throughout the whole key, 0 becomes 6, 1
					// becomes 4, 2 becomes 5 and 9 becomes 7. For example, a time part of 12 ends
					// up as 45.
					String key = "";
					key = Helper.RandomStringZGenerator(2);				
					key += divisionID%10;	
					key += Helper.RandomStringZGenerator(2);
					key += System.currentTimeMillis() /10000 % 100;
					key=key.replace('0', '6');
					key=key.replace('1', '4');
					key=key.replace('2', '5');
					key=key.replace('9', '7');		

					// URLEncoder gives form encoding, so a space becomes '+'. If the encoding
					// throws, the raw text is sent.
					String str=tvname.getText().toString();
					try {
						str = URLEncoder.encode(str, "UTF-8");
					} catch (UnsupportedEncodingException e) {
					}

					String reply = DBHandler.InsertStudent("http://db.example", key, str, divisionID, myInstituteID);
					if(reply.startsWith("ok")){
						student_data_xml = DBHandler.SelectInstitutesInfoData("http://db.example", myInstituteID, myApp.bNameSort, myApp.myInstituteAccessKey, myApp.iLevel);

						if(myApp.iLevel == 1)
							divisionInfo = DBHandler.SelectDivisionInfoByInstitute("http://db.example", myInstituteID, myApp.iLevel);
						else if(myApp.iLevel == 3)
							divisionInfo = DBHandler.SelectDivisionInfoByManager("http://db.example", myManagerID, myApp.iLevel);

						// Posted before the ID lookup and folder creation, so the screen may
						// finish while those two calls are still running on this thread.
						mMainHandler.sendEmptyMessage(0);	

						// The key generated above is what finds the new member's ID.
						String studentID_str = DBHandler.GetStudentIDByKey("http://db.example", key);				
						// The reply's trailing newline is dropped before parsing it as the ID; without
						// an ID no folder can be made.
						try {
							int studentID = Integer.parseInt(studentID_str.trim());

							DBHandler.CreateFolder("http://db.example", myInstituteID, studentID, 2);
						} catch (NumberFormatException e) {
						}

					}					
					else{
						// Second attempt with another layout: one random character, the division
						// digit, three random characters, then the time part, with 0 replaced by Z
						// and 5 by W. For example, a divisionID of 50 contributes Z.
						key = "";
						key = Helper.RandomStringZGenerator(1);				
						key += divisionID%10;	
						key += Helper.RandomStringZGenerator(3);
						key += System.currentTimeMillis() /10000 % 100;
						key=key.replace('0', 'Z');
						key=key.replace('5', 'W');	

						reply = DBHandler.InsertStudent("http://db.example", key, str, divisionID, myInstituteID);
						if(reply.startsWith("ok")){
							student_data_xml = DBHandler.SelectInstitutesInfoData("http://db.example", myInstituteID, myApp.bNameSort, myApp.myInstituteAccessKey, myApp.iLevel);

							if(myApp.iLevel == 1)
								divisionInfo = DBHandler.SelectDivisionInfoByInstitute("http://db.example", myInstituteID, myApp.iLevel);
							else if(myApp.iLevel == 3)
								divisionInfo = DBHandler.SelectDivisionInfoByManager("http://db.example", myManagerID, myApp.iLevel);

							mMainHandler.sendEmptyMessage(0);	

							String studentID_str = DBHandler.GetStudentIDByKey("http://db.example", key);				
							try {
								int studentID = Integer.parseInt(studentID_str.trim());

								DBHandler.CreateFolder("http://db.example", myInstituteID, studentID, 2);
							} catch (NumberFormatException e) {
							}
						}
						else{
							mMainHandler.sendEmptyMessage(1);	
						}
					}
				}
			}
		}).start();		
	}

	/**
	 * Handles both buttons of this screen: the division picker and the submit button.
	 */
	public void onClick(View v) {

		switch(v.getId()){
		case R.id.btnGroup:
			// With no divisions, the picker lists nothing and mSelect stays at 0.
			final String[] items = divisionNames;
			new AlertDialog.Builder(MemberAssign.this)
			.setTitle(getResources().getString(R.string.choosegroup))
			.setItems(items, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){
					mSelect = which;
					((Button)findViewById(R.id.btnGroup)).setText(items[mSelect]);
				}})
				.setNegativeButton(getResources().getString(R.string.cancel), null)
				.show();
			break;
		case R.id.btnSubmit:
			// The progress is created here on the main thread, and the handler messages stop it
			// later.
			if(!isWorking){
				isWorking=true;
				mSnsProgress = new SnsProgress(MemberAssign.this);
				mSnsProgress.start();
				startSubmit();		
			}
			break;
		}
	}

}
