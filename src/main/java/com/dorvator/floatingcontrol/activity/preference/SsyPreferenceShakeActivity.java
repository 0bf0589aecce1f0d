/*
 * Shows the shake-gesture settings: an on/off checkbox and an intensity seek bar. The activity
 * wiring and the finish-time backup work the same way as on the other preference screens, driven
 * by backupPending. The fragment also acts as the seek bar's callback. It maps a stored intensity
 * to a seek bar position one lower. While the bar moves, it puts ShakeManager into TEST mode with
 * each value. When the value is saved or cancelled, it sets ShakeManager to NONE or SHOW depending
 * on whether the widget is visible.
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
import com.dorvator.floatingcontrol.manager.ShakeManager;
import com.dorvator.floatingcontrol.manager.WidgetManager;
import com.dorvator.floatingcontrol.preference.SeekBarPreference;
import com.dorvator.floatingcontrol.utils.LogUtils;

import java.util.Locale;

public class SsyPreferenceShakeActivity extends BasePreferenceActivity
{
    /**
     * Set by the change and save callbacks and read only when the activity finishes.
     */
    private boolean backupPending;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        preferenceFragment = new PrefsShakeFragment();
        // Must precede the commit, since onCreateView uses the activity reference this sets.
        preferenceFragment.setBaseActivity(this);

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(android.R.id.content, preferenceFragment);
        fragmentTransaction.commit();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        if(isFinishing() && backupPending) {
            AppPreferences.getInstance().createPrefBackup();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Reset on every resume to the inverse of the stored KEY_ETC_PAID_AD flag.
        finishOnPause = !AppPreferences.getInstance().getBoolean(AppPreferences.KEY_ETC_PAID_AD);
    }

    public static class PrefsShakeFragment extends BasePrefFragment
    {
        private SsyPreferenceShakeActivity shakeActivity;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View view = super.onCreateView(inflater, container, savedInstanceState);

            if(view != null) {
                View listView = view.findViewById(android.R.id.list);

                shakeActivity.setBannerView(listView, true);
                shakeActivity.updateAdLayout();
            }

            return view;
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.layout_preference_shake);

            ((CheckBoxPreference) findPreference(AppPreferences.KEY_SETTING_SHAKE)).setChecked(AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_SHAKE));

            // Shake motion
            findPreference(AppPreferences.KEY_SETTING_SHAKE).setOnPreferenceChangeListener(this);

            SeekBarPreference seekBarPreference;
            seekBarPreference = (SeekBarPreference) findPreference(AppPreferences.KEY_SETTING_SHAKE_INTENSITY);
            // From here on, SeekBarPreference calls back into this fragment for value mapping,
            // labels and save or cancel events.
            seekBarPreference.setOnSeekBarPreferenceChangedListener(this);
        }

        @Override
        public void setBaseActivity(BasePreferenceActivity activity)
        {
            super.setBaseActivity(activity);

            shakeActivity = (SsyPreferenceShakeActivity) activity;
        }

        @Override
        public boolean onPreferenceChange(final Preference preference, Object newValue)
        {
            String key = preference.getKey();
            // Marked even when the value is unchanged, so a finish after any toggle writes a
            // backup.
            shakeActivity.backupPending = true;

            LogUtils.error("key : " + key + ", value : " + newValue);

            // Handle item change
            if(key.equals(AppPreferences.KEY_SETTING_SHAKE)) {
                // The checkbox state is copied into AppPreferences explicitly.
                AppPreferences.getInstance().putBoolean(key, (boolean) newValue);
            }

            return true;
        }

        private void setIntensityText(TextView textView, float value, boolean simple)
        {
            // The simple form shows only the number. Otherwise a label is added: below 3 reads as
            // insensitive, so 1 gives "1 (insensitive)" and 6 gives "6 (sensitive)". Fractions are
            // truncated by the int cast.
            if(simple) {
                textView.setText(String.format(Locale.getDefault(), "%d", (int) value));
            } else {
                int resId;
                resId = value < 3 ? R.string.label_insensitive : R.string.label_sensitive;
                textView.setText(String.format(Locale.getDefault(), "%d (%s)", (int) value, getString(resId)));
            }
        }

        @Override
        public void onValueSaved(String key)
        {
            shakeActivity.backupPending = true;

            if(key.equals(AppPreferences.KEY_SETTING_SHAKE_INTENSITY)) {
                // After a save, test mode ends: NONE while the widget is visible, SHOW otherwise.
                ShakeManager.getInstance().setShakeType(WidgetManager.getInstance().isVisible() ? ShakeManager.SHAKE_TYPE.NONE : ShakeManager.SHAKE_TYPE.SHOW);
            }
        }

        @Override
        public void onCanceled(String key)
        {
            // A cancel does not set backupPending, because no value was written.
            if(key.equals(AppPreferences.KEY_SETTING_SHAKE_INTENSITY)) {
                // Test mode ends as on a save: off while the widget view exists and is visible,
                // otherwise set to show it.
                if(WidgetManager.getInstance().getWidgetView() != null &&
                        WidgetManager.getInstance().getWidgetView().getVisibility() == View.VISIBLE) {
                    ShakeManager.getInstance().setShakeType(ShakeManager.SHAKE_TYPE.NONE);
                } else {
                    ShakeManager.getInstance().setShakeType(ShakeManager.SHAKE_TYPE.SHOW);
                }
            }
        }

        @Override
        public int getProgressFromValue(String key, float value)
        {
            if(key.equals(AppPreferences.KEY_SETTING_SHAKE_INTENSITY)) {
                // Intensity 1 maps to progress 0 and 6 to progress 5; getValueFromProgress is the
                // exact inverse. Other keys map to 0.
                return (int) value - 1;
            }

            return 0;
        }

        @Override
        public float getValueFromProgress(String key, int progress)
        {
            if(key.equals(AppPreferences.KEY_SETTING_SHAKE_INTENSITY)) {
                return progress + 1;
            }

            return 0;
        }

        @Override
        public void onProgressChanged(String key, TextView textView, float value)
        {
            if(key.equals(AppPreferences.KEY_SETTING_SHAKE_INTENSITY)) {
                setIntensityText(textView, value, true);
                // Each move of the bar switches ShakeManager to TEST with the new intensity, so
                // the user can try it before saving.
                ShakeManager.getInstance().setShakeType(ShakeManager.SHAKE_TYPE.TEST, (int) value);
            }
        }

        @Override
        public void setValueTextViews(String key, TextView min, TextView max, TextView mean, TextView value)
        {
            if(key.equals(AppPreferences.KEY_SETTING_SHAKE_INTENSITY)) {
                // Inside this branch the key always matches, so the end labels read 1 and 6.
                setIntensityText(min, 1, false);
                setIntensityText(max,
                        key.equals(AppPreferences.KEY_SETTING_SHAKE_INTENSITY) ? 6.0F : 7.0F,
                        false);

                // Shows the stored intensity, or 3 when none is stored.
                setIntensityText(value, AppPreferences.getInstance().getInt(key, 3), true);
            }
        }
    }
}
