/*
 * Mutable record of one student; the no-argument constructor starts with an empty name, and
 * in_time, out_time and the counters default to empty or zero.
 */
package com.lorriza.g1230ac.activity;

public class StudentData {
	public StudentData(){
		studentName = "";
	}
	
	public StudentData(String studentName){
		this.studentName = studentName;
	}
	
	public String studentName;
	public String accessKey;
	public String in_time = "";
	public String out_time = "";
	public int tuition = 0;
	public String studentYear;
	public int studentID;
	public int divisionID;
	public String divisionName;
	public boolean bSelected;
	public int day_diff = 0;
	public int feedback_day_diff = 0;
	public int saveCount = 0;
	public int contentsCount;
	public String LastDateTime;		//마지막 저장 시간
	public String LastFeedbackDateTime;		//마지막 피드백 시간
	public int bRead;

}
