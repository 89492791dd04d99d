package com.telvafen.mdm.bridge.web;

import java.util.HashMap;
import java.util.LinkedHashMap;

/** A response's status ("code") and headers, and the cookies to set; the body is sent in chunks. */
public class HttpResponse {
    public final LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();
    public final HashMap<String, Cookie> cookies = new HashMap<String, Cookie>();

    public HttpResponse() {
        headers.put("code", "200");
        headers.put("Content-Type", "text/html; charset=utf-8");
        headers.put("Transfer-Encoding", "chunked");
    }
}
