/*
 * Checks that the event form turns a typed title, location, URL and picked start and end into a
 * VEVENT text, that the all-day box makes a date-only start, and that the device-calendar picker
 * lists an event and turns it into a code. Calendars answers the calendar content queries, and DAY
 * is shared by its meeting and by the date the test selects, so the meeting falls on the selected
 * day. GIVEN keeps every cursor handed out, so the test can check afterwards that each one was
 * closed.
 */
package org.cylerix.dk.qrdog.create;

import static org.cylerix.dk.qrdog.create.CreateTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.roomorama.caldroid.CaldroidFragment;

import org.cylerix.dk.barkcode.R;
import org.cylerix.dk.qrdog.CreateCalendarFragment;
import org.cylerix.dk.qrdog.MainActivity;
import org.cylerix.dk.qrdog.data.CodeParserResultData;
import org.cylerix.dk.qrdog.shared.MemoryStorage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

/** Job 14: an event typed in, or taken from the device calendar, becomes a VEVENT code. */
@RunWith(RobolectricTestRunner.class)
public class CreateEventTest {
    /**
     * The 15th of the current month at 10:30:00; it is both the meeting's start and the date
     * passed to the month view's selection listener.
     */
    static final Calendar DAY = Calendar.getInstance();

    static {
        DAY.set(Calendar.DAY_OF_MONTH, 15);
        DAY.set(Calendar.HOUR_OF_DAY, 10);
        DAY.set(Calendar.MINUTE, 30);
        DAY.set(Calendar.SECOND, 0);
    }

    /** The device calendar: one calendar with a meeting on the 15th of this month. */
    public static class Calendars extends QueryProvider {
        /**
         * Every cursor returned by query is added here, so the test can assert afterwards that
         * each was closed.
         */
        static final java.util.List<Cursor> GIVEN = new java.util.ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Columns follow the caller's projection, so the row values must be in the order the
            // caller asks for them.
            MatrixCursor cursor = new MatrixCursor(projection);
            GIVEN.add(cursor);
            // Calendar-list queries get one calendar with id 1; any other query returns the
            // meeting only when its first selection argument is "1", and an empty cursor
            // otherwise.
            if (uri.getPath().startsWith("/calendars")) {
                cursor.addRow(new Object[]{1L, "me"});
            } else if ("1".equals(args[0])) {
                long begin = DAY.getTimeInMillis();
                // The end is begin plus 3,600,000 ms, one hour later.
                cursor.addRow(new Object[]{5L, begin, begin + 3600000L, "Board meeting", "Room 4", "Plans", 0, null, null});
            }
            return cursor;
        }
    }

    /**
     * Idles the looper so that the result fragment is attached, then reads the
     * CodeParserResultData stored in MemoryStorage under the fragment's "cprd" argument and
     * returns its first code text.
     */
    static String shownEvent(MainActivity activity) {
        ShadowLooper.idleMainLooper();
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag("CalendarResultFragment");
        return ((CodeParserResultData) MemoryStorage.getInstance().retrieve(f.getArguments().getInt("cprd"))).urls.get(0);
    }

    /**
     * Clicking the field opens a dialog with a date picker and a time picker; the date is set to 9
     * March 2027 (months are zero-based, so 2 is March) at the given hour and minute 5, and then
     * the dialog is confirmed.
     */
    static void pickDateTime(View field, int hour) {
        field.performClick();
        AlertDialog dialog = (AlertDialog) latestDialog();
        DatePicker date = findAll(dialog.getWindow().getDecorView(), DatePicker.class).get(0);
        TimePicker time = findAll(dialog.getWindow().getDecorView(), TimePicker.class).get(0);
        date.updateDate(2027, 2, 9);
        time.setHour(hour);
        time.setMinute(5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void typedOrCalendarEventBecomesAVEventCode() throws Exception {
        MainActivity activity = startOnCreateTab();
        clickRow(activity, activity.getString(R.string.event));
        View form = activity.getSupportFragmentManager().findFragmentByTag("CreateEventFragment").getView();
        ((EditText) form.findViewById(R.id.fragment_create_event_et_title)).setText("Party");
        ((EditText) form.findViewById(R.id.fragment_create_event_et_location)).setText("Home");
        ((EditText) form.findViewById(R.id.fragment_create_event_et_url)).setText("https://party.example/");
        // Hour 18 gives the start 20270309T180500, and hour 22 on the next line gives the end
        // 20270309T220500, as asserted below.
        pickDateTime(form.findViewById(R.id.fragment_create_event_tv_begin), 18);
        pickDateTime(form.findViewById(R.id.fragment_create_event_tv_end), 22);
        form.findViewById(R.id.fragment_create_event_but_preview).performClick();
        String vevent = shownEvent(activity);
        // The URL is checked with a newline on each side, so it must be a line of its own.
        assertTrue(vevent, vevent.startsWith("BEGIN:VEVENT") && vevent.contains("SUMMARY:Party")
                && vevent.contains("DTSTART:20270309T180500") && vevent.contains("DTEND:20270309T220500")
                && vevent.contains("LOCATION:Home") && vevent.contains("\nURL:https://party.example/\n"));
        // Popping the result returns to the form, whose view and filled fields are reused below.
        activity.getSupportFragmentManager().popBackStackImmediate();
        // all-day ticked: a date-only VEVENT, shown as all-day
        ((CheckBox) form.findViewById(R.id.fragment_create_event_cb_allday)).setChecked(true);
        form.findViewById(R.id.fragment_create_event_but_preview).performClick();
        // A newline right after the date shows that the start has no time part.
        assertTrue(shownEvent(activity).contains("DTSTART:20270309\n"));
        assertTrue(findAll(activity.getSupportFragmentManager().findFragmentByTag("CalendarResultFragment").getView(), CheckBox.class).get(0).isChecked());
        activity.getSupportFragmentManager().popBackStackImmediate();

        // from the device calendar: the 15th lists the meeting, a tap gives its code
        Robolectric.setupContentProvider(Calendars.class, CalendarContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR);
        // The calendar picker needs the provider registered and the read permission granted just
        // above.
        form.findViewById(R.id.fragment_create_event_ib_calendar).performClick();
        ShadowLooper.idleMainLooper();
        Fragment calendar = activity.getSupportFragmentManager().findFragmentByTag("CreateCalendarFragment");
        CaldroidFragment month = (CaldroidFragment) calendar.getChildFragmentManager()
                .findFragmentById(R.id.fragment_create_calendar_fl_cal);
        RecyclerView list = calendar.getView().findViewById(R.id.fragment_create_calendar_rv_list);
        // Polls up to 600 times at 50 ms, about 30 s, and selects DAY again each time, because the
        // list may fill only after the first selection; the loop stops as soon as a row appears.
        for (int i = 0; i < 600 && list.getAdapter().getItemCount() == 0; i++) { // up to 30 s
            Thread.sleep(50);
            month.getCaldroidListener().onSelectDate(DAY.getTime(), null);
            ShadowLooper.idleMainLooper();
        }
        // Only the one meeting falls on DAY.
        assertEquals(1, list.getAdapter().getItemCount());
        for (Cursor c : Calendars.GIVEN) {
            assertTrue(c.isClosed()); // the month's calendars and instances queries
        }
        // a month is its own days, whatever today's day: February 2027 runs from the 1st to the 28th
        androidx.core.util.Pair<java.util.Date, java.util.Date> february = ((CreateCalendarFragment) calendar).getMonthRange(1, 2027);
        assertEquals(new java.util.GregorianCalendar(2027, 1, 1).getTime(), february.first);
        assertEquals(new java.util.GregorianCalendar(2027, 1, 28, 23, 59, 59).getTimeInMillis() + 999, february.second.getTime());
        // Tapping the listed meeting opens the code for that event.
        clickListRow(list, "Board meeting");
        String meeting = shownEvent(activity);
        assertTrue(meeting, meeting.contains("SUMMARY:Board meeting") && meeting.contains("LOCATION:Room 4"));
    }
}
