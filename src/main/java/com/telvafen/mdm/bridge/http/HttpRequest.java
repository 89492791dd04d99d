package com.telvafen.mdm.bridge.http;

import com.telvafen.mdm.bridge.web.BaseRequest;
import com.telvafen.mdm.bridge.web.UploadedFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/** A request as ClientHttpConnection reads it: query string, form body and multipart uploads. */
public final class HttpRequest extends BaseRequest {
    public HashMap<String, String> queryString = new HashMap<String, String>();
    public HashMap<String, String> body = new HashMap<String, String>();
    /** The raw multipart body while it arrives. */
    public String tempFile;
    public HashMap<String, UploadedFile> files;
    private long received;

    /** Decodes "a=1&b=x%20y" from the bytes. */
    public static HashMap<String, String> decodeQuery(byte[] data, int offset, int length) {
        HashMap<String, String> values = new HashMap<String, String>();
        for (String pair : new String(data, offset, length, StandardCharsets.ISO_8859_1).split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            try {
                values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (IOException | IllegalArgumentException e) {
                values.put(pair, "");
            }
        }
        return values;
    }

    /** Takes more of a multipart body; true once content-length bytes have come and the parts are read. */
    public final boolean feed(byte[] data, int count) throws IOException {
        if (tempFile == null) {
            tempFile = File.createTempFile("upload", ".tmp").getPath();
        }
        try (FileOutputStream out = new FileOutputStream(tempFile, true)) {
            out.write(data, 0, count);
        }
        received += count;
        if (received < Long.parseLong(headers.get("content-length"))) {
            return false;
        }
        readParts();
        return true;
    }

    private void readParts() throws IOException {
        String type = headers.get("content-type");
        byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        byte[] all;
        try (RandomAccessFile in = new RandomAccessFile(tempFile, "r")) {
            all = new byte[(int) in.length()];
            in.readFully(all);
        }
        files = new HashMap<String, UploadedFile>();
        int start = indexOf(all, boundary, 0);
        while (start >= 0) {
            int headerStart = start + boundary.length + 2;
            int headerEnd = indexOf(all, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            int next = indexOf(all, boundary, headerStart);
            if (headerEnd < 0 || next < 0) {
                break;
            }
            String partHeaders = new String(all, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
            String name = attribute(partHeaders, "name");
            String fileName = attribute(partHeaders, "filename");
            int dataEnd = next - 2;
            if (fileName != null) {
                UploadedFile file = new UploadedFile();
                file.name = fileName;
                file.path = File.createTempFile("part", ".tmp").getPath();
                try (FileOutputStream out = new FileOutputStream(file.path)) {
                    out.write(all, headerEnd + 4, dataEnd - headerEnd - 4);
                }
                files.put(name, file);
            } else if (name != null) {
                params.put(name, new String(all, headerEnd + 4, dataEnd - headerEnd - 4, StandardCharsets.UTF_8));
            }
            start = next;
        }
    }

    private static String attribute(String partHeaders, String key) {
        int at = partHeaders.indexOf(" " + key + "=\"");
        if (at < 0) {
            at = partHeaders.indexOf(";" + key + "=\"");
        }
        if (at < 0) {
            return null;
        }
        int from = at + key.length() + 3;
        return partHeaders.substring(from, partHeaders.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
