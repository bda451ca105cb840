package org.cylerix.dk.qrdog;

import android.os.Bundle;

import org.cylerix.dk.barkcode.R;

/**
 * Create settings on one screen (phones): error correction, QR encoding, quiet zone, export size.
 */
public class CreateSettingsActivitySingle extends AppCompatPreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.create_settings);
    }
}
