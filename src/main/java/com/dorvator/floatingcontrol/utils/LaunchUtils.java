/*
 * Starts the screens and system actions behind the floating widget's buttons and settings.
 * checkPermission and hasPermission decide whether a feature may run, and show a prompt when it
 * may not. The single-tap and double-tap handlers map each WidgetButtons value to an action: home,
 * recents, dialer, SMS, ringer or mute changes, settings or the camera. launchDefaultApp reads the
 * package stored in AppPreferences for the dial or SMS button, and falls back to a chooser or a
 * system intent when that package cannot be launched. Most of the helpers that start an activity
 * for a result then post MSG_FOLD to the ServiceManager handler.
 */
package com.dorvator.floatingcontrol.utils;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dorvator.floatingcontrol.R;
import com.dorvator.floatingcontrol.AppConstants;
import com.dorvator.floatingcontrol.activity.AddShortcutActivity;
import com.dorvator.floatingcontrol.activity.AppDrawerActivity;
import com.dorvator.floatingcontrol.activity.InvisibleActivity;
import com.dorvator.floatingcontrol.activity.LicenseActivity;
import com.dorvator.floatingcontrol.activity.ManualActivity;
import com.dorvator.floatingcontrol.activity.preference.SsyPreferenceActivity;
import com.dorvator.floatingcontrol.manager.ServiceManager;
import com.dorvator.floatingcontrol.manager.WidgetManager;
import com.dorvator.floatingcontrol.manager.PrevAppManager;
import com.dorvator.floatingcontrol.manager.AppPreferences;
import com.dorvator.floatingcontrol.manager.BadgeManager;
import com.dorvator.floatingcontrol.manager.FoldManager;
import com.dorvator.floatingcontrol.manager.CameraFlashManager;
import com.dorvator.floatingcontrol.manager.ActivityManager2;
import com.dorvator.floatingcontrol.service.SsyAccessibilityService;
import com.dorvator.floatingcontrol.service.SsyNotificationListenerService;

import java.lang.reflect.Method;
import java.util.ArrayList;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;
import net.rdrei.android.dirchooser.DirectoryChooserConfig;

public final class LaunchUtils {
    /**
     * Request codes passed to startActivityForResult; they must stay distinct so onActivityResult
     * can tell the returning screens apart.
     */
    public static final int REQUEST_SELECT_PIC = 1;
    public static final int REQUEST_USAGE_ACCESS_ENABLE = 2;
    public static final int REQUEST_DO_NOT_DISTURB_ENABLE = 3;
    public static final int REQUEST_DEFAULT_CAMERA = 4;
    public static final int REQUEST_CHOOSE_FILE = 5;
    public static final int REQUEST_CHOOSE_DIR = 6;
    public static final int REQUEST_NOTIFICATION_ACCESS = 7;
    public static final int REQUEST_LOGOUT = 8;

    /**
     * Invoked by checkPermission only when the permission for the requested mode is found to be
     * present; it is never called after a prompt is shown.
     */
    public interface PermissionCallback {
        void onPermissionGranted();
    }

    /**
     * Sets granted to false and prepares a prompt for each mode whose permission is missing; any
     * other mode counts as granted, so its callback runs at once. Usage access prompts through
     * PrevAppManager's dialog, while do-not-disturb and accessibility build an InvisibleActivity
     * intent with a message and Enable/Cancel labels.
     */
    public static void checkPermission(Context context, InvisibleActivity.MODE mode, PermissionCallback callback) {
        boolean granted = true;
        Intent intent = null;
        switch (mode) {
            case DIALOG_USAGE:
                if (!LaunchUtils.hasPermission(context, InvisibleActivity.MODE.DIALOG_USAGE)) {
                    granted = false;
                    PrevAppManager.getInstance().showEnableDialog();
                }
                break;
            case DIALOG_DONOTDISTURB:
                if (!LaunchUtils.hasPermission(context, InvisibleActivity.MODE.DIALOG_DONOTDISTURB)) {
                    granted = false;
                    intent = InvisibleActivity.getInvisibleActivityIntent(context, InvisibleActivity.MODE.DIALOG_DONOTDISTURB.getValue(), context.getString(R.string.msg_widget_enable_do_not_disturb), context.getString(R.string.label_enable), context.getString(R.string.label_cancel));
                }
                break;
            case DIALOG_ACCESSIBILITY:
                // Accessibility is checked against the service directly because hasPermission has
                // no case for it and would report true.
                if (!SsyAccessibilityService.isAccessibilityEnabled(context)) {
                    granted = false;
                    intent = InvisibleActivity.getInvisibleActivityIntent(context, InvisibleActivity.MODE.DIALOG_ACCESSIBILITY.getValue(), context.getString(R.string.msg_widget_enable_accessibility), context.getString(R.string.label_enable), context.getString(R.string.label_cancel));
                }
                break;
            default:
        }

        LogUtils.error("granted : " + granted);

        if (granted) {
            if(callback != null) {
                callback.onPermissionGranted();
            }
        } else {
            // For DIALOG_USAGE the intent stays null, so nothing is launched here and the dialog
            // shown above is the only prompt.
            if (intent != null) {
                IntentUtils.launchIntentWithFlags(context, intent, false);
            }
        }
    }


    /* 필요한 권한이 있음 true, 없음 false 반환 */
    public static boolean hasPermission(Context context, InvisibleActivity.MODE mode) {
        // Modes other than do-not-disturb and usage access fall to the default branch and report
        // true.
        boolean granted = true;
        switch (mode) {
            case DIALOG_DONOTDISTURB:
                // On versions that do not need do-not-disturb rights the result stays true.
                if (VersionUtils.needsDoNotDisturbRights()) {
                    boolean listenerDisabled = !SsyNotificationListenerService.checkNotificationEnabled();
                    NotificationManager notificationManager =
                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    boolean policyAccessMissing = !notificationManager.isNotificationPolicyAccessGranted();
                    // False only when both are missing. For example, a listener that is enabled
                    // with policy access missing gives listenerDisabled false, so granted is true.
                    granted = !(listenerDisabled && policyAccessMissing);
                }
                break;
            case DIALOG_USAGE:
                granted = VersionUtils.hasUsageAccessRight(context);
                break;
            default:
        }
        return granted;
    }

    /**
     * The int values 0, 1 and 2 identify each type when converted from an int. fromInt returns
     * PHONE for any unmatched value, so fromInt(7) gives PHONE.
     */
    public enum DefalutsLaunchType {
        PHONE(0x00), SMS(0x01), CAMERA(0x02);

        private int value;

        private DefalutsLaunchType(int value) {
            this.value = value;
        }

        public final int getValue() {
            return this.value;
        }

        public static DefalutsLaunchType fromInt(int i) {
            for (DefalutsLaunchType type : DefalutsLaunchType.values()) {
                if (type.getValue() == i) {
                    return type;
                }
            }
            return DefalutsLaunchType.PHONE;
        }
    }

    /**
     * Counts the activities that resolve getDefaultsIntent for the type, and returns 0 when
     * IntentUtils returns no list.
     */
    public static int getAppCount(Context context, DefalutsLaunchType type) {
        final ArrayList<ResolveInfo> list = IntentUtils.getIntentListsforIntent(context, getDefaultsIntent(type));
        if (list == null) {
            return 0;
        }
        return list.size();
    }

    /**
     * A button with no case in a launch method reaches that method's default branch and does
     * nothing apart from returning true.
     */
    public enum WidgetButtons {
        APP_DRAWER,
        HOME,
        DIAL,
        RING,
        SETTINGS,
        PREV,
        CAMERA,
        LOCK
    }

    /**
     * Returns true in every case, even when the launch fails or an exception is only logged. For
     * SETTINGS the caller must pass at least one vararg, although that argument may be null.
     */
    public static boolean launchWidgetButtonSingle(Context context, WidgetButtons widgetButtons, String... args) {
        switch (widgetButtons) {
            case APP_DRAWER:
                Intent intent = new Intent(context, AppDrawerActivity.class);
                // Closes the app's tracked activities before the drawer is opened as a single
                // activity.
                ActivityManager2.getInstance().closeAllActivities();
                IntentUtils.addFlagForSingleActivity(intent);
                IntentUtils.launchIntentWithFlags(context, intent, false);
                break;
            case HOME:
                // From Nougat on, home goes through the accessibility service and failures are
                // only logged; older versions start a HOME-category intent instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    try {
                        SsyAccessibilityService.showHome();
                    } catch (Exception e) {
                        LogUtils.error(e);
                    }
                } else {
                    Intent i = new Intent(Intent.ACTION_MAIN);
                    i.addCategory(Intent.CATEGORY_HOME);
                    IntentUtils.launchIntentWithFlags(context, i, false);
                }
                break;
            case DIAL:
                launchDefaultApp(context, DefalutsLaunchType.PHONE);
                break;
            case RING:
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                // Cycles the ringer: normal goes to vibrate, vibrate to silent, and silent back to
                // normal. setRingMode also updates the button icon.
                switch(audioManager.getRingerMode()){
                    case AudioManager.RINGER_MODE_NORMAL:
                        LaunchUtils.setRingMode(context, AudioManager.RINGER_MODE_VIBRATE);
                        break;
                    case AudioManager.RINGER_MODE_SILENT:
                        LaunchUtils.setRingMode(context, AudioManager.RINGER_MODE_NORMAL);
                        break;
                    case AudioManager.RINGER_MODE_VIBRATE:
                        LaunchUtils.setRingMode(context, AudioManager.RINGER_MODE_SILENT);
                        break;
                    default:
                }
                break;
            case SETTINGS:
                String tag = args[0];
                // This reuses the intent variable declared in the APP_DRAWER case, because all
                // cases of a switch share one scope.
                intent = new Intent(context, SsyPreferenceActivity.class);
                IntentUtils.addFlagForSingleActivity(intent);
                if (tag != null) {
                    intent.putExtra(tag, true); // 실행시키면서 특정 프리퍼런스 실행
                }
                IntentUtils.launchIntentWithFlags(context, intent, false);
                break;
            case CAMERA:
                CameraFlashManager.getInstance().launchSelectedCamera(context);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Double-tap counterparts to the single-tap actions: HOME opens recents, DIAL opens SMS, RING
     * toggles media mute and SETTINGS opens system settings. It always returns true.
     */
    public static boolean launchWidgetButtonDouble(Context context, WidgetButtons widgetButtons) {
        switch (widgetButtons) {
            case HOME:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    try {
                        SsyAccessibilityService.showRecents();
                    } catch (Exception e) {
                        LogUtils.error(e);
                        ToastUtils.showToast(context, context.getString(R.string.msg_toast_error_history));
                    }
                } else {
                    // Below Nougat, recents are toggled by reflection. It fetches the "statusbar"
                    // binder from android.os.ServiceManager, loads the interface class named by
                    // its descriptor, and calls asInterface on that class's first public nested
                    // class to get a proxy. It then invokes toggleRecentApps on the proxy. Any
                    // failure in this chain shows the history error toast.
                    try {
                        Class serviceManagerClass = Class.forName("android.os.ServiceManager");
                        Method getService = serviceManagerClass.getMethod(
                                "getService", String.class);
                        IBinder statusBarBinder = (IBinder) getService.invoke(
                                serviceManagerClass, "statusbar");

                        Class statusBarClass = Class.forName(statusBarBinder.getInterfaceDescriptor());

                        Object statusBarObject = statusBarClass.getClasses()[0].getMethod("asInterface",
                                IBinder.class).invoke(null, statusBarBinder);
                        Method toggleRecentApps = statusBarClass.getMethod("toggleRecentApps");
                        toggleRecentApps.setAccessible(true);
                        toggleRecentApps.invoke(statusBarObject);
                    } catch (Exception e) {
                        LogUtils.error(e);
                        ToastUtils.showToast(context, context.getString(R.string.msg_toast_error_history));
                    }
                }
                break;
            case DIAL:
                launchDefaultApp(context, DefalutsLaunchType.SMS);
                break;
            case RING:
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                // Toggles music mute. A volume of 7 is saved to preferences and set to 0, and the
                // next double tap at 0 restores 7. If nothing was saved, the default of 0 leaves
                // the volume at 0.
                int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                int prevVolume = AppPreferences.getInstance().getInt(AppPreferences.KEY_ETC_VOLUME, 0);
                if (currentVolume == 0) { // 묵음 해제
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, prevVolume, AudioManager.FLAG_SHOW_UI);
                } else { // 음소거
                    AppPreferences.getInstance().putInt(AppPreferences.KEY_ETC_VOLUME, currentVolume);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_SHOW_UI);
                }
                break;
            case SETTINGS:
                IntentUtils.launchIntentWithFlags(context, new Intent(Settings.ACTION_SETTINGS), false);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Closes the tracked activities first, so the add-shortcut screen opens on its own with
     * single-activity flags.
     */
    public static void launchAddShortcut(Context context, String packageName) {
        ActivityManager2.getInstance().closeAllActivities();
        final Intent intent = AddShortcutActivity.getAddShortcutIntent(context, packageName);
        IntentUtils.addFlagForSingleActivity(intent);
        IntentUtils.launchIntentWithFlags(context, intent, false);
    }

    public static void launchDragIntent(Context context, String dragPackage, String targetPackage, Activity activity) {
        // An InvisibleActivity that is already showing is switched to drag mode and its dialog
        // reopened, rather than starting a new one. MSG_CLOSE_FOLDER_AND_PREV_LIST_AND_SHRINK_ROWS is sent
        // on both paths.
        if (activity != null && (activity instanceof InvisibleActivity)) {
            CharSequence[] msgs = {context.getString(R.string.label_switch), context.getString(R.string.label_merge)};
            InvisibleActivity invisibleActivity = (InvisibleActivity) activity;
            invisibleActivity.setMode(InvisibleActivity.MODE.DIALOG_DRAG.getValue());
            invisibleActivity.setTags(dragPackage, targetPackage);
            invisibleActivity.reopenOptionDialog(msgs);
        } else {
            // A new InvisibleActivity receives the title and the two package names as extras,
            // whereas an existing one gets the package names through setTags.
            final Intent intent = InvisibleActivity.getInvisibleActivityIntent(context, InvisibleActivity.MODE.DIALOG_DRAG.getValue(), null, context.getString(R.string.label_switch), null, context.getString(R.string.label_merge));
            intent.putExtra(AppConstants.EXTRA_INVISIBLE_MSG_TITLE, context.getString(R.string.label_drag_title));
            intent.putExtra(AppConstants.EXTRA_INVISIBLE_DRAG_TAG, dragPackage);
            intent.putExtra(AppConstants.EXTRA_INVISIBLE_TARGET_TAG, targetPackage);
            IntentUtils.launchIntentWithFlags(context, intent, false);
        }

        HandlerUtils.sendHandlerMesage(ServiceManager.getInstance().getHandler(), AppConstants.MSG_CLOSE_FOLDER_AND_PREV_LIST_AND_SHRINK_ROWS, null, null);
    }

    /**
     * Does nothing until the widget view exists. The icon is set before the ringer change, and on
     * Nougat and above without notification policy access only the icon is updated.
     */
    public static void setRingMode(Context context, int ringMode) {
        if (!WidgetManager.getInstance().isWidgetViewCreated()) {
            return;
        }
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The ring icon is the child at index 1 of btnRing's parent, so the widget layout must
        // keep that child order.
        final ImageView img = (ImageView) ((ViewGroup) WidgetManager.getInstance().getWidgetView().findViewById(R.id.btnRing).getParent()).getChildAt(1);
        switch (ringMode) {
            case AudioManager.RINGER_MODE_NORMAL:
                img.setBackground(UiUtils.getDrawable(context, R.drawable.icon_ring));
                break;
            case AudioManager.RINGER_MODE_SILENT:
                img.setBackground(UiUtils.getDrawable(context, R.drawable.icon_silent));
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                img.setBackground(UiUtils.getDrawable(context, R.drawable.icon_vibrate));
                break;
            default:
        }
        final NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (!VersionUtils.isAboveNougat() || notificationManager.isNotificationPolicyAccessGranted()) {
            audioManager.setRingerMode(ringMode);
        }
    }

    /**
     * Lets the user pick which activity handles image capture; the choice comes back under
     * REQUEST_DEFAULT_CAMERA. MSG_FOLD is posted right after the chooser starts.
     */
    public static void launchCameraChooser(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK_ACTIVITY);
        intent.putExtra(Intent.EXTRA_INTENT, new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null));
        intent.putExtra(Intent.EXTRA_TITLE, activity.getString(R.string.label_intent_choose_default_camera));
        activity.startActivityForResult(intent, REQUEST_DEFAULT_CAMERA);

        HandlerUtils.sendHandlerMesage(ServiceManager.getInstance().getHandler(), AppConstants.MSG_FOLD, null, null);
    }

    /**
     * If the usage-access settings screen cannot be started, the error is logged and a toast is
     * shown; MSG_FOLD is posted either way.
     */
    public static void launchUsageAccessIntent(Activity activity) {
        Intent i = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        try {
            activity.startActivityForResult(i, REQUEST_USAGE_ACCESS_ENABLE);
        } catch (Exception e) {
            LogUtils.error(e);
            ToastUtils.showToast(activity, activity.getResources().getString(R.string.msg_toast_activity_no_access_right));
        }
        HandlerUtils.sendHandlerMesage(ServiceManager.getInstance().getHandler(), AppConstants.MSG_FOLD, null, null);
    }

    /**
     * Behaves like launchUsageAccessIntent but opens the notification policy (do-not-disturb)
     * access screen under its own request code.
     */
    public static void launchDoNotDisturbIntent(Activity activity) {
        Intent i = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
        try {
            activity.startActivityForResult(i, REQUEST_DO_NOT_DISTURB_ENABLE);
        } catch (Exception e) {
            LogUtils.error(e);
            ToastUtils.showToast(activity, activity.getResources().getString(R.string.msg_toast_activity_no_access_right));
        }
        HandlerUtils.sendHandlerMesage(ServiceManager.getInstance().getHandler(), AppConstants.MSG_FOLD, null, null);
    }

    /**
     * Unlike the two methods above, this one does not catch a failure to start the listener
     * settings screen.
     */
    public static void launchNotificationAccessIntent(Activity activity) {
        activity.startActivityForResult(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS), REQUEST_NOTIFICATION_ACCESS);
        HandlerUtils.sendHandlerMesage(ServiceManager.getInstance().getHandler(), AppConstants.MSG_FOLD, null, null);
    }

    /**
     * Below KitKat a GET_CONTENT picker is used, and from KitKat on an OPENABLE document picker;
     * both accept any MIME type and return under REQUEST_CHOOSE_FILE.
     */
    public static void launchPrefImportChooser(Activity activity) {
        Intent i;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            i = new Intent();
            i.setAction(Intent.ACTION_GET_CONTENT);
            i.setType("*/*");
        } else {
            i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
        }
        activity.startActivityForResult(i, REQUEST_CHOOSE_FILE);
        HandlerUtils.sendHandlerMesage(ServiceManager.getInstance().getHandler(), AppConstants.MSG_FOLD, null, null);
    }

    /**
     * Opens the directory chooser at the external storage root and allows read-only folders and a
     * renamable new-folder name. Unlike the other pickers, it posts no MSG_FOLD.
     */
    public static void launchExportDestinationChooser(Activity activity) {
        Intent i = new Intent(activity, DirectoryChooserActivity.class);
        final DirectoryChooserConfig config = DirectoryChooserConfig.builder()
                .newDirectoryName(activity.getString(R.string.label_new_folder))
                .allowReadOnlyDirectory(true)
                .allowNewDirectoryNameModification(true)
                .initialDirectory(Environment.getExternalStorageDirectory().getAbsolutePath())
                .build();
        i.putExtra(DirectoryChooserActivity.EXTRA_CONFIG, config);
        activity.startActivityForResult(i, REQUEST_CHOOSE_DIR);
    }

    /**
     * Picks an image from external media; the result returns under REQUEST_SELECT_PIC.
     */
    public static void launchImageChooser(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "vnd.android.cursor.dir/image");
        activity.startActivityForResult(intent, REQUEST_SELECT_PIC);

        HandlerUtils.sendHandlerMesage(ServiceManager.getInstance().getHandler(), AppConstants.MSG_FOLD, null, null);
    }

    public static void launchLicenseActivity(Activity activity) {
        final Intent intent = new Intent(activity, LicenseActivity.class);
        IntentUtils.launchIntentWithFlags(activity, intent, false);
    }

    /**
     * The flag is passed to ManualActivity under the extra key "first".
     */
    public static void launchManualActivity(Context context, boolean showDeviceSpecificManual) {
        final Intent intent = new Intent(context, ManualActivity.class);
        intent.putExtra("first", showDeviceSpecificManual);
        IntentUtils.launchIntentWithFlags(context, intent, false);
    }

    /**
     * Launches the intent that IntentUtils builds for showing the service.
     */
    public static void showService(Context context) {
        final Intent intent = IntentUtils.getAppearIntent(context);
        IntentUtils.launchIntentWithFlags(context, intent, false);
    }

    /**
     * Launches the restart intent built by IntentUtils.
     */
    public static void restartService(Context context) {
        final Intent intent = IntentUtils.getRestartIntent(context);
        IntentUtils.launchIntentWithFlags(context, intent, false);
    }

    /**
     * A null preference key returns false. A stored package that can be launched is started
     * directly, with an auto-fold first if the fold-on-launch setting is on. Otherwise the stored
     * value is cleared and either a chooser or the system intent is used. The result is whether
     * something was launched or a chooser was shown.
     */
    private static boolean launchDefaultApp(Context context, DefalutsLaunchType launchType) {
        String key = AppPreferences.getInstance().getDefaultAppKey(launchType);
        if (key == null) {
            return false;
        }
        final String packageName = AppPreferences.getInstance().getString(key);

        if (!TextUtils.isEmpty(packageName) && ApplicationUtils.isLaunchablePackage(context, packageName)) {
            if (AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_FOLD_ON_LAUNCH)) {
                FoldManager.getInstance().launchAutoFoldRightaway();
            }
            // The stored value "default" means the system intent rather than a package.
            if (packageName.equals("default")) {
                return launchDefaultIntent(context, launchType);
            } else {
                // Clears the app's badge count and refreshes the widget only when
                // clearSingleBadgeCount reports a change.
                if (BadgeManager.getInstance().clearSingleBadgeCount(packageName)) {
                    WidgetManager.getInstance().updateBadgeCount();
                }
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                return IntentUtils.launchIntentWithFlags(context, intent, true);
            }
        } else {
            // "default" is honored on this path too, before the stored value would be cleared.
            if (packageName.equals("default")) {
                return launchDefaultIntent(context, launchType);
            }
            // Removes the stored choice so it is not tried again on the next tap.
            AppPreferences.getInstance().clearValue(key);
            ArrayList<ResolveInfo> list = IntentUtils.getIntentListsforIntent(context, LaunchUtils.getDefaultsIntent(launchType));
            // The chooser is shown only when more than one activity handles the intent. Two
            // dialers give a chooser, while one or none go to launchDefaultIntent.
            if (list != null && list.size() > 1) {
                LogUtils.error("list size : " + list.size());
                Intent intent = new Intent(Intent.ACTION_PICK_ACTIVITY);
                String title = null;
                // CAMERA leaves the title null.
                switch (launchType) {
                    case CAMERA:
                        break;
                    case PHONE:
                        title = context.getString(R.string.label_intent_choose_default_dial);
                        break;
                    case SMS:
                        title = context.getString(R.string.label_intent_choose_default_sms);
                        break;
                }
                intent.putExtra(Intent.EXTRA_INTENT, LaunchUtils.getDefaultsIntent(launchType));
                intent.putExtra(Intent.EXTRA_TITLE, title);

                // The chooser is not started directly; it travels as an extra to an
                // InvisibleActivity built for this launch type.
                Intent i = InvisibleActivity.getInvisibleActivityIntent(context, launchType);
                i.putExtra(AppConstants.EXTRA_INVISIBLE_CHOOSER_INTENT, intent);
                IntentUtils.launchIntentWithFlags(context, i, false);
                return true;
            } else {
                return launchDefaultIntent(context, launchType);
            }

        }
    }

    /**
     * Returns the launch result for PHONE and SMS. CAMERA starts nothing and returns false. SMS
     * uses a MAIN intent with the mms-sms type, not the sms: VIEW intent from getDefaultsIntent.
     */
    private static boolean launchDefaultIntent(Context context, DefalutsLaunchType launchType) {
        boolean launch = false;
        switch (launchType) {
            case PHONE:
                launch = IntentUtils.launchIntentWithFlags(context, new Intent(Intent.ACTION_DIAL), false);
                break;
            case SMS:
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.setType("vnd.android-dir/mms-sms");
                launch = IntentUtils.launchIntentWithFlags(context, i, false);
                break;
            case CAMERA:
                break;
        }
        return launch;
    }

    /**
     * Builds the intent used to count and choose among handlers for a type. It returns null only
     * when the value matches no case.
     */
    public static Intent getDefaultsIntent(DefalutsLaunchType launchType) {
        Intent i = null;
        switch (launchType) {
            case PHONE:
                i = new Intent(Intent.ACTION_DIAL);
                break;
            case SMS:
                i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("sms:"));
                break;
            case CAMERA:
                i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                break;
            default:
                break;
        }
        return i;
    }

}
