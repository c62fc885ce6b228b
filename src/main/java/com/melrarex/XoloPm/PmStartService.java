/*
 * Decides on each start whether to run first-boot setup or to launch PowerManagementService, and
 * also serves two one-shot commands passed in the "cmd" extra. onStartCommand handles notification
 * removal or an update check and returns early. Otherwise it checks whether
 * "toggle_powermanagement" has ever been stored. On first boot it writes the full default
 * preference set and registers TriggerStateRec, which on the next unlock launches the power
 * service, unregisters itself and stops this service. On later starts setDefaultPref fills in
 * missing keys, startPmService launches the power service, and this service stops at once.
 */
package com.melrarex.XoloPm;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

/********************************************
    PmStartService:
		Service auto start/stop power management service based on user's preferences
		*launch PowerManagementService
		*register BroadcastReceiver to idetify smart unlock 
		*trigger update check
		*trigger notification removal
*********************************************/
public class PmStartService extends Service {
    private String Tag = "Xpm-ss";
	private boolean PMSS_DBG=false;	//Debugging
    /**
     * True exactly while mTriggerStateRec is registered; onStartCommand, the receiver and
     * onDestroy all check it so the receiver is never registered twice or unregistered when
     * absent.
     */
    private boolean isTriggerStateRec;
    private BroadcastReceiver mTriggerStateRec;
    
    /**
     * Set in onCreate; onStartCommand, setPref and startPmService all read it, so it must exist
     * before any start command is handled.
     */
    private SharedPreferences prefs;

    //OnCreate
	//- initialize variables
    @Override
    public void onCreate() {
        super.onCreate();
		
		isTriggerStateRec=false;
		prefs=PreferenceManager.getDefaultSharedPreferences(this);       
    }

    //onStartCommand
	//- process intent command
	//- on power management first boot-
	//	*initialize power management
	//	*register BroadcastReceiver to manage Smart Unlock
	//- on subsequent starts-
	//	*start power management service
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if(PMSS_DBG)
			Log.d(Tag, "onStartCommand");
		
		// Null when the service is started without a command, which sends control straight to the
		// boot logic below.
		String cmd=intent.getStringExtra("cmd");
		
		if (cmd != null) {
		switch(cmd){
			//notification removal
			case Consts.CMD_REMOVE_NOTIFICATION:{
				if(PMSS_DBG)
					Log.d(Tag, "\t remove notification");
				// The default 0 and any negative id mean cancel every notification of this app; a
				// positive id cancels only that one.
				int id=intent.getIntExtra("notificationid",0);	//Default all
				if(PMSS_DBG)
					Log.d(Tag, "remove notification "+id);
				NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
				if(id>0)
					mNotificationManager.cancel(id);
				else
					mNotificationManager.cancelAll();
				// The command is one-shot, so the service stops itself, and the return skips the
				// boot logic.
				stopSelf();
				return Service.START_REDELIVER_INTENT;
			}//CLOSE remove_notification
				
			case Consts.CMD_CHECK_UPDATE:{
				if(PMSS_DBG)
					Log.d(Tag, "\t check update");
					
				UpdateCheck up = new UpdateCheck(this);
				// The service stops only when the update check reports completion, so it stays
				// alive while the check runs.
				up.setCallbacks(new UpdateCheckCallbacks(){
					@Override
					public void onComplete(){
						stopSelf();
					}
				});
				up.execute(true);
				
				return Service.START_REDELIVER_INTENT;
			}
			
			// Any other command value falls through to the boot logic, the same as no command at
			// all.
			default:{
				break;
			}
		}//CLOSE switch(cmd)
		}
		
		
        // The two reads differ only in their default. With the key absent: true && !false = true.
        // Stored true: true && !true = false. Stored false: false. So this branch runs only while
        // the key has never been written, which is the first boot.
        if (prefs.getBoolean("toggle_powermanagement", true) && !prefs.getBoolean("toggle_powermanagement", false)) {
            // setPref stores toggle_powermanagement as true, so the next start takes the else
            // branch.
            setPref();

            //launching trigger state recevier
            if (!isTriggerStateRec) {
                mTriggerStateRec = new TriggerStateRec();
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_USER_PRESENT);
                registerReceiver(mTriggerStateRec, filter);
                isTriggerStateRec = true;
            }
        } else {
			if(PMSS_DBG)
				Log.d(Tag, "Not a first boot");
            setDefaultPref(this);
            startPmService(this);
			// Nothing is left to wait for once the power service has been asked to start.
			stopSelf();
        }

        return Service.START_REDELIVER_INTENT;
    }

	
	//onDestroy
	//- unregister BroadcastReceiver
    @Override
    public void onDestroy() {
        // onReceive may already have unregistered the receiver; unregistering one that is not
        // registered throws IllegalArgumentException.
        if (isTriggerStateRec) {
            unregisterReceiver(mTriggerStateRec);
            isTriggerStateRec = false;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so this service runs only through startService.
        return null;
    }

    /**
     * Writes first-boot defaults and overwrites any stored values. Times are minutes from
     * midnight: 22 * 60 = 1320 is 22:00 and 7 * 60 = 420 is 07:00. The sync frequency is stored as
     * a String.
     */
    private void setPref() {
		if(PMSS_DBG)
			Log.d(Tag, "setPref");
			
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("toggle_powermanagement", true);
        editor.putBoolean("toggle_battery", true);
        editor.putBoolean("nightmode_checkbox", true);
        editor.putInt("nightmode_start_time", 22 * 60);
        editor.putInt("low_battery_threshold", 15);
        editor.putInt("nightmode_end_time", 7 * 60);
        editor.putString("sync_frequency", String.valueOf(PowerManagementService.PMS_FALLBACK_SYNC_INTERVAL));
        editor.putBoolean("lb_exclue_bt_", false);

        //logging, on by default
        editor.putBoolean("pm_analytics", true);

        //sync frequency
        editor.putBoolean("toggle_sync_frequency", true);

        //commit changes
        editor.commit();
        editor.clear();
    }

    /**
     * Static so it can run with any Context. Each boolean is written as true only when the stored
     * value, or the missing-key default, reads true. A missing key therefore gets stored as true,
     * and a stored false is left alone.
     */
    public static void setDefaultPref(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        if (prefs.getBoolean("toggle_powermanagement", true)) {
            editor.putBoolean("toggle_powermanagement", true);
        }
        if (prefs.getBoolean("toggle_battery", true)) {
            editor.putBoolean("toggle_battery", true);
        }
        if (prefs.getBoolean("nightmode_checkbox", true)) {
            editor.putBoolean("nightmode_checkbox", true);
            // The -1 default marks a missing time. Times are filled only when missing and only
            // while night mode is enabled.
            if (prefs.getInt("nightmode_start_time", -1) == -1) {
                editor.putInt("nightmode_start_time", 22 * 60);
            }
            if (prefs.getInt("nightmode_end_time", -1) == -1) {
                editor.putInt("nightmode_end_time", 7 * 60);
            }
        }
        // 15 is written only when the stored value is 15 or the key is absent; any other stored
        // threshold is kept.
        if (prefs.getInt("low_battery_threshold", 15) == 15) {
            editor.putInt("low_battery_threshold", 15);
        }
        if (!prefs.getBoolean("lb_exclue_bt_", false)) {
            editor.putBoolean("lb_exclue_bt_", false);
        }
        //logging, on by default
        if (prefs.getBoolean("pm_analytics", true)) {
            editor.putBoolean("pm_analytics", true);
        }

        //sync frequency
        String syncfreq = prefs.getString("sync_frequency", String.valueOf(PowerManagementService.PMS_FALLBACK_SYNC_INTERVAL));
        editor.putString("sync_frequency", syncfreq);
        if (prefs.getBoolean("toggle_sync_frequency", true)) {
            editor.putBoolean("toggle_sync_frequency", true);
        }
        //commit changes
        editor.commit();
        editor.clear();
    }

    /**
     * An inner class, so it shares the service's flag and receiver field and can stop the service.
     */
    private class TriggerStateRec extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
			if(PMSS_DBG)
				Log.d(Tag, "onReceive, TriggerStateRec");
			
            if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
				if(PMSS_DBG)
					Log.d(Tag, "User Present/Screen Unlock");
                startPmService(context);
                // The flag check makes the unregister and stopSelf happen only for the first
                // unlock broadcast while registered.
                if (isTriggerStateRec) {
					if(PMSS_DBG)
						Log.d(Tag, "unregister Trigger State Receiver and stop service");
                    unregisterReceiver(mTriggerStateRec);
                    isTriggerStateRec = false;
					stopSelf();
                }
            }
        }
    }

    private void startPmService(Context context) {
		if(PMSS_DBG)
			Log.d(Tag, "startPmService");
        // Three gates must all pass: the toggle is on (default true), the static
        // PowerManagementService.PMS_STATE is false, and pm_status_due_to_exceptions_1 reads 0
        // (the default when the key is absent).
        if (prefs.getBoolean("toggle_powermanagement", true) && !PowerManagementService.PMS_STATE) {
            if (prefs.getInt("pm_status_due_to_exceptions_1", 0) == 0) {
				if(PMSS_DBG)
					Log.d(Tag, "Start PM service");
                Intent i = new Intent(context, PowerManagementService.class);
                context.startService(i);
            }
        }
    }
}//class PmStartService
