package org.cylerix.dk.qrdog.create;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.cylerix.dk.barkcode.R;
import org.cylerix.dk.qrdog.CaptureResultFragment;
import org.cylerix.dk.qrdog.MainActivity;
import org.cylerix.dk.qrdog.data.CodeParserResultData;
import org.cylerix.dk.qrdog.shared.MemoryStorage;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Reaches the Create tab of the running app and its rows, dialogs and results, as a user does. */
final class CreateTestSupport {
    private CreateTestSupport() {
    }

    static MainActivity startOnCreateTab() {
        // created URLs are not looked up over the network (ScanSafetyTest checks the lookup)
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_scanner_url_safety_check", false).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.activity_main_pager);
        pager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Clicks the Create list row titled {@code title}, then lets the click debounce pass. */
    static void clickRow(MainActivity activity, String title) {
        clickListRow(activity.findViewById(R.id.fragment_create_rv_list), title);
    }

    static void clickListRow(RecyclerView list, String title) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            if (findText(row, title)) {
                row.performClick();
                ShadowLooper.idleMainLooper();
                ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        fail("no row " + title + " in " + list.getAdapter().getItemCount());
    }

    static boolean findText(View view, String text) {
        for (TextView t : findAll(view, TextView.class)) {
            if (text.contentEquals(t.getText())) return true;
        }
        return false;
    }

    /** Every view of the given type in the tree under view, in layout order. */
    static <T> List<T> findAll(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(findAll(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    /** Waits (idling the main looper) for background work until the condition holds, at most 30 s. */
    static void await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        org.cylerix.dk.qrdog.ScanJobsTest.await(condition);
    }

    /** A device provider that only answers queries. */
    public abstract static class QueryProvider extends android.content.ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(android.net.Uri uri) { return null; }
        @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(android.net.Uri uri, String s, String[] a) { return 0; }
        @Override public int update(android.net.Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    static Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }

    /** The parsed code the result screen in the main frame shows, or null when none is shown. */
    static CodeParserResultData shownResult(MainActivity activity) {
        ShadowLooper.idleMainLooper();
        Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.main_fl_main);
        if (!(f instanceof CaptureResultFragment)) return null;
        return (CodeParserResultData) MemoryStorage.getInstance().retrieve(f.getArguments().getInt("cprd"));
    }

    static void removeShown(MainActivity activity) {
        Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.main_fl_main);
        if (f != null) {
            activity.getSupportFragmentManager().beginTransaction().remove(f).commitNow();
        }
    }
}
