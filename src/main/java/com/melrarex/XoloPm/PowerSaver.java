/*
 * Application subclass that adds no behavior beyond its crash-report annotation.
 */
package com.melrarex.XoloPm;

import android.app.Application;

import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "YOUR_ACRA_FORM_KEY")
public class PowerSaver extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
	}
}
