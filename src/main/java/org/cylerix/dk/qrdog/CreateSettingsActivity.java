/*
 * Settings screen for the create feature that always shows the header list and the selected
 * settings page side by side, with headers read from R.xml.create_settings_headers.
 */
package org.cylerix.dk.qrdog;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import java.util.List;

import org.cylerix.dk.barkcode.R;

/**
 * Create settings for tablets: the settings header with its screen beside it.
 */
public class CreateSettingsActivity extends AppCompatPreferenceActivity {
    @Override
    public void onBuildHeaders(List<Header> target) {
        loadHeadersFromResource(R.xml.create_settings_headers, target);
    }

    @Override
    public boolean onIsMultiPane() {
        // Two panes are used on every screen size.
        return true;
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // The headers can only open CreateSettingsFragment; any other fragment class name is
        // refused.
        return CreateSettingsFragment.class.getName().equals(fragmentName);
    }

    public static class CreateSettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.create_settings);
        }
    }
}
