/*
 * Shows the download of one magazine and reports how it ended. newInstance puts the magazine into
 * the arguments; onViewCreated reads it back, binds the views and starts a FileDownloadTask that
 * calls back into onDownloadProgress and onDownloadComplete on this fragment. Progress updates are
 * dropped while the fragment is not resumed. The final result is kept in downloadFinished and
 * handed to the StateListener either at once or on the next onResume. Destroying the view cancels
 * the task.
 */
package com.solreto.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.solreto.auth.MagazineStorage;
import com.solreto.models.Magazine;
import com.solreto.services.FileDownloadTask;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.keepinmind.altoadige.R;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import java.util.HashMap;

public class DownloadingFragment extends Fragment implements FileDownloadTask.DownloadListener {
    private Magazine magazine;
    private TextView progressValueView, progressLabelView, titleView;
    private FileDownloadTask downloadTask;
    private StateListener stateListener;
    /**
     * Boxed so that null means no result yet; it is set once the task completes and is never
     * reset, so onResume can replay it.
     */
    private Boolean downloadFinished;
    private CircularProgressBar progressBar;

    /**
     * Stores the magazine as a Serializable under "MAGAZINE", the key onViewCreated reads, so the
     * fragment can be recreated from its arguments alone.
     */
    public static DownloadingFragment newInstance(Magazine magazine) {
        Bundle args = new Bundle();
        args.putSerializable("MAGAZINE", magazine);
        DownloadingFragment fragment = new DownloadingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void startDownload(Magazine magazine) {
        // Files go into the magazine's own directory, keyed by its id, and the task reports back
        // through this fragment's DownloadListener methods.
        downloadTask = new FileDownloadTask(this, MagazineStorage.getMagazineDirPath(getContext(), magazine.getId()));
        HashMap<String, String> downloadUrls = MagazineStorage.getDownloadUrls(getContext(), magazine);

        downloadTask.execute(downloadUrls);
        // The analytics event is logged only for magazines without a product, and it is sent right
        // after the task is queued, not when the download succeeds.
        if (!this.magazine.hasProduct()) {
            Bundle params = new Bundle();
            params.putString("magazine_name", magazine.getName());
            params.putInt("magazine_id", magazine.getId());
            FirebaseAnalytics.getInstance(getContext()).logEvent("magazine_download", params);
        }
    }

    private void updateProgress(String path, int progress) {
        // Progress that arrives while the fragment is not resumed is thrown away rather than
        // queued; the next update repaints the views.
        if (!isResumed()) {
            return;
        }
        // Default label for a path that matches none of the five known file names, so an unlisted
        // file keeps showing the magazine step.
        String text = getString(R.string.downloading_step_magazine);
        switch (path) {
            case "magazine.json":
                text = getString(R.string.downloading_step_magazine);
                break;
            case "sections.json":
                text = getString(R.string.downloading_step_sections);
                break;
            case "magazine.pdf":
                text = getString(R.string.downloading_step_pdf);
                break;
            case "articles.json":
                text = getString(R.string.downloading_step_articles);
                break;
            case "buttons.json":
                text = getString(R.string.downloading_step_buttons);
                break;
        }

        // A progress of 0 leaves the percentage and bar as they were, so starting a new file does
        // not drop them back to 0%; only the label changes.
        if (progress > 0) {
            progressValueView.setText(progress + "%");
            progressBar.setProgress(progress);
        }
        progressLabelView.setText(text);
    }

    /**
     * Interrupts the task and drops the reference, so a second call does nothing.
     */
    public void cancelDownload() {
        if (downloadTask != null) {
            downloadTask.cancel(true);
            downloadTask = null;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_downloading, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the download once the views it reports progress to are gone.
        cancelDownload();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Deliver a result that arrived while the fragment was not resumed
        if (downloadFinished != null && stateListener != null) {
            stateListener.onDownloadState(downloadFinished);
        }
    }

    public void setStateListener(StateListener stateListener) {
        this.stateListener = stateListener;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Runs on every view creation, so a recreated view reads the arguments again and starts a
        // new download.
        magazine = (Magazine) getArguments().getSerializable("MAGAZINE");
        progressValueView = view.findViewById(R.id.text_view_progress_value);
        progressLabelView = view.findViewById(R.id.text_view_progress_label);
        titleView = view.findViewById(R.id.text_view_magazine_title);
        progressBar = view.findViewById(R.id.progress_bar);

        titleView.setText(magazine.getName());
        startDownload(magazine);
    }

    @Override
    public void onDownloadComplete(Boolean success) {
        // Recorded before the check, so the result survives when the listener cannot be told now
        // and onResume delivers it later.
        downloadFinished = success;
        if (stateListener != null && isResumed()) {
            stateListener.onDownloadState(success);
        }
    }

    @Override
    public void onDownloadProgress(String path, Integer progress) {
        updateProgress(path, progress);
    }

    /**
     * Implemented by the host to learn whether the download succeeded.
     */
    public interface StateListener {
        void onDownloadState(boolean success);
    }
}
