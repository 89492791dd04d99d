package com.telvafen.mdm.bridge.helpers;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.Date;

/** Helpers of the remote-control bridge. */
public final class Utils {

    private Utils() {
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static String getMimeType(String path) {
        return MimeType.lookupMimeType(path);
    }

    /** The date and time in the user's format. */
    public static String formatDate(Context context, long millis) {
        Date date = new Date(millis);
        return android.text.format.DateFormat.getDateFormat(context).format(date) + " "
                + android.text.format.DateFormat.getTimeFormat(context).format(date);
    }

    /** Text as HTML: escaped, with its line breaks kept. */
    public static String toHtml(String text) {
        return TextUtils.htmlEncode(text == null ? "" : text).replace("\n", "<br>");
    }

    public static boolean isSameNumber(String a, String b) {
        return PhoneNumberUtils.compare(a, b);
    }
}
