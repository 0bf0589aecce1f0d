/*
 * Builds and parses the JSON strings that tie a shortcut button to its grid cell and its packages.
 * A key is a JSON object holding a row and a column, a stored preference value is a JSON array of
 * package names, and a tag is the key with that array added under the packages field. The public
 * wrapper methods hand off to private builders and parsers, which log failures and return "", -1
 * or null instead of throwing. wrapperGetButtonFromTag turns a tag back into a view in the layout,
 * reading ShortcutManager state when single row mode is on.
 */
package com.dorvator.floatingcontrol.utils;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dorvator.floatingcontrol.AppConstants;
import com.dorvator.floatingcontrol.manager.AppPreferences;
import com.dorvator.floatingcontrol.manager.ShortcutManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helper for the custom JSON tag stored inside each shortcut button.
 */
public final class ButtonTagUtils {

    /**
     * Keys are built through the same generator used when values were stored, so they match the
     * stored preference keys; if firstUnusedRow is at or past MAX_ROWS nothing is cleared.
     */
    public static void clearUnusedTags(int firstUnusedRow) {
        // Clears stored values for every button from the given row up to the 5 x 4 grid limit
        for (int row = firstUnusedRow; row < AppConstants.MAX_ROWS; row++) {
            for (int column = 0; column < AppConstants.MAX_COLS; column++) {
                AppPreferences.getInstance().clearValue(wrapperGenerateKeyForAppBtn(row, column));
            }
        }
    }

    public static String wrapperGenerateKeyForAppBtn(int row, int column) {
        return generateKeyJSONString(row, column);
    }

    public static String wrapperGenerateTagFromKeyValue(String key, String values) {
        return generateTagFromKeyValue(key, values);
    }

    public static String wrapperGenerateValueFromPkgList(ArrayList<String> packages) {
        return generateValueFromPkgList(packages);
    }

    public static ArrayList<String> wrapperReverseTagForPackageName(String tag) {
        return reverseTagForPackageName(tag);
    }

    public static String wrapperReverseTagForKey(String tag) {
        return reverseTagForKey(tag);
    }

    public static int wrapperReverseTagForRow(String tag) {
        return reverseTagForRow(tag);
    }

    public static int wrapperReverseTagForColumn(String tag) {
        return reverseTagForColumn(tag);
    }

    /**
     * Gives text such as {"<row field>":1,"<col field>":2}, used as a preference key and compared
     * as a string, so reverseTagForKey rebuilds keys through this method to get matching text.
     * Returns "" if a put throws.
     */
    private static String generateKeyJSONString(int row, int column) {
        JSONObject object = new JSONObject();
        String buttonKey = "";
        try {
            object.put(AppConstants.TAG_JSON_KEY_ROW, row);
            object.put(AppConstants.TAG_JSON_KEY_COL, column);
            buttonKey = object.toString();
        } catch (Exception e) {
            LogUtils.error(e);
        }
        return buttonKey;
    }

    /**
     * Parses key as a JSON object and attaches values as the packages array; a null or empty
     * values becomes an empty array. If key or values fail to parse, the error is logged and "" is
     * returned.
     */
    private static String generateTagFromKeyValue(String key, String values) {
        String ret = "";
        try {
            if (TextUtils.isEmpty(values)) {
                values = "[]";
            }
            JSONObject object = new JSONObject(key);
            object.put(AppConstants.TAG_JSON_KEY_PKGS, new JSONArray(values));
            ret = object.toString();
        } catch (Exception e) {
            LogUtils.error(e);
        }
        return ret;
    }

    /**
     * A null list gives "", which generateTagFromKeyValue later turns into an empty array; a list
     * of "a" and "b" gives the JSON text ["a","b"].
     */
    private static String generateValueFromPkgList(ArrayList<String> packages) {
        if (packages == null) {
            return "";
        }
        int count = packages.size();
        JSONArray arr = new JSONArray();
        for (int i = 0; i < count; i++) {
            arr.put(packages.get(i));
        }
        return arr.toString();
    }

    /**
     * A null tag gives null, but a tag that fails to parse or has no packages array gives an empty
     * list; empty entries are skipped.
     */
    private static ArrayList<String> reverseTagForPackageName(String tag) {
        if (tag == null) {
            return null;
        }
        ArrayList<String> pkgs = new ArrayList<>();
        try {
            JSONObject object = new JSONObject(tag);
            JSONArray arr = object.optJSONArray(AppConstants.TAG_JSON_KEY_PKGS);
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    String pkg = arr.optString(i);
                    if (!pkg.isEmpty()) {
                        pkgs.add(pkg);
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.error(e);
        }
        return pkgs;
    }

    public static ArrayList<String> getOldValues(String key) {
        String oldTags = AppPreferences.getInstance().getString(key);
        return getOldValues(key, oldTags);
    }

    /**
     * Reads an older separator-joined format rather than JSON; split takes a regular expression,
     * and any failure in it is logged and yields an empty list. Empty pieces are dropped, so "a",
     * separator, separator, "b" gives [a, b].
     */
    public static ArrayList<String> getOldValues(String key, String oldTags) {
        ArrayList<String> values = new ArrayList<>();
        if (oldTags == null || oldTags.isEmpty()) {
            return values;
        }
        String[] packages = null;
        try {
            packages = oldTags.split(AppConstants.TAG_SEPARATOR);
        } catch (Exception e) {
            LogUtils.error(e);
            return values;
        }
        if (packages.length == 0) {
            return values;
        }
        int len = packages.length;
        for (int i = 0; i < len; i++) {
            if (!packages[i].isEmpty()) {
                values.add(packages[i]);
            }
        }
        return values;
    }

    /**
     * Returns -1 for a null tag, unparseable JSON or a missing row field, so callers treat any
     * negative result as "no cell".
     */
    private static int reverseTagForRow(String tag) {
        if (tag == null) {
            return -1;
        }
        int row = -1;
        try {
            JSONObject object = new JSONObject(tag);
            row = object.optInt(AppConstants.TAG_JSON_KEY_ROW, -1);
        } catch (Exception e) {
            LogUtils.error(e);
        }
        return row;
    }

    /**
     * Same -1 rules as reverseTagForRow, applied to the column field.
     */
    private static int reverseTagForColumn(String tag) {
        if (tag == null) {
            return -1;
        }
        int column = -1;
        try {
            JSONObject object = new JSONObject(tag);
            column = object.optInt(AppConstants.TAG_JSON_KEY_COL, -1);
        } catch (Exception e) {
            LogUtils.error(e);
        }
        return column;
    }

    /**
     * Strips a tag down to its key by rebuilding it from row and column, dropping the packages
     * array; null if either field is missing or parsing fails.
     */
    private static String reverseTagForKey(String tag) {
        if (tag == null) {
            return null;
        }
        String key = null;
        try {
            JSONObject object = new JSONObject(tag);
            if (object.has(AppConstants.TAG_JSON_KEY_ROW) && object.has(AppConstants.TAG_JSON_KEY_COL)) {
                key = generateKeyJSONString(
                        object.optInt(AppConstants.TAG_JSON_KEY_ROW),
                        object.optInt(AppConstants.TAG_JSON_KEY_COL));
            }
        } catch (Exception e) {
            LogUtils.error(e);
        }
        return key;
    }

    /**
     * Resolves a tag to the button view at its row and column, or null when either index is
     * negative or no view exists there.
     */
    public static RelativeLayout wrapperGetButtonFromTag(LinearLayout layout, String tag) {
        int row = reverseTagForRow(tag);
        int col = reverseTagForColumn(tag);

        if (row < 0 || col < 0) {
            return null;
        }
        // Example: current row 1, current row for column 2 is 3, stored row 0 and 4 rows, so (1 -
        // 3 + 0 + 4) % 4 = 2. Adding the child count keeps the sum non-negative when the
        // difference is above minus the count.
        if (AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_SINGLE_ROW)) {
            // In single row mode, shift the row by the offset between the current row and the column's row
            row = (ShortcutManager.getInstance().getCurrentRowIdx()
                    - ShortcutManager.getInstance().getCurrentRowIdx(col)
                    + row
                    + ShortcutManager.getInstance().getShortcutRows().getChildCount())
                    % ShortcutManager.getInstance().getShortcutRows().getChildCount();
        }
        if (layout != null) {
            // getChildAt returns null for an index out of range, which is checked next; the casts
            // expect each row to be a ViewGroup of RelativeLayout buttons.
            ViewGroup viewGroup = (ViewGroup) layout.getChildAt(row);
            if (viewGroup != null) {
                return (RelativeLayout) viewGroup.getChildAt(col);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public static String wrapperGenerateValueFromPkgList(String pkgName) {
        ArrayList<String> pkgs = new ArrayList<>();
        pkgs.add(pkgName);
        return generateValueFromPkgList(pkgs);
    }

    /**
     * Empty or null key gives null. The stored value is wrapped into a tag and parsed back; if key
     * is not valid JSON the tag is "", whose parse fails and yields an empty list.
     */
    public static ArrayList<String> wrapperReverseKeyForPackageName(String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        String oldValue = AppPreferences.getInstance().getString(key);
        String tag = generateTagFromKeyValue(key, oldValue);
        return reverseTagForPackageName(tag);
    }

    /**
     * Keeps only packages that ApplicationUtils reports as launchable, in their original order.
     * The result is rebuilt from the key, so any extra fields in the tag are dropped, and a tag
     * without row and column gives "".
     */
    public static String wrapperRemoveInvalidPkgNames(Context context, String tag) {
        if (tag == null) {
            return null;
        }
        String key = reverseTagForKey(tag);
        ArrayList<String> oldPkgNames = reverseTagForPackageName(tag);
        JSONArray newPkgArr = new JSONArray();
        int count = oldPkgNames == null ? 0 : oldPkgNames.size();
        for (int i = 0; i < count; i++) {
            String pkgName = oldPkgNames.get(i);
            if (ApplicationUtils.isLaunchablePackage(context, pkgName)) {
                // Put only active apps
                newPkgArr.put(pkgName);
            }
        }
        String newPkgs = newPkgArr.toString();
        return generateTagFromKeyValue(key, newPkgs);
    }

}
