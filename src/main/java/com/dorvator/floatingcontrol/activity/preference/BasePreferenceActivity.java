/*
 * Base activity for the settings screens, plus a base preference fragment for subclasses to fill
 * in. On creation it turns off restart-on-tap and finish-on-pause, hides the buttons and title
 * bar, and switches the camera flash off if it is on. For the show-setting action it also messages
 * the service handler. BasePrefFragment keeps the hosting activity in a static field, set either
 * by the subclass activity before its commit or by onAttach, and uses it in onCreateView to put
 * the banner over the preference list. Its listener methods are empty or zero defaults, and the
 * change and click listeners return true.
 */
package com.dorvator.floatingcontrol.activity.preference;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvator.floatingcontrol.R;
import com.dorvator.floatingcontrol.AppConstants;
import com.dorvator.floatingcontrol.activity.BaseActivity;
import com.dorvator.floatingcontrol.manager.ServiceManager;
import com.dorvator.floatingcontrol.manager.CameraFlashManager;
import com.dorvator.floatingcontrol.manager.WidgetManager;
import com.dorvator.floatingcontrol.preference.SeekBarPreference;
import com.dorvator.floatingcontrol.utils.HandlerUtils;
import com.dorvator.floatingcontrol.utils.ToastUtils;

/**
 * <p>Base Activity to manage preference fragments</p>
 */
public class BasePreferenceActivity extends BaseActivity {

    /**
     * Static, so every instance shares it; onPause resets it to null.
     */
    public static Handler _handler = null;
    /**
     * Subclasses create this fragment and place it into android.R.id.content in their onCreate.
     */
    protected BasePrefFragment preferenceFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Settings screens start with restart-on-tap off and finish-on-pause off; subclasses set
        // finishOnPause again in onResume.
        tapRestartEnabled = false;
        hideButtons();
        hideTitleBar();
        defaultFinishOnPause = false;

        // toggleFlash flips the current state, so it is called only when isFlashOn reports true,
        // which leaves the flash off.
        if (CameraFlashManager.getInstance().isFlashOn()) {
            CameraFlashManager.getInstance().toggleFlash();
        }
        if(getIntent() != null) {
            String action = getIntent() == null ? null : getIntent().getAction();
            // Only the show-setting action notifies the service handler. MSG_APPEAR and MSG_FOLD
            // are sent in that order; any other action or a missing intent sends nothing.
            if(action != null && action.equals(AppConstants.ACTION_SHOW_SETTING)) {
                HandlerUtils.sendHandlerMesage(ServiceManager.getInstance().getHandler(), AppConstants.MSG_APPEAR, null, null);
                HandlerUtils.sendHandlerMesage(ServiceManager.getInstance().getHandler(), AppConstants.MSG_FOLD, null, null);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        _handler = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the read-write code, which the background fragment passes to checkPermissions, is
        // handled. Any other request code is ignored.
        switch (requestCode) {
            case __REQUEST_CODE_PERMISSION_READ_WRITE: {
                // An empty grantResults array leaves this true and shows the granted toast.
                boolean granted = true;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
                if (granted) {
                    ToastUtils.showToastLong(this,getString(R.string.msg_toast_permission_granted));
                }
                else {
                    ToastUtils.showToastLong(this,getString(R.string.msg_toast_no_storage_permission));
                }
                // The widget is made visible whatever the result; the background screen hides it
                // when the permission check fails.
                WidgetManager.getInstance().setVisibility(true);
                return;
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reset on each resume; the subclasses' onResume sets it from the paid-ad preference after
        // this call.
        finishOnPause = false;
    }

    /**
     * Base PreferenceFragment
     */
    public static class BasePrefFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener,
            Preference.OnPreferenceClickListener, SeekBarPreference.ValueListener {

        /**
         * Static, so it holds the activity last passed to setBaseActivity for every fragment
         * instance.
         */
        protected static BasePreferenceActivity activity;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);
            if (view != null) {
                View listContainer = view.findViewById(android.R.id.list);
                // Needs activity to be set already, either by setBaseActivity before the commit or
                // by onAttach, which runs before onCreateView.
                activity.setBannerView(listContainer, true);
                activity.updateAdLayout();
            }
            return view;
        }

        public void setBaseActivity(BasePreferenceActivity basePreferenceActivity) {
            BasePrefFragment.activity = basePreferenceActivity;
        }

        /** A fragment that the system restores after a rotation gets its activity here too. */
        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // The cast needs a BasePreferenceActivity host; any other host throws
            // ClassCastException.
            setBaseActivity((BasePreferenceActivity) context);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public void setValueTextViews(String key, TextView seekBarMinText,
                TextView seekBarMaxText, TextView seekBarMidText, TextView seekBarValueText) {
        }

        @Override
        public float getValueFromProgress(String key, int progress) {
            // Default mapping; both conversions give 0 until a subclass overrides them.
            return 0;
        }

        @Override
        public int getProgressFromValue(String key, float value) {
            return 0;
        }

        @Override
        public void onProgressChangeFinished(String key, TextView seekBarValueText, float progress) {
        }

        @Override
        public void onProgressChanged(String key, TextView seekBarValueText, float progress) {
        }

        @Override
        public void onValueSaved(String key) {
        }

        @Override
        public void onCanceled(String key) {
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Returning true lets the preference keep the new value.
            return true;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            return true;
        }
    }
}
