package com.telvafen.mdm.ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.telvafen.mdm.R;

/** The user's settings: LAN remote control (port, credentials, switches) and usage statistics. */
public class UISettings extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
