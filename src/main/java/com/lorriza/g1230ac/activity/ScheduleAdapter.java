package com.lorriza.g1230ac.activity;

import android.content.Context;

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
		dayString = super.dayString;
	}
}
