/*
 * Robolectric tests that drive the parent's and the admin's Q&A list, the tuition pay link, the
 * student memo, the attendance calendar and pop-up, and the class schedule against the StubServer
 * database, then check both the screens and the stub's tables. Each test seeds rows through
 * DBHandler or StubServer.update, logs in with the parent key or an admin or manager key through
 * AppTest's helpers, and reaches a screen through MainListTab's tabs or the quick-action popup of
 * the first student row. The screens load on worker threads, so every check goes through waitFor.
 * Some tests install a CookieHandler that records hosts contacted from the main looper, and the
 * @After method removes it. The fields tabs and onMain are set by helpers and read later in the
 * same test.
 */
package com.lorriza.g1230ac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.lorriza.g1230ac.activity.CalendarAdapter;
import com.lorriza.g1230ac.activity.CustomCalendarView;
import com.lorriza.g1230ac.activity.CustomScheduleView;
import com.lorriza.g1230ac.activity.Main;
import com.lorriza.g1230ac.activity.MainListTab;
import com.lorriza.g1230ac.activity.MainTab;
import com.lorriza.g1230ac.activity.MemoActivity;
import com.lorriza.g1230ac.activity.PayWebViewActivity;
import com.lorriza.g1230ac.activity.QnaListActivity;
import com.lorriza.g1230ac.activity.ScheduleAdapter;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Q&A, the tuition button, the student memo, the attendance calendar and pop-up, the class schedule. */
public class QnaCalendarTest extends AppTest {
	/**
	 * DB is the first argument of every DBHandler seeding call; KEY is the login key of the one
	 * seeded student, used for parent logins.
	 */
	static final String DB = "http://db.example", KEY = "KIDKEY0001";

	/**
	 * Makes a class and a student with KEY in it and returns the student's id, which later SQL
	 * checks filter on.
	 */
	int student() {
		return addStudent(KEY, "Mina", addClass("Sun"));
	}

	/**
	 * Set by parentQna and reused by qnaPagesAndRefreshes to switch tabs; null until parentQna
	 * runs.
	 */
	MainListTab tabs;

	QnaListActivity parentQna() {
		// Tab index 3 is the Q&A list; with customization=1 only three tabs exist, so this helper
		// suits only the default institute.
		tabs = login(KEY, MainListTab.class);
		tabs.getTabHost().setCurrentTab(3);
		return (QnaListActivity) tabs.getCurrentActivity();
	}

	/** The student list of an admin or manager key, MainTab's tab 0. */
	Main adminMain(String key) {
		Main main = (Main) login(key, MainTab.class).getCurrentActivity();
		// The btnMemo button exists only once the first student row is drawn, and quick clicks it,
		// so this wait must come first.
		waitFor("a student row", () -> main.findViewById(R.id.btnMemo) != null);
		return main;
	}

	/** Opens an item of the first student row's quick action; returns the screen it starts. */
	<T extends Activity> T quick(Main main, int title, Class<T> screen) {
		// Clicking the row's button opens a popup window whose tracks group holds one row per
		// action; every row whose title matches is clicked, then next returns the activity that
		// the click started.
		click(main, R.id.btnMemo);
		ViewGroup tracks = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tracks);
		for (int i = 0; i < tracks.getChildCount(); i++)
			if (text(tracks.getChildAt(i), R.id.tv_title).equals(app.getString(title)))
				tracks.getChildAt(i).performClick();
		return next(screen);
	}

	/** Row pos of a list, scrolled into view. */
	static View row(Activity a, int pos) {
		ListView lv = a.findViewById(R.id.ChattingMainList);
		// setSelection only asks for a scroll, so the wait polls until pos lies in the visible
		// range; the child index is relative to the first visible row, e.g. pos 15 with row 10
		// first gives child 5.
		lv.setSelection(pos);
		waitFor("row " + pos, () -> pos >= lv.getFirstVisiblePosition() && pos <= lv.getLastVisiblePosition());
		return lv.getChildAt(pos - lv.getFirstVisiblePosition());
	}

	static void tap(View row, int id) {
		row.findViewById(id).performClick();
	}

	/** Types text into the chatting_popup that the last tap opened and sends it. */
	static void send(String text) {
		// The popup opened by the last tap is the latest dialog; the send is counted as done once
		// the popup has dismissed itself.
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.feedbackField2)).setText(text);
		d.findViewById(R.id.btnChatReply).performClick();
		waitFor("the message sent", () -> !d.isShowing());
	}

	/** Answers the latest alert dialog, titled title, with its button which. */
	void answer(int title, int which) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Checking the title first makes the test fail on the wrong dialog instead of clicking it;
		// idling the main looper then runs whatever the click posted.
		assertEquals(app.getString(title), shadowOf(d).getTitle().toString());
		d.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for an alert with this message. */
	AlertDialog alert(String message) {
		// A one-element array holds the dialog because a lambda cannot assign a local; each poll
		// rereads the latest alert and guards against one with no message.
		AlertDialog[] d = new AlertDialog[1];
		waitFor(message, () -> (d[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && shadowOf(d[0]).getMessage() != null
				&& message.equals(shadowOf(d[0]).getMessage().toString()));
		return d[0];
	}

	/** A slow network: the server answers nothing until the latch is counted down, or for 5 s. */
	static CountDownLatch serverHeld() throws InterruptedException {
		// The thread holds the StubServer.class monitor until release is counted down or 5 seconds
		// pass, so anything synchronized on that class blocks meanwhile; awaiting held makes sure
		// the lock is taken before the caller goes on.
		CountDownLatch held = new CountDownLatch(1), release = new CountDownLatch(1);
		new Thread(() -> {
			synchronized (StubServer.class) {
				held.countDown();
				try {
					release.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			}
		}).start();
		held.await();
		return release;
	}

	static int count(String sql, Object... params) {
		// The SQL is prefixed with SELECT COUNT(*) FROM, so callers pass a table with an optional
		// WHERE; casting through Number accepts whatever numeric type the stub returns.
		return ((Number) StubServer.query("SELECT COUNT(*) FROM " + sql, params).get(0)[0]).intValue();
	}

	static void waitForPush(String endpoint, int ty, int sid) {
		// Requires exactly one push_log row of push_type '4' for this endpoint and ty that names
		// the student either as akey text or as student_id, so a duplicate push makes the wait
		// time out.
		waitFor(endpoint + " recorded", () -> count("push_log WHERE endpoint=? AND ty=? AND push_type='4' AND (akey=? OR student_id=?)",
				endpoint, ty, "" + sid, sid) == 1);
	}

	static String reply(String message) {
		List<Object[]> r = StubServer.query("SELECT reply FROM qna WHERE message=?", message);
		// Returns null when no row has that message, which the tests read as a deleted message; a
		// deleted answer instead leaves an empty reply.
		return r.isEmpty() ? null : r.get(0)[0].toString();
	}

	/** The hosts asked from the main thread from now on: the JDK asks the cookie handler on the thread that sends. */
	static Set<String> askedOnMainThread() {
		// The set is concurrent because get also runs on worker threads; only calls made on the
		// main looper add a host, and the empty map adds no cookies while put ignores responses.
		Set<String> hosts = ConcurrentHashMap.newKeySet();
		CookieHandler.setDefault(new CookieHandler() {
			@Override
			public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) {
				if (Looper.getMainLooper().isCurrentThread())
					hosts.add(uri.getHost());
				return Collections.emptyMap();
			}

			@Override
			public void put(URI uri, Map<String, List<String>> headers) {
			}
		});
		return hosts;
	}

	@After
	public void dropCookieHandler() {
		// Clearing the default keeps a recording handler from one test from running in later ones.
		CookieHandler.setDefault(null);
	}

	@Test
	public void parentAsksAnswersAndDeletesInQna() {
		int sid = student();
		// Seeded text is form-encoded, so the plus signs are stored as spaces and later lookups
		// use the spaced text.
		DBHandler.InsertQna(DB, "Trip+on+Friday", sid, INSTITUTE, 0);
		QnaListActivity q = parentQna();
		waitFor("the list", () -> q.list.size() == 1);
		assertEquals(View.VISIBLE, row(q, 0).findViewById(R.id.ChatMom2).getVisibility());

		// The list is newest first, so the parent's new message becomes row 0 and the seeded one
		// moves to row 1.
		click(q, R.id.btnChatReply2);
		send("Can she bring lunch?");
		waitFor("the message listed", () -> q.list.size() == 2);
		assertEquals(1, count("qna WHERE message='Can she bring lunch?' AND to_institute=1 AND student_id=?", sid));
		assertEquals("Can she bring lunch?", text(row(q, 0), R.id.textChat));
		waitForPush("dopush_to_admin", 0, sid);

		// The reply button on the institute's message stores the answer in that row's reply column
		// and pushes with ty 1.
		tap(row(q, 1), R.id.btnChatSave2);
		send("We will be there");
		waitFor("the answer stored", () -> "We will be there".equals(reply("Trip on Friday")));
		waitForPush("dopush_to_admin", 1, sid);

		// The new message carries its id from the server, so it can be deleted at once.
		tap(row(q, 0), R.id.btnChatDelete);
		answer(R.string.askdelete, DialogInterface.BUTTON_POSITIVE);
		waitFor("the message deleted", () -> q.list.size() == 1 && reply("Can she bring lunch?") == null);

		// After the delete the seeded message is row 0 again and shows its answer in textChat4.
		View answered = row(q, 0);
		assertEquals("We will be there", text(answered, R.id.textChat4));
		tap(answered, R.id.btnChatDelete4);
		answer(R.string.askdelete, DialogInterface.BUTTON_POSITIVE);
		waitFor("the answer deleted", () -> "".equals(reply("Trip on Friday")));
	}

	@Test
	public void qnaPagesAndRefreshes() {
		int sid = student();
		// Seventeen messages give one page of 15 plus a more row, 16 items; Note 17, the newest,
		// comes first.
		for (int i = 1; i <= 17; i++)
			DBHandler.InsertQna(DB, "Note+" + i, sid, INSTITUTE, 0);
		QnaListActivity q = parentQna();
		waitFor("a page of 15 and the more row", () -> q.list.size() == 16);
		assertEquals("Note 17", text(row(q, 0), R.id.textChat3));
		// Scrolling the more row into view loads the rest: 15 plus 2 gives 17 items, with the more
		// row gone.
		assertEquals(View.VISIBLE, row(q, 15).findViewById(R.id.layout_more).getVisibility());
		waitFor("the next page", () -> q.list.size() == 17);
		assertEquals("Note 1", text(row(q, 16), R.id.textChat3));

		// A push raises the refresh flag; the list takes the new message when it shows again.
		DBHandler.InsertQna(DB, "News", sid, INSTITUTE, 0);
		((AndromedaApplication) app).bRefreshQna = true;
		// Leaving the tab and coming back is what makes the list show again and honor the flag; 17
		// plus the new message gives 18.
		tabs.getTabHost().setCurrentTab(0);
		tabs.getTabHost().setCurrentTab(3);
		waitFor("the new message", () -> q.list.size() == 18);
		assertEquals("News", text(row(q, 0), R.id.textChat3));
	}

	@Test
	public void qnaActionsOnAMessageGoneAtTheServerFail() {
		int sid = student();
		DBHandler.InsertQna(DB, "Trip", sid, INSTITUTE, 0);
		QnaListActivity q = parentQna();
		waitFor("the list", () -> q.list.size() == 1);
		// The server's rows are deleted while the list still shows the message, so both actions
		// below reach a message that no longer exists.
		StubServer.update("DELETE FROM qna");

		tap(row(q, 0), R.id.btnChatSave2);
		send("Fine");
		alert(app.getString(R.string.sendfail));
		// The failed send leaves an alert titled R.string.wrong, which is dismissed before the
		// delete is tried; the failed delete keeps the row in the list.
		answer(R.string.wrong, DialogInterface.BUTTON_POSITIVE);

		tap(row(q, 0), R.id.btnChatDelete3);
		answer(R.string.askdelete, DialogInterface.BUTTON_POSITIVE);
		alert(app.getString(R.string.deletefail));
		assertEquals(1, q.list.size());
	}

	@Test
	public void adminAnswersAsksAndDeletesInQna() {
		int sid = student();
		DBHandler.InsertQna(DB, "Can+she+bring+lunch", sid, INSTITUTE, 1);
		// The admin reaches the student's Q&A through the quick action, and the header carries the
		// student's name.
		QnaListActivity q = quick(adminMain(StubServer.ADMIN_KEY), R.string.qna, QnaListActivity.class);
		assertEquals("Q&A (Mina)", text(q.getWindow().getDecorView(), R.id.header));
		waitFor("the list", () -> q.list.size() == 1);

		// The admin answers the parent's question through btnChatSave1; this push goes to the
		// dopush endpoint, not dopush_to_admin as in the parent's flow.
		tap(row(q, 0), R.id.btnChatSave1);
		send("Yes");
		waitFor("the answer stored", () -> "Yes".equals(reply("Can she bring lunch")));
		waitForPush("dopush", 0, sid);

		click(q, R.id.btnChatReply2);
		send("Trip on Friday");
		waitFor("the message listed", () -> q.list.size() == 2);
		// The admin's own message is stored with to_institute=0, the opposite of the parent's.
		assertEquals(1, count("qna WHERE message='Trip on Friday' AND to_institute=0"));

		tap(row(q, 0), R.id.btnChatDelete3);
		answer(R.string.askdelete, DialogInterface.BUTTON_POSITIVE);
		waitFor("the message deleted", () -> q.list.size() == 1 && reply("Trip on Friday") == null);

		View asked = row(q, 0);
		// The remaining row is the parent's question, shown with its answer in ChatTeacher3;
		// deleting the answer blanks reply.
		assertEquals(View.VISIBLE, asked.findViewById(R.id.ChatTeacher3).getVisibility());
		tap(asked, R.id.btnChatDelete2);
		answer(R.string.askdelete, DialogInterface.BUTTON_POSITIVE);
		waitFor("the answer deleted", () -> "".equals(reply("Can she bring lunch")));
	}

	@Test
	public void qnaLeftWhileLoadingShowsNoFailure() throws IOException {
		student();
		Main main = adminMain(StubServer.ADMIN_KEY);
		QnaListActivity q;
		// The screen is opened and left while silentServer is in effect, so its load ends only
		// after Back; no alert may appear for a screen already left.
		try (Closeable silent = silentServer()) {
			q = quick(main, R.string.qna, QnaListActivity.class);
			q.onBackPressed();
		}
		waitFor("the load to end", () -> q.findViewById(R.id.loading).getVisibility() == View.GONE);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void tuitionMessageOpensThePayPage() throws Exception {
		int sid = student();
		DBHandler.InsertQna(DB, "Trip", sid, INSTITUTE, 0);
		DBHandler.InsertQna(DB, "Tuition+for+May", sid, INSTITUTE, 0);
		// Only the tuition message gets b_pay and an amount, so only its row shows btnCard; being
		// newer it is row 0.
		StubServer.update("UPDATE qna SET b_pay=1, tuition=30000 WHERE message='Tuition for May'");
		int mid = (Integer) StubServer.query("SELECT message_id FROM qna WHERE message='Tuition for May'").get(0)[0];
		QnaListActivity q = parentQna();
		waitFor("the list", () -> q.list.size() == 2);
		assertEquals(View.GONE, row(q, 1).findViewById(R.id.btnCard).getVisibility());

		tap(row(q, 0), R.id.btnCard);
		PayWebViewActivity pay = next(PayWebViewActivity.class);
		String url = shadowOf((WebView) pay.findViewById(R.id.webView)).getLastLoadedUrl();
		// The loaded URL carries the student id, the message id read from the row and the 30000
		// amount.
		assertEquals("http://dbserver2.example/m/pay.php?sid=" + sid + "&iid=12&mid=" + mid + "&amount=30000", url);
		// The page is fetched over a real connection and must name the student with the amount and
		// the unpaid state.
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Mina: 30000</p><p>Unpaid."));
		}
	}

	@Test
	public void memoIsLoadedAndSaved() {
		student();
		Main main = adminMain(StubServer.ADMIN_KEY);
		MemoActivity m = quick(main, R.string.memo, MemoActivity.class);
		assertEquals("Memo (Mina)", text(m.getWindow().getDecorView(), R.id.header));
		((EditText) m.findViewById(R.id.title)).setText("Allergic to nuts");
		click(m, R.id.btnSave);
		waitFor("saved", () -> app.getString(R.string.saved).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, count("memo WHERE memo='Allergic to nuts'"));
		// Finishing and reopening forces the memo to be read back from the server rather than kept
		// in the old screen.
		m.finish();

		MemoActivity again = quick(main, R.string.memo, MemoActivity.class);
		waitFor("the memo loaded", () -> "Allergic to nuts".equals(((EditText) again.findViewById(R.id.title)).getText().toString()));
	}

	@Test
	public void memoThatCannotBeLoadedSaysSo() throws IOException {
		student();
		Main main = adminMain(StubServer.ADMIN_KEY);
		try (Closeable silent = silentServer()) {
			quick(main, R.string.memo, MemoActivity.class);
		}
		// A failed load must both show the networkfail toast and dismiss its progress dialog.
		waitFor("the failure told and the progress gone", () -> app.getString(R.string.networkfail).equals(ShadowToast.getTextOfLatestToast())
				&& !ShadowDialog.getLatestDialog().isShowing());
	}

	/** Waits for a load that shows its progress after the dialog before to end: the screens load on a worker. */
	static void loaded(Dialog before) {
		// Comparing with the dialog seen before keeps an old dismissed dialog from ending the wait
		// before the new load's progress appears.
		waitFor("the load", () -> ShadowDialog.getLatestDialog() != before && !ShadowDialog.getLatestDialog().isShowing());
	}

	/** Opens the attendance calendar from the quick action and waits for its month. */
	CustomCalendarView calendar(Main main) {
		Dialog before = ShadowDialog.getLatestDialog();
		CustomCalendarView c = quick(main, R.string.attendance, CustomCalendarView.class);
		loaded(before);
		return c;
	}

	/** Grid position of day d of the month shown. */
	static int pos(CalendarAdapter a, int d) {
		// Maps a day to its grid cell using the adapter's firstDay; with firstDay 3, day 1 is cell
		// 2 and day 10 is cell 11.
		return d - 2 + a.firstDay;
	}

	static void cell(GridView g, int pos) {
		// Waits until the grid has laid out that cell, then clicks it with pos as both position
		// and id.
		waitFor("the grid", () -> g.getChildCount() > pos);
		g.performItemClick(g.getChildAt(pos), pos, pos);
	}

	static int mark(int sid, String date) {
		// A missing row reads as 0, so no mark and a removed mark look the same.
		List<Object[]> r = StubServer.query("SELECT atype FROM attendance WHERE student_id=? AND adate=?", sid, date);
		return r.isEmpty() ? 0 : (Integer) r.get(0)[0];
	}

	static String iso(int d, int monthsOn) {
		Calendar c = Calendar.getInstance();
		// Pinning day 1 before the month shift keeps the shift independent of today's day; iso(15,
		// 1) is the 15th of next month as yyyy-MM-dd.
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.add(Calendar.MONTH, monthsOn);
		c.set(Calendar.DAY_OF_MONTH, d);
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	@Test
	public void attendanceCalendarMarksSavesAndReloads() {
		int sid = student();
		DBHandler.InsertAttendanceWithDate(DB, "" + sid, INSTITUTE, iso(10, 0), 2, "sick");
		// Installed before the calendar opens so that every request it makes is watched.
		Set<String> onMain = askedOnMainThread();
		CustomCalendarView c = calendar(adminMain(StubServer.ADMIN_KEY));
		GridView g = c.findViewById(R.id.gridview);
		EditText memo = c.findViewById(R.id.memo);
		int p10 = pos(c.adapter, 10), p15 = pos(c.adapter, 15), p16 = pos(c.adapter, 16);
		waitFor("the month loaded", () -> c.adapter.positionStatus[p10] == 2);
		assertEquals("sick", c.adapter.positionMemo[p10]);

		// A tap on an unselected cell only selects it; further taps cycle the status 0, 1, 2, 0.
		// So two taps turn day 15 from 0 to 1, three turn day 16 from 0 to 2, and two turn day 10
		// from 2 to 0.
		cell(g, p15);
		assertEquals(0, c.adapter.positionStatus[p15]);
		assertEquals(View.INVISIBLE, memo.getVisibility());
		cell(g, p15);
		assertEquals(View.VISIBLE, memo.getVisibility());
		// Text typed while day 15 is selected becomes that day's memo; after reloading, the test
		// expects it with a trailing space.
		memo.setText("late");
		for (int i = 0; i < 3; i++)
			cell(g, p16);
		cell(g, p10);
		cell(g, p10);
		assertEquals(1, c.adapter.positionStatus[p15]);
		assertEquals(2, c.adapter.positionStatus[p16]);
		assertEquals(0, c.adapter.positionStatus[p10]);

		Dialog shown = ShadowDialog.getLatestDialog();
		// Changing month saves the marks of the month being left; loaded waits for the next
		// month's progress dialog to close.
		click(c, R.id.next);
		loaded(shown);
		waitFor("the month saved", () -> mark(sid, iso(15, 0)) == 1 && mark(sid, iso(16, 0)) == 2 && mark(sid, iso(10, 0)) == 0);
		assertEquals(1, count("attendance WHERE memo='late'"));
		shown = ShadowDialog.getLatestDialog();
		click(c, R.id.previous);
		loaded(shown);
		waitFor("the month reloaded", () -> c.adapter.positionStatus[p15] == 1 && c.adapter.positionStatus[p16] == 2);
		assertEquals("late ", c.adapter.positionMemo[p15]);

		int p20 = pos(c.adapter, 20);
		// Two taps mark day 20 attended, and Back must save it before the screen finishes.
		cell(g, p20);
		cell(g, p20);
		c.onBackPressed();
		waitFor("saved on Back", () -> mark(sid, iso(20, 0)) == 1 && c.isFinishing());
		// No request to the attendance host may be sent from the main thread.
		assertTrue(onMain.toString(), !onMain.contains("attendance.example"));
	}

	@Test
	public void tappingASavedDayLeavesItAsItWas() {
		int sid = student();
		DBHandler.InsertAttendanceWithDate(DB, "" + sid, INSTITUTE, iso(8, 0), 1, "09:00");
		Object id = one("SELECT attendance_id FROM attendance");
		CustomCalendarView c = calendar(adminMain(StubServer.ADMIN_KEY));
		int p8 = pos(c.adapter, 8);
		waitFor("the month loaded", () -> c.adapter.positionStatus[p8] == 1);
		// One tap only selects the day, so leaving must not rewrite it; the unchanged
		// attendance_id shows the row was neither deleted nor inserted again.
		cell(c.findViewById(R.id.gridview), p8);
		c.onBackPressed();
		waitFor("closed", c::isFinishing);
		assertEquals(id, one("SELECT attendance_id FROM attendance WHERE memo='09:00'"));
	}

	@Test
	public void absentDayTurnedAttendedKeepsOneMark() {
		int sid = student();
		DBHandler.InsertAttendanceWithDate(DB, "" + sid, INSTITUTE, iso(6, 0), 2, "sick");
		Main main = adminMain(StubServer.ADMIN_KEY);
		CustomCalendarView c = calendar(main);
		int p6 = pos(c.adapter, 6);
		waitFor("the month loaded", () -> c.adapter.positionStatus[p6] == 2);
		for (int i = 0; i < 3; i++) // selected, then round to attended
			cell(c.findViewById(R.id.gridview), p6);
		c.onBackPressed();
		// Turning the absent day attended must keep exactly one row for that date, and the reload
		// keeps its memo.
		waitFor("saved on Back", () -> c.isFinishing() && count("attendance WHERE atype=1") == 1);
		assertEquals(1, count("attendance WHERE student_id=? AND adate=?", sid, iso(6, 0)));
		CustomCalendarView again = calendar(main);
		waitFor("the day reloaded", () -> again.adapter.positionStatus[p6] == 1);
		assertEquals("sick ", again.adapter.positionMemo[p6]);
	}

	@Test
	public void attendancePopupShowsTodayAndThePhoto() throws Exception {
		int sid = student();
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		DBHandler.InsertAttendanceWithDate(DB, "" + sid, INSTITUTE, today, 1, "09:00");
		// Two rows for today, atype 1 and 0, give the check-in and check-out times of the alert's
		// message.
		DBHandler.InsertAttendanceWithDate(DB, "" + sid, INSTITUTE, today, 0, "17:30");
		File photo = File.createTempFile("photo", ".jpg");
		try (InputStream in = new URL("http://photos.example/nophoto.jpg").openStream()) {
			Files.copy(in, photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		DBHandler.CreateFolder(DB, INSTITUTE, sid, 2);
		// The stub photo is uploaded as today's check-in photo of the student; no other photo is
		// uploaded.
		assertTrue(Helper.uploadFile(photo.getPath(), "images/12/" + sid, sid + "in" + new SimpleDateFormat("yyMMdd").format(new Date()) + ".jpg", true));

		MainListTab tabs = login(KEY, MainListTab.class);
		click(tabs, R.id.attend_popup);
		AlertDialog asked = alert("Check-in: 09:00\nCheck-out: 17:30");
		// With the server held, the negative button must return at once, leaving the same alert
		// latest, before the photos arrive.
		CountDownLatch slow = serverHeld();
		asked.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertSame("the tap returns before the photos come", asked, ShadowDialog.getLatestDialog());
		slow.countDown();
		waitFor("the photos", () -> ShadowDialog.getLatestDialog() != asked);
		Dialog photos = ShadowDialog.getLatestDialog();
		// Only the check-in photo exists, so att_photo shows and det_photo stays hidden.
		assertEquals(View.VISIBLE, photos.findViewById(R.id.att_photo).getVisibility());
		assertEquals(View.GONE, photos.findViewById(R.id.det_photo).getVisibility());
	}

	@Test
	public void attendancePopupIgnoresEarlierDays() {
		int sid = student();
		DBHandler.InsertAttendanceWithDate(DB, "" + sid, INSTITUTE, "2014-3-3", 1, "09:00");
		MainListTab tabs = login(KEY, MainListTab.class);
		click(tabs, R.id.attend_popup);
		// A record on an earlier day is not today's, so the alert says norecord and its negative
		// button is hidden.
		AlertDialog d = alert(app.getString(R.string.norecord));
		assertEquals(View.GONE, d.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
	}

	@Test
	public void flagsHideTheQnaTabAndTheAttendanceButton() {
		student();
		StubServer.update("UPDATE institute SET customization=1");
		MainListTab tabs = login(KEY, MainListTab.class);
		// With customization=1 the parent sees three tabs and no attendance button.
		assertEquals(3, tabs.getTabHost().getTabWidget().getTabCount());
		assertEquals(View.GONE, tabs.findViewById(R.id.attend_popup).getVisibility());
	}

	@Test
	public void managersQuickActionHasNoMemoAndFlag1DropsQna() {
		int did = addClass("Sun");
		addStudent(KEY, "Mina", did);
		DBHandler.InsertManager(DB, "Kim", "MGRKEY0001", INSTITUTE);
		// The mapping puts the manager over the student's class, so the manager's list has the
		// student's row.
		DBHandler.InsertMapping(DB, (Integer) StubServer.query("SELECT manager_id FROM manager").get(0)[0], did, "Sun");
		StubServer.update("UPDATE institute SET customization=1");
		click(adminMain("MGRKEY0001"), R.id.btnMemo);
		ViewGroup tracks = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tracks);
		// The manager's quick action has two items with attendance first and neither memo nor,
		// under customization=1, Q&A.
		assertEquals(2, tracks.getChildCount());
		assertEquals(app.getString(R.string.attendance), text(tracks.getChildAt(0), R.id.tv_title));
	}

	/** A class's CustomScheduleView from MainTab's btnScheduler, with a schedule on the 10th, which is tapped. */
	CustomScheduleView scheduleOnThe10th(int did) {
		DBHandler.InsertScheduleWithDate(DB, did, INSTITUTE, iso(10, 0), "Trip");
		MainTab tab = login(StubServer.ADMIN_KEY, MainTab.class);
		// Installed after login so that only the schedule screen's requests are recorded; the test
		// reads it through the onMain field.
		onMain = askedOnMainThread();
		click(tab, R.id.btnScheduler);
		// The scheduler asks for a class in a list alert; item 0 is the only class.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Dialog before = ShadowDialog.getLatestDialog();
		CustomScheduleView s = next(CustomScheduleView.class);
		loaded(before);
		// Day 10 carries the seeded schedule, so its status is 1; tapping it must load its text
		// into the memo.
		waitFor("the marked day", () -> s.adapter.positionStatus[pos(s.adapter, 10)] == 1);
		cell(s.findViewById(R.id.gridview), pos(s.adapter, 10));
		EditText memo = s.findViewById(R.id.memo);
		waitFor("the day's memo", () -> memo.getVisibility() == View.VISIBLE && "Trip".equals(memo.getText().toString()));
		return s;
	}

	/**
	 * Set by scheduleOnThe10th and read by scheduleDaysAreEditedAndSaved.
	 */
	Set<String> onMain;

	/** Taps a day and waits for the screen to load it. */
	static void day(GridView g, int pos) {
		// Taking the dialog before the tap lets loaded wait for the day's own progress dialog.
		Dialog before = ShadowDialog.getLatestDialog();
		cell(g, pos);
		loaded(before);
	}

	static String plan(int did, String date) {
		// Returns null when the class has no schedule that day.
		List<Object[]> r = StubServer.query("SELECT memo FROM schedule WHERE division_id=? AND sdate=?", did, date);
		return r.isEmpty() ? null : r.get(0)[0].toString();
	}

	@Test
	public void scheduleDaysAreEditedAndSaved() {
		int did = addClass("Sun");
		CustomScheduleView s = scheduleOnThe10th(did);
		GridView g = s.findViewById(R.id.gridview);
		EditText memo = s.findViewById(R.id.memo);
		int p10 = pos(s.adapter, 10), p12 = pos(s.adapter, 12);
		assertEquals(0, s.adapter.positionStatus[p12]);
		memo.setText("Trip to the zoo");
		// Tapping day 12 stores the edited text of day 10 and loads day 12, which has none, so the
		// memo empties.
		cell(g, p12);
		waitFor("updated", () -> "Trip to the zoo".equals(plan(did, iso(10, 0))) && memo.getText().length() == 0);
		waitFor("the grid redrawn", () -> !ShadowDialog.getLatestDialog().isShowing() && !g.isLayoutRequested());
		assertEquals(View.VISIBLE, g.getChildAt(p12).findViewById(R.id.date_icon).getVisibility());
		assertEquals(View.GONE, g.getChildAt(p10).findViewById(R.id.date_icon).getVisibility());
		memo.setText("Swim");
		// Day 12 gets a new row, and day 10's stored text comes back into the memo.
		cell(g, p10);
		waitFor("inserted", () -> "Swim".equals(plan(did, iso(12, 0))) && "Trip to the zoo".equals(memo.getText().toString()));

		memo.setText("");
		int shown = ShadowDialog.getShownDialogs().size();
		click(s, R.id.next);
		// With the memo emptied, changing month deletes day 10's schedule before the next month's
		// days are loaded; the save and the load each show one dialog, hence shown + 2.
		waitFor("deleted before the month changed", () -> plan(did, iso(10, 0)) == null && ScheduleAdapter.dayString.contains(iso(15, 1)));
		waitFor("the save and the month loaded", () -> ShadowDialog.getShownDialogs().size() == shown + 2 && !ShadowDialog.getLatestDialog().isShowing());

		int p5 = pos(s.adapter, 5);
		cell(g, p5);
		waitFor("the day selected", () -> memo.getVisibility() == View.VISIBLE);
		// 1100 characters are typed, but the field keeps 1024, and exactly 1024 reach the server
		// on Back.
		memo.setText(new String(new char[1100]).replace('\0', 'x'));
		assertEquals(1024, memo.length());
		s.onBackPressed();
		waitFor("saved on Back", () -> plan(did, iso(5, 1)) != null && s.isFinishing());
		assertEquals(1024, plan(did, iso(5, 1)).length());
		// No request to the database host may be sent from the main thread.
		assertTrue(onMain.toString(), !onMain.contains("dbserver.example"));
	}

	@Test
	public void scheduleDeletedThenWrittenAgainCanBeEdited() {
		int did = addClass("Sun");
		CustomScheduleView s = scheduleOnThe10th(did);
		GridView g = s.findViewById(R.id.gridview);
		EditText memo = s.findViewById(R.id.memo);
		int p10 = pos(s.adapter, 10), p12 = pos(s.adapter, 12);
		memo.setText("");
		// Leaving day 10 with an empty memo deletes its row; writing it again and going away and
		// back must show the text and let it be edited.
		day(g, p12);
		assertNull(plan(did, iso(10, 0)));
		day(g, p10);
		memo.setText("Zoo");
		day(g, p12);
		day(g, p10);
		assertEquals("Zoo", memo.getText().toString());
		memo.setText("Zoo at nine");
		cell(g, p12);
		waitFor("edited", () -> "Zoo at nine".equals(plan(did, iso(10, 0))));
	}

	@Test
	public void scheduleDayGoneMeanwhileShowsNoMemo() {
		int did = addClass("Sun");
		DBHandler.InsertScheduleWithDate(DB, did, INSTITUTE, iso(12, 0), "Swim");
		CustomScheduleView s = scheduleOnThe10th(did);
		// The day's row is deleted at the server after the screen loaded; opening that day must
		// show an empty memo.
		StubServer.update("DELETE FROM schedule WHERE memo='Swim'");
		day(s.findViewById(R.id.gridview), pos(s.adapter, 12));
		assertEquals("", ((EditText) s.findViewById(R.id.memo)).getText().toString());
	}

	@Test
	public void scheduleEditedMeanwhileShowsTheServersText() {
		int did = addClass("Sun");
		CustomScheduleView s = scheduleOnThe10th(did);
		EditText memo = s.findViewById(R.id.memo);
		// The server's text changes under the open day; saving over it raises scheduleconflict,
		// the memo takes the server's text and the server keeps it.
		StubServer.update("UPDATE schedule SET memo='Zoo'");
		memo.setText("Trip at nine");
		cell(s.findViewById(R.id.gridview), pos(s.adapter, 12));
		alert(app.getString(R.string.scheduleconflict));
		assertEquals("Zoo", memo.getText().toString());
		assertEquals("Zoo", plan(did, iso(10, 0)));
	}
}
