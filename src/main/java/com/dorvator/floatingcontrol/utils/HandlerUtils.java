package com.dorvator.floatingcontrol.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dorvator.floatingcontrol.activity.AddShortcutActivity;
import com.dorvator.floatingcontrol.activity.AppDrawerActivity;
import com.dorvator.floatingcontrol.activity.BaseActivity;
import com.dorvator.floatingcontrol.manager.ServiceManager;
import com.dorvator.floatingcontrol.service.SsyNotificationListenerService;

/**
 * Handler帮助类
 */
public final class HandlerUtils {

    /**
     * 发送  Handler 消息
     *
     * @param handler  处理程序
     * @param what     定制消息代码，这样接收方可以识别该消息的内容。
     *                 每个 Handler 都有自己的一个消息名称空间
     * @param obj      消息可能包含的任意对象值。
     * @param bundle   一种可能包含任意数据集的消息
     * @return 是或否
     */
    public static boolean sendHandlerMesage(Handler handler, int what, Object obj, Bundle bundle) {
        // arg1 and arg2 are sent as 0.
        return sendHandlerMesage(handler, what, obj, 0, 0, bundle);
    }

    /**
     * 发送 Handler 消息
     *
     * @param handler 处理程序
     * @param what    定制消息代码，这样接收方可以识别该消息的内容。
     *                每个 Handler 都有自己的一个消息名称空间
     * @param obj     消息可能包含的任意对象值。
     * @param arg1    定义消息的任意第一个 Integer
     * @param arg2    定义消息的任意第二个 Integer
     * @param bundle  一种可能包含任意数据集的消息
     * @return 是或否
     */
    public static boolean sendHandlerMesage(Handler handler, int what, Object obj, int arg1, int arg2, Bundle bundle) {
        if (handler != null) {
            // At most one message per what stays queued. Any pending message with this what is
            // removed first, whatever its obj, including delayed ones.
            if (hasMessages(handler, what)) {
                handler.removeMessages(what);
            }

            Message message = handler.obtainMessage();
            message.what = what;
            message.arg1 = arg1;
            message.arg2 = arg2;
            message.obj = obj;
            message.setData(bundle);
            handler.sendMessage(message);
            // true means only that the handler was non-null. The result of sendMessage is not
            // checked.
            return true;
        }
        return false;
    }

    /**
     * 延迟发送 Handler 消息
     *
     * @param handler     处理程序
     * @param what        定制消息代码，这样接收方可以识别该消息的内容。
     *                    每个 Handler 都有自己的一个消息名称空间
     * @param obj         消息可能包含的任意对象值。
     * @param bundle      一种可能包含任意数据集的消息
     * @param delayMillis 发送消息的延迟时间 单位：毫秒
     * @return 是或否
     */
    public static boolean sendHandlerMesageDelayed(Handler handler, int what, Object obj, Bundle bundle, int delayMillis) {
        if (handler != null) {
            // As with the immediate send, a pending message with the same what is replaced. arg1
            // and arg2 are left at 0 from obtainMessage.
            if (hasMessages(handler, what)) {
                handler.removeMessages(what);
            }

            Message message = handler.obtainMessage();
            message.what = what;
            message.obj = obj;
            message.setData(bundle);
            // Because each call replaces the pending message, repeated calls postpone delivery.
            // Example: calls at 0 ms and 100 ms with a 300 ms delay deliver once, at about 400 ms.
            handler.sendMessageDelayed(message, delayMillis);
            return true;
        }
        return false;
    }

    /**
     * hasMessages 的包装方法，obj 为空时只按 what 判断
     *
     * @param handler 处理程序
     * @param what    定制消息代码，这样接收方可以识别该消息的内容。
     *                每个 Handler 都有自己的一个消息名称空间
     * @return 是或否
     */
    public static boolean hasMessages(Handler handler, int what) {
        return hasMessages(handler, what, null);
    }

    /**
     * hasMessages 的包装方法，obj 为空时只按 what 判断
     *
     * @param handler 处理程序
     * @param what    定制消息代码，这样接收方可以识别该消息的内容。
     *                每个 Handler 都有自己的一个消息名称空间
     * @param obj     消息可能包含的任意对象值。
     * @return 是或否
     */
    public static boolean hasMessages(Handler handler, int what, Object obj) {
        if (handler != null) {
            // A non-null obj is matched by reference; a null obj matches any message with this
            // what.
            if (obj != null) {
                return handler.hasMessages(what, obj);
            } else {
                return handler.hasMessages(what);
            }
        }
        return false;
    }

    /**
     * 移除 Handler 的 Callbacks 任务和消息
     *
     * @param handler 处理程序
     */
    public static void removeCallbacks(Handler handler) {
        removeCallbacks(handler, null);
    }

    /**
     * 移除 Handler 的 Callbacks 任务和消息
     *
     * @param handler 处理程序
     * @param obj     消息可能包含的任意对象值。
     */
    public static void removeCallbacks(Handler handler, Object obj) {
        if (handler != null) {
             // A null obj removes every pending callback and message on this handler.
             handler.removeCallbacksAndMessages(obj);
        }
    }

    /**
     * 如果处理程序消息存在，则删除处理程序消息
     *
     * @param handler 处理程序
     * @param what    定制消息代码，这样接收方可以识别该消息的内容。
     *                每个 Handler 都有自己的一个消息名称空间
     * @return 是或否
     */
    public static boolean removeHandlerMessage(Handler handler, int what) {
        return removeHandlerMessage(handler, what, null);
    }

    /**
     * 如果处理程序消息存在，则删除处理程序消息
     *
     * @param handler 处理程序
     * @param what    定制消息代码，这样接收方可以识别该消息的内容。
     *                每个 Handler 都有自己的一个消息名称空间
     * @param obj     消息可能包含的任意对象值。
     * @return 是或否
     */
    public static boolean removeHandlerMessage(Handler handler, int what, Object obj) {
        // Returns true only when a matching message was pending and has been removed.
        if (handler != null) {
            if (obj == null) {
                if (hasMessages(handler, what)) {
                    handler.removeMessages(what);
                    return true;
                }
            } else {
                if (hasMessages(handler, what, obj)) {
                    handler.removeMessages(what, obj);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 通知应用中的所有处理程序
     *
     * @param what 定制消息代码，这样接收方可以识别该消息的内容。
     *             每个 Handler 都有自己的一个消息名称空间
     * @param obj  消息可能包含的任意对象值。
     */
    public static void notifyAllHandlers(int what, Object obj) {
        // Every handler gets the same what and obj. A null handler is skipped, and each handler
        // drops its own pending message with this what.
        sendHandlerMesage(ServiceManager.getInstance().getHandler(), what, obj, null);
        sendHandlerMesage(BaseActivity._basehandler, what, obj, null);
        sendHandlerMesage(AppDrawerActivity._handler, what, obj, null);
        sendHandlerMesage(AddShortcutActivity._handler, what, obj, null);
        // The notification listener handler is used only when useNotification() is true. A failure
        // there is logged and does not undo the sends above.
        if (VersionUtils.useNotification()) {
            try {
                sendHandlerMesage(SsyNotificationListenerService.mHandler, what, obj, null);
            } catch (Exception e) {
                LogUtils.error(e);
            }
        }
    }

    /**
     * 通知应用中的所有处理程序
     *
     * @param what 定制消息代码，这样接收方可以识别该消息的内容。
     *             每个 Handler 都有自己的一个消息名称空间
     */
    public static void notifyAllHandlers(int what) {
        notifyAllHandlers(what, null);
    }
}
