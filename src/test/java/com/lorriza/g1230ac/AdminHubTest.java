/*
 * Drives the admin hub end to end against the stub server. Each test seeds classes and students
 * through the app's own requests, logs in, and taps through Main, MemberManage, MemberAssign,
 * GroupAdd and ManagerManageActivity. It then checks both the lists the screens show and the rows
 * the server stores. Screens started for a result are built with next(), and their results are
 * handed back through back(), which pauses and resumes the hub around the delivery. The helpers
 * turn lists into strings such as "[class: a, b]" so that a whole screen can be compared in one
 * assertion.
 */
package com.lorriza.g1230ac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorriza.g1230ac.activity.CustomScheduleView;
import com.lorriza.g1230ac.activity.GroupAdd;
import com.lorriza.g1230ac.activity.GroupListViewActivity;
import com.lorriza.g1230ac.activity.InfoListView;
import com.lorriza.g1230ac.activity.InfoTab;
import com.lorriza.g1230ac.activity.InfoView;
import com.lorriza.g1230ac.activity.Main;
import com.lorriza.g1230ac.activity.MainTab;
import com.lorriza.g1230ac.activity.ManagerManageActivity;
import com.lorriza.g1230ac.activity.MemberAssign;
import com.lorriza.g1230ac.activity.MemberManage;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The admin hub MainTab and the screens it hosts and starts. */
public class AdminHubTest extends AppTest {

	/**
	 * The tall screen lets row() find every student among the laid-out children of the list,
	 * because row() only looks at views that exist on screen.
	 */
	@Test
	@Config(qualifiers = "h1000dp")
	public void browseStudentsByClassAndSort() {
		int sun = addClass("Sun"), moon = addClass("Moon");
		int cody = addStudent("KEYAA1", "Cody", sun), bora = addStudent("KEYAA2", "Bora", sun);
		addStudent("KEYAA3", "Alex", moon);
		// The first student gets five contents, the read flag and activity two days ago. The
		// second gets one content and one save. The third has none.
		StubServer.update("UPDATE student SET contents_count=5, read_flag=1, last_datetime=? WHERE student_id=?", LocalDate.now().minusDays(2) + " 09:00:00", cody);
		StubServer.update("UPDATE student SET contents_count=1, save_count=1 WHERE student_id=?", bora);
		Main main = (Main) login(StubServer.ADMIN_KEY, MainTab.class).getCurrentActivity();
		// Before sorting, the students within each class are listed by name.
		assertEquals("[Sun: Bora, Cody, Moon: Alex]", classes(main));
		View row = row(main, "Cody");
		// A student with contents, the read flag and a recent date shows d02 and ooo, and the
		// count text ends with two spaces and the count.
		assertEquals(R.drawable.d02, shadowOf(row.findViewById(R.id.iv_enter).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.ooo, shadowOf(row.findViewById(R.id.iv_confirm).getBackground()).getCreatedFromResId());
		assertTrue(((TextView) row.findViewById(R.id.count_text)).getText().toString().endsWith("  5"));
		assertEquals(R.drawable.waiting, shadowOf(row(main, "Bora").findViewById(R.id.iv_enter).getBackground()).getCreatedFromResId());
		assertEquals(main.getString(R.string.nocontents), ((TextView) row(main, "Alex").findViewById(R.id.tv_date)).getText().toString());

		// The sort tap's new order appears only after queued work runs, so the test waits for the
		// order instead of asserting at once. The choice is kept in shared preferences as
		// bNameSort false.
		click(main, R.id.btn_sorting);
		waitFor("writing order", () -> classes(main).equals("[Sun: Cody, Bora, Moon: Alex]"));
		assertFalse(app.getSharedPreferences("G1230AC560", Context.MODE_PRIVATE).getBoolean("bNameSort", true));
	}

	/**
	 * Covers the quick-action route into MemberManage: copying the key, sharing an invite, sending
	 * a push, opening the attendance page and renaming the student.
	 */
	@Test
	public void manageMemberFromQuickAction() {
		int sun = addClass("Sun");
		addClass("Moon");
		int bora = addStudent("KEYBB1", "Bora", sun);
		MainTab tab = login(StubServer.ADMIN_KEY, MainTab.class);
		Main main = (Main) tab.getCurrentActivity();
		MemberManage mm = manage(main, "Bora");
		assertEquals("KEYBB1", ((TextView) mm.findViewById(R.id.memberKey)).getText().toString());

		click(mm, R.id.btnKeycopy);
		assertEquals("KEYBB1", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(mm.getString(R.string.copytoclipboard), ShadowToast.getTextOfLatestToast());
		click(mm, R.id.btnCopy);
		// The next started activity is a chooser, and the share intent it wraps is its
		// EXTRA_INTENT.
		Intent invite = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(invite.getStringExtra(Intent.EXTRA_TEXT).contains("KEYBB1"));
		click(mm, R.id.btnPush);
		ok();
		// The push is only confirmed by a push_log row whose akey is the student id written as
		// text.
		waitFor("the push", () -> !StubServer.query("SELECT 1 FROM push_log WHERE akey=?", "" + bora).isEmpty());
		click(mm, R.id.btnAttModify);
		WebView page = (WebView) next(InfoView.class).findViewById(R.id.webView);
		// The attendance page opens in InfoView, and its address carries the admin key after k=.
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("http://dbserver2.example/m/changeattendancekey.php?showtitle=0&k=" + StubServer.ADMIN_KEY));

		((EditText) mm.findViewById(R.id.memberName)).setText("Bora Kim");
		click(mm, R.id.btnModify);
		// Once MemberManage's result reaches Main, the list shows the new name and the
		// application's cached student XML holds it too.
		back(tab, main, mm);
		// A class with no students still appears, with nothing after the colon.
		assertEquals("[Sun: Bora Kim, Moon: ]", classes(main));
		assertTrue(((AndromedaApplication) app).t_student_data_xml.contains("Bora Kim"));
	}

	@Test
	public void memberMovesBetweenClassesAndIsDeleted() {
		// Adds 16 to the institute's customization before login; the move and member-delete
		// buttons tested below depend on it.
		StubServer.update("UPDATE institute SET customization=customization+16");
		int sun = addClass("Sun");
		addClass("Moon");
		addStudent("KEYBB2", "Bora", sun);
		MainTab tab = login(StubServer.ADMIN_KEY, MainTab.class);
		Main main = (Main) tab.getCurrentActivity();
		MemberManage mm = manage(main, "Bora");
		// Before a target is chosen, both buttons start disabled.
		assertFalse("moving into its own class", mm.findViewById(R.id.btnMember_move).isEnabled());
		assertFalse("removing its only class", mm.findViewById(R.id.btnMember_delete).isEnabled());
		click(mm, R.id.btnMember_add);
		// The student is only in the first class, so item 0 of the add list is the second class.
		// That shows the list leaves out classes the student already belongs to.
		pick(0);
		back(tab, main, mm);
		assertEquals("[Sun: Bora, Moon: Bora]", classes(main));

		mm = manage(main, "Bora");
		click(mm, R.id.btnMember_delete);
		// Item 0 of the delete list is the first class, which removes the student from it.
		pick(0);
		back(tab, main, mm);
		assertEquals("[Sun: , Moon: Bora]", classes(main));

		mm = manage(main, "Bora");
		click(mm, R.id.btnGroupBox2);
		// The move target is picked first. The move then puts the student back in the first class
		// and takes it out of the second.
		pick(0);
		click(mm, R.id.btnMember_move);
		back(tab, main, mm);
		assertEquals("[Sun: Bora, Moon: ]", classes(main));

		mm = manage(main, "Bora");
		// btnDelete, once confirmed, removes the student's row from the store, not just its class
		// memberships.
		click(mm, R.id.btnDelete);
		ok();
		back(tab, main, mm);
		assertEquals("[Sun: , Moon: ]", classes(main));
		assertTrue(StubServer.query("SELECT 1 FROM student").isEmpty());
	}

	/**
	 * Taps made before MemberManage has loaded the student's classes must not break the move.
	 * Repeated move taps must start a single move.
	 */
	@Test
	public void memberMoveWaitsForItsClassesAndGoesOnce() {
		StubServer.update("UPDATE institute SET customization=customization+16");
		int sun = addClass("Sun");
		addClass("Moon");
		addStudent("KEYBB3", "Bora", sun);
		MainTab tab = login(StubServer.ADMIN_KEY, MainTab.class);
		Main main = (Main) tab.getCurrentActivity();
		MemberManage mm;
		synchronized (StubServer.class) { // the server answers once the taps are done
			// All of these taps land while the server is held, before any answer. Item 1 of the
			// target list is the second class.
			mm = open(main, "Bora");
			click(mm, R.id.btnGroupBox2);
			pick(1);
			click(mm, R.id.btnMember_move);
			click(mm, R.id.btnMember_add);
		}
		// The wait happens outside the lock so that the server can answer.
		waitFor("the member's classes", () -> text(mm, R.id.checkerCount).length() > 0);
		synchronized (StubServer.class) {
			// Both move taps come before the first move is answered. Exactly one dialog with
			// loading_num showing proves that the second tap started no second move.
			click(mm, R.id.btnMember_move);
			click(mm, R.id.btnMember_move);
			assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && d.findViewById(R.id.loading_num) != null).count());
		}
		back(tab, main, mm);
		// The student ends up only in the chosen class, which shows the move ran once.
		assertEquals("[Sun: , Moon: Bora]", classes(main));
	}

	@Test
	public void addMember() throws Exception {
		int sun = addClass("Sun"), moon = addClass("Moon");
		addStudent("KEYCC1", "Alex", sun);
		MainTab tab = login(StubServer.ADMIN_KEY, MainTab.class);
		click(tab, R.id.btnMember);
		MemberAssign ma = next(MemberAssign.class);
		// The count is the institute's current number of students, and the limit is the default of
		// 100.
		assertEquals("1 / 100", text(ma, R.id.count) + " / " + text(ma, R.id.limit));
		((EditText) ma.findViewById(R.id.memberName)).setText("Dana");
		click(ma, R.id.btnGroup);
		// Item 1 puts the new member in the second class.
		pick(1);
		click(ma, R.id.btnSubmit);
		back(tab, tab, ma);
		assertEquals("[Sun: Alex, Moon: Dana]", classes((Main) tab.getCurrentActivity()));

		// The new student's row is read back so that its access key and id can be checked.
		List<Object[]> dana = StubServer.query("SELECT student_id, access_key FROM student WHERE name='Dana'");
		String key = dana.get(0)[1].toString();
		// The class id's last digit is the key's third character; 0, 1, 2 and 9 are written 6, 4, 5 and 7.
		assertTrue(key, key.matches("[A-Z345678]{5,7}") && key.charAt(2) == "6453456787".charAt(moon % 10));
		File pic = new File(app.getCacheDir(), "p.jpg");
		Files.write(pic.toPath(), new byte[] { 1, 2, 3 });
		// The upload is retried until it succeeds, so the test only passes once the student's
		// small-picture folder exists on the server.
		waitFor("the member's folder", () -> Helper.uploadFile(pic.getPath(), "images/" + INSTITUTE + "/" + dana.get(0)[0] + "/small/", "p.jpg", false));
	}

	/**
	 * A manager is logged in who is mapped to the one class. MemberAssign is rebuilt twice, once
	 * for a turned screen and once after the application's login state is cleared. Each time the
	 * count must load again.
	 */
	@Test
	public void addMemberScreenKeepsItsFiguresWhenRecreated() {
		int sun = addClass("Sun");
		addStudent("KEYCC2", "Alex", sun);
		DBHandler.InsertManager("http://db.example", "Kim", "MGRKEY2", INSTITUTE);
		DBHandler.InsertMapping("http://db.example", (Integer) StubServer.query("SELECT manager_id FROM manager").get(0)[0], sun, "Sun");
		MainTab tab = login("MGRKEY2", MainTab.class);
		click(tab, R.id.btnMember);
		MemberAssign ma = next(MemberAssign.class);
		waitFor("the member count", () -> text(ma, R.id.count).equals("1"));
		MemberAssign turned = recreate(ma, () -> {}); // the screen turned
		waitFor("the member count", () -> text(turned, R.id.count).equals("1"));
		// A turned screen must not bring up an alert.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// iLevel and the institute key are cleared between save and rebuild. A count of 1 after
		// that shows the screen rebuilds from its intent and saved Bundle alone.
		MemberAssign restored = recreate(turned, () -> { // the process was ended while the screen was away
			((AndromedaApplication) app).iLevel = 0;
			((AndromedaApplication) app).myInstituteAccessKey = "";
		});
		waitFor("the member count", () -> text(restored, R.id.count).equals("1"));
	}

	/**
	 * Saves the old instance's state, runs meanwhile between the save and the rebuild, and then
	 * builds a new MemberAssign with the same intent and Bundle. The old instance is never
	 * destroyed.
	 */
	static MemberAssign recreate(MemberAssign ma, Runnable meanwhile) {
		Bundle state = new Bundle();
		new Instrumentation().callActivityOnSaveInstanceState(ma, state);
		meanwhile.run();
		return Robolectric.buildActivity(MemberAssign.class, ma.getIntent()).setup(state).get();
	}

	@Test
	public void manageClasses() {
		int sun = addClass("Sun");
		addStudent("KEYDD1", "Alex", sun);
		MainTab tab = login(StubServer.ADMIN_KEY, MainTab.class);
		click(tab, R.id.btnSub);
		GroupAdd ga = next(GroupAdd.class);
		// Each row reads as the class name with its student count.
		assertEquals("[Sun (1 people)]", rows(ga));
		click(ga, R.id.btnAdd);
		type("Star");
		ok();
		waitFor("the new class", () -> rows(ga).equals("[Sun (1 people), Star (0 people)]"));
		// Row 1 is the class just added. Its modify button opens the same text dialog that type()
		// fills in.
		rowButton(ga, 1, R.id.btn_group_name_modify).performClick();
		type("Stars");
		ok();
		waitFor("the new name", () -> rows(ga).equals("[Sun (1 people), Stars (0 people)]"));
		// The up button swaps the row with the one above it, so the new class moves first.
		rowButton(ga, 1, R.id.btn_group_up).performClick();
		waitFor("the new order", () -> rows(ga).equals("[Stars (0 people), Sun (1 people)]"));
		// onBackPressed finishes GroupAdd, and back() then delivers its result so that Main
		// reloads in the new order.
		ga.onBackPressed();
		back(tab, tab, ga);

		assertEquals("[Stars: , Sun: Alex]", classes((Main) tab.getCurrentActivity()));
		tab.getTabHost().setCurrentTab(1);
		// Tab 1 is GroupListViewActivity, with one board row per class.
		ListView boards = (ListView) tab.getCurrentActivity().findViewById(R.id.iv_member);
		assertTrue(tab.getCurrentActivity() instanceof GroupListViewActivity);
		assertEquals(2, boards.getAdapter().getCount());
		click(tab, R.id.btnScheduler);
		// Item 0 of the scheduler list is the first class in the new order, so the schedule opens
		// for the renamed class.
		pick(0);
		CustomScheduleView schedule = next(CustomScheduleView.class);
		assertEquals("Stars", schedule.getIntent().getStringExtra("StudentName"));
		// The renamed class was created right after the first one, so on the stub server its id is
		// one more.
		assertEquals(sun + 1, schedule.getIntent().getIntExtra("DivisionID", -1));
	}

	/**
	 * The first manager's menu items are: 0 delete, 1 new key, 2 assign class, 3 rename, 4 share
	 * key. The list shows each manager as name(key), followed by its classes.
	 */
	@Test
	public void manageManagers() {
		addClass("Sun");
		int moon = addClass("Moon");
		MainTab tab = login(StubServer.ADMIN_KEY, MainTab.class);
		click(tab, R.id.btnManage);
		ManagerManageActivity mma = next(ManagerManageActivity.class);
		ExpandableListView list = (ExpandableListView) mma.findViewById(R.id.iv_manager);
		waitFor("the manager list", () -> list.getExpandableListAdapter() != null);
		click(mma, R.id.btnManagerAdd);
		type("Kim");
		ok();
		waitFor("the manager", () -> managers(list).startsWith("[Kim("));
		String key = StubServer.query("SELECT access_key FROM manager").get(0)[0].toString();
		assertEquals("[Kim(" + key + ")]", managers(list));

		managerMenu(list, 2);
		pick(1);
		// Item 1 of the class list assigns the second class.
		waitFor("the assigned class", () -> managers(list).equals("[Kim(" + key + "), Moon]"));
		managerMenu(list, 0);
		ok();
		// Deleting a manager is refused while it still has a class.
		waitFor("the refusal", () -> mma.getString(R.string.deleteprivfirst).equals(message()));
		managerMenu(list, 1);
		ok();
		// The new key replaces the old one, and the old key disappears from the list.
		waitFor("the new key", () -> !managers(list).contains(key));
		String newKey = StubServer.query("SELECT access_key FROM manager").get(0)[0].toString();
		managerMenu(list, 3);
		type("Lee");
		ok();
		waitFor("the new name", () -> managers(list).equals("[Lee(" + newKey + "), Moon]"));
		managerMenu(list, 4);
		// The share intent is wrapped in a chooser, and its text carries the new key.
		Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(newKey));

		// Row 1 is the class row under the manager, which is shown because managers() opened the
		// groups. Its delete button removes only that mapping.
		list.getChildAt(1).findViewById(R.id.btn_manager_delete2).performClick();
		ok();
		waitFor("the class removed", () -> managers(list).equals("[Lee(" + newKey + ")]"));
		assertTrue(StubServer.query("SELECT 1 FROM manager_division WHERE division_id=?", moon).isEmpty());
		managerMenu(list, 0);
		ok();
		// With no class left, deleting the manager goes through.
		waitFor("the manager deleted", () -> managers(list).equals("[]"));
	}

	@Test
	public void managerGetsNoClassBeforeTheInstituteHasOne() {
		MainTab tab = login(StubServer.ADMIN_KEY, MainTab.class);
		click(tab, R.id.btnManage);
		ManagerManageActivity mma = next(ManagerManageActivity.class);
		ExpandableListView list = (ExpandableListView) mma.findViewById(R.id.iv_manager);
		click(mma, R.id.btnManagerAdd);
		type("Kim");
		ok();
		waitFor("the manager", () -> managers(list).startsWith("[Kim("));
		managerMenu(list, 2);
		// With no classes in the institute, the assign menu's list is empty.
		assertEquals(0, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
	}

	@Test
	public void readInfoAndNews() {
		MainTab tab = login(StubServer.ADMIN_KEY, MainTab.class);
		click(tab, R.id.btnInfo);
		InfoTab info = next(InfoTab.class);
		InfoListView edu = (InfoListView) info.getCurrentActivity();
		waitFor("education info", () -> titles(edu).equals("[Sleep and learning, Reading at home]"));
		// Only an ACTION_UP is dispatched, which is enough for the row to open its page.
		edu.mListView.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		WebView page = (WebView) next(InfoView.class).findViewById(R.id.webView);
		assertEquals("http://dbserver2.example/info/2/sleep", shadowOf(page).getLastLoadedUrl());

		// Tab 1 of InfoTab is the news list.
		info.getTabHost().setCurrentTab(1);
		InfoListView news = (InfoListView) info.getCurrentActivity();
		waitFor("news", () -> titles(news).equals("[New science room, Spring term opens]"));
	}

	/**
	 * A manager's view is checked here. The manage button is hidden and the boards show only the
	 * manager's class, and deleting an empty class leaves no boards. MemberAssign refuses a member
	 * who has no class. The member limit closes MemberAssign once it is reached.
	 */
	@Test
	public void managerMemberLimitAndEmptyClassList() {
		int sun = addClass("Sun"), temp = addClass("Temp");
		addStudent("KEYEE1", "Alex", sun);
		StubServer.update("UPDATE institute SET member_limit=2");
		DBHandler.InsertManager("http://db.example", "Kim", "MGRKEY1", INSTITUTE);
		DBHandler.InsertMapping("http://db.example", (Integer) StubServer.query("SELECT manager_id FROM manager").get(0)[0], temp, "Temp");
		MainTab tab = login("MGRKEY1", MainTab.class);
		assertEquals(View.GONE, tab.findViewById(R.id.btnManage).getVisibility());
		tab.getTabHost().setCurrentTab(1);
		ListView boards = (ListView) tab.getCurrentActivity().findViewById(R.id.iv_member);
		// The board list shows only the class this manager is mapped to, though the institute has
		// two.
		assertEquals(1, boards.getCount());
		tab.getTabHost().setCurrentTab(0);
		click(tab, R.id.btnSub);
		GroupAdd ga = next(GroupAdd.class);
		rowButton(ga, 0, R.id.btn_group_name_delete).performClick();
		ok();
		waitFor("its only class deleted", () -> rows(ga).equals("[]"));
		ga.onBackPressed();
		back(tab, tab, ga);
		tab.getTabHost().setCurrentTab(1);
		assertEquals(0, boards.getCount());
		tab.getTabHost().setCurrentTab(0);

		click(tab, R.id.btnMember);
		MemberAssign ma = next(MemberAssign.class);
		// The count covers the whole institute: the one student sits in a class the manager does
		// not hold.
		waitFor("the member count", () -> text(ma, R.id.count).equals("1"));
		((EditText) ma.findViewById(R.id.memberName)).setText("Dana");
		// With no class left to choose, submitting fails and the screen ends with RESULT_CANCELED.
		click(ma, R.id.btnSubmit);
		waitFor("the refusal", () -> ma.getString(R.string.memberaddfail).equals(message()));
		ok();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(ma).getResultCode());

		// This second student reaches the limit of 2, so MemberAssign shows exceedlimit and
		// finishes.
		addStudent("KEYEE2", "Bea", sun);
		click(tab, R.id.btnMember);
		MemberAssign full = next(MemberAssign.class);
		waitFor("the limit", () -> full.getString(R.string.exceedlimit).equals(message()));
		ok();
		assertTrue(full.isFinishing());
		// No student was added by either refused attempt.
		assertEquals(2, StubServer.query("SELECT 1 FROM student").size());
	}

	/**
	 * The member limit is still checked on the hub after a round trip through MemberManage. The
	 * hub itself shows the refusal, and no screen is started.
	 */
	@Test
	public void memberLimitHoldsAfterALookAtAMember() {
		addStudent("KEYFF2", "Alex", addClass("Sun"));
		StubServer.update("UPDATE institute SET member_limit=1");
		MainTab tab = login(StubServer.ADMIN_KEY, MainTab.class);
		Main main = (Main) tab.getCurrentActivity();
		MemberManage mm = manage(main, "Alex");
		mm.onBackPressed();
		back(tab, main, mm);
		click(tab, R.id.btnMember);
		assertEquals(tab.getString(R.string.exceedlimit), message());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void adminRefusals() {
		int sun = addClass("Sun");
		addClass("Empty");
		addStudent("KEYFF1", "Alex", sun);
		StubServer.update("UPDATE institute SET member_limit=1");
		MainTab tab = login(StubServer.ADMIN_KEY, MainTab.class);
		click(tab, R.id.btnMember);
		// With a limit of 1 and one student, the hub refuses at once and starts nothing.
		assertEquals(tab.getString(R.string.exceedlimit), message());
		assertNull(shadowOf(app).getNextStartedActivity());

		click(tab, R.id.btnSub);
		GroupAdd ga = next(GroupAdd.class);
		rowButton(ga, 0, R.id.btn_group_name_delete).performClick();
		ok();
		// A class with a student cannot be deleted. An empty one can.
		waitFor("the refusal", () -> ga.getString(R.string.groupcannotbedeleted).equals(message()));
		rowButton(ga, 1, R.id.btn_group_name_delete).performClick();
		ok();
		waitFor("the empty class deleted", () -> rows(ga).equals("[Sun (1 people)]"));

		click(ga, R.id.btnAdd);
		EditText name = (EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.et_content);
		// Each append goes through the dialog field's input filtering. The special characters are
		// dropped and a toast explains why.
		name.append("Art");
		name.append("#@");
		assertEquals("Art", name.getText().toString());
		assertEquals(ga.getString(R.string.nospecialcharacters), ShadowToast.getTextOfLatestToast());
	}

	// ---- helpers

	/** Main's classes with their students, as "[class: a, b, ...]". */
	static String classes(Main main) {
		// The adapter's last group is left out of the string.
		ExpandableListAdapter a = ((ExpandableListView) main.findViewById(R.id.iv_member)).getExpandableListAdapter();
		List<String> l = new ArrayList<String>();
		// Example: two classes with one student in the second give "[Sun: , Moon: Alex]".
		for (int g = 0; g < a.getGroupCount() - 1; g++) {
			List<String> s = new ArrayList<String>();
			for (int c = 0; c < a.getChildrenCount(g); c++)
				s.add((String) a.getChild(g, c));
			l.add(a.getGroup(g) + ": " + String.join(", ", s));
		}
		return l.toString();
	}

	/** Main's row of a student, with every class opened. */
	static View row(Main main, String name) {
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.iv_member);
		// Every group is opened and the looper is run so that student rows are laid out. Only
		// laid-out children are searched.
		for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++)
			list.expandGroup(g);
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = (TextView) list.getChildAt(i).findViewById(R.id.tv_content);
			if (t != null && name.equals(t.getText().toString()))
				return list.getChildAt(i);
		}
		// A student whose row is not on screen fails here.
		throw new AssertionError("no row " + name);
	}

	/** Opens MemberManage from a student's quick action in Main and waits for the member's classes. */
	MemberManage manage(Main main, String name) {
		MemberManage mm = open(main, name);
		waitFor("the member's classes", () -> text(mm, R.id.checkerCount).length() > 0);
		return mm;
	}

	MemberManage open(Main main, String name) {
		// btnMemo opens a popup window, and its tracks container holds the quick-action items.
		row(main, name).findViewById(R.id.btnMemo).performClick();
		ViewGroup items = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tracks);
		for (int i = 0; i < items.getChildCount(); i++)
			if (((TextView) items.getChildAt(i).findViewById(R.id.tv_title)).getText().toString().equals(main.getString(R.string.membermanage)))
				items.getChildAt(i).performClick();
		return next(MemberManage.class);
	}

	/**
	 * Hands the result of a finished screen to the screen that started it, the hub paused the while
	 * and resumed after, as the system does.
	 */
	static void back(MainTab tab, Activity caller, Activity screen) {
		// The hub is paused before the result is delivered and resumed after it. The looper is
		// then run so that work posted by the resume takes effect.
		waitFor(screen.getLocalClassName() + " to finish", screen::isFinishing);
		Instrumentation in = new Instrumentation();
		in.callActivityOnPause(tab);
		shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		in.callActivityOnResume(tab);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String message() {
		// A dialog with no message gives the string "null".
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	static void ok() {
		// Taps the latest dialog's positive button, then runs the looper so that its handler's
		// posted work completes.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void pick(int item) {
		// Clicks a list item of the latest dialog and runs the looper.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Only fills the latest dialog's field. The caller confirms with ok().
	 */
	static void type(String text) {
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.et_content)).setText(text);
	}

	/** The texts of the rows a list shows. */
	static String shown(ViewGroup list, int textId) {
		// The looper runs first so that adapter changes are laid out. Only rows on screen are
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			l.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
		return l.toString();
	}

	static String titles(InfoListView info) {
		return shown(info.mListView, R.id.tv_text);
	}

	static String rows(GroupAdd ga) {
		return shown(ga.mListView, R.id.textTier);
	}

	static View rowButton(GroupAdd ga, int row, int id) {
		shadowOf(Looper.getMainLooper()).idle();
		return ga.mListView.getChildAt(row).findViewById(id);
	}

	/** The managers "name(key)" with their classes, as the list shows them opened. */
	static String managers(ExpandableListView list) {
		// Opening every group makes the class rows appear beneath each manager row.
		for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++)
			list.expandGroup(g);
		return shown(list, R.id.textTier);
	}

	/** Taps the first manager's menu and an item of it. */
	static void managerMenu(ExpandableListView list, int item) {
		shadowOf(Looper.getMainLooper()).idle();
		// On the first row, btn_manager_delete opens the manager's menu.
		list.getChildAt(0).findViewById(R.id.btn_manager_delete).performClick();
		pick(item);
	}
}
