/*
 * Static helpers over installed packages: loading launcher icons through a shared cache and
 * shrinking them to a size class, checking launchability and labels, sorting package names or
 * entries by label, finding recently foregrounded packages, broadcasting a launcher badge count
 * and killing background processes of non-system apps. The icon methods take their pixel target
 * from getTargetIconSize, which maps each DrawableType to a dimension. getTopPackage and
 * getTimeStamp both go through getRecentPackages, which looks 180 minutes back and widens the
 * window once when few packages turn up. The label sort puts digit-led labels first, then
 * English-led, then the rest, and empty labels last.
 */
package com.dorvator.floatingcontrol.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.usage.UsageEvents;
import android.app.usage.UsageEvents.Event;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.dorvator.floatingcontrol.R;
import com.dorvator.floatingcontrol.manager.AppListManager;
import com.dorvator.floatingcontrol.manager.DrawableCache;
import com.dorvator.floatingcontrol.manager.WidgetSizeManager;
import com.dorvator.floatingcontrol.objects.AppEntry;
import com.dorvator.floatingcontrol.objects.PackageTimestamp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 
 * 어플 패키지 처리 유틸성 Class
 */
public final class ApplicationUtils {

	/**
	 * Size classes resolved by getTargetIconSize: TINY and SMALL use the dp_11 and dp_35 sizes
	 * scaled through WidgetSizeManager, and LARGE uses the dp_44 resource directly.
	 */
	public enum DrawableType {
		TINY, SMALL, LARGE
	}

	/*
	 * 이 메소드를 통해서 Default Bitmap icon 을 가져온다. 원본 아이콘은 캐시에 저장하고, 크기가 크면 줄인 사본을
	 * 돌려준다.
	 */
	public static Drawable getDefaultAppIconForPackage(Context context, String packageName, DrawableType iconType)
			throws Exception, Error {
		if (context == null)
			return null;

		PackageManager packageManager = context.getPackageManager();
		if (TextUtils.isEmpty(packageName)) {
			return null;
		}

		Drawable originAppIcon = null;
		// The key includes the size class, yet the cached value is the full-size icon, so a large
		// icon is cached once per class and scaled again on every call.
		String cacheKey = DrawableCache.getInstance().createKey(packageName, iconType);
		originAppIcon = DrawableCache.getInstance().retrieveFromCache(cacheKey);
		if (originAppIcon == null) {
			try {
				Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
				// A package with no launcher activity returns null and leaves nothing in the
				// cache.
				if (launchIntent == null) {
					return null;
				}
				originAppIcon = packageManager.getActivityIcon(launchIntent);
				DrawableCache.getInstance().saveToCache(cacheKey, originAppIcon);
			} catch (Exception e) {
				LogUtils.error(e);
				return null;
			} catch (Error e) {
				LogUtils.error(e);
				return null;
			}
		}

		try {
			int originWidth = originAppIcon.getIntrinsicWidth();
			int originHeight = originAppIcon.getIntrinsicHeight();
			int size = getTargetIconSize(context, iconType);
			// Resizing happens only when either side exceeds the target; smaller icons are
			// returned as they are, never enlarged.
			boolean needResize = originWidth > size || originHeight > size ? true : false;

			if (needResize) {
				int width = originAppIcon.getIntrinsicWidth();
				int height = originAppIcon.getIntrinsicHeight();
				Point newActualSize = new Point(width, height);
				int size2 = getTargetIconSize(context, iconType);

				// Keeps the aspect ratio by fixing the longer side to the target. With a 192x96
				// icon and a target of 48, the ratio is 0.5, giving 48x24; a 192x192 icon becomes
				// 48x48.
				if (width > height) {
					if (width > size2) {
						float ratio = (float) height / (float) width;
						newActualSize.x = size2;
						newActualSize.y = (int) ((float) size2 * ratio);
					}
				} else if (height > width) {
					if (height > size2) {
						float ratio = (float) width / (float) height;
						newActualSize.x = (int) ((float) size2 * ratio);
						newActualSize.y = size2;
					}
				} else {
					if (width > size2) {
						newActualSize.x = size2;
						newActualSize.y = size2;
					}
				}

				try {

					int imageWidth = newActualSize.x;
					int imageHeight = newActualSize.y;

					// Draws a mutated copy at its intrinsic size into an ARGB bitmap, then scales
					// that bitmap to the computed size without filtering. If the icon has no
					// constant state the exception is caught and null is returned.
					Drawable org = originAppIcon.getConstantState().newDrawable().mutate();
					Bitmap bitmap = Bitmap.createBitmap(org.getIntrinsicWidth(), org.getIntrinsicHeight(), Config.ARGB_8888);
					Canvas canvas = new Canvas(bitmap);
					org.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
					org.draw(canvas);
					bitmap = Bitmap.createScaledBitmap(bitmap, imageWidth, imageHeight, false);
					return new BitmapDrawable(context.getResources(), bitmap);
				} catch (Exception e) {
					LogUtils.error(e);
					return null;
				}
			} else {
				return originAppIcon;
			}
		} catch (Error e) {
			// An Error such as running out of memory while allocating the bitmap requests a
			// garbage collection and returns null.
			System.gc();
			LogUtils.error(e);
			return null;
		}
	}

	/*
	 * 해당 패키지가 앱리스트에 나타난다면 true, 그렇지 않다면 false 를 리턴
	 */
	public static boolean isLaunchablePackage(Context context, String pkg) {
		// A package counts as launchable only if it has a launch intent whose activity icon
		// resolves; a null context, an empty name or any thrown failure gives false.
		if (context != null && !TextUtils.isEmpty(pkg)) {
			PackageManager pm = context.getPackageManager();
			try {
				Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(pkg);
				if (launchIntent != null) {
					Drawable originAppIcon = pm.getActivityIcon(launchIntent);
					if (originAppIcon != null) {
						return true;
					} else {
						return false;
					}
				} else {
					return false;
				}
			} catch (Exception e) {
				LogUtils.error(e);
				return false;
			} catch (Error e) {
				LogUtils.error(e);
				return false;
			}
		} else {
			return false;
		}

	}

	// 크기재조절해서 BitmaDrawable 을 얻어오고 싶을때
	public static BitmapDrawable getBitmapDrawableFromDrawable(Context context, Drawable drawable, DrawableType type) {
		// Unlike the icon path, this always renders so that the longer side equals the target,
		// enlarging small drawables too. A 100x50 drawable with a target of 44 becomes 44x22; a
		// drawable with no intrinsic size gets a square. The bounds of the passed drawable are
		// changed.
		int targetSize = getTargetIconSize(context, type);
		int width = targetSize;
		int height = targetSize;
		if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
			if (drawable.getIntrinsicWidth() > drawable.getIntrinsicHeight()) {
				float ratio = (float) drawable.getIntrinsicHeight() / (float) drawable.getIntrinsicWidth();
				height = (int) ((float) targetSize * ratio);
			} else if (drawable.getIntrinsicHeight() > drawable.getIntrinsicWidth()) {
				float ratio = (float) drawable.getIntrinsicWidth() / (float) drawable.getIntrinsicHeight();
				width = (int) ((float) targetSize * ratio);
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return new BitmapDrawable(context.getResources(), bitmap);
	}

	// 라벨 기준 정렬 (ArrayList<String> 이 package name 들이다.)
	public static ArrayList<String> sortPkgStringArrayList(Context context, ArrayList<String> array) {
		// Returns null for null or empty input, not an empty list; the input list itself is not
		// reordered.
		return (ArrayList<String>) sortByLabel(context, array);
	}

	public static ArrayList<AppEntry> sortApplicationinfoArrayList(Context context, ArrayList<AppEntry> array) {
		return (ArrayList<AppEntry>) sortByLabel(context, array);
	}

	public static String getLabelName(Context context, String pkg) {
		PackageManager pm = context.getPackageManager();
		Intent launchIntent = pm.getLaunchIntentForPackage(pkg);
		if (launchIntent == null) {
			return "";
		}
		ActivityInfo info = launchIntent.resolveActivityInfo(pm, 0);
		if (info == null) {
			return "";
		} else {
			// Returns an empty string when the package has no resolvable launch activity; newlines
			// in the label become spaces.
			return info.loadLabel(pm).toString().replaceAll("\\n", " ");
		}
	}

	public static ArrayList<PackageTimestamp> getRecentPackages(Context context) {
		long before = System.currentTimeMillis();
		try {
			// The window ends now and reaches back 180 minutes; any exception from the query
			// yields null.
			return queryRecentPackages(context, before, 180);
		} catch (Exception e) {
			LogUtils.error(e);
			return null;
		}
	}

	public static String getTopPackage(Context context) {
		ArrayList<PackageTimestamp> topList = getRecentPackages(context);
		if (topList == null || topList.isEmpty()) {
			return "";
		} else {
			// On API 21 and above the list is sorted newest first, so the first entry is the most
			// recently foregrounded package other than this app.
			return topList.get(0).getPackageName();
		}
	}

	public static long getTimeStamp(Context context, String packageName) {
		ArrayList<PackageTimestamp> recentList = null;
		try {
			recentList = getRecentPackages(context);
		} catch (Exception e) {
			LogUtils.error(e);
			return -1;
		}

		if (recentList == null) {
			return -1;
		}
		// indexOf finds a match only if PackageTimestamp.equals treats this probe, whose timestamp
		// is -1, as equal to the stored entry; -1 means not found or a failed query.
		PackageTimestamp target = new PackageTimestamp(packageName, -1);
		int targetIndex = recentList.indexOf(target);
		if (targetIndex >= 0) {
			return recentList.get(targetIndex).getTimeStamp();
		} else {
			return -1;
		}
	}

	public static void setAppLauncherBadge(Context context, String pkgName, int count) {
		final String BADGE_INTENT = "android.intent.action.BADGE_COUNT_UPDATE";
		final String PKG_EXTRA = "badge_count_package_name";
		final String CLS_EXTRA = "badge_count_class_name";
		final String CNT_EXTRA = "badge_count";
		String clsName = null;
		PackageManager packageManager = context.getPackageManager();
		Intent mainIntent = new Intent(Intent.ACTION_MAIN);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> infoList = packageManager.queryIntentActivities(mainIntent, 0);
		for (ResolveInfo info : infoList) {
			// Matches case-insensitively and takes the first launcher activity found; with none,
			// nothing is broadcast.
			if (info.activityInfo.applicationInfo.packageName.equalsIgnoreCase(pkgName)) {
				clsName = info.activityInfo.name;
				break;
			}
		}

		if (clsName == null)
			return;

		Intent badgeIntent = new Intent(BADGE_INTENT);
		badgeIntent.putExtra(CNT_EXTRA, count);
		badgeIntent.putExtra(PKG_EXTRA, pkgName);
		badgeIntent.putExtra(CLS_EXTRA, clsName);
		try {
			context.sendBroadcast(badgeIntent);
		} catch (Exception e) {
			LogUtils.error(e);
		}
	}

	public static void killAllApps(final Context context) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				PackageManager pm = context.getPackageManager();
				List<ApplicationInfo> infoList = pm.getInstalledApplications(0);
				ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
				String myApp = context.getPackageName();

				for (ApplicationInfo info : infoList) {
					// Apps flagged as system apps, and this app's own package, are skipped; every
					// other installed package has its background processes killed, off the calling
					// thread.
					if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
						continue;
					}

					if (!info.packageName.equals(myApp)) {
						am.killBackgroundProcesses(info.packageName);
					}
				}
			}
		}).start();
	}

	private static int getTargetIconSize(Context context, DrawableType iconType) {
		int mediumIconSize = WidgetSizeManager.getInstance().getScaledSize(R.dimen.dp_11);
		int notificationIconSize = WidgetSizeManager.getInstance().getScaledSize(R.dimen.dp_35);
		int largeIconSize = (int) context.getResources().getDimension(R.dimen.dp_44);
		int size = 0;

		switch (iconType) {
		case TINY:
			size = mediumIconSize;
			break;
		case SMALL:
			size = notificationIconSize;
			break;
		case LARGE:
			size = largeIconSize;
			break;
		}
		// Falls back to the dp_8 dimension when the resolved size is 0.
		if (size == 0)
			size = (int) context.getResources().getDimension(R.dimen.dp_8);

		return size;
	}

	//
	// private method
	//
	private static ArrayList<?> sortByLabel(final Context context, ArrayList<?> array) {
		// Sorts a copy so the caller's list is untouched. An exception thrown during the sort is
		// logged and the copy is returned as it stands.
		int size = array == null ? 0 : array.size();
		if (size == 0)
			return null;
		ArrayList<?> copy = new ArrayList<Object>(array);
		try {
			Collections.sort(copy, new Comparator<Object>() {

				@Override
				public int compare(Object o1, Object o2) {
					String label1 = "";
					String label2 = "";

					// An AppEntry gives its own label; a package-name string is looked up in the
					// app list once it is ready and through PackageManager otherwise; any other
					// type counts as an empty label.
					if (o1 instanceof AppEntry) {
						label1 = ((AppEntry) o1).getLabelName();
					} else if (o1 instanceof String) {
						if (AppListManager.getInstance().isAppListReady()) {
							AppEntry info = AppListManager.getInstance().getSsyAppInfo(o1.toString());
							label1 = info == null ? "" : info.getLabelName();
						} else {
							label1 = getLabelName(context, o1.toString());
						}
					}

					if (o2 instanceof AppEntry) {
						label2 = ((AppEntry) o2).getLabelName();
					} else if (o2 instanceof String) {
						if (AppListManager.getInstance().isAppListReady()) {
							AppEntry info = AppListManager.getInstance().getSsyAppInfo(o2.toString());
							label2 = info == null ? "" : info.getLabelName();
						} else {
							label2 = getLabelName(context, o2.toString());
						}
					}

					// Whitespace is removed before comparing. Labels starting with a digit come
					// first and compare case-sensitively among themselves, then labels starting
					// with an English letter, then all others compared case-insensitively; for
					// example "2048", "Notes", "메모".
					if (!label1.equals("") && !label2.equals("")) {
						// white spaces are removed
						label1 = label1.replaceAll("\\s", "");
						label2 = label2.replaceAll("\\s", "");

						if (Character.isDigit(label1.charAt(0))) {
							if (Character.isDigit(label2.charAt(0))) {
								return label1.compareTo(label2);
							} else {
								return -1;
							}
						} else if (label1.matches("^[a-zA-Z].*$")) {
							// 영어로 시작할 경우
							if (findHangulIndex(label1) >= 0) {
								String str1 = label1.substring(0, findHangulIndex(label1));
								if (Character.isDigit(label2.charAt(0))) {
									return 1;
								} else if (label2.matches("^[a-zA-Z].*$")) {
									if (findHangulIndex(label2) >= 0) {
										String str2 = label2.substring(0, findHangulIndex(label2));
										if (str1.equals(str2)) {
											String trimStr1 = label1.substring(findHangulIndex(label1));
											String trimStr2 = label2.substring(findHangulIndex(label2));
											return trimStr1.compareToIgnoreCase(trimStr2);
										} else {
											return str1.compareToIgnoreCase(str2);
										}
									} else {
										// Against a plain English label, the prefix is compared
										// with the whole label: "AB가" against "AC" compares "AB"
										// with "AC".
										return str1.compareToIgnoreCase(label2);
									}
								} else {
									return 1;
								}
							} else {
								if (Character.isDigit(label2.charAt(0))) {
									return 1;
								} else if (label2.matches("^[a-zA-Z].*$")) {
									if (findHangulIndex(label2) >= 0) {
										String str2 = label2.substring(0, findHangulIndex(label2));
										return label1.compareToIgnoreCase(str2);
									} else {
										return label1.compareToIgnoreCase(label2);
									}
								} else {
									return 1;
								}
							}
						} else {
							// 숫자나 영어로 시작하지 않을 경우
							if (Character.isDigit(label2.charAt(0))) {
								return 1;
							} else if (label2.matches("^[a-zA-Z].*$")) {
								return -1;
							} else {
								return label1.compareToIgnoreCase(label2);
							}
						}
					} else {
						// Empty labels sort after every non-empty one, and two empty labels are
						// equal.
						if (label1.equals(""))
							return label2.equals("") ? 0 : 1;
						else
							return -1;
					}
				}
			});
		} catch (Exception e) {
			LogUtils.error(e);
		}

		return copy;
	}

	/**
	 * Returns the index of the first character HangulMatcher accepts, or -1 for none or an empty
	 * string.
	 */
	private static int findHangulIndex(String str) {
		if (!TextUtils.isEmpty(str)) {
			for (int i = 0; i < str.length(); i++) {
				if (HangulMatcher.isHangul(str.charAt(i))) {
					return i;
				}
			}
		}

		return -1;
	}

	/**
	 * Wraps a usage event with its package name. Equality is by package name, and a plain String
	 * can match too, so indexOf finds the existing entry for the same package.
	 */
	@TargetApi(21)
	private static final class UsageEntry {
		private UsageEvents.Event event;
		private String packageName;

		public UsageEntry(Event event) {
			this.event = event;
			this.packageName = event.getPackageName();
		}

		public UsageEntry(String packageName) {
			this.event = null;
			this.packageName = packageName;
		}

		public UsageEvents.Event getEvent() {
			return event;
		}

		public String getPackageName() {
			return packageName;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof UsageEntry) {
				return ((UsageEntry) obj).getEvent().getPackageName().equals(packageName);
			} else if (obj instanceof String) {
				return ((String) obj).equals(packageName);
			}

			return false;
		}

		@Override
		public int hashCode() {
			int result = 7;
			result = 17 * result + (event != null ? event.hashCode() : packageName.hashCode());

			return result;
		}
	}

	@SuppressLint("NewApi")
	private static ArrayList<PackageTimestamp> queryRecentPackages(Context context, long before, int timeTerm)
			throws Exception {
		ArrayList<PackageTimestamp> topList = new ArrayList<PackageTimestamp>();
		long after = 0;

		// Minutes become milliseconds: 180 gives 10,800,000 and 360 gives 21,600,000, both well
		// within int range.
		after = before - timeTerm * 60 * 1000;

		// query activity list above Marshmallow
		if (VersionUtils.isAboveMarshmallow()) {
			UsageStatsManager usageStatsManager = (UsageStatsManager) context
					.getSystemService(Context.USAGE_STATS_SERVICE);
			UsageEvents usageEvents = usageStatsManager.queryEvents(after, before);
			// A fresh Event is needed on each pass because getNextEvent fills the object it is
			// given, and stored entries keep a reference to their event.
			UsageEvents.Event event = new UsageEvents.Event();
			ArrayList<UsageEntry> entries = new ArrayList<UsageEntry>();
			while (usageEvents.getNextEvent(event)) {
				// Only moves to the foreground count; this app is skipped, and each package keeps
				// only its latest timestamp. This branch has no cap of 20.
				if (event.getEventType() == Event.MOVE_TO_FOREGROUND) {
					// create entry
					if (event.getPackageName().equals(context.getPackageName())) {
						continue;
					}

					UsageEntry entry = new UsageEntry(event);
					int index = entries.indexOf(entry);
					if (index >= 0) {
						if (entries.get(index).getEvent().getTimeStamp() < entry.getEvent().getTimeStamp()) {
							entries.set(index, entry);
						}
					} else {
						entries.add(entry);
					}
				}
				event = new UsageEvents.Event();
			}

			try {
				Collections.sort(entries, new Comparator<UsageEntry>() {

					@Override
					public int compare(UsageEntry lhs, UsageEntry rhs) {
						// Orders the newest timestamp first.
						return (int) (rhs.getEvent().getTimeStamp() - lhs.getEvent().getTimeStamp());
					}
				});
			} catch (Exception e) {
				LogUtils.error(e);
			}

			final int size = entries.size();
			for (int i = 0; i < size; i++) {
				UsageEntry entry = entries.get(i);
				topList.add(new PackageTimestamp(entry.getPackageName(), entry.getEvent().getTimeStamp()));
			}

			// query activity list for SDK >= 21
		} else if (VersionUtils.isAboveLollipop()) { // 21이상
			UsageStatsManager usageStatsManager = (UsageStatsManager) context
					.getSystemService(Context.USAGE_STATS_SERVICE);
			// Uses daily usage buckets sorted by last use, skips this app and packages already
			// listed, and stops at 20 entries.
			List<UsageStats> list = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, after, before);
			if (list != null && list.size() > 0) {
				try {
					Collections.sort(list, new Comparator<UsageStats>() {

						@Override
						public int compare(UsageStats lhs, UsageStats rhs) {
							return Long.compare(rhs.getLastTimeUsed(), lhs.getLastTimeUsed());
						}
					});
				} catch (Exception e) {
					LogUtils.error(e);
				}

				for (UsageStats usageStats : list) {
					String packageName = usageStats.getPackageName();
					// The list is sorted by getLastTimeUsed, and that is the stored time.
					PackageTimestamp appState = new PackageTimestamp(packageName, usageStats.getLastTimeUsed());
					if (packageName.equals(context.getPackageName()) || topList.contains(appState)) {
						continue;
					}
					topList.add(appState);
					if (topList.size() == 20) {
						break;
					}
				}
			}
		} else { // query activity list for SDK < 21
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			// Before API 21, takes the top activity package of up to 20 running tasks, with -1 as
			// the timestamp.
			List<RunningTaskInfo> runningTasks = am.getRunningTasks(20);
			final int taskCount = runningTasks == null ? 0 : runningTasks.size();
			for (int i = 0; i < taskCount; i++) {
				String packageName = runningTasks.get(i).topActivity.getPackageName();
				PackageTimestamp appState = new PackageTimestamp(packageName, -1);
				if (!packageName.equals(context.getPackageName()) && !topList.contains(appState)) {
					topList.add(appState);
					if (topList.size() == 20) {
						break;
					}
				}
			}
		}

		// 결과가 적으면 이전 구간을 더 조회해서 덧붙인다
		if (VersionUtils.isAboveLollipop() && timeTerm == 180 && topList.size() < 5) {
			// When the first 180-minute query on API 21 or above finds fewer than 5 packages, the
			// 360 minutes before that window are queried, and only packages not already present
			// are appended after the newer ones. The nested call passes 360, so it does not widen
			// again.
			ArrayList<PackageTimestamp> more = queryRecentPackages(context, after, 360);
			ArrayList<PackageTimestamp> olderOnly = new ArrayList<PackageTimestamp>(more);
			olderOnly.removeAll(topList);
			topList.addAll(olderOnly);
		}
		return topList;
	}

}
