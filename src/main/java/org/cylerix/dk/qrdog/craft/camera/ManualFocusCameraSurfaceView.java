/*
 * Camera preview surface that reacts to a finished tap by asking the capture fragment to reset
 * focus and returning the overlay to its plain viewfinder; both collaborators come in through
 * setters and are skipped while still null.
 */
package org.cylerix.dk.qrdog.craft.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;

import org.cylerix.dk.qrdog.CaptureFragment;
import org.cylerix.dk.qrdog.customwidget.CameraOverlayView;

/**
 * The camera preview surface: a tap focuses the camera again and clears the overlay.
 */
public class ManualFocusCameraSurfaceView extends SurfaceView {

    private CameraOverlayView cameraOverlay;
    private CaptureFragment captureFragment;

    public ManualFocusCameraSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraOverlay(CameraOverlayView cameraOverlay) {
        this.cameraOverlay = cameraOverlay;
    }

    public void setCaptureFragment(CaptureFragment captureFragment) {
        this.captureFragment = captureFragment;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the finger lift acts, so one tap triggers one focus reset rather than one per down
        // or move event.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (captureFragment != null) {
                captureFragment.resetFocus();
            }
            if (cameraOverlay != null) {
                cameraOverlay.refresh();
            }
            // Reports the tap as a click so accessibility click handling matches the touch
            // handling.
            performClick();
        }
        // Consuming every action, including ACTION_DOWN, is what keeps the later ACTION_UP of the
        // gesture coming to this view.
        return true;
    }
}
