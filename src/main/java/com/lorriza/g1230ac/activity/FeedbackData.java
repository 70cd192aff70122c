/*
 * Holds the values of one feedback entry: content id, title, file name, type, time, view and
 * contents counts, student and division ids and names, and two feedback strings. The only
 * constructor assigns all thirteen fields from its arguments in an order unlike the field
 * declarations, so callers must follow the parameter list.
 */
package com.lorriza.g1230ac.activity;

class FeedbackData {
	public int viewcount;
	public int studentID;
	public String datetime;
	public int contentID;
	public String title;
	public String filename;
	public int contenttype;
	public String feedback;
	public int contentscount;
	public int divisionID;
	public String studentname;
	public String divisionname;
	public String feedback2;
	public FeedbackData(String feedback, int contentID, String datetime,
			int contenttype, int studentID, int divisionID, String title,
			String filename, int viewcount, int contentscount, String studentname,
			String divisionname, String feedback2) {
		super();
		this.feedback = feedback;
		this.contentID = contentID;
		this.datetime = datetime;
		this.contenttype = contenttype;
		this.studentID = studentID;
		this.divisionID = divisionID;
		this.title = title;
		this.filename = filename;
		this.viewcount = viewcount;
		this.contentscount = contentscount;
		this.studentname = studentname;
		this.divisionname = divisionname;
		this.feedback2 = feedback2;
	}
}
