/*
 * Switches Wi-Fi, mobile data, Bluetooth and GPS on and off for a power-management service, and
 * reports results back to that service's Handler. Radio changes are queued as messages on an
 * internal handler. Wi-Fi and mobile-data messages carry a generation count in arg2, which the
 * handler compares with wifiScanCount, dataScanCount or connCheckCount, so any newer request or
 * state change silently voids older queued ones. startConnectivity tries Wi-Fi first and falls
 * back to mobile data after a timed check; a connectivity receiver turns off the other link once
 * one connects and asks the service to start data-rate monitoring. Monitoring samples total
 * traffic every 10 seconds and tells the service when the rate stays low, while separate receivers
 * either report radios turning back on or force Wi-Fi and mobile data off again.
 */
package com.melrarex.XoloPm;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.melrarex.odm.IDangerousService;

import java.util.ArrayList;

public class PmConnectivityManager {

	/**
	 * Log tag; every debug log and printStackTrace below is gated by PMCM_DBG, which is false, so
	 * they run only if that flag is changed.
	 */
	private String Tag = "Xpm-cm";
	private boolean PMCM_DBG = false;
	
	/**
	 * ENABLE and DISABLE travel in Message.arg1. The string forms are what getRadioState and
	 * getConnectivityPreference store, and checks use startsWith(ENABLE_STR) so that enable_1 and
	 * enable_2 also count as on.
	 */
	public static final int ENABLE = 1, DISABLE = 0;
	public static final String ENABLE_STR = "enable", DISABLE_STR = "disable";
	/**
	 * Per-SIM mobile-data strings: enable_1 selects SIM index 0 and enable_2 selects SIM index 1
	 * when setMobileDataState uses the vendor service or the reflective calls.
	 */
	public static final String SIM1_ENABLE_STR = "enable_1", SIM2_ENABLE_STR = "enable_2";
	
	// radio indexes
	public static final int WIFI_STATE = 0;
	public static final int MOBILE_DATA_STATE = 1;
	public static final int BLUETOOTH_STATE = 2;
	public static final int GPS_STATE = 3;
	public static final int HAPTIC_FEEDBACK = 4;
	public static final int DISPLAY_BRIGHTNESS = 5;
	public static final int BRIGHTNESS_MODE_AUTO = 6;
	/**
	 * Size of the list getRadioState returns, and the minimum size that setRadioState and
	 * setExcludedRadio accept; only indexes 0 to 3 are read or written here.
	 */
	public static final int NUM_RADIO_INTERFACES = 4;
	/**
	 * Connectivity preference list: index 0 is Wi-Fi and index 1 is mobile data; startConnectivity
	 * rejects anything shorter.
	 */
	private static final int NUM_CONN_INTERFACES = 2;
	
	// handler messages
	private static final int CHANGE_WIFI_STATE = 2;
	private static final int CHANGE_MOBILE_DATA_STATE = 3;
	/**
	 * Its handler case drops Wi-Fi in favour of mobile data unless Wi-Fi association has
	 * completed.
	 */
	private static final int CHANGE_MOBILE_DATA_STATE_AFTER_WIFI = 4;
	private static final int ADD_DATA_TRANSFER_STATUS = 5;
	private static final int CHECK_DATA_TRANSFER_RATE = 6;
	private static final int CHECK_IS_CONNECTIVITY_AVAILABLE = 7;
	private static final int CHANGE_BLUETOOTH_STATE = 8;
	private static final int CHANGE_GPS_STATE = 9;
	
	/**
	 * DELAY_FOR_15_SEC is used only for the first connectivity check after startConnectivity
	 * resets connCheckCount; later checks and every data-rate sample use 10 seconds.
	 */
	private final int DELAY_FOR_10_SEC = 10000;
	private final int DELAY_FOR_15_SEC = 15000;
	private final int ZERO = 0;
	/**
	 * Low readings tolerated before PMS_DATA_RATE_BELOW_THRESHOLD is sent, picked by
	 * getCountForDataRate.
	 */
	private final int COUNT_FOR_DATA_RATE_0_KB_PER_15_SEC = 3;
	private final int COUNT_FOR_DATA_RATE_10_KB_PER_15_SEC = 1;
	
	/**
	 * Thresholds in kilobytes per 15 seconds. Only these two values get a nonzero delay and count,
	 * so any other rate is checked again immediately and is reported after its first low reading.
	 */
	public static final int DATA_RATE_0_KB_PER_15_SEC = 0;
	public static final int DATA_RATE_10_KB_PER_15_SEC = 10;
	/**
	 * Distinct from ENABLE and DISABLE so that CHANGE_MOBILE_DATA_STATE messages can say which SIM
	 * to turn on.
	 */
	public static final int ENABLE_SIM1 = 10, ENABLE_SIM2 = 11;
	
	private Context context;
	private WifiManager wifiManager;
	private ConnectivityManager cm;
	/**
	 * True while mConnReceiver is registered; it stops the receiver from being registered or
	 * unregistered twice.
	 */
	private boolean mIsConnEnable;
	/**
	 * mIsForceStopConn and mIsMonitorRadios play the same role for mforceStopConn and
	 * mMonitorRadios.
	 */
	private boolean mIsForceStopConn;
	private boolean mIsMonitorRadios;
	private BroadcastReceiver mforceStopConn;
	private BroadcastReceiver mMonitorRadios;
	private MyHandler mHandler;
	/**
	 * Handler of the power-management service; PMS_NO_CONNECTIVITY, PMS_START_MONITORING,
	 * PMS_RADIO_CHANGED and PMS_DATA_RATE_BELOW_THRESHOLD are sent to it.
	 */
	private Handler mPmSHanndler;
	/**
	 * Preference list passed to startConnectivity and kept by reference; the receiver and the
	 * handler read index 1 from it later.
	 */
	private ArrayList<Object> mConnPref;
	/**
	 * Generation counters. Each Wi-Fi or mobile-data change message stores the incremented value
	 * in arg2 and runs only if that value still matches, so any later increment cancels a queued
	 * change.
	 */
	private int wifiScanCount;
	private int dataScanCount;
	/**
	 * Same scheme for CHECK_IS_CONNECTIVITY_AVAILABLE. A value of zero also tells enableConn that
	 * this is the first check after startConnectivity, which gets the longer 15 second delay.
	 */
	private int connCheckCount;	
	/**
	 * Sliding window of DATA_MONITOR_ARRAY_SIZE byte totals, oldest first. It is full while
	 * monitoring and empty otherwise, and sendStartMonitoringReq relies on that.
	 */
	private ArrayList<Object> txB;
	/**
	 * Cleared by stopMonitoring; the handler also checks it before it samples, reschedules or
	 * reports.
	 */
	private boolean isMonitorDataRate;
	private final int DATA_MONITOR_ARRAY_SIZE = 4;

	/**
	 * Must run on a thread with a Looper, because MyHandler uses the default Handler constructor
	 * and binds to the current thread's looper. All queued radio changes then run on that thread.
	 */
	public PmConnectivityManager(Context mContext, Handler pmsHandler){
		if(PMCM_DBG) Log.d(Tag, "Constructor \t**\t**\t**\t**");
		context = mContext;
		mPmSHanndler = pmsHandler;
		wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		mHandler = new MyHandler();
		mIsConnEnable = false;
		mIsForceStopConn = false;
		mIsMonitorRadios = false;
		wifiScanCount = 0;
		dataScanCount = 0;	
		// Starts empty, so sendStartMonitoringReq can ask for monitoring until startMonitoring
		// fills it.
		txB = new ArrayList<Object>(DATA_MONITOR_ARRAY_SIZE);
        isMonitorDataRate = false;
        
        deviceType = Utils.getDeviceType(context);
        
        // Field initializers, including osvcConn, run before this body, so the connection object
        // exists when binding starts.
        mbindService();
	}

	/**
	 * Unbinds the vendor service when the object is collected; munbindService does nothing if
	 * binding never succeeded.
	 */
	@Override
	protected void finalize() throws Throwable {
		munbindService();
		super.finalize();
	}
	
	/**
	 * Instance initializers run before the constructor body, so this 0 is overwritten by
	 * Utils.getDeviceType there.
	 */
	private int deviceType = 0;
	
	/**
	 * True only after bindService returned true; munbindService checks it so that unbindService is
	 * called once for each successful bind.
	 */
	private boolean mBound = false;
	/**
	 * Set asynchronously when the connection comes up and cleared when it drops. The odmApp
	 * methods read it, so a call made before the connection arrives finds it null.
	 */
	private IDangerousService oservice = null;

	private ServiceConnection osvcConn = new ServiceConnection() {        
	    public void onServiceConnected(ComponentName className, IBinder binder) {
	        oservice = IDangerousService.Stub.asInterface(binder);
	    }

	    public void onServiceDisconnected(ComponentName className) {
	    	oservice = null;
	    }
	};
	
	// Follows connectivity changes while Wi-Fi / mobile data are being brought up
	private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context receiverContext, Intent intent) {
			if(PMCM_DBG) Log.d(Tag, "BroadcastReceiver, mIsConnEnable: " + mIsConnEnable + "\t**\t**\t**");
			// Reacts only while a startConnectivity attempt is active: the receiver is registered
			// and at least one Wi-Fi or mobile change has been issued.
			if(mIsConnEnable && (wifiScanCount > 0 || dataScanCount > 0)) {
				NetworkInfo ni = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
				if(ni.getType() == ConnectivityManager.TYPE_WIFI) {
					if(PMCM_DBG) Log.d(Tag, "\t\t Effected network is Wi-Fi \t**\t**\t**");
					if(ni.isConnected()) {
						// Bumping both counters voids any queued Wi-Fi change and any pending
						// connectivity check, so the fallback to mobile data cannot fire once
						// Wi-Fi is up.
						wifiScanCount++;
						connCheckCount++;
						// Only one link is kept: mobile data is turned off and the service is
						// asked to start watching the data rate.
						enableConn(CHANGE_MOBILE_DATA_STATE, DISABLE);
						sendStartMonitoringReq();
					}
					else if(mConnPref.get(1).toString().startsWith(ENABLE_STR)) {
						// Wi-Fi is down or still connecting and mobile data is preferred, so
						// mobile data is switched on now with the SIM choice held in the
						// preference string.
						String simEnable_str = mConnPref.get(1).toString();
						enableConn(CHANGE_MOBILE_DATA_STATE, 
								simEnable_str.equalsIgnoreCase(SIM1_ENABLE_STR)?ENABLE_SIM1:
									simEnable_str.equalsIgnoreCase(SIM2_ENABLE_STR)?ENABLE_SIM2:ENABLE);
					}
					else
						mHandler.sendMessageDelayed(Message.obtain(mHandler, CHECK_IS_CONNECTIVITY_AVAILABLE, 
								ZERO, ++connCheckCount), DELAY_FOR_10_SEC);
				}
				else if(deviceType != Consts.TABLET && ni.getType() == ConnectivityManager.TYPE_MOBILE) {
					// Mobile events are ignored on tablets, matching isConnAvailable, which looks
					// only at Wi-Fi there.
					if(PMCM_DBG) Log.d(Tag, "\t\t Effected network is Mobile \t**\t**\t**");
					if(ni.isConnected()) {
						// Mobile is connected: pending checks are voided, Wi-Fi is queued for
						// disable and monitoring is requested.
						connCheckCount++;
						enableConn(CHANGE_WIFI_STATE, DISABLE);
						sendStartMonitoringReq();
					}
					else
						mHandler.sendMessageDelayed(Message.obtain(mHandler, CHECK_IS_CONNECTIVITY_AVAILABLE, 
								ZERO, ++connCheckCount), DELAY_FOR_10_SEC);
				}
			}
		}
	};
	
	/**
	 * Binds the vendor service only when the model test against MODELS_SUPPORTED gives -1, the
	 * same test setMobileDataState and getMobileDataEnabledString apply before using it. A
	 * SecurityException leaves mBound false, and the method is called again after a
	 * RemoteException to reconnect.
	 */
	public void mbindService() {
		if(Utils.isStrArrContaining(Consts.MODELS_SUPPORTED, Consts.DEVICE_MODEL) == -1 ){
			Intent intent = new Intent("com.melrarex.odm.IDangerousService");
			try {
				mBound = context.bindService(intent, osvcConn, Context.BIND_AUTO_CREATE);
			} catch(final SecurityException e) {
				if(PMCM_DBG) e.printStackTrace();
			}
		}
	}

	public void munbindService() {
		if (mBound) {
			context.unbindService(osvcConn);
			mBound = false;
		}
	}
	
	
	private boolean getWifiState() {
    	return wifiManager.isWifiEnabled();
    }
	
	private boolean setWifiState(boolean state) {
    	return wifiManager.setWifiEnabled(state);
    }
	
	/**
	 * Reads the platform mobile-data switch; any exception gives false.
	 */
	private boolean getMobileDataEnabled() {
		boolean result = false;
		try {
			result = cm.getMobileDataEnabled();
        }catch(Exception e) {
        	if(PMCM_DBG) e.printStackTrace();
        }
        return result;
	}
	
	/**
	 * The per-SIM getter is looked up by name at runtime, so it works only where the device's
	 * ConnectivityManager defines it. Any failure is rethrown as a plain Exception that carries
	 * only the text of the original.
	 */
	private boolean getMobileDataEnabledGemini(int simId) throws Exception {
		try { 
			return (Boolean) cm.getClass().getMethod("getMobileDataEnabledGemini", int.class).invoke(cm, simId);
		}
		catch(Exception e) {
			throw new Exception(e.toString());
		}
	}
	
	/**
	 * Turns mobile data on for one SIM, or on or off generally. enable_1 and enable_2 go to the
	 * vendor service or the reflective per-SIM call and return on success. Every other string, and
	 * any failure on those paths, falls through to TelephonyManager.setDataEnabled, which is
	 * passed true when the string starts with "enable". For example, enable_2 on an MTK-listed
	 * model calls setMobileDataEnabledGemini(1).
	 */
	private void setMobileDataState(String mobileDataEnableStr) {
		if(PMCM_DBG) Log.d(Tag, "setMobileDataState, enable: " + mobileDataEnableStr);
		// This model with this exact build fingerprint, and tablets, get no
		// mobile-data changes at all.
		if((Consts.MODEL_A800.equals(Consts.DEVICE_MODEL) &&
				Consts.MODEL_A800_FINGERPRINT.equals(Build.FINGERPRINT)) || 
				deviceType == Consts.TABLET){
			if(PMCM_DBG) Log.d(Tag, "\t Not supported on your device");
		}else{
			// Vendor path: needs the manufacturer match and the same model test that mbindService
			// uses.
			if(Consts.MANUFACTURER.equals(Consts.DEVICE_MANUFACTURER) &&
					(Utils.isStrArrContaining(Consts.MODELS_SUPPORTED, Consts.DEVICE_MODEL) == -1) ){
				try {
					if (mobileDataEnableStr.equals(SIM1_ENABLE_STR)) {
						odmAppSetMobileDataEnabled(0, true);
						return;
					}
					if (mobileDataEnableStr.equals(SIM2_ENABLE_STR)) {
						odmAppSetMobileDataEnabled(1, true);
						return;
					}
				}catch(RemoteException e) {
					// A RemoteException from the binder call requests a rebind; this call still
					// falls through to TelephonyManager.
					mbindService();
				}catch(Exception e) {}
			}else{
				if((Utils.isStrArrContaining(Consts.MODELS_SUPPORTED_MARKET, Consts.DEVICE_MODEL) == -1) &&
						(Utils.isStrArrContaining(Consts.MODELS_MTK, Consts.DEVICE_MODEL) != -1) ){	
					try{
						if (mobileDataEnableStr.equals(SIM1_ENABLE_STR)) {
							setMobileDataEnabledGemini(0);
							return;
						}
						if (mobileDataEnableStr.equals(SIM2_ENABLE_STR)) {
							setMobileDataEnabledGemini(1);
							return;
						}
					}catch(Exception e) {
						if(PMCM_DBG) e.printStackTrace();
					}
				}
			}
			((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDataEnabled(
					mobileDataEnableStr.startsWith(ENABLE_STR));
		}
	}
	
	/**
	 * Reflective per-SIM enable. setMobileDataState ignores the returned Boolean, so only an
	 * exception makes it fall back.
	 */
	private boolean setMobileDataEnabledGemini(int simId) throws Exception {
		try { 
			return (Boolean) cm.getClass().getMethod("setMobileDataEnabledGemini", int.class).invoke(cm, simId);
		}
		catch(Exception e) {
			throw new Exception(e);
		}
	}
	
	/**
	 * Names the SIM that carries mobile data, checking SIM index 0 before 1. If neither reports
	 * on, the query fails, or the device uses neither the vendor nor the MTK path, the plain
	 * "enable" is returned. Callers ask only after getMobileDataEnabled is true, and every
	 * possible result starts with "enable".
	 */
	private String getMobileDataEnabledString() {
		String temp = ENABLE_STR;
		if(Consts.MANUFACTURER.equals(Consts.DEVICE_MANUFACTURER) &&
				(Utils.isStrArrContaining(Consts.MODELS_SUPPORTED, Consts.DEVICE_MODEL) == -1) ){
			try {
				if(odmAppGetMobileDataEnabled(0)) 
					temp = SIM1_ENABLE_STR;
				else if(odmAppGetMobileDataEnabled(1))
					temp = SIM2_ENABLE_STR;
			}catch(RemoteException e) {
				if(PMCM_DBG) {Log.d(Tag, "\t RemoteException"); e.printStackTrace();}
				// The rebind lets a later call reach the service; this call still returns
				// "enable".
				mbindService();
			}catch(Exception e) {
				if(PMCM_DBG) {Log.d(Tag, "\t Exception"); e.printStackTrace();}
			}
		}else{
			if((Utils.isStrArrContaining(Consts.MODELS_SUPPORTED_MARKET, Consts.DEVICE_MODEL) == -1) &&
					(Utils.isStrArrContaining(Consts.MODELS_MTK, Consts.DEVICE_MODEL) != -1) ){      // Check for devices with MTK
				try{ 
					temp = this.getMtkMdEnableStr(); 
				}
				catch(Exception e) {}
			}
		}
		
        return temp;
	}
	
	/**
	 * Sends a request through the service's doIt with a command code and sim_id in the input
	 * Bundle, and reads "value" from the output Bundle, defaulting to false. Any simId other than
	 * 0 is sent as 1. A null service throws RemoteException so callers can rebind; a false doIt
	 * result throws a plain Exception.
	 */
	private boolean odmAppGetMobileDataEnabled(int simId) throws Exception {
		boolean success = false;
		Bundle in = new Bundle(); 
		Bundle out = new Bundle();
	    
		if(PMCM_DBG) Log.d(Tag, "odmAppGetMobileDataEnabled");
		
	    in.putInt("command", 4);
	    if(simId == 0) 
	    	in.putInt("sim_id", 0);
	    else 
	    	in.putInt("sim_id", 1);
	    
	    if(oservice != null) {
	        success = oservice.doIt(in, out);
	        if (!success) throw new Exception("Unable to get mobile data state");
	    } 
	    else {
	    	throw new RemoteException("Unable to get mobile data state");
	    }
	    
	    return out.getBoolean("value", false); 
	}
	
	/**
	 * Same Bundle protocol as the getter, with the wanted state under "extra"; a false doIt result
	 * throws.
	 */
	private void odmAppSetMobileDataEnabled(int simId, boolean state) throws Exception {
		boolean success = false;
		Bundle in = new Bundle(); 
		Bundle out = new Bundle();
	    
	    in.putInt("command", 5);
	    if(simId == 0) in.putInt("sim_id", 0);
	    else in.putInt("sim_id", 1);
	    
	    in.putBoolean("extra", state);
	    
	    success = oservice.doIt(in, out);
	    if (!success) throw new Exception("Unable to change mobile data state");
	}
	
	/**
	 * Query over the same protocol; it returns "value" from the output Bundle, or -1 when the
	 * service set none.
	 */
	public int odmAppGetNetworkType(int simId) throws Exception {
		boolean success = false;
		Bundle in = new Bundle(); 
		Bundle out = new Bundle();
	    
	    in.putInt("command", 3);
	    if(simId == 0) 
	    	in.putInt("sim_id", 0);
	    else 
	    	in.putInt("sim_id", 1);
	    
	    success = oservice.doIt(in, out);
	    if (!success) throw new Exception("Unable to get network state");
	    
	    return out.getInt("value", -1);
	}
	
	/**
	 * Passes the index straight to the service's getSimState.
	 */
	private int odmAppGetSIMState(int simId) throws Exception {
		return oservice.getSimState(simId);
	}
	
	/**
	 * MTK counterpart of the vendor lookup: SIM index 0 wins over 1, and exceptions propagate to
	 * getMobileDataEnabledString, which then keeps "enable".
	 */
	private String getMtkMdEnableStr() throws Exception {
		String temp = ENABLE_STR;
	      
		if (getMobileDataEnabledGemini(0))
			temp = SIM1_ENABLE_STR;
		else if (getMobileDataEnabledGemini(1))
			temp = SIM2_ENABLE_STR;
	      
		return temp;
	}
	
	private boolean getBluetoothState() {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		return mBluetoothAdapter.isEnabled();
    }
	
	/**
	 * Uses the default adapter. enable and disable only start the change; the outcome arrives
	 * later as ACTION_STATE_CHANGED, which monitorRadios listens for.
	 */
	private void setBluetoothState(boolean enable) {
		if(PMCM_DBG) Log.d(Tag, "setBluetoothState, enable: " + enable);
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if(enable)
			mBluetoothAdapter.enable();
		else
			mBluetoothAdapter.disable();
	}
	
	private boolean getGpsState() {
		boolean result = false;
        try {
        	// Reads the secure setting for the GPS provider; a SecurityException gives false.
        	result = Settings.Secure.isLocationProviderEnabled(context.getContentResolver(), LocationManager.GPS_PROVIDER);
        }catch(SecurityException se) {
        	if(PMCM_DBG) se.printStackTrace();
        }	   
       return result;
    }
	
	@SuppressWarnings("deprecation")
	private void setGpsState(boolean enable) {
		// The write to the secure setting is skipped when isStrArrContaining gives any result
		// other than -1 for MODELS_SUPPORTED_MARKET; a SecurityException from the write is
		// swallowed.
		if(Utils.isStrArrContaining(Consts.MODELS_SUPPORTED_MARKET, Consts.DEVICE_MODEL) == -1){
			try {
				Settings.Secure.setLocationProviderEnabled(context.getContentResolver(), 
	                    LocationManager.GPS_PROVIDER, enable);
	        }
	        catch(SecurityException se) {
	        	if(PMCM_DBG) se.printStackTrace();
	        }
		}
    }

	/**
	 * Queues a radio change on mHandler instead of acting directly. Wi-Fi and mobile changes take
	 * the next value of their generation counter, and any state other than an enabling one is sent
	 * as DISABLE. Enabling either link also schedules CHECK_IS_CONNECTIVITY_AVAILABLE: arg1 is
	 * DISABLE after Wi-Fi, so the check can fall back to mobile, and ENABLE after mobile, so it
	 * reports failure. The delay is read before connCheckCount is bumped: 15000 ms at count 0,
	 * otherwise 10000 ms. Bluetooth and GPS carry no counter, and unknown types are ignored.
	 */
	private void enableConn(int connType, int state) {
		if(PMCM_DBG) Log.d(Tag, "enableConn, connType:" + connType + "\t enable: " + state + "\t\t**\t\t**\t\t**");
		int delay = 0;
		if(connCheckCount == ZERO )
			delay = DELAY_FOR_15_SEC;
		else
			delay = DELAY_FOR_10_SEC;
		
		if(CHANGE_WIFI_STATE == connType){
			if(ENABLE == state){
				mHandler.sendMessage(Message.obtain(mHandler, CHANGE_WIFI_STATE, ENABLE, ++wifiScanCount));
				mHandler.sendMessageDelayed(Message.obtain(mHandler, CHECK_IS_CONNECTIVITY_AVAILABLE, ZERO, ++connCheckCount), delay);
			}
			else
				mHandler.sendMessage(Message.obtain(mHandler, CHANGE_WIFI_STATE, DISABLE, ++wifiScanCount));
		}else{
			if(CHANGE_MOBILE_DATA_STATE == connType){
				if(ENABLE_SIM1 == state ||
						ENABLE_SIM2 == state ||
						ENABLE == state){
					mHandler.sendMessage(Message.obtain(mHandler, CHANGE_MOBILE_DATA_STATE, state, ++dataScanCount));
					mHandler.sendMessageDelayed(Message.obtain(mHandler, CHECK_IS_CONNECTIVITY_AVAILABLE, ENABLE, ++connCheckCount), delay);
				}else
					mHandler.sendMessage(Message.obtain(mHandler, CHANGE_MOBILE_DATA_STATE, DISABLE, ++dataScanCount));
			}else{
				if(CHANGE_BLUETOOTH_STATE == connType){
		        	if(ENABLE == state)
		        		mHandler.sendMessage(
		        				Message.obtain(mHandler, CHANGE_BLUETOOTH_STATE, 
		        						ENABLE, 0));
		        	else 
		        		mHandler.sendMessage(
		        				Message.obtain(mHandler, CHANGE_BLUETOOTH_STATE, 
		        						DISABLE, 0));		        		   
		        }else{
					if(CHANGE_GPS_STATE == connType){
			        	if(ENABLE == state)
			        		mHandler.sendMessage(
			        				Message.obtain(mHandler, CHANGE_GPS_STATE, 
			        						ENABLE, 0));
			        	else 
			        		mHandler.sendMessage(
			        				Message.obtain(mHandler, CHANGE_GPS_STATE, 
			        						DISABLE, 0));		        		   
					}
				}
	        }
		}
	}
	
	/**
	 * Snapshot of all four radios as strings at WIFI_STATE, MOBILE_DATA_STATE, BLUETOOTH_STATE and
	 * GPS_STATE, the format that setRadioState and setExcludedRadio read back. Mobile data is
	 * always "disable" on tablets; when on it may name the SIM, e.g. [enable, enable_2, disable,
	 * disable].
	 */
	public ArrayList<String> getRadioState() {
		ArrayList<String> retArr = new ArrayList<String>(NUM_RADIO_INTERFACES);
    	
		if(this.getWifiState()) 
        	retArr.add(ENABLE_STR);
        else 
        	retArr.add(DISABLE_STR);
		
		if(deviceType != Consts.TABLET && this.getMobileDataEnabled()) {
        	String mdEnableStr = getMobileDataEnabledString();
        	retArr.add(mdEnableStr);
        	if(PMCM_DBG) Log.d(Tag, "\t MD enable str: " + mdEnableStr);
        }
		else 
        	retArr.add(DISABLE_STR);
		
		if(this.getBluetoothState()) 
			retArr.add(ENABLE_STR);
		else 
			retArr.add(DISABLE_STR);
			
		if(this.getGpsState()) 
			retArr.add(ENABLE_STR);
		else 
			retArr.add(DISABLE_STR);
		
		return retArr;
    }
	
	/**
	 * Turns on only the radio named by radio, and only if the saved list shows it on; it never
	 * turns anything off. Lists with fewer than four entries are ignored, and an index outside 0
	 * to 3 does nothing.
	 */
	public void setExcludedRadio(ArrayList<String> radioState, int radio) {
		if(PMCM_DBG) Log.d(Tag, "setExcludedRadio, radio: "+radio);
		if(radioState == null || radioState.size() < NUM_RADIO_INTERFACES) {
			if(PMCM_DBG) Log.d(Tag, "\t can not change radio state, radioState invalid");
			return;
		}
		
		if((WIFI_STATE == radio) &&
				(radioState.get(WIFI_STATE).equals(ENABLE_STR)))
        	this.setWifiState(true);
		if((MOBILE_DATA_STATE == radio) &&
				(radioState.get(MOBILE_DATA_STATE).startsWith(ENABLE_STR)))
        	this.setMobileDataState(radioState.get(MOBILE_DATA_STATE));
		if((BLUETOOTH_STATE == radio) &&
				(radioState.get(BLUETOOTH_STATE).equals(ENABLE_STR)))
        	this.setBluetoothState(true);
		if((GPS_STATE == radio) &&
				(radioState.get(GPS_STATE).equals(ENABLE_STR)))
        	this.setGpsState(true);
    }
	
	/**
	 * Restores a saved snapshot by switching on each radio recorded as on; radios recorded as off
	 * are left as they are, not turned off.
	 */
	public void setRadioState(ArrayList<String> radioState) {
		if(PMCM_DBG) Log.d(Tag, "setRadioState");
		if(radioState == null || radioState.size() < NUM_RADIO_INTERFACES) {
			if(PMCM_DBG) Log.d(Tag, "\t can not restore radio state, radioState == null");
			return;
		}
		
		if(radioState.get(WIFI_STATE).equals(ENABLE_STR)) 
           	this.setWifiState(true);
		
		if(radioState.get(MOBILE_DATA_STATE).startsWith(ENABLE_STR))
        	this.setMobileDataState(radioState.get(MOBILE_DATA_STATE));
		
		if(radioState.get(BLUETOOTH_STATE).equals(ENABLE_STR)) 
        	this.setBluetoothState(true);
		
		if(radioState.get(GPS_STATE).equals(ENABLE_STR)) 
        	this.setGpsState(true);
    }
	
	
	/**
	 * Same restore, except that pmState 1 leaves Wi-Fi and Bluetooth untouched while mobile data
	 * and GPS are still restored.
	 */
	public void setRadioState(int pmState, ArrayList<String> radioState) {
		if(PMCM_DBG) Log.d(Tag, "setRadioState");
		if(radioState == null || radioState.size() < NUM_RADIO_INTERFACES) {
			if(PMCM_DBG) Log.d(Tag, "\t can not restore radio state, radioState == null");
			return;
		}
		
		if(1 != pmState){
			if(radioState.get(WIFI_STATE).equals(ENABLE_STR)) 
	           	this.setWifiState(true);
			
			if(radioState.get(BLUETOOTH_STATE).equals(ENABLE_STR)) 
	        	this.setBluetoothState(true);
		}
		
		if(radioState.get(MOBILE_DATA_STATE).startsWith(ENABLE_STR))
        	this.setMobileDataState(radioState.get(MOBILE_DATA_STATE));
		
		if(radioState.get(GPS_STATE).equals(ENABLE_STR)) 
        	this.setGpsState(true);
    }
	
	
	// Considering only WIFI and MOBILE_DATA
	public ArrayList<Object> getConnectivityPreference() {
		// Returns [Wi-Fi, mobile] strings in getRadioState's format, e.g. [disable, enable_1],
		// which startConnectivity, restoreConnectivity and isConnPossible take back.
		ArrayList<Object> connPref = new ArrayList<Object>(NUM_CONN_INTERFACES);
        connPref.clear();
        
        if(this.getWifiState()) connPref.add(ENABLE_STR);
        else connPref.add(DISABLE_STR);
        
        if(deviceType != Consts.TABLET && this.getMobileDataEnabled()) {
        	String mdEnableStr = getMobileDataEnabledString();
        	connPref.add(mdEnableStr);
        }
        else 
        	connPref.add(DISABLE_STR);
        
        if(PMCM_DBG) Log.d(Tag, "getConnectivityPreference: " + connPref.toString());
        return connPref;
    }
	
    /**
     * True if the Wi-Fi entry is "enable" in any case or the mobile entry starts with "enable";
     * the list needs at least two entries.
     */
    public boolean isConnPossible(ArrayList<Object> connPref) {
    	return connPref.get(0).toString().equalsIgnoreCase(ENABLE_STR) 
    				|| connPref.get(1).toString().startsWith(ENABLE_STR);
    }
    
    /**
     * Asks for live link state rather than the switches, so a radio that is on but not connected
     * counts as unavailable.
     */
    public boolean isConnAvailable() {
    	if(PMCM_DBG) Log.d(Tag, "isConnAvailable \t**\t**\t**");
    	boolean result = false;
    	
    	if(deviceType == Consts.TABLET)
    		result = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
    	else
    		result = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected() 
    				|| cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected();
    	return result;
    }
    
    
    /**
     * Switches the preferred links back on without supervision. mConnReceiver is unregistered, the
     * connCheckCount bump voids any pending check, and no new check or fallback is scheduled.
     * Unlike startConnectivity, which tries one link at a time, this can enable both links
     * together.
     */
    public void restoreConnectivity(ArrayList<Object> connPref) {
    	if(mIsConnEnable) {
    		if(PMCM_DBG) Log.d(Tag, "restoreConnectivity, \n\n\t\t --unregisterReceiver, mConnReceiver");
    		context.unregisterReceiver(mConnReceiver); mIsConnEnable = false;
    	}
    	
    	connCheckCount++;
    	
    	if(connPref.get(0).toString().equalsIgnoreCase(ENABLE_STR))
    		this.mHandler.sendMessage(
    				Message.obtain(this.mHandler, CHANGE_WIFI_STATE, ENABLE, ++wifiScanCount));
    	
    	String mdEnableStr = connPref.get(1).toString();
        if(mdEnableStr != null && mdEnableStr.startsWith(ENABLE_STR))
        	this.mHandler.sendMessage(
        			Message.obtain(this.mHandler, CHANGE_MOBILE_DATA_STATE, 
        					mdEnableStr.equalsIgnoreCase(SIM1_ENABLE_STR)?ENABLE_SIM1:
        					mdEnableStr.equalsIgnoreCase(SIM2_ENABLE_STR)?ENABLE_SIM2:ENABLE, 
        					++dataScanCount));
    }
    
    
    /**
     * Re-enables only mobile data, leaving Wi-Fi, receivers and checks alone. For a plain
     * "enable", the handler uses index 1 of the list last given to startConnectivity, not this
     * list, or "enable" if there is none.
     */
    public void restoreMobileDataConn(ArrayList<Object> connPref) {
        final String mdEnableStr = connPref.get(1).toString();
        
        if(mdEnableStr != null && mdEnableStr.startsWith(ENABLE_STR))
        	this.mHandler.sendMessage(
        			Message.obtain(this.mHandler, CHANGE_MOBILE_DATA_STATE, 
        					mdEnableStr.equalsIgnoreCase(SIM1_ENABLE_STR)?ENABLE_SIM1:
        					mdEnableStr.equalsIgnoreCase(SIM2_ENABLE_STR)?ENABLE_SIM2:ENABLE, 
        					++dataScanCount));
    }
    
    
    /**
     * Begins a supervised connection attempt. Wi-Fi is tried first when preferred, otherwise
     * mobile data; if neither is preferred, only the receiver is registered. Example with [enable,
     * enable_1]: Wi-Fi goes on with a check after 15 s. If no link is up by then, mobile data goes
     * on for SIM index 0, and a second check 10 s later sends PMS_NO_CONNECTIVITY if the link is
     * still down.
     */
    public void startConnectivity(ArrayList<Object> connPref) {
    	if(null == connPref || NUM_CONN_INTERFACES > connPref.size()) return;
    	
    	wifiScanCount = 0; dataScanCount = 0; connCheckCount = 0;
    	// Drops queued Wi-Fi, mobile and check messages from an earlier attempt; Bluetooth, GPS
    	// and data-rate messages stay queued.
    	removeMessages();
    	
        mConnPref = connPref;
        if(PMCM_DBG) Log.d(Tag, "startConnectivity, mConnPref: " + mConnPref.toString() + "\t**\t**\t**");
        
        if(!mIsConnEnable){
        	if(PMCM_DBG) Log.d(Tag, "startConnectivity, \n\n\t\t ++registerReceiver, mConnReceiver");
        	context.registerReceiver(mConnReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        	mIsConnEnable = true;
        }
        
        if(mConnPref.get(0).toString().equalsIgnoreCase(ENABLE_STR))
            this.enableConn(CHANGE_WIFI_STATE, ENABLE);
        else {
        	if (mConnPref.get(1).toString().startsWith(ENABLE_STR)) {
        		String simEnable_str = mConnPref.get(1).toString();
        		this.enableConn(CHANGE_MOBILE_DATA_STATE, 
        				simEnable_str.equalsIgnoreCase(SIM1_ENABLE_STR)?ENABLE_SIM1:
        					simEnable_str.equalsIgnoreCase(SIM2_ENABLE_STR)?ENABLE_SIM2:ENABLE);
        	}
        }
    }
    
    
    /**
     * Unregisters the supervising receiver, then queues Wi-Fi and mobile disables whose new
     * counter values void any queued enables, and drops pending checks. Disabling through
     * enableConn schedules no check, so nothing reports afterwards.
     */
    public void stopConnectivity() {
    	if(PMCM_DBG) Log.d(Tag, "stopConnectivity \t**\t**\t**");
    	if(mIsConnEnable) {
    		if(PMCM_DBG) Log.d(Tag, "stopConnectivity, \n\n\t\t --unregisterReceiver, mConnReceiver");
    		context.unregisterReceiver(mConnReceiver); mIsConnEnable = false;
    	}
    	
    	this.enableConn(CHANGE_WIFI_STATE, DISABLE);
    	this.enableConn(CHANGE_MOBILE_DATA_STATE, DISABLE);
    	mHandler.removeMessages(CHECK_IS_CONNECTIVITY_AVAILABLE);
    }
    
    
    /**
     * Asks the service for monitoring only when the window is not full, that is, when monitoring
     * is not already running.
     */
    private void sendStartMonitoringReq() {
    	if(PMCM_DBG) Log.d(Tag, "\t\t send request to start monitoring \t**\t**\t**");
    	if( txB.size() < DATA_MONITOR_ARRAY_SIZE ){
    		mPmSHanndler.sendEmptyMessage(PowerManagementService.PMS_START_MONITORING);
    	}
    }
    
    
    private void removeMessages() {
    	mHandler.removeMessages(CHANGE_WIFI_STATE);
        mHandler.removeMessages(CHANGE_MOBILE_DATA_STATE);
        mHandler.removeMessages(CHANGE_MOBILE_DATA_STATE_AFTER_WIFI);
        mHandler.removeMessages(CHECK_IS_CONNECTIVITY_AVAILABLE);
    }
    
    
    /**
     * Sum of received and transmitted bytes on all interfaces since boot, as a double to match the
     * txB entries.
     */
    private double getBytesTransfered(){
    	return TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes();
    } 
    
    
    /**
     * Compares the oldest and newest of four samples taken 10 s apart, a span of 30 s; halving the
     * kilobyte difference gives KB per 15 s. Example: 40960 bytes across the window is 40 KB, or
     * 20 KB per 15 s, which passes a threshold of 10. A zero difference always fails, so rate 0
     * means any traffic at all passes. Fewer than four samples also fail.
     */
    private boolean isDataRateMoreThan(long dataRate) {
    	int txBSize = txB.size();
        if (1 == txBSize)
        	return false;
        else{
        	if(txBSize == DATA_MONITOR_ARRAY_SIZE){
                double initVal = (Double)txB.get(txBSize -DATA_MONITOR_ARRAY_SIZE);
                double finalVal = (Double)txB.get(txBSize -1);
                if(PMCM_DBG) Log.d(Tag, "\t\t traffic rate: " + ((finalVal - initVal)/2) + "\t**\t**\t**");
                double txBmean = finalVal - initVal;
                if(0 != txBmean && (((txBmean)/1024)/2) >= dataRate)
                	return true;
                else
                	return false;
        	}
        	else
                return false;
        }
    }
    
    
    // Starts monitoring of data transfer rate	
    public void startMonitoring(int minDataRate) {
        if(PMCM_DBG) Log.d(Tag, "startMonitoring \t**\t**\t**");
        // Replaces any running cycle, so only one CHECK_DATA_TRANSFER_RATE chain exists.
        mHandler.removeMessages(CHECK_DATA_TRANSFER_RATE);
        isMonitorDataRate = true;
        
        // Three 1.0 placeholders and the current total fill the window at once. The first two
        // checks compare against a placeholder rather than a real reading, so they pass whenever
        // the byte total is large; real 30 s comparisons start with the third check.
        txB.clear(); 	txB.add(new Double(1)); 	txB.add(new Double(1)); 	txB.add(new Double(1)); 	txB.add(new Double(getBytesTransfered()));
        long delay = this.getDelayForDataRate(minDataRate);
        int count = this.getCountForDataRate(minDataRate);
        // arg1 carries the threshold and arg2 the number of further low readings allowed.
        mHandler.sendMessageDelayed(Message.obtain(mHandler, CHECK_DATA_TRANSFER_RATE, minDataRate, count), delay);
    }
    
    
    /**
     * Cancels the chain and empties the window, which also lets sendStartMonitoringReq ask again.
     */
    public void stopMonitoring() {
        mHandler.removeMessages(CHECK_DATA_TRANSFER_RATE);
        isMonitorDataRate = false;
        
        txB.clear();
    }
    
    
    /**
     * Both known rates sample every 10 s; any other rate gets 0.
     */
    private long getDelayForDataRate(int dataRate) {
    	long delay = 0;
    	switch (dataRate){
			case DATA_RATE_10_KB_PER_15_SEC:
			case DATA_RATE_0_KB_PER_15_SEC:
				delay = DELAY_FOR_10_SEC;
				break;
			default: delay = 0;
			break;
		}
    	return delay;
    }
    
    
    private int getCountForDataRate(int dataRate) {
    	int count = 0;
    	switch (dataRate){
			case DATA_RATE_10_KB_PER_15_SEC:
				count = COUNT_FOR_DATA_RATE_10_KB_PER_15_SEC;
				break;
			case DATA_RATE_0_KB_PER_15_SEC:
				count = COUNT_FOR_DATA_RATE_0_KB_PER_15_SEC;
				break;
			default: count = 0;
			break;
		}
    	return count;
    }
    
    
    /**
     * With enable 1, connection supervision and monitoring stop, Wi-Fi and mobile data are queued
     * off through stopConnectivity, Bluetooth (unless excluded) and GPS are queued off, and a
     * receiver that reports radios switched back on is registered after a delay. With enable 0,
     * the pending registration is cancelled and the receiver is unregistered. Other values do
     * nothing.
     */
    public void stopAndMonitorRadios( int enable, final boolean isExcludeBt){
    	if(PMCM_DBG) Log.d(Tag, "stopRadios, enable: "+enable+ "exclude bt: "+isExcludeBt);
    	
    	if(1 == enable) {
    		if(PMCM_DBG) Log.d(Tag, "start monitoring radios");
    		mHandler.removeMessages(CHANGE_MOBILE_DATA_STATE_AFTER_WIFI);
    		mHandler.removeMessages(CHECK_IS_CONNECTIVITY_AVAILABLE);
    		this.stopConnectivity();
            this.stopMonitoring();
            if(!isExcludeBt)
            	this.enableConn(CHANGE_BLUETOOTH_STATE, DISABLE);
            this.enableConn(CHANGE_GPS_STATE, DISABLE);
            // Registration waits 750 ms so the queued disables can run first. The flag keeps a
            // repeated call from registering twice, and a stop within the 750 ms cancels it.
            mHandler.postAtTime(new Runnable() {
     			@Override
     			public void run() {
     				if(!mIsMonitorRadios) {
     	                // A new receiver object each time. When isExcludeBt is set, the Bluetooth
     	                // action is left out of the filter, so Bluetooth turning on is not
     	                // reported.
     	                mMonitorRadios = new monitorRadios();
         				IntentFilter filter = new IntentFilter();
     	                filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
     	                filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
     	                if(!isExcludeBt)
     	                	filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
     	                filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
     	                
     	                if(PMCM_DBG) Log.d(Tag, "monitorRadios, \n\n\t\t ++registerReceiver, mMonitorRadios");
     	                context.registerReceiver(mMonitorRadios, filter); mIsMonitorRadios = true;
     					}
     				}
     			}, this, SystemClock.uptimeMillis() + 750);
       }
       else{
    	   if( enable == 0 ){
    		   if(PMCM_DBG) Log.d(Tag, "stop monitoring radios");
    		   // Removes everything posted with this object as token, which here is the delayed
    		   // registration runnable; queued radio changes carry no token and stay queued.
    		   mHandler.removeCallbacksAndMessages(this);
    		   if(mIsMonitorRadios) {
    			   if(PMCM_DBG) Log.d(Tag, "monitorRadios, \n\n\t\t --unregisterReceiver, mMonitorRadios");
    			            context.unregisterReceiver(mMonitorRadios); mIsMonitorRadios = false;
    		   }
    	   }
       }
    }
    
    
    /**
     * Sends PMS_RADIO_CHANGED, with the radio index in arg1 and 1 or 0 in arg2.
     */
    private void sendRadioStateChangeToService(int radio, boolean isConnected){
    	// Each caller here passes true, so arg2 is 1 in practice.
    	Message msg = Message.obtain(mPmSHanndler, PowerManagementService.PMS_RADIO_CHANGED, radio, 
    					(isConnected)?1:0);
    	mPmSHanndler.sendMessage(msg);
    }
    
    
    /**
     * With enable 1, supervision and monitoring stop, and a receiver that keeps Wi-Fi and mobile
     * data off while it stays registered is registered, unless it already is. Any other value
     * unregisters it. Returns true only when a registered receiver was removed, so every enable 1
     * call returns false.
     */
    public boolean forceStopConnectivity(int enable){
       if(1 == enable) {
    	   mHandler.removeMessages(CHANGE_MOBILE_DATA_STATE_AFTER_WIFI);
    	   mHandler.removeMessages(CHECK_IS_CONNECTIVITY_AVAILABLE);
    	   this.stopConnectivity();
           this.stopMonitoring();
           if(!mIsForceStopConn){
    		    mforceStopConn = new forceStopConn();
    			IntentFilter filter = new IntentFilter();
    	        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
    	        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    	        if(PMCM_DBG) Log.d(Tag, "forceStopConnectivity, \n\n\t\t ++registerReceiver, mforceStopConn");
    	        context.registerReceiver(mforceStopConn, filter); mIsForceStopConn = true;
           }
        }
       else{
    	   if(mIsForceStopConn) {
    		   if(PMCM_DBG) Log.d(Tag, "forceStopConnectivity, \n\n\t\t --unregisterReceiver, mforceStopConn");
    		   context.unregisterReceiver(mforceStopConn); mIsForceStopConn = false;
    		   return true;
    	   }
       }
       return false;
    }
    
    
    
	/**************************** 	Receivers and Handlers		*************************/
    private class forceStopConn extends BroadcastReceiver {
      	  
  	    /**
  	     * Undoes any attempt to bring links back: Wi-Fi reaching the enabled state is queued for
  	     * disable with a fresh counter, and a connected mobile link on a phone is queued for
  	     * disable, each with a toast.
  	     */
  	    @Override
        public void onReceive(Context receiverContext, Intent intent) {
  	    	if(PMCM_DBG) Log.d(Tag, "forceStopConn \t**\t**\t**");
      	  
  	    	// Read for every action, but only the CONNECTIVITY_ACTION branch uses it.
  	    	final NetworkInfo ni = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
  	    	if( intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION) ) {
  	    		if(PMCM_DBG) Log.d(Tag, "WIFI_STATE_CHANGED");
  	    		// Reads the manager's current state rather than the intent extra, so any Wi-Fi
  	    		// broadcast that arrives while Wi-Fi is on triggers another disable.
  	    		if(wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
  	    			if(PMCM_DBG) Log.d(Tag, "WIFI_STATE_ENABLED\n\n");
  	    			mHandler.sendMessage(Message.obtain(mHandler, CHANGE_WIFI_STATE, DISABLE, 
  	    					++wifiScanCount));
  	    			Toast.makeText(context,
  	    	      			    R.string.pm_low_battery_wifi_summary, Toast.LENGTH_SHORT).show();
  	    		}
  	    	}
  	    	else if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
  	    		if(PMCM_DBG) Log.d(Tag, "CONNECTIVITY_ACTION");
  	    		if(deviceType != Consts.TABLET && 
  	    				ni.getType() == ConnectivityManager.TYPE_MOBILE && ni.isConnected()) {
  	    			if(PMCM_DBG) Log.d(Tag, "TYPE_MOBILE\n\n");
  	    			mHandler.sendMessage(Message.obtain(mHandler, CHANGE_MOBILE_DATA_STATE, DISABLE, 
  	    					++dataScanCount));
  	    			Toast.makeText(context,
  	    	      			    R.string.pm_low_battery_data_summary, Toast.LENGTH_SHORT).show();
  	    		}
  	    	}
  	     }
  	}
    
    
    private class monitorRadios extends BroadcastReceiver {
	    /**
	     * Reports only radios turning on to the service as PMS_RADIO_CHANGED: Wi-Fi enabled,
	     * mobile connected, Bluetooth STATE_ON, or the GPS provider on. Turning off is only
	     * logged.
	     */
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	if(PMCM_DBG) Log.d(Tag, "monitorRadios, onReceive");
	    	  
	    	if(intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
	    		if(PMCM_DBG) Log.d(Tag, "WIFI_STATE_CHANGED");
	    		int wifiState = wifiManager.getWifiState();
	    		if(wifiState == WifiManager.WIFI_STATE_ENABLED) {
	    			if(PMCM_DBG) Log.d(Tag, "WIFI ENABLED\n\n");
	    			sendRadioStateChangeToService(WIFI_STATE, true);
	    		}
	    		else if(wifiState == WifiManager.WIFI_STATE_DISABLED)
	    			if(PMCM_DBG) Log.d(Tag, "WIFI DISABLED\n\n");
	    	}
	    	else if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
	    		if(PMCM_DBG) Log.d(Tag, "CONNECTIVITY_ACTION");
	    		NetworkInfo netInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
	    		if(deviceType != Consts.TABLET && 
	    				netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_MOBILE){
	    			if(netInfo.isConnected()) {
	    				if(PMCM_DBG) Log.d(Tag, "MOBILE DATA ENABLED\n\n");
	    				sendRadioStateChangeToService(MOBILE_DATA_STATE, true);
	    			}
	    			else
	    				if(PMCM_DBG) Log.d(Tag, "MOBILE DATA DISABLED\n\n");
	    		}
	    	}
	    	else if(intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
	    		if(PMCM_DBG) Log.d(Tag, "Bluetooth state changed");
	    		// -1 when the extra is absent, which matches no state.
	    		int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
	    		if(state == BluetoothAdapter.STATE_ON) {
	    			if(PMCM_DBG) Log.d(Tag, "Bluetooth enabled");
	    			sendRadioStateChangeToService(BLUETOOTH_STATE, true);
	    		}
	    	}
	    	else {
	    		if(intent.getAction().equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
	    			if(PMCM_DBG) Log.d(Tag, "GPS state changed");
	    			// PROVIDERS_CHANGED_ACTION covers every location provider, so the GPS setting
	    			// is read again; any provider change while GPS is on reports GPS again.
	    			if(getGpsState()) {
	    				if(PMCM_DBG) Log.d(Tag, "GPS enabled");
	    				sendRadioStateChangeToService(GPS_STATE, true);
	    			}
	    		}
	    	}
	     }
	}
    
    
    /**
     * Runs queued radio changes and timed checks on the looper of the thread that created this
     * object.
     */
    private class MyHandler extends Handler {
		@Override
	    public void handleMessage(Message msg) {
	    	if(PMCM_DBG) Log.d(Tag, "handleMessage, msg: { what: "+msg.what+
	    			"\targ1: "+msg.arg1+"\targ2: "+msg.arg2+"\t**\t**\t**");
	    	
	    	if(PMCM_DBG) Log.d(Tag, "\t\t\t wifiScanCount: " + wifiScanCount + "\t\t dataScanCount: " + dataScanCount);
	    	
	    	switch(msg.what) {
	    		case CHANGE_WIFI_STATE:
	    			// Stale if another Wi-Fi change or a connection event has bumped wifiScanCount
	    			// since the message was queued.
	    			if(msg.arg2 == wifiScanCount) {
	    				if(msg.arg1 == ENABLE) 
	    					setWifiState(true);
	    				else {
	    					if(msg.arg1 == DISABLE)
	    						setWifiState(false);
	    				}
	    			}
	    			break;
	    		case CHANGE_MOBILE_DATA_STATE:
	    			if(msg.arg2 == dataScanCount) {
	    				// A plain ENABLE reuses the SIM choice from mConnPref index 1, falling
	    				// back to "enable" when no preference list was given; e.g. mConnPref
	    				// [disable, enable_2] leads to setMobileDataState("enable_2").
	    				if(msg.arg1 == ENABLE) {
	    					String ret = ENABLE_STR;
	    					if(mConnPref != null){
		    					if(mConnPref.size() >= 2){
		    						try{
		    							ret = mConnPref.get(1).toString();
		    						}catch (Exception e) {
		    							if(PMCM_DBG) e.printStackTrace();
		    						}
		    					}
	    					}
	    					setMobileDataState(ret);
	    				}
	    				else {	
	    					if(msg.arg1 == ENABLE_SIM1) 
	    						setMobileDataState(SIM1_ENABLE_STR);
	    					else if(msg.arg1 == ENABLE_SIM2)
	    						setMobileDataState(SIM2_ENABLE_STR);
	    					else if(msg.arg1 == DISABLE)
	    						setMobileDataState(DISABLE_STR);
	    				}
	    			}
	    			break;
	    		case CHANGE_MOBILE_DATA_STATE_AFTER_WIFI:
	    			if(msg.arg2 == dataScanCount) {
	    				// Returning leaves both radios as they are when Wi-Fi association has
	    				// completed; otherwise Wi-Fi is dropped and mobile data is enabled with
	    				// the state in arg1, both with fresh counters.
	    				final SupplicantState wstate = wifiManager.getConnectionInfo().getSupplicantState();
	    				if(wstate == SupplicantState.COMPLETED) return;
	    				
	    				enableConn(CHANGE_WIFI_STATE, DISABLE);
	            		enableConn(CHANGE_MOBILE_DATA_STATE, msg.arg1);
	    			}
	    			break;
	    		// Only the latest check counts, and a connected network ends it silently. With no
	    		// network after a Wi-Fi attempt (arg1 DISABLE), mobile data is tried if preferred.
	    		// Otherwise, and after a mobile attempt, PMS_NO_CONNECTIVITY goes to the service.
	    		case CHECK_IS_CONNECTIVITY_AVAILABLE:
	    			if(msg.arg2 != connCheckCount) return;
	    			
	    			if( !isConnAvailable() ){
	    				if(msg.arg1 == DISABLE){
	    					// mConnPref holds the list given to startConnectivity, which rejects
	    					// lists shorter than two, so index 1 is present unless the caller has
	    					// changed that list since.
	    					if(!mConnPref.isEmpty()){
	    						if(mConnPref.get(1).toString().startsWith(ENABLE_STR)){
	            					String simEnable_str = mConnPref.get(1).toString();
	        						enableConn(CHANGE_MOBILE_DATA_STATE, simEnable_str.equalsIgnoreCase(SIM1_ENABLE_STR)?ENABLE_SIM1:
	        					   									   simEnable_str.equalsIgnoreCase(SIM2_ENABLE_STR)?ENABLE_SIM2:ENABLE);
	            				}
	    						else
	    							mPmSHanndler.sendEmptyMessage(PowerManagementService.PMS_NO_CONNECTIVITY);
	    					}
	    					else
	    						mPmSHanndler.sendEmptyMessage(PowerManagementService.PMS_NO_CONNECTIVITY);
	    				}
	    				else
	    					mPmSHanndler.sendEmptyMessage(PowerManagementService.PMS_NO_CONNECTIVITY);
	    			}
	    			break;
	    		// arg2 counts the low readings still tolerated. A passing window resets it from
	    		// getCountForDataRate and a low one decrements it. A low reading at zero stops the
	    		// checks and sends PMS_DATA_RATE_BELOW_THRESHOLD to the service. With rate 10 the
	    		// count is 1, so two consecutive low checks end monitoring; with rate 0 it takes four.
	    		case CHECK_DATA_TRANSFER_RATE:
	    			if(isMonitorDataRate){
	    				// Slides the window: the oldest total is dropped and the current one
	    				// appended.
	    				if(!txB.isEmpty()){
	    					txB.remove(0); txB.add(new Double(getBytesTransfered()));
	    				}
	    				long delay = getDelayForDataRate(msg.arg1);
	    				if( isDataRateMoreThan(msg.arg1) ){
	    					mHandler.sendMessageDelayed(Message.obtain(mHandler, 
	    							CHECK_DATA_TRANSFER_RATE, msg.arg1, getCountForDataRate(msg.arg1)), delay);
	    				}
	    				else{
		    				if(msg.arg2 != ZERO)
		    					mHandler.sendMessageDelayed(Message.obtain(mHandler, 
		    							CHECK_DATA_TRANSFER_RATE, msg.arg1, --msg.arg2), delay);
	    					else{
			    				if(isMonitorDataRate){
			    					mPmSHanndler.sendEmptyMessage(PowerManagementService.PMS_DATA_RATE_BELOW_THRESHOLD);
			    				}
	    					}
	    				}
	    			}
	    			break;
	    		case CHANGE_BLUETOOTH_STATE:
	    			// Bluetooth and GPS messages carry no generation count, so every queued
	    			// request runs in order.
	    			if(msg.arg1 == ENABLE) 
	    				setBluetoothState(true);
	    			else {
	    				if(msg.arg1 == DISABLE)
	    					setBluetoothState(false);
	    			}
	    			break;
	    		case CHANGE_GPS_STATE:
	    			if(msg.arg1 == ENABLE) 
	    				setGpsState(true);
	    			else {
	    				if(msg.arg1 == DISABLE)
	    					setGpsState(false);
	    			}
	    			break;
	    		// Unknown what values are logged as errors and passed on to Handler's default
	    		// handling.
	    		default: Log.e(Tag, "Unhandled msg: " + msg.what); super.handleMessage(msg); break;
	    	}
	    }
	}
}
