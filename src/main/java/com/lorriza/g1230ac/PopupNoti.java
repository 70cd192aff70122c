/*
 * Shows a small screen for an incoming push and, on confirm, routes to the screen matching its
 * code. onCreate reads the intent extras once into fields that onClick uses later.
 */
package com.lorriza.g1230ac;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorriza.g1230ac.activity.Intro;
import com.lorriza.g1230ac.activity.MainListTab;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Pop-up over any screen for a push. "what" is the push type 50 or 60 with its message, or a
 * board routing code of GCMIntentService: tens digit the board (0 page, 1 class board,
 * 2 notices, 4 Q&A), unit digit 1 when the app is not running and 2 when it runs behind another
 * app. Confirm opens what the notification of that code opens.
 */
public class PopupNoti extends Activity implements View.OnClickListener {
	int what = 0;
	String ct, aid;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popup);

		Intent i = getIntent();
		what = i.getIntExtra("what", 0);
		ct = i.getStringExtra("ct");
		aid = i.getStringExtra("aid");
		String message = i.getStringExtra("message");
		// Board codes (below 50) carry no text of their own, so they show the generic new-content
		// text, as does any push without a message.
		if (what < 50 || message == null)
			message = getResources().getString(R.string.newcontent);
		((TextView)findViewById(R.id.txtPop)).setText(message);
		((TextView)findViewById(R.id.txtPopTime)).setText(new SimpleDateFormat("HH:mm").format(new Date()));
		((Button)findViewById(R.id.popup_ok)).setOnClickListener(this);
		((Button)findViewById(R.id.popup_cancel)).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Type 60 and the cancel button only close the pop-up.
		if (v.getId() == R.id.popup_ok && what != 60) {
			Intent toLaunch;
			// Unit digit 2 brings the existing MainListTab forward and asks it to refresh; any
			// other code starts at Intro in a new task. So 22 reaches MainListTab, while 21 and 50
			// reach Intro.
			if (what % 10 == 2) {
				toLaunch = new Intent(this, MainListTab.class);
				toLaunch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				toLaunch.putExtra("Refresh", true);
			}
			else {
				toLaunch = new Intent(this, Intro.class);
				toLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			if (what < 50) {
				toLaunch.putExtra("bFromPush", true);
				toLaunch.putExtra("ct", ct);
				toLaunch.putExtra("aid", aid);
				// Tens digits 1 and 2 both open the board tab, and 2 also sets ToALL. Code 41 sets
				// only bQna.
				toLaunch.putExtra("bTabBulletin", what / 10 == 1 || what / 10 == 2);
				toLaunch.putExtra("ToALL", what / 10 == 2);
				toLaunch.putExtra("bQna", what / 10 == 4);
			}
			startActivity(toLaunch);
		}
		// finish runs for every button, so the pop-up never stays behind the launched screen.
		finish();
	}
}
