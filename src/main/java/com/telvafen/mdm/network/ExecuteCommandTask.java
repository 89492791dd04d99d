/*
 * Runs a NotifyCommand for the given id on its own thread, setting the message as the extra when
 * it is not null. ForcedCommands starts it to execute a command asynchronously.
 */
package com.telvafen.mdm.network;

import android.content.Context;

import com.telvafen.mdm.status.NotifyCommand;

final class ExecuteCommandTask implements Runnable {

    final Context context;
    final int commandId;
    final String message;

    ExecuteCommandTask(Context context, int commandId, String message) {
        this.context = context;
        this.commandId = commandId;
        this.message = message;
    }

    @Override
    public final void run() {
        NotifyCommand command = new NotifyCommand(context, commandId);
        if (message != null) {
            command.setExtra(String.valueOf(message));
        }
        command.execute();
    }
}
