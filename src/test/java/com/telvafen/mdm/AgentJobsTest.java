package com.telvafen.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.telvafen.mdm.network.Prefs;
import com.telvafen.mdm.status.AgentState;
import com.telvafen.mdm.ui.profileview.UISignIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import standin.StandInServer;

/** The agent's jobs as a user runs them, against the stand-in server on loopback. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AgentJobsTest {
    private StandInServer server;
    private Host host;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(0, 200, System.out);
        new Thread(server).start();
        host = new Host(System.out);
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    private void signIn(String account) throws Exception {
        UISignIn screen = host.launch(UISignIn.class, new Intent());
        ((EditText) screen.findViewById(R.id.txtAccountName)).setText(account);
        ((CheckBox) screen.findViewById(R.id.chkOnPremise)).setChecked(true);
        ((EditText) screen.findViewById(R.id.txtServer)).setText("localhost:" + server.getPort());
        screen.findViewById(R.id.btnSignin).performClick();
    }

    @Test
    public void signInRegistersAndConnects() throws Exception {
        signIn("acme");
        assertTrue(host.runUntil(() -> AgentState.instance.getStatus() == 6, 30000));
        assertEquals("acme", Prefs.getDomain(host.app));
        assertTrue(Prefs.instance.getSessionId(host.app).length() > 0);
    }
}
