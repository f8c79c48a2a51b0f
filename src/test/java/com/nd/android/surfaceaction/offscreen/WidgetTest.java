/*
 * Robolectric tests that drive the widget's configure screen, update broadcast, tap-to-lock
 * activity and delete path against shadowed system services. setUp clears the shared static monkey
 * flag and fetches the shadows every test reads. The helpers bind widget ids, build the two
 * activities and read the screen-off timeout. Each test sends in intents or broadcasts, idles the
 * main looper where a receiver must run, and asserts on started activities, result codes, remote
 * views and keyguard state.
 */
package com.nd.android.surfaceaction.offscreen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.view.WindowManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.MonkeyActivityManager.class)
public class WidgetTest {
	/** Plays a monkey test run: Robolectric's own shadow always answers false. */
	@Implements(ActivityManager.class)
	public static class MonkeyActivityManager extends ShadowActivityManager {
		/**
		 * Static because the shadowed isUserAMonkey is static; tests set it, and setUp resets it.
		 */
		static boolean monkey;

		@Implementation
		protected static boolean isUserAMonkey() {
			return monkey;
		}
	}

	private Application app;
	private ShadowAppWidgetManager widgets;
	private DevicePolicyManager dpm;
	private KeyguardManager keyguard;
	private ComponentName admin;

	@Before
	public void setUp() {
		// A static value outlives a test, so a run that leaves it true would turn every later tap
		// into the dialog case.
		MonkeyActivityManager.monkey = false;
		app = RuntimeEnvironment.getApplication();
		widgets = shadowOf(AppWidgetManager.getInstance(app));
		dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
		keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
		admin = new ComponentName(app, DeviceAdmin.class);
	}

	private int bindWidget(int id) {
		// The shadow hands out drawn views for an id only once that id is bound to a provider, so
		// getViewFor depends on this binding.
		widgets.bindAppWidgetId(id, new ComponentName(app, OffScreenAppwidgetProvider.class));
		return id;
	}

	private Activity configure(Intent intent) {
		// setup runs the activity through to resume so its buttons can be clicked. offScreen stops
		// after create, because the asserted outcome (finish, admin request, lock) is already
		// settled there.
		return Robolectric.buildActivity(AlertConfigureActivity.class, intent).setup().get();
	}

	private Activity offScreen(Intent intent) {
		return Robolectric.buildActivity(OneKeyOffScreenActivity.class, intent).create().get();
	}

	private int timeout() {
		// Returns -1 when the setting is absent, which no assertion here expects.
		return Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);
	}

	@Test
	public void configureOkDrawsWidgetAndReturnsId_cancelAndMissingIdCloseScreen() {
		int id = bindWidget(7);
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		Activity ok = configure(intent);
		ok.findViewById(R.id.btnok).performClick();
		assertTrue(ok.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(ok).getResultCode());
		assertEquals(id, shadowOf(ok).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertNotNull(widgets.getViewFor(id).findViewById(R.id.off_screen_4x1_tv));

		Activity cancel = configure(intent);
		cancel.findViewById(R.id.btncancel).performClick();
		assertTrue(cancel.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancel).getResultCode());

		// With no EXTRA_APPWIDGET_ID the screen closes at once and shows the reinstall toast.
		assertTrue(configure(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)).isFinishing());
		assertEquals(app.getString(R.string.reinstall), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void updateBroadcastDrawsEachWidgetAndTapStartsOffScreen() {
		int[] ids = { bindWidget(1), bindWidget(2) };
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
		// Broadcast delivery is queued on the main looper, so the provider has drawn nothing until
		// the looper is idled.
		ShadowLooper.idleMainLooper();
		for (int id : ids) {
			assertEquals(R.layout.one_key_off_screen_1x1, widgets.getViewFor(id).getSourceLayoutResId());
		}
		// The 1x1 layout holds the off_screen_4x1_tv view, and clicking it fires the intent that
		// starts OneKeyOffScreenActivity.
		widgets.getViewFor(ids[1]).findViewById(R.id.off_screen_4x1_tv).performClick();
		assertEquals(OneKeyOffScreenActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void tapLocksWhenAdminActive_asksForAdminOtherwise_skipsLockForMonkey() {
		Intent tap = new Intent(app, OneKeyOffScreenActivity.class);
		Activity noAdmin = offScreen(tap);
		// With no active admin, the first tap asks for ACTION_ADD_DEVICE_ADMIN naming DeviceAdmin,
		// then finishes.
		Intent request = shadowOf(noAdmin).getNextStartedActivityForResult().intent;
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
		assertEquals(admin, request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
		assertTrue(noAdmin.isFinishing());
		// A second tap asks again, since a refusal is not remembered.
		Activity secondTap = offScreen(tap);
		assertNotNull(shadowOf(secondTap).getNextStartedActivityForResult());

		shadowOf(dpm).setActiveAdmin(admin);
		// With the admin active, a monkey run gets a dialog instead of a lock, so the keyguard
		// stays unlocked.
		MonkeyActivityManager.monkey = true;
		offScreen(tap);
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(keyguard.isKeyguardLocked());

		MonkeyActivityManager.monkey = false;
		// A normal run locks and finishes, which the shadow reports as both keyguard-locked and
		// device-locked.
		assertTrue(offScreen(tap).isFinishing());
		assertTrue(keyguard.isKeyguardLocked());
		assertTrue(keyguard.isDeviceLocked());
	}

	@Test
	public void removingWidgetDropsActiveAdmin_andDoesNothingWithoutOne() {
		shadowOf(dpm).setActiveAdmin(admin);
		// Id 3 was never bound, so deletion does not need a known widget.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.setClass(app, OffScreenAppwidgetProvider.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 3));
		ShadowLooper.idleMainLooper();
		// The provider answers deletion by starting the activity with the unlock extra. NEW_TASK
		// is set because the start comes from a receiver, not an activity.
		Intent unlock = shadowOf(app).getNextStartedActivity();
		assertTrue(unlock.getBooleanExtra("unlock", false));
		assertTrue((unlock.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertTrue(offScreen(unlock).isFinishing());
		assertFalse(dpm.isAdminActive(admin));

		// Once the admin is gone, a repeat run finishes without starting anything.
		Activity again = offScreen(unlock);
		assertTrue(again.isFinishing());
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void oldSdkDarkensWindowAndZeroesTimeoutUntilPause() {
		int sdk = Build.VERSION.SDK_INT;
		// Forcing SDK 7 selects the old window-darkening path. The finally block restores it
		// because the static field would otherwise leak into later tests.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 7);
		try {
			// A known 30000 ms value lets the test check that pause puts it back.
			Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 30000);
			ActivityController<OneKeyOffScreenActivity> dark =
					Robolectric.buildActivity(OneKeyOffScreenActivity.class).setup();
			WindowManager.LayoutParams params = dark.get().getWindow().getAttributes();
			assertEquals(0f, params.alpha, 0f);
			assertEquals(0f, params.screenBrightness, 0f);
			int flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_FULLSCREEN;
			assertEquals(flags, params.flags & flags);
			assertEquals(0, timeout());
			dark.pause();
			assertEquals(30000, timeout());
			assertTrue(dark.get().isFinishing());

			// When no timeout is stored, pause leaves the zero in place instead of restoring a
			// value.
			Settings.System.putString(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, null);
			Robolectric.buildActivity(OneKeyOffScreenActivity.class).setup().pause();
			assertEquals(0, timeout());
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}
}
