/*
 * Opens the wallpaper's preference screen on the named preferences file.
 */
package com.melralia;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The wallpaper's settings screen, which the host's wallpaper picker opens. It stores into the
 * preferences that ParticleStorm.ParticleEngine reads and follows.
 */
public class ParticleSettings extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before the preferences are added, or they would bind to the default
		// preferences file instead of the one the engine reads.
		getPreferenceManager().setSharedPreferencesName(ParticleStorm.SHARED_PREFS_NAME);
		addPreferencesFromResource(R.xml.particle_settings);
	}
}
