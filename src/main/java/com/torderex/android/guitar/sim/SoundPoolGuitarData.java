/*
 * Holds the SoundPool and the per-string sample ids that a loader fills and SoundPoolGuitarAction
 * plays from.
 */
package com.torderex.android.guitar.sim;

import android.media.AudioManager;
import android.media.SoundPool;

public class SoundPoolGuitarData {
	public final GuitarMetaData meta;
	public final SoundPool soundPool;
	public final int[] soundIdsForStrings;
	public final int[] soundIdsForMutedStrings;
	
	public SoundPoolGuitarData(GuitarMetaData meta) {
		this.meta = meta;
		
		// Two streams per string leave room for a new pluck to start before the old stream on the
		// same string is stopped.
		this.soundPool = new SoundPool(meta.getNumStrings() * 2, AudioManager.STREAM_MUSIC, 0);
		this.soundIdsForStrings = new int[meta.getNumStrings()];
		this.soundIdsForMutedStrings = new int[meta.getNumStrings()];
	}
}
