/*
 * Background image settings screen for the widget's buttons and its clock. Clicking either
 * preference records the target in backgroundType. With no image stored, it starts the image
 * chooser after the storage permission check; otherwise it offers edit or remove in a dialog. The
 * picked image comes back through onActivityResult, which hands its URI string to applyBackground,
 * and applyBackground reads backgroundType to choose the target, so the field must be set before
 * the chooser opens. applyBackground stores the URI, redraws the buttons or the clock and resets
 * the fold view, and an empty string removes the image.
 */
package com.dorvator.floatingcontrol.activity.preference;

import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvator.floatingcontrol.R;
import com.dorvator.floatingcontrol.manager.CameraFlashManager;
import com.dorvator.floatingcontrol.manager.FoldManager;
import com.dorvator.floatingcontrol.manager.AppPreferences;
import com.dorvator.floatingcontrol.manager.WidgetManager;
import com.dorvator.floatingcontrol.utils.LaunchUtils;
import com.dorvator.floatingcontrol.utils.LogUtils;
import com.dorvator.floatingcontrol.utils.ToastUtils;
import com.dorvator.floatingcontrol.utils.UiUtils;

/**
 * Settings screen for the button and clock background images
 *
 */
public class SsyPreferenceBackgroundActivity extends BasePreferenceActivity {

    /**
     * Set when an image is applied or removed; onPause reads it when finishing to decide on a
     * backup.
     */
    private boolean imageChanged;
    /**
     * Target for the next applied URI; each click sets it before any chooser or dialog action.
     */
    private BackgroundType backgroundType = BackgroundType.DEFAULT_BTN;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferenceFragment = new PrefsBackgroundFragment();
        preferenceFragment.setBaseActivity(this);

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(android.R.id.content, preferenceFragment);
        fragmentTransaction.commit();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The backup is taken once, on the way out, however many images were changed.
        if (isFinishing() && imageChanged) {
            AppPreferences.getInstance().createPrefBackup();
        }
    }

    /**
     * Same handling as the base class: a toast for the result, then the widget is made visible
     * again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case __REQUEST_CODE_PERMISSION_READ_WRITE: {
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
                WidgetManager.getInstance().setVisibility(true);
                return;
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Restores the paid-ad rule for finishOnPause, which was cleared before the chooser was
        // launched.
        finishOnPause = !AppPreferences.getInstance().getBoolean(AppPreferences.KEY_ETC_PAID_AD);

        // Only the image pick with RESULT_OK applies an image. A cancelled pick changes nothing.
        if (LaunchUtils.REQUEST_SELECT_PIC == requestCode) {
            if (resultCode == RESULT_OK) {
                if (data == null) {
                    LogUtils.debug("data null");
                    // With no result intent, nothing is stored and imageChanged keeps its value.
                    return;
                }
                imageChanged = true;
                // The content URI is stored as a string and parsed again when the clock image is
                // loaded.
                applyBackground(data.getData().toString());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        finishOnPause = !AppPreferences.getInstance().getBoolean(
                AppPreferences.KEY_ETC_PAID_AD);
    }

    public enum BackgroundType {
        DEFAULT_BTN, CLOCK
    }

    private void applyBackground(String uriString) {

        // Set here as well, so a removal through the dialog, which never reaches onActivityResult,
        // still counts as a change.
        imageChanged = true;

        if (backgroundType == BackgroundType.DEFAULT_BTN) {
            // Only the preference carries the new URI; setDefaultButtonIcons gets null and a flag
            // that is true when CameraFlashManager reports no cameras.
            AppPreferences.getInstance().putString(AppPreferences.KEY_SETTING_BACKGROUND_IMAGE_URI, uriString);
            WidgetManager.getInstance()
                    .setDefaultButtonIcons(
                            null,
                            CameraFlashManager.getInstance().getCameraListSize() == 0);
        }
        else {
            AppPreferences.getInstance().putString(AppPreferences.KEY_SETTING_CLOCK_BACKGROUND_IMAGE_URI, uriString);

            // An empty string, as the remove choice sends, leaves imageUri null.
            Uri imageUri = null;
            if (!TextUtils.isEmpty(uriString)) {
                imageUri = Uri.parse(uriString);
            }
            Bitmap bitmap = UiUtils.getImageBitmapFromUri(getApplicationContext(), imageUri);
            View clockView = WidgetManager.getInstance().getWidgetView().findViewById(R.id.widget_clock_bg);
            // A null bitmap, whether from a removed image or any other null result of
            // getImageBitmapFromUri, falls back to the clock_dial drawable.
            if (bitmap != null) {
                clockView.setBackground(new BitmapDrawable(getResources(), bitmap));
            }
            else {
                clockView.setBackground(UiUtils.getDrawable(getApplicationContext(), R.drawable.clock_dial));
            }
        }
        // Runs for both targets after the image is applied.
        FoldManager.getInstance().setFoldView(false);
    }

    /**
     * Preference fragment for the background image settings
     */
    public static class PrefsBackgroundFragment extends BasePrefFragment {

        /**
         * Typed host used for backgroundType, finishOnPause and the choice dialog; set in
         * setBaseActivity.
         */
        private SsyPreferenceBackgroundActivity backgroundActivity;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);
            if (view != null) {
                View listContainer = view.findViewById(android.R.id.list);
                backgroundActivity.setBannerView(listContainer, true);
                backgroundActivity.updateAdLayout();
            }
            return view;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Preferences must be inflated before the findPreference calls below can find them.
            addPreferencesFromResource(R.xml.layout_preference_background);
            findPreference(AppPreferences.KEY_SETTING_BACKGROUND_IMAGE_URI).setOnPreferenceClickListener(this);
            findPreference(AppPreferences.KEY_SETTING_CLOCK_BACKGROUND_IMAGE_URI).setOnPreferenceClickListener(this);
        }

        @Override
        public void setBaseActivity(BasePreferenceActivity basePreferenceActivity) {
            super.setBaseActivity(basePreferenceActivity);
            backgroundActivity = (SsyPreferenceBackgroundActivity)basePreferenceActivity;
        }

        /* (non-Javadoc)
         * @see android.preference.Preference.OnPreferenceClickListener#onPreferenceClick(android.preference.Preference)
         */
        @Override
        public boolean onPreferenceClick(Preference preference) {

            // Clicks are told apart by title resource, not by key; a preference with any other
            // title does nothing.
            switch (preference.getTitleRes()) {
                case R.string.pref_title_background_buttons:
                case R.string.pref_title_background_clock: {

                    String uriString = null;

                    if (preference.getTitleRes() == R.string.pref_title_background_buttons) {
                        backgroundActivity.backgroundType = BackgroundType.DEFAULT_BTN;
                        uriString = AppPreferences.getInstance().getString(
                                AppPreferences.KEY_SETTING_BACKGROUND_IMAGE_URI);
                    }
                    else {
                        backgroundActivity.backgroundType = BackgroundType.CLOCK;
                        uriString = AppPreferences.getInstance().getString(
                                AppPreferences.KEY_SETTING_CLOCK_BACKGROUND_IMAGE_URI);
                    }

                    if (TextUtils.isEmpty(uriString)) {
                        // Cleared before leaving for the chooser or the permission prompt;
                        // onActivityResult and onResume set it again.
                        backgroundActivity.finishOnPause = false;
                        // The same code is handled in onRequestPermissionsResult.
                        if (backgroundActivity.checkPermissions(__REQUEST_CODE_PERMISSION_READ_WRITE)) {
                            LaunchUtils.launchImageChooser(backgroundActivity);
                        }
                        else {
                            // The widget is hidden here; onRequestPermissionsResult makes it
                            // visible again for this request code.
                            WidgetManager.getInstance().setVisibility(false, true);
                        }
                    }
                    else {
                        // Order matters: index 0 is edit and 1 is remove in onClick below.
                        CharSequence items[] = new CharSequence[] {
                                getString(R.string.msg_widget_edit),
                                getString(R.string.msg_widget_remove) };

                        backgroundActivity.showChoiceDialog(items, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        backgroundActivity.finishOnPause = false;
                                        // Editing goes straight to the chooser; the permission
                                        // check runs only when no image is stored.
                                        LaunchUtils.launchImageChooser(backgroundActivity);
                                        break;
                                    case 1:
                                        // Removal stores an empty URI; for the clock this brings
                                        // back the dial drawable.
                                        backgroundActivity.applyBackground("");
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });

                    }
                    break;
                }
                default:
                    break;
            }
            // Every click is reported as handled, including ones the switch ignores.
            return true;
        }
    }
}
