/*
 * Reads the battery's level and charge state once on each resume and writes them into two text
 * views. onCreate inflates the layout and keeps the two views. onResume calls showBatteryState,
 * which scales the level to a percentage and uses getStatusString to turn the status code into a
 * word. Because nothing listens between resumes, the figures are a snapshot and change only when
 * the screen comes back to the front.
 */
package com.melrarex.XoloPm.BatteryCharts;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.melrarex.XoloPm.R;

/**
 * Battery usage screen opened from the battery estimation tab on system builds. Shows the current
 * level and charge status from the sticky ACTION_BATTERY_CHANGED broadcast.
 */
public class DischargeChart extends Activity {
	private String Tag="Xpm-dchart"; private boolean DC_DBG=false;
	private TextView textPercent;
	private TextView textStatus;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// The "from" extra is read only for the debug log and is -1 when the launching intent does
		// not carry it.
		int from = getIntent().getIntExtra("from", -1);
		if(DC_DBG) Log.d(Tag,"onCreate, from: "+from);

		setContentView(R.layout.xy_chart);
		setTitle(R.string.Battery_Usage);
		textPercent = (TextView)findViewById(R.id.batterypercent);
		textStatus = (TextView)findViewById(R.id.batterystatus);
	}//CLOSE onCreate

	@Override
	protected void onResume(){
		super.onResume();
		if(DC_DBG) Log.d(Tag,"onResume");
		// Reading the state here rather than in onCreate refreshes the figures each time the
		// screen returns, not just when it is first built.
		showBatteryState();
	}//CLOSE onResume

	///////////////////////////////
	private void showBatteryState(){
		// A null receiver only returns the sticky broadcast, nothing stays registered.
		Intent batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		// If no battery broadcast has been sent yet, both lines are blanked so no leftover text
		// stays on screen.
		if(batteryStatus == null){
			textPercent.setText("");
			textStatus.setText("");
			return;
		}
		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		// The level is scaled to a percentage with integer division, so it truncates: level 3 on
		// scale 4 gives 300 / 4 = 75, and level 2 on scale 3 gives 66. A scale of 0 or less leaves
		// the raw level as it is.
		int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		if(scale > 0)
			level = (level * 100) / scale;
		// A missing status extra falls back to BATTERY_STATUS_UNKNOWN, which getStatusString turns
		// into "Unknown".
		int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
		if(DC_DBG) Log.d(Tag,"\t level: "+level+", status: "+status);

		String separator = getString(R.string.be_value_saparator);
		textPercent.setText(getString(R.string.BatteryPercent) + separator + level + "%");
		// The status word comes from getStatusString as fixed English text, while the label and
		// separator come from string resources.
		textStatus.setText(getString(R.string.Batterystatus) + separator + getStatusString(status));
	}//CLOSE showBatteryState

	///////////////////////////////
	private String getStatusString(int status){
		// Any code not matched below, including BATTERY_STATUS_UNKNOWN, falls through to
		// "Unknown".
		switch(status){
		case BatteryManager.BATTERY_STATUS_CHARGING:
			return "Charging";
		case BatteryManager.BATTERY_STATUS_DISCHARGING:
			return "Discharging";
		case BatteryManager.BATTERY_STATUS_FULL:
			return "Full";
		case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
			return "Not charging";
		default:
			return "Unknown";
		}
	}//CLOSE getStatusString

}//CLOSE DischargeChart
