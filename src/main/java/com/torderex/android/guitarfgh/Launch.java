/*
 * Main menu screen: a full-screen portrait page with buttons to play a song, browse chords and
 * open help, plus an options menu for help, updates, preferences and an about box. Playing a song
 * is a two-step chain driven by onActivityResult: choose a progression, then a guitar, then the
 * player starts. The chord browser needs only the guitar choice. A default shared preference flag
 * shows a welcome dialog only on the first launch.
 */
package com.torderex.android.guitarfgh;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.torderex.android.guitar.common.ActivityHelpers;
import com.torderex.android.guitar.common.Constants;

public class Launch
		extends Activity {
	private static final String TAG = Constants.TAG_PREFIX + Launch.class.getSimpleName();
	/**
	 * Request codes telling onActivityResult which step of which chain has just returned.
	 */
	private static final int RC_PLAY_SONG_FROM_BROWSE_GUITAR = 0;
	private static final int RC_PLAY_SONG_FROM_BROWSE_PROGRESSION = 1;
	private static final int RC_CHORD_BROWSER_FROM_BROWSE_GUITAR = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, which initUi calls afterwards.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		ActivityHelpers helpers = new ActivityHelpers(this);
		helpers.onCreate(savedInstanceState);

		initUi();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		// Show the welcome dialog if this is the first time
		// the app has been launched.
		boolean first_time = prefs.getBoolean(
				Constants.PREF_FIRST_TIME_LAUNCH, true);

		// The flag is committed as false before the dialog shows, so the welcome appears once even
		// if it is dismissed straight away.
		if (first_time) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(Constants.PREF_FIRST_TIME_LAUNCH, false);
			editor.commit();

			showWelcome();
		}
	}

	private void initUi() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.launch);

		Button b = (Button) findViewById(R.id.launch_button_play_song);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(getApplicationContext(),
						ChooseProgression.class),
						RC_PLAY_SONG_FROM_BROWSE_PROGRESSION);
			}
		});

		b = (Button) findViewById(R.id.launch_button_chord_browser);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(getApplicationContext(),
						ChooseGuitar.class),
						RC_CHORD_BROWSER_FROM_BROWSE_GUITAR);
			}
		});

		b = (Button) findViewById(R.id.launch_button_help);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(Help.makeHelpIntent(getApplicationContext()));
			}
		});

		// The version name is appended to the label's existing layout text; if the package lookup
		// fails the label is hidden.
		TextView app_version = (TextView) findViewById(R.id.app_version);
		try {
			String version_name = getPackageManager()
					.getPackageInfo(getPackageName(), 0).versionName;
			app_version.setText(app_version.getText() + version_name);
		} catch (Exception e) {
			app_version.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Any result other than RESULT_CANCELED counts as success. A progression was chosen, so
		// ask for a guitar next.
		if (requestCode == RC_PLAY_SONG_FROM_BROWSE_PROGRESSION) {
			if (resultCode == RESULT_CANCELED) {
				Log.d(TAG, "Canceled choosing progression");
			} else {
				startActivityForResult(new Intent(getApplicationContext(),
						ChooseGuitar.class),
						RC_PLAY_SONG_FROM_BROWSE_GUITAR);
			}
		} else if (requestCode == RC_PLAY_SONG_FROM_BROWSE_GUITAR) {
			// A guitar was chosen after a progression, so start the player.
			if (resultCode == RESULT_CANCELED) {
				Log.d(TAG, "Canceled choosing guitar");
			} else {
				startActivity(new Intent(getApplicationContext(), Play.class));
			}
		} else if (requestCode == RC_CHORD_BROWSER_FROM_BROWSE_GUITAR) {
			// A guitar was chosen from the chord browser button, so open the browser.
			if (resultCode == RESULT_CANCELED) {
				Log.d(TAG, "Canceled loading guitar samples");
			} else {
				startActivity(new Intent(getApplicationContext(),
						ChordBrowser.class));
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem menuItemHelp = menu.add("Help");
		menuItemHelp.setIcon(android.R.drawable.ic_menu_help);
		menuItemHelp.setIntent(Help.makeHelpIntent(getApplicationContext()));

		MenuItem menuItemUpdate = menu.add("Updates");
		menuItemUpdate.setIcon(android.R.drawable.ic_menu_upload);
		menuItemUpdate.setIntent(new Intent()
				.setClass(getApplicationContext(), DownloadUpdates.class));

		MenuItem menuItemPrefs = menu.add("Preferences");
		menuItemPrefs.setIcon(android.R.drawable.ic_menu_preferences);
		menuItemPrefs.setIntent(new Intent()
				.setClass(getApplicationContext(),
						Preferences.class));

		MenuItem menuItemAbout = menu.add("About");
		menuItemAbout.setIcon(android.R.drawable.ic_menu_info_details);
		menuItemAbout
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						showAboutDialog();
						return true;
					}
				});

		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;

		// Alt+R wipes every default shared preference, including the first-launch flag, so the
		// welcome shows again on the next onCreate.
		if (event.isAltPressed() && keyCode == KeyEvent.KEYCODE_R) {
			Log.i(TAG, "Clearing preferences...");
			PreferenceManager.getDefaultSharedPreferences(
					getApplicationContext()).edit().clear().commit();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	/**
	 * The about dialog uses the same version-label pattern as initUi: append the version name, or
	 * hide the label on failure.
	 */
	private void showAboutDialog() {
		AlertDialog.Builder d = new AlertDialog.Builder(this);
		View about = getLayoutInflater().inflate(R.layout.about, null);
		TextView version = (TextView) about.findViewById(R.id.version);
		try {
			String version_name = getPackageManager().getPackageInfo(
					getPackageName(), 0).versionName;
			version.setText(version.getText() + version_name);
		} catch (Exception e) {
			version.setVisibility(View.GONE);
		}
		d.setView(about);
		d.setCancelable(true);
		d.show();
	}

	private void showWelcome() {
		AlertDialog.Builder d = new AlertDialog.Builder(this);
		View about = getLayoutInflater().inflate(
				R.layout.first_time_dialog, null);
		WebView message = (WebView) about.findViewById(R.id.message);
		// The welcome text comes from a bundled help asset, and the transparent background lets
		// the dialog's own background show through.
		message.loadUrl("file:///android_asset/help/first_time_launch.xhtml");
		message.setBackgroundColor(Color.TRANSPARENT);
		d.setTitle("Welcome to g-tar!");
		d.setView(about);
		d.setPositiveButton("OK, let me at it!",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();
					}
				});
		d.setCancelable(true);
		d.show();
	}

}
