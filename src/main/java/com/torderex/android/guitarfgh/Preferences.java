/*
 * Shows the settings screen, built entirely from the preferences XML resource.
 */
package com.torderex.android.guitarfgh;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class Preferences
	extends PreferenceActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
