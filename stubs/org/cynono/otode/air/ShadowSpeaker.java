/*
 * Stand-in for a phone's speaker: a device, not rebuilt. Each AudioTrack plays the 16-bit samples it
 * writes into the shared Air at 44,100 samples a second of wall-clock time. A write blocks while
 * more than the track's buffer is queued ahead of the clock, getPlaybackHeadPosition counts what
 * has played since play(), and flush drops what has not. Buffer sizes are a phone's.
 */
package org.cynono.otode.air;

import android.media.AudioTrack;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ShadowSpeaker extends ShadowAudioTrack {
	/** A phone's minimum track buffer, in bytes. */
	private static final int MIN_BUFFER_SIZE = 4096;

	@RealObject private AudioTrack track;
	/** The sample at which the next write starts to play. */
	private long end;
	private long written, base;

	/**
	 * Robolectric clears the AudioRecord source after every test, and an app asks for the track's
	 * minimum buffer before it opens the speaker or the microphone: the air is put in place here.
	 */
	@Implementation
	protected static int native_get_min_buff_size(int sampleRate, int channels, int format) {
		Air.listen();
		return MIN_BUFFER_SIZE;
	}

	@Implementation
	protected int native_write_short(short[] data, int off, int size, int format, boolean blocking) {
		Air.waitUntil(end - track.getBufferSizeInFrames());
		end = Math.max(end, Air.now());
		Air.play(this, end, data, off, size);
		end += size;
		written += size;
		return size;
	}

	@Implementation
	@Override
	protected int getPlaybackHeadPosition() {
		return (int) Math.max(0, written - Math.max(0, end - Air.now()) - base);
	}

	@Implementation
	@Override
	protected void play() {
		super.play();
		base = written;
	}

	@Implementation
	@Override
	protected void flush() {
		super.flush();
		long now = Air.now();
		if (end > now) {
			Air.drop(this, now);
			written -= end - now;
			end = now;
		}
	}
}
