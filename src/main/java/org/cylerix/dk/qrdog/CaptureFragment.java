/*
 * Runs a live camera barcode scanner screen: it builds the preview, overlay and control widgets,
 * opens the camera once the preview surface exists, and turns each decoded result into sound,
 * vibration, a history entry and a result screen. onResume builds a new CameraManager and then
 * either opens the driver at once or waits for surfaceCreated. onPause and the camera switch
 * button release it again, and surfaceReady is the shared flag that picks between those paths. A
 * CaptureHandler created in openCamera gets message 0, which asks for another decode, and message
 * 1, which carries a pending Result; decoded results arrive in onBarcodeDecoded. Single mode opens
 * a result screen per code, while batch mode collects codes in scannedCodes until Done is pressed.
 */
package org.cylerix.dk.qrdog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import androidx.preference.PreferenceManager;

import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.cylerix.dk.barkcode.R;
import org.cylerix.dk.qrdog.craft.CodeParser;
import org.cylerix.dk.qrdog.craft.QrDogCommons;
import org.cylerix.dk.qrdog.craft.camera.AmbientLightManager;
import org.cylerix.dk.qrdog.craft.camera.CameraManager;
import org.cylerix.dk.qrdog.craft.camera.ManualFocusCameraSurfaceView;
import org.cylerix.dk.qrdog.customwidget.CameraOverlayView;
import org.cylerix.dk.qrdog.data.Code;
import org.cylerix.dk.qrdog.data.CodeParserResultData;
import org.cylerix.dk.qrdog.data.XCallback;
import org.cylerix.dk.qrdog.shared.CaptureHandler;
import org.cylerix.dk.qrdog.shared.CloseTimer;
import org.cylerix.dk.qrdog.shared.Defaults;
import org.cylerix.dk.qrdog.shared.HistoryProvider;
import org.cylerix.dk.qrdog.shared.ICaptureInterface;

/**
 * Scans codes with a live camera preview.
 */
public class CaptureFragment extends BaseFragment implements SurfaceHolder.Callback, ICaptureInterface {

    public static final String TAG = CaptureFragment.class.getSimpleName();

    private View rootView;
    private CameraOverlayView cameraOverlayView;
    private SeekBar zoomSeekBar;
    private RadioGroup scanTypeGroup;
    private ImageButton torchButton;
    private ImageButton macroButton;
    private ImageButton switchCameraButton;
    private Button doneButton;
    /**
     * Created in onCreate and released in onDestroy; it plays once per decoded code when the sound
     * preference is on.
     */
    private MediaPlayer beepPlayer;
    /**
     * Replaced with a new instance on every camera start, so listeners read it fresh on each use
     * instead of holding a copy.
     */
    private CameraManager cameraManager;
    /**
     * True between surfaceCreated and surfaceDestroyed, and cleared in onDestroy;
     * startCameraFacing opens the camera directly when it is true and otherwise waits for
     * surfaceCreated.
     */
    private boolean surfaceReady = false;
    /**
     * Torch and macro start off and flip on each button press; backCamera starts true and flips on
     * each camera switch.
     */
    private boolean torchOn = false;
    private boolean macroOn = false;
    private boolean backCamera = true;
    /**
     * When true, each decoded code is stored and the next scan is scheduled instead of opening a
     * result screen; the radio group sets it, and Done or an external callback clears it.
     */
    private boolean batchMode = false;
    /**
     * Codes stored to history while this fragment lives; they are only appended here and are
     * handed to the batch result screen by Done.
     */
    private ArrayList<Code> scannedCodes = new ArrayList<>();
    private String lastText = "";
    /**
     * Created in openCamera after the driver opens and set to null in releaseCamera, so a null
     * handler means no camera session is running.
     */
    private CaptureHandler captureHandler;

    private ManualFocusCameraSurfaceView previewView;

    private AmbientLightManager ambientLightManager;
    private CloseTimer closeTimer;
    /**
     * Result held back by deliverResult while no handler exists, and sent on the first call after
     * one does.
     */
    private Result pendingResult;

    /**
     * External callback taken from MainActivity in onCreate; when present, decoded text goes to it
     * first and the scan type choice is hidden. It is set to null once it accepts a result.
     */
    private XCallback callback;

    /**
     * Sends a result to the handler as message 1. With no handler the result is parked in
     * pendingResult. With a handler, a non-null argument replaces the parked one, any parked
     * result is sent, and the slot is cleared. openCamera calls this with nulls right after
     * building the handler, so a parked result is flushed then, and a call with nothing parked
     * sends nothing.
     */
    private void deliverResult(Bitmap barcode, Result result) {
        if (captureHandler == null) {
            pendingResult = result;
        } else {
            if (result != null) {
                pendingResult = result;
            }
            if (pendingResult != null) {
                Message message = Message.obtain(captureHandler, 1, pendingResult);
                captureHandler.sendMessage(message);
            }
            pendingResult = null;
        }
    }

    /**
     * Opens the camera driver on the given surface and wires everything that needs an open camera.
     * It throws when holder is null and returns at once when the driver is already open, so a
     * repeated open does nothing. Driver failures are only logged; if openDriver throws, no new
     * handler is built, so scheduleNextScan posts nothing.
     */
    private void openCamera(SurfaceHolder holder) {
        if (holder == null) {
            throw new IllegalStateException("Surface holder is null");
        }
        if (cameraManager.isOpen()) {
            Log.w("Capture Fragment", "camera is already open");
            return;
        }
        try {
            cameraManager.openDriver(holder);

            // An existing handler is reused; releaseCamera nulls it, so after a pause a new one is
            // built here.
            if (captureHandler == null) {
                captureHandler = new CaptureHandler(this, cameraManager);
            }

            final SurfaceView preview = (SurfaceView)rootView.findViewById(R.id.fragment_capture_preview_view);
            if(preview instanceof ManualFocusCameraSurfaceView){
                // Each touch first restarts auto focus and then asks for focus at the touch point;
                // returning true consumes the event.
                preview.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        resetFocus();
                        focusAt(preview, motionEvent);
                        return true;
                    }
                });
            }

            if(zoomSeekBar != null && cameraManager != null){
                // A max zoom of 0 means the camera reports no zoom, so the slider is hidden
                // instead of given an empty range, and shown again for a camera that zooms.
                if(cameraManager.getMaxZoom() > 0){
                    zoomSeekBar.setMax(cameraManager.getMaxZoom());
                    zoomSeekBar.setVisibility(View.VISIBLE);
                }else{
                    zoomSeekBar.setVisibility(View.GONE);
                }
            }

            // Flushes any result parked before the handler existed.
            deliverResult(null, null);
        } catch (IOException ioe) {
            Log.w("Capture Fragment", ioe);
        } catch (RuntimeException e) {
            Log.w("Capture Fragment", "Unexpected error initializing camera", e);
        }
    }

    public static CaptureFragment newInstance() {
        CaptureFragment fragment = new CaptureFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only redraws the overlay; no new scan is scheduled here.
     */
    @Override
    public void resetCapture() {
        cameraOverlayView.refresh();
    }


    private void onPostScan() {
        // Nothing to do after scheduling the next scan.
    }

    /**
     * Handles one decode attempt. A null result means nothing was found, so another attempt is
     * asked for after 250 ms. Otherwise the format is resolved, and sound and vibration play when
     * their preferences are on (both default to on). The overlay then marks the format, and the
     * text goes to the external callback or to handleResult.
     */
    @Override
    public void onBarcodeDecoded(Result result, Bitmap barcode, float scaleFactor) {
        closeTimer.onActivity();

        if (result == null) {
            scheduleNextScan(250);
        } else {

            QrDogCommons.QRDOG_BARCODE_FORMAT format;
            if (result.getBarcodeFormat() == null) {
                // No zxing format, fall back to the format code kept in the metadata
                Map<ResultMetadataType,Object> metadata = result.getResultMetadata();
                format = QrDogCommons.formatFromCode((Integer) metadata.get(ResultMetadataType.OTHER));
            } else {
                format = QrDogCommons.fromZxingFormat(result.getBarcodeFormat());
            }
            // Neither source gave a format, so the generic constant is used; handleResult reads
            // format.ordinal(), so format must not stay null.
            if (format == null) {
                format = QrDogCommons.QRDOG_BARCODE_FORMAT.format;
            }

            if (PreferenceManager.getDefaultSharedPreferences(activity)
                    .getBoolean("pref_scanner_play_sound_on_scan", true)) {
                this.beepPlayer.start();
            }
            if (PreferenceManager.getDefaultSharedPreferences(activity)
                    .getBoolean("pref_scanner_vibrate_on_scan", true)) {
                Vibrator vibrator = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(200);
            }

            // Overlay indices: 0 for QR code, 1 for Data Matrix, 2 for Aztec and 3 for every other
            // format.
            if(format == QrDogCommons.QRDOG_BARCODE_FORMAT.QRCODE){
                cameraOverlayView.setFound(0);
            }else if(format == QrDogCommons.QRDOG_BARCODE_FORMAT.DATA_MATRIX){
                cameraOverlayView.setFound(1);
            }else if(format == QrDogCommons.QRDOG_BARCODE_FORMAT.AZTEC){
                cameraOverlayView.setFound(2);
            }else{
                cameraOverlayView.setFound(3);
            }

            // A callback that accepts the text is dropped, so later scans take the normal path. In
            // that case, and in single mode, no next scan is scheduled here.
            if(!XCallback.execute(activity, callback, result.getText())){

                if(batchMode){
                    this.handleResult(result, format, true);
                    //Scan again
                    scheduleNextScan(250);
                }else{
                    this.handleResult(result, format, false);
                }
            }else{
                callback = null;
            }
        }
    }

    /**
     * Asks for another decode by posting message 0 after timeoutMS; when there is no handler
     * (camera released or not yet open), nothing is posted.
     */
    public void scheduleNextScan(long timeoutMS) {
        if (captureHandler != null) {
            captureHandler.sendEmptyMessageDelayed(0, timeoutMS);
        }
        onPostScan();
    }

    /**
     * Try to set auto focus again
     */
    public void resetFocus() {
        if(cameraManager != null){
            cameraManager.restartAutoFocus();
        }
    }

    /**
     * Passes the touch position and the major and minor axes of the touch area to the camera
     * manager; does nothing without a manager.
     */
    protected void focusAt(SurfaceView preview, MotionEvent event){
        if(cameraManager != null) {
            cameraManager.focusOnTouch(preview, event.getX(), event.getY(), event.getTouchMajor(), event.getTouchMinor());
        }
    }

    /**
     * Delegates to the current camera manager, which must exist, since there is no null check
     * here.
     */
    @Override
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height, boolean invert) {
        return cameraManager.buildLuminanceSource(data, width, height, invert);
    }

    @Override
    public Activity getHostActivity() {
        return this.activity;
    }

    /**
     * Runs before onCreateView, so callback is already known when the view decides whether to
     * offer the scan type choice.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        beepPlayer = MediaPlayer.create(activity, R.raw.beep);
        callback = MainActivity.getInstance().getCallback();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The light manager and close timer are built with the view, before startCameraFacing
        // attaches a camera manager to them.
        ambientLightManager = new AmbientLightManager(activity);
        closeTimer = new CloseTimer(this);

        rootView = inflater.inflate(R.layout.fragment_capture, container, false);

        cameraOverlayView = (CameraOverlayView) rootView.findViewById(R.id.fragment_capture_camera_overlay_view);

        zoomSeekBar = (SeekBar)rootView.findViewById(R.id.fragment_capture_sb_zoom);
        zoomSeekBar.getProgressDrawable().setColorFilter(0XFFCCCCCC, PorterDuff.Mode.SRC_IN);
        // SeekBar.getThumb exists only from API 16, so the thumb is tinted only above version 15.
        if(Build.VERSION.SDK_INT > 15) zoomSeekBar.getThumb().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        zoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress maps straight to the camera zoom level; openCamera sets the maximum
                // from the camera's own max zoom.
                if(cameraManager != null){ cameraManager.setZoom(progress);}
            }
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        scanTypeGroup = ((RadioGroup)rootView.findViewById(R.id.fragment_capture_rg_scan_type));
        scanTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Single scan hides Done; any other choice turns on batch mode and shows Done.
                if (checkedId == R.id.fragment_capture_rb_single_scan) {
                    batchMode = false;
                    doneButton.setVisibility(View.GONE);
                } else {
                    batchMode = true;
                    doneButton.setVisibility(View.VISIBLE);
                }
            }
        });

        torchButton = (ImageButton)rootView.findViewById(R.id.fragment_capture_iv_torch);
        torchButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        torchButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (cameraManager != null) {
                            // The state flips before the camera call and the icon follows it; the
                            // white tint is set again after each icon change.
                            torchOn = !torchOn;
                            cameraManager.setTorch(torchOn);
                            if (torchOn) {
                                torchButton.setImageResource(R.drawable.ic_torch_on);
                            } else {
                                torchButton.setImageResource(R.drawable.ic_torch_off);
                            }
                            torchButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                        }
                    }
        });

        macroButton = (ImageButton)rootView.findViewById(R.id.fragment_capture_iv_macro);
        macroButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        macroButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cameraManager != null) {
                        // Turning macro on asks for macro focus; turning it off passes null as the
                        // focus mode.
                        macroOn = !macroOn;
                        if(macroOn){
                            cameraManager.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
                            macroButton.setImageResource(R.drawable.ic_torch_on);
                        }else{
                            macroButton.setImageResource(R.drawable.ic_torch_off);
                            cameraManager.setFocusMode(null);
                        }
                        macroButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                    }
                }
        });

        switchCameraButton = (ImageButton)rootView.findViewById(R.id.fragment_capture_iv_switch_camera);
        switchCameraButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        switchCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current camera is released before a new manager is built for the other side;
                // -1 leaves the manager's default camera id, and the front case uses the
                // front-facing id.
                if (cameraManager != null) {
                    releaseCamera();
                    backCamera = !backCamera;
                    if(backCamera){
                        startCameraFacing(-1);
                    }else{
                        startCameraFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
                    }

                }
            }
        });

        doneButton = (Button)rootView.findViewById(R.id.fragment_capture_but_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves batch mode and shows every collected code. Phones use the main container
                // with both flags true; tablets use the result container with both flags false.
                batchMode = false;
                if(!Defaults.getInstance().isTablet()){
                    CaptureBatchResultFragment.show(MainActivity.getInstance(), scannedCodes, R.id.main_fl_main, true, true);
                }else{
                    CaptureBatchResultFragment.show(MainActivity.getInstance(), scannedCodes, R.id.main_fl_main_result, false, false);
                }
            }
        });

        // With an external callback waiting, only single scans are offered: batch mode is forced
        // off and its controls are hidden.
        if(this.callback != null){
            batchMode = false;
            scanTypeGroup.setVisibility(View.INVISIBLE);
            doneButton.setVisibility(View.GONE);
        }else{
            scanTypeGroup.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Stops the close timer and frees the beep player; surfaceReady is cleared so nothing
        // treats the old surface as live.
        closeTimer.shutdown();
        surfaceReady = false;
        if (beepPlayer != null) {
            beepPlayer.release();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The camera is released on every pause and rebuilt in onResume.
        super.onPause();
        releaseCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        startCamera();
    }

    /**
     * Undoes startCameraFacing and openCamera. It closes the driver, stops light sensing, pauses
     * the close timer, detaches the overlay, and stops the handler, waiting for it to finish. It
     * needs cameraManager to be set, which onResume does before any pause.
     */
    private void releaseCamera() {
        cameraManager.closeDriver();
        ambientLightManager.stop();
        closeTimer.onPause();
        cameraOverlayView.setCameraManager(null);

        if (captureHandler != null) {
            captureHandler.quitSynchronously();
        }

        // With the handler null, scheduleNextScan and deliverResult stop sending until the camera
        // opens again.
        captureHandler = null;

        // If the surface never appeared, the callback added in startCameraFacing is removed so a
        // late surfaceCreated does not open the camera while paused.
        if (!surfaceReady) {
            SurfaceView surfaceView = (SurfaceView) rootView.findViewById(R.id.fragment_capture_preview_view);
            SurfaceHolder surfaceHolder = surfaceView.getHolder();
            surfaceHolder.removeCallback(this);
        }
    }


    private void startCamera(){
        startCameraFacing(-1);
    }

    /**
     * Builds a fresh CameraManager on each start; a cameraId of -1 sets no id. The overlay and
     * preview view get the new manager before the camera opens, and openCamera runs here only when
     * a surface already exists.
     */
    private void startCameraFacing(int cameraId) {
        cameraManager = new CameraManager(activity);
        if(cameraId != -1){
            cameraManager.setCameraId(cameraId);
        }
        ambientLightManager.start(cameraManager);
        closeTimer.onResume();
        cameraOverlayView.setCameraManager(cameraManager);
        previewView = (ManualFocusCameraSurfaceView )rootView.findViewById(R.id.fragment_capture_preview_view);
        previewView.setCameraOverlay(cameraOverlayView);
        previewView.setCaptureFragment(this);
        SurfaceHolder surfaceHolder = previewView.getHolder();
        if (surfaceReady) {
            // The activity was paused but not stopped, so the surface still exists. Therefore
            // surfaceCreated() won't be called, so init the camera here.
            openCamera(surfaceHolder);
        } else {
            // Install the callback and wait for surfaceCreated() to init the camera.
            surfaceHolder.addCallback(this);
        }
    }

    @Override
    public CaptureHandler getHandler() {
        return captureHandler;
    }

    /**
     * Parses the text, updates lastText, stores a history entry and, outside batch mode, opens the
     * screen chosen by screenType: 0 general result, 1 calendar, 2 contact; other counts open
     * nothing. The parser must return at least one url and text, since index 0 is read without a
     * check.
     */
    public void handleResult(Result result, QrDogCommons.QRDOG_BARCODE_FORMAT format, boolean inBatchMode) {
        CodeParserResultData parsed = CodeParser.parseCode(getFragmentActivity(), result.getText(), format, false);
        // A repeated url in batch mode leaves lastText unchanged, and it already equals that url.
        if(lastText.equals(parsed.urls.get(0)) & inBatchMode){
            // Repeated batch scan: keep lastText as it is.
        }else{
            lastText = parsed.urls.get(0);
        }

        // History is written when the history preference is on (default on), and always in batch
        // mode, because the batch list is filled in this same step.
        if(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("pref_history_history", true) || inBatchMode){
            ArrayList<Code> lastCodes = HistoryProvider.getInstance().getAllCodes();

            // Skips the entry when the newest history code has the same url and an origin of 1,
            // so the same code scanned twice in a row is not stored again. Every code stored here
            // gets origin 1.
            if(lastCodes.size() == 0 || !lastCodes.get(0).content.equals(parsed.urls.get(0)) || lastCodes.get(0).origin != 1){
                // Content holds the first parsed url and format holds the first parsed text.
                // formatOrdinal keeps the barcode format as its enum ordinal, and updatedAt is
                // milliseconds since the epoch.
                Code code = new Code();
                code.content = parsed.urls.get(0);
                code.format = parsed.texts.get(0);
                code.origin = 1;
                code.text = parsed.rawText;
                code.formatOrdinal = format.ordinal();
                code.favoriteOrder = 0;
                code.updatedAt = System.currentTimeMillis();
                HistoryProvider.getInstance().addCode(code);
                // A code skipped as a repeat is also kept out of the batch list, so scanning one
                // code twice in a row lists it once.
                scannedCodes.add(code);
            }
        }

        if(!inBatchMode){
            // For example, a parsed contact (screenType 2) opens the contact screen, while any
            // batch scan opens nothing here.
            if(parsed.screenType == 0){
                boolean tablet = Defaults.getInstance().isTablet();
                CaptureResultFragment.showResult(activity, parsed, false, !tablet?R.id.main_fl_main:R.id.main_fl_main_result, !tablet, !tablet);
            }else if(parsed.screenType == 2){
                CreateContactFragment.show(CreateContactFragment.newInstance(parsed), this.getFragmentManager(), activity);
            }else if(parsed.screenType == 1){
                CalendarResultFragment.show(CalendarResultFragment.newInstance(parsed), this.getFragmentManager(), activity);
            }
        }
    }

    /**
     * A null holder is only logged, and openCamera then throws IllegalStateException. The
     * surfaceReady check keeps a repeated callback from opening the camera twice.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (holder == null) {
            Log.e(TAG, "*** WARNING *** surfaceCreated() gave us a null surface!");
        }
        if (!surfaceReady) {
            surfaceReady = true;
            openCamera(holder);
        }
    }

    /**
     * Clearing the flag makes the next start wait for a new surfaceCreated instead of opening on a
     * surface that is gone.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

}
