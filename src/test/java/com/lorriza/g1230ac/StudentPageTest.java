/*
 * Runs the student page end to end under Robolectric against the stub server. Each test seeds rows
 * through StubServer.update or the AppTest helpers, logs in with the admin key or a parent's key,
 * and moves through Main, MainList, Writing, Contents, the gallery and the camera by clicks. It
 * then checks the screens, the server's tables and the image sizes the server hands out. Two
 * pieces stand in for the phone: a MediaStore provider registered before every test under the
 * "media" authority, and a Camera shadow that hands over a blank JPEG. Where the app finishes its
 * work later, the tests wait with waitFor.
 */
package com.lorriza.g1230ac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorriza.g1230ac.activity.CameraPreview;
import com.lorriza.g1230ac.activity.CameraViewActivity;
import com.lorriza.g1230ac.activity.Contents;
import com.lorriza.g1230ac.activity.CustomGalleryActivity;
import com.lorriza.g1230ac.activity.Main;
import com.lorriza.g1230ac.activity.MainList;
import com.lorriza.g1230ac.activity.MainListTab;
import com.lorriza.g1230ac.activity.MainTab;
import com.lorriza.g1230ac.activity.Writing;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The student page: reading, writing, photos, macros, history, sending later. */
@Config(shadows = StudentPageTest.DeviceCamera.class)
public class StudentPageTest extends AppTest {

	/** The phone's MediaStore images: a row per picture file, newest first. */
	public static class Media extends ContentProvider {
		/**
		 * The list is static so that tests can read what the app inserted through Media.paths. A
		 * picture's row id is its index plus one. onCreate clears the list whenever phone() sets
		 * the provider up again.
		 */
		static final List<String> paths = new ArrayList<String>();

		public boolean onCreate() {
			paths.clear();
			return true;
		}

		public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
			// Rows run from the highest id down, so the newest picture comes first. A URI ending
			// in a number gives only that id: ".../2" gives the second inserted path, and any
			// other URI lists them all. Selection, arguments and sort order are ignored.
			// MatrixCursor's add(column, value) fills only the columns in the projection.
			MatrixCursor c = new MatrixCursor(cols);
			for (int id = paths.size(); id >= 1; id--)
				if (!uri.getLastPathSegment().matches("\\d+") || uri.getLastPathSegment().equals("" + id))
					c.newRow().add(MediaStore.Images.Media.DATA, paths.get(id - 1)).add(MediaStore.Images.Media._ID, id);
			return c;
		}

		public Uri insert(Uri uri, ContentValues v) {
			paths.add(v.getAsString(MediaStore.Images.Media.DATA));
			// The returned URI ends in the new row's id, which query then matches: the first
			// insert gives ".../1".
			return Uri.withAppendedPath(uri, "" + paths.size());
		}

		public String getType(Uri uri) { return "image/jpeg"; }
		/**
		 * Deletes and updates change nothing and report zero rows.
		 */
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/** Robolectric's camera, handing over its picture as a device does: a 640x480 JPEG. */
	@Implements(Camera.class)
	public static class DeviceCamera extends ShadowCamera {
		/**
		 * Holds the last camera opened, so tests can reach its shadow to check previewing and to
		 * fire the autofocus callback.
		 */
		static Camera opened;
		@RealObject Camera camera;

		@Implementation
		protected static Camera open() {
			// Every open() call opens camera 0 through Robolectric and records it.
			return opened = ShadowCamera.open(0);
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			// Only the JPEG callback is called, synchronously, with a blank 640x480 image. The
			// shutter and raw callbacks are never called.
			jpeg.onPictureTaken(jpeg(640, 480), camera);
		}
	}

	@Before
	public void phone() {
		// MediaStore image URIs use the "media" authority, so the app's gallery queries and
		// inserts reach Media.
		Robolectric.setupContentProvider(Media.class, "media");
	}

	static byte[] jpeg(int w, int h) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The JPEG keeps the requested width and height, and the tests later compare the sizes
			// the server hands out against these numbers.
			ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", out);
			return out.toByteArray();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** A w x h picture on the phone, in the MediaStore; its content URI. */
	Uri photo(String name, int w, int h) throws Exception {
		// The file goes into the app's external files directory. Only its absolute path goes into
		// the MediaStore, as the DATA column that Media hands back.
		File f = new File(app.getExternalFilesDir(null), name);
		java.nio.file.Files.write(f.toPath(), jpeg(w, h));
		ContentValues v = new ContentValues();
		v.put(MediaStore.Images.Media.DATA, f.getAbsolutePath());
		return app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
	}

	/** The size of a picture the server holds, e.g. "90x90"; null when there is none. */
	static String served(String path) throws Exception {
		try {
			// ImageIO.read throws IIOException when the URL can't be opened, for example after the
			// picture was deleted; that case gives null.
			BufferedImage im = ImageIO.read(new URL("http://content.example/" + path));
			return im.getWidth() + "x" + im.getHeight();
		} catch (javax.imageio.IIOException e) {
			return null;
		}
	}

	/**
	 * Writes one post for student sid in institute 12 straight into the database and raises the
	 * student's counters. contents_count always goes up by 1; save_count goes up by 1 - sent, so
	 * an unsent post (sent 0) adds 1 and a sent one adds 0. byParent 1 marks the post as written
	 * by a parent.
	 */
	static void post(int sid, String title, int sent, int byParent) {
		StubServer.update("INSERT INTO content(student_id, institute_id, division_id, title, dt, filename, content_type, is_sent, by_parent)"
				+ " VALUES (?,12,-1,?,'2014-03-01 10:00:00','p.jpg',0,?,?)", sid, title, sent, byParent);
		StubServer.update("UPDATE student SET contents_count=contents_count+1, save_count=save_count+? WHERE student_id=?", 1 - sent, sid);
	}

	static View row(ListView lv, int i) {
		// Builds the row view straight from the adapter with no view to reuse, so rows can be
		// checked without a layout pass.
		return lv.getAdapter().getView(i, null, lv);
	}

	static int drawable(android.graphics.drawable.Drawable d) {
		// Gives the resource id the drawable was created from, so tests can compare it with
		// R.drawable ids.
		return shadowOf(d).getCreatedFromResId();
	}

	static String dialogText() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Uses the dialog's message, or its title when the message is empty.
		return (shadowOf(d).getMessage().length() > 0 ? shadowOf(d).getMessage() : shadowOf(d).getTitle()).toString();
	}

	static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the work posted by the button's handler run before the test
		// goes on.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	static void title(Writing w, String text) {
		((EditText) w.findViewById(R.id.title)).setText(text);
	}

	/** Picks a picture in the phone's gallery for Writing. */
	static void pick(Writing w, Uri picture) {
		click(w, R.id.album_btn);
		// Answers the gallery intent that Writing started as the gallery app would: RESULT_OK,
		// with the picture URI as data.
		Intent pick = shadowOf(w).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(w).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
	}

	Main admin() {
		// After the admin logs in, the tab activity's current screen is Main.
		return (Main) login(StubServer.ADMIN_KEY, MainTab.class).getCurrentActivity();
	}

	static View student(Main main) {
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.iv_member);
		// Gives the view for child 0 of group 0, the first student of the first class, built
		// straight from the adapter.
		return list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
	}

	/** Opens the first student's page from Main and waits for its n rows. */
	MainList page(Main main, int n) {
		tap(student(main));
		MainList page = next(MainList.class);
		// The page is ready when the list has n rows and the loading view is GONE. With n 0, the
		// test only waits for loading to end.
		waitFor("the page", () -> page.list.size() == n && page.findViewById(R.id.loading).getVisibility() == View.GONE);
		return page;
	}

	Writing writing(MainList page) {
		click(page, R.id.btnWriting);
		return next(Writing.class);
	}

	@Test
	public void parentReadsThePageAndOpensAPost() {
		int sid = addStudent("KIDKEY0001", "Mina", addClass("Sun"));
		// With 17 sent posts, the first load brings 15 posts plus a row flagged bMore at index 15,
		// 16 rows in all. Showing that row loads the rest, and the flagged row makes way for them,
		// giving 17.
		for (int n = 1; n <= 17; n++)
			post(sid, "post " + n, 1, 0);
		// Only post 17 has feedback, so only row 0 shows re_feedback.
		StubServer.update("UPDATE content SET feedback2='Thank you!' WHERE title='post 17'");
		MainListTab tab = login("KIDKEY0001", MainListTab.class);
		MainList page = (MainList) tab.getCurrentActivity();
		waitFor("the first page", () -> page.list.size() == 16);
		assertEquals("post 17", page.list.get(0).title);
		assertTrue(page.list.get(15).bMore);
		assertEquals(View.VISIBLE, row(page.mListView, 0).findViewById(R.id.re_feedback).getVisibility());
		assertEquals(View.GONE, row(page.mListView, 1).findViewById(R.id.re_feedback).getVisibility());
		page.mListView.setSelection(15);
		waitFor("the second page", () -> page.list.size() == 17);
		assertEquals("post 1", page.list.get(16).title);

		post(sid, "post 18", 1, 0);
		// A new intent with the Refresh extra reloads the list, which puts post 18 on top.
		tab.onNewIntent(new Intent().putExtra("Refresh", true));
		waitFor("the new post", () -> page.list.size() == 18);
		assertEquals("post 18", page.list.get(0).title);

		// Row 1 is post 17 now that post 18 is first. Opening it hides llbtns for the parent and
		// raises view_count on the server.
		tap(row(page.mListView, 1));
		Contents post = next(Contents.class);
		assertEquals("post 17", ((TextView) post.findViewById(R.id.title)).getText().toString());
		assertEquals(View.GONE, post.findViewById(R.id.llbtns).getVisibility());
		waitFor("the view counted", () -> Integer.valueOf(1).equals(one("SELECT view_count FROM content WHERE title='post 17'")));
		post.onBackPressed();
		back(post, page);
		// Back on the page, the row's review count shows the one view.
		assertEquals(1, page.list.get(1).review);
	}

	@Test
	public void adminOpensAStudentsPageAndReturnsWithTheCounts() {
		int sid = addStudent("KIDKEY0002", "Jun", addClass("Moon"));
		// One unsent post, counted in save_count, and one sent post by a parent. With these, the
		// student's icon is R.drawable.waiting.
		post(sid, "kept for later", 0, 0);
		post(sid, "from mom", 1, 1);
		Main main = admin();
		assertEquals(R.drawable.waiting, drawable(student(main).findViewById(R.id.iv_enter).getBackground()));
		MainList page = page(main, 2);
		// Row 0 is the parent's sent post, with no save mark and the re_icon2 feedback icon; row
		// 1, the unsent one, shows the save mark.
		assertEquals(View.GONE, row(page.mListView, 0).findViewById(R.id.save_indicator).getVisibility());
		assertEquals(R.drawable.re_icon2, drawable(((ImageView) row(page.mListView, 0).findViewById(R.id.re_feedback)).getDrawable()));
		assertEquals(View.VISIBLE, row(page.mListView, 1).findViewById(R.id.save_indicator).getVisibility());

		// a post without a photo shows the server's nophoto picture
		Writing w = writing(page);
		title(w, "Field trip tomorrow");
		click(w, R.id.send);
		back(w, page);
		assertEquals(app.getString(R.string.sendsuccess), ShadowToast.getTextOfLatestToast());
		// Sent without a photo, the post gets the relative nophoto path both in the list and on
		// the server.
		assertEquals("../../../nophoto.jpg", page.list.get(0).fileName);
		assertEquals("../../../nophoto.jpg", one("SELECT filename FROM content WHERE title='Field trip tomorrow'"));

		page.onBackPressed();
		assertFalse("the list is fetched behind a progress", page.isFinishing());
		back(page, main);
		// The count is 3: the two seeded posts plus the one just sent.
		assertEquals(app.getString(R.string.numcontents) + "  3", ((TextView) student(main).findViewById(R.id.count_text)).getText().toString());
	}

	@Test
	public void adminSendsAPhotoFromTheGallery() throws Exception {
		// The 800x600 picture is rotated once before sending, so the large copy is 600x800.
		Uri pic = photo("a.jpg", 800, 600);
		int sid = addStudent("KIDKEY0003", "Jun", addClass("Moon"));
		MainList page = page(admin(), 0);
		Writing w = writing(page);
		title(w, "Painting day");
		pick(w, pic);
		// Rotate is shown for a single picked picture; after several are picked it is INVISIBLE.
		assertEquals(View.VISIBLE, w.findViewById(R.id.btnRotate).getVisibility());
		click(w, R.id.btnRotate);
		click(w, R.id.send);
		Intent sent = back(w, page);
		assertEquals(app.getString(R.string.sendsuccess), ShadowToast.getTextOfLatestToast());
		String f = sent.getStringExtra("FileName"), dir = "images/12/" + sid + "/";
		// The server keeps three copies under images/12/<sid>/. The small copy is 90x90. The main
		// copy fits 512 on the long side: 600x800 times 512/800 gives 384x512. The large copy
		// keeps 600x800.
		assertEquals("90x90", served(dir + "small/" + f));
		assertEquals("384x512", served(dir + f));
		assertEquals("600x800", served(dir + "large/" + f));
		assertEquals("Painting day", page.list.get(0).title);
		// The list thumbnail arrives only after the post shows up.
		waitFor("the thumbnail", () -> page.list.get(0).bitmap != null);
		assertEquals(f, one("SELECT filename FROM content WHERE title='Painting day' AND is_sent=1 AND by_parent=0"));
		// Sending logs a dopush whose akey holds the student id as text.
		waitFor("the push", () -> ("" + sid).equals(one("SELECT akey FROM push_log WHERE endpoint='dopush' AND ty=0 AND push_type='0'")));
	}

	@Test
	public void severalPhotosKeepTheirCoverAndOrder() throws Exception {
		// The gallery grid lists pictures newest first, as Media's query does: position 0 is p3, 1
		// is p2 and 2 is p1.
		photo("p1.jpg", 100, 200);
		photo("p2.jpg", 300, 200);
		photo("p3.jpg", 400, 100);
		int sid = addStudent("KIDKEY0004", "Jun", addClass("Moon"));
		MainList page = page(admin(), 0);
		Writing w = writing(page);
		click(w, R.id.album2_btn);
		CustomGalleryActivity g = next(CustomGalleryActivity.class);
		// Pressing OK with nothing picked returns to Writing with the choosemorethanoneimage
		// dialog.
		click(g, R.id.btnGalleryOk);
		back(g, w);
		assertEquals(app.getString(R.string.choosemorethanoneimage), dialogText());

		click(w, R.id.album2_btn);
		g = next(CustomGalleryActivity.class);
		GridView grid = (GridView) g.findViewById(R.id.gridGallery);
		grid.performItemClick(null, 2, 2); // p1 first
		grid.performItemClick(null, 1, 1);
		grid.performItemClick(null, 1, 1); // p2 picked and put back
		grid.performItemClick(null, 0, 0); // p3 second
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 1, 1); // p2 third, the cover
		click(g, R.id.btnGalleryOk);
		back(g, w);
		// With several pictures, rotate is INVISIBLE rather than GONE.
		assertEquals(View.INVISIBLE, w.findViewById(R.id.btnRotate).getVisibility());
		click(w, R.id.send);
		String f = back(w, page).getStringExtra("FileName"), large = "images/12/" + sid + "/large/";
		// The cover p2 becomes the main file, and the other two follow in pick order as _1 (p1)
		// and _2 (p3), so more_pic_count is 2.
		assertEquals(2, one("SELECT more_pic_count FROM content"));
		assertEquals("512x512", served("images/12/" + sid + "/" + f));
		assertEquals("300x200", served(large + f));
		assertEquals("100x200", served(large + f.replace(".jpg", "_1.jpg")));
		assertEquals("400x100", served(large + f.replace(".jpg", "_2.jpg")));
	}

	@Test
	public void cameraPhoto() throws Exception {
		int sid = addStudent("KIDKEY0005", "Jun", addClass("Moon"));
		MainList page = page(admin(), 0);
		Writing w = writing(page);
		click(w, R.id.camera_btn);
		// Without the camera system feature, the camera button only shows the cameraunavailable
		// dialog.
		assertEquals(app.getString(R.string.cameraunavailable), dialogText());

		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		click(w, R.id.camera_btn);
		CameraViewActivity cam = next(CameraViewActivity.class);
		CameraPreview preview = (CameraPreview) ((ViewGroup) cam.findViewById(R.id.camera_preview)).getChildAt(0);
		// The test calls surfaceCreated itself, which starts the preview on DeviceCamera.opened.
		preview.surfaceCreated(preview.getHolder());
		assertTrue(shadowOf(DeviceCamera.opened).isPreviewing());
		click(cam, R.id.button_capture);
		// Capturing goes through autofocus. A successful callback makes takePicture hand over the
		// 640x480 JPEG, and the photo view appears.
		shadowOf(DeviceCamera.opened).invokeAutoFocusCallback(true, DeviceCamera.opened);
		assertEquals(View.VISIBLE, cam.findViewById(R.id.photo_view).getVisibility());
		click(cam, R.id.button_save);
		back(cam, w);
		// Saving puts the picture into Media as one row.
		assertEquals(1, Media.paths.size());
		click(w, R.id.send);
		String f = back(w, page).getStringExtra("FileName");
		assertEquals("640x480", served("images/12/" + sid + "/large/" + f));
		// The large copy keeps 640x480. The main copy fits 512 on the long side: 480 times 512/640
		// gives 384.
		assertEquals("512x384", served("images/12/" + sid + "/" + f));
	}

	@Test
	public void cameraAfterSwitchingAwayAFailedSaveAndTurningThePhone() throws Exception {
		int sid = addStudent("KIDKEY0008", "Jun", addClass("Moon"));
		click(page(admin(), 0), R.id.btnWriting);
		// Writing is kept as a controller so the test can recreate it later.
		ActivityController<Writing> writing = Robolectric.buildActivity(Writing.class, shadowOf(app).getNextStartedActivity()).setup();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		click(writing.get(), R.id.camera_btn);
		ActivityController<CameraViewActivity> away = Robolectric.buildActivity(CameraViewActivity.class, shadowOf(writing.get()).getNextStartedActivity()).setup();
		// The camera goes through pause, stop, restart, start and resume, as when the user
		// switches away and back, before it captures.
		CameraViewActivity cam = away.pause().stop().restart().start().resume().get();
		click(cam, R.id.button_capture);
		shadowOf(DeviceCamera.opened).invokeAutoFocusCallback(true, DeviceCamera.opened);
		// Deleting the folder of the path extra makes the save fail. File.delete removes only an
		// empty folder, so nothing has been written there yet.
		assertTrue(new File(cam.getIntent().getStringExtra("path")).getParentFile().delete());
		click(cam, R.id.button_save);
		waitFor("the camera to close", cam::isFinishing);
		// A failed save finishes with RESULT_CANCELED and adds nothing to Media.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cam).getResultCode());
		assertTrue(Media.paths.isEmpty());

		click(writing.get(), R.id.camera_btn);
		ShadowActivity.IntentForResult shot = shadowOf(writing.get()).getNextStartedActivityForResult();
		cam = Robolectric.buildActivity(CameraViewActivity.class, shot.intent).setup().get();
		// The camera's result goes to the recreated Writing with the saved request code and no
		// data intent, and the post still gets the 640x480 picture.
		writing.recreate(); // the phone turned while the camera was open
		click(cam, R.id.button_capture);
		shadowOf(DeviceCamera.opened).invokeAutoFocusCallback(true, DeviceCamera.opened);
		click(cam, R.id.button_save);
		waitFor("the picture to be saved", cam::isFinishing);
		shadowOf(writing.get()).callOnActivityResult(shot.requestCode, shadowOf(cam).getResultCode(), null);
		click(writing.get(), R.id.send);
		waitFor("the post to be sent", writing.get()::isFinishing);
		assertEquals("640x480", served("images/12/" + sid + "/large/" + one("SELECT filename FROM content")));
	}

	@Test
	public void adminSavesAPostAndSendsItLater() {
		int sid = addStudent("KIDKEY0006", "Jun", addClass("Moon"));
		Main main = admin();
		MainList page = page(main, 0);
		Writing w = writing(page);
		title(w, "Concert photos soon");
		// Saving instead of sending keeps the post unsent, raises save_count to 1 and logs no
		// push.
		click(w, R.id.contents_save);
		back(w, page);
		assertEquals(app.getString(R.string.savesuccess), ShadowToast.getTextOfLatestToast());
		assertEquals(0, page.list.get(0).isSent);
		assertEquals(1, one("SELECT save_count FROM student"));
		assertNull(one("SELECT 1 FROM push_log"));

		tap(row(page.mListView, 0));
		Contents post = next(Contents.class);
		// Only an unsent post shows btnTrans. Pressing it sends the post, sets is_sent, clears the
		// save mark and logs the dopush.
		assertEquals(View.VISIBLE, post.findViewById(R.id.btnTrans).getVisibility());
		click(post, R.id.btnTrans);
		back(post, page);
		assertEquals(1, page.list.get(0).isSent);
		assertEquals(View.GONE, row(page.mListView, 0).findViewById(R.id.save_indicator).getVisibility());
		assertEquals(1, one("SELECT is_sent FROM content"));
		assertEquals("" + sid, one("SELECT akey FROM push_log WHERE endpoint='dopush' AND ty=0"));

		page.onBackPressed();
		back(page, main);
		// With nothing left unsent, the student's icon is R.drawable.nw rather than waiting.
		assertEquals(R.drawable.nw, drawable(student(main).findViewById(R.id.iv_enter).getBackground()));
	}

	@Test
	public void parentPostsAPhotoThenEditsAndDeletesIt() throws Exception {
		Uri pic = photo("kid.jpg", 600, 800);
		int sid = addStudent("KIDKEY0007", "Mina", addClass("Sun"));
		MainList page = (MainList) login("KIDKEY0007", MainListTab.class).getCurrentActivity();
		waitFor("the page", () -> page.findViewById(R.id.loading).getVisibility() == View.GONE);
		Writing w = writing(page);
		// A parent's Writing hides save, history and macros.
		for (int id : new int[] { R.id.contents_save, R.id.history, R.id.macro })
			assertEquals(View.GONE, w.findViewById(id).getVisibility());
		title(w, "Our weekend");
		click(w, R.id.send);
		// A parent has to pick a photo: sending with only a title shows the mustpickphoto dialog.
		assertEquals(app.getString(R.string.mustpickphoto), dialogText());
		pick(w, pic);
		click(w, R.id.send);
		String f = back(w, page).getStringExtra("FileName");
		assertEquals(1, page.list.get(0).bPar);
		assertEquals(1, one("SELECT by_parent FROM content WHERE filename=?", f));
		assertEquals("600x800", served("images/12/" + sid + "/large/" + f));
		// A parent's post logs dopush_to_admin with ty 3 and push_type 6, keyed by student_id.
		assertEquals(sid, one("SELECT student_id FROM push_log WHERE endpoint='dopush_to_admin' AND ty=3 AND push_type='6'"));

		// The page is not reloaded, so row 0 is still the parent's post. The newer post only
		// matters for the delete check below.
		post(sid, "a teacher's newer post", 1, 0);
		tap(row(page.mListView, 0));
		Contents post = next(Contents.class);
		assertEquals(View.VISIBLE, post.findViewById(R.id.btnModify).getVisibility());
		click(post, R.id.btnModify);
		Writing edit = next(Writing.class);
		assertEquals("Our weekend", ((EditText) edit.findViewById(R.id.title)).getText().toString());
		title(edit, "Our long weekend");
		click(edit, R.id.send);
		back(edit, post);
		assertEquals("Our long weekend", ((TextView) post.findViewById(R.id.title)).getText().toString());
		// Editing keeps the same image filename.
		assertEquals(f, one("SELECT filename FROM content WHERE title='Our long weekend'"));

		click(post, R.id.btnDelete);
		confirm();
		back(post, page);
		// Deleting removes only this post, empties the page list and removes the large image from
		// the server, so served gives null.
		assertEquals(0, page.list.size());
		assertEquals("a teacher's newer post", one("SELECT title FROM content"));
		assertNull(served("images/12/" + sid + "/large/" + f));
	}

	@Test
	public void titleMacros() {
		// Phrases list newest first, so phrase 19 is on top. The one added below becomes id 20,
		// which is the most allowed: a 21st shows nomoreregistration and is not added.
		for (int n = 1; n <= 19; n++)
			StubServer.update("INSERT INTO macro(institute_id, macro_text) VALUES (12, ?)", "phrase " + n);
		addStudent("KIDKEY0008", "Jun", addClass("Moon"));
		Writing w = writing(page(admin(), 0));
		click(w, R.id.macro);
		waitFor("the phrases", () -> ShadowDialog.getLatestDialog() != null);
		Dialog d = ShadowDialog.getLatestDialog();
		ListView list = (ListView) d.findViewById(R.id.macroList);
		assertEquals(19, list.getAdapter().getCount());
		assertEquals("phrase 19", ((TextView) row(list, 0).findViewById(R.id.textTier)).getText().toString());

		((EditText) d.findViewById(R.id.macroInput)).setText("See you tomorrow");
		d.findViewById(R.id.btnAdd).performClick();
		// The add counts as stored once btnAdd is enabled again.
		waitFor("the phrase stored", () -> d.findViewById(R.id.btnAdd).isEnabled());
		assertEquals("See you tomorrow", one("SELECT macro_text FROM macro WHERE macro_id=20"));
		((EditText) d.findViewById(R.id.macroInput)).setText("One too many");
		d.findViewById(R.id.btnAdd).performClick();
		assertEquals(app.getString(R.string.nomoreregistration), dialogText());
		assertEquals(20, list.getAdapter().getCount());

		// Row 0 is the new phrase, id 20. After modify, the row is built again with row() to reach
		// its macroModify field.
		row(list, 0).findViewById(R.id.btn_macro_modify).performClick();
		View edited = row(list, 0);
		((EditText) edited.findViewById(R.id.macroModify)).setText("See you on Monday");
		edited.findViewById(R.id.btn_macro_save).performClick();
		waitFor("the phrase changed", () -> "See you on Monday".equals(one("SELECT macro_text FROM macro WHERE macro_id=20")));

		// Row 1 is now phrase 19, under the new phrase; its delete asks for confirmation.
		row(list, 1).findViewById(R.id.btn_macro_delete).performClick();
		confirm();
		waitFor("the phrase deleted", () -> one("SELECT 1 FROM macro WHERE macro_text='phrase 19'") == null);
		assertEquals(19, list.getAdapter().getCount());

		title(w, "Hello. ");
		tap(row(list, 0));
		// A tapped phrase is appended to the title already typed, and the dialog closes.
		assertEquals("Hello. See you on Monday", ((EditText) w.findViewById(R.id.title)).getText().toString());
		assertFalse(d.isShowing());
	}

	@Test
	public void titleFromTheHistory() {
		int sid = addStudent("KIDKEY0009", "Jun", addClass("Moon"));
		Writing w = writing(page(admin(), 0));
		click(w, R.id.history);
		waitFor("the answer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// With no posts yet, history answers with the nohistory dialog.
		assertEquals(app.getString(R.string.nohistory), dialogText());

		post(sid, "Sports day", 1, 0);
		// For a movie-update title, the history offers only the text after the dashed separator,
		// "Song time". The parent's post is left out, so the list has 2 rows.
		post(sid, app.getString(R.string.movieupdate) + " -> http://x.example/?ytid=abc& \r\n\r\n----------\r\nSong time", 1, 0);
		post(sid, "from mom", 1, 1);
		click(w, R.id.history);
		waitFor("the history", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.historyList) != null);
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.historyList);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Song time", ((TextView) row(list, 0).findViewById(R.id.textTier)).getText().toString());
		tap(row(list, 1));
		assertEquals("Sports day", ((EditText) w.findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void anUnsentTitleIsOfferedNextTime() {
		addStudent("KIDKEY0010", "Jun", addClass("Moon"));
		MainList page = page(admin(), 0);
		Writing w = writing(page);
		title(w, "A long title that was never sent");
		w.onBackPressed();
		// Backing out stores the draft under TEMP in the G1230AC560 preferences. The next Writing
		// asks whether to use it, and confirming fills the title.
		waitFor("the draft kept", () -> app.getSharedPreferences("G1230AC560", Context.MODE_PRIVATE).contains("TEMP"));
		w = writing(page);
		assertEquals(app.getString(R.string.asktousetemp), dialogText());
		confirm();
		assertEquals("A long title that was never sent", ((EditText) w.findViewById(R.id.title)).getText().toString());
	}
}
