/*
 * Fetches a list of downloadable chord progressions from a remote properties file and shows them
 * in an expandable list grouped by recency and genre. The user can save any entry to internal or
 * external storage. onCreate indexes the locally stored progressions by id and prepares a handler
 * and an unstarted worker thread, and onResume starts that thread once behind a spinner. The
 * worker fills the updates field and reports back through the handler on the UI thread, which
 * dismisses the spinner and builds the list adapter, then shows an error dialog if the fetch
 * failed. The id index decides which rows get a check mark as already saved.
 */
package com.torderex.android.guitarfgh;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ExpandableListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;

import com.torderex.android.guitar.common.Constants;
import com.torderex.android.guitar.common.SongInfoDialog;
import com.torderex.android.guitar.sim.Progression;
import com.torderex.android.guitar.sim.ProgressionSaver;
import com.torderex.android.guitar.sim.ProgressionScanner;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class DownloadUpdates
	extends ExpandableListActivity
{
	/**
	 * Message codes sent from the worker thread to progressHandler; the dialog ids below are a
	 * separate numbering used by showDialog and onCreateDialog, so the shared values do not clash.
	 */
	private static final int MESSAGE_DONE_CHECKING = 100;
	private static final int MESSAGE_UPDATE_ERROR = 101;
	private static final int DIALOG_UPDATE_ERROR = 100;
	private static final int DIALOG_SONG_SAVE_SUCCESS = 101;
	private static final int DIALOG_SONG_SAVE_FAILURE = 102;
	private static final String TAG = Constants.TAG_PREFIX + DownloadUpdates.class.getSimpleName();

	/**
	 * Set just before the worker thread starts; it keeps onResume from starting it again, since a
	 * Thread can only be started once.
	 */
	private boolean updatesChecked = false;
	private Handler progressHandler;
	private Thread updateCheckerThread;
	private ProgressDialog progressDialog;
	/**
	 * Written by the worker thread when the fetch fails, then read on the UI thread to decide
	 * whether to show the error dialog.
	 */
	private Exception lastException = null;
	/**
	 * Filled by doUpdateProgressions; stays null if the fetch fails before the entry count is
	 * validated, which makes showUpdates do nothing.
	 */
	private ArrayList<Progression> updates;
	/**
	 * Ids of progressions already in the local library, used to show the check mark on list rows;
	 * grows when the user saves an update.
	 */
	private HashMap<String, Progression> progressionsById;
	/**
	 * Backing lists for the adapter: one map per group holding its label, and per group a list of
	 * child row maps. They are fields because getChildView and the context menu look rows up in
	 * them by position.
	 */
	private final ArrayList<HashMap<String, String>> groupData = new ArrayList<HashMap<String, String>>();
	private final ArrayList<ArrayList<HashMap<String, String>>> childData = new ArrayList<ArrayList<HashMap<String, String>>>();

	private MenuItem menuItemHelp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initProgressions();
		initUpdates();
		setupContextMenuListener();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!updatesChecked)
			checkForUpdates();
	}

	/**
	 * Builds the id index from the scanned local progressions; if two share an id, the last one
	 * scanned wins.
	 */
	private void initProgressions() {
		List<Progression> progressions = ProgressionScanner.getProgressions(this);
		progressionsById = new HashMap<String, Progression>(progressions.size());
		for (Progression p : progressions)
			progressionsById.put(p.getId(), p);
	}

	private void initUpdates() {

		// Created in onCreate, so the handler is bound to the UI thread's looper and its messages
		// run there, where dialogs and the list may be touched.
		progressHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case MESSAGE_DONE_CHECKING:
					// Dismissing the spinner also fires its dismiss listener, which clears the
					// thread and dialog references through finishUpdates.
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					showUpdates();
					break;
				case MESSAGE_UPDATE_ERROR:
					if (lastException != null) {
						showDialog(DIALOG_UPDATE_ERROR);
					}
					break;
				}
			}
		};

		updateCheckerThread = new Thread(new Runnable() {
			public void run() {
				try {
					doUpdateProgressions();
				}
				catch (Exception e) {
					Log.e(TAG, "Got an exception during update", e);
					lastException = e;
				}
				// DONE is always sent, even after an error, so the spinner goes away and whatever
				// list exists is shown; ERROR is sent second so the error dialog appears after the
				// spinner closes.
				progressHandler.sendEmptyMessage(MESSAGE_DONE_CHECKING);
				if (lastException != null)
					progressHandler.sendEmptyMessage(MESSAGE_UPDATE_ERROR);
			}
		});

	}

	/**
	 * Shows a cancellable spinner and starts the worker; cancelling the spinner finishes the whole
	 * activity rather than just closing the dialog.
	 */
	private void checkForUpdates() {

		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("Checking for updates");
		progressDialog.setMessage("Contacting g-tar Central...");
		progressDialog.setIndeterminate(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				DownloadUpdates.this.finish();
			}
		});
		progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				finishUpdates();
			}
		});
		progressDialog.show();

		updatesChecked = true;
		updateCheckerThread.start();
	}

	private void finishUpdates() {
		updateCheckerThread = null;
		progressDialog = null;
	}

	/**
	 * Called by showDialog the first time each id is used; the activity then reuses the dialog it
	 * returned.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_UPDATE_ERROR:
			dialog = makeDialogUpdateError();
			break;
		case DIALOG_SONG_SAVE_SUCCESS:
			dialog = makeDialogSongSaveSuccess();
			break;
		case DIALOG_SONG_SAVE_FAILURE:
			dialog = makeDialogSongSaveFailure();
			break;
		}
		return dialog;
	}

	private Dialog makeDialogUpdateError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle("Error Getting Updates");
		builder.setMessage("There was a problem while getting updates.  Check to see if your device currently has a working internet connection.");
		// OK on the error dialog finishes the activity, since there is no list to show.
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				DownloadUpdates.this.finish();
			}
		});
		return builder.create();
	}

	private Dialog makeDialogSongSaveSuccess() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle("Song saved!");
		builder.setMessage("Song is now available in your song library.");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		return builder.create();
	}

	private Dialog makeDialogSongSaveFailure() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle("Oops!");
		builder.setMessage("The song was unable to be saved.  Please try again.");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		return builder.create();
	}

	/**
	 * Runs on the worker thread. Loads a Java properties file from the update address with connect
	 * and read timeouts, then reads num_updates entries keyed by index, such as name.0, genre.0
	 * and chords.0, and wraps each as an update-source Progression.
	 */
	private void doUpdateProgressions() throws Exception {

		URL updates_url = new URL(Constants.UPDATE_URL);
		URLConnection uconn = updates_url.openConnection();
		uconn.setConnectTimeout(Constants.NETWORK_IO_TIMEOUT);
		uconn.setReadTimeout(Constants.NETWORK_IO_TIMEOUT);
		InputStream updates_stream = uconn.getInputStream();
		Properties updates_props = new Properties();
		try {
			updates_props.load(updates_stream);
		} finally {
			updates_stream.close();
		}

		// A missing count fails the whole check, and so does a non-numeric one, since parseInt
		// throws NumberFormatException.
		String num_updates_prop = updates_props.getProperty("num_updates");
		if (num_updates_prop == null)
			throw new Exception("num_updates was not found");

		int num_updates = Integer.parseInt(num_updates_prop);
		// The count cannot exceed the total number of keys in the file; for example a file holding
		// 7 keys rejects num_updates=8.
		if (num_updates < 0 || num_updates > updates_props.size())
			throw new Exception("num_updates is out of range: " + num_updates);

		// Assigned before the loop, so if an entry fails partway through, the entries already
		// added still reach showUpdates.
		updates = new ArrayList<Progression>(num_updates);

		for (int i=0; i<num_updates; ++i) {
			String id = updates_props.getProperty("id." + i);
			Properties props = new Properties();

			String name = updates_props.getProperty("name." + i);
			// Properties.setProperty rejects a null value with NullPointerException, so an entry
			// missing name, description, genre, contributor or chords aborts the check; only
			// updated is optional.
			props.setProperty("name", name);

			String description = updates_props.getProperty("description." + i);
			props.setProperty("description", description);

			String genre = updates_props.getProperty("genre." + i);
			props.setProperty("genre", genre);

			String contributor = updates_props.getProperty("contributor." + i);
			props.setProperty("contributor", contributor);

			String updated = updates_props.getProperty("updated." + i);
			if (updated != null)
				props.setProperty("updated", updated);

			String chords = updates_props.getProperty("chords." + i);
			props.setProperty("chords", chords);

			Progression prog = new Progression(Progression.Source.Update, id, props);
			updates.add(prog);
		}
	}

	/**
	 * Runs on the UI thread after the worker ends; nothing is shown when the fetch never got as
	 * far as creating the list.
	 */
	private void showUpdates() {
		if (updates != null)
			createListAdapter();
	}

	private void createListAdapter() {
		// Cutoff for the new group: fourteen days of 86,400,000 ms each, that is 1,209,600,000 ms
		// before now.
		final long two_weeks_ago = System.currentTimeMillis() - (DateUtils.DAY_IN_MILLIS * 14L);

		// Cleared because the lists are fields that the adapter reads from, and they must hold
		// only the rows built here.
		groupData.clear();
		childData.clear();

		final String KEY_GENRE = "genre";
		final String KEY_TITLE = "title";
		final String KEY_DESC = "desc";
		final String KEY_UPDATED = "updated";
		final String KEY_CONTRIBUTOR = "contributor";
		final String KEY_IDX = "idx";

		// The TreeMap keeps genre groups in String order, which is case-sensitive, so for example
		// Rock sorts before blues.
		TreeMap<String, ArrayList<HashMap<String, String>>> children_by_group = new TreeMap<String, ArrayList<HashMap<String, String>>>();
		ArrayList<HashMap<String, String>> group_new = new ArrayList<HashMap<String, String>>();
		DateFormat df = android.text.format.DateFormat.getDateFormat(getApplicationContext());

		for (int i=0; i<updates.size(); ++i) {

			Progression p = updates.get(i);
			Date updated = p.getUpdated();

			ArrayList<HashMap<String, String>> group_children;

			// An update with no date, or dated at or before the cutoff, goes into its genre group;
			// anything newer goes only into the new group, not also under its genre.
			if (updated == null || updated.getTime() <= two_weeks_ago) {
				String group_name = p.getGenre();
				group_children = children_by_group.get(group_name);
				if (group_children == null) {
					group_children = new ArrayList<HashMap<String, String>>();
					children_by_group.put(group_name, group_children);
				}
			}
			else {
				group_children = group_new;
			}

			HashMap<String, String> child = new HashMap<String, String>();
			child.put(KEY_TITLE, p.getName());
			child.put(KEY_DESC, p.getDescription());
			child.put(KEY_UPDATED, updated != null ? df.format(updated) : "");
			child.put(KEY_CONTRIBUTOR, "Contributor: " + p.getContributor());
			// Stores the position in updates so a row can be mapped back to its Progression after
			// the children are sorted.
			child.put(KEY_IDX, Integer.toString(i));

			group_children.add(child);
		}

		// The new group, when not empty, is listed first and keeps the file's order; genre groups
		// follow.
		if (group_new.size() > 0) {
			HashMap<String, String> group = new HashMap<String, String>();
			group.put(KEY_GENRE, "New in Last Two Weeks");
			groupData.add(group);
			childData.add(group_new);
		}

		for (Map.Entry<String, ArrayList<HashMap<String, String>>> entry : children_by_group.entrySet()) {
			HashMap<String, String> group = new HashMap<String, String>();
			final String genre = entry.getKey();
			final ArrayList<HashMap<String, String>> group_children = entry.getValue();

			// Children within each genre group are sorted by title, ignoring case.
			Collections.sort(group_children, new Comparator<HashMap<String, String>>() {
				public int compare(HashMap<String, String> child1, HashMap<String, String> child2) {
					return child1.get(KEY_TITLE).compareToIgnoreCase(child2.get(KEY_TITLE));
				}
			});

			group.put(KEY_GENRE, genre);
			groupData.add(group);
			childData.add(entry.getValue());
		}

		SimpleExpandableListAdapter adapter = new SimpleExpandableListAdapter(
			this,
			groupData,
			android.R.layout.simple_expandable_list_item_1,
			new String[] { KEY_GENRE },
			new int[] { android.R.id.text1 },
			childData,
			R.layout.song_list_item,
			new String[] { KEY_TITLE, KEY_DESC, KEY_UPDATED, KEY_CONTRIBUTOR },
			new int[] { R.id.title, R.id.desc, R.id.updated, R.id.contributor }
		) {
			// Adds the check mark the plain adapter cannot bind: visible when the update's id is
			// already in the local library. Visibility is set both ways because convertView may be
			// a recycled row.
			@Override
			public View getChildView(int groupPosition,  int childPosition,  boolean isLastChild,  View convertView,  ViewGroup parent) {
				View child = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);

				View check = child.findViewById(R.id.check);
				Progression progression = updates.get(Integer.parseInt(childData.get(groupPosition).get(childPosition).get(KEY_IDX)));

				if (progressionsById.containsKey(progression.getId()))
					check.setVisibility(View.VISIBLE);
				else
					check.setVisibility(View.INVISIBLE);

				return child;
			}
		};

		setListAdapter(adapter);

	}

	/**
	 * Tapping a song row opens the same context menu as a long press.
	 */
	@Override
	public boolean onChildClick (ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		openContextMenu(v);
		return true;
	}

	private void setupContextMenuListener() {
		ExpandableListView elv = getExpandableListView();
		elv.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		elv.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			// Only child rows get menu items; for a group row getPackedPositionChild returns -1,
			// so the menu stays empty.
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				final ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
				int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
				int child = ExpandableListView.getPackedPositionChild(info.packedPosition);

				if (group >= 0 && child >= 0) {
					HashMap<String, String> m = childData.get(group).get(child);
					// The literal key matches KEY_IDX used when the rows were built, giving the
					// row's index into updates.
					final Progression p = updates.get(Integer.parseInt(m.get("idx")));
					MenuItem mi = menu.add("More Info");
					mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							new SongInfoDialog(DownloadUpdates.this, p).show();
							return true;
						}
					});

					mi = menu.add("Save to Internal Storage");
					mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							try {
								// Saves a copy marked as internal; setSource is applied only to
								// the copy, so the listed Progression keeps its update source.
								Progression tosave = new Progression();
								tosave.copyFrom(p);
								tosave.setSource(Progression.Source.Internal);
								ProgressionSaver.save(getApplicationContext(), tosave);
								// Recording the id keeps the check mark on when the row is
								// redrawn; the target view is updated at once so the mark shows
								// without a redraw.
								progressionsById.put(p.getId(), p);
								info.targetView.findViewById(R.id.check).setVisibility(View.VISIBLE);
								showDialog(DIALOG_SONG_SAVE_SUCCESS);
							}
							catch (IOException e) {
								Log.e(TAG, "Error saving update progression to internal storage", e);
								showDialog(DIALOG_SONG_SAVE_FAILURE);
							}
							return true;
						}
					});

					// The external option is offered only while the external storage state is
					// mounted or shared.
					String ext_storage_state = android.os.Environment.getExternalStorageState();
					if (ext_storage_state.equals(android.os.Environment.MEDIA_MOUNTED)
					 || ext_storage_state.equals(android.os.Environment.MEDIA_SHARED)) {
						mi = menu.add("Save to External Storage");
						mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							public boolean onMenuItemClick(MenuItem item) {
								try {
									Progression tosave = new Progression();
									tosave.copyFrom(p);
									tosave.setSource(Progression.Source.External);
									ProgressionSaver.save(getApplicationContext(), tosave);
									progressionsById.put(p.getId(), p);
									info.targetView.findViewById(R.id.check).setVisibility(View.VISIBLE);
									showDialog(DIALOG_SONG_SAVE_SUCCESS);
								}
								catch (IOException e) {
									Log.e(TAG, "Error saving update progression to external storage", e);
									showDialog(DIALOG_SONG_SAVE_FAILURE);
								}
								return true;
							}
						});
					}
				}
			}
		});

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The help entry opens the help page at the anchor for this screen.
		menuItemHelp = menu.add("Help");
		menuItemHelp.setIcon(android.R.drawable.ic_menu_help);
		menuItemHelp.setIntent(Help.makeHelpIntent(getApplicationContext(), "downloading-updates"));
		return true;
	}
	
}
