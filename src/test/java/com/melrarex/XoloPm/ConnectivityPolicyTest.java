/*
 * Each test builds the device with phone, sends screen-off, unlock or connectivity broadcasts,
 * steps time with advance, and checks the Wi-Fi and mobile-data states and the entries saved in
 * "UserConnPref". phone reads the service's private mConnLooper by reflection; advance idles that
 * looper and stopConnThread quits it after each test. The restarted field is read by phone to
 * choose the restart path, and bytes carries the running traffic total across advance calls.
 */
package com.melrarex.XoloPm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;

/**
 * The service's connectivity policy, driven by screen and unlock broadcasts with the
 * main looper and the service's connection thread advanced by time.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityPolicyTest {
	/**
	 * The value is in seconds; phone stores it in the preference in milliseconds, as "900000".
	 */
	private static final int SYNC_S = 900; // sync_frequency 15 minutes

	private Application app;
	private WifiManager wifi;
	private TelephonyManager phone;
	private ConnectivityManager cm;
	private Looper connLooper;
	private ServiceController<PowerManagementService> service;
	/**
	 * A test sets this before calling phone to take the system-restart path.
	 */
	private boolean restarted;
	/**
	 * A running received-byte total fed to ShadowTrafficStats; advance adds the per-second traffic
	 * to it.
	 */
	private int bytes = 1000;

	@After
	public void stopConnThread() {
		// Quits the connection looper read in phone so its thread does not carry over into the
		// next test.
		connLooper.quitSafely();
	}

	@Test
	public void screenOffSavesPreferenceAndDisconnectsAfter10s() throws Exception {
		phone(false, 64);
		screenOff();
		// After 9 seconds both radios are still on; the tenth second turns both off, which pins
		// the delay at 10 s.
		advance(9, 0);
		assertTrue(wifi.isWifiEnabled() && phone.isDataEnabled());
		advance(1, 0);
		assertFalse(wifi.isWifiEnabled());
		assertFalse(phone.isDataEnabled());
		assertEquals("enable", app.getSharedPreferences("UserConnPref", 0).getString("conpref0", null));
		assertEquals("enable", app.getSharedPreferences("UserConnPref", 0).getString("conpref1", null));
	}

	@Test
	public void screenOffWatchesTrafficBeforeDisconnecting() throws Exception {
		phone(false, 64);
		connect(ConnectivityManager.TYPE_WIFI);
		screenOff();
		// At 50000 bytes a second, both radios stay on for 70 s, well past the 10 s delay; 60
		// quiet seconds then turn both off.
		advance(70, 50000);
		assertTrue(wifi.isWifiEnabled() && phone.isDataEnabled());
		advance(60, 0);
		assertFalse(wifi.isWifiEnabled() || phone.isDataEnabled());
	}

	@Test
	public void syncReconnectsWifiAndDisconnectsWhenIdle() throws Exception {
		phone(false, 64);
		screenOff();
		// 10 s to disconnect plus SYNC_S - 1 stops one second before the sync; the next second
		// turns Wi-Fi back on.
		advance(10 + SYNC_S - 1, 0);
		assertFalse(wifi.isWifiEnabled());
		advance(1, 0);
		assertTrue(wifi.isWifiEnabled());
		connect(ConnectivityManager.TYPE_WIFI);
		// While Wi-Fi is connected and busy, mobile data stays off. Once traffic stops for 60 s,
		// Wi-Fi goes off too.
		advance(60, 50000);
		assertTrue(wifi.isWifiEnabled());
		assertFalse(phone.isDataEnabled());
		advance(60, 0);
		assertFalse(wifi.isWifiEnabled());
	}

	@Test
	public void syncFallsBackToMobileDataAndStopsWithoutConnectivity() throws Exception {
		phone(false, 64);
		screenOff();
		// At sync time only Wi-Fi comes on. After 15 s without a connection, mobile data is tried,
		// and 10 s later, still with nothing connected, both are off.
		advance(10 + SYNC_S, 0);
		assertTrue(wifi.isWifiEnabled() && !phone.isDataEnabled());
		advance(15, 0);
		assertTrue(phone.isDataEnabled());
		advance(10, 0);
		assertFalse(wifi.isWifiEnabled() || phone.isDataEnabled());
	}

	@Test
	public void unlockRestoresPreferenceAndCancelsSync() throws Exception {
		phone(false, 64);
		screenOff();
		advance(10, 0);
		unlock();
		advance(1, 0);
		assertTrue(wifi.isWifiEnabled() && phone.isDataEnabled());
		// Staying on through a full sync period plus a minute shows that no sync-driven disconnect
		// remains scheduled after unlock.
		advance(SYNC_S + 60, 0);
		assertTrue(wifi.isWifiEnabled() && phone.isDataEnabled());
	}

	@Test
	public void nightModeDisconnectsWithoutSync() throws Exception {
		// The night window runs from an hour ago to an hour ahead, so it covers now. Both radios
		// go off at 10 s and stay off past a full sync period.
		phone(true, 64);
		screenOff();
		advance(10, 0);
		assertFalse(wifi.isWifiEnabled() || phone.isDataEnabled());
		advance(SYNC_S + 5, 0);
		assertFalse(wifi.isWifiEnabled() || phone.isDataEnabled());
	}

	@Test
	public void lowBatteryModeKeepsRadioTheUserTurnedOn() throws Exception {
		// At level 10 Wi-Fi is off within a second. After the user turns it back on, it survives
		// screen-off and 20 s, twice the usual delay.
		phone(false, 10);
		advance(1, 0);
		assertFalse(wifi.isWifiEnabled());
		wifi.setWifiEnabled(true);
		screenOff();
		advance(20, 0);
		assertTrue(wifi.isWifiEnabled());
	}

	@Test
	public void restartBySystemWithTheScreenOffRestoresTheSavedPreferenceOnUnlock() throws Exception {
		restarted = true;
		phone(false, 64);
		advance(10, 0);
		unlock();
		advance(1, 0);
		assertTrue(wifi.isWifiEnabled() && phone.isDataEnabled());
	}

	@Test
	public void secondStartKeepsTheUsersWifiSleepPolicyForDestroy() throws Exception {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		Settings.System.putInt(cr, Settings.System.WIFI_SLEEP_POLICY, Settings.Global.WIFI_SLEEP_POLICY_DEFAULT);
		phone(false, 64);
		// A second start command with startId 2 must keep the sleep policy saved from the first
		// start, so destroy restores DEFAULT and not NEVER.
		service.startCommand(0, 2);
		assertEquals(Settings.Global.WIFI_SLEEP_POLICY_NEVER, Settings.System.getInt(cr, Settings.System.WIFI_SLEEP_POLICY));
		service.destroy();
		assertEquals(Settings.Global.WIFI_SLEEP_POLICY_DEFAULT, Settings.System.getInt(cr, Settings.System.WIFI_SLEEP_POLICY));
	}

	// Wi-Fi and mobile data on, nothing connected, sync every 15 minutes; night mode from an hour
	// ago to an hour ahead, or off; the service started, or restarted by the system (no intent)
	// with the screen off after its policy had saved the preference and disconnected.
	private void phone(boolean nightMode, int batteryLevel) throws Exception {
		XoloPhone.play();
		app = RuntimeEnvironment.getApplication();
		Calendar now = Calendar.getInstance();
		// Minute of the day. At 00:30 the minute is 30, the start is (30 + 1380) % 1440 = 1410
		// (23:30) and the end is 90 (01:30), so the window wraps past midnight.
		int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("nightmode_checkbox", nightMode)
				.putInt("nightmode_start_time", (minute + 1380) % 1440)
				.putInt("nightmode_end_time", (minute + 60) % 1440)
				.putBoolean("toggle_sync_frequency", true)
				.putString("sync_frequency", String.valueOf(SYNC_S * 1000)).commit();
		phone = app.getSystemService(TelephonyManager.class);
		// Maps the default data subscription to this same TelephonyManager, so lookups by that
		// subscription see the data state set here.
		shadowOf(phone).setTelephonyManagerForSubscriptionId(
				SubscriptionManager.getDefaultDataSubscriptionId(), phone);
		phone.setDataEnabled(true);
		wifi = app.getSystemService(WifiManager.class);
		wifi.setWifiEnabled(true);
		cm = app.getSystemService(ConnectivityManager.class);
		// Both networks start disconnected, so nothing counts as connected until connect is
		// called.
		network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED);
		network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.DISCONNECTED);
		ShadowTrafficStats.setTotalRxBytes(bytes);
		XoloPhone.battery(batteryLevel, 0);
		// Restart path: the preference stored with both entries set to "enable", both radios off,
		// a non-interactive screen, and onStartCommand with a null intent.
		if (restarted) {
			app.getSharedPreferences("UserConnPref", 0).edit().putString("conpref0", "enable")
					.putString("conpref1", "enable").commit();
			wifi.setWifiEnabled(false);
			phone.setDataEnabled(false);
			shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
			service = Robolectric.buildService(PowerManagementService.class).create();
			service.get().onStartCommand(null, 0, 1);
		} else {
			service = XoloPhone.startService();
		}
		// Reads the private field by name; renaming it in the service breaks every test at this
		// line.
		Field field = PowerManagementService.class.getDeclaredField("mConnLooper");
		field.setAccessible(true);
		connLooper = (Looper) field.get(service.get());
	}

	private NetworkInfo network(int type, NetworkInfo.State state) {
		// The DetailedState is picked by the State's name, which works for DISCONNECTED and
		// CONNECTED since both enums have those names.
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()),
				type, 0, true, state);
		shadowOf(cm).setNetworkInfo(type, info);
		return info;
	}

	// the device's part: the network comes up and says so
	private void connect(int type) {
		// The shadow's network info is updated first and the same object rides on the broadcast,
		// so both sources agree.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(
				ConnectivityManager.EXTRA_NETWORK_INFO, network(type, NetworkInfo.State.CONNECTED)));
	}

	private void unlock() {
		shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(true);
		// The screen is marked interactive before SCREEN_ON and then USER_PRESENT arrive, in the
		// order a real unlock sends them.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
	}

	private void screenOff() {
		shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
	}

	// second by second, with bytesPerSecond of traffic; messages go back and forth between the
	// main looper (PmConnectivityManager) and the connection thread (the service's policy)
	private void advance(int seconds, int bytesPerSecond) {
		for (int s = 0; s < seconds; s++) {
			bytes += bytesPerSecond;
			ShadowTrafficStats.setTotalRxBytes(bytes);
			// Each pass moves the main clock by one second, then gives messages three round trips
			// between the connection thread and the main looper.
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			for (int hop = 0; hop < 3; hop++) {
				shadowOf(connLooper).idle();
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
	}
}
