/*
 * Checks how the app reacts to boot, airplane mode, tethering, starts of PmStartService and the
 * action-bar power switch. Each event is sent as a broadcast or a service command and the main
 * looper is idled; the test then reads the exception code stored under EXCEPTION, the services
 * started since the last started() call, and which screen the activity shows. The stored code is 1
 * for airplane mode, 2 for a hotspot, 3 for USB tethering and 0 for none, and the service is
 * restarted only when it returns to 0. started() drains the started-service queue, so each call
 * sees only starts made after the previous one.
 */
package com.melrarex.XoloPm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

/** Boot, airplane mode, tethering, PmStartService and the power switch. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartupEventsTest.TetheringRegexs.class)
public class StartupEventsTest {
	/**
	 * Preference key for the code of the exception that keeps the power service off.
	 */
	private static final String EXCEPTION = "pm_status_due_to_exceptions_1";

	/** The device's tetherable interfaces: the host has no tethering service to ask. */
	@Implements(ConnectivityManager.class)
	public static class TetheringRegexs extends ShadowConnectivityManager {
		@Implementation
		protected String[] getTetherableUsbRegexs() {
			// rndis0 and usb0 match this list, so the tests expect code 3 when either is tethered.
			return new String[] { "usb\\d", "rndis\\d" };
		}

		@Implementation
		protected String[] getTetherableWifiRegexs() {
			// ap0 matches this list, so tethering it gives code 2, the hotspot screen.
			return new String[] { "wlan\\d", "ap\\d" };
		}
	}

	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		XoloPhone.play();
		XoloPhone.battery(64, 0);
		app = RuntimeEnvironment.getApplication();
		// Fetched after the phone is set up, the same store the app's default preferences use.
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// app statics outlive a test in Robolectric's sandbox: each test starts with the service down
		PowerManagementService.PMS_STATE = false;
	}

	@Test
	public void bootRecordsAirplaneModeAndStartsPmStartService() {
		airplaneMode(true);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		// Boot reads airplane mode already on and stores 1 before anything else starts.
		assertEquals(1, prefs.getInt(EXCEPTION, -1));
		// Nothing is tethered at boot, so the tethering state is stored as 0.
		assertEquals(0, prefs.getInt("pmbr_tethering_state", -1));
		assertTrue(started().contains(PmStartService.class.getName()));
	}

	@Test
	public void airplaneModeShowsExceptionScreenAndOffRestarts() {
		ServiceController<PowerManagementService> service = XoloPhone.startService();
		PowerSaverActivity activity = openActivity();
		// Drains the starts made during setup, so the later check sees only the restart.
		started();

		airplaneMode(true);
		assertEquals(1, prefs.getInt(EXCEPTION, -1));
		// Airplane mode stops the running service from inside the service.
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		assertExceptionScreen(activity, R.string.pm_exception_airplane_mode);

		airplaneMode(false);
		assertEquals(0, prefs.getInt(EXCEPTION, -1));
		// Back to 0, the service is started again and the tabs return.
		assertTrue(started().contains(PowerManagementService.class.getName()));
		assertTabs(activity);
	}

	@Test
	public void tetheringGivesExceptionAndNoneRestarts() {
		XoloPhone.startService();
		PowerSaverActivity activity = openActivity();
		started();

		tether("rndis0");
		// rndis0 matches the USB list, giving 3.
		assertEquals(3, prefs.getInt(EXCEPTION, -1));
		assertExceptionScreen(activity, R.string.pm_exception_usb_tethering);

		// An empty list means nothing is tethered any longer.
		tether();
		assertEquals(0, prefs.getInt(EXCEPTION, -1));
		assertTrue(started().contains(PowerManagementService.class.getName()));
		assertTabs(activity);

		tether("ap0");
		assertEquals(2, prefs.getInt(EXCEPTION, -1));
		assertExceptionScreen(activity, R.string.pm_exception_hot_spot);
	}

	@Test
	public void oneExceptionEndingKeepsTheOtherHeld() {
		tether("usb0");
		airplaneMode(true);
		// Airplane mode ends, but USB tethering still holds, so 3 is kept rather than 0.
		airplaneMode(false);
		assertEquals(3, prefs.getInt(EXCEPTION, -1));

		airplaneMode(true);
		tether();
		// Tethering ends, but airplane mode still holds, so the code becomes 1.
		assertEquals(1, prefs.getInt(EXCEPTION, -1));
		// started() is called here for the first time, so this proves no service start across the
		// whole sequence.
		assertFalse(started().contains(PowerManagementService.class.getName()));
	}

	@Test
	public void firstStartWritesDefaultsAndStartsServiceOnUnlock() {
		ServiceController<PmStartService> start = Robolectric
				.buildService(PmStartService.class, new Intent(app, PmStartService.class)).create().startCommand(0, 1);
		// With no stored values, the first start writes the defaults: night mode from 22 x 60 =
		// 1320 minutes and a 30-minute sync of 1800000 ms.
		assertTrue(prefs.getBoolean("toggle_powermanagement", false));
		assertEquals(22 * 60, prefs.getInt("nightmode_start_time", -1));
		assertEquals("1800000", prefs.getString("sync_frequency", null));
		// The first start waits for the unlock before it starts the service.
		assertFalse(started().contains(PowerManagementService.class.getName()));

		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		idle();
		// The unlock starts the service, after which PmStartService stops itself.
		assertTrue(started().contains(PowerManagementService.class.getName()));
		assertTrue(shadowOf(start.get()).isStoppedBySelf());
	}

	@Test
	public void laterStartFillsDefaultsAndStartsServiceUnlessExceptionHolds() {
		prefs.edit().putBoolean("toggle_powermanagement", true).putInt("low_battery_threshold", 25)
				.putInt(EXCEPTION, 2).commit();
		ServiceController<PmStartService> start = Robolectric
				.buildService(PmStartService.class, new Intent(app, PmStartService.class)).create().startCommand(0, 1);
		assertEquals(22 * 60, prefs.getInt("nightmode_start_time", -1));
		// Existing values are kept; only missing ones get defaults.
		assertEquals(25, prefs.getInt("low_battery_threshold", -1));
		// Code 2 still holds, so the service is not started, though the defaults are filled.
		assertFalse(started().contains(PowerManagementService.class.getName()));
		assertTrue(shadowOf(start.get()).isStoppedBySelf());

		prefs.edit().putInt(EXCEPTION, 0).commit();
		Robolectric.buildService(PmStartService.class, new Intent(app, PmStartService.class)).create()
				.startCommand(0, 2);
		assertTrue(started().contains(PowerManagementService.class.getName()));
	}

	@Test
	public void commandsRemoveNotificationsAndCheckUpdate() throws Exception {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = new Notification.Builder(app).setSmallIcon(R.drawable.ic_launcher).build();
		// Two notifications, so removing one by id can be told apart from removing all.
		nm.notify(124, n);
		nm.notify(7, n);
		ServiceController<PmStartService> remove = command(new Intent(app, PmStartService.class)
				.putExtra("cmd", "INTERNALREMOVE_NOTIFICATION").putExtra("notificationid", 124));
		assertNull(shadowOf(nm).getNotification(124));
		// Only id 124 goes; id 7 remains.
		assertEquals(1, shadowOf(nm).size());
		assertTrue(shadowOf(remove.get()).isStoppedBySelf());
		// Without a notificationid extra, every notification is removed.
		command(new Intent(app, PmStartService.class).putExtra("cmd", "INTERNALREMOVE_NOTIFICATION"));
		assertEquals(0, shadowOf(nm).size());

		// the running service asks for the check
		XoloPhone.startService();
		idle();
		Intent check = null;
		// Keeps the last matching intent; the other services started by the service are skipped.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			if ("INTERNALCHECK_UPDATE".equals(i.getStringExtra("cmd"))) {
				check = i;
			}
		}
		ServiceController<PmStartService> update = command(check);
		// The check runs off the main thread, so this polls up to 500 x 10 ms = 5 s for the
		// service to stop itself.
		for (int i = 0; i < 500 && !shadowOf(update.get()).isStoppedBySelf(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(shadowOf(update.get()).isStoppedBySelf());
	}

	@Test
	public void powerSwitchStopsAndStartsService() {
		XoloPhone.startService();
		PowerSaverActivity activity = openActivity();
		started();
		// The power switch is in the action bar's custom view, not in the content view.
		View power = activity.getActionBar().getCustomView().findViewById(R.id.ctrl_switch);

		power.performClick();
		idle();
		// The first click turns management off, stops the service and shows the off screen in
		// place of the tabs.
		assertFalse(prefs.getBoolean("toggle_powermanagement", true));
		assertEquals(PowerManagementService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pm_off_screen).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.pager).getVisibility());

		// The second click turns it back on, starts the service and brings the tabs back.
		power.performClick();
		idle();
		assertTrue(prefs.getBoolean("toggle_powermanagement", false));
		assertTrue(started().contains(PowerManagementService.class.getName()));
		assertTabs(activity);
	}

	// the phone's airplane mode: the host's Settings.System does not forward the key moved to Global
	private void airplaneMode(boolean on) {
		Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, on ? 1 : 0);
		Settings.System.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, on ? 1 : 0);
		// The state extra carries the new mode, as the framework's broadcast does.
		app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", on));
		idle();
	}

	// the framework's broadcast with the interfaces now tethered
	private void tether(String... active) {
		app.sendBroadcast(new Intent("android.net.conn.TETHER_STATE_CHANGED")
				.putStringArrayListExtra("activeArray", new ArrayList<String>(Arrays.asList(active))));
		idle();
	}

	private ServiceController<PmStartService> command(Intent intent) {
		// Start id 1 for each command; every call builds a new service instance.
		return Robolectric.buildService(PmStartService.class, intent).create().startCommand(0, 1);
	}

	private PowerSaverActivity openActivity() {
		PowerSaverActivity activity = Robolectric.buildActivity(PowerSaverActivity.class).setup().get();
		idle();
		// Every test that opens the activity expects the tabs at first, with no exception or off
		// screen.
		assertTabs(activity);
		return activity;
	}

	// class names of the services started since the last call
	private ArrayList<String> started() {
		ArrayList<String> names = new ArrayList<String>();
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			// Each drained intent is consumed, so the next call starts from an empty queue.
			names.add(i.getComponent().getClassName());
		}
		return names;
	}

	private static void assertExceptionScreen(PowerSaverActivity activity, int reason) {
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pm_execption_off_screen).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.pager).getVisibility());
		assertEquals(activity.getString(reason),
				((TextView) activity.findViewById(R.id.pm_execp_off_summary)).getText().toString());
	}

	private static void assertTabs(PowerSaverActivity activity) {
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pager).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.pm_execption_off_screen).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.pm_off_screen).getVisibility());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
