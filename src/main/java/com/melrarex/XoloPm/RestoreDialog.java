/*
 * Shows a dialog that either warns the user or offers to restore settings, depending on the
 * low-battery-mode flag passed in at construction. The constructor stores the flag and resizes the
 * window on tablets. onCreate inflates the layout, wires both buttons to onClick and calls
 * changeDialogView to pick the text and which buttons show. A restore click while the flag is set
 * calls notifyValuesChanged, a hook that subclasses override to act. Every click then dismisses
 * the dialog.
 */
package com.melrarex.XoloPm;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class RestoreDialog extends AlertDialog implements View.OnClickListener {

	private View separationView;
	private TextView summary;
	private Button buttonCancel;
	private Button buttonRestore;
	/**
	 * Fixed at construction; changeDialogView reads it once from onCreate and onClick checks it
	 * again on each click.
	 */
	private boolean isLowBattModeActive;

	private String Tag = "Xpm-rd";
	private boolean RD_DBG = false;

	public RestoreDialog(Context ctx, AttributeSet attrs, boolean lowBattModeState) {
		super(ctx);
		getWindow().getAttributes().windowAnimations = R.style.PmDialogAnimation;
		this.isLowBattModeActive = lowBattModeState;
		String deviceType = Utils.getDeviceType();
		if(RD_DBG) Log.i(Tag, "findDeviceTypeAndCleanListeners: type="+deviceType);
		if (deviceType != null && deviceType.equalsIgnoreCase(Consts.DEVICE_TABLET)) {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			
			// screen height
			int h =metrics.heightPixels;
			
			// screen width
			int w = metrics.widthPixels;
			
			// On tablets the window takes the screen width less 60 pixels and half the screen
			// height; a 1280x800 display gives a 1220x400 dialog.
			getWindow().setLayout(w-60,h/2);
		} 
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_restore);
		buttonRestore = (Button) findViewById(R.id.restore);
		buttonCancel = (Button) findViewById(R.id.cancel);
		summary = (TextView) findViewById(R.id.rs_summary);
		separationView = findViewById(R.id.rs_button_separation);
		buttonRestore.setOnClickListener(this);
		buttonCancel.setOnClickListener(this);
		changeDialogView();
	}

	private void changeDialogView() {
		// With the mode off there is nothing to restore, so only one button remains, relabelled
		// OK, under the warning text. With it on, restore and its separator show and the other
		// button reads Cancel.
		if (!isLowBattModeActive) {
			summary.setText(R.string.pm_restore_settings_warning_summary);
			buttonRestore.setVisibility(View.GONE);
			separationView.setVisibility(View.GONE);
			buttonCancel.setText(android.R.string.ok);
		} else {
			summary.setText(R.string.pm_restore_settings_summary);
			buttonRestore.setVisibility(View.VISIBLE);
			separationView.setVisibility(View.VISIBLE);
			buttonCancel.setText(android.R.string.cancel);
		}
	}

	// stub method to be overridden by subclasses
	public void notifyValuesChanged() {
		if (RD_DBG) {
			Log.d(Tag, "notifyValuesChanged");
		}
	}

	public void onClick(View v) {
		if (RD_DBG) {
			Log.d(Tag, "onClick");
		}
		// The hook fires only for the restore button and only while the mode flag is set, so
		// Cancel or OK just closes the dialog.
		if (isLowBattModeActive && v.equals(buttonRestore)) {
			if (RD_DBG) {
				Log.d(Tag, "\tuser pressed ok");
			}
			notifyValuesChanged();
		}
		dismiss();
	}
}
