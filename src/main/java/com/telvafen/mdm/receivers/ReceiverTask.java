package com.telvafen.mdm.receivers;

import android.content.Context;
import android.content.Intent;

/**
 * A base class for tasks to be executed by different
 * receivers.
 * 
 * This class just carries the Android context and intent
 * for the task.
 */
public abstract class ReceiverTask implements Runnable {

	protected Context context;
	protected Intent intent;
	
	public final void setIntent(Intent intent) {
		this.intent = intent;
	}
	
	public final void setContext(Context ctx) {
		context = ctx;
	}
	
}
