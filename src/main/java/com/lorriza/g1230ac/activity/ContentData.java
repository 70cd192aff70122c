/*
 * Holds one content item as a plain record with public, mutable fields. The eight constructors all
 * set the same fields and differ only in which optional values the caller supplies: feedback2 as a
 * leading argument, isSent, bMore or bitmap. Each value not supplied gets a fixed default, and
 * bPar, divisionName and divisionID are never taken from the caller, so they change only through
 * direct assignment.
 */
package com.lorriza.g1230ac.activity;

import android.graphics.Bitmap;

public class ContentData
{
	public int		    contentID;
	public String	  title;
	public String	  datetime;
	public String	  fileName;
	public int		    review;
	/**
	 * Capitalised unlike the other fields; it is filled from the contentType parameter.
	 */
	public int		    ContentType;
	public String	  feedback;
	public String	  feedback2;
	public boolean  bMore;
	/**
	 * Only the two Bitmap overloads set this; the others leave it null.
	 */
	public Bitmap	  bitmap;
	public int		  morePicCount;
	public int		  isSent;
	/**
	 * Every constructor sets this to 0.
	 */
	public int		  bPar;
	public String	  divisionName;
	/**
	 * Every constructor sets this to -1, with divisionName left empty.
	 */
	public int		  divisionID;

	/**
	 * Defaults: feedback2 and divisionName empty, bMore false, bitmap null, isSent 1, bPar 0,
	 * divisionID -1.
	 */
	public ContentData(int contentID, String title, String datetime,
			String fileName, int review, int contentType, String feedback,
			int morePicCount)
	{
		this.contentID = contentID;
		this.title = title;
		this.datetime = datetime;
		this.fileName = fileName;
		this.review = review;
		this.ContentType = contentType;
		this.feedback = feedback;
		this.feedback2 = "";
		this.bMore = false;
		this.bitmap = null;
		this.morePicCount = morePicCount;
		this.isSent = 1;
		this.bPar = 0;
		this.divisionName = "";
		this.divisionID = -1;
	}

	/**
	 * Same defaults, except that isSent comes from the caller instead of 1.
	 */
	public ContentData(int contentID, String title, String datetime,
			String fileName, int review, int contentType, String feedback,
			int morePicCount, int isSent)
	{
		this.contentID = contentID;
		this.title = title;
		this.datetime = datetime;
		this.fileName = fileName;
		this.review = review;
		this.ContentType = contentType;
		this.feedback = feedback;
		this.feedback2 = "";
		this.bMore = false;
		this.bitmap = null;
		this.morePicCount = morePicCount;
		this.isSent = isSent;
		this.bPar = 0;
		this.divisionName = "";
		this.divisionID = -1;
	}

	/**
	 * The leading String sets feedback2 and keeps this signature apart from the int-first
	 * overload; the other defaults are as in the first constructor.
	 */
	public ContentData(String feedback2, int contentID, String title, String datetime,
			String fileName, int review, int contentType, String feedback,
			int morePicCount)
	{
		this.contentID = contentID;
		this.title = title;
		this.datetime = datetime;
		this.fileName = fileName;
		this.review = review;
		this.ContentType = contentType;
		this.feedback = feedback;
		this.feedback2 = feedback2;
		this.bMore = false;
		this.bitmap = null;
		this.morePicCount = morePicCount;
		this.isSent = 1;
		this.bPar = 0;
		this.divisionName = "";
		this.divisionID = -1;
	}

	/**
	 * Takes both feedback2 and isSent from the caller; the remaining fields get the usual
	 * defaults.
	 */
	public ContentData(String feedback2, int contentID, String title, String datetime,
			String fileName, int review, int contentType, String feedback,
			int morePicCount, int isSent)
	{
		this.contentID = contentID;
		this.title = title;
		this.datetime = datetime;
		this.fileName = fileName;
		this.review = review;
		this.ContentType = contentType;
		this.feedback = feedback;
		this.feedback2 = feedback2;
		this.bMore = false;
		this.bitmap = null;
		this.morePicCount = morePicCount;
		this.isSent = isSent;
		this.bPar = 0;
		this.divisionName = "";
		this.divisionID = -1;
	}

	/**
	 * Takes bMore from the caller; isSent stays 1 and bitmap null.
	 */
	public ContentData(int contentID, String title, String datetime,
			String fileName, int review, int contentType, String feedback,
			boolean bMore, int morePicCount)
	{
		this.contentID = contentID;
		this.title = title;
		this.datetime = datetime;
		this.fileName = fileName;
		this.review = review;
		this.ContentType = contentType;
		this.feedback = feedback;
		this.feedback2 = "";
		this.bMore = bMore;
		this.bitmap = null;
		this.morePicCount = morePicCount;
		this.isSent = 1;
		this.bPar = 0;
		this.divisionName = "";
		this.divisionID = -1;
	}

	/**
	 * Takes feedback2 and bMore from the caller; isSent stays 1.
	 */
	public ContentData(String feedback2, int contentID, String title,
			String datetime, String fileName, int review, int contentType,
			String feedback, boolean bMore, int morePicCount)
	{
		this.contentID = contentID;
		this.title = title;
		this.datetime = datetime;
		this.fileName = fileName;
		this.review = review;
		this.ContentType = contentType;
		this.feedback = feedback;
		this.feedback2 = feedback2;
		this.bMore = bMore;
		this.bitmap = null;
		this.morePicCount = morePicCount;
		this.isSent = 1;
		this.bPar = 0;
		this.divisionName = "";
		this.divisionID = -1;
	}

	/**
	 * Stores the caller's bitmap reference as given; bMore stays false.
	 */
	public ContentData(int contentID, String title, String datetime,
			String fileName, int review, int contentType, String feedback,
			Bitmap bitmap, int morePicCount)
	{
		this.contentID = contentID;
		this.title = title;
		this.datetime = datetime;
		this.fileName = fileName;
		this.review = review;
		this.ContentType = contentType;
		this.feedback = feedback;
		this.feedback2 = "";
		this.bMore = false;
		this.bitmap = bitmap;
		this.morePicCount = morePicCount;
		this.isSent = 1;
		this.bPar = 0;
		this.divisionName = "";
		this.divisionID = -1;
	}

	/**
	 * Takes feedback2 and a bitmap reference; bMore stays false and isSent 1.
	 */
	public ContentData(String feedback2, int contentID, String title,
			String datetime, String fileName, int review, int contentType,
			String feedback, Bitmap bitmap, int morePicCount)
	{
		this.contentID = contentID;
		this.title = title;
		this.datetime = datetime;
		this.fileName = fileName;
		this.review = review;
		this.ContentType = contentType;
		this.feedback = feedback;
		this.feedback2 = feedback2;
		this.bMore = false;
		this.bitmap = bitmap;
		this.morePicCount = morePicCount;
		this.isSent = 1;
		this.bPar = 0;
		this.divisionName = "";
		this.divisionID = -1;
	}
}
