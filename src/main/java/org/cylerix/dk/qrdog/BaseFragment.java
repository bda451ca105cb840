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
            ft.p(crf);
        }
        Fragment cref = fragmentManager.findFragmentByTag("CreateResultFragment");
        if (cref != null) {
            ft.p(cref);
        }
        Fragment cal = fragmentManager.findFragmentByTag("CalendarResultFragment");
        if (cal != null) {
            ft.p(cal);
        }
        Fragment cont = fragmentManager.findFragmentByTag("ContactResultFragment");
        if (cont != null) {
            ft.p(cont);
        }
        Fragment cUp = fragmentManager.findFragmentByTag("CreateContactFragment");
        if (cUp != null) {
            ft.p(cUp);
        }
        Fragment cbrf = fragmentManager.findFragmentByTag(CaptureBatchResultFragment.TAG);
        if (cbrf != null) {
            ft.p(cbrf);
        }
        ft.j();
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
