/*
 * Downloads one URL to a local file on a background thread and reports status through a callback,
 * either a Java Handler or, through startAsync_c, the native handleNativeEvent. A caller makes a
 * Job, starts it, and may poll jobState, progress01 and error, or call abort from another thread.
 * The worker calls the handler once at start, after every chunk written, and once at the end. The
 * file is kept only when the byte count equals the server's Content-Length; otherwise it is
 * deleted.
 */
package com.sysalin;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.Consumer;

public class AndroidHttpDownloader {

    public Job makeJob(String url, String dstPath) {
        return new Job(url, new File(dstPath));
    }

    public static class Job {
        private final String _url;
        private final File _destPath;
        /**
         * Written by the worker and read by callers on other threads, hence volatile; it runs from
         * 0 to 1 as bytes arrive.
         */
        private volatile double _progress01 = 0;
        private volatile boolean _abortRequested = false;
        private Handler _handler;
        private JobState _jobState = JobState.CREATED;
        private String _error = "";

        public Job(String url, File destPath) {
            _url = url;
            _destPath = destPath;
        }

        public void startAsync(Handler handler) {
            _jobState = JobState.DOWNLOADING;
            _handler = handler;
            // Each call spawns a new thread, and the handler runs on that thread rather than the
            // caller's.
            new Thread(this::bgTask).start();
        }

        // Starts the download and forwards every status update to the native side.
        public void startAsync_c(long nativeContext) {
            // The native context is captured by the lambda and passed back unchanged on every
            // update, together with the state's nativeVal, the error text and the progress.
            startAsync(job -> handleNativeEvent(nativeContext,
                    job.jobState().nativeVal,
                    job.error(),
                    job.progress01()));
        }

        public JobState jobState() {
            return _jobState;
        }

        public String error() {
            return _error;
        }

        public double progress01() {
            return _progress01;
        }

        public void abort() {
            _abortRequested = true;
        }

        private void bgTask() {
            HttpURLConnection hc = null;
            FileOutputStream destStream = null;
            try {
                // Report initial status.
                this._handler.accept(this);

                // Open network connection.
                URL url = new URL(_url);
                hc = (HttpURLConnection) url.openConnection();

                // Adjust request settings.
                hc.setAllowUserInteraction(false);
                hc.setDoInput(true);
                hc.setDoOutput(false);
                hc.setUseCaches(false);
                hc.setRequestMethod("GET");

                // Disable compression, because we want to know the final data size.
                hc.setRequestProperty("Accept-Encoding", "identity");

                // Connect.
                hc.connect();
                // This is -1 when the server sends no length; the loop below then never runs, and
                // 0 != -1 marks the job FAILED.
                int totalBytes = hc.getContentLength();

                // Get streams.
                InputStream src = hc.getInputStream();
                destStream = new FileOutputStream(_destPath);

                // Download file.
                byte[] buffer = new byte[64 * 1024];
                int writtenBytes = 0;
                // Stops at the expected size, on abort, or at end of stream. An abort leaves
                // writtenBytes short, so the job ends FAILED and the partial file is removed.
                while (writtenBytes < totalBytes && !_abortRequested) {
                    int readBytes = src.read(buffer);
                    if (readBytes < 0) {
                        break;
                    }
                    destStream.write(buffer, 0, readBytes);
                    writtenBytes += readBytes;
                    // For example, 65536 of 262144 bytes gives 0.25.
                    _progress01 = (double) writtenBytes / (double) totalBytes;
                    this._handler.accept(this);
                }
                _jobState = writtenBytes == totalBytes ? JobState.SUCCEEDED : JobState.FAILED;
            } catch (Exception ex) {
                _jobState = JobState.FAILED;
                // The exception text becomes error(), which the final handler call delivers.
                _error = ex.toString();
                Log.e("", "", ex);
            } finally {
                if (hc != null) {
                    hc.disconnect();
                }
                if (destStream != null) {
                    try {
                        destStream.close();
                    } catch (IOException ex) {
                    }
                }
                if (_jobState != JobState.SUCCEEDED) {
                    // Delete invalid file.
                    _destPath.delete();
                }
            }
            // Report end of operation or error.
            this._handler.accept(this);
        }
    }

    private static native void handleNativeEvent(long nativeContext,
                                                 int state,
                                                 String error,
                                                 double progress
                                                 );

    /**
     * NOTE:
     * Enum values must stay same as defined on native side.
     */
    public enum JobState {
        CREATED(-1),
        DOWNLOADING(0),
        FAILED(1),
        SUCCEEDED(2);

        JobState(int nativeVal) {
            this.nativeVal = nativeVal;
        }

        /**
         * Sent to native code as the state argument of handleNativeEvent.
         */
        final int nativeVal;
    }

    public interface Handler extends Consumer<AndroidHttpDownloader.Job> {
    }
}
