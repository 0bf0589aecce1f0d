/*
 * Hosts the badge settings screen: the activity installs a preference fragment that enables or
 * disables its items from the notification-access state and the stored show-badge flag. The access
 * item and the app-selection item each open another screen after clearing finishOnPause, and their
 * results come back to onActivityResult. That method refreshes the fragment, resets badge counts
 * and stores the chosen apps through BadgeManager. Toggling show-badge writes the preference,
 * resets counts and marks the activity as changed, so a preference backup is made when it
 * finishes.
 */
package com.dorvator.floatingcontrol.activity.preference;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvator.floatingcontrol.R;
import com.dorvator.floatingcontrol.AppConstants;
import com.dorvator.floatingcontrol.activity.AddShortcutActivity;
import com.dorvator.floatingcontrol.manager.AppPreferences;
import com.dorvator.floatingcontrol.manager.BadgeManager;
import com.dorvator.floatingcontrol.service.SsyNotificationListenerService;
import com.dorvator.floatingcontrol.utils.AppListJson;
import com.dorvator.floatingcontrol.utils.HandlerUtils;
import com.dorvator.floatingcontrol.utils.LaunchUtils;
import com.dorvator.floatingcontrol.utils.VersionUtils;

import java.util.ArrayList;

/**
 * SsyPreferenceBadgeActivity
 */
public class SsyPreferenceBadgeActivity extends BasePreferenceActivity {

    /**
     * @brief 나의 앱 저장용 Request Code
     */
    private static final int REQUEST_CODE_ADD_SHORTCUT = 10101;

    /**
     * 접근 권한 설정에 이동하기 위한 request code
     */
    private static final int REQUEST_CODE_NOTIFICATION_SETTING = 7;

    /**
     * 설정값 변경 여부
     */
    private boolean changed;

    /**
     * @see Activity#onCreate(Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferenceFragment = new PrefsBadgeFragment();

        // Must run before the transaction executes, because the fragment's onCreateView
        // dereferences hostActivity, which is set only through setBaseActivity.
        preferenceFragment.setBaseActivity(this);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(android.R.id.content, preferenceFragment);
        ft.commit();

        // Creates the handler only once; onResume calls this again, which does nothing while
        // _handler already exists.
        ensureHandler();


    }

    /**
     * @see Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Backs up only when the activity is really finishing and a preference changed, so a pause
        // caused by opening another screen makes no backup.
        if (isFinishing() && changed) {
            AppPreferences.getInstance().createPrefBackup();
        }
    }

    /**
     * @see Activity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();

        // Restores the flag that the click handlers set to false before launching another screen;
        // it ends up true unless KEY_ETC_PAID_AD is set.
        finishOnPause = !AppPreferences.getInstance().getBoolean(AppPreferences.KEY_ETC_PAID_AD);

        ensureHandler();
    }

    /**
     * @see Activity#onActivityResult(int, int, Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        finishOnPause = !AppPreferences.getInstance().getBoolean(AppPreferences.KEY_ETC_PAID_AD);

        if (REQUEST_CODE_NOTIFICATION_SETTING == requestCode) {
            // Everything for the access-settings result, including the fragment refresh, is
            // skipped when VersionUtils.useNotification() is false.
            if (VersionUtils.useNotification()) {
                if (null != preferenceFragment) {
                    ((PrefsBadgeFragment) preferenceFragment).updatePreferenceStates();
                }

                // Below KitKat addToAppList stays true; above it, it follows
                // checkNotificationEnabled(), so a user who returned without granting access gets
                // no reset and no handler message.
                boolean addToAppList = true;
                if (VersionUtils.isAboveKitkat()) {
                    if (SsyNotificationListenerService.checkNotificationEnabled()) {
                        addToAppList = true;
                    } else {
                        addToAppList = false;
                    }
                }

                if (addToAppList) {
                    // Badge counts are reset before the listener service's handler is asked to
                    // update badges.
                    BadgeManager.getInstance().clearMultipleBadgeCount(null, false);
                    if (VersionUtils.useNotification()) {
	                    // MSG_UPDATE_BADGE_FROM_ACTIVE_NOTI is sent only when the notification path
	                    // is in use and access is available.
	                    HandlerUtils.sendHandlerMesage(SsyNotificationListenerService.mHandler, AppConstants.MSG_UPDATE_BADGE_FROM_ACTIVE_NOTI, null, null);
                    }
                }
            }
        } else if (REQUEST_CODE_ADD_SHORTCUT == requestCode) {
	        /*
	         * 배지 표시 대상 앱 선택 결과 반영
	         */
            if (null == data) {
                // When the selection screen returns no intent, the stored badge app selection is
                // left unchanged.
                return;
            }

            String result = data.getStringExtra("selected");

            // The raw list parsed from the "selected" extra is copied into a new ArrayList before
            // it is handed to BadgeManager.
            ArrayList appList = AppListJson.wrapperReverseValueForAppList(result);

            finishOnPause = !AppPreferences.getInstance().getBoolean(AppPreferences.KEY_ETC_PAID_AD);

            // A null parse result clears the selection to an empty list instead of keeping the
            // previous one.
            if (null != appList) {
                BadgeManager.getInstance().setBadgeSelectionApps(new ArrayList<>(appList));
            } else {
                BadgeManager.getInstance().setBadgeSelectionApps(new ArrayList<>());
            }
        }
    }


    /**
     * Creates the handler if it does not exist yet
     */
    private void ensureHandler() {
        if (_handler == null) {
            // No message type has a case here; the callback returns true, so every message sent to
            // this handler is consumed and does nothing.
            _handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {

                    switch (msg.what) {
                        default:
                            break;
                    }

                    return true;
                }
            });
        }
    }


    /**
     * BadgePreference
     */
    public static class PrefsBadgeFragment extends BasePrefFragment {

        /**
         * SsyPreferenceBadgeActivity instance
         */
        private SsyPreferenceBadgeActivity hostActivity;

        /**
         * @see Fragment#onCreateView(LayoutInflater, ViewGroup, Bundle)
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);
            // The banner and ad layout are only set up when the superclass produced a view, using
            // its list as the banner host.
            if (null != view) {
                View listView = view.findViewById(android.R.id.list);
                hostActivity.setBannerView(listView, true);
                hostActivity.updateAdLayout();
            }
            return view;
        }

        /**
         * @see Fragment#onCreate(Bundle)
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The XML must declare both button keys and the show-badge key, because each
            // findPreference result below is used without a null check.
            addPreferencesFromResource(R.xml.layout_preference_badge);

            findPreference(getString(R.string.pref_key_btn_noti)).setOnPreferenceClickListener(this);
            findPreference(getString(R.string.pref_key_btn_badge_apps)).setOnPreferenceClickListener(this);

            // True below KitKat whatever the access state; above KitKat true only when
            // notification access is granted.
            boolean bNotificationEnabled = VersionUtils.isAboveKitkat() && !SsyNotificationListenerService.checkNotificationEnabled() ? false : true;

            // The checkbox shows checked only if access is available and the stored flag is set;
            // the stored value itself is not rewritten here.
            boolean showBadge = bNotificationEnabled && AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_SHOW_BADGE);

            ((CheckBoxPreference) findPreference(AppPreferences.KEY_SETTING_SHOW_BADGE)).setChecked(showBadge);
            findPreference(AppPreferences.KEY_SETTING_SHOW_BADGE).setOnPreferenceChangeListener(this);

            // Also called from the activity after returning from the access settings, so both
            // paths share one source for the enabled states.
            updatePreferenceStates();


        }

        /**
         * @see BasePrefFragment#setBaseActivity(BasePreferenceActivity)
         */
        @Override
        public void setBaseActivity(BasePreferenceActivity activity) {
            super.setBaseActivity(activity);
            this.hostActivity = (SsyPreferenceBadgeActivity) activity;
        }

        /**
         * Refreshes the summary and enabled state of the badge preferences
         */
        private void updatePreferenceStates() {
            Preference btnReadNotification = findPreference(getString(R.string.pref_key_btn_noti));
            CheckBoxPreference prefShowBadge = (CheckBoxPreference) findPreference(AppPreferences.KEY_SETTING_SHOW_BADGE);
            Preference btnShowBadgeApps = findPreference(getString(R.string.pref_key_btn_badge_apps));

            boolean bNotificationEnabled = VersionUtils.isAboveKitkat() && !SsyNotificationListenerService.checkNotificationEnabled() ? false : true;

            boolean showBadgeApps = bNotificationEnabled && AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_SHOW_BADGE);

            // The summary is the rights message, a blank line, five spaces of indent, then the
            // enabled or disabled label for the current access state.
            btnReadNotification.setSummary(getString(R.string.msg_setting_options_show_badge_rights) + "\n\n     " + getString(bNotificationEnabled ? R.string.label_enable_state : R.string.label_disable_state));

            prefShowBadge.setEnabled(bNotificationEnabled);
            // The app list button needs both access and the stored show-badge flag.
            btnShowBadgeApps.setEnabled(showBadgeApps);

        }

        /**
         * @see Preference.OnPreferenceClickListener#onPreferenceClick(Preference)
         */
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Dispatches on the title resource rather than the key; any other preference falls
            // through and still reports the click as handled.
            switch (preference.getTitleRes()) {
                case R.string.label_setting_notification_access:
                    hostActivity.finishOnPause = false;
                    LaunchUtils.launchNotificationAccessIntent(hostActivity);
                    break;
                case R.string.pref_title_badge_apps:
                    hostActivity.finishOnPause = false;
                    // The list key is built from the two computed numbers and reversed, then
                    // passed to the selection screen as its list identifier.
                    String key = AppListJson.wrapperReverseKeyForAppListString(AppListJson.wrapperGenerateKeyForAppBtn(400 - 102
                            , 100 - 24));
                    Intent addShortcutIntent = AddShortcutActivity.getAddShortcutIntent(hostActivity, AddShortcutActivity.ListType.BADGE_SELECTION, key);
                    // When no intent is produced nothing is launched, and finishOnPause stays
                    // false until the next onResume resets it.
                    if (null != addShortcutIntent) {
                        hostActivity.startActivityForResult(addShortcutIntent, REQUEST_CODE_ADD_SHORTCUT);
                    }
                    break;
            }
            return true;
        }

        /**
         * @see Preference.OnPreferenceChangeListener#onPreferenceChange(Preference,
         * Object)
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String key = preference.getKey();

            // Set for any change reported here; only the show-badge preference registers this
            // listener in onCreate.
            hostActivity.changed = true;

            if (key.equals(AppPreferences.KEY_SETTING_SHOW_BADGE)) {
                AppPreferences.getInstance().putBoolean(key, (boolean) newValue);

                // Turning badges on clears counts and then re-reads active notifications; turning
                // them off only clears counts.
                if ((boolean) newValue) {
                    BadgeManager.getInstance().clearMultipleBadgeCount(null, false);
                    BadgeManager.getInstance().fetchActiveNotifications();
                } else {
                    BadgeManager.getInstance().clearMultipleBadgeCount(null, false);
                }

                // Uses only the new value, since the checkbox can be toggled only while
                // updatePreferenceStates has it enabled, which requires notification access.
                findPreference(getString(R.string.pref_key_btn_badge_apps)).setEnabled((boolean) newValue);
            }

            // Returning true lets the CheckBoxPreference accept and display the new checked state.
            return true;
        }

    }
}
