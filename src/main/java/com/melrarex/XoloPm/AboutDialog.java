/*
 * Shows an about dialog with the installed version, a feedback address and a social-profile link,
 * and enlarges its window on tablets in the constructor. onCreate inflates the layout and caches
 * the three text views. onStart fills those views in each time the dialog becomes visible, so it
 * depends on onCreate having run first. onClick sends taps on the link or the address to other
 * activities.
 */
package com.melrarex.XoloPm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

/**
 * This class displays the about dialog with info about the app
 */
public class AboutDialog extends AlertDialog implements View.OnClickListener{

    private TextView version;
    private TextView email;
    private TextView link;

    private String Tag = "Xpm-ad";
    private boolean ABD_DBG = false;

    public AboutDialog(Context context, AttributeSet attributeSet) {
        super(context);
        // On non-tablet devices, or when Utils.getDeviceType returns null, the window keeps its
        // default size.
        String deviceType = Utils.getDeviceType();

        if(ABD_DBG) Log.i(Tag, "findDeviceTypeAndCleanListeners: type=" + deviceType);

        if(deviceType != null && deviceType.equalsIgnoreCase(Consts.DEVICE_TABLET)){
            DisplayMetrics metrics = new DisplayMetrics();
            getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // size the dialog from the screen metrics
            int height = metrics.heightPixels;
            int width = metrics.widthPixels;
            // setLayout takes width then height, so the window is the screen width minus 60 px
            // wide and half the screen height tall; widthPixels 1280 and heightPixels 800 give
            // 1220 by 400.
            getWindow().setLayout(width-60,height/2);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_about);

        version = (TextView)findViewById(R.id.ab_version_value);
        email = (TextView) findViewById(R.id.ab_email_value);
        link = (TextView)findViewById(R.id.ab_link_value);
    }

    @Override
    protected void onStart(){
        super.onStart();
        Context context = getContext();
        if (context != null) {
            // The address is rendered from an HTML anchor so it looks like a link, but the tap is
            // handled by onClick through the listener set below.
            email.setText(Html.fromHtml("<a  href=\"mailto:feedback@vendor.example\">feedback@vendor.example</a>"));
            email.setOnClickListener(this);
            // Underlining the whole handle, from index 0 to its length, makes it look clickable
            // without adding a link span.
            SpannableString link_string = new SpannableString("@SampleVendor");
            link_string.setSpan(new UnderlineSpan(), 0, link_string.length(), 0);
            link.setText(link_string);
            link.setOnClickListener(this);
            // This literal is shown if the package manager cannot find the app's own package name.
            String versionName = "0.1";
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
                versionName = info.versionName;
            } catch (PackageManager.NameNotFoundException nnfe) {
                if (ABD_DBG) nnfe.printStackTrace();
            }
            version.setText(versionName);
        } else {
            // Without a context no strings or package data can be loaded, so the dialog closes
            // instead of showing empty fields.
            dismiss();
        }
    }

    @Override
    public void onClick(View view) {
        Context context = getContext();
        // Taps on the link or the address start another activity but leave this dialog open; only
        // a missing context or view closes it.
        if(context != null  && view != null){
            if(view.equals(link)){
                try {
                    // The app-specific URI is tried first, and startActivity throws when no
                    // activity resolves it, which sends control to the web fallback.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=@SampleVendor"));
                    context.startActivity(intent);
                } catch (Exception e) {
                    // No application can handle twitter://, opening in the browser
                    context.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("http://twitter.com/#!/SampleVendor")));
                }
            }else if(view.equals(email)){
                 SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                 // The stored launch counter is reset to zero before the feedback form opens;
                 // commit writes synchronously on this thread.
                 sp.edit().putInt("LaunchCount", 0).commit();
                 Intent intent = new Intent(context,FeedbackFrom.class);
                 context.startActivity(intent);
            }
         }else{
            dismiss();
        }
    }
}
