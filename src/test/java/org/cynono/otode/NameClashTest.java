/*
 * Checks what a receiving phone does when a received file's name is already taken in its save
 * folder, the storage root. setUp writes the file to send under out/ with the same name and pairs
 * a receiver with a point-to-point sender. Each test calls receiveOverTakenName, which plants the
 * old file, sends, and returns the dialog the receiver shows about the clash. The test then taps
 * replace, cancel or rename and compares the folder's files byte for byte.
 */
package org.cynono.otode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A received file whose name is taken in the save folder. */
@RunWith(RobolectricTestRunner.class)
public class NameClashTest {
	/**
	 * OLD and SENT differ in length and content, so a byte comparison shows which copy ended up in
	 * a file.
	 */
	private static final byte[] OLD = {9, 9}, SENT = {1, 2, 3};
	private File ext, old, sent;
	private Otode rx, tx;

	@Before
	public void setUp() throws Exception {
		ext = Environment.getExternalStorageDirectory();
		old = new File(ext, "same.bin");
		File out = new File(ext, "out");
		out.mkdirs();
		// Same name as old but in out/, so the transfer arrives as same.bin right beside old.
		sent = new File(out, old.getName());
		Files.write(sent.toPath(), SENT);
		// pair(false) gives point to point; index 0 is the receiver, already on its Receive pane.
		Otode[] p = Phones.pair(false);
		rx = p[0];
		tx = p[1];
	}

	@After
	public void tearDown() {
		Phones.stopAll();
	}

	/** Receives the file over a taken name, and returns the dialog that asks what to do. */
	private AlertDialog receiveOverTakenName() throws Exception {
		// Written on every call, so a second round in one test starts again from the old content
		// even after a replace.
		Files.write(old.toPath(), OLD);
		// The second round in a test must not start until the first has finished and both start
		// buttons are enabled again.
		assertTrue(Phones.runUntil(() -> rx.findViewById(R.id.recv_start).isEnabled()
				&& tx.findViewById(R.id.send_start).isEnabled(), 2000));
		Phones.sendFile(rx, tx, sent);
		// Sound plays at wall-clock pace, so the wait is in real seconds.
		assertTrue(Phones.runUntil(() -> Phones.showing(rx, R.string.name_dup_ttl) != null, 20000));
		return Phones.showing(rx, R.string.name_dup_ttl);
	}

	private void assertOnlyFiles(String... names) {
		// File.list gives names in no set order, so they are sorted to match expected names given
		// in sorted order.
		String[] listed = ext.list();
		java.util.Arrays.sort(listed);
		assertArrayEquals(names, listed);
	}

	@Test
	public void replaceOverwritesAndCancelKeepsTheOldFile() throws Exception {
		receiveOverTakenName().findViewById(R.id.name_dup_rep).performClick();
		assertTrue(Phones.toasted(rx, R.string.recv_complete));
		assertArrayEquals(SENT, Files.readAllBytes(old.toPath()));

		// Cancelling leaves the old bytes, and assertOnlyFiles shows no extra file was left
		// behind.
		receiveOverTakenName().findViewById(R.id.name_dup_can).performClick();
		assertArrayEquals(OLD, Files.readAllBytes(old.toPath()));
		assertOnlyFiles("out", "same.bin");
	}

	@Test
	public void renameAsksForAFreeName() throws Exception {
		receiveOverTakenName().findViewById(R.id.name_dup_ren).performClick();
		AlertDialog rename = Phones.showing(rx, R.string.rename);
		EditText name = rename.findViewById(R.id.name);
		Button ok = rename.getButton(AlertDialog.BUTTON_POSITIVE);
		// The field starts with the taken name; OK on it unchanged is refused with the unchanged
		// alert.
		assertEquals(old.getName(), name.getText().toString());
		ok.performClick();
		assertTrue(Phones.alerted(rx, R.string.unchanged));
		// A blank name is refused with name_empty.
		name.setText(" ");
		ok.performClick();
		assertTrue(Phones.alerted(rx, R.string.name_empty));
		// The field drops the separator as it is typed, so "new" + separator + ".bin" reads back
		// as new.bin.
		name.setText("new" + File.separator + ".bin");
		assertEquals("new.bin", name.getText().toString());
		ok.performClick();
		assertArrayEquals(SENT, Files.readAllBytes(new File(ext, "new.bin").toPath()));
		assertArrayEquals(OLD, Files.readAllBytes(old.toPath()));

		receiveOverTakenName().findViewById(R.id.name_dup_ren).performClick();
		rename = Phones.showing(rx, R.string.rename);
		((EditText) rename.findViewById(R.id.name)).setText("new.bin");
		// new.bin becomes taken after the name is typed but before OK, so the rename meets a
		// second clash and the clash dialog shows again.
		Files.write(new File(ext, "new.bin").toPath(), OLD);
		rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AlertDialog taken = Phones.showing(rx, R.string.name_dup_ttl);
		assertNotNull(taken);
		// The asserts below show that the positive button overwrites new.bin with the sent bytes.
		taken.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals(SENT, Files.readAllBytes(new File(ext, "new.bin").toPath()));
		assertArrayEquals(OLD, Files.readAllBytes(old.toPath()));
		assertOnlyFiles("new.bin", "out", "same.bin");
	}
}
