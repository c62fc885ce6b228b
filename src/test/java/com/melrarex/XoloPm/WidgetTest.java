/*
 * Puts the home-screen widget on a phone where the power service can be bound but is not yet
 * started, and checks that making the widget starts that service, that its texts, images and
 * battery gauge show the service's estimates, and that its buttons open the right screens. Two
 * shadows stand in for platform parts: HomeScreen sends a provider-wide update to each widget of
 * that provider, and GaugeCanvas records the last rectangle drawn. The test then lowers the
 * battery and plugs it in, and checks that everything follows. The estimates come from the power
 * figures quoted in the test's comments and the battery level.
 */
package com.melrarex.XoloPm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.melrarex.XoloPm.BatteryEstimationTest.quietPhone;
import static com.melrarex.XoloPm.BatteryEstimationTest.settle;
import static com.melrarex.XoloPm.BatteryEstimationTest.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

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
import org.robolectric.shadows.ShadowLegacyCanvas;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WidgetTest.HomeScreen.class, WidgetTest.GaugeCanvas.class})
public class WidgetTest {
	/** The home screen's part: an update sent for the provider reaches each of its widgets. */
	@Implements(AppWidgetManager.class)
	public static class HomeScreen extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Without this, an update addressed to the provider would not reach the widget created
			// by id.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	/** Keeps the last bar drawn, such as the gauge's fill. */
	@Implements(Canvas.class)
	public static class GaugeCanvas extends ShadowLegacyCanvas {
		/**
		 * Static and shared by every Canvas, so it holds the last rectangle any code drew; it is
		 * read right after the widget redraws.
		 */
		static RectF bar;

		@Implementation
		protected void drawRect(float left, float top, float right, float bottom, Paint paint) {
			bar = new RectF(left, top, right, bottom);
			// Still draws, so the bitmap's description records the rectangle.
			super.drawRect(left, top, right, bottom, paint);
		}
	}

	@Test
	public void widgetBindsTheServiceAndShowsItsEstimates() {
		XoloPhone.play();
		XoloPhone.battery(64, 0);
		Application app = quietPhone(1);
		// not started yet; bindService reaches its binder
		ServiceController<PowerManagementService> service = Robolectric
				.buildService(PowerManagementService.class).create();
		// Binding to the service gives the widget this instance's binder without starting it.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, PowerManagementService.class), service.get().onBind(null));

		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		int id = shadowOf(manager).createWidget(XoloPmWidget.class, R.layout.widget_layout);
		// Creating the widget is what starts the service.
		assertEquals(PowerManagementService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		service.startCommand(0, 1);
		settle();

		// minutes = 60 x 1800 x level / mA, Q800 profile: 3G call 357.7 mA as in NotificationTest,
		// standby radio.3g.on 6 + cpu.idle 4.2
		View widget = shadowOf(manager).getViewFor(id);
		// 108000 x 0.64 / 357.7 = 193.2, truncated to 193 min = 3 h 13 min.
		assertEquals("03:13", text(widget, R.id.wgt_3g_text)); // 193 min
		// 69120 / (6 + 4.2) = 6776.5, truncated to 6776 min = 112 h 56 min.
		assertEquals("112:56", text(widget, R.id.wgt_standby_text)); // 6776 min
		assertEquals(R.drawable.widget_normal_2g, image(widget, R.id.wgt_2g_image));
		assertFalse(gauge(widget).contains("widget_battery_charging"));
		// the 196 x 68 frame's fill runs from its left inset 7 over 64% of the 170 px inside
		assertEquals(new RectF(7, 6, 7 + 108, 62), GaugeCanvas.bar);

		Intent cpu = click(widget, R.id.wgtCpuImage);
		assertEquals(PowerSaverActivity.class.getName(), cpu.getComponent().getClassName());
		// The CPU button opens the main screen at tab index 2; the settings button opens it at 0.
		assertEquals(2, cpu.getIntExtra("index", -1));
		assertEquals(0, click(widget, R.id.wgtSettingImage).getIntExtra("index", -1));
		assertEquals(Intent.ACTION_POWER_USAGE_SUMMARY, click(widget, R.id.wgtGraphImage).getAction());

		// at 10% on USB: low battery mode images, the charging gauge, times falling with the level
		XoloPhone.battery(10, BatteryManager.BATTERY_PLUGGED_USB);
		settle();
		widget = shadowOf(manager).getViewFor(id);
		// At 10%: 10800 / 357.7 = 30.2, giving 30 min; 10800 / 10.2 = 1058.8, giving 1058 min = 17
		// h 38 min.
		assertEquals("00:30", text(widget, R.id.wgt_3g_text));
		assertEquals("17:38", text(widget, R.id.wgt_standby_text));
		assertEquals(R.drawable.widget_lowpowermode_2g, image(widget, R.id.wgt_2g_image));
		assertTrue(gauge(widget).contains("widget_battery_charging"));
		// 170 x 10% = 17 px of fill.
		assertEquals(new RectF(7, 6, 7 + 17, 62), GaugeCanvas.bar);
	}

	private static int image(View widget, int id) {
		// The resource id the image was loaded from, so drawables can be compared by id.
		return shadowOf(((ImageView) widget.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	// what the widget drew into its battery gauge bitmap
	private static String gauge(View widget) {
		return shadowOf(((BitmapDrawable) ((ImageView) widget.findViewById(R.id.wgtBatteryImage))
				.getDrawable()).getBitmap()).getDescription();
	}

	private static Intent click(View widget, int id) {
		widget.findViewById(id).performClick();
		// The click fires the view's PendingIntent, whose activity is then the next one started.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
