/*
 * Holds a manager's id, name and key, with an mDetail list of MappingData that neither constructor
 * fills, leaving it null.
 */
package com.lorriza.g1230ac.activity;

import java.util.ArrayList;

class ManagerData
{
	public int managerID;
	public String managerName;
	public String managerKey;
	public ArrayList<MappingData> mDetail;

	public ManagerData()
	{
		mDetail = null;
	}
	public ManagerData( String _name, int _managerID, String _managerKey )
	{
		managerName = _name;
		managerID = _managerID;
		managerKey = _managerKey;
	}
}
