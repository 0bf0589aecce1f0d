/*
 * Central holder of app-wide keys, message codes, limits and view indexes. Most values are
 * literals, but the directory and file names, tag strings, message bundle keys, intent actions and
 * the inner-folder drag key stay null until initialize(Context) loads them from string resources.
 * Loading the class reads two values: BASE_SHORTCUT_BTN_SIZE comes from the resources of
 * MainApplication.getContext(), so that context must exist before anything touches this class, and
 * the static block sets LONG_CLICK_TIMEOUT from the platform long-press timeout. initialize loads
 * the resource strings only once, yet every call re-runs the helper initializations and re-reads
 * the subscription flag.
 */
package com.dorvator.floatingcontrol;

import android.content.Context;
import android.view.ViewConfiguration;

import com.dorvator.floatingcontrol.application.MainApplication;
import com.dorvator.floatingcontrol.manager.AppPreferences;
import com.dorvator.floatingcontrol.manager.EncryptionManager;
import com.dorvator.floatingcontrol.manager.RemoteConfigManager;
import com.dorvator.floatingcontrol.utils.LogUtils;
import com.dorvator.floatingcontrol.utils.ShakeDetector;

/**
 * define constant variables
 */

public final class AppConstants {

    /**
     * Fixed literal keys, usable before initialize runs, unlike the resource-loaded strings
     * further down.
     */
    public static final String KEY_APP_LIST = "applist";
    public static final String KEY_ADD_SHORTCUT = "addshort";
    public static final String KEY_APP_DRAWER_PORT = "drawerp";
    public static final String KEY_APP_DRAWER_LAND = "drawerl";

    // intent extras name
    public static String EXTRA_APP_KEY = "extraAppKey";
    /**
     * The extra names are non-final statics, so they can be reassigned, but each has a literal
     * value and needs no initialize call.
     */
    public static String EXTRA_APP_KEY_TYPE = "extraAppKeyType";

    /**
     * invisible activity
     */
    // chooser
    public static String EXTRA_INVISIBLE_CHOOSER_INTENT = "extraChooserIntent";
    public static String EXTRA_INVISIBLE_CHOOSER_TYPE = "extraChooserType";
    // widget default app button
    public static String EXTRA_INVISIBLE_QUICK_SWITCH_PKGNAME = "extraQuickSwitchPkgName";
    // picker
    public static String EXTRA_INVISIBLE_DRAG_TAG = "extraDragTag";
    public static String EXTRA_INVISIBLE_TARGET_TAG = "extraTargetTag";

    // dialog
    public static String EXTRA_INVISIBLE_POSITIVE_TEXT = "extraPositiveText";
    public static String EXTRA_INVISIBLE_NEUTRAL_TEXT = "extraNeutralText";
    public static String EXTRA_INVISIBLE_NEGATIVE_TEXT = "extraNegativeText";
    public static String EXTRA_INVISIBLE_MSG_TITLE = "extraMsgTitle";
    public static String EXTRA_INVISIBLE_MSG = "extraMsg";

    // utility
    public static String EXTRA_INVISIBLE_MODE = "extraMode";
    public static String EXTRA_INVISIBLE_BACKUP_PATH = "extraBackupPath";

    /**
     * intent filter action
     */
    public static String ACTION_SHOW_SETTING;
    public static String ACTION_QUIT;
    public static String ACTION_APPEAR;
    public static String ACTION_RESTART;
    public static String ACTION_RECOVER;

    /**
     * message
     */
    public final static int MSG_APPS_SELECTED = 0;
    public final static int MSG_SETTING_UPDATED_TEMP = 2;
    public final static int MSG_SETTING_UPDATED = 3;
    public static final int MSG_FOLD = 4;
    public static final int MSG_FOLD_OR_HIDE = 5;
    public static final int MSG_FOLD_IN_DELAY = 6;

    public static final int MSG_ACTIVITY_ADD = 7;
    public static final int MSG_ACTIVITY_REMOVE = 8;
    public static final int MSG_APP_REPLACED = 9;
    public static final int MSG_APP_REMOVED = 10;
    public static final int MSG_APP_ADDED = 11;
    public static final int MSG_BILLING_SERVICE_READY = 12;
    public static final int MSG_LAUNCH_INVISIBLE_ACT = 13;
    public static final int MSG_APPEAR = 14;
    public static final int MSG_APP_LIST_INIT_DONE = 15;
    public static final int MSG_REMOVE_PREV = 16;
    public static final int MSG_PAUSE_AUTO_FOLD = 17;
    public static final int MSG_KILL_SERVICE = 18;
    public static final int MSG_RESTART_SERVICE = 19;
    public static final int MSG_MEDIA_VOLUME = 20;
    public static final int MSG_CLOSE_FOLDER_AND_PREV_LIST_AND_SHRINK_ROWS = 21;
    public static final int MSG_SHOW_TOAST = 22;
    public static final int MSG_SWITCH_SHORTCUT = 23;
    public static final int MSG_REPLACE_SHORTCUT = 24;
    public static final int MSG_MERGE_SHORTCUT = 25;
    public static final int MSG_CREATE_BACKUP = 26;
    public static final int MSG_LAUNCH_MANUAL = 27;
    public static final int MSG_NOTIFICATION_ADDED = 28;
    public static final int MSG_SEARCH_NO_MATCH = 29;
    public static final int MSG_CLEAR_BADGE = 30;
    public static final int MSG_REMOVE_NOTIFICATION = 31;
    public static final int MSG_REMOVE_MULTIPLE_NOTIFICATION = 32;
    public static final int MSG_UPDATE_BADGE_COUNT = 33;
    public static final int MSG_REMOVE_REMOVED_NOTI_BADGE = 34;
    public static final int MSG_UPDATE_PREV = 35;
    public static final int MSG_UPDATE_BADGE_FROM_ACTIVE_NOTI = 36;
    public static final int MSG_SETTINGS_SCROLL_TO = 37;
    public static final int MSG_SETTINGS_PURCHASED = 38;
    public static final int MSG_SETTINGS_CONSUME = 39;
    public static final int MSG_SETTINGS_EXCLUDE_AUTOFOLD = 40;
    public static final int MSG_UPDATE_TELEPHONY = 41;
    public static final int MSG_SETTINGS_BADGE_SELECTION_APP = 42;

    public static final int MSG_ADD_SHORTCUT_LIST_PROGRESS = 43;
    public static final int MSG_ADD_SHORTCUT_LIST_DONE = 44;

    public static final int MSG_APPDRAWER_CREATE_VIEW = 45;
    public static final int MSG_SETTINGS_TOGGLE_AUTOFOLD = 46;
    public static final int MSG_APPDRAWER_SET_FAV_VISIBILITY = 47;
    public static final int MSG_WIDGET_SET_ALPHA = 48;
    public static final int MSG_INVISIBLE_AUTO_BACKUP_CANCEL = 49;

    public static final int MSG_APPDRAWER_ADD_TO_FAVORITE = 50;
    public static final int MSG_WIDGET_BLINK = 51;
    public static final int MSG_WIDGET_PREVENT_CLICK = 52;

    public static final int MSG_WIDGET_LAUNCH_INV_IF_NOT_TOP = 53;
    public static final int MSG_NOTIFY_GRACE_OVER = 54;
    public static final int MSG_NETWORK_CHANGED = 55;

    public static final int MSG_UPDATE_NOTI_BADGE_TO_LEFT = 56;
    public static final int MSG_HIDE_KEYBOARD = 57;
    public static final int MSG_MERGE_CANCEL = 58;

    public static final int MSG_MERGE_ENDED = 59;
    public static final int MSG_SETTINGS_TOGGLE_HAPTIC_FEEDBACK = 60;
    public static final int MSG_SETTINGS_POSITION = 61;

    public static final int MSG_SETTINGS_SIZE = 62;

    public static final int MSG_DRAWER_PACKAGE_EVENT = 63;


    /**
     * message Bundle Datas keys
     */
    public static String MSG_BUNDLE_DATA_APP_ROW;
    public static String MSG_BUNDLE_DATA_DEFAULT_CAMERA;
    public static String MSG_BUNDLE_DATA_BACKGROUND_PATH;
    public static String MSG_BUNDLE_DATA_CLOCK_BACKGROUND_PATH;
    public static String MSG_BUNDLE_DATA_VIBRATE;
    public static String MSG_BUNDLE_DATA_SHAKE;
    public static String MSG_BUNDLE_DATA_SHAKE_INTENSITY;
    public static String MSG_BUNDLE_DATA_CHECK_NOTIFICATION;
    public static String MSG_BUNDLE_DATA_WIDGET_ALPHA;
    public static String MSG_BUNDLE_DATA_WIDGET_SIZE;

    /**
     * On a 0 to 1 alpha scale, 0.25f is a quarter of full opacity.
     */
    public static final float MIN_ALPHA = 0.25f;


    /**
     * app constant dealing with number
     */
    public static final int SETTINGS_BADGE_ROW = 298;
    public static final int SETTINGS_BADGE_COL = 76;

    /**
     * Taken as rows by columns, these allow 5 × 4 = 20 cells, and the folder limits 2 × 2 = 4.
     */
    public final static int MAX_ROWS = 5;
    public final static int MAX_COLS = 4;
    public static final int MAX_FOLDER_ROW = 2;
    public static final int MAX_FOLDER_COL = 2;

    /**
     * MAX_BACKUP equals the automatic and user limits added together, 10 + 20 = 30; MAX_LOGS also
     * happens to be 30.
     */
    public static final int MAX_LOGS = 30;
    public static final int MAX_BACKUP = 30;
    public static final int MAX_BACKUP_AUTO = 10;
    public static final int MAX_BACKUP_USER = 20;
    public static final int MAX_BACKUP_DAILY = 7;
    /**
     * Literal name parts, fixed in code rather than loaded from resources, so they don't vary with
     * locale.
     */
    public static final String PREF_UPLOAD_PREFIX_AUTO = "_backup_";
    public static final String PREF_UPLOAD_PREFIX_DAILY = "_daily";


    public static final int MAX_FAV_FOR_FREE = 4;

    public static final long SERVER_PAID_VALUE = -20130130L;
    public static final int SUBSCRIBE_GRACE_DATE = 30;

    /**
     * tags and default value
     */
    public static final String TEST_PKG_NAME_ADD = "com.testing.pkgeventadd";
    public static final String TEST_PKG_NAME = "com.testing.pkgevent";

    public static final String TEST_LBL_NAME_ADD = "테스트앱ADD";
    public static final String TEST_LBL_NAME_NEW = "테스트앱";
    public static final String TEST_LBL_NAME = "testapp";

    /**
     * False by default, and nothing in this class sets it.
     */
    public static boolean UPDATE_TEST;

    /**
     * DEFAULT_CLASS_DIAL is a simple class name with no package, whereas DEFAULT_CLASS_SMS is
     * dotted like a package name.
     */
    public static final String DEFAULT_INTENT = "default";
    public static final String DEFAULT_CLASS_DIAL = "DialtactsActivity";
    public static final String DEFAULT_CLASS_SMS = "com.android.mms";

    /**
     * directories and files names
     */
    public static String DIR_MAIN;
    public static String DIR_PIC;
    public static String DIR_PREF;
    public static String DIR_BACKUP;
    public static String DIR_RECORD;
    public static String FILE_LOG_EXT = ".log";
    public static String FILE_LOG;
    public static String FILE_USER;

    /**
     * others
     */
    public static final long MIN_AVAILABLE_SIZE = 1024 * 1024; // 1MB
    /**
     * A fixed value, unlike LONG_CLICK_TIMEOUT, which follows the device setting.
     */
    public static final int DOUBLE_CLICK_INTERVAL = 350;
    /**
     * A blank final assigned exactly once in the static block below, from
     * ViewConfiguration.getLongPressTimeout() in milliseconds.
     */
    public static final int LONG_CLICK_TIMEOUT;

    /**
     * tags
     */
    public static String TAG_PREFIX;
    public static String TAG_SEPARATOR;


    /**
     * dynamic sized res
     */
    public static int BASE_SHORTCUT_BTN_SIZE = (int) MainApplication.getContext().getResources().getDimension(R.dimen.shortcut_btn_size);


    // json key
    public static String DRAG_JSON_KEY_BUTTON = "button";
    /**
     * These JSON keys are literals available without initialize, while INVISIBLE_DRAG_INNER_FOLDER
     * below comes from resources and is null until initialize runs.
     */
    public static String DRAG_JSON_KEY_INNER_TAG = "innerPkg";
    public static String TAG_JSON_KEY_COL = "col";
    public static String TAG_JSON_KEY_PKGS = "packages";
    public static String TAG_JSON_KEY_ROW = "row";
    public static String INVISIBLE_DRAG_INNER_FOLDER;


    public static final int WIDGET_NO_TEL_COL = 38;
    public static final int WIDGET_NO_TEL_ROW = 118;

    /**
     * widget index
     */
    public static final int INDEX_APP_ROW_ICON = 0;
    public static final int INDEX_APP_ROW_FOLDER = 1;
    public static final int INDEX_APP_ROW_BADGE = 2;
    public static final int INDEX_APP_ROW_ROW_NUM = 3;
    public static final int INDEX_APP_ROW_PB = 4;

    public static final int INDEX_APP_DRAWER_BADGE_HIGHLIGHT = 0;
    public static final int INDEX_APP_DRAWER_ICON = 1;
    public static final int INDEX_APP_DRAWER_TEXT = 2;
    public static final int INDEX_APP_DRAWER_BADGE = 3;
    public static final int INDEX_APP_DRAWER_FAVORITE = 4;

    public static final int INDEX_WIDGET_EDIT_REMOVE_RL_EDIT = 0;
    public static final int INDEX_WIDGET_EDIT_REMOVE_RL_REMOVE = 1;
    public static final int INDEX_WIDGET_EDIT_REMOVE_RL_EDIT_TV = 0;
    public static final int INDEX_WIDGET_EDIT_REMOVE_RL_REMOVE_TV = 0;

    public static final int INDEX_WIDGET_PREV_HSV = 0;
    public static final int INDEX_WIDGET_FOLDER_RV = 0;
    public static final int INDEX_WIDGET_FOLDER_PB = 1;

    public static final int INDEX_DEFAULT_BUTTON_BACK = 0;
    public static final int INDEX_DEFAULT_BUTTON_ICON = 1;
    public static final int INDEX_DEFAULT_BUTTON_BADGE_OR_PROGRESS = 2;

    /**
     * The dial badge shares 2 with INDEX_DEFAULT_BUTTON_BADGE_OR_PROGRESS, and the SMS badge is 3.
     */
    public static final int INDEX_DEFAULT_BUTTON_DIAL_BADGE = 2;
    public static final int INDEX_DEFAULT_BUTTON_SMS_BADGE = 3;

    public static final int INDEX_FOLDER_ICON = 0;
    public static final int INDEX_FOLDER_TEXT = 1;
    public static final int INDEX_FOLDER_BADGE = 2;

    public static final int INDEX_SHORTCUT_FOLDER_ITEM_COL_IV = 0;
    public static final int INDEX_SHORTCUT_FOLDER_ITEM_COL_TV_NAME = 1;
    public static final int INDEX_SHORTCUT_FOLDER_ITEM_COL_TV_BADGE = 2;

    public static final int INDEX_WIDGET_DEFAULT_COL_FIRST = 0;
    public static final int INDEX_WIDGET_DEFAULT_COL_SECOND = 1;

    public static final int INDEX_WIDGET_DEFAULT_BTN_IV_BACKGROUND = 0;
    public static final int INDEX_WIDGET_DEFAULT_BTN_IV_ICON = 1;

    public static final int INDEX_WIDGET_TOP_ROW_DRAWER = 0;
    public static final int INDEX_WIDGET_TOP_ROW_HOME = 1;
    public static final int INDEX_WIDGET_TOP_ROW_DIAL = 2;
    public static final int INDEX_WIDGET_TOP_ROW_RING = 3;
    /**
     * DRAWER_TV_BADGE and RING_LL_VOLUME are 2 and RING_TV_RECORD is 3, the same numbers as DIAL
     * and RING, so they count positions at a deeper level.
     */
    public static final int INDEX_WIDGET_TOP_ROW_DRAWER_TV_BADGE = 2;
    public static final int INDEX_WIDGET_TOP_ROW_RING_LL_VOLUME = 2;
    public static final int INDEX_WIDGET_TOP_ROW_RING_TV_RECORD = 3;

    public static final int INDEX_WIDGET_SECOND_THIRD_ROW_SETTINGS_PREV = 0;
    public static final int INDEX_WIDGET_SECOND_THIRD_ROW_CLOCK = 1;

    /**
     * Clock positions run 0 to 7 in order, except LL_DATE_TV_DATE, which starts at 0 again;
     * CAMERA_LOCK is 2 and follows on from SETTINGS_PREV and CLOCK, not from the clock's own
     * positions.
     */
    public static final int INDEX_WIDGET_SECOND_THIRD_ROW_CLOCK_V_SELECTED_APP = 0;
    public static final int INDEX_WIDGET_SECOND_THIRD_ROW_CLOCK_TV_BATTERY = 1;
    public static final int INDEX_WIDGET_SECOND_THIRD_ROW_CLOCK_V_BACKGROUND = 2;
    public static final int INDEX_WIDGET_SECOND_THIRD_ROW_CLOCK_PB_PROGRESS = 3;
    public static final int INDEX_WIDGET_SECOND_THIRD_ROW_CLOCK_IV_CHARGE = 4;
    public static final int INDEX_WIDGET_SECOND_THIRD_ROW_CLOCK_LL_DATE = 5;
    public static final int INDEX_WIDGET_SECOND_THIRD_ROW_CLOCK_LL_DATE_TV_DATE = 0;
    public static final int INDEX_WIDGET_SECOND_THIRD_ROW_CLOCK_TV_BADGE = 6;
    public static final int INDEX_WIDGET_SECOND_THIRD_ROW_CLOCK_AC_CLOCK = 7;
    public static final int INDEX_WIDGET_SECOND_THIRD_ROW_CAMERA_LOCK = 2;


    /**
     * A literal rather than a resource, so it doesn't change with locale.
     */
    public static final String STR_MAX_BATTERY = "FULL";

    /**
     * Three distinct ids; any new one must avoid 1826, 1731 and 1732.
     */
    public static final int NOTIFICATION_PERSISTENT_ID = 1826;
    public static final int NOTIFICATION_ONESHOT_ID_LOCAL = 1731;
    public static final int NOTIFICATION_ONESHOT_ID_SERVER = 1732;

    /**
     * Consecutive values 0 to 4, one per settings scroll target.
     */
    public final static int SETTINGS_SCROLL_TO_DPM = 0;
    public final static int SETTINGS_SCROLL_TO_USAGE = 1;
    public final static int SETTINGS_SCROLL_TO_BADGE_SELECTION = 2;
    public final static int SETTINGS_SCROLL_TO_APP_ROW = 3;
    public final static int SETTINGS_SCROLL_TO_LICENSE = 4;


    static {
        // init long click timeout
        LONG_CLICK_TIMEOUT = ViewConfiguration.getLongPressTimeout();
    }

    public static boolean VAL;
    /**
     * False until the first initialize call, then overwritten on every call from stored
     * preferences, with false as the fallback.
     */
    public static boolean USE_SUBSCRIPTION;

    /**
     * Must run before any resource-loaded field is read. The first call, while DIR_MAIN is null,
     * fills the strings; later calls skip that block but still run all four helper initializations
     * and refresh USE_SUBSCRIPTION.
     */
    public static void initialize(Context context) {
        if (DIR_MAIN == null) {
            // Each value is read from the given context's resources only on the first call, so a
            // later configuration change doesn't reload them.
            DIR_MAIN = context.getResources().getString(R.string.consts_dir_main);
            DIR_PIC = context.getResources().getString(R.string.consts_dir_pic);
            DIR_PREF = context.getResources().getString(R.string.consts_dir_pref);
            DIR_BACKUP = context.getResources().getString(R.string.consts_dir_backup);
            DIR_RECORD = context.getResources().getString(R.string.consts_dir_record);
            FILE_LOG = context.getResources().getString(R.string.consts_file_log);
            FILE_USER = context.getResources().getString(R.string.consts_file_me);

            TAG_PREFIX = context.getResources().getString(R.string.consts_tag_prefix);
            TAG_SEPARATOR = context.getResources().getString(R.string.consts_tag_separator);

            MSG_BUNDLE_DATA_APP_ROW = context.getResources().getString(R.string.consts_msg_bundle_data_app_row);
            MSG_BUNDLE_DATA_BACKGROUND_PATH = context.getResources().getString(R.string.consts_msg_bundle_background_path);
            MSG_BUNDLE_DATA_CLOCK_BACKGROUND_PATH = context.getResources().getString(R.string.consts_msg_bundle_background_clocl_path);
            MSG_BUNDLE_DATA_DEFAULT_CAMERA = context.getResources().getString(R.string.consts_msg_bundle_default_camera);

            MSG_BUNDLE_DATA_VIBRATE = context.getResources().getString(R.string.consts_msg_bundle_vibrate);
            MSG_BUNDLE_DATA_SHAKE = context.getResources().getString(R.string.consts_msg_bundle_shake);
            MSG_BUNDLE_DATA_SHAKE_INTENSITY = context.getResources().getString(R.string.consts_msg_bundle_shake_intensity);
            MSG_BUNDLE_DATA_CHECK_NOTIFICATION = context.getResources().getString(R.string.consts_msg_bundle_check_notification);
            MSG_BUNDLE_DATA_WIDGET_ALPHA = context.getResources().getString(R.string.consts_msg_bundle_widget_alpah);
            MSG_BUNDLE_DATA_WIDGET_SIZE = context.getResources().getString(R.string.consts_msg_bundle_widget_size);

            // ACTION_SHOW_SETTING takes its text from the consts_action_noti_stop resource, so
            // changing this action means editing that resource.
            ACTION_SHOW_SETTING = context.getResources().getString(R.string.consts_action_noti_stop);
            ACTION_QUIT = context.getResources().getString(R.string.consts_action_quit);
            ACTION_APPEAR = context.getResources().getString(R.string.consts_action_appear);
            ACTION_RESTART = context.getResources().getString(R.string.consts_action_restart);
            ACTION_RECOVER = context.getResources().getString(R.string.consts_action_recover);

            INVISIBLE_DRAG_INNER_FOLDER = context.getResources().getString(R.string.consts_extra_invisible_drag_inner_folder);
        }

        // These lie outside the guard, so they run again on each initialize call, not only the
        // first.
        EncryptionManager.initialize(context);
        LogUtils.initialize(context);
        AppPreferences.getInstance().initializePreference(context);
        ShakeDetector.initialize(context);

        // Read only after AppPreferences has been initialized earlier in this same call.
        USE_SUBSCRIPTION = AppPreferences.getInstance().getBoolean(context.getString(R.string.consts_pref_server_use_subscription), false);

        // Logged at error level through LogUtils, which was initialized earlier in this call.
        LogUtils.error("use sub : " + USE_SUBSCRIPTION);
    }

}
