/*
 * Builds the fold settings screen. The activity hosts PrefsFoldFragment, which loads the fold
 * preference XML, copies stored AppPreferences values into its rows, and writes user changes back
 * through its click, change and seek-bar callbacks. The fragment sets the activity's prefsChanged
 * flag whenever a value is written, and onPause reads that flag so a preference backup is made
 * only when the screen finishes after a change. The fragment also converts between seek-bar
 * progress and the auto-fold timer in half-second steps from 1 to 10 seconds. A Handler on the
 * activity re-reads the auto-fold checkbox when it receives the toggle message.
 */
package com.dorvator.floatingcontrol.activity.preference;

import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvator.floatingcontrol.R;
import com.dorvator.floatingcontrol.AppConstants;
import com.dorvator.floatingcontrol.manager.AppPreferences;
import com.dorvator.floatingcontrol.preference.FloatSeekBarPreference;
import com.dorvator.floatingcontrol.utils.LogUtils;

import java.util.Locale;

public class SsyPreferenceFoldActivity extends BasePreferenceActivity {


    /**
     * Set to true by the fragment's change, click and save callbacks and never reset; onPause
     * reads it only when the activity is finishing.
     */
    private boolean prefsChanged;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        preferenceFragment = new PrefsFoldFragment();
        // onAttach runs this too, before the fragment's onCreateView dereferences
        // foldActivity.
        preferenceFragment.setBaseActivity(this);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Replacing into android.R.id.content makes the preference list the whole screen content;
        // the commit is asynchronous, so the fragment's onCreate runs after this method returns.
        transaction.replace(android.R.id.content, preferenceFragment);

        transaction.commit();

        // Also called from onResume; the null check inside keeps the first Handler instead of
        // building a new one on every resume.
        initHandler();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses where the activity stays alive, such as moving to the background, skip the
        // backup; it runs only when the screen is really closing and something was changed.
        if (isFinishing()) {
            if (prefsChanged) {
                AppPreferences.getInstance().createPrefBackup();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Recomputed on every resume from the stored KEY_ETC_PAID_AD flag: true while that flag is
        // false, false once it is true.
        finishOnPause = !AppPreferences.getInstance().getBoolean(AppPreferences.KEY_ETC_PAID_AD);

        initHandler();

    }


    private void initHandler(){
        if (_handler == null) {
            _handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    switch (message.what) {
                        // refresh the auto fold checkbox from the stored value
                        case AppConstants.MSG_SETTINGS_TOGGLE_AUTOFOLD: {
                            // The checkbox takes the stored value rather than data from the
                            // message, so it shows whatever was last saved by any writer.
                            CheckBoxPreference autoFoldPref = (CheckBoxPreference) preferenceFragment.findPreference(AppPreferences.KEY_SETTING_AUTO_FOLD);
                            autoFoldPref.setChecked(AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_AUTO_FOLD));
                        } break;

                    }
                    // Returning true marks the message as handled, so Handler.handleMessage is not
                    // called after this callback.
                    return true;
                }
            });
        }
    }


    /**
     * Registers itself as the listener for every row it wires up in onCreate, and reaches the
     * activity through foldActivity, which must be set before onCreateView runs.
     */
    public static class PrefsFoldFragment extends BasePrefFragment {

        private SsyPreferenceFoldActivity foldActivity;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View view = super.onCreateView(inflater, container, savedInstanceState);

            if (view != null) {
                View listView = view.findViewById(android.R.id.list);

                // The list view is passed with true to setBannerView before updateAdLayout runs,
                // so the layout update sees the banner target.
                foldActivity.setBannerView(listView, true);
                foldActivity.updateAdLayout();

            }

            return view;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {


            super.onCreate(savedInstanceState);

            // Rows exist only after the XML is added; every findPreference below depends on this
            // call coming first.
            addPreferencesFromResource(R.xml.layout_preference_fold);

            // Summaries are filled from stored values before any interaction, so the screen opens
            // showing the saved mode and timer.
            updateSummaries();

            Preference autoFoldOrHidePref = findPreference(AppPreferences.KEY_SETTING_AUTO_FOLD_OR_HIDE);
            autoFoldOrHidePref.setOnPreferenceClickListener(this);

            CheckBoxPreference autoFoldPref = (CheckBoxPreference) findPreference(AppPreferences.KEY_SETTING_AUTO_FOLD);
            autoFoldPref.setChecked(AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_AUTO_FOLD));
            CheckBoxPreference showProgressPref = (CheckBoxPreference) findPreference(AppPreferences.KEY_SETTING_SHOW_PROGRESS);
            // Show-progress falls back to true when it is unset, while auto-fold uses the overload
            // without an explicit default.
            showProgressPref.setChecked(AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_SHOW_PROGRESS, true));
            // Both checkboxes are routed to onPreferenceChange, which writes the new value into
            // AppPreferences itself.
            findPreference(AppPreferences.KEY_SETTING_AUTO_FOLD).setOnPreferenceChangeListener(this);
            findPreference(AppPreferences.KEY_SETTING_SHOW_PROGRESS).setOnPreferenceChangeListener(this);

            FloatSeekBarPreference autoFoldTimerPref = (FloatSeekBarPreference) findPreference(AppPreferences.KEY_SETTING_AUTO_FOLD_TIMER_DURATION);
            // The timer seek bar calls back into this fragment, keyed by the preference key, to
            // convert values, format text and report saves.
            autoFoldTimerPref.setOnSeekBarPreferenceChangedListener(this);

        }

        @Override
        public void setBaseActivity(BasePreferenceActivity activity) {
            super.setBaseActivity(activity);
            // The cast requires a SsyPreferenceFoldActivity; any other BasePreferenceActivity
            // throws ClassCastException here.
            foldActivity = (SsyPreferenceFoldActivity) activity;
        }


        private void updateSummaries() {
            Preference summaryPref = findPreference(AppPreferences.KEY_SETTING_AUTO_FOLD_OR_HIDE);
            Preference timerPref = findPreference(AppPreferences.KEY_SETTING_AUTO_FOLD_TIMER_DURATION);
            // A stored 0, which is also the default, means fold; any other stored index, such as 1
            // from the choice dialog, shows the hide label.
            boolean isFold = AppPreferences.getInstance().getInt(AppPreferences.KEY_SETTING_AUTO_FOLD_OR_HIDE, 0) == 0;
            summaryPref.setSummary(getString(R.string.pref_summary_auto_fold_hide) + "\n\n     " +
                                           getString(isFold ? R.string.label_setting_auto_fold : R.string.label_setting_auto_hide));
            // The default of 5 seconds matches setValueTextViews. A fractional value gets one
            // decimal and a whole value gets none: 2.5 gives "     2.5" and 3.0 gives "     3",
            // each followed by the seconds label.
            float timerValue = AppPreferences.getInstance().getFloat(AppPreferences.KEY_SETTING_AUTO_FOLD_TIMER_DURATION, 5f);
            if (timerValue % 1 != 0) {
                timerPref.setSummary(String.format(Locale.getDefault(), "     %.1f %s",
                        timerValue, getString(R.string.label_seconds)));
            } else {
                timerPref.setSummary(String.format(Locale.getDefault(), "     %.0f %s",
                        timerValue, getString(R.string.label_seconds)));
            }
        }


        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Rows are told apart by title resource rather than key, so any row with this title
            // opens the same dialog.
            switch(preference.getTitleRes()) {
                case R.string.pref_title_auto_fold_hide:
                    String[] entries = getResources().getStringArray(R.array.entries_fold_hide);
                    foldActivity.showChoiceDialog(entries, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // which is the index of the chosen entry; it is stored as the mode,
                            // and the summary is refreshed at once so the new label appears
                            // without reopening the screen.
                            AppPreferences.getInstance().putInt(AppPreferences.KEY_SETTING_AUTO_FOLD_OR_HIDE, which);
                            foldActivity.prefsChanged = true;
                            updateSummaries();
                        }
                    });
                    break;
            }

            return true;
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
           String key = preference.getKey();

            // note the changed state
            foldActivity.prefsChanged = true;

            LogUtils.error("key : " + key + ", value : " + newValue);

            if (key.equals(AppPreferences.KEY_SETTING_AUTO_FOLD)) {
                // The cast assumes a checkbox row sends a Boolean. Returning true below lets the
                // preference apply the new checked state.
                AppPreferences.getInstance().putBoolean(key, (Boolean)newValue);

            } else if (key.equals(AppPreferences.KEY_SETTING_SHOW_PROGRESS)) {
                AppPreferences.getInstance().putBoolean(key, (Boolean)newValue);
            }

            return true;
        }


        /**
         * Uses the same one-decimal-or-none rule as updateSummaries but without the leading
         * spaces: 7.5 becomes "7.5" and 7.0 becomes "7", followed by the seconds label.
         */
        private void setTimerText(TextView textView, float timerValue){
            if (timerValue % 1 != 0) {
                textView.setText(String.format(Locale.getDefault(), "%.1f %s",
                        timerValue, getString(R.string.label_seconds)));
            } else {
                textView.setText(String.format(Locale.getDefault(), "%.0f %s",
                        timerValue, getString(R.string.label_seconds)));
            }
        }

        @Override
        public void onValueSaved(String key) {
            // note the changed state
            foldActivity.prefsChanged = true;

            // Only a timer save refreshes the summaries; other keys just mark the screen as
            // changed.
            if (key.equals(AppPreferences.KEY_SETTING_AUTO_FOLD_TIMER_DURATION)) {
                updateSummaries();
            }
        }

        @Override
        public void onCanceled(String key) {
            if (key.equals(AppPreferences.KEY_SETTING_AUTO_FOLD_TIMER_DURATION)) {

            }
        }

        @Override
        public int getProgressFromValue(String key, float timerValue) {
            if (key.equals(AppPreferences.KEY_SETTING_AUTO_FOLD_TIMER_DURATION)) {
                // This is the inverse of getValueFromProgress: 1 s gives 0, 5 s gives 8 and 10 s
                // gives 18. The int cast truncates, so 2.7 s gives 3.4, then progress 3, which
                // maps back to 2.5 s.
                return (int)(2 * timerValue - 2);
            }
            return 0;
        }

        @Override
        public float getValueFromProgress(String key, int progress) {
            if (key.equals(AppPreferences.KEY_SETTING_AUTO_FOLD_TIMER_DURATION)) {
                // The 2f divisor keeps half steps: progress 3 gives 1 + 1.5 = 2.5 s. Integer
                // division would give 2.0 s instead.
                return 1.0f + progress/2f;
            }
            return 0;
        }

        @Override
        public void onProgressChanged(String key, TextView textView, float timerValue) {
            if (key.equals(AppPreferences.KEY_SETTING_AUTO_FOLD_TIMER_DURATION)) {
                setTimerText(textView, timerValue);
            }
        }

        @Override
        public void setValueTextViews(String key, TextView minText, TextView maxText, TextView descriptionText, TextView curText) {
            if (key.equals(AppPreferences.KEY_SETTING_AUTO_FOLD_TIMER_DURATION)) {
                // The 1 s and 10 s labels match progress 0 and 18 under the mapping above. The
                // current value uses the same 5 s default as the summary.
                setTimerText(minText, 1f);
                setTimerText(maxText, 10f);
                setTimerText(curText, AppPreferences.getInstance().getFloat(key, 5f));
            }
        }
    }

}
