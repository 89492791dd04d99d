/*
 * Shows a message body and its sent time from the launching intent, closing through one button or
 * back; when the intent set threadCall, closing also updates AgentState and queues forced command
 * 9.
 */
package com.telvafen.mdm.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telvafen.mdm.R;
import com.telvafen.mdm.network.ForcedCommands;
import com.telvafen.mdm.status.AgentState;

public class UIMessage extends AnalyticsActivity {

	/**
	 * Read from the intent once in onCreate and cleared in finish, so the close side effects
	 * happen at most once per activity.
	 */
	private boolean threadCall;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.message);

		Bundle extras = getIntent().getExtras();
		threadCall = extras.getBoolean("threadCall", false);

		TextView bodyView = (TextView) findViewById(R.id.MsgBody);
		bodyView.setText(extras.getString("Body"));
		TextView timeView = (TextView) findViewById(R.id.MsgTime);
		// The Time extra is inserted into the sent_on format string as given, without parsing.
		timeView.setText(String.format(getString(R.string.sent_on),
				extras.getString("Time")));

		Button btn = (Button) findViewById(R.id.MsgButton01);
		btn.setOnClickListener(new CloseListener(this));
		btn.setText(getString(R.string.btn_close));
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	public void finish() {
		// Both the close button and back reach finish(), back twice, so these run once when
		// threadCall is set. The status goes back to 6 (message closed) before command 9 is queued.
		if (threadCall) {
			threadCall = false;
			AgentState.instance.setStatus(6);
			ForcedCommands.queueCommand(this, 9, true);
		}
		super.finish();

	}

	static final class CloseListener implements View.OnClickListener
	{
		final UIMessage message;

		CloseListener(UIMessage message)
		{
			this.message = message;
		}
		public final void onClick(View v) { this.message.finish(); }
	}
}
