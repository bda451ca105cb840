/*
 * Collects an event's title, location, URL, start, end, all-day flag and note in a form and
 * previews it as a calendar result. Picked start and end times live as Date objects in the tags of
 * their text views. The preview button turns the form into EventData, serializes it with
 * VCard.toVEventString, parses that text back through CodeParser and hands the result to a
 * CalendarResultFragment. Once READ_CALENDAR is granted, the calendar button opens
 * CreateCalendarFragment: on tablets only after this dialog is dismissed, through the
 * showCalendarOnDismiss flag read in onDismiss, and on phones at once on top of the main pane.
 */
package org.cylerix.dk.qrdog;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import java.text.DateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.cylerix.dk.barkcode.R;
import org.cylerix.dk.qrdog.craft.CodeParser;
import org.cylerix.dk.qrdog.craft.QrDogCommons;
import org.cylerix.dk.qrdog.craft.VCard;
import org.cylerix.dk.qrdog.data.EventData;
import org.cylerix.dk.qrdog.shared.DateTimeDialog;
import org.cylerix.dk.qrdog.shared.Defaults;

public class CreateEventFragment extends BaseDialogFragment {

    private View rootView;
    private EditText titleEdit;
    private EditText locationEdit;
    private TextView beginView;
    private TextView endView;
    private CheckBox allDayCheckBox;
    private EditText noteEdit;
    private EditText urlEdit;
    private ImageButton calendarButton;
    private Button previewButton;
    /**
     * Set only by the calendar button on tablets just before dismissing; any other dismissal finds
     * it false and opens nothing.
     */
    private boolean showCalendarOnDismiss = false;

    /**
     * The argument bundle stays empty; the form keeps its state in its views.
     */
    public static CreateEventFragment newInstance(){
        Bundle args = new Bundle();

        CreateEventFragment fragment = new CreateEventFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDismiss (DialogInterface dialog){
        super.onDismiss(dialog);
        if (this.showCalendarOnDismiss){
            // Cleared before the picker opens so a later dismissal of this fragment does not open
            // a second picker.
            this.showCalendarOnDismiss = false;
            CreateCalendarFragment createCalendarFragment = CreateCalendarFragment.newInstance();
            // Uses the activity's fragment manager because this dialog is being taken down.
            createCalendarFragment.show(activity.getSupportFragmentManager(), CreateCalendarFragment.TAG);
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_create_event, container, false);

        titleEdit = (EditText)this.rootView.findViewById(R.id.fragment_create_event_et_title);
        locationEdit = (EditText) this.rootView.findViewById(R.id.fragment_create_event_et_location);
        urlEdit = (EditText) this.rootView.findViewById(R.id.fragment_create_event_et_url);
        beginView = (TextView)this.rootView.findViewById(R.id.fragment_create_event_tv_begin);
        beginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picked moment is kept as a Date in the view's tag for the preview; the text
                // shown is only a formatted copy of it.
                DateTimeDialog.IDelegate callback = new DateTimeDialog.IDelegate() {
                    @TargetApi(Build.VERSION_CODES.M)
                    @Override
                    public void onDateTimeSet(DatePicker dp, TimePicker tp) {
                        // DatePicker months start at 0, as GregorianCalendar expects, so they pass
                        // through unchanged, and seconds are left at zero; getHour and getMinute
                        // exist only from API 23, so older devices use the earlier getters.
                        GregorianCalendar cal = new GregorianCalendar(dp.getYear(), dp.getMonth(), dp.getDayOfMonth(),
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? tp.getHour() : tp.getCurrentHour(),
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? tp.getMinute() : tp.getCurrentMinute());
                        Date date = cal.getTime();
                        beginView.setTag(date);
                        // Date and time are formatted separately in the short style of the default
                        // locale and joined with a space.
                        String sDate = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(date);
                        String sTime = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(date);
                        beginView.setText(sDate + " " + sTime);
                    }
                };
                DateTimeDialog dialog = DateTimeDialog.create(activity, callback);
                dialog.show();
            }
        });
        endView = (TextView)this.rootView.findViewById(R.id.fragment_create_event_tv_end);
        endView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateTimeDialog.IDelegate callback = new DateTimeDialog.IDelegate() {
                    @TargetApi(Build.VERSION_CODES.M)
                    @Override
                    public void onDateTimeSet(DatePicker dp, TimePicker tp) {
                        GregorianCalendar cal = new GregorianCalendar(dp.getYear(), dp.getMonth(), dp.getDayOfMonth(),
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? tp.getHour() : tp.getCurrentHour(),
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? tp.getMinute() : tp.getCurrentMinute());
                        Date date = cal.getTime();
                        // The end time follows the same steps as the start, stored in endView's
                        // tag.
                        endView.setTag(date);
                        String sDate = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(date);
                        String sTime = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(date);
                        endView.setText(sDate + " " + sTime);
                    }
                };
                DateTimeDialog dialog = DateTimeDialog.create(activity, callback);
                dialog.show();
            }
        });
        allDayCheckBox = (CheckBox)this.rootView.findViewById(R.id.fragment_create_event_cb_allday);
        allDayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // With all day checked the end field is hidden, and both labels return to their
                // placeholder text, but any Dates already in the tags remain and are still read by
                // the preview.
                endView.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                beginView.setText(R.string.starts);
                endView.setText(R.string.ends);
            }
        });
        noteEdit = (EditText)this.rootView.findViewById(R.id.fragment_create_event_et_note);
        calendarButton = (ImageButton)this.rootView.findViewById(R.id.fragment_create_event_ib_calendar);
        calendarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without READ_CALENDAR the click only requests it with request code 3 and opens
                // nothing; once granted, a further tap opens the picker.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CALENDAR}, 3);
                }
                else {
                    if (Defaults.getInstance().isTablet()){
                        // the calendar picker is shown once this dialog is dismissed
                        if (getShowsDialog()){
                            CreateEventFragment.this.showCalendarOnDismiss = true;
                            dismissAllowingStateLoss();
                        }
                    }
                    else
                    {
                        CreateCalendarFragment createCalendarFragment = CreateCalendarFragment.newInstance();
                        FragmentTransaction trans = activity.getSupportFragmentManager().beginTransaction();
                        trans.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                        // add rather than replace keeps this form alive beneath the picker, and
                        // the back-stack entry lets back return to it.
                        trans.add(R.id.main_fl_main,createCalendarFragment, CreateCalendarFragment.TAG);
                        trans.addToBackStack(CreateCalendarFragment.TAG);
                        trans.commit();
                        if (activity instanceof MainActivity){
                            ((MainActivity)activity).showMainToolbar();
                        }
                    }
                }

            }
        });
        previewButton = (Button) this.rootView.findViewById(R.id.fragment_create_event_but_preview);
        previewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventData data = new EventData();
                data.title = titleEdit.getText().toString();
                data.location = locationEdit.getText().toString();
                data.description = noteEdit.getText().toString();
                data.allDay = allDayCheckBox.isChecked();
                // The URL goes where the parser puts a VEVENT's URL line.
                data.organizer = urlEdit.getText().toString();
                // An unpicked start defaults to the current time; an unpicked end defaults to the
                // start, so with only a start chosen the event has zero length.
                data.startTime = beginView.getTag() == null ? System.currentTimeMillis() : ((Date)beginView.getTag()).getTime(); // tag is the date
                data.endTime = endView.getTag() == null ? data.startTime : ((Date)endView.getTag()).getTime(); // tag is the date
                // The text goes through the same CodeParser.parseCode used for codes, with the QR
                // code format, so the preview is built from the serialized event rather than
                // straight from the form.
                String sCode = VCard.toVEventString(data);
                if (Defaults.getInstance().isTablet()) {
                    //also...remove old result if exists
                    FragmentTransaction removeTrans = getFragmentManager().beginTransaction();
                    removeTrans.remove(getFragmentManager().findFragmentByTag("CreateEventFragment"));
                    removeTrans.commitAllowingStateLoss();
                    BaseFragment.removeResultFragments(getFragmentManager());
                    CalendarResultFragment resultFragment = CalendarResultFragment.newInstance(CodeParser.parseCode(activity, sCode, QrDogCommons.QRDOG_BARCODE_FORMAT.QRCODE,false));
                    FragmentTransaction trans = activity.getSupportFragmentManager().beginTransaction();
                    trans.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    trans.add(R.id.main_fl_main_result, resultFragment, "CalendarResultFragment");
                    trans.commit();
                } else {
                    // On phones the result is added over the main pane with a back-stack entry, so
                    // back returns to the still-filled form.
                    CalendarResultFragment resultFragment = CalendarResultFragment.newInstance(CodeParser.parseCode(activity, sCode, QrDogCommons.QRDOG_BARCODE_FORMAT.QRCODE,false));
                    FragmentTransaction trans = activity.getSupportFragmentManager().beginTransaction();
                    trans.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    trans.add(R.id.main_fl_main, resultFragment, "CalendarResultFragment");
                    trans.addToBackStack("CalendarResultFragment");
                    trans.commit();
                    // this fragment will now be on top, so the toolbar should also then be shown
                    if (activity instanceof MainActivity){
                        ((MainActivity)activity).showMainToolbar();
                    }
                }
            }
        });
        return this.rootView;
    }
}
