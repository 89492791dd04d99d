package com.telvafen.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.preference.PreferenceManager;

import com.telvafen.mdm.bridge.ServerService;
import com.telvafen.mdm.network.Prefs;
import com.telvafen.mdm.receivers.AdminReceiver;
import com.telvafen.mdm.status.AgentState;

import java.net.ServerSocket;

import org.junit.Test;

import standin.StandInServer;

/** The server's settings and policies, its redirect to another server (status 35) and its refusal (17). */
public class ServerSettingsTest extends AgentJobsTest {

    @Test
    public void serverSettingsSetThePoliciesAndStartAndStopTheBridge() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            PreferenceManager.getDefaultSharedPreferences(host.app).edit().putInt("rcPort", free.getLocalPort()).commit();
        }
        DevicePolicyManager dpm = (DevicePolicyManager) host.app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(host.app, AdminReceiver.class);
        server.push("settings passwordPolicy=3 allowCamera=0 allowLANRC=0");
        assertTrue(host.runUntil(() -> dpm.getCameraDisabled(admin), 20000));
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC, dpm.getPasswordQuality(admin));
        assertFalse(ServerService.serviceRunning);

        server.push("settings allowLANRC=1");
        assertTrue(host.runUntil(() -> ServerService.serviceRunning && ServerService.instance.getPort() == Prefs.getRcPort(host.app), 20000));
        server.push("settings allowLANRC=0");
        assertTrue(host.runUntil(() -> !ServerService.serviceRunning, 20000));
    }

    @Test
    public void status35MovesTheAgentToTheServerItNamesAndStatus17StopsIt() throws Exception {
        StandInServer second = new StandInServer(0, 200, System.out);
        new Thread(second).start();
        try {
            server.push("status 35 localhost:" + second.getPort());
            assertTrue(host.runUntil(() -> !second.received.isEmpty(), 20000));
            assertEquals("localhost", Prefs.instance.getServer(host.app));
            assertEquals(second.getPort(), Prefs.instance.getPort(host.app));
            // A refusal with a message longer than 127 bytes still reaches the agent, which stops.
            second.push("status 17 " + "Blocked by the administrator, please call the support desk. ".repeat(3));
            assertTrue(host.runUntil(() -> !AgentState.instance.isRunning(), 20000));
        } finally {
            second.close();
        }
    }
}
