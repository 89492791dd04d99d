/*
 * Keeps Robolectric's queues moving from the test thread. Each step idles the main looper and
 * turns started and stopped service intents into ServiceController lifecycles keyed by class name.
 * It also launches started activities, destroys finishing ones, and sends alarms whose time has
 * passed. The constructor sets up TLS trust, permissions, storage and Wi-Fi before the app runs.
 * run and runUntil repeat step every 20 ms. Tests read activities and opened, and call shutdown to
 * tear everything down.
 */
package com.telvafen.mdm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.telvafen.mdm.receivers.AdminReceiver;
import com.telvafen.mdm.ui.profileview.UISignIn;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

import standin.StandInServer;

/**
 * Plays the platform and the user around the app under Robolectric: starts and stops the services the
 * app asks for, opens its activities, fires due alarms, accepts device administration, and reads
 * out and closes the prompts and messages it shows.
 */
public final class Host {
    /**
     * The Robolectric application of the current test. shadowApp gives access to its queues of
     * started and stopped service and activity intents.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * Live services keyed by component class name. A repeated start intent reaches the existing
     * instance, and a stop intent can find the one to destroy.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Launched screens in launch order. signIn and the tests treat the last entry as the top
     * screen.
     */
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /** The intents the app opened in other apps (maps, browser, installer). */
    public final List<Intent> opened = new ArrayList<>();
    private final PrintStream out;

    public Host(PrintStream out) throws Exception {
        this.out = out;
        // What the platform gives: trust in the stand-in's certificate and a real host-name check.
        StandInServer.makeStores();
        // The JSSE trust-store properties point at the PKCS12 file that makeStores writes, so
        // HTTPS connections to the server accept its certificate.
        System.setProperty("javax.net.ssl.trustStore", new File(StandInServer.TRUST_STORE.getPath()).getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", StandInServer.STORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        HttpsURLConnection.setDefaultHostnameVerifier(new DefaultHostnameVerifier());
        // Grants every permission the manifest requests, read with GET_PERMISSIONS, so the app's
        // permission checks pass under Robolectric.
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowApp.grantPermissions(info.requestedPermissions);
        // Roaming is off, and external storage is mounted and removable, which decides the flags
        // of the wipe sd command. Wi-Fi starts with an empty scan list.
        Settings.Global.putInt(app.getContentResolver(), "data_roaming", 0);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageRemovable(Environment.getExternalStorageDirectory(), true);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(new ArrayList<ScanResult>());
    }

    /**
     * setup() takes the activity through create, start, resume and visible. The controller is
     * recorded so that step and shutdown can finish it later.
     */
    public <T extends Activity> T launch(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        activities.add(controller);
        return controller.get();
    }

    /** Ends the app: its services and screens are destroyed, as when the process ends. */
    public void shutdown() {
        // Services are destroyed before activities. Both collections are cleared so that a later
        // step starts from nothing.
        for (ServiceController<? extends Service> c : services.values()) {
            c.destroy();
        }
        services.clear();
        for (ActivityController<? extends Activity> c : activities) {
            c.pause().stop().destroy();
        }
        activities.clear();
    }

    /** Runs what is pending for the given time. */
    public void run(long millis) throws InterruptedException {
        // The loop always steps at least once, even for 0 ms. It steps once more after the
        // deadline so that work queued during the last sleep still runs.
        long end = System.currentTimeMillis() + millis;
        do {
            step();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        step();
    }

    /** Runs until the condition holds, at most the given time. */
    public boolean runUntil(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
        // The condition is checked after each step, and false is returned without a final step
        // once time runs out. For example, 40000 ms allows up to about 2000 rounds of 20 ms plus
        // step time.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    public void step() {
        // Idling first runs posted main-thread work, which may queue the service and activity
        // intents drained below.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            startService(intent);
        }
        // A stop intent destroys a service only if this Host created it, matched by class name.
        // Intents with no component are dropped.
        while ((intent = shadowApp.getNextStoppedService()) != null) {
            ServiceController<? extends Service> controller =
                    intent.getComponent() == null ? null : services.remove(intent.getComponent().getClassName());
            if (controller != null) {
                controller.destroy();
            }
        }
        while ((intent = shadowApp.getNextStartedActivity()) != null) {
            startActivity(intent);
        }
        // Iterates over a copy because finished activities are removed from the list inside the
        // loop.
        for (ActivityController<? extends Activity> c : new ArrayList<>(activities)) {
            if (c.get().isFinishing()) {
                activities.remove(c);
                c.pause().stop().destroy();
            }
        }
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager alarms = shadowOf(am);
        // Iterates over a copy because cancel changes the scheduled list. Due time is compared
        // with the wall clock. Each due alarm is cancelled before its PendingIntent is sent, so it
        // fires once, while an alarm set during the send is kept. A failed send is only logged.
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
            if (alarm.triggerAtTime <= System.currentTimeMillis() && alarm.operation != null) {
                am.cancel(alarm.operation);
                try {
                    alarm.operation.send();
                } catch (Exception e) {
                    out.println("alarm failed: " + e);
                }
            }
        }
        // Idles again so that work posted by the lifecycles and alarms above runs within the same
        // step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        // An intent with no resolved component is logged and dropped.
        if (intent.getComponent() == null) {
            out.println("no service answers " + intent.getAction());
            return;
        }
        String name = intent.getComponent().getClassName();
        try {
            // The service is created only on its first start. Every start then delivers the intent
            // through startCommand with flags 0 and start id 1.
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            out.println("no service " + name);
        }
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent) {
        // A device-admin request is answered here instead of launching a screen: AdminReceiver
        // becomes the active admin, and each open UIActivateAdmin that is not finishing receives
        // RESULT_OK.
        if (DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN.equals(intent.getAction())) {
            // The user activates device administration.
            ComponentName admin = new ComponentName(app, AdminReceiver.class);
            shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
            out.println("[device admin] activated");
            for (ActivityController<? extends Activity> c : activities) {
                if (c.get().getClass().getSimpleName().equals("UIActivateAdmin") && !c.get().isFinishing()) {
                    shadowOf(c.get()).receiveResult(intent, Activity.RESULT_OK, null);
                }
            }
            return;
        }
        // Any other intent without a component is meant for another app, so it is recorded in
        // opened and logged with its action and data.
        if (intent.getComponent() == null) {
            opened.add(intent);
            out.println("[opens] " + intent.getAction() + " " + intent.getDataString());
            return;
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = launch(cls, intent);
            out.println("[screen] " + cls.getSimpleName() + describe(activity));
            // The user reads a message, a page or a prompt and closes it, or leaves it unanswered.
            String name = cls.getSimpleName();
            // For UIMessage, its button is clicked first. UIMessage, UIUrl and UIPrompt are then
            // torn down right after launch, with userLeaving, so they never stay in activities.
            if (name.equals("UIMessage")) {
                activity.findViewById(R.id.MsgButton01).performClick();
            }
            if (name.equals("UIMessage") || name.equals("UIUrl") || name.equals("UIPrompt")) {
                activities.remove(activities.size() - 1).userLeaving().pause().stop().destroy();
            }
        } catch (ClassNotFoundException e) {
            out.println("no activity " + intent.getComponent());
        }
    }

    /** The user types the account and the on-premise server on the sign-in screen and signs in. */
    public void signIn(String account, int port) {
        // Reuses a sign-in screen already on top, for example one the app opened itself. Otherwise
        // it launches a new one.
        ActivityController<? extends Activity> last = activities.isEmpty() ? null : activities.get(activities.size() - 1);
        Activity screen = last != null && last.get() instanceof UISignIn ? last.get() : launch(UISignIn.class, new Intent());
        ((EditText) screen.findViewById(R.id.txtAccountName)).setText(account);
        ((CheckBox) screen.findViewById(R.id.chkOnPremise)).setChecked(true);
        ((EditText) screen.findViewById(R.id.txtServer)).setText("localhost:" + port);
        out.println("[user] signs in as " + account);
        screen.findViewById(R.id.btnSignin).performClick();
    }

    /**
     * Builds the log suffix from three sources: the message of the latest alert dialog if it is
     * still showing, the url extra, and whichever of MsgBody and MsgTime the screen has. The
     * dialog may belong to an earlier screen.
     */
    private static String describe(Activity activity) {
        StringBuilder text = new StringBuilder();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            text.append(": ").append(shadowOf(dialog).getMessage());
        }
        if (activity.getIntent().getStringExtra("url") != null) {
            text.append(": ").append(activity.getIntent().getStringExtra("url"));
        }
        int[] ids = { R.id.MsgBody, R.id.MsgTime };
        for (int id : ids) {
            TextView view = activity.findViewById(id);
            if (view != null) {
                text.append(": ").append(view.getText());
            }
        }
        return text.toString();
    }
}
