package com.telvafen.mdm.bridge.dispatch;

import com.telvafen.mdm.bridge.AccessPermissions;
import com.telvafen.mdm.bridge.helpers.SmsHandler;
import com.telvafen.mdm.bridge.helpers.SmsTimeFix;
import com.telvafen.mdm.bridge.web.HttpExchange;

import java.util.Map;

/**
 * The SMS services of SmsHandler for a logged-in session: /Services/Sms/List lists the messages of a
 * box (type: inbox, sent, ..., default all) from offset, at most limit. While it runs, SmsTimeFix keeps
 * received dates out of the future.
 */
public final class SmsDispatcher extends ResponseDispatcher {
    private SmsHandler sms;
    private SmsTimeFix timeFix;

    private static String param(Map<String, String> params, String name, String def) {
        String value = params.get(name);
        return value == null ? def : value;
    }

    @Override
    public final boolean handle(HttpExchange exchange) {
        if (!"/Services/Sms/List".equalsIgnoreCase(exchange.getRequest().headers.get("uri"))) {
            return false;
        }
        try {
            if (!AccessPermissions.isSessionAccessGranted(exchange, exchange.sessionId)) {
                throw new Exception("The user has not the permission to access this feature.");
            }
            if (sms == null) {
                sms = new SmsHandler(context.appContext, null);
                timeFix = new SmsTimeFix(context.appContext);
            }
            Map<String, String> params = exchange.getRequest().params;
            sendCollection(exchange, sms.queryMessages(param(params, "type", ""), "", false, param(params, "contact", ""),
                    Integer.parseInt(param(params, "offset", "0")), Integer.parseInt(param(params, "limit", "100")), "", ""));
        } catch (Exception e) {
            sendError(exchange, e);
        }
        return true;
    }

    @Override
    public final void release() {
        if (sms != null) {
            sms.unregister();
            timeFix.release();
        }
    }
}
