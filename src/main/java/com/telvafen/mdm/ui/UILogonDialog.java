package com.telvafen.mdm.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.telvafen.mdm.R;
import com.telvafen.mdm.network.Prefs;

/**
 * Logon screen. OK stores or caches the entered credentials according to the two boxes, queues a
 * command and closes the screen.
 */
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
		// Both boxes start checked. The branch below only ever checks them again, so they stay
		// checked even when no username is saved.
		rememberUserBox.setChecked(true);
		rememberPassBox.setChecked(true);
		
		okButton = (Button) findViewById(R.id.lgn_btn_ok);
		okButton.setOnClickListener(new UILogonDialog$1(this));
		rememberUserBox.setOnCheckedChangeListener(new UILogonDialog$2(this));
		
		// When "diffuser" is set, start with empty fields instead of the saved username and password
		if (getIntent().getBooleanExtra("diffuser", false)) {
			usernameField.setText("");
			passwordField.setText("");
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

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back reports the dialog as canceled before the default back handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishLogon(true);
		}
		
		return super.onKeyDown(keyCode, event);
	}

	
	/**
	 * Reports message type 6 as closed to DialogManager, passing 1 when canceled and 0 otherwise,
	 * then finishes.
	 */
	final void finishLogon(boolean canceled) {
		DialogManager.onDialogClosed(6, canceled ? 1 : 0);
		finish();
 	}
}
