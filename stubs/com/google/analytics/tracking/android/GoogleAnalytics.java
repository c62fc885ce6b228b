/*
 * Stand-in for the Google Analytics SDK for Android (com.google.analytics.tracking.android),
 * which no package registry serves. It hands out trackers that log their events; nothing is sent.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {
	private static GoogleAnalytics sInstance;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleAnalytics();
		}
		return sInstance;
	}

	public Tracker getTracker(String trackingId) {
		return new Tracker(trackingId);
	}

	public void closeTracker(Tracker tracker) {
		if (tracker != null) {
			tracker.close();
		}
	}
}
