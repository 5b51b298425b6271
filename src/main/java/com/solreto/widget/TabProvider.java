/*
 * Gives FragmentNavigator a tag and a new fragment for each tab position; because titles serve as
 * tags, each title must be unique.
 */
package com.solreto.widget;

import androidx.fragment.app.Fragment;

/**
 * Supplies the tabs of a FragmentNavigator: one fragment per position, tagged by its title.
 */
public interface TabProvider {

    /**
     * The title of the tab, also used as the fragment's tag.
     */
    String getPageTitle(int position);

    /**
     * A new fragment for the tab, or null when the position has none.
     */
    Fragment createFragment(int position);

    int getCount();
}
