package com.dorvator.floatingcontrol.objects;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Items to manage App (install, update, remove)
 */
public class AppEventItem implements Parcelable {
	/**
	 * App state
	 */
	public static enum AppEvent {
		/**
		 * Each event's integer is what goes into the Parcel, so renumbering changes how parcels
		 * already written are read back.
		 */
		ADD(0), UPDATE(1), REMOVE(2);

		private int value;

		private AppEvent(int v) {
			value = v;
		}

		public final int getValue() {
			return value;
		}

		/**
		 * Get AppEvent for integer value
		 * 
		 * @param value App state to change as an integer value
		 */
		public static AppEvent toAppEvent(int value) {
			// An integer that matches no event, say 7, falls back to ADD rather than failing.
			for (AppEvent ae : AppEvent.values()) {
				if (ae.getValue() == value) {
					return ae;
				}
			}
			return AppEvent.ADD;
		}

		/**
		 * Get AppEvent for integer value
		 * 
		 * @param v App state to change as an integer value
		 */
		public static AppEvent fromInt(int v) {
			// Same lookup as toAppEvent, so unknown integers also map to ADD.
			for (AppEvent event : values()) {
				if (event.getValue() == v) {
					return event;
				}
			}
			return ADD;
		}
	}

	/**
	 * Get AppEventItem from parcel data
	 */
	protected AppEventItem(Parcel in) {
		// Read order must mirror writeToParcel: the event integer first, then the package name.
		setEvent(AppEvent.fromInt(in.readInt()));
		setPackageName(in.readString());
	}

	/**
	 * Write parcel
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order of these two writes is the contract with the Parcel constructor.
		dest.writeInt(event.getValue());
		dest.writeString(packageName);
	}

	/**
	 * Creates AppEventItem Parcel
	 */
	public static final Creator<AppEventItem> CREATOR = new Creator<AppEventItem>() {
		@Override
		public AppEventItem createFromParcel(Parcel in) {
			return new AppEventItem(in);
		}

		@Override
		public AppEventItem[] newArray(int size) {
			return new AppEventItem[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	private AppEvent event;
	private String packageName;

	/**
	 * Create AppEventItem
	 * 
	 * @param packageName package name of the app to change state
	 * @param event app state to change
	 */
	public AppEventItem(String packageName, AppEvent event) {
		setPackageName(packageName);
		setEvent(event);
	}

	/**
	 * @see Object#equals(Object)
	 * @return true if two packagenames are same
	 */
	@Override
	public boolean equals(Object obj) {
		// Equality looks only at the package name and ignores the event. A plain String holding
		// the same name also counts as equal.
		boolean isSame = false;
		if (obj != null) {
			if (obj instanceof AppEventItem) {
				AppEventItem another = (AppEventItem) obj;
				if (null != another.getPackageName()) {
					isSame = another.getPackageName().equals(this.packageName);
				}
			} else if (obj instanceof String) {
				isSame = ((String) obj).equals(this.packageName);
			}
		}
		return isSame;
	}

	/**
	 * @see Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Hashes only the package name, to match equals. The name must be non-null here.
		return 7 * 17 + packageName.hashCode();
	}

	/**
	 * @return package name of the app to change state
	 */
	public String getPackageName() {
		return packageName;
	}

	/**
	 * @param pkg package name of the app to change state
	 */
	public void setPackageName(String pkg) {
		this.packageName = pkg;
	}

	/**
	 * @param event app state to change
	 */
	public void setEvent(AppEvent event) {
		this.event = event;
	}

	/**
	 * @return app state to change
	 */
	public AppEvent getEvent() {
		return event;
	}

	/**
	 * @param event app state to change
	 */
	public void setPackageName(AppEvent event) {
		this.event = event;
	}

	/**
	 * @return Information related with this event
	 * @see Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder sbd = new StringBuilder();
		sbd.append("pkg : ").append(getPackageName()).append("\n").append("event : ").append(getEvent());
		return sbd.toString();
	}
}
