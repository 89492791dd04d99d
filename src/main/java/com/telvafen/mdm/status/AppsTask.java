/*
 * Sends the session id with request 7 and records each app from the reply's install and uninstall
 * lists in the APPLICATIONS table with a state. The state is 0 when the installed version already
 * matches, 1 to install and 2 to remove. A removal of an app that is not on the device deletes its
 * row. Apps the user marked ignored (state 6 for installs, 7 for removals) keep their row. After
 * the database work, a broadcast with action 0 announces the change.
 */
package com.telvafen.mdm.status;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import xml.ReportBuilder;

import com.telvafen.mdm.MdmDatabase;
import com.telvafen.mdm.model.AppSource;
import com.telvafen.mdm.network.Prefs;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Command 7: the apps the server wants installed (install/app) or removed (uninstall/app, with the
 * attributes loc, name and pkg) go to the APPLICATIONS table as pending, unless the user ignored them
 * or the device already matches; PackageEventReceiver then shows the pending-apps notification.
 */
public final class AppsTask extends ServerRequest {
    public AppsTask(final Context context) {
        super(context);
    }

    protected final void addParams(final ReportBuilder reportBuilder) {
        reportBuilder.addText("sessionId", Prefs.instance.getSessionId(super.context));
    }

    @Override
    protected final boolean handleResponse(final Element element) {
        if (element == null) {
            // An empty reply counts as handled: nothing is stored and no broadcast goes out.
            return true;
        }
        final PackageManager pm = super.context.getPackageManager();
        final MdmDatabase db = new MdmDatabase(super.context);
        db.open();
        try {
            for (Node list = element.getFirstChild(); list != null; list = list.getNextSibling()) {
                final boolean install = "install".equals(list.getNodeName());
                if (!install && !"uninstall".equals(list.getNodeName())) {
                    continue;
                }
                for (Node node = list.getFirstChild(); node != null; node = node.getNextSibling()) {
                    // Children other than app, text between tags included, are skipped. Each app
                    // node is cast to Element.
                    if ("app".equals(node.getNodeName())) {
                        store(pm, new AppSource((Element) node), install);
                    }
                }
            }
        } finally {
            // init runs after the loop even if storing throws.
            MdmDatabase.init();
        }
        final Intent intent = new Intent("com.telvafen.mdm.APP_CHANGE");
        intent.putExtra("action", 0);
        super.context.sendBroadcast(intent);
        return true;
    }

    private static void store(final PackageManager pm, final AppSource src, final boolean install) {
        PackageInfo installed = null;
        try {
            // A package that is not installed leaves installed null; the exception is the expected
            // answer for that case.
            installed = pm.getPackageInfo(src.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        int state;
        if (install) {
            // An app installed at the server's version or newer gets state 0. For example,
            // versionCode 12 against version 10 gives 0, and 9 against 10 gives 1.
            state = installed != null && installed.versionCode >= src.getVersion() ? 0 : 1;
        } else if (installed == null) {
            // Removing an app that is already gone only drops its row, and nothing is stored for
            // it.
            MdmDatabase.deleteApplication(src.getPackageName());
            return;
        } else {
            state = 2;
        }
        // Only a pending state with an existing row is checked against the ignored rows. A state 0
        // row is written regardless.
        if (state != 0 && MdmDatabase.hasApplicationPackage(src.getPackageName())) {
            // What the user chose to ignore stays ignored.
            final int ignored = install ? 6 : 7;
            final android.database.Cursor c = MdmDatabase.queryApplicationsByState(ignored);
            try {
                while (c.moveToNext()) {
                    // The ignored rows are scanned for the package name, and a match leaves the
                    // stored row untouched.
                    if (src.getPackageName().equals(c.getString(c.getColumnIndexOrThrow("PackageName")))) {
                        return;
                    }
                }
            } finally {
                c.close();
            }
        }
        MdmDatabase.upsertApplication(src.getPackageName(), src.getName(), src.getVersion(), state, src.getUrl(), true);
    }

    public final int getRequestType() {
        return 7;
    }

    public final int getRequiredFlags() {
        return MODE_DEVICE;
    }
}
