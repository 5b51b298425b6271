/*
 * Callback for a tap on a list row, with the item passed as an Object.
 */
package com.solreto.adapter;

import android.view.View;

public interface OnItemClickListener {
    void onItemClick(View view, Object item);
}
