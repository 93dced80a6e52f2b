/*
 * Loads the guitar on a worker thread while a progress dialog is shown, then passes all playing
 * calls to the action delegate. load connects the loader to a Handler on the calling thread
 * through a progress listener. startLoadingSamples shows a dialog whose maximum is getMaxProgress
 * and then starts the thread that runs loader.load. The listener turns each callback into a
 * message code. The Handler uses that code to advance the bar, or to close the dialog and call the
 * completion listener. The dialog field is shared between these steps and is cleared once loading
 * ends.
 */
package com.torderex.android.guitar.sim;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.torderex.android.guitar.common.Constants;
import com.torderex.android.guitar.musicmodel.Chord;

public class GuitarPlayerImpl implements GuitarPlayer {
    private static final String TAG = Constants.TAG_PREFIX + GuitarPlayerImpl.class.getSimpleName();

    private final GuitarLoader loader;
    private final GuitarAction action;

    private ProgressDialog progressDialog;

    public GuitarPlayerImpl(GuitarLoader loader, GuitarAction action) {
        this.loader = loader;
        this.action = action;
    }

    public void load(Activity activity, final OnCompleteListener ocl) {
        // created on the calling (UI) thread so loader progress updates the dialog there
        Handler progressHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                // Each progress callback moves the bar up by exactly one, whatever value the
                // loader passes. So the loader should call progress once per unit of
                // getMaxProgress, e.g. 40 calls for a maximum of 40.
                case 100:
                    progressDialog.incrementProgressBy(1);
                    break;
                // Success and failure are handled the same way, so the completion listener cannot
                // tell them apart.
                case 101:
                    progressDialog.dismiss();
                    progressDialog = null;
                    ocl.onComplete();
                    break;
                case 102:
                    progressDialog.dismiss();
                    progressDialog = null;
                    ocl.onComplete();
                    break;
                }
            }
        };

        // This replaces any listener set before, so only the most recent load call receives
        // updates.
        loader.setProgressListener(new GuitarLoader.ProgressListener() {
            public void progress(int complete) {
                progressHandler.sendEmptyMessage(100);
            }

            public void complete(boolean success) {
                if (success) {
                    progressHandler.sendEmptyMessage(101);
                } else {
                    progressHandler.sendEmptyMessage(102);
                }
            }
        });

        startLoadingSamples(activity);
    }

    private void startLoadingSamples(Activity activity) {
        final Thread loadSamplesThread = new Thread(new Runnable() {
           public void run() {
               try {
                   loader.load();
               } catch (GuitarLoader.GuitarLoaderException e) {
                   // A load exception is only logged here; the dialog closes only if the loader
                   // itself reported completion before throwing.
                   Log.e(TAG, "Couldn't load guitar", e);
               }
           }
        });

        // The dialog is assigned before the thread starts, so the Handler finds it non-null when
        // the first progress message arrives.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle("Loading guitar samples...");
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(loader.getMaxProgress());
        progressDialog.setProgress(0);
        progressDialog.setCancelable(false);
        progressDialog.show();
        loadSamplesThread.start();
    }

    /**
     * This and every action method below pass their arguments to the delegate unchanged.
     */
    public void damp(int string) {
        action.damp(string);
    }

    public void dampAll() {
        action.dampAll();
    }

    public void fingerFrets(Integer[] positions) {
        action.fingerFrets(positions);
    }

    public void pluck(int string, float volume) {
        action.pluck(string, volume);
    }

    public void strumDown(float volume) {
        action.strumDown(volume);
    }

    public void strumUp(float volume) {
        action.strumUp(volume);
    }

    public void strumDown(float volume, int delay) {
        action.strumDown(volume, delay);
    }

    public void strumUp(float volume, int delay) {
        action.strumUp(volume, delay);
    }

    public void whammy(float diff) {
        action.whammy(diff);
    }

    public void fingerChord(Chord c) {
        action.fingerChord(c);
    }
}
