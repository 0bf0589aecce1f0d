/*
 * Builds the purchase settings screen. PrefsPurchaseFragment loads the purchase XML, and
 * refreshRows adjusts its rows from AppConstants.USE_SUBSCRIPTION and the stored purchase flags.
 * Without subscriptions the paid-rows and grace rows are removed. With subscriptions the grace row
 * shows the remaining time from GraceManager. Either buy row stops the activity finishing on pause
 * and opens an in-app or subscription offer through the activity. A message on the activity's
 * Handler runs refreshRows again so the rows follow purchase state.
 */
package com.dorvator.floatingcontrol.activity.preference;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvator.floatingcontrol.R;
import com.dorvator.floatingcontrol.AppConstants;
import com.dorvator.floatingcontrol.manager.BillingManager;
import com.dorvator.floatingcontrol.manager.GraceManager;
import com.dorvator.floatingcontrol.manager.AppPreferences;

import java.util.Date;
import java.util.Locale;

public class SsyPreferencePurchaseActivity extends BasePreferenceActivity {

    private boolean prefsChanged;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        preferenceFragment = new PrefsPurchaseFragment();
        // onAttach runs this too, before onCreateView dereferences purchaseActivity.
        preferenceFragment.setBaseActivity(this);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(android.R.id.content, preferenceFragment);

        transaction.commit();

        // Also called from onResume; the null check keeps a single Handler across both calls.
        initHandler();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // The backup runs only when the activity is finishing and prefsChanged was set.
        if (isFinishing()) {
            if (prefsChanged) {
                AppPreferences.getInstance().createPrefBackup();
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // Recomputed on every resume, which undoes the false set by the buy-row clicks once the
        // screen returns.
        finishOnPause = !AppPreferences.getInstance().getBoolean(AppPreferences.KEY_ETC_PAID_AD);

        initHandler();

    }


    private void initHandler(){
        if (_handler == null) {
            _handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    switch (message.what) {
                        // purchase state changed: refresh the rows
                        case 38: {
                            ((PrefsPurchaseFragment) preferenceFragment).refreshRows();
                        }
                    }
                    // Returning true stops Handler's own handleMessage from also running.
                    return true;
                }
            });
        }
    }


    /**
     * Reaches the activity through purchaseActivity, which setBaseActivity must set before
     * onCreateView or a click.
     */
    public static class PrefsPurchaseFragment extends BasePrefFragment {

        private SsyPreferencePurchaseActivity purchaseActivity;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View view = super.onCreateView(inflater, container, savedInstanceState);

            if (view != null) {
                View listView = view.findViewById(android.R.id.list);

                purchaseActivity.setBannerView(listView, true);
                purchaseActivity.updateAdLayout();

            }

            return view;
        }


        @Override
        public void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.layout_preference_purchase);

            // refreshRows serves as both the first setup and the Handler's refresh, so
            // click-listener registration is done inside it.
            refreshRows();

        }

        @Override
        public void setBaseActivity(BasePreferenceActivity activity) {
            super.setBaseActivity(activity);
            purchaseActivity = (SsyPreferencePurchaseActivity) activity;
        }

        private void refreshRows() {
            Preference noAdsPref = findPreference(AppPreferences.KEY_ETC_PAID_AD);
            // Rows are looked up after addPreferencesFromResource; a missing key would leave this
            // null and throw here.
            noAdsPref.setOnPreferenceClickListener(this);

            // With subscriptions off, the paid-rows and grace rows are removed from the in-app
            // category, so later lookups for them return null.
            if (!AppConstants.USE_SUBSCRIPTION) {
                PreferenceCategory inAppPrefCategory = (PreferenceCategory) findPreference(getString(R.string.pref_key_screen_inapp));

                Preference addRowPref = findPreference(AppPreferences.KEY_ETC_PAID_ROWS);
                Preference graceRowPref = findPreference(getString(R.string.pref_key_text_grace));
                inAppPrefCategory.removePreference(addRowPref);
                inAppPrefCategory.removePreference(graceRowPref);

            } else {
                Preference addRowPref = findPreference(AppPreferences.KEY_ETC_PAID_ROWS);
                addRowPref.setOnPreferenceClickListener(this);
                // The subscription row stays enabled only while KEY_ETC_PAID_ROWS is stored false.
                addRowPref.setEnabled(!AppPreferences.getInstance().getBoolean(AppPreferences.KEY_ETC_PAID_ROWS));
            }

            Preference buyInAppPref = findPreference(AppPreferences.KEY_ETC_PAID_AD);
            buyInAppPref.setSummary(getString(AppConstants.USE_SUBSCRIPTION ? R.string.msg_setting_buy_inapp : R.string.msg_setting_buy_inapp_before_subscribe));


            if (AppConstants.USE_SUBSCRIPTION) {
                Preference gracePref = findPreference(getString(R.string.pref_key_text_grace));
                // The grace row is blanked and disabled once rows are paid or the grace period is
                // over. Otherwise the days, hours and minutes are all computed from the same now,
                // so they describe one moment.
                if (AppPreferences.getInstance().getBoolean(AppPreferences.KEY_ETC_PAID_ROWS) || GraceManager.getInstance().isGraceOver()) {
                    gracePref.setSummary("");
                    gracePref.setEnabled(false);
                } else {
                    Date now = new Date();
                    int graceDay = GraceManager.getInstance().getGraceDate(now);
                    int graceHour = GraceManager.getInstance().getGraceHour(now);
                    int graceMinutes = GraceManager.getInstance().getGraceMinutes(now);
                    SpannableString summary = new SpannableString(String.format(Locale.getDefault(), getString(R.string.msg_setting_shortcut_row_grace), graceDay, graceHour, graceMinutes));
                    gracePref.setSummary(summary);
                    gracePref.setEnabled(true);
                }
            }

            // The in-app row is enabled only while KEY_ETC_PAID_AD is stored false.
            findPreference(AppPreferences.KEY_ETC_PAID_AD).setEnabled(!AppPreferences.getInstance().getBoolean(AppPreferences.KEY_ETC_PAID_AD));

        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            switch(preference.getTitleRes()) {
                case R.string.label_setting_buy_inapp:
                    // finishOnPause is cleared before either offer opens; onResume sets it again
                    // from the stored flag.
                    purchaseActivity.finishOnPause = false;
                    purchaseActivity.showNormalPurchaseOffer();
                    break;
                case R.string.label_setting_buy_subscribe:
                    purchaseActivity.finishOnPause = false;
                    purchaseActivity.showPurchaseOffer(BillingManager.Item.SUBSCRIPTION_ROWS);
                    break;
            }
            return true;
        }
    }
}
