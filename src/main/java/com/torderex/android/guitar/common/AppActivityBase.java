/*
 * Base activity that, when created, compares the current time with a fixed expiry instant, and
 * once past it shows a dialog that cannot be dismissed and whose only button finishes the
 * activity. It also points the hardware volume keys at the music stream.
 */
package com.torderex.android.guitar.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;

import java.util.Calendar;

public class AppActivityBase extends Activity {
	private static final String TAG = Constants.TAG_PREFIX + AppActivityBase.class.getSimpleName();

	/**
	 * Built once when the class loads; the static block then overwrites the date and time fields,
	 * leaving the milliseconds at their load-time value.
	 */
	private final static Calendar EXPIRES_CALENDAR = Calendar.getInstance();
	static {
		EXPIRES_CALENDAR.set(2009, 7, 9, 23, 59, 59);
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkExpirationDate(this);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    protected String getLogTag() {
        return TAG;
    }

    public static void checkExpirationDate(Activity context) {
	    final long now = System.currentTimeMillis();
	    final CharSequence exp_date = DateFormat.format("MMMM dd, yyyy", EXPIRES_CALENDAR);
	    if (now > EXPIRES_CALENDAR.getTimeInMillis()) {
	        Log.d(TAG, "Application expired on " + exp_date);
	        // setCancelable(false) stops Back from closing the dialog, so OK is the only way out,
	        // and it finishes the activity that was passed in.
	        new AlertDialog.Builder(context)
	            .setTitle("Application Expired")
	            .setMessage("Sorry, this application expired on " + exp_date)
	            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                    context.finish();
	                }
	            })
	            .setCancelable(false)
	            .show();
	    }
	}
}
