/* Stand-in for the YouTube Android Player API (see YouTubePlayer): why a player could not start. */
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
	/**
	 * The real enum has more values and error dialogs.
	 */
	SUCCESS, SERVICE_MISSING, SERVICE_VERSION_UPDATE_REQUIRED, INTERNAL_ERROR
}
