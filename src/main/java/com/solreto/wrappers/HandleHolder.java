package com.solreto.wrappers;

import com.solreto.ui.MainActivity;

/**
 * Holds one MainActivity.Tab, set at construction and never changed.
 */
public class HandleHolder {
    private MainActivity.Tab handle;

    public HandleHolder (MainActivity.Tab handle) {
        this.handle = handle;
    }

    public MainActivity.Tab getHandle () {
        return this.handle;
    }
}
