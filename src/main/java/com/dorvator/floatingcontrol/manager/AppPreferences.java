/*
 * Keeps the app's settings in one private SharedPreferences file, offers typed get and put helpers
 * that commit every write at once, and moves data from older storage layouts into the current one.
 * initializePreference must run before anything else: it reads the key names from string
 * resources, builds the list of keys that backups carry, opens the file and its shared editor,
 * then runs two migration passes. exportPreference and createPrefBackup write the known keys as
 * JSON through EncryptionManager into timestamped ".pref" files. findLatestBackup and handleBackUp
 * find the newest readable file and offer it to the user, while importPreference reads such
 * content back, as JSON or as an older delimited text, passing each pair through
 * migrateLegacyEntry. The object is a lazily created singleton, but all state sits in static
 * fields.
 */
package com.dorvator.floatingcontrol.manager;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;

import com.dorvator.floatingcontrol.AppConstants;
import com.dorvator.floatingcontrol.R;
import com.dorvator.floatingcontrol.activity.InvisibleActivity;
import com.dorvator.floatingcontrol.utils.AppListJson;
import com.dorvator.floatingcontrol.utils.ButtonTagUtils;
import com.dorvator.floatingcontrol.utils.FileUtils;
import com.dorvator.floatingcontrol.utils.IntentUtils;
import com.dorvator.floatingcontrol.utils.LaunchUtils;
import com.dorvator.floatingcontrol.utils.LogUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppPreferences {

    /**
     * Every key name below stays null until the first initializePreference call reads it from a
     * string resource, so reading or writing through these fields before that uses a null key.
     */
    public static String WIDGET_FOLDED;

    public static String KEY_WIDGET_POS_X;
    public static String KEY_WIDGET_POS_Y;
    public static String KEY_WIDGET_HIDDEN;

    public static String KEY_SETTING_DPM;
    public static String KEY_SETTING_APP_ROW;
    public static String KEY_SETTING_BOOT_UP;
    public static String KEY_SETTING_STATUS_BAR;
    public static String KEY_SETTING_AUTO_FOLD;
    public static String KEY_SETTING_AUTO_FOLD_TIMER_DURATION;
    public static String KEY_SETTING_AUTO_FOLD_OR_HIDE;

    public static String KEY_SETTING_BACKGROUND_IMAGE_URI;
    public static String KEY_SETTING_CLOCK_BACKGROUND_IMAGE_URI;

    public static String KEY_SETTING_VIBRATE;
    public static String KEY_SETTING_SHAKE;
    public static String KEY_SETTING_BLINK;
    public static String KEY_SETTING_SHAKE_INTENSITY;
    public static String KEY_SETTING_SHAKE_INTENSITY_UNLOCK;

    public static String KEY_SETTING_UNLOCK_PASSWORD;
    public static String KEY_SETTING_UNLOCK_BY_SHAKE;

    public static String KEY_SETTING_REAPPEAR;

    public static String KEY_SETTING_SINGLE_ROW;
    public static String KEY_SETTING_UNLOCK_ON_LAUNCH;
    public static String KEY_SETTING_UNLOCK_ON_TOUCH;
    public static String KEY_SETTING_SHOW_PROGRESS;
    public static String KEY_SETTING_LAST_EXPORT;
    public static String KEY_SETTING_SHOW_BADGE;
    public static String KEY_SETTING_FREE_MOVEMENT;
    public static String KEY_SETTING_WIDGET_INFO;
    public static String KEY_SETTING_WIDGET_ALPHA;
    public static String KEY_SETTING_FOLD_ON_LAUNCH;
    public static String KEY_SETTING_WIDGET_SIZE;
    public static String KEY_SETTING_DEFAULT_SMS;
    public static String KEY_SETTING_DEFAULT_DIAL;
    public static String KEY_SETTING_KEEP_ALPHA;
    public static String KEY_SETTING_CENTER_WIDGET;
    public static String KEY_SETTING_CENTER_WIDGET_X;
    public static String KEY_SETTING_CENTER_WIDGET_Y;
    public static String KEY_SETTING_QUICK_SWITCH;

    public static String KEY_SETTING_AUTO_BACKUP_ON_GRACE;

    public static String KEY_ETC_CLEAN_FIRST;
    public static String KEY_ETC_PAID_AD;
    public static String KEY_ETC_PAID_ROWS;
    public static String KEY_ETC_VERSION_CODE;
    public static String KEY_ETC_INAPP_TOKEN;
    public static String KEY_ETC_VOLUME;

    /**
     * Markers of the older text backup format: each entry is the key, this separator, the value,
     * then the end marker and a newline.
     */
    public static String KEY_ETC_PREF_KEY_VALUE_SEPARATOR;
    public static String KEY_ETC_PREF_KEY_VALUE_END;

    /**
     * Favorites used to be one string joined by the separator below; initializeNewAppData rewrites
     * such a value as a JSON array of package names.
     */
    public static String KEY_ETC_PREF_FAV;
    public static String KEY_ETC_PREF_FAV_SEPARATOR;
    public static String KEY_USER_EMAIL;

    /**
     * Created once together with prefs and shared by every put and remove; because every put
     * method calls commit, a pending editor.remove is written out by whichever put comes next.
     */
    private static SharedPreferences.Editor editor;
    /**
     * Replaced on each initializePreference call; used for package lookups in migrateLegacyEntry
     * and for building the dialog in handleBackUp.
     */
    private static Context context;

    /**
     * Setting keys that backups include and imports accept; isKnownKey also accepts app-button and
     * badge keys, which are not in this list.
     */
    private static ArrayList<String> settingKeys;
    /**
     * Indexed by DefalutsLaunchType.getValue(), so the position of each key must match its type's
     * value.
     */
    private static ArrayList<String> defaultAppsKeys;

    private int placeholderCount = 0;

    /**
     * Returns the list itself, not a copy, so a caller's change also alters what getDefaultAppKey
     * and isDefaultSet look up.
     */
    public final ArrayList<String> getDefaultAppsKeys() {
        return defaultAppsKeys;
    }

    /**
     * A null type yields null; any other type is used as an index, which needs
     * initializePreference to have filled the list.
     */
    public final String getDefaultAppKey(LaunchUtils.DefalutsLaunchType defalutsLaunchType) {
        return defalutsLaunchType != null ? defaultAppsKeys.get(defalutsLaunchType.getValue()) : null;
    }

    /**
     * Unlike getDefaultAppKey this does not check for a null type. Because getString returns ""
     * for a missing key, a default counts as set only when a non-empty string is stored.
     */
    public final boolean isDefaultSet(LaunchUtils.DefalutsLaunchType defalutsLaunchType) {
        String key = defaultAppsKeys.get(defalutsLaunchType.getValue());
        return !TextUtils.isEmpty(getString(key));
    }

    private static AppPreferences instance = null;
    private static SharedPreferences prefs = null;
    /**
     * Also acts as the flag that the key names have already been loaded; it is set only inside the
     * guard in initializePreference.
     */
    private static String prefName = null;
    private static Service service = null;

    public final void initialize(Service appService) {
        service = appService;
    }

    /**
     * Creates the instance on first use; since every field it works with is static, all callers
     * share the same preferences.
     */
    public static AppPreferences getInstance() {
        if (instance == null) {
            instance = new AppPreferences();
        }
        return instance;
    }

    /**
     * The context is replaced on every call, but the key names are loaded and the file opened only
     * the first time. The two key lists are rebuilt each time, and both migration passes run on
     * each call.
     */
    public final void initializePreference(Context c) {
        context = c;

        // Key names come from resources only once; later calls keep the names from the first
        // context.
        if (prefName == null) {

            prefName = context.getResources().getString(R.string.consts_pref_name);

            WIDGET_FOLDED = context.getResources().getString(R.string.consts_pref_key_widget_folded);

            KEY_WIDGET_POS_X = context.getResources().getString(R.string.consts_pref_key_widget_x);
            KEY_WIDGET_POS_Y = context.getResources().getString(R.string.consts_pref_key_widget_y);
            KEY_WIDGET_HIDDEN = context.getResources().getString(R.string.consts_pref_key_widget_hidden);

            KEY_SETTING_DPM = context.getResources().getString(R.string.consts_pref_key_setting_dpm);
            KEY_SETTING_APP_ROW = context.getResources().getString(R.string.consts_pref_key_setting_app_row);
            KEY_SETTING_BOOT_UP = context.getResources().getString(R.string.consts_pref_key_setting_boot_up);
            KEY_SETTING_STATUS_BAR = context.getResources().getString(R.string.consts_pref_key_setting_status_bar);

            KEY_SETTING_AUTO_FOLD = context.getResources().getString(R.string.consts_pref_key_setting_auto_fold);
            KEY_SETTING_AUTO_FOLD_TIMER_DURATION = context.getResources().getString(R.string.consts_pref_key_setting_auto_fold_timer);
            KEY_SETTING_AUTO_FOLD_OR_HIDE = context.getResources().getString(R.string.consts_pref_key_setting_auto_fold_or_hide);

            KEY_SETTING_BACKGROUND_IMAGE_URI = context.getResources().getString(R.string.consts_pref_key_setting_background_uri);
            KEY_SETTING_CLOCK_BACKGROUND_IMAGE_URI = context.getResources().getString(R.string.consts_pref_key_setting_clock_background_uri);

            KEY_SETTING_VIBRATE = context.getResources().getString(R.string.consts_pref_key_setting_vibrate);
            KEY_SETTING_SHAKE = context.getResources().getString(R.string.consts_pref_key_setting_shake);
            KEY_SETTING_BLINK = context.getResources().getString(R.string.consts_pref_key_setting_blink);
            KEY_SETTING_SHAKE_INTENSITY = context.getResources().getString(R.string.consts_pref_key_setting_shake_intensity);
            KEY_SETTING_SHAKE_INTENSITY_UNLOCK = context.getResources().getString(R.string.consts_pref_key_setting_shake_intensity_unlock);

            KEY_SETTING_UNLOCK_PASSWORD = context.getResources().getString(R.string.consts_pref_key_setting_unlock_password);
            KEY_SETTING_UNLOCK_BY_SHAKE = context.getResources().getString(R.string.consts_pref_key_setting_unlock_by_shake);

            KEY_SETTING_REAPPEAR = context.getResources().getString(R.string.consts_pref_key_setting_reappear);

            KEY_SETTING_SINGLE_ROW = context.getResources().getString(R.string.consts_pref_key_setting_single_row);
            KEY_SETTING_UNLOCK_ON_LAUNCH = context.getResources().getString(R.string.consts_pref_key_setting_unlock_on_launch);
            KEY_SETTING_UNLOCK_ON_TOUCH = context.getResources().getString(R.string.consts_pref_key_setting_unlock_on_touch);
            KEY_SETTING_SHOW_PROGRESS = context.getResources().getString(R.string.consts_pref_key_setting_show_progress);
            KEY_SETTING_LAST_EXPORT = context.getResources().getString(R.string.consts_pref_key_setting_last_export);

            KEY_SETTING_SHOW_BADGE = context.getResources().getString(R.string.consts_pref_key_setting_show_badge);
            KEY_SETTING_FREE_MOVEMENT = context.getResources().getString(R.string.consts_pref_key_setting_free_movement);
            KEY_SETTING_WIDGET_INFO = context.getResources().getString(R.string.consts_pref_key_setting_widget_info);

            KEY_SETTING_WIDGET_ALPHA = context.getResources().getString(R.string.consts_pref_key_setting_widget_alpha);
            KEY_SETTING_FOLD_ON_LAUNCH = context.getResources().getString(R.string.consts_pref_key_setting_fold_on_launch);
            KEY_SETTING_WIDGET_SIZE = context.getResources().getString(R.string.consts_pref_key_setting_widget_size);

            KEY_SETTING_AUTO_BACKUP_ON_GRACE = context.getResources().getString(R.string.consts_pref_key_setting_grace_backup);

            KEY_SETTING_DEFAULT_SMS = context.getResources().getString(R.string.consts_pref_key_setting_default_sms);
            KEY_SETTING_DEFAULT_DIAL = context.getResources().getString(R.string.consts_pref_key_setting_default_dial);

            KEY_SETTING_KEEP_ALPHA = context.getResources().getString(R.string.consts_pref_key_setting_keep_alpha);
            KEY_SETTING_CENTER_WIDGET = context.getResources().getString(R.string.consts_pref_key_setting_center_widget);
            KEY_SETTING_CENTER_WIDGET_X = context.getResources().getString(R.string.consts_pref_key_setting_center_widget_x);
            KEY_SETTING_CENTER_WIDGET_Y = context.getResources().getString(R.string.consts_pref_key_setting_center_widget_y);

            KEY_SETTING_QUICK_SWITCH = context.getResources().getString(R.string.consts_pref_key_setting_quick_switch);

            KEY_ETC_CLEAN_FIRST = context.getResources().getString(R.string.consts_pref_key_first);

            KEY_ETC_PAID_AD = context.getResources().getString(R.string.consts_pref_key_paid);
            KEY_ETC_PAID_ROWS = context.getResources().getString(R.string.consts_pref_key_paid_rows);
            KEY_ETC_VERSION_CODE = context.getResources().getString(R.string.consts_pref_key_version);
            KEY_ETC_INAPP_TOKEN = context.getResources().getString(R.string.consts_pref_key_inapp_token);

            KEY_ETC_VOLUME = context.getResources().getString(R.string.consts_pref_volume);

            KEY_ETC_PREF_KEY_VALUE_SEPARATOR = context.getResources().getString(R.string.consts_pref_key_value_separator);
            KEY_ETC_PREF_KEY_VALUE_END = context.getResources().getString(R.string.consts_pref_key_value_end);

            KEY_ETC_PREF_FAV = context.getResources().getString(R.string.consts_pref_favorite);
            KEY_ETC_PREF_FAV_SEPARATOR = context.getResources().getString(R.string.consts_pref_favorite_separator);

            KEY_USER_EMAIL = context.getResources().getString(R.string.consts_pref_user_email);
        }

        // The lists are created fresh on each call, so calling this again does not add duplicate
        // entries.
        settingKeys = new ArrayList<>();

        defaultAppsKeys = new ArrayList<>();

        // Only these keys, the favorites key and the button keys go into backups. Keys such as the
        // unlock password, the paid flags, the widget position and KEY_SETTING_DPM are left out,
        // so importing never overwrites them.
        settingKeys.add(KEY_SETTING_APP_ROW);
        settingKeys.add(KEY_SETTING_BOOT_UP);
        settingKeys.add(KEY_SETTING_STATUS_BAR);
        settingKeys.add(KEY_SETTING_AUTO_FOLD);
        settingKeys.add(KEY_SETTING_AUTO_FOLD_TIMER_DURATION);
        settingKeys.add(KEY_SETTING_AUTO_FOLD_OR_HIDE);
        settingKeys.add(KEY_SETTING_VIBRATE);
        settingKeys.add(KEY_SETTING_SHAKE);
        settingKeys.add(KEY_SETTING_BLINK);
        settingKeys.add(KEY_SETTING_SHAKE_INTENSITY);
        settingKeys.add(KEY_SETTING_SHOW_PROGRESS);
        settingKeys.add(KEY_SETTING_FREE_MOVEMENT);
        settingKeys.add(KEY_SETTING_WIDGET_INFO);
        settingKeys.add(KEY_ETC_PREF_FAV);
        settingKeys.add(KEY_SETTING_BACKGROUND_IMAGE_URI);
        settingKeys.add(KEY_SETTING_CLOCK_BACKGROUND_IMAGE_URI);
        settingKeys.add(KEY_SETTING_WIDGET_ALPHA);
        settingKeys.add(KEY_SETTING_FOLD_ON_LAUNCH);
        settingKeys.add(KEY_SETTING_WIDGET_SIZE);
        settingKeys.add(KEY_SETTING_DEFAULT_SMS);
        settingKeys.add(KEY_SETTING_DEFAULT_DIAL);
        settingKeys.add(KEY_SETTING_SINGLE_ROW);
        settingKeys.add(KEY_SETTING_KEEP_ALPHA);
        settingKeys.add(KEY_SETTING_CENTER_WIDGET);
        settingKeys.add(KEY_SETTING_CENTER_WIDGET_X);
        settingKeys.add(KEY_SETTING_CENTER_WIDGET_Y);
        settingKeys.add(KEY_SETTING_QUICK_SWITCH);

        // ArrayList.add(index, element) throws unless the index is at most the current size, so
        // with an empty list PHONE's value must be 0 and SMS's value 0 or 1.
        defaultAppsKeys.add(LaunchUtils.DefalutsLaunchType.PHONE.getValue(), KEY_SETTING_DEFAULT_DIAL);
        defaultAppsKeys.add(LaunchUtils.DefalutsLaunchType.SMS.getValue(), KEY_SETTING_DEFAULT_SMS);

        // The file and its editor are opened once and kept for the life of the process. The
        // old-file pass that follows writes button keys first, so the newer pass finds them with
        // hasKey and leaves them alone.
        if (prefs == null) {
            prefs = AppPreferences.context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
            editor = prefs.edit();
        }

        // migrate old data
        initializeOldData(AppPreferences.context);

        // migrate pref data
        initializeNewAppData();

    }

    /**
     * Moves values from the old "Settings" and "TAGS" preference files into the
     * current preferences, then clears the old files.
     */
    private void initializeOldData(Context context) {

        // getSharedPreferences returns an empty store when a file does not exist, so a fresh
        // install reaches the early return below.
        SharedPreferences pref = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        SharedPreferences tag = context.getSharedPreferences("TAGS", Context.MODE_PRIVATE);

        try {
            // Nothing to move when both old stores are empty, which is also the case after a full
            // pass, since the end of this method clears them. A read failure skips the migration
            // too.
            if (tag.getAll().isEmpty() && pref.getAll().isEmpty()) {
                return;
            }
        } catch (Exception e) {
            return;
        }

        /*
         * Set New keys where the old keys has moved
         */

        putBoolean(KEY_SETTING_BOOT_UP, tag.getBoolean("AUTO_START",
                getBoolean(KEY_SETTING_BOOT_UP, true)));

        // Each old flag wins when it is present; otherwise the current value is written back, with
        // a default of true for boot-up and false for the others.
        putBoolean(KEY_SETTING_AUTO_FOLD, tag.getBoolean("AUTO_FOLD",
                getBoolean(KEY_SETTING_AUTO_FOLD)));

        putBoolean(KEY_SETTING_STATUS_BAR, tag.getBoolean("NOTI",
                getBoolean(KEY_SETTING_STATUS_BAR)));

        float timerDuration;

        // The duration may be stored as an int or a float, and SharedPreferences throws
        // ClassCastException when getInt meets a float. The code therefore tries int, then float,
        // then falls back to 5.
        try {
            timerDuration = getInt(KEY_SETTING_AUTO_FOLD_TIMER_DURATION, 5);
        } catch (Exception e) {
            try {
                timerDuration = getFloat(KEY_SETTING_AUTO_FOLD_TIMER_DURATION, 5.0f);
            }catch (Exception ee) {
                timerDuration = 5.0f;
            }
        }
        // A stored value below one second is replaced, so 0 or 0.5 becomes 5.0.
        if(timerDuration < 1.0f) {
            timerDuration = 5.0f;
        }

        // A positive old DURATION overrides the current value; for example, an old value of 10 is
        // saved as 10.0. From here on the key always holds a float.
        int oldDuration = tag.getInt("DURATION", -1);
        timerDuration = oldDuration > 0 ? oldDuration : timerDuration;

        putFloat(KEY_SETTING_AUTO_FOLD_TIMER_DURATION, timerDuration);

        int appRows = getInt(KEY_SETTING_APP_ROW, 1);

        // Uses the old APP_ROW only when it is positive, otherwise the current count. For example,
        // current 2 and old 3 gives 3; current 2 and no old value gives 2; current -1 and no old
        // value gives -1.
        appRows = tag.getInt("APP_ROW", appRows > 0 ? appRows : -1) > 0 ? tag.getInt("APP_ROW",
                appRows > 0 ? appRows : -1) : appRows;

        putInt(KEY_SETTING_APP_ROW, appRows);

        for (int row = 0; row < 5; row++) {
            // The oldest layout stored up to 5 rows by 4 columns under keys such as "APP23" for
            // row 2, column 3.
            for (int col = 0; col < 4; col++) {
                String appKey = "APP" + row + col;
                String tagValue = tag.getString(appKey, null);
                if (tagValue != null) {
                    // Nine is the length of "PKGNAME>>", so only the text after that marker is
                    // kept; then each ",>>" becomes the current tag separator before the value is
                    // saved under the new button key.
                    int start = tagValue.indexOf("PKGNAME>>") + 9;
                    tagValue = tagValue.substring(start);
                    tagValue = tagValue.replaceAll(",>>", AppConstants.TAG_SEPARATOR);

                    String btnKey = ButtonTagUtils.wrapperGenerateKeyForAppBtn(row, col);
                    putString(btnKey, tagValue);
                }
            }
        }

        // old tag keys whose parts are separated by ">>"
        for (int row = 0; row < 5; row++) {
            // These keys are read from the current file, where getString returns "" for a missing
            // key, so only slots that exist are moved.
            for (int col = 0; col < 4; col++) {
                String oldKey = AppConstants.TAG_PREFIX + ">>" + row + ">>" + col;
                String string = getString(oldKey);
                if (!string.equalsIgnoreCase("")) {
                    String tagValue = string.replaceAll(">>", AppConstants.TAG_SEPARATOR);
                    String btnKey = ButtonTagUtils.wrapperGenerateKeyForAppBtn(row, col);
                    putString(btnKey, tagValue);
                    // This removal is not committed here; it is written out by the commit of the
                    // next put, the paid-flag write below at the latest.
                    editor.remove(oldKey);
                }
            }
        }

        // The paid flag is the only value taken from the old "Settings" file; the current value is
        // kept when it is missing there.
        putBoolean(KEY_ETC_PAID_AD, pref.getBoolean("PAID", getBoolean(KEY_ETC_PAID_AD)));

        /*
         * Finally clear out the old preference
         */

        SharedPreferences.Editor tagsEdit = tag.edit();
        // Clearing both old stores makes the empty check at the top return early on later runs;
        // commit writes synchronously.
        tagsEdit.clear();
        tagsEdit.commit();

        SharedPreferences.Editor settingsEdit = pref.edit();
        settingsEdit.clear();
        settingsEdit.commit();
    }

    /**
     * Fills each of the 5 by 4 button slots that has no current key from its separator-joined key
     * of the previous format, then removes that old key. Once a slot holds a value, hasKey skips
     * it, so each slot is normally converted only once.
     */
    private void initializeNewAppData() {
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 4; col++) {
                String btnKey = ButtonTagUtils.wrapperGenerateKeyForAppBtn(row, col);
                if (!hasKey(btnKey)) {
                    String oldKey = AppConstants.TAG_PREFIX + AppConstants.TAG_SEPARATOR + row + AppConstants.TAG_SEPARATOR + col;
                    ArrayList<String> tags = ButtonTagUtils.getOldValues(oldKey);
                    String newArrayString = ButtonTagUtils.wrapperGenerateValueFromPkgList(tags);
                    putString(btnKey, newArrayString);
                    removeKey(oldKey);
                }
            }
        }

        // The badge slot is converted only when its new key is missing. Its old key is built from
        // the literal "298" and "76" rather than the badge constants.
        String key = AppListJson.wrapperGenerateKeyForAppBtn(AppConstants.SETTINGS_BADGE_ROW, AppConstants.SETTINGS_BADGE_COL);
        if (!hasKey(key)) {
            String oldKey = AppConstants.TAG_PREFIX + AppConstants.TAG_SEPARATOR + "298" + AppConstants.TAG_SEPARATOR + "76";
            String oldVal = getString(oldKey);
            String newVal = AppListJson.wrapperGenerateValueFromOldValue(oldVal);
            // With no old value, nothing is stored, so BadgeManager selects every app.
            if (hasKey(oldKey)) {
                putString(key, newVal);
            }
            removeKey(oldKey);
        }

        // The old value is copied unchanged; getString gives "" for a missing key, so an empty
        // string is stored and the slot is not converted again.
        String appRowTag = ButtonTagUtils.wrapperGenerateKeyForAppBtn(118, 38);
        if (!hasKey(appRowTag)) {
            String oldKey = AppConstants.TAG_PREFIX + AppConstants.TAG_SEPARATOR + "118" + AppConstants.TAG_SEPARATOR + "38";
            String value = getString(oldKey);
            putString(appRowTag, value);
            removeKey(oldKey);
        }

        // The favorites value is either already a JSON array, which is left untouched, or an older
        // joined string that fails to parse and is converted below.
        String favoritesJSON = getString(KEY_ETC_PREF_FAV);
        JSONArray favoritesArray = null;
        try {
            favoritesArray = new JSONArray(favoritesJSON);
        } catch (JSONException e) {
            // not an JSONArray
        }

        if (favoritesArray == null) {
            favoritesArray = new JSONArray();

            // String.split takes a regular expression, and empty pieces are dropped. For example,
            // with "|" as separator, "a|b|" becomes ["a","b"]; an empty stored value becomes "[]".
            String[] fav = favoritesJSON.split(KEY_ETC_PREF_FAV_SEPARATOR);
            for (int i = 0; i < fav.length; i++) {
                String favPackage = fav[i];
                if (!favPackage.isEmpty()) {
                    favoritesArray.put(favPackage);
                }
            }

            putString(KEY_ETC_PREF_FAV, favoritesArray.toString());
        }

    }

    /**
     * Every put and remove here commits synchronously on the shared editor, which also writes out
     * any earlier pending edits on it.
     */
    public final void putString(String key, String value) {
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Returns "" for a missing key; like the other getters, it throws ClassCastException if the
     * key holds another type.
     */
    public final String getString(String key) {
        return prefs.getString(key, "");
    }

    public final String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public final void putInt(String key, int value) {
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * Returns -1 for a missing key, so callers cannot tell a stored -1 from an absent value.
     */
    public final int getInt(String key) {
        return prefs.getInt(key, -1);
    }

    public final int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public final void putFloat(String key, float value) {
        editor.putFloat(key, value);
        editor.commit();
    }

    /**
     * Returns -1 for a missing key.
     */
    public final float getFloat(String key) {
        return prefs.getFloat(key, -1);
    }

    public final float getFloat(String key, float defValue) {
        return prefs.getFloat(key, defValue);
    }

    public final void putBoolean(String key, boolean value) {
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * Returns false for a missing key.
     */
    public final boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    public final boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    /**
     * Stores an empty string instead of removing the key, so hasKey still reports it as present.
     */
    public final void clearValue(String key) {
        editor.putString(key, "");
        editor.commit();
    }

    public final void removeKey(String key) {
        editor.remove(key);
        editor.commit();
    }

    public final void clearAll() {
        editor.clear();
        editor.commit();
    }

    /**
     * Copies the whole map through getAll on every call, and counts a key only when its stored
     * value is not null.
     */
    public final boolean hasKey(String key) {
        return prefs.getAll().get(key) != null;
    }

    /**
     * Returns false when external memory is short, the map cannot be read or the JSON cannot be
     * built. Otherwise it returns whatever EncryptionManager reports for the write of the
     * known-key JSON.
     */
    public final boolean exportPreference(boolean save, String outPutPath, String fileName) {

        if (!FileUtils.hasEnoughExternalMem()) {
            return false;
        }

        Map<String, ?> all = null;

        try {
            all = prefs.getAll();
        } catch (Exception e) {
            LogUtils.error(e);
            return false;
        }

        if (all == null) {
            return false;
        }

        // ASCII digits in any language, so findLatestBackup's patterns match the name.
        String date = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // A name that is empty or lacks ".pref" gets a timestamp: "_backup_" becomes
        // "_backup_yyyyMMdd_HHmmss.pref", "mine" becomes "mine_yyyyMMdd_HHmmss.pref" and an empty
        // name becomes "yyyyMMdd_HHmmss.pref". "x.pref" is used as is.
        if (TextUtils.isEmpty(fileName) || !fileName.endsWith(".pref")) {
            fileName = (TextUtils.isEmpty(fileName) ? "" :
                    (fileName.endsWith("_") ? fileName : fileName + "_")) +
                    date + ".pref";
        }
        outPutPath = outPutPath + File.separator + fileName;
        if (all.keySet() == null) {
            return false;
        } else {
            // Only keys accepted by isKnownKey are written, so excluded settings never reach a
            // backup file.
            String json = createJSONfromPreference();
            if (json != null) {
                return EncryptionManager.getInstance().writeEncryptedContentToFile(outPutPath, json);
            } else {
                return false;
            }
        }

    }

    /**
     * A key is known when it is in settingKeys, or when it is a JSON object whose row and column
     * fall in the 5 by 4 grid or match the badge row and column.
     */
    private boolean isKnownKey(String key) {
        return (settingKeys != null && settingKeys.contains(key)) || isAppRowTag(key) || isBadgeApps(key);
    }

    /**
     * The file is decrypted first; a null result from EncryptionManager makes the import return
     * false.
     */
    public final boolean importPreference(Context c, String path) {
        return importPreference(c, EncryptionManager.getInstance().readDecryptedContentFromFile(path), 0);
    }

    /**
     * Content is tried as a JSON object and otherwise treated as the older delimited text. Either
     * way every pair passes through migrateLegacyEntry, and the method returns true for any
     * non-null content, even when nothing was stored.
     */
    public final boolean importPreference(Context c, String content, int placeholder) {

        if(content == null) {
            return false;
        }

        String[] preferences = null;
        JSONObject json = null;

        LogUtils.error("read : " + content);

        try {
            json = new JSONObject(content);
        } catch (Exception e) {
            LogUtils.error(e);
        }

        if (json == null) {
            try {
                // The split uses the resource strings directly, and String.split treats the end
                // marker as a regular expression.
                preferences = content.split(c.getString(R.string.consts_pref_key_value_end) + "\n");
            } catch (Exception e) {
                LogUtils.error(e);
            }

            int count = preferences != null ? preferences.length : 0;

            /*
             * before importing reset values
             * in case there are actually less keys
             */
            for (int row = 0; row < 5; row++) {
                for (int col = 0; col < 4; col++) {
                    String btnKey = ButtonTagUtils.wrapperGenerateKeyForAppBtn(row, col);
                    // In the text format the 20 button slots are cleared first, so slots missing
                    // from the file end up empty. These removals are committed by the first put
                    // during migration.
                    editor.remove(btnKey);
                }
            }

            for (int i = 0; i < count; i++) {
                // Only the piece after the first separator is used as the value. With "=" as
                // separator, "k=v=w" gives value "v", and "k" alone gives "".
                String[] prefKey = preferences[i].split(c.getString(R.string.consts_pref_key_value_separator));
                String key = prefKey[0];

                @SuppressWarnings("all")
                String value = "";

                if (prefKey.length > 1) {
                    value = prefKey[1];
                }

                migrateLegacyEntry(c, key, value);
            }
        } else {
            Iterator<String> jsonKeys = json.keys();
            while (jsonKeys.hasNext()) {
                String key = jsonKeys.next();
                // Numbers and booleans come back as their text; migrateLegacyEntry parses them
                // again by key before storing.
                String value = json.optString(key, null);
                migrateLegacyEntry(c, key, value);
            }
        }

        return true;

    }

    /**
     * Uploads through CloudPrefManager first, then writes a local encrypted backup under the
     * external-storage app folder. A newly made folder gets a ".nomedia" file, and an existing one
     * is pruned before the new file is written.
     */
    public final void createPrefBackup() {
        CloudPrefManager.getInstance().uploadPreferences(null, null);
        String savePath = Environment.getExternalStorageDirectory() + File.separator + AppConstants.DIR_MAIN;
        savePath += File.separator + AppConstants.DIR_BACKUP;
        File saveDir = new File(savePath);
        if (!saveDir.exists()) {
            if (saveDir.mkdirs()) {
                File nomedia = new File(savePath + File.separator + ".nomedia");
                if (!nomedia.exists()) {
                    try {
                        nomedia.createNewFile();
                    } catch (Exception e) {
                        LogUtils.error(e);
                    }
                }
            }
        } else {
            ArrayList<File> backupFiles = FileUtils.getFilesInDir(savePath);
            int fileCount = backupFiles == null ? 0 : backupFiles.size();

            if (backupFiles != null) {
                Collections.sort(backupFiles, new Comparator<File>() {
                    public int compare(File f1, File f2) {
                        // Sorted oldest first by modification time, so index 0 is the first to be
                        // deleted.
                        return Long.compare(f1.lastModified(), f2.lastModified());
                    }
                });
            }

            // keep at most 30 backups, oldest are deleted first
            if (fileCount >= 30) {
                // Leaves 29 files so the new one makes 30; for example, 32 files gives deleteFrom
                // 3, and the three oldest are removed.
                int deleteFrom = fileCount - 30 + 1;
                for (int i = 0; i < deleteFrom; i++) {
                    backupFiles.get(i).delete();
                }
            }

        }

        // mkdirs can fail, so the export runs only when the folder is really there. The "_backup_"
        // prefix gives names that findLatestBackup's second pattern accepts.
        if (saveDir.exists()) {
            exportPreference(true, savePath, "_backup_");
        }

        // only true at first install
        if (getBoolean(KEY_ETC_CLEAN_FIRST, true)) {
            // After the first backup the flag stays false for good, since nothing in this class
            // sets it back to true.
            putBoolean(KEY_ETC_CLEAN_FIRST, false);
        }

    }

    /**
     * Returns the path of the newest readable backup file, or null if there is none.
     */
    private String findLatestBackup() {
        // Looks only in the backup folder, sorts oldest first and then scans from the newest end.
        String savePath = Environment.getExternalStorageDirectory() + File.separator + AppConstants.DIR_MAIN;
        ArrayList<File> backupFiles = FileUtils.getFilesInDir(savePath + File.separator + AppConstants.DIR_BACKUP);
        if (backupFiles == null || backupFiles.size() == 0) {
            return null;
        } else {

            Collections.sort(backupFiles, new Comparator<File>() {
                public int compare(File f1, File f2) {
                    return Long.compare(f1.lastModified(), f2.lastModified());
                }
            });
            int fileCount = backupFiles == null ? 0 : backupFiles.size();
            Pattern pattern = Pattern.compile("^backup_[0-9]{8}_[0-9]{6}[.]{1}pref");
            Pattern patternTransition = Pattern.compile("^_backup_[0-9]{8}_[0-9]{6}[.]{1}pref");

            // A file counts only when its whole name is "backup_" or "_backup_" followed by eight
            // digits, an underscore, six digits and ".pref", and when it decrypts to non-null
            // content; otherwise the scan moves on to older files.
            for (int i = fileCount - 1; i >= 0; i--) {
                if (backupFiles.get(i).getName().matches(pattern.pattern()) ||
                        backupFiles.get(i).getName().matches(patternTransition.pattern())) {
                    File f = backupFiles.get(i);
                    String decrypted = EncryptionManager.getInstance().readDecryptedContentFromFile(f.getAbsolutePath());
                    if (decrypted != null) {
                        return f.getAbsolutePath();
                    }
                }
            }

            return null;
        }
    }

    /**
     * Each call repeats the whole search, decrypting candidate files until one reads.
     */
    public final boolean hasBackupFile() {
        return findLatestBackup() != null;
    }

    public final void cleanUp(boolean restartService) {
    }

    /**
     * In subscription mode: true while GraceManager wants its notice dialog shown; with no
     * "initialDate" stored, the paid-rows flag decides; otherwise a finished grace period saves
     * and hides through GraceManager and returns false. Without subscriptions the paid-ad flag
     * decides.
     */
    public final boolean hasSubscribed() {

        if (AppConstants.USE_SUBSCRIPTION) {
            if (GraceManager.getInstance().shouldShowNotiDialog()) {
                return true;
            } else if (TextUtils.isEmpty(getString("initialDate"))) {
                return getBoolean(KEY_ETC_PAID_ROWS);
            } else {
                if (GraceManager.getInstance().isGraceOver()) {
                    GraceManager.getInstance().saveLastPrefAndHide();
                    return false;
                } else {
                    return true;
                }
            }
        } else {
            return getBoolean(KEY_ETC_PAID_AD);
        }

    }

    /**
     * Builds a JSON object of every known key with a non-null value, keeping the stored types, so
     * booleans, ints and floats stay unquoted. Any failure returns null instead of a partial
     * result.
     */
    public final String createJSONfromPreference() {

        Map<String, ?> all = null;
        try {
            all = prefs.getAll();
        } catch (Exception e) {
            LogUtils.error(e);
            return null;
        }

        if (all != null) {
            JSONObject json = new JSONObject();
            Set<String> keySet = all.keySet();
            for (String key : keySet) {
                if (isKnownKey(key) && all.get(key) != null) {
                    try {
                        json.put(key, all.get(key));
                    } catch (Exception e) {
                        LogUtils.error(e);
                        return null;
                    }
                }
            }

            return json.toString();

        } else {
            return null;
        }

    }

    /**
     * Converts one imported key/value pair to the current format and stores it.
     */
    private void migrateLegacyEntry(Context c, String key, String value) {

        // A null value or an unknown key is dropped without storing anything.
        if (value == null) {
            return;
        } else if (!isKnownKey(key)) {
            return;
        } else if (key.equals(KEY_SETTING_DEFAULT_SMS) || key.equals(KEY_SETTING_DEFAULT_DIAL)) {
            // A default SMS or dial app is kept only when its package still has a launch intent;
            // otherwise, or on error, it is stored as "".
            if (!TextUtils.isEmpty(value)) {
                try {
                    PackageManager manager = c.getPackageManager();
                    Intent intent = manager.getLaunchIntentForPackage(value);

                    if (intent == null) {
                        value = "";
                    }
                } catch (Exception e) {
                    LogUtils.error(e);
                    value = "";
                }
            }
        } else {
            try {

                if (key.startsWith(AppConstants.TAG_PREFIX) || isAppRowTag(key)) {
                    LogUtils.error("1");
                    int keyRow;
                    int keyCol = -1;

                    if (key.startsWith(AppConstants.TAG_PREFIX)) {
                        // For a key made of the prefix, the separator, 2, the separator, 3 and
                        // possibly more, the row is read as 2 and the column as 3. A parse failure
                        // gives -1, and any other exception keeps the original key and value for
                        // storage below.
                        String keyRowStr = key.replace(AppConstants.TAG_PREFIX + AppConstants.TAG_SEPARATOR, "");
                        keyRowStr = keyRowStr.substring(0, keyRowStr.indexOf(AppConstants.TAG_SEPARATOR));

                        try {
                            keyRow = Integer.parseInt(keyRowStr);
                        } catch (Exception e) {
                            LogUtils.error(e);
                            keyRow = -1;
                        }

                        String keyColStr = key.replace(AppConstants.TAG_PREFIX + AppConstants.TAG_SEPARATOR, "");
                        keyColStr = keyColStr.substring(keyColStr.indexOf(AppConstants.TAG_SEPARATOR) + AppConstants.TAG_SEPARATOR.length());

                        if (keyColStr.contains(AppConstants.TAG_SEPARATOR)) {
                            keyColStr = keyColStr.substring(0, keyColStr.indexOf(AppConstants.TAG_SEPARATOR));
                        }

                        try {
                            keyCol = Integer.parseInt(keyColStr);
                        } catch (Exception e) {
                            LogUtils.error(e);
                        }

                    } else {
                        keyRow = ButtonTagUtils.wrapperReverseTagForRow(key);
                        keyCol = ButtonTagUtils.wrapperReverseTagForColumn(key);
                    }

                    String btnKey = ButtonTagUtils.wrapperGenerateKeyForAppBtn(keyRow, keyCol);

                    // Without a subscription, a button keeps only its first package that has a
                    // launch intent. If none can be launched the value stays unchanged, and the
                    // slot built from 298 and 76 is left as it is.
                    if (!hasSubscribed()) {
                        ArrayList<String> packageNames;

                        if (!isValidJSON(value)) {
                            packageNames = ButtonTagUtils.getOldValues(key, value);
                        } else {
                            packageNames = ButtonTagUtils.wrapperReverseTagForPackageName(
                                    ButtonTagUtils.wrapperGenerateTagFromKeyValue(key, value)
                            );
                        }

                        // without a subscription only the first launchable app is kept, badge apps stay as they are
                        if (!key.equals(ButtonTagUtils.wrapperGenerateKeyForAppBtn(298, 76))) {
                            if (packageNames != null && packageNames.size() > 0) {
                                for (int i = 0; i < packageNames.size(); i++) {
                                    String packageName = packageNames.get(i);
                                    PackageManager manager = context.getPackageManager();
                                    Intent intent = manager.getLaunchIntentForPackage(packageName);
                                    if (intent != null) {
                                        value = ButtonTagUtils.wrapperGenerateValueFromPkgList(packageName);
                                        break;
                                    }
                                }
                            }
                        }

                    } else {

                        @SuppressWarnings("all")
                        ArrayList<String> packageNames = null;

                        if (!isValidJSON(value)) {
                            packageNames = ButtonTagUtils.getOldValues(key, value);
                        } else {
                            packageNames = ButtonTagUtils.wrapperReverseTagForPackageName(
                                    ButtonTagUtils.wrapperGenerateTagFromKeyValue(key, value)
                            );
                        }
                        // With a subscription the full package list is kept and written out in the
                        // current value format.
                        value = ButtonTagUtils.wrapperGenerateValueFromPkgList(packageNames);
                    }

                    // The entry is then stored under the current button key for that row and
                    // column instead of the imported key.
                    key = btnKey;

                } else if (key.startsWith(KEY_SETTING_APP_ROW)) {
                    LogUtils.error("2");
                    // Without a subscription the row count is forced to 1 whatever the backup
                    // held.
                    if (!hasSubscribed()) {
                        value = "1";
                    }
                } else if (key.equals(KEY_ETC_PREF_FAV) && !getBoolean(KEY_ETC_PAID_AD)) {
                    LogUtils.error("3");
                    ArrayList<String> packages = new ArrayList<>();

                    // Without the paid flag only the first four favorites that have a launch
                    // intent are kept. For example, ["a","b","c","d","e"] with b not installed
                    // gives ["a","c","d","e"].
                    JSONArray favoritesArray = new JSONArray(value);
                    JSONArray favoritesValidArray = new JSONArray();
                    PackageManager packageManager = context.getPackageManager();

                    int count = 0;
                    for (int i = 0; i < favoritesArray.length(); i++) {
                        String favPkg = favoritesArray.optString(i);
                        boolean installed = packageManager.getLaunchIntentForPackage(favPkg) != null;
                        if (installed) {
                            favoritesValidArray.put(favPkg);
                            count++;
                        }

                        if (count >= 4) {
                            break;
                        }
                    }

                    value = favoritesValidArray.toString();
                }

            } catch (Exception e) {
                // On any error the key and value stay as they were and still go through the
                // storing step below.
                LogUtils.error(e);
            }

        }

        if (value != null) {
            // An empty value is stored as a string whatever the key's usual type, so a later typed
            // read of that key throws ClassCastException.
            if (value.isEmpty()) {
                putString(key, value);
                return;
            }

            try {
                // Each value is stored with the type its readers expect: floats for the timer,
                // alpha and size, ints for the listed counts and positions, strings for tags,
                // URIs, defaults and favorites.
                if (key.equals(KEY_SETTING_AUTO_FOLD_TIMER_DURATION) ||
                        key.equals(KEY_SETTING_WIDGET_ALPHA) ||
                        key.equals(KEY_SETTING_WIDGET_SIZE)) {
                    putFloat(key, Float.parseFloat(value));
                } else if (key.equals(KEY_SETTING_APP_ROW) ||
                        key.equals(KEY_SETTING_SHAKE_INTENSITY) ||
                        key.equals(KEY_SETTING_AUTO_FOLD_OR_HIDE) ||
                        key.equals(KEY_SETTING_CENTER_WIDGET_X) ||
                        key.equals(KEY_SETTING_CENTER_WIDGET_Y)) {
                    putInt(key, Integer.parseInt(value));
                } else if (isBadgeApps(key)
                        || isAppRowTag(key)
                        || key.equals(KEY_SETTING_BACKGROUND_IMAGE_URI)
                        || key.equals(KEY_SETTING_CLOCK_BACKGROUND_IMAGE_URI)
                        || key.equals(KEY_SETTING_DEFAULT_SMS)
                        || key.equals(KEY_SETTING_DEFAULT_DIAL)
                        || key.equals(KEY_ETC_PREF_FAV)
                        || key.equals(KEY_SETTING_QUICK_SWITCH)) {
                    putString(key, value);
                } else {
                    // Anything else is a boolean; Boolean.parseBoolean gives true only for "true"
                    // in any letter case, so any other text stores false.
                    putBoolean(key, Boolean.parseBoolean(value));
                }
            } catch (Exception e) {
                // A value that fails to parse, such as "abc" for an int key, is logged and not
                // stored.
                LogUtils.error(e);
            }
        }
    }

    /**
     * True when the text parses as either a JSON object or a JSON array.
     */
    public final boolean isValidJSON(String value) {
        boolean validJSON = true;
        try {
            new JSONObject(value);
        } catch (Exception jsonObjectEx) {
            try {
                new JSONArray(value);
            } catch (Exception jsonArrayEx) {
                validJSON = false;
            }
        }

        return validJSON;
    }

    /**
     * The argument is a preference key; it matches only a JSON object whose row and column equal
     * the badge constants. A missing field reads as -1, and a JSON array fails the object parse
     * and gives false.
     */
    public final boolean isBadgeApps(String value) {

        boolean isBadgeApps = false;
        int row, col;

        if (TextUtils.isEmpty(value) || !isValidJSON(value)) {
            return false;
        }

        try {
            JSONObject jo = new JSONObject(value);
            row = jo.optInt(AppConstants.TAG_JSON_KEY_ROW, -1);
            col = jo.optInt(AppConstants.TAG_JSON_KEY_COL, -1);
        } catch (Exception e) {
            return false;
        }

        if (row == AppConstants.SETTINGS_BADGE_ROW &&
                col == AppConstants.SETTINGS_BADGE_COL) {
            isBadgeApps = true;
        }

        return isBadgeApps;

    }

    /**
     * True for a JSON object key whose row is 0 to 4 and column 0 to 3, the same grid the
     * migration and import loops walk.
     */
    public final boolean isAppRowTag(String value) {

        boolean appRow = false;

        int row, col;

        if (TextUtils.isEmpty(value) || !isValidJSON(value)) {
            return false;
        }

        try {
            JSONObject jo = new JSONObject(value);
            row = jo.optInt(AppConstants.TAG_JSON_KEY_ROW, -1);
            col = jo.optInt(AppConstants.TAG_JSON_KEY_COL, -1);
        } catch (Exception e) {
            return false;
        }

        if (row >= 0 && row < 5 &&
                col >= 0 && col < 4) {
            appRow = true;
        }

        return appRow;

    }

    /**
     * Asks the user whether to import the latest backup file, if one is found.
     */
    public final boolean handleBackUp() {
        // Only a file that findLatestBackup could decrypt is offered; nothing is imported here.
        String backupPath = findLatestBackup();
        if (backupPath != null) {
            // For a path ending in "_backup_yyyyMMdd_HHmmss.pref", the part after "backup_" is
            // "yyyyMMdd_HHmmss.pref", and the text before its last dot must be that timestamp
            // pattern.
            String[] dateSplit = backupPath.split("backup_");
            String date;
            if (dateSplit.length >= 2) {
                date = dateSplit[1];
                int dotIndex = date.lastIndexOf(".");
                Pattern pattern = Pattern.compile("^[0-9]{8}_[0-9]{6}");
                if (dotIndex >= 0 &&
                        date.substring(0, dotIndex).matches(pattern.pattern())) {
                    // The dialog message shows the timestamp, and the file path travels in
                    // EXTRA_INVISIBLE_BACKUP_PATH so whatever handles that activity mode can
                    // import the file.
                    Intent invisible =
                            InvisibleActivity.getInvisibleActivityIntent(
                                    context,
                                    InvisibleActivity.MODE.DIALOG_BACKUP.getValue(),
                                    String.format(context.getString(R.string.msg_dialog_import_backup),
                                            date.substring(0, dotIndex)),
                                    context.getString(R.string.label_ok),
                                    context.getString(R.string.label_cancel)
                            );
                    invisible.putExtra(
                            AppConstants.EXTRA_INVISIBLE_BACKUP_PATH,
                            backupPath
                    );
                    IntentUtils.launchIntentWithFlags(context, invisible, false);
                    // True means only that the dialog was launched, not that anything was
                    // imported.
                    return true;
                }
            }
        }
        return false;
    }

}
