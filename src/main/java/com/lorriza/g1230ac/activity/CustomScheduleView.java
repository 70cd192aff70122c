/*
 * Shows one month as a grid of day cells, marks the days that have a schedule memo on the remote
 * server, and lets the user edit one day's memo in a single text field. calendarUpdater fetches
 * the month's entries on a worker thread and fills the adapter's positionStatus and positionId
 * arrays, which map grid cells to schedule entries. Picking another day, changing month or
 * pressing back first writes any unsaved memo as an insert, update or delete. It then reads the
 * day back to detect a different server value. Worker threads do not touch views themselves: they
 * post numbered requests to mMainHandler or use runOnUiThread.
 */
package com.lorriza.g1230ac.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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

public class CustomScheduleView extends Activity{
	/**
	 * Created anew on each message 0 and stopped by message 1, so every worker sends 0 before any
	 * 1.
	 */
	SnsProgress mSnsProgress = null;
	/**
	 * Main-thread handler that receives numbered requests from worker threads; the codes are
	 * handled in its handleMessage below.
	 */
	private Handler mMainHandler = null;
	/**
	 * Year and zero-based month of the month last loaded by calendarUpdater; saves build the
	 * selected day's date string from these.
	 */
	int cur_year, cur_month;
	
	public int myInstituteID = -1;
	public int myDivisionID = -1;
	public String studentName = "";
	
	/**
	 * The single memo editor shared by all days; it is hidden until a day is picked and again
	 * after every month refresh.
	 */
	EditText memoField = null;
	/**
	 * Set by every text change, including programmatic setText, so each place that fills the field
	 * clears this flag right after.
	 */
	boolean bChanged = false;
	/**
	 * Grid index of the day whose memo is in memoField; -1 means no day is selected, as after
	 * every month load.
	 */
	int cur_position = -1;
	/**
	 * Memo as last read from the server for the selected day; update and delete calls send it as
	 * the previous value.
	 */
	String memo_org = "";
	/**
	 * Latest text of memoField, copied by the text watcher; replaced by the server value when a
	 * read-back finds a different memo.
	 */
	String memo_cur = "";

    /**
     * The month on display, changed in place by setNextMonth and setPreviousMonth.
     */
    public GregorianCalendar month;
    public ScheduleAdapter adapter;
    public Handler handler;
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	// Keeps the three identifiers across recreation; onCreate and onRestoreInstanceState read
    	// them back under the same keys.
    	super.onSaveInstanceState(outState);
    	outState.putInt("InstituteID", myInstituteID);
    	outState.putInt("DivisionID", myDivisionID);
    	outState.putString("StudentName", studentName);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	// A missing int key keeps the current value, while a missing name becomes null.
    	myInstituteID = savedInstanceState.getInt("InstituteID", myInstituteID);
    	myDivisionID = savedInstanceState.getInt("DivisionID", myDivisionID);
    	studentName = savedInstanceState.getString("StudentName");
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calendar);
        
        // Pans the window instead of resizing it when the keyboard opens, so the memo field stays
        // in view.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);  
        
        // On a fresh start the identifiers come from the launching intent; a missing int extra
        // leaves -1.
        if(savedInstanceState == null){
	        Intent i = getIntent();
	        if(i != null){
	  	      myInstituteID = i.getIntExtra("InstituteID", myInstituteID);
	  	      myDivisionID = i.getIntExtra("DivisionID", myDivisionID);
	  	      studentName = i.getStringExtra("StudentName");
	  	    }
        }else{
      	    // On recreation the saved bundle is used instead of the intent.
      	    myInstituteID = savedInstanceState.getInt("InstituteID", myInstituteID);
    	    myDivisionID = savedInstanceState.getInt("DivisionID", myDivisionID);
    	    studentName = savedInstanceState.getString("StudentName");
    	}
      	
        // Changes the process-wide default locale before the calendar instance and the month title
        // below are created.
        Locale.setDefault( Locale.KOREA );
        month = (GregorianCalendar) GregorianCalendar.getInstance();        
        
        // The adapter's positionStatus (1 means the day has a memo, 0 none) and positionId (server
        // id, -1 if unknown) are read and written throughout this class.
        adapter = new ScheduleAdapter(this, month);
        GridView gridview = (GridView) findViewById(R.id.gridview);
        gridview.setAdapter(adapter);
        
        handler = new Handler();
        
        TextView title  = (TextView) findViewById(R.id.title);
        title.setText(DateFormat.format("MMMM yyyy", month));

        TextView name_title = (TextView) findViewById(R.id.name_title);
        name_title.setText("Schedule");
        
        // Runs on the main thread: 0 starts and 1 stops the progress indicator, 2 closes the
        // screen, 3 redraws the grid, and 4 and 5 move to the previous or next month and reload
        // it.
        mMainHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what) {
				case 0:
					mSnsProgress = new SnsProgress(CustomScheduleView.this);
					mSnsProgress.start();
					break;
				case 1:
					mSnsProgress.stop();
					break;
				case 2:
					CustomScheduleView.this.finish();
					break;
				case 3:
					adapter.notifyDataSetChanged();
					break;
				case 4:
					setPreviousMonth();
		            refreshCalendar();
					break;
				case 5:
					setNextMonth();
		            refreshCalendar();
					break;
				}
			}
		};
        // The first load starts once mMainHandler, which it reports to, has been assigned.
        new Thread(calendarUpdater).start();
        
        RelativeLayout previous = (RelativeLayout) findViewById(R.id.previous);
        // Both arrows go through changeMonth, so an unsaved memo is saved before the month moves.
        previous.setOnClickListener(new OnClickListener() {
        	
            @Override
            public void onClick(View v) {
            	changeMonth(0);
            }
        });
        
        RelativeLayout next = (RelativeLayout) findViewById(R.id.next);
        next.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
            	changeMonth(1);
            }
        });
        
        memoField = (EditText)findViewById(R.id.memo);
        // Caps the memo at 1024 characters; the length filter truncates longer input.
        int maxLength = 1024;
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(maxLength) ;
        memoField.setFilters(FilterArray) ;
        
        TextWatcher mTextEditorWatcher = new TextWatcher() {
        	 	public void beforeTextChanged(CharSequence s, int start, 
                int count, int after) {
        	 	}

        	 	// Any change, typed or from setText, marks the memo dirty and mirrors its text
        	 	// into memo_cur.
        	 	public void onTextChanged(CharSequence s, int start, 
                int before, int count) {
        	 		bChanged = true;
        	 		memo_cur = s.toString();
        	 	}
 
        	 	public void afterTextChanged(Editable s) {
           }
       };
       memoField.addTextChangedListener(mTextEditorWatcher);
       
       // Stays hidden until a day cell is picked.
       memoField.setVisibility(View.INVISIBLE);
       
               
       gridview.setOnItemClickListener(new OnItemClickListener() {
		@Override
        public void onItemClick(AdapterView<?> parent, final View v, final int position, long id) {
			
			// The entry is split on "-", and the third part is taken as the day with leading zeros
			// removed; for example, a part "07" gives 7.
			String gridvalueString = ScheduleAdapter.dayString.get(position).split("-")[2].replaceFirst("^0*","");
			int gridvalue = Integer.parseInt(gridvalueString);
			
			// Skips cells that show neighbouring months: a day above 10 in the first eight cells
			// belongs to the previous month, and a day below 7 past cell 28 belongs to the next.
			// For example, a cell at position 2 showing 30 is ignored.
			if ( (gridvalue > 10 && position < 8) || (gridvalue < 7 && position > 28 ) )
			{
				return;
			}
			
			// Clicking the already selected day does nothing, which leaves any unsaved text in the
			// field.
			if(cur_position == position)
				return;
			
			// Network work runs off the main thread; the previously selected day's memo is saved
			// before the clicked day is loaded.
			new Thread(new Runnable(){
				public void run() {
					CustomScheduleView.this.mMainHandler.sendEmptyMessage(0);
					
					if(bChanged)
					{
						// Status 0 means the previous day had no memo, so the text is inserted.
						// The day is recovered from the cell as position - firstDay + 2, and the
						// month is 1-based with no zero padding; with firstDay 3, cell 16 is day
						// 15.
						if(adapter.positionStatus[cur_position] == 0)
						{
							//Insert
							String sDate = cur_year + "-" + (cur_month + 1) + "-" + (cur_position - adapter.firstDay + 2);
							String mem = memo_cur;
					        try {
								// The memo is URL-encoded as UTF-8 before sending; if encoding
								// throws, the raw text is sent.
								mem = URLEncoder.encode(mem, "UTF-8");
								} catch (UnsupportedEncodingException e) {}
							DBHandler.InsertScheduleWithDate("http://dbserver.example", myDivisionID, myInstituteID, sDate, mem);
							
							// Reads the day back. A first entry whose memo differs from the typed
							// text means the server holds another value: it replaces the text and
							// is shown with a conflict notice.
							String xml = DBHandler.SelectScheduleByDivisionIDandInstituteIDandYearMonthDay("http://dbserver.example", myDivisionID, myInstituteID, month.get(GregorianCalendar.YEAR), month.get(GregorianCalendar.MONTH) + 1, cur_position - adapter.firstDay + 2);
							NodeList contents = Helper.getXMLNodeList(xml);
							if(contents == null || contents.getLength() == 0)
							{
							}
							else
							{
								Node item = contents.item(0);			
								NamedNodeMap Attrs = item.getAttributes();					
								if(Attrs.item(0).getNodeValue().compareTo(memo_cur) != 0)
								{
									memo_cur = Attrs.item(0).getNodeValue();
									memo_org = memo_cur;
									
									// setText fires the watcher, so bChanged is cleared after it
									// in the same UI task.
									runOnUiThread(new Runnable(){
										public void run() {
											new AlertDialog.Builder(CustomScheduleView.this)
														   .setTitle(getResources().getString(R.string.info))
														   .setMessage(getResources().getString(R.string.scheduleconflict))
														   .setPositiveButton(getResources().getString(R.string.confirm), null)
														   .show();
											memoField.setText(memo_cur);
											bChanged = false;
											}
										});
									
									// On a conflict, the second attribute becomes the cell's id
									// and the worker stops here, so the clicked day is not
									// selected and the field keeps the previous day.
									adapter.positionId[cur_position] = Integer.parseInt(Attrs.item(1).getNodeValue());
									adapter.positionStatus[cur_position] = 1;
									
									mMainHandler.sendEmptyMessage(1);
									return;
								}		
							}
							// On success the cell is marked as having a memo, but its id stays -1,
							// so later saves for it use the by-date calls.
							adapter.positionStatus[cur_position] = 1;
						}
						else
						{
							// Emptied text deletes the memo, by id when known and otherwise by
							// date, sending the encoded original text.
							if(memo_cur.length() == 0)
							{
								//Delete
								String mem_or = memo_org;
								try {
									mem_or = URLEncoder.encode(mem_or, "UTF-8");
									} catch (UnsupportedEncodingException e) {}
								if(adapter.positionId[cur_position] >= 0)
									DBHandler.DeleteSchedule("http://dbserver.example", adapter.positionId[cur_position], myDivisionID, myInstituteID, mem_or);
								else
								{
									String sDate = cur_year + "-" + (cur_month + 1) + "-" + (cur_position - adapter.firstDay + 2);
									DBHandler.DeleteScheduleByDate("http://dbserver.example", sDate, myDivisionID, myInstituteID, mem_or);
								}
								// The cell goes back to no memo and an unknown id.
								adapter.positionStatus[cur_position] = 0;
								adapter.positionId[cur_position] = -1;
							}
							else
							{
								//Update
								String mem = memo_cur;
								String mem_or = memo_org;
								try {
									mem = URLEncoder.encode(mem, "UTF-8");
									mem_or = URLEncoder.encode(mem_or, "UTF-8");
									} catch (UnsupportedEncodingException e) {}
								
								// Updates by id when known, otherwise by date; both the new and
								// the previous text are sent.
								if(adapter.positionId[cur_position] >= 0)
									DBHandler.UpdateSchedule("http://dbserver.example", adapter.positionId[cur_position], mem, mem_or);
								else
								{
									String sDate = cur_year + "-" + (cur_month + 1) + "-" + (cur_position - adapter.firstDay + 2);
									DBHandler.UpdateScheduleByDate("http://dbserver.example", sDate, mem, mem_or);
								}
								
								// If the day reads back empty after the update, the text is
								// inserted as a new entry. A differing memo is a conflict handled
								// as for inserts, except that the cell's id is left unchanged.
								String xml = DBHandler.SelectScheduleByDivisionIDandInstituteIDandYearMonthDay("http://dbserver.example", myDivisionID, myInstituteID, month.get(GregorianCalendar.YEAR), month.get(GregorianCalendar.MONTH) + 1, cur_position - adapter.firstDay + 2);
								NodeList contents = Helper.getXMLNodeList(xml);
								if(contents == null || contents.getLength() == 0)
								{
									String sDate = cur_year + "-" + (cur_month + 1) + "-" + (cur_position - adapter.firstDay + 2);
									DBHandler.InsertScheduleWithDate("http://dbserver.example", myDivisionID, myInstituteID, sDate, mem);
								}
								else
								{
									Node item = contents.item(0);			
									NamedNodeMap Attrs = item.getAttributes();					
									if(Attrs.item(0).getNodeValue().compareTo(memo_cur) != 0)
									{
										memo_cur = Attrs.item(0).getNodeValue();
										memo_org = memo_cur;
										
										runOnUiThread(new Runnable(){
											public void run() {
												new AlertDialog.Builder(CustomScheduleView.this)
															   .setTitle(getResources().getString(R.string.info))
															   .setMessage(getResources().getString(R.string.scheduleconflict))
															   .setPositiveButton(getResources().getString(R.string.confirm), null)
															   .show();
												memoField.setText(memo_cur);
												bChanged = false;
												}
											});
										
										mMainHandler.sendEmptyMessage(1);
										return;
									}	
								}
							}
						}
					}
					// Reached only when no conflict stopped the save: shows the clicked cell's
					// date_icon view and the memo field.
					runOnUiThread(new Runnable(){
						public void run() {
							v.findViewById(R.id.date_icon).setVisibility(View.VISIBLE);
							memoField.setVisibility(View.VISIBLE);
							}
						});
									
					// The selection moves to the clicked day only here, after the previous day's
					// text has been handled.
					bChanged = false;
					cur_position = position;
					
					// For a day marked with a memo, its text is fetched from the server; otherwise
					// the field is cleared. In both cases memo_org records the starting value for
					// later update and delete calls.
					if(adapter.positionStatus[position] > 0)
					{
						String xml = DBHandler.SelectScheduleByDivisionIDandInstituteIDandYearMonthDay("http://dbserver.example", myDivisionID, myInstituteID, month.get(GregorianCalendar.YEAR), month.get(GregorianCalendar.MONTH) + 1, position - adapter.firstDay + 2);
						NodeList contents = Helper.getXMLNodeList(xml);
						if(contents == null || contents.getLength() == 0)
						{
							// The day's memo is gone, so the field starts empty.
							memo_org = "";
							runOnUiThread(new Runnable(){
								public void run() {
									memoField.setText("");
									bChanged = false;
									}
								});
						}
						else
						{
							Node item = contents.item(0);			
							NamedNodeMap Attrs = item.getAttributes();			
							// The first attribute of the first entry is taken as the memo text.
							String memo = Attrs.item(0).getNodeValue();
							
							memo_org = memo;
							runOnUiThread(new Runnable(){
								public void run() {
									memoField.setText(memo);
									bChanged = false;
									}
								});
						}
					}
					else
					{
						memo_org = "";
						runOnUiThread(new Runnable(){
							public void run() {
								memoField.setText("");
								bChanged = false;
								}
							});
					}
				
					// Stops the indicator and redraws the grid so the new selection shows.
					mMainHandler.sendEmptyMessage(1);
					mMainHandler.sendEmptyMessage(3);
				}
			}).start();
		}
       });
    }

    /**
     * After the last month of the year, it increases the year and sets the first month, day 1;
     * otherwise only the month field steps forward. It runs on the main thread from message 5.
     */
    protected void setNextMonth() {
        if (month.get(GregorianCalendar.MONTH) == month.getActualMaximum(GregorianCalendar.MONTH)) {
            month.set((month.get(GregorianCalendar.YEAR) + 1), month.getActualMinimum(GregorianCalendar.MONTH), 1);
        } else {        
            month.set(GregorianCalendar.MONTH, month.get(GregorianCalendar.MONTH) + 1);
        }
    }

    /**
     * Mirror of setNextMonth: before the first month, it goes to the last month of the previous
     * year; otherwise the month steps back. It runs from message 4.
     */
    protected void setPreviousMonth() {
        if (month.get(GregorianCalendar.MONTH) == month.getActualMinimum(GregorianCalendar.MONTH)) {           
            month.set((month.get(GregorianCalendar.YEAR) - 1), month.getActualMaximum(GregorianCalendar.MONTH), 1);
        } else {
            month.set(GregorianCalendar.MONTH, month.get(GregorianCalendar.MONTH) - 1);
        }
    }    
    
    /**
     * Runs on the main thread after each month change: it hides the editor, rebuilds the adapter's
     * days, reloads the month's entries in the background and updates the title.
     */
    public void refreshCalendar() {
    	TextView title  = (TextView) findViewById(R.id.title);
    	
        memoField.setVisibility(View.INVISIBLE);
        // refreshDays runs before the updater thread starts; the updater maps server days to cells
        // with adapter.firstDay.
        adapter.refreshDays();
        new Thread(calendarUpdater).start();

        title.setText(DateFormat.format("MMMM yyyy", month));
    }
    
    /**
     * Loads the displayed month's schedule entries on a worker thread; it runs at creation and
     * after every month change.
     */
    public Runnable calendarUpdater = new Runnable() {

        @Override
        public void run() {
        	CustomScheduleView.this.mMainHandler.sendEmptyMessage(0);
        	
    		// Clears the selection, snapshots the year and zero-based month for later saves, and
    		// drops any dirty flag.
    		cur_position = -1;
    		cur_year = month.get(GregorianCalendar.YEAR);
    		cur_month = month.get(GregorianCalendar.MONTH);
    		bChanged = false;
    		
    		// Resets the first 45 cells to no memo and an unknown id, so the adapter arrays must
    		// hold at least 45 entries.
    		for(int i = 0; i < 45; i ++)
	   		{
    			adapter.positionStatus[i] = 0;   		    
    			adapter.positionId[i] = -1;   		    
	   		}
    		
    		// The month is sent 1-based.
    		String xml = DBHandler.SelectScheduleByDivisionIDandInstituteIDandYearMonth("http://dbserver.example", myDivisionID, myInstituteID, month.get(GregorianCalendar.YEAR), month.get(GregorianCalendar.MONTH) + 1);
			NodeList contents = Helper.getXMLNodeList(xml);
			
			if(contents != null)
			{
				int length = contents.getLength();
	    		for (int i = 0; i < length; i++) {	    		    
	    		    Node item = contents.item(i);
	    		   
	    		    NamedNodeMap Attrs = item.getAttributes();	    		  
	    		   
	    		    // The first attribute of each entry is parsed as the schedule id, and the
	    		    // second is kept as its date.
	    		    ScheduleData sData = new ScheduleData(Integer.parseInt(Attrs.item(0).getNodeValue()), Attrs.item(1).getNodeValue());
	    		    // Characters 8–9 of the date are the day of month, mapped to a cell as day - 2
	    		    // + firstDay; with firstDay 3, day 15 lands in cell 16.
	    		    int pos = Integer.parseInt(sData.date.substring(8, 10)) - 2 + adapter.firstDay;
	    		    adapter.positionId[pos] = sData.scheduleID;
	    		    adapter.positionStatus[pos] = 1;   		    
	    		}
			}
			
			// The grid is redrawn with the new markers, and the indicator is stopped.
			CustomScheduleView.this.mMainHandler.sendEmptyMessage(3);
			
			CustomScheduleView.this.mMainHandler.sendEmptyMessage(1);    		
			CustomScheduleView.this.mMainHandler.sendEmptyMessage(3);
        }
    };
    
    @Override
    public void onBackPressed() {
		// With unsaved text, it saves the memo on a worker thread as a day change does, then
		// closes the screen through message 2. A conflict shows the notice and keeps the screen
		// open. Without changes, back behaves normally.
		if(bChanged)
		{
			new Thread(new Runnable(){
				public void run() {
					CustomScheduleView.this.mMainHandler.sendEmptyMessage(0);
					// The same insert, delete and update sequence as when picking another day,
					// except that cell markers are not reset after a delete.
					if(adapter.positionStatus[cur_position] == 0)
					{
						//Insert
						String sDate = cur_year + "-" + (cur_month + 1) + "-" + (cur_position - adapter.firstDay + 2);
						String mem = memo_cur;
						try {
							mem = URLEncoder.encode(mem, "UTF-8");
							} catch (UnsupportedEncodingException e) {}
						DBHandler.InsertScheduleWithDate("http://dbserver.example", myDivisionID, myInstituteID, sDate, mem);
						
						String xml = DBHandler.SelectScheduleByDivisionIDandInstituteIDandYearMonthDay("http://dbserver.example", myDivisionID, myInstituteID, month.get(GregorianCalendar.YEAR), month.get(GregorianCalendar.MONTH) + 1, cur_position - adapter.firstDay + 2);
						NodeList contents = Helper.getXMLNodeList(xml);
						if(contents == null || contents.getLength() == 0)
						{
						}
						else
						{
							Node item = contents.item(0);			
							NamedNodeMap Attrs = item.getAttributes();					
							if(Attrs.item(0).getNodeValue().compareTo(memo_cur) != 0)
							{
								memo_cur = Attrs.item(0).getNodeValue();
								memo_org = memo_cur;
								
								runOnUiThread(new Runnable(){
									public void run() {
										new AlertDialog.Builder(CustomScheduleView.this)
													   .setTitle(getResources().getString(R.string.info))
													   .setMessage(getResources().getString(R.string.scheduleconflict))
													   .setPositiveButton(getResources().getString(R.string.confirm), null)
													   .show();
										memoField.setText(memo_cur);
										bChanged = false;
										}
									});
								
								adapter.positionId[cur_position] = Integer.parseInt(Attrs.item(1).getNodeValue());
								adapter.positionStatus[cur_position] = 1;
								
								mMainHandler.sendEmptyMessage(1);
								return;
							}		
						}
					}
					else
					{
						if(memo_cur.length() == 0)
						{
							//Delete
							String mem_or = memo_org;
							try {
								mem_or = URLEncoder.encode(mem_or, "UTF-8");
								} catch (UnsupportedEncodingException e) {}
							if(adapter.positionId[cur_position] >= 0)
								DBHandler.DeleteSchedule("http://dbserver.example", adapter.positionId[cur_position], myDivisionID, myInstituteID, mem_or);
							else
							{
								String sDate = cur_year + "-" + (cur_month + 1) + "-" + (cur_position - adapter.firstDay + 2);
								DBHandler.DeleteScheduleByDate("http://dbserver.example", sDate, myDivisionID, myInstituteID, mem_or);
							}
						}
						else
						{
							//Update
							String mem = memo_cur;
							String mem_or = memo_org;
							try {
								mem = URLEncoder.encode(mem, "UTF-8");
								mem_or = URLEncoder.encode(mem_or, "UTF-8");
								} catch (UnsupportedEncodingException e) {}
							
							if(adapter.positionId[cur_position] >= 0)
								DBHandler.UpdateSchedule("http://dbserver.example", adapter.positionId[cur_position], mem, mem_or);
							else
							{
								String sDate = cur_year + "-" + (cur_month + 1) + "-" + (cur_position - adapter.firstDay + 2);
								DBHandler.UpdateScheduleByDate("http://dbserver.example", sDate, mem, mem_or);
							}
							String xml = DBHandler.SelectScheduleByDivisionIDandInstituteIDandYearMonthDay("http://dbserver.example", myDivisionID, myInstituteID, month.get(GregorianCalendar.YEAR), month.get(GregorianCalendar.MONTH) + 1, cur_position - adapter.firstDay + 2);
							NodeList contents = Helper.getXMLNodeList(xml);
							if(contents == null || contents.getLength() == 0)
							{
								String sDate = cur_year + "-" + (cur_month + 1) + "-" + (cur_position - adapter.firstDay + 2);
								DBHandler.InsertScheduleWithDate("http://dbserver.example", myDivisionID, myInstituteID, sDate, mem);
							}
							else
							{
								Node item = contents.item(0);			
								NamedNodeMap Attrs = item.getAttributes();					
								if(Attrs.item(0).getNodeValue().compareTo(memo_cur) != 0)
								{
									memo_cur = Attrs.item(0).getNodeValue();
									memo_org = memo_cur;
									
									runOnUiThread(new Runnable(){
										public void run() {
											new AlertDialog.Builder(CustomScheduleView.this)
														   .setTitle(getResources().getString(R.string.info))
														   .setMessage(getResources().getString(R.string.scheduleconflict))
														   .setPositiveButton(getResources().getString(R.string.confirm), null)
														   .show();
											memoField.setText(memo_cur);
											bChanged = false;
											}
										});
									
									mMainHandler.sendEmptyMessage(1);
									return;
								}	
							}
						}
					}
				
					mMainHandler.sendEmptyMessage(1);
					// The screen closes only after the indicator has been stopped.
					mMainHandler.sendEmptyMessage(2);
				}		
			}).start();
		}
		else
			super.onBackPressed();
    }
    
    /**
     * direction 0 means previous month and 1 means next month. Any unsaved memo is written first.
     * Without a change, no progress messages are sent.
     */
    public void changeMonth(final int direction){
    	// The save and the month change run in one worker, so the month moves only after the save.
    	// A conflict returns before message 4 or 5 is sent, so the month stays on screen with the
    	// server text.
    	new Thread(new Runnable(){
			public void run() {
				if(bChanged)
				{
					CustomScheduleView.this.mMainHandler.sendEmptyMessage(0);
					if(adapter.positionStatus[cur_position] == 0)
					{
						//Insert
						String sDate = cur_year + "-" + (cur_month + 1) + "-" + (cur_position - adapter.firstDay + 2);
						String mem = memo_cur;
						try {
							mem = URLEncoder.encode(mem, "UTF-8");
							} catch (UnsupportedEncodingException e) {}
						DBHandler.InsertScheduleWithDate("http://dbserver.example", myDivisionID, myInstituteID, sDate, mem);
						
						String xml = DBHandler.SelectScheduleByDivisionIDandInstituteIDandYearMonthDay("http://dbserver.example", myDivisionID, myInstituteID, month.get(GregorianCalendar.YEAR), month.get(GregorianCalendar.MONTH) + 1, cur_position - adapter.firstDay + 2);
						NodeList contents = Helper.getXMLNodeList(xml);
						if(contents == null || contents.getLength() == 0)
						{
						}
						else
						{
							Node item = contents.item(0);			
							NamedNodeMap Attrs = item.getAttributes();					
							if(Attrs.item(0).getNodeValue().compareTo(memo_cur) != 0)
							{
								memo_cur = Attrs.item(0).getNodeValue();
								memo_org = memo_cur;
								
								runOnUiThread(new Runnable(){
									public void run() {
										new AlertDialog.Builder(CustomScheduleView.this)
													   .setTitle(getResources().getString(R.string.info))
													   .setMessage(getResources().getString(R.string.scheduleconflict))
													   .setPositiveButton(getResources().getString(R.string.confirm), null)
													   .show();
										memoField.setText(memo_cur);
										bChanged = false;
										}
									});
								
								adapter.positionId[cur_position] = Integer.parseInt(Attrs.item(1).getNodeValue());
								adapter.positionStatus[cur_position] = 1;
								
								mMainHandler.sendEmptyMessage(1);
								return;
							}		
						}
					}
					else
					{
						if(memo_cur.length() == 0)
						{
							//Delete
							String mem_or = memo_org;
							try {
								mem_or = URLEncoder.encode(mem_or, "UTF-8");
								} catch (UnsupportedEncodingException e) {}
							if(adapter.positionId[cur_position] >= 0)
								DBHandler.DeleteSchedule("http://dbserver.example", adapter.positionId[cur_position], myDivisionID, myInstituteID, mem_or);
							else
							{
								String sDate = cur_year + "-" + (cur_month + 1) + "-" + (cur_position - adapter.firstDay + 2);
								DBHandler.DeleteScheduleByDate("http://dbserver.example", sDate, myDivisionID, myInstituteID, mem_or);
							}
						}
						else
						{
							//Update
							String mem = memo_cur;
							String mem_or = memo_org;
							try {
								mem = URLEncoder.encode(mem, "UTF-8");
								mem_or = URLEncoder.encode(mem_or, "UTF-8");
								} catch (UnsupportedEncodingException e) {}
							
							if(adapter.positionId[cur_position] >= 0)
								DBHandler.UpdateSchedule("http://dbserver.example", adapter.positionId[cur_position], mem, mem_or);
							else
							{
								String sDate = cur_year + "-" + (cur_month + 1) + "-" + (cur_position - adapter.firstDay + 2);
								DBHandler.UpdateScheduleByDate("http://dbserver.example", sDate, mem, mem_or);
							}
							String xml = DBHandler.SelectScheduleByDivisionIDandInstituteIDandYearMonthDay("http://dbserver.example", myDivisionID, myInstituteID, month.get(GregorianCalendar.YEAR), month.get(GregorianCalendar.MONTH) + 1, cur_position - adapter.firstDay + 2);
							NodeList contents = Helper.getXMLNodeList(xml);
							if(contents == null || contents.getLength() == 0)
							{
								String sDate = cur_year + "-" + (cur_month + 1) + "-" + (cur_position - adapter.firstDay + 2);
								DBHandler.InsertScheduleWithDate("http://dbserver.example", myDivisionID, myInstituteID, sDate, mem);
							}
							else
							{
								Node item = contents.item(0);			
								NamedNodeMap Attrs = item.getAttributes();					
								if(Attrs.item(0).getNodeValue().compareTo(memo_cur) != 0)
								{
									memo_cur = Attrs.item(0).getNodeValue();
									memo_org = memo_cur;
									
									runOnUiThread(new Runnable(){
										public void run() {
											new AlertDialog.Builder(CustomScheduleView.this)
														   .setTitle(getResources().getString(R.string.info))
														   .setMessage(getResources().getString(R.string.scheduleconflict))
														   .setPositiveButton(getResources().getString(R.string.confirm), null)
														   .show();
											memoField.setText(memo_cur);
											bChanged = false;
											}
										});
									
									mMainHandler.sendEmptyMessage(1);
									return;
								}	
							}
						}
					}
				
					mMainHandler.sendEmptyMessage(1);
				}
				
				// 0 maps to message 4 (previous) and 1 to message 5 (next); the move and reload
				// then happen on the main thread.
				mMainHandler.sendEmptyMessage(direction + 4);
			}		
		}).start();
    }
}
