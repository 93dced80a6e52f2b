/*
 * The twelve pitch classes, with each flat declared as an alias of the sharp just before it. The
 * alias constructor links the pair in both directions through sameAs. The static block then chains
 * the naturals and sharps by semitone, wrapping from G# back to A. The flat constants get no
 * semitone links, so their semiUp and semiDown are null.
 */
package com.torderex.android.guitar.musicmodel;

import java.util.HashMap;

public enum Note {
    A("A"),
    Asharp("A#"),
    /**
     * Asharp has to be declared before Bflat, because this constructor writes into the constant it
     * is given.
     */
    Bflat("Bb", Asharp),

    B("B"),
    C("C"),
    Csharp("C#"),
    Dflat("Db", Csharp),

    D("D"),
    Dsharp("D#"),
    Eflat("Eb", Dsharp),

    E("E"),
    F("F"),
    Fsharp("F#"),
    Gflat("Gb", Fsharp),

    G("G"),
    Gsharp("G#"),
    Aflat("Ab", Gsharp);

    private final String symbol;
    private Note sameAs;
    private Note semiUp;
    private Note semiDown;

    private static HashMap<String, Note> bySymbol = new HashMap<String, Note>();
    static {
        for (Note n : values()) {
            bySymbol.put(n.name(), n);
            bySymbol.put(n.symbol, n);
        }

        A.semiDown = Gsharp;
        A.semiUp = Asharp;

        Asharp.semiDown = A;
        Asharp.semiUp = B;

        B.semiDown = Asharp;
        B.semiUp = C;

        C.semiDown = B;
        C.semiUp = Csharp;

        Csharp.semiDown = C;
        Csharp.semiUp = D;

        D.semiDown = Csharp;
        D.semiUp = Dsharp;

        Dsharp.semiDown = D;
        Dsharp.semiUp = E;

        E.semiDown = Dsharp;
        E.semiUp = F;

        F.semiDown = E;
        F.semiUp = Fsharp;

        Fsharp.semiDown = F;
        Fsharp.semiUp = G;

        G.semiDown = Fsharp;
        G.semiUp = Gsharp;

        Gsharp.semiDown = G;
        Gsharp.semiUp = A;
    }

    Note(String symbol) {
        this.symbol = symbol;
        this.sameAs = null;
    }

    Note(String symbol, Note sameAs) {
        this.symbol = symbol;
        this.sameAs = sameAs;
        // Updates the earlier sharp constant so that, e.g., Asharp.sameAs() returns Bflat.
        this.sameAs.sameAs = this;
    }

    public final String symbol() {
        return symbol;
    }

    public final Note sameAs() {
        return sameAs;
    }

    public final Note semiUp() {
        return semiUp;
    }

    public final Note semiDown() {
        return semiDown;
    }

    /**
     * This overloads Object.equals rather than overriding it, so it runs only when the argument's
     * static type is Note. It counts an enharmonic pair as equal, e.g. Bflat.equals(Asharp) is
     * true.
     */
    public boolean equals(Note n) {
        return this == n || this.sameAs == n;
    }

    /**
     * Accepts either the constant name or the symbol, e.g. "Asharp" or "A#", and returns null when
     * neither matches.
     */
    public static Note fromString(String s) {
        return bySymbol.get(s);
    }
}
