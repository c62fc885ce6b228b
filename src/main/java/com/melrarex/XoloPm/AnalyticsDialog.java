/*
 * Lets the user turn analytics on or off with a switch that is backed by the boolean preference
 * pm_analytics in the default shared preferences. onCreate copies the stored value into the
 * switch, and onClick writes it back only when OK is pressed. Toggling the switch and then leaving
 * by any other route keeps the old value. Tablets get a larger window from the constructor.
 */
package com.melrarex.XoloPm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;

/**
 * This class brings up the analytics dialog
 */
public class AnalyticsDialog extends AlertDialog implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private String Tag = "Xpm-anly";
    private boolean AD_DBG = false;

    private Button buttonOk;
    private Switch enableAn;
    private SharedPreferences sp;

    public AnalyticsDialog(Context context, AttributeSet attributeSet) {
        super(context);
        String deviceType = Utils.getDeviceType();

        if(AD_DBG) Log.i(Tag, "findDeviceTypeAndCleanListeners: type=" + deviceType);

        if(deviceType != null && deviceType.equalsIgnoreCase(Consts.DEVICE_TABLET)){
            DisplayMetrics metrics = new DisplayMetrics();
            getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // size the dialog from the screen metrics
            int height = metrics.heightPixels;
            int width = metrics.widthPixels;
            // Width is screen width minus 60 px and height is half the screen height.
            getWindow().setLayout(width-60,height/2);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_analytics);
        buttonOk = (Button)findViewById(R.id.ok);

        enableAn = (Switch)findViewById(R.id.an_enable);

        // add listeners
        buttonOk.setOnClickListener(this);
        enableAn.setOnCheckedChangeListener(this);

        sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        // A missing key reads as true, so analytics counts as enabled until the user saves
        // otherwise.
        boolean pref = sp.getBoolean("pm_analytics", true);

        // The listener is attached above, so setting the switch here can already reach
        // onCheckedChanged.
        if(pref){
            enableAn.setChecked(true);
        }else{
           enableAn.setChecked(false);
        }
    }

    public void notifyValuesChanged(boolean val){
        if(AD_DBG) Log.d(Tag,"notifyValuesChanged");
    }

    @Override
    public void onClick(View view) {
        if(AD_DBG) Log.d(Tag,"onClick");
        // Only OK saves, and the save uses sp, which is assigned in onCreate, so this path relies
        // on onCreate having run.
        if(view.equals(buttonOk)){
            if(AD_DBG) Log.d(Tag, "\tuser pressed ok");
            // notify
            sp.edit().putBoolean("pm_analytics", enableAn.isChecked()).commit();
            // This currently only logs when AD_DBG is set.
            notifyValuesChanged(enableAn.isChecked());
        }
        // dismiss runs after every click, whether or not anything was saved.
        dismiss();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        if(AD_DBG) Log.d(Tag,"onCheckedChanged");
        if(compoundButton.equals(enableAn)){
        }
    }
}
