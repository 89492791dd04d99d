package com.telvafen.mdm.bridge.web;

import java.util.HashMap;

/** A request's line and headers (method, uri, then lower-cased names), cookies and parameters. */
public class BaseRequest {
    public final HashMap<String, String> headers = new HashMap<String, String>();
    public final HashMap<String, Cookie> cookies = new HashMap<String, Cookie>();
    /** The query string's and the form body's parameters. */
    public final HashMap<String, String> params = new HashMap<String, String>();
}
