/*
 * Dialog that sets a night-mode time window and an on/off switch. Times are kept as minutes after
 * midnight in startMin and stopMin, while the two-thumb bar works on an axis that starts at 18:00,
 * so values are converted both ways with mapTime24to18 and mapTime18to24. onCreate loads the
 * stored window and switch state. Dragging a thumb rewrites one end of the window and the time
 * text, and the switch shows or hides the bar. OK writes the window and flag to the default
 * preferences, asks the bar to save its own state and passes the new values to
 * notifyValuesChanged; any click dismisses the dialog.
 */
package com.melrarex.XoloPm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Messenger;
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
import android.widget.TextView;

public class NmDialog extends AlertDialog implements ThumbSeekbar.ThumbSeekbarChangeListener,
        CompoundButton.OnCheckedChangeListener, View.OnClickListener {


    private String Tag = "Xpm-nmd";
    private boolean NMD_DBG = false;

    static public final String NMCB_PREF = "nightmode_checkbox";
    private static final String NMSTART_PREF = "nightmode_start_time";
    private static final String NMEND_PREF = "nightmode_end_time";

    /**
     * Static, so the single messenger set through setMessenger is shared by every instance.
     */
    static Messenger mServiceMsgr;

    private ThumbSeekbar mBar;
    private Switch cb;
    private TextView mTime;
    private TextView mTimeText;
    private ImageView mTimeStrip;
    private Button buttonOk;
    private Button buttonCancel;


    /**
     * Window ends in minutes after midnight, 0 to 1439; getSummary also reads both being 0 as not
     * yet loaded.
     */
    private int startMin = 0;
    private int stopMin = 0;
    private boolean mChecked = true;


    public static void setMessenger(Messenger messenger) {
        NmDialog.mServiceMsgr = messenger;
    }

    public NmDialog(Context context, AttributeSet attrs) {
        super(context);

        // Getting the animation
        getWindow().getAttributes().windowAnimations = R.style.PmDialogAnimation;

		String deviceType = Utils.getDeviceType();
        if(NMD_DBG)       
            Log.i(Tag,"findDeviceTypeAndCleanListeners: type="+deviceType);
			
		// Tablet sizing is the same as in LowBatteryDialog: width is display width minus 60 px,
		// height is half the display height.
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
    protected void onCreate(android.os.Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.nightmode_layout);

        mBar = (ThumbSeekbar) this.findViewById(R.id.thumb);
        mBar.setThumbSeekbarChangeListener(this);
        // Alpha 0 draws the bar fully transparent.
        mBar.setAlpha(0);
        cb = (Switch) findViewById(R.id.nm);
        cb.setOnCheckedChangeListener(this);
        mTime = (TextView) this.findViewById(R.id.nmtime);
        mTimeText = (TextView) this.findViewById(R.id.nm_summary2);
        mTimeStrip = (ImageView) this.findViewById(R.id.timeStrip);

        buttonOk     = (Button)findViewById(R.id.ok);
        buttonCancel = (Button)findViewById(R.id.cancel);

        loadNightModeParams();
        // Calls the bar callback directly so that mTime shows the loaded window before any drag;
        // what thumb number 0 matches, if anything, depends on ThumbSeekbar.
        onSeekBarValueChanged(0, 0);

        // When night mode is disabled, the bar is hidden but its thumbs are still set to the
        // stored window.
        if (mChecked) {
            enableSeekbar();
            cb.setChecked(true);
        } else {
            disableSeekbar();
            mBar.initThumbPos(mapTime24to18(startMin), mapTime24to18(stopMin));
        }

        buttonOk.setOnClickListener(this);
        buttonCancel.setOnClickListener(this);
    }

    public String getSummary() {
        // load if we have not initialized previously
        if(this.startMin == 0 && this.stopMin == 0) {
            loadNightModeParams();
        }

        String retTxt;
        if (mChecked)
            retTxt = formatSummaryStr(this.startMin, this.stopMin);
        else
            retTxt = getContext().getResources().getString(R.string.disabled);

		return retTxt;
    }

    /**
     * Splits minutes into hours and minutes; for example, start 1320 and stop 420 give From 22:00
     * - till 07:00.
     */
    public static String formatSummaryStr(int start, int stop){
        return String.format("From %02d:%02d - till %02d:%02d", (start / 60), (start % 60),
                (stop / 60), (stop % 60));
    }

    public void notifyValuesChanged(boolean newState, int newStartTime, int newStopTime,
                                    String newContentString) {
        if(NMD_DBG)
            Log.d(Tag,"notifyValuesChanged");
    }

    @Override
    public void onSeekBarValueChanged(int thumbNumber, int value) {
        if(NMD_DBG)
            Log.d(Tag,"SeekBarValueChanged");
        // RIGHT_THUMB moves the end time and LEFT_THUMB the start time. The value counts 30-minute
        // steps from 18:00. For example, 8 gives 240, which maps to (240+1080)%1440 = 1320, i.e.
        // 22:00.
        if (thumbNumber == ThumbSeekbar.RIGHT_THUMB)
            stopMin = mapTime18to24(value * 30);
        else if (thumbNumber == ThumbSeekbar.LEFT_THUMB)
            startMin = mapTime18to24(value * 30);

        String time = formatSummaryStr(startMin, stopMin);

        mTime.setText(time);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (NMD_DBG)
            Log.d(Tag, "NM button is checked: " + isChecked);

        if (isChecked)
        {
            enableSeekbar();
            mChecked = true;
        }
        else {
            disableSeekbar();
            mChecked = false;
        }
    }

    /**
     * Missing keys are marked by -1 and replaced by 22:00 and 07:00, that is 1320 and 420 minutes;
     * the switch defaults to on.
     */
    private void loadNightModeParams() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext()
                .getApplicationContext());

        int storedMin  = prefs.getInt(NMSTART_PREF, -1);

        if (storedMin == -1) {
            Log.e(Tag, "Night mode start time not set");
            /* if timing is not set, defaults to 10:00pm */
            this.startMin = 22 * 60;
        }
        else
            this.startMin = storedMin;

        storedMin  = prefs.getInt(NMEND_PREF, -1);

        if (storedMin == -1) {
            Log.e(Tag, "Night mode end time not set");
            /* if timing is not set, defaults to 7:00am */
            this.stopMin = 7 * 60;
        }
        else
            this.stopMin = storedMin;

        this.mChecked = prefs.getBoolean(NMCB_PREF, true);

    }

    /**
     * Stores the current window and flag in one synchronous commit, using the same keys that
     * loadNightModeParams reads.
     */
    private void saveNightModeParams(){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext()
                .getApplicationContext());
        SharedPreferences.Editor ed = prefs.edit();
        int startTime = this.startMin; 
        int stopTime = this.stopMin;

        if (NMD_DBG)
            Log.d(Tag, "Saving Start " + startTime + " Stop " + stopTime);

        ed.putInt(NMSTART_PREF, startTime);
        ed.putInt(NMEND_PREF, stopTime);
        ed.putBoolean(NMCB_PREF, mChecked);
        ed.commit();
    }

    /**
     * Shows the bar and its labels and moves both thumbs to the current window, so turning the
     * switch on always resyncs the thumbs.
     */
    private void enableSeekbar(){
        mBar.setSeekbarState(true);
        mBar.setVisibility(ImageView.VISIBLE);
        mTime.setVisibility(TextView.VISIBLE);
        mTimeText.setVisibility(TextView.VISIBLE);
        mTimeStrip.setVisibility(ImageView.VISIBLE);
        mBar.initThumbPos(mapTime24to18(startMin), mapTime24to18(stopMin));
    }

    private void disableSeekbar(){
        mBar.setSeekbarState(false);
        mBar.setVisibility(ImageView.INVISIBLE);
        mTime.setVisibility(TextView.INVISIBLE);
        mTimeText.setVisibility(TextView.INVISIBLE);
        mTimeStrip.setVisibility(ImageView.INVISIBLE);
    }

    /**
     * Converts minutes after midnight to minutes after 18:00: 1320 (22:00) gives 240 and 420
     * (07:00) gives 780. Inputs from 0 to 1439 give 0 to 1439.
     */
    private int mapTime24to18(int time24) {
        if(NMD_DBG)
            Log.d(Tag, "mapTime24to18, time: " + time24);

        if (time24 >= 1080)
            return (time24 - 1080);
        else
            return (time24 + 360);
    }

    /**
     * Inverse of mapTime24to18; the modulo wraps values past midnight, so 780 gives 1860 % 1440 =
     * 420.
     */
    private int mapTime18to24(int time18) {
        if(NMD_DBG)
            Log.d(Tag, "mapTime18to24, time: " + time18);

        return ((time18 + 1080) % 1440);
    }

    @Override
    public void onClick(View view) {
        if(NMD_DBG)
            Log.d(Tag, "onClick");

        // Only OK saves; Cancel or any other view falls through to dismiss without writing.
        if(view.equals(buttonOk)) {
            if(NMD_DBG)
                Log.d(Tag, "\tuser pressed ok");

            saveNightModeParams();
            mBar.saveNightModeParams();
            // getSummary uses the in-memory fields here rather than preferences, unless both ends
            // are 0.
            notifyValuesChanged(mChecked, startMin, stopMin, getSummary());
        }

        dismiss();
    }
}
