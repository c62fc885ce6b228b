/*
 * Stand-in for the analytics SDK's Tracker: each event goes to the log (tag "GAV2"), nothing is sent.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {
	static final String TAG = "GAV2";
	private final String mTrackingId;
	private boolean mAnonymizeIp;
	private boolean mClosed;

	Tracker(String trackingId) {
		mTrackingId = trackingId;
	}

	/**
	 * The SDK anonymizes the IP of sent hits; here the flag only adds "(anonymous)" to sendEvent's
	 * log line.
	 */
	public void setAnonymizeIp(boolean anonymize) {
		mAnonymizeIp = anonymize;
	}

	public void sendEvent(String category, String action, String label, Long value) {
		if (mClosed) {
			Log.w(TAG, "event on a closed tracker dropped: " + action);
			return;
		}
		Log.i(TAG, "event " + mTrackingId + (mAnonymizeIp ? " (anonymous)" : "") + ": category="
				+ category + " action=" + action + " label=" + label + " value=" + value);
	}

	public void sendException(String description, boolean fatal) {
		if (!mClosed) {
			Log.i(TAG, "exception " + mTrackingId + " fatal=" + fatal + ": " + description);
		}
	}

	void close() {
		mClosed = true;
	}
}
