/*
 * Drives the login flow against StubServer's database. A key typed into Intro leads to MainTab for
 * an admin or manager and to MainListTab for a parent. Each login is checked in three places: the
 * SharedPreferences store, the pref.sto file, and the server's push_item row written after GCM
 * registration. Later tests reopen the app, switch and add children, refuse bad keys and log out,
 * and they expect the stores to be wiped together. The helpers poll with waitFor because dialogs,
 * toasts and registration come after the call that starts them, and runServices must run before a
 * push entry can appear.
 */
package com.lorriza.g1230ac;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.lorriza.g1230ac.activity.Intro;
import com.lorriza.g1230ac.activity.MainList;
import com.lorriza.g1230ac.activity.MainListTab;
import com.lorriza.g1230ac.activity.MainTab;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Log in, stay logged in, choose and add a child, log out; the push registration. */
public class LoginTest extends AppTest {

	@Test
	public void logsInByKeyAtEachLevel() throws IOException {
		// An admin lands on MainTab with the institute id and the manage button. Level 1 is
		// stored, and pref.sto holds just the level and the key.
		MainTab admin = login(StubServer.ADMIN_KEY, MainTab.class);
		assertEquals(INSTITUTE, admin.getIntent().getIntExtra("InstituteID", 0));
		assertEquals(View.VISIBLE, admin.findViewById(R.id.btnManage).getVisibility());
		assertStored(1, StubServer.ADMIN_KEY, "1\n" + StubServer.ADMIN_KEY);
		// An admin's push entry is expected to carry -1 as student and division and the negated
		// institute id.
		assertRegistered(-1, -1, -INSTITUTE);

		// Between logins everything the previous level stored is dropped, so each level starts
		// from the key screen and registers anew.
		freshInstall();
		// The manager is created through the app's own DBHandler, and its generated id is read
		// back from the server for the checks below.
		DBHandler.InsertManager("http://db.example", "Ms Lee", "MGR1", INSTITUTE);
		int manager = (Integer) StubServer.query("SELECT manager_id FROM manager").get(0)[0];
		MainTab tab = login("MGR1", MainTab.class);
		assertEquals(manager, tab.getIntent().getIntExtra("ManagerID", 0));
		// A manager also lands on MainTab, but with the manage button gone, and is stored at level
		// 3.
		assertEquals(View.GONE, tab.findViewById(R.id.btnManage).getVisibility());
		assertStored(3, "MGR1", "3\nMGR1");
		// A manager's entry keeps -1 as student, the negated manager id as division and the
		// negated institute id.
		assertRegistered(-1, -manager, -INSTITUTE);

		freshInstall();
		int c = addClass("Bears"), amy = addStudent("STU1", "Amy", c);
		MainList list = mainList(login("STU1", MainListTab.class));
		assertEquals("Amy", ((TextView) list.findViewById(R.id.name)).getText().toString());
		// A parent's pref.sto has six lines: level, key, child name, student id, class id and
		// institute id, e.g. 2, STU1, Amy, then the three ids as created.
		assertStored(2, "STU1", "2\nSTU1\nAmy\n" + amy + "\n" + c + "\n" + INSTITUTE);
		// Only a parent registers with positive ids, the child's own.
		assertRegistered(amy, c, INSTITUTE);
	}

	@Test
	public void keyScreenRefusesWrongKeysBlockedInstitutesAndAnUnreachableServer() throws IOException {
		Intro intro = launch();
		// An unknown key brings the retry dialog and stores nothing; the same Intro then still
		// accepts the right key.
		typeKey(intro, "NOKEY");
		confirm(dialog(R.string.wrongkeytryagain));
		assertTrue(prefs().getAll().isEmpty());
		typeKey(intro, StubServer.ADMIN_KEY);
		next(MainTab.class);

		freshInstall();
		// With the institute's customization at -1, an admin is told to contact the admin and
		// Intro closes. A parent of that institute is told to contact the institute, and nothing
		// is stored.
		StubServer.update("UPDATE institute SET customization=-1");
		typeKey(intro = launch(), StubServer.ADMIN_KEY);
		confirm(dialog(R.string.contactadmin));
		assertTrue(intro.isFinishing());
		addStudent("STU1", "Amy", addClass("Bears"));
		typeKey(launch(), "STU1");
		confirm(dialog(R.string.contactinstitute));
		assertTrue(prefs().getAll().isEmpty());
		assertFalse(prefSto().exists());

		// The old proxy port is kept so that the finally block can put it back for later tests.
		String port = System.getProperty("http.proxyPort");
		// Port 0 takes a free port from the system. The socket closes when the try block ends, so
		// the port set here has no listener and the login must end in the network failure dialog.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		try {
			typeKey(intro = launch(), StubServer.ADMIN_KEY);
			confirm(dialog(R.string.networkfail));
			assertTrue(intro.isFinishing());
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}

	@Test
	public void aDeviceWithoutMobileDataAndOffWifiIsToldTheNetworkFailed() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wifi reported as disconnected and no mobile network info at all make the device look
		// offline. Intro answers the key with the network failure dialog and closes.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		Intro intro = launch();
		typeKey(intro, StubServer.ADMIN_KEY);
		confirm(dialog(R.string.networkfail));
		assertTrue(intro.isFinishing());
	}

	@Test
	public void forcedUpdateStopsTheLoginAndASoftOneOnlyAsks() {
		// A forced_version of 2 stops the login: confirming opens the market page for the app's
		// package, Intro finishes, and neither store is written.
		StubServer.update("UPDATE institute SET forced_version=2");
		Intro intro = launch();
		typeKey(intro, StubServer.ADMIN_KEY);
		confirm(dialog(R.string.forceupdate));
		assertEquals("market://details?id=com.lorriza.g1230ac", shadowOf(app).getNextStartedActivity().getDataString());
		assertTrue(intro.isFinishing());
		assertTrue(prefs().getAll().isEmpty());
		assertFalse(prefSto().exists());

		// With only soft_version set, the dialog just asks; declining with the negative button
		// lets the login go on to MainTab.
		StubServer.update("UPDATE institute SET forced_version=0, soft_version=2");
		typeKey(launch(), StubServer.ADMIN_KEY);
		dialog(R.string.askupdate).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		next(MainTab.class);
	}

	@Test
	public void reopenLogsInAgainWithoutTheKeyScreen() {
		int c = addClass("Bears"), amy = addStudent("STU1", "Amy", c);
		login("STU1", MainListTab.class);
		assertRegistered(amy, c, INSTITUTE);

		// A stored login skips the key screen: Intro has no keyinput and goes straight to
		// MainListTab with the stored student id.
		assertNull(launch().findViewById(R.id.keyinput));
		assertEquals(amy, next(MainListTab.class).getIntent().getIntExtra("StudentID", 0));
		// Clearing only the preferences leaves pref.sto, which is enough to log in again; level 2
		// is written back to the preferences, and no second push entry is made.
		prefs().edit().clear().commit();
		assertNull(launch().findViewById(R.id.keyinput));
		assertEquals("STU1", next(MainListTab.class).getIntent().getStringExtra("StudentKey"));
		assertEquals(2, prefs().getInt("iLevel", 0));
		assertEquals(1, StubServer.query("SELECT * FROM push_item").size());
	}

	@Test
	public void reopenWithAKeyNoLongerValidAsksForAKeyAndUnregisters() {
		int c = addClass("Bears"), amy = addStudent("STU1", "Amy", c);
		login("STU1", MainListTab.class);
		assertRegistered(amy, c, INSTITUTE);
		// Changing the key on the server makes the stored one invalid.
		StubServer.update("UPDATE student SET access_key='NEWKEY'");

		Intro intro = launch();
		// On reopening, the stored key is refused, the key screen returns and both stores are
		// wiped. The push entry is deleted only once services run.
		confirm(dialog(R.string.wrongkeytryagain));
		assertNotNull(intro.findViewById(R.id.keyinput));
		assertTrue(prefs().getAll().isEmpty());
		assertFalse(prefSto().exists());
		runServices();
		waitFor("the push entry deleted", () -> StubServer.query("SELECT * FROM push_item").isEmpty());
	}

	@Test
	public void choosesTheChildToView() {
		int c = addClass("Bears"), amy = addStudent("STU1", "Amy", c), ben = addStudent("STU2", "Ben", c);
		addKid(mainList(login("STU1", MainListTab.class)), "STU2");
		added();

		// The chooser lists the children in the order they were added, Amy then Ben. Item 1 opens
		// Ben with his key, and the stored level becomes 5.
		AlertDialog choose = chooser();
		assertArrayEquals(new CharSequence[] { "Amy", "Ben" }, shadowOf(choose).getItems());
		shadowOf(choose).clickOnItem(1);
		MainListTab tab = next(MainListTab.class);
		assertEquals(ben, tab.getIntent().getIntExtra("StudentID", 0));
		assertEquals("STU2", tab.getIntent().getStringExtra("StudentKey"));
		assertEquals(5, prefs().getInt("iLevel", 0));

		MainList list = mainList(tab);
		// With two children the switch button shows, and its chooser leads back to Amy at index 0.
		assertEquals(View.VISIBLE, list.findViewById(R.id.btnSwitch).getVisibility());
		click(list, R.id.btnSwitch);
		shadowOf(dialog(R.string.choosekid)).clickOnItem(0);
		tab = next(MainListTab.class);
		assertEquals(amy, tab.getIntent().getIntExtra("StudentID", 0));
		assertEquals("Amy", ((TextView) mainList(tab).findViewById(R.id.name)).getText().toString());
	}

	@Test
	public void choosingAChildWhoseKeyWasRemovedDropsIt() throws IOException {
		int c = addClass("Bears"), amy = addStudent("STU1", "Amy", c), ben = addStudent("STU2", "Ben", c);
		addKid(mainList(login("STU1", MainListTab.class)), "STU2");
		added();
		// Ben's key changes only on the server, so the device still offers him.
		StubServer.update("UPDATE student SET access_key='GONE' WHERE student_id=?", ben);

		shadowOf(chooser()).clickOnItem(1);
		// Choosing him shows alreadyremoved, and storage falls back to Amy alone at level 2,
		// exactly as after a single login.
		confirm(dialog(R.string.alreadyremoved));
		assertStored(2, "STU1", "2\nSTU1\nAmy\n" + amy + "\n" + c + "\n" + INSTITUTE);
		assertEquals("Amy", prefs().getString("myStudentName", ""));
	}

	@Test
	public void addsAnotherChild() throws IOException {
		int c = addClass("Bears"), amy = addStudent("STU1", "Amy", c), ben = addStudent("STU2", "Ben", c);
		MainList list = mainList(login("STU1", MainListTab.class));
		assertRegistered(amy, c, INSTITUTE);
		// With a single child there is nothing to switch to, so btnSwitch is gone.
		assertEquals(View.GONE, list.findViewById(R.id.btnSwitch).getVisibility());

		// Typed one character at a time, # and _ are refused with the nospecialcharacters toast;
		// what is left, STU2, is then added.
		addKid(list, "S#T_U2");
		assertTrue(ShadowToast.showedToast(app.getString(R.string.nospecialcharacters)));
		added();
		assertEquals(View.VISIBLE, list.findViewById(R.id.btnSwitch).getVisibility());
		// Two children are stored at level 5. The keys and the three ids are joined with _, and
		// the names with _And_Ro_, e.g. STU1_STU2 and Amy_And_Ro_Ben.
		assertStored(5, "STU1_STU2", "5\nSTU1_STU2\nAmy_And_Ro_Ben\n" + amy + "_" + ben + "\n" + c + "_" + c + "\n" + INSTITUTE + "_" + INSTITUTE);
		// The device's registration id gets a second push entry, for Ben.
		assertEquals(1, StubServer.query("SELECT * FROM push_item WHERE reg_key=? AND student_id=?", regId(), ben).size());

		// A key already on the device and an unknown key are both refused, each with its own
		// dialog, and the stored keys stay as they were.
		addKid(list, "STU2");
		confirm(dialog(R.string.alreadyregisered));
		addKid(list, "NOKEY");
		confirm(dialog(R.string.wrongkey));
		assertEquals("STU1_STU2", prefs().getString("myAccessKey", ""));
	}

	@Test
	public void logsOutFromTheMenu() {
		int c = addClass("Bears"), amy = addStudent("STU1", "Amy", c);
		MainListTab tab = login("STU1", MainListTab.class);
		assertRegistered(amy, c, INSTITUTE);

		RoboMenu menu = new RoboMenu(tab);
		tab.onPrepareOptionsMenu(menu);
		// Once the menu is prepared, logout is its first item.
		MenuItem logout = menu.getItem(0);
		assertEquals(app.getString(R.string.logout), logout.getTitle().toString());
		tab.onOptionsItemSelected(logout);
		// Confirming logout closes the tab screen and wipes both stores. Services must then run
		// before the server entry is deleted and GCM reports the device as unregistered.
		confirm(dialog(R.string.reallydelete));
		waitFor("the tab screen to close", tab::isFinishing);
		assertTrue(prefs().getAll().isEmpty());
		assertFalse(prefSto().exists());
		runServices();
		waitFor("the push entry deleted", () -> StubServer.query("SELECT * FROM push_item").isEmpty() && !GCMRegistrar.isRegistered(app));
		assertNotNull(launch().findViewById(R.id.keyinput));
	}

	@Test
	public void renewedPushRegistrationMovesTheServerEntry() {
		int c = addClass("Bears"), amy = addStudent("STU1", "Amy", c);
		login("STU1", MainListTab.class);
		assertRegistered(amy, c, INSTITUTE);
		String old = regId();

		// Registering again yields a new id. Each poll runs services so the app can handle it, and
		// the loop ends once the id differs from the old one.
		GCMRegistrar.register(app, "672952457138");
		waitFor("a new registration id", () -> {
			runServices();
			return !old.equals(regId());
		});
		// The server entry follows the new id: it matches all four ids, and still only one row
		// exists.
		assertRegistered(amy, c, INSTITUTE);
		assertEquals(1, StubServer.query("SELECT * FROM push_item").size());
	}

	SharedPreferences prefs() {
		// Read here for iLevel, myAccessKey, myStudentName and myRegistrationID.
		return app.getSharedPreferences("G1230AC560", Context.MODE_PRIVATE);
	}

	File prefSto() {
		// The login file in the app's files directory; tests check its exact text or that it is
		// gone.
		return new File(app.getFilesDir(), "pref.sto");
	}

	String regId() {
		return GCMRegistrar.getRegistrationId(app);
	}

	/** The app as just installed on this device: no stored login, no GCM registration. */
	void freshInstall() {
		// All three places a login or registration leaves on the device are cleared, including the
		// GCM client's own preferences.
		prefs().edit().clear().commit();
		app.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE).edit().clear().commit();
		prefSto().delete();
	}

	void assertStored(int level, String key, String sto) throws IOException {
		assertEquals(level, prefs().getInt("iLevel", 0));
		assertEquals(key, prefs().getString("myAccessKey", ""));
		// pref.sto is compared byte for byte and must exist. Its lines are joined by newlines,
		// with none after the last.
		assertEquals(sto, new String(Files.readAllBytes(prefSto().toPath())));
	}

	/** Runs the GCM registration the login started; the server then holds the device's push entry. */
	void assertRegistered(int sid, int did, int iid) {
		// Services run first. The poll then waits until the GCM id equals myRegistrationID and the
		// server has a row for that id with exactly these three ids.
		runServices();
		waitFor("the push entry", () -> regId().equals(prefs().getString("myRegistrationID", ""))
				&& !StubServer.query("SELECT 1 FROM push_item WHERE reg_key=? AND student_id=? AND division_id=? AND institute_id=?",
						regId(), sid, did, iid).isEmpty());
	}

	/** Waits for an alert dialog showing this text as its message or title. */
	static AlertDialog dialog(int text) {
		// The text is resolved once; each poll then checks the newest alert dialog. String.valueOf
		// turns a null title or message into text, so the comparison never throws.
		String s = RuntimeEnvironment.getApplication().getString(text);
		waitFor(s, () -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && (s.equals(String.valueOf(shadowOf(d).getMessage())) || s.equals(String.valueOf(shadowOf(d).getTitle())));
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void confirm(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waiting until the dialog is gone lets the next step see what the click led to.
		waitFor("the dialog to close", () -> !d.isShowing());
	}

	/** Intro as the launcher starts it with several children stored: its choosekid dialog. */
	AlertDialog chooser() {
		// An ACTION_MAIN intent starts Intro as the launcher does; with two children stored, it
		// asks which one to open.
		Robolectric.buildActivity(Intro.class, new Intent(Intent.ACTION_MAIN).setClass(app, Intro.class)).setup();
		return dialog(R.string.choosekid);
	}

	static void added() {
		// The addsuccess toast is the sign that the new child was stored.
		waitFor("the child added", () -> RuntimeEnvironment.getApplication().getString(R.string.addsuccess).equals(ShadowToast.getTextOfLatestToast()));
	}

	static MainList mainList(MainListTab tab) {
		// The activity the tab's LocalActivityManager currently shows, which these tests use as
		// MainList.
		return (MainList) tab.getLocalActivityManager().getCurrentActivity();
	}

	/** Types a key, one character at a time, into MainList's add-a-child dialog and confirms it. */
	static void addKid(MainList list, String key) {
		click(list, R.id.btnAdd);
		AlertDialog d = dialog(R.string.addkid);
		EditText et = d.findViewById(R.id.et_content);
		// Appending each character passes it through the field's input filters as typing would,
		// which is how special characters get refused.
		for (char ch : key.toCharArray())
			et.getText().append(ch);
		confirm(d);
	}
}
