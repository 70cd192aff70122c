/*
 * Shared base for the app tests. Before each test the stub server is started and reset. A test
 * logs in through Intro's key screen and follows each screen the app starts with next(), which
 * takes the started intent off Robolectric's queue and builds that activity. waitFor runs the main
 * looper while the app's worker threads talk to the server. back() delivers a finished screen's
 * result to its caller. The RealTabs shadows stand in for Robolectric's tab classes so that tab
 * hosts run their screens.
 */
package com.lorriza.g1230ac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorriza.g1230ac.activity.Intro;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

/**
 * Runs the app under Robolectric against the stub server, as a user would: screens are started
 * where the app starts them, and the test waits for their worker threads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabs.RealTabHost.class, RealTabs.RealTabSpec.class, RealTabs.RealActivityGroup.class, RealTabs.RealTabActivity.class,
		RealTabs.TabScreens.class })
public abstract class AppTest {
	protected Application app;

	@Before
	public void startServer() {
		StubServer.start();
		// Resetting on every test means each one begins from the seeded institute.
		StubServer.reset();
		app = RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper, moving its clock on, until cond holds. */
	public static void waitFor(String what, BooleanSupplier cond) {
		// The limit is 20 seconds of wall-clock time. idleFor moves the looper's clock on 100 ms
		// each round, so that delayed posts run as well.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (cond.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			try {
				// The short sleep gives worker threads time between rounds. An interrupt is
				// ignored and the loop goes on.
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
	}

	/** The seeded institute. */
	public static final int INSTITUTE = 12;

	/** Adds a class through the app's own request; returns its id. */
	public static int addClass(String name) {
		DBHandler.InsertDivision("http://db.example", name, INSTITUTE);
		// The server's reply is trimmed before parsing, so any reply other than a number throws
		// NumberFormatException.
		return Integer.parseInt(DBHandler.SelectDivisionIDByName("http://db.example", INSTITUTE, name).trim());
	}

	/** Adds a student with this access key to a class through the app's own request; returns its id. */
	public static int addStudent(String key, String name, int classId) {
		DBHandler.InsertStudent("http://db.example", key, name, classId, INSTITUTE);
		return Integer.parseInt(DBHandler.GetStudentIDByKey("http://db.example", key).trim());
	}

	/** Logs in with a key on Intro's key screen; returns the screen the login opens. */
	public <T extends Activity> T login(String key, Class<T> screen) {
		typeKey(launch(), key);
		return next(screen);
	}

	/** Waits for the next activity the app starts, checks its class and brings it up. */
	public <T extends Activity> T next(Class<T> screen) {
		Intent[] started = new Intent[1];
		// getNextStartedActivity removes the intent it returns. The one-element array lets the
		// lambda hand that intent out.
		waitFor(screen.getSimpleName() + " to start", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertNotNull(started[0].getComponent());
		assertEquals(screen.getName(), started[0].getComponent().getClassName());
		// setup() takes the new activity through create, start and resume. It is a fresh instance,
		// built apart from the activity that started it.
		return Robolectric.buildActivity(screen, started[0]).setup().get();
	}

	/** The activity class an intent names. */
	@SuppressWarnings("unchecked")
	public static Class<? extends Activity> screenClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Intro as the launcher starts it. */
	public Intro launch() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Intro.class);
		Intro intro = Robolectric.buildActivity(Intro.class, main).setup().get();
		// Intro either shows its key field or finishes when it logs in on its own.
		waitFor("the key screen or a login", () -> intro.findViewById(R.id.keyinput) != null || intro.isFinishing());
		return intro;
	}

	/** Types an access key into Intro's key screen and taps OK. */
	public void typeKey(Intro intro, String key) {
		waitFor("the key field", () -> intro.findViewById(R.id.keyinput) != null);
		((EditText) intro.findViewById(R.id.keyinput)).setText(key);
		click(intro, R.id.btn_ok);
	}

	/**
	 * Plays the system's part for the services the app started (Robolectric runs none): the GCM
	 * stand-in's registrations and pushes reach GCMIntentService here, on its worker thread; each
	 * is waited for until it has handled its intent.
	 */
	public void runServices() {
		Intent started;
		shadowOf(Looper.getMainLooper()).idle();
		// The loop drains every started service. Each one gets create and startCommand with flags
		// 0 and start id 1, and the test waits until it stops itself.
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			GCMIntentService s = Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1).get();
			waitFor("the service to handle " + started.getAction(), () -> shadowOf(s).isStoppedBySelf());
		}
	}

	/** Waits for a screen started for a result to finish and hands its result to the screen that started it. */
	public static Intent back(Activity child, Activity parent) {
		waitFor(child.getClass().getSimpleName() + " to finish", child::isFinishing);
		Intent data = shadowOf(child).getResultIntent();
		// The result goes to the parent with the child's own intent as the request. The child's
		// result data is also returned.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), data);
		return data;
	}

	/** A finger put down on a view and lifted, as the app's rows take a tap. */
	public static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		// Down and up at point (1,1), 50 ms apart, make up a tap.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	public static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The first value of the first row the store answers; null when there is none. */
	public static Object one(String sql, Object... params) {
		List<Object[]> rows = StubServer.query(sql, params);
		// The first column of the first row, or null when there are no rows.
		return rows.isEmpty() ? null : rows.get(0)[0];
	}

	/**
	 * Sends the app's requests to a server that takes them and answers nothing, as a slow network
	 * does; closing it fails them, and later requests reach the stub server again.
	 */
	public static Closeable silentServer() throws IOException {
		// Port 0 takes any free port on loopback, with a backlog of 50. The socket never accepts,
		// so requests connect and then wait.
		ServerSocket s = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		String port = System.getProperty("http.proxyPort");
		// Requests go to this socket through the http.proxyPort property. Closing restores the
		// previous port.
		System.setProperty("http.proxyPort", "" + s.getLocalPort());
		return () -> {
			s.close();
			System.setProperty("http.proxyPort", port);
		};
	}

	public static void click(Activity a, int id) {
		View v = a.findViewById(id);
		// A missing view fails with its resource entry name in the message.
		assertNotNull("no view " + a.getResources().getResourceEntryName(id), v);
		v.performClick();
		// The looper runs after the click so that work the click posts has already run.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
