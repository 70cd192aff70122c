/*
 * Pairs a schedule ID with its date string.
 */
package com.lorriza.g1230ac.activity;

class ScheduleData {
	public int scheduleID;
	public String date;
	
	public ScheduleData(int _scheduleID, String _date) {
		this.scheduleID = _scheduleID;
		this.date = _date;
	}
}
