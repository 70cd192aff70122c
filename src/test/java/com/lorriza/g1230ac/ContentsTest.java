/*
 * Exercises the Contents screen for one post against StubServer, reached from a student's page the
 * way the admin (through MainTab) or the parent (through MainListTab with key KID1) gets there.
 * Each test first seeds a class, a student and a post with uploaded images through post(), which
 * keeps the student id in sid for later queries. Helpers then open the post, edit it in Writing,
 * answer dialogs and read server rows back with one() and StubServer.query. Dialog steps go
 * through dialogAfter and press, so each wait sees a new dialog and the main looper has run before
 * assertions.
 */
package com.lorriza.g1230ac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubePlayer;
import com.lorriza.g1230ac.activity.BulletinListAdmin;
import com.lorriza.g1230ac.activity.Contents;
import com.lorriza.g1230ac.activity.CustomViewPager;
import com.lorriza.g1230ac.activity.ImagePage;
import com.lorriza.g1230ac.activity.Intro;
import com.lorriza.g1230ac.activity.MainList;
import com.lorriza.g1230ac.activity.MainListTab;
import com.lorriza.g1230ac.activity.MainTab;
import com.lorriza.g1230ac.activity.Writing;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * A post on a student's page, opened in Contents from the page (MainList) as the admin or the parent
 * reaches it: edit, delete, share, blog, feedback and reply, its photos full screen, YouTube posts.
 */
public class ContentsTest extends AppTest {
	/**
	 * Server base URL used for DBHandler calls and for fetching uploaded images.
	 */
	static final String HOST = "http://db.example";
	/**
	 * Student id set by post() or by the tests that add the student themselves; server queries
	 * filter on it.
	 */
	int sid;

	/** A class, a student with key KID1, and a post with more extra pictures uploaded as Writing uploads them. */
	String post(String title, int more) throws Exception {
		// Adds class Rose and student KID1 Mina, then prepares the student's folder on the server.
		sid = addStudent("KID1", "Mina", addClass("Rose"));
		DBHandler.CreateFolder(HOST, INSTITUTE, sid, 2);
		// The name is the post's date plus the student id, e.g. sid 7 gives
		// 2014_03_03_10_00_00_7.jpg under images/<INSTITUTE>/7/.
		String fname = "2014_03_03_10_00_00_" + sid + ".jpg", dir = "images/" + INSTITUTE + "/" + sid + "/";
		String jpg = jpeg(300, 200).getPath();
		// The same 300 by 200 JPEG goes into the student folder and its small and large subfolders
		// as the post's main picture.
		for (String d : new String[] { dir, dir + "small/", dir + "large/" })
			Helper.uploadFile(jpg, d, fname, false);
		// Extra pictures go only to large and are numbered from 1, so more = 2 adds files ending
		// _1.jpg and _2.jpg.
		for (int i = 1; i <= more; i++)
			Helper.uploadFile(jpg, dir + "large/", fname.replace(".jpg", "_" + i + ".jpg"), true);
		// more is passed to InsertContent and comes back as the post's MorePicCount.
		DBHandler.InsertContent(HOST, sid, INSTITUTE, -1, title, "2014-03-03 10:00:00", fname, 0, more, 0);
		return dir + fname;
	}

	static File jpeg(int w, int h) throws Exception {
		File f = File.createTempFile("pic", ".jpg");
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", f);
		return f;
	}

	/** A photo in the device's gallery, as the picker hands it back. */
	Uri galleryPhoto() throws Exception {
		ContentValues v = new ContentValues();
		v.put(MediaStore.Images.Media.DISPLAY_NAME, "pick.jpg");
		// The insert creates a media row whose DATA column names a file path; that path is created
		// and filled with an 800 by 600 JPEG, so the picker's URI resolves to a real image.
		Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
		Cursor c = app.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		c.moveToFirst();
		File f = new File(c.getString(0));
		c.close();
		f.getParentFile().mkdirs();
		Files.copy(jpeg(800, 600).toPath(), f.toPath());
		return uri;
	}

	static boolean served(String path) {
		try {
			// Only a 200 response counts as served; a connection failure fails the test rather
			// than reading as absent, so the waits for images to disappear cannot pass on a
			// network error.
			return ((HttpURLConnection) new URL(HOST + "/" + path).openConnection()).getResponseCode() == 200;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The admin opens the student's page from Main and the newest post on it. */
	Contents adminOpensPost() {
		return opensPost(adminOpensPage(launch()));
	}

	MainList adminOpensPage(Intro intro) {
		typeKey(intro, StubServer.ADMIN_KEY);
		MainTab tab = next(MainTab.class);
		// Waits until the list has more than one row, then taps row 1, the first row under the top
		// one, to open the student's page.
		ExpandableListView students = (ExpandableListView) tab.getCurrentActivity().findViewById(R.id.iv_member);
		waitFor("the student row", () -> students.getChildCount() > 1);
		tap(students.getChildAt(1));
		return next(MainList.class);
	}

	/** The parent logs in and opens the newest post on the child's page. */
	Contents parentOpensPost() {
		// The parent's MainListTab opens on the child's page, so its current activity is that
		// MainList.
		return opensPost((MainList) login("KID1", MainListTab.class).getCurrentActivity());
	}

	Contents opensPost(MainList page) {
		// Child 0 is the newest post.
		waitFor("the posts", () -> page.mListView.getChildCount() > 0);
		tap(page.mListView.getChildAt(0));
		return next(Contents.class);
	}

	static boolean shown(Activity a, int id) {
		return a.findViewById(id).isShown();
	}

	/** Waits for a dialog other than the one shown before and returns it. */
	static AlertDialog dialogAfter(AlertDialog before) {
		// Accepts a null before for the first dialog; the loops pass back the last dialog, so each
		// round waits for a fresh one.
		waitFor("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != before && ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message(AlertDialog d) {
		return shadowOf(d).getMessage().toString();
	}

	static void confirm(AlertDialog d) {
		press(d, AlertDialog.BUTTON_POSITIVE);
	}

	static void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		// Idling the main looper runs the work the click posted before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void type(Activity a, int field, String text, int button) {
		((EditText) a.findViewById(field)).setText(text);
		click(a, button);
	}

	Writing edit(Contents contents) {
		click(contents, R.id.btnModify);
		return next(Writing.class);
	}

	String string(int id) {
		return app.getString(id);
	}

	@Test
	public void adminModifiesPostThenDeletesItWithItsImages() throws Exception {
		String pic = post("First day", 1);
		Contents contents = adminOpensPost();
		Writing writing = edit(contents);
		// When editing, Writing opens with the stored title and without the contents_save control.
		assertEquals("First day", text(writing, R.id.title));
		assertTrue(!shown(writing, R.id.contents_save));
		type(writing, R.id.title, "First day at school", R.id.send);
		back(writing, contents);
		assertEquals("First day at school", text(contents, R.id.title));
		// The new title must show in Contents and be stored on the server.
		assertEquals("First day at school", one("SELECT title FROM content WHERE student_id=?", sid));
		tap(contents.findViewById(R.id.imgView));
		// The full-screen picture intent carries MorePicCount 1, the extra count post() was given.
		assertEquals(1, shadowOf(contents).getNextStartedActivity().getIntExtra("MorePicCount", -1));

		// For a pic of images/<I>/7/x.jpg, large is images/<I>/7/large/x.jpg and extra is
		// images/<I>/7/large/x_1.jpg.
		String large = pic.replace(sid + "/", sid + "/large/"), extra = large.replace(".jpg", "_1.jpg");
		assertTrue(served(pic) && served(large) && served(extra));
		click(contents, R.id.btnDelete);
		confirm(ShadowAlertDialog.getLatestAlertDialog());
		// Confirming deletes the post, finishes Contents with bDeleted, removes the row and brings
		// contents_count to 0; the images are removed asynchronously, hence the wait.
		waitFor("Contents to close", contents::isFinishing);
		assertTrue(shadowOf(contents).getResultIntent().getBooleanExtra("bDeleted", false));
		assertEquals(0, StubServer.query("SELECT * FROM content WHERE student_id=?", sid).size());
		assertEquals(0, one("SELECT contents_count FROM student WHERE student_id=?", sid));
		waitFor("the images to go", () -> !served(pic) && !served(large) && !served(extra));
	}

	@Test
	public void modifyingWithNewPhotoUploadsItUnderNewName() throws Exception {
		String old = post("First day", 0);
		Contents contents = adminOpensPost();
		Writing writing = edit(contents);
		// The album button starts an ACTION_PICK, and its result is a gallery URI backed by a real
		// file.
		click(writing, R.id.album_btn);
		Intent pick = shadowOf(writing).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(writing).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(galleryPhoto()));
		click(writing, R.id.send);
		back(writing, contents);
		String fname = (String) one("SELECT filename FROM content WHERE student_id=?", sid), dir = "images/" + INSTITUTE + "/" + sid + "/";
		// The new picture is stored under a fresh name that still ends with _<sid>.jpg but differs
		// from the old one, in the student folder and both subfolders.
		assertTrue(fname, fname.endsWith("_" + sid + ".jpg") && !old.endsWith(fname));
		assertTrue(served(dir + fname) && served(dir + "small/" + fname) && served(dir + "large/" + fname));
		tap(contents.findViewById(R.id.imgView));
		// The full-screen intent points at the new large file on the image host the app uses, not
		// on HOST.
		assertEquals("http://server.example/" + dir + "large/" + fname, shadowOf(contents).getNextStartedActivity().getStringExtra("detail_image"));
	}

	@Test
	public void modifyingWithTheServerOutOfReachReportsTheFailure() throws Exception {
		post("First day", 0);
		Writing writing = edit(adminOpensPost());
		String port = System.getProperty("http.proxyPort");
		// With the proxy port at 1 the update cannot reach the server; Writing still closes and
		// shows the registerfail toast, and the stored title is unchanged. The finally restores
		// the port.
		System.setProperty("http.proxyPort", "1");
		try {
			type(writing, R.id.title, "First day at school", R.id.send);
			waitFor("Writing to close", writing::isFinishing);
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		assertEquals(string(R.string.registerfail), ShadowToast.getTextOfLatestToast());
		assertEquals("First day", one("SELECT title FROM content WHERE student_id=?", sid));
	}

	@Test
	public void deleteRefusedByServerKeepsPostAndImages() throws Exception {
		String pic = post("First day", 0);
		Contents contents = adminOpensPost();
		// The post is deleted through DBHandler before the screen's own delete, so the screen's
		// request fails; Contents must then show deletefail, stay open and leave the picture
		// served.
		DBHandler.DeleteContentWithSecurity(HOST, (Integer) one("SELECT content_id FROM content WHERE student_id=?", sid), 0, sid);
		click(contents, R.id.btnDelete);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		confirm(ask);
		AlertDialog fail = dialogAfter(ask);
		assertEquals(string(R.string.deletefail), message(fail));
		assertTrue(!contents.isFinishing() && served(pic));
	}

	@Test
	public void adminSharesPostLinkInLongOrShortMessage() throws Exception {
		post("First day", 0);
		Contents contents = adminOpensPost();
		AlertDialog shown = null;
		// Positive picks the long message and negative the short one; each round opens the share
		// chooser again.
		for (int button : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE }) {
			click(contents, R.id.btnSMS);
			shown = dialogAfter(shown);
			assertEquals(string(R.string.howtosms), shadowOf(shown).getTitle());
			press(shown, button);
			Intent chooser = shadowOf(contents).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			assertEquals(string(R.string.choosereceiver), chooser.getStringExtra(Intent.EXTRA_TITLE));
			Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals("text/plain", send.getType());
			// The text is a prefix followed by a link that starts at the first http prefix;
			// positive gives hello + app_name + registrationinfo, and negative gives app_name +
			// news.
			String text = send.getStringExtra(Intent.EXTRA_TEXT), link = text.substring(text.indexOf("http://")).trim();
			assertEquals(button == AlertDialog.BUTTON_POSITIVE ? string(R.string.hello) + string(R.string.app_name) + string(R.string.registrationinfo)
					: string(R.string.app_name) + string(R.string.news), text.substring(0, text.indexOf("http://")));
			// The linked page must show the post's title and an image from a large folder.
			String page = new String(new URL(link).openStream().readAllBytes(), "UTF-8");
			assertTrue(page, page.contains("First day") && page.contains("/large/"));
		}
	}

	@Test
	public void adminPublishesPostToBlogOnceOneIsRegistered() throws Exception {
		post("First day", 0);
		Contents contents = adminOpensPost();
		AlertDialog shown = null;
		// The first round has no blog URL for the institute and gets registerfirst; the update at
		// the end of the round sets one, so the second round gets sendsuccess.
		for (String expect : new String[] { string(R.string.registerfirst), string(R.string.sendsuccess) }) {
			click(contents, R.id.btnBlog);
			shown = dialogAfter(shown);
			assertEquals(string(R.string.settitle), shadowOf(shown).getTitle());
			EditText head = shown.findViewById(R.id.et_content);
			// Special characters are dropped as they are typed: #!? leaves the field empty and
			// shows a nospecialcharacters toast.
			head.setText("#!?");
			assertEquals("", head.getText().toString());
			assertEquals(string(R.string.nospecialcharacters), ShadowToast.getTextOfLatestToast());
			head.setText("Our first day");
			confirm(shown);
			shown = dialogAfter(shown);
			assertEquals(expect, message(shown));
			StubServer.update("UPDATE institute SET blog_url=? WHERE institute_id=?", "http://blog.example/sunrise", INSTITUTE);
		}
		// Only the successful round stores the head in blog_post.
		assertEquals("Our first day", one("SELECT head FROM blog_post WHERE content_id=(SELECT content_id FROM content WHERE student_id=?)", sid));
	}

	@Test
	public void parentLeavesEditsAndDeletesFeedback() throws Exception {
		post("First day", 0);
		Contents contents = parentOpensPost();
		// A parent sees the write box but neither the feedback box nor the modify button.
		assertTrue(shown(contents, R.id.llWrite) && !shown(contents, R.id.llFeedback) && !shown(contents, R.id.btnModify));
		// The apostrophe is stripped, so a' leaves one character and is refused with morethanone,
		// while Thank's is stored as Thanks.
		type(contents, R.id.feedbackField, "a'", R.id.btnFeedbackWrite);
		assertEquals(string(R.string.morethanone), message(ShadowAlertDialog.getLatestAlertDialog()));
		type(contents, R.id.feedbackField, "Thank's", R.id.btnFeedbackWrite);
		waitFor("the comment to be sent", () -> string(R.string.feedbackleft).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Thanks", one("SELECT feedback FROM content WHERE student_id=?", sid));
		assertEquals("Thanks", text(contents, R.id.feedbackText));
		assertTrue(shown(contents, R.id.llFeedback) && !shown(contents, R.id.llWrite));
		// Leaving feedback pushes to the admin: one push_log row on dopush_to_admin with ty 2 and
		// push_type 6 for the student.
		assertEquals(sid, one("SELECT student_id FROM push_log WHERE endpoint='dopush_to_admin' AND ty=2 AND push_type='6'"));

		// Modify fills the field with the current feedback, and the write button saves over it.
		click(contents, R.id.btnFeedbackModify);
		assertEquals("Thanks", text(contents, R.id.feedbackField));
		type(contents, R.id.feedbackField, "Thanks a lot", R.id.btnFeedbackWrite);
		waitFor("the edit", () -> "Thanks a lot".equals(one("SELECT feedback FROM content WHERE student_id=?", sid)));

		// Deleting stores an empty feedback and shows the write box again.
		click(contents, R.id.btnFeedbackDelete);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(R.string.askdelete), shadowOf(ask).getTitle());
		confirm(ask);
		waitFor("the delete", () -> "".equals(one("SELECT feedback FROM content WHERE student_id=?", sid)));
		assertTrue(shown(contents, R.id.llWrite) && !shown(contents, R.id.llFeedback));
	}

	@Test
	public void teacherRepliesToFeedbackAndParentSeesIt() throws Exception {
		post("First day", 0);
		// Feedback is set through DBHandler, so the admin opens a post that already has it.
		DBHandler.UpdateFeedback(HOST, "Thanks", (Integer) one("SELECT content_id FROM content WHERE student_id=?", sid));
		Contents contents = adminOpensPost();
		assertEquals("Thanks", text(contents, R.id.feedbackText));
		// The admin sees only the reply write box; the reply boxes appear after a reply is sent.
		assertTrue(shown(contents, R.id.llWrite4) && !shown(contents, R.id.llFeedback4) && !shown(contents, R.id.llFeedback2));
		// A one-character reply is refused with morethanone, as feedback is.
		type(contents, R.id.feedbackField2, "O", R.id.btnFeedbackWrite2);
		assertEquals(string(R.string.morethanone), message(ShadowAlertDialog.getLatestAlertDialog()));
		type(contents, R.id.feedbackField2, "See you", R.id.btnFeedbackWrite2);
		waitFor("the reply", () -> "See you".equals(one("SELECT feedback2 FROM content WHERE student_id=?", sid)));
		assertTrue(shown(contents, R.id.llFeedback4) && !shown(contents, R.id.llWrite4));
		click(contents, R.id.btnFeedbackModify2);
		assertEquals("See you", text(contents, R.id.feedbackField2));
		type(contents, R.id.feedbackField2, "See you tomorrow", R.id.btnFeedbackWrite2);
		waitFor("the edit", () -> "See you tomorrow".equals(one("SELECT feedback2 FROM content WHERE student_id=?", sid)));
		// The edited reply is pushed on dopush with ty 0, push_type 6 and the student id as akey.
		waitFor("the push", () -> String.valueOf(sid).equals(one("SELECT akey FROM push_log WHERE endpoint='dopush' AND ty=0 AND push_type='6'")));

		// The admin's saved state is wiped so that the parent can log in on the same app instance.
		otherDevice();
		Contents parent = parentOpensPost();
		assertEquals("See you tomorrow", text(parent, R.id.feedbackText2));
		// The parent sees the reply box and its own feedback box, but not llFeedback3.
		assertTrue(shown(parent, R.id.llFeedback4) && !shown(parent, R.id.llFeedback3) && shown(parent, R.id.llFeedback));
	}

	/** The app as freshly installed on another phone. */
	void otherDevice() {
		// Clears the named shared preferences and deletes pref.sto, so nothing saved by the
		// previous login is left.
		app.getSharedPreferences("G1230AC560", Context.MODE_PRIVATE).edit().clear().commit();
		app.deleteFile("pref.sto");
	}

	@Test
	public void parentViewsPhotosFullScreenSavesAndSharesOne() throws Exception {
		// Two extra pictures make three pager pages.
		post("First day", 2);
		Contents contents = parentOpensPost();
		tap(contents.findViewById(R.id.imgView));
		ImagePage page = next(ImagePage.class);
		CustomViewPager pager = page.findViewById(R.id.pager);
		waitFor("the first picture", () -> picture(pager, 0) != null);
		assertNotNull(picture(pager, 0).getBitmap());
		assertEquals(3, pager.getAdapter().getCount());
		assertTrue(shown(page, R.id.slidingTxt));
		File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), string(R.string.app_name));
		// The provider is registered under the media authority, so the saved picture's insert
		// lands in added.
		LegacyMediaStore gallery = Robolectric.buildContentProvider(LegacyMediaStore.class).create("media").get();
		click(page, R.id.btnSave);
		waitFor("the picture to be saved", () -> string(R.string.saved).equals(ShadowToast.getTextOfLatestToast()));
		// Files named temp_ are working copies; exactly one other file must be the saved picture,
		// recorded with its path in DATA and carried by the last broadcast.
		File[] saved = album.listFiles((d, n) -> !n.startsWith("temp_"));
		assertEquals(1, saved.length);
		assertTrue(saved[0].length() > 0);
		assertEquals(saved[0].getPath(), gallery.added.getAsString(MediaStore.Images.Media.DATA));
		assertEquals(Uri.fromFile(saved[0]), shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getData());

		// Page 2 is the third picture; sharing sends it as image/jpeg from a file whose name
		// starts temp_sns_image_2_.
		pager.setCurrentItem(2);
		waitFor("the third picture", () -> picture(pager, 2) != null);
		assertNotNull(picture(pager, 2).getBitmap());
		click(page, R.id.btnShare);
		Intent chooser = shadowOf(page).getNextStartedActivity();
		assertEquals(string(R.string.chooseshare), chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/jpeg", send.getType());
		File shared = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(shared.getName().startsWith("temp_sns_image_2_") && shared.length() > 0);
	}

	@Test
	public void photosLoadAgainWhenTheScreenIsRecreated() throws Exception {
		post("First day", 1);
		tap(parentOpensPost().findViewById(R.id.imgView));
		// Builds ImagePage from the intent Contents started and recreates it; the recreated pager
		// must still have two pages and load the first picture.
		ActivityController<ImagePage> turned = Robolectric.buildActivity(ImagePage.class, shadowOf(app).getNextStartedActivity()).setup().recreate();
		CustomViewPager pager = turned.get().findViewById(R.id.pager);
		assertEquals(2, pager.getAdapter().getCount());
		waitFor("the first picture", () -> picture(pager, 0) != null);
		assertNotNull(picture(pager, 0).getBitmap());
	}

	/**
	 * The device's media store as an app targeting SDK 23 sees it: it takes the file path (_data) it
	 * is given, which Robolectric's own media store refuses as Android 11+ does for newer apps.
	 */
	public static class LegacyMediaStore extends ContentProvider {
		/**
		 * Values of the last insert, checked against the saved file's path.
		 */
		ContentValues added;

		public boolean onCreate() { return true; }

		/**
		 * Returns the given URI with /1 appended as the new row.
		 */
		public Uri insert(Uri uri, ContentValues values) { added = values; return Uri.withAppendedPath(uri, "1"); }

		/**
		 * The remaining operations do nothing; only insert is used.
		 */
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }

		public String getType(Uri uri) { return null; }

		public int delete(Uri uri, String s, String[] a) { return 0; }

		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/** The picture on the pager's page labelled n+1 (its bitmap null when it failed), or null while it loads. */
	static BitmapDrawable picture(CustomViewPager pager, int n) {
		// Pager children are not in page order, so each one is matched by its ImgCount label: n =
		// 2 matches a label starting 3/.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View v = pager.getChildAt(i);
			TextView count = v.findViewById(R.id.ImgCount);
			ViewGroup holder = v.findViewById(R.id.iv_detail_img);
			// An empty holder means the page has not loaded yet.
			if (count.getText().toString().startsWith((n + 1) + "/") && holder.getChildCount() > 0)
				return (BitmapDrawable) ((ImageView) holder.getChildAt(0)).getDrawable();
		}
		return null;
	}

	@Test
	public void adminPostsSharedYouTubeVideoAndItPlaysInContents() {
		sid = addStudent("KID1", "Mina", addClass("Rose"));
		// A text/plain ACTION_SEND carrying a youtu.be link, aimed at Intro the way a share from
		// another app would launch it.
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://youtu.be/Vid_42x").setClass(app, Intro.class);
		// After the admin picks the student, Writing opens with the link's video id and without
		// the photo boxes.
		MainList page = adminOpensPage(Robolectric.buildActivity(Intro.class, share).setup().get());
		Writing writing = next(Writing.class);
		assertEquals("Vid_42x", video(writing));
		assertTrue(!shown(writing, R.id.pbox) && !shown(writing, R.id.bbox));
		type(writing, R.id.title, "Sports day", R.id.send);
		back(writing, page);
		String title = (String) one("SELECT title FROM content WHERE student_id=?", sid);
		// The video is stored in the title: a movieupdate prefix, a link containing ytid=<id>&, a
		// dashed separator, then the typed title; the filename is the fixed movie.jpg path.
		assertTrue(title, title.startsWith(string(R.string.movieupdate)) && title.contains("ytid=Vid_42x&") && title.endsWith("\r\n----------\r\nSports day"));
		assertEquals("../../../movie.jpg", one("SELECT filename FROM content WHERE student_id=?", sid));

		Contents contents = opensPost(page);
		assertEquals("Vid_42x", video(contents));
		assertEquals("Sports day", text(contents, R.id.title));
		// Contents shows only the video and the title, hiding the pictures and the SMS button.
		assertTrue(!shown(contents, R.id.layout_pic) && !shown(contents, R.id.btnSMS));
		// A NOT_PLAYABLE error shows the youtubeupdate dialog.
		contents.onError(YouTubePlayer.ErrorReason.NOT_PLAYABLE);
		assertEquals(string(R.string.youtubeupdate), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	/** The video id the YouTube player stand-in was cued on, or null while it is hidden. */
	static String video(Activity a) {
		View player = a.findViewById(R.id.youtube_view);
		// Reads the text of the player's first child, which holds the cued id.
		return player.isShown() ? ((TextView) ((ViewGroup) player).getChildAt(0)).getText().toString() : null;
	}

	@Test
	public void pictureMissingAtServerIsNeitherSavedNorShared() throws Exception {
		post("First day", 1);
		// The post now claims two extra pictures though only _1 was uploaded, so the third page
		// gets a null bitmap.
		StubServer.update("UPDATE content SET more_pic_count=2");
		tap(parentOpensPost().findViewById(R.id.imgView));
		ImagePage page = next(ImagePage.class);
		CustomViewPager pager = page.findViewById(R.id.pager);
		pager.setCurrentItem(2);
		waitFor("the third page", () -> picture(pager, 2) != null);
		assertNull(picture(pager, 2).getBitmap());
		AlertDialog shown = null;
		// Both save and share on that page show notyetdownloaded.
		for (int button : new int[] { R.id.btnSave, R.id.btnShare }) {
			click(page, button);
			shown = dialogAfter(shown);
			assertEquals(string(R.string.notyetdownloaded), message(shown));
		}
		// No share chooser is started.
		assertEquals(null, shadowOf(page).getNextStartedActivity());
	}

	@Test
	public void modifyingVideoPostKeepsItsVideo() throws Exception {
		sid = addStudent("KID1", "Mina", addClass("Rose"));
		// The stored title as it is built for a video post, with the app's package name in the
		// link and the id Vid_42x.
		String video = string(R.string.movieupdate) + " -> http://play.google.com/store/apps/details?id=" + app.getPackageName() + "&ytid=Vid_42x& \r\n\r\n----------\r\n";
		// InsertContent is given the title URL-encoded; it comes back decoded, as the later
		// equality with video + title shows.
		DBHandler.InsertContent(HOST, sid, INSTITUTE, -1, URLEncoder.encode(video + "Sports day", "UTF-8"), "2014-03-03 10:00:00", "../../../movie.jpg", 0, 0, 0);
		Contents contents = adminOpensPost();
		Writing writing = edit(contents);
		assertEquals("Vid_42x", video(writing));
		assertEquals("Sports day", text(writing, R.id.title));
		type(writing, R.id.title, "Sports day 2014", R.id.send);
		back(writing, contents);
		// Editing the title keeps the video prefix and id.
		assertEquals(video + "Sports day 2014", one("SELECT title FROM content WHERE student_id=?", sid));
		assertEquals("Sports day 2014", text(contents, R.id.title));
		assertEquals("Vid_42x", video(contents));
	}

	@Test
	public void editingNoticePreviewsItsPicture() throws Exception {
		// The notice picture's name ends with the institute id followed by i.jpg, and it is
		// uploaded to Bulletin/All.
		String fname = "2014_03_03_10_00_00_" + INSTITUTE + "i.jpg";
		DBHandler.CreateFolder(HOST, INSTITUTE, -1, 0);
		Helper.uploadFile(jpeg(300, 200).getPath(), "images/" + INSTITUTE + "/Bulletin/All/", fname, false);
		DBHandler.InsertContent(HOST, -1, INSTITUTE, -1, "Holiday", "2014-03-03 10:00:00", fname, 2, 0, 0);
		MainTab tab = login(StubServer.ADMIN_KEY, MainTab.class);
		// The notice tab is opened by clicking its tab view.
		tab.getTabWidget().getChildTabViewAt(2).performClick();
		ListView notices = ((BulletinListAdmin) tab.getCurrentActivity()).mListView;
		waitFor("the notice", () -> notices.getChildCount() > 0);
		tap(notices.getChildAt(0));
		Contents contents = next(Contents.class);
		Writing writing = edit(contents);
		// Writing must preview the notice's picture as a real bitmap.
		assertNotNull(((BitmapDrawable) ((ImageView) writing.findViewById(R.id.photo)).getDrawable()).getBitmap());
	}
}
