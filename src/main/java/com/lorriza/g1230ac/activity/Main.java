/*
 * Shows an institute's students grouped by division in an expandable list, built from two XML
 * strings: division records in divisionInfo and student records in student_data_xml. The strings
 * come from the launching intent, from saved instance state, or from fields on the shared
 * AndromedaApplication, whose refresh flags tell onResume to reload. DBHandler fetches run on
 * plain background threads and hand their result to setList through runOnUiThread. setList
 * rebuilds every group on each call and keeps which groups were expanded. The sort button toggles
 * myApp.bNameSort, stores it in preferences and refetches the students.
 */
package com.lorriza.g1230ac.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.lorriza.g1230ac.AndromedaApplication;
import com.lorriza.g1230ac.DBHandler;
import com.lorriza.g1230ac.GCMIntentService;
import com.lorriza.g1230ac.Helper;
import com.lorriza.g1230ac.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Main extends Activity implements View.OnClickListener {

	/**
	 * Request codes matched in onActivityResult; results with any other code, or without
	 * RESULT_OK, are ignored.
	 */
	public static final int MODIFY_STUDENT = 1;
	public static final int MEMBER_MODIFY = 2;

	/**
	 * Division groups rebuilt by setList, each holding its students in mDetail; the index of a
	 * division here is its group position in the ExpandableListView.
	 */
	public ArrayList<DivisionData> list = null;
	public int myInstituteID = -1;
	int myManagerID = -1;
	public int myInstituteLimit = 10;
	/**
	 * Inverse of myApp.bNameSort: onCreate sets it to !bNameSort, and onClick flips both together.
	 */
	public boolean mSorting = false;
	public String myInstituteStartDate = "201312";
	/**
	 * Blocks a second sort reload while one is running; onClick sets it and the worker thread
	 * clears it.
	 */
	public boolean bSorting = false;

	/**
	 * A value shorter than 2 characters counts as empty and makes onResume fetch from the server.
	 */
	String student_data_xml = "";
	String divisionInfo = "";

	AndromedaApplication myApp = null;
	SnsProgress mSnsProgress = null;

	/**
	 * Saves the values setList and the fetches need, so a recreated activity can rebuild without
	 * the network; onCreate and onRestoreInstanceState read the same keys.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("student_data", student_data_xml);
		outState.putInt("InstituteID", myInstituteID);
		outState.putString("divisionInfo", divisionInfo);
		outState.putInt("InstituteLimit", myInstituteLimit);
		outState.putString("InstituteStartDate", myInstituteStartDate);
		outState.putString("InstituteAccessKey", myApp.myInstituteAccessKey);
		outState.putInt("iLevel", myApp.iLevel);
		outState.putInt("ManagerID", myManagerID);
	}

	/**
	 * Runs after onCreate, which has already read these keys and set myApp, so myApp is not null
	 * here.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		student_data_xml = savedInstanceState.getString("student_data");
		myInstituteID = savedInstanceState.getInt("InstituteID", -1);
		divisionInfo = savedInstanceState.getString("divisionInfo");
		myInstituteLimit = savedInstanceState.getInt("InstituteLimit",
				myInstituteLimit);
		myInstituteStartDate = savedInstanceState
				.getString("InstituteStartDate");
		myApp.myInstituteAccessKey = savedInstanceState
				.getString("InstituteAccessKey");
		myManagerID = savedInstanceState.getInt("ManagerID", myManagerID);
		myApp.iLevel = savedInstanceState.getInt("iLevel", myApp.iLevel);
		bFromRestore = true;
	}

	/**
	 * Acts only when another screen raised b0d_refresh or b0s_refresh; clearing the flag after
	 * copying the shared string makes each request reload just once.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		boolean bRef = false;
		if (myApp.b0d_refresh) {
			divisionInfo = myApp.t_divisionInfo;
			myApp.b0d_refresh = false;
			bRef = true;
		}

		if (myApp.b0s_refresh) {
			student_data_xml = myApp.t_student_data_xml;
			myApp.b0s_refresh = false;
			bRef = true;
		}

		if (bRef) {
			// Divisions missing: level 1 fetches them by institute and level 3 by manager, while
			// any other level leaves divisionInfo unchanged before the students are checked.
			if (divisionInfo == null || divisionInfo.length() < 2) {
				final Runnable r = new Runnable() {
					public void run() {
						if (myApp.iLevel == 1) {
							divisionInfo = DBHandler.SelectDivisionInfoByInstitute(
									"http://db.example",
									myInstituteID, myApp.iLevel);
						} else if (myApp.iLevel == 3) {
							divisionInfo = DBHandler.SelectDivisionInfoByManager(
									"http://db.example",
									myManagerID, myApp.iLevel);
						}
						if (student_data_xml.length() < 2)
							student_data_xml = DBHandler
									.SelectInstitutesInfoData(
											"http://db.example",
											myInstituteID, myApp.bNameSort, myApp.myInstituteAccessKey, myApp.iLevel);
						// setList touches views, so the result goes back to the UI thread.
						Main.this.runOnUiThread(new Runnable() {
							public void run() {
								setList(student_data_xml,true);
							}
						});
					}
				};
				new Thread(r).start();
			} else if (student_data_xml == null || student_data_xml.length() < 2) {
				final Runnable r = new Runnable() {
					public void run() {
						student_data_xml = DBHandler
								.SelectInstitutesInfoData(
										"http://db.example",
										myInstituteID, myApp.bNameSort, myApp.myInstituteAccessKey, myApp.iLevel);
						Main.this.runOnUiThread(new Runnable() {
							public void run() {
								setList(student_data_xml,true);
							}
						});
					}
				};
				new Thread(r).start();
			} else {
				// Both strings are usable, so the list is rebuilt without a network call.
				setList(student_data_xml,true);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_sorting:
			// Taps are ignored until the previous reload's thread clears bSorting.
			if (!bSorting) {
				bSorting = true;
				if (mSorting) {
					mSorting = false;
					v.setBackgroundResource(R.drawable.sel_sorting_name);
					myApp.bNameSort = true;
				} else {
					mSorting = true;
					v.setBackgroundResource(R.drawable.sel_sorting_writing);
					myApp.bNameSort = false;
				}
				// Records each group's expanded state before the reload replaces the list.
				if (list != null) {
					if (list.size() > 0) {
						bCollapse = new Boolean[list.size()];
					}
					ExpandableListView mExpandableListView = (ExpandableListView) findViewById(R.id.iv_member);
					for (int i = 0; i < list.size(); i++) {
						bCollapse[i] = mExpandableListView.isGroupExpanded(i);
					}
				}

				// The progress indicator stays up until the UI-thread callback below stops it
				// after setList.
				mSnsProgress = new SnsProgress(this);
				mSnsProgress.start();

				Runnable r = new Runnable() {
					public void run() {
						
						// Stores the new sort choice under bNameSort in the G1230AC560 preferences
						// so it can be read back later.
						SharedPreferences pref = getSharedPreferences(
								"G1230AC560",
								Activity.MODE_PRIVATE);
						SharedPreferences.Editor edit = pref.edit();
						edit.putBoolean("bNameSort", myApp.bNameSort);
						edit.commit();
						
						student_data_xml = DBHandler
								.SelectInstitutesInfoData(
										"http://db.example",
										myInstituteID, myApp.bNameSort, myApp.myInstituteAccessKey, myApp.iLevel);
						Main.this.runOnUiThread(new Runnable() {
							public void run() {
								setList(student_data_xml,true);
								mSnsProgress.stop();
							}
						});
						// Runs on the worker thread right after the UI update is queued, so the
						// next tap can start a new reload.
						bSorting = false;
					}
				};
				new Thread(r).start();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		myApp = (AndromedaApplication) getApplication();
		// The sort button's look below follows this value.
		mSorting = !myApp.bNameSort;

		// Fresh launch: the student XML comes from the shared application field, and the other
		// values come from intent extras. A missing int extra keeps the field's default, and a
		// missing string extra yields null.
		if (savedInstanceState == null) {
			Intent i = getIntent();
			if (i != null) {
				student_data_xml = myApp.t_student_data_xml;
				myInstituteID = i.getIntExtra("InstituteID", myInstituteID);
				divisionInfo = i.getStringExtra("divisionInfo");
				myInstituteLimit = i.getIntExtra("InstituteLimit",
						myInstituteLimit);
				myInstituteStartDate = i.getStringExtra("InstituteStartDate");
				myManagerID = i.getIntExtra("ManagerID", myManagerID);
			}
		} else {
			// Recreation: reads the keys written by onSaveInstanceState.
			student_data_xml = savedInstanceState.getString("student_data");
			myInstituteID = savedInstanceState.getInt("InstituteID", -1);
			divisionInfo = savedInstanceState.getString("divisionInfo");
			myInstituteLimit = savedInstanceState.getInt("InstituteLimit",
					myInstituteLimit);
			myInstituteStartDate = savedInstanceState
					.getString("InstituteStartDate");
			myApp.myInstituteAccessKey = savedInstanceState
					.getString("InstituteAccessKey");
			myApp.iLevel = savedInstanceState.getInt("iLevel", myApp.iLevel);
			myManagerID = savedInstanceState.getInt("ManagerID", myManagerID);
		}

		bFromCreate = true;
		// bDataOnly is false, so no earlier expanded state is reapplied on the first build.
		setList(student_data_xml,false);
		
		if(mSorting)
		{
			findViewById(R.id.btn_sorting).setBackgroundResource(R.drawable.sel_sorting_writing);
		}else{
			findViewById(R.id.btn_sorting).setBackgroundResource(R.drawable.sel_sorting_name);
		}
		findViewById(R.id.btn_sorting).setOnClickListener(this);

		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {

				}
			}
		};
	}

	/**
	 * Created in onCreate and passed to every MainExpandableListAdapter that setList builds.
	 */
	private Handler handler = null;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// onResume runs after this method, so the b0 flags raised below make it pick up the same
		// shared strings again.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			
			case MODIFY_STUDENT:
				// Publishes the returned divisions on the application and raises every division
				// and student refresh flag, so the screens that read them reload; the students are
				// taken from the shared string the child screen left.
				divisionInfo = data.getStringExtra("divisionInfo");
				myApp.t_divisionInfo = divisionInfo;
				myApp.b0d_refresh = true;
				myApp.b1d_refresh = true;
				myApp.b3d_refresh = true;
				myApp.btd_refresh = true;
				
				student_data_xml = myApp.t_student_data_xml;
				myApp.b0s_refresh = true;
				myApp.b3s_refresh = true;
				
				setList(student_data_xml,true);
				break;
			case MEMBER_MODIFY:
				boolean bDeleted = data.getBooleanExtra("bDelete", false);
				boolean bModified = data.getBooleanExtra("bModified", false);
				// Rebuilds only when the child screen reports a change or deletion; otherwise the
				// list and flags stay as they are.
				if (bModified || bDeleted) {
					student_data_xml = myApp.t_student_data_xml;
					
					divisionInfo = data.getStringExtra("divisionInfo");
					myApp.t_divisionInfo = divisionInfo;
					myApp.b0d_refresh = true;
					myApp.b1d_refresh = true;
					myApp.b3d_refresh = true;
					myApp.btd_refresh = true;
					
					myApp.b0s_refresh = true;
					myApp.b3s_refresh = true;
					
					setList(student_data_xml,true);
				}
				break;
			}
		}
	}

	BaseExpandableListAdapter mlistAdapter = null;

	/**
	 * Expanded state per group index, captured before a rebuild. It is reapplied only when the new
	 * list has the same number of groups, because positions would not match otherwise.
	 */
	Boolean[] bCollapse = null;

	/**
	 * Parses divisionInfo into groups, then parses xml into students and puts each student in the
	 * group with its divisionID. It then installs a new adapter and restores the expanded groups.
	 * Must run on the UI thread.
	 */
	public void setList(String xml, boolean bDataOnly) {
		if (list != null && list.size() > 0) {
			bCollapse = new Boolean[list.size()];
			ExpandableListView mExpandableListView = (ExpandableListView) findViewById(R.id.iv_member);
			if (mExpandableListView != null) {
				for (int i = 0; i < list.size(); i++) {
					bCollapse[i] = mExpandableListView.isGroupExpanded(i);
				}
			}
		}
		list = new ArrayList<DivisionData>();
		// Each division's attributes are read by position: index 0 is the numeric ID and index 1
		// the name. A null or empty result leaves the list with no groups.
		NodeList divisions = Helper.getXMLNodeList(divisionInfo);
		if (divisions != null && divisions.getLength() != 0) {
			for (int j = 0; j < divisions.getLength(); j++) {
				Node item = divisions.item(j);
				NamedNodeMap Attrs = item.getAttributes();
				DivisionData data = new DivisionData();
				data.divisionID = Integer.parseInt(Attrs.item(0).getNodeValue());
				data.divisionName = Attrs.item(1).getNodeValue();
				data.mDetail = new ArrayList<StudentData>();
				list.add(data);
			}
		}
		
		
		Calendar todayDateCal = Calendar.getInstance();
        Date today = todayDateCal.getTime();
        
		// Student attributes are read by position, 0 through 10, and a non-numeric value in an int
		// slot throws NumberFormatException.
		NodeList institutes = Helper.getXMLNodeList(xml);
		if (institutes != null) {

			ArrayList<StudentData> slist = new ArrayList<StudentData>();
			for (int j = 0; j < institutes.getLength(); j++) {
				Node item = institutes.item(j);

				NamedNodeMap Attrs = item.getAttributes();
				StudentData student_data = new StudentData();
				student_data.studentName = Attrs.item(0).getNodeValue();
				student_data.studentID = Integer.parseInt(Attrs.item(1)
						.getNodeValue());
				student_data.divisionID = Integer.parseInt(Attrs.item(4)
						.getNodeValue());
				student_data.divisionName = Attrs.item(3).getNodeValue();
				student_data.accessKey = Attrs.item(2).getNodeValue();
				
				student_data.LastDateTime = Attrs.item(5).getNodeValue();
				student_data.bRead = Integer.parseInt(Attrs.item(6)
						.getNodeValue());
				student_data.contentsCount = Integer.parseInt(Attrs.item(7)
						.getNodeValue());
				student_data.LastFeedbackDateTime = Attrs.item(8).getNodeValue();
				student_data.saveCount = Integer.parseInt(Attrs.item(9)
						.getNodeValue());
				student_data.studentYear = Attrs.item(10).getNodeValue();
				student_data.bSelected = false;
				
				//최근수업날짜 차이계산하기
				Calendar compareDateCal = Calendar.getInstance();
		        // Expects a date laid out like "2013-12-05": characters 0-4 give the year 2013,
		        // 5-7 give month 12 (stored as Calendar index 11), 8-10 give day 5, with the time
		        // set to midnight.
		        compareDateCal.set(Integer.parseInt(student_data.LastDateTime.substring(0, 4)), 
		        		Integer.parseInt(student_data.LastDateTime.substring(5, 7))-1, 
		        		Integer.parseInt(student_data.LastDateTime.substring(8, 10)), 0, 0, 0);
		        
		        Date compareDate = compareDateCal.getTime();
		 
		        //Calculate difference in day
		        long diff = today.getTime() - compareDate.getTime();
		        // Whole days, truncated toward zero: today at 15:00 on Dec 7 against Dec 5 at
		        // midnight gives 2 days 15 hours, which becomes 2. A date in the future gives zero
		        // or a negative count.
		        student_data.day_diff = (int)(diff / DateUtils.DAY_IN_MILLIS);
		        
		        //최근피드백 차이계산하기
		        compareDateCal.set(Integer.parseInt(student_data.LastFeedbackDateTime.substring(0, 4)), 
		        		Integer.parseInt(student_data.LastFeedbackDateTime.substring(5, 7))-1, 
		        		Integer.parseInt(student_data.LastFeedbackDateTime.substring(8, 10)), 0, 0, 0);
		        
		        compareDate = compareDateCal.getTime();
		 
		        //Calculate difference in day
		        diff = today.getTime() - compareDate.getTime();
		        student_data.feedback_day_diff = (int)(diff / DateUtils.DAY_IN_MILLIS);
				
				slist.add(student_data);
			}
			
			// A student goes to the first division with a matching ID; a student whose division
			// matches none is dropped from the list.
			for (int j = 0; j < slist.size(); j++) {

				for (int k = 0; k < list.size(); k++) {
					DivisionData data = list.get(k);
					if (data.divisionID == slist.get(j).divisionID) {
						data.mDetail.add(slist.get(j));
						break;
					}
				}

			}
			
		}
		// The previous adapter is passed to the new one along with the handler and myApp.iLevel.
		mlistAdapter = new MainExpandableListAdapter(Main.this, list,
				mlistAdapter,
				this.handler, true, myApp.iLevel);

		ExpandableListView mExpandableListView = (ExpandableListView) findViewById(R.id.iv_member);
		mExpandableListView.setAdapter(mlistAdapter);
		// These nested conditions have no braces, so the state is restored only when bDataOnly is
		// set, a snapshot exists, and the group count is unchanged.
		if(bDataOnly)
		if (bCollapse != null)
			if (list.size() == bCollapse.length) {
				for (int i = 0; i < list.size(); i++) {
					if (bCollapse[i])
						mExpandableListView.expandGroup(i);
				}
			}
		
		// A single division is always expanded, whatever its earlier state.
		if(list.size() == 1)
			mExpandableListView.expandGroup(0);
		
		mlistAdapter.notifyDataSetChanged();
		
	}

	boolean bFromRestore = false;
	boolean bFromCreate = false;

	/**
	 * Compiles Helper.specialCharacters on every keystroke. When the whole inserted text matches,
	 * the input is rejected and a toast is shown.
	 */
	public InputFilter filterAlphaNum = new InputFilter() {
		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			Pattern ps = Pattern.compile(Helper.specialCharacters);
			String s = null;
			// Returning "" drops input that matches Helper.specialCharacters. Returning null keeps the typed
			// text unchanged.
			if (ps.matcher(source).matches()) {
				Toast.makeText(Main.this, getResources().getString(R.string.nospecialcharacters), Toast.LENGTH_SHORT).show();
				s = "";
			}
			return s;
		}
	};

	boolean bSending = false;
	String multi_studentID = "";

	/**
	 * Asks for confirmation before leaving. Cancel has no listener, so it only closes the dialog.
	 */
	@Override
	public void onBackPressed() {
		new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.quit))
				.setMessage(getResources().getString(R.string.askexit))
				.setPositiveButton(getResources().getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								
								Main.super.onBackPressed();
								
								// Clears the notification posted under
								// GCMIntentService.NEW_MESSAGE, then finishes the activity.
								NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
								nm.cancel(GCMIntentService.NEW_MESSAGE);
								
								finish();
							}
						}).setNegativeButton(getResources()
								.getString(R.string.cancel), null).show();
	}

}
