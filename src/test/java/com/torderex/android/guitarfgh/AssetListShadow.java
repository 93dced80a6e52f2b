package com.torderex.android.guitarfgh;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.IOException;
import java.util.LinkedHashSet;

/**
 * Mends the host, not the app: Robolectric's AssetManager.list returns every file below a folder,
 * where Android returns the folder's own entries. This keeps each entry's first path segment once.
 */
@Implements(value = AssetManager.class, minSdk = 34, isInAndroidSdk = false)
public class AssetListShadow extends ShadowArscAssetManager14 {
	@Implementation
	protected static String[] nativeList(long ptr, String path) throws IOException {
		String[] all = ShadowArscAssetManager10.nativeList(ptr, path);
		if (all == null) {
			return null;
		}
		LinkedHashSet<String> names = new LinkedHashSet<String>();
		for (String name : all) {
			names.add(name.split("/")[0]);
		}
		return names.toArray(new String[0]);
	}
}
