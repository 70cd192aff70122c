/*
 * Stand-in for the YouTube Android Player API (see YouTubePlayer): the player view. initialize()
 * answers with a player that keeps the video it is given and shows its id.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

public class YouTubePlayerView extends ViewGroup implements YouTubePlayer.Provider {

	private final TextView mScreen;

	public YouTubePlayerView(Context context) {
		this(context, null);
	}

	public YouTubePlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScreen = new TextView(context);
		addView(mScreen);
	}

	/**
	 * Ignores developerKey and succeeds at once, inside the call; the real view binds to the
	 * YouTube app first and can fail.
	 */
	@Override
	public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
		listener.onInitializationSuccess(this, new YouTubePlayer() {
			private PlayerStateChangeListener mListener;

			@Override
			public void setPlayerStateChangeListener(PlayerStateChangeListener l) {
				mListener = l;
			}

			@Override
			public void cueVideo(String videoId) {
				mScreen.setText(videoId);
				if (mListener != null) {
					mListener.onLoading();
					mListener.onLoaded(videoId);
				}
			}
		}, false);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		mScreen.layout(0, 0, r - l, b - t);
	}
}
