package org.cynono.otode;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Starts the app as a phone does and drives its main looper along with the wall clock. */
final class Phones {
	private static final List<ActivityController<?>> started = new ArrayList<>();

	private Phones() {
	}

	/** Starts the launcher activity from the launcher intent, on a phone whose storage is mounted. */
	static Otode start() {
		return launch().get();
	}

	static ActivityController<Otode> launch() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		try {
			@SuppressWarnings("unchecked")
			Class<Otode> main = (Class<Otode>) Class.forName(intent.getComponent().getClassName());
			return track(Robolectric.buildActivity(main, intent).setup());
		} catch (ClassNotFoundException ex) {
			throw new AssertionError(ex);
		}
	}

	static <T extends ActivityController<?>> T track(T controller) {
		started.add(controller);
		return controller;
	}

	/** A receiver on its Receive pane and a sender, both point to point or both broadcast. */
	static Otode[] pair(boolean broadcast) {
		Otode rx = start(), tx = start();
		rx.findViewById(R.id.recv).performClick();
		if (broadcast) {
			rx.findViewById(R.id.bc).performClick();
			tx.findViewById(R.id.bc).performClick();
		}
		return new Otode[] {rx, tx};
	}

	/** Sends file from tx to rx, each phone driven from its own controls, the receiver first. */
	static void sendFile(Otode rx, Otode tx, File file) {
		tx.findViewById(R.id.file).performClick();
		chooseFile(tx, file);
		rx.findViewById(R.id.recv_start).performClick();
		tx.findViewById(R.id.send_start).performClick();
	}

	/** The alert showing now with this title, or null. */
	static AlertDialog showing(Activity activity, int title) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing()
				&& activity.getString(title).equals(String.valueOf(shadowOf(dialog).getTitle())) ? dialog : null;
	}

	/** Pauses every activity started, which joins Otode's worker threads. */
	static void stopAll() {
		for (ActivityController<?> c : started) {
			try {
				c.pause();
			} catch (RuntimeException alreadyPaused) {
			}
		}
		started.clear();
	}

	/** Chooses the file to send as SelFile's result does, through Otode's own sel_file button. */
	static void chooseFile(Otode otode, File file) {
		choose(otode, R.id.sel_file, 1, new Intent().putExtra("file", file));
	}

	/** Chooses the save folder as SelFile's result does, through Otode's own save_dir button. */
	static void chooseDir(Otode otode, File dir) {
		choose(otode, R.id.save_dir, 2, new Intent().putExtra("dir", dir));
	}

	private static void choose(Otode otode, int button, int result, Intent data) {
		otode.findViewById(button).performClick();
		shadowOf(otode).receiveResult(shadowOf(otode).getNextStartedActivity(), result, data);
	}

	static boolean toasted(Activity activity, int id) {
		return ShadowToast.showedToast(activity.getString(id));
	}

	/** Whether an alert with this message has been shown. */
	static boolean alerted(Activity activity, int id) {
		String message = activity.getString(id);
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog
					&& message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
				return true;
			}
		}
		return false;
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Idles the main looper, its clock moving with the wall clock, until done or maxMillis pass. */
	static boolean runUntil(BooleanSupplier done, long maxMillis) {
		long start = System.currentTimeMillis(), last = start;
		while (!done.getAsBoolean()) {
			long now = System.currentTimeMillis();
			if (now - start > maxMillis) return false;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
			try {
				Thread.sleep(10);
			} catch (InterruptedException ex) {
				throw new AssertionError(ex);
			}
		}
		return true;
	}
}
