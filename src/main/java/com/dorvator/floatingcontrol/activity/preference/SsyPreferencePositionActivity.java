/*
 * Builds the widget position settings screen. PrefsPositionFragment loads the position XML, syncs
 * the center-widget checkbox, and opens a confirm dialog from the center-position row. While that
 * dialog is open the user drags the floating widget, and the activity's Handler rewrites the
 * dialog text from x and y values sent in each message. Confirming stores the widget's position as
 * the center, converted to portrait coordinates and shifted by one button size when the widget is
 * unfolded. Dismissing moves the widget back to where it was and snaps it to an edge unless free
 * movement is on. The prefsChanged flag is set by the fragment and triggers a backup when the
 * activity finishes.
 */
package com.dorvator.floatingcontrol.activity.preference;

import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Point;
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
import com.dorvator.floatingcontrol.manager.MovementManager;
import com.dorvator.floatingcontrol.manager.FoldManager;
import com.dorvator.floatingcontrol.manager.AppPreferences;
import com.dorvator.floatingcontrol.manager.WidgetSizeManager;
import com.dorvator.floatingcontrol.manager.ScreenHelper;
import com.dorvator.floatingcontrol.manager.WidgetManager;
import com.dorvator.floatingcontrol.utils.LogUtils;

public class SsyPreferencePositionActivity extends BasePreferenceActivity {


    /**
     * Set to true by the fragment on a checkbox change or a confirmed center position; read by
     * onPause only when the activity is finishing.
     */
    private boolean prefsChanged;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        preferenceFragment = new PrefsPositionFragment();
        // onAttach runs this too, before onCreateView dereferences positionActivity.
        preferenceFragment.setBaseActivity(this);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // The commit is asynchronous; the fragment's onCreate and onCreateView run after this
        // method returns.
        transaction.replace(android.R.id.content, preferenceFragment);

        transaction.commit();
    }


    @Override
    protected void onPause() {
        super.onPause();
        if (isFinishing()) {
            if (prefsChanged) {
                // Pauses that do not finish the activity skip the backup.
                AppPreferences.getInstance().createPrefBackup();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Unlike the fold and purchase screens, a new Handler is built on every resume and
        // replaces the previous one.
        _handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                switch (message.what) {
                    // widget moved: show its new position in the dialog
                    case AppConstants.MSG_SETTINGS_POSITION: {
                        // Position messages that arrive while no dialog is showing are dropped.
                        if (isDialogShowing()) {
                            Bundle bun = message.getData();
                            int x = bun.getInt("x");
                            int y = bun.getInt("y");

                            if (!FoldManager.getInstance().isFolded()) {
                                // The unfolded offset matches the one added when the center is
                                // confirmed, so the numbers shown are the ones that would be
                                // stored. For example, x = 100 with a button-size multiple of 40
                                // shows 140.
                                x = x + WidgetSizeManager.getInstance().getBtnSizeMultiple(1);
                                y = y + WidgetSizeManager.getInstance().getBtnSizeMultiple(1);
                            }

                            // Negative coordinates are clamped so the dialog never shows values
                            // below 0.
                            if (x < 0) {
                                x = 0;
                            }

                            if (y < 0) {
                                y = 0;
                            }

                            String msg = String.format(getString(R.string.msg_dialog_pos), x, y);
                            String msgText = String.format("%s\n\n%s", getString(R.string.msg_dialog_move_to_set_pos), msg);
                            updateDialogMsg(msgText);
                        }
                    }
                    break;
                }
                // Returning false lets Handler's own handleMessage run after this callback; for a
                // plain Handler that method does nothing.
                return false;
            }
        });

        // Recomputed on each resume: true while KEY_ETC_PAID_AD is stored false.
        finishOnPause = !AppPreferences.getInstance().getBoolean(AppPreferences.KEY_ETC_PAID_AD);
    }


    /**
     * Reaches the activity through positionActivity, which must be set through setBaseActivity
     * before onCreateView and any click.
     */
    public static class PrefsPositionFragment extends BasePrefFragment {

        private SsyPreferencePositionActivity positionActivity;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View view = super.onCreateView(inflater, container, savedInstanceState);

            if (view != null) {
                View listView = view.findViewById(android.R.id.list);

                positionActivity.setBannerView(listView, true);
                positionActivity.updateAdLayout();

            }

            return view;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {


            super.onCreate(savedInstanceState);

            // Rows must be added before the findPreference lookups below, which call methods on
            // their results.
            addPreferencesFromResource(R.xml.layout_preference_position);

            CheckBoxPreference centerWidgetPref = (CheckBoxPreference) findPreference(AppPreferences.KEY_SETTING_CENTER_WIDGET);
            centerWidgetPref.setChecked(AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_CENTER_WIDGET));

            findPreference(AppPreferences.KEY_SETTING_CENTER_WIDGET).setOnPreferenceChangeListener(this);
            // This row is looked up by a string-resource key rather than an AppPreferences
            // constant; its clicks go to onPreferenceClick.
            Preference centerPosPref = findPreference(getString(R.string.pref_key_center_position));
            centerPosPref.setOnPreferenceClickListener(this);

        }


        @Override
        public void setBaseActivity(BasePreferenceActivity activity) {
            super.setBaseActivity(activity);
            // The cast requires a SsyPreferencePositionActivity; any other activity throws
            // ClassCastException.
            positionActivity = (SsyPreferencePositionActivity) activity;
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String key = preference.getKey();

            // note the changed state
            positionActivity.prefsChanged = true;

            LogUtils.error("key : " + key + ", value : " + newValue);

            // Only the center-widget key is written; any other key still marks the screen as
            // changed and returns true.
            if (key.equals(AppPreferences.KEY_SETTING_CENTER_WIDGET)) {
                AppPreferences.getInstance().putBoolean(key, (Boolean)newValue);
            }

            return true;
        }


        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Rows are dispatched by title resource; only the center-position title does anything.
            switch(preference.getTitleRes()) {
                case R.string.pref_title_center_widget_position:
                    // The widget's current position is captured, with defaults of 100 and 300, so
                    // the dismiss listener can move it back.
                    int widgetPosX = AppPreferences.getInstance().getInt(AppPreferences.KEY_WIDGET_POS_X, 100);
                    int widgetPosY = AppPreferences.getInstance().getInt(AppPreferences.KEY_WIDGET_POS_Y, 300);
                    int x = AppPreferences.getInstance().getInt(AppPreferences.KEY_SETTING_CENTER_WIDGET_X, 0);
                    int y = AppPreferences.getInstance().getInt(AppPreferences.KEY_SETTING_CENTER_WIDGET_Y, 0);

                    // This reverses the offset applied when the center was stored: a stored 140
                    // with a multiple of 40 moves the unfolded widget to 100.
                    if (!FoldManager.getInstance().isFolded()) {
                        x = x - WidgetSizeManager.getInstance().getBtnSizeMultiple(1);
                        y = y - WidgetSizeManager.getInstance().getBtnSizeMultiple(1);
                    }

                    // The widget is placed at the stored center before the dialog opens, so
                    // dragging starts from the previous choice.
                    WidgetManager.getInstance().updateWidgetPosTo(x, y);

                    // The text shows the stored center, as the updates while dragging do.
                    String msg = String.format(getString(R.string.msg_dialog_pos),
                            AppPreferences.getInstance().getInt(AppPreferences.KEY_SETTING_CENTER_WIDGET_X, 0),
                            AppPreferences.getInstance().getInt(AppPreferences.KEY_SETTING_CENTER_WIDGET_Y, 0));
                    String msgText = String.format("%s\n\n%s", getString(R.string.msg_dialog_move_to_set_pos), msg);
                    // Takes a confirm listener, a cancel listener with an empty body, and a
                    // dismiss listener that restores the widget.
                    positionActivity.showDismissableConfirm(msgText,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Reads the widget position from preferences when the user
                                    // confirms, using the same defaults as above.
                                    int x = AppPreferences.getInstance().getInt(AppPreferences.KEY_WIDGET_POS_X, 100);
                                    int y = AppPreferences.getInstance().getInt(AppPreferences.KEY_WIDGET_POS_Y, 300);
                                    // Outside portrait orientation the position is converted with
                                    // getPortraitPos, so the center is stored in portrait
                                    // coordinates.
                                    if (positionActivity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
                                        Point pt = ScreenHelper.getInstance().getPortraitPos(x, y);
                                        x = pt.x;
                                        y = pt.y;

                                    }

                                    // This is the same one-button offset the Handler adds to the
                                    // live text, so the stored values match what the dialog
                                    // showed.
                                    if (!FoldManager.getInstance().isFolded()) {
                                        x = x + WidgetSizeManager.getInstance().getBtnSizeMultiple(1);
                                        y = y + WidgetSizeManager.getInstance().getBtnSizeMultiple(1);
                                    }

                                    AppPreferences.getInstance().putInt(AppPreferences.KEY_SETTING_CENTER_WIDGET_X, x);
                                    AppPreferences.getInstance().putInt(AppPreferences.KEY_SETTING_CENTER_WIDGET_Y, y);
                                    positionActivity.prefsChanged = true;
                                }
                            }, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            },
                            new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // Returns the widget to the position captured at click time;
                                    // when movement is not free, it is then snapped to a screen
                                    // edge.
                                    WidgetManager.getInstance().updateWidgetPosTo(widgetPosX, widgetPosY);

                                    if (!MovementManager.getInstance().isFreeMovement()) {
                                        WidgetManager.getInstance().stickWidgetToEdge();
                                    }
                                }
                            }
                            );
                    break;
            }

            return true;
        }
    }
}
