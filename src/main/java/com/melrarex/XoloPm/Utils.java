/*
 * Static helpers: a linear search over a string array, and reflective reads of the
 * ro.build.characteristics system property via android.os.SystemProperties, which the Context
 * overload maps to a phone, tablet or modem-tablet code using the telephony phone type.
 */
package com.melrarex.XoloPm;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

public class Utils {
	
	/**
	 * Returns the index of the first equal element, or -1 when none matches or either argument is
	 * null; for example {"a","b","b"} and "b" give 1.
	 */
	public static int isStrArrContaining(String[] StrArr, String str_to_test){
		int i=0, index = -1;
		if (StrArr == null || str_to_test == null)
			return -1;
		for (String str: StrArr){
			if (str.equals(str_to_test)){
				index = i;
				break;
			}
			i++;
		}
		return index;
	}
	
	public static String getDeviceType(){
        String device_type = null;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            // The receiver passed to invoke goes unused for a static method; an unset property
            // yields "unknown", while any reflection failure leaves null.
            device_type = (String)(get.invoke(c, "ro.build.characteristics", "unknown"));
        } catch (Exception ignored) {}

        return device_type;
    }
	
	
	public static int getDeviceType(Context context) {
        String device_type = null;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            device_type = (String)(get.invoke(c, "ro.build.characteristics", "unknown"));
        } catch (Exception ignored) {}

        // Match is case-insensitive; anything else, including a failed lookup, gives PHONE.
        if (device_type != null && device_type.equalsIgnoreCase(Consts.DEVICE_TABLET)) {
            TelephonyManager telMan = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // Reached only for tablets; a phone type other than GSM or CDMA, such as none, falls
            // through to TABLET.
            int phoneType = telMan.getPhoneType();
            // Tablet with a GSM or CDMA radio
            if (phoneType == TelephonyManager.PHONE_TYPE_GSM
                    || phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
                return Consts.MODEM_TABLET;
            }

            return Consts.TABLET;
        }
        return Consts.PHONE;
    }

}
