/*
 * Holds the process-wide app list, the selected and favorite package lists and an app event map in
 * static fields, guarded partly by synchronized methods and partly by a lock on the
 * "AppListManager" string literal. initialize stores the service and starts a load: AppListLoader
 * builds the list on a thread, the callback stores and sorts it, then badge and shortcut loading
 * run. Package add, update and remove events reach handleAppEvent through the listener and edit
 * the list in place. clearInstance saves badge counts so the next load can restore them.
 */
package com.dorvator.floatingcontrol.manager;

import android.app.Service;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.dorvator.floatingcontrol.AppConstants;
import com.dorvator.floatingcontrol.application.MainApplication;
import com.dorvator.floatingcontrol.objects.AppEntry;
import com.dorvator.floatingcontrol.objects.AppEventItem;
import com.dorvator.floatingcontrol.receiver.PackageEventReceiver;
import com.dorvator.floatingcontrol.utils.ApplicationUtils;
import com.dorvator.floatingcontrol.utils.HandlerUtils;
import com.dorvator.floatingcontrol.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

final public class AppListManager {
	public interface AppEventListener {
		int onAppEventPop(AppEventItem item);
	}
	public interface AppListCallback {
		public void onRetrievedAll(final ArrayList<AppEntry> list);
	}

	private static AppListManager instance = null;
	/**
	 * Set by initialize before the load starts and read by the loader threads for package manager
	 * and label lookups.
	 */
	static Service service = null;
	
	private static ArrayList<AppEntry> appPkgList = null;
	private static ArrayList<String> selectedApps = null;
	
	private static AppEventListener listener = null;
	private static Map<String, ArrayList<AppEventItem>> appEventMap;
	private static ArrayList<String> favoriteApps;
	private static ArrayList<String> pendingApps;
	
	/**
	 * True from the start of a load until the callback has stored and sorted the list; volatile
	 * because the callback thread clears it while other threads read it.
	 */
	public static volatile boolean mIsInitializeState = false;


	public final void cleanUp(boolean isShutdown) {
	}
	public final void initialize(Service service){
		this.service = service;
		initializeAppList();
	}
	public final synchronized ArrayList<AppEntry> getAppPkgList(){
		return appPkgList;
	}
	/**
	 * Precondition: the list is non-null, which holds from construction until clearInstance runs.
	 */
	public final synchronized ArrayList<String> getAppPkgNameList(){
		ArrayList<String> appPkgNameList = new ArrayList<String>();
		for(int i=0;i<appPkgList.size();i++){
			appPkgNameList.add(appPkgList.get(i).getPackageName());
		}
		return appPkgNameList;
	}
	public final synchronized void setAppPkgList(ArrayList<AppEntry> appPkgList){
		this.appPkgList = appPkgList;
	}
	public final ArrayList<String> getSelectedApps() {
		return selectedApps;
	}
	public final void setSelectedApps(ArrayList<String> selectedApps) {
		this.selectedApps = selectedApps;
	}
	public final AppEventListener getListener() {
		return listener;
	}
	public final Map<String, ArrayList<AppEventItem>> getAppEventMap() {
		return appEventMap;
	}
	public final ArrayList<String> getFavoriteApps() {
		return favoriteApps;
	}
	public final void setFavoriteApps(ArrayList<String> favoriteApps) {
		this.favoriteApps = favoriteApps;
	}

	/**
	 * Each static field is created only when null, so a construction after clearInstance(false)
	 * keeps the surviving selected apps and listener.
	 */
	public AppListManager(){
		if(appPkgList == null) {
			synchronized ("AppListManager") {
				appPkgList = new ArrayList<AppEntry>();
			}
		}
		if(selectedApps == null)	{
			selectedApps = new ArrayList<String>();
		}
		if(listener == null) {
			listener = new AppEventListener() {
				@Override
				public int onAppEventPop(AppEventItem item) {
					// Goes through getInstance, so events act on the current singleton's list even
					// after the instance that made this listener was cleared.
					return AppListManager.getInstance().handleAppEvent(item);
				}
			};
		}
		if(appEventMap == null) {
			appEventMap = new HashMap<>();
		}
		if(favoriteApps == null) {
			favoriteApps = new ArrayList<>();
		}
		if(pendingApps == null) {
			pendingApps = new ArrayList<>();
		}
	}

	public static AppListManager getInstance(){
		if(instance==null)
			instance = new AppListManager();
		return instance;
	}

	/**
	 * Copies each entry's badge count into MainApplication's temporary map before dropping the
	 * list, so AppListLoader restores counts on the next load. With isFinished true the selected
	 * apps and listener are dropped too, and the next getInstance rebuilds them.
	 */
	public final void clearInstance(boolean isFinished) {
		synchronized ("AppListManager") {
			if(appPkgList != null) {
				Map<String, Integer> badgeTempMap = new HashMap<>();
				for(int i=0;i<appPkgList.size();i++) {
					badgeTempMap.put(appPkgList.get(i).getPackageName(), appPkgList.get(i).getBadgeCount());
				}
				MainApplication.setTempBadgeMap(badgeTempMap);
			}
			appPkgList = null;
			appEventMap = null;
			favoriteApps = null;
			pendingApps = null;
			if(isFinished) {
				selectedApps = null;
				listener = null;
			}
			instance = null;
		}
	}

	/**
	 * Returns -1 for a null or empty list or an empty name; otherwise indexOf searches for a probe
	 * AppEntry built from the name alone, so the match depends on AppEntry.equals, and no match
	 * gives -1.
	 */
	public final int getSsyAppInfoIdx(String pkgName) {
		ArrayList<AppEntry> appList = AppListManager.getInstance().getAppPkgList();
		if(appList == null || appList.isEmpty() || TextUtils.isEmpty(pkgName))
			return -1;
		return appList.indexOf(new AppEntry(pkgName));
	}
	public final AppEntry getSsyAppInfo(String pkgName) {
		int idx = getSsyAppInfoIdx(pkgName);
		if(idx >= 0 && idx < AppListManager.getInstance().getAppPkgList().size()) {
			return AppListManager.getInstance().getAppPkgList().get(idx);
		}
		return null;
	}

	/**
	 * Does nothing if a load is already running or a non-empty list is present. The callback
	 * stores the raw list, replays saved package events against it, and sorts it again. It then
	 * clears the flag before starting the badge and shortcut loaders and notifying handlers with
	 * MSG_APP_LIST_INIT_DONE, so isAppListReady already reports true when they start.
	 */
	public final void initializeAppList(){
		
		// A list that exists but is empty does not count as ready, so the empty list made by the
		// constructor still lets a load start.
		if(mIsInitializeState == true || AppListManager.getInstance().isAppListReady()) {
			return;
		}
		mIsInitializeState = true;
		AppListCallback callback = new AppListCallback() {
			@Override
			public void onRetrievedAll(ArrayList<AppEntry> list) {
				synchronized ("AppListManager") {
					AppListManager.getInstance().setAppPkgList(list);
				}
				// Saved package events are replayed while mIsInitializeState is still true, each
				// through handleAppEvent against the stored unsorted list, before the final sort.
				PackageEventReceiver.handleSavedAppEventItems("applist", AppListManager.getInstance().getListener());
				synchronized ("AppListManager") {
					AppListManager.getInstance().setAppPkgList(AppListManager.getInstance().getSortAppLists(AppListManager.getInstance().getAppPkgList()));
				}
				mIsInitializeState = false;
				// Badge and shortcut loading each get a new thread, while favorites load
				// synchronously on this callback's thread in between.
				new Thread(new BadgeLoader(AppListManager.this)).start();
				AppListManager.loadFavoriteApps();
				new Thread(new AddShortcutLoader(AppListManager.this)).start();
				HandlerUtils.notifyAllHandlers(AppConstants.MSG_APP_LIST_INIT_DONE);
			}
		};
		new Thread(new AppListLoader(this, callback)).start();
	}

	/**
	 * Holds both this object's monitor and the string lock while sorting; the sorted list is only
	 * returned, so callers pass it to setAppPkgList to keep it.
	 */
	public final synchronized ArrayList<AppEntry> getSortAppLists(ArrayList<AppEntry> arrayList){
		ArrayList<AppEntry> sortedArrayList= null;
		synchronized ("AppListManager") {
			sortedArrayList = ApplicationUtils.sortApplicationinfoArrayList(MainApplication.getContext(),arrayList);
		}
		return sortedArrayList;
	}

	public final boolean isAppListReady() {
		return (AppListManager.getInstance().getAppPkgList() != null && !AppListManager.getInstance().getAppPkgList().isEmpty()
				&& !mIsInitializeState);
	}
	/**
	 * Returns an index in the current list, or -1 when the list is null or nothing applies. ADD
	 * returns -1 for an entry already present, REMOVE returns -1 for one that is absent, and
	 * UPDATE returns the entry's index even when its label is unchanged.
	 */
	private synchronized int handleAppEvent(final AppEventItem item) {
		ArrayList<AppEntry> currAppList = AppListManager.getInstance().getAppPkgList();

		if(currAppList == null) {
			return -1;
		}
		switch (item.getEvent()) {
			case ADD: {
				ApplicationInfo appInfo = null;
				PackageManager pm = MainApplication.getContext().getPackageManager();
				try {
					// A package that cannot be resolved leaves appInfo null; unless the test flag
					// is on, ADD then returns -1.
					appInfo = pm.getApplicationInfo(item.getPackageName(), 0);
				} catch (Exception e) { /* ignore non-exist package */ }
				
				if(appInfo != null) {
					AppEntry appItem = new AppEntry(appInfo, ApplicationUtils.getLabelName(service, appInfo.packageName));
					if(AppListManager.getInstance().getAppPkgList().indexOf(appItem)<0) {
						AppListManager.getInstance().getAppPkgList().add(appItem);
						// The index returned is the entry's position after re-sorting, e.g. an app
						// appended as the 11th of 11 entries may be reported at index 3.
						AppListManager.getInstance().setAppPkgList(AppListManager.getInstance().getSortAppLists(AppListManager.getInstance().getAppPkgList()));
						return AppListManager.getInstance().getAppPkgList().indexOf(appItem);
					}
				}else {
					// only for test package event
					if(AppConstants.UPDATE_TEST) {
						AppEntry appItem = new AppEntry(item.getPackageName(), "테스트앱ADD");
						if(AppListManager.getInstance().getAppPkgList().indexOf(appItem)<0) {
							AppListManager.getInstance().getAppPkgList().add(appItem);
							AppListManager.getInstance().setAppPkgList(AppListManager.getInstance().getSortAppLists(AppListManager.getInstance().getAppPkgList()));
							return AppListManager.getInstance().getAppPkgList().indexOf(appItem);
						}
					}
				}
				break;
			}
			case UPDATE:{
				int idx = AppListManager.getInstance().getSsyAppInfoIdx(item.getPackageName());
				if(idx >= 0){
					AppEntry appItem = AppListManager.getInstance().getAppPkgList().get(idx);
					if(appItem != null) {
						String newLabel = ApplicationUtils.getLabelName(MainApplication.getContext(), appItem.getPackageName());
						// only for test package event
						if(AppConstants.UPDATE_TEST) {
							if(appItem.getLabelName().equals("testapp")) {
								newLabel = "테스트앱";
							}else if(appItem.getLabelName().equals("테스트앱")) {
								newLabel = "testapp";
							}
						}
						if(!appItem.getLabelName().equals(newLabel)) {
							// if label name is not same, then update it
							appItem.setLabelName(newLabel);
							// update all data based on new label name
							AppListManager.getInstance().setAppPkgList(AppListManager.getInstance().getSortAppLists(AppListManager.getInstance().getAppPkgList()));
							// Looked up again because sorting by the new label can move the entry.
							idx = AppListManager.getInstance().getAppPkgList().indexOf(appItem);
							LogUtils.error("idx after sort : " + idx);
							return idx;
						}
					}
				}
				return idx;
			}
			case REMOVE:{
				int idx = AppListManager.getInstance().getSsyAppInfoIdx(item.getPackageName());
				if(idx >= 0){
					// Later entries shift down by one, so the returned index names the removed
					// position, not the entry now there.
					AppListManager.getInstance().getAppPkgList().remove(idx);
					return idx;
				}
				break;
			}
		}
		return -1;
	}
	/**
	 * Reads favorites saved as a JSON array string, keeps only non-empty names that are still
	 * launchable, and writes the filtered list back. If the data cannot be parsed, the stored
	 * value is reset to an empty string and favorites become an empty list.
	 */
	private static void loadFavoriteApps() {
		ArrayList<String> favList = new ArrayList<>();
		String favoriteSaved = AppPreferences.getInstance().getString(AppPreferences.KEY_ETC_PREF_FAV, "[]");
		JSONArray array = null;
		try {
			array = new JSONArray(favoriteSaved);
		} catch (Exception e) {
			LogUtils.error(e);
			AppListManager.getInstance().setFavoriteApps(favList);
			AppPreferences.getInstance().putString(AppPreferences.KEY_ETC_PREF_FAV, "");
			return;
		}
		for(int i = 0;i<array.length();i++) {
			String pkgName = array.optString(i);
			if(pkgName.isEmpty() == false) {
				if(ApplicationUtils.isLaunchablePackage(MainApplication.getContext(), pkgName)) {
					favList.add(pkgName);
				}
			}
		}
		// ArrayList.toString writes the names bracketed and comma-separated without quotes, e.g.
		// [a.b, c.d], and this text is what the next load parses.
		AppPreferences.getInstance().putString(AppPreferences.KEY_ETC_PREF_FAV, favList.toString());
		if(favList.isEmpty() == false) {
			AppListManager.getInstance().setFavoriteApps(ApplicationUtils.sortPkgStringArrayList(MainApplication.getContext(), favList));
		}else {
			AppListManager.getInstance().setFavoriteApps(favList);
		}
	}
}
