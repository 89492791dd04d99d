package com.telvafen.mdm.ui;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.telvafen.mdm.R;
import com.telvafen.mdm.receivers.AdminReceiver;

/**
 * Activates device admin rights for the agent.
 */
public class UIActivateAdmin extends AnalyticsActivity {

	/**
	 * ID used to identify the dialog ID this dialog is launched from.
	 */
	private int dialogId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (savedInstanceState == null) {
			dialogId = getIntent().getIntExtra("dialogID", -1);
		} else {
			dialogId = savedInstanceState.getInt("dialogID", -1);
		}
		
		final ComponentName comp = new ComponentName(this, AdminReceiver.class);
		final Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, comp);
		intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.admin_description));
		
		// A screen recreated with its state already asked; its result still comes to onActivityResult.
		if (savedInstanceState == null) {
			startActivityForResult(intent, 0);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Persist dialog ID over a possible Android activity restart.
		outState.putInt("dialogID", dialogId);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean isAdmin = resultCode == Activity.RESULT_OK ? true : false;
		DialogManager.setDialogResult(dialogId, isAdmin);
		DialogManager.onDialogClosed(
				14, dialogId);
		finish();
		super.onActivityResult(requestCode, resultCode, data);
	}
	
}
