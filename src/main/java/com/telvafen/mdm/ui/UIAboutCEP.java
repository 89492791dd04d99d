/*
 * Screen that shows one string resource, rendered from HTML, in a single text view.
 */
package com.telvafen.mdm.ui;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.telvafen.mdm.R;

public class UIAboutCEP extends AnalyticsActivity 
{
	private TextView txtInfo;

	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_cep);

		txtInfo = (TextView) findViewById(R.id.txtInfo);
		// Without this movement method, links in the rendered HTML would not respond to taps.
		txtInfo.setMovementMethod(LinkMovementMethod.getInstance());
		txtInfo.setText(Html.fromHtml(getString(R.string.cep_information)));
	}
}
