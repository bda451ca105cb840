package org.cylerix.dk.qrdog.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.roomorama.caldroid.CaldroidGridAdapter;
import com.roomorama.caldroid.CellView;

import hirondelle.date4j.DateTime;

import java.util.Map;

import org.cylerix.dk.barkcode.R;

public class CaldroidEventGridAdapter extends CaldroidGridAdapter {
    public CaldroidEventGridAdapter(Context context, int month, int year, Map<String, Object> caldroidData, Map<String, Object> extraData) {
        super(context, month, year, caldroidData, extraData);
    }

    /**
     * Reset the cell background and text color to default
     */
    private void resetCustomResources(CellView cellView) {
        cellView.setBackgroundResource(defaultCellBackgroundRes);
        cellView.setTextColor(defaultTextColorRes);
    }

    // Update the cell view with datetime information
    protected void updateCellView(int position, View convertView, CellView cellView) {
        // Padding is read before the state and background changes because a new background
        // drawable can replace the cell's padding; it is put back at the end.
        int top = cellView.getPaddingTop();
        int left = cellView.getPaddingLeft();
        int bottom = cellView.getPaddingBottom();
        int right = cellView.getPaddingRight();

        // Cells are recycled, so every state and resource from the last date shown must be cleared
        // before this date's states are added.
        DateTime datetime = datetimeList.get(position);
        // Clear previous states
        cellView.resetCustomStates();
        resetCustomResources(cellView);
        // Add today
        if (datetime.equals(getToday())) {
            cellView.addCustomState(CellView.STATE_TODAY);
        }

        // Special handling for different month dates
        if (datetime.getMonth() != month) {
            cellView.addCustomState(CellView.STATE_PREV_NEXT_MONTH);
        }

        // Add disabled
        if ((minDateTime != null && datetime.lt(minDateTime))
                || (maxDateTime != null && datetime.gt(maxDateTime))
                || (disableDates != null && disableDatesMap.containsKey(datetime))) {
            cellView.addCustomState(CellView.STATE_DISABLED);
        }
        // Set selected dates
        if (selectedDates != null
                && selectedDatesMap.containsKey(datetime)) {
            cellView.addCustomState(CellView.STATE_SELECTED);
        }
        // Customize colors by states
        cellView.refreshDrawableState();
        // Set text
        cellView.setText("" + datetime.getDay());
        // Set custom color if required
        setCustomResources(datetime, convertView, cellView);

        // This is to recover the padding
        cellView.setPadding(left, top, right, bottom);
    }

    /**
     * Returns the view for a calendar grid cell.
     *
     * @param position    Position of the cell in the adapter
     * @param convertView Cell view
     * @param parent      Parent view of the cell view
     * @return View of the cell
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh cell is inflated only when there is no recycled view; the square or normal
        // layout is picked from squareTextViewCell.
        if (convertView == null) {
            int resource;
            if (squareTextViewCell) {
                resource = R.layout.caldroid_square_date_cell;
            } else {
                resource = R.layout.caldroid_normal_date_cell;
            }
            convertView = localInflater.inflate(
                    resource, parent, false);
        }

        CellView cellView = convertView.findViewById(R.id.calendar_tv);

        updateCellView(position, convertView, cellView);

        return convertView;
    }

    /**
     * Set custom background and text color for each cell
     *
     * @param dateTime
     * @param backgroundView
     * @param textView
     */
    @Override
    @SuppressWarnings("unchecked")
    protected void setCustomResources(
            DateTime dateTime,
            View backgroundView,
            TextView textView) {

        // Set custom background resource
        Map<DateTime, Drawable> backgroundForDateTimeMap = (Map<DateTime, Drawable>) caldroidData
                .get("_backgroundForDateTimeMap");

        if (backgroundForDateTimeMap != null) {
            Drawable drawable = backgroundForDateTimeMap.get(dateTime);
            if (drawable != null) {
                // setBackground exists from Jelly Bean on; older devices need the
                // setBackgroundDrawable call.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    backgroundView.setBackground(drawable);
                } else {
                    backgroundView.setBackgroundDrawable(drawable);
                }
            } else {
                backgroundView
                        .setBackgroundResource(defaultCellBackgroundRes);
            }

        }

        // Set custom text color
        Map<DateTime, Integer> textColorForDateTimeMap = (Map<DateTime, Integer>) caldroidData
                .get("_textColorForDateTimeMap");

        if (textColorForDateTimeMap != null) {

            Integer resId = textColorForDateTimeMap.get(dateTime);
            if (resId != null) {
                textView.setTextColor(resources.getColor(resId));
            }

        }

    }
}
