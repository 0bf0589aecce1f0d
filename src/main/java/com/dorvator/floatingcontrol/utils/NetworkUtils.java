/*
 * Network helpers that read everything through the application context: one shows a long toast
 * saying there is no network, the other reports whether an active network exists and is connected.
 */
package com.dorvator.floatingcontrol.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dorvator.floatingcontrol.R;
import com.dorvator.floatingcontrol.application.MainApplication;

/**
 * network 관련 util function 모음
 */
public final class NetworkUtils {

    /**
     * show network toast
     */
    public static void showNetworkToast() {
        ToastUtils.showToastLong(MainApplication.getContext(), MainApplication.getContext().getString(R.string.msg_toast_no_network));
    }

    /**
     * network 연결상태 반환
     * @return network 연결상태
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) MainApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, so the null check must come
        // first; a network that is present but not connected still gives false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

}
