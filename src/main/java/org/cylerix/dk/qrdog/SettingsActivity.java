package org.cylerix.dk.qrdog;

import android.os.Bundle;

import org.cylerix.dk.barkcode.R;
import org.cylerix.dk.qrdog.shared.Theme;

/**
 * The app's settings (R.xml.settings): scanner, history, screen and theme. The create settings
 * have their own screens.
 */
public class SettingsActivity extends AppCompatPreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The chosen theme must be set before the delegate builds the window.
        Theme.applyTheme(this);
        super.onCreate(savedInstanceState);
        setTitle(R.string.pref_settings_title);
        addPreferencesFromResource(R.xml.settings);
    }
}
