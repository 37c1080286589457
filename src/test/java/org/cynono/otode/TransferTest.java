/*
 * Runs real transfers between two Otode activities in one process. Each speaker plays into one
 * shared air and each microphone hears it at wall-clock pace, which is why the waits are long.
 * sendText and sendFile pair the phones and start the receiver first. They then check the received
 * text or file bytes against what was sent and wait for both completion toasts. Other tests cover
 * cancelling on both sides, refusals before sending, a point-to-point sender nobody answers, a
 * missing save folder, and the sender's waveform.
 */
package org.cynono.otode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** Two phones, one sending and one receiving, talk through the air stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {
	/**
	 * A fixed seed makes every run send the same text and file bytes.
	 */
	private final Random random = new Random(1);

	@After
	public void tearDown() {
		Phones.stopAll();
	}

	private void sendText(boolean broadcast, String text) {
		Otode[] p = Phones.pair(broadcast);
		// The receiver starts before the sender, so it is listening when the first sound plays.
		p[0].findViewById(R.id.recv_start).performClick();
		((TextView) p[1].findViewById(R.id.s_text)).setText(text);
		p[1].findViewById(R.id.send_start).performClick();
		assertTrue(Phones.runUntil(() -> Phones.toasted(p[0], R.string.recv_complete), 60000));
		assertEquals(text, Phones.text(p[0], R.id.r_text));
		assertTrue(Phones.runUntil(() -> Phones.toasted(p[1], R.string.send_complete), 10000));
	}

	private void sendFile(boolean broadcast, int size) throws Exception {
		File out = new File(Environment.getExternalStorageDirectory(), "out");
		out.mkdirs();
		byte[] data = new byte[size];
		random.nextBytes(data);
		// A non-ASCII file name checks that the name survives the transfer and shows as r_name.
		File file = new File(out, "données.bin");
		Files.write(file.toPath(), data);
		Otode[] p = Phones.pair(broadcast);
		Phones.sendFile(p[0], p[1], file);
		assertEquals(file.getPath(), Phones.text(p[1], R.id.s_path));
		assertTrue(Phones.runUntil(() -> Phones.toasted(p[0], R.string.recv_complete), 120000));
		assertEquals(file.getName(), Phones.text(p[0], R.id.r_name));
		// The file is saved under its own name in the storage root, the default save folder.
		assertArrayEquals(data, Files.readAllBytes(
				new File(Environment.getExternalStorageDirectory(), file.getName()).toPath()));
		assertTrue(Phones.runUntil(() -> Phones.toasted(p[1], R.string.send_complete), 10000));
	}

	/** Several lines, non-ASCII characters, more than the first 64-byte block. */
	private String longText() {
		// In UTF-8 the first line takes 13 bytes, the loop 120 and the ending 7 (é takes two), 140
		// bytes in all.
		StringBuilder b = new StringBuilder("音で通信\n");
		// Characters 39, 79 and 119 are newlines. nextInt is called only for letters, so the text
		// depends on the seed alone.
		for (int i = 0; i < 120; i++) b.append((char) ((i % 40 == 39) ? '\n' : 'a' + random.nextInt(26)));
		return b.append("\nfin é").toString();
	}

	@Test
	public void textPointToPoint() {
		sendText(false, longText());
	}

	@Test
	public void filePointToPoint() throws Exception {
		sendFile(false, 1100);
	}

	@Test
	public void textBroadcast() {
		sendText(true, longText());
	}

	@Test
	public void fileBroadcast() throws Exception {
		sendFile(true, 600);
	}

	@Test
	public void startButtonAgainStopsBothSides() {
		Otode[] p = Phones.pair(false);
		p[0].findViewById(R.id.recv_start).performClick();
		((TextView) p[1].findViewById(R.id.s_text)).setText(longText());
		p[1].findViewById(R.id.send_start).performClick();
		// The condition is never true, so this just lets the transfer run for one second; the
		// result is ignored.
		Phones.runUntil(() -> false, 1000);
		// A second press of the start button stops the send; the receiver is then stopped the same
		// way.
		p[1].findViewById(R.id.send_start).performClick();
		assertTrue(Phones.runUntil(() -> Phones.toasted(p[1], R.string.send_cancelled), 5000));
		p[0].findViewById(R.id.recv_start).performClick();
		assertTrue(Phones.runUntil(() -> Phones.toasted(p[0], R.string.recv_cancelled), 5000));
		assertTrue(Phones.runUntil(() -> p[0].findViewById(R.id.recv_start).isEnabled()
				&& p[1].findViewById(R.id.send_start).isEnabled(), 2000));
		assertEquals(p[1].getString(R.string.send_start), Phones.text(p[1], R.id.send_start));
		assertEquals(p[0].getString(R.string.recv_start), Phones.text(p[0], R.id.recv_start));
		// After stopping, the controls locked during the transfer are usable again.
		assertTrue(p[1].findViewById(R.id.s_text).isEnabled());
		assertTrue(p[1].findViewById(R.id.recv).isEnabled());
		assertTrue(p[0].findViewById(R.id.save_dir).isEnabled());
		assertTrue(p[0].findViewById(R.id.send).isEnabled());
	}

	@Test
	public void refusesWhatCannotBeSent() {
		Otode tx = Phones.start();
		// Each refusal is checked in turn: empty text, file mode with no file chosen, then storage
		// unmounted. The start button keeps its label and the file button stays enabled.
		tx.findViewById(R.id.send_start).performClick();
		assertTrue(Phones.alerted(tx, R.string.text_empty));
		tx.findViewById(R.id.file).performClick();
		tx.findViewById(R.id.send_start).performClick();
		assertTrue(Phones.alerted(tx, R.string.file_not_sel));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		tx.findViewById(R.id.send_start).performClick();
		assertTrue(Phones.alerted(tx, R.string.unmounted));
		assertEquals(tx.getString(R.string.send_start), Phones.text(tx, R.id.send_start));
		assertTrue(tx.findViewById(R.id.sel_file).isEnabled());
	}

	@Test
	public void pointToPointWithNobodyAnsweringGivesUp() {
		Otode tx = Phones.start();
		((TextView) tx.findViewById(R.id.s_text)).setText("Hi");
		// With nobody answering point to point, the sender first shows retrying, then gives up
		// with send_com_err.
		tx.findViewById(R.id.send_start).performClick();
		assertTrue(Phones.runUntil(() -> Phones.text(tx, R.id.s_msg).equals(tx.getString(R.string.retrying)), 10000));
		assertTrue(Phones.runUntil(() -> Phones.alerted(tx, R.string.send_com_err), 40000));
		assertEquals(tx.getString(R.string.send_start), Phones.text(tx, R.id.send_start));
	}

	@Test
	public void fileToMissingSaveFolderIsAborted() throws Exception {
		Otode[] p = Phones.pair(false);
		Otode rx = p[0], tx = p[1];
		// gone is never created. Choosing it still sets r_path, so the receiver only finds it
		// missing when the file arrives.
		File gone = new File(Environment.getExternalStorageDirectory(), "gone");
		Phones.chooseDir(rx, gone);
		assertEquals(gone.getPath(), Phones.text(rx, R.id.r_path));
		File file = new File(Environment.getExternalStorageDirectory(), "a.txt");
		Files.write(file.toPath(), new byte[] {1, 2, 3});
		Phones.sendFile(rx, tx, file);
		assertTrue(Phones.runUntil(() -> Phones.alerted(tx, R.string.send_aborted), 20000));
		assertTrue(Phones.alerted(rx, R.string.dir_not_found));
		// Aborting does not create the missing folder.
		assertFalse(gone.exists());
	}

	/** What a microphone hears over the next n samples. */
	private static short[] hear(int n) {
		// A new AudioRecord hears the air from its first read on, 16-bit mono at 44,100 samples a
		// second like the air.
		AudioRecord mic = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 8192);
		mic.startRecording();
		short[] heard = new short[n];
		// Each read's count moves the offset forward until n samples are filled.
		for (int off = 0; off < n; off += mic.read(heard, off, n - off));
		mic.release();
		return heard;
	}

	/**
	 * Both modulators play clean 1450, 1650 and 1850 Hz tones at full scale: a sine of step w
	 * keeps x[n-1] + x[n+1] = 2cos(w)x[n] within the rounding of 16-bit samples. Only the sample
	 * at each change of tone, one in a 147-sample bit, may stray.
	 */
	@Test
	public void sendersPlayCleanTones() {
		for (boolean broadcast : new boolean[] {false, true}) {
			Otode tx = Phones.start();
			if (broadcast) tx.findViewById(R.id.bc).performClick();
			((TextView) tx.findViewById(R.id.s_text)).setText(longText());
			tx.findViewById(R.id.send_start).performClick();
			// 22050 samples is half a second of sound.
			short[] s = hear(22050);
			// Stops the sender before the next mode starts its own phone.
			Phones.stopAll();
			int stray = 0, peak = 0;
			for (int n = 1; n + 1 < s.length; n++) {
				double best = Double.MAX_VALUE;
				for (int f : new int[] {1450, 1650, 1850}) {
					// For 1450 Hz, w is about 0.2066 and 2cos(w) about 1.9575. A rounded sample is
					// off by at most 0.5, so a clean tone leaves a residual under about 2.
					best = Math.min(best, Math.abs(s[n - 1] + s[n + 1] - 2 * Math.cos(2 * Math.PI * f / 44100) * s[n]));
				}
				// A residual above 8 for all three tones counts as a stray sample.
				if (best > 8) stray++;
				peak = Math.max(peak, Math.abs(s[n]));
			}
			// Above 32000 shows the tones play near full 16-bit scale.
			assertTrue(peak > 32000);
			// The limit is 220 of 22050 samples; one stray per 147-sample bit would be 150.
			assertTrue("stray samples: " + stray, stray < s.length / 100);
		}
	}
}
