/*
 * Shows and edits one student's memo. The student and institute IDs come from the intent or from
 * saved state. On creation a thread loads the memo, and the save button sends the field's text
 * back on another thread. Both threads post numbered messages to mMainHandler, which owns the
 * progress indicator and all view updates.
 */
package com.lorriza.g1230ac.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorriza.g1230ac.DBHandler;
import com.lorriza.g1230ac.Helper;
import com.lorriza.g1230ac.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MemoActivity extends Activity{

	public int myInstituteID=-1;
	public int myStudentID=-1;
	SnsProgress mSnsProgress = null;

	public Handler mMainHandler=null;

	/**
	 * Written by the loader thread and read by message 3 on the main thread.
	 */
	public String memo=null;
	
	/**
	 * Shown in the header after the memo title.
	 */
	public String studentName="";
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("InstituteID", myInstituteID);
		outState.putInt("StudentID", myStudentID);
		outState.putString("StudentName", studentName);
		}

	/**
	 * Runs after onCreate, which has already read the same keys from the bundle.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		myInstituteID = savedInstanceState.getInt("InstituteID", myInstituteID);
		myStudentID = savedInstanceState.getInt("StudentID", myStudentID);
		studentName = savedInstanceState.getString("StudentName");
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.memo);

		if (savedInstanceState == null) {
		Intent i = getIntent();
		if (i!=null){
			myInstituteID=i.getIntExtra("InstituteID", myInstituteID);
			myStudentID=i.getIntExtra("StudentID", myStudentID);
			studentName=i.getStringExtra("StudentName");
		}
		}
		else{
			
			myInstituteID = savedInstanceState.getInt("InstituteID", myInstituteID);
			myStudentID = savedInstanceState.getInt("StudentID", myStudentID);
			studentName = savedInstanceState.getString("StudentName");
			
		}

		mMainHandler = new Handler() {
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
				// Message 0 shows the progress, and 1 to 4 stop it. A save during the load
				// shares the load's progress.
				case 0:
					if (mSnsProgress == null)
						mSnsProgress = new SnsProgress(MemoActivity.this);
					mSnsProgress.start();
					break;
				case 1:
					Toast.makeText(MemoActivity.this, MemoActivity.this.getResources().getString(R.string.saved),Toast.LENGTH_SHORT).show();
					mSnsProgress.stop();
					break;
				case 2:
					Toast.makeText(MemoActivity.this, MemoActivity.this.getResources().getString(R.string.failtoupdate),Toast.LENGTH_SHORT).show();
					mSnsProgress.stop();
					break;
				// memo is set on the loader thread before this message is sent.
				case 3:
					mSnsProgress.stop();
					((EditText)findViewById(R.id.title)).setText(memo);
					break;
				// The memo could not be loaded.
				case 4:
					Toast.makeText(MemoActivity.this, MemoActivity.this.getResources().getString(R.string.networkfail),Toast.LENGTH_SHORT).show();
					mSnsProgress.stop();
					break;
				default:
					break;
				}
			}
		};


		// Sends 0 before the query, so the handler creates and starts the progress before message
		// 3 or 4 stops it; both messages come from this one thread, so they arrive in order.
		new Thread() {
			@Override
			public void run() {

				mMainHandler.sendEmptyMessage(0);		

				String xml=DBHandler.SelectMemo("http://db.example", myStudentID, myInstituteID);			

				NodeList contents =  Helper.getXMLNodeList(xml);	
				if (contents!=null && contents.getLength() != 0){  							
					try{
						// The memo is the first attribute of the first node. A node without
						// attributes fails here and is reported as message 4.
						Node node = contents.item(0);
						NamedNodeMap Attrs = node.getAttributes(); 
						memo = Attrs.item(0).getNodeValue();	
						mMainHandler.sendEmptyMessage(3);
						
					}
					catch(Exception e){
						mMainHandler.sendEmptyMessage(4);
					}
				}
				// With no memo the field stays empty; a failed load is reported.
				else
					mMainHandler.sendEmptyMessage(contents == null ? 4 : 3);
			}
		}.start();
		
		
		( (TextView) findViewById(R.id.header) ).setText(getResources().getString(R.string.memo)
				+" ("+studentName+")");				

		Button saveButton = (Button)findViewById(R.id.btnSave);
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The memo is form-encoded with UTF-8; if that throws, the raw text is sent.
				String str = ((EditText)findViewById(R.id.title)).getText().toString();
				try {
					str = URLEncoder.encode(str, "UTF-8");
				} catch (UnsupportedEncodingException e) {
				}		

				final String encodedMemo=str;

				// Uses the same progress as the load: message 0 reuses the existing indicator, and
				// message 1 or 2 stops it.
				new Thread()
				{
					public void run() {
						mMainHandler.sendEmptyMessage(0);

						// Only a reply that starts with "ok" counts as saved.
						if(DBHandler.UpdateMemo("http://db.example", encodedMemo, myStudentID, myInstituteID).startsWith("ok")){
							mMainHandler.sendEmptyMessage(1);
						}
						else{
							mMainHandler.sendEmptyMessage(2);
						}
					}
				}.start();	
			}
		} );

	}
}
