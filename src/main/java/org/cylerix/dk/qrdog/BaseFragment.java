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
     * Removes every known result fragment by tag in a single transaction; a tag with no match is
     * skipped, and a null manager does nothing.
     */
    public static void removeResultFragments(FragmentManager fragmentManager) {
        if (fragmentManager == null) return;
        FragmentTransaction ft = fragmentManager.beginTransaction();

        Fragment crf = fragmentManager.findFragmentByTag(CaptureResultFragment.fragmentTag);
        if (crf != null) {
            ft.remove(crf);
        }
        Fragment cref = fragmentManager.findFragmentByTag("CreateResultFragment");
        if (cref != null) {
            ft.remove(cref);
        }
        Fragment cal = fragmentManager.findFragmentByTag("CalendarResultFragment");
        if (cal != null) {
            ft.remove(cal);
        }
        Fragment cont = fragmentManager.findFragmentByTag("ContactResultFragment");
        if (cont != null) {
            ft.remove(cont);
        }
        Fragment cUp = fragmentManager.findFragmentByTag("CreateContactFragment");
        if (cUp != null) {
            ft.remove(cUp);
        }
        Fragment cbrf = fragmentManager.findFragmentByTag(CaptureBatchResultFragment.TAG);
        if (cbrf != null) {
            ft.remove(cbrf);
        }
        ft.commitAllowingStateLoss();
    }

    // Pops every entry off the back stack at once.
    public static void clearBackStack(FragmentManager fragmentManager) {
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

    /**
     * The activity reference is refreshed here and falls back to the current BaseActivity if
     * getActivity returns null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bridge.restoreInstanceState(this, savedInstanceState);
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
