/*
 * Collects installed apps that are launchable and have a label into AppEntry objects on a
 * background thread, then hands the sorted list to the callback. Badge counts saved in
 * MainApplication's temporary map are copied onto matching entries. The map is then cleared, so
 * saved counts apply to one load only.
 */
package com.dorvator.floatingcontrol.manager;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.dorvator.floatingcontrol.AppConstants;
import com.dorvator.floatingcontrol.application.MainApplication;
import com.dorvator.floatingcontrol.objects.AppEntry;
import com.dorvator.floatingcontrol.utils.ApplicationUtils;
import com.dorvator.floatingcontrol.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class AppListLoader implements Runnable{

    final AppListManager.AppListCallback callback;
    final AppListManager owner;
    
	AppListLoader(AppListManager owner, AppListManager.AppListCallback callback){
	    this.owner = owner;
		this.callback = callback;
	}
	
	@Override
	public final void run() {
		
		PackageManager pkgManager = AppListManager.service.getPackageManager();
		
		List<ApplicationInfo> pkgAppsList = pkgManager.getInstalledApplications(PackageManager.GET_META_DATA);
		ArrayList<AppEntry> appEntries = new ArrayList<AppEntry>();
		
		Map<String, Integer> badgeTempMap = MainApplication.getTempBadgeMap();

		for(int i = 0; i < pkgAppsList.size(); i++){
			ApplicationInfo appInfo = pkgAppsList.get(i);
			try {
				pkgManager = AppListManager.service.getPackageManager();
				// An app is kept only if it is launchable and its label is not the empty string;
				// an exception for one package is logged and skips just that package, so the loop
				// continues.
				if(ApplicationUtils.isLaunchablePackage(AppListManager.service, appInfo.packageName) && !ApplicationUtils.getLabelName(AppListManager.service, appInfo.packageName).equals("")){
					int badgeCount = 0;
					if(badgeTempMap != null && badgeTempMap.keySet().contains(appInfo.packageName)) {
						// Packages absent from the saved map keep a count of 0, and so does every
						// package when the map is null.
						badgeCount = badgeTempMap.get(appInfo.packageName);
					}
					appEntries.add(new AppEntry(appInfo,ApplicationUtils.getLabelName(AppListManager.service, appInfo.packageName), badgeCount));
				}
			}catch(Exception e) {
				LogUtils.error(e);
			}
		}
		// test
		if(AppConstants.UPDATE_TEST) {
			appEntries.add(new AppEntry("com.testing.pkgevent", "testapp"));
		}
		MainApplication.setTempBadgeMap(null);
		ArrayList<AppEntry> sortedAppEntries = ApplicationUtils.sortApplicationinfoArrayList(AppListManager.service, appEntries);
		if(callback != null) {
			callback.onRetrievedAll(sortedAppEntries);
		}
	}
}
