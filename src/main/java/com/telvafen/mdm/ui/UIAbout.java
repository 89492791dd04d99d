package com.telvafen.mdm.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telvafen.mdm.R;
import com.telvafen.mdm.util.ViewUtils;

public class UIAbout extends AnalyticsActivity implements View.OnClickListener 
{
	private TextView txtVersion; 
	private TextView txtCpyRight; 
	private TextView txtSalesWebsite2;
	

	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.abtAbout));
		setContentView(R.layout.uiabout);

		// Setup views
		txtVersion 			= (TextView) findViewById(R.id.txtVersion);
		txtCpyRight 		= (TextView) findViewById(R.id.txtCpyRight);
		txtSalesWebsite2 	= (TextView) findViewById(R.id.txtSalesWebsite2);	

		// This value is formatted into R.string.version, trailing space included.
		String appVersion = "8.1.817 ";
		int RelYear = 2015;
		
		txtVersion.setText(String.format(getString(R.string.version), appVersion));
		txtCpyRight.setText(String.format(getString(R.string.cpyRight), RelYear));
		txtSalesWebsite2.setOnClickListener(this);
		
	}

	public void onClick(View v) {
		
		// Only the sales website view registers this listener, so any other id falls through with
		// no action.
		switch(v.getId())
		{

			case R.id.txtSalesWebsite2:
			{
				String uri = "http://" + txtSalesWebsite2.getText().toString();
				ViewUtils.openUrl(this, uri, "about");
				break;
			}
		}
	}
}
