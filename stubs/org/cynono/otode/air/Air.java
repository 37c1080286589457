/*
 * Stand-in for the air between phones: a device, not rebuilt. What every speaker (ShadowSpeaker)
 * plays goes into this one shared air at 44,100 samples a second of wall-clock time, and every
 * microphone (each AudioRecord, through ShadowAudioRecord's source provider) hears it from its first
 * read on, at the same pace. Sounds that overlap in time add, clipped to 16 bits; nothing playing is
 * silence.
 */
package org.cynono.otode.air;

import android.media.AudioRecord;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import org.robolectric.shadows.ShadowAudioRecord;

public final class Air {
	static final int RATE = 44100;
	/** Played sound is kept this many samples, for a microphone that reads late. */
	private static final long KEEP = RATE * 10L;
	private static final long EPOCH = System.nanoTime();
	private static final List<Sound> sounds = new ArrayList<>();
	private static final Map<AudioRecord, Ear> ears = new WeakHashMap<>();

	private Air() {
	}

	private static final class Sound {
		final Object owner;
		final long start;
		short[] samples;

		Sound(Object owner, long start, short[] samples) {
			this.owner = owner;
			this.start = start;
			this.samples = samples;
		}
	}

	/** The air's clock: the number of the sample playing now. */
	static long now() {
		return (System.nanoTime() - EPOCH) * RATE / 1_000_000_000L;
	}

	static void waitUntil(long sample) {
		long ahead;
		while ((ahead = sample - now()) > 0) {
			try {
				Thread.sleep(ahead * 1000 / RATE + 1);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/** Queues len samples of owner's to play from sample start on. */
	static synchronized void play(Object owner, long start, short[] data, int off, int len) {
		long past = now() - KEEP;
		sounds.removeIf(s -> s.start + s.samples.length < past);
		sounds.add(new Sound(owner, start, Arrays.copyOfRange(data, off, off + len)));
	}

	/** Drops what owner has queued to play from sample from on. */
	static synchronized void drop(Object owner, long from) {
		for (Iterator<Sound> it = sounds.iterator(); it.hasNext();) {
			Sound s = it.next();
			if (s.owner != owner || s.start + s.samples.length <= from) continue;
			if (s.start >= from) {
				it.remove();
			} else {
				s.samples = Arrays.copyOf(s.samples, (int) (from - s.start));
			}
		}
	}

	private static synchronized void hear(long start, short[] buf, int off, int len) {
		int[] mix = new int[len];
		for (Sound s : sounds) {
			long from = Math.max(start, s.start), to = Math.min(start + len, s.start + s.samples.length);
			for (long i = from; i < to; i++) {
				mix[(int) (i - start)] += s.samples[(int) (i - s.start)];
			}
		}
		for (int i = 0; i < len; i++) {
			buf[off + i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, mix[i]));
		}
	}

	/** One microphone: a read waits until the samples it asks for have played. */
	private static final class Ear implements ShadowAudioRecord.AudioRecordSource {
		private long pos = -1;

		@Override
		public int readInShortArray(short[] buf, int off, int len, boolean blocking) {
			if (pos < 0) pos = now();
			waitUntil(pos + len);
			hear(pos, buf, off, len);
			pos += len;
			return len;
		}
	}

	/** Makes every AudioRecord hear the air. */
	static void listen() {
		ShadowAudioRecord.setSourceProvider(record -> {
			synchronized (ears) {
				return ears.computeIfAbsent(record, r -> new Ear());
			}
		});
	}
}
