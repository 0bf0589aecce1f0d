/*
 * Keeps the list of recently used, launchable apps and drives the horizontal "previous app" strip
 * inside the floating widget. fetchPrevAppList runs updatePrevAppsList on a background thread, one
 * at a time. That method drops the foreground app and unlaunchable packages, swaps the shared list
 * under lock and refreshes the widget's prev button. show either rebuilds the strip's buttons from
 * a fresh copy of the list or only scrolls an existing strip, then makes it visible. The buttons
 * launch or drag apps and close the strip through hide. All state is static and shared, and
 * initialize must supply the Service before the list, dialog or button methods are used.
 */
package com.dorvator.floatingcontrol.manager;

import android.app.Service;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dorvator.floatingcontrol.AppConstants;
import com.dorvator.floatingcontrol.R;
import com.dorvator.floatingcontrol.activity.BaseActivity;
import com.dorvator.floatingcontrol.activity.InvisibleActivity;
import com.dorvator.floatingcontrol.objects.PackageTimestamp;
import com.dorvator.floatingcontrol.service.SsyNotificationListenerService;
import com.dorvator.floatingcontrol.utils.ApplicationUtils;
import com.dorvator.floatingcontrol.utils.HandlerUtils;
import com.dorvator.floatingcontrol.utils.IntentUtils;
import com.dorvator.floatingcontrol.utils.LaunchUtils;
import com.dorvator.floatingcontrol.utils.LogUtils;
import com.dorvator.floatingcontrol.utils.ToastUtils;
import com.dorvator.floatingcontrol.utils.UiUtils;
import com.dorvator.floatingcontrol.utils.VersionUtils;
import com.dorvator.floatingcontrol.utils.VibrationUtils;

import java.util.ArrayList;

public final class PrevAppManager {

	private static PrevAppManager instance;

	/**
	 * Package compared against the newest list head in updatePrevAppsList to decide whether the
	 * prev button needs refreshing.
	 */
	private static String prevPkgName = "";
	/**
	 * Index into the strip's child views, not into prevAppList; show scrolls to the child at this
	 * index.
	 */
	private static int prevIdx = 0;
	/**
	 * Holds the last background fetch so a second one is not started while it is alive.
	 */
	private static Thread fetchThread;
	/**
	 * Null means no snapshot has been taken since the last reset. show(true) does nothing while it
	 * is null.
	 */
	private static ArrayList<PackageTimestamp> prevAppSnapshot;
	/**
	 * Guards replacing prevAppList and copying it, so a copy never sees a half-swapped list.
	 */
	private static final Object lock = new Object();
	/**
	 * Bound to the looper of the thread that loads this class; button population and scrolling are
	 * posted through it.
	 */
	private static Handler handler = new Handler();

	private static Service service;

	private static ArrayList<PackageTimestamp> prevAppList = new ArrayList<PackageTimestamp>();

	public String getPrevPkgName() {
		return prevPkgName;
	}

	public void setPrevPkgName(String prev) {
		// Picking a new previous package always restarts selection at the first strip entry.
		this.prevIdx = 0;
		this.prevPkgName = prev;
	}

	public int getPrevIdx() {
		return prevIdx;
	}

	public void setPrevIdx(int i) {
		PrevAppManager.prevIdx = i;
	}

	public ArrayList<PackageTimestamp> getPrevAppList() {
		// Returns the shared list itself. Callers that need a stable view copy it under lock, as
		// show and takeAppListSnapshot do.
		synchronized (lock) {
			return PrevAppManager.prevAppList;
		}
	}

	public static PrevAppManager getInstance() {
		if (instance == null) {
			instance = new PrevAppManager();
		}
		return instance;
	}

	public boolean fetchPrevAppList() {
		// Returns false and starts nothing when a fetch is still running. Otherwise it returns
		// true right after starting the thread, before the list is updated.
		if (fetchThread != null && fetchThread.isAlive()) {
			return false;
		}
		fetchThread = null;
		fetchThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// A failed refresh is dropped silently, and prevAppList keeps its previous
				// contents.
				try {
					updatePrevAppsList();
				} catch (Exception e) {
					// ignored
				}
			}
		});
		fetchThread.start();
		return true;
	}

	public void showEnableDialog() {
		// Opens the invisible activity in usage-access dialog mode, with the prompt text and
		// enable/cancel labels.
		Intent intent = InvisibleActivity.getInvisibleActivityIntent(
				service,
				InvisibleActivity.MODE.DIALOG_USAGE.getValue(),
				service.getString(R.string.msg_widget_enable_usage_right),
				service.getString(R.string.label_enable),
				service.getString(R.string.label_cancel));
		IntentUtils.launchIntentWithFlags(service, intent, false);
	}

	/**
	 * reset prev button
	 */
	public void resetPrevButton(boolean init) {
		// With init, the button goes back to entry 0 when the list still has one.
		if (this.getPrevIdx() != 0) {
			this.setPrevIdx(0);
			if (init && !this.getPrevAppList().isEmpty()) {
				WidgetManager.getInstance().updatePrevButton(this.getPrevAppList().get(0).getPackageName(), true);
			}
		}
		// Clearing the snapshot lets the next takeAppListSnapshot copy the current list. It also
		// makes show(true) return early until then.
		prevAppSnapshot = null;
		LinearLayout prevLayout =
				WidgetManager.getInstance().getWidgetView().findViewById(R.id.widget_ll_prev);
		if (prevLayout != null) {
			if (prevLayout.getChildCount() > 0) {
				prevLayout.scrollTo(0, 0);
			}
		}
	}

	/**
	 * app_list fetch
	 */
	public synchronized void updatePrevAppsList() {
		// A null result leaves the current list untouched; an empty one still replaces it below.
		final ArrayList<PackageTimestamp> processes = ApplicationUtils.getRecentPackages(service);
		if (processes == null) {
			return;
		}

		if (!processes.isEmpty()) {
			// Entry 0 is taken as the foreground app. If it is launchable and badges plus
			// notifications are enabled, its badge update is posted 2000 ms later. It is then
			// removed so the list holds only earlier apps.
			String pkg = processes.get(0).getPackageName(); // current running app
			if (ApplicationUtils.isLaunchablePackage(service, pkg)) {
				if (AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_SHOW_BADGE) &&
						VersionUtils.useNotification()) {
					HandlerUtils.sendHandlerMesageDelayed(SsyNotificationListenerService.mHandler,
							AppConstants.MSG_UPDATE_NOTI_BADGE_TO_LEFT, pkg, null, 2000);
				}
			}
			processes.remove(0);
		}

		// Walking backwards keeps remove(i) from shifting entries that have not been checked yet.
		for (int i = processes.size() - 1; i >= 0; i--) {
			String pkg = processes.get(i).getPackageName();
			if (!ApplicationUtils.isLaunchablePackage(service, pkg)) { // not launchable: exclude
				processes.remove(i);
			}
		}
		// The whole reference is swapped rather than the old list edited, so copies taken
		// elsewhere stay consistent.
		synchronized (lock) {
			prevAppList = processes;
		}

		// Only acts while the widget is unfolded. The prev button is refreshed when the new head
		// differs from prevPkgName, which includes the head being null. If the button was showing
		// progress, auto-fold is rescheduled and the progress is cleared.
		if (!FoldManager.getInstance().isFolded()) {
			String previousPackageName = PrevAppManager.getInstance().getPrevPkgName();
			String newPreviousPackageName = getPrevApp();
			if (previousPackageName != null && !previousPackageName.equals(newPreviousPackageName)) {
				WidgetManager.getInstance().updatePrevButton();
			}

			if (WidgetManager.getInstance().isPrevProgressShowing()) {
				FoldManager.getInstance().launchAutoFoldOrHideInDelay();
				WidgetManager.getInstance().setPrevButtonProgress(false);
			}
		}
	}

	/**
	 * take snapshot of app list
	 * and populate prev buttons from it
	 */
	public void takeAppListSnapshot() {
		// Only the first call after a reset copies the list. Later calls do nothing until
		// resetPrevButton nulls the snapshot again. The buttons are built on the handler's thread
		// from that copy.
		if (prevAppSnapshot == null) {
			final ArrayList<PackageTimestamp> snapshot;
			synchronized (lock) {
				snapshot = prevAppSnapshot = new ArrayList<PackageTimestamp>(this.getPrevAppList());
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					populatePrevButtons(snapshot);
				}
			});
		}
	}

	/**
	 * get prev_app
	 */
	public synchronized String getPrevApp() {
		// Head of the list after the foreground app and unlaunchable packages were removed, or
		// null when nothing remains.
		ArrayList<PackageTimestamp> prevAppList = this.getPrevAppList();
		if (prevAppList == null || prevAppList.isEmpty()) {
			return null;
		}
		return prevAppList.get(0).getPackageName();
	}

	/**
	 * show prev window
	 */
	public void show(final boolean isForUpdateList) {
		// show(false) is a full open: reset to entry 0, refresh the button, rebuild from a fresh
		// copy. show(true) needs an existing snapshot and built buttons and only reopens and
		// scrolls.
		if (!WidgetManager.getInstance().isWidgetViewCreated()) {
			return;
		}

		if (isForUpdateList && prevAppSnapshot == null) {
			return;
		}

		final View v = WidgetManager.getInstance().getWidgetView();
		final LinearLayout prevLayout = v.findViewById(R.id.widget_ll_prev);
		boolean populated = true;
		if (!isForUpdateList) {
			resetPrevButton(true);
			WidgetManager.getInstance().updatePrevButton();
			if (this.getPrevAppList() == null) {
				ToastUtils.showToastLong(service, service.getString(R.string.msg_toast_cant_use_prev_in_lollipop));
				LaunchUtils.launchWidgetButtonDouble(service, LaunchUtils.WidgetButtons.HOME);
				FolderManager.getInstance().finishInvisible(false);
				return;
			} else {
				ArrayList<PackageTimestamp> latestPrevAppList = null;
				synchronized (lock) {
					latestPrevAppList = new ArrayList<PackageTimestamp>(this.getPrevAppList());
				}
				populated = populatePrevButtons(latestPrevAppList);
			}
		} else if (prevLayout.getChildCount() <= 0) {
			populated = false;
		}

		// Opening the strip pauses auto-fold. An open folder is closed, or else expanded shortcuts
		// are shrunk, and only when neither is open is the invisible activity launched.
		if (populated) {
			FoldManager.getInstance().pauseAutoFold();
			if (FolderManager.getInstance().isOpened()) {
				FolderManager.getInstance().close(false);
			} else if (ShortcutManager.getInstance().isExpanded()) {
				ShortcutManager.getInstance().shrink(false);
			} else {
				FolderManager.getInstance().launchInvisible();
			}

			final RelativeLayout prevParent = v.findViewById(R.id.widget_rl_prev);
			prevParent.setVisibility(View.VISIBLE);
			// Scrolling runs 10 ms later on the handler, after the strip was made visible, and
			// reads the child's position then.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					HorizontalScrollView parent = (HorizontalScrollView) prevLayout.getParent();
					// If prevIdx is past the last child, no scroll happens.
					View child = prevLayout.getChildAt(PrevAppManager.this.getPrevIdx());
					if (child != null) {
						int btnMargin = WidgetSizeManager.getInstance().getScaledSize(R.dimen.dp_5);
						int btnSize = WidgetSizeManager.getInstance().getScaledSize(R.dimen.dp_30);
						// With unscaled sizes btnMargin = 5 and btnSize = 30, the offset is
						// 30 + 10 + 2 = 42 (5 / 2 is integer division). The selected button
						// therefore lands that far from the left edge. A full show always scrolls
						// to 0.
						int dx = isForUpdateList ? ((int) child.getX() - (btnSize + btnMargin * 2 + btnMargin / 2)) : 0;
						parent.smoothScrollTo(dx, 0);
					}
				}
			}, 10);
		}

		// Sent on every call that gets past the early returns, including when no buttons were
		// built.
		HandlerUtils.sendHandlerMesage(BaseActivity._basehandler,
				AppConstants.MSG_HIDE_KEYBOARD, null, null);
	}

	/**
	 * populate app button into prev window
	 */
	private boolean populatePrevButtons(ArrayList<PackageTimestamp> prevAppList) {
		final View v = WidgetManager.getInstance().getWidgetView();
		final LinearLayout prevLayout =
				v.findViewById(R.id.widget_ll_prev);
		prevLayout.getParent();
		// The strip is rebuilt from scratch on each call, so old buttons never linger.
		prevLayout.removeAllViews();
		int btnMargin = WidgetSizeManager.getInstance().getScaledSize(R.dimen.dp_5);
		final int btnSize = WidgetSizeManager.getInstance().getScaledSize(R.dimen.dp_30);
		final int stripWidth = WidgetSizeManager.getInstance().getScaledSize(R.dimen.dp_130);

		int btnCount = 0;
		// Packages that are not launchable or have no launch intent are skipped, so the child
		// index can differ from the list index.
		for (int i = 0; i < prevAppList.size(); i++) {
			String pkgName = prevAppList.get(i).getPackageName();
			if (!ApplicationUtils.isLaunchablePackage(service, pkgName)) {
				continue;
			}

			Intent launchIntent = service.getPackageManager().getLaunchIntentForPackage(pkgName);
			if (launchIntent == null) {
				continue;
			}

			final ImageView prevBtn = new ImageView(service);
			Drawable image = null;
			// A failed icon load is only logged, and the button is still added with a null image.
			try {
				image = ApplicationUtils.getDefaultAppIconForPackage(service, pkgName, ApplicationUtils.DrawableType.SMALL);
			} catch (Exception | Error e) {
				LogUtils.error(e);
			}

			final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(btnSize, btnSize);
			params.gravity = Gravity.CENTER;
			params.leftMargin = btnMargin;
			params.rightMargin = btnMargin;

			// The package travels in the view tag. The listeners read it back from the view and
			// fall back to an empty string.
			prevBtn.setTag(pkgName);
			// On a successful launch the app's badge count is cleared. With fold-on-launch set,
			// the widget folds immediately instead of waiting for the delayed auto-fold.
			prevBtn.setOnClickListener(new View.OnClickListener() { // single click
				@Override
				public void onClick(View v) {
					VibrationUtils.runHapticFeedback();
					hide();
					FoldManager.getInstance().launchAutoFoldOrHideInDelay();

					String pkgName = (v.getTag() == null) ? "" : v.getTag().toString();
					Intent component = service.getPackageManager().getLaunchIntentForPackage(pkgName);
					boolean launched = IntentUtils.launchIntentWithFlags(service, component, true);
					if (launched) {
						BadgeManager.getInstance().clearSingleBadgeCount(pkgName);
						if (AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_FOLD_ON_LAUNCH)) {
							FoldManager.getInstance().launchAutoFoldRightaway();
						}
					}
				}
			});

			// Returning true consumes the press, so no click follows. Edit mode is entered only if
			// the drag actually started.
			prevBtn.setOnLongClickListener(new View.OnLongClickListener() { // long_click for dragging
				@Override
				public boolean onLongClick(View v) {
					hide();
					FoldManager.getInstance().launchAutoFoldOrHideInDelay();

					String pkgName = (v.getTag() == null) ? "" : v.getTag().toString();
					if (!TextUtils.isEmpty(pkgName)) {
						if (DragManager.getInstance().startDrag(v, DragManager.DRAG_MODE.PREV)) { //start dragging
							WidgetManager.getInstance().setEditUi(DragManager.DRAG_MODE.PREV, true);
						}
					}
					return true;
				}

			});
			// Only mirrors press state into MovementManager. Returning false lets click and
			// long-click handling still run.
			prevBtn.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						MovementManager.getInstance().setTouching(true);
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						MovementManager.getInstance().setTouching(false);
					}
					return false;
				}
			});
			UiUtils.setClickEffect(prevBtn, image);
			// Appending keeps child order equal to the order of the buttons added, which is what
			// prevIdx indexes.
			prevLayout.addView(prevBtn, prevLayout.getChildCount(), params);
			btnCount++;
		}

		RelativeLayout prevParent =
				v.findViewById(R.id.widget_rl_prev);
		RelativeLayout.LayoutParams prevParentParams =
				(RelativeLayout.LayoutParams) prevParent.getLayoutParams();
		// More than two buttons: the strip is fixed at stripWidth (scaled dp_130) and scrolls. One
		// or two: it wraps content and is pinned left. addRule with 0 removes the rule.
		if (btnCount > 2) { // enough
			prevParentParams.width = stripWidth;
			prevParentParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0); // remove rule
		} else if (btnCount > 0) { // 1 to 2
			prevParentParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
			prevParentParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		} else {
			LaunchUtils.checkPermission(service, InvisibleActivity.MODE.DIALOG_USAGE, new LaunchUtils.PermissionCallback() {
				@Override
				public void onPermissionGranted() {
					String msg = service.getString(R.string.msg_toast_no_prev_app);
					ToastUtils.showToast(service, msg);
				}
			});

			FolderManager.getInstance().finishInvisible(false);
		}
		prevParent.setLayoutParams(prevParentParams);
		return (btnCount > 0) ? true : false;
	}

	/**
	 * hide prev window
	 */
	public void hide() {
		// The no-argument form always also finishes the invisible activity.
		hide(true);
	}

	/**
	 * hide prev window
	 */
	public void hide(boolean toResetLayout) {
		// Does nothing when the widget is missing or the strip is already hidden, so repeated
		// calls are harmless.
		if (!WidgetManager.getInstance().isWidgetViewCreated() ||
				!isShowing()) {
			return;
		}
		View v = WidgetManager.getInstance().getWidgetView();
		RelativeLayout prevParent =
				v.findViewById(R.id.widget_rl_prev);
		prevParent.setVisibility(View.GONE);
		if (toResetLayout) {
			FolderManager.getInstance().finishInvisible(false);
		}

		// Auto-fold is not rescheduled while a drag is in progress.
		if (DragManager.getInstance().getDragData() == null) {
			FoldManager.getInstance().launchAutoFoldOrHideInDelay();
		}
	}

	/**
	 * The strip's visibility is the only showing state; there is no separate flag.
	 */
	public boolean isShowing() {
		if (!WidgetManager.getInstance().isWidgetViewCreated()) {
			return false;
		}
		View v = WidgetManager.getInstance().getWidgetView();
		RelativeLayout prevParent =
				v.findViewById(R.id.widget_rl_prev);
		return prevParent.getVisibility() == View.VISIBLE;
	}

	public void initialize(Service _service) {
		service = _service;
	}

	public void cleanUp(boolean destroy) {
		// Only the name and index are reset; the app list and snapshot survive, and destroy also
		// drops the Service.
		prevPkgName = "";
		prevIdx = 0;
		if (destroy) {
			service = null;
		}
	}

}
