/*
 * Drives SelFile, the file and folder browser, without a real switch of activities. open clicks
 * one of Otode's buttons and builds SelFile from the intent Otode started for a result. finish
 * then hands SelFile's result code and intent back to Otode. setUp makes a/b/f.txt under the
 * storage root, so each test can walk two folders down to a file. row and tap find an entry by its
 * name field among the rows on screen. names builds every row from the adapter.
 */
package org.cynono.otode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** SelFile, the file and folder browser that Otode starts for a result. */
@RunWith(RobolectricTestRunner.class)
public class SelFileTest {
	/**
	 * Kept so choosesFileToSend can recreate Otode and check that its chosen file survives.
	 */
	private ActivityController<Otode> controller;
	private Otode otode;
	private File ext, a, b;

	@Before
	public void setUp() throws Exception {
		controller = Phones.launch();
		otode = controller.get();
		ext = Environment.getExternalStorageDirectory();
		a = new File(ext, "a");
		b = new File(a, "b");
		// mkdirs also makes a.
		b.mkdirs();
		Files.write(new File(b, "f.txt").toPath(), new byte[10]);
	}

	@After
	public void tearDown() {
		Phones.stopAll();
	}

	/** Opens SelFile as Otode's button asks for it. */
	private ActivityController<SelFile> open(int button) {
		otode.findViewById(button).performClick();
		// Peeking leaves the request queued, so finish can still take it with
		// getNextStartedActivityForResult.
		Intent intent = shadowOf(otode).peekNextStartedActivityForResult().intent;
		return Phones.track(Robolectric.buildActivity(SelFile.class, intent).setup());
	}

	/** Hands SelFile's result back to Otode, as the system does when it finishes. */
	private void finish(SelFile sel) {
		// SelFile must already have finished itself, or there is no result to hand back.
		assertTrue(sel.isFinishing());
		Intent request = shadowOf(otode).getNextStartedActivityForResult().intent;
		shadowOf(otode).receiveResult(request, shadowOf(sel).getResultCode(), shadowOf(sel).getResultIntent());
	}

	private static View row(ListView list, String name) {
		// Idles the main looper first so the list has laid out rows for the last folder opened.
		// Only child views on screen are searched, so an entry that is not on screen fails here.
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (name.equals(((TextView) row.findViewById(R.id.name)).getText().toString())) return row;
		}
		throw new AssertionError(name + " not listed");
	}

	private static void tap(ListView list, String name) {
		View row = row(list, name);
		// The adapter position is passed as both the position and the id.
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, position);
	}

	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<>();
		// Rows are built from the adapter rather than read from the list's children, so entries
		// off screen count too.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			names.add(((TextView) row.findViewById(R.id.name)).getText().toString());
		}
		return names;
	}

	@Test
	public void choosesFileToSend() {
		// File mode shows the sel_file button.
		otode.findViewById(R.id.file).performClick();
		SelFile sel = open(R.id.sel_file).get();
		ListView list = sel.findViewById(R.id.list);
		assertEquals(ext.getPath(), Phones.text(sel, R.id.path));
		// At the storage root there is no way up, so up is disabled.
		assertFalse(sel.findViewById(R.id.up).isEnabled());
		tap(list, "a");
		tap(list, "b");
		assertEquals(b.getPath(), Phones.text(sel, R.id.path));
		sel.findViewById(R.id.up).performClick();
		assertEquals(a.getPath(), Phones.text(sel, R.id.path));
		tap(list, "b");
		// A long click on up shows the ancestors of the current folder b, root first: here ext,
		// then a.
		sel.findViewById(R.id.up).performLongClick();
		ListView upper = sel.findViewById(R.id.upper);
		assertEquals(View.VISIBLE, sel.findViewById(R.id.upper_base).getVisibility());
		assertEquals(Arrays.asList(ext, a), Arrays.asList(upper.getAdapter().getItem(0), upper.getAdapter().getItem(1)));
		// Choosing entry 0 jumps straight to the root and hides the ancestor list.
		upper.performItemClick(upper.getAdapter().getView(0, null, upper), 0, 0);
		assertEquals(ext.getPath(), Phones.text(sel, R.id.path));
		assertEquals(View.GONE, sel.findViewById(R.id.upper_base).getVisibility());
		tap(list, "a");
		tap(list, "b");
		tap(list, "f.txt");
		finish(sel);
		File chosen = new File(b, "f.txt");
		assertEquals(chosen.getPath(), Phones.text(otode, R.id.s_path));

		// Back returns nothing, and the chosen file stays.
		sel = open(R.id.sel_file).get();
		// Reopening starts in the folder of the file chosen last.
		assertEquals(b.getPath(), Phones.text(sel, R.id.path));
		sel.onBackPressed();
		finish(sel);
		assertEquals(chosen.getPath(), Phones.text(otode, R.id.s_path));

		// The chosen path stays shown after Otode is recreated.
		Otode again = controller.recreate().get();
		assertEquals(chosen.getPath(), Phones.text(again, R.id.s_path));
	}

	@Test
	public void unmountedStorageIsSaidAndRelistedWhenMounted() {
		SelFile sel = open(R.id.sel_file).get();
		ListView list = sel.findViewById(R.id.list);
		tap(list, "a");
		// The storage state changes before the broadcast is sent, and the idle lets SelFile react
		// to it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		sel.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(ext)));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(sel.getString(R.string.unmounted), Phones.text(sel, R.id.empty));
		assertEquals(0, list.getAdapter().getCount());
		assertFalse(sel.findViewById(R.id.up).isEnabled());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		sel.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(ext)));
		shadowOf(Looper.getMainLooper()).idle();
		// Once mounted, the folder open before, a, is listed again: it holds only b.
		assertEquals(Arrays.asList("b"), names(list));
		assertTrue(sel.findViewById(R.id.up).isEnabled());
	}

	@Test
	public void choosesSaveFolder() {
		// The Receive pane holds the save_dir button.
		otode.findViewById(R.id.recv).performClick();
		SelFile sel = open(R.id.save_dir).get();
		ListView list = sel.findViewById(R.id.list);
		assertEquals(ext.getPath(), Phones.text(sel, R.id.path));
		tap(list, "a");
		tap(list, "b");
		// In folder mode files are listed but disabled, and tapping one does not finish SelFile.
		assertFalse(row(list, "f.txt").isEnabled());
		tap(list, "f.txt");
		assertFalse(sel.isFinishing());
		// sel_dir picks the folder now shown, b.
		sel.findViewById(R.id.sel_dir).performClick();
		finish(sel);
		assertEquals(b.getPath(), Phones.text(otode, R.id.r_path));

		sel = open(R.id.save_dir).get();
		list = sel.findViewById(R.id.list);
		assertEquals(b.getPath(), Phones.text(sel, R.id.path));
		// Two steps up from b reach the root, where a is listed.
		sel.findViewById(R.id.up).performClick();
		sel.findViewById(R.id.up).performClick();
		View row = row(list, "a");
		int position = list.getPositionForView(row);
		// The listener is called directly. It asks with the folder's path as the message, and the
		// positive button picks a without opening it.
		list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getPath(), shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		finish(sel);
		assertEquals(a.getPath(), Phones.text(otode, R.id.r_path));
	}

	@Test
	public void sortsSixWaysAndKeepsTheChoice() {
		File dir = new File(ext, "s");
		long t = 1_600_000_000_000L;
		// Each entry is {name, size in bytes, modification time}. The times are b at t, c at
		// t+1000 and a at t+3000, with d set to t+2000 below. The sizes are a 10, c 20 and b 30.
		Object[][] files = {{"b.txt", 30, t}, {"a.txt", 10, t + 3000}, {"c.txt", 20, t + 1000}};
		new File(dir, "d").mkdirs();
		for (Object[] f : files) {
			File file = new File(dir, (String) f[0]);
			try {
				Files.write(file.toPath(), new byte[(Integer) f[1]]);
			} catch (java.io.IOException ex) {
				throw new AssertionError(ex);
			}
			file.setLastModified((Long) f[2]);
		}
		new File(dir, "d").setLastModified(t + 2000);
		SelFile sel = open(R.id.sel_file).get();
		ListView list = sel.findViewById(R.id.list);
		tap(list, "s");
		Spinner sort = sel.findViewById(R.id.sort);
		// The six orders are name up and down, then size up and down with d as the smallest, then
		// time up and down. By time, d falls between c.txt and a.txt.
		List<List<String>> orders = Arrays.asList(
				Arrays.asList("a.txt", "b.txt", "c.txt", "d"),
				Arrays.asList("d", "c.txt", "b.txt", "a.txt"),
				Arrays.asList("d", "a.txt", "c.txt", "b.txt"),
				Arrays.asList("b.txt", "c.txt", "a.txt", "d"),
				Arrays.asList("b.txt", "c.txt", "d", "a.txt"),
				Arrays.asList("a.txt", "d", "c.txt", "b.txt"));
		assertEquals(orders.get(0), names(list));
		for (int i = 1; i < 6; i++) {
			// The new choice relists the folder, shown after the idle.
			sort.setSelection(i);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(orders.get(i), names(list));
		}
		// Back leaves without a result; the sort choice must still be kept for the next opening.
		sel.onBackPressed();
		finish(sel);

		sel = open(R.id.sel_file).get();
		list = sel.findViewById(R.id.list);
		tap(list, "s");
		// Position 5, time descending, was the last choice and comes back.
		assertEquals(5, ((Spinner) sel.findViewById(R.id.sort)).getSelectedItemPosition());
		assertEquals(orders.get(5), names(list));
	}
}
