/*
 * Exercises the profiler end to end against recorded device output. Before each test, phone
 * installs four fake packages and clears the kill list. Each test then starts the service or the
 * profiler tab and advances the main looper past the report sent 60 s after the service starts. It
 * then checks the app list, the report dialog, the CPU bars, the notification or the widget. The
 * KillLog shadow stands in for ActivityManager's background kill, so every kill request lands in a
 * static list. AsyncTasks get an executor that runs each task as soon as it is handed over.
 */
package com.melrarex.XoloPm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melrarex.XoloPm.Widget.XoloPmWidget;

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
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The profiler tab, the notification's manage button and the widget's kill-all, with the
 * device's top/dumpsys output in src/test/resources/device (stubs/bin stand for the commands):
 * Drain (bg 21%, partial wake lock, alarm in 1.5 min) and Chatty (bg 9%, alarm in 25 min) are
 * listed; Settings (assets/appFilter) and SysApp (system flag) are left out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProfilerTest.KillLog.class)
public class ProfilerTest {
	private static final String DRAIN = "com.example.drain";
	private static final String CHATTY = "com.example.chatty";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Icons that install registers, kept so tests can assert the list shows the very drawable
	 * objects the package manager returns.
	 */
	private final Map<String, BitmapDrawable> icons = new HashMap<String, BitmapDrawable>();

	/** The device's part: records every app the system is asked to kill. */
	@Implements(ActivityManager.class)
	public static class KillLog extends ShadowActivityManager {
		/**
		 * Static, because Robolectric creates the shadow rather than the test; it outlives each
		 * test, so phone must clear it first.
		 */
		static final List<String> killed = new ArrayList<String>();

		/**
		 * Records the package name in place of killing anything.
		 */
		@Implementation
		protected void killBackgroundProcesses(String pkg) {
			killed.add(pkg);
		}
	}

	@Before
	public void phone() {
		XoloPhone.play();
		XoloPhone.battery(64, 0);
		// Cleared here, since the static list would otherwise carry kills from one test into the
		// next.
		KillLog.killed.clear();
		// the profilers' AsyncTasks run when the looper reaches them
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Drain's label is styled, as a label from a resource may be
		SpannableString drain = new SpannableString("Drain");
		// The bold span covers all five characters; rows are matched by the label's toString, so
		// the row must still read plain Drain.
		drain.setSpan(new StyleSpan(Typeface.BOLD), 0, 5, 0);
		// uids 10061 to 10064 are distinct, so each uid maps back to one package.
		install(DRAIN, drain, 10061, 0);
		install(CHATTY, "Chatty", 10062, 0);
		install("com.android.settings", "Settings", 10063, 0);
		install("com.example.sysapp", "SysApp", 10064, ApplicationInfo.FLAG_SYSTEM);
	}

	@Test
	public void reportReachesTheTabWithoutFilteredApps() {
		PowerSaverActivity activity = profilerWithReport();
		ListView list = activity.findViewById(R.id.applist);
		// Only Drain and Chatty reach the list, so two rows; icons are compared by identity with
		// the drawables install registered.
		assertEquals(2, list.getChildCount());
		assertSame(icons.get(DRAIN), ((ImageView) row(list, "Drain").findViewById(R.id.appIcon)).getDrawable());
		assertSame(icons.get(CHATTY), ((ImageView) row(list, "Chatty").findViewById(R.id.appIcon)).getDrawable());
		// The report time label must be a space followed by a parenthesised, non-empty value.
		assertTrue(text(activity.findViewById(R.id.app_list_time)).matches(" \\(.+\\)"));
	}

	@Test
	public void killIconKillsAndRemovesTheRow() {
		PowerSaverActivity activity = profilerWithReport();
		ListView list = activity.findViewById(R.id.applist);
		row(list, "Drain").findViewById(R.id.appKill).performClick();
		// Idling 100 ms of main-looper time lets the posted kill and the list update run before
		// the checks.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertEquals(Arrays.asList(DRAIN), KillLog.killed);
		assertEquals(1, list.getChildCount());
		row(list, "Chatty").findViewById(R.id.appKill).performClick();
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertEquals(Arrays.asList(DRAIN, CHATTY), KillLog.killed);
		// Once the last row goes, the empty message shows and the report header hides.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.noAppMsg).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.app_report).getVisibility());
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp-land")
	public void infoIconAndRowTapShowTheReportWhoseManageKills() {
		ListView list = profilerWithReport().findViewById(R.id.applist);
		row(list, "Drain").findViewById(R.id.appInfo).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// With the 1280x800 landscape qualifier the dialog is the screen width less 60 and half
		// the height: 1220 by 400.
		assertEquals(1280 - 60, dialog.getWindow().getAttributes().width);
		assertEquals(800 / 2, dialog.getWindow().getAttributes().height);
		assertEquals("Drain", text(dialog.findViewById(R.id.app_name)));
		// Drain's reasons come in this order: wake lock, frequent alarms, CPU share; Chatty, with
		// its alarm 25 min away, gets only the CPU reason.
		assertEquals("Reasons:\n1. It keeps the CPU awake (partial wake lock).\n"
				+ "2. It wakes the device often with alarms.\n3. It uses 21.0% of the CPU.\n",
				text(dialog.findViewById(R.id.report_details)));
		// cancel and ok only dismiss, with no kill, since the kill list later holds Chatty alone.
		dialog.findViewById(R.id.cancel).performClick();
		assertFalse(dialog.isShowing());
		row(list, "Drain").findViewById(R.id.appInfo).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.findViewById(R.id.ok).performClick();
		assertFalse(dialog.isShowing());

		View chatty = row(list, "Chatty");
		int position = list.getPositionForView(chatty);
		// A row tap goes through performItemClick and opens the same report dialog as the info
		// icon.
		list.performItemClick(chatty, position, list.getItemIdAtPosition(position));
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Reasons:\n1. It uses 9.0% of the CPU.\n", text(dialog.findViewById(R.id.report_details)));
		// manage must kill the app, close the dialog and remove its row, leaving Drain.
		dialog.findViewById(R.id.manage).performClick();
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertEquals(Arrays.asList(CHATTY), KillLog.killed);
		assertFalse(dialog.isShowing());
		assertEquals(1, list.getChildCount());
		// row throws when a name is missing, so this line asserts that Drain remains.
		row(list, "Drain");
	}

	@Test
	public void cpuBarsFillToEachCoresUsage() throws IOException {
		XoloPhone.startService();
		PowerSaverActivity activity = openProfiler(); // CPU_MON 1: the first /proc/stat reading
		ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS); // the next reading
		// the quad-core phone (cpu_present.txt 0-3) and two successive readings of its load
		List<String> stat = Files.readAllLines(
				Paths.get(System.getenv("XOLOPM_DEVICE_OUTPUT"), "proc_stat.txt"));
		// The file holds two readings separated by a blank line, each headed by the aggregate cpu
		// line, so core i sits at 1 + i in the first and at second + 1 + i in the next.
		int second = stat.indexOf("") + 1;
		int[] bars = {R.id.qCpu0, R.id.qCpu1, R.id.qCpu2, R.id.qCpu3};
		assertEquals(View.VISIBLE, activity.findViewById(R.id.qCore).getVisibility());
		assertEquals("4", text(activity.findViewById(R.id.tCpu)));
		for (int i = 0; i < 4; i++) {
			long[] before = workAndTotal(stat.get(1 + i));
			long[] after = workAndTotal(stat.get(second + 1 + i));
			// Usage is the work delta over the total delta, as a percentage, e.g. work 100 to 150
			// and total 400 to 600 gives 100 * 50 / 200 = 25%.
			float usage = 100f * (after[0] - before[0]) / (after[1] - before[1]);
			CpuBar bar = activity.findViewById(bars[i]);
			Canvas canvas = new Canvas(Bitmap.createBitmap(bar.getWidth(), bar.getHeight(),
					Bitmap.Config.ARGB_8888));
			bar.draw(canvas);
			// the fill, inside the 10 px border
			ShadowCanvas.RectPaintHistoryEvent fill = shadowOf(canvas).getDrawnRect(0);
			// The fill height must be that share of the bar height less 20 (10 px top and bottom),
			// e.g. 25% of a 220 px bar fills 50 px.
			assertEquals(usage / 100 * (bar.getHeight() - 20), fill.bottom - fill.top, 0.01);
		}
	}

	@Test
	public void notificationNamesTheAppAndManageKillsIt() {
		ServiceController<PowerManagementService> service = XoloPhone.startService();
		// After 60 s the first report has gone out; with two apps the line gives the count and the
		// manage button is hidden.
		ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
		View line = notification(service);
		assertEquals("2 apps are draining the battery", text(line.findViewById(R.id.pmnt_profiler)));
		assertEquals(View.GONE, line.findViewById(R.id.pmnt_profiler_button).getVisibility());

		// Chatty is gone by the next report, 16 min on
		shadowOf(app.getPackageManager()).removePackage(CHATTY);
		// Removing Chatty before the next report leaves one app, so the line names Drain, its
		// manage button kills it, and the profiler row then hides.
		ShadowLooper.idleMainLooper(16, TimeUnit.MINUTES);
		line = notification(service);
		assertEquals("Drain", text(line.findViewById(R.id.pmnt_profiler)));
		line.findViewById(R.id.pmnt_profiler_button).performClick();
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertEquals(Arrays.asList(DRAIN), KillLog.killed);
		assertEquals(View.GONE, notification(service).findViewById(R.id.pmnt_profiler_info).getVisibility());
	}

	@Test
	public void widgetKillAllKillsEveryListedAppOrSaysNoneIs() {
		XoloPhone.startService();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		// createWidget gives an id whose provider instance is the one the test clicks; the idle
		// that follows lets its first update run.
		XoloPmWidget widget = (XoloPmWidget) widgets.getAppWidgetProviderFor(
				widgets.createWidget(XoloPmWidget.class, R.layout.widget_layout));
		shadowOf(Looper.getMainLooper()).idle();
		// Before the 60 s report nothing is listed, so a toast says so and no kill is requested.
		killAll(widget);
		assertEquals("No misbehaving application listed", ShadowToast.getTextOfLatestToast());
		assertEquals(0, KillLog.killed.size());

		ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
		killAll(widget);
		assertEquals(2, KillLog.killed.size());
		// Compared as sets, so the order of the kills does not matter.
		assertEquals(new HashSet<String>(Arrays.asList(DRAIN, CHATTY)), new HashSet<String>(KillLog.killed));
	}

	// the tab once the alarm profiler, 60 s after the service starts, has sent its report
	private PowerSaverActivity profilerWithReport() {
		XoloPhone.startService();
		PowerSaverActivity activity = openProfiler();
		// Idling 60 s of main-looper time carries the service's scheduled work through the report,
		// which reaches the open tab.
		ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
		return activity;
	}

	private PowerSaverActivity openProfiler() {
		Intent intent = new Intent(app, PowerSaverActivity.class).putExtra("index", 2);
		PowerSaverActivity activity = Robolectric.buildActivity(PowerSaverActivity.class, intent)
				.setup().get();
		// A single idle lets the tab's first work run; cpuBarsFillToEachCoresUsage counts this as
		// the first /proc/stat reading.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	// the notification's layout as the status bar shows it
	private View notification(ServiceController<PowerManagementService> service) {
		// Reads the service's latest foreground notification, so it reflects each update.
		Notification n = shadowOf(service.get()).getLastForegroundNotification();
		return n.contentView.apply(app, new FrameLayout(app));
	}

	// the home screen shows the views the widget pushed (by component, which Robolectric's
	// AppWidgetManager leaves out) and the user presses kill-all
	private void killAll(XoloPmWidget widget) {
		// wgtManageAppsImage is the kill-all button; the idle afterwards lets the work its click
		// posts run.
		widget.widgetViews.apply(app, new FrameLayout(app)).findViewById(R.id.wgtManageAppsImage)
				.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	// the list row that names the app
	private static View row(ListView list, String name) {
		// Searches only the rows now attached to the list, and a missing name fails the test.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (name.equals(text(row.findViewById(R.id.appName)))) {
				return row;
			}
		}
		throw new AssertionError("no row " + name);
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	// a core's /proc/stat line: its work (user, nice, system) and total (those, idle, iowait, irq, softirq)
	private static long[] workAndTotal(String line) {
		// Split on runs of spaces: t[0] is the cpuN label, t[1] to t[3] are work, t[4] to t[7] the
		// rest, e.g. cpu0 10 0 5 80 3 1 1 gives work 15 and total 100.
		String[] t = line.split(" +");
		long work = Long.parseLong(t[1]) + Long.parseLong(t[2]) + Long.parseLong(t[3]);
		return new long[] {work, work + Long.parseLong(t[4]) + Long.parseLong(t[5])
				+ Long.parseLong(t[6]) + Long.parseLong(t[7])};
	}

	// an installed app: its label, icon, uid and flags
	private void install(String pkg, CharSequence label, int uid, int flags) {
		// A fresh 48x48 bitmap per package makes each icon a distinct object for the identity
		// checks.
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.uid = uid;
		info.applicationInfo.flags = flags;
		shadowOf(app.getPackageManager()).installPackage(info);
		// Maps the uid back to its package, so lookups by uid resolve to this app.
		shadowOf(app.getPackageManager()).setPackagesForUid(uid, pkg);
		icons.put(pkg, new BitmapDrawable(app.getResources(),
				Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
		shadowOf(app.getPackageManager()).setUnbadgedApplicationIcon(pkg, icons.get(pkg));
	}
}
