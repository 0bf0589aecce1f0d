/*
 * Tracks a 30-day free period that starts at the timestamp stored under the "initialDate"
 * preference in yyyyMMdd_HHmmss form. saveInitialDate records a new start, or ends the period when
 * given an empty string. The getGrace methods split the time left into whole days, leftover hours
 * and leftover minutes, and isGraceOver compares the current time with the end. Ending the period
 * exports the preferences to a file in Downloads, hides the widget and posts a notification;
 * showGraceOverDialog shows that file's path and restarts the service. When
 * AppConstants.USE_SUBSCRIPTION is false, isGraceOver reports not over and saveInitialDate does
 * nothing.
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

public final class GraceManager {
    private static Service service;

    private static GraceManager _instance;

    /**
     * Set by callers to suppress the grace notification in saveInitialDate.
     * showSubscriptionNotificationDialog clears it after launching its dialog.
     */
    private static boolean showNotiDialog = false;

    public final boolean shouldShowNotiDialog() {
        return showNotiDialog;
    }

    public final void setShowNotiDialog(boolean _show) {
        showNotiDialog = _show;
    }

    /**
     * Whole days left: the initial date plus 30 days, minus currentDate, truncated toward zero. A
     * start 10 days 4 hours ago leaves 19 days 20 hours and returns 19. An end 5 hours in the past
     * gives -5 hours and returns 0, the same as a missing or unparsable date.
     */
    public final int getGraceDate(Date currentDate) {
        String loadInitialDate = AppPreferences.getInstance().getString("initialDate");
        if (TextUtils.isEmpty(loadInitialDate)) {
            return 0;
        }
        long diff;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        Date date = null;
        try {
            date = sdf.parse(loadInitialDate);

            Calendar loaded = Calendar.getInstance();
            loaded.setTime(date);
            // Calendar.add moves by calendar days, so a daylight-saving change inside the period
            // keeps the wall-clock time rather than adding exactly 720 hours.
            loaded.add(Calendar.DATE, 30);

            Calendar cal = Calendar.getInstance();
            cal.setTime(currentDate);

            long milSecLoad = loaded.getTimeInMillis();
            long milSecCurrent = cal.getTimeInMillis();

            diff = milSecLoad - milSecCurrent;

            int resultDiff = (int) TimeUnit.MILLISECONDS.toDays(diff);
            return resultDiff;
        } catch (Exception e) {
            LogUtils.error(e);
        }
        return 0;
    }

    public final int getGraceHour(Date currentDate) {
        String loadInitialDate = AppPreferences.getInstance().getString("initialDate");
        if (TextUtils.isEmpty(loadInitialDate)) {
            return 0;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        Date date = null;
        try {
            date = sdf.parse(loadInitialDate);

            Calendar loaded = Calendar.getInstance();
            loaded.setTime(date);
            loaded.add(Calendar.DATE, 30);

            Calendar cal = Calendar.getInstance();
            cal.setTime(currentDate);


            long milSecLoad = loaded.getTimeInMillis();
            long milSecCurrent = cal.getTimeInMillis();

            long diff = milSecLoad - milSecCurrent;

            long resultDiffDay = TimeUnit.MILLISECONDS.toDays(diff);
            long diffHour = TimeUnit.MILLISECONDS.toHours(diff);

            // Hours left after whole days: with 19 days 20 hours 30 minutes left, toHours is 476
            // and 476 - 19 * 24 = 20. Once the end has passed the difference is negative, so the
            // result is zero or negative.
            return (int)(diffHour - resultDiffDay * 24);

        } catch (Exception e) {
            LogUtils.error(e);
        }
        return 0;
    }

    public final int getGraceMinutes(Date currentDate) {
        String loadInitialDate = AppPreferences.getInstance().getString("initialDate");
        if (TextUtils.isEmpty(loadInitialDate)) {
            return 0;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        Date date = null;
        try {
            date = sdf.parse(loadInitialDate);

            Calendar loaded = Calendar.getInstance();
            loaded.setTime(date);
            loaded.add(Calendar.DATE, 30);

            Calendar cal = Calendar.getInstance();
            cal.setTime(currentDate);

            long milSecLoad = loaded.getTimeInMillis();
            long milSecCurrent = cal.getTimeInMillis();

            long diff = milSecLoad - milSecCurrent;

            long resultDiffHour = TimeUnit.MILLISECONDS.toHours(diff);
            long diffMinutes = TimeUnit.MILLISECONDS.toMinutes(diff);
            // Minutes left after whole hours: 476 hours 30 minutes gives 28590 - 476 * 60 = 30.
            return (int)(diffMinutes - resultDiffHour * 60);

        } catch (Exception e) {
            LogUtils.error(e);
        }
        return 0;
    }

    public final void saveLastPrefAndHide() {
        String subFolder = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DOWNLOADS;
        String fileName = "AUTO_SAVED_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()) + ".pref";
        String path = subFolder + File.separator + fileName;

        // The path is stored before exporting so that showGraceOverDialog can show it. It is
        // stored even if the export then fails.
        AppPreferences.getInstance().putString(AppPreferences.KEY_SETTING_AUTO_BACKUP_ON_GRACE, path);
        // Only a successful export clears the start date and loads the exported file back through
        // importPreference.
        if (AppPreferences.getInstance().exportPreference(false, subFolder, fileName)) {

            // clear the grace start date
            AppPreferences.getInstance().putString("initialDate", "");

            AppPreferences.getInstance().importPreference(service, path);
        }

        // Hiding and the notification happen whether or not the export worked. Request code 200
        // with FLAG_CANCEL_CURRENT replaces any earlier matching PendingIntent.
        WidgetManager.getInstance().setVisibility(false);

        String message = service.getString(R.string.msg_widget_free_over_ticker);

        PendingIntent resultPendingIntent = PendingIntent.getActivity(service, 200, IntentUtils.getAppearIntent(service), PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationHelper.showOneshotnotification(service, message, resultPendingIntent);
    }

    public final boolean isGraceOver() {
        if (!AppConstants.USE_SUBSCRIPTION) {
            return false;
        }

        String date = AppPreferences.getInstance().getString("initialDate");
        // A missing or empty start date counts as over, and so does one that cannot be parsed.
        if (TextUtils.isEmpty(date)) {
            return true;
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        try {
            Date d = sdf.parse(date);
            Calendar current = Calendar.getInstance();
            Calendar limit = Calendar.getInstance();
            current.setTime(d);
            limit.setTime(d);
            limit.add(Calendar.DATE, 30);

            // The current time is compared with start plus 30 days; only the limit calendar takes
            // part in the comparison.
            Calendar compareNow = Calendar.getInstance();
            return compareNow.after(limit);
        } catch (Exception e) {
            LogUtils.error(e);
        }
        return true;
    }

    public final boolean isValidFormat(String format, String value) {
        Date date = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
            date = sdf.parse(value);
            // Parsing is lenient, so the value is formatted back and compared with the input.
            // Month 13 rolls into the next year and formats differently, and parse ignores text
            // after a valid timestamp, so both cases are rejected.
            if (!value.equals(sdf.format(date))) {
                date = null;
            }
        } catch (ParseException ex) {
        }
        return date != null;
    }

    public final synchronized void saveInitialDate(String newDate, boolean internal) {
        if (!AppConstants.USE_SUBSCRIPTION) {
            return;
        }

        // An empty date ends the grace period, but only when a date is stored and paid rows are
        // not enabled.
        if ("".equals(newDate)) {
            if (AppPreferences.getInstance().getString("initialDate", null) != null) {
                // nothing to do when paid rows are in use
                if (AppPreferences.getInstance().getBoolean(AppPreferences.KEY_ETC_PAID_ROWS)) {
                    return;
                }
                // pref save
                saveLastPrefAndHide();
            }
        } else {
            // Strings in any other format are ignored without a log. Saving the date already
            // stored returns early, so no upload or notification repeats.
            if (isValidFormat("yyyyMMdd_HHmmss", newDate)) {
                if (newDate.equals(AppPreferences.getInstance().getString("initialDate"))) {
                    return;
                }
                AppPreferences.getInstance().putString("initialDate", newDate);
                // Only internal saves are sent on to CloudPrefManager.
                if (internal) {
                    CloudPrefManager.getInstance().uploadGraceDate(newDate);
                }

                LogUtils.error("saved");

                // The notification is skipped while the dialog flag is set, and before initialize
                // has set the service.
                if (!shouldShowNotiDialog() && service != null) {
                    NotificationHelper.showGraceOneshotNotification(service);
                }
            }
        }
    }

    /**
     * grace fills the number slot of the message. Dismissing re-posts the grace notification only
     * while the period is still running. The flag is cleared right after the launch request, not
     * when the dialog closes.
     */
    public final void showSubscriptionNotificationDialog(int grace) {
        Intent invisibleActivityIntent = InvisibleActivity.getInvisibleActivityIntent(service, InvisibleActivity.MODE.DIALOG_MSG.getValue(),
                String.format(Locale.getDefault(), service.getString(R.string.msg_widget_changed_to_subscription), grace),
                service.getString(R.string.label_ok), null, new InvisibleActivity.DialogListener() {
                    @Override
                    public void onDismiss(InvisibleActivity activity) {
                        if (!GraceManager.getInstance().isGraceOver()) {
                            NotificationHelper.showGraceOneshotNotification(service);
                        }
                    }

                    @Override
                    public void onPositive(InvisibleActivity activity) {
                    }

                    @Override
                    public void onNegative(InvisibleActivity activity) {
                    }
                });

        IntentUtils.launchIntentWithFlags(service, invisibleActivityIntent, false);
        getInstance().setShowNotiDialog(false);
    }

    public final void showGraceOverDialog() {
        // wipe out grace date
        AppPreferences.getInstance().removeKey("initialDate");

        // Click prevention is switched on before the dialog opens, and dismissing the dialog
        // restarts the service.
        MovementManager.getInstance().setPreventClick(true);
        Intent invisibleActivityIntent = InvisibleActivity.getInvisibleActivityIntent(service, InvisibleActivity.MODE.DIALOG_MSG.getValue(),
                String.format(Locale.getDefault(), service.getString(R.string.msg_widget_free_over), AppPreferences.getInstance().getString(AppPreferences.KEY_SETTING_AUTO_BACKUP_ON_GRACE)),
                service.getString(R.string.label_ok), null, new InvisibleActivity.DialogListener() {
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

        IntentUtils.launchIntentWithFlags(service, invisibleActivityIntent, false);
    }

    public static GraceManager getInstance() {
        if(_instance == null) {
            _instance = new GraceManager();
        }
        return _instance;
    }

    public final void cleanUp(boolean onlyResetUI) {

    }

    /**
     * Must run before the dialog, notification and export methods, which read strings and build
     * intents from this Service.
     */
    public void initialize(Service serv) {
        service = serv;
    }
}
