/*
 * Writes a progression to disk as a properties file and decides where progression files live;
 * ProgressionScanner uses the same directories when reading them back.
 */
package com.torderex.android.guitar.sim;

import android.content.Context;
import android.os.Environment;

import com.torderex.android.guitar.common.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class ProgressionSaver {
	public static void save(Context context, Progression progression) throws IOException {
		// The file name is the progression's id, inside the directory chosen by its source.
		File file = getPathForProgression(progression.getSource(), progression.getId(), context);
		// Creates the directory on first save, since getProgressionsDir only builds the path.
		file.getParentFile().mkdirs();
		Properties props = progression.toProperties();
		FileOutputStream fos = new FileOutputStream(file);
		// A null comment still leaves Properties.store writing its timestamp comment line.
		props.store(fos, null);
		fos.close();
	}
	
	// note that this dir might not exist yet
	public static File getProgressionsDir(Progression.Source source, Context context) {
		File progressionsDir;
		// Internal uses the app's private directory, which getDir creates. Assets, External and
		// Update all go under the external storage root.
		if (source == Progression.Source.Internal)
			progressionsDir = context.getDir(Constants.PROGRESSIONS_DIR, Context.MODE_PRIVATE);
		else {
			progressionsDir = new File(new File(Environment.getExternalStorageDirectory(), Constants.EXTERNAL_ROOT), Constants.PROGRESSIONS_DIR);
		}
		return progressionsDir;
	}
	
	public static File getPathForProgression(Progression.Source source, String id, Context context) {
		return new File(getProgressionsDir(source, context), id);
	}
}
