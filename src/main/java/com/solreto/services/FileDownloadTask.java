/*
 * Downloads a batch of URLs into one directory on a background thread and reports to a
 * DownloadListener on the UI thread. The listener gets a percentage for each file and a final
 * success flag. doInBackground walks the first map, whose keys are URLs and whose values are file
 * names, and calls downloadFile for each entry. The first cancellation or failed file deletes the
 * whole directory and ends the task with false. downloadFile publishes progress after every buffer
 * it reads; onProgressUpdate forwards that progress and onPostExecute hands the result to the
 * listener.
 */
package com.solreto.services;

import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.solreto.auth.MagazineStorage;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class FileDownloadTask extends AsyncTask<HashMap<String, String>, Pair<String, Integer>, Boolean> {

    private DownloadListener listener;
    private String directory;

    public FileDownloadTask(DownloadListener listener, String directory) {
        this.listener = listener;
        this.directory = directory;
    }

    @Override
    protected Boolean doInBackground(HashMap<String, String>... files) {
        // Only files[0] is read, so execute must be given at least one map. Entries are downloaded
        // one at a time, in the map's iteration order.
        for (Map.Entry<String, String> entry : files[0].entrySet()) {
                if (isCancelled() || !downloadFile(entry.getKey(), entry.getValue())) {
                    // Deleting the directory on any failure leaves no partial set behind,
                    // including files that had already finished.
                    MagazineStorage.deleteRecursive(new File(directory));
                    return false;
                }
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // A null listener is allowed; results and progress are then dropped.
        if (listener != null) {
            listener.onDownloadComplete(result);
        }
    }

    @Override
    protected void onProgressUpdate(Pair<String, Integer>... progress) {
        super.onProgressUpdate(progress);
        if (listener != null) {
            listener.onDownloadProgress(progress[0].first, progress[0].second);
        }
    }

    /**
     * Returns true when the body was fully written to directory/fileName. Returns false on a
     * status it does not accept, on cancellation or on any exception caught below. The finally
     * block closes both streams and disconnects whichever connection is current.
     */
    private boolean downloadFile(String fileURL, String fileName) {
        OutputStream outputStream = null;
        InputStream inputStream = null;
        HttpURLConnection httpConn = null;
        try {

            Log.d("DOWNLOAD", "Download started: " + fileURL);

            URL url = new URL(fileURL);
            int responseCode;

            httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setRequestProperty("User-Agent", System.getProperty("http.agent"));
            httpConn.setInstanceFollowRedirects(true);
            httpConn.connect();
            responseCode = httpConn.getResponseCode();

            // always check HTTP response code first
            if (responseCode == HttpURLConnection.HTTP_OK
                    || responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                    || responseCode == HttpURLConnection.HTTP_MOVED_PERM
                    || responseCode == HttpURLConnection.HTTP_SEE_OTHER) {
                // A 301, 302 or 303 that reaches this point gets one manual hop to the Location
                // target, and the body of that second connection is what gets saved.
                boolean redirect = responseCode != HttpURLConnection.HTTP_OK;

                if (redirect) {
                    // follow the redirect once, to the target of the Location header
                    fileURL = httpConn.getHeaderField("Location");
                    httpConn.disconnect();
                    url = new URL(fileURL);
                    httpConn = (HttpURLConnection) url.openConnection();
                    httpConn.setRequestProperty("User-Agent", System.getProperty("http.agent"));
                    httpConn.connect();
                }

                // getContentLength returns -1 when the length is unknown; progress then stays 0
                // for every chunk.
                int contentLength = httpConn.getContentLength();
                inputStream = httpConn.getInputStream();

                // opens an output stream to save into file

                outputStream = new FileOutputStream(directory + "/" + fileName);
                int bytesRead;
                byte[] buffer = new byte[4096];
                long downloaded = 0;
                try {
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        // Cancellation is checked once per 4096-byte buffer, so a cancel stops the
                        // copy within one read. The partial file goes when doInBackground deletes
                        // the directory.
                        if (isCancelled()) {
                            inputStream.close();
                            outputStream.close();
                            httpConn.disconnect();
                            return false;
                        }
                        int progress = 0;
                        downloaded += bytesRead;
                        if (contentLength > 0) {
                            // downloaded is a long, so 100 * downloaded cannot overflow. For example, 8192
                            // bytes of 10000 gives 81.
                            progress = (int) (100 * downloaded / contentLength);
                        }
                        // Progress is published before the chunk is written, once per buffer, so
                        // the listener may see the same percentage many times.
                        publishProgress(new Pair<>(fileName, progress));
                        outputStream.write(buffer, 0, bytesRead);
                    }
                } catch (IllegalStateException ex) {
                    ex.printStackTrace();
                    // An IllegalStateException whose message is exactly "closed" counts as a
                    // finished download. Any other one is sent to Crashlytics and rethrown into
                    // the outer catch, which records it again and returns false.
                    if (ex.getMessage().equals("closed")) {
                        return true;
                    }
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    throw ex;
                }

            } else {
                return false;
            }

        } catch (Exception ex) {
            Log.d("DOWNLOAD", "Exception raised: " + ex);
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
            return false;
        } finally {
            // Close failures are swallowed so that the disconnect below still runs.
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException ignored) {
            }
            if (httpConn != null) {
                httpConn.disconnect();
            }
        }

        return true;
    }

    public interface DownloadListener {
        /**
         * procedure called when download progress changed
         */
        void onDownloadProgress(String fileName, Integer percentage);

        /**
         * procedure called when download completed
         *
         * @param success true if download completed with result
         */
        void onDownloadComplete(Boolean success);
    }
}
