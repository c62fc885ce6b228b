/*
 * Estimates the current draw of each hardware component by combining live device state with
 * per-component values from PmbeGetValues, and caches each result in a field that a getter
 * returns. fullCheck refreshes every field. normalCheck refreshes only battery, CPU, Wi-Fi,
 * Bluetooth, radio and speaker, so the screen, mobile data, DSP and GPS values keep their last
 * fullCheck result, or zero if none has run. Each set method resets its fields and then picks
 * profile values by state from WifiManager, BluetoothAdapter, TelephonyManager, AudioManager or
 * system settings. Screen and speaker values interpolate linearly between profile levels.
 */
package com.melrarex.XoloPm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

/*
    The class should:
        get states of different entities
*/

public class PmbeDecisionBox{
	/**
	 * Class codes returned by getNetworkClass; setRadioFields treats any other result, including
	 * 0, as 2G.
	 */
	private static final int NETWORK_CLASS_2_G = 1;
	private static final int NETWORK_CLASS_3_G = 2;
	private static final int NETWORK_CLASS_4_G = 3;

	// The generation (2G/3G/4G class) of a TelephonyManager network type; 0 when unknown.
	private static int getNetworkClass(int networkType) {
		switch (networkType) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_GSM:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return NETWORK_CLASS_2_G;
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_EHRPD:
		case TelephonyManager.NETWORK_TYPE_HSPAP:
		case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
			return NETWORK_CLASS_3_G;
		case TelephonyManager.NETWORK_TYPE_LTE:
		case TelephonyManager.NETWORK_TYPE_IWLAN:
		case TelephonyManager.NETWORK_TYPE_NR:
			return NETWORK_CLASS_4_G;
		default:
			return 0;
		}
	}

		//Tag DBG
	private String Tag="Xpm-bebox"; private boolean PM_DBG=false;
										
	private Context context;
	
	private PmbeGetValues mPmbeGetValues;
	private WifiManager wifiManager;
	private ConnectivityManager mCm;
	private TelephonyManager mTm;
	private AudioManager mAm;
	
	/**
	 * Power values for the state found by the latest check, filled by the set methods and read by
	 * the getters.
	 */
	private double GPSon;
	private double wifiStandby,wifiActive,btStandby,btHeadset,btA2DP,radioStandby,radio4GCall,radioSim1Call,radioSim2Call,radio3GDataXfer,radio4GDataXfer;
	private double screenOn,audioDsp,videoDsp,audioSpeakerMusic,audioSpeakerCall,batteryCapacity,cpuIdle;
	private int radioSimType; // 1 represents 3G, 2 represents 4G
	
	/**
	 * The range left after 20 is subtracted from a 0–255 brightness setting, so (10 * b) / 235
	 * maps the setting onto profile levels 0 to 10.
	 */
	int mBrightnessFactor = 235;

	/**
	 * The system managers are fetched once here. Building PmbeGetValues also fixes which power
	 * profile every later lookup uses.
	 */
	PmbeDecisionBox(Context c){
		if(PM_DBG) Log.d(Tag,"PmbeDecisionBox\t\t**\t\t**");
		
		context=c;
		mPmbeGetValues=new PmbeGetValues(context);
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		mCm=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		mTm=(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		mAm = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
	}//CLOSE PmbeDecisionBox

	///////////////////////////////////////
	public void fullCheck(){
		if(PM_DBG) Log.d(Tag,"fullCheck\t\t**");
										
		batteryCapacity = mPmbeGetValues.getBatteryCapacity();
		setCpuFields();
		setWifiFields();
		setBluetoothFields();
		setScreenfields();
		setRadioFields();
		setMobileDataFields();
		setAudioFields();
		setVideoField();
		setSpeakerFields();
		setGpsField();
	}//CLOSE fullCheck
	
	/////////////////////////////////////////////////////////////
	public void normalCheck(){
		if(PM_DBG) Log.d(Tag,"normalCheck\t\t**");
		
		// Same order as fullCheck, minus the screen, mobile data, audio, video and GPS refreshes.
		batteryCapacity = mPmbeGetValues.getBatteryCapacity();
		setCpuFields();
		setWifiFields();
		setBluetoothFields();
		setRadioFields();
		setSpeakerFields();
	}//CLOSE normalCheck
	
	//////////////////
	private void setCpuFields(){
		cpuIdle   = mPmbeGetValues.getCpuIdle();
	}//CLOSE setCpuFields
	
	///////////////////////
	private void setSpeakerFields(){
		// Reset first, so each speaker value reflects only the current volume.
		audioSpeakerMusic = 0;
		audioSpeakerCall = 0;
		
		//single, music
		int volume = mAm.getStreamVolume(AudioManager.STREAM_MUSIC); 
		int maxVol = mAm.getStreamMaxVolume(AudioManager.STREAM_MUSIC); 
		if(volume<0) volume=0;
		// Volume as a percentage of the maximum. Volume 5 of 15 gives 33.3, so music = min + (max
		// - min) * 0.333.
		float level = (volume * 100)/(float)maxVol;

		// Silent music still costs the minimum speaker value, not zero.
		if (volume == 0){
			audioSpeakerMusic = mPmbeGetValues.getAudioSpeaker(0);
		}
		else{
				//scale
			double onMinvolume = mPmbeGetValues.getAudioSpeaker(0);
			double onMaxvolume = mPmbeGetValues.getAudioSpeaker(1);
		
			audioSpeakerMusic = onMinvolume + ((onMaxvolume - onMinvolume) * level)/100;
		}
		
		//dual, call
		volume = (mAm.getStreamVolume(AudioManager.STREAM_VOICE_CALL) + 1); 
		maxVol = (mAm.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) + 1); 
		if(volume<0) volume=0;
		level = (volume * 100)/(float)maxVol;
		if (volume == 0){
			audioSpeakerCall = mPmbeGetValues.getAudioSpeaker(0);
		}
		else{
				//scale
			double onMinvolume = mPmbeGetValues.getAudioSpeaker(0);
			double onMaxvolume = mPmbeGetValues.getAudioSpeaker(1);
		
			audioSpeakerCall = onMinvolume + ((onMaxvolume - onMinvolume) * level)/100;
		}
				
	}//CLOSE setSpeakerFields
	
	///////////////////////
	private void setWifiFields(){
		wifiStandby=0;
		wifiActive=0;
				
		// With Wi-Fi off, standby stays 0. When connected (supplicant COMPLETED) the wifi.on value
		// is used; otherwise the scan value is used.
		if(wifiManager.isWifiEnabled()){
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			SupplicantState supplicantState = wifiInfo.getSupplicantState();
			if(supplicantState==SupplicantState.COMPLETED)
				wifiStandby = mPmbeGetValues.getWifiOn();
			else
				wifiStandby = mPmbeGetValues.getWifiScan();
		}
		// The transfer value is taken whether Wi-Fi is enabled or not.
		wifiActive = mPmbeGetValues.getWifiTransfer();

	}//CLOSE setWifiFields

	//////////////////////////////
	private void setMobileDataFields(){
		radio3GDataXfer = 0;
		radio4GDataXfer=0;
				
		// Both data values are read without regard to the network state; on models outside the LTE
		// list the 4G value is 0.
		radio3GDataXfer = mPmbeGetValues.getRadio3GDataTx();
		radio4GDataXfer = mPmbeGetValues.getRadio4GDataTx();
	}//CLOSE setMobileDataFields
	
	///////////////////////////////
	private void setBluetoothFields(){
		btStandby=0;
		btHeadset=0;
		btA2DP=0;
		
		boolean btConnected=false;
		BluetoothAdapter btAdapter= BluetoothAdapter.getDefaultAdapter();
		// With the adapter off, all three Bluetooth values stay 0.
		if(btAdapter.isEnabled()){//ON					
			if(btAdapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED){
				btA2DP += mPmbeGetValues.getBluetoothA2DP();
				btConnected=true;
			}
			if(btAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED){
				btHeadset += mPmbeGetValues.getBluetoothHeadset();
				btConnected=true;
			}
			// If either profile is connected, standby uses the bluetooth.at value; otherwise it
			// uses bluetooth.on.
			if(btConnected)
				btStandby+= mPmbeGetValues.getBluetoothAt();
			else
				btStandby= mPmbeGetValues.getBluetoothOn();
			}
	}//CLOSE setBluetoothFields
		
	////////////////////
	private void setScreenfields(){
		screenOn=0;
		
		// -1 when the setting can't be read; the clamp below turns that into brightness 0.
		int brightness = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
		{//NOTE scale calculation
			// Settings from 0 through 20 all become 0, which is level 0.
			brightness -= 20; if(brightness<0) brightness=0;
			int level = (10*brightness)/mBrightnessFactor;
			//limit brightness levels, round
			if((10*brightness)%mBrightnessFactor==0)
				screenOn += mPmbeGetValues.getScreenBrightness(level);
			else{
				// Interpolates between the even bins, 47 apart. Setting 120 gives b = 100,
				// 1000 / 235 = 4, which halves to 2. The bounds are 94 and 141, so percentage = 6
				// * 100 / 47 = 12.8, and screenOn = bin4 + (bin6 - bin4) * 0.128.
				level = level/2;
				int lowerBrightness = (level*2*mBrightnessFactor)/10;
				int upperBrightness = ((level+1)*mBrightnessFactor*2)/10;
				int diff = upperBrightness-lowerBrightness; int diffLowerCurrent = brightness-lowerBrightness;
				float percentage = (diffLowerCurrent*100)/(float)diff;
				
				//scale
				double onLowerBrightness = mPmbeGetValues.getScreenBrightness(level*2);
				double onUpperBrightness = mPmbeGetValues.getScreenBrightness(level*2+2);
				
				// Adds to the value just reset to 0, so screenOn equals the interpolated value.
				screenOn += onLowerBrightness + ((onUpperBrightness - onLowerBrightness)*percentage)/100;
			}			
		}//NOTE
		
	}//CLOSE setScreenfields
	
	
	///////////////////////////////
	private void setRadioFields(){
		radioStandby=0;
		radio4GCall=0;
		radioSim1Call=0;
		radioSim2Call=0;
		radioSimType=0;
		
		// Without a SIM, standby and radioSimType stay 0.
		if(mTm.getSimState()!=TelephonyManager.SIM_STATE_ABSENT){
			int networkType = mTm.getNetworkType();
		
			int networkClass=getNetworkClass(networkType);
			
			if(networkClass==NETWORK_CLASS_4_G){
				if(PM_DBG) Log.d(Tag,"Sim1: 4G");
				radioSimType=Consts.SIM_TYPE_4G;
				radioStandby += mPmbeGetValues.getRadio4GOn();
			}else if(networkClass==NETWORK_CLASS_3_G){
				if(PM_DBG) Log.d(Tag,"Sim1: 3G");
				radioSimType=Consts.SIM_TYPE_3G;
				radioStandby += mPmbeGetValues.getRadio3GOn();
			}else{
				if(PM_DBG) Log.d(Tag,"Sim1: 2G");
				radioStandby += mPmbeGetValues.getRadio2GOn();
			}
			
		}
	
		// The call values are read whether or not a SIM is present.
		radioSim1Call = mPmbeGetValues.getRadio3GActive();
		radio4GCall=mPmbeGetValues.getRadio4GActive();
		radioSim2Call = mPmbeGetValues.getRadio2GActive();
	}//CLOSE setRadioFields
	
	///////////////////////////
	private void setAudioFields(){
		audioDsp = mPmbeGetValues.getAudioDsp();
	}//CLOSE setAudioFields
	
	//////////////////////////
	private void setVideoField(){
		videoDsp = mPmbeGetValues.getVideoDsp();
	}//CLOSE setVideoField
	
	//////////////////////////
	private void setGpsField(){
		GPSon=0;
		// Only an enabled GPS provider adds the gps.on value; otherwise GPSon stays 0.
		if(Settings.Secure.isLocationProviderEnabled(context.getContentResolver(), LocationManager.GPS_PROVIDER))
			GPSon = mPmbeGetValues.getGPSon();
	}//CLOSE setGpsField
	
	/////////////////////////////////////
	public double getwifiStandby(){return wifiStandby;}
	public double getwifiActive(){return wifiActive;}
	
	public double getbtStandby(){return btStandby;}
	public double getbtHeadset(){return btHeadset;}
	public double getbtA2DP(){return btA2DP;}
	
	public double getradioStandby(){return radioStandby;}
	public double getradio4GCall(){return radio4GCall;}
	public double getradioSim1Call(){return radioSim1Call;}
	public double getradioSim2Call(){return radioSim2Call;}
	public double getradio3GDataXfer(){return radio3GDataXfer;}
	public double getradio4GDataXfer(){return radio4GDataXfer;}
	public int getradioSimType(){return radioSimType;}
	
	public double getscreenOn(){return screenOn;}
	public double getaudioDsp(){return audioDsp;}
	public double getvideoDsp(){return videoDsp;}
	public double getaudioSpeakerMusic(){return audioSpeakerMusic;}
	public double getaudioSpeakerCall(){return audioSpeakerCall;}
	public double getbatteryCapacity(){return batteryCapacity;}	
	public double getcpuIdle(){return cpuIdle;}
	public double getGPSon(){return GPSon;}
	
}//CLOSE PmbeDecisionBox
