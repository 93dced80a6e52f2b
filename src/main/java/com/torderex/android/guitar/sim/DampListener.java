/*
 * Watches orientation readings for a quick rise followed by a drop, and silences all strings when
 * it sees one. It treats values[1] as the pitch angle. It tracks the highest pitch reached and
 * resets its 0.3-second window each time that peak rises.
 */
package com.torderex.android.guitar.sim;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public class DampListener implements SensorEventListener {
    private float pitchAtUpStart;
    private long timeStartedUp;

    private final GuitarPlayer guitar;

    public DampListener(GuitarPlayer guitar) {
        this.guitar = guitar;
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // NOP
    }

    public void onSensorChanged(SensorEvent event) {
        final long timestamp = event.timestamp;
        final float pitch = event.values[1];

        // checked if started going "up" in last 1/3 of a sec
        if (timestamp < timeStartedUp + 1000000L * 300L) {
            if (pitch > pitchAtUpStart) {
                timeStartedUp = timestamp;
                pitchAtUpStart = pitch;
            }
            // going "down" now, > 60 degrees "down" in last 1/3 of a sec
            else if (pitch < pitchAtUpStart - 60f) {
                guitar.dampAll();
                // Zeroing the start time means the next reading falls outside the window and
                // starts a new tracking window.
                timeStartedUp = 0L;
            }
        } else {
            timeStartedUp = timestamp;
            pitchAtUpStart = pitch;
        }
    }
}
