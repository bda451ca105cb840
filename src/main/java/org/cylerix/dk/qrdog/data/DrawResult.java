/*
 * Turns a ZXing BitMatrix into a compact string of 0s and 1s, and later into an RGB_565 bitmap
 * with a border in the background colour. fromMatrix must run first, or the fields must be set by
 * hand, because toBitmap reads width, height and bits. The colours come from the shared
 * preferences fg_color and bg_color, black on white by default.
 */
package org.cylerix.dk.qrdog.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;

import java.io.Serializable;

import org.cylerix.dk.qrdog.shared.Defaults;

public class DrawResult implements Serializable {
    /**
     * Transient, so it is not serialized; after deserialization getBitmap returns null until
     * toBitmap or setBitmap runs.
     */
    private transient Bitmap bitmap;
    private int[] pixels;
    BarcodeFormat format;

    public int width;
    public int height;
    public int margin;
    public String bits;
    public String title;
    public String subtitle;

    public DrawResult(BarcodeFormat format) {
        this.format = format;
    }

    public static DrawResult fromMatrix(final BarcodeFormat format, final BitMatrix matrix) {
        DrawResult result = new DrawResult(format);
        result.width = matrix.getWidth();
        result.height = matrix.getHeight();
        result.bits = "";
        StringBuilder bitBuilder = new StringBuilder();
        // Row-major, with y as the outer loop, so a 2x2 matrix with only (0,0) and (1,1) set gives
        // 1001.
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                bitBuilder.append(matrix.get(x, y) ? "1" : "0");
            }
        }
        result.bits = bitBuilder.toString();
        return result;
    }

    public Bitmap toBitmap(Context context) {
        SharedPreferences prefs = Defaults.getInstance().getPreferences();
        int fg = prefs.getInt("fg_color", Color.BLACK);
        int bg = prefs.getInt("bg_color", Color.WHITE);
        char[] chars = bits.toCharArray();
        // extra is the border on each side in pixels; if it comes to 20, a 21x21 matrix becomes a
        // 61x61 bitmap.
        int extra = (int)Defaults.dpToPx(context, 10.0F);
        int paddedWidth = width + extra + extra;
        int paddedHeight = height + extra + extra;

        pixels = new int[paddedWidth * paddedHeight];
        int topMarginIdx = extra * paddedWidth + extra;
        int botMarginIdx = pixels.length - topMarginIdx;
        int k = 0;
        for (int i = 0; i < paddedHeight; i++) {
            int rowStartIdx    = i * paddedWidth;
            int colStartMarIdx = rowStartIdx + extra;
            int rowEndMarIdx   = rowStartIdx + paddedWidth - extra;
            for (int j = 0; j < paddedWidth; j++) {
                int curIdx = rowStartIdx + j;
                // True only for rows extra to extra+height-1 and columns extra to extra+width-1.
                // The second test holds once i reaches extra, and botMarginIdx cuts off the bottom
                // border rows. That makes width*height cells, so bits must be at least that long.
                if ( curIdx >= colStartMarIdx && colStartMarIdx >= topMarginIdx
                        && curIdx < rowEndMarIdx && curIdx < botMarginIdx) {
                    // ASCII 1 is odd and 0 is even, so the low bit picks foreground or background.
                    pixels[curIdx] = (chars[k++] & 1) > 0 ? fg : bg;
                } else {
                    pixels[curIdx] = bg;
                }
            }
        }
        bitmap = Bitmap.createBitmap(paddedWidth, paddedHeight, Bitmap.Config.RGB_565);
        bitmap.setPixels(pixels, 0, paddedWidth, 0, 0, paddedWidth, paddedHeight);
        return bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public BarcodeFormat getFormat() {
        return format;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
