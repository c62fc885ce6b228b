package com.melrarex.XoloPm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.melrarex.XoloPm.Widget.XoloPmWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.HomeScreen.class)
public class WidgetTest {
	/** The home screen's part: an update sent for the provider reaches each of its widgets. */
	@Implements(AppWidgetManager.class)
	public static class HomeScreen extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	@Test
	public void widgetBindsTheServiceAndShowsItsEstimates() {
		XoloPhone.play();
		XoloPhone.battery(64, 0);
		Application app = RuntimeEnvironment.getApplication();
		// night mode off (its hours follow the wall clock), Wi-Fi off, a 3G network, call volume 1 of 7
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("nightmode_checkbox", false).commit();
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setNetworkType(TelephonyManager.NETWORK_TYPE_UMTS);
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
				.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 1, 0);
		// the service is not running yet; bindService reaches its binder
		ServiceController<PowerManagementService> service = Robolectric
				.buildService(PowerManagementService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, PowerManagementService.class), service.get().onBind(null));

		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		int id = shadowOf(manager).createWidget(XoloPmWidget.class, R.layout.widget_layout);
		assertEquals(PowerManagementService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		service.startCommand(0, 1);
		settle();

		// Q800 profile: calls radio.active 230 / radio.3g.active 290 + cpu.idle 4.2 + speaker 38 +
		// (140 - 38) x 2 / 8; standby radio.3g.on 6 + cpu.idle 4.2; minutes = 60 x 1800 x level / mA
		View widget = shadowOf(manager).getViewFor(id);
		assertEquals("03:52", text(widget, R.id.wgt_2g_text)); // 297.7 mA, 232 min
		assertEquals("03:13", text(widget, R.id.wgt_3g_text)); // 357.7 mA, 193 min
		assertEquals("112:56", text(widget, R.id.wgt_standby_text)); // 10.2 mA, 6776 min
		assertEquals(R.drawable.widget_normal_2g, image(widget, R.id.wgt_2g_image));
		assertFalse(gauge(widget).contains("widget_battery_charging"));

		Intent cpu = click(widget, R.id.wgtCpuImage);
		assertEquals(PowerSaverActivity.class.getName(), cpu.getComponent().getClassName());
		assertEquals(2, cpu.getIntExtra("index", -1));
		assertEquals(0, click(widget, R.id.wgtSettingImage).getIntExtra("index", -1));
		assertEquals(Intent.ACTION_POWER_USAGE_SUMMARY, click(widget, R.id.wgtGraphImage).getAction());

		// at 10% on USB: low battery mode images, the charging gauge, and times that fall with the level
		XoloPhone.battery(10, BatteryManager.BATTERY_PLUGGED_USB);
		settle();
		widget = shadowOf(manager).getViewFor(id);
		assertEquals("00:36", text(widget, R.id.wgt_2g_text));
		assertEquals("00:30", text(widget, R.id.wgt_3g_text));
		assertEquals("17:38", text(widget, R.id.wgt_standby_text));
		assertEquals(R.drawable.widget_lowpowermode_2g, image(widget, R.id.wgt_2g_image));
		assertEquals(R.drawable.widget_lowpowermode_kill_inactive, image(widget, R.id.wgtManageAppsImage));
		assertTrue(gauge(widget).contains("widget_battery_charging"));
	}

	private static String text(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	private static int image(View widget, int id) {
		return shadowOf(((ImageView) widget.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	// what the widget drew into its battery gauge bitmap
	private static String gauge(View widget) {
		Bitmap gauge = ((BitmapDrawable) ((ImageView) widget.findViewById(R.id.wgtBatteryImage))
				.getDrawable()).getBitmap();
		return shadowOf(gauge).getDescription();
	}

	private static Intent click(View widget, int id) {
		widget.findViewById(id).performClick();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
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
