/*
 * Plays guitar strings through a SoundPool using one sample per string, pitched by fret position.
 * Single plucks and plain strums run on the caller's thread. Delayed strums, whammy bends and
 * damping are queued to one background thread that runs them one at a time in order, so a strum
 * with pauses doesn't block the caller. fingerFrets or fingerChord sets the positions first, and a
 * string whose position is null is silenced rather than played.
 */
package com.torderex.android.guitar.sim;

import android.util.Log;

import com.torderex.android.guitar.common.Constants;
import com.torderex.android.guitar.musicmodel.Chord;

import java.util.concurrent.LinkedBlockingQueue;

public class SoundPoolGuitarAction implements GuitarAction {
	/**
	 * Entry n is 1.05946 raised to n, which is the playback rate for fret n; fret 2 gives about
	 * 1.1225. Fret positions must therefore be 0 through 9.
	 */
	private static final float[] semitoneMultipliers = {
		1.0f,
		(float) Math.pow(1.05946, 1.0),
		(float) Math.pow(1.05946, 2.0),
		(float) Math.pow(1.05946, 3.0),
		(float) Math.pow(1.05946, 4.0),
		(float) Math.pow(1.05946, 5.0),
		(float) Math.pow(1.05946, 6.0),
		(float) Math.pow(1.05946, 7.0),
		(float) Math.pow(1.05946, 8.0),
		(float) Math.pow(1.05946, 9.0),
	};
	/**
	 * The strum and fingering loops cover six strings, so the loaded guitar needs at least six.
	 */
	private static final int NUM_STRINGS = 6;
	
	private static final boolean LOG_ACTIONS=false;
	private static final String TAG = Constants.TAG_PREFIX + SoundPoolGuitarAction.class.getSimpleName();
	private final SoundPoolGuitarData data;
	/**
	 * The current SoundPool stream for each string; it is 0 before the first play and after damp.
	 */
	private final int[] streamIds;
	private final Integer[] positions;
	/**
	 * Starts at 0, so the first whammy call applies a rate even when diff is 0.
	 */
	private float lastRate;
	private LinkedBlockingQueue<Runnable> actionQueue = new LinkedBlockingQueue<Runnable>();
	/**
	 * Takes queued jobs in arrival order and runs until interrupted; the constructor starts it.
	 */
	private Thread actionThread = new Thread(new Runnable() {
		public void run() {
			try {
				while (true) {
					Runnable r = actionQueue.take();
					r.run();
				}
			} catch (InterruptedException e) {
				Log.e(TAG, "Action thread interrupted", e);
			}
		}
	});
	
	public SoundPoolGuitarAction(SoundPoolGuitarData data) {
		this.data = data;
		streamIds = new int[data.soundIdsForStrings.length];
		positions = new Integer[data.soundIdsForStrings.length];
		
		actionThread.start();
	}
	
	/**
	 * Synchronized so that plucks from the caller and from queued jobs don't interleave on the
	 * shared stream ids. The new sound starts before the string's old stream is stopped. Volume is
	 * scaled by the guitar's multiplier: a volume of 0.8 with a multiplier of 0.5 plays at 0.4.
	 */
	public synchronized void pluck(int string, float volume) {
		Integer pos = positions[string];
		int streamId;
		if (pos != null) {
			float mult = data.meta.getVolumeMultiplier();
			streamId = data.soundPool.play(data.soundIdsForStrings[string], volume * mult, volume * mult, 1, 0, semitoneMultipliers[pos]);
			if (streamIds[string] != 0)
				data.soundPool.stop(streamIds[string]);
			streamIds[string] = streamId;
		} else {
			// A null position means the string isn't fretted, so any sound still ringing on it is
			// stopped.
			if (streamIds[string] != 0)
				data.soundPool.stop(streamIds[string]);
		}
	}

	/**
	 * Plays strings 0 to 5 back to back on the calling thread; strumUp runs them in reverse.
	 */
	public void strumDown(float volume) {
		for (int i = 0; i < NUM_STRINGS; i++)
			pluck(i, volume);
	}

	public void strumUp(float volume) {
		for (int i = NUM_STRINGS-1; i >= 0; i--)
			pluck(i, volume);
	}

	/**
	 * Queues the strum so that each pluck is followed by a pause of delay milliseconds on the
	 * action thread, while the caller returns at once.
	 */
	public void strumDown(final float volume, final int delay) {
		try {
			actionQueue.put(new Runnable() {
				public void run() {
					for (int i = 0; i < NUM_STRINGS; i++) {
						pluck(i, volume);
						try {
							Thread.sleep(delay);
						} catch (Exception e) {}
					}
				}
			});
		} catch (InterruptedException e) {}
	}

	public void strumUp(final float volume, final int delay) {
		try {
			actionQueue.put(new Runnable() {
				public void run() {
					for (int i = NUM_STRINGS-1; i >= 0; i--) {
						pluck(i, volume);
						try {
							Thread.sleep(delay);
						} catch (Exception e) {}
					}
				}
			});
		} catch (InterruptedException e) {}
	}

	/**
	 * Bends each fretted string by diff steps on top of its fret rate. For example, diff 0.5 gives
	 * about 1.0293, so fret 2 then plays at about 1.1554. Nothing is sent when diff is 0 and the
	 * last rate was already 1.
	 */
	public void whammy(final float diff) {
		try {
			actionQueue.put(new Runnable() {
				public void run() {
					if (diff != 0 || lastRate != 1.0) {
						float rate = (float) Math.pow(1.05946, diff);
						for (int i = 0; i < NUM_STRINGS; i++) {
							Integer pos = positions[i];
							if (pos != null)
								data.soundPool.setRate(streamIds[i], rate * semitoneMultipliers[pos]);
						}
						lastRate = rate;
					}
				}
			});
		} catch (InterruptedException e) {}
	}

	public void damp(final int string) {
		try {
			actionQueue.put(new Runnable() {
				public void run() {
					// Locks the object as pluck does, so a stop doesn't race a pluck that is
					// replacing the same stream id.
					synchronized (SoundPoolGuitarAction.this) {
						data.soundPool.stop(streamIds[string]);
						streamIds[string] = 0;
					}
				}
			});
		} catch (InterruptedException e) {}
	}

	public void dampAll() {
		try {
			actionQueue.put(new Runnable() {
				public void run() {
					// Each damp call queues another job behind this one, so the strings stop only
					// after this job finishes, still in queue order.
					for (int i = 0; i < streamIds.length; i++)
						if (streamIds[i] != 0)
							damp(i);
				}
			});
		} catch (InterruptedException e) {}
	}

	/**
	 * Copies the first six positions into this action's own array, so later changes to the
	 * caller's array don't affect playback.
	 */
	public void fingerFrets(Integer[] positions) {
		System.arraycopy(positions, 0, this.positions, 0, NUM_STRINGS);
	}

	public void fingerChord(Chord c) {
		fingerFrets(c.positions);
	}
}
