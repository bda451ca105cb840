/*
 * Opens the system contact editor to add a scanned phone number or email address. A prepared
 * intent in the parsed result takes precedence. Otherwise an insert-or-edit intent is built from
 * element 1 of the list given to perform, and only for phone, email and text message codes.
 */
package org.cylerix.dk.qrdog.craft.action;

import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;

import java.util.ArrayList;

import org.cylerix.dk.barkcode.R;
import org.cylerix.dk.qrdog.craft.QrDogCommons;
import org.cylerix.dk.qrdog.data.CodeParserResultData;

public class AddToContactsAction implements IAction {

    Context context;
    private final CodeParserResultData resultData;
    private final QrDogCommons.CODE_TYPES codeType;

    public AddToContactsAction(Context context, CodeParserResultData resultData, QrDogCommons.CODE_TYPES codeType) {
        this.context = context;
        this.resultData = resultData;
        this.codeType = codeType;
    }

    @Override
    public void perform(Object object) {
        // The argument is cast to ArrayList, so any other list type throws ClassCastException
        // here.
        ArrayList<String> list = (ArrayList<String>) object;

        Intent intent;
        // A primary intent from the parser is started unchanged, and the list is not read at all.
        if(resultData.primaryIntent != null) {
            intent = resultData.primaryIntent;
        } else {
            if(codeType == null)
                return;

            switch (codeType) {
                case PHONE_CALL: {
                    // Each built intent needs element 1, so a list with fewer than two entries
                    // ends the call without opening anything.
                    if(list.size() < 2)
                        return;

                    intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                    intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                    intent.putExtra(ContactsContract.Intents.Insert.PHONE, list.get(1));
                    break;
                }
                case EMAIL: {
                    if(list.size() < 2)
                        return;

                    intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                    intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                    intent.putExtra(ContactsContract.Intents.Insert.EMAIL, list.get(1));
                    break;
                }
                case TEXT_MESSAGE: {
                    if(list.size() < 2)
                        return;

                    // A text message code is saved as an email when the parsed texts contain the
                    // localized email label. Otherwise element 1 is stored as a phone number.
                    boolean isEmail = resultData.texts.contains(this.context.getString(R.string.email));
                    intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                    intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                    if(isEmail == true)
                        intent.putExtra(ContactsContract.Intents.Insert.EMAIL, list.get(1));
                    else
                        intent.putExtra(ContactsContract.Intents.Insert.PHONE, list.get(1));
                    // This case starts the editor itself and has no break, so it falls through to
                    // default and returns. The startActivity at the end is not reached for text
                    // messages.
                    this.context.startActivity(intent);
                }
                // Any other code type adds nothing to contacts.
                default:
                    return;
            }
        }

        this.context.startActivity(intent);
    }

    @Override
    public String toString() {
        return this.context.getResources().getString(R.string.add_to_address_book);
    }
}
