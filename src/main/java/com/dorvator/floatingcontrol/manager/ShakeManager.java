/*
 * Holds the current shake mode, which sets the shake listener threshold in MovementManager, and
 * tracks a 30-day grace period that starts at the "initialDate" preference, stored as a
 * yyyyMMdd_HHmmss string. The remaining-time methods split the time left into days, leftover hours
 * and leftover minutes. When the period ends with no paid flag, the settings are exported to the
 * Downloads folder and the widget is hidden. Dialogs and notifications go through the Service
 * passed to initialize, so initialize must run before any method that uses the service.
 */
package com.dorvator.floatingcontrol.manager;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.text.TextUtils;

import com.dorvator.floatingcontrol.AppConstants;
import com.dorvator.floatingcontrol.R;
import com.dorvator.floatingcontrol.activity.InvisibleActivity;
import com.dorvator.floatingcontrol.utils.IntentUtils;
import com.dorvator.floatingcontrol.utils.LaunchUtils;
import com.dorvator.floatingcontrol.utils.LogUtils;
import com.dorvator.floatingcontrol.utils.NotificationHelper;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * 흔들기 관리자
 */
public final class ShakeManager {
    /**
     * NONE turns the shake listener off, TEST uses a caller-supplied threshold, and SHOW and FLASH
     * use the stored intensity setting.
     */
    public enum SHAKE_TYPE { NONE, TEST, SHOW, FLASH };

    /**
     * Stays null until initialize or setShakeType runs.
     */
    private SHAKE_TYPE shakeType = null;
    /**
     * Static, so the flag is shared across the process rather than kept per instance.
     */
    private static boolean showNotiDialog;

    // singleton
    private static ShakeManager instance = null;

    private static Service service = null;

    public static ShakeManager getInstance() {
        if (instance == null) {
            instance = new ShakeManager();
        }
        return instance;
    }

    public void initialize(Service service) {
        ShakeManager.service = service;
        setShakeType(SHAKE_TYPE.NONE);
    }

    public synchronized void setShakeType(SHAKE_TYPE type) {
        setShakeType(type, 0);
    }

    public SHAKE_TYPE getShakeType() {
        return shakeType;
    }

    /**
     * The type must not be null, because a switch on a null enum throws NullPointerException. NONE
     * sends -1, TEST sends value, and SHOW and FLASH send the saved intensity, which defaults to 3
     * when unset.
     */
    public void setShakeType(SHAKE_TYPE type, int value) {
        shakeType = type;
        LogUtils.error("typee : " + shakeType);
        switch (shakeType) {
            case NONE:
                MovementManager.getInstance().updateShakeListenerState(-1);
                break;
            case TEST:
                MovementManager.getInstance().updateShakeListenerState(value);
                break;
            case SHOW:
            case FLASH:
                MovementManager.getInstance().updateShakeListenerState(AppPreferences.getInstance().getInt(AppPreferences.KEY_SETTING_SHAKE_INTENSITY, 3));
                break;
        }
    }

    public boolean shouldShowNotiDialog() {
        return showNotiDialog;
    }

    public void setShowNotiDialog(boolean showNotiDialog) {
        ShakeManager.showNotiDialog = showNotiDialog;
    }

    public void cleanUp(boolean anyway) {
    }

    /**
     * Returns whole days left until initialDate plus 30 days. The float division is truncated
     * toward zero by the int cast, so 29.9 days left gives 29. The result is negative once the
     * period has passed. A missing or unparsable initialDate gives 0.
     */
    public int getGraceDate(Date date) {
        String initialDateStr = AppPreferences.getInstance().getString("initialDate");
        if (TextUtils.isEmpty(initialDateStr)) {
            return 0;
        }

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
            Date initialDate = sdf.parse(initialDateStr);
            Calendar cal = Calendar.getInstance();
            cal.setTime(initialDate);
            cal.add(Calendar.DATE, 30);

            Calendar curCal = Calendar.getInstance();
            curCal.setTime(date);

            long diff = cal.getTimeInMillis() - curCal.getTimeInMillis();
            return (int)(diff / (1000*60*60*24f));
        } catch (Exception e) {
            LogUtils.error(e);
        }
        return 0;
    }

    /**
     * Returns the hours left over after whole days. For 2 days 5 hours 40 minutes remaining,
     * toDays gives 2 and toHours gives 53, so the result is 53 - 48 = 5.
     */
    public int getGraceHour(Date date) {
        String initialDateStr = AppPreferences.getInstance().getString("initialDate");
        if (TextUtils.isEmpty(initialDateStr)) {
            return 0;
        }

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
            Date initialDate = sdf.parse(initialDateStr);
            Calendar cal = Calendar.getInstance();
            cal.setTime(initialDate);
            cal.add(Calendar.DATE, 30);

            Calendar curCal = Calendar.getInstance();
            curCal.setTime(date);

            long diff = cal.getTimeInMillis() - curCal.getTimeInMillis();
            long dateValue = TimeUnit.MILLISECONDS.toDays(diff);
            long hourValue = TimeUnit.MILLISECONDS.toHours(diff);
            return (int) (hourValue - dateValue * 24);
        } catch (Exception e) {
            LogUtils.error(e);
        }
        return 0;
    }

    /**
     * Returns the minutes left over after whole hours. For 53 hours 40 minutes remaining,
     * toMinutes gives 3220 and toHours gives 53, so the result is 3220 - 3180 = 40.
     */
    public int getGraceMinutes(Date date) {
        String initialDateStr = AppPreferences.getInstance().getString("initialDate");
        if (TextUtils.isEmpty(initialDateStr)) {
            return 0;
        }

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
            Date initialDate = sdf.parse(initialDateStr);
            Calendar cal = Calendar.getInstance();
            cal.setTime(initialDate);
            cal.add(Calendar.DATE, 30);

            Calendar curCal = Calendar.getInstance();
            curCal.setTime(date);

            long diff = cal.getTimeInMillis() - curCal.getTimeInMillis();
            long hourValue = TimeUnit.MILLISECONDS.toHours(diff);
            long minuteValue = TimeUnit.MILLISECONDS.toMinutes(diff);
            return (int) (minuteValue - hourValue * 60);
        } catch (Exception e) {
            LogUtils.error(e);
        }
        return 0;
    }

    /**
     * Builds the backup path Downloads/AUTO_SAVED_<timestamp>.pref.
     */
    public void saveLastPrefAndHide() {
        String downloadPath = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DOWNLOADS;
        String name = "AUTO_SAVED_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()) + ".pref";
        String savedPath = downloadPath + File.separator + name;

        // The path is stored before the export is attempted, so showGraceOverDialog can quote it
        // even if the export fails.
        AppPreferences.getInstance().putString(AppPreferences.KEY_SETTING_AUTO_BACKUP_ON_GRACE, savedPath);

        // The initialDate is cleared and the saved file is re-imported only when the export
        // succeeds.
        if (AppPreferences.getInstance().exportPreference(false, downloadPath, name)) {
            AppPreferences.getInstance().putString("initialDate", "");
            AppPreferences.getInstance().importPreference(service, savedPath);
        }

        WidgetManager.getInstance().setVisibility(false);

        String msg = service.getString(R.string.msg_widget_free_over_ticker);
        // FLAG_CANCEL_CURRENT cancels any earlier pending intent with request code 200 and
        // replaces it with this one.
        PendingIntent pendingIntent = PendingIntent.getActivity(service, 200, IntentUtils.getAppearIntent(service), PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationHelper.showOneshotnotification(service, msg, pendingIntent);
    }

    /**
     * 만료일이 초과되었는지 확인
     *
     * @return 만료일 초과 여부
     */
    public boolean isGraceOver() {
        // With subscriptions disabled, the period never expires. A missing or unparsable
        // initialDate counts as expired. Otherwise the period ends once the current time is past
        // initialDate plus 30 days.
        if (!AppConstants.USE_SUBSCRIPTION) {
            return false;
        }
        String initialDateStr = AppPreferences.getInstance().getString("initialDate");
        if (TextUtils.isEmpty(initialDateStr)) {
            return true;
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        try {
            Date initialDate = sdf.parse(initialDateStr);
            Calendar initialCal = Calendar.getInstance();
            initialCal.setTime(initialDate);

            Calendar expiredCal = Calendar.getInstance();
            expiredCal.setTime(initialDate);
            expiredCal.add(Calendar.DATE, 30);

            Calendar today = Calendar.getInstance();
            return today.after(expiredCal);
        } catch (Exception e) {
            LogUtils.error(e);
        }
        return true;
    }

    /**
     * A successful parse is not enough. Formatting the parsed date again must reproduce the input
     * exactly, which rejects lenient roll-overs such as a 13th month and any trailing characters
     * that parse ignores. A ParseException yields false.
     */
    public boolean isValidFormat(String format, String value) {
        Date date = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
            date = sdf.parse(value);
            if (!value.equals(sdf.format(date))) {
                date = null;
            }
        } catch (ParseException ex) {
        }
        return date != null;
    }

    public synchronized void saveInitialDate(String prefDateStr, boolean upload) {
        if (!AppConstants.USE_SUBSCRIPTION) {
            return;
        }
        // An empty string triggers the backup and hide only when an initialDate key is stored and
        // the paid flag is false. The check compares against null, so a stored empty string still
        // counts as present.
        if ("".equals(prefDateStr)) {
            if (AppPreferences.getInstance().getString("initialDate", null) != null) {
                if (!AppPreferences.getInstance().getBoolean(AppPreferences.KEY_ETC_PAID_ROWS)) {
                    saveLastPrefAndHide();
                }
            }
        } else if (isValidFormat("yyyyMMdd_HHmmss", prefDateStr)) {
            if (!prefDateStr.equals(AppPreferences.getInstance().getString("initialDate"))) {
                AppPreferences.getInstance().putString("initialDate", prefDateStr);
                if (upload) {
                    CloudPrefManager.getInstance().uploadGraceDate(prefDateStr);
                }
                LogUtils.error("saved");
                // The grace notification is skipped while a notification dialog is pending, or
                // when initialize has not yet set the service.
                if (!shouldShowNotiDialog() && service != null) {
                    NotificationHelper.showGraceOneshotNotification(service);
                }
            }
        }
    }

    /**
     * leftDate is inserted into the message string. On dismissal the grace notification is shown
     * again, unless the period has expired by then.
     */
    public void showSubscriptionNotificationDialog(int leftDate) {
        Intent dialogIntent = InvisibleActivity.getInvisibleActivityIntent(service, InvisibleActivity.MODE.DIALOG_MSG.getValue(), String.format(Locale.getDefault(), service.getString(R.string.msg_widget_changed_to_subscription), leftDate), service.getString(R.string.label_ok), null, new InvisibleActivity.DialogListener() {
            @Override
            public void onPositive(InvisibleActivity activity) {
            }

            @Override
            public void onNegative(InvisibleActivity activity) {
            }

            @Override
            public void onDismiss(InvisibleActivity activity) {
                if (!getInstance().isGraceOver()) {
                    NotificationHelper.showGraceOneshotNotification(service);
                }
            }
        });
        IntentUtils.launchIntentWithFlags(service, dialogIntent, false);
        // The flag is cleared right after the dialog is launched, not when it is dismissed.
        getInstance().setShowNotiDialog(false);
    }

    /**
     * Removes the stored initialDate and blocks clicks. The message includes the backup path that
     * saveLastPrefAndHide recorded. Dismissing the dialog restarts the service.
     */
    public void showGraceOverDialog() {
        AppPreferences.getInstance().removeKey("initialDate");
        MovementManager.getInstance().setPreventClick(true);

        Intent dialogIntent = InvisibleActivity.getInvisibleActivityIntent(service, InvisibleActivity.MODE.DIALOG_MSG.getValue(), String.format(Locale.getDefault(), service.getString(R.string.msg_widget_free_over), AppPreferences.getInstance().getString(AppPreferences.KEY_SETTING_AUTO_BACKUP_ON_GRACE)), service.getString(R.string.label_ok), null, new InvisibleActivity.DialogListener() {
            @Override
            public void onPositive(InvisibleActivity activity) {
            }

            @Override
            public void onNegative(InvisibleActivity activity) {
            }

            @Override
            public void onDismiss(InvisibleActivity activity) {
                LaunchUtils.restartService(service);
            }
        });
        IntentUtils.launchIntentWithFlags(service, dialogIntent, false);
    }
}
