/*
 * Drives the settings screen through the real menu path. The main screen's settings item produces
 * an intent, and a SettingsActivity is built from it with Robolectric, because a recorded start
 * launches nothing by itself. Rows are clicked through the preference ListView so the app's own
 * click handling runs. Effects are checked in shared preferences, in window flags and in the theme
 * of the restarted main screen.
 */
package org.cylerix.dk.qrdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import org.cylerix.dk.barkcode.R;
import org.cylerix.dk.qrdog.shared.ThemeAlertDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The settings screen and the theme picker, opened from the main screen's menu item. */
@RunWith(RobolectricTestRunner.class)
public class SettingsThemeTest {

    private static SettingsActivity openSettings(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.menu_main_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // Building from the recorded intent passes its extras on to the settings screen.
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    private static void clickRow(SettingsActivity settings, Preference preference) {
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matches by identity, because the adapter's items are the Preference objects
            // themselves. Idling afterwards lets any dialog or posted work appear.
            if (list.getAdapter().getItem(i) == preference) {
                shadowOf(list).performItemClick(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // The error names the key of the preference that has no row.
        throw new AssertionError(preference.getKey() + " not listed");
    }

    @Test
    public void settingsListEveryReadPreferenceAndWakelockKeepsTheScreenOn() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        SettingsActivity settings = openSettings(controller.get());
        String[] keys = {"pref_scanner_play_sound_on_scan", "pref_scanner_vibrate_on_scan",
                "pref_scanner_scan_on_launch", "pref_scanner_url_safety_check", "pref_scanner_scan_and_go",
                "pref_scanner_site_suffix", "pref_history_history", "pref_history_purge_old_history",
                "pref_history_purge_old_history_after", "today_widget_settings_general_use_wakelock", "sp_theme"};
        for (String key : keys) {
            assertNotNull(key, settings.findPreference(key));
        }
        // The keep-screen-on flag starts off, so the later check shows the change came from the
        // checkbox.
        assertFalse((controller.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        CheckBoxPreference wakelock = (CheckBoxPreference) settings.findPreference("today_widget_settings_general_use_wakelock");
        clickRow(settings, wakelock);
        assertTrue(wakelock.isChecked());
        // Pausing and resuming the main screen applies the stored wakelock setting to its window.
        controller.pause().resume();
        assertTrue((controller.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void pickingAThemeStoresItAndRestartsTheMainScreenInIt() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsActivity settings = openSettings(main);
        clickRow(settings, settings.findPreference("sp_theme"));
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView themes = picker.getListView();
        // The picker lists 19 themes, and clicking position 12 stores the index 12 under sp_theme.
        assertEquals(19, themes.getAdapter().getCount());
        shadowOf(themes).performItemClick(12);
        assertEquals(12, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getInt("sp_theme", 0));

        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // The restart clears the task, so the main screen in the old theme does not stay behind
        // the new one.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        TypedValue shown = new TypedValue();
        TypedValue expected = new TypedValue();
        restarted.getTheme().resolveAttribute(R.attr.themeColorPrimary, shown, true);
        // A wrapper themed with AppThemeLightGreen_Dark supplies the expected primary colour;
        // equal data means the restarted screen uses the theme stored at index 12.
        new ContextThemeWrapper(restarted, R.style.AppThemeLightGreen_Dark).getTheme()
                .resolveAttribute(R.attr.themeColorPrimary, expected, true);
        assertEquals(expected.data, shown.data);

        // Dark themes recolour a dialog's own views.
        LinearLayout content = new LinearLayout(restarted);
        TextView text = new TextView(restarted);
        content.addView(text);
        // Only setView is called: the builder recolours text views inside the given view, here to
        // smoothWhite, without showing a dialog.
        new ThemeAlertDialog.Builder(restarted).setView(content);
        assertEquals(restarted.getResources().getColor(R.color.smoothWhite), text.getCurrentTextColor());
    }
}
