/*
 * Holds one division: its name, its id, whether its list is open, its students and a count. Every
 * constructor sets the count to 0 and leaves mDetail null and divisionID 0.
 */
package com.lorriza.g1230ac.activity;

import java.util.ArrayList;

public class DivisionData {
	public String divisionName;
    public int divisionID;
	public boolean bListOn;
	public ArrayList<StudentData> mDetail;
	public int s_count;

	public DivisionData(String divisionName){
		this.divisionName = divisionName;
		bListOn = false;
        s_count = 0;
	}
	public DivisionData(){
		this.divisionName = "";
		bListOn = false;
        s_count = 0;
	}
    public DivisionData(String divisionName, boolean bListOn){
        this.divisionName = divisionName;
        this.bListOn = bListOn;
        this.s_count = 0;
    }
}
