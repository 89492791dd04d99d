package com.telvafen.mdm.bridge.dispatch;

import android.database.Cursor;
import android.provider.CallLog;

import com.telvafen.mdm.bridge.AccessPermissions;
import com.telvafen.mdm.bridge.helpers.SmsHandler;
import com.telvafen.mdm.bridge.helpers.SmsTimeFix;
import com.telvafen.mdm.bridge.web.HttpExchange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The phone's logs for a logged-in session: /Services/Sms/List lists the messages of a box (type:
 * inbox, sent, ..., default all) through SmsHandler, /Services/CallLog/List the calls, newest first;
 * both from offset, at most limit. While it runs, SmsTimeFix keeps received dates out of the future.
 */
public final class PhoneLogDispatcher extends ResponseDispatcher {
    private SmsHandler sms;
    private SmsTimeFix timeFix;

    private static String param(Map<String, String> params, String name, String def) {
        String value = params.get(name);
        return value == null ? def : value;
    }

    private List<Map<String, Object>> calls(int offset, int limit) {
        List<Map<String, Object>> calls = new ArrayList<Map<String, Object>>();
        Cursor c = context.appContext.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                new String[] { CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.TYPE, CallLog.Calls.DATE,
                        CallLog.Calls.DURATION }, null, null, CallLog.Calls.DATE + " DESC");
        for (int row = 0; c != null && c.moveToNext() && calls.size() < limit; row++) {
            if (row >= offset) {
                Map<String, Object> call = new HashMap<String, Object>();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    call.put(c.getColumnName(i), c.getString(i));
                }
                calls.add(call);
            }
        }
        if (c != null) {
            c.close();
        }
        return calls;
    }

    @Override
    public final boolean handle(HttpExchange exchange) {
        String uri = exchange.getRequest().headers.get("uri");
        boolean callLog = "/Services/CallLog/List".equalsIgnoreCase(uri);
        if (!callLog && !"/Services/Sms/List".equalsIgnoreCase(uri)) {
            return false;
        }
        try {
            if (!AccessPermissions.isSessionAccessGranted(exchange, exchange.sessionId)) {
                throw new Exception("The user has not the permission to access this feature.");
            }
            Map<String, String> params = exchange.getRequest().params;
            int offset = Integer.parseInt(param(params, "offset", "0"));
            int limit = Integer.parseInt(param(params, "limit", "100"));
            if (callLog) {
                sendCollection(exchange, calls(offset, limit));
                return true;
            }
            if (sms == null) {
                sms = new SmsHandler(context.appContext, null);
                timeFix = new SmsTimeFix(context.appContext);
            }
            sendCollection(exchange, sms.queryMessages(param(params, "type", ""), "", false, param(params, "contact", ""),
                    offset, limit, "", ""));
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
