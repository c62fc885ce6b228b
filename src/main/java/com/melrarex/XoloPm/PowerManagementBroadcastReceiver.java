package com.melrarex.XoloPm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.ArrayList;

/*
 * Receiver for following broadcasts to enable/disable processes/features to save power
 * 		(1) BOOT complete event
 * 		(2) airplane mode intent and
 * 		(3) tethering events: usb tethering, wifi hotspot
 */
public class PowerManagementBroadcastReceiver extends BroadcastReceiver {

	/**
	 * Action sent through LocalBroadcastManager, so only receivers in this app's process see it.
	 * The extra "pm_status_due_to_exceptions_1" carries the new exception state: 0 none, 1
	 * airplane mode, 2 wifi tethering, 3 USB tethering.
	 */
	public static final String ACTION_EXCEPTION_STATE_CHENGED = "com.melrarex.powersaver_exception_state";
	String Tag = "Xpm-br";
	String PM_ON = "pm_on";
	boolean PMBR_DBG = false;
	private SharedPreferences prefs;
	private SharedPreferences.Editor pmEditor;
	private static String TETHERING_STATE = "pmbr_tethering_state";
	private LocalBroadcastManager lbm;

	/* (1) BOOT complete event  (2) airplane mode intent  (3) tethering events */
	@Override
	public void onReceive(Context context, Intent intent) {
		if (PMBR_DBG) Log.d(Tag, "PowerManagementBroadcastReceiver, onReceive \t\t**\t**\t**");
		// Only handle broadcasts on supported devices
		if ((Consts.MANUFACTURER.equals(Consts.DEVICE_MANUFACTURER)) || (Utils.isStrArrContaining(Consts.MODELS_SUPPORTED, Consts.DEVICE_MODEL) != -1)){
			// Prefs, editor and local broadcast manager are refreshed on every broadcast.
			// startService() below depends on them being set first.
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
			lbm = LocalBroadcastManager.getInstance(context);
			pmEditor = prefs.edit();
			// Check for BOOT complete event
			if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
				if (PMBR_DBG) Log.d(Tag,"Boot completed, Check if LAVA pwr mgmnt service has to be started");

				// Initialize airplane mode exception from the current airplane mode setting
				if(Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 0){
					pmEditor.putInt("pm_status_due_to_exceptions_1", 0);
				} else {
					pmEditor.putInt("pm_status_due_to_exceptions_1", 1);
				}
				// Save pre-exception state of Pm
				if(prefs.getInt("pm_status_due_to_exceptions_previous", 0) == 0){
					pmEditor.putInt("pm_status_due_to_exceptions_previous", 0);
				}
				// Initialize tethering exception to false
				pmEditor.putInt(TETHERING_STATE, 0);
				pmEditor.commit();
				// Start PmStartService
				Intent intent_service = new Intent(context, PmStartService.class);
				// Boot starts PmStartService, not PowerManagementService directly.
				context.startService(intent_service);	
			}
			else {
				// Check for airplane mode
				if(intent.getAction().equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
					if (PMBR_DBG) Log.d(Tag, "Airplane Mode Changed \t\t**\t**\t**");
					if (intent.getBooleanExtra("state",false)) {
						if (PMBR_DBG) Log.d(Tag,"\t\t\t enabled");
						// If airplane mode is on, stop service
						startService(1, context);
					} else {
						if (PMBR_DBG) Log.d(Tag, "\t\t\t disabled");
						// If airplane mode is off, start service if there should not
						// be any exceptions, e.g. tethering
						int tetherState = prefs.getInt(TETHERING_STATE, 0);
						if(tetherState == 0) {
							startService(0, context);
						} else {
							// A remembered tethering state (2 or 3) keeps the service stopped,
							// with tethering as the recorded reason.
							startService(tetherState, context);
						}
					}
					// Read PM checkbox state for logging
					boolean checkbox = prefs.getBoolean("toggle_powermanagement", true); // Default to true
					if (PMBR_DBG) Log.d(Tag, "\t\t\t PowerManagement checkbox is: "+ checkbox);
				}
				else {
					// Check if tethering is enabled
					if(intent.getAction().equals("android.net.conn.TETHER_STATE_CHANGED")) {
						// get a list of all the 'active' interfaces, aka
						// interfaces that are in use for tethering
						if (PMBR_DBG) Log.d(Tag, "tetherReceiver, onReceive \t\t**\t\t**\t\t**");
						ArrayList<String> active = intent.getStringArrayListExtra("activeArray");
						if (PMBR_DBG) Log.d(Tag,"\t\t active: "+active);
						ConnectivityManager mService = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
						String[] mUsbRegexs = mService.getTetherableUsbRegexs();
						String[] mWifiRegexs = mService.getTetherableWifiRegexs();
						if (PMBR_DBG) Log.d(Tag,"\t\t\t mUsbRegexs: "+mUsbRegexs+"\n\t\t\t mWifiRegexs: "+mWifiRegexs);
						// this will notify on all tethering events :(
						// for now use devices that we know should be checked
						boolean usbTethered = false;
						boolean wifiTethered = false;
						for(String current : active) {
							// check the interface against the usb and wifi regular expressions
							for(String uregex : mUsbRegexs){
								// String.matches needs the whole interface name to match the
								// pattern, not just a part of it.
								if(current.matches(uregex)){
									usbTethered = true;
								}
							}
							for(String wregex : mWifiRegexs){
								if(current.matches(wregex)){
									wifiTethered = true;
								}
							}
						}
						if (PMBR_DBG) Log.d(Tag,"\t\t\t usbTethered: "+usbTethered+"\n\t\t\t wifiTethered: "+wifiTethered);
						// Enable PM according to checkbox, if tethering is not enabled
						if(!usbTethered && !wifiTethered){
							if(prefs.getInt(TETHERING_STATE, -1) != 0){
								pmEditor.putInt(TETHERING_STATE, 0);
							}
							// Check if airplane mode is on. If on, stop service
							if(Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 0){
								startService(0, context);
							} else {
								startService(1, context);
							}
						} else {
							// Save tethering mode settings
							int tether = 2;
							// USB wins when both are active, so USB plus wifi gives 3.
							if (usbTethered) tether = 3;
							if(prefs.getInt(TETHERING_STATE, -1) != tether){
								pmEditor.putInt(TETHERING_STATE, tether);
							}
							startService(tether, context); // Whatever state tethering was in, stop current service
						}
					}
				}
			}
			pmEditor.commit();
			pmEditor.clear();
		}
	}
	
	/**
	 * Records the current exception state as "previous", then applies the new state. A broadcast
	 * is sent only when the state actually changes. Any nonzero state counts as "stopped for an
	 * exception". 0 starts the service, but only if the user checkbox allows it.
	 */
	private void startService(int state, Context context) {
		if (PMBR_DBG) Log.d(Tag, "startService, state: " + state + "\t\t**\t**");
		Intent intent_service = new Intent(context, PowerManagementService.class);
		//broadcast to notify exception changes
		Intent i = new Intent(); // Intent to broadcast
		i.setAction(ACTION_EXCEPTION_STATE_CHENGED);
		int currentState = prefs.getInt("pm_status_due_to_exceptions_1", 0);
		//store previous exception state
		pmEditor.putInt("pm_status_due_to_exceptions_previous", currentState);
		if(state != 0) {
			/* Stop PMS */
			if(PMBR_DBG) Log.d(Tag, "\t\t\t Stop Service");
			if(prefs.getInt("pm_status_due_to_exceptions_1", 0) != state) {
				pmEditor.putInt("pm_status_due_to_exceptions_1", state);
				pmEditor.commit();
				i.putExtra("pm_status_due_to_exceptions_1", state);
				lbm.sendBroadcast(i);
			}
		} else {
			/* Start PMS */
			if(PMBR_DBG) Log.d(Tag, "\t\t\t Start Service");
			// A missing value reads as 0 here, so with no stored state nothing is started or sent.
			if(prefs.getInt("pm_status_due_to_exceptions_1",state) != 0){
				pmEditor.putInt("pm_status_due_to_exceptions_1", 0);
				pmEditor.commit();
				boolean checkbox = prefs.getBoolean("toggle_powermanagement", true);
				// The service start depends on the checkbox (default true). The broadcast below is
				// sent either way.
				if(checkbox)
					context.startService(intent_service);
				i.putExtra("pm_status_due_to_exceptions_1", 0);
				lbm.sendBroadcast(i);
			}
		}
	}
}
