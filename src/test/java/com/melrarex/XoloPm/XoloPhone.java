package com.melrarex.XoloPm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.BatteryManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;

/**
 * The device's and the host's part in runs: a supported XOLO phone, its sticky battery
 * broadcast, and PowerManagementService's binder registered for bindService.
 */
final class XoloPhone {
	static final String MODEL = "Q800";

	private XoloPhone() {
	}

	/** Before any app class reads Consts. */
	static void play() {
		ShadowBuild.setModel(MODEL);
		ShadowBuild.setManufacturer("XOLO");
	}

	static void battery(int level, int plugged) {
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
		battery.putExtra(BatteryManager.EXTRA_LEVEL, level);
		battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
		battery.putExtra(BatteryManager.EXTRA_TEMPERATURE, 312);
		battery.putExtra(BatteryManager.EXTRA_VOLTAGE, 4150);
		battery.putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD);
		battery.putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion");
		battery.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
		battery.putExtra(BatteryManager.EXTRA_STATUS, plugged != 0
				? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING);
		RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
	}

	/** Creates and starts the service, and lets bindService reach its binder. */
	static ServiceController<PowerManagementService> startService() {
		ServiceController<PowerManagementService> service = Robolectric
				.buildService(PowerManagementService.class).create().startCommand(0, 1);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, PowerManagementService.class), service.get().onBind(null));
		return service;
	}
}
