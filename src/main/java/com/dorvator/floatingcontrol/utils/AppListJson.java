/*
 * Encodes and decodes the JSON strings stored in AppPreferences for button slots and their app
 * lists. A button key is a JSON object holding a row and a column. An app list value is a JSON
 * object holding update_time in milliseconds and an array of package names. loadPackageListJson
 * turns any stored form (the object, a bare array or null) into a plain array string, and
 * parseAppList turns that string into a list. Failures are logged and replaced with defaults such
 * as "", -1, 0, "[]" or an empty list.
 */
package com.dorvator.floatingcontrol.utils;

import android.text.TextUtils;

import com.dorvator.floatingcontrol.AppConstants;
import com.dorvator.floatingcontrol.manager.AppListManager;
import com.dorvator.floatingcontrol.manager.AppPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 应用列表 JSON 帮助类
public final class AppListJson {  // final class cannot be extended

    //---------------------------------// 生成按键 包装器
    public static String wrapperGenerateKeyForAppBtn(int screenIndex, int index) {
        // parseRow reads this key back; for example screenIndex 2 and index 5 give an object whose
        // row field is 2 and column field is 5.
        return buildButtonKey(screenIndex, index);
    }

    //---------------------------------// 反转按键 包装器
    // 反转已生成的按键，获取行数（索引）
    public static int wrapperReverseKeyForRow(String genBtnKey) {
        // Gives -1 both when the string is not a JSON object and when it lacks the row field, so
        // callers cannot tell the two cases apart.
        return parseRow(genBtnKey);
    }

    //---------------------------------// 生成 应用列表 值 包装器
    public static String wrapperGenerateValueFromAppList(ArrayList<String> appList) {
        return buildAppListValue(appList);
    }

    //---------------------------------//
    // 设置 生成 Apps 值列表 包装器
    public static String wrapperGenerateAppValueFromAppList(ArrayList<String> appPkgsList) {
        return toJsonArray(appPkgsList);
    }

    //---------------------------------// 获取 更新时间 包装器
    public static long wrapperReverseValueForUpdateTime(String appListJson) {
        return parseUpdateTime(appListJson);
    }

    //---------------------------------// 解析 APP列表 包装器
    public static ArrayList<String> wrapperReverseValueForAppList(String appListJson) {
        return parseAppList(appListJson);
    }

    //--------------------------------------------------------------------------------------------------------
    private static String buildButtonKey(int screenIndex, int index) {
        JSONObject object = new JSONObject();
        try {
            object.put(AppConstants.TAG_JSON_KEY_ROW, screenIndex);
            object.put(AppConstants.TAG_JSON_KEY_COL, index);
            return object.toString();
        } catch (Exception e) {
            LogUtils.error(e);
            return "";
        }
    }

    // 解析
    private static int parseRow(String rowColPair) {
        try {
            JSONObject object = new JSONObject(rowColPair);
            return object.optInt(AppConstants.TAG_JSON_KEY_ROW, -1);
        } catch (Exception e) { // 发生异常时
            LogUtils.error(e);
        }
        return -1;
    }

    //--------------------------------------------------------------------------------------------------------
    private static String buildAppListValue(ArrayList<String> appList) {
        // The list is serialized once and parsed back into a JSONArray below, so a null list
        // stores an empty pkgs array rather than failing.
        String appListJson = toJsonArray(appList);
        // The timestamp is taken on each call, so encoding the same list twice yields different
        // strings; parseUpdateTime reads it back.
        long updateTime = System.currentTimeMillis();
        try {
            JSONObject object = new JSONObject();
            object.put("update_time", updateTime);
            object.put(AppConstants.TAG_JSON_KEY_PKGS, new JSONArray(appListJson));
            return object.toString();
        } catch (Exception e) {
            LogUtils.error(e);
            return "";
        }
    }

    // JSON 数组
    private static String toJsonArray(ArrayList<String> list) {
        if (list == null) {
            return "[]";
        } else {
            int count = list.size();
            JSONArray array = new JSONArray();
            for (int i = 0; i < count; i++) {
                array.put(list.get(i));
            }
            return array.toString();
        }
    }

    //--------------------------------------------------------------------------------------------------------
    // Parses value into a package name list
    //
    private static ArrayList<String> parseAppList(String appListJson) {
        ArrayList<String> appList = new ArrayList<>();
        String jsonStr = loadPackageListJson(appListJson);
        if (jsonStr != null) {
            try {
                // A string that is not a JSON array is logged and yields an empty list; empty
                // entries are skipped, so ["a","","b"] gives [a, b].
                JSONArray jsonArray = new JSONArray(jsonStr);
                for (int i = 0; i < jsonArray.length(); i++) {
                    String pkgName = jsonArray.optString(i);
                    if (!TextUtils.isEmpty(pkgName)) {
                        appList.add(pkgName);
                    }
                }
            } catch (Exception e) { // 发生异常时
                LogUtils.error(e);
            }
        }
        return appList;
    }

    private static long parseUpdateTime(String appListJson) {
        long updateTime = 0;
        try {
            JSONObject object = new JSONObject(appListJson);
            // A missing or non-numeric field gives 0, and a value stored as a bare array also
            // gives 0 because it is not an object.
            updateTime = object.optLong("update_time", 0);
        } catch (JSONException e) { // 发生 JSON 异常时
            LogUtils.error(e);
        }
        return updateTime;
    }

    //--------------------------------------------------------------------------------------------------------
    // Load value as a JSON array string
    //
    private static String loadPackageListJson(String appListJson) {
        String value = "[]";
        try {
            if (appListJson == null) {
                // With no stored value, the package list held by AppListManager is used instead.
                ArrayList<String> list = AppListManager.getInstance().getAppPkgNameList();
                JSONArray array = new JSONArray();
                for (int i = 0; i < list.size(); i++) {
                    array.put(list.get(i));
                }
                value = array.toString();
            } else {
                JSONObject object = new JSONObject(appListJson);
                JSONArray array = object.optJSONArray(AppConstants.TAG_JSON_KEY_PKGS);
                if (array != null) {
                    value = array.toString();
                }
            }
        } catch (JSONException e) { // 旧值方法
            try {
                // new JSONObject throws JSONException for a bare array string, so this second
                // attempt accepts a value stored as a plain array; if that also fails the result
                // stays [].
                JSONArray array = new JSONArray(appListJson);
                value = array.toString();
            } catch (Exception e1) {
                LogUtils.error(e1);
            }
        }
        return value;
    }

    //-----------------------------------------------------------------从设置中读取
    public static ArrayList<String> wrapperReverseKeyForAppList(String selectedAppListKey) {
        String value = AppPreferences.getInstance().getString(selectedAppListKey);
        return parseAppList(value);
    }

    // 加载
    public static String wrapperReverseKeyForAppListString(String appListKey) {
        // The null default makes a missing preference fall back to AppListManager's package list
        // instead of an empty array.
        String appListJson = AppPreferences.getInstance().getString(appListKey, null);
        return loadPackageListJson(appListJson);
    }

    public static String wrapperGenerateValueFromOldValue(String oldValue) {
        ArrayList<String> valueList = new ArrayList<>();
        // String.split treats the separator as a regular expression and drops trailing empty
        // entries, and oldValue must not be null; empty entries in the middle are kept and only
        // removed on parsing.
        for (String pkg : oldValue.split(AppConstants.TAG_SEPARATOR)) {
            valueList.add(pkg);
        }
        return buildAppListValue(valueList);
    }

    // 保存更新的徽标Apps
    public static void wrapperSaveUpdatedBadgeApps(String appListJson) {
        // The badge list is stored under the button key built for the settings badge row and
        // column, so it reads back like any other slot.
        String key = wrapperGenerateKeyForAppBtn(AppConstants.SETTINGS_BADGE_ROW, AppConstants.SETTINGS_BADGE_COL);
        long updateTime = System.currentTimeMillis();
        try {
            JSONObject object = new JSONObject();
            object.put("update_time", updateTime);
            // appListJson must already be a JSON array string; otherwise the exception is logged
            // and nothing is saved.
            object.put(AppConstants.TAG_JSON_KEY_PKGS, new JSONArray(appListJson));
            AppPreferences.getInstance().putString(key, object.toString());
        } catch (Exception e) {
            LogUtils.error(e);
        }
    }
}
