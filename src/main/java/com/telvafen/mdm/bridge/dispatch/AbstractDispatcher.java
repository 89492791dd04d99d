package com.telvafen.mdm.bridge.dispatch;

import com.telvafen.mdm.bridge.ServerService;
import com.telvafen.mdm.bridge.web.HttpExchange;

/** One step of the bridge's request handling. */
public abstract class AbstractDispatcher {
    /** The service that runs the server. */
    public ServerService context;

    /** Handles the exchange and answers true, or leaves it to the next dispatcher. */
    public abstract boolean handle(HttpExchange exchange);

    public abstract void release();
}
