package com.torderex.android.guitar.sim;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import com.torderex.android.guitar.common.Constants;

import java.io.File;
import java.io.IOException;

/**
 * Loads samples from a filesystem root, or from APK assets when no root is given.
 */
public class SoundPoolGuitarLoader extends GuitarLoader {
	private static final boolean LOG_LOADS=false;
	// A sample that isn't ready after this many polls, 250 ms apart, never loaded.
	private static final int MAX_READY_POLLS = 40;
	private static final String TAG = Constants.TAG_PREFIX + SoundPoolGuitarLoader.class.getSimpleName();
	private final GuitarMetaData meta;
	private final SoundPoolGuitarData data;
	private final File guitarRoot;
	private final AssetManager assetManager;
	private final String guitarAssetRoot;
	
	public SoundPoolGuitarLoader(SoundPoolGuitarData data, GuitarMetaData meta, File guitarRoot) {
		this.data = data;
		this.guitarRoot = guitarRoot;
		this.assetManager = null;
		this.guitarAssetRoot = null;
		this.meta = meta;
	}
	
	public SoundPoolGuitarLoader(SoundPoolGuitarData data, GuitarMetaData meta, Context context) {
		this.data = data;
		this.guitarRoot = null;
		this.assetManager = context.getAssets();
		this.guitarAssetRoot = Constants.GUITARS_DIR + "/" + meta.getId();
		this.meta = meta;
	}

	@Override
	public void load() throws GuitarLoaderException {
		String asset = null;
		try {
			// Progress is reported as i+1 per string, running from 1 to getNumStrings(), which
			// matches getMaxProgress.
			for (int i = 0; i < this.meta.getNumStrings(); i++) {
				asset = this.meta.getStrings()[i];
				
				// load the normal not-muted sounds
				if (this.guitarRoot != null) {
					loadFromFile(i);
				} else {
					loadFromAsset(i);
				}
				
				// wait until we can (async) play a sound at zero volume
				// (i.e., until the sound is ready for normal use)
				for (int polls = 0; ; polls++) {
					// SoundPool.load is asynchronous, and play returns 0 until the sample is
					// ready. This loop polls every 250 ms until it succeeds, and gives up after
					// MAX_READY_POLLS polls.
					int streamId = data.soundPool.play(data.soundIdsForStrings[i], 0, 0, 1, 0, 1);
					if (streamId != 0) {
						data.soundPool.stop(streamId);
						break;
					} else if (polls == MAX_READY_POLLS) {
						throw new GuitarLoaderException("Sample never became ready to play");
					} else {
						try {
							Thread.sleep(250);
						} catch (Exception e) {
						}
					}
				}
				
				progressListener.progress(i + 1);
			}
			
			progressListener.complete(true);
		} catch (Exception e) {
			progressListener.complete(false);
			throw new GuitarLoaderException("Couldn't load asset " + asset, e);
		}
	}
	
	// load a sound from the filesystem
	private void loadFromFile(int i) throws GuitarLoaderException {
		File guitarDir = new File(this.guitarRoot, this.meta.getId());
		File file = new File(guitarDir, this.meta.getStrings()[i]);
		// A missing or unreadable file throws before SoundPool is touched.
		if (!file.exists() || !file.canRead())
			throw new GuitarLoaderException("Couldn't load sample from file " + file);

		this.data.soundIdsForStrings[i] = this.data.soundPool.load(file.getAbsolutePath(), 1);
	}
	
	// load a sound from an assets folder in the apk
	private void loadFromAsset(int i) throws GuitarLoaderException {
		String asset = this.guitarAssetRoot + '/' + this.meta.getStrings()[i];
		try {
			AssetFileDescriptor fd = this.assetManager.openFd(asset);
			this.data.soundIdsForStrings[i] = data.soundPool.load(fd, 1);
			fd.close();
		} catch (IOException e) {
			throw new GuitarLoaderException("Couldn't load asset " + asset, e);
		}
	}
	
	@Override
	public void release() {
		this.data.soundPool.release();
	}
	
	@Override
	public int getMaxProgress() {
		return this.data.meta.getNumStrings();
	}
}
