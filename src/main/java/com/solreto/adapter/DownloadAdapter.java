/*
 * Shows downloaded items as rows with a cover, name, description and an info line, and passes
 * delete and read taps on to a listener. The info line joins the relative time since download,
 * when one is set, with the size of that item's stored directory. Rows read their items from the
 * list kept in IdentifiableAdapter, and a tap finds its item by the holder's current adapter
 * position.
 */
package com.solreto.adapter;

import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import com.solreto.auth.MagazineStorage;
import com.solreto.models.Download;
import com.keepinmind.altoadige.R;

import java.util.ArrayList;
import java.util.List;

public class DownloadAdapter extends IdentifiableAdapter {

    /**
     * Optional; with no listener set, delete and read taps do nothing.
     */
    private OnDownloadActionListener listener;

    public DownloadAdapter() {
        // Stable ids come from each item's getId in IdentifiableAdapter.getItemId.
        setHasStableIds(true);
    }

    public void setListener(OnDownloadActionListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_download, parent, false);
        return new DownloadViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Every item in this adapter's list must be a Download, or this cast throws.
        Download item = (Download) getItems().get(position);
        ((DownloadViewHolder) holder).bind(item);
    }

    private class DownloadViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView imageView;
        private TextView nameView;
        private TextView descriptionView;
        private TextView infoView;
        private View deleteButton;
        private View readButton;

        public DownloadViewHolder(View itemView) {
            super(itemView);

            imageView = itemView.findViewById(R.id.image_view);
            nameView = itemView.findViewById(R.id.text_view_name);
            descriptionView = itemView.findViewById(R.id.text_view_description);
            infoView = itemView.findViewById(R.id.text_view_info);

            deleteButton = itemView.findViewById(R.id.button_delete);
            deleteButton.setOnClickListener(this);

            readButton = itemView.findViewById(R.id.button_read);
            readButton.setOnClickListener(this);
        }

        /**
         * Uses steps of 1000, not 1024, and one decimal place. For example, 1500 gives "1.5 kB"
         * and 2500000 gives "2.5 MB". Values below 1000, negative ones included, come back as a
         * whole number of bytes.
         */
        private String formatSize(long size) {
            if (size < 1000) {
                return size + " B";
            }
            // The floor of log base 1000 picks the unit: 1500 gives about 1.06, which truncates to
            // 1, meaning 'k'.
            int exp = (int) (Math.log(size) / Math.log(1000));
            // exp is at least 1 here because size is at least 1000, so index exp - 1 starts at
            // 'k'.
            char pre = "kMGTPE".charAt(exp - 1);
            // String.format follows the default locale, so the decimal mark can be a comma.
            return String.format("%.1f %sB", size / Math.pow(1000, exp), pre);
        }

        public void bind(Download item) {
            Picasso.with(imageView.getContext())
                    .load(item.getImageUrl())
                    .into(imageView);
            nameView.setText(item.getName());
            descriptionView.setText(item.getDescription());

            List<String> infoData = new ArrayList<>();
            // The relative time is added only when a download time exists, so the line can hold
            // just the size.
            if (item.getDownloadedAt() != null) {
                infoData.add(DateUtils.getRelativeTimeSpanString(item.getDownloadedAt().getTime()).toString());
            }
            // The directory is measured again on every bind, so the size follows what is on disk
            // at that moment.
            infoData.add(formatSize(MagazineStorage.directorySize(MagazineStorage.getMagazineDir(infoView.getContext(), item.getId()))));
            // With both parts present the text reads "<relative time> - <size>".
            infoView.setText(TextUtils.join(" - ", infoData));
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION means the holder has no current adapter position,
            // so the tap is dropped.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            // Only the item's id is passed to the listener, not the Download itself.
            Download item = (Download) getItems().get(getAdapterPosition());
            switch (v.getId()) {
                case R.id.button_delete:
                    if (listener != null) {
                        listener.onDelete(item.getId());
                    }
                    break;
                case R.id.button_read:
                    if (listener != null) {
                        listener.onRead(item.getId());
                    }
                    break;
            }
        }
    }


    /**
     * Set through setListener. Both callbacks get the id of the row's item.
     */
    public interface OnDownloadActionListener {
        void onRead(int magazineId);
        void onDelete(int magazineId);
    }

}
