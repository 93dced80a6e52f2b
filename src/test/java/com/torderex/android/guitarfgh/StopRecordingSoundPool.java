package com.torderex.android.guitarfgh;

import android.media.SoundPool;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Robolectric's SoundPool, which also counts the streams that are stopped, and never gets the
 * samples whose paths are in undecodable ready to play, as when a sample fails to decode.
 * Loading, playing and reading the playbacks take one lock, since the app plays from its own thread.
 */
@Implements(SoundPool.class)
public class StopRecordingSoundPool extends ShadowSoundPool {
	public static final List<Integer> stopped = Collections.synchronizedList(new ArrayList<Integer>());
	public static final Set<String> undecodable = Collections.synchronizedSet(new HashSet<String>());
	private final Set<Integer> undecodableIds = Collections.synchronizedSet(new HashSet<Integer>());

	@Implementation
	protected void stop(int streamId) {
		stopped.add(streamId);
	}

	@Implementation
	protected synchronized int load(String path, int priority) {
		int soundId = super.load(path, priority);
		if (undecodable.contains(path)) {
			undecodableIds.add(soundId);
		}
		return soundId;
	}

	@Override
	protected synchronized int _play(int soundId, float leftVolume, float rightVolume, int priority, int loop, float rate) {
		return undecodableIds.contains(soundId) ? 0 : super._play(soundId, leftVolume, rightVolume, priority, loop, rate);
	}

	@Override
	public synchronized List<Playback> getPathPlaybacks(String path) {
		return super.getPathPlaybacks(path);
	}
}
