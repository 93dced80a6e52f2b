/*
 * The operations a guitar accepts: damping, fretting, plucking and strumming strings, and a
 * whammy. GuitarPlayerImpl forwards each one to a delegate of this type.
 */
package com.torderex.android.guitar.sim;

import com.torderex.android.guitar.musicmodel.Chord;

public interface GuitarAction {
    void damp(int string);
    void dampAll();

    void fingerFrets(Integer[] frets);
    void fingerChord(Chord chord);

    void pluck(int string, float volume);
    void strumUp(float volume);
    void strumDown(float volume);
    void strumUp(float volume, int delay);
    void strumDown(float volume, int delay);

    void whammy(float volume);
}
