/*
 * Lets the user edit a username and password kept in Prefs, so the preference itself stores
 * nothing. OK saves the pair only when both fields are empty or both are filled. It then marks
 * each session held by the running server service as unauthenticated, unless BridgeSettings
 * reports it active. Otherwise OK shows an error and keeps the dialog open. The dialog stays open
 * because its private mShowing field is set through reflection; setDialogShowing uses the same
 * field to let Cancel close it again.
 */
package com.telvafen.mdm.ui.components;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.telvafen.mdm.R;
import com.telvafen.mdm.bridge.BridgeSettings;
import com.telvafen.mdm.bridge.ServerService;
import com.telvafen.mdm.bridge.dispatch.AuthenticationDispatcher;
import com.telvafen.mdm.bridge.helpers.Session;
import com.telvafen.mdm.network.Prefs;

import java.lang.reflect.Field;
import java.util.Iterator;

public class UIUserCredentialsDialog extends DialogPreference {
    TextView statusLabel;
    EditText usernameField;
    EditText passwordField;

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        builder.setTitle(R.string.user_credentials);
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                // This clears any earlier error before rechecking.
                statusLabel.setVisibility(View.GONE);
                // Lengths are checked after trimming, but the saved values are the untrimmed text,
                // so " user" passes and is stored with its leading space.
                if ((usernameField.getText().toString().trim().length() == 0 && passwordField.getText().toString().trim().length() == 0) || (usernameField.getText().toString().trim().length() != 0 && passwordField.getText().toString().trim().length() != 0)) {
                    Prefs.setRcUsername(getContext(), usernameField.getText().toString());
                    Prefs.setRcPassword(getContext(), passwordField.getText().toString());
                    // The service may not be running, or its session store may not be built yet,
                    // so every link is checked before iterating.
                    if (ServerService.serviceRunning && ServerService.instance != null && ServerService.instance.sessionStore != null && ServerService.instance.sessionStore.registry != null) {
                        Iterator iter = ServerService.instance.sessionStore.registry.sessions.entrySet().iterator();

                        while (iter.hasNext()) {
                            java.util.Map.Entry pairs = (java.util.Map.Entry) iter.next();
                            // Sessions that BridgeSettings does not report as active get their
                            // authentication flag set to "false".
                            if (!BridgeSettings.isSessionActive(((Session) pairs.getValue()).sessionId)) {
                                ((Session) pairs.getValue()).properties.put(AuthenticationDispatcher.authKey, "false");
                            }
                        }
                    }

                    setDialogShowing(dialog, true);
                } else {
                    String msg;
                    // If both fields were blank, the first branch would already have accepted
                    // them, so here exactly one is empty and the message names that one.
                    if (usernameField.getText().toString().trim().length() == 0) {
                        msg = getContext().getString(R.string.err_empty_usrname);
                    } else {
                        msg = getContext().getString(R.string.err_empty_password);
                    }
                    statusLabel.setText(msg);
                    statusLabel.setVisibility(View.VISIBLE);

                    try {
                        // With mShowing false, the dismiss that follows a button click does
                        // nothing, so the user stays on the dialog to correct the input.
                        setDialogShowing(dialog, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        };

        builder.setPositiveButton(getContext().getString(R.string.ok), listener);
        // Cancel closes the dialog without saving, also after OK marked it as not showing.
        final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                setDialogShowing(dialog, true);
            }
        };
        builder.setNegativeButton(getContext().getString(R.string.cancel), cancelListener);
        super.onPrepareDialogBuilder(builder);
    }

    /**
     * Looks up mShowing only on the direct superclass of the dialog's runtime class, so this works
     * only when that class declares the field. Any failure is printed and otherwise ignored.
     */
    public static void setDialogShowing(DialogInterface dialog, boolean showing) {
        try {
            Class superclass = dialog.getClass().getSuperclass();
            Field field = superclass.getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialog, showing);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBindDialogView(View view) {
        usernameField = (EditText) view.findViewById(R.id.txtUsername);
        passwordField = (EditText) view.findViewById(R.id.txtPassword);
        statusLabel = (TextView) view.findViewById(R.id.lblStatus);
        usernameField.setText(Prefs.getRcUsername(getContext()));
        passwordField.setText(Prefs.getRcPassword(getContext()));
        super.onBindDialogView(view);
    }

    public UIUserCredentialsDialog(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public UIUserCredentialsDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Persistence is off because the OK handler writes the values through Prefs itself.
        setDialogLayoutResource(R.layout.usercredentialsdialog);
        setPersistent(false);
    }
}
