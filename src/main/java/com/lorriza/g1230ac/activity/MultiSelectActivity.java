/*
 * Lets the user tick students, grouped by division, and passes the chosen IDs to the Writing
 * screen. Division and student lists are XML strings. They come from the intent, the application
 * object or the saved bundle, or are fetched on a background thread when missing. setList parses
 * both strings into multilist, which the expandable-list adapter shows and whose selection flags
 * the checkboxes change. onResume picks up refresh flags set on the application object, and a
 * successful return from Writing clears every selection and raises another such flag.
 */
package com.lorriza.g1230ac.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;

import com.lorriza.g1230ac.AndromedaApplication;
import com.lorriza.g1230ac.DBHandler;
import com.lorriza.g1230ac.GCMIntentService;
import com.lorriza.g1230ac.Helper;
import com.lorriza.g1230ac.R;

import java.util.ArrayList;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MultiSelectActivity extends Activity implements View.OnClickListener {
	/**
	 * Request code for launching Writing, matched again in onActivityResult.
	 */
	public static final int MULTI_WRITING = 2;

	/**
	 * One entry per division parsed from divisionInfo, each holding its students; every setList
	 * call replaces it with a new list, so the adapter is recreated with that list afterwards.
	 */
	ArrayList<DivisionData> multilist = null;
	BaseExpandableListAdapter mlistAdapter = null;
	private Handler handler = null;
	/**
	 * IDs of the selected students joined with underscores, e.g. IDs 12 and 40 give "12_40";
	 * rebuilt on each Add press.
	 */
	String multi_studentID = "";
	AndromedaApplication myApp = null;
	public int myInstituteID = -1;
	int myManagerID = -1;

	/**
	 * Set when the screen was opened with a share; forwarded to Writing with the next launch and
	 * then cleared.
	 */
	boolean fromShare = false;
	String shareUri = "";

	/**
	 * Student XML; a null value or one shorter than two characters counts as absent and triggers a
	 * fetch.
	 */
	String student_data_xml = "";
	/**
	 * Division XML whose elements give an ID and a name from their first two attributes.
	 */
	String divisionInfo = "";

	/**
	 * A share not yet forwarded to Writing is kept with the rest, so onCreate reads it back after a
	 * restore.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("student_data", student_data_xml);
		outState.putInt("InstituteID", myInstituteID);
		outState.putString("divisionInfo", divisionInfo);
		outState.putBoolean("fromShare", fromShare);
		outState.putString("shareUri", shareUri);
		// The access key and level are held on the shared application object and go into the
		// bundle alongside this screen's own fields.
		outState.putString("InstituteAccessKey", myApp.myInstituteAccessKey);
		outState.putInt("iLevel", myApp.iLevel);
		outState.putInt("ManagerID", myManagerID);
	}

	/**
	 * Runs after onCreate with the same bundle and re-reads the keys onCreate already read from
	 * it.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		student_data_xml = savedInstanceState.getString("student_data");
		myInstituteID = savedInstanceState.getInt("InstituteID", -1);
		divisionInfo = savedInstanceState.getString("divisionInfo");
		myApp.myInstituteAccessKey = savedInstanceState.getString("InstituteAccessKey");
		myApp.iLevel = savedInstanceState.getInt("iLevel", myApp.iLevel);
		myManagerID = savedInstanceState.getInt("ManagerID", myManagerID);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multiselect);

		myApp = (AndromedaApplication) getApplication();

		// Passed to every adapter built below; a message whose what is 150 redraws the list.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 150:
					mlistAdapter.notifyDataSetChanged();
					break;
				}
			}
		};

		// A fresh start takes IDs and share details from the intent; a re-creation takes them all
		// from the saved bundle.
		if (savedInstanceState == null) {
			Intent i = getIntent();
			if (i != null) {
				myInstituteID = i.getIntExtra("InstituteID", myInstituteID);
				divisionInfo = i.getStringExtra("divisionInfo");

				fromShare = i.getBooleanExtra("fromShare", false);
				shareUri = i.getStringExtra("shareUri");

				// Student XML is not an intent extra; it is read from the application object's
				// cache.
				student_data_xml = myApp.t_student_data_xml;
				myManagerID = i.getIntExtra("ManagerID", myManagerID);
			}
		} else {
			student_data_xml = savedInstanceState.getString("student_data");
			myInstituteID = savedInstanceState.getInt("InstituteID", -1);
			divisionInfo = savedInstanceState.getString("divisionInfo");

			fromShare = savedInstanceState.getBoolean("fromShare", false);
			shareUri = savedInstanceState.getString("shareUri");

			myApp.myInstituteAccessKey = savedInstanceState.getString("InstituteAccessKey");
			myApp.iLevel = savedInstanceState.getInt("iLevel", myApp.iLevel);
			myManagerID = savedInstanceState.getInt("ManagerID", myManagerID);
		}

		Button btnAdd = (Button) findViewById(R.id.btnAdd);
		btnAdd.setOnClickListener(this);

		CheckBox checkAll = (CheckBox) findViewById(R.id.checkAll);
		// Select-all: ticking sets bListOn on every division and bSelected on every student;
		// unticking clears both; the list then redraws.
		checkAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					for (int i = 0; i < multilist.size(); i++) {
						multilist.get(i).bListOn = true;
						for (int j = 0; j < multilist.get(i).mDetail.size(); j++) {
							multilist.get(i).mDetail.get(j).bSelected = true;
						}
					}
				} else {
					for (int i = 0; i < multilist.size(); i++) {
						multilist.get(i).bListOn = false;
						for (int j = 0; j < multilist.get(i).mDetail.size(); j++) {
							multilist.get(i).mDetail.get(j).bSelected = false;
						}
					}
				}
				mlistAdapter.notifyDataSetChanged();
			}
		});

		// Parses whatever XML is present now; with no division XML the list stays empty until a
		// fetch finishes.
		setList(student_data_xml);

		// The previous adapter is handed to the new one together with the list and handler.
		mlistAdapter = new GeneralExpandableListAdapter(this, multilist, mlistAdapter, handler, true);
		ExpandableListView mExpandableListView = (ExpandableListView) findViewById(R.id.multiList);
		mExpandableListView.setAdapter(mlistAdapter);
		mlistAdapter.notifyDataSetChanged();

		// Student XML is fetched off the main thread, stored back on the application cache, and
		// the list is rebuilt inside runOnUiThread because views may only be changed on the UI
		// thread.
		if (student_data_xml == null || student_data_xml.length() < 2) {
			Thread thread = new Thread(new Runnable() {
				public void run() {
					student_data_xml =
							DBHandler.SelectInstitutesInfoData("http://api-host.example", myInstituteID, myApp.bNameSort,
									myApp.myInstituteAccessKey, myApp.iLevel);

					myApp.t_student_data_xml = student_data_xml;

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							setList(student_data_xml);

							mlistAdapter = new GeneralExpandableListAdapter(MultiSelectActivity.this, multilist, mlistAdapter, handler, true);
							ExpandableListView mExpandableListView = (ExpandableListView) findViewById(R.id.multiList);
							mExpandableListView.setAdapter(mlistAdapter);
							mlistAdapter.notifyDataSetChanged();
						}
					});
				}
			});
			thread.start();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		// bRef records whether a refresh flag on the application object was consumed, so present
		// data is re-rendered even when nothing needs fetching.
		boolean bRef = false;

		if (myApp.b3d_refresh) {
			divisionInfo = myApp.t_divisionInfo;
			myApp.b3d_refresh = false;
			bRef = true;
		}

		if (myApp.b3s_refresh) {
			student_data_xml = myApp.t_student_data_xml;
			myApp.b3s_refresh = false;
			bRef = true;
		}

		// With no division XML, divisions are fetched by institute for level 1 or by manager for
		// level 3, other levels leave divisionInfo as it is, and students are fetched too when
		// they are also missing.
		if (divisionInfo == null || divisionInfo.length() < 2) {
			Thread thread = new Thread(new Runnable() {
				public void run() {
					if (myApp.iLevel == 1) {
						divisionInfo = DBHandler.SelectDivisionInfoByInstitute("http://api-host.example", myInstituteID, myApp.iLevel);
					} else if (myApp.iLevel == 3) {
						divisionInfo = DBHandler.SelectDivisionInfoByManager("http://api-host.example", myManagerID, myApp.iLevel);
					}

					if (student_data_xml == null || student_data_xml.length() < 2) {
						student_data_xml =
								DBHandler.SelectInstitutesInfoData("http://api-host.example", myInstituteID, myApp.bNameSort,
										myApp.myInstituteAccessKey, myApp.iLevel);
					}

					MultiSelectActivity.this.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							setList(student_data_xml);

							mlistAdapter = new GeneralExpandableListAdapter(MultiSelectActivity.this, multilist, mlistAdapter, handler, true);
							ExpandableListView mExpandableListView = (ExpandableListView) findViewById(R.id.multiList);
							mExpandableListView.setAdapter(mlistAdapter);
							mlistAdapter.notifyDataSetChanged();

						}
					});

				}
			});
			thread.start();

		} else if (student_data_xml == null || student_data_xml.length() < 2) {
			Thread thread = new Thread(new Runnable() {
				public void run() {
					student_data_xml =
							DBHandler.SelectInstitutesInfoData("http://api-host.example", myInstituteID, myApp.bNameSort,
									myApp.myInstituteAccessKey, myApp.iLevel);

					MultiSelectActivity.this.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							setList(student_data_xml);

							mlistAdapter = new GeneralExpandableListAdapter(MultiSelectActivity.this, multilist, mlistAdapter, handler, true);
							ExpandableListView mExpandableListView = (ExpandableListView) findViewById(R.id.multiList);
							mExpandableListView.setAdapter(mlistAdapter);
							mlistAdapter.notifyDataSetChanged();

						}
					});

				}
			});
			thread.start();

		} else {
			// Both strings present: the list is rebuilt only when a refresh flag was consumed
			// above.
			if (bRef) {
				setList(student_data_xml);

				mlistAdapter = new GeneralExpandableListAdapter(this, multilist, mlistAdapter, handler, true);
				ExpandableListView mExpandableListView = (ExpandableListView) findViewById(R.id.multiList);
				mExpandableListView.setAdapter(mlistAdapter);
				mlistAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		switch (id) {
		// Walks every division and student in list order, collecting selected IDs and counting
		// them.
		case R.id.btnAdd: {
			multi_studentID = "";
			int cnt = 0;
			for (int i = 0; i < multilist.size(); i++) {
				for (int j = 0; j < multilist.get(i).mDetail.size(); j++) {
					if (multilist.get(i).mDetail.get(j).bSelected) {
						if (multi_studentID == "") {
							multi_studentID += multilist.get(i).mDetail.get(j).studentID;
						} else {
							multi_studentID += "_" + multilist.get(i).mDetail.get(j).studentID;
						}
						cnt++;
					}
				}
			}

			// Nothing selected gives one warning, more than 150 selected gives another, and only 1
			// to 150 selections open Writing.
			if (multi_studentID == "") {
				new AlertDialog.Builder(MultiSelectActivity.this).setTitle("Warning").setMessage(getResources().getString(R.string.choosemorethanone))
						.setPositiveButton(getResources().getString(R.string.confirm), null).show();
				return;
			} else if (cnt > 150) {
				new AlertDialog.Builder(MultiSelectActivity.this).setTitle("Warning").setMessage(getResources().getString(R.string.nomorethan150))
						.setPositiveButton(getResources().getString(R.string.confirm), null).show();
				return;
			} else {
				Intent intent = new Intent(this, Writing.class);
				intent.putExtra("Multi", true);
				intent.putExtra("InstituteID", myInstituteID);
				intent.putExtra("MultiStudentID", multi_studentID);

				// The share goes only with the first Writing launch after it arrived; clearing it
				// here means later launches carry none.
				if (fromShare) {
					intent.putExtra("fromShare", fromShare);
					intent.putExtra("shareUri", shareUri);
					fromShare = false;
					shareUri = null;
				}

				startActivityForResult(intent, MULTI_WRITING);
			}
		}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK from Writing acts: the student XML is reloaded from the cache, the list
		// is rebuilt with all selections off, and b0s_refresh is set on the application object.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case MULTI_WRITING:
				student_data_xml = myApp.t_student_data_xml;
				setList(student_data_xml);

				for (int i = 0; i < multilist.size(); i++) {
					for (int j = 0; j < multilist.get(i).mDetail.size(); j++) {
						multilist.get(i).mDetail.get(j).bSelected = false;
					}
				}
				mlistAdapter = new GeneralExpandableListAdapter(this, multilist, mlistAdapter, handler, true);
				ExpandableListView mExpandableListView = (ExpandableListView) findViewById(R.id.multiList);
				mExpandableListView.setAdapter(mlistAdapter);
				mlistAdapter.notifyDataSetChanged();

				myApp.t_student_data_xml = student_data_xml;
				
				myApp.b0s_refresh = true;
				break;
			}
		}
	}

	/**
	 * Rebuilds multilist in two passes. Divisions come from divisionInfo, reading attribute 0 as
	 * the integer ID and attribute 1 as the name. Students come from xml, reading attributes 0, 1
	 * and 4 as name, ID and division ID. Attributes are taken by position in the attribute map.
	 */
	public void setList(String xml) {
		multilist = new ArrayList<DivisionData>();

		// Any exception in this pass, such as a non-numeric ID, ends it silently and keeps the
		// divisions added before it.
		try {
			// Divisions always come from the field divisionInfo; only the student XML is a
			// parameter.
			NodeList nodes = Helper.getXMLNodeList(divisionInfo);

			if (nodes != null && nodes.getLength() != 0) {
				for (int j = 0; j < nodes.getLength(); j++) {
					Node node = nodes.item(j);

					NamedNodeMap attrs = node.getAttributes();
					DivisionData data = new DivisionData();

					data.divisionID = Integer.parseInt(attrs.item(0).getNodeValue());
					data.divisionName = attrs.item(1).getNodeValue();
					data.mDetail = new ArrayList<StudentData>();
					data.bListOn = false;

					multilist.add(data);
				}
			}
		} catch (Exception e) {

		}

		// An exception while reading students skips the grouping loop, so every division is left
		// with no students.
		try {
			NodeList nodes = Helper.getXMLNodeList(xml);

			if (nodes != null && nodes.getLength() != 0) {
				ArrayList<StudentData> slist = new ArrayList<StudentData>();

				for (int j = 0; j < nodes.getLength(); j++) {
					Node node = nodes.item(j);

					NamedNodeMap attrs = node.getAttributes();
					StudentData student_data = new StudentData();

					student_data.studentName = attrs.item(0).getNodeValue();
					student_data.studentID = Integer.parseInt(attrs.item(1).getNodeValue());
					student_data.divisionID = Integer.parseInt(attrs.item(4).getNodeValue());
					student_data.bSelected = false;
					slist.add(student_data);
				}

				// Each student joins the first division with a matching ID, and a student with no
				// matching division is dropped; e.g. students with division IDs 3, 3, 7 and
				// divisions 3 and 5 leave division 3 with two students and division 5 with none.
				for (int j = 0; j < slist.size(); j++) {
					for (int k = 0; k < multilist.size(); k++) {
						DivisionData data = multilist.get(k);
						if (data.divisionID == slist.get(j).divisionID) {
							data.mDetail.add(slist.get(j));
							break;
						}
					}
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Back asks for confirmation. On confirm, the screen closes and the new-message notification is
	 * cancelled.
	 */
	public void onBackPressed() {
		new AlertDialog.Builder(MultiSelectActivity.this).setTitle(getResources().getString(R.string.quit))
				.setMessage(getResources().getString(R.string.askexit)).setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						MultiSelectActivity.super.onBackPressed();
						((NotificationManager) MultiSelectActivity.this.getSystemService(NOTIFICATION_SERVICE)).cancel(GCMIntentService.NEW_MESSAGE);
						finish();
					}
				}).setNegativeButton(getResources().getString(R.string.cancel), null).show();
	}
}
