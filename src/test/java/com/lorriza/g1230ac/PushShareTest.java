/*
 * Hands GCM pushes to the app as the GCM client would: a RECEIVE broadcast to
 * GCMBroadcastReceiver, then runServices. The tests check the notification, the PopupNoti it
 * starts and the screen that tapping or OK opens. Where a push leads depends on the running tasks
 * that tasks() fakes through ActivityManager: the app behind another app, in front, or not
 * running. Other tests share photos or a link into Intro, save a child's photos from MainListTab's
 * menu and show the institute's info. parent() logs a parent in and sets sid, which most pushes
 * carry as their aid.
 */
package com.lorriza.g1230ac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gcm.GCMBroadcastReceiver;
import com.google.android.gcm.GCMRegistrar;
import com.lorriza.g1230ac.activity.BulletinList;
import com.lorriza.g1230ac.activity.Intro;
import com.lorriza.g1230ac.activity.MainList;
import com.lorriza.g1230ac.activity.MainListTab;
import com.lorriza.g1230ac.activity.MainTab;
import com.lorriza.g1230ac.activity.QnaListActivity;
import com.lorriza.g1230ac.activity.Writing;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Pushes as GCM hands them to the app, shares into Intro, MainListTab's save-all and institute info. */
public class PushShareTest extends AppTest {
	/**
	 * Top activity names for tasks(). MAINTAB is spelled out so that it starts with the app's
	 * package and counts as one of its screens.
	 */
	static final String LAUNCHER = "com.android.launcher3.Launcher", MAINTAB = "com.lorriza.g1230ac.activity.MainTab";
	/**
	 * The logged-in child's student id, set by parent().
	 */
	int sid;

	/** A parent logged in with a fresh key, on MainListTab, the device registered for pushes. */
	MainListTab parent() {
		sid = addStudent("KIDKEY01", "Mina", addClass("Rabbits"));
		MainListTab tab = login("KIDKEY01", MainListTab.class);
		// Running services completes the GCM registration the login started, so that pushes find
		// the device.
		runServices();
		return tab;
	}

	/** The running tasks, most recent first, by their top screen; the app's screens make the app's task. */
	void tasks(String... tops) {
		List<ActivityManager.RunningTaskInfo> l = new ArrayList<>();
		// Each name becomes one task, in the order given. A name starting with the app's package
		// gets Intro as base and the app as top's package. E.g. tasks(LAUNCHER, MAINTAB) puts the
		// launcher in front and the app behind it, and tasks() with no names means the app is not
		// running.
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
		// An explicit intent with the package as its category reaches the receiver. The extras are
		// the push fields, and runServices lets the service it starts handle them.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(app, GCMBroadcastReceiver.class)
				.addCategory(app.getPackageName()).putExtra("type", type).putExtra("ct", ct).putExtra("aid", aid).putExtra("message", message));
		runServices();
	}

	/** The newest push the server recorded, handed to this device if it is among its targets. */
	void deliverRecorded() {
		Object[] p = StubServer.query("SELECT push_type, ty, akey, msg, targets FROM push_log ORDER BY push_log_id DESC").get(0);
		// Targets are comma-separated registration ids. Wrapping both the list and the id in
		// commas matches whole ids only, e.g. ,a,b, contains ,b, but a prefix of b would not
		// match.
		assertTrue(p[4] + " to this device", ("," + p[4] + ",").contains("," + GCMRegistrar.getRegistrationId(app) + ","));
		// The recorded push_type, ty, akey and msg are replayed as type, ct, aid and message.
		push((String) p[0], "" + p[1], (String) p[2], (String) p[3]);
	}

	Notification notification() {
		// The notification posted under GCMIntentService.NEW_MESSAGE, or null when none was
		// posted, as the tests rely on.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(GCMIntentService.NEW_MESSAGE);
	}

	/** What tapping the notification opens. */
	Intent tapped() {
		// The intent saved in the notification's PendingIntent, so tests can open it directly.
		return shadowOf(notification().contentIntent).getSavedIntent();
	}

	/** The pop-up the service started, brought up. */
	PopupNoti popup() {
		return next(PopupNoti.class);
	}

	static void jpeg(File f) throws IOException {
		// Parent directories are made first. The image is a blank 64x48 bitmap, written as JPEG at
		// quality 90.
		f.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	@Test
	public void institutesAnswerReachesTheParentAndOpensQna() {
		MainListTab tab = parent();
		tasks(LAUNCHER, MainListTab.class.getName()); // the app runs behind another app
		// DBHandler records on the server a type 4 push aimed at this child; deliverRecorded
		// checks that this device is among its targets and hands the push over.
		DBHandler.dopush("http://dbserver2.academy.example", 0, "4", "", "" + sid); // as the institute's answer in QnaListActivity asks
		deliverRecorded();

		// The notification cancels itself when tapped and opens MainListTab directly rather than
		// Intro.
		assertTrue((notification().flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertEquals(MainListTab.class.getName(), tapped().getComponent().getClassName());
		PopupNoti popup = popup();
		assertEquals(app.getString(R.string.newcontent), text(popup, R.id.txtPop));
		click(popup, R.id.popup_ok);
		// The intent that the popup's OK started goes to the open tab. The tab switches to
		// QnaListActivity and toasts the app name followed by newcontent.
		tab.onNewIntent(shadowOf(app).getNextStartedActivity());
		assertTrue(tab.getCurrentActivity() instanceof QnaListActivity);
		assertEquals(app.getString(R.string.app_name) + app.getString(R.string.newcontent), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void eachBoardPushOpensItsTab() {
		MainListTab tab = parent();
		tasks(LAUNCHER, MainListTab.class.getName());
		// Types 1, 2 and 6 lead to tabs 1, 2 and 0 with these screens; only type 6 marks the popup
		// intent with bFeedbackRe.
		String[] types = { "1", "2", "6" };
		Class<?>[] screens = { BulletinList.class, BulletinList.class, MainList.class };
		int[] tabs = { 1, 2, 0 };
		for (int i = 0; i < types.length; i++) {
			push(types[i], "0", "" + sid, "");
			// Each push starts one popup intent; taking it here leaves the next iteration to see
			// its own.
			Intent popup = shadowOf(app).getNextStartedActivity();
			assertEquals(types[i].equals("6"), popup.getBooleanExtra("bFeedbackRe", false));
			tab.onNewIntent(tapped());
			assertEquals(tabs[i], tab.getTabHost().getCurrentTab());
			assertTrue(screens[i].isInstance(tab.getCurrentActivity()));
		}
	}

	@Test
	public void noticesPushListsEachNoticeOnce() {
		MainListTab tab = parent();
		BoardsTest.notice("School closed Friday", 1);
		tasks(LAUNCHER, MainListTab.class.getName());
		push("2", "2", "" + INSTITUTE, "");
		click(popup(), R.id.popup_ok);
		tab.onNewIntent(shadowOf(app).getNextStartedActivity());
		ListView posts = tab.getCurrentActivity().findViewById(R.id.iv_member);
		// The count is read only once it is non-zero and a further second has passed. A second
		// load that appended the notice again would then show as 2.
		long settled = System.currentTimeMillis() + 1000;
		waitFor("the notices loaded", () -> posts.getCount() > 0 && System.currentTimeMillis() > settled);
		assertEquals(1, posts.getCount());
	}

	@Test
	public void pushFollowsWhereTheAppsTaskIs() {
		MainListTab tab = parent();
		AndromedaApplication myApp = (AndromedaApplication) app;

		tasks(MainListTab.class.getName(), LAUNCHER); // in front on another screen: a notification and the refresh flag only
		push("2", "2", "" + INSTITUTE, "");
		assertEquals(Intro.class.getName(), tapped().getComponent().getClassName());
		// The refresh flag is set on the application object, and the empty started-activity queue
		// shows that no popup was opened.
		assertTrue(myApp.bRefreshBulletinToAll);
		assertNull(shadowOf(app).getNextStartedActivity());

		tasks(MAINTAB); // in front on MainTab: MainListTab is opened at once
		push("2", "2", "" + INSTITUTE, "");
		Intent now = shadowOf(app).getNextStartedActivity();
		assertEquals(MainListTab.class.getName(), now.getComponent().getClassName());
		tab.onNewIntent(now);
		// The intent started at once opens the notices tab, index 2.
		assertEquals(2, tab.getTabHost().getCurrentTab());

		tasks(); // not running: the popup's OK, as the notification, logs in through Intro and opens the notices
		push("2", "2", "" + INSTITUTE, "");
		assertEquals(Intro.class.getName(), tapped().getComponent().getClassName());
		PopupNoti popup = popup();
		click(popup, R.id.popup_ok);
		assertTrue(popup.isFinishing());
		Intent started = shadowOf(app).getNextStartedActivity();
		// The OK intent carries ToALL. Building Intro with it uses the stored login and lands on
		// tab 2.
		assertTrue(started.getBooleanExtra("ToALL", false));
		Robolectric.buildActivity(Intro.class, started).setup();
		assertEquals(2, next(MainListTab.class).getTabHost().getCurrentTab());
	}

	@Test
	public void pushForAnotherChildOfTheDeviceOpensThatChild() {
		MainListTab tab = parent();
		// A second child in another class is added through MainList's add dialog, its key set as
		// the whole text at once.
		int second = addStudent("KIDKEY02", "Jun", addClass("Bears"));
		MainList list = (MainList) tab.getCurrentActivity();
		click(list, R.id.btnAdd);
		AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) add.findViewById(R.id.et_content)).setText("KIDKEY02");
		add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the second child", () -> app.getString(R.string.addsuccess).equals(ShadowToast.getTextOfLatestToast()));

		tasks();
		// A type 1 push aimed at the Bears division id concerns the second child only.
		push("1", "1", "" + StubServer.query("SELECT division_id FROM division WHERE name='Bears'").get(0)[0], "");
		// The popup intent carries what=11. Tapping the notification goes through Intro and opens
		// MainListTab on that second child, on tab 1.
		assertEquals(11, shadowOf(app).getNextStartedActivity().getIntExtra("what", 0));
		Robolectric.buildActivity(Intro.class, tapped()).setup();
		MainListTab opened = next(MainListTab.class);
		assertEquals(second, opened.studentID);
		assertEquals(1, opened.getTabHost().getCurrentTab());
	}

	@Test
	public void messagesShowForAnyLevelButBoardPushesOnlyForParents() {
		tasks();
		// While not logged in, neither a board push nor an unknown type posts a notification or
		// starts anything.
		push("0", "0", "5", ""); // not logged in: dropped
		push("x", "0", "5", "");
		assertNull(notification());
		assertNull(shadowOf(app).getNextStartedActivity());

		// Type 50 needs no login: the text shows in both the notification and the popup, and OK
		// opens Intro.
		push("50", null, null, "School closes at noon");
		assertEquals("School closes at noon", notification().extras.getString(Notification.EXTRA_TEXT));
		PopupNoti popup = popup();
		assertEquals("School closes at noon", text(popup, R.id.txtPop));
		click(popup, R.id.popup_ok);
		assertEquals(Intro.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// Type 60 shows its text too, but its OK only closes the popup.
		push("60", null, null, "Bus is late");
		popup = popup();
		assertEquals("Bus is late", text(popup, R.id.txtPop));
		click(popup, R.id.popup_ok);
		assertTrue(popup.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void unregisterAndWipePushes() {
		parent();
		// Type 10000 unregisters the device from GCM and removes the child's push entries on the
		// server.
		push("10000", null, null, "");
		assertFalse(GCMRegistrar.isRegistered(app));
		assertTrue(StubServer.query("SELECT 1 FROM push_item WHERE student_id=?", sid).isEmpty());

		// Type 99 deletes pref.sto and clears the preferences.
		push("99", null, null, "");
		assertFalse(new File(app.getFilesDir(), "pref.sto").exists());
		assertEquals(0, app.getSharedPreferences("G1230AC560", Context.MODE_PRIVATE).getAll().size());
		assertNotNull(launch().findViewById(R.id.keyinput)); // the next start asks for a key again
	}

	/** A photo saved on the phone, shared as the gallery shares it: its content: URI in the media store. */
	Uri photo(String name) throws IOException {
		ContentValues v = new ContentValues();
		v.put(MediaStore.Images.Media.DISPLAY_NAME, name + ".jpg");
		// The media store assigns a file path, read back from DATA. The JPEG is written there so
		// that the URI points to a real saved image.
		Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
		Cursor c = app.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		c.moveToFirst();
		jpeg(new File(c.getString(0)));
		c.close();
		return uri;
	}

	/** Shares into the app as another app does; after the admin's login the notices tab opens Writing. */
	Writing share(Intent send, boolean login) {
		// The share intent is pointed at Intro. Without login the call returns null once Intro has
		// handled it, for the checks on its refusal toasts.
		Intro intro = Robolectric.buildActivity(Intro.class, send.setClass(app, Intro.class)).setup().get();
		if (!login)
			return null;
		typeKey(intro, StubServer.ADMIN_KEY);
		MainTab home = next(MainTab.class);
		// Clicking the third tab, the notices, opens Writing with the shared content.
		home.getTabWidget().getChildAt(2).performClick();
		return next(Writing.class);
	}

	Intent photos(Uri... uris) {
		// ACTION_SEND_MULTIPLE with the URIs in EXTRA_STREAM, as a gallery shares several images.
		return new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(uris)));
	}

	@Test
	public void sharedPhotosOpenANewPostAfterLogin() throws IOException {
		Writing w = share(photos(photo("a"), photo("b")), true);
		// Two 64x48 photos become one 512x256 collage. Rotation is hidden for it, and fromShare is
		// reset once the share has been used.
		Bitmap collage = ((BitmapDrawable) ((ImageView) w.findViewById(R.id.photo)).getDrawable()).getBitmap();
		assertEquals(512, collage.getWidth());
		assertEquals(256, collage.getHeight());
		assertEquals(View.INVISIBLE, w.findViewById(R.id.btnRotate).getVisibility());
		assertFalse(((AndromedaApplication) app).fromShare);
	}

	@Test
	public void sharesTakeAYouTubeLinkButNotTooManyOrUnsavedPhotos() throws IOException {
		share(photos(photo("a"), photo("b"), photo("c"), photo("d"), photo("e")), false);
		// Five photos are refused with lessthanfour, and a file: URI with onlysavedimages; after
		// each refusal fromShare stays false.
		assertEquals(app.getString(R.string.lessthanfour), ShadowToast.getTextOfLatestToast());
		assertFalse(((AndromedaApplication) app).fromShare);
		share(new Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File("/sdcard/a.jpg"))), false);
		assertEquals(app.getString(R.string.onlysavedimages), ShadowToast.getTextOfLatestToast());
		assertFalse(((AndromedaApplication) app).fromShare);

		tasks(LAUNCHER, MAINTAB); // the app runs behind the sharing app
		// A text share of a video link opens Writing with the player view shown and the link's
		// video id as its first child's text.
		View player = share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://youtu.be/dQw4w9WgXcQ"), true)
				.findViewById(R.id.youtube_view);
		assertEquals(View.VISIBLE, player.getVisibility());
		assertEquals("dQw4w9WgXcQ", ((TextView) ((ViewGroup) player).getChildAt(0)).getText());
	}

	@Test
	public void parentSavesAllOfTheChildsPhotos() throws IOException {
		MainListTab tab = parent();
		// a post of two photos on the child's page, made through the app's own requests
		DBHandler.CreateFolder("http://content.example", INSTITUTE, sid, 2);
		DBHandler.InsertContent("http://content.example", sid, INSTITUTE, -1, "Zoo", "2014-05-01 10:00:00", "p1.jpg", 0, 1, 0);
		File f = new File(app.getCacheDir(), "p.jpg");
		jpeg(f);
		for (String name : new String[] { "p1.jpg", "p1_1.jpg" })
			assertTrue(Helper.uploadFile(f.getPath(), "images/" + INSTITUTE + "/" + sid + "/large/", name, true));

		// Robolectric's media store takes no file path (_data); the phone's takes it from this SDK 23
		// app: without it the resolver records the inserts.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
		// Menu item 1 asks with asksaveall. After yes, idling the main looper brings up the
		// progress dialog, and the wait ends when it closes.
		shadowOf((Activity) tab).clickMenuItem(1);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.asksaveall), shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		waitFor("the progress to close", () -> !progress.isShowing());
		// Files land in Pictures, in a folder named after the app plus today's date as yyyyMMdd.
		// Each file must match the source's size and appear in a media store insert with its path
		// as DATA.
		File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				app.getString(R.string.app_name) + new SimpleDateFormat("yyyyMMdd").format(new Date())).listFiles();
		assertEquals(2, saved.length);
		List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
		assertEquals(2, inserts.size());
		for (File p : saved) {
			assertEquals(f.length(), p.length());
			assertTrue(inserts.stream().anyMatch(i -> p.getPath().equals(i.getContentValues().getAsString(MediaStore.Images.Media.DATA))));
		}
	}

	@Test
	public void instituteInfoOnlyWithItsFlag() {
		MainListTab tab = parent();
		Menu menu = new RoboMenu(app);
		tab.onPrepareOptionsMenu(menu);
		// Item 2 is present at first. Clicking it shows no dialog at once; the info dialog appears
		// later, with the institute's text from the server.
		assertNotNull(menu.findItem(2));
		shadowOf((Activity) tab).clickMenuItem(2);
		assertNull("asked off the main thread", ShadowAlertDialog.getLatestAlertDialog());
		waitFor("the institute info", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.instinfo), shadowOf(info).getTitle().toString());
		assertEquals("Open weekdays 9:00-18:00", shadowOf(info).getMessage().toString());

		((AndromedaApplication) app).Customization = 2;
		tab.onPrepareOptionsMenu(menu);
		assertNull(menu.findItem(2));
	}
}
