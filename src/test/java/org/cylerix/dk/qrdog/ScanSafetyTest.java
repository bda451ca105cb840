/*
 * Checks the URL safety rows shown for a scanned address against a local HTTP server and a
 * threat-list file, whose path SafetyNetClient reads from a system property. Each test hands a
 * decoded QR result to the Scan tab, waits until no row reads "checking" any longer, then pops the
 * result screen. Setup and teardown give every test a fresh server and a fresh list, and clear the
 * property afterwards.
 */
package org.cylerix.dk.qrdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.preference.PreferenceManager;

import com.google.android.gms.safetynet.SafetyNetClient;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.cylerix.dk.barkcode.R;
import org.cylerix.dk.qrdog.craft.QrDogCommons;
import org.cylerix.dk.qrdog.data.CodeParserResultData;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Job 11: the URL safety check rows of a scanned URL, through the Safe Browsing replacement. */
@RunWith(RobolectricTestRunner.class)
public class ScanSafetyTest {

    private HttpServer server;
    private String base;

    @Before
    public void startSiteAndThreatList() throws Exception {
        // Port 0 lets the OS pick a free port; base is then built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // /hop redirects to a threat-listed page
            if (exchange.getRequestURI().getPath().equals("/hop")) exchange.getResponseHeaders().add("Location", base + "malware/x");
            // A length of -1 sends no body. /hop answers 302 with its Location, and every other
            // path answers 200.
            exchange.sendResponseHeaders(exchange.getResponseHeaders().containsKey("Location") ? 302 : 200, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        File list = File.createTempFile("threats", ".txt");
        list.deleteOnExit();
        // Each line pairs a number with an address prefix. The tests expect addresses under the
        // first line to give the malware warning and addresses under the second to give the
        // phishing warning.
        Files.write(list.toPath(), ("4 " + base + "malware\n5 " + base + "phishing\n").getBytes("UTF-8"));
        System.setProperty(SafetyNetClient.THREATS_PROPERTY, list.getPath());
    }

    @After
    public void stop() {
        server.stop(0);
        // Clearing the property keeps the list from reaching later tests in the same JVM.
        System.clearProperty(SafetyNetClient.THREATS_PROPERTY);
    }

    /** Scans the URL as the Scan tab hands a decoded code on and waits for the safety row to settle. */
    private List<String> safetyRows(MainActivity activity, String url) throws Exception {
        // The Result carries only the text; its raw bytes and result points are null.
        ScanJobsTest.scanTab(activity).handleResult(new Result(url, null, null, BarcodeFormat.QR_CODE),
                QrDogCommons.QRDOG_BARCODE_FORMAT.QRCODE, false);
        ShadowLooper.idleMainLooper();
        final CaptureResultFragment result = (CaptureResultFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(CaptureResultFragment.fragmentTag);
        final String checking = activity.getString(R.string.checking___);
        // The result fragment is captured before the pop, so its data can still be read after it
        // leaves the screen.
        ScanJobsTest.await(() -> !((CodeParserResultData) ReflectionHelpers.getField(result, "codeParserResult")).urls.contains(checking));
        // Popping returns to the Scan tab, so every call starts from the same state.
        activity.getSupportFragmentManager().popBackStackImmediate();
        return ((CodeParserResultData) ReflectionHelpers.getField(result, "codeParserResult")).urls;
    }

    @Test
    public void threatListedUrlsWarnOthersAreCleanAndFailuresEndTheCheck() throws Exception {
        MainActivity activity = ScanJobsTest.startMain(new Intent(Intent.ACTION_MAIN));
        String warning = activity.getString(R.string.suspected_malware_urlexc);
        assertEquals(warning, last(safetyRows(activity, base + "malware/x")));
        assertEquals(activity.getString(R.string.suspected_phishing_urlexc), last(safetyRows(activity, base + "phishing/x")));
        assertEquals(activity.getString(R.string.no_problems_detected), last(safetyRows(activity, base + "fine")));
        // a redirect is followed: the final address is checked and shown
        List<String> hop = safetyRows(activity, base + "hop");
        // For /hop the last two rows are the redirect's final address and that address's verdict.
        assertEquals(Arrays.asList(base + "malware/x", warning), hop.subList(hop.size() - 2, hop.size()));
        // nothing listens there: the lookup fails and the row says so instead of "Checking..."
        assertEquals(activity.getString(R.string.no_information), last(safetyRows(activity, "http://127.0.0.1:1/down")));
    }

    @Test
    public void scanAndGoOpensTheBrowserOnce() throws Exception {
        // commit writes synchronously, so the setting is stored before MainActivity starts and
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_scanner_scan_and_go", true).commit();
        MainActivity activity = ScanJobsTest.startMain(new Intent(Intent.ACTION_MAIN));
        safetyRows(activity, base + "go");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals(base + "go", browser.getStringExtra("link"));
        // A second null proves the browser was started exactly once for the scan.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // a bookmark opens its URL, as its internal-browser action does
        safetyRows(activity, "MEBKM:TITLE:Park;URL:" + base + "park;;");
        assertEquals(base + "park", shadowOf(activity).getNextStartedActivity().getStringExtra("link"));
    }

    private static String last(List<String> rows) {
        // The verdict is the last row; an empty list would throw IndexOutOfBoundsException.
        return rows.get(rows.size() - 1);
    }
}
