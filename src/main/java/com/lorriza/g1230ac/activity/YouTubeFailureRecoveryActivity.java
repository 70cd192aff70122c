/*
 * Base for player screens. Subclasses supply the player provider and inherit a failure handler
 * that shows a long toast asking the user to update YouTube.
 */
package com.lorriza.g1230ac.activity;

import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.lorriza.g1230ac.R;

/**
 * Base of the screens that show a YouTube player. When the player cannot start, it asks the user
 * to update YouTube.
 */
public abstract class YouTubeFailureRecoveryActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener {

	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
		// The same toast is shown whatever errorReason is, and nothing here retries the
		// initialization.
		Toast.makeText(this, getResources().getString(R.string.youtubeupdate), Toast.LENGTH_LONG).show();
	}

	protected abstract YouTubePlayer.Provider getYouTubePlayerProvider();
}
