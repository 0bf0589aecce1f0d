/*
 * Runs an activity with its title bar, buttons and ad view hidden, which the floating controls
 * open to show one dialog at a time or to run a system flow that needs an Activity, such as a
 * permission request or an app chooser. Callers build the launch Intent with the static
 * getInvisibleActivityIntent overloads, which put the mode and button texts in extras, keep the
 * DialogListener in a static field and close the activities ActivityManager2 tracks. onCreate
 * reads the mode and extras and branches to a message dialog, an option list, a chooser or a
 * permission request. Results come back through dialog listeners, onActivityResult and
 * onRequestPermissionsResult, which hand work to manager singletons or the service handler and
 * then finish. The actionTaken and clicked flags, shared by those listeners, decide whether a
 * dismiss finishes the activity and whether it counts as a cancel.
 */
package com.dorvator.floatingcontrol.activity;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.dorvator.floatingcontrol.AppConstants;
import com.dorvator.floatingcontrol.R;
import com.dorvator.floatingcontrol.manager.ActivityManager2;
import com.dorvator.floatingcontrol.manager.AppPreferences;
import com.dorvator.floatingcontrol.manager.BillingManager;
import com.dorvator.floatingcontrol.manager.FolderManager;
import com.dorvator.floatingcontrol.manager.FoldManager;
import com.dorvator.floatingcontrol.manager.MovementManager;
import com.dorvator.floatingcontrol.manager.PrevAppManager;
import com.dorvator.floatingcontrol.manager.ServiceManager;
import com.dorvator.floatingcontrol.manager.ShortcutManager;
import com.dorvator.floatingcontrol.manager.StateChecker;
import com.dorvator.floatingcontrol.manager.WidgetManager;
import com.dorvator.floatingcontrol.service.SsyAccessibilityService;
import com.dorvator.floatingcontrol.utils.HandlerUtils;
import com.dorvator.floatingcontrol.utils.IntentUtils;
import com.dorvator.floatingcontrol.utils.LaunchUtils;
import com.dorvator.floatingcontrol.utils.LogUtils;
import com.dorvator.floatingcontrol.utils.ToastUtils;
import com.dorvator.floatingcontrol.utils.VersionUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class InvisibleActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Callbacks for whoever launched a DIALOG_MSG dialog; only that mode calls them: onPositive
	 * from the positive button, onNegative from the negative button, and onDismiss from the
	 * dismiss listener.
	 */
	public interface DialogListener {
		void onPositive(InvisibleActivity activity);
		void onNegative(InvisibleActivity activity);
		void onDismiss(InvisibleActivity activity);
	}

	/**
	 * The int values travel in the EXTRA_INVISIBLE_MODE extra, and the message-dialog branch
	 * treats every value from DIALOG_USAGE upward as a system-access mode, so renumbering or
	 * reordering changes that grouping.
	 */
	public enum MODE {
		NONE (0),
		DIALOG_MSG (1),
		DIALOG_LIST (2),
		DIALOG_PERMISSION (3),
		DIALOG_DRAG (4),
		DIALOG_BACKUP (5),
		DIALOG_USAGE (6),
		DIALOG_DONOTDISTURB (7),
		DIALOG_CHOOSER (8),
		DIALOG_ACCESSIBILITY (9);

		int value = 0;
		MODE(int v){value = v;}
		public int getValue(){return value;}
		/**
		 * Linear search over the constants; an unknown value maps to NONE, so an extra of 42 opens
		 * nothing and a tap or back press just finishes.
		 */
		static public MODE fromInt(int value){
			for (MODE m : values()) {
				if (m.getValue() == value) return m;
			}
			return NONE;
		}
	}

	/**
	 * Class-wide rather than per instance: onCreate overwrites it through setMode, and every
	 * listener below reads it when it fires.
	 */
	static MODE 	mode 		= MODE.NONE;
	/**
	 * Set by the Intent builder before the activity starts, including to null by overloads that
	 * take no listener, and cleared in onPause once the activity is finishing.
	 */
	static DialogListener dialogListener	= null;
	boolean			actionTaken	= false;		// when set, dismissing the dialog does not finish the activity
	private String 	dragTag 	= null;
	private String 	targetTag 	= null;
	String			backupPath	= null;
	private String quickSwitchPkgName = null;
	private String dialogTitle = null;
	/**
	 * True once the user has made a real choice; the dismiss listeners use false to treat the
	 * close as a cancel.
	 */
	boolean clicked = false;
	/**
	 * Kept at class level so the chooser type read in onCreate is still there in onActivityResult
	 * and in the confirm dialog's dismiss listener.
	 */
	private static LaunchUtils.DefalutsLaunchType launchType = null;

	/**
	 * Only where VersionUtils.needsUsageRights is true does it ask AppOpsManager about
	 * GET_USAGE_STATS for this app's own uid; only MODE_ALLOWED counts, so a default or ignored
	 * mode gives false, and on other versions the answer is true.
	 */
	private boolean hasUsageAccess() {
		if (VersionUtils.needsUsageRights()) {
			AppOpsManager appOps;
			try {
				ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), 0);
				appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
				int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, applicationInfo.uid, applicationInfo.packageName);
				return mode == AppOpsManager.MODE_ALLOWED;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Same version gate as hasUsageAccess; any exception from the NotificationManager check is
	 * read as no access.
	 */
	private boolean isDoNotDisturbAccessGranted() {
		if (VersionUtils.needsUsageRights()) {
			try {
				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				return notificationManager.isNotificationPolicyAccessGranted();
			} catch (Exception e) {
				return false;
			}
		}
		return true;
	}

	static public void setDialogListener(DialogListener listener){
		dialogListener = listener;
	}

	/**
	 * With MODE.NONE no dialog is shown; the activity only waits for a tap or back press, which
	 * closes the floating panels and finishes.
	 */
	static public Intent getInvisibleActivityIntent(Context context){
		return getInvisibleActivityIntent(context,
				MODE.NONE.getValue(), null, null, null, null, null, null);
	}
	static public Intent getInvisibleActivityIntent(Context context, MODE m){
		return getInvisibleActivityIntent(context,
				m.getValue(), null, null, null, null, null, null);
	}
	/**
	 * The builder never sets EXTRA_INVISIBLE_CHOOSER_INTENT, so the caller has to add the Intent
	 * that onCreate starts for the chooser.
	 */
	static public Intent getInvisibleActivityIntent(Context context, LaunchUtils.DefalutsLaunchType type){
		return getInvisibleActivityIntent(context,
				MODE.DIALOG_CHOOSER.getValue(), type, null, null, null, null, null);
	}
	/**
	 * The third text argument lands in the negative-text slot of the full builder, so it becomes
	 * the dialog's negative button.
	 */
	static public Intent getInvisibleActivityIntent(Context context, int mode, String msg,
												String positiveText, String neutralText){
		return getInvisibleActivityIntent(context, mode, null, msg, positiveText, null, neutralText, null );
	}
	static public Intent getInvisibleActivityIntent(Context context, int mode, String msg,
												String positiveText, String neutralText, DialogListener l){
		return getInvisibleActivityIntent(context, mode, null, msg, positiveText, null, neutralText, l );
	}
	/**
	 * Texts are passed on in positive, neutral, negative order, matching the full builder's
	 * parameters.
	 */
	static public Intent getInvisibleActivityIntent(Context context, int mode, String msg,
												String positiveText, String neutralText, String negativeText){
		return getInvisibleActivityIntent(context, mode, null, msg, positiveText, neutralText, negativeText, null );
	}
	/**
	 * Besides building the Intent it has side effects: it resets the StateChecker counter,
	 * replaces the static listener even with null, and closes tracked activities. Text extras are
	 * added only when mode is not NONE and the text is non-empty; onCreate then reads absent ones
	 * as null.
	 */
	static public Intent getInvisibleActivityIntent(Context context, int mode, LaunchUtils.DefalutsLaunchType type, String msg,
													String positiveText, String neutralText, String negativeText, DialogListener l){

		StateChecker.getInstance().resetInvisibleCheckCounter();
		setDialogListener(l);

		Intent intent = new Intent(context, InvisibleActivity.class);
		intent.putExtra(AppConstants.EXTRA_INVISIBLE_MODE, mode);

		if (mode != MODE.NONE.getValue()) {
			if (!TextUtils.isEmpty(msg)) {
				intent.putExtra(AppConstants.EXTRA_INVISIBLE_MSG, msg);
			}
			if (!TextUtils.isEmpty(positiveText)) {
				intent.putExtra(AppConstants.EXTRA_INVISIBLE_POSITIVE_TEXT, positiveText);
			}
			if (!TextUtils.isEmpty(neutralText)) {
				intent.putExtra(AppConstants.EXTRA_INVISIBLE_NEUTRAL_TEXT, neutralText);
			}
			if (!TextUtils.isEmpty(negativeText)) {
				intent.putExtra(AppConstants.EXTRA_INVISIBLE_NEGATIVE_TEXT, negativeText);
			}
			if (type != null) {
				intent.putExtra(AppConstants.EXTRA_INVISIBLE_CHOOSER_TYPE, type);
			}
		}

		IntentUtils.addFlagForSingleActivity(intent);
		ActivityManager2.getInstance().closeAllActivities();

		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		hideStatusBar();
		hideKeyboard();

		final Intent intent = getIntent();

		// These base-class flags start off; the negative button and onActivityResult turn
		// finishOnPause back on before they finish.
		tapRestartEnabled = false;
		defaultFinishOnPause = false;
		finishOnPause = false;

		setContentLayout(R.layout.layout_invisible);
		setAdLayoutVisible(false);
		hideButtons();
		hideTitleBar();

		if (intent != null) {
			setMode(intent.getIntExtra(AppConstants.EXTRA_INVISIBLE_MODE, MODE.NONE.getValue()));

			final String msg = intent.getStringExtra(AppConstants.EXTRA_INVISIBLE_MSG);
			final String positiveButton = intent.getStringExtra(AppConstants.EXTRA_INVISIBLE_POSITIVE_TEXT);
			final String negativeButton = intent.getStringExtra(AppConstants.EXTRA_INVISIBLE_NEGATIVE_TEXT);
			final String neutralButton = intent.getStringExtra(AppConstants.EXTRA_INVISIBLE_NEUTRAL_TEXT);
			dialogTitle = intent.getStringExtra(AppConstants.EXTRA_INVISIBLE_MSG_TITLE);
			dragTag = intent.getStringExtra(AppConstants.EXTRA_INVISIBLE_DRAG_TAG);
			targetTag = intent.getStringExtra(AppConstants.EXTRA_INVISIBLE_TARGET_TAG);
			backupPath = intent.getStringExtra(AppConstants.EXTRA_INVISIBLE_BACKUP_PATH);
			quickSwitchPkgName = intent.getStringExtra(AppConstants.EXTRA_INVISIBLE_QUICK_SWITCH_PKGNAME);

			// Branches on the class-wide mode that setMode has just written from the extra.
			switch (mode) {
				case DIALOG_DRAG:
					// A drag tag that parses as a JSON object holding the inner-tag key skips the
					// menu and runs action 1 (merge) at once; any other tag shows the positive and
					// negative texts plus Cancel at index 2.
					boolean isJson = false;
					try {
						isJson = new JSONObject(dragTag).has(AppConstants.DRAG_JSON_KEY_INNER_TAG);
					} catch (JSONException e) {
						LogUtils.error(e);
						isJson = false;
					}

					if (isJson) {
						performDragAction(1);
						finish();
					}
					else {
						showOptionDialog(new CharSequence[]{positiveButton, negativeButton, getString(R.string.label_cancel)}, 2);
					}
					break;

				case DIALOG_USAGE:
				case DIALOG_DONOTDISTURB:
				case DIALOG_ACCESSIBILITY:
					finishOnPause = false;
					// fall through to show the message dialog
				case DIALOG_MSG:
				case DIALOG_BACKUP:
					clicked = false;
					// Among the modes that reach here, values of DIALOG_USAGE and above are the
					// three system-access modes; for them the service is told to fold before the
					// dialog opens.
					if (mode.getValue() >= MODE.DIALOG_USAGE.getValue()) {
						HandlerUtils.sendHandlerMesage(ServiceManager.getInstance().getHandler(), AppConstants.MSG_FOLD, null, null);
					}
					showAlertDialog(null, msg, null, positiveButton,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// Setting actionTaken keeps the coming dismiss from finishing
									// the activity while Settings or the restart dialog is shown;
									// DIALOG_MSG clears it again so its dismiss does finish.
									dismissDialog();
									actionTaken = true;
									clicked = true;

									switch (mode) {
										case DIALOG_MSG:
											actionTaken = false;
											if (dialogListener != null) {
												dialogListener.onPositive(InvisibleActivity.this);
											}
											break;
										case DIALOG_BACKUP:
											// Imports the preferences file at backupPath, clears
											// the clean-first flag, and then asks for a restart.
											AppPreferences.getInstance().importPreference(InvisibleActivity.this, backupPath);

                                            if(AppPreferences.getInstance().getBoolean(AppPreferences.KEY_ETC_CLEAN_FIRST, true)){
                                                AppPreferences.getInstance().putBoolean(AppPreferences.KEY_ETC_CLEAN_FIRST, false);
                                            }

											showRestartDialog();
											break;

                                        case DIALOG_USAGE:
											finishOnPause = false;
                                            LaunchUtils.launchUsageAccessIntent(InvisibleActivity.this);
                                            break;

                                        case DIALOG_DONOTDISTURB:
											finishOnPause = false;
                                            LaunchUtils.launchDoNotDisturbIntent(InvisibleActivity.this);
											break;

                                        case DIALOG_ACCESSIBILITY:
											finishOnPause = false;
                                            SsyAccessibilityService.launchSettings();
											break;
									}
								}
							}
							, negativeButton,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// The negative button always finishes; for DIALOG_MSG it first
									// turns finishOnPause back on and calls onNegative.
									dismissDialog();

									switch (mode) {
                                        case DIALOG_USAGE:
                                        case DIALOG_DONOTDISTURB:
                                        case DIALOG_ACCESSIBILITY:
											actionTaken = false;
                                            break;
                                        case DIALOG_MSG:
											finishOnPause = true;
                                            if (dialogListener != null) {
                                                dialogListener.onNegative(InvisibleActivity.this);
                                            }
                                            break;
                                    }

									finish();
								}
							}
							, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// the neutral button has no action in any mode
								}
							}
							, new DialogInterface.OnDismissListener() {
								public void onDismiss(DialogInterface dialog) {
									// Any close without a positive action finishes the activity;
									// the mode then picks the follow-up.
									if (!actionTaken) {
										finish();
									}

									if (mode == MODE.DIALOG_BACKUP) {
										if (AppPreferences.getInstance().getBoolean(AppPreferences.KEY_ETC_CLEAN_FIRST, true)) {
											AppPreferences.getInstance().putBoolean(AppPreferences.KEY_ETC_CLEAN_FIRST, false);
										}
										// Runs only when the backup dialog closed without the
										// positive button: a stored version code of 250 is below
										// 264, so 264 is written, the manual opens and clicks are
										// re-enabled; the next time 264 is not below 264, so this
										// happens once.
										if (!clicked && 264 > AppPreferences.getInstance().getInt(AppPreferences.KEY_ETC_VERSION_CODE)) {
											AppPreferences.getInstance().putInt(AppPreferences.KEY_ETC_VERSION_CODE, 264);
											LaunchUtils.launchManualActivity(getApplicationContext(), true);
											MovementManager.getInstance().setPreventClick(false);
										}
									}
									else if (mode.getValue() >= MODE.DIALOG_USAGE.getValue() && !clicked) {
										// A cancel of usage or do-not-disturb access shows a
										// toast; accessibility closes without one.
										if (mode != MODE.DIALOG_ACCESSIBILITY) {
											ToastUtils.showToast(getApplicationContext(), getString(R.string.msg_toast_dpm_enable_canceled));
										}
									}
									else if (mode == MODE.DIALOG_MSG && dialogListener != null) {
										dialogListener.onDismiss(InvisibleActivity.this);
									}

									dismissDialog();
								}
							}
					);
					break;

				case DIALOG_LIST:
					// The list has two or three items depending on whether a neutral text was
					// given; cancelIndex -1 means no item sets clicked.
					if (TextUtils.isEmpty(neutralButton)) {
						showOptionDialog(new CharSequence[]{positiveButton, negativeButton}, -1);
					}
					else {
						showOptionDialog(new CharSequence[]{positiveButton, neutralButton, negativeButton}, -1);
					}
					break;

				case DIALOG_CHOOSER:
				    finishOnPause = false;
                    // The chosen type is kept for onActivityResult, which handles request code
                    // 1092.
                    launchType = (LaunchUtils.DefalutsLaunchType) intent.getSerializableExtra(AppConstants.EXTRA_INVISIBLE_CHOOSER_TYPE);
                    startActivityForResult(intent.getParcelableExtra(AppConstants.EXTRA_INVISIBLE_CHOOSER_INTENT), 1092);
                    break;

				case DIALOG_PERMISSION:
					// The requested code comes from the "permission" extra and defaults to the
					// camera request.
					int requestCode = intent.getIntExtra("permission", __REQUEST_CODE_PERMISSION_CAMERA);
					handlePermissionRequest(requestCode);
					break;

            	default:
					break;
			}
		}

		View contentView = findViewById(R.id.invisible_rl);
		contentView.setOnClickListener(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Finishing is the default; only a chooser result that opens the confirm dialog keeps the
		// activity alive until that dialog closes.
		boolean finishActivity = true;
		finishOnPause = true;

        // Codes 2 and 3 re-check usage and do-not-disturb access after the user returns from
        // Settings; on success the service is told to remove the previous-app entry.
        if (2 == requestCode) {

            if(hasUsageAccess()){
				ToastUtils.showToast(getApplicationContext(),getString(R.string.msg_toast_usage_enabled));
                HandlerUtils.sendHandlerMesage(ServiceManager.getInstance().getHandler(), AppConstants.MSG_REMOVE_PREV, null, null);
            }else{
				ToastUtils.showToast(getApplicationContext(),getString(R.string.msg_toast_dpm_enable_canceled));
            }
        }else if(3 == requestCode){
            if(isDoNotDisturbAccessGranted()){
                ToastUtils.showToast(getApplicationContext(),getString(R.string.msg_toast_donotdisturb_enabled));
                HandlerUtils.sendHandlerMesage(ServiceManager.getInstance().getHandler(), AppConstants.MSG_REMOVE_PREV, null, null);
            }else{
                ToastUtils.showToast(getApplicationContext(),getString(R.string.msg_toast_dpm_enable_canceled));
            }
        }else if(1092 == requestCode){

			// Needs a successful result, a stored type and a component in the returned Intent;
			// otherwise nothing is saved and the activity finishes.
			if(resultCode == RESULT_OK && launchType != null && data!=null && data.getComponent() !=null) {

			    final String pkg = data.getComponent().getPackageName();

			    if(TextUtils.isEmpty(pkg)){
                    ToastUtils.showToast(InvisibleActivity.this, getString(R.string.msg_toast_simple_error));
                }else{
                    final String typeKey = AppPreferences.getInstance().getDefaultAppKey(launchType);
                    boolean defaultAppValue = false;


                    // A pick that matches the built-in app by class name is stored as "default"
                    // instead of its package; for example PHONE with a class ending in
                    // DialtactsActivity stores "default", and any other type stores the package.
                    switch (launchType){
                        case PHONE:
                            defaultAppValue = data.getComponent().getClassName().endsWith("DialtactsActivity");
                            break;
                        case SMS:
                            defaultAppValue = data.getComponent().getClassName().startsWith("com.android.mms");
                            break;
                    }
                    AppPreferences.getInstance().putString(typeKey, defaultAppValue ? "default" : pkg);

                    WidgetManager.getInstance().updateBadgeCount();
                    showDismissableConfirm(getString(R.string.msg_dialog_long_click_remove_defult),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dismissDialog();
                                }
                            }, null,
                            new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // Once the confirm closes, the DIAL widget button runs: single
                                    // for PHONE and double for SMS, with nothing for other types;
                                    // then the optional auto-fold runs before the activity
                                    // unregisters and finishes.
                                    switch (launchType){
                                        case PHONE:
                                            LaunchUtils.launchWidgetButtonSingle(InvisibleActivity.this, LaunchUtils.WidgetButtons.DIAL);
                                            break;
                                        case SMS:
                                            LaunchUtils.launchWidgetButtonDouble(InvisibleActivity.this, LaunchUtils.WidgetButtons.DIAL);
                                            break;
                                    }

                                    if(AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_FOLD_ON_LAUNCH)){
                                        FoldManager.getInstance().launchAutoFoldRightaway();
                                    }

                                    unregisterActivity();
                                    finish();
                                }
                            });

                    // Leaves the activity open so the confirm dialog's dismiss listener can finish
                    // it.
                    finishActivity = false;
                }
            }
		}else {
			super.onActivityResult(requestCode, resultCode, data);

			HandlerUtils.sendHandlerMesage(ServiceManager.getInstance().getHandler(), AppConstants.MSG_FOLD_IN_DELAY, null, null);
		}

        if(finishActivity){
            finish();
        }
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		switch (requestCode) {

	        case __REQUEST_CODE_PERMISSION_READ_WRITE:
			case __REQUEST_CODE_PERMISSION_CAMERA:
			case __REQUEST_CODE_PERMISSION_AUDIO: {

				// an empty result means the request was cancelled
				boolean permissionGranted = grantResults.length > 0;
				// Permission counts as granted only if the result is non-empty and every entry is
				// PERMISSION_GRANTED; the first denial stops the loop.
				for (int targetindex = 0; targetindex < grantResults.length; targetindex++) {
				    if (grantResults[targetindex]
				    		!= PackageManager.PERMISSION_GRANTED) {
				    	permissionGranted = false;
					    break;
				    }
				}

				if (permissionGranted) {
					// A granted read/write request chains straight into the audio request and
					// returns without finishing, so the activity stays for the next system prompt.
					if(requestCode == __REQUEST_CODE_PERMISSION_READ_WRITE){
						handlePermissionRequest(__REQUEST_CODE_PERMISSION_AUDIO);
						return;
					}else{
						ToastUtils.showToastLong(this, getString(R.string.msg_toast_permission_granted));
					}

				}
				else {
					ToastUtils.showToastLong(this, getString(R.string.msg_toast_cant_use_flash_no_permission));
				}

				// The widget hidden in handlePermissionRequest is shown again before finishing.
				WidgetManager.getInstance().setVisibility(true);
				finish();
				break;
			}

		}

	}

	public MODE getMode(){
		synchronized ("InvisibleActivity"){
			return mode;
		}
	}

	/**
	 * Writes the class-wide mode through fromInt, so the value is shared by every instance.
	 */
	synchronized public void setMode(int mode){
		synchronized ("InvisibleActivity"){
			this.mode = MODE.fromInt(mode);
		}
	}

	/**
	 * Collapses the folder, the previous-app list and the shortcut rows, each called with false,
	 * before finishing.
	 */
	public void finishWithClosingEverything(){
		FolderManager.getInstance().close(false);
		PrevAppManager.getInstance().hide(false);
		ShortcutManager.getInstance().shrink(false);

		finish();
	}

	/**
	 * performDragAction puts these tags in the JSON it sends, so they must be in place before the
	 * next option is chosen.
	 */
	public void setTags(String dragTag, String targetTag){
		this.dragTag = dragTag;
		this.targetTag = targetTag;
	}
	public boolean isOptionDialogShowing(){
		return isDialogShowing();
	}
	
	/**
	 * actionTaken makes the option dialog's dismiss listener skip finishing; that listener then
	 * resets the flag to false.
	 */
	public void closeDragOptionDialog() {
		if (isOptionDialogShowing() && (! isFinishing())) {
			actionTaken = true;
			dismissDialog();
		}
	}
	
	/**
	 * menuList needs at least two entries; the first two are shown with Cancel added at index 2.
	 */
	public void reopenOptionDialog(CharSequence[] menuList){
		closeDragOptionDialog();
		showOptionDialog(new CharSequence[]{menuList[0], menuList[1], getString(R.string.label_cancel)}, 2);
	}

	/**
	 * Sends {"drag","target"} to the service: 0 switches shortcuts, 1 merges for subscribers or
	 * opens the purchase dialog (actionTaken keeps the activity alive), 2 is Cancel and sends
	 * nothing, and any other index, such as -1 from a dismiss, cancels the merge.
	 */
	private void performDragAction(int which){
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("drag", dragTag);
			jsonObject.put("target", targetTag);
		}
		catch (Exception e) {
			LogUtils.error(e);
			return;
		}

		switch (which) {
			case 0:
				HandlerUtils.sendHandlerMesage(ServiceManager.getInstance().getHandler(),
						AppConstants.MSG_SWITCH_SHORTCUT, jsonObject.toString(), null);
				break;

			case 1:
				if (AppPreferences.getInstance().hasSubscribed()) {
					HandlerUtils.sendHandlerMesage(ServiceManager.getInstance().getHandler(),
							AppConstants.MSG_MERGE_SHORTCUT, jsonObject.toString(), null);
				}
				else {
					actionTaken = true;
					showPurchaseDialog(BillingManager.Item.SUBSCRIPTION_ROWS, true);
				}
				break;

			case 2:
				break;

			default:

				HandlerUtils.sendHandlerMesage(ServiceManager.getInstance().getHandler(),
						AppConstants.MSG_MERGE_CANCEL, jsonObject.toString(), null);
		}
	}

	private void showOptionDialog(CharSequence[] menuList, final int cancelIndex) {
		FoldManager.getInstance().setFoldView(true);
    
        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Only items before cancelIndex count as choices; with cancelIndex 2,
                        // items 0 and 1 set clicked while Cancel does not, so its dismiss still
                        // cancels the merge.
                        if (cancelIndex >= 0 && which < cancelIndex) {
                            clicked = true;
                        }

						if (mode == MODE.DIALOG_DRAG) {
							switch (which) {
								case 0:
								case 1:
								case 2:
									performDragAction(which);
									break;

								default:
									finish();
									break;
							}
						}
						else if (mode == MODE.DIALOG_LIST) {
							String pkgName = null;
							String newPkg = null;
                            try {
                                // The package JSON holds pkgName and newPkgName; a parse failure
                                // is logged and leaves both null, while optString gives an empty
                                // string for a missing key.
                                JSONObject jobj = new JSONObject(quickSwitchPkgName);
                                pkgName = jobj.optString("pkgName");
                                newPkg = jobj.optString("newPkgName");
                            }catch (Exception ex){
                                LogUtils.error(ex);
                            }

                            switch (which) {
								case 0:
									WidgetManager.getInstance().launchFixedApp(pkgName);
									break;
								case 1:
									// An empty new package clears the fixed app rather than
									// setting it.
									if(TextUtils.isEmpty(newPkg)){
										WidgetManager.getInstance().clearFixedApp();
									}else{
										WidgetManager.getInstance().setFixedApp(newPkg, true);
									}

									break;
                                case 2:
                                    WidgetManager.getInstance().clearFixedApp();
                                    break;

								default:
									finish();
									break;
							}
						}
						dialog.dismiss();
                    }

                };

		AlertDialog dialog = super.createItemsDialog(null, menuList, listener);

		if (! TextUtils.isEmpty(dialogTitle)) {
			dialog.setTitle(dialogTitle);
		}

		dialog.setOnDismissListener(
				new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						// A close with no item picked cancels the merge, and unless actionTaken
						// was set the activity finishes; the flag is then reset so the next
						// dismiss finishes by default.
						if (! clicked) {
							performDragAction(-1);
						}

						if (! actionTaken) {
							dismissDialog();
							finish();
						}
						
						actionTaken = false;
					}
				}
		);

		dialog.setCancelable(true);
		// Back can cancel the list but a touch outside it cannot; show is skipped when the
		// activity is already finishing.
		dialog.setCanceledOnTouchOutside(false);
		if (!isFinishing()) dialog.show();
	}

	private void handlePermissionRequest(int requestId) {
		// When checkPermissions returns true the activity finishes at once; otherwise the widget
		// is hidden until onRequestPermissionsResult shows it again.
		if (checkPermissions(requestId)){
        	finish();
        	return;
        }
		WidgetManager.getInstance().setVisibility(false, true);
		
	}

	@Override
	public void onClick(View view) {
		// A tap on the background and a back press share this path: in NONE mode the service
		// closes the folder, previous-app list and rows, and every mode finishes.
		if(mode == MODE.NONE){
			HandlerUtils.sendHandlerMesage(ServiceManager.getInstance().getHandler(), AppConstants.MSG_CLOSE_FOLDER_AND_PREV_LIST_AND_SHRINK_ROWS, null, null);
		}
		finish();
	}

	@Override
	public void onBackPressed() {
		onClick(null);
	}

	@Override
	public void onDestroy() {
		// Any dialog still open is dismissed before the base class tears the activity down.
		dismissDialog();
		super.onDestroy();
	}


    @Override
	public void onPause(){
		super.onPause();
		if(isFinishing()){
			if(mode == MODE.DIALOG_BACKUP){

			}

			// Clearing the static listener when finishing stops a later launch from calling back
			// into the previous caller.
			setDialogListener(null);
		}

    }

}
