/*
 * Receives the system's device-admin callbacks. Enable and disable events are passed on to
 * AdminReceiverIntentService, which does the work off the broadcast. Disable requests and password
 * changes are answered here.
 */
package com.telvafen.mdm.receivers;

import android.annotation.TargetApi;
import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import com.telvafen.mdm.R;
import com.telvafen.mdm.network.AdminPolicy;
import com.telvafen.mdm.ui.NotificationHelper;

@TargetApi(8)
public class AdminReceiver extends DeviceAdminReceiver
{
	@Override
	public void onDisabled(Context context, Intent intent)
	{
		// Forwarding reuses the received intent, so the service sees the same admin action string.
		AdminReceiverIntentService.forwardIntent(context, intent);
		super.onDisabled(context, intent);
	}

	@Override
	public void onEnabled(Context context, Intent intent)
	{
		AdminReceiverIntentService.forwardIntent(context, intent);
		super.onEnabled(context, intent);
	}

	@Override
	public CharSequence onDisableRequested(Context context, Intent intent)
	{
		// The system shows this text in the confirmation it displays before admin rights are
		// removed.
		return context.getString(R.string.admin_disable_warn);
	}

	@Override
	public void onPasswordChanged(Context context, Intent intent)
	{
		super.onPasswordChanged(context, intent);
		// The password-change notification is raised only when AdminPolicy.isPasswordSufficient
		// returns true, after the base handler has run.
		if (AdminPolicy.isPasswordSufficient(context))
		{
			NotificationHelper.requestPasswordChange(context);
		}
	}
}
