/*
 * Lists apps from a per-package report handed in by the host activity and draws per-core CPU usage
 * bars, with controls to kill an app or open its detail dialog. onStart binds views through
 * setView and attaches the adapter, onResume asks for a report and starts CPU monitoring, and
 * onPause stops monitoring. Reports and CPU samples are not returned by the requests; they are
 * displayed when handleProfData or handleCpuData are called with them. View fields stay null until
 * setView runs while power management is enabled, so every display path relies on that step first.
 * Row icons carry the row index in their tags, tying each click back to the adapter's current app
 * list.
 */
package com.melrarex.XoloPm;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Shows the profiler app report and per-core CPU bars. All service traffic and view lookups happen
 * only while power management is enabled in the activity. APP_PROFILER_REPORT requests a report,
 * CPU_MON toggles CPU monitoring (arg 1 on, 0 off), PROFILER_CLEAR_NOTIFICATION clears the
 * notification.
 */
public class ProfilerFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {
	private String TAG = "Xpm-p-frag";
	private boolean PROF_DBG = false;
	private ListView mList 					= null;
	private ProfilerAdapter mAdapter 		= null;
	private String mSelApp 					= null;
	private ActionMode mActionMode 			= null;
	/**
	 * Bars for the single-, dual- and quad-core layouts; only the set matching the reported core
	 * count is updated.
	 */
	private CpuBar sCpu0, dCpu0, dCpu1, qCpu0, qCpu1, qCpu2, qCpu3;
	private TextView tCpu, tNoAppList, appRepTime;
	private LinearLayout reportList;
	public static final int PF_PROF_REPORT = 1;
	/**
	 * Tag prefixes for the row icons; the suffix is the row index in the adapter's app list,
	 * parsed back in onClick.
	 */
	private String KEY_INFO, KEY_KILL;
	
	/**
	 * Every view field starts null and is filled only by setView.
	 */
	public ProfilerFragment() {
		sCpu0 = null;
		dCpu0 = dCpu1 = null;
		qCpu0 = qCpu1 = qCpu2 = qCpu3 = null;
		tCpu = tNoAppList = appRepTime = null;
		reportList = null;
		KEY_INFO = "info_";
		KEY_KILL = "kill_";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter is created here so it exists before any report arrives; handleProfData
		// checks it for null.
		mAdapter = new ProfilerAdapter(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(PROF_DBG) Log.d(TAG, "onCreateView");
		View view = inflater.inflate(R.layout.profiler_fragment, container, false);
		return view;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Runs whatever the power management state, but binds views only when it is enabled, which
		// is the same condition init needs for mList to be non-null.
		setView();
		if(((PowerSaverActivity) getActivity()).isPmEnabled()) {
			if(PROF_DBG) Log.d(TAG, "onStart - pm is enabled");
			init();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if(((PowerSaverActivity) getActivity()).isPmEnabled()) {
			if(PROF_DBG) Log.d(TAG, "onPause - pm is enabled");
			// Pairs with the enable request in onResume so monitoring is requested only while the
			// fragment is resumed.
			ctrlCpuMon(false);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(((PowerSaverActivity) getActivity()).isPmEnabled()) {
			if(PROF_DBG) Log.d(TAG, "onResume - pm is enabled");
			// Asks for a fresh report on every resume.
			getReport();
			ctrlCpuMon(true);
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Only logs; no service traffic happens on stop.
		if(((PowerSaverActivity) getActivity()).isPmEnabled())
			if(PROF_DBG) Log.d(TAG, "onStop - pm is enabled");
	}

	private void init(){
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(this);
	}
	
	// Request the power profile report from the service
	private void getReport(){
		((PowerSaverActivity) getActivity()).sendMsgtoPms(PowerManagementService.APP_PROFILER_REPORT, 0, 0);
	}
	
	// Ask the service to clear its notification
	private void clearNotification(){
		((PowerSaverActivity) getActivity()).sendMsgtoPms(PowerManagementService.PROFILER_CLEAR_NOTIFICATION, 0, 0);
	}
	
	// Turn CPU monitoring in the service on or off
	private void ctrlCpuMon(boolean enable){
		if(enable)
			((PowerSaverActivity) getActivity()).sendMsgtoPms(PowerManagementService.CPU_MON, 1, 0);
		else 
			((PowerSaverActivity) getActivity()).sendMsgtoPms(PowerManagementService.CPU_MON, 0, 0);
	}
	
	/**
	 * Re-runs setView on each toggle because view fields are bound only while power management is
	 * on; turning it off just stops monitoring and leaves the list as it was.
	 */
	public void handleStateChange(boolean pmState) {
		View view = getView();
		if(view != null) {
			setView();
			if(pmState) {
				if(PROF_DBG) Log.d(TAG, "handleStateChange - pm is enabled");
				init();
				getReport();
				ctrlCpuMon(true);
			} else {
				ctrlCpuMon(false);
			}
		}
	}

	/**
	 * Always shows the report panel, even for an empty map; the "no apps" message appears only
	 * when kills empty the list. Needs setView to have bound the panel views first.
	 */
	public void handleProfData(HashMap<String, PowerManagementService.reportAppInfo> r){
		View view = getView();
		if(view != null && mAdapter != null){
			switchScreen(true);
			String time = DateFormat.getTimeInstance().format(new Date(System.currentTimeMillis()));
			appRepTime.setText(" (" + time+ ")");
			mAdapter.showReport(r);
			clearNotification();
		} else {
			if(PROF_DBG) Log.d(TAG, "handleProfData - null view");
		}
	}
	
	public void handleCpuData(ArrayList<PowerManagementService.cpuData> data) {
		View view = getView();
		if(view == null) {
			if(PROF_DBG) Log.d(TAG, "handleCpuData - null view");
			return;
		}
		
		Activity act = getActivity();
		// The core count is the list size; only 1, 2 or 4 are drawn, so a list of 3 or 8 entries
		// leaves every bar unchanged.
		int cores = data.size();
		if(cores == 1){
			singleCoreData(act, data);
		} else if(cores == 2){
			dualCoreData(act, data);
		} else if(cores == 4){
			quadCoreData(act, data);
		}
	}
	
	private void singleCoreData(Activity act, ArrayList<PowerManagementService.cpuData> data) {
		// Makes the single-core block visible without hiding the other blocks.
		act.findViewById(R.id.sCore).setVisibility(View.VISIBLE);
		sCpu0.updateBar(data.get(0).getUsage());
		tCpu.setText("1");
	}
	
	private void dualCoreData(Activity act, ArrayList<PowerManagementService.cpuData> data) {
		act.findViewById(R.id.dCore).setVisibility(View.VISIBLE);
		dCpu0.updateBar(data.get(0).getUsage());
		dCpu1.updateBar(data.get(1).getUsage());
		tCpu.setText("2");
	}
	
	private void quadCoreData(Activity act, ArrayList<PowerManagementService.cpuData> data) {
		act.findViewById(R.id.qCore).setVisibility(View.VISIBLE);
		qCpu0.updateBar(data.get(0).getUsage());
		qCpu1.updateBar(data.get(1).getUsage());
		qCpu2.updateBar(data.get(2).getUsage());
		qCpu3.updateBar(data.get(3).getUsage());
		tCpu.setText("4");
	}
	
	/**
	 * Looks views up through the activity rather than getView, so they are found only once the
	 * fragment layout is attached to the activity.
	 */
	private void setView() {
		PowerSaverActivity activity = ((PowerSaverActivity) getActivity());
		if(activity != null && activity.isPmEnabled()) {
			sCpu0 = (CpuBar) activity.findViewById(R.id.sCpu0);
			dCpu0 = (CpuBar) activity.findViewById(R.id.dCpu0);
			dCpu1 = (CpuBar) activity.findViewById(R.id.dCpu1);
			qCpu0 = (CpuBar) activity.findViewById(R.id.qCpu0);
			qCpu1 = (CpuBar) activity.findViewById(R.id.qCpu1);
			qCpu2 = (CpuBar) activity.findViewById(R.id.qCpu2);
			qCpu3 = (CpuBar) activity.findViewById(R.id.qCpu3);
			tCpu = (TextView) activity.findViewById(R.id.tCpu);
			tNoAppList = (TextView) activity.findViewById(R.id.noAppMsg);
			appRepTime = (TextView) activity.findViewById(R.id.app_list_time);
			mList = (ListView) activity.findViewById(R.id.applist);
			reportList = (LinearLayout) activity.findViewById(R.id.app_report);
		}
	}
	
	/**
	 * true shows the report list and hides the empty message; false does the reverse.
	 */
	private void switchScreen(boolean isMissBehavingApps) {
		if(PROF_DBG) Log.d(TAG, "switchScreen, isMissBehavingApps: " + isMissBehavingApps);
		if(!isMissBehavingApps) {
			tNoAppList.setVisibility(View.VISIBLE);
			reportList.setVisibility(View.GONE);
		} else {
			tNoAppList.setVisibility(View.GONE);
			reportList.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> l, View view, int position, long id) {
		// Item clicks are handled only while no action mode is active.
		if(mActionMode == null) {
			// The position indexes appList, whose order is the report map's key order.
			mSelApp = mAdapter.getAppList().get(position);
			if(mSelApp != null) {
				if(PROF_DBG) Log.d(TAG, "onItemClick @ position: " + position + ", id:" + id + ", app: " + mSelApp);
				Drawable draw = mAdapter.getAppLogo(mSelApp);
				// The dialog subclass's appKilled removes the app from the adapter, logs a manage
				// event and switches to the empty message once the last app is gone.
				AlertDialog dialog = new AppReportDialog(getActivity(), mSelApp, 
						mAdapter.getAppName(mSelApp), draw, mAdapter.getAppInfo(mSelApp)) {
					@Override
					public void appKilled(String pkgName) {
						if(PROF_DBG) Log.d(TAG, "App killed: " + pkgName);
						mAdapter.removeItem(pkgName);
						((PowerSaverActivity) ProfilerFragment.this.getActivity()).gaEvent(SettingsFragment.PF_MANAGE, 2, 0);
						if(mAdapter.getCount() == 0) {
							switchScreen(false);
						}
					}
				};
				
				dialog.show();
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		String tagStr;
		int index;
		int idView = v.getId();
		// Only the info and kill icons of a row are handled; any other view just logs.
		if((View.NO_ID != idView) && (idView == R.id.appInfo || idView == R.id.appKill)){
			Object tag = v.getTag();
			if(tag == null)
				tagStr = "null";
			else
				tagStr = tag.toString();
			if (PROF_DBG) Log.d(TAG, "\t tag: " + tagStr);
			// For a tag "kill_3" the substring after the prefix is "3", giving index 3; getView
			// always builds the suffix from an int.
			if((tagStr != null)  && (tagStr.startsWith(KEY_KILL))){
				index = Integer.valueOf(tagStr.substring(KEY_KILL.length()));
				if(index >= 0){
					String pkgName = mAdapter.getAppList().get(index);
					if(pkgName != null){
						// Kills the package's background processes, then drops it from the list;
						// removeItem rebuilds appList, and the rebind refreshes the index tags of
						// the remaining rows.
						ActivityManager am = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
						am.killBackgroundProcesses(pkgName);
						mAdapter.removeItem(pkgName);
						((PowerSaverActivity) getActivity()).gaEvent(SettingsFragment.PF_MANAGE, 2, 0);
						if (PROF_DBG) Log.d(TAG, "\t Killed app: " + pkgName);
						if(mAdapter.getCount() == 0) {
							switchScreen(false);
						}
					}
				}
			}else if((tagStr != null)  && (tagStr.startsWith(KEY_INFO))){
				// Same index decoding as the kill branch, for tags such as "info_0".
				index = Integer.valueOf(tagStr.substring(KEY_INFO.length()));
				if(index >= 0){
					mSelApp = mAdapter.getAppList().get(index);
					if(mSelApp != null) {
						if(PROF_DBG) Log.d(TAG, "onItemClick @ position: " + index + ", app: " + mSelApp);
						Drawable draw = mAdapter.getAppLogo(mSelApp);
						AlertDialog dialog = new AppReportDialog(getActivity(), mSelApp, 
								mAdapter.getAppName(mSelApp), draw, mAdapter.getAppInfo(mSelApp)) {
							@Override
							public void appKilled(String pkgName) {
								if(PROF_DBG) Log.d(TAG, "App killed: " + pkgName);
								mAdapter.removeItem(pkgName);
								((PowerSaverActivity) ProfilerFragment.this.getActivity()).gaEvent(SettingsFragment.PF_MANAGE, 2, 0);
								if(mAdapter.getCount() == 0) {
									switchScreen(false);
								}
							}
						};
						
						dialog.show();
					}
				
				}
			}
		}else{
			if (PROF_DBG) Log.d(TAG, "\t Not kill or info icon");
		}
	}
	
	/**
	 * The report map is the data source; appList is rebuilt from its key set after each change, so
	 * row positions follow the map's iteration order and can shift after a removal.
	 */
	private class ProfilerAdapter extends BaseAdapter {
		private ArrayList<String> appList = null;
		HashMap<String, PowerManagementService.reportAppInfo> report = null;
		private Activity activity;
		private LayoutInflater inflater;
		PackageManager pm;

		public ProfilerAdapter(Activity a) {
			this.activity = a;
			inflater=(LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.pm = activity.getPackageManager();
		}
		
		public void showReport(HashMap<String, PowerManagementService.reportAppInfo> r) {
			report = r;
			// HashMap key order is unspecified, so rows are not sorted in any particular way.
			appList = new ArrayList<String>(report.keySet());
			notifyDataSetChanged();
		}
		
		public ArrayList<String> getAppList() {
			return appList;
		}

		public void removeItem(String app) {
			// A null app or empty report is ignored; showReport must have run first because report
			// starts null.
			if(app == null || report.size() == 0)
				return;
			
			// The list is rebuilt only when the key was actually present.
			if(null != report.remove(app)) {
				appList.clear();
				appList = new ArrayList<String>(report.keySet());
				notifyDataSetChanged();
			}
		}
		
		/**
		 * Returns null if the package is not installed; getView then shows the launcher icon
		 * instead.
		 */
		public Drawable getAppLogo(String app) {
			ApplicationInfo ai;
			Drawable dr = null;

			try {
				ai = pm.getApplicationInfo(app, 0);
			
				dr = ai.loadIcon(pm);
			} catch (PackageManager.NameNotFoundException e) {
			}

			return dr;
		}
		
		/**
		 * Falls back to the package name when the label cannot be loaded.
		 */
		public String getAppName(String pkgName) {
			String appName = null;
			try {
				ApplicationInfo ai = pm.getApplicationInfo(pkgName, 0);
				if (ai != null) {
					appName =  pm.getApplicationLabel(ai).toString();
				}
			} catch (final PackageManager.NameNotFoundException e) {
			}
			if (appName == null) {
				appName = pkgName;
			}
			return appName;
		}
		
		public PowerManagementService.reportAppInfo getAppInfo(String app){
			return (app != null) ? report.get(app) : null;
		}

		@Override
		public int getCount() {
			// Zero before the first report, since appList starts null.
			return (appList == null) ? 0 : appList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than an entry; callers read packages through getAppList
			// instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int index, View convertView, ViewGroup parent) {
			View v = convertView;
			ImageView image;
			TextView t;
			if(v == null){
				// Inflates a row only when no recycled view is passed in.
				v = inflater.inflate(R.layout.profiler_app_row, null);
			}
			image = (ImageView) v.findViewById(R.id.appIcon);
			Drawable d = getAppLogo(appList.get(index));
			if(d != null)
				image.setImageDrawable(d);
			else
				image.setImageResource(R.drawable.ic_launcher);
			
			ImageView infoImage= (ImageView) v.findViewById(R.id.appInfo);
			ImageView killImage= (ImageView) v.findViewById(R.id.appKill);
			// Tags are reset on every bind so a recycled row always carries its current index.
			infoImage.setTag(KEY_INFO + index);
			killImage.setTag(KEY_KILL + index);
			infoImage.setOnClickListener(ProfilerFragment.this);
			killImage.setOnClickListener(ProfilerFragment.this);
			t = (TextView) v.findViewById(R.id.appName);
			t.setText(getAppName(appList.get(index)));
			return v;
		}
	}
}
