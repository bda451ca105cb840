/*
 * Robolectric tests, drawn with native graphics, that drive image scanning end to end through
 * MainActivity and its scan tab. Images are real PNG files of generated QR codes, written to the
 * app's cache folder and handed over as file Uris, either by the gallery picker result or by an
 * ACTION_SEND share intent. Each positive case waits on the shared HistoryProvider singleton until
 * its newest entry, at index 0, holds the expected text, then checks which fragment fills the main
 * container. The remaining tests check how decoded formats are stored and that a denied
 * permission, a blank image or a cancelled crop leave the history empty.
 */
package org.cylerix.dk.qrdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.CheckBox;

import androidx.fragment.app.FragmentManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;

import org.cylerix.dk.barkcode.R;
import org.cylerix.dk.qrdog.craft.QrDogCommons;
import org.cylerix.dk.qrdog.shared.HistoryProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Job 7: scanning a picked or shared image, with and without the crop screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanImageTest {

    /** A PNG file holding a QR code of the text on a white margin. */
    static Uri pngWithCode(String text) throws Exception {
        // Asking for 400 by 400 makes the matrix the same size as the bitmap, so every pixel in
        // the loops below has a module value; the writer scales the code up and leaves a white
        // quiet zone around it.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 400; y++) {
            for (int x = 0; x < 400; x++) {
                // A set module becomes a black pixel and an unset one a white pixel, giving the
                // dark-on-light contrast a decoder reads.
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        // The name comes from the text, so "picked image" becomes picked_image.png; calling again
        // with the same text overwrites the same file.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), text.replace(' ', '_') + ".png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return Uri.fromFile(file);
    }

    static void awaitScanned(final String text) throws Exception {
        // The isEmpty check comes first so get(0) is never called on an empty list; the wait ends
        // only when the newest stored code has exactly this text.
        ScanJobsTest.await(() -> !HistoryProvider.getInstance().getAllCodes().isEmpty()
                && HistoryProvider.getInstance().getAllCodes().get(0).text.equals(text));
    }

    /** Gallery tile -> (permission) -> the picker answered with the image. */
    static void pick(MainActivity activity, Uri image) {
        // Expects the picker to start at once, so callers must grant storage permission first or
        // the next started activity is not the picker.
        ScanJobsTest.scanTab(activity).getView().findViewById(R.id.fragment_scan_fl_scan_gallery).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(image));
        // Runs work the result posted to the main thread, such as showing the crop screen, before
        // the caller inspects fragments.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void galleryImageIsScannedDirectlyOrAfterTheCropScreen() throws Exception {
        MainActivity activity = ScanJobsTest.startMain(new Intent(Intent.ACTION_MAIN));
        ScanJobsTest.scanTab(activity).getView().findViewById(R.id.fragment_scan_fl_scan_gallery).performClick();
        // Without the permission, the first click asks for it with request code 2 instead of
        // opening the picker.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Granting in the shadow and then calling the callback by hand is what makes the activity
        // go on and start the picker.
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(pngWithCode("picked image")));
        awaitScanned("picked image");
        FragmentManager fm = activity.getSupportFragmentManager();
        // With the move-and-scale box unchecked, the picked image is decoded without the crop
        // screen and the result screen is shown.
        assertEquals(CaptureResultFragment.class, fm.findFragmentById(R.id.main_fl_main).getClass());

        // Pops the result screen so the scan tab's views are on screen again for the next pick.
        fm.popBackStackImmediate();
        ((CheckBox) ScanJobsTest.scanTab(activity).getView().findViewById(R.id.fragment_scan_cb_move_and_scale)).setChecked(true);
        pick(activity, pngWithCode("cropped image"));
        CropFragment crop = (CropFragment) fm.findFragmentById(R.id.main_fl_main);
        // Done hands the cropped image on for decoding, which ends on the result screen like the
        // direct path.
        crop.getView().findViewById(R.id.fragment_crop_but_done).performClick();
        awaitScanned("cropped image");
        assertEquals(CaptureResultFragment.class, fm.findFragmentById(R.id.main_fl_main).getClass());
    }

    @Test
    public void imageSharedToTheAppIsScanned() throws Exception {
        // The PNG Uri travels as the stream extra of the intent the activity is launched with, so
        // no click or picker is involved.
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, pngWithCode("shared image"));
        MainActivity activity = ScanJobsTest.startMain(share);
        awaitScanned("shared image");
        assertEquals(CaptureResultFragment.class, activity.getSupportFragmentManager().findFragmentById(R.id.main_fl_main).getClass());
        assertNull(activity.getSharedUri());
    }

    @Test
    public void decodedFormatsAreStoredAsTheAppsFormats() throws Exception {
        MainActivity activity = ScanJobsTest.startMain(new Intent(Intent.ACTION_MAIN));
        ScanFragment scan = ScanJobsTest.scanTab(activity);
        // A ZXing format maps straight to the app's own enum, and the stored entry keeps that
        // enum's ordinal.
        scan.onBarcodeDecoded(new Result("4006381333931", null, null, BarcodeFormat.EAN_13), null, 1f);
        assertEquals(QrDogCommons.QRDOG_BARCODE_FORMAT.EAN13.ordinal(), HistoryProvider.getInstance().getAllCodes().get(0).formatOrdinal);
        // no ZXing format: the format code the decoder left in the OTHER metadata
        Result isbn = new Result("0306406152", null, null, null);
        isbn.putMetadata(ResultMetadataType.OTHER, 10);
        scan.onBarcodeDecoded(isbn, null, 1f);
        // The second decode is now the newest entry, so index 0 holds the ISBN result, not the EAN
        // one.
        assertEquals(QrDogCommons.QRDOG_BARCODE_FORMAT.ISBN10.ordinal(), HistoryProvider.getInstance().getAllCodes().get(0).formatOrdinal);
    }

    @Test
    public void deniedPermissionImageWithoutCodeAndCancelledCropScanNothing() throws Exception {
        MainActivity activity = ScanJobsTest.startMain(new Intent(Intent.ACTION_MAIN));
        FragmentManager fm = activity.getSupportFragmentManager();
        ScanJobsTest.scanTab(activity).getView().findViewById(R.id.fragment_scan_ll_scan_camera).performClick();
        // Request code 5 with a denied camera result must not open the capture screen.
        activity.onRequestPermissionsResult(5, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        assertNull(fm.findFragmentByTag(CaptureFragment.TAG));

        // Granted up front so pick reaches the picker directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Bitmap blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "blank.png");
        FileOutputStream out = new FileOutputStream(file);
        blank.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        pick(activity, Uri.fromFile(file));
        // The scan tab's private progress dialog is read by reflection; its closing marks the end
        // of the failed decode, since nothing is added to history to wait for.
        final com.afollestad.materialdialogs.MaterialDialog progress = ReflectionHelpers.getField(ScanJobsTest.scanTab(activity), "progressDialog");
        ScanJobsTest.await(() -> !progress.isShowing());
        // No result screen is opened for an image without a code.
        assertNull(fm.findFragmentById(R.id.main_fl_main));

        ((CheckBox) ScanJobsTest.scanTab(activity).getView().findViewById(R.id.fragment_scan_cb_move_and_scale)).setChecked(true);
        pick(activity, pngWithCode("never scanned"));
        // Cancel on the crop screen closes it without decoding, even though this image holds a
        // valid code.
        fm.findFragmentById(R.id.main_fl_main).getView().findViewById(R.id.fragment_crop_but_cancel).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(fm.findFragmentById(R.id.main_fl_main));
        // None of the three paths stored anything.
        assertEquals(0, HistoryProvider.getInstance().getAllCodes().size());
    }
}
