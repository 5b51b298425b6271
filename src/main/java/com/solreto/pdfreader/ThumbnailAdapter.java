package com.solreto.pdfreader;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import b.d.b.u;
import b.d.b.y;

import com.makeramen.roundedimageview.RoundedImageView;

/**
 * One thumbnail per reader page. Adapter positions are 0-based and pages are 1-based.
 */
public class ThumbnailAdapter extends RecyclerView.g<RecyclerView.c0> {
    private u imageLoader;

    private int currentPage = 1;
	private boolean isTablet;

    private PDFReader reader;

    private PageClickListener pageClickListener;

    private int highlightColor;

    public ThumbnailAdapter(Context context, PDFReader reader) {
        super();
        v(true);

        this.reader = reader;

        u.b_2 builder = new u.b_2(context);
        builder.a(new PageRequestHandler(reader));

        imageLoader = builder.b();

		isTablet = isTabletLayout(context);
    }

	/**
	 * Tablet only for XLARGE screens at mdpi, hdpi, tvdpi or xhdpi. Other densities get phone
	 * sizes. The context must be an Activity, or the cast throws ClassCastException.
	 */
	private boolean isTabletLayout(Context context) {
		boolean xlarge = ((context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);

		if (xlarge) {
			DisplayMetrics metrics = new DisplayMetrics();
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
    public ThumbnailHolder o(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View rowView = inflater.inflate(LayoutRes.thumbnailLayout, parent, false);
        return new ThumbnailHolder(rowView);
    }

    /**
     * currentPage is 1-based, hence the -1. Both the old and new rows are refreshed so the border
     * moves. The initial value 1 highlights the first row.
     */
    public void setCurrentPage(int page) {
	    // Notify previously selected page
        k(currentPage - 1);
        // Set the current page
        currentPage = page;
        // and notify the new one
		k(currentPage - 1);
    }

    public void setPageClickListener(PageClickListener pageClickListener) {
        this.pageClickListener = pageClickListener;
    }

    public void setHighlightColor(int highlightColor) {
        this.highlightColor = highlightColor;
    }

    @Override
    public int e() {
        return reader.getPageCount();
    }

    @Override
    public long f(int position) {
        // The position doubles as the stable item id.
        return position;
    }

    @Override
    public void m(RecyclerView.c0 holder, int position) {
        ThumbnailHolder viewHolder = (ThumbnailHolder) holder;
        // Converts the 0-based position to a 1-based page.
        viewHolder.bindPage(position + 1);
    }

	private class ThumbnailHolder extends RecyclerView.c0
            implements View.OnClickListener {
        private RoundedImageView thumbnail;

        public ThumbnailHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            thumbnail = (RoundedImageView) itemView;
        }

        private void bindPage(int page) {
            RoundedImageView view = thumbnail;

            if (page == currentPage) {
                view.setBorderWidth(DimenRes.thickBorderWidth);
                view.setBorderColor(androidx.core.content.a_2.d(view.getContext(),
						highlightColor));
            } else {
                view.setBorderWidth(DimenRes.thinBorderWidth);
                view.setBorderColor(Color.argb(100, 0, 0, 0));
            }

            int width, height;

            // Both sizes keep about the same aspect ratio: 198/140 ≈ 1.414 and 130/92 ≈ 1.413.
            if (isTablet) {
	            width = 140;
	            height = 198;
            } else {
	            width = 92;
	            height = 130;
            }

			// Each bind issues one request keyed by the 1-based page number.
			String uri = "solreto://" + page;
            y request = imageLoader.k(uri);
			request.i(width, height);
			request.h(android.R.color.white);
			request.e(view);
        }

        @Override
        public void onClick(View v) {
            if (pageClickListener != null) {
                // Ignored while j() is -1. Otherwise the listener receives the 1-based page.
                if (j() != -1)
                    pageClickListener.onPageClick(j() + 1);
            }
        }
    }

    public interface PageClickListener {
        void onPageClick(int page);
    }
}
