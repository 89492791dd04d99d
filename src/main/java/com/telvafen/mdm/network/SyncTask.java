/*
 * Runs on a thread that ForcedCommands.startBackgroundCheck starts. It executes a HeartbeatTask
 * and calls WipeExecutor.wipeAll when the heartbeat returns false. In both cases it then sets
 * agent status 1 and broadcasts it.
 */
package com.telvafen.mdm.network;

import android.content.Context;

import com.telvafen.mdm.objectexecutors.WipeExecutor;
import com.telvafen.mdm.status.AgentState;
import com.telvafen.mdm.status.HeartbeatTask;

final class SyncTask implements Runnable {

    final Context context;

    SyncTask(Context context) {
        this.context = context;
    }

    @Override
    public final void run() {
        if (!(new HeartbeatTask(context)).execute()) {
            WipeExecutor wipeExecutor;
            (wipeExecutor = new WipeExecutor(context)).wipeAll();
        }

        AgentState.instance.setStatusAndBroadcast(1, false, context, true);
    }
}
