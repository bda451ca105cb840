/*
 * Shows a parsed calendar event and the actions for it. newInstance hands the data over through a
 * MemoryStorage id plus a parcelled copy, and onCreate recovers it. When history is on, onCreate
 * also records the event unless the newest entry already has the same content. onCreateView builds
 * rows for title and description, date and time range, an optional location that opens a map
 * query, and a read-only all-day checkbox. A bottom bar holds share, QR and add-event buttons.
 * show places the fragment in the main container with a back-stack entry on phones, or in the
 * result pane on tablets.
 */
package org.cylerix.dk.qrdog;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.cylerix.dk.barkcode.R;
import org.cylerix.dk.qrdog.craft.QrDogCommons;
import org.cylerix.dk.qrdog.craft.action.DisplayQRAction;
import org.cylerix.dk.qrdog.data.Code;
import org.cylerix.dk.qrdog.data.CodeParserResultData;
import org.cylerix.dk.qrdog.shared.Defaults;
import org.cylerix.dk.qrdog.shared.HistoryProvider;
import org.cylerix.dk.qrdog.shared.MemoryStorage;

public class CalendarResultFragment extends BaseFragment {

    private View view;
    /**
     * First URL of the data, cached by getText for the share and QR buttons.
     */
    private String text;

    private CodeParserResultData data;

    public static void show(CalendarResultFragment frag, FragmentManager fragmentManager,
            Activity parent) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        // Phone path: the current top back-stack entry is popped before the replace, so successive
        // results do not pile up on the stack.
        if (!Defaults.getInstance().isTablet()) {
            fragmentManager.popBackStack();
            ft.replace(R.id.main_fl_main, frag, "CalendarResultFragment");
            ft.addToBackStack("CalendarResultFragment");
            // Only MainActivity knows the main toolbar mode; any other host is left as it is.
            if (parent instanceof MainActivity) {
                ((MainActivity)parent).setMainToolbarMode(true);
            }
        } else {
            // Tablet path: other result fragments are cleared from the side pane, and no
            // back-stack entry is added, so Back does not return to the previous result.
            removeResultFragments(fragmentManager);
            ft.replace(R.id.main_fl_main_result, frag, "CalendarResultFragment");
        }
        ft.commitAllowingStateLoss();
    }

    /**
     * Passes an id from MemoryStorage through the arguments, and a copy of the data under "data",
     * which onCreate falls back on when the process was ended and the memory lost.
     */
    public static CalendarResultFragment newInstance(CodeParserResultData data) {
        CalendarResultFragment fragment = new CalendarResultFragment();
        Bundle args = new Bundle();

        args.putInt("cprd", MemoryStorage.getInstance().store(data));
        args.putParcelable("data", data);
        fragment.setArguments(args);
        return fragment;
    }

    public String getText() {
        if (text == null) {
            // Requires data.urls to have at least one entry. Index 0 is the value shared and
            // encoded as QR.
            text = data.urls.get(0);
        }
        return text;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The data is looked up by the id stored in newInstance, or read from the arguments' copy
        // when MemoryStorage no longer holds it.
        int id = getArguments().getInt("cprd");
        data = (CodeParserResultData) MemoryStorage.getInstance().retrieve(id);
        if (data == null) {
            data = getArguments().getParcelable("data");
        }

        // History recording defaults to on when the preference has never been set.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        if (prefs.getBoolean("pref_history_history", true)) {
            ArrayList<Code> codes = HistoryProvider.getInstance().getAllCodes();

            // Skips adding a new history entry when the newest entry has the same content: the scanned
            // copy (origin 1) or one added here (origin 0), e.g. when made again after rotation
            // or opened from history.
            if (codes.size() == 0 || !codes.get(0).content.equals(data.urls.get(0))) {
                Code code = new Code();
                code.content = data.urls.get(0);
                code.format = data.texts.get(0);
                // Origin 0 marks an entry added from this screen. The content, format label and
                // raw text come from the first URL, the first text and rawText of the parsed data.
                code.origin = 0;
                code.text = data.rawText;
                code.formatOrdinal = data.barcodeFormat.ordinal();
                code.favoriteOrder = 0;
                // The timestamp is in milliseconds since the epoch, taken when the entry is
                // created.
                code.updatedAt = System.currentTimeMillis();
                HistoryProvider.getInstance().addCode(code);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Reuses the create-contact layouts, so rows are inflated with llMain as parent for layout
        // params but added manually, in order.
        view = inflater.inflate(R.layout.fragment_create_contact, container, false);
        LinearLayout llMain = view.findViewById(R.id.fragment_create_contact_ll_main);
        View llRow;

        llRow = inflater.inflate(R.layout.fragment_create_contact_title_description,
                llMain, false);
        TextView tvTitle = llRow.findViewById(R.id.fragment_create_contact_title_description_tv_title);
        TextView tvDescription = llRow.findViewById(
                R.id.fragment_create_contact_title_description_tv_description);
        // First row, in bold: the event title with its description underneath.
        tvTitle.setText(data.event.title);
        tvDescription.setText(data.event.description);
        llMain.addView(llRow);

        llRow = inflater.inflate(
                R.layout.fragment_create_contact_title_description_no_bold, llMain, false);
        tvTitle = llRow.findViewById(
                R.id.fragment_create_contact_title_description_no_bold_tv_title);
        tvDescription = llRow.findViewById(
                R.id.fragment_create_contact_title_description_no_bold_tv_description);
        Date date = new Date(data.event.startTime);
        // The date uses the default locale's short style; the time uses the 24-hour "HH:mm"
        // pattern.
        tvTitle.setText(DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(date));
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

        StringBuilder sb = new StringBuilder();
        try {
            sb.append(timeFormat.format(date));
        } catch (Exception ex) {
            //formatting errors are ignored
        }
        // An end time of 0 or less is treated as absent. For example, a start at 09:05 and an end
        // at 10:30 give "09:05 - 10:30", while an end time of 0 gives just "09:05".
        if (data.event.endTime > 0) {
            date = new Date(data.event.endTime);
            sb.append(" - ");
            try {
                sb.append(timeFormat.format(date));
            } catch (Exception ex) {
                //formatting errors are ignored
            }
        }
        tvDescription.setText(sb.toString());
        llMain.addView(llRow);

        // A null or empty location adds no row at all.
        if (data.event.location == null || data.event.location.equals("")) { //we dont care
        } else {
            llRow = inflater.inflate(
                    R.layout.fragment_create_contact_title_description, llMain, false);
            tvTitle = llRow.findViewById(R.id.fragment_create_contact_title_description_tv_title);
            tvDescription = llRow.findViewById(
                    R.id.fragment_create_contact_title_description_tv_description);
            LinearLayout locationRow = llRow.findViewById(
                    R.id.fragment_create_contact_title_description_ll_main);
            locationRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The geo URI uses 0,0 with a search query, so a map app looks the place up by
                    // name. For example, "Main Hall" becomes geo:0,0?q=Main%20Hall.
                    String uri = "geo:0,0?q=" + Uri.encode(data.event.location);
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                    activity.startActivity(intent);
                }
            });
            tvTitle.setText(R.string.location);
            tvDescription.setText(data.event.location);
            llMain.addView(llRow);
        }

        llRow = inflater.inflate(
                R.layout.fragment_create_contact_title_description, llMain, false);
        tvTitle = llRow.findViewById(R.id.fragment_create_contact_title_description_tv_title);
        tvDescription = llRow.findViewById(R.id.fragment_create_contact_title_description_tv_description);
        // The all-day row hides its description and adds a checkbox to the row's inner container
        // instead.
        LinearLayout allDayContainer = llRow.findViewById(R.id.fragment_create_contact_title_description_ll_in);
        tvTitle.setText(R.string.allminusday);
        tvDescription.setVisibility(View.GONE);
        CheckBox allDayBox = new CheckBox(activity);
        allDayBox.setChecked(data.event.allDay);
        // Disabled because the checkbox only displays the event's all-day flag and cannot be
        // edited.
        allDayBox.setEnabled(false);
        allDayBox.setLayoutParams(
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        allDayContainer.addView(allDayBox);
        llMain.addView(llRow);

        llRow = inflater.inflate(R.layout.fragment_create_contact_bottom, llMain,
                false);
        ImageButton btShare = llRow.findViewById(R.id.fragment_create_contact_bottom_ib_share);
        btShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                // The share intent sends the first URL as plain extra text with the text/calendar
                // MIME type.
                sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                sharingIntent.setType("text/calendar");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, getText());
                startActivity(sharingIntent);
            }
        });
        ImageButton btQr = llRow.findViewById(R.id.fragment_create_contact_bottom_ib_qr);
        btQr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first URL is wrapped in a one-item list and shown as a QR code.
                DisplayQRAction displayQrAction = new DisplayQRAction(activity, null,
                        QrDogCommons.QRDOG_BARCODE_FORMAT.QRCODE);
                ArrayList<String> list = new ArrayList<>();
                list.add(getText());
                displayQrAction.perform(list);
            }
        });
        final FrameLayout flbtContact = llRow.findViewById(
                R.id.fragment_create_contact_bottom_fl_contact);
        ImageButton btEvent = llRow.findViewById(R.id.fragment_create_contact_bottom_ib_event);
        // The shared bottom layout has both contact and event buttons, so this screen hides the
        // contact one and shows the event one.
        flbtContact.setVisibility(View.GONE);
        final FrameLayout flbtEvent = llRow.findViewById(R.id.fragment_create_contact_bottom_fl_event);
        flbtEvent.setVisibility(View.VISIBLE);
        btEvent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Launches the intent prepared by the parser, here bound to the add-event button.
                startActivity(data.secondaryIntent);
            }
        });

        llMain.addView(llRow);

        return view;
    }
}
