/*
 * Shows a grid or list of Button.Item images loaded by Picasso. A tap on a row passes the matching
 * item to the shared click listener from IdentifiableAdapter.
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

import com.solreto.models.Button;
import com.keepinmind.altoadige.R;

public class GalleryAdapter extends IdentifiableAdapter {

    /**
     * Stable ids come from each item's getId in IdentifiableAdapter.
     */
    public GalleryAdapter() { setHasStableIds(true); }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_gallery_image, parent, false);
        return new ImageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Every item in the list must be a Button.Item, or this cast throws.
        Button.Item item = (Button.Item) getItems().get(position);
        ((ImageViewHolder) holder).bind(item);
    }


    private class ImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView imageView;

        public ImageViewHolder(@NonNull View itemView) {
            super(itemView);
            // The whole row takes the tap, not just the image.
            itemView.setOnClickListener(this);
            imageView = itemView.findViewById(R.id.image_view);
        }

        private void bind(Button.Item item) {
            RequestCreator request = Picasso.with(imageView.getContext())
                    .load(item.getUrl());
            // The placeholder shows while the image loads. No error image is set, so a failed load
            // leaves the placeholder.
            request.placeholder(R.drawable.placeholder);
            request.into(imageView);
        }

        @Override
        public void onClick(View v) {
            // Taps are dropped when no listener is set or when the holder has no current adapter
            // position.
            if (getClickListener() != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                Object item = getItems().get(getAdapterPosition());
                getClickListener().onItemClick(v, item);
            }
        }
    }

}
