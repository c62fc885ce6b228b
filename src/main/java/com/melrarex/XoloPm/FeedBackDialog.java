/*
 * A dialog that offers to open the feedback form: its constructor sizes the window from the
 * display metrics, onCreate inflates dialog_feedback and wires both buttons to this listener, and
 * onClick starts FeedbackFrom when OK is pressed. Every click ends by dismissing the dialog.
 */
package com.melrarex.XoloPm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;

public class FeedBackDialog extends AlertDialog implements android.view.View.OnClickListener {

    Button dialogButtonOK;
    Button dialogButtonCancel;

    private String Tag = "Xpm-FeedBackDialog";
    private boolean FBD_DBG = false;

    public FeedBackDialog(Context context, AttributeSet attrs) {

        super(context);

	// The device type is only written to the log, and only when FBD_DBG is true.
	String type = Utils.getDeviceType();
		if (FBD_DBG)
		Log.i(Tag, "findDeviceTypeAndCleanListeners: type="+type);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        this.getWindow().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        int width = displaymetrics.widthPixels;
        // setLayout takes width then height, so on a 720x1280 screen this gives 660 px wide and
        // 640 px tall.
        this.getWindow().setLayout(width - 60, height / 2);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_feedback);

        dialogButtonOK = (Button) findViewById(R.id.dialogButtonOK);
        dialogButtonCancel = (Button) findViewById(R.id.dialogButtoncancel);
        dialogButtonOK.setOnClickListener(this);
        dialogButtonCancel.setOnClickListener(this);

    }

    public void onClick(View v) {
        if (FBD_DBG)
            Log.d(Tag, "onClick");
        
        // Buttons are matched against the fields set in onCreate, so those fields must be bound
        // before any click arrives.
        if (v.equals(dialogButtonOK)) {
            
            if (FBD_DBG)
                Log.d(Tag, "User pressed manage");
            
            Intent i = new Intent(v.getContext(), FeedbackFrom.class);
            v.getContext().startActivity(i);
        
        } else if (v.equals(dialogButtonCancel)) {
            dismiss();
        }
        // Runs after either branch, so pressing OK starts the form and also closes this dialog.
        dismiss();
    }
}
