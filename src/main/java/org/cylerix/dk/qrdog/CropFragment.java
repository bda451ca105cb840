/*
 * CropFragment reads the image named by the "uri" argument at reduced size and hands it to
 * CropView. On OK it asks CropView for the pixels under the box, writes them as a PNG into the
 * cache directory and passes that File to the target fragment. CropView keeps the box in image
 * pixel coordinates. Drags and pinches arrive in view pixels and are divided by the fit scale
 * before setBox clamps them. onDraw maps the box back to view pixels on every draw, so the box
 * follows any change in view size.
 */
package org.cylerix.dk.qrdog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.cylerix.dk.barkcode.R;
import org.cylerix.dk.qrdog.shared.Defaults;

/**
 * Shows the picked image with a box the user moves (drag) and scales (pinch). OK writes the part
 * in the box to a file and hands it to the target fragment as onActivityResult(request code,
 * RESULT_OK, Intent with extra "file"); Cancel just closes the screen.
 */
public class CropFragment extends BaseFragment {

    /**
     * Set in onCreateView; saveCrop reads the box from it.
     */
    private CropView cropView;

    /**
     * The uri goes into the arguments rather than a field, so it is still there when the fragment
     * is recreated.
     */
    public static CropFragment newInstance(Uri uri) {
        CropFragment fragment = new CropFragment();
        Bundle args = new Bundle();
        args.putParcelable("uri", uri);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_crop, container, false);
        cropView = view.findViewById(R.id.fragment_crop_cv_image);
        // loadBitmap may return null; CropView then draws nothing and ignores touches, and OK
        // produces no file.
        cropView.setBitmap(loadBitmap((Uri) getArguments().getParcelable("uri")));

        view.findViewById(R.id.fragment_crop_but_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        view.findViewById(R.id.fragment_crop_but_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The file is written before the back stack is popped. A result goes out only when
                // both the file and a target fragment exist, so a failed save just closes the
                // screen.
                File file = saveCrop();
                close();
                Fragment target = getTargetFragment();
                if (file != null && target != null) {
                    Intent data = new Intent();
                    data.putExtra("file", file);
                    target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
                }
            }
        });
        return view;
    }

    private void close() {
        if (getFragmentManager() != null) {
            getFragmentManager().popBackStack();
        }
    }

    /** The image scaled down to about 1280 pixels, or null when it can't be read. */
    private Bitmap loadBitmap(Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the image bounds, not the pixels, so the sample size can
            // be chosen before any memory is spent on the full image.
            options.inJustDecodeBounds = true;
            InputStream in = activity.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            // Uses the bounds from the first pass and a 1280x1280 target. The stream is opened a
            // second time below because the first pass has already consumed it.
            options.inSampleSize = Defaults.calculateInSampleSize(options, 1280, 1280);
            options.inJustDecodeBounds = false;
            in = activity.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            return bitmap;
        } catch (IOException | RuntimeException ex) {
            Log.w("CropFragment", "cannot read " + uri, ex);
            return null;
        }
    }

    private File saveCrop() {
        Bitmap cropped = cropView.getCroppedBitmap();
        if (cropped == null) {
            return null;
        }
        // The file name is the same every time, so each crop replaces the previous file.
        File file = new File(activity.getCacheDir(), "crop.png");
        try {
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so the quality value of 100 has no effect on it.
            cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            return file;
        } catch (IOException ex) {
            Log.w("CropFragment", "cannot write " + file, ex);
            return null;
        }
    }

    /**
     * Draws the image fitted into the view and the crop box over it; the box is kept in image
     * pixels and always stays inside the image.
     */
    public static class CropView extends View {

        /**
         * Smallest side of the box in image pixels; a pinch can shrink the box no further than
         * this.
         */
        private static final float MIN_BOX = 32f;

        private final Paint maskPaint = new Paint();
        private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final ScaleGestureDetector scaleDetector;
        private Bitmap bitmap;
        /**
         * The box in image pixels. setBox is the only writer after setBitmap.
         */
        private final RectF box = new RectF();
        /**
         * Where the image is drawn, in view pixels. The same RectF is reused on each draw.
         */
        private final RectF shown = new RectF();
        /**
         * Last pointer position in view pixels, used to turn a move event into a drag delta.
         */
        private float lastX;
        private float lastY;

        public CropView(Context context, AttributeSet attrs) {
            super(context, attrs);
            maskPaint.setColor(0x99000000);
            boxPaint.setColor(0xFFFFFFFF);
            boxPaint.setStyle(Paint.Style.STROKE);
            // The stroke is 2 dp wide, converted to pixels with the screen density.
            boxPaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
            scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    float factor = detector.getScaleFactor();
                    // The box scales around its centre. Example: an 800x600 box centred at
                    // (640,480) with factor 1.1 becomes 880x660 with its top-left at (200,150),
                    // before setBox clamps it.
                    float halfW = box.width() * factor / 2;
                    float halfH = box.height() * factor / 2;
                    setBox(box.centerX() - halfW, box.centerY() - halfH, halfW * 2, halfH * 2);
                    return true;
                }
            });
        }

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            // With a null bitmap the box keeps its old value, and drawing and touch are disabled.
            if (bitmap != null) {
                // starts on the middle 80% of the image
                box.set(bitmap.getWidth() * 0.1f, bitmap.getHeight() * 0.1f,
                        bitmap.getWidth() * 0.9f, bitmap.getHeight() * 0.9f);
            }
            invalidate();
        }

        /** Moves/sizes the box, keeping it inside the image. */
        void setBox(float left, float top, float width, float height) {
            // Width and height are clamped first, so the position range below uses the final size.
            // Example: in a 1280x960 image, a 400-wide box asked for at left 1000 ends at left
            // 880.
            width = Math.max(MIN_BOX, Math.min(width, bitmap.getWidth()));
            height = Math.max(MIN_BOX, Math.min(height, bitmap.getHeight()));
            left = Math.max(0, Math.min(left, bitmap.getWidth() - width));
            top = Math.max(0, Math.min(top, bitmap.getHeight() - height));
            box.set(left, top, left + width, top + height);
            invalidate();
        }

        public Bitmap getCroppedBitmap() {
            if (bitmap == null) {
                return null;
            }
            Rect crop = new Rect();
            box.round(crop);
            // Trims the rounded rectangle to the bitmap bounds before createBitmap, which needs a
            // rectangle inside the source.
            crop.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            return Bitmap.createBitmap(bitmap, crop.left, crop.top, crop.width(), crop.height());
        }

        private float scale() {
            // The image is fitted whole into the view. Example: a view of 1080x1500 and an image
            // of 1280x960 give min(0.84375, 1.5625) = 0.84375.
            return Math.min(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Before layout the width is 0 and there is nothing to fit.
            if (bitmap == null || getWidth() == 0) {
                return;
            }
            float scale = scale();
            // The image is centred in the leftover space. In the example above it is drawn
            // 1080x810 with offsetY = (1500 - 810) / 2 = 345.
            float offsetX = (getWidth() - bitmap.getWidth() * scale) / 2;
            float offsetY = (getHeight() - bitmap.getHeight() * scale) / 2;
            shown.set(offsetX, offsetY, offsetX + bitmap.getWidth() * scale, offsetY + bitmap.getHeight() * scale);
            canvas.drawBitmap(bitmap, null, shown, null);

            RectF shownBox = new RectF(offsetX + box.left * scale, offsetY + box.top * scale,
                    offsetX + box.right * scale, offsetY + box.bottom * scale);
            // Four strips darken everything outside the box: full width above it, left and right
            // of it, and full width below it.
            canvas.drawRect(0, 0, getWidth(), shownBox.top, maskPaint);
            canvas.drawRect(0, shownBox.top, shownBox.left, shownBox.bottom, maskPaint);
            canvas.drawRect(shownBox.right, shownBox.top, getWidth(), shownBox.bottom, maskPaint);
            canvas.drawRect(0, shownBox.bottom, getWidth(), getHeight(), maskPaint);
            canvas.drawRect(shownBox, boxPaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (bitmap == null || getWidth() == 0) {
                return false;
            }
            // Every event goes to the scale detector first so it can follow two-finger gestures.
            scaleDetector.onTouchEvent(event);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = event.getX();
                    lastY = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Drags count only with one finger and no pinch in progress. Example: at scale
                    // 0.84375 a 27-pixel finger move shifts the box by 32 image pixels.
                    if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                        float scale = scale();
                        setBox(box.left + (event.getX() - lastX) / scale, box.top + (event.getY() - lastY) / scale,
                                box.width(), box.height());
                    }
                    // The last position is updated on every move, even when no drag is applied, so
                    // the box does not jump when one finger lifts after a pinch.
                    lastX = event.getX();
                    lastY = event.getY();
                    break;
            }
            // Returning true keeps the rest of the gesture coming to this view.
            return true;
        }
    }
}
