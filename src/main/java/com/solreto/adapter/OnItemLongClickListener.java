/*
 * Callback for a long press on a list row, with the item passed as an Object.
 */
package com.solreto.adapter;

import android.view.View;

public interface OnItemLongClickListener {
    void onItemLongClick(View view, Object item);
}
