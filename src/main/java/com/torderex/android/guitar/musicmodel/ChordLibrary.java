/*
 * Keeps one shared library of guitar chord shapes, each stored under its root Note and ChordType
 * and filled once by the static block at the end of the class. add writes each chord into two
 * maps: chords, looked up through the private Key pair, and typesByNote, which records which chord
 * types exist for each root. The two find overloads read chords. One takes a Note and ChordType
 * pair, and the other splits a name such as "C#m7" into its note and type parts. Because instance
 * is declared above the static block, it already exists when that block fills it.
 */
package com.torderex.android.guitar.musicmodel;

import java.util.HashMap;
import java.util.HashSet;

public class ChordLibrary {
	/**
	 * Composite map key pairing a root note with a chord type. It is an inner class rather than a
	 * static one, so each Key also carries a reference to the enclosing library, which hashCode
	 * and equals ignore.
	 */
	private class Key {
		public final Note note;
		public final ChordType type;
		
		public Key(Note note, ChordType type) {
			this.note = note;
			this.type = type;
		}
		
		/**
		 * XOR of the two component hashes. Two Keys that pass equals hold the same note and type
		 * objects, so they always produce the same hash, as HashMap requires.
		 */
		public int hashCode() {
			return note.hashCode() ^ type.hashCode();
		}
		
		/**
		 * Compares note and type by reference (==), not with equals. A lookup therefore matches
		 * only when it supplies the very Note and ChordType objects that add stored.
		 */
		public boolean equals(Object rhs) {
			final Key key = (Key)rhs;
			return this == key || (note == key.note && type == key.type);
		}

		/**
		 * Joins the note symbol and the type symbol. The leading "" makes + build a String
		 * whatever type symbol() returns.
		 */
		public String toString() {
			return "" + note.symbol() + type.symbol;
		}
	}
	
	/**
	 * Created while the class initializes, in textual order before the static block at the bottom.
	 * If this declaration moved below that block, instance() would return null inside it and the
	 * first add would throw a NullPointerException.
	 */
	private final static ChordLibrary instance =  new ChordLibrary();
	
	/**
	 * Every caller gets the same object, so a chord added anywhere is visible to every later find.
	 */
	public static ChordLibrary instance() {
		return instance;
	}

	/**
	 * Primary lookup table read by both find overloads, holding one chord per root and type pair.
	 */
	private final HashMap<Key, Chord> chords = new HashMap<Key, Chord>();
	/**
	 * Secondary index from a root note to the set of types added for it. add keeps it in step with
	 * chords, so every type listed here has an entry in chords.
	 */
	private final HashMap<Note, HashSet<ChordType>> typesByNote = new HashMap<Note, HashSet<ChordType>>(); 
	
	/**
	 * Private, so the static instance is the only library.
	 */
	private ChordLibrary() {}
	
	/**
	 * Updates both maps in one call. A repeated root and type replaces the stored chord, while the
	 * type set stays unchanged because HashSet ignores the duplicate.
	 */
	public void add(Chord chord) {
		// TODO - this isn't great. If the library hand multiple of the same chord it only returns one.
		chords.put(new Key(chord.root, chord.type), chord);
		// The set for a root is created with the first chord for that root and reused afterwards,
		// so every note in typesByNote maps to a non-empty set.
		HashSet<ChordType> types = typesByNote.get(chord.root);
		if (types == null) {
			types = new HashSet<ChordType>();
			typesByNote.put(chord.root, types);
		}
		types.add(chord.type);
	}
	
	/**
	 * Builds a throwaway Key for the lookup and returns null when no chord was added for the pair.
	 */
	public Chord find(Note note, ChordType type) {
		final Key key = new Key(note, type);
		return chords.get(key);
	}
	
	/**
	 * Parses a chord name made of a root, an optional accidental and a type suffix. For "C#m7" the
	 * second character is '#', so the note part is "C#" and the type part is "m7". For "Am" the
	 * second character is 'm', so the note part is "A" and the type part is "m".
	 */
	public Chord find(String str) {
		// Needs at least two characters because charAt(1) is read below. A bare root like "A"
		// therefore returns null even though A maj is stored.
		if (str == null || str.length() <= 1) {
			return null;
		}

		final String note_str;
		final String chord_str;
		final char acc = str.charAt(1);
		// Both 'b' and '#' count as accidentals, so flat spellings such as "Bb" reach
		// Note.fromString as two characters. Whether they resolve depends on that method.
		if (acc == 'b' || acc == '#') {
			note_str = str.substring(0, 2);
			chord_str = str.substring(2);
		} else {
			note_str = str.substring(0, 1);
			chord_str = str.substring(1);
		}
		
		final Note note = Note.fromString(note_str);
		final ChordType type = ChordType.fromString(chord_str);
		// If either part fails to parse, the lookup ends with null rather than an exception.
		if (note == null || type == null) {
			return null;
		}
		
		// Same key construction and lookup as find(Note, ChordType), so both overloads return the
		// same chord for the same pair.
		final Key key = new Key(note, type);
		return chords.get(key);
	}
	
	/**
	 * Returns the set held in the library's own map, so changes the caller makes to it change the
	 * library's index. Returns null, not an empty set, for a note with no chords.
	 */
	public HashSet<ChordType> getChordTypesForNote(Note note) {
		return typesByNote.get(note);
	}

	static {
		// Loads 144 chords: twelve roots from A to G#, each with the same twelve types, so
		// getChordTypesForNote returns a twelve-element set for each of these roots. Every array
		// has six entries, some of them null, and is passed to Chord as written.
		ChordLibrary i = instance();
		
		// A
		i.add(new Chord(Note.A, ChordType.maj,    new Integer[] {0,  0,  2,  2,  2,  0}));
		i.add(new Chord(Note.A, ChordType.maj7,   new Integer[] {0,  0,  2,  1,  2,  0}));
		i.add(new Chord(Note.A, ChordType.seven,  new Integer[] {0,  0,  2,  0,  2,  0}));
		i.add(new Chord(Note.A, ChordType.sus2,   new Integer[] {0,  0,  2,  2,  0,  0}));
		i.add(new Chord(Note.A, ChordType.m,      new Integer[] {0,  0,  2,  2,  1,  0}));
		i.add(new Chord(Note.A, ChordType.m7,     new Integer[] {0,  0,  2,  0,  1,  0}));
		i.add(new Chord(Note.A, ChordType.sus4,   new Integer[] {0,  0,  2,  2,  3,  5}));
		i.add(new Chord(Note.A, ChordType.six,    new Integer[] {0,  0,  2,  2,  2,  2}));
		i.add(new Chord(Note.A, ChordType.dim,    new Integer[] {null, 0,  1,  2,  1,  null}));
		i.add(new Chord(Note.A, ChordType.dim7,   new Integer[] {null, 0,  1,  2,  1,  2}));
		i.add(new Chord(Note.A, ChordType.m7b5,   new Integer[] {null, 0,  1,  2,  1,  3}));
		// Every five entry in this table has null in its last two positions.
		i.add(new Chord(Note.A, ChordType.five,   new Integer[] {null, 0,  2,  2,  null, null}));
		
		// A#
		i.add(new Chord(Note.Asharp, ChordType.maj, 	new Integer[] {1,  1,  0,  3,  3,  1}));
		i.add(new Chord(Note.Asharp, ChordType.maj7,	new Integer[] {1,  1,  3,  2,  3,  1}));
		i.add(new Chord(Note.Asharp, ChordType.seven, new Integer[] {1,  1,  3,  1,  3,  1}));
		i.add(new Chord(Note.Asharp, ChordType.sus2,  new Integer[] {1,  1,  3,  3,  1,  1}));
		i.add(new Chord(Note.Asharp, ChordType.m,    	new Integer[] {1,  1,  3,  3,  2,  null}));
		i.add(new Chord(Note.Asharp, ChordType.m7,	  new Integer[] {1,  1,  3,  1,  2,  1}));
		i.add(new Chord(Note.Asharp, ChordType.sus4,  new Integer[] {1,  1,  3,  3,  4,  1}));
		i.add(new Chord(Note.Asharp, ChordType.six,		new Integer[] {1,  1,  3,  3,  3,  3}));
		i.add(new Chord(Note.Asharp, ChordType.dim,   new Integer[] {0,  1,  2,  3,  2,  0}));
		i.add(new Chord(Note.Asharp, ChordType.dim7,  new Integer[] {0,  1,  2,  0,  2,  0}));
		i.add(new Chord(Note.Asharp, ChordType.m7b5,  new Integer[] {0,  1,  2,  1,  2,  0}));
		i.add(new Chord(Note.Asharp, ChordType.five,  new Integer[] {null, 1,  3,  3,  null, null}));
		
		// B
		i.add(new Chord(Note.B, ChordType.maj,   new Integer[] {2, 2,  1,  4,  0,  2}));
		i.add(new Chord(Note.B, ChordType.maj7,  new Integer[] {2, 2,  1,  3,  0,  null}));
		i.add(new Chord(Note.B, ChordType.seven, new Integer[] {2, 2,  1,  2,  0,  2}));
		i.add(new Chord(Note.B, ChordType.sus2,  new Integer[] {2, 2,  4,  4,  2,  2}));
		i.add(new Chord(Note.B, ChordType.m,     new Integer[] {2, 2,  0,  4,  0,  2}));
		i.add(new Chord(Note.B, ChordType.m7,    new Integer[] {2, 2,  0,  2,  0,  2}));
		i.add(new Chord(Note.B, ChordType.sus4,  new Integer[] {2, 2,  2,  4,  5,  2}));
		i.add(new Chord(Note.B, ChordType.six,   new Integer[] {2, 2,  1,  1,  0,  null}));
		i.add(new Chord(Note.B, ChordType.dim,   new Integer[] {1, 2,  3,  4,  3,  null}));
		i.add(new Chord(Note.B, ChordType.dim7,  new Integer[] {1, 2,  0,  1,  0,  1}));
		i.add(new Chord(Note.B, ChordType.m7b5,  new Integer[] {1, 2,  0,  2,  0,  1}));
		i.add(new Chord(Note.B, ChordType.five,  new Integer[] {null, 2, 4,  4,  null, null}));
		
		// C
		i.add(new Chord(Note.C, ChordType.maj,   new Integer[] {3, 3,  2,  0,  1,  0}));
		i.add(new Chord(Note.C, ChordType.maj7,  new Integer[] {3, 3,  2,  0,  0,  0}));
		i.add(new Chord(Note.C, ChordType.seven, new Integer[] {3, 3,  2,  3,  1,  0}));
		i.add(new Chord(Note.C, ChordType.sus2,  new Integer[] {3, 3,  0,  0,  3,  3}));
		i.add(new Chord(Note.C, ChordType.m,     new Integer[] {3, 3,  1,  0,  1,  3}));
		i.add(new Chord(Note.C, ChordType.m7,    new Integer[] {3, 3,  5,  3,  4,  3}));
		i.add(new Chord(Note.C, ChordType.sus4,  new Integer[] {3, 3,  3,  0,  1,  3}));
		i.add(new Chord(Note.C, ChordType.six,   new Integer[] {3, 3,  2,  2,  1,  0}));
		i.add(new Chord(Note.C, ChordType.dim,   new Integer[] {2, 3,  4,  5,  4,  null}));
		i.add(new Chord(Note.C, ChordType.dim7,  new Integer[] {2, 3,  1,  2,  1,  2}));
		i.add(new Chord(Note.C, ChordType.m7b5,  new Integer[] {2, 3,  1,  3,  1,  2}));
		i.add(new Chord(Note.C, ChordType.five,  new Integer[] {null, 3, 5,  5,  null, null}));
		
		// C#
		i.add(new Chord(Note.Csharp, ChordType.maj, 	 new Integer[] {4,  4,  3,  1,  2,  null}));
		i.add(new Chord(Note.Csharp, ChordType.maj7,	 new Integer[] {4,  4,  3,  1,  1,  1}));
		i.add(new Chord(Note.Csharp, ChordType.seven,  new Integer[] {4,  4,  3,  4,  2,  null}));
		i.add(new Chord(Note.Csharp, ChordType.sus2,   new Integer[] {4,  4,  6,  6,  4,  4}));
		i.add(new Chord(Note.Csharp, ChordType.m,      new Integer[] {4,  4,  6,  6,  5,  4}));
		i.add(new Chord(Note.Csharp, ChordType.m7,     new Integer[] {4,  4,  2,  4,  2,  4}));
		i.add(new Chord(Note.Csharp, ChordType.sus4,   new Integer[] {4,  4,  4,  1,  2,  2}));
		i.add(new Chord(Note.Csharp, ChordType.six,    new Integer[] {4,  4,  6,  6,  6,  6}));
		i.add(new Chord(Note.Csharp, ChordType.dim,    new Integer[] {3,  4,  5,  6,  5,  0}));
		i.add(new Chord(Note.Csharp, ChordType.dim7,   new Integer[] {3,  4,  5,  3,  5,  3}));
		i.add(new Chord(Note.Csharp, ChordType.m7b5,   new Integer[] {3,  4,  2,  4,  2,  3}));
		i.add(new Chord(Note.Csharp, ChordType.five,   new Integer[] {4,  4,  6,  null, null, null}));
		
		// D
		i.add(new Chord(Note.D, ChordType.maj,    new Integer[] {null, 0,  0,  2,  3,  2}));
		// Every D and D# entry has null as its first value.
		i.add(new Chord(Note.D, ChordType.maj7,   new Integer[] {null, 0,  0,  2,  2,  2}));
		i.add(new Chord(Note.D, ChordType.seven,  new Integer[] {null, 0,  0,  2,  1,  2}));
		i.add(new Chord(Note.D, ChordType.sus2,   new Integer[] {null, 0,  0,  2,  3,  0}));
		i.add(new Chord(Note.D, ChordType.m,      new Integer[] {null, 0,  0,  2,  3,  1}));
		i.add(new Chord(Note.D, ChordType.m7,     new Integer[] {null, 0,  0,  2,  1,  1}));
		i.add(new Chord(Note.D, ChordType.sus4,   new Integer[] {null, 0,  0,  2,  3,  3}));
		i.add(new Chord(Note.D, ChordType.six,    new Integer[] {null, 0,  0,  2,  0,  2}));
		i.add(new Chord(Note.D, ChordType.dim,    new Integer[] {null, null, 0,  1,  3,  1}));
		i.add(new Chord(Note.D, ChordType.dim7,   new Integer[] {null, 2,  0,  1,  0,  1}));
		i.add(new Chord(Note.D, ChordType.m7b5,   new Integer[] {null, 2,  0,  1,  1,  1}));
		i.add(new Chord(Note.D, ChordType.five,   new Integer[] {null, 0,  0,  2,  null, null}));
		
		// D#
		i.add(new Chord(Note.Dsharp, ChordType.maj,    new Integer[] {null, 1,  1,  3,  4,  3}));
		i.add(new Chord(Note.Dsharp, ChordType.maj7,   new Integer[] {null, 1,  1,  3,  3,  3}));
		i.add(new Chord(Note.Dsharp, ChordType.seven,  new Integer[] {null, 1,  1,  3,  2,  3}));
		i.add(new Chord(Note.Dsharp, ChordType.sus2,   new Integer[] {null, 1,  1,  3,  4,  1}));
		i.add(new Chord(Note.Dsharp, ChordType.m,      new Integer[] {null, 1,  1,  3,  4,  2}));
		i.add(new Chord(Note.Dsharp, ChordType.m7,     new Integer[] {null, 1,  1,  3,  2,  2}));
		i.add(new Chord(Note.Dsharp, ChordType.sus4,   new Integer[] {null, 1,  1,  3,  4,  4}));
		i.add(new Chord(Note.Dsharp, ChordType.six,    new Integer[] {null, 1,  1,  3,  1,  3}));
		i.add(new Chord(Note.Dsharp, ChordType.dim,    new Integer[] {null, 0,  1,  2,  4,  2}));
		i.add(new Chord(Note.Dsharp, ChordType.dim7,   new Integer[] {null, 0,  1,  2,  1,  2}));
		i.add(new Chord(Note.Dsharp, ChordType.m7b5,   new Integer[] {null, 0,  1,  2,  2,  2}));
		i.add(new Chord(Note.Dsharp, ChordType.five,   new Integer[] {null, 1,  1,  3,  null, null}));
		
		// E
		i.add(new Chord(Note.E, ChordType.maj,   new Integer[] {0,  2,  2,  1,  0,  0}));
		i.add(new Chord(Note.E, ChordType.maj7,  new Integer[] {0,  2,  2,  4,  4,  4}));
		i.add(new Chord(Note.E, ChordType.seven, new Integer[] {0,  2,  0,  1,  0,  0}));
		i.add(new Chord(Note.E, ChordType.sus2,  new Integer[] {0,  2,  2,  4,  5,  2}));
		i.add(new Chord(Note.E, ChordType.m,     new Integer[] {0,  2,  2,  0,  0,  0}));
		i.add(new Chord(Note.E, ChordType.m7,    new Integer[] {0,  2,  2,  0,  3,  3}));
		i.add(new Chord(Note.E, ChordType.sus4,  new Integer[] {0,  2,  2,  2,  0,  0}));
		i.add(new Chord(Note.E, ChordType.six,   new Integer[] {0,  2,  2,  1,  2,  0}));
		i.add(new Chord(Note.E, ChordType.dim,   new Integer[] {0,  1,  2,  0,  null, 0}));
		i.add(new Chord(Note.E, ChordType.dim7,  new Integer[] {0,  1,  2,  0,  2,  0}));
		i.add(new Chord(Note.E, ChordType.m7b5,  new Integer[] {0,  1,  2,  3,  3,  3}));
		i.add(new Chord(Note.E, ChordType.five,  new Integer[] {0,  2,  2,  null, null, null}));
		
		// F
		i.add(new Chord(Note.F, ChordType.maj,    new Integer[] {1,  3,  3,  2,  1,  1}));
		i.add(new Chord(Note.F, ChordType.maj7,   new Integer[] {1,  3,  3,  2,  1,  0}));
		i.add(new Chord(Note.F, ChordType.seven,  new Integer[] {1,  3,  1,  2,  1,  1}));
		i.add(new Chord(Note.F, ChordType.sus2,   new Integer[] {1,  3,  3,  0,  1,  1}));
		i.add(new Chord(Note.F, ChordType.m,      new Integer[] {1,  3,  3,  1,  1,  1}));
		i.add(new Chord(Note.F, ChordType.m7,     new Integer[] {1,  3,  3,  1,  4,  1}));
		i.add(new Chord(Note.F, ChordType.sus4,   new Integer[] {1,  3,  3,  3,  1,  1}));
		i.add(new Chord(Note.F, ChordType.six,    new Integer[] {1,  0,  0,  2,  1,  1}));
		i.add(new Chord(Note.F, ChordType.dim,    new Integer[] {1,  2,  3,  1,  0,  1}));
		i.add(new Chord(Note.F, ChordType.dim7,   new Integer[] {1,  2,  3,  1,  3,  1}));
		i.add(new Chord(Note.F, ChordType.m7b5,   new Integer[] {1,  2,  1,  1,  0,  1}));
		i.add(new Chord(Note.F, ChordType.five,   new Integer[] {1,  3,  3,  null, null, null}));
		
		// F#
		i.add(new Chord(Note.Fsharp, ChordType.maj,    new Integer[] {2,  4,  4,  3,  2,  2}));
		i.add(new Chord(Note.Fsharp, ChordType.maj7,   new Integer[] {2,  4,  4,  3,  2,  1}));
		i.add(new Chord(Note.Fsharp, ChordType.seven,  new Integer[] {2,  4,  4,  3,  2,  0}));
		i.add(new Chord(Note.Fsharp, ChordType.sus2,   new Integer[] {2,  4,  4,  1,  2,  2}));
		i.add(new Chord(Note.Fsharp, ChordType.m,      new Integer[] {2,  4,  4,  2,  2,  2}));
		i.add(new Chord(Note.Fsharp, ChordType.m7,     new Integer[] {2,  0,  2,  2,  2,  0}));
		i.add(new Chord(Note.Fsharp, ChordType.sus4,   new Integer[] {2,  4,  4,  4,  2,  2}));
		i.add(new Chord(Note.Fsharp, ChordType.six,    new Integer[] {2,  1,  1,  3,  2,  2}));
		i.add(new Chord(Note.Fsharp, ChordType.dim,    new Integer[] {2,  3,  4,  2,  1,  2}));
		i.add(new Chord(Note.Fsharp, ChordType.dim7,   new Integer[] {2,  3,  4,  2,  4,  2}));
		i.add(new Chord(Note.Fsharp, ChordType.m7b5,   new Integer[] {2,  3,  4,  5,  5,  5}));
		i.add(new Chord(Note.Fsharp, ChordType.five,   new Integer[] {2,  4,  4,  null, null, null}));
		
		// G
		i.add(new Chord(Note.G, ChordType.maj,    new Integer[] {3,  2,  0,  0,  0,  3}));
		i.add(new Chord(Note.G, ChordType.maj7,   new Integer[] {3,  2,  0,  0,  0,  2}));
		i.add(new Chord(Note.G, ChordType.seven,  new Integer[] {3,  2,  0,  0,  0,  1}));
		i.add(new Chord(Note.G, ChordType.sus2,   new Integer[] {3,  0,  0,  0,  3,  3}));
		i.add(new Chord(Note.G, ChordType.m,      new Integer[] {3,  1,  0,  0,  3,  3}));
		i.add(new Chord(Note.G, ChordType.m7,     new Integer[] {3,  1,  3,  0,  3,  1}));
		i.add(new Chord(Note.G, ChordType.sus4,   new Integer[] {3,  5,  5,  5,  3,  3}));
		i.add(new Chord(Note.G, ChordType.six,    new Integer[] {3,  2,  2,  0,  0,  0}));
		i.add(new Chord(Note.G, ChordType.dim,    new Integer[] {3,  4,  5,  3,  2,  3}));
		i.add(new Chord(Note.G, ChordType.dim7,   new Integer[] {3,  4,  5,  3,  5,  3}));
		i.add(new Chord(Note.G, ChordType.m7b5,   new Integer[] {3,  4,  3,  3,  6,  3}));
		i.add(new Chord(Note.G, ChordType.five,   new Integer[] {3,  5,  5,  null, null, null}));
		
		// G#
		i.add(new Chord(Note.Gsharp, ChordType.maj,    new Integer[] {4,  3,  1,  1,  1,  4}));
		i.add(new Chord(Note.Gsharp, ChordType.maj7,   new Integer[] {4,  3,  1,  1,  1,  3}));
		i.add(new Chord(Note.Gsharp, ChordType.seven,  new Integer[] {4,  3,  1,  1,  1,  2}));
		i.add(new Chord(Note.Gsharp, ChordType.sus2,   new Integer[] {4,  1,  1,  1,  4,  4}));
		i.add(new Chord(Note.Gsharp, ChordType.m,      new Integer[] {4,  6,  6,  4,  4,  4}));
		i.add(new Chord(Note.Gsharp, ChordType.m7,     new Integer[] {4,  6,  4,  4,  4,  4}));
		i.add(new Chord(Note.Gsharp, ChordType.sus4,   new Integer[] {4,  4,  6,  6,  4,  4}));
		i.add(new Chord(Note.Gsharp, ChordType.six,    new Integer[] {4,  3,  3,  1,  1,  1}));
		i.add(new Chord(Note.Gsharp, ChordType.dim,    new Integer[] {4,  5,  6,  4,  3,  4}));
		i.add(new Chord(Note.Gsharp, ChordType.dim7,   new Integer[] {4,  5,  6,  4,  6,  4}));
		i.add(new Chord(Note.Gsharp, ChordType.m7b5,   new Integer[] {2,  2,  0,  1,  0,  2}));
		// Last G# entry. With it, each of the twelve roots has all twelve types, which makes up
		// the 144 total.
		i.add(new Chord(Note.Gsharp, ChordType.five,   new Integer[] {4,  6,  6,  null, null, null}));
	}
}
