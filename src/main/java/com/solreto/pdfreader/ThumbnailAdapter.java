/*
 * Feeds a RecyclerView with one thumbnail per page of the reader. Page images load through a
 * Picasso instance that has a custom request handler built with the reader. Each item is bound
 * with its 1-based page: the current page gets a thick border in the highlight colour and the
 * others a thin translucent black one. setCurrentPage refreshes only the old and new items, and
 * clicks report the 1-based page to the registered listener. Thumbnail size depends on whether the
 * device was judged a tablet at construction.
 */
package com.solreto.pdfreader;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.makeramen.roundedimageview.RoundedImageView;

public class ThumbnailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Picasso imageLoader;

    /**
     * Pages are 1-based, and an item's adapter position is its page minus one.
     */
    private int currentPage = 1;
	private boolean isTablet;

    private PDFReader reader;

    private PageClickListener pageClickListener;

    private int highlightColor;

    public ThumbnailAdapter(Context context, PDFReader reader) {
        super();
        // The stable ids are the adapter positions themselves, as getItemId returns.
        setHasStableIds(true);

        this.reader = reader;

        Picasso.Builder builder = new Picasso.Builder(context);
        // The handler receives the reader, and the requests built in bindPage use URIs that carry
        // the page number.
        builder.addRequestHandler(new PageRequestHandler(reader));

        imageLoader = builder.build();

		isTablet = isTabletLayout(context);
    }

	private boolean isTabletLayout(Context context) {
		// A tablet means an xlarge screen layout with medium, high, xhigh or TV density. Any other
		// density, such as xxhigh, counts as a phone.
		boolean xlarge = ((context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);

		if (xlarge) {
			DisplayMetrics metrics = new DisplayMetrics();
			// On xlarge screens the context must be an Activity, or this cast throws
			// ClassCastException.
			Activity activity = (Activity) context;
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

			return (metrics.densityDpi == DisplayMetrics.DENSITY_HIGH
					|| metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM
					|| metrics.densityDpi == DisplayMetrics.DENSITY_TV
					|| metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH);
		}

		return false;
    }

    @Override
    public ThumbnailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View rowView = inflater.inflate(LayoutRes.thumbnailLayout, parent, false);
        return new ThumbnailHolder(rowView);
    }

    /**
     * The old position is notified before currentPage changes, so it redraws with a thin border.
     * Moving from page 3 to page 5 refreshes positions 2 and 4.
     */
    public void setCurrentPage(int page) {
	    // Notify previously selected page
        notifyItemChanged(currentPage - 1);
        // Set the current page
        currentPage = page;
        // and notify the new one
		notifyItemChanged(currentPage - 1);
    }

    public void setPageClickListener(PageClickListener pageClickListener) {
        this.pageClickListener = pageClickListener;
    }

    /**
     * This is a colour resource id, not a colour value, because bindPage resolves it with
     * ContextCompat.getColor.
     */
    public void setHighlightColor(int highlightColor) {
        this.highlightColor = highlightColor;
    }

    @Override
    public int getItemCount() {
        // There is one item for each page of the reader.
        return reader.getPageCount();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ThumbnailHolder viewHolder = (ThumbnailHolder) holder;
        viewHolder.bindPage(position + 1);
    }

	private class ThumbnailHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        private RoundedImageView thumbnail;

        public ThumbnailHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            thumbnail = (RoundedImageView) itemView;
        }

        /**
         * Called with the 1-based page, which is position + 1 from onBindViewHolder.
         */
        private void bindPage(int page) {
            RoundedImageView view = thumbnail;

            if (page == currentPage) {
                view.setBorderWidth(DimenRes.thickBorderWidth);
                view.setBorderColor(ContextCompat.getColor(view.getContext(),
						highlightColor));
            } else {
                view.setBorderWidth(DimenRes.thinBorderWidth);
                view.setBorderColor(Color.argb(100, 0, 0, 0));
            }

            int width, height;

            // Pixel sizes for Picasso's resize: 140x198 on tablets and 92x130 otherwise.
            if (isTablet) {
	            width = 140;
	            height = 198;
            } else {
	            width = 92;
	            height = 130;
            }

			String uri = "solreto://" + page;
            RequestCreator request = imageLoader.load(uri);
			request.resize(width, height);
			// White is shown while loading, which also covers a recycled view's previous
			// thumbnail.
			request.placeholder(android.R.color.white);
			request.into(view);
        }

        @Override
        public void onClick(View v) {
            if (pageClickListener != null) {
                // Ignored while getAdapterPosition() is NO_POSITION. Otherwise the listener receives the 1-based page.
                if (getAdapterPosition() != RecyclerView.NO_POSITION)
                    pageClickListener.onPageClick(getAdapterPosition() + 1);
            }
        }
    }

    public interface PageClickListener {
        void onPageClick(int page);
    }
}
