package org.cylerix.dk.qrdog;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;

import org.cylerix.dk.qrdog.adapter.CaldroidEventGridAdapter;

/**
 * Month calendar of the create-calendar screen; its date cells come from CaldroidEventGridAdapter.
 */
public class EventCaldroidFragment extends CaldroidFragment {
    @Override
    public CaldroidGridAdapter getNewDatesGridAdapter(int month, int year) {
        return new CaldroidEventGridAdapter(getActivity(), month, year, getCaldroidData(), extraData);
    }
}
