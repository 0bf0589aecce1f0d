/*
 * Turns Android system broadcasts into callbacks on one static SystemEventListener and into
 * handler messages. registerReceivers stores the listener and creates each receiver once, keeping
 * it in a static field. It then registers battery, screen, ringer, date/time, headset/Bluetooth,
 * phone-state and connectivity filters on the given context, and unregisterReceivers later removes
 * every receiver that was created. Battery, screen, date and network events go to the listener,
 * ringer changes go to LaunchUtils, and headset, Bluetooth and phone-state events post
 * MSG_MEDIA_VOLUME to the ServiceManager handler. notifyDateChanged and updateScreenState push the
 * current date and screen state to the listener on demand.
 */
package com.dorvator.floatingcontrol.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;

import com.dorvator.floatingcontrol.AppConstants;
import com.dorvator.floatingcontrol.manager.ScreenHelper;
import com.dorvator.floatingcontrol.manager.ServiceManager;

/**
 * 系统事件监听帮助类
 */
public final class SystemEventMonitor {
    /**
     * Shared by all receivers and by notifyDateChanged and updateScreenState; while it is null,
     * those events are dropped without a callback.
     */
    private static SystemEventListener listener = null;
    /**
     * Receiver fields start null, are filled on the first registerReceivers call and are never
     * reset, so unregistering and then registering again reuses the same instances.
     */
    private static BroadcastReceiver batteryReceiver = null;
    private static BroadcastReceiver screenReceiver = null;
    private static BroadcastReceiver ringerReceiver = null;
    private static BroadcastReceiver dateReceiver = null;
    private static BroadcastReceiver networkReceiver = null;
    private static BroadcastReceiver headsetReceiver = null;
    private static BroadcastReceiver phoneStateReceiver = null;

    /**
     * 注册广播
     *
     * @param context                 上下文
     * @param systemEventListenerReal 系统事件监听
     */
    public static void registerReceivers(final Context context, final SystemEventListener systemEventListenerReal) {

        // The listener field is replaced on every call. The battery, screen, date and network
        // receivers read this field at delivery time and follow the latest listener.
        listener = systemEventListenerReal;

        // 如果 电池广播为空，则添加一个 Battery 的广播监听者
        if (batteryReceiver == null) {
            batteryReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context receiverContext, Intent intent) {
                    // Level and plugged state come from the intent extras, with -1 when an extra
                    // is absent. The power connected and disconnected filters share this receiver,
                    // so any of those intents that lacks the extras reaches the listener as -1.
                    int batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int batteryPlugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                    if (listener != null) {
                        listener.onBatteryChanged(batteryLevel, batteryPlugged);
                    }
                }
            };
        }

        // 如果 屏幕广播帮助类为空，则注册屏幕广播
        if (screenReceiver == null) {
            screenReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context receiverContext, Intent intent) {
                    if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                        if (listener != null) {
                            listener.onScreenOn();
                        }
                    } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                        if (listener != null) {
                            listener.onScreenOff();
                        }
                    } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                        if (listener != null) {
                            listener.onUserPresent();
                        }
                    }
                }
            };
        }

        // 如果 铃声广播为空，则注册铃声广播
        if (ringerReceiver == null) {
            ringerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context receiverContext, Intent intent) {
                    // This uses the context captured from the first registerReceivers call, not
                    // receiverContext. It reads the mode from AudioManager rather than from the
                    // intent, so the value is whatever is current when the broadcast is handled.
                    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    int state = audioManager.getRingerMode();
                    LaunchUtils.setRingMode(context, state);
                }
            };
        }

        if (dateReceiver == null) {
            dateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // DATE_CHANGED, TIME_CHANGED and TIMEZONE_CHANGED all notify.
                    if (listener != null) {
                        listener.onDateChanged();
                    }
                }
            };
        }

        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering for it delivers the last
        // battery state at once and the listener gets an initial onBatteryChanged without waiting
        // for a change.
        context.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Each filter is registered separately for the same receiver; unregisterReceiver removes
        // all filters of a receiver in one call, which is why unregisterReceivers calls it once
        // per receiver.
        context.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
        context.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
        context.registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
        context.registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        context.registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
        context.registerReceiver(ringerReceiver, new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION));
        context.registerReceiver(dateReceiver, new IntentFilter(Intent.ACTION_DATE_CHANGED));
        context.registerReceiver(dateReceiver, new IntentFilter(Intent.ACTION_TIME_CHANGED));
        context.registerReceiver(dateReceiver, new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED));

        // The date, time and time zone broadcasts fire only when something changes, so this call
        // gives the new listener an initial onDateChanged right after registration.
        notifyDateChanged();

        // 如果 耳机/蓝牙广播为空，则注册
        if (headsetReceiver == null) {
            headsetReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent == null ? null : intent.getAction();
                    if (action == null) return;
                    // ACL_CONNECTED and ACL_DISCONNECTED cover Bluetooth device links, and
                    // ACTION_STATE_CHANGED covers the adapter turning on or off; all four actions
                    // lead to the same message.
                    if (action.equals(Intent.ACTION_HEADSET_PLUG) || action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)
                            || action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED) || action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                        int headsetState = intent.getIntExtra("state", -1);
                        // Headset, Bluetooth and phone state events all post MSG_MEDIA_VOLUME to
                        // the service handler. sendHandlerMesage drops any pending one first, so a
                        // burst collapses into one message.
                        HandlerUtils.sendHandlerMesage(ServiceManager.getInstance().getHandler(), AppConstants.MSG_MEDIA_VOLUME, null, null);
                    }
                }
            };
        }

        // 如果 手机状态广播为空，则注册
        if (phoneStateReceiver == null) {
            phoneStateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // 获取手机状态
                    String phoneState = intent == null ? null : intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                    // 如果 手机状态不为空
                    if (phoneState != null) {
                        // 发送一个 handler 的 服务信息
                        HandlerUtils.sendHandlerMesage(ServiceManager.getInstance().getHandler(), AppConstants.MSG_MEDIA_VOLUME, null, null);
                    }

                }
            };
        }

        // 如果 网络广播帮助类为空，则注册
        if (networkReceiver == null) {
            networkReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // This context is the receiver's own onReceive parameter, which shadows the
                    // one passed to registerReceivers.
                    ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
                    if (listener != null) {
                        // The listener receives true whenever getActiveNetworkInfo returns any
                        // object and false when it returns null.
                        listener.onNetworkStateChanged(activeNetwork != null);
                    }
                }
            };
        }

        // These registrations are wrapped together, so an exception is logged and stops the
        // remaining ones in this group, while the battery, screen, ringer and date receivers above
        // stay registered.
        try {
            context.registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
            context.registerReceiver(headsetReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
            context.registerReceiver(headsetReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
            context.registerReceiver(headsetReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            context.registerReceiver(phoneStateReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
            context.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } catch (Exception e) {
            LogUtils.error(e);
        }

    }

    /**
     * 监听 日期 改变
     */
    public static void notifyDateChanged() {
        // Also called by registerReceivers after registering; it does nothing while no listener is
        // set.
        if (listener != null) {
            listener.onDateChanged();
        }
    }

    /**
     * 根据当前屏幕状态通知监听器
     */
    public static void updateScreenState() {
        // 如果 屏幕处于开启状态
        if (ScreenHelper.getInstance().isScreenOn()) {
            // 则监听 屏幕 开启
            if (listener != null) {
                // The state comes from ScreenHelper at call time rather than from a broadcast, so
                // this can sync the listener after registration, when no screen broadcast has
                // fired yet; onUserPresent is never sent from here.
                listener.onScreenOn();
            }
        } else {
            // 否则监听 屏幕 关闭
            if (listener != null) {
                listener.onScreenOff();
            }
        }
    }

    /**
     * 解绑广播
     *
     * @param context 上下文
     */
    public static void unregisterReceivers(Context context) {

        // 解绑 Battery 广播
        if (batteryReceiver != null) {
            // Each non-null receiver is unregistered; a receiver never created by
            // registerReceivers is skipped, so calling this before any registration does nothing.
            context.unregisterReceiver(batteryReceiver);
        }

        // 解绑屏幕广播
        if (screenReceiver != null) {
            context.unregisterReceiver(screenReceiver);
        }

        // 解绑铃声广播
        if (ringerReceiver != null) {
            context.unregisterReceiver(ringerReceiver);
        }

        // 解绑日期广播
        if (dateReceiver != null) {
            context.unregisterReceiver(dateReceiver);
        }

        // 解绑网络广播
        if (networkReceiver != null) {
            context.unregisterReceiver(networkReceiver);
        }

        // 解绑 耳机/蓝牙 广播
        if (headsetReceiver != null) {
            context.unregisterReceiver(headsetReceiver);
        }

        // 解绑 手机状态 广播
        if (phoneStateReceiver != null) {
            context.unregisterReceiver(phoneStateReceiver);
        }
    }

    /**
     * 系统事件监听器
     */
    public interface SystemEventListener {
        /**
         * 电池
         *
         * @param batteryLevel   电池的比例
         * @param batteryPlugged 电池的充电状态
         */
        void onBatteryChanged(int batteryLevel, int batteryPlugged);

        /**
         * 屏幕打开
         */
        void onScreenOn();

        /**
         * 屏幕关闭
         */
        void onScreenOff();

        /**
         * 用户在场
         *
         */
        void onUserPresent();

        /**
         * 日期改变
         *
         */
        void onDateChanged();

        /**
         * 网络状态改变时
         *
         * @param connected 网络
         */
        void onNetworkStateChanged(boolean connected);
    }
}
