/*
 * Parses the vector XML text once in the constructor into parallel lists of paths and fill
 * colours, and draw replays them through a canvas transform that maps viewport units onto the
 * bounds. The vector tag sets the intrinsic size and the viewport; each path tag that has both
 * fillColor and pathData adds one entry, others are skipped. parsePath splits pathData with TOKEN
 * and walks the tokens as a command stream, and any parse error leaves the constructor as
 * IllegalArgumentException. toBitmap renders through draw at a requested size.
 */
package org.cylerix.dk.qrdog.shared.vector;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Drawable drawn from the text of an Android vector XML (as CreateFragment builds it): the
 * vector's width/height (dp) and viewport, and its filled paths (fillColor, pathData with the
 * M/L/H/V/Z commands, absolute or relative), scaled from the viewport to the bounds.
 */
public class VectorDrawable extends Drawable {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    /**
     * Matches one command letter or one number, signed, with optional fraction and exponent, so
     * "M1-2.5e1" splits into M, 1 and -2.5e1; spaces and commas are never matched and so act only
     * as separators.
     */
    private static final Pattern TOKEN = Pattern.compile("[MmLlHhVvZz]|[-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?");

    /**
     * Parallel to colors: entry i of colors fills entry i of paths.
     */
    private final ArrayList<Path> paths = new ArrayList<Path>();
    private final ArrayList<Integer> colors = new ArrayList<Integer>();
    private final Paint paint = new Paint();
    /**
     * -1 is the Drawable value for no intrinsic size, kept when the vector has no width or height.
     */
    private int intrinsicWidth = -1;
    private int intrinsicHeight = -1;
    /**
     * draw divides by these; they stay 1 when no vector tag is seen.
     */
    private float viewportWidth = 1;
    private float viewportHeight = 1;
    private int alpha = 255;

    public VectorDrawable(Resources resources, String vectorXml) {
        paint.setStyle(Paint.Style.FILL);
        // With anti-aliasing off, the edges of the filled shapes stay hard instead of blending
        // into the background.
        paint.setAntiAlias(false);
        try {
            XmlPullParser parser = Xml.newPullParser();
            // Namespace processing is needed for getAttributeValue(ANDROID_NS, ...) to find the
            // android: attributes.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(new StringReader(vectorXml));
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG)
                    continue;
                if ("vector".equals(parser.getName())) {
                    intrinsicWidth = dimension(resources, parser.getAttributeValue(ANDROID_NS, "width"));
                    intrinsicHeight = dimension(resources, parser.getAttributeValue(ANDROID_NS, "height"));
                    // A vector tag without viewportWidth or viewportHeight makes parseFloat throw,
                    // which the catch below turns into IllegalArgumentException.
                    viewportWidth = Float.parseFloat(parser.getAttributeValue(ANDROID_NS, "viewportWidth"));
                    viewportHeight = Float.parseFloat(parser.getAttributeValue(ANDROID_NS, "viewportHeight"));
                } else if ("path".equals(parser.getName())) {
                    String fill = parser.getAttributeValue(ANDROID_NS, "fillColor");
                    String data = parser.getAttributeValue(ANDROID_NS, "pathData");
                    if (fill != null && data != null) {
                        // Color.parseColor accepts forms such as #RRGGBB and #AARRGGBB and throws
                        // on text it cannot read.
                        colors.add(Color.parseColor(fill));
                        paths.add(parsePath(data));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid vector XML", e);
        }
    }

    /**
     * Converts a size attribute to whole pixels: "24dp" is scaled by display density (24 at
     * density 1, 72 at density 3), "48px" and "48" both give 48, null gives -1, and fractions are
     * cut off by the int cast.
     */
    private static int dimension(Resources resources, String value) {
        if (value == null)
            return -1;
        if (value.endsWith("dp"))
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    Float.parseFloat(value.substring(0, value.length() - 2)), resources.getDisplayMetrics());
        if (value.endsWith("px"))
            value = value.substring(0, value.length() - 2);
        return (int) Float.parseFloat(value);
    }

    private static Path parsePath(String data) {
        Path path = new Path();
        Matcher m = TOKEN.matcher(data);
        ArrayList<String> tokens = new ArrayList<String>();
        while (m.find())
            tokens.add(m.group());
        // Current point and start of the subpath; Z moves the current point back to the start, so
        // following relative commands count from there.
        float x = 0, y = 0, startX = 0, startY = 0;
        // Starting as M makes numbers that come before any letter act as a move.
        char command = 'M';
        int i = 0;
        while (i < tokens.size()) {
            String t = tokens.get(i);
            // A letter only sets the command; each further group of numbers repeats it, so "L1 1 2
            // 2" draws two lines.
            if (Character.isLetter(t.charAt(0))) {
                command = t.charAt(0);
                i++;
                if (command == 'Z' || command == 'z') {
                    path.close();
                    x = startX;
                    y = startY;
                }
                continue;
            }
            boolean relative = Character.isLowerCase(command);
            switch (Character.toUpperCase(command)) {
                case 'M':
                case 'L': {
                    // Example: "m1 1 2 0" moves to (1,1), and the second pair, now a relative l,
                    // draws a line to (3,1).
                    float nx = Float.parseFloat(tokens.get(i++));
                    float ny = Float.parseFloat(tokens.get(i++));
                    x = relative ? x + nx : nx;
                    y = relative ? y + ny : ny;
                    if (Character.toUpperCase(command) == 'M') {
                        path.moveTo(x, y);
                        startX = x;
                        startY = y;
                        // Further pairs after a move are lines.
                        command = relative ? 'l' : 'L';
                    } else {
                        path.lineTo(x, y);
                    }
                    break;
                }
                case 'H': {
                    float nx = Float.parseFloat(tokens.get(i++));
                    x = relative ? x + nx : nx;
                    path.lineTo(x, y);
                    break;
                }
                case 'V': {
                    float ny = Float.parseFloat(tokens.get(i++));
                    y = relative ? y + ny : ny;
                    path.lineTo(x, y);
                    break;
                }
                // Only Z or z can reach here, when numbers follow them, since every other letter
                // TOKEN matches has a case; a missing number for M, L, H or V throws from
                // tokens.get instead.
                default:
                    throw new IllegalArgumentException("Unsupported path command " + command);
            }
        }
        return path;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // save and restoreToCount undo the translate and scale, so the caller's canvas keeps its
        // matrix.
        int save = canvas.save();
        canvas.translate(bounds.left, bounds.top);
        // Example: bounds 100 x 100 over a 25 x 25 viewport scale by 4, so path point (5, 5) lands
        // 20 pixels right of and below the top-left corner.
        canvas.scale(bounds.width() / viewportWidth, bounds.height() / viewportHeight);
        for (int i = 0; i < paths.size(); i++) {
            int color = colors.get(i);
            paint.setColor(color);
            // Multiplies the path colour's own alpha by the drawable alpha: 255 with 128 gives
            // 128, and 128 with 128 gives 64 after integer division.
            paint.setAlpha(Color.alpha(color) * alpha / 255);
            canvas.drawPath(paths.get(i), paint);
        }
        canvas.restoreToCount(save);
    }

    /** Renders the vector at w x h pixels. */
    public Bitmap toBitmap(int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bounds are copied and put back after drawing, so making a bitmap does not change
        // where the drawable is shown.
        Rect old = new Rect(getBounds());
        setBounds(0, 0, w, h);
        draw(canvas);
        setBounds(old);
        return bitmap;
    }

    @Override
    public int getIntrinsicWidth() {
        return intrinsicWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return intrinsicHeight;
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Reported as translucent since paths need not cover the bounds and their colours may
        // carry alpha.
        return PixelFormat.TRANSLUCENT;
    }
}
