/*
 * Robolectric tests of what a scanned or created code turns into. The parser's type, values and
 * actions are checked for each code family, and so are the result-screen rows. Tapping a row is
 * checked against the intent it starts or the change it makes. Event times, contact screens,
 * history counts, decryption, Wi-Fi set-up, social sharing and Pocket saving are covered as well.
 * scan() feeds text through the Scan tab's handler and returns the fragment then in the main
 * container. tap() lays out the result list, clicks the row with a given label and returns the
 * next started intent. Each test gets a fresh activity from start().
 */
package org.cylerix.dk.qrdog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiManager;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.aokyu.pocket.PocketServer;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.cylerix.dk.barkcode.R;
import org.cylerix.dk.qrdog.adapter.IconnedFragmentPagerAdapter;
import org.cylerix.dk.qrdog.craft.CodeParser;
import org.cylerix.dk.qrdog.craft.QrDogCommons.CODE_TYPES;
import org.cylerix.dk.qrdog.craft.QrDogCommons.QRDOG_BARCODE_FORMAT;
import org.cylerix.dk.qrdog.craft.action.Actions;
import org.cylerix.dk.qrdog.data.CodeParserResultData;
import org.cylerix.dk.qrdog.shared.Defaults;
import org.cylerix.dk.qrdog.shared.QrDogEncryption;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

/** Job 9/10/21/23: result screen rows and actions, contact/event screens, Pocket and social sharing. */
@RunWith(RobolectricTestRunner.class)
public class ResultActionsTest {
    /**
     * Set before each test by start().
     */
    private MainActivity activity;
    /**
     * Kept so a test can recreate the activity, as happens when the device turns.
     */
    private org.robolectric.android.controller.ActivityController<MainActivity> controller;
    /**
     * JUnit makes a new instance for each test, so this holds the zone the test began with, which
     * restoreZone puts back after a test changes it.
     */
    private final TimeZone savedZone = TimeZone.getDefault();

    @Before
    public void start() {
        // no Safe Browsing lookups of the scanned URLs over the network (ScanSafetyTest checks them)
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_scanner_url_safety_check", false).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(savedZone);
    }

    /** Scans a code as the Scan tab does and returns the fragment shown in the main container. */
    private Fragment scan(String text) {
        // The Scan tab is adapter page 0; the result is handled as a QR code with the last flag
        // false.
        ScanFragment scan = (ScanFragment) ((IconnedFragmentPagerAdapter) ((androidx.viewpager.widget.ViewPager)
                activity.findViewById(R.id.activity_main_pager)).getAdapter()).fragmentAt(0);
        scan.handleResult(new Result(text, null, null, BarcodeFormat.QR_CODE), QRDOG_BARCODE_FORMAT.QRCODE, false);
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_fl_main);
    }

    /** Taps the result row whose text is label and returns the next started activity's intent. */
    private Intent tap(Fragment result, int labelId) {
        return tap(result, activity.getString(labelId));
    }

    private Intent tap(Fragment result, String label) {
        RecyclerView rv = result.getView().findViewById(R.id.fragment_capture_result_rv_list);
        // The 1080×20000 box lets every row of the longest result list lay out, so a label lower
        // in the list is still found.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 20000);
        View row = find(rv, label);
        assertNotNull("row " + label, row);
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        ShadowLooper.idleMainLooper();
        // Returns the intent of the next started activity, or null when the tap started none.
        // Reading it consumes it, so each tap sees only its own intent.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Depth-first search for a TextView whose text equals label exactly; null when none matches.
     */
    private static View find(View v, String label) {
        if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), label);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Every text shown under v. */
    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /**
     * The first EditText in depth-first order, which in the decrypt dialog is the password field.
     */
    private static EditText password(View v) {
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = password(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    private CodeParserResultData parse(String raw) {
        return CodeParser.parseCode(activity, raw, QRDOG_BARCODE_FORMAT.QRCODE, false);
    }

    @Test
    public void scannedUrlResultActionsDoTheirWork() throws Exception {
        Fragment result = scan("URL:https://example.com/a");
        assertTrue(result instanceof CaptureResultFragment);
        Intent web = tap(result, R.string.go_to_url);
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // The internal browser gets the URL in its "link" extra and loads it when built.
        assertEquals("https://example.com/a", web.getStringExtra("link"));
        WebViewActivity browser = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
        assertEquals("https://example.com/a", shadowOf((android.webkit.WebView) browser.findViewById(R.id.activity_webview_wv)).getLastLoadedUrl());

        Intent app = tap(result, R.string.open_app_url);
        assertEquals(Intent.ACTION_VIEW, app.getAction());
        assertEquals("https://example.com/a", app.getDataString());
        // Copying starts no activity, so tap returns null; the clipboard must then hold the URL.
        assertNull(tap(result, activity.getString(R.string.copy_to_clipboard)));
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://example.com/a", cm.getPrimaryClip().getItemAt(0).getText().toString());
        Intent more = tap(result, R.string.more);
        assertEquals(Intent.ACTION_CHOOSER, more.getAction());

        tap(result, R.string.display_qr_code);
        // The QR code is drawn asynchronously, so the test waits until its screen is attached.
        ScanJobsTest.await(() -> activity.getSupportFragmentManager().findFragmentByTag("CreateResultFragment") != null);
    }

    @Test
    public void parserTypesRowsAndActionsPerFamily() {
        // Each row gives the raw text, the expected type, a value expected among urls and an
        // action expected among actions. For example, "TEL:+1 555 1234" gives "+15551234", and the
        // GEO comma becomes %2C. The Bing cp value splits at '~', giving the longitude "-73.2".
        // youtu.be/ID turns into a watch?v=ID link.
        Object[][] table = {
            {"https://example.com", CODE_TYPES.URL, "https://example.com", Actions.OPEN_IN_INTERNAL_BROWSER},
            {"www.example.com/p", CODE_TYPES.URL, "www.example.com/p", Actions.SEND_TO_POCKET},
            {"MEBKM:TITLE:Ex;URL:example.com;;", CODE_TYPES.BOOKMARK, "http://example.com", Actions.OPEN_IN_EXTERNAL_APP},
            {"hello world", CODE_TYPES.PLAIN_TEXT, "hello world", Actions.SEND_EMAIL},
            {"TEL:+1 555 1234", CODE_TYPES.PHONE_CALL, "+15551234", Actions.CALL_NUMBER},
            {"SMSTO:+15551234:hi", CODE_TYPES.TEXT_MESSAGE, "hi", Actions.SEND_TEXT_MESSAGE},
            {"mms:+1555?body=yo", CODE_TYPES.TEXT_MESSAGE, "yo", Actions.CALL_NUMBER},
            {"SMTP:a@b.com:Subj:Body", CODE_TYPES.EMAIL, "Subj", Actions.SEND_EMAIL},
            {"MATMSG:TO:a@b.com;SUB:Hi;BODY:x;;", CODE_TYPES.EMAIL, "a@b.com", Actions.ADD_TO_CONTACTS},
            {"mailto:a@b.com?subject=S&body=B", CODE_TYPES.EMAIL, "B", Actions.SEND_EMAIL},
            {"WIFI:S:Net;T:WEP;P:k;;", CODE_TYPES.WIFI, "k", Actions.COPY_TO_CLIP_BOARD_OBJECT_3},
            {"GEO:40.1,-73.2", CODE_TYPES.LOCATION, "http://maps.google.com/?ll=40.1%2C-73.2", Actions.OPEN_IN_MAPS_APP},
            {"http://maps.google.com/?q=40.1,-73.2+%28Home%29", CODE_TYPES.LOCATION, "Home", Actions.OPEN_IN_INTERNAL_BROWSER},
            {"https://www.bing.com/maps/?cp=40.1~-73.2", CODE_TYPES.LOCATION, "-73.2", Actions.OPEN_IN_INTERNAL_BROWSER},
            {"https://youtu.be/abcDEF12345", CODE_TYPES.YOUTUBE_VIDEO, "http://www.youtube.com/watch?v=abcDEF12345", Actions.OPEN_IN_EXTERNAL_APP},
            {"https://twitter.com/home?status=Hi+there", CODE_TYPES.TWEET, "Hi there", Actions.MORE},
            {"https://foursquare.com/v/x/4b0588b3f964a520f8d822e3", CODE_TYPES.FOURSQUARE_VENUE_HTTP, "https://foursquare.com/v/4b0588b3f964a520f8d822e3", Actions.OPEN_IN_INTERNAL_BROWSER},
            {"foursquare://venues/4b0588b3f964a520f8d822e3", CODE_TYPES.FOURSQUARE_VENUE_FOURSQUARE, "foursquare://venues/4b0588b3f964a520f8d822e3", Actions.COPY_TO_CLIP_BOARD_OBJECT_0},
            {"zxing://scan/?ret=x", CODE_TYPES.APP_URL, "zxing://scan/?ret=x", Actions.OPEN_QRDOG_SCHEME},
            {"bbm:2100000A00000000Bob", CODE_TYPES.BLACKBERRY_PIN, "2100000A", Actions.COPY_TO_CLIP_BOARD_OBJECT_1},
            {"market://details?id=x", CODE_TYPES.ANDROID_MARKET, "market://details?id=x", Actions.COPY_TO_CLIP_BOARD_OBJECT_0},
            {"ENC:abc", CODE_TYPES.ENCRYPTED_TEXT, "abc", Actions.DECRYPT},
        };
        for (Object[] row : table) {
            CodeParserResultData r = parse((String) row[0]);
            // The message lists what was parsed, so a failing row shows its actual type, values
            // and actions.
            String seen = row[0] + " -> " + r.codeType + " " + r.urls + " " + r.actions;
            assertEquals(seen, row[1], r.codeType);
            assertTrue(seen, r.urls.contains(row[2]));
            assertTrue(seen, r.actions.contains(row[3]));
            // the history list shows the type's own icon and name
            assertNotEquals(seen, CodeParser.getCodeKeyType("Unknown"), CodeParser.getCodeKeyType(r.texts.get(0)));
        }
        // escaping and field splitting: an escaped ';' stays in the MATMSG body, WIFI fields split on ';'
        assertEquals("a;b", parse("MATMSG:TO:x@y.z;SUB:s;BODY:a\\;b;;").urls.get(3));
        // For WIFI, urls holds the raw text, the network name with its escape removed, and "None"
        // for nopass.
        assertEquals(Arrays.asList("WIFI:S:My\\;Net;T:nopass;;", "My;Net", "None"), parse("WIFI:S:My\\;Net;T:nopass;;").urls);
        // 1-D product codes: searches first, GS1 only for EAN/UPC, none of eBay for Code 39
        CodeParserResultData ean = CodeParser.parseCode(activity, "4006381333931", QRDOG_BARCODE_FORMAT.EAN13, false);
        assertEquals(CODE_TYPES.PLAIN_BARCODE, ean.codeType);
        assertEquals(12, ean.buttonCount);
        assertEquals(Actions.BARCODE_SEARCH_GS1, ean.actions.get(11));
        CodeParserResultData c39 = CodeParser.parseCode(activity, "ABC-1", QRDOG_BARCODE_FORMAT.CODE39, false);
        assertFalse(c39.actions.contains(Actions.BARCODE_SEARCH_EBAY) || c39.actions.contains(Actions.BARCODE_SEARCH_GS1));
        // a text whose second line is an address is no email address
        assertFalse(org.cylerix.dk.qrdog.craft.QrDogCommons.isEmailAddress("Rex\nrex@kennel.example"));
    }

    @Test
    public void eventTimesLocalUtcAllDayAndRrule() {
        // A fixed +02:00 zone with no daylight saving makes local times exact.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        CodeParserResultData utc = parse("BEGIN:VEVENT\nSUMMARY:Party\nDTSTART:20240101T120000Z\nDTEND:20240101T133000Z\nRRULE:FREQ=WEEKLY\nEND:VEVENT");
        assertEquals(CODE_TYPES.EVENT, utc.codeType);
        // 2024-01-01 12:00Z is 1,704,110,400,000 ms. The end at 13:30Z adds 5,400,000 ms to give
        // 1,704,115,800,000, and the RRULE is passed on unchanged.
        assertEquals(1704110400000L, utc.secondaryIntent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(1704115800000L, utc.event.endTime);
        assertEquals("FREQ=WEEKLY", utc.secondaryIntent.getStringExtra(CalendarContract.Events.RRULE));
        CodeParserResultData described = parse("BEGIN:VEVENT\nSUMMARY:P\nDESCRIPTION:Bring cake\nURL:https://example.com/p\nDTSTART:20240101T120000\nEND:VEVENT");
        // The calendar description must begin with the DESCRIPTION text.
        assertTrue(described.secondaryIntent.getStringExtra(CalendarContract.Events.DESCRIPTION).startsWith("Bring cake"));
        CodeParserResultData local = parse("BEGIN:VEVENT\nSUMMARY:P\nDTSTART:20240101T120000\nEND:VEVENT");
        // A time with no 'Z' is local: 12:00 at +02:00 is 10:00Z, 7,200,000 ms earlier. With no
        // DTEND the event lasts one hour.
        assertEquals(1704110400000L - 2 * 3600000L, local.event.startTime);
        assertEquals(local.event.startTime + 3600000L, local.event.endTime);
        // the all-day end date is exclusive already: one day
        CodeParserResultData allDay = parse("BEGIN:VEVENT\nSUMMARY:P\nDTSTART;VALUE=DATE:20240101\nDTEND;VALUE=DATE:20240102\nEND:VEVENT");
        assertTrue(allDay.event.allDay);
        // DTEND 20240102 is not shifted, so the event lasts 86,400,000 ms.
        assertEquals(24 * 3600000L, allDay.event.endTime - allDay.event.startTime);
    }

    @Test
    public void contactAndEventCodesOpenTheirScreens() {
        // The NOTE continues on a folded line that starts with spaces.
        Fragment contact = scan("BEGIN:VCARD\nVERSION:3.0\nN:Doe;John;;;\nFN:John Doe\nORG:Acme\nTITLE:Boss\nTEL;TYPE=CELL:123\nEMAIL:j@d.com\nNOTE:a\n  b\nEND:VCARD");
        assertTrue(contact instanceof CreateContactFragment);
        // The TITLE "Boss" appears exactly once on the contact screen, not twice.
        assertEquals(1, Collections.frequency(texts(contact.getView()), "Boss"));
        // A folded NOTE line is joined back on; the full name comes from FN, and the insert NAME
        // extra starts with the given name.
        CodeParserResultData card = parse("BEGIN:VCARD\nVERSION:3.0\nN:Doe;John;;;\nFN:John Doe\nNOTE:fol\n ded\nEND:VCARD");
        assertEquals("John Doe", card.contact.fullName);
        assertEquals("John", card.primaryIntent.getStringExtra(android.provider.ContactsContract.Intents.Insert.NAME).split(" ")[0]);
        // a MECARD fills the contact screen as a vCard does
        contact = scan("MECARD:N:Barker,Rex;TEL:+15553334444;EMAIL:rex@kennel.example;NOTE:Good boy;;");
        assertTrue(texts(contact.getView()).containsAll(Arrays.asList("Rex Barker", "+15553334444", "rex@kennel.example", "Good boy")));
        scan("BEGIN:VEVENT\nSUMMARY:Party\nDTSTART:20240101T120000\nEND:VEVENT");
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("CalendarResultFragment"));
        // a vCard with errors still parses and warns
        CodeParserResultData bad = parse("BEGIN:VCARD FN:Jane END:VCARD");
        ShadowLooper.idleMainLooper();
        assertEquals(CODE_TYPES.CONTACT_CARD, bad.codeType);
        assertEquals("Jane", bad.contact.givenName);
        assertNotNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void createdCodeAndEventScreensAddTheirCodeToHistoryOnce() {
        // left for another screen and back: the result list is built again
        CaptureResultFragment.show(activity, parse("hello world"), R.id.main_fl_main, true, true);
        ShadowLooper.idleMainLooper();
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_fl_main, new Fragment()).addToBackStack(null).commit();
        ShadowLooper.idleMainLooper();
        activity.getSupportFragmentManager().popBackStackImmediate();
        assertEquals(1, org.cylerix.dk.qrdog.shared.HistoryProvider.getInstance().getAllCodes().size());
        // the event screen is made again when the device turns
        String event = "BEGIN:VEVENT\nSUMMARY:Party\nDTSTART:20240101T120000\nEND:VEVENT";
        CalendarResultFragment.show(CalendarResultFragment.newInstance(parse(event)),
                activity.getSupportFragmentManager(), activity);
        ShadowLooper.idleMainLooper();
        // Recreating the activity brings the event screen back and the count stays 2.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        assertNotNull(controller.get().getSupportFragmentManager().findFragmentByTag("CalendarResultFragment"));
        assertEquals(2, org.cylerix.dk.qrdog.shared.HistoryProvider.getInstance().getAllCodes().size());
        // and opened once more, as from its history row
        CalendarResultFragment.show(CalendarResultFragment.newInstance(parse(event)),
                controller.get().getSupportFragmentManager(), controller.get());
        ShadowLooper.idleMainLooper();
        assertEquals(2, org.cylerix.dk.qrdog.shared.HistoryProvider.getInstance().getAllCodes().size());
    }

    @Test
    public void contactChoiceShowsTheWholeNameAndEmailAndAddressTypes() {
        // A contact with a work email, a work address and a work website, so the type label "Work"
        // appears three times. The given and family names are shown as "Ann Lee".
        org.cylerix.dk.qrdog.data.ContactData c = new org.cylerix.dk.qrdog.data.ContactData();
        c.givenName = "Ann";
        c.familyName = "Lee";
        org.cylerix.dk.qrdog.data.LabelData mail = new org.cylerix.dk.qrdog.data.LabelData();
        mail.value = "ann@work.example";
        mail.type = android.provider.ContactsContract.CommonDataKinds.Email.TYPE_WORK;
        c.emails.add(mail);
        org.cylerix.dk.qrdog.data.AddressData office = new org.cylerix.dk.qrdog.data.AddressData();
        office.value = "Bryggen 5, Bergen";
        office.type = android.provider.ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK;
        c.addresses.add(office);
        c.websites.add(new org.cylerix.dk.qrdog.data.TypeData("https://work.example", android.provider.ContactsContract.CommonDataKinds.Website.TYPE_WORK));
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_fl_main, ContactResultFragment.newInstance(c)).commitNow();
        List<String> shown = texts(activity.getSupportFragmentManager().findFragmentById(R.id.main_fl_main).getView());
        assertTrue(shown.toString(), shown.contains("Ann Lee"));
        assertEquals(shown.toString(), 3, Collections.frequency(shown, "Work"));
        // made again after the process was ended in the background: its memory holds nothing
        Fragment restored = showRestored(activity, ContactResultFragment.newInstance(c).getArguments(), "cd", new ContactResultFragment());
        assertTrue(texts(restored.getView()).contains("Ann Lee"));
    }

    /**
     * Shows fragment in the main container with a parcelled copy of args whose MemoryStorage key
     * is 0, as the system makes it again after the process was ended in the background.
     */
    public static Fragment showRestored(MainActivity activity, android.os.Bundle args, String key, Fragment fragment) {
        // Writing and reading the bundle through a Parcel gives a separate copy, as a restored
        // fragment gets. The position must go back to 0 before reading, and the fragment's class
        // loader is passed so its own classes can be read.
        android.os.Parcel parcel = android.os.Parcel.obtain();
        parcel.writeBundle(args);
        parcel.setDataPosition(0);
        android.os.Bundle saved = parcel.readBundle(fragment.getClass().getClassLoader());
        saved.putInt(key, 0);
        fragment.setArguments(saved);
        // commitNow attaches the fragment at once, so its view exists when it is returned.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_fl_main, fragment).commitNow();
        return fragment;
    }

    @Test
    public void headerRowShowsItsTitleWhereASpacerWasShown() {
        // One holder is bound first to a spacer row and then to a header row, so the header's bind
        // must make its title visible again.
        org.cylerix.dk.qrdog.adapter.GenericIconNameAdapter adapter = new org.cylerix.dk.qrdog.adapter.GenericIconNameAdapter(activity, false, null);
        org.cylerix.dk.qrdog.data.IconNameData spacer = new org.cylerix.dk.qrdog.data.IconNameData();
        spacer.name = "";
        org.cylerix.dk.qrdog.data.IconNameData header = new org.cylerix.dk.qrdog.data.IconNameData();
        header.titleRes = R.string.actions;
        adapter.setItems(new ArrayList<>(Arrays.asList(spacer, header)));
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(new android.widget.FrameLayout(activity), 0);
        adapter.onBindViewHolder(row, 0);
        adapter.onBindViewHolder(row, 1);
        assertEquals(View.VISIBLE, find(row.itemView, activity.getString(R.string.actions)).getVisibility());
    }

    @Test
    public void contactAddressPartsAndEmailPlusAreKept() {
        // MECARD ADR parts are comma-separated, and the address is the last row of the insert DATA
        // list.
        ArrayList<android.content.ContentValues> rows = parse("MECARD:N:Rex;ADR:Box 5,Apt 4,12 Bone Rd,Dogtown,CA,90210,USA;;")
                .primaryIntent.getParcelableArrayListExtra(android.provider.ContactsContract.Intents.Insert.DATA);
        CodeParserResultData card = parse("BEGIN:VCARD\nVERSION:3.0\nN:Rex;;;;\nEMAIL:rex+dog@kennel.example\nADR:Box 5;Apt 4;12 Bone Rd;Dogtown;CA;90210;USA\nEND:VCARD");
        // The street joins street, extended address and PO box in that order: "12 Bone Rd", "Apt
        // 4", "Box 5".
        assertEquals("12 Bone Rd Apt 4 Box 5", rows.get(rows.size() - 1).getAsString(android.provider.ContactsContract.CommonDataKinds.StructuredPostal.STREET));
        // The '+' part of the email address must be kept.
        assertEquals("rex+dog@kennel.example", card.contact.emails.get(0).value);
        assertEquals("12 Bone Rd Apt 4 Box 5", card.contact.addresses.get(0).street);
    }

    @Test
    public void productSearchesUseSiteSuffixAndGs1RunsJs() {
        // With the site suffix ".de", the Amazon and Google searches use their .de sites; the
        // other searches only need to contain the code.
        Defaults.getInstance().getPreferences().edit().putString("pref_scanner_site_suffix", ".de").commit();
        CodeParserResultData ean = CodeParser.parseCode(activity, "4006381333931", QRDOG_BARCODE_FORMAT.EAN13, false);
        CaptureResultFragment.showResult(activity, ean, false, R.id.main_fl_main, true, true);
        ShadowLooper.idleMainLooper();
        Fragment result = activity.getSupportFragmentManager().findFragmentById(R.id.main_fl_main);
        String[][] searches = {{"Amazon", "amazon.de"}, {"Google", "google.de/search?q=4006381333931"}, {"Bing", "4006381333931"},
            {"Yandex", "4006381333931"}, {"Yahoo", "4006381333931"}, {"Duck Duck Go", "4006381333931"}, {"Reddit", "4006381333931"}};
        for (String[] s : searches) {
            Intent i = tap(result, s[0]);
            // An internal-browser search carries its URL in "link", and an external one in the
            // intent data.
            String link = i.getStringExtra("link") != null ? i.getStringExtra("link") : i.getDataString();
            assertTrue(s[0] + ": " + link, link.contains(s[1]));
        }
        Intent gs1 = tap(result, "GS1");
        // The GS1 row passes script data holding the quoted code, and the browser built from that
        // intent loads the GEPIR search page.
        assertTrue(gs1.getStringExtra("jsData").contains("'4006381333931'"));
        WebViewActivity browser = Robolectric.buildActivity(WebViewActivity.class, gs1).setup().get();
        assertEquals("https://gepir.gs1.org/index.php/search-by-gtin", shadowOf((android.webkit.WebView) browser.findViewById(R.id.activity_webview_wv)).getLastLoadedUrl());
        // a Code 128 text with a space, '&' and '#' is searched as a whole
        CaptureResultFragment.showResult(activity, CodeParser.parseCode(activity, "A&B #1", QRDOG_BARCODE_FORMAT.CODE128, false), false, R.id.main_fl_main, true, true);
        ShadowLooper.idleMainLooper();
        // The whole text is encoded, with the space as %20 rather than '+': "A&B #1" becomes
        // A%26B%20%231.
        assertEquals("https://duckduckgo.com/?q=A%26B%20%231", tap(activity.getSupportFragmentManager().findFragmentById(R.id.main_fl_main), "Duck Duck Go").getStringExtra("link"));
    }

    @Test
    public void decryptWithPasswordAndWrongPassword() {
        // The code encrypts "TEL:123" with password "pw", so a correct decrypt yields a phone
        // result showing 123.
        Fragment result = scan("ENC:" + QrDogEncryption.encrypt("TEL:123", "pw"));
        tap(result, R.string.decrypt);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        password(d.getWindow().getDecorView()).setText("wrong");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // A wrong password opens another dialog and leaves the same result screen in place.
        assertNotSame(d, ShadowDialog.getLatestDialog());
        assertSame(result, activity.getSupportFragmentManager().findFragmentById(R.id.main_fl_main));
        tap(result, R.string.decrypt);
        d = (AlertDialog) ShadowDialog.getLatestDialog();
        password(d.getWindow().getDecorView()).setText("pw");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.main_fl_main);
        assertNotNull(find(shown.getView(), "123"));
        Dialog last = ShadowDialog.getLatestDialog();
        // Decrypting "ENC:" with nothing after the prefix shows no new dialog.
        org.cylerix.dk.qrdog.craft.action.ActionFactory.createAction(activity, Actions.DECRYPT, null, CODE_TYPES.ENCRYPTED_TEXT, QRDOG_BARCODE_FORMAT.QRCODE, null).perform(Arrays.asList("ENC:"));
        assertSame(last, ShadowDialog.getLatestDialog());
    }

    @Test
    public void intentActionsCallSmsMapsWifiAndCheckIn() {
        // Call uses a tel: URI; SMS puts the number in an sms: URI and the text in "sms_body".
        assertEquals("tel:123", tap(scan("TEL:123"), R.string.action_call_number).getDataString());
        Intent sms = tap(scan("SMSTO:555:hi"), R.string.send_by_text_message);
        assertEquals("sms:555", sms.getDataString());
        assertEquals("hi", sms.getStringExtra("sms_body"));
        Fragment geo = scan("GEO:40.1,-73.2");
        Intent map = tap(geo, R.string.show_map);
        assertEquals("http://maps.google.com/?ll=40.1%2C-73.2", map.getStringExtra("link"));
        // Open in maps passes the GEO text exactly as scanned.
        assertEquals("GEO:40.1,-73.2", tap(geo, R.string.open_in_maps).getDataString());
        tap(scan("WIFI:S:Home;T:WPA;P:secret;;"), R.string.connect);
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Connecting adds a configured network whose SSID is wrapped in double quotes.
        assertEquals("\"Home\"", wifi.getConfiguredNetworks().get(0).SSID);
        // a 26-digit hex WEP key is given raw, a 5-letter text key quoted even if it looks like hex
        String[][] wep = {{"Lab", "0123456789abcdef0123456789", "0123456789abcdef0123456789"}, {"Den", "cafe1", "\"cafe1\""}};
        // Only the configuration whose quoted SSID matches is checked, since earlier networks
        // remain in the list.
        for (String[] w : wep) {
            tap(scan("WIFI:S:" + w[0] + ";T:WEP;P:" + w[1] + ";;"), R.string.connect);
            for (android.net.wifi.WifiConfiguration c : wifi.getConfiguredNetworks()) {
                if (c.SSID.equals("\"" + w[0] + "\"")) assertEquals(w[2], c.wepKeys[0]);
            }
        }

        // With the Foursquare package installed, the open row targets that package with the venue
        // URI.
        install("com.joelapenna.foursquared");
        Intent in = tap(scan("foursquare://venues/4b0588b3f964a520f8d822e3"), R.string.open_url_in_foursquare);
        assertEquals("com.joelapenna.foursquared", in.getPackage());
        assertEquals("foursquare://venues/4b0588b3f964a520f8d822e3", in.getDataString());
    }

    /**
     * Installs the package and registers an ACTION_SEND text/plain activity in it, so the package
     * resolves as a share target.
     */
    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(activity.getPackageManager()).installPackage(info);
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(pkg);
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Share";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(send, ri);
    }

    @Test
    public void socialShareGoesToAppOrWebPageEncoded() {
        Fragment result = scan("https://example.com/?a=1&b=2");
        // The URL encoded whole: ':' %3A, '/' %2F, '?' %3F, '=' %3D, '&' %26.
        String enc = "https%3A%2F%2Fexample.com%2F%3Fa%3D1%26b%3D2";
        CodeParserResultData r = CodeParser.parseCode(activity, "https://example.com/?a=1&b=2", QRDOG_BARCODE_FORMAT.QRCODE, false);
        // With no sharing apps installed, a URL's actions do not include Facebook sharing. The web
        // share actions are created and performed directly instead.
        assertFalse(r.actions.contains(Actions.SHARE_ON_FACEBOOK));
        String[][] web = {{"SHARE_ON_FACEBOOK", "https://www.facebook.com/sharer/sharer.php?u=" + enc},
            {"SHARE_ON_TWITTER", "https://twitter.com/intent/tweet?text=" + enc},
            {"SHARE_ON_SINAWEIBO", "http://service.weibo.com/share/share.php?url=" + enc},
            {"SHARE_ON_TENCENTWEIBO", "http://v.t.qq.com/share/share.php?url=" + enc}};
        for (String[] w : web) {
            org.cylerix.dk.qrdog.craft.action.ActionFactory.createAction(activity, Actions.valueOf(w[0]), null, CODE_TYPES.URL, null, r).perform(r.urls);
            Intent i = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, i.getAction());
            assertTrue(w[0] + " " + i.getDataString(), i.getDataString().startsWith(w[1]));
        }
        install("com.facebook.katana");
        install("com.twitter.android");
        install("com.sina.weibo");
        // Scanning again after the installs builds the rows that share through each app.
        result = scan("https://example.com/?a=1&b=2");
        String[][] app = {{"share_on_facebook", "com.facebook.katana"}, {"share_on_twitter", "com.twitter.android"}, {"action_share_on_sina_weibo", "com.sina.weibo"}};
        for (String[] a : app) {
            // The row labels are looked up by string resource name.
            Intent i = tap(result, activity.getResources().getIdentifier(a[0], "string", activity.getPackageName()));
            assertEquals(Intent.ACTION_SEND, i.getAction());
            assertEquals(a[1], i.getPackage());
            // App sharing sends the raw, unencoded URL as EXTRA_TEXT.
            assertEquals("https://example.com/?a=1&b=2", i.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void sendToPocketSignsInAndSavesTheUrl() throws Exception {
        Fragment result = scan("MEBKM:TITLE:Ex;URL:https://example.com/read;;");
        Intent pocket = tap(result, R.string.send_to_pocket);
        assertEquals(PocketActivity.class.getName(), pocket.getComponent().getClassName());
        PocketActivity pa = Robolectric.buildActivity(PocketActivity.class, pocket).setup().get();
        ShadowLooper.idleMainLooper();
        Fragment auth = pa.getSupportFragmentManager().findFragmentByTag("PocketAuthorization");
        // The sign-in page URL carries the request_token and redirect_uri query parameters used
        // below.
        String page = shadowOf((android.webkit.WebView) auth.getView()).getLastLoadedUrl();
        String token = android.net.Uri.parse(page).getQueryParameter("request_token");
        // Authorizes the token for user "reader", then hands the redirect URI to the WebView
        // client, which lets PocketActivity finish with its tokens.
        PocketServer.authorize(token, "reader");
        android.webkit.WebView wv = (android.webkit.WebView) auth.getView();
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, android.net.Uri.parse(page).getQueryParameter("redirect_uri"));
        ScanJobsTest.await(pa::isFinishing);
        Intent data = shadowOf(pa).getResultIntent();
        assertNotNull(data.getSerializableExtra("resultAccess"));
        assertNotNull(data.getSerializableExtra("resultRequest"));
        Fragment send = activity.getSupportFragmentManager().findFragmentByTag("SendToPocket");
        // The result is delivered by hand to the SendToPocket fragment with the request code it
        // expects.
        send.onActivityResult(0x504b, shadowOf(pa).getResultCode(), data);
        // the save runs in the background; its message dialog follows the progress dialog
        ScanJobsTest.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(Arrays.asList("https://example.com/read"), PocketServer.getSavedUrls("reader"));
        // a location sends its map link
        tap(scan("GEO:40.1,-73.2"), R.string.send_to_pocket);
        // Reusing the same sign-in result saves the location's map link as the second URL.
        activity.getSupportFragmentManager().findFragmentByTag("SendToPocket").onActivityResult(0x504b, shadowOf(pa).getResultCode(), data);
        ScanJobsTest.await(() -> PocketServer.getSavedUrls("reader").size() > 1);
        assertEquals("http://maps.google.com/?ll=40.1%2C-73.2", PocketServer.getSavedUrls("reader").get(1));
    }
}
