package org.cylerix.dk.qrdog.shared;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;

import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;

/**
 * A screen that decodes codes: the decode thread builds its luminance source here and answers
 * to the handler this returns.
 */
public interface ICaptureInterface {

    void onBarcodeDecoded(Result result, Bitmap barcode, float scaleFactor);

    Activity getHostActivity();

    Handler getHandler();

    PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height, boolean invert);

    void resetCapture();
}
