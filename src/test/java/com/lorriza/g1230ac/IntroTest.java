/*
 * Checks that the Intro activity from launch() opens on the key screen: keyinput is an EditText,
 * btn_ok is a Button, and both are visible.
 */
package com.lorriza.g1230ac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lorriza.g1230ac.activity.Intro;

import org.junit.Test;

public class IntroTest extends AppTest {

	@Test
	public void firstStartShowsTheKeyScreen() {
		Intro intro = launch();
		assertTrue(intro.findViewById(R.id.keyinput) instanceof EditText);
		// Type and visibility are checked separately, since a view can be present and still
		// hidden.
		assertEquals(View.VISIBLE, intro.findViewById(R.id.keyinput).getVisibility());
		assertTrue(intro.findViewById(R.id.btn_ok) instanceof Button);
		assertEquals(View.VISIBLE, intro.findViewById(R.id.btn_ok).getVisibility());
	}
}
