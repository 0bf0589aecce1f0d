/*
 * Distinguishes single from double clicks on a view by delaying the single-click report. A first
 * click posts message 0x00 carrying the view, timed for DOUBLE_CLICK_INTERVAL. A second click on
 * the same view before then removes that message and reports a double click. Otherwise the handler
 * reports the single click when the delay ends.
 */
package com.dorvator.floatingcontrol.view;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.dorvator.floatingcontrol.AppConstants;

public abstract class DoubleClickListener implements View.OnClickListener {
    private Handler handler;

    public DoubleClickListener() {
        handler = new Handler(new Handler.Callback() {
            public boolean handleMessage(Message msg) {
                if (msg.what == 0x00) {
                    View v = msg.obj == null ? null : (View) msg.obj;

                    if (v != null)
                        DoubleClickListener.this.onSingleClick(v);
                }

                return false;
            }

        });
    }

    @Override
    public void onClick(View v) {
        if (handler == null)
            return;

        // The view is the message token, so each view sharing this listener is timed on its own.
        if (handler.hasMessages(0x00, v)) {
            handler.removeMessages(0x00, v);

            // Double click
            onDoubleClick(v);
        } else {
            // Single click
            Message msg = handler.obtainMessage();
            msg.what = 0x00;
            msg.obj = v;

            handler.sendMessageDelayed(msg, AppConstants.DOUBLE_CLICK_INTERVAL);
        }
    }

    public abstract void onSingleClick(View v);

    public abstract void onDoubleClick(View v);

}
