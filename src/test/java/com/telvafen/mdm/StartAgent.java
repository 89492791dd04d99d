package com.telvafen.mdm;

import android.content.Intent;
import android.widget.TextView;

import com.telvafen.mdm.status.AgentState;
import com.telvafen.mdm.ui.UIHistory;
import com.telvafen.mdm.ui.profileview.UISignedIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/**
 * Starts the app as a user does, with Robolectric as the host: opens the launcher, signs in to the
 * stand-in server on localhost (-Dport, default 8587) with the account -Daccount (default "demo"),
 * and runs the agent for -Dseconds (default 60), printing what the screens and the agent show.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StartAgent {

    @Test
    public void run() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Host host = new Host(System.out);
        host.launch(UISignedIn.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        host.step();
        host.signIn(System.getProperty("account", "demo"), Integer.parseInt(System.getProperty("port", "8587")));
        long end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("seconds", "60"));
        int status = AgentState.instance.getStatus();
        while (System.currentTimeMillis() < end) {
            host.run(200);
            if (AgentState.instance.getStatus() != status) {
                status = AgentState.instance.getStatus();
                System.out.println("[agent] status " + status);
            }
        }
        UISignedIn screen = host.launch(UISignedIn.class, new Intent());
        System.out.println("[status screen] account " + text(screen, R.id.lblAccountNameValue) + ", server "
                + text(screen, R.id.lblMDMServerValue) + ", device " + text(screen, R.id.lblDeviceNameValue)
                + ", connection " + text(screen, R.id.lblConnectionValue));
        UIHistory history = host.launch(UIHistory.class, new Intent());
        for (int i = 0; i < history.getListAdapter().getCount(); i++) {
            android.view.View row = history.getListAdapter().getView(i, null, history.getListView());
            TextView title = row.findViewById(R.id.list_complex_title);
            TextView header = row.findViewById(R.id.list_header_title);
            System.out.println("[history] " + (header != null ? "== " + header.getText() : title.getText()));
        }
    }

    private static CharSequence text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }
}
