/*
 * Edits a preference that is stored as an int rather than a string, converting the dialog's text
 * on the way in and on the way out.
 */
package com.telvafen.mdm.ui.components;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

public class IntPreference extends EditTextPreference {
    public IntPreference(Context context) {
        super(context);
    }

    public IntPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IntPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected String getPersistedString(String defaultReturnValue) {
        // Ignores the given default, so a value that was never stored shows as -1.
        return String.valueOf(getPersistedInt(-1));
    }

    protected boolean persistString(String value) {
        boolean persisted = false;
        int val;
        try {
            // Text that is not a whole number, such as letters or empty text, is rejected and
            // nothing is stored.
            val = Integer.valueOf(value);
        } catch (Exception e) {
            return persisted;
        }
        persisted = persistInt(val);
        return persisted;
    }
}
