package com.dorvator.floatingcontrol.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.Vibrator;

import com.dorvator.floatingcontrol.application.MainApplication;
import com.dorvator.floatingcontrol.manager.AppPreferences;

/**
 * 震动帮助类
 */
public final class VibrationUtils {

    // 声明一个开启震动选项的静态布尔值
    private static boolean vibrateEnabled;
    // 声明震动变量为静态类型
    private static Vibrator vibrator = null;

    // 声明一个电量很低的静态布尔值
    private static boolean lowBattery = false;

    /**
     * 初始化
     */
    public static void initialize(Context context) {
        // 如果 vibrator 为 null
        if (vibrator == null) {
            // 实例化 vibrator 为系统服务的震动
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }
        // 初始化开启震动
        vibrateEnabled = AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_VIBRATE, true);
    }

    /**
     * 震动
     */
    public static void runHapticFeedback() {
        // 如果 电量低、铃声为静音模式、或者安静模式，则不震动
        if (lowBattery || isRingerSilent() || isDoNotDisturbActive()) {
            // Low battery, a silent ringer or an active Do Not Disturb filter suppresses the pulse
            // even when vibration is enabled. These checks run before the enabled check.
            return;
        }

        // 如果 开启震动、震动 不为空，
        if (vibrator != null && vibrateEnabled) {
            // Fixed 18 ms pulse. Nothing happens until initialize has obtained the vibrator.
            vibrator.vibrate(18);
        }
    }

    /**
     * 强制震动
     */
    public static void runHapticFeedbackForced(boolean forceVibration) {
        // 如果 震动不为空、没有低电量、或者 启用强制震动
        if (vibrator != null && (!lowBattery || forceVibration)) {
            // 设置一个震动时间的变量为 18
            long vibrationLength = 18L;

            // 如果 启用强制震动，则将震动持续时间乘于3
            if (forceVibration) {
                // A forced pulse lasts 18 × 3 = 54 ms. This method ignores ringer mode, Do Not
                // Disturb and vibrateEnabled. With forceVibration false it still gives an 18 ms
                // pulse unless the battery is low.
                vibrationLength *= 3;
            }
            // 震动
            vibrator.vibrate(vibrationLength);
        }
    }

    /**
     * 震动模式设置
     *
     * @param feedback 震动模式枚举类型名
     */
    public static void setHapticMode(HapticFeedback feedback) {
        // Only the in-memory flag changes here; the preference is never written. FROM_SETTING
        // re-reads the stored value, which defaults to true. A null feedback throws
        // NullPointerException from the switch.
        switch (feedback) {
            // 如果 震动模式为根据设置中
            case FROM_SETTING:
                // 如果 全局的 开启震动不等于 根据设置中的开启震动
                if (vibrateEnabled != AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_VIBRATE, true)) {
                    // 则 将全局的 开启震动 设为 根据设置中的开启震动
                    vibrateEnabled = AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_VIBRATE, true);
                }
                break;
            // 如果 震动模式为总是
            case ALWAYS:
                // 如果 全局的 开启震动 为 假
                if (!vibrateEnabled) {
                    // 则 将全局的 开启震动 设为 真
                    vibrateEnabled = true;
                }
                break;
            // 如果 震动模式为 从不
            case NEVER:
                // 如果 全局的 开启震动 为 真
                if (vibrateEnabled) {
                    // 则 将全局的 开启震动 设为 假
                    vibrateEnabled = false;
                }
                break;
        }
    }

    /**
     * 设置 电量很低 的布尔值公开方法
     *
     * @param value 要设置的值
     */
    public static void setLowBattery(boolean value) {
        // While true, runHapticFeedback never vibrates, and runHapticFeedbackForced vibrates only
        // when forceVibration is true.
        lowBattery = value;
    }

    /**
     * 获取 铃声是否为静音模式
     *
     * @return 布尔值
     */
    private static boolean isRingerSilent() {
        // Any failure reading the ringer mode counts as not silent, so vibration goes ahead. The
        // application context is used, so this does not depend on initialize.
        boolean ringerSilent = false;
        try {
            AudioManager audioManager = (AudioManager) MainApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
            ringerSilent = audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT;
        } catch (Exception ignored) {
        }

        return ringerSilent;
    }

    /**
     * 勿扰模式是否激活
     *
     * @return 布尔值
     */
    private static boolean isDoNotDisturbActive() {
        boolean dndActive = false;

        // The interruption filter is consulted only when needsDoNotDisturbRights() is true.
        // Otherwise, or on any failure, Do Not Disturb is treated as off.
        if (VersionUtils.needsDoNotDisturbRights()) {
            try {
                NotificationManager notificationManager = (NotificationManager) MainApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

                // 如果 当前勿扰模式不是 全部允许，则为 勿扰模式
                dndActive = notificationManager.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_ALL;
            } catch (Exception ignored) {

            }
        }
        return dndActive;
    }

    /**
     * 定义一个 Enum 类型 震感的模式
     */
    public enum HapticFeedback {
        /**
         * 根据设置中的
         */
        FROM_SETTING,

        /**
         * 总是
         */
        ALWAYS,

        /**
         * 从不
         */
        NEVER
    }
}
