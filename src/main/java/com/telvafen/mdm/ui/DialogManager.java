package com.telvafen.mdm.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import com.telvafen.mdm.ProtocolLog;
import com.telvafen.mdm.R;
import com.telvafen.mdm.status.AgentState;
import com.telvafen.mdm.ui.profileview.UISignIn;

import java.util.ArrayList;

/**
 * Central manager for the MDM prompt dialogs.
 * Uses a {@link DialogRegistry} to coordinate between the posting threads and the closing callbacks,
 * and tracks open and suppressed dialogs.
 */
public final class DialogManager {
	private static boolean useFullDispMode;
	private static Context appContext;

	private static ArrayList<Integer> suppressedDialogs = new ArrayList<Integer>();
	private static ArrayList<Integer> openDialogIds = new ArrayList<Integer>();
	private static DialogRegistry dialogRegistry = new DialogRegistry();

	// 0 = inactive, 1 = shown, 2 = waiting for open error dialogs to close
	private static int logonMode = 0;

	// 0 = inactive, 1 = shown, 2 = waiting for open error dialogs to close
	private static int protocolMode = 0;

	private static Object waitLock = null;
	private static boolean lastResult = false;

	/**
	 * Returns an intent to open the security settings screen.
	 * Uses ACTION_SECURITY_SETTINGS on API 14+, falls back to ACTION_APPLICATION_SETTINGS otherwise.
	 *
	 * @return an Intent that opens security settings.
	 */
	public static Intent securitySettingsIntent() {
		return Build.VERSION.SDK_INT >= 14 ? new Intent(Settings.ACTION_SECURITY_SETTINGS) : new Intent(Settings.ACTION_APPLICATION_SETTINGS);
	}

	/**
	 * Opens the system location source settings screen.
	 *
	 * @param c an Activity context from which to start the settings screen.
	 */
	public static void openLocationSettings(Activity c){
		c.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}

	/**
	 * Shows the sign-in UI, or defers it until the open error dialogs are closed.
	 * If waitForTerminate is true, blocks until the sign-in is finished.
	 *
	 * @param c the context used to start the UI activity.
	 * @param dispMode display mode passed to the sign-in screen.
	 * @param waitForTerminate if true, blocks until the sign-in is finished.
	 * @param isPref if true, shows even if suppressed.
	 * @return the result of the last finished sign-in.
	 */
	public static boolean showLogon(Context c, int dispMode, boolean waitForTerminate, boolean isPref) {
		if(protocolMode == 1)
			return false;
		if ((!suppressedDialogs.contains(7)) || (isPref)) {
			if (openDialogIds.size() > 0) {
				appContext = c;
				useFullDispMode = (dispMode == 2);
				setProtocolMode(2);
				waitForResult(waitForTerminate);
				return lastResult;
			} else {
				lastResult = false;
				Intent i = new Intent().setClass(c, UISignIn.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				i.putExtra("DispMode", dispMode);
				c.startActivity(i);
				setProtocolMode(1);
				waitForResult(waitForTerminate);

				return lastResult;
			}
		}
		return false;
	}

	private static void waitForResult(boolean waitForTerminate) {
		if (waitForTerminate) {
			waitLock = new Object();
			synchronized (waitLock) {
				try { waitLock.wait(); } catch (InterruptedException e) {e.printStackTrace(); }
			}
		}
	}

	/**
	 * Shows the logon dialog, or defers it until the open error dialogs are closed.
	 * If forced is true, shows even if suppressed.
	 *
	 * @param c the context used to start the dialog activity.
	 * @param forced if true, forces display even if suppressed.
	 */
	public static void showLogonDialog(Context c, boolean forced) {
		if(logonMode == 1)
			return;
		if ((!suppressedDialogs.contains(6)) || (forced)) {

			if (openDialogIds.size() > 0) {
				appContext = c;
				setLogonMode(2);
			} else {
				if (forced)
					unsuppressLogon();
				Intent i = new Intent().setClass(c, UILogonDialog.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				i.putExtra("diffuser", true);
				c.startActivity(i);
				setLogonMode(1);
			}
		}
	}

	/**
	 * Requests device-admin activation by launching UIActivateAdmin and waiting for the result.
	 * Suppression of this dialog has no effect.
	 *
	 * @param c the context used to start UIActivateAdmin.
	 * @return true if admin was activated successfully.
	 */
	public static boolean requestAdminActivation(Context c) { // Suppression has no effect
		DialogEntry entry = dialogRegistry.createEntry(14, true);
		Intent intt = new Intent().setClass(c, UIActivateAdmin.class);
		intt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intt.putExtra("dialogID", entry.id);
		c.startActivity(intt);

		synchronized(entry.lock) {
			try { entry.lock.wait(); } catch (InterruptedException e) {e.printStackTrace();}
		}
		entry = dialogRegistry.removeEntry(entry.id);
		return entry.result == null ? false : ((Boolean)entry.result).booleanValue();
	}

	/**
	 * Shows an error dialog identified by errorID. If already open, does nothing.
	 * Error 26 is shown only once; all others are shown every time.
	 *
	 * @param a the context used to start the UIPrompt activity.
	 * @param errorID the error code.
	 * @param msg optional human-readable message; generated from errorID if null or empty.
	 */
	public static synchronized void showError(Context a, int errorID, String msg) {
		if(openDialogIds.contains(errorID))
			return;
		boolean isCritical = (errorID != 26);
		if (isCritical ? false : markSuppressed(errorID | (0x00ff0000)))
			return;

		DialogEntry entry = dialogRegistry.createEntry(5, false);
		entry.result = Integer.valueOf(errorID);
		openDialogIds.add(errorID);
		String content = msg == null || msg.length() <= 0 ? a.getString(R.string.pmt_mdm_error, errorID) : msg;

		Intent i = new Intent().setClass(a, UIPrompt.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("Msg", 5);
		i.putExtra("dialogID", entry.id);
		i.putExtra("content", content);
		a.startActivity(i);
	}

	/**
	 * Shows a confirm dialog.
	 * The result is delivered asynchronously to the supplied callback.
	 *
	 * @param c the context used to start the UIPrompt activity.
	 * @param msg the confirmation message to display.
	 * @param callback will receive the result when the dialog closes.
	 */
	public static void showConfirm(Context c, String msg
			, UninstallCallback callback) {

		DialogEntry entry = dialogRegistry.createEntry(9, true);
		entry.callback = callback;
		Intent i = new Intent(c, UIPrompt.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("Msg", 9);
		i.putExtra("dialogID", entry.id);
		i.putExtra("content", msg);
		c.startActivity(i);
	}

	/**
	 * Shows a list dialog and blocks until it is closed.
	 *
	 * @param c the context used to start the UIPrompt activity.
	 * @param msg the dialog message to display.
	 * @param items the array of list items to display.
	 * @return the zero-based index of the selected item, or -1 if there is no result.
	 */
	public static int showChoice(Context c, String msg, String[] items) {
		DialogEntry entry = dialogRegistry.createEntry(10, true);
		entry.result = items;
		Intent i = new Intent().setClass(c, UIPrompt.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("Msg", 10);
		i.putExtra("dialogID", entry.id);
		i.putExtra("content", msg);
		c.startActivity(i);
		synchronized(entry.lock) {
			try { entry.lock.wait(); } catch (InterruptedException e) {e.printStackTrace();}
		}
		entry = dialogRegistry.removeEntry(entry.id);
		return entry.result == null ? -1 : ((Integer)entry.result).intValue();
	}

	/**
	 * Shows msgName only if no dialog entry of that type is already registered.
	 *
	 * @param c the context used to start the UIPrompt activity.
	 * @param msgName the message type.
	 * @return true if a new dialog was shown, false if one already existed.
	 */
	public static boolean showDialogOnce(Context c, int msgName) {
		boolean b = dialogRegistry.hasEntryOfType(msgName);
		if(!b){
			showDialogWithWait(c, msgName, false);
			return true;
		}
		return false;
	}
	/**
	 * Shows the dialog for msgName without blocking/waiting.
	 *
	 * @param c the context used to start the UIPrompt activity.
	 * @param msgName the message type.
	 */
	public static void showDialog(Context c, int msgName) {
		showDialogWithWait(c, msgName, false);
	}

	/**
	 * Shows the prompt for msgName. Blocks until closed if waitForTerminate is true.
	 *
	 * @param c the context used to start UIPrompt.
	 * @param msgName the message type.
	 * @param waitForTerminate if true, blocks until the user dismisses the dialog.
	 */
	public static void showDialogWithWait(Context c, int msgName, boolean waitForTerminate) {
		showPrompt(c, msgName, "", waitForTerminate);
	}

	/**
	 * Launches UIPrompt and optionally blocks until it is closed.
	 * msgName determines the screen layout; content is the message body.
	 *
	 * @param c the context used to start the UIPrompt activity.
	 * @param msgName the message type.
	 * @param content the message body to display.
	 * @param waitForTerminate if true, blocks until the user dismisses the dialog.
	 */
	public static void showPrompt(Context c, int msgName, String content,
			boolean waitForTerminate) {
		DialogEntry entry = dialogRegistry.createEntry(msgName, waitForTerminate);

		Intent i = new Intent().setClass(c, UIPrompt.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("Msg", msgName);
		i.putExtra("dialogID", entry.id);
		i.putExtra("content", content);
		c.startActivity(i);

		if (waitForTerminate) {
			synchronized(entry.lock) {
				try { entry.lock.wait(); } catch (InterruptedException e) {e.printStackTrace();}
			}
		}
	}

	/**
	 * Registers a callback Handler for the entry identified by id.
	 *
	 * @param id the dialog entry ID.
 	 * @param ctrlHand the Handler to store on the entry.
	 */
	public static void setDialogHandler(int id, Handler ctrlHand) {
		dialogRegistry.setEntryHandler(id, ctrlHand);
	}

	/**
	 * Sets the result object for the entry identified by id.
	 *
	 * @param id the dialog entry ID.
	 * @param result the result object to store.
	 */
	public static void setDialogResult(int id, Object result) {
		dialogRegistry.setEntryResult(id, result);
	}

	public static Object getDialogResult(int id) {
		return dialogRegistry.getEntryResult(id);
	}

	/**
	 * Handles the closing of a dialog.
	 * Dispatches to the appropriate handler based on msgName, then releases any lock.
	 *
	 * @param msgName the message type identifying the dialog type.
	 * @param dialogID entry ID as passed to the UI Activity, or the result for the logon dialogs.
	 */
	public static void onDialogClosed(int msgName, int dialogID) {
		DialogEntry entry;
		boolean b = dialogID == 1;
		switch(msgName) {
			case 5 :
				onProtocolDialogClosed(dialogID);
				break;
			case 6:
				onLogonDialogClosed(b);
				break;
			case 7:
				finishProtocolDialog(b);
				break;
			case 9: {
				entry = dialogRegistry.removeEntry(dialogID);
				if(entry.callback != null){
					((UninstallCallback)entry.callback).onUninstallResult(entry.result != null && ((Boolean)entry.result).booleanValue());
				}else{
					synchronized(entry.lock) {
						entry.lock.notifyAll();
					}
				}
				break;
			}
			case 10:
			case 14: {
				Object lock = dialogRegistry.getEntryLock(dialogID);
				if(lock == null){
					ProtocolLog.logError("closedListDialog return null lock object with ID : " + Integer.valueOf(dialogID));
					break;
				}
				synchronized(lock) {
					lock.notifyAll();
				}
				break;
			}
			default :
				entry = dialogRegistry.removeEntry(dialogID);
				if(entry == null)
					break;
				if(entry.lock == null)
					break;
				synchronized(entry.lock) {
					entry.lock.notifyAll();
				}
		}
	}

	private static void onLogonDialogClosed(boolean result){
		if(result)
			suppressedDialogs.add(Integer.valueOf(6));
		else
			unsuppressLogon();
		setLogonMode(0);
	}
	
	private static void finishProtocolDialog(boolean result){
		if(result && waitLock != null)
			AgentState.instance.stopService();
		setProtocolMode(0);
		lastResult = result;
		if(waitLock != null)
			synchronized(waitLock) {
				waitLock.notifyAll();
			}
		waitLock = null;
	}

	private static synchronized void onProtocolDialogClosed(int dialogID){
		DialogEntry entry = dialogRegistry.removeEntry(dialogID);
		if(entry == null || entry.result == null){
			ProtocolLog.logError("closedProtocolError got null as extra for dlg ID : " + Integer.valueOf(dialogID));
			return;
		}else{
			// A negative error code finishes the pending logon instead of showing it again
			boolean blnFinish = Integer.valueOf(((Integer)entry.result).intValue()) < 0;
			if(blnFinish)
				entry.result = Integer.valueOf(((Integer)entry.result).intValue() * -1);
			openDialogIds.remove((Integer)entry.result);
			if(protocolMode == 2 && openDialogIds.size() == 0){
				if(!blnFinish)
					showLogon(appContext, useFullDispMode ? 2 : 1, false, true);
				else
					finishProtocolDialog(true);
			}else if(logonMode == 2 && openDialogIds.size() == 0){
				if(!blnFinish)
					showLogonDialog(appContext, true);
				else
					onLogonDialogClosed(true);
			}
		}
	}


	/**
	 * Notifies every registered handler whose entry type equals msgName.
	 *
	 * @param msgName the type to match against entries.
	 */
	public static void notifyDialogHandlers(int msgName) {
		synchronized(dialogRegistry) {
			ArrayList<DialogEntry> entries = (ArrayList<DialogEntry>)dialogRegistry.findEntriesByType(msgName);
			int i = 0;
			while(i < entries.size()) {
				DialogEntry entry = entries.get(i);
				if(entry.handler != null)
					entry.handler.sendEmptyMessage(0);
				i++;
			}
		}
	}

	/** Resets the suppressed-dialogs list. */
	public static synchronized void clearSuppressed() {
		suppressedDialogs = new ArrayList<Integer>();
	}

	/** Removes the logon dialog from the suppressed list. */
	public static synchronized void unsuppressLogon() {
		suppressedDialogs.remove(Integer.valueOf(6));
	}

	/** Removes entries 1 and 2 from the suppressed list and notifies the handlers of those types. */
	public static synchronized void resetSuppressed() {
		suppressedDialogs.remove(Integer.valueOf(1));
		suppressedDialogs.remove(Integer.valueOf(2));
		notifyDialogHandlers(1);
		notifyDialogHandlers(2);
	}

	private static synchronized boolean markSuppressed(int n) {
		boolean b = suppressedDialogs.contains(Integer.valueOf(n));
		if (!b) {
			suppressedDialogs.add(Integer.valueOf(n));
		}
		return b;
	}

	private static synchronized void setLogonMode(int m) { logonMode = m; }
	private static synchronized void setProtocolMode(int m) { protocolMode = m; }

	/** @return true if the logon dialog is suppressed, shown or pending. */
	public static synchronized boolean isDialogActive() {
		return suppressedDialogs.contains(6) || logonMode == 1 || logonMode == 2;
	}
}
