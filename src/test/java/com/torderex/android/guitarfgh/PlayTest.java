/*
 * Drives the Play screen with a freshly installed six-string guitar and the built-in Campfire in G
 * song. It checks which strings sound, and at what rate and volume, when the user strums, picks,
 * presses keys, moves the trackball or tilts the device. It also checks how the chord cursor and
 * the chord menu edit the shared progression, and when leaving or switching songs asks to save.
 * Sounds are read back through Flow.played, and string stops through the static list of the
 * StopRecordingSoundPool shadow.
 */
package com.torderex.android.guitarfgh;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.torderex.android.guitar.sim.Progression;
import com.torderex.android.guitar.sim.SharedGuitar;
import com.torderex.android.guitar.sim.SharedProgression;
import com.torderex.android.guitar.view.StrumView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StopRecordingSoundPool.class)
public class PlayTest {
	// Campfire in G: Gmaj, Dmaj, Em, Cmaj
	private static final Integer[] G = { 3, 2, 0, 0, 0, 3 };
	private File guitar;
	private Play play;

	@Before
	public void openPlay() throws Exception {
		// Installing first means the guitar chooser lists My Guitar; all six sample files exist.
		guitar = Flow.installGuitar("mine", "My Guitar", true);
		play = Flow.play("Campfire in G", "My Guitar");
	}

	private void touch(View view, int action, float x, float y) {
		// The down time is fixed at 0 and the event time is now, with no meta state.
		view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	private String chord() {
		return ((TextView) play.findViewById(R.id.chord)).getText().toString();
	}

	private void key(int code) {
		play.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
	}

	private String chords() {
		// The shared progression's chords as a list string, such as [Gmaj, Dmaj, Em, Cmaj].
		return SharedProgression.instance().subList(0, SharedProgression.instance().size()).toString();
	}

	private Menu chordMenu(int position) {
		// Idling first lets the grid lay out its children; before layout getChildAt can return
		// null.
		Flow.idle();
		GridView grid = (GridView) play.findViewById(R.id.prog);
		View button = grid.getChildAt(position);
		// Uses the grid child at that position as both view and target, with no menu info.
		return Flow.contextMenu(button, button, null);
	}

	@Test
	public void swipeStrumsAndTouchPicksAtTheFretsAndHeight() throws Exception {
		StrumView strum = (StrumView) play.findViewById(R.id.strum);
		float height = strum.getHeight();
		// A down and then two moves along y = 200 make a swipe; the first move covers 5 px and the
		// second 25 px more.
		touch(strum, MotionEvent.ACTION_DOWN, 100, 200);
		touch(strum, MotionEvent.ACTION_MOVE, 105, 200);
		touch(strum, MotionEvent.ACTION_MOVE, 130, 200);
		// The expected volume at y = 200, scaled by the guitar's 0.5 multiplier; with a strip 500
		// px high this is 0.5 × (1.3 − 130 / 430) ≈ 0.499.
		float volume = 0.5f * (1.3f - (200 - 70) / (height - 70));
		for (int s = 0; s < 6; s++) {
			ShadowSoundPool.Playback p = Flow.played(guitar, s, 1).get(0);
			// Each string's rate is expected to be 1.05946 raised to that string's entry in G, so
			// string 0 plays at 1.05946³ ≈ 1.189.
			assertEquals(Math.pow(1.05946, G[s]), p.rate, 0.001);
			assertEquals(volume, p.leftVolume, 0.001);
		}

		// Touching the toggle switches from strumming to picking.
		touch(play.findViewById(R.id.toggle), MotionEvent.ACTION_DOWN, 5, 5);
		touch(strum, MotionEvent.ACTION_DOWN, 60, 100);
		// A pick at y = 100 plays string 0 at the full multiplier, 0.5, and leaves string 1 at its
		// one earlier sound.
		assertEquals(0.5f, Flow.played(guitar, 0, 2).get(1).leftVolume, 0.001);
		assertEquals(1, Flow.played(guitar, 1).size());
	}

	@Test
	public void strumModeNeedsASwipeAndPickModePlucksOnlyTheCrossedStrings() throws Exception {
		StrumView strum = (StrumView) play.findViewById(R.id.strum);
		touch(strum, MotionEvent.ACTION_DOWN, 60, 150);
		touch(strum, MotionEvent.ACTION_UP, 60, 150);
		// Waits 200 ms of real time so that a late sound would be caught before silence is
		// asserted.
		Flow.sleep(200);
		assertEquals(0, Flow.played(guitar, 0).size());

		touch(play.findViewById(R.id.toggle), MotionEvent.ACTION_DOWN, 5, 5);
		touch(strum, MotionEvent.ACTION_DOWN, 50, 150);
		// Moving from x 50 to x 150 crosses strings 0 to 2 only; strings 3 and 5 stay silent.
		touch(strum, MotionEvent.ACTION_MOVE, 150, 150);
		assertEquals(1, Flow.played(guitar, 0).size());
		assertEquals(1, Flow.played(guitar, 1).size());
		assertEquals(1, Flow.played(guitar, 2).size());
		assertEquals(0, Flow.played(guitar, 3).size());
		assertEquals(0, Flow.played(guitar, 5).size());
	}

	@Test
	public void volumeFallsFromTheTopOfTheStringsToTheBottom() throws Exception {
		StrumView strum = (StrumView) play.findViewById(R.id.strum);
		touch(play.findViewById(R.id.toggle), MotionEvent.ACTION_DOWN, 5, 5);
		// The heights run from 50 to the strip's full height; the expected volumes 0, 1 and 0.3
		// are again scaled by 0.5.
		int[] heights = { 50, 75, strum.getHeight() };
		float[] volumes = { 0f, 1f, 0.3f };
		for (int i = 0; i < heights.length; i++) {
			touch(strum, MotionEvent.ACTION_DOWN, 60, heights[i]);
			touch(strum, MotionEvent.ACTION_UP, 60, heights[i]);
			// get(i) is the i-th pick on string 0, since each turn of the loop adds one.
			assertEquals(0.5f * volumes[i], Flow.played(guitar, 0).get(i).leftVolume, 0.001);
		}
	}

	@Test
	public void nextButtonGridAndKeysStepThroughTheChords() throws Exception {
		View next = play.findViewById(R.id.next_prog);
		// A down and up on the next button advances from Gmaj to Dmaj.
		touch(next, MotionEvent.ACTION_DOWN, 5, 5);
		touch(next, MotionEvent.ACTION_UP, 5, 5);
		assertEquals("Dmaj", chord());
		GridView grid = (GridView) play.findViewById(R.id.prog);
		// The current chord's grid button takes the selected background, and the others keep the
		// normal one.
		assertEquals(R.drawable.button_selected, shadowOf(grid.getChildAt(1).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.button_normal, shadowOf(grid.getChildAt(0).getBackground()).getCreatedFromResId());

		grid.performItemClick(grid.getChildAt(3), 3, 3);
		assertEquals("Cmaj", chord());
		key(KeyEvent.KEYCODE_N);
		// N on the last chord wraps to the first, and P on the first wraps back to the last.
		assertEquals("Gmaj", chord());
		key(KeyEvent.KEYCODE_P);
		assertEquals("Cmaj", chord());
		key(KeyEvent.KEYCODE_P);
		assertEquals("Em", chord());
		// Space advances like N, here from Em to Cmaj.
		key(KeyEvent.KEYCODE_SPACE);
		assertEquals("Cmaj", chord());
		key(KeyEvent.KEYCODE_1);
		// Key 1 plucks string 0 of the current chord, Cmaj, with an expected rate of 1.05946³.
		assertEquals(Math.pow(1.05946, 3), Flow.played(guitar, 0, 1).get(0).rate, 0.001);
	}

	@Test
	public void keysTrackballAndTiltPlayAndDamp() throws Exception {
		// Key 6 plucks string 5 alone; string 4 stays silent.
		key(KeyEvent.KEYCODE_6);
		assertEquals(0.5f, Flow.played(guitar, 5, 1).get(0).leftVolume, 0.001);
		assertEquals(0, Flow.played(guitar, 4).size());
		// Enter strums every string, so string 5 gets its second sound.
		key(KeyEvent.KEYCODE_ENTER);
		Flow.played(guitar, 0, 1);
		Flow.played(guitar, 5, 2);
		// Two leftward trackball moves 100 ms apart strum every string once more.
		play.onTrackballEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_MOVE, -1, 0, 0));
		play.onTrackballEvent(MotionEvent.obtain(0, 1100, MotionEvent.ACTION_MOVE, -1, 0, 0));
		Flow.played(guitar, 0, 2);
		Flow.played(guitar, 5, 3);
	}

	@Test
	public void onlyAQuickTiltDampsTheStrings() throws Exception {
		SensorManager sensors = (SensorManager) play.getSystemService(Context.SENSOR_SERVICE);
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		key(KeyEvent.KEYCODE_ENTER);
		Flow.played(guitar, 5, 1);

		// Cleared after the Enter strum so that only stops caused by tilting are counted.
		StopRecordingSoundPool.stopped.clear();
		// The second reading changes the middle value by −70.
		float[][] slow = { { 0, 0, 0 }, { 0, -70, 0 } };
		// Timestamps are in nanoseconds: the first pair is 500 ms apart and the second pair 100 ms
		// apart, and only the quicker change stops all six strings.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation).setValues(slow[0]).setTimestamp(1000000000L).build());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation).setValues(slow[1]).setTimestamp(1500000000L).build());
		Flow.sleep(300);
		assertTrue(StopRecordingSoundPool.stopped.isEmpty());

		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation).setValues(slow[0]).setTimestamp(3000000000L).build());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation).setValues(slow[1]).setTimestamp(3100000000L).build());
		for (int i = 0; i < 100 && StopRecordingSoundPool.stopped.size() < 6; i++) {
			Flow.sleep(20);
		}
		assertEquals(6, StopRecordingSoundPool.stopped.size());
	}

	@Test
	public void transposeMovesEveryChordASemitoneAcrossTheOctave() {
		Flow.menu(play, "Transpose Up");
		// One semitone up moves every chord's root, so Em becomes Fm and Cmaj becomes C#maj.
		assertEquals("[G#maj, D#maj, Fm, C#maj]", chords());
		assertEquals("G#maj", chord());
		// U also transposes up and D down, so the final menu step brings the chords back to the
		// original.
		key(KeyEvent.KEYCODE_U);
		assertEquals("[Amaj, Emaj, F#m, Dmaj]", chords());
		key(KeyEvent.KEYCODE_D);
		Flow.menu(play, "Transpose Down");
		assertEquals("[Gmaj, Dmaj, Em, Cmaj]", chords());
		// Back still asks to save, even though the chords match the original again.
		key(KeyEvent.KEYCODE_BACK);
		assertNotNull(Flow.dialog("Save this Song?"));
	}

	@Test
	public void songInfoShowsTheFieldsAndHidesAMissingDate() throws Exception {
		Flow.menu(play, "Song Info");
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals("Campfire in G", ((TextView) info.findViewById(R.id.name)).getText().toString());
		assertEquals("Folk", ((TextView) info.findViewById(R.id.genre)).getText().toString());
		// The built-in song reports its location as Built-in.
		assertEquals("Built-in", ((TextView) info.findViewById(R.id.location)).getText().toString());
		assertEquals(View.VISIBLE, info.findViewById(R.id.updated).getVisibility());

		// A file in the app's private progressions folder is listed as an Internal song.
		File dir = play.getDir("progressions", Context.MODE_PRIVATE);
		FileWriter w = new FileWriter(new File(dir, "undated"));
		w.write("name=Undated\ngenre=Pop\nchords=Cmaj\n");
		w.close();
		play = Flow.play("Undated", "My Guitar");
		Flow.menu(play, "Song Info");
		info = ShadowDialog.getLatestDialog();
		assertEquals("Undated", ((TextView) info.findViewById(R.id.name)).getText().toString());
		assertEquals("Internal", ((TextView) info.findViewById(R.id.location)).getText().toString());
		// The file has no updated or description entry, so both fields are hidden.
		assertEquals(View.GONE, info.findViewById(R.id.updated).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.description).getVisibility());
	}

	@Test
	public void guitarsAndSongsMenusSwitchTheGuitarAndTheSong() throws Exception {
		File other = Flow.installGuitar("other", "Other Guitar", true);
		Flow.menu(play, "Guitars");
		// Switching guitars goes through the same chooser, and key 1 then sounds the new guitar.
		Flow.chooseGuitar(play, "Other Guitar");
		key(KeyEvent.KEYCODE_1);
		Flow.played(other, 0, 1);

		Flow.menu(play, "Songs");
		ChooseProgression chooser = Flow.next(play, ChooseProgression.class);
		Flow.click(chooser.getListView(), "Minor Ballad");
		// The song was not changed, so Songs opens the chooser with no save prompt; Minor Ballad
		// starts on Am.
		Flow.finish(play, chooser, ChooseProgression.class);
		assertEquals("Am", chord());
		key(KeyEvent.KEYCODE_BACK);
		assertNull(Flow.dialog("Save this Song?"));
		// Back on an unchanged song finishes at once.
		assertTrue(play.isFinishing());
	}

	@Test
	public void playClosesWhenTheSharedGuitarIsGone() {
		// With no shared guitar action, Play finishes during create.
		SharedGuitar.setGuitarAction(null);
		assertTrue(Robolectric.buildActivity(Play.class).create().get().isFinishing());
	}

	@Test
	public void songsAndBackAskFirstWhenTheSongChanged() {
		key(KeyEvent.KEYCODE_U);
		Flow.menu(play, "Songs");
		// Answering No to the save prompt keeps Play open without starting the chooser; Yes starts
		// it.
		Flow.answer("Save this Song?", DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(play).getNextStartedActivity());
		Flow.menu(play, "Songs");
		Flow.answer("Save this Song?", DialogInterface.BUTTON_POSITIVE);
		assertEquals(ChooseProgression.class.getName(), shadowOf(play).getNextStartedActivity().getComponent().getClassName());

		key(KeyEvent.KEYCODE_BACK);
		assertFalse(play.isFinishing());
		// After a change, Back waits for the prompt, and Yes closes Play.
		Flow.answer("Save this Song?", DialogInterface.BUTTON_POSITIVE);
		assertTrue(play.isFinishing());
	}

	@Test
	public void chordMenuChangesAndAddsChordsThroughTheBrowser() {
		Flow.click(chordMenu(1), "Change this chord");
		ChordBrowser browser = Flow.next(play, ChordBrowser.class);
		assertEquals("Dmaj", ((TextView) browser.findViewById(R.id.chord)).getText().toString());
		((Spinner) browser.findViewById(R.id.type)).setSelection(1);
		// Type index 1 among D's sorted types is Dm; idling lets the spinner's listener update the
		// chord before Done.
		Flow.idle();
		browser.findViewById(R.id.done).performClick();
		Flow.finish(play, browser, ChordBrowser.class);
		assertEquals("[Gmaj, Dm, Em, Cmaj]", chords());
		assertEquals("Dm", chord());

		Flow.click(chordMenu(3), "New chord after this");
		browser = Flow.next(play, ChordBrowser.class);
		((Spinner) browser.findViewById(R.id.root)).setSelection(0);
		// Root index 0 is A, and the browser keeps the maj type across the root change, giving
		// Amaj.
		Flow.idle();
		browser.findViewById(R.id.done).performClick();
		Flow.finish(play, browser, ChordBrowser.class);
		assertEquals("[Gmaj, Dm, Em, Cmaj, Amaj]", chords());

		Flow.click(chordMenu(0), "New chord before this");
		browser = Flow.next(play, ChordBrowser.class);
		// Done without touching the spinners returns the chord the browser opened showing, here
		// Dmaj, which is inserted before Gmaj and made current.
		browser.findViewById(R.id.done).performClick();
		Flow.finish(play, browser, ChordBrowser.class);
		assertEquals("[Dmaj, Gmaj, Dm, Em, Cmaj, Amaj]", chords());
		assertEquals("Dmaj", chord());
	}

	@Test
	public void removeTakesTheCurrentOrFirstChordButNeverTheLast() {
		key(KeyEvent.KEYCODE_N);
		key(KeyEvent.KEYCODE_N);
		// After two N presses the current chord is Em at index 2; removing it makes Dmaj current.
		Flow.click(chordMenu(2), "Remove this chord");
		assertEquals("[Gmaj, Dmaj, Cmaj]", chords());
		assertEquals("Dmaj", chord());

		key(KeyEvent.KEYCODE_P);
		// With Gmaj current at index 0, removing it makes the next chord, Dmaj, current.
		Flow.click(chordMenu(0), "Remove this chord");
		assertEquals("[Dmaj, Cmaj]", chords());
		assertEquals("Dmaj", chord());

		Flow.click(chordMenu(1), "Remove this chord");
		// With one chord left, its menu has three items and the chord stays.
		assertEquals(3, chordMenu(0).size());
		assertEquals("[Dmaj]", chords());
	}

	@Test
	public void saveStoresTheSongThatTheChooserThenLists() throws Exception {
		// Transposing first makes the saved song differ from the built-in one.
		key(KeyEvent.KEYCODE_U);
		Flow.menu(play, "Save");
		SaveSong save = Flow.next(play, SaveSong.class);
		assertEquals("Campfire in G", ((TextView) save.findViewById(R.id.name_input)).getText().toString());
		assertEquals("Folk", ((TextView) save.findViewById(R.id.genre_input)).getText().toString());
		// The file name field is filled in from the song's name.
		assertEquals("campfire_in_g", ((TextView) save.findViewById(R.id.file_name_input)).getText().toString());
		((TextView) save.findViewById(R.id.name_input)).setText("Campfire in G#");
		save.findViewById(R.id.ok).performClick();
		Flow.finish(play, save, SaveSong.class);
		// The default location is internal, which is the app's private progressions folder.
		assertTrue(new File(play.getDir("progressions", Context.MODE_PRIVATE), "campfire_in_g").exists());

		key(KeyEvent.KEYCODE_BACK);
		// The song was just saved, so Back no longer asks.
		assertNull(Flow.dialog("Save this Song?"));
		play = Flow.play("Campfire in G#", "My Guitar");
		assertEquals("G#maj", chord());
	}

	@Test
	public void saveAlertsOnAMissingFieldAndAsksBeforeOverwriting() throws Exception {
		Flow.menu(play, "Save");
		SaveSong save = Flow.next(play, SaveSong.class);
		((TextView) save.findViewById(R.id.genre_input)).setText("");
		// An empty genre counts as missing, so OK shows an error and leaves the screen open.
		save.findViewById(R.id.ok).performClick();
		assertNotNull(Flow.dialog("Error Saving Song"));
		assertFalse(save.isFinishing());

		((TextView) save.findViewById(R.id.genre_input)).setText("Folk");
		((Spinner) save.findViewById(R.id.location_input)).setSelection(1);
		// Location index 1 is external storage, where a file with the same name is created first
		// so the overwrite prompt appears.
		File saved = new File(Environment.getExternalStorageDirectory(), "g-tar/progressions/campfire_in_g");
		saved.getParentFile().mkdirs();
		new FileWriter(saved).append("old").close();
		save.findViewById(R.id.ok).performClick();
		assertFalse(save.isFinishing());
		Flow.answer("Overwrite this Song?", DialogInterface.BUTTON_POSITIVE);
		assertTrue(save.isFinishing());
		// The overwrite replaced the old content with a full song file that parses as a
		// Progression.
		assertEquals("Campfire in G", new Progression(Progression.Source.External, "x", load(saved)).getName());
	}

	private static java.util.Properties load(File file) throws Exception {
		// Reads the saved file as Java properties, the format the song files are written in.
		java.util.Properties props = new java.util.Properties();
		java.io.FileInputStream in = new java.io.FileInputStream(file);
		props.load(in);
		in.close();
		return props;
	}
}
