package org.cylerix.dk.qrdog.shared;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Display facts of the device: width in pixels and whether it is a tablet (smallest width of at
 * least 600 dp).
 */
public class Defines {
    private static Defines instance;
    private final Context context;

    private Defines(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized Defines getInstance(Context context) {
        if (instance == null) {
            instance = new Defines(context);
        }
        return instance;
    }

    public boolean isTablet() {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public int getDisplayWidth() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }
}
