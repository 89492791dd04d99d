/*
 * Base for tests that run the whole agent. Before each test it starts a server on its own thread,
 * builds a Host, and signs in with the account acme. It then waits up to 30 seconds for AgentState
 * to report status 6 and checks that the domain was stored. After each test it closes the server,
 * tears down the app's services and screens, and replaces the AgentState, Prefs and AppSettings
 * singletons. Subclasses push commands through server, step the app through host and read stored
 * messages with storedMessages.
 */
package com.telvafen.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telvafen.mdm.network.AppSettings;
import com.telvafen.mdm.network.Prefs;
import com.telvafen.mdm.status.AgentState;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import standin.StandInServer;

/** Base of the tests that run the agent against the stand-in server on loopback, signed in as a user. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AgentJobsTest {
    protected StandInServer server;
    protected Host host;

    @Before
    public void signIn() throws Exception {
        server = new StandInServer(0, 200, System.out);
        // The server loops on its own thread so the test thread stays free to step the main looper
        // through Host.
        new Thread(server).start();
        host = new Host(System.out);
        // signIn types localhost with the port the server reports, so the sign-in reaches this
        // server.
        host.signIn("acme", server.getPort());
        assertTrue(host.runUntil(() -> AgentState.instance.getStatus() == 6, 30000));
        assertEquals("acme", Prefs.getDomain(host.app));
    }

    @After
    public void stopServer() throws Exception {
        server.close();
        host.shutdown();
        // A new process would start with fresh agent state.
        AgentState.instance = new AgentState();
        Prefs.instance = new Prefs();
        AppSettings.instance = new AppSettings();
    }

    /**
     * Counts the messages stored for the string held in AgentState. It opens an MdmDatabase before
     * the static query and calls MdmDatabase.init() in finally, even if the query throws.
     */
    protected int storedMessages() {
        MdmDatabase db = new MdmDatabase(host.app);
        db.open();
        try {
            android.database.Cursor c = MdmDatabase.queryMessagesByUser(AgentState.instance.getStoredString());
            int count = c.getCount();
            c.close();
            return count;
        } finally {
            MdmDatabase.init();
        }
    }
}
