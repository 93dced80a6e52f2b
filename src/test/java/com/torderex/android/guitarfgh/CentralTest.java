/*
 * Runs the app's song sharing and update download against a local GtarCentral server that keeps
 * songs as files in a temporary folder. Each test starts a fresh server and routes the app's HTTP
 * traffic to it through proxy system properties. It then drives the screens with Flow and polls
 * until a result list or a dialog appears. Shared songs are checked as written files, and update
 * lists are checked by their group and child order.
 */
package com.torderex.android.guitarfgh;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import gtarcentral.GtarCentral;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CentralTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * The server's song folder; tests write catalog entries here and read shared songs back from
	 * it.
	 */
	private File songs;
	private GtarCentral central;

	@Before
	public void startCentral() throws Exception {
		songs = folder.newFolder("songs");
		// The proxy port is read from the server after it starts, so the app's HTTP requests reach
		// this instance.
		central = new GtarCentral(0, songs);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(central.getPort()));
	}

	@After
	public void stopCentral() {
		central.stop();
		// Cleared so later tests in the same JVM don't send requests to a stopped server.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/**
	 * Writes one catalog entry named by id, with the description "About " plus the name and the
	 * same contributor and two chords for every song.
	 */
	private void song(String id, String name, String genre, String updated) throws Exception {
		FileWriter w = new FileWriter(new File(songs, id));
		w.write("name=" + name + "\ndescription=About " + name + "\ngenre=" + genre + "\ncontributor=Sam\nupdated=" + updated + "\nchords=Cmaj,Gmaj\n");
		w.close();
	}

	private Dialog waitForDialog(String title) {
		// Polls up to 500 times, idling the main looper and sleeping 20 ms each turn, because the
		// dialog appears only after the server round trip.
		for (int i = 0; i < 500 && Flow.dialog(title) == null; i++) {
			Flow.idle();
			Flow.sleep(20);
		}
		assertNotNull(title, Flow.dialog(title));
		return Flow.dialog(title);
	}

	private ShareSong share(String device) {
		Play play = Flow.play("Campfire in G", "Acoustic");
		// The device id may be null, which the second test uses.
		shadowOf((TelephonyManager) play.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(device);
		Flow.menu(play, "Share");
		ShareSong share = Flow.next(play, ShareSong.class);
		((TextView) share.findViewById(R.id.name_input)).setText("Pat");
		((TextView) share.findViewById(R.id.email_input)).setText("pat@example.com");
		share.findViewById(R.id.ok).performClick();
		return share;
	}

	private DownloadUpdates updates() {
		Launch launch = Flow.launch();
		Flow.menu(launch, "Updates");
		DownloadUpdates updates = Flow.next(launch, DownloadUpdates.class);
		// Stops on either outcome, a filled adapter or the error dialog, so the failure test can
		// reuse it; it returns even if neither appears.
		for (int i = 0; i < 500 && updates.getExpandableListAdapter() == null && Flow.dialog("Error Getting Updates") == null; i++) {
			Flow.idle();
			Flow.sleep(20);
		}
		return updates;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void sharedSongReachesCentralAndItsNextCatalog() throws Exception {
		share("phone-1");
		waitForDialog("Thanks for sharing!");
		// The shared song lands in a file whose name comes from its title, here campfire_in_g.
		String posted = new String(Files.readAllBytes(new File(songs, "campfire_in_g").toPath()), "ISO-8859-1");
		assertTrue(posted.contains("#Email: pat@example.com"));
		assertTrue(posted.contains("contributor=Pat"));
		assertTrue(posted.contains("name=Campfire in G"));
		assertTrue(posted.contains("chords=Gmaj,Dmaj,Em,Cmaj"));

		ExpandableListAdapter list = updates().getExpandableListAdapter();
		// A song just shared counts as new, so it heads the first group.
		assertEquals("New in Last Two Weeks", ((Map<?, ?>) list.getGroup(0)).get("genre"));
		assertEquals("Campfire in G", ((Map<?, ?>) list.getChild(0, 0)).get("title"));
	}

	@Test
	public void shareWithoutADeviceIdReachesCentral() throws Exception {
		share(null);
		waitForDialog("Thanks for sharing!");
		assertTrue(new File(songs, "campfire_in_g").exists());
	}

	@Test
	public void updatesListNewSongsThenEachGenreSortedAndTickHeldSongs() throws Exception {
		// Today's date puts Fresh Song in the new group; the other songs are dated in the past and
		// are listed only by genre.
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		song("fresh", "Fresh Song", "Rock", today);
		song("zebra", "Zebra Blues", "Blues", "20090101");
		song("apple", "apple blues", "Blues", "20090102");
		song("campfire_in_g", "Campfire in G", "Folk", "20090601");
		song("zulu", "Zulu Blues", "Blues", "");
		DownloadUpdates updates = updates();
		ExpandableListAdapter list = updates.getExpandableListAdapter();
		List<String> groups = new ArrayList<String>();
		for (int g = 0; g < list.getGroupCount(); g++) {
			groups.add((String) ((Map<?, ?>) list.getGroup(g)).get("genre"));
		}
		// No Rock group appears, so a new song is listed only in the new group and not under its
		// genre as well.
		assertEquals("[New in Last Two Weeks, Blues, Folk]", groups.toString());
		ExpandableListView view = updates.getExpandableListView();
		// apple blues sorts before Zebra Blues, so the order ignores letter case; the undated song
		// is still listed, last.
		assertEquals("apple blues", text(list.getChildView(1, 0, false, null, view), R.id.title));
		assertEquals("Zebra Blues", text(list.getChildView(1, 1, false, null, view), R.id.title));
		assertEquals("Contributor: Sam", text(list.getChildView(1, 1, false, null, view), R.id.contributor));
		assertEquals("Zulu Blues", text(list.getChildView(1, 2, false, null, view), R.id.title));
		assertEquals(View.INVISIBLE, list.getChildView(1, 1, false, null, view).findViewById(R.id.check).getVisibility());
		// The Folk entry shares its id with the Campfire in G song the app ships with, and its row
		// shows the check; the Zebra row does not.
		assertEquals(View.VISIBLE, list.getChildView(2, 0, false, null, view).findViewById(R.id.check).getVisibility());
	}

	@Test
	public void songMenuShowsMoreInfoAndSavesToEachStorage() throws Exception {
		song("zebra", "Zebra Blues", "Blues", "20090101");
		DownloadUpdates updates = updates();
		ExpandableListView view = updates.getExpandableListView();
		View row = updates.getExpandableListAdapter().getChildView(0, 0, false, null, view);
		ContextMenu.ContextMenuInfo info = new ExpandableListView.ExpandableListContextMenuInfo(row,
				ExpandableListView.getPackedPositionForChild(0, 0), 0);

		Flow.click(Flow.contextMenu(view, row, info), "More Info");
		Dialog more = ShadowDialog.getLatestDialog();
		assertEquals("Zebra Blues", text(more, R.id.name));
		assertEquals("About Zebra Blues", text(more, R.id.description));
		assertEquals("Blues", text(more, R.id.genre));
		assertEquals("Sam", text(more, R.id.contributor));

		// External storage is not mounted yet at this point, and the menu holds two items.
		assertEquals(2, Flow.contextMenu(view, row, info).size());
		Flow.click(Flow.contextMenu(view, row, info), "Save to Internal Storage");
		assertNotNull(Flow.dialog("Song saved!"));
		assertEquals(View.VISIBLE, row.findViewById(R.id.check).getVisibility());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Flow.click(Flow.contextMenu(view, row, info), "Save to External Storage");
		// Saving to external storage writes the song under the progressions folder on external
		// storage, named by its id.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "g-tar/progressions/zebra").exists());

		Launch launch = Flow.launch();
		launch.findViewById(R.id.launch_button_play_song).performClick();
		ChooseProgression chooser = Flow.next(launch, ChooseProgression.class);
		int found = 0;
		for (int i = 0; i < chooser.getListAdapter().getCount(); i++) {
			found += ((Map<?, ?>) chooser.getListAdapter().getItem(i)).containsValue("Zebra Blues") ? 1 : 0;
		}
		// The song appears twice in the chooser, once for each storage it was saved to.
		assertEquals(2, found);
	}

	@Test
	public void shareAndUpdatesShowTheirErrorWhenCentralIsDown() throws Exception {
		// The server is stopped before any request, so both share and updates must fail and show
		// their error dialogs.
		central.stop();
		share("phone-1");
		waitForDialog("Error Sharing Song");
		updates();
		waitForDialog("Error Getting Updates");
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
