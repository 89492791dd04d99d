/*
 * Shows one of several modal alerts, chosen by the integer type in the Msg extra, and reports the
 * outcome to DialogManager under the dialogID extra. onCreate reads or restores the type, id and
 * content and registers a Handler so other code can close the prompt. onStart builds the dialog
 * for that type, and its button listeners write a result with DialogManager.setDialogResult before
 * closing. Closing goes through closePrompt, which finishes the activity and calls
 * DialogManager.onDialogClosed. Leaving the app while a prompt is open closes it as canceled when
 * the activity stops.
 */
package com.telvafen.mdm.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;

import com.telvafen.mdm.ProtocolLog;
import com.telvafen.mdm.R;
import com.telvafen.mdm.network.AdminPolicy;
import com.telvafen.mdm.network.AppSettings;

public class UIPrompt extends AnalyticsActivity {
	
	private int msgType;
	private AlertDialog dialog;
	/**
	 * Package-visible so the listener classes can key their results by it; it also keys the result
	 * slot and the handler registration in DialogManager.
	 */
	int dialogId;
	private String content;
	private boolean leftApp;
	/**
	 * Set by closePrompt so that a second close does nothing; onStart clears it each time it
	 * builds the prompt.
	 */
	private boolean finished;

	/**
	 * Created with the no-argument Handler constructor while the activity is constructed, so its
	 * messages run on that thread's Looper.
	 */
	private Handler handler = new CloseHandler(this);

	// Lets the listener classes close the prompt without cancelling it
	static void close(UIPrompt prompt) {
		prompt.closePrompt(false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final Bundle extras = getIntent().getExtras();
		// Without extras, msgType and dialogId keep their default 0 and no handler is registered.
		if (null == extras) {
			closePrompt(false);
			return;
		}

		leftApp = false;

		// After recreation, the saved bundle, written by onSaveInstanceState under the same keys,
		// wins over the intent, so the prompt keeps its type, id and content.
		if (savedInstanceState == null) {
			msgType = getIntent().getIntExtra("Msg", 0);
			dialogId = getIntent().getIntExtra("dialogID", 0);
			content = getIntent().getStringExtra("content");
		} else {
			msgType = savedInstanceState.getInt("Msg", 0);
			dialogId = savedInstanceState.getInt("dialogID", 0);
			content = savedInstanceState.getString("content");
		}

		DialogManager.setDialogHandler(dialogId, handler);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the one SecuritySettingsListener uses, so returning from security
		// settings closes the prompt without cancel.
		if (requestCode == 1)
			closePrompt(false);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("Msg", msgType);
		outState.putInt("dialogID", dialogId);
		outState.putString("content", content);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		// Reset only in onCreate, so once set it stays set for this activity instance, and the
		// next onStop closes the prompt as canceled.
		leftApp = true;
	}

	// inherited
	@Override
	protected void onStart() {
		super.onStart();

		switch (msgType) {
		case 3:
			DialogInterface.OnClickListener oclProviders = new LocationSettingsListener(this);

			String pmtText = "";
			// Modes 2, 3 and 4 pick the provider text that is formatted into
			// pmt_no_location_provider; any other mode except 1 leaves it empty.
			switch (AppSettings.getTrackingMode(this)) {
			case 2:
				pmtText = getString(R.string.pmt_no_location_provider_gps);
				break;
			case 3:
				pmtText = getString(R.string.pmt_no_location_provider_network);
				break;
			case 1:
				ProtocolLog.logError("showProviderMsg should not get called when tracking mode is set to when vailable");
				DialogManager.openLocationSettings(this);
				// Mode 1 shows no dialog: it opens location settings and closes at once. finished
				// is cleared first so this close runs even after an earlier one, and the return
				// skips the reset at the end of onStart.
				finished = false;
				closePrompt(false);
				return;
			case 4:
				pmtText = getString(R.string.pmt_no_location_provider_both);
				break;
			}
			pmtText = getString(R.string.pmt_no_location_provider, pmtText);
			// The negative button closes without cancel, so the dialog result is left as it was.
			showTwoButtonDialog(pmtText, getString(R.string.btn_providers),
					oclProviders, getString(R.string.btn_ignore));
			break;
		case 4:
			// Yes opens security settings for a result without closing; the prompt closes later in
			// onActivityResult.
			DialogInterface.OnClickListener okclick = new SecuritySettingsListener(this);
			showTwoButtonDialog(getString(R.string.pmt_unkown_sources),
					getString(R.string.yes), okclick, getString(R.string.no));
			break;
		case 9:
			DialogInterface.OnClickListener positive = new YesListener(this);

			DialogInterface.OnClickListener negative = new NoListener(this);

			// The content extra is the question; Yes and No store Boolean true or false as the
			// result before closing.
			showTwoButtonDialogWithListeners(content, getString(R.string.yes), positive, getString(R.string.no), negative);
			break;
		case 1:
			showMessage(getString(R.string.pmt_unknown_host));
			break;
		case 2:
			showMessage(getString(R.string.pmt_no_network));
			break;
		case 5:
		case 8:
		case 13:
			showMessage(content);
			break;
		case 10:
			DialogInterface.OnClickListener choiceListener = new ChoiceListener(this);

			// The result slot first holds the String array of choices; ChoiceListener later
			// overwrites it with the picked index, so tapping the second item stores 1.
			String[] items = (String[]) DialogManager.getDialogResult(dialogId);

			ContextThemeWrapper ctw = new ContextThemeWrapper(this,
					R.style.dialogTheme);
			AlertDialog.Builder builder = new AlertDialog.Builder(ctw);

			// Checked item -1 preselects nothing, and the list has no buttons, so tapping an item
			// is how the user answers.
			builder.setTitle(content)
					.setSingleChoiceItems(items, -1, choiceListener).setCancelable(false);

			dialog = builder.create();
			dialog.show();
			break;
		case 15:
			DialogInterface.OnClickListener changePassListener = new NewPasswordListener(this);
			showDialog(getString(R.string.new_password),
					getString(R.string.btn_change), changePassListener);
			break;
		case 16:
			DialogInterface.OnClickListener encListener = new EncryptionListener(this, this);
			showDialog(getString(R.string.encryption_requested),
					getString(R.string.btn_ok), encListener);
			break;
		case 17:
			DialogInterface.OnClickListener dEncListener = new DecryptionListener(this, this);
			showDialog(getString(R.string.decryption_requested),
					getString(R.string.btn_ok), dEncListener);
			break;
		// An unknown type closes at once without showing anything.
		default:
			closePrompt(false);
			break;
		}

		finished = false;

	}

	// inherited
	@Override
	protected void onStop() {
		// The dialog is dismissed whenever the activity stops, so its window does not outlive the
		// activity; onStart builds it again when the activity comes back.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		super.onStop();
		if (leftApp)
			closePrompt(true);
	}

	/**
	 * Runs once until onStart clears finished. A cancel rewrites the result first so that
	 * onDialogClosed sees it: for type 5 a stored 3 becomes -3, and for any other type the result
	 * becomes null. Without a cancel, the result stays as the listeners set it.
	 */
	private void closePrompt(boolean isCanceled) {
		if (finished)
			return;

		if (isCanceled) {
			if (msgType == 5) {
				DialogManager.setDialogResult(dialogId,
						Integer.valueOf(((Integer) DialogManager
								.getDialogResult(dialogId)).intValue() * -1));
			} else {
				DialogManager.setDialogResult(dialogId, null);
			}
		}
		finish();

		DialogManager.onDialogClosed(msgType, dialogId);

		finished = true;
	}

	private void showMessage(String msg) {
		showDialog(msg, getString(R.string.btn_ok), createDismissListener());
	}

	private void showDialog(String message, String btnYes,
			DialogInterface.OnClickListener oklick) {
		ContextThemeWrapper ctw = new ContextThemeWrapper(this,
				R.style.dialogTheme);
		AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
		// Not cancelable, so back presses and outside taps do not dismiss it.
		builder.setMessage(message).setTitle(R.string.app_name).setCancelable(false)
				.setPositiveButton(btnYes, oklick);
		dialog = builder.create();
		dialog.show();
	}
	
	private void showTwoButtonDialog(String message, String btnYes,
			DialogInterface.OnClickListener oklick, String btnNo) {
		showTwoButtonDialogWithListeners(message, btnYes, oklick, btnNo,
				createDismissListener());
	}

	private void showTwoButtonDialogWithListeners(String message, String btnYes,
			DialogInterface.OnClickListener oklick, String btnNo,
			DialogInterface.OnClickListener quitListener) {

		ContextThemeWrapper ctw = new ContextThemeWrapper(this,
				R.style.dialogTheme);

		AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
		builder.setMessage(message).setTitle(R.string.app_name).setCancelable(false)
				.setPositiveButton(btnYes, oklick)
				.setNegativeButton(btnNo, quitListener);
		dialog = builder.create();
		dialog.show();
	}

	private DialogInterface.OnClickListener createDismissListener() {
		return new DismissListener(this);
	}

	static final class LocationSettingsListener implements DialogInterface.OnClickListener
	{
		final UIPrompt prompt;

		LocationSettingsListener(UIPrompt prompt)
		{
			this.prompt = prompt;
		}
		public final void onClick(DialogInterface dialog, int which) {
			DialogManager.openLocationSettings(this.prompt);
			UIPrompt.close(this.prompt);
		}
	}

	/**
	 * Message code 0 closes the prompt without cancel; other codes are ignored.
	 */
	static final class CloseHandler extends Handler
	{
		final UIPrompt prompt;

		CloseHandler(UIPrompt prompt)
		{
			this.prompt = prompt;
		}
		public final void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				UIPrompt.close(this.prompt);
			}
		}
	}

	static final class YesListener implements DialogInterface.OnClickListener
	{
		final UIPrompt prompt;

		YesListener(UIPrompt prompt)
		{
			this.prompt = prompt;
		}
		public final void onClick(DialogInterface dialog, int which) {
			DialogManager.setDialogResult(this.prompt.dialogId, Boolean.valueOf(true));
			UIPrompt.close(this.prompt);
		}
	}

	static final class NoListener implements DialogInterface.OnClickListener
	{
		final UIPrompt prompt;

		NoListener(UIPrompt prompt)
		{
			this.prompt = prompt;
		}
		public final void onClick(DialogInterface dialog, int which) {
			DialogManager.setDialogResult(this.prompt.dialogId, Boolean.valueOf(false));
			UIPrompt.close(this.prompt);
		}
	}

	static final class SecuritySettingsListener implements DialogInterface.OnClickListener
	{
		final UIPrompt prompt;

		SecuritySettingsListener(UIPrompt prompt)
		{
			this.prompt = prompt;
		}
		public final void onClick(DialogInterface dialog, int which) {
			this.prompt.startActivityForResult(DialogManager.securitySettingsIntent(), 1);
		}
	}

	static final class NewPasswordListener implements DialogInterface.OnClickListener
	{
		final UIPrompt prompt;

		NewPasswordListener(UIPrompt prompt)
		{
			this.prompt = prompt;
		}
		public final void onClick(DialogInterface dialog, int which) {
			this.prompt.startActivity(new Intent("android.app.action.SET_NEW_PASSWORD"));
			UIPrompt.close(this.prompt);
		}
	}

	static final class EncryptionListener implements DialogInterface.OnClickListener
	{
		final UIPrompt prompt;
		final Context context;

		EncryptionListener(UIPrompt prompt, Context context)
		{
			this.prompt = prompt;
			this.context = context;
		}
		public final void onClick(DialogInterface dialog, int which) {
			// Starts the intent built by AdminPolicy.createEncryptionIntent and closes without
			// waiting for a result.
			this.prompt.startActivity(AdminPolicy.createEncryptionIntent());
			UIPrompt.close(this.prompt);
		}
	}

	static final class DecryptionListener implements DialogInterface.OnClickListener
	{
		final UIPrompt prompt;
		final Context context;

		DecryptionListener(UIPrompt prompt, Context context)
		{
			this.prompt = prompt;
			this.context = context;
		}
		public final void onClick(DialogInterface dialog, int which) {
			this.prompt.startActivity(AdminPolicy.createEncryptionIntent());
			UIPrompt.close(this.prompt);
		}
	}

	static final class ChoiceListener implements DialogInterface.OnClickListener
	{
		final UIPrompt prompt;

		ChoiceListener(UIPrompt prompt)
		{
			this.prompt = prompt;
		}
		public final void onClick(DialogInterface dialog, int which)
		{
			DialogManager.setDialogResult(this.prompt.dialogId, Integer.valueOf(which));
			UIPrompt.close(this.prompt);
		}
	}

	/**
	 * Used for OK on messages and for the negative button of two-button prompts; it closes without
	 * writing a result.
	 */
	static final class DismissListener implements DialogInterface.OnClickListener
	{
		final UIPrompt prompt;

		DismissListener(UIPrompt prompt)
		{
			this.prompt = prompt;
		}
		public final void onClick(DialogInterface dialog, int which) {
			UIPrompt.close(this.prompt);
		}
	}
}
