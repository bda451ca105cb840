/*
 * Tests building a vCard code from a picked contact, using a fake contacts provider registered
 * under the contacts authority. The test opens the contact type from the Create tab and answers
 * the system picker with contact 7 through answerPick. It then chooses fields with switches and
 * reads the generated code from MemoryStorage. The same provider then answers the contact buttons
 * of the SMS and e-mail dialogs, which use request codes 3 and 4.
 */
package org.cylerix.dk.qrdog.create;

import static org.cylerix.dk.qrdog.create.CreateTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.cylerix.dk.barkcode.R;
import org.cylerix.dk.qrdog.CreateContactFragment;
import org.cylerix.dk.qrdog.MainActivity;
import org.cylerix.dk.qrdog.data.CodeParserResultData;
import org.cylerix.dk.qrdog.shared.MemoryStorage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Job 13: a contact from the device's contacts becomes a contact (vCard) code. */
@RunWith(RobolectricTestRunner.class)
public class CreateContactTest {

    /** The device's contacts: contact 7, Ann Lee, with a phone, a home and a work e-mail address, a work website and a work address without region. */
    public static class Contacts extends QueryProvider {
        /**
         * The columns follow ContactsContract's data layout: mimetype, then data1 to data10, whose
         * meaning depends on the mimetype.
         */
        static final String[] COLUMNS = {"_id", "has_phone_number", "mimetype", "data1", "data2", "data3",
                "data4", "data5", "data6", "data7", "data8", "data9", "data10"};
        /**
         * Each row begins with its mimetype and is copied into the cursor from column 2. data2 is
         * the type code, so the e-mail rows are home (1) and work (2). For the address, data4 is
         * the street, data7 the city, data8 the region (null), data9 the postcode and data10 the
         * country.
         */
        static final Object[][] DATA = {
                {CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "Ann Lee", "Ann", "Lee"},
                {CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "555-0100", "2"},
                {CommonDataKinds.Email.CONTENT_ITEM_TYPE, "ann@example.org", "1"},
                {CommonDataKinds.Email.CONTENT_ITEM_TYPE, "ann@work.example", "2"},
                {CommonDataKinds.Website.CONTENT_ITEM_TYPE, "https://work.example/ann", "5"},
                {CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, "Bryggen 5, Bergen", "2", null, "Bryggen 5", null, null, "Bergen", null, "5003", "Norway"},
        };

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(COLUMNS);
            String path = uri.getPath();
            // The kind of query comes from the URI path: phone and e-mail lookups end in phones or
            // emails, and a data lookup takes its mimetype from the first selection argument.
            // Anything else is a lookup of the contact itself. Projection, selection text and sort
            // are ignored.
            String mime = path.endsWith("phones") ? CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                    : path.endsWith("emails") ? CommonDataKinds.Email.CONTENT_ITEM_TYPE
                    : path.startsWith("/data") ? args[0] : null;
            if (mime == null) {
                // The contact row is id 7 with has_phone_number 1. With mime null no data row
                // matches, so this is the only row returned.
                cursor.addRow(new Object[]{"7", "1", null, null, null, null, null, null, null, null, null, null, null});
            }
            for (Object[] row : DATA) {
                if (row[0].equals(mime)) {
                    Object[] values = new Object[COLUMNS.length];
                    values[0] = "7";
                    System.arraycopy(row, 0, values, 2, row.length);
                    cursor.addRow(values);
                }
            }
            return cursor;
        }
    }

    static void answerPick(MainActivity activity, int requestCode) {
        // The request code of the latest intent started for a result shows which feature asked for
        // the pick.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, pick.requestCode);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void pickedContactBecomesAContactCodeOfTheChosenFields() {
        // Registers the Contacts class under the contacts authority, so the app's queries reach
        // it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        MainActivity activity = startOnCreateTab();
        clickRow(activity, activity.getString(R.string.contact_card));
        ListView items = ((AlertDialog) latestDialog()).getListView();
        // The dialog's first item starts the contact pick with request 1.
        items.performItemClick(null, 0, 0);
        answerPick(activity, 1);

        Fragment choice = activity.getSupportFragmentManager().findFragmentById(R.id.main_fl_main);
        View qr = choice.getView().findViewById(R.id.fragment_create_contact_bottom_ib_qr);
        java.util.List<Switch> switches = findAll(choice.getView(), Switch.class);
        assertEquals(6, switches.size()); // name, phone, 2 e-mail, website, address
        for (Switch s : switches) {
            assertTrue(!s.isChecked()); // nothing chosen yet
        }
        qr.performClick();
        // With no switch on, the QR button only shows the select-type toast.
        assertEquals(activity.getString(R.string.select_type), ShadowToast.getTextOfLatestToast());

        switches.get(0).setChecked(true);
        switches.get(1).setChecked(true);
        switches.get(3).setChecked(true);
        switches.get(4).setChecked(true);
        switches.get(5).setChecked(true);
        qr.performClick();
        ShadowLooper.idleMainLooper();
        Fragment code = activity.getSupportFragmentManager().findFragmentById(R.id.main_fl_main);
        // The code screen gets the stored result's key as the int argument "cprd"; the first URL
        // entry is the vCard text.
        String vcard = ((CodeParserResultData) MemoryStorage.getInstance().retrieve(code.getArguments().getInt("cprd"))).urls.get(0);
        assertTrue(vcard, vcard.startsWith("BEGIN:VCARD") && vcard.contains("Lee;Ann") && vcard.contains("555-0100")
                && vcard.contains("ADR;WORK:;;Bryggen 5;Bergen;;5003;Norway")); // the missing region is left empty
        assertTrue(vcard, !vcard.contains("ann@example.org"));
        // the work e-mail, website and address rows are labelled by their own type tables
        int work = 0;
        for (TextView t : findAll(code.getView(), TextView.class)) {
            if ("Work".contentEquals(t.getText())) work++;
        }
        // The three "Work" labels are the work e-mail, the website and the address.
        assertEquals(3, work);
        // restored after the process was ended in the background: its memory holds nothing
        Fragment restored = org.cylerix.dk.qrdog.ResultActionsTest.showRestored(activity, code.getArguments(), "cprd", new CreateContactFragment());
        assertTrue(findText(restored.getView(), "555-0100"));

        // requests 3 and 4 fill the SMS / e-mail recipient field
        removeShown(activity);
        clickRow(activity, activity.getString(R.string.text_message));
        AlertDialog sms = (AlertDialog) latestDialog();
        sms.findViewById(R.id.dialog_text_message_ib_add_from_contact).performClick();
        answerPick(activity, 3);
        assertEquals("555-0100", ((EditText) sms.findViewById(R.id.dialog_text_message_et_phone)).getText().toString());
        sms.dismiss();
        clickRow(activity, activity.getString(R.string.email));
        AlertDialog email = (AlertDialog) latestDialog();
        email.findViewById(R.id.dialog_email_ib_add_from_contact).performClick();
        answerPick(activity, 4);
        ((AlertDialog) latestDialog()).getListView().performItemClick(null, 0, 0);
        assertEquals("ann@example.org", ((EditText) email.findViewById(R.id.dialog_email_et_to)).getText().toString());
    }
}
