/*
 * Shows News items in cards, with advertisement entries shown as ad slots instead. getItemViewType
 * checks the item type: AD items get a holder that builds and loads an ad view once, and every
 * other item gets a news card. Cards for PREVIEW, JOKE and other types differ in header text,
 * alignment, background colours, image aspect ratio and which text blocks are visible. Taps on
 * news cards go to the shared click listener.
 */
package com.solreto.adapter;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import com.squareup.picasso.Picasso;

import com.solreto.models.News;
import com.solreto.widget.AspectRatioImageView;
import com.keepinmind.altoadige.R;

public class NewsAdapter extends IdentifiableAdapter {

    public NewsAdapter() { setHasStableIds(true); }

    /**
     * View type 1 is an AD item and 0 is any other type. Every item must be a News.
     */
    @Override
    public int getItemViewType(int position) {
        News news = (News) getItems().get(position);
        if (news.getType() == News.Type.AD) {
            return 1;
        }
        return 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        if (viewType == 1) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_advertisement, parent, false);
            return new AdViewHolder(view);
        }
        view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_news, parent, false);
        return new NewsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The holder's class decides the binding, so this must match the types chosen in
        // getItemViewType.
        if (holder instanceof AdViewHolder) {
            News item = (News) getItems().get(position);
            ((AdViewHolder) holder).bind(item);
        } else {
            News item = (News) getItems().get(position);
            ((NewsViewHolder) holder).bind(item);
        }
    }

    private class NewsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private View layoutWrapper;
        private View layoutImage;
        private AspectRatioImageView imageView;
        private TextView imageDescriptionView;

        private View layoutContent;
        private TextView headerView;
        private TextView headerSubtitleView;
        private TextView titleView;
        private TextView subtitleView;

        private NewsViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);
            layoutWrapper = itemView.findViewById(R.id.layout_wrapper);

            layoutImage = itemView.findViewById(R.id.layout_image);
            imageView = itemView.findViewById(R.id.image_view);
            imageDescriptionView = itemView.findViewById(R.id.text_view_image_description);

            layoutContent = itemView.findViewById(R.id.layout_content);
            headerView = itemView.findViewById(R.id.text_view_header);
            headerSubtitleView = itemView.findViewById(R.id.text_view_header_subtitle);
            titleView = itemView.findViewById(R.id.text_view_title);
            subtitleView = itemView.findViewById(R.id.text_view_subtitle);

        }

        private void bind(News item) {
            // The root of item_news must be a CardView, or this cast throws.
            CardView cardView = (CardView) itemView;
            if (item.getImageUrl() != null) {
                Picasso.with(imageView.getContext())
                        .load(item.getImageUrl())
                        .into(imageView);
                layoutImage.setVisibility(View.VISIBLE);
            } else {
                layoutImage.setVisibility(View.GONE);
            }
            // Only a PREVIEW with an image description gets the 1.5 ratio and the caption. Every
            // other card uses 9/16, which is 0.5625.
            if (item.getType() == News.Type.PREVIEW && !TextUtils.isEmpty(item.getImageDescription())) {
                imageView.setAspectRatio(1.5f);
                imageDescriptionView.setText(item.getImageDescription());
                imageDescriptionView.setVisibility(View.VISIBLE);
            } else {
                imageView.setAspectRatio(9/16f);
                imageDescriptionView.setVisibility(View.GONE);
            }
            if (item.getTitle() != null) {
                titleView.setText(item.getTitle());
                titleView.setVisibility(View.VISIBLE);
            } else {
                titleView.setVisibility(View.GONE);
            }
            // For JOKE items the short text also appears in the header subtitle. That matters
            // because of the content block handling below.
            if (item.getType() == News.Type.JOKE && !TextUtils.isEmpty(item.getShortText())) {
                headerSubtitleView.setText(item.getShortText());
                headerSubtitleView.setVisibility(View.VISIBLE);
            } else {
                headerSubtitleView.setVisibility(View.GONE);
            }
            // A non-null but empty short text still counts as present here and makes the subtitle
            // visible.
            if (item.getShortText() != null) {
                subtitleView.setText(item.getShortText());
                subtitleView.setVisibility(View.VISIBLE);
            } else {
                subtitleView.setVisibility(View.GONE);
            }

            // JOKE hides the whole content block, so its title and subtitle never show. Its short
            // text shows only in the header subtitle. Other types hide the block when both title
            // and short text are empty.
            if (item.getType() == News.Type.JOKE) {
                layoutContent.setVisibility(View.GONE);
            } else {
                if (TextUtils.isEmpty(item.getTitle()) && TextUtils.isEmpty(item.getShortText())) {
                    layoutContent.setVisibility(View.GONE);
                } else {
                    layoutContent.setVisibility(View.VISIBLE);
                }
            }

            // PREVIEW and JOKE share the preview card colour. Only JOKE paints the inner wrapper
            // white, and every other type has a white card. Each branch sets both views so that
            // recycled cards don't keep the last item's colours.
            if (item.getType() == News.Type.PREVIEW) {
                cardView.setCardBackgroundColor(ContextCompat.getColor(cardView.getContext(), R.color.news_preview_background));
                layoutWrapper.setBackground(null);
            } else if (item.getType() == News.Type.JOKE) {
                cardView.setCardBackgroundColor(ContextCompat.getColor(cardView.getContext(), R.color.news_preview_background));
                layoutWrapper.setBackgroundColor(Color.WHITE);
            } else {
                cardView.setCardBackgroundColor(Color.WHITE);
                layoutWrapper.setBackground(null);
            }

            // The header is shown only for PREVIEW (start-aligned) and JOKE (centred). Other types
            // hide it.
            if (item.getType() == News.Type.PREVIEW) {
                headerView.setText(R.string.news_title_preview);
                headerView.setVisibility(View.VISIBLE);
                headerView.setGravity(Gravity.START);
            } else if (item.getType() == News.Type.JOKE) {
                headerView.setText(R.string.news_title_joke);
                headerView.setVisibility(View.VISIBLE);
                headerView.setGravity(Gravity.CENTER_HORIZONTAL);
            } else {
                headerView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View v) {
            // Uses the adapter position directly, because this adapter has no extra rows.
            if (getClickListener() == null || getAdapterPosition() == RecyclerView.NO_POSITION) return;
            Object item = getItems().get(getAdapterPosition());
            getClickListener().onItemClick(v, item);
        }
    }

    private class AdViewHolder extends RecyclerView.ViewHolder {

        /**
         * Created on the first bind and then kept for the life of the holder.
         */
        private PublisherAdView adView;

        private AdViewHolder(View itemView) {
            super(itemView);
        }

        private void bind(News item) {
            // After the first bind, a recycled holder keeps the ad view and the ad unit id it
            // already has, even when bound to a different AD item.
            if (adView != null) return;

            FrameLayout frameLayout = itemView.findViewById(R.id.ad_view);
            adView = new PublisherAdView(itemView.getContext());
            // The ad view accepts either a 300x100 or a 300x50 ad.
            adView.setAdSizes(new AdSize(300, 100), new AdSize(300, 50));
            adView.setAdUnitId(item.getAdId());
            frameLayout.addView(adView);

            PublisherAdRequest.Builder adRequestBuilder = new PublisherAdRequest.Builder();
            // The request is built with default settings, with no targeting added.
            PublisherAdRequest adRequest = adRequestBuilder.build();
            adView.loadAd(adRequest);

        }
    }

}
