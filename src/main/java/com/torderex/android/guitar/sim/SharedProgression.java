/*
 * One process-wide Progression, created once and changed only in place.
 */
package com.torderex.android.guitar.sim;

public class SharedProgression {
	private static Progression progression = new Progression();
	
	public static Progression instance() {
		return progression;
	}
}
