/*
 * Shows a parsed contact as a list of rows, each with a switch, and lets the user pick which parts
 * go into a new QR code. The class is used in the order newInstance, then onCreate, then
 * createContentView. onCreate resolves the source ContactData, which the rows only read. The
 * switch listeners copy or clear the matching parts in a second, initially empty ContactData. The
 * QR button turns that selection into a vCard string and parses it into a code result. It can
 * record the result in history, then replaces the visible screen with CreateContactFragment.
 */
package org.cylerix.dk.qrdog;

import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;

import org.cylerix.dk.barkcode.R;
import org.cylerix.dk.qrdog.craft.CodeParser;
import org.cylerix.dk.qrdog.craft.QrDogCommons;
import org.cylerix.dk.qrdog.craft.VCard;
import org.cylerix.dk.qrdog.data.AddressData;
import org.cylerix.dk.qrdog.data.Code;
import org.cylerix.dk.qrdog.data.CodeParserResultData;
import org.cylerix.dk.qrdog.data.ContactData;
import org.cylerix.dk.qrdog.data.ImData;
import org.cylerix.dk.qrdog.data.LabelData;
import org.cylerix.dk.qrdog.data.TypeData;
import org.cylerix.dk.qrdog.shared.Defaults;
import org.cylerix.dk.qrdog.shared.HistoryProvider;
import org.cylerix.dk.qrdog.shared.MemoryStorage;

public class ContactResultFragment extends BaseDialogFragment {
    /**
     * Root view from createContentView, kept so it can be returned after the rows are appended.
     */
    private View contentView;
    /**
     * Source contact resolved in onCreate; createContentView reads it and never changes it.
     */
    private ContactData contactData;
    /**
     * Selection built up by the switch listeners and read by the QR button; everything in the
     * generated code comes from here.
     */
    private ContactData editedContactData;

    /**
     * An id goes into the arguments, and a copy of the ContactData under "data", which onCreate
     * falls back on when the process was ended and MemoryStorage lost it. The "cd" key must match
     * the one read in onCreate.
     */
    public static ContactResultFragment newInstance(ContactData contactData) {
        Bundle args = new Bundle();
        // Storing the object lets the fragment receive this very instance; the copy serves only
        // after a restart.
        int id = MemoryStorage.getInstance().store(contactData);
        args.putInt("cd", id);
        args.putSerializable("data", contactData);
        ContactResultFragment fragment = new ContactResultFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no "cd" entry getInt yields 0, so the lookup still runs with that id.
        int id = getArguments().getInt("cd");
        contactData = (ContactData) MemoryStorage.getInstance().retrieve(id);
        // A null here means the stored object is gone, for example after the process was
        // recreated, so the serialized copy from the arguments is used instead.
        if (contactData == null) {
            contactData = (ContactData) getArguments().getSerializable("data");
        }
        // Created fresh on every onCreate and never written to the saved state, so selections
        // exist only while this instance lives.
        editedContactData = new ContactData();
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_create_contact, container, false);
        LinearLayout mainLayout = (LinearLayout) contentView.findViewById(R.id.fragment_create_contact_ll_main);

        // Each part is appended as "%s %s" onto a title that starts empty, so the result begins
        // with a space until the trim below. Example: prefix "Dr", given "Ana", family "Lee" gives
        // " Dr", then " Dr Ana", then " Dr Ana Lee".
        String title = "";
        String initial = "";

        // Each name part counts only when it is non-null and non-empty, which also keeps
        // substring(0, 1) from failing on an empty string.
        if (contactData.prefix != null && !contactData.prefix.equals("")) {
            title = String.format("%s %s", title, contactData.prefix);
        }
        if (contactData.givenName != null && !contactData.givenName.equals("")) {
            initial = contactData.givenName.substring(0, 1);
            title = String.format("%s %s", title, contactData.givenName);
        }
        if (contactData.middleName != null && !contactData.middleName.equals("")) {
            title = String.format("%s %s", title, contactData.middleName);
        }
        if (contactData.familyName != null && !contactData.familyName.equals("")) {
            initial += contactData.familyName.substring(0, 1);
            title = String.format("%s %s", title, contactData.familyName);
        }
        if (contactData.suffix != null && !contactData.suffix.equals("")) {
            title = String.format("%s %s", title, contactData.suffix);
        }


        // Trimming removes the leading space from the first format; newlines inside parts are
        // dropped so the name shows on one line. " Dr Ana Lee" becomes "Dr Ana Lee".
        title = title.trim().replace("\n", "");

        // Every row in this screen uses the same title, description and switch layout, inflated
        // with the parent only for layout params and added explicitly afterwards.
        View titleLayout = inflater.inflate(R.layout.fragment_create_contact_title_description_switch, mainLayout, false);

        TextView titleTv = (TextView) titleLayout.findViewById(R.id.fragment_create_contact_title_description_tv_title);
        TextView descriptionTv = (TextView) titleLayout.findViewById(R.id.fragment_create_contact_title_description_tv_description);
        Switch titleSw = (Switch) titleLayout.findViewById(R.id.fragment_create_contact_title_description_sw);
        // One switch covers all name parts, including fullName, which this row does not show.
        // Turning it off writes empty strings, not null, into the selection.
        titleSw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                editedContactData.prefix = isChecked ? contactData.prefix : "";
                editedContactData.givenName = isChecked ? contactData.givenName : "";
                editedContactData.middleName = isChecked ? contactData.middleName : "";
                editedContactData.familyName = isChecked ? contactData.familyName : "";
                editedContactData.suffix = isChecked ? contactData.suffix : "";
                editedContactData.fullName = isChecked ? contactData.fullName : "";
            }
        });

        // The name row is always added, even when every part is missing and the description is
        // empty.
        titleTv.setText(activity.getResources().getString(R.string.name));
        descriptionTv.setText(title);

        mainLayout.addView(titleLayout);

        // The organization, note, uid and website rows appear only for non-null values, so an
        // empty string still gets a row. Their title line is hidden because the value alone is
        // shown, and turning the switch off stores "" rather than null.
        if (contactData.organization != null) {
            View orgLayout = inflater.inflate(R.layout.fragment_create_contact_title_description_switch, mainLayout, false);
            TextView orgTitleTv = (TextView) orgLayout.findViewById(R.id.fragment_create_contact_title_description_tv_title);
            TextView orgDescriptionTv = (TextView) orgLayout.findViewById(R.id.fragment_create_contact_title_description_tv_description);
            Switch orgSw = (Switch) orgLayout.findViewById(R.id.fragment_create_contact_title_description_sw);
            orgSw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    editedContactData.organization = isChecked ? contactData.organization : "";
                }
            });
            orgTitleTv.setVisibility(View.GONE);
            orgDescriptionTv.setText(contactData.organization);
            mainLayout.addView(orgLayout);
        }

        if (contactData.note != null) {
            View noteLayout = inflater.inflate(R.layout.fragment_create_contact_title_description_switch, mainLayout, false);
            TextView noteTitleTv = (TextView) noteLayout.findViewById(R.id.fragment_create_contact_title_description_tv_title);
            TextView noteDescriptionTv = (TextView) noteLayout.findViewById(R.id.fragment_create_contact_title_description_tv_description);
            Switch noteSw = (Switch) noteLayout.findViewById(R.id.fragment_create_contact_title_description_sw);
            noteSw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    editedContactData.note = isChecked ? contactData.note : "";
                }
            });
            noteTitleTv.setVisibility(View.GONE);
            noteDescriptionTv.setText(contactData.note);
            mainLayout.addView(noteLayout);
        }

        if (contactData.uid != null) {
            View uidLayout = inflater.inflate(R.layout.fragment_create_contact_title_description_switch, mainLayout, false);
            TextView uidTitleTv = (TextView) uidLayout.findViewById(R.id.fragment_create_contact_title_description_tv_title);
            TextView uidDescriptionTv = (TextView) uidLayout.findViewById(R.id.fragment_create_contact_title_description_tv_description);
            Switch uidSw = (Switch) uidLayout.findViewById(R.id.fragment_create_contact_title_description_sw);
            uidSw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    editedContactData.uid = isChecked ? contactData.uid : "";
                }
            });
            uidTitleTv.setVisibility(View.GONE);
            uidDescriptionTv.setText(contactData.uid);
            mainLayout.addView(uidLayout);
        }

        if (contactData.website != null) {
            View urlLayout = inflater.inflate(R.layout.fragment_create_contact_title_description_switch, mainLayout, false);
            TextView urlTitleTv = (TextView) urlLayout.findViewById(R.id.fragment_create_contact_title_description_tv_title);
            TextView urlDescriptionTv = (TextView) urlLayout.findViewById(R.id.fragment_create_contact_title_description_tv_description);
            Switch urlSw = (Switch) urlLayout.findViewById(R.id.fragment_create_contact_title_description_sw);
            urlSw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    editedContactData.website = isChecked ? contactData.website : "";
                }
            });
            urlTitleTv.setVisibility(View.GONE);
            urlDescriptionTv.setText(contactData.website);
            mainLayout.addView(urlLayout);
        }

        // One row per phone; the final loop variable is captured by the listener so each switch
        // adds or removes exactly its own entry.
        for (final LabelData phone : contactData.phones) {
            View phoneLayout = inflater.inflate(R.layout.fragment_create_contact_title_description_switch, mainLayout, false);
            TextView phoneTitleTv = (TextView) phoneLayout.findViewById(R.id.fragment_create_contact_title_description_tv_title);
            TextView phoneDescriptionTv = (TextView) phoneLayout.findViewById(R.id.fragment_create_contact_title_description_tv_description);
            Switch phoneSw = (Switch) phoneLayout.findViewById(R.id.fragment_create_contact_title_description_sw);
            phoneSw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // add appends this very instance, and remove drops the first element equal to
                    // it, so checking and unchecking one switch returns the list to its prior
                    // contents. List order follows the order in which switches were turned on, not
                    // the source order.
                    ArrayList<LabelData> phones = editedContactData.phones;
                    if (isChecked) {
                        phones.add(phone);
                    } else {
                        phones.remove(phone);
                    }
                }
            });

            // Phone.getTypeLabel returns the stored label for the custom type and the localized
            // type name otherwise.
            phoneTitleTv.setText(ContactsContract.CommonDataKinds.Phone.getTypeLabel(activity.getResources(), phone.type, phone.label));
            phoneDescriptionTv.setText(phone.value);
            mainLayout.addView(phoneLayout);
        }

        for (final LabelData email : contactData.emails) {
            View emailLayout = inflater.inflate(R.layout.fragment_create_contact_title_description_switch, mainLayout, false);
            TextView emailTitleTv = (TextView) emailLayout.findViewById(R.id.fragment_create_contact_title_description_tv_title);
            TextView emailDescriptionTv = (TextView) emailLayout.findViewById(R.id.fragment_create_contact_title_description_tv_description);
            Switch emailSw = (Switch) emailLayout.findViewById(R.id.fragment_create_contact_title_description_sw);
            emailSw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    ArrayList<LabelData> emails = editedContactData.emails;
                    if (isChecked) {
                        emails.add(email);
                    } else {
                        emails.remove(email);
                    }
                }
            });

            // The label comes from the email type table.
            emailTitleTv.setText(ContactsContract.CommonDataKinds.Email.getTypeLabel(activity.getResources(), email.type, email.label));
            emailDescriptionTv.setText(email.value);
            mainLayout.addView(emailLayout);
        }


        // These typed websites are separate from the single website field above, so a contact can
        // show both kinds of row.
        for (final TypeData website : contactData.websites) {
            View websiteLayout = inflater.inflate(R.layout.fragment_create_contact_title_description_switch, mainLayout, false);
            TextView websiteTitleTv = (TextView) websiteLayout.findViewById(R.id.fragment_create_contact_title_description_tv_title);
            TextView websiteDescriptionTv = (TextView) websiteLayout.findViewById(R.id.fragment_create_contact_title_description_tv_description);
            Switch websiteSw = (Switch) websiteLayout.findViewById(R.id.fragment_create_contact_title_description_sw);
            websiteSw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    ArrayList<TypeData> websites = editedContactData.websites;
                    if (isChecked) {
                        websites.add(website);
                    } else {
                        websites.remove(website);
                    }
                }
            });

            // Website types are labelled through QrDogCommons rather than a ContactsContract type
            // table.
            websiteTitleTv.setText(QrDogCommons.getWebsiteTypeLabel(activity.getResources(), website.type));
            websiteDescriptionTv.setText(website.value);
            mainLayout.addView(websiteLayout);
        }

        // Address rows follow the same add-or-remove pattern on the selection's address list.
        for (final AddressData address : contactData.addresses) {
            View addressLayout = inflater.inflate(R.layout.fragment_create_contact_title_description_switch, mainLayout, false);
            TextView addressTitleTv = (TextView) addressLayout.findViewById(R.id.fragment_create_contact_title_description_tv_title);
            TextView addressDescriptionTv = (TextView) addressLayout.findViewById(R.id.fragment_create_contact_title_description_tv_description);
            Switch addressSw = (Switch) addressLayout.findViewById(R.id.fragment_create_contact_title_description_sw);
            addressSw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    ArrayList<AddressData> addresses = editedContactData.addresses;
                    if (isChecked) {
                        addresses.add(address);
                    } else {
                        addresses.remove(address);
                    }
                }
            });

            // An empty custom label is passed, so an address of the custom type gets no user-given
            // text in its title.
            addressTitleTv.setText(ContactsContract.CommonDataKinds.StructuredPostal.getTypeLabel(activity.getResources(), address.type, ""));
            addressDescriptionTv.setText(address.value);
            mainLayout.addView(addressLayout);
        }

        for (final TypeData event : contactData.events) {
            View eventLayout = inflater.inflate(R.layout.fragment_create_contact_title_description_switch, mainLayout, false);
            TextView eventTitleTv = (TextView) eventLayout.findViewById(R.id.fragment_create_contact_title_description_tv_title);
            TextView eventDescriptionTv = (TextView) eventLayout.findViewById(R.id.fragment_create_contact_title_description_tv_description);
            Switch eventSw = (Switch) eventLayout.findViewById(R.id.fragment_create_contact_title_description_sw);
            eventSw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    ArrayList<TypeData> events = editedContactData.events;
                    if (isChecked) {
                        events.add(event);
                    } else {
                        events.remove(event);
                    }
                }
            });

            // getTypeResource takes an Integer and returns a string resource id, so setText here
            // loads that resource rather than showing the number.
            eventTitleTv.setText(ContactsContract.CommonDataKinds.Event.getTypeResource(Integer.valueOf(event.type)));
            eventDescriptionTv.setText(event.value);
            mainLayout.addView(eventLayout);
        }

        for (final ImData im : contactData.ims) {
            View imLayout = inflater.inflate(R.layout.fragment_create_contact_title_description_switch, mainLayout, false);
            TextView imTitleTv = (TextView) imLayout.findViewById(R.id.fragment_create_contact_title_description_tv_title);
            TextView imDescriptionTv = (TextView) imLayout.findViewById(R.id.fragment_create_contact_title_description_tv_description);
            Switch imSw = (Switch) imLayout.findViewById(R.id.fragment_create_contact_title_description_sw);
            imSw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    ArrayList<ImData> ims = editedContactData.ims;
                    if (isChecked) {
                        ims.add(im);
                    } else {
                        ims.remove(im);
                    }
                }
            });

            // The handle is passed in the custom-label position, so for a custom protocol the row
            // title shows the handle; other protocols show their localized protocol name.
            imTitleTv.setText(ContactsContract.CommonDataKinds.Im.getProtocolLabel(activity.getResources(), im.protocol, im.handle));
            imDescriptionTv.setText(im.value);
            mainLayout.addView(imLayout);
        }

        // The bottom bar is shared with other screens; here the share and contact buttons are
        // hidden, leaving only the QR button active.
        View bottomLayout = inflater.inflate(R.layout.fragment_create_contact_bottom, mainLayout, false);
        ImageButton shareIb = (ImageButton) bottomLayout.findViewById(R.id.fragment_create_contact_bottom_ib_share);
        shareIb.setVisibility(View.GONE);
        ImageButton qrIb = (ImageButton) bottomLayout.findViewById(R.id.fragment_create_contact_bottom_ib_qr);
        qrIb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing selected only a toast is shown; no code is built and no navigation
                // happens.
                if (editedContactData.isEmpty()) {
                    Toast.makeText(v.getContext(), R.string.select_type, Toast.LENGTH_SHORT).show();
                } else {
                    // Only the parts switched on end up in the vCard string, since it is built
                    // from the selection, not from the source contact.
                    String content = VCard.toVCardString(editedContactData);
                    // The string is parsed as a QR code so the same result type as a scan can be
                    // handed to CreateContactFragment and stored in history.
                    CodeParserResultData codeParserResultData = CodeParser.parseCode(activity, content, QrDogCommons.QRDOG_BARCODE_FORMAT.QRCODE, false);
                    // History is recorded unless the preference has been turned off; an unset
                    // preference counts as on.
                    if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("pref_history_history", true)) {
                        ArrayList<Code> codes = HistoryProvider.getInstance().getAllCodes();
                        if (codes.size() == 0 || !(codes.get(0).content.equals(codeParserResultData.urls.get(0)) && codes.get(0).origin == 1)) { // Skip only when the newest entry has the same content and origin 1
                            // The entry takes its content from urls.get(0) and its format from
                            // texts.get(0), so the parse result must hold at least one of each
                            // here. The origin and favorite order are stored as 0, and the current
                            // time marks the entry as updated.
                            Code code = new Code();
                            code.content = codeParserResultData.urls.get(0);
                            code.format = codeParserResultData.texts.get(0);
                            code.origin = 0L;
                            code.text = codeParserResultData.rawText;
                            code.formatOrdinal = codeParserResultData.barcodeFormat.ordinal();
                            code.favoriteOrder = 0L;
                            code.updatedAt = System.currentTimeMillis();
                            HistoryProvider.getInstance().addCode(code);
                        }
                    }
                    // The fragment is built from the parse result, so it shows the code for
                    // exactly the selected fields.
                    CreateContactFragment createContactFragment = CreateContactFragment.newInstance(codeParserResultData);
                    // On tablets the result pane is replaced directly. This dialog is dismissed
                    // first and the back stack cleared, so back does not return to earlier
                    // results.
                    if (Defaults.getInstance().isTablet()) {
                        if (getShowsDialog()) {
                            dismissAllowingStateLoss();
                        }
                        BaseFragment.clearBackStack(getFragmentManager());
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                        transaction.replace(R.id.main_fl_main_result, createContactFragment, "CreateContactFragment");
                        // commitAllowingStateLoss lets the replace run even after the activity
                        // saved its state, accepting that the transaction may be lost on restore
                        // instead of throwing.
                        transaction.commitAllowingStateLoss();
                    } else {
                        // On phones the main container is replaced and the step is pushed onto the
                        // back stack, so back returns to this screen. The main toolbar is then
                        // switched to the mode the activity uses for pushed screens.
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                        transaction.replace(R.id.main_fl_main, createContactFragment, "CreateContactFragment");
                        transaction.addToBackStack("CreateContactFragment");
                        transaction.commitAllowingStateLoss();
                        MainActivity.getInstance().setMainToolbarMode(true);
                    }
                }
            }
        });
        // Hidden together with share, so the QR button is the only action this screen offers.
        ImageButton contactIb = (ImageButton) bottomLayout.findViewById(R.id.fragment_create_contact_bottom_ib_contact);
        contactIb.setVisibility(View.GONE);
        mainLayout.addView(bottomLayout);
        return contentView;
    }
}
