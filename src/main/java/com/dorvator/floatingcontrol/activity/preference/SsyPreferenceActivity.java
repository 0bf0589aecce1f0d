/*
 * Runs the app's settings screen: the activity puts one PrefsFragment into the content view, and
 * the fragment loads the preference XML, fills each entry from AppPreferences and removes entries
 * that do not apply to the running OS version. When the user changes a setting, the fragment
 * stores it in AppPreferences and tells the widget, movement, notification or size managers, and
 * it sends system-settings clicks to LaunchUtils or IntentUtils. The widget-size seek bar previews
 * sizes live through WidgetSizeManager; saving or cancelling resets the temporary ratio. The
 * activity's handler lets other code refresh the fragment, and onActivityResult and onResume
 * rebuild permission state after the user comes back from system screens. The activity and
 * fragment share prefsChanged, which decides whether a preference backup is made when the activity
 * finishes.
 */
package com.dorvator.floatingcontrol.activity.preference;

import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.dorvator.floatingcontrol.R;
import com.dorvator.floatingcontrol.AppConstants;
import com.dorvator.floatingcontrol.activity.InvisibleActivity;
import com.dorvator.floatingcontrol.manager.AppPreferences;
import com.dorvator.floatingcontrol.manager.AuthManager;
import com.dorvator.floatingcontrol.manager.BadgeManager;
import com.dorvator.floatingcontrol.manager.CloudPrefManager;
import com.dorvator.floatingcontrol.manager.FoldManager;
import com.dorvator.floatingcontrol.manager.FolderManager;
import com.dorvator.floatingcontrol.manager.MovementManager;
import com.dorvator.floatingcontrol.manager.PrevAppManager;
import com.dorvator.floatingcontrol.manager.ServiceManager;
import com.dorvator.floatingcontrol.manager.ShortcutManager;
import com.dorvator.floatingcontrol.manager.WidgetManager;
import com.dorvator.floatingcontrol.manager.WidgetSizeManager;
import com.dorvator.floatingcontrol.preference.FloatSeekBarPreference;
import com.dorvator.floatingcontrol.preference.SeekBarPreference;
import com.dorvator.floatingcontrol.service.SsyNotificationListenerService;
import com.dorvator.floatingcontrol.utils.HandlerUtils;
import com.dorvator.floatingcontrol.utils.IntentUtils;
import com.dorvator.floatingcontrol.utils.LaunchUtils;
import com.dorvator.floatingcontrol.utils.LogUtils;
import com.dorvator.floatingcontrol.utils.NetworkUtils;
import com.dorvator.floatingcontrol.utils.NotificationHelper;
import com.dorvator.floatingcontrol.utils.VersionUtils;
import com.dorvator.floatingcontrol.utils.VibrationUtils;

import java.util.Locale;

/**
 * Holds the fragment in preferenceFragment and lazily owns _handler, so code outside this screen
 * can ask it to refresh through messages instead of touching the fragment directly.
 */
public class SsyPreferenceActivity extends BasePreferenceActivity {

    /**
     * Only the fragment's onPreferenceChange and onValueSaved set this to true, and this class
     * never resets it, so one change during this activity instance is enough for onPause to back
     * up when finishing.
     */
    private boolean prefsChanged;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // A new fragment is made on every onCreate. setBaseActivity runs here and again when the
        // fragment attaches, before its onCreateView uses settingsActivity without a null check.
        preferenceFragment = new PrefsFragment();
        preferenceFragment.setBaseActivity(this);

        // Display the fragment as the main content.
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(android.R.id.content, preferenceFragment);
        // commit schedules the transaction and does not run it at once, so the fragment's onCreate
        // (XML load and initializePreferences) runs later and its preferences cannot be looked up
        // right after this line.
        fragmentTransaction.commit();

        // initHandler creates the handler only while _handler is null, so calling it again from
        // onResume keeps the same instance.
        initHandler();

        defaultFinishOnPause = false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // A pause for a dialog or for a system settings screen does not make a backup; only a
        // finishing activity with at least one recorded change does.
        if (isFinishing() && prefsChanged) {
            AppPreferences.getInstance().createPrefBackup();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cleared for every result, whatever the request code, the same way the launch paths below
        // clear it before opening a system screen.
        finishOnPause = false;

        switch (requestCode) {
            case LaunchUtils.REQUEST_USAGE_ACCESS_ENABLE:
            case LaunchUtils.REQUEST_NOTIFICATION_ACCESS:
                // Both permission request codes share this path: summaries are recomputed first,
                // because updatePermissionSummaries can itself turn show-badge off when usage
                // rights are missing.
                if (preferenceFragment != null) {
                    ((PrefsFragment) preferenceFragment).updatePermissionSummaries();
                }

                // At or below KitKat the first test is already true, so badges are always cleared
                // there. Above KitKat they are cleared only when notification listener access is
                // off, for example after the user turned it off in system settings.
                if (!VersionUtils.isAboveKitkat() || !SsyNotificationListenerService.checkNotificationEnabled()) {
                    // MultiBadge 카운트 세팅
                    BadgeManager.getInstance().clearMultipleBadgeCount(null, false);

                    // App Preference에 저장
                    AppPreferences.getInstance().putBoolean(AppPreferences.KEY_SETTING_SHOW_BADGE, false);
                }
                break;
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // Rebuilding on every resume picks up state changed elsewhere, such as a sign-in or a
        // permission granted while this screen was in the background.
        if (preferenceFragment != null) {
            ((PrefsFragment) preferenceFragment).initializePreferences();
        }

        finishOnPause = false;

        initHandler();
    }


    /**
     * Messages handled: 38 rebuilds the preference state, MSG_SETTINGS_TOGGLE_HAPTIC_FEEDBACK
     * resyncs the vibrate checkbox from storage, and MSG_SETTINGS_SIZE refreshes the widget size
     * summary and seek bar. Any other what value is ignored.
     */
    private void initHandler() {
        if (_handler == null) {
            // Created with a Callback and no Looper, so it binds to the looper of the thread
            // calling initHandler, which is the main thread for onCreate and onResume.
            _handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    switch (msg.what) {
                        case AppConstants.MSG_SETTINGS_SCROLL_TO: {
                            int viewIndex = (int) msg.obj;
                            switch (viewIndex) {
                                case 4:
                                    getString(R.string.pref_key_btn_license);
                                    break;
                                case 1:
                                    getString(R.string.pref_key_btn_usage);
                                    break;
                            }
                            break;
                        }
                        case 38: {
                            ((PrefsFragment) preferenceFragment).initializePreferences();
                            break;
                        }
                        case AppConstants.MSG_SETTINGS_TOGGLE_HAPTIC_FEEDBACK: {
                            ((CheckBoxPreference) preferenceFragment.findPreference(AppPreferences.KEY_SETTING_VIBRATE))
                                    .setChecked(AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_VIBRATE));
                            break;
                        }
                        case AppConstants.MSG_SETTINGS_SIZE: {
                            ((PrefsFragment) preferenceFragment).updateWidgetSizeSummary();
                            FloatSeekBarPreference preference = (FloatSeekBarPreference) preferenceFragment.findPreference(AppPreferences.KEY_SETTING_WIDGET_SIZE);
                            // The progress is pushed only when the preference reports isShowing;
                            // when it is not, the summary update above is the only refresh. A
                            // missing stored ratio counts as 1f.
                            if (preference != null && preference.isShowing()) {
                                preference.setProgress(AppPreferences.getInstance().getFloat(AppPreferences.KEY_SETTING_WIDGET_SIZE, 1f));
                            }
                            break;
                        }
                        default:
                            break;
                    }

                    // Returns true for every message, unmatched what values included, so the
                    // message is treated as consumed.
                    return true;
                }
            });
        }
    }


    /**
     * Static, as Android needs for fragments it re-creates itself; it reaches the activity only
     * through settingsActivity, set in setBaseActivity.
     */
    public static class PrefsFragment extends BasePrefFragment {

        /**
         * Typed copy of the base activity, set only in setBaseActivity. The click, change and save
         * callbacks below use it without null checks.
         */
        private SsyPreferenceActivity settingsActivity;


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);

            // When super returns no view, the banner and ad layout steps are skipped and null is
            // returned as is.
            if (view != null) {
                View listView = view.findViewById(android.R.id.list);
                // Passes the standard android.R.id.list view to the activity, then asks the
                // activity to refresh its ad layout.
                settingsActivity.setBannerView(listView, true);
                settingsActivity.updateAdLayout();
            }

            return view;
        }


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Load the preferences_layout from an XML resource
            addPreferencesFromResource(R.xml.layout_preference);

            // Must come after addPreferencesFromResource, because every lookup in
            // initializePreferences finds entries by key in that XML.
            initializePreferences();
        }

        @Override
        public void setBaseActivity(BasePreferenceActivity baseActivity) {
            super.setBaseActivity(baseActivity);

            // The cast requires the host to be a SsyPreferenceActivity, and any other
            // BasePreferenceActivity throws ClassCastException here.
            settingsActivity = (SsyPreferenceActivity) baseActivity;
        }


        /**
         * Runs on fragment creation, on every activity resume and for handler message 38, so each
         * step must be safe to repeat. The steps are: resolve and store the account label, refresh
         * the size and permission summaries, remove entries per OS version, load the checkbox
         * states and register this fragment as click, change and seek-bar listener.
         */
        public void initializePreferences() {

            // 이미 로그인이 된 게 아닌가
            String email = AppPreferences.getInstance().getString(AppPreferences.KEY_USER_EMAIL);
            // A non-empty email from AuthManager overrides the stored one. For example, stored "x"
            // with an empty auth email keeps "x", while both empty gives the anonymous label.
            String newEmail = AuthManager.getInstance().getUserEmail();
            if (!TextUtils.isEmpty(newEmail)) {
                email = newEmail;
            }

            if (TextUtils.isEmpty(email)) {
                email = getString(R.string.label_anonymous);
            }

            // The chosen value is written back even when it is the anonymous label, so later calls
            // read that label as a non-empty stored email.
            AppPreferences.getInstance().putString(AppPreferences.KEY_USER_EMAIL, email);

            // The logout summary is the pref_summary_logout format with the resolved email filled
            // in.
            findPreference(getString(R.string.pref_key_btn_logout)).setSummary(
                    String.format(Locale.getDefault(), getString(R.string.pref_summary_logout), email));


            updateWidgetSizeSummary();
            // Called before the listeners below are wired, and it removes the DND entry when DND
            // rights are not needed, which is why the DND wiring further down is guarded by the
            // same check.
            updatePermissionSummaries();

            // 이벤트 등록하기
            findPreference(getString(R.string.pref_key_btn_logout)).setOnPreferenceClickListener(this);

            findPreference(getString(R.string.pref_key_btn_manuals)).setOnPreferenceClickListener(this);

            findPreference(getString(R.string.pref_key_btn_license)).setOnPreferenceClickListener(this);

            PreferenceCategory pcRights = (PreferenceCategory) findPreference(getString(R.string.pref_key_cat_rights));

            Preference preference;
            // On Marshmallow and up the entry is kept and made clickable. Below it, the entry is
            // removed from the rights category, but only when that category is found.
            if (VersionUtils.isAboveMarshmallow()) {
                preference = findPreference(getString(R.string.pref_key_btn_android_m));

                if (preference != null) {
                    preference.setOnPreferenceClickListener(this);
                }
            } else {
                if (pcRights != null) {
                    preference = findPreference(getString(R.string.pref_key_btn_android_m));

                    if (preference != null) {
                        pcRights.removePreference(preference);
                    }
                }
            }

            if (VersionUtils.needsDoNotDisturbRights()) {
                findPreference(getString(R.string.pref_key_btn_dnd)).setOnPreferenceClickListener(this);
            }

            PreferenceScreen screenBadge = (PreferenceScreen) findPreference(getString(R.string.pref_key_screen_badge));

            // When usage rights are needed, the badge screen is linked to the usage entry through
            // a Preference dependency. Otherwise the screen is enabled directly and the usage
            // entry is removed.
            if (VersionUtils.needsUsageRights()) {
                findPreference(getString(R.string.pref_key_btn_usage)).setOnPreferenceClickListener(this);

                if (screenBadge != null) {
                    screenBadge.setDependency(getString(R.string.pref_key_btn_usage));
                }
            } else {
                if (screenBadge != null) {
                    screenBadge.setEnabled(true);
                }

                if (pcRights != null) {
                    preference = findPreference(getString(R.string.pref_key_btn_usage));

                    if (preference != null) {
                        pcRights.removePreference(preference);
                    }

                    // Without usage rights needed and with notifications not in use, the badge
                    // screen is also removed from the rights category.
                    if (!VersionUtils.useNotification() && screenBadge != null) {
                        pcRights.removePreference(screenBadge);
                    }
                }
            }

            String key;

            CheckBoxPreference checkbox;

            // Widget info, free movement, boot up and vibrate use an explicit default of true.
            // Fold on launch and status bar use the one-argument getBoolean.
            key = AppPreferences.KEY_SETTING_WIDGET_INFO;

            // Each cast assumes the key is in the XML as a CheckBoxPreference, because none of
            // these lookups is null-checked.
            checkbox = (CheckBoxPreference) findPreference(key);
            checkbox.setChecked(AppPreferences.getInstance().getBoolean(key, true));

            key = AppPreferences.KEY_SETTING_FREE_MOVEMENT;

            checkbox = (CheckBoxPreference) findPreference(key);
            checkbox.setChecked(AppPreferences.getInstance().getBoolean(key, true));

            key = AppPreferences.KEY_SETTING_FOLD_ON_LAUNCH;

            checkbox = (CheckBoxPreference) findPreference(key);
            checkbox.setChecked(AppPreferences.getInstance().getBoolean(key));

            key = AppPreferences.KEY_SETTING_BOOT_UP;

            checkbox = (CheckBoxPreference) findPreference(key);
            checkbox.setChecked(AppPreferences.getInstance().getBoolean(key, true));

            key = AppPreferences.KEY_SETTING_STATUS_BAR;

            checkbox = (CheckBoxPreference) findPreference(key);
            checkbox.setChecked(AppPreferences.getInstance().getBoolean(key));

            key = AppPreferences.KEY_SETTING_VIBRATE;

            checkbox = (CheckBoxPreference) findPreference(key);
            checkbox.setChecked(AppPreferences.getInstance().getBoolean(key, true));

            //////////////////////////////////////////////////////////////////////////////////////
            // 리스너 등록하기
            findPreference(AppPreferences.KEY_SETTING_WIDGET_INFO).setOnPreferenceChangeListener(this);
            findPreference(AppPreferences.KEY_SETTING_FREE_MOVEMENT).setOnPreferenceChangeListener(this);
            findPreference(AppPreferences.KEY_SETTING_FOLD_ON_LAUNCH).setOnPreferenceChangeListener(this);
            findPreference(AppPreferences.KEY_SETTING_BOOT_UP).setOnPreferenceChangeListener(this);
            findPreference(AppPreferences.KEY_SETTING_STATUS_BAR).setOnPreferenceChangeListener(this);
            findPreference(AppPreferences.KEY_SETTING_VIBRATE).setOnPreferenceChangeListener(this);
            //////////////////////////////////////////////////////////////////////////////////////


            PreferenceCategory pcUiPreference = (PreferenceCategory) findPreference(getString(R.string.pref_key_cat_ui));

            CheckBoxPreference checkBoxPreference = (CheckBoxPreference) findPreference(AppPreferences.KEY_SETTING_BLINK);

            // The blink checkbox is either removed from the UI category or loaded with a default
            // of true and given a listener, never both.
            if (VersionUtils.shouldRemoveBlink()) {
                if (pcUiPreference != null && checkBoxPreference != null) {
                    pcUiPreference.removePreference(checkBoxPreference);
                }
            } else {
                if (checkBoxPreference != null) {
                    checkBoxPreference.setChecked(AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_BLINK, true));
                    checkBoxPreference.setOnPreferenceChangeListener(this);
                }
            }

            ((FloatSeekBarPreference) findPreference(AppPreferences.KEY_SETTING_WIDGET_SIZE)).setOnSeekBarPreferenceChangedListener(this);
        }


        /**
         * Shows the stored ratio as a whole percent, rounded. For example, 1.25 gives "     125
         * %" and 1.259 gives 126.
         */
        public void updateWidgetSizeSummary() {
            ((SeekBarPreference) findPreference(AppPreferences.KEY_SETTING_WIDGET_SIZE))
                    .setSummary(String.format(Locale.getDefault(), "     %d %%",
                            Math.round(AppPreferences.getInstance().getFloat(AppPreferences.KEY_SETTING_WIDGET_SIZE, 1f) * 100)));

        }


        @Override
        public boolean onPreferenceClick(final Preference preference) {
            // Dispatches on the title resource id, not the key, so a clicked preference whose
            // title matches none of these cases falls to default. Every click returns true.
            switch (preference.getTitleRes()) {

                case R.string.label_manual:
                    LaunchUtils.launchManualActivity(settingsActivity, false);
                    break;

                case R.string.label_logout:

                    // Signed in: a confirm dialog leads to the logout sequence. Not signed in: a
                    // message dialog whose button only dismisses it.
                    if (AuthManager.getInstance().isLoggedIn()) {
                        settingsActivity.dismissDialog();

                        // 정말로 로그아웃 하시겠습니까?
                        settingsActivity.showConfirmDialog(settingsActivity.getString(R.string.msg_logout), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        if (!settingsActivity.isFinishing()) {
                                            dialog.dismiss();
                                        }

                                        // A dialog click already runs on the main thread, where
                                        // runOnUiThread runs the runnable at once.
                                        settingsActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                settingsActivity.showDefaultProgress();
                                            }
                                        });

                                        // The backup and the "Logged_out" upload both run before
                                        // the network check, so they happen even when there is no
                                        // network and logout is skipped.
                                        AppPreferences.getInstance().createPrefBackup();

                                        CloudPrefManager.getInstance().uploadPreferences("Logged_out", null);

                                        // With no network only a toast is shown and the progress
                                        // dismissed. logout is not called, so the user stays signed in.
                                        if (NetworkUtils.isNetworkAvailable()) {
                                            String url = CloudPrefManager.getInstance().getLogInStatusUrl();

                                            if (url != null) {
                                                CloudPrefManager.getInstance().readJsonFromUrl(url, new ValueEventListener() {
                                                    @Override
                                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                                        // The stored count is read, lowered by one and
                                                        // floored at zero before logout. For example 3
                                                        // writes 2, 0 gives -1 and writes 0, and a missing
                                                        // value counts as 0 and writes 0.
                                                        int count = 0;

                                                        if (dataSnapshot.getValue() != null) {
                                                            count = dataSnapshot.getValue(Integer.class);
                                                        }

                                                        CloudPrefManager.getInstance().setValueToUrl(url, --count < 0 ? 0 : count);

                                                        settingsActivity.logout();
                                                    }


                                                    @Override
                                                    public void onCancelled(DatabaseError databaseError) {
                                                        // A failed read still logs out, without writing the
                                                        // count.
                                                        settingsActivity.logout();
                                                    }
                                                }, false);
                                            } else {
                                                // With no URL the count step is skipped and logout
                                                // runs directly.
                                                settingsActivity.logout();
                                            }
                                        } else {
                                            settingsActivity.dismissProgress();
                                            NetworkUtils.showNetworkToast();
                                        }
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                });
                    } else {
                        // 로그인 하지 않은 상태입니다. 로그인 하시겠습니까?
                        settingsActivity.showMessageDialog(settingsActivity.getResources().getString(R.string.msg_dialog_logout_when_not_logged_in),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        settingsActivity.dismissDialog();
                                    }
                                });
                    }

                    break;

                case R.string.label_setting_license:
                    LaunchUtils.launchLicenseActivity(settingsActivity);
                    break;

                case R.string.label_setting_android_m:
                    IntentUtils.launchApplicationDetailsIntent(settingsActivity, settingsActivity.getPackageName(), false);
                    break;

                case R.string.label_setting_dnd:
                    // Here hasPermission means notification listener access, not DND access. With
                    // listener access, a warning leads to the notification-access screen;
                    // otherwise, holding DND permission leads to a warning before the DND screen,
                    // and lacking it opens the DND screen directly.
                    boolean hasPermission = !VersionUtils.isAboveKitkat() || SsyNotificationListenerService.checkNotificationEnabled();

                    if (hasPermission) {
                        settingsActivity.showConfirmDialog(settingsActivity.getString(R.string.msg_warning_disable_dnd_on_badge),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        settingsActivity.dismissDialog();
                                        // finishOnPause is cleared before each launch of a system
                                        // screen in this method, like the other launch paths
                                        // below.
                                        settingsActivity.finishOnPause = false;
                                        LaunchUtils.launchNotificationAccessIntent(settingsActivity);
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        settingsActivity.dismissDialog();
                                    }
                                });
                    } else {
                        if (LaunchUtils.hasPermission(settingsActivity, InvisibleActivity.MODE.DIALOG_DONOTDISTURB)) {
                            settingsActivity.showConfirmDialog(settingsActivity.getString(R.string.msg_warning_disable_dnd),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            settingsActivity.dismissDialog();
                                            settingsActivity.finishOnPause = false;
                                            LaunchUtils.launchDoNotDisturbIntent(settingsActivity);
                                        }
                                    },
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            settingsActivity.dismissDialog();
                                        }
                                    });
                        } else {
                            settingsActivity.finishOnPause = false;
                            LaunchUtils.launchDoNotDisturbIntent(settingsActivity);
                        }
                    }

                    break;

                case R.string.label_setting_usage_access:
                    // With usage access already granted, a warning is shown first; without it, the
                    // usage-access screen opens at once.
                    if (VersionUtils.hasUsageAccessRight(settingsActivity)) {
                        settingsActivity.showConfirmDialog(settingsActivity.getString(R.string.msg_warning_disable_usage),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        settingsActivity.dismissDialog();
                                        settingsActivity.finishOnPause = false;
                                        LaunchUtils.launchUsageAccessIntent(settingsActivity);
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        settingsActivity.dismissDialog();
                                    }
                                });
                    } else {
                        settingsActivity.finishOnPause = false;
                        LaunchUtils.launchUsageAccessIntent(settingsActivity);
                    }
                    break;
                default:
                    break;
            }
            return true;
        }


        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {

            String key = preference.getKey();

            // Set before the key is checked, so a change to any registered key marks the settings
            // as changed, even one none of the branches below handles.
            settingsActivity.prefsChanged = true;

            LogUtils.error("key : " + key + ", value : " + newValue);

            if (key.equals(AppPreferences.KEY_SETTING_WIDGET_INFO)) {
                AppPreferences.getInstance().putBoolean(key, (Boolean) newValue);

                // Turning info off shows it only while the widget is not folded. For example, off
                // while folded passes false. Turning it on always passes true.
                if (!((Boolean) newValue)) {
                    WidgetManager.getInstance().toggleInfoVisibility(!FoldManager.getInstance().isFolded());
                } else {
                    WidgetManager.getInstance().toggleInfoVisibility(true);
                }
            } else if (key.equals(AppPreferences.KEY_SETTING_FREE_MOVEMENT)) {
                AppPreferences.getInstance().putBoolean(key, (Boolean) newValue);
                MovementManager.getInstance().setFreeMovement((Boolean) newValue);

                // Turning free movement off also snaps the widget to an edge. Turning it on leaves
                // the widget where it is.
                if (!((Boolean) newValue)) {
                    WidgetManager.getInstance().stickWidgetToEdge();
                }
            } else if (key.equals(AppPreferences.KEY_SETTING_FOLD_ON_LAUNCH)) {
                AppPreferences.getInstance().putBoolean(key, (Boolean) newValue);
            } else if (key.equals(AppPreferences.KEY_SETTING_BOOT_UP)) {
                AppPreferences.getInstance().putBoolean(key, (Boolean) newValue);
            } else if (key.equals(AppPreferences.KEY_SETTING_STATUS_BAR)) {
                AppPreferences.getInstance().putBoolean(key, (Boolean) newValue);

                // Turning the status-bar entry off removes the notification only while a widget
                // view exists and is visible. In any other case the notification is left as it is.
                if ((Boolean) newValue) {
                    NotificationHelper.showNotification(ServiceManager.getInstance().getService());
                } else {
                    if (WidgetManager.getInstance().getWidgetView() != null &&
                            WidgetManager.getInstance().getWidgetView().getVisibility() == View.VISIBLE) {
                        NotificationHelper.removeNotification(ServiceManager.getInstance().getService());
                    }
                }
            } else if (key.equals(AppPreferences.KEY_SETTING_VIBRATE)) {
                AppPreferences.getInstance().putBoolean(key, (Boolean) newValue);

                // The value is stored first, so the haptic mode is set after the new vibrate
                // setting is saved.
                VibrationUtils.setHapticMode(VibrationUtils.HapticFeedback.FROM_SETTING);
            } else if (key.equals(AppPreferences.KEY_SETTING_BLINK)) {
                AppPreferences.getInstance().putBoolean(key, (Boolean) newValue);
            }

            // Returning true lets each preference take the new value; no change is refused here.
            return true;
        }


        /**
         * For example, 0.5 shows "50 %". The value is rounded to a whole percent.
         */
        private static void setSizeText(TextView textview, float value) {
            textview.setText(String.format(Locale.getDefault(), "%d %%", Math.round(value * 100)));
        }

        @Override
        public void onValueSaved(final String key) {
            // Reads the ratio back from AppPreferences, so it depends on the seek bar having
            // stored the value before this callback.
            settingsActivity.prefsChanged = true;

            if (key.equals(AppPreferences.KEY_SETTING_WIDGET_SIZE)) {
                updateWidgetSizeSummary();

                // The same reset as onCanceled: the temporary preview ratio is cleared first, then
                // the stored ratio is applied to the buttons and the widget is resized.
                WidgetSizeManager.getInstance().setTempRatio(-1.0f);

                WidgetSizeManager.getInstance().setBtnSizeRatio(AppPreferences.getInstance().getFloat(AppPreferences.KEY_SETTING_WIDGET_SIZE, 1f));

                WidgetManager.getInstance().updateWidgetSize();
            }
        }

        @Override
        public void onCanceled(final String key) {
            // Cancel undoes the live preview: the temp ratio is cleared and the stored ratio
            // reapplied. The folder, previous-app view and shortcuts are also closed when
            // shouldFinishInvisible is true.
            if (key.equals(AppPreferences.KEY_SETTING_WIDGET_SIZE)) {
                if (FolderManager.getInstance().shouldFinishInvisible()) {
                    FolderManager.getInstance().close();
                    PrevAppManager.getInstance().hide();
                    ShortcutManager.getInstance().shrink();
                }

                WidgetSizeManager.getInstance().setTempRatio(-1.0f);

                WidgetSizeManager.getInstance().setBtnSizeRatio(AppPreferences.getInstance().getFloat(AppPreferences.KEY_SETTING_WIDGET_SIZE, 1f));

                WidgetManager.getInstance().updateWidgetSize();
            }
        }

        @Override
        public int getProgressFromValue(String key, float value) {
            if (key.equals(AppPreferences.KEY_SETTING_WIDGET_SIZE)) {
                // Maps ratio 0.5..2.0 to progress 0..150. For example, 1.0 gives 50 and 2.0 gives
                // 150. Rounding means 1.259 gives 76. Other keys give 0.
                return Math.round(value * 100) - 50;
            }

            return 0;
        }

        @Override
        public float getValueFromProgress(String key, int progress) {
            if (key.equals(AppPreferences.KEY_SETTING_WIDGET_SIZE)) {
                // The inverse of getProgressFromValue: progress 0 gives 0.5, 50 gives 1.0 and 150
                // gives 2.0. A round trip from 1.259 gives 76 and then 1.26, and other keys give
                // 0.
                return (progress + 50.0f) / 100.0f;
            }

            return 0;
        }


        @Override
        public void onProgressChanged(String key, TextView textview, float value) {
            if (key.equals(AppPreferences.KEY_SETTING_WIDGET_SIZE)) {
                // Live preview while dragging: the temp and button ratios follow the thumb.
                // MSG_CLOSE_FOLDER_AND_PREV_LIST_AND_SHRINK_ROWS goes to the service handler first
                // when shouldFinishInvisible is true.
                setSizeText(textview, value);

                // The close request goes out before the resize below, so a folder or list is asked
                // to close before the widget changes size.
                if (FolderManager.getInstance().shouldFinishInvisible()) {
                    HandlerUtils.sendHandlerMesage(ServiceManager.getInstance().getHandler(), AppConstants.MSG_CLOSE_FOLDER_AND_PREV_LIST_AND_SHRINK_ROWS, null, null);
                }

                WidgetSizeManager.getInstance().setTempRatio(value);

                // Both ratios follow the thumb during a drag. onValueSaved or onCanceled later
                // clears the temporary ratio and reapplies the stored one.
                WidgetSizeManager.getInstance().setBtnSizeRatio(value);

                WidgetManager.getInstance().updateWidgetSize();
            }
        }

        @Override
        public void onProgressChangeFinished(String key, TextView textview, float value) {
            if (key.equals(AppPreferences.KEY_SETTING_WIDGET_SIZE)) {
                // The mini view is refreshed once when the drag ends, not on each progress step.
                FolderManager.getInstance().updateMiniView();
            }
        }

        @Override
        public void setValueTextViews(String key, TextView leftText, TextView rightText,
                                      TextView middleText, TextView nowText) {
            if (key.equals(AppPreferences.KEY_SETTING_WIDGET_SIZE)) {
                // The end labels show 50 % and 200 %, which are the ratios that map to progress 0
                // and 150.
                setSizeText(leftText, 0.5f);

                setSizeText(rightText, 2.0f);

                // The current label comes from storage, with 1f giving "100 %" when nothing is
                // stored. Other keys leave all four labels untouched.
                float ratio = AppPreferences.getInstance().getFloat(key, 1f);

                setSizeText(nowText, ratio);
            }
        }


        /**
         * Without usage rights, show-badge is forced off in storage and in its checkbox, and
         * MSG_REMOVE_PREV goes to the service handler. With usage rights, the previous-app button
         * is updated instead.
         */
        private void updatePermissionSummaries() {

            // Both rights are checked once here, and each use below relies on these two values.
            boolean hasUsageRights = LaunchUtils.hasPermission(activity, InvisibleActivity.MODE.DIALOG_USAGE);

            boolean hasDndRights = LaunchUtils.hasPermission(activity, InvisibleActivity.MODE.DIALOG_DONOTDISTURB);

            Preference pref = findPreference(getString(R.string.pref_key_btn_usage));

            if (pref != null) {
                // The summary is the description, a blank line, then an indented enabled or
                // disabled state label.
                pref.setSummary(getString(R.string.msg_setting_usage_access) + "\n\n     " +
                        getString(hasUsageRights ? R.string.label_enable_state : R.string.label_disable_state));
            }

            if (VersionUtils.useNotification()) {
                PreferenceScreen screen = (PreferenceScreen) findPreference(getString(R.string.pref_key_screen_badge));

                // When notifications are in use, this assumes the badge screen exists. The screen
                // is enabled and given an empty summary only with usage rights.
                screen.setEnabled(hasUsageRights);
                screen.setSummary(hasUsageRights ? "" : getString(R.string.msg_setting_options_show_badge_usage));
            }

            if (!hasUsageRights) {
                // App Preference에 저장
                AppPreferences.getInstance().putBoolean(AppPreferences.KEY_SETTING_SHOW_BADGE, false);

                CheckBoxPreference cbShowbadge = (CheckBoxPreference)
                        findPreference(AppPreferences.KEY_SETTING_SHOW_BADGE);

                if (cbShowbadge != null) {
                    cbShowbadge.setChecked(false);
                }

                // Besides forcing show-badge off, the service handler is sent MSG_REMOVE_PREV.
                // With usage rights, only the previous-app button is updated.
                HandlerUtils.sendHandlerMesage(ServiceManager.getInstance().getHandler(), AppConstants.MSG_REMOVE_PREV, null, null);
            } else {
                WidgetManager.getInstance().updatePrevButton();
            }

            // When DND rights are not needed, the DND entry is removed here; initializePreferences
            // only wires its click listener.
            if (VersionUtils.needsDoNotDisturbRights()) {
                Preference dndPref = findPreference(getString(R.string.pref_key_btn_dnd));

                if (dndPref != null) {
                    dndPref.setSummary(getString(R.string.msg_setting_dnd) + "\n\n     " +
                            getString(hasDndRights ? R.string.label_enable_state : R.string.label_disable_state));
                }
            } else {
                PreferenceCategory pcRights = (PreferenceCategory) findPreference(getString(R.string.pref_key_cat_rights));

                if (pcRights != null) {
                    Preference dndPref = findPreference(getString(R.string.pref_key_btn_dnd));

                    if (dndPref != null) {
                        pcRights.removePreference(dndPref);
                    }
                }
            }
        }
    }
}
