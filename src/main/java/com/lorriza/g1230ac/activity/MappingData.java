/*
 * Holds one row that links a manager to a division, including the division's name and the row's
 * own mapping ID.
 */
package com.lorriza.g1230ac.activity;

class MappingData {
	public int mappingID;
	public int managerID;
	public int divisionID;
	public String divisionName;
	
	public MappingData(int _mappingID, int _managerID, int _divisionID, String _divisionName) {
		mappingID = _mappingID;
		managerID = _managerID;
		divisionID = _divisionID;
		divisionName = _divisionName;
	}
}
