/*
 * Builds a drop-down menu in a focusable pop-up window. Each added item inflates a row into the
 * track layout, and a tap on a row calls the item listener and then closes the window. Every way
 * of closing ends in onDismiss, which passes on to this class's own dismiss listener. Listeners
 * are read when the event happens, so they may be set at any time.
 */
package com.lorriza.g1230ac.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorriza.g1230ac.R;

import java.util.ArrayList;

/**
 * Pop-up menu of ActionItems shown under a view. A tap reports the item's position and action id
 * and closes the menu.
 */
public class QuickAction implements PopupWindow.OnDismissListener {
	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	public interface OnDismissListener {
		void onDismiss();
	}

	private final LayoutInflater mInflater;
	private final PopupWindow mWindow;
	private final ViewGroup mTrack;
	private final ArrayList<ActionItem> actionItems = new ArrayList<ActionItem>();
	private OnActionItemClickListener mItemClickListener;
	private OnDismissListener mDismissListener;

	public QuickAction(Context context) {
		mInflater = LayoutInflater.from(context);
		View root = mInflater.inflate(R.layout.quickaction, null);
		mTrack = (ViewGroup) root.findViewById(R.id.tracks);
		// The last argument makes the window focusable, so it takes the back key and closes on an
		// outside touch.
		mWindow = new PopupWindow(root, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		mWindow.setOnDismissListener(this);
	}

	public ActionItem getActionItem(int pos) {
		return actionItems.get(pos);
	}

	public void addActionItem(final ActionItem item) {
		// pos is the index in actionItems, captured before the add, so the first item reports 0.
		final int pos = actionItems.size();
		actionItems.add(item);
		View v = mInflater.inflate(R.layout.action_item, mTrack, false);
		((ImageView) v.findViewById(R.id.iv_icon)).setImageDrawable(item.icon);
		((TextView) v.findViewById(R.id.tv_title)).setText(item.title);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mItemClickListener != null)
					mItemClickListener.onItemClick(QuickAction.this, pos, item.actionId);
				// Dismissing after the callback means the dismiss listener always runs after the
				// item listener.
				mWindow.dismiss();
			}
		});
		mTrack.addView(v);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mItemClickListener = listener;
	}

	public void setOnDismissListener(OnDismissListener listener) {
		mDismissListener = listener;
	}

	public void show(View anchor) {
		// The menu opens below the anchor, aligned to its bottom-left corner.
		mWindow.showAsDropDown(anchor);
	}

	@Override
	public void onDismiss() {
		if (mDismissListener != null)
			mDismissListener.onDismiss();
	}
}
