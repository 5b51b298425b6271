/*
 * Switches between tab fragments with immediate transactions and finds each one again through the
 * fragment manager by its tag. Only the current position is kept here and in the saved state.
 * restoreState must run before the first showFragment, so that a fragment the manager restored is
 * shown again instead of a second one being added.
 */
package com.solreto.widget;

import android.os.Bundle;

import androidx.annotation.IdRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * Shows one fragment per tab in a container. Each fragment is added once, tagged by the
 * provider's page title, and afterwards only shown or hidden.
 */
public class FragmentNavigator {

    private static final String CURRENT_POSITION = "fragment_navigator_current_position";

    private final FragmentManager fragmentManager;
    private final TabProvider provider;
    private final int containerId;
    /**
     * -1 means no tab has been shown yet; getCurrentFragment then returns null.
     */
    private int currentPosition = -1;

    public FragmentNavigator(FragmentManager fragmentManager, TabProvider provider, @IdRes int containerId) {
        this.fragmentManager = fragmentManager;
        this.provider = provider;
        this.containerId = containerId;
    }

    /**
     * Null on first start. With a saved state the fragment manager already holds the tab
     * fragments, which are found again by their tags; only the current position is read here.
     */
    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            this.currentPosition = savedInstanceState.getInt(CURRENT_POSITION, -1);
        }
    }

    public void saveState(Bundle outState) {
        outState.putInt(CURRENT_POSITION, this.currentPosition);
    }

    /**
     * keepPosition is true here, so a fragment restored for this tab is shown as it was and is not
     * replaced.
     */
    public void showInitialFragment(int position) {
        showFragment(position, true);
    }

    /**
     * Shows the tab's fragment and hides the current one. When the tab is the one already shown,
     * keepPosition true leaves its fragment as it is, and false replaces it with a new one from the
     * provider (the tab is reopened from the start).
     */
    public void showFragment(int position, boolean keepPosition) {
        // Titles must differ between tabs, because two tabs with one title share a tag and one
        // would show the other's fragment.
        String tag = this.provider.getPageTitle(position);
        Fragment current = getCurrentFragment();
        Fragment fragment = this.fragmentManager.findFragmentByTag(tag);
        FragmentTransaction transaction = this.fragmentManager.beginTransaction();

        // Example: tab 2 is shown and is asked for again with keepPosition false. Its fragment is
        // removed, and a new one is added below under the same tag in this same transaction. With
        // keepPosition true, neither branch runs and show leaves the fragment as it is.
        if (fragment != null && fragment == current && !keepPosition) {
            transaction.remove(fragment);
            fragment = null;
        } else if (current != null && current != fragment) {
            transaction.hide(current);
        }

        if (fragment == null) {
            fragment = this.provider.createFragment(position);
            // A null fragment adds nothing, but the position is still set below, so
            // getCurrentFragment then returns null.
            if (fragment != null) {
                transaction.add(this.containerId, fragment, tag);
            }
        } else {
            transaction.show(fragment);
        }

        // Run at once, so that a second call finds the fragment by its tag.
        transaction.commitNow();
        this.currentPosition = position;
    }

    public Fragment getCurrentFragment() {
        if (this.currentPosition < 0) {
            return null;
        }
        return this.fragmentManager.findFragmentByTag(this.provider.getPageTitle(this.currentPosition));
    }
}
