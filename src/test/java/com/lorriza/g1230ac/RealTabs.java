/*
 * Swaps Robolectric's shadows of TabHost, TabSpec, ActivityGroup and TabActivity for shadows with
 * no methods of their own, so the framework code of those classes runs. It also shadows
 * LocalActivityManager so that each tab id maps to one Robolectric ActivityController. When a tab
 * is shown, startActivity pauses the tab being left, builds or reuses the new tab's controller,
 * and resumes it. The resumed flag records whether current has had resume() without a later
 * pause().
 */
package com.lorriza.g1230ac;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.HashMap;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own shadows of TabHost and TabActivity keep tabs in a list and start no tab
 * screen. With these, the framework's real TabHost and TabActivity run, and the tab screens are
 * brought up by Robolectric inside the TabActivity, as a device hosts them.
 */
public class RealTabs {
	/**
	 * Declares no methods of its own, so TabHost's own code runs and not Robolectric's
	 * list-keeping shadow.
	 */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ShadowActivity {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends RealActivityGroup {
	}

	/** Starts each tab screen once, keeps it, and pauses the tab screen left behind. */
	@Implements(LocalActivityManager.class)
	public static class TabScreens {
		/**
		 * Holds one controller per tab id. Entries are never removed, so a tab shown again gets
		 * the same activity instance with its state.
		 */
		private final HashMap<String, ActivityController<? extends Activity>> screens = new HashMap<String, ActivityController<? extends Activity>>();
		private ActivityController<? extends Activity> current;
		/**
		 * Keeps resume() and pause() from being sent twice to the same screen.
		 */
		private boolean resumed;

		@Implementation
		protected Window startActivity(String id, Intent intent) {
			ActivityController<? extends Activity> screen = screens.get(id);
			// Switching to another tab, or to an id not seen yet while a tab is current, pauses
			// the tab being left. The first call, with both values null, pauses nothing.
			if (screen != current)
				dispatchPause(false);
			if (screen == null) {
				// A new screen is only created, started and post-created here; dispatchResume
				// below resumes it, so the lifecycle order matches a device.
				screen = Robolectric.buildActivity(AppTest.screenClass(intent), intent).create().start().postCreate(null);
				screens.put(id, screen);
			}
			current = screen;
			dispatchResume();
			// TabHost shows this window's decor view as the tab's content.
			return screen.get().getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return current == null ? null : current.get();
		}

		@Implementation
		protected void dispatchResume() {
			if (current != null && !resumed)
				current.resume();
			// With no current screen, resumed stays false, so a later pause does nothing.
			resumed = current != null;
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			if (resumed)
				current.pause();
			// The finishing argument is ignored: the screen is paused but kept, and it is never
			// finished.
			resumed = false;
		}
	}
}
