/*
 * Hosts the wallpaper's settings screen, loaded from the foam_settings preference resource.
 */
package com.belberex.foam.free;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class FoamSettings extends PreferenceActivity 
{

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// The settings are stored where FoamEngine reads them.
		getPreferenceManager().setSharedPreferencesName(FoamService.SHARED_PREFS_NAME);
		// Must follow the rename so these preferences bind to that file, not the default one.
		addPreferencesFromResource(R.xml.foam_settings);
	}
}
