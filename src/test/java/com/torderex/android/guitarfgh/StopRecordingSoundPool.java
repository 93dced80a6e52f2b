package com.torderex.android.guitarfgh;

import android.media.SoundPool;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Robolectric's SoundPool, which also counts the streams that are stopped.
 */
@Implements(SoundPool.class)
public class StopRecordingSoundPool extends ShadowSoundPool {
	public static final List<Integer> stopped = Collections.synchronizedList(new ArrayList<Integer>());

	@Implementation
	protected void stop(int streamId) {
		stopped.add(streamId);
	}
}
