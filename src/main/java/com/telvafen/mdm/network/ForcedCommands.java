/*
 * Keeps a persisted, duplicate-free first-in-first-out queue of integer command ids, and runs
 * commands either now or on a background thread. The queue lives in a static list that is loaded
 * lazily from Prefs as a comma-separated string and written back after each change. Every method
 * is synchronized on the class, so callers share one view of it. The queue head is taken only when
 * isCommandAllowed passes for it.
 */
package com.telvafen.mdm.network;

import android.content.Context;

import com.telvafen.mdm.ProtocolLog;
import com.telvafen.mdm.status.AgentState;
import com.telvafen.mdm.status.NotifyCommand;

import java.util.LinkedList;

public final class ForcedCommands {

    /**
     * Holds Integer ids in queue order. It stays null until the first load or initForcedCommands.
     */
    private static LinkedList forcedCommands;

    public static synchronized boolean hasForcedCommand(Context context) {
        // The order matters here: nextForcedCommand loads the list before size() reads it. An
        // empty queue or a blocked head both yield 0. For example, with status 2 and queue [7],
        // isCommandAllowed(0) is false, so the result is false.
        return isCommandAllowed(nextForcedCommand(context)) && forcedCommands.size() > 0;
    }

    public static synchronized void queueCommand(Context context, int command, boolean requestSync) {
        // A command already in the queue is ignored. The service loop is requested only when
        // requestSync is set and AgentState has a context.
        addForcedCommand(context, command);
        if (requestSync && AgentState.instance.getContext() != null) {
            AgentState.instance.requestServiceLoop();
        }

    }

    public static synchronized int takeForcedCommand(Context context) {
        // If the queue is empty or its head is blocked, this is 0. In that case 0 is returned, and
        // the removal leaves the queue unchanged unless it holds a 0.
        int command = nextForcedCommand(context);
        removeForcedCommand(context, command);
        return command;
    }

    public static synchronized void initForcedCommands(Context context) {
        // Replaces any queued commands with an empty list and stores an empty string.
        forcedCommands = new LinkedList();
        saveForcedCommands(context);
    }

    public static synchronized void removeForcedCommand(Context context, int command) {
        loadForcedCommands(context);
        // Integer.valueOf selects remove(Object), which matches by value rather than by index.
        // Storage is rewritten only when something was removed.
        if (forcedCommands.remove(Integer.valueOf(command))) {
            saveForcedCommands(context);
        }

    }

    public static synchronized void requestSync(Context context) {
        // Runs command 1 on the caller's thread with no message.
        executeCommandWithMessage(context, 1, (String)null, true);
    }

    public static synchronized void executeCommand(Context context, int command, boolean synchronous) {
        executeCommandWithMessage(context, command, (String)null, synchronous);
    }

    public static synchronized void executeCommandWithMessage(Context context, int command, String message, boolean synchronous) {
        // A synchronous command runs on the caller's thread while it still holds the class lock,
        // so every other ForcedCommands call waits for it to finish.
        if (synchronous) {
            NotifyCommand notifyCommand = new NotifyCommand(context, command);
            if (message != null) {
                notifyCommand.setExtra(String.valueOf(message));
            }
            notifyCommand.execute();
        } else {
            (new Thread(new ExecuteCommandTask(context, command, message))).start();
        }

    }

    public static synchronized void startBackgroundCheck(Context context) {
        // A new thread runs SyncTask, so the caller returns at once.
        new Thread(new SyncTask(context)).start();
    }

    private static synchronized boolean addForcedCommand(Context context, int command) {
        loadForcedCommands(context);
        // contains autoboxes the int to an Integer, so the comparison is by value.
        if (forcedCommands.contains(command)) {
            return false;
        } else {
            forcedCommands.add(Integer.valueOf(command));
            saveForcedCommands(context);
            return true;
        }
    }

    private static synchronized int nextForcedCommand(Context context) {
        loadForcedCommands(context);
        if (forcedCommands.size() == 0)
            return 0;
        if (!isCommandAllowed(((Integer)forcedCommands.getFirst()).intValue()))
            return 0;
        return ((Integer)forcedCommands.getFirst()).intValue();
    }

    // Commands 1 and 4 are always allowed; others only when the agent status is above 4 or -1
    private static boolean isCommandAllowed(int command) {
        int status;
        // Status 5 or -1 allows every command. At status 3, command 4 passes and command 7 does
        // not.
        return (status = AgentState.instance.getStatus()) > 4 || status == -1
                || command == 4 || command == 1;
    }

    private static synchronized void loadForcedCommands(Context context) {
        // The list loads only once per process. Prefs values written outside this class after the
        // first load are not read back.
        if (forcedCommands == null) {
            String stored = Prefs.getForcedCommands(context);
            forcedCommands = new LinkedList();
            // An empty string means an empty queue. Without this check, split would yield one
            // blank entry that fails to parse.
            if (stored.length() != 0) {
                String[] parts;
                int count = (parts = stored.split(",")).length;
                int i = 0;

                for(; i < count; ++i) {
                    String part = parts[i];

                    try {
                        int command = Integer.parseInt(part);
                        forcedCommands.addLast(Integer.valueOf(command));
                    } catch (Exception e) {
                        // An entry that cannot be parsed is logged and dropped, and the remaining
                        // entries keep their order.
                        ProtocolLog.logWarn("Could not parse forced command : " + part, 1);
                    }
                }
            }
        }
    }

    private static synchronized void saveForcedCommands(Context context) {
        // An empty queue is stored as an empty string; otherwise [4, 1, 9] is stored as 4,1,9.
        if (forcedCommands.size() == 0) {
            Prefs.setForcedCommands(context, "");
            return;
        }

        StringBuilder builder;
        (builder = new StringBuilder()).append(forcedCommands.get(0));

        for(int i = 1; i < forcedCommands.size(); ++i) {
            builder.append(",");
            builder.append(forcedCommands.get(i));
        }

        Prefs.setForcedCommands(context, builder.toString());
    }
}
