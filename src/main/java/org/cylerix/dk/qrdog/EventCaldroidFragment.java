package org.cylerix.dk.qrdog;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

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

    /**
     * Caldroid's onDetach clears Fragment.mChildFragmentManager (a fix for old support libraries);
     * androidx reads that manager right after onDetach, so the cleared field is put back.
     */
    @Override
    public void onDetach() {
        FragmentManager childManager = getChildFragmentManager();
        super.onDetach();
        try {
            java.lang.reflect.Field field = Fragment.class.getDeclaredField("mChildFragmentManager");
            field.setAccessible(true);
            field.set(this, childManager);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
