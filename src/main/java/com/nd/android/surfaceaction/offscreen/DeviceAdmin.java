package com.nd.android.surfaceaction.offscreen;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device admin receiver of this app. Its grant lets DeviceAdminHelper call lockNow, and removing
 * the last widget drops it again.
 */
public class DeviceAdmin extends DeviceAdminReceiver {
}
