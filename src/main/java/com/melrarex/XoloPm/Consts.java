/*
 * Shared constants for the app: notification IDs, the running device's model and manufacturer read
 * from android.os.Build, lists of model strings used to classify devices, wake lock names and bit
 * flags, preference keys, logging labels, command and action strings, and timer intervals in
 * milliseconds for update checks. Every field is an implicit public static final member of an
 * interface, so classes reach them by name or by implementing Consts. Several arrays hold the same
 * model constants, and MODELS_POW_PROF must stay index-aligned with POW_PROF_FILES.
 */
package com.melrarex.XoloPm;

public interface Consts {
    
    public static final boolean Debug = false;
    
    /**
     * The three notification IDs here (122, 123, 124) must stay distinct, since
     * NotificationManager treats a repeated ID as the same notification and replaces it.
     */
    public static final int CONFIGURE_XOLO_SECURE_NOTIFICATION_ID = 123;
    public static final int INSTRUCTIONS_SENT_NOTIFICATION_ID = 122;
    /**
     * Build.MODEL is set at runtime, so these two are not compile-time constants; they are read
     * once when Consts is initialized and keep that value for the process.
     */
    public static final String DEVICE_MODEL = android.os.Build.MODEL;
    public static final String DEVICE_MANUFACTURER = android.os.Build.MANUFACTURER;
    public static final String FULL_WAKE_LOCK = "FULL_WAKE_LOCK";
    public static final String PARTIAL_WAKE_LOCK = "PARTIAL_WAKE_LOCK";
    public static final String SCREEN_DIM_WAKE_LOCK = "SCREEN_DIM_WAKE_LOCK";
    public static final String SCREEN_BRIGHT_WAKE_LOCK = "SCREEN_BRIGHT_WAKE_LOCK";
    public static final String ON_AFTER_RELEASE = "ON_AFTER_RELEASE ";
    public static final String BLUETOOTH_STATE_PREVIOUS = "bluetooth_state_previous";
    public static final String WIFI_STATE_PREVIOUS = "wifi_state_previous";
    public static final String PM_STATUS_PREVIOUS = "pm_status_due_to_exceptions_previous";
    public static final String GA_CATEGORY_PROFILER = "profiler";
    public static final String GA_CATEGORY_SETTINGS = "settings";
    public static final String GA_LOG_TAB_SETTINGS = "tab_settings";
    public static final String GA_LOG_TAB_PROFILER = "tab_profiler";
    public static final String GA_LOG_KILL_ALL = "kill_all";
    public static final String GA_LOG_RESTORE_ALL = "restore";
    public static final String GA_LOG_PSA = "XoloPower";
    public static final String GA_LOG_PSA_LAUNCH = "app_launched";
    public static final String GA_LOG_DC_LAUNCH = "DisChart_launched";
    public static final String GA_LOG_DISABLE = "Disable";
    public static final String GA_LOG_ENABLE = "Enable";
    public static final String GA_LOG_SF = "SyncFreq";
    public static final String GA_LOG_EXCLUDE_BT = "ExcludeBT";
    public static final String GA_LOG_MANAGE = "manage";
    public static final String GA_LOG_NOTIFICATION = "notification";
    public static final String GA_LOG_WIDGET = "widget";
    public static final String GA_LOG_ACTIVITY = "activity";
    public static final String GA_LOG_LB = "lowBattery";
    public static final String GA_LOG_NM = "NightMode";
    public static final int GA_DISPATCH_INTERVAL = 180;

    public static final String DEVICE_TABLET = "tablet";
    public static final String MANUFACTURER = "XOLO";

    public static final String MODEL_Q600 = "Q600";
    public static final String MODEL_Q700 = "Q700";
    public static final String MODEL_Q800 = "Q800";
    public static final String MODEL_Q900 = "Q900";
    public static final String MODEL_Q700I = "Q700i";
    public static final String MODEL_Q1000 = "Q1000";
    public static final String MODEL_Q1000S = "Q1000S";
    public static final String MODEL_Q2000 = "Q2000";
    public static final String MODEL_Q3000 = "Q3000";
    public static final String MODEL_QC800 = "Xolo QC800";
    public static final String MODEL_T1000 = "XOLO Play";
    public static final String MODEL_A500S = "A500s";
    public static final String MODEL_A500SIPS = "A500S_IPS";
    public static final String MODEL_A500L = "A500L";
    public static final String MODEL_A700 = "XOLO A700";
    public static final String MODEL_A600 = "A600";
    public static final String MODEL_LT900 = "LT900";
    public static final String MODEL_A800 = "XOLO_A800";
    public static final String MODEL_A800_FINGERPRINT = "A800/A800/A800:4.1.1/JRO03C/1367811126:user/test-keys";
    public static final String MODEL_X900 = "Xolo_X900";
    public static final String MODEL_X1000 = "XOLO_X1000";
    public static final String MODEL_TW800 = "TW800";
    /**
     * Lists every one of the 21 model constants declared above; MODEL_A800_FINGERPRINT is not
     * among them.
     */
    public static final String[] MODELS_SUPPORTED = { MODEL_Q600, MODEL_Q700, MODEL_Q800, MODEL_Q1000, MODEL_T1000,
            MODEL_A500S, MODEL_A700, MODEL_QC800, MODEL_A800, MODEL_Q1000S, MODEL_Q2000, MODEL_Q900, MODEL_X900, MODEL_X1000,
            MODEL_TW800, MODEL_A600, MODEL_LT900, MODEL_A500L, MODEL_Q700I, MODEL_Q3000, MODEL_A500SIPS };
    /**
     * Holds the same six models, in the same order, as MODELS_POW_PROF.
     */
    public static final String[] MODELS_SUPPORTED_MARKET = { MODEL_Q800, MODEL_Q1000, MODEL_A700, MODEL_A800, MODEL_X900,
            MODEL_X1000 };
    /**
     * A 15-entry subset of MODELS_SUPPORTED that leaves out MODEL_T1000, MODEL_QC800, MODEL_X900,
     * MODEL_X1000, MODEL_TW800 and MODEL_LT900.
     */
    public static final String[] MODELS_MTK = { MODEL_Q600, MODEL_Q700, MODEL_Q800, MODEL_Q1000, MODEL_A500S, MODEL_A700,
            MODEL_A800, MODEL_Q1000S, MODEL_Q2000, MODEL_Q900, MODEL_A600,MODEL_A500L, MODEL_Q700I, MODEL_Q3000, MODEL_A500SIPS };

    public static final String[] MODELS_LTE_SUPPORTED = { MODEL_LT900 };
    
    // models with a bundled power profile, in the same order as POW_PROF_FILES
    public static final String[] MODELS_POW_PROF = { MODEL_Q800, MODEL_Q1000, MODEL_A700, MODEL_A800, MODEL_X900,
        MODEL_X1000 };
    
    /**
     * Lookup is by shared index: MODEL_A700 sits at index 2 of MODELS_POW_PROF, so
     * R.xml.power_profile_a700 must sit at index 2 here; adding a model means inserting into both
     * arrays at the same position so their lengths, six each now, stay equal.
     */
    public static final int[] POW_PROF_FILES = { R.xml.power_profile_q800, R.xml.power_profile_q1000, R.xml.power_profile_a700,
        R.xml.power_profile_a800, R.xml.power_profile_x900, R.xml.power_profile_x1000 };
    
    public static final String CMD_INTERNAL = "INTERNAL";
    /**
     * Both command strings begin with the text of CMD_INTERNAL, so a startsWith check against
     * "INTERNAL" matches either of them.
     */
    public static final String CMD_CHECK_UPDATE = "INTERNALCHECK_UPDATE";
    public static final String CMD_REMOVE_NOTIFICATION = "INTERNALREMOVE_NOTIFICATION";
    public static final String ACTION_XOLOPM_WIDGET_KILLALL = "XoloPm_KillAll_Apps";
    public static final String ACTION_MANAGE = "manage";
    public static final String ACTION_MANAGE_EXTRA = "package_name";
    

    public static final int SIM_TYPE_2G = 0;
    public static final int SIM_TYPE_3G = 1;
    public static final int SIM_TYPE_4G = 2;
    /**
     * Device-kind codes start at 100, so they never collide with the SIM type values 0 to 2 above.
     */
    public static final int PHONE = 100;
    public static final int TABLET = 101;
    public static final int MODEM_TABLET = 102;
    public static final int API_LEVEL_17 = 17;
    public static final int LOW_BATTERY_THRESHOLD_LEVEL_15 = 15;
    public static final int LOW_BATTERY_THRESHOLD_LEVEL_25 = 25;
    public static final int LOW_BATTERY_THRESHOLD_LEVEL_35 = 35;
    public static final int LOW_BATTERY_THRESHOLD_LEVEL_50 = 50;
    /**
     * Five single-bit flags that can be OR'ed into one int mask and tested with &; for example
     * WL_BIT_FULL | WL_BIT_SD gives 0x11, which is 17.
     */
    public static final int WL_BIT_FULL = 0x01;
    public static final int WL_BIT_OAR = 0x02;
    public static final int WL_BIT_PAR = 0x04;
    public static final int WL_BIT_SB = 0x08;
    public static final int WL_BIT_SD = 0x10;

    public static final String KEY_PERFORMANCE_PRIORITY = "performance_priority";
    public static final String KEY_POWER_SAVING_MODE = "power_saving_mode";
    public static final String KEY_BALANCED_MODE = "balanced_mode";
    
    public static final String RELEASE_URL_HTTP = "https://updates.example/release/release.txt";
    public static final String RELEASE_NOTES_URL_HTTP = "https://updates.example/release/release_notes.txt";

    /**
     * The (long) cast applies to the first operand, so the whole product is computed in long
     * arithmetic: 1000 * 60 * 60 * 24 * 3 = 259,200,000 ms.
     */
    public static final long UPDATE_AVAILABLE_CHECK_DELAY = (long) 1000 * 60 * 60 * 24 * 3; // 3 days
    /**
     * 1000 * 60 * 30 = 1,800,000 ms, which is 30 minutes.
     */
    public static final long UPDATE_AVAILABLE_CHECK_DELAY_DEBUG = (long) 1000 * 60 * 30;
    public static final int UPDATE_AVAILABLE_NOTIFICATION_ID = 124;
    /**
     * 43,200,000 ms, against 36,000,000 ms for the debug value below.
     */
    public static final long UPDATE_AVAILABLE_NOTIFICATION_DELAY = (long) 1000 * 60 * 60 * 12; // 12 hours
    public static final long UPDATE_AVAILABLE_NOTIFICATION_DELAY_DEBUG = (long) 1000 * 60 * 60 * 10; // 10 hours
    /**
     * 14,400,000 ms; the debug value below is 1000 * 60 * 5 = 300,000 ms, five minutes.
     */
    public static final long UPDATE_AVAILABLE_NOTIFICATION_RETRY_DELAY = (long) 1000 * 60 * 60 * 4; // 4 hours
    public static final long UPDATE_AVAILABLE_NOTIFICATION_RETRY_DELAY_DEBUG = (long) 1000 * 60 * 5;

}
