/*
 * Robolectric tests of MainActivity's main screen. They check that tapping a tab title moves the
 * pager and marks only that title selected. They check that back first pops a pushed screen,
 * restoring the toolbar, then returns to the Scan tab, and there asks before finishing. They also
 * check that each permission result code resumes the step that asked for it. Rows and tabs are
 * found by their visible text with findText, and clickable climbs to the view that owns the click
 * listener.
 */
package org.cylerix.dk.qrdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import org.cylerix.dk.barkcode.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The main screen: tabs, back key and the permission-result dispatch. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Builds the activity through its full setup and idles the main looper, so work posted during
     * start-up has run before the test looks.
     */
    static MainActivity start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /**
     * Depth-first search for the first TextView whose text equals text exactly; null when none
     * matches.
     */
    static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View clickable(View view) {
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        return view;
    }

    @Test
    public void tappingATabShowsItsPageAndSelectsItsTitle() {
        MainActivity activity = start();
        ViewPager pager = activity.findViewById(R.id.activity_main_pager);
        View strip = activity.findViewById(R.id.activity_main_tabs);
        // The History title is tab 2, so the pager must move to page 2 and only that title stays
        // selected.
        View historyTab = findText(strip, activity.getString(R.string.history));
        historyTab.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, pager.getCurrentItem());
        assertTrue(historyTab.isSelected());
        assertFalse(findText(strip, activity.getString(R.string.scan)).isSelected());
    }

    @Test
    public void backLeavesAPushedScreenThenAsksToCloseOnTheScanTab() {
        MainActivity activity = start();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        ViewPager pager = activity.findViewById(R.id.activity_main_pager);
        // Page 1 is the Create tab, which holds the Event row.
        pager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        // The Create tab's Event row pushes the event screen with the up arrow instead of settings.
        clickable(findText(pager, activity.getString(R.string.event))).performClick();
        ShadowLooper.idleMainLooper();
        // The pushed event screen is one back-stack entry; while it shows, the toolbar has an up
        // arrow and hides settings.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertNotNull(toolbar.getNavigationIcon());
        assertFalse(toolbar.getMenu().findItem(R.id.menu_main_settings).isVisible());

        // Back pops that entry, and the toolbar loses the arrow and shows settings again.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertNull(toolbar.getNavigationIcon());
        assertTrue(toolbar.getMenu().findItem(R.id.menu_main_settings).isVisible());

        // From another tab back returns to Scan; there it asks "Close?" and OK finishes.
        activity.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The close dialog's text is the "close" string followed by '?'.
        assertNotNull(findText(dialog.getWindow().getDecorView(), activity.getString(R.string.close) + "?"));
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void permissionResultsResumeWhatAskedForThem() {
        MainActivity activity = start();
        // One-element result arrays match one requested permission; the names array stays empty
        // because the dispatch tested here only reads the request code and the result.
        int[] granted = {PackageManager.PERMISSION_GRANTED};
        int[] denied = {PackageManager.PERMISSION_DENIED};
        // The permissions are granted in the app as well, so the resumed actions can go on past
        // their own permission checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS);

        // 2 denied: no gallery pick (granted 2 and 5 are the image and camera scans' own path)
        activity.onRequestPermissionsResult(2, new String[0], denied);
        // No activity is started for a result.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // 7: the phone dialog's contact pick (its own request code 3).
        activity.onRequestPermissionsResult(7, new String[0], granted);
        assertEquals(3, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // 6: the contact-card dialog again.
        activity.onRequestPermissionsResult(6, new String[0], granted);
        ShadowLooper.idleMainLooper();
        // The contact-card dialog must be showing again after the result.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // 1: the map screen asks for a location.
        ViewPager pager = activity.findViewById(R.id.activity_main_pager);
        pager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        clickable(findText(pager, activity.getString(R.string.location))).performClick();
        ShadowLooper.idleMainLooper();
        // The location permission is granted only once the map screen is open, just before its
        // result is delivered.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        android.location.LocationManager lm = (android.location.LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.LOCATION_SERVICE);
        // Listeners are counted before and after, so the check only needs the result to add one
        // more.
        int before = shadowOf(lm).getRequestLocationUpdateListeners().size();
        activity.onRequestPermissionsResult(1, new String[0], granted);
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(lm).getRequestLocationUpdateListeners().size() > before);
    }
}
