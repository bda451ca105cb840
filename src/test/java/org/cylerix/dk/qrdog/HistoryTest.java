/*
 * Robolectric tests of the History tab, which is page 2 of the main pager. They cover the
 * newest-first order and reopening a result by tap, plus the long-press menu that shows, renames,
 * stars and deletes a code. Search, select-mode deletion, purging of old codes and CSV export by
 * email and to a folder named by the system property "qrdog.dropbox.dir" are covered too. start()
 * fills the activity and pager fields that the helpers share. code() writes rows straight into the
 * HistoryProvider singleton. rows() forces a layout so that each stored code is a child view at
 * its list position. The assertions then read the row texts.
 */
package org.cylerix.dk.qrdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dropbox.core.android.AuthActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.cylerix.dk.barkcode.R;
import org.cylerix.dk.qrdog.adapter.IconnedFragmentPagerAdapter;
import org.cylerix.dk.qrdog.craft.CodeParser;
import org.cylerix.dk.qrdog.craft.QrDogCommons;
import org.cylerix.dk.qrdog.data.Code;
import org.cylerix.dk.qrdog.data.CodeKeyType;
import org.cylerix.dk.qrdog.data.DrawResult;
import org.cylerix.dk.qrdog.shared.MemoryStorage;
import org.cylerix.dk.qrdog.shared.HistoryProvider;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/** Jobs 17-19 and 22: the History tab of the running app. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * Set by start(); openHistory starts the activity itself when a test has not.
     */
    private MainActivity activity;
    private ViewPager pager;

    /**
     * Clears the export folder property after every test, so a later test never uploads into the
     * temporary folder made here.
     */
    @After
    public void noDropboxFolder() {
        System.clearProperty("qrdog.dropbox.dir");
    }

    /**
     * Takes pages from the pager adapter by position (0 is Scan, 2 is History), which works before
     * the pager has attached them.
     */
    private Fragment page(int i) {
        return ((IconnedFragmentPagerAdapter) pager.getAdapter()).fragmentAt(i);
    }

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        pager = activity.findViewById(R.id.activity_main_pager);
    }

    private HistoryFragment openHistory() {
        if (activity == null) start();
        // Jumps to History without smooth scrolling; the idle then lets the fragment create its
        // view and load its list.
        pager.setCurrentItem(2, false);
        ShadowLooper.idleMainLooper();
        return (HistoryFragment) page(2);
    }

    /**
     * A RecyclerView only has child rows after a measure and layout. The fixed 480×4000 box is
     * tall enough for every row in these tests, so child i is the row at adapter position i. If
     * rows did not all fit, the indices would shift.
     */
    private RecyclerView rows(HistoryFragment history) {
        RecyclerView list = history.getView().findViewById(R.id.fragment_history_rv_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    /**
     * Builds the item view through the list adapter and fires performItemClick, which reaches the
     * dialog's item listener as a tap would; the idle runs what that choice posts.
     */
    private static void clickItem(Dialog dialog, int position) {
        ListView lv = ((AlertDialog) dialog).getListView();
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Joins the text of every TextView under view, depth first, each followed by '|', for
     * substring checks.
     */
    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('|');
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) out.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    /**
     * Returns the first EditText in depth-first order, or null when the tree holds none.
     */
    private static EditText edit(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            EditText found = edit(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Stores a plain-text QR code with the given time and star flag through HistoryProvider. The
     * test later reads the returned object's id, so the id that addCode gives is expected to be on
     * it.
     */
    private static Code code(long updatedAt, String content, long starred) {
        Code code = new Code();
        code.updatedAt = updatedAt;
        code.content = content;
        code.text = content;
        code.format = "Text";
        code.starred = starred;
        code.formatOrdinal = QrDogCommons.QRDOG_BARCODE_FORMAT.QRCODE.ordinal();
        HistoryProvider.getInstance().addCode(code);
        return code;
    }

    @Test
    public void scansAndCreationsAreListedNewestFirstAndTapReopensTheResult() {
        // no Safe Browsing lookup of the scanned URL over the network (ScanSafetyTest checks it)
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_scanner_url_safety_check", false).commit();
        // No test code has called openHistory yet here, so start() creates the activity the
        // helpers use.
        start();
        ScanFragment scan = (ScanFragment) page(0);
        // The same URL result is handled twice; the history ends with only two codes, so the
        // second identical scan adds no row.
        Result result = new Result("http://example.com/a", null, null, BarcodeFormat.QR_CODE);
        scan.handleResult(result, QrDogCommons.QRDOG_BARCODE_FORMAT.QRCODE, true);
        scan.handleResult(result, QrDogCommons.QRDOG_BARCODE_FORMAT.QRCODE, true);
        // Shows a created text code on the result screen; doing so records it in history as a
        // creation.
        CaptureResultFragment.show(activity, CodeParser.parseCode(activity, "hello dog", QrDogCommons.QRDOG_BARCODE_FORMAT.QRCODE, false), R.id.main_fl_main, true, true);
        ShadowLooper.idleMainLooper();
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        HistoryFragment history = openHistory();

        ArrayList<Code> stored = HistoryProvider.getInstance().loadCodes(-1);
        // Newest first: the created code, origin 0, comes before the scanned URL, origin 1.
        assertEquals(2, stored.size());
        assertEquals(0, stored.get(0).origin);
        assertEquals(1, stored.get(1).origin);
        RecyclerView list = rows(history);
        assertEquals(2, list.getChildCount());
        CodeKeyType url = CodeParser.getCodeKeyType("URL");
        // The description reads "<type name> - <scanned>" before its first ':', so the part before
        // ':' is compared.
        assertEquals(activity.getString(url.nameRes) + " - " + activity.getString(R.string.scanned),
                text(list.getChildAt(1), R.id.cell_history_tv_description).split(":")[0]);
        assertTrue(text(list.getChildAt(0), R.id.cell_history_tv_description).contains(activity.getString(R.string.created)));
        // The row image must come from the URL type's own icon resource.
        assertEquals(url.iconRes, shadowOf(((ImageView) list.getChildAt(1).findViewById(R.id.cell_history_iv_image)).getDrawable()).getCreatedFromResId());

        // Tapping the scanned row reopens the capture result with its URL. The count stays 2, so
        // reopening adds nothing.
        list.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        Fragment reopened = activity.getSupportFragmentManager().findFragmentById(R.id.main_fl_main);
        assertTrue(reopened instanceof CaptureResultFragment);
        assertTrue(texts(reopened.getView()).contains("http://example.com/a"));
        assertEquals(2, HistoryProvider.getInstance().loadCodes(-1).size());
    }

    /**
     * Both codes have updatedAt 100; the one added later must be listed first, so equal times fall
     * back to insertion order. Single quotes must come back unescaped.
     */
    @Test
    public void codesOfTheSameTimeListTheLaterAddedFirstAndQuotesAreStoredAsTyped() {
        start();
        code(100, "it's 'quoted'", 1);
        Code tie = code(100, "same time, later id", 0);
        ArrayList<Code> all = HistoryProvider.getInstance().loadCodes(-1);
        assertEquals(tie.id, all.get(0).id);
        assertEquals("it's 'quoted'", all.get(1).content);
    }

    @Test
    public void longPressShowsCodeRenamesStarsAndDeletes() throws Exception {
        start();
        ScanFragment scan = (ScanFragment) page(0);
        // The EAN-13 scan gets the current time, which is newer than the times 1, 0 and -1 below.
        // Row 0 is therefore the EAN code.
        scan.handleResult(new Result("5901234123457", null, null, BarcodeFormat.EAN_13), QrDogCommons.QRDOG_BARCODE_FORMAT.EAN13, true);
        code(1, "second", 0);
        code(0, "third", 0);
        code(-1, "fourth", 0);
        HistoryFragment history = openHistory();

        // Show code draws the stored format (EAN-13, not the QR code a ZBar lookup of its ordinal gives).
        rows(history).getChildAt(0).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cell_history_right_fl_code).performClick();
        // Drawing the code is asynchronous, so the test waits until the create-result screen is
        // attached before reading what it drew.
        ScanJobsTest.await(() -> activity.getSupportFragmentManager().findFragmentByTag("CreateResultFragment") != null);
        Fragment shown = activity.getSupportFragmentManager().findFragmentByTag("CreateResultFragment");
        // The drawn list is looked up in MemoryStorage by the key the fragment holds under "lst".
        ArrayList<DrawResult> drawn = (ArrayList<DrawResult>) MemoryStorage.getInstance().retrieve(shown.getArguments().getInt("lst"));
        assertEquals(BarcodeFormat.EAN_13, drawn.get(0).getFormat());
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();

        rows(history).getChildAt(0).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cell_history_right_fl_edit).performClick();
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        // The rename dialog's text field is found by walking its whole window.
        EditText input = edit(rename.getWindow().getDecorView());
        input.setText("Shop code");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Shop code", HistoryProvider.getInstance().loadCodes(-1).get(0).label);
        assertEquals("Shop code", text(rows(history).getChildAt(0), R.id.cell_history_tv_title));

        // Row 1 is "second"; starring it twice must set and then clear both the stored flag and
        // the row's star overlay.
        rows(history).getChildAt(1).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cell_history_right_fl_favorite).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, HistoryProvider.getInstance().loadCodes(-1).get(1).starred);
        assertEquals(View.VISIBLE, rows(history).getChildAt(1).findViewById(R.id.cell_history_iv_favorite_overlay).getVisibility());
        rows(history).getChildAt(1).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cell_history_right_fl_favorite).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, HistoryProvider.getInstance().loadCodes(-1).get(1).starred);
        assertEquals(View.GONE, rows(history).getChildAt(1).findViewById(R.id.cell_history_iv_favorite_overlay).getVisibility());

        // Deleting row 0, the EAN code, leaves the three hand-made codes in time order.
        rows(history).getChildAt(0).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cell_history_right_fl_delete).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(3, HistoryProvider.getInstance().loadCodes(-1).size());
        assertEquals("second third fourth", details(history));

        // after a delete, the rows below act on their current position: a second delete, star, rename
        menu(history, 0, R.id.cell_history_right_fl_delete);
        assertEquals("third fourth", details(history));
        menu(history, 1, R.id.cell_history_right_fl_favorite);
        assertEquals(View.VISIBLE, rows(history).getChildAt(1).findViewById(R.id.cell_history_iv_favorite_overlay).getVisibility());
        menu(history, 0, R.id.cell_history_right_fl_edit);
        edit(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText("Lunch");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Lunch", text(rows(history).getChildAt(0), R.id.cell_history_tv_title));

        // the deleted codes stay out of a typed and cleared search (export: exportCsvByEmailAndToDropbox)
        search().setQuery("o", false);
        // Typing and then clearing a query reloads the list from storage; the deleted rows must
        // not come back.
        search().setQuery("", false);
        assertEquals("third fourth", details(history));
    }

    /**
     * Long-presses a row, taps one item in its menu dialog, and idles so the change reaches the
     * list.
     */
    private void menu(HistoryFragment history, int row, int item) {
        rows(history).getChildAt(row).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(item).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The search view is the action view of the History menu item in the toolbar, so it exists
     * only while that menu is shown.
     */
    private SearchView search() {
        return (SearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_fragment_history_action_search).getActionView();
    }

    /**
     * Looks the item up in the whole window and asserts it exists, so a missing action-mode button
     * fails here with a clear message.
     */
    private void actionItem(int id) {
        View item = activity.getWindow().getDecorView().findViewById(id);
        assertNotNull(item);
        item.performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Joins each row's detail text with single spaces; an empty list gives "".
     */
    private String details(HistoryFragment history) {
        RecyclerView list = rows(history);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) out.append(text(list.getChildAt(i), R.id.cell_history_tv_detail)).append(' ');
        return out.toString().trim();
    }

    @Test
    public void searchDeleteAndPurge() throws Exception {
        // One day is 24 × 3600 × 1000 = 86,400,000 ms.
        long day = 24L * 3600 * 1000;
        long now = System.currentTimeMillis();
        // With purging on and its period set to 1, the code 29 days old is gone when the list
        // loads, while the one 27 days old stays.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_history_purge_old_history", true).putInt("pref_history_purge_old_history_after", 1).commit();
        start();
        code(now - 29 * day, "too old", 0);
        code(now - 27 * day, "old apple", 0);
        code(now - 3, "apple pie", 1);
        code(now - 2, "banana", 0);
        code(now - 1, "pineapple", 0);
        HistoryFragment history = openHistory();
        assertEquals("pineapple banana apple pie old apple", details(history));

        // The query matches regardless of case: "APPLE" keeps pineapple, apple pie and old apple
        // and hides banana.
        search().setQuery("APPLE", false);
        ShadowLooper.idleMainLooper();
        assertEquals("pineapple apple pie old apple", details(history));

        // Select mode: tick "pineapple" and delete the selected; the open search is kept.
        shadowOf(activity).clickMenuItem(R.id.menu_fragment_history_action_edit);
        ShadowLooper.idleMainLooper();
        rows(history).getChildAt(0).performClick();
        actionItem(R.id.menu_fragment_history_action_mode_action_delete_all);
        // In the delete dialog, item 2 deletes the ticked codes; the search stays open and narrows
        // what is shown.
        clickItem(ShadowDialog.getLatestDialog(), 2);
        assertEquals("apple pie old apple", details(history));

        // Select mode is opened again. A recycled row must not carry over the tick of the code it
        // showed before.
        shadowOf(activity).clickMenuItem(R.id.menu_fragment_history_action_edit);
        // the row that held the ticked "pineapple" shows its new code unticked, as it is not selected
        assertFalse(((CheckBox) rows(history).getChildAt(0).findViewById(R.id.cell_history_cb_select)).isChecked());
        actionItem(R.id.menu_fragment_history_action_mode_action_delete_all);
        // Item 1 deletes the unstarred codes. Banana, though hidden by the search, is deleted too,
        // so after the query is cleared only the starred "apple pie" is left.
        clickItem(ShadowDialog.getLatestDialog(), 1);
        assertEquals("apple pie", details(history));
        search().setQuery("", false);
        assertEquals("apple pie", details(history));

        shadowOf(activity).clickMenuItem(R.id.menu_fragment_history_action_edit);
        actionItem(R.id.menu_fragment_history_action_mode_action_delete_all);
        // Item 0 deletes every code, starred ones included, so storage is empty and the no-data
        // image shows.
        clickItem(ShadowDialog.getLatestDialog(), 0);
        assertEquals("", details(history));
        assertEquals(0, HistoryProvider.getInstance().loadCodes(-1).size());
        assertEquals(View.VISIBLE, history.getView().findViewById(R.id.fragment_history_iv_no_data).getVisibility());
    }

    /**
     * In the destination dialog, item 0 sends the file by email. The chooser must wrap an intent
     * whose stream is the file provider's history.csv, and the file's text is returned from the
     * app's files folder.
     */
    private String exportByEmail() throws Exception {
        clickItem(ShadowDialog.getLatestDialog(), 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("org.cylerix.dk.barkcode.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/history.csv"));
        return new String(Files.readAllBytes(new File(activity.getFilesDir(), "history.csv").toPath()), "UTF-8");
    }

    @Test
    public void exportCsvByEmailAndToDropbox() throws Exception {
        File dropbox = Files.createTempDirectory("dropbox").toFile();
        System.setProperty("qrdog.dropbox.dir", dropbox.getPath());
        // The token Dropbox sign-in hands back is stored when the activity resumes.
        AuthActivity.result = new Intent().putExtra("ACCESS_TOKEN", "oauth2:").putExtra("ACCESS_SECRET", "token-1").putExtra("UID", "7");
        try {
            start();
        } finally {
            AuthActivity.result = null;
        }
        assertEquals("token-1", PreferenceManager.getDefaultSharedPreferences(activity).getString("dropbox_token", null));
        // The content holds double quotes and a backslash. The label, set with updateLabel, also
        // holds quotes, to test CSV escaping.
        Code quoted = code(2, "say \"hi\" \\o/", 1);
        quoted.label = "my \"label\"";
        HistoryProvider.getInstance().updateLabel(quoted);
        code(1, "plain", 0);
        // "deleted" has the newest time, 3, so it is row 0 and is removed through the menu before
        // any export.
        code(3, "deleted", 0);
        HistoryFragment history = openHistory();
        menu(history, 0, R.id.cell_history_right_fl_delete); // deleted through the long-press menu: not exported

        shadowOf(activity).clickMenuItem(R.id.menu_fragment_history_action_export);
        // The first export dialog selects what to export: 0 for all, 1 for starred, 2 for
        // unstarred, 3 for a selection.
        clickItem(ShadowDialog.getLatestDialog(), 1);
        // The starred export is a header line plus one row.
        String[] starred = exportByEmail().split("\n");
        assertEquals(2, starred.length);
        // Quotes inside fields are doubled and each backslash is written twice, so say "hi" \o/
        // becomes "say ""hi"" \\o/".
        assertTrue(starred[1], starred[1].endsWith(",\"1\",\"my \"\"label\"\"\",\"say \"\"hi\"\" \\\\o/\""));

        shadowOf(activity).clickMenuItem(R.id.menu_fragment_history_action_export);
        clickItem(ShadowDialog.getLatestDialog(), 2);
        String unstarred = exportByEmail();
        // An empty label is written as "", each row ends in a newline, and the deleted code is
        // absent.
        assertTrue(unstarred, unstarred.endsWith(",\"0\",\"\",\"plain\"\n") && !unstarred.contains("deleted"));

        shadowOf(activity).clickMenuItem(R.id.menu_fragment_history_action_export);
        clickItem(ShadowDialog.getLatestDialog(), 3);
        // After the delete, row 1 is "plain"; ticking it and confirming the selection exports only
        // that code.
        rows(history).getChildAt(1).performClick();
        actionItem(R.id.menu_fragment_history_action_mode_action_select);
        String selected = exportByEmail();
        assertTrue(selected.contains("plain") && !selected.contains("label"));

        shadowOf(activity).clickMenuItem(R.id.menu_fragment_history_action_export);
        // Exports all codes, then chooses item 1 of the destination dialog, which uploads to the
        // folder.
        clickItem(ShadowDialog.getLatestDialog(), 0);
        clickItem(ShadowDialog.getLatestDialog(), 1);
        // the dialog naming the file tells the upload has finished writing it
        ScanJobsTest.await(() -> dropbox.list().length > 0
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(dropbox.list()[0]));
        File uploaded = dropbox.listFiles()[0];
        // The uploaded name is "history-", eight digits, '-', six digits, ".csv".
        assertTrue(uploaded.getName(), uploaded.getName().matches("history-\\d{8}-\\d{6}\\.csv"));
        String csv = new String(Files.readAllBytes(uploaded.toPath()), "UTF-8");
        // The uploaded CSV begins with a UTF-8 byte order mark and holds both remaining codes.
        assertTrue(csv.startsWith("\uFEFF") && csv.contains("plain") && csv.contains("label"));
    }
}
