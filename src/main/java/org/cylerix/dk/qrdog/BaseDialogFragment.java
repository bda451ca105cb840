/*
 * Base for fragments whose content is shown either in a themed alert dialog or embedded as an
 * ordinary view. Subclasses supply the content through createContentView and can add child
 * fragments in setupChildFragments. In dialog mode one dialog is built and cached: its content is
 * inflated without a parent, and child fragments are set up only once the dialog is shown.
 * Otherwise the content is inflated into the container, and child fragments are set up right away.
 * State goes through Bridge, and the host activity comes from onAttach or, failing that, from
 * BaseActivity.getCurrent.
 */
package org.cylerix.dk.qrdog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.livefront.bridge.Bridge;

import org.cylerix.dk.barkcode.R;
import org.cylerix.dk.qrdog.shared.ThemeAlertDialog;

public abstract class BaseDialogFragment extends DialogFragment {

    protected FragmentActivity activity;
    /**
     * Content view of the cached dialog. onCreateView returns it in dialog mode so the fragment
     * and the dialog share one view.
     */
    private View view;
    /**
     * Built by whichever of onCreateDialog or onCreateView runs first, then reused so content and
     * child fragments are created only once.
     */
    private Dialog dialog = null;

    //subclasses must override these
    protected abstract View createContentView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState);

    protected void setupChildFragments(FragmentManager fragmentManager) {
        //subclasses may override if they contain child fragments
    }

    //subclasses may override to disable dialog mode
    protected boolean isDialogEnabled() {
        return true;
    }

    private Dialog createDialog() {
        ThemeAlertDialog.Builder builder = new ThemeAlertDialog.Builder(getActivity());
        // Inflated with no parent container and no saved state, because the alert dialog builder
        // attaches the view itself.
        view = createContentView(getActivity().getLayoutInflater(), null, null);
        builder.setView(view);
        // Back presses and outside touches do not dismiss the dialog. The Cancel button, which has
        // no listener, dismisses it by default.
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.cancel, null);
        Dialog d = builder.create();
        // Child fragments are added only once the dialog is showing, through the child fragment
        // manager, so their container views already exist.
        d.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                setupChildFragments(getChildFragmentManager());
            }
        });
        return d;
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
        // Replaces the reference from onAttach with getActivity, falling back to the current
        // BaseActivity when the fragment is not attached.
        activity = getActivity();
        if (activity == null) {
            activity = BaseActivity.getCurrent();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (!isDialogEnabled()) {
            return super.onCreateDialog(savedInstanceState);
        }
        if (dialog == null) {
            dialog = createDialog();
        }
        return dialog;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Both conditions must hold. getShowsDialog can be false when the fragment is added to a
        // layout even though dialog mode is enabled.
        if (isDialogEnabled() && getShowsDialog()) {
            if (dialog == null) {
                dialog = createDialog();
            }
            // The return value of super is ignored; the dialog's own content view is returned
            // instead.
            super.onCreateView(inflater, container, savedInstanceState);
            return view;
        }
        View v = createContentView(inflater, container, savedInstanceState);
        // In embedded mode the fragment's own fragment manager is passed, not the child manager
        // used in dialog mode.
        setupChildFragments(getFragmentManager());
        return v;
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
