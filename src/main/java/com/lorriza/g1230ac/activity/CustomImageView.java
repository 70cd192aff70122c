/*
 * An image view whose touches all go to a gesture detector. A double tap toggles between fitted
 * and doubled size, and a drag pans only while zoomed. Each change is sent to the handler so the
 * host can react.
 */
package com.lorriza.g1230ac.activity;

import android.content.Context;
import android.graphics.Matrix;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Picture that a double tap zooms in (twice its fitted size, movable by dragging) and out again.
 * It sends message 5 to the handler when it zooms in and 6 when it is back to fit.
 */
public class CustomImageView extends ImageView {
	private Handler mHandler = null;
	private boolean zoomed = false;
	private final GestureDetector mDetector;

	public CustomImageView(Context context) {
		super(context);
		setScaleType(ScaleType.FIT_CENTER);
		mDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true on down lets the detector see the rest of the gesture, including
				// the second tap.
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				zoom(!zoomed, e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// While fitted the drag is not consumed, and the picture does not move.
				if (zoomed) {
					Matrix m = new Matrix(getImageMatrix());
					m.postTranslate(-dx, -dy);
					setImageMatrix(m);
				}
				return zoomed;
			}
		});
	}

	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	void zoom(boolean in, float x, float y) {
		zoomed = in;
		// Zooming scales the current matrix about the tap point, so the tapped pixel stays under
		// the finger. Going back to FIT_CENTER recomputes the fitted placement, which drops both
		// zoom and pan.
		if (in) {
			Matrix m = new Matrix(getImageMatrix());
			m.postScale(2f, 2f, x, y);
			setScaleType(ScaleType.MATRIX);
			setImageMatrix(m);
		}
		else
			setScaleType(ScaleType.FIT_CENTER);
		if (mHandler != null)
			mHandler.sendEmptyMessage(in ? 5 : 6);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mDetector.onTouchEvent(event);
	}
}
