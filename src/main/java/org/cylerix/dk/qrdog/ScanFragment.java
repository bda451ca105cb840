/*
 * Lets the user start a barcode scan either by opening the live camera screen or by picking an
 * image, optionally cropped first, and turns a decoded result into a history entry and a result
 * screen. Picked images are read on a worker started by Defaults.startThread, scaled down,
 * converted to NV21 bytes and posted as a message to a fresh ScanHandler. That ScanHandler is
 * given this fragment as its ICaptureInterface, and onBarcodeDecoded is where a decoded result is
 * taken in. Each new image scan stops the previous ScanHandler, and a decoded result stops the
 * current one. A callback taken from MainActivity at creation gets the decoded text first; only
 * when it declines does handleResult parse, store and show it.
 */
package org.cylerix.dk.qrdog;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.SupportOpenGlUtils;

import org.cylerix.dk.barkcode.R;
import org.cylerix.dk.qrdog.craft.CodeParser;
import org.cylerix.dk.qrdog.craft.QrDogCommons;
import org.cylerix.dk.qrdog.data.Code;
import org.cylerix.dk.qrdog.data.CodeParserResultData;
import org.cylerix.dk.qrdog.data.XCallback;
import org.cylerix.dk.qrdog.shared.Defaults;
import org.cylerix.dk.qrdog.shared.DelayedHandler;
import org.cylerix.dk.qrdog.shared.HistoryProvider;
import org.cylerix.dk.qrdog.shared.ICaptureInterface;
import org.cylerix.dk.qrdog.shared.ImageInputHelper;
import org.cylerix.dk.qrdog.shared.ScanHandler;

public class ScanFragment extends BaseFragment implements ICaptureInterface {

    /**
     * The handler of the image scan in progress, or null between scans. It is replaced by scanUri
     * and scanFile and cleared in onBarcodeDecoded, and getHandler hands out whatever it holds at
     * that moment.
     */
    private ScanHandler scanHandler;
    /**
     * Shown when an image scan starts and dismissed in onBarcodeDecoded, so both ends of one scan
     * share this field.
     */
    private MaterialDialog progressDialog;
    private View rootView;
    private LinearLayout cameraLayout;
    private LinearLayout galleryLayout;
    /**
     * Taken from MainActivity in onCreate and set to null once it has handled one result, so it
     * fires for at most one scan. While it is non-null it also makes the camera open on the first
     * visibility.
     */
    private XCallback callback;
    private DelayedHandler delayedHandler;
    /**
     * Set on the first visible call after the view exists and never reset here, so the automatic
     * camera launch happens at most once per fragment instance.
     */
    private boolean launchScanDone = false;

    /**
     * The bundle is empty; it only gives the fragment an arguments object.
     */
    public static ScanFragment newInstance() {
        ScanFragment fragment = new ScanFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Android rebuilds fragments through a public no-argument constructor, so this one must stay.
     */
    public ScanFragment() {
        super();
    }

    /**
     * Opening the stream comes before the dialog and the handler swap. A missing content URI
     * therefore returns quietly, with no dialog left open and the running scan untouched.
     */
    private void scanUri(Uri uri) {
        final InputStream inputStream;
        try {
            inputStream = activity.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException ex) {
            return;
        }

        progressDialog = new MaterialDialog.Builder(activity)
                .title(R.string.processing_file__this_may_take_some_time___)
                .progress(true, 0)
                .show();

        if (scanHandler != null) {
            scanHandler.stopDecoding();
            scanHandler = null;
        }
        // The new handler is copied into a final local so the worker posts to this scan's handler
        // even if the field is replaced or cleared meanwhile.
        scanHandler = new ScanHandler(this);
        final ScanHandler handler = scanHandler;

        Defaults.startThread(new Runnable() {
            @Override
            public void run() {
                decodeAndSend(inputStream, handler);
            }
        });
    }

    /**
     * Same steps as scanUri, but reads a local file; it is used for the cropped image returned to
     * onActivityResult.
     */
    private void scanFile(File file) {
        final InputStream inputStream;
        try {
            inputStream = new FileInputStream(file);
        } catch (FileNotFoundException ex) {
            return;
        }

        progressDialog = new MaterialDialog.Builder(activity)
                .title(R.string.processing_file__this_may_take_some_time___)
                .progress(true, 0)
                .show();

        if (scanHandler != null) {
            scanHandler.stopDecoding();
            scanHandler = null;
        }
        scanHandler = new ScanHandler(this);
        final ScanHandler handler = scanHandler;

        Defaults.startThread(new Runnable() {
            @Override
            public void run() {
                decodeAndSend(inputStream, handler);
            }
        });
    }

    /**
     * Reads the whole stream into memory first, because the image is decoded twice (bounds, then
     * pixels) and a stream cannot be rewound. Any exception, including a null bitmap from
     * undecodable data, is reported to the handler as message 2. The handler is the one made for
     * this scan, so a later scan's handler gets none of this scan's messages.
     */
    private void decodeAndSend(InputStream inputStream, ScanHandler handler) {
        // read all the data into a buffer
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 0x4000; // 16KB
        byte[] buffer = new byte[bufferSize];
        int len;
        try {
            while ((len = inputStream.read(buffer, 0, buffer.length)) != -1) {
                byteBuffer.write(buffer, 0, len);
            }
            byteBuffer.flush();
            inputStream.close();

            // Decode image size
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, the first decode only fills outWidth and outHeight and
            // allocates no pixels.
            options.inJustDecodeBounds = true;
            byte[] allData = byteBuffer.toByteArray();

            BitmapFactory.decodeByteArray(allData, 0, allData.length, options);

            // Calculate inSampleSize
            int sampleWidth = 720;
            int sampleHeight = 1280;
            // Target box follows the orientation; a square image counts as portrait. Example: a
            // 4000x3000 landscape photo gets 1280x720 targets, and a 3000x4000 one gets 720x1280.
            if (options.outHeight < options.outWidth) {
                sampleWidth = 1280;
                sampleHeight = 720;
            }
            // The sample size is computed by Defaults from these bounds; the second decode then
            // loads the reduced bitmap with 4 bytes per pixel, which the loop below depends on.
            options.inSampleSize = Defaults.calculateInSampleSize(options, sampleWidth, sampleHeight);
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            // Load scaled down bitmap
            Bitmap bitmap = BitmapFactory.decodeByteArray(allData, 0, allData.length, options);

            // Get RGB data
            ByteBuffer pixelBuffer = ByteBuffer.allocate(bitmap.getByteCount());
            // For ARGB_8888 the copied bytes lie in memory as red, green, blue, alpha for each
            // pixel, so every 4 bytes make one pixel.
            bitmap.copyPixelsToBuffer(pixelBuffer);
            byte[] pixelBytes = pixelBuffer.array();

            int[] pixels = new int[pixelBytes.length / 4];
            int pixelIndex = 0;
            for (int i = 0; i < pixelBytes.length; i = i + 4) {
                int alpha = pixelBytes[i + 3] & 0xFF;
                int blue = pixelBytes[i + 2] & 0xFF;
                int green = pixelBytes[i + 1] & 0xFF;
                int red = pixelBytes[i+0] & 0xFF;
                // Repacks with alpha in the top byte and red in the lowest. Example: bytes 0x10,
                // 0x20, 0x30, 0xFF become 0xFF302010.
                pixels[pixelIndex] = alpha << 24 | blue << 16 | green << 8 | red;
                pixelIndex++;
            }

            byte[] yuvData = SupportOpenGlUtils.rgbaToNv21(pixels, bitmap.getWidth(), bitmap.getHeight());
            Message msg = new Message();
            // Message 0 carries the NV21 bytes with the bitmap width in arg1 and height in arg2.
            // The dimensions are read before recycle, which frees the bitmap's pixels.
            msg.what = 0;
            msg.obj = yuvData;
            msg.arg1 = bitmap.getWidth();
            msg.arg2 = bitmap.getHeight();
            bitmap.recycle();
            handler.sendMessage(msg);
        } catch (Exception ex) {
            Message msg = new Message();
            msg.what = 2;
            handler.sendMessage(msg);
        }
    }

    @Override
    public void resetCapture() {
    }

    @Override
    public void onBarcodeDecoded(Result result, Bitmap barcode, float scaleFactor) {
        // The dismiss is posted to the UI thread so the dialog can be closed whatever thread calls
        // this.
        if (progressDialog != null) {
            Defaults.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                }
            });
        }
        if (scanHandler != null) {
            scanHandler.stopDecoding();
            scanHandler = null;
        }
        // The handler is already stopped and the dialog dismissed before this check, so a null
        // result just ends the scan.
        if (result == null) {
            return;
        }
        QrDogCommons.QRDOG_BARCODE_FORMAT format;
        // When ZXing gives no barcode format, the format code is read from the OTHER metadata
        // entry instead. If neither yields a format, the fixed fallback constant is used.
        if (result.getBarcodeFormat() == null) {
            format = QrDogCommons.formatFromCode((Integer) result.getResultMetadata().get(ResultMetadataType.OTHER));
        } else {
            format = QrDogCommons.fromZxingFormat(result.getBarcodeFormat());
        }
        if (format == null) {
            format = QrDogCommons.QRDOG_BARCODE_FORMAT.format;
        }
        // The callback gets first say. When it takes the text it is cleared so later scans go to
        // handleResult; when it refuses, the result is shown as usual (silent false).
        if (!XCallback.execute(activity, callback, result.getText())) {
            handleResult(result, format, false);
        } else {
            callback = null;
        }
    }

    @Override
    public Handler getHandler() {
        // May return null when no image scan is running.
        return scanHandler;
    }

    @Override
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height, boolean focus) {
        // The luminance source covers the whole frame from the top-left corner, with no crop. The
        // last flag is ZXing's reverseHorizontal, so passing true mirrors the image left to right.
        return new PlanarYUVLuminanceSource(data, width, height, 0, 0,
                width,
                height,
                focus);
    }

    @Override
    public Activity getHostActivity() {
        return activity;
    }

    public void clickCameraButton() {
        // performClick also plays the click sound and sends accessibility events, then runs the
        // same listener as a tap.
        cameraLayout.performClick();
    }

    ImageInputHelper imageInputHelper;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 9999 is the request code CropFragment gets as its target in onImagePicked. Its result
        // must carry the cropped File under "file", which is scanned here. Every other request
        // code goes to the image picker helper, if one has been made.
        if (requestCode == 9999) {
            File file = (File) data.getSerializableExtra("file");
            scanFile(file);
        } else if (imageInputHelper != null) {
            imageInputHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads MainActivity's pending callback once, when the fragment is created.
        if (MainActivity.getInstance() != null) {
            this.callback = MainActivity.getInstance().getCallback();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_scan, container, false);

        cameraLayout = rootView.findViewById(R.id.fragment_scan_ll_scan_camera);
        cameraLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without camera permission the tap only asks for it and opens nothing.
                if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{android.Manifest.permission.CAMERA},
                            5);
                } else {
                    FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                    ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    // Replaces the main container with the live camera screen and puts it on the
                    // back stack, so Back returns here. commitAllowingStateLoss lets the
                    // transaction go through even after state has been saved.
                    ft.replace(R.id.main_fl_main, CaptureFragment.newInstance(),
                            CaptureFragment.TAG);
                    ft.addToBackStack(CaptureFragment.TAG);
                    ft.commitAllowingStateLoss();
                    if (activity instanceof MainActivity) {
                        ((MainActivity) activity).updateNavigation(false, true);
                    }
                }
            }
        });

        final CheckBox cropBox = (CheckBox) rootView.findViewById(R.id.fragment_scan_cb_move_and_scale);

        galleryLayout = (LinearLayout) rootView.findViewById(R.id.fragment_scan_fl_scan_gallery);
        galleryLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Without storage permission the tap only asks for it, and no picker opens.
                if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                            2);
                } else {
                    // The helper is made once and reused, so later results from the picker reach
                    // the same listener.
                    if (imageInputHelper == null) {
                        imageInputHelper = new ImageInputHelper(ScanFragment.this);
                        imageInputHelper.setImageActionListener(new ImageInputHelper.ImageActionListener() {

                            @Override
                            public void onImageStart(Uri uri, File file) {
                            }

                            @Override
                            public void onImageCancel(Uri uri, File file) {
                            }

                            @Override
                            public void onImageSelected(Uri uri, File file) {
                                // The crop checkbox is read when an image arrives, not when the
                                // picker opened, so its current state decides whether cropping
                                // comes first.
                                onImagePicked(cropBox.isChecked(), uri);
                            }
                        });
                    }
                    imageInputHelper.selectImage();
                }
            }
        });
        ImageView dog = (ImageView) rootView.findViewById(R.id.fragment_scan_iv_dog);
        // The cast needs the layout's image to be an animation drawable; any other drawable throws
        // here.
        AnimationDrawable drawable = (AnimationDrawable) dog.getDrawable();
        drawable.start();

        // A URI shared into the app is scanned when the view is built and then cleared, so
        // building the view again does not rescan it.
        if (MainActivity.getInstance() != null && MainActivity.getInstance().getSharedUri() != null) {
            scanUri(MainActivity.getInstance().getSharedUri());
            MainActivity.getInstance().setSharedUri(null);
        }

        CreateFragment.recordEvent(rootView.getContext(), "", String.valueOf(System.currentTimeMillis()), 1, false);
        return rootView;
    }

    public void clickGalleryButton() {
        galleryLayout.callOnClick();
    }

    public void handleResult(final Result rawResult, QrDogCommons.QRDOG_BARCODE_FORMAT format, boolean silent) {

        // The parsed result must have at least one entry in urls and in texts, since both first
        // elements are read below.
        CodeParserResultData result = CodeParser.parseCode(getFragmentActivity(), rawResult.getText(), format, false);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // History is written when the preference is on (it defaults to on) or when the call is
        // silent. So a silent call always records, even with history turned off.
        if (prefs.getBoolean("pref_history_history", true) || silent) {
            ArrayList<Code> lastCodes = HistoryProvider.getInstance().getAllCodes();
            // A new entry is added unless the newest entry has the same content as the first parsed
            // URL and origin equal to 1, which avoids a duplicate of the last scan.
            if (lastCodes.size() == 0
                    || lastCodes.get(0).content.equals(result.urls.get(0)) == false
                    || lastCodes.get(0).origin != 1L) {
                Code code = new Code();
                code.content = result.urls.get(0);
                code.format = result.texts.get(0);
                code.origin = 1L;
                code.text = result.rawText;
                // The enum ordinal is stored, so reordering the format enum changes how stored
                // entries are read back.
                code.formatOrdinal = format.ordinal();
                code.favoriteOrder = 0;
                code.updatedAt = System.currentTimeMillis();
                HistoryProvider.getInstance().addCode(code);
            }
        }

        if (silent == false) {
            // screenType picks the screen: 0 shows the result, 2 opens the contact form and 1
            // opens the calendar form. Any other value shows nothing.
            if (result.screenType == 0) {
                // Phones show the result in the main container; tablets show it in the separate
                // result pane, with both flag arguments false.
                if (Defaults.getInstance().isTablet() == false) {
                    CaptureResultFragment.showResult(activity, result,
                            false,
                            R.id.main_fl_main,
                            true,
                            true);
                } else {
                    CaptureResultFragment.showResult(activity, result,
                            false,
                            R.id.main_fl_main_result,
                            false,
                            false);
                }
            } else if (result.screenType == 2) {
                CreateContactFragment.show(CreateContactFragment.newInstance(result),
                        getFragmentManager(), activity);
            } else if (result.screenType == 1) {
                CalendarResultFragment.show(CalendarResultFragment.newInstance(result),
                        getFragmentManager(), activity);
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The auto-launch needs cameraLayout, which exists only after onCreateView. So when the
        // fragment becomes visible before its view exists, the check is retried every 100 ms until
        // the view appears.
        if (isVisibleToUser == true) {
            if (getView() == null) {
                delayedHandler = new DelayedHandler(new Runnable() {
                    @Override
                    public void run() {
                        if (getView() == null) {
                            delayedHandler.reschedule(100);
                        } else {
                            if (launchScanDone == false) {
                                launchScanDone = true;
                                // The camera opens automatically when a callback is waiting or the
                                // scan-on-launch preference is on (it defaults to off).
                                if (callback != null
                                        || PreferenceManager.getDefaultSharedPreferences(activity)
                                                .getBoolean("pref_scanner_scan_on_launch", false) == true) {
                                    cameraLayout.callOnClick();
                                }
                            }
                        }
                    }
                });
                delayedHandler.reschedule(100);
            } else {
                // The view already exists, so the same one-time launch check runs straight away.
                if (launchScanDone == false) {
                    launchScanDone = true;
                    if (callback != null
                            || PreferenceManager.getDefaultSharedPreferences(activity)
                            .getBoolean("pref_scanner_scan_on_launch", false) == true) {
                        cameraLayout.callOnClick();
                    }
                }
            }
        }
    }

    public void onImagePicked(boolean edit, Uri uri) {
        // A null URI is ignored.
        if (uri != null) {
            if (edit) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                Fragment cropDialog = CropFragment.newInstance(uri);
                // Making this fragment the target with code 9999 is what sends the cropped file
                // back through onActivityResult to scanFile.
                cropDialog.setTargetFragment(this, 9999);
                ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                // add, not replace, keeps this fragment under the crop screen, so it is still
                // there to get the result.
                ft.add(R.id.main_fl_main, cropDialog);
                ft.addToBackStack("crop");
                ft.commitAllowingStateLoss();
            } else {
                // Without cropping, the picked image is decoded straight from its URI.
                scanUri(uri);
            }
        }
    }
}
