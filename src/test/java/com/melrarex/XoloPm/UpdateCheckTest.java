/*
 * Checks the update check against a local HTTPS server on port 443 that serves release/release.txt
 * and release/release_notes.txt from a temporary folder written by release(). checkFromService()
 * runs the check through PmStartService's INTERNALCHECK_UPDATE command and waits for that service
 * to stop itself; check() runs UpdateCheck directly and waits for its callback. The assertions
 * read the stored version, notes and times and notification 124. hoursPass() moves the stored
 * times back to stand for the clock running forward, which exercises the three-day asking interval
 * and the twelve-hour showing interval.
 */
package com.melrarex.XoloPm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import updateserver.UpdateServer;

/**
 * Update check against the update-server stand-in (stubs/updateserver), which the
 * surefire argLine makes the release host.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private UpdateServer server;
	private Context app;
	private SharedPreferences sp;
	private NotificationManager nm;

	@Before
	public void setUp() throws Exception {
		XoloPhone.play();
		app = RuntimeEnvironment.getApplication();
		sp = PreferenceManager.getDefaultSharedPreferences(app);
		nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A new server per test, serving the test's own folder; tearDown() stops it.
		server = UpdateServer.start(443, folder.getRoot());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void newerReleasePostsNotificationThatDismissRemoves() throws Exception {
		// The trailing newline is tolerated: the version still reads as 2.
		release("2\n", "Faster estimates");
		checkFromService();

		assertEquals(2, sp.getInt(UpdateCheck.PREF_AVAILABLE_VERSION, 0));
		assertEquals("Faster estimates", sp.getString(UpdateCheck.PREF_AVAILABLE_CHANGES, null));
		Notification n = shadowOf(nm).getNotification(124);
		assertEquals("Update available", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Version 2 is available", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("Faster estimates", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		assertEquals("Get it", n.actions[0].title);
		// The first action opens the app's store page.
		assertEquals("market://details?id=com.melrarex.XoloPm",
				shadowOf(n.actions[0].actionIntent).getSavedIntent().getDataString());
		assertEquals("Dismiss", n.actions[1].title);

		// The second action is a PmStartService command that cancels notification 124.
		Intent dismiss = shadowOf(n.actions[1].actionIntent).getSavedIntent();
		Robolectric.buildService(PmStartService.class, dismiss).create().startCommand(0, 2);
		assertNull(shadowOf(nm).getNotification(124));
	}

	@Test
	public void noNewerReleaseStoresOnlyTheCheckTimeAndShowsNothing() throws Exception {
		// Answers that must not count as a newer release: an older or equal version, empty text,
		// non-numeric text, and no server at all.
		String[] answers = { "1", "0", "", "two", null };
		for (int i = 0; i < answers.length; i++) {
			String answer = answers[i];
			// Cleared first so that each answer is really fetched rather than skipped by the
			// three-day wait.
			sp.edit().remove(UpdateCheck.PREF_LAST_UPDATE_CHECK).commit();
			if (answer == null) {
				// null stops the server; it is the last answer, so no later iteration needs it.
				server.stop();
			} else {
				release(answer, "notes");
			}
			checkFromService();
			// The answer is the failure message, so a failure names the case.
			assertEquals(answer, 0, shadowOf(nm).size());
			assertFalse(answer, sp.contains(UpdateCheck.PREF_AVAILABLE_VERSION));
			// a release named (the first two) starts the three-day wait
			assertEquals(answer, i < 2, sp.contains(UpdateCheck.PREF_LAST_UPDATE_CHECK));
		}
	}

	@Test
	public void checksEveryThreeDaysNotifiesEveryTwelveHoursUnlessForced() throws Exception {
		release("2", "notes");
		// Forced: asks and shows version 2 whatever the stored times.
		check(true);
		release("3", "notes 3");
		nm.cancel(124);
		// Version 3 is served and the notification is cancelled, so this shows whether the
		// unforced check asks or shows again.
		check(false);
		assertNull("shown again within 12 hours", shadowOf(nm).getNotification(124));
		assertEquals("asked again within 3 days", 2, sp.getInt(UpdateCheck.PREF_AVAILABLE_VERSION, 0));

		// 12 h later the notification may show again, but 12 h is short of 3 days, so version 2 is
		// not refreshed.
		hoursPass(12);
		check(false);
		assertNotNull("not shown after 12 hours", shadowOf(nm).getNotification(124));
		assertEquals(2, sp.getInt(UpdateCheck.PREF_AVAILABLE_VERSION, 0));

		// 12 + 60 = 72 h = 3 days since the last ask, so version 3 is fetched.
		hoursPass(60);
		check(false);
		assertEquals("not asked after 3 days", 3, sp.getInt(UpdateCheck.PREF_AVAILABLE_VERSION, 0));

		release("4", "notes 4");
		nm.cancel(124);
		// Forced again: asks and shows at once, 0 h after the last check.
		check(true);
		assertEquals(4, sp.getInt(UpdateCheck.PREF_AVAILABLE_VERSION, 0));
		assertNotNull("forced, not shown", shadowOf(nm).getNotification(124));
	}

	// UpdateCheck reads the wall clock, so time passes in the times it stored
	private void hoursPass(long hours) {
		SharedPreferences.Editor editor = sp.edit();
		for (String key : new String[] { UpdateCheck.PREF_LAST_UPDATE_CHECK,
				UpdateCheck.PREF_LAST_UPDATE_NOTIFICATION_SHOWN }) {
			// A key never written reads 0 and becomes negative, which only makes it look older.
			editor.putLong(key, sp.getLong(key, 0) - TimeUnit.HOURS.toMillis(hours));
		}
		editor.commit();
	}

	private void release(String version, String notes) throws Exception {
		File dir = new File(folder.getRoot(), "release");
		dir.mkdirs();
		// The release folder is overwritten each time, so the next request gets the latest
		// version.
		Files.writeString(new File(dir, "release.txt").toPath(), version);
		Files.writeString(new File(dir, "release_notes.txt").toPath(), notes);
	}

	// as PowerManagementService asks for it: PmStartService's INTERNALCHECK_UPDATE, forced
	private void checkFromService() throws InterruptedException {
		Intent intent = new Intent(app, PmStartService.class).putExtra("cmd", "INTERNALCHECK_UPDATE");
		ServiceController<PmStartService> service = Robolectric.buildService(PmStartService.class, intent)
				.create().startCommand(0, 1);
		await(() -> shadowOf(service.get()).isStoppedBySelf());
	}

	private void check(boolean force) throws InterruptedException {
		// One-element array, so the lambda can set a flag that the test reads.
		boolean[] done = new boolean[1];
		UpdateCheck check = new UpdateCheck(app);
		check.setCallbacks(() -> done[0] = true);
		check.execute(force);
		await(() -> done[0]);
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
		while (!condition.getAsBoolean()) {
			// Fails after 20 s; the main looper is idled each round, since the result is delivered
			// there.
			assertTrue("timed out", System.nanoTime() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}
}
