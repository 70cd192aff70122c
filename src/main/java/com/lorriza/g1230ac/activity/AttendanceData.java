/*
 * Plain record of one attendance entry. The constructor sets all four fields, and classes of this
 * package read them directly.
 */
package com.lorriza.g1230ac.activity;

/**
 * One attendance record of a student: type 0/1 check-in or check-out, 2 absence, with a memo.
 */
class AttendanceData {
	int attendanceID;
	String date;
	int type;
	String memo;

	AttendanceData(int _attendanceID, String _date, int _type, String _memo) {
		attendanceID = _attendanceID;
		date = _date;
		type = _type;
		memo = _memo;
	}
}
