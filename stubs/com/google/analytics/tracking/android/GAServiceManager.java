/*
 * Stand-in for the analytics SDK's dispatcher: there is nothing to send, so dispatching only logs.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public class GAServiceManager {
	private static final GAServiceManager sInstance = new GAServiceManager();
	private int mDispatchPeriod;

	public static GAServiceManager getInstance() {
		return sInstance;
	}

	public void setDispatchPeriod(int seconds) {
		mDispatchPeriod = seconds;
	}

	public void dispatch() {
		Log.d(Tracker.TAG, "dispatch (period " + mDispatchPeriod + " s): nothing is sent");
	}
}
