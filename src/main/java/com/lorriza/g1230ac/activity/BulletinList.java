/*
 * Shows a paged list of bulletin posts, either for one student's division or for a whole
 * institute, depending on the ToALL flag. onCreate reads its parameters, builds the list and
 * starts a worker thread that fetches the first page as XML. handler then passes that XML to
 * setContentList on the main thread, which appends the rows and a trailing "more" row and queues
 * thumbnail downloads; the bitmaps come back through imageHandler. Scrolling to the "more" row
 * fetches the next page after the last loaded id. Refresh flags on the application object, refresh
 * intents and returns from the detail screen fetch newer posts, which setContentListUpdate puts at
 * the top. The list field is shared by the adapter, both handlers and the worker-side fetch
 * methods.
 */
package com.lorriza.g1230ac.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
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
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class BulletinList extends Activity {

	/**
	 * Request code for the detail screen, checked again in onActivityResult to pick the result
	 * branch.
	 */
	private static final int CONTENT = 2;
	public static BulletinList context = null;

	public MainListAdapter listAdapter;
	public ListView mListView;
	/**
	 * Backing rows for the adapter; while more pages may exist, its last entry is a placeholder
	 * row with bMore set, which setContentList removes before appending the next page.
	 */
	public ArrayList<ContentData> list = null;
	public String student_data_xml;
	public String studentName = "";
	public int studentID = -1;
	public int divisionID = -1;
	public String divisionName = "";
	public int myInstituteID;
	public String studentKey = "";

	/**
	 * True when the last page came back full (16 items), meaning another page may exist and a
	 * "more" row is shown.
	 */
	private boolean bListAdd = false;
	/**
	 * Paging cursor: the id of the last real row loaded, sent to the server as the point to
	 * continue after; oldContentID holds the cursor last requested by scrolling.
	 */
	private int contentID = 0;
	private int oldContentID = 0;

	AndromedaApplication myApp = null;
	Thread mThread = null;

	private Handler listHandler = null;

	/**
	 * Selects institute-wide (true) or division (false) mode: which queries run, whether
	 * attributes 7 and 8 are read, the header styling and which application refresh flag this
	 * screen reacts to.
	 */
	private boolean toAll = false;
	int switchStudentID = 0;
	String switchStudentName = "";
	int switchDivisionID = 0;
	String switchDivisionName = "";
	int switchmyInstituteID = 0;

	/**
	 * Cancels the new-message notification, then fetches newer posts only if the refresh flag
	 * matching this screen's mode was raised, clearing it so the fetch happens once.
	 */
	public void onResume() {
		super.onResume();
		NotificationManager mNM;
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mNM.cancel(GCMIntentService.NEW_MESSAGE);
		if (myApp.bRefreshBulletin == true && toAll == false) {
			startThreadUpdateItem();
			myApp.bRefreshBulletin = false;
		}
		if (myApp.bRefreshBulletinToAll == true && toAll == true) {
			startThreadUpdateItem();
			myApp.bRefreshBulletinToAll = false;
		}
	}

	public void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		// The local toAll read here shadows the field; it only picks which application flag is set
		// and cleared around the call, while the fetch itself runs in this activity's own mode.
		boolean bRefresh = intent.getBooleanExtra("Refresh", false);
		boolean toAll = intent.getBooleanExtra("ToALL", false);

		if (bRefresh == true) {
			if (toAll) {
				myApp.bRefreshBulletinToAll = true;
				startThreadUpdateItem();
				myApp.bRefreshBulletinToAll = false;
			} else {
				myApp.bRefreshBulletin = true;
				startThreadUpdateItem();
				myApp.bRefreshBulletin = false;
			}
		}
	}

	/**
	 * Saves the screen parameters so onCreate can restore them from the bundle instead of the
	 * intent after recreation.
	 */
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("InstituteID", myInstituteID);
		outState.putString("StudentName", studentName);
		outState.putInt("StudentID", studentID);
		outState.putInt("DivisionID", divisionID);
		outState.putString("DivisionName", divisionName);
		outState.putBoolean("ToALL", toAll);
		outState.putString("StudentKey", studentKey);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApp = (AndromedaApplication) getApplication();
		myApp.bRefreshBulletin = false;
		listHandler = new Handler();

		if (savedInstanceState == null) {
			// 새로운 intent 생성시에...
			Intent i = getIntent();
			if (i != null) {
				// Integer extras fall back to the current field values; string extras may come
				// back null when absent.
				myInstituteID = i.getIntExtra("InstituteID", myInstituteID);
				studentName = i.getStringExtra("StudentName");
				studentID = i.getIntExtra("StudentID", studentID);
				divisionID = i.getIntExtra("DivisionID", divisionID);
				divisionName = i.getStringExtra("DivisionName");
				toAll = i.getBooleanExtra("ToALL", false);
				studentKey = i.getStringExtra("StudentKey");
			}
		} else {
			// Restored with -1 defaults for the ids, matching the field initial values.
			myInstituteID = savedInstanceState.getInt("InstituteID", -1);
			studentName = savedInstanceState.getString("StudentName");
			studentID = savedInstanceState.getInt("StudentID", -1);
			divisionID = savedInstanceState.getInt("DivisionID", -1);
			divisionName = savedInstanceState.getString("DivisionName");
			toAll = savedInstanceState.getBoolean("ToALL", false);
			studentKey = savedInstanceState.getString("StudentKey");
		}
		// The notices load below; onResume must not add them a second time.
		if (toAll)
			myApp.bRefreshBulletinToAll = false;

		setContentView(R.layout.mainlist);

		if (toAll == false) {
			// When bit 0x0010 of Customization is set, the header name is hidden; rows then show
			// the division name next to the date instead.
			if ((myApp.Customization & 0x0010) > 0) {
				findViewById(R.id.name).setVisibility(View.GONE);
			} else {
				((TextView) findViewById(R.id.name)).setText(divisionName);
			}
			findViewById(R.id.text_layout)
					.setBackgroundResource(R.drawable.bbsboard);
			findViewById(R.id.top_image)
					.setBackgroundResource(R.drawable.bbsi);
		} else {
			((TextView) findViewById(R.id.name)).setText(getResources()
					.getString(R.string.bulletinall));
			findViewById(R.id.text_layout)
					.setBackgroundResource(R.drawable.bbsboard2);
			findViewById(R.id.top_image)
					.setBackgroundResource(R.drawable.bbsi2);
		}

		LinearLayout ml = (LinearLayout) findViewById(R.id.MainLayout);
		LinearLayout ll = (LinearLayout) findViewById(R.id.btnLayout);
		// The button bar from the shared layout is not used on this screen, so it is removed.
		ml.removeView(ll);

		mListView = (ListView) findViewById(R.id.iv_member);
		mListView.setDividerHeight(0);
		list = new ArrayList<ContentData>();

		listAdapter = new MainListAdapter(this, list);
		mListView.setAdapter(listAdapter);
		// The first page is fetched off the main thread; as a daemon thread it does not keep the
		// VM from exiting.
		mThread = new Thread(initialization);
		mThread.setDaemon(true);
		mThread.start();
	}

	/**
	 * Installed each time the "more" row is bound; onScroll fires often, so duplicate fetches are
	 * stopped by the cursor check in startThreadMoreItem, not here.
	 */
	public void setListViewScroll(final View viewMore) {
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (totalItemCount > 0) {
					// Fires when the last row is visible, for example firstVisibleItem 10 plus 7
					// visible items equals a total of 17.
					if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
						startThreadMoreItem(viewMore);
					}
				}
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		});
	}

	/**
	 * Runs on the worker thread: does the network fetch, then delivers the XML as message 0 to
	 * handler, so the list is changed only on the main thread.
	 */
	private Runnable initialization = new Runnable() {
		public void run() {
			handler.sendMessage(Message.obtain(handler, 0, 0, 0,
					setDownloadData()));
		}
	};

	/**
	 * Requests a page of 16 starting after contentID; bFirst tells the query whether this is the
	 * first page. It reads list.size() from the worker thread.
	 */
	private String setDownloadData() {
		String res;
		boolean bFirst = list.size() <= 0;

		if (toAll == true) {
			res = DBHandler.SelectBulletinListContentsByInstitute(
					"http://bulletin.example", 16,
					myInstituteID, bFirst, contentID);
		} else {
			res = DBHandler.SelectBulletinListContentsByDivision(
					"http://bulletin.example", 16, studentID,
					bFirst, contentID);
		}

		return res;
	}

	/**
	 * Parses a page of posts and appends it; on a failed fetch it shows a warning dialog unless
	 * the activity is finishing, and the loading indicator is hidden in both branches.
	 */
	public void setContentList(String xml) {
		if (xml != "") {
			try {
				NodeList contents = Helper.getXMLNodeList(xml);
				int length = contents.getLength();

				if (length != 0) {
					// A full page of 16 means more exist: only 15 rows are kept, and since
					// contentID becomes the 15th id, the 16th post is fetched again as the first
					// item of the next page.
					if (length == 16) {
						bListAdd = true;
						length = length - 1;
					} else {
						bListAdd = false;
					}

					int size = list.size();
					boolean bFirst = (size <= 0);
					// Drops the old "more" placeholder so new rows follow the last real row.
					if (!bFirst) {
						list.remove(size - 1);
					}

					int lastContentID = 0;
					for (int i = 0; i < length; i++) {
						Node item = contents.item(i);
						NamedNodeMap Attrs = item.getAttributes();

						// Attributes are read by position: 0 to 6 are id, title, datetime, file
						// name, view count, type and picture count; division rows also carry a
						// name at 7 and an id at 8.
						int cID = Integer.parseInt(Attrs.item(0).getNodeValue());
						String title = Attrs.item(1).getNodeValue();
						String datetime = Attrs.item(2).getNodeValue();
						String fileName = Attrs.item(3).getNodeValue();
						int review = Integer.parseInt(Attrs.item(4).getNodeValue());
						int cType = Integer.parseInt(Attrs.item(5).getNodeValue());
						int mPicCount = Integer.parseInt(Attrs.item(6).getNodeValue());
						ContentData cdt = new ContentData(cID, title, datetime, fileName, review, cType, "", mPicCount);
						if (toAll == false) {
							String dName = Attrs.item(7).getNodeValue();
							int dID = Integer
									.parseInt(Attrs.item(8).getNodeValue());
							cdt.divisionName = dName;
							cdt.divisionID = dID;
						}
						lastContentID = cID;

						list.add(cdt);

						// On the first appended row of a later page, switches on normal transcript
						// mode and posts a refresh; the mode is disabled again once the whole page
						// is added.
						if (!bFirst && (i == 0)) {
							mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
							setListUpdate();
						}
					}

					// Adds the placeholder that the adapter draws as the "more" row.
					if (bListAdd == true) {
						list.add(new ContentData(0, "", "", "", 0, 0, "", true,	0));
					}

					if (bFirst) {
						setListUpdate();
					} else {
						mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
					}

					// Advances the cursor so the next scroll-triggered fetch continues after this
					// page.
					contentID = lastContentID;

					int start = 0;

					ImageDownloader imgDownloader = ImageDownloader.getInstance();

					// Image requests cover only the rows just added. For example, with size 16 and
					// 15 new rows, start is 15 and length becomes 30, so rows 15 to 29 are queued.
					if (!bFirst) {
						start = size - 1;
						length =  length + (size -1);
					}

					for (int i = start; i < length; i++) {
						ContentData data = list.get(i);
						String imageurl;
						// Type 1 posts keep thumbnails under their division folder; every other
						// type uses the All folder.
						if (data.ContentType == 1) {
							imageurl = "http://bulletin.example" + "/images/"
									+ myInstituteID + "/Bulletin/"
									+ data.divisionID + "/small/"
									+ data.fileName;
						} else {
							imageurl = "http://bulletin.example" + "/images/"
									+ myInstituteID + "/Bulletin/All/small/"
									+ data.fileName;
						}
						// The content id is passed along and comes back as msg.what in
						// imageHandler, which uses it to find the row.
						imgDownloader.addQueue(new ImageDownloader.ImageVO(imageurl, this, data.contentID,
								imageHandler));
					}
				}
			} catch (Exception e) {
				Log.d("setContentList", "~~~~~~~~~~setContentList : " + e);
			}
		} else if (!isFinishing()) {
			new AlertDialog.Builder(this)
					.setTitle("Warning")
					.setMessage(getResources().getString(R.string.networkfail))
					.setPositiveButton(
							getResources().getString(R.string.confirm),
							null).show();
		}
		findViewById(R.id.loading)
				.setVisibility(View.GONE);
	}

	/**
	 * Runs on the main thread: message 0 adds a page, 1 adds newer posts, and 6 closes this screen
	 * and opens MainListTab with the switch values.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				setContentList((String) msg.obj);
				break;
			case 1:
				setContentListUpdate((String) msg.obj);
				break;
			case 6:
				finish();
				Intent i = new Intent(BulletinList.this, MainListTab.class);
				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				i.putExtra("StudentName", switchStudentName);
				i.putExtra("StudentKey", studentKey);
				i.putExtra("StudentID", switchStudentID);
				i.putExtra("DivisionID", switchDivisionID);
				i.putExtra("DivisionName", switchDivisionName);
				i.putExtra("InstituteID", switchmyInstituteID);
				i.putExtra("bTabBulletin", true);
				startActivity(i);

				break;
			}
		}
	};

	/**
	 * Binds either a post row or the "more" row. Views are recycled, so visibility, text, image
	 * and listeners are all set again on each call.
	 */
	@SuppressWarnings("rawtypes")
	public class MainListAdapter extends ArrayAdapter {
		public ArrayList<ContentData> mItem;
		public LayoutInflater mLi = null;

		@SuppressWarnings("unchecked")
		public MainListAdapter(Activity activity, ArrayList<ContentData> list) {
			super(activity, 0, list);
			mLi = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mItem = list;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final ContentData data = mItem.get(position);
			View view = convertView;

			if (view == null) {
				view = mLi.inflate(R.layout.mainlist_item, parent, false);
			}

			if (data.bMore == false) {
				view.findViewById(R.id.layout_item)
						.setVisibility(View.VISIBLE);
				view.findViewById(R.id.layout_more)
						.setVisibility(View.GONE);
				// Titles starting with the movieupdate string show only the text that begins 12
				// characters after the first "----------" marker, for example marker at index 5
				// gives substring(17).
				if (data.title.startsWith(getResources().getString(
						R.string.movieupdate))) {
					((TextView) view.findViewById(R.id.tv_text)).setText(data.title.substring(data.title.indexOf("----------") + 12));
				} else {
					((TextView) view.findViewById(R.id.tv_text))
							.setText(data.title);
				}
				if (data.ContentType == 2) {
					((ImageView) view.findViewById(R.id.iv_ok)).setImageResource(R.drawable.notice_icon);
				} else {
					((ImageView) view.findViewById(R.id.iv_ok)).setImageResource(R.drawable.bbs_icon);
				}

				// The two icons are removed from the info row of every bound post view.
				LinearLayout ll = (LinearLayout) view.findViewById(R.id.info_layout);
				ll.removeView(view.findViewById(R.id.iv_1));
				ll.removeView(view.findViewById(R.id.iv_3));

				// datetime must hold at least 10 characters; only its first 10 are shown after the
				// writedate label.
				if ((myApp.Customization & 0x0010) > 0) {
					((TextView) view.findViewById(R.id.cal_text))
							.setText(getResources().getString(
									R.string.writedate)
									+ data.datetime.substring(0, 10)
									+ "   " + data.divisionName);
				} else {
					((TextView) view.findViewById(R.id.cal_text))
							.setText(getResources().getString(
									R.string.writedate)
									+ data.datetime.substring(0, 10));
				}

				view.findViewById(R.id.save_indicator).setVisibility(View.GONE);
				view.findViewById(R.id.re_feedback).setVisibility(View.GONE);

				// The thumbnail remembers the row position it was bound for; imageHandler uses
				// that to find the view for a downloaded bitmap.
				ThumbnailView iv = (ThumbnailView) view.findViewById(R.id.iv_img);

				if (data.bitmap != null) {
					Drawable draw = new BitmapDrawable(data.bitmap);
					iv.setThumbnailImage(position, draw);
				} else {
					iv.setThumbnailImage(position, null);
				}

				// Consumes every touch event; only ACTION_UP opens the detail screen, passing the
				// position as Index so onActivityResult can update or remove that row.
				view.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							v.setBackgroundColor(Color.TRANSPARENT);
						} else {
							if (event.getAction() != MotionEvent.ACTION_MOVE) {
								if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
									v.setBackgroundColor(Color.TRANSPARENT);
									Intent intent = new Intent(BulletinList.this,
											Contents.class);
									intent.putExtra("ContentID", data.contentID);
									intent.putExtra("InstituteID",
											myInstituteID);
									intent.putExtra("Title", data.title);
									intent.putExtra("Date_Time", data.datetime);
									intent.putExtra("FileName", data.fileName);
									intent.putExtra("ViewCount", data.review);
									intent.putExtra("Index", position);
									intent.putExtra("MorePicCount", data.morePicCount);
									if (data.ContentType == 1) {
										intent.putExtra("BulletinListType", 1);
										intent.putExtra("DivisionID", data.divisionID);
									} else {
										intent.putExtra("BulletinListType", 2);
									}
									// Marks the top row so the detail screen knows it was opened
									// from the first entry.
									if (position == 0) {
										intent.putExtra("isFirst", true);
									}
									startActivityForResult(intent, CONTENT);
								} else {
									v.setBackgroundColor(Color.TRANSPARENT);
								}
							}
						}
						return true;
					}

				});
			} else {
				setMoreItem(view);
			}

			return view;
		}
	}

	public Handler imageHandler = new Handler() {
		public void handleMessage(Message msg) {
			Bitmap bitmap = (Bitmap) msg.obj;
			// Finds the row by the content id in msg.what, as rows may have moved since the image
			// was queued, stores the bitmap on it, then draws it into the first visible child
			// whose thumbnail belongs to that position and has no image yet.
			int position = 0;
			// Linear search by id; if the row is gone, for example after a delete, position ends
			// equal to the list size and the bitmap is dropped.
			while (position < list.size() && list.get(position).contentID != msg.what)
				position++;
			if (bitmap != null && position < list.size()) {
				ContentData data = list.get(position);
				data.bitmap = bitmap;
				int cnt = mListView.getChildCount();
				for (int i = 0; i < cnt; i++) {
					View view = mListView.getChildAt(i);
					if (view != null) {
						ThumbnailView iv_img = (ThumbnailView) view.findViewById(R.id.iv_img);
						int tag = iv_img.getDataIndex();
						if (tag == position) {
							// Only a thumbnail with no image yet is filled, and the loop stops
							// after the first match.
							if (iv_img.getSetImage() == false) {
								Drawable draw = new BitmapDrawable(data.bitmap);
								iv_img.setThumbnailImage(position, draw);
								break;
							}
						}
					}
				}
			}
		}
	};

	/**
	 * Same worker pattern as initialization, but the result goes to handler as message 1 to be
	 * added as newer posts.
	 */
	private Runnable initializationUpdate = new Runnable() {
		public void run() {
			handler.sendMessage(Message.obtain(handler, 1, 0, 0,
					setDownloadUpdateData()));
		}
	};

	/**
	 * Asks for posts newer than the top row's id, sending -1 when the list is empty.
	 */
	private String setDownloadUpdateData() {
		String res;
		int latestContentID = -1;

		if (list.size() > 0) {
			ContentData cdt = list.get(0);
			latestContentID = cdt.contentID;
		}

		if (toAll == true) {
			res = DBHandler.SelectUpdatedBulletinListContentsByInstitute(
					"http://bulletin.example", myInstituteID, latestContentID);
		} else {
			res = DBHandler.SelectUpdatedBulletinListContentsByDivision(
					"http://bulletin.example", studentID, latestContentID);
		}

		return res;
	}

	/**
	 * Inserts newer posts at the top of the list. It has no "more" row handling and no page-size
	 * check, and it shows the same failure dialog and hides the loading indicator like
	 * setContentList.
	 */
	public void setContentListUpdate(String xml) {
		if (xml != "") {
			try {
				NodeList contents = Helper.getXMLNodeList(xml);
				int length = contents.getLength();

				if (length != 0) {
					// Walking backwards and inserting each row at index 0 keeps the server order:
					// for items A, B, C it inserts C, then B, then A, giving A, B, C at the top.
					for (int i = length -1 ; i >= 0; i--) {
						Node item = contents.item(i);
						NamedNodeMap Attrs = item.getAttributes();

						int cID = Integer.parseInt(Attrs.item(0).getNodeValue());
						String title = Attrs.item(1).getNodeValue();
						String datetime = Attrs.item(2).getNodeValue();
						String fileName = Attrs.item(3).getNodeValue();
						int review = Integer.parseInt(Attrs.item(4).getNodeValue());
						int cType = Integer.parseInt(Attrs.item(5).getNodeValue());
						int mPicCount = Integer.parseInt(Attrs.item(6).getNodeValue());
						ContentData cdt = new ContentData(cID, title, datetime, fileName, review, cType, "", mPicCount);
						if (toAll == false) {
							String dName = Attrs.item(7).getNodeValue();
							int dID = Integer
									.parseInt(Attrs.item(8).getNodeValue());
							cdt.divisionName = dName;
							cdt.divisionID = dID;
						}

						list.add(0, cdt);
					}
					mListView
							.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
					setListUpdate();

					// 이미지 가져옴

					ImageDownloader imgDownloader = ImageDownloader
							.getInstance();

					// After insertion the new rows are exactly indices 0 to length-1, so only they
					// get thumbnail requests.
					for (int i = 0; i < length; i++) {
						ContentData data = list.get(i);
						String imageurl;
						if (data.ContentType == 1) {
							imageurl = "http://bulletin.example" + "/images/"
									+ myInstituteID + "/Bulletin/"
									+ data.divisionID + "/small/"
									+ data.fileName;
						} else {
							imageurl = "http://bulletin.example" + "/images/"
									+ myInstituteID + "/Bulletin/All/small/"
									+ data.fileName;
						}
						imgDownloader.addQueue(new ImageDownloader.ImageVO(imageurl, this, data.contentID,
								imageHandler));
					}
				}
			} catch (Exception e) {
				Log.d("setContentList", "~~~~~~~~~~setContentList : " + e);
			}
		} else if (!isFinishing()) {
			new AlertDialog.Builder(this)
					.setTitle("Warning")
					.setMessage(getResources().getString(R.string.networkfail))
					.setPositiveButton(
							getResources().getString(R.string.confirm),
							null).show();
		}
		findViewById(R.id.loading)
				.setVisibility(View.GONE);
	}

	/**
	 * First applies any pending refresh flag as onResume does, then applies the detail screen's
	 * result to the row at the returned Index.
	 */
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (myApp.bRefreshBulletin == true && toAll == false) {
			startThreadUpdateItem();
			myApp.bRefreshBulletin = false;
		}
		if (myApp.bRefreshBulletinToAll == true && toAll == true) {
			startThreadUpdateItem();
			myApp.bRefreshBulletinToAll = false;
		}

		if (RESULT_OK == resultCode) {
			switch (requestCode) {
			case CONTENT:
				// A deleted post is removed from the list; otherwise only its view count is
				// updated from the result.
				boolean bDeleted = data.getBooleanExtra("bDeleted", false);
				if (bDeleted == true) {
					int index = data.getIntExtra("Index", -1);
					if (list.size() > index) {
						list.remove(index);
					}
					setListUpdate();
				} else {
					int index = data.getIntExtra("Index", -1);
					int viewCount = data.getIntExtra("ViewCount", 0);

					if (list.size() > index) {
						ContentData cdt = list.get(index);
						cdt.review = viewCount;
					}
					setListUpdate();
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Switches a recycled row view to the "more" layout and installs the scroll listener that
	 * loads the next page. Its touch listener consumes every event and only keeps the background
	 * transparent, so tapping does nothing.
	 */
	public void setMoreItem(final View view) {
		view.findViewById(R.id.layout_item)
				.setVisibility(View.GONE);
		view.findViewById(R.id.layout_more)
				.setVisibility(View.VISIBLE);
		view.setBackgroundColor(Color.TRANSPARENT);
		setListViewScroll(view);
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundColor(Color.TRANSPARENT);
				} else {
					if (event.getAction() != MotionEvent.ACTION_MOVE) {
						if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
							v.setBackgroundColor(Color.TRANSPARENT);
						} else {
							v.setBackgroundColor(Color.TRANSPARENT);
						}
					}
				}
				return true;
			}
		});
	}

	public void startThreadMoreItem(final View view) {
		// contentID changes only after a page is parsed, so repeated onScroll calls before then
		// see the same cursor and start no thread.
		if (oldContentID != contentID) {
			oldContentID = contentID;
			mThread = new Thread(initialization);
			mThread.setDaemon(true);
			mThread.start();
		}
	}

	/**
	 * Starts a new fetch of newer posts on every call; mThread is overwritten, so CleanUp can
	 * interrupt only the most recent thread.
	 */
	public void startThreadUpdateItem() {
		mThread = new Thread(initializationUpdate);
		mThread.setDaemon(true);
		mThread.start();
	}

	/**
	 * Interrupts the latest worker thread, stops the shared image downloader and finishes; it runs
	 * from both back press and onDestroy, so it may run twice.
	 */
	public void CleanUp() {
		if ((mThread != null) && (mThread.isAlive())) {
			mThread.interrupt();
		}

		ImageDownloader imgDownloader = ImageDownloader.getInstance();
		if (imgDownloader != null) {
			imgDownloader.stopDownload();
		}

		finish();
	}

	public void onBackPressed() {
		super.onBackPressed();
		CleanUp();
	}

	public void onDestroy() {
		CleanUp();
		super.onDestroy();
	}

	/**
	 * Posts the adapter refresh to listHandler, which was created in onCreate on the main thread,
	 * so it runs after the current message finishes.
	 */
	public void setListUpdate() {
		listHandler.post(new Runnable() {
			public void run() {
				listAdapter.notifyDataSetChanged();
			}
		});
	}
}
