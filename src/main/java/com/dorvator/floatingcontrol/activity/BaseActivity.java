/*
 * A base activity for the app's screens: it puts each screen's content into a shared layout with a
 * title bar, a button row and a banner ad slot, and handles dialogs, progress, runtime
 * permissions, in-app purchase results and restoring preferences from the cloud. onCreate inflates
 * layout_base and creates the AdManager; setContentLayout or setTitledContent then fills the
 * container, and setBannerView together with the ad callbacks sets the content's bottom margin
 * once a banner arrives. The finishOnPause flag makes the activity finish when it is paused;
 * onResume and onActivityResult reset it, while dialogs, the purchase flow and logout clear it for
 * a while. Touches and back presses post fold or close messages to the service handler. One dialog
 * is tracked at a time in currentDialog, and one progress dialog in progressDialog.
 */
package com.dorvator.floatingcontrol.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fsn.cauly.CaulyAdView;
import com.fsn.cauly.CaulyAdViewListener;
import com.fsn.cauly.CaulyInterstitialAd;
import com.fsn.cauly.CaulyInterstitialAdListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.dorvator.floatingcontrol.AppConstants;
import com.dorvator.floatingcontrol.R;
import com.dorvator.floatingcontrol.activity.preference.BasePreferenceActivity;
import com.dorvator.floatingcontrol.activity.preference.SsyPreferenceActivity;
import com.dorvator.floatingcontrol.activity.preference.SsyPreferencePurchaseActivity;
import com.dorvator.floatingcontrol.application.MainApplication;
import com.dorvator.floatingcontrol.manager.ActivityManager2;
import com.dorvator.floatingcontrol.manager.AppPreferences;
import com.dorvator.floatingcontrol.manager.BillingManager;
import com.dorvator.floatingcontrol.manager.BillingManager.Item;
import com.dorvator.floatingcontrol.manager.CloudPrefManager;
import com.dorvator.floatingcontrol.manager.EncryptionManager;
import com.dorvator.floatingcontrol.manager.FolderManager;
import com.dorvator.floatingcontrol.manager.MovementManager;
import com.dorvator.floatingcontrol.manager.ScreenHelper;
import com.dorvator.floatingcontrol.manager.ServiceManager;
import com.dorvator.floatingcontrol.manager.WidgetManager;
import com.dorvator.floatingcontrol.service.AdManager;
import com.dorvator.floatingcontrol.utils.HandlerUtils;
import com.dorvator.floatingcontrol.utils.IntentUtils;
import com.dorvator.floatingcontrol.utils.LogUtils;
import com.dorvator.floatingcontrol.utils.NetworkUtils;
import com.dorvator.floatingcontrol.utils.ToastUtils;
import com.dorvator.floatingcontrol.utils.UiUtils;
import com.dorvator.floatingcontrol.utils.VersionUtils;
import com.dorvator.floatingcontrol.utils.inapp.IabResult;
import com.dorvator.floatingcontrol.utils.inapp.InAppPurchase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Implements the ad SDK's banner and interstitial listener interfaces, so this activity can
 * receive ad load results and change its layout or show the ad.
 */
public class BaseActivity extends AppCompatActivity implements CaulyAdViewListener, CaulyInterstitialAdListener {

    /**
     * Overlay request code: checkPermissions first makes sure the draw-over-apps setting is
     * granted, then goes on to check all three runtime permissions as for the ALL code.
     */
    public static final int __REQUEST_CODE_PERMISSION = 12783;
    public static final int __REQUEST_CODE_PERMISSION_ALL = 12784;
    /**
     * READ_WRITE, CAMERA and AUDIO must stay consecutive and in the same order as
     * requiredPermissions, because checkPermissions subtracts READ_WRITE from the code to index
     * that array.
     */
    public static final int __REQUEST_CODE_PERMISSION_READ_WRITE = 12785;
    public static final int __REQUEST_CODE_PERMISSION_CAMERA = 12786;
    public static final int __REQUEST_CODE_PERMISSION_AUDIO = 12787;
    /**
     * The index order is part of the contract with the request codes: 0 is storage write, 1
     * camera, 2 audio; for example CAMERA 12786 minus 12785 gives 1, which is CAMERA.
     */
    private static final String requiredPermissions[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    /**
     * Shared by all instances: onResume creates it when it is null and onPause clears it, so it
     * belongs to the activity that created it while that activity is resumed.
     */
    public static Handler _basehandler;
    /**
     * Created in onCreate only if it is still null, and used by the banner, interstitial and
     * removal paths below.
     */
    protected AdManager adController = null;
    /**
     * The one dialog this activity tracks; dismissDialog and the dismiss listeners set it back to
     * null, and new dialogs replace it.
     */
    AlertDialog currentDialog;
    /**
     * The value that finishOnPause goes back to on every onResume and onActivityResult.
     */
    protected boolean defaultFinishOnPause = true;
    /**
     * When true, onPause calls finish(); code that shows a dialog or starts another screen clears
     * it first so the activity survives the pause.
     */
    public boolean finishOnPause = true;
    /**
     * When true, each touch-down also sends MSG_FOLD to the service handler, in addition to the
     * close-folder message.
     */
    protected boolean tapRestartEnabled = true;
    private ProgressDialog progressDialog;
    private FrameLayout baseContainer = null;
    /**
     * Set by setBannerView only while ad removal has not been bought; the interstitial callbacks
     * show or re-request an ad only when it is true.
     */
    private boolean interstitialEnabled = false;
    /**
     * The view whose bottom margin leaves room for the banner; setBannerView stores it, and a null
     * argument keeps the previous view.
     */
    private View contentView = null;
    private boolean adLayoutPending = true;
    /**
     * Becomes true on the first successful banner load; until then updateBannerMargin changes
     * nothing.
     */
    boolean bannerAdReceived = false;
    private boolean foreground = false;
    /**
     * Cleared each time a progress dialog is shown and set when the user cancels it with back, so
     * callers can tell a user cancel from a normal dismiss.
     */
    public boolean cancelledByUser = false;

    /**
     * Sets up the window and the base layout before any content is added; adController is built
     * here so the ad methods can use it later.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // While the screen is locked, these flags let the activity show above the keyguard and ask
        // the system to dismiss the keyguard.
        if (ScreenHelper.getInstance().isScreenLocked()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
        // A window feature must be requested before content is set, so this line has to stay ahead
        // of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_base);
        UiUtils.setStatusBarColor(getWindow(), Color.BLACK);
        // The container that setContentLayout fills; every screen's own layout goes in here.
        baseContainer = (FrameLayout) findViewById(R.id.base_fl);
        if (adController == null) {
            adController = new AdManager(this, getString(R.string.cauly_app_code));
        }
    }

    /**
     * Resets finishOnPause, makes sure the shared handler exists, and registers the activity each
     * time it comes to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        foreground = true;
        finishOnPause = defaultFinishOnPause;
        if (_basehandler == null) {
            _basehandler = new Handler(new Handler.Callback() {
                @Override
                public final boolean handleMessage(Message msg) {
                    // A message queued before the pause can still arrive, so the keyboard is
                    // hidden only while this activity is in the foreground.
                    if (msg.what == AppConstants.MSG_HIDE_KEYBOARD && isForeground())
                        hideKeyboard();
                    return true;
                }
            });
        }
        // Unless the launch intent carries the "first" extra, asks the service to pause its
        // automatic folding while this screen is open.
        if (getIntent() == null || !getIntent().hasExtra("first"))
            HandlerUtils.sendHandlerMesage(ServiceManager.getInstance().getHandler(), AppConstants.MSG_PAUSE_AUTO_FOLD, null, null);
        ActivityManager2.getInstance().addActivity(this);
    }

    /**
     * Clears foreground state and the shared handler, and finishes the activity if finishOnPause
     * is set.
     */
    @Override
    protected void onPause() {
        foreground = false;
        _basehandler = null;
        if (finishOnPause) {
            finish();
        }
        // isFinishing() is true when finish() was just called above or the activity was already
        // closing; only then is it unregistered and the widget alpha toggled, so a pause with
        // finishOnPause cleared keeps it registered.
        if (isFinishing()) {
            unregisterActivity();
            WidgetManager.getInstance().toggleAlphaInDelay();
        }
        super.onPause();
    }

    /**
     * Reached after startActivityForResult, for example the overlay settings screen or the
     * purchase flow, which cleared finishOnPause before launching; the flag is restored first.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        finishOnPause = defaultFinishOnPause;
        switch (requestCode) {
            // 1001 is the request code that showPurchaseDialog passes to buyInAppItem, so only
            // billing results go to BillingManager.
            case 1001:
                BillingManager.getInstance().passOnActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * When the folder is meant to finish invisibly, back asks the service to close the folder
     * instead of finishing this activity.
     */
    @Override
    public void onBackPressed() {
        if (FolderManager.getInstance().shouldFinishInvisible())
            HandlerUtils.sendHandlerMesage(ServiceManager.getInstance().getHandler(), AppConstants.MSG_CLOSE_FOLDER_AND_PREV_LIST_AND_SHRINK_ROWS, null, null);
        else
            finish();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // In that folder state every touch event is consumed and never reaches the views; only
        // ACTION_UP sends the close message, so one tap sends one message rather than one per move
        // event.
        if (FolderManager.getInstance().shouldFinishInvisible()) {
            final int action = ev.getAction();
            if (action == MotionEvent.ACTION_UP)
                HandlerUtils.sendHandlerMesage(ServiceManager.getInstance().getHandler(), AppConstants.MSG_CLOSE_FOLDER_AND_PREV_LIST_AND_SHRINK_ROWS, null, null);
            return true;
        }
        final int action = ev.getAction();
        // Any other touch-down closes the folder and previous list first, and folds as well when
        // tapRestartEnabled is set, then the event is dispatched normally.
        if (action == MotionEvent.ACTION_DOWN) {
            HandlerUtils.sendHandlerMesage(ServiceManager.getInstance().getHandler(), AppConstants.MSG_CLOSE_FOLDER_AND_PREV_LIST_AND_SHRINK_ROWS, null, null);
            if (tapRestartEnabled)
                HandlerUtils.sendHandlerMesage(ServiceManager.getInstance().getHandler(), AppConstants.MSG_FOLD, null, null);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onShowLandingScreen(CaulyAdView adView) {
    }

    @Override
    public void onCloseLandingScreen(CaulyAdView adView) {

    }

    /**
     * A successful load marks the banner as received and recomputes the content margin so the
     * banner does not cover the content; a failed flag changes nothing.
     */
    @Override
    public void onReceiveAd(CaulyAdView adView, boolean success) {
        LogUtils.error("ad received : " + success);
        if (success) {
            bannerAdReceived = true;
            updateBannerMargin();
        }
    }

    @Override
    public void onFailedToReceiveAd(CaulyAdView adView, int errorCode, String errorMessage) {
        // A failed banner load just asks the controller to load again.
        adController.reloadBannerAd();
    }

    @Override
    public void onReceiveInterstitialAd(CaulyInterstitialAd ad, boolean success) {
        // The interstitial is shown only if this screen enabled interstitials in setBannerView and
        // the ad-removal flag is not stored.
        if (interstitialEnabled && !AppPreferences.getInstance().getBoolean(AppPreferences.KEY_ETC_PAID_AD)) {
            ad.show();
        }

    }

    @Override
    public void onFailedToReceiveInterstitialAd(CaulyInterstitialAd ad, int errorCode, String errorMessage) {
        if (interstitialEnabled && !AppPreferences.getInstance().getBoolean(AppPreferences.KEY_ETC_PAID_AD)) {
            // It is re-requested under the same two conditions, so a paid user or a screen without
            // interstitials stops retrying.
            adController.reRequestInterstitialAd();
        }

    }

    @Override
    public void onLeaveInterstitialAd(CaulyInterstitialAd ad) {

    }

    @Override
    public void onClosedInterstitialAd(CaulyInterstitialAd ad) {

    }

    public boolean isForeground() {
        return foreground;
    }
    /**
     * Takes a billing result: on success it stores the flag for the matching SKU, records the
     * purchase time in the cloud and shows a thank-you dialog; on failure it shows an error toast.
     */
    public void handleInappPurchase(IabResult result, InAppPurchase item) {
        if (BillingManager.getInstance().isResultOk(result, item)) {
            LogUtils.error("item buy succ.");

            Item purchasedItem = null;
            boolean isSimpleBuy = false;
            // The first in-app SKU removes ads: the flag is stored before removeAdLayout, so
            // setBannerView inside it skips the ad branch and only resets the content margin.
            if (item.getSku().equals(getResources().getString(R.string.appstore_inapp_1))) {
                LogUtils.error("item buy succ. item");
                purchasedItem = Item.NORMAL_SIMPLE;
                isSimpleBuy = true;
                AppPreferences.getInstance().putBoolean(AppPreferences.KEY_ETC_PAID_AD, true);
                removeAdLayout();
            } else if (item.getSku().equals(getResources().getString(R.string.appstore_inapp_2))) {
                purchasedItem = Item.SUBSCRIPTION_ROWS;
                LogUtils.error("item buy succ. sub");
                AppPreferences.getInstance().putBoolean(AppPreferences.KEY_ETC_PAID_ROWS, true);
            }

            // The argument is 1 for the subscription SKU and also for an SKU that matches
            // neither resource, so an unknown SKU still records its purchase time.
            String checkUrl = CloudPrefManager.getInstance().getPrefPaidSpecificUrl(isSimpleBuy ? 0 : 1);
            // A null URL from the cloud manager skips recording the purchase time.
            if (checkUrl != null) {
                CloudPrefManager.getInstance().setValueToUrl(checkUrl, item.getPurchaseTime());
            }

            // The confirmation dialog appears only for a known SKU and only when no other dialog
            // is tracked, so an unknown SKU or an open dialog gets no message.
            if (purchasedItem != null) {
                if (currentDialog == null) {
                    String msg = "";
                    // With subscriptions enabled the text depends on the item bought; otherwise a
                    // single text is used for every purchase.
                    if (AppConstants.USE_SUBSCRIPTION) {
                        switch (purchasedItem) {
                            case NORMAL_SIMPLE:
                                msg = getString(R.string.msg_dialog_purchase_done_normal);
                                break;
                            case SUBSCRIPTION_ROWS:
                                msg = getString(R.string.msg_dialog_purchase_done_subscribe);
                                break;
                            default:
                                break;
                        }
                    } else {
                        msg = getString(R.string.msg_dialog_purchase_done_normal_before_subscription);
                    }
                    showMessageDialog(msg, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The dialog is dismissed only while the activity is alive, and the
                            // two preference screens' handlers are notified whether or not it was
                            // dismissed.
                            if (currentDialog != null && !isFinishing()) {
                                currentDialog.dismiss();
                            }
                            HandlerUtils.sendHandlerMesage(SsyPreferenceActivity._handler, 38, null, null);
                            HandlerUtils.sendHandlerMesage(SsyPreferencePurchaseActivity._handler, 38, null, null);
                        }
                    });
                }
            }


        } else {
            // Any result BillingManager does not accept ends here with a toast and stores nothing.
            ToastUtils.showToast(this, getString(R.string.msg_purchase_error));
        }
    }

    /**
     * Returns true when nothing has to be asked; returns false after starting a request, whose
     * result comes back later through onActivityResult for the overlay setting or the permission
     * result callback otherwise. On versions without runtime permissions it returns true at once.
     */
    @SuppressLint("NewApi")
    protected final boolean checkPermissions(final int permissionCode) {
        if (!VersionUtils.shouldCheckRuntimePermissions())
            return true;
        int req = permissionCode;
        // For the overlay code a missing overlay grant opens the system settings screen for this
        // package and stops there; once it is granted the code is treated as ALL.
        if (req == __REQUEST_CODE_PERMISSION) {
            if (!Settings.canDrawOverlays(this)) {
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), __REQUEST_CODE_PERMISSION);
                return false;
            }
            req = __REQUEST_CODE_PERMISSION_ALL;
        }

        // The overlay and ALL codes check all three permissions; READ_WRITE, CAMERA and AUDIO each
        // check their own one. Any other code returns true without checking.
        if (req == __REQUEST_CODE_PERMISSION_ALL) {
            // Only the missing permissions are asked for: for example, with camera already granted
            // and the other two not, a single request for storage write and audio goes out under
            // the ALL code.
            Set<String> permissions = new HashSet<String>();
            for (int i = 0; i < requiredPermissions.length; i++) {
                if (ContextCompat.checkSelfPermission(this, requiredPermissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(requiredPermissions[i]);
                }
            }
            if (!permissions.isEmpty()) {
                requestPermissions(permissions.toArray(new String[permissions.size()]), __REQUEST_CODE_PERMISSION_ALL);
                return false;
            }

        } else if (req >= __REQUEST_CODE_PERMISSION_READ_WRITE && req <= __REQUEST_CODE_PERMISSION_AUDIO) {
            // For example READ_WRITE 12785 minus 12785 gives index 0, storage write; AUDIO 12787
            // gives index 2, audio.
            String permission = requiredPermissions[req - __REQUEST_CODE_PERMISSION_READ_WRITE];
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                // The request carries the specific code, so the result callback can tell which
                // single permission it answers.
                requestPermissions(new String[]{permission}, req);
                return false;
            }
        }
        return true;
    }

    /**
     * Removes this activity from ActivityManager2 and sends MSG_FOLD_IN_DELAY with argument 1 to
     * the service; onPause calls it only when the activity is finishing.
     */
    protected final void unregisterActivity() {
        ActivityManager2.getInstance().removeActivity(this);
        HandlerUtils.sendHandlerMesage(ServiceManager.getInstance().getHandler(), AppConstants.MSG_FOLD_IN_DELAY, 1, null);

    }

    protected final void hideKeyboard() {
        // With no focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        if (getCurrentFocus() != null)
            ((InputMethodManager) this
                    .getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                            0);
    }

    /**
     * Inflating with a null root drops the layout's own root layout params; addView then gives the
     * view the container's defaults.
     */
    protected final void setContentLayout(int id) {
        // 실제로 스크린에 나타나는 뷰 생성
        LayoutInflater inf = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View contentView = inf.inflate(id, null);
        // Earlier content is removed first, so the container always holds exactly one content
        // view.
        if (baseContainer.getChildCount() != 0) {
            baseContainer.removeAllViews();
        }
        baseContainer.addView(contentView);
    }

    /**
     * Replaces the content, then sets the title text; findViewById searches the whole window, so
     * the title view must exist there or setText throws.
     */
    protected final void setTitledContent(int id, String title) {
        setContentLayout(id);
        TextView title_tv = (TextView) findViewById(R.id.base_tv_title);
        title_tv.setText(title);
    }

    /**
     * Hides the button row together with both dividers, so no stray divider lines are left behind.
     */
    protected final void hideButtons() {
        findViewById(R.id.base_ll_buttons).setVisibility(View.GONE);
        findViewById(R.id.base_v_button_divider_horizontal).setVisibility(
                View.GONE);
        findViewById(R.id.base_v_button_divider_vertical).setVisibility(
                View.GONE);
    }

    /**
     * Does nothing when the current window has no ad slot view.
     */
    protected final void setAdLayoutVisible(boolean visible) {
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.base_ll_ad);
        if (adLayout != null) {
            adLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    protected final void hideTitleBar() {
        LinearLayout titlebarParent = (LinearLayout) findViewById(R.id.base_ll_title);
        titlebarParent.setVisibility(View.GONE);
    }

    protected final void stopBannerAds() {
        if (adController != null)
            adController.stopAds();
    }


    /**
     * Builds a non-cancelable list dialog, stores it in currentDialog and clears that reference on
     * dismiss; the caller must show it and may change cancelability.
     */
    final AlertDialog createItemsDialog(String title, final CharSequence[] items,
                                      DialogInterface.OnClickListener onClick) {
        AlertDialog.Builder alert_builder = new AlertDialog.Builder(this);
        alert_builder.setItems(items, onClick).setCancelable(false);

        if (!TextUtils.isEmpty(title)) {
            alert_builder.setTitle(title);
        }
        currentDialog = alert_builder.create();
        currentDialog.setOnDismissListener(new OnDismissListener() {

            @Override
            public final void onDismiss(DialogInterface dialog) {
                currentDialog = null;
            }
        });
        return currentDialog;
    }

    /**
     * Adds each button only when both its label and its listener are given, so an OK label with a
     * null listener gives no positive button.
     */
    private AlertDialog createAlertDialog(String title, final String message, View content, String ok, OnClickListener okOnclick, String cancel, OnClickListener cancelOnclick, OnClickListener neutralOnClick) {
        AlertDialog.Builder alert_builder = new AlertDialog.Builder(this);
        alert_builder.setCancelable(false);

        if (!TextUtils.isEmpty(title))
            alert_builder.setTitle(title);
        if (!TextUtils.isEmpty(message)) {
            alert_builder.setMessage(message);
        }
        if (!TextUtils.isEmpty(ok) && okOnclick != null)
            alert_builder.setPositiveButton(ok, okOnclick);
        if (!TextUtils.isEmpty(cancel) && cancelOnclick != null)
            alert_builder.setNegativeButton(cancel, cancelOnclick);
        if (!TextUtils.isEmpty(null) && neutralOnClick != null)
            alert_builder.setNeutralButton(null, neutralOnClick);

        // Any tracked dialog is dismissed before the new one replaces the reference, so only one
        // dialog is tracked at a time.
        dismissDialog();
        currentDialog = alert_builder.create();
        currentDialog.setOnDismissListener(new OnDismissListener() {

            @Override
            public final void onDismiss(DialogInterface dialog) {
                currentDialog = null;
            }
        });
        if (content != null) {
            // A content view is set with zero spacing on every side.
            currentDialog.setView(content, 0, 0, 0, 0);
            // For an EditText the soft keyboard is asked to appear together with the dialog.
            if (content instanceof EditText && currentDialog.getWindow() != null) {
                currentDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
        }
        return currentDialog;
    }

    /**
     * The dialog is dismissed only while it is showing and the activity is not finishing, and any
     * exception is logged; the reference is cleared in every case.
     */
    public final void dismissDialog() {
        try {
            if (currentDialog != null && currentDialog.isShowing() && !isFinishing())
                currentDialog.dismiss();
        } catch (Exception e) {
            LogUtils.error(e);
        }
        currentDialog = null;
    }

    /**
     * Uses the OK and Cancel labels but passes no cancel listener, so createAlertDialog drops the
     * Cancel button and only OK appears.
     */
    protected final void showMessageDialog(String message,
                                           DialogInterface.OnClickListener onClickListener) {
        showOkCancelDialog(message, onClickListener, null, null);
    }

    /**
     * Passes both listeners, so both buttons appear; a null cancel listener leaves only OK.
     */
    public final void showConfirmDialog(String message, DialogInterface.OnClickListener onOkListener, DialogInterface.OnClickListener onCancelListener) {
        showOkCancelDialog(message, onOkListener, onCancelListener, null);
    }

    /**
     * Shows a view with a title and custom button labels and no message text.
     */
    public final void showViewDialog(String title, View contentView, String oktext, DialogInterface.OnClickListener onOkListener, String canceltext, DialogInterface.OnClickListener onCancelListener) {
        showAlertWithView(title, null, contentView, oktext, onOkListener, canceltext, onCancelListener, null);
    }

    protected final void showDismissableConfirm(String message, DialogInterface.OnClickListener onOkListener, DialogInterface.OnClickListener onCancelListener, OnDismissListener onDismiss) {
        showOkCancelDialog(message, onOkListener, onCancelListener, onDismiss);
    }

    /**
     * Fills in the OK and Cancel labels from resources and leaves the title empty.
     */
    private void showOkCancelDialog(String message,
                                    DialogInterface.OnClickListener onOkListener,
                                    DialogInterface.OnClickListener onCancelListener,
                                    OnDismissListener onDismiss) {
        showTitledConfirm(null, message, getString(R.string.label_ok), onOkListener, getString(R.string.label_cancel), onCancelListener, onDismiss);
    }

    protected final void showTitledConfirm(String title, String message, String oktext, DialogInterface.OnClickListener onOkListener, String canceltext, DialogInterface.OnClickListener onCancelListener, OnDismissListener onDismiss) {
        showAlertWithView(title, message, null, oktext, onOkListener, canceltext, onCancelListener, onDismiss);
    }

    private void showAlertWithView(String title, String message, View contentView, String oktext, DialogInterface.OnClickListener onOkListener, String canceltext, DialogInterface.OnClickListener onCancelListener, OnDismissListener onDismiss) {
        showAlertDialog(title, message, contentView, oktext, onOkListener, canceltext, onCancelListener, null, onDismiss);
    }

    /**
     * Shows contentView with OK and Cancel; its first argument is passed in the message position,
     * so it appears as message text.
     */
    protected final void showViewOkCancel(String title, View contentView, DialogInterface.OnClickListener onOkListener, DialogInterface.OnClickListener onCancelListener) {
        showAlertDialog(null, title, contentView, getString(R.string.label_ok), onOkListener, getString(R.string.label_cancel), onCancelListener, null, null);
    }

    /**
     * finishOnPause is saved and cleared while the dialog is up, and the dismiss listener puts the
     * saved value back, so the activity is not finished while a dialog is showing.
     */
    protected final void showAlertDialog(String title, final String message, View contentView, String ok, OnClickListener okOnclick, String cancel, OnClickListener cancelOnclick, OnClickListener neutralOnClick, final OnDismissListener callback) {
        final boolean savedFinishOnPause = finishOnPause;
        finishOnPause = false;
        dismissDialog();
        currentDialog = createAlertDialog(title, message, contentView, ok, okOnclick, cancel, cancelOnclick, neutralOnClick);

        currentDialog.setCanceledOnTouchOutside(false);
        currentDialog.setCancelable(true);
        // This listener replaces the one createAlertDialog set: it restores the flag and forwards
        // to the caller's callback rather than clearing currentDialog.
        currentDialog.setOnDismissListener(new OnDismissListener() {
            @Override
            public final void onDismiss(DialogInterface dialog) {
                finishOnPause = savedFinishOnPause;
                if (callback != null) {
                    callback.onDismiss(dialog);
                }

            }
        });

        try {
            // The dialog is not shown once the activity is finishing; an exception while showing
            // is logged and ends the method.
            if (currentDialog != null && !isFinishing()) {
                currentDialog.show();
            }
        } catch (Exception e) {
            LogUtils.error(e);
            return;
        }

    }

    public boolean isDialogShowing() {
        return currentDialog != null && currentDialog.isShowing();
    }

    /**
     * Changes the text only while the tracked dialog is on screen; otherwise the call does
     * nothing.
     */
    public void updateDialogMsg(String updatedMsg) {
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.setMessage(updatedMsg);
        }
    }

    protected final void showNormalPurchaseOffer() {
        showPurchaseDialog(Item.NORMAL_SIMPLE, false);
    }

    protected final void showPurchaseOffer(final Item item) {
        showPurchaseDialog(item, false);
    }

    /**
     * Offers the purchase: with subscriptions enabled the text follows the item, otherwise one
     * text is used and NORMAL_SIMPLE is always bought.
     */
    protected final void showPurchaseDialog(final Item item, final boolean finishOnCancel) {
        dismissDialog();
        String msg = "";
        if (AppConstants.USE_SUBSCRIPTION) {
            switch (item) {
                case NORMAL_SIMPLE:
                    msg = getString(R.string.msg_dialog_try_purchase_normal);
                    break;
                case SUBSCRIPTION_ROWS:
                    msg = getString(R.string.msg_dialog_try_purchase_subscribe);
                    break;
                default:
                    break;
            }
        } else {
            msg = getString(R.string.msg_dialog_try_purchase_normal_before_subscription);
        }
        showConfirmDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // finishOnPause is cleared before the billing screen opens so this activity
                // survives the pause; onActivityResult resets it, and 1001 routes the result to
                // BillingManager.
                finishOnPause = false;
                BillingManager.getInstance().buyInAppItem(BaseActivity.this, AppConstants.USE_SUBSCRIPTION ? item : Item.NORMAL_SIMPLE, 1001);
                dismissDialog();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                dismissDialog();
                // With finishOnCancel set, declining the offer closes the activity too.
                if (finishOnCancel)
                    finish();
            }
        });
    }

    public final void showDefaultProgress() {
        showProgressDialog(null, null);
    }

    protected final void showLoadingDialog(DialogInterface.OnDismissListener callback) {
        showProgressDialog(null, callback);
    }

    protected final void showProgressMessage(String message) {
        showProgressDialog(message, null);
    }

    /**
     * Does nothing while a progress dialog is showing. The message and listener are applied only
     * when a new dialog is built, so a dialog that still exists keeps the message of the call that
     * built it.
     */
    private void showProgressDialog(String message, final DialogInterface.OnDismissListener onCancel) {
        if (isProgressShowing())
            return;
        cancelledByUser = false;
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog
                    .setMessage(message == null ? getString(R.string.msg_progress_loading) : message);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            // Back cancels the dialog: the flag is set, the dialog dismissed, the caller told, and
            // the activity finished unless it is a BasePreferenceActivity.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialog) {
                    try {
                        cancelledByUser = true;
                        if (!isFinishing() && progressDialog != null)
                            progressDialog.dismiss();
                        if (onCancel != null)
                            onCancel.onDismiss(dialog);
                        if (!(BaseActivity.this instanceof BasePreferenceActivity))
                            finish();
                    } catch (Exception e) {
                        LogUtils.error(e);
                    }
                    // The reference is cleared after a cancel, so the next call builds a fresh
                    // dialog with its own message.
                    progressDialog = null;
                }
            });
            // The caller's listener also runs on any dismissal, not only on cancel.
            if (onCancel != null)
                progressDialog.setOnDismissListener(onCancel);
        }
        try {
            if (!isFinishing())
                progressDialog.show();
        } catch (Exception e) {
        }

    }

    /**
     * Shows the loading text with the percentage, for example 42 gives the text followed by "42%";
     * any value over 100 shows the plain loading text. Nothing happens when no progress dialog is
     * showing.
     */
    protected final void updateProgress(int progress) {
        if (isProgressShowing()) {
            if (progress > 100) {
                progressDialog.setMessage(getString(R.string.msg_progress_loading));
            } else
                progressDialog.setMessage(getString(R.string.msg_progress_loading) + progress + "%");
        }
    }

    protected final boolean isProgressShowing() {
        return progressDialog != null && progressDialog.isShowing();
    }

    /**
     * The reference is cleared even when the activity is finishing and the dismiss call is
     * skipped, so the next show builds a new dialog.
     */
    public final void dismissProgress() {
        if (isProgressShowing()) {
            try {
                if (!isFinishing())
                    progressDialog.dismiss();
            } catch (Exception e) {
                LogUtils.error(e);
            }
            progressDialog = null;
        }
    }

    /**
     * Stores the content view, starts ads once and enables interstitials while ad removal has not
     * been bought, then resets the content's bottom margin to 0; updateBannerMargin sets it again
     * after a banner loads.
     */
    protected final void setBannerView(View scrollableContent, boolean enableInterstitial) {

        // A null argument, as from removeAdLayout, keeps the previously stored content view.
        if (scrollableContent != null)
            this.contentView = scrollableContent;

        if (!AppPreferences.getInstance().getBoolean(AppPreferences.KEY_ETC_PAID_AD)) {
            interstitialEnabled = enableInterstitial;
            if (adController != null && !adController.isAdInitialized()) {
                adController.initializeAds("TopSlide", "all", enableInterstitial);
            }

            if (this.contentView != null) {
                // runOnUiThread runs the task at once when already on the UI thread and posts it
                // otherwise, so the margin update can come before or after the reset below.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateBannerMargin();

                    }
                });

            }
        }

        // A ScrollView or RecyclerView content view must sit in a RelativeLayout, and any other
        // view in a parent with margin params, or these casts throw.
        if (this.contentView != null) {
            if (this.contentView instanceof ScrollView || this.contentView instanceof RecyclerView) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentView.getLayoutParams();
                params.bottomMargin = 0;
                contentView.setLayoutParams(params);
            } else {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) contentView.getLayoutParams();
                params.bottomMargin = 0;
                contentView.setLayoutParams(params);
            }

        }


    }

    /**
     * Puts the controller's banner view into the ad slot, replacing any earlier child, and shows
     * the slot; after ad removal was bought it only hides the slot.
     */
    protected final void updateAdLayout() {
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.base_ll_ad);
        if (!AppPreferences.getInstance().getBoolean(AppPreferences.KEY_ETC_PAID_AD)) {

            if (adLayout.getChildCount() != 0) {
                adLayout.removeAllViews();
            }
            CaulyAdView view = adController == null ? null : adController.getAdLayout();
            if (view != null)
                adLayout.addView(view);
            setAdLayoutVisible(true);

        } else {
            setAdLayoutVisible(false);
        }
    }

    /**
     * Stops ads, turns off interstitials, zeroes the stored content view's bottom margin and hides
     * the slot; nothing is done if no controller exists.
     */
    public void removeAdLayout() {
        if (adController != null) {
            adController.stopAds();
            setBannerView(null, false);
            setAdLayoutVisible(false);
        }

    }

    /**
     * Sets the content's bottom margin once a banner has loaded and ads are not paid: dp_66 for a
     * ScrollView or RecyclerView and dp_76 for other views. The params are reassigned only when
     * the margin differs, which avoids an extra layout pass.
     */
    protected void updateBannerMargin() {
        if (bannerAdReceived && !AppPreferences.getInstance().getBoolean(AppPreferences.KEY_ETC_PAID_AD)) {
            int scrollableContentMargin = (int) getResources().getDimension(R.dimen.dp_66);
            int contentMargin = (int) getResources().getDimension(R.dimen.dp_76);
            if (contentView instanceof ScrollView || contentView instanceof RecyclerView) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentView.getLayoutParams();
                if (params.bottomMargin != scrollableContentMargin) {
                    params.bottomMargin = scrollableContentMargin;
                    contentView.setLayoutParams(params);
                }
            } else {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) contentView.getLayoutParams();
                if (params.bottomMargin != contentMargin) {
                    params.bottomMargin = contentMargin;
                    contentView.setLayoutParams(params);
                }
            }
        }
    }

    /**
     * Blocks clicks while the restart message is shown; any dismissal, whether by OK or back,
     * restarts the service and then allows clicks again. With no cancel listener only OK is shown.
     */
    public final void showRestartDialog() {
        MovementManager.getInstance().setPreventClick(true);
        showDismissableConfirm(getString(R.string.msg_dialog_restart), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismissDialog();
            }
        }, null, new OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                ServiceManager.getInstance().killService(ServiceManager.POST_FINISH_ACTION.RESTART);
                MovementManager.getInstance().setPreventClick(false);
            }
        });
    }

    /**
     * Without a network it shows a toast only when forceUpdate is set and reports onImport(false)
     * at once; otherwise it fetches every preference and hands the list to onPrefFetched, or
     * reports onImport(false) when the list is null.
     */
    protected final void fetchPreferences(final boolean forceUpdate, final PreferenceSyncCallback callback) {
        if (!NetworkUtils.isNetworkAvailable()) {
            if (forceUpdate)
                NetworkUtils.showNetworkToast();
            callback.onImport(false);
            return;
        }
        CloudPrefManager.getInstance().fetchAllPrefs(false, new CloudPrefManager.PrefFetchCallback() {
            @Override
            public final void onPrefFetched(ArrayList<String> prefStrs) {
                LogUtils.error("pref fetched");
                if (prefStrs != null) {
                    if (callback != null) callback.onPrefFetched(prefStrs);
                } else {
                    if (callback != null) callback.onImport(false);
                }
            }
        });

    }

    /**
     * Lists backups; choosing one downloads it from the Firebase database, decodes it and imports
     * it into AppPreferences, with a progress dialog shown meanwhile. onImport reports the
     * outcome, and a back press reports onCanceled.
     */
    public final void showBackupRestoreDialog(String title, final CharSequence[] items, final PreferenceSyncCallback callback) {
        dismissDialog();
        currentDialog = createItemsDialog(title, items, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                if (!isFinishing()) {
                    dialog.dismiss();
                    currentDialog = null;
                }
                String selectedTitle = items[which].toString();
                // The item label with every "_backup_" removed is the name that is downloaded; for
                // example "_backup_home" becomes "home".
                selectedTitle = selectedTitle.replace("_backup_", "");

                runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        showDefaultProgress();
                    }
                });
                CloudPrefManager.getInstance().downloadPreference(selectedTitle, new ValueEventListener() {
                    @Override
                    public final void onDataChange(DataSnapshot dataSnapshot) {
                        // A missing value reports a failed import, as a cancelled download does.
                        if (dataSnapshot.getValue() == null) {
                            onCancelled(null);
                            return;
                        }
                        // The stored value is read as a String and decoded; a decode exception or
                        // a null result takes the same path as a cancelled download.
                        String encodedValue = dataSnapshot.getValue(String.class);
                        String decodedValue = null;
                        try {
                            decodedValue = EncryptionManager.getInstance().getDecodedString(encodedValue);
                        } catch (Exception e) {
                            LogUtils.error(e);
                            onCancelled(null);
                            return;
                        }


                        if (decodedValue != null) {
                            AppPreferences.getInstance().importPreference(MainApplication.getContext(), decodedValue, 0);
                        } else {
                            onCancelled(null);
                            return;
                        }
                        // The progress dialog is closed through runOnUiThread, so it runs on the
                        // UI thread whichever thread delivers the callback.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgress();
                            }
                        });
                        if (callback != null)
                            callback.onImport(true);
                    }

                    @Override
                    public final void onCancelled(final DatabaseError error) {
                        // The internal failure paths pass null, so they close the progress dialog
                        // and report onImport(false) without logging or a toast.
                        if (error != null) {
                            LogUtils.error(error.toException());
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgress();
                                if (error != null)
                                    ToastUtils.showToastLong(BaseActivity.this, error.getMessage());
                            }
                        });

                        if (callback != null)
                            callback.onImport(false);
                    }
                });

            }
        });
        // Closing the list with back, without picking an item, reports onCanceled.
        currentDialog.setOnCancelListener(new OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                if (callback != null)
                    callback.onCanceled();
            }
        });

        currentDialog.setCanceledOnTouchOutside(false);
        currentDialog.setCancelable(true);
        if (!isFinishing())
            currentDialog.show();
    }

    /**
     * Closes any progress dialog and clears finishOnPause before starting the logout screen, so
     * onPause does not finish this activity itself.
     */
    public final void logout() {
        runOnUiThread(new Runnable() {

            @Override
            public final void run() {
                dismissProgress();
            }
        });
        finishOnPause = false;
        IntentUtils.launchIntentWithFlags(this, LogoutActivity.getLogoutIntent(this, false), false);
    }

    /**
     * FLAG_LAYOUT_NO_LIMITS lets the window extend beyond the screen edges, so content can draw
     * behind the status bar.
     */
    protected final void hideStatusBar() {
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

    }


    /**
     * Results of cloud preference sync; this class calls onPrefFetched, onImport and onCanceled.
     */
    public interface PreferenceSyncCallback {
        void onPrefFetched(ArrayList<String> prefStrArray);

        void onImport(boolean success);

        void onExport(boolean success);

        void onRemove(boolean success);

        void onCanceled();
    }

    /**
     * Shows an untitled list that back can close but an outside touch cannot; it is not shown once
     * the activity is finishing, and an exception while showing is logged.
     */
    protected final void showChoiceDialog(CharSequence[] items, DialogInterface.OnClickListener onClick) {
        dismissDialog();
        currentDialog = createItemsDialog(null, items, onClick);
        currentDialog.setCanceledOnTouchOutside(false);
        currentDialog.setCancelable(true);

        try {
            if (currentDialog != null && !isFinishing()) {
                currentDialog.show();
            }
        } catch (Exception e) {
            LogUtils.error(e);
            return;
        }
    }

}
