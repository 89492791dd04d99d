package com.telvafen.mdm.bridge.web;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;

/** One request and its response on a bridge connection, written out in chunks. */
public abstract class HttpExchange {
    public boolean headersSent;
    public ExchangeState exchangeState;
    /** The id of the browser's session, set by the server before the dispatchers run. */
    public String sessionId = "";

    protected final void markHeadersSent() {
        headersSent = true;
    }

    public abstract void serve();

    public abstract void sendHeaders();

    public abstract void writeChunk(byte[] data, int count);

    public abstract InetAddress getLocalAddress();

    public abstract int getPort();

    public abstract BaseRequest getRequest();

    public abstract HttpResponse getResponse();

    public final void write(byte[] data, int count) {
        writeChunk(data, count);
    }

    /** Sends the stream as the body with its MIME type, and closes it. */
    public final void writeStream(InputStream in, String mimeType) throws IOException {
        getResponse().headers.put("Content-Type", mimeType);
        byte[] buffer = new byte[8192];
        try {
            for (int count; (count = in.read(buffer)) > 0;) {
                writeChunk(buffer, count);
            }
        } finally {
            in.close();
        }
    }
}
