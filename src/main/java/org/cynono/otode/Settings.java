/*
 * Activity letting the user choose whether a directory path is remembered and set a volume level,
 * both kept in the private "prefs" preferences. onCreate loads saved values into a checkbox and
 * seek bar, onPause writes them back, and the hardware volume keys move the seek bar.
 */
package org.cynono.otode;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.SeekBar;

public final class Settings extends Activity {

	private String r_dir;
	private CheckBox rem_dir;
	private SeekBar volume;

	private SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);

		rem_dir = (CheckBox) findViewById(R.id.rem_dir);
		r_dir = prefs.getString("r_dir", null);
		// Checked exactly when a saved "r_dir" exists.
		rem_dir.setChecked(r_dir != null);

		volume = (SeekBar) findViewById(R.id.volume);
		int pad = volume.getThumbOffset();
		volume.setPadding(pad, 0, pad, 0);

		AudioManager audio =
				(AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
		volume.setMax(max);
		int val = prefs.getInt("volume", max);
		// A missing key or an out-of-range value, such as 9 when max is 7, falls back to max.
		volume.setProgress(val >= 0 && val <= max ? val : max);
	}

	@Override
	protected void onPause() {
		SharedPreferences.Editor editor = prefs.edit();
		if (rem_dir.isChecked()) {
			// An existing saved path is kept; the external storage root is stored only when none
			// was loaded.
			if (r_dir == null) r_dir = Environment.getExternalStorageDirectory().getPath();
			editor.putString("r_dir", r_dir);
		} else if (r_dir != null) {
			// Unchecking removes the key only if a path was loaded.
			editor.remove("r_dir");
		}
		editor.putInt("volume", volume.getProgress());
		editor.commit();

		super.onPause();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Volume keys step the seek bar by one and are consumed on both down and up, so they
		// change the stored level rather than reaching the default handling.
		switch (event.getAction()) {
		case KeyEvent.ACTION_DOWN:
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				volume.incrementProgressBy(1);
				return true;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				volume.incrementProgressBy(-1);
				return true;
			default:
				return super.dispatchKeyEvent(event);
			}
		case KeyEvent.ACTION_UP:
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				return true;
			default:
				return super.dispatchKeyEvent(event);
			}
		}
		return super.dispatchKeyEvent(event);
	}
}
