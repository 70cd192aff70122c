/*
 * Extends the calendar month grid in two ways. After each refresh it publishes the day strings in
 * a static list. When a cell is drawn at the host screen's current position, that cell's date icon
 * is made visible.
 */
package com.lorriza.g1230ac.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.lorriza.g1230ac.R;

import java.util.GregorianCalendar;
import java.util.List;

/**
 * Month grid of a class schedule: the calendar grid, where status 1 marks a day with a schedule
 * memo. The day strings are shared statically with the schedule screen.
 */
public class ScheduleAdapter extends CalendarAdapter {
	public static List<String> dayString;

	public ScheduleAdapter(Context c, GregorianCalendar month) {
		super(c, month);
	}

	@Override
	public void refreshDays() {
		super.refreshDays();
		// The field is static, so the schedule screen can read the days without holding the
		// adapter. It always points at the list of whichever adapter refreshed last.
		dayString = super.dayString;
	}

	/** The screen's redraw after a tap keeps the mark on the day it selected and clears the others. */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		// The parent's context must be a CustomScheduleView, or the cast throws. cur_position is
		// read again on every cell draw.
		if (position == ((CustomScheduleView) parent.getContext()).cur_position)
			v.findViewById(R.id.date_icon).setVisibility(View.VISIBLE);
		return v;
	}
}
