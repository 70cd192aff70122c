/*
 * Holds process-wide state that the screens read and write directly: the login level and feature
 * bits, the share that started the app, the admin student and class lists, and refresh flags that
 * one screen raises so that another reloads when it resumes.
 */
package com.lorriza.g1230ac;

import android.app.Application;

/**
 * State shared by every screen of the app for as long as the process lives.
 */
public class AndromedaApplication extends Application {
	/** 0: From Scratch, 1: After Admin Login, 2: After Student Login, 3: After Manager Login 5: Multiple Student(Parent) */
	public int iLevel = 0;
	/** Feature bits from the login reply; negative means the account is blocked. */
	public int Customization = 0;
	/** Student list sorted by name (true) or by writing order. */
	public boolean bNameSort = true;
	/** Admin key at level 1, manager key at level 3. */
	public String myInstituteAccessKey = "";

	/** Set when the app was started by a share; shareUri holds the path(s) or the YouTube link. */
	public boolean fromShare = false;
	/**
	 * This is null unless fromShare is set; MainTab copies both values into every tab it builds.
	 */
	public String shareUri = null;

	/** Student list and division list shared between the admin screens. */
	public String t_student_data_xml = "";
	public String t_divisionInfo = "";

	/** Raised when divisionInfo (d) or the student list (s) changed; 0 Main, 1 classes, 3 multi select, t the tab host. */
	public boolean b0d_refresh = false;
	public boolean b0s_refresh = false;
	public boolean b1d_refresh = false;
	public boolean b3d_refresh = false;
	public boolean b3s_refresh = false;
	/**
	 * MainTab's onResume takes t_divisionInfo and then clears btd_refresh, while its
	 * onActivityResult raises the other d and s flags.
	 */
	public boolean btd_refresh = false;

	/** New content arrived: reload the student page, class board, notices or Q&A. */
	public boolean bRefresh = false;
	public boolean bRefreshBulletin = false;
	public boolean bRefreshBulletinToAll = false;
	public boolean bRefreshQna = false;
}
