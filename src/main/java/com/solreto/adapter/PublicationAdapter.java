/*
 * Shows Publication covers in CoverCardView rows, each given the scale passed to the constructor.
 * A tap passes the publication to the shared click listener. PublicationGroupAdapter creates one
 * of these for each group row.
 */
package com.solreto.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.solreto.models.Publication;
import com.solreto.widget.CoverCardView;
import com.keepinmind.altoadige.R;

public class PublicationAdapter extends IdentifiableAdapter {

    /**
     * The constructor always overwrites this default of 1.
     */
    private float scale = 1f;

    public PublicationAdapter(float scale) {
        setHasStableIds(true);
        this.scale = scale;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_publication, parent, false);
        return new PublicationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Publication item = (Publication) getItems().get(position);
        ((PublicationViewHolder) holder).bind(item);
    }

    private class PublicationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView imageView;

        public PublicationViewHolder(final View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);

            // The root of item_publication must be a CoverCardView. The scale is applied once,
            // when the holder is created, not on each bind.
            CoverCardView coverCardView = (CoverCardView) itemView;
            coverCardView.setScale(scale);

            imageView = itemView.findViewById(R.id.image_view);
        }

        private void bind(Publication item) {
            RequestCreator request = Picasso.with(imageView.getContext())
                    .load(item.getImageUrl());
            // The placeholder shows while loading and the error drawable replaces it if the load
            // fails.
            request.placeholder(R.drawable.placeholder);
            request.error(R.drawable.error);
            request.into(imageView);
        }

        @Override
        public void onClick(View v) {
            // Uses the adapter position directly, because this adapter has no extra rows.
            if (getClickListener() == null || getAdapterPosition() == RecyclerView.NO_POSITION) return;
            Object item = getItems().get(getAdapterPosition());
            getClickListener().onItemClick(v, item);
        }
    }

}
