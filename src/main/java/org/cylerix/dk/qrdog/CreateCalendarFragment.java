/*
 * Lists the device's calendar events in a month grid and a per-day list, and turns a tapped event
 * into a QR code result. createContentView builds the event list and the calendar child fragment,
 * whose listener reloads events when the month changes and filters them when a date is selected.
 * loadEvents hands queryEvents to Defaults.startNamedThread, replaces the shared events list and
 * clears the loading flag; markEventDates then posts to the UI thread to colour each event's start
 * date. While loading is set, refreshHandler rechecks every 250 ms, so marking waits for the
 * query. queryEvents first reads every calendar, then asks the Instances provider for each
 * calendar's occurrences within the month range.
 */
package org.cylerix.dk.qrdog;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.util.Pair;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.cylerix.dk.barkcode.R;
import org.cylerix.dk.qrdog.adapter.EventAdapter;
import org.cylerix.dk.qrdog.craft.CodeParser;
import org.cylerix.dk.qrdog.craft.QrDogCommons;
import org.cylerix.dk.qrdog.craft.VCard;
import org.cylerix.dk.qrdog.data.EventData;
import org.cylerix.dk.qrdog.shared.Defaults;
import org.cylerix.dk.qrdog.shared.DelayedHandler;

/**
 * Shows the events of the device calendars month by month; clicking an event turns it into a QR code result.
 */
public class CreateCalendarFragment extends BaseDialogFragment {
    public static String TAG = "CreateCalendarFragment";
    /* fragments */
    private EventCaldroidFragment calendarFragment;
    private RecyclerView eventList;
    private EventAdapter eventAdapter;
    /**
     * Set before the query task is submitted and cleared once events has been replaced;
     * onChangeMonth and refreshHandler read it to postpone marking.
     */
    private boolean loading = false;
    /** Delays mark dates if events are still loading*/
    DelayedHandler refreshHandler;
    /* data */
    private ArrayList<EventData> events = new ArrayList<>();
    /**
     * Zero based like Calendar.MONTH, and -1 until loadCurrentMonthEvents runs; onChangeMonth
     * compares against it so a repeated report of the same month does not start a second query.
     */
    private int displayedMonth = -1;
    private int displayedYear = -1;
    private View rootView;
    private boolean hasBeenVisible = false;

    public static CreateCalendarFragment newInstance() {
        Bundle args = new Bundle();
        CreateCalendarFragment fragment = new CreateCalendarFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected boolean isDialogEnabled() {
        return false;
    }

    /**
     * Add calendarFragment instance to layout
     */
    @Override
    protected void setupChildFragments(FragmentManager fm) {
        // calendarFragment is created in createContentView, so this must run after it, or a null
        // fragment would be placed in the container.
        super.setupChildFragments(fm);
        FragmentTransaction ft = this.getChildFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_create_calendar_fl_cal, calendarFragment);
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The runnable polls itself: while a query is running it reschedules 250 ms later, and
        // once loading is false it marks dates, so marking never works from a list that is still
        // being replaced.
        refreshHandler = new DelayedHandler(new Runnable() {
            @Override
            public void run() {
                if (loading) {
                    refreshHandler.reschedule(250);
                } else {
                    markEventDates();
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (calendarFragment != null) {
            // The same key string is read back in createContentView on recreation; the two must
            // match or the calendar restarts at its default month.
            calendarFragment.saveStatesToKey(outState, "CALDROID_SAVED_STATE");
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_create_calendar, container, false);
        eventList = (RecyclerView) rootView.findViewById(R.id.fragment_create_calendar_rv_list);
        // A clicked event is rendered as VEVENT text, then parsed as if it had been scanned in QR
        // code format, and the parsed result is shown in CalendarResultFragment.
        eventAdapter = new EventAdapter(activity) {
            @Override
            public void onItemClick(RecyclerView.ViewHolder holder, View view, int position, Object data) {
                EventData ev = (EventData) data;
                /* Show the clicked event as a QR code result */
                String strEvent = VCard.toVEventString(ev);
                CalendarResultFragment.show(CalendarResultFragment.newInstance(CodeParser.parseCode(CreateCalendarFragment.this.activity,
                        strEvent, QrDogCommons.QRDOG_BARCODE_FORMAT.QRCODE, false)), CreateCalendarFragment.this.activity.getSupportFragmentManager(),
                        CreateCalendarFragment.this.activity);
            }
        };
        eventList.setLayoutManager(new LinearLayoutManager(activity));
        eventList.setHasFixedSize(true);
        eventList.setAdapter(eventAdapter);

        // A new calendar fragment is built each time the view is created; it either restores the
        // saved state or starts at the current month.
        calendarFragment = new EventCaldroidFragment();
        calendarFragment.setCaldroidListener(new CaldroidListener() {
            @Override
            public void onSelectDate(Date date, View view) {
                /* Collect the events on the selected day of the month */
                ArrayList<EventData> dayEvents = new ArrayList<EventData>();
                // Only the day-of-month field is compared, against the events of the loaded month;
                // for example, selecting the 14th collects every loaded event that starts on a
                // 14th.
                Calendar selectedDay = Calendar.getInstance(Locale.getDefault());
                selectedDay.setTime(date);
                for (int i = 0; i < events.size(); i++) {
                    EventData ev = events.get(i);
                    Date startDate = new Date(ev.startTime);
                    Calendar calStart = Calendar.getInstance(Locale.getDefault());
                    calStart.setTime(startDate);
                    if (calStart.get(Calendar.DAY_OF_MONTH) == selectedDay.get(Calendar.DAY_OF_MONTH)) {
                        dayEvents.add(ev);
                    }
                }
                // The adapter's list is replaced and fully redrawn; a day without events leaves
                // the list empty.
                eventAdapter.setEvents(dayEvents);
                eventAdapter.notifyDataSetChanged();
            }


            @Override
            public void onChangeMonth(int month, int year) {
                // Caldroid reports months one based while Calendar uses zero based months; March
                // arrives as 3 and is stored as 2.
                final int monthIndexZeroBased = month - 1;
                // A different month or year triggers a fresh query with mark set, so the dates are
                // coloured only after the new events have arrived.
                if (displayedMonth != monthIndexZeroBased || displayedYear != year) {
                    displayedMonth = monthIndexZeroBased;
                    displayedYear = year;
                    loadEvents(monthIndexZeroBased, year, true);
                    return;
                }
                /* Same month: mark the dates again, postponed while events are still loading */
                if (loading) {
                    refreshHandler.reschedule(250);
                } else {
                    markEventDates();
                }

            }

            @Override
            public void onCaldroidViewCreated() {
            }
        });
        if (savedInstanceState != null) {
            calendarFragment.restoreStatesFromKey(savedInstanceState,
                    "CALDROID_SAVED_STATE");
        } else {
            Bundle args = new Bundle();
            Calendar cal = Calendar.getInstance();
            // Converts the zero based Calendar month to Caldroid's one based month; January, which
            // is 0, is passed as 1.
            args.putInt(CaldroidFragment.MONTH, cal.get(Calendar.MONTH) + 1);
            args.putInt(CaldroidFragment.YEAR, cal.get(Calendar.YEAR));
            calendarFragment.setArguments(args);
        }
        // mark is false here; the dates are coloured later, when onChangeMonth reports the same
        // month and takes the equal-month branch. If the restored state shows another month, that
        // branch reloads instead.
        loadCurrentMonthEvents(false);

        return rootView;
    }


    /** First and last moment of the given (zero based) month */
    public Pair<Date, Date> getMonthRange(int month, int year) {
        // For month 1 of 2024 the result runs from 1 February 00:00:00.000 to 29 February
        // 23:59:59.999 in local time.
        Calendar calMonth = getMonthCalendar(month, year);
        calMonth.set(Calendar.DAY_OF_MONTH, calMonth.getActualMinimum(Calendar.DAY_OF_MONTH));
        setStartOfDay(calMonth);
        Date monthStart = calMonth.getTime();
        // A fresh calendar is taken for the end so that no fields set for the first day carry
        // over.
        calMonth = getMonthCalendar(month, year);
        calMonth.set(Calendar.DAY_OF_MONTH, calMonth.getActualMaximum(Calendar.DAY_OF_MONTH));
        setEndOfDay(calMonth);
        Date monthEnd = calMonth.getTime();
        return Pair.create(monthStart, monthEnd);
    }

    /**
     * Starts from the first day of the current moment's month, so a day such as the 31st cannot
     * roll a shorter month into the next; the time of day remains until callers overwrite it.
     */
    private static Calendar getMonthCalendar(int month, int year) {
        Calendar calMonth = Calendar.getInstance(Locale.getDefault());
        calMonth.set(Calendar.DAY_OF_MONTH, 1);
        calMonth.set(Calendar.MONTH, month);
        calMonth.set(Calendar.YEAR, year);
        return calMonth;
    }

    private static void setStartOfDay(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

    }

    private static void setEndOfDay(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
    }

    /**
     * loading is raised before the task is handed off, so an onChangeMonth that arrives meanwhile
     * already sees a query in progress.
     */
    private void loadEvents(final int month, final int year, final boolean mark) {
        loading = true;
        Defaults.startNamedThread("CalendarFiller", new Runnable() {
            @Override
            public void run() {
                events = CreateCalendarFragment.this.queryEvents(activity, month, year);
                // Cleared only after events holds the new list, so the polling in refreshHandler
                // marks the new month and never the old one.
                loading = false;
                if (mark) {
                    markEventDates();
                }
            }
        });
    }

    /**
     * Setting displayedMonth and displayedYear here stops onChangeMonth from starting a second
     * query for the current month.
     */
    private void loadCurrentMonthEvents(boolean mark) {
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        displayedMonth = cal.get(Calendar.MONTH);
        displayedYear = cal.get(Calendar.YEAR);
        loadEvents(displayedMonth, displayedYear, mark);
    }

    public void markEventDates() {
        // Posted to the UI thread because it changes calendar views, yet it is called from the
        // query task.
        Defaults.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (calendarFragment == null) {
                    return;
                }
                // Each event's start date gets the primary theme colour; several events on one day
                // set the same background again, and end dates are not coloured.
                for (EventData ev : events) {
                    Date startDate = new Date(ev.startTime);
                    calendarFragment.setBackgroundDrawableForDate(new ColorDrawable(Defaults.resolveThemeColor(activity,
                            R.attr.themeColorPrimary)), startDate);
                }
                // The backgrounds set above appear only after this redraw.
                calendarFragment.refreshView();
            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && !hasBeenVisible) {
            hasBeenVisible = true;
        }
    }

    /**
     * Runs one query per calendar and returns their results concatenated in calendar order, not
     * sorted by time.
     */
    public ArrayList<EventData> queryEvents(Context context, int month, int year) {
        ArrayList<EventData> events = new ArrayList<EventData>();
        ContentResolver cr = context.getContentResolver();
        String[] projection = new String[]{
                CalendarContract.Calendars._ID,
                CalendarContract.Calendars.ACCOUNT_NAME};
        // Reading CalendarContract needs the READ_CALENDAR permission; with no selection, every
        // calendar the provider exposes is returned.
        Cursor calCursor = cr.query(CalendarContract.Calendars.CONTENT_URI,
                projection,
                null,
                null,
                null);
        ArrayList<String> calIds = new ArrayList<>();
        ArrayList<String> calAccountNames = new ArrayList<>();
        // A null or empty cursor leaves calIds empty, and the method then returns an empty list.
        if ((calCursor != null) && calCursor.moveToNext()) {
            do {
                long calID = calCursor.getLong(0);
                String accountName = calCursor.getString(1);
                // The ID is stored as a string because it becomes a selection argument.
                calIds.add(String.valueOf(calID));
                calAccountNames.add(accountName);
            } while (calCursor.moveToNext());
        }
        if (calCursor != null) {
            calCursor.close();
        }

        final String[] projectionInstances =
                new String[]{
                        CalendarContract.Instances.EVENT_ID,
                        CalendarContract.Instances.BEGIN,
                        CalendarContract.Instances.END,
                        CalendarContract.Instances.TITLE,
                        CalendarContract.Instances.EVENT_LOCATION,
                        CalendarContract.Instances.DESCRIPTION,
                        CalendarContract.Instances.ALL_DAY,
                        CalendarContract.Instances.RRULE,
                        CalendarContract.Instances.RDATE,
                };


        for (int j = 0; j < calIds.size(); j++) {
            Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();

            Calendar cal = Calendar.getInstance(Locale.getDefault());
            // A negative month or a non-positive year, such as the initial -1, falls back to the
            // current month.
            Pair<Date, Date> range = (month >= 0 && year > 0) ? getMonthRange(month, year) : getMonthRange(cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));
            // The Instances URI takes the window's begin and end in milliseconds as path segments;
            // the provider expands recurring events into one row per occurrence within it.
            ContentUris.appendId(builder, range.first.getTime());
            ContentUris.appendId(builder, range.second.getTime());
            // Restricts each query to the calendar at index j.
            String selection = CalendarContract.Instances.CALENDAR_ID + " = ?";
            String[] selectionArgs = new String[]{calIds.get(j)};
            // Submit the query
            Cursor eventsCursor = cr.query(builder.build(), projectionInstances, selection,
                    selectionArgs, null);
            if (eventsCursor != null) {
                while (eventsCursor.moveToNext()) {

                    EventData evData = new EventData();

                    // The column indexes follow the order of projectionInstances; reordering that
                    // array means changing these indexes too.
                    long eventId = eventsCursor.getLong(0);
                    // BEGIN is the start of this occurrence, so a repeating event yields one
                    // EventData per occurrence in the month.
                    evData.startTime = eventsCursor.getLong(1);
                    evData.endTime = eventsCursor.getLong(2);
                    evData.title = eventsCursor.getString(3);
                    evData.location = eventsCursor.getString(4);
                    evData.description = eventsCursor.getString(5);
                    // The provider stores ALL_DAY as 1 for all-day events and 0 otherwise.
                    evData.allDay = eventsCursor.getInt(6) == 1;
                    /* Recurring events are described by rrule and rdate */
                    evData.timeZone = eventsCursor.getString(7);
                    eventsCursor.getString(8);
                    events.add(evData);
                }
                eventsCursor.close();
            }
        }
        return events;
    }
}
