/*
 * Checks the rules behind code creation without going through the UI: CreateFragment's encoders
 * under the current preferences, the vCard and VEVENT text from VCard, and QrDogEncryption. Each
 * encoded DrawResult carries SVG markup in title, which decodeSvgResult reads back with ZXing, and
 * Android vector XML in subtitle. Encoding tests first call app() to set up MainActivity, then
 * change preferences with setting() or through Defaults before encoding again, so each assertion
 * sees the settings committed just before it.
 */
package org.cylerix.dk.qrdog.create;

import static org.cylerix.dk.qrdog.create.CreateResultTest.decodeSvgResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.ContactsContract.CommonDataKinds;

import androidx.preference.PreferenceManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.common.HybridBinarizer;

import org.cylerix.dk.qrdog.CreateFragment;
import org.cylerix.dk.qrdog.craft.VCard;
import org.cylerix.dk.qrdog.data.ContactData;
import org.cylerix.dk.qrdog.data.DrawResult;
import org.cylerix.dk.qrdog.data.EventData;
import org.cylerix.dk.qrdog.data.ImData;
import org.cylerix.dk.qrdog.data.LabelData;
import org.cylerix.dk.qrdog.shared.Defaults;
import org.cylerix.dk.qrdog.shared.QrDogEncryption;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.GregorianCalendar;

/** The rules the create jobs rest on: encoders and their settings, vCard/VEVENT text, encryption. */
@RunWith(RobolectricTestRunner.class)
public class CreateRulesTest {

    /**
     * Builds and sets up a MainActivity, then returns the Robolectric application, which is the
     * context the encoders receive.
     */
    static Context app() {
        Robolectric.buildActivity(org.cylerix.dk.qrdog.MainActivity.class).setup();
        return RuntimeEnvironment.getApplication();
    }

    static void setting(String key, String value) {
        // commit writes synchronously, so the very next encode call already reads the new value.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, value).commit();
    }

    @Test
    public void encodersDrawModuleGridQuietZoneAndMaskedColours() throws Exception {
        // Every encode in this test reads the same preferences, so order matters: the blocks and
        // colour settings made midway stay in force for all later calls.
        Context context = app();
        // QR, Data Matrix and Aztec, in that order; the native QR grid is 21 modules for short text
        ArrayList<DrawResult> all = CreateFragment.encodeAllFormats(context, "Hello", BarcodeFormat.QR_CODE);
        // A QR request yields one result for each of the three 2-D formats.
        assertEquals(3, all.size());
        assertEquals(BarcodeFormat.QR_CODE, all.get(0).getFormat());
        assertEquals(BarcodeFormat.DATA_MATRIX, all.get(1).getFormat());
        assertEquals(BarcodeFormat.AZTEC, all.get(2).getFormat());
        assertEquals(21, all.get(0).width);
        // bits holds one entry per module: 21 x 21 = 441.
        assertEquals(21 * 21, all.get(0).bits.length());
        // text too long for any QR version gives no QR result, not one without modules
        assertNull(CreateFragment.encodeInto(context, new String(new char[3000]).replace('\0', 'x'), BarcodeFormat.QR_CODE, new ArrayList<DrawResult>(), 0));
        for (DrawResult r : all) {
            // Each result's SVG decodes back to the input text, and its subtitle is vector XML for
            // the same code.
            assertEquals("Hello", decodeSvgResult(r.title).getText());
            assertTrue(r.subtitle.startsWith("<?xml") && r.subtitle.contains("<vector"));
        }
        // 2 quiet-zone blocks: 500 / 25 = 20 units a block, the finder pattern starts at 40
        assertTrue(all.get(0).title.contains("width=\"500px\"") && all.get(0).title.contains("<rect x=\"40\" y=\"40\""));
        // 4 blocks: 500 / 29 rounds up to 18 units, the image is 29 * 18 = 522 wide
        setting("pref_create_settings_blocks", "4");
        DrawResult qr = CreateFragment.encodeAllFormats(context, "Hello", BarcodeFormat.QR_CODE).get(0);
        assertTrue(qr.title.contains("width=\"522px\"") && qr.title.contains("<rect x=\"72\" y=\"72\""));

        // colours lose their alpha byte
        Defaults.getInstance().getPreferences().edit().putInt("fg_color", 0x80112233).putInt("bg_color", 0x00FFEEDD).commit();
        qr = CreateFragment.encodeAllFormats(context, "Hello", BarcodeFormat.QR_CODE).get(0);
        // 0x80112233 loses its 0x80 alpha and becomes #112233, 0x00FFEEDD loses its 0x00 alpha and
        // becomes #FFEEDD, so even a fully transparent background preference is written as a solid
        // colour.
        assertTrue(qr.title.contains("<path fill=\"#FFEEDD\"") && qr.title.contains("fill=\"#112233\" width"));
        // The vector XML uses the same foreground colour without its alpha.
        assertTrue(qr.subtitle.contains("android:fillColor=\"#112233\""));

        // 1-D codes come from ZXing, alone
        ArrayList<DrawResult> ean = CreateFragment.encodeAllFormats(context, "4006381333931", BarcodeFormat.EAN_13);
        // A 1-D format yields a single result, unlike the three results for QR.
        assertEquals(1, ean.size());
        Result bar = decodeSvgResult(ean.get(0).title);
        assertEquals(BarcodeFormat.EAN_13, bar.getBarcodeFormat());
        assertEquals("4006381333931", bar.getText());
        // a 1-D code wider than the screen is drawn at its own width and height
        String longText = "Code 128 wider than the screen 0123456789";
        DrawResult wide = CreateFragment.encodeAllFormats(context, longText, BarcodeFormat.CODE_128).get(0);
        // Unequal width and height show the 1-D image is not forced into a square.
        assertNotEquals(wide.width, wide.height);
        // Renders to a bitmap and decodes its ARGB pixels with ZXing directly, so the raster
        // output is checked as well as the SVG.
        Bitmap bitmap = wide.toBitmap(context);
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        assertEquals(longText, new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText());
    }

    @Test
    public void qrSettingsChooseErrorCorrectionAndShiftJis() throws Exception {
        Context context = app();
        String text = "Error correction level";
        // Level "0" and level "3" are expected to give ZXing levels L and H, as the decoded
        // metadata below shows.
        setting("pref_create_settings_level", "0");
        Result low = decodeSvgResult(CreateFragment.encodeAllFormats(context, text, BarcodeFormat.QR_CODE).get(0).title);
        setting("pref_create_settings_level", "3");
        DrawResult high = CreateFragment.encodeAllFormats(context, text, BarcodeFormat.QR_CODE).get(0);
        Result highResult = decodeSvgResult(high.title);
        assertEquals("L", low.getResultMetadata().get(ResultMetadataType.ERROR_CORRECTION_LEVEL));
        assertEquals("H", highResult.getResultMetadata().get(ResultMetadataType.ERROR_CORRECTION_LEVEL));
        assertEquals(text, highResult.getText());

        // Encoding choice "1", the Shift_JIS one by the test's name, must still carry Japanese
        // text through encode and decode unchanged.
        setting("pref_create_settings_encoding", "1");
        Result sjis = decodeSvgResult(CreateFragment.encodeAllFormats(context, "日本の犬", BarcodeFormat.QR_CODE).get(0).title);
        assertEquals("日本の犬", sjis.getText());
    }

    @Test
    public void vCardVEventAndEncryption() {
        ContactData contact = new ContactData();
        contact.givenName = "Ann";
        contact.familyName = "Lee";
        contact.organization = "Acme; Sons";
        LabelData phone = new LabelData();
        phone.value = "555-0100";
        // 2 is the Android mobile phone type, expected below as TEL;CELL.
        phone.type = 2;
        contact.phones.add(phone);
        LabelData other = new LabelData();
        other.value = "555-0199";
        other.type = CommonDataKinds.Phone.TYPE_OTHER;
        // TYPE_OTHER is expected as a grouped item1.TEL line followed by an X-ABLabel line in the
        // same group.
        contact.phones.add(other);
        ImData im = new ImData();
        im.value = "ann.lee";
        im.type = CommonDataKinds.Im.TYPE_HOME;
        im.protocol = CommonDataKinds.Im.PROTOCOL_SKYPE;
        contact.ims.add(im);
        contact.note = "Call after 5\nor text";
        String vcard = VCard.toVCardString(contact);
        assertTrue(vcard, vcard.startsWith("BEGIN:VCARD\nVERSION:3.0\n") && vcard.endsWith("END:VCARD"));
        // Checks family;given name order, the escaped semicolon in the organisation and the mobile
        // number.
        assertTrue(vcard, vcard.contains("N:Lee;Ann;;;") && vcard.contains("ORG:Acme\\; Sons") && vcard.contains("TEL;CELL:555-0100"));
        // a labelled value shares its label's group; an IM account names its own protocol
        assertTrue(vcard, vcard.contains("\nitem1.TEL:555-0199\nitem1.X-ABLabel:_$!<Other>!$_\n"));
        assertTrue(vcard, vcard.contains("\nX-SKYPE;HOME:ann.lee\n"));
        assertTrue(vcard, vcard.contains("\nNOTE:Call after 5\\nor text\n")); // a two-line note stays one line

        EventData event = new EventData();
        event.title = "Team lunch";
        // Whitespace-only location, expected to produce no LOCATION line at all.
        event.location = " \t";
        event.description = "Bring badges";
        // All-day event: DTSTART and DTEND are expected as bare dates, without a T000000 time
        // part.
        event.allDay = true;
        // GregorianCalendar months start at 0, so month 0 is the first month, matching the 01 in
        // the expected DTSTART and DTEND digits.
        event.startTime = new GregorianCalendar(2027, 0, 5).getTimeInMillis();
        event.endTime = new GregorianCalendar(2027, 0, 6).getTimeInMillis();
        String vevent = VCard.toVEventString(event);
        assertTrue(vevent, vevent.contains("SUMMARY:Team lunch") && vevent.contains("DESCRIPTION:Bring badges") && vevent.contains("DTSTART:20270105")
                && vevent.contains("DTEND:20270106") && !vevent.contains("LOCATION") && !vevent.contains("T000000"));

        // round trip and wrong password: CreateResultTest and ResultActionsTest
        assertNotEquals(QrDogEncryption.encrypt("secret text", "pw"), QrDogEncryption.encrypt("secret text", "pw")); // fresh salt and IV
        // decrypt returns null both when Base64 decoding throws and when 28 or fewer bytes result
        // (16 salt plus 12 IV), so no exception reaches the caller either way.
        assertNull(QrDogEncryption.decrypt("not base64 at all", "pw"));
    }
}
