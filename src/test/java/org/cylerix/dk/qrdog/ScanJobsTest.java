/*
 * Drives the camera scan flow end to end under Robolectric. MainActivity is started, the Scan
 * tab's camera tile is clicked, the camera permission is granted by hand, and the capture
 * fragment's surface is reported so that the shadow camera opens. Tests then push synthetic NV21
 * preview frames holding a QR code through the shadow camera's preview callback. They poll with
 * await until the decoded result shows up in the fragment manager, in history or as a started
 * activity. The static helpers are also used by other tests in this package, and camera() reads
 * private fields by name.
 */
package org.cylerix.dk.qrdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.view.View;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.widget.RadioButton;
import android.widget.SeekBar;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.cylerix.dk.barkcode.R;
import org.cylerix.dk.qrdog.adapter.IconnedFragmentPagerAdapter;
import org.cylerix.dk.qrdog.craft.camera.CameraManager;
import org.cylerix.dk.qrdog.data.CodeParserResultData;
import org.cylerix.dk.qrdog.shared.HistoryProvider;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 5, 6 and 8: camera scans from the Scan tab as MainActivity hosts it. */
@RunWith(RobolectricTestRunner.class)
public class ScanJobsTest {

    /**
     * setup() runs create, start, resume and visible. Idling the main looper afterwards lets work
     * posted during startup, such as the pager's fragment transactions, finish before callers look
     * for views.
     */
    static MainActivity startMain(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    static ScanFragment scanTab(MainActivity activity) {
        ViewPager pager = activity.findViewById(R.id.activity_main_pager);
        // Assumes the Scan tab is page 0 and the adapter is an IconnedFragmentPagerAdapter; the
        // cast throws ClassCastException otherwise.
        return (ScanFragment) ((IconnedFragmentPagerAdapter) pager.getAdapter()).fragmentAt(0);
    }

    /** Waits (idling the main looper) until the condition holds, at most 30 s (a loaded 2-core CI machine). */
    public static void await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // The deadline is computed once. Each turn checks the condition, fails with "timed out"
        // once the deadline has passed, runs pending main-looper work and sleeps 10 ms so that
        // work on other threads can progress.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    /** An NV21 preview frame (640x480, as the camera shadow previews) with a QR code in its middle. */
    static byte[] frameWithCode(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        // NV21 holds a full-size luminance plane followed by a half-size interleaved chroma plane:
        // 640*480 + 640*480/2 = 460800 bytes.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        // 0xFF makes the whole luminance plane white, so only the dark modules need to be written
        // below.
        java.util.Arrays.fill(frame, (byte) 0xFF);
        // Chroma bytes from offset 307200 to the end are set to 128, the neutral value, so the
        // frame has no colour.
        java.util.Arrays.fill(frame, 640 * 480, frame.length, (byte) 128);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                // The offsets centre the code: (640 - 300) / 2 = 170 and (480 - 300) / 2 = 90. For
                // example, module (0, 0) lands at byte 90 * 640 + 170 = 57770, and a 0 byte there
                // is black.
                if (matrix.get(x, y)) frame[(y + 90) * 640 + x + 170] = 0;
            }
        }
        return frame;
    }

    /** Scan tab camera tile -> permission 5 granted -> CaptureFragment with the camera open on its surface. */
    static CaptureFragment openCapture(MainActivity activity) {
        // Without a media info provider the shadow player has no info for the beep's data source;
        // this provider answers every source with an empty info.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo()); // the beep plays
        scanTab(activity).getView().findViewById(R.id.fragment_scan_ll_scan_camera).performClick();
        // The click is expected to request the camera permission with request code 5; Robolectric
        // records the request but shows no dialog.
        assertEquals(5, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The grant goes into the shadow application first so that later permission checks
        // succeed, then the result the system would send is delivered by hand.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(5, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Lets the transaction started by the permission result commit, so the capture fragment
        // and its view exist.
        ShadowLooper.idleMainLooper();
        return surfaceCreated(activity);
    }

    /** Robolectric's SurfaceView never reports its surface: the test does, as the device would. */
    static CaptureFragment surfaceCreated(MainActivity activity) {
        CaptureFragment capture = (CaptureFragment) activity.getSupportFragmentManager().findFragmentByTag(CaptureFragment.TAG);
        SurfaceView preview = capture.getView().findViewById(R.id.fragment_capture_preview_view);
        capture.surfaceCreated(preview.getHolder());
        return capture;
    }

    static Camera camera(CaptureFragment capture) {
        // The first read returns the fragment's CameraManager and the second the Camera it
        // currently holds, which is a new object each time the camera is reopened.
        CameraManager manager = ReflectionHelpers.getField(capture, "cameraManager");
        return ReflectionHelpers.getField(manager, "camera");
    }

    @Test
    public void cameraScanShowsResultStoresItAndControlsReachTheCamera() throws Exception {
        MainActivity activity = startMain(new Intent(Intent.ACTION_MAIN));
        final CaptureFragment capture = openCapture(activity);
        // Shadow parameters are configured before the camera switch, so the reopened back camera
        // reports focus, flash, focus-area and zoom support.
        Camera.Parameters parameters = camera(capture).getParameters();
        shadowOf(parameters).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO, Camera.Parameters.FOCUS_MODE_MACRO);
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        shadowOf(parameters).setMaxNumFocusAreas(1);
        // Zoom support is set through the raw keys that Camera.Parameters parses for
        // isZoomSupported and getMaxZoom.
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "30");
        View root = capture.getView();

        // switch to the front camera and back: the back camera opens again with the parameters above
        root.findViewById(R.id.fragment_capture_iv_switch_camera).performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        root.findViewById(R.id.fragment_capture_iv_switch_camera).performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // Camera and parameters are fetched again after the switches, because the reopened camera
        // is a new object and the old references would not see the controls' changes.
        ShadowCamera shadowCamera = shadowOf(camera(capture));
        parameters = camera(capture).getParameters();
        // The zoom bar's maximum comes from max-zoom, 30 here, and the bar is shown because zoom
        // is supported.
        assertEquals(30, ((SeekBar) root.findViewById(R.id.fragment_capture_sb_zoom)).getMax());
        assertEquals(View.VISIBLE, root.findViewById(R.id.fragment_capture_sb_zoom).getVisibility());
        ((SeekBar) root.findViewById(R.id.fragment_capture_sb_zoom)).setProgress(12);
        // Progress 12 becomes zoom 12, so the bar maps one to one onto the camera's zoom index.
        assertEquals(12, parameters.getZoom());
        root.findViewById(R.id.fragment_capture_iv_torch).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, parameters.getFlashMode());
        root.findViewById(R.id.fragment_capture_iv_macro).performClick();
        assertEquals(Camera.Parameters.FOCUS_MODE_MACRO, parameters.getFocusMode());
        View preview = root.findViewById(R.id.fragment_capture_preview_view);
        // The preview has no size until it is laid out; at 400x400 the touch at (100, 100) falls
        // inside it.
        preview.layout(0, 0, 400, 400);
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // The tap changes focus from macro back to auto, sets one focus area (the maximum of 1 set
        // above) and requests autofocus.
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, parameters.getFocusMode());
        assertEquals(1, parameters.getFocusAreas().size());
        assertTrue(shadowCamera.hasRequestedAutoFocus());

        // Decoding of the delivered frame completes later, so the result screen is awaited rather
        // than checked at once.
        shadowCamera.invokePreviewCallback(frameWithCode("camera scan 42"));
        final androidx.fragment.app.FragmentManager fm = activity.getSupportFragmentManager();
        await(() -> fm.findFragmentByTag(CaptureResultFragment.fragmentTag) != null);
        assertEquals("camera scan 42", HistoryProvider.getInstance().getAllCodes().get(0).text);
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // A successful scan vibrates for 200 ms and starts the player held in the fragment's
        // private beepPlayer field.
        assertEquals(200, shadowOf(vibrator).getMilliseconds());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf((MediaPlayer) ReflectionHelpers.getField(capture, "beepPlayer")).getState());
    }

    @Test
    public void batchScanStoresEachCodeAndDoneListsThem() throws Exception {
        MainActivity activity = startMain(new Intent(Intent.ACTION_MAIN));
        final CaptureFragment capture = openCapture(activity);
        View root = capture.getView();
        ((RadioButton) root.findViewById(R.id.fragment_capture_rb_batch_scan)).setChecked(true);
        // Batch mode shows the done button. As the null check below confirms, it shows no
        // single-result screen per code.
        assertEquals(View.VISIBLE, root.findViewById(R.id.fragment_capture_but_done).getVisibility());
        for (final String text : new String[]{"batch one", "batch two"}) {
            shadowOf(camera(capture)).invokePreviewCallback(frameWithCode(text));
            // Waits until the newest history entry is this turn's text. The empty check keeps
            // get(0) from throwing before the first code is stored.
            await(() -> !HistoryProvider.getInstance().getAllCodes().isEmpty() && HistoryProvider.getInstance().getAllCodes().get(0).text.equals(text));
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS); // the next scan is asked for after 250 ms
        }
        final FragmentManager fm = activity.getSupportFragmentManager();
        assertNull(fm.findFragmentByTag(CaptureResultFragment.fragmentTag));

        root.findViewById(R.id.fragment_capture_but_done).performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView list = fm.findFragmentByTag(CaptureBatchResultFragment.TAG).getView().findViewById(R.id.fragment_capture_result_rv_list);
        assertEquals(2, list.getAdapter().getItemCount());
        // RecyclerView creates view holders only during layout; without measure and layout,
        // findViewHolderForAdapterPosition would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        ShadowLooper.idleMainLooper();
        CaptureResultFragment result = (CaptureResultFragment) fm.findFragmentByTag(CaptureResultFragment.fragmentTag);
        // Position 1 holds "batch two", so the list keeps scan order with the first code at
        // position 0.
        assertEquals("batch two", ((CodeParserResultData) ReflectionHelpers.getField(result, "codeParserResult")).rawText);
    }

    @Test
    public void xCallbackScanOpensTheSuccessUrlWithTheCode() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        // Registers an activity that resolves a view intent for the success host, so the app finds
        // a viewer for the success URL.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse("https://example.com/got?c=test"), "text/plain"), browser);
        // Granting before launch means the callback scan needs no permission request, and the
        // camera opens on start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The x-success value is URL-encoded so that its own query survives; {CODE} is the
        // placeholder the decoded text replaces.
        MainActivity activity = startMain(new Intent(Intent.ACTION_VIEW,
                Uri.parse("scan://x-callback-url/scan?x-success=" + Uri.encode("https://example.com/got?c={CODE}"))));
        // Advances the main looper by 200 ms so that delayed startup work opens the capture
        // screen.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        CaptureFragment capture = surfaceCreated(activity); // the camera opened by itself for the callback

        shadowOf(camera(capture)).invokePreviewCallback(frameWithCode("XCB 123"));
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), opened.getComponent().getClassName());
        // The decoded text "XCB 123" is inserted with its space encoded as "+", and the link opens
        // in the in-app WebViewActivity.
        assertEquals("https://example.com/got?c=XCB+123", opened.getStringExtra("link"));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(CaptureResultFragment.fragmentTag));
        assertNull(activity.getCallback());

        // a return value without a scheme that a viewer still opens goes outside the app
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse("note-test"), "text/plain"), browser);
        // parse fills the ret address. With a resolver registered for "note-test", openExternally
        // is true even though the address has no scheme.
        assertTrue(org.cylerix.dk.qrdog.data.XCallback.parse(activity, "scan://scan?ret=note-{CODE}").openExternally);
    }
}
