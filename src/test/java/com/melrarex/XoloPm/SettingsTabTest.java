/*
 * Drives each settings row of the main screen end to end. open() sets the clock to local noon,
 * runs the first start and the service, and opens the activity; click() and press() work the row's
 * dialog. The assertions then read the stored preferences, the row's status text, and what the
 * running service did to Wi-Fi, Bluetooth, system settings, alarms and its notification. run()
 * advances the clock in one-second steps and drains every live looper, so delayed work in the
 * service fires in order. Each test must call open() first, because the helpers read the service
 * and activity it stores.
 */
package com.melrarex.XoloPm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The settings rows of the main screen, from the click on the row through the dialog to the
 * service's effect, on a phone whose first start wrote the defaults and whose clock reads noon.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTabTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
	private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
	/**
	 * Set by open(); modeMark() reads the service's last foreground notification through it.
	 */
	private ServiceController<PowerManagementService> service;
	private PowerSaverActivity activity;

	// first start (PmStartService writes the defaults), the running service and the main screen
	private void open(int level, String pref, boolean value) {
		long day = 24 * 3600 * 1000L;
		// now % day is the UTC time of day, so this is the offset that turns it into 12:00; at
		// 15:00 UTC it is (12h - 15h + 24h) % 24h = 21h.
		long noon = (12 * 3600 * 1000L - Calendar.getInstance().getTimeInMillis() % day + day) % day;
		// Folds the offset into (-12h, 12h] so it fits a time zone: 21h becomes 21h - 24h = -3h,
		// and 15:00 UTC then reads 12:00 local.
		TimeZone.setDefault(new SimpleTimeZone((int) (noon > day / 2 ? noon - day : noon), "Noon"));
		XoloPhone.play();
		XoloPhone.battery(level, 0);
		Robolectric.buildService(PmStartService.class, new Intent()).create().startCommand(0, 1);
		// Written after the first start so that its defaults do not overwrite the value the test
		// chose.
		if (pref != null) {
			sp.edit().putBoolean(pref, value).commit();
		}
		// Wi-Fi and Bluetooth on, brightness 200 and haptics 1 are the states the low-battery
		// tests expect to be turned down and later restored exactly.
		wifi.setWifiEnabled(true);
		BluetoothAdapter.getDefaultAdapter().enable();
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 200);
		Settings.System.putInt(app.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 1);
		// Started after the preferences are final, so the service reads the test's values.
		service = XoloPhone.startService();
		activity = Robolectric.buildActivity(PowerSaverActivity.class).setup().get();
		// Runs the work that setup posted to the main looper, so the rows show their status before
		// the first assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String status(int row) {
		return ((TextView) activity.findViewById(row).findViewById(R.id.si_status)).getText().toString();
	}

	private Dialog click(int row) {
		activity.findViewById(row).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Idling first lets the click's posted work show the dialog, so this returns the row's
		// dialog rather than an older one.
		return ShadowDialog.getLatestDialog();
	}

	private void press(Dialog dialog, int button) {
		dialog.findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	// the clock moves on in seconds; the main looper and the service's handler threads keep up
	private static void run(long ms) {
		// Whole seconds, rounded up: run(11000) makes 11 steps and run(1500) makes 2.
		for (long t = 0; t < ms; t += 1000) {
			ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				// Threads that have ended are skipped, since their loopers can no longer run
				// messages.
				if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
					shadowOf(looper).idle();
				}
			}
			// Idles the main looper again, because the handler threads may have posted results
			// back to it.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void screenOffUnconnected() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both Wi-Fi and mobile are marked disconnected, so no connection holds the radio on after
		// the screen goes off.
		for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					type, 0, true, NetworkInfo.State.DISCONNECTED));
		}
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// Eleven seconds pass so the service's screen-off handling has run before the caller
		// checks Wi-Fi.
		run(11000);
	}

	// the night-mode or low-battery mark in the service's notification
	private int modeMark() {
		// The notification's RemoteViews are inflated into a throwaway parent only to read one
		// view's visibility.
		View view = shadowOf(service.get()).getLastForegroundNotification().contentView.apply(app,
				new FrameLayout(app));
		return view.findViewById(R.id.pmnt_nm_lb_info).getVisibility();
	}

	private int setting(String name) {
		// -1 marks a setting that was never written.
		return Settings.System.getInt(app.getContentResolver(), name, -1);
	}

	@Test
	public void syncFrequencyPicksTheNextSync() {
		open(64, null, false);
		assertEquals("30 minutes", status(R.id.sf_sync_freq));
		Dialog dialog = click(R.id.sf_sync_freq);
		ListView list = (ListView) dialog.findViewById(R.id.sf_list);
		// Row 2 of the list is the one-hour entry, stored as 3600000 ms.
		list.performItemClick(list.getChildAt(2), 2, 2);
		press(dialog, R.id.ok);
		assertEquals("3600000", sp.getString("sync_frequency", null));
		assertTrue(sp.getBoolean("toggle_sync_frequency", false));
		assertEquals("1 hour", status(R.id.sf_sync_freq));

		// Screen-off time starts here: 11 s have passed when Wi-Fi is first seen off.
		screenOffUnconnected();
		assertFalse(wifi.isWifiEnabled());
		// 11 + 3580 = 3591 s is still short of the one-hour sync, so Wi-Fi stays off.
		run(3580 * 1000);
		assertFalse(wifi.isWifiEnabled());
		// 3591 + 30 = 3621 s passes the hour, and the sync turns Wi-Fi back on.
		run(30 * 1000);
		assertTrue(wifi.isWifiEnabled());
	}

	@Test
	public void syncFrequencyOffShowsDisabledAndKeepsWifi() {
		open(64, null, false);
		Dialog dialog = click(R.id.sf_sync_freq);
		((Switch) dialog.findViewById(R.id.sf_enable)).setChecked(false);
		press(dialog, R.id.ok);
		assertFalse(sp.getBoolean("toggle_sync_frequency", true));
		assertEquals("Disabled", status(R.id.sf_sync_freq));

		screenOffUnconnected();
		assertTrue(wifi.isWifiEnabled());
	}

	// drags a thumb of the bar from one half-hour step (0 = 18:00) to another
	private static void drag(View bar, int from, int to) {
		// The thumb's centre can travel only between half a thumb from each edge, so the track is
		// the bar width minus one thumb.
		int half = bar.getResources().getDrawable(R.drawable.seek_thumb).getIntrinsicWidth() / 2;
		int track = bar.getWidth() - 2 * half;
		// The touch lands exactly on the thumb now at step from, so that thumb is grabbed and not
		// the other one.
		float down = (int) (from / 48f * track) + half;
		// Lifts at the middle of step to, so rounding in the bar settles on to; step 34 is 18:00 +
		// 17 h = 11:00.
		float up = half + (to + 0.5f) * track / 48;
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, down, 10, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, up, 10, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, up, 10, 0));
	}

	@Test
	public void nightModeSetsStateAlarmAndNotification() {
		open(64, null, false);
		assertEquals("From 22:00 - till 07:00", status(R.id.sf_night_mode));
		assertEquals(View.GONE, modeMark());
		Dialog dialog = click(R.id.sf_night_mode);
		View bar = dialog.findViewById(R.id.thumb);
		// Step 8 is 18:00 + 4 h = 22:00, the default start.
		drag(bar, 8, 34); // start 22:00 -> 11:00
		// Step 26 is 18:00 + 13 h = 07:00 and step 38 is 13:00, stored as 13 x 60 = 780 minutes.
		drag(bar, 26, 38); // end 07:00 -> 13:00
		press(dialog, R.id.ok);
		assertEquals(660, sp.getInt("nightmode_start_time", -1));
		assertEquals(780, sp.getInt("nightmode_end_time", -1));
		assertTrue(sp.getBoolean("nightmode_checkbox", false));
		assertEquals("From 11:00 - till 13:00", status(R.id.sf_night_mode));

		// noon is inside the night: the mode is on until the end alarm at 13:00
		assertEquals(View.VISIBLE, modeMark());
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(
				(AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
		// With the clock at noon inside 11:00 to 13:00, the next alarm is the end of night mode
		// and not its start.
		assertEquals("EndNM", shadowOf(alarm.operation).getSavedIntent().getAction());
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.getTriggerAtMs());
		assertEquals(13, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(0, at.get(Calendar.MINUTE));
	}

	@Test
	public void lowBatteryModeAtThresholdAndRestoredAbove() {
		// open() writes toggle_battery false after the defaults, so the row starts as Disabled.
		open(64, "toggle_battery", false);
		assertEquals("Disabled", status(R.id.sf_low_bat));
		Dialog dialog = click(R.id.sf_low_bat);
		((Switch) dialog.findViewById(R.id.lb_enable)).setChecked(true);
		dialog.findViewById(R.id.percent_25).performClick();
		press(dialog, R.id.ok);
		assertTrue(sp.getBoolean("toggle_battery", false));
		assertFalse(sp.getBoolean("lb_exclue_bt_", true));
		assertEquals(25, sp.getInt("low_battery_threshold", -1));
		assertEquals("Enabled", status(R.id.sf_low_bat));

		// 25 equals the threshold; the mode turns on at the threshold itself, not only below it.
		XoloPhone.battery(25, 0);
		run(1000);
		assertFalse(wifi.isWifiEnabled());
		assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
		// Brightness drops from the 200 set by open() to 20, and haptics from 1 to 0.
		assertEquals(20, setting(Settings.System.SCREEN_BRIGHTNESS));
		assertEquals(0, setting(Settings.System.HAPTIC_FEEDBACK_ENABLED));
		assertEquals(View.VISIBLE, modeMark());
		assertEquals("Activated", status(R.id.sf_restore));

		// One point above the threshold ends the mode and puts back the values saved when it
		// began.
		XoloPhone.battery(26, 0);
		run(1000);
		assertTrue(wifi.isWifiEnabled());
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
		assertEquals(200, setting(Settings.System.SCREEN_BRIGHTNESS));
		assertEquals(1, setting(Settings.System.HAPTIC_FEEDBACK_ENABLED));
		assertEquals(View.GONE, modeMark());
		assertEquals("Disabled", status(R.id.sf_restore));
	}

	@Test
	public void restoreEndsLowBatteryMode() {
		open(64, null, false);
		Dialog dialog = click(R.id.sf_restore);
		// The restore button is hidden while the low-battery mode is not active.
		assertEquals(View.GONE, dialog.findViewById(R.id.restore).getVisibility());
		press(dialog, R.id.cancel);

		// 15 is below the default threshold, which the earlier level of 64 did not reach, so the
		// mode turns on with the defaults alone.
		XoloPhone.battery(15, 0);
		run(1000);
		assertFalse(wifi.isWifiEnabled());
		assertEquals("Activated", status(R.id.sf_restore));
		// The restore button ends the mode by hand while the battery is still at 15.
		press(click(R.id.sf_restore), R.id.restore);
		run(1000);
		assertTrue(wifi.isWifiEnabled());
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
		assertEquals(200, setting(Settings.System.SCREEN_BRIGHTNESS));
		assertEquals(View.GONE, modeMark());
		assertEquals("Disabled", status(R.id.sf_restore));
	}
}
