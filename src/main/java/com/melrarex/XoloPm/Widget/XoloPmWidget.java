/*
 * Drives a home-screen widget that shows remaining-time estimates, a kill-all button, mode-themed
 * icons and a drawn battery gauge. onUpdate starts PowerManagementService if its static PMS_STATE
 * flag is false, then binds to it. Once connected, it sends a WIDGET_HANDLER request whose replyTo
 * routes the service's answers to actHandler. actHandler stores the minute list and profiler
 * report, switches night or low-battery mode, and re-pushes the shared widgetViews. Because the
 * handler and DrawBatteryIcon read widgetViews, mContext and appComponent, all set in onUpdate, an
 * onUpdate must run before any reply is handled.
 */
package com.melrarex.XoloPm.Widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.widget.RemoteViews;

import com.melrarex.XoloPm.Consts;
import com.melrarex.XoloPm.PowerManagementService;
import com.melrarex.XoloPm.PowerSaverActivity;
import com.melrarex.XoloPm.R;
import com.melrarex.XoloPm.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class XoloPmWidget extends AppWidgetProvider {
	/**
	 * Message.what codes that actHandler switches on; the service's replies carry these values,
	 * and any other code only logs "invalid message".
	 */
	public static final int BE_DATA = 2;
	public static final int PROF_DATA = 3;
	public static final int WIDGET_NIGHT_MODE = 4;
	public static final int WIDGET_LOW_BATTERY_MODE = 5;
	public static final int WIDGET_BATTERY_CHARGE = 6;
	public static final int WIDGET_MODE_NONE = 7;
	/**
	 * A fresh RemoteViews is built on each onUpdate pass; the handler then edits this same object
	 * and pushes it again, so it is null until the first update.
	 */
	public RemoteViews widgetViews;
	private ComponentName appComponent;
	final String TAG = "XoloPmWidget";
	/**
	 * Set true only in onServiceConnected; onUpdate reads it to choose between binding and just
	 * re-sending request 0.
	 */
	private boolean mWidgetServiceBound = false;
	private Context mContext;
	/**
	 * The service's Messenger, wrapped from the binder in onServiceConnected; it stays null until
	 * then.
	 */
	private Messenger WidgetMessanger = null;
	private Handler mActHandler = new actHandler();
	/**
	 * Placed in replyTo of every request, so whatever the service sends back is delivered to
	 * actHandler.
	 */
	private Messenger AckWidgetMessanger = new Messenger(mActHandler);
	/**
	 * Minute counts by position: 0 feeds the 2g text, 1 or 2 the 3g text (by model), 3 wifi, 6
	 * audio, 7 video, 8 standby. The 9 is only a capacity, so the list starts empty and onUpdate
	 * shows no times until BE_DATA arrives.
	 */
	private ArrayList<Integer> beValues = new ArrayList<Integer>(9);
	/**
	 * Last profiler report; a non-null, non-empty map selects the active kill-all image, otherwise
	 * the inactive one.
	 */
	HashMap<String, PowerManagementService.reportAppInfo> report = null;
	/**
	 * 1 means on. Every reader tests NightMode before Low_Battery_Mode, and each mode message
	 * clears the other flag.
	 */
	int NightMode = 0;
	int Low_Battery_Mode = 0;

	@Override
	public void onEnabled(Context context) {
		Log.i(TAG, "OnEnabled ");
	}

	@Override
	public void onDisabled(Context context) {
		Log.i(TAG, "onDisabled ");
	}

	@Override
	public void onAppWidgetOptionsChanged(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId, Bundle newExtras) {
		Log.i(TAG, "onAppWidgetOptionsChanged ");
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		Log.i(TAG, "onDeleted ");
		final int N1 = appWidgetIds.length;
		Log.i(TAG, "onDeleted  N1 = " + N1);
		for (int i = 0; i < N1; i++) {
			int appWidgetId = appWidgetIds[i];
			munbindService(context);
		}
	}

	/**
	 * Bound through the application context in mbindService, so the binding is held by the
	 * application context rather than by the short-lived context passed to onUpdate.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		protected void finalize() throws Throwable {
			Log.i(TAG, "finalize");
			super.finalize();
		}

		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.i(TAG, "onServiceConnected");
			// Wrap the binder, mark bound, then ask for data at once, so the first replies need no
			// further onUpdate.
			WidgetMessanger = new Messenger(service);
			mWidgetServiceBound = true;
			sendMessengerToService(0);
		}

		public void onServiceDisconnected(ComponentName arg0) {
			Log.d(TAG, "onServiceDisconnected");
		}
	};

	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		final int N = appWidgetIds.length;
		Log.i(TAG, "onUpdate  N = " + N);
		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];
			Intent intent = new Intent(context, PowerManagementService.class);
			// Start the service before binding only while its static PMS_STATE flag reports it is
			// not running.
			if (!PowerManagementService.PMS_STATE) {
				Log.d(TAG, "Try to start the service");
				context.startService(intent);
			}
			Log.i(TAG, "OnUpdate  mWidgetServiceBound = " + mWidgetServiceBound);
			// The first update binds, and the request follows in onServiceConnected. Later updates
			// reuse the connection and send request 0 directly.
			if (mWidgetServiceBound == false) {
				mbindService(context);
			} else {
				sendMessengerToService(0);
			}
			// Saved before ChangeWidgetResource runs, because that method calls DrawBatteryIcon,
			// which reads mContext for resources and the battery intent.
			mContext = context;

			Intent CpuIntent = new Intent(context, PowerSaverActivity.class);
			CpuIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			CpuIntent.putExtra("index", 2);
			CpuIntent.putExtra("from", 1);
			// Request codes 1, 2 and 3 keep the three activity intents distinct.
			// FLAG_CANCEL_CURRENT drops any earlier PendingIntent with the same code so the new
			// extras apply; the CPU and settings intents differ only by "index" 2 versus 0.
			PendingIntent CpuPendingIntent = PendingIntent.getActivity(context,
					1, CpuIntent,
					PendingIntent.FLAG_CANCEL_CURRENT);

			Intent SettingIntent = new Intent(context, PowerSaverActivity.class);
			SettingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			SettingIntent.putExtra("index", 0);
			SettingIntent.putExtra("from", 1);
			PendingIntent SettingPendingIntent = PendingIntent.getActivity(
					context, 2, SettingIntent,
					PendingIntent.FLAG_CANCEL_CURRENT);

			Intent ShowGraphIntent = new Intent(
					Intent.ACTION_POWER_USAGE_SUMMARY);
			ShowGraphIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent ShowGraphPendingIntent = PendingIntent.getActivity(
					context, 3, ShowGraphIntent,
					PendingIntent.FLAG_CANCEL_CURRENT);

			// Rebuilt from the layout, then ChangeWidgetResource applies the current mode's images
			// before the click targets are attached.
			widgetViews = new RemoteViews(context.getPackageName(),
					R.layout.widget_layout);
			ChangeWidgetResource();
			widgetViews.setOnClickPendingIntent(R.id.wgtCpuImage,
					CpuPendingIntent);
			widgetViews.setOnClickPendingIntent(R.id.wgtSettingImage,
					SettingPendingIntent);
			widgetViews.setOnClickPendingIntent(R.id.wgtGraphImage,
					ShowGraphPendingIntent);

			Log.d(TAG, "onUpdate beValues size = " + beValues.size());
			// Redraws times from the last stored list. Each value is minutes: 125 gives 125/60 = 2
			// and 125%60 = 5, written here without padding as "2:5".
			if (beValues.size() > 0) {
				int value, mHour, mMinute;
				// Three entries are needed because an LTE model (isStrArrContaining not -1) reads
				// index 2, while other models read index 1 for the same 3g text.
				if (beValues.size() >= 3) {
					if (Utils.isStrArrContaining(Consts.MODELS_LTE_SUPPORTED,
							Consts.DEVICE_MODEL) != -1) {
						value = beValues.get(2);
						mHour = value / 60;
						mMinute = value % 60;
						widgetViews.setTextViewText(R.id.wgt_3g_text, mHour
								+ ":" + mMinute);
					} else {
						value = beValues.get(1);
						mHour = value / 60;
						mMinute = value % 60;
						widgetViews.setTextViewText(R.id.wgt_3g_text, mHour
								+ ":" + mMinute);
					}
					value = beValues.get(0);
					mHour = value / 60;
					mMinute = value % 60;
					widgetViews.setTextViewText(R.id.wgt_2g_text, mHour + ":"
							+ mMinute);
				}
				// Index 8 is the highest read, so the standby, audio, wifi and video texts need a
				// full nine-entry list.
				if (beValues.size() >= 9) {
					value = beValues.get(8);
					mHour = value / 60;
					mMinute = value % 60;
					widgetViews.setTextViewText(R.id.wgt_standby_text, mHour
							+ ":" + mMinute);
					value = beValues.get(6);
					mHour = value / 60;
					mMinute = value % 60;
					widgetViews.setTextViewText(R.id.wgt_audio_text, mHour + ":"
							+ mMinute);
					value = beValues.get(3);
					mHour = value / 60;
					mMinute = value % 60;
					widgetViews.setTextViewText(R.id.wgt_wifi_text, mHour + ":"
							+ mMinute);
					value = beValues.get(7);
					mHour = value / 60;
					mMinute = value % 60;
					widgetViews.setTextViewText(R.id.wgt_video_text, mHour + ":"
							+ mMinute);
				}
			}

			Log.d(TAG, "ACTION_XOLOPM_WIDGET_KILLALL");
			Intent KillAppsIntent = new Intent(
					Consts.ACTION_XOLOPM_WIDGET_KILLALL);
			KillAppsIntent.putExtra("from", 1);
			// Broadcast with request code 0 and no flags; tapping the kill-all image sends
			// ACTION_XOLOPM_WIDGET_KILLALL with "from" 1.
			PendingIntent KillAppspendingIntent = PendingIntent.getBroadcast(
					context, 0, KillAppsIntent, 0);

			// Same choice as in ChangeWidgetResource: an available report shows the active
			// kill-all image, themed night first, then low battery, then normal.
			if (report != null && report.size() > 0) {
				if (NightMode == 1) {
					widgetViews.setImageViewResource(R.id.wgtManageAppsImage,
							R.drawable.widget_pressed_state_killall_nm);
				} else if (Low_Battery_Mode == 1) {
					widgetViews.setImageViewResource(R.id.wgtManageAppsImage,
							R.drawable.widget_pressed_state_killall_lb);
				} else {
					widgetViews.setImageViewResource(R.id.wgtManageAppsImage,
							R.drawable.widget_pressed_state_killall);
				}
			} else {
				if (NightMode == 1) {
					widgetViews.setImageViewResource(R.id.wgtManageAppsImage,
							R.drawable.widget_nightmode_kill_inactive);
				} else if (Low_Battery_Mode == 1) {
					widgetViews.setImageViewResource(R.id.wgtManageAppsImage,
							R.drawable.widget_lowpowermode_kill_inactive);
				} else {
					widgetViews.setImageViewResource(R.id.wgtManageAppsImage,
							R.drawable.widget_normal_kill_inactive);
				}
			}
			widgetViews.setOnClickPendingIntent(R.id.wgtManageAppsImage,
					KillAppspendingIntent);

			DrawBatteryIcon();

			// Updating by ComponentName pushes the views to every instance of this provider, not
			// only the current appWidgetId.
			appComponent = new ComponentName(context, XoloPmWidget.class);

			AppWidgetManager.getInstance(context).updateAppWidget(appComponent,
					widgetViews);
		}
	}

	public void munbindService(Context context) {
	}

	/**
	 * Binding is asynchronous: the result arrives later in mConnection.onServiceConnected. A
	 * SecurityException is only printed, leaving the widget unbound.
	 */
	void mbindService(Context context) {
		Intent intent = new Intent(context, PowerManagementService.class);
		try {
			context.getApplicationContext().bindService(intent, mConnection,
					Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends WIDGET_HANDLER with arg1 = msg_id. Replies come to AckWidgetMessanger, that is, to
	 * actHandler. Callers only reach this once WidgetMessanger has been set in onServiceConnected.
	 */
	private void sendMessengerToService(int msg_id) {
		Message mmessage = null;
		try {
			mmessage = Message.obtain(null, PowerManagementService.WIDGET_HANDLER,
					msg_id, 0);
			mmessage.replyTo = AckWidgetMessanger;
			WidgetMessanger.send(mmessage);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Created at field initialisation without a Looper argument, so it runs on the thread that
	 * constructed the provider. Every case relies on widgetViews, mContext and appComponent having
	 * been set by onUpdate.
	 */
	private class actHandler extends Handler {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PROF_DATA:
				Log.d(TAG, "Profiler data received");
				// Kept in the field so later onUpdate and ChangeWidgetResource calls can choose
				// the kill-all image from it.
				report = (HashMap<String, PowerManagementService.reportAppInfo>) msg.obj;
				Log.d(TAG, "report.size = " + report.size());
				// An empty report shows the inactive kill-all image for the current mode; a
				// non-empty one shows the active image.
				if (report.size() == 0) {
					if (NightMode == 1) {
						widgetViews
								.setImageViewResource(
										R.id.wgtManageAppsImage,
										R.drawable.widget_nightmode_kill_inactive);
					} else if (Low_Battery_Mode == 1) {
						widgetViews
								.setImageViewResource(
										R.id.wgtManageAppsImage,
										R.drawable.widget_lowpowermode_kill_inactive);
					} else {
						widgetViews
								.setImageViewResource(
										R.id.wgtManageAppsImage,
										R.drawable.widget_normal_kill_inactive);
					}
				} else {
					if (NightMode == 1) {
						widgetViews
								.setImageViewResource(
										R.id.wgtManageAppsImage,
										R.drawable.widget_pressed_state_killall_nm);
					} else if (Low_Battery_Mode == 1) {
						widgetViews
								.setImageViewResource(
										R.id.wgtManageAppsImage,
										R.drawable.widget_pressed_state_killall_lb);
					} else {
						widgetViews
								.setImageViewResource(
										R.id.wgtManageAppsImage,
										R.drawable.widget_pressed_state_killall);
					}
				}
				DrawBatteryIcon();
				AppWidgetManager.getInstance(mContext).updateAppWidget(
						appComponent, widgetViews);
				break;
			case BE_DATA:
				int mHour, mMinute;
				String doublemHour;
				String doublemMinute;
				// Stored in the field so onUpdate can redraw it later. A list of fewer than three
				// entries draws and pushes nothing.
				beValues = (ArrayList<Integer>) msg.obj;
				if (beValues.size() >= 3) {
					if (beValues.size() >= 9) {
						Log.d(TAG, "BE data received = " + beValues.size());
						mHour = beValues.get(8) / 60;
						mMinute = beValues.get(8) % 60;
						// Padded to two digits, so 125 minutes shows as "02:05" here.
						doublemHour = pad(mHour);
						doublemMinute = pad(mMinute);
						widgetViews.setTextViewText(R.id.wgt_standby_text,
								doublemHour + ":" + doublemMinute);

						mHour = beValues.get(6) / 60;
						mMinute = beValues.get(6) % 60;
						doublemHour = pad(mHour);
						doublemMinute = pad(mMinute);
						widgetViews.setTextViewText(R.id.wgt_audio_text,
								doublemHour + ":" + doublemMinute);

						mHour = beValues.get(3) / 60;
						mMinute = beValues.get(3) % 60;
						doublemHour = pad(mHour);
						doublemMinute = pad(mMinute);
						widgetViews.setTextViewText(R.id.wgt_wifi_text,
								doublemHour + ":" + doublemMinute);

						mHour = beValues.get(7) / 60;
						mMinute = beValues.get(7) % 60;
						doublemHour = pad(mHour);
						doublemMinute = pad(mMinute);
						widgetViews.setTextViewText(R.id.wgt_video_text,
								doublemHour + ":" + doublemMinute);

					}

					if (Utils.isStrArrContaining(Consts.MODELS_LTE_SUPPORTED,
							Consts.DEVICE_MODEL) != -1) {
						mHour = beValues.get(2) / 60;
						mMinute = beValues.get(2) % 60;
						doublemHour = pad(mHour);
						doublemMinute = pad(mMinute);
						widgetViews.setTextViewText(R.id.wgt_3g_text,
								doublemHour + ":" + doublemMinute);
					} else {
						mHour = beValues.get(1) / 60;
						mMinute = beValues.get(1) % 60;
						doublemHour = pad(mHour);
						doublemMinute = pad(mMinute);
						widgetViews.setTextViewText(R.id.wgt_3g_text,
								doublemHour + ":" + doublemMinute);
					}

					mHour = beValues.get(0) / 60;
					mMinute = beValues.get(0) % 60;
					doublemHour = pad(mHour);
					doublemMinute = pad(mMinute);
					widgetViews.setTextViewText(R.id.wgt_2g_text, doublemHour
							+ ":" + doublemMinute);

					DrawBatteryIcon();

					AppWidgetManager awm = AppWidgetManager
							.getInstance(mContext);
					awm.updateAppWidget(appComponent, widgetViews);
				}
				break;
			case WIDGET_NIGHT_MODE:
				// The mode value arrives as an Integer in obj. Clearing the other flag keeps
				// exactly one theme chosen before the icons are redrawn.
				NightMode = (Integer) msg.obj;
				Log.d(TAG, "Night Mode = " + NightMode);
				Low_Battery_Mode = 0;
				// The three mode cases rewrite widgetViews and push them at once.
				ChangeWidgetResource();
				AppWidgetManager.getInstance(mContext).updateAppWidget(
						appComponent, widgetViews);
				break;
			case WIDGET_LOW_BATTERY_MODE:
				Low_Battery_Mode = (Integer) msg.obj;
				Log.d(TAG, "Low_Battery_Mode = " + Low_Battery_Mode);
				NightMode = 0;
				ChangeWidgetResource();
				AppWidgetManager.getInstance(mContext).updateAppWidget(
						appComponent, widgetViews);
				break;
			case WIDGET_BATTERY_CHARGE:
				// Only the battery bitmap is regenerated here, from the current battery intent;
				// the charge state in obj is just logged.
				int ChargeState = (Integer) msg.obj;
				Log.d(TAG, "ChargeState = " + ChargeState);
				DrawBatteryIcon();
				break;
			case WIDGET_MODE_NONE:
				NightMode = 0;
				Low_Battery_Mode = 0;
				ChangeWidgetResource();
				AppWidgetManager.getInstance(mContext).updateAppWidget(
						appComponent, widgetViews);
				break;
			default:
				Log.d(TAG, "\t invalid message");
				break;
			}
		}
	}

	/**
	 * Pads single digits with a leading zero, so 7 becomes "07" while 12 and 100 are returned
	 * unchanged; it also formats the battery percentage.
	 */
	private String pad(int c) {
		if (c >= 10)
			return String.valueOf(c);
		else
			return "0" + String.valueOf(c);
	}

	/**
	 * Sets every icon for the active theme, with night tested before low battery and normal as the
	 * fallback. The 3g slot shows a 4g image on LTE models, and the call ends by redrawing the
	 * battery so its colours match. It needs widgetViews and mContext already set.
	 */
	void ChangeWidgetResource() {
		if (NightMode == 1) {
			widgetViews.setImageViewResource(R.id.wgtGraphImage,
					R.drawable.widget_pressed_state_dc_nm);
			widgetViews.setImageViewResource(R.id.wgtCpuImage,
					R.drawable.widget_pressed_state_cpu_nm);
			widgetViews.setImageViewResource(R.id.wgtSettingImage,
					R.drawable.widget_pressed_state_set_nm);
			widgetViews.setImageViewResource(R.id.wgt_2g_image,
					R.drawable.widget_nightmode_2g);
			if (Utils.isStrArrContaining(Consts.MODELS_LTE_SUPPORTED,
					Consts.DEVICE_MODEL) != -1) {
				widgetViews.setImageViewResource(R.id.wgt_3g_image,
						R.drawable.widget_nightmode_4g);
			} else {
				widgetViews.setImageViewResource(R.id.wgt_3g_image,
						R.drawable.widget_nightmode_3g);
			}
			widgetViews.setImageViewResource(R.id.wgt_wifi_image,
					R.drawable.widget_nightmode_wifi);
			widgetViews.setImageViewResource(R.id.wgt_audio_image,
					R.drawable.widget_nightmode_audio);
			widgetViews.setImageViewResource(R.id.wgt_video_image,
					R.drawable.widget_nightmode_video);
			widgetViews.setImageViewResource(R.id.wgt_standby_image,
					R.drawable.widget_nightmode_standby);
			if (report != null && report.size() > 0) {
				widgetViews
						.setImageViewResource(R.id.wgtManageAppsImage,
								R.drawable.widget_pressed_state_killall_nm);
			} else {
				widgetViews
						.setImageViewResource(R.id.wgtManageAppsImage,
								R.drawable.widget_nightmode_kill_inactive);
			}
		} else if (Low_Battery_Mode == 1) {
			widgetViews.setImageViewResource(R.id.wgtGraphImage,
					R.drawable.widget_pressed_state_dc_lb);
			widgetViews.setImageViewResource(R.id.wgtCpuImage,
					R.drawable.widget_pressed_state_cpu_lb);
			widgetViews.setImageViewResource(R.id.wgtSettingImage,
					R.drawable.widget_pressed_state_set_lb);
			widgetViews.setImageViewResource(R.id.wgt_2g_image,
					R.drawable.widget_lowpowermode_2g);
			if (Utils.isStrArrContaining(Consts.MODELS_LTE_SUPPORTED,
					Consts.DEVICE_MODEL) != -1) {
				widgetViews.setImageViewResource(R.id.wgt_3g_image,
						R.drawable.widget_lowpowermode_4g);
			} else {
				widgetViews.setImageViewResource(R.id.wgt_3g_image,
						R.drawable.widget_lowpowermode_3g);
			}
			widgetViews.setImageViewResource(R.id.wgt_wifi_image,
					R.drawable.widget_lowpowermode_wifi);
			widgetViews.setImageViewResource(R.id.wgt_audio_image,
					R.drawable.widget_lowpowermode_audio);
			widgetViews.setImageViewResource(R.id.wgt_video_image,
					R.drawable.widget_lowpowermode_video);
			widgetViews.setImageViewResource(R.id.wgt_standby_image,
					R.drawable.widget_lowpowermode_standby);
			if (report != null && report.size() > 0) {
				widgetViews
						.setImageViewResource(R.id.wgtManageAppsImage,
								R.drawable.widget_pressed_state_killall_lb);
			} else {
				widgetViews
						.setImageViewResource(R.id.wgtManageAppsImage,
								R.drawable.widget_lowpowermode_kill_inactive);
			}
		} else {
			widgetViews.setImageViewResource(R.id.wgtGraphImage,
					R.drawable.widget_pressed_state_dc);
			widgetViews.setImageViewResource(R.id.wgtCpuImage,
					R.drawable.widget_pressed_state_cpu);
			widgetViews.setImageViewResource(R.id.wgtSettingImage,
					R.drawable.widget_pressed_state_set);
			widgetViews.setImageViewResource(R.id.wgt_2g_image,
					R.drawable.widget_normal_2g);
			if (Utils.isStrArrContaining(Consts.MODELS_LTE_SUPPORTED,
					Consts.DEVICE_MODEL) != -1) {
				widgetViews.setImageViewResource(R.id.wgt_3g_image,
						R.drawable.widget_normal_4g);
			} else {
				widgetViews.setImageViewResource(R.id.wgt_3g_image,
						R.drawable.widget_normal_3g);
			}
			widgetViews.setImageViewResource(R.id.wgt_wifi_image,
					R.drawable.widget_normal_wifi);
			widgetViews.setImageViewResource(R.id.wgt_audio_image,
					R.drawable.widget_normal_audio);
			widgetViews.setImageViewResource(R.id.wgt_video_image,
					R.drawable.widget_normal_video);
			widgetViews.setImageViewResource(R.id.wgt_standby_image,
					R.drawable.widget_normal_standby);
			if (report != null && report.size() > 0) {
				widgetViews
						.setImageViewResource(R.id.wgtManageAppsImage,
								R.drawable.widget_pressed_state_killall);
			} else {
				widgetViews
						.setImageViewResource(R.id.wgtManageAppsImage,
								R.drawable.widget_normal_kill_inactive);
			}
		}
		DrawBatteryIcon();
	}

	void DrawBatteryIcon() {

		Log.i(TAG, "DrawBatteryIcon  mWidgetServiceBound = "
				+ mWidgetServiceBound);

		// Registering a null receiver for ACTION_BATTERY_CHANGED just returns the sticky battery
		// intent. EXTRA_LEVEL is then used directly as a percentage.
		Intent intent = mContext.getApplicationContext().registerReceiver(null,
				new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int batteryLevel = intent.getIntExtra(
				BatteryManager.EXTRA_LEVEL, 0);
		// Any value above 0 means a power source is attached and selects the charging layout
		// below.
		int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
		Log.d(TAG, "batteryLevel = " + batteryLevel + " plugged = " + plugged);

		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(28);
		paint.setStrokeWidth(0);
		// The empty frame artwork fixes the output size; the new bitmap copies its width, height
		// and config.
		Bitmap origBattFrame = BitmapFactory.decodeResource(
				mContext.getResources(), R.drawable.widget_empty_battery_icon);
		Bitmap bmp = Bitmap.createBitmap(origBattFrame.getWidth(),
				origBattFrame.getHeight(), origBattFrame.getConfig());
		Canvas c = new Canvas(bmp);
		c.drawColor(Color.TRANSPARENT);

		int x = bmp.getWidth();
		int Y = bmp.getHeight();
		Log.d(TAG, "origBattFrame.getWidth() =" + origBattFrame.getWidth());
		Log.d(TAG, "origBattFrame.getHeight() =" + origBattFrame.getHeight());
		Log.d(TAG, "bmp.getWidth() =" + Y);
		Log.d(TAG, "bmp.getHeight() =" + x);

		// Bar insets scaled from the frame artwork's proportions
		int batteryHeightOffset = Y * 6 / 68;
		int batteryLeftOffset = x * 7 / 196;
		int BatteryRightOffset = x * 19 / 196;
		// Usable bar width: at 196 wide, 196 - (19 + 7) = 170.
		int batteryFull = x - (BatteryRightOffset + batteryLeftOffset);

		// A negative level is drawn as 1% so the bar and text still render.
		if (batteryLevel < 0) {
			batteryLevel = 1;
		}

		// Only the normal theme takes its gradient colours from resources; night and low-battery
		// use fixed colours.
		final int barBeginColor = mContext.getResources().getColor(
				R.color.battery_bar_fill_start);
		final int barEndColor = mContext.getResources().getColor(
				R.color.battery_bar_fill_end);

		if (NightMode == 1) {
			paint.setColor(0xff2e99cf);
			// The gradient spans only the filled width, so the end colour falls at the bar's tip.
			// At 50% with width 170 it ends at x = 92.
			paint.setShader(new LinearGradient(batteryLeftOffset, 0, batteryLeftOffset + (batteryLevel
					* batteryFull / 100), origBattFrame.getHeight(), 0xff184e6a, 0xff2e99cf,
					Shader.TileMode.CLAMP));
		} else if (Low_Battery_Mode == 1) {
			paint.setColor(0xffff0000);
			paint.setShader(new LinearGradient(batteryLeftOffset, 0, batteryLeftOffset + (batteryLevel
					* batteryFull / 100), origBattFrame.getHeight(), 0xff720000, 0xffff0000,
					Shader.TileMode.CLAMP));
		} else {
			paint.setColor(0xff33c933);
			paint.setShader(new LinearGradient(batteryLeftOffset, 0, batteryLeftOffset + (batteryLevel
					* batteryFull / 100), origBattFrame.getHeight(), barBeginColor,
					barEndColor, Shader.TileMode.CLAMP));
		}
		// The right edge is the left inset plus level * usable width / 100. With a 196 width, 50%
		// gives 92 and 100% gives 177, so the bar always starts at the left inset of 7.
		c.drawRect(batteryLeftOffset, batteryHeightOffset, batteryLeftOffset + (batteryLevel
				* batteryFull / 100), Y - batteryHeightOffset,
				paint);
		// The frame is drawn after the fill so its outline sits on top of the bar.
		c.drawBitmap(origBattFrame, 0, 0, paint);

		Bitmap BattCharge = BitmapFactory.decodeResource(
				mContext.getResources(), R.drawable.widget_battery_charging);

		// The shader is cleared so the charging icon and text are drawn plainly in white, not
		// through the bar gradient.
		paint.setShader(null);
		paint.setColor(Color.WHITE);
		// Text placement is based on the usable width: at 170 and a 68-high frame, the charging
		// icon goes at (42, 17), and the text baseline is 34 + 10 = 44.
		x = batteryFull;

		Y = origBattFrame.getHeight() / 2;
		Log.d(TAG, "x = " + x + "  Y = " + Y);
		// Padded so a 5% level reads "05%".
		StringBuilder BattLevel = new StringBuilder().append(pad(batteryLevel))
				.append("%");
		if (plugged > 0) {
			c.drawBitmap(BattCharge, (x / 4), (Y / 2), paint);
			x = x / 4 + BattCharge.getWidth() + 10;
			c.drawText(BattLevel.toString(), x, Y + 10, paint);
		} else {
			// Without the charging icon, the text starts at a third of the usable width, 56 for a
			// width of 170.
			x = x / 3;
			c.drawText(BattLevel.toString(), x, Y + 10, paint);
		}
		// Only stores the bitmap in widgetViews; callers push it with updateAppWidget.
		widgetViews.setImageViewBitmap(R.id.wgtBatteryImage, bmp);
	}
}
