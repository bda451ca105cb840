/*
 * A settings entry that, when tapped, opens a themed list dialog of themes. Picking one saves its
 * list position under sp_theme and restarts MainActivity in a new, cleared task. Every constructor
 * installs the same click listener, so the behaviour is the same however the preference is
 * created.
 */
package org.cylerix.dk.qrdog.customwidget;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;

import androidx.appcompat.app.AlertDialog;

import org.cylerix.dk.qrdog.MainActivity;
import org.cylerix.dk.qrdog.adapter.ThemeAdapter;
import org.cylerix.dk.qrdog.shared.Defaults;
import org.cylerix.dk.qrdog.shared.ThemeAlertDialog;

public class ThemePickerPreference extends Preference {

    public ThemePickerPreference(Context context) {
        super(context);
        setupClickListener(context);
    }

    public ThemePickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupClickListener(context);
    }

    public ThemePickerPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupClickListener(context);
    }

    public ThemePickerPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setupClickListener(context);
    }

    private void setupClickListener(Context context) {
        setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final AlertDialog.Builder dialogBuilder = new ThemeAlertDialog.Builder(getContext());
                dialogBuilder.setAdapter(ThemeAdapter.fromResources(getContext()), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // The stored value is the tapped row's position, so the third row saves 2.
                        // commit() writes synchronously, so the value is stored before the restart
                        // below begins.
                        Defaults.getInstance().getPreferences()
                                .edit()
                                .putInt("sp_theme", item)
                                .commit();
                        Intent intent = new Intent(getContext(), MainActivity.class);
                        // CLEAR_TASK together with NEW_TASK clears the existing task and starts
                        // MainActivity as its only activity, so the app comes back up from scratch
                        // after the theme change.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        getContext().startActivity(intent);
                    }
                });
                // A null listener means Cancel only dismisses the dialog and leaves the stored
                // theme unchanged.
                dialogBuilder.setNegativeButton(android.R.string.cancel, null);
                dialogBuilder.show();
                // Returning true marks the click as handled.
                return true;
            }
        });
    }
}
