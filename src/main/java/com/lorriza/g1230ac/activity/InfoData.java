/*
 * Plain holder for one info item: id, title, date-time text, URL and type, plus a bMore flag and a
 * bitmap slot that both constructors set to null.
 */
package com.lorriza.g1230ac.activity;

import android.graphics.Bitmap;

class InfoData {
	public int infoID;
	public String title;
	public String datetime;
	public String url;
	public int infoType;
	public boolean bMore;
	public Bitmap bitmap;

	
	public InfoData(int _infoID, String _title, String _datetime, String _url, int _infoType) {
		infoID = _infoID;
		title = _title;
		datetime = _datetime;
		url = _url;
		infoType = _infoType;
		bMore = false;
		bitmap = null;
	}
	
	/**
	 * Same as the five-argument constructor, except the caller sets bMore instead of getting
	 * false.
	 */
	public InfoData(int _infoID, String _title, String _datetime, String _url, int _infoType, boolean _bMore) {
		infoID = _infoID;
		title = _title;
		datetime = _datetime;
		url = _url;
		infoType = _infoType;
		bMore = _bMore;
		bitmap = null;
	}
}
