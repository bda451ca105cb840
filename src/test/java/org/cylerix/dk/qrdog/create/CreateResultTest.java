/*
 * Exercises the created-code screen. showCreatedCode goes through the Text dialog and the "Display
 * barcode" row until CreateResultFragment exists; share picks entries of the share dialogs by list
 * position; exportedSvg uses the share entry that writes qr.svg and reads that file back;
 * decodeSvgResult draws the SVG's rectangles into pixels and decodes them with ZXing, so the
 * checks cover what the exported image really encodes. The test then covers the PNG and SVG send,
 * recolouring, password encryption that survives recreating the fragment, settings, the big view,
 * printing and the upload to a folder named by a system property, which the @After method clears.
 */
package org.cylerix.dk.qrdog.create;

import static org.cylerix.dk.qrdog.create.CreateTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dropbox.core.http.DropboxServer;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.cylerix.dk.barkcode.R;
import org.cylerix.dk.qrdog.BigViewActivity;
import org.cylerix.dk.qrdog.CreateResultFragment;
import org.cylerix.dk.qrdog.CreateSettingsActivitySingle;
import org.cylerix.dk.qrdog.MainActivity;
import org.cylerix.dk.qrdog.data.DrawResult;
import org.cylerix.dk.qrdog.shared.Defaults;
import org.cylerix.dk.qrdog.shared.MemoryStorage;
import org.cylerix.dk.qrdog.shared.QrDogEncryption;
import org.cylerix.dk.qrdog.shared.vector.VectorDrawable;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Job 16: the created-code screen reached from a created text's "Display barcode" row. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the saved PNG holds what was drawn
public class CreateResultTest {

    /**
     * The upload at the end of the test sets this property; clearing it keeps the folder from
     * reaching tests that run later.
     */
    @After
    public void noDropboxFolder() {
        System.clearProperty(DropboxServer.DIR_PROPERTY);
    }

    /**
     * Creates a plain text code with the Text dialog, opens the capture result's "Display barcode"
     * row, and waits until the created-code fragment exists.
     */
    static MainActivity showCreatedCode(String text) throws Exception {
        MainActivity activity = startOnCreateTab();
        clickRow(activity, activity.getString(R.string.text));
        AlertDialog dialog = (AlertDialog) latestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_input_et_input)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        clickListRow((RecyclerView) activity.findViewById(R.id.fragment_capture_result_rv_list),
                activity.getString(R.string.display_qr_code));
        await(() -> created(activity) != null);
        return activity;
    }

    /**
     * Looked up by tag on every call, so after the fragment is replaced it returns the new
     * instance.
     */
    static Fragment created(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("CreateResultFragment");
    }

    /** Share, then the given item of the share list (and of the send list for Send). */
    static void share(MainActivity activity, int item, int sendItem) {
        created(activity).getView().findViewById(R.id.fragment_create_result_ib_share).performClick();
        ListView items = ((AlertDialog) latestDialog()).getListView();
        // The click passes a null view and uses the position as the id, so the item numbers depend
        // on the order of the list; e.g. exportedSvg passes 1 and 1.
        items.performItemClick(null, item, item);
        // A negative sendItem means that the first choice opens no second list.
        if (sendItem >= 0) {
            items = ((AlertDialog) latestDialog()).getListView();
            items.performItemClick(null, sendItem, sendItem);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Draws the exported SVG's rectangles and reads the code back with ZXing. */
    static String decodeSvg(String svg) throws Exception {
        return decodeSvgResult(svg).getText();
    }

    static com.google.zxing.Result decodeSvgResult(String svg) throws Exception {
        // The image is taken to be square, n by n, with n read from the width attribute.
        Matcher size = Pattern.compile("width=\"(\\d+)px\"").matcher(svg);
        assertTrue(size.find());
        int n = Integer.parseInt(size.group(1));
        // The first path's fill is the background colour, which fills the whole canvas before any
        // rectangles are drawn.
        Matcher bg = Pattern.compile("<path fill=\"#(\\w{6})\"").matcher(svg);
        assertTrue(bg.find());
        int[] pixels = new int[n * n];
        // OR-ing with 0xFF000000 makes the six-digit RGB colour fully opaque.
        Arrays.fill(pixels, 0xFF000000 | Integer.parseInt(bg.group(1), 16));
        // The pattern only matches rectangles whose attributes come in the order x, y, fill,
        // width, height.
        Matcher rect = Pattern.compile("<rect x=\"(\\d+)\" y=\"(\\d+)\" fill=\"#(\\w{6})\" width=\"(\\d+)\" height=\"(\\d+)\"/>").matcher(svg);
        while (rect.find()) {
            int x = Integer.parseInt(rect.group(1)), y = Integer.parseInt(rect.group(2));
            int color = 0xFF000000 | Integer.parseInt(rect.group(3), 16);
            // Fills each row of the rectangle in turn; with n = 10, a rectangle at x 4, y 4 with
            // width 2 and height 1 fills indices 44 and 45.
            for (int j = y; j < y + Integer.parseInt(rect.group(5)); j++) {
                Arrays.fill(pixels, j * n + x, j * n + x + Integer.parseInt(rect.group(4)), color);
            }
        }
        // MultiFormatReader throws NotFoundException when it finds no code, which fails the test.
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(n, n, pixels))));
    }

    /**
     * Share item 1 and then send item 1 write qr.svg; the started chooser shows that the share
     * ran, and the file is read back as UTF-8.
     */
    static String exportedSvg(MainActivity activity) throws Exception {
        share(activity, 1, 1);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        File svg = new File(activity.getFilesDir(), "qr.svg");
        return new String(Files.readAllBytes(svg.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void createdCodeScreenDrawsExportsRecoloursEncryptsAndShares() throws Exception {
        MainActivity activity = showCreatedCode("Hello QR Dog");
        Fragment fragment = created(activity);
        ImageView big = fragment.getView().findViewById(R.id.fragment_create_result_iv_big);
        // The on-screen code is drawn as a vector drawable.
        assertTrue(big.getDrawable() instanceof VectorDrawable);
        // The fragment keeps its list of drawn codes in MemoryStorage under the "lst" argument.
        ArrayList<DrawResult> results = (ArrayList<DrawResult>) MemoryStorage.getInstance()
                .retrieve(fragment.getArguments().getInt("lst"));
        assertEquals(3, results.size()); // QR, Data Matrix, Aztec
        assertEquals("Hello QR Dog", decodeSvg(exportedSvg(activity)));
        // Send -> "PNG and SVG images": both files are attached, the PNG holding the code
        share(activity, 1, 2);
        // The chooser wraps the send intent in EXTRA_INTENT, and that intent carries the two file
        // streams.
        Intent both = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(2, both.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        java.awt.image.BufferedImage png = javax.imageio.ImageIO.read(new File(activity.getFilesDir(), "qr.png"));
        // getRGB returns ARGB ints, the form RGBLuminanceSource takes.
        int[] pixels = png.getRGB(0, 0, png.getWidth(), png.getHeight(), null, 0, png.getWidth());
        assertEquals("Hello QR Dog", new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(png.getWidth(), png.getHeight(), pixels)))).getText());

        // colours: the dialog stores fg_color/bg_color and the code is drawn again in them
        fragment.getView().findViewById(R.id.fragment_create_result_ib_color).performClick();
        // Runs the work that shows the colour dialog before it is looked up.
        ShadowLooper.idleMainLooper();
        AlertDialog colors = (AlertDialog) latestDialog();
        // Resetting first gives known colours before the new choices are made.
        colors.findViewById(R.id.fragment_color_dialog_but_reset).performClick();
        ((android.widget.RadioButton) colors.findViewById(R.id.fragment_color_dialog_rb_background)).setChecked(true);
        colors.findViewById(R.id.fragment_color_dialog_v_color_black).performClick();
        ((android.widget.RadioButton) colors.findViewById(R.id.fragment_color_dialog_rb_foreground)).setChecked(true);
        colors.findViewById(R.id.fragment_color_dialog_v_color_white).performClick();
        colors.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0xFFFFFFFF, Defaults.getInstance().getPreferences().getInt("fg_color", 0));
        assertEquals(0xFF000000, Defaults.getInstance().getPreferences().getInt("bg_color", 0));
        String inverted = exportedSvg(activity);
        // The background path is now black and the code's rectangles are white, the inverse of the
        // colours set back below.
        assertTrue(inverted.contains("<path fill=\"#000000\"") && inverted.contains("fill=\"#FFFFFF\" width"));

        // Writing the colours back, with commit so the write completes at once, gives dark modules
        // on a light ground for the decodes that follow.
        Defaults.getInstance().getPreferences().edit().putInt("fg_color", 0xFF000000).putInt("bg_color", 0xFFFFFFFF).commit();
        // encrypt with a password: the code holds ENC: and the cipher text of the input
        fragment.getView().findViewById(R.id.fragment_create_result_ib_lock).performClick();
        AlertDialog lock = (AlertDialog) latestDialog();
        // The lock dialog's first text field takes the password.
        findAll(lock.getWindow().getDecorView(), EditText.class).get(0).setText("secret");
        lock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        String encrypted = decodeSvg(exportedSvg(activity));
        assertTrue(encrypted.startsWith("ENC:"));
        // The first 4 characters, "ENC:", are stripped, and the rest must decrypt with the same
        // password back to the input.
        assertEquals("Hello QR Dog", QrDogEncryption.decrypt(encrypted.substring(4), "secret"));
        // recoloured while locked, then recreated: it stays locked, and unlocking shows the plain code
        fragment.getView().findViewById(R.id.fragment_create_result_ib_color).performClick();
        // Opens the colour dialog again; it is confirmed with no changes while the code is locked.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // A new fragment with the same arguments and the old one's saved state stands in for
        // recreation, and it must still show the locked code.
        Fragment restored = new CreateResultFragment();
        restored.setArguments(fragment.getArguments());
        restored.setInitialSavedState(activity.getSupportFragmentManager().saveFragmentInstanceState(fragment));
        activity.getSupportFragmentManager().beginTransaction().remove(fragment)
                .add(fragment.getId(), restored, "CreateResultFragment").commitNow();
        fragment = restored;
        assertTrue(decodeSvg(exportedSvg(activity)).startsWith("ENC:"));
        // Pressing lock on a locked code unlocks it.
        fragment.getView().findViewById(R.id.fragment_create_result_ib_lock).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Hello QR Dog", decodeSvg(exportedSvg(activity)));

        // settings, big view, print, Dropbox export
        fragment.getView().findViewById(R.id.fragment_create_result_ib_settings).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(CreateSettingsActivitySingle.class.getName(), settings.getComponent().getClassName());
        // Building the settings activity from the started intent checks that it sets up from that
        // intent.
        Robolectric.buildActivity(CreateSettingsActivitySingle.class, settings).setup();

        // The big view gets the first drawn code through the "dr" extra.
        Intent bigView = new Intent(activity, BigViewActivity.class).putExtra("dr", results.get(0));
        Activity bigActivity = Robolectric.buildActivity(BigViewActivity.class, bigView).setup().get();
        assertTrue(((ImageView) bigActivity.findViewById(R.id.activity_bigview_iv_code)).getDrawable() instanceof VectorDrawable);

        // Share item 6 starts printing.
        share(activity, 6, -1);
        // Dropbox export (signed in): the saved image is uploaded to the Dropbox stand-in's folder
        File dropbox = Files.createTempDirectory("dropbox").toFile();
        // The upload goes to the temporary folder named by this property.
        System.setProperty(DropboxServer.DIR_PROPERTY, dropbox.getPath());
        // A stored token makes the export run as signed in.
        Defaults.getInstance().getPreferences().edit().putString("dropbox_token", "token").commit();
        share(activity, 4, -1);
        // The upload shows a progress dialog first.
        assertTrue(latestDialog() instanceof android.app.ProgressDialog);
        await(() -> latestDialog() instanceof AlertDialog); // the upload's message follows its progress dialog
        File saved = new File(activity.getFilesDir(), "qr.png");
        assertTrue(saved.length() > 0);
        // The uploaded file must match the saved PNG byte for byte.
        assertArrayEquals(Files.readAllBytes(saved.toPath()), Files.readAllBytes(new File(dropbox, "qr.png").toPath()));
    }
}
