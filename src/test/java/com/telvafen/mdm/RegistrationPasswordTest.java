/*
 * Runs a full sign-in against a server that requires a registration password, without the
 * AgentJobsTest base. It waits for a UISignIn on top whose DispMode is 2, types the password and
 * presses OK. It then expects 2 in server.received, the password stored in Prefs, and the agent
 * reaching status 6. Only the server is closed afterwards.
 */
package com.telvafen.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.telvafen.mdm.network.Prefs;
import com.telvafen.mdm.status.AgentState;
import com.telvafen.mdm.ui.profileview.UISignIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import standin.StandInServer;

/** A server that asks for the domain's registration password gets it from the sign-in screen. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RegistrationPasswordTest {
    private StandInServer server;

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    @Test
    public void theRegistrationPasswordIsAskedForAndSent() throws Exception {
        server = new StandInServer(0, 200, System.out);
        // The password is set before the server thread starts, so it is in place for the first
        // request.
        server.registrationPassword = "d0main-pw";
        new Thread(server).start();
        Host host = new Host(System.out);
        host.signIn("acme", server.getPort());
        assertTrue(host.runUntil(() -> {
            Activity top = host.activities.isEmpty() ? null : host.activities.get(host.activities.size() - 1).get();
            // A UISignIn without the DispMode extra reads as 1, so the screen the sign-in started
            // from is not taken for the password screen.
            return top instanceof UISignIn && top.getIntent().getIntExtra("DispMode", 1) == 2;
        }, 20000));
        UISignIn passwordScreen = (UISignIn) host.activities.get(host.activities.size() - 1).get();
        ((EditText) passwordScreen.findViewById(R.id.txtPassword)).setText("d0main-pw");
        passwordScreen.findViewById(R.id.btnOK).performClick();
        assertTrue(host.runUntil(() -> server.received.contains(2), 10000));
        assertEquals("d0main-pw", Prefs.getRegPassword(host.app));
        assertTrue(host.runUntil(() -> AgentState.instance.getStatus() == 6, 20000));
    }
}
