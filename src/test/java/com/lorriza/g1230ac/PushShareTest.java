package com.lorriza.g1230ac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.gcm.GCMBroadcastReceiver;
import com.google.android.gcm.GCMRegistrar;
import com.lorriza.g1230ac.activity.BulletinList;
import com.lorriza.g1230ac.activity.Intro;
import com.lorriza.g1230ac.activity.MainList;
import com.lorriza.g1230ac.activity.MainListTab;
import com.lorriza.g1230ac.activity.QnaListActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Pushes as GCM hands them to the app (J6), shares into Intro (J7), MainListTab's save-all and institute info (J16, J17). */
public class PushShareTest extends AppTest {
	static final String LAUNCHER = "com.android.launcher3.Launcher", MAINTAB = "com.lorriza.g1230ac.activity.MainTab";
	int sid;

	/** A parent logged in with a fresh key, on MainListTab, the device registered for pushes. */
	MainListTab parent() {
		sid = addStudent("KIDKEY01", "Mina", addClass("Rabbits"));
		MainListTab tab = login("KIDKEY01", MainListTab.class);
		runServices();
		return tab;
	}

	/** The running tasks, most recent first, by their top screen; the app's screens make the app's task. */
	void tasks(String... tops) {
		List<ActivityManager.RunningTaskInfo> l = new ArrayList<>();
		for (String top : tops) {
			ActivityManager.RunningTaskInfo t = new ActivityManager.RunningTaskInfo();
			boolean ours = top.startsWith(app.getPackageName());
			t.baseActivity = ours ? new ComponentName(app, Intro.class) : new ComponentName("com.android.launcher3", top);
			t.topActivity = new ComponentName(ours ? app.getPackageName() : "com.android.launcher3", top);
			l.add(t);
		}
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(l);
	}

	/** A push as the GCM client hands it to the app: a RECEIVE broadcast to its receiver. */
	void push(String type, String ct, String aid, String message) {
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(app, GCMBroadcastReceiver.class)
				.addCategory(app.getPackageName()).putExtra("type", type).putExtra("ct", ct).putExtra("aid", aid).putExtra("message", message));
		runServices();
	}

	/** The newest push the server recorded, handed to this device if it is among its targets. */
	void deliverRecorded() {
		Object[] p = StubServer.query("SELECT push_type, ty, akey, msg, targets FROM push_log ORDER BY push_log_id DESC").get(0);
		assertTrue(p[4] + " to this device", ("," + p[4] + ",").contains("," + GCMRegistrar.getRegistrationId(app) + ","));
		push((String) p[0], "" + p[1], (String) p[2], (String) p[3]);
	}

	Notification notification() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10560);
	}

	/** What tapping the notification opens. */
	Intent tapped() {
		return shadowOf(notification().contentIntent).getSavedIntent();
	}

	@Test
	public void institutesAnswerReachesTheParentAndOpensQna() {
		MainListTab tab = parent();
		tasks(LAUNCHER, MainListTab.class.getName());
		// the institute answers a question (QnaListActivity.java:682)
		DBHandler.dopush("http://dbserver2.academy.example", 0, "4", "", "" + sid);
		deliverRecorded();

		assertTrue((notification().flags & Notification.FLAG_AUTO_CANCEL) != 0);
		Intent open = tapped();
		assertEquals(MainListTab.class.getName(), open.getComponent().getClassName());
		assertEquals("" + sid, open.getStringExtra("aid"));
		Intent popup = shadowOf(app).getNextStartedActivity();
		assertEquals(PopupNoti.class.getName(), popup.getComponent().getClassName());
		assertEquals(42, popup.getIntExtra("what", 0));

		tab.onNewIntent(open);
		assertTrue(tab.getCurrentActivity() instanceof QnaListActivity);
		assertEquals(app.getString(R.string.app_name) + app.getString(R.string.newcontent), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void eachBoardPushOpensItsTab() {
		MainListTab tab = parent();
		tasks(LAUNCHER, MainListTab.class.getName());
		String[] types = { "1", "2", "6" };
		Class<?>[] screens = { BulletinList.class, BulletinList.class, MainList.class };
		int[] tabs = { 1, 2, 0 };
		for (int i = 0; i < types.length; i++) {
			push(types[i], "0", "" + sid, "");
			Intent popup = shadowOf(app).getNextStartedActivity();
			assertEquals(types[i].equals("6"), popup.getBooleanExtra("bFeedbackRe", false));
			tab.onNewIntent(tapped());
			assertEquals(tabs[i], tab.getTabHost().getCurrentTab());
			assertTrue(screens[i].isInstance(tab.getCurrentActivity()));
		}
	}

	@Test
	public void pushFollowsWhereTheAppsTaskIs() {
		MainListTab tab = parent();
		AndromedaApplication myApp = (AndromedaApplication) app;

		tasks(MainListTab.class.getName(), LAUNCHER); // in front on another screen: a notification and the refresh flag only
		push("2", "2", "" + INSTITUTE, "");
		assertEquals(Intro.class.getName(), tapped().getComponent().getClassName());
		assertTrue(myApp.bRefreshBulletinToAll);
		assertNull(shadowOf(app).getNextStartedActivity());

		tasks(MAINTAB); // in front on MainTab: MainListTab is opened at once
		push("2", "2", "" + INSTITUTE, "");
		Intent now = shadowOf(app).getNextStartedActivity();
		assertEquals(MainListTab.class.getName(), now.getComponent().getClassName());
		tab.onNewIntent(now);
		assertEquals(2, tab.getTabHost().getCurrentTab());

		tasks(); // not running: the popup's OK, as the notification, logs in through Intro and opens the notices
		push("2", "2", "" + INSTITUTE, "");
		assertEquals(Intro.class.getName(), tapped().getComponent().getClassName());
		PopupNoti popup = Robolectric.buildActivity(PopupNoti.class, shadowOf(app).getNextStartedActivity()).setup().get();
		assertEquals(app.getString(R.string.newcontent), ((TextView) popup.findViewById(R.id.txtPop)).getText().toString());
		click(popup, R.id.popup_ok);
		assertTrue(popup.isFinishing());
		Intent started = shadowOf(app).getNextStartedActivity();
		assertTrue(started.getBooleanExtra("ToALL", false));
		Robolectric.buildActivity(Intro.class, started).setup();
		assertEquals(2, next(MainListTab.class).getTabHost().getCurrentTab());
	}

	@Test
	public void messagesShowForAnyLevelButBoardPushesOnlyForParents() {
		tasks();
		push("0", "0", "5", ""); // not logged in: dropped
		push("x", "0", "5", "");
		assertNull(notification());
		assertNull(shadowOf(app).getNextStartedActivity());

		push("50", null, null, "School closes at noon");
		assertEquals("School closes at noon", notification().extras.getString(Notification.EXTRA_TEXT));
		PopupNoti popup = Robolectric.buildActivity(PopupNoti.class, shadowOf(app).getNextStartedActivity()).setup().get();
		assertEquals("School closes at noon", ((TextView) popup.findViewById(R.id.txtPop)).getText().toString());
		click(popup, R.id.popup_ok);
		assertEquals(Intro.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		push("60", null, null, "Bus is late");
		popup = Robolectric.buildActivity(PopupNoti.class, shadowOf(app).getNextStartedActivity()).setup().get();
		assertEquals("Bus is late", ((TextView) popup.findViewById(R.id.txtPop)).getText().toString());
		click(popup, R.id.popup_ok);
		assertTrue(popup.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void unregisterAndWipePushes() {
		parent();
		push("10000", null, null, "");
		assertFalse(GCMRegistrar.isRegistered(app));
		assertTrue(StubServer.query("SELECT 1 FROM push_item WHERE student_id=?", sid).isEmpty());

		push("99", null, null, "");
		assertFalse(new File(app.getFilesDir(), "pref.sto").exists());
		assertEquals(0, app.getSharedPreferences("G1230AC560", Context.MODE_PRIVATE).getAll().size());
		assertNotNull(launch().findViewById(R.id.keyinput)); // the next start asks for a key again
	}
}
