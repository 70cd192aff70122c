/*
 * Feeds an expandable list where each group is a division and each child is a student row, plus
 * one trailing group drawn as a bottom bar. Group rows switch between a top, middle or bottom
 * layout by position. Child rows are filled by setListData, made touchable by setListTouch and
 * given a pop-up action menu whose choices start other screens with the student's fields. The host
 * activity must be Main, since the listeners cast to it for institute, manager and division info.
 * The photo action shares mSnsProgress with imageHandler: the progress is started before the
 * download is queued and stopped when the handler gets the result.
 */
package com.lorriza.g1230ac.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorriza.g1230ac.AndromedaApplication;
import com.lorriza.g1230ac.R;

import java.util.ArrayList;

class MainExpandableListAdapter extends BaseExpandableListAdapter
{
	/**
	 * Each entry supplies one group, and its mDetail list supplies that group's children. Indices
	 * 0 to size()-1 map to entries, while index size() is the bottom bar.
	 */
	ArrayList<DivisionData> divisions;
	BaseExpandableListAdapter mlistAdapter;
	/**
	 * Chooses menu contents: level 1 adds the memo action, and level 3 adds ManagerID to the
	 * manage screen's extras.
	 */
	int mLevel = 0;
	Activity mActivity;
	Handler handler;
	/**
	 * Assigned when the photo action starts and read by imageHandler to stop the spinner; it stays
	 * null until the first photo request.
	 */
	SnsProgress mSnsProgress = null;
	boolean bShowGroupCheckButton;
	/**
	 * Only when true does the child menu include the picture action.
	 */
	boolean bShowPhoto = false;
	
	public MainExpandableListAdapter(Activity _mActivity, ArrayList<DivisionData> _divisions, BaseExpandableListAdapter _mlistAdapter, Handler _handler, boolean _bShowGroupCheckButton, int _mLevel ) {
		this.mActivity = _mActivity;
		this.divisions = _divisions;
		this.mlistAdapter = _mlistAdapter;
		this.handler = _handler;
		this.bShowGroupCheckButton = _bShowGroupCheckButton;
		this.mLevel = _mLevel;
		
		mLi = (LayoutInflater) mActivity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

		// The menu items are built once here and shared by the QuickAction created for each child
		// row.
		memoItem = new ActionItem(ID_MEMO, this.mActivity.getResources().getString(R.string.memo), mActivity.getResources().getDrawable(R.drawable.memo4));
		attendanceItem = new ActionItem(ID_ATTENDANCE, this.mActivity.getResources().getString(R.string.attendance), this.mActivity.getResources().getDrawable(R.drawable.check2));
	    manageItem = new ActionItem(ID_MANAGE, this.mActivity.getResources().getString(R.string.membermanage), this.mActivity.getResources().getDrawable(R.drawable.manage2));
	    picItem = new ActionItem(ID_PIC, this.mActivity.getResources().getString(R.string.picture), this.mActivity.getResources().getDrawable(R.drawable.photo));
	    qnaItem = new ActionItem(ID_QNA, this.mActivity.getResources().getString(R.string.qna), this.mActivity.getResources().getDrawable(R.drawable.chat));
	    
	    bShowPhoto = "http://server.example".contains("dbserver9");
	}

	@Override
	public Object getChild(int groupPosition, int childPosition)
	{		
		// The bottom-bar group has no data, so it yields an empty string instead of indexing past
		// the list.
		if( groupPosition == divisions.size()) return "";
		return divisions.get(groupPosition).mDetail.get(childPosition).studentName;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		return childPosition;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer)
	{
		super.registerDataSetObserver(observer);
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Zero children keeps the bottom bar from expanding into student rows.
		if( groupPosition == divisions.size() ) return 0;
		else return divisions.get(groupPosition).mDetail.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		if( groupPosition == divisions.size()) return "";
		return divisions.get(groupPosition).divisionName;
	}

	// one extra group at the end for the bottom bar
	@Override
	public int getGroupCount()
	{
		return divisions.size() + 1;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	/**
	 * Ignores the recycled view and inflates a fresh one from p_resource with no parent on each
	 * call, so every group row is built anew.
	 */
	public View getConvertView(View p_convertView, int p_resource) {
		LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		return inflater.inflate(p_resource, null);
	}

	/**
	 * Ten bar backgrounds, picked by groupPosition % 10, so the colours repeat every ten groups;
	 * for example, group 12 gets index 2, which is bar_up_2.
	 */
	int[] barBackgrounds = { R.drawable.bar_up, R.drawable.bar_up_1, R.drawable.bar_up_2, R.drawable.bar_up_3, 
			R.drawable.bar_up_4, R.drawable.bar_up_5, R.drawable.bar_up_6, R.drawable.bar_up_7, R.drawable.bar_up_8, R.drawable.bar_up_9 };

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

		View rowView = getConvertView(convertView, R.layout.main_adapter_list);
		
		// The size check must come first. With an empty list, group 0 is the extra bottom-bar
		// group, so it must not take the top-row branch and call divisions.get(0).
		if( divisions.size() > 0 && groupPosition == 0 )
		{
			((LinearLayout) rowView.findViewById(R.id.layout_top)).setVisibility(View.VISIBLE);
			((LinearLayout) rowView.findViewById(R.id.layout_middle)).setVisibility(View.GONE);
			((LinearLayout) rowView.findViewById(R.id.iv_bottom)).setVisibility(View.GONE);
			((TextView) rowView.findViewById(R.id.textTier)).setVisibility(View.VISIBLE);
			((ImageView) rowView.findViewById(R.id.imgArrow)).setVisibility(View.VISIBLE);
			DivisionData data = divisions.get(groupPosition);
			TextView tv = (TextView) rowView.findViewById(R.id.textTier);
			if (tv != null) {
				tv.setText(data.divisionName);
				tv.setBackgroundResource( barBackgrounds[ groupPosition % 10 ] );
			}
		}
		else if( groupPosition == divisions.size() )
		{
			((LinearLayout) rowView.findViewById(R.id.layout_top)).setVisibility(View.GONE);
			((LinearLayout) rowView.findViewById(R.id.layout_middle)).setVisibility(View.GONE);
			((LinearLayout) rowView.findViewById(R.id.iv_bottom)).setVisibility(View.VISIBLE);
			((TextView) rowView.findViewById(R.id.textTier)).setVisibility(View.GONE);
			((ImageView) rowView.findViewById(R.id.imgArrow)).setVisibility(View.GONE);
		}
		else
		{
			((LinearLayout) rowView.findViewById(R.id.layout_top)).setVisibility(View.GONE);
			((LinearLayout) rowView.findViewById(R.id.layout_middle)).setVisibility(View.VISIBLE);
			((LinearLayout) rowView.findViewById(R.id.iv_bottom)).setVisibility(View.GONE);
			((TextView) rowView.findViewById(R.id.textTier)).setVisibility(View.VISIBLE);
			((ImageView) rowView.findViewById(R.id.imgArrow)).setVisibility(View.VISIBLE);
			// Any group other than the first one and the bottom bar shows the middle layout with
			// its division name.
			DivisionData data = divisions.get(groupPosition);
			TextView tv = (TextView) rowView.findViewById(R.id.textTier);
			if (tv != null) {
				tv.setText(data.divisionName);
				tv.setBackgroundResource( barBackgrounds[ groupPosition % 10 ] );
			}
		}
		
		// The arrow icon is set in every case, including the bottom bar, where the arrow view was
		// just hidden.
		if (isExpanded) {
			((ImageView) rowView.findViewById(R.id.imgArrow)).setBackgroundResource( R.drawable.btn_list_close );
		}
		else {
			((ImageView) rowView.findViewById(R.id.imgArrow)).setBackgroundResource( R.drawable.btn_list_open );
		}		
		
		return rowView;
	}
	
	private LayoutInflater mLi = null;
	  
	/**
	 * Receives the download result, where msg.obj is a Bitmap or null. It calls
	 * mSnsProgress.stop() first, so a message must only arrive after the photo action has assigned
	 * mSnsProgress.
	 */
	public Handler imageHandler = new Handler() {
			
		@Override
	  		public void handleMessage(Message msg) {

            Bitmap bitmap = (Bitmap) msg.obj;              
            mSnsProgress.stop();
            if( bitmap != null )
            {
	            Dialog dialog = new Dialog(mActivity);
	            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	            ImageView iv = new ImageView(mActivity);
	            
	            iv.setImageDrawable(new BitmapDrawable(bitmap));
	            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	            iv.setLayoutParams(params);
	            dialog.setContentView(iv);
	            // A transparent window background lets only the picture show, sized by
	            // WRAP_CONTENT.
	            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	            dialog.show();
            }
            else
            {
            	// A null bitmap means no photo was obtained, and a warning dialog reports it
            	// instead.
            	AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            	builder.setTitle("Warning").setMessage(mActivity.getResources().getString(R.string.nophotoexist)).setPositiveButton( mActivity.getResources().getString(R.string.confirm), null ).show();
            }
	      }
	};
	
	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		
		// The student is looked up before any view work; the bottom-bar group reports zero
		// children, so this line is not reached for it.
		final StudentData data = divisions.get(groupPosition).mDetail.get(childPosition);
		
		// A recycled row is reused when given. Its listeners, icons and texts are all overwritten
		// below, so nothing from a previous student remains.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate( R.layout.main_folderadapter_detail, null );
		}
		
		setListTouch( convertView, data, childPosition );
		setListData( convertView, data, childPosition );
		
		// A new menu is built for each bind so that its listener captures this row's student data.
		final QuickAction mQuickAction = new QuickAction(mActivity);
		
		if( mLevel == 1 ) mQuickAction.addActionItem(memoItem);
	    mQuickAction.addActionItem(attendanceItem);
	    mQuickAction.addActionItem(manageItem);
	    // When bit 0 of Customization is set, the Q&A action is left out.
	    if( (((AndromedaApplication)mActivity.getApplication()).Customization & 1) == 0 )
	    	mQuickAction.addActionItem(qnaItem);
	    
	    if (bShowPhoto)
	    	mQuickAction.addActionItem(picItem);
	    
		mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override public void onItemClick(QuickAction source, int pos, int actionId)
			{
				source.getActionItem(pos);
				 
				//here we can filter which action item was clicked with pos or actionId parameter
				if (actionId == ID_MEMO) {
			        // The memo and attendance screens get the same three extras, and SINGLE_TOP
			        // reuses an instance already at the top of the stack.
			        Intent i = new Intent(mActivity, MemoActivity.class);
			        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					i.putExtra("StudentID", data.studentID);
					i.putExtra("InstituteID", ((Main)mActivity).myInstituteID);
					i.putExtra("StudentName", data.studentName);
			        mActivity.startActivity(i);
				}
				else if (actionId  == ID_ATTENDANCE) {
					Intent i = new Intent(mActivity, CustomCalendarView.class);
			        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					i.putExtra("StudentID", data.studentID);
					i.putExtra("InstituteID", ((Main)mActivity).myInstituteID);
					i.putExtra("StudentName", data.studentName);
			        mActivity.startActivity(i);
				} else if( actionId == ID_MANAGE ) {
					Intent intent = new Intent(mActivity, MemberManage.class);
					intent.putExtra( "InstituteID", ((Main)mActivity).myInstituteID );
					intent.putExtra( "StudentName", data.studentName );
					intent.putExtra( "StudentKey", data.accessKey );
					intent.putExtra( "StudentID", data.studentID );
					intent.putExtra( "DivisionID", data.divisionID );

					intent.putExtra("divisionInfo", ((Main)mActivity).divisionInfo);
					// Only level 3 passes ManagerID, and the result returns to Main under
					// MEMBER_MODIFY.
					if( mLevel == 3 )
						intent.putExtra( "ManagerID", ((Main)mActivity).myManagerID );

					mActivity.startActivityForResult(intent, Main.MEMBER_MODIFY);
				}
				else if (actionId == ID_QNA) {
			        Intent intent = new Intent(mActivity, QnaListActivity.class);
			        intent.putExtra("InstituteID", ((Main)mActivity).myInstituteID);
			        intent.putExtra("StudentName",  data.studentName);
			        intent.putExtra("StudentID",  data.studentID);
			        mActivity.startActivity(intent);
				}
				else if( actionId  == ID_PIC )
				{
					// The progress starts before queuing so that imageHandler has something to
					// stop; a second request replaces the field.
					mSnsProgress = new SnsProgress(mActivity);
			        mSnsProgress.start();

					ImageDownloader imgDownloader = ImageDownloader.getInstance();
	                String imageurl = "http://server.example/images/" + data.studentID + ".jpg";
					
					// imageHandler is handed to the downloader as the receiver for this request.
					imgDownloader.addQueue(new ImageDownloader.ImageVO(imageurl, (Main)mActivity, 0, imageHandler));
				}
					
				
				}
		});
		 
		mQuickAction.setOnDismissListener(new QuickAction.OnDismissListener() {			
			@Override
			public void onDismiss() {
			}
		});
		
		
		// The menu button opens the QuickAction anchored to the button itself.
		Button btnMenu = ((Button) convertView.findViewById(R.id.btnMemo));
				btnMenu.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {
						mQuickAction.show(v);
			        }
				});
		
				btnMenu.setVisibility(View.VISIBLE);
			
		return convertView;
	}

	@Override
	public boolean hasStableIds()
	{
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		return true;
	}

	public void setListTouch(View v, final StudentData data, final int position)
	{
		// Returning true consumes every event, so the row does its own press feedback and
		// navigation instead of relying on the list's click callbacks.
		v.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				if( event.getAction() == MotionEvent.ACTION_DOWN )
				{
					v.setBackgroundResource(R.drawable.n_p);						
				} 	else if( event.getAction() == MotionEvent.ACTION_MOVE ) {
					// keep the pressed background while moving
				}	else if( event.getAction() == MotionEvent.ACTION_UP ) {
					// On release, the row restores its alternating background (even positions get
					// n1, odd get n2, so position 3 gets n2) and opens MainList.
					if( position % 2 == 0 ) v.setBackgroundResource(R.drawable.n1);				
					else v.setBackgroundResource(R.drawable.n2);
	
	
					Intent intent = new Intent(mActivity, MainList.class);
					intent.putExtra( "InstituteID", ((Main)mActivity).myInstituteID );
					intent.putExtra( "StudentName", data.studentName );
					intent.putExtra( "StudentKey", data.accessKey );
					intent.putExtra( "StudentID", data.studentID );
					intent.putExtra( "DivisionID", data.divisionID );
					intent.putExtra( "DivisionName", data.divisionName );
	
					intent.putExtra("ContentsCount", data.contentsCount);
					intent.putExtra("SaveCount", data.saveCount);
	
					intent.putExtra("divisionInfo", ((Main)mActivity).divisionInfo);
					intent.putExtra("ManagerID", ((Main)mActivity).myManagerID);
	
					// The result comes back to Main under MODIFY_STUDENT.
					mActivity.startActivityForResult(intent, Main.MODIFY_STUDENT);
				} else {
					// Cancel or any other action restores the background without navigating.
					if( position % 2 == 0 ) v.setBackgroundResource(R.drawable.n1);				
					else v.setBackgroundResource(R.drawable.n2);
				}
	
				return true;
			}	
		});
	}
	
	private static final int ID_MEMO  = 1;
	private static final int ID_ATTENDANCE  = 2;
	private static final int ID_MANAGE  = 3;
	private static final int ID_PIC = 4;
	private static final int ID_QNA = 5;
	
	ActionItem memoItem = null;
	ActionItem attendanceItem = null;
	ActionItem manageItem = null;
	ActionItem picItem = null;
	ActionItem qnaItem = null;
	
	public void setListData(View v, StudentData data, int position) {

		ImageView iv = (ImageView) v.findViewById(R.id.iv_enter);
		
		// Pending saves take priority: a positive saveCount shows the waiting icon and skips the
		// day icon.
		if( data.saveCount > 0 ) iv.setBackgroundResource(R.drawable.waiting);
		else
		{
			// Each day_diff from 0 to 14 has its own icon, and larger or negative values fall to
			// the warning icon.
			switch( data.day_diff )
			{
				case 0: iv.setBackgroundResource(R.drawable.nw); break;
				case 1: iv.setBackgroundResource(R.drawable.d01); break;
				case 2: iv.setBackgroundResource(R.drawable.d02); break;
				case 3: iv.setBackgroundResource(R.drawable.d03); break;
				case 4: iv.setBackgroundResource(R.drawable.d04); break;
				case 5: iv.setBackgroundResource(R.drawable.d05); break;
				case 6: iv.setBackgroundResource(R.drawable.d06); break;
				case 7: iv.setBackgroundResource(R.drawable.d07); break;
				case 8: iv.setBackgroundResource(R.drawable.d08); break;
				case 9: iv.setBackgroundResource(R.drawable.d09); break;
				case 10: iv.setBackgroundResource(R.drawable.d10); break;
				case 11: iv.setBackgroundResource(R.drawable.d11); break;
				case 12: iv.setBackgroundResource(R.drawable.d12); break;
				case 13: iv.setBackgroundResource(R.drawable.d13); break;
				case 14: iv.setBackgroundResource(R.drawable.d14); break;

				default: iv.setBackgroundResource(R.drawable.warning); break;
			}
		}


		if (data.bRead > 0)
			((ImageView) v.findViewById(R.id.iv_confirm)).setBackgroundResource(R.drawable.ooo);		// 확인했으면 O 아니면 X
		else
			((ImageView) v.findViewById(R.id.iv_confirm)).setBackgroundResource(R.drawable.xxx);
		
		TextView tv = (TextView) v.findViewById(R.id.tv_date);		// 날짜
		// With no contents, the date label and count are hidden and the confirm icon is cleared,
		// overriding the O/X that was just set.
		if( data.contentsCount <= 0 )
		{
			tv.setText(mActivity.getResources().getString(R.string.nocontents));
			((ImageView) v.findViewById(R.id.iv_confirm)).setBackgroundResource(0);
			((TextView)v.findViewById(R.id.cal_text)).setVisibility( View.GONE );
			((TextView)v.findViewById(R.id.count_text)).setVisibility( View.GONE );
			((ImageView)v.findViewById(R.id.bs1)).setVisibility( View.GONE );
			((ImageView)v.findViewById(R.id.new_feedback)).setVisibility( View.GONE );
		}
		else
		{
			((TextView)v.findViewById(R.id.cal_text)).setVisibility( View.VISIBLE );
			((TextView)v.findViewById(R.id.count_text)).setVisibility( View.VISIBLE );
			// LastDateTime must hold at least ten characters, because the label shows the five
			// characters starting at index 5.
			tv.setText("");
			((ImageView)v.findViewById(R.id.bs1)).setVisibility( View.VISIBLE );
			((TextView)v.findViewById(R.id.cal_text)).setText( data.LastDateTime.substring(5, 10));
			int count = data.contentsCount;
			// The count is capped at 999 and padded with spaces by digit count so the labels line
			// up: 7 gets two spaces, 42 gets one, and 1500 shows 999 with none.
			if( count > 999 ) count = 999;
			if( count >= 100 ) ((TextView)v.findViewById(R.id.count_text)).setText( mActivity.getResources().getString(R.string.numcontents) + count );
			else if( count >= 10 ) ((TextView)v.findViewById(R.id.count_text)).setText( mActivity.getResources().getString(R.string.numcontents) + " " + count );
			else ((TextView)v.findViewById(R.id.count_text)).setText( mActivity.getResources().getString(R.string.numcontents) + "  " + count );
			
			// The new-feedback marker shows when feedback_day_diff is 3 or less, including zero
			// and negative values.
			if( data.feedback_day_diff <= 3) ((ImageView)v.findViewById(R.id.new_feedback)).setVisibility(View.VISIBLE);
			else ((ImageView)v.findViewById(R.id.new_feedback)).setVisibility(View.GONE);			
		}
		
		
		// Uses the same even/odd background that the touch listener restores.
		if( position % 2 == 0 ) v.setBackgroundResource(R.drawable.n1);
		else v.setBackgroundResource(R.drawable.n2);

		((TextView) v.findViewById(R.id.tv_content)).setText(data.studentName);
		((TextView) v.findViewById(R.id.tv_student_id)).setText("" + data.studentID);
		((TextView) v.findViewById(R.id.tv_year)).setText(data.studentYear);
	}
}
