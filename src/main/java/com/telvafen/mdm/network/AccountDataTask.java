package com.telvafen.mdm.network;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.telvafen.mdm.MdmDatabase;
import com.telvafen.mdm.ProtocolLog;
import com.telvafen.mdm.model.AccountType;
import com.telvafen.mdm.objectexecutors.EmailSettingsExecutor;
import com.telvafen.mdm.objectexecutors.WifiConfigExecutor;

/**
 * param[0] is the Context. param[1] and param[2] are parsed from toString(), so anything other
 * than "true", ignoring case, counts as false.
 */
public final class AccountDataTask extends AsyncTask {

    private Context context = null;
    private boolean fullSync = false;
    private boolean clearCache = false;

    @Override
    protected final Object doInBackground(Object[] param) {

        boolean allowedToRun;

        context = (Context)param[0];
        fullSync = Boolean.parseBoolean(param[1].toString());
        clearCache = Boolean.parseBoolean(param[2].toString());

        final String sessionId = Prefs.instance.getSessionId(context).trim();
        // Nothing runs without a non-empty session id.
        allowedToRun = sessionId.length() > 0;

        if (allowedToRun) {
            ProtocolLog.logWarn("Starting AccountDataProcessorTask", 1);

            if (fullSync) {

                // A full sync pushes Wi-Fi and account settings, and only while device admin is
                // active.
                if (AdminPolicy.isAdminActive(context)) {
                    if (Prefs.instance.getSessionId(context).trim().length() > 0) {
                        //sync wifi
                        new WifiConfigExecutor(context).execute(17);
                        // sync email accounts
                        new EmailSettingsExecutor(context).execute(19);
                        // sync exchange accounts
                        new EmailSettingsExecutor(context).execute(22);
                    }
                }
            } else {
                // sync email accounts
                new EmailSettingsExecutor(context).execute(AccountType.EMAIL);

                // sync exchange accounts
                new EmailSettingsExecutor(context).execute(AccountType.EXCHANGE);

                // remove Wi-Fi networks
                WifiConfigExecutor configExecutor = new WifiConfigExecutor(context);
                // Outside a full sync, the account executors get AccountType values instead of
                // numeric codes.
                configExecutor.removeAllNetworks();

                // clearCache matters only outside a full sync.
                if (clearCache) {
                    MdmDatabase db = new MdmDatabase(context);
                    db.open();

                    if (MdmDatabase.clearLastCommands() > 0) {
                        ProtocolLog.logWarn("Deleted cached data for account - " + Prefs.instance.getDomain(context), 1);
                    }

                    MdmDatabase.init();
                }
            }
        }

        return null;
    }

    /**
     * currentTimeMillis minus elapsedRealtime is the wall-clock boot time: at 10,000,000 ms wall
     * time with 4,000,000 ms uptime it is 6,000,000. The value is stale when none is stored (0 or
     * less) or it differs by more than a second, as after a reboot or a clock change; the two clock
     * reads of each value are not taken at one instant, so a few milliseconds apart count as equal.
     */
    public static boolean isTimeStale(Context ctx) {

        final long storedTimestamp = Prefs.instance.getTimestamp(ctx);
        final long currentTimestamp = System.currentTimeMillis() - SystemClock.elapsedRealtime();

        boolean isStale = !(storedTimestamp > 0);

        if (!isStale) {
            isStale = Math.abs(storedTimestamp - currentTimestamp) > 1000;
        }


        return isStale;
    }

}
