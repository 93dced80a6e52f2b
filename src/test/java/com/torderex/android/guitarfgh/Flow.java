package com.torderex.android.guitarfgh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.torderex.android.guitar.sim.SharedGuitar;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Walks the app's screens the way the app itself joins them, starting from Launch.
 */
public class Flow {
	public static Launch launch() {
		return Robolectric.buildActivity(Launch.class).setup().get();
	}

	/** Starts the activity that the caller last started, checking its class. */
	public static <T extends Activity> T next(Activity caller, Class<T> cls) {
		Intent intent = shadowOf(caller).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Hands the finished child's result back to the caller, as Android does. */
	public static void finish(Activity caller, Activity child, Class<?> cls) {
		assertTrue(child.isFinishing());
		Intent request = new Intent(caller, cls);
		shadowOf(caller).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	public static void click(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((Map<?, ?>) list.getAdapter().getItem(i)).containsValue(text)) {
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
		waitFor(chooser);
		finish(caller, chooser, ChooseGuitar.class);
		return chooser;
	}

	/** Launch, Play Song, the song, the guitar, then Play. */
	public static Play play(String song, String guitar) {
		Launch launch = launch();
		chooseSong(launch, song);
		chooseGuitar(launch, guitar);
		return next(launch, Play.class);
	}

	/** Runs the main looper until the activity finishes. */
	public static void waitFor(Activity activity) {
		for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
			idle();
			sleep(20);
		}
		assertTrue(activity.isFinishing());
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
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
			if (allSamples || i != 3) {
				new FileWriter(new File(dir, "s" + i + ".wav")).append("RIFF").close();
			}
		}
		meta.close();
		return dir;
	}

	/** The sounds played on one string of the shared guitar, leaving out the loader's silent checks. */
	public static List<ShadowSoundPool.Playback> played(File guitarDir, int string) throws Exception {
		Object action = field(SharedGuitar.class, null, "action");
		Object data = field(action.getClass(), action, "data");
		SoundPool pool = (SoundPool) field(data.getClass(), data, "soundPool");
		List<ShadowSoundPool.Playback> out = new ArrayList<ShadowSoundPool.Playback>();
		for (ShadowSoundPool.Playback p : shadowOf(pool).getPathPlaybacks(new File(guitarDir, "s" + string + ".wav").getAbsolutePath())) {
			if (p.leftVolume > 0) {
				out.add(p);
			}
		}
		return out;
	}

	public static Object field(Class<?> cls, Object obj, String name) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(obj);
	}

	/** The shown alert dialog with this title, or null. */
	public static AlertDialog dialog(String title) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
				return (AlertDialog) d;
			}
		}
		return null;
	}
}
