/*
 * Robolectric tests that run PowerSaverActivity against a service started through XoloPhone with a
 * fixed fake battery. The first test sets the level, the call and music volumes and the
 * brightness, then checks the level count-up after the tab is chosen, each row's time against
 * currents worked out from the bundled profile, the header, the bar scaling after plugging in, and
 * the graph icon's intent. The second test makes the device a tablet with no phone type and checks
 * which rows remain. Both rely on settle to run the main looper and the service's connection
 * thread until replies have reached the tab.
 */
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
import android.preference.PreferenceManager;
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
	@Test
	public void batteryTabShowsTheBundledProfilesEstimates() {
		XoloPhone.play();
		XoloPhone.battery(64, 0);
		// Call volume 3 is the value used in the talk-time current below.
		Application app = quietPhone(3);
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
				.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 120);
		XoloPhone.startService();
		PowerSaverActivity activity = Robolectric.buildActivity(PowerSaverActivity.class).setup().get();
		View screen = activity.getWindow().getDecorView();
		// Lets the service's replies arrive before the tab is read.
		settle();

		// choosing the tab counts the level up, 3 a step above 60, a step each 50 ms
		((ViewGroup) activity.findViewById(R.id.indicator)).getChildAt(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("0%", text(screen, R.id.be_remaiming_batt_value));
		for (int step = 1; step <= 22; step++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		assertEquals("64%", text(screen, R.id.be_remaiming_batt_value));

		// Q800 profile (mA): audio.speaker 38..140, screen.brightness 114 at bin 4 and 142 at bin 6
		double call = 38 + (140 - 38) * ((3 + 1) * 100 / 8f) / 100;
		// Music volume 5 of 15 is 33.3 percent of the same range: 38 + 102 * 0.333 = 72 mA.
		double music = 38 + (140 - 38) * (5 * 100 / 15f) / 100;
		// Brightness 120 gives (120 - 20 - 94) = 6, and 6 * 100 / 47 ≈ 12.8 percent of the way
		// from 114 to 142, about 117.6 mA.
		double bright = 114 + (142 - 114) * ((120 - 20 - 94) * 100 / 47f) / 100;
		double idle = 6 + 4.2; // radio.3g.on, cpu.idle
		// These are the seven currents in row order: 2G talk, 3G talk, Wi-Fi browsing, 3G
		// browsing, audio, video and standby.
		double[] currents = { 230 + 4.2 + call, 290 + 4.2 + call, 210 + bright + idle,
				310 + bright + idle, 48 + idle + music, 185 + bright + idle + music, idle };
		assertShows(screen, 64, "Battery remaining", currents);
		float bar64 = barHeight(screen);

		XoloPhone.battery(23, BatteryManager.BATTERY_PLUGGED_AC);
		settle();
		// The same currents are expected after plugging in; only the level and the state text
		// change.
		assertShows(screen, 23, "Charging", currents);
		// The fill height must scale with the level, 23 / 64 ≈ 0.36, within one percent.
		assertEquals(23f / 64, barHeight(screen) / bar64, 0.01);

		activity.findViewById(R.id.be_graph_icon).performClick();
		// The graph icon starts the system's power usage summary screen rather than a screen of
		// this app.
		assertEquals("android.intent.action.POWER_USAGE_SUMMARY",
				shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void wifiOnlyTabletListsNoCalls() {
		XoloPhone.play();
		XoloPhone.battery(64, 0);
		// The tablet build with PHONE_TYPE_NONE should drop both talk-time rows and 3G browsing,
		// leaving four rows.
		ShadowSystemProperties.override("ro.build.characteristics", "tablet");
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		XoloPhone.startService();
		PowerSaverActivity activity = Robolectric.buildActivity(PowerSaverActivity.class).setup().get();
		settle();
		assertRows(activity.getWindow().getDecorView(), "Wi-Fi browsing", "Audio playback", "Video playback", "Standby");
	}

	// rows of minutes = 60 x 1800 mAh x level / current, as h mm; the header
	private static void assertShows(View screen, int level, String state, double[] currents) {
		ListAdapter rows = assertRows(screen, "2G talk time", "3G talk time", "Wi-Fi browsing",
				"3G browsing", "Audio playback", "Video playback", "Standby");
		for (int i = 0; i < currents.length; i++) {
			// Worked case for 2G talk at 64 percent: current 230 + 4.2 + 89 = 323.2 mA, and 60 *
			// 1152 / 323.2 ≈ 213.9. The cast truncates this to 213, shown as "3 h 33 min".
			int minutes = (int) (60.0 * (1800 * level / 100.0) / currents[i]);
			assertEquals(String.format("%d h %02d min", minutes / 60, minutes % 60),
					text(rows.getView(i, null, null), R.id.beTime));
		}
		String header = "";
		for (int id : new int[] { R.id.be_remaiming_batt_value, R.id.be_remaiming_batt_text,
				R.id.be_temprature, R.id.be_voltage, R.id.be_health, R.id.be_technology }) {
			header += text(screen, id) + "|";
		}
		// The temperature, voltage, health and technology fields are expected to be the same at
		// both levels and plug states.
		assertEquals(level + "%|" + state + "|: 31.2 \u00b0C|: 4.15 V|: Good|: Li-ion|", header);
	}

	private static ListAdapter assertRows(View screen, String... names) {
		ListAdapter rows = ((ListView) screen.findViewById(R.id.be_list)).getAdapter();
		// The count is checked first, so an extra or missing row fails before any name is
		// compared.
		assertEquals(names.length, rows.getCount());
		for (int i = 0; i < names.length; i++) {
			// getView with no convertView or parent builds each row fresh from the adapter.
			assertEquals(names[i], text(rows.getView(i, null, null), R.id.beName));
		}
		return rows;
	}

	// height of the level fill the battery bar draws
	private static float barHeight(View screen) {
		View bar = screen.findViewById(R.id.battery_image);
		// Drawing into a bitmap of the bar's own size; the fill is taken as the last rectangle
		// drawn.
		Canvas canvas = new Canvas(Bitmap.createBitmap(bar.getWidth(), bar.getHeight(),
				Bitmap.Config.ARGB_8888));
		bar.draw(canvas);
		return shadowOf(canvas).getLastDrawnRect().bottom - shadowOf(canvas).getLastDrawnRect().top;
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	// night mode off (its hours follow the wall clock), Wi-Fi, Bluetooth and GPS off, a 3G network,
	// call volume n of 7
	static Application quietPhone(int callVolume) {
		Application app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("nightmode_checkbox", false).commit();
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setNetworkType(TelephonyManager.NETWORK_TYPE_UMTS);
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
				.setStreamVolume(AudioManager.STREAM_VOICE_CALL, callVolume, 0);
		return app;
	}

	// the main looper and the service's "Conn handler thread" until both are idle
	static void settle() {
		// Three passes over both loopers let a message posted from one to the other be handled.
		// The last main-looper idle drains whatever the final service pass posted back.
		for (int i = 0; i < 3; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				// The service thread is found by its name and cast to HandlerThread to reach its
				// looper.
				if ("Conn handler thread".equals(thread.getName())) {
					shadowOf(((HandlerThread) thread).getLooper()).idle();
				}
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
