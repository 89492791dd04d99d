package com.telvafen.mdm.bridge.web;

/** A file of a multipart upload, kept in a temporary file until the exchange ends. */
public class UploadedFile {
    public String name = "";
    public String path;
}
