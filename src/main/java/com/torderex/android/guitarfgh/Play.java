/*
 * Runs the guitar-playing screen: touches on the strum view, number keys, Enter and the trackball
 * play a shared guitar player, while a grid shows the chord progression with the current chord
 * highlighted. The progression is a shared instance edited in place through each chord's context
 * menu and through results from child activities, which receive and return data through static
 * fields on their classes. Every edit goes through progressionChanged, which raises the unsaved
 * flag, rebuilds the grid adapter and re-fingers the guitar through updateChord. currentChordIdx
 * is the single piece of selection state that updateChord, the adapter and the key handlers all
 * read. The orientation listener is registered in onResume and unregistered in onPause.
 */
package com.torderex.android.guitarfgh;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.torderex.android.guitar.common.ActivityHelpers;
import com.torderex.android.guitar.common.Constants;
import com.torderex.android.guitar.common.SongInfoDialog;
import com.torderex.android.guitar.musicmodel.Chord;
import com.torderex.android.guitar.musicmodel.ChordLibrary;
import com.torderex.android.guitar.sim.DampListener;
import com.torderex.android.guitar.sim.GuitarPlayer;
import com.torderex.android.guitar.sim.Progression;
import com.torderex.android.guitar.sim.SharedGuitar;
import com.torderex.android.guitar.sim.SharedProgression;
import com.torderex.android.guitar.view.ChordButton;
import com.torderex.android.guitar.view.PressyButton;
import com.torderex.android.guitar.view.StrumToggleView;
import com.torderex.android.guitar.view.StrumToggleView.ToggleListener;
import com.torderex.android.guitar.view.StrumView;
import com.torderex.android.guitar.view.StrumView.StrumListener;

import java.util.ArrayList;

public class Play extends Activity {
	private static final String TAG = Constants.TAG_PREFIX + Play.class.getSimpleName();

	/**
	 * Id passed to showDialog from the Back/Home key handler; onCreateDialog builds the matching
	 * prompt, whose Continue button finishes the activity.
	 */
	private static final int DIALOG_PROMPT_UNSAVED = 1;

	private GuitarPlayer guitarPlayer;
	/**
	 * Edits made through this reference act on the object returned by SharedProgression.instance()
	 * itself, not on a private list.
	 */
	private Progression progression = SharedProgression.instance();
	/**
	 * Index into progression of the chord being played; updateChord does nothing while it is
	 * outside 0..size-1.
	 */
	private int currentChordIdx = 0;
	private TextView chordView;
	private GridView progView;
	private StrumView strumView;
	private PressyButton nextProgButton;
	private StrumToggleView strumToggleView;

	private SensorManager sensorManager;
	private ArrayList<SensorEventListener> sensorEventListeners;

	/**
	 * Position captured from a chord's context menu before ChordBrowser is launched;
	 * onActivityResult reads it back to know where to replace or insert.
	 */
	private int editingPosition;
	/**
	 * Raised by progressionChanged and cleared after a successful save or a newly chosen song;
	 * while true, leaving by Back/Home or opening Songs asks first.
	 */
	private boolean isProgressionChanged = false;
	private final TrackballStrummer trackballStrummer = new TrackballStrummer();
	/**
	 * Both are read from preferences once in onCreate; strumSpeed is passed to every timed strum.
	 */
	private boolean startsInStrumMode;
	private int strumSpeed;
	
	/**
	 * Request codes that let onActivityResult tell which child activity is returning.
	 */
	private static final int RC_CHANGE_CHORD = 0;
	private static final int RC_ADD_CHORD_AFTER = 1;
	private static final int RC_ADD_CHORD_BEFORE = 2;
	private static final int RC_SAVE_SONG = 3;
	private static final int RC_CHOOSE_GUITAR = 4;
	private static final int RC_CHOOSE_SONG = 5;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final ActivityHelpers helpers = new ActivityHelpers(this);
		helpers.onCreate(savedInstanceState);

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Must run before setContentView, which initUi calls later, or the window feature request
		// fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		if (prefs.getBoolean(Constants.PREF_FULL_SCREEN, true)) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		startsInStrumMode = prefs.getBoolean(Constants.PREF_STRUM_MODE, true);
		// The speed is stored as a string preference, so a non-numeric value would throw here.
		strumSpeed = Integer.parseInt(prefs.getString(Constants.PREF_STRUM_SPEED, Integer.toString(Constants.PREF_STRUM_SPEED_DEFAULT)));

		guitarPlayer = SharedGuitar.instance();
		// Without the shared guitar the screen finishes before any UI is built; the early return
		// also skips the welcome dialog and the volume step, which would otherwise touch views
		// that were never inflated.
		if (guitarPlayer == null) {
			Log.e(TAG, "Lost shared resources, exiting");
			finish();
			return;
		} else {
			initUi();
			firstChord();
		}

		// The flag is cleared before the dialog is shown, so the welcome appears only on the first
		// visit.
		boolean first_time = prefs.getBoolean(Constants.PREF_FIRST_TIME_PLAY, true);
		if (first_time) {
			final Editor editor = prefs.edit();
			editor.putBoolean(Constants.PREF_FIRST_TIME_PLAY, false);
			editor.commit();
			showWelcome();
		}
		
		final boolean expert_mode = prefs.getBoolean(Constants.PREF_EXPERT_MODE, true);
		if (expert_mode) {
			// Expert mode, on by default, hides the volume control.
			findViewById(R.id.volume).setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// A fresh listener list is built on each resume and released in onPause, so registrations
		// never pile up across pause/resume cycles.
		initSensorManager();
		// Re-applies the current chord on return from a child activity, where the guitar or the
		// progression may have changed.
		updateChord(true);
	}

	@Override
	public void onPause() {
		super.onPause();
		finishSensorManager();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuItem menuItemHelp = menu.add("Help");
		menuItemHelp.setIcon(android.R.drawable.ic_menu_help);
		// The item carries an intent, so the framework starts Help directly without a click
		// listener.
		menuItemHelp.setIntent(Help.makeHelpIntent(getApplicationContext(), "playing-guitar"));

		final MenuItem menuItemSaveProgression = menu.add("Save");
		menuItemSaveProgression.setIcon(android.R.drawable.ic_menu_save);
		menuItemSaveProgression.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(final MenuItem item) {
				saveSong();
				return true;
			}
		});

		final MenuItem menuItemShare = menu.add("Share");
		menuItemShare.setIcon(android.R.drawable.ic_menu_share);
		menuItemShare.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(final MenuItem item) {
				shareSong();
				return true;
			}
		});

		final MenuItem menuItemInfo = menu.add("Song Info");
		menuItemInfo.setIcon(android.R.drawable.ic_menu_info_details);
		menuItemInfo.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(final MenuItem item) {
				new SongInfoDialog(Play.this, progression).show();
				return true;
			}
		});

		final MenuItem menuItemGuitars = menu.add("Guitars");
		menuItemGuitars.setIcon(R.drawable.menu_guitars);
		menuItemGuitars.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(final MenuItem item) {
				// Strings are damped before another screen opens so notes do not ring on behind
				// it.
				doLeavingActivity();
				startActivityForResult(new Intent(getApplicationContext(), ChooseGuitar.class), RC_CHOOSE_GUITAR);
				return true;
			}
		});

		final MenuItem menuItemSongs = menu.add("Songs");
		menuItemSongs.setIcon(R.drawable.menu_songs);
		menuItemSongs.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(final MenuItem item) {
				// The same runnable runs either at once or from the prompt's Continue button, so
				// unsaved changes are only dropped after the user agrees.
				final Runnable runnable = new Runnable() {
					public void run() {
						doLeavingActivity();
						startActivityForResult(new Intent(getApplicationContext(), ChooseProgression.class), RC_CHOOSE_SONG);
					}
				};
				if (isProgressionChanged) {
					makeDialogPromptUnsaved(runnable).show();
				} else {
					runnable.run();
				}
				return true;
			}
		});

		final MenuItem menuItemXposeUp = menu.add("Transpose Up");
		// The numeric and alphabetic shortcuts match the 8/U pair; onKeyDown separately maps U and
		// D to the same transposition.
		menuItemXposeUp.setShortcut('8', 'u');
		menuItemXposeUp.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(final MenuItem item) {
                shiftChords(true);
				return true;
			}
		});

		final MenuItem menuItemXposeDown = menu.add("Transpose Down");
		menuItemXposeDown.setShortcut('2', 'd');
		menuItemXposeDown.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(final MenuItem item) {
                shiftChords(false);
				return true;
			}
		});

		return true;
	}

	public void saveSong() {
		// SaveSong gets a copy, so the shared progression is untouched unless the save returns OK,
		// when onActivityResult copies it back.
		final Progression p = new Progression();
		p.copyFrom(progression);
		SaveSong.progression = p;
		startActivityForResult(new Intent(getApplicationContext(), SaveSong.class), RC_SAVE_SONG);
	}

	public void shareSong() {
		// ShareSong also gets a copy but is started without a request code, so nothing it does
		// flows back here.
		final Progression p = new Progression();
		p.copyFrom(progression);
		ShareSong.progression = p;
		startActivity(new Intent(getApplicationContext(), ShareSong.class));
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		// Only the unsaved-changes prompt is known; any other id yields null.
		switch (id) {
		case DIALOG_PROMPT_UNSAVED:
			dialog = makeDialogPromptUnsaved(new Runnable() {
				public void run() {
					finish();
				}
			});
			break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
	}

	/**
	 * The runnable runs only on Continue; Cancel just dismisses and leaves everything as it was.
	 */
	private Dialog makeDialogPromptUnsaved(final Runnable runnable) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Save this Song?");
		builder.setMessage("This song has changed without being saved.  If you continue, you will lose your changes.");
		builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				runnable.run();
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		return builder.create();
	}

	private void initUi() {
		// this screen always shows portrait
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// The layout has to be set before the init helpers below look up views by id.
		setContentView(R.layout.guitar);
		initStrumView();
		initProgView();
		chordView = (TextView) findViewById(R.id.chord);
	}

	private void initStrumView() {
		strumView = (StrumView) findViewById(R.id.strum);
		// Forwards strum-view gestures to the guitar; strumSpeed is read at each call, not
		// captured when the listener is made.
		final StrumListener sl = new StrumListener() {
			public void pluck(final int string, final float vol) {
				guitarPlayer.pluck(string, vol);
			}
			public void strumDown(final float vol) {
				guitarPlayer.strumDown(vol, strumSpeed);
			}
			public void strumUp(final float vol) {
				guitarPlayer.strumUp(vol, strumSpeed);
			}
		};

		strumView.setStrumListener(sl);
		// The strum view and the toggle start in the same mode; afterwards the toggle listener
		// drives the strum view's mode.
		strumView.setInStrumMode(startsInStrumMode);

		strumToggleView = (StrumToggleView) findViewById(R.id.toggle);
		final ToggleListener tl = new ToggleListener() {
			public void onToggle(boolean b) {
				strumView.setInStrumMode(b);
			}
		};
		strumToggleView.setToggleListener(tl);
		strumToggleView.setInStrumMode(startsInStrumMode);

		nextProgButton = (PressyButton) findViewById(R.id.next_prog);
		nextProgButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				nextChord();
			}
		});
	}

	private void initProgView() {
		progView = (GridView) findViewById(R.id.prog);
		// Keeping the grid unfocusable leaves key events to onKeyDown instead of grid navigation.
		progView.setFocusable(false);

		progView.setAdapter(makeGridViewAdapter());
		progView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Item clicks are forwarded to the chord button's own click listener set in
				// getView, so chord selection happens in one place.
				view.performClick();
			}
		});
		progView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	private void initSensorManager() {
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

		sensorEventListeners = new ArrayList<SensorEventListener>();
		// The orientation sensor feeds a DampListener built around the current guitar player,
		// registered at game rate.
		final Sensor orient = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		final DampListener damp_listener = new DampListener(guitarPlayer);
		sensorManager.registerListener(damp_listener, orient, SensorManager.SENSOR_DELAY_GAME);
		sensorEventListeners.add(damp_listener);
	}

	private void finishSensorManager() {
		// Unregisters exactly the listeners added by the latest initSensorManager call.
		for (final SensorEventListener sel : sensorEventListeners) {
			sensorManager.unregisterListener(sel);
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean handled = false;

		// Only the first event of a press is handled here; auto-repeats of a held key go straight
		// to the superclass.
		if (event.getRepeatCount() == 0) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_HOME:
			case KeyEvent.KEYCODE_BACK:
				// With unsaved changes the key is consumed and the prompt decides; otherwise
				// handled stays false and the superclass acts on the key as usual. Damping runs in
				// both cases.
				if (isProgressionChanged) {
					showDialog(DIALOG_PROMPT_UNSAVED);
					handled = true;
				}
				doLeavingActivity();
				break;

			// Keys 1 to 6 pluck strings 0 to 5 at full volume.
			case KeyEvent.KEYCODE_1:
				handled = true;
				guitarPlayer.pluck(0, 1.0f);
				break;

			case KeyEvent.KEYCODE_2:
				handled = true;
				guitarPlayer.pluck(1, 1.0f);
				break;

			case KeyEvent.KEYCODE_3:
				handled = true;
				guitarPlayer.pluck(2, 1.0f);
				break;

			case KeyEvent.KEYCODE_4:
				handled = true;
				guitarPlayer.pluck(3, 1.0f);
				break;

			case KeyEvent.KEYCODE_5:
				handled = true;
				guitarPlayer.pluck(4, 1.0f);
				break;

			case KeyEvent.KEYCODE_6:
				handled = true;
				guitarPlayer.pluck(5, 1.0f);
				break;

			case KeyEvent.KEYCODE_D:
				handled = true;
				shiftChords(false);
				break;

			case KeyEvent.KEYCODE_N:
			case KeyEvent.KEYCODE_SPACE:
			case KeyEvent.KEYCODE_FOCUS:
				handled = true;
				nextChord();
				break;

			case KeyEvent.KEYCODE_P:
				handled = true;
				prevChord();
				break;

			case KeyEvent.KEYCODE_U:
				handled = true;
                shiftChords(true);
				break;

			case KeyEvent.KEYCODE_ENTER:
				handled = true;
				// Uses the one-argument strumDown, so strumSpeed is not passed here, unlike the
				// other strums in this class.
				guitarPlayer.strumDown(1.0f);
				break;
			}
		}

		if (!handled) {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public boolean onTrackballEvent(final MotionEvent event) {
		// Every trackball event is consumed, so the trackball never moves focus on this screen.
		trackballStrummer.track(event);
		return true;
	}

	/**
	 * Turns trackball motion into strums with a two-step gate: a strum fires on the second
	 * consecutive event in a direction and not again until motion the other way or a pause resets
	 * it. Example: down, down, down strums once on the second event; a following up, up strums up
	 * once and clears the down flags.
	 */
	private class TrackballStrummer {

		/**
		 * The 1 flags mark a first movement seen in a direction, the 2 flags that the strum for it
		 * has fired.
		 */
		private boolean strummedUp1;
		private boolean strummedUp2;
		private boolean strummedDown1;
		private boolean strummedDown2;
		private long lastTrackTime;

		{
			strummedUp1 = false;
			strummedUp2 = false;
			strummedDown1 = false;
			strummedDown2 = false;
		}

		public void track(final MotionEvent event) {
			long time = event.getEventTime();
			// Event times are in milliseconds, so an event at 1000 after one at 400 clears all
			// flags and a new two-step sequence is needed.
			if (time > lastTrackTime + 500) {
				// timeout if we've been inactive a while
				strummedUp1 = false;
				strummedUp2 = false;
				strummedDown1 = false;
				strummedDown2 = false;
			}
			lastTrackTime = time;

			float x = event.getX();
			// Only the sign of the x movement is used; a zero x changes nothing but still
			// refreshes lastTrackTime.
			if (x > 0) {
				// trackball moved down
				if (strummedDown1 == false) {
					strummedDown1 = true;
				} else if (strummedDown2 == false) {
					guitarPlayer.strumDown(1.0f, strumSpeed);
					strummedDown2 = true;
					strummedUp1 = strummedUp2 = false;
				}
			} else if (x < 0) {
				// trackball moved up
				if (strummedUp1 == false) {
					strummedUp1 = true;
				} else if (strummedUp2 == false) {
					guitarPlayer.strumUp(1.0f, strumSpeed);
					strummedUp2 = true;
					strummedDown1 = strummedDown2 = false;
				}
			}
		}
	}

	private void firstChord() {
		currentChordIdx = 0;
		updateChord(true);
	}

	private void nextChord() {
		// Wraps around: with 4 chords, index 3 becomes 0.
		currentChordIdx = (currentChordIdx + 1) % progression.size();
		updateChord(true);
	}

	private void prevChord() {
		// Index 0 wraps to the last chord; any other index just decrements, e.g. with 4 chords, 2
		// becomes 1.
		currentChordIdx = currentChordIdx == 0 ? progression.size() - 1 : (currentChordIdx - 1) % progression.size();
		updateChord(true);
	}

    private void shiftChords(boolean up) {
        for (int i = 0; i < progression.size(); i++) {
            Chord oldChord = progression.get(i);
            // Looks up the library chord of the same type whose root is one semitone higher or
            // lower, and replaces the chord at that index.
            Chord newChord = ChordLibrary.instance().find(
                    up ? oldChord.root.semiUp() : oldChord.root.semiDown(), oldChord.type);
            progression.set(i, newChord);
        }
        // Transposing counts as an edit, so it raises the unsaved flag and rebuilds the grid.
        progressionChanged();
    }

	// update the UI elements for the new chord
	private void updateChord(final boolean update_prog) {
		final int prog_size = progression.size();
		// Guards against an empty progression or a stale index, e.g. a new song shorter than the
		// old one before the index is reset.
		if (prog_size > 0 && currentChordIdx < prog_size) {
			final Chord chord = progression.get(currentChordIdx);
			guitarPlayer.fingerChord(chord);
			strumView.setPositions(chord.positions);
			chordView.setText(chord.name);

			for (int i = 0; i < progression.size(); i++) {
				// getChildAt returns null past the views that exist, hence the null check; the
				// button's stored position, not the child index i, decides the highlight.
				final ChordButton cb = (ChordButton)progView.getChildAt(i);
				if (cb != null) {
					if (cb.getPosition() == currentChordIdx) {
						cb.setHighlighted(true);
					} else {
						cb.setHighlighted(false);
					}
				}
			}

			// Clicks on a chord button pass false, so the grid is not scrolled away from the
			// button just tapped.
			if (update_prog) {
				progView.setSelection(currentChordIdx);
			}
		} else {
			// we can get here if the current chord idx is not yet valid
		}
	}

	private ListAdapter makeGridViewAdapter() {
		// The adapter reads the shared progression at call time, with positions as ids; a rebuilt
		// adapter picks up edits.
		return new BaseAdapter() {
			public int getCount() {
				return progression.size();
			}

			public Object getItem(final int position) {
				return progression.get(position);
			}

			public long getItemId(final int position) {
				return position;
			}

			public View getView(final int position, final View convertView, final ViewGroup parent) {
				ChordButton cb;
				// Reuses a recycled view when given one; with a single view type every recycled
				// view here is a ChordButton made below.
				if (convertView != null && convertView instanceof TextView) {
					cb = (ChordButton) convertView;
				} else {
					cb = new ChordButton(getApplicationContext());
				}

				cb.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
				cb.setGravity(Gravity.CENTER);

				if (position == currentChordIdx) {
					cb.setHighlighted(true);
				} else {
					cb.setHighlighted(false);
				}
				cb.setText(progression.get(position).name);
				final ChordButton button = cb;
				cb.setOnClickListener(new View.OnClickListener() {
					public void onClick(final View v) {
						// Tapping a button makes its chord current; position is captured when the
						// view is bound, which is why edits rebuild the adapter instead of relying
						// on stale listeners.
						currentChordIdx = position;
						updateChord(false);
						Log.d(TAG, "cb width=" + button.getWidth() + " height=" + button.getHeight());
					}
				});
				cb.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
					public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenuInfo menuInfo) {
						Log.d(TAG, "Button onCreateContextMenu " + position + " " + menuInfo);
						final Chord chord = progression.get(position);
						menu.setHeaderTitle("Chord " + chord.toString());
						MenuItem mi;

						// Replace this chord
						mi = menu.add("Change this chord");
						mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							public boolean onMenuItemClick(final MenuItem item) {
								editingPosition = position;
								// The chord being replaced is handed to ChordBrowser through its
								// static field; the result comes back in onActivityResult under
								// RC_CHANGE_CHORD.
								ChordBrowser.inputChord = progression.get(position);
								startActivityForResult(new Intent(getApplicationContext(), ChordBrowser.class), RC_CHANGE_CHORD);
								return true;
							}
						});

						// Remove this chord
						if (progression.size() > 1) {
							mi = menu.add("Remove this chord");
							mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
								public boolean onMenuItemClick(final MenuItem item) {
									progression.remove(position);
									// If the removed chord was the current one, the previous chord
									// becomes current; a chord removed before it keeps the current
									// chord. The index is clamped to 0 when the first chord was
									// removed.
									if (position <= currentChordIdx) {
										currentChordIdx--;
										if (currentChordIdx < 0) {
											currentChordIdx = 0;
										}
									}
									progressionChanged();
									// progressionChanged already installs a new adapter; this
									// second rebuild leaves the grid in the same state.
									progView.setAdapter(makeGridViewAdapter());
									return true;
								}
							});
						}

						// Add new chord after this
						mi = menu.add("New chord after this");
						mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							public boolean onMenuItemClick(final MenuItem item) {
								editingPosition = position;
								// Both add entries share editingPosition; only the request code
								// tells onActivityResult to insert after or before it.
								startActivityForResult(new Intent(getApplicationContext(), ChordBrowser.class), RC_ADD_CHORD_AFTER);
								return true;
							}
						});

						// Add new chord before this
						mi = menu.add("New chord before this");
						mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							public boolean onMenuItemClick(final MenuItem item) {
								editingPosition = position;
								startActivityForResult(new Intent(getApplicationContext(), ChordBrowser.class), RC_ADD_CHORD_BEFORE);
								return true;
							}
						});
					}
				});
				cb.setFocusable(false);
				cb.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					public void onFocusChange(final View v, final boolean hasFocus) {
						Log.d(TAG, "" + button.getText() + hasFocus);
					}
				});

				// The stored position is what updateChord compares against currentChordIdx when
				// highlighting.
				cb.setPosition(position);
				return cb;
			}

			// One view type means any recycled view handed to getView was built by this adapter.
			public int getViewTypeCount() {
				return 1;
			}

			public int getItemViewType(final int position) {
				return 0;
			}
		};
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == RC_CHANGE_CHORD) {
			if (resultCode == RESULT_OK) {
				Log.d(TAG, "You selected " + ChordBrowser.selectedChord.toString());
				// Replaces the chord at the remembered position and makes it current.
				progression.set(editingPosition, ChordBrowser.selectedChord);
				currentChordIdx = editingPosition;
				progressionChanged();
			}
		} else if (requestCode == RC_ADD_CHORD_AFTER) {
			if (resultCode == RESULT_OK) {
				Log.d(TAG, "You selected " + ChordBrowser.selectedChord.toString());
				// Inserts after the remembered chord and selects the new one: editing position 2
				// puts the new chord at 3.
				progression.add(editingPosition + 1, ChordBrowser.selectedChord);
				currentChordIdx = editingPosition + 1;
				progressionChanged();
			}
		} else if (requestCode == RC_ADD_CHORD_BEFORE) {
			if (resultCode == RESULT_OK) {
				Log.d(TAG, "You selected " + ChordBrowser.selectedChord.toString());
				// Inserting before puts the new chord at the remembered position and shifts the
				// old chord up by one; the new chord becomes current.
				progression.add(editingPosition, ChordBrowser.selectedChord);
				currentChordIdx = editingPosition;
				progressionChanged();
			}
		} else if (requestCode == RC_SAVE_SONG) {
			if (resultCode == RESULT_OK) {
				Log.d(TAG, "OK from save song");
				isProgressionChanged = false;
				// Copies the saved copy back into the shared progression and clears the unsaved
				// flag.
				progression.copyFrom(SaveSong.progression);
			}
		} else if (requestCode == RC_CHOOSE_GUITAR) {
			// Runs whatever the result code, re-reading the shared guitar the chooser may have
			// replaced.
			guitarPlayer = SharedGuitar.instance();

		} else if (requestCode == RC_CHOOSE_SONG) {
			if (resultCode == RESULT_OK) {
				// The index is reset before the rebuild so updateChord sees a valid index; the
				// flag is cleared after progressionChanged, which would otherwise leave a freshly
				// loaded song marked unsaved.
				currentChordIdx = 0;
				progressionChanged();
				isProgressionChanged = false;
			}
		}
	}

	private void progressionChanged() {
		// Installs a new adapter rather than notifying the old one, so every button's captured
		// position matches the edited progression.
		isProgressionChanged = true;
		progView.setAdapter(makeGridViewAdapter());
		updateChord(true);
	}

	private void doLeavingActivity() {
		// Silences all strings before another screen takes over.
		guitarPlayer.dampAll();
	}

	private void showWelcome() {
		final AlertDialog.Builder d = new AlertDialog.Builder(this);
		final View about = getLayoutInflater().inflate(R.layout.first_time_dialog, null);
		WebView message = (WebView)about.findViewById(R.id.message);
		// The welcome text is a page bundled in the app's assets.
		message.loadUrl("file:///android_asset/help/first_time_play.xhtml");
		// The dialog background shows through the page.
		message.setBackgroundColor(Color.TRANSPARENT);
		d.setTitle("Playing the Guitar");
		d.setView(about);
		d.setPositiveButton("OK, let's play!", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		d.setCancelable(true);
		d.show();
	}
}
