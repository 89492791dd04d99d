/*
 * Runs on its own thread to get an APK onto the device: it reuses the file already at the target
 * path or downloads it, then starts the installer. An existing file is kept only if it parses as
 * an archive and its versionCode differs from the installed package's. Otherwise the file is
 * deleted and downloaded again. Progress and failure go to the supplied Handler as messages with
 * `what` 10 to 13. If the installed version is newer, a confirm dialog calls back into
 * onUninstallResult, which uninstalls first and installs once the removal event arrives.
 */
package com.telvafen.mdm.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.telvafen.mdm.R;
import com.telvafen.mdm.model.AppSource;
import com.telvafen.mdm.network.ApacheFileDownloader;
import com.telvafen.mdm.network.FileDownloader;
import com.telvafen.mdm.receivers.PackageEventReceiver;
import com.telvafen.mdm.status.AgentState;

import java.io.File;

// Background thread that downloads a candidate APK, validates it, asks before
// installing an older version over a newer one, and then triggers installation.
public final class ApkDownloader extends Thread implements DownloadListener, UninstallCallback
{
    private Context context;
    /**
     * Supplies the URL, package name and display name; its label is overwritten with the APK path,
     * which launchInstaller reads back.
     */
    private AppSource request;
    private File apkFile;
    private Handler handler;
    PackageManager packageManager;
    /**
     * Archive metadata of the APK file, read before and again after any download; null when the
     * file is missing or does not parse.
     */
    PackageInfo archiveInfo;
    ApplicationInfo pendingApp;

    public ApkDownloader(Context context, AppSource request, File apkfile, Handler handler) {
        this.context = context;
        this.request = request;
        this.apkFile = apkfile;
        this.handler = handler;
        this.packageManager = this.context.getPackageManager();
    }

    @Override
    public final  void run(){
        // Read before the existence check; for a missing or unparsable file this is null, which
        // the branches below treat as "delete and fetch again".
        this.archiveInfo = (this.packageManager.getPackageArchiveInfo(this.apkFile.getAbsolutePath(), PackageManager.GET_META_DATA ));
        if(this.apkFile.exists()){
            if(this.packageManager != null && this.archiveInfo != null)
            {
                // A file whose version equals the installed one is deleted, so the code below
                // downloads it again.
                if(isSameVersion(this.archiveInfo, this.packageManager))
                    this.apkFile.delete();
            }
            else
                this.apkFile.delete();
        }

        // Stays true when an existing file was reused without downloading.
        boolean blnDownloadOK = true;
        if (!this.apkFile.exists())
            if (AgentState.instance.getStatus() == 1) {
                DialogManager.showPrompt(this.context, 8, this.context.getString(R.string.err_not_connected), false);
                return;
            }
            else
                blnDownloadOK = downloadWithRetries();
        // An empty file counts as a failure just like a failed download.
        if( blnDownloadOK && this.apkFile.length() != 0) {
            // A file downloaded just now is read here, so the version check below has its info.
            this.archiveInfo = this.packageManager.getPackageArchiveInfo(this.apkFile.getAbsolutePath(), PackageManager.GET_META_DATA);
            // Must run before launchInstaller, including the deferred call from onUninstallResult,
            // because that method builds its file URI from this label.
            this.request.setLabel(this.apkFile.getAbsolutePath());
            if(!AgentState.isUnknownSourcesAllowed(this.context)){
                // Shows prompt type 4 without waiting; the install is not attempted on this pass.
                DialogManager.showDialogWithWait(this.context, 4, true);
            }
            else{
                ApplicationInfo targetApp = findInstalledApp();
                if(targetApp != null) {
                    try {
                        // Example: installed versionCode 12 against archive 10 asks for
                        // confirmation; archive 10 or 12 against installed 10 installs directly.
                        if(this.packageManager.getPackageInfo(targetApp.packageName, PackageManager.GET_META_DATA).versionCode > this.archiveInfo.versionCode)
                        {
                            pendingApp = targetApp;
                            // showConfirm does not block; the answer later arrives in
                            // onUninstallResult through DialogManager's close handling.
                            DialogManager.showConfirm(this.context, String.format(this.context.getResources().getString(R.string.dialog_application_downgrade_requested), this.packageManager.getApplicationLabel(targetApp)), this);
                        }
                        else
                            launchInstaller();
                    } catch (PackageManager.NameNotFoundException e) {
                        // The package vanished between the scan and this lookup; nothing is
                        // installed and no message is sent.
                        e.printStackTrace();
                    }
                }
                else
                    launchInstaller();
            }
        }
        else {
            // Failure message: `what` 10 with the error string resource in arg1.
            Message msg = new Message();
            msg.what = 10;
            msg.arg1 = R.string.err_download_failed;
            this.handler.sendMessage(msg);
        }
    }

    /**
     * Linear scan of installed applications for the archive's package name; returns null when
     * archiveInfo is null or nothing matches.
     */
    private ApplicationInfo findInstalledApp()
    {
        if(archiveInfo != null)
        for (ApplicationInfo packageInfo : this.packageManager.getInstalledApplications(0)) {
            if (packageInfo.packageName.equals(archiveInfo.packageName))
                return packageInfo;
        }
        return null;
    }

    /**
     * Opens the system installer for the file path stored in the request label;
     * FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-Activity context.
     */
    final void launchInstaller()
    {
        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse("file://" + this.request.getLabel()), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.context.startActivity(intent);
    }

    @Override
    public final void onUninstallResult(boolean result)
    {
        // A declined confirm does nothing, so neither the uninstall nor the install happens.
        if(result && this.archiveInfo != null)
        {
            // Registered before the uninstall starts so that the removal broadcast finds the task
            // that starts the install.
            PackageEventReceiver.getPendingTasks().put(Intent.ACTION_PACKAGE_REMOVED, new PackageEventHandler(){
                @Override
                public void onPackageEvent(Intent intent) {
                    launchInstaller();
                }});
            // Opens the system uninstall screen for the archive's package.
            this.context.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + this.archiveInfo.packageName)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * Compares versionCodes; a package that is not installed counts as a different version.
     */
    private static boolean isSameVersion(PackageInfo pInfo, PackageManager pm){
        try {
            return pm.getPackageInfo(pInfo.packageName, 0).versionCode == pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Makes at most two attempts and deletes the partial file after each failure. Between attempts
     * it waits one second and stops early when offline. Example: the first attempt fails while
     * connected, the second fails too, and the method returns false. The task is registered before
     * the attempts and removed after them, whatever the outcome.
     */
    private boolean downloadWithRetries(){
        boolean result = false;
        AgentState.instance.addTask(this.request.getPackageName());
        AgentState.instance.setStatus(7);
        for(int i = 0; i < 2; i++)
        {
            // Up to FROYO the Apache-based downloader is used.
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO)
                result = ApacheFileDownloader.download(this.request.getUrl(), this.apkFile, this.request.getPackageName(), this);
            else
                result = FileDownloader.download(this.request.getUrl(), this.apkFile, this.request.getPackageName(), this);
            if(result == true)
                break;
            this.apkFile.delete();
            try{Thread.sleep(1000);}catch (InterruptedException e1) { e1.printStackTrace();	}
            if(!AgentState.instance.isConnected(context))
                break;
        }
        AgentState.instance.removeTask(this.request.getPackageName());
        return result;
    }

    @Override
    public final void onDownloadProgress(long progress) {
        Message msg = new Message();
        msg.what = 11;
        msg.arg1 = (int)progress;
        msg.obj = this.request.getName();
        this.handler.sendMessage(msg);
    }

    @Override
    public final void onDownloadSizeKnown(long size) {
        Message msg = new Message();
        msg.what = 12;
        msg.arg1 = (int)size;
        this.handler.sendMessage(msg);
    }

    @Override
    public final void onDownloadAborted() {
        android.os.Message msg = new android.os.Message();
        msg.what = 13;
        this.handler.sendMessage(msg);
    }
}
