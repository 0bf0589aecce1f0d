/*
 * Builds the floating control panel as a view added to the window manager from a running Service,
 * then keeps it in step with preferences: its position, size, fade-out transparency, blink
 * animation, fold state, edit zones, badges, date text, volume ticks and the special buttons
 * (previous app, dial, camera, quick switch). All state lives in static fields shared by the
 * lazily created singleton, chiefly the service and the widget view, so initialize must run before
 * createWidget, and createWidget before the helpers that read the view. Rows and many UI updates
 * are posted to mainHandler, and the previous-app icon is resolved on a worker thread before its
 * result is posted back. cleanUp detaches the view and clears the shared reference, after which
 * isWidgetViewCreated reports false.
 */
package com.dorvator.floatingcontrol.manager;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvator.floatingcontrol.AppConstants;
import com.dorvator.floatingcontrol.R;
import com.dorvator.floatingcontrol.activity.InvisibleActivity;
import com.dorvator.floatingcontrol.activity.MainActivity;
import com.dorvator.floatingcontrol.manager.DragManager.DRAG_MODE;
import com.dorvator.floatingcontrol.manager.MovementManager.Direction;
import com.dorvator.floatingcontrol.manager.ServiceManager.POST_FINISH_ACTION;
import com.dorvator.floatingcontrol.objects.PackageTimestamp;
import com.dorvator.floatingcontrol.utils.ApplicationUtils;
import com.dorvator.floatingcontrol.utils.ApplicationUtils.DrawableType;
import com.dorvator.floatingcontrol.utils.ButtonTagUtils;
import com.dorvator.floatingcontrol.utils.HandlerUtils;
import com.dorvator.floatingcontrol.utils.IntentUtils;
import com.dorvator.floatingcontrol.utils.LaunchUtils;
import com.dorvator.floatingcontrol.utils.LaunchUtils.DefalutsLaunchType;
import com.dorvator.floatingcontrol.utils.LogUtils;
import com.dorvator.floatingcontrol.utils.NotificationHelper;
import com.dorvator.floatingcontrol.utils.SystemEventMonitor;
import com.dorvator.floatingcontrol.utils.TelephonyUtils;
import com.dorvator.floatingcontrol.utils.ToastUtils;
import com.dorvator.floatingcontrol.utils.UiUtils;
import com.dorvator.floatingcontrol.utils.VersionUtils;
import com.dorvator.floatingcontrol.view.OutlineTextView;
import com.dorvator.floatingcontrol.view.SsyLinearLayout;
import com.dorvator.floatingcontrol.view.TimedAnimationDrawable;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public final class WidgetManager implements SsyLinearLayout.OnVisibilityChangedListener {

	/**
	 * Lock held while the posted runnable in updatePrevButton swaps the previous-app icon and tag,
	 * so that swap runs as one step under SYN_PREV.
	 */
	public static final Object SYN_PREV = new Object();
	
	/**
	 * Created on first getInstance call; every member works on the static fields below, so all
	 * instances would share the same state.
	 */
	private static WidgetManager instance = null;
	/**
	 * Set only through initialize; most methods dereference it without a null check, so initialize
	 * has to come first.
	 */
	private static Service service;
	/**
	 * Created with the no-argument constructor, so it is bound to the looper of the thread that
	 * first initializes this class; view work from other threads is posted here.
	 */
	private static Handler mainHandler = new Handler();
	/**
	 * The single overlay view; null means not created or already removed by cleanUp, which is what
	 * isWidgetViewCreated tests.
	 */
	private static View widgetView;
	/**
	 * When non-null, getDefaultButtonBackground uses this URI instead of the stored background
	 * preference.
	 */
	private static String tempBackgroundUri;
	/**
	 * Month and day of the last date written by updateDateText; -1 means nothing recorded yet, so
	 * the first update never counts as a date change.
	 */
	private static int lastMonth = -1;
	private static int lastDayOfMonth = -1;
	/**
	 * Worker thread for the no-argument updatePrevButton; while it is alive, further requests are
	 * dropped.
	 */
	private static Thread prevButtonThread;

	public final View getWidgetView() {
		return widgetView;
	}

	public final void setWidgetView(View mWidgetView) {
		WidgetManager.widgetView = mWidgetView;
	}

	/**
	 * Most view-touching methods check this first and quietly do nothing when it is false.
	 */
	public final boolean isWidgetViewCreated() {
		return widgetView != null;
	}

	public final boolean isWidgetViewVisible() {
		return isWidgetViewCreated() && widgetView.getVisibility() == View.VISIBLE;
	}
	
	public final void setWidgetViewVisible(int visibility) {
		// Skips the call when the visibility already matches.
		if (isWidgetViewCreated() && widgetView.getVisibility() != visibility)
			widgetView.setVisibility(visibility);
	}

	/**
	 * Gives the same answer as isWidgetViewVisible.
	 */
	public final boolean isVisible() {
		View widgetView = getWidgetView();
		return isWidgetViewCreated() && widgetView.getVisibility() == View.VISIBLE;
	}
	
	public final String getTempBackgroundUri() {
		return tempBackgroundUri;
	}

	public final void setTempBackgroundUri(String tempBackgroundUri) {
		WidgetManager.tempBackgroundUri = tempBackgroundUri;
	}

	public static WidgetManager getInstance() {
		if (null == instance)
			instance = new WidgetManager();
		return instance;
	}
	
	public final void toggleAlpha(boolean bShow) {
		toggleAlpha(bShow, false);
	}

	/**
	 * Picks the alpha from the two settings: showing uses the configured widget alpha; hiding uses
	 * full opacity unless keep-alpha is on, in which case it keeps the configured alpha, and
	 * bOverrideKeepAlpha forces full opacity anyway. Example: keep-alpha on, alpha 0.5, bShow
	 * false: 0.5 without override, 1.0 with it.
	 */
	public final void toggleAlpha(boolean bShow, boolean bOverrideKeepAlpha) {
		boolean bKeepAlpha = AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_KEEP_ALPHA);
		final float ALPHA = AppPreferences.getInstance().getFloat(AppPreferences.KEY_SETTING_WIDGET_ALPHA, 1.0F);
		applyWidgetAlpha(
				(!bShow && (!bKeepAlpha || bOverrideKeepAlpha)) ? 1.0F : ALPHA);
	}

	public final void toggleAlphaInDelay() {
		toggleAlphaInDelay(false);
	}
	
	/**
	 * Queues MSG_WIDGET_SET_ALPHA on the service handler one second out, the same message
	 * handleAlphaMsg re-posts while fading. With bOverrideOnGoingProcess true and such a message
	 * already pending, the call returns and the pending one is kept.
	 */
	public final void toggleAlphaInDelay(boolean bOverrideOnGoingProcess) {
		
		final Handler HANDLER = ServiceManager.getInstance().getHandler();
		if ((HandlerUtils.hasMessages(HANDLER, AppConstants.MSG_WIDGET_SET_ALPHA)) && bOverrideOnGoingProcess)
			return;
		
		final String KEY_FOLD = AppPreferences.KEY_SETTING_AUTO_FOLD;
		final boolean IS_FOLDED = FoldManager.getInstance().isFolded();
		// an unfolded widget with auto fold enabled is left to the auto fold instead of fading
		final boolean WILL_AUTO_FOLD = ((AppPreferences.getInstance().getBoolean(KEY_FOLD)) && (!IS_FOLDED));
		// Clears any queued alpha message as well, so a fade already scheduled does not run while
		// the widget is unfolded under auto fold.
		if (WILL_AUTO_FOLD) {
			HandlerUtils.removeHandlerMessage(HANDLER, AppConstants.MSG_WIDGET_SET_ALPHA);
			return;
		}
		
		// Sending again with a pending message of the same type depends on HandlerUtils; the
		// visible code does not drop the earlier one here.
		HandlerUtils.sendHandlerMesageDelayed(HANDLER, AppConstants.MSG_WIDGET_SET_ALPHA, null, null, 1000);
	}
	
	public final void setVisibility(boolean bVisible) {
		setVisibility(bVisible, false);
	}

	/**
	 * Hiding: in single-row mode the columns of the current row are reset even when the view is
	 * already gone, then the view is set GONE, wrappers are cleaned (bLazy passed through), the
	 * shake-to-show trigger is armed if enabled, and the notification is shown. Showing: the view
	 * is rebuilt or re-shown, the service manager is initialized, and the notification is removed
	 * unless the status-bar setting is on. The hidden flag is stored in both cases.
	 */
	public final void setVisibility(boolean bVisible, boolean bLazy) {
		if (WidgetManager.getInstance().isWidgetViewCreated()) {
			View widgetView = getWidgetView();

			if (!bVisible) {
				// Runs before the GONE check so that columns are reset even on a repeat hide call.
				if (AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_SINGLE_ROW)) {
					ShortcutManager.getInstance().resetColumnsTo(ShortcutManager.getInstance().getCurrentRowIdx(), true);
				}
				if (widgetView.getVisibility() == View.GONE) return;

				widgetView.setVisibility(View.GONE);
				
				ServiceManager.getInstance().cleanupWrapper(false, bLazy);
				if (AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_SHAKE))
					ShakeManager.getInstance().setShakeType(ShakeManager.SHAKE_TYPE.SHOW);
				NotificationHelper.showNotification(service);
			
			} else {
				try {
					// createWidget throws when the overlay cannot be added; that failure is
					// reported as a missing overlay permission and the service is told to stop.
					createWidget(true);
				} catch (Exception e) {
					LogUtils.error(e);
					ToastUtils.showToastLong(service, service.getString(R.string.msg_toast_draw_overlay_permission));
					ServiceManager.getInstance().killService(POST_FINISH_ACTION.NONE);
				}

				ServiceManager.getInstance().initialize(service);

				widgetView.setVisibility(View.VISIBLE);
				
				if (!AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_STATUS_BAR))
					NotificationHelper.removeNotification(service);
				if ("".equals(AppPreferences.getInstance().getString("initialDate", null))) {
					GraceManager.getInstance().showGraceOverDialog();
				}
			}
			
			// Persisted on every call that reaches this branch, even when the hide returned early
			// above? No: the early return above skips this store, so a repeat hide leaves the flag
			// unchanged.
			AppPreferences.getInstance().putBoolean(AppPreferences.KEY_WIDGET_HIDDEN, !bVisible);
		} else {
			// Without a view, only a show request does anything: createWidget builds and attaches
			// it, then the recursive call finds it created and goes through the branch above,
			// where createWidget now takes its short path and runs the blink.
			if (bVisible) {
				try {
					createWidget(true);
					setVisibility(true);
				} catch (Exception e) {
					LogUtils.error(e);
					ToastUtils.showToastLong(service, service.getString(R.string.msg_toast_draw_overlay_permission));
					ServiceManager.getInstance().killService(POST_FINISH_ACTION.NONE);
				}
			}
		}
	}

	/**
	 * Shows or hides the battery and date labels together; showing asks SystemEventMonitor to push
	 * the current date so the label is not stale.
	 */
	public final void toggleInfoVisibility(boolean bShow) {
		if (WidgetManager.getInstance().isWidgetViewCreated()) {
			View widgetView = getWidgetView();
			widgetView.findViewById(R.id.tvBattery).setVisibility(bShow ? View.VISIBLE : View.GONE);
			widgetView.findViewById(R.id.tvDate).setVisibility(bShow ? View.VISIBLE : View.GONE);
			if (bShow)
				SystemEventMonitor.notifyDateChanged();
		}
	}

	@SuppressWarnings("deprecation")
	public final void createWidget(boolean blink) throws Exception {
		if (isWidgetViewCreated()) {
			setWidgetViewVisible(View.VISIBLE);
			if (AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_SINGLE_ROW))
				ShortcutManager.getInstance().shrink();
			if (blink) blinkWidget();
			HandlerUtils.sendHandlerMesage(MainActivity._handler, 0, null, null);
			return;
		}

		MovementManager.getInstance().initialize(service);
		final LayoutInflater li = (LayoutInflater) service.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View widgetView = li.inflate(R.layout.layout_widget, null);

		// Stored before anything else because the helpers called below (toggleInfoVisibility,
		// setDefaultButtonIcons, updateBadgeCount and others) read the static view rather than
		// this local.
		setWidgetView(widgetView);

		widgetView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public final void onLayoutChange(View v, int left, int top, int right, int bottom,
					int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// Resizes only while WidgetSizeManager reports a negative temporary ratio and
				// accepts the stored size ratio (default 1.0); this listener fires on every layout
				// pass, so the check keeps it from resizing on each one.
				if (WidgetSizeManager.getInstance().getTempRatio() < 0.0F
						&& WidgetSizeManager.getInstance().setBtnSizeRatio(AppPreferences.getInstance()
								.getFloat(AppPreferences.KEY_SETTING_WIDGET_SIZE, 1.0F))) {
					WidgetManager.getInstance().updateWidgetSize();
				}
			}
		});

		// Removes the background drawable; blinkWidget and scheduleAutoFold treat a null
		// background as no blink.
		if (VersionUtils.shouldRemoveBlink())
			widgetView.setBackground(null);

		WidgetSizeManager.getInstance().setWidgetSize(widgetView);
		((SsyLinearLayout) widgetView.findViewById(R.id.widget_sll_top)).setOnVisibilityChangedListener(this);

		FolderManager.getInstance().createRecyclerView(widgetView);

		if (widgetView != null) {
			// Without a subscription the row count is forced to one and button tags beyond that
			// one row are cleared, so the row loop below builds a single row.
			if (!AppPreferences.getInstance().hasSubscribed()) {
				AppPreferences.getInstance().putInt(AppPreferences.KEY_SETTING_APP_ROW, 1);
				ButtonTagUtils.clearUnusedTags(1);
			}
			if (AppPreferences.getInstance().getInt(AppPreferences.KEY_SETTING_APP_ROW, 1) == 1)
				ShortcutManager.getInstance().setSingleRow(false);

			ShortcutManager.getInstance().setShortcutRows((SsyLinearLayout) widgetView.findViewById(R.id.frameRows));

			// Read after the subscription check above, so a non-subscriber always gets 1 here.
			final int ROW_COUNT = AppPreferences.getInstance().getInt(AppPreferences.KEY_SETTING_APP_ROW, 1); 
			// Rows are built one at a time: each onRowCreated fills the row, then asks for the
			// next round until ROW_COUNT is reached, and only then onFinished runs. With ROW_COUNT
			// 3 the rows arrive about 250, 500 and 750 ms later, so the rest of createWidget runs
			// before any row exists.
			inflateRow(0, new RowCallback() {
				@Override
				public final void onRowCreated(View rowView, int round) {
					ShortcutManager.getInstance().createRow(rowView, round);
					if (++round >= ROW_COUNT) {
						onFinished();
						return;
					}
					inflateRow(round, this);
				}

				@Override
				public final void onFinished() {
					HandlerUtils.sendHandlerMesage(MainActivity._handler, 0, null, null);
					SystemEventMonitor.updateScreenState();
				}
			});
		}

		// On devices without telephony the dial slot is restored from the stored package under the
		// app-button key; updateTelephonyButton falls back to the phone icon when that package
		// gives no icon.
		if (!TelephonyUtils.isTelephonySupported(service)) { // without telephony the dial button holds a chosen app
			final String KEY = ButtonTagUtils.wrapperGenerateKeyForAppBtn(118, 38);
			final String PKG = AppPreferences.getInstance().getString(KEY);
			updateTelephonyButton(PKG);
		}

		// Folded is the default when no fold state has been stored yet; onVisibilityChanged writes
		// this flag on every fold change.
		if (AppPreferences.getInstance().getBoolean(AppPreferences.WIDGET_FOLDED, true))
			FoldManager.getInstance().toggleFoldView(true);

		FolderManager.getInstance().setProgressBar((ProgressBar) widgetView.findViewById(R.id.widget_pb_folder));

		final String IMAGE_URI_STRING = AppPreferences.getInstance()
				.getString(AppPreferences.KEY_SETTING_CLOCK_BACKGROUND_IMAGE_URI);
		final Uri IMAGE_URI = (TextUtils.isEmpty(IMAGE_URI_STRING)) ? null : Uri.parse(IMAGE_URI_STRING);
		final Bitmap BACKGROUND = UiUtils.getImageBitmapFromUri(service, IMAGE_URI);
		View clockBackground = widgetView.findViewById(R.id.widget_clock_bg);
		// When no bitmap comes back for the stored URI (including an empty one), the default dial
		// image is used and the stored URI is cleared so later loads do not retry it.
		if (BACKGROUND != null) {
			clockBackground.setBackground(new BitmapDrawable(service.getResources(), BACKGROUND));
		} else {
			clockBackground.setBackground(UiUtils.getDrawable(service, R.drawable.clock_dial));
			AppPreferences.getInstance().putString(AppPreferences.KEY_SETTING_CLOCK_BACKGROUND_IMAGE_URI, "");
		}

		setDefaultButtonIcons(null);
		initializeCameraButton();
		updatePrevButton();
		// Always true at this point, since the view was stored earlier; the outline settings give
		// the date and battery labels their stroke widths of 4 and 5.
		if (WidgetManager.getInstance().isWidgetViewCreated()) {
			final View widgetView2 = getWidgetView();
			OutlineTextView tvDate = widgetView2.findViewById(R.id.tvDate);
			tvDate.setOutlineAlpha(1.0F);
			tvDate.setOutlineWidth(4.0F);
			tvDate.setTextAlpha(1.0F);
			OutlineTextView tvBattery = widgetView2.findViewById(R.id.tvBattery);
			tvBattery.setOutlineAlpha(1.0F);
			tvBattery.setOutlineWidth(5.0F);
		}
		// With the info setting off, the labels follow the fold state (hidden while folded); with
		// it on (the default) they are always shown.
		if (!AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_WIDGET_INFO, true)) {
			final boolean SHOULD_SHOW = !FoldManager.getInstance().isFolded();
			toggleInfoVisibility(SHOULD_SHOW);
		} else {
			toggleInfoVisibility(true);
		}
		// Rows are still being inflated asynchronously here, so only the fixed buttons get counts
		// on this pass.
		updateBadgeCount();

		final WindowManager.LayoutParams WIDGET_PARAM;
		// From Android O, TYPE_PHONE is no longer accepted for overlays and
		// TYPE_APPLICATION_OVERLAY is required; FLAG_NOT_FOCUSABLE keeps key input and the
		// keyboard with the app underneath.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			WIDGET_PARAM = new WindowManager.LayoutParams(
					WidgetSizeManager.getInstance().getWidgetWidth(), 
					WidgetSizeManager.getInstance().getWidgetHeight(), 
					WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, 
					WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
					| WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
					| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
					| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSLUCENT);
		} else {
			WIDGET_PARAM = new WindowManager.LayoutParams(
					WidgetSizeManager.getInstance().getWidgetWidth(), 
					WidgetSizeManager.getInstance().getWidgetHeight(), 
					WindowManager.LayoutParams.TYPE_PHONE, 
					WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
					| WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
					| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
					| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSLUCENT);
		}

		MovementManager.getInstance().setWidgetParam(WIDGET_PARAM);
		// Top-left gravity makes the x and y below offsets from the screen's top-left corner;
		// stored position defaults are 100, 300.
		MovementManager.getInstance().getWidgetParam().gravity = Gravity.TOP | Gravity.LEFT;
		MovementManager.getInstance().setWidgetXY(
				AppPreferences.getInstance().getInt(AppPreferences.KEY_WIDGET_POS_X, 100), 
				AppPreferences.getInstance().getInt(AppPreferences.KEY_WIDGET_POS_Y, 300));

		((WindowManager) service.getSystemService(Context.WINDOW_SERVICE)).addView(widgetView,
				MovementManager.getInstance().getWidgetParam());

		final String KEY_QUICK_SWITCH = AppPreferences.KEY_SETTING_QUICK_SWITCH;
		final String PKGNAME_QUICK_SWITCH = AppPreferences.getInstance().getString(KEY_QUICK_SWITCH);
		// The tag is cleared first so setFixedApp takes its "no current app" branch and simply
		// installs the stored package instead of opening the replace dialog; an unlaunchable
		// stored package is dropped by clearFixedApp.
		if (!TextUtils.isEmpty(PKGNAME_QUICK_SWITCH) && 
				ApplicationUtils.isLaunchablePackage(service, PKGNAME_QUICK_SWITCH)) {
			widgetView.findViewById(R.id.widget_v_selected_app).setTag(null);
			setFixedApp(PKGNAME_QUICK_SWITCH, false);
		} else {
			clearFixedApp();
		}

		setEditUi(DRAG_MODE.NONE, false);
		
		// Click listeners are attached on a later pass of the main looper, after the view has been
		// added to the window.
		mainHandler.post(new Runnable() {
			@Override
			public final void run() {
				MovementManager.getInstance().addClickListeners(widgetView);
			}
		});
		
		FoldManager.getInstance().launchAutoFoldOrHideInDelay();
	}
	
	/**
	 * Uses the number of rows already attached, so during the staged inflation it covers only the
	 * rows built so far.
	 */
	public final void updateWidgetSize() {
		updateWidgetSize(ShortcutManager.getInstance().getShortcutRows().getChildCount());
		FolderManager.getInstance().updateUI();
	}

	/**
	 * Resizes the widget, then each row, then the mini view of every shortcut whose tag resolves
	 * to more than one package, and finally lets WidgetSizeManager apply the overall size.
	 * Shortcuts without a tag or with a single package are skipped.
	 */
	public final void updateWidgetSize(int rowCount) {
		View widgetView = getWidgetView();
		LinearLayout shortcutRows = ShortcutManager.getInstance().getShortcutRows();

		WidgetSizeManager.getInstance().setWidgetSize(widgetView);
		for (int iRow = 0; iRow < rowCount; iRow++) {
			LinearLayout row = (LinearLayout) shortcutRows.getChildAt(iRow);
			if (row == null) continue;
			WidgetSizeManager.getInstance().setRowSize(row);
			for (int iApp = 0; iApp < row.getChildCount(); iApp++) {
				RelativeLayout shortcut = (RelativeLayout) row.getChildAt(iApp);
				if (shortcut == null) continue;

				final String TAG = (shortcut.getTag() == null) ? null : shortcut.getTag().toString();
				ArrayList<String> pkgNames = (TAG == null) ? null : ButtonTagUtils.wrapperReverseTagForPackageName(TAG);
				if (pkgNames == null || pkgNames.size() <= 1) continue;

				// A multi-package shortcut holds its mini-icon row as child 1; only that row's
				// first child is resized.
				LinearLayout llFolderRow = (LinearLayout) shortcut.getChildAt(1);
				if (llFolderRow.getChildAt(0) != null) {
					WidgetSizeManager.getInstance().setFolderMiniViewSize(llFolderRow.getChildAt(0));
				}
			}
		}

		WidgetSizeManager.getInstance().updateWidgetSize();
	}

	/**
	 * Lets createWidget chain row creation: onRowCreated receives the zero-based round and decides
	 * whether to request the next one, and onFinished runs once after the last row.
	 */
	public interface RowCallback {
		public void onRowCreated(View row, int round);

		public void onFinished();
	}

	/**
	 * Each row is inflated 250 ms after the request on mainHandler; if the shortcut row container
	 * is gone by then (for example after teardown), the row is skipped and the callback never
	 * fires, so the chain ends there.
	 */
	public final void inflateRow(final int round, final RowCallback callback) {
		if (mainHandler == null) return;
		mainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (ShortcutManager.getInstance().getShortcutRows() == null) return;
				LayoutInflater li = (LayoutInflater) service.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View rowView = li.inflate(R.layout.layout_app_row, null);
				// In single-row mode only the row at the current row index stays visible; the
				// others are added GONE so indices still line up with rounds.
				if (AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_SINGLE_ROW) && 
						round != ShortcutManager.getInstance().getCurrentRowIdx()) {
					rowView.setVisibility(View.GONE);
				}
				
				ShortcutManager.getInstance().getShortcutRows().addView(rowView);
				WidgetSizeManager.getInstance().setRowSize(rowView);
				updateWidgetSize();
				if (callback != null) {
					callback.onRowCreated(rowView, round);
				}
			}
		}, 250L);
	}

	/**
	 * Handles a package that was updated or removed: its cached tiny and small icons are evicted,
	 * then every shortcut whose tag contains it is rebuilt, and the camera list, previous-app
	 * button and dial button are refreshed if they referred to it.
	 */
	public final void checkForReplacedOrRemoved(String packageName, boolean bRemoved) {
		ShortcutManager shortcutManager = ShortcutManager.getInstance();
		if (shortcutManager.getShortcutRows() == null) return;

		String TINY_KEY = DrawableCache.getInstance().createKey(packageName, DrawableType.TINY);
		String SMALL_KEY = DrawableCache.getInstance().createKey(packageName, DrawableType.SMALL);
		DrawableCache.getInstance().removeFromCache(TINY_KEY);
		DrawableCache.getInstance().removeFromCache(SMALL_KEY);

		final int ROW_COUNT = AppPreferences.getInstance().getInt(AppPreferences.KEY_SETTING_APP_ROW, 1);

		// Closes an open folder or previous-app list first, because the shortcuts under it are
		// about to be rebuilt.
		if (FolderManager.getInstance().shouldFinishInvisible()) {
			HandlerUtils.sendHandlerMesage(ServiceManager.getInstance().getHandler(), AppConstants.MSG_CLOSE_FOLDER_AND_PREV_LIST_AND_SHRINK_ROWS, null, null);
		}

		// In single-row mode the columns are expanded for the scan and reverted after it, so
		// buttons in hidden columns are reached too.
		if (AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_SINGLE_ROW))
			shortcutManager.resetColumnsTo(shortcutManager.getCurrentRowIdx(), true);
		for (int iRow = 0; iRow < ROW_COUNT; iRow++) {
			LinearLayout row = (LinearLayout) shortcutManager.getShortcutRows().getChildAt(iRow);
			if (row == null) continue;
			// Only the first four children of each row are scanned.
			for (int iApp = 0; iApp < 4; iApp++) {
				RelativeLayout appBtn = (RelativeLayout) row.getChildAt(iApp);
				if (appBtn == null) continue;
				final String TAG = (appBtn.getTag() == null) ? null : appBtn.getTag().toString();
				if (TAG == null) continue;
				final String KEY = ButtonTagUtils.wrapperReverseTagForKey(TAG);
				ArrayList<String> pkgNames = ButtonTagUtils.wrapperReverseTagForPackageName(TAG);
				if (pkgNames == null || !pkgNames.contains(packageName)) continue;

				// Stays -1 when the package is still launchable and the list is just re-sorted;
				// otherwise it is the removed package's old position. Example: folder [a,b,c,d,e]
				// losing e records 4, so setNewShortcut gets true; losing a records 0 and it gets
				// false.
				int replaceOrigin = -1;
				if (!bRemoved && service.getPackageManager().getLaunchIntentForPackage(packageName) != null) {
					pkgNames = ApplicationUtils.sortPkgStringArrayList(service, pkgNames);
				} else {
					replaceOrigin = pkgNames.indexOf(packageName);
					pkgNames.remove(packageName);
				}

				LogUtils.error("================= START SET AFTER UPDATE ==============================");
				shortcutManager.setNewShortcut(appBtn, KEY, pkgNames, replaceOrigin >= 4);
				LogUtils.error("================= END SET AFTER UPDATE ==============================");
			}
		}
		if (AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_SINGLE_ROW))
			shortcutManager.revertColumns();

		CameraFlashManager.getInstance().refreshCameraList();
		View widgetView = getWidgetView();

		ImageView btnPrevApp = widgetView.findViewById(R.id.btnPrevApp);
		ImageView btnDial = widgetView.findViewById(R.id.btnDial);

		final String PREV_APP_PACKAGE = 
				((btnPrevApp.getTag() == null) ? "" : btnPrevApp.getTag().toString());
		// Compares ignoring case against the package shown on the previous-app button; an empty
		// tag never matches a real package name.
		if (PREV_APP_PACKAGE.equalsIgnoreCase(packageName)) {
			updatePrevButton();
		}

		// Only a user-chosen app in the dial slot (no telephony) can be affected; it falls back to
		// the phone icon.
		if (!TelephonyUtils.isTelephonySupported(service)
				&& btnDial.getTag() != null) {
			String phonePackage = ((btnDial.getTag() == null) ? "" : btnDial.getTag().toString());
			if (phonePackage.equals(packageName))
				updateTelephonyButton(null);
		}
	}

	/**
	 * Forces full opacity first (ignoring keep-alpha) so the blink is visible, then plays the
	 * background AnimationDrawable with 250 ms fades when blinking is enabled (the default). Auto
	 * fold is paused for the animation and rescheduled from onBlinkFinished; every path that does
	 * not animate schedules it straight away.
	 */
	public final void blinkWidget() {
		if (!WidgetManager.getInstance().isWidgetViewCreated()) return;
		toggleAlpha(false, true);
		View widgetView = getWidgetView();
		// A null background means blinking was removed in createWidget, so there is nothing to
		// play.
		if (widgetView.getBackground() == null) {
			scheduleAutoFold();
			return;
		}
		
		final TimedAnimationDrawable ANIMATION = new TimedAnimationDrawable(
				(AnimationDrawable) widgetView.getBackground(), new TimedAnimationDrawable.OnAnimationFinishedListener() {

					@Override
					public final void onAnimationFinished() {
						onBlinkFinished();
					}

		});

		if (ANIMATION.isRunning()) {
			scheduleAutoFold();
			return;
		}

		if (AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_BLINK, true)) {
			FoldManager.getInstance().pauseAutoFold();
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					ANIMATION.setEnterFadeDuration(250);
					ANIMATION.setExitFadeDuration(250);
					ANIMATION.start();
				}
			});
		} else {
			scheduleAutoFold();
		}
	}
	
	/**
	 * Called by the animation listener in blinkWidget once the blink completes.
	 */
	static void onBlinkFinished() {
		scheduleAutoFold();
	}
	
	/**
	 * With auto fold on and the widget unfolded, starts the fold timer; otherwise (auto fold off,
	 * or already folded) queues the delayed fade instead.
	 */
	private static void scheduleAutoFold() {
		if (AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_AUTO_FOLD)) {
			if (!FoldManager.getInstance().isFolded())
				FoldManager.getInstance().launchAutoFoldOrHideInDelay();
			else
				WidgetManager.getInstance().toggleAlphaInDelay();
		} else {
			WidgetManager.getInstance().toggleAlphaInDelay();
		}
	}

	/**
	 * Reads the background as an AnimationDrawable; a null background counts as not blinking.
	 */
	public final boolean isWidgetBlinking() {
		if (!WidgetManager.getInstance().isWidgetViewCreated()) return false;
		View widgetView = getWidgetView();
		AnimationDrawable blinkDrawable = (AnimationDrawable) widgetView.getBackground();
		return ((blinkDrawable != null) && (blinkDrawable.isRunning()));
	}

	/**
	 * Stops on the main looper and rewinds to frame 0, so the widget is left on the first frame
	 * rather than on the frame shown when it stopped.
	 */
	public final void stopWidgetBlinking() {
		if (!WidgetManager.getInstance().isWidgetViewCreated()) return;
		View widgetView = getWidgetView();
		final AnimationDrawable BLINK_DRAWABLE = (AnimationDrawable) widgetView.getBackground();
		if (BLINK_DRAWABLE == null || !BLINK_DRAWABLE.isRunning()) return;

		mainHandler.post(new Runnable() {
			@Override
			public final void run() {
				BLINK_DRAWABLE.stop();
				BLINK_DRAWABLE.selectDrawable(0);
			}
		});
	}

	/**
	 * DRAG_MODE.NONE hides the whole edit area, but only when it is not already GONE. Any other
	 * mode shows the edit bar, highlight and remove zone; MAIN adds the edit zone and, with
	 * containMoreDetails, details and delete; INNER and PREV hide the edit zone and show details
	 * and delete. In MAIN without details, details and delete keep whatever visibility they had.
	 */
	public final void setEditUi(DRAG_MODE dragMode, boolean containMoreDetails) {
		final boolean ENABLE = (dragMode != DRAG_MODE.NONE);
		View widgetView = getWidgetView();

		LinearLayout llEdit = widgetView.findViewById(R.id.widget_ll_edit);
		LinearLayout llEditHighlight = widgetView.findViewById(R.id.widget_ll_edit_highlight);
		RelativeLayout editLayout = widgetView.findViewById(R.id.editLayout);
		RelativeLayout removeLayout = widgetView.findViewById(R.id.removeLayout);
		RelativeLayout detailsLayout = widgetView.findViewById(R.id.detailsLayout);
		RelativeLayout deleteLayout = widgetView.findViewById(R.id.deleteLayout);

		if (ENABLE) {
			llEdit.setVisibility(View.VISIBLE);
			llEditHighlight.setVisibility(View.VISIBLE);
			removeLayout.setVisibility(View.VISIBLE);
			// In PREV mode the first child of the edit bar is made INVISIBLE, which keeps its
			// space so the other zones do not shift.
			View prev = llEdit.getChildAt(0);
			if (prev != null)
				prev.setVisibility((dragMode == DRAG_MODE.PREV) ? View.INVISIBLE : View.VISIBLE);

			switch (dragMode) {
			case MAIN: 
				editLayout.setVisibility(View.VISIBLE);
				if (containMoreDetails) {
					detailsLayout.setVisibility(View.VISIBLE);
					deleteLayout.setVisibility(View.VISIBLE);
				}
				break;
			case INNER:
			case PREV: 
				editLayout.setVisibility(View.GONE);
				detailsLayout.setVisibility(View.VISIBLE);
				deleteLayout.setVisibility(View.VISIBLE);
				break;
			default: break;
			}

		} else if (llEdit.getVisibility() != View.GONE) {
			llEdit.setVisibility(View.GONE);
			llEditHighlight.setVisibility(View.GONE);
			editLayout.setVisibility(View.GONE);
			removeLayout.setVisibility(View.GONE);
			detailsLayout.setVisibility(View.GONE);
			deleteLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Also updates the passed label view: it gets the given resource as its background and is made
	 * visible if it was GONE. The returned tile comes from tempBackgroundUri when set, else from
	 * the stored background URI, else the default icon background; an unreadable stored image
	 * resets the preference to empty.
	 */
	public final Drawable getDefaultButtonBackground(ImageView view, int resource) {
		final String IMAGE_URI_STRING = (tempBackgroundUri == null)
				? AppPreferences.getInstance().getString(AppPreferences.KEY_SETTING_BACKGROUND_IMAGE_URI)
				: tempBackgroundUri;
		view.setBackground(UiUtils.getDrawable(service, resource));

		Drawable background;
		if (IMAGE_URI_STRING.isEmpty()) {
			background = UiUtils.getDrawable(service, R.drawable.icon_background);
		} else {
			final Bitmap BITMAP = UiUtils.getImageBitmapFromUri(service, Uri.parse(IMAGE_URI_STRING));
			if (BITMAP != null) {
				background = new BitmapDrawable(service.getResources(), BITMAP);
			} else {
				background = UiUtils.getDrawable(service, R.drawable.icon_background);
				AppPreferences.getInstance().putString(
						AppPreferences.KEY_SETTING_BACKGROUND_IMAGE_URI, "");
			}
		}

		if (view.getVisibility() == View.GONE) view.setVisibility(View.VISIBLE);

		return background;
	}

	/**
	 * Moves the music stream one tenth of its maximum, truncated, and clamps to 0..max. Example:
	 * max 15 gives a step of 1, so volume 7 goes to 6 or 8; with a maximum below 10 the step is 0
	 * and the volume stays where it is. FLAG_SHOW_UI shows the system volume panel.
	 */
	public final void changeMediaVolume(MovementManager.Direction direction) {
		AudioManager am = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
		int vol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		int volMax = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int volStep = (int) (volMax / 10F); 
		int newVol = 0;
		switch (direction) {
		case LEFT:
			newVol = Math.max(vol - volStep, 0);
			break;
		case RIGHT:
			newVol = Math.min(vol + volStep, volMax);
			break;
		default: break;
		}
		am.setStreamVolume(AudioManager.STREAM_MUSIC, newVol, AudioManager.FLAG_SHOW_UI);
	}
	
	/**
	 * Moves the widget to the stored center point only when the service exists, the widget is
	 * visible, MovementManager asks for centering and no folder is open.
	 */
	public final void centerWidget() {
		if (service == null) return;
		if (!isVisible()) return;
		if (!MovementManager.getInstance().shouldCenterWidget()) return;
		if (FolderManager.getInstance().shouldFinishInvisible()) return;
		
		int centerX = AppPreferences.getInstance().getInt(AppPreferences.KEY_SETTING_CENTER_WIDGET_X, 0);
		int centerY = AppPreferences.getInstance().getInt(AppPreferences.KEY_SETTING_CENTER_WIDGET_Y, 0);
		// Stored coordinates are for portrait; in any other orientation ScreenHelper maps them to
		// landscape.
		if (service.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
			Point landPos = ScreenHelper.getInstance().getLandPos(centerX, centerY);
			centerX = landPos.x;
			centerY = landPos.y;
		}
		// When unfolded the position is shifted by one button size on both axes. Example: center
		// 540,960 with a 120 px button becomes 420,840.
		if (!FoldManager.getInstance().isFolded()) {
			centerX -= WidgetSizeManager.getInstance().getBtnSizeMultiple(1);
			centerY -= WidgetSizeManager.getInstance().getBtnSizeMultiple(1);
		}
		
		updateWidgetPosTo(centerX, centerY);
	}
	
	/**
	 * Writes the coordinates into the shared layout params and applies them through the window
	 * manager, so the view must already be attached.
	 */
	public final void updateWidgetPosTo(int x, int y) {
		MovementManager.getInstance().setWidgetXY(x, y);
		((WindowManager) service.getSystemService(Context.WINDOW_SERVICE)).updateViewLayout(
				WidgetManager.getInstance().getWidgetView(), MovementManager.getInstance().getWidgetParam());
	}

	/**
	 * Lights ceil(volume / max * 5) ticks. Example: volume 7 of 15 gives 2.33, rounded up to 3
	 * ticks lit; volume 0 lights none. The tick container is child 2 of the ring button's parent.
	 */
	public final void updateMediaVolumeTick() {
		if (!WidgetManager.getInstance().isWidgetViewCreated()) return;
		View widgetView = getWidgetView();
		AudioManager am = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
		int volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		int volMax = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		volume = (int) Math.ceil((double) volume / volMax * 5);

		View btnRing = widgetView.findViewById(R.id.btnRing);
		ViewGroup tab = (ViewGroup) btnRing.getParent();
		LinearLayout tick = (LinearLayout) tab.getChildAt(2);
		final int TICK_COUNT = tick.getChildCount();
		for (int iTick = 0; iTick < TICK_COUNT; iTick++) {
			ImageView btnTick = (ImageView) tick.getChildAt(iTick);
			if (btnTick == null) continue;
			if (iTick + 1 <= volume) {
				btnTick.setBackgroundResource(R.drawable.icon_vol_enabled);
			} else {
				btnTick.setBackgroundResource(R.drawable.icon_vol_disabled);
			}
		}
	}

	public final void setDefaultButtonIcons(String uri) {
		setDefaultButtonIcons(uri, true);
	}

	/**
	 * Rebuilds the background tile of every fixed button from uri, or from the stored background
	 * URI when uri is null. A failed image load shows a toast whose text depends on whether
	 * storage write permission is granted, then clears the stored URI and uses the default tile.
	 * The camera button is left alone when bCamera is false, which lets updateCameraButton own it.
	 */
	public final void setDefaultButtonIcons(String uri, boolean bCamera) {
		final String IMAGE_URI_STRING = (uri != null) ? uri
				: AppPreferences.getInstance().getString(AppPreferences.KEY_SETTING_BACKGROUND_IMAGE_URI);

		final Uri IMAGE_URI = (IMAGE_URI_STRING.isEmpty()) ? null : Uri.parse(IMAGE_URI_STRING);

		View widgetView = getWidgetView();

		Drawable background;
		if (IMAGE_URI == null) {
			background = UiUtils.getDrawable(service, R.drawable.icon_background);
		} else {
			final Bitmap BITMAP = UiUtils.getImageBitmapFromUri(service, IMAGE_URI);
			if (BITMAP != null) {
				background = new BitmapDrawable(service.getResources(), BITMAP);
			} else {
				if (ContextCompat.checkSelfPermission(service, Manifest.permission.
						WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					ToastUtils.showToastLong(service, 
							service.getString(R.string.msg_toast_background_gone_no_permission));
				} else {
					ToastUtils.showToastLong(service, 
							service.getString(R.string.msg_toast_background_gone));
				}
				background = UiUtils.getDrawable(service, R.drawable.icon_background);
				AppPreferences.getInstance().putString(
						AppPreferences.KEY_SETTING_BACKGROUND_IMAGE_URI, "");
			}
		}

		// The tile is converted to SMALL size once and each button then gets its own mutated copy,
		// so changes made to one button's drawable do not carry over to the others sharing the
		// same constant state.
		background = ApplicationUtils.getBitmapDrawableFromDrawable(service, background, DrawableType.SMALL);

		if (background != null) {

			UiUtils.setClickEffect((ImageView) widgetView.findViewById(R.id.btnAllapps), 
					background.getConstantState().newDrawable().mutate());
			UiUtils.setClickEffect((ImageView) widgetView.findViewById(R.id.btnHome), 
					background.getConstantState().newDrawable().mutate());
			UiUtils.setClickEffect((ImageView) widgetView.findViewById(R.id.btnRing), 
					background.getConstantState().newDrawable().mutate());
			UiUtils.setClickEffect((ImageView) widgetView.findViewById(R.id.btnOff), 
					background.getConstantState().newDrawable().mutate());
			UiUtils.setClickEffect((ImageView) widgetView.findViewById(R.id.btnSettings), 
					background.getConstantState().newDrawable().mutate());

			if (bCamera)
				UiUtils.setClickEffect((ImageView) widgetView.findViewById(R.id.btnCamera), 
						background.getConstantState().newDrawable().mutate());

			ImageView btnPrev = widgetView.findViewById(R.id.btnPrevApp);
			// Only a previous-app button with no app tag shows the plain tile and prev label; a
			// tagged one keeps the app icon set by updatePrevButton.
			if (btnPrev.getTag() == null) {
				ImageView label = (ImageView) ((ViewGroup) btnPrev.getParent()).getChildAt(1);

				UiUtils.setClickEffect(btnPrev, background.getConstantState().newDrawable().mutate());
				label.setBackground(UiUtils.getDrawable(service, R.drawable.icon_prev));
				if (label.getVisibility() == View.GONE)
					label.setVisibility(View.VISIBLE);
			}

			ImageView btnDial = widgetView.findViewById(R.id.btnDial);
			// The dial button keeps a user-chosen app icon only on devices without telephony;
			// otherwise it is reset to the phone tile.
			if (TelephonyUtils.isTelephonySupported(service) || btnDial.getTag() == null) {
				ImageView label = (ImageView) ((ViewGroup) btnDial.getParent()).getChildAt(1);

				UiUtils.setClickEffect(btnDial, background.getConstantState().newDrawable().mutate());
				label.setBackground(UiUtils.getDrawable(service, R.drawable.icon_phone));
				if (label.getVisibility() == View.GONE)
					label.setVisibility(View.VISIBLE);
			}
		}

		// editbox
		widgetView.findViewById(R.id.editLayout).setOnDragListener(MovementManager.getInstance().getOnDragListener());
		widgetView.findViewById(R.id.removeLayout).setOnDragListener(MovementManager.getInstance().getOnDragListener());
		widgetView.findViewById(R.id.detailsLayout).setOnDragListener(MovementManager.getInstance().getOnDragListener());
		widgetView.findViewById(R.id.deleteLayout).setOnDragListener(MovementManager.getInstance().getOnDragListener());

		// A drag in progress is stopped because its drop targets were just rebound.
		if (DragManager.getInstance().isDragging())
			DragManager.getInstance().stopDrag();

		updateMediaVolumeTick();
	}

	/**
	 * Puts an app icon on the dial button and persists it under the dial slot's app-button key,
	 * or, when clsName is null or gives no icon, restores the phone tile and stores an empty
	 * string. Icon lookup errors, including Errors, are logged and treated as no icon.
	 */
	public final void updateTelephonyButton(String clsName) {
		String key = ButtonTagUtils.wrapperGenerateKeyForAppBtn(118, 38);
		ImageView btnDial = getWidgetView().findViewById(R.id.btnDial);
		ImageView label = (ImageView) ((ViewGroup) btnDial.getParent()).getChildAt(1);

		Drawable icon = null;
		try {
			icon = ApplicationUtils.getDefaultAppIconForPackage(
					service, clsName, DrawableType.SMALL);
		} catch (Exception | Error ex) {
			LogUtils.error(ex);
		}
		if (icon == null) {
			UiUtils.setClickEffect(btnDial, WidgetManager.getInstance().getDefaultButtonBackground(label, R.drawable.icon_phone));
			btnDial.setTag(null);
			AppPreferences.getInstance().putString(key, "");
		} else {
			if (label != null && label.getVisibility() != View.GONE)
				label.setVisibility(View.GONE);
			UiUtils.setClickEffect(btnDial, icon);
			btnDial.setTag(clsName);
			AppPreferences.getInstance().putString(key, clsName);
		}
	}

	/**
	 * Collects the activities that answer the default camera intent and starts from index 0; an
	 * empty result is stored as null, and updateCameraButton then shows the default camera tile.
	 */
	public final void initializeCameraButton() {
		ArrayList<ResolveInfo> cameraList = IntentUtils.getIntentListsforIntent(service,
				LaunchUtils.getDefaultsIntent(DefalutsLaunchType.CAMERA));

		CameraFlashManager.getInstance().setCameraIdx(0);
		if (cameraList == null || cameraList.isEmpty())
			CameraFlashManager.getInstance().setCameraList(null);
		else
			CameraFlashManager.getInstance().setCameraList(cameraList);
		updateCameraButton();
	}

	/**
	 * With no camera entries the label and default camera tile are shown; otherwise the icon of
	 * the entry at the current camera index replaces them. Any exception or Error falls back to
	 * the default tile.
	 */
	public final void updateCameraButton() {
		if (!isWidgetViewCreated()) return;
		View widgetView = getWidgetView();
		ImageView btnCamera = widgetView.findViewById(R.id.btnCamera);

		Drawable icon = null;
		ImageView label = (ImageView) ((ViewGroup) btnCamera.getParent()).getChildAt(1);
		try {
			if (CameraFlashManager.getInstance().getCameraListSize() == 0) {
				icon = getInstance().getDefaultButtonBackground(label, R.drawable.icon_camera);
				if (label != null) label.setVisibility(View.VISIBLE);
			} else {
				final String CLS_NAME = CameraFlashManager.getInstance().getCameraList()
						.get(CameraFlashManager.getInstance().getCameraIdx()).activityInfo.packageName;		
				icon = ApplicationUtils.getDefaultAppIconForPackage(service, CLS_NAME, DrawableType.SMALL);
				if (label != null) label.setVisibility(View.GONE);
			}
		} catch (Exception | Error ex) {
			LogUtils.error(ex);
			icon = getInstance().getDefaultButtonBackground(label, R.drawable.icon_camera);
			if (label != null) label.setVisibility(View.VISIBLE);
		}
		UiUtils.setClickEffect(btnCamera, icon);
	}

	public final synchronized void onSwipePrevButton(Direction direction) {
		onSwipePrevButton(direction, 0);
	}

	/**
	 * Cycles through the previous-app list: LEFT moves forward and RIGHT backward, wrapping.
	 * Example: four entries at index 0, RIGHT gives (0 - 1 + 4) % 4 = 3. If the chosen app gives
	 * no icon, the next one in the same direction is tried; after three failed attempts the button
	 * is reset. A list of one only shows a toast.
	 */
	public final synchronized void onSwipePrevButton(Direction direction, int SWIPE_COUNT) {
		if (!VersionUtils.hasUsageAccessRight(service)) return;

		if (SWIPE_COUNT >= 3) {
			removePrevButton();
			return;
		}

		ArrayList<PackageTimestamp> prevAppList = PrevAppManager.getInstance().getPrevAppList();
		if (prevAppList == null || prevAppList.isEmpty()) return;
		if (prevAppList.size() == 1) {
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					ToastUtils.showToast(service, service.getString(R.string.msg_toast_no_prev_app));
				}
			});
			return;
		}

		int prevIdx = PrevAppManager.getInstance().getPrevIdx();
		int newIdx = 0;
		switch (direction) {
		case LEFT: 
			newIdx = (prevIdx + 1) % prevAppList.size();
			break;
		case RIGHT: 
			newIdx = (prevIdx - 1 + prevAppList.size()) % prevAppList.size();
			break;
		default: break;
		}
		PrevAppManager.getInstance().setPrevIdx(newIdx);

		// The snapshot is taken before the button update, so the list shown afterward matches the
		// index just chosen.
		PrevAppManager.getInstance().takeAppListSnapshot();
		final boolean RESULT = updatePrevButton(prevAppList.get(newIdx).getPackageName(), true);
		if (RESULT) {
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					PrevAppManager.getInstance().show(true);
				}
			});
		} else {
			onSwipePrevButton(direction, ++SWIPE_COUNT);
		}
	}

	/**
	 * Runs the refresh off the main thread because resolving the previous app and its icon happens
	 * inside updatePrevButton(null, false); a call while the last worker is still alive is dropped
	 * rather than queued.
	 */
	public final void updatePrevButton() {
		if (prevButtonThread != null && prevButtonThread.isAlive()) return;
		prevButtonThread = null;
		prevButtonThread = new Thread(new Runnable() {
			@Override
			public final void run() {
				updatePrevButton(null, false);
			}
		});
		prevButtonThread.start();
	}

	/**
	 * Returns false only when no icon can be loaded or no package is resolved, after posting a
	 * reset of the button; onSwipePrevButton uses that to try the next entry. Missing usage access
	 * also resets the button but returns true. A normal refresh whose app matches the last
	 * recorded one returns true without redrawing.
	 */
	public final boolean updatePrevButton(final String pkgName, final boolean BLOCK_UPDATE) {
		if (!VersionUtils.hasUsageAccessRight(service)) {
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					removePrevButton();
				}
			});
			return true;
		}

		// For a normal refresh (BLOCK_UPDATE false), an empty name means "use the most recent
		// previous app". A swipe passes its chosen package explicitly.
		final String PREV_APP = (!BLOCK_UPDATE && TextUtils.isEmpty(pkgName)) 
				? PrevAppManager.getInstance().getPrevApp() : pkgName;
		if (!TextUtils.isEmpty(PREV_APP)) {
			HandlerUtils.sendHandlerMesage(ServiceManager.getInstance().getHandler(),
					AppConstants.MSG_FOLD_IN_DELAY, Integer.valueOf(1), null);
			if (!BLOCK_UPDATE && PREV_APP.equals(PrevAppManager.getInstance().getPrevPkgName()))
				return true;
		}

		Drawable prevAppIcon = null;
		try {
			prevAppIcon = ApplicationUtils.getDefaultAppIconForPackage(
					service, PREV_APP, DrawableType.SMALL);
		} catch (Exception | Error ex) {
			LogUtils.error(ex);
		}
		if (prevAppIcon == null || PREV_APP == null) {
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					removePrevButton();
				}
			});
			return false;
		}

		// Only a normal refresh records the package; a swipe shows another entry without changing
		// what counts as the current previous app.
		if (!BLOCK_UPDATE)
			PrevAppManager.getInstance().setPrevPkgName(PREV_APP);

		final Drawable ICON = prevAppIcon;
		final String PACKAGE_NAME = PREV_APP;
		mainHandler.post(new Runnable() {
			@Override
			public final void run() {
				synchronized (SYN_PREV) {
					View widgetView = getWidgetView();
					if (widgetView != null) {
						ImageView btnPrev = widgetView.findViewById(R.id.btnPrevApp);
						ImageView label = (ImageView) ((ViewGroup) btnPrev.getParent()).getChildAt(1);
						if (label != null && label.getVisibility() == View.VISIBLE) {
							label.setVisibility(View.GONE);
						}

						UiUtils.setClickEffect(btnPrev, ICON);
						btnPrev.setTag(PACKAGE_NAME);

						// A normal refresh re-opens an already showing previous-app list so it
						// reflects the new state; swipes handle showing themselves.
						if (!BLOCK_UPDATE && PrevAppManager.getInstance().isShowing()) {
							PrevAppManager.getInstance().hide(false);
							PrevAppManager.getInstance().show(false);
						}
					}
				}
			}
		});
		return true;
	}

	/**
	 * Restores the plain tile, clears the tag and long-click listener, and hides the previous-app
	 * list; an untagged button is left as it is.
	 */
	public final void removePrevButton() {
		View widgetView = getWidgetView();
		if (widgetView == null) return;
		ImageView btnPrev = widgetView.findViewById(R.id.btnPrevApp);
		ImageView label = (ImageView) ((ViewGroup) btnPrev.getParent()).getChildAt(1);
		if (btnPrev.getTag() != null) {
			UiUtils.setClickEffect(btnPrev, getInstance().getDefaultButtonBackground(label, R.drawable.icon_prev));
			btnPrev.setTag(null);
			btnPrev.setOnLongClickListener(null);

			if (PrevAppManager.getInstance().isShowing()) {
				PrevAppManager.getInstance().hide();
			}
		}
	}

	/**
	 * Snaps the widget to the nearest screen edge on one axis only. Example: screen 1080x1920,
	 * folded at x 100, y 900: distances left 100, right 980, top 900, bottom 1020, so the
	 * horizontal minimum 100 wins and x becomes 0 while y stays 900. When unfolded the point is
	 * first shifted by the scaled 35 dp padding. The result is persisted as the new stored
	 * position.
	 */
	public final void stickWidgetToEdge() {
		WindowManager wm = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
		if (wm == null) return;
		if (!WidgetManager.getInstance().isWidgetViewCreated()) return;
		if (MovementManager.getInstance().getWidgetParam() == null) return;
		View widgetView = getWidgetView();
		WindowManager.LayoutParams layoutParams = MovementManager.getInstance().getWidgetParam();

		final int MIN_PADDING = WidgetSizeManager.getInstance().getScaledSize(R.dimen.dp_35);
		int x = layoutParams.x;
		int y = layoutParams.y;
		if (!FoldManager.getInstance().isFolded()) {
			x += MIN_PADDING;
			y += MIN_PADDING;
		}
		final int LEFT_PADDING = x;
		final int RIGHT_PADDING = ScreenHelper.getInstance().getScreenWidth() - x;
		final int TOP_PADDING = y;
		final int BOTTOM_PADDING = ScreenHelper.getInstance().getScreenHeight() - y;

		final int MIN_X_PADDING = Math.min(LEFT_PADDING, RIGHT_PADDING);
		final int MIN_Y_PADDING = Math.min(TOP_PADDING, BOTTOM_PADDING);

		if (MIN_X_PADDING <= MIN_Y_PADDING) {
			// A far-edge snap sets the coordinate to the full screen width or height itself, not
			// that value minus the widget size.
			layoutParams.x = (LEFT_PADDING < RIGHT_PADDING) ? 0 : ScreenHelper.getInstance().getScreenWidth();
		} else {
			layoutParams.y = (TOP_PADDING < BOTTOM_PADDING) ? 0 : ScreenHelper.getInstance().getScreenHeight();
		}

		AppPreferences.getInstance().putInt(AppPreferences.KEY_WIDGET_POS_X, layoutParams.x);
		AppPreferences.getInstance().putInt(AppPreferences.KEY_WIDGET_POS_Y, layoutParams.y);
		MovementManager.getInstance().setWidgetParam(layoutParams);
		wm.updateViewLayout(widgetView, layoutParams);
	}

	/**
	 * Writes month/day plus weekday name into the date label and returns true only when a
	 * previously recorded month or day differs. Calendar months are zero-based, hence the +1, and
	 * DAY_OF_WEEK runs 1 to 7, hence the -1 to index the weekday array. A hidden label returns
	 * false and leaves the recorded date unchanged.
	 */
	public final boolean updateDateText() {
		if (service == null) return false;
		final Calendar CALENDAR = Calendar.getInstance();
		final int CUR_MONTH = CALENDAR.get(Calendar.MONTH) + 1;
		final int CUR_DAY_OF_MONTH = CALENDAR.get(Calendar.DAY_OF_MONTH);
		final String DATE_TEXT = 
				String.format(service.getString(R.string.label_widget_date),
						CUR_MONTH, CUR_DAY_OF_MONTH)
				+ " "
				+ service.getResources().getStringArray(R.array.widget_date_day)[CALENDAR.get(Calendar.DAY_OF_WEEK) - 1];

		boolean isDateChanged = false;
		if (getInstance().isWidgetViewCreated()) {
			TextView tvDate = getWidgetView().findViewById(R.id.tvDate);
			if (tvDate.getVisibility() != View.VISIBLE) return false;
			tvDate.setText(DATE_TEXT);
			isDateChanged = (lastMonth != -1) && (lastDayOfMonth != -1) && (lastMonth != CUR_MONTH || lastDayOfMonth != CUR_DAY_OF_MONTH);
			lastMonth = CUR_MONTH;
			lastDayOfMonth = CUR_DAY_OF_MONTH;
		}
		return isDateChanged;
	}

	/**
	 * One step of the fade: lowers alpha by a fifth of the gap between full opacity and the
	 * configured minimum, then re-posts itself 250 ms later. Stored minimums outside 0.25..1.0 are
	 * reset to 1.0, which disables fading. It also stops when ProgressManager says the ALPHA
	 * progress should end or the view is gone.
	 */
	public final void handleAlphaMsg() {
		if (ProgressManager.getInstance().shouldStopProgress(ProgressManager.PROGRESS_MODE.ALPHA)
				|| !isWidgetViewCreated()) return;
		float minAlpha = AppPreferences.getInstance().getFloat(AppPreferences
				.KEY_SETTING_WIDGET_ALPHA, 1.0f);
		if ((minAlpha < 0.25) || (minAlpha > 1.0)) {
			AppPreferences.getInstance().putFloat(AppPreferences.KEY_SETTING_WIDGET_ALPHA, 1.0f);
			minAlpha = 1.0f;
		}

		final float MAX_ALPHA = 1.0f;
		final int ALPHA_STEP_COUNT = 5;
		final float ALPHA_STEP = (MAX_ALPHA - minAlpha) / ALPHA_STEP_COUNT; 
		float newAlpha = getWidgetView().getAlpha() - ALPHA_STEP;
		// Half a step absorbs float rounding so the last step still lands on the minimum. With a
		// minimum of 0.5, the next value of 0.4 falls below 0.45 and the fade stops; with a minimum
		// of 1.0 the step is 0 and nothing fades.
		if (newAlpha <= minAlpha - ALPHA_STEP / 2) return;
		// Applying first and then posting is deliberate: applyWidgetAlpha removes any pending
		// MSG_WIDGET_SET_ALPHA, so posting before it would cancel the next step.
		applyWidgetAlpha(newAlpha);

		HandlerUtils.sendHandlerMesageDelayed(ServiceManager.getInstance().getHandler(),
				AppConstants.MSG_WIDGET_SET_ALPHA, null, null, 250);
	}

	public final void updateBadgeCount() {
		updateBadgeCount(false);
	}

	/**
	 * retry skips the show-badge setting check. Each shortcut's count goes to its child 2 badge
	 * and into the total; the all-apps badge uses BadgeManager's overall count and is not part of
	 * that total. The dial cell carries two badges, child 2 for the default phone app and child 3
	 * for the default SMS app, and the main badge shows when the shortcut total plus those two is
	 * above zero.
	 */
	public final void updateBadgeCount(boolean retry) {
		if (!retry && !AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_SHOW_BADGE)) return;
		final int ALL_COUNT;
		View widgetView = getInstance().getWidgetView();
		SsyLinearLayout shortcutRows = ShortcutManager.getInstance().getShortcutRows();
		BadgeManager bm = BadgeManager.getInstance();

		if (shortcutRows == null || !getInstance().isWidgetViewCreated()) return;

		final int ROW_COUNT = shortcutRows.getChildCount();
		int total = 0;

		for (int iRow = 0; iRow < ROW_COUNT; iRow++) {
			LinearLayout row = (LinearLayout) shortcutRows.getChildAt(iRow);
			if (row == null) continue;

			final int COLUMN_COUNT = row.getChildCount();
			for (int iColumn = 0; iColumn < COLUMN_COUNT; iColumn++) {
				RelativeLayout item = (RelativeLayout) row.getChildAt(iColumn);
				final String TAG = (item.getTag() == null) ? null : item.getTag().toString();

				final int COUNT = bm.getBadgeCount(ButtonTagUtils.wrapperReverseTagForPackageName(TAG));
				total += COUNT;
				TextView badgeView = (TextView) item.getChildAt(2);
				setBadgeText(badgeView, COUNT);
			}
		}

		// An open folder redraws so its own item badges follow the new counts.
		if (FolderManager.getInstance().isOpened())
			FolderManager.getInstance().updateUI();

		TextView allappsCount = (TextView) ((RelativeLayout) widgetView.findViewById(R.id.btnAllapps).getParent()).getChildAt(2);
		if (allappsCount != null) {
			ALL_COUNT = bm.getAllBadgeCount();
			setBadgeText(allappsCount, ALL_COUNT);
		}

		int phoneCount = 0;
		int messageCount = 0;
		View btnDial = widgetView.findViewById(R.id.btnDial);
		RelativeLayout dialLayout = (RelativeLayout) btnDial.getParent();
		TextView badgeView = (TextView) dialLayout.getChildAt(2);
		if (badgeView != null) {
			final String PACKAGE_NAME = AppPreferences.getInstance().getString(
					AppPreferences.getInstance().getDefaultAppKey(DefalutsLaunchType.PHONE));
			phoneCount = BadgeManager.getInstance().getBadgeCount(PACKAGE_NAME);
			setBadgeText(badgeView, phoneCount);
		}
		badgeView = (TextView) dialLayout.getChildAt(3);
		if (badgeView != null) {
			final String PACKAGE_NAME = AppPreferences.getInstance().getString(
					AppPreferences.getInstance().getDefaultAppKey(DefalutsLaunchType.SMS));
			messageCount = BadgeManager.getInstance().getBadgeCount(PACKAGE_NAME);
			setBadgeText(badgeView, messageCount);
		}

		if (total + phoneCount + messageCount > 0) {
			badgeView = widgetView.findViewById(R.id.widget_tv_main_badge);
			if (badgeView != null && badgeView.getVisibility() == View.GONE) {
				badgeView.setVisibility(View.VISIBLE);
			}
		} else {
			badgeView = widgetView.findViewById(R.id.widget_tv_main_badge);
			if (badgeView != null && badgeView.getVisibility() == View.VISIBLE) {
				badgeView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Counts of 100 or more show as "99+"; zero or negative counts hide the badge.
	 */
	private static void setBadgeText(TextView badgeView, int count) {
		if (count > 0) {

			if (badgeView.getVisibility() != View.VISIBLE) {
				badgeView.setVisibility(View.VISIBLE);}
			if (count >= 100) {
				badgeView.setText("99+");
			} else {
				badgeView.setText(String.format("%d", count));
			}
		} else {
			if (badgeView.getVisibility() != View.GONE)
				badgeView.setVisibility(View.GONE);
		}
	}

	public final void initialize(Service service) {
		WidgetManager.service = service;
	}

	/**
	 * Only a removeFromWindow call detaches the view and clears the shared reference; otherwise
	 * nothing changes, so a later createWidget with false here would find the old view.
	 */
	public final void cleanUp(boolean removeFromWindow) {
		if (removeFromWindow && getInstance().isWidgetViewCreated()) {
			((WindowManager) service.getSystemService(Context.WINDOW_SERVICE)).removeView(getInstance().getWidgetView());
			getInstance().setWidgetView(null);
		}
	}

	private void applyWidgetAlpha(float alpha) {
		// Any direct alpha change first cancels a queued MSG_WIDGET_SET_ALPHA, which stops a fade in
		// progress from overriding it.
		HandlerUtils.removeHandlerMessage(ServiceManager.getInstance().getHandler(), AppConstants.MSG_WIDGET_SET_ALPHA, null);
		if (!WidgetManager.getInstance().isWidgetViewCreated()) return;
		View widgetView = getWidgetView();
		// Skips the call when the alpha already matches.
		if (widgetView.getAlpha() != alpha)
			widgetView.setAlpha(alpha);
	}

	/**
	 * The progress bar is child 2 of the previous-app button's parent; the change is posted to the
	 * main looper so this can be called from any thread.
	 */
	public final void setPrevButtonProgress(final boolean bShow) {
		if (!isWidgetViewCreated()) return;
		View widgetView = getWidgetView();
		View btnPrev = widgetView.findViewById(R.id.btnPrevApp);
		final ProgressBar PROGRESS_BAR = (ProgressBar) ((ViewGroup) btnPrev.getParent()).getChildAt(2);
		mainHandler.post(new Runnable() {
			@Override
			public final void run() {
				PROGRESS_BAR.setVisibility((bShow) ? View.VISIBLE : View.GONE);
			}
		});
	}

	/**
	 * Reads the visibility directly, so a change still waiting in setPrevButtonProgress's posted
	 * runnable is not seen yet.
	 */
	public final boolean isPrevProgressShowing() {
		if (!isWidgetViewCreated()) return false;
		View widgetView = getWidgetView();
		View btnPrev = widgetView.findViewById(R.id.btnPrevApp);
		ProgressBar progressBar = (ProgressBar) ((ViewGroup) btnPrev.getParent()).getChildAt(2);
		if (progressBar != null) {
			return progressBar.getVisibility() == View.VISIBLE;
		} else {
			return false;
		}
	}

	/**
	 * With no current quick-switch app (or bRemove), the package is installed as the switch target
	 * and persisted if it is launchable and is not this app's own package; otherwise a toast
	 * explains the failure. If the same package is chosen again, the target is cleared. A
	 * different package opens an InvisibleActivity dialog to launch, replace or clear, where
	 * replace is offered only for a launchable new package, and the JSON extra carries the old
	 * and, when allowed, the new package name.
	 */
	public final void setFixedApp(final String clspkgName, boolean bRemove) {
		if (!isWidgetViewCreated()) return;
		View view = getWidgetView().findViewById(R.id.widget_v_selected_app);

		final String ORIGIN_PKG_NAME = (view.getTag() == null) ? null : view.getTag().toString();

		final boolean ENABLE_TOGGLE = ApplicationUtils.isLaunchablePackage(service, clspkgName) && !service.getPackageName().equals(clspkgName);

		if (TextUtils.isEmpty(ORIGIN_PKG_NAME)
				|| bRemove) {
			if (ENABLE_TOGGLE) {
				try {
					view.setTag(clspkgName);
					view.setBackground(ApplicationUtils.getDefaultAppIconForPackage(
							service, clspkgName, DrawableType.SMALL));

					AppPreferences.getInstance().putString(AppPreferences.KEY_SETTING_QUICK_SWITCH, clspkgName);
					return;
				} catch (Exception | Error ex) {
					LogUtils.error(ex);
				}
			} else {
				ToastUtils.showToast(service, service.getString(R.string.msg_toast_quick_switch_failed));
				return;
			}
		} else {
			if (clspkgName.equals(ORIGIN_PKG_NAME)) {
				clearFixedApp();
			} else {
				String oldName = ApplicationUtils.getLabelName(service, ORIGIN_PKG_NAME);
				String newName = (ENABLE_TOGGLE) ? ApplicationUtils.getLabelName(service, clspkgName) : null;
				Intent intent = InvisibleActivity.getInvisibleActivityIntent(service, InvisibleActivity.MODE.DIALOG_LIST.getValue(), 
						null, String.format(service.getString(R.string.label_quick_switch_launch), oldName),
						(TextUtils.isEmpty(newName)) ? null : String.format(service.getString(R.string.label_quick_switch_replace),
								newName), String.format(service.getString(R.string.label_quick_switch_clear), oldName));
				intent.putExtra(AppConstants.EXTRA_INVISIBLE_MSG_TITLE, service.getString(R.string.label_quick_switch_title));

				JSONObject json = new JSONObject();
				try {
					json.put("pkgName" , ORIGIN_PKG_NAME);
					if (ENABLE_TOGGLE)
						json.put("newPkgName", clspkgName);
				} catch (JSONException e) {
					LogUtils.error(e);
				}

				intent.putExtra(AppConstants.EXTRA_INVISIBLE_QUICK_SWITCH_PKGNAME, json.toString());
				IntentUtils.launchIntentWithFlags(service, intent, false);
			}
		}
	}

	/**
	 * When the launch reports failure, a toast is shown and the quick-switch target is cleared.
	 */
	public final void launchFixedApp(String packageName) {
		Intent intent = service.getPackageManager().getLaunchIntentForPackage(packageName);
		boolean result = IntentUtils.launchIntentWithFlags(service, intent, true);
		if (!result) {
			ToastUtils.showToast(service, service.getString(R.string.msg_toast_quick_switch_cant_launch));
			clearFixedApp();
		}
	}

	/**
	 * Clears the view's tag, icon and the stored preference together, so createWidget will not
	 * restore the target on the next build.
	 */
	public final void clearFixedApp() {
		if (!isWidgetViewCreated()) return;
		View view = getWidgetView().findViewById(R.id.widget_v_selected_app);
		view.setTag(null);
		view.setBackground(null); 
		AppPreferences.getInstance().removeKey(AppPreferences.KEY_SETTING_QUICK_SWITCH);
	}

	@Override
	public final void onVisibilityChanged(@NonNull View view, int visibility) {
		final boolean IS_FOLDED = (view.getVisibility() != View.VISIBLE);
		FoldManager.getInstance().setFolded(IS_FOLDED);
		WidgetSizeManager.getInstance().updateWidgetSize();
		if (IS_FOLDED) {
			if (FolderManager.getInstance().shouldFinishInvisible())
				HandlerUtils.sendHandlerMesage(ServiceManager.getInstance().getHandler(),
						AppConstants.MSG_CLOSE_FOLDER_AND_PREV_LIST_AND_SHRINK_ROWS, null, null);
			FoldManager.getInstance().pauseAutoFold();
			PrevAppManager.getInstance().resetPrevButton(true);
			setEditUi(DRAG_MODE.NONE, false);
			setPrevButtonProgress(false);
			StateChecker.getInstance().stopChecking();
		} else {
			toggleAlpha(false);
			updatePrevButton();
			updateMediaVolumeTick();
			// While the previous-app progress bar is visible the widget is left open instead of
			// starting the fold timer.
			if (!isPrevProgressShowing()) {
				FoldManager.getInstance().launchAutoFoldOrHideInDelay();
			}
		}
		stopWidgetBlinking();
		RemoteConfigManager.getInstance().fetchRemoteConfig();
		// Follows toggleAlpha on unfold; with auto fold enabled on an unfolded widget this clears
		// the queued fade and leaves timing to auto fold.
		toggleAlphaInDelay();
		if (!AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_WIDGET_INFO, true)) {
			final boolean SHOULD_SHOW = !IS_FOLDED;
			toggleInfoVisibility(SHOULD_SHOW);
		} else {
			toggleInfoVisibility(true);
		}
		updateBadgeCount();
		AppPreferences.getInstance().putBoolean(AppPreferences.WIDGET_FOLDED, IS_FOLDED);
		AppPreferences.getInstance().hasSubscribed();

		// A drag in progress is stopped because folding or unfolding changes the drop targets
		// under it.
		if (DragManager.getInstance().isDragging())
			DragManager.getInstance().stopDrag();
	}

}
