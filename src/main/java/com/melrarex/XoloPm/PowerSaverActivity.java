/*
 * Hosts the three tab fragments in a ViewPager with a page indicator, plus an action-bar switch
 * backed by the "toggle_powermanagement" preference. applyState combines that preference with
 * "pm_status_due_to_exceptions_1" to bind or unbind PowerManagementService and to pick which of
 * the tabs, the off screen or the exception screen is visible. It runs on start, on each switch
 * change and on each local exception broadcast. Outgoing messages go through sendMsgtoPms, which
 * queues them in mPending while a bind is pending; onServiceConnected flushes that queue after
 * registering mMessenger. Replies reach IncomingHandler, which routes each one to the fragment
 * that shows it.
 */
package com.melrarex.XoloPm;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The main screen: settings, battery estimation and profiler tabs under a title indicator, and
 * the action-bar switch that turns power management on and off. It talks to
 * PowerManagementService through Messengers while power management is on.
 */
public class PowerSaverActivity extends FragmentActivity implements CompoundButton.OnCheckedChangeListener {
	private static final String Tag = "Xpm-PowerSaverActivity";
	private static final boolean PSA_DBG = false;

	/**
	 * Tab positions follow the order of titles in TabsAdapter, and handleLaunch uses the first and
	 * last of them as its valid range.
	 */
	private static final int TAB_SETTINGS = 0;
	private static final int TAB_BATT_EST = 1;
	private static final int TAB_PROFILER = 2;

	// replies from the service
	private static final int PMS_EVENT_BATTERY_ESTIMATION_DATA = 2;
	/**
	 * These codes are matched against msg.what in IncomingHandler. Any other code goes to the base
	 * Handler.
	 */
	private static final int PMS_EVENT_PROFILER_REPORT = 3;
	private static final int PMS_EVENT_LB_STATE = 4;
	private static final int PMS_EVENT_CPU_USAGE = 5;

	/**
	 * Default shared preferences are read fresh at each check rather than cached, so a committed
	 * switch change or exception flag is seen on the next call.
	 */
	private SharedPreferences sp;
	/**
	 * Created once in onCreate; TabsAdapter returns these same instances, and they are the objects
	 * IncomingHandler and notifyFragments call.
	 */
	private SettingsFragment mSettingsFragment;
	private BattEstFragment mBattEstFragment;
	private ProfilerFragment mProfilerFragment;
	private ViewPager mPager;
	private PageIndicator mIndicator;
	private Switch mSwitch;

	/**
	 * Non-null only from onServiceConnected until a disconnect or unbindPms. sendMsgtoPms sends
	 * directly only while it is set.
	 */
	private Messenger mService = null;
	/**
	 * Set from bindService's result. It stops bindPms from binding twice and unbindPms from
	 * unbinding when nothing is bound.
	 */
	private boolean mBound = false;
	// messages sent while the service is still connecting
	private final ArrayList<Message> mPending = new ArrayList<Message>();
	/**
	 * Given as replyTo in the registration message so that replies arrive on IncomingHandler on
	 * the main thread.
	 */
	private final Messenger mMessenger = new Messenger(new IncomingHandler());

	private final ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			if (PSA_DBG) Log.d(Tag, "onServiceConnected");
			mService = new Messenger(service);
			// The registration goes first, with ACTIVITY_HANDLER_REG in arg1, so any queued
			// messages follow it.
			Message msg = Message.obtain(null, PowerManagementService.ACTIVITY_HANDLER,
					PowerManagementService.ACTIVITY_HANDLER_REG, 0);
			msg.replyTo = mMessenger;
			send(msg);
			// Queued messages go out in the order they were added. The list is then cleared so
			// none is sent twice.
			for (Message pending : mPending) {
				send(pending);
			}
			mPending.clear();
		}

		public void onServiceDisconnected(ComponentName className) {
			// Only the Messenger is dropped; mBound stays true, so later messages are queued in
			// mPending instead of being lost.
			mService = null;
		}
	};

	private final BroadcastReceiver mExceptionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (PSA_DBG) Log.d(Tag, "exception state changed");
			// The exception flag may have changed. applyState re-decides binding and the visible
			// screen first, so the fragments are told the enabled value that matches what is
			// shown.
			applyState();
			notifyFragments();
		}
	};

	private class IncomingHandler extends Handler {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// msg.obj is cast without a check, so the payload type is taken on trust from the code
			// in msg.what.
			switch (msg.what) {
			case PMS_EVENT_BATTERY_ESTIMATION_DATA:
				mBattEstFragment.beData((ArrayList<Integer>) msg.obj);
				break;
			case PMS_EVENT_PROFILER_REPORT:
				mProfilerFragment.handleProfData((HashMap<String, PowerManagementService.reportAppInfo>) msg.obj);
				break;
			case PMS_EVENT_LB_STATE:
				// arg1 of 1 means true; any other value means false.
				mSettingsFragment.settingsData(msg.arg1 == 1);
				break;
			case PMS_EVENT_CPU_USAGE:
				mProfilerFragment.handleCpuData((ArrayList<PowerManagementService.cpuData>) msg.obj);
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	private class TabsAdapter extends FragmentPagerAdapter {
		/**
		 * The length of this array is the page count. getItem maps positions 1 and 2 to the
		 * estimation and profiler fragments, and any other position to settings.
		 */
		private final int[] titles = { R.string.settings_tab, R.string.be_tab, R.string.profiler_tab };

		TabsAdapter() {
			super(getSupportFragmentManager());
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
			case TAB_BATT_EST:
				return mBattEstFragment;
			case TAB_PROFILER:
				return mProfilerFragment;
			default:
				return mSettingsFragment;
			}
		}

		@Override
		public int getCount() {
			return titles.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return getString(titles[position]);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_power_saver);
		PmStartService.setDefaultPref(this);
		sp = PreferenceManager.getDefaultSharedPreferences(this);

		mSettingsFragment = new SettingsFragment();
		mBattEstFragment = new BattEstFragment();
		mProfilerFragment = new ProfilerFragment();
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(new TabsAdapter());
		mIndicator = (PageIndicator) findViewById(R.id.indicator);
		mIndicator.setViewPager(mPager);
		// Only the battery estimation tab is told when it becomes the current page; the other tabs
		// get no call here.
		mIndicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				if (position == TAB_BATT_EST) {
					mBattEstFragment.onPageSelected();
				}
			}
		});

		ActionBar actionBar = getActionBar();
		actionBar.setCustomView(R.layout.ctrl_switch);
		actionBar.setDisplayShowCustomEnabled(true);
		mSwitch = (Switch) actionBar.getCustomView().findViewById(R.id.ctrl_switch);
		// The default of true here matches the default used in isPmEnabled and applyState, so a
		// fresh install shows power management on.
		mSwitch.setChecked(sp.getBoolean("toggle_powermanagement", true));
		// The listener is attached after setChecked, so setting the initial value does not run
		// onCheckedChanged and start the service or send events.
		mSwitch.setOnCheckedChangeListener(this);

		// Registered in onCreate and removed in onDestroy, so exception changes are also handled
		// while the activity is stopped.
		LocalBroadcastManager.getInstance(this).registerReceiver(mExceptionReceiver,
				new IntentFilter(PowerManagementBroadcastReceiver.ACTION_EXCEPTION_STATE_CHENGED));
		// Runs before onStart, so a launch tab is chosen before applyState first sets what is
		// visible.
		handleLaunch(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so a later getIntent returns this launch and not the first
		// one.
		setIntent(intent);
		handleLaunch(intent);
	}

	// "index" picks the tab; "from" (0 notification, 1 widget) is logged
	private void handleLaunch(Intent intent) {
		int index = intent.getIntExtra("index", -1);
		// An index outside 0..2, including the -1 default, leaves the current tab as it is.
		if (index >= TAB_SETTINGS && index <= TAB_PROFILER) {
			mIndicator.setCurrentItem(index);
		}
		int from = intent.getIntExtra("from", -1);
		if (from != -1) {
			if (isPmEnabled()) {
				// Binding here sets mBound, so the event below is queued in mPending until the
				// connection completes instead of being dropped.
				bindPms(); // onStart binds too late for this event
			}
			gaEvent(SettingsFragment.PSA_LAUNCH, from, index);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Together with the unbind in onStop, this limits the binding to the time the activity is
		// started.
		applyState();
	}

	@Override
	protected void onStop() {
		unbindPms();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mExceptionReceiver);
		super.onDestroy();
	}

	public boolean isPmEnabled() {
		// Both conditions must hold: the switch preference (default true) is on, and the exception
		// flag is 0.
		return sp.getBoolean("toggle_powermanagement", true)
				&& sp.getInt("pm_status_due_to_exceptions_1", 0) == 0;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (PSA_DBG) Log.d(Tag, "power management switched: " + isChecked);
		// The "off" event is sent before unbindPms so it can still reach the service or the queue.
		// The "on" event is sent after applyState has bound, so it is queued until the connection
		// is up.
		if (!isChecked) {
			gaEvent(SettingsFragment.PSA_ENABLE, 0, 0);
		}
		// commit writes the value synchronously, so applyState and isPmEnabled below already read
		// the new switch value.
		sp.edit().putBoolean("toggle_powermanagement", isChecked).commit();
		Intent service = new Intent(this, PowerManagementService.class);
		if (isChecked) {
			startService(service);
		} else {
			// The service is unbound before it is stopped; while a binding with BIND_AUTO_CREATE
			// remains, stopService alone would not end it.
			unbindPms();
			stopService(service);
		}
		applyState();
		if (isChecked) {
			gaEvent(SettingsFragment.PSA_ENABLE, 1, 0);
		}
		notifyFragments();
	}

	private void notifyFragments() {
		boolean enabled = isPmEnabled();
		mSettingsFragment.handleStateChange(enabled);
		mBattEstFragment.handleStateChange(enabled);
		mProfilerFragment.handleStateChange(enabled);
	}

	// binds while power management is on and shows the tabs, the off screen or the exception screen
	private void applyState() {
		// 1 selects the airplane-mode text, 2 the hot-spot text, and any other non-zero value the
		// USB tethering text.
		int exception = sp.getInt("pm_status_due_to_exceptions_1", 0);
		boolean on = sp.getBoolean("toggle_powermanagement", true);
		if (on && exception == 0) {
			bindPms();
		} else {
			unbindPms();
		}
		// While an exception is set, the switch is greyed out, so the user cannot turn power
		// management on or off.
		mSwitch.setEnabled(exception == 0);
		// The three screens are exclusive. The tabs need the switch on and no exception, the off
		// screen needs the switch off and no exception, and the exception screen shows whenever
		// the flag is non-zero, whatever the switch says.
		int tabs = on && exception == 0 ? View.VISIBLE : View.GONE;
		findViewById(R.id.pager).setVisibility(tabs);
		findViewById(R.id.indicator).setVisibility(tabs);
		findViewById(R.id.pm_off_screen).setVisibility(!on && exception == 0 ? View.VISIBLE : View.GONE);
		View exceptionScreen = findViewById(R.id.pm_execption_off_screen);
		exceptionScreen.setVisibility(exception != 0 ? View.VISIBLE : View.GONE);
		// The reason is always computed but only written to the summary when the flag is non-zero.
		int reason = exception == 1 ? R.string.pm_exception_airplane_mode
				: exception == 2 ? R.string.pm_exception_hot_spot : R.string.pm_exception_usb_tethering;
		if (exception != 0) {
			((TextView) findViewById(R.id.pm_execp_off_summary)).setText(reason);
		}
	}

	private void bindPms() {
		// If bindService returns false, mBound stays false, and sendMsgtoPms then drops messages
		// instead of queuing them.
		if (!mBound) {
			mBound = bindService(new Intent(this, PowerManagementService.class), mConnection,
					Context.BIND_AUTO_CREATE);
		}
	}

	private void unbindPms() {
		if (mBound) {
			if (mService != null) {
				// The unregister message goes out only if the connection completed. If it is still
				// connecting, nothing is sent and the queued messages are discarded below.
				send(Message.obtain(null, PowerManagementService.ACTIVITY_HANDLER,
						PowerManagementService.ACTIVITY_HANDLER_UNREG, 0));
			}
			unbindService(mConnection);
			mBound = false;
			mService = null;
			// Clearing the queue keeps messages from an old binding from reaching a later
			// connection.
			mPending.clear();
		}
	}

	private void send(Message msg) {
		try {
			// mService must be non-null here; each caller sets it or checks it first. A
			// RemoteException is swallowed, so the message is lost.
			mService.send(msg);
		} catch (RemoteException e) {
			if (PSA_DBG) e.printStackTrace();
		}
	}

	public void sendMsgtoPms(int what, int arg1, int arg2) {
		sendMsgtoPms(what, arg1, arg2, null);
	}

	public void sendMsgtoPms(int what, int arg1, int arg2, String obj) {
		Message msg = Message.obtain(null, what, arg1, arg2, obj);
		// There are three outcomes: send now when connected, queue while bound but still
		// connecting, or drop when not bound.
		if (mService != null) {
			send(msg);
		} else if (mBound) {
			mPending.add(msg);
		} else if (PSA_DBG) {
			Log.d(Tag, "service not bound, message dropped: " + what);
		}
	}

	public void gaEvent(int event, int task, int extra) {
		gaEvent(event, task, extra, 0);
	}

	public void gaEvent(int event, int task, int extra, int extra2) {
		// When the "pm_analytics" preference (default true) is off, no event message is built or
		// sent.
		if (sp.getBoolean("pm_analytics", true)) {
			sendMsgtoPms(PowerManagementService.GA_EVENT, event, 0,
					PowerManagementService.getGAString(event, task, extra, extra2));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_power_saver, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.help:
			startActivity(new Intent(this, HelpActivity.class));
			return true;
		case R.id.about:
			new AboutDialog(this, null).show();
			return true;
		case R.id.menu_settings:
			new FeedBackDialog(this, null).show();
			return true;
		case R.id.analytics:
			new AnalyticsDialog(this, null) {
				@Override
				public void notifyValuesChanged(boolean val) {
					// The dialog's yes or no is passed to the service as arg1, 1 or 0.
					sendMsgtoPms(PowerManagementService.GA_SESSION, val ? 1 : 0, 0);
				}
			}.show();
			return true;
		case R.id.psm:
			new PSMDialog(this).show();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
