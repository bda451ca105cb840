/*
 * Static helpers plus a lazily created singleton whose instance methods all read one shared static
 * context that setContext replaces. Preferences, asset reading, the current activity and the
 * tablet check therefore depend on whichever context was set last, and getCurrentActivity returns
 * null when that context is not an Activity. The remaining helpers cover theme colours, ad request
 * settings, message dialogs, intent resolution, bitmap sampling, dp conversion and three ways to
 * run work on or off the UI thread.
 */
package org.cylerix.dk.qrdog.shared;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * App-wide state: the current context (the application, then each resumed activity), the
 * default preferences, theme lookups, dialogs and thread helpers.
 */
public class Defaults {
    private static Defaults instance;
    private static Context context;
    private static ExecutorService queue;

    /**
     * Synchronized so concurrent first calls still create a single instance.
     */
    public static synchronized Defaults getInstance() {
        if (instance == null) {
            instance = new Defaults();
        }
        return instance;
    }

    public static void setContext(Context newContext) {
        context = newContext;
    }

    public Context getContext() {
        return context;
    }

    public Activity getCurrentActivity() {
        return context instanceof Activity ? (Activity) context : null;
    }

    public SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    // Two panes (list and result side by side) are shown on tablets.
    public boolean isTablet() {
        return Defines.getInstance(context).isTablet();
    }

    /**
     * Copies the whole asset in 4096-byte chunks and decodes it as UTF-8; any IOException makes
     * the result null.
     */
    public String readAssetText(String name) {
        try {
            InputStream in = context.getAssets().open(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    // Marks this device (its ANDROID_ID) as a test device of the request.
    public static void applyAdRequestSettings(Context context, AdRequest.Builder builder) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId != null) {
            builder.addTestDevice(androidId);
        }
    }

    // Ads are removed only by a purchase; the billing service answers unpaid, so none is known.
    public static boolean isAdFree() {
        return false;
    }

    public static int resolveThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        // An attribute holding a colour literal carries the colour in data directly.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        // Otherwise the attribute points to a colour resource, which is looked up by its id.
        return context.getResources().getColor(value.resourceId);
    }

    // Themes 9-18 of sp_theme are the dark ones (see Theme).
    public static boolean usesDarkTheme() {
        return getInstance().getPreferences().getInt("sp_theme", 0) >= 9;
    }

    /**
     * The single-thread executor is created on first use, so queued tasks run one at a time in
     * submission order, unlike startThread, which starts a new thread on every call.
     */
    public static synchronized void enqueue(Runnable runnable) {
        if (queue == null) {
            queue = Executors.newSingleThreadExecutor();
        }
        queue.execute(runnable);
    }

    public static Thread startThread(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.start();
        return thread;
    }

    public static void runOnUiThread(Runnable runnable) {
        // On the main thread the runnable runs immediately and synchronously; from any other
        // thread it is posted and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    // Runs the work in order on a background thread with the given name.
    public static Thread startNamedThread(String name, final Runnable... runnables) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                for (Runnable runnable : runnables) {
                    runnable.run();
                }
            }
        }, name);
        thread.start();
        return thread;
    }

    public static AlertDialog.Builder buildMessageDialog(Context context, String message) {
        // The OK button has no listener, so it only dismisses the dialog.
        return new ThemeAlertDialog.Builder(context).setMessage(message).setPositiveButton(android.R.string.ok, null);
    }

    public static AlertDialog.Builder buildMessageDialog(Context context, String title, String message) {
        return buildMessageDialog(context, message).setTitle(title);
    }

    public static boolean canHandleIntent(Context context, Intent intent) {
        // MATCH_DEFAULT_ONLY counts only activities that accept the default category; an empty
        // list means starting the intent would find no activity.
        return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    // Largest power of two that keeps both sides at or above the requested size.
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        // E.g. a 4000x3000 image with a request of 1000x700: 2 gives 2000x1500, 4 gives 1000x750,
        // and 8 would give 500 wide, below 1000, so the result is 4.
        while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    public static float dpToPx(Context context, float dp) {
        // E.g. 12 dp on a screen with density 2 gives 24 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
