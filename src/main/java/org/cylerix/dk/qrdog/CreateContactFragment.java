/*
 * Shows a contact decoded from a scanned code as a read-only card and offers actions on it.
 * newInstance stores the CodeParserResultData, onCreate reads it back into resultData, and
 * onCreateView turns the contact fields into inflated rows. Each row wires its own tap to a
 * dialer, messaging, mail, browser, map or calendar intent. The bottom bar shares or re-encodes
 * the raw text from getContactText, or starts the parser's primary intent. show places the
 * fragment in the main pane with a back-stack entry on phones, or in the result pane on tablets.
 */
package org.cylerix.dk.qrdog;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import org.cylerix.dk.barkcode.R;
import org.cylerix.dk.qrdog.craft.QrDogCommons;
import org.cylerix.dk.qrdog.craft.action.DisplayQRAction;
import org.cylerix.dk.qrdog.craft.action.SendByEmailAction;
import org.cylerix.dk.qrdog.data.AddressData;
import org.cylerix.dk.qrdog.data.CodeParserResultData;
import org.cylerix.dk.qrdog.data.ImData;
import org.cylerix.dk.qrdog.data.LabelData;
import org.cylerix.dk.qrdog.data.TypeData;
import org.cylerix.dk.qrdog.shared.Defaults;
import org.cylerix.dk.qrdog.shared.MemoryStorage;

public class CreateContactFragment extends BaseFragment {
    /**
     * Inflated in onCreateView and returned as the fragment's view; every row is added beneath its
     * main linear layout.
     */
    private View rootView;
    /**
     * Set in onCreate before any view exists, then read by onCreateView and, through
     * getContactText and the contact button, by the bottom-bar handlers.
     */
    private CodeParserResultData resultData;
    /**
     * Lazy cache for getContactText, null until its first call.
     */
    private String contactText;

    /**
     * On phones the top back-stack entry is popped first, whatever it is, so this fragment's entry
     * takes its place rather than stacking on it. On tablets earlier results are cleared and the
     * result pane is replaced with no back-stack entry, so back does not step through results.
     */
    public static void show(CreateContactFragment fragment, FragmentManager fm, Activity activity){
        FragmentTransaction trans = fm.beginTransaction();
        trans.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);

        if (!Defaults.getInstance().isTablet()){
            fm.popBackStack();
            trans.replace(R.id.main_fl_main, fragment,"CreateContactFragment");
            trans.addToBackStack("CreateContactFragment");
            // The toolbar mode is switched only when the host is a MainActivity; any other host
            // keeps its toolbar as it is.
            if (activity instanceof MainActivity){
                ((MainActivity)activity).setMainToolbarMode(true);
            }
        }
        else{
            BaseFragment.removeResultFragments(fm);
            trans.replace(R.id.main_fl_main_result, fragment,"CreateContactFragment");
        }
        // commitAllowingStateLoss lets this run even after the activity has saved its state; the
        // transaction is then lost if the activity is recreated.
        trans.commitAllowingStateLoss();
    }

    /**
     * The data is kept in MemoryStorage under the int key "cprd", and as a copy in the arguments
     * under "data", which onCreate falls back on when the process was ended and the memory lost.
     */
    public static CreateContactFragment newInstance(CodeParserResultData data){
        CreateContactFragment fragment = new CreateContactFragment();
        Bundle args = new Bundle();
        int key = MemoryStorage.getInstance().store(data);
        args.putInt("cprd", key);
        args.putParcelable("data", data);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns the first URL the parser stored for the result, which the share and QR buttons treat
     * as the vCard text; resultData.urls must hold at least one entry, and the value is read once
     * and then served from the cache.
     */
    public String getContactText(){
        if (this.contactText == null){
            this.contactText = this.resultData.urls.get(0);
        }
        return this.contactText;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = this.getArguments();
        // Relies on the bundle set by newInstance; getInt gives 0 when the key is absent.
        int key = args.getInt("cprd");
        this.resultData = (CodeParserResultData) MemoryStorage.getInstance().retrieve(key);
        if (this.resultData == null) {
            this.resultData = args.getParcelable("data");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        this.rootView = inflater.inflate(R.layout.fragment_create_contact, container, false);
         LinearLayout ll_main = (LinearLayout)this.rootView.findViewById(R.id.fragment_create_contact_ll_main);

        // add name + picture
        View ll_name_picture = inflater.inflate(R.layout.fragment_create_contact_name_picture, ll_main, false);
        TextView tv_text = (TextView)ll_name_picture.findViewById(R.id.fragment_create_contact_name_picture_tv_text);
        TextView tv_name = (TextView)ll_name_picture.findViewById(R.id.fragment_create_contact_name_picture_tv_name);

        // build name
        String sName = "";
        // Parts are appended in the order given, family, middle, nickname, suffix, each behind a
        // space, and null or empty parts are skipped; with given "Gx", family "Fy" and nickname
        // "Nz", sName becomes " Gx Fy Nz".
        if (this.resultData.contact.givenName != null && !this.resultData.contact.givenName.equals("")){
            sName = String.format("%s %s", sName, this.resultData.contact.givenName);
        }
        String sFamilyInitial = "";
        if (this.resultData.contact.familyName != null && !this.resultData.contact.familyName.equals("")){
            sName = String.format("%s %s", sName, this.resultData.contact.familyName);
            // Only the family name and the nickname supply initials; the empty check above ensures
            // substring(0,1) has a character to take.
            sFamilyInitial = this.resultData.contact.familyName.substring(0,1);
        }
        if (this.resultData.contact.middleName != null && !this.resultData.contact.middleName.equals("")){
            sName = String.format("%s %s", sName, this.resultData.contact.middleName);
        }
        String sNickInitial = "";
        if (this.resultData.contact.nickname != null && !this.resultData.contact.nickname.equals("")){
            sName = String.format("%s %s", sName, this.resultData.contact.nickname);
            sNickInitial = this.resultData.contact.nickname.substring(0,1);
        }
        if (this.resultData.contact.suffix != null && !this.resultData.contact.suffix.equals("")) {
            sName = String.format("%s %s", sName, this.resultData.contact.suffix);
        }
        // trim drops the leading space left by the first part, and newlines inside any part are
        // removed so the name stays on one line; the example above ends as "Gx Fy Nz".
        sName = sName.trim().replace("\n","");
        // The badge shows the family initial followed by the nickname initial, "FN" for the
        // example above, and stays empty when neither part is set.
        tv_text.setText(sFamilyInitial + sNickInitial);
        tv_name.setText(sName);
        ll_main.addView(ll_name_picture);

        // organization
        if (this.resultData.contact.organization != null){
            View ll_title_description = inflater.inflate(R.layout.fragment_create_contact_title_description, ll_main, false);
            TextView tv_title = (TextView)ll_title_description.findViewById(R.id.fragment_create_contact_title_description_tv_title);
            TextView tv_description = (TextView)ll_title_description.findViewById(R.id.fragment_create_contact_title_description_tv_description);
            LinearLayout ll_layout = (LinearLayout)ll_title_description.findViewById(R.id.fragment_create_contact_title_description_ll_main);
            ll_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            tv_title.setVisibility(View.GONE);
            tv_description.setText(this.resultData.contact.organization);
            ll_main.addView(ll_title_description);
        }

        // job title
        if (this.resultData.contact.jobTitle != null){
            View ll_title_description = inflater.inflate(R.layout.fragment_create_contact_title_description, ll_main, false);
            TextView tv_title = (TextView)ll_title_description.findViewById(R.id.fragment_create_contact_title_description_tv_title);
            TextView tv_description = (TextView)ll_title_description.findViewById(R.id.fragment_create_contact_title_description_tv_description);
            LinearLayout ll_layout = (LinearLayout)ll_title_description.findViewById(R.id.fragment_create_contact_title_description_ll_main);
            ll_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            tv_title.setVisibility(View.GONE);
            tv_description.setText(this.resultData.contact.jobTitle);
            ll_main.addView(ll_title_description);
        }

        // note
        if (this.resultData.contact.note != null){
            View ll_title_description = inflater.inflate(R.layout.fragment_create_contact_title_description, ll_main, false);
            TextView tv_title = (TextView)ll_title_description.findViewById(R.id.fragment_create_contact_title_description_tv_title);
            TextView tv_description = (TextView)ll_title_description.findViewById(R.id.fragment_create_contact_title_description_tv_description);
            LinearLayout ll_layout = (LinearLayout)ll_title_description.findViewById(R.id.fragment_create_contact_title_description_ll_main);
            ll_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            tv_title.setVisibility(View.GONE);
            tv_description.setText(this.resultData.contact.note);
            ll_main.addView(ll_title_description);
        }

        // phones
        for(final LabelData phone : this.resultData.contact.phones){
            View ll_title_description = inflater.inflate(R.layout.fragment_create_contact_title_description, ll_main, false);
            TextView tv_title = (TextView)ll_title_description.findViewById(R.id.fragment_create_contact_title_description_tv_title);
            TextView tv_description = (TextView)ll_title_description.findViewById(R.id.fragment_create_contact_title_description_tv_description);
            ImageView iv_message = (ImageView)ll_title_description.findViewById(R.id.fragment_create_contact_name_iv_message);
            iv_message.setVisibility(View.VISIBLE);
            iv_message.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The number is concatenated into the URI as it stands, unlike the tel: URIs
                    // below, which go through Uri.fromParts.
                    intent.setData(Uri.parse("sms:" + phone.value));
                    intent.putExtra("sms_body", "");
                    activity.startActivity(intent);
                }
            });
            ImageView iv_call = (ImageView)ll_title_description.findViewById(R.id.fragment_create_contact_name_iv_call);
            iv_call.setVisibility(View.VISIBLE);
            iv_call.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uri.fromParts encodes the number as the scheme-specific part, so characters
                    // such as '#' are escaped instead of being read as a fragment.
                    Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone.value, null));
                    activity.startActivity(callIntent);
                }
            });
            LinearLayout ll_layout = (LinearLayout)ll_title_description.findViewById(R.id.fragment_create_contact_title_description_ll_main);
            ll_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone.value, null));
                    activity.startActivity(callIntent);
                }
            });
            // getTypeLabel returns the localized name of the phone type, or phone.label when the
            // type is the custom one; emails use the same rule below.
            tv_title.setText(ContactsContract.CommonDataKinds.Phone.getTypeLabel(this.activity.getResources(), phone.type, phone.label));
            tv_description.setText(phone.value);
            ll_main.addView(ll_title_description);
        }

        // emails
        for(final LabelData email : this.resultData.contact.emails){
            View ll_title_description = inflater.inflate(R.layout.fragment_create_contact_title_description, ll_main, false);
            TextView tv_title = (TextView)ll_title_description.findViewById(R.id.fragment_create_contact_title_description_tv_title);
            TextView tv_description = (TextView)ll_title_description.findViewById(R.id.fragment_create_contact_title_description_tv_description);
            LinearLayout ll_layout = (LinearLayout)ll_title_description.findViewById(R.id.fragment_create_contact_title_description_ll_main);
            ll_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The address is passed as the only recipient, with empty strings for the last
                    // two arguments.
                    SendByEmailAction.sendEmail(activity, email.value, null,"", "");
                }
            });
            tv_title.setText(ContactsContract.CommonDataKinds.Email.getTypeLabel(this.activity.getResources(), email.type, email.label));
            tv_description.setText(email.value);
            ll_main.addView(ll_title_description);
        }

        // urls
        for(final TypeData url : this.resultData.contact.websites){
            View ll_title_description = inflater.inflate(R.layout.fragment_create_contact_title_description, ll_main, false);
            TextView tv_title = (TextView)ll_title_description.findViewById(R.id.fragment_create_contact_title_description_tv_title);
            TextView tv_description = (TextView)ll_title_description.findViewById(R.id.fragment_create_contact_title_description_tv_description);
            LinearLayout ll_layout = (LinearLayout)ll_title_description.findViewById(R.id.fragment_create_contact_title_description_ll_main);
            ll_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.value));
                    activity.startActivity(intent);
                }
            });
            tv_title.setText(QrDogCommons.getWebsiteTypeLabel(this.activity.getResources(), url.type));
            tv_description.setText(url.value);
            ll_main.addView(ll_title_description);
        }

        // addresses
        for(final AddressData address : this.resultData.contact.addresses){
            View ll_title_description = inflater.inflate(R.layout.fragment_create_contact_title_description, ll_main, false);
            TextView tv_title = (TextView)ll_title_description.findViewById(R.id.fragment_create_contact_title_description_tv_title);
            TextView tv_description = (TextView)ll_title_description.findViewById(R.id.fragment_create_contact_title_description_tv_description);
            LinearLayout ll_layout = (LinearLayout)ll_title_description.findViewById(R.id.fragment_create_contact_title_description_ll_main);
            ll_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uri.encode escapes the address for the query, and the 0,0 position with q=
                    // asks the map app to search for that text; "A B" becomes geo:0,0?q=A%20B.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(address.value)));
                    activity.startActivity(intent);
                }
            });
            // Addresses carry no custom label, so an empty string fills that argument.
            tv_title.setText(ContactsContract.CommonDataKinds.StructuredPostal.getTypeLabel(this.activity.getResources(), address.type, ""));
            tv_description.setText(address.value);
            ll_main.addView(ll_title_description);
        }

        // events
        for(final TypeData event : this.resultData.contact.events){
            View ll_title_description = inflater.inflate(R.layout.fragment_create_contact_title_description, ll_main, false);
            TextView tv_title = (TextView)ll_title_description.findViewById(R.id.fragment_create_contact_title_description_tv_title);
            TextView tv_description = (TextView)ll_title_description.findViewById(R.id.fragment_create_contact_title_description_tv_description);
            LinearLayout ll_layout = (LinearLayout)ll_title_description.findViewById(R.id.fragment_create_contact_title_description_ll_main);
            ll_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        long startMillis = Long.valueOf(event.value);
                        Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
                        builder.appendPath("time");
                        ContentUris.appendId(builder, startMillis);
                        Intent intent = new Intent(Intent.ACTION_VIEW).setData(builder.build());
                        activity.startActivity(intent);
                    } catch (Exception exc){

                    }

                }
            });
            // getTypeResource returns a string resource id, so the setText(int) overload shows the
            // localized event type name.
            tv_title.setText(ContactsContract.CommonDataKinds.Event.getTypeResource(event.type));
            tv_description.setText(event.value);
            ll_main.addView(ll_title_description);
        }

        // ims
        for(final ImData im : this.resultData.contact.ims){
            View ll_title_description = inflater.inflate(R.layout.fragment_create_contact_title_description, ll_main, false);
            TextView tv_title = (TextView)ll_title_description.findViewById(R.id.fragment_create_contact_title_description_tv_title);
            TextView tv_description = (TextView)ll_title_description.findViewById(R.id.fragment_create_contact_title_description_tv_description);
            LinearLayout ll_layout = (LinearLayout)ll_title_description.findViewById(R.id.fragment_create_contact_title_description_ll_main);
            ll_layout.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {

                }
            });
            // The title names the protocol from im.protocol, with im.handle passed as the custom
            // label used when the protocol is the custom one.
            tv_title.setText(ContactsContract.CommonDataKinds.Im.getProtocolLabel(this.activity.getResources(), im.protocol, im.handle));
            tv_description.setText(im.value);
            ll_main.addView(ll_title_description);
        }

        // add the taskbar
        View ll_bottom = inflater.inflate(R.layout.fragment_create_contact_bottom, ll_main, false);
        ImageButton ib_share = (ImageButton)ll_bottom.findViewById(R.id.fragment_create_contact_bottom_ib_share);
        ib_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The text/x-vcard type lets apps that accept vCards offer themselves, while the
                // text itself travels as EXTRA_TEXT.
                sendIntent.setType("text/x-vcard");
                sendIntent.putExtra(Intent.EXTRA_TEXT, getContactText());
                startActivity(sendIntent);
            }
        });
        ImageButton ib_qr = (ImageButton)ll_bottom.findViewById(R.id.fragment_create_contact_bottom_ib_qr);
        ib_qr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same text is re-encoded as a QR code; perform takes a list of values, here
                // holding one.
                DisplayQRAction action = new DisplayQRAction(activity,null, QrDogCommons.QRDOG_BARCODE_FORMAT.QRCODE);
                ArrayList<String> values = new ArrayList<String>();
                values.add(getContactText());
                action.perform(values);
            }
        });

        ImageButton ib_contact = (ImageButton)ll_bottom.findViewById(R.id.fragment_create_contact_bottom_ib_contact);
        ib_contact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the intent that the parser attached to the result as its primary action.
                startActivity(resultData.primaryIntent);
            }
        });

        ll_main.addView(ll_bottom);


        return this.rootView;
    }
}
