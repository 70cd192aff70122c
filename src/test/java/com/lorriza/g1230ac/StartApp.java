/*
 * Drives the app from its first screen with the same AppTest helpers the tests use, and prints
 * each screen as a flat text list of its visible fields, buttons and labels. After the key is
 * typed, the login either starts an activity, which Robolectric then builds and sets up from the
 * captured intent, or raises an alert dialog. In the second case the dialog is printed with the
 * Intro screen behind it.
 */
package com.lorriza.g1230ac;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorriza.g1230ac.activity.Intro;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/**
 * The README's start: launches Intro under Robolectric with the stub server up, prints the screen
 * it shows, types the access key given as -Dkey (the seeded admin key by default) and prints each
 * screen it reaches. With -Dstudent=<name>, the key is first given to a new student of that name,
 * in a new class, through the app's own requests, so that it logs in as a parent. Not part of the
 * test run.
 */
public class StartApp extends AppTest {

	@Test
	public void start() {
		Intro intro = launch();
		print(intro);
		// An empty -Dkey stops after the Intro screen has been printed, without typing anything.
		String key = System.getProperty("key", StubServer.ADMIN_KEY);
		if (key.isEmpty())
			return;
		if (System.getProperty("student") != null)
			addStudent(key, System.getProperty("student"), addClass("Class 1"));
		System.out.println("> typing key " + key);
		typeKey(intro, key);
		// The one-element array lets the lambda hand back the intent. getNextStartedActivity takes
		// the intent off Robolectric's queue, so it has to be kept at the moment the wait
		// succeeds.
		Intent[] started = new Intent[1];
		waitFor("the next screen", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null
				|| ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null) {
			System.out.println("== dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
			print(intro);
			return;
		}
		// Robolectric does not launch started intents, so the screen is built from the captured
		// intent. setup() takes it through create, start, postCreate, resume and visible.
		Activity screen = Robolectric.buildActivity(screenClass(started[0]), started[0]).setup().get();
		// The condition only turns true once two seconds have passed, so waitFor spends that time
		// letting the screen load.
		long settled = System.currentTimeMillis() + 2000;
		waitFor("the screen to load", () -> System.currentTimeMillis() > settled);
		print(screen);
	}

	static void print(Activity a) {
		System.out.println("== " + a.getClass().getSimpleName());
		print(a.getWindow().getDecorView(), "  ");
	}

	static void print(View v, String indent) {
		// INVISIBLE and GONE views are skipped together with everything under them.
		if (v.getVisibility() != View.VISIBLE)
			return;
		// EditText and Button both extend TextView, so they are checked first. A plain TextView
		// prints only when its text is not empty.
		if (v instanceof EditText)
			System.out.println(indent + "[field: " + ((EditText) v).getText() + "]");
		else if (v instanceof Button)
			System.out.println(indent + "[" + ((Button) v).getText() + "]");
		else if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(indent + ((TextView) v).getText());
		// Children print at the same indent, so the output is flat rather than nested.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent);
	}
}
