/*
 * Dialog with a three-step slider that picks a CPU performance mode: 0 for power saving, 1 for
 * balanced and 2 for performance priority. Every slider change, and the initial setup in onCreate,
 * updates the heading and description, stores the step in the private PSM preferences and
 * broadcasts the matching mode key as the state extra.
 */
package com.melrarex.XoloPm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.SeekBar;
import android.widget.TextView;

public class PSMDialog extends AlertDialog {


    protected PSMDialog(Context context) {
        super(context);
        
    }
    
    protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.psm_layout);
    	SafeSlider mSeek=(SafeSlider) findViewById(R.id.psm_seek);
    	final TextView txtHead=(TextView) findViewById(R.id.psm_summary_heading);
    	final TextView txtDesc=(TextView) findViewById(R.id.psm_summary_desc);
    	// The stored step, default 0, both positions the slider and is pushed through
    	// updateDialogText, so opening the dialog saves and rebroadcasts the current mode.
    	mSeek.setCurrentLevel(loadPSM());
    	mSeek.invalidate();
    	updateDialogText(loadPSM(),txtHead,txtDesc);
    	mSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			public void onStopTrackingTouch(SeekBar arg0) {
			}
			
			public void onStartTrackingTouch(SeekBar arg0) {
			}
			
			public void onProgressChanged(SeekBar arg0, int progress, boolean arg2) {
				updateDialogText(progress,txtHead,txtDesc);				
			}
		});
    	
    }

	private void updateDialogText(int progress,TextView head,TextView desc) {
		// Any progress outside 0 to 2 leaves the texts unchanged and broadcasts the performance
		// priority key, but the raw progress is still saved.
		String state=Consts.KEY_PERFORMANCE_PRIORITY;             
		switch (progress) {
		case 0:
			head.setText(R.string.psm_psm);
			desc.setText(R.string.psm_psm_desc);
			state=Consts.KEY_POWER_SAVING_MODE;
			break;
		case 1:
			head.setText(R.string.psm_balanced);
			desc.setText(R.string.psm_balanced_desc);
			state=Consts.KEY_BALANCED_MODE;
			break;
		case 2:
			head.setText(R.string.psm_ppm);
			desc.setText(R.string.psm_ppm_desc);
			state=Consts.KEY_PERFORMANCE_PRIORITY;
			break;

		default:
			break;
		}
		savePSM(progress);
		Intent intent=new Intent("hisense.intent.action.INTENT_CPU_PERFORMANCE");
		intent.putExtra("state", state);
		getContext().sendBroadcast(intent);
	}
	private void savePSM(int progress)
	{
		Log.d("PSM",""+progress);
		// Uses its own preferences file, separate from the default preferences used by the other
		// dialogs.
		SharedPreferences pref=getContext().getSharedPreferences("PSM", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=pref.edit();
		editor.putInt("progress", progress);
		editor.commit();
	}
	private int loadPSM()
	{
		SharedPreferences pref=getContext().getSharedPreferences("PSM", Context.MODE_PRIVATE);
		int retVal=pref.getInt("progress", 0);
		Log.d("PSM",""+retVal);
		return retVal;
	}

}
