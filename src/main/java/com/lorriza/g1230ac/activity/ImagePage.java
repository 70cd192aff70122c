/*
 * Shows a swipeable gallery of one main image plus morePicCount extra images, whose URLs are built
 * from the main URL, and lets the user save or share the page on screen. Each page's image is
 * loaded on its own thread through Helper's cache, copied into a per-page temp JPEG under the
 * public Pictures folder, decoded down-sampled to about screen size, and posted back to the UI
 * thread. The arrays tempUris, bitmaps and mUrls are indexed by page position and shared by the
 * adapter, the loader threads, the save runnable and onDestroy. Worker threads and child views
 * change the UI only through the numbered messages of handler, and onDestroy recycles the bitmaps
 * and deletes the temp files.
 */
package com.lorriza.g1230ac.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorriza.g1230ac.GCMIntentService;
import com.lorriza.g1230ac.Helper;
import com.lorriza.g1230ac.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class ImagePage extends Activity implements View.OnClickListener {

	/**
	 * Main image URL, taken from the "detail_image" intent extra or from the saved state; the
	 * extra page URLs are built from it.
	 */
	String mUrl = "";
	String title = "";
	/**
	 * Number of extra images; the page count and all array sizes are morePicCount + 1, with page 0
	 * holding the main image.
	 */
	int morePicCount = 0;
	private CustomViewPager mPager;
	/**
	 * Set while a save thread runs, so repeated Save taps start no second save; every exit path of
	 * save clears it.
	 */
	boolean bSaving = false;
	boolean bMoved = false;
	/**
	 * Per-page temp JPEG locations made in onCreate; the loader writes these files, Save and Share
	 * read them, and onDestroy deletes them.
	 */
	private Uri[] tempUris = null;
	/**
	 * Decoded bitmap per page, null until loaded or after the pager destroys the page; a null
	 * entry makes Save and Share show waitMore.
	 */
	private Bitmap[] bitmaps = null;
	private String[] mUrls = null;
	/**
	 * Temp file path of the page chosen for Save, set on the UI thread before the save thread
	 * reads it.
	 */
	private String temp_image_path;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_page_adapter);

		// On first launch the values come from the starting intent; after recreation they come
		// from the bundle written in onSaveInstanceState under the same keys.
		if (savedInstanceState == null) {
			final Intent i = getIntent();
			if (i != null) {
				mUrl = i.getStringExtra("detail_image");
				title = i.getStringExtra("title");
				morePicCount = i.getIntExtra("MorePicCount", 0);
			}
		} else {
			mUrl = savedInstanceState.getString("detail_image");
			title = savedInstanceState.getString("title");
			morePicCount = savedInstanceState.getInt("MorePicCount", 0);
		}

		// All three arrays are sized to the page count and indexed by pager position.
		tempUris = new Uri[morePicCount + 1];
		bitmaps = new Bitmap[morePicCount + 1];
		mUrls = new String[morePicCount + 1];

		// Temp files live in a per-app folder under the public Pictures directory, which is
		// created here if missing.
		final String directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
				+ "/" + getResources().getString(R.string.app_name);
		final File dir = new File(directory);
		if (!dir.isDirectory())
			dir.mkdirs();

		for (int i = 0; i < morePicCount + 1; i++) {
			bitmaps[i] = null;
			tempUris[i] = null;
			// The current time in the name gives each launch fresh temp files, e.g.
			// temp_sns_image_1_<millis>.jpg for page 1.
			final String filename = "/temp_sns_image_" + i + "_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
			tempUris[i] = Uri.fromFile(new File(directory, filename));

			// Page 0 uses mUrl as is; page i drops the last four characters of mUrl and appends
			// _i.jpg, so .../pic.jpg becomes .../pic_2.jpg for page 2. This relies on mUrl ending
			// in a four-character suffix such as .jpg.
			if (i == 0)
				mUrls[i] = mUrl;
			else
				mUrls[i] = mUrl.substring(0, mUrl.length() - 4) + "_" + i + ".jpg";
		}

		findViewById(R.id.btnSave).setOnClickListener(this);
		findViewById(R.id.btnShare).setOnClickListener(this);

		// Without mounted external storage the temp and saved files can't be written, so both
		// button bars are hidden.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			findViewById(R.id.layoutSaveBtn).setVisibility(View.GONE);
			findViewById(R.id.layoutBtn).setVisibility(View.GONE);
		}

		// The swipe hint is shown only when there is more than one page.
		if (morePicCount < 1)
			findViewById(R.id.slidingTxt).setVisibility(View.GONE);

		mPager = (CustomViewPager) findViewById(R.id.pager);
		mPager.setPagingEnabled(true);
		// The same handler is later given to each image view, so the pager and the pages can post
		// the numbered messages handled below.
		mPager.setHandler(handler);
		// Both messages run after onCreate returns: 2 hides the loading view, then 10 attaches the
		// adapter.
		handler.sendEmptyMessage(2);
		handler.sendEmptyMessage(10);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("detail_image", mUrl);
		outState.putString("title", title);
		outState.putInt("MorePicCount", morePicCount);
	}

	@Override
	public void onClick(View v) {
		// Both buttons act on the page now shown; its index selects the temp file and the bitmap.
		final int cur_item = mPager.getCurrentItem();
		switch (v.getId()) {
		case R.id.btnSave:
			// A tap while a save is running is ignored.
			if (!bSaving) {
				// A null bitmap means this page has not finished loading or its load failed, so
				// the user is asked to wait.
				if (bitmaps[cur_item] == null) {
					waitMore();
					break;
				}
				bSaving = true;
				// The path is copied into a field before the thread starts, so a later page change
				// does not alter what gets saved.
				temp_image_path = tempUris[cur_item].getPath();
				Thread thread = new Thread(save);
				thread.start();
			}
			break;
		case R.id.btnShare:
			if (bitmaps[cur_item] == null) {
				waitMore();
				break;
			}
			final Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.setType("image/jpeg");
			// Shares the page's temp file by its file URI.
			shareIntent.putExtra(Intent.EXTRA_STREAM, tempUris[cur_item]);
			startActivity(Intent.createChooser(shareIntent, getResources()
					.getString(R.string.chooseshare)));
			break;
		}
	}

	/**
	 * Runs on a worker thread: copies the page's image to a new timestamped JPEG in the app's
	 * Pictures folder, registers it with MediaStore and the media scanner, and reports through
	 * handler (1 shows loading, 2 hides it, 8 shows the saved toast).
	 */
	private Runnable save = new Runnable() {
		@Override
		public void run() {
			// Views can't be touched from this thread, so the loading view is shown through
			// message 1.
			handler.sendEmptyMessage(1);
			File savedFile;
			Uri savedUri;
			// The name comes from the current milliseconds, so each save writes a new file and
			// leaves earlier saves alone.
			String filename = String.valueOf(System.currentTimeMillis()) + ".jpg";
			final String directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
					+ "/" + getResources().getString(R.string.app_name);

			final File dir = new File(directory);
			if (!dir.isDirectory()) {
				dir.mkdirs();
			}

			savedUri = Uri.fromFile(new File(directory, filename));
			savedFile = new File(savedUri.getPath());
			FileOutputStream out = null;

			File src = new File(temp_image_path);

			// If the temp copy is gone, the image is fetched again from mUrl straight into the
			// saved file.
			if (!src.exists()) {
				// can't find decode image , so download url image
				InputStream input = null;
				try {
					input = new URL(mUrl).openStream();
					out = new FileOutputStream(savedFile);
					Helper.imageCopy(input, out);
					out.flush();
					input.close();
					out.close();
				} catch(MalformedURLException e0) {
					handler.sendEmptyMessage(2);
					bSaving = false;
					return;
				} catch(IOException e0) {
					handler.sendEmptyMessage(2);
					bSaving = false;
					return;
				} finally {
					// Closes the streams again in case the copy threw before the explicit closes
					// were reached.
					if (input != null) {
						try {
							input.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			} else {
				// save decode temp image to album
				InputStream inBS = null;
				try {
					inBS = new FileInputStream(src);
					out = new FileOutputStream(savedFile);
					Helper.imageCopy(inBS, out);
					out.flush();
					inBS.close();
					out.close();
				} catch(Exception e0) {
					handler.sendEmptyMessage(2);
					bSaving = false;
					return;
				} finally {
					try {
						if (inBS != null)
							inBS.close();
						if (out != null)
							out.close();
					} catch (IOException e) {
					}
				}
			}

			// Registers the saved file with the media store, using the app name as title, then
			// asks the media scanner to scan it so galleries list it.
			final ContentValues values = new ContentValues();
			values.put(MediaStore.Images.ImageColumns.DATA, savedFile.getAbsolutePath());
			values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
			values.put(MediaStore.Images.ImageColumns.TITLE,
					getResources().getString(R.string.app_name));
			getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, savedUri));
			// Cleared only after registration, so Save stays blocked until the whole run ends.
			bSaving = false;
			handler.sendEmptyMessage(2);
			handler.sendEmptyMessage(8);
		}
	};

	/**
	 * Created on the UI thread with the default constructor, so every message runs on that thread;
	 * background threads and child views post here instead of touching views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// No code in this class sends 0, 5 or 6; they arrive through the handler handed to the
			// pager and the image views.
			switch (msg.what) {
			// Toggles both button bars on and off, but only when external storage is mounted.
			case 0:
				if (Environment.getExternalStorageState()
						.equals(Environment.MEDIA_MOUNTED)) {
					if (findViewById(R.id.layoutSaveBtn).getVisibility() == View.VISIBLE) {
						findViewById(R.id.layoutSaveBtn).setVisibility(
								View.GONE);
					} else
						findViewById(R.id.layoutSaveBtn).setVisibility(
								View.VISIBLE);

					if (findViewById(R.id.layoutBtn).getVisibility() == View.VISIBLE)
						findViewById(R.id.layoutBtn).setVisibility(View.GONE);
					else
						findViewById(R.id.layoutBtn)
								.setVisibility(View.VISIBLE);
				}
				break;
			case 1:
				findViewById(R.id.loading)
						.setVisibility(View.VISIBLE);
				break;
			case 2:
				findViewById(R.id.loading)
						.setVisibility(View.GONE);
				break;
			// Locks paging on the current page and hides the swipe hint and the buttons; message 6
			// undoes this and shows the hint only when there are extra pages.
			case 5:
				mPager.setCurrentItem(mPager.getCurrentItem());
				mPager.setPagingEnabled(false);
				findViewById(R.id.slidingTxt).setVisibility(View.GONE);
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					findViewById(R.id.layoutSaveBtn).setVisibility(View.GONE);
					findViewById(R.id.layoutBtn).setVisibility(View.GONE);
				}
				break;
			case 6:
				mPager.setPagingEnabled(true);
				if (morePicCount > 0)
					findViewById(R.id.slidingTxt).setVisibility(View.VISIBLE);
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					findViewById(R.id.layoutSaveBtn).setVisibility(View.VISIBLE);
					findViewById(R.id.layoutBtn).setVisibility(View.VISIBLE);
				}				
				break;
			case 8:
				Toast.makeText(ImagePage.this,
						getResources().getString(R.string.saved),
						Toast.LENGTH_SHORT).show();
				break;
			case 10:
				// Attaches the adapter once message 2 has hidden the loading view; the page-change
				// listener does nothing.
				mPager.setAdapter(new PagerAdapterClass(getApplicationContext()));
				mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
					}

					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					}

					@Override
					public void onPageScrollStateChanged(int state) {						
					}
				});
				break;
			}
		}
	};

	/**
	 * Modal notice shown when Save or Share is pressed before the current page's bitmap exists;
	 * its button only dismisses it.
	 */
	public void waitMore() {
		new AlertDialog.Builder(ImagePage.this)
				.setTitle("Warning")
				.setMessage(
						getResources().getString(R.string.notyetdownloaded))
				.setPositiveButton(
						getResources().getString(R.string.confirm),
						null).show();
	}

	/**
	 * Builds one page per image: it inflates the detail layout, adds a CustomImageView and starts
	 * a thread that loads that page's bitmap.
	 */
	private class PagerAdapterClass extends PagerAdapter {

		private LayoutInflater mInflater;

		public PagerAdapterClass(Context c) {
			super();
			mInflater = LayoutInflater.from(c);
		}

		@Override
		public int getCount() {
			// One page for the main image plus one page per extra image.
			return morePicCount + 1;
		}

		@Override
		public Object instantiateItem(View pager, int position) {
			final View v = mInflater.inflate(R.layout.detailimage, null);
			final TextView tv = (TextView) v.findViewById(R.id.ImgCount);
			// The page counter is 1-based: position 0 of 3 pages shows 1/3.
			tv.setText((position + 1) + "/" + (morePicCount + 1));

			final CustomImageView iv = new CustomImageView(ImagePage.this);
			iv.setHandler(handler);
			final RelativeLayout imageHolder = (RelativeLayout) v.findViewById(R.id.iv_detail_img);
			RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			rp.alignWithParent = true;
			imageHolder.addView(iv, rp);
			((ViewPager) pager).addView(v, 0);
	
			// load the page's image off the UI thread
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The load runs on this worker thread, and setDownloadImage posts the result
					// to the UI thread itself.
					setDownloadImage(position, iv);
				}
			}).start();

			return v;
		}

		@Override
		public void destroyItem(View pager, int position, Object view) {
			// Frees the page's bitmap when the pager drops the page; because the entry goes back
			// to null, setDownloadImage loads it again the next time the page is built.
			if (bitmaps[position] != null) {
				bitmaps[position].recycle();
				bitmaps[position] = null;
			}
			((ViewPager) pager).removeView((View) view);
		}

		@Override
		public boolean isViewFromObject(View pager, Object obj) {
			return pager == obj;
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}
	}

	/**
	 * Makes sure bitmaps[position] is loaded, then shows it in myImg on the UI thread. It takes
	 * Helper's cached file if there is one and downloads into the cache if not, copies that file
	 * into the page's temp JPEG, reads only its bounds, and decodes it with a sample size from
	 * getSampleSize. Any exception is swallowed and leaves bitmaps[position] null, so Save and
	 * Share keep showing waitMore.
	 */
	public void setDownloadImage(int position, CustomImageView myImg) {
		// Pages already loaded skip all of this and only set the view.
		if (bitmaps[position] == null) {
			final DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			final int screenWidth = dm.widthPixels;
			final int screenHeight = dm.heightPixels;

			String[] cachedPath = new String[1];
			// A true result means cachedPath[0] holds the path of the cached file.
			if (Helper.getCacheImageFileName(mUrls[position],
					ImagePage.this, cachedPath)) {
				FileInputStream inputStream = null;
				FileOutputStream out = null;
				try {
					inputStream = new FileInputStream(cachedPath[0]);
					// This temp copy is what Share sends and what Save copies to the album.
					out = new FileOutputStream(tempUris[position].getPath());
					Helper.imageCopy(inputStream, out);
					out.flush();
					out.close();
					inputStream.close();
					inputStream = null;

					BitmapFactory.Options options = new BitmapFactory.Options();
					// The first pass reads only the width and height into options without
					// allocating pixels; the stream is then reopened because the first decode used
					// it up.
					options.inJustDecodeBounds = true;
					inputStream = new FileInputStream(tempUris[position].getPath());
					BitmapFactory.decodeStream(inputStream, null, options);
					inputStream.close();

					inputStream = new FileInputStream(tempUris[position].getPath());
					// Ratio of image area to screen area, truncated: a 4000x3000 image on a
					// 1080x1920 screen gives 12,000,000 / 2,073,600 = 5.78, so scale 5 and a
					// sample size of 2.
					final int scale = (int) ((float) options.outHeight * options.outWidth / ((float) screenWidth * screenHeight));

					options.inJustDecodeBounds = false;
					options.inSampleSize = getSampleSize(scale);

					// The sample size divides each side, so the example above decodes to a
					// 2000x1500 bitmap.
					bitmaps[position] = BitmapFactory.decodeStream(inputStream, null, options);
					inputStream.close();
				} catch(Exception e) {
				} finally {
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (IOException e) {
						}
					}
					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
						}
					}
				}
			} else {
				String[] saved_res = new String[1];
				// Cache miss: the file is downloaded into the cache and its path is read from
				// saved_res[0]; the steps after that match the cached branch.
				Helper.downloadToCache(mUrls[position], ImagePage.this, saved_res);
				FileInputStream inputStream = null;
				FileOutputStream out = null;
				try {
					inputStream = new FileInputStream(saved_res[0]);
					out = new FileOutputStream(tempUris[position].getPath());
					Helper.imageCopy(inputStream, out);
					out.flush();
					out.close();
					inputStream.close();
					inputStream = null;

					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					inputStream = new FileInputStream(tempUris[position].getPath());
					BitmapFactory.decodeStream(inputStream, null, options);
					inputStream.close();

					inputStream = new FileInputStream(tempUris[position].getPath());
					final int scale = (int) ((float) options.outHeight * options.outWidth / ((float) screenWidth * screenHeight));

					options.inJustDecodeBounds = false;
					options.inSampleSize = getSampleSize(scale);

					bitmaps[position] = BitmapFactory.decodeStream(inputStream, null, options);
					inputStream.close();
				} catch(Exception e) {} finally {
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (IOException e) {
						}
					}
					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
						}
					}
				}
			}
		}

		// draw on screen
		// Views must be touched on the UI thread, so the bitmap is posted there.
		ImagePage.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (myImg != null)
					myImg.setImageBitmap(bitmaps[position]);
			}
		});
	}

	/**
	 * Maps the truncated area ratio to a BitmapFactory sample size: 0 to 3 gives 1, 4 to 7 gives
	 * 2, 8 to 15 gives 4, and anything larger or negative gives 8. Each step keeps the decoded
	 * area near screen size or below it, e.g. a ratio of 12 with size 4 leaves 12/16 of the
	 * screen's pixel count.
	 */
	public int getSampleSize(int scaleSize) {
		final int sampleSize;
		switch (scaleSize) {
		case 0:
		case 1:
			sampleSize = 1;
			break;
		case 2:
		case 3:
			sampleSize = 1;
			break;
		case 4:
		case 5:
		case 6:
		case 7:
			sampleSize = 2;
			break;
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
			sampleSize = 4;
			break;
		default:
			sampleSize = 8;
			break;
		}
		return sampleSize;
	}

	@Override
	public void onResume() {
		super.onResume();
		NotificationManager nm = (NotificationManager) ImagePage.this.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels the new-message notification every time the activity resumes.
		nm.cancel(GCMIntentService.NEW_MESSAGE);
	}

	@Override
	public void onDestroy() {
		// Frees every page's bitmap and deletes each temp file made in onCreate; copies saved to
		// the album are separate files and are kept.
		for (int i = 0; i < morePicCount + 1; i++) {
			if (bitmaps[i] != null) {
				bitmaps[i].recycle();
				bitmaps[i] = null;
			}
			final File temp = new File(tempUris[i].getPath());
			if (temp.exists()) {
				temp.delete();
			}
		}
		super.onDestroy();
	}
}
