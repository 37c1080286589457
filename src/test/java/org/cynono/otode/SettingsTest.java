/*
 * Opens Settings from Otode's options menu, pausing Otode as the system would, and checks two
 * settings across later launches. The first is remembering the chosen save folder. The second is
 * the sending volume, set with volume keys inside Settings. A second launch must show the kept
 * folder and swallow volume keys without changing the system volume. It must set STREAM_SYSTEM to
 * the chosen level while sending and put it back afterwards. Another test checks that an error
 * dialog consumes volume keys but not other keys.
 */
package org.cynono.otode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Settings, from Otode's options menu: the remembered save folder and the sending volume. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@After
	public void tearDown() {
		Phones.stopAll();
	}

	/**
	 * True only if both the press and the release are consumed.
	 */
	private static boolean volumeKey(android.app.Activity activity) {
		return activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
				&& activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
	}

	/** Opens Settings from Otode's options menu, with Otode paused behind it. */
	private static ActivityController<Settings> settings(ActivityController<Otode> otode) {
		// clickMenuItem is true when the menu handled the item. The intent Otode then started is
		// used to build Settings.
		assertTrue(shadowOf(otode.get()).clickMenuItem(R.id.settings));
		// Otode is paused before Settings is created, as when Settings comes to the front.
		otode.pause();
		return Phones.track(Robolectric.buildActivity(
				Settings.class, shadowOf(otode.get()).getNextStartedActivity()).setup());
	}

	/** Closes Settings: it pauses and Otode comes back. */
	private static void close(ActivityController<Settings> settings, ActivityController<Otode> otode) {
		// Settings pauses before Otode resumes, the order the system uses on going back.
		settings.pause();
		otode.resume();
	}

	@Test
	public void remembersSaveFolderAndSetsSendingVolume() {
		File ext = Environment.getExternalStorageDirectory(), keep = new File(ext, "keep");
		keep.mkdirs();
		ActivityController<Otode> first = Phones.launch();
		Phones.chooseDir(first.get(), keep);
		ActivityController<Settings> settings = settings(first);
		CheckBox remember = settings.get().findViewById(R.id.rem_dir);
		SeekBar volume = settings.get().findViewById(R.id.volume);
		// Remembering is off at first, and the volume bar starts at its maximum.
		assertFalse(remember.isChecked());
		remember.setChecked(true);
		int max = volume.getMax();
		assertEquals(max, volume.getProgress());
		// One volume-down press inside Settings moves the bar down one step.
		assertTrue(volumeKey(settings.get()));
		assertEquals(max - 1, volume.getProgress());
		close(settings, first);
		// The first Otode is paused so its worker threads stop before the second launch.
		first.pause();

		ActivityController<Otode> second = Phones.launch();
		Otode otode = second.get();
		assertEquals(keep.getPath(), Phones.text(otode, R.id.r_path));
		AudioManager audio = (AudioManager) otode.getSystemService(Context.AUDIO_SERVICE);
		// A volume key on Otode's main screen is consumed yet leaves the system volume unchanged.
		int before = audio.getStreamVolume(AudioManager.STREAM_SYSTEM);
		assertTrue(volumeKey(otode));
		assertEquals(before, audio.getStreamVolume(AudioManager.STREAM_SYSTEM));
		// Broadcast, so the send completes with nobody answering.
		otode.findViewById(R.id.bc).performClick();
		((TextView) otode.findViewById(R.id.s_text)).setText("v");
		otode.findViewById(R.id.send_start).performClick();
		// While sending, the stream volume is the chosen max - 1; once sending completes it is
		// back to before.
		assertTrue(Phones.runUntil(() -> audio.getStreamVolume(AudioManager.STREAM_SYSTEM) == max - 1, 2000));
		assertTrue(Phones.runUntil(() -> Phones.toasted(otode, R.string.send_complete), 10000));
		assertEquals(before, audio.getStreamVolume(AudioManager.STREAM_SYSTEM));

		settings = settings(second);
		remember = settings.get().findViewById(R.id.rem_dir);
		assertTrue(remember.isChecked());
		remember.setChecked(false);
		close(settings, second);
		second.pause();
		// With remembering off, a fresh launch shows the storage root again.
		assertEquals(ext.getPath(), Phones.text(Phones.start(), R.id.r_path));
	}

	@Test
	public void dialogsSwallowVolumeKeys() {
		Otode otode = Phones.start();
		// Starting with empty text brings up the err alert.
		otode.findViewById(R.id.send_start).performClick();
		AlertDialog error = Phones.showing(otode, R.string.err);
		assertTrue(error.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertTrue(error.isShowing());
		// Keys other than volume keys are not consumed by the dialog.
		assertFalse(error.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
	}
}
