// Stand-in for the directory chooser library's settings (see DirectoryChooserActivity in this folder).
package net.rdrei.android.dirchooser;

import android.os.Parcel;
import android.os.Parcelable;

public final class DirectoryChooserConfig implements Parcelable {
	final String newDirectoryName;
	final String initialDirectory;
	final boolean allowReadOnlyDirectory;
	final boolean allowNewDirectoryNameModification;

	private DirectoryChooserConfig(String newDirectoryName, String initialDirectory,
			boolean allowReadOnlyDirectory, boolean allowNewDirectoryNameModification) {
		this.newDirectoryName = newDirectoryName;
		this.initialDirectory = initialDirectory;
		this.allowReadOnlyDirectory = allowReadOnlyDirectory;
		this.allowNewDirectoryNameModification = allowNewDirectoryNameModification;
	}

	public static Builder builder() {
		return new Builder();
	}

	public static final class Builder {
		private String newDirectoryName;
		private String initialDirectory = "";
		private boolean allowReadOnlyDirectory;
		private boolean allowNewDirectoryNameModification;

		public Builder newDirectoryName(String name) {
			newDirectoryName = name;
			return this;
		}

		public Builder initialDirectory(String path) {
			initialDirectory = path;
			return this;
		}

		public Builder allowReadOnlyDirectory(boolean allow) {
			allowReadOnlyDirectory = allow;
			return this;
		}

		public Builder allowNewDirectoryNameModification(boolean allow) {
			allowNewDirectoryNameModification = allow;
			return this;
		}

		/**
		 * This build() accepts a newDirectoryName that was never set and passes null on; the
		 * library's builder throws when that required name is missing.
		 */
		public DirectoryChooserConfig build() {
			return new DirectoryChooserConfig(newDirectoryName, initialDirectory, allowReadOnlyDirectory,
					allowNewDirectoryNameModification);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(newDirectoryName);
		dest.writeString(initialDirectory);
		dest.writeInt(allowReadOnlyDirectory ? 1 : 0);
		dest.writeInt(allowNewDirectoryNameModification ? 1 : 0);
	}

	public static final Creator<DirectoryChooserConfig> CREATOR = new Creator<DirectoryChooserConfig>() {
		@Override
		public DirectoryChooserConfig createFromParcel(Parcel in) {
			return new DirectoryChooserConfig(in.readString(), in.readString(), in.readInt() == 1, in.readInt() == 1);
		}

		@Override
		public DirectoryChooserConfig[] newArray(int size) {
			return new DirectoryChooserConfig[size];
		}
	};
}
