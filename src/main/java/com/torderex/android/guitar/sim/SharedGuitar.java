/*
 * Keeps one process-wide guitar player, built lazily under a lock from the most recently set
 * loader and action.
 */
package com.torderex.android.guitar.sim;

public class SharedGuitar {
	private static final Object lock = new Object();
	private static GuitarLoader loader;
	private static GuitarAction action;
	private static GuitarPlayer guitar;
	private static GuitarMetaData meta;

	public static GuitarPlayer instance() {
		synchronized (lock) {
			// Builds a GuitarPlayerImpl only when both a loader and an action are set. Otherwise
			// it returns null and tries again on the next call.
			if (guitar == null) {
				if (loader != null && action != null)
					guitar = new GuitarPlayerImpl(loader, action);
				else
					guitar = null;
			}
			return guitar;
		}
	}
	
	public static void setGuitarLoader(GuitarLoader loader) {
		synchronized (lock) {
			// The replaced loader is released before the new one is stored. Clearing the cached
			// player makes the next instance call build one around the new parts.
			if (SharedGuitar.loader != null)
				SharedGuitar.loader.release();
			SharedGuitar.loader = loader;
			guitar = null;
		}
	}
	
	public static void setGuitarAction(GuitarAction action) {
		synchronized (lock) {
			SharedGuitar.action = action;
			guitar = null;
		}
	}
	
	/**
	 * Stored apart from the player; changing it doesn't rebuild the cached player.
	 */
	public static void setGuitarMetaData(GuitarMetaData md) {
		meta = md;
	}
	
	public static GuitarMetaData getGuitarMetaData() {
		return meta;
	}
}
