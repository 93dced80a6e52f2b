/*
 * Holds a chord progression plus descriptive metadata, and exposes the chords as a List by passing
 * each List call to one private ArrayList. A progression is built from a Properties set whose
 * chord names are resolved through ChordLibrary. toProperties turns it back into the same keys for
 * ProgressionSaver to write, and ProgressionScanner reads those files back with the Properties
 * constructor. Source and id are not stored among the properties; they come from where the file
 * was found and from its file name.
 */
package com.torderex.android.guitar.sim;

import android.util.Log;

import com.torderex.android.guitar.common.Constants;
import com.torderex.android.guitar.musicmodel.Chord;
import com.torderex.android.guitar.musicmodel.ChordLibrary;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Properties;

public class Progression implements List<Chord> {
	private static final String TAG = Constants.TAG_PREFIX + Progression.class.getSimpleName();

	/**
	 * Where a progression was loaded from or is to be saved. ProgressionSaver maps Internal to
	 * app-private storage and every other value to external storage.
	 */
	public enum Source { Assets, Internal, External, Update }

	/**
	 * Eight digits: year, month, day. The same pattern parses the updated key on load and formats
	 * it on save.
	 */
	private static final String UPDATED_DATE_FORMAT = "yyyyMMdd";
	
	/**
	 * Backing list for all List methods. It is final, so the same instance lives as long as the
	 * object, and copyFrom refills it in place.
	 */
	private final ArrayList<Chord> chords = new ArrayList<Chord>();
	private Source source;
	private String id;
	private String name;
	private String description;
	private String genre;
	private String contributor;
	/**
	 * Null when the loaded properties have no updated key or when its value fails to parse.
	 */
	private Date updated;
	
	/**
	 * Leaves every field null and the chord list empty; it can be filled through the setters,
	 * copyFrom or the List methods.
	 */
	public Progression() {
	}
	
	public Progression(Source source, String id) {
		this.source = source;
		this.id = id;
	}
	
	/**
	 * Reads the keys name, description, genre, contributor, updated and chords. Name and
	 * description stay null when they are absent.
	 */
	public Progression(Source source, String id, Properties props) {
		this(source, id);
		
		this.name = props.getProperty("name");
		this.description = props.getProperty("description");
		this.genre = props.getProperty("genre");
		// An absent or empty genre becomes Unknown Genre, and the contributor below becomes
		// Anonymous the same way, so these two are never null after this constructor.
		if (this.genre == null || this.genre.length() == 0)
			this.genre = "Unknown Genre";
		this.contributor = props.getProperty("contributor");
		if (this.contributor == null || this.contributor.length() == 0)
			this.contributor = "Anonymous";
		
		// A parse failure is only logged, which leaves updated null instead of failing the whole
		// progression.
		SimpleDateFormat sdf = new SimpleDateFormat(UPDATED_DATE_FORMAT);
		String updated = props.getProperty("updated");
		if (updated != null) {
			try {
				this.updated = sdf.parse(updated);
			} catch (ParseException e) {
				Log.d(TAG, "Error parsing updated date '" + updated + "' from prog id " + id);
			}
		}
		
		// The chords key is required: without it getProperty returns null and split throws, which
		// ProgressionScanner catches and logs before skipping the file. Names are split on commas
		// without trimming.
		String[] chordNames = props.getProperty("chords").split(",");
		for (String chordName : chordNames) {
			Chord chord = ChordLibrary.instance().find(chordName);
			// Unknown names are logged and dropped. For example, "C,Xq,G" yields two chords when
			// only C and G are known, so the list can be shorter than the stored names.
			if (chord != null)
				this.chords.add(chord);
			else
				Log.d(TAG, "Don't know this chord: " + chordName);
			
		}
	}
	
	/**
	 * Writes the keys the loading constructor reads. Properties rejects null values, so name,
	 * description, genre and contributor must be set before calling.
	 */
	public Properties toProperties() {
		Properties props = new Properties();
		
		props.setProperty("name", this.name);
		props.setProperty("description", this.description);
		props.setProperty("genre", this.genre);
		props.setProperty("contributor", this.contributor);
		
		SimpleDateFormat sdf = new SimpleDateFormat(UPDATED_DATE_FORMAT);
		// The stored date is the time of saving, not the updated field, so every save refreshes
		// it.
		props.setProperty("updated", sdf.format(new Date()));
		
		// Chord strings are joined with commas and no spaces. Reading them back depends on
		// ChordLibrary.find accepting what Chord.toString produces.
		StringBuilder sb = new StringBuilder(this.chords.size() * 5);
		for (Chord c : this.chords) {
			if (sb.length() > 0)
				sb.append(',');
			sb.append(c.toString());
		}
		
		props.setProperty("chords", sb.toString());
		
		return props;
	}

	public Source getSource() {
		return this.source;
	}

	public void setSource(Source source) {
		this.source = source;
	}
	
	public String getId() {
		return this.id;
	}
	
	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getGenre() {
		return this.genre;
	}

	public void setGenre(String genre) {
		this.genre = genre;
	}

	public String getContributor() {
		return this.contributor;
	}

	public void setContributor(String contributor) {
		this.contributor = contributor;
	}

	public Date getUpdated() {
		return this.updated;
	}

	public void setUpdated(Date updated) {
		this.updated = updated;
	}
	
	/**
	 * Copies every field and replaces this object's chords with the other's. The two lists are
	 * independent afterwards, though they hold the same Chord objects.
	 */
	public void copyFrom(Progression progression) {
		this.source = progression.source;
		this.id = progression.id;
		this.name = progression.name;
		this.description = progression.description;
		this.genre = progression.genre;
		this.contributor = progression.contributor;
		this.updated = progression.updated;
		
		this.chords.clear();
		this.chords.addAll(progression.chords);
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(32);
		sb.append('{');
		sb.append("id=");
		sb.append(this.id);
		sb.append(" source=");
		sb.append(this.source.name());
		sb.append(" name=");
		sb.append(this.name);
		sb.append(" description=");
		sb.append(this.description);
		sb.append(" updated=");
		sb.append(this.updated);
		sb.append('}');
		return sb.toString();
	}

	/**
	 * The remaining methods delegate directly to the backing list. Iterators and subList are views
	 * of it, so changes made through them change this progression.
	 */
	public boolean add(Chord object) {
		return this.chords.add(object);
	}

	public void add(int location, Chord object) {
		this.chords.add(location, object);
	}

	public boolean addAll(Collection<? extends Chord> collection) {
		return this.chords.addAll(collection);
	}

	public boolean addAll(int index, Collection<? extends Chord> collection) {
		return this.chords.addAll(index, collection);
	}

	public void clear() {
		this.chords.clear();
	}

	public boolean contains(Object object) {
		return this.chords.contains(object);
	}

	public boolean containsAll(Collection<?> collection) {
		return this.chords.containsAll(collection);
	}

	public Chord get(int location) {
		return this.chords.get(location);
	}

	public int indexOf(Object object) {
		return this.chords.indexOf(object);
	}

	public boolean isEmpty() {
		return this.chords.isEmpty();
	}

	public Iterator<Chord> iterator() {
		return this.chords.iterator();
	}

	public int lastIndexOf(Object object) {
		return this.chords.lastIndexOf(object);
	}

	public ListIterator<Chord> listIterator() {
		return this.chords.listIterator();
	}

	public ListIterator<Chord> listIterator(int location) {
		return this.chords.listIterator(location);
	}

	public Chord remove(int location) {
		return this.chords.remove(location);
	}

	public boolean remove(Object object) {
		return this.chords.remove(object);
	}

	public boolean removeAll(Collection<?> collection) {
		return this.chords.removeAll(collection);
	}

	public boolean retainAll(Collection<?> collection) {
		return this.chords.retainAll(collection);
	}

	public Chord set(int location, Chord object) {
		return this.chords.set(location, object);
	}

	public int size() {
		return this.chords.size();
	}

	public List<Chord> subList(int start, int end) {
		return this.chords.subList(start, end);
	}

	public Object[] toArray() {
		return this.chords.toArray();
	}

	public <T> T[] toArray(T[] array) {
		return this.chords.toArray(array);
	}
}
