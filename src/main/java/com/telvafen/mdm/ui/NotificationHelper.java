/*
 * Builds and posts the agent's notifications under fixed IDs: 1 status, 2 download, 3 password, 4
 * prompt, 5 encryption. The status notification is chosen from AgentState's status value. Statuses
 * 9, 10 and 11 fire broadcast actions and alert with sound or vibration. The other statuses open a
 * sign-in screen and are cancelled instead when the show-icon setting is off. Password and
 * encryption notifications go through DialogManager.showDialogOnce, so they are only posted
 * together with a newly registered prompt of that type. Sound and vibration come from the stored
 * settings.
 */
package com.telvafen.mdm.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;

import com.telvafen.mdm.R;
import com.telvafen.mdm.network.AdminPolicy;
import com.telvafen.mdm.network.AppSettings;
import com.telvafen.mdm.network.SettingsSnapshot;
import com.telvafen.mdm.status.AgentState;
import com.telvafen.mdm.ui.profileview.UISignIn;
import com.telvafen.mdm.ui.profileview.UISignedIn;

public final class NotificationHelper {

    public static void cancelNotification(Context context, int id) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE) ;
        nm.cancel(id);
    }

    public static void cancelAllNotifications(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
    }

    /**
     * Returns null after cancelling notification 1 when the icon setting is off and the status is
     * not one of the broadcast states; callers must handle null.
     */
    public static Notification buildStatusNotification(Context c) {
        PendingIntent pIntent = null;
        Notification ntf = null;
        Intent intent = new Intent();
        String ntfTitle;
        int ntfIcon;
        int sttVal = AgentState.instance.getStatus();
        // States 9, 10 and 11 announce new content and are delivered as broadcasts
        boolean isBroadcast = sttVal == 11
                || sttVal == 9
                || sttVal == 10;		    	boolean isShowIcon = AppSettings.getShowIcon(c);
        switch(sttVal) {
            // Disconnected states; the tap opens UISignIn when no credentials are stored,
            // otherwise UISignedIn.
            case -2:
            case -1:
            case 1:
            case 12:
            {
                if(!isShowIcon)
                {
                    cancelNotification(c, 1);
                    return null;
                }
                intent.setClass(c, AgentState.isCredentialsEmpty(c) ? UISignIn.class : UISignedIn.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                ntfTitle = c.getString(R.string.tlt_status_disconnected);
                ntfIcon = R.drawable.ic_stat_disconnected;
                break;
            }
            case 3:
            {
                if(!isShowIcon)
                {
                    cancelNotification(c, 1);
                    return null;
                }
                intent.setClass(c, UISignedIn.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                ntfTitle = c.getString(R.string.tlt_status_pending_register);
                ntfIcon = R.drawable.ic_stat_connecting;
                break;
            }
            // Unlike the neighbouring cases, no activity flags are added here.
            case 4:
            {
                if(!isShowIcon)
                {
                    cancelNotification(c, 1);
                    return null;
                }
                intent.setClass(c, UISignedIn.class);
                ntfTitle = c.getString(R.string.txt_connecting);
                ntfIcon = R.drawable.ic_stat_connecting;
                break;
            }

            case 13:
            {
                if(!isShowIcon)
                {
                    cancelNotification(c, 1);
                    return null;
                }
                intent.setClass(c, UISignedIn.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                ntfTitle = c.getString(R.string.txt_logging_off);
                ntfIcon = R.drawable.ic_stat_disconnected;
                break;
            }
            // The broadcast cases 11, 10 and 9 skip the isShowIcon check, so they post even with
            // the icon turned off.
            case 11: {
                intent = new Intent();
                intent.setAction("com.telvafen.mdm.OPENMSG");
                ntfTitle = c.getString(R.string.ntf_new_msg);
                ntfIcon = R.drawable.ic_stat_message;
                break;
            }
            case 10:
            {
                intent = new Intent();
                intent.setAction("com.telvafen.mdm.OPENURL");
                ntfTitle = c.getString(R.string.ntf_new_url);
                ntfIcon = R.drawable.ic_stat_url;
                break;
            }
            case 9:
            {
                intent = new Intent();
                intent.setAction("com.telvafen.mdm.OPENMAP");
                ntfTitle = c.getString(R.string.ntf_new_map);
                ntfIcon = R.drawable.ic_stat_map;
                break;
            }
            // Any other status, for example 7, is shown as connected.
            default:{
                if(!isShowIcon)
                {
                    cancelNotification(c, 1);
                    return null;
                }
                intent.setClass(c, UISignedIn.class);
                ntfTitle = c.getString(R.string.tlt_status_connected);
                ntfIcon = R.drawable.ic_stat_authorized;
            }
        }


        // Request code 0 with FLAG_CANCEL_CURRENT cancels any existing matching PendingIntent
        // before the new one is created.
        pIntent = isBroadcast ?
                PendingIntent.getBroadcast(c, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT)
                : PendingIntent.getActivity(c, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // The ticker text is empty, so only the title set below appears.
        ntf = new Notification(ntfIcon, "", System.currentTimeMillis());
        ntf.setLatestEventInfo(c, ntfTitle, "", pIntent);
        // Assigning replaces all flags; an ongoing event cannot be swiped away by the user.
        ntf.flags = Notification.FLAG_ONGOING_EVENT;
        // Only new-content statuses alert; status changes stay silent.
        if(isBroadcast)
            ntf.defaults = getNotificationDefaults(c);
        return ntf;
    }

    public static void showStatusNotification(Context c) {
        Notification notification = buildStatusNotification(c);
        NotificationManager notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // With the icon off there is no notification: buildStatusNotification already cancelled it.
        if (notification != null)
            notificationManager.notify(1, notification);
    }

    /**
     * FLAG_ONLY_ALERT_ONCE makes repeated posts under ID 2 update the notification silently after
     * the first alert.
     */
    public static void showDownloadNotification(Context c, Intent i, String txt) {
        PendingIntent pIntent = PendingIntent.getActivity(c, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
        int ntfIcon = R.drawable.ic_stat_download;
        Notification n  = new Notification(ntfIcon, txt, System.currentTimeMillis());
        n.setLatestEventInfo(c, txt, "", pIntent);
        n.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONLY_ALERT_ONCE;
        n.defaults = getNotificationDefaults(c);
        NotificationManager notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(2, n);
    }

    /**
     * Tapping opens UIPrompt type 13 with dialogID 0; no registry entry is created here, and
     * FLAG_AUTO_CANCEL removes the notification on tap.
     */
    public static void showPromptNotification(Context context, String caption, String content) {
        Intent intent = new Intent();
        intent.setClass(context, UIPrompt.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("Msg", 13);
        intent.putExtra("dialogID", 0);
        intent.putExtra("content", content);

        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        int ntfIcon = android.R.drawable.ic_dialog_alert;
        long ntfTime = System.currentTimeMillis();

        Notification n  = new Notification(ntfIcon, caption, ntfTime);
        n.setLatestEventInfo(context, caption, content, pIntent);
        n.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE;
        n.defaults = getNotificationDefaults(context);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(4, n);
    }

    /**
     * An inactive admin and a sufficient password take the same path: waiting type-15 handlers are
     * notified and notification 3 is removed.
     */
    public static void showPasswordNotification(Context context) {
        if(!AdminPolicy.isAdminActive(context))
        {
            requestPasswordChange(context);
            return;
        }

        if(AdminPolicy.isPasswordSufficient(context)){
            requestPasswordChange(context);
            return;
        }

        // showDialogOnce also shows prompt 15; it returns true only when no type-15 entry was
        // registered, so the notification is not posted twice while that prompt is open.
        if(DialogManager.showDialogOnce(context, 15))
        {

            PendingIntent pIntent = PendingIntent.getActivity(context, 0, new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD), PendingIntent.FLAG_CANCEL_CURRENT);

            int ntfIcon = R.drawable.ic_stat_pass;
            long ntfTime = System.currentTimeMillis();
            String ntfTitle = context.getString(R.string.new_password);

            Notification n  = new Notification(ntfIcon, ntfTitle, ntfTime);
            n.setLatestEventInfo(context, ntfTitle, "", pIntent);
            n.flags = Notification.FLAG_NO_CLEAR;
            n.defaults = getNotificationDefaults(context);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(3, n);
        }
    }

    /**
     * Signals every registered type-15 dialog handler, then removes the password notification.
     */
    public static void requestPasswordChange(Context context) {
        DialogManager.notifyDialogHandlers(15);
        cancelNotification(context, 3);
    }

    public static void showEncryptionNotification(Context context, boolean encrypt) {
        if(!AdminPolicy.isAdminActive(context))
            return;

        // Type 16 is for encryption and 17 for decryption; the method returns silently when that
        // prompt is already registered.
        if(!DialogManager.showDialogOnce(context, encrypt ? 16 : 17))
            return;

        PendingIntent pIntent = PendingIntent.getActivity(context, 0, AdminPolicy.createEncryptionIntent(), PendingIntent.FLAG_CANCEL_CURRENT);

        int ntfIcon = R.drawable.ic_stat_pass;
        long ntfTime = System.currentTimeMillis();
        String ntfTitle = encrypt ?
                context.getString(R.string.encryption_requested) :
                context.getString(R.string.decryption_requested);

        Notification n  = new Notification(ntfIcon, ntfTitle, ntfTime);
        n.setLatestEventInfo(context, ntfTitle, "", pIntent);
        n.flags = Notification.FLAG_NO_CLEAR;
        n.defaults = getNotificationDefaults(context);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(5, n);
    }

    /**
     * Builds the defaults bitmask from settings: with both enabled the result is DEFAULT_VIBRATE |
     * DEFAULT_SOUND, with neither it is 0 and the notification is silent.
     */
    private static int getNotificationDefaults(Context c){
        int defVal = 0;
        SettingsSnapshot sss = AppSettings.loadSettings(c);
        if(sss.notifVib)
            defVal |= Notification.DEFAULT_VIBRATE;
        if(sss.notifSnd)
            defVal |= Notification.DEFAULT_SOUND;
        return defVal;
    }
}
