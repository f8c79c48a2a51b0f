/*
 * Turns the screen off when started. On API level 8 and later it uses DeviceAdminHelper, or with
 * the "unlock" extra removes the admin grant instead. On older levels it shows an invisible,
 * untouchable, zero-brightness window and sets the system screen-off timeout to 0, then restores
 * the saved timeout and finishes in onPause.
 */
package com.nd.android.surfaceaction.offscreen;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.WindowManager;

public class OneKeyOffScreenActivity extends Activity {

	private boolean newSdk = false;
	private int savedScreenTimeout;
	private Handler finishHandler = new FinishHandler(this);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// ECLAIR_MR1 is API level 7, so newSdk means level 8 or above, where the device policy API
		// exists.
		newSdk = Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1;
		if (!newSdk) {
			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.alpha = 0;
			params.screenBrightness = 0;
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().setAttributes(params);
			
			try {
				savedScreenTimeout = Settings.System.getInt(
	                    getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
				Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0);
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
				// If the setting is missing, savedScreenTimeout keeps its default 0, so onPause
				// writes 0 back.
				Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0);
			}
		} else {
			
			if (getIntent().getBooleanExtra("unlock", false)) {
				DeviceAdminHelper.getInstance(this).removeAdmin();
				finish();
			} else {
				DeviceAdminHelper.getInstance(this).lockScreen();
				finish();
			}
		}
		
		// This still runs after finish(), because finish only schedules the activity's end.
		super.onCreate(savedInstanceState);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	protected void onPause() {
		super.onPause();
		if (!newSdk) {
			Settings.System.putInt(getContentResolver(),
					Settings.System.SCREEN_OFF_TIMEOUT, savedScreenTimeout);
			finish();
		}
	}
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	
}
