package com.nd.android.surfaceaction.offscreen;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

/**
 * Configuration screen shown when the widget is placed. OK draws the widget and returns its id to
 * the host, while Cancel only closes the screen.
 */
public class AlertConfigureActivity extends Activity implements View.OnClickListener {
	private int widgetId;

	@Override
	public  void onClick(View v)	{
		switch (v.getId()) {
			case R.id.btnok: {
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
				// Draw the widget here, because the host does not send an update for a widget
				// added through a configure activity.
				OffScreenAppwidgetProvider.updateWidget(this,
						appWidgetManager, this.widgetId);

				// Make sure we pass back the original appWidgetId
				Intent resultValue = new Intent();
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, this.widgetId);
				setResult(RESULT_OK, resultValue);
			}
			// falls through: OK also closes the activity
			case R.id.btncancel: {
				// Cancel sets no result, so the host gets RESULT_CANCELED and does not keep the
				// widget.
				finish();
			} break;
		}
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alert);
		
	    View btnOK = findViewById(R.id.btnok);
	    btnOK.setOnClickListener(this);
	    
	    View btnCancel = findViewById(R.id.btncancel);
	    btnCancel.setOnClickListener(this);
	    
		// Find the widget id from the intent.
		Intent intent = getIntent();
		this.widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);
		
		// If they gave us an intent without the widget id, just bail.
		if (widgetId==AppWidgetManager.INVALID_APPWIDGET_ID) {
			// Without an id there is nothing to configure, so the screen closes after the message.
			Toast.makeText(this, R.string.reinstall, Toast.LENGTH_SHORT).show();
			finish();
		}
	}
}
