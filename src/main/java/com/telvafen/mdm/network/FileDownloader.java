/*
 * Downloads a URL into a file over HttpURLConnection with 30-second timeouts. download opens the
 * connection, reports the length and passes the stream to writeToFile. writeToFile copies it in 1
 * KB chunks and stores percent progress in AgentState under the task name. Each method catches its
 * exceptions and turns them into a false result, and the listener's onDownloadAborted runs after
 * each attempt.
 */
package com.telvafen.mdm.network;

import com.telvafen.mdm.ProtocolLog;
import com.telvafen.mdm.status.AgentState;
import com.telvafen.mdm.ui.DownloadListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;

public final class FileDownloader {

    /**
     * A package-visible instance of the verifier that accepts every hostname.
     */
    static final HostnameVerifier ALLOW_ALL_HOSTNAMES = new AllowAllHostnameVerifier();

    private static boolean writeToFile(InputStream input, File file, long contentLength,
                                       String taskName, DownloadListener listener) throws IOException {
        byte[] buffer = new byte[1024];
        OutputStream output = null;
        long totalBytesRead = 0L;

        try {
            output = new FileOutputStream(file);

            int bytesRead;
            while((bytesRead = input.read(buffer)) != -1) {
                totalBytesRead += (long)bytesRead;
                // A length of zero or -1 (unknown) skips the percent updates, but the body is
                // still written.
                if (contentLength > 0L) {
                    // With contentLength 4096 and 3072 bytes read, 3072*100/4096 = 75.
                    int percent = (int)((totalBytesRead * 100L) / contentLength);
                    if (percent >= 0 && taskName.length() > 0) {
                        AgentState.instance.putTask(taskName, percent);
                    }
                }

                output.write(buffer, 0, bytesRead);
                if (listener != null) {
                    listener.onDownloadSizeKnown(totalBytesRead);
                }
            }
        } catch (Exception e) {
            ProtocolLog.logError("Error downloading file: " + e.getMessage());
            // This return takes effect after the finally block has closed both streams.
            return false;
        } finally {
            if (output != null) {
                output.flush();
                output.close();
            }
            input.close();
        }

        // With a known length, success needs an exact byte match; with no length, any complete
        // read counts as success.
        return contentLength > 0L ? totalBytesRead == contentLength : true;
    }

    public static boolean download(String url, File file, String taskId, DownloadListener listener) {
        boolean result = false;

        try {
            HttpURLConnection connection = (HttpURLConnection)(new URL(url)).openConnection();

            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            // For an error status of 400 or higher, getInputStream throws, and the catch below
            // treats it as a failed download.
            BufferedInputStream inputStream = new BufferedInputStream(connection.getInputStream());
            long contentLength = (long)connection.getContentLength();
            if (listener != null) {
                listener.onDownloadProgress(contentLength);
            }

            result = writeToFile(inputStream, file, contentLength, taskId, listener);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (listener != null) {
            listener.onDownloadAborted();
        }

        return result;
    }
}
