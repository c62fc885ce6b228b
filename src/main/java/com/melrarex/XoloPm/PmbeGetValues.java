/*
 * Looks up per-component average power values by key from one of two power profiles, chosen once
 * at construction. If the device model appears in Consts.MODELS_POW_PROF, the app's PmPowerProfile
 * is built with the matching index; otherwise the framework's internal PowerProfile is used. Every
 * getter routes through mAppSUpport to whichever profile exists. The three 4G getters return 0
 * unless the model is listed in Consts.MODELS_LTE_SUPPORTED. PmbeDecisionBox calls these getters
 * to price each component state it detects.
 */
package com.melrarex.XoloPm;

import android.content.Context;
import android.util.Log;

import com.android.internal.os.PowerProfile;

public class PmbeGetValues{
	private String Tag="Xpm-beval"; private boolean PM_DBG=false;//APPLOG
	private Context context;
	/**
	 * Fixed at construction from the LTE model list; it gates the three 4G getters.
	 */
	private boolean IsLTESupported;
	/**
	 * True when the model has an app-provided profile; it decides which of the two profile fields
	 * is non-null.
	 */
	private boolean mAppSUpport;
	/**
	 * Only one of these two fields is assigned and the other stays null, so mAppSUpport must not
	 * change after construction.
	 */
	private PowerProfile mPowerProfile;
	private PmPowerProfile mPmPowerProfile;

	PmbeGetValues(Context c){
		if(PM_DBG) Log.d(Tag,"PmbeGetValues\t\t**\t\t**");

		context=c;
		// The model's position in MODELS_POW_PROF; the app's profile is built for that position.
		int iPowProfid = getPowerProfileIndex();	//-1 = no profile support
		mAppSUpport = (iPowProfid != -1);
		IsLTESupported = Utils.isStrArrContaining(Consts.MODELS_LTE_SUPPORTED, Consts.DEVICE_MODEL) != -1;
		if(!mAppSUpport)
			mPowerProfile=new PowerProfile(context);
		else
			mPmPowerProfile=new PmPowerProfile(context, iPowProfid);
	}//CLOSE PmbeGetValues
	
	///////////////////////////////
	private int getPowerProfileIndex(){
		if(PM_DBG) Log.d(Tag,"getPowerProfileIndex");
		
		// The result is read as a position in the array, with -1 when the model is absent, which
		// the constructor turns into mAppSUpport.
		int iSupportId = Utils.isStrArrContaining(Consts.MODELS_POW_PROF , Consts.DEVICE_MODEL);
		if(PM_DBG) Log.d(Tag,"\t\t Power Profile support from app, for id: "+iSupportId);
		return iSupportId;
	}//CLOSE getPowerProfileIndex
	
	/////////////////////////////////////////////
	public double getBatteryCapacity(){
		// Every getter below follows this pattern: use the framework profile when the app has
		// none, otherwise the app profile.
		return ((!mAppSUpport)? mPowerProfile.getBatteryCapacity() : mPmPowerProfile.getBatteryCapacity());
	}//CLOSE getBatteryCapacity
	
	////////////////////////////////
	public double getCpuIdle(){
		return ((!mAppSUpport)? mPowerProfile.getAveragePower("cpu.idle") : mPmPowerProfile.getAveragePower("cpu.idle"));
	}//CLOSE getCpuIdle
	
	////////////////////////////
	public double getWifiOn(){
		return ((!mAppSUpport)? mPowerProfile.getAveragePower("wifi.on") : mPmPowerProfile.getAveragePower("wifi.on"));
	}//CLOSE getWifiOn
	
	////////////////////////////////
	public double getWifiScan(){
		return ((!mAppSUpport)? mPowerProfile.getAveragePower("wifi.scan") : mPmPowerProfile.getAveragePower("wifi.scan"));
	}//CLOSE getWifiScan

	/////////////////////////////////
	public double getWifiTransfer(){
		return ((!mAppSUpport)? mPowerProfile.getAveragePower("wifi.browse.active") : mPmPowerProfile.getAveragePower("wifi.browse.active"));
	}//CLOSE getWifiTransfer

	///////////////////////////////////
	public double getBluetoothOn(){
		return ((!mAppSUpport)? mPowerProfile.getAveragePower("bluetooth.on") : mPmPowerProfile.getAveragePower("bluetooth.on"));
	}//CLOSE getBluetoothOn

	///////////////////////////////////
	public double getBluetoothAt(){
		return ((!mAppSUpport)? mPowerProfile.getAveragePower("bluetooth.at") : mPmPowerProfile.getAveragePower("bluetooth.at"));
	}//CLOSE getBluetoothAt

	//////////////////////////////////
	public double getBluetoothHeadset(){
		return ((!mAppSUpport)? mPowerProfile.getAveragePower("bluetooth.active") : mPmPowerProfile.getAveragePower("bluetooth.active"));
	}//CLOSE getBluetoothHeadset

	//////////////////////////////////
	public double getBluetoothA2DP(){
		return ((!mAppSUpport)? mPowerProfile.getAveragePower("bluetooth.a2dp.active") : mPmPowerProfile.getAveragePower("bluetooth.a2dp.active"));
	}//CLOSE getBluetoothA2DP

	/////////////////////////////////
	public double getRadio2GOn(){
		// Returns the radio.on key, which PmbeDecisionBox uses as 2G standby.
		return ((!mAppSUpport)? mPowerProfile.getAveragePower("radio.on") : mPmPowerProfile.getAveragePower("radio.on"));
	}//CLOSE getRadio2GOn

	///////////////////////////////////
	public double getRadio2GActive(){
		// Returns the radio.active key, which PmbeDecisionBox stores as radioSim2Call.
		return ((!mAppSUpport)? mPowerProfile.getAveragePower("radio.active") : mPmPowerProfile.getAveragePower("radio.active"));
	}//CLOSE getRadio2GActive
	
	//////////////////////////////////
	public double getRadio3GOn(){
		return ((!mAppSUpport)? mPowerProfile.getAveragePower("radio.3g.on") : mPmPowerProfile.getAveragePower("radio.3g.on"));
	}//CLOSE getRadio3GOn
	
	////////////////////////////////////////
	public double getRadio3GActive(){
		return ((!mAppSUpport)? mPowerProfile.getAveragePower("radio.3g.active") : mPmPowerProfile.getAveragePower("radio.3g.active"));
	}//CLOSE getRadio3GActive

	//////////////////////////////////////
	public double getRadio3GDataTx(){
		return ((!mAppSUpport)? mPowerProfile.getAveragePower("radio.3g.data") : mPmPowerProfile.getAveragePower("radio.3g.data"));
	}//CLOSE getRadio3GDataTx

	//////////////////////////////////////
	public double getRadio4GOn(){
		// The LTE check comes first, so on non-LTE models no profile is consulted and 0 is
		// returned.
		return (IsLTESupported ? ((!mAppSUpport)? mPowerProfile.getAveragePower("radio.4g.on") : mPmPowerProfile.getAveragePower("radio.4g.on")) : 0);
	}//CLOSE getRadio4GOn
	
	////////////////////////////////////////
	public double getRadio4GActive(){
		return (IsLTESupported ? ((!mAppSUpport)? mPowerProfile.getAveragePower("radio.4g.active") : mPmPowerProfile.getAveragePower("radio.4g.active")) : 0);
	}//CLOSE getRadio4GActive

	//////////////////////////////////////
	public double getRadio4GDataTx(){
		return (IsLTESupported ? ((!mAppSUpport)? mPowerProfile.getAveragePower("radio.4g.data") : mPmPowerProfile.getAveragePower("radio.4g.data")) : 0);
	}//CLOSE getRadio4GDataTx

	////////////////////////////////////////////////
	public double getScreenBrightness(int level){
		// level indexes the screen.brightness entries; PmbeDecisionBox passes values from 0 to 10,
		// with only even ones when it interpolates.
		return ((!mAppSUpport)? mPowerProfile.getAveragePower("screen.brightness", level) : mPmPowerProfile.getAveragePower("screen.brightness", level));
	}//CLOSE getScreenBrightness

	///////////////////////////////
	public double getAudioDsp(){
		return ((!mAppSUpport)? mPowerProfile.getAveragePower("dsp.audio") : mPmPowerProfile.getAveragePower("dsp.audio"));
	}//CLOSE getAudioDsp

	///////////////////////////////
	public double getVideoDsp(){
		return ((!mAppSUpport)? mPowerProfile.getAveragePower("dsp.video") : mPmPowerProfile.getAveragePower("dsp.video"));
	}//CLOSE getVideoDsp

	////////////////////////////////////////
	public double getAudioSpeaker(int level){
		// PmbeDecisionBox asks only for level 0 as the minimum and level 1 as the maximum, and
		// scales between them by volume.
		return ((!mAppSUpport)? mPowerProfile.getAveragePower("audio.speaker", level) : mPmPowerProfile.getAveragePower("audio.speaker", level));
	}//CLOSE getAudioSpeaker
	
	////////////////////////
	public double getGPSon(){
		return ((!mAppSUpport)? mPowerProfile.getAveragePower("gps.on") : mPmPowerProfile.getAveragePower("gps.on"));
	}//CLOSE getGPSon
	
	}//CLOSE PmbeGetValues
