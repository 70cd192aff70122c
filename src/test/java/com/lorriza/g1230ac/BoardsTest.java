/*
 * Drives the class boards and the institute notice boards end to end against StubServer. Each test
 * seeds rows with the post, notice, addClass and addStudent helpers, then logs in as the admin, a
 * manager or a parent and switches tabs of MainTab or MainListTab. It then checks the list rows,
 * the Contents and Writing screens they open, and the content and push_log rows the server ends up
 * with. Lists are read through row, which lays the ListView out so its child views exist, and
 * asynchronous loads are awaited with waitFor. holdThumbnails pauses the shared ImageDownloader,
 * and its latch must be opened in a finally.
 */
package com.lorriza.g1230ac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.lorriza.g1230ac.activity.BulletinList;
import com.lorriza.g1230ac.activity.BulletinListAdmin;
import com.lorriza.g1230ac.activity.Contents;
import com.lorriza.g1230ac.activity.GroupListViewActivity;
import com.lorriza.g1230ac.activity.ImageDownloader;
import com.lorriza.g1230ac.activity.MainListTab;
import com.lorriza.g1230ac.activity.MainTab;
import com.lorriza.g1230ac.activity.MultiSelectActivity;
import com.lorriza.g1230ac.activity.ThumbnailView;
import com.lorriza.g1230ac.activity.Writing;

import java.awt.image.BufferedImage;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

public class BoardsTest extends AppTest {

	/** The row views a list shows, laid out. */
	static View row(ListView list, int i) {
		// A ListView only creates child views during layout, so it is measured and laid out at a
		// fixed 480 by 1600 size first; the paging test relies on row 15 being built at this
		// height.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		// Children are indexed from the first visible position, so i is an adapter position; with
		// nothing scrolled, position 0 is child 0, and a position not laid out gives null.
		return list.getChildAt(i - list.getFirstVisiblePosition());
	}

	@Test
	public void adminBrowsesAndPostsToAClassBoard() {
		// Two classes are created, but only c1 gets a post, and it is saved rather than sent (0),
		// so its row must show the save indicator.
		int c1 = addClass("Sunflowers");
		addClass("Tulips");
		post(c1, "Field trip", 0);
		MainTab main = login(StubServer.ADMIN_KEY, MainTab.class);
		// Tab 1 of the admin's MainTab lists the classes; the count of 2 matches the two addClass
		// calls.
		main.getTabHost().setCurrentTab(1);
		GroupListViewActivity groups = (GroupListViewActivity) main.getCurrentActivity();
		ListView classes = groups.findViewById(R.id.iv_member);
		assertEquals(2, classes.getCount());
		assertEquals("Sunflowers", text(row(classes, 0), R.id.textTier));
		tap(row(classes, 0));
		BulletinListAdmin board = next(BulletinListAdmin.class);
		ListView posts = board.findViewById(R.id.iv_member);
		// The board loads asynchronously, so the count is polled; only the saved Field trip post
		// exists at this point.
		waitFor("the board", () -> posts.getCount() == 1);
		assertEquals(View.VISIBLE, row(posts, 0).findViewById(R.id.save_indicator).getVisibility());

		// write opens Writing, attaches a camera photo, sends and returns; the new post must come
		// first, ahead of the older saved one.
		write(board, R.id.btnWriting, "Sports day");
		waitFor("the new post on top", () -> posts.getCount() == 2 && "Sports day".equals(text(row(posts, 0), R.id.tv_text)));
		// Columns read back: 0 content_id, 1 division_id, which must be the class, 2 content_type
		// 1 as post() also uses for class posts, 3 is_sent 1, and 4 a filename ending in
		// _<classId>d.jpg, e.g. class 3 gives a name ending _3d.jpg.
		Object[] post = StubServer.query("SELECT content_id, division_id, content_type, is_sent, filename FROM content WHERE title='Sports day'").get(0);
		assertEquals(c1, post[1]);
		assertEquals(1, post[2]);
		assertEquals(1, post[3]);
		assertTrue(post[4].toString().endsWith("_" + c1 + "d.jpg"));
		// The push is awaited because it may land after the list refreshes; akey holds the class
		// id as a string.
		waitFor("the push to the class", () -> !StubServer.query("SELECT 1 FROM push_log WHERE ty=1 AND akey=?", "" + c1).isEmpty());
		waitFor("its thumbnail from the class folder", () -> ((ThumbnailView) row(posts, 0).findViewById(R.id.iv_img)).getSetImage());

		// Opening the new post passes its content id and list type 1 to Contents.
		tap(row(posts, 0));
		Contents contents = next(Contents.class);
		assertEquals(1, contents.getIntent().getIntExtra("BulletinListType", 0));
		assertEquals(post[0], contents.getIntent().getIntExtra("ContentID", 0));

		// The saved post is sent later from Contents, with its push to the class.
		tap(row(posts, 1));
		// Row 1 is now the older saved post; sending it from Contents marks it sent and adds a
		// second push for the class, hence the check for two push rows.
		click(next(Contents.class), R.id.btnTrans);
		waitFor("the saved post sent", () -> StubServer.query("SELECT 1 FROM content WHERE title='Field trip' AND is_sent=1").size() == 1
				&& StubServer.query("SELECT 1 FROM push_log WHERE ty=1 AND akey=?", "" + c1).size() == 2);
	}

	@Test
	public void adminReadsAndPostsInstituteNotices() {
		// A saved notice (0) is still listed for the admin, so the board counts one row.
		notice("School closes at noon", 0);
		MainTab main = login(StubServer.ADMIN_KEY, MainTab.class);
		// Tab 2 is the institute notice board: it shows the bulletinall title and the top writing
		// bar while btnLayout stays hidden.
		main.getTabHost().setCurrentTab(2);
		BulletinListAdmin board = (BulletinListAdmin) main.getCurrentActivity();
		assertEquals(app.getString(R.string.bulletinall), text(board.getWindow().getDecorView(), R.id.name));
		assertEquals(View.VISIBLE, board.findViewById(R.id.top_writing).getVisibility());
		assertEquals(View.GONE, board.findViewById(R.id.btnLayout).getVisibility());
		ListView posts = board.findViewById(R.id.iv_member);
		waitFor("the notices", () -> posts.getCount() == 1);

		// Notices are written from btnWriting2, unlike class posts; they are stored with
		// content_type 2, institute 12 and is_sent 1, and pushed with ty 2 to akey 12.
		write(board, R.id.btnWriting2, "Holiday on Friday");
		waitFor("the new notice on top", () -> posts.getCount() == 2 && "Holiday on Friday".equals(text(row(posts, 0), R.id.tv_text)));
		assertEquals(1, StubServer.query("SELECT 1 FROM content WHERE title='Holiday on Friday' AND content_type=2 AND institute_id=12 AND is_sent=1").size());
		waitFor("the push to the institute", () -> !StubServer.query("SELECT 1 FROM push_log WHERE ty=2 AND akey='12'").isEmpty());
		waitFor("its thumbnail", () -> ((ThumbnailView) row(posts, 0).findViewById(R.id.iv_img)).getSetImage());

		// Editing the notice shows its photo.
		tap(row(posts, 0));
		Contents contents = next(Contents.class);
		// A getCreatedFromResId of -1 means the drawable did not come from a resource, so Writing
		// shows the notice's stored picture rather than a resource image.
		click(contents, R.id.btnModify);
		Drawable photo = ((ImageView) next(Writing.class).findViewById(R.id.photo)).getDrawable();
		assertTrue(photo != null && shadowOf(photo).getCreatedFromResId() == -1);

		// Pressing back on the top-level board asks askexit; confirming finishes the board.
		board.onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.askexit), shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the board to close", board::isFinishing);
	}

	@Test
	public void adminWritesOnePostToSeveralStudents() {
		// Class c1 gets Ann and Ben, and c2 gets Cid, Dee and 148 generated students, so the
		// institute holds 152 students.
		int c1 = addClass("Sunflowers"), c2 = addClass("Tulips");
		int s1 = addStudent("KEYS1", "Ann", c1), s2 = addStudent("KEYS2", "Ben", c1), s3 = addStudent("KEYT1", "Cid", c2);
		addStudent("KEYT2", "Dee", c2);
		// SYSTEM_RANGE(1, 148) yields 148 rows, giving students S1 to S148 with keys X1 to X148;
		// the next statement puts every X key into c2.
		StubServer.update("INSERT INTO student(institute_id, name, access_key, last_datetime) SELECT 12, 'S' || x, 'X' || x, '2014-01-01 00:00:00' FROM SYSTEM_RANGE(1, 148)");
		StubServer.update("INSERT INTO student_division(student_id, division_id) SELECT student_id, ? FROM student WHERE access_key LIKE 'X%'", c2);
		MainTab main = login(StubServer.ADMIN_KEY, MainTab.class);
		// Tab 3 is the multi-student picker, with one expandable group per class.
		main.getTabHost().setCurrentTab(3);
		MultiSelectActivity multi = (MultiSelectActivity) main.getCurrentActivity();
		ExpandableListView list = multi.findViewById(R.id.multiList);
		assertEquals(2, list.getExpandableListAdapter().getGroupCount());

		// Pressing Add with nothing chosen shows the choosemorethanone message.
		click(multi, R.id.btnAdd);
		assertEquals(app.getString(R.string.choosemorethanone), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// The group checkbox on row 0 takes both c1 students; after expanding group 1 with group 0
		// collapsed, the rows are 0 Sunflowers, 1 Tulips and 2 Cid.
		row(list, 0).findViewById(R.id.checkBoxGroup).performClick();
		list.expandGroup(1);
		((CheckBox) row(list, 2).findViewById(R.id.checkBox)).setChecked(true);
		assertEquals("Cid", text(row(list, 2), R.id.childName));
		// The chosen ids reach Writing joined by underscores, e.g. ids 4, 5 and 6 give 4_5_6, and
		// the push to the students uses the same string as akey.
		Writing w = write(multi, R.id.btnAdd, "Well done this week");
		assertEquals(s1 + "_" + s2 + "_" + s3, w.getIntent().getStringExtra("MultiStudentID"));
		waitFor("the push to the students", () -> !StubServer.query("SELECT 1 FROM push_log WHERE ty=3 AND akey=?", s1 + "_" + s2 + "_" + s3).isEmpty());
		String file = StubServer.query("SELECT filename FROM content WHERE title='Well done this week'").get(0)[0].toString();
		// Multi-student posts keep their images in the small and large folders of the institute's
		// Bulletin/All folder.
		assertTrue(served("images/12/Bulletin/All/small/" + file) && served("images/12/Bulletin/All/large/" + file));
		// SelectContents for each chosen student must include the post; an id just past Cid's, who
		// was the last one chosen, must not.
		for (int s : new int[] { s1, s2, s3 })
			assertTrue(DBHandler.SelectContents("http://db.example", 16, s, true, 0).contains("Well done this week"));
		assertTrue(!DBHandler.SelectContents("http://db.example", 16, s3 + 1, true, 0).contains("Well done"));
		// After the send, the application's b0s_refresh flag is set and the picker's checks are
		// cleared; the group is expanded again before Cid's box is read.
		assertTrue(((AndromedaApplication) app).b0s_refresh);
		list.expandGroup(1);
		assertTrue(!((CheckBox) row(list, 2).findViewById(R.id.checkBox)).isChecked());

		((CheckBox) multi.findViewById(R.id.checkAll)).setChecked(true);
		click(multi, R.id.btnAdd);
		assertEquals(app.getString(R.string.nomorethan150), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void managerSeesOnlyTheirClasses() {
		// The manager is mapped to c2 only, so both the class list and the picker must show just
		// Tulips.
		int c1 = addClass("Sunflowers"), c2 = addClass("Tulips");
		addStudent("KEYS1", "Ann", c1);
		addStudent("KEYT1", "Cid", c2);
		DBHandler.InsertManager("http://db.example", "Mia", "MGRKEY1", INSTITUTE);
		// The new manager is the only row in manager, so its id is taken from the first result.
		DBHandler.InsertMapping("http://db.example", (Integer) StubServer.query("SELECT manager_id FROM manager").get(0)[0], c2, "Tulips");
		MainTab main = login("MGRKEY1", MainTab.class);
		main.getTabHost().setCurrentTab(1);
		ListView classes = main.getCurrentActivity().findViewById(R.id.iv_member);
		assertEquals(1, classes.getCount());
		assertEquals("Tulips", text(row(classes, 0), R.id.textTier));
		main.getTabHost().setCurrentTab(3);
		ExpandableListView list = main.getCurrentActivity().findViewById(R.id.multiList);
		assertEquals(1, list.getExpandableListAdapter().getGroupCount());
		list.expandGroup(0);
		assertEquals("Cid", text(row(list, 1), R.id.childName));
		// Expanding the single group gives two rows, the Tulips group and Cid; Ann of c1 is not
		// listed.
		assertEquals(2, list.getCount());
	}

	@Test
	public void parentReadsTheClassBoard() {
		// The parent's board must show only the sent posts of Ann's class: the draft (0) and the
		// other class's post are left out, so the count is 1.
		int c1 = addClass("Sunflowers"), c2 = addClass("Tulips");
		addStudent("KEYS1", "Ann", c1);
		post(c1, "Picnic on Monday", 1);
		post(c1, "Draft", 0);
		post(c2, "Other class", 1);
		MainListTab tabs = login("KEYS1", MainListTab.class);
		tabs.getTabHost().setCurrentTab(1);
		BulletinList board = (BulletinList) tabs.getCurrentActivity();
		assertEquals("Sunflowers", text(board.getWindow().getDecorView(), R.id.name));
		ListView posts = board.findViewById(R.id.iv_member);
		waitFor("the board", () -> posts.getCount() == 1);
		assertEquals("Picnic on Monday", text(row(posts, 0), R.id.tv_text));
		// Class posts carry the bbs_icon marker, while notices carry notice_icon.
		assertEquals(R.drawable.bbs_icon, shadowOf(((ImageView) row(posts, 0).findViewById(R.id.iv_ok)).getDrawable()).getCreatedFromResId());

		int id = post(c1, "Photos of the picnic", 1);
		// onNewIntent with Refresh and bTabBulletin makes the tab reload the board, which picks up
		// the post inserted after login.
		tabs.onNewIntent(new Intent().putExtra("Refresh", true).putExtra("bTabBulletin", true));
		waitFor("the new post on top", () -> posts.getCount() == 2 && "Photos of the picnic".equals(text(row(posts, 0), R.id.tv_text)));

		tap(row(posts, 0));
		Contents contents = next(Contents.class);
		assertEquals(1, contents.getIntent().getIntExtra("BulletinListType", 0));
		assertEquals(c1, contents.getIntent().getIntExtra("DivisionID", 0));
		// Opening a post from the parent's board counts a view on the server; the count is awaited
		// because it is sent asynchronously.
		waitFor("the view counted", () -> StubServer.query("SELECT 1 FROM content WHERE content_id=? AND view_count=1", id).size() == 1);
		contents.onBackPressed();
		// Back on the board, the first entry's review field is 1, matching the view just counted.
		back(contents, board);
		assertEquals(1, board.list.get(0).review);
	}

	@Test
	public void parentReadsTheInstituteNotices() {
		addStudent("KEYS1", "Ann", addClass("Sunflowers"));
		// Only the sent notice is shown to a parent; the saved one is hidden.
		notice("School closes at noon", 1);
		notice("Not yet sent", 0);
		MainListTab tabs = login("KEYS1", MainListTab.class);
		tabs.getTabHost().setCurrentTab(2);
		BulletinList board = (BulletinList) tabs.getCurrentActivity();
		assertEquals(app.getString(R.string.bulletinall), text(board.getWindow().getDecorView(), R.id.name));
		ListView posts = board.findViewById(R.id.iv_member);
		waitFor("the notices", () -> posts.getCount() == 1);
		assertEquals("School closes at noon", text(row(posts, 0), R.id.tv_text));
		assertEquals(R.drawable.notice_icon, shadowOf(((ImageView) row(posts, 0).findViewById(R.id.iv_ok)).getDrawable()).getCreatedFromResId());

		notice("Holiday on Friday", 1);
		// With ToALL the tab host stays on the notices tab (2) while the refresh loads the new
		// notice.
		tabs.onNewIntent(new Intent().putExtra("Refresh", true).putExtra("bTabBulletin", true).putExtra("ToALL", true));
		assertEquals(2, tabs.getTabHost().getCurrentTab());
		waitFor("the new notice on top", () -> posts.getCount() == 2 && "Holiday on Friday".equals(text(row(posts, 0), R.id.tv_text)));
		tap(row(posts, 0));
		// Notices open in Contents with BulletinListType 2.
		assertEquals(2, next(Contents.class).getIntent().getIntExtra("BulletinListType", 0));
	}

	@Test
	public void boardsShowFifteenPostsAndLoadTheNextPageAtTheBottom() {
		// All twenty notices share one timestamp; the list must still order them newest insert
		// first, from Notice 20 down to Notice 1.
		for (int i = 1; i <= 20; i++)
			notice("Notice " + i, 1);
		MainTab main = login(StubServer.ADMIN_KEY, MainTab.class);
		main.getTabHost().setCurrentTab(2);
		BulletinListAdmin board = (BulletinListAdmin) main.getCurrentActivity();
		ListView posts = board.findViewById(R.id.iv_member);
		// The first page is 15 notices plus one row flagged bMore, 16 in all.
		waitFor("the first page and its more row", () -> posts.getCount() == 16);
		assertTrue(board.list.get(15).bMore);
		// Laying the list out far enough to build row 15, the more row, is what starts loading the
		// next page; the 5 remaining notices replace that row, so 15 + 5 = 20.
		row(posts, 15);
		waitFor("the next page", () -> posts.getCount() == 20);
		for (int i = 0; i < 20; i++)
			assertEquals("Notice " + (20 - i), board.list.get(i).title);
	}

	@Test
	public void parentOfSeveralClassesSeesEachPostsClass() {
		// The institute's customization value is raised by 16 before login, and Ann is added to c2
		// as well, so her board mixes posts from both classes.
		StubServer.update("UPDATE institute SET customization=customization+16");
		int c1 = addClass("Sunflowers"), c2 = addClass("Tulips");
		DBHandler.AddStudentNewDivision("http://db.example", c2, addStudent("KEYS1", "Ann", c1));
		post(c1, "Picnic on Monday", 1);
		post(c2, "Tulip song", 1);
		MainListTab tabs = login("KEYS1", MainListTab.class);
		tabs.getTabHost().setCurrentTab(1);
		BulletinList board = (BulletinList) tabs.getCurrentActivity();
		// The board hides the class name header, and each row's date line instead ends with its
		// post's class, three spaces after the date.
		assertEquals(View.GONE, board.findViewById(R.id.name).getVisibility());
		ListView posts = board.findViewById(R.id.iv_member);
		waitFor("the posts of both classes", () -> posts.getCount() == 2);
		// Both posts share a date; the later insert, Tulip song, comes first.
		assertEquals("Tulip song", text(row(posts, 0), R.id.tv_text));
		assertTrue(text(row(posts, 0), R.id.cal_text).endsWith("2014-03-01   Tulips"));
		assertTrue(text(row(posts, 1), R.id.cal_text).endsWith("2014-03-01   Sunflowers"));
		tap(row(posts, 0));
		// The tapped post opens with its own class, c2, not Ann's first class.
		assertEquals(c2, next(Contents.class).getIntent().getIntExtra("DivisionID", 0));
	}

	@Test
	public void boardWithoutServerSaysNetworkFailed() {
		MainTab main = login(StubServer.ADMIN_KEY, MainTab.class);
		// Pointing http.proxyPort at port 1 while the tab opens makes the board's requests fail to
		// connect; the finally restores the port so later code reaches the server again.
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", "1");
		try {
			main.getTabHost().setCurrentTab(2);
			Activity board = main.getCurrentActivity();
			waitFor("the loading bar to go", () -> board.findViewById(R.id.loading).getVisibility() == View.GONE);
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		// Once loading stops, the board reports networkfail in a dialog.
		assertEquals(app.getString(R.string.networkfail), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** The board of the first class, as the admin opens it from the class list. */
	BulletinListAdmin classBoard() {
		MainTab main = login(StubServer.ADMIN_KEY, MainTab.class);
		main.getTabHost().setCurrentTab(1);
		tap(row((ListView) main.getCurrentActivity().findViewById(R.id.iv_member), 0));
		return next(BulletinListAdmin.class);
	}

	@Test
	public void boardHandsBackThatAPostWasEdited() {
		// A sent post is edited through Contents and Writing; after both screens return, the
		// board's first entry must carry the new title, and the board must finish with RESULT_OK
		// when left.
		post(addClass("Sunflowers"), "Field trip", 1);
		BulletinListAdmin board = classBoard();
		ListView posts = board.findViewById(R.id.iv_member);
		waitFor("the board", () -> posts.getCount() == 1);
		tap(row(posts, 0));
		Contents contents = next(Contents.class);
		click(contents, R.id.btnModify);
		Writing w = next(Writing.class);
		((EditText) w.findViewById(R.id.title)).setText("Field trip on Monday");
		click(w, R.id.send);
		back(w, contents);
		contents.onBackPressed();
		back(contents, board);
		assertEquals("Field trip on Monday", board.list.get(0).title);
		board.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(board).getResultCode());
	}

	@Test
	public void boardLeftWhileLoadingShowsNoFailure() throws IOException {
		addClass("Sunflowers");
		MainTab main = login(StubServer.ADMIN_KEY, MainTab.class);
		main.getTabHost().setCurrentTab(1);
		BulletinListAdmin board;
		// The tap and the back press both happen while silentServer is held, so the board is left
		// while its load is still outstanding; after the block closes the load ends, and no
		// failure dialog may appear.
		try (Closeable silent = silentServer()) {
			tap(row((ListView) main.getCurrentActivity().findViewById(R.id.iv_member), 0));
			board = next(BulletinListAdmin.class);
			board.onBackPressed();
		}
		waitFor("the load to end", () -> board.findViewById(R.id.loading).getVisibility() == View.GONE);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** Holds the thumbnail downloader, as a slow download does, until the latch is opened. */
	CountDownLatch holdThumbnails() {
		// The held job's context blocks in getCacheDir until the latch opens; an interrupt also
		// ends the wait because the exception is swallowed. Callers count the latch down in a
		// finally, or the shared downloader stays blocked for later tests.
		CountDownLatch open = new CountDownLatch(1);
		ImageDownloader.getInstance().addQueue(new ImageDownloader.ImageVO("http://db.example/held.jpg", new ContextWrapper(app) {
			@Override
			public File getCacheDir() {
				try {
					open.await();
				} catch (InterruptedException e) {
				}
				return super.getCacheDir();
			}
		}, 0, null));
		return open;
	}

	static void thumbnail(String dir, String name) throws IOException {
		// Writes an 80 by 60 blank JPEG to a temp file and uploads it to the small folder of the
		// given Bulletin directory, failing the test if the upload returns false.
		File f = File.createTempFile("thumb", ".jpg");
		ImageIO.write(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "jpg", f);
		assertTrue(Helper.uploadFile(f.getPath(), "images/12/Bulletin/" + dir + "/small/", name, false));
	}

	@Test
	public void thumbnailsKeepToTheirPostsWhenOneIsDeleted() throws IOException {
		// The Bulletin All folder gets only n.jpg, and the newer notice is pointed at none.jpg,
		// which has no file, so only the older notice can get a thumbnail.
		DBHandler.CreateFolder("http://db.example", INSTITUTE, -1, 0);
		thumbnail("All", "n.jpg");
		notice("School closes at noon", 1);
		notice("Holiday on Friday", 1);
		StubServer.update("UPDATE content SET filename='none.jpg' WHERE title='Holiday on Friday'");
		MainTab main = login(StubServer.ADMIN_KEY, MainTab.class);
		// Downloads are held while the top notice, the one with no file, is deleted, so the list
		// shrinks to one entry whose thumbnail is still pending.
		CountDownLatch held = holdThumbnails();
		BulletinListAdmin board;
		try {
			main.getTabHost().setCurrentTab(2);
			board = (BulletinListAdmin) main.getCurrentActivity();
			ListView posts = board.findViewById(R.id.iv_member);
			waitFor("the notices", () -> posts.getCount() == 2);
			tap(row(posts, 0));
			Contents contents = next(Contents.class);
			click(contents, R.id.btnDelete);
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			back(contents, board);
			assertEquals(1, board.list.size());
		} finally {
			held.countDown();
		}
		// After the release, the remaining entry, now at index 0, must receive the bitmap of
		// n.jpg.
		waitFor("the thumbnail of the post left", () -> board.list.get(0).bitmap != null);
	}

	@Test
	public void thumbnailsKeepToTheirPostsWhenNewOnesComeOnTop() throws IOException {
		int c1 = addClass("Sunflowers");
		addStudent("KEYS1", "Ann", c1);
		// Only a.jpg is uploaded for c1; the second post is pointed at none.jpg once it is
		// inserted.
		DBHandler.CreateFolder("http://db.example", INSTITUTE, c1, 1);
		thumbnail("" + c1, "a.jpg");
		post(c1, "Picnic on Monday", 1);
		MainListTab tabs = login("KEYS1", MainListTab.class);
		CountDownLatch held = holdThumbnails();
		BulletinList board;
		try {
			tabs.getTabHost().setCurrentTab(1);
			board = (BulletinList) tabs.getCurrentActivity();
			waitFor("the board", () -> board.list.size() == 1);
			StubServer.update("UPDATE content SET filename='none.jpg' WHERE content_id=?", post(c1, "Photos of the picnic", 1));
			tabs.onNewIntent(new Intent().putExtra("Refresh", true).putExtra("bTabBulletin", true));
			// The new post lands on top while the first post's thumbnail is still held, which
			// shifts Picnic to index 1.
			waitFor("the new post on top", () -> board.list.size() == 2);
		} finally {
			held.countDown();
		}
		// The released bitmap must follow Picnic to index 1 and not land on the new post at index
		// 0.
		waitFor("the thumbnail of the first post", () -> board.list.get(1).bitmap != null);
		assertNull(board.list.get(0).bitmap);
	}

	/** A post on a class board, sent (1) or saved (0); returns its id. */
	static int post(int classId, String title, int sent) {
		// Every post gets the same date, the file a.jpg, student_id -1 and content_type 1; the id
		// is read back as the largest content_id, which matches as long as rows are inserted one
		// at a time.
		StubServer.update("INSERT INTO content(student_id, institute_id, division_id, title, dt, filename, content_type, is_sent) VALUES (-1, 12, ?, ?, '2014-03-01 10:00:00', 'a.jpg', 1, ?)", classId, title, sent);
		return (Integer) StubServer.query("SELECT MAX(content_id) FROM content").get(0)[0];
	}

	static boolean served(String path) {
		try {
			return ((HttpURLConnection) new URL("http://db.example/" + path).openConnection()).getResponseCode() == 200;
		} catch (IOException e) {
			return false;
		}
	}

	/** A notice of the seeded institute, sent (1) or saved (0). */
	static void notice(String title, int sent) {
		// Notices use division -1, content_type 2 and the file n.jpg, and are dated a day after
		// the posts.
		StubServer.update("INSERT INTO content(student_id, institute_id, division_id, title, dt, filename, content_type, is_sent) VALUES (-1, 12, -1, ?, '2014-03-02 09:00:00', 'n.jpg', 2, ?)", title, sent);
	}

	/** Opens Writing with a button, takes a photo, types a title, sends and hands the result back. */
	Writing write(Activity from, int button, String title) {
		// The steps run in this order because Writing must be open before the photo is taken, and
		// back hands Writing's result to the screen it came from.
		click(from, button);
		Writing w = next(Writing.class);
		takePhoto(w);
		((EditText) w.findViewById(R.id.title)).setText(title);
		click(w, R.id.send);
		back(w, from);
		return w;
	}

	/** Takes a photo in Writing as the camera screen does: it writes the picture where Writing asked and returns OK. */
	static void takePhoto(Writing w) {
		// Enables the camera feature so that the camera button starts the camera screen for a
		// result.
		shadowOf(w.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		click(w, R.id.camera_btn);
		// The camera screen itself is not run; the path extra of its intent says where Writing
		// expects the picture.
		Intent camera = shadowOf(w).getNextStartedActivityForResult().intent;
		try {
			BufferedImage im = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
			File f = new File(camera.getStringExtra("path"));
			f.getParentFile().mkdirs();
			// A blank 640 by 480 JPEG is written there after its folders are created; an
			// IOException fails the test.
			ImageIO.write(im, "jpg", f);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		// The result carries an empty intent, so Writing has to read the picture from the path it
		// chose.
		shadowOf(w).receiveResult(camera, Activity.RESULT_OK, new Intent());
	}

}
