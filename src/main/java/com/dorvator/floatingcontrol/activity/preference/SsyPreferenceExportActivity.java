/*
 * Lets the user save the app's settings to a device file or to the server, restore them from
 * either place, and delete saved copies from the server. The activity hosts a preference fragment,
 * and all five of the fragment's buttons lead to one click handler. Device actions check storage
 * permission and then open an external file or folder chooser, whose result comes back through
 * onActivityResult. Server actions start a fetch or upload and finish inside
 * PreferenceSyncCallback methods. The fragment and activity share the destination field and the
 * finishOnPause flag, and the fragment must get its activity through setBaseActivity before its
 * view is created.
 */
package com.dorvator.floatingcontrol.activity.preference;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dorvator.floatingcontrol.R;
import com.dorvator.floatingcontrol.activity.BaseActivity;
import com.dorvator.floatingcontrol.adapter.ServerPrefAdapter;
import com.dorvator.floatingcontrol.manager.AppPreferences;
import com.dorvator.floatingcontrol.manager.CloudPrefManager;
import com.dorvator.floatingcontrol.manager.WidgetManager;
import com.dorvator.floatingcontrol.utils.FileUtils;
import com.dorvator.floatingcontrol.utils.LaunchUtils;
import com.dorvator.floatingcontrol.utils.LogUtils;
import com.dorvator.floatingcontrol.utils.NetworkUtils;
import com.dorvator.floatingcontrol.utils.ToastUtils;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Export & import preference
 */
public class SsyPreferenceExportActivity extends BasePreferenceActivity {

    /**
     * Set by each import or export click, before any chooser or dialog opens. promptExport reads
     * it later to choose the word (local or server) shown in the export-done message.
     */
    private Destination destination = Destination.DEVICE;
    /**
     * backup preferences when the activity is finishing in onPause
     */
    private boolean backupOnExit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setBaseActivity must run before the fragment's onCreateView, because exportActivity is
        // dereferenced there.
        preferenceFragment = new PrefsExportFragment();
        preferenceFragment.setBaseActivity(this);
        FragmentTransaction mFragmentTransaction = getFragmentManager().beginTransaction();
        // Replacing android.R.id.content makes the fragment the whole window content, so this
        // activity has no layout of its own.
        mFragmentTransaction.replace(android.R.id.content, preferenceFragment);
        mFragmentTransaction.commit();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // isFinishing tells a real exit apart from a pause caused by opening a chooser or the
        // permission dialog, so a backup is made only when the screen is closing and backupOnExit
        // is set.
        if (isFinishing() && backupOnExit) {
            AppPreferences.getInstance().createPrefBackup();
        }
    }

    /**
     * Preference screen with the import, export and remove buttons
     */
    public static class PrefsExportFragment extends BasePreferenceActivity.BasePrefFragment {

        private SsyPreferenceExportActivity exportActivity;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The banner attaches to the list view created by the base fragment, so if the view is
            // null, no banner or ad layout update happens.
            View rootView = super.onCreateView(inflater, container, savedInstanceState);

            // Set ads banner & ad layout
            if (rootView != null) {
                final View bannerView = rootView.findViewById(android.R.id.list);
                // exportActivity comes from setBaseActivity, so this line depends on the activity
                // having called it before the commit in onCreate.
                exportActivity.setBannerView(bannerView, true);
                exportActivity.updateAdLayout();
            }

            return rootView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Inflates the button screen from XML. The lines below look up each button by a key
            // from string resources, so every key in that XML must match one of these strings or
            // findPreference returns null here.
            addPreferencesFromResource(R.xml.layout_preference_export);

            // All five buttons share this fragment as their click listener. onPreferenceClick
            // tells them apart by title resource first and then by key.
            findPreference(getString(R.string.pref_key_btn_import_device)).setOnPreferenceClickListener(this);
            findPreference(getString(R.string.pref_key_btn_import_server)).setOnPreferenceClickListener(this);
            findPreference(getString(R.string.pref_key_btn_export_server)).setOnPreferenceClickListener(this);
            findPreference(getString(R.string.pref_key_btn_export_device)).setOnPreferenceClickListener(this);
            findPreference(getString(R.string.pref_key_btn_remove)).setOnPreferenceClickListener(this);
        }

        @Override
        public void setBaseActivity(BasePreferenceActivity mActivity) {
            super.setBaseActivity(mActivity);
            // The cast means this fragment works only when hosted by SsyPreferenceExportActivity;
            // any other BasePreferenceActivity would throw ClassCastException here.
            this.exportActivity = (SsyPreferenceExportActivity) mActivity;
        }

        @Override
        public boolean onPreferenceClick(final Preference preference) {

            // The device and server buttons for one action share a title (label_setting_import or
            // label_setting_export), so the title picks the action and the key picks where the
            // data goes.
            switch (preference.getTitleRes()) {
                // import
                case R.string.label_setting_import:
                    // get destination
                    exportActivity.destination = Destination.DEVICE;
                    // The match is case-sensitive. A key such as "importServer" chooses the
                    // server, and any key without "Server" falls back to the device.
                    if (preference.getKey().contains("Server")) {
                        exportActivity.destination = Destination.SERVER;
                    }

                    switch (exportActivity.destination) {
                        // local
                        case DEVICE:
                            // Keeps this screen alive while the external chooser is open.
                            // onActivityResult and onResume recompute the flag from the paid-ad setting.
                            exportActivity.finishOnPause = false;

                            // If permission is already held, the file chooser opens now. If not,
                            // the floating widget is hidden while the system permission prompt is
                            // up. onRequestPermissionsResult shows it again but does not open the
                            // chooser, so the user must tap the button again after granting.
                            if (exportActivity.checkPermissions(__REQUEST_CODE_PERMISSION_READ_WRITE)) {
                                LaunchUtils.launchPrefImportChooser(exportActivity);
                            } else {
                                WidgetManager.getInstance().setVisibility(false, true);
                            }
                            break;
                        case SERVER:
                            // The progress stays on screen until one of the callback methods below
                            // dismisses it.
                            exportActivity.showDefaultProgress();
                            exportActivity.fetchPreferences(true, new BaseActivity.PreferenceSyncCallback() {
                                @Override
                                public void onPrefFetched(ArrayList<String> prefList) {
                                    // If the user cancelled the progress, the late result is
                                    // dropped without showing any dialog.
                                    if (exportActivity.cancelledByUser) {
                                        return;
                                    }
                                    
                                    // The dismissal is posted with runOnUiThread, so it works
                                    // whichever thread delivers the callback.
                                    exportActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            exportActivity.dismissProgress();
                                        }
                                    });
                                    // Three outcomes: null means the fetch failed and shows the
                                    // server import error, an empty list shows an information
                                    // dialog, and otherwise the saved entries are listed for the
                                    // user to pick from.
                                    if (prefList == null) {
                                        exportActivity.showResultError(false, true);
                                    } else if (prefList.isEmpty()) {
                                        exportActivity.showConfirmDialog(exportActivity.getString(R.string.msg_dialog_pref_empty), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                exportActivity.dismissDialog();
                                            }
                                        }, null);
                                    } else {
                                        ArrayList<String> sortedKeys = CloudPrefManager.getInstance().sortUserPref(prefList);

                                        CharSequence[] prefKeys = new CharSequence[sortedKeys.size()];
                                        // toArray fills the pre-sized array and returns it, giving
                                        // the CharSequence[] form the choice dialog takes.
                                        prefKeys = sortedKeys.toArray(prefKeys);
                                        // Passing this callback sends the outcome of the chosen
                                        // restore to onImport below.
                                        exportActivity.showBackupRestoreDialog(exportActivity.getString(R.string.msg_main_choose_server_import), prefKeys, this);
                                    }
                                }

                                @Override
                                public void onImport(boolean result) {
                                    if (result) {
                                        // A successful server import offers a restart. A failure
                                        // shows the import error marked as a server error.
                                        exportActivity.showRestartDialog();
                                    } else {
                                        exportActivity.showResultError(false, true);
                                    }
                                    exportActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            exportActivity.dismissProgress();
                                        }
                                    });
                                }

                                @Override
                                public void onExport(boolean result) {
                                    // In the import flow, export, remove and cancel events only
                                    // clear the progress indicator.
                                    exportActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            exportActivity.dismissProgress();
                                        }
                                    });
                                }

                                @Override
                                public void onRemove(boolean result) {
                                    exportActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            exportActivity.dismissProgress();
                                        }
                                    });
                                }

                                @Override
                                public void onCanceled() {
                                    exportActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            exportActivity.dismissProgress();
                                        }
                                    });
                                }
                            });
                            break;
                    }
                    break;

                // export
                case R.string.label_setting_export:
                    // get destination
                    exportActivity.destination = Destination.DEVICE;
                    if (preference.getKey().contains("Server")) {
                        exportActivity.destination = Destination.SERVER;
                    }

                    switch (exportActivity.destination) {
                        // local
                        case DEVICE:
                            // Same as in the import case: the screen must not finish while the
                            // external folder chooser is on top.
                            exportActivity.finishOnPause = false;

                            if (exportActivity.checkPermissions(__REQUEST_CODE_PERMISSION_READ_WRITE)) {
                                LaunchUtils.launchExportDestinationChooser(exportActivity);
                            } else {
                                WidgetManager.getInstance().setVisibility(false, true);
                            }
                            break;
                        case SERVER:
                            // A null path makes promptExport take its server upload branch instead
                            // of writing a local file.
                            exportActivity.promptExport(null);
                            break;
                    }
                    break;

                // remove
                case R.string.label_remove:
                    // The server is contacted only when a network is available; otherwise a toast
                    // is shown and nothing else happens.
                    if (!NetworkUtils.isNetworkAvailable()) {
                        NetworkUtils.showNetworkToast();
                    } else {
                        exportActivity.showDefaultProgress();
                        exportActivity.fetchPreferences(true, new BaseActivity.PreferenceSyncCallback() {
                            @Override
                            public void onPrefFetched(ArrayList<String> prefList) {
                                if (exportActivity.cancelledByUser) {
                                    return;
                                }

                                // Logs -1 for a failed fetch (null list) so it can be told apart
                                // from an empty list, which logs 0.
                                LogUtils.error("fetched list : " + (prefList == null ? "-1" : prefList.size()));

                                final ArrayList<ServerPrefAdapter.ServerPref> prefKeys = new ArrayList<>();
                                if (prefList != null && !prefList.isEmpty()) {
                                    ArrayList<String> sortedKeys = CloudPrefManager.getInstance().sortUserPref(prefList);

                                    // skip backup and daily entries
                                    for (int i = 0; i < sortedKeys.size(); i++) {
                                        // Entries with the two automatic prefixes are left out, so
                                        // only user-named saves can be deleted here. For example,
                                        // sorted keys "_backup_1", "work" and "_daily_x" leave
                                        // just "work".
                                        if (!sortedKeys.get(i).startsWith("_backup_") && !sortedKeys.get(i).startsWith("_daily")) {
                                            ServerPrefAdapter.ServerPref serverPref = new ServerPrefAdapter.ServerPref(sortedKeys.get(i));
                                            prefKeys.add(serverPref);
                                        }
                                    }

                                    // The progress is dismissed here only when the server returned
                                    // something. The empty-result branch below dismisses it again
                                    // before its own dialog.
                                    exportActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            exportActivity.dismissProgress();
                                        }
                                    });
                                }
                                // prefKeys is empty when the fetch failed, returned nothing, or
                                // returned only automatic entries, and all three cases show the
                                // same message.
                                if (prefKeys.isEmpty()) {
                                    exportActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            exportActivity.dismissProgress();

                                            exportActivity.showConfirmDialog(exportActivity.getString(R.string.msg_dialog_pref_only_auto), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    exportActivity.dismissDialog();
                                                }
                                            }, null);
                                        }
                                    });
                                } else {
                                    // The callback is saved now because, inside the nested
                                    // anonymous classes below, this would point to those classes.
                                    // The removal thread uses it to report onRemove.
                                    final BaseActivity.PreferenceSyncCallback callback = this;
                                    exportActivity.dismissDialog();

                                    // create recycler view
                                    final RecyclerView recyclerView = new RecyclerView(exportActivity);
                                    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(exportActivity);

                                    final ServerPrefAdapter adapter = new ServerPrefAdapter();
                                    adapter.setOnItemClickListener(new ServerPrefAdapter.ServerItemClickListener() {
                                        @Override
                                        public void onItemClick(View v) {
                                            // getChildLayoutPosition gives NO_POSITION for a view
                                            // that is not laid out, and such taps are ignored.
                                            final int position = recyclerView.getChildLayoutPosition(v);
                                            if (position == RecyclerView.NO_POSITION) {
                                                return;
                                            }

                                            // set selected for pref
                                            if (position < prefKeys.size()) {
                                                ServerPrefAdapter.ServerPref pref = adapter.getPrefKeys().get(position);
                                                pref.setSelected(!pref.isSelected());
                                            }

                                            // update UI
                                            exportActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // notifyItemChanged redraws only the tapped row so
                                                    // it shows its new selection state.
                                                    adapter.notifyItemChanged(position);
                                                }
                                            });
                                        }
                                    });

                                    // The rows come from the filtered list built above. The
                                    // removal loop later reads the selected state from the
                                    // ServerPref objects in that same list.
                                    adapter.setPrefKeys(prefKeys);

                                    recyclerView.setLayoutManager(linearLayoutManager);
                                    recyclerView.setAdapter(adapter);

                                    // The positive button (msg_widget_remove) deletes the selected
                                    // entries; the cancel button only closes the dialog and
                                    // deletes nothing.
                                    exportActivity.showViewDialog(exportActivity.getString(R.string.msg_dialog_pref_only_auto),
                                            recyclerView, exportActivity.getString(R.string.msg_widget_remove),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    exportActivity.dismissDialog();
                                                    exportActivity.showDefaultProgress();

                                                    // Removal runs on a new thread so the per-key server
                                                    // calls do not block the UI. The progress indicator
                                                    // covers the whole loop.
                                                    new Thread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // remove selected pref
                                                            for (int i = 0; i < prefKeys.size(); i++) {
                                                                // Only selected rows are removed. A key for which
                                                                // getPrefUrlFromKey returns null is skipped, and
                                                                // removeValue is called once for each key that has a
                                                                // URL.
                                                                ServerPrefAdapter.ServerPref serverPref = prefKeys.get(i);
                                                                if (serverPref.isSelected()) {
                                                                    final String key = serverPref.getKey();
                                                                    final String url = CloudPrefManager.getInstance().getPrefUrlFromKey(key);
                                                                    if (url != null) {
                                                                        CloudPrefManager.getInstance().removeValue(url);
                                                                    }
                                                                }
                                                            }

                                                            // The loop does not look at what removeValue
                                                            // returns, so the onRemove call here always passes
                                                            // true once the loop has run.
                                                            if (callback != null) {
                                                                callback.onRemove(true);
                                                            }
                                                            // onRemove above posts its own dismissal as well, so
                                                            // the progress indicator gets two dismiss requests
                                                            // after a removal.
                                                            exportActivity.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    exportActivity.dismissProgress();
                                                                }
                                                            });
                                                        }
                                                    }).start();
                                                }
                                            },
                                            exportActivity.getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    exportActivity.dismissDialog();
                                                }
                                            });
                                }
                            }

                            @Override
                            public void onImport(boolean result) {
                                exportActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        exportActivity.dismissProgress();
                                    }
                                });
                            }

                            @Override
                            public void onExport(boolean result) {
                                exportActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        exportActivity.dismissProgress();
                                    }
                                });
                            }

                            @Override
                            public void onRemove(final boolean result) {
                                exportActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The result is shown as a toast, not a dialog, so the
                                        // user can stay on the screen.
                                        exportActivity.dismissProgress();

                                        // The toLowerCase call applies only to the done or failed
                                        // word, not to label_remove. If those labels were "Remove"
                                        // and "Done", the toast would read "Remove done".
                                        String resultText = exportActivity.getString(R.string.label_remove) +
                                                " " + (result ? exportActivity.getString(R.string.label_done) : exportActivity.getString(R.string.label_failed))
                                                .toLowerCase(Locale.getDefault());

                                        ToastUtils.showToast(exportActivity, resultText);
                                    }
                                });
                            }

                            @Override
                            public void onCanceled() {
                                exportActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        exportActivity.dismissProgress();
                                    }
                                });
                            }
                        });
                    }
                    break;
            }
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the storage request code is handled; any other code is ignored.
        switch (requestCode) {
            case __REQUEST_CODE_PERMISSION_READ_WRITE: {
                boolean isGrantForAll = true;
                for (int result : grantResults) {
                    // An empty grantResults array, as from an interrupted request, skips the loop
                    // and counts as granted.
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        isGrantForAll = false;
                        break;
                    }
                }

                // The toast shows the outcome, but no chooser opens; the user has to press the
                // import or export button again.
                if (isGrantForAll) {
                    ToastUtils.showToastLong(this, getString(R.string.msg_toast_permission_granted));
                } else {
                    ToastUtils.showToastLong(this, getString(R.string.msg_toast_no_storage_permission));
                }

                // Shows the floating widget again in both cases, undoing the hide done before the
                // permission request.
                WidgetManager.getInstance().setVisibility(true);
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After any chooser result the flag goes back to following the paid-ad setting, so later
        // pauses act as usual even when no file or folder was chosen.
        finishOnPause = !AppPreferences.getInstance().getBoolean(AppPreferences.KEY_ETC_PAID_AD);

        switch (requestCode) {
            case LaunchUtils.REQUEST_CHOOSE_FILE:
                if (resultCode == Activity.RESULT_OK) {
                    // If the chooser returns no intent or no URI, nothing happens and no error
                    // dialog is shown.
                    if (data != null && data.getData() != null) {
                        Uri uri = data.getData();
                        String filePath;
                        try {
                            // Any exception from turning the URI into a path is logged and treated
                            // as a null path, which leads to the local import error below.
                            filePath = FileUtils.getPathFromUri(this, uri);
                        } catch (Exception e) {
                            LogUtils.error(e);
                            filePath = null;
                        }

                        if (filePath != null) {
                            // import file
                            File file = new File(filePath);
                            // The file must exist, must be a regular file, and its path must end
                            // in ".pref". The suffix check is case-sensitive, so "settings.PREF"
                            // is rejected with the local import error.
                            if (file.exists() && file.isFile() && filePath.endsWith(".pref")) {
                                if (AppPreferences.getInstance().importPreference(this, filePath)) {
                                    // After a successful import, the clean-first flag (read with a
                                    // default of true) is set to false. The write happens only
                                    // when the flag is still true.
                                    if (AppPreferences.getInstance().getBoolean(AppPreferences.KEY_ETC_CLEAN_FIRST, true)) {
                                        AppPreferences.getInstance().putBoolean(AppPreferences.KEY_ETC_CLEAN_FIRST, false);
                                    }

                                    showRestartDialog();
                                } else {
                                    showResultError(false, false);
                                }
                            } else {
                                showResultError(false, false);
                            }
                        } else {
                            showResultError(false, false);
                        }
                    }
                }
                break;
            case LaunchUtils.REQUEST_CHOOSE_DIR:
                // This result counts only with RESULT_CODE_DIR_SELECTED and a "selected_dir" extra.
                // Activity.RESULT_OK (-1) is ignored here.
                if (resultCode == DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED) {
                    // The chosen folder path arrives in the "selected_dir" string extra. If the
                    // extra or the intent is missing, nothing happens.
                    if (data != null && data.getStringExtra("selected_dir") != null) {
                        String dir = data.getStringExtra("selected_dir");
                        File file = new File(dir);
                        // The path must be an existing directory before the export file name is
                        // asked for. Otherwise the local export error is shown.
                        if (file.isDirectory()) {
                            promptExport(dir);
                        } else {
                            showResultError(true, false);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs after every return to the screen, including after the permission prompt, so
        // finishOnPause always goes back to following the paid-ad setting.
        finishOnPause = !AppPreferences.getInstance().getBoolean(AppPreferences.KEY_ETC_PAID_AD);
    }

    /**
     * Prompt & export preference
     */
    private void promptExport(final String path) {
        // Closes any open dialog before showing the name prompt, so two dialogs never stack.
        dismissDialog();

        final EditText editText = new EditText(SsyPreferenceExportActivity.this);
        editText.setMaxLines(1);
        // The file name is one line of at most 100 characters, enforced by the input filter as the
        // user types.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});

        showViewOkCancel(getString(R.string.msg_dialog_export_title), editText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismissDialog();

                final String fileName = editText.getText().toString();
                // An empty name closes the prompt and shows a toast. Nothing is exported, and the
                // prompt does not reopen.
                if (TextUtils.isEmpty(fileName)) {
                    ToastUtils.showToast(SsyPreferenceExportActivity.this, getString(R.string.msg_toast_file_name_empty));
                    return;
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showDefaultProgress();
                    }
                });

                // A non-empty path (the folder from the chooser) writes a local file. A null or
                // empty path uploads to the server with the typed name.
                if (!TextUtils.isEmpty(path)) {
                    // export local
                    final boolean result = AppPreferences.getInstance().exportPreference(false, path, fileName);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgress();
                        }
                    });

                    if (result) {
                        // The pattern gives 15 characters: eight date digits, an underscore, then
                        // six time digits. It is saved as the last-export time only when the
                        // export succeeds.
                        final String dateTime = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                        AppPreferences.getInstance().putString(AppPreferences.KEY_SETTING_LAST_EXPORT, dateTime);

                        String destName = "";
                        // destination still holds the value from the last button click. It picks
                        // the label that is lowercased and put into msg_dialog_export_done by
                        // String.format.
                        switch (destination) {
                            case DEVICE:
                                destName = getString(R.string.label_local);
                                break;
                            case SERVER:
                                destName = getString(R.string.label_server);
                                break;
                        }
                        showMessageDialog(String.format(Locale.getDefault(), getString(R.string.msg_dialog_export_done), destName.toLowerCase(Locale.getDefault())),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dismissDialog();
                                    }
                                });
                    } else {
                        showResultError(true, false);
                    }
                } else {
                    // export server
                    CloudPrefManager.getInstance().uploadPreferences(fileName, new PreferenceSyncCallback() {
                        @Override
                        public void onPrefFetched(ArrayList<String> prefList) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissProgress();
                                }
                            });
                        }

                        @Override
                        public void onImport(boolean result) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissProgress();
                                }
                            });
                        }

                        @Override
                        public void onExport(final boolean result) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissProgress();

                                    // A successful upload shows the same done message as a local
                                    // export. A failure shows the export error marked as a server
                                    // error.
                                    if (result) {
                                        String destName = "";
                                        switch (destination) {
                                            case DEVICE:
                                                destName = getString(R.string.label_local);
                                                break;
                                            case SERVER:
                                                destName = getString(R.string.label_server);
                                                break;
                                        }
                                        showMessageDialog(String.format(Locale.getDefault(), getString(R.string.msg_dialog_export_done), destName.toLowerCase(Locale.getDefault())),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dismissDialog();
                                                    }
                                                });
                                    } else {
                                        showResultError(true, true);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onRemove(boolean result) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissProgress();
                                }
                            });
                        }

                        @Override
                        public void onCanceled() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissProgress();
                                }
                            });
                        }
                    });
                }
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismissDialog();
            }
        });
    }

    /**
     * show import / export failure dialog
     */
    private void showResultError(boolean isExport, boolean isServer) {
        // The two flags choose one of four error messages. For example, isExport true with
        // isServer false gives the export title and msg_dialog_export_error_local.
        String titleDialog;
        String contentDialog;
        if (isExport) {
            titleDialog = getString(R.string.label_setting_export);
            contentDialog = isServer ? getString(R.string.msg_dialog_export_error_server) : getString(R.string.msg_dialog_export_error_local);
        } else {
            titleDialog = getString(R.string.label_setting_import);
            contentDialog = isServer ? getString(R.string.msg_dialog_import_error_server) : getString(R.string.msg_dialog_import_error_local);
        }
        // The title is the action label, a space, the failed label and "!".
        titleDialog += " " + getString(R.string.label_failed) + "!";

        // Both buttons end up closing the dialog. OK calls dismissDialog itself, and cancel is
        // given a null listener.
        showTitledConfirm(titleDialog, contentDialog, getString(R.string.label_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismissDialog();
            }
        }, getString(R.string.label_cancel), null, null);
    }

    /**
     * Each destination carries a fixed int, 0 for the device and 1 for the server, so it can be
     * stored as a number and read back with fromInt.
     */
    public enum Destination {
        // device local
        DEVICE(0),
        // cloud server
        SERVER(1);

        private int value;

        Destination(int val) {
            value = val;
        }

        /**
         * fromInt checks each constant in turn. fromInt(1) gives SERVER, and any value with no
         * match, such as 7, falls back to DEVICE.
         */
        public static Destination fromInt(int i) {
            for (Destination to : Destination.values()) {
                if (to.value == i) return to;
            }

            return Destination.DEVICE;
        }
    }
}
