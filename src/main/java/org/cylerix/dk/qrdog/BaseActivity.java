/*
 * Base class for the app's AppCompat activities. It keeps a static reference to the most recently
 * created or resumed instance and hands that instance to Defaults as the shared context. onCreate
 * applies the theme and an optional portrait lock before super.onCreate, and state is saved and
 * restored through Bridge. Resuming cancels the application's idle timer, recolours the status bar
 * on API 21 and above, and sets keep-screen-on from a preference. Pausing restarts the idle timer,
 * and Logger is told when the activity starts and stops.
 */
package org.cylerix.dk.qrdog;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.livefront.bridge.Bridge;

import org.cylerix.dk.barkcode.R;
import org.cylerix.dk.qrdog.shared.Defaults;
import org.cylerix.dk.qrdog.shared.Logger;
import org.cylerix.dk.qrdog.shared.Theme;

public class BaseActivity extends AppCompatActivity {

    protected Toolbar toolbar = null;
    /**
     * Set in onCreate and onResume and not cleared anywhere in this class, so it can still point
     * to an activity that has since finished.
     */
    private static BaseActivity current;

    public static BaseActivity getCurrent() {
        // Falls back to Defaults' current activity only while the field is still null and that
        // activity is a BaseActivity. Otherwise the result may be null.
        if (current == null && (Defaults.getInstance().getCurrentActivity() instanceof BaseActivity)) {
            current = (BaseActivity)Defaults.getInstance().getCurrentActivity();
        }
        return current;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        current = this;
        Defaults.setContext(this);

        // The theme is applied before super.onCreate so that the window and the views inflated
        // later pick it up.
        Theme.applyTheme(this);
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
        // Restored after super.onCreate, matching the save in onSaveInstanceState, which runs
        // after super.
        Bridge.restoreInstanceState(this, savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((QrDog) getApplication()).startIdleTimer();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        current = this;
        Defaults.setContext(this);
        super.onResume();
        // setStatusBarColor exists only from API 21. Clearing the translucent flag and enabling
        // system-bar backgrounds is needed for the colour to show.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Defaults.resolveThemeColor(this, R.attr.themeColorStatusBar));
        }
        ((QrDog) getApplication()).cancelIdleTimer();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // The preference defaults to false, so the screen is allowed to turn off unless the user
        // enables the option. The flag is set or cleared on every resume, so a changed setting
        // takes effect on return.
        if (prefs.getBoolean("today_widget_settings_general_use_wakelock", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Bridge.saveInstanceState(this, outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.activityStarted(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.activityStopped(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
    }
}
