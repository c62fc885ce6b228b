/*
 * Reads the bundled profile for the phone that XoloPhone.play sets up, checking a battery capacity
 * of 1800 and a wifi-on value of 3.5 with zero tolerance.
 */
package com.melrarex.XoloPm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PmbeGetValuesTest {
	@Test
	public void bundledProfileOfTheModelIsRead() {
		XoloPhone.play();
		PmbeGetValues values = new PmbeGetValues(RuntimeEnvironment.getApplication());
		assertEquals(1800, values.getBatteryCapacity(), 0);
		assertEquals(3.5, values.getWifiOn(), 0);
	}
}
