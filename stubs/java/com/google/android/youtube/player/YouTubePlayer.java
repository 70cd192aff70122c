/*
 * Stand-in for the YouTube Android Player API, which no registry serves: only the members the
 * app calls. There is no player here; YouTubePlayerView shows the id of the video it was given.
 */
package com.google.android.youtube.player;

public interface YouTubePlayer {

	void setPlayerStateChangeListener(PlayerStateChangeListener listener);

	void cueVideo(String videoId);

	interface Provider {
		void initialize(String developerKey, OnInitializedListener listener);
	}

	interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult errorReason);
	}

	interface PlayerStateChangeListener {
		void onLoading();

		void onLoaded(String videoId);

		void onAdStarted();

		void onVideoStarted();

		void onVideoEnded();

		void onError(ErrorReason reason);
	}

	/**
	 * Fewer values than the real enum, which also has EMBEDDING_DISABLED, for one.
	 */
	enum ErrorReason {
		INTERNAL_ERROR, NETWORK_ERROR, NOT_PLAYABLE, UNKNOWN
	}
}
