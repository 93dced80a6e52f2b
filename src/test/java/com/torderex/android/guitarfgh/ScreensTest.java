/*
 * Robolectric tests drive the app's screens: choosing a song and a guitar, opening Play, the chord
 * browser and the preferences. They check state that outlives each screen, namely the
 * SharedProgression singleton, SharedGuitar's metadata, ChordBrowser.selectedChord and the default
 * shared preferences. Songs and guitars are written to disk before a screen reads them, so each
 * test sets up its files first and then clicks through.
 */
package com.torderex.android.guitarfgh;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Spinner;
import android.widget.TextView;

import com.torderex.android.guitar.musicmodel.ChordLibrary;
import com.torderex.android.guitar.sim.Progression;
import com.torderex.android.guitar.sim.SharedGuitar;
import com.torderex.android.guitar.sim.SharedProgression;
import com.torderex.android.guitar.view.GuitarChordChartView;
import com.torderex.android.guitar.view.StrumToggleView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * Writes one progression properties file named by id, with the given name and comma-separated
	 * chords and fixed description, genre, contributor and updated fields; mkdirs first so writing
	 * works when the folder is new.
	 */
	private static void writeSong(File dir, String id, String name, String chords) throws Exception {
		dir.mkdirs();
		FileWriter w = new FileWriter(new File(dir, id));
		w.write("name=" + name + "\ndescription=Mine\ngenre=Jazz\ncontributor=Me\nupdated=20091224\nchords=" + chords + "\n");
		w.close();
	}

	@Test
	public void songChooserListsEverySourceAndSharesTheChoice() throws Exception {
		Launch launch = Flow.launch();
		// One song goes to external storage under g-tar/progressions and one to the app's private
		// progressions folder, so the chooser must read both sources.
		writeSong(new File(Environment.getExternalStorageDirectory(), "g-tar/progressions"), "ext_song", "External Song", "Cmaj,Gmaj");
		writeSong(launch.getDir("progressions", Context.MODE_PRIVATE), "int_song", "Internal Song", "Dm,A7,Dm");

		launch.findViewById(R.id.launch_button_play_song).performClick();
		ChooseProgression chooser = Flow.next(launch, ChooseProgression.class);
		// The two written songs plus three more give five rows; the internal song is expected
		// last, at index 4.
		assertEquals(5, chooser.getListView().getAdapter().getCount());
		View row = chooser.getListView().getAdapter().getView(4, null, chooser.getListView());
		assertEquals("Internal Song", ((TextView) row.findViewById(R.id.title)).getText().toString());
		// The row prefixes the contributor field "Me" with "Contributor: ".
		assertEquals("Contributor: Me", ((TextView) row.findViewById(R.id.contributor)).getText().toString());

		// The instance is taken before the click, so assertSame proves the choice fills the same
		// shared object instead of replacing it.
		Progression shared = SharedProgression.instance();
		Flow.click(chooser.getListView(), "External Song");
		assertSame(shared, SharedProgression.instance());
		assertEquals(Progression.Source.External, shared.getSource());
		// subList(0, 2) compares just the two chords written as "Cmaj,Gmaj".
		assertEquals("[Cmaj, Gmaj]", shared.subList(0, 2).toString());
		Flow.finish(launch, chooser, ChooseProgression.class);
		assertEquals(ChooseGuitar.class.getName(), shadowOf(launch).getNextStartedActivity().getComponent().getClassName());

		launch.findViewById(R.id.launch_button_play_song).performClick();
		chooser = Flow.next(launch, ChooseProgression.class);
		// Backing out must cancel, start nothing next and leave the earlier choice in the shared
		// progression unchanged.
		chooser.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(chooser).getResultCode());
		Flow.finish(launch, chooser, ChooseProgression.class);
		assertNull(shadowOf(launch).getNextStartedActivity());
		assertEquals("External Song", shared.getName());
	}

	@Test
	public void builtInAndUserGuitarsLoadAndPlayOpensOnTheFirstChord() throws Exception {
		Flow.installGuitar("mine", "My Guitar", true);
		Play play = Flow.play("Minor Ballad", "Acoustic");
		assertEquals("acoustic", SharedGuitar.getGuitarMetaData().getId());
		// Play opens on the song's first chord: Am for Minor Ballad, Gmaj for Campfire in G.
		assertEquals("Am", ((TextView) play.findViewById(R.id.chord)).getText().toString());

		play = Flow.play("Campfire in G", "My Guitar");
		assertEquals("mine", SharedGuitar.getGuitarMetaData().getId());
		assertEquals("Gmaj", ((TextView) play.findViewById(R.id.chord)).getText().toString());
	}

	@Test
	@Config(shadows = StopRecordingSoundPool.class)
	public void userGuitarsThatCannotLoadFailWithoutACrashOrAHang() throws Exception {
		// Three failing guitars: Broken is installed with the flag false, Keyless's
		// meta.properties is rewritten to name only string_0 while claiming six strings, and
		// Silent's s3.wav is marked undecodable so the shadow SoundPool never plays it.
		Flow.installGuitar("broken", "Broken", false);
		File keyless = Flow.installGuitar("keyless", "Keyless", true);
		FileWriter meta = new FileWriter(new File(keyless, "meta.properties"));
		meta.write("name=Keyless\nnum_strings=6\nvolume_multiplier=0.5\nstring_0=s0.wav\n");
		meta.close();
		File silent = Flow.installGuitar("silent", "Silent", true);
		// The absolute path is stored because the shadow matches samples by the exact path passed
		// to load.
		StopRecordingSoundPool.undecodable.add(new File(silent, "s3.wav").getAbsolutePath());
		for (String guitar : new String[] { "Broken", "Keyless", "Silent" }) {
			Launch launch = Flow.launch();
			Flow.chooseSong(launch, "Campfire in G");
			ChooseGuitar chooser = Flow.chooseGuitar(launch, guitar);
			// Each guitar must still be accepted and Play must open without finishing itself.
			assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
			Play play = Flow.next(launch, Play.class);
			assertFalse(play.isFinishing());
		}
	}

	@Test
	public void chordBrowserShowsAndStrumsTheChosenChord() throws Exception {
		File guitar = Flow.installGuitar("mine", "My Guitar", true);
		Launch launch = Flow.launch();
		launch.findViewById(R.id.launch_button_chord_browser).performClick();
		Flow.chooseGuitar(launch, "My Guitar");
		ChordBrowser browser = Flow.next(launch, ChordBrowser.class);

		((Spinner) browser.findViewById(R.id.root)).setSelection(4);
		Flow.idle();
		Spinner type = (Spinner) browser.findViewById(R.id.type);
		type.setSelection(3);
		Flow.idle();
		// Root at position 4 and type at position 3 are expected to give C#m7.
		assertEquals("C#m7", ((TextView) browser.findViewById(R.id.chord)).getText().toString());
		Integer[] frets = ChordLibrary.instance().find("C#m7").positions;
		// The chart's positions field is read by name and must hold the library's frets for C#m7.
		assertArrayEquals(frets, (Integer[]) Flow.field(GuitarChordChartView.class, browser.findViewById(R.id.chart), "positions"));

		browser.findViewById(R.id.play).performClick();
		for (int s = 0; s < 6; s++) {
			// Each string's rate is 1.05946 raised to its fret, one equal-tempered semitone per
			// fret: fret 0 gives 1.0, fret 4 gives about 1.2599, with 0.001 tolerance.
			assertEquals(Math.pow(1.05946, frets[s]), Flow.played(guitar, s, 1).get(0).rate, 0.001);
		}
		browser.findViewById(R.id.done).performClick();
		assertEquals("C#m7", ChordBrowser.selectedChord.name);
	}

	@Test
	public void eachPreferenceChangesPlay() throws Exception {
		Launch launch = Flow.launch();
		Flow.menu(launch, "Preferences");
		Preferences prefs = Flow.next(launch, Preferences.class);
		for (String key : new String[] { "strum_mode", "strum_speed", "full_screen", "expert_mode" }) {
			assertNotNull(key, prefs.findPreference(key));
		}

		// With no preferences written, strum mode is on, the volume control is hidden and the
		// window is full screen.
		Play play = Flow.play("Campfire in G", "Acoustic");
		assertTrue(((StrumToggleView) play.findViewById(R.id.toggle)).getInStrumMode());
		assertEquals(View.GONE, play.findViewById(R.id.volume).getVisibility());
		assertTrue((play.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

		File guitar = Flow.installGuitar("mine", "My Guitar", true);
		// commit writes synchronously, so the next Play reads all four new values.
		PreferenceManager.getDefaultSharedPreferences(launch).edit().putBoolean("strum_mode", false)
				.putString("strum_speed", "200").putBoolean("full_screen", false).putBoolean("expert_mode", false).commit();
		play = Flow.play("Campfire in G", "My Guitar");
		assertFalse(((StrumToggleView) play.findViewById(R.id.toggle)).getInStrumMode());
		assertEquals(View.VISIBLE, play.findViewById(R.id.volume).getVisibility());
		assertEquals(0, play.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Two right moves of one unit, at event times 0 and 100 ms, start a strum. With
		// strum_speed 200, waiting for string 5's first playback must take at least a second of
		// wall time.
		long start = System.currentTimeMillis();
		play.onTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, 0, 0));
		play.onTrackballEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_MOVE, 1, 0, 0));
		Flow.played(guitar, 5, 1);
		assertTrue(System.currentTimeMillis() - start >= 1000);
	}
}
