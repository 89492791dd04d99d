/*
 * Builds a Host with no server and launches each screen directly. Where a screen reads stored
 * state, Prefs, AgentState or MdmDatabase rows are set up beforehand. Checks go through views, the
 * latest alert dialog and Prefs, and Host.step or run is called when a click posts further work.
 * The last test serves an APK from a loopback HTTP server and looks for the installer intent in
 * host.opened.
 */
package com.telvafen.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.telvafen.mdm.network.Prefs;
import com.telvafen.mdm.status.AgentState;
import com.telvafen.mdm.ui.DialogManager;
import com.telvafen.mdm.ui.ShortcutHandler;
import com.telvafen.mdm.ui.UIAbout;
import com.telvafen.mdm.ui.UIAboutCEP;
import com.telvafen.mdm.ui.UIActivateAdmin;
import com.telvafen.mdm.ui.UIAppManager;
import com.telvafen.mdm.ui.UIHistory;
import com.telvafen.mdm.ui.UIInstallList;
import com.telvafen.mdm.ui.UILogonDialog;
import com.telvafen.mdm.ui.UIMessage;
import com.telvafen.mdm.ui.UIPrompt;
import com.telvafen.mdm.ui.UISettings;
import com.telvafen.mdm.ui.UIUrl;
import com.telvafen.mdm.ui.components.IntPreference;
import com.telvafen.mdm.ui.components.UIUserCredentialsDialog;
import com.telvafen.mdm.ui.profileview.UISignIn;
import com.telvafen.mdm.ui.profileview.UISignedIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** The screens: each opens with its resources and does what its user asks. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Host host;

    /**
     * JUnit creates a new instance for each test method, so each test gets its own Host.
     */
    public ScreensTest() throws Exception {
        host = new Host(System.out);
    }

    @Test
    public void everyScreenOpens() {
        // Each screen is launched with an empty intent and must build a window.
        Class<?>[] screens = { UISignIn.class, UILogonDialog.class, UIActivateAdmin.class, UIHistory.class,
                UIAppManager.class, UIAbout.class, UIAboutCEP.class, UISettings.class, ShortcutHandler.class };
        for (Class<?> screen : screens) {
            assertNotNull(host.launch(screen.asSubclass(Activity.class), new Intent()).getWindow().getDecorView());
        }
        Activity message = host.launch(UIMessage.class, new Intent().putExtra("Body", "Hello").putExtra("Time", "today"));
        assertEquals("Hello", ((TextView) message.findViewById(R.id.MsgBody)).getText().toString());
        // UIUrl is expected to take its title from the url extra.
        assertEquals("https://example.org/", host.launch(UIUrl.class, new Intent().putExtra("url", "https://example.org/")).getTitle());
        host.launch(UIPrompt.class, new Intent().putExtra("Msg", 8).putExtra("content", "Plain message"));
        // UIPrompt is expected to show its content extra as the message of an alert dialog.
        assertEquals("Plain message", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        assertTrue(((TextView) host.launch(UIAbout.class, new Intent()).findViewById(R.id.txtVersion)).getText().toString().contains("8.1.817"));
    }

    @Test
    public void anEmptyAccountIsRefused() {
        UISignIn screen = host.launch(UISignIn.class, new Intent());
        // Clicking sign-in with the account field empty must show err_empty_domain and leave the
        // stored domain empty.
        screen.findViewById(R.id.btnSignin).performClick();
        AlertDialog error = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.err_empty_domain), shadowOf(error).getMessage().toString());
        assertEquals("", Prefs.getDomain(host.app));
    }

    @Test
    public void theStatusScreenShowsTheAccountAndServer() {
        Prefs.setDomain(host.app, "acme");
        Prefs.instance.setServer(host.app, "mdm.acme.example", 8443);
        Prefs.instance.setSessionId(host.app, "S1");
        UISignedIn screen = host.launch(UISignedIn.class, new Intent());
        assertEquals("acme", ((TextView) screen.findViewById(R.id.lblAccountNameValue)).getText().toString());
        assertEquals("mdm.acme.example:8443", ((TextView) screen.findViewById(R.id.lblMDMServerValue)).getText().toString());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void theToggleFollowsAnAgentThatStopsOnItsOwnWithoutClosingIt() {
        Prefs.setDomain(host.app, "acme");
        Prefs.instance.setSessionId(host.app, "S1");
        // stopped is false while the screen opens. It is set to true before the NEW_STATUS
        // broadcast, which step delivers. The toggle must then be off while the close value in
        // Prefs is not 2. finally replaces AgentState so later tests start fresh.
        AgentState.instance.stopped = false;
        try {
            UISignedIn screen = host.launch(UISignedIn.class, new Intent());
            AgentState.instance.stopped = true;
            host.app.sendBroadcast(new Intent("com.telvafen.mdm.NEW_STATUS"));
            host.step();
            assertFalse(((ToggleButton) screen.findViewById(R.id.btnLoginLogout)).isChecked());
            assertNotEquals(2, Prefs.getClose(host.app));
        } finally {
            AgentState.instance = new AgentState();
        }
    }

    @Test
    public void aRecreatedAdminScreenAsksOnce() {
        // Built outside Host so the queue is drained here and not answered by step. Even though
        // recreate runs the screen's creation again, only one ACTION_ADD_DEVICE_ADMIN request may
        // be queued.
        Robolectric.buildActivity(UIActivateAdmin.class, new Intent()).setup().recreate();
        int asks = 0;
        Intent started;
        while ((started = shadowOf(host.app).getNextStartedActivity()) != null) {
            if (DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN.equals(started.getAction())) {
                asks++;
            }
        }
        assertEquals(1, asks);
    }

    @Test
    public void theAppManagerShowsPendingInstallsAndIgnoresOne() {
        MdmDatabase db = new MdmDatabase(host.app);
        db.open();
        // The pending app row is written between opening the database and MdmDatabase.init(), the
        // same pattern used to read it back below.
        MdmDatabase.upsertApplication("org.example.notes", "Notes", 4, 1, "http://apps.example/get?v=4", true);
        MdmDatabase.init();
        UIAppManager manager = host.launch(UIAppManager.class, new Intent());
        TabHost tabs = manager.getTabHost();
        assertEquals(0, tabs.getCurrentTab());
        // UIInstallList in mode 0 must list exactly the one row written above.
        UIInstallList installs = host.launch(UIInstallList.class, new Intent().putExtra("mode", 0));
        assertEquals(1, installs.getListAdapter().getCount());
        final long id = installs.getListAdapter().getItemId(0);
        // Menu item 1, aimed at the row's id, must leave the application with rank 6, read back
        // through getApplication.
        installs.onContextItemSelected(new RoboMenuItem(1) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 0, id);
            }
        });
        db.open();
        assertEquals(6, MdmDatabase.getApplication(id).getRank());
        MdmDatabase.init();
    }

    @Test
    @SuppressWarnings("deprecation")
    public void settingsStoreThePortAndCredentials() {
        PreferenceActivity settings = host.launch(UISettings.class, new Intent());
        ((IntPreference) settings.findPreference("rcPort")).setText("9090");
        // setText on the IntPreference must store the port so that Prefs reads it back as the int
        // 9090.
        assertEquals(9090, Prefs.getRcPort(host.app));
        UIUserCredentialsDialog credentials = (UIUserCredentialsDialog) settings.findPreference("rcCredentials");
        credentials.performClick(settings.getPreferenceScreen());
        AlertDialog dialog = (AlertDialog) credentials.getDialog();
        // OK without a password shows the error and keeps the dialog open; Cancel then closes it.
        ((EditText) dialog.findViewById(R.id.txtUsername)).setText("admin");
        ((EditText) dialog.findViewById(R.id.txtPassword)).setText("");
        // OK with an empty password must keep the dialog. The step lets posted dialog work run
        // before the check.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();
        assertNotNull(credentials.getDialog());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.step();
        assertNull(credentials.getDialog());
        credentials.performClick(settings.getPreferenceScreen());
        dialog = (AlertDialog) credentials.getDialog();
        ((EditText) dialog.findViewById(R.id.txtUsername)).setText("admin");
        ((EditText) dialog.findViewById(R.id.txtPassword)).setText("pa55");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();
        assertEquals("admin", Prefs.getRcUsername(host.app));
        assertEquals("pa55", Prefs.getRcPassword(host.app));
    }

    @Test
    public void aCancelledConfirmationAnswersNo() throws Exception {
        // The answer is kept in a one-element array so the lambda can set it. It stays null if the
        // callback never runs.
        final Boolean[] answer = { null };
        DialogManager.showConfirm(host.app, "Replace the newer version?", result -> answer[0] = result);
        // The host's user leaves the prompt without answering.
        host.run(100);
        assertEquals(Boolean.FALSE, answer[0]);
    }

    @Test
    public void anApkFromAUrlIsDownloadedAndHandedToTheInstaller() throws Exception {
        // A JDK HttpServer on a free loopback port serves the 12 ASCII bytes of PK-apk-bytes at
        // /notes.apk.
        com.sun.net.httpserver.HttpServer web = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
        web.createContext("/notes.apk", exchange -> {
            byte[] apk = "PK-apk-bytes".getBytes(java.nio.charset.StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        web.start();
        try {
            // Unknown sources are allowed and the agent status is set to 6 before the install list
            // reads the row.
            android.provider.Settings.Global.putInt(host.app.getContentResolver(), android.provider.Settings.Global.INSTALL_NON_MARKET_APPS, 1);
            com.telvafen.mdm.status.AgentState.instance.setStatus(6);
            MdmDatabase db = new MdmDatabase(host.app);
            db.open();
            MdmDatabase.upsertApplication("org.example.notes", "Notes", 4, 1,
                    "http://127.0.0.1:" + web.getAddress().getPort() + "/notes.apk?id=1&v=4", true);
            MdmDatabase.init();
            UIInstallList installs = host.launch(UIInstallList.class, new Intent().putExtra("mode", 0));
            // Clicking the first row starts the download. The installer intent has no component,
            // so Host records it in opened.
            installs.getListView().performItemClick(null, 0, installs.getListAdapter().getItemId(0));
            assertTrue(host.runUntil(() -> !host.opened.isEmpty(), 10000));
            Intent installer = host.opened.get(0);
            assertEquals("application/vnd.android.package-archive", installer.getType());
            // The downloaded file must hold exactly the 12 bytes served above.
            assertEquals(12, new java.io.File(installer.getData().getPath()).length());
        } finally {
            // Stops the web server with no delay, even when an assertion has failed.
            web.stop(0);
        }
    }
}
