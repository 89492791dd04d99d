/*
 * The first test pushes a message, a URL and a location, waits until three messages are stored for
 * the user, then opens UIHistory and deletes one through its context menu. The second pushes a
 * login command and waits for UILogonDialog to be on top. It then fills in and confirms the
 * dialog, and expects 8 in server.received and the typed account in Prefs. Both rely on the
 * signed-in agent from AgentJobsTest.
 */
package com.telvafen.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.telvafen.mdm.network.Prefs;
import com.telvafen.mdm.ui.UIHistory;
import com.telvafen.mdm.ui.UILogonDialog;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

/** A message, a URL and a map location land in History; a login asks the user. */
public class PushedItemsTest extends AgentJobsTest {

    @Test
    public void messageUrlAndLocationReachHistoryAndOneIsDeleted() throws Exception {
        server.push("message Notice|Office closed on Friday");
        server.push("url https://intranet.example/news");
        server.push("location 52.37 4.89");
        // Each pushed item must end up as one stored message. The UIMessage and UIUrl screens the
        // agent opens meanwhile are closed by Host as it steps.
        assertTrue(host.runUntil(() -> storedMessages() == 3, 30000));

        UIHistory history = host.launch(UIHistory.class, new Intent());
        // A header and an item for each of the three kinds.
        assertEquals(6, history.getListAdapter().getCount());
        // Position 1 is the first item after the first header. The menu item overrides getMenuInfo
        // because onContextItemSelected reads the target row from it.
        final View row = history.getListAdapter().getView(1, null, history.getListView());
        RoboMenuItem delete = new RoboMenuItem(0) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(row, 1, 1);
            }
        };
        history.onContextItemSelected(delete);
        // The count drops from 3 to 2, so the item is removed from the database and not only from
        // the list.
        assertEquals(2, storedMessages());
    }

    @Test
    public void aLoginRequestIsAnsweredOnTheLogonDialog() throws Exception {
        server.push("login");
        assertTrue(host.runUntil(() -> !host.activities.isEmpty()
                && host.activities.get(host.activities.size() - 1).get() instanceof UILogonDialog, 20000));
        UILogonDialog logon = (UILogonDialog) host.activities.get(host.activities.size() - 1).get();
        ((EditText) logon.findViewById(R.id.lgn_edittxt_username)).setText("ann@acme.example");
        ((EditText) logon.findViewById(R.id.lgn_edittxt_password)).setText("secret");
        ((CheckBox) logon.findViewById(R.id.lgn_chkbox_remember_me)).setChecked(true);
        logon.findViewById(R.id.lgn_btn_ok).performClick();
        assertTrue(host.runUntil(() -> server.received.contains(8), 20000));
        assertEquals("ann@acme.example", Prefs.instance.getAccount(host.app));
    }
}
