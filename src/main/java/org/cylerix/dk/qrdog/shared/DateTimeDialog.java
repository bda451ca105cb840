/*
 * Builds a themed alert dialog with a date picker stacked above a time picker inside a scroll
 * view; create assembles it and show displays it. The time picker follows the device's 24-hour
 * setting. OK clears both pickers' focus before handing them to the delegate, and Cancel only
 * dismisses.
 */
package org.cylerix.dk.qrdog.shared;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

/**
 * Dialog with a date picker above a time picker; OK hands both pickers to the delegate.
 */
public class DateTimeDialog {
    public interface IDelegate {
        void onDateTimeSet(DatePicker datePicker, TimePicker timePicker);
    }

    private final AlertDialog dialog;

    /**
     * Private so instances come only from create, which always supplies a fully built dialog.
     */
    private DateTimeDialog(AlertDialog dialog) {
        this.dialog = dialog;
    }

    public static DateTimeDialog create(Activity activity, final IDelegate delegate) {
        final DatePicker datePicker = new DatePicker(activity);
        final TimePicker timePicker = new TimePicker(activity);
        timePicker.setIs24HourView(android.text.format.DateFormat.is24HourFormat(activity));

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(datePicker);
        layout.addView(timePicker);
        // Both pickers together can be taller than the screen, so the scroll view keeps the lower
        // one reachable.
        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(layout);

        ThemeAlertDialog.Builder builder = new ThemeAlertDialog.Builder(activity);
        builder.setView(scrollView);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Taking focus away commits a value still being typed into a picker's text field
                // before the delegate reads the pickers.
                datePicker.clearFocus();
                timePicker.clearFocus();
                delegate.onDateTimeSet(datePicker, timePicker);
            }
        });
        // A null listener means Cancel just closes the dialog without calling the delegate.
        builder.setNegativeButton(android.R.string.cancel, null);
        return new DateTimeDialog(builder.create());
    }

    public void show() {
        dialog.show();
    }
}
