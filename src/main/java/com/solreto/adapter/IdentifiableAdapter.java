/*
 * Base for the app's RecyclerView adapters. It keeps one list of Identifiable items, the optional
 * click and long-click listeners, and the item ids used for stable ids. Subclasses read the list
 * through getItems and the listeners through the package-private getters.
 */
package com.solreto.adapter;

import androidx.recyclerview.widget.RecyclerView;

import com.solreto.models.Identifiable;

import java.util.ArrayList;

public abstract class IdentifiableAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private OnItemClickListener clickListener;
    private OnItemLongClickListener longClickListener;
    /**
     * Owned by the adapter. setItems and addItems copy entries into it rather than keeping the
     * caller's list, but getItems hands out this same list.
     */
    private ArrayList<Identifiable> items = new ArrayList<>();

    OnItemClickListener getClickListener() {
        return clickListener;
    }

    OnItemLongClickListener getLongClickListener() {
        return longClickListener;
    }

    public void setItems(ArrayList<? extends Identifiable> items) {
        // The list is cleared before copying, so setItems replaces the content. Passing null
        // throws in addAll after the clear.
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void setClickListener(OnItemClickListener listener) {
        clickListener = listener;
    }

    public void setLongClickListener(OnItemLongClickListener listener) {
        longClickListener = listener;
    }

    @Override
    public int getItemCount() {
      return items.size();
    }

    @Override
    public long getItemId(int position) {
        Identifiable item = getItems().get(position);
        if (item != null) {
            return item.getId();
        }
        return RecyclerView.NO_ID;
    }

    public void addItems(ArrayList<? extends Identifiable> items) {
        // Appends the new items, then refreshes the whole list instead of only the inserted range.
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    public ArrayList<Identifiable> getItems() {
        return items;
    }

}
