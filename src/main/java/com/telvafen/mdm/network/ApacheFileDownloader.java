/*
 * Downloads a URL into a file through one Apache HttpClient that the static initializer builds
 * once, using HTTP/1.1, 20-second connect and read timeouts and only an https scheme on port 443.
 * download sends a GET and reads Content-Length. It reports that length to the listener and passes
 * a 200 response to writeEntity, which copies the body while storing percent progress in
 * AgentState. Any other status has its body drained. The result is true only when the bytes
 * written equal the announced length.
 */
package com.telvafen.mdm.network;

import com.telvafen.mdm.status.AgentState;
import com.telvafen.mdm.ui.DownloadListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

public final class ApacheFileDownloader {

    /**
     * All calls share this one client, and the thread-safe connection manager lets concurrent
     * downloads use it.
     */
    private static final DefaultHttpClient httpClient;

    static {
        BasicHttpParams params = new BasicHttpParams();
        SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();

        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        // With stale checking off, pooled connections are not probed before reuse.
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        HttpConnectionParams.setConnectionTimeout(params, 20000);
        HttpConnectionParams.setSoTimeout(params, 20000);
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        SchemeRegistry registry = new SchemeRegistry();
        // Only https is registered, so this client cannot execute a URL with any other scheme.
        registry.register(new Scheme("https", socketFactory, 443));
        ThreadSafeClientConnManager connectionManager = new ThreadSafeClientConnManager(params, registry);
        httpClient = new DefaultHttpClient(connectionManager, params);
    }

    public static boolean download(String url, File file, String taskId, DownloadListener listener) {
        boolean result = false;

        try {
            HttpGet request = new HttpGet(url);
            HttpResponse response = httpClient.execute(request);
            HttpEntity entity = response.getEntity();
            Header[] headers = response.getHeaders("Content-Length");
            // The value -1 marks an unknown length when the header is absent. A header value that
            // is not numeric makes parseInt throw NumberFormatException, which neither catch block
            // below handles.
            int contentLength = -1;
            if (headers.length > 0) {
                contentLength = Integer.parseInt(headers[0].getValue().trim());
            }

            if (listener != null) {
                // The listener gets the announced length, or -1, before any body bytes are read.
                listener.onDownloadProgress(contentLength);
            }

            // An error page is not the file: it is read to the end and the download fails.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                entity.consumeContent();
            } else {
                result = writeEntity(entity, file, contentLength, taskId, listener);
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (listener != null) {
            // This runs after a successful download as well as after one that failed with an I/O
            // error.
            listener.onDownloadAborted();
        }

        return result;
    }

    private static boolean writeEntity(HttpEntity entity, File file, int contentLength, String taskName,
                                       DownloadListener listener) throws IOException {
        // A length of zero or -1 skips writing the file entirely, so such downloads always return
        // false.
        if (contentLength > 0) {
            InputStream content = entity.getContent();
            OutputStream output = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            long total = 0L;

            int bytesRead;
            try {
                while ((bytesRead = content.read(buffer)) != -1) {
                    total += (long)bytesRead;
                    // With contentLength 2048 and 1024 bytes read so far, 1024*100/2048 = 50, so
                    // progress 50 is stored for the task. An empty taskName skips the update.
                    if ((int)((total * 100L) / contentLength) >= 0 && taskName.length() > 0) {
                        AgentState.instance.putTask(taskName, (int)((total * 100L) / contentLength));
                    }

                    output.write(buffer, 0, bytesRead);
                    if (listener != null) {
                        // The listener receives the running byte total after each chunk is
                        // written.
                        listener.onDownloadSizeKnown(total);
                    }
                }

                output.flush();
            } finally {
                // The finally block closes both streams even when a read or write throws.
                output.close();
                content.close();
            }
            // A body shorter or longer than Content-Length returns false, and the file keeps
            // whatever was written.
            return total == contentLength;
        }

        // Without a length the body is not kept, but it is read so the connection goes back to the pool.
        entity.consumeContent();
        return false;
    }

}
