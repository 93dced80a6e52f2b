/*
 * Lets the user pick a chord by root and type from the chord library, shows its chart and name,
 * can strum it on the shared guitar, and hands the pick back through the static selectedChord. The
 * static inputChord picks the starting chord. The two spinners drive each other through showTypes
 * and showChord, which keep the types list and the current chord in step with what the type
 * spinner shows.
 */
package com.torderex.android.guitarfgh;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.torderex.android.guitar.musicmodel.Chord;
import com.torderex.android.guitar.musicmodel.ChordLibrary;
import com.torderex.android.guitar.musicmodel.ChordType;
import com.torderex.android.guitar.musicmodel.Note;
import com.torderex.android.guitar.sim.GuitarPlayer;
import com.torderex.android.guitar.sim.SharedGuitar;
import com.torderex.android.guitar.view.GuitarChordChartView;

import java.util.ArrayList;
import java.util.Collections;

public class ChordBrowser
	extends Activity
{
	/**
	 * Set by the caller to start the browser at this chord.
	 */
	public static Chord inputChord;
	/**
	 * The chord chosen with Done, read by the caller on RESULT_OK.
	 */
	public static Chord selectedChord;

	/**
	 * Roots that the library has types for, in Note order; index i matches item i of the root
	 * spinner.
	 */
	private final ArrayList<Note> roots = new ArrayList<Note>();
	/**
	 * The current root's types, sorted; index i matches item i of the type spinner, and the list
	 * is rebuilt on each root change.
	 */
	private final ArrayList<ChordType> types = new ArrayList<ChordType>();
	private Spinner rootView;
	private Spinner typeView;
	private GuitarChordChartView chartView;
	private TextView chordView;
	/**
	 * The chord on show; Play and Done both use it.
	 */
	private Chord chord;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chord_browser);

		chartView = (GuitarChordChartView) findViewById(R.id.chart);
		chordView = (TextView) findViewById(R.id.chord);
		rootView = (Spinner) findViewById(R.id.root);
		typeView = (Spinner) findViewById(R.id.type);

		ArrayAdapter<String> root_adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item);
		root_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		for (Note note : Note.values()) {
			if (ChordLibrary.instance().getChordTypesForNote(note) != null) {
				roots.add(note);
				root_adapter.add(note.symbol());
			}
		}
		rootView.setAdapter(root_adapter);

		// Throws if the library holds types for no note, since roots is then empty.
		Note root = roots.get(0);
		ChordType type = null;
		// An input chord whose root the library lacks is ignored, and the first root is shown.
		if (inputChord != null && roots.contains(inputChord.root)) {
			root = inputChord.root;
			type = inputChord.type;
			rootView.setSelection(roots.indexOf(root));
		}
		showTypes(root, type);

		rootView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Skips the refill when the spinner reports the root already shown, such as the
				// selection made at start, which would otherwise reset the type spinner; on a real
				// change the current type carries over if the new root has it, so moving from Dmaj
				// to A gives Amaj.
				if (roots.get(position) != chord.root) {
					showTypes(roots.get(position), chord.type);
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		typeView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Reads the root from the root spinner, since this listener gets only the type
				// position.
				showChord(roots.get(rootView.getSelectedItemPosition()), types.get(position));
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		Button play = (Button) findViewById(R.id.play);
		play.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				GuitarPlayer guitar = SharedGuitar.instance();
				// Without a loaded shared guitar the button does nothing.
				if (guitar != null) {
					guitar.fingerChord(chord);
					guitar.strumDown(1.0f);
				}
			}
		});

		Button done = (Button) findViewById(R.id.done);
		done.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectedChord = chord;
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	/**
	 * Fills the type list with the types the library holds for this root, keeping the given type
	 * when the root has it.
	 */
	private void showTypes(Note root, ChordType type) {
		types.clear();
		// Only roots from the roots list reach here, so the library returns a non-null collection.
		types.addAll(ChordLibrary.instance().getChordTypesForNote(root));
		Collections.sort(types);

		ArrayAdapter<String> type_adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item);
		type_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		for (ChordType t : types) {
			type_adapter.add(t.symbol);
		}
		typeView.setAdapter(type_adapter);

		// Falls back to the first type in sorted order, for example when the new root lacks the
		// old type.
		if (type == null || !types.contains(type)) {
			type = types.get(0);
		}
		typeView.setSelection(types.indexOf(type));
		showChord(root, type);
	}

	private void showChord(Note root, ChordType type) {
		// The pair comes from the library's own lists, so find is expected to return a chord.
		chord = ChordLibrary.instance().find(root, type);
		chartView.setPositions(chord.positions);
		chordView.setText(chord.name);
	}
}
