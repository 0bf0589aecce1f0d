/*
 * Decides whether dialing is offered and handles the case where it is not. isTelephonySupported
 * requires telephony hardware, at least one activity for a dial intent and the sDialSupported
 * flag. The two fallbacks clear that flag, so later checks return false unless it is set again.
 * Both then open AddShortcutActivity with the TELEPHONY list type, and the add variant first shows
 * a toast.
 */
package com.dorvator.floatingcontrol.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.dorvator.floatingcontrol.R;
import com.dorvator.floatingcontrol.activity.AddShortcutActivity;

import java.util.List;

/**
 * 电话帮助类
 */
public final class TelephonyUtils {

    /**
     * 声明一个选择是否支持拨打电话的布尔值
     */
    public static boolean sDialSupported = true;

    /**
     * 电话是否可支持
     *
     * @return 布尔值
     */
    public static boolean isTelephonySupported(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephonyHardware = telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        if (!hasTelephonyHardware) return false;
        // The dial intent is only resolved against installed activities here, never started.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:12345678"));
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // The flag is checked last, so after a fallback the result is false even when hardware and
        // a dialer exist.
        return list != null && !list.isEmpty() && sDialSupported;
    }

    /**
     * 不支持电话时，添加应用
     */
    public static void addAppOnNoTelephony(Context context) {
        // 不支持拨打电话
        sDialSupported = false;
        // 展示 吐司长
        ToastUtils.showToastLong(context, context.getString(R.string.msg_toast_cant_dial));
        // 发送 带 标示的 意图
        IntentUtils.launchIntentWithFlags(context , AddShortcutActivity.getAddShortcutIntent(context,
                AddShortcutActivity.ListType.TELEPHONY), false);

    }

    /**
     * 不支持电话时，编辑应用
     */
    public static void editAppOnNoTelephony(Context context) {
        // 不支持拨打电话
        sDialSupported = false;
        // 发送 带 标示的 意图
        IntentUtils.launchIntentWithFlags(context, AddShortcutActivity.getAddShortcutIntent(context,
                AddShortcutActivity.ListType.TELEPHONY), false);

    }
}
