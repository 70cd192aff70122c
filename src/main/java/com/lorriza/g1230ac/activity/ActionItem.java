/*
 * Plain holder of one menu entry. QuickAction reads its fields to build the row and reports
 * actionId when the row is tapped.
 */
package com.lorriza.g1230ac.activity;

import android.graphics.drawable.Drawable;

/**
 * One entry of a QuickAction: the id handed back on a tap, a title and an icon.
 */
public class ActionItem {
	int actionId;
	String title;
	Drawable icon;

	public ActionItem(int actionId, String title, Drawable icon) {
		this.actionId = actionId;
		this.title = title;
		this.icon = icon;
	}
}
