package org.cylerix.dk.qrdog.shared;

import android.content.Intent;
import android.provider.ContactsContract;

import org.cylerix.dk.qrdog.BaseActivity;

/**
 * Opens the contacts app for a result that MainActivity.onActivityResult reads: 1 a picked
 * contact, 2 a newly created contact, 3 a contact whose phone number is added to the open dialog,
 * 4 a contact whose e-mail is added to the open dialog. Each result carries the contact's URI.
 */
public class ContactCard {
    public static void pickContact(BaseActivity activity) {
        pick(activity, 1);
    }

    public static void createContact(BaseActivity activity) {
        Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
        // Asks the editor to return to this app with the new contact once it is saved.
        intent.putExtra("finishActivityOnSaveCompleted", true);
        activity.startActivityForResult(intent, 2);
    }

    public static void pickPhoneFromContacts(BaseActivity activity) {
        pick(activity, 3);
    }

    public static void pickEmailFromContacts(BaseActivity activity) {
        pick(activity, 4);
    }

    private static void pick(BaseActivity activity, int requestCode) {
        activity.startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), requestCode);
    }
}
