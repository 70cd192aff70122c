/*
 * Shows a non-cancellable progress dialog with a transparent background and later closes it
 * through a Handler. start shows the dialog only when no Handler is held, and stop posts to that
 * Handler and drops it, so a repeated start or stop does nothing until the other is called.
 */
package com.lorriza.g1230ac.activity;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.lorriza.g1230ac.R;

public class SnsProgress {
	private Activity activity;
	private Handler progressHandler;
	public TextView tv;

	public SnsProgress(Activity activity) {
		this.activity = activity;

		this.progressHandler = null;
	}

	private Handler showProgress() {
		final Dialog progress = new Dialog(activity);
		progress.setContentView(R.layout.dialog_progress);

		// Public and pointing at this dialog's loading_num text view; replaced each time a new
		// dialog is shown.
		tv = (TextView) progress.findViewById(R.id.loading_num);
		progress.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		progress.setCancelable(false);
		progress.show();
		// The Handler captures this dialog, so any message it receives dismisses exactly the
		// dialog shown here.
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (progress != null) {
					progress.dismiss();
				}
			}
		};
	}

	public void start() {
		if (this.progressHandler == null)
			this.progressHandler = showProgress();
	}

	public void stop() {
		if (this.progressHandler != null) {
			this.progressHandler.sendEmptyMessage(0);
			this.progressHandler = null;
		}
	}
}
