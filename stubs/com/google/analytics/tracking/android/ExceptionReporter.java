/*
 * Stand-in for the analytics SDK's ExceptionReporter: reports an uncaught exception to the
 * tracker, dispatches, then hands it on to the handler it replaced.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
	private final Tracker mTracker;
	private final GAServiceManager mServiceManager;
	private final Thread.UncaughtExceptionHandler mOriginalHandler;
	private ExceptionParser mParser;

	public ExceptionReporter(Tracker tracker, GAServiceManager serviceManager,
			Thread.UncaughtExceptionHandler originalHandler, Context context) {
		mTracker = tracker;
		mServiceManager = serviceManager;
		mOriginalHandler = originalHandler;
	}

	public void setExceptionParser(ExceptionParser parser) {
		mParser = parser;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		String description = mParser != null ? mParser.getDescription(thread.getName(), throwable)
				: throwable.toString();
		mTracker.sendException(description, true);
		mServiceManager.dispatch();
		if (mOriginalHandler != null) {
			mOriginalHandler.uncaughtException(thread, throwable);
		}
	}
}
