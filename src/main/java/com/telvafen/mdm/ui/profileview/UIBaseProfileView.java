/*
 * Base screen for editing the account profile, driven by a display mode passed in the DispMode
 * intent extra. onCreate calls loadSavedValues, bindListeners and refreshViews in that order, so
 * subclasses must find their views before calling it. Every close goes through exitView, which
 * tells DialogManager whether skipping is allowed: by Back, by the user leaving, or by finishing a
 * profile change. applyProfile tears down state tied to the old account and waits on a background
 * thread for the agent to stop. It then stores the new settings and restarts the service.
 */
package com.telvafen.mdm.ui.profileview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.telvafen.mdm.R;
import com.telvafen.mdm.bridge.ServiceCommands;
import com.telvafen.mdm.bridge.helpers.Utils;
import com.telvafen.mdm.network.AccountDataTask;
import com.telvafen.mdm.network.ForcedCommands;
import com.telvafen.mdm.network.Prefs;
import com.telvafen.mdm.status.AgentState;
import com.telvafen.mdm.ui.DialogManager;
import com.telvafen.mdm.util.LocalStore;

public abstract class UIBaseProfileView extends Activity {
    protected int dispMode;
    private boolean leftByUser;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.anim_in, R.anim.anim_out);
        dispMode = getIntent().getIntExtra("DispMode", 1);
        loadSavedValues();
        bindListeners();
        refreshViews();
        leftByUser = false;
    }

    protected abstract void loadSavedValues();

    protected abstract void bindListeners();

    protected abstract void refreshViews();

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The close is reported with skipping allowed, and default
        // handling still runs afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitView(true);
        }
        return super.onKeyDown(keyCode, event);
    }

    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        leftByUser = true;
    }

    /**
     * Only a stop that follows onUserLeaveHint, such as pressing Home, closes the screen. A stop
     * caused by another activity of the app opening on top does not.
     */
    protected void onStop() {
        super.onStop();
        if (leftByUser) {
            exitView(true);
        }
    }

    protected final void exitView(boolean allowSkip) {
        DialogManager.onDialogClosed(7, allowSkip ? 1 : 0);
        finish();
    }

    protected final void setSignInMode() {
        dispMode = 3;
        // Written back into the intent so that later reads of DispMode see 3.
        getIntent().putExtra("DispMode", dispMode);
        refreshViews();
    }

    protected final void applyProfile(String domain, String server, int port) {
        String currentDomain = Prefs.getDomain(this);
        String currentServer = Prefs.instance.getServer(this);
        // Cleanup of the old account runs only when the domain or the server differs from the
        // stored one and a push registration id exists. Both comparisons are case-sensitive.
        if (!currentDomain.equals(domain) || !currentServer.equals(server)) {
            if (Prefs.instance.getGcmRegId(this, false).length() > 0) {
                if (!currentDomain.equals(domain) || !currentServer.equals(server)) {
                    new AccountDataTask().execute(new Object[]{this, Boolean.valueOf(false), Boolean.valueOf(true)});
                }
                Prefs.instance.backupOldSettings(this);
                Prefs.instance.setGcmRegId(this, "");
                AgentState.unregisterC2dm(this);
                ServiceCommands.killBridgeConnections(this);
                LocalStore.clear(this);
            }
        }

        // Any stored domain, even one that is about to be replaced, switches the screen to mode 3
        // before the background work starts.
        if (!currentDomain.equalsIgnoreCase("")) {
            dispMode = 3;
            getIntent().putExtra("DispMode", dispMode);
        }

        refreshViews();
        // Statuses above 3, other than 12, stop the service. The thread below polls every 10 ms,
        // with no time limit, until the status drops to 3 or lower.
        if (AgentState.instance.getStatus() > 3 && AgentState.instance.getStatus() != 12) {
            AgentState.instance.stopService();
        }

        final UIBaseProfileView ctx = this;
        new Thread(new Runnable() {
            public final void run() {
                while (AgentState.instance.getStatus() > 3) {
                    Utils.sleep(10);
                }

                Prefs.setDomain(ctx, domain.trim());
                Prefs.instance.resetFields();
                // Port 587 is stored as -1, and the default host is stored as an empty server. For
                // example, ("device-management.example", 587) stores an empty server and -1, while
                // ("mdm.local", 8443) stores both as given.
                int useDefaultPort = -1;
                if (port != 587) {
                    useDefaultPort = port;
                }

                String storedServer = server;
                if (server.equalsIgnoreCase("device-management.example")) {
                    storedServer = "";
                }

                Prefs.instance.setServer(ctx, storedServer, useDefaultPort);
                DialogManager.clearSuppressed();
                AgentState.resetStored(ctx);
                AgentState.initBackground(ctx);
                Prefs.clearCredentials(ctx);
                AgentState.resetCredentials(ctx);
                AgentState.instance.getAuthInfo(ctx).clear();
                ForcedCommands.initForcedCommands(ctx);
                ForcedCommands.queueCommand(ctx, 1, true);
                AgentState.instance.startMdmService(ctx);
                // The screen closes without allowing skip.
                ctx.setResult(RESULT_OK);
                ctx.exitView(false);
            }
        }).start();
    }

    /**
     * Omits port 587, so ("mdm.local", 587) gives "mdm.local" and ("mdm.local", 8443) gives
     * "mdm.local:8443".
     */
    protected static String formatServerAddress(String server, int port) {
        return port != 587 ? server + ":" + port : server;
    }

    /** Opens the sign-in screen and closes this one; with clearTask, sign-in is the task's only screen. */
    protected final void switchToSignIn(boolean clearTask) {
        Intent intent = new Intent(this, UISignIn.class);
        if (clearTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        startActivity(intent);
        finish();
    }
}
