/*
 * Lists every image of shared storage, newest first, in a grid and returns the choice to the
 * activity that started this one for a result. The data list is the only state. A tap flips
 * isSelected through select, which keeps order numbers dense; a long tap also moves the cover
 * mark; and OK copies the selected items in list order into three parallel arrays of equal length.
 */
package com.lorriza.g1230ac.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.lorriza.g1230ac.R;

import java.util.ArrayList;

/**
 * Picks several pictures of the phone. A tap selects or deselects a picture in order; a long tap
 * makes it the cover. OK returns the selected paths with "all_path", the cover flags with
 * "all_first" and the 1-based order of selection with "all_order".
 */
public class CustomGalleryActivity extends Activity {
	ArrayList<CustomGallery> data = new ArrayList<CustomGallery>();
	int selectedCount = 0;
	GalleryAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery);

		// Only the file path column is read, and sorting by id descending puts the newest images
		// first.
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null, MediaStore.Images.Media._ID + " DESC");
		// A null cursor leaves the grid empty, and OK then returns empty arrays.
		if (cursor != null) {
			while (cursor.moveToNext()) {
				CustomGallery item = new CustomGallery();
				item.sdcardPath = cursor.getString(0);
				data.add(item);
			}
			cursor.close();
		}

		adapter = new GalleryAdapter();
		GridView grid = (GridView) findViewById(R.id.gridGallery);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				select(data.get(position), !data.get(position).isSelected);
				adapter.notifyDataSetChanged();
			}
		});
		grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				// Only one cover can exist: all marks are cleared before this item gets the mark,
				// and select makes it selected first if it was not.
				for (CustomGallery item : data)
					item.isFirst = false;
				select(data.get(position), true);
				data.get(position).isFirst = true;
				adapter.notifyDataSetChanged();
				return true;
			}
		});

		((Button) findViewById(R.id.btnGalleryOk)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The arrays are sized by selectedCount, which select keeps equal to the number of
				// selected items.
				String[] all_path = new String[selectedCount];
				boolean[] all_first = new boolean[selectedCount];
				int[] all_order = new int[selectedCount];
				int n = 0;
				// The arrays follow grid order, not the order of selection; all_order carries
				// that. Picking the third picture and then the first gives the first picture
				// before the third in all_path, with all_order {2, 1}.
				for (CustomGallery item : data) {
					if (item.isSelected) {
						all_path[n] = item.sdcardPath;
						all_first[n] = item.isFirst;
						all_order[n] = item.order;
						n++;
					}
				}
				Intent i = new Intent();
				i.putExtra("all_path", all_path);
				i.putExtra("all_first", all_first);
				i.putExtra("all_order", all_order);
				setResult(RESULT_OK, i);
				finish();
			}
		});
	}

	/** Keeps the orders of the selected pictures 1..selectedCount. */
	void select(CustomGallery item, boolean selected) {
		// Selecting an already selected item, as a long tap on it does, changes neither its order
		// nor the count.
		if (selected == item.isSelected)
			return;
		item.isSelected = selected;
		if (selected) {
			// A new selection always goes last.
			item.order = ++selectedCount;
			return;
		}
		// This closes the gap: with orders 1, 2 and 3, deselecting 2 turns 3 into 2.
		for (CustomGallery other : data) {
			if (other.isSelected && other.order > item.order)
				other.order--;
		}
		// A deselected picture also loses the cover mark.
		item.isFirst = false;
		selectedCount--;
	}

	class GalleryAdapter extends BaseAdapter {
		public int getCount() {
			return data.size();
		}

		public Object getItem(int position) {
			return data.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null)
				v = getLayoutInflater().inflate(R.layout.gallery_item, parent, false);
			CustomGallery item = data.get(position);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decoding at one eighth of the width and height (1/64 of the pixels) keeps thumbnails
			// small. Each one is decoded again whenever its cell is drawn.
			options.inSampleSize = 8;
			((ImageView) v.findViewById(R.id.imgQueue)).setImageBitmap(BitmapFactory.decodeFile(item.sdcardPath, options));
			ImageView mark = (ImageView) v.findViewById(R.id.imgQueueMultiSelected);
			mark.setVisibility(item.isSelected ? View.VISIBLE : View.GONE);
			mark.setImageResource(item.isFirst ? R.drawable.stamp : R.drawable.checkbox_selected);
			return v;
		}
	}
}
