/*
 * A playable guitar that must first be loaded, reporting when loading ends.
 */
package com.torderex.android.guitar.sim;

import android.app.Activity;

public interface GuitarPlayer extends GuitarAction {
    public interface OnCompleteListener {
        void onComplete();
    }

    void load(Activity activity, OnCompleteListener ocl);
}
