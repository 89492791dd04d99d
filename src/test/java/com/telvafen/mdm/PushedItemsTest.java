package com.telvafen.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

import com.telvafen.mdm.ui.UIHistory;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

/** Jobs 5, 13, 14, 15: a message, a URL and a map location pushed by the server land in History. */
public class PushedItemsTest extends AgentJobsTest {

    @Test
    public void messageUrlAndLocationReachHistoryAndOneIsDeleted() throws Exception {
        server.push("message Notice|Office closed on Friday");
        server.push("url https://intranet.example/news");
        server.push("location 52.37 4.89");
        assertTrue(host.runUntil(() -> storedMessages() == 3, 30000));

        UIHistory history = host.launch(UIHistory.class, new Intent());
        // A header and an item for each of the three kinds.
        assertEquals(6, history.getListAdapter().getCount());
        final View row = history.getListAdapter().getView(1, null, history.getListView());
        RoboMenuItem delete = new RoboMenuItem(0) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(row, 1, 1);
            }
        };
        history.onContextItemSelected(delete);
        assertEquals(2, storedMessages());
    }
}
