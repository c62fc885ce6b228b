/*
 * Shows four settings rows, for sync frequency, night mode, low battery mode and restore, each
 * opening a dialog whose result is sent to the power management service through the hosting
 * PowerSaverActivity. onStart binds the rows, fills icon, title and status from shared preferences
 * through updateUIFor and, if power management is on, asks the service for the low-battery-mode
 * state. settingsData takes a reported mode and updates the restore row. Each row's tag holds its
 * SF_ index, which the shared click listener hands to updateOnClick to choose the dialog.
 * isLowBattModeActive is shared by the restore row, the restore dialog and the low-battery dialog
 * callback.
 */
package com.melrarex.XoloPm;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class SettingsFragment extends Fragment {

    private Resources res;

    private LinearLayout vSyncFreq;
    private LinearLayout vNightMode;
    private LinearLayout vLowBat;
    private LinearLayout vRestore;

    private SharedPreferences sp;

    /**
     * Keys into the default shared preferences, read by updateUIFor, updateOnClick and the
     * low-battery analytics call.
     */
    public static final String NMCB_PREF = "nightmode_checkbox";
    public static final String NMSTART_PREF = "nightmode_start_time";
    public static final String NMEND_PREF = "nightmode_end_time";
    public final static String KEY_TOGGLE_SYNC_FREQ = "toggle_sync_frequency";
    public static final String KEY_SYNC_FREQ = "sync_frequency";
    public static final String KEY_ANALYTICS = "pm_analytics";
    public static final String KEY_TOGGLE_MOBILE_DATA = "toggle_mobile_data";
    public static final String KEY_TOGGLE_POWER_MANAGEMENT = "toggle_powermanagement";

    public static final String KEY_BATTERY_THRESHOLD = "low_battery_threshold";
    public static final String KEY_LB_EXCLUDE_BT = "lb_exclue_bt_";
    public static final String KEY_TOGGLE_BATTERY = "toggle_battery";

    public static final int SF_SERVICE_HANDLER = 0x0;

    /**
     * Row indices, stored as view tags and used as switch cases in updateOnClick and updateUIFor;
     * SF_NUM_SETTINGS counts the four rows.
     */
    public static final int SF_SYNC_FREQUENCY = 0x0;
    public static final int SF_NIGHT_MODE = 0x1;
    public static final int SF_LOW_BATTERY = 0x2;
    public static final int SF_RESTORE_RADIOS = 0x3;
    public static final int SF_NUM_SETTINGS = 4;
    /**
     * Reset to false in each onCreate, set by settingsData, cleared by the restore and low-battery
     * callbacks, and read whenever the restore row or restore dialog is built.
     */
    boolean isLowBattModeActive;

    private String TAG = "Xpm-s-frag";
    private boolean SF_DBG = false;

    public static final String PM_STATUS = "pm_status_due_to_exceptions_1";
    public static final boolean PM_FALSE = false;
    public static final boolean PM_TRUE = true;
    public static final int PF_MANAGE = 0x05;
    public static final int PSA_LAUNCH = 6;
    public static final int PSA_ENABLE = 4;
    public static final int DC_LAUNCH = 7;

    ArrayList<View> mViewArray;

    public SettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (SF_DBG) Log.d(TAG,"onCreate");
        isLowBattModeActive = false;
        // Cached once for the fragment's life and used by updateUIFor, settingsData and every
        // dialog callback.
        res = getActivity().getResources();
        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.settings_fragment, container, false);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG,"onDestroy");
    }

    @Override
    public void onStart() {
        super.onStart();
        if (SF_DBG) Log.d(TAG, "onStart");

        // Rows are rebuilt on every start, so they re-read preferences each time the fragment
        // becomes visible. The casts below mean the host activity must be a PowerSaverActivity or
        // a ClassCastException is thrown.
        setSettingViews();
        
        boolean isPmEnabled = ((PowerSaverActivity)getActivity()).isPmEnabled();
        // With power management off no request is sent, and the restore row keeps the status
        // updateUIFor gave it.
        if (isPmEnabled) {
            if (SF_DBG) Log.d(TAG, "onStart - pm is enabled");
            ((PowerSaverActivity)getActivity()).sendMsgtoPms(PowerManagementService.SEND_LOW_BATT_MODE_STATE,0,0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(SF_DBG) Log.d(TAG,"onResume");
        
    }

    @Override
    public void onPause() {
        if (SF_DBG) Log.d(TAG,"onPause");
        super.onPause();
    }

    @Override
    public void onStop() {
        if(SF_DBG)  Log.d(TAG,"onStop");
         super.onStop();
    }

    private void setSettingViews() {
        if (SF_DBG) Log.d(TAG, "setTableViews");
        // Each row follows the same four steps: find it, fill it from preferences, tag it with its
        // index and attach the shared listener. The tag must be an Integer because the listener
        // unboxes it.
        vSyncFreq = (LinearLayout) getView().findViewById(R.id.sf_sync_freq);
        updateUIFor(SF_SYNC_FREQUENCY, vSyncFreq);
        vSyncFreq.setTag(Integer.valueOf(SF_SYNC_FREQUENCY));
        vSyncFreq.setOnClickListener(mOnClickListener);

        vNightMode = (LinearLayout) getView().findViewById(R.id.sf_night_mode);
        updateUIFor(SF_NIGHT_MODE, vNightMode);
        vNightMode.setTag(Integer.valueOf(SF_NIGHT_MODE));
        vNightMode.setOnClickListener(mOnClickListener);

        vLowBat = (LinearLayout) getView().findViewById(R.id.sf_low_bat);
        updateUIFor(SF_LOW_BATTERY, vLowBat);
        vLowBat.setTag(Integer.valueOf(SF_LOW_BATTERY));
        vLowBat.setOnClickListener(mOnClickListener);

        vRestore = (LinearLayout) getView().findViewById(R.id.sf_restore);
        updateUIFor(SF_RESTORE_RADIOS, vRestore);
        vRestore.setTag(Integer.valueOf(SF_RESTORE_RADIOS));
        vRestore.setOnClickListener(mOnClickListener);
    }

    public void handleStateChange(boolean isPmEnabled) {
        View v = getView();
        // Without a view nothing is sent. Only enabling asks the service again for the
        // low-battery-mode state; disabling leaves the rows as they are.
        if (v != null) {
            if (isPmEnabled) ((PowerSaverActivity)getActivity()).sendMsgtoPms(PowerManagementService.SEND_LOW_BATT_MODE_STATE, 0, 0);
        }
    }

    public void settingsData(boolean mode) {
        if (SF_DBG) Log.d(TAG, "settingsData, data received");

        // The mode is stored only while the view exists, so a value reported without a view is
        // dropped and the flag keeps its old value.
        if (getView() != null) {   //if frag visible update ui data for settings comming from service
            isLowBattModeActive = mode;
            String strRadio = null;
            if (isLowBattModeActive) {
                strRadio = res.getString(R.string.activated);
            } else {
                strRadio = res.getString(R.string.disabled);
            }
            ((TextView)vRestore.findViewById(R.id.si_status)).setText(strRadio);
        }
    }

    /**
     * Finds the key's index in the values array and returns the title at the same index, so the
     * two arrays must stay parallel and equally ordered. A key that matches nothing falls back to
     * the second title.
     */
    private String getStringForSyncFreq(String key) { //got the string for sync freq from preference
        if (SF_DBG) Log.d(TAG, "getStringForSyncFreq");
        Resources res = getActivity().getResources();
        String[] mRadioValues = res.getStringArray(R.array.sync_frequency_values);
        String[] mRadioTitles = res.getStringArray(R.array.sync_frequency_entries);
        int i = 0;

        for (String value : mRadioValues) {
            if (key.equals(value)) {
                return mRadioTitles[i];
            }
            i++;
        }
        return mRadioTitles[1];
    }

    private void updateOnClick(View v, int Position, boolean viewclicked) {
        if (SF_DBG) Log.d(TAG, "updateOnClick, position: " + Position + ", isViewClicked: " + viewclicked);
        switch (Position) {
            case SF_SYNC_FREQUENCY:
                if (SF_DBG) Log.d(TAG, "\t\tSync Frequency");
                // The stored interval is kept as a string; with nothing stored,
                // PMS_FALLBACK_SYNC_INTERVAL is used as text.
                String syncFreq = sp.getString(KEY_SYNC_FREQ, String
                        .valueOf(PowerManagementService.PMS_FALLBACK_SYNC_INTERVAL));
                String[] mRadioValues = res.getStringArray(R.array.sync_frequency_values);
                int i = 0;
               
                int checked = 0;
                // from syncfreq string->value determine checkedbox
                // position
                for (i = 0; i < mRadioValues.length; i++) {
                    if (syncFreq.equals(mRadioValues[i])) {
                        break;
                    }
                }
                checked = i;

                if (SF_DBG) Log.d(TAG, "\t\t current value: " + checked);
                // The dialog calls this override when the user confirms. It updates the row, sends
                // SYNC_FREQ with the interval and checked flag, then logs an analytics event.
                AlertDialog sfDialog = new SyncFreqDialog(getActivity(), null) {
                    public void notifyValuesChanged(boolean isChecked, int syncFreqInterval, String title) {
                        ((TextView)vSyncFreq.findViewById(R.id.si_status)).setText(
                                isChecked ? title : res.getString(R.string.disabled));
                        ((PowerSaverActivity) getActivity()).sendMsgtoPms(
                                PowerManagementService.SYNC_FREQ,
                                syncFreqInterval,
                                isChecked ? 1 : 0);
                        ((PowerSaverActivity) getActivity()).
                                gaEvent(0, syncFreqInterval, isChecked ? 1 : 0);
                    }
                };
                sfDialog.show();
                break;

            case SF_NIGHT_MODE:
                if (SF_DBG) Log.d(TAG, "\tNight mode");
                // The row shows the setTime string supplied by the dialog instead of recomputing
                // it from preferences, and the analytics event carries category 1 with the enabled
                // flag.
                AlertDialog nmDialog = new NmDialog(getActivity(), null) {
                    // executed when "set" is pressed in nightmode dialog
                    public void notifyValuesChanged(boolean nmEnabled, int startTimeInMin,
                                                    int endTimeInMin, String setTime) {
                        if (SF_DBG) Log.d(TAG, "notifyValuesChanged");
                        ((PowerSaverActivity) getActivity()).sendMsgtoPms(
                                PowerManagementService.NIGHT_MODE,
                                startTimeInMin,
                                endTimeInMin,
                                nmEnabled ? PowerManagementService.ENABLE : PowerManagementService.DISABLE);
                        ((TextView) vNightMode.findViewById(R.id.si_status)).setText(setTime);
                        ((PowerSaverActivity) getActivity()).
                                gaEvent(1, nmEnabled ? 1:0, 0);
                    }
                };
                nmDialog.show();
                break;

            case SF_LOW_BATTERY:
                if (SF_DBG) Log.d(TAG, "\t\tLow Battery Mode");
                AlertDialog lbDialog = new LowBatteryDialog(getActivity(), null) {
                    public void notifyValuesChanged( int lbState, int boolbtexcl, int lbThres) {
                        if (SF_DBG) Log.d(TAG, "notifyValuesChanged");
                        // lbState -1 means unchanged, 1 means enabled, and any other value means
                        // disabled, which also clears the mode flag and redraws the restore row as
                        // disabled.
                        if (lbState != -1) { //if changed
                            int status;
                            if(lbState==1) {
                                status = R.string.enabled;
                            } else {
                                status = R.string.disabled;
                                isLowBattModeActive = false;  //reset the low battery mode...
                                updateUIFor(SF_RESTORE_RADIOS, vRestore);
                            }
                            ((TextView) vLowBat.findViewById(R.id.si_status)).setText(status);
                        } else {
                            if (SF_DBG) Log.d(TAG, "\t low battery mode state not changed");
                        }
                        ((PowerSaverActivity)getActivity()). sendMsgtoPms(
                                PowerManagementService.LOW_BATTERY,
                                lbState, //bool
                                lbThres, //int
                                boolbtexcl == -1 ? PowerManagementService.NO_CHANGE : (boolbtexcl==1) ?
                                        PowerManagementService.ENABLE:PowerManagementService.DISABLE);//string
                        ((PowerSaverActivity) getActivity()).gaEvent(
                                2,
                                sp.getBoolean(KEY_TOGGLE_BATTERY,true)?1:0,
                                sp.getBoolean(KEY_LB_EXCLUDE_BT,true)?1:0,
                                sp.getInt(KEY_BATTERY_THRESHOLD,15));
                    }
                };
                lbDialog.show();
                break;

            case SF_RESTORE_RADIOS:
                if (SF_DBG) Log.d(TAG, "\tChange radios state");
                // The flag is passed at click time, so the dialog shows the warning or the restore
                // offer according to the last known state.
                AlertDialog rsDialog = new RestoreDialog(getActivity(), null, isLowBattModeActive) {
                    // executed when "restore" is pressed in restore dialog
                    public void notifyValuesChanged() {
                        if (SF_DBG) Log.d(TAG, "RestoreDialog, notifyValuesChanged");
                        // The flag is cleared locally before LOW_BATTERY_RESTORE goes out, so the row
                        // shows disabled even before the service replies.
                        isLowBattModeActive = false;
                        ((PowerSaverActivity) getActivity())
                                .sendMsgtoPms(
                                        PowerManagementService.LOW_BATTERY_RESTORE,
                                        0,
                                        0);
                        ((PowerSaverActivity) getActivity()).
                                gaEvent(3, 1, 0);
                        ((TextView) vRestore.findViewById(R.id.si_status)).setText(res.getString(R.string.disabled));
                    }
                };
                rsDialog.show();
                break;

            default:
                // A tag outside the four row indices only logs and opens nothing.
                if (SF_DBG) Log.d(TAG, "\t\tinvalid position");
        }
    } // updateOnClick

    // listener for "view"
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            if (SF_DBG) Log.d(TAG, "view.onClick");
            // Every row bound in setSettingViews carries an Integer tag, so the cast and unboxing
            // hold for those rows.
            int pos = ((Integer) v.getTag()).intValue();
            updateOnClick(v, pos, true);
        }

    };

    private void updateUIFor(int settingItem, View v) { //update according to pref
        if (SF_DBG) Log.d(TAG, "updateUIFor, position: " + settingItem);
        // These fallbacks show only for an index outside the four cases: launcher icon, app name
        // and a blank status.
        int icon = R.drawable.ic_launcher;
        int title = R.string.app_name;
        String summ = " ";
        switch (settingItem) {
            case SF_SYNC_FREQUENCY:
                icon = R.drawable.icon_sync_freq_scaled;
                title = R.string.sync_frequency_title;
                // The chosen interval is shown only when syncing is toggled on; otherwise the row
                // reads disabled whatever interval is stored.
                if (sp.getBoolean(KEY_TOGGLE_SYNC_FREQ, false)) {
                    String syncFreq = sp.getString(KEY_SYNC_FREQ, String.valueOf(PowerManagementService.PMS_FALLBACK_SYNC_INTERVAL));
                    summ = getStringForSyncFreq(syncFreq);
                } else {
                    summ = res.getString(R.string.disabled);
                }
                break;

            case SF_NIGHT_MODE:      // nightmode checkboxgroup
                icon = R.drawable.icon_sleep_night_mode_scaled;
                title = R.string.pm_night_mode_title;
                summ = res.getString(R.string.disabled);
                if (sp.getBoolean(NMCB_PREF, false)) { // if nightmode is ON
                    int start = sp.getInt(NMSTART_PREF, -1);
                    // -1 marks a missing time, so the service defaults take its place before the
                    // summary is formatted.
                    if (start == -1) {
                        start = PowerManagementService.DEFAULT_START_TIME;
                    }
                    int end = sp.getInt(NMEND_PREF, -1);
                    if (end == -1) {
                        end = PowerManagementService.DEFAULT_STOP_TIME;
                    }
                    summ = NmDialog.formatSummaryStr(start, end);
                }
                break;

            case SF_LOW_BATTERY:
                icon = R.drawable.icon_low_bat_mode_scaled;
                title = R.string.pm_battery_quick_toggle_title;
                if (sp.getBoolean(KEY_TOGGLE_BATTERY, false)) {
                    summ = res.getString(R.string.enabled);
                } else {
                    summ = res.getString(R.string.disabled);
                }
                break;

            case SF_RESTORE_RADIOS:
                icon = R.drawable.icon_restore_all_scaled;
                title = R.string.pm_restore_settings;
                // This row's status comes from the in-memory flag, not from preferences, so after
                // onCreate it reads disabled until settingsData reports an active mode.
                if (isLowBattModeActive) {
                    summ = res.getString(R.string.activated);
                } else {
                    summ = res.getString(R.string.disabled);
                }
                break;

            default:
                break;
        }
        // set variable for ui
        ((ImageView) v.findViewById(R.id.si_icon)).setImageResource(icon);
        ((TextView) v.findViewById(R.id.si_title)).setText(title);
        ((TextView) v.findViewById(R.id.si_status)).setText(summ);
    } // updateUIFor
}
