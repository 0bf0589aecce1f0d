/*
 * Shows each push message that has a notification part as a one-shot notification that opens the
 * message screen. Messages with only a data payload are just logged. Literal backslash-n pairs in
 * the body become real line breaks before display.
 */
package com.dorvator.floatingcontrol.service;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dorvator.floatingcontrol.manager.ServiceManager;
import com.dorvator.floatingcontrol.utils.IntentUtils;
import com.dorvator.floatingcontrol.utils.LogUtils;
import com.dorvator.floatingcontrol.utils.NotificationHelper;

public class SsyFirebaseMessagingService extends FirebaseMessagingService {

    public static final String TAG = "SsyFirebaseMessagingService ";
    
    public static Handler mHandler;
    
   @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
	String msg = "";
        if (remoteMessage.getData().size() > 0) {
            LogUtils.error("---- Message data payload: " + remoteMessage.getData());	
        }

        if (remoteMessage.getNotification() != null) {
	    msg = remoteMessage.getNotification().getBody();
	    msg = convertNewlines(msg);

            LogUtils.error("--------Message Notification Body: " + msg);
	    
	    // Request code ONESHOT_SERVER_REQUEST_CODE with FLAG_CANCEL_CURRENT replaces any earlier pending intent for it, so
	    // the notification opens the latest message.
	    PendingIntent pendingIntent = PendingIntent.getActivity(this, NotificationHelper.ONESHOT_SERVER_REQUEST_CODE, IntentUtils.getMsgIntent(this, msg).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
                 PendingIntent.FLAG_CANCEL_CURRENT);

	    // The running floating service serves as the context when available; otherwise this
	    // messaging service does.
	    NotificationHelper.showOneshotnotification((ServiceManager.getInstance().isServiceRunning()) ? ServiceManager.getInstance().getService() : this, msg, pendingIntent, true);        
        }
    }
    
    // Turns literal "\n" sequences from the message body into real line breaks. A message
    // without a body gives "".
    private static String convertNewlines(String msg) {
	String converted = "";
	// Each pass appends the text before the first backslash-n pair plus a real newline, then
	// continues after the pair. For example, the body a\nb gives a, a newline, then b appended
	// after the loop.
	while (msg != null && msg.contains("\\n")) {
	    int start = msg.indexOf("\\n");
	    converted = converted + msg.substring(0, start) + "\n";
	    msg = msg.substring(start + 2);
	}
	
	if (!TextUtils.isEmpty(msg)) {
	    converted = converted + msg;
	}
	
	return converted;
    }
}
