/*
 * Shows a scrolling list of info entries of one type, loaded from a server as XML. onCreate picks
 * the header text and artwork from the InfoType extra, binds InfoListAdapter to the shared list,
 * and starts a daemon thread. That thread runs setDownloadData off the main thread and hands the
 * XML string to handler, which calls setContentList on the main thread. setContentList appends the
 * parsed rows to list, keeps the last row ID in infoID for the next page request, and queues each
 * new row's thumbnail with ImageDownloader, whose results come back through imageHandler. Tapping
 * a row opens InfoView with that row's type and URL.
 */
package com.lorriza.g1230ac.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorriza.g1230ac.AndromedaApplication;
import com.lorriza.g1230ac.DBHandler;
import com.lorriza.g1230ac.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class InfoListView extends Activity {
	public static MainList context = null;
	public InfoListAdapter listAdapter;
	public ListView mListView;
	/**
	 * Defaults to -1 and keeps that value when the intent has no InstituteID extra.
	 */
	public int myInstituteID = -1;

	/**
	 * The values 1, 2 and 3 select the header text and artwork in onCreate; 1 also makes
	 * setDownloadData request one item per month since the start date.
	 */
	public int infoType = -1;

	// 정보 list
	public ArrayList<InfoData> list = null;

	private boolean bListAdd = false;

	// 마지막으로 받은 정보 ID
	private int infoID = 0;

	/**
	 * Holds the value of infoID from when startThreadMoreItem last started a download; if the two
	 * are equal, no new page has arrived and no request is made.
	 */
	private int oldInfoID = 0;

	AndromedaApplication myApp = null;
	
	Thread mThread = null;
		
	// 리스트 갱신용 핸들러
	private Handler listHandler = null;
	
	/**
	 * setDownloadData reads this as a four-digit year followed by a two-digit month; onCreate
	 * replaces it with the InstituteStartDate extra.
	 */
	public String myInstituteStartDate = "201312";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		myApp = ((AndromedaApplication) getApplication());
		
		// Created on the main thread, so setListUpdate can post adapter refreshes to it from any
		// thread.
		listHandler = new Handler();
		
		Intent intent = getIntent();
		
		if (intent != null) {
			myInstituteID = intent.getIntExtra("InstituteID", myInstituteID);
			infoType = intent.getIntExtra("InfoType", -1);
			myInstituteStartDate = intent.getStringExtra("InstituteStartDate");
		}

		// 레이아웃 설정
		setContentView(R.layout.mainlist);
		
		// Reuses the shared mainlist layout, showing only the center image and hiding its other
		// bars and buttons.
		findViewById(R.id.center_image).setVisibility(View.VISIBLE);
		findViewById(R.id.top_image).setVisibility(View.GONE);
		findViewById(R.id.bottom_layout).setVisibility(View.GONE);
		
		findViewById(R.id.btnLayout).setVisibility(View.GONE);
		findViewById(R.id.llayout).setVisibility(View.GONE);
		
		if(infoType == 1){
			((TextView) findViewById(R.id.name)).setText(getResources().getString(R.string.edumaterial));
			((RelativeLayout) findViewById(R.id.r_back)).setBackgroundResource(R.drawable.eduinfo_bg);
			((ImageView) findViewById(R.id.center_image)).setBackgroundResource(R.drawable.eduinfo_pic);
		}
		else if(infoType == 2){
			((TextView) findViewById(R.id.name)).setText(getResources().getString(R.string.eduinfo));
			((RelativeLayout) findViewById(R.id.r_back)).setBackgroundResource(R.drawable.apptip_bg);
			((ImageView) findViewById(R.id.center_image)).setBackgroundResource(R.drawable.apptip_pic);
		}
		else if(infoType == 3){
			((TextView) findViewById(R.id.name)).setText(getResources().getString(R.string.b2news));
			((RelativeLayout) findViewById(R.id.r_back)).setBackgroundResource(R.drawable.news_bg);
			((ImageView) findViewById(R.id.center_image)).setBackgroundResource(R.drawable.news_pic);
		}

		// 리스트 뷰 설정
		mListView = ((ListView) findViewById(R.id.iv_member));
		mListView.setDividerHeight(0);

		// ArrayList, Adapter Data 설정
		list = new ArrayList<InfoData>();
		// The adapter holds the same ArrayList instance, so changes to list show up after
		// notifyDataSetChanged.
		listAdapter = new InfoListAdapter(this, list);
		mListView.setAdapter(listAdapter);

		// 스레드 생성 후 실행
		mThread = new Thread(initialization);
		// Runs as a daemon thread so a pending download does not hold the process open.
		mThread.setDaemon(true);
		mThread.start();
	}

	private Runnable initialization = new Runnable() {
		public void run() {
			// Runs on the worker thread; the download result travels as msg.obj with what set to
			// 0, the only code that handler acts on.
			handler.sendMessage(Message.obtain(handler, 0, 0, 0,
					setDownloadData()));
		}
	};

	private String setDownloadData() {
		// 처음실행되는 스레드인가?
		boolean bFirst = false;
		// Default item count for every type except 1.
		int cnt = 1000;

		// An empty list marks the first page; this flag and the last infoID go to the server query
		// together.
		if (list.size() <= 0) {
			bFirst = true;
		}

		if(infoType == 1){
			// Converts the start date to a month count as year*12+month, e.g. "201403" gives
			// 2014*12+3; a server month of 2014_06 gives 2014*12+6, so cnt = 3+1 = 4.
			int months = Integer.parseInt(myInstituteStartDate.substring(0, 4)) * 12 + Integer.parseInt(myInstituteStartDate.substring(4, 6));
			// Strips newlines from the server time string and splits it on underscores; the first
			// two parts are taken as year and month.
			String[] serverMonth = DBHandler.GetTimeFromServer("http://dbserver2.example").replaceAll("\\n", "").split("_");
			int cur_months = Integer.parseInt(serverMonth[0]) * 12 + Integer.parseInt(serverMonth[1]);
			
			cnt = cur_months - months + 1;
			// Clamps cnt to 1 when the start date is later than the server month.
			if(cnt <= 0){
				cnt = 1;
			}
		}
		// 인포리스트 다운로드
		return DBHandler.SelectInfoListByType(
				"http://dbserver2.example", cnt, infoType, bFirst,
				infoID);
	}
	
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				setContentList((String) msg.obj);
				break;
			default:
				break;
			}
		}
	};

	/*
	 * XML String을 받아서 리스트를 생성 및 노드 생성
	 */
	public void setContentList(String xml) {
		if(xml != ""){
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				InputStream istream = new ByteArrayInputStream(xml.getBytes("utf-8"));
				Document document = builder.parse(istream);
				Element content = document.getDocumentElement();
	
				// Each row element becomes one list item.
				NodeList contents = content.getElementsByTagName("row");
	
				int length = contents.getLength();
	
				if (length != 0) {
					bListAdd = false;
	
					int size = list.size();
	
					boolean bFirst = false;
	
					// size keeps the count from before the removal, and the image loop below
					// depends on it.
					if (size > 0) {
						bFirst = false;
						list.remove(size - 1);
					} else {
						bFirst = true;
					}
	
					int infoID = 0;
	
					for (int j = 0; j < length; ++j) {
						NamedNodeMap Attrs = contents.item(j).getAttributes();
	
	
						// After the loop this holds the last row's ID, which is saved as the next
						// request's infoID.
						infoID = Integer.parseInt(Attrs.item(0).getNodeValue()); // infoid
	
						String title = Attrs.item(1).getNodeValue(); // title
						String datetime = Attrs.item(2).getNodeValue(); // datetime
						String url = Attrs.item(3).getNodeValue(); // url
	
						list.add(new InfoData(infoID, title, datetime, url, infoType));
	
						// On a later page the adapter is refreshed once, at the first new row, in
						// normal transcript mode, which scrolls to appended rows only if the end
						// of the list is visible.
						if (!bFirst && j == 0) {
							mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
	
							setListUpdate();
						}
					}
	
					if (bListAdd) {
						list.add(new InfoData(0, "", "", "", 0, true));
					}
	
					if (bFirst) {
						setListUpdate();
					} else {
						// Transcript mode is turned off again after appending, so later refreshes
						// do not move the scroll position.
						mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
					}

					this.infoID = infoID;
	
					// 이미지 설정
					ImageDownloader imgDownloader = ImageDownloader.getInstance();
					// Example: the list held 11 entries and one was removed, so 10 remain; with 5
					// new rows, start = 10 and length = 5+11-1 = 15, which queues images for
					// indexes 10 to 14.
					int start = bFirst ? 0 : size - 1;
	
					if (!bFirst) {
						length = length + size - 1;
					}

					for (int i = start; i < length; ++i) {
						InfoData data = list.get(i);
						String imageurl = "http://dbserver2.example/"
								+ data.url + ".jpg";
	
						// The list index i is queued with each request and comes back to
						// imageHandler as msg.what.
						imgDownloader.addQueue(new ImageDownloader.ImageVO(imageurl, this, i, imageHandler));
					}
				}
			} catch (Exception e) {
				// Parse and attribute errors are only logged; rows added before the failure stay
				// in the list.
				Log.d("setContentList", "~~~~~~~~~~setContentList : " + e);
			}
		}
		else{
			// An empty response is reported as a network failure dialog.
			new AlertDialog.Builder(this).setTitle("Warning")
					.setMessage(getResources().getString(R.string.networkfail))
					.setPositiveButton(getResources().getString(R.string.confirm), null).show();
		}
		// The loading indicator is hidden on every path, including errors.
		ProgressBar progressBar = ((ProgressBar) findViewById(R.id.loading));
		progressBar.setVisibility(View.GONE);
	}
	
	/**
	 * Receives a downloaded thumbnail, with its list index in msg.what and the Bitmap in msg.obj;
	 * a null bitmap is ignored.
	 */
	public Handler imageHandler = new Handler() {
		public void handleMessage(Message msg) {
			Bitmap bitmap = (Bitmap) msg.obj;

			if (bitmap != null) {
				int position = msg.what;

				InfoData data = list.get(position);
				// Storing the bitmap on the item lets getView show it after the row scrolls out of
				// view and back.
				data.bitmap = bitmap;

				int size = mListView.getChildCount();

				for (int i = 0; i < size; ++i) {
					View view = mListView.getChildAt(i);

					if (view != null) {
						ThumbnailView iv_img = (ThumbnailView) view .findViewById(R.id.iv_img);

						// Only the visible row bound to this index that has no image yet is
						// updated; if that row is off screen, getView picks up the stored bitmap
						// later.
						if (iv_img.getDataIndex() == position && !iv_img.getSetImage()) {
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
	 * Adapter over the activity's list; each row is either an info item or, when bMore is set, the
	 * more row built by setMoreItem.
	 */
	public class InfoListAdapter extends ArrayAdapter {
		public LayoutInflater mLi = null;
		public ArrayList<InfoData> mItem;

		public InfoListAdapter(Activity c, ArrayList<InfoData> clist) {
			super(c, 0, clist);
			mLi = (LayoutInflater) c
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mItem = clist;
		}

		public View getView(final int pos, View view, final ViewGroup parent) {
			final InfoData dt = mItem.get(pos);

			if (view == null) {
				// Recycled views are reused, so visibility, images and the touch listener are set
				// again for every position.
				view = mLi.inflate(R.layout.mainlist_item, parent, false);
			}
			
			view.findViewById(R.id.save_indicator).setVisibility(View.GONE);
			
			// 더보기 항목이 아닐 때
			if (!dt.bMore) {
				((RelativeLayout) view.findViewById(R.id.layout_item)).setVisibility(View.VISIBLE);
				
				((LinearLayout) view.findViewById(R.id.layout_more)).setVisibility(View.GONE);

				// 텍스트 설정
				final String[] titles = dt.title.split("!!!");
				((TextView) view.findViewById(R.id.tv_text)).setText(titles[0]);
				// A title can hold two parts joined by "!!!"; the second line is set only when
				// that part is present.
				if (titles.length >= 2)
					((TextView) view.findViewById(R.id.tv_text2)).setText(titles[1]);
				view.findViewById(R.id.tv_text2).setVisibility(View.VISIBLE);
				view.findViewById(R.id.info_layout).setVisibility(View.GONE);
				
				((ImageView) view.findViewById(R.id.re_feedback)).setVisibility(View.GONE);

				((ImageView) view.findViewById(R.id.list_1)).setBackgroundResource(R.drawable.infolist_1);
				((ImageView) view.findViewById(R.id.main_list_bg)).setBackgroundResource(R.drawable.list1_1);
				((ImageView) view.findViewById(R.id.list_2)).setBackgroundResource(R.drawable.infolist_3);

				ThumbnailView iv = (ThumbnailView)view.findViewById(R.id.iv_img);
									
				// 이미지 설정
				if(dt.bitmap != null){
					Drawable draw = new BitmapDrawable(dt.bitmap);
					
					iv.setThumbnailImage(pos, draw);
				}
				else{
					// Passing null still binds the view to pos, so a later imageHandler match can
					// fill it.
					iv.setThumbnailImage(pos, null);
				}

				// 리스트를 눌렀을때 화면을 넘기기 위해서 설정
				// 터치되었을때 배경색 설정 및 다음 화면으로 넘기기
				view.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						// Returning true consumes every event, so an up after a move still opens the
						// item.
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							v.setBackgroundColor(Color.TRANSPARENT);
						} else if (event.getAction() == MotionEvent.ACTION_MOVE) {

						} else if (event.getAction() == MotionEvent.ACTION_UP) {
							v.setBackgroundColor(Color.TRANSPARENT);

							Intent intent = new Intent(InfoListView.this,InfoView.class);
							intent.putExtra("InfoType", dt.infoType);
							intent.putExtra("URL", dt.url);

							// Only the top row sends the isFirst flag.
							if (pos == 0) {
								intent.putExtra("isFirst", true);
							}

							startActivity(intent);
						} else {
							v.setBackgroundColor(Color.TRANSPARENT);
						}

						return true;
					}
				});
			}
			// 더보기 항목일 때
			else {
				setMoreItem(view);
			}

			return view;
		}
	}

	/*
	 * +더보기 항목 표시
	 */
	public void setMoreItem(View view) {
		((RelativeLayout) view.findViewById(R.id.layout_item)).setVisibility(View.GONE);
		((LinearLayout) view.findViewById(R.id.layout_more)).setVisibility(View.VISIBLE);
		view.setBackgroundColor(Color.TRANSPARENT);
		// Every touch is consumed and only resets the background.
		view.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundColor(Color.TRANSPARENT);
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {

				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundColor(Color.TRANSPARENT);
				} else {
					v.setBackgroundColor(Color.TRANSPARENT);
				}

				return true;
			}
		});
	}

	public void startThreadMoreItem(View view) {
		// Starts a new download only if a page has arrived since the last call, so repeated taps
		// on the same page do not send duplicate requests.
		if (oldInfoID != infoID) {
			oldInfoID = infoID;

			// 스레드 생성 후 실행
			mThread = new Thread(initialization);
			mThread.setDaemon(true);
			mThread.start();
		}
	}

	public void CleanUp() {
		// Interrupts a running download thread, then stops the queued image downloads before
		// finishing the activity.
		if (mThread != null && mThread.isAlive()) {
			mThread.interrupt();
		}

		ImageDownloader imgDownloader = ImageDownloader.getInstance();

		if (imgDownloader != null) {
			imgDownloader.stopDownload();
		}

		finish();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// CleanUp runs here after the default back handling, and onDestroy calls it as well.
		CleanUp();
	}

	public void onDestroy() {
		CleanUp();
		
		super.onDestroy();
	}

	/*
	 * 리스트 업데이트
	 */
	public void setListUpdate() {
		// Posted through listHandler so notifyDataSetChanged runs on the main thread even when the
		// caller is on another thread.
		listHandler.post(new Runnable() {
			public void run() {
				listAdapter.notifyDataSetChanged();
			}
		});
	}
}
