package com.dorvator.floatingcontrol.utils;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * Toast helper class
 */
public final class ToastUtils {

    /**
     * Shows short toast
     * @param context app context
     * @param text message text
     */
    public static void showToast(final Context context, final String text) {
        showToastInternal(context, text, Toast.LENGTH_SHORT);
    }

    /**
     * Shows long toast
     * @param context app context
     * @param text message text
     */
    public static void showToastLong(final Context context, final String text) {
        showToastInternal(context, text, Toast.LENGTH_LONG);
    }

    /**
     * A null context or null/empty text is silently ignored.
     */
    private static void showToastInternal(final Context context, final String text, int length) {
        if (context == null || TextUtils.isEmpty(text)) {
            return;
        }
        Toast.makeText(context, text, length).show();
    }

}
