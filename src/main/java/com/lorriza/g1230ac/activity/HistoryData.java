package com.lorriza.g1230ac.activity;

/**
 * Holds one history string.
 */
class HistoryData {
	public String history;

	public HistoryData(String history) {
	    this.history = history;
	}
}
