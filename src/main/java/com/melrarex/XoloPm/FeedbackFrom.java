/*
 * An activity holding a feedback form: it reads a name, a message body and a chosen feedback type,
 * builds a subject and body from string-resource format strings, and passes them to an ACTION_SEND
 * email intent. sendFeedback and cancel are button handlers taking the clicked View; the intent is
 * started with request code 1, and onActivityResult closes the activity when the sending app
 * returns.
 */
package com.melrarex.XoloPm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

public class FeedbackFrom extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // The window takes the full display width and 20 px less than the display height, so a
        // 720x1280 display gives 720x1260.
        params.height = metrics.heightPixels - 20;
        params.width = metrics.widthPixels;
        getWindow().setAttributes(params);
    }

    // Called when the Send Feedback button is clicked.
    public void sendFeedback(View button) {

        // Get name
        EditText nameField = (EditText) findViewById(R.id.EditTextName);
        String name = nameField.getText().toString();

        // Get Feedback Message Content
        EditText feedbackField = (EditText) findViewById(R.id.EditTextFeedbackBody);
        String feedback = feedbackField.getText().toString();

        // Get Feedback Type
        Spinner feedbackSpinner = (Spinner) findViewById(R.id.SpinnerFeedbackType);
        // getSelectedItem returns null when the spinner has no items, and toString on it would
        // then throw.
        String feedbackType = feedbackSpinner.getSelectedItem().toString();

        String subject = formatFeedbackSubject(feedbackType);
        String message = formatFeedbackMessage(name, feedback);

        // Subject and message are built before validation; the name is checked first, so with both
        // fields empty only the name prompt is shown.
        if (name.isEmpty()) {
            Toast.makeText(FeedbackFrom.this, "Please enter your Name ", Toast.LENGTH_LONG).show();
        } else if (feedback.isEmpty()) {
            Toast.makeText(FeedbackFrom.this, "Please provide porper feedback", Toast.LENGTH_LONG).show();
        } else
            sendFeedbackMessage(subject, message);

    }

    // Called when the Cancel button is clicked.
    public void cancel(View button) {
        finish();
    }

    // Creates the feedback subject string based on feedback type selected
    protected String formatFeedbackSubject(String feedbackType) {
        String strFeedbackSubjectFormat = getResources().getString(R.string.feedbackmessagesubject_format);
        // The format string receives the device model first and the feedback type second.
        String strFeedbackSubject = String.format(strFeedbackSubjectFormat, Consts.DEVICE_MODEL, feedbackType);
        return strFeedbackSubject;
    }

    // Creates the feedback message body
    protected String formatFeedbackMessage(String name, String feedback) {
        String strFeedbackFormatMsg = getResources().getString(R.string.feedbackmessagebody_format);
        // Arguments go feedback first, then name, so the body format string must consume them in
        // that order.
        String strFeedbackMsg = String.format(strFeedbackFormatMsg, feedback, name);
        return strFeedbackMsg;

    }

    protected String getResponseString(boolean bRequiresResponse) {
        // Returns one of two body strings depending on whether a reply is wanted.
        return (bRequiresResponse)
                ? getResources().getString(R.string.feedbackmessagebody_responseyes) : getResources().getString(R.string.feedbackmessagebody_responseno);
    }

    // Creates and sends the feedback message intent
    public void sendFeedbackMessage(String subject, String message) {
        Intent messageIntent = new Intent(android.content.Intent.ACTION_SEND);
        String[] aEmailList = { "feedback@support.example" };
        messageIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);
        messageIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        // With type text/plain and ACTION_SEND, the system picks which installed app handles the
        // message.
        messageIntent.setType("text/plain");
        messageIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
        startActivityForResult(messageIntent, 1);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("onActivityResult", "resultCode = " + resultCode);

        // Only the request code is checked, so the toast appears whatever resultCode the sending
        // app returned, including a cancel.
        switch (requestCode) {
        case 1:
            Toast.makeText(FeedbackFrom.this, "Feedback Sent to Developer ", Toast.LENGTH_LONG).show();
            finish();
            break;
        }
        finish();
    }

}
