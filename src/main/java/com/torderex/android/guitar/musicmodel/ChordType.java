/*
 * Chord qualities, each with the symbol used in chord names. fromString accepts either the symbol
 * or the constant name, e.g. "7" or "seven", and returns null for anything else.
 */
package com.torderex.android.guitar.musicmodel;

import java.util.HashMap;

public enum ChordType {
    maj("maj"),
    m("m"),
    seven("7"),
    m7("m7"),
    maj7("maj7"),
    five("5"),
    six("6"),
    sus2("sus2"),
    sus4("sus4"),
    dim("dim"),
    dim7("dim7"),
    m7b5("m7b5");

    public final String symbol;

    private static final HashMap<String, ChordType> lookups = new HashMap<String, ChordType>();
    static {
        // When a symbol equals its constant name, as with maj, the second put writes the same
        // entry again.
        for (ChordType ct : values()) {
            lookups.put(ct.symbol, ct);
            lookups.put(ct.name(), ct);
        }
    }

    ChordType(String symbol) {
        this.symbol = symbol;
    }

    public static ChordType fromString(String s) {
        return lookups.get(s);
    }
}
