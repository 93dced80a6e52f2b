/*
 * Checks the Launch screen: its buttons and version text, the one-time welcome dialog, the screens
 * each button and menu item opens, the Alt+R preference reset, the help page anchors and the
 * expired-application dialog. Each test starts from Flow.launch and reads the started intents and
 * dialogs from Robolectric shadows.
 */
package com.torderex.android.guitarfgh;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void launchShowsButtonsAndVersion() {
		Launch launch = Flow.launch();
		assertEquals("Play Song", ((Button) launch.findViewById(R.id.launch_button_play_song)).getText().toString());
		assertEquals("Chord Browser", ((Button) launch.findViewById(R.id.launch_button_chord_browser)).getText().toString());
		assertEquals("Help", ((Button) launch.findViewById(R.id.launch_button_help)).getText().toString());
		assertEquals("Version 1.0", ((TextView) launch.findViewById(R.id.app_version)).getText().toString());

		WebView welcome = (WebView) Flow.dialog("Welcome to g-tar!").findViewById(R.id.message);
		assertEquals("file:///android_asset/help/first_time_launch.xhtml", shadowOf(welcome).getLastLoadedUrl());
		// Clears the recorded dialogs so the second launch's check sees only new ones; the welcome
		// does not return within the same test.
		ShadowDialog.reset();
		Flow.launch();
		assertNull(Flow.dialog("Welcome to g-tar!"));
	}

	@Test
	public void buttonsAndMenuOpenTheirScreens() {
		Launch launch = Flow.launch();
		launch.findViewById(R.id.launch_button_play_song).performClick();
		assertEquals(ChooseProgression.class.getName(), shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
		launch.findViewById(R.id.launch_button_chord_browser).performClick();
		// The Chord Browser button opens the guitar chooser first, not the browser itself.
		assertEquals(ChooseGuitar.class.getName(), shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
		launch.findViewById(R.id.launch_button_help).performClick();
		assertEquals(Help.class.getName(), shadowOf(launch).getNextStartedActivity().getComponent().getClassName());

		RoboMenu menu = new RoboMenu(launch);
		launch.onCreateOptionsMenu(menu);
		String[][] items = { { "Help", Help.class.getName() }, { "Updates", DownloadUpdates.class.getName() },
				{ "Preferences", Preferences.class.getName() } };
		for (String[] item : items) {
			// Each click queues one started intent, which is read back in the same order.
			menu.findMenuItem(item[0]).click();
			assertEquals(item[1], shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
		}
		menu.findMenuItem("About").click();
		Dialog about = ShadowDialog.getLatestDialog();
		assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
	}

	@Test
	public void altRClearsThePreferences() {
		Launch launch = Flow.launch();
		// Launch has stored preferences by now, so the reset has something to clear.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(launch).getAll().isEmpty());
		// The key event carries META_ALT_ON, so the activity sees R with Alt held.
		launch.onKeyDown(KeyEvent.KEYCODE_R, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_R, 0, KeyEvent.META_ALT_ON));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(launch).getAll().isEmpty());
	}

	@Test
	public void helpShowsThePageAtItsAnchor() throws Exception {
		Launch launch = Flow.launch();
		launch.findViewById(R.id.launch_button_help).performClick();
		Help help = Flow.next(launch, Help.class);
		assertEquals("file:///android_asset/help/help.xhtml", shadowOf((WebView) help.findViewById(R.id.help)).getLastLoadedUrl());

		Play play = Flow.play("Campfire in G", "Acoustic");
		Flow.menu(play, "Help");
		help = Flow.next(play, Help.class);
		// Help opened from Play jumps to the playing-guitar anchor of the same page.
		assertEquals("file:///android_asset/help/help.xhtml#playing-guitar", shadowOf((WebView) help.findViewById(R.id.help)).getLastLoadedUrl());

		InputStream in = launch.getAssets().open("help/help.xhtml");
		// The \A delimiter makes next return the whole stream as one token.
		String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		// Each anchor the app opens help at must exist as an id in the page.
		for (String anchor : new String[] { "playing-guitar", "saving-songs", "sharing-songs", "downloading-updates" }) {
			assertTrue(anchor, page.contains("id=\"" + anchor + "\""));
		}
	}

	@Test
	public void expiredDialogStaysAndOkFinishes() {
		Launch launch = Flow.launch();
		assertEquals(AudioManager.STREAM_MUSIC, launch.getVolumeControlStream());
		AlertDialog expired = Flow.dialog("Application Expired");
		// The expired dialog cannot be cancelled with Back, so leaving the app takes its OK
		// button.
		assertFalse(shadowOf(expired).isCancelable());
		assertFalse(launch.isFinishing());
		expired.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Flow.idle();
		assertTrue(launch.isFinishing());
	}
}
