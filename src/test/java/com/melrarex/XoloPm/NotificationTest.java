/*
 * Checks the service's ongoing notification end to end. The service starts on a quiet phone at
 * 64%, and the test reads the rendered level, time left, temperature and voltage, then fires the
 * content intent. It then drops the battery to 10% and posts a profiler message to the service's
 * messenger, so the low-battery icon and the app count appear. Helpers come from
 * BatteryEstimationTest, and shown re-inflates the single notification's RemoteViews, so each
 * check reads what the status bar would show.
 */
package com.melrarex.XoloPm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.melrarex.XoloPm.BatteryEstimationTest.quietPhone;
import static com.melrarex.XoloPm.BatteryEstimationTest.settle;
import static com.melrarex.XoloPm.BatteryEstimationTest.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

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
		// The application from quietPhone(1) is kept, because its shadow records the activities
		// the notification starts.
		Application app = quietPhone(1);
		ServiceController<PowerManagementService> service = XoloPhone.startService();
		settle();

		// 3G call, Q800 profile: radio.3g.active 290 + cpu.idle 4.2 + audio.speaker 38..140 at
		// (1 + 1) / (7 + 1) = 357.7 mA; 60 x 1800 mAh x 64% / 357.7 = 193 min
		View view = shown();
		assertEquals("64%", text(view, R.id.pmntBatteryLevel));
		assertEquals("3 h 13 min left", text(view, R.id.pmntTimeInfo));
		assertEquals("31.2 \u00b0C", text(view, R.id.pmnt_bat_temp));
		assertEquals("4.15 V", text(view, R.id.pmnt_bat_volt));
		// With neither low battery nor a profiler report yet, both info rows stay hidden.
		assertEquals(View.GONE, view.findViewById(R.id.pmnt_nm_lb_info).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.pmnt_profiler_info).getVisibility());
		// Sending the content PendingIntent must start PowerSaverActivity.
		ongoing().contentIntent.send();
		assertEquals(PowerSaverActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// at 10% low battery mode starts: its icon, and 60 x 1800 x 10% / 357.7 = 30 min
		XoloPhone.battery(10, 0);
		settle();
		view = shown();
		assertEquals("10%", text(view, R.id.pmntBatteryLevel));
		assertEquals("30 min left", text(view, R.id.pmntTimeInfo));
		assertEquals(View.VISIBLE, view.findViewById(R.id.pmnt_nm_lb_info).getVisibility());
		assertEquals(R.drawable.icon_low_bat_mode_scaled_nt, shadowOf(((ImageView) view
				.findViewById(R.id.pmnt_icon_nm_lb)).getDrawable()).getCreatedFromResId());

		// the profiler's report of two apps, posted as the service's sendReport posts it
		service.get().mMessenger.send(Message.obtain(null, PowerManagementService.UPDATE_NOTIFICATION,
				PowerManagementService.PMS_EVENT_PROFILER_DATA, 2));
		settle();
		view = shown();
		assertEquals("2 apps are draining the battery", text(view, R.id.pmnt_profiler));
		assertEquals(View.GONE, view.findViewById(R.id.pmnt_bat_info).getVisibility());
		// Tapping the layout opens the main screen with index 2, the profiler tab.
		view.findViewById(R.id.pmnt_layout).performClick();
		Intent profiler = shadowOf(app).getNextStartedActivity();
		assertEquals(PowerSaverActivity.class.getName(), profiler.getComponent().getClassName());
		assertEquals(2, profiler.getIntExtra("index", -1));
	}

	/**
	 * Applies the notification's RemoteViews into a fresh parent; each call inflates anew, so
	 * callers must call it again after every change.
	 */
	private static View shown() {
		Application app = RuntimeEnvironment.getApplication();
		return ongoing().contentView.apply(app, new FrameLayout(app));
	}

	/**
	 * Requires exactly one posted notification carrying FLAG_ONGOING_EVENT, so each update must
	 * replace the notification rather than add another.
	 */
	private static Notification ongoing() {
		List<Notification> all = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, all.size());
		assertTrue((all.get(0).flags & Notification.FLAG_ONGOING_EVENT) != 0);
		return all.get(0);
	}
}
