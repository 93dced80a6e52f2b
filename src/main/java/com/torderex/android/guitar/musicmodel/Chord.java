/*
 * A guitar chord: a root with either a chord quality or a slash bass note, plus six fret
 * positions, one per string. The constructor decides which of type and split is set and builds the
 * display name.
 */
package com.torderex.android.guitar.musicmodel;

public class Chord {
    public final Note root;
    public final Note split;
    public final ChordType type;
    public final Integer[] positions;
    public final boolean isSplit;
    public final String name;

    public Chord(Note root, ChordType type, Integer[] positions) {
        // Each constructor rejects any array whose length is not six.
        if (positions.length != 6) {
            throw new IllegalArgumentException("Chord positions length must = 6");
        }
        this.root = root;
        this.split = null;
        this.type = type;
        this.positions = positions;
        isSplit = false;
        // For example, root C with type m7 gives Cm7.
        this.name = root.symbol() + type.symbol;
    }

    public Chord(Note root, Note split, Integer[] positions) {
        if (positions.length != 6) {
            throw new IllegalArgumentException("Chord positions length must = 6");
        }
        this.root = root;
        this.split = split;
        this.type = null;
        this.positions = positions;
        isSplit = true;
        // The char '/' is appended to a String, so root C with split G gives C/G.
        this.name = root.symbol() + '/' + split.symbol();
    }

    @Override
    public String toString() {
        return name;
    }
}
