package com.torderex.android.guitar.common;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;

public class ActivityHelpers {
    private static final String TAG = Constants.TAG_PREFIX + ActivityHelpers.class.getSimpleName();

    private final Activity activity;

    public ActivityHelpers(Activity act) {
        activity = act;
    }

    public void onCreate(Bundle savedInstanceState) {
        // Call from the activity's onCreate. The expiration check here does nothing, so only the
        // volume setup has any effect.
        checkExpirationDate(activity);
        // Makes the hardware volume keys adjust the music stream rather than the ringer.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * Has an empty body, unlike AppActivityBase.checkExpirationDate, so activities using this
     * helper never expire.
     */
    public static void checkExpirationDate(Activity activity) {
        // intentionally blank
    }
}
