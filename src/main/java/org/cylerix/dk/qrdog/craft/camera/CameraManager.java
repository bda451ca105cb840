/*
 * Holds at most one Camera. The usual order is openDriver on a surface, startPreview, repeated
 * requestPreviewFrame calls, then stopPreview and closeDriver. Each request arms a one-shot
 * callback that sends one frame to the given Handler, so the decoder asks for the next frame only
 * when it is ready. Zoom, torch, focus mode and tap-to-focus each read the current Parameters,
 * change them and write them back. Apart from setCameraId and the framing helpers, the methods are
 * synchronized on the instance, and most of them do nothing when no camera is open.
 */
package org.cylerix.dk.qrdog.craft.camera;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives the android.hardware.Camera of the capture screen: opens it on a surface, runs the
 * preview, hands single preview frames to the decode thread and sets zoom, torch and focus.
 */
public final class CameraManager {

    /** Side of the square viewfinder, as a part of the shorter preview side. */
    public static final float FRAME_FRACTION = 0.75f;

    private final Context context;
    /**
     * -1 opens the default camera; displayOrientation then uses camera 0 for its information.
     */
    private int cameraId = -1;
    private Camera camera;
    /**
     * Keeps start and stop from being repeated, and gates frame requests and autofocus, which need
     * a running preview.
     */
    private boolean previewing;
    /**
     * Read back from the camera after the parameters are applied. The width and height go out with
     * every frame as arg1 and arg2.
     */
    private int previewWidth;
    private int previewHeight;
    /**
     * Set by requestPreviewFrame and cleared after one frame, or by stopPreview or closeDriver.
     */
    private Handler previewHandler;
    private int previewMessage;

    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // The handler is taken and cleared together, so one request yields at most one
            // message.
            Handler handler = previewHandler;
            previewHandler = null;
            if (handler != null) {
                handler.obtainMessage(previewMessage, previewWidth, previewHeight, data).sendToTarget();
            }
        }
    };

    /**
     * The focus result is not used; autoFocus only needs a callback to run.
     */
    private final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
        }
    };

    public CameraManager(Context context) {
        this.context = context;
    }

    /** Picks the camera to open; without a call the default (back) camera opens. */
    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
    }

    public synchronized boolean isOpen() {
        return camera != null;
    }

    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        Camera theCamera = camera;
        if (theCamera == null) {
            theCamera = cameraId >= 0 ? Camera.open(cameraId) : Camera.open();
            // Camera.open() returns null when the device has no back-facing camera; the caller
            // then gets an IOException.
            if (theCamera == null) {
                throw new IOException("Camera could not be opened");
            }
            camera = theCamera;
        }
        // The surface and orientation are set on every call, also when the camera is already open,
        // so an open camera can move to a new surface.
        theCamera.setPreviewDisplay(holder);
        theCamera.setDisplayOrientation(displayOrientation());

        Camera.Parameters parameters = theCamera.getParameters();
        Camera.Size size = bestPreviewSize(parameters);
        if (size != null) {
            parameters.setPreviewSize(size.width, size.height);
        }
        String focusMode = defaultFocusMode(parameters);
        if (focusMode != null) {
            parameters.setFocusMode(focusMode);
        }
        theCamera.setParameters(parameters);

        // The size actually in use. It is the camera's own default when bestPreviewSize found
        // nothing.
        Camera.Size previewSize = theCamera.getParameters().getPreviewSize();
        previewWidth = previewSize.width;
        previewHeight = previewSize.height;
    }

    public synchronized void closeDriver() {
        if (camera != null) {
            // The state is reset along with the release, so a later openDriver starts clean and a
            // pending frame request is dropped.
            camera.release();
            camera = null;
            previewing = false;
            previewHandler = null;
        }
    }

    public synchronized void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
            // Autofocus starts only after the preview runs, because the camera focuses only during
            // preview.
            restartAutoFocus();
        }
    }

    public synchronized void stopPreview() {
        if (camera != null && previewing) {
            // The callback is removed before stopping, so no armed frame arrives after the stop.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
        previewHandler = null;
    }

    /**
     * The next preview frame goes to the handler as message `what` with the frame in obj and the
     * preview width and height in arg1/arg2.
     */
    public synchronized void requestPreviewFrame(Handler handler, int what) {
        if (camera != null && previewing) {
            previewHandler = handler;
            previewMessage = what;
            // Only the next frame is delivered; the caller must call again for each further frame.
            camera.setOneShotPreviewCallback(previewCallback);
        }
    }

    /** 0 when the camera reports no zoom. */
    public synchronized int getMaxZoom() {
        if (camera == null) {
            return 0;
        }
        Camera.Parameters parameters = camera.getParameters();
        return parameters.isZoomSupported() ? parameters.getMaxZoom() : 0;
    }

    public synchronized void setZoom(int zoom) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        if (parameters.isZoomSupported()) {
            // The zoom is clamped to the camera's range. Example: with a maximum of 30, a request
            // of 45 sets 30 and a request of -3 sets 0.
            parameters.setZoom(Math.max(0, Math.min(zoom, parameters.getMaxZoom())));
            camera.setParameters(parameters);
        }
    }

    public synchronized void setTorch(boolean on) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        String mode = on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        List<String> supported = parameters.getSupportedFlashModes();
        // The parameters are written only when the mode is supported and differs from the current
        // one, so repeated sensor readings cause no camera calls.
        if (supported != null && supported.contains(mode) && !mode.equals(parameters.getFlashMode())) {
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        }
    }

    /** Sets a focus mode such as macro; null goes back to the default continuous/auto focus. */
    public synchronized void setFocusMode(String focusMode) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        if (focusMode == null) {
            // If the default is also null, the focus mode is left unchanged.
            focusMode = defaultFocusMode(parameters);
        }
        List<String> supported = parameters.getSupportedFocusModes();
        if (focusMode != null && supported != null && supported.contains(focusMode)) {
            // A running focus is cancelled before the mode changes under it.
            camera.cancelAutoFocus();
            parameters.setFocusMode(focusMode);
            camera.setParameters(parameters);
            restartAutoFocus();
        }
    }

    /** Runs one auto focus again in the modes that need it (auto, macro). */
    public synchronized void restartAutoFocus() {
        if (camera == null || !previewing) {
            return;
        }
        String mode = camera.getParameters().getFocusMode();
        // Continuous modes focus by themselves; only auto and macro need an explicit autoFocus
        // call.
        if (Camera.Parameters.FOCUS_MODE_AUTO.equals(mode) || Camera.Parameters.FOCUS_MODE_MACRO.equals(mode)) {
            camera.cancelAutoFocus();
            camera.autoFocus(autoFocusCallback);
        }
    }

    /**
     * Focuses (and meters) on the area under a touch: the touch size around x/y on the view,
     * turned into the camera's -1000..1000 area space, then one auto focus.
     */
    public synchronized void focusOnTouch(SurfaceView view, float x, float y, float major, float minor) {
        if (camera == null || view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        // Example: on a 1080x1920 view, a touch at (540,960) with major 100 and minor 80 gives
        // half sizes max(50, 92)=92 and max(50, 41)=50 and a centre of (0,0), so the area is
        // (-92,-50)-(92,50).
        int halfWidth = (int) Math.max(50, major * 1000f / view.getWidth());
        int halfHeight = (int) Math.max(50, minor * 1000f / view.getHeight());
        int centerX = (int) (x * 2000f / view.getWidth()) - 1000;
        int centerY = (int) (y * 2000f / view.getHeight()) - 1000;
        Rect rect = new Rect(clampArea(centerX - halfWidth), clampArea(centerY - halfHeight),
                clampArea(centerX + halfWidth), clampArea(centerY + halfHeight));
        List<Camera.Area> areas = new ArrayList<>();
        // 1000 is the highest weight a Camera.Area accepts.
        areas.add(new Camera.Area(rect, 1000));

        Camera.Parameters parameters = camera.getParameters();
        // A maximum of 0 means the camera takes no focus or metering areas, so none are set.
        if (parameters.getMaxNumFocusAreas() > 0) {
            parameters.setFocusAreas(areas);
        }
        if (parameters.getMaxNumMeteringAreas() > 0) {
            parameters.setMeteringAreas(areas);
        }
        List<String> supported = parameters.getSupportedFocusModes();
        if (supported != null && supported.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            // Auto mode makes autoFocus below run one focus pass on the area. The mode stays until
            // setFocusMode(null) brings back the default.
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        camera.cancelAutoFocus();
        camera.setParameters(parameters);
        if (previewing) {
            camera.autoFocus(autoFocusCallback);
        }
    }

    /**
     * The viewfinder square in the middle of the frame, in frame coordinates.
     */
    public Rect getFramingRect(int width, int height) {
        // Example: a 1920x1080 frame gives a side of 810 and a square from (555,135) to
        // (1365,945).
        int side = (int) (Math.min(width, height) * FRAME_FRACTION);
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        return new Rect(left, top, left + side, top + side);
    }

    /** A luminance source of the viewfinder part of a preview frame (Y plane first). */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height, boolean invert) {
        Rect rect = getFramingRect(width, height);
        // Only the viewfinder square of the frame is decoded. The last argument is ZXing's
        // reverseHorizontal flag, so true mirrors the crop left to right.
        return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top,
                rect.width(), rect.height(), invert);
    }

    private static int clampArea(int value) {
        // Camera focus and metering areas use coordinates from -1000 to 1000.
        return Math.max(-1000, Math.min(1000, value));
    }

    private static String defaultFocusMode(Camera.Parameters parameters) {
        List<String> supported = parameters.getSupportedFocusModes();
        if (supported == null) {
            return null;
        }
        // Continuous picture focus is preferred, then auto. Null leaves the camera's current mode
        // in place.
        if (supported.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            return Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
        }
        if (supported.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            return Camera.Parameters.FOCUS_MODE_AUTO;
        }
        return null;
    }

    /** The largest preview size of at most 1920x1080 pixels. */
    private static Camera.Size bestPreviewSize(Camera.Parameters parameters) {
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        Camera.Size best = null;
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                // Only sizes of at most 2,073,600 pixels count, so 2560x1440 is skipped. Between
                // sizes of equal area the first one listed wins.
                if (size.width * size.height <= 1920 * 1080
                        && (best == null || size.width * size.height > best.width * best.height)) {
                    best = size;
                }
            }
        }
        return best;
    }

    /** Rotates the preview to the screen as the camera's mounting and facing require. */
    private int displayOrientation() {
        int degrees = 0;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        int id = Math.max(cameraId, 0);
        if (id >= Camera.getNumberOfCameras()) {
            // For a camera id the device does not report, the camera is treated as mounted at 90
            // degrees.
            return (90 - degrees + 360) % 360;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(id, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // A front camera's preview is mirrored, so the rotation is added and then subtracted
            // from 360. Example: orientation 270 with the screen at 0 gives 90.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        // Example: a back camera with orientation 90 and the screen turned to 90 gives 0.
        return (info.orientation - degrees + 360) % 360;
    }
}
