/*
 * Supplies RecyclerView rows for a list of SearchResult items, each inflated from item_search. The
 * holder fills an image, a title, a relative publish time and a pluralised count. A row click
 * passes the item at the holder's current position to the click listener from IdentifiableAdapter.
 */
package com.solreto.adapter;

import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import com.solreto.models.SearchResult;
import com.keepinmind.altoadige.R;

public class SearchResultAdapter extends IdentifiableAdapter {

    public SearchResultAdapter() {
        // Stable ids make RecyclerView track rows by getItemId instead of by position.
        // RecyclerView only accepts this call before any observer is registered, so it belongs in
        // the constructor.
        setHasStableIds(true);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every item in the list must be a SearchResult; any other type fails this cast with
        // ClassCastException.
        final SearchResult item = (SearchResult) getItems().get(position);
        ((SearchViewHolder) holder).bind(item);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item_search, parent, false);

        return new SearchViewHolder(view);
    }

    private class SearchViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {

        private ImageView imageView;
        private TextView nameView, infoView, descriptionView;

        public SearchViewHolder(View itemView)
        {
            super(itemView);

            itemView.setOnClickListener(this);

            imageView = itemView.findViewById(R.id.image_view);
            nameView = itemView.findViewById(R.id.text_view_name);
            infoView = itemView.findViewById(R.id.text_view_info);
            descriptionView = itemView.findViewById(R.id.text_view_description);
        }

        public void bind(SearchResult result)
        {
            // Picasso loads the image asynchronously. When a recycled holder is bound again, the
            // new request targets the same ImageView and replaces the earlier one.
            Picasso.with(imageView.getContext())
                    .load(result.getImageUrl())
                    .into(imageView);

            nameView.setText(result.getTitle());
            // The span is measured against the current time, so a date two hours old shows as "2
            // hours ago". getPublishedAt() must not return null here.
            String relativeDate = DateUtils.getRelativeTimeSpanString(result.getPublishedAt().getTime()).toString();
            infoView.setText(relativeDate);
            // The count is passed twice. The first picks the plural form (for example the "one"
            // form for 1), and the second fills the number placeholder in that form.
            descriptionView.setText(descriptionView.getContext().getResources().getQuantityString(R.plurals.search_item_result, result.getCount(), result.getCount()));
        }

        @Override
        public void onClick(View v)
        {
            // Ignored without a listener or when getAdapterPosition() returns NO_POSITION; the item is read from the list at
            // click time, not captured in bind.
            if(getClickListener() != null && getAdapterPosition() != RecyclerView.NO_POSITION)
            {
                Object item = getItems().get(getAdapterPosition());
                getClickListener().onItemClick(v, item);
            }
        }
    }
}
