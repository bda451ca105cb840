/*
 * Overlay drawn above the camera preview that masks everything outside the framing rectangle the
 * camera manager computes for the view's current size, then strokes that rectangle. The found
 * field picks the stroke colour; setFound and refresh change it and invalidate so onDraw repaints.
 * Until a camera manager is set, the whole view is masked.
 */
package org.cylerix.dk.qrdog.customwidget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import org.cylerix.dk.qrdog.craft.camera.CameraManager;

/**
 * Drawn over the camera preview: dims everything but the viewfinder square and frames it; after a
 * find the frame takes the colour of the format found (0 QR, 1 Data Matrix, 2 Aztec, 3 other).
 */
public class CameraOverlayView extends View {

    private static final int[] FOUND_COLORS = {0xFF4CAF50, 0xFF2196F3, 0xFFFF9800, 0xFFFFEB3B};

    private final Paint maskPaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CameraManager cameraManager;
    /**
     * -1 means nothing found yet; onDraw treats it, and any other index outside FOUND_COLORS, as
     * the default frame colour.
     */
    private int found = -1;

    public CameraOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maskPaint.setColor(0x60000000);
        framePaint.setStyle(Paint.Style.STROKE);
        // Stroke is 4 dp converted with the screen density, e.g. 12 px at density 3.
        framePaint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
    }

    public void setCameraManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
        invalidate();
    }

    /** Back to the plain viewfinder. */
    public void refresh() {
        found = -1;
        invalidate();
    }

    public void setFound(int found) {
        this.found = found;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        if (cameraManager == null) {
            canvas.drawRect(0, 0, width, height, maskPaint);
            return;
        }
        // Recomputed on every draw from the current view size, so a resize moves the frame with
        // it.
        Rect frame = cameraManager.getFramingRect(width, height);
        // Four bands that do not overlap: top and bottom span the full width, and the left and
        // right strips only cover the frame's height, so the frame interior stays unmasked.
        canvas.drawRect(0, 0, width, frame.top, maskPaint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, maskPaint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, maskPaint);
        canvas.drawRect(0, frame.bottom, width, height, maskPaint);

        // The bounds check makes setFound(4) or refresh's -1 fall back to the default colour
        // instead of indexing past the array.
        framePaint.setColor(found >= 0 && found < FOUND_COLORS.length ? FOUND_COLORS[found] : 0xFFFFFFFF);
        canvas.drawRect(frame, framePaint);
    }
}
