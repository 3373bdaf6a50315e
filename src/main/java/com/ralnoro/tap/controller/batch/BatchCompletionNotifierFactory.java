package com.ralnoro.tap.controller.batch;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

/**
 * Makes the notifier that tells a batch monitor that a job is complete.
 */
public class BatchCompletionNotifierFactory {

    private static final Logger _logger = Logger.getLogger(BatchCompletionNotifierFactory.class);

    private final String _monitorURL;

    /**
     * Posts a job's completion to the monitor.
     */
    public class BatchCompletionNotifier {

        /**
         * Posts the job id, as plain text, to the monitor URL.
         *
         * @param jobId the completed job
         * @throws IOException where the post fails or the monitor answers with an error
         */
        public void notifyComplete(long jobId) throws IOException {
            final HttpURLConnection conn = (HttpURLConnection) new URL(_monitorURL).openConnection();
            try {
                conn.setRequestMethod("POST"); //$NON-NLS-1$
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "text/plain; charset=UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(String.valueOf(jobId).getBytes(StandardCharsets.UTF_8));
                }
                final int status = conn.getResponseCode();
                if (status >= 400) {
                    throw new IOException("Monitor " + _monitorURL + " answered " + status);
                }
                _logger.debug("Posted completion of job " + jobId + " to " + _monitorURL); //$NON-NLS-1$
            } finally {
                conn.disconnect();
            }
        }
    }

    /**
     * @param monitorURL the monitor's HTTP URL
     */
    public BatchCompletionNotifierFactory(String monitorURL) {
        _monitorURL = monitorURL;
    }

    /**
     * @return a notifier for the monitor URL
     */
    public BatchCompletionNotifier getObject() {
        return new BatchCompletionNotifier();
    }
}
