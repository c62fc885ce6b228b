/*
 * Shows a dialog that lets the user turn periodic sync on or off and pick one interval from a
 * list, and writes both to default shared preferences only when OK is pressed. onCreate reads the
 * stored switch state and interval string, maps the string to a row index, and hands that index to
 * an inner adapter that draws a radio icon on the selected row. Row taps change only the adapter's
 * position, and the switch only shows or hides the list. onClick writes both values back before
 * dismissing, while Cancel dismisses without writing.
 */
package com.melrarex.XoloPm;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

public class SyncFreqDialog extends AlertDialog implements View.OnClickListener, AdapterView.OnItemClickListener,
        CompoundButton.OnCheckedChangeListener {

    private Button buttonOk;
    private Button buttonCancel;
    private ListView list;
    private Switch enableSF;
    private View buttonLayout;
    private View listUpper;
    private View listLower;
    private SharedPreferences sp;
    private Resources res;
    /**
     * Parallel arrays loaded from resources: mValues[i] is the stored preference string for the
     * row labelled mEntries[i], and both are indexed by the adapter position.
     */
    private String[] mValues;
    private String[] mEntries;

    private String Tag = "Xpm-sfd";
    private boolean SFD_DBG = false;
    private SfAdapter sfAdapter;

    /**
     * On devices that Utils reports as "tablet", the window is resized to the screen width minus
     * 60 px by half the screen height, so a 1280x800 display gives a 1220x400 window. Other
     * devices keep the default dialog size.
     */
    public SyncFreqDialog(Context context, AttributeSet attrs) {
        super(context);
        getWindow().getAttributes().windowAnimations = R.style.PmDialogAnimation;
        String type = Utils.getDeviceType();
        if (SFD_DBG) {
            Log.i(Tag, "findDeviceTypeAndCleanListeners: type=" + type);
        }
        if (type != null && type.equalsIgnoreCase("tablet")) {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindow().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int height = displaymetrics.heightPixels;
            int width = displaymetrics.widthPixels;
            getWindow().setLayout(width - 60, height / 2);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_sync_freq);

        buttonOk = (Button) findViewById(R.id.ok);
        buttonCancel = (Button) findViewById(R.id.cancel);
        list = (ListView) findViewById(R.id.sf_list);
        enableSF = (Switch) findViewById(R.id.sf_enable);
        buttonLayout = findViewById(R.id.sf_button_layout);
        listUpper = findViewById(R.id.sf_list_upper);
        listLower = findViewById(R.id.sf_list_lower);

        sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        res = getContext().getResources();
        mValues = res.getStringArray(R.array.sync_frequency_values);
        mEntries = res.getStringArray(R.array.sync_frequency_entries);

        // The default is the half-hour interval in milliseconds, written as a string. A missing
        // preference therefore selects whichever row holds that value, or row 1 when no row does.
        int currentPos = getIndexForSyncFreq(sp.getString("sync_frequency",
                String.valueOf(AlarmManager.INTERVAL_HALF_HOUR)));
        sfAdapter = new SfAdapter(getContext(), mEntries, currentPos);

        // The switch is set before its listener is attached below, so this setChecked does not
        // call onCheckedChanged. switchView is called directly instead to match the visibility.
        boolean isSFEnabled = sp.getBoolean("toggle_sync_frequency", true);
        enableSF.setChecked(isSFEnabled);
        switchView(isSFEnabled);

        buttonOk.setOnClickListener(this);
        buttonCancel.setOnClickListener(this);
        enableSF.setOnCheckedChangeListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The adapter is built once in onCreate and attached again on every start, so the adapter
        // object and its selected position carry over between showings.
        list.setAdapter(sfAdapter);
        list.setOnItemClickListener(this);
    }

    /**
     * INVISIBLE rather than GONE keeps the list's space in the layout, so the dialog keeps its
     * size when the switch is toggled.
     */
    public void switchView(boolean isSFEnabled) {
        if (SFD_DBG) {
            Log.d(Tag, "switchView, isSFEnabled: " + isSFEnabled);
        }

        if (isSFEnabled) {
            list.setVisibility(View.VISIBLE);
            listUpper.setVisibility(View.VISIBLE);
            listLower.setVisibility(View.VISIBLE);
        } else {
            list.setVisibility(View.INVISIBLE);
            listUpper.setVisibility(View.INVISIBLE);
            listLower.setVisibility(View.INVISIBLE);
        }
    }

    public void notifyValuesChanged(boolean isSFEnabled, int val, String str) {
    }

    /**
     * Writes both preferences in one synchronous commit on the calling thread. The switch state is
     * read from the view at this moment, and position indexes mValues with the same index as the
     * row label in mEntries.
     */
    private void saveSyncFreqParams(int position) {

        if (SFD_DBG) {
            Log.d(Tag, "saveSyncFreqParams");
        }

        sp.edit()
                .putBoolean("toggle_sync_frequency", enableSF.isChecked())
                .putString("sync_frequency", mValues[position])
                .commit();
    }

    @Override
    public void onClick(View view) {

        if (SFD_DBG) {
            Log.d(Tag, "onClick");
        }

        // Only OK saves. Cancel and any other click fall through to dismiss, which drops the row
        // choice and any switch toggle made while the dialog was open.
        if (view.equals(buttonOk)) {
            if (SFD_DBG) {
                Log.d(Tag, "\tuser pressed ok");
            }

            // This is the last row tapped, or the row preselected from preferences. The matching
            // mValues entry must parse as an int for the notify step; for example "1800000" gives
            // 1800000.
            int currentPos = sfAdapter.getCurPosition();

            saveSyncFreqParams(currentPos);

            // notify change to parent
            notifyValuesChanged(enableSF.isChecked(), Integer.valueOf(mValues[currentPos]), mEntries[currentPos]);

        }

        dismiss();
    }

    /**
     * Linear search for the stored string in mValues. It returns the first matching index, or 1
     * when nothing matches, so an unknown stored value preselects the second row.
     */
    private int getIndexForSyncFreq(String str) {

        if (SFD_DBG) {
            Log.d(Tag, "getStringForSyncFreq");
        }

        int i = 0;
        for (String s : mValues) {
            if (str.equals(s)) {
                return i;
            }
            i++;

        }
        return 1;
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {

        if (SFD_DBG) {
            Log.d(Tag, "onItemClick, position: " + position);
        }

        // Only the adapter's position changes here; nothing is persisted until OK.
        sfAdapter.setSfValues(position);
    }

    /**
     * Keeps the selected row itself instead of using ListView choice mode. getItem and getItemId
     * both return the position unchanged.
     */
    private class SfAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private String[] entries;
        private int curPos = 1;
        Context context;

        public SfAdapter(Context context, String[] sfs, int position) {
            this.context = context;

            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            curPos = position;
            entries = sfs;
        }

        /**
         * notifyDataSetChanged rebinds the visible rows, which moves the on radio icon to the new
         * row and turns the previous one off.
         */
        public void setSfValues(int position) {

            this.curPos = position;

            notifyDataSetChanged();
        }

        public int getCurPosition() {
            return curPos;
        }

        public int getCount() {
            return entries.length;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * convertView is reused when given, and every row is rebound in full (text and icon), so a
         * recycled row never keeps another row's icon.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;
            if (v == null) {
                v = inflater.inflate(R.layout.sf_row, null);
            }

            TextView tv = (TextView) v.findViewById(R.id.sf_row_text);
            tv.setText(entries[position]);
            tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, getIcon(position), 0);

            return v;
        }

        /**
         * Chooses the right-side compound drawable: the on radio image only for the row equal to
         * curPos, and the off image for every other row.
         */
        private int getIcon(int position) {

            if (SFD_DBG) {
                Log.d(Tag, "getIcon, position: " + position);
            }

            return position == curPos?
                    R.drawable.pm_radio_btn_on:R.drawable.pm_radio_btn_off;

        }
    }

    /**
     * Only toggles list visibility; saveSyncFreqParams persists the new switch state when OK is
     * pressed.
     */
    @Override
    public void onCheckedChanged(CompoundButton view, boolean isSFEnabled) {

        switchView(isSFEnabled);
    }

}
