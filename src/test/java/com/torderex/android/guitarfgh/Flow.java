/*
 * Test helpers that drive the app's activities under Robolectric: launch starts Launch, next
 * builds whatever activity the caller last started, and finish feeds a finished child's result
 * back to its caller. Composite steps such as chooseSong, chooseGuitar and play chain these in the
 * app's own order. Other helpers click list rows and menu items by text, find shown alert dialogs
 * by title, install placeholder guitars on external storage, and read sound playbacks out of the
 * shared guitar's SoundPool by reflection.
 */
package com.torderex.android.guitarfgh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Environment;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuItemImpl;
import com.torderex.android.guitar.sim.SharedGuitar;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Walks the app's screens the way the app itself joins them, starting from Launch.
 */
public class Flow {
	public static Launch launch() {
		// setup runs create, start, post-create, resume and visible, so the screen is fully shown
		// when returned.
		return Robolectric.buildActivity(Launch.class).setup().get();
	}

	/** Starts the activity that the caller last started, checking its class. */
	public static <T extends Activity> T next(Activity caller, Class<T> cls) {
		// Takes the next started intent off the caller's queue, so each call consumes one start;
		// if nothing was started, the call fails on the null intent.
		Intent intent = shadowOf(caller).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// The child is built from the caller's own intent, so any extras the caller set reach it.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Hands the finished child's result back to the caller, as Android does. */
	public static void finish(Activity caller, Activity child, Class<?> cls) {
		assertTrue(child.isFinishing());
		Intent request = new Intent(caller, cls);
		Instrumentation instrumentation = new Instrumentation();
		// The caller is paused around the result delivery, so it receives the result between pause
		// and resume, as on a device.
		instrumentation.callActivityOnPause(caller);
		shadowOf(caller).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		instrumentation.callActivityOnResume(caller);
		idle();
	}

	/** Clicks a button of the shown alert dialog with this title. */
	public static void answer(String title, int which) {
		dialog(title).getButton(which).performClick();
		idle();
	}

	public static void click(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// SimpleAdapter items are the row maps, so this matches any column value, such as a
			// title or a name.
			if (((Map<?, ?>) list.getAdapter().getItem(i)).containsValue(text)) {
				// Passes the index as both position and id, with no row view; the choosers use
				// only the position.
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no item " + text);
	}

	public static void chooseSong(Launch launch, String song) {
		launch.findViewById(R.id.launch_button_play_song).performClick();
		ChooseProgression chooser = next(launch, ChooseProgression.class);
		click(chooser.getListView(), song);
		finish(launch, chooser, ChooseProgression.class);
	}

	public static ChooseGuitar chooseGuitar(Activity caller, String guitar) {
		ChooseGuitar chooser = next(caller, ChooseGuitar.class);
		click(chooser.getListView(), guitar);
		// ChooseGuitar finishes only when its guitar load completes, so the looper must run before
		// the result is handed back.
		waitFor(chooser);
		finish(caller, chooser, ChooseGuitar.class);
		return chooser;
	}

	/** Launch, Play Song, the song, the guitar, then Play. */
	public static Play play(String song, String guitar) {
		Launch launch = launch();
		chooseSong(launch, song);
		chooseGuitar(launch, guitar);
		// Launch starts Play itself once both choices have returned.
		return next(launch, Play.class);
	}

	/** Runs the main looper until the activity finishes. */
	public static void waitFor(Activity activity) {
		// Waits at most 1000 turns of 50 ms looper time plus 20 ms real sleep, then fails if the
		// activity is still open.
		for (int i = 0; i < 1000 && !activity.isFinishing(); i++) {
			idle();
			sleep(20);
		}
		assertTrue(activity.isFinishing());
	}

	public static void idle() {
		// Runs the tasks due within the next 50 ms of looper time, including delayed ones.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Installs a guitar in external storage, as a user would; the sample files are placeholders. */
	public static File installGuitar(String id, String name, boolean allSamples) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "g-tar/guitars/" + id);
		dir.mkdirs();
		FileWriter meta = new FileWriter(new File(dir, "meta.properties"));
		meta.write("name=" + name + "\ndescription=Installed by the user\nnum_strings=6\nvolume_multiplier=0.5\n");
		for (int i = 0; i < 6; i++) {
			meta.write("string_" + i + "=s" + i + ".wav\n");
			// With allSamples false, the file for string 3 is left out even though meta still
			// names it.
			if (allSamples || i != 3) {
				new FileWriter(new File(dir, "s" + i + ".wav")).append("RIFF").close();
			}
		}
		meta.close();
		return dir;
	}

	/** The sounds played on one string of the shared guitar, after the loader's silent check. */
	public static List<ShadowSoundPool.Playback> played(File guitarDir, int string) throws Exception {
		// Walks private fields in order: the static action in SharedGuitar, its data, and then the
		// SoundPool; renaming any of them breaks this.
		Object action = field(SharedGuitar.class, null, "action");
		Object data = field(action.getClass(), action, "data");
		SoundPool pool = (SoundPool) field(data.getClass(), data, "soundPool");
		List<ShadowSoundPool.Playback> all = shadowOf(pool).getPathPlaybacks(new File(guitarDir, "s" + string + ".wav").getAbsolutePath());
		// Requires at least one recorded playback for the path, namely the loader's check.
		return new ArrayList<ShadowSoundPool.Playback>(all.subList(1, all.size()));
	}

	/** Waits until the string has sounded this many times. */
	public static List<ShadowSoundPool.Playback> played(File guitarDir, int string, int count) throws Exception {
		// Polls for up to about five seconds of real time without idling the looper, then asserts
		// the exact count, so extra playbacks fail as well.
		for (int i = 0; i < 250 && played(guitarDir, string).size() < count; i++) {
			sleep(20);
		}
		List<ShadowSoundPool.Playback> played = played(guitarDir, string);
		assertEquals(count, played.size());
		return played;
	}

	/** Builds the context menu that the view's listener makes. */
	public static ContextMenuBuilder contextMenu(View view, View target, ContextMenu.ContextMenuInfo info) {
		// Calls the listener the view registered directly, so no long press is needed.
		ContextMenuBuilder menu = new ContextMenuBuilder(view.getContext());
		shadowOf(view).getOnCreateContextMenuListener().onCreateContextMenu(menu, target, info);
		return menu;
	}

	public static void click(Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			// Titles are compared as plain strings, and invoke then runs the item's click
			// handling.
			if (title.equals(menu.getItem(i).getTitle().toString())) {
				((MenuItemImpl) menu.getItem(i)).invoke();
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	public static void menu(Activity activity, String title) {
		RoboMenu menu = new RoboMenu(activity);
		// The activity fills a fresh menu, and clicking the item by title runs its selection
		// handling.
		activity.onCreateOptionsMenu(menu);
		menu.findMenuItem(title).click();
	}

	public static Object field(Class<?> cls, Object obj, String name) throws Exception {
		Field f = cls.getDeclaredField(name);
		// Allows reading private fields; obj is null for static ones.
		f.setAccessible(true);
		return f.get(obj);
	}

	/** The shown alert dialog with this title, or null. */
	public static AlertDialog dialog(String title) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Checks isShowing, so dismissed dialogs that are still in the shadow list are
			// skipped; a null title compares as "null".
			if (d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
				return (AlertDialog) d;
			}
		}
		return null;
	}
}
