/*
 * Locks the screen through the device policy service when this app is an active device
 * administrator, and otherwise asks the user to grant that role. Both lockScreen and removeAdmin
 * fetch the policy service and admin component lazily on first use. lockScreen clears them again
 * after a lock, so the next call fetches them anew. Locking is skipped when the process runs under
 * the monkey test tool.
 */
package com.nd.android.surfaceaction.offscreen;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * There is one shared instance. A getInstance call with another context makes it again for that
 * context, so a finished activity is not used.
 */
public final class DeviceAdminHelper {
	
	private static DeviceAdminHelper instance = null;
	
	private Context context;
	private DevicePolicyManager devicePolicyManager = null;
	private ComponentName adminComponent = null;
	
	private DeviceAdminHelper(Context context) {
		this.context = context;
	}
	
	public static DeviceAdminHelper getInstance(Context context) {
		// Contexts are compared by reference, so any different context, even another instance of
		// the same activity, replaces the shared helper.
		if (instance == null || instance.context != context) {
			instance = new DeviceAdminHelper(context);
		}
		return instance;
	}
	
	public final void lockScreen() {
		if (this.adminComponent == null) {
			this.adminComponent = new ComponentName(context, DeviceAdmin.class);
			this.devicePolicyManager = (DevicePolicyManager) context
					.getSystemService(Context.DEVICE_POLICY_SERVICE);
		}
		if (devicePolicyManager.isAdminActive(adminComponent)) {
			if (!isMonkey(context)) {
				devicePolicyManager.lockNow();
				// Both are dropped so the next call rebuilds them from the current context.
				adminComponent = null;
				devicePolicyManager = null;
			}

		} else {
			// Ask the user to activate this app as device administrator
			Intent i = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
			i.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
			// The grant screen can only be started from an Activity; from any other context an
			// inactive admin leaves lockScreen doing nothing.
			if (context instanceof Activity) {
				((Activity) context).startActivityForResult(i, 0);
			}
		}
	}
	
	public boolean isMonkey(Context context) {
		boolean isMonkey = ActivityManager.isUserAMonkey();
		if (isMonkey) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(context);
			dialog.setMessage("is monkey");
			dialog.setPositiveButton("OK", null);
			dialog.show();
		}
		return isMonkey;
	}
	
	public final void removeAdmin() {
		if (this.adminComponent == null) {
			this.adminComponent = new ComponentName(context, DeviceAdmin.class);
			this.devicePolicyManager = (DevicePolicyManager) context
					.getSystemService(Context.DEVICE_POLICY_SERVICE);
		}
		if (devicePolicyManager.isAdminActive(adminComponent)) {
			devicePolicyManager.removeActiveAdmin(adminComponent);
		}
	}
	
}
