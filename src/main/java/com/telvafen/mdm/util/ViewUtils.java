package com.telvafen.mdm.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.telvafen.mdm.ProtocolLog;
import com.telvafen.mdm.R;

/** Small helpers of the screens. */
public final class ViewUtils {

    private ViewUtils() {
    }

    /** Opens the address in a browser; source names the screen for the log. */
    public static void openUrl(Context context, String uri, String source) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            ProtocolLog.logError("No browser for " + uri + " from " + source);
        }
    }

    public static int toVisibility(boolean visible) {
        return visible ? View.VISIBLE : View.GONE;
    }

    public static void setVisible(View view, boolean visible) {
        view.setVisibility(toVisibility(visible));
    }

    /** An account name holds letters, digits and . - _ @ only. */
    public static boolean hasInvalidCharacters(String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!Character.isLetterOrDigit(c) && ".-_@".indexOf(c) < 0) {
                return true;
            }
        }
        return false;
    }

    public static String getOnOffText(Context context, boolean on) {
        return context.getString(on ? R.string.txt_on : R.string.txt_off);
    }

    /** A tracking mode: 0 is off. */
    public static String getOnOffText(Context context, int mode) {
        return getOnOffText(context, mode != 0);
    }
}
