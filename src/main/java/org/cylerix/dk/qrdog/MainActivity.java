/*
 * Hosts the app's three-tab screen (scan, create, history) in a ViewPager and coordinates the
 * toolbars, ads, the in-app billing binding and results coming back from other activities. Contact
 * picks return through onActivityResult, which either builds a full ContactData from the contacts
 * provider or appends a phone number or email to Create.recipientInput; permission results repeat
 * the action that asked for them. updateNavigation and onBackPressed share the toolbar tag, the
 * visibility of the two toolbars and the content container's top margin, so a change in one must
 * be matched in the other. Interstitial timing is kept in shared preferences under "a_i_interval"
 * and "a_i_failed", written by the ad listener and read by showInterstitialIfDue and the
 * connectivity watchers, which are registered in onResume and removed in onPause.
 */
package org.cylerix.dk.qrdog;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.net.ConnectivityManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.android.vending.billing.IInAppBillingService;
import com.dropbox.core.android.Auth;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.safetynet.SafetyNet;

import java.util.ArrayList;

import org.cylerix.dk.barkcode.R;
import org.cylerix.dk.qrdog.adapter.IconnedFragmentPagerAdapter;
import org.cylerix.dk.qrdog.craft.Create;
import org.cylerix.dk.qrdog.customwidget.IconTextPagerSlidingTabStrip;
import org.cylerix.dk.qrdog.data.AddressData;
import org.cylerix.dk.qrdog.data.ContactData;
import org.cylerix.dk.qrdog.data.IconNameData;
import org.cylerix.dk.qrdog.data.ImData;
import org.cylerix.dk.qrdog.data.LabelData;
import org.cylerix.dk.qrdog.data.TypeData;
import org.cylerix.dk.qrdog.data.XCallback;
import org.cylerix.dk.qrdog.shared.ContactCard;
import org.cylerix.dk.qrdog.shared.Defaults;
import org.cylerix.dk.qrdog.shared.Defines;
import org.cylerix.dk.qrdog.shared.DelayedHandler;
import org.cylerix.dk.qrdog.shared.MersenneTwisterFast;
import org.cylerix.dk.qrdog.shared.ThemeAlertDialog;

public class MainActivity extends BaseActivity {
    /**
     * Set to the newest instance in onCreate and returned by getInstance, so other classes reach
     * whichever MainActivity was created last; nothing here clears it.
     */
    private static MainActivity currentActivity;
    /**
     * Parsed from the launch intent's data URI in onCreate; stays null when the intent has no data
     * or parsing throws, and clearCallback resets it.
     */
    private XCallback callback = null;
    private IconnedFragmentPagerAdapter pagerAdapter;
    /**
     * Set only by the exit dialog's OK button; the next onBackPressed sees it, clears it and
     * finishes instead of handling navigation.
     */
    private boolean exitRequested = false;
    /**
     * Filled from Intent.EXTRA_STREAM when the activity is started with ACTION_SEND; null
     * otherwise.
     */
    private Uri sharedUri = null;
    private ViewPager mainPager;
    /**
     * These three hold the last instance the pager adapter's getItem created for each page, and
     * stay null until that page has been built.
     */
    private ScanFragment scanFragment;
    private CreateFragment createFragment;
    private HistoryFragment historyFragment;
    private LinearLayout parentView;
    private ImageView toolbarIcon;
    private Toolbar transparentToolbar;
    private IconTextPagerSlidingTabStrip tabStrip;
    private FrameLayout adContainer;
    private FrameLayout mainContainer;
    private AdView bannerAd;
    private InterstitialAd interstitialAd;
    /**
     * Set when the billing service binds and reset to null on disconnect; onDestroy uses it to
     * decide whether to unbind.
     */
    IInAppBillingService billingService;
    private ServiceConnection billingConnection;
    private ConnectivityManager connectivityManager;
    /**
     * Contact read on a tablet in onActivityResult, held until onResume shows it as a dialog and
     * then cleared.
     */
    private ContactData pendingContact;

    /**
     * Returns null if no MainActivity has run onCreate yet.
     */
    public static MainActivity getInstance() {
        return currentActivity;
    }

    /**
     * Preloads the next interstitial without showing it when it arrives.
     */
    private void loadInterstitial() {
        requestInterstitial(false);
    }

    /**
     * Loads an interstitial and, when show is true, shows it as soon as it has loaded. Each call
     * installs a new listener, so the show flag of the latest request decides what onAdLoaded
     * does. Needs interstitialAd to be non-null, which holds only when the user is not ad free.
     */
    private void requestInterstitial(final boolean show) {
        AdRequest.Builder builder = new AdRequest.Builder();
        builder.addTestDevice("TEST_DEVICE_ID_PLACEHOLDER");
        // Lets Defaults adjust the request before it is built; the banner request skips this step.
        Defaults.applyAdRequestSettings(this, builder);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Closing an ad restarts the interval clock and clears the failure flag, then
                // preloads the next ad so the following due check can show it at once.
                Defaults.getInstance().getPreferences().edit().putLong("a_i_interval", System.currentTimeMillis())
                        .putBoolean("a_i_failed", false)
                        .apply();
                loadInterstitial();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Only a network error marks the load as failed; the connectivity receiver and
                // network callback check this flag to retry once a connection returns. Other error
                // codes leave the flag as it was.
                if (errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR) {
                    // commit writes synchronously, so the flag is stored before the method
                    // returns, unlike the apply calls elsewhere in this listener.
                    Defaults.getInstance().getPreferences().edit().putBoolean("a_i_failed", true)
                            .commit();
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // Only requests made from showInterstitialIfDue pass true; preloads just keep the
                // ad ready.
                if (show) {
                    interstitialAd.show();
                }
            }

            @Override
            public void onAdOpened() {
                // Opening also records the time and clears the flag, so the 8-hour gap counts from
                // the moment the ad appears.
                Defaults.getInstance().getPreferences().edit().putLong("a_i_interval", System.currentTimeMillis())
                        .putBoolean("a_i_failed", false)
                        .apply();
            }
        });
        AdRequest request = builder.build();
        interstitialAd.loadAd(request);
    }

    private AdSize getAdSize() {
        // The screen width in dp is used as the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Example: a 1080 px wide screen at density 2.625 gives 1080 / 2.625 = 411.4, cast down to
        // 411 dp.
        int adWidth = (int) (widthPixels / density);

        // Adaptive banner size for that width.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Builds a plain request for the banner, without the Defaults settings the interstitial
     * request gets.
     */
    private void loadBannerAd() {
        AdRequest.Builder builder = new AdRequest.Builder();
        builder.addTestDevice("TEST_DEVICE_ID_PLACEHOLDER");
        AdRequest adRequest = builder.build();
        AdSize adSize = getAdSize();
        // The size is set before loadAd so the request is made for the adaptive size computed
        // above.
        bannerAd.setAdSize(adSize);
        bannerAd.loadAd(adRequest);
    }

    /**
     * Drops the callback parsed from the launch intent; getCallback then returns null.
     */
    public void clearCallback() {
        this.callback = null;
    }

    public XCallback getCallback() {
        return this.callback;
    }

    public Uri getSharedUri() {
        return sharedUri;
    }

    public void setSharedUri(Uri sharedUri) {
        this.sharedUri = sharedUri;
    }

    /**
     * Handles four pick results: codes 1 and 2 read a whole contact into a ContactData and show
     * it, 3 appends a contact's phone number to the create form's recipient field, and 4 offers a
     * contact's email for that field. super is called at the end on every path that does not
     * return early.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {

        // A pick that ends with any result other than RESULT_OK does nothing for codes 1 and 2.
        if (requestCode == 1 || requestCode == 2) {
            if (resultCode == RESULT_OK) {
                ContactData contactData = new ContactData();
                Uri contactUri = data.getData();

                // managedQuery ties the cursor to this activity's lifecycle, which is why
                // contactCursor is never closed here.
                Cursor contactCursor = managedQuery(contactUri, null, null, null, null);
                // If the picked URI yields no row, every lookup is skipped and the empty
                // ContactData is still shown below.
                if (contactCursor.moveToFirst()) {

                    // The contact's _ID keys every query that follows; each Data query filters by
                    // CONTACT_ID and one MIME type.
                    String id = contactCursor.getString(contactCursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));

                    Cursor cursor = getContentResolver().query(
                            ContactsContract.Data.CONTENT_URI, null,
                            ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.CONTACT_ID + " = ?",
                            new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, id}, ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME
                    );
                    // When several name rows exist, each pass overwrites the fields, so the last
                    // row in GIVEN_NAME order wins.
                    while (cursor.moveToNext()) {
                        contactData.prefix = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PREFIX));
                        contactData.givenName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
                        contactData.middleName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME));
                        contactData.familyName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
                        contactData.suffix = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.SUFFIX));
                    }
                    cursor.close();

                    cursor = getContentResolver().query(
                            ContactsContract.Data.CONTENT_URI, null,
                            ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.CONTACT_ID + " = ?",
                            new String[]{ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE, id}, ContactsContract.CommonDataKinds.Nickname.TYPE
                    );
                    // As with the name, only the last nickname row read is kept.
                    while (cursor.moveToNext()) {
                        contactData.nickname = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.NAME));
                    }
                    cursor.close();

                    cursor = getContentResolver().query(
                            ContactsContract.Data.CONTENT_URI, null,
                            ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.CONTACT_ID + " = ?",
                            new String[]{ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE, id}, ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME
                    );
                    // A contact with several organization rows keeps only the last one read.
                    while (cursor.moveToNext()) {
                        contactData.organization = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
                        contactData.department = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DEPARTMENT));
                        contactData.jobTitle = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION));
                    }
                    cursor.close();

                    // HAS_PHONE_NUMBER is "1" when the contact has at least one number; otherwise
                    // the phone query is skipped and the phones list stays empty.
                    String hasPhone = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                    if (hasPhone.equalsIgnoreCase("1")) {
                        Cursor phones = getContentResolver().query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);


                        while (phones.moveToNext()) {
                            LabelData phone = new LabelData();
                            phone.value = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            phone.type = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                            // The label is the integer id of the standard type label's string
                            // resource, written as decimal text, not the label text itself.
                            phone.label = String.valueOf(ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(phone.type));
                            contactData.phones.add(phone);
                        }
                        phones.close();
                    }

                    // Emails are queried with no has-email check; an empty cursor simply adds
                    // nothing.
                    Cursor emails = this.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{id}, null);
                    // Each email, website, address and IM row becomes its own list entry, in
                    // cursor order.
                    while (emails.moveToNext()) {
                        LabelData email = new LabelData();
                        email.value = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));
                        email.type = emails.getInt(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
                        email.label = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.LABEL));
                        contactData.emails.add(email);
                    }
                    emails.close();

                    cursor = getContentResolver().query(
                            ContactsContract.Data.CONTENT_URI, null,
                            ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.CONTACT_ID + " = ?",
                            new String[]{ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE, id}, null
                    );
                    while (cursor.moveToNext()) {
                        LabelData website = new LabelData();
                        website.value = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Website.URL));
                        website.type = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Website.TYPE));
                        website.label = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Website.LABEL));
                        contactData.websites.add(website);
                    }
                    cursor.close();

                    cursor = getContentResolver().query(
                            ContactsContract.Data.CONTENT_URI, null,
                            ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.CONTACT_ID + " = ?",
                            new String[]{ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, id}, null
                    );
                    while (cursor.moveToNext()) {
                        AddressData address = new AddressData();
                        address.value = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
                        address.type = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));
                        address.street = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
                        address.city = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
                        address.region = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION));
                        address.postalCode = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
                        address.country = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
                        contactData.addresses.add(address);
                    }
                    cursor.close();

                    // DATA2 is the event TYPE column and 3 is Event.TYPE_BIRTHDAY, so only
                    // birthdays are read; that is why the type is set to that constant below
                    // instead of read from the row.
                    cursor = getContentResolver().query(
                            ContactsContract.Data.CONTENT_URI, null,
                            ContactsContract.Data.MIMETYPE + "= ? AND " + ContactsContract.Data.DATA2 + " = 3" + " AND " + ContactsContract.Data.CONTACT_ID + " = ?",
                            new String[]{ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE, id}, null
                    );
                    while (cursor.moveToNext()) {
                        TypeData birthday = new TypeData();
                        birthday.value = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));
                        birthday.type = ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY;
                        contactData.events.add(birthday);
                    }
                    cursor.close();

                    cursor = getContentResolver().query(
                            ContactsContract.Data.CONTENT_URI, null,
                            ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.CONTACT_ID + " = ?",
                            new String[]{ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE, id}, null
                    );
                    while (cursor.moveToNext()) {
                        ImData im = new ImData();
                        im.value = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA));
                        im.type = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.TYPE));
                        im.label = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.LABEL));
                        im.protocol = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.PROTOCOL));
                        // handle takes the CUSTOM_PROTOCOL column, which names a service outside
                        // the standard protocol list, while value takes the address from DATA.
                        im.handle = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL));
                        contactData.ims.add(im);
                    }
                    cursor.close();

                    cursor = getContentResolver().query(
                            ContactsContract.Data.CONTENT_URI, null,
                            ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.CONTACT_ID + " = ?",
                            new String[]{ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE, id}, null
                    );
                    while (cursor.moveToNext()) {
                        // Several notes collapse to the last row read.
                        contactData.note = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE));
                    }
                    cursor.close();

                }
                // On tablets the result is only stored here and shown later as a dialog from
                // onResume.
                if (Defaults.getInstance().isTablet()) {

                    pendingContact = contactData;
                }
                else {
                    // On other devices the contact fills the main container as a full fragment
                    // pushed on the back stack, so Back returns to the pager.
                    ContactResultFragment resultFragment = ContactResultFragment.newInstance(contactData);
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    transaction.replace(R.id.main_fl_main, resultFragment, "ContactResultFragment");
                    transaction.addToBackStack("ContactResultFragment");
                    // commitAllowingStateLoss avoids the IllegalStateException that commit throws
                    // when the activity's state has already been saved.
                    transaction.commitAllowingStateLoss();
                    // Switches the solid toolbar to its up-arrow mode with the history actions and
                    // toolbar icon hidden.
                    MainActivity.getInstance().setMainToolbarMode(true);
                }
            }
        }

        else if (requestCode == 3) {
            // Codes 3 and 4 act only while the create form's recipient field exists.
            if (Create.recipientInput != null) {
                if (data == null) {
                    return;
                }
                Uri contactUri = data.getData();
                Cursor contactCursor = managedQuery(contactUri, null,
                        null, null, null);
                if (contactCursor.moveToFirst()) {
                    String id = contactCursor.getString(contactCursor
                            .getColumnIndexOrThrow(ContactsContract.Contacts._ID));

                    String hasPhone = contactCursor.getString(contactCursor
                            .getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                    // Only the first phone row is used. Example: if the field holds "111" and the
                    // contact's first number is "222", the field becomes "111,222"; an empty field
                    // just becomes "222".
                    if (hasPhone.equalsIgnoreCase("1")) {
                        Cursor phones = getContentResolver().query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                                        + " = ?", new String[]{id}, null);
                        if (phones != null) {
                            phones.moveToFirst();
                            if (Create.recipientInput.getText().toString().equals("")) {
                                Create.recipientInput.setText(phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                            } else {
                                String currentText = Create.recipientInput.getText().toString();
                                String newText = currentText + "," + phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                Create.recipientInput.setText(newText);
                            }
                            // The cursor moves to the end so further typing continues after the
                            // appended value.
                            Create.recipientInput.setSelection(Create.recipientInput.getText().length());
                            if (!phones.isClosed()) {
                                phones.close();
                            }
                        }
                    }
                }
            }
        } else if (requestCode == 4) {
            if (Create.recipientInput != null) {
                if (data == null) {
                    return;
                }
                Uri contactUri = data.getData();
                Cursor contactCursor = managedQuery(contactUri, null,
                        null, null, null);
                if (contactCursor.moveToFirst()) {

                    String id = contactCursor.getString(contactCursor
                            .getColumnIndexOrThrow(ContactsContract.Contacts._ID));

                    Cursor emails = getContentResolver().query(
                            ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Email.CONTACT_ID
                                    + " = ?", new String[]{id}, null);
                    // The list only ever holds the first email row, so the chooser shows a single
                    // entry.
                    ArrayList<String> emailList = new ArrayList<String>();
                    if (emails != null) {
                        if (emails.moveToFirst()) {
                            String mailString = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                            emailList.add(mailString);
                            ThemeAlertDialog.Builder builder = new ThemeAlertDialog.Builder(this);
                            // items is final so the click listener can read the chosen entry, and
                            // which indexes into it.
                            final CharSequence[] items = emailList.toArray(new CharSequence[emailList.size()]);
                            builder.setItems(items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Same appending rule as for phone numbers: replace when
                                    // empty, otherwise add after a comma.
                                    if (Create.recipientInput.getText().toString().equals("")) {
                                        Create.recipientInput.setText(items[which]);
                                    } else {
                                        String currentText = Create.recipientInput.getText().toString();
                                        String newText = currentText + "," + String.valueOf(items[which]);
                                        Create.recipientInput.setText(newText);
                                    }
                                    Create.recipientInput.setSelection(Create.recipientInput.getText().length());
                                }
                            });
                            builder.show();
                        }
                        if (!emails.isClosed()) {
                            emails.close();
                        }
                    }
                }
            }
        }
        // Also reached after codes 1 and 2 and for any other request code, so the base class still
        // gets every result that reaches this line.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Restores the non-history navigation state of the solid toolbar.
     */
    public void showMainToolbar() {
        setMainToolbarMode(false);
    }

    /**
     * history true also hides the history actions and the toolbar icon.
     */
    public void setMainToolbarMode(boolean history) {
        updateNavigation(history, false);
    }

    /**
     * Puts the screen into a sub-page state: with transparent false the solid toolbar gets an up
     * arrow and the settings item is hidden; with transparent true the transparent toolbar takes
     * over and content moves up under it. onBackPressed undoes both once the back stack is down to
     * its last entry.
     */
    public void updateNavigation(boolean history, boolean transparent) {
        if (!transparent) {
            // Coming back from transparent mode, the container's top margin returns to the action
            // bar height so content sits below the solid toolbar.
            if (transparentToolbar.getVisibility() == View.VISIBLE) {
                toolbar.setVisibility(View.VISIBLE);
                transparentToolbar.setVisibility(View.GONE);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mainContainer.getLayoutParams();
                // A 40 px fallback, used only if actionBarSize cannot be resolved from the theme.
                int toolbarHeight = 40;
                final TypedValue styledAttributes = new TypedValue();
                if (getTheme().resolveAttribute(R.attr.actionBarSize, styledAttributes, true)) {
                    // Converts the attribute's complex dimension to pixels, e.g. 56dp at density 3
                    // gives 168 px.
                    toolbarHeight = TypedValue.complexToDimensionPixelSize(styledAttributes.data, getResources().getDisplayMetrics());
                }
                params.topMargin = toolbarHeight;
                mainContainer.setLayoutParams(params);
            }
            toolbar.setNavigationIcon(R.drawable.ic_up);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            toolbar.getMenu().findItem(R.id.menu_main_settings).setVisible(false);
            // The history flag is kept on the toolbar so onBackPressed knows whether to show the
            // history actions again.
            toolbar.setTag(history);
            if (history) {
                // The history menu items can be missing from the toolbar menu, hence the null
                // checks.
                MenuItem search = toolbar.getMenu().findItem(R.id.menu_fragment_history_action_search);
                if (search != null) {
                    search.setVisible(false);
                }
                MenuItem edit = toolbar.getMenu().findItem(R.id.menu_fragment_history_action_edit);
                if (edit != null) {
                    edit.setVisible(false);
                }
                MenuItem export = toolbar.getMenu().findItem(R.id.menu_fragment_history_action_export);
                if (export != null) {
                    export.setVisible(false);
                }
                toolbarIcon.setVisibility(View.GONE);

            }
            else {
                toolbarIcon.setVisibility(View.VISIBLE);
            }
        }
        else {
            // A zero top margin lets the content draw beneath the transparent toolbar.
            toolbar.setVisibility(View.GONE);
            transparentToolbar.setVisibility(View.VISIBLE);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mainContainer.getLayoutParams();
            params.topMargin = 0;
            mainContainer.setLayoutParams(params);
            transparentToolbar.setNavigationIcon(R.drawable.ic_up);
            transparentToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    }

    /**
     * Shows an interstitial when more than 8 hours have passed since one was last opened or
     * closed, or when the last load failed with a network error.
     */
    public void showInterstitialIfDue() {
        // Ad-free users have no interstitial object (see onCreate), so nothing is requested or
        // shown.
        if (interstitialAd == null) {
            return;
        }
        final SharedPreferences prefs = Defaults.getInstance().getPreferences();
        long lastTime = prefs.getLong("a_i_interval", 0);
        long time = System.currentTimeMillis();
        boolean failed = prefs.getBoolean("a_i_failed", false);
        // Example: 9 hours after the stored time gives 32,400,000 ms, more than 28,800,000, so an
        // ad is due; after 7 hours (25,200,000 ms) nothing happens unless the failure flag is set.
        // A missing timestamp reads as 0, so the first check is always due.
        if ((time - lastTime > 28800000/*8h*/) || failed) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
            else {
                // With no ad ready, a fresh request shows it on arrival.
                requestInterstitial(true);
            }
        }
    }

    /**
     * Handles Back in layers: a pending exit finishes; the toolbar is restored when the last
     * pushed fragment is about to pop; with nothing pushed, Back goes to the first tab and then
     * asks before closing.
     */
    @Override
    public void onBackPressed() {
        // Reached through the exit dialog's OK handler, which sets the flag and calls
        // onBackPressed again.
        if (exitRequested) {
            exitRequested = false;
            finish();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // finishAffinity also closes the activities below this one in the same task; it
                // exists from API 16 on.
                finishAffinity();
            }
            return;

        }
        // Mirrors updateNavigation: switches from the transparent toolbar back to the solid one with
        // its top margin.
        if (toolbar != null) {
            if (transparentToolbar.getVisibility() == View.VISIBLE) {
                toolbar.setVisibility(View.VISIBLE);
                transparentToolbar.setVisibility(View.GONE);

                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mainContainer.getLayoutParams();
                int toolbarHeight = 40;
                final TypedValue styledAttributes = new TypedValue();
                if (getTheme().resolveAttribute(R.attr.actionBarSize, styledAttributes, true)) {
                    toolbarHeight = TypedValue.complexToDimensionPixelSize(styledAttributes.data, getResources().getDisplayMetrics());
                }
                params.topMargin = toolbarHeight;
                mainContainer.setLayoutParams(params);

            }
            // A count of 1 means this Back pops the last pushed fragment and returns to the pager,
            // so the main toolbar state comes back.
            if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
                if (toolbar.getNavigationIcon() != null) {
                    toolbar.setNavigationIcon(null);
                }
                toolbar.getMenu().findItem(R.id.menu_main_settings).setVisible(true);
                if (toolbar.getTag() != null) {
                    // The tag holds the history flag set in updateNavigation. A null tag means
                    // updateNavigation has not run yet.
                    if ((Boolean) toolbar.getTag()) {
                        MenuItem search = toolbar.getMenu().findItem(R.id.menu_fragment_history_action_search);
                        if (search != null) {
                            search.setVisible(true);
                        }
                        MenuItem edit = toolbar.getMenu().findItem(R.id.menu_fragment_history_action_edit);
                        if (edit != null) {
                            edit.setVisible(true);
                        }
                        MenuItem export = toolbar.getMenu().findItem(R.id.menu_fragment_history_action_export);
                        if (export != null) {
                            export.setVisible(true);
                        }
                    }
                }
            }
        }
        // An empty back stack means the pager itself is showing.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            // From the create or history tab Back first returns to the scan tab with an animation.
            if (mainPager.getCurrentItem() != 0) {
                mainPager.setCurrentItem(0, true);
            }
            else {
                final AlertDialog.Builder builder = new ThemeAlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.close) + "?");
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            finishAffinity();
                        }
                        // The flag and the second call send onBackPressed through its first
                        // branch.
                        exitRequested = true;
                        onBackPressed();
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        }
        else
            super.onBackPressed();
    }

    /**
     * Wires the screen: reads the launch intent, builds the toolbars and pager, loads the banner,
     * binds billing, prepares connectivity watching and the interstitial, and schedules a delayed
     * event.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so code reached from the fragments during setup can use getInstance.
        currentActivity = this;
        Defines.getInstance(this);
        setContentView(R.layout.activity_main);
        if (getIntent() != null) {
            String action = getIntent().getAction();
            // A share into the app supplies a stream URI; any other intent with data is parsed as
            // a callback URI.
            if (Intent.ACTION_SEND.equals(action)) {
                Uri sharedUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
                if (sharedUri != null) {
                    this.sharedUri = sharedUri;
                }
            }
            else if (getIntent().getData() != null) {
                try {
                    callback = XCallback.parse(this, getIntent().getData().toString());
                } catch (Exception e) {
                    // an unparsable callback URI leaves no callback set
                }
            }
        }
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbarIcon = (ImageView) findViewById(R.id.toolbar_icon);
        transparentToolbar = (Toolbar) findViewById(R.id.toolbar_transparent);
        parentView = (LinearLayout) findViewById(R.id.main_parent_view);
        mainContainer = (FrameLayout) findViewById(R.id.main_fl_main);
        mainPager = (ViewPager) findViewById(R.id.activity_main_pager);
        mainPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // onPageScrolled fires many times during a swipe, so the history list can reload
                // several times while position is 2.
                if (position == 2) {
                    toolbarIcon.setVisibility(View.GONE);
                    if (historyFragment != null) {
                        historyFragment.reload();
                    }
                }
                else {
                    toolbarIcon.setVisibility(View.VISIBLE);
                }
            }
        });
        tabStrip = (IconTextPagerSlidingTabStrip) findViewById(R.id.activity_main_tabs);
        // Three fixed pages; getItem builds a new fragment whenever the adapter asks and records
        // it in the matching field.
        pagerAdapter  = new IconnedFragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public Fragment getItem(int position) {
                Fragment fragment = null;
                switch (position) {
                    case 0:
                    {
                        scanFragment = ScanFragment.newInstance();
                        fragment = scanFragment;
                        break;
                    }
                    case 1:
                    {
                        createFragment = CreateFragment.newInstance();
                        fragment = createFragment;
                        break;
                    }
                    case 2:
                    {
                        historyFragment = HistoryFragment.newInstance();
                        fragment = historyFragment;
                        break;
                    }
                }
                return fragment;
            }
            @Override
            public CharSequence getPageTitle(int position) {
                String title = "";
                switch (position) {
                    case 0:
                        title = getResources().getString(R.string.scan);
                        break;
                    case 1:
                        title = getResources().getString(R.string.create);
                        break;
                    case 2:
                        title = getResources().getString(R.string.history);
                        break;
                }
                return title;
            }
        };

        // A second listener reloads history when its page is selected, using the adapter's stored
        // fragment instead of the historyFragment field.
        mainPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (position == 2) {
                    // The page comes from the adapter, which can return null if the page is not
                    // created yet.
                    Fragment historyPage = pagerAdapter.fragmentAt(position);
                    if (historyPage != null) {
                        ((HistoryFragment) historyPage).reload();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        mainPager.setAdapter(pagerAdapter);
        tabStrip.setViewPager(mainPager);
        adContainer = (FrameLayout) findViewById(R.id.activity_main_content_fl_adview);
        // The banner is created and loaded here for every user; only the interstitial below
        // depends on ad-free status.
        bannerAd = new AdView(this);
        bannerAd.setAdUnitId(getString(R.string.admob_main_banner));
        adContainer.addView(bannerAd);
        loadBannerAd();

        billingConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                billingService = IInAppBillingService.Stub.asInterface(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                billingService = null;
            }
        };
        // The explicit package is needed because implicit service intents are rejected from
        // Android 5.0 on.
        Intent billingintent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        billingintent.setPackage("com.android.vending");
        // BIND_AUTO_CREATE starts the service if needed; the connection callbacks fill
        // billingService.
        bindService(billingintent, billingConnection, Context.BIND_AUTO_CREATE);
        MobileAds.initialize(getApplicationContext());
        connectivityManager = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
        // The callback is built from API 21, but onResume and onPause only register it from
        // Android 10 on; older versions use connectivityReceiver instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // Retries only after a network-failed load, when a default network becomes
                    // available.
                    if (Defaults.getInstance().getPreferences().getBoolean("a_i_failed", false)) {
                        showInterstitialIfDue();
                    }
                }
            };
        }
        // Ad-free users get no interstitial object, which showInterstitialIfDue checks for.
        if (!Defaults.isAdFree()) {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getResources().getString(R.string.admob_scan_interstitial));
            loadInterstitial();
        }
        MersenneTwisterFast mersenneTwisterFast = new MersenneTwisterFast();
        DelayedHandler handler = new DelayedHandler(new Runnable() {
            @Override
            public void run() {
                Defaults.enqueue(new Runnable() {
                    @Override
                    public void run() {
                        CreateFragment.recordEvent(this, "", String.valueOf(System.currentTimeMillis()), 1, false);
                    }
                });
            }
        });
        // The delay is 360000 ms plus a value below 120000, so between 6 and just under 8 minutes;
        // a draw of 60000 gives 420000 ms, 7 minutes.
        handler.reschedule(mersenneTwisterFast.nextInt(120000) + 360000);
    }

    /**
     * Inflates the main menu and tints the settings icon with the theme's toolbar foreground
     * color.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        MenuItem menuItem = menu.findItem(R.id.menu_main_settings);
        Drawable settingsIcon;
        // The theme-aware getDrawable overload exists from API 21; older versions use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settingsIcon = getResources().getDrawable(R.drawable.ic_settings, null);
        }
        else {
            settingsIcon = getResources().getDrawable(R.drawable.ic_settings);
        }
        if (settingsIcon != null) {
            int color = Defaults.resolveThemeColor(this, R.attr.themeToolbarColorForeground);
            // SRC_ATOP keeps the icon's shape and alpha while replacing its color.
            settingsIcon.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
            menuItem.setIcon(settingsIcon);
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds only while connected, since billingService is null before the connection and
        // after a disconnect.
        if (billingService != null) {
            unbindService(billingConnection);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Settings opens in its own activity; the item still goes to super, whose result is
        // returned.
        if (item.getItemId() == R.id.menu_main_settings) {
            Intent settings = new Intent(this, SettingsActivity.class);
            startActivity(settings);

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Undoes onResume: safe browsing is shut down and the matching connectivity watcher is
     * removed, chosen by the same API level test.
     */
    @Override
    public void onPause() {
        super.onPause();
        SafetyNet.getClient(this).shutdownSafeBrowsing();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            unregisterReceiver(connectivityReceiver);
        }
        else {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission request codes: 1 map location, 2 and 5 on the scan tab, 6 contact card, 7 the
        // phone dialog's contact pick, 3 and 4 not acted on.
        if (requestCode == 1) {
            // An empty grantResults array, as for an interrupted request, is treated as not
            // granted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Location is retried only if the map fragment is still found under its tag.
                Fragment fragment = getSupportFragmentManager().findFragmentByTag("CreateMapFragment");
                if (fragment != null) {
                    if (fragment instanceof CreateMapFragment) {
                        ((CreateMapFragment) fragment).requestLocation();
                    }
                }
            }
        }
        else if (requestCode == 2) {

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The scan page is pager position 0; the granted action is repeated by clicking
                // the same button again.
                Fragment fragment = pagerAdapter.fragmentAt(0);
                if (fragment != null) {
                    if (fragment instanceof ScanFragment) {
                        ((ScanFragment) fragment).clickGalleryButton();
                    }
                }
            }
        }
        else if (requestCode == 4) {
            if (grantResults.length > 0) {
                int permissionResult = grantResults[0];
            }
        }
        else if (requestCode == 5) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Fragment fragment = pagerAdapter.fragmentAt(0);
                if (fragment != null) {
                    if (fragment instanceof ScanFragment) {
                        ((ScanFragment) fragment).clickCameraButton();
                    }
                }
            }
        }
        else if (requestCode == 3) {
            if (grantResults.length > 0) {
                int permissionResult = grantResults[0];
            }
        }
        else if (requestCode == 6) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                IconNameData iconNameData = new IconNameData();
                // Once permission 6 is granted, the contact-card dialog is opened again for the
                // create list's contact-card entry.
                iconNameData.id = Create.CREATE.CONTACT_CARD.getCode();
                // viewType, titleRes and iconRes describe the same entry the create list shows, so
                // the dialog opens as if that entry had been tapped.
                iconNameData.viewType = 1;
                iconNameData.titleRes = R.string.contact_card;
                iconNameData.iconRes = R.drawable.ic_create_contact;
                Create.showCreateDialog(createFragment, iconNameData);
            }
        }
        else if (requestCode == 7) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Resumes the phone pick that needed contact access.
                ContactCard.pickPhoneFromContacts(this);
            }
        }
    }

    /**
     * Before Android 10 this receiver watches connectivity broadcasts; it is registered in
     * onResume and removed in onPause.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (connectivityManager != null) {
                NetworkInfo networkInfo = ConnectivityManagerCompat.getNetworkInfoFromBroadcast(
                        connectivityManager, intent
                );
                // Only Wi-Fi or mobile connections trigger the retry; other types and null info
                // are ignored.
                if (networkInfo != null && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI || networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)) {
                    if (Defaults.getInstance().getPreferences().getBoolean("a_i_failed", false)) {
                        showInterstitialIfDue();
                    }
                }
            }
        }
    };
    /**
     * Built in onCreate on API 21 and later, null below that.
     */
    private ConnectivityManager.NetworkCallback networkCallback = null;

    /**
     * Paired with onPause; it runs after onActivityResult, which is why a stored tablet contact is
     * shown here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        SafetyNet.getClient(this).initSafeBrowsing();
        // Dropbox sign-in returns here: its token is stored for the uploads (QrDogSocial).
        String dropboxToken = Auth.getOAuth2Token();
        // A null token means no sign-in has completed, and any stored token is left as it is.
        if (dropboxToken != null) {
            Defaults.getInstance().getPreferences().edit().putString("dropbox_token", dropboxToken).apply();
        }
        // Earlier result fragments are removed first so only one result shows; this one appears as
        // a dialog under CaptureFragment.TAG.
        if (pendingContact != null) {
            ContactResultFragment resultFragment = ContactResultFragment.newInstance(pendingContact);
            BaseFragment.removeResultFragments(getSupportFragmentManager());
            resultFragment.show(getSupportFragmentManager(), CaptureFragment.TAG);
            // Cleared so the dialog is not shown again on the next resume.
            pendingContact = null;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            IntentFilter intentFilter = new IntentFilter();
            // CONNECTIVITY_CHANGE is the older broadcast, used here only below Android 10.
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            registerReceiver(connectivityReceiver, intentFilter);
        }
        else {
            // registerDefaultNetworkCallback exists from API 24; onAvailable fires when the
            // default network connects.
            connectivityManager.registerDefaultNetworkCallback(networkCallback);
        }
    }
}
