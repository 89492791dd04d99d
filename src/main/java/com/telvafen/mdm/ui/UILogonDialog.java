/*
 * Shows a logon form, checks that username and password are not empty, and stores or caches them
 * in Prefs according to the two remember boxes. It then queues forced command 8 and closes. Both
 * ways out of the screen go through finishLogon, which reports dialog 6 as closed to
 * DialogManager: 1 when the back key cancels, 0 after a successful OK. The remember-password box
 * depends on the remember-user box, because unchecking the user box also unchecks and disables the
 * password box.
 */
package com.telvafen.mdm.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.telvafen.mdm.R;
import com.telvafen.mdm.network.ForcedCommands;
import com.telvafen.mdm.network.Prefs;

public class UILogonDialog extends AnalyticsActivity {
	
	EditText usernameField;
	EditText passwordField;
	CheckBox rememberUserBox;
	CheckBox rememberPassBox;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.logon);
		
		usernameField = (EditText) findViewById(R.id.lgn_edittxt_username);
		passwordField = (EditText) findViewById(R.id.lgn_edittxt_password);
		rememberUserBox = (CheckBox) findViewById(R.id.lgn_chkbox_remember_me);
		rememberPassBox = (CheckBox) findViewById(R.id.lgn_chkbox_remember_pass);
		// Both boxes start checked before the listener is attached in the step below, so this
		// initial state does not run RememberUserListener.
		rememberUserBox.setChecked(true);
		rememberPassBox.setChecked(true);
		
		okButton = (Button) findViewById(R.id.lgn_btn_ok);
		okButton.setOnClickListener(new OkListener(this));
		rememberUserBox.setOnCheckedChangeListener(new RememberUserListener(this));
		
		// When "diffuser" is set, start with empty fields instead of the saved username and password
		if (getIntent().getBooleanExtra("diffuser", false)) {
			usernameField.setText("");
			passwordField.setText("");
			// The listener is attached by now, so unchecking rememberUserBox here runs
			// RememberUserListener, which also unchecks and disables rememberPassBox; the next
			// line then finds it already unchecked.
			rememberUserBox.setChecked(false);
			rememberPassBox.setChecked(false);
		} else {
			usernameField.setText(Prefs.getUser(this));
			passwordField.setText(Prefs.getPassword(this));
	
			if (usernameField.getText().length() > 0)
				rememberUserBox.setChecked(true);
	
			if (passwordField.getText().length() > 0)
				rememberPassBox.setChecked(true);
		}
	}

	private Button okButton;

	/**
	 * The back key first reports the logon as canceled (result 1) and then passes the key on to
	 * the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishLogon(true);
		}
		
		return super.onKeyDown(keyCode, event);
	}

	
	final void finishLogon(boolean canceled) {
		DialogManager.onDialogClosed(6, canceled ? 1 : 0);
		finish();
 	}

	static final class OkListener implements View.OnClickListener
	{
		final UILogonDialog dialog;

		OkListener(UILogonDialog dialog)
		{
			this.dialog = dialog;
		}
		public final void onClick(View v) {
			boolean isValid = true;
			String errMsg = "";

			// Username is checked before password, so when both are empty only the username error
			// is shown and the username field gets focus.
			if (dialog.usernameField.getText().toString().length() == 0) {
				isValid = false;
				dialog.usernameField.requestFocus();
				errMsg = (String)dialog.getText(R.string.err_empty_usrname);
			} else if (dialog.passwordField.getText().toString().length() == 0) {
				isValid = false;
				dialog.passwordField.requestFocus();
				errMsg = (String)dialog.getText(R.string.err_empty_password);
			}

			// The alert is not cancelable, so the user closes it with its OK button, whose
			// listener adds nothing to the dialog's own dismissal; the logon activity stays open
			// for another try.
			if (errMsg.length() > 0) {
				ContextThemeWrapper ctw = new ContextThemeWrapper(this.dialog, R.style.dialogTheme);

				AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
				builder.setMessage(errMsg).setCancelable(false).setPositiveButton(this.dialog.getString(R.string.btn_ok), new AlertOkListener(this.dialog));
				AlertDialog alert = builder.create();
				alert.show();
			}

			if (isValid)
			{
				// With both boxes checked, setCredentials saves the user and the untrimmed
				// password. With only the user box checked, stored credentials are cleared, the
				// username is saved and the trimmed password is kept only in
				// Prefs.instance.cachedPassword. With neither box checked, stored credentials are
				// cleared and both trimmed values are kept only in memory.
				if (dialog.rememberUserBox.isChecked())
				{
					if (dialog.rememberPassBox.isChecked())
					{
						Prefs.instance.resetStrings();
						Prefs.setCredentials(this.dialog, dialog.usernameField.getText().toString(), dialog.passwordField.getText().toString());
					} else
					{
						Prefs.clearCredentials(this.dialog);
						Prefs.instance.resetStrings();
						Prefs.saveUser(this.dialog, dialog.usernameField.getText().toString());
						Prefs.instance.cachedPassword = dialog.passwordField.getText().toString().trim();
					}
				}
				else
				{
					Prefs.clearCredentials(this.dialog);
					Prefs.instance.setCachedUser(dialog.usernameField.getText().toString().trim());
					Prefs.instance.cachedPassword = dialog.passwordField.getText().toString().trim();
				}
				// Command 8 is queued once the credentials are in Prefs, and then the screen
				// closes with result 0.
				ForcedCommands.queueCommand(this.dialog, 8, true);
				dialog.finishLogon(false);
			}
		}
	}

	static final class RememberUserListener implements CompoundButton.OnCheckedChangeListener
	{
		final UILogonDialog dialog;

		RememberUserListener(UILogonDialog dialog)
		{
			this.dialog = dialog;
		}
		public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (!isChecked)
			{
				this.dialog.rememberPassBox.setChecked(false);
				this.dialog.rememberPassBox.setEnabled(false);
			}
			else this.dialog.rememberPassBox.setEnabled(true);
		}
	}

	static final class AlertOkListener
		implements DialogInterface.OnClickListener
	{
		final UILogonDialog dialog;

		AlertOkListener(UILogonDialog dialog)
		{
			this.dialog = dialog;
		}
		public final void onClick(DialogInterface dialog, int which) {
		}
	}
}
