/*
 * Lists the guitars that GuitarScanner finds and, when one is tapped, builds that guitar's sound
 * data and loader, stores them with its metadata in SharedGuitar, and then loads it. The rows are
 * built from the scanned list in the same order, so a row's position indexes straight back into
 * that list. The screen returns RESULT_OK only once loading reports completion, not at the tap
 * itself.
 */
package com.torderex.android.guitarfgh;

import android.app.ListActivity;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.torderex.android.guitar.common.Constants;
import com.torderex.android.guitar.sim.GuitarMetaData;
import com.torderex.android.guitar.sim.GuitarPlayer;
import com.torderex.android.guitar.sim.GuitarScanner;
import com.torderex.android.guitar.sim.SharedGuitar;
import com.torderex.android.guitar.sim.SoundPoolGuitarAction;
import com.torderex.android.guitar.sim.SoundPoolGuitarData;
import com.torderex.android.guitar.sim.SoundPoolGuitarLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChooseGuitar
	extends ListActivity
{
	/**
	 * Kept from onCreate so onListItemClick can map a row position back to its metadata.
	 */
	private List<GuitarMetaData> guitars;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		guitars = GuitarScanner.getGuitars(this);

		ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
		for (GuitarMetaData meta : guitars) {
			HashMap<String, String> row = new HashMap<String, String>();
			row.put("name", meta.getName());
			row.put("desc", meta.getDescription());
			data.add(row);
		}

		// The "name" and "desc" keys feed the two text views of each row, and getItem on this
		// adapter returns the row's map.
		setListAdapter(new SimpleAdapter(this, data, R.layout.guitar_list_item,
				new String[] { "name", "desc" },
				new int[] { android.R.id.text1, android.R.id.text2 }));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		GuitarMetaData meta = guitars.get(position);
		SoundPoolGuitarData data = new SoundPoolGuitarData(meta);

		SoundPoolGuitarLoader loader;
		// Guitars bundled in the app's assets load with this activity as context; any other source
		// is read from the guitars folder under the external storage root.
		if (meta.getSource() == GuitarMetaData.Source.Assets) {
			loader = new SoundPoolGuitarLoader(data, meta, this);
		} else {
			loader = new SoundPoolGuitarLoader(data, meta, new File(
					new File(Environment.getExternalStorageDirectory(), Constants.EXTERNAL_ROOT),
					Constants.GUITARS_DIR));
		}

		// The loader and the action share the one data object, and all three are set before load
		// is called on the shared instance.
		SharedGuitar.setGuitarLoader(loader);
		SharedGuitar.setGuitarAction(new SoundPoolGuitarAction(data));
		SharedGuitar.setGuitarMetaData(meta);

		// finish runs inside the callback, so the activity stays open while the samples load.
		SharedGuitar.instance().load(this, new GuitarPlayer.OnCompleteListener() {
			public void onComplete() {
				setResult(RESULT_OK);
				finish();
			}
		});
	}
}
