/*
 * Lists Magazine items and can add a message row at position 0. Every magazine position is shifted
 * down by one while a message is set. With showLatest on and more than one magazine, the first
 * magazine uses a large "latest" layout and the others use the normal one. Taps and long presses
 * on magazine rows reach the shared listeners with the Magazine item. The message button opens the
 * message's URL.
 */
package com.solreto.adapter;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import com.solreto.models.Identifiable;
import com.solreto.models.Magazine;
import com.solreto.models.PublicationGroup;
import com.keepinmind.altoadige.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class MagazineAdapter extends IdentifiableAdapter {

    /**
     * View types are the ordinals of this enum: LATEST 0, NORMAL 1, MESSAGE 2. Reordering the enum
     * changes those numbers.
     */
    private enum ViewType { LATEST, NORMAL, MESSAGE }
    /**
     * True by default. The one-argument constructor can turn off the large first row.
     */
    private boolean showLatest = true;
    /**
     * When set, adds one extra row at position 0. setMessage does not notify the adapter, so the
     * caller has to refresh the list.
     */
    private PublicationGroup.Collection.Message message;

    public MagazineAdapter() { setHasStableIds(true); }

    public MagazineAdapter(boolean showLastBig) {
        setHasStableIds(true);
        this.showLatest = showLastBig;
    }

    public boolean hasMessage() {
        return message != null;
    }

    public void setMessage(PublicationGroup.Collection.Message message) {
        this.message = message;
    }

    @Override
    public int getItemCount() {
        // Example: three magazines plus a message make four rows.
        int messageItem = hasMessage() ? 1 : 0;
        return getItems().size() + messageItem;
    }

    @Override
    public long getItemId(int position) {
        // The message row has no id. Each other position is moved back by one to index into the
        // magazine list.
        if (hasMessage()) {
            if (position == 0) return RecyclerView.NO_ID;
            else position--;
        }
        Identifiable item = getItems().get(position);
        if (item != null) {
            return item.getId();
        }
        return RecyclerView.NO_ID;
    }

    @Override
    public int getItemViewType(int position) {
        // messagePos is the adapter position of the first magazine: 1 with a message, 0 without.
        int messagePos = 0;
        if (hasMessage()) {
            messagePos = 1;
        }

        ViewType viewType = ViewType.NORMAL;
        if (message != null && position == 0) {
            viewType = ViewType.MESSAGE;
        } else if (showLatest && getItems().size() > 1 && position == messagePos) {
            viewType = ViewType.LATEST;
        }

        return viewType.ordinal();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof MessageViewHolder) {
            ((MessageViewHolder)holder).bind(message);
        } else if (holder instanceof MagazineViewHolder) {
            // Remove the message row's slot to get the index into the magazine list.
            Magazine item = (Magazine) getItems().get(position - (hasMessage() ? 1 : 0));
            ((MagazineViewHolder)holder).bind(item);
        } else {
            // The remaining holder type is LatestMagazineViewHolder.
            Magazine item = (Magazine) getItems().get(position - (hasMessage() ? 1 : 0));
            ((LatestMagazineViewHolder)holder).bind(item);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // View types are checked against the same ordinals that getItemViewType returns. Anything
        // else falls through to the normal layout.
        if (viewType == ViewType.LATEST.ordinal()) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_magazine_latest, parent, false);
            return new LatestMagazineViewHolder(view);
        }
        if (viewType == ViewType.MESSAGE.ordinal()) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.message_view, parent, false);
            return new MessageViewHolder(view);
        }
        view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_magazine, parent, false);
        return new MagazineViewHolder(view);
    }

    private class MagazineViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        private ImageView imageView;
        private TextView titleView;
        private TextView subtitleView;

        public MagazineViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

            imageView = itemView.findViewById(R.id.image_view);
            titleView = itemView.findViewById(R.id.text_view_title);
            subtitleView = itemView.findViewById(R.id.text_view_subtitle);
        }

        public void bind(Magazine item) {
            Picasso.with(imageView.getContext())
                    .load(item.getImageUrl())
                    .into(imageView);
            titleView.setText(item.getName());
            // The pattern gives day, a dot, the short month name and the year, in the device's
            // default locale.
            SimpleDateFormat dateFormat = new SimpleDateFormat("d. MMM yyyy", Locale.getDefault());
            subtitleView.setText(dateFormat.format(item.getPublishedOn()));
        }

        @Override
        public void onClick(View v) {
            if (getClickListener() == null || getAdapterPosition() == RecyclerView.NO_POSITION) return;
            // Same shift as in binding, so the message row is not counted.
            int position = getAdapterPosition() - (hasMessage() ? 1 : 0);
            Object item = getItems().get(position);
            getClickListener().onItemClick(v, item);
        }

        @Override
        public boolean onLongClick(View v) {
            if (getLongClickListener() == null || getAdapterPosition() == RecyclerView.NO_POSITION) return false;
            int position = getAdapterPosition() - (hasMessage() ? 1 : 0);
            Object item = getItems().get(position);
            getLongClickListener().onItemLongClick(v, item);
            // Returning true marks the long press as handled.
            return true;
        }

    }

    private class LatestMagazineViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        private ImageView imageView;
        private View readButton;
        private TextView titleView;
        private TextView subtitleView;
        private TextView descriptionView;

        public LatestMagazineViewHolder(View itemView) {
            super(itemView);

            imageView = itemView.findViewById(R.id.image_view);
            titleView = itemView.findViewById(R.id.text_view_title);
            subtitleView = itemView.findViewById(R.id.text_view_subtitle);
            descriptionView = itemView.findViewById(R.id.text_view_description);
            readButton = itemView.findViewById(R.id.button_read);

            // After each layout pass, sets maxLines to the number of whole lines that fit in the
            // measured height. For example, a height of 200 and a line height of 48 give 200 / 48
            // = 4 lines. The division is between ints, so Math.floor has nothing left to round.
            descriptionView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int height = descriptionView.getMeasuredHeight();
                    int lineHeight = descriptionView.getLineHeight();

                    int maxLines = (int) Math.floor(height / lineHeight);
                    // At least one line is kept, even when the view is shorter than a line.
                    maxLines = Math.max(1, maxLines);

                    // setMaxLines is called only when the value changes, so a new value is not set
                    // again on every layout pass.
                    if (descriptionView.getMaxLines() != maxLines) descriptionView.setMaxLines(maxLines);
                }
            });
        }

        public void bind(Magazine item) {
            titleView.setText(item.getName());
            descriptionView.setText(item.getDescription());

            String stringFormat = subtitleView.getContext().getString(R.string.publication_latest_magazine_published);
            SimpleDateFormat dateFormat = new SimpleDateFormat(stringFormat, Locale.getDefault());
            subtitleView.setText(dateFormat.format(item.getPublishedOn()));

            // The listeners are set on the child views rather than on itemView, so the read button
            // can be told apart from the other parts of the card.
            readButton.setOnClickListener(this);
            titleView.setOnClickListener(this);
            subtitleView.setOnClickListener(this);
            descriptionView.setOnClickListener(this);
            imageView.setOnClickListener(this);
            imageView.setOnLongClickListener(this);

            Picasso.with(imageView.getContext())
                    .load(item.getImageUrl())
                    .into(imageView);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Taps on the cover and the texts are handled like a long press
                case R.id.text_view_title:
                case R.id.text_view_subtitle:
                case R.id.text_view_description:
                case R.id.image_view:
                    onLongClick(v);
                    break;
                // Only the read button gets here. It sends the regular item click.
                default:
                    if (getClickListener() == null || getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    int position = getAdapterPosition() - (hasMessage() ? 1 : 0);
                    Object item = getItems().get(position);
                    getClickListener().onItemClick(v, item);
                    break;
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // The rules and the position shift are the same as in MagazineViewHolder.onLongClick.
            if (getLongClickListener() == null || getAdapterPosition() == RecyclerView.NO_POSITION) return false;
            int position = getAdapterPosition() - (hasMessage() ? 1 : 0);
            Object item = getItems().get(position);
            getLongClickListener().onItemLongClick(v, item);
            return true;
        }

    }

    private class MessageViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        private Button messageButton;
        private TextView messageText;

        public MessageViewHolder(View itemView) {
            super(itemView);

            // The inflated message layout needs message_layout made visible explicitly.
            itemView.findViewById(R.id.message_layout)
                    .setVisibility(View.VISIBLE);
            messageText = itemView.findViewById(R.id.message_text);
            messageButton = itemView.findViewById(R.id.message_button);
        }

        public void bind(PublicationGroup.Collection.Message item) {
            messageText.setText(item.getText());
            // The button and its click handler are shown only when the message has an action.
            if (item.hasAction()) {
                messageButton.setText(item.getLabel());
                messageButton.setVisibility(View.VISIBLE);
                messageButton.setOnClickListener(this);
            } else {
                messageButton.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View v) {
            // Reads the URL from the adapter's message field, the same object that bind received.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(message.getUrl()));
            v.getContext().startActivity(intent);
        }
    }
}
