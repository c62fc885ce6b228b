/*
 * Drives the main activity under Robolectric through its tab strip and each options-menu entry:
 * help, about, feedback, analytics and the performance-mode slider. Every test starts through
 * open, which calls the XoloPhone setup (play, battery(64, 0), startService) and then builds the
 * activity to its resumed state. It then drains the loopers with settle, so binding and the
 * service's background work have run before any assertion. The controller field keeps the last
 * activity's controller, so notificationEvents can deliver new intents to that same instance.
 * Analytics events are checked as text in the log under tag GAV2, so counts come from log lines,
 * not from a tracker object.
 */
package com.melrarex.XoloPm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.List;

/** The main screen's tabs and the options menu's screens. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenMenuTest {
	/**
	 * Set by every open call and read by notificationEvents, so that helper needs an earlier open
	 * in the same test.
	 */
	private ActivityController<PowerSaverActivity> controller;

	/**
	 * The phone and service are set up before buildActivity(...).setup(), which takes the activity
	 * through create, start and resume; settle afterwards lets the queued main-looper and
	 * GA-thread work run before the activity is handed back.
	 */
	private PowerSaverActivity open(Intent intent) {
		XoloPhone.play();
		XoloPhone.battery(64, 0);
		XoloPhone.startService();
		controller = Robolectric.buildActivity(PowerSaverActivity.class, intent).setup();
		settle();
		return controller.get();
	}

	private PowerSaverActivity open() {
		// A launch with neither an index nor a from extra.
		return open(new Intent(RuntimeEnvironment.getApplication(), PowerSaverActivity.class));
	}

	// the main looper (binding, the service's binder handler), then the service's "GA" thread
	private static void settle() {
		// Main looper first, then each live thread named GA; a thread that has died is skipped, so
		// only a thread that can still run work is idled.
		shadowOf(Looper.getMainLooper()).idle();
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if ("GA".equals(looper.getThread().getName()) && looper.getThread().isAlive()) {
				shadowOf(looper).idle();
			}
		}
	}

	/**
	 * Joins every message logged under tag GAV2, one per line, so tests can search for action=...
	 * fragments; earlier events stay in the log, so a later call sees them too.
	 */
	private static String gaLog() {
		StringBuilder log = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAV2")) {
			log.append(item.msg).append('\n');
		}
		return log.toString();
	}

	/**
	 * Clicks an options-menu item through the activity's shadow, settles, and returns
	 * Robolectric's most recently shown dialog; this assumes the item opens a dialog, or an older
	 * dialog or null comes back.
	 */
	private static Dialog menu(Activity activity, int item) {
		shadowOf(activity).clickMenuItem(item);
		settle();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void tabsFollowTitlesSwipesAndLaunchIntent() {
		// Extras index 1 and from 1 ask for a launch onto the second page; the test expects the
		// pager on page 1, title 1 selected and app_launched_widget_tab_settings in the log.
		Intent fromWidget = new Intent(RuntimeEnvironment.getApplication(), PowerSaverActivity.class)
				.putExtra("index", 1).putExtra("from", 1);
		PowerSaverActivity activity = open(fromWidget);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		ViewGroup indicator = (ViewGroup) activity.findViewById(R.id.indicator);
		assertEquals(1, pager.getCurrentItem());
		assertTrue(indicator.getChildAt(1).isSelected());
		assertTrue(gaLog().contains("action=app_launched_widget_tab_settings"));

		// The indicator's children are the tab titles in pager order: 0 Settings, 1 Battery
		// estimation, 2 Profiler; clicking a title must move the pager to that page.
		assertEquals("Settings", ((TextView) indicator.getChildAt(0)).getText().toString());
		assertEquals("Battery estimation", ((TextView) indicator.getChildAt(1)).getText().toString());
		assertEquals("Profiler", ((TextView) indicator.getChildAt(2)).getText().toString());
		indicator.getChildAt(0).performClick();
		assertEquals(0, pager.getCurrentItem());
		pager.setCurrentItem(1); // a swipe ends in setCurrentItem
		// Selection follows the pager and not only clicks: after setCurrentItem(1), title 1 is
		// selected and title 0 no longer is.
		assertTrue(indicator.getChildAt(1).isSelected());
		assertFalse(indicator.getChildAt(0).isSelected());
	}

	@Test
	public void helpLoadsBundledPage() throws Exception {
		PowerSaverActivity activity = open();
		// Help starts HelpActivity rather than a dialog, so the test reads the next started intent
		// and builds that activity itself to check its WebView.
		shadowOf(activity).clickMenuItem(R.id.help);
		Intent help = shadowOf(activity).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
		HelpActivity page = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
		// The WebView is taken as the first child of the content frame, so this expects
		// HelpActivity to set it as its whole content view.
		WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("file:///android_asset/help.html", shadowOf(web).getLastLoadedUrl());
		// Opening the asset directly checks that help.html is packaged and non-empty: read returns
		// -1 only on an empty stream.
		InputStream html = page.getAssets().open("help.html");
		assertTrue(html.read() != -1);
		html.close();
	}

	@Test
	public void aboutShowsVersionAndLinks() {
		PowerSaverActivity activity = open();
		// LaunchCount is seeded to 5, so the later check that the email link resets it to 0 proves
		// a real change.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("LaunchCount", 5).commit();
		Dialog about = menu(activity, R.id.about);
		assertEquals("1.0", ((TextView) about.findViewById(R.id.ab_version_value)).getText().toString());

		// Tapping the email value must reset LaunchCount and open FeedbackFrom rather than a mail
		// app.
		about.findViewById(R.id.ab_email_value).performClick();
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(activity).getInt("LaunchCount", -1));
		assertEquals(FeedbackFrom.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		about.findViewById(R.id.ab_link_value).performClick();
		// On the first tap activities are not checked, so the app-scheme intent is recorded as
		// started and its scheme is read back directly.
		assertEquals("twitter", shadowOf(activity).getNextStartedActivity().getData().getScheme());
		// without the vendor's app, its page opens in the browser
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// With checkActivities(true) a start that resolves to no activity fails; registering a
		// browser ResolveInfo for only the http page makes that the one intent that resolves, so
		// the second tap must end in an http intent.
		Intent page = new Intent(Intent.ACTION_VIEW, Uri.parse("http://twitter.com/#!/SampleVendor"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(page, browser);
		about.findViewById(R.id.ab_link_value).performClick();
		assertEquals("http", shadowOf(activity).getNextStartedActivity().getData().getScheme());
	}

	// the form from the feedback dialog's OK
	private FeedbackFrom feedbackForm() {
		// The menu_settings item is the one that shows the feedback dialog; OK must both dismiss
		// it and start FeedbackFrom, and that intent is replayed to build the form.
		PowerSaverActivity activity = open();
		Dialog dialog = menu(activity, R.id.menu_settings);
		dialog.findViewById(R.id.dialogButtonOK).performClick();
		assertFalse(dialog.isShowing());
		Intent form = shadowOf(activity).getNextStartedActivity();
		assertEquals(FeedbackFrom.class.getName(), form.getComponent().getClassName());
		return Robolectric.buildActivity(FeedbackFrom.class, form).setup().get();
	}

	private static void fillAndSend(FeedbackFrom form, String name, String text) {
		((EditText) form.findViewById(R.id.EditTextName)).setText(name);
		EditText body = (EditText) form.findViewById(R.id.EditTextFeedbackBody);
		body.setText(text);
		// The button row is found by layout position, as the last child of the body field's
		// parent, and its second child is the button that sends; reordering that layout breaks
		// this lookup.
		ViewGroup buttons = (ViewGroup) ((ViewGroup) body.getParent()).getChildAt(
				((ViewGroup) body.getParent()).getChildCount() - 1);
		buttons.getChildAt(1).performClick();
	}

	@Test
	public void feedbackSendsMail() {
		FeedbackFrom form = feedbackForm();
		fillAndSend(form, "Asha", "Widget is slow");
		// Sending starts for a result, so the intent is read from the for-result queue; it must be
		// ACTION_SEND, with a subject holding the model string and the first feedbacktypelist
		// entry (no type is picked), and a body holding the text and the name.
		Intent mail = shadowOf(form).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		String type = form.getResources().getStringArray(R.array.feedbacktypelist)[0];
		String subject = mail.getStringExtra(Intent.EXTRA_SUBJECT);
		assertTrue(subject, subject.contains("Q800") && subject.contains(type));
		String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("Widget is slow") && text.contains("Asha"));

		// Returning RESULT_OK to the form must toast Feedback Sent and finish it.
		shadowOf(form).receiveResult(mail, Activity.RESULT_OK, null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Feedback Sent"));
		assertTrue(form.isFinishing());
	}

	@Test
	public void feedbackNeedsNameAndText() {
		FeedbackFrom form = feedbackForm();
		// An empty name is tried with text present, and empty text with a name present, so each
		// toast can come from only one check.
		fillAndSend(form, "", "Widget is slow");
		assertEquals("Please enter your Name ", ShadowToast.getTextOfLatestToast());
		fillAndSend(form, "Asha", "");
		assertEquals("Please provide porper feedback", ShadowToast.getTextOfLatestToast());
		// the latest start is still the form itself, not a mail
		assertFalse(Intent.ACTION_SEND.equals(shadowOf(form).getNextStartedActivityForResult().intent.getAction()));
	}

	/**
	 * Requires the switch to start in the opposite state, flips it, confirms with OK and reads
	 * pm_analytics; the default given to getBoolean is !on, so a missing key fails the check
	 * instead of passing by chance.
	 */
	private void analytics(PowerSaverActivity activity, boolean on) {
		Dialog dialog = menu(activity, R.id.analytics);
		Switch enable = (Switch) dialog.findViewById(R.id.an_enable);
		assertEquals(!on, enable.isChecked());
		enable.setChecked(on);
		dialog.findViewById(R.id.ok).performClick();
		settle();
		assertEquals(on, PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("pm_analytics", !on));
	}

	// a launch from the notification (sent by the activity) and its manage button (by the
	// service itself); returns the events the tracker has taken so far
	private int notificationEvents() {
		// newIntent redelivers to the running activity with from 0, and the manage broadcast is
		// sent from the application; settle runs both before the log is read.
		controller.newIntent(new Intent(RuntimeEnvironment.getApplication(), PowerSaverActivity.class)
				.putExtra("from", 0));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("manage").putExtra("from", 0));
		settle();
		String log = gaLog();
		// split with limit -1 keeps trailing empty pieces, so the piece count is always
		// occurrences plus one; subtracting 2 leaves the total of both actions, e.g. one of each
		// gives 2 + 2 - 2 = 2.
		return log.split("action=app_launched_notification", -1).length
				+ log.split("action=manage_widget", -1).length - 2;
	}

	@Test
	public void analyticsGatesEvents() {
		PowerSaverActivity activity = open();
		// Counts are cumulative over the whole log: 2 after the first launch and manage, still 2
		// with analytics off (both new events dropped), then 4 once it is back on.
		assertEquals(2, notificationEvents());
		analytics(activity, false);
		assertEquals(2, notificationEvents());
		analytics(activity, true);
		assertEquals(4, notificationEvents());
	}

	private static void release(SafeSlider slider, float y) {
		// Sends a lone ACTION_UP at x 10 and the given y; the tests rely on the slider settling on
		// this release alone, and the event is recycled after dispatch.
		long now = SystemClock.uptimeMillis();
		MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, y, 0);
		slider.dispatchTouchEvent(up);
		up.recycle();
	}

	private static void assertMode(Dialog dialog, int level, int heading, String state) {
		assertEquals(dialog.getContext().getString(heading),
				((TextView) dialog.findViewById(R.id.psm_summary_heading)).getText().toString());
		// The level comes from the progress key of the PSM preferences, and only the newest
		// broadcast is checked; it must be the CPU-performance action carrying the mode's state
		// string.
		assertEquals(level, RuntimeEnvironment.getApplication().getSharedPreferences("PSM", 0)
				.getInt("progress", -1));
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent last = sent.get(sent.size() - 1);
		assertEquals("hisense.intent.action.INTENT_CPU_PERFORMANCE", last.getAction());
		assertEquals(state, last.getStringExtra("state"));
	}

	@Test
	public void performanceModeSnapsSavesAndBroadcasts() {
		PowerSaverActivity activity = open();
		Dialog dialog = menu(activity, R.id.psm);
		SafeSlider slider = (SafeSlider) dialog.findViewById(R.id.psm_seek);
		// Release positions need a laid-out height; near the bottom gives level 2, the middle
		// gives 1, near the top gives 0, e.g. with h 300 the releases at 298, 150 and 2 step
		// through 2, 1, 0.
		int h = slider.getHeight();
		assertTrue(h > 0);
		release(slider, h - 2);
		assertMode(dialog, 2, R.string.psm_ppm, "performance_priority");
		release(slider, h / 2f);
		assertMode(dialog, 1, R.string.psm_balanced, "balanced_mode");
		release(slider, 2);
		assertMode(dialog, 0, R.string.psm_psm, "power_saving_mode");
	}
}
