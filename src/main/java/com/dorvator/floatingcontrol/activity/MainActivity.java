/*
 * Runs as a screen with no visible content of its own that gets the floating control service on
 * screen and then finishes. onCreate handles quit, restart, recover and appear intents directly.
 * Otherwise it walks the overlay permission, then the runtime permission requests, then sign-in,
 * with each step resuming in onActivityResult or onRequestPermissionsResult. Once signed in,
 * onLoginVerified migrates preferences, loads paid flags from the cloud and may offer a one-time
 * server import. The paths meet in startOrShowService, and the static _handler finishes the
 * activity when it receives any message.
 */
package com.dorvator.floatingcontrol.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.dorvator.floatingcontrol.AppConstants;
import com.dorvator.floatingcontrol.R;
import com.dorvator.floatingcontrol.manager.AppPreferences;
import com.dorvator.floatingcontrol.manager.AuthManager;
import com.dorvator.floatingcontrol.manager.CloudPrefManager;
import com.dorvator.floatingcontrol.manager.GraceManager;
import com.dorvator.floatingcontrol.manager.ServiceManager;
import com.dorvator.floatingcontrol.manager.WidgetManager;
import com.dorvator.floatingcontrol.service.FloatingControlService;
import com.dorvator.floatingcontrol.service.SsyFirebaseInstanceIdService;
import com.dorvator.floatingcontrol.utils.HandlerUtils;
import com.dorvator.floatingcontrol.utils.LogUtils;
import com.dorvator.floatingcontrol.utils.NetworkUtils;
import com.dorvator.floatingcontrol.utils.NotificationHelper;
import com.dorvator.floatingcontrol.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class MainActivity extends BaseActivity {

    /**
     * Starts true and turns false on the first denied result in either permission callback.
     * Nothing here sets it back, so a denial early in the chain still triggers the restriction
     * toast when the last chained request completes.
     */
    private boolean permissionsGranted = true;
    /**
     * Static, so it outlives the instance whose callback it holds. Any message it receives
     * dismisses progress and finishes that instance. onPause clears it only when the activity is
     * finishing.
     */
    public static Handler _handler = null;
    /**
     * Holds the intent from the most recent startService call in startOrShowService; nothing in
     * this class reads it back.
     */
    public static Intent _serviceIntent = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each instance builds a handler bound to itself, also after one that was destroyed
        // without finishing left its own behind.
        _handler = null;
        hideStatusBar();
        setContentLayout(R.layout.layout_invisible);
        // Tapping the root layout finishes the activity and sets finishOnPause first. The null
        // check covers a layout without that id.
        RelativeLayout invisibleLayout = (RelativeLayout) findViewById(R.id.invisible_rl);
        if (invisibleLayout != null)
            invisibleLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishOnPause = true;
                    MainActivity.this.finish();
                }
            });
        setAdLayoutVisible(false);
        hideButtons();
        hideTitleBar();

        // Verification starts equal to the stored login state; onLoginVerified later forces it to
        // true.
        AuthManager.getInstance().setVerified(AuthManager.getInstance().isLoggedIn());

        // Each known action either finishes or goes straight to the service. Only a missing
        // action, an unknown action, or ACTION_APPEAR while the service is not running falls
        // through to the permission walk below.
        defaultFinishOnPause = false;
        final Intent intent = this.getIntent();
        final String action = intent == null ? null : intent.getAction();
        if (action != null) {
            if (action.equals(AppConstants.ACTION_QUIT)) {
                // Quit removes the notification of the running service before stopping it with no
                // post-finish action.
                NotificationHelper.removeNotification(ServiceManager.getInstance().getService());
                ServiceManager.getInstance().killService(ServiceManager.POST_FINISH_ACTION.NONE);
                finish();
                return;
            }
            if (action.equals(AppConstants.ACTION_RESTART)) {
                // Restart stops the service with RESTART as the post-finish action instead of
                // NONE.
                ServiceManager.getInstance().killService(ServiceManager.POST_FINISH_ACTION.RESTART);
                finish();
                return;
            }
            if (action.equals(AppConstants.ACTION_RECOVER)) {
                ToastUtils.showToastLong(this, getString(R.string.msg_toast_recovered));
                startOrShowService();
                return;
            }
            // Appear short-circuits only while the service already runs; otherwise it is handled
            // like a fresh launch.
            if (ServiceManager.getInstance().isServiceRunning() && action.equals(AppConstants.ACTION_APPEAR)) {
                startOrShowService();
                return;
            }
        }

        finishOnPause = false;
        // __REQUEST_CODE_PERMISSION starts the chain. When checkPermissions returns false, the
        // chain resumes in onActivityResult under that same code, where the overlay permission is
        // checked.
        if (checkPermissions(__REQUEST_CODE_PERMISSION))
            checkLoginState();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case __REQUEST_CODE_PERMISSION_ALL:
                // Stops at the first denial so the toast shows once. Login proceeds whatever the
                // user granted.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        permissionsGranted = false;
                        ToastUtils.showToast(this, getString(R.string.msg_toast_restrict_on_no_permission));
                        break;
                    }
                }
                checkLoginState();
                break;
            case __REQUEST_CODE_PERMISSION_READ_WRITE:
            case __REQUEST_CODE_PERMISSION_CAMERA:
            case __REQUEST_CODE_PERMISSION_AUDIO:
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        permissionsGranted = false;
                        break;
                    }
                }
                // request the next permission in the chain
                if (checkPermissions(requestCode + 1)) {
                    // Reached only when the next request needs no callback. A false return instead
                    // brings its result back here as requestCode + 1, so the chain depends on
                    // these request codes being consecutive.
                    if (!permissionsGranted) {
                        ToastUtils.showToast(this, getString(R.string.msg_toast_restrict_on_no_permission));
                    }
                    checkLoginState();
                }
                break;
        }
    }

    /**
     * Settings.canDrawOverlays exists only from API 23, hence the NewApi lint suppression.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        finishOnPause = false;
        if (requestCode == __REQUEST_CODE_PERMISSION) {
            // The overlay permission is mandatory: without it the activity finishes. With it, the
            // runtime permission chain starts at __REQUEST_CODE_PERMISSION_ALL.
            if (!Settings.canDrawOverlays(this)) {
                ToastUtils.showToastLong(this, getString(R.string.msg_toast_draw_overlay_permission));
                finish();
                return;
            }
            if (checkPermissions(__REQUEST_CODE_PERMISSION_ALL))
                checkLoginState();
        } else if (requestCode == AuthManager.REQUEST_CODE_SIGN_IN) {
            LogUtils.error("resulcode : " + resultCode);
            // A successful sign-in bumps a login counter in the cloud before verification. Without
            // a counter URL, the service starts directly and onLoginVerified is not run.
            if (resultCode == RESULT_OK) {
                LogUtils.error("res ok!!!");
                AuthManager.getInstance().cleanup();
                finishOnPause = false;
                showDefaultProgress();
                final String logInStatusUrl = CloudPrefManager.getInstance().getLogInStatusUrl();
                if (logInStatusUrl != null) {
                    CloudPrefManager.getInstance().readJsonFromUrl(logInStatusUrl, new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissProgress();
                                }
                            });
                            // A missing value counts as 0, so the first login writes 1, and a
                            // stored 3 is read and then written back as 4.
                            int value = dataSnapshot.getValue() == null ? 0 : dataSnapshot.getValue(Integer.class).intValue();
                            CloudPrefManager.getInstance().setValueToUrl(logInStatusUrl, value + 1);
                            // onLoginVerified shows progress again right after the dismiss posted
                            // above.
                            onLoginVerified();
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            // A null error still starts the service; a real error shows the login
                            // failure and logs out.
                            if (databaseError != null) {
                                LogUtils.error(databaseError.toException());
                                ToastUtils.showToastLong(MainActivity.this, getString(R.string.msg_toast_login_failed));
                                logout();
                            } else {
                                startOrShowService();
                            }
                        }
                    }, false);
                } else {
                    startOrShowService();
                }
            } else {
                // A cancelled or failed sign-in ends the activity without starting the service.
                ToastUtils.showToastLong(this, getString(R.string.msg_toast_login_failed));
                finish();
                return;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        finishOnPause = false;

        // Rebuilds the finishing handler when a finishing pause cleared it. Its callback is the
        // same as the one startOrShowService builds.
        if (_handler == null) {
            _handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    dismissProgress();
                    finishOnPause = true;
                    MainActivity.this.finish();
                    return true;
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        dismissProgress();
        // Only a finishing pause drops the handler. An ordinary pause keeps it, so a pending
        // delayed message can still finish this instance.
        if (isFinishing()) {
            _handler = null;
        }
    }

    /**
     * A stored login goes straight to verification. With no network, sign-in is skipped and the
     * service starts after a toast. Otherwise the sign-in screen opens and its result returns
     * under AuthManager.REQUEST_CODE_SIGN_IN. onLoginVerified re-enters here when the login is
     * gone after migration.
     */
    @SuppressLint("NewApi")
    private void checkLoginState() {
        if (AuthManager.getInstance().isLoggedIn()) {
            onLoginVerified();
        } else {
            if (!NetworkUtils.isNetworkAvailable()) {
                NetworkUtils.showNetworkToast();
                startOrShowService();
            } else {
                finishOnPause = false;
                AuthManager.getInstance().launchLoginActivity(this);
            }
        }
    }

    /**
     * Sets verified before migrating preferences. The migration callback ignores its success flag
     * and rechecks the login. If the user is still logged in and verified, it uploads the token,
     * sets the db link and loads the paid flags; if the login is gone, it loops back through
     * checkLoginState.
     */
    void onLoginVerified() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDefaultProgress();
            }
        });
        AuthManager.getInstance().setVerified(true);
        CloudPrefManager.getInstance().migratePreferences(new CloudPrefManager.MigrationCallback() {
            @Override
            public void onFinished(boolean success) {
                finishOnPause = false;
                if (AuthManager.getInstance().isLoggedIn()) {
                    // Verified was set true above, so false here means it was cleared while
                    // migration ran; the session is dropped via logout.
                    if (!AuthManager.getInstance().isVerified()) {
                        LogUtils.error("shouldn't come here");
                        logout();
                        return;
                    }

                    if (SsyFirebaseInstanceIdService.getTokenId() != null)
                        CloudPrefManager.getInstance().sendTokenValue(SsyFirebaseInstanceIdService.getTokenId());
                    AuthManager.getInstance().setTriggeredLogout(false);
                    CloudPrefManager.getInstance().setDbLink();
                    String prefPaidUrl = CloudPrefManager.getInstance().getPrefPaidUrl();
                    // Without a paid-prefs URL, the import offer is skipped too and the service
                    // starts.
                    if (prefPaidUrl != null) {
                        // The presence of the paid-ad key, whatever its value, marks the paid
                        // flags as already loaded, so the cloud read is skipped.
                        if (AppPreferences.getInstance().hasKey(AppPreferences.KEY_ETC_PAID_AD)) {
                            importStoredServers();
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showDefaultProgress();
                                }
                            });
                            CloudPrefManager.getInstance().readJsonFromUrl(prefPaidUrl, new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    // initialize purchase ad
                                    Map<String, Object> result = CloudPrefManager.getInstance().getAllPrefKeyValues(dataSnapshot);
                                    Set<String> set = result.keySet();
                                    for (String key : set) {
                                        Object obj = result.get(key);
                                        // Flags only go from false to true here; a zero or missing
                                        // value never clears a flag already set. The cast relies
                                        // on Firebase returning whole numbers as Long.
                                        if (key.equals(getString(R.string.appstore_inapp_1))) {
                                            if (obj != null && (Long) obj > 0 && !AppPreferences.getInstance().getBoolean(AppPreferences.KEY_ETC_PAID_AD)) {
                                                AppPreferences.getInstance().putBoolean(AppPreferences.KEY_ETC_PAID_AD, true);
                                            }
                                        } else if (key.equals(getString(R.string.appstore_inapp_2))) {
                                            if (obj != null && (Long) obj > 0 && !AppPreferences.getInstance().getBoolean(AppPreferences.KEY_ETC_PAID_ROWS)) {
                                                AppPreferences.getInstance().putBoolean(AppPreferences.KEY_ETC_PAID_ROWS, true);
                                            }
                                        } else if (key.equals(getString(R.string.appstore_inapp_2) + "_grace")) {
                                            if (!AppPreferences.getInstance().getBoolean(AppPreferences.KEY_ETC_PAID_ROWS)) {
                                                GraceManager.getInstance().saveInitialDate(obj == null ? "" : obj.toString(), false);
                                            }
                                        }
                                    }
                                    // Runs after the loop, so the import step sees the flags just
                                    // stored.
                                    importStoredServers();
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                    if (databaseError != null) {
                                        LogUtils.error(databaseError.toException());
                                    }
                                    // A failed read still starts the service, skipping the import
                                    // offer.
                                    startOrShowService();
                                }
                            }, false);
                        }
                    } else {
                        startOrShowService();
                    }
                } else {
                    checkLoginState();
                }
            }
        });
    }

    /**
     * Offers a one-time import of stored folders while KEY_ETC_CLEAN_FIRST is true, its default
     * when unset. The fetched names are filtered, sorted by CloudPrefManager.sortUserPref and
     * shown in showBackupRestoreDialog with this same callback. That callback's onImport or
     * onCanceled then starts the service.
     */
    void importStoredServers() {
        if (AppPreferences.getInstance().getBoolean(AppPreferences.KEY_ETC_CLEAN_FIRST, true)) {
            fetchPreferences(false, new PreferenceSyncCallback() {
                @Override
                public void onPrefFetched(ArrayList<String> folders) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgress();
                        }
                    });
                    // No stored folders means nothing to offer, so the service starts at once.
                    if (folders == null || folders.isEmpty()) {
                        startOrShowService();
                        return;
                    }
                    // filter out invalid folder list
                    for (int ii = folders.size() - 1; ii >= 0; ii--) {
                        String folder = folders.get(ii);
                        String[] strs = folder.split("_");
                        // split drops trailing empty strings, so only a name made entirely of
                        // underscores yields no parts.
                        if (strs.length == 0) {
                            folders.remove(ii);
                        } else {
                            String subStr = strs[strs.length - 1];
                            // The last part must pass GraceManager.isValidFormat as yyyyMMdd or
                            // HHmmss. A date suffix is left out of the prefix, so a_b followed by
                            // an eight-digit date gives prefix a_b, and a bare date gives an empty
                            // prefix and is removed. A suffix valid only as a time keeps every
                            // part.
                            int max = strs.length - 2;
                            if (GraceManager.getInstance().isValidFormat("HHmmss", subStr) ||
                                    GraceManager.getInstance().isValidFormat("yyyyMMdd", subStr)) {
                                if (GraceManager.getInstance().isValidFormat("HHmmss", subStr) &&
                                        !GraceManager.getInstance().isValidFormat("yyyyMMdd", subStr))
                                    max = strs.length - 1;
                                String prefix = "";
                                for (int jj = 0; jj <= max; jj++) {
                                    prefix += strs[jj];
                                    if (jj != max)
                                        prefix += "_";
                                }
                                if (TextUtils.isEmpty(prefix)) {
                                    folders.remove(ii);
                                }
                            } else {
                                folders.remove(ii);
                            }
                        }
                    }
                    if (folders.isEmpty()) {
                        startOrShowService();
                        return;
                    }
                    // The dialog lists what sortUserPref returns for the surviving names.
                    ArrayList<String> titles = CloudPrefManager.getInstance().sortUserPref(folders);
                    CharSequence[] items = titles.toArray(new CharSequence[titles.size()]);
                    showBackupRestoreDialog(getString(R.string.msg_main_choose_server_import), items, this);
                }

                @Override
                public void onRemove(boolean success) {

                }

                @Override
                public void onExport(boolean success) {

                }

                @Override
                public void onImport(boolean success) {
                    // Only a successful import clears KEY_ETC_CLEAN_FIRST, so a failed one is
                    // offered again on the next launch; the service starts either way.
                    if (success)
                        AppPreferences.getInstance().putBoolean(AppPreferences.KEY_ETC_CLEAN_FIRST, false);
                    startOrShowService();
                }

                @Override
                public void onCanceled() {
                    startOrShowService();
                }
            });
        } else {
            startOrShowService();
        }
    }

    /**
     * A visible widget gets a blink message and the activity finishes. A running service whose
     * handler accepts MSG_APPEAR also ends with finish. In every other case, including a failed
     * MSG_APPEAR send, the service is started behind a loading dialog.
     */
    void startOrShowService() {
        if (WidgetManager.getInstance().isWidgetViewVisible()) {
            HandlerUtils.sendHandlerMesage(ServiceManager.getInstance().getHandler(), AppConstants.MSG_WIDGET_BLINK, null, null);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                }
            });
            finish();
            return;
        }
        if (ServiceManager.getInstance().isServiceRunning()) {
            if (HandlerUtils.sendHandlerMesage(ServiceManager.getInstance().getHandler(), AppConstants.MSG_APPEAR, null, null)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgress();
                    }
                });
                finish();
                return;
            }
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Dismissing the loading dialog also finishes the activity.
                showLoadingDialog(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finishOnPause = true;
                        MainActivity.this.finish();
                    }
                });
            }
        });
        LogUtils.error("start service");
        _serviceIntent = new Intent(this, FloatingControlService.class);
        startService(_serviceIntent);

        // Built here as well because this can run before onResume, for example from onCreate on a
        // recover intent after _handler was cleared.
        if (_handler == null) {
            _handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    dismissProgress();
                    finishOnPause = true;
                    MainActivity.this.finish();
                    return true;
                }
            });
        }
        // finish anyway if the service has not taken over within 5 seconds
        _handler.sendEmptyMessageDelayed(0, 5000);
    }
}
