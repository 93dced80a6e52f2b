/*
 * Collects readable progressions into one list, in this order: those bundled in the app's assets,
 * then files under external storage, then files in internal storage. Each file becomes a
 * Progression whose id is its file name and whose source says where it was found. A file that
 * can't be read or parsed is logged and skipped so the rest still load. Progressions with the same
 * id in different places all appear in the result.
 */
package com.torderex.android.guitar.sim;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.torderex.android.guitar.common.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ProgressionScanner {
	private static final String TAG = Constants.TAG_PREFIX + ProgressionScanner.class.getSimpleName();

	/**
	 * Per-file problems are logged and skipped. An error while listing assets drops only the asset
	 * phase, and the two file phases still run.
	 */
	public static List<Progression> getProgressions(Context context) {
		ArrayList<Progression> progressions = new ArrayList<Progression>();
		
		try {
			AssetManager assetManager = context.getAssets();
			loadProgressionsFromAssets(progressions, assetManager);
		} catch (IOException e) {
			Log.e(TAG, "Error scanning progressions from assets", e);
		}
		
		// The same folders that ProgressionSaver writes to, so saved files are found.
		File progressionsDir = ProgressionSaver.getProgressionsDir(Progression.Source.External, context);
		loadProgressionsFromFiles(progressions, progressionsDir, Progression.Source.External);
		
		progressionsDir = ProgressionSaver.getProgressionsDir(Progression.Source.Internal, context);
		loadProgressionsFromFiles(progressions, progressionsDir, Progression.Source.Internal);
		
		
		return progressions;
	}
	
	private static void loadProgressionsFromAssets(List<Progression> progressions, AssetManager assetManager) throws IOException {
		String[] files = assetManager.list(Constants.PROGRESSIONS_DIR);
		for (String file : files) {
			// Each asset is opened by its path under the progressions directory, while the bare
			// file name becomes the id.
			File progFile = new File(Constants.PROGRESSIONS_DIR, file);
			
			try {
				InputStream is = assetManager.open(progFile.toString());
				Properties props = new Properties();
				props.load(is);
				is.close();
				progressions.add(new Progression(Progression.Source.Assets, file, props));
			} catch (IOException e) {
				Log.e(TAG, "Error scanning progression from asset " + progFile.toString(), e);
			} catch (Exception e) {
				Log.e(TAG, "Unexpected error parsing progression", e);
			}
		}
	}
	
	private static void loadProgressionsFromFiles(List<Progression> progressions, File progressionsDir, Progression.Source source) {
		// list returns null when the directory doesn't exist yet or can't be read, and then
		// nothing is added.
		String[] files = progressionsDir.list();
		if (files != null) {
			for (String file : files) {
				File progFile = new File(progressionsDir, file);
				
				try {
					FileInputStream fis = new FileInputStream(progFile.toString());
					Properties props = new Properties();
					props.load(fis);
					fis.close();
					progressions.add(new Progression(source, file, props));
				} catch (IOException e) {
					Log.e(TAG, "Error scanning progression from file " + progFile.toString(), e);
				} catch (Exception e) {
					Log.e(TAG, "Unexpected error parsing progression", e);
				}
			}
		}

	}
}
