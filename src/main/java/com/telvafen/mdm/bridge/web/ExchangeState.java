package com.telvafen.mdm.bridge.web;

import com.telvafen.mdm.bridge.helpers.Session;

/** What the server knows of an exchange while the dispatchers run: its browser session. */
public class ExchangeState {
    public Session session;
}
