/*
 * Shows a report for one app, built from a PowerManagementService.reportAppInfo, with numbered
 * lines for wake locks, alarms and CPU use, and buttons to close or to stop the app. The
 * constructor only stores its inputs. onCreate builds the report text, sizes the window and
 * records whether a wake lock was held and how much CPU was used. Those two fields later choose
 * the toast that manageApp shows after it calls killBackgroundProcesses.
 */
package com.melrarex.XoloPm;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

/**
 * This class brings up the app report dialog
 */
public class AppReportDialog extends AlertDialog implements View.OnClickListener {

    private String Tag = "Xpm-ard";
    private boolean AR_DBG = false;
    private Context context = null;
    private String appName = null;
    private String pkgName = null;
    private Drawable d = null;
    /**
     * This must be non-null by onCreate, which reads its counters without a check.
     */
    private PowerManagementService.reportAppInfo report = null;

    // action buttons
    private Button buttonOk = null;
    private Button buttonManage = null;
    private Button buttonCancel = null;

    //internal variables
    private boolean wlHeld = false;
    private float cpuUsed = 0;

    public AppReportDialog(Context context, String pkgName, String appName, Drawable d,PowerManagementService.reportAppInfo report) {
        super(context);
        // The animation style is set on the window's attributes here, before the dialog is first
        // shown.
        getWindow().getAttributes().windowAnimations = R.style.PmDialogAnimation;
        this.context = context;
        this.appName = appName;
        this.pkgName = pkgName;
        this.d = d;
        this.report = report;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_app_report);

        buttonOk = (Button)findViewById(R.id.ok);
        buttonCancel = (Button)findViewById(R.id.cancel);
        buttonManage = (Button)findViewById(R.id.manage);

        // install click listeners
        buttonOk.setOnClickListener(this);
        buttonCancel.setOnClickListener(this);
        // All three buttons end in dismiss via onClick; manage first stops the app.
        buttonManage.setOnClickListener(this);

        TextView appName_tv = (TextView)findViewById(R.id.app_name);
        appName_tv.setText(appName);

        // The launcher icon is used when no drawable was given, and either one is placed to the
        // left of the name.
        if(d != null)
            appName_tv.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
        else
            appName_tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_launcher, 0, 0, 0);

        TextView report_tv = (TextView)findViewById(R.id.report_details);

        // report creation
        int count = 1;

        String details = context.getString(R.string.pm_profiler_msg);

        String dynamicDetailPart = null;

        int wl = 0;
        // Together the two branches cover every API level, because JELLY_BEAN_MR1 is the level
        // right after JELLY_BEAN: older levels read a wake-lock count and newer ones a bit mask of
        // wake-lock types.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            wl = report.getWlCnt();
        }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            wl = report.getWlMask();
        }

        // check wl
        if(wl != 0){
            wlHeld = true;
            // add wl
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN)
                dynamicDetailPart = context.getString(R.string.pm_profiler_wl_msg);
            else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // bit 4 marks a partial wake lock
                if((wl & Consts.WL_BIT_PAR) == Consts.WL_BIT_PAR){
                    dynamicDetailPart = context.getString(R.string.pm_profiler_wlp_msg);
                }else {
                    dynamicDetailPart = context.getString(R.string.pm_profiler_wlf_msg);
                }
            }
            // Each line is a number followed by its message; for example, a held wake lock, no
            // alarms and a CPU value of 12.5 give the intro, then "1" with the wake-lock text,
            // then "2" with the CPU text formatted with 12.5.
            details = details + Integer.toString(count) + dynamicDetailPart;
            count++;
        }

        if(report.getAlarmCnt() != 0){
            // add alarm
            dynamicDetailPart = context.getString(R.string.pm_profiler_alarm_msg);
            details = details + Integer.toString(count) + dynamicDetailPart;
            count++;
        }

        this.cpuUsed = report.getCpu();
        if(this.cpuUsed != 0){
            // add cpu
            dynamicDetailPart = context.getResources().getString(R.string.pm_profiler_cpu_msg,this.cpuUsed);
            details = details + Integer.toString(count) + dynamicDetailPart;
            count++;
        }

        // When none of the three checks added a line, a single generic line numbered 1 is shown
        // instead.
        if(count == 1){
            // add generic message
            dynamicDetailPart = context.getString(R.string.pm_profiler_generic_msg);
            details = details + Integer.toString(count) + dynamicDetailPart;
        }

        report_tv.setText(details);

        //set window layout
        DisplayMetrics metrics = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // size the dialog from the screen metrics
        int height = metrics.heightPixels;
        int width = metrics.widthPixels;
        // Unlike the other dialogs, this sizing applies on every device, not only tablets, and it
        // runs after setContentView.
        getWindow().setLayout(width-60,height/2);
    }

    @Override
    public void onClick(View view) {
        if(AR_DBG) Log.d(Tag,"onClick");
        // Every button dismisses the dialog; manage first stops the app's background processes and
        // shows a toast.
        if(view.equals(buttonManage)){
            if(AR_DBG) Log.d(Tag,"User pressed manage");
            manageApp();
        }
        dismiss();
    }

    public void appKilled(String pkg){

    }

    private void manageApp(){
        // Without a package name nothing is killed and no toast appears.
        if(this.pkgName == null)
            return;

        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        // killBackgroundProcesses needs the KILL_BACKGROUND_PROCESSES permission, and the toast
        // below is shown whatever the system actually stopped.
        am.killBackgroundProcesses(this.pkgName);

        showToast();

        appKilled(this.pkgName);
    }

    private void showToast(){
        String toastMsg = null;
        // create appropriate toast msg
        if(this.wlHeld && this.cpuUsed != 0){
            toastMsg = context.getString(R.string.pm_profiler_app_killed_cpu_wl,cpuUsed);
        }else if(!this.wlHeld && this.cpuUsed != 0){
            toastMsg =  context.getString(R.string.pm_profiler_app_killed_cpu,cpuUsed);
        }else if(this.wlHeld){
            toastMsg = context.getString(R.string.pm_profiler_app_killed_wl);
        }else{
            toastMsg = context.getString(R.string.pm_profiler_app_killed);
        }
        int duration = Toast.LENGTH_SHORT;

        Toast toast = Toast.makeText(context, toastMsg, duration);
        toast.show();

    }

}
