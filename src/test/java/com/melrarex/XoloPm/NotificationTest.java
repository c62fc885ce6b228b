package com.melrarex.XoloPm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
	@Test
	public void ongoingNotificationShowsTimeLeftAndBatteryAndOpensTheMainScreen() throws Exception {
		XoloPhone.play();
		XoloPhone.battery(64, 0);
		Application app = RuntimeEnvironment.getApplication();
		// night mode off (its hours follow the wall clock), Wi-Fi off, a 3G network (the notification
		// shows 3G talk time), call volume 1 of 7
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("nightmode_checkbox", false).commit();
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setNetworkType(TelephonyManager.NETWORK_TYPE_UMTS);
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
				.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 1, 0);
		ServiceController<PowerManagementService> service = XoloPhone.startService();
		settle();

		// Q800 profile: radio.3g.active 290, cpu.idle 4.2, audio.speaker 38..140 at (1 + 1) / (7 + 1)
		double current = 290 + 4.2 + 38 + (140 - 38) * (2 * 100 / 8f) / 100;
		assertEquals(193, (int) (60.0 * (1800 * 64 / 100.0) / current));
		Notification notification = ongoing();
		View view = notification.contentView.apply(app, new FrameLayout(app));
		assertEquals("64%", text(view, R.id.pmntBatteryLevel));
		assertEquals("3 h 13 min left", text(view, R.id.pmntTimeInfo));
		assertEquals("31.2 \u00b0C", text(view, R.id.pmnt_bat_temp));
		assertEquals("4.15 V", text(view, R.id.pmnt_bat_volt));
		assertEquals(View.GONE, view.findViewById(R.id.pmnt_nm_lb_info).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.pmnt_profiler_info).getVisibility());
		notification.contentIntent.send();
		assertEquals(PowerSaverActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// at 10% low battery mode starts: its icon, and the time left falls with the level
		XoloPhone.battery(10, 0);
		settle();
		assertEquals(30, (int) (60.0 * (1800 * 10 / 100.0) / current));
		view = ongoing().contentView.apply(app, new FrameLayout(app));
		assertEquals("10%", text(view, R.id.pmntBatteryLevel));
		assertEquals("30 min left", text(view, R.id.pmntTimeInfo));
		assertEquals(View.VISIBLE, view.findViewById(R.id.pmnt_nm_lb_info).getVisibility());
		assertEquals(R.drawable.icon_low_bat_mode_scaled_nt, shadowOf(((ImageView) view
				.findViewById(R.id.pmnt_icon_nm_lb)).getDrawable()).getCreatedFromResId());

		// the profiler's report of two apps, posted as the service's sendReport posts it
		service.get().mMessenger.send(Message.obtain(null, PowerManagementService.UPDATE_NOTIFICATION,
				PowerManagementService.PMS_EVENT_PROFILER_DATA, 2));
		settle();
		view = ongoing().contentView.apply(app, new FrameLayout(app));
		assertEquals("2 apps are draining the battery", text(view, R.id.pmnt_profiler));
		assertEquals(View.GONE, view.findViewById(R.id.pmnt_bat_info).getVisibility());
		view.findViewById(R.id.pmnt_layout).performClick();
		Intent profiler = shadowOf(app).getNextStartedActivity();
		assertEquals(PowerSaverActivity.class.getName(), profiler.getComponent().getClassName());
		assertEquals(2, profiler.getIntExtra("index", -1));
	}

	private static Notification ongoing() {
		List<Notification> all = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, all.size());
		assertTrue((all.get(0).flags & Notification.FLAG_ONGOING_EVENT) != 0);
		return all.get(0);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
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
