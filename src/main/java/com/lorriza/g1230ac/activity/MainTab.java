/*
 * Tab host for the admin and managers. It takes the institute values Intro passed in, hands them
 * to each hosted screen, and starts the member, class, manager, info and schedule screens from its
 * buttons. The class list lives in divisionInfo and is kept current in two ways. Results of
 * MemberAssign and GroupAdd replace it and raise the application's refresh flags for the tabs, and
 * onResume picks up a list Main left in the application.
 */
package com.lorriza.g1230ac.activity;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TabHost;

import com.lorriza.g1230ac.AndromedaApplication;
import com.lorriza.g1230ac.Helper;
import com.lorriza.g1230ac.R;

import java.util.HashSet;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * Home of the admin (level 1) and of a manager (level 3). Tab 0 lists the students by class,
 * tab 1 the class boards, tab 2 the institute notices and tab 3 writes to several students. The
 * buttons above open member registration, classes, managers, info and class schedules.
 */
public class MainTab extends TabActivity implements TabHost.OnTabChangeListener, View.OnClickListener {
	/**
	 * These are request codes. onActivityResult treats both alike, so only the result code and the
	 * returned class list matter.
	 */
	static final int MEMBER_ASSIGN = 1;
	static final int GROUP_ADD = 2;

	TabHost mTab;
	AndromedaApplication myApp;
	/**
	 * -1 and 0 are the values used when an extra is missing.
	 */
	int myInstituteID = -1;
	int myInstituteLimit = 0;
	String myInstituteStartDate;
	String divisionInfo;
	int myManagerID = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.maintab_up);
		myApp = (AndromedaApplication)getApplication();
		mTab = getTabHost();

		Intent intent = getIntent();
		myInstituteID = intent.getIntExtra("InstituteID", -1);
		myInstituteLimit = intent.getIntExtra("InstituteLimit", 0);
		myInstituteStartDate = intent.getStringExtra("InstituteStartDate");
		divisionInfo = intent.getStringExtra("divisionInfo");
		myManagerID = intent.getIntExtra("ManagerID", -1);

		// Tab order must match the on and off arrays of onTabChanged, which address the tabs by
		// index 0 to 3.
		addTab(Main.class, R.drawable.group_d);
		addTab(GroupListViewActivity.class, R.drawable.bbs2_d);
		// The notice tab gets list type 2 after addTab, and addTab hands back the same intent
		// object it registered.
		Intent notice = addTab(BulletinListAdmin.class, R.drawable.notice_d);
		notice.putExtra("BulletinListType", 2);
		addTab(MultiSelectActivity.class, R.drawable.writing_d);
		mTab.setOnTabChangedListener(this);
		mTab.setCurrentTab(0);
		// Called directly so the tab pictures are right from the start. onTabChanged ignores
		// tabId.
		onTabChanged("");

		findViewById(R.id.btnMember).setOnClickListener(this);
		findViewById(R.id.btnSub).setOnClickListener(this);
		findViewById(R.id.btnManage).setOnClickListener(this);
		findViewById(R.id.btnInfo).setOnClickListener(this);
		findViewById(R.id.btnScheduler).setOnClickListener(this);
		// Managers are managed by the admin only.
		if (myApp.iLevel != 1)
			findViewById(R.id.btnManage).setVisibility(View.GONE);
	}

	/** Adds a tab for the screen with the extras Intro handed over; returns its intent. */
	Intent addTab(Class<?> screen, int drawable) {
		Intent i = new Intent(this, screen);
		i.putExtra("InstituteID", myInstituteID);
		i.putExtra("InstituteLimit", myInstituteLimit);
		i.putExtra("InstituteStartDate", myInstituteStartDate);
		i.putExtra("divisionInfo", divisionInfo);
		i.putExtra("ManagerID", myManagerID);
		i.putExtra("fromShare", myApp.fromShare);
		i.putExtra("shareUri", myApp.shareUri);
		Button b = new Button(this);
		b.setBackgroundResource(drawable);
		// Weight 1 with full width and height shares the tab bar evenly among the buttons.
		b.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
		mTab.addTab(mTab.newTabSpec(screen.getSimpleName()).setIndicator(b).setContent(i));
		return i;
	}

	public void onTabChanged(String tabId) {
		int[] on = { R.drawable.group, R.drawable.bbs2, R.drawable.notice, R.drawable.writing };
		int[] off = { R.drawable.group_d, R.drawable.bbs2_d, R.drawable.notice_d, R.drawable.writing_d };
		// Each indicator is the Button made in addTab, so the cast holds. On tab 2 only the notice
		// button shows its active picture.
		for (int i = 0; i < on.length; i++)
			((Button)mTab.getTabWidget().getChildAt(i)).setBackgroundResource(mTab.getCurrentTab() == i ? on[i] : off[i]);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Main raises btd_refresh when a member change brought a new class list.
		if (myApp.btd_refresh) {
			// Takes the list Main left in the application, and clears the flag so the copy happens
			// once per change.
			divisionInfo = myApp.t_divisionInfo;
			myApp.btd_refresh = false;
		}
	}

	@Override
	public void onClick(View v) {
		Intent i;
		switch (v.getId()) {
		case R.id.btnMember:
			// Counted from the shared student list. With a limit of 30 and 30 different students,
			// the admin is stopped here.
			int count = countStudents(myApp.t_student_data_xml);
			// The admin's list holds every member; MemberAssign checks a manager's count with the server.
			if (myApp.iLevel == 1 && count >= myInstituteLimit) {
				new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.info))
				.setMessage(getResources().getString(R.string.exceedlimit))
				.setPositiveButton(getResources().getString(R.string.confirm), null).show();
				break;
			}
			i = new Intent(this, MemberAssign.class);
			i.putExtra("InstituteID", myInstituteID);
			i.putExtra("ManagerID", myManagerID);
			i.putExtra("Limit", myInstituteLimit);
			i.putExtra("Count", count);
			i.putExtra("divisionInfo", divisionInfo);
			startActivityForResult(i, MEMBER_ASSIGN);
			break;
		case R.id.btnSub:
			i = new Intent(this, GroupAdd.class);
			i.putExtra("InstituteID", myInstituteID);
			i.putExtra("ManagerID", myManagerID);
			i.putExtra("divisionInfo", divisionInfo);
			startActivityForResult(i, GROUP_ADD);
			break;
		case R.id.btnManage:
			i = new Intent(this, ManagerManageActivity.class);
			i.putExtra("InstituteID", myInstituteID);
			i.putExtra("divisionInfo", divisionInfo);
			startActivity(i);
			break;
		case R.id.btnInfo:
			i = new Intent(this, InfoTab.class);
			i.putExtra("InstituteID", myInstituteID);
			i.putExtra("InstituteStartDate", myInstituteStartDate);
			startActivity(i);
			break;
		case R.id.btnScheduler:
			chooseScheduleClass();
			break;
		}
	}

	/** Number of different students in a student list; a student of several classes has several rows. */
	static int countStudents(String student_data_xml) {
		HashSet<String> ids = new HashSet<String>();
		NodeList rows = Helper.getXMLNodeList(student_data_xml);
		for (int j = 0; rows != null && j < rows.getLength(); j++)
			ids.add(rows.item(j).getAttributes().item(1).getNodeValue());
		return ids.size();
	}

	/** Asks for a class of divisionInfo (attribute 0 its id, 1 its name) and opens its schedule. */
	void chooseScheduleClass() {
		NodeList divisions = Helper.getXMLNodeList(divisionInfo);
		// An unreadable class list gives an empty choice list rather than an error.
		final int count = divisions == null ? 0 : divisions.getLength();
		final int[] ids = new int[count];
		final String[] names = new String[count];
		for (int j = 0; j < count; j++) {
			NamedNodeMap Attrs = divisions.item(j).getAttributes();
			ids[j] = Integer.parseInt(Attrs.item(0).getNodeValue());
			names[j] = Attrs.item(1).getNodeValue();
		}
		new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.choosegroup))
		.setItems(names, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// which indexes both final arrays, so the chosen class's id and name travel
				// together, with the name sent as StudentName.
				Intent i = new Intent(MainTab.this, CustomScheduleView.class);
				i.putExtra("InstituteID", myInstituteID);
				i.putExtra("DivisionID", ids[which]);
				i.putExtra("StudentName", names[which]);
				startActivity(i);
			}
		}).setNegativeButton(getResources().getString(R.string.cancel), null).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// MemberAssign and GroupAdd hand back the class list and leave the new student list in
		// t_student_data_xml; the hosted tabs reload both when they resume.
		if (resultCode == RESULT_OK && data != null) {
			// A missing extra sets divisionInfo to null, both here and in the application.
			divisionInfo = data.getStringExtra("divisionInfo");
			myApp.t_divisionInfo = divisionInfo;
			// Each hosted tab's class and student flags are raised, but not btd_refresh, since
			// this screen already holds the new list.
			myApp.b0d_refresh = true;
			myApp.b1d_refresh = true;
			myApp.b3d_refresh = true;
			myApp.b0s_refresh = true;
			myApp.b3s_refresh = true;
		}
	}
}
