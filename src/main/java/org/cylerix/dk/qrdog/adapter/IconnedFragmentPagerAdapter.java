/*
 * Tracks which pager fragments currently exist, keyed by position. instantiateItem records each
 * fragment the superclass returns, destroyItem drops the entry, and fragmentAt reads it back.
 */
package org.cylerix.dk.qrdog.adapter;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.lang.ref.WeakReference;

/**
 * A {@link FragmentPagerAdapter} that keeps weak references to its instantiated fragments.
 */
public abstract class IconnedFragmentPagerAdapter extends FragmentPagerAdapter {

    /**
     * Weak references let a fragment be garbage collected even while its entry remains, so
     * fragmentAt can return null for a position still present here.
     */
    SparseArray<WeakReference<Fragment>> fragments = new SparseArray<>();

    public IconnedFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Return a reference to the requested fragment
     *
     * @param i index of fragment
     * @return fragment, or null if it is not instantiated
     */
    public Fragment fragmentAt(final int i) {
        WeakReference<Fragment> weakRef = fragments.get(i);
        return (weakRef != null) ? weakRef.get() : null;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The entry is dropped so fragmentAt returns null for pages being torn down.
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass may return a fragment the FragmentManager already holds rather than a new
        // one from getItem, so recording here covers both cases.
        final Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments.put(position, new WeakReference<>(fragment));
        return fragment;
    }

}
