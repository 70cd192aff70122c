/*
 * Hosts two tabs, each embedding an InfoListView started with InfoType 2 or 3 along with the
 * InstituteID and InstituteStartDate extras passed through from this activity's intent. Each tab
 * indicator is a Button with weight 1, so the two share the tab bar width. onTabChanged swaps
 * their backgrounds so the selected tab shows its plain drawable and the other shows its _d
 * variant.
 */
package com.lorriza.g1230ac.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TabHost;

import com.lorriza.g1230ac.R;

public class InfoTab extends TabActivity implements TabHost.OnTabChangeListener {
	TabHost mTab = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.maintab);
		
		mTab = getTabHost();
		
		Intent intent = getIntent();
		// Passes on -1 when no InstituteID extra was given.
		int myInstituteID = intent.getIntExtra("InstituteID", -1);
		String myInstituteStartDate = intent.getStringExtra("InstituteStartDate");
		
		Intent one = new Intent(this, InfoListView.class);
		
		Button btn_one = new Button(this);
		btn_one.setBackgroundResource(R.drawable.eduinfo);
		btn_one.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		((LinearLayout.LayoutParams)btn_one.getLayoutParams()).weight = 1;
		// Type 2 makes InfoListView show the eduinfo header and, like every type except 1, request
		// up to 1000 items.
		one.putExtra("InfoType", 2);
		one.putExtra("InstituteID", myInstituteID);
		one.putExtra("InstituteStartDate", myInstituteStartDate);
		mTab.addTab(mTab.newTabSpec(getResources().getString(R.string.eduinfo)).setIndicator(btn_one).setContent(one));
		
		Intent two = new Intent(this, InfoListView.class);
		
		Button btn_two = new Button(this);
		btn_two.setBackgroundResource(R.drawable.b2news);
		btn_two.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		((LinearLayout.LayoutParams)btn_two.getLayoutParams()).weight = 1;
		two.putExtra("InfoType", 3);
		two.putExtra("InstituteID", myInstituteID);
		two.putExtra("InstituteStartDate", myInstituteStartDate);
		mTab.addTab(mTab.newTabSpec(getResources().getString(R.string.b2news)).setIndicator(btn_two).setContent(two));
		
		mTab.setOnTabChangedListener(this);
		mTab.setCurrentTab(0);
		// Called directly so the initial highlight does not depend on a change event being raised
		// when tab 0 is selected.
		this.onTabChanged("");
	}
	
	public void onTabChanged(String tabId) {
		// tabId is ignored; children 0 and 1 of the tab widget are the indicator buttons, in the
		// order they were added.
		if(mTab.getCurrentTab() == 0){
	
			((Button)mTab.getTabWidget().getChildAt(0)).setBackgroundResource(R.drawable.eduinfo);
			((Button)mTab.getTabWidget().getChildAt(1)).setBackgroundResource(R.drawable.b2news_d);
		}
		else if(mTab.getCurrentTab() == 1){
			((Button)mTab.getTabWidget().getChildAt(0)).setBackgroundResource(R.drawable.eduinfo_d);
			((Button)mTab.getTabWidget().getChildAt(1)).setBackgroundResource(R.drawable.b2news);
		}
	}


	public void onDestroy() {
		super.onDestroy();
	}
}
