/*
 * Lets a framework PreferenceActivity show an AppCompat action bar or toolbar by routing content
 * views, menus, titles and lifecycle events through one AppCompatDelegate. The delegate is created
 * on first use and kept for the activity's life, so every forwarding method works on the same
 * instance. onCreate installs the delegate's view factory and creates the delegate before
 * super.onCreate runs. The other lifecycle callbacks call super first and then notify the
 * delegate, keeping the AppCompat decor in step with the activity.
 */
package org.cylerix.dk.qrdog;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

public abstract class AppCompatPreferenceActivity extends PreferenceActivity {

    /**
     * Created lazily by getDelegate; every forwarding method must go through that getter rather
     * than this field, which stays null until the first call.
     */
    private AppCompatDelegate delegate;

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        // Content goes through the delegate so it lands inside the AppCompat decor under the
        // action bar, not directly in the framework window.
        getDelegate().addContentView(view, params);
    }

    private AppCompatDelegate getDelegate() {
        if (delegate == null) {
            // No AppCompatCallback is passed, so this activity receives no action-mode callbacks
            // from the delegate.
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final AppCompatDelegate delegate = getDelegate();
        // The view factory has to be installed before super.onCreate, because inflation that
        // happens there would otherwise produce plain framework widgets instead of AppCompat ones.
        delegate.installViewFactory();
        delegate.onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Forwarding the title keeps the delegate's action bar showing the same text as the window
        // title.
        getDelegate().setTitle(title);
    }

    @Override
    public void setContentView(int layoutResId) {
        getDelegate().setContentView(layoutResId);
    }

    public void setSupportActionBar(Toolbar toolbar) {
        getDelegate().setSupportActionBar(toolbar);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }
}
