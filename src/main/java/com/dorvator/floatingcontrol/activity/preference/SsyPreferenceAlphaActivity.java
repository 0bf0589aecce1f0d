/*
 * Transparency settings screen. The activity places PrefsAlphaFragment, which shows a keep-alpha
 * checkbox and a float seek bar for the widget's alpha. The bar maps progress to alpha as
 * (progress + 25) / 100 and back, so its range runs from 25 % to 100 %. While the bar is dragged,
 * the widget view's alpha follows it live. Saving refreshes the summary and calls the widget
 * manager's alpha toggles, and cancelling calls toggleAlpha(false). Any change marks the activity,
 * and if it finishes after a change, onPause asks AppPreferences for a backup.
 */
package com.dorvator.floatingcontrol.activity.preference;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvator.floatingcontrol.R;
import com.dorvator.floatingcontrol.manager.AppPreferences;
import com.dorvator.floatingcontrol.manager.WidgetManager;
import com.dorvator.floatingcontrol.preference.FloatSeekBarPreference;
import com.dorvator.floatingcontrol.preference.SeekBarPreference;

import java.util.Locale;

/**
 * Settings screen for the widget transparency
 */
public class SsyPreferenceAlphaActivity extends BasePreferenceActivity {

    /**
     * Set by the fragment on any preference change or saved value; read only when the activity is
     * finishing.
     */
    private boolean changed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferenceFragment = new PrefsAlphaFragment();
        preferenceFragment.setBaseActivity(this);

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(android.R.id.content, preferenceFragment);
        fragmentTransaction.commit();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // isFinishing keeps ordinary pauses from backing up, so a session's changes are backed up
        // once, on exit.
        if (isFinishing() && changed) {
            AppPreferences.getInstance().createPrefBackup();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // True unless the paid-ad flag is set; this runs after the base onResume has set it to
        // false.
        finishOnPause = !AppPreferences.getInstance().getBoolean(
                AppPreferences.KEY_ETC_PAID_AD);
    }

    /**
     * Preference fragment for the transparency settings
     */
    public static class PrefsAlphaFragment extends BasePrefFragment {

        /**
         * Typed reference to the host, set along with the static base field in setBaseActivity, so
         * a restore through onAttach fills it too.
         */
        private SsyPreferenceAlphaActivity alphaActivity;
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            // super has already applied the banner through the shared static activity. This
            // applies it again through alphaActivity.
            View view = super.onCreateView(inflater, container, savedInstanceState);
            if (view != null) {
                View listContainer = view.findViewById(android.R.id.list);
                alphaActivity.setBannerView(listContainer, true);
                alphaActivity.updateAdLayout();
            }
            return view;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Preferences must be inflated before the findPreference calls below, which would
            // otherwise return null.
            addPreferencesFromResource(R.xml.layout_preference_alpha);
            refreshAlphaSummary();

            ((CheckBoxPreference)findPreference(AppPreferences.KEY_SETTING_KEEP_ALPHA))
                    .setChecked(AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_KEEP_ALPHA));
            // Checkbox changes go to onPreferenceChange, which stores them and applies them to the
            // widget.
            findPreference(AppPreferences.KEY_SETTING_KEEP_ALPHA).setOnPreferenceChangeListener(this);

            ((FloatSeekBarPreference)findPreference(AppPreferences.KEY_SETTING_WIDGET_ALPHA))
                    .setOnSeekBarPreferenceChangedListener(this);
        }

        @Override
        public void setBaseActivity(BasePreferenceActivity basePreferenceActivity) {
            super.setBaseActivity(basePreferenceActivity);
            // The cast means this fragment can only be hosted by SsyPreferenceAlphaActivity.
            alphaActivity = (SsyPreferenceAlphaActivity)basePreferenceActivity;
        }

        /**
         * Summary from the stored alpha, rounded to a whole percent: 0.5 shows "     50 %". With
         * nothing stored, the 1.0 default shows 100 %.
         */
        private void refreshAlphaSummary() {
            ((SeekBarPreference)findPreference(AppPreferences.KEY_SETTING_WIDGET_ALPHA)).setSummary(String.format(Locale.getDefault(), "     %d %%",
                    Math.round(AppPreferences.getInstance().getFloat(AppPreferences.KEY_SETTING_WIDGET_ALPHA, 1.0f) * 100)));
        }

        /* (non-Javadoc)
         * @see com.dorvator.floatingcontrol.activity.preference.BasePreferenceActivity.BasePrefFragment#onPreferenceChange
         * (android.preference.Preference, java.lang.Object)
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String preferenceKey = preference.getKey();
            // Any change marks the session as changed, including changes to keys other than
            // keep-alpha.
            alphaActivity.changed = true;

            if (preferenceKey.equals(AppPreferences.KEY_SETTING_KEEP_ALPHA)) {
                // The cast unboxes newValue, which a CheckBoxPreference delivers as a Boolean.
                AppPreferences.getInstance().putBoolean(AppPreferences.KEY_SETTING_KEEP_ALPHA, (boolean) newValue);
                WidgetManager.getInstance().toggleAlpha((boolean) newValue);
            }
            return true;
        }

        /**
         * Percent is rounded, so a stored 0.53 (0.5299999 as a float) gives "53 %".
         */
        private static void setAlphaText(TextView alphaValue, float value) {
            alphaValue.setText(String.format(Locale.getDefault(), "%d %%", Math.round(value * 100)));
        }

        @Override
        public void onValueSaved(String key) {
            alphaActivity.changed = true;
            if (key.equals(AppPreferences.KEY_SETTING_WIDGET_ALPHA)) {
                refreshAlphaSummary();
                // Runs only after a saved alpha: the same toggleAlpha(false) as on cancel, then
                // the delayed toggle.
                WidgetManager.getInstance().toggleAlpha(false);
                WidgetManager.getInstance().toggleAlphaInDelay();
            }
        }

        @Override
        public void onCanceled(String key) {
            if (key.equals(AppPreferences.KEY_SETTING_WIDGET_ALPHA)) {
                WidgetManager.getInstance().toggleAlpha(false);
            }
        }

        @Override
        public int getProgressFromValue(String key, float value) {
            if (key.equals(AppPreferences.KEY_SETTING_WIDGET_ALPHA)) {
                // Inverse of getValueFromProgress: alpha 0.25 gives 0, 0.6 gives 60 - 25 = 35, and
                // 1.0 gives 75. Other keys give 0.
                return Math.round(value * 100) - 25;
            }
            return 0;
        }

        @Override
        public float getValueFromProgress(String key, int progress) {
            if (key.equals(AppPreferences.KEY_SETTING_WIDGET_ALPHA)) {
                // Progress 0 gives 0.25 and 75 gives 1.0. The float cast before dividing keeps the
                // fraction, so 35 gives 0.6 and not 0.
                return (float) (progress + 25) / 100;
            }
            return 0;
        }

        @Override
        public void onProgressChanged(String key, TextView seekBarValueText, float progress) {
            if (key.equals(AppPreferences.KEY_SETTING_WIDGET_ALPHA)) {
                // The float passed in is used as the alpha itself: it is shown as a percent and
                // goes straight to View.setAlpha.
                setAlphaText(seekBarValueText, progress);
                WidgetManager.getInstance().getWidgetView().setAlpha(progress);
            }
        }


        @Override
        public void setValueTextViews(String key, TextView seekBarMinText,
                TextView seekBarMaxText, TextView seekBarMidText, TextView seekBarValueText) {
            if (key.equals(AppPreferences.KEY_SETTING_WIDGET_ALPHA)) {
                // End labels show the mapped range, 25 % and 100 %.
                setAlphaText(seekBarMinText, 0.25f);
                setAlphaText(seekBarMaxText, 1.0f);
                // The current label uses the stored alpha, with the same 1.0 default as the
                // summary.
                setAlphaText(seekBarValueText, AppPreferences.getInstance().getFloat(key, 1.0f));
            }
        }
    }
}
