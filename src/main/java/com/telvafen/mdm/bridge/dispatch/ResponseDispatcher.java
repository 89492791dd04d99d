package com.telvafen.mdm.bridge.dispatch;

import com.telvafen.mdm.bridge.web.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** A dispatcher that answers with JSON. */
public abstract class ResponseDispatcher extends AbstractDispatcher {

    @Override
    public void release() {
    }

    protected static void sendJson(HttpExchange exchange, String code, String json) {
        exchange.getResponse().headers.put("code", code);
        exchange.getResponse().headers.put("Content-Type", "application/json; charset=utf-8");
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        exchange.write(data, data.length);
    }

    protected static void sendMap(HttpExchange exchange, Map<?, ?> map) {
        sendJson(exchange, "200", new JSONObject(map).toString());
    }

    protected static void sendCollection(HttpExchange exchange, Collection<?> items) {
        JSONArray array = new JSONArray();
        for (Object item : items) {
            array.put(item instanceof Map ? new JSONObject((Map<?, ?>) item) : item);
        }
        sendJson(exchange, "200", array.toString());
    }

    protected static void sendSuccess(HttpExchange exchange, boolean success) {
        sendJson(exchange, "200", "{\"success\":" + success + "}");
    }

    protected static void sendError(HttpExchange exchange, Exception e) {
        sendJson(exchange, "500", "{\"success\":false,\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
    }
}
