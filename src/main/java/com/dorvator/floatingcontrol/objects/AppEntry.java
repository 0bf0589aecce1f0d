package com.dorvator.floatingcontrol.objects;

import android.content.pm.ApplicationInfo;

import com.dorvator.floatingcontrol.manager.AppPreferences;

import java.util.Objects;

/**
 * App information
 */
public final class AppEntry  {
	/**
	 * The identifying name is applicationInfo.packageName when an ApplicationInfo is set,
	 * otherwise the packageName field. Both equals and hashCode choose it this way.
	 */
	private ApplicationInfo applicationInfo;
	private String packageName;
	private String labelName;
	private int badgeCount;

	/**
	 * @param appInfo Information of the app
	 * @param labelName Name of the app
	 */
	public AppEntry(ApplicationInfo appInfo, String labelName) {
		// A null appInfo leaves both applicationInfo and packageName null.
		if (appInfo != null) {
			this.applicationInfo = appInfo;
			this.packageName = appInfo.packageName;
		}
		this.labelName = labelName;
		this.badgeCount = 0;
	}

	/**
	 * 
	 * @param appInfo Information of the app
	 * @param labelName Name of the app
	 * @param badgeCount Badge count
	 */
	public AppEntry(ApplicationInfo appInfo, String labelName, int badgeCount) {
		if (appInfo != null) {
			this.applicationInfo = appInfo;
			this.packageName = appInfo.packageName;
		}
		this.labelName = labelName;
		this.badgeCount = badgeCount;
	}

	public AppEntry(String pkg) {
		this.applicationInfo = null;
		this.packageName = pkg;
		this.labelName = "";
		this.badgeCount = 0;
	}

	public AppEntry(String pkg, String labelName) {
		this.applicationInfo = null;
		this.packageName = pkg;
		this.labelName = labelName;
		this.badgeCount = 0;
	}

	public AppEntry(String pkg, int badgeCount) {
		this.applicationInfo = null;
		this.packageName = pkg;
		this.labelName = "";
		this.badgeCount = badgeCount;
	}

	/**
	 * Retrieve badge count.
	 * 
	 * @return Badge count. if KEY_SETTING_SHOW_BADGE setting is
	 *         set to off 0 will be delivered.
	 */
	public final int getBadgeCount() {
		// The stored count is kept while the badge setting is off, and only the returned value
		// becomes 0. Turning the setting back on shows the count again.
		if (!AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_SHOW_BADGE)) {
			return 0;
		}
		return badgeCount;
	}

	/**
	 * @param badgeCount Badge count
	 */
	public final synchronized void setBadgeCount(int badgeCount) {
		this.badgeCount = badgeCount;
	}

	/**
	 * @return Information of the app
	 */
	public final ApplicationInfo getApplicationInfo() {
		return applicationInfo;
	}

	/**
	 * @param info Information of the app
	 */
	public final void setApplicationInfo(ApplicationInfo info) {
		this.applicationInfo = info;
	}

	/**
	 * @param label Name of the app
	 */
	public final void setLabelName(String label) {
		this.labelName = label;
	}

	/**
	 * @return Name of the app
	 */
	public final String getLabelName() {
		return labelName;
	}

	/**
	 * @see Object#equals(Object)
	 */
	@Override
	public final boolean equals(Object obj) {
		// Compares package names only, with each side using its ApplicationInfo name when present
		// and its packageName field otherwise. Label and badge count are ignored, and a String
		// argument is matched against this entry's name the same way.
		boolean equals = false;
		if (obj != null) {
			if (obj instanceof AppEntry) {
				AppEntry entry = (AppEntry) obj;
				if (entry.getApplicationInfo() != null) {
					if (this.applicationInfo != null) {
						equals = entry.getApplicationInfo().packageName.equals(applicationInfo.packageName);
					} else if (this.packageName != null) {
						equals = entry.getApplicationInfo().packageName.equals(packageName);
					}
				} else if (entry.getPackageName() != null) {
					if (this.applicationInfo != null) {
						equals = entry.getPackageName().equals(applicationInfo.packageName);
					} else if (this.packageName != null) {
						equals = entry.getPackageName().equals(packageName);
					}
				}
			} else if (obj instanceof String) {
				String another = (String) obj;
				if (this.applicationInfo != null) {
					equals = another.equals(applicationInfo.packageName);
				} else {
					equals = another.equals(packageName);
				}
			}
		}
		return equals;
	}

	/**
	 * @see Object#hashCode()
	 */
	@Override
	public final int hashCode() {
		// Uses the same choice of name as equals, so equal entries hash alike. No name hashes as 0.
		return 7 * 17 + Objects.hashCode(this.applicationInfo != null ? this.applicationInfo.packageName : this.packageName);
	}

	/**
	 * @see Object#toString()
	 * @return Package and Label name
	 */
	@Override
	public final String toString() {
		// Prints the packageName field, which can differ from applicationInfo.packageName or be
		// null.
		return "Package : " + this.packageName + ", label : " + this.labelName;
	}

	/**
	 * @return Package name of app
	 */
	public final String getPackageName() {
		return packageName;
	}

	/**
	 * @param pkg Package name of app
	 */
	public final void setPackageName(String pkg) {
		this.packageName = pkg;
	}
}
