package com.melrarex.XoloPm;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.google.analytics.tracking.android.ExceptionParser;
import com.google.analytics.tracking.android.ExceptionReporter;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * The service becomes foreground on the first updateNotification call, which passes the
 * R.drawable.ic_xolo_pm_ab id to startForeground. Every later update reuses that id, so each one
 * replaces the single notification, and onDestroy leaves foreground again.
 */
public class PowerManagementService extends Service{
	//States supported
	public static final int PMS_BE_2G_CALLING = 0;
	/**
	 * Values from PMS_BE_2G_CALLING to PMS_BE_STANDBY are positions in batteryEstimation.
	 * calculateBE always appends the three calling estimates first; it appends the other six, in
	 * this order, only when estimation is active, so the list holds 3 or 9 entries.
	 * PMS_BE_NUM_INTERFACES equals the full length.
	 */
	public static final int PMS_BE_3G_CALLING = 1;
	public static final int PMS_BE_4G_CALLING = 2;
	public static final int PMS_BE_WIFI_BROWSING = 3;
	public static final int PMS_BE_3G_BROWSING = 4;
	public static final int PMS_BE_4G_BROWSING = 5;
	public static final int PMS_BE_AUDIO_PLAYBACK = 6;
	public static final int PMS_BE_VIDEO_PLAYBACK = 7;
	public static final int PMS_BE_STANDBY = 8;
	public static final int PMS_BE_NUM_INTERFACES = 9;
	/**
	 * Sent as arg1 of PMS_CHECK_BATTERY_ESTIMATION messages. Because it is neither 1 nor 0,
	 * ConnModuleHandler leaves mIsbatteryEstiActive as it is and only recomputes.
	 */
	public static final int PMS_BE_BATTERY_CAPACITY = -1;

	/**
	 * Static, so other classes in the process can see it without binding; onStartCommand sets it
	 * and onDestroy clears it.
	 */
	public static boolean PMS_STATE = false;
	/**
	 * Gates most debug logging. A few Log calls, such as the start message and the error logs, run
	 * regardless of it.
	 */
	boolean PMS_DBG = false;
	String Tag = "Xpm-s";
	//Power Management Service state transitions
	private final int PMS_SCREEN_OFF = 0;
	/**
	 * what codes for ConnModuleHandler. They share its switch with PMS_DATA_RATE_BELOW_THRESHOLD
	 * (4), PMS_START_MONITORING (5), PMS_NO_CONNECTIVITY (6), PMS_RADIO_CHANGED (7) and
	 * PMS_CHECK_BATTERY_ESTIMATION (8), so every code posted to mConnHandler must keep a distinct
	 * value.
	 */
	private final int PMS_START_PM = 1;
	private final int PMS_SCREEN_UNLOCKED = 2;
	private final int PMS_START_SYNC = 3;

	//Power Management Service operational parameters
	/*Battery level threshold*/
	private int LOW_BATTERY_THRESHOLD_LEVEL = 15;
	/**
	 * Default for LOW_BATTERY_THRESHOLD_LEVEL. onCreate overrides it from the
	 * "low_battery_threshold" preference, and a LOW_BATTERY message can change it at run time. The
	 * comparison is inclusive: with a threshold of 15, a level of 15 already starts low battery
	 * mode.
	 */
	private final int PMS_THRESHOLD_BATTERY_LEVEL = 15;
	private final int PMS_BE_DELAY_ACTIVE = 10;
	private final int PMS_BE_DELAY_PASSIVE = 5;
	private final int PMS_IMMEDIATE = 0;
	/**
	 * Used both as the grace period after screen off before the connectivity policy runs, and as
	 * the battery estimation refresh period while estimation is active and an activity is
	 * connected.
	 */
	private final int PMS_DELAY_10S = 10000;// 10 seconds
	private final int PMS_NET_UP_DURATION_30S = 30000; //30 seconds
	/**
	 * Battery estimation refresh period when estimation is passive or no activity is connected.
	 * Like the 10 s period, it only applies while the screen is on.
	 */
	private static final int PMS_DELAY_5M_BE = 5*60*1000; //5min
	private static int tempCnt = 0;

	private final long DAY = 24*60*60;

	/**Connectivity listener trigger frequency. Used to re-trigger a connectivity check if
	 * condition specified by connectivity state check fails. This is checked only while data
	 * pipe is available*/
	private final int PMS_SYNC_INTERVAL_2M = 2*60*1000; //2min

	/**Default sync interval used when no user preference is stored*/
	public static final int PMS_FALLBACK_SYNC_INTERVAL = 30*60*1000; //30min

	//Connectivity management objects
	private PmConnectivityManager mPmConnMgr;
	/**
	 * isScreenOn() is queried at many decision points, so the policy reacts to the screen state at
	 * the moment a message runs, not at the moment it was posted.
	 */
	private PowerManager mPwrmgr;
	/**
	 * The user's Wi-Fi and data state captured at screen off. Entry 0 holds the Wi-Fi string and
	 * entry 1 the data string, both compared against ENABLE. An empty list means no capture is in
	 * force. PMS_SCREEN_OFF fills it and saveConnPref persists it so a restart can reload it;
	 * stopPm, low battery entry, or a screen-off where the policy does not apply clear it.
	 */
	ArrayList<Object> mUserConnPref; //0-Wifi, 1-Data

	/**Connectivity module handler used to handle user's connectivity preferences*/
	private ConnModuleHandler mConnHandler;
	private Looper mConnLooper;
	private HandlerThread mConnThread;
	/**
	 * Each registration flag mirrors one receiver, so onDestroy and the mode switches only
	 * unregister what is registered; unregisterReceiver throws IllegalArgumentException for a
	 * receiver that is not registered.
	 */
	private boolean mIstriggerRec;
	private BroadcastReceiver mtriggerReceiver;
	private BroadcastReceiver mbeReceiver;

	PendingIntent mBePi;
	/**
	 * The one pending night mode alarm. setNMAlarm cancels it before arming a new one, so at most
	 * one of the start and end alarms is armed at a time.
	 */
	PendingIntent mNmPi;

	/**
	 * Shell commands that the profiler tasks run through Runtime.exec. Their output is parsed by
	 * column position, so the parsers below depend on the exact layout these commands print.
	 */
	private static final String POWER_CMD = "dumpsys power";
	private static final String ALARM_CMD = "dumpsys alarm";
	private static final String TOP_CMD = "top -n 1 -m 5";
	private static final String TOP_CMD_NAME = "top";
	private static final String BG_TASK = "bg";
	private static final String CPU_CMD = "cat /proc/stat";
	private static final String AVAIL_CPU_CMD = "cat /sys/devices/system/cpu/present";
	/**
	 * Profiler periods. Each task re-posts its own runnable only after it finishes, so a period
	 * runs from the end of one run to the start of the next.
	 */
	private static final int TOP_PROFILER_TICK = 2*60*1000; //2min
	private static final int ALARM_PROFILER_TICK = 16*60*1000; //16min
	private static final int POWER_PROFILER_TICK = 4*60*1000; //4min
	/**
	 * First-run delays that startAppProfiler uses to stagger the tasks: top runs at once, power
	 * after 30 s and alarm after 60 s.
	 */
	private static final int POWER_INIT_PROFILER_TICK = 30*1000; //30s
	private static final int ALARM_INIT_PROFILER_TICK = 60*1000; //60s
	private static final int CPU_USAGE_TICK = 2500; //2.5s
	/**
	 * alarmParser.addHelper drops any alarm whose interval has more minutes than this; the example
	 * there traces the check.
	 */
	private static final int ALARM_REPORT_THRESHOLD = 2;
	/**
	 * topParser.parser skips a top line whose PID column is "0".
	 */
	private static final String ZERO = "0";

	//Night mode params
	private boolean mNightMode = false;
	private boolean mNMReceiverReg = false;
	private BroadcastReceiver mNightModeReceiver;
	/**
	 * Set first thing in onDestroy, so UPDATE_NOTIFICATION messages still queued on hdlr do not
	 * call startForeground again once the service has begun to stop.
	 */
	private boolean mServiceEnd = false;
	private static final String ACTION_NM_START = "StartNM";
	private static final String ACTION_NM_END	= "EndNM";
	/**
	 * Night mode times are minutes after midnight. setNightModeState splits them with /60 and %60,
	 * so 420 is 07:00 and 1320 is 22:00.
	 */
	public static final int DEFAULT_STOP_TIME = 420; //7AM
	public static final int DEFAULT_START_TIME = 1320; //10PM
	private int nmStartTime = DEFAULT_START_TIME;
	private int nmEndTime = DEFAULT_STOP_TIME;

	/**
	 * Private preference file for the captured connectivity state. Keys "conpref0" and "conpref1"
	 * hold the Wi-Fi and data strings, and "conprefsleep" holds the saved Wi-Fi sleep policy.
	 */
	private static final String CONN_PREF_FILE = "UserConnPref";
	private static final String CONN_PREF_PROP = "conpref";

	SharedPreferences sharedPref;

	//battery estimation
	private boolean mIsBERec;
	/**
	 * Estimated minutes of use per scenario, rebuilt by calculateBE and sent to the clients by
	 * ConnModuleHandler.
	 */
	private ArrayList<Integer> batteryEstimation;
	/**
	 * When true, estimation runs fullCheck, fills all nine entries and refreshes every 10 s while
	 * an activity is connected. Widget registration changes it, and so does a
	 * PMS_CHECK_BATTERY_ESTIMATION message whose arg1 is 1 or 0.
	 */
	private boolean mIsbatteryEstiActive;
	/**
	 * The last plug state and battery level seen by BatteryEstimationReceiver. A new
	 * ACTION_BATTERY_CHANGED only triggers an estimate when one of them differs.
	 */
	private boolean mIsPowerPluggedLast;
	private int mLastBatteryLevel;
	/**
	 * Action watched by VibrateReceiver during low battery mode. Its int extra under
	 * ACTION_HAPTIC_FEEDBACK_EXTRA is 1 when haptic feedback was turned on.
	 */
	private static final String ACTION_HAPTIC_FEEDBACK = "com.mediatek.audioprofile.hapticfeedback";
	private static final String ACTION_HAPTIC_FEEDBACK_EXTRA = "state";
	private PmbeDecisionBox mPmbeDecisionBox;

	//Low battery params
	private boolean mIsLowBatteryModeActive;
	/**
	 * User switch for low battery mode, taken from the "toggle_battery" preference or a
	 * LOW_BATTERY message. While it is false, the battery receiver never enters or leaves the
	 * mode.
	 */
	private boolean mIsLbEnabled = false;
	/**
	 * Snapshot taken on entering low battery mode: the radio states from getRadioState(), followed
	 * by the haptic, brightness and brightness-mode entries that getHFAndSBr appends. Entries are
	 * read with PmConnectivityManager index constants, and the list is null whenever the mode is
	 * not active.
	 */
	private ArrayList<String> radioState = null;
	/**
	 * True while the battery is treated as fine. The battery receiver flips it on each threshold
	 * crossing, so lowBatteryAction runs once on the way down and okeyBatteryAction once on the
	 * way up.
	 */
	private boolean mIsokeyBatteryAction;
	private boolean mIsVibrateRec;
	private BroadcastReceiver mVibrateReceiver;
	private NotificationManager mNotimgr;
	/**
	 * When true, low battery mode passes Bluetooth as excluded, and onDestroy stores DISABLE
	 * instead of the Bluetooth state.
	 */
	private boolean mIsLbExcludeBt;

	//Modules that can be re-enabled by the user in low battery mode
	private static final int PMS_ID_WIFI = 0;
	/**
	 * Module ids carried in arg1 of PMS_RADIO_CHANGED; moduleEnabledNotification maps each one to
	 * a ticker string.
	 */
	private static final int PMS_ID_DATA = 1;
	private static final int PMS_ID_BT = 2;
	private static final int PMS_ID_GPS = 3;
	private static final int PMS_ID_VIBRATE = 4;

	//exception mode params
	private LocalBroadcastManager lbm;
	/**
	 * Local broadcast action; exceptionReceiver stops the service when its
	 * "pm_status_due_to_exceptions_1" extra is non-zero.
	 */
	private static final String PMS_EXCEPTION_FILTER_ACTION = "com.melrarex.powersaver_exception_state";

	//AppProfiler data objects
	private topProfiler topTask = null;
	private alarmProfiler alarmTask = null;
	private powerProfiler powerTask = null;
	private cpuProfiler cpuTask = null;
	/**
	 * The latest filtered profiler report. The alarm task writes it on a background thread, and
	 * the receivers and handlers read it on the main thread. It is null when the filters left
	 * nothing.
	 */
	private HashMap<String, reportAppInfo> lastReport = null;
	/**
	 * Selects between two dumpsys output formats: Jelly Bean MR1 and above, or Jelly Bean and
	 * below.
	 */
	private int apiLevel = 17;
	/**
	 * Accumulators that the profiler tasks fill and clearProfilerData empties after each alarm
	 * run, so each report covers the data gathered since the previous one.
	 */
	topParser tp = null;
	alarmParser ap = null;
	powerParser pp = null;
	cpuUsage cpu = null;

	private exceptionReceiver mExcRec = new exceptionReceiver();
	private boolean mIsExcRec = false;
	/**
	 * Sync frequency mode. With it on, the screen-off policy disconnects and then reconnects every
	 * syncFreqInterval.
	 */
	private boolean mIsSFEnabled = false;

	//Notification bar
	private RemoteViews mNotificationView = null;

	/**
	 * Milliseconds between reconnect attempts while the screen is off. It is parsed from the
	 * "sync_frequency" string preference or set by a SYNC_FREQ message.
	 */
	private int syncFreqInterval;
	/**
	* Opcodes for commands from Binder interface
	* ACTIVITY_HANDLER: Service receives reg/unregistration request from activity
	* LOW_BATTERY: Service receives start/stop low battery mode from activity
	* SYNC_FREQ: Service receives enable/disable sync-frequency request from activity
	* NIGHT_MODE: Service receives enable/disable night mode request from activity
	* LOW_BATTERY_RESTORE: Service receives a low battery restore/exit request from activity
	* APP_PROFILER_REPORT: Service sends battery misuse data to be displayed on activity
	* BE_ACTIVE_MODE: Activity enters active mode for BE
	*/
	public static final int ACTIVITY_HANDLER = 0;
	/**
	 * arg1 values of an ACTIVITY_HANDLER message; on register, the message's replyTo becomes
	 * psaMessenger.
	 */
	public static final int ACTIVITY_HANDLER_REG = 0;
	public static final int ACTIVITY_HANDLER_UNREG = 1;
	/**
	 * BinderHandler dispatches on what alone, and the cases it handles (0 through 14) all use
	 * distinct values. A constant here that equals one of them, such as HAPTIC_FEEDBACK and
	 * BE_ACTIVE_MODE, reaches that case.
	 */
	public static final int LOW_BATTERY = 1;
	public static final int SYNC_FREQ = 2;
	public static final int NIGHT_MODE = 3;
	public static final int HAPTIC_FEEDBACK = 4;
	public static final int VIBRATE_SETTING = 5;
	public static final int LOW_BATTERY_RESTORE = 5;
	public static final int APP_PROFILER_REPORT = 6;
	public static final int BE_ACTIVE_MODE = 4;
	public static final int CPU_MON = 8;

	//enable or disable
	public static final int PMS_ENABLE = 1;
	/**
	 * Passed to stopAndMonitorRadios: PMS_ENABLE when low battery mode starts and PMS_DISABLE
	 * whenever radios are handed back.
	 */
	public static final int PMS_DISABLE = 0;

	//exception mode
	public static final int PMS_DATA_RATE_BELOW_THRESHOLD = 4;
	/**
	 * Codes handled by ConnModuleHandler, which PmConnectivityManager receives in its constructor.
	 * The data-rate and no-connectivity codes cut the link and schedule the next sync.
	 */
	public static final int PMS_NO_CONNECTIVITY = 6;
	public static final int PMS_RADIO_CHANGED = 7;

	/**
	* Opcodes to keep track of various event requests.
	* PMS_EVENT_SERVICE_STARTED: Sends command that PM service has started...refresh UI
	* PMS_EVENT_UPDATE_TIME: Sends command to refresh time and update notification bar
	*/
	public static final int PMS_EVENT_SERVICE_STARTED = 0;
	/**
	 * Keys for updateNotification, passed as arg1 of UPDATE_NOTIFICATION. Depending on the key,
	 * arg2 carries an on/off flag, a minute count, an app count or a string resource id.
	 */
	public static final int PMS_EVENT_UPDATE_TIME = 1;
	public static final int PMS_EVENT_NIGHT_MODE = 2;
	public static final int PMS_EVENT_LOW_BATTERY_MODE = 3;
	public static final int PMS_EVENT_BATTERY_CHANGED = 4;
	public static final int PMS_EVENT_PROFILER_DATA = 5;
	public static final int PMS_EVENT_MODULE_ENABLED_LB = 6;
	public static final int PMS_EVENT_LB_RESTORED = 7;

	//supported user actions
	public static final int PMS_CHECK_BATTERY_ESTIMATION = 8;
	/**
	 * UPDATE_NOTIFICATION goes to hdlr, so notification work always runs on the main thread, even
	 * when the request comes from the connection thread or a profiler task.
	 */
	public static final int UPDATE_NOTIFICATION = 9;
	public static final int PROFILER_CLEAR_NOTIFICATION = 10;
	public static final int PMS_START_MONITORING = 5;

	/**
	 * String states stored in mUserConnPref and radioState. The Wi-Fi entry must equal ENABLE to
	 * count as on, while the data entry only has to start with it and is then kept whole.
	 */
	public static final String ENABLE = "enable";
	public static final String DISABLE = "disable";
	public static final String NO_CHANGE = "nochange";

	//message ids sent to activity/widget clients
	private static final int PMS_EVENT_BATTERY_ESTIMATION_DATA = 2;
	/**
	 * The activity and the widget each interpret these ids on their own. The ids sent to the
	 * activity (2 to 5) are distinct, and so are those sent to the widget (2 to 7 plus
	 * WIDGET_CALCULATE_BE), so a value shared across the two lists does not clash.
	 */
	private static final int PMS_EVENT_PROFILER_REPORT = 3;
	private static final int PMS_EVENT_LB_STATE = 4;
	private static final int PMS_EVENT_CPU_USAGE = 5;
	private static final int WIDGET_EVENT_NIGHT_MODE = 4;
	private static final int WIDGET_EVENT_LOW_BATTERY_MODE = 5;
	private static final int PMS_EVENT_POWER_CHANGED = 6;
	private static final int PMS_EVENT_RADIO_CHANGED = 7;
	//widget request to calculate battery estimation
	private static final int WIDGET_CALCULATE_BE = 111;

	//CPU performance broadcast states
	private static final String PLAY_MODEL = "XOLO Play";
	/**
	 * Extra values for the CPU performance broadcast. sendPSMBroadcast sends it only when
	 * Build.MODEL equals PLAY_MODEL.
	 */
	private static final String PSM_PERFORMANCE_KEY = "performance_priority";
	private static final String PSM_BALANCED_KEY = "balanced_mode";
	private static final String PSM_POWER_SAVING_KEY = "power_saving_mode";

	/**
	 * Fired by the notification's profiler button and handled by BatteryEstimationReceiver, which
	 * kills the background processes of the named app.
	 */
	private static final String PMS_Profiler_INFO_ACTION = "manage";
	/**
	 * Makes BatteryEstimationReceiver kill the background processes of every app in lastReport.
	 */
	private static final String PM_XOLOPM_WIDGET_KILLALL = "XoloPm_KillAll_Apps";

	//Update mechanism
	public static final int CHECK_UPDATE = 11;

	//widget operations
	public static final int WIDGET_HANDLER = 12;
	public static final int SEND_LOW_BATT_MODE_STATE = 7;

	public static final int GA_SESSION = 13;
	public static final int GA_EVENT = 14;
	/**
	 * Static handler on GAThread. All analytics work is posted here, so the tracker is only
	 * touched on that one thread.
	 */
	private static Handler GAHandler = null;

	//Binder and handlers
	private final IBinder mBinder = new PowerManagementServiceBinder();
	/**
	 * Created during field initialisation, so it binds to the looper of the thread that constructs
	 * the service, which is the main thread. BinderHandler therefore handles client messages,
	 * notification updates and profiler posts there.
	 */
	private Handler hdlr = new BinderHandler();
	/**
	 * onBind returns this Messenger's binder, so clients reach the service by sending Messages to
	 * hdlr.
	 */
	public final Messenger mMessenger = new Messenger(hdlr);
	/**
	 * Reply Messenger of the connected activity, or null when none is connected. While it is null,
	 * sendMessageToActivity logs and drops messages. onUnbind and an ACTIVITY_HANDLER unregister
	 * both clear it.
	 */
	private Messenger psaMessenger = null;
	/**
	 * Reply Messenger of the widget; only WIDGET_HANDLER messages set or clear it.
	 */
	private Messenger pswMessenger = null;

	// GA stuffs
	private HandlerThread GAThread = null;
	private GoogleAnalytics mGaInstance;
	public Tracker tracker = null;
	/**
	 * Set on the calling thread as soon as a start is requested, while the tracker is only created
	 * later on the GA thread. The posted runnables therefore check tracker for null before using
	 * it.
	 */
	private boolean mIsGASession = false;
	private Thread.UncaughtExceptionHandler GAExcpHandler = null;

	// Runnables for app profiling
	private Runnable runPowerProfiler = new Runnable() {
		// A new AsyncTask is built on each run because an AsyncTask instance can be executed only
		// once. The task re-posts this runnable when it finishes, which forms the periodic loop;
		// the other profiler runnables follow the same pattern.
		public void run() {
			powerTask = new powerProfiler();
			powerTask.execute();
		}
	};

	private Runnable runTopProfiler = new Runnable() {
		public void run() {
			topTask = new topProfiler();
			topTask.execute();
		}
	};

	private Runnable runAlarmProfiler = new Runnable() {
		public void run() {
			alarmTask = new alarmProfiler();
			alarmTask.execute();
		}
	};

	private Runnable runCpuUsage = new Runnable() {
		public void run() {
			cpuTask = new cpuProfiler();
			cpuTask.execute();
		}
	};

	@Override
	public IBinder onBind(Intent intent){
		// Clients talk to the service only through Messages sent to mMessenger.
		return mMessenger.getBinder();
	}

	@Override
	public boolean onUnbind(Intent intent){
		// Only the activity's messenger is dropped; the widget's stays until a WIDGET_HANDLER
		// unregister. Returning false means onRebind is not called for later binds.
		psaMessenger = null;
		return false;
	}

	@Override
	public void onCreate(){
		super.onCreate();

		if (PMS_DBG) Log.d(Tag, "PM service created");

		// The connection thread hosts ConnModuleHandler, which keeps connectivity changes and
		// battery estimation off the main thread.
		mConnThread = new HandlerThread("Conn handler thread");
		mConnThread.start();
		mConnLooper = mConnThread.getLooper();
		mConnHandler  = new ConnModuleHandler(mConnLooper);
		apiLevel= Build.VERSION.SDK_INT;
		mIstriggerRec = false;
		mIsLowBatteryModeActive = false;
		mIsokeyBatteryAction = true;
		mIsVibrateRec = false;
		mIsBERec = false;
		mIsbatteryEstiActive = false;
		mIsPowerPluggedLast = false;
		mLastBatteryLevel = 0;
		// Receivers registered without a handler deliver on the main thread, which is busy in
		// onCreate, so the trigger receiver cannot fire before mPmConnMgr and mUserConnPref below
		// exist.
		registertriggerReceiver();
		mPmConnMgr = new PmConnectivityManager(this, mConnHandler);
		mUserConnPref = new ArrayList<Object>();
		mPwrmgr = (PowerManager)getSystemService(POWER_SERVICE);

		mNotimgr = (NotificationManager)getApplicationContext().
			getSystemService(NOTIFICATION_SERVICE);
		sharedPref = PreferenceManager.getDefaultSharedPreferences(
			getApplicationContext());

		mPmbeDecisionBox = new PmbeDecisionBox(this);
		batteryEstimation = new ArrayList<Integer>();

		// The view must exist before updateNotification runs. updateNotificationMsg only posts a
		// message, so the notification is built and startForeground is called after onCreate
		// returns.
		createNotificationView();
		updateNotificationMsg(PMS_EVENT_SERVICE_STARTED, 0);

		mIsLbExcludeBt = sharedPref.getBoolean("lb_exclue_bt_", false);
		LOW_BATTERY_THRESHOLD_LEVEL = sharedPref.getInt("low_battery_threshold",
			PMS_THRESHOLD_BATTERY_LEVEL);

		// startAppProfiler only posts to hdlr, so the first top run also waits until onCreate
		// returns.
		startAppProfiler();

		lbm = LocalBroadcastManager.getInstance(this);

		// Only a stored 0 is recomputed, and it becomes 1 when airplane mode is on. onDestroy
		// later reads this value to decide whether to save the Wi-Fi and Bluetooth states.
		if (sharedPref.getInt("pm_status_due_to_exceptions_1", 0) == 0) {
			int pmStatus = 0;
			if (Settings.System.getInt(getContentResolver(),
				Settings.System.AIRPLANE_MODE_ON, 0) != 0) {
				pmStatus = 1;
			}
			sharedPref.edit().putInt("pm_status_due_to_exceptions_1",
				pmStatus).commit();
		}

		mIsGASession = false;

		// Analytics work runs on this thread through GAHandler, and the analytics methods only
		// post while GAHandler is non-null.
		GAThread = new HandlerThread("GA");
		GAThread.start();
		Looper galooper = GAThread.getLooper();
		if (galooper != null) {
			GAHandler = new Handler(galooper);
		}
		if (sharedPref.getBoolean("pm_analytics", true)) {
			startGASession(true);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// a sticky service that the system restarts gets no intent
		if (intent == null || (flags & START_FLAG_REDELIVERY)!= 0) {
			if (PMS_DBG) Log.d(Tag, "Xolo PM service *RESTARTED*");

			mUserConnPref = loadConnPref();
			// A restart loses the in-memory capture, so loadConnPref reloads it. Because
			// loadConnPref always returns two entries, the screen-on path's PMS_SCREEN_UNLOCKED
			// does call stopPm and restores connectivity.
			if (!mPwrmgr.isScreenOn()) {
				if (PMS_DBG) Log.d(Tag, "Xolo PM service restarted " +
						"- screen is OFF, start power management policy");

				// as after a screen-off, so that the sync and night mode settings loaded below
				// are in place when the connection thread runs it
				sendMsg(PMS_SCREEN_OFF, PMS_DELAY_10S);
			} else {
				if (PMS_DBG) Log.d(Tag, "Xolo PM service restarted " +
						"- screen is ON, restore user connectivity preference");

				sendMsg(PMS_SCREEN_UNLOCKED, PMS_IMMEDIATE);
			}
		} else { //new service started
			Log.d(Tag, "Xolo PM service *STARTED*");
		}

		//restore night mode settings
		if (sharedPref.getBoolean("nightmode_checkbox", true)) {
			if (PMS_DBG) Log.d(Tag, "onStartCommand, night mode set");
			loadNightModePref();
			enableNightMode();
		}

		mIsSFEnabled = sharedPref.getBoolean("toggle_sync_frequency", true);
		// The preference is stored as a string, so Integer.valueOf parses it. When nothing is
		// stored, the default is the 30-minute fallback written as "1800000".
		syncFreqInterval = Integer.valueOf(sharedPref.getString("sync_frequency",
			String.valueOf(PMS_FALLBACK_SYNC_INTERVAL)));

		if (PMS_DBG) Log.d(Tag, "Sync frequency: " + syncFreqInterval);

		// startBatteryFunc can run lowBatteryAction synchronously, which sets
		// mIsLowBatteryModeActive and radioState, so the block below can already patch the
		// snapshot.
		if (sharedPref.getBoolean("toggle_battery", true)) {
			if (PMS_DBG) Log.d(Tag, "onStartCommand, low batt mode set");
			mIsLbEnabled = true;
			startBatteryFunc();
			if (PMS_DBG) Log.d(Tag, "\t Check Low battery mode");

			if (mIsLowBatteryModeActive)
			{
				if (PMS_DBG) Log.d(Tag, "\t Low battery mode active");

				// When the previous run saved its states, a saved ENABLE for Wi-Fi is written into
				// the snapshot, and so is one for Bluetooth unless Bluetooth is excluded. Those
				// radios are then handed back as on when low battery mode ends.
				if (sharedPref.getInt("pm_status_due_to_exceptions_previous", 0) == 1) {
					if (PMS_DBG) Log.d(Tag, "\t Check previous wifi state");

					String prvWifiState = sharedPref.getString("wifi_state_previous",
						DISABLE);
					if (prvWifiState != null && prvWifiState.equalsIgnoreCase(
						ENABLE)) {
						if (PMS_DBG) Log.d(Tag, "\t Previous wifi state: ENABLED");
						radioState.set(PmConnectivityManager.WIFI_STATE, ENABLE);
					}
					String prvBtState = sharedPref.getString("bluetooth_state_previous",
						DISABLE);
					if (!mIsLbExcludeBt && prvBtState != null && prvBtState.equalsIgnoreCase(
						ENABLE)) {
						if (PMS_DBG) Log.d(Tag, "\t Previous bluetooth state: ENABLED");
						radioState.set(PmConnectivityManager.BLUETOOTH_STATE, ENABLE);
					}
				}
			}
		} else {
			mIsLbEnabled = false;
		}
		// The saved states are reset to DISABLE after this check, so they only affect the first
		// start after they were written.
		sharedPref.edit().putString("wifi_state_previous", DISABLE)
			.putString("bluetooth_state_previous", DISABLE).commit();

		// The receiver is registered only once. startBECheck computes the first estimates and,
		// with the screen on, schedules the next check on mConnHandler.
		registerBEReceiver();
		startBECheck();
		if (!PMS_STATE) {
			PMS_STATE = true;
		}

		// The current Wi-Fi sleep policy is read before it is overwritten, so onDestroy can
		// restore it.
		int spol = Settings.System.getInt(getContentResolver(),
			Settings.System.WIFI_SLEEP_POLICY, Settings.Global.WIFI_SLEEP_POLICY_NEVER);
		if (PMS_DBG) Log.d(Tag, "\t\t spol: " + spol);

		// With policy NEVER, the system keeps Wi-Fi on while the screen sleeps.
		Settings.System.putInt(getContentResolver(), Settings.System.WIFI_SLEEP_POLICY,
			Settings.Global.WIFI_SLEEP_POLICY_NEVER);
		// a second start, or one after a crash, reads the forced policy: keep the user's
		if (spol != Settings.Global.WIFI_SLEEP_POLICY_NEVER || loadWifiPref() == -1) {
			saveWifiPref(spol);
		}

		// Every onStartCommand call reaches this point, so the flag keeps the local receiver from
		// being registered twice.
		if (!mIsExcRec) {
			IntentFilter iFilter = new IntentFilter(PMS_EXCEPTION_FILTER_ACTION);
			lbm.registerReceiver(mExcRec, iFilter);
			mIsExcRec = true;
		}
		// Recomputes the estimates on the connection thread. arg1 PMS_BE_BATTERY_CAPACITY leaves
		// the active flag unchanged.
		mConnHandler.sendMessage(Message.obtain(
					null, PMS_CHECK_BATTERY_ESTIMATION, PMS_BE_BATTERY_CAPACITY, 0));
		// The CHECK_UPDATE case re-posts itself with a three-day delay, so this starts the update
		// check chain; onDestroy removes it.
		hdlr.sendEmptyMessage(CHECK_UPDATE);

		// START_STICKY makes the system recreate the service after it is killed and call this
		// method with a null intent, which takes the restart branch above.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (PMS_DBG) Log.d(Tag, "onDestroy, mIstriggerRec:" + mIstriggerRec);

		mServiceEnd = true; //avoid race condition with async tasks
		// Ends the three-day update check chain.
		hdlr.removeMessages(CHECK_UPDATE);
		// Posted ahead of the tracker close that startGASession(false) posts further down, so
		// pending hits are dispatched first.
		dispatchGA();
		// Quitting the looper drops the messages still queued for the connection thread, such as a
		// delayed screen-off or sync.
		mConnThread.quit();
		stopAppProfiler();
		// Uses the same id that startForeground was given, so it removes the service's
		// notification.
		mNotimgr.cancel(R.drawable.ic_xolo_pm_ab);
		mNotificationView = null;

		if(mIsBERec) {
			if (PMS_DBG) Log.d(Tag, "onDestroy, \n\n\t\t --unregisterReceiver, mbeReceiver");

			unregisterReceiver(mbeReceiver);
			mIsBERec = false;
		}

		if(mIstriggerRec) {
			if (PMS_DBG) Log.d(Tag, "onDestroy, \n\n\t\t --unregisterReceiver, mtriggerReceiver");

			unregisterReceiver(mtriggerReceiver);
			mIstriggerRec = false;
		}

		// Leaving low battery mode on shutdown. When pm_status_due_to_exceptions_1 is 1, the
		// snapshot's Wi-Fi and Bluetooth states are saved as the "previous" values that the next
		// onStartCommand reads. Then the radios, haptics and brightness are handed back from the
		// snapshot, and the activity is told the mode is off.
		if (mIsLowBatteryModeActive) {
			int pmState = sharedPref.getInt("pm_status_due_to_exceptions_1", 0);
			if (pmState == 1) {
				if (radioState != null && radioState.size() >= 4) {
					if (PMS_DBG) Log.d(Tag, "\t Save Wi-Fi state: " + radioState.get(PmConnectivityManager.WIFI_STATE));

					sharedPref.edit().putString("wifi_state_previous",
						radioState.get(PmConnectivityManager.WIFI_STATE)).putString("bluetooth_state_previous",
						mIsLbExcludeBt?DISABLE:radioState.get(PmConnectivityManager.BLUETOOTH_STATE)).commit();
				}
			}

			mPmConnMgr.stopAndMonitorRadios(PMS_DISABLE, mIsLbExcludeBt);
			mPmConnMgr.setRadioState(pmState, radioState);
			setHFAndSBr(true);
			radioState = null;
			mIsLowBatteryModeActive = false;
			sendMessageToActivity(PMS_EVENT_LB_STATE, 0, 0, null);
		}

		if (mNMReceiverReg) {
			unregisterReceiver(mNightModeReceiver);
			mNMReceiverReg = false;
		}

		if (PMS_STATE) {
			PMS_STATE = false;
		}

		if (mIsVibrateRec) {
			unregisterReceiver(mVibrateReceiver);
			mIsVibrateRec = false;
		}

		if (mIsExcRec) {
			lbm.unregisterReceiver(mExcRec);
			mIsExcRec = false;
		}

		// The saved policy is only written back when it differs from NEVER and from the current
		// setting.
		int spol = loadWifiPref();
		if (spol != Settings.Global.WIFI_SLEEP_POLICY_NEVER &&
			Settings.System.getInt(getContentResolver(),
			Settings.System.WIFI_SLEEP_POLICY, -1) != spol) {
			try {
				Settings.System.putInt(getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, spol);
			} catch (NumberFormatException e) {
				Log.e(Tag, "\t Unable to write Wi-Fi sleep policy");
			}
		}
		saveWifiPref(-1); // restored: the next start saves the policy it finds
		if (sharedPref.getBoolean("pm_analytics", true)) {
			startGASession(false);
		}
		// quit once the dispatch and close posted above have run
		if (GAHandler != null) {
			GAHandler.post( new Runnable() {
				public void run( ) {
					GAThread.quit();
				}
			} );
		} else {
			GAThread.quit();
		}
		stopForeground(true);
		try {
			// finalize() is declared to throw Throwable, so the explicit call is wrapped in this
			// catch.
			mPmConnMgr.finalize();
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		}
		super.onDestroy();
	}

	private int odmAppGetNetworkType(int simId) throws Exception {
		return mPmConnMgr.odmAppGetNetworkType(simId);
	}

	/**
	 * synchronized because it runs on the connection thread for PMS_CHECK_BATTERY_ESTIMATION and
	 * on the main thread from onStartCommand, and both paths rebuild batteryEstimation. The next
	 * check is scheduled first. The decision box is then refreshed (fullCheck when active,
	 * normalCheck otherwise) before the estimates are computed from it.
	 */
	private synchronized void startBECheck() {
		if (PMS_DBG) Log.d(Tag, "startBECheck, Active: " + mIsbatteryEstiActive);
		setBEAlarm(mIsbatteryEstiActive);
		if (mIsbatteryEstiActive) {
			mPmbeDecisionBox.fullCheck();
		} else {
			mPmbeDecisionBox.normalCheck();
		}
		calculateBE(mIsbatteryEstiActive);
	}

	private void calculateBE(boolean beActive) {
		if (PMS_DBG) Log.d(Tag, "calculateBE, active: " + beActive);

		// Registering a null receiver for the sticky ACTION_BATTERY_CHANGED returns its last value
		// without registering anything.
		Intent batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int batteryLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		int batScale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 100);

		// Remaining charge is the decision box capacity scaled by the level read as a percentage;
		// EXTRA_SCALE is only logged. Example: a capacity of 2000 at level 40 gives 800.
		double remainingBattery = mPmbeDecisionBox.getbatteryCapacity() * batteryLevel / 100.0;
		if (PMS_DBG) Log.d(Tag, "\t Remaining Battery:\n\t percentage: " + batteryLevel
				+ "\n\t capacity: " + mPmbeDecisionBox.getbatteryCapacity()
				+ "\n\t Scale: " + batScale);

		// The list is cleared and refilled in the order of the PMS_BE_* constants, so index 0 is
		// always 2G calling.
		batteryEstimation.clear();

		batteryEstimation.add(calculateBeTime(calculateBECalling2g(), remainingBattery));
		batteryEstimation.add(calculateBeTime(calculateBECalling3G(), remainingBattery));
		batteryEstimation.add(calculateBeTime(calculateBECalling4G(), remainingBattery));

		// Only active estimation adds the browsing, playback and standby entries.
		if (beActive) {
			batteryEstimation.add(calculateBeTime(calculateBEWifiBrowsing(), remainingBattery));
			batteryEstimation.add(calculateBeTime(calculateBE3GBrowsing(), remainingBattery));
			batteryEstimation.add(calculateBeTime(calculateBE4GBrowsing(), remainingBattery));
			batteryEstimation.add(calculateBeTime(calculateBEAudioPlayback(), remainingBattery));
			batteryEstimation.add(calculateBeTime(calculateBEVideoPlayback(), remainingBattery));
			//hidden
			batteryEstimation.add(calculateBeTime(calculateBEStandby(), remainingBattery));
		}
	}

	// remaining time in minutes for the given consumption
	private int calculateBeTime(double current, double remaining) {
		// Minutes = 60 × remaining ÷ current, truncated toward zero. Example: 800 remaining at a
		// draw of 200 gives 240. Both values must use the same charge units. A zero draw gives an
		// infinite double, which the int cast turns into Integer.MAX_VALUE.
		return (int)(60.0 * remaining / current);
	}

	/**
	 * Standby draw is the sum of Bluetooth, radio and Wi-Fi standby plus idle CPU.
	 */
	private double calculateBEStandby() {
		return mPmbeDecisionBox.getbtStandby()
				+ mPmbeDecisionBox.getradioStandby()
				+ mPmbeDecisionBox.getwifiStandby()
				+ mPmbeDecisionBox.getcpuIdle();
	}

	/**
	 * The same sum as calculateBEStandby, with the screen-on draw added.
	 */
	private double calculateBEStandbyActive() {
		return mPmbeDecisionBox.getbtStandby()
				+ mPmbeDecisionBox.getradioStandby()
				+ mPmbeDecisionBox.getwifiStandby()
				+ mPmbeDecisionBox.getcpuIdle() + mPmbeDecisionBox.getscreenOn();
	}

	/**
	 * Uses getradioSim2Call as the call draw. A non-zero Bluetooth headset draw replaces the
	 * Bluetooth standby and speaker call draws; when it is 0, those two are added instead.
	 * calculateBECalling3G and calculateBECalling4G differ only in the call term.
	 */
	private double calculateBECalling2g() {
		double current =
			mPmbeDecisionBox.getradioSim2Call() + mPmbeDecisionBox.getwifiStandby()
			+ mPmbeDecisionBox.getcpuIdle() ;

		if (mPmbeDecisionBox.getbtHeadset() != 0.0) {
			current += mPmbeDecisionBox.getbtHeadset();
		} else {
			current += mPmbeDecisionBox.getbtStandby() +
						mPmbeDecisionBox.getaudioSpeakerCall();
		}

		return current;
	}

	private double calculateBECalling3G() {
		double current = mPmbeDecisionBox.getradioSim1Call() +
			mPmbeDecisionBox.getwifiStandby() + mPmbeDecisionBox.getcpuIdle();

		if (mPmbeDecisionBox.getbtHeadset() != 0.0) {
			current += mPmbeDecisionBox.getbtHeadset();
		} else {
			current += mPmbeDecisionBox.getbtStandby() +
						mPmbeDecisionBox.getaudioSpeakerCall();
		}

		return current;
	}

	private double calculateBECalling4G() {
		double current = mPmbeDecisionBox.getradio4GCall()
			+ mPmbeDecisionBox.getwifiStandby() + mPmbeDecisionBox.getcpuIdle();

		if (mPmbeDecisionBox.getbtHeadset() != 0.0) {
			current += mPmbeDecisionBox.getbtHeadset();
		} else {
			current += mPmbeDecisionBox.getbtStandby() +
						mPmbeDecisionBox.getaudioSpeakerCall();
		}

		return current;
	}

	/**
	 * Audio playback adds the audio DSP draw to the standby draws. A non-zero A2DP draw replaces
	 * Bluetooth standby plus speaker music, as the headset does in the calling formulas. Video
	 * playback below also adds the screen.
	 */
	private double calculateBEAudioPlayback() {
		double current = mPmbeDecisionBox.getaudioDsp() + mPmbeDecisionBox.getwifiStandby()
			+ mPmbeDecisionBox.getradioStandby() + mPmbeDecisionBox.getcpuIdle();

		if (mPmbeDecisionBox.getbtA2DP() != 0.0) {
			current += mPmbeDecisionBox.getbtA2DP();
		} else {
			current += mPmbeDecisionBox.getbtStandby() +
						mPmbeDecisionBox.getaudioSpeakerMusic();
		}

		return current;
	}

	private double calculateBEVideoPlayback() {
		double current = mPmbeDecisionBox.getvideoDsp() + mPmbeDecisionBox.getscreenOn()
			+ mPmbeDecisionBox.getwifiStandby()
			+ mPmbeDecisionBox.getradioStandby() + mPmbeDecisionBox.getcpuIdle();

		if (mPmbeDecisionBox.getbtA2DP() != 0.0) {
			current += mPmbeDecisionBox.getbtA2DP();
		} else {
			current += mPmbeDecisionBox.getbtStandby() +
						mPmbeDecisionBox.getaudioSpeakerMusic();
		}

		return current;
	}

	/**
	 * Each browsing scenario combines the active link draw (Wi-Fi, 3G or 4G transfer) with the
	 * screen, Bluetooth and radio standby, idle CPU and GPS.
	 */
	private double calculateBEWifiBrowsing() {
		return mPmbeDecisionBox.getwifiActive() + mPmbeDecisionBox.getscreenOn()
			+ mPmbeDecisionBox.getbtStandby() + mPmbeDecisionBox.getradioStandby()
			+ mPmbeDecisionBox.getcpuIdle() + mPmbeDecisionBox.getGPSon();
	}

	private double calculateBE3GBrowsing() {
		return mPmbeDecisionBox.getradio3GDataXfer() + mPmbeDecisionBox.getscreenOn()
			+ mPmbeDecisionBox.getbtStandby() + mPmbeDecisionBox.getradioStandby()
			+ mPmbeDecisionBox.getcpuIdle() + mPmbeDecisionBox.getGPSon();
	}

	private double calculateBE4GBrowsing() {
		return mPmbeDecisionBox.getradio4GDataXfer() + mPmbeDecisionBox.getscreenOn()
			+ mPmbeDecisionBox.getbtStandby() + mPmbeDecisionBox.getradioStandby()
			+ mPmbeDecisionBox.getcpuIdle() + mPmbeDecisionBox.getGPSon();
	}

	private void registerBEReceiver() {
		// ACTION_BATTERY_CHANGED is sticky, so registering delivers its current value to the
		// receiver right away. PMS_Profiler_INFO_ACTION arrives from the notification's profiler
		// button.
		if (!mIsBERec) {
			mbeReceiver = new BatteryEstimationReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_TIME_CHANGED);
			filter.addAction(Intent.ACTION_BATTERY_CHANGED);
			filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
			filter.addAction(PMS_Profiler_INFO_ACTION);
			filter.addAction(PM_XOLOPM_WIDGET_KILLALL);
			filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
			filter.addAction(Intent.ACTION_POWER_CONNECTED);
			registerReceiver(mbeReceiver, filter);
			mIsBERec = true;
		}
	}

	/**
	 * The check is a delayed message on mConnHandler, not an AlarmManager alarm. With the screen
	 * off nothing is scheduled, so the periodic chain stops until the screen-on trigger posts a
	 * fresh check.
	 */
	private void setBEAlarm(boolean beActive) {
		if (PMS_DBG) Log.d(Tag, "setBEAlarm\t**");

		if (!mPwrmgr.isScreenOn()) {
			if (PMS_DBG) Log.d(Tag, "\tScreen is off, no need to reschedule BE chack");
		} else {
			int beCheckDelay;
			// Example: active estimation with an activity connected refreshes every 10 000 ms;
			// active with only the widget, or passive, refreshes every 300 000 ms.
			if (beActive && psaMessenger != null) {
				beCheckDelay = PMS_DELAY_10S;
			} else {
				beCheckDelay = PMS_DELAY_5M_BE;
			}
			mConnHandler.sendMessageDelayed(Message.obtain(
				null, PMS_CHECK_BATTERY_ESTIMATION, PMS_BE_BATTERY_CAPACITY, 0), beCheckDelay);
		}
	}

	/**
	* Registers the receiver which handles screen OFF/ON and unlock triggers
	*/
	private void registertriggerReceiver() {
		// ACTION_SCREEN_ON and ACTION_SCREEN_OFF are only delivered to receivers registered at run
		// time, so this receiver is registered in code.
		if (!mIstriggerRec) {
			mtriggerReceiver = new triggerReceiver();

			//instantiate intent filter to catch triggers
			IntentFilter filter = new IntentFilter();
			filter.addAction(android.content.Intent.ACTION_SCREEN_OFF);
			filter.addAction(android.content.Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_USER_PRESENT);

			if (PMS_DBG) Log.d(Tag, "registertriggerReceiver, \n\n\t\t ++registerReceiver, " +
						"mtriggerReceiver");

			registerReceiver(mtriggerReceiver, filter);
			mIstriggerRec = true;
		}
	}

	private void registerNmReceiver() {
		// register BR
		mNMReceiverReg = true;
		// The flag is set before registering. The only caller, enableNightMode, checks it first,
		// so the receiver is registered once.
		mNightModeReceiver = new NightModeReceiver();

		// create filter for BroadcastReceiver
		IntentFilter intFilter = new IntentFilter();
		intFilter.addAction(ACTION_NM_END);
		intFilter.addAction(ACTION_NM_START);
		intFilter.addAction(Intent.ACTION_TIME_CHANGED);

		//register the receiver
		registerReceiver(mNightModeReceiver, intFilter);
	}

	/**
	* Sends command to a common handler to act. This is used to resend triggers to
	* take into account the potential race condition between screen OFF/ON triggers
	*/
	private void sendMsg(int cmd, long when){

		// A delay of 0 posts at once. Every command shares mConnHandler's queue keyed by what, so
		// a later cancelMsg(cmd) removes any pending copy; this is how a screen-on inside the 10 s
		// window cancels the pending screen-off.
		Message msg = Message.obtain();
		msg.what = cmd;

		if (when == 0){
			mConnHandler.sendMessage(msg);
		}
		else {
			mConnHandler.sendMessageDelayed(msg, when);
		}
	}

	private void cancelMsg(int what){
		mConnHandler.removeMessages(what);
	}

	private void removeAllTriggerMessages()
	{
		// Called when low battery mode starts, so that any scheduled sync or monitoring step is
		// dropped before the snapshot is taken.
		cancelMsg(PMS_START_SYNC);
		cancelMsg(PMS_DATA_RATE_BELOW_THRESHOLD);
		cancelMsg(PMS_START_MONITORING);
		cancelMsg(PMS_NO_CONNECTIVITY);
	}

	public void startBatteryFunc() {
		if (PMS_DBG) Log.d(Tag, "startBatteryFunc");

		// Reset first so that, when the level is above the threshold, the battery receiver sees
		// the OK state. Below the threshold the flag ends false after lowBatteryAction, so the
		// receiver does not run it again.
		mIsokeyBatteryAction=true;
		Intent batteryStatus = registerReceiver(null, new IntentFilter(
			Intent.ACTION_BATTERY_CHANGED));
		int batteryLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);

		if (PMS_DBG) Log.d(Tag, "\t Battery level: " + batteryLevel + ", LB state: "
					+ mIsLbEnabled);

		if (mIsLbEnabled == true) {
			// Example: with a threshold of 15, a level of 15 enters low battery mode, while a
			// level of 16 does nothing here.
			if (LOW_BATTERY_THRESHOLD_LEVEL >= batteryLevel ) {
				if (PMS_DBG) Log.d(Tag, "\t Battery level is below threshold");

				lowBatteryAction();
				mIsokeyBatteryAction=false;
			}
		}
	}

	public boolean stopBatteryFunc() {
		boolean isforceStopConnActive = false;

		// The radio calls run even when the mode was not active. With radioState null, setHFAndSBr
		// then skips the haptic and brightness restore.
		mPmConnMgr.stopAndMonitorRadios(PMS_DISABLE, mIsLbExcludeBt);
		mPmConnMgr.setRadioState(radioState);
		setHFAndSBr(true);
		radioState = null;
		mIsokeyBatteryAction = true;

		// Night mode, which lowBatteryAction disabled, comes back only if its preference is set.
		// The restored ticker is shown only when the mode really ended.
		if (mIsLowBatteryModeActive) {
			if (sharedPref.getBoolean("nightmode_checkbox", false)) {
				enableNightMode();
			}
			mIsLowBatteryModeActive=false;
			updateNotificationMsg(PMS_EVENT_LB_RESTORED, R.string.pm_low_battery_restored);
		}

		if (mIsVibrateRec) {
			unregisterReceiver(mVibrateReceiver);
			mIsVibrateRec = false;
		}

		// Puts the CPU performance broadcast back to the performance state.
		sendPSMBroadcast(PSM_PERFORMANCE_KEY);

		if (!mNightMode) {
			updateNotificationMsg(PMS_EVENT_LOW_BATTERY_MODE, 0);
		}
		sendMessageToActivity(PMS_EVENT_LB_STATE, 0, 0, null);

		return isforceStopConnActive;
	}

	private void sendPSMBroadcast(String state) {
		// Only a device whose Build.MODEL equals PLAY_MODEL gets the broadcast. Any state other
		// than PSM_BALANCED_KEY, PSM_POWER_SAVING_KEY included, goes out as PSM_PERFORMANCE_KEY.
		if (Build.MODEL.equals(PLAY_MODEL)) {
			Intent cpuFreq = new Intent("hisense.intent.action.INTENT_CPU_PERFORMANCE");
			if (PSM_BALANCED_KEY.equals(state)) {
				cpuFreq.putExtra("state", PSM_BALANCED_KEY);
			} else {
				cpuFreq.putExtra("state", PSM_PERFORMANCE_KEY);
			}
			sendBroadcast(cpuFreq);
		}
	}

	private void okeyBatteryAction(){
		if (PMS_DBG) Log.d(Tag, "actionBattOkey");

		// Runs when the battery climbs back above the threshold or the user asks for a restore,
		// and does nothing unless the mode is active.
		if (mIsLowBatteryModeActive == false) {
			if (PMS_DBG) Log.d(Tag, "low Battery Mode already not active");
		} else {
			mPmConnMgr.stopAndMonitorRadios(PMS_DISABLE, mIsLbExcludeBt);
			mPmConnMgr.setRadioState(radioState);
			setHFAndSBr(true);
			radioState=null;

			String key = PSM_PERFORMANCE_KEY;
			// mIsLowBatteryModeActive is still true at this point, which the inner check needs.
			// With the screen off and sync frequency on outside night mode, PMS_SCREEN_OFF is
			// posted so the screen-off policy is applied again.
			if (!mPwrmgr.isScreenOn()) {
				if (mIsSFEnabled == true) {
					if ( (mNightMode == false) && (mIsLowBatteryModeActive) ) {
						sendMsg(PMS_SCREEN_OFF, PMS_IMMEDIATE);
					}
				}

				if (mNightMode) {
					key = PSM_POWER_SAVING_KEY;
				}
			}

			sendPSMBroadcast(key);

			// Night mode, which was switched off on entry, comes back only when its preference is
			// set.
			if (mIsLowBatteryModeActive) {
				if (sharedPref.getBoolean("nightmode_checkbox", false)) {
					enableNightMode();
				}
				mIsLowBatteryModeActive = false;
			}

			if (mIsVibrateRec) {
				unregisterReceiver(mVibrateReceiver);
				mIsVibrateRec=false;
			}

			if (!mNightMode) {
				updateNotificationMsg(PMS_EVENT_LOW_BATTERY_MODE, 0);
			}
			updateNotificationMsg(PMS_EVENT_LB_RESTORED, R.string.pm_low_battery_restored);
			sendMessageToActivity(PMS_EVENT_LB_STATE, 0, 0, null);
		}
	}

	private void lowBatteryAction(){
		if (PMS_DBG) Log.d(Tag, "lowBatteryAction \t\t**\t\t**");
		if (mIsLowBatteryModeActive == true) {
			if (PMS_DBG) Log.d(Tag, "low Battery Mode already active");
		} else {
			// Pending syncs and monitoring steps are removed so the connection thread does not run
			// them while the mode takes over.
			removeAllTriggerMessages();
			radioState = mPmConnMgr.getRadioState();

			// With the screen off, the screen-off policy may have cut Wi-Fi or data, so the
			// captured user states replace the live ones in the snapshot. Wi-Fi becomes ENABLE
			// only when it equals ENABLE, and data keeps its full string when it starts with
			// ENABLE. Clearing the capture keeps the later screen-on path from restoring it.
			if (!mPwrmgr.isScreenOn() &&
				(mUserConnPref != null && !mUserConnPref.isEmpty())) {
				radioState.set(PmConnectivityManager.WIFI_STATE,
					mUserConnPref.get(0).toString()
					.equals(ENABLE) ? ENABLE : DISABLE);
				radioState.set(PmConnectivityManager.MOBILE_DATA_STATE,
					mUserConnPref.get(1).toString()
					.startsWith(ENABLE) ? mUserConnPref.get(1).toString() : DISABLE);

				mUserConnPref.clear();
			}
			// Starts the low battery radio handling in PmConnectivityManager, passing whether
			// Bluetooth is excluded.
			mPmConnMgr.stopAndMonitorRadios(PMS_ENABLE, mIsLbExcludeBt);

			if (mIsLowBatteryModeActive == false) {
				if (sharedPref.getBoolean("nightmode_checkbox", false)) {
					disableNightMode();
				}

				mIsLowBatteryModeActive = true;
			}

			// The current haptic and brightness settings are appended to the snapshot before they
			// are forced to the low battery values (haptics off, brightness 20, manual mode), so
			// setHFAndSBr(true) can restore them later.
			getHFAndSBr();
			setHFAndSBr(false);

			// VibrateReceiver only lives while the mode is active; stopBatteryFunc,
			// okeyBatteryAction and onDestroy each unregister it.
			if (mIsVibrateRec == false) {
				IntentFilter filter = new IntentFilter();
				filter.addAction(AudioManager.VIBRATE_SETTING_CHANGED_ACTION);
				filter.addAction(ACTION_HAPTIC_FEEDBACK);
				mVibrateReceiver = new VibrateReceiver();
				registerReceiver(mVibrateReceiver, filter);
				mIsVibrateRec = true;
			}

			// Switches the CPU performance broadcast to the balanced state.
			sendPSMBroadcast(PSM_BALANCED_KEY);

			updateNotificationMsg(PMS_EVENT_LOW_BATTERY_MODE, 1);
			sendMessageToActivity(PMS_EVENT_LB_STATE, 1, 0, null);
		}
	}

	private void getHFAndSBr() {
		if (PMS_DBG) Log.d(Tag, "getHFAndSBr");

		// Appends three entries in a fixed order: haptic flag, brightness value, then
		// auto-brightness flag. setHFAndSBr reads them back through PmConnectivityManager index
		// constants. Calling this twice on one snapshot would append a second set.
		if (getHapticFeedback()) {
			radioState.add(ENABLE);
		} else {
			radioState.add(DISABLE);
		}

		radioState.add(String.valueOf(getScreenBrightness()));

		// A missing setting reads as -1 and is recorded as DISABLE.
		if (getScreenBrMode() == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
			radioState.add(ENABLE);
		} else {
			radioState.add(DISABLE);
		}
	}

	private void setHFAndSBr(boolean restore) {
		if (PMS_DBG) Log.d(Tag, "setHFAndSBr, active: " + restore);

		// Without a snapshot, or with one that lacks the appended entries, the settings are left
		// untouched.
		if (radioState == null || radioState.size() < 7) {
			if (PMS_DBG) Log.d(Tag, "\t can not restore HapticFeedback " +
						"and DisplayBrightness");
		} else {
			if (PMS_DBG) Log.d(Tag, "\t radioState: " + radioState.toString());

			// Restore writes back the stored haptic flag, brightness and brightness mode;
			// otherwise the low battery values are applied.
			if (restore) {
				if (radioState.get(PmConnectivityManager.HAPTIC_FEEDBACK).equals(ENABLE)) {
					setHapticFeedback(true);
				} else {
					setHapticFeedback(false);
				}

				setScreenBrightness(Integer.valueOf(radioState.get(PmConnectivityManager.DISPLAY_BRIGHTNESS)));

				if (radioState.get(PmConnectivityManager.BRIGHTNESS_MODE_AUTO).equals(ENABLE)) {
					setScreenBrMode(true);
				} else {
					setScreenBrMode(false);
				}
			} else {
				// Brightness 20 on the 0 to 255 SCREEN_BRIGHTNESS scale, with automatic mode off
				// so that the system does not change the value.
				setHapticFeedback(false);
				setScreenBrightness(20);
				setScreenBrMode(false);
			}
		}
	}

	private boolean getHapticFeedback() {
		if (PMS_DBG) Log.d(Tag, "getHapticFeedback");

		// A missing setting counts as off.
		return Settings.System.getInt(getContentResolver(),
		Settings.System.HAPTIC_FEEDBACK_ENABLED, 0) == 1;

	}

	private void setHapticFeedback(boolean enable) {
		if (PMS_DBG) Log.d(Tag, "setHapticFeedback");

		if (enable) {
			Settings.System.putInt(getContentResolver(), Settings.System.
					HAPTIC_FEEDBACK_ENABLED, 1);
		} else {
			Settings.System.putInt(getContentResolver(), Settings.System.
					HAPTIC_FEEDBACK_ENABLED, 0);
		}
	}

	// get screen brightness
	private int getScreenBrightness() {
		if (PMS_DBG) Log.d(Tag, "getScreenBrightness");

		// Returns -1 when the setting is missing.
		return (Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
	}

	private void setScreenBrightness(int level) {
		if (PMS_DBG) Log.d(Tag, "setScreenBrightness");

		Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, level);
	}
	private int getScreenBrMode() {
		if (PMS_DBG) Log.d(Tag, "getScreenBrMode");

		return (Settings.System.getInt(getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
	}

	private void setScreenBrMode(boolean mode) {
		if (PMS_DBG) Log.d(Tag, "setScreenBrMode");

		if (mode) {
			Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
		} else {
			Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		}
	}

	private void createNotificationView() {
		if (PMS_DBG) Log.d(Tag, "createNotificationView \t**\t**\t**");

		// The RemoteViews object is kept and reused by updateNotification, so each update changes
		// only the views its key touches.
		mNotificationView = new RemoteViews(this.getPackageName(), R.layout.pm_notification_layout);
	}

	private void updateNotificationMsg(int key, int from) {
		// Posts to hdlr instead of calling updateNotification directly, which keeps all
		// notification building on the main thread and in posting order.
		Message msg = Message.obtain( null, UPDATE_NOTIFICATION, key, from);
		hdlr.sendMessage(msg);
	}

	private void updateNotificationMsg(int key, int from, String value) {
		// Variant carrying a string. The single-app profiler report uses it to pass the package
		// name.
		Message msg = Message.obtain( null, UPDATE_NOTIFICATION, key, from, value);
		hdlr.sendMessage(msg);
	}

	/**
	 * Builds a new Notification on each call but reuses mNotificationView, so earlier changes
	 * persist; for example, the night mode icon stays until a later call hides its row. Every call
	 * then refreshes the battery temperature, voltage and level, and calls startForeground with
	 * the same id, replacing the shown notification.
	 */
	private void updateNotification(int key, int from, String value)
	{
		if (PMS_DBG) Log.d(Tag, "updateNotification \t**\t**\t**");

		if (mServiceEnd)
		{
			// Service is ending after a disable command...result will be stale if we update
			if (PMS_DBG) Log.d(Tag, "Do not update notification bar...service ending");
			return;
		}

		if (mNotificationView == null) {
			createNotificationView();
		}
		/** Create notification object and intent */
		Resources res = getResources();
		Intent notificationIntent = new Intent(this, PowerSaverActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
			Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// With request code 0 and no flags, an existing PendingIntent for the same activity intent
		// is returned.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
			notificationIntent, 0);
		Notification notification = new Notification();
		notification.icon = R.drawable.icon_notification_statusbar;
		notification.when = System.currentTimeMillis();

		if (key == PMS_EVENT_SERVICE_STARTED) {
			if (PMS_DBG) Log.d(Tag, "\t\tnotify service started");

			notification.tickerText = res.getString(R.string.pm_quick_toggle_ticker);
		} else if (key == PMS_EVENT_UPDATE_TIME) {
			if (PMS_DBG) Log.d(Tag, "\t\tupdate time");

			// from is a minute count. Examples: 135 gives 2 h 15 min; 45 gives hour 0 and the
			// zero-hour string; 120 gives min 0 and the zero-minute string; 0 falls into the
			// zero-hour branch.
			int hour = from/60;
			int min = from%60;

			if ((hour > 0) && (min > 0)) {
				mNotificationView.setTextViewText(R.id.pmntTimeInfo,
												res.getString(R.string.pm_nt_time, hour, min));
			} else if (hour <= 0) {
				mNotificationView.setTextViewText(R.id.pmntTimeInfo,
												res.getString(R.string.pm_nt_time_zero_hour, min));
			} else if (min <= 0) {
				mNotificationView.setTextViewText(R.id.pmntTimeInfo,
												res.getString(R.string.pm_nt_time_zero_min, hour));
			}
		} else if (key == PMS_EVENT_NIGHT_MODE) {
			if (PMS_DBG) Log.d(Tag, "\t\tupdate night mode state");

			// from 1 shows the row shared by night mode and low battery mode, with the night icon.
			// Any other value hides that row, which also hides a low battery icon shown there.
			if (1 == from) {
				mNotificationView.setViewVisibility(R.id.pmnt_nm_lb_info,
					View.VISIBLE);
				mNotificationView.setImageViewResource(R.id.pmnt_icon_nm_lb,
					R.drawable.icon_sleep_night_mode_scaled_nt);
				sendMessageToWidget(WIDGET_EVENT_NIGHT_MODE, 1);
			} else {
				mNotificationView.setViewVisibility(R.id.pmnt_nm_lb_info,
					View.GONE);
				sendMessageToWidget(WIDGET_EVENT_NIGHT_MODE, 0);
			}
		} else if (key == PMS_EVENT_LOW_BATTERY_MODE) {
			if (PMS_DBG) Log.d(Tag, "\t\tupdate low battery mode state");

			// Shows the same row with the low battery icon and sets a ticker; from 0 hides the
			// row.
			if (1 == from) {
				mNotificationView.setViewVisibility(R.id.pmnt_nm_lb_info,
					View.VISIBLE);
				mNotificationView.setImageViewResource(R.id.pmnt_icon_nm_lb,
					R.drawable.icon_low_bat_mode_scaled_nt);
				notification.tickerText = res.getText(R.string.pm_low_battery_enabled_text);
				sendMessageToWidget(WIDGET_EVENT_LOW_BATTERY_MODE, 1);
			} else {
				mNotificationView.setViewVisibility(R.id.pmnt_nm_lb_info,
					View.GONE);
				sendMessageToWidget(WIDGET_EVENT_LOW_BATTERY_MODE, 0);
			}
		} else if (key == PMS_EVENT_BATTERY_CHANGED) {
			if (PMS_DBG) Log.d(Tag, "\t\tupdate Battery state");
		} else if (key == PMS_EVENT_PROFILER_DATA) {
			// from is the number of apps in the report. 0 hides the profiler row and shows battery
			// info. 1 tries to show the app's icon and label from the package name in value. More
			// than 1 shows a count text. value ends up null whenever text is shown, and the block
			// after the branches relies on that.
			if (PMS_DBG) Log.d(Tag, "\t\tprofiler data received, extra: " + from);
			Intent intent = new Intent(this, PowerSaverActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Intent i = new Intent(PMS_Profiler_INFO_ACTION);
			if (from == 0) {
				mNotificationView.setViewVisibility(R.id.pmnt_profiler_info,
					View.GONE);
				mNotificationView.setViewVisibility(R.id.pmnt_bat_info,
					View.VISIBLE);
				intent.putExtra("index", -1);
				value = null;
			} else {
				mNotificationView.setViewVisibility(R.id.pmnt_profiler_info,
					View.VISIBLE);
				mNotificationView.setViewVisibility(R.id.pmnt_bat_info,
					View.GONE);
				if (from == 1) {
					if (value != null) {
						PackageManager pkgMngr = getPackageManager();
						String appName = null;
						try {
							Drawable dr = null;
							ApplicationInfo appInfo = pkgMngr.getApplicationInfo(value, 0);
							if (appInfo != null) {
								appName = pkgMngr.getApplicationLabel(appInfo).toString();
								dr = appInfo.loadIcon(pkgMngr);
							} else {
								value = null; // display text
							}
							if (value != null && appName != null && dr != null) {
								mNotificationView.setViewVisibility(R.id.pmnt_profiler_image,
									View.VISIBLE);
								mNotificationView.setViewVisibility(R.id.pmnt_profiler_button,
									View.VISIBLE);
								// An icon that is not a BitmapDrawable throws ClassCastException
								// here, and the catch turns that into the text display.
								Bitmap icon = ((BitmapDrawable) dr).getBitmap();
								mNotificationView.setImageViewBitmap(R.id.pmnt_profiler_image,
									icon);
								mNotificationView.setTextViewText(R.id.pmnt_profiler,
									appName);
								i.putExtra(Consts.ACTION_MANAGE_EXTRA, value);
							} else {
								value = null; // display text
							}
						} catch (Exception e) {
							if (PMS_DBG) e.printStackTrace();
							value = null; // display text
						}
					}
					if (value == null) {
						mNotificationView.setTextViewText(R.id.pmnt_profiler,
							res.getString(R.string.pm_nt_profiler_single));
					}
				} else {
					mNotificationView.setTextViewText(R.id.pmnt_profiler,
						res.getString(R.string.pm_nt_profiler_multiple, from));
					value = null; // display text
				}
				intent.putExtra("index", 2);
			}
			if (value == null) { //restore text view
				mNotificationView.setViewVisibility(R.id.pmnt_profiler_image,
					View.GONE);
				mNotificationView.setViewVisibility(R.id.pmnt_profiler_button,
					View.GONE);
				// The string "null" tells BatteryEstimationReceiver that no package is attached;
				// the receiver compares it case-insensitively.
				i.putExtra(Consts.ACTION_MANAGE_EXTRA, "null");
			} // else ...button click ==> intent
			i.putExtra("from", 0);
			intent.putExtra("from", 0);
			// FLAG_CANCEL_CURRENT replaces the previous PendingIntent so the new extras are used;
			// with request code 0 and the same target, the old one would otherwise match.
			PendingIntent pendingIntent = PendingIntent.getActivity(
						this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			mNotificationView.setOnClickPendingIntent(R.id.pmnt_layout, pendingIntent);

			PendingIntent pi =
					PendingIntent.getBroadcast(this, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
			mNotificationView.setOnClickPendingIntent(R.id.pmnt_profiler_button, pi);
		} else if (key == PMS_EVENT_MODULE_ENABLED_LB) {
			if (PMS_DBG) Log.d(Tag, "\t\tModule enabled in low battery state");
			notification.tickerText = res.getText(from);
		} else if (key == PMS_EVENT_LB_RESTORED) {
			if (PMS_DBG) Log.d(Tag, "\t\tRestore completed");
			notification.tickerText = res.getText(from);
		}
		/*--------------------------------------------------------------------
		 * Update battery info
		 --------------------------------------------------------------------*/
		Intent i = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		// Temperature comes in tenths of a degree and voltage in millivolts, so 312 shows as 31.2
		// and 4012 as 4.01. A temperature of 0 or less hides the temperature field.
		int temp = i.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
		int voltage = i.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
		int level = i.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);

		if (temp > 0) {
			mNotificationView.setViewVisibility(R.id.pmnt_bat_temp, View.VISIBLE);
			mNotificationView.setTextViewText(R.id.pmnt_bat_temp,
							res.getString(R.string.pm_nt_bat_temprature,
							String.format("%.1f", ((float) temp) / 10)));
		} else {
			mNotificationView.setViewVisibility(R.id.pmnt_bat_temp, View.GONE);
		}
		mNotificationView.setTextViewText(R.id.pmnt_bat_volt,
				res.getString(R.string.pm_nt_bat_volttage,
				String.format("%.2f", ((float) voltage) / 1000)));
		mNotificationView.setTextViewText(R.id.pmntBatteryLevel,
				res.getString(R.string.pm_be_show_capacity, String.valueOf(level)));

		// FLAG_ONGOING_EVENT keeps the user from clearing the notification.
		notification.contentView = mNotificationView;
		notification.contentIntent = contentIntent;
		notification.flags |= Notification.FLAG_ONGOING_EVENT;

		/** Send the notification */
		startForeground(R.drawable.ic_xolo_pm_ab, notification);
	}

	/**
	* Saves the user's Wi-Fi/data preference to the shared preference file
	*/
	private void saveConnPref(ArrayList<Object> connPref)
	{
		if (PMS_DBG) Log.d(Tag, "Save user pref");

		// Both entries are needed; a shorter list writes nothing.
		if	(connPref == null || connPref.size() < 2) {
			return;
		}

		//Get shared preference object and edit it
		SharedPreferences pref = getSharedPreferences(CONN_PREF_FILE, MODE_PRIVATE);
		SharedPreferences.Editor ed = pref.edit();

		ed.putString(CONN_PREF_PROP + "0", connPref.get(0).toString());
		ed.putString(CONN_PREF_PROP + "1", connPref.get(1).toString());
		ed.commit();
	}

	/**
	* Loads the user's Wi-Fi/data preference from the shared preference file
	*/
	private ArrayList<Object> loadConnPref()
	{
		// Always returns two entries, with DISABLE for any missing key, so the result is never
		// empty.
		ArrayList<Object> connPref = new ArrayList<Object>();
		SharedPreferences pref = getSharedPreferences(CONN_PREF_FILE, MODE_PRIVATE);
		String prop;

		prop = pref.getString(CONN_PREF_PROP + "0", DISABLE);
		if (PMS_DBG) Log.d(Tag, "pm prop - Wifi: " + prop);
		connPref.add(0, prop);

		prop = pref.getString(CONN_PREF_PROP + "1", DISABLE);
		if (PMS_DBG) Log.d(Tag, "pm prop - Data: " + prop);
		connPref.add(1, prop);

		return connPref;
	}

	private void saveWifiPref(int spol) {
		if (PMS_DBG) Log.d(Tag, "Save user pref for Wi-Fi Sleep " +
				"policy: " + spol);

		SharedPreferences pref =
			getSharedPreferences(CONN_PREF_FILE, MODE_PRIVATE);
		SharedPreferences.Editor ed = pref.edit();

		// -1 marks that no policy is saved, and loadWifiPref returns -1 for a missing key.
		ed.putInt(CONN_PREF_PROP + "sleep", spol);
		ed.commit();
	}

	private int loadWifiPref() {
		SharedPreferences pref =
			getSharedPreferences(CONN_PREF_FILE, MODE_PRIVATE);
		int prop = pref.getInt(CONN_PREF_PROP + "sleep", -1);
		if (PMS_DBG) Log.d(Tag, "pm prop - Wifi policy: " + prop);

		return prop;
	}

	private void loadNightModePref() {
		// -1 marks a missing time, which the default start or end time then replaces.
		nmEndTime = sharedPref.getInt("nightmode_end_time", -1);
		if( nmEndTime == -1 ) {
			Log.e(Tag, "Night mode end time not set");
			nmEndTime = DEFAULT_STOP_TIME;
		}
		nmStartTime = sharedPref.getInt("nightmode_start_time", -1);
		if( nmStartTime == -1 ) {
			Log.e(Tag, "Night mode start time not set");
			nmStartTime = DEFAULT_START_TIME;
		}
	}

	private void stopPm()
	{
		// Connectivity is restored from the capture before monitoring stops and the capture is
		// cleared. The caller, PMS_SCREEN_UNLOCKED, runs this only when a capture is held.
		if (PMS_DBG) Log.d(Tag, "Stop Xolo PM policy");

		/*Restore connectivity*/
		mPmConnMgr.restoreConnectivity(mUserConnPref);

		/*Stop radio networks monitoring*/
		mPmConnMgr.stopMonitoring();

		/*Clear user connectivity preference*/
		mUserConnPref.clear();
	}

	/**Initiates data/wifi sync now*/
	private void startSync()
	{
		if (PMS_DBG) Log.d(Tag, "Start periodic sync");
		// Reconnects from the capture and starts monitoring. PmConnectivityManager reports back
		// through mConnHandler, where PMS_DATA_RATE_BELOW_THRESHOLD or PMS_NO_CONNECTIVITY cut the
		// link again and schedule the next PMS_START_SYNC; this forms the periodic sync cycle.
		mPmConnMgr.startConnectivity(mUserConnPref);
		mPmConnMgr.startMonitoring(0);
	}

	private void setNMAlarm(int aHr, int aMin, String action) { // get the intent
		// The start and end alarms use different actions, so their broadcast PendingIntents differ
		// even though both use request code 0.
		Intent nm = new Intent(); nm.setAction(action);

		AlarmManager al = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

		if (mNmPi != null) { // force cancel
			al.cancel(mNmPi);
			mNmPi = null;
		}

		mNmPi = PendingIntent.getBroadcast(this, 0, nm,
									PendingIntent.FLAG_UPDATE_CURRENT);

		Calendar cal = Calendar.getInstance();
		int hr = cal.get(Calendar.HOUR_OF_DAY);
		int min = cal.get(Calendar.MINUTE);
		int day = cal.get(Calendar.DAY_OF_MONTH);

		// The target moves to tomorrow when its hour and minute are already past. Example: at
		// 23:30 an end time of 07:00 is set for the next day, while at 06:00 it is set for today.
		// Seconds and milliseconds keep the current values.
		if ((aHr < hr) || ((aHr == hr) && (aMin < min))) {
			if (PMS_DBG) Log.d(Tag, "next day alarm");
			// Calendar is lenient by default, so day + 1 past the month's last day rolls into the
			// next month.
			cal.set(Calendar.DAY_OF_MONTH, day + 1); // next day
		} else {
			if (PMS_DBG) Log.d(Tag, "same day alarm");
			cal.set(Calendar.DAY_OF_MONTH, day);
		}
		cal.set(Calendar.HOUR_OF_DAY, aHr);
		cal.set(Calendar.MINUTE, aMin);

		// RTC_WAKEUP wakes the device, so the state change happens even while it sleeps.
		long time = cal.getTimeInMillis();
		//set alarm on start or stop time
		al.set(AlarmManager.RTC_WAKEUP, time, mNmPi);
	}

	private void enableNightMode() {
		// check for current registration
		if (!mNMReceiverReg) {
			registerNmReceiver();
		}
		// Computes whether the current time falls inside the window and arms the matching alarm,
		// so calling enableNightMode again re-arms from the current time.
		setNightModeState();
	}

	private void disableNightMode() {

		// Both the alarm and the PendingIntent itself are cancelled, so a later setNMAlarm starts
		// from a clean state.
		if (mNmPi != null) {
			AlarmManager al = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			al.cancel(mNmPi);
			mNmPi.cancel();
			mNmPi = null;
		}

		//disable BR
		if (mNMReceiverReg) {
			unregisterReceiver(mNightModeReceiver);
			mNMReceiverReg = false;
		}

		//update night mode state for notification
		mNightMode = false;
		// Hides the notification row and resets the widget's night state.
		updateNotificationMsg(PMS_EVENT_NIGHT_MODE, 0);

		sendPSMBroadcast(PSM_PERFORMANCE_KEY);
	}

	// compute night mode state from current NM startTime, endTime and current time
	private void setNightModeState() {
		Calendar cal = Calendar.getInstance();

		// get start & stop time as hr and min
		int sHr = nmStartTime/60;
		// Splits both times into hour and minute; for example, 1320 gives 22:00 and 420 gives
		// 07:00.
		int sMin = nmStartTime%60;
		int eHr = nmEndTime/60;
		int eMin = nmEndTime%60;
		int hr = cal.get(Calendar.HOUR_OF_DAY);
		int min = cal.get(Calendar.MINUTE);
		boolean gStartTime = false;
		boolean lEndTime = false;

		// gStartTime means the current time is at or after the start, and lEndTime means it is
		// before the end; the end minute itself counts as outside.
		if ((hr > sHr) || ((hr == sHr) && (min >= sMin))) {
			gStartTime= true;
		}
		if ((hr < eHr) || ((hr == eHr) && (min < eMin))) {
			lEndTime= true;
		}

		if (PMS_DBG) Log.d(Tag, "NM start time " + sHr + ":" + sMin);
		if (PMS_DBG) Log.d(Tag, "NM end time " + eHr + ":" + eMin);
		if (PMS_DBG) Log.d(Tag, "Now time " + hr + ":" + min);
		// Window within one day. Example with start 09:00 and end 17:00: at 12:00 both flags hold,
		// so night mode is on and the end alarm is set for 17:00. At 18:00 lEndTime fails, so
		// night mode is off and the start alarm goes to 09:00 the next day.
		if ((eHr > sHr) || ((eHr == sHr) && (eMin > sMin))) {
			if (gStartTime && lEndTime) {
				if (PMS_DBG) Log.d(Tag, "Night mode begins...ends same day");

				mNightMode = true;

				setNMAlarm(eHr, eMin, ACTION_NM_END);
			} else if (!gStartTime || !lEndTime) {
				if (PMS_DBG) Log.d(Tag, "Not yet time...wait for night mode to begin");

				mNightMode = false;

				setNMAlarm(sHr, sMin, ACTION_NM_START);
			}
		} else if ((eHr == sHr) && (eMin == sMin)) {
			// Equal start and end times mean there is no window, and no new alarm is armed.
			if (PMS_DBG) Log.d(Tag, "Do nothing");

			mNightMode = false;
		} else if ((sHr > eHr) || ((sHr == eHr) && (sMin > eMin))) {
			if (gStartTime || lEndTime) {
				if (PMS_DBG) Log.d(Tag, "Night mode begins");

				mNightMode = true;
				setNMAlarm(eHr, eMin, ACTION_NM_END);
			} else if (!gStartTime && !lEndTime) {
				if (PMS_DBG) Log.d(Tag, "Wait for night mode to start...");

				mNightMode = false;
				setNMAlarm(sHr, sMin, ACTION_NM_START);
			}
		}

		if (mNightMode == true) {
			updateNotificationMsg(PMS_EVENT_NIGHT_MODE, 1);
			// The screen-off handler acts under (mNightMode || mIsSFEnabled), so with sync
			// frequency on it has already run under the same condition. It is therefore only
			// posted here, with the screen off, when sync frequency is off.
			if (!mPwrmgr.isScreenOn() && !mIsSFEnabled) {
				sendMsg(PMS_SCREEN_OFF, PMS_IMMEDIATE);
			}
		} else {
			updateNotificationMsg(PMS_EVENT_NIGHT_MODE, 0);
		}
	}

	private void sendMessageToActivity(int key, Object obj) {
		// Messages are logged and dropped while no activity is registered. A RemoteException means
		// the client's process went away.
		if (psaMessenger != null) {
			try {
				psaMessenger.send(Message.obtain(null, key, obj));
			} catch (RemoteException e) {
				if (PMS_DBG) e.printStackTrace();
			}
		} else {
			Log.e(Tag, "Service not connected to activity");
		}
	}

	private void sendMessageToActivity(int key, int from, int value, Object obj) {
		if (psaMessenger != null) {
			try {
				psaMessenger.send(Message.obtain(null, key, from, value, obj));
			} catch (RemoteException e) {
				if (PMS_DBG) e.printStackTrace();
			}
		} else {
			Log.e(Tag, "Service not connected to activity");
		}
	}

	private void sendMessageToWidget(int key, Object obj) {
		// Widget counterpart with the same drop-when-null rule. BE_ACTIVE_MODE also uses the
		// widget's presence to decide whether estimation stays active.
		if (pswMessenger != null) {
			try {
				pswMessenger.send(Message.obtain(null, key, obj));
			} catch (RemoteException e) {
				if (PMS_DBG) e.printStackTrace();
			}
		} else {
			Log.e(Tag, "Service not connected to widget");
		}
	}

	private void sendMessageToWidget(int key, int from, int value, Object obj) {
		if (pswMessenger != null) {
			try {
				pswMessenger.send(Message.obtain(null, key, from, value, obj));
			} catch (RemoteException e) {
				if (PMS_DBG) e.printStackTrace();
			}
		} else {
			Log.e(Tag, "Service not connected to widget");
		}
	}

	/**
	* Shows a ticker when the user re-enables a module during low battery mode
	*/
	private void moduleEnabledNotification(int enabledModule) {
		// Maps a PMS_ID_* module to its ticker text. The resource id reaches updateNotification as
		// arg2 and is shown as the ticker.
		int resId = -1;
		switch (enabledModule) {
			case PMS_ID_WIFI:
				resId = R.string.pm_lb_wifi_enabled_msg;
				break;
			case PMS_ID_DATA:
				resId = R.string.pm_lb_data_enabled_msg;
				break;
			case PMS_ID_BT:
				resId = R.string.pm_lb_bt_enabled_msg;
				break;
			case PMS_ID_GPS:
				resId = R.string.pm_lb_gps_enabled_msg;
				break;
			case PMS_ID_VIBRATE:
				resId = R.string.pm_lb_haptic_enabled_msg;
				break;
			default:
				break;
		}

		updateNotificationMsg(PMS_EVENT_MODULE_ENABLED_LB, resId);
	}

	private void clearProfilerData() {
		// Clears the top, power and alarm data after each report, so the next report starts from
		// nothing.
		tp.clearData();
		pp.clearData();
		ap.clearData();
	}

	private void sendReport(HashMap<String, reportAppInfo> report) {
		// A null report, which is what prepReport returns when the filters leave nothing, hides
		// the profiler row.
		if (report == null) {
			updateNotificationMsg(PMS_EVENT_PROFILER_DATA, 0);
		} else {
			// With one app, its package name is passed so the notification can show its icon;
			// otherwise only the count is passed.
			if (report.size() == 1) {
				String pkgname;
				ArrayList<String> keyInfo;
				keyInfo = new ArrayList<String>(report.keySet());
				pkgname = keyInfo.get(0);
				updateNotificationMsg(PMS_EVENT_PROFILER_DATA, report.size(), pkgname);
			} else {
				updateNotificationMsg(PMS_EVENT_PROFILER_DATA, report.size());
			}

			// An empty report, such as lastReport after the killed apps were removed, goes only to
			// the widget; a non-empty one goes to both clients.
			if (report.size() == 0) {
				if (PMS_DBG) Log.d(Tag, "sendReport size 0");
				sendMessageToWidget( PMS_EVENT_PROFILER_REPORT, report);
			} else {
				sendMessageToActivity( PMS_EVENT_PROFILER_REPORT, report);
				sendMessageToWidget( PMS_EVENT_PROFILER_REPORT, report);
			}
		}
	}

	private void sendCpuData(ArrayList<cpuData> data) {
		// Sent to the activity only; the widget does not get CPU data.
		sendMessageToActivity( PMS_EVENT_CPU_USAGE, data);
	}

	/**
	* Collates top, alarm and wakelock stats into a per-app report,
	* leaving out system apps and apps listed in the filter asset
	*/
	private HashMap<String, reportAppInfo> prepReport()
	{
		// Merges the three sources per name. On API 17 and above, top data comes first, then
		// alarms, then wakelock masks from dumpsys power. On API 16 and below, the power list only
		// marks wakelock holders, then alarms and top data follow.
		HashMap<String, reportAppInfo> reportInfo = new HashMap<String, reportAppInfo>();

		/*Iterate through top stats*/
		if (apiLevel >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			HashMap<String, topParser.bgAppData> topData = tp.getTopAppList();
			for(String tApp : topData.keySet()) {
				topParser.bgAppData d = topData.get(tApp);
				if (reportInfo.containsKey(tApp)) {
					reportInfo.get(tApp).updateTop(d.getPid(), d.getCpu(), d.getAvgCpu());
				} else {
					reportInfo.put(tApp, new reportAppInfo(d.getPid(), d.getCpu(), d.getAvgCpu()));
				}
			}
		} else if (apiLevel <= Build.VERSION_CODES.JELLY_BEAN) {
			for (String pApp : pp.getPowerAppList().keySet()) {
				if (reportInfo.containsKey(pApp)) {
					reportInfo.get(pApp).updateHoldsWl();
				} else {
					reportInfo.put(pApp, new reportAppInfo(true));
				}
			}
		}

		/*Iterate through Alarm stats*/
		HashMap<String, alarmParser.alarmData> alarmData = ap.getAlarmAppList();
		Iterator<String> iterator = alarmData.keySet().iterator();
		while(iterator.hasNext()) {
			String aApp = iterator.next();
			// The number of alarms alarmParser kept for that package, meaning its short-interval
			// RTC_WAKEUP alarms.
			int alarmCnt = alarmData.get(aApp).getWhen().size();
			if (reportInfo.containsKey(aApp)) {
				reportInfo.get(aApp).updateAlarmCnt(alarmCnt);
			} else {
				reportInfo.put(aApp, new reportAppInfo(alarmCnt));
			}
		}

		/*Iterate through power stats*/
		if (apiLevel >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			HashMap<String, powerParser.powerData> pwrData = pp.getPowerAppList();
			iterator = pwrData.keySet().iterator();
			while(iterator.hasNext()) {
				String pApp = iterator.next();
				if (reportInfo.containsKey(pApp)) {
					reportInfo.get(pApp).updateWlMask(pwrData.get(pApp).getWakeLockMask());
				} else {
					reportInfo.put(pApp, new reportAppInfo(true,
										pwrData.get(pApp).getWakeLockMask()));
				}
			}
		} else if (apiLevel <= Build.VERSION_CODES.JELLY_BEAN) {
			HashMap<String, topParser.bgAppData> topData = tp.getTopAppList();
			iterator = topData.keySet().iterator();
			while(iterator.hasNext()) {
				String tApp = iterator.next();
				topParser.bgAppData d = topData.get(tApp);
				if (reportInfo.containsKey(tApp)) {
					reportInfo.get(tApp).updateTop(d.getPid(), d.getCpu(), d.getAvgCpu());
				} else {
					reportInfo.put(tApp, new reportAppInfo(d.getPid(), d.getCpu(), d.getAvgCpu()));
				}
			}
		}

		/*Filter the system and applications*/
		HashMap<String, reportAppInfo> filteredReport;
		// System apps are removed first, then the apps listed in the filter asset; if either step
		// returns null, the whole report is null.
		filteredReport = filterSystemApps(reportInfo);
		return filterApps(filteredReport);
	}

	private HashMap<String, reportAppInfo> filterSystemApps(HashMap<String, reportAppInfo> report)
	{
		HashMap<String, reportAppInfo> filteredList;
		// Null or empty input gives null, which sendReport treats as no report.
		if (report == null || report.size() == 0) {
			filteredList = null;
		} else {
			filteredList = new HashMap<String, reportAppInfo>();
			PackageManager pm = getPackageManager();
			Iterator<String> iterator  = report.keySet().iterator();
			while (iterator.hasNext()) {
				String app = iterator.next();
				try {
					// A name that is not an installed package, such as a process name from top
					// that differs from its package name, throws NameNotFoundException and is
					// dropped.
					ApplicationInfo ai = pm.getApplicationInfo(app, 0);
					//If we get a flag value of 0 means app is not a system app
					if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
						filteredList.put(app, report.get(app));
					}
				} catch (PackageManager.NameNotFoundException e) {
					if (PMS_DBG) e.printStackTrace();
				}
			}
		}
		return filteredList;
	}

	private HashMap<String, reportAppInfo> filterApps(HashMap<String, reportAppInfo> report)
	{
		HashMap<String, reportAppInfo> filteredList;
		ArrayList<String> appList = getFilterAppList();
		// Each remaining app is kept unless its package name appears in the asset list; a failed
		// lookup drops the app.
		if (report == null || report.size() == 0 || appList == null || appList.size() == 0) {
			filteredList = null;
		} else {
			filteredList = new HashMap<String, reportAppInfo>();
			PackageManager pm = getPackageManager();
			Iterator<String> iterator  = report.keySet().iterator();
			while (iterator.hasNext()) {
				String app = iterator.next();
				try {

					ApplicationInfo ai = pm.getApplicationInfo(app, 0);
					String pkg = ai.packageName;
					Iterator<String> appIterator = appList.iterator();
					boolean isFilter = false;
					while (appIterator.hasNext()) {
						String fApp = appIterator.next();
						if (pkg.equals(fApp)) {
							isFilter = true;
							break;
						}
					}
					if (isFilter == false) {
						filteredList.put(app, report.get(app));
					}
				} catch (PackageManager.NameNotFoundException e) {
					if (PMS_DBG) e.printStackTrace();
				} catch (Exception e) {
					if (PMS_DBG) e.printStackTrace();
				}
			}
		}
		return filteredList;
	}

	private ArrayList<String> getFilterAppList() {
		ArrayList<String> appList = null;
		try {
			InputStream in = getAssets().open("appFilter");
			appList = new ArrayList<String>();
			String line;
			BufferedReader fr = new BufferedReader(new InputStreamReader(in));
			while((line = fr.readLine()) != null) {
				// Each asset line is split at ':' and its second field is taken as the package
				// name, so a line "a:b" adds "b".
				String[] l = line.split(":");
				appList.add(l[1]);
			}
			fr.close();
		} catch (IOException e) {
			if (PMS_DBG) e.printStackTrace();
		}

		return appList;
	}

	private void startAppProfiler(){
		//start top profiling now
		tp = new topParser();
		// The profilers start staggered. CPU monitoring is not started here; only a CPU_MON
		// message starts it.
		hdlr.post(runTopProfiler);

		//start power profiling in 30 seconds
		pp = new powerParser();
		hdlr.postDelayed(runPowerProfiler, POWER_INIT_PROFILER_TICK);

		//start alarm profiling in 60 seconds
		ap = new alarmParser();
		hdlr.postDelayed(runAlarmProfiler, ALARM_INIT_PROFILER_TICK);
	}

	private void stopAppProfiler()
	{
		// Cancelling with true interrupts a running task. The tasks also check isCancelled between
		// lines and then return without re-posting.
		if (topTask != null)
			topTask.cancel(true);
		topTask = null;

		if (alarmTask != null) {
			alarmTask.cancel(true);
			alarmTask = null;
		}

		if (powerTask != null) {
			powerTask.cancel(true);
			powerTask = null;
		}

		// Removes any re-posted runnable still waiting on hdlr.
		hdlr.removeCallbacks(runTopProfiler);
		hdlr.removeCallbacks(runAlarmProfiler);
		hdlr.removeCallbacks(runPowerProfiler);

		stopCpuMon();
	}

	private void startCpuMon()
	{
		// A fresh cpuUsage resets every core's stored counters, so the first sample after a start
		// only records a baseline.
		cpu = new cpuUsage();
		hdlr.post(runCpuUsage);
	}

	// Low level API to stop CPU monitoring.
	private void stopCpuMon()
	{
		if (cpuTask != null) {
			cpuTask.cancel(true);
			cpuTask = null;
		}
		hdlr.removeCallbacks(runCpuUsage);
	}

	private void startGASession( boolean start ) {
		if (PMS_DBG) Log.d(Tag, "startGASession, start: " + start);
		// Start posts tracker creation to the GA thread, which also installs an ExceptionReporter
		// wrapping the current default uncaught exception handler. Stop posts a dispatch and then
		// the tracker close, in that order. mIsGASession makes a repeated start or stop do
		// nothing.
		if( start == true ) {
			if( mIsGASession == false ) {
				if (GAHandler != null) {
					GAHandler.post( new Runnable() {
						public void run( ) {
							if( tracker == null ) {
								mGaInstance = GoogleAnalytics.getInstance(getApplicationContext());
								GAServiceManager.getInstance().setDispatchPeriod(Consts.GA_DISPATCH_INTERVAL);
								tracker = mGaInstance.getTracker("UA-XXXXXXXX-X");
								tracker.setAnonymizeIp(true);

								//Exception handling of GoogleAnalytics
								GAExcpHandler = ExceptionReporter(tracker,
									GAServiceManager.getInstance(),
									Thread.getDefaultUncaughtExceptionHandler());
								Thread.setDefaultUncaughtExceptionHandler(GAExcpHandler);
								GAServiceManager.getInstance().dispatch();
							}
						}
					});
				}
				mIsGASession = true;
			}
		} else {
			if( mIsGASession == true ) {
				dispatchGA();
				if (GAHandler != null) {
					GAHandler.post( new Runnable() {
						public void run( ) {
							mGaInstance.closeTracker(tracker);
							tracker = null;
						}
					} );
				}
				mIsGASession = false;
			}
		}
	}

	protected Thread.UncaughtExceptionHandler ExceptionReporter(Tracker myTracker, GAServiceManager
			instance, Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler) {
		// Wraps the previous default handler so uncaught exceptions are reported to analytics,
		// with AnalyticsExceptionParser formatting the description.
		Thread.UncaughtExceptionHandler myHandler = new ExceptionReporter(myTracker, instance,
				defaultUncaughtExceptionHandler, getApplicationContext());
		if (myHandler instanceof ExceptionReporter) {
			ExceptionReporter exceptionReporter = (ExceptionReporter) myHandler;
			// Make sure uncaught exceptions are logged to analytics.
			exceptionReporter.setExceptionParser(new AnalyticsExceptionParser());
		}
		return myHandler;
	}

	public void gaEvent(int event, String str) {
		if (PMS_DBG) Log.d(Tag, "gaEvent, event: " + event);
		// Events 0 to 4 are settings changes and events 5 and 6 are profiler actions; any other
		// event is logged and dropped.
		switch( event ) {
			// settings events
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
				postGAEvent(Consts.GA_CATEGORY_SETTINGS, str, Consts.DEVICE_MODEL, 0);
				break;
			// profiler events
			case 5:
			case 6:
				postGAEvent(Consts.GA_CATEGORY_PROFILER, str, Consts.DEVICE_MODEL, 0);
				break;
			default:
				if (PMS_DBG) Log.d(Tag, "\t Invalid analytics event");
				break;
		}
	}

	public static String getGAString(int event, int task, int extraInfo, int extraInfo2) {
		// Builds an analytics label. Example: event 1 with task 1 gives GA_LOG_NM + "_" +
		// GA_LOG_ENABLE; event 0 with extraInfo 1 and task 30 joins GA_LOG_SF, GA_LOG_ENABLE and
		// "30" with "_". An unknown event returns "_".
		String output = "_";
		switch( event ) {
			case 0:
				output = Consts.GA_LOG_SF + "_" +
					((extraInfo == 1) ? (Consts.GA_LOG_ENABLE + "_" + String.valueOf(task)) : Consts.GA_LOG_DISABLE);
				break;
			case 1:
				output = Consts.GA_LOG_NM + "_" + ((task == 1) ? Consts.GA_LOG_ENABLE  : Consts.GA_LOG_DISABLE);
				break;
			case 2:
				if( task == 1 ) {
					output = Consts.GA_LOG_LB + "_" + extraInfo2 + "_" +
							Consts.GA_LOG_EXCLUDE_BT + "_" +
							((extraInfo == 1) ? Consts.GA_LOG_ENABLE : Consts.GA_LOG_DISABLE);
				} else {
					output = Consts.GA_LOG_LB + "_" + Consts.GA_LOG_DISABLE;
				}
				break;
			case 3:
				output = Consts.GA_LOG_RESTORE_ALL;
				break;
			case 4:
				output = Consts.GA_LOG_PSA + "_" + ((task == 1) ? Consts.GA_LOG_ENABLE : Consts.GA_LOG_DISABLE);
				break;
			case 5:
				output = Consts.GA_LOG_MANAGE + "_" + ((task == 2) ? Consts.GA_LOG_ACTIVITY : Consts.GA_LOG_WIDGET)
					+ ((extraInfo == 1) ? "__" + Consts.GA_LOG_KILL_ALL : "");
				break;
			case 6:
				output = Consts.GA_LOG_PSA_LAUNCH + "_" + ((task == 0) ? Consts.GA_LOG_NOTIFICATION : Consts.GA_LOG_WIDGET) +
					"_" + ((extraInfo == 2) ? Consts.GA_LOG_TAB_PROFILER : Consts.GA_LOG_TAB_SETTINGS);
				break;
			case 7:
				output = Consts.GA_LOG_DC_LAUNCH + "_" + ((task == 2) ? Consts.GA_LOG_ACTIVITY : Consts.GA_LOG_WIDGET);
				break;
			default:
				break;
		}
		return output;
	}

	public String getGAString( int event, SharedPreferences spref) {
		if (PMS_DBG) Log.d(Tag, "getGAString, event: " + event);
		String output = " ";
		// A null preference object returns null. Events without a case, 3 included, return a
		// single space.
		if (spref == null) { //bad parameter
			output = null;
		} else {
			switch( event ) {
				case 0:
					output = spref.getString("sync_frequency",
						String.valueOf(PMS_FALLBACK_SYNC_INTERVAL));
					break;
				case 1:
					output = spref.getBoolean("nightmode_checkbox", true) ? Consts.GA_LOG_ENABLE : Consts.GA_LOG_DISABLE;
					break;
				case 2:
					output = spref.getBoolean("toggle_battery", false) ?
							(spref.getBoolean("lb_exclue_bt_", false) ? Consts.GA_LOG_EXCLUDE_BT + "__" + Consts.GA_LOG_ENABLE :
							Consts.GA_LOG_EXCLUDE_BT + "__" + Consts.GA_LOG_DISABLE) : Consts.GA_LOG_DISABLE;
					break;
				case 4:
					output = spref.getBoolean("toggle_powermanagement", true) ?
							Consts.GA_LOG_ENABLE : Consts.GA_LOG_DISABLE;
					break;
				default:
					break;
			}
		}
		return output;
	}

	public void dispatchGA( ) {
		// Both this method and postGAEvent do nothing without an active session or a GA handler,
		// and the runnable skips the call while tracker is still null.
		if( mIsGASession == true ) {
			if (GAHandler != null) {
				GAHandler.post( new Runnable() {
					public void run( ) {
						if( tracker != null ) {
							GAServiceManager.getInstance().dispatch();
						}
					}
				} );
			}
		}
	}

	public void postGAEvent( final String category, final String action,
			final String label, final long value) {
		if( mIsGASession == true ) {
			if (GAHandler != null) {
				GAHandler.post( new Runnable() {
					public void run( ) {
						if( tracker != null ) {
							tracker.sendEvent(category, action, label, value);
						}
					}
				} );
			}
		}
	}

	public class AnalyticsExceptionParser implements ExceptionParser {
		@Override
		public String getDescription(String p_thread, Throwable p_throwable) {
			// The description carries the device model, the thread name and the full stack trace
			// printed into a StringWriter.
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			p_throwable.printStackTrace( pw );
			return "Exception, model: " + Consts.DEVICE_MODEL +
			"\nThread: " + p_thread + ", Exception: " + sw.toString();
		}
	}

	/*******************************************************************************************
	Class: reportAppInfo
	Description:
	Contains app info which needs to reported to UI/shell
	*******************************************************************************************/
	public class reportAppInfo
	{
		/**
		 * Per-app record built in prepReport from whichever sources mention the app; fields that a
		 * source does not provide keep their zero defaults.
		 */
		private String pid = null;
		private float cpu = 0;
		private float avgCpu = 0;
		private int alarmCnt = 0;
		private boolean wl = false;
		/**
		 * wlCnt is 1 when the app was seen in the pre-MR1 power list, and each updateHoldsWl adds
		 * one. wlMask holds the wakelock type bits from powerData.getWakeLockMask.
		 */
		private int wlCnt = 0;
		private int wlMask = 0;

		public reportAppInfo(int alarmCnt)
		{
			this.alarmCnt = alarmCnt;
		}

		public reportAppInfo(String pid, float cpu, float avgCpu)
		{
			this.pid = pid;
			this.cpu = cpu;
			this.avgCpu = avgCpu;
		}

		public reportAppInfo(boolean holdsWl)
		{
			this.wl = holdsWl;
			this.wlCnt = 1;
		}

		public reportAppInfo(boolean holdsWl, int wlMask)
		{
			this.wl = holdsWl;
			this.wlMask = wlMask;
		}

		/**
		 * Replaces the count instead of adding to it.
		 */
		public void updateAlarmCnt(int alarmCnt)
		{
			this.alarmCnt = alarmCnt;
		}

		public void updateWlMask(int wlMask)
		{
			this.wlMask = wlMask;
		}

		public void updateHoldsWl()
		{
			this.wlCnt = this.wlCnt + 1;
		}

		public void updateTop(String pid, float cpu, float avgCpu)
		{
			this.pid = pid;
			this.cpu = cpu;
			this.avgCpu = avgCpu;
		}

		public float getCpu()
		{
			return cpu;
		}

		public int getAlarmCnt()
		{
			return alarmCnt;
		}

		public int getWlMask()
		{
			return wlMask;
		}

		public int getWlCnt()
		{
			return wlCnt;
		}

		public void dump()
		{
			if (PMS_DBG) Log.d(Tag, "PID: " + pid + ", CPU: " + cpu + "%, " +
								"Avg CPU: " + avgCpu + "% " + alarmCnt +
								" RTC_WAKEUP alarms and holds WL " + wl);
		}
	}

	private class topProfiler extends AsyncTask<Void, Void, Void>
	{
		private static final int INIT_SKIP_LINES = 6;
		@Override
		protected Void doInBackground(Void... params)
		{
			String line;
			int lineNum =0;
			Process procTop = null;
			try
			{
				/*Iterate through the top command*/
				procTop =
					Runtime.getRuntime().exec(TOP_CMD);
				BufferedReader inTop =
					new BufferedReader(new InputStreamReader(procTop.getInputStream()));
				// The loop ends when top exits and its output ends, and isCancelled is checked on
				// each line.
				while ((line = inTop.readLine()) != null) {
					if (isCancelled()){
						if (PMS_DBG) Log.d(Tag, "topProfiler task cancelled");
						return null;
					}

					// skip the header lines of the top output
					if (lineNum > INIT_SKIP_LINES) {
						tp.parser(line);
					}
					lineNum++;
				}
			}

			catch (IOException e){
				if (PMS_DBG) e.printStackTrace();
			} finally {
				if (procTop != null) procTop.destroy(); // ends it and closes its output
			}

			// Re-posted even after an IOException, so the loop continues; only a cancelled task
			// returns earlier and ends it.
			hdlr.postDelayed(runTopProfiler, TOP_PROFILER_TICK);
			return null;
		}
	}

	/**
	 * Keeps one bgAppData per process name across top runs until clearProfilerData, storing only
	 * processes in the bg state.
	 */
	private class topParser
	{
		private final int NUM_TOK_10 = 10;
		private final int NUM_TOK_11 = 11;
		public HashMap<String, bgAppData> bgData;

		public topParser()
		{
			bgData = new HashMap<String, bgAppData>();
		}

		public void parser(String lineData)
		{
			if (lineData == null || lineData.length() == 0) {
				return;
			}

			// Splitting on whitespace gives an empty first token when the line starts with spaces,
			// which shifts every column by one; the 10-token and 11-token branches handle the two
			// cases.
			String[] tokens = lineData.split("\\s+");
			// Example 10-token line "1234 0 5% S 10 1000K 500K bg u0_a1 com.app": token 7 is "bg",
			// so name com.app (token 9) is stored with PID 1234 (token 0) and CPU 5% (token 2).
			if (tokens.length == NUM_TOK_10) {
				if (tokens[0].isEmpty() || tokens[0].equalsIgnoreCase(ZERO)) {
					return;
				}
				/* 7th field is the state field, if "bg" field is present then we store
				app name and bg data*/
				if (tokens[7].equalsIgnoreCase(BG_TASK)) {
					addHelper(tokens[9], tokens[0], tokens[2]);
				}
			} else if (tokens.length == NUM_TOK_11) {
				// With a leading empty token, the same fields sit one position later: PID at 1,
				// CPU at 3, state at 8 and name at 10.
				if (tokens[0].isEmpty()) {
					if (tokens[1].equalsIgnoreCase(ZERO)) {
						return;
					}
					if (tokens[8].equalsIgnoreCase(BG_TASK)) {
						addHelper(tokens[10], tokens[1], tokens[3]);
					}
				}
			}
		}

		private void addHelper(String app, String pid, String cpu) {
			if (bgData.containsKey(app)) {
				bgData.get(app).update(pid, cpu);
			} else {
				bgData.put(app, new bgAppData(pid, cpu));
			}
		}

		public HashMap<String, bgAppData> getTopAppList()
		{
			return bgData;
		}

		public void dump()
		{
			if (PMS_DBG) Log.d(Tag, "***DUMP of application profiling***");
			for(String key : bgData.keySet()) {
				if (PMS_DBG) Log.d(Tag, key + ": PID is " + bgData.get(key).getPid() + ", avg CPU " +
						bgData.get(key).getAvgCpu() + "%");
			}
		}

		public void clearData()
		{
			bgData.clear();
		}

		public class bgAppData
		{
			private String mPid;
			private float mCpu;
			private int mNum;
			/**
			 * mCpu sums the samples and mNum counts them, so getAvgCpu is their mean. Example: 5%
			 * then 3% gives a cpu of 8 and an average of 4.
			 */
			public bgAppData(String pid, String cpu)
			{
				mPid = pid;
				mCpu = convertCpu(cpu);
				mNum = 1;
			}
			public float convertCpu(String cpu)
			{
				// Everything before the first '%' is parsed, so "5%" gives 5.0; a token without a
				// number throws NumberFormatException.
				float fcpu = Float.parseFloat(cpu.split("%")[0]);
				return fcpu;
			}
			public void update(String pid, String cpu)
			{
				mPid = pid;
				mCpu = mCpu + convertCpu(cpu);
				mNum = mNum + 1;
			}
			public String getPid()
			{
				return mPid;
			}
			public float getCpu()
			{
				return mCpu;
			}
			public float getAvgCpu()
			{
				return (mNum!=0?(mCpu/mNum):mCpu);
			}
		}
	}

	/**
	 * Parses dumpsys alarm, builds the report from all three parsers, clears them and sends the
	 * report, then re-posts itself. The report step also runs after a parse error.
	 */
	private class alarmProfiler extends AsyncTask<Void, Void, Void>
	{
		private static final String RTC_WAKEUP_CLK = "RTC_WAKEUP";
		/**
		 * Index token of the last RTC_WAKEUP entry; parsing stops after that entry's second line.
		 */
		private static final String LAST_RTC_CLK = "#0:";
		private static final int FIRST_INT_LINE = 0;
		private static final int SEC_INT_LINE = 1;
		private static final int INIT_SKIP_LINES = 2;
		private static final int LINES_DONE = 2;
		/**
		 * The when value starts at this offset inside token 2 of an entry's second line.
		 */
		private static final int WHEN_OFFSET = 5;

		@Override
		protected Void doInBackground(Void... params)
		{
			int lineNum = 0, internalLineNum = 0;
			String pkgName = null;
			String line;
			boolean endReached = false;
			if (PMS_DBG) Log.d(Tag, "Alarm Profile async task");
			Process procAlarm = null;
			try {
				procAlarm = Runtime.getRuntime().exec(ALARM_CMD);
				BufferedReader inAlarm = new BufferedReader(
										new InputStreamReader(procAlarm.getInputStream()));
				while ((line = inAlarm.readLine()) != null) {
					if (isCancelled()) {
						if (PMS_DBG) Log.d(Tag, "Alarm profiler task cancelled");
						return null;
					}

					if (lineNum > INIT_SKIP_LINES) {
						if (internalLineNum < LINES_DONE) {
							String[] t;
							t = line.split("\\s+");
							if (t != null && t.length > 0) {
								// On an RTC_WAKEUP line, token 1 is the clock type, token 2 the
								// index and token 6 the package, with one trailing character
								// removed.
								if (internalLineNum == FIRST_INT_LINE && t[1].equals(RTC_WAKEUP_CLK)) {
									/*If clock is RTC_WAKEUP, save the appName and check if we have
									parsed the last RTC_WAKEUP, also known as #0*/
									pkgName = t[6].substring(0, t[6].length()-1);
									if (t[2].equals(LAST_RTC_CLK)) {
										endReached = true;
									}
								} else if (internalLineNum == SEC_INT_LINE) {
									/*Add to the list of apps collecting alarms*/
									ap.addHelper(pkgName, t[2].substring(WHEN_OFFSET));
									// Parsing stops once the when value of the "#0:" entry is
									// stored.
									if (endReached) {
										if (PMS_DBG) Log.d(Tag, "All RTC_WAKEUP clocks parsed");
										break;
									}
								}
							}
							internalLineNum++;
						} else {
							//reset for next round of RTC_WAKEUP
							pkgName = null;
							internalLineNum = 0;
						}
					}
					lineNum++;
				}
			} catch (IOException e) {
				if (PMS_DBG) e.printStackTrace();
			} catch (Exception e) {
				if (PMS_DBG) e.printStackTrace();
			} finally {
				if (procAlarm != null) procAlarm.destroy(); // ends it and closes its output
			}

			// Runs on the background thread. sendReport only posts to hdlr or sends Messages, so
			// the notification is still built on the main thread.
			lastReport = prepReport();
			clearProfilerData();
			sendReport(lastReport);
			hdlr.postDelayed(runAlarmProfiler, ALARM_PROFILER_TICK);

			return null;
		}
	}

	private class alarmParser
	{
		private static final String DAY = "d";
		private static final String HOUR = "h";
		private static final String MINUTE = "m";
		public HashMap<String, alarmData> appAlarms;

		public alarmParser()
		{
			appAlarms = new HashMap<String, alarmData>();
		}

		/**
		 * Keeps only alarms whose interval is a few minutes. A when string containing "d" or "h"
		 * is dropped. The last two characters are cut off, so a trailing "ms" no longer counts as
		 * minutes. A remaining "m" gives the minutes from position 1 up to it. Example:
		 * "+1m30s500ms" becomes "+1m30s500" with 1 minute and is kept, while "+5m0s0ms" has 5
		 * minutes, more than 2, and is dropped.
		 */
		public void addHelper(String app, String when)
		{
			/*Ignore the alarms that have time span in hours/days*/
			if (when.contains(DAY) || when.contains(HOUR)) {
				return;
			}

			/* Ignore the alarms with time span more than the specified report threshold
			substring removes string after the next field*/
			String nWhen = when.substring(0, when.length()-2);
			if (nWhen.contains(MINUTE)) {
				int minEnd = nWhen.indexOf(MINUTE);
				String min = nWhen.substring(1, minEnd);
				if (PMS_DBG) Log.d(Tag, app + " " + min + " minutes " +
					"& threshold is " + ALARM_REPORT_THRESHOLD);

				if (Integer.parseInt(min) > ALARM_REPORT_THRESHOLD) {
					return ;
				}
			}

			// Every kept alarm is appended, so the list size is the count that prepReport reports.
			if (appAlarms.containsKey(app)) {
				appAlarms.get(app).add(when);
			} else {
				appAlarms.put(app, new alarmData(when));
			}
		}

		public void parser(String data)
		{

		}

		public void dump()
		{
			if (PMS_DBG) Log.d(Tag, "***DUMP of app alarm data***");
			for (String  key : appAlarms.keySet()) {
				if (PMS_DBG) Log.d(Tag, key + " has " + appAlarms.get(key).getWhen().size() +
					"RTC_WAKEUP alarms set");
			}
		}

		public void clearData()
		{
			appAlarms.clear();
		}

		public HashMap<String, alarmData> getAlarmAppList()
		{
			return appAlarms;
		}
		public class alarmData
		{
			private List<String> mWhen;
			public alarmData(String when) {
				mWhen = new ArrayList<String>();
				mWhen.add(when);
			}
			public void add(String when) {
				mWhen.add(when);
			}
			public List<String> getWhen() {
				return mWhen;
			}
		}
	}

	/**
	 * Reads dumpsys power, finds the wakelock count header and feeds the next that many lines to
	 * powerParser; a count of 0 ends the read early.
	 */
	private class powerProfiler extends AsyncTask<Void, Void, Void>
	{
		private final String WAKELOCK_TOKEN = "mLocks.size";
		private final String WAKELOCK_TOKEN1 = "Wake";
		private final String WAKELOCK_TOKEN2 = "Locks:";
		private final String WAKELOCK_TOKEN3 = "size";
		@Override
		protected Void doInBackground(Void... params)
		{
			int lineNum = 0;
			String line;
			boolean readWlLines = false;
			if (PMS_DBG) Log.d(Tag, "Power Profile async task");
			Process procPwr = null;
			try {
				procPwr = Runtime.getRuntime().exec(POWER_CMD);
				BufferedReader inPwr =
					new BufferedReader(new InputStreamReader(procPwr.getInputStream()));
				while ((line = inPwr.readLine()) != null) {
					if (isCancelled()) {
						if (PMS_DBG) Log.d(Tag, "Alarm profiler task cancelled");
						return null;
					}

					String[] t;
					t = line.split("\\s+");
					// only unindented lines can hold the wakelock count header
					if (!t[0].isEmpty()) {
						// On API 17 and above the header reads "Wake Locks: size=N", and the
						// digits after '=' in token 2 give the count; for example, "size=3" gives
						// 3.
						if (apiLevel >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
							if (t[0].equals(WAKELOCK_TOKEN1) && t[1].equals(WAKELOCK_TOKEN2)) {
								int noWl = Integer.parseInt(t[2].substring(t[2].indexOf('=') + 1,
									t[2].length()));

								if (noWl == 0) {
									if (PMS_DBG) Log.d(Tag, "Zero wl held currently");
									break;
								}
								if (PMS_DBG) Log.d(Tag, noWl +
									" wakelocks are being held - lets track");
								// lineNum becomes the number of wakelock lines still to read, and
								// continue keeps the header line itself out of the parser.
								lineNum = noWl;
								readWlLines = true;
								continue;
							}
						} else if (apiLevel <= Build.VERSION_CODES.JELLY_BEAN &&
								t[0].substring(0, t[0].length()-3).equals(WAKELOCK_TOKEN)) {
							// On API 16 and below the header token is "mLocks.size" followed by
							// "=N:". For "mLocks.size=3:", the first 11 characters match and the
							// single character before ':' gives 3.
							int noWl = Integer.parseInt(t[0].substring(t[0].length()-2,
								t[0].length()-1));

							if (noWl == 0) {
								if (PMS_DBG) Log.d(Tag, "Zero wl held currently");
								break;
							}
							if (PMS_DBG) Log.d(Tag, noWl + " wakelocks are being held " +
								"- lets track");
							lineNum = noWl;
							readWlLines = true;
							continue;
						}
					}

					// Each line after the header goes to powerParser until the count reaches 0.
					if (readWlLines) {
						pp.addHelper(line);
						lineNum = lineNum - 1;
						if (lineNum == 0) {
							if (PMS_DBG) Log.d(Tag, "All WLs parsed, exit");
							break;
						}
					}
				}
			} catch (IOException e){
				if (PMS_DBG) e.printStackTrace();
			} finally {
				if (procPwr != null) procPwr.destroy(); // ends it and closes its output
			}
			// Re-posted after every run that did not leave through the cancel check.
			hdlr.postDelayed(runPowerProfiler, POWER_PROFILER_TICK);

			return null;
		}
	}

	/**
	 * Maps an app package to its wakelocks. The uid on each line is resolved with
	 * getPackagesForUid and the first package is used, so apps sharing a uid are counted under the
	 * first one.
	 */
	private class powerParser
	{
		public HashMap<String, powerData> appWls;
		public powerParser()
		{
			appWls = new HashMap<String, powerData>();
		}

		public void addHelper(String line)
		{
			String[] tok = line.split("\\s+");
			String uidTok = null;
			String pidTok = null;
			String durTok = null;
			// On API 17 and above the uid token starts with "(uid=" and the pid token with "pid=";
			// token 1, the first after the indent, is the wakelock type. A line lacking either
			// token is ignored.
			if (apiLevel >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				for (String t : tok) {
					if (t.startsWith("(uid=")) {
						uidTok = t.substring(1);
					}
					else if (t.startsWith("pid=")) {
						pidTok = t;
					}
				}
				if (uidTok != null && pidTok != null) {
					add(tok[1], uidTok, pidTok);
				}
			}
			else if (apiLevel <= Build.VERSION_CODES.JELLY_BEAN) {
				// On API 16 and below, a "total=" duration token is also required.
				for (String t : tok) {
					if (t.startsWith("uid=")) {
						uidTok = t;
					}
					else if (t.startsWith("pid=")) {
						pidTok = t;
					}
					else if (t.startsWith("total=")) {
						durTok = t;
					}
				}
				if (uidTok != null && pidTok != null && durTok != null) {
					add(tok[1], uidTok, pidTok, durTok);
				}
			}
		}

		private void add(String wakelockTok, String uidTok, String pidTok)
		{
			String[] temp = uidTok.split("=");
			// The uid token with '(' removed, for example "uid=10023,", is split at '=' and loses
			// its last character, giving 10023; the pid token "pid=456)" gives "456" the same way.
			int uid = Integer.valueOf(temp[1].substring(0, temp[1].length()-1));
			temp = pidTok.split("=");
			String pid = temp[1].substring(0, temp[1].length()-1);
			PackageManager pm = getPackageManager();
			String pkgs[] =  pm.getPackagesForUid(uid);
			if (pkgs != null) {
				String app;
				ApplicationInfo apInfo;
				try {
					apInfo = pm.getApplicationInfo(pkgs[0], PackageManager.GET_META_DATA);
					app = apInfo.packageName;
				} catch (Exception e) {
					if (PMS_DBG) e.printStackTrace();
					return;
				}
				if (appWls.containsKey(app)) {
					appWls.get(app).update(wakelockTok, pid);
				} else {
					appWls.put(app, new powerData(wakelockTok, pid));
				}
			}
		}

		private void add(String wakelockTok, String uidTok, String pidTok, String durationTok)
		{
			String[] temp = uidTok.split("=");
			int uid = Integer.valueOf(temp[1].substring(0, temp[1].length()-1));
			// Here the pid value is used whole, and only the duration loses its last character.
			String pid = pidTok.split("=")[1];
			temp = durationTok.split("=");
			String dur = temp[1].substring(0, temp[1].length()-1);
			PackageManager pm = getPackageManager();
			String pkgs[] =  pm.getPackagesForUid(uid);
			if (pkgs != null) {
				String app;
				ApplicationInfo apInfo;
				try {
					apInfo = pm.getApplicationInfo(pkgs[0], PackageManager.GET_META_DATA);
					app = apInfo.packageName;
				} catch (Exception e) {
					if (PMS_DBG) e.printStackTrace();
					return;
				}
				if (appWls.containsKey(app)) {
					appWls.get(app).update(wakelockTok, pid, dur);
				} else {
					appWls.put(app, new powerData(wakelockTok, pid, dur));
				}
			}
		}

		public void dump()
		{
			if (PMS_DBG) Log.d(Tag, "***Dump of wakelocks being held by applications***");
			for (String app : appWls.keySet()) {
				HashMap<String, String> wl = appWls.get(app).wl;
				if (PMS_DBG) Log.d(Tag, app + " holds these wakelocks:");
				for(String locks : wl.keySet()) {
					if (PMS_DBG) Log.d(Tag, locks + " for " + wl.get(locks));
				}
			}

		}
		public void clearData()
		{
			appWls.clear();
		}
		public HashMap<String, powerData> getPowerAppList()
		{
			return appWls;
		}
		public class powerData
		{
			/**
			 * Maps each wakelock type the app holds to its duration, or to "00" when the format
			 * has no duration; a repeated type overwrites its entry.
			 */
			private HashMap<String, String> wl;
			private String pid;
			public powerData(String wakelock, String pid)
			{
				wl = new HashMap<String, String>();
				wl.put(wakelock, "00");
				this.pid = pid;
			}
			public void update(String wakelock, String pid)
			{
				wl.put(wakelock, "00");
				this.pid = pid;
			}
			public powerData(String wakelock, String pid, String duration)
			{
				wl = new HashMap<String, String>();
				wl.put(wakelock, duration);
				this.pid = pid;
			}
			public void update(String wakelock, String pid, String duration)
			{
				wl.put(wakelock, duration);
				this.pid = pid;
			}

			public boolean appHoldsWl()
			{
				if (wl.size() != 0)
					return true;
				else
					return false;
			}
			/**
			 * ORs one Consts bit per known wakelock type name. Unknown names add nothing, so an
			 * app holding only unknown types has a mask of 0.
			 */
			public int getWakeLockMask()
			{
				int mask=0;
				for (String l : wl.keySet()) {
					if (l.equals(Consts.FULL_WAKE_LOCK)) {
						mask |= Consts.WL_BIT_FULL;
					} else if (l.equals("ON_AFTER_RELEASE")) {
						mask |= Consts.WL_BIT_OAR;
					} else if (l.equals(Consts.PARTIAL_WAKE_LOCK)) {
						mask |= Consts.WL_BIT_PAR;
					} else if (l.equals(Consts.SCREEN_BRIGHT_WAKE_LOCK)) {
						mask |= Consts.WL_BIT_SB;
					} else if (l.equals(Consts.SCREEN_DIM_WAKE_LOCK)) {
						mask |= Consts.WL_BIT_SD;
					}
				}
				return mask;
			}
		}
	}

	/**
	* AsyncTask that reads per-core CPU usage from /proc/stat and sends it to the activity
	*/
	private class cpuProfiler extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params)
		{
			String line;
			int lineNum = 0;
			cpu.resetUsage();
			Process procCpu = null;
			try{
				procCpu = Runtime.getRuntime().exec(CPU_CMD);
				BufferedReader inCpu =
					new BufferedReader(new InputStreamReader(procCpu.getInputStream()));
				while ((line = inCpu.readLine()) != null) {
					if (isCancelled()) {
						if (PMS_DBG) Log.d(Tag, "cpuProfiler task cancelled");
						return null;
					}
					if (lineNum == 0) {
						lineNum = lineNum + 1;
						continue;
					}
					if (true == cpu.parse(line))
						break;

					lineNum = lineNum + 1;
				}
			} catch (IOException e) {
				if (PMS_DBG) e.printStackTrace();
			} finally {
				if (procCpu != null) procCpu.destroy(); // ends it and closes its output
			}

			/*Send calculated data to clients*/
			sendCpuData(cpu.getCoresUsageData());
			// Re-posted every 2.5 s until stopCpuMon removes it.
			hdlr.postDelayed(runCpuUsage, CPU_USAGE_TICK);
			return null;
		}
	}

	/**
	 * Keeps per-core counters between reads, so usage is computed from the change since the
	 * previous read.
	 */
	public class cpuUsage
	{
		private int mCores;
		private ArrayList<cpuData> coresData;

		public cpuUsage()
		{
			mCores = -1;
			coresData = null;
			try {
				// getNumCores returns the cached value unless mCores is still -1, so the file is
				// read once per instance.
				mCores=getNumCores();

				//Initialize the data elements of each core
				coresData = new ArrayList<cpuData>(mCores);
				for (int i=0; i < mCores; i++)
					coresData.add(new cpuData(0,0));

				if (PMS_DBG) Log.d(Tag, "Cores: " + mCores + " Cores Data lengh: "
							+ coresData.size());

			} catch (IOException e) {
				if (PMS_DBG) e.printStackTrace();
			}
		}

		public int getNumCores() throws IOException
		{
			if ((mCores != -1)) {
				return mCores;
			}

			Process proc = Runtime.getRuntime().exec(AVAIL_CPU_CMD);
			BufferedReader in = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			String line = in.readLine(); //assuming only a single line output
			proc.destroy();

			// The cpu "present" file holds a range such as "0-3". Its last character plus one is
			// the core count, so "0-3" gives 4 and "0" gives 1.
			mCores = Integer.parseInt(line.substring(line.length()-1)) + 1;

			if (PMS_DBG) Log.d(Tag, "getNumCores: " + mCores);

			return mCores;
		}

		public boolean parse(String line)
		{
			boolean stopReading = false;
			if (line == null) {
				return stopReading;
			}
			// A /proc/stat core line reads "cpuN user nice system idle iowait irq softirq ...".
			// Work is user + nice + system, and the total adds idle, iowait, irq and softirq. The
			// split limit of 9 leaves any later fields in the last token.
			String[] toks = line.split("[ ]+",9);
			int i = 0;
			for (i = 0; i < mCores; i++) {
				if (toks[0].equals("cpu" + i)){
					// calculate CPU usage if values available
					cpuData d = coresData.get(i);
					long sTotalWork = d.getTotalWork();
					long sWork = d.getWork();
					long nowWork = Long.parseLong(toks[1]) + Long.parseLong(toks[2]) +
									Long.parseLong(toks[3]);
					long nowTotalWork = Long.parseLong(toks[4]) + nowWork +
									Long.parseLong(toks[5]) + Long.parseLong(toks[6]) +
									Long.parseLong(toks[7]);
					// Example: with a stored work of 1000 and total of 5000, and new values of
					// 1100 and 5400, the change is 100 out of 400, so usage is 25. The division is
					// on longs, so a ratio of 33.3 becomes 33. A stored total of 0 marks the first
					// read, which only records the baseline.
					if (sTotalWork != 0) {
						long dWork = nowWork - sWork;
						long dTotalWork = nowTotalWork - sTotalWork;
						float usage = 0;
						if (dWork > 0 && dTotalWork > 0) {
							usage = (100 * dWork)/dTotalWork;
						}

						d.setUsage(usage);
						if (PMS_DBG) Log.d(Tag, "CPU usage for core[" + i + "] is " +
									usage + "%");
					}

					/* store the values as this is the first/previous update*/
					d.setTotalWork(nowTotalWork);
					d.setWork(nowWork);

					// The line of the last core ends the read, so later lines are not parsed.
					if (i == mCores - 1) {
						stopReading = true;
					}
				}
			}

			return stopReading;
		}

		public ArrayList<cpuData> getCoresUsageData()
		{
			return coresData;
		}

		public void resetUsage()
		{
			Iterator<cpuData> itr = coresData.iterator();
			while(itr.hasNext()) {
				itr.next().setUsage(0);
			}
		}
	}

	/**
	 * Per-core state: the last work and total counters, and the usage computed from their change.
	 */
	public class cpuData
	{
		private float usage;
		private long work;
		private long totalWork;

		public cpuData(long work, long totalWork)
		{
			usage = 0;
			this.work = work;
			this.totalWork = totalWork;
		}

		public float getUsage()
		{
			return usage;
		}

		public long getWork()
		{
			return work;
		}

		public long getTotalWork()
		{
			return totalWork;
		}

		public void setWork(long work)
		{
			this.work=work;
		}

		public void setTotalWork(long totalWork)
		{
			this.totalWork=totalWork;
		}

		public void setUsage(float usage)
		{
			this.usage=usage;
		}
	}

	/**
	* Handles night mode start/end alarms and clock changes
	*/
	private class NightModeReceiver extends BroadcastReceiver
	{
		/**
		 * Each alarm fires once. The received PendingIntent is cancelled, and setNightModeState
		 * arms the next alarm for the opposite edge of the window.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equalsIgnoreCase(ACTION_NM_START)) {
				if (PMS_DBG) Log.d(Tag, "NightModeReceiver: ACTION_NM_START");
				mNmPi.cancel(); // stop current alarm
				mNmPi = null;
				setNightModeState(); // enable night mode
			} else if (intent.getAction().equalsIgnoreCase(ACTION_NM_END)) {
				if (PMS_DBG) Log.d(Tag, "NightModeReceiver: ACTION_NM_END");
				mNmPi.cancel(); // stop current alarm
				mNmPi = null;
				setNightModeState(); // disabling night mode state
				// When night mode ends with the screen off, sync frequency on and a capture held,
				// a sync starts now instead of waiting for the screen to come on.
				if (!mPwrmgr.isScreenOn() && mIsSFEnabled && !mUserConnPref.isEmpty()) {
					sendMsg(PMS_START_SYNC, PMS_IMMEDIATE);
				} else {
					if (PMS_DBG) Log.d(Tag, "Night mode ended, but connections not enabled");
				}
			} else if (intent.getAction().equals(Intent.ACTION_TIME_CHANGED)) {
				// A clock change can move the current time across a window edge, so the state and
				// the alarm are recomputed.
				if (PMS_DBG) Log.d(Tag, "Clock time has changed");
				setNightModeState();
			} else {
				if (PMS_DBG) Log.d(Tag, "***NightModeReceiver:" +intent.getAction());
			}
		}
	}

	/**
	*   Callback Binder interface to interact with UI module.
	**/
	private class BinderHandler extends Handler
	{

		/**
		 * Runs on the main thread and handles client commands, plus the internal
		 * UPDATE_NOTIFICATION and CHECK_UPDATE posts.
		 */
		@Override
		public void handleMessage(Message msg)
		{

			if (PMS_DBG) Log.d(Tag, "BinderHandler, handleMessage: " + msg.what);
			switch(msg.what){
				case ACTIVITY_HANDLER:
					if (msg.arg1 == ACTIVITY_HANDLER_UNREG) {
						if (PMS_DBG) Log.d(Tag, "remove activity handler");
						psaMessenger = null;
					} else if (msg.arg1 == ACTIVITY_HANDLER_REG) {
						if (PMS_DBG) Log.d(Tag, "activity handler received\t\t**");
						// The activity must set replyTo; that messenger then receives the
						// estimates, reports, CPU data and low battery state.
						psaMessenger = msg.replyTo;
					}
					break;

				case LOW_BATTERY:
					if (PMS_DBG) Log.d(Tag, "BinderHandler, LOW_BATTERY, enable: " +
								msg.arg1 + ", battery_threshold: " + msg.arg2);
					// An arg2 of -1 keeps the current threshold. arg1 is 1 to enable, 0 to
					// disable, or -1 when only the exclude-Bluetooth setting in obj ("enable",
					// "disable" or "nochange") changes.
					if (msg.arg2 != -1)
						LOW_BATTERY_THRESHOLD_LEVEL = msg.arg2;
					String excludeBtStr = NO_CHANGE;
					if (msg.obj != null)
						excludeBtStr = msg.obj.toString();

					if (msg.arg1 != -1) {
						if (1 == msg.arg1) {
							mIsLbExcludeBt = ENABLE.equalsIgnoreCase(excludeBtStr);
							mIsLbEnabled = true;
							startBatteryFunc();
						} else if (msg.arg1 == 0) {
							// The restore runs before the flag is cleared, and it uses the old
							// exclude value; the exclude flag is only updated afterwards.
							stopBatteryFunc();
							mIsLbEnabled = false;
							mIsLbExcludeBt = ENABLE.equalsIgnoreCase(excludeBtStr);
						}
					} else {
						if (PMS_DBG) Log.d(Tag, "\t Exclude Bluetooth changed: " +
									msg.arg2 );

						if (NO_CHANGE.equalsIgnoreCase(excludeBtStr)) {
							break;
						}
						// While the mode is active, the radios are handed back with the old
						// exclude flag, the snapshot's Bluetooth entry is adjusted, and the radios
						// are switched again with the new flag, which is assigned inside the
						// call's argument.
						if (mIsLowBatteryModeActive) {
							mPmConnMgr.stopAndMonitorRadios(PMS_DISABLE, mIsLbExcludeBt);
							mPmConnMgr.setExcludedRadio(radioState, PmConnectivityManager.BLUETOOTH_STATE);
							mPmConnMgr.stopAndMonitorRadios(PMS_ENABLE, mIsLbExcludeBt =
									ENABLE.equalsIgnoreCase(excludeBtStr));

							if (PMS_DBG) Log.d(Tag, "\t current state of mIsLbExcludeBt: " +
										mIsLbExcludeBt);
						} else {
							mIsLbExcludeBt = ENABLE.equalsIgnoreCase(excludeBtStr);
						}
					}
					break;

				case SYNC_FREQ:
					if (PMS_DBG) Log.d(Tag, "BinderHandler, SYNC_FREQ, value: " + msg.arg1);
					// arg1 is the interval in milliseconds and an arg2 of 0 turns sync frequency
					// off. The new interval applies from the next scheduled sync.
					syncFreqInterval = msg.arg1;
					if (msg.arg2 == 0) {
						mIsSFEnabled = false;
					} else {
						mIsSFEnabled = true;
					}
					break;

				case NIGHT_MODE:
					// obj must be the string "enable" to enable, and arg1 and arg2 are the start
					// and end in minutes after midnight. While low battery mode is active the
					// change is not applied, since that mode keeps night mode off; leaving the
					// mode re-enables night mode from the preference.
					if ( ((String)msg.obj).equals(ENABLE) ) {
						nmStartTime = msg.arg1;
						nmEndTime	= msg.arg2;
						if (PMS_DBG) Log.d(Tag, "NIGHT_MODE ENABLE StartTime="+ nmStartTime +
									"mins EndTime=" + nmEndTime + "mins");

						if (!mIsLowBatteryModeActive)
							enableNightMode();
					} else {
						if (PMS_DBG) Log.d(Tag, "NIGHT_MODE DISABLE");

						if (!mIsLowBatteryModeActive)
							disableNightMode();
					}
					break;

				case BE_ACTIVE_MODE:
					mConnHandler.removeMessages(PMS_CHECK_BATTERY_ESTIMATION);
					boolean beActiveState = true;
					// An arg1 of 0 asks the widget to compute. If the send throws, including when
					// no widget messenger exists, estimation falls back to passive. Any other arg1
					// makes it active.
					if (msg.arg1 == 0) {
						try {
							pswMessenger.send(Message.obtain(null,
							WIDGET_CALCULATE_BE, 0, 0));
							if (PMS_DBG) Log.d(Tag, "Widget is available, " +
										"Calculate BE: " + beActiveState);
						} catch (Exception e) {
							beActiveState = false;
							if (PMS_DBG) Log.d(Tag, "Widget is not available, " +
										"Calculate BE: " + beActiveState);
						}
					}

					mConnHandler.sendMessage(Message.obtain(null,
									PMS_CHECK_BATTERY_ESTIMATION, beActiveState ? 1 : 0, 0));
					break;

				case LOW_BATTERY_RESTORE:
					if (PMS_DBG) Log.d(Tag, "Low Battery Restore");
					// A user restore leaves mIsokeyBatteryAction false. While the level stays low,
					// the battery receiver therefore does not re-enter the mode; once the level
					// rises above the threshold the flag resets, and the next drop re-enters it.
					if (mIsLowBatteryModeActive) {
						okeyBatteryAction();
					}
					break;

				case APP_PROFILER_REPORT:
					// Re-sends the last report, which may be null; sendReport then hides the
					// profiler row.
					sendReport(lastReport);
					break;

				case SEND_LOW_BATT_MODE_STATE:
					if (mIsLowBatteryModeActive) {
						sendMessageToActivity(PMS_EVENT_LB_STATE, 1,
								0, null);
					} else {
						sendMessageToActivity(PMS_EVENT_LB_STATE, 0,
								0, null);
					}
					break;

				case CPU_MON:
					if (PMS_DBG) Log.d(Tag, "CPU monitoring: " + msg.arg1);
					// An arg1 of 1 starts CPU sampling, and any other value stops it.
					if (msg.arg1 == 1) {
						startCpuMon();
					} else {
						stopCpuMon();
					}
					break;

				case UPDATE_NOTIFICATION:
					updateNotification(msg.arg1, msg.arg2,
						(String)msg.obj);
					break;

				case PROFILER_CLEAR_NOTIFICATION:
					updateNotification(PMS_EVENT_PROFILER_DATA, 0, null);
					break;

				case CHECK_UPDATE:
					if (PMS_DBG) Log.d(Tag, "Check update");
					// Starts PmStartService with the "INTERNALCHECK_UPDATE" command.
					Intent i = new Intent(getBaseContext(), PmStartService.class);
					i.putExtra("cmd", "INTERNALCHECK_UPDATE");
					getBaseContext().startService(i);
					// 3 × 24 × 60 × 60 × 1000 is 259 200 000 ms, well within int range, so the int
					// arithmetic does not overflow.
					hdlr.sendEmptyMessageDelayed(CHECK_UPDATE, 3*24*60*60*1000); //3days
					break;

				case WIDGET_HANDLER:
					// An arg1 of 1 unregisters the widget and makes estimation passive. An arg1 of
					// 0 registers it, makes estimation active and runs a check at once.
					if (msg.arg1 == 1) {
						if (PMS_DBG) Log.d(Tag, "remove Widget handler");
						pswMessenger = null;
						mIsbatteryEstiActive = false;
					} else if (msg.arg1 == 0) {
						if (PMS_DBG) Log.d(Tag, "Widget handler received\t\t**");
						pswMessenger = msg.replyTo;
						mIsbatteryEstiActive = true;
						mConnHandler.removeMessages(PMS_CHECK_BATTERY_ESTIMATION);
						mConnHandler.sendMessage(Message.obtain(null,
							PMS_CHECK_BATTERY_ESTIMATION, 1, 0));

						// To get initial value for low_battery_mode
						if (mIsLowBatteryModeActive) {
							// Low battery state takes precedence over night mode; with neither
							// active, PMS_EVENT_RADIO_CHANGED is sent.
							sendMessageToWidget(WIDGET_EVENT_LOW_BATTERY_MODE, 1);
						} else if (mNightMode) {
							sendMessageToWidget( WIDGET_EVENT_NIGHT_MODE, 1);
						} else {
							sendMessageToWidget( PMS_EVENT_RADIO_CHANGED, 1);
						}
						// The cached report reaches a newly registered widget without waiting for
						// the next alarm run.
						if (lastReport != null) {
							sendMessageToWidget( PMS_EVENT_PROFILER_REPORT, lastReport);
						}
					}
					break;

				case GA_SESSION:
					if (PMS_DBG) Log.d(Tag, "GA session action");
					startGASession( msg.arg1 == 1 );
					break;

				case GA_EVENT:
					if (PMS_DBG) Log.d(Tag, "GA event");
					String stringData;
					// A missing string is replaced by DISABLE before the event is posted.
					if (msg.obj == null) {
						stringData = DISABLE;
					} else {
						stringData = (String)msg.obj;
					}
					if (stringData != null) {
						gaEvent(msg.arg1, stringData);
					}
					break;

				default:
					break;
			}
		}
	}

	/**handler for connectivity management*/
	private class ConnModuleHandler extends Handler
	{
		/**
		 * Runs on mConnThread, so every connectivity policy step and battery estimation runs here
		 * in posting order.
		 */
		public ConnModuleHandler(Looper looper) {
			super(looper);
		}
		@Override
		public void handleMessage(Message msg)
		{
			if (PMS_DBG) Log.d(Tag, "handleMessage: " + msg.what);

			switch(msg.what) {
				// A capture is taken only when none is held, so a repeated screen-off during a
				// sync cycle keeps the user's original states rather than the states the sync
				// turned on.
				case PMS_SCREEN_OFF:
					//save user connectivity pref only if no connectivity activity was
					//detected prior to screen getting off
					if (mUserConnPref.isEmpty()) {
						mUserConnPref = mPmConnMgr.getConnectivityPreference();
						saveConnPref(mUserConnPref);
					}

					//disconnect only if night mode or sync frequency is active and
					//connectivity or/both the pipes can be disconnected
					if ((mNightMode || mIsSFEnabled) && mPmConnMgr.isConnPossible(mUserConnPref)) {
						// On a device matching Consts.MODEL_A800 and its fingerprint with data
						// enabled, the capture is dropped and nothing is disconnected.
						if (Consts.MODEL_A800.equals(Consts.DEVICE_MODEL) &&
							Consts.MODEL_A800_FINGERPRINT
								.equals(Build.FINGERPRINT) &&
								mUserConnPref.get(1).equals(ENABLE)) {
							mUserConnPref.clear();
						} else {
							// When isConnAvailable() is true, the link is watched through
							// monitoring first. Otherwise it is cut now and, outside night mode, a
							// sync is scheduled after syncFreqInterval. In night mode only the
							// power saving broadcast is sent, so no sync is scheduled here.
							if (mPmConnMgr.isConnAvailable()) {
								mPmConnMgr.startMonitoring(0);
							} else {
								mPmConnMgr.stopConnectivity();
								if (!mNightMode) {
									if (mIsSFEnabled) {
										sendMsg(
											PMS_START_SYNC,
											syncFreqInterval);
									}
								} else {
									sendPSMBroadcast(PSM_POWER_SAVING_KEY);
								}
							}
						}
					} else {
						// When the policy does not apply, the capture is dropped so the unlock
						// path restores nothing.
						if (!mUserConnPref.isEmpty()) {
							mUserConnPref.clear();
						}
					}
					break;

				case PMS_SCREEN_UNLOCKED:
					// Connectivity is only restored when a capture is held.
					if (!mUserConnPref.isEmpty()){
						stopPm();
					}
					break;

				case PMS_START_SYNC:
					startSync();
					break;

				case PMS_DATA_RATE_BELOW_THRESHOLD:
				case PMS_NO_CONNECTIVITY:
					// One step of the periodic cycle: cut the link, stop monitoring, and schedule
					// the next PMS_START_SYNC unless night mode is on or sync frequency is off.
					mPmConnMgr.stopConnectivity();
					mPmConnMgr.stopMonitoring();
					if (!mNightMode && mIsSFEnabled) {
						sendMsg(PMS_START_SYNC, syncFreqInterval);
					}
					break;

				case PMS_START_MONITORING:
					// Monitoring is only resumed while the screen is still off.
					if (!mPwrmgr.isScreenOn())
						mPmConnMgr.startMonitoring(0);
					break;

				case PMS_RADIO_CHANGED:
					moduleEnabledNotification(msg.arg1);
					break;

				case PMS_CHECK_BATTERY_ESTIMATION:
					// Removes queued duplicates, so a burst of triggers yields one computation.
					mConnHandler.removeMessages(PMS_CHECK_BATTERY_ESTIMATION);

					// 1 and 0 set the active flag, while PMS_BE_BATTERY_CAPACITY (-1) leaves it
					// unchanged.
					if (msg.arg1 == 1) {
						mIsbatteryEstiActive = true;
					} else if (msg.arg1 == 0) {
						mIsbatteryEstiActive = false;
					}
					startBECheck();

					try {
						if (mIsbatteryEstiActive) {
							sendMessageToActivity (PMS_EVENT_BATTERY_ESTIMATION_DATA,
									batteryEstimation);
							sendMessageToWidget (PMS_EVENT_BATTERY_ESTIMATION_DATA,
									batteryEstimation);
						}

						// The notification shows the calling estimate that matches the SIM type:
						// 4G uses index 2, 3G uses index 1, and anything else uses index 0.
						if (batteryEstimation.size() >= 3) {
							int time = 0;
							if (mPmbeDecisionBox.getradioSimType() == PMS_BE_4G_CALLING) {
								time = batteryEstimation.get(2);
								if (PMS_DBG) Log.d(Tag, "\t time: 4G_CALLING");
							} else if (mPmbeDecisionBox.getradioSimType() == PMS_BE_3G_CALLING) {
								time = batteryEstimation.get(1);
								if (PMS_DBG) Log.d(Tag, "\t time: 3G_CALLING");
							} else {
								time = batteryEstimation.get(0);
								if (PMS_DBG) Log.d(Tag, "\t time: 2G_CALLING");
							}
							updateNotificationMsg(PMS_EVENT_UPDATE_TIME, time);
						}
					} catch (Exception e) {
						if (PMS_DBG) e.printStackTrace();
					}
					break;

				default:
					// Unknown codes are logged and passed to the base Handler, whose handleMessage
					// does nothing.
					Log.e(Tag, "Unhandled msg: " + msg.what);
					super.handleMessage(msg);
					break;
			}
		}
	}

	/*Checks for vibrate and haptic feedback setting changes in low battery mode*/
	private class VibrateReceiver extends BroadcastReceiver{

		/**
		 * Only a change to on shows the ticker; turning vibration or haptic feedback off is
		 * silent.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if(PMS_DBG)Log.d(Tag, "onReceive, VibrateReceiver");
			if (intent.getAction().equals(AudioManager.VIBRATE_SETTING_CHANGED_ACTION)) {
				if(PMS_DBG)Log.d(Tag, "Vibrate Setting Changed");
				int vibrate = intent.getIntExtra(AudioManager.EXTRA_VIBRATE_SETTING, 0);
				if (vibrate == AudioManager.VIBRATE_SETTING_ON) {
					if(PMS_DBG)Log.d(Tag, "\t enabled");
					moduleEnabledNotification(PMS_ID_VIBRATE);
				} else {
					if(PMS_DBG)Log.d(Tag, "\t disabled");
				}
			} else if (intent.getAction().equals(ACTION_HAPTIC_FEEDBACK)) {
				if(PMS_DBG)Log.d(Tag, "Haptic Feedback Changed");
				int state =
					intent.getIntExtra(ACTION_HAPTIC_FEEDBACK_EXTRA
					, 0);
				if (state == 1) {
					if(PMS_DBG)Log.d(Tag, "\t enabled");
					moduleEnabledNotification(PMS_ID_VIBRATE);
				} else {
					if(PMS_DBG)Log.d(Tag, "\t disabled");
				}
			}
		}
	}

	/**
	* Handles profiler actions, battery changes and radio state changes that
	* trigger a battery estimation refresh
	*/
	private class BatteryEstimationReceiver extends BroadcastReceiver
	{
		/**
		 * Receives on the main thread. The profiler actions act on lastReport,
		 * ACTION_BATTERY_CHANGED drives low battery mode, and the other actions only refresh
		 * estimates while the screen is on.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if (PMS_DBG) Log.d(Tag, "BatteryEstimationReceiver, onReceive");

			if (intent.getAction().equals(PMS_Profiler_INFO_ACTION)) {
				if (PMS_DBG) Log.d(Tag, "Action Manage");

				// The "from" extra is passed to analytics. Only a package present in lastReport is
				// killed; the string "null" or an unknown package kills nothing, but the profiler
				// row is still hidden.
				int from = intent.getIntExtra("from", -1);
				String pkgName=intent.getStringExtra(Consts.ACTION_MANAGE_EXTRA);
				HashMap<String, reportAppInfo> report = lastReport;
				if (pkgName != null && !pkgName.equalsIgnoreCase("null")
						&& report != null && report.containsKey(pkgName)) {
					ActivityManager am = (ActivityManager)context.getSystemService(
					Context.ACTIVITY_SERVICE);
					am.killBackgroundProcesses(pkgName);
				}
				if (null != lastReport) {
					if (!lastReport.isEmpty()) {
						if (lastReport.containsKey(pkgName)) {
							lastReport.remove(pkgName);
						}
					}
				}
				updateNotificationMsg(PMS_EVENT_PROFILER_DATA, 0);
				gaEvent(5, getGAString(5, from, 0, 0));
			} else if (intent.getAction().equals(PM_XOLOPM_WIDGET_KILLALL)) {
				Log.d("XoloPmWidget", "ACTION_XOLOPM_WIDGET_KILLALL");
				int from = intent.getIntExtra("from", -1);
				if (lastReport != null && lastReport.size() > 0) {
					Log.d("XoloPmWidget", "lastReport.size() = " + lastReport.size());
					ArrayList<String> bAppList;
					// Iterates over a copy of the keys because lastReport is modified inside the
					// loop; removing entries while iterating its own keySet would throw
					// ConcurrentModificationException.
					bAppList = new ArrayList<String>(lastReport.keySet());
					String pkgName;
					Iterator<String> iterator = bAppList.iterator();
					while (iterator.hasNext()) {
						pkgName = iterator.next();
						Log.d("XoloPmWidget", "pkgName" + pkgName);
						ActivityManager am = (ActivityManager)context.
							getSystemService(Context.ACTIVITY_SERVICE);
						am.killBackgroundProcesses(pkgName);
						if (lastReport != null && !lastReport.isEmpty()) {
							if (lastReport.containsKey(pkgName)) {
								lastReport.remove(pkgName);
							}
						}
					}
					// Every key was removed in the loop, so the widget receives the now empty
					// report.
					if (lastReport.size() == 0) {
						sendMessageToWidget(PMS_EVENT_PROFILER_REPORT, lastReport);
					}
					gaEvent(5, getGAString(5, from, 1, 0));
				} else {
					Log.d("XoloPmWidget", "lastReport.size() = 0");
					Toast.makeText(context, "No misbehaving application listed", Toast.LENGTH_SHORT)
							.show();
				}
			} else if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
				int batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				boolean isPowerPlugged;
				if (intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0) {
					isPowerPlugged = true;
				} else {
					isPowerPlugged = false;
				}
				//low battery actions
				if (mIsLbEnabled == true) {
					// Hysteresis on the threshold. Example with a threshold of 15: falling from 16
					// to 15 enters the mode once, 14 does nothing more, and rising to 16 leaves it
					// once.
					if (batteryLevel <= LOW_BATTERY_THRESHOLD_LEVEL) {
						if (mIsokeyBatteryAction) {
							lowBatteryAction();
							mIsokeyBatteryAction = false;
						}
					} else {
						if (!mIsokeyBatteryAction) {
							mIsokeyBatteryAction = true;
							okeyBatteryAction();
						}
					}
				}
				if (mPwrmgr.isScreenOn()) { // if screen is on
					if (PMS_DBG) Log.d(Tag, "\t Power Plugged => Last: " +
								mIsPowerPluggedLast + "\t now: " + isPowerPlugged);
					if (PMS_DBG) Log.d(Tag, "\t Battery Level => Last: " +
								mLastBatteryLevel + "\t now: " + batteryLevel);
					// A plug change takes precedence and does not update mLastBatteryLevel, so a
					// level change that arrives with it triggers one more check on the next
					// broadcast.
					if (mIsPowerPluggedLast != isPowerPlugged) {
						mIsPowerPluggedLast = isPowerPlugged;
						mConnHandler.sendMessage(Message.obtain(
							null, PMS_CHECK_BATTERY_ESTIMATION, PMS_BE_BATTERY_CAPACITY, 0));
					} else if (mLastBatteryLevel != batteryLevel) {
						mLastBatteryLevel = batteryLevel;
						mConnHandler.sendMessage(Message.obtain(
							null, PMS_CHECK_BATTERY_ESTIMATION, PMS_BE_BATTERY_CAPACITY, 0));
					}
				}
			} else if (mPwrmgr.isScreenOn()) { // if screen is on
				// These triggers only count while the screen is on, because estimation pauses
				// while the screen is off.
				if (intent.getAction().equals(Intent.ACTION_TIME_CHANGED)) {
					if (PMS_DBG) Log.d(Tag, "Clock time has changed");
					mConnHandler.sendMessage(Message.obtain(
						null, PMS_CHECK_BATTERY_ESTIMATION, PMS_BE_BATTERY_CAPACITY, 0));
				} else if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
					if (PMS_DBG) Log.d(Tag, "WIFI_STATE_CHANGED");
					mConnHandler.sendMessage(Message.obtain(
						null, PMS_CHECK_BATTERY_ESTIMATION, PMS_BE_BATTERY_CAPACITY, 0));
				} else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
					if (PMS_DBG) Log.d(Tag, "CONNECTIVITY_ACTION");

					NetworkInfo ni = intent.getParcelableExtra(
							ConnectivityManager.EXTRA_NETWORK_INFO);
					// Only mobile network changes trigger a check; Wi-Fi has its own action above.
					if (ni != null) {
						if (ni.getType() == ConnectivityManager.TYPE_MOBILE) {
							if (PMS_DBG) Log.d(Tag, "MOBILE_DATA_CHANGED");
							mConnHandler.sendMessage(Message.obtain(
								null, PMS_CHECK_BATTERY_ESTIMATION, PMS_BE_BATTERY_CAPACITY, 0));
						}
					}
				} else if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
					if (PMS_DBG) Log.d(Tag, "Bluetooth state changed");
					mConnHandler.sendMessage(Message.obtain(
						null, PMS_CHECK_BATTERY_ESTIMATION, PMS_BE_BATTERY_CAPACITY, 0));
				} else if (intent.getAction().equals(
						LocationManager.PROVIDERS_CHANGED_ACTION)) {
					if (PMS_DBG) Log.d(Tag, "GPS state changed");
					mConnHandler.sendMessage(Message.obtain(
						null, PMS_CHECK_BATTERY_ESTIMATION, PMS_BE_BATTERY_CAPACITY, 0));
				} else if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
					// Plug changes are forwarded to the widget without a recomputation.
					sendMessageToWidget (PMS_EVENT_POWER_CHANGED, 1);
				} else if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
					sendMessageToWidget (PMS_EVENT_POWER_CHANGED, 0);
				}
			}
		}
	}

	/**
	* Handles screen OFF/ON and unlock triggers that drive the connectivity policy
	*/
	private class triggerReceiver extends BroadcastReceiver
	{
		/**
		 * Turns screen events into ConnModuleHandler messages. While low battery mode is active,
		 * the screen-off and unlock policy is suspended.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals(android.content.Intent.ACTION_SCREEN_OFF)) {
				/*save and disconnect connectivity 10s after screen turning off.
				Polling module handles internet down state*/
				if (PMS_DBG) Log.d(Tag, "Trigger screen OFF");

				// Estimation stops while the screen is off: the pending check is removed, and
				// setBEAlarm schedules none while the screen stays off.
				mConnHandler.removeMessages(PMS_CHECK_BATTERY_ESTIMATION);
				if (!mIsLowBatteryModeActive) {
					sendMsg(PMS_SCREEN_OFF, PMS_DELAY_10S);
				}
			} else if (intent.getAction().equals(android.content.Intent.ACTION_SCREEN_ON)) {
				if (PMS_DBG) Log.d(Tag, "Trigger screen ON(Night mode:" +
									mNightMode + ")");

				// The screen-on check restarts the estimation chain.
				mConnHandler.sendMessage(Message.obtain(
								null, PMS_CHECK_BATTERY_ESTIMATION, PMS_BE_BATTERY_CAPACITY, 0));
				if (!mIsLowBatteryModeActive) {
					// In night mode the link stays cut while the screen is off, so it reconnects
					// as soon as the screen turns on if a capture is held.
					if (mNightMode) {
						if (!mPmConnMgr.isConnAvailable() && !mUserConnPref.isEmpty()) {
							sendMsg(PMS_START_SYNC, PMS_IMMEDIATE);
						}
						sendPSMBroadcast(PSM_PERFORMANCE_KEY);
					}
					// A screen-on within the 10 s grace period cancels the pending screen-off, so
					// a quick off and on does not disconnect.
					cancelMsg(PMS_SCREEN_OFF);
				}
			} else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
				/*handle connectivity after screen is unlocked*/
				if (PMS_DBG) Log.d(Tag, "Trigger screen unlocked");

				// Unlock cancels any pending screen-off and sync, then restores the captured
				// states.
				if (!mIsLowBatteryModeActive) {
					cancelMsg(PMS_SCREEN_OFF);
					cancelMsg(PMS_START_SYNC);

					/*restore connectivity*/
					sendMsg(PMS_SCREEN_UNLOCKED, PMS_IMMEDIATE);
				}
			}
		}
	}

	/**
	 * A non-zero state stops the service. The receiver unregisters itself first and clears
	 * mIsExcRec, so onDestroy does not unregister it again.
	 */
	private class exceptionReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(PMS_EXCEPTION_FILTER_ACTION)) {
				if(PMS_DBG)Log.d(Tag, "onReceive, exceptionReceiver, " +
						"exceptionStateChanged");

				int state = intent.getIntExtra("pm_status_due_to_exceptions_1", 0);
				if (state != 0) {
					if(mIsExcRec) {
						lbm.unregisterReceiver(mExcRec);
						mIsExcRec = false;
					}
					stopSelf();
				}
			}
		}
	}

	/**services implemented for application module of power management*/
	public class PowerManagementServiceBinder extends Binder
	{
		/**
		 * Returns the running instance to in-process callers; onBind hands out the Messenger
		 * binder instead.
		 */
		PowerManagementService getPmService()
		{
			return PowerManagementService.this;
		}
	}
}
