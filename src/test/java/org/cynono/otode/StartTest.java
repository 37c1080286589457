/*
 * Launches Otode as the launcher does. It checks the default choices (Send, point to point, text)
 * and which panes show, then that choosing File and Receive swap the visible panes.
 */
package org.cynono.otode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.RadioButton;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: the launcher intent brings up Otode's main screen, and its choices switch panes. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@After
	public void tearDown() {
		Phones.stopAll();
	}

	@Test
	public void launcherShowsMainScreenAndSwitchesPanes() {
		Otode otode = Phones.start();
		assertTrue(((RadioButton) otode.findViewById(R.id.send)).isChecked());
		assertTrue(((RadioButton) otode.findViewById(R.id.p2p)).isChecked());
		assertTrue(((RadioButton) otode.findViewById(R.id.text)).isChecked());
		assertEquals(View.VISIBLE, otode.findViewById(R.id.send_base).getVisibility());
		assertEquals(View.GONE, otode.findViewById(R.id.recv_base).getVisibility());
		assertEquals(View.VISIBLE, otode.findViewById(R.id.s_text).getVisibility());
		// The progress area is INVISIBLE, not GONE, so it keeps its space while idle.
		assertEquals(View.INVISIBLE, otode.findViewById(R.id.prog_back).getVisibility());

		otode.findViewById(R.id.file).performClick();
		assertEquals(View.GONE, otode.findViewById(R.id.s_text_base).getVisibility());
		assertEquals(View.VISIBLE, otode.findViewById(R.id.s_file_base).getVisibility());

		// Receive hides the whole send pane and shows the receive pane with its start button.
		otode.findViewById(R.id.recv).performClick();
		assertEquals(View.GONE, otode.findViewById(R.id.send_base).getVisibility());
		assertEquals(View.VISIBLE, otode.findViewById(R.id.recv_base).getVisibility());
		assertEquals(View.VISIBLE, otode.findViewById(R.id.recv_start).getVisibility());
	}
}
