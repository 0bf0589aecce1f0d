/*
 * Shows the settings for how many rows of shortcut buttons there are, and whether they are shown
 * as a single row. The activity creates the fragment, passes itself in through setBaseActivity and
 * then commits it into the content view. Every change handled by the fragment sets the activity's
 * backupPending flag, so onPause writes a preference backup only when the screen is finishing
 * after an edit. A request for more than one row without a subscription opens a purchase offer
 * instead. A reduction that would drop rows still holding apps asks for confirmation, which it
 * detects through hasAppsInRows. Otherwise applyRowCount stores the count, updates ShortcutManager
 * on the UI thread and refreshes the row summary.
 */
package com.dorvator.floatingcontrol.activity.preference;

import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvator.floatingcontrol.R;
import com.dorvator.floatingcontrol.manager.AppPreferences;
import com.dorvator.floatingcontrol.manager.BillingManager;
import com.dorvator.floatingcontrol.manager.FoldManager;
import com.dorvator.floatingcontrol.manager.ShortcutManager;
import com.dorvator.floatingcontrol.utils.ButtonTagUtils;
import com.dorvator.floatingcontrol.utils.LogUtils;

import java.util.Locale;

import org.json.JSONArray;

public class SsyPreferenceRowsActivity extends BasePreferenceActivity
{
    /**
     * Set by the fragment on any preference change, including one later cancelled in the confirm
     * dialog, and read only in onPause.
     */
    private boolean backupPending;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        preferenceFragment = new PrefsRowsFragment();
        // Must happen before the commit, because the fragment's onCreateView dereferences the
        // activity reference set here.
        preferenceFragment.setBaseActivity(this);

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(android.R.id.content, preferenceFragment);
        fragmentTransaction.commit();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // A pause that is not a finish, such as opening the purchase screen, writes no backup.
        if(isFinishing() && backupPending) {
            AppPreferences.getInstance().createPrefBackup();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Recomputed on every resume from the stored flag, so it is always the inverse of
        // KEY_ETC_PAID_AD.
        finishOnPause = !AppPreferences.getInstance().getBoolean(AppPreferences.KEY_ETC_PAID_AD);
    }

    public static class PrefsRowsFragment extends BasePrefFragment
    {
        private SsyPreferenceRowsActivity rowsActivity;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View view = super.onCreateView(inflater, container, savedInstanceState);

            if(view != null) {
                View listView = view.findViewById(android.R.id.list);

                rowsActivity.setBannerView(listView, true);
                rowsActivity.updateAdLayout();
            }

            return view;
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.layout_preference_rows);

            updateRowPreferences();

            // A missing count defaults to 1. It is formatted as a string because ListPreference
            // values are strings and must match the entry values.
            String rowStr = String.format(Locale.getDefault(), "%d", AppPreferences.getInstance().getInt(AppPreferences.KEY_SETTING_APP_ROW, 1));
            ((ListPreference) findPreference(AppPreferences.KEY_SETTING_APP_ROW)).setValue(rowStr);
            ((CheckBoxPreference) findPreference(AppPreferences.KEY_SETTING_SINGLE_ROW)).setChecked(AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_SINGLE_ROW));

            // The listeners are registered only after the initial values are written.
            findPreference(AppPreferences.KEY_SETTING_APP_ROW).setOnPreferenceChangeListener(this);
            findPreference(AppPreferences.KEY_SETTING_SINGLE_ROW).setOnPreferenceChangeListener(this);
        }

        @Override
        public void setBaseActivity(BasePreferenceActivity activity)
        {
            super.setBaseActivity(activity);

            // The cast requires the host to be this activity; any other BasePreferenceActivity
            // throws ClassCastException.
            rowsActivity = (SsyPreferenceRowsActivity) activity;
        }

        private void updateRowPreferences()
        {
            CheckBoxPreference singleRowPref = (CheckBoxPreference) findPreference(AppPreferences.KEY_SETTING_SINGLE_ROW);
            ListPreference rowPref = (ListPreference) findPreference(AppPreferences.KEY_SETTING_APP_ROW);

            // With one row, single-row mode has no meaning. It is switched off in ShortcutManager,
            // and the checkbox is unchecked and disabled until more rows are chosen.
            if(AppPreferences.getInstance().getInt(AppPreferences.KEY_SETTING_APP_ROW) == 1) {
                ShortcutManager.getInstance().setSingleRow(false);
                singleRowPref.setChecked(false);
                singleRowPref.setEnabled(false);
            } else {
                singleRowPref.setEnabled(true);
            }

            // For a stored count of 3, the summary reads the row message, a blank line, then "
            // 3 " followed by the row label.
            rowPref.setSummary(getString(R.string.msg_setting_shortcut_row) + "\n\n     " +
                    AppPreferences.getInstance().getInt(AppPreferences.KEY_SETTING_APP_ROW, 1) + " " + getString(R.string.label_row));
        }

        @Override
        public boolean onPreferenceChange(final Preference preference, Object newValue)
        {
            String key = preference.getKey();
            rowsActivity.backupPending = true;

            LogUtils.error("key : " + key + ", value : " + newValue);

            // Handle item change
            if(key.equals(AppPreferences.KEY_SETTING_APP_ROW)) {
                // ListPreference delivers its value as a string such as "2".
                final int rowCount = Integer.parseInt(newValue.toString());

                // In this branch nothing is written to AppPreferences, so the stored count keeps
                // its old value.
                if(rowCount > 1 && !AppPreferences.getInstance().hasSubscribed()) {
                    rowsActivity.showPurchaseOffer(BillingManager.Item.SUBSCRIPTION_ROWS);
                } else {
                    // Check if there is any item to modify
                    if(hasAppsInRows(rowCount, AppPreferences.getInstance().getInt(AppPreferences.KEY_SETTING_APP_ROW, 1))) {
                        rowsActivity.showDismissableConfirm(getString(R.string.msg_warning_remove_row), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                rowsActivity.dismissDialog();
                                applyRowCount(rowCount);
                            }
                        }, null, new DialogInterface.OnDismissListener()
                        {
                            @Override
                            public void onDismiss(DialogInterface dialog)
                            {
                                // Re-reads the stored count. After a cancel the list shows the old
                                // value again; after a confirm it shows the count that
                                // applyRowCount has stored.
                                int rowCount = AppPreferences.getInstance().getInt(AppPreferences.KEY_SETTING_APP_ROW, 1);
                                ListPreference listPreference = (ListPreference) findPreference(AppPreferences.KEY_SETTING_APP_ROW);
                                listPreference.setValue(String.format("%d", rowCount));
                            }
                        });
                    } else {
                        applyRowCount(rowCount);
                    }
                }
            } else if(key.equals(AppPreferences.KEY_SETTING_SINGLE_ROW)){
                // Toggling single-row mode always unfolds the view first.
                FoldManager.getInstance().setFoldView(false);

                // A checkbox delivers a Boolean. Switching on sets the flag and then shrinks;
                // switching off expands first and then clears the flag.
                if((boolean) newValue) {
                    ShortcutManager.getInstance().setSingleRow(true);
                    ShortcutManager.getInstance().shrink();
                } else {
                    ShortcutManager.getInstance().expand();
                    ShortcutManager.getInstance().setSingleRowInPost(false);
                }
            }

            // The change is always accepted, even when a purchase offer or confirm dialog was
            // shown.
            return true;
        }

        private void applyRowCount(final int rowCount)
        {
            // Stored first, so that updateRowPreferences below and the dialog's dismiss listener
            // read the new count.
            AppPreferences.getInstance().putInt(AppPreferences.KEY_SETTING_APP_ROW, rowCount);

            // Apply and show it
            ListPreference listPreference = (ListPreference) findPreference(AppPreferences.KEY_SETTING_APP_ROW);
            listPreference.setValue(String.format("%d", rowCount));

            ButtonTagUtils.clearUnusedTags(rowCount);

            // The ShortcutManager updates run through runOnUiThread, which runs them at once when
            // already on the UI thread.
            rowsActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    ShortcutManager.getInstance().resetRows();
                    ShortcutManager.getInstance().updateRowCountInPost(rowCount);

                    // Only matters while single-row mode is on. Dropping to one row turns that
                    // mode off and expands; more rows just makes the rows visible.
                    if(AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_SINGLE_ROW)) {
                        if(rowCount == 1) {
                            ShortcutManager.getInstance().setSingleRow(false);
                            ShortcutManager.getInstance().expand();
                        } else {
                            ShortcutManager.getInstance().setRowsVisibility(View.VISIBLE);
                        }
                    }
                }
            });

            FoldManager.getInstance().setFoldView(false);
            // Refreshes the summary and checkbox state. For a count of 1 this also forces
            // single-row mode off.
            updateRowPreferences();
        }
    }

    /**
     * Check if there are apps
     * @param current new row count
     * @param previous old row count
     * @return has apps in disabled rows
     */
    private static boolean hasAppsInRows(int current, int previous)
    {
        // Keeping or raising the count never hides a row, so there is nothing to confirm.
        if(current >= previous) {
            return false;
        }

        int start = current;

        // Check only dismissed items
        for(int i = previous - 1; i >= start; i--) {
            for (int j = 0; j < 4; j++) {
                String key = ButtonTagUtils.wrapperGenerateKeyForAppBtn(i, j);
                String apps = AppPreferences.getInstance().getString(key);
                // A missing or unparsable value counts as an empty slot rather than failing the
                // check.
                try {
                    JSONArray jsonArray = new JSONArray(apps);
                    if(jsonArray.length() > 0) {
                        return true;
                    }
                } catch(Exception e) {
                    // Ignored
                }
            }
        }

        return false;
    }
}
