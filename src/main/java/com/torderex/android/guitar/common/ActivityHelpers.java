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
        // Call from the activity's onCreate. The expiration check is AppActivityBase's.
        AppActivityBase.checkExpirationDate(activity);
        // Makes the hardware volume keys adjust the music stream rather than the ringer.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * Has an empty body; onCreate checks with AppActivityBase.checkExpirationDate instead.
     */
    public static void checkExpirationDate(Activity activity) {
        // intentionally blank
    }
}
