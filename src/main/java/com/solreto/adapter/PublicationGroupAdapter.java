/*
 * Shows PublicationGroup rows, each with a title and a nested horizontal list of its publications.
 * For each group, bind builds a new PublicationAdapter with that group's scale and items, so inner
 * lists don't share state between rows. Taps on a cover in the inner list are passed up to this
 * adapter's click listener with the Publication item.
 */
package com.solreto.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solreto.models.PublicationGroup;
import com.solreto.widget.SpacingDecoration;
import com.keepinmind.altoadige.R;

public class PublicationGroupAdapter extends IdentifiableAdapter {

    public PublicationGroupAdapter() {
        setHasStableIds(true);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_publication_group, parent, false);
        return new GroupViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        PublicationGroup item = (PublicationGroup) getItems().get(position);
        ((GroupViewHolder) holder).bind(item);
    }

    /**
     * The holder acts as the inner adapter's click listener, so it can pass clicks up to the outer
     * listener.
     */
    private class GroupViewHolder extends RecyclerView.ViewHolder implements OnItemClickListener {

        private TextView titleView;
        private RecyclerView recyclerView;

        public GroupViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.title);
            recyclerView = itemView.findViewById(R.id.recycler_view);

            // The layout manager and spacing decoration are set once per holder. Adding the
            // decoration in bind would stack another copy on every rebind.
            recyclerView.setLayoutManager(new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false));
            recyclerView.addItemDecoration(new SpacingDecoration(itemView.getResources().getDimensionPixelSize(R.dimen.publications_spacing),true, true));
        }

        public void bind(PublicationGroup item) {
            titleView.setText(item.getName());
            // A new adapter on each bind replaces the recycled row's old content and applies this
            // group's scale to new covers.
            PublicationAdapter publicationAdapter = new PublicationAdapter(item.getScale());
            publicationAdapter.setClickListener(this);
            // addItems copies the group's publications into the new adapter's own list.
            publicationAdapter.addItems(item.getPublications());

            recyclerView.setAdapter(publicationAdapter);
        }

        @Override
        public void onItemClick(View view, Object item) {
            // The outer listener is read at click time, so one set after binding still gets inner
            // clicks.
            if (getClickListener() != null) {
                getClickListener().onItemClick(view, item);
            }
        }
    }

}
