/*
 * Wraps a single MainActivity.Tab value, set at construction and read back through getTab.
 */
package com.solreto.wrappers;

import com.solreto.ui.MainActivity;

public class HandleHolder {
    private MainActivity.Tab tab;

    public HandleHolder (MainActivity.Tab tab) {
        this.tab = tab;
    }

    public MainActivity.Tab getTab () {
        return this.tab;
    }
}
