package com.dorvator.floatingcontrol.objects;

/**
 * Package name of an app paired with a timestamp.
 */
public final class PackageTimestamp {
	private String packageName;
	private long timeStamp;

	/**
	 * @param pkg Package name of app
	 * @param timestamp Time stamp of the app
	 */
	public PackageTimestamp(String pkg, long timestamp) {
		// Null becomes the empty string, so hashCode and equals work on a freshly built instance.
		if (pkg == null) {
			pkg = "";
		}
		this.packageName = pkg;
		this.timeStamp = timestamp;
	}

	/**
	 * @param timestamp Time stamp of the app
	 */
	public final void setTimeStamp(long timestamp) {
		this.timeStamp = timestamp;
	}

	/**
	 * @return Time stamp of the app
	 */
	public final long getTimeStamp() {
		return timeStamp;
	}

	/**
	 * @param packageName Package name of app
	 */
	public final void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	/**
	 * @return Package name of app
	 */
	public final String getPackageName() {
		return packageName;
	}

	/**
	 * @see Object#equals(Object)
	 */
	@Override
	public final boolean equals(Object obj) {
		// The timestamp is ignored, so two entries with the same package are equal. A String with
		// that name also matches.
		boolean equals = false;
		if (obj != null) {
			if (obj instanceof PackageTimestamp) {
				PackageTimestamp another = (PackageTimestamp) obj;
				if (another.getPackageName() != null) {
					equals = another.getPackageName().equals(this.packageName);
				}
			} else if (obj instanceof String) {
				String another = (String) obj;
				equals = another.equals(this.packageName);
			}
		}
		return equals;
	}

	/**
	 * @see Object#hashCode()
	 */
	@Override
	public final int hashCode() {
		return 7 * 17 + this.packageName.hashCode();
	}

	/**
	 * @see Object#toString()
	 * @return Package name and timestamp
	 */
	@Override
	public final String toString() {
		return "Package : " + packageName + ", timestamp : " + timeStamp;
	}
}
