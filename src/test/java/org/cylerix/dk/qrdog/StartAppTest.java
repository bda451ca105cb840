/*
 * Finds the launcher activity through the package manager instead of naming it, starts it as a
 * launcher would, and prints a text dump of the main screen to standard output. The dump lists the
 * toolbar title and menu titles, each pager tab with the current one marked, and every visible,
 * non-empty text on the shown page. printTexts builds the page part by walking the view tree
 * recursively.
 */
package org.cylerix.dk.qrdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import org.robolectric.RuntimeEnvironment;
import androidx.viewpager.widget.ViewPager;

import org.cylerix.dk.barkcode.R;
import org.cylerix.dk.qrdog.adapter.IconnedFragmentPagerAdapter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/**
 * The start: launches the manifest's launcher activity in the QrDog application, as the host does,
 * and prints what the main screen shows. README's start command runs this test alone.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    @Test
    public void launcherActivityShowsTheMainScreen() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0);
        assertEquals(1, launchers.size());
        Class<? extends Activity> launcher = Class.forName(launchers.get(0).activityInfo.name).asSubclass(Activity.class);
        assertEquals(MainActivity.class, launcher);
        // Confirms the manifest's application class is in use, so its app-wide setup has run.
        assertTrue(RuntimeEnvironment.getApplication() instanceof QrDog);

        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
        ShadowLooper.idleMainLooper();
        Activity activity = controller.get();
        ViewPager pager = activity.findViewById(R.id.activity_main_pager);
        assertEquals(3, pager.getAdapter().getCount());

        StringBuilder screen = new StringBuilder("== QR Dog main screen ==\n");
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        screen.append("toolbar: ").append(toolbar.getTitle()).append(", menu: ");
        for (int i = 0; i < toolbar.getMenu().size(); i++) {
            screen.append(toolbar.getMenu().getItem(i).getTitle()).append(' ');
        }
        screen.append("\ntabs: ");
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            // The current page's title gets " (shown)"; titles are separated by two spaces.
            screen.append(pager.getAdapter().getPageTitle(i)).append(i == pager.getCurrentItem() ? " (shown)  " : "  ");
        }
        screen.append("\nshown page:\n");
        printTexts(((IconnedFragmentPagerAdapter) pager.getAdapter()).fragmentAt(pager.getCurrentItem()).getView(), screen);
        System.out.println(screen);
        assertEquals(activity.getString(R.string.scan), pager.getAdapter().getPageTitle(0).toString());
    }

    private static void printTexts(View view, StringBuilder out) {
        // A view that is not visible skips its whole subtree, so texts inside a hidden container
        // are not printed.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons and edit fields are TextView subclasses, so they are printed too, each labelled
        // with its simple class name.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  [").append(view.getClass().getSimpleName()).append("] ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
