package com.telvafen.mdm.bridge.web;

public class Cookie {
    public String name = "";
    public String value = "";
    public String domain = "";
    public String path = "";
    public int maxAge;
}
