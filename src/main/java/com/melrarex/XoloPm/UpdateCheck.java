/*
 * Checks a remote release number against the installed version code and, when a newer release is
 * known, posts a rate-limited notification with its release notes. execute posts check to a
 * private worker thread. checkOnline queries at most once per three days unless forced; it stores
 * the check time, and for a newer release also the release number and notes, in default shared
 * preferences. check then compares the stored release with the installed one. The notification and
 * the completion callback run through a Handler bound to the constructing thread, after which done
 * quits the worker thread.
 */
package com.melrarex.XoloPm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class UpdateCheck {
    /**
     * Preference keys shared by the online check, the comparison and the notification.
     */
    static final String PREF_LAST_UPDATE_CHECK = "last_update_check";
    static final String PREF_AVAILABLE_VERSION = "available_version";
    static final String PREF_AVAILABLE_CHANGES = "available_changes";
    static final String PREF_LAST_UPDATE_NOTIFICATION_SHOWN = "last_update_notification_shown";

    private static String TAG = "Xpm-uc";
    private static boolean UC_DBG = false;

    private Context ctx = null;
    private Handler handler = null;
    private UpdateCheckCallbacks cb = null;
    private HandlerThread mThread = null;
    private Handler mHandler = null;
    private boolean force = false;
    private SharedPreferences sp;

    /**
     * new Handler() binds to the calling thread's Looper, so the object must be built on a thread
     * that has one. getLooper waits for the worker thread to start; if it returns null, mHandler
     * stays null and execute does nothing.
     */
    public UpdateCheck(Context ctx) {
        this.ctx = ctx;
        handler = new Handler();
        mThread = new HandlerThread("UpdateCheck");
        mThread.start();
        Looper looper = mThread.getLooper();
        if (looper != null)
            mHandler = new Handler(looper);
        sp = PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    public void setCallbacks(UpdateCheckCallbacks cb) {
        this.cb = cb;
    }

    public void execute() {
        execute(false);
    }

    /**
     * force skips both the three-day query delay and the twelve-hour notification delay for this
     * run. Once done has quit the worker looper, later posts to mHandler are not run.
     */
    public void execute(boolean force) {
        this.force = force;
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                public void run() {
                    check();
                }
            });
        }
    }

    /**
     * The worker thread is quit on the constructing thread after the callback runs, or at once
     * when no callback is set.
     */
    private void done() {
        // cb is read again when the Runnable runs, so a callback cleared in the meantime is
        // skipped, but the thread still quits.
        if (cb != null) {
            handler.post(new Runnable() {
                public void run() {
                    if (cb != null)
                        cb.onComplete();
                    mThread.quit(); // bye bye thread
                }
            });
        } else {
            mThread.quit();
        }
    }

    /**
     * Skips the network when the last stored check is under three days old, unless forced. The
     * timestamp is written whenever the server named a release.
     */
    private void checkOnline() {
        // query the server at most once per update check delay, unless forced
        if (System.currentTimeMillis() - sp.getLong(PREF_LAST_UPDATE_CHECK, 0) < getUpdateCheckDelay()
                && !force) {
            if (UC_DBG)
                Log.d(TAG, "we have checked recently, skipping");
        } else {
            // get current version
            int versionCode = 1;
            // versionCode is the installed version. If the package lookup fails, this method
            // returns without storing anything.
            try {
                PackageManager pm = ctx.getPackageManager();
                PackageInfo packageInfo = pm.getPackageInfo(ctx.getPackageName(), 0);
                versionCode = packageInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                if (UC_DBG)
                    e.printStackTrace();
                return; // shouldn't happen
            }

            // download info about new version
            String release = downloadFileFromInternet("https://downloads.example/release/release.txt");
            // A failed download gives null. Integer.valueOf on null, or on an empty or non-numeric
            // body, throws NumberFormatException, which returns below without writing the check
            // time, so the next run queries again.
            if (release != null)
                release = release.trim();

            if (UC_DBG)
                Log.d(TAG, "release " + release);

            // check what we got
            int rel;
            // For example, installed version 12 and a body of "13\n" trim to 13, which is newer,
            // so the notes are fetched and stored with it. A body of "12" only updates the check
            // time.
            try {
                rel = Integer.valueOf(release);
            } catch (NumberFormatException ex) {
                if (UC_DBG)
                    ex.printStackTrace();
                return;
            }
            // An equal or older release stores only the time of the check.
            if (rel <= versionCode) {
                if (UC_DBG)
                    Log.d(TAG, "no new version available");
                // no new version
                sp.edit().putLong(PREF_LAST_UPDATE_CHECK, System.currentTimeMillis()).commit();
            } else {
                // download changelogs
                String releasenotes = downloadFileFromInternet("https://downloads.example/release/release_notes.txt");

                // check what we got
                if (releasenotes == null || releasenotes.isEmpty())
                    return;

                // Reached only with non-empty notes. Failed or empty notes return above with
                // nothing stored, so the newer release is queried again on the next run.
                if (UC_DBG)
                    Log.d(TAG, "new version available " + rel);
                if (UC_DBG)
                    Log.d(TAG, "new changelogs " + releasenotes);

                // remember new version and changelogs
                sp.edit()
                        .putLong(PREF_LAST_UPDATE_CHECK, System.currentTimeMillis())
                        .putInt(PREF_AVAILABLE_VERSION, rel)
                        .putString(PREF_AVAILABLE_CHANGES, releasenotes)
                        .commit();
            }
        }
    }

    /**
     * Runs on the worker thread. Even when checkOnline skips or fails, the comparison uses
     * whatever release was stored before, so an update found earlier is still offered. The default
     * of 1 yields no update when nothing was stored, and every path ends in done.
     */
    private void check() {
        checkOnline();

        int rel = sp.getInt(PREF_AVAILABLE_VERSION, 1);
        int versionCode = 1;
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(ctx.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            if (UC_DBG)
                e.printStackTrace();
            // shouldn't happen
            done();
            return;
        }
        // showNotification is posted to the constructing thread and done runs after it there, so
        // the callback always follows the notification.
        if (rel > versionCode) {
            // new version available!
            if (handler != null)
                handler.post(new Runnable() {
                    public void run() {
                        showNotification();
                        done();
                    }
                });
            else
                done();
        } else {
            done();
        }
    }

    /**
     * Runs on the constructing thread. Unless forced, it shows at most once per twelve hours,
     * measured from the stored time of the last showing; that time is written before the
     * notification is built.
     */
    private void showNotification() {
        // to make sure we do not spam, we check how often we show this
        // notification
        if (force
                || System.currentTimeMillis()
                        - sp.getLong(PREF_LAST_UPDATE_NOTIFICATION_SHOWN, 0) >= getUpdateNotificationDelay()) {

            // remember when we showed this notification
            sp.edit()
                    .putLong(PREF_LAST_UPDATE_NOTIFICATION_SHOWN, System.currentTimeMillis())
                    .commit();

            // launch market
            final Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.melrarex.XoloPm"));
            // The same PendingIntent serves both a tap on the notification and the store action
            // button.
            PendingIntent pi = PendingIntent.getActivity(ctx, 0, marketIntent, 0);
            // The dismiss action sends PmStartService a remove-notification command that carries
            // this notification's id.
            final Intent dismissIntent = new Intent(ctx, PmStartService.class);
            dismissIntent.putExtra("cmd", Consts.CMD_REMOVE_NOTIFICATION);
            dismissIntent.putExtra("notificationid", Consts.UPDATE_AVAILABLE_NOTIFICATION_ID);
            PendingIntent piDismiss = PendingIntent.getService(ctx, 124, dismissIntent, 0);

            // The version shown is the stored release number formatted into the string resource;
            // the expanded text is the stored release notes, or empty if none.
            String contentText = String.format(
                    ctx.getString(R.string.update_available_version),
                    sp.getInt(PREF_AVAILABLE_VERSION, 1));

            // setAutoCancel(false) keeps the notification after a tap, leaving removal to the
            // dismiss action.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx)
                    .setSmallIcon(R.drawable.icon_notification_scaled)
                    .setAutoCancel(false)
                    .setContentTitle(ctx.getString(R.string.new_update))
                    .setContentText(
                            contentText)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setStyle(
                            new NotificationCompat.BigTextStyle()
                                    .bigText(sp.getString(PREF_AVAILABLE_CHANGES, "")))
                    .setContentIntent(pi)
                    .addAction(R.drawable.google_play_48,
                            ctx.getString(R.string.go_to_market), pi)
                    .addAction(android.R.drawable.ic_menu_close_clear_cancel,
                            ctx.getString(R.string.dismiss), piDismiss);

            // launch notification
            NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // remove old, canceled, notifications
            mNotificationManager.cancel(Consts.UPDATE_AVAILABLE_NOTIFICATION_ID);
            // Cancelling and then notifying with the same id replaces any earlier update
            // notification instead of adding a second one.
            mNotificationManager.notify(Consts.UPDATE_AVAILABLE_NOTIFICATION_ID,
                    builder.build());
        }
    }

    /**
     * Returns the body as a string. It returns null on any exception or out-of-memory error, and
     * an empty string when more data arrives after 1 MiB has been read. Data is read in 8 KiB
     * chunks and the limit is checked before each chunk is added, so a body of exactly 1 MiB is
     * kept.
     */
    public static String downloadFileFromInternet(String url) {
        if (url == null || url.isEmpty())
            new IllegalArgumentException("url is empty/null");

        if (UC_DBG)
            Log.d(TAG, "trying to download " + url);

        StringBuilder sb = new StringBuilder();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream inStream = null;

        // urlEncode returns null for null or empty input, and new URL(null) throws
        // MalformedURLException, which the catch below turns into a null result.
        try {
            // get string from the url param
            URL link = new URL(urlEncode(url));

            // Get the input stream through URL Connection

            inStream = link.openStream();

            // build a string of the file
            int totalbytes = 0;
            final int MAX_BYTES_READ = 1024 * 1024; // no more than 1Mb will be
                                                    // read from the page
            byte buffer[] = new byte[1024 * 8];
            int i;
            while ((i = inStream.read(buffer)) != -1) {
                // reading too much, stop
                if (totalbytes >= MAX_BYTES_READ) {
                    Log.e(TAG, "file too big, exiting");
                    return "";
                }
                totalbytes += i;
                bytes.write(buffer, 0, i);
            }
            // The whole body is decoded with the platform default charset.
            sb.append(bytes.toString());

        } catch (Exception e) {
            if (UC_DBG)
                e.printStackTrace();
            return null;
        } catch (OutOfMemoryError oom) {
            if (UC_DBG)
                oom.printStackTrace();
            return null;
        } finally {
            // The stream is closed on every path, including the early empty-string return, and
            // close errors are ignored.
            try {
                if (inStream != null)
                    inStream.close();
            } catch (IOException ignored) {
            }
        }

        if (UC_DBG)
            Log.d(TAG, "downloaded file data ");
        if (UC_DBG)
            Log.d(TAG, "***********************************************");
        if (UC_DBG)
            Log.d(TAG, " " + sb.toString());
        if (UC_DBG)
            Log.d(TAG, "************************************************");

        return sb.toString();
    }

    /**
     * Three days in milliseconds: 3 * 24 * 60 * 60 * 1000 = 259,200,000. It is computed in int,
     * which it fits, then widened to long.
     */
    public static long getUpdateCheckDelay() {
        return 3 * 24 * 60 * 60 * 1000;
    }

    /**
     * Removes square brackets and replaces each space with %20, leaving every other character as
     * given. Returns null for null or empty input.
     */
    public static String urlEncode(String url) {

        if (url == null || url.isEmpty())
            return null;

        return url.replace("[", "").replace("]", "").replaceAll(" ", "%20");
    }

    /**
     * Twelve hours in milliseconds: 43,200,000.
     */
    public static long getUpdateNotificationDelay() {
        return 12 * 60 * 60 * 1000;
    }

}
