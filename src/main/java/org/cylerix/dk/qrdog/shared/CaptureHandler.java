package org.cylerix.dk.qrdog.shared;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

import org.cylerix.dk.qrdog.CaptureFragment;
import org.cylerix.dk.qrdog.craft.camera.CameraManager;

/**
 * The capture screen's decode loop: starting it starts the preview and asks for the first frame,
 * which the camera hands to the decode thread. Messages: 0 next decode (the next preview frame
 * goes to the decode thread), 1 decoded (obj = Result), 2 failed.
 */
public final class CaptureHandler extends Handler {

    private final CaptureFragment fragment;
    private final CameraManager cameraManager;
    private final DecodeThread decodeThread;
    private boolean running;

    public CaptureHandler(CaptureFragment fragment, CameraManager cameraManager) {
        super(Looper.getMainLooper());
        this.fragment = fragment;
        this.cameraManager = cameraManager;
        decodeThread = new DecodeThread(fragment, new ResultPointCallback() {
            @Override
            public void foundPossibleResultPoint(ResultPoint point) {
            }
        });
        decodeThread.start();
        running = true;

        cameraManager.startPreview();
        cameraManager.requestPreviewFrame(decodeThread.getHandler(), 0);
    }

    @Override
    public void handleMessage(Message message) {
        if (!running) {
            return;
        }
        switch (message.what) {
            case 0:
                fragment.resetCapture();
                cameraManager.requestPreviewFrame(decodeThread.getHandler(), 0);
                break;
            case 1:
                fragment.onBarcodeDecoded((Result) message.obj, null, 1.0f);
                break;
            case 2:
                fragment.onBarcodeDecoded(null, null, 0.0f);
                break;
        }
    }

    /**
     * Stops the preview and the decode thread, waiting up to 500 ms for it, and drops every queued
     * message so nothing reaches the fragment afterwards.
     */
    public void quitSynchronously() {
        running = false;
        cameraManager.stopPreview();
        Message.obtain(decodeThread.getHandler(), 0).sendToTarget();
        try {
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            // continue
        }
        removeMessages(0);
        removeMessages(1);
        removeMessages(2);
    }
}
