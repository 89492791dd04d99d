/*
 * Sign-in screen whose layout follows dispMode. Mode 1 shows the account name, the on-premise
 * checkbox with its server field, and the sign-in buttons. Mode 2 disables the account fields and
 * asks for a password, with OK and Cancel. Mode 3 shows the logging-off row, with OK and Cancel
 * disabled. A click on sign-in or OK checks connectivity, splits an optional port off the server
 * text and validates the input. It then either saves the domain and password (mode 2) or passes
 * the new profile to applyProfile.
 */
package com.telvafen.mdm.ui.profileview;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvafen.mdm.R;
import com.telvafen.mdm.network.Prefs;
import com.telvafen.mdm.ui.DialogManager;
import com.telvafen.mdm.util.ViewUtils;

public class UISignIn extends UIBaseProfileView {
    private EditText passwordField;
    private TextView mdmServerLabel;
    private TextView accountNameLabel;
    private LinearLayout serverRow;
    private LinearLayout loggingOffRow;
    private LinearLayout passwordRow;
    private Button cancelButton;
    private Button okButton;
    private Button signinButton;
    CheckBox onPremiseCheck;
    private LinearLayout signinRegisterRow;
    private LinearLayout okCancelRow;
    EditText serverField;
    EditText accountNameField;
    private AlertDialog alertDialog;
    boolean allowSkip;

    public UISignIn() {
        allowSkip = true;
    }

    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.uisignin);
        setTitle(R.string.activity_title);
        accountNameField = (EditText) findViewById(R.id.txtAccountName);
        passwordField = (EditText) findViewById(R.id.txtPassword);
        serverField = (EditText) findViewById(R.id.txtServer);
        accountNameLabel = (TextView) findViewById(R.id.lblAccountName);
        mdmServerLabel = (TextView) findViewById(R.id.lblMDMServer);
        okButton = (Button) findViewById(R.id.btnOK);
        cancelButton = (Button) findViewById(R.id.btnCancel);
        signinButton = (Button) findViewById(R.id.btnSignin);
        onPremiseCheck = (CheckBox) findViewById(R.id.chkOnPremise);
        passwordRow = (LinearLayout) findViewById(R.id.lytPassword);
        serverRow = (LinearLayout) findViewById(R.id.lytServer);
        loggingOffRow = (LinearLayout) findViewById(R.id.lytLoggingOff);
        signinRegisterRow = (LinearLayout) findViewById(R.id.lytbtnSigninRegister);
        okCancelRow = (LinearLayout) findViewById(R.id.lytbtnOKCancel);
        // Called last because the base onCreate loads values, binds listeners and refreshes, all
        // using the views found above.
        super.onCreate(savedInstanceState);
    }

    protected final void refreshViews() {
        // OK and Cancel are disabled only in mode 3.
        boolean off = true;
        boolean inSignoffMode = dispMode == 2 || dispMode == 3;
        accountNameLabel.setEnabled(!inSignoffMode);
        accountNameField.setEnabled(!inSignoffMode);
        mdmServerLabel.setEnabled(!inSignoffMode && onPremiseCheck.isChecked());
        serverField.setEnabled(!inSignoffMode && onPremiseCheck.isChecked());
        if (dispMode != 3) {
            off = false;
        }

        okButton.setEnabled(!off);
        cancelButton.setEnabled(!off);
        if (dispMode == 2) {
            passwordField.requestFocus();
        }

        // One variable is reused for four visibilities: the checkbox shows in mode 1 only, the
        // server row in mode 1 with the box checked, the password row in mode 2, and the
        // logging-off row in mode 3.
        int serverRowVis = View.VISIBLE;
        if (dispMode != 1) {
            serverRowVis = View.GONE;
        }

        onPremiseCheck.setVisibility(serverRowVis);
        serverRowVis = View.GONE;
        if (dispMode == 1 && onPremiseCheck.isChecked()) {
            serverRowVis = View.VISIBLE;
        }

        serverRow.setVisibility(serverRowVis);
        serverRowVis = View.GONE;
        if (dispMode == 2) {
            serverRowVis = View.VISIBLE;
        }

        passwordRow.setVisibility(serverRowVis);
        serverRowVis = View.GONE;
        if (dispMode == 3) {
            serverRowVis = View.VISIBLE;
        }

        loggingOffRow.setVisibility(serverRowVis);
        signinRegisterRow.setVisibility(ViewUtils.toVisibility(dispMode == 1));
        okCancelRow.setVisibility(ViewUtils.toVisibility(dispMode != 1));
    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        public final void onClick(View view) {
            ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // Without an available active network, nothing is validated and DialogManager shows
            // dialog 2.
            if (connManager.getActiveNetworkInfo() != null && connManager.getActiveNetworkInfo().isAvailable()) {
                int port = 587;
                String server = "device-management.example";
                if (onPremiseCheck.isChecked()) {
                    server = serverField.getText().toString().trim();
                }

                int posOfColon = server.indexOf(":");
                String portStr = String.valueOf(port);
                if (posOfColon != -1) {
                    portStr = server.substring(posOfColon + 1);
                    server = server.substring(0, posOfColon);
                }

                if (UISignIn.this.validateInput(server, portStr, accountNameField.getText().toString())) {
                    if (dispMode == 2) {
                        saveCredentials();
                        exitView(false);
                    } else {
                        // parseInt cannot fail here, because validateInput has already parsed the
                        // same text. The domain is validated untrimmed but passed on trimmed.
                        applyProfile(accountNameField.getText().toString().trim(), server, Integer.parseInt(portStr));
                    }
                }
            } else {
                DialogManager.showDialog(UISignIn.this, 2);
            }
        }
    };
    private final CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
        public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Clears the default host when the box is checked. When the box is unchecked and the
            // field is empty, it puts the default host back; a custom server text is kept.
            if (isChecked && serverField.getText().toString().equals("device-management.example")) {
                serverField.setText("");
            } else if (!isChecked && serverField.getText().toString().length() == 0) {
                serverField.setText("device-management.example");
            }

            refreshViews();
        }
    };
    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        public final void onReceive(Context context, Intent intent) {
            // Only mode 2 reacts. Nothing in this class sets the flag back to true, so Cancel
            // keeps reporting that skipping is not allowed.
            if (dispMode == 2) {
                allowSkip = false;
            }

        }
    };

    protected final void bindListeners() {
        okButton.setOnClickListener(clickListener);
        signinButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                exitView(allowSkip);
            }
        });
        onPremiseCheck.setOnCheckedChangeListener(checkChangeListener);
    }

    /**
     * Checks run in order and stop at the first failure, showing one error each: domain empty,
     * domain characters, server empty, server shape, then a port from 1 to 65535. So "0" and
     * "70000" fail with the same message as non-numeric text.
     */
    protected final boolean validateInput(String server, String port, String domain) {
        boolean valid = false;
        if (domain.length() == 0) {
            showError(this.getText(R.string.err_empty_domain).toString());
        } else if (ViewUtils.hasInvalidCharacters(domain)) {
            showError(this.getText(R.string.err_invalid_character).toString());
        } else if (server.length() == 0) {
            showError(this.getText(R.string.err_empty_server).toString());
        } else if (!server.matches("^(([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\\-]*[a-zA-Z0-9])\\.)*([A-Za-z0-9]|[A-Za-z0-9][A-Za-z0-9\\-]*[A-Za-z0-9])$") && !server.matches("^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$")) {
            showError(this.getText(R.string.err_invalid_server_address).toString());
        } else {
            try {
                int portNum = Integer.parseInt(port);
                if (portNum > 0 && portNum <= 65535) {
                    valid = true;
                } else {
                    showError(this.getText(R.string.err_invalid_port).toString());
                }
            } catch (NumberFormatException nfe) {
                showError(this.getText(R.string.err_invalid_port).toString());
            }
        }

        return valid;
    }

    /**
     * The dialog is kept so that onPause can dismiss it. It cannot be cancelled, only closed with
     * OK.
     */
    private void showError(String message) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setMessage(message).setCancelable(false).setPositiveButton(this.getString(R.string.btn_ok), null);
        alertDialog = builder.create();
        alertDialog.show();
    }

    protected void onResume() {
        super.onResume();
        IntentFilter pushFilter = new IntentFilter();
        pushFilter.addAction("com.telvafen.mdm.PUSH_RECEIVED");
        // Registered here and unregistered in onPause, so pushes only count while the screen is in
        // the foreground.
        registerReceiver(pushReceiver, pushFilter);
    }

    protected void onPause() {
        super.onPause();
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }

        unregisterReceiver(pushReceiver);
    }

    protected final void loadSavedValues() {
        accountNameField.setText(Prefs.getDomain(this));
        String serverAddress = formatServerAddress(Prefs.instance.getServer(this), Prefs.instance.getPort(this));
        serverField.setText(serverAddress);
        // Runs before bindListeners in the base onCreate, so this setChecked does not trigger the
        // field swapping in checkChangeListener.
        onPremiseCheck.setChecked(!serverAddress.equals("device-management.example"));
    }

    protected final void saveCredentials() {
        Prefs.setDomain(this, accountNameField.getText().toString().trim());
        // The domain is stored trimmed and the password as typed.
        Prefs.setRegPassword(this, passwordField.getText().toString());
    }
}
