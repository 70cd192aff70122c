/*
 * Shows one student's attendance for a month as a grid, lets the user mark days and write memos,
 * and syncs those marks with a remote store through DBHandler. onCreate reads the institute,
 * student and name, builds the adapter and starts calendarUpdater on a worker thread.
 * calendarUpdater writes the edits of the month just left, then fills the adapter's per-cell
 * status, original-status, id and memo arrays from the server's XML. Grid clicks and the memo
 * watcher change only those arrays, and a cell counts as pending when its status differs from its
 * original. mMainHandler carries progress, redraw and finish requests back to the main thread, and
 * onBackPressed saves pending edits before closing.
 */
package com.lorriza.g1230ac.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorriza.g1230ac.DBHandler;
import com.lorriza.g1230ac.Helper;
import com.lorriza.g1230ac.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CustomCalendarView extends Activity 
{
	/**
	 * Progress indicator that message 0 creates and message 1 stops, so a 1 must follow the 0 that
	 * created it.
	 */
	SnsProgress mSnsProgress = null;
	/**
	 * Main-thread handler for the codes the worker threads send: 0 shows progress, 1 hides it, 2
	 * finishes the activity and 3 redraws the grid.
	 */
	private Handler mMainHandler = null;
	
	/**
	 * The month on screen. The Previous and Next buttons move it before each reload, and
	 * calendarUpdater reads it for the query.
	 */
	public GregorianCalendar month;
	public Handler handler;
	public CalendarAdapter adapter;
	
	/**
	 * Identifiers sent with every server call. They stay -1 when neither the intent nor a saved
	 * state supplies them.
	 */
	public int myInstituteID = -1;
	public int myStudentID = -1;
	public String studentName = "";
	
	EditText memoField = null;
	/**
	 * Set by any grid click and cleared by each reload. While it is false, neither calendarUpdater
	 * nor onBackPressed writes anything.
	 */
	boolean bChanged = false;
	/**
	 * Grid position of the selected cell, or -1 when none is selected. The memo watcher writes
	 * into this index.
	 */
	int cur_position = -1;
	/**
	 * The cell whose date icon is showing, kept so the next selection or reload can hide the icon.
	 */
	View prev_view = null;
	/**
	 * Year and month whose data the arrays hold. They let a reload write edits under the month
	 * just left, after month has already moved.
	 */
	int cur_year;
	int cur_month;
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	
		outState.putInt("InstituteID", myInstituteID);
		outState.putInt("StudentID", myStudentID);
		outState.putString("StudentName", studentName);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		myInstituteID = savedInstanceState.getInt("InstituteID", myInstituteID);
		myStudentID = savedInstanceState.getInt("StudentID", myStudentID);
		studentName = savedInstanceState.getString("StudentName");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar);
		
		// A fresh start takes the identifiers from the intent extras and a recreation takes them
		// from the saved bundle. studentName is null if the key is missing.
		if( savedInstanceState == null ){
			Intent i = getIntent();
			if( i != null ){
				myInstituteID = i.getIntExtra("InstituteID", myInstituteID);
				myStudentID = i.getIntExtra("StudentID", myStudentID);
				studentName = i.getStringExtra("StudentName");
			}
		}else{
			myInstituteID = savedInstanceState.getInt("InstituteID", myInstituteID);
			myStudentID = savedInstanceState.getInt("StudentID", myStudentID);
			studentName = savedInstanceState.getString("StudentName");
		}
		
		Locale.setDefault(Locale.KOREA);
		month = (GregorianCalendar) GregorianCalendar.getInstance();
		adapter = new CalendarAdapter(this, month);

		GridView gridview = (GridView) findViewById(R.id.gridview);
		gridview.setAdapter(adapter);
		
	    handler = new Handler();
		TextView title  = (TextView) findViewById(R.id.title);
		title.setText(DateFormat.format("MMMM yyyy", month));
		
		TextView name  = (TextView) findViewById(R.id.name_title);
		name.setText(studentName);
		
		mMainHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch(msg.what){
				case 0:
					mSnsProgress = new SnsProgress(CustomCalendarView.this);
					mSnsProgress.start();
					break;
				case 1:
					mSnsProgress.stop();
					break;
				case 2:
					finish();
					break;
				case 3:
					adapter.notifyDataSetChanged();
					break;
				}
			};
		};
		// The first load starts once mMainHandler, which it reports to, has been assigned.
		new Thread(calendarUpdater).start();
		
		RelativeLayout previous = (RelativeLayout) findViewById(R.id.previous);
		previous.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				setPreviousMonth();
				refreshCalendar();
			}
		});
		RelativeLayout next = (RelativeLayout) findViewById(R.id.next);
		next.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				setNextMonth();
				refreshCalendar();
			}
		});
		
		memoField = (EditText) findViewById(R.id.memo);
		TextWatcher mTextEditorWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// onItemClick must set cur_position before its memoField.setText fires this, so the text
				// lands in the clicked cell. That setText shows the cell's own memo and edits nothing.
				boolean edited = !s.toString().equals(adapter.positionMemo[cur_position]);
				adapter.positionMemo[cur_position] = s.toString();
				
				// Make the original status differ so the edited memo is saved
				if( edited && adapter.positionStatusOriginal[cur_position] == adapter.positionStatus[cur_position] ){
					if( adapter.positionStatus[cur_position] == 1 )
						adapter.positionStatusOriginal[cur_position] = 2;
					else if( adapter.positionStatus[cur_position] == 2 ){
						adapter.positionStatusOriginal[cur_position] = 1;
					}
				}
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		};
		memoField.addTextChangedListener(mTextEditorWatcher);
		memoField.setVisibility(View.INVISIBLE);
		
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> parent, final View v, int position, long id) 
			{
				bChanged = true;
				
				// Takes the day from the third dash-separated part of the cell's date with its
				// leading zeros removed, so "07" gives 7.
				String gridvalueString = adapter.dayString.get(position).split("-")[2].replaceFirst("^0*", "");
				int gridvalue = Integer.parseInt(gridvalueString);
				// A day above 10 in the first eight cells, or below 7 after cell 28, belongs to a
				// neighbouring month, so a click on it changes nothing.
				if( (gridvalue > 10 && position < 8) || (gridvalue < 7 && position > 28)){

				}else{
					// A second click on the selected cell cycles its status from 0 to 1 to 2 and
					// back to 0. A first click only moves the date icon.
					if( cur_position == position ){
						adapter.positionStatus[position] = (adapter.positionStatus[position] + 1) % 3;
					}else{
						v.findViewById(R.id.date_icon).setVisibility(View.VISIBLE);
						if( prev_view != null )
							prev_view.findViewById(R.id.date_icon).setVisibility(View.GONE);
					}
					cur_position = position;
					prev_view = v;
					
					int status = adapter.positionStatus[position];
					memoField.setText(adapter.positionMemo[position]);
					// Status 0 hides the memo field and draws the plain cell. Statuses 1 and 2
					// show the field with their own backgrounds and show the memo icon only when a
					// memo exists.
					switch( status ){
					case 0:
						memoField.setVisibility(View.INVISIBLE);
						v.setBackgroundResource(R.drawable.calendar_cell);
						v.findViewById(R.id.memo_icon).setVisibility(View.GONE);
						break;
					case 1:
						memoField.setVisibility(View.VISIBLE);
						v.setBackgroundResource(R.drawable.calendar_cel_selectl);
						if( adapter.positionMemo[position].length() > 0 )
							v.findViewById(R.id.memo_icon).setVisibility(View.VISIBLE);
						else
							v.findViewById(R.id.memo_icon).setVisibility(View.GONE);
						break;
					case 2:
						memoField.setVisibility(View.VISIBLE);
						v.setBackgroundResource(R.drawable.calendar_bg_orange);
						if( adapter.positionMemo[position].length() > 0 )
							v.findViewById(R.id.memo_icon).setVisibility(View.VISIBLE);
						else
							v.findViewById(R.id.memo_icon).setVisibility(View.GONE);
						break;
					}
				}
			}
		});
	}
	/**
	 * From the calendar's last month this moves to day 1 of the first month of the next year.
	 * Otherwise it adds one to the month field.
	 */
	protected void setNextMonth() 
	{
		if (month.get(GregorianCalendar.MONTH) == month.getActualMaximum(GregorianCalendar.MONTH)) {
			month.set((month.get(GregorianCalendar.YEAR) + 1), month.getActualMinimum(GregorianCalendar.MONTH), 1);
		} else {
			month.set(GregorianCalendar.MONTH, month.get(GregorianCalendar.MONTH) + 1);
		}
	}
	/**
	 * From the first month this moves to day 1 of the last month of the previous year. Otherwise
	 * it subtracts one from the month field.
	 */
	protected void setPreviousMonth() 
	{
		if (month.get(GregorianCalendar.MONTH) == month.getActualMinimum(GregorianCalendar.MONTH)) {
			month.set((month.get(GregorianCalendar.YEAR) - 1), month.getActualMaximum(GregorianCalendar.MONTH), 1);
		} else {
			month.set(GregorianCalendar.MONTH, month.get(GregorianCalendar.MONTH) - 1);
		}
	}
	/**
	 * The month must already be moved when this is called, because the reload writes pending edits
	 * under cur_year and cur_month before it reads month.
	 */
	public void refreshCalendar() 
	{
		TextView title  = (TextView) findViewById(R.id.title);

		memoField.setVisibility(View.INVISIBLE);
		adapter.refreshDays();
		new Thread(calendarUpdater).start();

		title.setText(DateFormat.format("MMMM yyyy", month));
	}
	/**
	 * Writes pending edits of the month just left, then reloads the shown month. It runs on a worker
	 * thread and touches views only through the main thread. The flush must come before the reset
	 * of the arrays below, which discards the edits.
	 */
	public Runnable calendarUpdater = new Runnable() 
	{
		@Override
		public void run() 
		{
			mMainHandler.sendEmptyMessage(0);
			// Clears the selection so that no memo edit targets a cell of the reloaded month.
			cur_position = -1;
			final View pv = prev_view;
			if( pv != null )
				runOnUiThread(new Runnable(){
					public void run() {
						pv.findViewById(R.id.date_icon).setVisibility(View.GONE);
					}
				});
			prev_view = null;
			
			if( bChanged ){
				// Finds the first changed cell, writes it and every later changed cell in the
				// inner loop, then breaks so that no cell is written twice.
				for( int i=0;i<45;i++ ){
					if( adapter.positionStatus[i] != adapter.positionStatusOriginal[i] ){
						for( int j=i;j<45;j++ ){
							if( adapter.positionStatus[j] != adapter.positionStatusOriginal[j] ){
								
								// A cell that was empty when loaded is inserted, and a cell set
								// back to 0 is deleted. Any other difference is inserted, with a
								// delete first when the status is 2.
								if( adapter.positionStatusOriginal[j] == 0 ){
									// The day is position - prev_firstDay + 2, the inverse of the
									// load mapping: with prev_firstDay 3, position 5 gives day 4.
									// The month is sent 1-based.
									String aDate = "" + cur_year + "-" + (cur_month + 1) + "-" + (j - adapter.prev_firstDay + 2);
									String mem = adapter.positionMemo[j];
									try {
										// The memo is URL-encoded as UTF-8. If encoding throws,
										// the raw text is sent.
										mem = URLEncoder.encode(mem, "UTF-8");
									} catch (UnsupportedEncodingException e) {
									}
									DBHandler.InsertAttendanceWithDate("http://attendance.example", ""+myStudentID, myInstituteID, aDate, adapter.positionStatus[j], mem);
								}else if( adapter.positionStatus[j] == 0){
									String aDate = "" + cur_year + "-" + (cur_month + 1) + "-" + (j - adapter.prev_firstDay + 2);
									DBHandler.DeleteAttendance("http://attendance.example", aDate, myStudentID, myInstituteID);
								}else{
									String aDate = "" + cur_year + "-" + (cur_month + 1) + "-" + (j - adapter.prev_firstDay + 2);
									String mem = adapter.positionMemo[j];
									try {
										mem = URLEncoder.encode(mem, "UTF-8");
									} catch (UnsupportedEncodingException e) {
									}
									if( adapter.positionStatus[j] == 2 ){
										DBHandler.DeleteAttendance("http://attendance.example", aDate, myStudentID, myInstituteID);
									}
									DBHandler.InsertAttendanceWithDate("http://attendance.example", ""+myStudentID, myInstituteID, aDate, adapter.positionStatus[j], mem);
								}
							}
						}
						break;
					}
				}
			}

			cur_year = month.get(GregorianCalendar.YEAR);
			cur_month = month.get(GregorianCalendar.MONTH);
			bChanged = false;
			// Resets all 45 cells to status 0, id -1 and an empty memo, so days without a record
			// show as unmarked.
			for( int i=0;i<45;i++ ){
				adapter.positionStatus[i] = 0;
				adapter.positionStatusOriginal[i] = 0;
				adapter.positionId[i] = -1;
				adapter.positionMemo[i] = "";
			}
			// GregorianCalendar months are 0-based, hence the +1 in the query.
			String xml = DBHandler.SelectAttendanceByStudentIDandYearMonth("http://attendance.example", myStudentID, myInstituteID, month.get(GregorianCalendar.YEAR), month.get(GregorianCalendar.MONTH) + 1);
			NodeList contents = Helper.getXMLNodeList(xml);
			if( contents != null ){
				int length = contents.getLength();
				for( int j=0;j<length;j++ ){
					Node item = contents.item(j);
					NamedNodeMap Attrs = item.getAttributes();
					AttendanceData aData = new AttendanceData(Integer.parseInt(Attrs.item(0).getNodeValue())
							,Attrs.item(1).getNodeValue()
							,Integer.parseInt(Attrs.item(2).getNodeValue())
							,Attrs.item(3).getNodeValue());
					// Takes the day from characters 8–9 of a yyyy-MM-dd date and maps it to a
					// cell: day 4 with firstDay 3 gives position 5.
					int pos = Integer.parseInt(aData.date.substring(8,10)) - 2 + adapter.firstDay;
					// Types 0 and 1 both become status 1 and append each memo with a trailing
					// space, so several records on one day join. Type 2 replaces the memo. Any
					// other type leaves the cell empty, and the original is set equal to the
					// status, so loaded cells are not pending.
					if( aData.type == 0 || aData.type == 1 ){
						adapter.positionStatus[pos] = 1;
						adapter.positionStatusOriginal[pos] = 1;
						adapter.positionMemo[pos] = adapter.positionMemo[pos] + aData.memo + " ";
						adapter.positionId[pos] = aData.attendanceID;
					}else if( aData.type == 2 ){
						adapter.positionStatus[pos] = 2;
						adapter.positionStatusOriginal[pos] = 2;
						adapter.positionMemo[pos] = aData.memo;
						adapter.positionId[pos] = aData.attendanceID;
					}
				}
			}
			// Message 3 redraws the grid, and again after the progress indicator is hidden.
			mMainHandler.sendEmptyMessage(3);
			mMainHandler.sendEmptyMessage(1);
			mMainHandler.sendEmptyMessage(3);
			
		}
	};

	/**
	 * With pending edits, Back saves them on a worker thread and closes through message 2 instead
	 * of the default behaviour.
	 */
	@Override
	public void onBackPressed() {
		if( bChanged ){
			for( int i=0;i<45;i++ ){
				if( adapter.positionStatus[i] != adapter.positionStatusOriginal[i] ){
					final int firstChanged = i;
					// Cleared so a second Back while this saves sends nothing again.
					bChanged = false;
					new Thread(new Runnable(){
						@Override
						public void run() {
							mMainHandler.sendEmptyMessage(0);
							// Uses the same write rules as calendarUpdater, but takes days from
							// adapter.firstDay, the layout of the month in view.
							for( int j=firstChanged;j<45;j++ ){
								if( adapter.positionStatus[j] != adapter.positionStatusOriginal[j] ){
									
									if( adapter.positionStatusOriginal[j] == 0 ){
										String aDate = "" + cur_year + "-" + (cur_month + 1) + "-" + (j - adapter.firstDay + 2);
										String mem = adapter.positionMemo[j];
										try {
											mem = URLEncoder.encode(mem, "UTF-8");
										} catch (UnsupportedEncodingException e) {
										}
										DBHandler.InsertAttendanceWithDate("http://attendance.example", ""+myStudentID, myInstituteID, aDate, adapter.positionStatus[j], mem);
									}else if( adapter.positionStatus[j] == 0){
										String aDate = "" + cur_year + "-" + (cur_month + 1) + "-" + (j - adapter.firstDay + 2);
										DBHandler.DeleteAttendance("http://attendance.example", aDate, myStudentID, myInstituteID);
									}else{
										String aDate = "" + cur_year + "-" + (cur_month + 1) + "-" + (j - adapter.firstDay + 2);
										String mem = adapter.positionMemo[j];
										try {
											mem = URLEncoder.encode(mem, "UTF-8");
										} catch (UnsupportedEncodingException e) {
										}
										if( adapter.positionStatus[j] == 2 ){
											DBHandler.DeleteAttendance("http://attendance.example", aDate, myStudentID, myInstituteID);
										}
										DBHandler.InsertAttendanceWithDate("http://attendance.example", ""+myStudentID, myInstituteID, aDate, adapter.positionStatus[j], mem);
									}
								}
							}
							// Hides progress, then finishes the activity; the handler runs the two
							// messages in this order.
							mMainHandler.sendEmptyMessage(1);
							mMainHandler.sendEmptyMessage(2);
						}
					}).start();
					return;
				}
			}
		}
		// Reached when bChanged is false or when no cell differs from its original.
		super.onBackPressed();
	}
}
