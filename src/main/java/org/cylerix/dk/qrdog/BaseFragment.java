/*
 * Base fragment that keeps a reference to its host FragmentActivity and saves and restores state
 * through Bridge. It also offers two static helpers used when showing results.
 * removeResultFragments detaches the result screens, looked up by their tags, in one transaction.
 * clearBackStack empties the back stack in a single pop.
 */
package org.cylerix.dk.qrdog;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.livefront.bridge.Bridge;

public class BaseFragment extends Fragment {

    /**
     * A null manager does nothing. Each of the six tags is looked up separately, only the
     * fragments found are removed, and one commit covers all of them.
     */
    public static void removeResultFragments(FragmentManager fragmentManager) {
        if (fragmentManager == null) return;
        FragmentTransaction ft = fragmentManager.beginTransaction();

        Fragment captureResult = fragmentManager.findFragmentByTag(CaptureResultFragment.fragmentTag);
        if (captureResult != null) {
            ft.remove(captureResult);
        }
        Fragment createResult = fragmentManager.findFragmentByTag("CreateResultFragment");
        if (createResult != null) {
            ft.remove(createResult);
        }
        Fragment calendarResult = fragmentManager.findFragmentByTag("CalendarResultFragment");
        if (calendarResult != null) {
            ft.remove(calendarResult);
        }
        Fragment contactResult = fragmentManager.findFragmentByTag("ContactResultFragment");
        if (contactResult != null) {
            ft.remove(contactResult);
        }
        Fragment createContact = fragmentManager.findFragmentByTag("CreateContactFragment");
        if (createContact != null) {
            ft.remove(createContact);
        }
        Fragment batchResult = fragmentManager.findFragmentByTag(CaptureBatchResultFragment.TAG);
        if (batchResult != null) {
            ft.remove(batchResult);
        }
        // Allowing state loss lets this run after the activity has saved its state, at the price
        // of the removal not being kept if that state is later restored.
        ft.commitAllowingStateLoss();
    }

    // Pops every entry off the back stack at once.
    public static void clearBackStack(FragmentManager fragmentManager) {
        // The guard is required because getBackStackEntryAt(0) throws on an empty stack. Popping
        // the bottom entry inclusively then removes it and every entry above it; for example,
        // three entries are all popped.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getId(),
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    protected FragmentActivity activity;

    public FragmentActivity getFragmentActivity() {
        return activity;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (FragmentActivity)activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bridge.restoreInstanceState(this, savedInstanceState);
        // Overwrites the reference from onAttach with getActivity, and uses the current
        // BaseActivity when the fragment has no activity.
        activity = getActivity();
        if (activity == null) {
            activity = BaseActivity.getCurrent();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Bridge.saveInstanceState(this, outState);
    }
}
