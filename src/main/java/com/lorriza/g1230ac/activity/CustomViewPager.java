/*
 * A view pager that lets the host turn swiping off. It also reports single taps, detected in the
 * intercept pass so that taps on child pages are still seen.
 */
package com.lorriza.g1230ac.activity;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be locked while a picture is zoomed. A single tap sends message 0
 * to the handler it is given.
 */
public class CustomViewPager extends ViewPager {
	private boolean enabled = true;
	private Handler mHandler = null;
	private final GestureDetector mTapDetector;

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (mHandler != null)
					mHandler.sendEmptyMessage(0);
				return true;
			}
		});
	}

	public void setPagingEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Every event reaches the tap detector before the pager decides, even while paging is off.
		mTapDetector.onTouchEvent(event);
		// While paging is disabled the pager never intercepts, so the child, such as a zoomed
		// picture, gets the drag.
		return enabled && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return enabled && super.onTouchEvent(event);
	}
}
