/*
 * Shows the battery estimate page: battery readings, a level bar, an animated level percentage and
 * a list of estimated usage times per activity. Lifecycle callbacks look up views and, when power
 * management is enabled, send BE_ACTIVE_MODE to the service; beData then receives the estimate
 * list and refreshes every battery field from the sticky ACTION_BATTERY_CHANGED broadcast.
 * onPageSelected and handleStateChange start the percentage count-up, which mHandler drives
 * through delayed messages. beData cancels any pending count-up so the direct level it writes
 * stays shown. BeAdapter maps visible rows to data indexes 0–8 according to device type and LTE
 * support.
 */
package com.melrarex.XoloPm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melrarex.XoloPm.BatteryCharts.DischargeChart;

import java.util.ArrayList;

public class BattEstFragment extends Fragment implements View.OnClickListener {

    private String TAG = "Xpm-be-frag";
    private boolean BEF_DBG = false;
    /**
     * Message code for one step of the percentage count-up; the same code is removed before each
     * restart so two count-ups never run at once.
     */
    private static final int BE_UPDATE_INCREMENTAL = 0 ;
    /**
     * Delay in milliseconds between count-up steps.
     */
    private final int BE_REMAINING_UPDATE_TIMER = 50;
    private BeAdapter beAdapter;
    private ArrayList<Integer> beValues;
    private TextView textBattery;
    private TextView textBatteryState;
    private TextView textTemp;
    private LinearLayout tempTextView;
    private TextView textVoltage;
    private TextView textHealth;
    private TextView textTech;
    private ImageView graphIcon;
    private BatteryBar batteryImage;
    private Resources mRes;
    private boolean isSystemApp;
    /**
     * Step size for the count-up, chosen in showBattIncremental from the current level and read by
     * every handler step.
     */
    private int incrementBy = 1;
    /**
     * Read once in onCreate; BeAdapter.getCount and mapPosition compare it with Consts.TABLET to
     * pick the row layout.
     */
    private int deviceType = 0;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        if (BEF_DBG) Log.d(TAG,"onCreate");
        // Created before any view exists so onStart can attach it; it starts with seven zero
        // values until beData supplies real ones.
        beAdapter = new BeAdapter(getActivity());
        beValues = new ArrayList<Integer>(9);
        mRes = getActivity().getResources();
        deviceType = Utils.getDeviceType(getActivity());
        // Only this line assigns the flag, and onClick branches on it.
        isSystemApp = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (BEF_DBG) Log.d(TAG, "onDestroyView");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (BEF_DBG) Log.d(TAG, "onDestroy");
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        if (BEF_DBG) Log.d(TAG,"onCreateView");
        View view = inflater.inflate( R.layout.batt_est_fragment, container, false );
        return view;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onStart() {
        super.onStart();
        // Views are looked up on the hosting activity rather than on the fragment's own view, so
        // this needs the fragment layout already attached, which holds by onStart.
        PowerSaverActivity act = (PowerSaverActivity)getActivity();
        ((ListView)act.findViewById(R.id.be_list)).setAdapter(beAdapter);
        batteryImage = (BatteryBar) act.findViewById(R.id.battery_image);
        textTemp = ((TextView)act.findViewById(R.id.be_temprature));
        tempTextView = ((LinearLayout)act.findViewById(R.id.be_temprature_view));
        textVoltage = ((TextView)act.findViewById(R.id.be_voltage));
        textHealth = ((TextView)act.findViewById(R.id.be_health));
        textTech = ((TextView)act.findViewById(R.id.be_technology));
        textBattery = ((TextView)act.findViewById(R.id.be_remaiming_batt_value));
        textBatteryState = ((TextView)act.findViewById(R.id.be_remaiming_batt_text));
        graphIcon = ((ImageView)act.findViewById(R.id.be_graph_icon));
        graphIcon.setOnClickListener(this);

        // Asks the power management service to enter estimate mode, arg1 1 and arg2 0, so it
        // begins sending estimate data back to beData.
        if(act.isPmEnabled()) {
            if (BEF_DBG) Log.d(TAG,"onStart - pm is enabled");
            act.sendMsgtoPms(PowerManagementService.BE_ACTIVE_MODE, 1, 0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (BEF_DBG) Log.d(TAG, "onResume");
    }

    @Override
    public void onPause() {
        if (BEF_DBG) Log.d(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        if (BEF_DBG) Log.d(TAG, "onClick");
        if (v.equals(graphIcon)) {
            if (BEF_DBG)
                Log.d(TAG, "\t User clicked Graph Icon, isSystemApp: " + isSystemApp);
            // The first branch opens the platform's battery usage summary screen; the second opens
            // DischargeChart with the extra "from" set to 1.
            if (!isSystemApp) {
                Intent intentBatteryUsage = new Intent(
                        Intent.ACTION_POWER_USAGE_SUMMARY);
                startActivity(intentBatteryUsage);
            } else {
                Intent intent = new Intent(getActivity(), DischargeChart.class);
                intent.putExtra("from", 1);
                startActivity(intent);
            }
        }
    }

    @SuppressWarnings("deprecation")
    public void beData (final ArrayList<Integer> list) {
        if(BEF_DBG) Log.d(TAG,"beData, data received");
        PowerSaverActivity act = (PowerSaverActivity)getActivity();
        // The activity is null once the fragment is detached, so a late delivery from the service
        // is dropped.
        if(act != null) {
            // BaseAdapter.isEmpty is true when getCount returns 0; in either case a fresh adapter
            // is built and reattached to the list.
            if(beAdapter == null || beAdapter.isEmpty()) {
                beAdapter = new BeAdapter(act);
                ((ListView)act.findViewById(R.id.be_list)).setAdapter(beAdapter);
            }
            beAdapter.setBeValues(list);

            // Registering with a null receiver returns the last sticky battery broadcast without
            // subscribing, so each call gives a current snapshot.
            Intent batteryStatus = act.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int temp = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
            int voltage = batteryStatus.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
            int health = batteryStatus.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN);
            String technology = batteryStatus.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
            // A reading of 0 or below is taken as no sensor value, so the whole temperature row is
            // hidden.
            if (temp <= 0) {
                tempTextView.setVisibility(View.GONE);
            } else {
                tempTextView.setVisibility(View.VISIBLE);
            }
            // The temperature extra is in tenths of a degree and the voltage in millivolts, so 312
            // shows as "31.2 °C" and 3850 as "3.85 V".
            textTemp.setText(mRes.getString(R.string.be_value_saparator) + String.format("%.1f \u00b0C", (temp/10.0f)));
            textVoltage.setText(mRes.getString(R.string.be_value_saparator) + String.format("%.2f V", (voltage/1000.0f)));
            textHealth.setText(mRes.getString(R.string.be_value_saparator) + getHealthString(health));
            textTech.setText(mRes.getString(R.string.be_value_saparator) + technology);
            updateBatteryData(act.getApplicationContext(), batteryImage);

            // stop any running incremental update and show the current level directly
            mHandler.removeMessages(BE_UPDATE_INCREMENTAL);
            // Any nonzero EXTRA_PLUGGED value means a power source is attached, so the label
            // switches to the charging text.
            textBattery.setText(batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)+"%");
            textBatteryState.setText(batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0?R.string.pm_be_battery_charging:R.string.pm_be_battery_capacity);
        }
    }

    /**
     * Starts the count-up only when power management is enabled and the fragment still has an
     * activity.
     */
    public void onPageSelected () {
        if (BEF_DBG) Log.d(TAG, "onPageSelected");
        PowerSaverActivity act= (PowerSaverActivity) getActivity();
        if(act != null) {
            if (act.isPmEnabled()) {
                showBattIncremental();
            }
        }
    }

    private void showBattIncremental () {
        PowerSaverActivity act=(PowerSaverActivity)getActivity();
        if(act != null) {
            Intent batteryStatus = act.registerReceiver(null, new IntentFilter(
                    Intent.ACTION_BATTERY_CHANGED));

            mHandler.removeMessages(BE_UPDATE_INCREMENTAL);
            int remainingBattery = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            // Step size grows with the level so the count-up takes roughly the same time: 20%
            // steps by 1 (21 messages), 75% steps by 3 (0, 3, …, 72, then 75).
            if (remainingBattery < 30) {
                incrementBy = 1 ;
            } else if (remainingBattery < 60) {
                incrementBy = 2 ;
            } else {
                incrementBy = 3 ;
            }
            // arg1 is the value to show next, starting at 0, and arg2 is the target level.
            mHandler.sendMessage(Message.obtain(null, BE_UPDATE_INCREMENTAL, 0,
                    remainingBattery));

        }
    }

    /**
     * Counts textBattery up from 0 to the target level, one message per step; each message reposts
     * itself with arg1 raised by incrementBy.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case BE_UPDATE_INCREMENTAL:
                // With the view gone the message is dropped without reposting, which ends the
                // count-up.
                if (getView() != null) {
                    // Once arg1 reaches or overshoots the target, the exact target is written
                    // instead, so a step past it never shows; a 0% target shows "0%" at once.
                    if ( msg.arg1 < msg.arg2) {
                        textBattery.setText(msg.arg1+"%");
                        mHandler.sendMessageDelayed(Message.obtain(null, BE_UPDATE_INCREMENTAL,
                        msg.arg1 + incrementBy, msg.arg2), BE_REMAINING_UPDATE_TIMER);
                    } else {
                        textBattery.setText(msg.arg2+"%");
                    }
                }
                break;
            default:
                if(BEF_DBG) Log.d(TAG,"\t invalid message");
            }
        }

    };

    /**
     * Builds one row per estimate, with icon, label and formatted time all chosen by the data
     * index from mapPosition.
     */
    private class BeAdapter extends BaseAdapter {

        private ArrayList<Integer> beValues ;
        private LayoutInflater inflater;
        private Activity activity;

        /**
         * Seven zeros fill the list until data arrives; getTextFormat reads values only from a
         * list of exactly nine.
         */
        public BeAdapter (Activity activity) {
            this.activity = activity;
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            beValues = new ArrayList<Integer> ();
            beValues.add(0);
            beValues.add(0);
            beValues.add(0);
            beValues.add(0);
            beValues.add(0);
            beValues.add(0);
            beValues.add(0);
        }

/**
 * A null list is ignored and the previous values stay shown; a non-null list is held by reference,
 * not copied.
 */
public void setBeValues(ArrayList<Integer> beValues) {
    if (beValues != null) {
        this.beValues = beValues;
        notifyDataSetChanged ();
    }
}

/**
 * Rows: 4 on a tablet, 7 when the model is not in the LTE list (isStrArrContaining returns -1),
 * otherwise all 9.
 */
@Override
public int getCount() {
    // device type 101 shows a reduced list
    if (deviceType == Consts.TABLET) {
        return 4;
    } else if (Utils.isStrArrContaining(Consts.MODELS_LTE_SUPPORTED, Consts.DEVICE_MODEL) == -1) {
        return 7;
    } else {
        return 9;
    }
}

@Override
public Object getItem( int position ) {
    // The row position itself serves as the item and the id.
    return position;
}

@Override
public long getItemId( int position ) {
    return position;
}

/**
 * Reuses a recycled row when given one; the visible position is mapped to a data index before
 * filling icon, label and time.
 */
@Override
public View getView( int position, View convertView, ViewGroup parent ) {
    View v = convertView;
    if (v == null) {
        v = inflater.inflate( R.layout.be_row, null );
    }
    position = mapPosition(position);
    ((ImageView)v.findViewById(R.id.beIcon)).setImageResource(getIcon(position));
    ((TextView)v.findViewById(R.id.beName)).setText(getText(position));
    ((TextView)v.findViewById(R.id.beTime)).setText(getTextFormat(position));
    return v;
}

/**
 * Indexes 0–8 each pick one icon; any other value gets the app icon.
 */
private int getIcon (int position) {
    int id;
    switch (position) {
    case 0 :
        id = R.drawable.icon_2g_calling;
        break;
    case 1 :
        id = R.drawable.icon_3g_calling;
        break;
    case 2 :
        id = R.drawable.icon_4g_calling;
        break;
    case 3 :
        id = R.drawable.icon_wireless;
        break;
    case 4 :
        id = R.drawable.icon_3g_browsing;
        break;
    case 5 :
        id = R.drawable.icon_4g_browsing;
        break;
    case 6 :
        id = R.drawable.icon_audio;
        break;
    case 7 :
        id = R.drawable.icon_video_playing;
        break;
    case 8 :
        id = R.drawable.icon_standby;
        break;
    default:
        id = R.drawable.ic_xolo_pm;
    }
    return id;
}

/**
 * Index -1 and anything outside 0–8 both give the capacity label.
 */
private int getText (int position) {
    int id;
    switch (position) {
    case -1:
        id = R.string.pm_be_battery_capacity;
        break;
    case 0 :
        id = R.string.pm_be_calling_2g;
        break;
    case 1 :
        id = R.string.pm_be_calling_3g;
        break;
    case 2 :
        id = R.string.pm_be_calling_4g;
        break;
    case 3 :
        id = R.string.pm_be_browsing_wifi;
        break;
    case 4 :
        id = R.string.pm_be_browsing_3g;
        break;
    case 5 :
        id = R.string.pm_be_browsing_4g;
        break;
    case 6 :
        id = R.string.pm_be_playback_audio;
        break;
    case 7 :
        id = R.string.pm_be_playback_video;
        break;
    case 8 :
        id = R.string.pm_be_standby;
            break;
        default:
            id = R.string.pm_be_battery_capacity;
    }
    return id;
}

/**
 * Values are minutes and are shown as hours and minutes, so 135 gives 2 and 15; when the list does
 * not hold exactly nine values every row shows 0.
 */
private String getTextFormat (int position) {
    int value = 0;
    if(beValues.size() == 9) {
    value = beValues.get(position);
}
String toDisplay;

        switch (position) {
    case -1:
        toDisplay = getResources().getString( R.string.pm_be_show_capacity, value ) ;
        break;
    default :
        toDisplay = getResources().getString( R.string.pm_be_show_time, (value/60), ( value % 60 ) );
        break;
}
return toDisplay;
}

/**
 * Turns a visible row into a data index 0–8 for getIcon, getText and getTextFormat. Without LTE,
 * rows 0–6 map to 0,1,3,4,6,7,8, leaving out the 4G indexes 2 and 5. With deviceType 101 (a tablet
 * without a phone radio), rows 0–3 map to 3,6,7,8.
 */
private int mapPosition (int position) {
    // These conditions mirror getCount, so each visible row count maps onto its own set of
    // indexes.
    if (deviceType != Consts.TABLET && Utils.isStrArrContaining(Consts.MODELS_LTE_SUPPORTED, Consts.DEVICE_MODEL) == -1) {
        switch (position) {
            case 2:
                position = 3;
                break;
            case 3:
                position = 4;
                break;
            case 4:
                position = 6;
                break;
            case 5:
                position = 7;
                break;
            case 6:
                position = 8;
                break;
            default:
                break;
        }
    } else if (deviceType == Consts.TABLET) {
        switch (position) {
            case 0:
                position = 3;
                break;
            case 1:
                position = 6;
                break;
            case 2:
                position = 7;
                break;
            case 3:
                position = 8;
                break;
            default:
                break;
        }
    }
    return position;
}

    }

    /**
     * Only acts while the fragment has a view; on enabling it both requests estimate mode and
     * replays the count-up.
     */
    public void handleStateChange (boolean pmEnabled) {
        View view = getView();
        if (view != null) {
            if(pmEnabled) {
                if (BEF_DBG) Log.d(TAG,"handleStateChange - pm is enabled");
                PowerSaverActivity act=(PowerSaverActivity)getActivity();
                act.sendMsgtoPms(PowerManagementService.BE_ACTIVE_MODE, 1, 0);
                showBattIncremental();
            }
        }
    }

    /**
     * Converts the platform health code to display text; unspecified failure and unknown codes
     * both give "Unknown".
     */
    private String getHealthString(int batteryHealth) {
        String health = "Unknown";
        switch(batteryHealth){
        case BatteryManager.BATTERY_HEALTH_COLD:
            health = "Cold";
            break;
        case BatteryManager.BATTERY_HEALTH_DEAD:
            health = "Dead";
            break;
        case BatteryManager.BATTERY_HEALTH_GOOD:
            health = "Good";
            break;
        case BatteryManager.BATTERY_HEALTH_OVERHEAT:
            health = "Over-heat";
            break;
        case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
            health = "Over voltage";
            break;
        case BatteryManager.BATTERY_HEALTH_UNKNOWN:
            health = "Unknown";
            break;
        case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
        default:
            health = "Unknown";
        }
        return health;
    }

    /**
     * Reads level and plug state from the sticky battery broadcast and passes them to the bar,
     * which redraws itself.
     */
    private void updateBatteryData (Context c, BatteryBar bImage) {
        Intent batt = c.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batt.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int plugged = batt.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        bImage.updateBar(level, plugged);
    }
}
