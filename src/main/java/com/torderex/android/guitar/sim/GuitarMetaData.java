/*
 * Description of a guitar, parsed from its meta properties when constructed. It holds where the
 * guitar came from, its directory id, a name and description, a per-string value for each string,
 * and a volume multiplier.
 */
package com.torderex.android.guitar.sim;

import java.util.Properties;

public class GuitarMetaData {
	public static enum Source {
		Assets,
		External
	}

    private final Source source;
	private final String id;
	private final String name;
	private final String description;
	private final int numStrings;
	private final String[] strings;
	private final float volumeMultiplier;

	public GuitarMetaData(Source source, String id, Properties props) {
		this.source = source;
        this.id = id;
		name = props.getProperty("name");
		description = props.getProperty("description");
		// If num_strings is missing or is not an integer, parseInt throws NumberFormatException
		// and construction fails.
		numStrings = Integer.parseInt(props.getProperty("num_strings"));
		strings = new String[numStrings];
		for (int i = 0; i < numStrings; ++i) {
			// Keys are zero-based, so num_strings=6 reads string_0 to string_5; any missing key
			// leaves null in its slot.
			strings[i] = props.getProperty("string_" + i);
		}
		// If the key is missing, parseFloat throws NullPointerException; if the value is
		// malformed, it throws NumberFormatException.
		volumeMultiplier = Float.parseFloat(props.getProperty("volume_multiplier"));
	}

	public Source getSource() {
        return source;
    }

	public String getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public String getDescription() {
		return description;
	}
	public int getNumStrings() {
		return numStrings;
	}
	public String[] getStrings() {
		return strings;
	}
	public float getVolumeMultiplier() {
		return volumeMultiplier;
	}
}
