package com.melrarex.XoloPm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

/**
 * Power figures (mA) bundled with the app, read from one of Consts.POW_PROF_FILES. The XML has the
 * same form as the platform power_profile.xml: <item name="..."> for single values and
 * <array name="..."><value>...</value></array> for levels.
 */
public class PmPowerProfile{
	private String Tag="Xpm-bepp"; private boolean PM_DBG=false;
	
	private static final String TAG_DEVICE = "device";
	private static final String TAG_ITEM = "item";
	private static final String TAG_ARRAY = "array";
	private static final String TAG_VALUE = "value";
	private static final String ATTR_NAME = "name";
	private static final String KEY_BATTERY_CAPACITY = "battery.capacity";
	
	// key -> Double for an item, Double[] for an array
	private final HashMap<String, Object> mPowerMap = new HashMap<String, Object>();
	
	public PmPowerProfile(Context context, int id){
		if(PM_DBG) Log.d(Tag,"PmPowerProfile\t\t**\t\t** id: "+id);
		
		if(id < 0 || id >= Consts.POW_PROF_FILES.length){
			Log.e(Tag,"No power profile for id: "+id);
			return;
		}
		readPowerValues(context, Consts.POW_PROF_FILES[id]);
	}//CLOSE PmPowerProfile
	
	///////////////////////////////
	private void readPowerValues(Context context, int xmlId){
		XmlResourceParser parser = context.getResources().getXml(xmlId);
		ArrayList<Double> array = null;
		String arrayName = null;
		
		try{
			int event = parser.getEventType();
			while(event != XmlPullParser.END_DOCUMENT){
				if(event == XmlPullParser.START_TAG){
					String element = parser.getName();
					if(TAG_ARRAY.equals(element)){
						arrayName = parser.getAttributeValue(null, ATTR_NAME);
						array = new ArrayList<Double>();
					}else if(TAG_ITEM.equals(element)){
						String name = parser.getAttributeValue(null, ATTR_NAME);
						double value = parseValue(parser.nextText());
						if(name != null)
							mPowerMap.put(name, value);
					}else if(TAG_VALUE.equals(element)){
						double value = parseValue(parser.nextText());
						if(array != null)
							array.add(value);
					}else if(!TAG_DEVICE.equals(element)){
						if(PM_DBG) Log.d(Tag,"\t\t unknown element: "+element);
					}
				}else if(event == XmlPullParser.END_TAG && TAG_ARRAY.equals(parser.getName())){
					if(arrayName != null && array != null)
						mPowerMap.put(arrayName, array.toArray(new Double[array.size()]));
					arrayName = null;
					array = null;
				}
				event = parser.next();
			}
		}catch(XmlPullParserException e){
			Log.e(Tag,"Error parsing power profile",e);
		}catch(IOException e){
			Log.e(Tag,"Error reading power profile",e);
		}finally{
			parser.close();
		}
		if(PM_DBG) Log.d(Tag,"\t\t power profile keys read: "+mPowerMap.size());
	}//CLOSE readPowerValues
	
	///////////////////////////////
	private double parseValue(String text){
		if(text == null)
			return 0;
		try{
			return Double.parseDouble(text.trim());
		}catch(NumberFormatException e){
			if(PM_DBG) Log.d(Tag,"\t\t bad value: "+text);
			return 0;
		}
	}//CLOSE parseValue
	
	/////////////////////////////////////////////
	/**
	 * For an array, its first value. 0 when the key is absent.
	 */
	public double getAveragePower(String type){
		return getAveragePower(type, 0);
	}//CLOSE getAveragePower
	
	/////////////////////////////////////////////
	/**
	 * A level past the end of an array gives its last value, a negative level gives 0. A plain item
	 * gives its value whatever the level. 0 when the key is absent.
	 */
	public double getAveragePower(String type, int level){
		Object data = mPowerMap.get(type);
		if(data instanceof Double[]){
			Double[] values = (Double[]) data;
			if(values.length == 0 || level < 0)
				return 0;
			return (level < values.length)? values[level] : values[values.length - 1];
		}else if(data instanceof Double){
			return (Double) data;
		}
		return 0;
	}//CLOSE getAveragePower
	
	/////////////////////////////////////////////
	public double getBatteryCapacity(){
		return getAveragePower(KEY_BATTERY_CAPACITY);
	}//CLOSE getBatteryCapacity
	
}//CLOSE PmPowerProfile
