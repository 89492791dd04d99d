package com.telvafen.mdm.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.preference.PreferenceManager;

import com.telvafen.mdm.AgentJobsTest;
import com.telvafen.mdm.R;
import com.telvafen.mdm.network.Prefs;
import com.telvafen.mdm.ui.profileview.UISignedIn;
import com.telvafen.mdm.network.ForcedCommands;
import com.telvafen.mdm.status.AgentState;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

/** The status screen, status reports, a password change and the command loop's rules: which command runs next, and the retry after a lost server. */
public class CommandLoopTest extends AgentJobsTest {

    @Test
    public void messageCommandsAreGatedByAutoMsgAndAShownMessage() {
        Context c = host.app;
        PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean("autoMsg", false).commit();
        assertFalse(ExecuteCommandReceiver.checkCommandGate(c, false, 11));
        // The message waits behind the status notification.
        assertEquals(11, AgentState.instance.getStatus());
        assertTrue(ExecuteCommandReceiver.checkCommandGate(c, true, 11));
        AgentState.instance.setStatus(8);
        assertFalse(ExecuteCommandReceiver.checkCommandGate(c, true, 11));
    }

    @Test
    public void aForcedCommandRunsBeforeTheServersChoice() throws Exception {
        // The server keeps the agent polling; the forced settings request (5) goes out next.
        ForcedCommands.queueCommand(host.app, 5, true);
        assertTrue(host.runUntil(() -> !ForcedCommands.hasForcedCommand(host.app), 10000));
        assertEquals(6, AgentState.instance.getStatus());
    }

    @Test
    public void aLostServerIsRetriedAfterTenSeconds() throws Exception {
        int port = server.getPort();
        long lost = System.currentTimeMillis();
        server.close();
        AlarmManager am = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
        assertTrue(host.runUntil(() -> AgentState.instance.getStatus() == -1 && shadowOf(am).peekNextScheduledAlarm() != null, 10000));
        ShadowAlarmManager.ScheduledAlarm retry = shadowOf(am).peekNextScheduledAlarm();
        // The first retry comes 10 s after the failed attempt.
        assertTrue(retry.triggerAtTime - lost >= 10000 && retry.triggerAtTime - System.currentTimeMillis() <= 10000);

        server = new StandInServer(port, 200, System.out);
        new Thread(server).start();
        assertTrue(host.runUntil(() -> AgentState.instance.getStatus() == 6, 20000));
    }

    @Test
    public void passwordAndResetCommandsRunAndStoppingSignsOff() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("autoMsg", false).commit();
        server.push("password 4321");
        server.push("reset");
        assertTrue(host.runUntil(() -> server.received.contains(18), 20000));
        // Command 13 first tells the server (notification 15), then sets the device password.
        assertTrue(server.received.contains(15));
        DevicePolicyManager dpm = (DevicePolicyManager) host.app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        assertEquals("4321", shadowOf(dpm).getLastSetPassword());
        // The reset clears the stored settings and asks the server for them again (command 5).
        assertTrue(host.runUntil(() -> server.received.lastIndexOf(5) > server.received.indexOf(18), 10000));

        // A password the quality policy refuses is not set, and the device is not locked for it.
        KeyguardManager keyguard = (KeyguardManager) host.app.getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguard).setKeyguardLocked(false);
        server.push("settings passwordPolicy=2");
        ComponentName admin = new ComponentName(host.app, AdminReceiver.class);
        assertTrue(host.runUntil(() -> dpm.getPasswordQuality(admin) == DevicePolicyManager.PASSWORD_QUALITY_NUMERIC, 20000));
        server.push("password abcd");
        server.push("usage 9 1 2 3 4");
        assertTrue(host.runUntil(() -> Prefs.getDataUsageId(host.app) == 9, 20000));
        assertEquals("4321", shadowOf(dpm).getLastSetPassword());
        assertFalse(keyguard.isKeyguardLocked());

        AgentState.instance.stopService();
        assertTrue(host.runUntil(() -> server.received.contains(4) && !AgentState.instance.isRunning(), 10000));
    }

    @Test
    public void signingOutOnTheStatusScreenTellsTheServerAndClearsTheAccount() throws Exception {
        UISignedIn status = host.launch(UISignedIn.class, new Intent());
        status.findViewById(R.id.btnSignout).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.runUntil(() -> server.received.contains(20) && Prefs.getDomain(host.app).isEmpty()
                && Prefs.instance.getSessionId(host.app).isEmpty(), 20000));
    }
}
