/*
 * Handles the enable and disable intents that AdminReceiver forwards, on the IntentService worker
 * thread. On disable, the lock state is marked off and a password-change notification is raised. A
 * new thread then runs forced command 3 when the agent isn't ready, and refreshes account data. On
 * enable, policies are applied, account data is refreshed, the lock state is marked on and another
 * service loop is requested.
 */
package com.telvafen.mdm.receivers;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.telvafen.mdm.network.AccountDataTask;
import com.telvafen.mdm.network.ForcedCommands;
import com.telvafen.mdm.network.SettingsSnapshot;
import com.telvafen.mdm.status.AgentState;
import com.telvafen.mdm.ui.NotificationHelper;

public class AdminReceiverIntentService extends IntentService
{
	public AdminReceiverIntentService()
	{
		super("Admin Receiver Service");
	}

	static void forwardIntent(Context context, Intent intent)
	{
		// Retargets the same intent object, keeping its action, so onHandleIntent can branch on
		// the admin action.
		intent.setClassName(context, AdminReceiverIntentService.class.getName());
		context.startService(intent);
	}

	@Override
	public final void onHandleIntent(Intent intent)
	{
		String action = intent.getAction();

		if (action.equals("android.app.action.DEVICE_ADMIN_DISABLED"))
		{
			AgentState.instance.statusData.lockState.setValue(false);

			NotificationHelper.requestPasswordChange(this);

			new Thread(new Runnable()
			{
				@Override
				public final void run()
				{
					if (!AgentState.instance.ready)
					{
						ForcedCommands.executeCommand(AdminReceiverIntentService.this, 3, true);
					}
					new AccountDataTask().execute(AdminReceiverIntentService.this, false, false);
				}
			}).start();
		}

		else if (action.equals("android.app.action.DEVICE_ADMIN_ENABLED"))
		{
			SettingsSnapshot.applyPolicies(this);
			new AccountDataTask().execute(this, true, false);
			AgentState.instance.statusData.lockState.setValue(true);
			AgentState.instance.requestServiceLoop();
		}
	}
}
