/*
 * Shows a paged list of bulletin posts, either for one division (type 1) or for the whole
 * institute (type 2), and lets the user open, write, edit or delete posts. A daemon thread fetches
 * a page of up to 16 rows as XML through DBHandler and posts the string to a main-thread Handler.
 * That handler appends rows to the shared list, keeps a trailing "more" row when the page was
 * full, and queues thumbnail downloads. Scrolling to that row starts the next fetch, with the last
 * loaded content id as the cursor. Results from the Writing and Contents screens patch the list in
 * place, and CleanUp reports back whether anything changed.
 */
package com.lorriza.g1230ac.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorriza.g1230ac.AndromedaApplication;
import com.lorriza.g1230ac.DBHandler;
import com.lorriza.g1230ac.GCMIntentService;
import com.lorriza.g1230ac.Helper;
import com.lorriza.g1230ac.R;

import java.util.ArrayList;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BulletinListAdmin extends Activity implements View.OnClickListener {
public int myInstituteID;
public int divisionID;
public String divisionName;
/**
 * Set when a post was edited from this list; with bWriting it makes CleanUp return RESULT_OK
 * instead of RESULT_CANCELED.
 */
public boolean bModified;
public boolean bWriting;
/**
 * True when the last parsed page was full, so a "more" placeholder row sits at the end of the
 * list.
 */
private boolean bListAdd;
public MainListAdapter listAdapter;
public ArrayList<ContentData> list;
/**
 * Paging cursor: the id of the last row parsed, sent with the next fetch (0 before the first
 * page).
 */
private int contentID;
/**
 * Cursor value already used for a fetch; startThreadMoreItem compares it with contentID to avoid
 * fetching the same page twice.
 */
private int oldContentID;
public ListView mListView;
public static MainList context;
/**
 * 1 means a division board; the fallback value is CONTENT (2), the institute-wide list.
 */
public int BulletinListType; 
/**
 * Serves as the request code for the Contents screen and also as list-type value 2.
 */
private static final int CONTENT = 2;
private static final int WRITING = 0;

AndromedaApplication myApp;

Thread mThread;
/**
 * Used only by setListUpdate to queue adapter refreshes on the main looper.
 */
private Handler listHandler;

/**
 * The access key lives on the application object, so it is saved here as well and put back both in
 * onRestoreInstanceState and in onCreate.
 */
@Override
protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt("InstituteID", myInstituteID);
    outState.putInt("DivisionID", divisionID);
    outState.putString("DivisionName", divisionName);
	outState.putInt("BulletinListType", BulletinListType);
	outState.putString("InstituteAccessKey", myApp.myInstituteAccessKey);
}
@Override
protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    myInstituteID = savedInstanceState.getInt("InstituteID", -1);
    divisionID = savedInstanceState.getInt("DivisionID", -1);
	divisionName = savedInstanceState.getString("DivisionName");
    BulletinListType = savedInstanceState.getInt("BulletinListType", CONTENT);	
	myApp.myInstituteAccessKey = savedInstanceState.getString("InstituteAccessKey");
}
/**
 * Both write buttons open Writing; a division board also passes its division id so the new post is
 * filed under it.
 */
@Override
public void onClick(View v) {

	switch (v.getId()) {
		case R.id.btnWriting:
		case R.id.btnWriting2:
			Intent intent = new Intent(this, Writing.class);
			intent.putExtra("InstituteID", myInstituteID);
			
		    if(BulletinListType == 1){
		    	intent.putExtra("BulletinListType", 1);
		    	intent.putExtra("DivisionID", divisionID);
		    }
		    else if(BulletinListType == 2){
		    	intent.putExtra("BulletinListType", CONTENT);
		    }
			startActivityForResult(intent, WRITING);
			break;
	}
}
@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	myApp = (AndromedaApplication)getApplication();
	
	// Per-instance state is reset before the intent or the saved bundle overrides it.
	divisionID = -1;	
	divisionName = "";
	contentID = 0;
	oldContentID = 0;
	bModified = false;	
	bWriting = false;
	bListAdd = false;
	mThread = null;
	listHandler = new Handler();
	
	list = null;
	
	if(savedInstanceState == null){
	    Intent i = getIntent();
	    if(i != null){
	    	// InstituteID falls back to the field's current value, which is 0 on a new instance.
	    	myInstituteID = i.getIntExtra("InstituteID", myInstituteID);
	    	divisionID = i.getIntExtra("DivisionID", divisionID);
	    	divisionName = i.getStringExtra("DivisionName");
	    	BulletinListType = i.getIntExtra("BulletinListType", CONTENT);
	    }
	}
	else{
        myInstituteID = savedInstanceState.getInt("InstituteID", -1);
        divisionID = savedInstanceState.getInt("DivisionID", -1);
    	divisionName = savedInstanceState.getString("DivisionName");
        BulletinListType = savedInstanceState.getInt("BulletinListType", CONTENT);	
    	myApp.myInstituteAccessKey = savedInstanceState.getString("InstituteAccessKey");
	}

	setContentView(R.layout.mainlist);
	// A division board shows its name and board artwork; any other type shows the institute-wide
	// header with the top write button and hides the bottom bar, button row and back control.
	if(BulletinListType == 1){
		((TextView)findViewById(R.id.name)).setText(divisionName);			
		findViewById(R.id.text_layout).setBackgroundResource(R.drawable.bbsboard);
		findViewById(R.id.top_image).setBackgroundResource(R.drawable.bbsi);
	}
	else{
		((TextView)findViewById(R.id.name)).setText(getResources().getString(R.string.bulletinall));	
		findViewById(R.id.bottom_layout).setVisibility(View.GONE);
		findViewById(R.id.top_writing).setVisibility(View.VISIBLE);
		findViewById(R.id.btnLayout).setVisibility(View.GONE);
		findViewById(R.id.r_back).setVisibility(View.GONE);
		findViewById(R.id.top_image).setBackgroundResource(R.drawable.bbsi2);
	}	
	
	findViewById(R.id.btnWriting).setOnClickListener(this);	
	findViewById(R.id.btnWriting2).setOnClickListener(this);	
	mListView = (ListView)findViewById(R.id.iv_member);
	mListView.setDividerHeight(0);
	// This one ArrayList is shared with the adapter; setContentList and onActivityResult change it
	// directly and then ask for a refresh.
	list = new ArrayList<ContentData>();	
	listAdapter = new MainListAdapter(this, list);
	mListView.setAdapter(listAdapter);
	// The first page is fetched off the main thread; the thread is marked daemon.
	mThread = new Thread(initialization);
	mThread.setDaemon(true);
	mThread.start();
	
	// When launched from a share, the writing screen opens straight away over the list, and its
	// result arrives as a WRITING result.
	if(myApp.fromShare){
		Intent intent = new Intent(this, Writing.class);
		intent.putExtra("InstituteID", myInstituteID);
		
	    if(BulletinListType == 1){
	    	intent.putExtra("BulletinListType", 1);
	    	intent.putExtra("DivisionID", divisionID);
	    }
	    else if(BulletinListType == 2){
	    	intent.putExtra("BulletinListType", CONTENT);
	    }
		startActivityForResult(intent, WRITING);
	}
	
}

/**
 * onScroll fires many times while the last item stays visible in a non-empty list;
 * startThreadMoreItem filters out the repeats. Each call replaces any earlier scroll listener.
 */
public void setListViewScroll(final View viewMore){
	mListView.setOnScrollListener(new android.widget.AbsListView.OnScrollListener() {
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, 
					int visibleItemCount, int totalItemCount) {
					if (totalItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount) {
						startThreadMoreItem(viewMore);
					}
					
				}
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {}
	});
}
/**
 * The network call runs here on the worker thread; only the resulting string crosses to the main
 * thread, as message what 0.
 */
private Runnable initialization = new Runnable(){
	@Override
	public void run(){
		handler.sendMessage(Message.obtain(handler, 0, 0, 0, setDownloadData()));
	}
};

/**
 * Asks for pages of 16, with a first-page flag while nothing is loaded yet and contentID as the
 * cursor. Type 1 queries by division id, any other type by institute id.
 */
private String setDownloadData(){
	boolean bFirst = false;
	if(list.size() <= 0)
		bFirst = true;	
	
    return BulletinListType == 1 ? DBHandler.SelectBulletinListContentsByDivisionWithSave("http://dbserver.example",
    		16, divisionID, bFirst, contentID) :
    			DBHandler.SelectBulletinListContentsByInstituteWithSave("http://dbserver.example",
        				16, myInstituteID, bFirst, contentID);	
}

/**
 * Initialised during construction of the activity on the main thread, so setContentList runs there
 * and may touch views.
 */
private Handler handler = new Handler(){
	@Override
	public void handleMessage(Message msg){
		switch(msg.what){
		case 0:
			setContentList((String)msg.obj);
		break;
		}
	}
};

/**
 * An empty result shows the network warning unless the screen is finishing; in every path the
 * loading indicator is hidden at the end.
 */
public void setContentList(String xml){
	if(xml!=""){
	try{
		NodeList contents = Helper.getXMLNodeList(xml);
		if(contents == null || contents.getLength() == 0){
			
		}else{
			int length = contents.getLength();
			// a full page of 16 means more items exist; the 16th slot becomes the "more" row
			if(length == 16){
				bListAdd = true;
				length = 15;
			}
			else
				bListAdd = false;
			
			// addingPoint is the size before appending. On later pages the last element is the old
			// "more" row, which is removed so new rows continue straight after the real ones.
			int addingPoint = list.size();
			boolean bFirst = false;
			if(addingPoint <= 0){
				bFirst = true;	}
			else{
				list.remove(addingPoint - 1);
			}
			
			int cnID = 0;
			for(int j = 0; j < length; j++){
				Node item = contents.item(j);
	            NamedNodeMap Attrs = item.getAttributes();

	            // Attributes are read by position 0 to 7 in the order the map returns them. A
	            // non-numeric value throws and is caught below, which leaves any rows added so far
	            // in the list.
	            cnID = Integer.parseInt(Attrs.item(0).getNodeValue());
	            String title = Attrs.item(1).getNodeValue();
	            String datetime = Attrs.item(2).getNodeValue();
	            String fileName = Attrs.item(3).getNodeValue();
	            int review = Integer.parseInt(Attrs.item(4).getNodeValue());
	            int cType = Integer.parseInt(Attrs.item(5).getNodeValue());
	            int mPicCount = Integer.parseInt(Attrs.item(6).getNodeValue());
	            int isSent = Integer.parseInt(Attrs.item(7).getNodeValue());
	            
	            list.add(new ContentData(cnID, title, datetime, fileName, review, cType, "", mPicCount, isSent));
	            
	            // On later pages, the first new row switches transcript mode to normal and queues
	            // one adapter refresh; the mode is set back to disabled after the loop.
	            if(!bFirst){
	            	if(j == 0){
					    mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
	            		setListUpdate();
	            	}
	            }
			}
			
			if(bListAdd){
				// The placeholder with id 0 and the true flag is the row that getView draws
				// through setMoreItem.
				list.add(new ContentData(0, "", "", "", 0, 0, "", true, 0));
			}
			
			if(bFirst)
				setListUpdate();
			else
				mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
			
			// The last row's id becomes the cursor, which also lets startThreadMoreItem accept the
			// next fetch.
			contentID = cnID;
			
			ImageDownloader imgDownloader = ImageDownloader.getInstance();
		    int start = 0;
		    // Example: the first full page leaves 15 rows plus the "more" row (size 16). The next
		    // full page sees addingPoint 16, removes index 15 and adds rows at 15 to 29, so start
		    // is 15 and length becomes 15 + 15 = 30, covering only the new rows.
		    if(!bFirst){
		    	start = addingPoint - 1;
		    	length += addingPoint - 1;
		    }
			for(int i=start;i<length;i++){
				ContentData dt = list.get(i);
				String imageurl;
	
				// Division boards use a per-division thumbnail folder; the institute-wide list
				// uses the shared All folder.
				if(BulletinListType == 1)
					imageurl = "http://dbserver.example/images/" + myInstituteID + "/Bulletin/" + divisionID + "/small/" + dt.fileName;
				else
					imageurl = "http://dbserver.example/images/" + myInstituteID + "/Bulletin/All/small/" + dt.fileName;
	
				// The job carries the content id, not the position, so imageHandler can find the
				// row after inserts or deletions.
				imgDownloader.addQueue(new ImageDownloader.ImageVO(imageurl, this, dt.contentID, imageHandler));
			}
		}
	}catch (Exception e) {
		Log.d("setContentList", "~~~~~~~~~~setContentList : " + e);
	}
	}
	else if(!isFinishing()){
		new AlertDialog.Builder(this).setTitle("Warning")
		.setMessage(getResources().getString(R.string.networkfail)).setPositiveButton(getResources().getString(R.string.confirm), null).show();
	}	
	findViewById(R.id.loading).setVisibility(View.GONE);
}
/**
 * Finds the row by linear search on content id. A null bitmap or an id no longer in the list is
 * ignored; otherwise the bitmap is cached on the row and pushed to a visible child if one shows
 * that position.
 */
public Handler imageHandler = new Handler() {
	@Override
	public void handleMessage(Message msg) {
		Bitmap bitmap = (Bitmap)msg.obj;
		// msg.what is the content id the image was queued with; rows may have moved since.
		int position = 0;
		while(position < list.size() && list.get(position).contentID != msg.what)
			position++;
		if(bitmap != null && position < list.size()){			
			ContentData data = list.get(position);			
			data.bitmap = bitmap;
			
			int size = mListView.getChildCount();
			for(int i=0;i<size;i++){				
				View v = mListView.getChildAt(i);
				if(v!= null){
					ThumbnailView iv_img = (ThumbnailView)v.findViewById(R.id.iv_img);
					// Only a thumbnail that reports this position and has no image yet is updated;
					// the loop stops at the first match.
					if(iv_img.getDataIndex() == position && iv_img.getSetImage() == false){
						Drawable draw = new BitmapDrawable(data.bitmap);
						iv_img.setThumbnailImage(position, draw);
						break;
					}
				}
			}
		}
	}
};

/**
 * mItem is the same list the activity holds, so changes made there show here after
 * notifyDataSetChanged.
 */
public class MainListAdapter extends ArrayAdapter {
	public LayoutInflater mLi = null;
	public ArrayList<ContentData> mItem;
	
	public MainListAdapter(Activity context, ArrayList<ContentData> object) {
		super(context, 0, object);
		mLi = (LayoutInflater)context.getSystemService(LAYOUT_INFLATER_SERVICE);
		mItem = object;
	}
	@Override 
	public View getView(final int position, View convertView, ViewGroup parent) {
		ContentData data = mItem.get(position);
		View view = convertView;
		// Views are recycled between real rows and the "more" row, so both layouts get their
		// visibility set on each call.
		if(view == null)
		{
			view = mLi.inflate(R.layout.mainlist_item, parent, false);
		}
		if(data.bMore == false){
			view.findViewById(R.id.layout_item).setVisibility(View.VISIBLE);
			view.findViewById(R.id.layout_more).setVisibility(View.GONE);	
			// For titles with this prefix, the text starts 12 characters after the start of the
			// ten-dash run: the ten dashes and two more characters are skipped.
			if(data.title.startsWith(getResources().getString(R.string.movieupdate))){
				((TextView)view.findViewById(R.id.tv_text)).setText(data.title.substring(data.title.indexOf("----------") + 12));
			}
			else{
				((TextView)view.findViewById(R.id.tv_text)).setText(data.title);	
			}
			// Counts of 1 to 9 get an extra space before the number (5 gives label + " 5", 12
			// gives label + "12"); zero or below shows " 0".
			if(data.review > 0){
				if(data.review >= 10)
					((TextView)view.findViewById(R.id.hit_text)).setText(getResources().getString(R.string.views) + data.review);
				else
					((TextView)view.findViewById(R.id.hit_text)).setText(getResources().getString(R.string.views) + " " + data.review); 
			}
			else{
				((TextView)view.findViewById(R.id.hit_text)).setText(getResources().getString(R.string.views) + " 0");
			}
			
            if(data.ContentType == 2)
            	((ImageView)view.findViewById(R.id.iv_ok)).setImageResource(R.drawable.notice_icon);
            else
            	((ImageView)view.findViewById(R.id.iv_ok)).setImageResource(R.drawable.bbs_icon);

			((TextView)view.findViewById(R.id.cal_text)).setText(getResources().getString(R.string.writedate) + data.datetime.substring(0, 10));
			
			// isSent 1 hides the unsaved marker; any other value shows it.
			if(data.isSent == 1)
				view.findViewById(R.id.save_indicator).setVisibility(View.GONE);
			else
				view.findViewById(R.id.save_indicator).setVisibility(View.VISIBLE);
			
			view.findViewById(R.id.re_feedback).setVisibility(View.GONE);

				ThumbnailView iv = (ThumbnailView)view.findViewById(R.id.iv_img);
				// A cached bitmap is shown; otherwise the image is set to null so a recycled view
				// does not keep another row's thumbnail.
				if(data.bitmap != null){
					Drawable draw = new BitmapDrawable(data.bitmap);
					iv.setThumbnailImage(position, draw);
				}
				else{
					iv.setThumbnailImage(position, null);
				}
			// The touch listener takes the place of item-click handling. It returns true for every
			// event, and an ACTION_UP opens the post.
			view.setOnTouchListener(new View.OnTouchListener() {
				
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction() == MotionEvent.ACTION_DOWN){
						v.setBackgroundColor(Color.TRANSPARENT);						
					}else if(event.getAction() == MotionEvent.ACTION_MOVE){
						
					}else if(event.getAction() == MotionEvent.ACTION_UP){
						v.setBackgroundColor(Color.TRANSPARENT);

						Intent intent = new Intent(BulletinListAdmin.this, Contents.class);
						intent.putExtra("ContentID", data.contentID);
						intent.putExtra("InstituteID", myInstituteID);
					    if(BulletinListType == 1){
					    	intent.putExtra("BulletinListType", 1);
					    	intent.putExtra("DivisionID", divisionID);
					    }
					    else{
					    	intent.putExtra("BulletinListType", CONTENT);
					    }
						intent.putExtra("Title", data.title);
						intent.putExtra("Date_Time", data.datetime);					
						intent.putExtra("FileName", data.fileName);
						intent.putExtra("ViewCount", data.review);
						// The position is returned as Index and is how onActivityResult finds the
						// row to update or remove.
						intent.putExtra("Index", position);
						intent.putExtra("MorePicCount", data.morePicCount);	
						intent.putExtra("IsSent", data.isSent);
						
						// isFirst is sent only for the top row.
						if(position == 0){
							intent.putExtra("isFirst", true);
						}
						
						startActivityForResult(intent, CONTENT);
					}else{	
						v.setBackgroundColor(Color.TRANSPARENT);
					}
					return true;
				}
			});
		}else{
			setMoreItem(view);
		}
		return view;
	}
}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	if(resultCode == RESULT_OK){
	switch(requestCode){
	case WRITING: {
    	// This local contentID shadows the paging cursor field, so writing a post does not move
    	// the cursor.
    	int contentID = data.getIntExtra("ContentID", -1);
    	String title = data.getStringExtra("Title");
    	String date_time = data.getStringExtra("Date_Time");
    	String fileName = data.getStringExtra("FileName");
    	int morePicCount = data.getIntExtra("MorePicCount", 0);
    	int isSent = data.getIntExtra("IsSent", 1);
		
		// A new post goes to the top, typed 1 on a division board and 2 on the institute-wide
		// list.
		if(BulletinListType == 1)
    		list.add(0, new ContentData(contentID, title, date_time, fileName, 0, 1, "", morePicCount, isSent));
		else
    		list.add(0, new ContentData(contentID, title, date_time, fileName, 0, 2, "", morePicCount, isSent));

		setListUpdate();
		
		ImageDownloader imgDownloader = ImageDownloader.getInstance();
		
		String imageurl;
		
		if(BulletinListType == 1)
			imageurl = "http://dbserver.example/images/" + myInstituteID + "/Bulletin/" + divisionID + "/small/" + fileName;
		else
			imageurl = "http://dbserver.example/images/" + myInstituteID + "/Bulletin/All/small/" + fileName;
		
		imgDownloader.addQueue(new ImageDownloader.ImageVO(imageurl, this, contentID, imageHandler));
		
		// Makes CleanUp report RESULT_OK to the caller.
		bWriting = true;
		break;
	}
	case CONTENT: {
		boolean bDeleted = data.getBooleanExtra("bDeleted", false);	
		if(bDeleted){		
			int index = data.getIntExtra("Index", -1);				
			// Indexes past the end of the list are skipped.
			if(list.size() > index)
				list.remove(index);			
			setListUpdate();
		}else{
			boolean bSave = data.getBooleanExtra("bSaved", false);
			if(bSave){
				int index = data.getIntExtra("Index", -1);							
				if(list.size() > index)
					list.get(index).isSent = 1;
				
				setListUpdate();				
			}
			// The local shadows the field, so this.bModified is set explicitly for CleanUp.
			boolean bModified = data.getBooleanExtra("bModified", false);
			int index = data.getIntExtra("Index", -1);
			if(bModified){
				this.bModified = true;
		    	String title2 = data.getStringExtra("Title");
		    	String date_time2 = data.getStringExtra("Date_Time");
		    	String fileName2 = data.getStringExtra("FileName");
		    	int morePicCount2 = data.getIntExtra("MorePicCount", 0);								
				if(list.size() > index) {
					list.get(index).title = title2;
					list.get(index).fileName = fileName2;
					list.get(index).datetime = date_time2;
					list.get(index).morePicCount = morePicCount2;					
					
			        ImageDownloader imgDownloader = ImageDownloader.getInstance();
			        ContentData dt = list.get(index);
			        String imageurl;

			        if(BulletinListType == 1)
			        	imageurl = "http://dbserver.example/images/" + myInstituteID + "/Bulletin/" + divisionID + "/small/" + dt.fileName;
			        else
			        	imageurl = "http://dbserver.example/images/" + myInstituteID + "/Bulletin/All/small/" + dt.fileName;
			        
					// The thumbnail is fetched again because the edit may have changed fileName.
					imgDownloader.addQueue(new ImageDownloader.ImageVO(imageurl, this, dt.contentID, imageHandler));
				}
			}
			
			// ViewCount falls back to 0 when the extra is missing, and that value is still written
			// to the row.
			int viewCount = data.getIntExtra("ViewCount", 0);			
			if(list.size() > index)
				list.get(index).review = viewCount;
        
			setListUpdate();		
		}
	    break;
	}
	}
	}
}

/**
 * Shows the "more" layout and uses this row for the scroll trigger. The touch listener consumes
 * every event, so tapping the row does nothing; the next page loads by scrolling.
 */
public void setMoreItem(View view){
	view.findViewById(R.id.layout_item).setVisibility(View.GONE);
	view.findViewById(R.id.layout_more).setVisibility(View.VISIBLE);
	 
	view.setBackgroundColor(Color.TRANSPARENT);
	
	setListViewScroll(view);
	view.setOnTouchListener(new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN){	
				v.setBackgroundColor(Color.TRANSPARENT);				
			}else if(event.getAction() == MotionEvent.ACTION_MOVE){

			}else if(event.getAction() == MotionEvent.ACTION_UP){
				v.setBackgroundColor(Color.TRANSPARENT);				
			}else{
				v.setBackgroundColor(Color.TRANSPARENT);
			}
			return true;
		}
	});
}

/**
 * Example: after the first page the cursor is the last id and oldContentID is 0, so one fetch
 * starts and oldContentID takes the cursor value; further onScroll calls before the page arrives
 * see equal values and start nothing.
 */
public void startThreadMoreItem(View view){		
	if(oldContentID != contentID){		
		oldContentID = contentID;
		mThread = new Thread(initialization);
		mThread.setDaemon(true);
		mThread.start();
	}
}
/**
 * Interrupts any running fetch, stops thumbnail downloads, sets the result from bModified and
 * bWriting, then finishes.
 */
public void CleanUp(){
	if(mThread != null && mThread.isAlive()){
		mThread.interrupt();
	}
	
	ImageDownloader imgDownloader = ImageDownloader.getInstance();
	if(imgDownloader != null)
		imgDownloader.stopDownload();
	
	Intent i = new Intent();
	if(bModified || bWriting)
		setResult(RESULT_OK, i);
    else
    	setResult(RESULT_CANCELED, i);

    finish();
}
@Override
public void onBackPressed() {
    if(BulletinListType == 2){
    	new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.quit))
    	.setMessage(getResources().getString(R.string.askexit))
    	.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int whichButton) {
    			// CleanUp sets the result, so it runs before the screen finishes. It also runs from
    			// onDestroy, so it may run twice. Each step in it tolerates that.
    	    	CleanUp();
    			BulletinListAdmin.super.onBackPressed();
    	    	// Confirming also clears the new-message notification posted under
    	    	// GCMIntentService.NEW_MESSAGE.
    	    	NotificationManager mNoti = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    	    	mNoti.cancel(GCMIntentService.NEW_MESSAGE);
    	    	finish();
    		} 
    	}).setNegativeButton(getResources().getString(R.string.cancel), null).show();
    }else{
    	CleanUp();
    	super.onBackPressed();
    }
}

@Override
public void onDestroy(){
	
	CleanUp();
	super.onDestroy();
}

/**
 * The refresh is posted to the main looper, so it runs after the current handler or callback
 * returns.
 */
public void setListUpdate(){      
	listHandler.post(new Runnable(){
    	@Override
    	public void run() {
    		listAdapter.notifyDataSetChanged();  
    	}
    });    	
}
}
