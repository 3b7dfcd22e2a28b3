/*
 * Shows the settings screen built from the root_preferences XML resource, starting at rootKey when
 * one is given.
 */
package se.dravavia.carelockconfig;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

public class NfcActionSettings extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.root_preferences, rootKey);
    }
}
