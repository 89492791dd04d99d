/*
 * Tears down the agent in two operations. removeAdmin deactivates the device administrator
 * component and waits until the system confirms it, and wipeAll clears the push registration,
 * bridge connections, local data, notifications, settings and credentials. Each one first sets
 * agent status 13 through AgentState.
 */
package com.telvafen.mdm.objectexecutors;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.telvafen.mdm.bridge.ServiceCommands;
import com.telvafen.mdm.bridge.helpers.Utils;
import com.telvafen.mdm.network.AdminPolicy;
import com.telvafen.mdm.network.AppSettings;
import com.telvafen.mdm.network.ForcedCommands;
import com.telvafen.mdm.network.Prefs;
import com.telvafen.mdm.receivers.AdminReceiver;
import com.telvafen.mdm.receivers.ExecuteCommandReceiver;
import com.telvafen.mdm.status.AgentState;
import com.telvafen.mdm.util.LocalStore;
import com.telvafen.mdm.ui.DialogManager;
import com.telvafen.mdm.ui.NotificationHelper;

public final class WipeExecutor {

    Context context;
    public WipeExecutor(Context context_){
        this.context = context_;
    }

    public final void removeAdmin(){
        AgentState.instance.setStatusAndBroadcast(13, true, context, true);
        ForcedCommands.initForcedCommands(context);
        ExecuteCommandReceiver.cancelAlarm(context);
        // Deactivation is attempted only on API level 8 or later, and only when AdminPolicy
        // reports the API as available.
        if (Build.VERSION.SDK_INT >= 8 && AdminPolicy.isApiAvailable()) {
            // remove the device administrator and wait until it is no longer active
            AgentState.instance.ready = true;
            ComponentName adminReceiver = new ComponentName(context, AdminReceiver.class);
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            dpm.removeActiveAdmin(adminReceiver);
            boolean active = dpm.isAdminActive(adminReceiver);
            // Polls every 100 ms with no limit, so the caller blocks until the system reports the
            // admin as inactive.
            while (active) {
                Utils.sleep(100);
                active = dpm.isAdminActive(adminReceiver);
            }
        }
    }

    public final void wipeAll() {
        AgentState.instance.setStatusAndBroadcast(13, true, context, false);
        // The push registration is undone only when an id is stored; the old settings are backed
        // up before the id is cleared.
        if (Prefs.instance.getGcmRegId(context,false).length() != 0) {
            Prefs.instance.backupOldSettings(context);
            Prefs.instance.setGcmRegId(context,"");
            AgentState.instance.unregisterC2dm(context);
        }

        // disconnect from service
        ServiceCommands.killBridgeConnections(context);
            
        LocalStore.clear(context);
            
        Prefs.instance.setClose(context,2);
            
        // stop all execution
        ExecuteCommandReceiver.stopExecution(context, false);


        // remove all notifications
        NotificationHelper.cancelAllNotifications(context);

        // reset agent settings.
        AppSettings.instance.setUseUserSett(context, false);
        AppSettings.instance.setEnforceMonSett(context, true);
        AppSettings.instance.setAllowLANRemoteControl(context, true);
        
        AgentState.instance.getDataRoamingInfo(context).reset();
        
        // resetting settings
        Prefs.instance.setDomain(context, "");
        Prefs.instance.resetFields();
        Prefs.instance.setServer(context,"", -1); // reset ds settings with invalid
        
        DialogManager.clearSuppressed();
        AgentState.instance.resetStored(context);
        AgentState.instance.initBackground(context);
            
        //reset authcode data
        Prefs.instance.clearCredentials(context);
        AgentState.instance.resetCredentials(context);
        AgentState.instance.getAuthInfo(context).clear();
        // Forced commands are initialised again here, after the credentials and auth data are
        // cleared.
        ForcedCommands.initForcedCommands(context);
        AppSettings.instance.clearSettings(context);
    }
}
