/*
 * Feeds a grid with 42 day cells for the month of the calendar the screen owns. The screen must
 * call refreshDays after it moves the month so the dates are rebuilt. getView then draws each cell
 * from its date string and from the per-position status and memo arrays the screen fills, greying
 * days outside the month.
 */
package com.lorriza.g1230ac.activity;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorriza.g1230ac.R;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * Month grid of six weeks starting on Sunday, with the days of the neighbouring months around the
 * shown one. The screen keeps per-cell state in the position arrays: status 0 none, 1 attended,
 * 2 absent, with the record id and memo. Day d of the month sits at position d - 2 + firstDay.
 */
public class CalendarAdapter extends BaseAdapter {
	/**
	 * Six rows of seven always cover any month; a 31-day month starting on Saturday needs all six.
	 */
	static final int CELLS = 42;

	private final Context mContext;
	/** The calendar the screen moves between months; refreshDays() reads it. */
	private final GregorianCalendar month;

	public List<String> dayString = new ArrayList<String>();
	/**
	 * These arrays are indexed by grid position, not by day of month.
	 */
	public int[] positionStatus = new int[45];
	public int[] positionStatusOriginal = new int[45];
	public int[] positionId = new int[45];
	public String[] positionMemo = new String[45];
	/** Day of the week of the 1st (1 Sunday .. 7 Saturday), and its value before the last refresh. */
	public int firstDay;
	public int prev_firstDay;

	public CalendarAdapter(Context c, GregorianCalendar month) {
		mContext = c;
		this.month = month;
		for (int i = 0; i < 45; i++) {
			// -1 marks a cell with no record, and memos start empty rather than null.
			positionId[i] = -1;
			positionMemo[i] = "";
		}
		refreshDays();
	}

	/** Rebuilds the day strings "yyyy-MM-dd" of the grid for the month now set. */
	public void refreshDays() {
		prev_firstDay = firstDay;
		// Works on a copy so the screen's calendar keeps its own day.
		GregorianCalendar day = (GregorianCalendar) month.clone();
		day.set(GregorianCalendar.DAY_OF_MONTH, 1);
		firstDay = day.get(GregorianCalendar.DAY_OF_WEEK);
		// Steps back to the Sunday on or before the 1st. A 1st on Wednesday (4) moves back 3 days,
		// which puts day 1 at position 3; a 1st on Sunday (1) does not move.
		day.add(GregorianCalendar.DAY_OF_MONTH, 1 - firstDay);
		dayString.clear();
		for (int i = 0; i < CELLS; i++) {
			// Locale.US keeps the digits ASCII, so getView can split and parse the yyyy-MM-dd
			// strings whatever the phone's language.
			dayString.add(String.format(Locale.US, "%04d-%02d-%02d", day.get(GregorianCalendar.YEAR),
					day.get(GregorianCalendar.MONTH) + 1, day.get(GregorianCalendar.DAY_OF_MONTH)));
			day.add(GregorianCalendar.DAY_OF_MONTH, 1);
		}
	}

	@Override
	public int getCount() {
		return dayString.size();
	}

	@Override
	public Object getItem(int position) {
		return dayString.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null)
			v = LayoutInflater.from(mContext).inflate(R.layout.calendar_item, parent, false);
		// The day number is the third part of the string, so "07" gives 7.
		int day = Integer.parseInt(dayString.get(position).split("-")[2]);
		// Neighbouring-month cells are recognised by position and day alone: position 2 showing 30
		// counts as the previous month, and position 35 showing 3 as the next.
		boolean inMonth = !((day > 10 && position < 8) || (day < 7 && position > 28));
		TextView date = (TextView) v.findViewById(R.id.date);
		date.setText(String.valueOf(day));
		date.setTextColor(inMonth ? Color.BLACK : Color.GRAY);
		// Cells outside the month always draw as status 0, so neither colour nor memo icon shows
		// there.
		int status = inMonth ? positionStatus[position] : 0;
		v.setBackgroundResource(status == 1 ? R.drawable.calendar_cel_selectl : status == 2 ? R.drawable.calendar_bg_orange : R.drawable.calendar_cell);
		v.findViewById(R.id.date_icon).setVisibility(View.GONE);
		// The memo icon needs both a status above 0 and a non-empty memo.
		boolean memo = status > 0 && positionMemo[position] != null && positionMemo[position].length() > 0;
		v.findViewById(R.id.memo_icon).setVisibility(memo ? View.VISIBLE : View.GONE);
		return v;
	}
}
