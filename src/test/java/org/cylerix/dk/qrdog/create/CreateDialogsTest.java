/*
 * Drives each row of the Create list under Robolectric: a row is found by its title, its dialog's
 * fields are filled, OK is pressed, and the first code text of the shown result is compared with
 * the expected text. The second test checks the input rules that keep OK disabled or that leave no
 * result. Each test reuses one activity for all its rows, so every pass dismisses its dialog or
 * removes the shown result before the next row is clicked.
 */
package org.cylerix.dk.qrdog.create;

import static org.cylerix.dk.qrdog.create.CreateTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.cylerix.dk.barkcode.R;
import org.cylerix.dk.qrdog.MainActivity;
import org.cylerix.dk.qrdog.data.CodeParserResultData;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Job 12: every row of the Create list opens its dialog, and OK opens the code's result. */
@RunWith(RobolectricTestRunner.class)
public class CreateDialogsTest {

    /** Row title (string id or text), then pairs of field id and typed text, then the code text. */
    private static final Object[][] TYPES = {
            {"URL", R.id.dialog_input_et_input, "https://example.com/a", "https://example.com/a"},
            {R.string.call, R.id.dialog_phone_et_phone, "5550100", "TEL:5550100"},
            {R.string.text_message, R.id.dialog_text_message_et_phone, "5550100",
                    R.id.dialog_text_message_et_message, "hi", "SMS:5550100:hi"},
            {R.string.email, R.id.dialog_email_et_to, "a@b.org", R.id.dialog_email_et_subject, "Sub",
                    R.id.dialog_email_et_message, "Msg", "SMTP:a@b.org:Sub:Msg"},
            {R.string.tweet, R.id.dialog_text_message_et_message, "hi there", "http://twitter.com/home?status=hi+there"},
            {R.string.wiminusfi_network, R.id.dialog_wifi_et_ssid, "Home", R.id.dialog_wifi_et_password, "p;w",
                    "WIFI:S:Home;T:WPA;P:p\\;w;;"},
            {"Google Play URL", R.id.dialog_input_et_input, "com.x", "https://play.google.com/store/apps/details?id=com.x"},
            {"Youtube URL", R.id.dialog_input_et_input, "abc", "http://www.youtube.com/watch?v=abc"},
            {R.string.foursquare_url, R.id.dialog_input_et_input, "v1", "https://foursquare.com/v/v1"},
            {R.string.text, R.id.dialog_input_et_input, "Hello", "Hello"},
            {R.string.clipboard_contents, "Fish & chips at Kaia"},
            {"EAN-13", R.id.dialog_input_et_input, "4006381333931", "4006381333931"},
            {"EAN-8", R.id.dialog_input_et_input, "96385074", "96385074"},
            {"UPC-A", R.id.dialog_input_et_input, "036000291452", "036000291452"},
            {"CODE-39", R.id.dialog_input_et_input, "AB-12", "AB-12"},
            {"CODE-128", R.id.dialog_input_et_input, "Ab 12", "Ab 12"},
    };

    @Test
    public void everyCreateTypeTakesInputAndOpensTheCodesResult() {
        MainActivity activity = startOnCreateTab();
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("c", "Fish & chips at Kaia"));
        // The clipboard row holds only a title and the expected text, so no field is typed for it;
        // OK must turn the clipboard text set just above into the code.
        for (Object[] type : TYPES) {
            // Integer entries are string resource ids and are resolved to the displayed title, so
            // a row such as R.string.call is found by its shown text, while "URL" is used as it
            // is.
            String title = type[0] instanceof Integer ? activity.getString((Integer) type[0]) : (String) type[0];
            clickRow(activity, title);
            AlertDialog dialog = (AlertDialog) latestDialog();
            assertTrue(title, dialog.isShowing());
            // Only the Wi-Fi row also checks that the dialog's title matches the row text.
            if (type[0].equals(R.string.wiminusfi_network)) {
                assertEquals(title, ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
            }
            // Field pairs start at index 1, and the bound stops before the last element, which is
            // the expected code; for the six-entry SMS row i takes 1 and 3, and for the two-entry
            // clipboard row the loop does not run.
            for (int i = 1; i + 1 < type.length; i += 2) {
                ((EditText) dialog.findViewById((Integer) type[i])).setText((String) type[i + 1]);
            }
            Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            // OK has to be enabled by valid input; a disabled button would ignore the click and
            // the check below would read a stale or missing result.
            assertTrue(title, ok.isEnabled());
            ok.performClick();
            // Runs the work posted by OK so that the result is shown before it is read.
            ShadowLooper.idleMainLooper();
            CodeParserResultData shown = shownResult(activity);
            // The expected texts show the encoding each type applies, e.g. the Wi-Fi password
            // "p;w" appears as "p\;w" and the tweet's space becomes "+".
            assertEquals(title, type[type.length - 1], shown.urls.get(0));
            // Removing the shown result keeps each row's check on the result of its own OK.
            removeShown(activity);
        }
    }

    @Test
    public void inputChecksKeepOkOffOrYieldNothing() {
        MainActivity activity = startOnCreateTab();
        // EAN lengths and check digits, and Code 39's character set, gate OK
        Object[][] checks = {
                {"EAN-13", "400638133393", false}, {"EAN-13", "4006381333932", false},
                {"EAN-8", "9638507", false}, {"UPC-A", "0360002914", false},
                {"CODE-39", "ab~", false}, {"CODE-128", "", false},
        };
        // Every case must leave OK disabled: "400638133393" is one digit short for EAN-13,
        // "4006381333932" differs from the valid 4006381333931 only in its check digit, the EAN-8
        // and UPC-A inputs are short, "ab~" has characters outside Code 39, and Code 128 is empty.
        for (Object[] check : checks) {
            clickRow(activity, (String) check[0]);
            Dialog dialog = latestDialog();
            EditText input = dialog.findViewById(R.id.dialog_input_et_input);
            input.setText((String) check[1]);
            assertEquals(check[0] + " " + check[1], check[2],
                    ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
            // Dismissing closes this dialog before the next row opens another one.
            dialog.dismiss();
        }
        // Code 39 and 128 take letters, so their field is not a number field
        clickRow(activity, "CODE-128");
        EditText input = latestDialog().findViewById(R.id.dialog_input_et_input);
        // Masking with TYPE_MASK_CLASS keeps only the class bits, so variation flags cannot hide a
        // number class.
        assertFalse((input.getInputType() & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER);
        latestDialog().dismiss();

        // empty text does nothing
        clickRow(activity, activity.getString(R.string.text));
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pressing OK on an empty text dialog must not open any result.
        assertNull(shownResult(activity));

        // the SMS message is capped at 160 characters and needs a phone number
        clickRow(activity, activity.getString(R.string.text_message));
        AlertDialog sms = (AlertDialog) latestDialog();
        EditText message = sms.findViewById(R.id.dialog_text_message_et_message);
        // Builds 170 'x' characters by replacing the NULs of a new char array; the field keeps
        // only 160 of them.
        message.setText(new String(new char[170]).replace('\0', 'x'));
        assertEquals(160, message.length());
        // The message alone is not enough: with no phone number entered, OK stays disabled.
        assertFalse(sms.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        sms.dismiss();
    }
}
