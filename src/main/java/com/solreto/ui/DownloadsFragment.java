/*
 * Lists the magazines already downloaded and lets the user open or delete them. onViewCreated
 * wires a DownloadAdapter into a grid RecyclerView and registers this fragment for its read and
 * delete actions. onResume reloads the list from MagazineStorage each time the fragment comes back
 * to the foreground. A ViewFlipper switches between the grid and an empty-state notification,
 * using the DownloadsState ordinals as child indexes.
 */
package com.solreto.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.solreto.adapter.DownloadAdapter;
import com.solreto.auth.MagazineStorage;
import com.solreto.models.Download;
import com.solreto.widget.GridAutoFitLayoutManager;
import com.solreto.widget.NotificationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.keepinmind.altoadige.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class DownloadsFragment extends Fragment implements DownloadAdapter.OnDownloadActionListener {
    private DownloadAdapter adapter;
    private RecyclerView recyclerView;
    private ViewFlipper viewFlipper;
    private NotificationView notificationView;

    /**
     * Rebuilds the whole list from storage: downloads that have a product are filtered out, and
     * the rest are sorted by Download's natural order and handed to the adapter.
     */
    private void reloadDownloads() {
        ArrayList<Download> downloads = MagazineStorage.getAllDownloads(this.getContext());
        Iterator<Download> iterator = downloads.iterator();
        // An explicit Iterator is used because removing from the list inside a for-each loop would
        // throw ConcurrentModificationException.
        while (iterator.hasNext()) {
            Download download = iterator.next();
            if (download.hasProduct()) {
                iterator.remove();
            }
        }
        Collections.sort(downloads);
        adapter.setItems(downloads);

        // Checks the adapter's count after setItems, so empty storage and storage holding only
        // product downloads both show the empty state.
        if (adapter.getItemCount() == 0) {
            notificationView.setTitle(R.string.downloads_empty_title);
            notificationView.setDescription(R.string.downloads_empty_description);
            notificationView.setIcon(R.drawable.ic_notification_magazine_empty);

            // Relies on the ViewFlipper's children being in enum order: the grid at index 0 and
            // the notification at index 1.
            viewFlipper.setDisplayedChild(DownloadsState.NOTIFICATION.ordinal());
        } else {
            viewFlipper.setDisplayedChild(DownloadsState.MAIN.ordinal());
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_downloads, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up downloads that were finished or deleted while this
        // fragment was not visible.
        reloadDownloads();
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Downloads");
        FirebaseAnalytics.getInstance(getActivity()).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        viewFlipper = view.findViewById(R.id.view_flipper);
        recyclerView = view.findViewById(R.id.recycler_view);
        notificationView = view.findViewById(R.id.notification_view);
        adapter = new DownloadAdapter();
        adapter.setListener(this);
        // Columns are sized to the downloads_width dimension, so the number of columns follows the
        // available width.
        final GridAutoFitLayoutManager layoutManager = new GridAutoFitLayoutManager(
                getActivity(),
                getActivity().getResources().getDimensionPixelSize(R.dimen.downloads_width)
        );
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onRead(int magazineId) {
        // Opening a magazine goes through PrepareMagazineActivity and passes only the magazine id.
        startActivity(PrepareMagazineActivity.createIntent(getContext(), magazineId));
    }

    @Override
    public void onDelete(final int downloadId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.downloads_delete_confirmation_title);
        builder.setMessage(R.string.downloads_delete_confirmation_description);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Deletes by download id, then reloads so the grid and the empty state reflect the
                // removal.
                MagazineStorage.deleteDownload(getContext(), downloadId);
                reloadDownloads();
            }
        });
        builder.setNegativeButton(android.R.string.no, null);
        builder.show();
    }

    /**
     * Declaration order must match the ViewFlipper's child order in the layout.
     */
    private enum DownloadsState {
        MAIN, NOTIFICATION
    }
}
