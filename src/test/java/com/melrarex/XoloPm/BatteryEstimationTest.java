package com.melrarex.XoloPm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class BatteryEstimationTest {
	private static final String[] ROWS = { "2G talk time", "3G talk time", "Wi-Fi browsing",
			"3G browsing", "Audio playback", "Video playback", "Standby" };

	@Test
	public void batteryTabShowsTheBundledProfilesEstimates() {
		XoloPhone.play();
		XoloPhone.battery(64, 0);
		Application app = RuntimeEnvironment.getApplication();
		// Wi-Fi and Bluetooth off, GPS off, a 3G network, call volume 3 of 7, music 5 of 15
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setNetworkType(TelephonyManager.NETWORK_TYPE_UMTS);
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 3, 0);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 120);
		XoloPhone.startService();
		PowerSaverActivity activity = Robolectric.buildActivity(PowerSaverActivity.class).setup().get();
		settle();

		// choosing the tab counts the level up, 3 at a step above 60, 50 ms a step
		((ViewGroup) activity.findViewById(R.id.indicator)).getChildAt(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		TextView level = (TextView) activity.findViewById(R.id.be_remaiming_batt_value);
		assertEquals("0%", level.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		assertEquals("3%", level.getText().toString());
		for (int step = 2; step <= 22; step++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		assertEquals("64%", level.getText().toString());

		// Q800 profile (mA): audio.speaker 38..140, screen.brightness 86 at bin 2 and 100 at bin 3
		double call = 38 + (140 - 38) * ((3 + 1) * 100 / 8f) / 100;
		double music = 38 + (140 - 38) * (5 * 100 / 15f) / 100;
		double screen = 86 + (100 - 86) * ((120 - 20 - 94) * 100 / 47f) / 100;
		double idle = 6 + 4.2; // radio.3g.on, cpu.idle
		double[] currents = { 230 + 4.2 + call, 290 + 4.2 + call, 210 + screen + idle,
				310 + screen + idle, 48 + idle + music, 185 + screen + idle + music, idle };
		assertRows(activity, 64, currents);
		assertHeader(activity, "64%", "Battery remaining");
		float full64 = barHeight(activity);

		XoloPhone.battery(23, BatteryManager.BATTERY_PLUGGED_AC);
		settle();
		assertRows(activity, 23, currents);
		assertHeader(activity, "23%", "Charging");
		assertEquals(23f / 64, barHeight(activity) / full64, 0.01);

		activity.findViewById(R.id.be_graph_icon).performClick();
		assertEquals("android.intent.action.POWER_USAGE_SUMMARY",
				shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void wifiOnlyTabletListsNoCalls() {
		XoloPhone.play();
		XoloPhone.battery(64, 0);
		ShadowSystemProperties.override("ro.build.characteristics", "tablet");
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		XoloPhone.startService();
		PowerSaverActivity activity = Robolectric.buildActivity(PowerSaverActivity.class).setup().get();
		settle();
		ListAdapter rows = ((ListView) activity.findViewById(R.id.be_list)).getAdapter();
		String[] expected = { "Wi-Fi browsing", "Audio playback", "Video playback", "Standby" };
		assertEquals(expected.length, rows.getCount());
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], text(rows.getView(i, null, null), R.id.beName));
		}
	}

	// each row: minutes = 60 x capacity 1800 mAh x level / current, shown as h mm
	private static void assertRows(PowerSaverActivity activity, int level, double[] currents) {
		ListAdapter rows = ((ListView) activity.findViewById(R.id.be_list)).getAdapter();
		assertEquals(ROWS.length, rows.getCount());
		for (int i = 0; i < ROWS.length; i++) {
			int minutes = (int) (60.0 * (1800 * level / 100.0) / currents[i]);
			View row = rows.getView(i, null, null);
			assertEquals(ROWS[i], text(row, R.id.beName));
			assertEquals(ROWS[i], String.format("%d h %02d min", minutes / 60, minutes % 60),
					text(row, R.id.beTime));
		}
	}

	private static void assertHeader(PowerSaverActivity activity, String level, String state) {
		assertEquals(level, text(activity, R.id.be_remaiming_batt_value));
		assertEquals(state, text(activity, R.id.be_remaiming_batt_text));
		assertEquals(": 31.2 \u00b0C", text(activity, R.id.be_temprature));
		assertEquals(": 4.15 V", text(activity, R.id.be_voltage));
		assertEquals(": Good", text(activity, R.id.be_health));
		assertEquals(": Li-ion", text(activity, R.id.be_technology));
	}

	// height of the level fill the battery bar draws
	private static float barHeight(PowerSaverActivity activity) {
		View bar = activity.findViewById(R.id.battery_image);
		Canvas canvas = new Canvas(Bitmap.createBitmap(bar.getWidth(), bar.getHeight(),
				Bitmap.Config.ARGB_8888));
		bar.draw(canvas);
		return shadowOf(canvas).getLastDrawnRect().bottom - shadowOf(canvas).getLastDrawnRect().top;
	}

	private static String text(Object parent, int id) {
		View view = parent instanceof View ? ((View) parent).findViewById(id)
				: ((PowerSaverActivity) parent).findViewById(id);
		return ((TextView) view).getText().toString();
	}

	// the main looper and the service's "Conn handler thread" until both are idle
	private static void settle() {
		for (int i = 0; i < 3; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			shadowOf(connLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Looper connLooper() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof HandlerThread && "Conn handler thread".equals(thread.getName())) {
				return ((HandlerThread) thread).getLooper();
			}
		}
		throw new AssertionError("no Conn handler thread");
	}
}
