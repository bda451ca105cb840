package org.cylerix.dk.qrdog.shared;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Decodes luminance data off the UI thread. Message 0 with the bytes in obj and the width and
 * height in arg1/arg2 decodes them; message 0 with no obj quits. Each decode answers the capture
 * interface's handler with 1 (obj = Result) or 2 (nothing found).
 */
public final class DecodeThread extends Thread {

    private final ICaptureInterface captureInterface;
    private final MultiFormatReader reader = new MultiFormatReader();
    private final CountDownLatch handlerReady = new CountDownLatch(1);
    private Handler handler;

    public DecodeThread(ICaptureInterface captureInterface, ResultPointCallback resultPointCallback) {
        super("DecodeThread");
        this.captureInterface = captureInterface;
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, resultPointCallback);
        reader.setHints(hints);
    }

    /**
     * Waits until the thread's looper runs, so messages are never sent to a missing handler.
     */
    public Handler getHandler() {
        try {
            handlerReady.await();
        } catch (InterruptedException e) {
            // continue: the handler is set before the latch opens
        }
        return handler;
    }

    @Override
    public void run() {
        Looper.prepare();
        handler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (message.what != 0) {
                    return;
                }
                if (message.obj == null) {
                    Looper.myLooper().quit();
                } else {
                    decode((byte[]) message.obj, message.arg1, message.arg2);
                }
            }
        };
        handlerReady.countDown();
        Looper.loop();
    }

    private void decode(byte[] data, int width, int height) {
        Result result = null;
        PlanarYUVLuminanceSource source = captureInterface.buildLuminanceSource(data, width, height, false);
        if (source != null) {
            try {
                result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            } catch (ReaderException re) {
                // no code in this frame
            } finally {
                reader.reset();
            }
        }
        Handler target = captureInterface.getHandler();
        if (target != null) {
            if (result != null) {
                Message.obtain(target, 1, result).sendToTarget();
            } else {
                Message.obtain(target, 2).sendToTarget();
            }
        }
    }
}
