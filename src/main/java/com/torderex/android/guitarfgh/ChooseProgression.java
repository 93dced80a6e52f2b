/*
 * Lists the progressions that ProgressionScanner finds, with title, description, date and
 * contributor, and on a tap fills the shared progression from the chosen one and returns
 * RESULT_OK. Rows follow the scanned list's order, so the clicked position indexes the kept list.
 */
package com.torderex.android.guitarfgh;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.torderex.android.guitar.sim.Progression;
import com.torderex.android.guitar.sim.ProgressionScanner;
import com.torderex.android.guitar.sim.SharedProgression;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChooseProgression
	extends ListActivity
{
	private List<Progression> progressions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		progressions = ProgressionScanner.getProgressions(this);

		// Uses the device's date format, so the shown date follows the user's locale settings.
		DateFormat df = android.text.format.DateFormat.getDateFormat(getApplicationContext());
		ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
		for (Progression p : progressions) {
			HashMap<String, String> row = new HashMap<String, String>();
			row.put("title", p.getName());
			row.put("desc", p.getDescription());
			// A song with no updated date shows an empty field instead of passing null to format.
			row.put("updated", p.getUpdated() == null ? "" : df.format(p.getUpdated()));
			row.put("contributor", "Contributor: " + p.getContributor());
			data.add(row);
		}

		setListAdapter(new SimpleAdapter(this, data, R.layout.song_list_item,
				new String[] { "title", "desc", "updated", "contributor" },
				new int[] { R.id.title, R.id.desc, R.id.updated, R.id.contributor }));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The chosen song reaches the caller only through the shared progression; the result
		// carries no data.
		SharedProgression.instance().copyFrom(progressions.get(position));
		setResult(RESULT_OK);
		finish();
	}
}
