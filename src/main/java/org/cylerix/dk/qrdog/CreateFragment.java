/*
 * Lists the kinds of codes a user can create and turns text into barcode images. Tapping a list
 * item opens Create's dialog. Encoding produces a row-major string of '1' and '0' modules, either
 * from the native QR encoder loaded in the static block or from ZXing's MultiFormatWriter, then
 * renders that string as an SVG document and an Android vector drawable stored on the same
 * DrawResult. encodeAllFormats runs encoders on worker threads that share one synchronized list,
 * waits for them and orders results by the margin each thread writes. Quiet-zone width,
 * error-correction level, text encoding and colours all come from preferences.
 */
package org.cylerix.dk.qrdog;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.cylerix.dk.barkcode.R;
import org.cylerix.dk.qrdog.adapter.GenericIconNameAdapter;
import org.cylerix.dk.qrdog.craft.Create;
import org.cylerix.dk.qrdog.data.DrawResult;
import org.cylerix.dk.qrdog.data.IconNameData;
import org.cylerix.dk.qrdog.shared.Defaults;
import org.cylerix.dk.qrdog.shared.Defines;
import org.cylerix.dk.qrdog.shared.Logger;

/**
 * The instance fields serve only the list screen; every encoding method is static and touches none
 * of them.
 */
public class CreateFragment extends BaseFragment {
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private GenericIconNameAdapter adapter;
    /**
     * Set to true when an item tap is handled and cleared 500 ms later by a posted Runnable; while
     * it is true, further taps are ignored.
     */
    private boolean clickDebounce = false;

    static {
        // Runs once at class initialisation, so the library is present before any native method
        // here is called; a missing library makes initialisation fail with UnsatisfiedLinkError.
        System.loadLibrary("qrencode");
    }

    //JNI function exported by libqrencode
    public static native byte[] CreateQrFromString(String value, int ecc_level, boolean sjis);

    // Native entry points; their names are bound by the native library
    public static native void a0(Object dr, final String svgTag, final String fg, final int width, final boolean rgbColors);

    public static native void a1(Object dr, final String svgTag, final String fg, final int width, final boolean rgbColors);

    public static native void a2(Object dr, final String svgTag, final String fg, final int width, final boolean rgbColors);

    public static native void a3(Object dr, final String svgTag, final String fg, final int width, final boolean rgbColors);

    public static native void a4(Object dr, final String svgTag, final String fg, final int width, final boolean rgbColors);

    public static native void a5(Object dr, final String svgTag, final String fg, final int width, final boolean rgbColors);

    /**
     * Records a usage event through the Logger: the source's class is the category, then action,
     * label (callers pass the current time) and value.
     */
    public static void recordEvent(Object source, String action, String label, int value, boolean interactive) {
        Logger.trackEvent(source.getClass().getName(), action, label, value);
    }

    /**
     * Draws result.bits as a square image whose side is the code width plus a quiet zone on both
     * sides, scaled to at least 500 units, and returns the same object with the SVG in title and
     * the vector XML in subtitle.
     */
    private static DrawResult buildVectorAndSvg(Context context, DrawResult result) {
        String fillColorFormat = "<path android:fillColor=\"%s\" ";
        String pathDataFormat = "android:pathData=\"%s\" />\n";
        char[] bits = result.bits.toCharArray();
        // A height of 0 marks a square code, since encodeQrCode sets only width, so the module
        // count is width squared; otherwise it is rows times columns.
        int bitsSize = result.height == 0 ? result.width * result.width : result.height * result.width;
        int blockSize = 0;
        // Quiet-zone width in modules, stored as a string preference; a non-numeric value throws
        // NumberFormatException.
        int blocks = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("pref_create_settings_blocks", "2"));
        // Units per module before rounding: width 21 with 2 quiet blocks gives 500 / 25 = 20.0.
        float pixelWidth = 500f / (result.width + (blocks * 2));
        blockSize = (int) pixelWidth;
        // A ratio above 1 means pixelWidth had a fraction, so blockSize is rounded up: width 25
        // gives 500 / 29 = 17.24, truncated to 17, ratio 1.01, so 18. Below 1 unit, blockSize is
        // 0, the division gives Infinity and this yields 1.
        if (pixelWidth / blockSize > 1) {
            blockSize = (int) (1 + Math.abs(pixelWidth));
        }
        // A 177-module code with 2 quiet blocks gives 2.76 units, rounded up to 3, then raised to
        // this floor of 5.
        if (blockSize < 5) {
            blockSize = 5;
        }
        // Recomputed as the side that holds whole modules: 25 × 20 = 500 for width 21, 29 × 18 =
        // 522 for width 25. Rounding up keeps the side at 500 or more.
        pixelWidth = (result.width + blocks * 2) * blockSize;
        Defaults defaults = Defaults.getInstance();
        SharedPreferences settings = defaults.getPreferences();
        // Colours come from the Defaults preferences, not the default shared preferences read for
        // the quiet zone above.
        int fgInt = settings.getInt("fg_color", Color.BLACK);
        int bgInt = settings.getInt("bg_color", Color.WHITE);
        // Masking with 0xFFFFFF drops the alpha byte, so Color.BLACK (0xFF000000) becomes #000000
        // and any transparency in a chosen colour is lost.
        String fg = String.format("#%06X", (0xFFFFFF & fgInt));
        String bg = String.format("#%06X", (0xFFFFFF & bgInt));
        int imgwidth = (int) pixelWidth;
        int imgheight = (int) pixelWidth;

        StringBuilder vectorSb = new StringBuilder();
        vectorSb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        vectorSb.append("<vector xmlns:android=\"http://schemas.android.com/apk/res/android\"\n");

        // Size in dp equals the viewport, so one viewport unit maps to one dp.
        vectorSb.append(String.format("android:width=\"%ddp\"\n", imgwidth));
        vectorSb.append(String.format("android:height=\"%ddp\"\n", imgheight));
        vectorSb.append(String.format("android:viewportWidth=\"%d\"\n", imgwidth));
        vectorSb.append(String.format("android:viewportHeight=\"%d\">\n", imgheight));
        vectorSb.append("<group>\n");

        StringBuilder svgSb = new StringBuilder();
        svgSb.append(String.format("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<!DOCTYPE svg PUBLIC \"-//W3C//DTD SVG 1.1//EN\" \"http://www.w3.org/Graphics/SVG/1.1/DTD/svg11.dtd\">\n<svg version=\"1.1\" id=\"QRCode_Layer\" xmlns:ev=\"http://www.w3.org/2001/xml-events\"\n  xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" x=\"0px\" y=\"0px\" width=\"%dpx\" height=\"%dpx\"\n  viewBox=\"0 0 %d %d\" enable-background=\"new 0 0 %d %d\" xml:space=\"preserve\">\n", imgwidth, imgheight, imgwidth, imgheight, imgwidth, imgheight));

        // The background goes first as one rectangle over the whole image, quiet zone included;
        // dark runs are painted over it in the loop.
        vectorSb.append(String.format(fillColorFormat, bg));
        vectorSb.append(String.format("android:pathData=\"M0,0v%dh%dV0H0z\" />\n", imgheight, imgwidth));

        svgSb.append(String.format("<path fill=\"%s\" d=\"M0,0v%dh%dV0H0z\"/>\n", bg, imgheight, imgwidth));

        // Drawing starts inside the quiet zone, offset by the quiet zone's width on both axes.
        float x = blocks * blockSize;
        float y = x;
        float width = blockSize;
        float height = width;
        // drawing is true while a horizontal run of dark modules is open; newRow marks that the
        // index just crossed into a new row, so a run left open in the row above is closed first.
        boolean drawing = false;
        boolean newRow = false;
        //Start position of the current run of dark blocks
        int xoffset = 0;
        // Length in units of the open run, grown by blockSize per dark module.
        int drawLength = 0;
        int bit = 0;
        // Each pass moves the cursor to the current module, closes a run left open at a row
        // boundary, exits once every module is read, then extends or closes a run. bitsSize is a
        // multiple of width, so the exit index also counts as a row start and a run that reaches
        // the last column of the final row is still flushed before the break.
        do {
            if (bit != 0) {
                // A remainder of 0 marks the first module of a row: y moves down one block and x
                // returns to the left edge of the drawing area. Index 0 skips this, so row one
                // starts at the initial position.
                if (bit % result.width == 0) {
                    y += height;
                    x = blocks * blockSize;
                    newRow = true;
                } else {
                    x += width;
                }
            }

            if (newRow) {
                if (drawing) {
                    // The run belongs to the row above, so its top is y - height; y + height -
                    // height equals y, its bottom edge.
                    vectorSb.append(String.format(fillColorFormat + pathDataFormat, fg, "M " + xoffset + " " + (int) (y - height) + " H " + (drawLength + xoffset) + " V " + (int) (y + height - height) + " H " + xoffset + " V " + (int) (y - height) + " z"));
                    svgSb.append(String.format("<rect x=\"%d\" y=\"%d\" fill=\"%s\" width=\"%d\" height=\"%d\"/>\n", xoffset, (int) (y - height), fg, drawLength, blockSize));
                    drawing = false;
                    drawLength = 0;
                }
                newRow = false;
            }

            if (bit == bitsSize) {
                break;
            }
            char currentBit = bits[bit];

            // Any character other than '1' counts as light. Adjacent dark modules merge into one
            // rectangle: for row 0110 with blockSize 20 and 2 quiet blocks, the run opens at x =
            // 60, grows to 40 and is emitted as a 40 × 20 rectangle when the trailing 0 is read.
            if (currentBit == '1') {
                //General assumption is that we are drawing horizontally some blocks followed by a row-switch
                drawLength += blockSize;
                if (drawing == false) {
                    drawing = true;
                    xoffset = (int) x;
                }
            } else {
                // A light module closes the open run on the current row, so its top is y and its
                // height one block.
                if (drawing) {
                    vectorSb.append(String.format(fillColorFormat + pathDataFormat, fg, "M " + xoffset + " " + (int) y + " H " + (drawLength + xoffset) + " V " + (int) (y + height) + " H " + xoffset + " V " + (int) y + " z"));
                    svgSb.append(String.format("<rect x=\"%d\" y=\"%d\" fill=\"%s\" width=\"%d\" height=\"%d\"/>\n", xoffset, (int) y, fg, drawLength, blockSize));

                    drawing = false;
                    drawLength = 0;
                }
            }
            ++bit;
        } while (true);

        vectorSb.append("</group>\n</vector>");
        svgSb.append("</svg>\n");

        result.title = svgSb.toString();
        result.subtitle = vectorSb.toString();
        return result;
    }

    /**
     * Encodes text in one or three formats in parallel. Any of QR, Aztec or Data Matrix yields all
     * three; any other format yields just itself. Formats that fail to encode are absent, so the
     * list may be shorter or empty.
     */
    public static ArrayList<DrawResult> encodeAllFormats(final Context context, final String text, final BarcodeFormat currentFormat) {
        // Synchronized because each worker thread appends to it concurrently through encodeInto.
        final List<DrawResult> results = Collections.synchronizedList(new ArrayList<DrawResult>());
        ArrayList<Thread> threads = new ArrayList<Thread>();
        if (currentFormat == BarcodeFormat.QR_CODE ||
                currentFormat == BarcodeFormat.AZTEC ||
                currentFormat == BarcodeFormat.DATA_MATRIX) {

            // The last argument becomes result.margin, the sort key below: 0 for QR, 1 for Data
            // Matrix, 2 for Aztec.
            threads.add(Defaults.startThread(new Runnable() {
                @Override
                public void run() {
                    encodeInto(context, text, BarcodeFormat.QR_CODE, results, 0);
                }
            }));
            threads.add(Defaults.startThread(new Runnable() {
                @Override
                public void run() {
                    encodeInto(context, text, BarcodeFormat.DATA_MATRIX, results, 1);
                }
            }));
            threads.add(Defaults.startThread(new Runnable() {
                @Override
                public void run() {
                    encodeInto(context, text, BarcodeFormat.AZTEC, results, 2);
                }
            }));
        } else {
            threads.add(Defaults.startThread(new Runnable() {
                @Override
                public void run() {
                    // A lone non-2D format gets key 2; with one result the key has no effect on
                    // order.
                    encodeInto(context, text, currentFormat, results, 2);
                }
            }));
        }
        // Waits for every worker before sorting. If this thread is interrupted, the remaining
        // joins are skipped, the trace is printed and results from unfinished threads may be
        // missing.
        try {
            for (Thread t : threads) {
                t.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Threads finish in any order, so sorting by margin restores QR, Data Matrix, Aztec.
        Collections.sort(results, new Comparator<DrawResult>() {
            @Override
            public int compare(DrawResult first, DrawResult second) {
                if (first.margin == second.margin) {
                    return 0;
                }
                return (first.margin < second.margin) ? -1 : 1;
            }
        });
        // Copied into a plain ArrayList for the caller.
        return new ArrayList<DrawResult>(results);
    }

    /**
     * Encodes one format, renders SVG and vector markup, sets margin and appends to results.
     * Returns results on success, or null when encoding fails, leaving results unchanged. Formats
     * other than QR pass through encodeWithWriter with US-ASCII conversion.
     */
    public static List<DrawResult> encodeInto(final Context context, final String text, final BarcodeFormat currentFormat, List<DrawResult> results, int margin) {
        DrawResult result = null;
        switch (currentFormat) {
            case QR_CODE: {
                result = encodeQrCode(context, text);
                break;
            }
            default: {
                result = encodeWithWriter(text, currentFormat, true);
            }
        }
        if (result == null) {
            return null;
        }
        buildVectorAndSvg(context, result);
        result.margin = margin;
        results.add(result);
        return results;
    }

    /**
     * Encodes text with the native QR encoder at the level and encoding chosen in preferences and
     * turns the returned module bytes into a '0'/'1' string; returns null when no modules come
     * back.
     */
    private static DrawResult encodeQrCode(Context context, String text) {
        boolean failed = false;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Both preferences are stored as numeric strings; a non-numeric value throws
        // NumberFormatException. ecc_level goes to the native encoder unchanged.
        int ecc_level = Integer.valueOf(settings.getString("pref_create_settings_level", "0"));
        int encoding = Integer.valueOf(settings.getString("pref_create_settings_encoding", "0"));
        DrawResult result = new DrawResult(BarcodeFormat.QR_CODE);

        byte[] qrdata = null;
        // Only encoding value 1 tries Shift_JIS; any other value goes straight to the plain call
        // below with sjis false.
        if (encoding == 1) {
            //SHIFT_JIS
            Charset shiftJis = Charset.forName("Shift_JIS");
            // The text goes through Shift_JIS bytes before the native encoder, so characters
            // Shift_JIS lacks become '?'.
            byte[] data = text.getBytes(shiftJis);
            if (data.length > 0) {
                String newMessage = new String(data, shiftJis);
                qrdata = CreateQrFromString(newMessage, ecc_level, true);
                // An empty encoder result here, or empty Shift_JIS bytes below, sets failed, so
                // the plain encoding is retried with the original text rather than the converted
                // one.
                if (qrdata.length <= 0) {
                    failed = true;
                }
            } else {
                failed = true;
            }
        } else {
            failed = true;
        }
        if (failed) {
            qrdata = CreateQrFromString(text, ecc_level, false);
        }
        if (qrdata.length > 0) {
            StringBuilder sb = new StringBuilder();
            // The encoder returns one byte per module of a square, so the side is the square root
            // of the length: 441 bytes give width 21. A non-square length is truncated and only
            // width × width bytes are read.
            final int width = (int) Math.sqrt(qrdata.length);
            result.width = width;
            for (int b = 0; b < (width * width); b++) {
                byte val = qrdata[b];
                // Only the lowest bit of each byte marks a dark module; the other bits are
                // ignored.
                if ((val & 0x01) == 0x01) {
                    sb.append("1");
                } else {
                    sb.append("0");
                }
            }
            result.bits = sb.toString();
            if (!((result.width * result.width) == result.bits.length())) {
                result = null;
            }
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Encodes with ZXing and converts the BitMatrix through DrawResult.fromMatrix. Returns null
     * for empty text, for any exception such as content a format rejects, or when the dimensions
     * disagree with the bit count.
     */
    private static DrawResult encodeWithWriter(String text, BarcodeFormat currentFormat, boolean isAscii) {
        DrawResult result = null;
        try {
            if (isAscii) {
                // US-ASCII replaces each non-ASCII character with '?', so "café" is encoded as
                // "caf?". Empty text gives no bytes and returns null before the writer runs.
                Charset charset = Charset.forName("US-ASCII");
                byte[] data = text.getBytes(charset);
                if (data.length > 0) {
                    charset = Charset.forName("US-ASCII");
                    text = new String(data, charset);
                } else {
                    return null;
                }
            }
            MultiFormatWriter writer = new MultiFormatWriter();
            int codeWidth = 0;
            // Linear formats are requested at the display width from Defines for both sides; Aztec
            // and Data Matrix get 0, so no size beyond the code's own is asked for.
            if (currentFormat != BarcodeFormat.AZTEC &&
                    currentFormat != BarcodeFormat.DATA_MATRIX) {
                Defaults defaults = Defaults.getInstance();
                Context context = defaults.getContext();
                Defines defines = Defines.getInstance(context);
                codeWidth = (int) defines.getDisplayWidth();
            }
            BitMatrix bitMatrix = writer.encode(text, currentFormat, codeWidth, codeWidth);

            if (bitMatrix != null) {
                result = DrawResult.fromMatrix(currentFormat, bitMatrix);
                // Width times height must equal the bit string length, because buildVectorAndSvg
                // reads exactly that many characters.
                if (!((result.width * result.height) == result.bits.length())) {
                    result = null;
                }
            }
        } catch (Exception ex) {
            // Any exception, including a writer's rejection of invalid content, becomes a null
            // result that encodeInto skips.
            result = null;
        }
        return result;
    }

    /**
     * Creates the fragment with an empty argument Bundle.
     */
    public static CreateFragment newInstance() {
        CreateFragment fragment = new CreateFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Android recreates fragments through a public no-argument constructor.
     */
    public CreateFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to container, which the fragment manager does itself.
        View view = inflater.inflate(R.layout.fragment_create, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.fragment_create_rv_list);
        // The list's own size does not depend on its contents, so RecyclerView can skip relayout
        // when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new GenericIconNameAdapter(activity, true, new IconNameData.IIconNameResultCallback() {
            @Override
            public void onIconNameResult(IconNameData iconNameData) {
                // Section headers (viewType 0) carry no create type.
                if (iconNameData.viewType == 0) {
                    return;
                }
                // The first tap opens the dialog and locks out taps for 500 ms; the Handler posts
                // the reset on this thread's looper, so a double tap cannot open two dialogs.
                if (!clickDebounce) {
                    clickDebounce = true;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            clickDebounce = false;
                        }
                    }, 500L);
                    // The tapped item's id holds the Create.CREATE code set in loadCreateItems.
                    Create.showCreateDialog(CreateFragment.this, iconNameData);
                }
            }
        });
        recyclerView.setAdapter(adapter);
        loadCreateItems();
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When this page becomes hidden on a tablet, BaseFragment.removeResultFragments is called;
        // on phones, or when becoming visible, nothing extra happens.
        if (!isVisibleToUser && Defaults.getInstance().isTablet()) {
            BaseFragment.removeResultFragments(getFragmentManager());
        }
    }

    /**
     * Rebuilds the whole list, so onCreateView must create adapter first. List order is display
     * order: a QR header, 14 QR-based items, a barcode header, then 5 linear barcode types.
     */
    public void loadCreateItems() {
        ArrayList<IconNameData> items = new ArrayList<IconNameData>();

        // Entries with viewType 0 act as section headers and carry no id; entries with
        // viewType 1 are selectable items.
        IconNameData item = new IconNameData();
        item.viewType = 0;
        item.titleRes = R.string.qr_code;
        items.add(item);

        item = new IconNameData();
        // The id is what the tap callback hands to Create.showCreateDialog, so it selects the
        // dialog's create type.
        item.id = Create.CREATE.URL.getCode();
        item.viewType = 1;
        // Some items set name directly with fixed text instead of a string resource in titleRes.
        item.name = "URL";
        item.iconRes = R.drawable.ic_create_url;
        items.add(item);

        item = new IconNameData();
        item.id = Create.CREATE.LOCATION.getCode();
        item.viewType = 1;
        item.titleRes = R.string.location;
        item.iconRes = R.drawable.ic_create_location;
        items.add(item);

        item = new IconNameData();
        item.id = Create.CREATE.CONTACT_CARD.getCode();
        item.viewType = 1;
        item.titleRes = R.string.contact_card;
        item.iconRes = R.drawable.ic_create_contact;
        items.add(item);

        item = new IconNameData();
        item.id = Create.CREATE.EVENT.getCode();
        item.viewType = 1;
        item.titleRes = R.string.event;
        item.iconRes = R.drawable.ic_create_event;
        items.add(item);

        item = new IconNameData();
        item.id = Create.CREATE.CALL.getCode();
        item.viewType = 1;
        item.titleRes = R.string.call;
        item.iconRes = R.drawable.ic_call;
        items.add(item);

        item = new IconNameData();
        item.id = Create.CREATE.TEXT_MESSAGE.getCode();
        item.viewType = 1;
        item.titleRes = R.string.text_message;
        item.iconRes = R.drawable.ic_create_text_message;
        items.add(item);

        item = new IconNameData();
        item.id = Create.CREATE.EMAIL.getCode();
        item.viewType = 1;
        item.titleRes = R.string.email;
        item.iconRes = R.drawable.ic_create_email;
        items.add(item);

        item = new IconNameData();
        item.id = Create.CREATE.TWEET.getCode();
        item.viewType = 1;
        item.titleRes = R.string.tweet;
        item.iconRes = R.drawable.ic_create_tweet;
        items.add(item);

        item = new IconNameData();
        item.id = Create.CREATE.WIFI.getCode();
        item.viewType = 1;
        item.titleRes = R.string.wiminusfi_network;
        item.iconRes = R.drawable.ic_create_wifi;
        items.add(item);

        item = new IconNameData();
        item.id = Create.CREATE.PLAY.getCode();
        item.viewType = 1;
        item.name = "Google Play URL";
        item.iconRes = R.drawable.ic_google_play;
        items.add(item);

        item = new IconNameData();
        item.id = Create.CREATE.YOUTUBE.getCode();
        item.viewType = 1;
        item.name = "Youtube URL";
        item.iconRes = R.drawable.ic_create_youtube;
        items.add(item);

        item = new IconNameData();
        item.id = Create.CREATE.FOURSQUARE.getCode();
        item.viewType = 1;
        item.titleRes = R.string.foursquare_url;
        item.iconRes = R.drawable.ic_create_foursquare;
        items.add(item);

        item = new IconNameData();
        item.id = Create.CREATE.TEXT.getCode();
        item.viewType = 1;
        item.titleRes = R.string.text;
        item.iconRes = R.drawable.ic_create_text;
        items.add(item);

        item = new IconNameData();
        item.id = Create.CREATE.CLIPBOARD.getCode();
        item.viewType = 1;
        item.titleRes = R.string.clipboard_contents;
        item.iconRes = R.drawable.ic_create_clipboard;
        items.add(item);

        item = new IconNameData();
        item.viewType = 0;
        item.titleRes = R.string.barcode;
        items.add(item);

        item = new IconNameData();
        item.id = Create.CREATE.EAN_13.getCode();
        item.viewType = 1;
        item.name = "EAN-13";
        item.iconRes = R.drawable.ic_create_barcode;
        items.add(item);

        item = new IconNameData();
        item.id = Create.CREATE.EAN_8.getCode();
        item.viewType = 1;
        item.name = "EAN-8";
        item.iconRes = R.drawable.ic_create_barcode;
        items.add(item);

        item = new IconNameData();
        item.id = Create.CREATE.UPC_A.getCode();
        item.viewType = 1;
        item.name = "UPC-A";
        item.iconRes = R.drawable.ic_create_barcode;
        items.add(item);

        item = new IconNameData();
        item.id = Create.CREATE.CODE_39.getCode();
        item.viewType = 1;
        item.name = "CODE-39";
        item.iconRes = R.drawable.ic_create_barcode;
        items.add(item);

        item = new IconNameData();
        item.id = Create.CREATE.CODE_128.getCode();
        item.viewType = 1;
        item.name = "CODE-128";
        item.iconRes = R.drawable.ic_create_barcode;
        items.add(item);

        // Replaces the adapter's items with this list.
        adapter.setItems(items);
    }
}
