/*
 * Dialog that edits three low-battery settings kept in the default shared preferences: an enable
 * switch, an exclude-Bluetooth switch that can only be used while the enable switch is on, and a
 * threshold picked from four image buttons. onCreate reads the stored values, keeps copies of them
 * and highlights the stored threshold. Taps on the images change only the pending threshold.
 * Pressing OK writes all three values in one commit, then compares them with the copies to build
 * change codes for notifyValuesChanged before dismissing. Cancel dismisses without writing
 * anything.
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
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;

public class LowBatteryDialog extends AlertDialog implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    private String Tag = "Xpm-lbd";
    private boolean LBD_DBG = false;

    private Switch enableLB;
    private Switch excludeBT;
    private Button buttonOk;
    private Button buttonCancel;
    private ImageView percent15;
    private ImageView percent25;
    private ImageView percent35;
    private ImageView percent50;

    /**
     * State of the two switches when the dialog was built; onClick compares these with the current
     * switch states to tell whether OK changed anything.
     */
    private boolean lowBatteryPrev;
    private boolean excludeBtPrev;
    private SharedPreferences sp;

    /**
     * Threshold stored in preferences when onCreate ran, kept so OK can tell whether the pending
     * choice differs from it.
     */
    private int LOW_BATTERY_THRESHOLD_LEVEL = Consts.LOW_BATTERY_THRESHOLD_LEVEL_15;
    /**
     * Pending threshold chosen by the image taps; it is saved on OK and then reused as a change
     * code, where -1 means unchanged.
     */
    private int mLowBatThresholdNew = 0;

    public LowBatteryDialog(Context context, AttributeSet attrs) {
        super(context);

		String deviceType = Utils.getDeviceType();
        if(LBD_DBG)       
            Log.i(Tag,"findDeviceTypeAndCleanListeners: type="+deviceType);
			
		// On tablets the window is laid out as (width = display width - 60 px, height = half the
		// display height). For example, a display of 800x1280 gives a 740 x 640 window.
		if(deviceType!=null && deviceType.equalsIgnoreCase(Consts.DEVICE_TABLET))
		{
			DisplayMetrics dm = new DisplayMetrics();
			Display display = getWindow().getWindowManager().getDefaultDisplay();
			display.getMetrics(dm);
			int height  = dm.heightPixels;
			int width   = dm.widthPixels;
			getWindow().setLayout(width-60, height / 2);
		}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_low_batt);

        this.percent15 = (ImageView)findViewById(R.id.percent_15);
        this.percent25 = (ImageView)findViewById(R.id.percent_25);
        this.percent35 = (ImageView)findViewById(R.id.percent_35);
        this.percent50 = (ImageView)findViewById(R.id.percent_50);

        this.percent15.setOnClickListener(this);
        this.percent25.setOnClickListener(this);
        this.percent35.setOnClickListener(this);
        this.percent50.setOnClickListener(this);

        this.enableLB  = (Switch) findViewById(R.id.lb_enable);
        this.excludeBT  = (Switch) findViewById(R.id.exclude_bt);

        this.buttonOk     = (Button)findViewById(R.id.ok);
        this.buttonCancel = (Button)findViewById(R.id.cancel);

        this.sp = PreferenceManager.getDefaultSharedPreferences(getContext());

        // read params
        if(this.sp.getBoolean("toggle_battery", false) == true){
            this.enableLB.setChecked(true);
            this.lowBatteryPrev = true;
        }
        else{
            this.enableLB.setChecked(false);
            this.lowBatteryPrev = false;
        }

        if(this.sp.getBoolean("lb_exclue_bt_", false)){
            this.excludeBT.setChecked(true);
            this.excludeBtPrev = true;
        }
        else{
            this.excludeBT.setChecked(false);
            this.excludeBtPrev = false;
        }

        // The switch listeners are not attached yet, so the exclude switch's enabled state has to
        // be derived here from the stored enable flag.
        if (this.enableLB.isChecked())
            this.excludeBT.setEnabled(true);
        else
            this.excludeBT.setEnabled(false);

        // Listeners are attached only after the stored states are applied, so loading them is not
        // treated as a user change.
        this.enableLB.setOnCheckedChangeListener(this);
        this.excludeBT.setOnCheckedChangeListener(this);
        this.buttonOk.setOnClickListener(this);
        this.buttonCancel.setOnClickListener(this);

        // An absent key yields the 15 percent level. A stored value that matches none of the four
        // levels leaves every image at its layout default, because changeSelectedThreshold has no
        // default case.
        this.LOW_BATTERY_THRESHOLD_LEVEL = this.sp.getInt("low_battery_threshold", Consts.LOW_BATTERY_THRESHOLD_LEVEL_15);
        this.mLowBatThresholdNew = this.LOW_BATTERY_THRESHOLD_LEVEL;
        changeSelectedThreshold(this.mLowBatThresholdNew);
    }

    public void notifyValuesChanged(int newLowBatValue, int newExcludeBTValue,
                                    int newThreshold) {
        if(LBD_DBG)
            Log.d(Tag,"notifyValuesChanged");
    }

    /**
     * Only the enable switch drives anything here: turning it off greys out the exclude switch but
     * keeps its checked state, and that state is still saved on OK.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (LBD_DBG)
            Log.d(Tag, "NM button is checked: " + isChecked);

        if (this.enableLB.equals(buttonView)) {
            if (isChecked)
                this.excludeBT.setEnabled(true);
            else
                this.excludeBT.setEnabled(false);
        }
    }

    /**
     * Writes the enable flag, the exclude flag and newVal together in one synchronous commit, so
     * the three keys change as a set.
     */
    private void saveLowBatteryParams(int newVal){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext()
                .getApplicationContext());

        if(LBD_DBG)
            Log.d(Tag, "saveLowBatteryParams");

        prefs.edit().putBoolean("toggle_battery", this.enableLB.isChecked())
                .putBoolean("lb_exclue_bt_", this.excludeBT.isChecked())
                .putInt("low_battery_threshold", newVal).commit();
    }

    @Override
    public void onClick(View view) {
        if(LBD_DBG)
            Log.d(Tag, "onClick");

        // The four images change only the pending threshold and its highlight; nothing is stored
        // until OK is pressed.
        if(view.equals(this.percent15)) {
            this.mLowBatThresholdNew = Consts.LOW_BATTERY_THRESHOLD_LEVEL_15;
            changeSelectedThreshold(this.mLowBatThresholdNew);
        } else if(view.equals(this.percent25)) {
            this.mLowBatThresholdNew = Consts.LOW_BATTERY_THRESHOLD_LEVEL_25;
            changeSelectedThreshold(this.mLowBatThresholdNew);
        } else if(view.equals(this.percent35)) {
            this.mLowBatThresholdNew = Consts.LOW_BATTERY_THRESHOLD_LEVEL_35;
            changeSelectedThreshold(this.mLowBatThresholdNew);
        } else if(view.equals(this.percent50)) {
            this.mLowBatThresholdNew = Consts.LOW_BATTERY_THRESHOLD_LEVEL_50;
            changeSelectedThreshold(this.mLowBatThresholdNew);
        } else if(view.equals(this.buttonOk)) {
            if(LBD_DBG)
                Log.d(Tag, "\tuser pressed ok");

            // Saving comes before the change codes are built, because the code below may overwrite
            // mLowBatThresholdNew with -1; reversing the order would store -1 as the threshold.
            saveLowBatteryParams(this.mLowBatThresholdNew);

            int changedLowBatValue;
            int changedExcludeBtValue;

            // Each change code is -1 for unchanged, 1 for now on and 0 for now off.
            if(this.lowBatteryPrev == this.enableLB.isChecked())
                changedLowBatValue = -1;
            else {
                if(this.enableLB.isChecked())
                    changedLowBatValue = 1;
                else
                    changedLowBatValue = 0;
            }

            // When the enable flag is unchanged, the exclude flag and the threshold are reported
            // only if they differ from their values at open. For example, enabled before and
            // after, exclude turned from off to on, and threshold 15 kept gives (-1, 1, -1).
            if (changedLowBatValue == -1) {
                if (this.excludeBtPrev == this.excludeBT.isChecked())
                    changedExcludeBtValue = -1;
                else
                {
                    if (this.excludeBT.isChecked())
                        changedExcludeBtValue = 1;
                    else
                        changedExcludeBtValue = 0;
                }

                if (this.LOW_BATTERY_THRESHOLD_LEVEL == this.mLowBatThresholdNew)
                    this.mLowBatThresholdNew = -1;
            }
            else {
                // When the enable flag flipped, the exclude flag is reported as its current state
                // and the threshold as chosen, even if neither differs from its value at open.
                if (this.excludeBT.isChecked())
                    changedExcludeBtValue = 1;
                else
                    changedExcludeBtValue = 0;
            }

            notifyValuesChanged(changedLowBatValue, changedExcludeBtValue, this.mLowBatThresholdNew);

            dismiss();
        } else if(view.equals(this.buttonCancel)) {
            dismiss();
        }
    }

    /**
     * Sets exactly one of the four images to its on drawable and the other three to off; a value
     * outside the four levels changes none of them.
     */
    private void changeSelectedThreshold(int threshold) {
        if(LBD_DBG)
            Log.d(Tag, "changeSelectedThreshold, thresholdLevel: " + threshold);

        switch (threshold) {
            case Consts.LOW_BATTERY_THRESHOLD_LEVEL_15:
                this.percent15.setImageResource(R.drawable.icon_lb_threshold_15_on);
                this.percent25.setImageResource(R.drawable.icon_lb_threshold_25_off);
                this.percent35.setImageResource(R.drawable.icon_lb_threshold_35_off);
                this.percent50.setImageResource(R.drawable.icon_lb_threshold_50_off);
                break;
            case Consts.LOW_BATTERY_THRESHOLD_LEVEL_25:
                this.percent15.setImageResource(R.drawable.icon_lb_threshold_15_off);
                this.percent25.setImageResource(R.drawable.icon_lb_threshold_25_on);
                this.percent35.setImageResource(R.drawable.icon_lb_threshold_35_off);
                this.percent50.setImageResource(R.drawable.icon_lb_threshold_50_off);
                break;
            case Consts.LOW_BATTERY_THRESHOLD_LEVEL_35:
                this.percent15.setImageResource(R.drawable.icon_lb_threshold_15_off);
                this.percent25.setImageResource(R.drawable.icon_lb_threshold_25_off);
                this.percent35.setImageResource(R.drawable.icon_lb_threshold_35_on);
                this.percent50.setImageResource(R.drawable.icon_lb_threshold_50_off);
                break;
            case Consts.LOW_BATTERY_THRESHOLD_LEVEL_50:
                this.percent15.setImageResource(R.drawable.icon_lb_threshold_15_off);
                this.percent25.setImageResource(R.drawable.icon_lb_threshold_25_off);
                this.percent35.setImageResource(R.drawable.icon_lb_threshold_35_off);
                this.percent50.setImageResource(R.drawable.icon_lb_threshold_50_on);
                break;
        }
    }
}
