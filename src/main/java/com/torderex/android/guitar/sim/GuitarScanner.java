/*
 * Builds the list of available guitars in two passes: first the bundled assets under guitars, then
 * g-tar/guitars on external storage. Each directory entry's name becomes the guitar id, and its
 * meta.properties is parsed into a GuitarMetaData. An IOException ends only the pass it happens
 * in, and the guitars already added are kept. Bundled guitars therefore come before external ones,
 * and the list is returned even if it is empty.
 */
package com.torderex.android.guitar.sim;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import com.torderex.android.guitar.common.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class GuitarScanner {
	private static final String TAG = Constants.TAG_PREFIX + GuitarScanner.class.getSimpleName();

	public static List<GuitarMetaData> getGuitars(Context context) {
		final ArrayList<GuitarMetaData> guitars = new ArrayList<GuitarMetaData>();

		try {
			AssetManager asset_manager = context.getAssets();
			String[] files = asset_manager.list(Constants.GUITARS_DIR);
			// Every entry under guitars is treated as a guitar directory. An entry with no
			// readable meta file ends this pass at that point.
			for (String file : files) {
				final File meta_file = new File(
                    new File(Constants.GUITARS_DIR, file),
                    Constants.GUITAR_META_FILE);
				// Asset paths are relative to the assets root, e.g.
				// guitars/acoustic/meta.properties.
				final InputStream is = asset_manager.open(meta_file.toString());
				final Properties props = new Properties();
				props.load(is);
				is.close();
				// Bad property values cause unchecked exceptions from the constructor, and the
				// IOException catches here do not handle them.
				guitars.add(new GuitarMetaData(GuitarMetaData.Source.Assets, file, props));
			}
		} catch (IOException e) {
			Log.e(TAG, "Error scanning guitars from assets", e);
		}

		try {
			File guitars_dir = new File(
                new File(Environment.getExternalStorageDirectory(), Constants.EXTERNAL_ROOT),
				Constants.GUITARS_DIR);
			// The directory is resolved against the external storage root, giving
			// <storage>/g-tar/guitars.
			String[] files = guitars_dir.list();
            // files may be null if guitars_dir does not exist or is not a directory
			if (files != null) {
			    for (String file : files) {
				    final File guitar_dir = new File(guitars_dir, file);
				    final File meta_file = new File(guitar_dir, Constants.GUITAR_META_FILE);
				    final FileInputStream fis = new FileInputStream(meta_file);
				    final Properties props = new Properties();
				    props.load(fis);
				    fis.close();
				    guitars.add(new GuitarMetaData(GuitarMetaData.Source.External, file, props));
			    }
            }
		} catch (IOException e) {
			Log.e(TAG, "Error scanning guitars from files", e);
		}

		return guitars;
	}
}
